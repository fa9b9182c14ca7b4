/*
 * An HTTP server on the loopback address that answers a test's https fetches. The first LocalSite
 * in a JVM installs a handler for all https URLs that sends each request to the port of the latest
 * server, stored in a system property. serve maps a path to a list of pages, and its counter
 * tracks how many requests came. stop ends the server, but the handler stays in place.
 */
package com.dorlevan.flyso;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A web server on this machine that answers, in the tests, for every https address the app
 * fetches.
 */
class LocalSite {

    /**
     * The current server's port is kept here because the handler, which is installed only once,
     * reads it at every connection.
     */
    private static final String PORT = "flyso.test.port";

    private final HttpServer server;

    LocalSite() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        // Each new LocalSite overwrites the port, so the shared handler always reaches the newest
        // server.
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        // Once per JVM; the port is read at each connection
        if (System.getProperty("flyso.test.routed") == null) {
            System.setProperty("flyso.test.routed", "true");
            // setURLStreamHandlerFactory throws an Error if it is called twice in one JVM, which
            // the property guard prevents. Returning null for other protocols keeps their default
            // handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String local = "http://127.0.0.1:" + System.getProperty(PORT) + url.getFile();
                    return new URL(local).openConnection();
                }
            });
        }
    }

    /** Answers path with the pages in turn, repeating the last; a null page answers 500. Returns the count of requests. */
    private AtomicInteger serve(String path, String contentType, byte[]... pages) {
        AtomicInteger requests = new AtomicInteger();
        // Contexts match by path prefix, so this one also answers longer paths under it that have
        // no context of their own.
        server.createContext(path, exchange -> {
            // With pages A and B, requests 0, 1 and 2 get A, B and B.
            byte[] page = pages[Math.min(requests.getAndIncrement(), pages.length - 1)];
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A length of -1 sends no body for the 500 answer; a 200 answer declares its exact
            // length.
            exchange.sendResponseHeaders(page == null ? 500 : 200, page == null ? -1 : page.length);
            if (page != null) {
                exchange.getResponseBody().write(page);
            }
            // Closing the exchange ends the response, so the client sees it complete.
            exchange.close();
        });
        return requests;
    }

    AtomicInteger serve(String path, String... pages) {
        byte[][] bodies = new byte[pages.length][];
        for (int i = 0; i < pages.length; i++) {
            // A null page stays null, and the server answers 500 for it.
            bodies[i] = pages[i] == null ? null : pages[i].getBytes(UTF_8);
        }
        return serve(path, "text/html; charset=utf-8", bodies);
    }

    void serveImage(String path, byte[] png) {
        serve(path, "image/png", png);
    }

    void stop() {
        // Stops at once with no grace period; later https fetches in this JVM still go to the
        // stored port and fail to connect.
        server.stop(0);
    }
}

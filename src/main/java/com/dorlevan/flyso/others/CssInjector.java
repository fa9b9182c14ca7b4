/*
 * Changes the page already loaded in a WebView by running JavaScript through javascript:
 * addresses. injectCss reads a CSS file from the assets and adds it to the page as a style
 * element. injectScript rewires the page's inline videos so that a tap calls the FlySoDownloader
 * bridge. Both need JavaScript to be on and a page to be loaded.
 */
package com.dorlevan.flyso.others;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Adds the app's CSS assets and its inline-video hook to the page shown in a WebView.
 */
public class CssInjector {

    // Adds the CSS asset to the page as a style element
    public static void injectCss(Activity activity, WebView webView, String asset) {
        try {
            InputStream input = activity.getAssets().open(asset);
            ByteArrayOutputStream css = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1, so a CSS file of any size arrives
            // whole.
            for (int read; (read = input.read(buffer)) != -1; ) {
                css.write(buffer, 0, read);
            }
            input.close();
            // Base64 without line breaks gives one quote-free line inside the script string, and
            // atob decodes it in the page, so quotes or newlines in the CSS can't break the
            // script.
            String encoded = Base64.encodeToString(css.toByteArray(), Base64.NO_WRAP);
            webView.loadUrl("javascript:(function() { var style = document.createElement('style');" +
                    "style.innerHTML = window.atob('" + encoded + "');" +
                    "document.head.appendChild(style);})()");
        } catch (IOException e) {
            // A missing or unreadable asset is only logged, and the page goes on without that
            // style.
            Log.e("CssInjector", "Unable to read " + asset, e);
        }
    }

    // Makes each inline video of the page open in the app's player
    public static void injectScript(WebView webView) {
        // The selector matches only divs that still have a data-sigil, and deleting the sigil
        // drops an element from later runs, so repeated calls don't rewire it again. The src comes
        // from the JSON in the element's data-store attribute, and the bridge has to be registered
        // under the name FlySoDownloader.
        webView.loadUrl("javascript:(function() { var el = document.querySelectorAll('div[data-sigil]');" +
                "for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;" +
                        "if(sigil.indexOf('inlineVideo') > -1){delete el[i].dataset.sigil;" +
                        "var jsonData = JSON.parse(el[i].dataset.store);" +
                        "el[i].setAttribute('onClick', 'FlySoDownloader.processVideo(\"'+jsonData['src']+'\");');}}})()");
    }
}

/*
 * Drives the notification poller service under Robolectric against a local site that serves pages
 * in the shape of Facebook's mobile pages. It then inspects the posted notifications, the request
 * counts and which services were started or stopped. Each test serves pages, optionally sets the
 * login cookie and the preference switches, then starts the service. The service's checks run on
 * their own looper thread, so runPoller must advance that looper before any fetch happens. The
 * counters returned by the site show how often a page was fetched, which is how the tests check
 * retries and scheduling intervals.
 */
package com.dorlevan.flyso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import com.dorlevan.flyso.activities.MainActivity;
import com.dorlevan.flyso.notifications.FacebookNotifications;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PollerTest {

    /**
     * A single notification entry: a link, an avatar set as a CSS background image, the text the
     * tests expect in the notification, and a time span.
     */
    private static final String NOTIFICATIONS = "<a class=\"touchable\" href=\"/n/1\">"
            + "<i class=\"img l profpic\" style='background:url(\"https\\3a //m.facebook.com/avatar.png\")'></i>"
            + "Ann liked your photo.<span class=\"mfss fcg\">2 minutes ago</span></a>";
    /**
     * A single message thread entry; its link is expected to become the notification's start URL
     * and its text the notification text.
     */
    private static final String MESSAGES = "<a class=\"touchable primary\" href=\"/messages/read/?tid=7\">"
            + "<i class=\"img\" style='background:url(\"https\\3a //m.facebook.com/avatar.png\")'></i>"
            + "Bob: see you at eight<div class=\"time r nowrap mfss fcl\">Now</div></a>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private LocalSite site;
    /**
     * Set only by tests that build the service, so stop() has to check it for null.
     */
    private ServiceController<FacebookNotifications> poller;

    @Before
    public void serveFacebook() throws Exception {
        site = new LocalSite();
        // Serves the launcher icon's bytes as the avatar image. available() is taken as the full
        // length, and the assertion fails setup if one read returns fewer bytes.
        try (InputStream png = app.getResources().openRawResource(R.mipmap.ic_launcher)) {
            byte[] avatar = new byte[png.available()];
            assertEquals(avatar.length, png.read(avatar));
            site.serveImage("/avatar.png", avatar);
        }
    }

    @After
    public void stop() {
        if (poller != null) {
            poller.destroy();
        }
        site.stop();
    }

    /** Logs in as the app's WebView would, with a cookie for each of Facebook's mobile hosts. */
    private static void logIn() {
        CookieManager.getInstance().setCookie("https://mobile.facebook.com", "c_user=1");
        CookieManager.getInstance().setCookie("https://m.facebook.com/", "c_user=1");
    }

    /** Runs the poller's checks on its own thread, after the delay given. */
    private void runPoller(Duration after) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the live thread with the poller's handler thread name is advanced. idleFor
            // moves that looper's clock forward and runs every task due within the delay; a zero
            // delay runs only the tasks already due.
            if (looper.getThread().getName().equals("Handler Thread") && looper.getThread().isAlive()) {
                shadowOf(looper).idleFor(after);
            }
        }
    }

    private void startPoller() {
        // Creating the service and starting it with start id 1, then running due tasks, performs
        // the first check at once.
        poller = Robolectric.buildService(FacebookNotifications.class).create().startCommand(0, 1);
        runPoller(Duration.ZERO);
    }

    private static String link(Notification notification) {
        // The content intent is a PendingIntent. Its saved Intent must open MainActivity, and the
        // page it should load travels in the start_url extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        return open.getStringExtra("start_url");
    }

    @Test
    public void receiverStartsThePollerWithTheAppAndStopsItOnBootWhenBothSwitchesAreOff() {
        // Turning the notifications switch on and launching the main screen is expected to start
        // the service once pending main-thread work runs.
        prefs.edit().putBoolean("facebook_notifications", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FacebookNotifications.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // facebook_messages is never set in this test, so after this write both switches are off
        // and the boot broadcast is expected to stop the service.
        prefs.edit().putBoolean("facebook_notifications", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FacebookNotifications.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void newNotificationIsPostedWithItsAvatarAndOpensTheNotificationsPage() {
        site.serve("/notifications.php", NOTIFICATIONS);
        logIn();
        // The vibrate switch makes the posted notification carry the vibration pattern asserted
        // below.
        prefs.edit().putBoolean("facebook_notifications", true).putBoolean("vibrate_notification", true).commit();
        startPoller();

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Ann liked your photo.", notification.extras.getString(Notification.EXTRA_TEXT).trim());
        assertNotNull(notification.getLargeIcon());
        assertArrayEquals(new long[]{500, 500}, notification.vibrate);
        // A notification entry opens the notifications page itself, not the entry's own link.
        assertEquals("https://m.facebook.com/notifications.php", link(notification));

        // The same text again posts nothing
        manager.cancelAll();
        poller.startCommand(0, 2);
        runPoller(Duration.ZERO);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void messagesPageIsFetchedAgainAfterAFailure() {
        // The first reply is null and the second is the page. Two requests and one posted message
        // mean the failed fetch was retried once within the same check.
        AtomicInteger requests = site.serve("/messages", null, MESSAGES);
        logIn();
        prefs.edit().putBoolean("facebook_messages", true).commit();
        startPoller();

        assertEquals(2, requests.get());
        // Message notifications are looked up under id 1.
        Notification message = shadowOf(manager).getNotification(1);
        assertEquals("Bob: see you at eight", message.extras.getString(Notification.EXTRA_TEXT).trim());
        assertEquals("https://m.facebook.com/messages/read/?tid=7", link(message));
    }

    @Test
    public void notificationAndMessageWithoutAnAvatarArePostedWithoutARestart() {
        // Entries without the avatar element must still post, and no recorded stop shows the check
        // finished without restarting the poller.
        site.serve("/notifications.php", "<a class=\"touchable\" href=\"/n/2\">Cy commented.</a>");
        site.serve("/messages", "<a class=\"touchable primary\" href=\"/messages/read/?tid=8\">Dee: hi</a>");
        logIn();
        prefs.edit().putBoolean("facebook_notifications", true).putBoolean("facebook_messages", true).commit();
        startPoller();
        assertEquals(2, shadowOf(manager).size());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void startingThePollerAgainKeepsOneCheckEachInterval() {
        AtomicInteger requests = site.serve("/notifications.php", NOTIFICATIONS);
        logIn();
        // The request counts below match a check every 60 seconds.
        prefs.edit().putBoolean("facebook_notifications", true).putString("notification_interval", "60000").commit();
        startPoller();
        // Trace: check 1 runs at start and check 2 comes from this second start command. By 45 s
        // the first schedule's next check has not come, and by 105 s exactly one more has run. A
        // first schedule left running alongside the new one would push the count past 3.
        poller.startCommand(0, 2);
        runPoller(Duration.ofSeconds(45));
        assertEquals(2, requests.get());
        runPoller(Duration.ofSeconds(60));
        assertEquals(3, requests.get());
    }

    @Test
    public void withoutTheLoginCookieNothingIsFetchedOrPosted() {
        // No login cookie is set, so the poller must not even request the page.
        AtomicInteger requests = site.serve("/notifications.php", NOTIFICATIONS);
        prefs.edit().putBoolean("facebook_notifications", true).commit();
        startPoller();
        assertEquals(0, requests.get());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void pollerChecksAgainEachIntervalAndRestartsAfterARuntimeException() {
        AtomicInteger requests = site.serve("/notifications.php", NOTIFICATIONS);
        logIn();
        prefs.edit().putBoolean("facebook_notifications", true).putString("notification_interval", "60000").commit();
        // Only create() here, with no start command. The first check is still expected within 15
        // seconds of creation, and another after each 60 seconds.
        poller = Robolectric.buildService(FacebookNotifications.class).create();
        runPoller(Duration.ofSeconds(15));
        assertEquals(1, requests.get());
        runPoller(Duration.ofSeconds(60));
        assertEquals(2, requests.get());

        // A non-numeric interval is expected to make the next check fail before fetching. The
        // count therefore stays at 2, and the service is stopped and then started again.
        prefs.edit().putString("notification_interval", "hourly").commit();
        runPoller(Duration.ofSeconds(60));
        assertEquals(2, requests.get());
        assertEquals(FacebookNotifications.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(FacebookNotifications.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}

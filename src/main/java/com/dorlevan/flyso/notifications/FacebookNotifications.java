/*
 * Background service that polls the mobile notifications and messages pages with the WebView's
 * stored cookies and raises a system notification when the scraped newest entry changes. All
 * polling runs on a private HandlerThread. NotificationCheckTask is first posted after a short
 * startup delay; it may wait out the rest of the configured interval, fetches the pages with
 * Jsoup, then reposts itself. checkNotifications and checkMessages compare the newest entry's text
 * with the last text saved in SharedPreferences. showNotification builds the alert with avatar,
 * ringtone, vibration and LED options read from the same preferences. onDestroy ends the loop by
 * clearing the running flag and waking any waiting task through the handler's monitor.
 */
package com.dorlevan.flyso.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dorlevan.flyso.R;
import com.dorlevan.flyso.activities.FlySoApplication;
import com.dorlevan.flyso.activities.MainActivity;
import com.dorlevan.flyso.network.ConnectivityChecker;
import com.dorlevan.flyso.others.UrlResolver;

import java.io.IOException;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class FacebookNotifications extends Service {

    /**
     * Shared by onCreate, onStartCommand and the task; each pass reposts whatever this field
     * holds, so replacing it in onStartCommand also redirects every later repost to the new
     * instance.
     */
    private static Runnable checkTask;
    private static final String TAG = FacebookNotifications.class.getSimpleName();
    /**
     * Static, so they outlive a single service instance; they gate onStartCommand and both checks
     * and are reset to false in onDestroy and stopService.
     */
    private static Boolean messagesRunning = false;
    private static Boolean notificationsRunning = false;
    private static Boolean cookieError = false;
    private SharedPreferences prefs;
    /**
     * Created in the constructor so the looper exists, and handler can be final, before onCreate
     * posts the first check.
     */
    private final HandlerThread handlerThread;
    private final Handler handler;
    /**
     * volatile because onDestroy clears it on the main thread while the task reads it on the
     * handler thread.
     */
    private volatile boolean running = true;
    boolean onMobile;
    String notificationAvatarUrl;
    /**
     * Prefix for notification links; paths taken from the page have their leading slash removed
     * before being appended.
     */
    String baseUrl = "https://m.facebook.com/";
    String messageAvatarUrl;
    static long startTime = new Date().getTime();
    static String startTimeString = String.valueOf(startTime);
    // last five digits of the start time serve as the notification id
    static String idSuffix = startTimeString.substring(startTimeString.length() - 5);
    /**
     * Integer.valueOf drops leading zeros, so a start time ending in ...04217 gives the suffix
     * "04217" and the id 4217. The value is fixed when the class loads, so every non-message
     * notification reuses this one id.
     */
    static int notificationId = Integer.valueOf(idSuffix);

    /**
     * Holds the avatar fetched by the most recent showNotification call; recycled in onDestroy.
     */
    Bitmap avatarBitmap;

    public FacebookNotifications() {

        handlerThread = new HandlerThread("Handler Thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not a bound service; components only start and stop it.
        return null;
    }

    // the avatar URL is the quoted part of the style attribute
    private String storeAvatarUrl(String style, boolean forNotification) {
        final String delims = "\"";
        // tokens[1] is the text between the first and second double quote, so
        // background:url("a.jpg") gives a.jpg. Input with no quote gives null, and the app icon is
        // shown. forNotification=true fills notificationAvatarUrl and false fills messageAvatarUrl.
        String[] tokens = style.split(delims);
        String avatarUrl = tokens.length > 1 ? tokens[1] : null;
        if (!forNotification) {
            messageAvatarUrl = avatarUrl;
        } else {
            notificationAvatarUrl = avatarUrl;
        }
        // Callers ignore the return value and read notificationAvatarUrl or messageAvatarUrl right
        // after the call.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sampled once at creation and used only to pick the length of the first delay.
        onMobile = ConnectivityChecker.isMobileConnection(getApplicationContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        checkTask = new NotificationCheckTask();
        // The first check is delayed 15 s on mobile data and 3 s otherwise; a start command
        // replaces it with an immediate one.
        if (onMobile) {
            handler.postDelayed(checkTask, 15000);
        } else {
            handler.postDelayed(checkTask, 3000);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While both flags are false, each start replaces the pending run with an immediate one.
        // START_STICKY asks the system to recreate the service after it is killed.
        if (!messagesRunning && !notificationsRunning) {
            handler.removeCallbacks(checkTask);
            checkTask = new NotificationCheckTask();
            handler.post(checkTask);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // running is cleared and notify is sent while holding the handler's monitor, the same lock
        // the task waits on, so a task sleeping in handler.wait wakes at once, sees running false
        // and does not repost.
        super.onDestroy();
        messagesRunning = false;
        notificationsRunning = false;
        synchronized (handler) {
            running = false;
            handler.notify();
        }
        // Drops any queued pass before quitting the looper.
        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();
        if (avatarBitmap != null) avatarBitmap.recycle();
    }

    /**
     * One polling pass: wait if the last pass was recent, check both feeds when online, record the
     * time, then repost itself interval ms later.
     */
    private class NotificationCheckTask implements Runnable {

        @Override
        public void run() {
            try {

                // The interval is stored as a string of milliseconds, default 1800000 (30
                // minutes); a non-numeric value makes parseInt throw NumberFormatException, a
                // RuntimeException that sends control to restartService below.
                String timeInterval = prefs.getString("notification_interval", "1800000");
                int interval = Integer.parseInt(timeInterval);
                Log.i(TAG, "Time interval: " + interval / 1000 + " seconds");
                long now = System.currentTimeMillis();
                // With no saved last_check, lastCheck equals now, so elapsedTime is 0 on the very
                // first pass.
                long lastCheck = prefs.getLong("last_check", now);
                long elapsedTime = now - lastCheck;
                boolean lastNotificationStatus = prefs.getBoolean("ntf_last_status", false);
                boolean lastMessageStatus = prefs.getBoolean("msg_last_status", false);


                // The task waits only while both saved status flags are true and the interval has
                // not yet passed. Example: interval 1800000 with the last check 1200000 ms ago
                // gives plannedDelay 600000, a ten-minute wait, while a remainder under 10000 ms
                // is not waited for.
                if (elapsedTime < interval && lastNotificationStatus && lastMessageStatus) {
                    long plannedDelay = interval - elapsedTime;
                    if (plannedDelay >= 10000) {
                        Log.i(TAG, "I'm going to wait. Resuming in: " + plannedDelay / 1000 + " seconds");
                        synchronized (handler) {
                            try {
                                // wait releases the handler monitor so onDestroy can take it and
                                // notify, ending the wait early; meanwhile the handler thread is
                                // blocked and runs nothing else.
                                handler.wait(plannedDelay);
                            } catch (InterruptedException e) {
                                Log.i(TAG, "Thread interrupted");
                            } finally {
                                Log.i(TAG, "Lock is now released");
                            }
                        }
                    }

                }


                // Checked after the wait, so a service destroyed during it neither polls nor
                // reposts.
                if (running) {


                    if (ConnectivityChecker.isConnected(getApplicationContext())) {
                        Log.i(TAG, "Internet connection active. Starting AsyncTask...");
                        String connection;
                        // Used only to choose the label in the log line below.
                        boolean connectionStatus = ConnectivityChecker.isMobileConnection(getApplicationContext());
                        if (connectionStatus) {
                            connection = "Mobile";
                        } else {
                            connection = "Wi-Fi";
                        }
                        Log.i(TAG, "Connection Type: " + connection);
                        // Each check runs only when its preference is on and its running flag is
                        // clear; both run synchronously on this thread, so their network time
                        // comes before the repost delay starts.
                        if (prefs.getBoolean("facebook_notifications", false) && !notificationsRunning) {
                            checkNotifications();
                        }
                        if (prefs.getBoolean("facebook_messages", false) && !messagesRunning) {
                            checkMessages();
                        }
                        // last_check is written only on online passes, so offline passes leave the
                        // previous time in place.
                        prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();

                    } else {
                        Log.i(TAG, "No internet connection. Skip checking.");
                    }
                    // Scheduled interval ms after this pass ends, whether or not the device was
                    // online.
                    handler.postDelayed(checkTask, interval);
                } else {
                    Log.i(TAG, "Notified to stop running. Exiting...");
                }

            } catch (RuntimeException e) {
                // Any RuntimeException in the pass, such as a bad interval value, restarts the
                // service instead of reposting the task.
                Log.i(TAG, "RuntimeException caught");
                restartService();
            }
        }
    }

    private void syncCookies() {
        // Before Lollipop, WebView cookies reach CookieManager's stored copy only after a
        // CookieSyncManager sync, so each check syncs before fetching; from Lollipop on nothing is
        // done here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getApplicationContext());
            CookieSyncManager.getInstance().sync();
        }
    }

    private void restartService() {
        // Uses FlySoApplication's stored context, so it works from the handler thread without the
        // service's own context.
        Context context = FlySoApplication.getAppContext();
        Intent pollIntent = new Intent(context, FacebookNotifications.class);
        context.stopService(pollIntent);
        context.startService(pollIntent);
    }

    @SuppressWarnings("deprecation")
    private void checkNotifications() {

        int count = 0;
        Element doc = null;
        syncCookies();

        // fetchDocument returns null on a network or cookie error or when nothing matches, so a
        // failed attempt is retried at once with no pause, three times at most.
        while (count < 3 && doc == null) {
            count++;
            Log.i("CheckNotificationsTask", "doInBackground: Processing... Trial: " + count);
            Log.i("CheckNotificationsTask", "Trying: https://mobile.facebook.com/notifications.php");
            doc = fetchDocument("https://mobile.facebook.com/notifications.php");
        }
        try {
            if (doc != null && doc.text() != null) {
                // The text of the span.mfss.fcg elements is cut out of the entry text, so only the
                // remaining text decides whether the entry is new; entry text "A B" with span text
                // "B" is compared as "A ".
                String ccNotifications = doc.select("span.mfss.fcg").text();
                String notification = doc.text().replace(ccNotifications, "");
                // Only the style attribute is taken here; storeAvatarUrl pulls the quoted URL out
                // of it.
                String avatarUrl = doc.select("i.img.l.profpic").attr("style");

                //store notification avatar url
                storeAvatarUrl(avatarUrl, true);
                // A notification appears only when the text differs from the stored one; the
                // default is empty, so on the first run any non-empty text is shown.
                if (!prefs.getString("last_notification_text", "").equals(notification)) {
                    showNotification(notification, baseUrl + "notifications.php", false, notificationAvatarUrl);
                }
                // Saved even when unchanged, so the next pass always compares against the latest
                // scrape.
                prefs.edit().putString("last_notification_text", notification).apply();
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    private void checkMessages() {
        int count = 0;
        Element doc = null;

        syncCookies();
        // Makes up to three attempts and stops at the first non-null result.
        while (count < 3 && doc == null) {

            count++;
            Log.i("CheckNotificationsTask", "doInBackground: Processing... Trial: " + count);
            Log.i("CheckNotificationsTask", "Trying: https://m.facebook.com/messages?soft=messages");
            doc = fetchMessagesDocument("https://m.facebook.com/messages?soft=messages");

            // Parsing sits inside the loop, but a non-null doc also ends the loop, so it runs at
            // most once per call.
            if (doc != null) {
                try {
                    // The text of the div.time.r.nowrap.mfss.fcl elements is stripped from the
                    // entry so it does not affect the comparison.
                    String ccMessages =doc.select("div.time.r.nowrap.mfss.fcl").text();
                    String message = doc.text().replace(ccMessages, "");
                    // attr returns the style of the first .img element that has one, or an empty
                    // string when none does, which storeAvatarUrl turns into null.
                    String avatarUrl = doc.select(".img").attr("style");

                    //store message avatar url
                    storeAvatarUrl(avatarUrl, false);
                    if (!prefs.getString("last_message", "").equals(message)) {
                        // The matched anchor's href has its leading slash removed before being
                        // joined to baseUrl, so "/messages/read" becomes baseUrl plus
                        // "messages/read" with no double slash.
                        showNotification(message, baseUrl + doc.attr("href").replaceFirst("^/", ""),
                                true, messageAvatarUrl);
                    }
                    // Saved even when unchanged, so the next comparison uses the latest scrape.
                    prefs.edit().putString("last_message", message).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("ObsoleteSdkInt")
    private void showNotification(String ccAndMessage, String url, boolean isMessage, String avatarUrl) {

        // The avatar is fetched through UrlResolver on the polling thread before the notification
        // is built, so a slow download delays the alert.
        avatarBitmap = UrlResolver.getBitmap(UrlResolver.resolveUrl(avatarUrl));
        Bitmap genericIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        String title;
        if (isMessage) {
            title = getString(R.string.app_name);
        } else {
            title = getString(R.string.app_name);
        }
        Log.i(TAG, "Start notification - isMessage: " + isMessage);
        // Two fixed PendingIntents with request codes 0 and 1 open MainActivity at the
        // notifications or the messages page; they back the wearable actions added below.
        String mainUrl = "https://m.facebook.com/notifications";
        Intent startIntent = new Intent(this, MainActivity.class);
        startIntent.putExtra("start_url", mainUrl);
        startIntent.setAction("NOTIFICATION_URL_ACTION");
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
        // creating a second one.
        PendingIntent notificationsPendingIntent = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent startMessagesIntent = new Intent(this, MainActivity.class);
        startMessagesIntent.putExtra("start_url", "https://m.facebook.com/messages");
        startMessagesIntent.setAction("NOTIFICATION_URL_ACTION");
        PendingIntent messagesPendingIntent = PendingIntent.getActivity(this, 1, startMessagesIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action notificationsAction = new NotificationCompat.Action.Builder(R.drawable.ic_notifications, getString(R.string.app_name), notificationsPendingIntent).build();
        NotificationCompat.Action messagesAction = new NotificationCompat.Action.Builder(R.drawable.ic_messages, getString(R.string.app_name), messagesPendingIntent).build();
        final NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(ccAndMessage))
                .setColor(getResources().getColor(R.color.facebookColor))
                .setContentTitle(title)
                .setContentText(ccAndMessage)
                .setTicker(ccAndMessage)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);


        String ringtone;
        if (isMessage) {
            ringtone = "ringtone_msg";
        } else {
            ringtone = "ringtone";
        }

        // The preference holds a sound URI string; when unset, the system default notification
        // sound URI is used.
        notification.setSound(Uri.parse(prefs.getString(ringtone, "content://settings/system/notification_sound")));

        // Vibration patterns alternate wait and vibrate durations in ms: {500, 500} waits 0.5 s
        // then vibrates 0.5 s, the four-value pattern does that twice, and {0} produces no
        // vibration.
        if (isMessage) {
            if (prefs.getBoolean("vibrate_msg", false)) {
                notification.setVibrate(new long[]{500, 500});
                if (prefs.getBoolean("vibrate_double_msg", false)) {
                    notification.setVibrate(new long[]{500, 500, 500, 500});
                }
            } else notification.setVibrate(new long[]{0});
        } else {
            if (prefs.getBoolean("vibrate_notification", false)) {
                notification.setVibrate(new long[]{500, 500});
                if (prefs.getBoolean("vibrate_double_notification", false)) {
                    notification.setVibrate(new long[]{500, 500, 500, 500});
                }
            } else notification.setVibrate(new long[]{0});
        }

        // Either LED preference turns lights on for both kinds of notification; the on and off
        // durations are the platform's default LED values, looked up by name in the system
        // resources.
        if (prefs.getBoolean("led_notification", false) || prefs.getBoolean("led_msj", false)) {
            Resources res = this.getResources();
            Resources system = Resources.getSystem();
            int ledOn = res.getInteger(system.getIdentifier("config_defaultNotificationLedOn", "integer", "android"));
            int ledOff = res.getInteger(system.getIdentifier("config_defaultNotificationLedOff", "integer", "android"));
            notification.setLights(Color.CYAN, ledOn, ledOff);
        }
        // Uses the downloaded avatar when a URL was parsed from the page, and the launcher icon
        // otherwise.
        if (avatarUrl != null) {
            notification.setLargeIcon(UrlResolver.prepareLargeIcon(avatarBitmap));
        } else {
            notification.setLargeIcon(genericIcon);
        }
        // setPriority is applied only from Jelly Bean on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.setPriority(Notification.PRIORITY_HIGH);
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (isMessage) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("start_url", url);
            intent.setAction("NOTIFICATION_URL_ACTION");
            // Same request code, component and action as messagesPendingIntent, so this is the same
            // PendingIntent. Its start_url becomes the message link, and the wear action then
            // opens that link too.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentIntent(pendingIntent);
            notification.extend(new NotificationCompat.WearableExtender().addAction(messagesAction));
            notification.setOngoing(false);
            notification.setSmallIcon(R.drawable.ic_messages);
            // Messages always use id 1, so a new message notification replaces the previous one.
            manager.notify(1, notification.build());
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("start_url", url);
            intent.setAction("NOTIFICATION_URL_ACTION");
            // notificationId serves as both request code and notification id, so each new
            // notification replaces the last one and its PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentIntent(pendingIntent);
            notification.extend(new NotificationCompat.WearableExtender().addAction(notificationsAction));
            notification.setOngoing(false);
            notification.setSmallIcon(R.drawable.ic_notifications);
            Notification received = notification.build();
            manager.notify(notificationId, received);
            if (prefs.getBoolean("led_notification", false) || prefs.getBoolean("led_msj", false)) {
                received.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
        }
    }

    /**
     * Returns the first a.touchable link that is not an a._19no, a.button or a.touchable.primary
     * anchor, or null when none matches or the request fails.
     */
    private Element fetchDocument(String link) {

        Element doc = null;
        String messageCss = "a.button";
        String titleCss = "a.touchable.primary";
        String ccNotificationsCss = "a._19no";
        try {
            // Sends CookieManager's cookie string for the site with a fixed user agent and a
            // 10-second timeout; the IllegalArgumentException branch, reached for example when
            // CookieManager has no cookie for the site, sets cookieError.
            doc = Jsoup.connect(link)
                    .userAgent("Mozilla/5.0 (BB10; Kbd) AppleWebKit/537.10+ (KHTML, like Gecko) Version/10.1.0.4633 Mobile Safari/537.10+")
                    .timeout(10 * 1000)
                    .cookie("https://mobile.facebook.com", CookieManager.getInstance().getCookie("https://mobile.facebook.com"))
                    .get()
                    .select("a.touchable")
                    .not(ccNotificationsCss)
                    .not(messageCss)
                    .not(titleCss)
                    .first();
        } catch (IllegalArgumentException e) {
            Log.i("CheckNotificationsTask", "Cookie sync problem occurred");
            cookieError = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return doc;
    }



    /**
     * Same request pattern against the messages page, returning the first a.touchable.primary
     * anchor, whose text and href checkMessages uses, or null on failure.
     */
    private Element fetchMessagesDocument(String link) {

        Element doc = null;
        String usernameCss =  "a.touchable.primary";

        try {
            doc = Jsoup.connect(link)
                    .userAgent("Mozilla/5.0 (BB10; Kbd) AppleWebKit/537.10+ (KHTML, like Gecko) Version/10.1.0.4633 Mobile Safari/537.10+")
                    .timeout(10 * 1000)
                    .cookie("https://m.facebook.com/", CookieManager.getInstance().getCookie("https://m.facebook.com/"))
                    .get()
                    .select(usernameCss)
                    .first();
        } catch (IllegalArgumentException e) {
            Log.i("CheckNotificationsTask", "Cookie sync problem occurred");
            cookieError = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return doc;
    }

    @Override
    public boolean stopService(Intent name) {
        notificationsRunning = false;
        messagesRunning = false;
        return super.stopService(name);
    }
}

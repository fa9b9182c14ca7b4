/*
 * Robolectric tests that run MainActivity and its FacebookFragment end to end. Each test saves
 * preferences, starts the activity and then drives the WebView by calling its clients, scrolling
 * or clicking. It then checks what the WebView loaded or which intent was started. The shadows
 * record the loaded addresses, the registered clients and the queued intents, and the main looper
 * is idled so that posted work runs. LocalSite answers the web pages the app fetches, and Fields
 * reaches the listener a pull gesture would call.
 */
package com.dorlevan.flyso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlevan.flyso.activities.MainActivity;
import com.github.clans.fab.FloatingActionMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

/**
 * Runs on the JVM with Robolectric's Android framework, so the views, preferences and intents are
 * real objects that the shadows record.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookPageTest {

    /**
     * Set again by each start call and shared by the helpers below.
     */
    private MainActivity activity;
    private WebView web;

    /** Saves the preferences (name, value pairs), then starts the app as the launcher would. */
    private void start(Intent intent, Object... prefs) {
        // Preferences have to be saved before the activity is built, because onCreate and the
        // fragment read them as they start.
        setPrefs(prefs);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // onPostCreate's start_url load has run by the time it returns.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        web = activity.findViewById(R.id.FacebookWebView);
    }

    private void start(Object... prefs) {
        start(new Intent(Intent.ACTION_MAIN), prefs);
    }

    private static void setPrefs(Object... prefs) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // The arguments come in name, value pairs; an odd count runs past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < prefs.length; i += 2) {
            // Booleans are saved as booleans and anything else is cast to String, so passing an
            // Integer would throw ClassCastException.
            if (prefs[i + 1] instanceof Boolean) {
                editor.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
            } else {
                editor.putString((String) prefs[i], (String) prefs[i + 1]);
            }
        }
        // commit writes at once, so an activity started right after, or a client called later,
        // sees the new values.
        editor.commit();
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next two seconds, such as posted fades and the
        // menu's show and hide animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private String lastLoaded() {
        // The most recent loadUrl argument, including the javascript: addresses that CssInjector
        // sends.
        return shadowOf(web).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(web).getWebChromeClient();
    }

    private Intent nextStarted() {
        // Takes the oldest queued started intent off the queue; null means nothing was started
        // since the last call.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String asset(String name) throws Exception {
        try (InputStream input = activity.getAssets().open(name)) {
            // available() is taken as the whole size of a packaged asset, and the assertion fails
            // if the read comes back short.
            byte[] bytes = new byte[input.available()];
            assertEquals(bytes.length, input.read(bytes));
            // Encoded the same way CssInjector does it, so contains() can find the asset inside
            // the injected script.
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
    }

    @Test
    public void startLoadsTheHomePageAndFadesTheSplash() {
        start();
        assertEquals("https://m.facebook.com/", lastLoaded());
        // Without the facebookFab preference the floating menu stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.menuFAB).getVisibility());

        View logo = activity.findViewById(R.id.facebookLogo);
        // At 10% progress the splash logo stays; by 30% both the logo and the background have gone
        // once their posted work has run.
        chrome().onProgressChanged(web, 10);
        idle();
        assertEquals(View.VISIBLE, logo.getVisibility());
        chrome().onProgressChanged(web, 30);
        idle();
        assertEquals(View.GONE, logo.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.FacebookBackgroundView).getVisibility());
    }

    @Test
    public void offlineShowsTheMessageAndLoadsNothing() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network ConnectivityChecker reports offline; this has to be set before
        // start, because the fragment checks it while starting.
        shadowOf(network).setActiveNetworkInfo(null);
        start();
        // Offline, nothing is loaded at all, and the toast is the only sign.
        assertNull(lastLoaded());
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationStartOpensItsPage() {
        // This is the extra that MainActivity.onPostCreate loads in place of the home page.
        Intent intent = new Intent("NOTIFICATION_URL_ACTION")
                .putExtra("start_url", "https://m.facebook.com/notifications.php");
        start(intent);
        assertEquals("https://m.facebook.com/notifications.php", lastLoaded());
    }

    @Test
    public void pullToRefreshReloadsClosesTheMenuAndWorksAtScrollTopOnly() throws Exception {
        start("facebookFab", true);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swiperefresh);
        FloatingActionMenu menu = activity.findViewById(R.id.menuFAB);
        menu.open(false);
        idle();
        // Calls the layout's listener directly, as a real pull would.
        Fields.refreshListener(refresh).onRefresh();
        idle();
        // Exactly one reload, and the refresh also closes the menu that was opened above.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertFalse(menu.isOpened());

        // The next frame reports the scroll to the layout's observers
        java.lang.reflect.Method frame = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        // The method is private, so reflection opens it to run the frame's scroll report on
        // demand.
        frame.setAccessible(true);
        web.scrollTo(0, 300);
        frame.invoke(refresh.getViewTreeObserver());
        // Scrolled 300 down, pull-to-refresh is off so a downward drag scrolls the page; back at 0
        // it is on again.
        assertFalse(refresh.isEnabled());
        web.scrollTo(0, 0);
        frame.invoke(refresh.getViewTreeObserver());
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void fabMenuHidesOnScrollDownAndSharesThePage() {
        start("facebookFab", true);
        FloatingActionMenu menu = activity.findViewById(R.id.menuFAB);
        assertEquals(View.VISIBLE, menu.getVisibility());

        web.scrollTo(0, 300);
        idle();
        assertTrue(menu.isMenuButtonHidden());
        // Moving up by only 10 pixels leaves the menu hidden; it comes back only at the top of the
        // page.
        web.scrollTo(0, 290);
        idle();
        assertTrue(menu.isMenuButtonHidden());
        web.scrollTo(0, 0);
        idle();
        assertFalse(menu.isMenuButtonHidden());

        activity.findViewById(R.id.shareFAB).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share sheet carries the current page's address as its text.
        assertEquals("https://m.facebook.com/", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.photoFAB).performClick();
        // The photo button sends the WebView to an address containing view_photo.
        assertTrue(lastLoaded().contains("view_photo"));
    }

    @Test
    public void linksStayOnFacebookOrOpenOutsideUnwrapped() {
        start();
        // false lets the WebView load a Facebook page itself, and no activity is started.
        assertFalse(client().shouldOverrideUrlLoading(web, "https://m.facebook.com/groups/1"));
        assertNull(nextStarted());

        // true means the WebView doesn't load the link; the wrapper is unwrapped by
        // UrlResolver.resolve and opened outside with ACTION_VIEW.
        assertTrue(client().shouldOverrideUrlLoading(web,
                "https://lm.facebook.com/l.php?u=https%3A%2F%2Fexample.com%2Fnews%3Fa%3D1&h=AT0"));
        Intent outside = nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.com/news?a=1", outside.getDataString());

        // A jpg on fbcdn opens PhotoActivity with the full address and the name taken from the
        // last path segment, which here is cat.jpg.
        assertTrue(client().shouldOverrideUrlLoading(web, "https://scontent.xx.fbcdn.net/v/cat.jpg?x=1"));
        Intent photo = nextStarted();
        assertEquals("com.dorlevan.flyso.activities.PhotoActivity", photo.getComponent().getClassName());
        assertEquals("https://scontent.xx.fbcdn.net/v/cat.jpg?x=1", photo.getStringExtra("PictureUrl"));
        assertEquals("cat.jpg", photo.getStringExtra("PictureName"));
    }

    @Test
    public void inAppBrowsersChoosesTheBuiltInBrowserOrCustomTabs() {
        // Value "0" sends outside links to the built-in browser, with the address in mUrl.
        start("InAppBrowsers", "0");
        client().shouldOverrideUrlLoading(web, "https://example.com/a");
        Intent browser = nextStarted();
        assertEquals("com.dorlevan.flyso.activities.WebBrowser", browser.getComponent().getClassName());
        assertEquals("https://example.com/a", browser.getStringExtra("mUrl"));

        // The preference is read again at each link, so changing it to "1" switches to a custom
        // tab without a restart; the session extra marks that tab.
        setPrefs("InAppBrowsers", "1");
        client().shouldOverrideUrlLoading(web, "https://example.com/a");
        Intent tab = nextStarted();
        assertEquals("https://example.com/a", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void saveDataLoadsTheBasicSiteAndPlaysVideoLinks() {
        // Save-data mode starts on the basic site and sends mp4 links on the video host to the
        // app's player.
        start("FacebookSaveData", true);
        assertEquals("https://mbasic.facebook.com/", lastLoaded());

        client().shouldOverrideUrlLoading(web, "https://video.xx.fbcdn.net/v/clip.mp4?efg=1");
        Intent video = nextStarted();
        assertEquals("com.dorlevan.flyso.activities.VideoActivity", video.getComponent().getClassName());
        assertEquals("https://video.xx.fbcdn.net/v/clip.mp4?efg=1", video.getStringExtra("VideoUrl"));
        assertEquals("clip.mp4", video.getStringExtra("VideoName"));
    }

    @Test
    public void gifPageOpensTheGifItHoldsOnTheFirstTap() throws Exception {
        LocalSite site = new LocalSite();
        try {
            site.serve("/gallery/cat", "<div class=\"post-image\"><img src=\"//i.imgur.com/cat.gif\"></div>");
            start();
            // The fetch of imgur.com goes to the local server through the handler that LocalSite
            // installs.
            assertTrue(client().shouldOverrideUrlLoading(web, "https://imgur.com/gallery/cat"));
            Intent photo = nextStarted();
            assertEquals("com.dorlevan.flyso.activities.PhotoActivity", photo.getComponent().getClassName());
            assertEquals("https://i.imgur.com/cat.gif", photo.getStringExtra("PictureUrl"));
        } finally {
            site.stop();
        }
    }

    @Test
    public void pagesGetTheThemeAndTheInlineVideoHook() throws Exception {
        // Theme "2" injects facebook_dark.css when a page finishes loading; the check compares its
        // base64 form.
        start("facebook_theme", "2");
        client().onPageFinished(web, "https://m.facebook.com/");
        assertTrue(lastLoaded().contains(asset("facebook_dark.css")));

        // Every resource the page loads injects the inline-video hook again, so videos added later
        // get rewired too.
        client().onLoadResource(web, "https://m.facebook.com/a.js");
        assertTrue(lastLoaded().contains("FlySoDownloader.processVideo(\"'+jsonData['src']+'\")"));

        setPrefs("facebook_round", true);
        client().onPageFinished(web, "https://m.facebook.com/");
        assertTrue(lastLoaded().contains(asset("facebook_round_pictures.css")));

        setPrefs("DefaultPlayer", true);
        web.loadUrl("https://m.facebook.com/b");
        client().onLoadResource(web, "https://m.facebook.com/b.js");
        // With DefaultPlayer on, no hook is injected, so the last load is still the page itself.
        assertEquals("https://m.facebook.com/b", lastLoaded());
    }

    @Test
    public void inlineVideoCallFromThePageOpensThePlayer() throws Exception {
        start();
        // The fragment registers its bridge under the name the hook calls.
        Object bridge = shadowOf(web).getJavascriptInterface("FlySoDownloader");
        // The page's hook passes one argument, and the bridge calls the method of that arity
        java.lang.reflect.Method call = bridge.getClass().getMethod("processVideo", String.class);
        // From API 17 on, the page can call only methods that carry this annotation.
        assertTrue(call.isAnnotationPresent(android.webkit.JavascriptInterface.class));
        call.invoke(bridge, "https://video.xx.fbcdn.net/v/clip.mp4?efg=1");
        Intent video = nextStarted();
        assertEquals("com.dorlevan.flyso.activities.VideoActivity", video.getComponent().getClassName());
        assertEquals("https://video.xx.fbcdn.net/v/clip.mp4?efg=1", video.getStringExtra("VideoUrl"));
        assertEquals("clip.mp4", video.getStringExtra("VideoName"));
    }

    @Test
    public void fileInputGetsTheChosenFileOrNullOnCancel() {
        start();
        Uri[][] received = new Uri[1][];
        // The one-slot array lets the lambda store the result, since a local captured by a lambda
        // has to be effectively final.
        chrome().onShowFileChooser(web, value -> received[0] = value, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri file = Uri.parse("content://media/external/images/7");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, received[0]);

        // Starting from a non-null value lets assertNull prove that a cancel calls the callback
        // with null.
        received[0] = new Uri[0];
        chrome().onShowFileChooser(web, value -> received[0] = value, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    /** The device's media scanner, which Android asks for a content address of the camera's file. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded; the other operations are never needed
            // here.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void cameraPhotoGoesToThePageWhenNoFileIsPicked() {
        start();
        // Registers the provider under the media store's authority, so calls there reach it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // A camera app with an image-capture filter lets the chooser offer a capture intent beside
        // the file picker.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capturing);

        Uri[][] received = new Uri[1][];
        chrome().onShowFileChooser(web, value -> received[0] = value, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The capture intent names the output file through EXTRA_OUTPUT.
        assertTrue(capture.hasExtra(MediaStore.EXTRA_OUTPUT));

        // An OK result with no data means the camera wrote the file, so its file: address goes
        // back to the page.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        File photo = new File(received[0][0].getPath());
        assertEquals("file", received[0][0].getScheme());
        assertTrue(photo.isFile() && photo.getName().endsWith(".jpg"));
    }

    @Test
    public void geolocationIsGrantedToFacebookOnly() {
        start();
        boolean[] granted = new boolean[2];
        // Slot 0 records the answer for Facebook and slot 1 for the look-alike host; only the real
        // Facebook origin is granted.
        chrome().onGeolocationPermissionsShowPrompt("https://m.facebook.com",
                (origin, allow, retain) -> granted[0] = allow);
        chrome().onGeolocationPermissionsShowPrompt("https://notfacebook.com",
                (origin, allow, retain) -> granted[1] = allow);
        assertArrayEquals(new boolean[]{true, false}, granted);
    }

    @Test
    public void darkModeGivesTheDarkTheme() {
        start("DarkMode", true);
        int dark = ContextCompat.getColor(activity, R.color.darkTheme);
        TypedValue primary = new TypedValue();
        // Passing true resolves references, so data holds the colour itself and not a resource id.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(dark, primary.data);
        View splash = activity.findViewById(R.id.FacebookBackgroundView);
        assertEquals(dark, ((ColorDrawable) splash.getBackground()).getColor());
    }
}

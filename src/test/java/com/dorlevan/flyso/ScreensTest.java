/*
 * Opens the app's browser, photo and video screens under Robolectric with chosen Intent extras. It
 * checks what each screen shows and does: loading, menu actions, refresh, Back, downloads and the
 * rejection of bad links. A shadow for DownloadManager.Request lets the download test write into a
 * non-standard public folder. Reflection reaches listeners that the screens register but do not
 * expose.
 */
package com.dorlevan.flyso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorlevan.flyso.activities.PhotoActivity;
import com.dorlevan.flyso.activities.VideoActivity;
import com.dorlevan.flyso.activities.WebBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;


@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Extras come as key, value pairs in order, and an odd count throws at extras[i + 1]. setup()
     * takes the screen through create, start and resume before it is returned.
     */
    private static <T extends Activity> T start(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void browserShowsTheLinkAndCopiesSharesOrOpensIt() {
        WebBrowser browser = start(WebBrowser.class, "mUrl", "https://example.com/a");
        WebView web = browser.findViewById(R.id.browser);
        assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());

        shadowOf(browser).clickMenuItem(R.id.ic_copy);
        // Idling the main looper lets posted work, such as showing the snackbar, run before the
        // clipboard and snackbar text are read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/a", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        TextView snackbar = browser.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(browser.getString(R.string.copied_to_clipboard), snackbar.getText().toString());

        shadowOf(browser).clickMenuItem(R.id.ic_share);
        // Sharing starts a chooser, and the share intent itself is wrapped in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.com/a", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(browser).clickMenuItem(R.id.ic_open);
        Intent open = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/a", open.getDataString());
    }

    /**
     * Robolectric's request takes only the standard folders, as Android does for apps that target
     * SDK 29 or later; an app that targets 22, as this one, keeps the legacy storage and any folder.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * Robolectric injects the real Request being shadowed; the method returns it so that
         * builder calls can be chained.
         */
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File folder = Environment.getExternalStoragePublicDirectory(dirType);
            // mkdirs creates the folder if it is absent. The destination is then built from that
            // folder and the sub path, with no check on the folder type.
            folder.mkdirs();
            setDestinationFromBase(folder, subPath);
            return request;
        }
    }

    @Test
    @Config(shadows = LegacyStorageRequest.class)
    public void browserRefreshesGoesBackAndDownloadsToFlySo() throws Exception {
        WebBrowser browser = start(WebBrowser.class, "mUrl", "https://example.com/a");
        WebView web = browser.findViewById(R.id.browser);
        SwipeRefreshLayout refresh = browser.findViewById(R.id.browser_view);
        // Fires the listener the screen put on the layout, as a pull to refresh would, and the
        // page must reload exactly once.
        Fields.refreshListener(refresh).onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // The page start and finish callbacks turn the refresh indicator on and then off.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.com/a", null);
        assertTrue(refresh.isRefreshing());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.com/a");
        assertTrue(!refresh.isRefreshing());

        // With history to go back to, Back must step back in the page rather than close the
        // screen.
        shadowOf(web).setCanGoBack(true);
        // The key listener that a Back press reaches through the page
        Object listeners = Fields.read(web, View.class, "mListenerInfo");
        View.OnKeyListener keys = Fields.read(listeners, Class.forName("android.view.View$ListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // No content disposition is given, so the expected file name matches the last segment of
        // the URL, and the file must land in a FlySo folder.
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/files/report.pdf",
                "agent", null, "application/pdf", 100);
        DownloadManager downloads = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/FlySo/report.pdf"));
    }

    @Test
    public void browserClosesOnABadLink() {
        // A screen with no mUrl extra closes, and the toast is not checked. A javascript: link
        // also closes the screen and shows the bad link message.
        WebBrowser missing = start(WebBrowser.class);
        assertTrue(missing.isFinishing());
        WebBrowser notWeb = start(WebBrowser.class, "mUrl", "javascript:alert(1)");
        assertTrue(notWeb.isFinishing());
        assertEquals(notWeb.getString(R.string.bad_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoShowsThePictureTitledByPageOrFileName() {
        // With only a file name given, that name becomes the title. The picture is the content
        // view's first child, a WebView that loads the URL.
        PhotoActivity named = start(PhotoActivity.class,
                "PictureUrl", "https://i.imgur.com/cat.gif", "PictureName", "cat.gif");
        assertEquals("cat.gif", named.getTitle().toString());
        WebView picture = (WebView) ((android.view.ViewGroup) named.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://i.imgur.com/cat.gif", shadowOf(picture).getLastLoadedUrl());

        PhotoActivity titled = start(PhotoActivity.class,
                "PictureUrl", "https://i.imgur.com/cat.gif", "PictureName", "cat.gif", "PictureTitle", "Cats");
        // A page title, when given, wins over the file name.
        assertEquals("Cats", titled.getTitle().toString());
    }

    @Test
    public void videoPlaysTheVideoWithItsName() {
        VideoActivity player = start(VideoActivity.class,
                "VideoUrl", "https://video.xx.fbcdn.net/v/clip.mp4", "VideoName", "clip.mp4");
        assertEquals("clip.mp4", player.getTitle().toString());
        VideoView video = (VideoView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://video.xx.fbcdn.net/v/clip.mp4", shadowOf(video).getVideoURIString());
        // START means playback was begun, not just that the URI was set.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }
}

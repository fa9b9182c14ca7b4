/*
 * Wraps the Facebook mobile site in a WebView inside a pull-to-refresh layout, and restyles each
 * page with stylesheets and scripts chosen from shared preferences. FacebookWebViewClient routes
 * every link. Facebook-family hosts load in place. Media links are rewritten or scraped into a
 * direct image address and handed to PhotoActivity. Any other link goes, per setting, to the
 * in-app browser, a custom tab or another app. File inputs on the page reach FacebookChromeClient,
 * which starts a chooser; its answer returns through onActivityResult to the pending upload
 * callback held in base-class state, and page scripts open videos by calling processVideo through
 * the registered JavaScript bridge.
 */
package com.dorlevan.flyso.fragments;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;
import com.dorlevan.flyso.R;
import com.dorlevan.flyso.activities.PhotoActivity;
import com.dorlevan.flyso.activities.VideoActivity;
import com.dorlevan.flyso.activities.WebBrowser;
import com.dorlevan.flyso.network.ConnectivityChecker;
import com.dorlevan.flyso.utils.FileNameUtils;
import com.dorlevan.flyso.others.CssInjector;
import com.dorlevan.flyso.others.CustomWebView;
import com.dorlevan.flyso.others.UrlResolver;

import java.io.File;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Supplies the site's colors and logos to the themed base class, and assigns and uses that class's
 * webView, swipeRefreshLayout and preferences fields.
 */
public class FacebookFragment extends BaseThemedFragment {

    /**
     * Result of the latest scrapeElement call, read right after that call by
     * shouldOverrideUrlLoading; it is null when that fetch failed.
     */
    private Elements scrapedElement;
    /**
     * Page style from the facebook_theme preference: 0 injects no theme stylesheet, and 1 to 4
     * each pick one stylesheet in onPageFinished.
     */
    private int themeMode = 0;
    private FloatingActionMenu fabMenu;
    private View backgroundView;
    /**
     * Kept so onStop removes exactly the listener instance that onStart added; a newly built
     * anonymous listener would not match it.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private ImageView logoView;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay even though it does nothing.
     */
    public FacebookFragment(){
    }

    /**
     * Dark mode picks the dark color, otherwise the site color; onViewCreated uses it to tint the
     * splash background and the refresh spinner.
     */
    @Override
    public int getThemeColor(boolean darkTheme) {

        return (darkTheme ? R.color.darkTheme : R.color.facebookColor);
    }

    @Override
    public int getThemeLogo(boolean darkTheme) {

        return (darkTheme ? R.drawable.ic_facebook_logo : R.drawable.ic_facebook_color_logo);
    }

    @Override
    public int getGrayLogo() {

        return R.drawable.ic_facebook_gray_logo;
    }

    @Override
    public int getLogo() {

        return R.drawable.ic_facebook_logo;
    }

    /**
     * Delivers the chooser result, started by FacebookChromeClient with request code 1, to
     * whichever upload callback is pending. Before Lollipop that is the single-Uri uploadMessage;
     * from Lollipop on it is the Uri-array uploadCallback. Each callback is nulled after one
     * delivery, so a later chooser starts fresh and an old callback is never answered twice.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 1 && uploadMessage != null) {
                // A cancelled pick or a missing intent sends null, which tells the page that no
                // file was chosen.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        } else {
            if (requestCode == 1 && uploadCallback != null) {
                // Stays null when the pick is cancelled, so the WebView receives null and treats
                // it as a cancel.
                Uri[] results = null;

                if (resultCode == Activity.RESULT_OK) {

                    // The camera app writes to the file set as EXTRA_OUTPUT and may return no
                    // intent, so the path saved by onShowFileChooser is used instead; it already
                    // carries the file: prefix that Uri.parse needs.
                    if (intent == null) {
                        // If there is not data, then we may have taken a photo
                        if (photoPath != null) {
                            results = new Uri[]{Uri.parse(photoPath)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }

                // Called even with null, so the page's pending file request is always answered.
                uploadCallback.onReceiveValue(results);
                uploadCallback = null;
            } else {
                // Other request codes, or code 1 with no pending callback, go to the base class.
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "WrongViewCast"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Inflate the layout for FacebookFragment
        return inflater.inflate(R.layout.facebook_fragment, container, false);
    }

    /**
     * Runs the base teardown first, then empties the WebView's cache (disk files included) and its
     * history, and destroys it last, because a destroyed WebView must not be used again.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        webView.clearCache(true);
        webView.clearHistory();
        webView.removeAllViews();
        webView.destroy();
    }

    @Override
    public void onPause()
    {
        // Pauses the page's extra processing before the fragment itself pauses.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        webView.onResume();
        // resumeTimers restarts the JavaScript timers of every WebView in the process, not just
        // this one.
        webView.resumeTimers();

        super.onResume();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Pull-to-refresh is enabled only while the page sits at its very top, so a downward swipe
        // inside a scrolled page scrolls it instead of reloading it. The listener is created on
        // every start and stored for onStop.
        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (webView.getScrollY() == 0){
                    swipeRefreshLayout.setEnabled(true);
                }else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onStop(){
        // Removing it here stops a stopped fragment from reacting to scrolls, and stops repeated
        // starts from piling up listeners.
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onStop();
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){

        // The splash background and logo start visible; onProgressChanged fades them out once the
        // page has partly loaded.
        backgroundView = view.findViewById(R.id.FacebookBackgroundView);
        backgroundView.setVisibility(View.VISIBLE);

        logoView = view.findViewById(R.id.facebookLogo);
        logoView.setVisibility(View.VISIBLE);

        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The action menu is closed before the reload, so an open menu does not stay over
                // the refreshed page.
                fabMenu.close(true);
                webView.reload();
                webView.requestFocus();
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The preference is stored as a string, so it is parsed; the default "0" means no theme
        // stylesheet.
        themeMode = Integer.parseInt(preferences.getString("facebook_theme", "0"));

        // The splash background and the refresh spinner both follow the DarkMode preference
        // through getThemeColor.
        backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), getThemeColor(preferences.getBoolean("DarkMode", false))));

        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), getThemeColor(preferences.getBoolean("DarkMode", false))));

        webView = view.findViewById(R.id.FacebookWebView);
        // Both clients are set before any page loads, so the first page already gets link routing,
        // injection and progress callbacks.
        webView.setWebViewClient(new FacebookWebViewClient());
        webView.setWebChromeClient(new FacebookChromeClient());
        setupWebView();

        webView.setVerticalScrollBarEnabled(true);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // Needed so we can get the touch and use the keyboard
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        // A fixed mobile user agent whose device name is swapped below for the real model. For
        // example, with Build.MODEL "X1" it reads "Android 2.2; X1 Build/_BuildID_".
        String CHROME_USERAGENT = "Mozilla/5.0 (Linux; Android 2.2; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36" ;

        String model = Build.MODEL;
        if (model != null) {
            CHROME_USERAGENT = CHROME_USERAGENT.replace("Nexus 5", model);
        } else {
            CHROME_USERAGENT = CHROME_USERAGENT.replace("Nexus 5", "Android");
        }
        webView.getSettings().setUserAgentString(CHROME_USERAGENT);

        // Exposes this fragment to page scripts under the name FlySoDownloader; on API 17 and
        // later only methods marked @JavascriptInterface, the two processVideo overloads, can be
        // called from the page.
        webView.addJavascriptInterface(this, "FlySoDownloader");

        fabMenu = view.findViewById(R.id.menuFAB);
        // The action menu shows only when the facebookFab preference is on; it is hidden by
        // default.
        if (preferences.getBoolean("facebookFab", false)) {
            fabMenu.setVisibility(View.VISIBLE);
        }
        else{
            fabMenu.setVisibility(View.GONE);
        }

        View.OnClickListener fabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (view.getId()) {

                    case R.id.topFAB:
                        // Animates the WebView's scrollY property from its current offset to 0
                        // over 400 ms, for example 2400 px down to 0, instead of jumping.
                        ObjectAnimator animation = ObjectAnimator.ofInt(webView, "scrollY", webView.getScrollY(), 0);
                        animation.setDuration(400);
                        animation.start();
                        break;
                    case R.id.shareFAB:
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.context_share_link)));
                        break;
                    case R.id.checkinFAB:
                        // Each composer button runs a script that clicks the page's matching
                        // composer button if there is one. When the selector finds nothing,
                        // click() on null throws, and the catch navigates to the composer page
                        // instead.
                        webView.loadUrl("javascript:(function(){try{document.querySelector('button[name=\"view_location\"]').click()}catch(_){window.location.href=\"https://m.facebook.com/?pageload=composer_checkin\"}})()");
                        // Pull-to-refresh is switched off while composing; the listener from
                        // onStart turns it back on at the next scroll change that lands at the
                        // top.
                        swipeRefreshLayout.setEnabled(false);
                        break;
                    case R.id.photoFAB:
                        webView.loadUrl("javascript:(function(){try{document.querySelector('button[name=\"view_photo\"]').click()}catch(_){window.location.href=\"https://m.facebook.com/?pageload=composer_photo\"}})()");
                        swipeRefreshLayout.setEnabled(false);
                        break;
                    case R.id.textFAB:
                        webView.loadUrl("javascript:(function(){try{document.querySelector('button[name=\"view_overview\"]').click()}catch(_){window.location.href=\"https://m.facebook.com/?pageload=composer\"}})()");
                        swipeRefreshLayout.setEnabled(false);
                        break;
                    default:
                        break;
                }

                // This line triggers a hide from the fab menu element. Any click which does something should trigger this line
                fabMenu.close(true);
            }
        };

        view.findViewById(R.id.textFAB).setOnClickListener(fabClickListener);
        view.findViewById(R.id.photoFAB).setOnClickListener(fabClickListener);
        view.findViewById(R.id.checkinFAB).setOnClickListener(fabClickListener);
        view.findViewById(R.id.topFAB).setOnClickListener(fabClickListener);
        view.findViewById(R.id.shareFAB).setOnClickListener(fabClickListener);

        // Various usage after I've set first the webView and changed default parameters
        webView.setOnScrollChangedCallback(new CustomWebView.ScrollChangedCallback() {
            @Override
            public void onScrollChanged(WebView view, int l, int t, int oldl, int oldt) {
                // Small scroll steps are ignored; only a move larger than the fab_scroll_threshold
                // dimension toggles the menu. If the threshold were 20 px, scrolling from 100 to
                // 150 would hide the button (a downward move of 50), while 100 to 110 would change
                // nothing.
                if (Math.abs(oldt - t) > getResources().getDimensionPixelOffset(R.dimen.fab_scroll_threshold)) {
                    // Scrolled past threshold, so hide / show the controls
                    if (t > oldt) {
                        fabMenu.hideMenuButton(true);
                    } else if (t < oldt) {
                        fabMenu.showMenuButton(true);
                    }
                }
            }
        });

        // We ask if we have a connection, if we do, fine, then get data.
        if (ConnectivityChecker.isOnline(getContext())) {
            // If the set to lighter data from the settings  is active it will load the
            // Facebook mobile basic version
            if (preferences.getBoolean("FacebookSaveData", false)) {
                // The save-data preference picks the basic mobile site instead of the regular one;
                // onPageFinished also skips theme stylesheets in this mode.
                webView.loadUrl("https://mbasic.facebook.com/");
            } else {
                webView.loadUrl("https://m.facebook.com/");
            }
        }

        // No connection, show the offline message
        else showOfflineMessage();

    }

    // The WebViewClient FacebookWebViewClient, basically which overrides some Webview methods
    // for custom use that we need.
    private class FacebookWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(final WebView view, String url) {
            // Runs for every resource the page loads, not once per page, so the script is injected
            // again as content arrives; the DefaultPlayer preference turns this off.
            if (!preferences.getBoolean("DefaultPlayer", false)) {
                CssInjector.injectScript(view);
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            swipeRefreshLayout.setRefreshing(false);

            if (!preferences.getBoolean("DefaultPlayer", false)) {
                CssInjector.injectScript(webView);
            }

            // Theme stylesheets apply only outside save-data mode; with FacebookSaveData on, no
            // theme is injected whatever themeMode holds. Mode 0, or any number outside 1 to 4,
            // injects none.
            if (themeMode == 1) {
                if (!preferences.getBoolean("FacebookSaveData", false)) {
                    CssInjector.injectCss(getActivity(), view, "facebook_material.css");
                }
            } else if (themeMode == 2) {
                if (!preferences.getBoolean("FacebookSaveData", false)) {
                    CssInjector.injectCss(getActivity(), view, "facebook_dark.css");
                }
            } else if (themeMode == 3) {
                if (!preferences.getBoolean("FacebookSaveData", false)) {
                    CssInjector.injectCss(getActivity(), view, "facebook_clear_dark.css");
                }
            } else if (themeMode == 4) {
                if (!preferences.getBoolean("FacebookSaveData", false)) {
                    CssInjector.injectCss(getActivity(), view, "facebook_black.css");
                }
            }

            // The round-picture and centered-text stylesheets do not depend on the theme or on
            // save-data mode, and both can apply at once.
            if (preferences.getBoolean("facebook_round", false)) {
                CssInjector.injectCss(getActivity(), view, "facebook_round_pictures.css");
            }

            if (preferences.getBoolean("facebook_center_text", false)) {
                CssInjector.injectCss(getActivity(), view, "facebook_center_text.css");
            }
        }

        // Starts the SwipeRefreshLayout animation when a page starts loading
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            swipeRefreshLayout.setRefreshing(true);
        }

        // To quote now the official developer android documentation
        // Give the host application a chance to take over the control when a new url is about to be loaded in the current WebView
        // Well then, let's take over, mkay? -_-
        @SuppressLint("NewApi")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
            // Newer WebViews call this overload; it forwards the URL string, so both API levels
            // share one routing path.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The return value tells the WebView who handles the link. True means this code has
            // opened it elsewhere and the WebView stays put; false means the WebView loads it. The
            // value starts true and turns false only for Facebook-family hosts or when any step
            // throws.
            boolean showBrowser = true;

            try {

                String resolvedUrl = url;
                if (url != null) {
                    // UrlResolver turns the link into the address that is then checked and opened;
                    // a null url is left as it is.
                    resolvedUrl = UrlResolver.resolve(url);
                }

                // A link stays in the WebView when its host equals, or is a subdomain of, a listed
                // domain; for example, m.facebook.com passes through facebook.com. A null host
                // makes isHostOf throw and ends in the catch, so the WebView loads such links
                // itself.
                if (!isHostOf(Uri.parse(resolvedUrl).getHost(), "facebook.com")
                        && !isHostOf(Uri.parse(resolvedUrl).getHost(), "*.facebook.com")
                        && !isHostOf(Uri.parse(resolvedUrl).getHost(), "akamaihd.net")
                        && !isHostOf(Uri.parse(resolvedUrl).getHost(), "ad.doubleclick.net")
                        && !isHostOf(Uri.parse(resolvedUrl).getHost(), "sync.liverail.com")
                        && !isHostOf(Uri.parse(resolvedUrl).getHost(), "cdn.fbsbx.com")
                        && !isHostOf(Uri.parse(resolvedUrl).getHost(), "lookaside.fbsbx.com")){

                    // Off-site links containing any of these fragments are handled as media; the
                    // bare "gif" fragment alone matches any address containing those letters.
                    // Every other link falls to the browser branch.
                    boolean result = resolvedUrl != null && (resolvedUrl.contains("giphy")
                            || resolvedUrl.contains("gifspace")
                            || resolvedUrl.contains("tumblr")
                            || resolvedUrl.contains("gph.is")
                            || resolvedUrl.contains("gif")
                            || resolvedUrl.contains("fbcdn.net")
                            || resolvedUrl.contains("imgur")
                            || resolvedUrl.contains("gph.to")
                            || resolvedUrl.contains("akamaihd")
                            || resolvedUrl.contains("giphiy")
                            || resolvedUrl.contains("wallgif")
                            || resolvedUrl.contains("wlgf.co"));
                    if (result) {

                        // Addresses containing "giphy" or "gph" are rewritten to a direct media
                        // file unless they already end in .gif.
                        if (resolvedUrl.contains("giphy") || resolvedUrl.contains("gph")) {

                            if (!resolvedUrl.endsWith(".gif")) {
                                if (resolvedUrl.contains("giphy.com") || resolvedUrl.contains("html5")) {

                                    // The gifs/ prefix is stripped and the rest is wrapped as
                                    // media/<slug>/giphy.gif on the media host. For example, a
                                    // page path gifs/funny-cat-abc123 becomes
                                    // media/funny-cat-abc123/giphy.gif, which the hyphen split
                                    // below trims. The strip only matches the exact http form;
                                    // otherwise the whole address is wrapped.
                                    resolvedUrl = String.format("http://media.giphy.com/media/%s/giphy.gif",
                                            (resolvedUrl.replace("http://giphy.com/gifs/", "")));
                                } else if ((resolvedUrl.contains("gph.is") || resolvedUrl.contains("gph.to")) && !resolvedUrl.contains("html5")) {
                                    // Short links are also loaded in the WebView before the same
                                    // wrapping is applied.
                                    view.loadUrl(resolvedUrl);
                                    resolvedUrl = String.format("http://media.giphy.com/media/%s/giphy.gif",
                                            (resolvedUrl.replace("http://giphy.com/gifs/", "")));
                                }

                                if (resolvedUrl.contains("media.giphy.com/media/") && !resolvedUrl.contains("html5")) {

                                    // Keeps only the text after the last hyphen. Continuing the
                                    // example, funny-cat-abc123/giphy.gif leaves abc123/giphy.gif
                                    // after the media path.
                                    String[] slugParts = resolvedUrl.split("-");
                                    resolvedUrl = "http://media.giphy.com/media/" + slugParts[slugParts.length - 1];
                                }

                                // Handles an address where a complete media address ended up
                                // nested after the media prefix; split on slashes, the id then
                                // sits second from the end, and giphy.gif is added back.
                                if (resolvedUrl.contains("media.giphy.com/media/http://media")) {

                                    String[] pathParts = resolvedUrl.split("/");
                                    resolvedUrl = "http://media.giphy.com/media/" + pathParts[pathParts.length - 2] + "/giphy.gif";
                                }

                                // For html5 addresses the id sits third from the end: splitting
                                // …/media/abc123/html5/giphy.gif on slashes ends in abc123, html5
                                // and giphy.gif.
                                if (resolvedUrl.contains("html5/giphy.gif")) {

                                    String[] html5 = resolvedUrl.split("/");
                                    resolvedUrl = "http://media.giphy.com/media/" + html5[html5.length - 3] + "/giphy.gif";
                                }
                            }

                            // Any query string is cut off, and /giphy.gif is appended to the part
                            // before the question mark.
                            if (resolvedUrl.contains("?")) {

                                String[] tumblrFix = resolvedUrl.split("\\?");
                                resolvedUrl = tumblrFix[0] + "/giphy.gif";
                                System.out.println(resolvedUrl);
                            }
                        }

                        // These sites need the page itself fetched to find the real image address.
                        if (resolvedUrl.contains("giphiy") ||
                                resolvedUrl.contains("gifsmood") ||
                                resolvedUrl.contains("wallgif") ||
                                resolvedUrl.contains("wlgf.co") ||
                                resolvedUrl.contains("gifgifmagazine")) {

                            //Scrape the page and filter the results to find the gif url.

                            if (resolvedUrl.contains("wlgf.co")) {
                                // These links are also loaded in the WebView before scraping.
                                view.loadUrl(resolvedUrl);
                            }

                            if (!resolvedUrl.endsWith(".gif")) {
                                // The content of the og:url meta tag becomes the image address.
                                // scrapeElement blocks until the fetch ends; a failed fetch leaves
                                // scrapedElement null, so the next line throws and the catch lets
                                // the WebView load the link.
                                scrapeElement(resolvedUrl, "meta[property=og:url]", null);
                                resolvedUrl = scrapedElement.attr("content");
                            }
                        }

                        if (resolvedUrl.contains("gifspace") && !resolvedUrl.endsWith(".gif")) {
                            // Strips the image path prefix and adds it back with .gif appended, so
                            // image/abc becomes image/abc.gif.
                            resolvedUrl = String.format("http://gifspace.net/image/%s.gif", (resolvedUrl.replace("http://gifspace.net/image/", "")));
                        }

                        if (resolvedUrl.contains("phygee") && !resolvedUrl.endsWith(".gif")) {
                            scrapeElement(resolvedUrl, "span", "img");
                            // The src of the first img inside a span is treated as relative, so
                            // the site root is put before it.
                            resolvedUrl = "http://www.phygee.com/" + scrapedElement.attr("src");
                        }

                        if (resolvedUrl.contains("imgur") && !resolvedUrl.endsWith(".gif") && !resolvedUrl.endsWith(".jpg")) {
                            scrapeElement(resolvedUrl, "div.post-image", "img");
                            // Putting https: in front assumes the src starts with two slashes;
                            // links already ending in .gif or .jpg are used as they are.
                            resolvedUrl = "https:" + scrapedElement.attr("src");
                        }

                        if (resolvedUrl.contains("media.upgifs.com") && !resolvedUrl.endsWith(".gif")) {
                            scrapeElement(resolvedUrl, "div.gif-pager-container", "img#main-gif");
                            // The main gif element's src is used directly, with nothing added.
                            resolvedUrl = scrapedElement.attr("src");
                        }

                        // In save-data mode, a media address containing "video" goes to the video
                        // player unless DefaultPlayer is on; in that case nothing opens here, and
                        // the WebView does not load the link either.
                        if (preferences.getBoolean("FacebookSaveData", false) && resolvedUrl.contains("video")) {

                            if (!preferences.getBoolean("DefaultPlayer", false)) {
                                processVideo(resolvedUrl, FileNameUtils.getFileName(resolvedUrl));
                            }

                        } else if (resolvedUrl != null) {

                            // Every other media address opens PhotoActivity with the address and a
                            // file name derived from it.
                            Intent picIntent = new Intent(getContext(), PhotoActivity.class);
                            picIntent.putExtra("PictureUrl", resolvedUrl);
                            picIntent.putExtra("PictureName", FileNameUtils.getFileNameFromUrl(resolvedUrl));

                            // The current page's title and address are passed only when both
                            // exist, so PhotoActivity gets both or neither.
                            if (view.getTitle() != null && view.getUrl() != null) {
                                picIntent.putExtra("PictureTitle", view.getTitle());
                                picIntent.putExtra("PictureLink", view.getUrl());
                            }

                            startActivity(picIntent);
                        }

                    } else {

                        // InAppBrowsers is stored as a string: 0 opens WebBrowser, 1 a custom tab,
                        // and 2 (the default) any app that handles the link; other values open
                        // nothing.
                        int BrowseSetting = Integer.parseInt(preferences.getString("InAppBrowsers", "2"));
                        if (BrowseSetting == 0) {

                            // If user disabled custom inline tabs no chrome tabs, normal browser
                            Intent webIntent = new Intent(getContext(), WebBrowser.class);
                            webIntent.putExtra("mUrl", resolvedUrl);
                            startActivity(webIntent);

                        } else if (BrowseSetting == 1) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                                if (preferences.getBoolean("DarkMode", false)) {
                                    // The custom tab toolbar follows DarkMode, using the same two
                                    // colors as getThemeColor.
                                    builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.darkTheme));
                                } else {
                                    builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.facebookColor));
                                }
                                builder.build().launchUrl(getContext(), Uri.parse(resolvedUrl));

                            } else {

                                // If user device is old and doesn't supports chrome tabs, standard browser is started
                                Toast.makeText(getContext(), R.string.chrometabs_notsupport, Toast.LENGTH_SHORT).show();
                                Intent webIntent = new Intent(getContext(), WebBrowser.class);
                                webIntent.putExtra("mUrl", resolvedUrl);
                                startActivity(webIntent);
                            }

                        } else if (BrowseSetting == 2) {

                            // Hands the link to whichever app the system picks for ACTION_VIEW.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resolvedUrl));
                            startActivity(intent);
                        }
                    }

                } else {
                    // Facebook-family links return false, so the WebView navigates to them itself.
                    showBrowser = false;
                }

            } catch (Exception ignored) {
                // The WebView loads the link itself
                showBrowser = false;
            }

            return showBrowser;
        }
    }

    // Whether the host is the given domain or one of its subdomains
    private static boolean isHostOf(String host, String domain) {
        // Matches the domain itself or any subdomain, but not a name that merely ends in the same
        // letters. Host m.facebook.com matches facebook.com through ".facebook.com", while
        // notfacebook.com does not. host must not be null; callers either check it or catch the
        // exception.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    // The page's inline-video hook passes only the address
    @JavascriptInterface
    public void processVideo(String result) {
        // Derives the file name with FileNameUtils.getFileName, then delegates to the two-argument
        // form.
        processVideo(result, FileNameUtils.getFileName(result));
    }

    // Opens a video in the video player; also called from the page's JavaScript
    @JavascriptInterface
    public void processVideo(String result, String name) {
        // Called both by page scripts through the FlySoDownloader bridge and by
        // shouldOverrideUrlLoading; each call starts a new VideoActivity with the address and the
        // name as extras.
        Intent vidIntent = new Intent(getContext(), VideoActivity.class);
        vidIntent.putExtra("VideoUrl", result);
        vidIntent.putExtra("VideoName", name);
        startActivity(vidIntent);
    }

    // The WebChromeClient FacebookChromeClient, basically which overrides some Webview methods
    // for custom use that we need.

    private class FacebookChromeClient extends WebChromeClient {
        /**
         * Grants geolocation access to the requesting origin when it is a Facebook origin.
         * @param origin
         * @param callback
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // A null origin, or one with no host, is denied; only facebook.com and its subdomains
            // are allowed. The false third argument means the decision is not retained, so each
            // request is decided again.
            String host = origin == null ? null : Uri.parse(origin).getHost();
            boolean allow = host != null && isHostOf(host, "facebook.com");
            callback.invoke(origin, allow, false);
        }

        /**
         * Tell the host application that the current page has made progress
         * loading.
         * @param newProgress The current progress for the page, between 0 and 100.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // Once the page reaches 30 percent, the logo and splash background fade to transparent
            // over 600 ms, and the delayed task then sets both GONE after the same 600 ms. This
            // repeats on every later progress event of 30 or more.
            if(newProgress >= 30){
                logoView.animate().alpha(0f).setDuration(600).start();
                backgroundView.animate().alpha(0f).setDuration(600).start();

                logoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backgroundView.setVisibility(View.GONE);
                        logoView.setVisibility(View.GONE);
                    }
                }, 600);
            }

            super.onProgressChanged(view,newProgress);
        }

        /**
         * Tell the client to open a file chooser.
         * @param webView The WebView instance that is initiating the request.
         * @param filePathCallback
         * @param fileChooserParams - A FileChooserParams instance implements the parameters
         * @return to be used to open a file chooser for the user.
         */

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Double check that we don't have any existing callbacks
            if (uploadCallback != null) {
                // A previous request still waiting is answered with null first, so the page is not
                // left waiting when the new callback replaces it.
                uploadCallback.onReceiveValue(null);
            }
            uploadCallback = filePathCallback;

            // The camera is offered only if some app handles image capture and its output file
            // could be created; otherwise only the content picker is shown.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    // An IOException from createImageFile is logged, photoFile stays null, and the
                    // camera option is dropped.
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", photoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e("Facebook", "Unable to create Image File", ex);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The file: prefix lets onActivityResult turn this path straight back into a
                    // Uri when the camera returns no intent.
                    photoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Choose a file for upload");
            // The camera intent, if any, appears as an extra choice beside the any-type content
            // picker; an empty array leaves only the picker.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // Request code 1 is the code that onActivityResult checks on both upload paths.
            startActivityForResult(chooserIntent, 1);

            // Returning true tells the WebView that this code will answer filePathCallback itself.
            return true;
        }

        // Legacy file chooser callbacks
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // These entry points carry no @Override. Each stores the single-Uri callback for
            // onActivityResult and opens an any-type picker.
            uploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    1
            );
        }

        /**
         * Same as the one-argument form apart from the chooser title; acceptType is not used.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            uploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(i, "File Browser"),
                    1
            );
        }

        /**
         * acceptType and capture are both ignored, so a capture request still opens the picker
         * rather than the camera.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            uploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }
    }

    // Fetches on a background thread and waits for the result, so callers read this page's element
    private void scrapeElement(final String url, final String tags, final String tag) throws Exception {
        // Runs a jsoup fetch on an AsyncTask, and get() blocks the caller until it ends, so
        // callers can read scrapedElement right after. When tag is null the result is everything
        // matching tags; otherwise tag is selected within those matches, for example img inside
        // span. Exceptions from get() pass to the caller, which catches them.
        scrapedElement = new AsyncTask<Void, Void, Elements>() {
            @Override
            protected Elements doInBackground(Void... params) {

                try {
                    // Network or HTTP failures arrive as an IOException, which is printed, and
                    // then null is returned.
                    Document doc = Jsoup.connect(url).get();

                    if (tag == null) {
                        return doc.select(tags);
                    } else {
                        return doc.select(tags).select(tag);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Null reaches scrapedElement, so the caller's attr call throws and its catch lets
                // the WebView load the link.
                return null;
            }
        }.execute().get();
    }
}

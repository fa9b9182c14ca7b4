/*
 * A WebView that passes each scroll change, with the new and old offsets, to the one callback set
 * on it, such as the one that hides the menu or turns off pull-to-refresh.
 */
package com.dorlevan.flyso.others;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports every scroll change to a callback.
 */
public class CustomWebView extends WebView {

    /**
     * Only one listener is kept: each set replaces the last, and null turns the reports off.
     */
    private ScrollChangedCallback scrollChangedCallback;

    /**
     * This is the constructor that layout inflation calls for a view declared in XML.
     */
    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The WebView's own scroll handling runs first, then the callback gets the new (l, t) and
        // old (oldl, oldt) offsets.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangedCallback != null) {
            scrollChangedCallback.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangedCallback(ScrollChangedCallback callback) {
        scrollChangedCallback = callback;
    }

    public interface ScrollChangedCallback {
        void onScrollChanged(WebView webView, int l, int t, int oldl, int oldt);
    }
}

/*
 * Static helpers for the addresses and images the app handles. resolve unwraps Facebook's
 * outside-link wrapper. resolveUrl decodes CSS escapes in an address taken from a style attribute.
 * getBitmap downloads an avatar, and prepareLargeIcon crops it to a circle, passing null along
 * when the download failed.
 */
package com.dorlevan.flyso.others;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the addresses found in Facebook's pages into the ones the app opens, and fetches avatars.
 */
public class UrlResolver {

    /**
     * Matches a backslash with one to six hex digits, then the one optional space that CSS allows
     * to end an escape.
     */
    private static final Pattern CSS_ESCAPE = Pattern.compile("\\\\([0-9a-fA-F]{1,6}) ?");

    // Unwraps Facebook's outside-link wrapper (l.php?u=...); every other address stays as it is
    public static String resolve(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // A host counts only when it is exactly facebook.com or ends with .facebook.com, so a host
        // like notfacebook.com is left as it is.
        if (host != null && (host.equals("facebook.com") || host.endsWith(".facebook.com"))
                && "/l.php".equals(uri.getPath()) && uri.getQueryParameter("u") != null) {
            return uri.getQueryParameter("u");
        }
        return url;
    }

    // Turns the CSS escapes of a style attribute's address (such as \3a for ':') into characters
    public static String resolveUrl(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = CSS_ESCAPE.matcher(url);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // For example, \3a gives parseInt 58, which is ':'. toChars builds a surrogate pair
            // above FFFF and throws IllegalArgumentException above 10FFFF.
            String character = new String(Character.toChars(Integer.parseInt(matcher.group(1), 16)));
            // quoteReplacement keeps a decoded '$' or '\' from being read as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(character));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    // Downloads and decodes the image; null when it can't
    public static Bitmap getBitmap(String url) {
        try {
            // This blocks while the image downloads, so it belongs off the main thread.
            InputStream input = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            // Any failure, such as a bad address, a network error or a broken stream, gives null.
            // decodeStream also returns null for data that isn't an image.
            return null;
        }
    }

    // Crops the avatar to a circle for a notification's large icon
    public static Bitmap prepareLargeIcon(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // For a 200x120 avatar the size is 120. The circle is centred at (60, 60) with radius 60,
        // and the unshifted shader draws from the bitmap's top-left, so the left 120x120 square is
        // what shows.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}

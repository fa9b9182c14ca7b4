/*
 * Takes the file name out of an address by parsing it as a Uri.
 */
package com.dorlevan.flyso.utils;

import android.net.Uri;

/**
 * Names the file that an address points at.
 */
public class FileNameUtils {

    // The last path segment without the query: https://h/a/cat.gif?x=1 gives cat.gif
    public static String getFileNameFromUrl(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    public static String getFileName(String url) {
        // Gives the same answer as getFileNameFromUrl.
        return getFileNameFromUrl(url);
    }
}

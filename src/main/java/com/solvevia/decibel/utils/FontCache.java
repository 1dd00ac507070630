/*
 * Caches Typefaces by asset file name in a static Hashtable, so each font is read from assets once
 * per process. A load that fails returns null and is not cached, so it is tried again on the next
 * call.
 */
package com.solvevia.decibel.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {
    private static Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface loadTypeface(String fileName, Context context) {
        Typeface typeface = cache.get(fileName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fileName);
            } catch (Exception e) {
                return null;
            }
            cache.put(fileName, typeface);
        }
        return typeface;
    }
}

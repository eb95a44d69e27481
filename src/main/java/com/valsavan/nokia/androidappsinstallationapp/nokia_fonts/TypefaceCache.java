/*
 * Loads typefaces from the app's assets at most once per path and keeps them in a static map
 * shared by every caller.
 */
package com.valsavan.nokia.androidappsinstallationapp.nokia_fonts;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class TypefaceCache {

    private static HashMap<String,Typeface> cache = new HashMap<String,Typeface>();

    public static Typeface loadTypeface(String assetPath, Context context) {
        Typeface tf = cache.get(assetPath);
        // A failed load returns null and is not cached, so a later call for the same path tries
        // the asset again.
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), assetPath);
            }
            catch(Exception e) {
                return null;
            }
            cache.put(assetPath, tf);
        }
        return tf;
    }
}

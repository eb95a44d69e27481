/*
 * A button that swaps its typeface for a bundled font picked from the android:textStyle value in
 * its layout. Both constructors let the superclass finish first and then run the font lookup,
 * which loads fonts through the shared TypefaceCache.
 */
package com.valsavan.nokia.androidappsinstallationapp.nokia_fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class NokiaButton extends AppCompatButton {

    public NokiaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTextStyle(context, attrs);
    }

    public NokiaButton(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        applyTextStyle(context, attrs);
    }

    private void applyTextStyle(Context context, AttributeSet attrs) {
        final String namespace = "http://schemas.android.com/apk/res/android";
        Typeface typeface = null;
        // Reads the raw integer of the platform textStyle attribute. It falls back to
        // Typeface.NORMAL (0) when the layout omits it, so a plain button gets the regular font.
        int style = attrs.getAttributeIntValue(namespace, "textStyle", Typeface.NORMAL);
        typeface = getStyledTypeface(context, style);
        this.setTypeface(typeface);
    }

    /**
     * Maps 1 to the bold asset, 2 to light, 3 to medium, and any other value, including 0, to
     * regular. The result is null when the cache cannot load the asset.
     */
    private Typeface getStyledTypeface(Context context, int style) {
        Typeface typeface;
        switch (style) {
            case 1:
                typeface = TypefaceCache.loadTypeface("NokiaPureText-Bold.ttf",context);
                break;
            case 2:
                typeface = TypefaceCache.loadTypeface("NokiaPureText-Light.ttf",context);
                break;
            case 3:
                typeface = TypefaceCache.loadTypeface("NokiaPureText-Medium.ttf",context);
                break;
            default:
                typeface = TypefaceCache.loadTypeface("NokiaPureText-Regular.ttf",context);
                break;
        }
        return typeface;
    }
}

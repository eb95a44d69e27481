/*
 * Checks that the custom text widgets take their typeface from the android:textStyle attribute,
 * whichever widget class it is given to. Bold gives the Bold asset, italic the Light one,
 * bold|italic the Medium one, and no style the Regular one.
 */
package com.valsavan.nokia.androidappsinstallationapp.nokia_fonts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NokiaFontsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static AttributeSet style(String textStyle) {
        return Robolectric.buildAttributeSet().addAttribute(android.R.attr.textStyle, textStyle).build();
    }

    private void assertFont(String asset, android.widget.TextView view) {
        assertNotNull(TypefaceCache.loadTypeface(asset, app));
        // assertSame, not assertEquals: the view must hold the very Typeface object that
        // TypefaceCache returns, so repeated loadTypeface calls for one asset must return the same
        // instance.
        assertSame(TypefaceCache.loadTypeface(asset, app), view.getTypeface());
    }

    @Test
    public void textStyleSelectsTheFontFromAssets() {
        assertFont("NokiaPureText-Bold.ttf", new NokiaTextView(app, style("bold")));
        assertFont("NokiaPureText-Light.ttf", new NokiaEditText(app, style("italic")));
        assertFont("NokiaPureText-Medium.ttf", new NokiaButton(app, style("bold|italic")));
        assertFont("NokiaPureText-Regular.ttf", new NokiaTextView(app, Robolectric.buildAttributeSet().build()));
    }
}

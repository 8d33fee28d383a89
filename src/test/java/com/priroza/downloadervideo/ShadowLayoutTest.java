/*
 * Builds com.dd.ShadowLayout from shadow attributes. It checks the padding the layout reserves and
 * the shadow bitmap it sets as its background once laid out.
 */
package com.priroza.downloadervideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.dd.R;
import com.dd.ShadowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShadowLayoutTest {
    @Test
    public void padsFromAttributesAndDrawsShadowOnceSized() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sl_shadowRadius, "10px")
                .addAttribute(R.attr.sl_dx, "3px")
                .addAttribute(R.attr.sl_dy, "-4px")
                .build();
        ShadowLayout layout = new ShadowLayout(activity, attrs);
        // Horizontal padding is the radius plus the size of dx, 10 + 3 = 13, on both sides. Top
        // padding is the radius plus the size of dy, 10 + 4 = 14, even though dy is negative.
        assertEquals(13, layout.getPaddingLeft());
        assertEquals(13, layout.getPaddingRight());
        assertEquals(14, layout.getPaddingTop());
        // No shadow is drawn before layout gives the view a size. layout(0, 0, 120, 80) then
        // yields a 120×80 bitmap.
        assertNull(layout.getBackground());

        layout.layout(0, 0, 120, 80);
        BitmapDrawable shadow = (BitmapDrawable) layout.getBackground();
        assertEquals(120, shadow.getBitmap().getWidth());
        assertEquals(80, shadow.getBitmap().getHeight());

        // With no attributes, the padding falls back to the default_shadow_radius dimension.
        int fallback = (int) activity.getResources().getDimension(R.dimen.default_shadow_radius);
        assertEquals(fallback, new ShadowLayout(activity).getPaddingBottom());
    }
}

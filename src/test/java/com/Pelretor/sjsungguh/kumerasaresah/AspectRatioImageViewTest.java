/*
 * Checks how AspectRatioImageView sizes itself when its reference view cannot be found, using a
 * real activity layout driven by Robolectric.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** The referenced view is no ancestor: the walk stops at the window's root, and the drawable's ratio sizes the view. */
    @Test
    public void aReferenceThatIsNoAncestorLeavesTheWidthToTheDrawable() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "width").addAttribute(R.attr.aspectReferenceView, "@id/recycler")
                .addAttribute(R.attr.aspectWidthRatio, "0.5").build());
        // A 20 by 10 bitmap gives the drawable a width to height ratio of 2.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)));
        // The height is fixed at 48 and the width left to wrap its content, so only the width is
        // derived.
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 48));
        shadowOf(Looper.getMainLooper()).idle();
        // 48 multiplied by the drawable's 20 / 10 gives 96; the 0.5 width ratio plays no part
        // because no reference view was found.
        assertEquals(96, view.getMeasuredWidth());
    }
}

/*
 * Checks how AspectRatioImageView measures itself around a 200×100 bitmap when it is given an
 * exact width and an at-most height. The helper adds the view to the given parent before
 * measuring, so a ratioTarget can be looked up among its ancestors.
 */
package net.mivorio.dev710560.app831901;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private AspectRatioImageView measure(AttributeSet attrs, FrameLayout parent, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        parent.addView(view);
        // Width is exact and height only a cap, so the height the view chooses shows up in
        // getMeasuredHeight.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void sizesItselfByItsRatioAttributes() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        AspectRatioImageView byWidth = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectSource, "width").build(), parent, 300, 1000);
        // A 300-wide view of the 2:1 bitmap is expected to be 150 high, well under the 1000 cap.
        assertEquals(150, byWidth.getMeasuredHeight());

        FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
        target.setId(android.R.id.content);
        // The target's 400 by 400 layout size is what the 0.25 width ratio is expected to scale.
        target.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView fitted = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectSource, "width|height")
                .addAttribute(R.attr.ratioTarget, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.25").build(), target, 300, 300);
        // The expected 100 is 0.25 × 400, and 50 keeps the bitmap's 2:1 shape.
        assertEquals(100, fitted.getMeasuredWidth());
        assertEquals(50, fitted.getMeasuredHeight());
    }

    @Test
    public void aTargetThatNoAncestorHasLeavesTheSpecSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        AspectRatioImageView view = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectSource, "width")
                .addAttribute(R.attr.ratioTarget, "@android:id/empty")
                .addAttribute(R.attr.widthRatio, "0.25").build(), parent, 300, 1000);
        // The empty id matches no ancestor, so the expected height is the plain width case's 150
        // from the 300 width.
        assertEquals(150, view.getMeasuredHeight());
    }
}

/*
 * Measures and draws the app's custom views on an Activity under Robolectric. AspectRatioImageView
 * is built with an adjust mode and an optional ratio parent, then measured with fixed or
 * unspecified specs. TintableImageView is checked through the colour filter it holds.
 * MaxTextureSizeLinearLayout is drawn on a software canvas, with the shared TextureSizeInfo reset
 * first.
 */
package com.obvenix.funny.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * The activity supplies resources and a window for setContentView.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * A view over a blank drawable of the given pixel size. widthRatio and heightRatio both take
     * the same ratio value.
     */
    private AspectRatioImageView imageView(String adjust, int width, int height, String ratioParent, String ratio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (ratioParent != null) {
            attrs.addAttribute(R.attr.ratioParent, ratioParent).addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        // With the target density equal to the screen's, the drawable's intrinsic size equals the
        // bitmap's pixel size, so the expected numbers can use it directly.
        drawable.setTargetDensity(activity.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * A measure spec that imposes exactly this size.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewFollowsTheDrawable() {
        // Height follows width: a 100x50 drawable 300 wide is 150 high, plus padding.
        AspectRatioImageView byWidth = imageView("width", 100, 50, null, null);
        byWidth.setPadding(0, 5, 0, 5);
        byWidth.measure(exactly(300), exactly(1000));
        assertEquals(300, byWidth.getMeasuredWidth());
        // 150 of content plus 5 top and 5 bottom padding.
        assertEquals(160, byWidth.getMeasuredHeight());

        // Width follows height.
        AspectRatioImageView byHeight = imageView("height", 100, 50, null, null);
        byHeight.measure(exactly(1000), exactly(100));
        // 100 high with a 2:1 drawable gives 200 wide.
        assertEquals(200, byHeight.getMeasuredWidth());

        // Both: a uniform scale that fits, so 200x100 in 300x300 is 300x150.
        AspectRatioImageView both = imageView("width|height", 200, 100, null, null);
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // In a vertical scroll the height is unspecified, so the width alone bounds the scale.
        both.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsRatioParent() {
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // The ratio parent is given by id, matching the parent's id set above.
        AspectRatioImageView view = imageView("width|height", 100, 100, "@id/recycler", "0.5");
        view.setPadding(10, 10, 10, 10);
        parent.addView(view);
        // A 400 wide parent at ratio 0.5, less 20 of padding, caps the content at 180.
        view.measure(exactly(300), exactly(300));
        // 180 of content plus 10 padding on each side gives 200, instead of the 300 offered.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        // With no ancestor of that id on screen, the walk stops at the top view and nothing is capped.
        parent.setId(View.NO_ID);
        // Attaching the parent gives the ancestor walk a top view at which to stop.
        activity.setContentView(parent);
        view.measure(exactly(300), exactly(300));
        // Uncapped, the view takes the full 300 offered.
        assertEquals(300, view.getMeasuredWidth());
    }

    @Test
    public void tintableImageViewTintsWithItsAttributeUntilCleared() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        // A tint attribute alone gives a SRC_IN filter in that colour.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        view.setTint(ColorStateList.valueOf(Color.RED), PorterDuff.Mode.MULTIPLY);
        // setTint replaces both the colour and the blend mode.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        // A null tint removes the filter whatever mode is passed.
        assertNull(view.getColorFilter());
    }

    @Test
    public void maxTextureSizeLinearLayoutDrawsOnceAndKeepsSoftwareSizesOut() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // TextureSizeInfo is static, so it is reset in case another test has set it.
        TextureSizeInfo.maxWidth = 0;
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        // A canvas over a Bitmap is a software canvas, so no size is recorded.
        assertEquals(0, TextureSizeInfo.maxWidth);
        // After its first draw the layout is set to skip drawing.
        assertTrue(layout.willNotDraw());
    }
}

/*
 * Each case builds the view from an attribute set and measures it with chosen specs. The expected
 * sizes keep the 2:1 drawable's shape. The first test varies only fit. The second adds a ratio
 * that points at the ancestor with id android:id/content. It expects that ancestor's size, times
 * the ratio, to cap the measured size, and expects no cap when no ancestor carries the id.
 */
package com.altevo.irani.zamani;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Measures AspectRatioImageView, built from an attribute set, around a 200x100 drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * ratio, when given, is the width and height ratio strings, in that order.
     */
    private static AspectRatioImageView view(String fit, String... ratio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit);
        if (ratio.length > 0) {
            attrs.addAttribute(R.attr.ratioView, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, ratio[0])
                    .addAttribute(R.attr.heightRatio, ratio[1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(
                RuntimeEnvironment.getApplication(), attrs.build());
        // 200x100 means the expected heights are half the widths.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(AspectRatioImageView view, int width, int widthMode,
            int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode),
                MeasureSpec.makeMeasureSpec(height, heightMode));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void measuresToTheDrawablesAspectRatio() {
        // Both dimensions exact at 300: 300 wide gives 300/2 = 150 high.
        assertArrayEquals(new int[] {300, 150}, measure(view("width|height"), 300,
                MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY));
        // width only: the height follows the width
        assertArrayEquals(new int[] {400, 200}, measure(view("width"), 400,
                MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST));
        // height only: the width follows the height
        assertArrayEquals(new int[] {200, 100}, measure(view("height"), 1000,
                MeasureSpec.AT_MOST, 100, MeasureSpec.EXACTLY));
    }

    @Test
    public void ratioAncestorCapsTheSize() {
        // The capping ancestor: 800x800, with the id the attribute names.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(800, 800));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        // A ratio of 0.5 of 800 caps both dimensions at 400.
        AspectRatioImageView view = view("width|height", "0.5", "0.5");
        parent.addView(view);
        // desired 500x500 is capped at 400x400, so the drawable scales by 2
        assertArrayEquals(new int[] {400, 200},
                measure(view, 500, MeasureSpec.EXACTLY, 500, MeasureSpec.EXACTLY));

        // no ancestor up to the window's root carries the id: no cap
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        AspectRatioImageView uncapped = view("width|height", "0.5", "0.5");
        root.addView(uncapped);
        // The window becomes the top of the hierarchy, so the search for the id ends there without
        // a match.
        Robolectric.buildActivity(Activity.class).setup().get().getWindowManager()
                .addView(root, new WindowManager.LayoutParams());
        // Uncapped, the exact 500 width gives 500/2 = 250 high.
        assertArrayEquals(new int[] {500, 250},
                measure(uncapped, 500, MeasureSpec.EXACTLY, 500, MeasureSpec.EXACTLY));
    }
}

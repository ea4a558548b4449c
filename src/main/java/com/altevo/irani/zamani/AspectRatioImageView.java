/*
 * Measures an ImageView so its box follows the drawable's proportions. The space offered by the
 * parent, less padding, can first be capped by a chosen ancestor's size scaled by widthRatio and
 * heightRatio. The fit flags then decide which side is kept and which is derived from the
 * drawable's intrinsic size. All attributes are read once in the constructor into final fields.
 * Without a drawable, with no fit flag or with a zero intrinsic size, measuring falls back to
 * plain ImageView behaviour.
 */
package com.altevo.irani.zamani;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * {@link ImageView} that derives its measured size from the drawable's aspect
 * ratio. The available size can be capped by a scaled ancestor view
 * (ratioView).
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Set when fit has bit 1: the width comes from the available space and the height is derived
     * from it.
     */
    private final boolean scaleWidth;

    private final boolean scaleHeight;

    /**
     * Id of the ancestor used for the cap; -1 when the attribute is absent, which turns the cap
     * off.
     */
    private final int ratioViewId;

    /**
     * Share of the ancestor's width allowed for this view; when this and heightRatio both keep the
     * default 1.0, the ancestor lookup is skipped.
     */
    private final double widthRatio;

    private final double heightRatio;

    /**
     * Inflation constructor; passes defStyle 0, so no default style attribute is consulted.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context,
            final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // fit is a bit set: bit 1 scales the width and bit 2 the height, so a value of 3
        // selects the fit-both branch in onMeasure.
        scaleWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        scaleHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is removed here and added back into every exact spec below, so the proportions
        // apply to the content area only.
        final int padding = getPaddingLeft() + getPaddingRight();
        final int vertical = getPaddingTop() + getPaddingBottom();

        double desiredWidth = MeasureSpec.getSize(widthMeasureSpec)
                - padding;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec)
                - vertical;

        if ((ratioViewId != -1) && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the parents until one has ratioViewId; ratioView ends up null when none
            // matches or the walk passes the root view, whose parent is not a View.
            View ratioView = (getParent() instanceof View) ? (View) getParent() : null;
            while (ratioView != null) {
                if (ratioView.getId() == ratioViewId) {
                    break;
                }
                ratioView = (ratioView.getParent() instanceof View)
                        ? (View) ratioView.getParent() : null;
            }
            if (ratioView != null) { // cap the size at the ancestor's scaled size
                final ViewGroup.LayoutParams llp = ratioView.getLayoutParams();
                if (llp != null) {
                    double width = llp.width > 0 ? llp.width : ratioView
                            .getMeasuredWidth();
                    // Example: an ancestor 400 wide with widthRatio 0.5 and padding 20 gives a cap
                    // of 180.
                    width = width * widthRatio - padding;
                    double height = llp.height > 0 ? llp.height * heightRatio
                            - vertical : ratioView.getMeasuredHeight()
                            * heightRatio - vertical;
                    // A cap only shrinks the space: it is ignored when zero or negative, or when
                    // the offered space is already smaller.
                    width = (width > 0) && (desiredWidth > width) ? width
                            : desiredWidth;
                    height = (height > 0) && (desiredHeight > height) ? height
                            : desiredHeight;
                    desiredWidth = width;
                    desiredHeight = height;
                }
            }
        }

        final Drawable d = this.getDrawable();
        if (d != null) {
            if (scaleWidth && scaleHeight) { // ScaleType.FIT_CENTER
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();
                if ((w > 0) && (h > 0)) {
                    // The smaller factor keeps both sides inside the space: a 200x100 drawable in
                    // 300x300 gives min(1.5, 3) = 1.5, so content of 300x150. Math.abs keeps the
                    // factor non-negative when padding exceeds the offered size.
                    final double factor = Math.min(
                            Math.abs(desiredWidth / w),
                            Math.abs(desiredHeight / h));
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            padding + (int) (w * factor + 0.5),
                            MeasureSpec.EXACTLY), MeasureSpec
                            .makeMeasureSpec(vertical + (int) (h * factor + 0.5),
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (scaleWidth) {
                final double w = d.getIntrinsicWidth();
                if (w > 0) {
                    // With 300 available and a 200x100 drawable this gives 150; the height becomes
                    // EXACTLY that, and the width spec passes through unchanged.
                    final double h = desiredWidth * d.getIntrinsicHeight()
                            / w;
                    super.onMeasure(widthMeasureSpec, MeasureSpec
                            .makeMeasureSpec(
                                    vertical + (int) (0.5 + h),
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (scaleHeight) {
                final double h = d.getIntrinsicHeight();
                if (h > 0) {
                    final double w = desiredHeight * d.getIntrinsicWidth()
                            / h;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            padding + (int) (0.5 + w), MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}

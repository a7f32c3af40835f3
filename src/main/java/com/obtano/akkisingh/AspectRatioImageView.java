package com.obtano.akkisingh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio. It can optionally be capped at a
 * fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean keepHeightRatio;
    private final boolean keepWidthRatio;
    private final int ratioParentId;
    private final double parentHeightRatio;
    private final double parentWidthRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, ViewAttrs.Styleable.AspectRatioImageView, i, 0);
        // Attribute 0 is a bit mask: 1 sets keepWidthRatio, 2 sets keepHeightRatio, and 3 sets
        // both.
        this.keepWidthRatio = (obtainStyledAttributes.getInt(0, 0) & 1) == 1;
        this.keepHeightRatio = (obtainStyledAttributes.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor cap.
        this.ratioParentId = obtainStyledAttributes.getResourceId(2, -1);
        this.parentWidthRatio = (double) obtainStyledAttributes.getFloat(3, 1.0f);
        this.parentHeightRatio = (double) obtainStyledAttributes.getFloat(1, 1.0f);
        obtainStyledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int i, int i2) {
        int mode = MeasureSpec.getMode(i);
        int mode2 = MeasureSpec.getMode(i2);
        int size = MeasureSpec.getSize(i);
        int size2 = MeasureSpec.getSize(i2);
        int paddingLeft = getPaddingLeft() + getPaddingRight();
        int paddingTop = getPaddingTop() + getPaddingBottom();
        // Available content size is the spec size minus padding. With both ratios kept, an
        // unspecified side does not limit the fit.
        double size3 = (double) (MeasureSpec.getSize(i) - paddingLeft);
        double size4 = (double) (MeasureSpec.getSize(i2) - paddingTop);
        double d;
        double d2;
        // The cap applies only when an ancestor id is set and at least one ratio differs from 1.0.
        if (this.ratioParentId != -1 && (this.parentWidthRatio != 1.0d || this.parentHeightRatio != 1.0d)) {
            for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                View view = (View) parent;
                if (view.getId() == this.ratioParentId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout width wins over the measured one. For example, width 400,
                        // ratio 0.5 and padding 20 give a cap of 180. A non-positive cap is
                        // ignored below.
                        d = ((double) ((layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * this.parentWidthRatio)) - ((double) paddingLeft);
                        if (layoutParams.height > 0) {
                            d2 = ((double) (this.parentHeightRatio * ((double) layoutParams.height))) - ((double) paddingTop);
                        } else {
                            d2 = ((double) (this.parentHeightRatio * ((double) view.getMeasuredHeight()))) - ((double) paddingTop);
                        }
                        if (d > 0.0d && size3 > d) {
                            size3 = d;
                        }
                        if (d2 > 0.0d && size4 > d2) {
                            size4 = d2;
                        }
                    }
                    // Stops at the first ancestor with the id, even if that ancestor has no layout
                    // params.
                    break;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (this.keepWidthRatio && this.keepHeightRatio) {
                d = (double) drawable.getIntrinsicWidth();
                d2 = (double) drawable.getIntrinsicHeight();
                // A drawable without an intrinsic size falls back to default measuring.
                if (d <= 0.0d || d2 <= 0.0d) {
                    super.onMeasure(i, i2);
                    return;
                }
                // Uses the tighter of the two fits. A 300x200 space with a 100x100 drawable gives
                // scale 2, so 200x200 plus padding, both EXACTLY. An unspecified height, as in a
                // vertical list, leaves the width's fit alone, and the other way round.
                double min = mode2 == MeasureSpec.UNSPECIFIED ? Math.abs(size3 / d)
                        : mode == MeasureSpec.UNSPECIFIED ? Math.abs(size4 / d2)
                        : Math.min(Math.abs(size3 / d), Math.abs(size4 / d2));
                super.onMeasure(MeasureSpec.makeMeasureSpec(paddingLeft + ((int) ((d * min) + 0.5d)), 1073741824), MeasureSpec.makeMeasureSpec(paddingTop + ((int) ((d2 * min) + 0.5d)), 1073741824));
            } else if (this.keepWidthRatio) {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    // Width stays as given and height follows the ratio, rounded half up. A
                    // content width of 300 with a 400x300 drawable gives 225.
                    super.onMeasure(i, MeasureSpec.makeMeasureSpec(paddingTop + ((int) (0.5d + ((size3 * ((double) drawable.getIntrinsicHeight())) / intrinsicWidth))), 1073741824));
                } else {
                    super.onMeasure(i, i2);
                }
            } else if (this.keepHeightRatio) {
                double intrinsicHeight = (double) drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0d) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec(paddingLeft + ((int) (0.5d + ((size4 * ((double) drawable.getIntrinsicWidth())) / intrinsicHeight))), 1073741824), i2);
                } else {
                    super.onMeasure(i, i2);
                }
            } else {
                super.onMeasure(i, i2);
            }
        } else {
            super.onMeasure(i, i2);
        }
    }
}

/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio. The constructor reads from
 * styled attributes which sides follow the ratio, an optional ancestor id and two scale factors.
 * onMeasure starts from the space the parent offers minus padding, may cap it by a fraction of
 * that ancestor's size, then derives an exact width, height or both from the drawable's intrinsic
 * size. With no drawable, a non-positive intrinsic size or no side kept, it falls back to the
 * plain ImageView measure.
 */
package com.obtano.akkisingh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean keepHeightRatio;
    private final boolean keepWidthRatio;
    /**
     * Ancestor whose size, scaled by the two ratio fields, caps the available space; View.NO_ID
     * turns the cap off.
     */
    private final int ratioParentId;
    private final double parentHeightRatio;
    private final double parentWidthRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, ViewAttrs.Styleable.AspectRatioImageView, defStyleAttr, 0);
        // Attribute 0 is a bit set: 1 keeps the width ratio, 2 the height ratio, 3 both; the
        // default 0 keeps neither.
        this.keepWidthRatio = (attributes.getInt(0, 0) & 1) == 1;
        this.keepHeightRatio = (attributes.getInt(0, 0) & 2) == 2;
        this.ratioParentId = attributes.getResourceId(2, View.NO_ID);
        // Both ratios default to 1.0, and the ancestor cap applies only if one of them differs
        // from that.
        this.parentWidthRatio = attributes.getFloat(3, 1.0f);
        this.parentHeightRatio = attributes.getFloat(1, 1.0f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Available content size is the spec size minus padding. With both ratios kept, an
        // unspecified side does not limit the fit.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        double maxWidth;
        double maxHeight;
        if (this.ratioParentId != View.NO_ID && (this.parentWidthRatio != 1.0d || this.parentHeightRatio != 1.0d)) {
            // Walks up the parent chain to the first ancestor with the matching id and stops
            // there; if none matches, no cap is applied.
            for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                View view = (View) parent;
                if (view.getId() == this.ratioParentId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout size wins over the measured one. With a 400 px fixed
                        // width, ratio 0.5 and 20 px padding, maxWidth is 400 * 0.5 - 20 = 180.
                        // match_parent and wrap_content are not positive, so the measured width is
                        // used instead.
                        maxWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * this.parentWidthRatio - horizontalPadding;
                        if (layoutParams.height > 0) {
                            maxHeight = this.parentHeightRatio * layoutParams.height - verticalPadding;
                        } else {
                            maxHeight = this.parentHeightRatio * view.getMeasuredHeight() - verticalPadding;
                        }
                        // The cap only ever shrinks the space, and it is ignored when it works out
                        // non-positive.
                        if (maxWidth > 0.0d && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0.0d && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                    }
                    break;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (this.keepWidthRatio && this.keepHeightRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so no ratio can be computed.
                if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Uses the tighter of the two fits. A 300x200 space with a 100x100 drawable gives
                // scale 2, so 200x200 plus padding, both EXACTLY. An unspecified height, as in a
                // vertical list, leaves the width's fit alone, and the other way round.
                double min = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(availableWidth / intrinsicWidth)
                        : widthMode == MeasureSpec.UNSPECIFIED ? Math.abs(availableHeight / intrinsicHeight)
                        : Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                // Adding 0.5 before the int cast rounds each scaled size to the nearest pixel.
                super.onMeasure(MeasureSpec.makeMeasureSpec(horizontalPadding + ((int) ((intrinsicWidth * min) + 0.5d)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(verticalPadding + ((int) ((intrinsicHeight * min) + 0.5d)), MeasureSpec.EXACTLY));
            } else if (this.keepWidthRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    // Keeps the incoming width spec and derives the height: 200 px of width with a
                    // 100x50 drawable gives 200 * 50 / 100 = 100, plus vertical padding, as
                    // EXACTLY.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(verticalPadding + ((int) (0.5d + ((availableWidth * drawable.getIntrinsicHeight()) / intrinsicWidth))), MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.keepHeightRatio) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0d) {
                    // Mirrors the width case: it derives an exact width from the available height
                    // and passes the height spec through.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(horizontalPadding + ((int) (0.5d + ((availableHeight * drawable.getIntrinsicWidth()) / intrinsicHeight))), MeasureSpec.EXACTLY), heightMeasureSpec);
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

/*
 * An ImageView that sizes itself to its drawable's aspect ratio along one or both axes, chosen by
 * bit flags in the aspectAdjust attribute. The constructor reads the flags, an optional ancestor
 * view id and two ratios once. onMeasure then caps the available space by that ancestor's size
 * times the ratios and passes super an EXACTLY spec computed from the drawable's intrinsic size.
 * With no drawable, no flag or a non-positive intrinsic size it falls back to ImageView's own
 * measuring.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Fraction of the referenced ancestor's height (widthRatio: width) used as a cap, default 1.0;
     * when both ratios are 1.0 the ancestor lookup is skipped even if an id is set.
     */
    private final double heightRatio;
    private final double widthRatio;
    /**
     * -1 means no reference view, which also skips the cap step.
     */
    private final int referenceViewId;
    /**
     * Bit 1 of aspectAdjust sets adjustHeight and bit 2 sets adjustWidth, so 3 sets both and 0
     * neither.
     */
    private final boolean adjustHeight;
    private final boolean adjustWidth;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        this.adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
        this.adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
        this.referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspectReferenceView, -1);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
        attributes.recycle();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);
        MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Spec sizes minus padding, which can go negative when padding exceeds the spec size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // Limit the available size to a fraction of the referenced ancestor's size.
        if (!(this.referenceViewId == -1 || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            ViewParent parent = getParent();
            // The walk ends at the window's root, whose parent is not a view.
            while (parent instanceof View) {
                View view = (View) parent;
                if (view == null) {
                    break;
                } else if (view.getId() == this.referenceViewId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured size is used
                        // instead. Example: ratio 0.5, ancestor width 1000, padding 20 gives a cap
                        // of 480.
                        double maxWidth = this.widthRatio * (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) - horizontalPadding;
                        double maxHeight = this.heightRatio * (layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight()) - verticalPadding;
                        // A cap only shrinks the available size, and a non-positive cap is
                        // ignored.
                        if (maxWidth > 0.0d && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0.0d && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                    }
                    // The walk stops at the first ancestor with the id, even when it has no layout
                    // params.
                    break;
                } else {
                    parent = view.getParent();
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.adjustHeight && this.adjustWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // One scale fits both axes. Example: a 200x100 drawable in 400x400 scales by 2 to
            // 400x200. Adding 0.5 rounds to nearest.
            double min = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * min) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((intrinsicHeight * min) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
        } else if (this.adjustHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Height follows the available width and the width spec is passed on unchanged.
            // Example: a 200x100 drawable with 400 available width gives height 200 plus vertical
            // padding.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((drawable.getIntrinsicHeight() * availableWidth) / intrinsicWidth) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
        } else if (this.adjustWidth) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Mirror of the height case: width follows the available height, and the height spec
            // stays as given.
            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((drawable.getIntrinsicWidth() * availableHeight) / intrinsicHeight) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

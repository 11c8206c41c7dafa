/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio. The constructor reads XML
 * attributes: the aspect flags, an optional ancestor view id and two fractions. onMeasure first
 * works out the space available to the content, minus padding. If an ancestor with that id is
 * found, it can shrink that space to a fraction of the ancestor's size. It then turns the
 * drawable's intrinsic size into EXACTLY measure specs and passes them to ImageView's onMeasure.
 * It falls back to the plain ImageView measurement when there is no drawable, no flag is set, or
 * the needed intrinsic dimension is not positive.
 */
package com.cyvinex.abbacollectionalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    /**
     * -1 means no ancestor constraint. Even with an id set, onMeasure ignores the ancestor while
     * both fractions stay at 1.0.
     */
    private final int ratioParentId;
    /**
     * Fractions of the ancestor's width and height that the content may use. Both default to 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // The attributes are read in full before recycle() below, because the TypedArray must not
        // be used after it is recycled.
        TypedArray attrs = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0x1 of aspectFlags means height follows width, bit 0x2 means width follows
        // height; both set means fit inside both.
        heightFromWidth = (attrs.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x1) ==1;
        widthFromHeight = (attrs.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x2) ==2;
        ratioParentId = attrs.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = attrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // Content space is the spec size minus padding. Later branches add the padding back onto
        // the computed content size.
        double widthMax = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double heightMax = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        
        if (ratioParentId != -1 && (widthRatio != 1.0f || heightRatio != 1.0f)) {
            View parent = null;
            ViewParent vp = this.getParent();
            // Climbs the parent chain until it reaches a parent that is not a View, and keeps the
            // first ancestor whose id matches.
            while (vp instanceof View) {
            	View view = (View) vp;
            	if (view.getId() == ratioParentId) {
            		parent = view;
            		break;	//we found the parent view
            	}
            	vp = view.getParent();
            }

            if (parent != null && parent.getLayoutParams() != null) {
                ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                // Determine the constraining parent dimensions
                // X constraint
                double padWidthW = (layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth()) * widthRatio - hPadding;
                double padHeightH;
                if (layoutParams.height > 0) {
                    padHeightH = layoutParams.height * heightRatio - vPadding;
                } else {
                    padHeightH = parent.getMeasuredHeight() * heightRatio - vPadding;
                }
                // The ancestor can only shrink the available space, never enlarge it. A
                // non-positive result, such as from an ancestor not yet measured, is ignored.
                if (padWidthW > 0 && widthMax > padWidthW) {
                    widthMax = padWidthW;
                }
                if (padHeightH > 0 && heightMax > padHeightH) {
                    heightMax = padHeightH;
                }
            }
        }
        
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if(heightFromWidth && widthFromHeight) {
        	double sx = drawable.getIntrinsicWidth();
        	double sy = drawable.getIntrinsicHeight();
        	if (sx > 0 && sy > 0) {
        	 	// Scales to fit inside both limits. Example: a 200x100 drawable with widthMax 400
        	 	// and heightMax 150 gives factors 2 and 1.5. The smaller factor, 1.5, yields
        	 	// 300x150 before padding.
        	 	final double scaleFactor = Math.min(Math.abs(widthMax / sx), Math.abs(heightMax / sy));
        	 	final double measuredWidth = sx * scaleFactor;
            	final double measuredHeight = sy * scaleFactor;
                // Adding 0.5 before the int cast rounds a non-negative size to the nearest pixel.
                int dw = (int) (measuredWidth + 0.5) + hPadding;
                int dh = (int) (measuredHeight + .5) + vPadding;
                super.onMeasure(MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dh, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (heightFromWidth) {
        	double sx = drawable.getIntrinsicWidth();
        	double sy = drawable.getIntrinsicHeight();
        	if (sx > 0) {
        		final double measuredWidth = widthMax;
        		// Example: widthMax 300 and a 200x100 drawable give a height of 150. The original
        		// width spec is passed through unchanged.
        		final double measuredHeight = measuredWidth * sy / sx;
                int dh = (int) (0.5 + measuredHeight) + vPadding;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dh, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (widthFromHeight) {
        	double sx = drawable.getIntrinsicWidth();
        	double sy = drawable.getIntrinsicHeight();
        	if (sy > 0) {
        		final double measuredHeight = heightMax;
        		// Mirror of the height case: a height of 150 and a 200x100 drawable give a width
        		// of 300. The height spec is passed through unchanged.
        		final double measuredWidth = measuredHeight * sx / sy;
                int dw = (int) (0.5 + measuredWidth) + hPadding;
                super.onMeasure(MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }        
    }
}

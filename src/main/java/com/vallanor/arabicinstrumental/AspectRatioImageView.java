package com.vallanor.arabicinstrumental;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Extends ImageView to maintain its aspect ratio within certain limits.  The aspects (width and height) 
 * can include: 
 *    a) the drawable's intrinsic aspect ratio
 *   and/or 
 *    b) the given container's aspect lengths, scaled by the given widthRatio and heightRatio
 *    
 */

public class AspectRatioImageView extends ImageView {

	private final boolean heightFromWidth; // use intrinsic drawable wh ratio to compute height from width
	private final boolean widthFromHeight; // use intrinsic drawable wh ratio to compute width from height
	private final int  parentId;
	private final double widthRatio;  // referencing the container width
	private final double heightRatio; // referencing the container height
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMode is a bit mask: bit value 1 sets heightFromWidth and bit value 2 sets
        // widthFromHeight. A value of 3 sets both, and the drawable is then fitted inside both
        // limits.
        heightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1);
        widthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2);
        // -1 means no ancestor id is set, and onMeasure then skips the ancestor clamping.
        parentId =  a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio =  a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1F); // default to full width
        heightRatio =  a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1F); // default to full height
        a.recycle();
	}
	
	// Sizes this view from the drawable's intrinsic aspect ratio, after limiting the available space
	// to the given fractions of the size of the ancestor with id parentId (if one is set).
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int pad_w = getPaddingLeft() + getPaddingRight();
		int pad_h = getPaddingTop() + getPaddingBottom();
		double measure_w = MeasureSpec.getSize(widthMeasureSpec) - pad_w;
		double measure_h = MeasureSpec.getSize(heightMeasureSpec) - pad_h;
		// The ancestor search runs only when an id is set and at least one ratio is not 1.
		// Otherwise only the incoming spec sizes limit the space.
		if (parentId != -1 && (widthRatio != 1d || heightRatio != 1d)) {
			// The walk ends at the root, whose parent (if any) is not a View.
			ViewParent p = getParent();
			while (p instanceof View) {
				View v = (View)p;
				if (v.getId()==parentId) {
					// we found the ancestor whose width and height are to be used (in conjunction with this ImageView's
					// widthRatio and heightRatio). Clamp the sizes to no more than those limits
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						double p_w, p_h;
						// A positive lp.width is an explicit pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so for those the ancestor's last measured
						// width is used instead.
						if (lp.width > 0) {
							// use the explicitly specified layout values 
							p_w = lp.width * widthRatio - pad_w;
						}
						else {
							// use whatever the actual layout has measured for this ancestor
							p_w = v.getMeasuredWidth() * widthRatio - pad_w;
						}
						if (lp.height > 0) {
							// use the explicitly specified layout values
							p_h = lp.height * heightRatio - pad_h;
						}
						else {
							// use whatever the actual layout has measured for this ancestor
							p_h = v.getMeasuredHeight() * heightRatio - pad_h;
						}
						// A limit of zero or less is ignored, not applied. Example: ancestor width
						// 1000, widthRatio 0.5, padding 20 gives p_w 480, so a measure_w of 600
						// becomes 480.
						if (p_w > 0d) {
							if (measure_w > p_w)
								measure_w = p_w;
						}
						if (p_h > 0d) {
							if (measure_h > p_h)
								measure_h = p_h;
						}
					}		
					break;
				}
				p = v.getParent();
			}
		}
		Drawable d = getDrawable();
		if (d != null) {
			if (heightFromWidth && widthFromHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				if (dw > 0d && dh > 0d) {
					// Math.abs keeps the scale non-negative when padding exceeds the spec size.
					// Taking the smaller scale fits the drawable in both limits. Example: space
					// 480x300 and drawable 200x100 give sx 2.4 and sy 3, so the size is 480x240
					// plus padding, both EXACTLY.
					double sx = Math.abs(measure_w/dw);
					double sy = Math.abs(measure_h/dh);
					double scale = Math.min(sx, sy);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(pad_w + (int)(scale*dw+0.5d), MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec(pad_h + (int)(scale*dh+0.5), MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (heightFromWidth) {
				double dw = d.getIntrinsicWidth();
				if (dw > 0d) {
					double dh = d.getIntrinsicHeight();
					// Only the derived height uses the clamped width; the width spec is passed on
					// unchanged. Example: width 400 and drawable 200x100 give height 200 + pad_h.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(pad_h + (int)(measure_w*dh/dw + 0.5d), MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (widthFromHeight) {
				double dh = d.getIntrinsicHeight();
				if (dh > 0d) {
					double dw = d.getIntrinsicWidth();
					// Mirror of the case above: only the derived width uses the clamped height;
					// the height spec is passed on unchanged.
					super.onMeasure(MeasureSpec.makeMeasureSpec(pad_w + (int)(measure_h*dw/dh + 0.5d), MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);	

	}
}

package com.bravenix.kenangan.indonesia.ngono;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that can derive one dimension from the other using the intrinsic aspect ratio
 * of its drawable, or fit the drawable into the available space when both flags are set.
 * <p>
 * The available space can additionally be limited to a fraction of the width and height of an
 * ancestor view given by its id.
 * <p>
 * Flag value 1 measures the height by the width, flag value 2 measures the width by the height.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Measure this view's height by its width relative to the drawable.
	 */
	private final boolean measureHeightByWidth;
	/**
	 * Measure this view's width by its height relative to the drawable.
	 */
	private final boolean measureWidthByHeight;
	/**
	 * Id of the ancestor view whose size limits this view, or NO_ID.
	 */
	private final int parentViewId;
	/**
	 * Fraction of the ancestor view's width available to this view.
	 */
	private final double widthRatio;
	/**
	 * Fraction of the ancestor view's height available to this view.
	 */
	private final double heightRatio;

	/**
	 * Constructor that is called when inflating a view from XML.
	 * 
	 * @param context
	 *        The Context the view is running in.
	 * @param attrs
	 *        The attributes of the XML tag that is inflating the view.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Perform inflation from XML and apply a class-specific base style.
	 * 
	 * @param context
	 *        The Context the view is running in.
	 * @param attrs
	 *        The attributes of the XML tag that is inflating the view.
	 * @param defStyle
	 *        The default style to apply to this view.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The indices read below are positions in R.styleable.AspectRatioImageView, so they must
		// follow the order of that styleable's attributes.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 1 sets height-by-width and bit 2 sets width-by-height. Value 3 sets both, which
		// makes onMeasure fit the drawable into the available space.
		int flag = a.getInt(0, 0);
		measureHeightByWidth = ((flag & 1) == 1);
		measureWidthByHeight = ((flag & 2) == 2);

		parentViewId = a.getResourceId(2, NO_ID);
		// Both ratios default to 1.0. The ancestor limit is looked up only when an id is set and
		// at least one ratio differs from 1.0.
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);

		// The TypedArray must be recycled once read; no field refers to it afterwards.
		a.recycle();
	}
	
	/**
	 * Works out the content space, optionally capped by an ancestor, then forces one or both
	 * dimensions to EXACTLY from the drawable's intrinsic size. The specs pass through untouched
	 * if there is no drawable, no flag is set, or the needed intrinsic size is not positive.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean widthIsExact = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY);
		boolean heightIsExact = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		
		final int pl = getPaddingLeft();
		final int pr = getPaddingRight();
		final int pt = getPaddingTop();
		final int pb = getPaddingBottom();
		
		final int ph = pl + pr;
		final int pv = pt + pb;
		
		// This is the content space without padding. It goes negative when the padding exceeds the
		// spec size.
		double wd = MeasureSpec.getSize(widthMeasureSpec) - ph;
		double hd = MeasureSpec.getSize(heightMeasureSpec) - pv;
		
		if (parentViewId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walk up the view ancestors to find the one whose size limits this view
			ViewParent p_ = getParent();
			View p = p_ instanceof View ? (View) p_ : null;
			while (p != null) {
				if (p.getId() == parentViewId) {
					ViewGroup.LayoutParams params = p.getLayoutParams();
					if (params != null) {
						// A fixed positive layout width is used as is. Otherwise the ancestor's
						// measured width is used, which may still come from an earlier layout
						// pass.
						double pw = (params.width > 0) 
									? (double) params.width 
									: (double) p.getMeasuredWidth();
						double phh = (pw * widthRatio) - ph;
						// phw keeps the width limit and phh is then replaced by the height limit.
						// Both are already reduced by this view's padding.
						double phw = phh;
						if (params.height > 0) {
							double phv = ((double) params.height * heightRatio) - pv;
							phh = phv;
						} else {
							double phv = ((double) p.getMeasuredHeight() * heightRatio) - pv;
							phh = phv;
						}
                        // A limit applies only when it is positive and smaller than the space from
                        // the spec. For example, spec width 500 and an ancestor 400 wide at ratio
                        // 0.5, with no padding, cap wd at 200.
                        if (phw > 0 && wd > phw) {
                            wd = phw;
                        }
                        if (phh > 0 && hd > phh) {
                            hd = phh;
                        }
					}
					break;
				}
				p_ = p.getParent();
				p = p_ instanceof View ? (View) p_ : null;
			}
		}

		Drawable d = getDrawable();

        if (d != null) {
        	if (measureHeightByWidth && measureWidthByHeight) {
        		double hh = d.getIntrinsicWidth();
                double wh = d.getIntrinsicHeight();
                // Math.abs below keeps the scale positive even when the content space is negative.
                if (hh > 0 && wh > 0) {
                	// scale the drawable to fit into the available space
                    double pix = Math.min(Math.abs(wd / hh), Math.abs(hd / wh));
                	// Rounds to the nearest pixel and adds the padding back. For example, space
                	// 300x300 and a 200x100 drawable give scale 1.5 and a 300x150 content size.
                	super.onMeasure(
                			MeasureSpec.makeMeasureSpec((int) (hh * pix + 0.5) + ph, MeasureSpec.EXACTLY), 
                			MeasureSpec.makeMeasureSpec((int) (wh * pix + 0.5) + pv, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
        	} else if (measureHeightByWidth) {
        		// Only the height is forced here. The width spec is passed on unchanged, even when
        		// wd was capped by the ancestor.
        		double hh = d.getIntrinsicWidth();
        		if (hh > 0) {
            		double wh = d.getIntrinsicHeight();
                    // For example, wd 300 with a 200x100 drawable gives a content height of 150.
                    wd = wd * wh / hh;
                    hd = wd;
                    super.onMeasure(
                    		widthMeasureSpec, 
                    		MeasureSpec.makeMeasureSpec((int) (hd + 0.5) + pv, MeasureSpec.EXACTLY));
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if (measureWidthByHeight) {
        		double wh = d.getIntrinsicHeight();
        		if (wh > 0) {
            		double hh = d.getIntrinsicWidth();
                    // For example, hd 150 with a 200x100 drawable gives a content width of 300.
                    hd = hh * hd / wh;
                    wd = hd;
                    super.onMeasure(
                    		MeasureSpec.makeMeasureSpec((int) (wd + 0.5) + ph, MeasureSpec.EXACTLY), 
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

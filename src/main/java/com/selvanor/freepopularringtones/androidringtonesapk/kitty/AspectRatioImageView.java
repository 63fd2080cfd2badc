/*
 * Sizes an ImageView so that its box follows the drawable's aspect ratio. The constructor reads
 * the XML attributes once into final fields: which dimensions to adjust, an optional ancestor id
 * and two ratios. onMeasure subtracts padding from the offered sizes and may cap them at a
 * fraction of that ancestor's size, found by walking up the parent chain. It then passes
 * ImageView's onMeasure EXACTLY specs derived from the drawable's intrinsic size, or the unchanged
 * specs when no adjustment applies.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Holds -1 when the ratioAnchor attribute is absent, and -1 turns off the ancestor lookup in
	 * onMeasure.
	 */
	private final int anchorViewId;
	/**
	 * Fraction of the anchor's width (and, in heightRatio, its height) that the view may use; both
	 * default to 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a flag set: bit 0x1 enables width adjustment and bit 0x2 height
		// adjustment, so a value of 3 enables both.
		adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0x0) & 0x1) == 0x1;
		adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0x0) & 0x2) == 0x2;
		anchorViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioAnchor, -1);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

		// Compute the width/height available after padding.
		// Adjust against an anchor view, if specified.
		int paddingHoriz = this.getPaddingLeft() + this.getPaddingRight();
		int paddingVert = this.getPaddingTop() + this.getPaddingBottom();
		double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingHoriz;
		double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingVert;
		// The anchor is looked up only when at least one ratio differs from 1.0, so an anchor id
		// with both ratios at 1.0 has no effect. Example: widthRatio 0.5, anchor width 400,
		// horizontal padding 20 gives 400 * 0.5 - 20 = 180, which replaces an available width of
		// 300.
		if ((anchorViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// The search starts at the direct parent, so the view itself is never its own anchor;
			// it climbs until an id matches or the parent is null.
			View anchorView = (View) this.getParent();
			while (anchorView != null) {
				if (anchorView.getId() == anchorViewId) {
					// Found the anchor view, so fit against its bounds.
					ViewGroup.LayoutParams params = anchorView.getLayoutParams();
					if (params != null) {
						// Compute against the anchor view.
						double anchorAvailableWidth = -1;
						double anchorAvailableHeight = -1;
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the anchor's last measured width is used
						// instead.
						if (params.width > 0) {
							anchorAvailableWidth = (params.width * widthRatio) - paddingHoriz;
						} else {
							anchorAvailableWidth = (anchorView.getMeasuredWidth() * widthRatio) - paddingHoriz;
						}
						if (params.height > 0) {
							anchorAvailableHeight = (params.height * heightRatio) - paddingVert;
						} else {
							anchorAvailableHeight = (anchorView.getMeasuredHeight() * heightRatio)
									- paddingVert;
						}

						// If the anchor view is smaller than the parent,
						// then adjust against it.
						if (anchorAvailableHeight > 0) {
							if (availableHeight > anchorAvailableHeight) {
								availableHeight = anchorAvailableHeight;
							}
						}
						if (anchorAvailableWidth > 0) {
							if (availableWidth > anchorAvailableWidth) {
								availableWidth = anchorAvailableWidth;
							}
						}
					}
					// The loop stops at the first matching ancestor even when it has no layout
					// params, so a higher ancestor with the same id is never used.
					break;
				}
				anchorView = (View) anchorView.getParent();
			}
		}

		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				// Expand/shrink in both dimensions to best fit available width
				// and height.
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report a non-positive value and fall back to
				// the plain measure. Example: available 300x200, intrinsic 100x50 gives scales 3
				// and 4; the smaller, 3, yields 300x150 plus padding, and adding 0.5 before the
				// int cast rounds to the nearest pixel.
				if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
					double scaleWidth = Math.abs(availableWidth / intrinsicWidth);
					double scaleHeight = Math.abs(availableHeight / intrinsicHeight);
					double scale = Math.min(scaleWidth, scaleHeight);

					super.onMeasure(
							View.MeasureSpec.makeMeasureSpec((int) ((scale * intrinsicWidth) + 0.5d) + paddingHoriz,
									View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec((int) ((scale * intrinsicHeight) + 0.5d) + paddingVert,
									View.MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				// Derive the height from the available width and the
				// drawable's aspect ratio.
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// Only the height is forced; the width spec passes through unchanged. Example:
				// available width 300 and a 100x50 drawable give a height of 300 * 50 / 100 = 150
				// plus vertical padding.
				if (intrinsicWidth > 0) {
					super.onMeasure(widthMeasureSpec,
							View.MeasureSpec.makeMeasureSpec(
									(int) ((availableWidth * intrinsicHeight / intrinsicWidth) + 0.5d) + paddingVert,
									View.MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustHeight) {
				// Derive the width from the available height and the
				// drawable's aspect ratio.
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// Mirror of the width case. Example: available height 200 and a 100x50 drawable
				// give a width of 200 * 100 / 50 = 400 plus horizontal padding.
				if (intrinsicHeight > 0) {
					super.onMeasure(
							View.MeasureSpec.makeMeasureSpec(
									(int) ((availableHeight * intrinsicWidth / intrinsicHeight) + 0.5d) + paddingHoriz,
									View.MeasureSpec.EXACTLY),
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

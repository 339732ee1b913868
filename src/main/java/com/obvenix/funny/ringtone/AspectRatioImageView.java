/*
 * Image view that sizes itself from its drawable's aspect ratio. The constructor reads from XML
 * attributes which sides to adjust, an optional ancestor id and two ratios. onMeasure first caps
 * the space at a ratio of that ancestor's size. It then makes the adjusted side or sides follow
 * the drawable's proportions and hands exact specs to ImageView's own measuring.
 */
package com.obvenix.funny.ringtone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Bit flags read from the adjust attribute; a value of 3 sets both sides.
	 */
	private static final int ADJUST_WIDTH = 0x00000001;
	private static final int ADJUST_HEIGHT = 0x00000002;

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * -1 when no ancestor id is given, which turns the ancestor cap off.
	 */
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// The styleable array is recycled once read.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		int adjustDir = a.getInt(
				R.styleable.AspectRatioImageView_adjust,
				0);
		this.adjustWidth = (adjustDir & ADJUST_WIDTH) == ADJUST_WIDTH;
		this.adjustHeight = (adjustDir & ADJUST_HEIGHT) == ADJUST_HEIGHT;
		this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent,
				-1);
		this.widthRatio = a.getFloat(
				R.styleable.AspectRatioImageView_widthRatio, 1.f);
		this.heightRatio = a.getFloat(
				R.styleable.AspectRatioImageView_heightRatio, 1.f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Decode view mode
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		double childWidth = MeasureSpec.getSize(widthMeasureSpec)
				- horizontalPadding;
		double childHeight = MeasureSpec.getSize(heightMeasureSpec)
				- verticalPadding;

		// The cap applies only with an ancestor id and at least one ratio other than 1; otherwise
		// the spec sizes minus padding are used as they are.
		if (this.ratioParentId != -1
				&& (this.widthRatio != 1 || this.heightRatio != 1)) {
			// The walk ends at the top view, whose parent is the window's root and not a View.
			for (View v = ((View) getParent()); v != null; v = (v.getParent() instanceof View ? (View) v
					.getParent() : null)) {
				if (v.getId() == this.ratioParentId) {
					ViewGroup.LayoutParams p = v.getLayoutParams();
					if (p != null) {
						double maxWidth = -1;
						double maxHeight = -1;
						// A fixed layout width is used directly, while non-positive values such as
						// match_parent fall back to the last measured width; for example, width
						// 400, widthRatio 0.5 and padding 20 give maxWidth 180.
						if (p.width > 0) {
							maxWidth = p.width * this.widthRatio
									- horizontalPadding;
						} else {
							maxWidth = v.getMeasuredWidth() * this.widthRatio
									- horizontalPadding;
						}

						if (p.height > 0) {
							maxHeight = p.height * this.heightRatio
									- verticalPadding;
						} else {
							maxHeight = v.getMeasuredHeight() * this.heightRatio
									- verticalPadding;
						}
						// A non-positive cap, as from an ancestor measured at 0, is ignored, and
						// the cap only ever shrinks the space.
						if (maxHeight > 0 && childHeight > maxHeight) {
							childHeight = maxHeight;
						}
						if (maxWidth > 0 && childWidth > maxWidth) {
							childWidth = maxWidth;
						}
					}
					break;
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			// Example: a 200x100 drawable in 300x300 space gives wK 1.5 and hK 3, so k is 1.5 and
			// the view measures 300x150 plus padding.
			if (adjustWidth && adjustHeight) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				// A drawable with no intrinsic size reports -1, so scaling is skipped and normal
				// measuring is used.
				if (w > 0 && h > 0) {
					double wK = Math.abs(childWidth / w);
					double hK = Math.abs(childHeight / h);
					// An unspecified side sets no bound; with neither bound the drawable keeps its
					// own size.
					if (wMode == MeasureSpec.UNSPECIFIED) {
						wK = hMode == MeasureSpec.UNSPECIFIED ? 1 : hK;
					}
					if (hMode == MeasureSpec.UNSPECIFIED) {
						hK = wK;
					}

					// The smaller factor keeps the drawable inside both bounds, and adding 0.5
					// before the int cast rounds to the nearest pixel.
					double k = Math.min(wK, hK);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (w * k + 0.5f)
									+ horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (h * k + 0.5f)
									+ verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				if (adjustWidth) {
					double w = d.getIntrinsicWidth();
					if (w > 0) {
						double h = d.getIntrinsicHeight();
						// Height follows the available width, for example childWidth 300 with a
						// 200x100 drawable gives 150 plus vertical padding, while the width spec
						// passes through unchanged.
						int height = (int) (childWidth * h / w + 0.5f) + verticalPadding;
						super.onMeasure(widthMeasureSpec,
								MeasureSpec.makeMeasureSpec(height,
										MeasureSpec.EXACTLY));
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else if (adjustHeight) {
					double h = d.getIntrinsicHeight();
					if (h > 0) {
						double w = d.getIntrinsicWidth();
						// Mirrors the width case: childHeight 150 with a 200x100 drawable gives a
						// width of 300 plus horizontal padding.
						int width = (int) (w * childHeight / h + 0.5f) + horizontalPadding;
						super.onMeasure(
								MeasureSpec.makeMeasureSpec(width,
										MeasureSpec.EXACTLY), heightMeasureSpec);
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

}

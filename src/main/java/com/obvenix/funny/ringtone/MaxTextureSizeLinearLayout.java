/*
 * LinearLayout that stores the canvas's maximum bitmap width and height in TextureSizeInfo,
 * reading them only on its first draw.
 */
package com.obvenix.funny.ringtone;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	/**
	 * @see android.widget.LinearLayout
	 */
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Layouts skip onDraw by default, so this flag must be cleared for the limits to be read.
		setWillNotDraw(false);
	}
	
	/**
	 * @see android.widget.LinearLayout
	 */
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}
	
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				TextureSizeInfo.maxWidth = canvas.getMaximumBitmapWidth();
				TextureSizeInfo.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}
		// Drawing is switched off after this first pass, so a software canvas at that point means
		// the limits are never recorded.
		setWillNotDraw(true);
	}
	

}

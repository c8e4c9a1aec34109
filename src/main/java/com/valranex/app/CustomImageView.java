/*
 * An image view that paints only its background drawable and none of its own image. On layout, the
 * drawable is scaled up with its aspect ratio kept until it covers the view. Its bounds are then
 * set, and offsets are stored so that onDraw can shift it and centre the overflow.
 */
package com.valranex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView {

	Drawable background = getResources().getDrawable(
			R.drawable.icon_bg);

	int offsetX;
	int offsetY;
	int lastWidth;
	int lastHeight;
	
	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (background != null) {
			canvas.save();
			canvas.translate(-offsetX, -offsetY);
			background.draw(canvas);
			canvas.restore();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (lastWidth != getWidth() || lastHeight != getHeight()) {
			int width = getWidth();
			int height = getHeight();
			int w = background.getIntrinsicWidth();
			int h = background.getIntrinsicHeight();
			if (w < width || h < height) {
				if (w >= width && h < height) {
					w =  w * height / h;
					h = height;
				} else if (w < width && h >= height) {
					h =  h * width / w;
					w = width;
				} else if (w < width && h < height) { // 两边都小，按比例放大
					// The wider drawable is fitted to the view height. For a 100x50 drawable in a
					// 300x300 view, 2 >= 1, so w = 100*300/50 = 600 and h = 300.
					if (1.0f * w / h >= 1.0f * width / height) {
						w =  w * height / h;
						h = height;
					} else {
						h =  h * width / w;
						w = width;
					}
				}
			}
			// This is half the overflow on each axis, so that example gives offsetX = 150 and
			// offsetY = 0, cropping equally left and right.
			offsetX = (w - width) / 2;
			offsetY = (h - height) / 2;
			background.setBounds(0, 0, w, h);
		}
	}
}

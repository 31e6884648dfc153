/*
 * Clips the image to a centred circle: on each draw it rebuilds the circle path from the current
 * size, so a resized view stays round, then lets ImageView draw inside it.
 */
package com.pritabex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image clipped to the largest circle that fits, for profile photos.
 */
public class LDRoundedImageView extends ImageView {

	private final Path mClipPath = new Path();

	public LDRoundedImageView(Context context) {
		super(context);
	}

	public LDRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LDRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		mClipPath.reset();
		mClipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
		// save and restore bracket the clip so it covers only this image, not whatever the canvas
		// draws next.
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}

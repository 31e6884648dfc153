/*
 * Stand-in for com.todddavies.components.progressbar.ProgressWheel (the progress wheel view
 * library): a small working view, not the real library. A grey rim with a blue arc: spin() turns a
 * quarter arc until stopSpinning(); setProgress(0..360) shows a still arc of that many degrees
 * from the top. No attribute is read from the layout.
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {
	private static final int SPIN_DEGREES_PER_SECOND = 360;
	private static final int SPIN_ARC = 90;

	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();
	private boolean mSpinning;
	private int mProgress;

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float width = 4 * getResources().getDisplayMetrics().density;
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setStrokeWidth(width);
		mRimPaint.setColor(Color.LTGRAY);
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setStrokeWidth(width);
		mBarPaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
	}

	public void spin() {
		mSpinning = true;
		invalidate();
	}

	public void stopSpinning() {
		mSpinning = false;
		mProgress = 0;
		invalidate();
	}

	/** Degrees 0..360 of a still arc; ends any spinning. */
	public void setProgress(int progress) {
		mSpinning = false;
		mProgress = Math.max(0, Math.min(360, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = mBarPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		mBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

		canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
		if (mSpinning) {
			float start = (SystemClock.uptimeMillis() * SPIN_DEGREES_PER_SECOND / 1000) % 360;
			canvas.drawArc(mBounds, start - 90, SPIN_ARC, false, mBarPaint);
			if (isShown()) {
				postInvalidateOnAnimation();
			}
		} else if (mProgress > 0) {
			canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
		}
	}
}

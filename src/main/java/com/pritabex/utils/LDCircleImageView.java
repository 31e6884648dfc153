package com.pritabex.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pritabex.R;

/**
 * The round crop mask laid over a photo: it dims its corners outside the circle and rings the
 * circle, so the user sees what a crop keeps. With fitByWidth it is as tall as it is wide; with
 * srcBitmap that image is drawn (stretched to the view) instead of the built-in mask.
 */
public class LDCircleImageView extends ImageView {

	private boolean mFitByWidth;
	private boolean mHasSrcBitmap;

	private final Paint mShadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mShadePath = new Path();

	public LDCircleImageView(Context context) {
		super(context);
		init(context, null);
	}

	public LDCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public LDCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		mShadePaint.setColor(0x99000000);
		mShadePaint.setStyle(Paint.Style.FILL);
		mRingPaint.setColor(Color.WHITE);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);

		if (attrs == null)
			return;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LDCircleImageView);
		// Index 0 is fitByWidth, index 1 srcBitmap.
		mFitByWidth = a.getBoolean(0, false);
		int srcBitmap = a.getResourceId(1, 0);
		a.recycle();
		if (srcBitmap != 0) {
			mHasSrcBitmap = true;
			setScaleType(ScaleType.FIT_XY);
			setImageResource(srcBitmap);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mFitByWidth) {
			int width = getMeasuredWidth();
			setMeasuredDimension(width, width);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mHasSrcBitmap)
			return;
		float width = getWidth();
		float height = getHeight();
		float radius = Math.min(width, height) / 2f;
		mShadePath.reset();
		mShadePath.setFillType(Path.FillType.EVEN_ODD);
		mShadePath.addRect(0, 0, width, height, Path.Direction.CW);
		mShadePath.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW);
		canvas.drawPath(mShadePath, mShadePaint);
		canvas.drawCircle(width / 2f, height / 2f, radius - mRingPaint.getStrokeWidth() / 2f, mRingPaint);
	}
}

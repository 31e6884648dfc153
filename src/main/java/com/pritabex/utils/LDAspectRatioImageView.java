package com.pritabex.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pritabex.R;

/**
 * An ImageView whose height is its width times the ratio_by_width attribute (e.g. 0.75 for 4:3).
 * Without the attribute (or with 0) it measures like a plain ImageView.
 */
public class LDAspectRatioImageView extends ImageView {

	private float mRatioByWidth;

	public LDAspectRatioImageView(Context context) {
		super(context);
	}

	public LDAspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public LDAspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LDAspectRatioImageView);
		// Index 0 is ratio_by_width, the styleable's only attribute.
		mRatioByWidth = a.getFloat(0, 0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mRatioByWidth > 0) {
			int width = getMeasuredWidth();
			setMeasuredDimension(width, (int) (width * mRatioByWidth));
		}
	}
}

package com.pritabex.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that is as tall as it is wide, so each grid cell is square.
 */
public class LDSquareLayout extends LinearLayout {

    public LDSquareLayout(Context context) {
        super(context);
    }

    public LDSquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width decides both sides.
        int size = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        super.onMeasure(size, size);
    }
}

/*
 * A header bar inflated from a layout: a title drawn in a font loaded from assets, plus two
 * buttons. Each button click is forwarded to an optional listener through its own method.
 */
package com.pritabex.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritabex.R;

public class LDHeaderView extends LinearLayout {

    /////////////////////////////////////
    // Structure and Interface

    public interface LDHeaderViewListener {
        public void onShoeBoxButtonClicked();

        public void onNotfyButtonClicked();
    }

    /////////////////////////////////////
    // Variables
    private TextView mTVTitle;

    private ImageButton mIBShoeBox;
    private ImageButton mIBNotification;

    /**
     * Public and set by the owner; while null, both button clicks are ignored.
     */
    public LDHeaderViewListener mListener;

    private Context mContext;

    public LDHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.custom_header, this);

        initUI(layout);
    }

    private void initUI(View layout) {
        mTVTitle = layout.findViewById(R.id.tvTitle);

        // isInEditMode is true in the layout preview, where asset fonts are not loaded, so the
        // title keeps the default typeface there.
        if (!layout.isInEditMode()) {
            Typeface font = Typeface.createFromAsset(mContext.getAssets(),
                    "fonts/lakesight.ttf");
            mTVTitle.setTypeface(font);
        }
        // getDimension already returns pixels scaled for the screen, so the PX unit keeps them
        // from being scaled a second time.
        mTVTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.font_small1));

        mIBShoeBox = layout.findViewById(R.id.ibShoebox);
        mIBShoeBox.setOnClickListener(mIBShoeBoxClickListener);

        mIBNotification = layout.findViewById(R.id.ibNotification);
        mIBNotification.setOnClickListener(mIBNotificationClickListener);

    }

    private View.OnClickListener mIBShoeBoxClickListener
            = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The listener is checked on every click, so it can be set or cleared at any time
            // after construction.
            if (mListener != null)
                mListener.onShoeBoxButtonClicked();
        }
    };

    private View.OnClickListener mIBNotificationClickListener
            = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mListener != null)
                mListener.onNotfyButtonClicked();
        }
    };

}

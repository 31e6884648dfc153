/*
 * Shows one line of text whose leading part is highlighted and the rest plain. Both constructors
 * inflate the same layout as a child of this view and make its text view multiline. Each setText
 * overload joins the two strings with a space and colors the first part blue; the second overload
 * can also make it bold.
 */
package com.pritabex.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritabex.R;

public class LDRichTextView extends LinearLayout {

    /////////////////////////////////////
    // Private Variables

    private TextView mTVContent;

    private Context mContext;

    public LDRichTextView(Context context, AttributeSet attrs) {

        super(context, attrs);

        mContext = context;

        // Inflating with a null root drops the layout's own layout_ attributes, so the added child
        // gets this LinearLayout's default layout params.
        ViewGroup mainView = (ViewGroup) View.inflate(getContext(), R.layout.view_richtextview, null);
        addView(mainView);

        initUI(mainView);

    }

    public LDRichTextView(Context context) {

        super(context);

        mContext = context;

        ViewGroup mainView = (ViewGroup) View.inflate(getContext(), R.layout.view_richtextview, null);
        addView(mainView);

        initUI(mainView);

    }

    private void initUI(View parent) {
        mTVContent = parent.findViewById(R.id.tvContent);

        mTVContent.setSingleLine(false);
    }

    public void setText(String richString, String normalString) {
        // ("Anna", "liked your photo") becomes "Anna liked your photo" with spans on indices 0 to
        // 4; a null normalString appends "null", and a null richString throws at length() below.
        StringBuilder composedString = new StringBuilder(String.valueOf(richString)).append(" ").append(normalString);

        Spannable spanText = new SpannableString(composedString.toString());

        // EXCLUSIVE_EXCLUSIVE keeps the span to exactly the first part, so the space and plain
        // text stay unstyled.
        spanText.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.colorBlue)), 0, richString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A relative size of 1 leaves the text size unchanged.
        spanText.setSpan(new RelativeSizeSpan(1.f), 0, richString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTVContent.setText(spanText);

    }

    /* rich text with bold option */
    public void setText(String richString, String normalString, boolean bold) {
        StringBuilder composedString = new StringBuilder(String.valueOf(richString)).append(" ").append(normalString);

        Spannable spanText = new SpannableString(composedString.toString());

        spanText.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.colorBlue)), 0, richString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Bold covers only the highlighted first part, the same range as the color.
        if (bold)
            spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, richString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spanText.setSpan(new RelativeSizeSpan(1.f), 0, richString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTVContent.setText(spanText);

    }

}

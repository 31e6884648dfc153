/*
 * Draws a round group icon: the group's first letter in upper case on a background colored by that
 * letter. Both constructors inflate the same layout into this view and keep the image and letter
 * views. setGroupInfo recolors the image's GradientDrawable background from an A to Z table and
 * sets the letter. setGroupIconColor lets a caller set the background color directly.
 */
package com.pritabex.common.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.model.LDGroup;

/**
 * Lint's default-locale warning is suppressed because the first letter is upper-cased with the
 * device locale.
 */
@SuppressLint("DefaultLocale")
public class LDGroupIconView extends RelativeLayout {

    private ImageView mIVGroup;
    private TextView mTVGroupName;

    public LDGroupIconView(Context context) {
        super(context);

        initUI(context);
    }

    public LDGroupIconView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initUI(context);
    }

    private void initUI(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.view_groupicon, this);

        mIVGroup = view.findViewById(R.id.ivGroupIcon);
        mTVGroupName = view.findViewById(R.id.tvFirstLetter);

    }

    public void setGroupIconColor(int res) {

        // The image's background must be a GradientDrawable, or this cast throws
        // ClassCastException.
        GradientDrawable bgShape = (GradientDrawable) mIVGroup.getBackground();
        // res is a color resource id, resolved to a color value here.
        bgShape.setColor(getResources().getColor(res));

    }

    public void setGroupInfo(LDGroup group) {

        GradientDrawable bgShape = (GradientDrawable) mIVGroup.getBackground();

        String firstLetter = group.groupName.substring(0, 1).toUpperCase();

        // names not starting with a letter fall back to the first group color
        int color = R.color.color_group_a;
        // Cases are exact one-letter strings, so an accented capital such as "É" also keeps the
        // initial color.
        switch (firstLetter) {
            case "A":
                color = R.color.color_group_a;
                break;
            case "B":
                color = R.color.color_group_b;
                break;
            case "C":
                color = R.color.color_group_c;
                break;
            case "D":
                color = R.color.color_group_d;
                break;
            case "E":
                color = R.color.color_group_e;
                break;
            case "F":
                color = R.color.color_group_f;
                break;
            case "G":
                color = R.color.color_group_g;
                break;
            case "H":
                color = R.color.color_group_h;
                break;
            case "I":
                color = R.color.color_group_i;
                break;
            case "J":
                color = R.color.color_group_j;
                break;
            case "K":
                color = R.color.color_group_k;
                break;
            case "L":
                color = R.color.color_group_l;
                break;
            case "M":
                color = R.color.color_group_m;
                break;
            case "N":
                color = R.color.color_group_n;
                break;
            case "O":
                color = R.color.color_group_o;
                break;
            case "P":
                color = R.color.color_group_p;
                break;
            case "Q":
                color = R.color.color_group_q;
                break;
            case "R":
                color = R.color.color_group_r;
                break;
            case "S":
                color = R.color.color_group_s;
                break;
            case "T":
                color = R.color.color_group_t;
                break;
            case "U":
                color = R.color.color_group_u;
                break;
            case "V":
                color = R.color.color_group_v;
                break;
            case "W":
                color = R.color.color_group_w;
                break;
            case "X":
                color = R.color.color_group_x;
                break;
            case "Y":
                color = R.color.color_group_y;
                break;
            case "Z":
                color = R.color.color_group_z;
                break;
        }
        bgShape.setColor(getResources().getColor(color));

        // The letter is shown even when it matched no color case.
        mTVGroupName.setText(firstLetter);

    }

}

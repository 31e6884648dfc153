/*
 * A bottom menu bar of five image buttons inflated from a layout. Each button click maps to a
 * fixed index from 0 to 4, stores it, refreshes the buttons' selected states and forwards the
 * index to the optional listener. The same path runs when code selects an index. A badge over the
 * bar shows a count and hides itself at zero.
 */
package com.pritabex.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritabex.R;

public class LDGridMenu extends LinearLayout {

    /**
     * Index of the last selection: 0 feed, 1 friend, 2 camera, 3 messages, 4 profile.
     */
    private int mSelectedIndex;

    public ImageButton ibFeed;
    public ImageButton ibFriend;
    public ImageButton ibCamera;
    public ImageButton ibMsg;
    public ImageButton ibProfile;

    /**
     * Set by the owner; while null, a selection only updates the buttons.
     */
    public CustomGridMenuListener listener;

    private FrameLayout flBadge;
    private TextView tvBadge;

    public interface CustomGridMenuListener {
        public void didSelectMenuByIndex(int idx);
    }

    public LDGridMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's children directly into this
        // LinearLayout.
        View view = inflater.inflate(R.layout.custom_menubar, this);

        initCustomGridMenu(view);

    }

    public void initCustomGridMenu(View view) {
        flBadge = view.findViewById(R.id.framelayout_badge);
        // Hidden until refreshShoeBoxCount receives a nonzero count.
        flBadge.setVisibility(View.INVISIBLE);
        tvBadge = view.findViewById(R.id.textview_badge);

        ibFeed = view.findViewById(R.id.ibFeed);
        ibFeed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMenuByIndex(0);
            }
        });
        ibFriend = view.findViewById(R.id.ibFriend);
        ibFriend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMenuByIndex(1);
            }
        });
        ibCamera = view.findViewById(R.id.ibPic);
        ibCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMenuByIndex(2);
            }
        });
        ibMsg = view.findViewById(R.id.ibMsg);
        ibMsg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMenuByIndex(3);
            }
        });
        ibProfile = view.findViewById(R.id.ibProfile);
        ibProfile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMenuByIndex(4);
            }
        });

    }

    /**
     * Same steps as a click, so the listener also fires for selections made in code; a listener
     * that calls back in here repeats the notification.
     */
    public void setSelectMenuByIndex(int idx) {
        mSelectedIndex = idx;
        updateMenu();
        if (listener != null) {
            listener.didSelectMenuByIndex(idx);
        }
    }

    private void selectMenuByIndex(int idx) {
        mSelectedIndex = idx;
        updateMenu();
        if (listener != null) {
            listener.didSelectMenuByIndex(idx);
        }
    }

    private void updateMenu() {
        // Index 2 (camera) and any out-of-range index fall to default, which leaves every selected
        // state as it was, so the previous tab stays highlighted.
        switch (mSelectedIndex) {
            case 0:
                ibFeed.setSelected(true);
                ibFriend.setSelected(false);
                ibMsg.setSelected(false);
                ibProfile.setSelected(false);
                break;
            case 1:
                ibFeed.setSelected(false);
                ibFriend.setSelected(true);
                ibMsg.setSelected(false);
                ibProfile.setSelected(false);
                break;
            case 3:
                ibFeed.setSelected(false);
                ibFriend.setSelected(false);
                ibMsg.setSelected(true);
                ibProfile.setSelected(false);
                break;
            case 4:
                ibFeed.setSelected(false);
                ibFriend.setSelected(false);
                ibMsg.setSelected(false);
                ibProfile.setSelected(true);
                break;
            default:
                break;

        }
    }

    public void refreshShoeBoxCount(int leftCount) {
        tvBadge.setText(String.format("%d", leftCount));
        // Only zero hides the badge; any other value, negatives included, shows it with that
        // number.
        if (leftCount == 0) {
            flBadge.setVisibility(INVISIBLE);
        } else {
            flBadge.setVisibility(View.VISIBLE);
        }
    }

}

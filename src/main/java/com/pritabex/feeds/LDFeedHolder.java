package com.pritabex.feeds;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.common.ui.LDRichTextView;
import com.pritabex.utils.LDAspectRatioImageView;
import com.todddavies.components.progressbar.ProgressWheel;

/**
 * Keeps the view lookups for one feed row so they are done once per inflated view.
 */
public class LDFeedHolder {
    public TextView 
    tvViewComments,
    tvName,
    tvTime,
    tvGroupMessage,
    tvLikeCount;
    public LDRichTextView
    tvFeedMessage;
    public ImageButton
    ibAddToShoebox,
    ibLike,
    ibComment;
    public ImageView 
    ivUser;
    public LDAspectRatioImageView
    ivFeed;
    public ProgressWheel
    pwLoad;
    public LinearLayout
    llParentComment,
    llComment;
    public ScrollView 
    svComment;
    /**
     * The view must come from a layout with these ids. Any id it lacks leaves that field null.
     */
    public LDFeedHolder(View view) {
        ivFeed = (LDAspectRatioImageView)view.findViewById(R.id.ivFeed);
        ivUser = (ImageView)view.findViewById(R.id.ivUser);
        tvName = (TextView)view.findViewById(R.id.tvUserName);
        tvTime = (TextView)view.findViewById(R.id.tvDateTime);
        tvFeedMessage = (LDRichTextView) view.findViewById(R.id.tvFeedMessage);
        pwLoad = (ProgressWheel)view.findViewById(R.id.pwLoad);
        llComment = (LinearLayout)view.findViewById(R.id.llComment);
        tvViewComments = (TextView)view.findViewById(R.id.tvViewComments);
        llParentComment = (LinearLayout)view.findViewById(R.id.llParentComment);
        ibComment = (ImageButton)view.findViewById(R.id.ibComment);
        ibLike = (ImageButton)view.findViewById(R.id.ibLike);
        tvGroupMessage = (TextView)view.findViewById(R.id.tvGroupMessage);
        ibAddToShoebox = (ImageButton)view.findViewById(R.id.ibAddShoeBox);
        tvLikeCount = (TextView)view.findViewById(R.id.tvLikeCount);
    }
}

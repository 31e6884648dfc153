/*
 * Holds the child views of one feed row, each looked up once by id in the constructor, so that
 * code filling the row can use the public fields instead of searching the layout again.
 */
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
     * The ids match the ones LDFeedDetailFragment looks up, so the given view must be inflated
     * from a layout that contains these ids. llParentComment is the only one extra here.
     */
    public LDFeedHolder(View view) {
        ivFeed = view.findViewById(R.id.ivFeed);
        ivUser = view.findViewById(R.id.ivUser);
        tvName = view.findViewById(R.id.tvUserName);
        tvTime = view.findViewById(R.id.tvDateTime);
        tvFeedMessage = view.findViewById(R.id.tvFeedMessage);
        pwLoad = view.findViewById(R.id.pwLoad);
        llComment = view.findViewById(R.id.llComment);
        tvViewComments = view.findViewById(R.id.tvViewComments);
        llParentComment = view.findViewById(R.id.llParentComment);
        ibComment = view.findViewById(R.id.ibComment);
        ibLike = view.findViewById(R.id.ibLike);
        tvGroupMessage = view.findViewById(R.id.tvGroupMessage);
        ibAddToShoebox = view.findViewById(R.id.ibAddShoeBox);
        tvLikeCount = view.findViewById(R.id.tvLikeCount);
    }
}

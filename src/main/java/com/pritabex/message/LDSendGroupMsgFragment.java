/*
 * Lets the user write a message to one group and send it. setGroupInfo must be called before the
 * view is created, since initUI puts mGroup's name into the title. The post button sends non-empty
 * text through addMessageToGroup with the current user's id and the group id, showing a progress
 * dialog meanwhile. When the request ends, the dialog is dismissed and the back stack is popped;
 * success also posts "tag_observer_refresh_feeds" on LDObservingService.
 */
package com.pritabex.message;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;
import com.pritabex.model.LDGroup;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDObservingService;
import com.pritabex.utils.LDUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;

public class LDSendGroupMsgFragment extends LDBaseContainerFragment {

    private ProgressDialog mPDSendMessage;

    private TextView mTVTitle;
    private ImageView mIVUser;
    private EditText mETMessage;
    private Button mBTSendMessage;

    private LDGroup mGroup;

    private DisplayImageOptions mOptions;

    public LDSendGroupMsgFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sendgroupmsg, container, false);
        initUI(view);
        return view;
    }

    private void initData() {
        // These options are passed to the avatar load at the end of initUI.
        mOptions = LDUtils.getDisplayImageOptions(this.getActivity(), R.drawable.ico_profile_large_placeholder);
    }

    private void sendMessageToGroup(String msg) {
        // The dialog is kept in a field so either callback can dismiss it, and both callbacks
        // check isShowing first.
        mPDSendMessage = ProgressDialog.show(this.getActivity(), null, getResources().getString(R.string.label_sendmessage));
        LDApiClient client = new LDApiClient();
        LDUserInfo curUser = LDUserInfo.getInstance(this.getActivity());

        client.addMessageToGroup(curUser.userId, mGroup.groupId, msg, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                LDObservingService.getInstance(getActivity()).postNotification("tag_observer_refresh_feeds", null);
                if(mPDSendMessage != null && mPDSendMessage.isShowing()) {
                    mPDSendMessage.dismiss();
                }
                // Both outcomes pop the back stack, so the screen closes whether or not the server
                // accepted the message.
                getFragmentManager().popBackStack();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(mPDSendMessage != null && mPDSendMessage.isShowing()) {
                    mPDSendMessage.dismiss();
                }
                getFragmentManager().popBackStack();
            }
        });
    }

    private void initUI(View view) {
        initData();

        mTVTitle = view.findViewById(R.id.tvTitle);
        mTVTitle.setText(String.format(getResources().getString(R.string.label_title_groupmsg), mGroup.groupName));

        mIVUser = view.findViewById(R.id.ivUser);
        mETMessage = view.findViewById(R.id.etMessage);
        mBTSendMessage = view.findViewById(R.id.btPost);
        mBTSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = mETMessage.getText().toString();
                // Only text with at least one character is sent, and text made only of spaces
                // still counts as non-empty.
                if(msg != null && !msg.equals("") && msg.length() != 0) {
                    sendMessageToGroup(msg);
                }
            }
        });

        LDUserInfo curUser = LDUserInfo.getInstance(this.getActivity());
        // The avatar shown is the current user's, not the group's, built from
        // URL_PROFILE_PICTURE_FORMAT and the user id.
        ImageLoader.getInstance().displayImage(String.format(LDApiClient.URL_PROFILE_PICTURE_FORMAT, curUser.userId), mIVUser, mOptions);

    }

    /**
     * The group is held by reference and used both for the title and, at send time, for its
     * groupId.
     */
    public void setGroupInfo(LDGroup group) {
        this.mGroup = group;
    }

}

/*
 * Collects a group name, asks the server to create that group for the current user, and returns to
 * the previous screen when the request succeeds. Views are inflated in onCreateView and wired in
 * initUI from onActivityCreated, so the click listener only runs once mETGroupName is bound.
 * createGroup shows a progress dialog and keeps it in a field so that either network callback can
 * dismiss it. A failed request shows a network error toast and leaves the user on this screen.
 */
package com.pritabex.friends;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;
import com.pritabex.common.ui.LDGroupIconView;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class LDCreateGroupFragment extends LDBaseContainerFragment {
    private View mVContent;
    private Button mBTNext;
    private EditText mETGroupName;
    private LDGroupIconView mIVGroupIconView;

    private ProgressDialog mPGCreateGroup;

    public interface OnGroupCreatedListener {
        public void onGroupCreated();
    }

    public LDCreateGroupFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mVContent = inflater.inflate(R.layout.fragment_creategroup, container, false);

        return mVContent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initUI();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    /**
     * Runs from onActivityCreated, after onCreateView has set mVContent, which every findViewById
     * here relies on.
     */
    private void initUI() {
        mBTNext = mVContent.findViewById(R.id.btNext);
        mBTNext.setOnClickListener(mCreateGroupClickListener);

        mETGroupName = mVContent.findViewById(R.id.etGroupName);

        mIVGroupIconView = mVContent.findViewById(R.id.ivGroup);

        // Every new group starts with the same green color resource; the user picks no color on
        // this screen.
        int new_group_color = R.color.color_green;
        mIVGroupIconView.setGroupIconColor(new_group_color);
    }

    private View.OnClickListener mCreateGroupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the length is checked, so a name of spaces such as "  " still starts a request,
            // while an empty field does nothing and shows no message.
            if (mETGroupName.getText().toString().length() != 0) {
                createGroup(mETGroupName.getText().toString());
            }
        }
    };

    private void createGroup(String group_name) {
        // Shown before the request starts and kept in a field because it is dismissed later, in
        // the response callbacks.
        mPGCreateGroup = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.label_creating_group));

        LDApiClient apiClient = new LDApiClient();
        LDUserInfo currentUserInfo = LDUserInfo.getInstance(getActivity());
        apiClient.createGroup(currentUserInfo.userId, group_name, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The dialog is dismissed before the isAdded check so it does not stay on screen
                // after the fragment has been detached.
                if (mPGCreateGroup != null && mPGCreateGroup.isShowing()) {
                    mPGCreateGroup.dismiss();
                }
                // Dropped when the fragment is detached (e.g. by a rotation), as getActivity() is null.
                if (!isAdded())
                    return;

                String result = new String(responseBody);

                if (result != null) {
                        // Leaves the screen through the activity's back handling, the same as the
                        // user pressing back; the response body is not parsed.
                        getActivity().onBackPressed();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                if (mPGCreateGroup != null && mPGCreateGroup.isShowing()) {
                    mPGCreateGroup.dismiss();
                }
                if (!isAdded())
                    return;

                // Every non-success response, whatever its status code, ends here with the same
                // generic network message.
                Toast.makeText(getActivity(), getResources().getString(R.string.label_error_network), Toast.LENGTH_LONG).show();
            }
        });
    }

}

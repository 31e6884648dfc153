/*
 * Gives the same message thread as a fragment: the friend id comes from the fragment arguments
 * instead of an intent. onCreateView inflates and keeps the root view, then onActivityCreated
 * builds the list, adapter and send button from that view and starts the first load. Loading
 * replaces the shared mMessages list from the server, marks the current user's messages and sorts
 * them by date; sending posts the typed text and reloads the thread on success. The hosting
 * activity supplies the context for dialogs, the keyboard service and user info.
 */
package com.pritabex.message;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;
import com.pritabex.model.LDMessage;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDSendPersonalMsgFragment extends LDBaseContainerFragment {

	/**
	 * Root view kept from onCreateView; every view lookup goes through it, so it must be set
	 * before initUI runs.
	 */
	private View mVContent;
	private ListView mLVMessage;
	private DisplayImageOptions options;
	private String friendId;
	/**
	 * Argument key the creator must set; getArguments() is read without a null check, so the
	 * fragment needs an arguments bundle holding this key.
	 */
	public static final String KEY_FRIENDID = "friendid";
	private Button sendMessageButton;

	static Random rand = new Random();
	static String sender;
	private ProgressDialog progressDialog;
	private ProgressDialog sendMessageProgressDialog;

	EditText mETMsg;
	BubbleListAdapter mAdapter;
	ArrayList<LDMessage> mMessages;;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mVContent = inflater.inflate(R.layout.fragment_sendmessage, container, false);
		return mVContent;
	}

	/**
	 * Runs after onCreateView, so mVContent already exists and getActivity() returns the host for
	 * dialogs and services.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUI();
	}

	private void initUI() {
		initData();
		mETMsg = mVContent.findViewById(R.id.text);
		mMessages = new ArrayList<LDMessage>();
		mAdapter = new BubbleListAdapter(getActivity(), mMessages);
		mAdapter.options = options;
		mLVMessage = mVContent.findViewById(R.id.lvMessage);
		mLVMessage.setAdapter(mAdapter);
		sendMessageButton = mVContent.findViewById(R.id.button_sendmessage);
		sendMessageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only exactly empty text is skipped; text made only of spaces still reaches the
				// server.
				if (!mETMsg.getText().toString().equals("")) {
					sendMessageToFriend();
				}
			}

		});

		loadMessage(true);

	}

	private void initData() {

		friendId = getArguments().getString(KEY_FRIENDID);

		options = LDUtils.getDisplayImageOptions(getActivity(), R.drawable.ico_profile_large_placeholder);
	}

	/**
	 * True opens the loading dialog for the first load; false is used after a send, where the send
	 * dialog already covers the wait.
	 */
	private void loadMessage(final boolean firstLoading) {

		if (firstLoading) {
			progressDialog = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.label_loadmessage));
		}
		final LDUserInfo userInfo = LDUserInfo.getInstance(getActivity());

		LDApiClient rest = new LDApiClient();
		rest.getMessagesForUser(userInfo.userId, friendId, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (sendMessageProgressDialog != null && sendMessageProgressDialog.isShowing()) {
					sendMessageProgressDialog.dismiss();
				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Clearing first means a malformed response ends with an empty list, and the
				// adapter is still refreshed below.
				mMessages.clear();

				String result = new String(responseBody);
				JSONArray records = null;
				try {
					records = new JSONArray(result);

					for (int i = 0; i < records.length(); i++) {
						JSONObject job = records.getJSONObject(i);
						LDMessage message = new LDMessage(job);
						// Sender id is compared with the logged-in user's id; the flag is set both
						// ways so every message has it explicitly.
						if (message.userId.equals(userInfo.userId)) {
							message.setMine(true);

						} else {
							message.setMine(false);

						}

						mMessages.add(message);
					}

					// Skipped when any record fails to parse; entries added before the failure
					// stay in the list unsorted.
					Collections.sort(mMessages, new CustomComparator());

				} catch (JSONException e) {
					e.printStackTrace();
				}

				mAdapter.notifyDataSetChanged();
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (sendMessageProgressDialog != null && sendMessageProgressDialog.isShowing()) {
					sendMessageProgressDialog.dismiss();
				}
				// Clearing the input here, on a load that succeeds, keeps typed text in place when
				// a send or reload fails.
				mETMsg.setText("");

			}

		});

	}

	/**
	 * Orders by messageDate ascending, oldest first; the stable Collections.sort keeps equal dates
	 * in server order, and each message needs a non-null date.
	 */
	public class CustomComparator implements Comparator<LDMessage> {
		@Override
		public int compare(LDMessage o1, LDMessage o2) {
			return o1.messageDate.compareTo(o2.messageDate);
		}
	}

	private void sendMessageToFriend() {

		sendMessageProgressDialog = ProgressDialog
				.show(getActivity(), null, getResources().getString(R.string.label_sendmessage));

		String msg = mETMsg.getText().toString();

		if (msg == null || msg.length() == 0) {
			return;
		}

		// Keyboard service comes from the host activity, since a fragment has no getSystemService
		// of its own.
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(mETMsg.getWindowToken(), 0);
		

		LDApiClient restServer = new LDApiClient();

		LDUserInfo aUser = LDUserInfo.getInstance(getActivity());
		restServer.sendMessageToPerson(aUser.userId, friendId, msg, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Only the send dialog is closed on failure; the list is left unchanged and the
				// typed text remains in the field.
				if (sendMessageProgressDialog != null && sendMessageProgressDialog.isShowing()) {
					sendMessageProgressDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// After sending, the whole thread is reloaded from the server instead of adding
				// the message locally. False keeps a second loading dialog from opening; the send
				// dialog is closed when the reload answers.
				loadMessage(false);
			}

		});
	}

}

/*
 * Shows the comments on one feed item, lets the user post a new comment and lets them delete their
 * own comments from a long-press context menu. The feed id, the feed owner's user id and the
 * editable flag come from intent extras that initData reads at the start of initUI, before the
 * views are built, the adapter is bound to the shared mCommentList and the first load starts. A
 * send or delete is an async API call whose success handler calls loadCommentList(false). That
 * call refills mCommentList in place, refreshes the adapter and title, dismisses the progress
 * dialog and posts refresh notifications. mSelectedRow carries the long-pressed position from the
 * item listener to the context menu handler.
 */
package com.pritabex.feeds;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.common.ui.LDCommonActivity;
import com.pritabex.model.LDComment;
import com.pritabex.model.LDNotify;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDObservingService;
import com.pritabex.utils.LDUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDCommentListActivity extends LDCommonActivity{
	private ListView mLVComment;
	private EditText mETComment;
	private Button mBTSendComment;
	private LDCommentListAdapter mCommentListAdapter;
	private DisplayImageOptions mOptions;
	private long mFeedId;
	private TextView mTVTitle;
	private String mUserId;
	/**
	 * The same list instance is handed to the adapter in initUI, so it is cleared and refilled in
	 * place rather than reassigned; a new list would leave the adapter showing the old one.
	 */
	private ArrayList<LDComment> mCommentList = new ArrayList<LDComment> ();
	private RelativeLayout mRLProgress;
	private ProgressDialog mProgressDialog;
	/**
	 * Set by the long-click listener only for rows whose comment belongs to the current user, then
	 * read by onContextItemSelected when the delete item is chosen.
	 */
	private int mSelectedRow;
	private ProgressWheel mPWProgress;
	/**
	 * When true, initUI asks for the soft keyboard on the comment field as the screen opens.
	 */
	private boolean mEditable;
	
	/**
	 * Extra keys read in initData; a missing key yields the Bundle defaults of 0, null and false.
	 */
	public static final String KEY_FEEDID = "key_feedid";
	public static final String KEY_USERID = "key_userid";
	public static final String KEY_EDITABLE = "key_editable";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commentlist);
		
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Id 1001 is the value onContextItemSelected matches to run deleteComment.
		menu.add(0, 1001, 0, getResources().getString(R.string.menu_string_delete));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returning true marks the item as handled; unknown ids fall through to the superclass.
		switch (item.getItemId()) {
		
		case 1001:
				deleteComment(mSelectedRow);
			break;
		case 1002:
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Must run before the adapter is created and before loadCommentList, because both mOptions and
	 * mFeedId are used there.
	 */
	private void initData()
	{
		mOptions = LDUtils.getDisplayImageOptions(LDCommentListActivity.this, R.drawable.ico_profile_large_placeholder);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mFeedId = bundle.getLong(KEY_FEEDID);
		mUserId = bundle.getString(KEY_USERID);
		mEditable = bundle.getBoolean(KEY_EDITABLE);
	}
	
	/**
	 * Shows a blocking dialog and deletes the comment at pos for the current user. On success the
	 * list is reloaded, and that reload closes the dialog. On failure the dialog is only dismissed
	 * and the list stays as it was.
	 */
	private void deleteComment(int pos)
	{
		mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.label_deletecomment));
		LDComment comment = mCommentList.get(pos);
		LDUserInfo userInfo = LDUserInfo.getInstance(LDCommentListActivity.this);
		LDApiClient apiClient = new LDApiClient();
		apiClient.deleteCommentByCommentId(userInfo.userId, comment.commentId, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int rspCode, Header[] headers, byte[] response) {
				loadCommentList(false);
			}
			
			@Override
			public void onFailure(int rspCode, Header[] headers,
					byte[] responseByte, Throwable error) {
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			}
		});
	}
	
	/**
	 * Empty text returns before any request is made. Otherwise the keyboard is hidden and the
	 * comment is posted for mFeedId. On success the reload clears the field and closes the dialog;
	 * on failure the typed text is kept.
	 */
	private void sendComment()
	{
		String strComment = mETComment.getText().toString();
		if (strComment == null || strComment.length() == 0)
			return;
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mETComment.getWindowToken(),0);
		mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.label_sendingcomment));
		LDUserInfo userInfo = LDUserInfo.getInstance(LDCommentListActivity.this);
		LDApiClient apiClient = new LDApiClient();
		apiClient.addCommentByContentId(userInfo.userId, mFeedId, strComment, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int rspCode, Header[] headers, byte[] response) {
				loadCommentList(false);
			}
			
			@Override
			public void onFailure(int rspCode, Header[] headers,
					byte[] responseByte, Throwable error) {
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			}
		});
	}
	/**
	 * With isFirstLoading true the inline progress wheel is shown and no refresh notifications are
	 * posted. Reloads after a send or delete pass false, skip the wheel, rely on the open
	 * ProgressDialog and notify other screens afterwards.
	 */
	private void loadCommentList(final boolean isFirstLoading)
	{
		if (isFirstLoading)
		{
			mRLProgress.setVisibility(View.VISIBLE);
			mPWProgress.setVisibility(View.VISIBLE);
			mPWProgress.spin();
		}
		LDApiClient apiClient = new LDApiClient();
		LDUserInfo userInfo = LDUserInfo.getInstance(LDCommentListActivity.this);
		apiClient.getCommentByContentId(userInfo.userId, mFeedId, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int rspCode, Header[] headers, byte[] response) {
				String responseStr = new String (response);
				if (responseStr != null)
				{
					try {
						// The list is cleared before parsing. If element 2 of a three-element
						// array is not an object, getJSONObject throws and the list keeps only the
						// 2 comments parsed before it; the title then shows 2.
						mCommentList.clear();
						JSONArray commentArray = new JSONArray(responseStr);
						for (int i=0;i<commentArray.length();i++)
						{
							JSONObject commentObj = commentArray.getJSONObject(i);
							LDComment comment = new LDComment (commentObj);
							mCommentList.add(comment);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Controls are re-enabled and the wheel hidden whether or not parsing succeeded.
				mBTSendComment.setEnabled(true);
				mETComment.setEnabled(true);
				mRLProgress.setVisibility(View.INVISIBLE);
				mPWProgress.setVisibility(View.INVISIBLE);
				mCommentListAdapter.notifyDataSetChanged();
				// Clears the input after every successful load, the first one included.
				mETComment.setText("");
				// The title shows the current count, e.g. a five-element response formats 5 into
				// the label_comments string.
				mTVTitle.setText(String.format(getResources().getString(R.string.label_comments), mCommentList.size()));
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				
				if (!isFirstLoading)
					updateFeedInFeedList();
			}
			
			@Override
			public void onFailure(int rspCode, Header[] headers,
					byte[] responseByte, Throwable error) {
				mRLProgress.setVisibility(View.INVISIBLE);
				mPWProgress.setVisibility(View.INVISIBLE);
				mBTSendComment.setEnabled(true);
				mETComment.setEnabled(true);
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			}
		});
	}
	/**
	 * Tells feed observers to refresh the item with mFeedId. When the feed owner from the extras
	 * is the logged-in user, the same notification also goes to profile observers.
	 */
	private void updateFeedInFeedList()
	{
		LDUserInfo userInfo = LDUserInfo.getInstance(LDCommentListActivity.this);
		LDObservingService observer = LDObservingService.getInstance(LDCommentListActivity.this);
		LDNotify notify = new LDNotify ();
		notify.msgType = "tag_notify_feed_refresh";
		notify.data = mFeedId;
		observer.postNotification("tag_observer_refresh_feeds", notify);
		if (mUserId.equals(userInfo.userId))
			observer.postNotification("tag_observer_refresh_profile", notify);
	}
	/**
	 * initData runs first, so mOptions is ready before it is copied into the adapter and mFeedId
	 * is set before loadCommentList sends it.
	 */
	@Override
	protected void initUI() {
		initData();
		mTVTitle = findViewById(R.id.tvTitle);
		mTVTitle.setText(String.format(getResources().getString(R.string.label_comments), mCommentList.size()));
		mRLProgress = findViewById(R.id.rlProgress);
		mPWProgress = findViewById(R.id.pwLoadComment);
		mLVComment = findViewById(R.id.lvComments);
		mLVComment.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		mCommentListAdapter = new LDCommentListAdapter(this, R.layout.listitem_comment, mCommentList);
		// Set before setAdapter so the first rows drawn already use the placeholder options.
		mCommentListAdapter.mOptions = mOptions;
		mLVComment.setAdapter(mCommentListAdapter);
		mLVComment.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				LDComment comment = mCommentList.get(pos);
				LDUserInfo userInfo = LDUserInfo.getInstance(LDCommentListActivity.this);
				// Only the author of a comment gets the delete menu
				if (comment.userId.equals(userInfo.userId))
				{
					mSelectedRow = pos;
					// The list is registered or unregistered on each long press, so the delete
					// menu appears only for the current user's own comments.
					LDCommentListActivity.this.registerForContextMenu(parent);
				}
				else
					LDCommentListActivity.this.unregisterForContextMenu(parent);
				// Returning false leaves the long press unhandled, which lets the ListView go on
				// to open the context menu if it is registered.
				return false;
			}
			
		});
		mCommentListAdapter.notifyDataSetChanged();
		
		mBTSendComment = findViewById(R.id.btSendComment);
		mBTSendComment.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				sendComment();
			}
		});
		
		mETComment = findViewById(R.id.etComment);
		if (mEditable)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// SHOW_IMPLICIT requests the keyboard without forcing it.
			imm.showSoftInput(mETComment, InputMethodManager.SHOW_IMPLICIT);
		}
		// The first load uses the inline wheel and skips refresh notifications.
		loadCommentList(true);
	}
	@Override
	public boolean supportOffline() {
		return false;
	}
}

/*
 * Shows one of two onboarding panels, shoebox or add-photo, based on a current action index kept
 * by the application object. The starting index comes from the "actionindex" extra.
 * showActionViewByIndex shows the matching panel, or at INDEX_ACTION_DONE saves done and moves on
 * to the main screen. The skip buttons, a successful camera result and notifications under
 * "tag_observer_refresh_action" each update the stored index before the screen is redrawn from it.
 */
package com.pritabex.operator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.pritabex.LDKonectaApp;
import com.pritabex.LDMainActivity;
import com.pritabex.R;
import com.pritabex.camera.LDTakePictureActivity;
import com.pritabex.common.ui.LDCommonActivity;
import com.pritabex.model.LDCommon;
import com.pritabex.utils.LDObservingService;

import java.util.Observable;
import java.util.Observer;

public class LDNewActionActivity extends LDCommonActivity implements Observer {
	/**
	 * Request code for the camera screen; only a RESULT_OK answer with this code marks onboarding
	 * done.
	 */
	private static final int REQUEST_ADDPHOTO = 1000;
	/**
	 * Notification values that update acts on; any other value leaves the stored index unchanged.
	 */
	private static final String KEY_ACTION_PHOTO = "photo";
	private static final String KEY_ACTION_SHOEBOX = "shoebox";
	private static final String KEY_ACTIONINDEX = "actionindex";

	private RelativeLayout mRLAddPhoto;
	private RelativeLayout mRLShoebox;

	private ImageButton mIBAddPhoto;
	private Button mBTSkipPhoto;
	private Button mBTSkipShoebox;

	private int mActionIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newaction);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera screen leaves the stored index as it was and the photo panel still
		// visible.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_ADDPHOTO) {
				LDKonectaApp myapp = (LDKonectaApp) getApplicationContext();
				myapp.saveCurrentActionIndex(this, LDCommon.INDEX_ACTION_DONE);
				showMainActivity();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen.
	}

	/**
	 * Registers this activity with the shared observing service under the refresh tag; update is
	 * the method that receives those notifications.
	 */
	private void initObserver() {
		LDObservingService observingService = LDObservingService
				.getInstance(this);
		observingService.addObserver("tag_observer_refresh_action", this);
	}

	private void initData() {
		Intent intent = getIntent();
		// Defaults to INDEX_ACTION_ADDSHOEBOX when the extras bundle has no "actionindex" entry.
		mActionIndex = intent.getExtras().getInt(KEY_ACTIONINDEX, LDCommon.INDEX_ACTION_ADDSHOEBOX);
	}

	/**
	 * Any index other than the three handled ones leaves both panels as they are.
	 */
	private void showActionViewByIndex(int actionIndex) {
		if (actionIndex == LDCommon.INDEX_ACTION_ADDPHOTO) {
			mRLAddPhoto.setVisibility(View.VISIBLE);
			mRLShoebox.setVisibility(View.GONE);
		} else if (actionIndex == LDCommon.INDEX_ACTION_ADDSHOEBOX) {
			mRLAddPhoto.setVisibility(View.GONE);
			mRLShoebox.setVisibility(View.VISIBLE);
		} else if (actionIndex == LDCommon.INDEX_ACTION_DONE) {
			LDKonectaApp myapp = (LDKonectaApp) getApplicationContext();
			myapp.saveCurrentActionIndex(this, LDCommon.INDEX_ACTION_DONE);
			showMainActivity();
		}
	}

	private void showTakePhotoActivity() {
		Intent intent = new Intent(this, LDTakePictureActivity.class);
		startActivityForResult(intent, REQUEST_ADDPHOTO);
	}

	private void showMainActivity() {
		Intent intent = new Intent(this, LDMainActivity.class);
		startActivity(intent);
		this.finish();
	}

	@Override
	protected void initUI() {
		
		initObserver();
		
		initData();

		mIBAddPhoto = findViewById(R.id.ibActionCamera);
		mIBAddPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				showTakePhotoActivity();
			}
		});

		mBTSkipPhoto = findViewById(R.id.btSkipPhoto);
		mBTSkipPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LDKonectaApp myapp = (LDKonectaApp) getApplication();
				// Skipping the photo saves done and reads it back, so showActionViewByIndex leaves
				// for the main screen.
				myapp.saveCurrentActionIndex(LDNewActionActivity.this, LDCommon.INDEX_ACTION_DONE);
				int index = myapp.getCurrentActionIndex(LDNewActionActivity.this);
				showActionViewByIndex(index);
			}
		});

		mBTSkipShoebox = findViewById(R.id.btSkipShoebox);
		mBTSkipShoebox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LDKonectaApp myapp = (LDKonectaApp) getApplication();
				// Skipping the shoebox moves the stored index to the photo step; the redraw then
				// hides the shoebox panel and shows the photo panel.
				myapp.saveCurrentActionIndex(LDNewActionActivity.this, LDCommon.INDEX_ACTION_ADDPHOTO);
				int index = myapp.getCurrentActionIndex(LDNewActionActivity.this);
				showActionViewByIndex(index);
			}
		});

		// Found before the showActionViewByIndex call below, which needs both panels; the skip
		// handlers above only run later, on a click.
		mRLAddPhoto = findViewById(R.id.rlAddPhoto);
		mRLShoebox = findViewById(R.id.rlShoebox);

		showActionViewByIndex(mActionIndex);
	}

	@Override
	public boolean supportOffline() {
		return false;
	}

	@Override
	public void update(Observable observable, Object data) {
		LDKonectaApp myapp = (LDKonectaApp) getApplication();
		String value = data.toString();

		int index = myapp.getCurrentActionIndex(this);
		if (index != LDCommon.INDEX_ACTION_DONE) {
			if (value.equals(KEY_ACTION_PHOTO)) {
				myapp.saveCurrentActionIndex(this, LDCommon.INDEX_ACTION_ADDSHOEBOX);
			} else if (value.equals(KEY_ACTION_SHOEBOX)) {
				myapp.saveCurrentActionIndex(this, LDCommon.INDEX_ACTION_DONE);
			}

			index = myapp.getCurrentActionIndex(this);
			showActionViewByIndex(index);
		}
	}
}

/*
 * Profile-photo screen that hosts the crop-picture camera fragment and passes it the "fromlogin"
 * flag from its intent. In sign-up mode Back is ignored, and an accepted result opens the
 * add-friends screen before this screen closes.
 */
package com.pritabex.operator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pritabex.R;
import com.pritabex.camera.LDCropPictureCameraFragment;

public class LDTakeProfilePhotoActivity extends Activity {

	private LDCropPictureCameraFragment fragment;
	public static final int REQUEST_CODE = 1000;
	private boolean fromLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registerwithfb);
		initUI();
	}

	@Override
	public void onBackPressed () {
		// In sign-up mode Back cannot return to the sign-up screen.
		if (!fromLogin) {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (fragment != null) {
			// The fragment's timer is stopped when this screen is destroyed, before the reference
			// is dropped.
			fragment.stopTimer();
			fragment = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE) {
			// A cancelled child screen restarts the timer. RESULT_OK closes this screen as well,
			// going on to add friends when opened from sign-up.
			if (resultCode == RESULT_CANCELED) {
				if (fragment != null) 
					fragment.startTimer();
			} else if (resultCode == RESULT_OK) {
				if (fromLogin)
					showAddFriendsActivity();
				finish();
			}
		}
	}
	
	private void initUI() {
		fragment = LDCropPictureCameraFragment.newInstance(true);
		//get extra from intent
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Defaults to false. Without the extra, Back works and an accepted result only closes
			// this screen.
			fromLogin = extras.getBoolean("fromlogin", false);
			
			//put extra into fragment
			Bundle args = fragment.getArguments();
			args.putBoolean("fromlogin", fromLogin);
			fragment.setArguments(args);
		}
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}
	
	public void showAddFriendsActivity(){
		Intent intent = new Intent(this, LDAddFriendsActivity.class);
		intent.putExtra("nextbutton_disable", false);
		startActivity(intent);
	}
}

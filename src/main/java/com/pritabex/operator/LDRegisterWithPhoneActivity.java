/*
 * Sign-up screen that registers a user by phone number: it checks that phone, first name, last
 * name and password are filled in, reads the current GPS position and the app's registration id,
 * and posts them with the chosen gender through the API client. The GPS client is connected in
 * onStart and disconnected in onStop, and registerUser reads the position from that same singleton
 * when the button is pressed. A progress dialog covers the request. On a JSON reply without an
 * "error" key, the returned user record is saved and the profile-photo screen opens in sign-up
 * mode.
 */
package com.pritabex.operator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.pritabex.LDKonectaApp;
import com.pritabex.R;
import com.pritabex.common.ui.LDCommonActivity;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDGPSClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LDRegisterWithPhoneActivity extends LDCommonActivity {
	
	private Button mBTRegister;
	private EditText mETPhone;
	private EditText mETFirstName;
	private EditText mETLastName;
	private EditText mETPassword;
	
	/**
	 * Shared between registerUser, which shows it, and both response callbacks, which dismiss it
	 * only if it is still showing.
	 */
	ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registerwithphone);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The GPS connection lasts only while the screen is started, and registerUser reads
		// latitude and longitude from this same singleton.
		LDGPSClient gpsClient = LDGPSClient.getInstance(this);
    	gpsClient.connect();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		LDGPSClient gpsClient = LDGPSClient.getInstance(this);
    	gpsClient.disconnect();
	}

	@Override
	protected void initUI() {
		mBTRegister = findViewById(R.id.btRegister);
		mBTRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				registerUser();
			}
		});
		mETPhone = findViewById(R.id.etPhone);
		mETFirstName = findViewById(R.id.etFirstName);
		mETLastName = findViewById(R.id.etLastName);
		mETPassword = findViewById(R.id.etPassword);
		
		// Fills in the phone field with the SIM's line number when the telephony service reports
		// one. The service is queried twice, once for the check and once for the value.
		if (getRegisteredPhone() != null)
			mETPhone.setText(getRegisteredPhone());
	}

	@Override
	public boolean supportOffline() {
		return false;
	}
	
	private void showTakeProfilePictureActivity(){
		Intent intent = new Intent(this, LDTakeProfilePhotoActivity.class);
		// The "fromlogin" flag makes the photo screen ignore Back and open the add-friends screen
		// after an accepted result.
		intent.putExtra("fromlogin", true);
		startActivity(intent);
	}
	
	private boolean checkValidation() {
		//check when user not enter data into phone field
		String phone = mETPhone.getText().toString();
		// A phone of exactly "0" is rejected like an empty one. All fields are only checked for
		// emptiness, so a single space passes.
		if (phone == null || phone.equals("0") || phone.length() == 0)
			return false;
		
		//check when user not enter data into firstname field
		String firstname = mETFirstName.getText().toString();
		if (firstname == null || firstname.equals("") || firstname.length() == 0)
			return false;
		
		//check when user not enter data into lastname field
		String lastname = mETLastName.getText().toString();
		if (lastname == null || lastname.equals("") || lastname.length() == 0)
			return false;
		
		//check when user not enter data into password field
		String password = mETPassword.getText().toString();
		if (password == null || password.equals("") || password.length() == 0)
			return false;
		
		return true;
	}
	
	private void registerUser () {
		//in case, user not fill all neccessary information
		if (checkValidation() == false) {
			Toast.makeText(
					LDRegisterWithPhoneActivity.this,
					getResources().getString(R.string.toast_fill_signupinfo),
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		String phone = mETPhone.getText().toString();
		String firstname = mETFirstName.getText().toString();
		String lastname = mETLastName.getText().toString();
		String password = mETPassword.getText().toString();
		
		LDKonectaApp appState = (LDKonectaApp) getApplication();
		LDApiClient apiClient = new LDApiClient();
		
		// Gender stays an empty string when neither radio button is checked, because
		// getCheckedRadioButtonId then returns -1 and matches no case.
		String gender = "";
		RadioGroup rgGender = findViewById(R.id.rgGender);
    	int selectedId = rgGender.getCheckedRadioButtonId();
    	switch (selectedId) {
	    	case R.id.rbGenderMale:
	    		gender = "male";
	    		break;
	    	case R.id.rbGenderFemale:
	    		gender = "female";
	    		break;
    	}
		
		// Kept in a field so the asynchronous callbacks can close it.
		mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.label_registering));
		LDGPSClient gpsClient = LDGPSClient.getInstance(this);
		double latitude = gpsClient.getLatitude();
		double longitude = gpsClient.getLongitude();
		
		// The registration id is read from the application object and passed as it is.
		apiClient.registerWithPhone(phone, firstname, lastname, password, gender, latitude, longitude, appState.registrationId, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// On a network or HTTP failure the dialog is closed and the sign-up error is shown.
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				Toast.makeText(
						LDRegisterWithPhoneActivity.this,
						getResources().getString(R.string.toast_error_register),
						Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				
				// Decoded with the platform default charset. A reply that is a JSON object with an
				// "error" key counts as a failed sign-up even though the HTTP call succeeded.
				String strResponse = new String(responseBody);
				try {
					JSONObject jsonResponse = new JSONObject(strResponse);
					if (jsonResponse.has("error")) {
						Toast.makeText(
								LDRegisterWithPhoneActivity.this,
								getResources().getString(R.string.toast_error_register),
								Toast.LENGTH_LONG).show();
					} else {
						// Built from the whole reply object and saved before the photo screen
						// starts. This screen is not finished, so it stays on the back stack.
						LDUserInfo userInfo = new LDUserInfo(jsonResponse);
    					userInfo.saveUserInfo(LDRegisterWithPhoneActivity.this);
    					showTakeProfilePictureActivity();
					}
				} catch (JSONException e) {
					// A reply that is not a JSON object shows the sign-up error, and the user stays on
					// this screen.
					e.printStackTrace();
					Toast.makeText(
							LDRegisterWithPhoneActivity.this,
							getResources().getString(R.string.toast_error_register),
							Toast.LENGTH_LONG).show();
				}
				
			}
		});
	}
	
	private String getRegisteredPhone () {
		TelephonyManager tMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns null when the number is unknown, and in that case initUI leaves the field empty.
		return tMgr.getLine1Number();
	}
}

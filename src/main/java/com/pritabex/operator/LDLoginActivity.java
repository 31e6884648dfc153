/*
 * Logs a user in with a phone number and a password. initUI attaches the button; checkValidation
 * rejects an empty field with a toast; login posts both values through LDApiClient behind a
 * progress dialog. An answer that parses as JSON and has no false "success" flag is stored as the
 * current LDUserInfo, and then the main screen replaces this one. Every other outcome keeps the
 * user here with an error toast.
 */
package com.pritabex.operator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pritabex.LDMainActivity;
import com.pritabex.R;
import com.pritabex.common.ui.LDCommonActivity;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LDLoginActivity extends LDCommonActivity {
	private EditText mETPhone;
	private EditText mETPassword;

	private Button mBTLogin;

	/**
	 * Shown while the request runs; both callbacks dismiss it only if it is still showing, which
	 * also covers a dialog the user has already cancelled.
	 */
	private ProgressDialog mPGLogging;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void initUI() {
		mETPhone = findViewById(R.id.etPhone);
		mETPassword = findViewById(R.id.etPassword);
		mBTLogin = findViewById(R.id.btLogin);
		mBTLogin.setOnClickListener(mBTLoginClickListener);
	}

	@Override
	public boolean supportOffline() {
		return false;
	}

	/**
	 * Built as a field initializer, so the listener already exists when initUI attaches it.
	 */
	private View.OnClickListener mBTLoginClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!checkValidation()) {
				Toast.makeText(LDLoginActivity.this,
						R.string.toast_fill_logininfo, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			login();
		}
	};

	/**
	 * Both fields must be non-empty; whitespace counts as content, so a field holding only spaces
	 * passes.
	 */
	private boolean checkValidation() {
		String phoneNum = mETPhone.getText().toString();
		if (phoneNum == null || phoneNum.length() == 0)
			return false;

		String password = mETPassword.getText().toString();
		if (password == null || password.length() == 0)
			return false;

		return true;
	}

	private void login() {
		String phoneNum = mETPhone.getText().toString();
		String password = mETPassword.getText().toString();

		LDApiClient client = new LDApiClient();

		// The final true lets the user cancel the dialog. Cancelling only hides it; the request
		// goes on and its callbacks still run.
		mPGLogging = ProgressDialog.show(this, null, getResources()
				.getString(R.string.label_logining), true, true);
		client.login(phoneNum, password, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				if (mPGLogging != null && mPGLogging.isShowing()) {
					mPGLogging.dismiss();
				}

				String responseStr = new String(response);
				JSONObject responseObj;
				try {
					responseObj = new JSONObject(responseStr);

					// A missing "success" key counts as success; only an explicit false stops
					// here. Example: {"success":false} shows the login error, while
					// {"success":true,...} or a body without the key is stored as the user.
					if (responseObj.has("success")) {
						boolean success = responseObj.getBoolean("success");
						if (!success) {
							Toast.makeText(
									LDLoginActivity.this,
									getResources().getString(
											R.string.toast_error_login),
									Toast.LENGTH_LONG).show();
							return;
						}
					}

					LDUserInfo userInfo = new LDUserInfo(responseObj);
					userInfo.saveUserInfo(LDLoginActivity.this);

					showMainActivity();
				} catch (JSONException e) {
					// On a parse error the login error is shown, and the user stays on the login screen.
					e.printStackTrace();
					Toast.makeText(
							LDLoginActivity.this,
							getResources().getString(
									R.string.toast_error_login),
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				if (mPGLogging != null && mPGLogging.isShowing()) {
					mPGLogging.dismiss();
				}
				Toast.makeText(
						LDLoginActivity.this,
						getResources().getString(
								R.string.label_error_network),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * finish() drops the login screen so back from the main screen does not return to it; unlike
	 * the home screen, no task flags are set.
	 */
	private void showMainActivity() {
		Intent intent = new Intent(this, LDMainActivity.class);
		intent.putExtra("firstrunning", false);
		startActivity(intent);
		this.finish();
	}
}

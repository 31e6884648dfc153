/*
 * Presents the entry screen for a visitor with no stored user id: four intro panels that rotate on
 * a timer, plus buttons for phone login, phone registration and Facebook login. The Facebook path
 * runs ensureOpenSession and then onActivityResult, which may ask once for publish permissions.
 * onSessionStateChanged then calls fetchUserInfo, and registerUser sends the Graph user id, the
 * access token, the phone number and GPS coordinates to the server. It stores the returned user
 * and opens the profile-photo screen. When a user id is already stored, initUI skips all of this
 * and forwards to the pending onboarding action or to the main screen.
 */
package com.pritabex.operator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.pritabex.LDKonectaApp;
import com.pritabex.LDMainActivity;
import com.pritabex.R;
import com.pritabex.common.ui.LDCommonActivity;
import com.pritabex.model.LDCommon;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDGPSClient;
import com.pritabex.utils.LDGPSTracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LDHomeActivity extends LDCommonActivity {
	/**
	 * Created only in initData, that is only when no user is stored; it forwards every Facebook
	 * session state change to onSessionStateChanged.
	 */
	private UiLifecycleHelper mLifecycleHelper;

	private Button mBTLogin;
	private Button mBTLoginWithFB;
	private Button mBTRegisterWithPhone;

	/**
	 * Attached to the publish-permission request so that onActivityResult can tell its answer
	 * apart from the first login result.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 1000;
	/**
	 * Read permissions asked for whenever ensureOpenSession opens the Facebook session.
	 */
	private static final List<String> PERMISSIONS = new ArrayList<String>() {
		private static final long serialVersionUID = -3410079434702836859L;

		{
			add("user_friends");
			add("public_profile");
		}
	};

	/**
	 * onActivityResult asks for these unless isSubsetOf finds both already granted on the open
	 * session.
	 */
	private static final List<String> PERMISSIONS_PUBLISH = new ArrayList<String>() {
		private static final long serialVersionUID = 7218215354864972435L;

		{
			add("publish_actions");
			add("publish_stream");
		}
	};

	private RelativeLayout mRLFirstIntro;
	private RelativeLayout mRLSecondIntro;
	private RelativeLayout mRLThirdIntro;
	private RelativeLayout mRLFourthIntro;

	private ProgressDialog mProgressDialog;

	private Timer mTimer;
	/**
	 * Index of the panel that slides out on the next timer tick; it cycles 0, 1, 2, 3 and then
	 * wraps back to 0.
	 */
	private int introViewIndex = 0;

	private boolean pendingPublishReauthorization = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		// With a stored user id, initUI forwards elsewhere, so the Facebook lifecycle helper is
		// only set up for a visitor who may log in here.
		if (!checkExistUserInfo()) {
			initData(savedInstanceState);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The shared GPS client is connected while the screen is visible and disconnected again in
		// onStop.
		LDGPSClient gpsClient = LDGPSClient.getInstance(this);
		gpsClient.connect();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reports an app activation to Facebook app events on every resume.
		AppEventsLogger.activateApp(this);

		// onPause cancels and nulls the timer, so resuming restarts the intro rotation with a
		// fresh Timer. Only the intro screen has panels to rotate.
		if (mTimer == null && mRLFirstIntro != null) {
			initTimer();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// A cancelled java.util.Timer cannot take new tasks, so the field is nulled and a fresh
		// Timer is built when rotation restarts.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The Facebook SDK processes the result first, so the session state read just below
		// already reflects this login or permission answer.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);

		Session session = Session.getActiveSession();
		// This is the answer to the publish-permission request made below. An opened session then
		// goes on to fetch the user, as does a login whose session needs no publish request.
		if (requestCode == REAUTH_ACTIVITY_CODE) {
			onSessionStateChanged(session, session.getState(), null);
		} else if (session != null && session.isOpened()) {
			List<String> permissions = session.getPermissions();
			// Publish permissions are requested at most once per activity instance. The flag is
			// only ever set, never cleared, so further results fetch the user here.
			if (!isSubsetOf(PERMISSIONS_PUBLISH, permissions)) {
				if (pendingPublishReauthorization) {
					onSessionStateChanged(session, session.getState(), null);
					return;
				}
				pendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
						this, PERMISSIONS_PUBLISH);
				newPermissionsRequest.setRequestCode(REAUTH_ACTIVITY_CODE);
				newPermissionsRequest
						.setCallback(new Session.StatusCallback() {
							@Override
							public void call(Session session,
									SessionState state, Exception exception) {
							}
						});

				session.requestNewPublishPermissions(newPermissionsRequest);
			} else {
				onSessionStateChanged(session, session.getState(), null);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LDGPSClient gpsClient = LDGPSClient.getInstance(this);
		gpsClient.disconnect();
	}

	/**
	 * True only when the stored LDUserInfo holds a userId that is neither null nor empty; onCreate
	 * and initUI both use it to choose between the intro and forwarding on.
	 */
	private boolean checkExistUserInfo() {
		LDUserInfo userInfo = LDUserInfo.getInstance(this);

		if (userInfo.userId != null && !userInfo.userId.equals("")) {
			return true;
		}

		return false;
	}

	/**
	 * Builds the helper with a callback that sends each session state change to
	 * onSessionStateChanged, and hands it the saved state.
	 */
	private void initData(Bundle savedInstanceState) {
		mLifecycleHelper = new UiLifecycleHelper(this,
				new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						onSessionStateChanged(session, state, exception);
					}
				});
		mLifecycleHelper.onCreate(savedInstanceState);
	}

	/**
	 * Any earlier Timer is cancelled first so two rotations never run at once. The first tick
	 * comes after 1000 ms and later ticks every 5000 ms. The task runs on the Timer's background
	 * thread, so the view work is posted with runOnUiThread.
	 */
	private void initTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d("schedule", "schedule");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Stuff that updates the UI
						showIntroAnimation(introViewIndex);

						// Example: successive ticks pass 0, 1, 2 and 3; the wrap makes the fifth
						// tick pass 0 again, moving the first panel out and the second in.
						introViewIndex++;

						if (introViewIndex == 4) {
							introViewIndex = 0;
						}
					}
				});
			}
		}, 1000, 5000);
	}

	/**
	 * Opens the active Facebook session with the read permissions. If no session is open, the
	 * callback is empty and false is returned, so the follow-up happens in onActivityResult. If a
	 * session is already open, the callback forwards state changes to onSessionStateChanged and
	 * true is returned. The click handler in initUI ignores the return value.
	 */
	private boolean ensureOpenSession() {
		boolean retVal = true;
		if (Session.getActiveSession() == null
				|| !Session.getActiveSession().isOpened()) {
			Session.openActiveSession(this, true, PERMISSIONS,
					new Session.StatusCallback() {
						// callback when session changes state
						@Override
						public void call(Session session, SessionState state,
								Exception exception) {
						}
					});
			retVal = false;
		} else {
			Session.openActiveSession(this, true, PERMISSIONS,
					new Session.StatusCallback() {
						@Override
						public void call(Session session, SessionState state,
								Exception exception) {
							onSessionStateChanged(session, state, exception);
						}
					});
		}
		return retVal;
	}

	private void onSessionStateChanged(final Session session,
			SessionState state, Exception exception) {
		// Only an opened state leads anywhere; every other state, and any exception, is ignored.
		if (state.isOpened()) {
			fetchUserInfo(session);
		}
	}

	/**
	 * True when every item of subset is found in superset; an empty subset gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows the loading dialog and then asks the Graph API for the current user without blocking.
	 * On success the dialog stays up through registerUser, whose server callbacks hide it. A null
	 * user, or a response whose request carries a different session than the one asked for, hides
	 * it at once.
	 */
	private void fetchUserInfo(final Session session) {

		showProgress(true);
		Request request = Request.newMeRequest(session,
				new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user == null) {
							showProgress(false);
						} else if (response.getRequest().getSession() == session) {
							String id = user.getId();

							registerUser(session, id);
						} else {
							showProgress(false);
						}
					}
				});

		request.executeAsync();
	}

	private void showRegisterWithPhoneActivity() {
		Intent intent = new Intent(this, LDRegisterWithPhoneActivity.class);
		startActivity(intent);
	}

	private void showLoginWithPhoneActivity() {
		Intent intent = new Intent(this, LDLoginActivity.class);
		startActivity(intent);
	}

	private void showTakeProfilePictureActivity() {
		Intent intent = new Intent(this, LDTakeProfilePhotoActivity.class);
		intent.putExtra("fromlogin", true);
		startActivity(intent);
	}

	/**
	 * NEW_TASK with CLEAR_TOP starts the main screen, and finish() removes this one, so pressing
	 * back there does not return here.
	 */
	private void showMainActivity() {
		Intent intent = new Intent(this, LDMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("firstrunning", false);
		startActivity(intent);
		this.finish();
	}

	private void showActionActivity(int actionIndex) {
		Intent intent = new Intent(this, LDNewActionActivity.class);
		intent.putExtra("actionindex", actionIndex);
		startActivity(intent);
	}

	/**
	 * Sends registerWithFB the session's access token, the application's registrationId, the Graph
	 * user id, the phone number held by the application and the GPS client's current latitude and
	 * longitude.
	 */
	private void registerUser(Session session, String userid) {
		LDKonectaApp myapp = (LDKonectaApp) getApplication();
		LDApiClient client = new LDApiClient();

		String phone = myapp.getPhoneNumber();

		double latitude = LDGPSClient.getInstance(this).getLatitude();
		double longitude = LDGPSClient.getInstance(this).getLongitude();
		client.registerWithFB(session.getAccessToken(),
				myapp.registrationId, userid, phone, latitude, longitude,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						// Hidden before parsing, so the dialog closes whether or not the body is
						// valid JSON.
						showProgress(false);

						// Decodes the body with the platform default charset.
						String responseStr = new String(response);
						try {
							JSONObject responseObj = new JSONObject(
									responseStr);
							LDUserInfo userInfo = new LDUserInfo(responseObj);
							// The user is stored before leaving, so checkExistUserInfo is true
							// from now on. A JSON error shows the sign-up error, and the user
							// stays on this screen.
							userInfo.saveUserInfo(LDHomeActivity.this);

							showTakeProfilePictureActivity();

							LDGPSTracker gpsTracker = LDGPSTracker
									.getInstance(LDHomeActivity.this);
							gpsTracker.getLocation();

						} catch (JSONException e) {
							Mint.logException(e);
							e.printStackTrace();
							Toast.makeText(LDHomeActivity.this,
									R.string.toast_error_register, Toast.LENGTH_LONG).show();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						showProgress(false);
						Toast.makeText(LDHomeActivity.this,
								R.string.toast_error_register, Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Slides the panel at index out to the left and the next panel in, with index 3 wrapping to
	 * the first. The animations only move the views; the listeners set the outgoing panel
	 * INVISIBLE and the incoming one VISIBLE when each animation ends. An index outside 0 to 3
	 * starts nothing.
	 */
	private void showIntroAnimation(final int index) {
		Animation slideOutAni = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_left);
		Animation slideInAni = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_left);

		if (index == 0) {
			mRLFirstIntro.startAnimation(slideOutAni);
			mRLSecondIntro.startAnimation(slideInAni);
		} else if (index == 1) {
			mRLSecondIntro.startAnimation(slideOutAni);
			mRLThirdIntro.startAnimation(slideInAni);
		} else if (index == 2) {
			mRLThirdIntro.startAnimation(slideOutAni);
			mRLFourthIntro.startAnimation(slideInAni);
		} else if (index == 3) {
			mRLFourthIntro.startAnimation(slideOutAni);
			mRLFirstIntro.startAnimation(slideInAni);
		}

		slideOutAni.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (index == 0) {
					mRLFirstIntro.setVisibility(View.INVISIBLE);
				} else if (index == 1) {
					mRLSecondIntro.setVisibility(View.INVISIBLE);
				} else if (index == 2) {
					mRLThirdIntro.setVisibility(View.INVISIBLE);
				} else if (index == 3) {
					mRLFourthIntro.setVisibility(View.INVISIBLE);
				}
			}
		});

		slideInAni.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (index == 0) {
					mRLSecondIntro.setVisibility(View.VISIBLE);
				} else if (index == 1) {
					mRLThirdIntro.setVisibility(View.VISIBLE);
				} else if (index == 2) {
					mRLFourthIntro.setVisibility(View.VISIBLE);
				} else if (index == 3) {
					mRLFirstIntro.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * When show is true, creates an indeterminate, non-cancelable dialog and keeps it in
	 * mProgressDialog. When show is false, dismisses it only if it is still showing, so a second
	 * hide does nothing.
	 */
	private void showProgress(boolean show) {
		if (show) {
			mProgressDialog = ProgressDialog.show(LDHomeActivity.this, null,
					getResources().getString(
							(R.string.label_loading)), true, false);
		} else if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void initUI() {
		if (!checkExistUserInfo()) {
			mBTLogin = findViewById(R.id.btLogin);
			mBTLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLoginWithPhoneActivity();
				}
			});

			mBTLoginWithFB = findViewById(R.id.btLoginWithFB);
			mBTLoginWithFB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ensureOpenSession();
				}
			});

			mBTRegisterWithPhone = findViewById(R.id.btRegisterWithPhone);
			mBTRegisterWithPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRegisterWithPhoneActivity();
				}
			});

			// The panels must be found before initTimer runs, because its first tick animates them
			// after 1000 ms; onResume also uses mRLFirstIntro being non-null to tell that the
			// intro is shown.
			mRLFirstIntro = findViewById(R.id.rlFirstIntro);
			mRLSecondIntro = findViewById(R.id.rlSecondIntro);
			mRLThirdIntro = findViewById(R.id.rlThirdIntro);
			mRLFourthIntro = findViewById(R.id.rlFourthIntro);

			initTimer();
		} else {
			LDKonectaApp myApps = (LDKonectaApp) getApplication();
			int currentActionIndex = myApps.getCurrentActionIndex(this);
			if (currentActionIndex != LDCommon.INDEX_ACTION_DONE) {
				showActionActivity(currentActionIndex);
			} else {
				showMainActivity();
			}
		}
	}

	@Override
	public boolean supportOffline() {
		return false;
	}
}

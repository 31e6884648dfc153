package com.pritabex.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pritabex.model.LDUserInfo;

import org.apache.http.Header;

/**
 * Reports where the logged-in user is: getLocation() takes the device's last known fix and sends
 * it to the server with LDApiClient.postLocation.
 */
public class LDGPSTracker {

	private static LDGPSTracker mInstance;

	private final Context mContext;

	private LDGPSTracker(Context context) {
		mContext = context;
	}

	public static synchronized LDGPSTracker getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new LDGPSTracker(context.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * The last known fix, or null when there is none (or no location permission). A fix is posted
	 * for the logged-in user; the reply is not used.
	 */
	public Location getLocation() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null)
			return null;
		Location location;
		try {
			location = LDGPSClient.lastKnownLocation(manager);
		} catch (SecurityException e) {
			return null;
		}
		if (location == null)
			return null;

		LDUserInfo userInfo = LDUserInfo.getInstance(mContext);
		if (userInfo.userId != null && userInfo.userId.length() > 0) {
			new LDApiClient().postLocation(userInfo.userId, location.getLatitude(), location.getLongitude(),
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
						}
					});
		}
		return location;
	}
}

package com.pritabex.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * The device's position for sign-up and registration, from Android's LocationManager. connect()
 * starts listening (from a screen's onStart) and disconnect() stops (onStop); in between,
 * getLatitude()/getLongitude() give the latest fix, or 0 when there is none.
 */
public class LDGPSClient implements LocationListener {

	private static final long MIN_TIME_MS = 60 * 1000;
	private static final float MIN_DISTANCE_M = 50;

	private static LDGPSClient mInstance;

	private final LocationManager mLocationManager;
	private Location mLocation;
	private boolean mConnected;

	private LDGPSClient(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized LDGPSClient getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new LDGPSClient(context.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * Takes the most recent last-known fix and listens to every enabled provider. Without the
	 * location permission it keeps what it has.
	 */
	public void connect() {
		if (mConnected || mLocationManager == null)
			return;
		mConnected = true;
		try {
			Location last = lastKnownLocation(mLocationManager);
			if (last != null)
				mLocation = last;
			for (String provider : mLocationManager.getProviders(true)) {
				mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
			}
		} catch (SecurityException e) {
			// no location permission
		}
	}

	public void disconnect() {
		if (!mConnected)
			return;
		mConnected = false;
		try {
			mLocationManager.removeUpdates(this);
		} catch (SecurityException e) {
			// no location permission
		}
	}

	public double getLatitude() {
		return mLocation != null ? mLocation.getLatitude() : 0;
	}

	public double getLongitude() {
		return mLocation != null ? mLocation.getLongitude() : 0;
	}

	/**
	 * The newest last-known fix of the enabled providers, or null.
	 */
	static Location lastKnownLocation(LocationManager manager) throws SecurityException {
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime()))
				best = location;
		}
		return best;
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}

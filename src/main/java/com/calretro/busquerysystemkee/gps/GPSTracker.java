/*
 * Takes the newest last known location among the enabled providers, by fix time, in the
 * constructor, and with a listener registers it with each provider for updates every 10 seconds or
 * 10 metres. A simulated location overrides the stored fix. Call canGetLocation before the
 * getters: without a fix and not simulated they dereference a null location.
 */
package com.calretro.busquerysystemkee.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * One location fix: the newest last known location of the enabled providers, or the simulated
 * one. A given listener also gets the providers' updates until stopUsingGPS.
 */
public class GPSTracker {
	LocationManager mLocationManager;
	LocationListener mListener;
	Location mLocation;
	boolean mSimulated;
	double mLat, mLog;

	public GPSTracker(Context context, LocationListener listener) {
		mListener = listener;
		// Without location permission the SecurityException leaves no fix and no updates
		// registered.
		try {
			mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : mLocationManager.getProviders(true)) {
				Location location = mLocationManager.getLastKnownLocation(provider);
				if (location != null && (mLocation == null || location.getTime() > mLocation.getTime()))
					mLocation = location;
				if (listener != null)
					mLocationManager.requestLocationUpdates(provider, 10000, 10, listener);
			}
		}
		catch (SecurityException ex) {
		}
	}

	public void setSimulatedLocation(boolean simulated, double lat, double log) {
		mSimulated = simulated;
		mLat = lat;
		mLog = log;
	}

	public boolean canGetLocation() {
		return mSimulated || mLocation != null;
	}

	public double getLatitude() {
		return mSimulated ? mLat : mLocation.getLatitude();
	}

	public double getLongitude() {
		return mSimulated ? mLog : mLocation.getLongitude();
	}

	/**
	 * One removeUpdates call drops the listener from every provider it was registered with.
	 */
	public void stopUsingGPS() {
		if (mListener != null)
			mLocationManager.removeUpdates(mListener);
	}
}

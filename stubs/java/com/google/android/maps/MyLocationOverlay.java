/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
 * only the members that this app calls, with no tiles drawn.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** The user's location, fed by the location service's GPS and network providers. */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final Context context;
	private GeoPoint myLocation;
	private final List<Runnable> firstFix = new ArrayList<Runnable>();

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
	}

	public boolean enableMyLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (manager.isProviderEnabled(provider)) {
				manager.requestLocationUpdates(provider, 0, 0, this);
				enabled = true;
			}
		}
		return enabled;
	}

	public void disableMyLocation() {
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/** Runs now when a fix is known, else on the first one. */
	public boolean runOnFirstFix(Runnable runnable) {
		if (myLocation != null) {
			runnable.run();
			return true;
		}
		firstFix.add(runnable);
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		for (Runnable runnable : firstFix) {
			runnable.run();
		}
		firstFix.clear();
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

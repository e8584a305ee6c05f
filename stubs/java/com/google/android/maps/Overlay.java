/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
 * only the members that this app calls, with no tiles drawn.
 */
package com.google.android.maps;

public abstract class Overlay {
	/** What the map calls for a tap at a point; false when this overlay does not take it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}

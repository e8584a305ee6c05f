/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
 * only the members that this app calls, with no tiles drawn.
 */
package com.google.android.maps;

public class MapController {
	int zoom = 1;
	GeoPoint center = new GeoPoint(0, 0);

	public int setZoom(int zoomLevel) {
		zoom = Math.max(1, Math.min(21, zoomLevel));
		return zoom;
	}

	public void animateTo(GeoPoint point) {
		center = point;
	}
}

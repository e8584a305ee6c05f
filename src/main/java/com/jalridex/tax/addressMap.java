/*
 * A map screen that shows one marker for a unit. The unit is named by the intent extra "title",
 * and its address is in the extra "content". onCreate first looks up stored coordinates in the
 * local unit table and falls back to geocoding the address. The point found is kept in p, which
 * onResume uses to centre the map. The database handle opened in onCreate is closed in onDestroy.
 */
package com.jalridex.tax;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.jalridex.component.itemizedOverlay;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class addressMap extends MapActivity {
	private MapView mapView;
	private MapController mapController;
	private Drawable drawable;
	private List<Overlay> overlays = null;
	private itemizedOverlay myOverlay = null;
	private MyLocationOverlay mylayer;
	private Geocoder geo = null;
	private SQLiteDatabase mDB = null;
	/**
	 * The place in microdegrees; it stays null when neither the table nor the geocoder gives a
	 * location.
	 */
	private GeoPoint p = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unitmap);

		mapView = (MapView) findViewById(R.id.mapView1);

		geo = new Geocoder(this, Locale.getDefault());
		drawable = this.getResources().getDrawable(R.drawable.map_location);

		// 取得MapView 的MapController
		mapController = mapView.getController();
		mapController.setZoom(14);

		// 準備繪圖
		overlays = mapView.getOverlays();
		myOverlay = new itemizedOverlay(drawable, mapView);

		Bundle bundle = this.getIntent().getExtras();
		String title = bundle.getString("title");
		String content = bundle.getString("content");

		mDB = SQLiteDatabase.openOrCreateDatabase("/data/data/com.jalridex.tax/databases/tax.db", null);// open db

		Cursor cursor = mDB.rawQuery("SELECT lat,lng FROM unit where name = ?",
				new String[] { String.valueOf(title) });
		// This assumes a unit row with this name exists; on an empty cursor the getString calls
		// below throw.
		cursor.moveToFirst();

		// Stored coordinates are used only when both lat and lng are non-empty. Each is multiplied
		// by 1E6 and truncated, so 24.147736 becomes 24147736.
		if (!cursor.getString(0).equals("") && !cursor.getString(1).equals(""))
			p = new GeoPoint((int) (cursor.getDouble(0) * 1E6), (int) (cursor
					.getDouble(1) * 1E6));
		else {

			List<Address> locationNames = null;
			try {
				Log.e("content", content);
				// This asks for at most one match. An IOException leaves locationNames null, so p
				// stays null.
				locationNames = geo.getFromLocationName(content, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 依照地址資料，設定點座標經緯度
			// An address that cannot be found gets no marker, and the map is not centred.
			if (locationNames != null && !locationNames.isEmpty()) {
				Address address = locationNames.get(0);
				p = new GeoPoint((int) (address.getLatitude() * 1E6),
						(int) (address.getLongitude() * 1E6));
			}
		}
		cursor.close();

		// The marker's title and snippet come from the two intent extras.
		if (p != null) {
			OverlayItem ovi = new OverlayItem(p, title, content);
			myOverlay.addOverlay(ovi);
			overlays.add(myOverlay);
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Centering runs on every resume, when onCreate found the place.
		if (p != null)
			mapController.animateTo(p);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDB.close();
	}
}

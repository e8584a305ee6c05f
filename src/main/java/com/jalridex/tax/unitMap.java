/*
 * Plots the rows of the unit table on a map together with the device's own location, provided a
 * network connection is present. onCreate builds the overlays: rows with a stored lat and lng are
 * placed directly, rows with an empty value in either column are looked up by name through
 * Geocoder, and rows the lookup cannot resolve are skipped. onResume asks the location overlay to
 * pan the map on its first fix, and onDestroy stops location updates and closes the database.
 * Without a connection only a toast is shown and the map fields stay null, which is why the later
 * callbacks check for null.
 */
package com.jalridex.tax;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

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

public class unitMap extends MapActivity {
	
	private List<Overlay> overlays = null;
	private Drawable drawable;
	private MyLocationOverlay mylayer;
	private MapView mapView;
	private MapController mapController;
	private itemizedOverlay myOverlay = null;
	private Geocoder geo = null;
	private SQLiteDatabase mDB = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.unitmap);
		
		if(checkInternetConnection()){ //檢查網路狀態
			mapView = (MapView) findViewById(R.id.mapView1);
			geo = new Geocoder(this);
			drawable = this.getResources().getDrawable(R.drawable.map_location);
			
			mapController = mapView.getController();
			mapController.setZoom(14);
			
			mylayer = new MyLocationOverlay(this, mapView);
			mylayer.enableMyLocation();
			
			overlays = mapView.getOverlays();
			overlays.add(mylayer);
			
			mDB = SQLiteDatabase.openOrCreateDatabase("/data/data/com.jalridex.tax/databases/tax.db", null);
			Cursor cursor = mDB.rawQuery("SELECT lat,lng,name,address FROM unit order by idx desc",null);
			cursor.moveToFirst();
			
			GeoPoint p;
			myOverlay = new itemizedOverlay(drawable,mapView);
			
			while(cursor.isAfterLast() == false){	
				// An empty string in either column triggers geocoding by the unit name in column
				// 2.
				if(cursor.getString(0).equals("") || cursor.getString(1).equals("")){
					
					List<Address> locationNames = null;
					try {
						locationNames = geo.getFromLocationName(cursor.getString(2),1); //以名稱查詢，最多回傳1筆結果，可解析地名為經緯度
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					if (locationNames == null || locationNames.isEmpty()) {
						// The cursor must advance before continue, or the loop would revisit the
						// same row forever.
						cursor.moveToNext();
						continue;
					}
					
					Address la = locationNames.get(0);
					
					p = new GeoPoint((int)(la.getLatitude()*1E6),(int)(la.getLongitude() * 1E6)); //GeoPoint以微度表示，經緯度需乘上1E6
				}else{
					// For example, a stored latitude of 25.0330 becomes 25033000 microdegrees, and
					// the cast truncates any further digits.
					p = new GeoPoint((int)(cursor.getDouble(0)*1E6),(int)(cursor.getDouble(1)*1E6));
				}
				
				OverlayItem ovi = new OverlayItem(p, cursor.getString(2), cursor.getString(3)); //以名稱與地址作為位置點的標題與敘述
				
				myOverlay.addOverlay(ovi);
				cursor.moveToNext();	
			}
			
			// The unit markers are added after the location overlay, so they draw above it.
			overlays.add(myOverlay);
			
			startManagingCursor(cursor);
		}else{
			Toast.makeText(this, "無法連線開啟地圖，請確認網路狀態", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mylayer != null) {
			mylayer.runOnFirstFix(new Runnable() {
				public void run() {
					try{
						// A NullPointerException raised here is caught and ignored, leaving the
						// map where it was.
						mapController.animateTo(mylayer.getMyLocation());
					}catch(NullPointerException npe){
						
					}
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mylayer != null) {
			mylayer.disableMyLocation();
		}
		if (mDB != null) {
			mDB.close();
		}
	}
	
	@Override
	protected boolean isRouteDisplayed() {return false;}
	
	/**
	 * Returns true only when an active network exists and reports itself connected, and having no
	 * active network gives false.
	 */
	public boolean checkInternetConnection(){
		ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
		
		if(networkInfo == null){
			return false;
		}else{
			if(networkInfo.isConnected()){
				return networkInfo.isConnected();
			}else{
				return false;
			}
		}
	}

}

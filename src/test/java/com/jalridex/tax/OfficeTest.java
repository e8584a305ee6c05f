/*
 * Drives the 關於 tab of a freshly started Main through Robolectric: the office list, the office map
 * and the contact page. Each test opens an inner page with about(index) and acts on it. It then
 * checks what followed through the intents Main started, the view the activity group shows, the
 * map view's overlays, centre and zoom, or the latest toast. Geocoding is answered from the static
 * places map, which start empties, so each test sees only the names it registers with geocode.
 */
package com.jalridex.tax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.jalridex.component.itemizedOverlay;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfficeTest {
	/**
	 * The started Main, made afresh before each test.
	 */
	private Main main;

	@Before
	public void start() {
		App.install();
		// places is static and outlives a test, so without this a name registered in one test
		// would still geocode in a later one.
		HostShadows.Geocoding.places.clear();
		main = App.start();
	}

	/** Main's 關於 tab, on its inner tab at index. */
	private Activity about(int index) {
		// Tab 2 of Main is the 關於 tab. Its own tab host then picks the page: 0 for the office
		// list, 1 for the office map and 2 for the contact page, as the tests use them.
		main.getTabHost().setCurrentTab(2);
		about about = App.child(main, "about");
		about.getTabHost().setCurrentTab(index);
		return about.getLocalActivityManager().getCurrentActivity();
	}

	/** Makes the geocoder find a place for the name given. */
	private static void geocode(String name, double lat, double lng) {
		// An Address needs a locale, but the tests read only the coordinates set next.
		Address found = new Address(Locale.getDefault());
		found.setLatitude(lat);
		found.setLongitude(lng);
		// Any earlier result for the same name is replaced, so the last call for a name decides
		// what the geocoder returns for it.
		HostShadows.Geocoding.places.put(name, Arrays.asList(found));
	}

	/**
	 * Robolectric's getNextStartedActivity removes the intent it returns. Each call therefore
	 * reads the intent that follows the previous click, and it returns null when no activity was
	 * started.
	 */
	private Intent started() {
		return shadowOf((Activity) main).getNextStartedActivity();
	}

	/**
	 * Finds a child's index by its child_title, since rows such as 網站 or 地址 sit at different
	 * positions in each group. Fails with the title when no row has it.
	 */
	private static int child(ExpandableListAdapter adapter, int group, String title) {
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			if (((Map<?, ?>) adapter.getChild(group, i)).get("child_title").equals(title)) {
				return i;
			}
		}
		throw new AssertionError(title);
	}

	@Test
	public void officesDialShowTheMapOpenTheWebsiteAndList各單位() {
		unitGroup group = (unitGroup) about(0);
		unit units = App.child(group, "unit");
		ExpandableListAdapter list = units.getExpandableListAdapter();
		assertEquals(3, list.getGroupCount());
		assertEquals("民權分局", ((Map<?, ?>) list.getGroup(0)).get("group"));
		assertEquals(4, list.getChildrenCount(0));
		assertEquals(5, list.getChildrenCount(2));
		// The row is built through the adapter, as the list would build it, so its number text and
		// icon can be read.
		View phone = list.getChildView(2, 0, false, null, units.getExpandableListView());
		assertEquals("04-22289111", ((TextView) phone.findViewById(R.id.child)).getText().toString());
		assertEquals(R.drawable.icon_phone, shadowOf(((android.widget.ImageView) phone.findViewById(R.id.childImg)).getDrawable()).getCreatedFromResId());

		// Tapping the phone row opens the dialer on that number rather than placing a call.
		units.onChildClick(units.getExpandableListView(), phone, 2, 0, 0);
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:04-22289111"), dial.getData());

		// Each office group has its own website row, and the three clicks check that each one
		// opens its own address.
		units.onChildClick(units.getExpandableListView(), null, 2, child(list, 2, "網站 : "), 0);
		assertEquals(Uri.parse("http://www.tax.example"), started().getData());
		units.onChildClick(units.getExpandableListView(), null, 1, child(list, 1, "網站 : "), 0);
		assertEquals(Uri.parse("http://dazhi.tax.example"), started().getData());
		units.onChildClick(units.getExpandableListView(), null, 0, child(list, 0, "網站 : "), 0);
		assertEquals(Uri.parse("https://minquan.tax.example"), started().getData());

		units.onChildClick(units.getExpandableListView(), null, 2, child(list, 2, "地址 : "), 0);
		addressMap map = App.child(group, "addressMap");
		assertEquals(map.getWindow().getDecorView(), App.shown(group));
		MapView mapView = map.findViewById(R.id.mapView1);
		// GeoPoint holds microdegrees, so 24143800 stands for 24.1438 degrees.
		assertEquals(new GeoPoint(24143800, 120678800), mapView.getMapCenter());
		assertEquals("總局", ((itemizedOverlay) mapView.getOverlays().get(0)).getItem(0).getTitle());
		assertEquals(14, mapView.getZoomLevel());
		// back returns from the map to the list, so the next click opens a new map page.
		group.back();

		// With no coordinates stored and nothing registered with the geocoder, group 0's map opens
		// with no overlay at all.
		units.onChildClick(units.getExpandableListView(), null, 0, child(list, 0, "地址 : "), 0);
		assertEquals(0, App.<addressMap>child(group, "addressMap").<MapView>findViewById(R.id.mapView1).getOverlays().size());
		group.back();
		// Once the address is registered, the same click centres the map on it: 24.15 and 120.66
		// degrees become 24150000 and 120660000.
		geocode("台中市西區民權路2號", 24.15, 120.66);
		units.onChildClick(units.getExpandableListView(), null, 0, child(list, 0, "地址 : "), 0);
		mapView = App.<addressMap>child(group, "addressMap").findViewById(R.id.mapView1);
		assertEquals(new GeoPoint(24150000, 120660000), mapView.getMapCenter());
		group.back();

		// The 各單位 row opens that office's departments list inside the same activity group.
		units.onChildClick(units.getExpandableListView(), null, 2, child(list, 2, "各單位"), 0);
		unit2 depts = App.child(group, "unit2");
		assertEquals(depts.getWindow().getDecorView(), App.shown(group));
		ExpandableListAdapter deptList = depts.getExpandableListAdapter();
		assertEquals("稅務科", ((Map<?, ?>) deptList.getGroup(0)).get("group"));
		assertEquals(2, deptList.getChildrenCount(0));
		depts.onChildClick(depts.getExpandableListView(), null, 0, 0, 0);
		assertEquals(Uri.parse("tel:04-22289114"), started().getData());
		// btnBack, called with no view, shows the office list again.
		depts.btnBack(null);
		assertEquals(units.getWindow().getDecorView(), App.shown(group));
	}

	@Test
	public void officeMapGeocodesAUnitWithoutCoordinatesByName() {
		// Registered before the map page is opened. With it, all three units get markers, and the
		// first marker sits at the geocoded point.
		geocode("民權分局", 24.15, 120.66);
		MapView mapView = about(1).findViewById(R.id.mapView1);
		itemizedOverlay markers = (itemizedOverlay) mapView.getOverlays().get(1);
		assertEquals(3, markers.size());
		assertEquals(new GeoPoint(24150000, 120660000), markers.getItem(0).getPoint());
	}

	@Test
	public void officeMapSkipsAUnitThatGeocodingCannotFindAndShowsATappedMarker() {
		// With the places map empty, one of the three units has no point and is left off, which
		// leaves two markers. Overlay 0 follows the user's location and overlay 1 holds the
		// markers.
		unitMap map = (unitMap) about(1);
		MapView mapView = map.findViewById(R.id.mapView1);
		assertEquals(2, mapView.getOverlays().size());
		MyLocationOverlay me = (MyLocationOverlay) mapView.getOverlays().get(0);
		itemizedOverlay markers = (itemizedOverlay) mapView.getOverlays().get(1);
		assertEquals(2, markers.size());
		assertEquals("大智分局", markers.getItem(0).getTitle());
		assertEquals(14, mapView.getZoomLevel());

		// A GPS fix at 24.1, 120.6 degrees becomes the point 24100000, 120600000, and the map
		// centres there once the overlay has the fix.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(24.1);
		here.setLongitude(120.6);
		LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(here);
		// The fix arrives through the location service, so the test waits until the overlay has
		// recorded it.
		App.idleUntil(() -> me.getMyLocation());
		assertEquals(new GeoPoint(24100000, 120600000), mapView.getMapCenter());
		// Destroying the map page must leave no GPS request registered, so location updates end
		// with the page.
		App.<about>child(main, "about").getLocalActivityManager().destroyActivity("unitMap", true);
		assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

		// The marker overlay takes only a tap that falls exactly on an item's point. The balloon
		// that follows is read as the map's last child, holding the item's title and snippet.
		assertTrue(markers.onTap(markers.getItem(1).getPoint(), mapView));
		View balloon = mapView.getChildAt(mapView.getChildCount() - 1);
		assertEquals("總局", ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());
		assertEquals("台中市西區民權路99號", ((TextView) balloon.findViewById(R.id.balloon_item_snippet)).getText().toString());
		// Closing the balloon hides it rather than removing it.
		balloon.findViewById(R.id.balloon_close).performClick();
		assertEquals(View.GONE, balloon.getVisibility());
	}

	@Test
	public void offlineOfficeMapToastsAndSetsNoMapUp() {
		// Connectivity is cut before the page opens, so the map page shows the toast and adds no
		// overlays.
		App.offline();
		MapView mapView = about(1).findViewById(R.id.mapView1);
		assertEquals("無法連線開啟地圖，請確認網路狀態", ShadowToast.getTextOfLatestToast());
		assertEquals(0, mapView.getOverlays().size());
	}

	@Test
	public void contactPageLoadsTheAddressTheServiceGives() {
		WebView browser = about(2).findViewById(R.id.mybrowser);
		// The address comes from the service and may load after the page opens, so the test waits
		// until the browser has loaded something.
		App.idleUntil(() -> shadowOf(browser).getLastLoadedUrl());
		assertEquals("https://service-bureau.example:444/android2/mail.html", shadowOf(browser).getLastLoadedUrl());
	}

	@Test
	public void offlineContactPageHidesTheBrowserAndToasts() {
		// Offline, the page hides the browser and never loads a URL.
		App.offline();
		WebView browser = about(2).findViewById(R.id.mybrowser);
		assertEquals(View.GONE, browser.getVisibility());
		assertEquals("無法連線，請檢查網路後再試一次", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(browser).getLastLoadedUrl());
	}
}

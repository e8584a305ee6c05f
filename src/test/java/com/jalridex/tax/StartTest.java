/*
 * Tests what starting the app does: copying the database, filling the local tables from the
 * service, the behaviour offline or when a service address fails, the tab images and the tax-type
 * grid. Each test starts from a fresh install and starts Main through App.start. Several tests
 * start it twice to check what a second start changes.
 */
package com.jalridex.tax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalridex.component.config;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void install() {
		App.install();
	}

	@Test
	public void offlineStartCopiesTheDatabaseAndOpensMain() {
		// Offline, the database file still appears under the app's databases directory and Main
		// opens on the activityGroup tab, but nothing is fetched, so taxtype stays empty.
		App.offline();
		Main main = App.start();
		assertTrue(new File(App.DATA + "/databases/tax.db").exists());
		assertEquals("無法連線，請檢查網路後再試一次", ShadowToast.getTextOfLatestToast());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof activityGroup);
		assertEquals(0, App.count("select * from taxtype"));
	}

	@Test
	public void startFillsTheTablesFromTheServiceAndAnUnchangedServiceReloadsNothing() {
		App.start();
		assertEquals(9, App.count("select * from taxtype"));
		assertEquals(12, App.count("select * from applyitem"));
		assertEquals(3, App.count("select * from unit"));
		assertEquals(2, App.count("select * from unit2"));
		assertEquals(1, App.count("select * from filelink"));
		assertEquals(2, App.count("select * from text"));
		assertEquals(3, App.count("select * from dropdownItem"));
		// The service's update time is kept in the record_updatetime preferences under the taxtype
		// key.
		assertEquals("2026/12/01 09:00", RuntimeEnvironment.getApplication()
				.getSharedPreferences("record_updatetime", 0).getString("taxtype", ""));

		// After the unit rows are deleted, a second start against an unchanged service leaves the
		// table empty, so nothing is fetched again.
		App.db().execSQL("delete from unit");
		App.start();
		assertEquals(0, App.count("select * from unit"));
	}

	@Test
	public void serviceDownToastsAndStillOpensMain() {
		String url = config.dataUpdateURL;
		// Nothing answers on port 1, so the update check fails. finally restores the static field
		// for later tests.
		config.dataUpdateURL = "https://service-bureau.example:1/android2/android_dataUpdate.aspx";
		try {
			Main main = App.start();
			assertEquals("無法更新資料，請檢查網路後再試一次", ShadowToast.getTextOfLatestToast());
			assertEquals(0, App.count("select * from taxtype"));
			// Main still opens with its three tabs.
			assertEquals(3, main.getTabHost().getTabWidget().getChildCount());
		} finally {
			config.dataUpdateURL = url;
		}

		url = config.dataURL;
		// With the update check working but the data address failing, the start shows exactly one
		// toast.
		config.dataURL = "https://service-bureau.example:1/android2/android_data.aspx";
		try {
			ShadowToast.reset();
			App.start();
			assertEquals(1, ShadowToast.shownToastCount());
		} finally {
			config.dataURL = url;
		}
		// With both addresses restored, a new start fills taxtype.
		App.start();
		assertEquals(9, App.count("select * from taxtype"));
	}

	@Test
	public void tabsSwitchWithTheirImagesAndTheDefaultAddressRowIsInsertedOnce() {
		Main main = App.start();
		TabWidget tabs = main.getTabHost().getTabWidget();
		// A tab shows its _active image while it is current and goes back to the plain image when
		// it is not.
		assertEquals(R.drawable.footer_fn_01_active, background(tabs.getChildAt(0)));
		assertEquals(R.drawable.footer_fn_02, background(tabs.getChildAt(1)));
		main.getTabHost().setCurrentTab(2);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof about);
		assertEquals(R.drawable.footer_fn_01, background(tabs.getChildAt(0)));
		assertEquals(R.drawable.footer_fn_03_active, background(tabs.getChildAt(2)));
		main.getTabHost().setCurrentTab(1);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof record_);
		assertEquals(R.drawable.footer_fn_02_active, background(tabs.getChildAt(1)));
		assertEquals(R.drawable.footer_fn_03, background(tabs.getChildAt(2)));

		// A second start still leaves exactly one dvr row with that idx.
		App.start();
		assertEquals(1, App.count("select * from dvr where idx = 7320"));
	}

	@Test
	public void gridShowsTheVisibleTaxTypesInOrderAndATapOpensTheirServices() {
		Main main = App.start();
		activityGroup group = App.child(main, "activityGroup");
		GridView grid = App.<onlineTax>child(group, "onlineTax").findViewById(R.id.grid_view);
		assertEquals(9, grid.getAdapter().getCount());
		// Grid position 0 holds the tax type with id 3, so item ids are not the positions.
		assertEquals(3, grid.getAdapter().getItemId(0));
		assertEquals(R.drawable.type04, background(grid.getAdapter().getView(0, null, grid)));
		assertEquals(R.drawable.type09, background(grid.getAdapter().getView(8, null, grid)));

		// Clicking position 1 opens applyItem inside the same activity group, titled with that tax
		// type.
		grid.performItemClick(null, 1, grid.getAdapter().getItemId(1));
		applyItem items = App.child(group, "applyItem");
		assertEquals(items, group.getLocalActivityManager().getCurrentActivity());
		assertEquals("地價稅", ((TextView) items.findViewById(R.id.taxtype_title)).getText().toString());
	}

	static int background(View v) {
		// The resource id that the view's background drawable was made from.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}
}

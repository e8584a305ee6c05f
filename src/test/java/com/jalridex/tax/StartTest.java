package com.jalridex.tax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void install() {
		App.install();
	}

	@Test
	public void offlineStartCopiesTheDatabaseAndOpensMain() {
		App.offline();
		Main main = App.start();
		assertTrue(new File(App.DATA + "/databases/tax.db").exists());
		assertEquals("無法連線，請檢查網路後再試一次", ShadowToast.getTextOfLatestToast());
		assertEquals(3, main.getTabHost().getTabWidget().getChildCount());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof activityGroup);
	}
}

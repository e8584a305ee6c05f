package com.jalridex.tax;

import android.content.Intent;

/**
 * Hosts unit, unit2 and addressMap as views inside about's first tab.
 */
public class unitGroup extends activityGroup {
	public static unitGroup group;

	@Override
	protected void start() {
		group = this;
		replaceView(getLocalActivityManager().startActivity("unit", new Intent(this, unit.class)).getDecorView());
	}
}

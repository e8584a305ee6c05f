package com.jalridex.tax;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

/**
 * Hosts onlineTax, applyItem and apply as views inside Main's first tab. replaceView shows a
 * child's decor view and back() returns to the view shown before it.
 */
public class activityGroup extends ActivityGroup {
	public static activityGroup group;
	private ArrayList<View> history = new ArrayList<View>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		start();
	}

	/**
	 * Shows the first child. unitGroup starts its own.
	 */
	protected void start() {
		group = this;
		replaceView(getLocalActivityManager().startActivity("onlineTax", new Intent(this, onlineTax.class)).getDecorView());
	}

	public void replaceView(View view) {
		history.add(view);
		setContentView(view);
	}

	public void back() {
		if (history.size() > 1) {
			history.remove(history.size() - 1);
			setContentView(history.get(history.size() - 1));
		}
	}

	/**
	 * apply starts the camera and the gallery through this group, so their results arrive here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity current = getLocalActivityManager().getCurrentActivity();
		if (current instanceof apply) {
			((apply) current).onActivityResult(requestCode, resultCode, data);
		}
	}
}

/*
 * A tabbed screen that hosts three activities (unitGroup, unitMap, message), one per tab, and
 * draws each tab from image drawables instead of indicator text. onCreate adds the tabs first and
 * then styles them, because styling looks up the tab views by position. Reflection swaps the
 * TabWidget's private strip drawables. A tab-change listener then keeps exactly one tab in its
 * hover image.
 */
package com.jalridex.tax;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.lang.reflect.Field;

public class about extends TabActivity{
	private View preView;
	private TabHost tabHost;
	private TabWidget tabWidget;
	/**
	 * Handles to the TabWidget's private fields mLeftStrip and mRightStrip, found by reflection in
	 * setTabView.
	 */
	private Field mBottomLeftStrip, mBottomRightStrip;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_tabhost);
        
        tabHost = getTabHost();
        tabWidget=tabHost.getTabWidget();
        // addTabs must run before setTabView, since setTabView reads tab children 0 to 2, which
        // exist only after addTab.
        addTabs();
        setTabView();
    }
    private void addTabs(){
    	// The order of addTab sets each tab's child index: unitGroup is 0, unitMap is 1 and
    	// message is 2. setTabView and the listener rely on these indexes, and the listener also
    	// compares these tags.
    	TabHost.TabSpec unitgroupSpec = tabHost.newTabSpec("unitGroup");
        unitgroupSpec.setIndicator("");
        Intent unitgroupIntent = new Intent(this, unitGroup.class);
        unitgroupSpec.setContent(unitgroupIntent);
        tabHost.addTab(unitgroupSpec);
        
        TabHost.TabSpec unitmapSpec = tabHost.newTabSpec("unitMap");
        unitmapSpec.setIndicator("");
        Intent unitmapIntent = new Intent(this,
                unitMap.class);
        unitmapSpec.setContent(unitmapIntent);
        tabHost.addTab(unitmapSpec);
        
        TabHost.TabSpec messageSpec = tabHost.newTabSpec("message");
        messageSpec.setIndicator("");
        Intent messageIntent = new Intent(this, message.class);
        messageSpec.setContent(messageIntent);
        tabHost.addTab(messageSpec);
        // 目前的 View
        preView = tabHost.getCurrentView();
    	
    }
    private void setTabView(){
    	try {
			// getDeclaredField only sees fields declared on the widget's exact class. If either
			// field is absent, the exception is caught below, the strips keep their default look,
			// and the tab styling still runs.
			mBottomLeftStrip = tabWidget.getClass().getDeclaredField(
					"mLeftStrip");
			mBottomRightStrip = tabWidget.getClass().getDeclaredField(
					"mRightStrip");
			if (!mBottomLeftStrip.isAccessible()) {
				mBottomLeftStrip.setAccessible(true);
			}
			if (!mBottomRightStrip.isAccessible()) {
				mBottomRightStrip.setAccessible(true);
			}
			mBottomLeftStrip.set(tabWidget, getResources().getDrawable(
			R.drawable.no));
			mBottomRightStrip.set(tabWidget, getResources().getDrawable(
			R.drawable.no));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// All three tabs take the minimum height of about_unit_hover. Tab 0 starts in its hover
		// image because the first tab added is the one shown at start.
		int height = getResources().getDrawable(R.drawable.about_unit_hover).getMinimumHeight();
		// for unitGroup
		View tab = tabWidget.getChildAt(0);
		tab.getLayoutParams().height = height;
		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.about_unit_hover));

		tab = tabWidget.getChildAt(1);
		tab.getLayoutParams().height = height;
		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.about_map));
		
		tab = tabWidget.getChildAt(2);
		tab.getLayoutParams().height = height;
		tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.about_comment));
		
    	// Each change resets all three backgrounds, using the hover image only for the tab whose
    	// tag equals tabId. For example, "unitMap" gives child 1 about_map_hover, while children 0
    	// and 2 get about_unit and about_comment.
    	tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {

				View tab;

				// for unitGroup
				tab = tabWidget.getChildAt(0);

				if (tabId.equals("unitGroup")) {
					tab.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.about_unit_hover));
				} else
					tab.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.about_unit));

				tab = tabWidget.getChildAt(1);

				if (tabId.equals("unitMap")) {
					tab.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.about_map_hover));
				} else
					tab.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.about_map));
				
				tab = tabWidget.getChildAt(2);

				if (tabId.equals("message")) {
					tab.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.about_comment_hover));
				} else
					tab.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.about_comment));
			}
		});
    	
    }
}

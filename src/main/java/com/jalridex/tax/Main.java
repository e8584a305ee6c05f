/*
 * Hosts a three-tab screen: an apply activity group, a record list and an about page. It replaces
 * the tab bar's strips and backgrounds and slides tab content left or right on each change.
 * onCreate also makes sure one default row with idx 7320 exists in the dvr table. The tab-change
 * listener shares preView and currentTab, which hold the previous tab's view and index so the
 * slide direction can be chosen. OK results from activities this screen starts are passed on to
 * the child currently shown.
 */
package com.jalridex.tax;

import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.lang.reflect.Field;

public class Main extends TabActivity{
	private TabHost tabHost;
	private TabWidget tabWidget;
	/**
	 * The view that slides out on the next tab change; it is set in addTabs and updated after each
	 * change.
	 */
	private View preView;
	/**
	 * Index of the last tab shown; it is compared with the new index to pick the slide direction.
	 */
	private int currentTab = 0;
	private Field mBottomLeftStrip;
	private Field mBottomRightStrip;
	/**
	 * Only stored here, for callers that use setReload and getReload.
	 */
	private boolean reload;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		tabHost = getTabHost();
		tabWidget = tabHost.getTabWidget();
		// addTabs must run first, because setTabView reads tab children 0 to 2, which exist only
		// after the tabs are added.
		addTabs();
		setTabView();
		
		//檢查資料庫裡是否有預設的區里巷資料
		SQLiteDatabase mDB = SQLiteDatabase.openOrCreateDatabase("/data/data/com.jalridex.tax/databases/tax.db", null);
		String sql = "select * from dvr where idx = 7320";
		Cursor cursor = mDB.rawQuery(sql, null);
		
		// The row is inserted only when missing, so launching again does not add a duplicate.
		if (cursor.getCount() == 0){//空的就插入資料
			sql = "INSERT INTO dvr (idx, d_name, v_name, r_name) VALUES (7320, '\u5357\u5c6f\u5340                                               ', '\u6953\u6a39\u91cc                                               ', '\u6953\u6a39\u5df7                                               ')";
			mDB.execSQL(sql);
		}
		cursor.close();
		mDB.close();
	}
	public void setReload(boolean reload){
		this.reload = reload;
	}
	public boolean getReload(){
		return reload;
	}
	private void addTabs() {
		// 申請
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("activityGroup");
		// The indicator text is empty because setTabView gives each tab its look through
		// background drawables.
		tabSpec.setIndicator("");
		Intent tabIntent = new Intent(this, activityGroup.class);
		tabSpec.setContent(tabIntent);
		tabHost.addTab(tabSpec);
		// 紀錄
		tabSpec = tabHost.newTabSpec("record");
		tabSpec.setIndicator("");
		tabIntent = new Intent(this, record_.class);
		tabSpec.setContent(tabIntent);
		tabHost.addTab(tabSpec);
		// 關於
		tabSpec = tabHost.newTabSpec("about");
		tabSpec.setIndicator("");
		tabIntent = new Intent(this, about.class);
		tabSpec.setContent(tabIntent);
		tabHost.addTab(tabSpec);
	
		// Holds the first tab's content, so the first tab change has a view to slide out.
		preView = tabHost.getCurrentView();
	}

	private void setTabView() {
		try {
			// Private TabWidget fields are reached through reflection to replace the strip
			// drawables. If any step fails, the error is printed, the default strips stay and
			// setup goes on.
			mBottomLeftStrip = tabWidget.getClass().getDeclaredField("mLeftStrip");
			mBottomRightStrip = tabWidget.getClass().getDeclaredField("mRightStrip");

			if (!mBottomLeftStrip.isAccessible()) {
				mBottomLeftStrip.setAccessible(true);
			}
			if (!mBottomRightStrip.isAccessible()) {
				mBottomRightStrip.setAccessible(true);
			}
			mBottomLeftStrip.set(tabWidget, this.getResources().getDrawable(R.drawable.no));
			mBottomRightStrip.set(tabWidget, this.getResources().getDrawable(R.drawable.no));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The minimum height of one footer drawable is used for all three tabs, so the bar matches
		// the artwork.
		int h = this.getResources().getDrawable(R.drawable.footer_fn_01).getMinimumHeight(); 
		View v;
		v = tabWidget.getChildAt(0);
		v.getLayoutParams().height = h;
		v.setBackgroundResource(R.drawable.footer_fn_01_active);
		
		v = tabWidget.getChildAt(1);
		v.getLayoutParams().height = h;
		v.setBackgroundResource(R.drawable.footer_fn_02);

		v = tabWidget.getChildAt(2);
		v.getLayoutParams().height = h;
		v.setBackgroundResource(R.drawable.footer_fn_03);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				View recentView = getTabHost().getCurrentView();
				// Moving to a higher index slides the old view from 0 to -1 and the new one from 1
				// to 0; for example, going from tab 0 to tab 2 moves both views left. Otherwise
				// the old view goes from 0 to 1 and the new one from -1 to 0.
				if(getTabHost().getCurrentTab() > currentTab) {
					preView.setAnimation(inFromRightAnimation(0,-1));
					recentView.setAnimation(inFromRightAnimation(1,0));                
	            }
	            else {
	            	preView.setAnimation(outToRightAnimation(0,1));
					recentView.setAnimation(outToRightAnimation(-1,0));
	            }
	            preView = recentView;
	            currentTab = getTabHost().getCurrentTab();
				
				// Every tab background is reset, so only the tab whose id matches tabId shows its
				// active drawable.
				for (int i = 0; i < tabWidget.getChildCount(); i++) {
					View v = tabWidget.getChildAt(i);
					switch(i){
					case 0:
						if (tabId.equals("activityGroup"))
							v.setBackgroundResource(R.drawable.footer_fn_01_active);
						else
							v.setBackgroundResource(R.drawable.footer_fn_01);
						break;
					case 1:
						if (tabId.equals("record"))
							v.setBackgroundResource(R.drawable.footer_fn_02_active);
						else
							v.setBackgroundResource(R.drawable.footer_fn_02);
						break;
					case 2:
						if (tabId.equals("about"))
							v.setBackgroundResource(R.drawable.footer_fn_03_active);
						else
							v.setBackgroundResource(R.drawable.footer_fn_03);
						break;
					}
	            }
			}
	    });
	}
	
	// 頁面切換動畫
	public Animation inFromRightAnimation(float a,float b) {
		// The offsets are fractions of the parent's width, and the vertical offset stays at 0. The
		// animation lasts 240 ms and speeds up as it runs.
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,a,Animation.RELATIVE_TO_PARENT,b, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,0.0f);
		inFromRight.setDuration(240);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	public Animation outToRightAnimation(float a,float b) {
		// Built the same way as inFromRightAnimation; only the arguments the caller passes set the
		// direction.
		Animation outToRight = new TranslateAnimation( Animation.RELATIVE_TO_PARENT,a,Animation.RELATIVE_TO_PARENT,b,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT,0.0f);
		outToRight.setDuration(240);
		outToRight.setInterpolator(new AccelerateInterpolator());
		return outToRight;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other results are dropped, and OK results are passed to the child currently shown if it
		// is apply or record_.
		if (resultCode == RESULT_OK) {
			if (getLocalActivityManager().getCurrentActivity() instanceof apply) {
				apply activity = (apply) getLocalActivityManager().getCurrentActivity();    
				activity.onActivityResult(requestCode, resultCode, data);
			}
			if (getLocalActivityManager().getCurrentActivity() instanceof record_) {
				record_ activity = (record_) getLocalActivityManager().getCurrentActivity();    
				activity.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}

/*
 * Shows the tax types as a grid of images sized to the space left on screen, and opens the item
 * list for a tapped type inside the enclosing activity group. onCreate measures that space, opens
 * tax.db and hands both to ImageAdapter; the database stays open until onDestroy. A tap starts
 * applyItem through activityGroup.group and swaps its view in.
 */
package com.jalridex.tax;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jalridex.component.ImageAdapter;

import org.json.JSONException;

public class onlineTax extends Activity {
	private GridView gridView;
	private SQLiteDatabase mDB = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.taxtype);

		gridView = (GridView) findViewById(R.id.grid_view);
		// transparent selector, no highlight on select
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

	    DisplayMetrics metrics = new DisplayMetrics();
	    Rect frame= new Rect();  

	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int headerLogoHeight = this.getResources().getDrawable(R.drawable.header_logo).getMinimumHeight();
	    int headerTitleHeight = this.getResources().getDrawable(R.drawable.header_title).getMinimumHeight();
	    int footerHeight = this.getResources().getDrawable(R.drawable.footer_fn_01).getMinimumHeight();
	    // Requires this activity to sit two levels deep under parent activities; the top-level
	    // window is used because its visible frame's top edge gives the status bar height.
	    Window window = this.getParent().getParent().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		// Screen height minus the header logo, header title, footer and status bar; for example
		// 1280 − 100 − 60 − 120 − 50 = 950, which is at least 600, so 40 more is taken off to give
		// 910.
		int activityHeight = metrics.heightPixels-headerLogoHeight-headerTitleHeight-footerHeight - statusBarHeight;
	    if(activityHeight >= 600)
		    activityHeight -= 40;
	    int activityWidth = metrics.widthPixels;
	    
	    Log.e("activityHeight", activityHeight+"");
	    Log.e("activityHeight", statusBarHeight+"");
	    // Passed to the adapter and closed only in onDestroy, so it stays open for the activity's
	    // whole life.
	    mDB = SQLiteDatabase.openOrCreateDatabase("/data/data/com.jalridex.tax/databases/tax.db", null);
	    try{
	    	 gridView.setAdapter(new ImageAdapter(this, activityHeight, activityWidth, mDB));
	    }
	    catch (JSONException e){
	    	e.printStackTrace();
	    }
	    gridView.setOnItemClickListener(itemClickListener);
	    Log.e("taxonCreate", "taxonCreate");
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
        mDB.close();
    }
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Intent intent = new Intent();
	        intent.setClass(onlineTax.this, applyItem.class);
	        // The row id from the adapter is passed on as a string extra named idx.
	        intent.putExtra("idx", id+"");
	        
	        // Started through the group's local activity manager under the id applyItem with
	        // CLEAR_TOP, and its decor view then replaces the group's current content.
	        View view = activityGroup.group.getLocalActivityManager().startActivity("applyItem", intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
	        activityGroup.group.replaceView(view);
		}
	};
	
	/**
	 * Empty override that does not call super, so no instance state is saved, including the view
	 * hierarchy's.
	 */
	@Override
    protected void onSaveInstanceState (Bundle outState) {

    }
}

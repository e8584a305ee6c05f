/*
 * Lists the apply items of one tax type, given by the intent extra "idx", from the local SQLite
 * tax.db, with the tax type's name and icon above the list. Tapping an item checks the network and
 * starts LoadData. LoadData shows a progress dialog, then calls getCellData on a background thread
 * to fetch that item's cells over HTTP and replace the local cell rows. Back on the UI thread it
 * either opens apply inside activityGroup.group or shows a toast. The click handler and the task
 * share the fields applyitem_idx, itemName and isGetJson.
 */
package com.jalridex.tax;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalridex.component.JSONParser;
import com.jalridex.component.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class applyItem extends Activity {
	private ListView list;
	private SimpleAdapter mySimpleAdapter;
	/**
	 * Tax type index, used to pick the icon, to filter the title and list queries, and passed on
	 * as taxtype_idx.
	 */
	private String idx = "";
	private SQLiteDatabase mDB = null;
	private ImageView taxImg;
	private String applyitem_idx;
	private String itemName;
	/**
	 * Written by getCellData on the background thread and read in onPostExecute on the UI thread.
	 */
	private boolean isGetJson = false;
	// Progress Dialog
	private ProgressDialog pDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applyitem);
		list = (ListView) findViewById(R.id.applyItmeList);
		list.setEmptyView(findViewById(R.id.empty_list_view));

		taxImg = (ImageView) findViewById(R.id.taxImg);
		Bundle bundle = this.getIntent().getExtras();
		idx = bundle.getString("idx");

		// Only some idx values have an icon, and the mapping is not in numeric order: idx 3 shows
		// tax_type_04_small. Any other value, such as "2", keeps the layout's image.
		setTaxImg();

		mDB = SQLiteDatabase.openOrCreateDatabase("/data/data/com.jalridex.tax/databases/tax.db", null);// open
																		// db

		setTitle(mDB);
		// setTitle and setListView share the handle opened above, which onDestroy closes.
		setListView(mDB);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDB.close();
	}

	private void setTaxImg() {
		if (idx.equals("1")) {
			taxImg.setImageDrawable(this.getResources().getDrawable(
					R.drawable.tax_type_01_small));
		} else if (idx.equals("3")) {
			taxImg.setImageDrawable(this.getResources().getDrawable(
					R.drawable.tax_type_04_small));
		} else if (idx.equals("4")) {
			taxImg.setImageDrawable(this.getResources().getDrawable(
					R.drawable.tax_type_02_small));
		} else if (idx.equals("5")) {
			taxImg.setImageDrawable(this.getResources().getDrawable(
					R.drawable.tax_type_05_small));
		} else if (idx.equals("6")) {
			taxImg.setImageDrawable(this.getResources().getDrawable(
					R.drawable.tax_type_03_small));
		} else if (idx.equals("7")) {
			taxImg.setImageDrawable(this.getResources().getDrawable(
					R.drawable.tax_type_08_small));
		} else if (idx.equals("8")) {
			taxImg.setImageDrawable(this.getResources().getDrawable(
					R.drawable.tax_type_06_small));
		} else if (idx.equals("9")) {
			taxImg.setImageDrawable(this.getResources().getDrawable(
					R.drawable.tax_type_07_small));
		} else if (idx.equals("10")) {
			taxImg.setImageDrawable(this.getResources().getDrawable(
					R.drawable.tax_type_09_small));
		}
	}

	public boolean checkInternetConnection() {
		// get Connectivity Manager object to check connection
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Check for network connections
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// With no active network this gives false; otherwise ni is connected here, so it gives
		// true.
		if (ni == null || !ni.isConnected())
			return false;
		else
			return ni.isConnected();
	}

	// 設定 ListView
	private void setListView(SQLiteDatabase mDB) {
		// 1.新建一个 ArrayList 物件
		ArrayList<HashMap<String, String>> myArrayList = new ArrayList<HashMap<String, String>>();

		// Only enabled, visible items of this tax type are listed, in item_order, with idx bound
		// as a parameter.
		Cursor cursor = mDB
				.rawQuery(
						"SELECT idx,name FROM applyitem where enable=1 and visible = 1 and taxtype_idx = ? order by item_order",
						new String[] { idx });
		// 2.移動游標到第一筆
		cursor.moveToFirst();

		// Each row becomes a map with keys applyitem_idx and itemName. The adapter binds these
		// keys to the row views, and the click handler reads them back.
		while (!cursor.isAfterLast()) {
			// 3.新建一个 HashMap 物件
			HashMap<String, String> map = new HashMap<String, String>();
			// 4.添加 key-values
			map.put("applyitem_idx", cursor.getString(0));
			map.put("itemName", cursor.getString(1));

			// 5.將 map 物件放入 ArrayList 物件中
			myArrayList.add(map);

			// 6.移動游標到下一筆
			cursor.moveToNext();
		}

		// 7.交由 Activity 管理資料表游標
		startManagingCursor(cursor);

		// 8.輸出至 ListView
		mySimpleAdapter = new SimpleAdapter(this, // 目前控制項的Context,一般是目前的 Activity
				myArrayList, // 包含要呈現資料的 ArrayList 物件
				R.layout.applylistitem, // 一個描述 ArrayList 每一個節點 view 结构的 XML 檔
				new String[] { "itemName",
				// map key 値
						"applyitem_idx" }, new int[] { R.id.itemName,
				// XML 檔各 view id
						R.id.applyitem_idx });

		// 9.輸出
		list.setAdapter(mySimpleAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (!checkInternetConnection()) {
					// The toast, like the progress dialog, uses the parent activity as its
					// context.
					Toast.makeText(applyItem.this.getParent(), "無法連線，請重新檢查網路",
							Toast.LENGTH_LONG).show();
				} else {
					// 取得點選項目的內容
					HashMap<String, String> applyitem = (HashMap<String, String>) list
							.getItemAtPosition(position);
					applyitem_idx = applyitem.get("applyitem_idx");
					itemName = applyitem.get("itemName");
					// Each tap starts a new task, after the fields it reads have been set just
					// above.
					new LoadData().execute();
				}
			}
		});
	}

	private void getCellData(String applyitem_idx) {
		// Its own handle, as the activity's may be closed in onDestroy before this ends.
		SQLiteDatabase mDB = SQLiteDatabase.openOrCreateDatabase("/data/data/com.jalridex.tax/databases/tax.db", null);
		// JSON 解析物件
		JSONParser jParser = new JSONParser();

		// getting JSON string from URL
		String url = config.cellDataURL;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("eTaichungTax", "1"));
		params.add(new BasicNameValuePair("applyitem_idx", applyitem_idx));
		JSONObject json = jParser.makeHttpRequest(url, "GET", params);

		try {

			// The item's cached cells are deleted before the reply is checked, so a failed request
			// also leaves no cells for it. The index is concatenated into the where clause.
			mDB.delete("cell", "applyitem_idx=" + applyitem_idx, null);

			// 取得 Cells array
			if (json != null) {
				// onPostExecute reads this flag to choose between opening apply and showing the
				// toast. A reply that cannot be read sets it back to false.
				isGetJson = true;
				// If the reply has no "cells" array, or a cell lacks a key, a JSONException is
				// thrown. Rows inserted before it stay in the table.
				JSONArray cells = json.getJSONArray("cells");

				// looping through All Cells
				for (int i = 0; i < cells.length(); i++) {
					JSONObject c = cells.getJSONObject(i);

					ContentValues values = new ContentValues();
					values.put("idx", c.getString("idx"));
					values.put("applyitem_idx", c.getString("applyitem_idx"));
					values.put("name", c.getString("name"));
					values.put("type", c.getString("type"));
					values.put("cell_order", c.getString("cell_order"));
					values.put("visible", c.getString("visible"));
					values.put("enable", c.getString("enable"));

					// 輸入 cell
					mDB.insertOrThrow("cell", null, values);
				}
			} else {
				isGetJson = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			isGetJson = false;
		}
		mDB.close();
	}

	private void setTitle(SQLiteDatabase mDB) {
		String taxtype = "";

		// The loop keeps the last row's name; with no row, the title is set to an empty string.
		Cursor cursor = mDB.rawQuery("SELECT name FROM taxtype where idx = ?",
				new String[] { idx });
		// 2.移動游標到第一筆
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			taxtype = cursor.getString(0);
			// 3.移動游標到下一筆
			cursor.moveToNext();

		}
		startManagingCursor(cursor);

		TextView title = (TextView) findViewById(R.id.taxtype_title);
		title.setText(taxtype);
	}

	/**
	 * This requires that the activity runs inside an activityGroup; the cast fails otherwise.
	 */
	public void btnBack(View view) {
		((activityGroup) this.getParent()).back();
	}

	class LoadData extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new dialog is created only when none is showing, so tapping again while a load
			// runs does not stack dialogs.
			if (pDialog == null || !pDialog.isShowing())
				pDialog = ProgressDialog.show(applyItem.this.getParent(), "",
						"讀取中..");
		}

		/**
		 * getting all cells from url
		 * */
		protected String doInBackground(String... args) {
			getCellData(applyitem_idx);
			return null;

		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String result) {
			// onPostExecute already runs on the UI thread, so runOnUiThread runs this block at
			// once.
			applyItem.this.runOnUiThread(new Runnable() {
				public void run() {
					if (isGetJson) {
						Intent mIntent = new Intent();
						mIntent.setClass(applyItem.this, apply.class);

						mIntent.putExtra("applyitem_idx", applyitem_idx);
						mIntent.putExtra("itemName", itemName);
						mIntent.putExtra("taxtype_idx", idx);

						// replaceView
						Window w = activityGroup.group
								.getLocalActivityManager().startActivity(
										"apply",
										mIntent.addFlags(
												Intent.FLAG_ACTIVITY_CLEAR_TOP));

						// Activity實作
						View view = w.getDecorView();
						activityGroup.group.replaceView(view);
					} else {
						Toast.makeText(applyItem.this.getParent(),
								"無法連線，請重新檢查網路", Toast.LENGTH_LONG).show();
					}
					// dismiss the dialog after getting all cells
					if (pDialog.isShowing())
						pDialog.dismiss();

				}
			});

		}

	}

}

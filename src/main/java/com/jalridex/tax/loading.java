/*
 * Startup screen that makes sure the local SQLite database exists, refreshes its tables from a
 * server, then opens Main. onCreate copies tax.db from the app assets when the file is absent and
 * then starts LoadData. LoadData checks connectivity on the UI thread and runs getData on a
 * background thread against the opened database. In onPostExecute it starts Main and finishes this
 * activity whether or not the refresh happened. getData first fetches per-table update times and
 * compares them with the times kept in the record_updatetime preferences; only when one differs
 * does it fetch the full data and rewrite the changed tables, reporting failures through handler
 * as a toast.
 */
package com.jalridex.tax;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.jalridex.component.JSONParser;
import com.jalridex.component.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class loading extends Activity {

	/**
	 * HTTP/JSON helper shared by both requests in getData.
	 */
	private JSONParser jParser = new JSONParser();
	/**
	 * Written by LoadData.onPreExecute on the UI thread and read by doInBackground; when false, no
	 * database is opened and no request is made.
	 */
	private boolean internet = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        setContentView(R.layout.loading); // loading.xml 顯示
        // 判斷資料庫是不是存在
        File DB_file = new File("/data/data/com.jalridex.tax/databases/tax.db");
		// The copy runs only when tax.db is absent, so a database already on the device, including
		// one refreshed by earlier runs, is never overwritten by the asset copy.
		if( !DB_file.exists() ){
	    	// The databases directory may not exist on a fresh install, and FileOutputStream does
	    	// not create missing parent directories.
	    	File dir=new File("/data/data/com.jalridex.tax/databases/");
			if( !dir.exists() ){
	    		dir.mkdir();
	    	}
            
			// 從 assets 複製資料庫
			try{
				InputStream is;
	            
				is = getBaseContext().getAssets().open("tax.db"); // 抓出資料庫
				OutputStream os = new FileOutputStream("/data/data/com.jalridex.tax/databases/tax.db");  // 指定資料庫路徑
				byte[] buffer = new byte[1024];
				int length;
	            
				// Copies in 1024-byte chunks until read returns -1 at the end of the asset; a
				// 2500-byte file takes three reads of 1024, 1024 and 452 bytes.
				while ((length = is.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}
	    
				os.flush();
				os.close();
				is.close();
	            
			}catch(Exception e){
				// A failed copy is only logged; the activity still goes on to LoadData.
				e.printStackTrace();
			}
		}
        
        
		// Started after the copy attempt so the background refresh opens the file created above.
		new LoadData().execute();	// 執行 LoadData() 此Class
    }

	
	// 檢查網路狀況
	public boolean checkInternetConnection() {
    	ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network, or one that exists but is not connected, counts as offline.
		if (ni == null || !ni.isConnected()) {
			return false;
		} else {
			return ni.isConnected();
		}
    }

	
	/**
	 * Runs on the background thread with a database that LoadData opens before the call and closes
	 * afterwards; this method does not close mDB itself.
	 */
	private void getData(SQLiteDatabase mDB){
    	int taxtypes;
    	Cursor cursor = mDB.rawQuery("SELECT * FROM taxtype", null);
		// Only the row count is used: it decides whether taxtype rows are inserted or updated in
		// place further down.
		taxtypes = cursor.getCount();
	    
	    startManagingCursor(cursor);	
		cursor.close();
		
		// first is true only when taxtype has no rows, as in a database that has never been
		// loaded; it selects insert over update for taxtype.
		boolean first = true;
    	if(taxtypes>0){
    		first = false;
    	}
		
		// Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The same single parameter is sent with both the update-time request and the data
        // request.
        params.add(new BasicNameValuePair("eTaichungTax", "1"));
        JSONObject json = null;
    	// One flag per server table group; each is set when that group's server update time
    	// differs from the stored one, and isUpdate is set if any of them is.
    	boolean taxtype_update = false;
    	boolean applyitem_update = false;
    	boolean cell_update = false;
    	boolean unit_update = false;
    	boolean unit2_update = false;
    	boolean dropdownItem_update = false;
    	boolean isUpdate = false;
    	// Holds the last applied update time per table group, keyed by the same names as the
    	// fields of updateTable.
    	SharedPreferences settings = getSharedPreferences("record_updatetime", MODE_PRIVATE);

        try {
			// If this request throws, the empty outer catch leaves json null, which is then
			// reported as a failed update.
			json = jParser.makeHttpRequest(config.dataUpdateURL, "GET", params);
			
			try{
				JSONArray updateTable = json.getJSONArray("updateTable");
				// Only the first element of updateTable is read; it carries one time string per
				// table group.
				JSONObject c = updateTable.getJSONObject(0);
				String taxtype = c.getString("taxtype");
				String applyitem = c.getString("applyitem");
				String cell = c.getString("cell");
				String unit = c.getString("unit");
				String unit2 = c.getString("unit2");
				String dropdownItem = c.getString("dropdownItem");
				
		    	// A key that was never stored, or was removed after a failed load, reads back as
		    	// the default.
		    	String taxtype_pre = settings.getString("taxtype", "");
		    	String applyitem_pre = settings.getString("applyitem", "");
		    	String cell_pre = settings.getString("cell", "");
		    	String unit_pre = settings.getString("unit", "");
		    	String unit2_pre = settings.getString("unit2", "");
		    	String dropdownItem_pre = settings.getString("dropdownItem", "");
		    	
		    	if( !taxtype_pre.equals(taxtype) ){  // 判斷更新時間是否相同，若相同就不須更新
		    		isUpdate = true;
		    		taxtype_update = true;
		    		// The new time is committed as soon as a difference is seen, before the data
		    		// itself is fetched; a table that then fails to load drops it again.
		    		settings.edit().putString("taxtype", taxtype).commit(); // 將更新時間記錄於手機上，下次進來比較有無更新
		    	}
		    	if( !applyitem_pre.equals(applyitem) ){
		    		isUpdate = true;
		    		applyitem_update = true;
		    		settings.edit().putString("applyitem", applyitem).commit();
		    	}
		    	if( !cell_pre.equals(cell) ){
		    		isUpdate = true;
		    		cell_update = true;
		    		settings.edit().putString("cell", cell).commit();
		    	}
				if( !unit_pre.equals(unit) ){
					isUpdate = true;
					unit_update = true;
					settings.edit().putString("unit", unit).commit();
				}
				if( !unit2_pre.equals(unit2) ){
					isUpdate = true;
					unit2_update = true;
					settings.edit().putString("unit2", unit2).commit();
				}
				if( !dropdownItem_pre.equals(dropdownItem) ){
					isUpdate = true;
					dropdownItem_update = true;
					settings.edit().putString("dropdownItem", dropdownItem).commit();
				}
			}catch (JSONException e) {
				// All six fields are read before any comparison, so a missing field throws before
				// any flag is set and no table is updated this run.
				e.printStackTrace();
			}
		}
        
        catch(Exception e){
        	
        }
        
        
        // json is null here when the first request threw or returned nothing; the user gets a
        // toast and Main still opens afterwards.
        if(json==null){
    		Message msg = new Message();
    		msg.what = 1;  // what要跟handler中對應
    		// getData runs off the UI thread, so the toast is posted to handler instead of being
    		// shown here.
    		handler.sendMessage(msg);
    	}
        
		else if(isUpdate){
			try {
				// One response carries the data for every table group; each changed group reads
				// its own array from it below.
				json = jParser.makeHttpRequest(config.dataURL, "GET", params); // 要取data的網址
				Log.e("U2", String.valueOf(json));
			}
			catch(Exception e){
				// 進來表示沒有連線
				Message msg = new Message();
	    		msg.what = 1;  // what要跟handler中對應
	    		handler.sendMessage(msg);
	    		
			}
			
			if (json==null){
				// 進來表示sever無回應
				// The update times were stored before this request; they are dropped, so the
				// next start fetches every table again.
				settings.edit().remove("taxtype").remove("applyitem")
						.remove("cell").remove("unit").remove("unit2").remove("dropdownItem").commit();
				Message msg = new Message();
	    		msg.what = 1;  // what要跟handler中對應
	    		handler.sendMessage(msg);
	    		
	    	}
				
			else{
					// taxtype is never cleared: on an empty table rows are inserted with their
					// idx, otherwise existing rows are updated by matching idx, so local row ids
					// stay the same.
					if(taxtype_update){
						try {
							JSONArray types = json.getJSONArray("types");
							for (int i = 0; i < types.length(); i++) {
					            JSONObject c = types.getJSONObject(i);
					            
					            
					            ContentValues v = new ContentValues();
					            
					            if(first){
					            	v.put("idx", c.getString("idx"));
						            v.put("name", c.getString("name"));
						            v.put("type_order", c.getString("type_order"));
						            v.put("visible", c.getString("visible"));
						            
						            mDB.insertOrThrow("taxtype", null, v);
					            }
					            else{
					            	v.put("name", c.getString("name"));
						            v.put("type_order", c.getString("type_order"));
						            v.put("visible", c.getString("visible"));
					            	mDB.update("taxtype", v, "idx=?", new String[] { c.getString("idx") });
					            }
					            
					        }
						} catch (JSONException e1) {
							e1.printStackTrace();
							// Removing the stored time makes the next start see a difference and
							// load this table again.
							settings.edit().remove("taxtype").commit();
						}
					}
					if(applyitem_update){
						try {
							// Deleting first means rows the server dropped disappear; a JSON error
							// partway through leaves only the rows inserted so far, and the
							// removed time forces a reload on the next start.
							mDB.delete("applyitem", null, null);
							
							JSONArray applyitems = json.getJSONArray("applyitems");
							for (int i = 0; i < applyitems.length(); i++) {
					            JSONObject c = applyitems.getJSONObject(i);
					            
					            
					            ContentValues v = new ContentValues();
					            v.put("idx", c.getString("idx"));
					            v.put("taxtype_idx", c.getString("taxtype_idx"));
					            v.put("name", c.getString("name"));
					            v.put("item_order", c.getString("item_order"));
					            v.put("visible", c.getString("visible"));
					            v.put("enable", c.getString("enable"));
					            v.put("TaxList_No", c.getString("TaxList_No"));
					            v.put("tip", c.getString("tip"));
					            
					            mDB.insertOrThrow("applyitem", null, v);
					            
					        }
						} catch (JSONException e1) {
							e1.printStackTrace();
							settings.edit().remove("applyitem").commit();
						}
					}
					
					// unit and unit2 follow the same delete-then-insert pattern as applyitem, each
					// with its own columns and array name.
					if(unit_update){
						try {
							mDB.delete("unit", null, null);
							
							JSONArray units = json.getJSONArray("units");
							for (int i = 0; i < units.length(); i++) {
					            JSONObject c = units.getJSONObject(i);
					            
					            
					            ContentValues v = new ContentValues();
					            v.put("idx", c.getString("idx"));
					            v.put("name", c.getString("name"));
					            v.put("tel", c.getString("tel"));
					            v.put("fax", c.getString("fax"));
					            v.put("address", c.getString("address"));
					            v.put("link", c.getString("link"));
					            v.put("lat", c.getString("lat"));
					            v.put("lng", c.getString("lng"));
					            
					            mDB.insertOrThrow("unit", null, v);
					            
					        }
						} catch (JSONException e1) {
							e1.printStackTrace();
							settings.edit().remove("unit").commit();
						}
					}
					
					if(unit2_update){
						try {
							mDB.delete("unit2", null, null);
							
							JSONArray units2 = json.getJSONArray("units2");
							for (int i = 0; i < units2.length(); i++) {
					            JSONObject c = units2.getJSONObject(i);
					            
					            
					            ContentValues v = new ContentValues();
					            v.put("idx", c.getString("idx"));
					            v.put("name", c.getString("name"));
					            v.put("tel", c.getString("tel"));
					            v.put("fax", c.getString("fax"));
					            v.put("address", c.getString("address"));
					            v.put("dept_order", c.getString("dept_order"));
					           
					            mDB.insertOrThrow("unit2", null, v);
					        }
						} catch (JSONException e1) {
							e1.printStackTrace();
							settings.edit().remove("unit2").commit();
						}
					}
					
					// The cell time covers two tables, filelink and text; each is cleared and
					// refilled in its own try, and a failure in either removes the single cell
					// time.
					if(cell_update){
						try{
							mDB.delete("filelink", null, null);
							// The server sends the string 0 instead of an array when there are no
							// file links, and filelink then stays empty after the delete above.
							if("0".equals(json.getString("filelinks"))){

							}
							else{
								JSONArray filelink = json.getJSONArray("filelinks");
								for (int i = 0; i < filelink.length(); i++) {
						            JSONObject c = filelink.getJSONObject(i);
						            
	
						            ContentValues v = new ContentValues();
						            v.put("idx", c.getString("idx"));
						            v.put("cell_idx", c.getString("cell_idx"));
						            v.put("file_name", c.getString("file_name"));
						            v.put("link", c.getString("link"));
						           
						            mDB.insertOrThrow("filelink", null, v);
	
						        }
							}
							
						}
						catch (JSONException e) {
							e.printStackTrace();
							settings.edit().remove("cell").commit();
						}
						try{
							// Runs even when the filelink block failed, so the text table is still
							// refreshed.
							mDB.delete("text", null, null);
							JSONArray text = json.getJSONArray("texts");
							for (int i = 0; i < text.length(); i++) {
					            JSONObject c = text.getJSONObject(i);
					            
					            
					            ContentValues v = new ContentValues();
					            v.put("idx", c.getString("idx"));
					            v.put("cell_idx", c.getString("cell_idx"));
					            v.put("text_content", c.getString("text_content"));
					            
					            mDB.insertOrThrow("text", null, v);
					           
					        }
						}
						catch (JSONException e) {
							e.printStackTrace();
							settings.edit().remove("cell").commit();
						}
					}

					if(dropdownItem_update){
						try{
							// dropdownItem is replaced with the same delete-then-insert pattern,
							// keyed off its own stored time.
							mDB.delete("dropdownItem", null, null);
							JSONArray dropdownItem = json.getJSONArray("dropdownItems");
							for (int i = 0; i < dropdownItem.length(); i++) {
						        JSONObject c = dropdownItem.getJSONObject(i);
						                
						        ContentValues v = new ContentValues();
						        v.put("idx", c.getString("idx"));
						        v.put("type", c.getString("type"));
						        v.put("name", c.getString("name"));
						        v.put("item_order", c.getString("item_order"));
						        v.put("enable", c.getString("enable"));

						        mDB.insertOrThrow("dropdownItem", null, v);
							}
						}
						catch (JSONException e) {
							e.printStackTrace();
							settings.edit().remove("dropdownItem").commit();
						}
					}
			}
		}
    }
	
	/**
	 * Created on the main thread, so handleMessage runs there and can show a toast; code 1 is the
	 * only one handled and means the refresh could not be done.
	 */
	Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {    
            switch (msg.what) {    	    
	            case 1:
					Toast.makeText(loading.this, "無法更新資料，請檢查網路後再試一次", Toast.LENGTH_LONG).show();
	                break;	
            }
        }
        
    };
    
    // 背景更新資料後啟動 Main
    class LoadData extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
						
			// The result is kept in the internet field so doInBackground can read it later.
			internet = checkInternetConnection();
			if(!internet){
				// Going offline is only reported; the task still runs, and onPostExecute still
				// opens Main with the data already on the device.
				Toast.makeText(loading.this, "無法連線，請檢查網路後再試一次", Toast.LENGTH_LONG).show();	
			}
	    }
		// 讀取更新資料
		@Override
		protected String doInBackground(String... args) {	
			if(internet){
    	    	// 開啟資料庫
    	    	SQLiteDatabase mDB = SQLiteDatabase.openOrCreateDatabase("/data/data/com.jalridex.tax/databases/tax.db", null);
    	    	getData(mDB);  // 取資料
    	    	mDB.close();  // 將之前開啟的資料庫關閉
	    	}
			// The result is unused, because onPostExecute acts the same in every case.
			return null;
    	}
    	
		@Override
		protected void onPostExecute(String result) {
		    runOnUiThread(new Runnable() {
		            public void run() {
		            		Intent intent = new Intent();
			    			// Main is opened after every run, whether the refresh succeeded,
			    			// failed or was skipped.
			    			intent.setClass(loading.this, Main.class);	// 啟動 Main
			    			startActivity(intent);
			    			
			    			// Finishing removes the loading screen from the back stack, so Back
			    			// from Main does not return here.
			    			loading.this.finish();  //  關閉 Loading
		            }
		        });
		 
		}
	}
	
}

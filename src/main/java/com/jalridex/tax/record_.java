/*
 * Lists case records, each with apply and close dates, a handler and a status icon, and lets the
 * user delete a record, download reply PDFs and upload extra images for a case. LoadData runs
 * setListView in the background. setListView sends the serials stored in the local SQLite table
 * "record" to a remote service, copies the answer back into that table, and falls back to the
 * local rows when offline or when the request fails. btn_Reattach builds a popup of image slots
 * collected in imgs, and each slot's click sets clickImg before the camera or gallery result fills
 * it. That result is recorded in iv_uriMap, and submit later re-decodes each filled slot from its
 * Uri and posts it with uploadImg. mDB, myArrayList, imgs, serial and clickImg are shared between
 * these steps, so their order matters.
 */
package com.jalridex.tax;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalridex.component.JSONParser;
import com.jalridex.component.config;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class record_ extends Activity{
	
	/**
	 * Issues the GET for the record list in setListView; a null result or any exception from it
	 * sends the code to the offline branch.
	 */
	private JSONParser jParser = new JSONParser();
	private ListView list;
	/**
	 * Opened in onCreate and closed in onDestroy; the background load reads and updates it through
	 * setListView.
	 */
	private SQLiteDatabase mDB = null;
	private TextView updateTime;
	/**
	 * Overwritten on every load by setListView.
	 */
	private boolean internet = false;
	public ProgressDialog pDialog;
	public ProgressDialog submitDialog;
	private PopupWindow popupGetImg;
	private PopupWindow popupReattach;
	/**
	 * Request codes that let onActivityResult tell a camera result from a gallery result.
	 */
	private int CAMERA_REQUEST = 1888; 
	private int PICTURE_REQUEST = 1889; 
	/**
	 * The image slot tapped most recently, which becomes the target of the next camera or gallery
	 * result.
	 */
	private ImageView clickImg;
	/**
	 * File Uri handed to the camera as its output; grabImage reads the photo back from it.
	 */
	private Uri mImageUri;
	/**
	 * Case number without its display prefix, set by btn_Reattach and used by submit to name the
	 * uploaded files; btn_Record_Delete also writes it.
	 */
	private String serial;
	private SimpleAdapter mySimpleAdapter;
	/**
	 * One map per list row, keyed by the names in the adapter's from array; LoadData replaces it
	 * before each load.
	 */
	private ArrayList<HashMap<String, Object>> myArrayList = new ArrayList<HashMap<String, Object>>();
    /**
     * True between onCreate and the first onResume, so that resume does not start a second load
     * right after the one onCreate began.
     */
    public boolean isCreateLoad = false;
	private LinearLayout reattach_ll = null;
	/**
	 * Maps each filled slot to its source Uri, so uploadImg can decode the image again at upload
	 * size instead of using the small preview bitmap.
	 */
	private HashMap<ImageView, Uri> iv_uriMap = new HashMap<ImageView, Uri>();
	/**
	 * Image slots of the open reattach popup in layout and click order; submit walks this list and
	 * then clears it.
	 */
	private List<ImageView> imgs;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.record);
        updateTime = (TextView) findViewById(R.id.record_updatetime);
        
        list = (ListView) findViewById(R.id.recordList);
        list.setEmptyView(findViewById(R.id.empty_list_view));
        
        // The database is opened by absolute path and kept open for the life of the activity.
        mDB = SQLiteDatabase.openOrCreateDatabase("/data/data/com.jalridex.tax/databases/tax.db", null);
        new LoadData().execute();
        isCreateLoad = true;
    }

	@Override
	protected void onResume()
	{
		super.onResume();
        // The parent activity, cast to Main, holds a reload flag. A reload happens only when that
        // flag is set and this resume is not the one that directly follows onCreate; otherwise
        // isCreateLoad is cleared so a later resume can reload.
        if (((Main)getParent()).getReload() && !isCreateLoad)
        {
		new LoadData().execute();
		((Main)getParent()).setReload(false);
        }
        else
        	isCreateLoad = false;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		mDB.close();
		
	}
	
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
			super.onActivityResult(requestCode, resultCode, data); 
			// The camera writes straight to mImageUri, so the returned intent is not read here.
			if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) { 
				grabImage(clickImg);
				clickImg.setTag("isLoad");
			}
			else if(requestCode == PICTURE_REQUEST && resultCode == Activity.RESULT_OK && null != data){
				// A gallery pick returns the chosen content Uri in the result intent.
				Uri photoUri = data.getData();
			    Log.e("path", photoUri.getPath());
			    ContentResolver cr = getContentResolver();
			    Bitmap b = null;

			    try {
			    	// 計算縮小的倍數
			    	BitmapFactory.Options o = new BitmapFactory.Options();
			    	// With inJustDecodeBounds set, the first decode only fills outWidth and
			    	// outHeight. The stream is opened again for the real decode because the first
			    	// pass consumes it.
			    	o.inJustDecodeBounds = true;
					b = BitmapFactory.decodeStream(cr.openInputStream(photoUri), null, o);
			    	o.inPreferredConfig = Bitmap.Config.ARGB_8888;
			    	o.inPurgeable = true;
			    	o.inInputShareable = true;
					// The budget of 16384 pixels gives a small preview. For a 4000 by 3000 photo,
					// sqrt(12,000,000 / 16384) is about 27.06, which ceils to 28, and
					// computeSampleSize rounds that to 32, giving about 125 by 94 pixels.
					o.inSampleSize = computeSampleSize(o, -1, 16384);
					o.inJustDecodeBounds = false;
			    	b = BitmapFactory.decodeStream(cr.openInputStream(photoUri), null, o);
			    	// Storing the Uri is what lets uploadImg find the source of this slot later.
			    	iv_uriMap.put(clickImg, photoUri);
			    } catch (FileNotFoundException e) {
			    	e.printStackTrace();
			    	Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
			    	return;
			    }

			    if(clickImg != null)
			    {
				    clickImg.setImageBitmap(b);
				    // The "isLoad" tag marks the slot as filled; submit uploads only slots that
				    // carry it.
				    clickImg.setTag("isLoad");
			    }
			}
	}
	
	/**
	 * Decodes the camera photo at mImageUri with the same two-pass scaling used for gallery picks,
	 * shows it in iv and records its Uri for clickImg. Any failure shows a toast and leaves the
	 * slot unchanged.
	 */
	public void grabImage(ImageView iv)
	{

		this.getContentResolver().notifyChange(mImageUri, null);
			ContentResolver cr = this.getContentResolver();
			Log.e("path", mImageUri.getPath());
			Bitmap bitmap;

			try
			{
				BitmapFactory.Options o = new BitmapFactory.Options();
		    	o.inJustDecodeBounds = true;
				bitmap = BitmapFactory.decodeStream(cr.openInputStream(mImageUri), null, o);
		    	o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    	o.inPurgeable = true;
		    	o.inInputShareable = true;
				o.inSampleSize = computeSampleSize(o, -1, 16384);
				o.inJustDecodeBounds = false;
		    	bitmap = BitmapFactory.decodeStream(cr.openInputStream(mImageUri), null, o);
				iv.setImageBitmap(bitmap);
		    	iv_uriMap.put(clickImg, mImageUri);
			}
			catch(Exception e){
				e.getStackTrace();
				Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
				Log.d("Camera return", "Failed to load", e);
			}
	}
	
	/**
	 * Rounds the initial estimate up to a size the decoder handles well. Values up to 8 go to the
	 * next power of two (3 becomes 4, 5 becomes 8), and larger values go up to a multiple of 8 (28
	 * becomes 32, 33 becomes 40).
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            // Integer division before the multiply rounds up, for example (28 + 7) / 8 * 8 = 32.
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
	}
	
	/**
	 * A value of -1 disables a limit. lowerBound is the smallest factor that brings the pixel
	 * count under maxNumOfPixels, and upperBound is the largest factor that keeps both sides at
	 * least minSideLength. Every call in this class passes -1 for minSideLength, so upperBound is
	 * 128 and the result is lowerBound.
	 */
	public static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        // For a 4000 by 3000 image with a budget of 786432, 12,000,000 / 786432 is about 15.26,
        // whose square root of about 3.91 ceils to 4, giving roughly 1000 by 750 pixels.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

           if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return(minSideLength == -1) ? 1 : upperBound;
        }
	}
	
	 /**
	  * Returns true only when an active network exists and reports itself connected; it returns
	  * false when no network is active.
	  */
	 public boolean checkInternetConnection() {
	        // get Connectivity Manager object to check connection
	        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	 
	        // Check for network connections
	        NetworkInfo ni = cm.getActiveNetworkInfo();
	        if (ni != null && ni.isConnected()) {
	                return ni.isConnected();
	            
	        } else{
	                return false;
	        }
	    }	

	/**
	 * Click handler that reloads the whole list through the same background task.
	 */
	public void refresh (View v)
	{
		new LoadData().execute();
	}

	/**
	 * Runs on the LoadData background thread and only fills myArrayList; the adapter is built
	 * later on the UI thread. The update time is saved only after a successful online pass.
	 */
	private void setListView(SQLiteDatabase mDB) {
			
		internet = checkInternetConnection();
		// Collects every local serial into a comma-separated string such as "A1,A2,A3"; the
		// trailing comma is trimmed, and an empty table gives an empty string.
		Cursor record_cursor = mDB.rawQuery("select serial from record",null);
		record_cursor.moveToFirst();
		String in = "";
		while (!record_cursor.isAfterLast()) {
				in += record_cursor.getString(0) +",";
				record_cursor.moveToNext();
		}
		
		if(in.length() > 0)
			in = in.substring(0,in.length()-1);
		Log.d("in",in);
		startManagingCursor(record_cursor);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("eTaichungTax", "1"));
		params.add(new BasicNameValuePair("in", in));
		
		JSONObject json = null;
		
		if(internet){
			try {
					// Any exception leaves json null, which selects the offline branch below.
					json = jParser.makeHttpRequest(config.recordURL,
						"GET", params);
					Log.e("U2","record \n" + json.toString());					
				} catch(Exception e) {
					
				}
		}
		
		// Offline or failed request: rows come from the local table, newest apply date first.
		if(!internet || json == null){
	        Cursor cursor = mDB.rawQuery("SELECT serial,itemname,applydate,caldate,finishdate,undertaker,undertaker_tel,attachment FROM record order by applydate desc", null);
	        				
	        cursor.moveToFirst();
	        
	        while (!cursor.isAfterLast()) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("record_item", cursor.getString(1));
					item.put("record_serial", "案號:" + cursor.getString(0));
					item.put("record_applydate", "申辦日期:" + cursor.getString(2));
					// The actual close date wins over the estimated one. When both are null the
					// literal text "預計結案日期:null" is stored, and the view binder hides it.
					if(cursor.getString(4) != null)
						item.put("record_finishdate", "結案日期:" + cursor.getString(4));
					else if(cursor.getString(3) != null)
						item.put("record_finishdate", "預計結案日期:" + cursor.getString(3));
					else
						item.put("record_finishdate", "預計結案日期:null");
					item.put("record_undertaker", "承辦人:" + cursor.getString(5) + " " + cursor.getString(6));
					
					// Icon rule: closed when a finish date exists, in progress when a handler is
					// set, and sent otherwise.
					if(cursor.getString(4) != null){
						item.put("record_status", R.drawable.status_closed);
					}
					else if(cursor.getString(4) == null && cursor.getString(5) != null){
						item.put("record_status", R.drawable.status_progess);
					}
					else
						item.put("record_status", R.drawable.status_sent);
					
					// A null attachment value or "1" means no reattachment; any other value marks
					// the row so its reattach button is shown.
					if(cursor.getString(7) == null || cursor.getString(7).equals("1"))
						//no attachment
						item.put("record_attachment", "不補件");
					else
						//has attachment
						item.put("record_attachment", "補件");
					
					// "無附件" makes the binder clear any download buttons in this row.
					item.put("status", "無附件");
	
					myArrayList.add(item);
					cursor.moveToNext();
	        }
	        
	        startManagingCursor(cursor);
	        
	        // Returns without saving a new update time, so the screen keeps showing the time of
	        // the last online sync.
	        return;
			}
		
		try {
			JSONArray results = json.getJSONArray("records");
				
			for(int i=0;i<results.length();i++){
				JSONObject c = results.getJSONObject(i);
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("record_item", c.getString("name"));
				item.put("record_serial", "案號:" + c.getString("CaseNo"));
				item.put("record_applydate", "申辦日期:" + c.getString("Apply_FillDate"));
				
				// JSON nulls come back from getString as the text "null", so every field is
				// compared against that string.
				if(!c.getString("ApplySub_CloseDate").equals("null")){
					item.put("record_finishdate", "結案日期:" + c.getString("ApplySub_CloseDate"));
				}
				else{
					item.put("record_finishdate", "預計結案日期:" + c.getString("ApplySub_CalCloseDate"));
				}
				
				item.put("record_undertaker", "承辦人:" + c.getString("F8") + " " + c.getString("F9"));
				
				// A status other than these three leaves no record_status entry in the row.
				if(c.getString("status").equals("結案")){
					item.put("record_status", R.drawable.status_closed);
				}
				else if(c.getString("status").equals("處理中")){
					item.put("record_status", R.drawable.status_progess);
				}
				else if(c.getString("status").equals("收件中")){
					item.put("record_status", R.drawable.status_sent);
				}
				
				// Only non-null server fields are copied, so a null from the server never clears a
				// stored value.
				ContentValues value = new ContentValues();
				// update the local record
				if(!c.getString("name").equals("null"))
					value.put("itemname", c.getString("name"));
				if(!c.getString("Apply_FillDate").equals("null"))
					value.put("applydate", c.getString("Apply_FillDate"));
				if(!c.getString("ApplySub_CalCloseDate").equals("null"))
					value.put("caldate", c.getString("ApplySub_CalCloseDate"));
				if(!c.getString("ApplySub_CloseDate").equals("null"))
					value.put("finishdate", c.getString("ApplySub_CloseDate"));
				if(!c.getString("F8").equals("null"))
					value.put("undertaker", c.getString("F8"));
				if(!c.getString("F9").equals("null"))
					value.put("undertaker_tel", c.getString("F9"));
				if(!c.getString("attachment").equals("null"))
					value.put("attachment", c.getString("attachment"));
				
				// This is an update keyed on serial, so a case that is not in the local table is
				// shown but never inserted.
				mDB.update("record", value, "serial=?", new String[] { c.getString("CaseNo") });
				if(c.getString("attachment").equals("1") || c.getString("attachment").equals("null"))
					//no attachment
					item.put("record_attachment", "不補件");
				else
					//has attachment
					item.put("record_attachment", "補件");
				
				// Each token becomes "status, CaseNo, token", and entries are joined with ";". For
				// status 結案, case A1 and tokens t1 and t2 this gives "結案, A1, t1;結案, A1, t2", and
				// the binder and btn_Reattach split it on ";" and then ",".
				if(c.has("token") && c.get("token") instanceof JSONArray)
				{
					JSONArray token_array = c.optJSONArray("token");
					String token = "";
					for(int idx = 0; idx < token_array.length(); ++idx) {
						if(!"".equals(token))
							token += ";";
						token += c.getString("status") +", "+ c.getString("CaseNo") +", "+ token_array.optString(idx);
					}

					item.put("status", token);
				}
				else
					item.put("status","無附件");
				
				myArrayList.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		// Saved under "time" in the "record_updatetime" preferences; onPostExecute reads it back
		// for the header.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		String currentDateandTime = sdf.format(new Date());
		SharedPreferences settings = this.getSharedPreferences("record_updatetime", MODE_PRIVATE);
		settings.edit().putString("time",	currentDateandTime).commit();
	}
	
	/**
	 * Opens a full-screen popup holding the camera and gallery choices, unless one is already
	 * showing. The camera and picture handlers dismiss it.
	 */
	public void popupAttachment()
	{
		Log.d("popupAttachment","popupAttachment");
		if(popupGetImg == null || popupGetImg.isShowing() == false)
		{
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View popoverView = layoutInflater.inflate(R.layout.attachment, null);
			
			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			popupGetImg = new PopupWindow(popoverView, dm.widthPixels, dm.heightPixels, true);
			popupGetImg.setBackgroundDrawable(new BitmapDrawable());
			popupGetImg.showAtLocation(popoverView, Gravity.CENTER, 0, 0);
		}
	}
	
	/**
	 * Reserves a temporary file name, deletes the empty file so the camera can write it, and
	 * passes its Uri as EXTRA_OUTPUT. It needs popupGetImg to exist, which popupAttachment
	 * ensures.
	 */
	public void camera(View v) { 
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
			File photoFile = null;
			try 
			{
			    photoFile = createTemporaryFile("picture", ".jpg"); 
			    photoFile.delete();
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
				Log.v("Tag","Can't create file to take picture!");
				return;
			}
			
			mImageUri = Uri.fromFile(photoFile);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			popupGetImg.dismiss();
			startActivityForResult(cameraIntent, CAMERA_REQUEST); 
	}
	
	/**
	 * Creates the ".temp" folder under external storage if it is missing; createTempFile adds a
	 * unique part to the name.
	 */
	private File createTemporaryFile(String part, String ext) throws Exception
    {
        File tempDir= Environment.getExternalStorageDirectory();
        tempDir = new File(tempDir.getAbsolutePath()+"/.temp/");
        if(!tempDir.exists())
        {
                tempDir.mkdir();
        }
        return File.createTempFile(part, ext, tempDir);
    }
	
	 /**
	  * Lets the user pick any openable image; the chosen Uri arrives in the PICTURE_REQUEST branch
	  * of onActivityResult.
	  */
	 public void picture(View v){ 
			Intent pictureIntent = new Intent(Intent.ACTION_GET_CONTENT); 
			pictureIntent.addCategory(Intent.CATEGORY_OPENABLE);  
			pictureIntent.setType("image/*");
			popupGetImg.dismiss();
			startActivityForResult(pictureIntent, PICTURE_REQUEST); 
	 }
	 
	 public void reattachSubmit(View v){
	    new submit().execute();
	 }
	 
	 /**
	  * Builds a multipart/form-data body by hand: the boundary line, a part header with filename
	  * serial_number.jpg, a blank line, the JPEG bytes and the closing boundary. Serial "A1" with
	  * number "1_0" becomes "A1_1_0.jpg". IO errors are logged and rethrown so submit can report
	  * them.
	  */
	 private void uploadImg(ImageView iv, String serial, String number) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, IOException{
		 
		 	String urlString = config.reattachImgURL;
	        String lineEnd = "\r\n";
	        String  twoHyphens = "--";
	        String boundary =  "*****";
	        HttpsURLConnection conn = null;
	        DataOutputStream dos = null;

	            try {
	                    // ------------------ CLIENT REQUEST
                    // Open a HTTPS connection to the URL
            		conn = (HttpsURLConnection) (new URL(urlString).openConnection());
            		
                    // Allow Inputs
                    conn.setDoInput(true);
                    // Allow Outputs
                    conn.setDoOutput(true);
                    // Don't use a cached copy.
                    conn.setUseCaches(false);
                    // Use a post method.
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type",
                                    "multipart/form-data;boundary=" + boundary);

                    dos = new DataOutputStream( conn.getOutputStream() );
                    dos.writeBytes(twoHyphens + boundary + lineEnd); 
                    dos.writeBytes("Content-Disposition: post-data; name=\"uploadedfile\";filename=\""
                                            + serial +"_"+ number + ".jpg" +"\"" + lineEnd);
                    dos.writeBytes(lineEnd);
                    Log.e("Tag","Headers are written");
                    
			    	BitmapFactory.Options o = new BitmapFactory.Options();
			    	ContentResolver cr = record_.this.getContentResolver();
			    	o.inJustDecodeBounds = true;
					// The image is decoded from the Uri stored in iv_uriMap, not from the bitmap
					// shown in the slot.
					Bitmap bitmap = BitmapFactory.decodeStream(cr.openInputStream(iv_uriMap.get(iv)), null, o);
			    	o.inPreferredConfig = Bitmap.Config.ARGB_8888;
			    	o.inPurgeable = true;
			    	o.inInputShareable = true;
			    	// A budget of 786432 pixels. A 4000 by 3000 photo gets a sample size of 4, or
			    	// about 1000 by 750.
			    	o.inSampleSize = computeSampleSize(o, -1, 786432);
					o.inJustDecodeBounds = false;
			    	bitmap = BitmapFactory.decodeStream(cr.openInputStream(iv_uriMap.get(iv)), null, o);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    		bitmap.compress(Bitmap.CompressFormat.JPEG,100,bos);
		    		// The bitmap can be recycled here because its compressed bytes are already
		    		// held in bos.
		    		bitmap.recycle();
		    		
			    	byte[] bitmapdata = bos.toByteArray();
			    
			    	dos.write(bitmapdata, 0, bitmapdata.length);
			    	dos.writeBytes(lineEnd);
			    	// The closing boundary carries two trailing hyphens, which end the multipart
			    	// body.
			    	dos.writeBytes(twoHyphens + boundary + twoHyphens
		    		+ lineEnd); 

		    		Log.e("Tag","File is written");
		    		dos.flush();
		    		dos.close();
		    	}catch (MalformedURLException ex) {
		    		Log.e("Tag", "error: " + ex.getMessage(), ex);
		    		throw ex;
		    	}catch (IOException ioe) {
		    		Log.e("Tag", "error: " + ioe.getMessage(), ioe);
		    		throw ioe;
		    	} 

		    	//------------------ read the SERVER RESPONSE
		    	try {

		    		// Reading the response until end of stream completes the exchange; each line
		    		// is only logged.
		    		BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		    			String line;
		    			while ((line = rd.readLine()) != null) {
		    			Log.e("Dialoge Box", "Message: " + line);
		    		 }
		    			rd.close();
		    	} catch (IOException ioex){
		    		Log.e("MediaPlayer", "error: " + ioex.getMessage(), ioex);
		    		throw ioex;
		    	} 
	 }
		
	 /**
	  * Asks for confirmation first. On confirm it finds the row's serial text two parents up from
	  * the button, removes the matching list item and deletes the row from the table.
	  */
	 public void btn_Record_Delete(View v)
	 {
		 new AlertDialog.Builder(this)
        .setTitle("是否刪除此紀錄?")
        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
            		serial = ((TextView)((LinearLayout)v.getParent().getParent()).findViewById(R.id.record_serial)).getText().toString();
            		for(int i=0; i<myArrayList.size(); i++)
            		{
            			// List items store the prefixed text "案號:...", which is the same text the
            			// TextView shows, so a plain equals finds the row.
            			if( myArrayList.get(i).get("record_serial").equals(serial) )
            			{
            				myArrayList.remove(i);
            				mySimpleAdapter.notifyDataSetChanged();
            				break;
            			}
            		}
    				// A separate connection is opened and closed here, independent of the field
    				// mDB.
    				SQLiteDatabase mDB = SQLiteDatabase.openOrCreateDatabase("/data/data/com.jalridex.tax/databases/tax.db", null);
            		
            		// Drops the "案號:" prefix before the text is used as the database key.
            		serial = serial.split(":")[1].trim();
            		mDB.delete("record", "serial=?", new String[] { serial });
            		mDB.close();
            }
       })
       .setNegativeButton("取消", null)
       .show();
	 }
	 
	 /**
	  * Works only with a network connection. If the row has download tokens, the first reply file
	  * is downloaded; otherwise, for a row marked 補件, it opens the reattach popup.
	  */
	 public void btn_Reattach(View btn)
	 {
		 if(checkInternetConnection()){
				String attachment = ((TextView)((LinearLayout)btn.getParent().getParent().getParent()).findViewById(R.id.record_attachment)).getText().toString();//record_attachment
	           	String record_download = ((TextView)((LinearLayout)btn.getParent().getParent().getParent()).findViewById(R.id.record_download)).getText().toString();
				String item = ((TextView)((LinearLayout)btn.getParent().getParent().getParent()).findViewById(R.id.record_item)).getText().toString();
				serial = ((TextView)((LinearLayout)btn.getParent().getParent().getParent()).findViewById(R.id.record_serial)).getText().toString();
				// substring(3) removes the three-character prefix "案號:".
				serial = serial.substring(3);
				
				// A fresh slot list for each popup; setAttachment and setDynamicAttachment fill
				// it.
				imgs = new ArrayList<ImageView>();
				
				// A download field holding tokens means reply files exist; only the first entry is
				// downloaded from here. "無附件" means there are none.
				if(!record_download.trim().equals("") && !record_download.trim().equals("無附件"))
				{
					// split(",") on the whole token string takes fields 1 and 2 of the first
					// entry, which are its case number and token.
					downloadPDF(record_download.split(",")[1].trim(), config.DownldReplyFile +"?caseNo="+ record_download.split(",")[1].trim() +"&Token="+ record_download.split(",")[2].trim());		
				}
				else if(attachment.trim().equals("補件"))
				{
		           	// The popup opens only when the button has no tag and no reattach popup is
		           	// already showing.
		           	if(btn.getTag() == null && (popupReattach == null || popupReattach.isShowing()==false ))
					{
						LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						View popoverView = layoutInflater.inflate(R.layout.reattach, null);
						 
						DisplayMetrics dm = new DisplayMetrics();
						this.getWindowManager().getDefaultDisplay().getMetrics(dm);
						popupReattach = new PopupWindow(popoverView, dm.widthPixels, dm.heightPixels, true);
						popupReattach.setBackgroundDrawable(new BitmapDrawable());
						popupReattach.showAtLocation(popoverView, Gravity.CENTER, 0, 0);
						
						reattach_ll = (LinearLayout) popoverView.findViewById(R.id.reattach_ll);
						// The fixed slots are added before the dynamic groups, so the fixed slots
						// come first in imgs.
						setAttachment(item);
						setDynamicAttachment(item);	
					}
				}
			}
			else
				Toast.makeText(this, "網路無法連線，請檢查網路後再試一次", Toast.LENGTH_SHORT).show();
	 }
	 
		/**
		 * Any earlier copy at the same path is deleted first. The PDF is then downloaded to the
		 * public Downloads folder as caseno.pdf, with a notification when it finishes.
		 */
		private void downloadPDF(String caseno, String url)
		{
			File pdf_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), caseno+".pdf");
			
			if(pdf_file.exists())
			{
				pdf_file.delete();
			}
			
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			request.setTitle(getString(R.string.app_name)+" : "+caseno);
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, caseno+".pdf");
			DownloadManager manager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
			manager.enqueue(request);
		}	 
	 
	 /**
	  * Adds one labelled upload slot for each visible, enabled type-6 cell of any apply item whose
	  * name contains item, placing three slots per table row.
	  */
	 private void setAttachment(String item)
	 {
		 Cursor cursor = mDB.rawQuery("select cell.name from applyitem inner join cell on cell.applyitem_idx = applyitem.idx " +
			 		" where cell.visible=1 and cell.enable=1 and type=6 and applyitem.name like ?", new String[] { "%"+ item +"%" });

		 cursor.moveToFirst();
		 Log.e("補件",cursor.getCount()+ "");
		  TableRow tr = new TableRow(this);
		 
		  TableLayout tblayout = new TableLayout(this);
		  tblayout.setGravity(Gravity.CENTER);

		  tr.setGravity(Gravity.CENTER);  
		  int i = 1;
		  while (!cursor.isAfterLast()) {
			  LinearLayout ll = new LinearLayout(this);
			  ll.setOrientation(LinearLayout.VERTICAL);
			  
			  TextView tv = new TextView(this);  
			  tv.setTextSize(22);
			  tv.setText(cursor.getString(0));
			  tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_attachment, 0,0, 0);  
	
			  
		      ImageView img = new ImageView(this);
		      // "unLoad" marks an empty slot. These slots keep the default id, so submit numbers
		      // them as fixed attachments.
		      img.setTag("unLoad");
		      int height = this.getResources().getDrawable(R.drawable.upload_empty).getMinimumHeight();   
		      int  width = this.getResources().getDrawable(R.drawable.upload_empty).getMinimumWidth();  
		      img.setImageResource(R.drawable.upload_empty);  
		      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,height); 
		      img.setLayoutParams(layoutParams);
		      // Tapping a slot opens the source chooser and records this slot as the target of the
		      // result.
		      img.setOnClickListener(new OnClickListener() {		
					@Override
					public void onClick(View v) {
						popupAttachment();
						clickImg = (ImageView) v;
					}
		      });
		      
		      imgs.add(img);
		      
  			  ll.addView(tv);
  			  ll.addView(img);
  			  tr.addView(ll);
			  i = i+1;
			  // three attachments per row
			  if((i-1) %3 ==0){
				  tblayout.addView(tr);
				  tr = new TableRow(this);
			  }
			  cursor.moveToNext();  
		  }
		  startManagingCursor(cursor);
		      
		  // After the loop i equals the slot count. Five slots give one full row plus a row of
		  // two; zero slots add no row.
		  i = i-1;
		  if( i%3 != 0)
		 	tblayout.addView(tr);
		 reattach_ll.addView(tblayout);

	 }
	
	 /**
	  * Each visible, enabled type -1 cell gets its own table with a title row and a row holding an
	  * add button. Each click of that button inserts a deletable empty slot with id 0.
	  */
	 private void setDynamicAttachment(String item)
	 {
		 Cursor cursor = mDB.rawQuery("select cell.name from applyitem inner join cell on cell.applyitem_idx = applyitem.idx " +
			 		" where cell.visible=1 and cell.enable=1 and type=-1 and applyitem.name like ?", new String[] { "%"+ item +"%" });
		 cursor.moveToFirst();
		 
		 while (!cursor.isAfterLast()) {
			 LinearLayout ll;
			 TextView tv = new TextView(this);  
			 tv.setTextSize(22);
			 tv.setText(cursor.getString(0));
			 tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_attachment, 0,0, 0);  
			 
	         Button add_btn = new Button(this);
	  	     add_btn.setId(0);
    	     final int h = getResources().getDrawable(R.drawable.btn_newattachment_active).getMinimumHeight();   
    	     final int w = getResources().getDrawable(R.drawable.btn_newattachment_active).getMinimumWidth(); 
    	     LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);  
    	     add_btn.setLayoutParams(layoutParams);     
    	     add_btn.setBackgroundResource(R.drawable.new_attachment);
	         add_btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View button) {
					// The button sits in a LinearLayout inside a TableRow inside the group's
					// TableLayout, hence the three parent steps.
					View layout = (View)button.getParent().getParent().getParent();
					if( layout instanceof TableLayout)
					{
						// take the add button out of the last row, add a new image slot, then put the button back
						TableRow tr = (TableRow) ((TableLayout)layout).getChildAt( ((TableLayout)layout).getChildCount()-1 );
						tr.removeView((View) button.getParent() );
						
						 ImageView img = new ImageView(record_.this);
					     img.setTag("unLoad");
					     int h = record_.this.getResources().getDrawable(R.drawable.upload_empty).getMinimumHeight();   
					     int w = record_.this.getResources().getDrawable(R.drawable.upload_empty).getMinimumWidth();  
					     LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w,h); 
					     img.setLayoutParams(layoutParams);
					     img.setImageResource(R.drawable.upload_empty);
					     img.setOnClickListener(new OnClickListener() {		
									@Override
									public void onClick(View v) {
										popupAttachment();
										clickImg = (ImageView) v;
									}
					     });
					     // id 0 marks a dynamically added attachment
					     img.setId(0);
					     imgs.add(img);
					     
					     final Button deleteBtn = new Button(record_.this);
					     
					     h = record_.this.getResources().getDrawable(R.drawable.btn_attachment_delete_active).getMinimumHeight();   
					     w = record_.this.getResources().getDrawable(R.drawable.btn_attachment_delete_active).getMinimumWidth(); 
					     LinearLayout.LayoutParams layoutPara = new LinearLayout.LayoutParams(w, h);  
					     deleteBtn.setLayoutParams(layoutPara);      
					     deleteBtn.setBackgroundResource(R.drawable.btn_attachment_delete);
					     deleteBtn.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View deleteButton) {
								// Removes only this slot's column and its image from imgs; the
								// remaining slots are not moved into other rows.
								View tableRow =  (View)deleteButton.getParent().getParent();
								View ll = (View) deleteButton.getParent();
								((TableRow)tableRow).removeView(ll);
								imgs.remove( ((LinearLayout)ll).getChildAt(0));
							}
					     });
					     LinearLayout ll = new LinearLayout(record_.this);
					     ll.setOrientation(LinearLayout.VERTICAL);
					     ll.addView(img);
					     ll.addView(deleteBtn);
					     
					     tr.addView(ll);
					    	
					     // The count includes the new slot but not the button. Starting from
					     // [add], clicks give [s1, add], then [s1, s2, add], then [s1, s2, s3]
					     // with the button moved to a new row.
					     if(tr.getChildCount() == 3)
					     {
					    	  TableRow new_tr = new TableRow(record_.this);
					    	  new_tr.setGravity(Gravity.CENTER);
						      new_tr.addView((View) button.getParent());
						      ((TableLayout)layout).addView(new_tr);
					     }
					     else
					      tr.addView((View) button.getParent());
					}
					
				}
			}); 
				      
		     TableLayout tblayout = new TableLayout(this);
		     tblayout.setGravity(Gravity.CENTER);
  	     	 
  	     	 TableRow tr = new TableRow(this);
  	     	 tr.addView(tv);
  	     	 tr.setGravity(Gravity.CENTER); 
  	     	 tblayout.addView(tr);
     	    
     	    TableRow tr1 = new TableRow(this);
     	    ll = new LinearLayout(this);
     	    ll.setOrientation(LinearLayout.VERTICAL);
     	    ll.addView(add_btn);
     	    tr1.setGravity(Gravity.CENTER);
     	    tr1.addView(ll);
     	    tblayout.addView(tr1);
  	     	  
  			 reattach_ll.addView(tblayout);
  			 cursor.moveToNext();  
		 }
		 
		  startManagingCursor(cursor);		 
	 }
	 
    /**
     * onPreExecute shows a dialog and resets the row list, doInBackground runs setListView, and
     * onPostExecute binds the rows to the list.
     */
    class LoadData extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is attached to the parent activity that hosts this one.
                pDialog = ProgressDialog.show(
                				record_.this.getParent(), "", "讀取中..");
                
                myArrayList = new ArrayList<HashMap<String, Object>>();
                }
       
        protected String doInBackground(String... args) {
        	setListView(mDB);
                
                return null;

        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(final String result) {
                runOnUiThread(new Runnable() {
                        public void run() {
                                
                                SharedPreferences settings = record_.this.getSharedPreferences("record_updatetime", MODE_PRIVATE);
                            	String time = settings.getString("time", "");
                            	updateTime.setText("更新時間:"+time);
                                
                                // Keys and view ids pair by position, so "status" fills
                                // record_download, "record_item" fills record_item, and so on.
                                mySimpleAdapter= new SimpleAdapter(record_.this, myArrayList,R.layout.recordlistitem,

                                                                        new String[] { "status","record_item",
                                																	   "record_serial",
                                                                                       "record_applydate",
                                                                                       "record_finishdate",
                                                                                       "record_undertaker",
                                                                                       "record_status",
                                                                                       "record_attachment"},

                                                                        new int[] { R.id.record_download,
                                                                        		   R.id.record_item,
                                                                        		   R.id.record_serial,
                                                                        		   R.id.record_applydate,
                                                                        		   R.id.record_finishdate,
                                                                        		   R.id.record_undertaker,
                                                                        		   R.id.record_state,
                                                                        		   R.id.record_attachment});

                                list.setAdapter(mySimpleAdapter);
                                // Hides placeholder texts, shows or hides the row's reattach
                                // button, and turns token strings into download buttons.
                                mySimpleAdapter.setViewBinder(new ViewBinder() {
                                	
                                    public boolean setViewValue(View view, Object data,String textRepresentation) 
                                    {
                                    	if (view instanceof TextView)
                        				{
                                    		
                                    		
                                    		// These exact texts come from null fields in
                                    		// setListView; hiding them avoids showing "null".
                                    		if(data.toString().trim().equals("預計結案日期:null"))
                                    			view.setVisibility(View.GONE);
                                    		else if(data.toString().trim().equals("申辦日期:null"))
                                    			view.setVisibility(View.GONE);
                                    		else if(data.toString().trim().startsWith("承辦人:null"))
                                    			view.setVisibility(View.GONE);
                                    		else
                                    			view.setVisibility(View.VISIBLE);
                                        	
                                    		// The 補件 text is never shown itself; it only decides
                                    		// whether the row's btn_attachment is visible.
                                    		if(data.toString().trim().equals("不補件"))
                                    		{
                                    			view.setVisibility(View.GONE);
                                    			((TableRow)view.getParent()).findViewById(R.id.btn_attachment).setVisibility(View.GONE);
                                    		}
                                    		else if(data.toString().trim().equals("補件"))
                                    		{
                                    			view.setVisibility(View.GONE);
                                    			((TableRow)view.getParent()).findViewById(R.id.btn_attachment).setVisibility(View.VISIBLE);
                                    		}
                    			
                                    		// Only token strings built from the status 結案 match
                                    		// this. Each ";"-separated entry gets one button,
                                    		// numbered when there are several, such as "[下載回覆檔案:
                                    		// 1]" and "[下載回覆檔案: 2]".
                                    		if(data.toString().trim().contains("結案,"))
                        				{
                        					view.setVisibility(View.GONE);
                        					String[] record_download_array = data.toString().split(";");
                        					
                        					LinearLayout downloadLayout = (LinearLayout)((TableRow)view.getParent()).findViewById(R.id.DownLoadLayout);
                        					// ListView can reuse row views, so buttons from an
                        					// earlier binding are removed before new ones are
                        					// added.
                        					downloadLayout.removeAllViews();
                        					
                        					for(int i=0; i<record_download_array.length; i++)
                        					{
	                        					final String record_download = record_download_array[i];
	                        					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	                        					Button button = new Button(record_.this);
	                        					button.setLayoutParams(lp);
	                        					button.setText("[下載回覆檔案"+( (record_download_array.length>1)?(": "+String.valueOf(i+1)):"")+"]");
	                        					button.setTextColor(0xFF333333);
	                        	   				button.setBackgroundResource(R.drawable.btn_download);
	                        	   				button.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		                        	   			button.setOnClickListener(new View.OnClickListener() {
													
													@Override
													public void onClick(View v) {
														downloadPDF(record_download.split(",")[1].trim(), config.DownldReplyFile +"?caseNo="+ record_download.split(",")[1].trim() +"&Token="+ record_download.split(",")[2].trim());		
													}
												});	 
                        	   				
	                        					downloadLayout.addView(button);	 
                        					}
                        	   				
                        					return false;
                        				}
                        				else if(data.toString().trim().contains("無附件"))
										{
											view.setVisibility(View.GONE);
											LinearLayout downloadLayout = (LinearLayout)((TableRow)view.getParent()).findViewById(R.id.DownLoadLayout);
											downloadLayout.removeAllViews();
										}
                                    			
                                    			
                        				}
                                    	
                                        return false;//return false if you've not processed the binding, we want it to set the text.
                                    }
                                });
                        	 pDialog.dismiss();
                        }
                });
        }
}
    /**
     * Uploads every slot tagged "isLoad" in imgs order. The toast reports success, or the network
     * message if any upload failed.
     */
    class submit extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
                super.onPreExecute();
                submitDialog = ProgressDialog.show(
                				record_.this.getParent(), "", "送出中..");
                }
       
        protected String doInBackground(String... args) {
        	// Fixed slots are numbered 0, 1, 2 and so on. A run of dynamic slots is numbered
        	// group_index, and the group increases when a fixed slot follows a dynamic run. The
        	// order fixed, dynamic, dynamic, fixed, dynamic gives "0", "0_0", "0_1", "1", "1_0".
        	int attachNumber = 0;
        	int attachDyNumber = 0;
        	int attachDyNumber2 = 0;
        	boolean isDy = false;
        	String result = "補件成功";
			for(int i=0; i<imgs.size(); i++)
			{
				// Every slot is tagged "unLoad" or "isLoad" when it is created, so getTag is set
				// on each one.
				boolean tag = imgs.get(i).getTag().equals("isLoad");
				// Each upload is wrapped in its own try, so one failing image does not stop the
				// rest; any failure is told in place of the success toast.
				try{
				if(tag)
				{
					// id 0 marks a dynamically added attachment
					if(imgs.get(i).getId() == 0)
					{
						uploadImg(imgs.get(i),serial,attachDyNumber+"_"+attachDyNumber2);
						attachDyNumber2++;
						if(!isDy)
							isDy = true;
					}
					else
					{
						if(isDy)
						{
							isDy = false;
							attachDyNumber++;
							attachDyNumber2 = 0;
						}
						uploadImg(imgs.get(i),serial,attachNumber+"");
					   attachNumber++;
					}
				}
				}catch(Exception e)
				{
					result = "網路無法連線，請檢查網路後再試一次";
				}
			}
			// Emptied after sending; the next btn_Reattach call creates a new list.
			imgs.clear();
                
             return result;
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(final String result) {
                runOnUiThread(new Runnable() {
                        public void run() {
                                
                        	 // Shows the outcome, then closes the reattach popup and the progress
                        	 // dialog.
                        	 Toast.makeText(record_.this, result, Toast.LENGTH_LONG).show();
                        	 popupReattach.dismiss();
                        	 submitDialog.dismiss();
                        }
                });
        }
	}	
	
}

/*
 * Builds an application form at run time from rows of a local SQLite database, lets the user
 * attach images from the camera or the gallery, and sends the filled form and its images to a
 * server. setLayout reads the item's cells in order, and typeColumn turns each cell type into
 * labels, text fields, spinners, checkboxes, date pickers or image slots appended to one vertical
 * layout. Several spinners cascade by re-querying the dvr, dsss and tw_ca tables when a parent
 * value is chosen. btnSubmit walks that layout's children in display order and builds a
 * "@@"-delimited text payload, the applicant fields, a location choice, and the lists of
 * attachment titles and image views. The submit task then posts the fields, stores the returned
 * case serial locally, and uploads each image as multipart HTTPS, which needs the Uri recorded in
 * iv_uriMap when the image was loaded and the name tag set just before upload.
 */
package com.jalridex.tax;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class apply extends Activity{
	private ProgressDialog pDialog;
	/**
	 * Request codes passed with the camera and gallery intents; onActivityResult tells the two
	 * results apart by comparing against these values.
	 */
	private int CAMERA_REQUEST = 1888;
	private int PICTURE_REQUEST = 1889;
	/**
	 * The attachment slot the user last tapped. Each slot's click listener stores itself here, and
	 * onActivityResult loads the returned image into whichever view this holds.
	 */
	private ImageView clickImg;
	/**
	 * The full-screen chooser popup; camera and picture dismiss it after starting their intent,
	 * and popupAttachment only builds a new one when none is showing.
	 */
	private PopupWindow popupApply;
	/**
	 * File Uri handed to the camera as its output target; grabImage reads the captured picture
	 * back from it.
	 */
	private Uri mImageUri;
	/**
	 * Key of the item being applied for, taken from the intent; it filters the cell query and is
	 * sent with the form.
	 */
	private String applyitem_idx = "";
	private String taxtype_idx = "";
	private String itemName = "";
	private String applyerName = "";
	/**
	 * Filled by btnSubmit from the text fields whose ids are 1 and 2.
	 */
	private String applyerID="";
	/**
	 * Location text sent with the form, picked by btnSubmit from the spinners as described at
	 * locationID.
	 */
	private String getLocation="";
	/**
	 * Set once the spinner with id 4 is read; after that, spinners with lower ids no longer
	 * replace getLocation. Sent as "1" or "0".
	 */
	private boolean isPre=false;
	/**
	 * Smallest spinner id accepted so far for getLocation. Starting at 99 lets the first location
	 * spinner win. Example: a spinner with id 8 then one with id 5 sets getLocation from id 8 (8 <
	 * 99), then from id 5 (5 < 8).
	 */
	private int locationID= 99; 
	private Context context;
	/**
	 * Payload text. Each label adds "@@\n" + label + "!\n" and each value adds value + "\n", so
	 * labels and answers alternate in layout order.
	 */
	private String data="";
	private LinearLayout applyLayout=null;
	private SQLiteDatabase mDB = null;
	
	/**
	 * Attachment image views collected by btnSubmit in layout order; submit uploads them in this
	 * order.
	 */
	private List<ImageView> imgs = new ArrayList<ImageView>();
	/**
	 * Attachment titles; a title's index in this list becomes the number in its images' upload
	 * names.
	 */
	private List<String> imgsName = new ArrayList<String>();
	private List bitmapImgs = new ArrayList();
	/**
	 * Case number returned by the server; while it is empty, submit uploads nothing and reports
	 * failure.
	 */
	private String serial="";
	/**
	 * Filled from the server reply and shown in the result dialog only when not blank and not the
	 * text "null".
	 */
	private String TaxList_Days="";
	private String tip = "";
	/**
	 * Built in doInBackground as title:name,name,...!@# per title; btnSubmit empties it so earlier
	 * names are not sent again.
	 */
	private String attachmentNames="";
	/**
	 * Maps each attachment view to the Uri its image came from; uploadImg decodes the full image
	 * again from this Uri instead of using the small preview bitmap.
	 */
	private HashMap<ImageView, Uri> iv_uriMap=new HashMap<ImageView, Uri>();
	/**
	 * Created as a field of the activity, so the handler is bound to the main thread; the
	 * background task sends what=1 here to show the network failure toast on the UI thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				Toast.makeText(apply.this.getParent(), "無法送出資料，請檢查網路後再試一次", Toast.LENGTH_LONG).show();
				break;				
			}
		}
		
	};
	
	
	
	/**
	 * Opens the local database, reads the three extras the caller must supply, and builds the
	 * form; any cell rows added later would need the database to be open first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.apply);
		context=this;
		// The same database file is reopened on the background thread when a serial is stored;
		// this handle is closed in onDestroy.
		mDB = SQLiteDatabase.openOrCreateDatabase("/data/data/com.jalridex.tax/databases/tax.db", null);
		TextView applyitem_title = (TextView)findViewById(R.id.applyitem_title);
		applyLayout = (LinearLayout)findViewById(R.id.applyLayout);
		// getExtras returns null when the intent carries no extras, so the caller must always pass
		// applyitem_idx, itemName and taxtype_idx; itemName is trimmed right away and may not be
		// null.
		Bundle b = getIntent().getExtras();
		applyitem_idx = b.getString("applyitem_idx");//傳過來 
		itemName = b.getString("itemName");
		taxtype_idx = b.getString("taxtype_idx");
		applyitem_title.setText(itemName.trim());
		//-------------設置申辦作業Layout---------------------
		setLayout();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		mDB.close();
		
	}
	/**
	 * Receives the camera or gallery result for the slot held in clickImg. Tagging the slot
	 * "isLoad" is what lets btnSubmit accept it as filled; any other tag blocks the send.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The camera result carries no data to read; the picture is already in the file at
		// mImageUri.
		if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
			
				grabImage(clickImg);
				clickImg.setTag("isLoad");
			}else if (requestCode == PICTURE_REQUEST && resultCode == RESULT_OK)
	        {
			
	            if (null != data)
	            {
	            	Uri photoUri = data.getData();
	        		ContentResolver cr = this.getContentResolver();
	        		Bitmap bitmap=null;	
	        		try
	        		{
	        			// Two-pass decode: the first pass only fills outWidth and outHeight
	        			// without allocating pixels, then a sample size is chosen for a preview
	        			// near 128*128 = 16384 pixels. Example: a 3264 by 2448 photo gives
	        			// ceil(sqrt(7990272 / 16384)) = 23, rounded to 24, so about 136 by 102
	        			// pixels.
	        			BitmapFactory.Options options = new BitmapFactory.Options();
	        			options.inJustDecodeBounds = true;
	
	        			// The bounds pass consumes the stream, so the Uri is opened again for the
	        			// real decode.
	        			BitmapFactory.decodeStream(cr.openInputStream(photoUri), null, options);
	        			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	        		    options.inPurgeable = true;
	        			options.inInputShareable = true;
	        			options.inSampleSize = computeSampleSize(options, -1, 128*128);
						options.inJustDecodeBounds = false;
						     				
	        			bitmap = BitmapFactory.decodeStream(cr.openInputStream(photoUri),null,options);
	        			// Stored only after both decodes succeed; on an exception the method
	        			// returns first, so the slot keeps its "unLoad" tag and its old image.
	        			iv_uriMap.put(clickImg, photoUri);	
	
	        		}
	        		catch (Exception e)
	        		{
	        			e.printStackTrace();
	        			Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
	        			return;
	        		}
					// The previous drawable's callback is cleared before the view gets the new
					// bitmap.
					BitmapDrawable bmpDraw = (BitmapDrawable)clickImg.getDrawable();
					if(bmpDraw!=null){
						bmpDraw.setCallback(null);
					}
				
					clickImg.setImageBitmap(bitmap);
	        		
	            	clickImg.setTag("isLoad");
					
				
	            }
	        }
	}
	/**
	 * Loads the camera output at mImageUri into the given slot with the same two-pass preview
	 * decode and records the Uri for the later upload. On failure it only shows and logs a
	 * message.
	 */
	public void grabImage(ImageView imageView) {
        
        // Notifies observers of the Uri that its content changed before it is read back.
        this.getContentResolver().notifyChange(mImageUri, null);
        ContentResolver cr = this.getContentResolver();
        Bitmap bitmap=null;
        try
        {
        	
        	BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(cr.openInputStream(mImageUri), null, options);
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inSampleSize = computeSampleSize(options, -1, 128*128);
			options.inJustDecodeBounds = false;
			
			
			bitmap = BitmapFactory.decodeStream(cr.openInputStream(mImageUri),null,options);
			imageView.setImageBitmap(bitmap);
			iv_uriMap.put(imageView, mImageUri);
			
        }
        catch (Exception e)
        {
            e.getStackTrace();
            Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
            Log.d("Camera return", "Failed to load", e);
        }
    }
	/**
	 * Rounds the raw sample size: at most 8 goes up to the next power of two, larger goes up to a
	 * multiple of 8. Examples: 3 becomes 4, 8 stays 8, 23 becomes 24, and 0 or 1 becomes 1.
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
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * Lower bound is the smallest factor keeping width*height/factor² within maxNumOfPixels; upper
	 * bound comes from minSideLength, or is 128 when that is -1. Every caller here passes -1 for
	 * minSideLength, so the result is the lower bound. Example: 4000 by 3000 with 768*1024 =
	 * 786432 gives ceil(sqrt(15.26)) = 4.
	 */
	public static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		// When the pixel limit needs more shrinking than the side limit allows, the pixel limit
		// wins.
		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}
	
	/**
	 * Adds one block of widgets per enabled, visible cell of this item, in cell_order. That order
	 * is also the order of the payload btnSubmit builds. applyitem_idx is pasted into the SQL
	 * unquoted, so it has to be a numeric string.
	 */
	private void setLayout(){
		Cursor myCursor = mDB.rawQuery(
                " select type,name,idx from cell where enable=1 and visible=1 and applyitem_idx = "+applyitem_idx+" order by cell_order",
               null);
		// position the cursor at the first row.
        myCursor.moveToFirst();
        // while there are rows...
        while (!myCursor.isAfterLast()) {
        	// type chooses the widgets in typeColumn; idx keys the filelink and text lookups.
        	int type = myCursor.getInt(0);
		    String title = myCursor.getString(1);
		    int idx = myCursor.getInt(2);
        	typeColumn(type,title,idx);
		    // move the cursor to the next row.
        	myCursor.moveToNext();
        }
        // The activity takes over the cursor's lifecycle, so it is not closed here.
        startManagingCursor(myCursor);
	}
	
	/**
	 * Returns names for a three-level cascade over table dvr. "d" gives every distinct d_name, "v"
	 * the v_names whose d_name contains name, and "r" the r_names whose v_name contains name. An
	 * empty name uses a fixed default parent in the query. A blank "d" request returns the full
	 * list, while "d" with a non-empty name or an unknown type returns null.
	 */
	private String[] getDVR(String type,String name){
		String[] d=null;
		name = name.trim();
		if(type.equals("d")){
			if(name.equals("")){
				Cursor myCursor = mDB.rawQuery(
		                " select d_name from dvr group by d_name",
		               null);
				// The array is sized from the row count, so each row fills exactly one slot; LIKE
				// with % on both sides matches substrings, so one name can match several parents
				// and merge their children.
				d=new String[myCursor.getCount()];
		        //定義當前位置為頭部
		        myCursor.moveToFirst();
		        int i=0;
		        // while there are rows...
		        while (!myCursor.isAfterLast()) {
		        	d[i] = myCursor.getString(0);
		        	i++;
		        	myCursor.moveToNext();
		        }
		        startManagingCursor(myCursor);
			}
			
		}
		else if(type.equals("v")){
			if(name.equals("")){
				Cursor myCursor = mDB.rawQuery(
		                " select v_name from dvr group by v_name,d_name having d_name like '%中區%'",
		               null);
				d=new String[myCursor.getCount()];
		        //定義當前位置為頭部
		        myCursor.moveToFirst();
		        int i=0;
		        // while there are rows...
		        while (!myCursor.isAfterLast()) {
		        	d[i] = myCursor.getString(0);
		        	i++;
		        	myCursor.moveToNext();
		        }
		        startManagingCursor(myCursor);
			}else{
				Cursor myCursor = mDB.rawQuery(
		                " select v_name from dvr group by v_name,d_name having d_name like ?",
		               new String[]{"%"+name+"%"});
				
				d=new String[myCursor.getCount()];
		        //定義當前位置為頭部
		        myCursor.moveToFirst();
		        int i=0;
		        // while there are rows...
		        while (!myCursor.isAfterLast()) {
		        	d[i] = myCursor.getString(0);
		        	i++;
		        	myCursor.moveToNext();
		        }
		        startManagingCursor(myCursor);
			}
		}
		else if(type.equals("r")){
			if(name.equals("")){
				Cursor myCursor = mDB.rawQuery(
		                " select r_name from dvr group by v_name,r_name having v_name like '%中華里%'",
		               null);
				d=new String[myCursor.getCount()];
		        //定義當前位置為頭部
		        myCursor.moveToFirst();
		        int i=0;
		        // while there are rows...
		        while (!myCursor.isAfterLast()) {
		        	d[i] = myCursor.getString(0);
		        	i++;
		        	myCursor.moveToNext();
		        }
		        startManagingCursor(myCursor);
			}else{
				Cursor myCursor = mDB.rawQuery(
		                " select r_name from dvr group by v_name,r_name having v_name like ?",
		               new String[]{"%"+name+"%"});
				String[] r=new String[myCursor.getCount()];
		        //定義當前位置為頭部
		        myCursor.moveToFirst();
		        int i=0;
		        // while there are rows...
		        while (!myCursor.isAfterLast()) {
		        	r[i] = myCursor.getString(0);
		        	i++;
		        	myCursor.moveToNext();
		        }
		        startManagingCursor(myCursor);
		        return r;
			}
		}
		return d;
	}
	/**
	 * Same cascade pattern as getDVR, over table dsss: "d" lists d_name, "s" lists s_name under a
	 * matching d_name, and "ss" lists ss_name under a matching s_name. "d" with a non-empty name
	 * or an unknown type returns null.
	 */
	private String[] getDSSS(String type,String name){
		String[] d=null;
		name = name.trim();
		if(type.equals("d")){
			if(name.equals("")){
				Cursor myCursor = mDB.rawQuery(
		                " select d_name from dvr group by d_name",
		               null);
				d=new String[myCursor.getCount()];
		        //定義當前位置為頭部
		        myCursor.moveToFirst();
		        int i=0;
		        // while there are rows...
		        while (!myCursor.isAfterLast()) {
		        	d[i] = myCursor.getString(0);
		        	i++;
		        	myCursor.moveToNext();
		        }
		        startManagingCursor(myCursor);
			}
			
		}
		else if(type.equals("s")){
			if(name.equals("")){
				Cursor myCursor = mDB.rawQuery(
		                " select s_name from dsss group by s_name,d_name having d_name like '%中區%'",
		               null);
				d=new String[myCursor.getCount()];
		        //定義當前位置為頭部
		        myCursor.moveToFirst();
		        int i=0;
		        // while there are rows...
		        while (!myCursor.isAfterLast()) {
		        	d[i] = myCursor.getString(0);
		        	i++;
		        	myCursor.moveToNext();
		        }
		        startManagingCursor(myCursor);
			}else{
				Cursor myCursor = mDB.rawQuery(
		                " select s_name from dsss group by s_name,d_name having d_name like ?",
		               new String[]{"%"+name+"%"});
				
				d=new String[myCursor.getCount()];
		        //定義當前位置為頭部
		        myCursor.moveToFirst();
		        int i=0;
		        // while there are rows...
		        while (!myCursor.isAfterLast()) {
		        	d[i] = myCursor.getString(0);
		        	i++;
		        	myCursor.moveToNext();
		        }
		        startManagingCursor(myCursor);
			}
		}
		else if(type.equals("ss")){
			if(name.equals("")){
				Cursor myCursor = mDB.rawQuery(
		                " select ss_name from dsss group by ss_name,s_name having s_name like '%中華里%'",
		               null);
				String[] ss=new String[myCursor.getCount()];
		        //定義當前位置為頭部
		        myCursor.moveToFirst();
		        int i=0;
		        // while there are rows...
		        while (!myCursor.isAfterLast()) {
		        	ss[i] = myCursor.getString(0);
		        	i++;
		        	myCursor.moveToNext();
		        }
		        startManagingCursor(myCursor);
		        return ss;
			}else{
				Cursor myCursor = mDB.rawQuery(
		                " select ss_name from dsss group by ss_name,s_name having s_name like ?",
		               new String[]{"%"+name+"%"});
				String[] ss=new String[myCursor.getCount()];
		        //定義當前位置為頭部
		        myCursor.moveToFirst();
		        int i=0;
		        // while there are rows...
		        while (!myCursor.isAfterLast()) {
		        	ss[i] = myCursor.getString(0);
		        	i++;
		        	myCursor.moveToNext();
		        }
		        startManagingCursor(myCursor);
		        return ss;
			}
		}
		return d;
	}
	/**
	 * City and area lists from table tw_ca, ordered by idx. "c" with an empty name returns every
	 * city. "a" returns the areas of cities whose name contains name, or of a fixed default city
	 * when name is empty. "c" with a non-empty name or an unknown type returns null.
	 */
	private String[] getCity(String type,String name){
		String[] s=null;
		name = name.trim();
		if(type.equals("c")){
			if(name.equals("")){
				Cursor myCursor = mDB.rawQuery(
		                " select city from tw_ca group by city order by idx",
		               null);
				s=new String[myCursor.getCount()];
		        //定義當前位置為頭部
		        myCursor.moveToFirst();
		        int i=0;
		        // while there are rows...
		        while (!myCursor.isAfterLast()) {
		        	s[i] = myCursor.getString(0);
		        	i++;
		        	myCursor.moveToNext();
		        }
		        startManagingCursor(myCursor);
		        return s;
			}
			
		}
		else if(type.equals("a")){
			if(name.equals("")){
				Cursor myCursor = mDB.rawQuery(
		                " select area from tw_ca group by city,area having city like '%台北市%' order by idx",
		               null);
				s=new String[myCursor.getCount()];
		        //定義當前位置為頭部
		        myCursor.moveToFirst();
		        int i=0;
		        // while there are rows...
		        while (!myCursor.isAfterLast()) {
		        	s[i] = myCursor.getString(0);
		        	i++;
		        	myCursor.moveToNext();
		        }
		        startManagingCursor(myCursor);
		        return s;
			}else{
				Cursor myCursor = mDB.rawQuery(
		                " select area from tw_ca group by city,area having city like ? order by idx",
		               new String[]{"%"+name+"%"});
				s=new String[myCursor.getCount()];
		        //定義當前位置為頭部
		        myCursor.moveToFirst();
		        int i=0;
		        // while there are rows...
		        while (!myCursor.isAfterLast()) {
		        	s[i] = myCursor.getString(0);
		        	i++;
		        	myCursor.moveToNext();
		        }
		        startManagingCursor(myCursor);
		        return s;
			}
		}
		return s;
	}
    
	/**
	 * Builds a label with 20 pixels of top padding; a drawable of 0 means no icon at the left.
	 */
	private TextView getTextView(String title, int drawable, int textSize) {
		TextView textView = new TextView(this);
		textView.setPadding(0, 20, 0, 0);
		textView.setText(title);
		textView.setTextSize(textSize);
		if (drawable != 0) {
			textView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
		}
		return textView;
	}
	
	/**
	 * Turns one cell into widgets appended to applyLayout. The ids set here matter to btnSubmit: a
	 * TextView with id 0 heads a dynamic attachment group, TextViews with id 3 are left out of the
	 * payload, text fields 1 and 2 hold name and ID, and spinners 4 to 8 compete for the location
	 * value. Views without a set id keep View.NO_ID (-1).
	 */
	private void typeColumn(int type,final String title,int idx){
		// Dynamic attachment group: a label with id 0 followed by a table whose last row holds an
		// add button. btnSubmit checks the table right after that label to decide whether the
		// title is sent.
		if(type==-1){
			TextView textView = getTextView(title, R.drawable.icon_attachment, 18);
			textView.setId(0);
			applyLayout.addView(textView);	
	        final Button add_btn = new Button(this);
	        add_btn.setId(0);
	        int height = this.getResources().getDrawable(R.drawable.btn_newattachment_active).getMinimumHeight();  
	        int width = this.getResources().getDrawable(R.drawable.btn_newattachment_active).getMinimumWidth();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
			add_btn.setLayoutParams(layoutParams);
			add_btn.setBackgroundResource(R.drawable.new_attachment);

	        add_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {	
					// The button sits in a wrapper, a row and the table, so three parent steps
					// reach the table.
					View layout = (View)v.getParent().getParent().getParent();	
					if (layout instanceof TableLayout) {

						// The add button's wrapper is moved to the end after each new slot, so
						// each row holds three slots. Trace: [add] becomes [img1, add], then
						// [img1, img2, add]; the third click leaves [img1, img2, img3] and moves
						// add into a new centered row.
						TableRow tr = (TableRow) ((TableLayout) layout).getChildAt(((TableLayout) layout).getChildCount()-1);
						tr.removeView((View)v.getParent());
						ImageView img = new ImageView(apply.this);
						// The title under R.id.Attachment ties images to their group title in
						// doInBackground; id 0 marks the slot as dynamic, so it is named
						// attachNumber_dyNumber there.
						img.setTag(R.id.Attachment,title);
						img.setTag("unLoad");
						img.setId(0);
						int height = apply.this.getResources().getDrawable(R.drawable.upload_empty).getMinimumHeight();  
				        int width = apply.this.getResources().getDrawable(R.drawable.upload_empty).getMinimumWidth();
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
						img.setLayoutParams(layoutParams);
						
						
						img.setImageResource(R.drawable.upload_empty);
						
						// The tapped slot is remembered so onActivityResult knows where to put the
						// chosen image.
						img.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								popupAttachment();
								clickImg = (ImageView)v;						
							}
						});
						
						//清除目前的Attachment
						Button deleteBtn = new Button(apply.this);
						int h = apply.this.getResources().getDrawable(R.drawable.btn_attachment_delete_active).getMinimumHeight();  
				        int w = apply.this.getResources().getDrawable(R.drawable.btn_attachment_delete_active).getMinimumWidth();
						LinearLayout.LayoutParams layoutPara = new LinearLayout.LayoutParams(w, h);
						deleteBtn.setLayoutParams(layoutPara);
						deleteBtn.setBackgroundResource(R.drawable.btn_attachment_delete);
						// Removes the slot's wrapper from its row; the add button stays where it
						// is, so a row may end up with fewer than three slots.
						deleteBtn.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								View tableRow = (View)v.getParent().getParent();	
								View linearLayout=(View)v.getParent();
								((TableRow)tableRow).removeView(linearLayout);
							}
						});
						LinearLayout ll = new LinearLayout(apply.this);
						ll.setOrientation(LinearLayout.VERTICAL);
						ll.addView(img);
						ll.addView(deleteBtn);
						tr.addView(ll);
						if(tr.getChildCount()==3){
							TableRow new_tr= new TableRow(apply.this);
							new_tr.addView((View)v.getParent());
							new_tr.setGravity(Gravity.CENTER);
							((TableLayout) layout).addView(new_tr);
						}else{
							tr.addView((View)v.getParent());
						}

					}
				}
			});
	        
	        TableRow tr = new TableRow(this);
	        LinearLayout ll = new LinearLayout(this);
	        ll.setOrientation(LinearLayout.VERTICAL);
	        ll.addView(add_btn);
	        tr.setGravity(Gravity.CENTER);
	        tr.addView(ll);
	        TableLayout tblayout = new TableLayout(this);
	        tblayout.setGravity(Gravity.CENTER);
	        tblayout.addView(tr);
	        applyLayout.addView(tblayout);
			
			
		}else if(type==0){
			applyLayout.addView(getTextView(title, R.drawable.icon_address, 18));
			
			// Single spinner with id 5 listing every d_name.
			final Spinner sp = new Spinner(getParent());			
			sp.setId(5);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getParent(),
					android.R.layout.simple_spinner_item,getDVR("d",""));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adapter);
			applyLayout.addView(sp);	
			
		}
		else if(type==1){
			applyLayout.addView(getTextView(title, R.drawable.icon_user, 18));
			final EditText ev = new EditText(this);
			InputFilter[] filters={new InputFilter.LengthFilter(20)};
			ev.setFilters(filters);
			// Id 1 marks the applicant name field that btnSubmit copies into applyerName.
			ev.setId(1);
			applyLayout.addView(ev);
		}
		else if(type==2){
			applyLayout.addView(getTextView(title, R.drawable.icon_user, 18));
			final EditText ev = new EditText(this);
			InputFilter[] filters={new InputFilter.LengthFilter(10)};
			ev.setFilters(filters);
			// Id 2 marks the applicant ID field copied into applyerID.
			ev.setId(2);
			applyLayout.addView(ev);
		}
		else if(type==3){
			applyLayout.addView(getTextView(title, R.drawable.icon_phone, 18));
			
			final EditText ev = new EditText(this);
			InputFilter[] filters={new InputFilter.LengthFilter(10)};
			ev.setFilters(filters);
			ev.setInputType(InputType.TYPE_CLASS_PHONE);
			applyLayout.addView(ev);
		}
		else if(type==4){
			applyLayout.addView(getTextView(title, R.drawable.icon_mail, 18));
			
			final EditText ev = new EditText(this);
			InputFilter[] filters={new InputFilter.LengthFilter(30)};
			ev.setFilters(filters);
			applyLayout.addView(ev);
		}
		else if(type==5){
			// City and area pickers plus an 80-character address line. The city spinner has no id,
			// so btnSubmit skips it for location; the area spinner has id 8.
			applyLayout.addView(getTextView(title, R.drawable.icon_address, 18));
			
			final Spinner sp = new Spinner(getParent());
			
			final Spinner sp2 = new Spinner(getParent());
			sp2.setId(8);
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getParent(),
					android.R.layout.simple_spinner_item,getCity("c",""));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adapter);
			
			// Choosing a city replaces the area list with that city's areas.
			sp.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView parent, View view,
						int position, long id) {
					String d=parent.getSelectedItem().toString();
					String[] v=getCity("a", d);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
							android.R.layout.simple_spinner_item,v);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp2.setAdapter(adapter);
				
					
				}

				@Override
				public void onNothingSelected(AdapterView parent) {
					
				}
			});
			applyLayout.addView(sp);	
			applyLayout.addView(sp2);
			
			final EditText ev = new EditText(this);
			InputFilter[] filters={new InputFilter.LengthFilter(80)};
			ev.setFilters(filters);
			applyLayout.addView(ev);
		}
		else if(type==8){

			// Three cascading spinners over dvr (d, v, r) with id 7 on the top one, plus an
			// 80-character text line.
			applyLayout.addView(getTextView(title, R.drawable.icon_address, 18));
			
			final Spinner sp = new Spinner(getParent());
			sp.setId(7);
			final Spinner sp2 = new Spinner(getParent());
			final Spinner sp3 = new Spinner(getParent());
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getParent(),
					android.R.layout.simple_spinner_item,getDVR("d",""));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adapter);
			
			sp.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView parent, View view,
						int position, long id) {
					String d=parent.getSelectedItem().toString();
					String[] v=getDVR("v", d);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
							android.R.layout.simple_spinner_item,v);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp2.setAdapter(adapter);
					// Takes the first v entry to fill the r list at once, so the chosen d must
					// have at least one v.
					String first_v = v[0];
					
					String[] r=getDVR("r", first_v);
					ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(context,
							android.R.layout.simple_spinner_item,r);
					adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp3.setAdapter(adapter1);
					
				}

				@Override
				public void onNothingSelected(AdapterView parent) {
					
				}
			});
			applyLayout.addView(sp);	
			
			// Changing the v value reloads only the r list.
			sp2.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView parent, View view,
						int position, long id) {
					String v=parent.getSelectedItem().toString();
					String[] r=getDVR("r", v);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
							android.R.layout.simple_spinner_item,r);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp3.setAdapter(adapter);
					
				}

				@Override
				public void onNothingSelected(AdapterView parent) {
					
				}
			});
			

			applyLayout.addView(sp2);
			
			applyLayout.addView(sp3);
			final EditText ev = new EditText(this);
			InputFilter[] filters={new InputFilter.LengthFilter(80)};
			ev.setFilters(filters);
			applyLayout.addView(ev);
		}else if(type==6){
			
			// Fixed single attachment slot. It keeps the default id, so doInBackground names it by
			// attachNumber alone. Its label sits in the same wrapper, where btnSubmit reads it as
			// the title.
			ImageView img = new ImageView(this);
			img.setTag(R.id.Attachment,title);
			img.setTag("unLoad");
	        int height = this.getResources().getDrawable(R.drawable.upload_empty).getMinimumHeight();  
	        int width = this.getResources().getDrawable(R.drawable.upload_empty).getMinimumWidth(); 
			img.setImageResource(R.drawable.upload_empty);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
			img.setLayoutParams(layoutParams);
			img.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupAttachment();  
					clickImg = (ImageView)v;
				}
			});
			
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(getTextView(title,
					R.drawable.icon_attachment, 14));
			ll.addView(img);
			TableRow tr= new TableRow(this);
			tr.addView(ll);
			tr.setGravity(Gravity.CENTER);
			TableLayout tblayout = new TableLayout(this);
			tblayout.setGravity(Gravity.CENTER);
			tblayout.addView(tr);
			applyLayout.addView(tblayout);
			
			

		}else if(type==7){
			// Three cascading spinners over dsss (d, s, ss) with id 6 on the top one, plus an
			// 80-character line with a hint.
			applyLayout.addView(getTextView(title, R.drawable.icon_address, 18));
			
			final Spinner sp = new Spinner(getParent());
			sp.setId(6);
			final Spinner sp2 = new Spinner(getParent());
			final Spinner sp3 = new Spinner(getParent());
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getParent(),
					android.R.layout.simple_spinner_item,getDSSS("d",""));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adapter);
			
			sp.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView parent, View view,
						int position, long id) {
					String d=parent.getSelectedItem().toString();
					String[] s=getDSSS("s", d);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
							android.R.layout.simple_spinner_item,s);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp2.setAdapter(adapter);
					// The first s entry fills the ss list, so the chosen d must have at least one
					// s.
					String first_s = s[0];
					
					String[] ss=getDSSS("ss", first_s);
					ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(context,
							android.R.layout.simple_spinner_item,ss);
					adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp3.setAdapter(adapter1);
					
				}

				@Override
				public void onNothingSelected(AdapterView parent) {
					
				}
			});
			applyLayout.addView(sp);	
			
			sp2.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView parent, View view,
						int position, long id) {
					String s=parent.getSelectedItem().toString();
					String[] ss=getDSSS("ss", s);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
							android.R.layout.simple_spinner_item,ss);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp3.setAdapter(adapter);
					
				}

				@Override
				public void onNothingSelected(AdapterView parent) {
					
				}
			});
			

			applyLayout.addView(sp2);
			
			applyLayout.addView(sp3);
			final EditText ev = new EditText(this);
			InputFilter[] filters={new InputFilter.LengthFilter(80)};
			ev.setFilters(filters);
			ev.setHint("地號");
			applyLayout.addView(ev);
		
		}else if(type==9){
			applyLayout.addView(getTextView(title, R.drawable.icon_numbers, 18));
			
			// Two fields of up to five characters; both use the same filter array.
			final EditText ev = new EditText(this);
			InputFilter[] filters={new InputFilter.LengthFilter(5)};
			ev.setFilters(filters);
			applyLayout.addView(ev);
			
			final EditText ev1 = new EditText(this);
			
			ev1.setFilters(filters);
			applyLayout.addView(ev1);
			
		}
		else if(type==10){
			applyLayout.addView(getTextView(title, R.drawable.icon_numbers, 18));
			
			final EditText ev = new EditText(this);
			InputFilter[] filters={new InputFilter.LengthFilter(20)};
			ev.setFilters(filters);
			applyLayout.addView(ev);
			
		}else if(type==11){
			
			applyLayout.addView(getTextView(title, R.drawable.icon_calender, 18));
			final EditText ev = new EditText(this);
			InputFilter[] filters={new InputFilter.LengthFilter(3)};
			ev.setFilters(filters);
			// Numeric field of at most three digits.
			ev.setInputType(InputType.TYPE_CLASS_NUMBER);
			applyLayout.addView(ev);
			
		}else if(type==12){
			applyLayout.addView(getTextView(title, R.drawable.icon_calender, 18));
			// btnSubmit writes the date as year/month/day, adding one to the zero-based month.
			final DatePicker dp = new DatePicker(this);
			applyLayout.addView(dp);
		}else if(type==13){
			applyLayout.addView(getTextView(title,
					R.drawable.icon_flag, 18));
			final Spinner sp = new Spinner(getParent());
			// Fixed purpose list; the spinner has no id, so it never becomes the location.
			String[] unitList = { "個人或關係人資料查詢", "學術研究", "事證稽憑",
					"業務參考", "其他(請敘明目的)" };
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getParent(),
					android.R.layout.simple_spinner_item,unitList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adapter);
			applyLayout.addView(sp);
			
			final EditText ev = new EditText(this);
			InputFilter[] filters={new InputFilter.LengthFilter(50)};
			ev.setFilters(filters);
			applyLayout.addView(ev);
		}else if(type==14){
			
			applyLayout.addView(getTextView(title,
					R.drawable.icon_file, 18));
			
			// Two labelled 50-character fields, then a row of two label and checkbox pairs.
			// btnSubmit adds each non-empty row label as "@@\n"+text+"!\n" and each checkbox state
			// with no line break.
			applyLayout.addView(getTextView("收發文號/檔號",
					0, 18));
						final EditText ev = new EditText(this);
			InputFilter[] filters={new InputFilter.LengthFilter(50)};
			ev.setFilters(filters);
			applyLayout.addView(ev);
			
			applyLayout.addView(getTextView("收發文號/檔號",
					0, 18));
			final EditText ev1 = new EditText(this);
			
			ev1.setFilters(filters);
			applyLayout.addView(ev1);
			
			
			TableRow tr = new TableRow(this);
			
			tr.addView(getTextView("【閱覽、抄錄】",
					0, 18));
			CheckBox cb = new CheckBox(this);

			tr.addView(cb);
			
			tr.addView(getTextView("【複製】",
					0, 18));
			CheckBox cb1 = new CheckBox(this);
			tr.addView(cb1);
			
			TableLayout tblayout = new TableLayout(this);
			tblayout.addView(tr);
			applyLayout.addView(tblayout);	
		}else if(type==15){
			
			// Reads the file link for this cell; when several rows exist, the last one wins, and
			// with none both values stay empty.
			final Cursor myCursor = mDB.rawQuery(
	                " select file_name,link from filelink where cell_idx="+idx,
	               null);
			// position the cursor at the first row.
	        myCursor.moveToFirst();
	        String file_name = "";
		    String link ="";
	        // while there are rows...
	        while (!myCursor.isAfterLast()) {
	        	file_name = myCursor.getString(0);
			    link = myCursor.getString(1);
			    // move the cursor to the next row.
	        	myCursor.moveToNext();
	        }

	        startManagingCursor(myCursor);
		
			
			
			TextView textView = new TextView(this);
	        textView.setTextSize(22);
	        textView.setPadding(0, 20, 0, 0);
	        // Both link views use id 3, so btnSubmit leaves them out of the payload.
	        textView.setId(3);
	        textView.setText(title);
	        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_download, 0, 0, 0);
	        applyLayout.addView(textView);
	        
	        TextView textView1 = new TextView(this);
	        textView1.setTextSize(22);
	        textView1.setId(3);
	
	        textView1.setText(Html.fromHtml("<font size=\"20\"><a href=\"http://"+link+"\">"+file_name+"</a></font>"));
	        textView1.setMovementMethod(LinkMovementMethod.getInstance());
	        applyLayout.addView(textView1);
			
	        
		}else if(type==16){
			//text area
			final Cursor myCursor = mDB.rawQuery(
	                " select text_content from text where cell_idx="+idx,
	               null);
			
			// position the cursor at the first row.
	        myCursor.moveToFirst();
	        String text_content = "";

	        // while there are rows...
	        while (!myCursor.isAfterLast()) {
	        	text_content = myCursor.getString(0);

			    // move the cursor to the next row.
	        	myCursor.moveToNext();
	        }

	        startManagingCursor(myCursor);
	        
	        applyLayout.addView(getTextView(title,
					R.drawable.icon_text, 18));
	        
	        final EditText ev = new EditText(this);
			InputFilter[] filters={new InputFilter.LengthFilter(500)};
			ev.setFilters(filters);
			ev.setText(text_content);
		
			applyLayout.addView(ev);
	        
		}else if(type==17){
			applyLayout.addView(getTextView(title,
					R.drawable.icon_text, 18));
			
			final Spinner sp = new Spinner(getParent());
			// Id 4 makes this office choice the location and sets isPre, so lower-id location
			// spinners no longer replace it.
			sp.setId(4);
			String[] unitList = { "大智分局", "大屯分局", "沙鹿分局", "東勢分局","豐原分局", "東山分局", "民權分局", "文心分局" };
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getParent(),
					android.R.layout.simple_spinner_item,unitList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adapter);
			applyLayout.addView(sp);
			
			
		}else if(type==18){
			applyLayout.addView(getTextView(title, R.drawable.icon_text, 18));
			
			//要加上一個check
			CheckBox ch = new CheckBox(this);
			applyLayout.addView(ch);
			
		}else if(type==19){
			//靜態文字
			final Cursor myCursor = mDB.rawQuery(
	                " select text_content from text where cell_idx="+idx,
	               null);
			
			// position the cursor at the first row.
	        myCursor.moveToFirst();
	        String text_content = "";

	        // while there are rows...
	        while (!myCursor.isAfterLast()) {
	        	text_content = myCursor.getString(0);

			    // move the cursor to the next row.
	        	myCursor.moveToNext();
	        }

	        startManagingCursor(myCursor);
			
			TextView tv = getTextView(title,R.drawable.icon_text, 18);
			tv.setId(3);
			
	        applyLayout.addView(tv);
	        
	        TextView tv1 = new TextView(this);
	        tv1.setId(3);
	        InputFilter[] filters={new InputFilter.LengthFilter(500)};
			tv1.setFilters(filters);
			tv1.setText(text_content);
		
			applyLayout.addView(tv1);
		}else if(type>19){
			
			// Any type above 19 is a dropdown whose items come from dropdownItem rows with that
			// same type, in item_order.
			final Cursor myCursor = mDB.rawQuery(
	                " select name from dropdownItem  where enable=1 and type="+type+" order by item_order",
	               null);
			
			String items[] = new String[myCursor.getCount()];
			myCursor.moveToFirst();
		    int i = 0;
		    while (!myCursor.isAfterLast()) {
		    	items[i] = myCursor.getString(0);
		    	i++;
		    	myCursor.moveToNext();
		    }
		    
		    
		    
		    startManagingCursor(myCursor);
		    
		    applyLayout.addView(getTextView(title,R.drawable.icon_tri_down, 18));
		    
		    Spinner sp = new Spinner(getParent());
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getParent(),
					android.R.layout.simple_spinner_item,items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adapter);
			applyLayout.addView(sp);
		}
	}
	
	/**
	 * Shows the full-screen chooser from R.layout.attachment, sized to the display's pixel width
	 * and height. Nothing happens while one is already showing.
	 */
	public void popupAttachment() {
		if (((popupApply == null) || (!popupApply.isShowing()))) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View popupView = inflater.inflate(R.layout.attachment, null);
			DisplayMetrics dm = new DisplayMetrics();
		       //取得窗口属性
		    this.getWindowManager().getDefaultDisplay().getMetrics(dm);     
		     
		    popupApply = new PopupWindow(popupView, 
		    		 dm.widthPixels, dm.heightPixels, true);
	        
			popupApply.setBackgroundDrawable(new BitmapDrawable());
			popupApply.showAtLocation(popupView, Gravity.CENTER, 0, 0);
		}
	}
	
	/**
	 * Starts the camera with a fresh file as output and remembers its Uri in mImageUri for
	 * grabImage. If the file cannot be made, it logs and returns before starting anything or
	 * dismissing the popup.
	 */
	public void camera(View v){
		Intent cameraIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		File photo = null;
		try {

			// place where to store camera taken picture
			photo = this.createTemporaryFile("picture", ".jpg");
			// Only the generated path is kept; the empty file is removed before the camera writes
			// there.
			photo.delete();
		} catch (Exception e) {
			// Error occurred while creating the File

			e.printStackTrace();
			Log.v("Tag", "Can't create file to take picture!");
			return;
		}
		mImageUri = Uri.fromFile(photo);
		cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageUri);
		// start camera intent
		this.getParent().startActivityForResult(cameraIntent, CAMERA_REQUEST);
		popupApply.dismiss();
	}
	/**
	 * Makes a uniquely named file in the ".temp" directory of external storage, creating only that
	 * one directory level when it is missing.
	 */
	private File createTemporaryFile(String part, String ext) throws Exception {
	    File tempDir= Environment.getExternalStorageDirectory();
	    tempDir=new File(tempDir.getAbsolutePath()+"/.temp/");
	    if(!tempDir.exists())
	    {
	        tempDir.mkdir();
	    }
	    return File.createTempFile(part, ext, tempDir);
	}
	
	/**
	 * Asks for any openable image; onActivityResult reads the Uri from the returned intent under
	 * PICTURE_REQUEST.
	 */
	public void picture(View v){
		Intent pictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
		pictureIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pictureIntent.setType("image/*");
        pictureIntent.putExtra("return-data", true);
		this.getParent().startActivityForResult(pictureIntent, PICTURE_REQUEST);
		popupApply.dismiss();
	}
	
	/**
	 * Rebuilds the payload from the layout's children in order and starts the submit task unless a
	 * text field is blank or an image slot is not loaded.
	 */
	public void btnSubmit(View v){
		data = "";
		imgs.clear();
		// A send before leaves its titles, names and location choice behind; they would number the
		// images twice and keep the old location.
		imgsName.clear();
		attachmentNames = "";
		getLocation = "";
		isPre = false;
		locationID = 99;
		if(data.equals("")){
		
			boolean isEmpty = false;
			for(int i=0;i<applyLayout.getChildCount();i++){

				View view = applyLayout.getChildAt(i);
				Log.e("view",view instanceof CheckBox+"");
				// EditText and CheckBox are both TextView subclasses, so they are tested before
				// the plain TextView branch.
				if(view instanceof EditText){
					if(((EditText)view).getText().toString().trim().equals("")){
						isEmpty=true;
						// The last label added so far names the blank field. Example: data
						// "@@\nName!\n" splits into "" and "\nName!\n", which trims to "Name!" and
						// shows as "Name". The break ends the walk, and isEmpty stops the send.
						String tempData[] = data.split("@@");
						String dataName=tempData[tempData.length-1].trim();
						Toast.makeText(this.getParent(), dataName.replace("!", "")+" 未填寫資料", Toast.LENGTH_LONG).show();
						break;
					}
					data+=((EditText)view).getText().toString()+"\n";
					if(view.getId()==1){
						applyerName = ((EditText)view).getText().toString();
					}
					if(view.getId()==2){
						applyerID = ((EditText)view).getText().toString();
					}
					
				}else if(view instanceof CheckBox){
					data+=((CheckBox)view).isChecked()+"\n";
				
				}else if(view instanceof TextView){

					// A dynamic group's title is kept only when its table holds a slot: more than
					// one row, or a first row with more than the add button. With no slots added,
					// the single row has one child and the title is skipped.
					if(view.getId()==0){
						if(applyLayout.getChildAt(i+1) instanceof TableLayout){
							TableLayout tl = (TableLayout)applyLayout.getChildAt(i+1);
							if(tl.getChildCount()>1){
								imgsName.add(((TextView)view).getText().toString());
							}else{
								if(((TableRow)tl.getChildAt(0)).getChildCount()>1){
									imgsName.add(((TextView)view).getText().toString());
								}
							}
						}						
					}
					else if(view.getId()==3){
						;
					}
					else{
						data+="@@\n"+((TextView)view).getText().toString()+"!\n";
					}
					
					
				}else if (view instanceof Spinner) {
					
					// Every spinner's value goes into the payload; the checks below only decide
					// the location.
					data+=((Spinner)view).getSelectedItem().toString()+"\n";
					
					if(view.getId()==4) {

						getLocation = ((Spinner)view).getSelectedItem().toString();
						isPre=true;
						
					}else if(view.getId()==-1){
						;
					}else if(view.getId()==4){
						;
					}else if(!isPre){
						if(view.getId()<locationID){
							getLocation = ((Spinner)view).getSelectedItem().toString();
							locationID= view.getId();
						}					
					}
					
				} else if (view instanceof DatePicker) {
					DatePicker dp = (DatePicker) view;
					
					data+=dp.getYear()+"/"+(dp.getMonth()+1)+"/"+dp.getDayOfMonth()+"\n";
				}else if(view instanceof TableLayout){

					// Walks every attachment table. A slot not tagged "isLoad" shows a toast and
					// blocks the send, but the walk goes on, and every slot is still collected.
					for(int l=0;l<((TableLayout)view).getChildCount();l++){
						TableRow tr = (TableRow)((TableLayout)view).getChildAt(l);
						int childCount =tr.getChildCount();				
						for(int j=0;j<childCount;j++){
							if(tr.getChildAt(j) instanceof LinearLayout){
								LinearLayout ll = (LinearLayout)tr.getChildAt(j);
								int llchildCount = ll.getChildCount();
								for(int k=0;k<llchildCount;k++){
									if(ll.getChildAt(k) instanceof ImageView){
										if(!ll.getChildAt(k).getTag().equals("isLoad")){					
											
											Toast.makeText(this.getParent(), "附件未上傳", Toast.LENGTH_LONG).show();
											isEmpty=true;
										}	
										imgs.add((ImageView)ll.getChildAt(k));			
									}
									
									// Buttons are TextViews too: the add button is left out by its
									// id 0, and the delete button by its empty text, so only slot
									// labels become titles.
									if(ll.getChildAt(k) instanceof TextView && ll.getChildAt(k).getId()!=0){
										
										Log.e("213","312");
										if(!((TextView)ll.getChildAt(k)).getText().equals("")){
											imgsName.add(((TextView)ll.getChildAt(k)).getText().toString());
										}										
									}
									
									
								}
								
								
							}
							
							// A CheckBox is also a TextView, so it reaches the next test as well,
							// where its empty text adds nothing.
							if(tr.getChildAt(j) instanceof CheckBox){
								data+=((CheckBox)tr.getChildAt(j)).isChecked();
							}
							if(tr.getChildAt(j) instanceof TextView){
								if(!((TextView)tr.getChildAt(j)).getText().toString().equals("")){
									data+="@@\n"+((TextView)tr.getChildAt(j)).getText().toString()+"!\n";
								}								
							}
							
							
						}
					}

				}
				
				
			}
		
			Log.e("data", data);
			if(!isEmpty){				
				new submit().execute();
			}
				
		}

	}
	
	/**
	 * Sends the form off the UI thread behind a progress dialog, then shows the case number. It
	 * reads fields btnSubmit has just filled, so it must only be started from there.
	 */
	class submit extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute(){
	        super.onPreExecute();
	        pDialog = ProgressDialog.show(apply.this.getParent(),"","送出中..");
		}
		
        @Override
        protected String doInBackground(String... args) {
        	// A serial from an earlier send must not name this one.
        	serial = "";
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
        	params.add(new BasicNameValuePair("itemName", itemName));
        	params.add(new BasicNameValuePair("applyerName", applyerName));
        	params.add(new BasicNameValuePair("applyerID",applyerID));
        	params.add(new BasicNameValuePair("getLocation",getLocation));
        	params.add(new BasicNameValuePair("taxtype_idx", taxtype_idx));
        	
        	
        	// Names each image by its title's index. Example: titles [A, B], two dynamic slots of
        	// A and a fixed slot of B give "A:title_0_0.jpg,title_0_1.jpg,!@#B:title_1.jpg,!@#".
        	int attachNumber=0;//Attachment 
        	for(int i=0;i<imgsName.size();i++){      		
        		String imgNameString = imgsName.get(i);
        		attachmentNames+=imgNameString+":";
        		int attachDyNumber=0;// dynamic number
        		//  attachNumber_dyNumber : 0_0,0_1,0_2,1,2_0,2_1,.....
        		for(int j=0;j<imgs.size();j++){
        			View img = imgs.get(j);

        			// Images are matched to a title by the text stored under R.id.Attachment when
        			// the slot was made.
        			if(img.getTag(R.id.Attachment).toString().equals(imgNameString)){
        				if(img.getId()==0){
        					String imageNameString= attachNumber+"_"+attachDyNumber;
            				// The upload loop reads this tag. An image whose title matched no
            				// entry has none, and the exception that follows fails the send.
            				img.setTag(R.id.ImageName, imageNameString);            	
            				attachmentNames+="title_"+imageNameString+".jpg"+",";
            				attachDyNumber++;
        				}else{
        					String imageNameString= attachNumber+"";
        					img.setTag(R.id.ImageName, imageNameString); 
        					attachmentNames+="title_"+imageNameString+".jpg"+",";
        				}

        			}
        		}
        		attachNumber++;
        		attachmentNames+="!@#";
        	}
        	params.add(new BasicNameValuePair("attachmentNames", attachmentNames));
        	
        	if(isPre){
        		params.add(new BasicNameValuePair("isPre", "1"));
        	}else{
        		params.add(new BasicNameValuePair("isPre", "0"));
        	}
        	
    		params.add(new BasicNameValuePair("applyitem_idx", applyitem_idx));
    		params.add(new BasicNameValuePair("data", data));
    		Log.e("U2", "itemName \n"+params.toString());
    		Log.d("getLocation", getLocation);
    		String url = config.submitURL;   		        
    		JSONParser jsonParser = new JSONParser();
    		// A null reply is treated as a network failure.
    		JSONObject json = jsonParser.makeHttpRequest(url,
                	"POST", params);
            
    		if(json!=null){
    			try {
    	    		// Only success 1 records a serial; without one nothing is uploaded.
    	    		int success = json.getInt("success");
    	    		if(success==1){
    	    			Log.d("serial", json.getString("serial"));
    	    			serial = json.getString("serial");
    	    			TaxList_Days = json.getString("TaxList_Days");
    	    			tip = json.getString("tip");
    	    			// A separate database handle is opened and closed on this background
    	    			// thread to insert the serial into the record table; it shadows the
    	    			// activity's field.
    	    			SQLiteDatabase mDB = SQLiteDatabase.openOrCreateDatabase("/data/data/com.jalridex.tax/databases/tax.db", null);
    	    			ContentValues values = new ContentValues();
    	            	values.put("serial", serial);
    	            	mDB.insertOrThrow("record", 
    	            			null, values);
    	            	mDB.close();
    	            	
    	    		}
    	    		
    	    		
    			}
    			catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    		else{
    			
    			// Network failure: the toast is shown through the main-thread handler.
    			Message msg = new Message();
    			msg.what=1;
    			handler.sendMessage(msg);
    			
    		}
    	    		
    		
    		Log.d("imgs.size()", imgs.size()+"");
    		// A refused send, or an upload that fails, shows the failure toast and no case number.
    		if (serial.equals("")) {
    			// The null-reply case has already sent its message, so only a reply without
    			// success 1 sends one here.
    			if (json != null) handler.sendEmptyMessage(1);
    			return null;
    		}
    		if (imgs.size() != 0) {
    			for (int i = 0; i < imgs.size(); i++) {
    				try {
    					// Each image is uploaded as serial_name.jpg; one failed upload ends the
    					// task with a null result.
    					uploadImg(imgs.get(i),serial, imgs.get(i).getTag(R.id.ImageName).toString());

    				} catch (Exception e) {
    					Log.e("Tag", "Error "+e.getMessage());
    					handler.sendEmptyMessage(1);
    					return null;
    				}
    			}
    			// Emptied only after every upload succeeded.
    			imgs.clear();
    		}
    		
		

    		return serial;
    	}
        @Override
        protected void onPostExecute(String returnedSerial) {
        	pDialog.dismiss();
        	if (returnedSerial == null) return;
        	String result=""; 
        	if(TaxList_Days!=null && !TaxList_Days.trim().equals("") && !TaxList_Days.trim().equals("null")){
        		result="\n辦理天數:"+TaxList_Days+"\n";
        	}
        	if(tip!=null && !tip.trim().equals("") && !tip.trim().equals("null")){
        		result+="提示:"+tip;
        	}
        	AlertDialog.Builder  myAlertDialog   =   new  AlertDialog.Builder(apply.this.getParent());         
        	myAlertDialog.setTitle("案號:"+serial);        
        	myAlertDialog.setMessage(result);          
        	DialogInterface.OnClickListener  okClick =   new  DialogInterface.OnClickListener()   {@Override  
        		public   void  onClick(DialogInterface dialog, int which)      {
        			// The OK action sets reload and tab 1 on the grandparent when it is a Main,
        			// and calls back twice when the parent is an activityGroup.
        			if(apply.this.getParent().getParent() instanceof Main){
        					((Main)apply.this.getParent().getParent()).setReload(true);
        					((Main)apply.this.getParent().getParent()).getTabHost().setCurrentTab(1);
        					if(apply.this.getParent() instanceof activityGroup){
        						((activityGroup)apply.this.getParent()).back();
        						((activityGroup)apply.this.getParent()).back();
        					}
        			}
        		}    
        	};      
        	myAlertDialog.setNeutralButton("確認", okClick);       
        	myAlertDialog.show();
        	
        }
}
	 /**
	  * Posts one image as multipart form data: a boundary line, a disposition header naming
	  * fileName_number.jpg, a blank line, the JPEG bytes, then the closing boundary. The cast
	  * means config.uploadImgURL must be an https address. IO errors are logged and rethrown so
	  * submit stops.
	  */
	 private void uploadImg(ImageView iv, String fileName, String number) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, IOException {
		    HttpsURLConnection conn = null;
		    DataOutputStream dos = null; 
		    String lineEnd = "\r\n";
		    String twoHyphens = "--";
		    String boundary = "*****";
		    //上傳的url
		    String urlString = config.uploadImgURL;
		    
		        try {    
		            conn = (HttpsURLConnection) new URL(urlString).openConnection();
		            conn.setDoInput(true);  
		            conn.setDoOutput(true);  
		            conn.setUseCaches(false);  
		            
		            conn.setRequestMethod("POST");  //POST已傳遞較多資料。
		      
		            conn.setRequestProperty("Connection", "Keep-Alive");  
		            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);  
		      
		            dos = new DataOutputStream(conn.getOutputStream());  
		      
		            dos.writeBytes(twoHyphens + boundary + lineEnd);  
		            // Example: serial S and number 0_1 give the file name S_0_1.jpg.
		            dos.writeBytes("Content-Disposition: post-data; name=\"uploadedfile\";filename=\""+fileName+ "_" +number +".jpg"+"\"" + lineEnd);  
		            dos.writeBytes(lineEnd);  
		      
		            Log.e("Tag","Headers are written");
		            
		            // The full image is decoded again from the slot's stored Uri to about 786432
		            // pixels; a 4000 by 3000 picture gets sample size 4. It is then compressed as
		            // JPEG at quality 100.
		            BitmapFactory.Options options = new BitmapFactory.Options();
		            ContentResolver cr = this.getContentResolver();
		            options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(cr.openInputStream(iv_uriMap.get(iv)), null, options);
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					options.inPurgeable = true;
					options.inInputShareable = true;
					options.inSampleSize = computeSampleSize(options, -1, 768*1024);
					options.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeStream(cr.openInputStream(iv_uriMap.get(iv)),null,options);
					ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream) ;
					bitmap.recycle();
					byte[] bitmapdata = stream.toByteArray();
					dos.write(bitmapdata, 0, bitmapdata.length);
					Log.d("bitmapdata", bitmapdata.toString());
		      
		            // send multipart form data necesssary after file data...  
		            dos.writeBytes(lineEnd);  
		            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);  
		              
		            Log.e("Tag","File is written");  
		            
		            // close streams  
		            dos.flush(); 
		            dos.close();  
		      
		        } catch (MalformedURLException ex) {  
		            Log.e("Tag", "error: " + ex.getMessage(), ex);  
		            throw ex;
		        } catch (IOException ioe) {  
		            Log.e("Tag", "error: " + ioe.getMessage(), ioe);  
		            throw ioe;
		        }  
		        BufferedReader rd = null;
		        try   
		        {   
		        	// Reading the response completes the request; its lines are only logged, not
		        	// checked.
		        	rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));   
		        	String line = null;   
		        	while ((line = rd.readLine()) != null)    
		        	{
		        		Log.e("Dialoge Box", "Message: " + line);    
		        	}   
		        	rd.close();   
		        }   
		        catch (IOException ioex){  
		        	Log.e("MediaPlayer", "error: " + ioex.getMessage(), ioex);    
		        	throw ioex;
		        }  
		           
		    }
		
	 /**
	  * Returns through the hosting parent, which must be an activityGroup.
	  */
	 public void btnBack(View v){
			((activityGroup)this.getParent()).back();
			
		
		}
}

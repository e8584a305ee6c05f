/*
 * Lists the rows of the unit2 table as an expandable list in dept_order, each department being a
 * group with phone and fax children. setListView opens the database, builds the maps and sets the
 * adapter during onCreate, and onDestroy closes the same handle. Tapping the phone child opens the
 * dialer, and the back button hands control to the enclosing unitGroup.
 */
package com.jalridex.tax;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.jalridex.component.MyExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class unit2 extends ExpandableListActivity {
	
	private MyExpandableListAdapter adapter; //ExpandableListview的資料Adapter,Adapter的作用是將資料與view作結合

	private SQLiteDatabase mDB = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.unitlist2);
		
		setListView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDB.close();
	}
	
	private void setListView(){
		
		List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
		List<List<Map<String, Object>>> childs = new ArrayList<List<Map<String, Object>>>();
		
		// Opened here rather than in onCreate, so onDestroy relies on setListView having already
		// run.
		mDB = SQLiteDatabase.openOrCreateDatabase("/data/data/com.jalridex.tax/databases/tax.db", null);
		// Indexes read below are 1 name, 2 tel and 3 fax.
		Cursor cursor = mDB.rawQuery("SELECT idx,name,tel,fax,address FROM unit2 order by dept_order",null);
		cursor.moveToFirst();
		
		while (cursor.isAfterLast() == false) {
			final Map<String, String> group = new HashMap<String, String>();
			
			group.put("group", cursor.getString(1));
			groups.add(group);
			
			final List<Map<String, Object>> child = new ArrayList<Map<String, Object>>();
			
			Map<String, Object> childdata = new HashMap<String, Object>();
			childdata.put("img", R.drawable.icon_phone);
			// These titles have no space before the colon, unlike those in unit, and onChildClick
			// compares against this exact form.
			childdata.put("child_title", "電話: ");
			childdata.put("child", cursor.getString(2));
			child.add(childdata);
			
			childdata = new HashMap<String, Object>();
			childdata.put("img", R.drawable.icon_fax);
			childdata.put("child_title", "FAX: ");
			childdata.put("child", cursor.getString(3));
			child.add(childdata);
			
			childs.add(child);
			cursor.moveToNext();
		}
		
		startManagingCursor(cursor);
		
		// Keys and ids pair by position, and only childImg goes through the binder below.
		adapter = new MyExpandableListAdapter(this, groups, R.layout.groups, new String[] { "group" },new int[] { R.id.group }, childs, R.layout.childs,new String[] { "img", "child_title", "child","hidden_value" },new int[] { R.id.childImg, R.id.child_title, R.id.child,R.id.hidden_value });
		
		adapter.setViewBinder(new MyExpandableListAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean result = true;
				
				// Only the icon view is bound here, and returning false for any other id leaves
				// text views to the adapter.
				switch(view.getId()){
					case R.id.childImg:
						if (view instanceof ImageView) { 							
							if(data instanceof Integer){
								((ImageView) view).setImageResource((Integer) data); 
							}else if(data instanceof Drawable){
								((ImageView) view).setImageDrawable((Drawable) data); 
							}else{
								throw new IllegalArgumentException("The Data is Not a Drawable Or Resource Id!");
							}
						}
						break;
					default:
						result = false;
						break;
				}
				
				return result;
			}
		});
		setListAdapter(adapter);
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,int groupPosition,int childPosition,long id) {
		String type = ((Map<String,String>)adapter.getChild(groupPosition, childPosition)).get("child_title"); //取得點到的內容標題，這邊title也要拿來當動作判斷
		String content = ((Map<String,String>)adapter.getChild(groupPosition, childPosition)).get("child");   //取得點到的內容詳細資料
		
		// The fax child has no action, and only a match on the phone title dials.
		if(type.equals("電話: ")){ //電話子項目所執行動作
			Uri uri = Uri.parse("tel:" + content);
			Intent intentDial = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intentDial);
		}
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}
	
	/**
	 * Assumes this activity runs inside a unitGroup parent, since getParent is cast to that type
	 * before back is called.
	 */
	public void btnBack(View view){
		((unitGroup)this.getParent()).back();
	}
	
}

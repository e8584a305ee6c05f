/*
 * Shows the rows of the unit table as an expandable list: each unit name is a group whose children
 * carry its phone, fax, address and website, and the head office row adds a link to the sub-unit
 * list. onCreate opens the SQLite file, then setListView fills plain maps from one query and hands
 * them to MyExpandableListAdapter with a binder for the icon views. onChildClick reads the tapped
 * child map back from the adapter and picks an action by its exact title text, so the titles built
 * in setListView and the strings compared there must stay identical. The database is closed in
 * onDestroy.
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

public class unit extends ExpandableListActivity {

	private MyExpandableListAdapter adapter; //ExpandableListview的資料Adapter,Adapter的作用是將資料與view作結合
	private ExpandableListView epView;

	/**
	 * Opened in onCreate before setListView queries it, and closed in onDestroy.
	 */
	private SQLiteDatabase mDB = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.unitlist);

		epView = getExpandableListView(); //取得ExpandableListview的控制物件

		mDB = SQLiteDatabase.openOrCreateDatabase("/data/data/com.jalridex.tax/databases/tax.db", null);

		setListView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDB.close();
	}

	/**
	 * Not calling super skips the default saving of view state, so nothing about the list, such as
	 * which groups were expanded, is restored after recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//不保存狀態
	}

	private void setListView() {

		List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
		List<List<Map<String, Object>>> childs = new ArrayList<List<Map<String, Object>>>();

		// Column indexes read below are 1 name, 2 tel, 3 fax, 4 address, 5 link, 6 lat and 7 lng,
		// and rows arrive with the highest idx first.
		Cursor cursor = mDB.rawQuery("SELECT idx,name,tel,fax,address,link,lat,lng FROM unit order by idx desc",null);

		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and the list has no groups.
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			final Map<String, String> group = new HashMap<String, String>();

			group.put("group", cursor.getString(1));
			groups.add(group);

			final List<Map<String, Object>> child = new ArrayList<Map<String, Object>>();

			Map<String, Object> childdata = new HashMap<String, Object>();
			childdata.put("img", R.drawable.icon_phone);
			childdata.put("child_title", "電話 : ");
			childdata.put("child", cursor.getString(2));
			childdata.put("unit_img", R.drawable.no);
			child.add(childdata);

			childdata = new HashMap<String, Object>();
			childdata.put("img", R.drawable.icon_fax);
			childdata.put("child_title", "FAX : ");
			childdata.put("child", cursor.getString(3));
			childdata.put("unit_img", R.drawable.no);
			child.add(childdata);

			childdata = new HashMap<String, Object>();
			childdata.put("img", R.drawable.icon_address);
			childdata.put("child_title", "地址 : ");
			childdata.put("child", cursor.getString(4));
			// The coordinates ride along as "lat,lng" in a hidden view, but onChildClick reads
			// only the title and child keys, so the address text is what gets passed on.
			childdata.put("hidden_value", cursor.getString(6) + "," + cursor.getString(7)); //經緯度
			childdata.put("unit_img", R.drawable.no);
			child.add(childdata);

			childdata = new HashMap<String, Object>();
			childdata.put("img", R.drawable.icon_website);
			childdata.put("child_title", "網站 : ");
			childdata.put("child", cursor.getString(5));
			childdata.put("unit_img", R.drawable.no);
			child.add(childdata);

			// Only the row whose name equals "總局" gains a fifth child, and its title "各單位" is the
			// key onChildClick uses to open unit2.
			if (cursor.getString(1).equals("總局")) {
				childdata = new HashMap<String, Object>();
				childdata.put("img", R.drawable.icon_unit_tree);
				childdata.put("child_title", "各單位");
				childdata.put("child", "");
				childdata.put("unit_img", R.drawable.icon_arrow_right);
				child.add(childdata);
			}

			childs.add(child);
			cursor.moveToNext();
		}

		// Passing the cursor to the activity lets the activity close it along with its own
		// lifecycle instead of closing it here.
		startManagingCursor(cursor);

		// The key array and the id array pair by position, so "img" fills childImg, "unit_img"
		// fills childUnitImg, and so on.
		adapter = new MyExpandableListAdapter(this, groups, R.layout.groups, new String[] { "group" }, new int[] { R.id.group }, childs, R.layout.childs, new String[] { "img", "child_title", "child","hidden_value","unit_img" }, new int[] { R.id.childImg, R.id.child_title, R.id.child,R.id.hidden_value,R.id.childUnitImg });

		adapter.setViewBinder(new MyExpandableListAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean result = true;

				// Image ids accept either a resource id (the Integer values stored above) or a
				// Drawable, and every other id returns false and is left to the adapter.
				switch (view.getId()) {
				case R.id.childImg:
					if (view instanceof ImageView) { //校驗view是否為ImageView
						if (data instanceof Integer) {
							((ImageView) view).setImageResource((Integer) data); //處理ImageView
						} else if (data instanceof Drawable) {
							((ImageView) view).setImageDrawable((Drawable) data); //處理ImageView
						} else {
							throw new IllegalArgumentException("The Data is Not a Drawable Or Resource Id!");
						}
					}
					break;
				case R.id.childUnitImg:
					if (view instanceof ImageView) {
						if (data instanceof Integer) {
							((ImageView) view).setImageResource((Integer) data); //處理ImageView
						} else if (data instanceof Drawable) {
							((ImageView) view).setImageDrawable((Drawable) data); //處理ImageView
						} else {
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
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		String type = ((Map<String, String>) adapter.getChild(groupPosition, childPosition)).get("child_title"); //取得點到的內容標題，這邊title也要拿來當動作判斷
		String content = ((Map<String, String>) adapter.getChild(groupPosition, childPosition)).get("child");   //取得點到的內容詳細資料

		// The comparison includes the space before the colon, matching the titles built in
		// setListView.
		if (type.equals("電話 : ")) { //電話子項目所執行動作
			Uri uri = Uri.parse("tel:" + content);
			Intent intentDial = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intentDial);
		} else if (type.equals("地址 : ")) { //地址子項目所執行動作
			// The group map supplies the unit name that becomes the map screen's title.
			String title = ((Map<String, String>) adapter.getGroup(groupPosition)).get("group");

			Intent intent = new Intent();
			intent.setClass(this, addressMap.class);
			intent.putExtra("title", title);
			intent.putExtra("content", content);
			// The address screen is started under unitGroup.group's local activity manager and its
			// window view is swapped in, so it stays inside the parent container.
			View view = unitGroup.group.getLocalActivityManager().startActivity("addressMap", intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
			unitGroup.group.replaceView(view);
		} else if (type.equals("網站 : ")) { //網站子項目所執行動作
			String url = content;
			if(!content.contains("http://") && !content.contains("https://")){
				url = "http://" + content;
			}
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} else if (type.equals("各單位")) { //各單位子項目所執行動作
			View view = unitGroup.group.getLocalActivityManager().startActivity("unit2", new Intent(this,unit2.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
			unitGroup.group.replaceView(view);
		}
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}
}

/*
 * Shows one image tile for each visible tax type, in the order given by type_order in the taxtype
 * table. The constructor runs a single query, and each returned row fills one slot in two parallel
 * arrays: the row's idx value and a drawable chosen from its name. getCount, getItemId and getView
 * all read those arrays by position. The arrays are filled only once, so rows added to the table
 * later do not appear until a new adapter is built.
 */
package com.jalridex.component;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalridex.tax.R;

import org.json.JSONException;

public class ImageAdapter extends BaseAdapter{

	private Context mContext;
	/**
	 * Filled by setImage and indexed the same way as idxs, so position p refers to the same row in
	 * both arrays.
	 */
	private Integer[] imageIds = null;
	private String[] idxs = null;
	private SQLiteDatabase mDB = null;
    private int height;
    private int width;
	
	public ImageAdapter(Context c,int height,int width,SQLiteDatabase rDB) throws JSONException{
		mContext = c;
		this.height=height;
		this.width=width;
		mDB = rDB;
		
		// The arrays must be filled before the adapter is attached, because getCount reads
		// imageIds.length.
		getTaxtype();
	}
	@Override
	public int getCount() {
		return imageIds.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The idx column is stored as a string and parsed here, so an idx value that is not
		// numeric throws NumberFormatException.
		return Long.parseLong(idxs[position]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) { // if it's not recycled, initialize some
			// attributes
			imageView = new ImageView(mContext);
			// Only tall screens get a fixed tile size of one third of each dimension, with integer
			// division; for example, 720 by 1280 gives 240 by 426. Heights below 500 keep the
			// default layout.
			if (this.height >= 500)
				imageView
						.setLayoutParams(new AbsListView.LayoutParams(
								this.width / 3,
								this.height / 3));
		} else {
			imageView = (ImageView) convertView;
		}
		imageView.setBackgroundResource(imageIds[position]);
		return imageView;
	}
	private void getTaxtype() throws JSONException{
		String sql = "select name,idx from taxtype where visible = 1 order by type_order";
		Cursor cursor;
			cursor = mDB.rawQuery(sql, null);

			// Both arrays are sized from the row count, so x stays in bounds while the loop walks
			// the cursor.
			imageIds = new Integer[cursor.getCount()];
			idxs = new String[cursor.getCount()];
			
			int x = 0;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				idxs[x] = cursor.getString(1);
				setImage(cursor.getString(0),x);
				x++;
				cursor.moveToNext();
			}
			cursor.close();
	}
	/**
	 * The name must match one of the listed strings exactly; a name that matches none of them
	 * assigns nothing to slot x.
	 */
	private void setImage(String str,int x){
		if (str.equals("得來速"))
			imageIds[x] = R.drawable.type01;
		else if (str.equals("地價稅"))
			imageIds[x] = R.drawable.type02;
		else if (str.equals("土地增值稅"))
			imageIds[x] = R.drawable.type03;
		else if (str.equals("房屋稅"))
			imageIds[x] = R.drawable.type04;
		else if (str.equals("契稅"))
			imageIds[x] = R.drawable.type05;
		else if (str.equals("印花稅"))
			imageIds[x] = R.drawable.type06;
		else if (str.equals("娛樂稅"))
			imageIds[x] = R.drawable.type07;
		else if (str.equals("使用牌照稅"))
			imageIds[x] = R.drawable.type08;
		else if (str.equals("其他"))
			imageIds[x] = R.drawable.type09;
	}
}

/*
 * An expandable list adapter that keeps the superclass's group handling but binds child rows
 * itself: for each child view id it looks up the matching map value, offers it to an optional
 * ViewBinder, and otherwise sets text or an image resource. The constructor's child arguments are
 * stored so getChildView can read them, and setViewBinder may be called at any time before rows
 * are drawn.
 */
package com.jalridex.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * A SimpleExpandableListAdapter whose child rows may hold images: each child value goes first to
 * the ViewBinder, then to a TextView as text or to an ImageView as a resource id.
 */
public class MyExpandableListAdapter extends SimpleExpandableListAdapter {

	/**
	 * Returning true means the binder has filled the view and the default text or image binding is
	 * skipped for it; false falls through to that binding.
	 */
	public interface ViewBinder {
		boolean setViewValue(View view, Object data, String textRepresentation);
	}

	/**
	 * Own references to the child data, keys and view ids, read on every getChildView call; they
	 * are the same objects handed to the superclass.
	 */
	private List<? extends List<? extends Map<String, ?>>> childData;
	private String[] childFrom;
	private int[] childTo;
	private ViewBinder viewBinder;

	public MyExpandableListAdapter(Context context, List<? extends Map<String, ?>> groupData, int groupLayout,
			String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
		this.childData = childData;
		this.childFrom = childFrom;
		this.childTo = childTo;
	}

	public void setViewBinder(ViewBinder viewBinder) {
		this.viewBinder = viewBinder;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// A recycled row is refilled in place, so every bound view must be overwritten below or it
		// keeps the previous child's value.
		View row = convertView == null ? newChildView(isLastChild, parent) : convertView;
		Map<String, ?> data = childData.get(groupPosition).get(childPosition);
		// childFrom and childTo are paired by index, so childFrom needs at least as many entries
		// as childTo.
		for (int i = 0; i < childTo.length; i++) {
			View view = row.findViewById(childTo[i]);
			Object value = data.get(childFrom[i]);
			// A missing key gives "", which clears a recycled TextView instead of leaving stale
			// text.
			String text = value == null ? "" : value.toString();
			// An id the row layout lacks is skipped quietly; the binder sees the raw value and its
			// string form and can claim any view, including ones the default code would not
			// handle.
			if (view == null || (viewBinder != null && viewBinder.setViewValue(view, value, text))) {
				continue;
			}
			// Buttons and check boxes are TextViews, so they get the text; an ImageView changes
			// only for an Integer value, taken as a drawable resource id, so a String value leaves
			// the image unchanged.
			if (view instanceof TextView) {
				((TextView) view).setText(text);
			} else if (view instanceof ImageView && value instanceof Integer) {
				((ImageView) view).setImageResource((Integer) value);
			}
		}
		return row;
	}
}

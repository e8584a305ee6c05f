/*
 * Holds the map's markers in a list that the map base class reads through size and createItem, and
 * shows one shared balloon view over the map for the marker tapped. Each item added must be
 * followed by populate so the base class picks it up.
 */
package com.jalridex.component;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.jalridex.tax.R;

import java.util.ArrayList;

/**
 * The map's markers. A tapped marker shows its title and snippet in a balloon_overlay view on the
 * map; the balloon's close button hides it.
 */
public class itemizedOverlay extends ItemizedOverlay<OverlayItem> {
	/**
	 * Item index is the order of addOverlay calls, the same index onTap receives.
	 */
	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	private MapView mapView;
	private View balloon;

	public itemizedOverlay(Drawable defaultMarker, MapView mapView) {
		// The marker's bottom centre is placed on the item's point, so the pin's tip marks the
		// location.
		super(boundCenterBottom(defaultMarker));
		this.mapView = mapView;
	}

	public void addOverlay(OverlayItem item) {
		items.add(item);
		// populate makes the base class re-read size and createItem; without it new items are not
		// drawn or tappable.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		// The balloon is inflated and added once, then reused for every later tap; closing only
		// hides it.
		if (balloon == null) {
			// Inflated against mapView without attaching, so it gets the map's layout params
			// before addView.
			balloon = LayoutInflater.from(mapView.getContext()).inflate(R.layout.balloon_overlay, mapView, false);
			balloon.findViewById(R.id.balloon_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					balloon.setVisibility(View.GONE);
				}
			});
			mapView.addView(balloon);
		}
		((TextView) balloon.findViewById(R.id.balloon_item_title)).setText(items.get(index).getTitle());
		((TextView) balloon.findViewById(R.id.balloon_item_snippet)).setText(items.get(index).getSnippet());
		// Needed on every tap because the close button leaves the balloon GONE.
		balloon.setVisibility(View.VISIBLE);
		return true;
	}
}

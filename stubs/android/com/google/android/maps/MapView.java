/*
 * Stand-in for the Google Maps v1 MapView, which no package registry serves: it draws a plain
 * background instead of map tiles and keeps its overlays, its center and its zoom level.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xd8, 0xe4, 0xc8));
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/**
	 * Ignored here; Google Maps shows zoom buttons when on.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}
}

/*
 * Builds the screen in two steps that share the stops field: onCreate fills the list and asks for
 * the map, and onMapReady later reads the intent's arrays again and places the markers. The red
 * markers come from the parallel StopName, Lagitude and Logitude arrays, the blue ones from the
 * stops, and the camera goes to the last red point placed.
 */
package com.calretro.busquerysystemkee;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemkee.recentinfo.RecentCustomRouteAlias;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Named points (red) and stops (blue) on a map, the stops listed under it with their routes.
 * Extras: StopName, Lagitude, Logitude (arrays, a point at 0,0 stands for an unknown current
 * position and is left off), StopInfoList (optional), Language. Opened by MRTMapActivity's
 * "Nearby Bus" and by the widget's stop favourites through WidgetByPassActivity.
 */
public class ShowOneStopActivity extends FragmentActivity implements OnMapReadyCallback {

	/**
	 * Set in onCreate before the map is requested and never null after it, so onMapReady can
	 * always iterate it; its order is the order of the list rows.
	 */
	ArrayList<StopInfo> stops;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showonestop);
		String[] names = getIntent().getStringArrayExtra("StopName");
		// StopName must hold at least one name; WidgetByPassActivity passes a one-element array.
		setTitle(names[names.length - 1]);
		// A missing extra gives null, replaced by an empty list so that the list and the map both
		// work.
		stops = (ArrayList<StopInfo>) getIntent().getSerializableExtra("StopInfoList");
		if (stops == null)
			stops = new ArrayList<StopInfo>();
		ArrayList<String> rows = new ArrayList<String>();
		for (StopInfo si : stops)
			rows.add(RecentCustomRouteAlias.routeName(si.routeId) + "  " + si.name());
		((ListView) findViewById(R.id.lvShowOneStop)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapshowonestop)).getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		Intent intent = getIntent();
		String[] names = intent.getStringArrayExtra("StopName");
		// Both arrays are indexed with the names and must be at least as long as StopName.
		double[] lat = intent.getDoubleArrayExtra("Lagitude"), log = intent.getDoubleArrayExtra("Logitude");
		// Ends as the last named point not at 0,0, or null when every point was skipped.
		LatLng center = null;
		for (int i = 0; i < names.length; i++) {
			// Only a point with both coordinates exactly zero is skipped.
			if (lat[i] == 0 && log[i] == 0)
				continue;
			center = new LatLng(lat[i], log[i]);
			map.addMarker(new MarkerOptions().position(center).title(names[i]).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
		}
		for (StopInfo si : stops)
			map.addMarker(new MarkerOptions().position(new LatLng(si.lat(), si.log())).title(si.name())
					.snippet(RecentCustomRouteAlias.routeName(si.routeId)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
		// Blue stops alone never move the camera; without a usable red point it stays at the map's
		// default.
		if (center != null)
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 16));
	}
}

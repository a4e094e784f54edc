/*
 * Shows one direction of a route on a Google map. onCreate titles the screen with the route's
 * alias and final destination, then asks for the map asynchronously. onMapReady reads the intent
 * again and draws the stops with a blue polyline and the buses. It then centres the camera.
 */
package com.calretro.busquerysystemkee;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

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
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * The map of one direction of a route, opened by RouteStopActivity.clickMap: a marker per stop
 * (the given stop in red) joined by a line, and a marker per bus. Extras: StopInfoList, Language,
 * RouteID, GoBack, Lagitude, Logitude, StopID, and BusNo, BusLat, BusLon.
 */
public class RouteMapActivity extends FragmentActivity implements OnMapReadyCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_map);
		Intent intent = getIntent();
		String routeId = intent.getStringExtra("RouteID");
		setTitle(RecentCustomRouteAlias.routeName(routeId) + " " + Translation.translation(intent.getStringExtra("Language"), "往 ", "To ")
				+ ShowDetailInfo.getRouteDestinationFinal(routeId, "" + intent.getIntExtra("GoBack", 0), false));
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.routemap)).getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		Intent intent = getIntent();
		// This is the text form of the direction, matched below against each stop's goBack string.
		String goBack = "" + intent.getIntExtra("GoBack", 0);
		PolylineOptions line = new PolylineOptions().color(Color.BLUE);
		for (StopInfo si : (ArrayList<StopInfo>) intent.getSerializableExtra("StopInfoList")) {
			// Stops of the other direction are skipped. The rest join the line in list order, so
			// the polyline follows the order of the list as given.
			if (!si.goBack.equals(goBack))
				continue;
			LatLng at = new LatLng(si.lat(), si.log());
			line.add(at);
			// The stop whose stopId equals the StopID extra gets a red marker, and every other
			// stop gets an azure one.
			map.addMarker(new MarkerOptions().position(at).title(si.name())
					.icon(BitmapDescriptorFactory.defaultMarker(si.stopId.equals(intent.getStringExtra("StopID")) ? BitmapDescriptorFactory.HUE_RED : BitmapDescriptorFactory.HUE_AZURE)));
		}
		map.addPolyline(line);
		// BusNo, BusLat and BusLon are parallel arrays: the i-th plate is placed at the i-th
		// coordinates, so all three must be at least as long as BusNo.
		String[] busNo = intent.getStringArrayExtra("BusNo");
		double[] busLat = intent.getDoubleArrayExtra("BusLat"), busLon = intent.getDoubleArrayExtra("BusLon");
		for (int i = 0; i < busNo.length; i++)
			map.addMarker(new MarkerOptions().position(new LatLng(busLat[i], busLon[i])).title(busNo[i]).icon(BitmapDescriptorFactory.fromResource(R.drawable.car64)));
		// The camera centres on the Lagitude and Logitude extras at zoom 15. Either coordinate
		// falls back to 0 when its extra is absent.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(intent.getDoubleExtra("Lagitude", 0), intent.getDoubleExtra("Logitude", 0)), 15));
	}
}

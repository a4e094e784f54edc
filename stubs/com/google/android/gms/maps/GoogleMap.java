// Stand-in for Google Maps' GoogleMap (Play services are not served): draws nothing, but keeps the
// markers, polylines, style and camera it is given, and lets a test tap a marker.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private MapStyleOptions style;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private OnMarkerClickListener markerClickListener;

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options)
	{
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	public void clear()
	{
		markers.clear();
		polylines.clear();
	}

	public boolean setMapStyle(MapStyleOptions style)
	{
		this.style = style;
		return true;
	}

	public void moveCamera(CameraUpdate update)
	{
		camera = update.applyTo(camera);
	}

	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	public CameraPosition getCameraPosition()
	{
		return camera;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		markerClickListener = listener;
	}

	/** Stand-in only: the markers on the map, in the order they were added. */
	public List<Marker> getMarkers()
	{
		return markers;
	}

	/** Stand-in only: the polylines on the map. */
	public List<Polyline> getPolylines()
	{
		return polylines;
	}

	/** Stand-in only: the style last set, or null. */
	public MapStyleOptions getMapStyle()
	{
		return style;
	}

	/** Stand-in only: a tap on the marker, as the map would report it; true if the listener took it. */
	public boolean clickMarker(Marker marker)
	{
		return (markerClickListener != null) && markerClickListener.onMarkerClick(marker);
	}
}

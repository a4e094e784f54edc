// Stand-in for Google Maps' GoogleMap (Play services are not served): draws nothing, but keeps the
// markers, polylines and camera it is given, reads a style, and lets a test tap a marker.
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

import org.json.JSONArray;
import org.json.JSONException;

public class GoogleMap
{
	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private OnMarkerClickListener markerClickListener;

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options)
	{
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public void clear()
	{
		markers.clear();
		polylines.clear();
	}

	/** True when the style can be read: none, or a JSON list of style rules. */
	public boolean setMapStyle(MapStyleOptions style)
	{
		try
		{
			if(style != null)
			{
				new JSONArray(style.getJson());
			}
			return true;
		}
		catch(JSONException e)
		{
			return false;
		}
	}

	public void moveCamera(CameraUpdate update)
	{
		camera = update.position;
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

	/** Stand-in only: a tap on the marker, as the map would report it; true if the listener took it. */
	public boolean clickMarker(Marker marker)
	{
		// A false or missing listener does nothing more here; the real map then centres on the
		// marker and shows its info window.
		return (markerClickListener != null) && markerClickListener.onMarkerClick(marker);
	}
}

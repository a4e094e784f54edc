// Stand-in for Google Maps' Polyline (Play services are not served): a line kept by the
// stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline
{
	private final List<LatLng> points;

	/** Made by the stand-in GoogleMap. */
	public Polyline(PolylineOptions options)
	{
		points = new ArrayList<LatLng>(options.points);
	}

	public List<LatLng> getPoints()
	{
		return points;
	}
}

// Stand-in for Google Maps' PolylineOptions (Play services are not served): the points of a line
// before GoogleMap.addPolyline; nothing is drawn, so width and colour are not kept.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions
{
	final List<LatLng> points = new ArrayList<LatLng>();

	public PolylineOptions add(LatLng... latlngs)
	{
		Collections.addAll(points, latlngs);
		return this;
	}

	public PolylineOptions addAll(Iterable<LatLng> latlngs)
	{
		for(LatLng latlng : latlngs)
		{
			points.add(latlng);
		}
		return this;
	}

	public PolylineOptions width(float width)
	{
		return this;
	}

	public PolylineOptions color(int color)
	{
		return this;
	}
}

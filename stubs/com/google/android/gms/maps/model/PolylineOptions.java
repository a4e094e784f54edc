// Stand-in for Google Maps' PolylineOptions (Play services are not served): the points, width
// and colour of a line before GoogleMap.addPolyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions
{
	final List<LatLng> points = new ArrayList<LatLng>();
	float width = 10f;
	int color = 0xff000000;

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
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color)
	{
		this.color = color;
		return this;
	}

	public List<LatLng> getPoints()
	{
		return points;
	}

	public float getWidth()
	{
		return width;
	}

	public int getColor()
	{
		return color;
	}
}

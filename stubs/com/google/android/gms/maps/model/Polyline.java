// Stand-in for Google Maps' Polyline (Play services are not served): a line kept by the
// stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline
{
	private final List<Polyline> owner;
	private final List<LatLng> points;
	private final float width;
	private final int color;

	/** Made by the stand-in GoogleMap, which passes its own polyline list. */
	public Polyline(PolylineOptions options, List<Polyline> owner)
	{
		this.owner = owner;
		points = new ArrayList<LatLng>(options.points);
		width = options.width;
		color = options.color;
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

	public void remove()
	{
		owner.remove(this);
	}
}

// Stand-in for Google Maps' MarkerOptions (Play services are not served): the settings of a
// marker before GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;

	/**
	 * Null is kept here; the real method throws IllegalArgumentException.
	 */
	public MarkerOptions position(LatLng latlng)
	{
		position = latlng;
		return this;
	}

	public MarkerOptions title(String title)
	{
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet)
	{
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		this.icon = icon;
		return this;
	}
}

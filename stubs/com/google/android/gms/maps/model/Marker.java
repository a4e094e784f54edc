// Stand-in for Google Maps' Marker (Play services are not served): a marker kept by the stand-in
// GoogleMap, holding what its MarkerOptions gave and the anchor set on it later.
package com.google.android.gms.maps.model;

public final class Marker
{
	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;
	private float anchorU = 0.5f, anchorV = 1f;

	/** Made by the stand-in GoogleMap. */
	public Marker(MarkerOptions options)
	{
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSnippet()
	{
		return snippet;
	}

	public BitmapDescriptor getIcon()
	{
		return icon;
	}

	public void setAnchor(float u, float v)
	{
		anchorU = u;
		anchorV = v;
	}

	/** Stand-in only: the anchor as {u, v}. */
	public float[] getAnchor()
	{
		return new float[] {anchorU, anchorV};
	}
}

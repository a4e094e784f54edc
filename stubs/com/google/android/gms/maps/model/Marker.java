// Stand-in for Google Maps' Marker (Play services are not served): a marker kept by the stand-in
// GoogleMap, holding what its MarkerOptions gave and what is set on it later.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker
{
	private final List<Marker> owner;
	private LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;
	private float anchorU, anchorV;
	private Object tag;
	private boolean infoWindowShown;

	/** Made by the stand-in GoogleMap, which passes its own marker list. */
	public Marker(MarkerOptions options, List<Marker> owner)
	{
		this.owner = owner;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public void setPosition(LatLng latlng)
	{
		position = latlng;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getSnippet()
	{
		return snippet;
	}

	public void setSnippet(String snippet)
	{
		this.snippet = snippet;
	}

	public BitmapDescriptor getIcon()
	{
		return icon;
	}

	public void setIcon(BitmapDescriptor icon)
	{
		this.icon = icon;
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

	public Object getTag()
	{
		return tag;
	}

	public void setTag(Object tag)
	{
		this.tag = tag;
	}

	public void showInfoWindow()
	{
		infoWindowShown = true;
	}

	public void hideInfoWindow()
	{
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown()
	{
		return infoWindowShown;
	}

	public void remove()
	{
		owner.remove(this);
	}
}

// Stand-in for Google Maps' CameraUpdateFactory (Play services are not served): makes the camera
// moves the stand-in GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory
{
	private CameraUpdateFactory()
	{
	}

	/**
	 * Works before any map exists here; the real factory throws until Maps is initialised.
	 */
	public static CameraUpdate newLatLngZoom(LatLng latlng, float zoom)
	{
		return new CameraUpdate(new CameraPosition(latlng, zoom));
	}
}

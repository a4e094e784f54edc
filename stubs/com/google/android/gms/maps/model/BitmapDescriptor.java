// Stand-in for Google Maps' BitmapDescriptor (Play services are not served): the image a marker
// shows, kept as given (a bitmap, a drawable resource id or a default marker's hue).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor
{
	/**
	 * Public only in this stub; the real descriptor exposes nothing of its image.
	 */
	public final Bitmap bitmap;
	public final int resourceId;
	public final float hue;

	BitmapDescriptor(Bitmap bitmap, int resourceId, float hue)
	{
		this.bitmap = bitmap;
		this.resourceId = resourceId;
		this.hue = hue;
	}
}

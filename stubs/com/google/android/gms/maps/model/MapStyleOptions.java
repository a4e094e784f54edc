// Stand-in for Google Maps' MapStyleOptions (Play services are not served): the style JSON,
// read from a raw resource or given as text; nothing is styled.
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

public final class MapStyleOptions
{
	private final String json;

	public MapStyleOptions(String json)
	{
		this.json = json;
	}

	public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId)
	{
		try(InputStream in = context.getResources().openRawResource(resourceId);
				Scanner scanner = new Scanner(in, "UTF-8"))
		{
			return new MapStyleOptions(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
		}
		catch(java.io.IOException e)
		{
			throw new android.content.res.Resources.NotFoundException(e.toString());
		}
	}

	/** Stand-in only: the style JSON. */
	public String getJson()
	{
		return json;
	}
}

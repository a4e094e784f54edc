// Stand-in for AdMob's AdView (Play services ads are not served): an empty view that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Does nothing in this stub; the real AdView fetches and shows an ad.
	 */
	public void loadAd(AdRequest request)
	{
	}
}

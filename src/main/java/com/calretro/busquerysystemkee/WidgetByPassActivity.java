package com.calretro.busquerysystemkee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The widget's taps land here (WIDGETACTIVITYTYPE and the extras of WidgetFavoriteStopService's
 * intents); it opens the screen for the type and finishes.
 */
public class WidgetByPassActivity extends Activity {

	public static void setWidgetImagePath(String rootPath) {
		// Widget images are kept in a "widget" folder under rootPath.
		Config.rootWidgetImagePath = rootPath + "/widget";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// a tap may start the app's process, or reach one that only the widget's update ran in
		// (which sets rootPath alone): the city folders are not loaded yet
		if (Config.cityId.isEmpty())
			MainActivity.loadCityFolders(this);
		// A copy of the tap's intent, so all its extras pass on to the screen it opens.
		Intent intent = new Intent(getIntent());
		String type = intent.getStringExtra("WIDGETACTIVITYTYPE");
		if ("1".equals(type)) {
			intent.setClass(this, RouteStopActivity.class);
			// RouteStopActivity highlights the stop location given as HIGHLIGHTSTOPLO
			intent.putExtra("HIGHLIGHTSTOPLO", intent.getStringExtra("LocationIcon"));
		} else if ("2".equals(type)) {
			intent.setClass(this, ShowOneStopActivity.class);
			// ShowOneStopActivity reads arrays, so the single values are wrapped in one-element
			// arrays.
			intent.putExtra("StopName", new String[]{intent.getStringExtra("StopName")});
			// A missing position becomes 0,0, which that screen leaves off the map.
			intent.putExtra("Lagitude", new double[]{intent.getDoubleExtra("Lagitude", 0)});
			intent.putExtra("Logitude", new double[]{intent.getDoubleExtra("Logitude", 0)});
		} else {
			// "3" favourite stops (SHOWFAVORITESTOP); "4" a train, which has no screen of its own
			intent.setClass(this, MainActivity.class);
		}
		startActivity(intent);
		// Finishing keeps this screen out of the back stack.
		finish();
	}
}

/*
 * Robolectric tests of the favourite-stop home screen widget. Each test writes settings and
 * favoritestop.txt into the files dir and adds a widget through the AppWidgetManager shadow, which
 * runs WidgetFavoriteStop's update. It then inflates the pushed RemoteViews into a host view. Rows
 * come from WidgetFavoriteStopService's RemoteViewsFactory. Every tap yields an intent to
 * WidgetByPassActivity, which pass() builds to capture the screen it forwards to. Layout JSON
 * files under files/widget change margins, the background and the four shortcut buttons.
 * ShowOneStopActivity is checked both from a widget tap and from an intent shaped like
 * MRTMapActivity's.
 */
package com.calretro.busquerysystemkee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemkee.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * The widget as a launcher runs it: WidgetFavoriteStop.onUpdate on a widget, its list through
 * WidgetFavoriteStopService, its taps through WidgetByPassActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetFavoriteStopTest {
	// one favourite of each type, shortcuts marked, and one malformed entry of each type
	static final String FAVORITES = "sin80019_0_1:sin10\tsin80019::Opp Raffles Hosp::10::0::To Lavender::#ffffff::#ff0000\t1\n"
			+ "routename12\tsin12::12::1::To Bugis::#ffffff::#00aa00\n"
			+ "stopnameBugis\tBugis Stn::sin80009::1.3::103.85::#000000::#ffff00\t1\n"
			+ "TRA|1234\tLocal 1234::Taipei::Banqiao::1234::08:15::#ffffff::#0000ff\t1\n"
			+ "80029:sin10:x\tsin80029::Lavender::10::0::To Bugis::#ffffff::#ff0000\n"
			+ "routename99\tsin99::99::1::To Bugis\n"
			+ "stopnameOrchard\tOrchard::sin9::1.30::103.83::#000000\n"
			+ "THSR|0601\tHSR 601::Taipei::Zuoying::0601::09:00::#ffffff\n";
	/**
	 * Both are set in setUp before each test; dir is the files dir where favoritestop.txt and the
	 * settings file live.
	 */
	Application app;
	String dir;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		dir = app.getFilesDir().getAbsolutePath();
		// English labels; the empty-favourites test switches to Zh_tw.
		FileUtil.writeFile(dir + "/recentfilternearstophint", "30=En\n");
		FileUtil.writeFile(dir + "/favoritestop.txt", FAVORITES);
	}

	/** Adds a widget (onEnabled, onUpdate) and shows its RemoteViews in a launcher's host view. */
	View addWidget() {
		// createWidget runs the provider's onEnabled and onUpdate. The RemoteViews it pushed are
		// then taken from the shadow's widgetInfos field by reflection.
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetFavoriteStop.class, R.layout.widget_layout);
		Object info = ((Map) ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(app)), "widgetInfos")).get(id);
		// apply inflates the RemoteViews into views inside a new host view; idle then runs any
		// work they posted.
		View widget = ((RemoteViews) ReflectionHelpers.getField(info, "lastRemoteViews")).apply(app, new AppWidgetHostView(app));
		shadowOf(Looper.getMainLooper()).idle();
		return widget;
	}

	static String text(View v, int id) {
		TextView t = v.findViewById(id);
		// A hidden view gives "-", so a hidden field and an empty one differ in the row strings.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "-";
	}

	static String row(View row) {
		// Joins route, stop and destination with | for one comparison per row.
		return text(row, R.id.tvAdaptorFavoriteStopRouteName) + "|" + text(row, R.id.tvAdaptorFavoriteStopStopName) + "|" + text(row, R.id.tvAdaptorFavoriteStopDestination);
	}

	@Test
	public void updateShowsTitleSortedRowsAndShortcuts() {
		View widget = addWidget();
		assertEquals("Bus Query", text(widget, R.id.widgetTitle));
		ListView list = widget.findViewById(R.id.widgetContent);
		// Five rows come from eight entries: the four malformed entries are dropped, and an App
		// func. row is appended last. The valid entries are reordered: route-and-stop first, then
		// route, train and stop.
		String[] rows = {"10|Opp Raffles Hosp|To Lavender", "12|To Bugis|-", "Local 1234|Taipei-Banqiao 08:15|TrainNo 1234",
				"Stop|Bugis Stn|-", "App func.|Favorite Stop|-"};
		assertEquals(rows.length, list.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++)
			assertEquals(rows[i], row(list.getAdapter().getView(i, null, list)));
		// the sorted shortcuts fill the buttons 1, 4, 2, 3; without a layout file all four show
		assertEquals("10\nOpp Raffles Hosp", text(widget, R.id.widgetLight1));
		assertEquals("Local 1234\n1234", text(widget, R.id.widgetLight4));
		assertEquals("Bugis Stn", text(widget, R.id.widgetLight2));
		// Only three entries carry the trailing \t1 marker, so after filling buttons 1, 4 and 2
		// the third stays empty.
		assertEquals("", text(widget, R.id.widgetLight3));

		// A tap on the title starts MainActivity directly.
		widget.findViewById(R.id.widgetTitle).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyFavouritesGiveOneRowUntilTheDataChanges() {
		// With no favourites file the factory gives a single placeholder row, labelled in the
		// Zh_tw language chosen here.
		new File(dir + "/favoritestop.txt").delete();
		FileUtil.writeFile(dir + "/recentfilternearstophint", "30=Zh_tw\n");
		addWidget();
		// setupService creates the service, and onGetViewFactory returns the factory a launcher
		// would query.
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetFavoriteStopService.class).onGetViewFactory(new Intent());
		assertEquals(1, factory.getCount());
		assertEquals("-|尚無常用路線/站牌|-", row(factory.getViewAt(0).apply(app, null)));

		FileUtil.writeFile(dir + "/favoritestop.txt", FAVORITES);
		// onDataSetChanged reads the file again, so the count goes from 1 to the 5 rows FAVORITES
		// gives.
		factory.onDataSetChanged();
		assertEquals(5, factory.getCount());
		// Row 4 is the app-function row in the Zh_tw labels.
		assertEquals("App功能|查詢常用站牌|-", row(factory.getViewAt(4).apply(app, null)));
	}

	@Test
	public void layoutFileIsReadAndApplied() throws Exception {
		new File(dir + "/widget").mkdirs();
		// 62=blue selects widget/blue.json.
		FileUtil.writeFile(dir + "/recentfilternearstophint", "30=En\n62=blue\n");
		// Title margins [3,-1,5] give left 3, top 0 and right 5, so -1 ends as 0; content [-1,7]
		// gives a top margin of 7.
		FileUtil.writeFile(dir + "/widget/blue.json", "{\"background\":\"bg.png\",\"title\":[3,-1,5],\"content\":[-1,7],"
				+ "\"notitle\":false,\"stroke\":0,\"nolight\":1}");
		// A 4x4 PNG for the background entry, so the ImageView gets a drawable.
		try (FileOutputStream out = new FileOutputStream(dir + "/widget/bg.png")) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		View widget = addWidget();
		ViewGroup.MarginLayoutParams title = (ViewGroup.MarginLayoutParams) widget.findViewById(R.id.widgetTitle).getLayoutParams();
		assertEquals(3, title.leftMargin);
		assertEquals(0, title.topMargin);
		assertEquals(5, title.rightMargin);
		assertEquals(7, ((ViewGroup.MarginLayoutParams) widget.findViewById(R.id.widgetContent).getLayoutParams()).topMargin);
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.widgetTitle).getVisibility());
		assertNotNull(((ImageView) widget.findViewById(R.id.widgetBackground)).getDrawable());
		assertEquals(R.drawable.circlebackgroundwhitelight, shadowOf(widget.findViewById(R.id.widgetLight1).getBackground()).getCreatedFromResId());
		// nolight 1 keeps the buttons while there are shortcuts, and hides them all when there are none
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetLight2).getVisibility());
		// The replace drops the \t1 marker from every marked entry, leaving no shortcuts.
		FileUtil.writeFile(dir + "/favoritestop.txt", FAVORITES.replace("\t1\n", "\n"));
		widget = addWidget();
		for (int id : new int[]{R.id.widgetLight1, R.id.widgetLight2, R.id.widgetLight3, R.id.widgetLight4})
			assertEquals(View.INVISIBLE, widget.findViewById(id).getVisibility());

		// the file name: mode 61 as it is; "disable" or nothing saved gives bussimple.json
		FileUtil.writeFile(dir + "/widget/dark.json", "{\"stroke\":2}");
		FileUtil.writeFile(dir + "/widget/bussimple.json", "{\"stroke\":3}");
		String[][] cases = {{"61=dark.json", "2"}, {"61=disable", "3"}, {"", "3"}};
		// Each case rewrites the settings file and calls resetfile so that readWidgetLayoutInfo
		// sees the new content.
		for (String[] c : cases) {
			FileUtil.writeFile(dir + "/recentfilternearstophint", c[0]);
			RecentFilterNearStopHint.resetfile();
			JSONObject layout = WidgetFavoriteStop.readWidgetLayoutInfo();
			assertEquals(c[1], layout.get("stroke").toString());
		}
		// With unparsable JSON in the chosen file, readWidgetLayoutInfo returns null.
		FileUtil.writeFile(dir + "/widget/bussimple.json", "{broken");
		RecentFilterNearStopHint.resetfile();
		assertNull(WidgetFavoriteStop.readWidgetLayoutInfo());
	}

	/** Opens the intent's WidgetByPassActivity and returns the intent it starts. */
	Intent pass(Intent tap) {
		// Every tap must target WidgetByPassActivity. create() is enough because the activity is
		// expected to finish at once after starting its target.
		assertEquals(WidgetByPassActivity.class.getName(), tap.getComponent().getClassName());
		Activity pass = Robolectric.buildActivity(WidgetByPassActivity.class, tap).create().get();
		assertTrue(pass.isFinishing());
		return shadowOf(pass).getNextStartedActivity();
	}

	@Test
	public void eachTapReachesItsScreen() {
		View widget = addWidget();
		ListView list = widget.findViewById(R.id.widgetContent);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetFavoriteStopService.class).onGetViewFactory(new Intent());
		// the rows as a launcher shows them: collection items inside the list, under its tap template
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return factory.getCount(); }
			public Object getItem(int i) { return null; }
			public long getItemId(int i) { return i; }
			public View getView(int i, View old, ViewGroup parent) {
				RemoteViews rv = factory.getViewAt(i);
				rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return rv.apply(app, parent);
			}
		});
		// Measuring and laying out at 400x2000 makes the list create a child for each row, which
		// getChildAt(i) below needs.
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 2000);
		// a tap loads the app's settings and city folders first, also where the widget's update
		// has set rootPath
		Config.language = null;
		Intent[] opened = new Intent[factory.getCount()];
		for (int i = 0; i < opened.length; i++) {
			// The click goes through the list's tap template and the row's fill-in, then to
			// WidgetByPassActivity.
			list.performItemClick(list.getChildAt(i), i, i);
			opened[i] = pass(shadowOf(app).getNextStartedActivity());
		}
		assertEquals(dir, Config.rootPath);
		assertEquals("En", Config.language);
		assertEquals(RouteStopActivity.class.getName(), opened[0].getComponent().getClassName());
		assertEquals("sin10", opened[0].getStringExtra("RouteID"));
		assertEquals(0, opened[0].getIntExtra("GoBack", -1));
		assertEquals("sin80019_0_1", opened[0].getStringExtra("StopID"));
		// For a route-and-stop favourite, HIGHLIGHTSTOPLO is the location id sin80019; for the
		// route-only favourite it is empty.
		assertEquals("sin80019", opened[0].getStringExtra("HIGHLIGHTSTOPLO"));
		assertEquals(RouteStopActivity.class.getName(), opened[1].getComponent().getClassName());
		assertEquals("sin12", opened[1].getStringExtra("RouteID"));
		assertEquals(1, opened[1].getIntExtra("GoBack", -1));
		assertEquals("", opened[1].getStringExtra("HIGHLIGHTSTOPLO"));
		// "4": no train screen, the app's start screen opens
		assertEquals(MainActivity.class.getName(), opened[2].getComponent().getClassName());
		// Type, language, origin, destination and train number are joined with @, all taken from
		// the TRA entry.
		assertEquals("TRA@En@Taipei@Banqiao@1234", opened[2].getStringExtra("SHOWTRAINSTRING"));
		assertEquals(ShowOneStopActivity.class.getName(), opened[3].getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), opened[4].getComponent().getClassName());
		assertEquals("1", opened[4].getStringExtra("SHOWFAVORITESTOP"));

		// the stop's screen shows it on the map, with no stops to list
		ShowOneStopActivity stop = Robolectric.buildActivity(ShowOneStopActivity.class, opened[3]).setup().get();
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) stop.getSupportFragmentManager().findFragmentById(R.id.mapshowonestop)).getMapAsync(m -> map[0] = m);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bugis Stn", stop.getTitle());
		assertEquals(1, map[0].getMarkers().size());
		assertEquals("Bugis Stn", map[0].getMarkers().get(0).getTitle());
		// The marker uses the stop favourite's coordinates, 1.3 and 103.85.
		assertEquals(103.85, map[0].getMarkers().get(0).getPosition().longitude, 0);
		assertEquals(0, ((ListView) stop.findViewById(R.id.lvShowOneStop)).getCount());

		// the shortcut buttons
		widget.findViewById(R.id.widgetLight1).performClick();
		assertEquals(RouteStopActivity.class.getName(), pass(shadowOf(app).getNextStartedActivity()).getComponent().getClassName());
		widget.findViewById(R.id.widgetLight2).performClick();
		Intent oneStop = pass(shadowOf(app).getNextStartedActivity());
		// Button 2 is the stop shortcut, and its intent carries the latitude in the Lagitude
		// array.
		assertEquals(1.3, oneStop.getDoubleArrayExtra("Lagitude")[0], 0);
		widget.findViewById(R.id.widgetLight4).performClick();
		assertEquals("TRA@En@Taipei@Banqiao@1234", pass(shadowOf(app).getNextStartedActivity()).getStringExtra("SHOWTRAINSTRING"));
	}

	@Test
	public void showOneStopMarksThePointsAndListsTheStops() {
		// name, lat and lon are set by reflection on each StopInfo.
		java.util.ArrayList<StopInfo> stops = new java.util.ArrayList<StopInfo>();
		for (String route : new String[]{"sin10", "sin12"}) {
			StopInfo si = new StopInfo();
			si.routeId = route;
			ReflectionHelpers.setField(si, "name", "Bugis Stn Exit " + route);
			ReflectionHelpers.setField(si, "lat", 1.3001);
			ReflectionHelpers.setField(si, "lon", 103.8501);
			stops.add(si);
		}
		// as MRTMapActivity's "Nearby Bus" sends them: entry 0 is the unknown current position
		Intent intent = new Intent(app, ShowOneStopActivity.class).putExtra("StopInfoList", stops)
				.putExtra("StopName", new String[]{"Current Location", "Bugis"})
				.putExtra("Lagitude", new double[]{0, 1.3}).putExtra("Logitude", new double[]{0, 103.85});
		ShowOneStopActivity stop = Robolectric.buildActivity(ShowOneStopActivity.class, intent).setup().get();
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) stop.getSupportFragmentManager().findFragmentById(R.id.mapshowonestop)).getMapAsync(m -> map[0] = m);
		shadowOf(Looper.getMainLooper()).idle();
		// Three markers: Bugis plus the two stops. Entry 0 at 0,0 gets none, and the camera
		// centres on Bugis at 1.3.
		assertEquals(3, map[0].getMarkers().size());
		assertEquals("Bugis", map[0].getMarkers().get(0).getTitle());
		assertEquals(1.3, map[0].getCameraPosition().target.latitude, 0);
		ListView list = stop.findViewById(R.id.lvShowOneStop);
		assertEquals(2, list.getCount());
		// Each list item is the route id, two spaces, then the name; row 1 is the sin12 stop.
		assertEquals("sin12  Bugis Stn Exit sin12", list.getItemAtPosition(1));
	}
}

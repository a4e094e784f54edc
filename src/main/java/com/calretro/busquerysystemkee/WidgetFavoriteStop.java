/*
 * Builds the favourite-stops home-screen widget and pushes it to the AppWidgetManager.
 * updateAppWidget resolves the language and app name, then creates the RemoteViews. It applies an
 * optional JSON layout, fills the shortcut buttons, wires the title to MainActivity and binds the
 * list to WidgetFavoriteStopService, with a WidgetByPassActivity template for row clicks.
 * setWidgetLayout writes the static noShowShortcut, bStroke and noTitle fields that
 * prepareShortcutButton and updateAppWidget read afterwards, so it must run first. mLanguage is
 * also read by the service and factory classes.
 */
package com.calretro.busquerysystemkee;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemkee.recentinfo.RecentFilterNearStopHint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetFavoriteStop extends AppWidgetProvider {

    static String appName = "";
    /**
     * Language code shared by the service and factory classes; set from stored setting 30 or, when
     * that is null, from the language string resource.
     */
    static String mLanguage = "";
    /**
     * Set only by setWidgetLayout; when true, updateAppWidget hides the title after setting its
     * text.
     */
    static boolean noTitle = false;
    public static String EXTRA_WORD = "FAVORITESTOPWIDGETPARAM";
    public static String TITLE_WORD = "FAVORITESTOPWIDGETTITLE";
    /**
     * Passed to setShortcutIntent, where 1 hides all four buttons when there are no shortcut keys
     * and 2 makes all four visible; setWidgetLayout resets it to 2.
     */
    static int noShowShortcut;
    /**
     * Passed to setShortcutIntent, where 1 selects the stroked circle background and any other
     * value the plain one; reset to 1 by setWidgetLayout.
     */
    static int bStroke;

    /**
     * Resets the three static flags before any early return, so older devices and missing or
     * unreadable layout files get the defaults rather than values left from an earlier call.
     */
    public static void setWidgetLayout(RemoteViews widget){
        try{
            noShowShortcut = 2;
            bStroke = 1;
            noTitle = false;
            // Index j of a margin array maps to this margin type, so the arrays are read in
            // order as [left,top,right,bottom] and never past four entries.
            int[] marginTypes = new int[]{RemoteViews.MARGIN_LEFT,RemoteViews.MARGIN_TOP,RemoteViews.MARGIN_RIGHT,RemoteViews.MARGIN_BOTTOM};
            // setViewLayoutMargin exists only from Android 12 (API 31), so older devices keep the
            // XML layout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                return;

            // An exception in any later step is swallowed, so whatever was applied before it stays
            // applied.
            JSONObject jsonobject = readWidgetLayoutInfo();
            if (jsonobject == null)
                return;

            if (jsonobject.has("background")){
                // The background value is a file name relative to the widget image directory.
                Bitmap bitmap = BitmapFactory.decodeFile(Config.rootWidgetImagePath+"/"+jsonobject.getString("background"));
                widget.setImageViewBitmap(R.id.widgetBackground, bitmap);
            }

            // keys[i] and itemIds[i] are parallel: the "title" array styles widgetTitle, and so
            // on.
            String[] keys = new String[]{"title", "content", "light"};
            int[] itemIds = new int[]{R.id.widgetTitle, R.id.widgetContent, R.id.widgetLight};
            for (int i=0;i<3;i++) {
                if (jsonobject.has(keys[i])) {
                    JSONArray margins = jsonobject.getJSONArray(keys[i]);
                    for (int j=0;j<margins.length() && j<4;j++) {
                        // A -1 entry keeps that side's layout margin; for example
                        // "title":[4,-1,4,0] sets left 4dp, right 4dp and bottom 0dp and leaves
                        // top alone.
                        if(margins.getInt(j)==-1)continue;
                        widget.setViewLayoutMargin(itemIds[i], marginTypes[j], margins.getInt(j), TypedValue.COMPLEX_UNIT_DIP);
                    }
                }
            }

            if (jsonobject.has("nolight")){
                noShowShortcut = jsonobject.getInt("nolight");
            }

            // Only the key's presence matters; its value is never read.
            if (jsonobject.has("notitle")){
                noTitle = true;
            }

            if (jsonobject.has("stroke")){
                bStroke = jsonobject.getInt("stroke");
            }
        }catch (Exception ex){}
    }

    /**
     * Picks the layout file name: a non-null setting 62 gets ".json" appended, otherwise setting
     * 61 is used as stored. A null result or the literal "disable" falls back to bussimple.json.
     * For example setting 62 "dark" gives dark.json, while a 62 value of "disable" becomes
     * disable.json and skips the fallback. Returns null when the file cannot be read or parsed.
     */
    public static JSONObject readWidgetLayoutInfo(){
        try{
            String filename = RecentFilterNearStopHint.readRecentMode(62);
            if (filename == null){
                filename = RecentFilterNearStopHint.readRecentMode(61);
            }else{
                filename += ".json";
            }
            if (filename == null){
                filename = "bussimple.json";
            }
            if (filename.equals("disable")){
                filename = "bussimple.json";
            }

            String path=Config.rootWidgetImagePath+"/"+filename;
            String jsonString = FileUtil.read(path, "UTF-8");
            return new JSONObject(jsonString);
        }catch (Exception ex){}
        return null;
    }
    /**
     * Sets the storage paths and resets the recent-mode file before anything reads settings or
     * layout files.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        try {
            Config.rootPath = context.getFilesDir().getAbsolutePath();
            WidgetByPassActivity.setWidgetImagePath(Config.rootPath);
            RecentFilterNearStopHint.resetfile();
            mLanguage = RecentFilterNearStopHint.readRecentMode(30);
            if (mLanguage==null)
                mLanguage = context.getResources().getString(R.string.language);

            appName = DBResource.getAppName(context, mLanguage);

            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            // Must precede prepareShortcutButton, which reads the noShowShortcut and bStroke
            // values this call sets.
            setWidgetLayout(widget);
            prepareShortcutButton(context, widget);

            Intent busQueryIntent = new Intent(context, MainActivity.class);
            PendingIntent busQueryPendingIntent = PendingIntent.getActivity(context, 0, busQueryIntent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setOnClickPendingIntent(R.id.widgetTitle, busQueryPendingIntent);
            widget.setTextViewText(R.id.widgetTitle, appName);
            if (noTitle)
                widget.setViewVisibility(R.id.widgetTitle, View.INVISIBLE);
            // The factory constructor reads this widget id back from the intent.
            Intent fsservice = new Intent(context, WidgetFavoriteStopService.class);
            fsservice.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            widget.setRemoteAdapter(R.id.widgetContent, fsservice);

            Intent passIntent = new Intent(context, WidgetByPassActivity.class);
            // FLAG_MUTABLE is needed here because each list row's fill-in intent is merged into
            // this template.
            PendingIntent passPendingIntent = PendingIntent.getActivity(context, 152, passIntent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setPendingIntentTemplate(R.id.widgetContent, passPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, widget);
        }catch (Exception e){

        }

    }
    /**
     * Builds a throwaway factory with an empty Intent, so its widget id is INVALID_APPWIDGET_ID;
     * it is only used to run setShortcutIntent on this widget's views.
     */
    public static void prepareShortcutButton(Context context, RemoteViews widget){
        try{
            WidgetFavoriteStopViewsFactory factory = new WidgetFavoriteStopViewsFactory(context, new Intent());
            factory.setShortcutIntent(widget, noShowShortcut, bStroke);
        }catch (Exception ex){}

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        try{
            // Repeats updateAppWidget's language and app-name resolution without building any
            // views.
            Config.rootPath = context.getFilesDir().getAbsolutePath();
            mLanguage = RecentFilterNearStopHint.readRecentMode(30);
            if (mLanguage==null)
                mLanguage = context.getResources().getString(R.string.language);

            appName = DBResource.getAppName(context, mLanguage);
        }catch (Exception e){

        }
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}

/*
 * Feeds the widget's list rows and its four shortcut buttons from the stored favourites. The
 * constructor points FavoriteStop at the extra-info file named in the raw config and reads the
 * entries. readFavoriteStopInfos turns each entry into a FavoriteStopInfo according to its key
 * prefix and sorts the entries by routeName. It then adds a trailing button row, or a placeholder
 * row when there are no entries. getViewAt renders each row and attaches a click fill-in intent
 * that matches its type. setShortcutIntent reruns the parser filtered to the shortcut keys. All
 * labels depend on the static WidgetFavoriteStop.mLanguage, which must be set before these methods
 * run.
 */
package com.calretro.busquerysystemkee;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.calretro.busquerysystemkee.recentinfo.FavoriteStop;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Data Provider(s)
 */


public class WidgetFavoriteStopViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context = null;
    private int appWidgetId;

    /**
     * The intent must not be null; without the extra, the id becomes INVALID_APPWIDGET_ID. The
     * extra-info file is set before the first read, and the list is re-read in onDataSetChanged.
     */
    public WidgetFavoriteStopViewsFactory(Context context, Intent intent) {
        this.context = context;

        WidgetFavoriteStopViewsFactory.setFavoriteStopExtraInfoFile(context);
        favoriteStopInfos=readFavoriteStopInfos(null);
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

    }

    /**
     * Never null after construction, because readFavoriteStopInfos always returns a list.
     */
    ArrayList<FavoriteStopInfo> favoriteStopInfos=null;
    /**
     * Field meanings depend on type: for type 3, goBack and direction hold coordinates; for type
     * 5, goBack holds "from-to" and stopId the train number.
     */
    class FavoriteStopInfo{
        public FavoriteStopInfo(String routeId, String stopId, String stopLocationId, String routeName, String stopName, String goBack, String direction, String fgColor, String bgColor, int type) {
            this.routeId = routeId;
            this.stopId = stopId;
            this.stopLocationId = stopLocationId;
            this.routeName = routeName;
            this.stopName = stopName;
            this.goBack = goBack;
            this.direction = direction;
            this.fgColor = fgColor;
            this.bgColor = bgColor;
            this.type = type;
        }

        String routeId, stopId, stopLocationId, routeName, stopName, goBack, direction,fgColor, bgColor;
        int type;// 0 route stop, 1 route, 2 empty, 3 stop name, 4 favorite stop button, 5 train
    }

    /**
     * A null ShortCutKeys means all entries plus a trailing button row; a set keeps only the
     * listed keys and adds no button. Keys are classified by case-insensitive prefix. An entry
     * with the wrong "::" field count is skipped, and each entry has its own catch, so one bad
     * entry does not drop the others.
     */
    public ArrayList<FavoriteStopInfo> readFavoriteStopInfos(HashSet<String> ShortCutKeys){
        ArrayList<FavoriteStopInfo> stopInfos=new ArrayList<FavoriteStopInfo>();
        try{
            HashMap<String,String> keyvalues=FavoriteStop.readExtraInfoMap();
            for (String key : keyvalues.keySet()){
                try{
                    if (ShortCutKeys != null && !ShortCutKeys.contains(key))
                        continue;
                    String value = keyvalues.get(key);
                    if (value == null)
                        continue;
                    if (key.toLowerCase().startsWith("stopname")){
                        String[] data = value.split("::");
                        if(data.length!=6)
                            continue;
                        // Any language code containing "en", such as "en_US", gets English text;
                        // any other code gets Chinese.
                        String routeTxt = WidgetFavoriteStop.mLanguage.toLowerCase().contains("en") ? "Stop" : "站牌";
                        // A value such as "Main St::S1::25.0::121.5::#000000::#ffffff" gives
                        // stopName "Main St", stopId "S1", goBack "25.0" and direction "121.5".
                        stopInfos.add(new FavoriteStopInfo("STOPNAME",data[1],"", routeTxt , data[0], data[2],data[3], data[4], data[5],3));
                    }else if (key.toLowerCase().startsWith("tra") || key.toLowerCase().startsWith("thsr")) {
                        String[] data = value.split("::");
                        if (data.length != 7)
                            continue;
                        // routeId is the key text before the first "|", so a key "TRA|x" yields
                        // "TRA", which later picks the train click path.
                        String[] splits = key.split("\\|");
                        String routeName = data[0];
                        String trainNoTxt =  Translation.translation(WidgetFavoriteStop.mLanguage,"車次 ", "TrainNo ") + data[3];
                        // For the data fields "R::A::B::123::X::#fff::#000", this gives routeName
                        // "R", stopName "A-B X", goBack "A-B" (split on "-" later) and a direction
                        // label naming train 123.
                        stopInfos.add(new FavoriteStopInfo(splits[0],data[3] ,"" ,routeName, data[1]+"-"+ data[2] +" " +data[4],data[1]+"-"+ data[2] , trainNoTxt,data[5], data[6],5));
                    }else if(key.toLowerCase().startsWith("routename")){
                        String[] data = value.split("::");
                        if(data.length!=6)
                            continue;

                        String RouteID = data[0];
                        String RouteName = data[1];
                        String goBack= data[2];
                        String dir=data[3];
                        // A route-only row leaves stopName empty, and getViewAt then shows the
                        // direction in the stop-name slot.
                        stopInfos.add(new FavoriteStopInfo(RouteID,"","",RouteName, "",goBack, dir,data[4], data[5],1));
                    }
                    else{
                        String[] data = value.split("::");
                        if(data.length!=7)
                            continue;
                        // These keys need exactly one colon; for example "S9:R5" gives stopId "S9"
                        // and routeId "R5".
                        String[] splits = key.split(":");
                        if (splits.length !=2)
                            continue;
                        stopInfos.add(new FavoriteStopInfo(splits[1],splits[0],data[0],data[2], data[1], data[3], data[4],data[5], data[6],0));
                    }
                }catch(Exception e){

                }
            }
            // The placeholder also appears when a shortcut filter matches nothing;
            // setShortcutIntent skips it by its "EMPTY" routeId.
            if (stopInfos.size()==0) {
                String routeTxt = WidgetFavoriteStop.mLanguage.toLowerCase().contains("en") ? "No favorite route/stop" : "尚無常用路線/站牌";
                stopInfos.add(new FavoriteStopInfo("EMPTY", "", "", "", routeTxt, "", "","", "",2));
            }else{

                // HashMap order is arbitrary, so sorting by routeName with case-sensitive
                // String.compareTo gives a fixed order. The button row is added after the sort, so
                // it stays last.
                Collections.sort(stopInfos,
                        new Comparator<FavoriteStopInfo>()
                        {
                            public int compare(FavoriteStopInfo f1, FavoriteStopInfo f2)
                            {
                                return f1.routeName.compareTo(f2.routeName);
                            }
                        });
                if (ShortCutKeys == null) {
                    String bTxt = WidgetFavoriteStop.mLanguage.toLowerCase().contains("en") ? "App func." : "App功能";
                    String routeTxt = WidgetFavoriteStop.mLanguage.toLowerCase().contains("en") ? "Favorite Stop" : "查詢常用站牌";
                    stopInfos.add(new FavoriteStopInfo("SHOWFAVORITESTOP", "", "", bTxt , routeTxt,"", "", "#ffffff", "#398AFC",4));
                }
            }
        }catch(Exception e){

        }
        return stopInfos;
    }

    @Override
    public void onCreate() {

    }
    @Override
    public int getCount( ) {
        return(favoriteStopInfos.size());
    }

    /**
     * Every row starts with all three texts visible and no stop-name icon, then hides views by
     * type. An unparsable colour only skips the colouring.
     */
    @Override
    public RemoteViews getViewAt(int position) {
        try{
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.adaptor_favoritestopwidgetpanel);
            FavoriteStopInfo info = favoriteStopInfos.get(position);
            row.setTextViewText(R.id.tvAdaptorFavoriteStopRouteName,info.routeName);
            try{
                row.setTextColor(R.id.tvAdaptorFavoriteStopRouteName, Color.parseColor(info.fgColor));
                row.setInt(R.id.tvAdaptorFavoriteStopRouteName, "setBackgroundColor", Color.parseColor(info.bgColor));
            }catch(Exception e){

            }
            row.setTextViewText(R.id.tvAdaptorFavoriteStopStopName,info.stopName);
            row.setTextViewText(R.id.tvAdaptorFavoriteStopDestination,info.direction);
            row.setViewVisibility(R.id.tvAdaptorFavoriteStopRouteName,View.VISIBLE);
            row.setViewVisibility(R.id.tvAdaptorFavoriteStopDestination,View.VISIBLE);
            row.setViewVisibility(R.id.tvAdaptorFavoriteStopStopName,View.VISIBLE);
            row.setTextViewCompoundDrawables(R.id.tvAdaptorFavoriteStopStopName, 0, 0, 0, 0);

            if(info.type == 4){
                row.setViewVisibility(R.id.tvAdaptorFavoriteStopDestination,View.GONE);
                row.setTextViewCompoundDrawables(R.id.tvAdaptorFavoriteStopStopName, R.drawable.favorite48, 0, 0, 0);
            }else if(info.type == 3){
                row.setViewVisibility(R.id.tvAdaptorFavoriteStopDestination,View.GONE);
            }else if(info.type == 2){
                row.setViewVisibility(R.id.tvAdaptorFavoriteStopDestination,View.GONE);
                row.setViewVisibility(R.id.tvAdaptorFavoriteStopRouteName,View.GONE);
            }else if (info.stopName.isEmpty()) {
                row.setTextViewText(R.id.tvAdaptorFavoriteStopStopName, info.direction);
                row.setViewVisibility(R.id.tvAdaptorFavoriteStopDestination,View.GONE);
            }


            // Clicks are chosen by routeId prefix, and the "EMPTY" placeholder gets none. For
            // example, routeId "TRA", language "en", goBack "A-B" and stopId "123" give the status
            // "TRA@en@A@B@123".
            if (info.routeId.startsWith("TRA") || info.routeId.startsWith("THSR")) {
                String status = info.routeId+"@"+WidgetFavoriteStop.mLanguage+"@"+info.goBack.split("-")[0]+"@"+info.goBack.split("-")[1]+"@"+info.stopId;
                Intent fillInIntent = new Intent();
                row.setOnClickFillInIntent(R.id.panelroot, WidgetFavoriteStopService.getTrainIntent(context, fillInIntent, status));
            }
            else if(info.routeId.startsWith("SHOWFAVORITESTOP")){
                Intent fillInIntent = new Intent();
                row.setOnClickFillInIntent(R.id.panelroot, WidgetFavoriteStopService.getFavoriteStopIntent(context,fillInIntent));
            }else if(info.routeId.startsWith("STOPNAME")){
                Intent fillInIntent = new Intent();
                // goBack and direction hold the stop's latitude and longitude
                row.setOnClickFillInIntent(R.id.panelroot, WidgetFavoriteStopService.getShowOneStopIntent(context,info.stopName, Double.parseDouble(info.goBack), Double.parseDouble(info.direction),null, fillInIntent));
            }
            else if (!info.routeId.equals("EMPTY")){
                Intent fillInIntent = new Intent();
                row.setOnClickFillInIntent(R.id.panelroot, WidgetFavoriteStopService.getRouteStopIntent(context,WidgetFavoriteStop.mLanguage,info.routeId,info.goBack,info.stopId,info.stopLocationId,"1",fillInIntent));

            }
            return(row);
        }catch(Exception e){

        }
        // Any failure yields null for this row.
        return null;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return(null);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, which is why hasStableIds reports false.
        return(position);
    }

    @Override
    public boolean hasStableIds() {
        return(false);
    }

    @Override
    public void onDataSetChanged() {
        // Runs on each data-changed notification and always includes the button row, because it
        // passes null.
        favoriteStopInfos=readFavoriteStopInfos(null);
    }

    @Override
    public void onDestroy() {

    }
    /**
     * Finds the raw resource named by the config_file string and reads up to its fifth line (index
     * 4). It then uses the first space-separated token as the extra-info file name under the files
     * directory; for example "fav.txt more" gives fav.txt. If that line is empty or missing, lines
     * stays empty, get(0) throws and the exception is caught, so no file is set.
     */
    public static void setFavoriteStopExtraInfoFile(final Context context){
        try {
            ArrayList<String> lines = new ArrayList<String>();
            String config_filename = context.getResources().getString(R.string.config_file);
            int identifier = context.getResources().getIdentifier(config_filename, "raw", context.getPackageName());
            InputStream stream = context.getResources().openRawResource(identifier);
            if (stream == null)
                return;

            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            String line;
            int line_no = 0;
            // the fifth line of the config file holds the extra info file name
            while ((line = br.readLine()) != null) {
                if (line != null && !line.isEmpty()) {
                    if (line_no == 4) {
                        String[] extras = line.split(" ");
                        lines = new ArrayList<>(Arrays.asList(extras));
                        break;
                    }
                }
                line_no++;
            }
            br.close();
            stream.close();

            FavoriteStop.setFavoriteStopExtraInfoFile(context.getFilesDir().getAbsolutePath(), lines.get(0));
        }catch (Exception e){

        }
    }
    /**
     * Button slots follow the lightView order widgetLight1, widgetLight4, widgetLight2,
     * widgetLight3, and slot i shows the i-th sorted shortcut. Every call first clears the texts,
     * shows the first two slots, hides the last two and picks the background from bStroke.
     */
    public void setShortcutIntent(RemoteViews widget, int noShowShortcut, int bStroke){
        try{
            int[] lightView = new int[]{R.id.widgetLight1,R.id.widgetLight4,R.id.widgetLight2,R.id.widgetLight3};
            int[] positions = new int[]{1,1,0,0};
            for (int i=0;i<4;i++){
                if (positions[i]==0)
                    widget.setViewVisibility(lightView[i], View.INVISIBLE);
                else
                    widget.setViewVisibility(lightView[i], View.VISIBLE);

                widget.setTextViewText(lightView[i], "");
                if (bStroke ==1)
                    widget.setInt(lightView[i], "setBackgroundResource", R.drawable.circlebackgroundwhitelightstroke);
                else
                    widget.setInt(lightView[i], "setBackgroundResource", R.drawable.circlebackgroundwhitelight);
            }


            HashSet<String> shortCutKeys = FavoriteStop.readShortCut();
            ArrayList<FavoriteStopInfo> infos = readFavoriteStopInfos(shortCutKeys);
            if (shortCutKeys.size()==0 && noShowShortcut==1){
                for (int i=0;i<4;i++)
                    widget.setViewVisibility(lightView[i], View.INVISIBLE);
                return;
            }

            if (noShowShortcut==2){
                for (int i=0;i<4;i++){
                    widget.setViewVisibility(lightView[i], View.VISIBLE);
                }
            }

            int count=0;
            // i indexes both infos and lightView, so a skipped "EMPTY" entry leaves its slot
            // blank. count only counts the filled buttons.
            for (int i = 0; i < infos.size() && i < 4; i++) {
                FavoriteStopInfo info = infos.get(i);
                String text="";
                Intent clickIntent = null;
                if (info.routeId.startsWith("TRA") || info.routeId.startsWith("THSR")) {
                    String status = info.routeId+"@"+WidgetFavoriteStop.mLanguage+"@"+info.goBack.split("-")[0]+"@"+info.goBack.split("-")[1]+"@"+info.stopId;
                    // An explicit activity intent is needed here, because it backs a standalone
                    // PendingIntent rather than a fill-in.
                    Intent fillInIntent = new Intent(context, WidgetByPassActivity.class);
                    clickIntent = WidgetFavoriteStopService.getTrainIntent(context, fillInIntent, status);
                    text = info.routeName+"\n"+info.stopId;
                }else if(info.routeId.startsWith("STOPNAME")) {
                    clickIntent = WidgetFavoriteStopService.getShowOneStopIntent(context,info.stopName, Double.parseDouble(info.goBack), Double.parseDouble(info.direction), null,null);
                    text = info.stopName;
                }
                else{
                    if (info.routeId.equals("EMPTY")) continue;
                    text = info.routeName;
                    if(!info.stopName.isEmpty())
                        text+="\n"+info.stopName;
                    clickIntent = WidgetFavoriteStopService.getRouteStopIntent(context,WidgetFavoriteStop.mLanguage,info.routeId,info.goBack,info.stopId,info.stopLocationId, "1", null);
                }
                widget.setTextViewText(lightView[i], text);
                widget.setViewVisibility(lightView[i], View.VISIBLE);
                // Intents that differ only in extras match as PendingIntents, so the distinct
                // request codes 9999 to 10002 keep FLAG_UPDATE_CURRENT from overwriting one
                // button's extras with another's.
                PendingIntent pendingIntent = PendingIntent.getActivity(context,  i + 9999, clickIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                widget.setOnClickPendingIntent(lightView[i], pendingIntent);
                count++;
            }

            // With three or four filled buttons, the remaining slots are shown, so the row keeps
            // four circles; with fewer, the earlier visibility settings stand.
            if (count>=3){
                for (int i=count;i<4;i++){
                    widget.setViewVisibility(lightView[i], View.VISIBLE);
                }
            }


        }catch (Exception e){

        }

    }
}

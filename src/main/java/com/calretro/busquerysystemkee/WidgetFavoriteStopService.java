/*
 * Supplies the list factory for the favourite-stops widget and builds the intents that open
 * WidgetByPassActivity. Each builder tags the intent with a WIDGETACTIVITYTYPE from "1" to "4"
 * plus a language, and adds FLAG_ACTIVITY_CLEAR_TOP. A null intent argument creates an explicit
 * activity intent; a supplied one, such as a list fill-in intent, only receives extras.
 */
package com.calretro.busquerysystemkee;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetFavoriteStopService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory gets the application context and the intent carrying the widget id.
        return new WidgetFavoriteStopViewsFactory(this.getApplicationContext(), intent);
    }

    /**
     * Returns null for routes starting with "TRA" or "HSR", and also when route is null or goback
     * is not an integer, because the exception is caught. Only whether show is non-null matters;
     * its text is never stored.
     */
    public static Intent getRouteStopIntent(Context context, String language, String route, String goback, String stopid, String locationicon, String show, Intent intent){
        try {
            if (route.startsWith("TRA") || route.startsWith("HSR"))
                return null;
            if (intent==null)
                intent = new Intent(context, WidgetByPassActivity.class);
            intent.putExtra("WIDGETACTIVITYTYPE","1");
            intent.putExtra("RouteID",route);
            if(show != null)
                intent.putExtra("BusLocation","1");
            intent.putExtra("GoBack",Integer.parseInt(goback));
            if(stopid != null)
                intent.putExtra("StopID",stopid);
            if(locationicon != null)
                intent.putExtra("LocationIcon",locationicon);
            intent.putExtra("Language",language);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }catch(Exception e){
            return null;
        }
        return intent;
    }

    /**
     * Coordinates go in as doubles under the keys "Lagitude" and "Logitude". The language comes
     * from WidgetFavoriteStop.mLanguage, not from a parameter.
     */
    public static Intent getShowOneStopIntent(Context context, String stopname, double lat, double log, String lineid, Intent intent){
        try {
            if (intent==null)
                intent = new Intent(context, WidgetByPassActivity.class);
            intent.putExtra("WIDGETACTIVITYTYPE","2");
            intent.putExtra("StopName",stopname);
            intent.putExtra("Lagitude",lat);
            intent.putExtra("Logitude",log);
            intent.putExtra("Language",WidgetFavoriteStop.mLanguage);
            if (lineid != null)
                intent.putExtra("RouteID", lineid);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }catch(Exception e){

        }
        return intent;
    }

    public static Intent getFavoriteStopIntent(Context context, Intent intent){
        try {
            if (intent==null)
                intent = new Intent(context, WidgetByPassActivity.class);
            intent.putExtra("WIDGETACTIVITYTYPE","3");
            intent.putExtra("SHOWFAVORITESTOP","1");
            intent.putExtra("Language",WidgetFavoriteStop.mLanguage);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }catch(Exception e){

        }
        return intent;
    }

    /**
     * status is passed through unchanged; the factory builds it as
     * routeId@language@from@to@trainNo.
     */
    public static Intent getTrainIntent(Context context, Intent intent, String status){
        try {
            if (intent==null)
                intent = new Intent(context, WidgetByPassActivity.class);
            intent.putExtra("WIDGETACTIVITYTYPE","4");
            intent.putExtra("SHOWTRAINSTRING",status);
            intent.putExtra("Language",WidgetFavoriteStop.mLanguage);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }catch(Exception e){

        }
        return intent;
    }

}

package com.calretro.busquerysystemkee.adaptor;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemkee.R;
import com.calretro.busquerysystemkee.ShowDetailInfo;
import com.calretro.busquerysystemkee.Translation;

import java.util.ArrayList;

/**
 * The routes arriving at the nearby stops, one row each: the route, its destination, the stop
 * and the arrival time.
 */
public class AdaptorArrivalBus extends BaseAdapter {
	Context mContext;
	String mLanguage;
	ArrayList<StopInfo> mStopList;

	/**
	 * The place (lat, log), mode, flag and extra are accepted as the callers pass them; the rows
	 * don't depend on them.
	 */
	public AdaptorArrivalBus(Context context, Activity activity, double lat, double log, ArrayList<StopInfo> stopList, String language, int mode, int debugLevel, boolean flag, Object extra) {
		mContext = context;
		mLanguage = language;
		setData(stopList, debugLevel);
	}

	public void setData(ArrayList<StopInfo> stopList, int debugLevel) {
		mStopList = new ArrayList<StopInfo>(stopList);
	}

	public int getCount() {
		return mStopList.size();
	}

	public Object getItem(int position) {
		return mStopList.get(position);
	}

	public long getItemId(int position) {
		// The id is the position, so ids are not stable across setData.
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused, and every text on it is set again below.
		if (view == null)
			view = LayoutInflater.from(mContext).inflate(R.layout.adaptor_arrivalbus, parent, false);
		// The route name in bold and the destination, with the stop name on a second line.
		StopInfo si = mStopList.get(position);
		((TextView) view.findViewById(R.id.tvArrivalBusName)).setText(Html.fromHtml("<b>" + ReadBusInfoDB.getRouteInfo(si.routeId).name + "</b> "
				+ Translation.translation(mLanguage, "往 ", "To ") + ShowDetailInfo.getRouteDestinationFinal(si.routeId, si.goBack, false) + "<br>" + si.name()));
		((TextView) view.findViewById(R.id.tvArrivalBusTime)).setText(Html.fromHtml(AdaptorBusStop.getEstimateTimeString(si, mLanguage, false)));
		// Without the detail flag, the downloader's stored HTML is never shown here.
		return view;
	}
}

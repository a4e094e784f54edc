package com.calretro.busquerysystemkee.adaptor;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemkee.R;
import com.calretro.busquerysystemkee.ShowDetailInfo;
import com.calretro.busquerysystemkee.Translation;

import java.util.ArrayList;

/**
 * The stops of one route and direction with their arrival times; the highlighted stops stand out.
 */
public class AdaptorBusStop extends BaseAdapter {
	Context mContext;
	String mLanguage;
	ArrayList<StopInfo> mStopList;
	ArrayList<StopInfo> mHighlight;

	public AdaptorBusStop(Context context, ArrayList<StopInfo> stopList, String language, ArrayList<StopInfo> highlight) {
		mContext = context;
		// The list is shared, not copied. Arrival times updated in it show after
		// notifyDataSetChanged.
		mStopList = stopList;
		mLanguage = language;
		mHighlight = highlight;
	}

	/**
	 * The arrival time as HTML. With bDetail, the HTML the downloader stored for the stop when
	 * there is one; otherwise the minutes, the planned clock time of a timetable-only departure
	 * (-98), "⟳" while nothing is stored yet (-99), or the status of another negative code.
	 */
	public static String getEstimateTimeString(StopInfo si, String language, boolean bDetail) {
		// The stored HTML is shown only in detail mode.
		if (bDetail && si.platform != null && !si.platform.isEmpty())
			return si.platform;
		// Seconds are rounded to the nearest minute: 89 s gives 1 min, 90 s gives 2 min.
		if (si.estimateTime >= 0)
			return Math.round(si.estimateTime / 60.0) + Translation.translation(language, " 分", " min");
		// The clock time comes from the stored text, so it is "" when that text holds none.
		if (si.estimateTime == -98)
			return Translation.translation(language, "預定 ", "Planned ") + ShowDetailInfo.findHHMM(si.platform);
		// Every other negative code shows "No bus".
		if (si.estimateTime == -99)
			return "⟳";
		return Translation.translation(language, "未發車", "No bus");
	}

	public int getCount() {
		return mStopList.size();
	}

	public Object getItem(int position) {
		return mStopList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = LayoutInflater.from(mContext).inflate(R.layout.adaptor_arrivalbus, parent, false);
		StopInfo si = mStopList.get(position);
		// Set on every bind, so a recycled row does not keep another row's highlight. contains
		// compares by equals.
		view.setBackgroundColor(mHighlight.contains(si) ? Color.rgb(255, 236, 150) : Color.TRANSPARENT);
		((TextView) view.findViewById(R.id.tvArrivalBusName)).setText((position + 1) + ". " + si.name());
		((TextView) view.findViewById(R.id.tvArrivalBusTime)).setText(Html.fromHtml(getEstimateTimeString(si, mLanguage, false)));
		return view;
	}
}

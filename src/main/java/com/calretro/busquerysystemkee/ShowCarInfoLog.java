/*
 * Shows a stop's trip prediction in a dialog. showCarLog starts a background task that asks
 * BusScheduleEstimator for estimates keyed by stop id prefix, then, back on the UI thread, matches
 * every stop of the route against those keys and lists each hit with its minutes. The plate set by
 * setPlateNum before the dialog opens goes into the title.
 */
package com.calretro.busquerysystemkee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusScheduleEstimator;

import java.util.HashMap;

public class ShowCarInfoLog {
	Activity mActivity;
	Context mContext;
	String mLanguage;
	/**
	 * Stays empty until setPlateNum is called, so the title then ends in " - ".
	 */
	String mPlateNum = "";

	public ShowCarInfoLog(Activity activity, Context context, String language) {
		mActivity = activity;
		mContext = context;
		mLanguage = language;
	}

	public void setPlateNum(String plateNum) {
		mPlateNum = plateNum;
	}

	/**
	 * The full trip prediction: for the index-th trip coming to the stop, the minutes to each of
	 * the route's stops that the realtime feed gives (BusScheduleEstimator.getPlatformEstimates).
	 */
	public void showCarLog(StopInfo si, int index, String adjust) {
		new DownloadTripPrediction(si, index).execute();
	}

	/**
	 * The raw HashMap maps stop id prefixes to seconds, which are read back as Integer.
	 */
	private class DownloadTripPrediction extends AsyncTask<Void, Void, HashMap> {
		StopInfo si;
		int index;

		public DownloadTripPrediction(StopInfo s, int i) {
			si = s;
			index = i;
		}

		@Override
		protected HashMap doInBackground(Void... params) {
			// Runs off the UI thread; a null result is handled in onPostExecute as an empty map.
			return new BusScheduleEstimator().getPlatformEstimatesAsync(si, index);
		}

		@Override
		protected void onPostExecute(HashMap estimates) {
			String text = "";
			// Stops come in route order; one stop gets a line for every key its id starts with,
			// and seconds become whole minutes by integer division, e.g. 150 gives 2 min.
			for (StopInfo stop : ReadStopInfo.getStopInfoByRouteId(si.routeId)) {
				// the keys are stop id prefixes, "<city><code>_<goBack>"
				for (Object key : estimates == null ? new HashMap().keySet() : estimates.keySet())
					if (stop.stopId.startsWith((String) key))
						text = text + stop.name() + "&emsp;" + (Integer) estimates.get(key) / 60 + Translation.translation(mLanguage, " 分", " min") + "<br>";
			}
			// Empty when the estimates are null or no key matched any stop.
			if (text.isEmpty())
				text = Translation.translation(mLanguage, "無預測資料", "No prediction");
			new AlertDialog.Builder(mContext)
					.setTitle(Translation.translation(mLanguage, "行車時間", "Full Trip Prediction") + " - " + mPlateNum)
					.setMessage(Html.fromHtml(text))
					.show();
		}
	}
}

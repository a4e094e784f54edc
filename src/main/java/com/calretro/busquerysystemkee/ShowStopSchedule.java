/*
 * Fetches a stop's drive log for today in a background task and shows it in a dialog as one line
 * per record, or a fallback message. Both the request and the dialog use the route and stop ids of
 * the StopInfo given to showDriveLog.
 */
package com.calretro.busquerysystemkee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.Cc;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowStopSchedule {
	Activity mActivity;
	Context mContext;
	String mLanguage;

	public ShowStopSchedule(Activity activity, Context context, String language) {
		mActivity = activity;
		mContext = context;
		mLanguage = language;
	}

	/**
	 * Shows when which bus passed the stop today: the maker's getBusDriveLog service gives a list
	 * of records, "t" the time and "p" the plate.
	 */
	public void showDriveLog(StopInfo si) {
		new DownloadDriveLog(si).execute();
	}

	private class DownloadDriveLog extends AsyncTask<Void, Void, String> {
		StopInfo si;

		public DownloadDriveLog(StopInfo s) {
			si = s;
		}

		@Override
		protected String doInBackground(Void... params) {
			// The one-argument URLEncoder.encode uses the platform default charset; the built
			// string goes through Cc.dec before the download.
			return Cc.downloadHostMonsterInfo(Cc.dec(Cc.getSvr() + "zz*getBusDriveLog?routeid=" + URLEncoder.encode(si.routeId) + "&stopid=" + URLEncoder.encode(si.stopId)));
		}

		@Override
		protected void onPostExecute(String log) {
			String text = "";
			// A reply that is not a JSON array, or a record without "t" or "p", throws and is
			// swallowed; lines built before the failure are kept, so a partial list can show.
			try {
				JSONArray jsonArray = new JSONArray(log);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					text = text + jsonObject.getString("t") + "&emsp;" + jsonObject.getString("p") + "<br>";
				}
			} catch (Exception e) {
			}
			// Reached on an empty reply, a failed parse or an empty array.
			if (text.isEmpty())
				text = Translation.translation(mLanguage, "今日無行車紀錄", "No drive log today");
			new AlertDialog.Builder(mContext)
					.setTitle(Translation.translation(mLanguage, "行車紀錄", "DriveLog") + " - " + si.name())
					.setMessage(Html.fromHtml(text))
					.show();
		}
	}
}

/*
 * Shows a panel over a map that lists bus arrival estimates for one selected stop, then keeps that
 * list current. resetNearStop supplies the stop list. startDownloadNearStop shows and sizes the
 * panel, sets the header, queues the stop's routes for download, sorts them, binds a new adapter
 * and starts two timers. Timer tasks only post messages to Handlers, and those Handlers call
 * refresh on the thread that built this object; refresh re-reads arrival times, re-sorts and
 * updates the existing adapter. Tapping a row opens that route's stop list, passing along the
 * via-stop name from setPassStopName.
 */
package com.calretro.busquerysystemkee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemkee.adaptor.AdaptorArrivalBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainNearStop {
	ArrayList<StopInfo> mFavoriteStop = null;
	/**
	 * Set true by resetNearStop and startDownloadNearStop; refreshMsgHandler clears it after the
	 * one extra refresh it runs once downloads report complete.
	 */
	boolean bFirstTime = true;
	boolean mSortByTime = true;
	LinearLayout mLlNearbyInfo = null;
	AdaptorArrivalBus adapterArrivalBus;	
	
	Context mContext;
	Activity mActivity;
	String mLanguage;

	ListView mListView = null;
	TextView mTvStopName, mTvStopNameHead;
	double mLat, mLog;

	LinearLayout mLayout, mLlSimilarStop;

	public MainNearStop(Context context, Activity activity, String language, RelativeLayout layoutMap, ListView listView, LinearLayout layout, TextView tvStopName, TextView tvStopNameHead, LinearLayout llSimilarStop) {
		mContext = context;
		mActivity = activity;
		mLanguage = language;
		
		mListView = listView;
		mLayout = layout;
		mTvStopName = tvStopName;
		mTvStopNameHead = tvStopNameHead;
		mLayoutMap = layoutMap;
		mLlSimilarStop = llSimilarStop;
		// The panel starts hidden, so the first startDownloadNearStop sees it as not shown and
		// plays the entrance animations.
		mLayout.setVisibility(View.GONE);
	}
	
	public void setNearStopInfoLayout(LinearLayout layout) {
		mLlNearbyInfo = layout;
	}
	 
	/**
	 * A null list keeps the previous stops, but the next start still counts as a first run.
	 */
	public void resetNearStop(ArrayList<StopInfo> stopList) {
		bFirstTime = true;
		if (stopList != null)
			mFavoriteStop = stopList;
	}

	public void hide() {
		try {
			if (mLayout != null) {
				boolean existed = (mLayout.getVisibility() == View.VISIBLE);
				if (existed) {
					// The scroll-down animation plays only if the panel was showing; the views are
					// set to GONE either way.
					Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.scrolldown);
					mLayout.startAnimation(animation);
				}
				mLayout.setVisibility(View.GONE);
				mLlSimilarStop.setVisibility(View.GONE);
				if (mLlNearbyInfo != null)
					mLlNearbyInfo.setVisibility(View.GONE);
				
			}
		}
		catch (Exception ex) {
		}		
	}
	RelativeLayout mLayoutMap = null;
	public String mPassStopName = null;
	public void startDownloadNearStop(double lat, double log, String stopBearingCode) {
		try {
			// Without stops there is nothing to show, so the panel stays as it is and no timers
			// start.
			if (mFavoriteStop == null || mFavoriteStop.size() == 0) return;

			mFavoriteStop = ShowDetailInfo.filteroutMaxIntercityRoute(mFavoriteStop);
			
			// Visibility is read before it is forced on, so the entrance animations play only when
			// the panel was hidden.
			boolean existed = (mLayout.getVisibility() == View.VISIBLE);
			mLayout.setVisibility(View.VISIBLE);
			mLlSimilarStop.setVisibility(View.GONE);
			int mapWidth = mLayoutMap.getMeasuredWidth();
			int mapHeight = mLayoutMap.getMeasuredHeight();
			int layoutWidth = mLayout.getLayoutParams().width;
			int layoutHeight = mLayout.getLayoutParams().height;
			// Grows the panel only when both fixed sizes exceed 200 px and both are below half the
			// map width and 3/7 of its height. For example, a 1000x1400 map and a 300x400 panel
			// give 500x600. MATCH_PARENT and WRAP_CONTENT are negative, so they fail the first
			// check.
			if (layoutWidth > 200 && layoutHeight > 200) {
				if (layoutWidth < mapWidth / 2 && layoutHeight < mapHeight * 3 / 7) {
					mLayout.getLayoutParams().width = mapWidth / 2;
					mLayout.getLayoutParams().height = mapHeight * 3 / 7;
				}
			}
		
			if (existed == false) {
				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.scrollup);
				mLayout.startAnimation(animation);
				if (mLlNearbyInfo != null) {
					mLlNearbyInfo.setVisibility(View.VISIBLE);
					Animation animationInfo = AnimationUtils.loadAnimation(mContext, R.anim.zoomoutshort);
					mLlNearbyInfo.startAnimation(animationInfo);
				}
			}
			
			// The header comes from the first entry, which is read before the list is sorted.
			String stopPlatformName = mFavoriteStop.get(0).transferPlatform;
			String stopName = mFavoriteStop.get(0).name();
			mTvStopNameHead.setText(stopPlatformName);
			// A bearing code adds the direction in brackets, giving a name such as "Stop(Go
			// North)".
			if (stopBearingCode != null)
				stopName += "(" + Translation.translation(mLanguage, "往", "Go ") + ArrivalTimeActivity.getBearingName(mLanguage, stopBearingCode) + ")";
			// The via-stop goes on a second line in yellow, so the text is built as HTML.
			if (mPassStopName != null)
				mTvStopName.setText(Html.fromHtml(stopName + "<br>" + Translation.translation(mLanguage, "- 經過 ", "- Via ") + "<font color=\"#ffff00\">" + mPassStopName + "</font>"));
			else
				mTvStopName.setText(stopName);
			mLat = lat;
			mLog = log;

			// Entries whose route id belongs to the listed city groups or prefixes get nameEng set
			// to "0" before they are queued.
			for (StopInfo info: mFavoriteStop) {

				if (Pd.isLOSGroupCity(info.routeId) || info.routeId.startsWith("lot")||
					Pd.isNYCGroupCity(info.routeId) || info.routeId.startsWith("syn")||
					info.routeId.startsWith("bru")||
					DownloadEstimateTime.isCTAGroupCity(info.routeId) || DownloadEstimateTime.isOCTGroupCity(info.routeId) ||
					info.routeId.startsWith("bar") || info.routeId.startsWith("ire") || info.routeId.startsWith("wil"))
					info.nameEng = "0";
			}

			Config.downloadEstimateTime.resumeDownload();
			bFirstTime = true;
			// When the first configured city is one of these, the pending queue is cleared before
			// this stop's routes are added.
			if (Pd.isLOSGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("hkb")||
				Pd.isNYCGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bru")||
				DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) || DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) ||
				Config.cityId.get(0).equals("bar") || Config.cityId.get(0).equals("ire") || Config.cityId.get(0).equals("wil"))
				Config.downloadEstimateTime.clearDownloadQueue();
			ReadBusInfoDB.log("NearStop(Map): hsn4nearbystop=" + Config.bEnableHsn4NearbyStop);
			Config.downloadEstimateTime.addRouteIdToQueue(mFavoriteStop, DownloadEstimateTime.composeNearbyStopFavoriteStop(Config.bEnableHsn4NearbyStop, false));
			// Sorts once before the first display; passing false creates a new adapter for the
			// list.
			sortStopInfoByStop(mFavoriteStop);
			showArrivalBus(mFavoriteStop, mLat, mLog, false, 0);
			
			setupRefreshTimer();
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Cancels both timers; setupRefreshTimer also calls it so that old timers never keep running
	 * next to new ones.
	 */
	public void stopDownloadNearStop() {
		try {
			if (mRefreshTimer != null)
				mRefreshTimer.cancel();
			if (mUpdateMsgTimer != null)
				mUpdateMsgTimer.cancel();
		}
		catch (Exception ex) {
		}
	}

	Timer mRefreshTimer, mUpdateMsgTimer;

	/**
	 * Holds Config.RefreshTime in seconds. refreshHandler rewrites it, but the period of a
	 * scheduled timer does not change until setupRefreshTimer runs again.
	 */
	int refreshTimer;
	/**
	 * Each call cancels the earlier timers and creates two new ones. RefreshTime is in seconds.
	 */
	public void setupRefreshTimer() {
		try {
			stopDownloadNearStop();
			refreshTimer = Config.RefreshTime;
			mRefreshTimer = new Timer();
			// With RefreshTime 30, the first full refresh comes after 30000 ms and then every
			// 30000 ms, while the message timer fires every second.
			mRefreshTimer.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer * 1000);
			mUpdateMsgTimer = new Timer();
			mUpdateMsgTimer.schedule(new timerUpdateMsg(), 1 * 1000, 1 * 1000);
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Runs on the Timer's own thread, so it only posts a message and leaves the views to the
	 * Handler.
	 */
	public class timerRefresh extends TimerTask {
		@Override
		public void run() {
			refreshHandler.obtainMessage(1).sendToTarget();
		}
	}

	public class timerUpdateMsg extends TimerTask {
		@Override
		public void run() {
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
	}

	public Handler refreshMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Each second it refreshes while the download status for these stops reads incomplete.
			// Once it reads complete, one last refresh runs if bFirstTime is set, and later ticks
			// do nothing.
			if (Config.getDownloadComplete(mFavoriteStop) == false)
				refresh();
			else if (bFirstTime) {
				refresh();
				bFirstTime = false;
			}
		}
	};

	public Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			refresh();
			refreshTimer = Config.RefreshTime;
		}
	};

	/**
	 * Sorts in place by estimateTime, ascending, after remapping special values so that negative
	 * codes sort last, then restores the original values.
	 */
	public void sortStopInfoByStop(ArrayList<StopInfo> stopList) {
		try {
			if (stopList == null || stopList.size() == 0) return;
			
			for (StopInfo info: stopList) {
				// -98 becomes 99999, and any other negative gets 999999 added, so -1 becomes
				// 999998 and falls after every real time.
				if (info.estimateTime == -98)
					info.estimateTime = 99999;
				else if (info.estimateTime < 0)
					info.estimateTime += 999999;
			}
			Date now = new Date();
			// The current time as HH:MM, which the comparator compares with the HH:MM held in
			// platform.
			final String curTime = String.format("%02d", now.getHours()) + ":" + String.format("%02d", now.getMinutes());
			Collections.sort(stopList, new Comparator<StopInfo>() {
				public int compare(StopInfo info1, StopInfo info2) {
					int time1 = info1.estimateTime;
					int time2 = info2.estimateTime;
					// Entries mapped from -98 are ordered by the seconds from now until the HH:MM
					// held in platform, when one is present. The mapping loop at the top never
					// makes estimateTime itself take this value.
					if (time1 == 99999) {
						if (info1.platform != null && info1.platform.isEmpty() == false)
							time1 = ShowDetailInfo.diffHHMM(curTime, info1.platform) * 60;
					}
					if (time2 == 99999) {
						if (info2.platform != null && info2.platform.isEmpty() == false)
							time2 = ShowDetailInfo.diffHHMM(curTime, info2.platform) * 60;
					}
					// Ascending order, with equal keys returning 0.
					if (time1 > time2)
						return 1;
					else if (time1 < time2)
						return -1;
					else
						return 0;
				}
			});
			
			// Undoes the shift. Values above 900000 can only be shifted negatives, so 999998
			// returns to -1 and 99999 returns to -98.
			for (StopInfo info: stopList) {
				if (info.estimateTime == 99999)
					info.estimateTime = -98;
				else if (info.estimateTime > 900000)
					info.estimateTime -= 999999;
			}
		}
		catch (Exception ex) {
		}
	}

	public void refresh() {
		try {
			// Reloads arrival data into the same list before it is re-sorted and redrawn.
			Util.refreshArrivalTime(mFavoriteStop);
			sortStopInfoByStop(mFavoriteStop);

			showArrivalBus(mFavoriteStop, mLat, mLog, true, 0);
		}
		catch (Exception ex) {
		}
	}

	public void showArrivalBus(ArrayList<StopInfo> stopInfo, double lat, double log, boolean bUpdateAdapter, int debugLevel) {
		try {
			// False builds and binds a new adapter. True reuses the adapter from an earlier false
			// call and only pushes the new data and redraws.
			if (bUpdateAdapter == false) {
				adapterArrivalBus = new AdaptorArrivalBus(mContext, mActivity, lat, log, stopInfo, mLanguage, 3, debugLevel, false, null);
				mListView.setAdapter(adapterArrivalBus);
			}
			else {
				adapterArrivalBus.setData(stopInfo, debugLevel);
				adapterArrivalBus.notifyDataSetChanged();
			}
			mListView.setItemsCanFocus(false);
			mListView.setOnItemClickListener(lvclickNearStopRoute);
		}
		catch (Exception ex) {
		}
	}

	AdapterView.OnItemClickListener lvclickNearStopRoute = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View vc, int position, long id) {
			try {
				StopInfo info = (StopInfo) parent.getItemAtPosition(position);
				// goBack must hold an integer; any other text throws, and the catch means the tap
				// opens nothing.
				int goback = Integer.parseInt(info.goBack);
				showRouteStopActivity(mContext, info.routeId, info.stopId, info.stopLocationId, mLat, mLog, goback);
			}
			catch (Exception ex) {
			}
		}
	};

	public void showRouteStopActivity(Context context, String routeId, String stopId, String highlightId, double lat, double log, int goback) {
		try {
			Intent intent = new Intent(context, RouteStopActivity.class);
			intent.putExtra("GoBack", goback);
			intent.putExtra("RouteID", routeId);
			// The highlight and via-stop extras are added only when present.
			if (highlightId != null) intent.putExtra("HIGHLIGHTSTOPLO", highlightId);
			if (mPassStopName != null) intent.putExtra("SecondHighlighStop", mPassStopName);
			intent.putExtra("StopID", stopId);
			intent.putExtra("Lagitude", lat);
			intent.putExtra("Logitude", log);
			intent.putExtra("Language", mLanguage);
			context.startActivity(intent);
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Must be set before startDownloadNearStop for the header to show it; intents for tapped rows
	 * read it when they are built.
	 */
	public void setPassStopName(String stopName) {
		mPassStopName = stopName;
	}
}

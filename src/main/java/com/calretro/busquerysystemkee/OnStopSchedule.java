/*
 * Fetches and shows, in a dialog, one stop's timetable or departure frequency together with its
 * estimated arrival, and adds buttons for the stop map, re-sorting times, and a drive log or
 * full-trip prediction. viewStopSchedule starts a background task that builds the schedule HTML
 * and the arrival text, then hands both to showStopSchedule on the UI thread. showStopSchedule
 * saves the stop, the schedule HTML and the sort mode in fields that the click listeners and
 * sortSchedule read later, so sorting only works after a dialog has been inflated. Both background
 * tasks share one progress dialog field.
 */
package com.calretro.busquerysystemkee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.BusLocationLookup;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemkee.adaptor.AdaptorBusStop;
import com.calretro.busquerysystemkee.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystemkee.recentinfo.RecentMode;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnStopSchedule {
	Activity mActivity;
	Context mContext;
	String mLanguage;

	View dialogView;
	/**
	 * When false the map button is hidden. When bShowBusSchedule is true, every direction's
	 * departure list is shown instead of the stop's own direction, the arrival estimate is
	 * skipped, the stop name and realtime lines are hidden, and today's date is added to the
	 * title.
	 */
	public boolean bShowMapButton = true;
	public boolean bShowBusSchedule = false;
	/**
	 * Stop of the dialog last shown; the map and drive-log listeners act on it.
	 */
	StopInfo mLongClickedStopInfo;
	/**
	 * 0 wraps times in rows of four, 1 starts a new row whenever the hour changes; clickSort flips
	 * it.
	 */
	int mSortType = 0;
	/**
	 * HTML of the schedule last shown, which sortSchedule parses again on each sort.
	 */
	String mSchedule = "";
	/**
	 * Shared by both tasks: each replaces it in onPreExecute and dismisses it in onPostExecute.
	 */
	ProgressDialog barProgressDialog;
	/**
	 * Set by showStopSchedule; chooses between full-trip prediction and drive log for the log
	 * button.
	 */
	boolean isGTFSRoute = false;
	
	public OnStopSchedule(Activity activity, Context context, String language){
		mActivity = activity;
		mContext = context;
		mLanguage = language;
		
		// Repeats the field initializers, so each new instance starts with the map shown and
		// bus-schedule mode off.
		bShowMapButton = true;
		bShowBusSchedule = false;
	}

	public void viewStopSchedule(StopInfo si)
	{
		new viewStopScheduleTask(si).execute();
	}
	/**
	 * Builds the schedule HTML off the UI thread, fills mArrivalTimeText, and reports through the
	 * two flags whether a stop-level or GTFS schedule was found.
	 */
	private class viewStopScheduleTask extends AsyncTask<Void, Void, String>{
		StopInfo mStopInfo;
		String mArrivalTimeText = "";
		/**
		 * Taken from the matching direction's hasstopschedule flag; decides whether the
		 * single-stop timetable replaces the frequency text and whether the sort button is
		 * offered.
		 */
		boolean bHasStopSchedule = false;
		boolean bHasGTFSSchedule = false;
		
		public viewStopScheduleTask(StopInfo si)
		{
			mStopInfo = si;
		}
		
		@Override
		protected void onPreExecute() {
			// Indeterminate spinner with a transparent background and custom layout, closed in
			// onPostExecute.
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected String doInBackground(Void... params) {
			String schedule = "";
			int seqNo = -1;//sequenceNo
			
			try {
				bHasStopSchedule = false;
				bHasGTFSSchedule = false;
				
				// Cities with GTFS data take their timetable straight from Cc for this route,
				// direction, stop and sequence number; all others use the frequency JSON below.
				if(DownloadEstimateTime.isSupportedGFTSScheduleCity(mStopInfo.stopLocationId) || (DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.stopLocationId) ) )
				{
					seqNo = mStopInfo.sequenceNo;

					schedule = Cc.getGTFSStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopLocationId, seqNo);
					schedule = schedule.replace("Scheduled Timetables", "Scheduled Timetables of this Stop");
					
					bHasGTFSSchedule = true; 
				}else
				{
					// Frequency JSON is an array of per-direction objects; an empty reply leaves
					// schedule empty.
					String sch = getFrequencySchedule(mStopInfo.routeId);
					if (!sch.isEmpty())
					{
						try {
							JSONArray jsonArray = new JSONArray(sch);
							for(int i=0; i<jsonArray.length(); i++)
							{
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								 
								String orig = jsonObject.get("d").toString();
								String destination = ShowDetailInfo.getRouteDestinationFinal(mStopInfo.routeId, orig, false);
								String dest = "<font color=#ff0000><u><b>" + destination + "</b></u></font><br>";
								// In bus-schedule mode every direction is listed; otherwise only
								// the one whose d equals the stop's goBack.
								if (bShowBusSchedule || jsonObject.get("d").toString().equals(mStopInfo.goBack))
								{
									try {
										// A non-empty travel field forces frequency text even when
										// the flag is 1; if hasstopschedule is missing, the flag
										// keeps its value from the previous direction.
										bHasStopSchedule = jsonObject.get("hasstopschedule").toString().equals("1");
										
										String strTravel = "";
										try {
											strTravel = jsonObject.has("travel") ? jsonObject.getString("travel") : "";
										} catch (Exception e2) {
											strTravel = "";
										}
										if (!strTravel.isEmpty())
											bHasStopSchedule = false;
									} catch (Exception e) {}
									
									if (!bHasStopSchedule)
									{
										String s = jsonObject.getString("s");
										String e = jsonObject.getString("e");
										String n = jsonObject.get("n").toString();//min
										String m = jsonObject.get("m").toString();//max
										
										// only entries with an "h" field are shown
										if (!jsonObject.has("h"))
											continue;
										
										// Each direction gets its destination heading, the
										// terminal departure window only when both s and e are
										// present, and the headway.
										schedule = schedule + dest + "<br>";
										if (!s.isEmpty() && !e.isEmpty()) {
											schedule = schedule + "<font color=#ff0000><u><b>";
											schedule = schedule + Translation.translation(mLanguage, "依時間間隔發車", "Depart by Frequency");
											schedule = schedule + "</b></u></font><br>";
											schedule = schedule + Translation.translation(mLanguage, "總站發車時間: ", "Departure at Terminal: ") + s + " - " + e;
											schedule = schedule + "<br>";
										}
								
										if (!n.isEmpty() || !m.isEmpty()) {
											String f = Translation.translation(mLanguage, "目前發車頻率: 每隔 ", "Frequency: ");
											// For example n=5 and m=5 shows 5, while n=5 and m=10
											// shows 5-10.
											if (n.equals(m))
												f = f + n;
											else
												f = f + n + "-" + m;
											
											f = f + Translation.translation(mLanguage, " 分鐘發車", "min"); 
											schedule = schedule + f;
											schedule = schedule + "<br>";
										}
										
										schedule = schedule + "<br>";
									}
									else
									{
										//The following is for the case that bShowBusSchedule == true
										if (bShowBusSchedule)
										{
											// Times in a are laid out four per row separated by em
											// spaces; six times give a row of four, a break, then
											// a row of two.
											JSONArray jsonArr = jsonObject.getJSONArray("a");
											
											StringBuilder sb = new StringBuilder();
											String bus = "<font color=#0000ff>";
											int timesInRow = 0;
											for(int j=0; j<jsonArr.length(); j++)
											{
												String time = jsonArr.getString(j);
												sb = sb.append( time + "&emsp;" );
												timesInRow++;
												if (timesInRow == 4) {
													bus = bus + sb.toString() + "<br>";
													sb = new StringBuilder();
													timesInRow = 0;
												}
											}
											
											if (!sb.toString().isEmpty())
												bus = bus + sb.toString();
												
											bus = bus + "</font>";
											// A direction with no times adds nothing, not even its
											// heading.
											if (jsonArr.length() > 0) {
												schedule = schedule + dest + bus;
												schedule = schedule + "<br><br>";
											}
										}
										else
											continue;
									}
								}
							}
						}catch(Exception e)
						{
						}
					}
				}
			} catch (Exception e) {
				// Any error in the schedule step returns what was built so far, with no arrival
				// estimate.
				return schedule;
			}
			
			try {
				// Bus-schedule mode needs no arrival estimate, so the schedule is returned as
				// built.
				if (bShowBusSchedule)
					return schedule;
				
				DownloadEstimateTime dt = new DownloadEstimateTime();
				
				//querying estimated time
				if (DownloadEstimateTime.isEstimateTimeByStopIdCity(mStopInfo.routeId))
				{
					// Some cities queue the download by stop, others by route id.
					dt.downloadArrivalTimeKernel(DownloadEstimateTime.downloadQueueId(mStopInfo), "", true);
				}else
					dt.downloadArrivalTimeKernel(mStopInfo.routeId, "", true);
				ArrayList<StopInfo> stopInfoList = new ArrayList<StopInfo>();
				stopInfoList.add(mStopInfo);
				// Refreshes arrival data into mStopInfo through a one-item list, then formats it;
				// the refresh symbol is stripped from the text.
				Util.refreshArrivalTime(stopInfoList);
				mArrivalTimeText = AdaptorBusStop.getEstimateTimeString(mStopInfo, mLanguage, true);
				mArrivalTimeText = mArrivalTimeText.replace("⟳", "");
				
				// Without a stop-level schedule the frequency text stays; otherwise it is replaced
				// by the single-stop timetable.
				if (!bHasStopSchedule)
					return schedule;
				
				schedule = Cc.getSingleStopSchedule(mStopInfo.routeId, mStopInfo.stopId, mStopInfo.sequenceNo, Config.pName);
				// Recolors the timetable's grey to dark blue and renames its heading; any language
				// code not containing en gets the Chinese heading.
				schedule = schedule.replace("888888", "0000aa");
				
				if (!mLanguage.toLowerCase().contains("en"))
					schedule = schedule.replace("Timetables", "本站預估靜態時刻表(誤差5-15分鐘)");
				else
					schedule = schedule.replace("Timetables", "Scheduled Stop Timetable");
				
			} catch (Exception e) {
			}

			return schedule;
		}

		@Override
		protected void onPostExecute(final String schedule) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {
				
			}
			// Either flag is enough to offer the sort button.
			showStopSchedule(mStopInfo, mArrivalTimeText, schedule, bHasStopSchedule | bHasGTFSSchedule);
		}
	}
	
	/**
	 * Builds the frequency query from route id, app version, optional test flag, language, package
	 * name, serial and server token, passes it through Cc.dec and downloads it. Any exception
	 * yields an empty string, which the caller treats as no schedule.
	 */
	public String getFrequencySchedule(String routeId)
	{
		String jsonInfo = "";
		try {
			String version = "&appversion=" + ShowEventAndMotcSourceType.mCurVersion;
			String tt = "";
			if (RecentMode.isTestingMode())
				tt = "&testdb=1";
			tt += "&lang=" + mLanguage;
			String pname = "";
			String sn = "";
			try {
				pname = "&pname=" + mContext.getPackageName();
				sn = "&sn=" + Config.sn;
			} catch (Exception e) {
			}
			
	    	String svr = Pd.getTK();
	    	String uri = Cc.getSvr() + Pd.getValue1("q") +
	    								 "zz*getBusFrequency2" +
	    				 	   			 Pd.getValue2("a") + "?" + 
			                           	 "routeid=" +
			                         		URLEncoder.encode(routeId) + 
			                         	 "&version=" + 
			                         		"3.0" +
			                          	 version +
			                          	 tt +
			                          	 pname +
			                          	 sn +
			                          	 svr;
	    	jsonInfo = Cc.downloadHostMonsterInfo(Cc.dec(uri));
		} catch (Exception e) {
		}
		
		return jsonInfo;
	}

	public void showStopSchedule(final StopInfo si, String arrivalTime, String schedule, boolean bHasStopSchedule)
	{
		try {
			mLongClickedStopInfo = si;
			mSortType = 0;
			mSchedule = schedule;
			
			try {
				// Routes with the nyc or cta prefix, or GTFS cities with realtime trip travel
				// time, count as GTFS; a stop with no GTFS arrival times falls back to the
				// drive-log path below.
				isGTFSRoute = (si.routeId.startsWith("nyc") || si.routeId.startsWith("cta") ) || (DownloadEstimateTime.isSupportedGFTSCity(mLongClickedStopInfo.routeId) && Pd.isSupportGTFSRTTripTravelTime(mLongClickedStopInfo.routeId));
				if(isGTFSRoute) {
					if(Pd.getGTFSArrivalTimeList(mLongClickedStopInfo).size() == 0) {
						isGTFSRoute = false;
					}
				}
			} catch (Exception e) {
			}
			
			final AlertDialog.Builder normalDialog = new AlertDialog.Builder(mContext);
			
			final Dialog dialog;			
			
			LayoutInflater inflater = mActivity.getLayoutInflater();
			dialogView = inflater.inflate(R.layout.activity_show_schedule, null);
			
			TextView title = (TextView)dialogView.findViewById(R.id.tvStopScheduleInstruction);
			ShowDetailInfo.formatRouteColor(title, si.routeId);
			title.setSingleLine(true);
			
			String name = RecentCustomRouteAlias.routeName(si.routeId);
			if (bShowBusSchedule) {
				// Date.getMonth is zero-based, hence the +1; on March 5 the title gets 03/05.
				Date now = new Date();
				int month = now.getMonth();
				month = month + 1;
				int day = now.getDate();
				String today = String.format("%02d", month) + "/" + String.format("%02d", day);
				
				name = name + "-" + Translation.translation(mLanguage, "今日"+today+"時刻表", "Schedule for " + today);
			}
			title.setText(name);

			
		    TextView tvStopName = (TextView)dialogView.findViewById(R.id.tvStopScheduleStopName);
		    tvStopName.setTextColor(Color.parseColor("#55aaff"));	
		    tvStopName.setTypeface(tvStopName.getTypeface(), Typeface.BOLD);
		    tvStopName.setSingleLine(true);
			
		    // Drops the MTA_ prefix from the displayed stop name.
		    tvStopName.setText(si.name().replace("MTA_", ""));
		    
 		    TextView tvRealtime = (TextView)dialogView.findViewById(R.id.tvStopScheduleRealtime);
		    tvRealtime.setText(Html.fromHtml(arrivalTime));
		    
		    if (bShowBusSchedule)
		    {
		    	tvStopName.setVisibility(View.GONE);
		    	tvRealtime.setVisibility(View.GONE);
		    }
		    
 		    TextView tvSchedule = (TextView)dialogView.findViewById(R.id.tvStopSchedule);
		    tvSchedule.setText(Html.fromHtml(schedule));
		    
		    tvSchedule.setMovementMethod(new ScrollingMovementMethod());
		    
		    final TextView tvGoogle = (TextView)dialogView.findViewById(R.id.tvStopScheduleMap);
		    tvGoogle.setText(Translation.translation(mLanguage, "站牌地圖", "StopMap"));
		    tvGoogle.setOnClickListener(clickLongClickMap);
		    
		    if (!bShowMapButton)
		    	tvGoogle.setVisibility(View.GONE);
		
			final TextView tvSortSchedule = (TextView)dialogView.findViewById(R.id.tvStopScheduleSort);
			// Sorting is offered only for a stop-level schedule outside bus-schedule mode, and an
			// empty schedule hides it regardless.
			if (bHasStopSchedule && !bShowBusSchedule)
			{
				tvSortSchedule.setOnClickListener(clickSort);
			}else
				tvSortSchedule.setVisibility(View.GONE);
			
			if (schedule.isEmpty())
			{
				tvSortSchedule.setVisibility(View.GONE);
			}
			
			tvSortSchedule.setText(Translation.translation(mLanguage, "時間排序", "Sorting"));
			
			
			final TextView tvShowDriveLog = (TextView)dialogView.findViewById(R.id.tvStopScheduleHistoryLog);
			if(isGTFSRoute) {
				tvShowDriveLog.setText(Translation.translation(mLanguage, "行車時間", "Full Trip\nPrediction"));
				tvShowDriveLog.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.car64, 0, 0);
			}else {
				tvShowDriveLog.setText(Translation.translation(mLanguage, "行車紀錄", "DriveLog"));
				tvShowDriveLog.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.log, 0, 0);
			}
			
			//GTFS routes show the full trip prediction, Taiwanese cities show the drive log
			if(isGTFSRoute || RouteStopActivity.isTaiwanCity(mLongClickedStopInfo.routeId) ) {
				tvShowDriveLog.setOnClickListener(clickDriveLog);
			}
			else
				tvShowDriveLog.setVisibility(View.GONE);
		
		    normalDialog.setView(dialogView);
		    // show returns the dialog, which tapping the title closes.
		    dialog = normalDialog.show();
		    title.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
		    });
		    
			Rect rectangle= new Rect();

			Window window= mActivity.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
			// Height of the area not covered by system bars; with 2000 pixels visible and a
			// 2400-pixel screen, the dialog is set to 1600 pixels high.
			int visibleFrameHeight= rectangle.height();
			
			 //getting dialog's height and width
			 DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
			 int dialogWidth = dm.widthPixels;
			 int dialogHeight = dm.heightPixels;
			 
			 //limit the dialog to 80% of the visible frame height
			 if (dialogHeight > visibleFrameHeight*0.8)
				 dialog.getWindow().setLayout(dialogWidth, (int)(visibleFrameHeight*0.8));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Splits mSchedule into its font-tagged spans, takes the first as the heading and each later
	 * span as one time, and rebuilds the layout by mSortType. If no span is found, get(0) throws,
	 * the exception is caught, and the view stays unchanged.
	 */
	public void sortSchedule()
	{
		try {
			ArrayList<String> schedule = new ArrayList<String>();
			Pattern pattern = Pattern.compile("<font.*?>.*?</font>");
			Matcher m = pattern.matcher(mSchedule);
			while(m.find())
				schedule.add(m.group());
			
			int display = 0;
			StringBuilder sb= new StringBuilder();
			//add the first element - the bus trip
			sb.append(schedule.get(0) + "<br>");
			
			int target = 4; //each row will have four time
			String previousHour = "";
			int i = 1;
			while(i< schedule.size())
			{
				// In mode 0 display restarts at each row, so the first time of a row gets no
				// space; in mode 1 it never restarts, so every time after the first is preceded by
				// one.
				if (display > 0) sb.append("&emsp;");//the second element of row MUST be appended the space
					
				if (mSortType == 0 && display == target) {
					sb.append("<br>");
					display = 0;
				}
				
				if (mSortType == 1) {
					// Strips the tags; a five-character value such as 07:15 is cut to 07, while
					// other lengths are compared whole.
					String hour = schedule.get(i).replaceAll("<font.*?>(.*?)</font>", "$1"); //get the hour from the string
					if (hour.length() == 5)
						hour = hour.substring(0, 2);
					
					if (previousHour.isEmpty()) {
						previousHour = hour;
					}
					else
					{
						if (!hour.equals(previousHour)) {
							sb.append("<br>");
							previousHour = hour;
						}
					}
				}
				
				sb.append(schedule.get(i));
				i++;
				display++;
			}
			
			TextView tvSchedule = (TextView)dialogView.findViewById(R.id.tvStopSchedule);
			tvSchedule.setText(Html.fromHtml(sb.toString()));
		} catch (Exception e) {
		}
	}

	
	View.OnClickListener clickLongClickMap= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new DownloadBusLocationInfo(mLongClickedStopInfo).execute();
		}
	};
	
	View.OnClickListener clickSort = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Alternates between 0 and 1 on each tap.
			mSortType = 1 - mSortType;
			sortSchedule();
		}
	};
	
	
	View.OnClickListener clickDriveLog = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// GTFS routes open the car log keyed by STOP plus the stop id; other routes open the
			// drive log.
			if(isGTFSRoute) {
				ShowCarInfoLog sci = new ShowCarInfoLog(mActivity, mContext, mLanguage);
				sci.setPlateNum("STOP" + mLongClickedStopInfo.stopId);
				sci.showCarLog(mLongClickedStopInfo, 0 , "");
			}else
				new ShowStopSchedule(mActivity, mContext, mLanguage).showDriveLog(mLongClickedStopInfo);
		}
	};
	
	/**
	 * Fetches live bus positions for the stop's route, then opens the route map with all its stops
	 * and the buses, centered on this stop.
	 */
	private class DownloadBusLocationInfo extends AsyncTask<Void, Void, ArrayList<BusLocationInfo>> {
	    
		StopInfo si;
		
		public DownloadBusLocationInfo(StopInfo s)
		{
			si = s;
		}
		
	    @Override
	    protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
	    }
	 
	    
	    @Override
	    protected ArrayList<BusLocationInfo> doInBackground(Void... params) {
			ArrayList<BusLocationInfo> bl = BusLocationLookup.getBusLocation(si.routeId);
			// A null lookup becomes an empty list so the map still opens without buses.
			if (null == bl) {
				bl = new ArrayList<BusLocationInfo>();
			}
			return bl;
	    }
		    
	    @Override
	    protected void onPostExecute(final ArrayList<BusLocationInfo> bl) {
	    	try {   
				if(barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}	
	        } catch (Exception e) {
	        }

			try {
				//all stops for map.
		    	ArrayList<StopInfo> stopInfo = ReadStopInfo.getStopInfoByRouteId(si.routeId);
				
				// goBack must be numeric; otherwise parseInt throws and no map opens.
				RouteStopActivity.clickMap(mContext, stopInfo, mLanguage, si.routeId, Integer.parseInt(si.goBack), si.lat(), si.log(), bl, si.stopId);
			} catch (Exception e2) {
			}
	    }
	    }
	
}

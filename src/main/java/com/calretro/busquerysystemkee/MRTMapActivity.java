/*
 * Shows the stations of one rail line on a Google map and labels each station marker with a fare
 * or a travel time measured from a chosen source station. onCreate reads the intent, wires the
 * radio groups and buttons, and calls showStation. The first showStation call only requests the
 * map; onMapReady stores it and calls showStation again, which gathers stops into allStopInfo,
 * picks mSrcStation and starts GetMRTFareTask, whose result is drawn by showStationMarker. Tapping
 * a marker replaces mSrcStation and calls changeStation, which reloads fares without moving the
 * camera. mSrcStation, allStopInfo, mDirection and mMap are shared by all of these steps.
 */
package com.calretro.busquerysystemkee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemkee.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystemkee.gps.GPSTracker;
import com.calretro.busquerysystemkee.image.IconGenerator;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class MRTMapActivity extends FragmentActivity implements OnMapReadyCallback {

	Activity activity;

	Context context;
	/**
	 * Makes showStation request the map only once; every later call goes straight to drawing.
	 */
	boolean bMapInitialized = false;

	String mLanguage;
	/**
	 * First three characters of the RouteID extra. Selects the fare label block, the fare parsing
	 * branch, the name trimming, the marker numbering and the camera zoom.
	 */
	String mrtLine;
	/**
	 * Location read once in onCreate, or 0,0 when none is available; in whole-line mode it is used
	 * to find the nearest station.
	 */
	double mLat, mLog;
	GoogleMap mMap;
	RadioGroup rgGroup, rgDirection;
	Button btnShowRoute, btnNearbyBus;

	ArrayList<StopInfo> allStopInfo = new ArrayList<StopInfo>();
	/**
	 * Camera target used when showStationMarker is asked to move the camera.
	 */
	LatLng stopCenter;
	/**
	 * Name of the source station, compared with each stop's nameSrc (trimmed for "tmr") to
	 * highlight its marker and to find its routes. It stays empty until a stop is chosen.
	 */
	String mSrcStation = "";
	/**
	 * Non-empty only when the RouteID extra is longer than three characters, which switches to
	 * single-route mode with a direction choice.
	 */
	String mRouteId = "";
	Dialog dialogRouteList;


	/**
	 * Seven blocks of four labels. showRadioGroup picks a block by line, and slots 0..3 of each
	 * block label the Normal, Easy, Discount and Travel buttons. These match fields 0..3 of the
	 * string built by getFareInfoFareAndTravelTime. A "-" label hides its button.
	 */
	String[] fareType = { "全票(元)",  "兒童(元)", "敬老(元)", "行車時間(分鐘)",
			"全票(元)", "兒童票(元)", "優待票(元)", "行車時間(分鐘)",
			"現金(元)", "刷卡(元)", "優待(元)", "行車時間(分鐘)",
			"現金全票(元)", "現金半票(元)", "刷卡全票(元)", "刷卡半票(元)",
			"現金(元)", "敬老(元)", "愛心(元)", "行車時間(分鐘)",
			"現金(元)", "電子票証(元)", "-", "行車時間(分鐘)",
			"成人(元)", "敬老(元)", "學生(元)", "行車時間(分鐘)"};

	/**
	 * English labels parallel to fareType; both arrays must keep the same indices.
	 */
	String[] fareTypeEn = {"Full", "Children", "Discount", "Travel Time(Minute)",
			"Adult", "Child", "Discount", "Travel Time(Minute)",
			"Cash", "Card", "Discount", "Travel Time(Minute)",
			"Cash", "Cash Discount", "Card", "Card Discount",
			"Adult", "Elder", "Discount", "Travel Time(Minute)",
			"Cash", "e-Ticket", "-", "Travel Time(Minute)",
			"Adult", "Elder", "Student", "Travel Time(Minute)"};


	/**
	 * "0" or "1", compared with StopInfo.goBack to keep the stops of one direction in single-route
	 * mode.
	 */
	String mDirection = "0";
	public final int IPAGE = 7;
	/**
	 * Keeps showADS from loading the ad again on each redraw.
	 */
	boolean bAdsShowed = false;
	/**
	 * Title without the "FULL" prefix; showStationMarker appends the boarding station to it.
	 */
	String mMainTitle = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mrtmap);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		bAdsShowed = false;

		Intent intent = getIntent();
		mLanguage = intent.getStringExtra("Language");  
		if(mLanguage == null) 
		{
			mLanguage = "Zh_tw";
		}

		// Read before any stop is gathered, because getAllMRTStopInfo measures distances from
		// mLat/mLog.
		LatLng currentLocation = getCurrentLocation();
		mLat = currentLocation.latitude;
		mLog = currentLocation.longitude;

		String routeId = intent.getStringExtra("RouteID");
		mrtLine = "";
		if(routeId != null)
		{

			// Requires a route id of at least three characters.
			mrtLine = routeId.substring(0, 3);
		}

		// An id of exactly three characters means the whole line; a longer one names a single
		// route.
		if(routeId != null && routeId.length() > 3)
		{
			mRouteId = routeId;
		}

		rgDirection = (RadioGroup) findViewById(R.id.radioMRTMapDirectionGroup);
		if((mRouteId == null) || mRouteId.isEmpty())
		{
			rgDirection.setVisibility(View.GONE);
		}
		else
		{
			// The listener is attached before check(), so the check itself fires showStation. That
			// call requests the map, and the later call at the end of onCreate then returns,
			// because mMap is not yet set.
			rgDirection.setOnCheckedChangeListener(clickRgDirection);
			rgDirection.check(R.id.radioMRTMapDirectionGo);
			rgDirection.setVisibility(View.VISIBLE);
			((RadioButton) findViewById(R.id.radioMRTMapDirectionGo)).setText(
					Translation.translation(mLanguage, "去程", "Go"));
			((RadioButton) findViewById(R.id.radioMRTMapDirectionBack)).setText(
					Translation.translation(mLanguage, "返程", "Back"));
		}

		rgGroup = (RadioGroup) findViewById(R.id.radioMRTMapGroup);
		// check() also fires clickRgGroup, so changeStation runs before the buttons below are
		// looked up. Its fare result is only drawn once mMap exists.
		rgGroup.setOnCheckedChangeListener(clickRgGroup);
		rgGroup.check(R.id.radioMRTMapTravel);


		btnShowRoute = (Button) findViewById(R.id.btnMRTMapShowRoute);
		btnShowRoute.setOnClickListener(clickShowRoute);

		btnNearbyBus = (Button) findViewById(R.id.btnMRTMapNearbyBus);
		btnNearbyBus.setOnClickListener(clickNearbyBus);

		btnNearbyBus.setText(Translation.translation(mLanguage, "附近公車", "Nearby Bus"));

		// Must follow the mrtLine assignment, because the label block is chosen from it.
		showRadioGroup();

		this.activity = this;
		this.context = this;

		String title = intent.getStringExtra("Title");
		if(title == null)
		{
			title = Translation.translation(mLanguage, "捷運","MRT");
		}

		if(title.startsWith("FULL"))
		{
			mMainTitle = title.substring(4);
			getActionBar().setTitle(mMainTitle);
		}
		else
		{
			mMainTitle = title;
			getActionBar().setTitle(mMainTitle);
		}

		// Without a route id this is the call that requests the map.
		showStation();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{	
		switch (item.getItemId())
		{
		case android.R.id.home:	
			finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Maps mrtLine to the start index of its label block and fills the four fare buttons from it.
	 * For example, "tam" gives index 4, so labels 4..7 are used. An unknown line keeps index 0.
	 * Only the "klr" block contains a "-", which hides the Discount button.
	 */
	public void showRadioGroup()
	{
		try
		{
			int index = 0;

			if(mrtLine.equals("tmr"))
			{
				index = 0;
			}
			else if(mrtLine.equals("tam"))
			{
				index = 4;
			}
			else if(mrtLine.equals("alr") || mrtLine.equals("tcr")  || mrtLine.equals("dlr"))
			{
				index = 16;
			}
			else if(mrtLine.equals("klr"))
			{
				index = 20;
			}
			else if(mrtLine.equals("kmr"))
			{
				index = 8;
			}
			else if(mrtLine.equals("tch"))
			{
				index = 12;
			}						
			else if(mrtLine.equals("smr"))
			{
				index = 24;
			}
		     					
			RadioButton radioBtn = (RadioButton) findViewById(R.id.radioMRTMapFareNormal);
			radioBtn.setText(Translation.translation(mLanguage, fareType[index],fareTypeEn[index]));
			if(fareType[index].equals("-"))
			{
				radioBtn.setVisibility(View.GONE);
			}
			radioBtn = (RadioButton) findViewById(R.id.radioMRTMapFareEasy);		
			radioBtn.setText(Translation.translation(mLanguage,  fareType[index+1],fareTypeEn[index+1]));
			if(fareType[index+1].equals("-"))
			{
				radioBtn.setVisibility(View.GONE);
			}
			radioBtn = (RadioButton) findViewById(R.id.radioMRTMapFareDiscount);		
			radioBtn.setText(Translation.translation(mLanguage, fareType[index+2],fareTypeEn[index+2]));
			if(fareType[index+2].equals("-"))
			{
				radioBtn.setVisibility(View.GONE);
			}
			radioBtn = (RadioButton) findViewById(R.id.radioMRTMapTravel);		
			radioBtn.setText(Translation.translation(mLanguage, fareType[index+3],fareTypeEn[index+3]));
			if(fareType[index+3].equals("-"))
			{
				radioBtn.setVisibility(View.GONE);
			}
		}
		catch(Exception e)
		{

		}
	}

	/**
	 * Adjusts the layout for the ad area, then loads the ad at most once if Config and the showads
	 * string allow it. Otherwise it hides both ad views. Failures are ignored so the map still
	 * shows.
	 */
	public void showADS()
	{
		try
		{
			ShowDetailInfo.adjustLayoutHeightForAds(this, this, (LinearLayout) findViewById(R.id.llAdviewText)); 
		}
		catch(Exception e)
		{
			
		}
		
		try
		{
			if((Config.isShowADS(IPAGE) && getResources().getString(R.string.showads).equals("1") && 
					Config.SHOWADS))
			{
				if(!bAdsShowed)
				{
					AdView adView = (AdView) this.findViewById(R.id.adView);
					adView.setVisibility(View.VISIBLE);
					AdRequest adRequest = Config.getAdRequest();
					adView.loadAd(adRequest);  
					bAdsShowed = true;
				}
			}
			else
			{
				try
				{
					((RelativeLayout) findViewById(R.id.rlAdviewText)).setVisibility(View.GONE);
				}
				catch(Exception e)
				{
					
				}
				AdView adView = (AdView) this.findViewById(R.id.adView);
				adView.setVisibility(View.GONE);
			}
		}
		catch(Exception ex)
		{
			
		}
	}

	/**
	 * Runs in two phases. The first call asks for the map and returns; onMapReady then calls back
	 * in. Later calls, from onMapReady or a direction change, reload the stops for the checked
	 * direction and fetch fares with a camera move.
	 */
	public void showStation()
	{
		try
		{
			if(!bMapInitialized)
			{
				// Obtain the SupportMapFragment and get notified when the map is ready to be used.
				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.mapmrt);
				// Triggers onMapReady later, which calls this method again once mMap is set.
				mapFragment.getMapAsync(this);
				bMapInitialized = true;
				return;
			}        	
		}
		catch(Exception e)
		{

		}

		try
		{
			if(mMap == null)
			{
				return;
			}
			
			// Any state other than Go checked, including nothing checked when the group is hidden,
			// gives "1". The value only matters in single-route mode.
			if(rgDirection.getCheckedRadioButtonId() == R.id.radioMRTMapDirectionGo)
			{
				mDirection = "0";
			}
			else
			{
				mDirection = "1";
			}

			getAllMRTStopInfo();
			GetMRTFareTask mrtFareTask = new GetMRTFareTask(
					mrtLine, mSrcStation, true);
			mrtFareTask.execute();

			showADS();
		}
		catch(Exception e)
		{

		}
	}

	/**
	 * Called once the map is ready: applies the map style and shows the stations.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		// A style from Config is tried first, and the bundled raw style is applied only when that
		// fails.
		boolean bSuccess = Config.setGMapStyleTry(mMap, "MRTMAPSTYLE");
		if(!bSuccess)
		{
			mMap.setMapStyle(
					MapStyleOptions.loadRawResourceStyle(
							this, R.raw.mrtmapstyle));
		}

		showStation();
	}

	/**
	 * Fills allStopInfo and picks the source station. In single-route mode the list is rebuilt
	 * from that route's stops in the current direction, and the first one becomes the source.
	 * Otherwise every route whose id starts with mrtLine is scanned, and the stop closest to
	 * mLat/mLog becomes the source.
	 */
	public void getAllMRTStopInfo()
	{
		try
		{
			StopInfo nearestStop = null;
			if((mRouteId != null) && !mRouteId.isEmpty())
			{
				allStopInfo = new ArrayList<StopInfo>();
				ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(mRouteId);
				for(StopInfo stopInfo : stopInfoList)
				{
					if(stopInfo.goBack.equals(mDirection))
					{
						allStopInfo.add(stopInfo);
					}
				}
				if(allStopInfo.size() > 0)
				{
					nearestStop = allStopInfo.get(0);
				}
			}
			else
			{
				HashSet<String> existedSet = new HashSet<String>();
				// Larger than any real distance, so the first stop checked always becomes the
				// first candidate.
				double nearestDistance = 1E30;
				for(String routeId : ReadBusInfoDB.allRouteIdList)
				{
					if(!routeId.startsWith(mrtLine))
					{
						continue;
					}
					ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
					for(StopInfo stopInfo : stopInfoList)
					{
						// A location shared by several routes is added once, keeping the entry
						// from the first route seen.
						if(existedSet.contains(stopInfo.stopLocationId))
						{
							continue;
						}

						existedSet.add(stopInfo.stopLocationId);
						double distance = GPSDistance.GetDistance(mLat, mLog, stopInfo.lat(), stopInfo.log());
						if(distance < nearestDistance)
						{
							nearestDistance = distance;
							nearestStop = stopInfo;
						}
						allStopInfo.add(stopInfo);				
					}
				}
			}
			
			if(nearestStop != null)
			{
				stopCenter = new LatLng(nearestStop.lat(), nearestStop.log());		
				mSrcStation = nearestStop.nameSrc();

				// For "tmr", text up to the first space is dropped, for example "X Y" becomes "Y".
				// A name with no space, or one starting with a space, is kept whole. The same
				// trimming appears wherever names are compared.
				if(mrtLine.equals("tmr"))
				{
					int pos = mSrcStation.indexOf(" ");
					if(pos > 0)
					{
						mSrcStation = mSrcStation.substring(pos+1);
					}
				}

				// Needs mSrcStation set, because the button lists that station's routes.
				showRouteButton();
			}
			else if((allStopInfo != null) && (allStopInfo.size() > 0))
			{
				// With no source station, the camera still centers on the first stop.
				stopCenter = new LatLng(allStopInfo.get(0).lat(), allStopInfo.get(0).log());		
			}

		}
		catch(Exception e)
		{
		
		}
	}

	/**
	 * Returns 0,0 when the tracker cannot get a location or throws. The simulated location from
	 * MainActivity replaces the real one when its flag is set. GPS is stopped after the single
	 * read.
	 */
	public LatLng getCurrentLocation()
	{
		double lat = 0d, log = 0d;
		try
		{
			GPSTracker gps = new GPSTracker(this,null);
			if(MainActivity.mUseSimulatedMyLocation)
			{
				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, 
						MainActivity.simulatedLog);
			}
			if(gps.canGetLocation()) 
			{
				lat = gps.getLatitude();
				log = gps.getLongitude();    
			}
			gps.stopUsingGPS();
		}
		catch(Exception ex)
		{

		}

		return new LatLng(lat, log);
	}

	/**
	 * Reduces one stop's fare entries to "first_second_third_time", whose fields line up with the
	 * fare buttons at positions 0..3. Returns "" when any field is missing. Entries are split on
	 * "_" and must have four fields "ticket_passenger_fare_time". For example, "kmr" entries
	 * "a_成人_30_12", "a_學生_24_12" and "a_孩童_15_12" give "30_24_15_12".
	 */
	public String getFareInfoFareAndTravelTime(ArrayList<String> fareInfoList)
	{

		try
		{
			String adultFare = "";
			String secondFare = "";
			String thirdFare = "";
			String travelTime = "";


			// These lines store entries already in final order. Only the first entry is used: it
			// is returned unchanged, or "" if it does not have four fields.
			if(mrtLine.equals("hkl") || mrtLine.equals("hkr") || mrtLine.equals("tmr") || mrtLine.equals("smr"))
			{
				for(int i = 0; i < fareInfoList.size(); i++)
				{	        			
					String[] fields = fareInfoList.get(0).split("_");
					if(fields.length != 4)
					{
						break;
					}
					return fields[0] + "_" + fields[1] + "_" + fields[2] + "_" + fields[3];
				}       		

				return "";
			}
			else if(mrtLine.equals("tch"))
			{
		        for(int i = 0; i < fareInfoList.size(); i++)
		        {
		        	String[] fields = fareInfoList.get(0).split("_");
					if(fields.length != 4)
					{
						break;
					}	        			
	        			
					// For "tch", the first three characters of the first field are dropped when it
					// is longer than three.
					if(fields[0].length() > 3)
					{
						fields[0] = fields[0].substring(3);
					}
		                   
		            return fields[0] + "_" + fields[1] + "_" + fields[2] + "_" + fields[3];
		        }
				return "";

			}
			else
			{		        		

				for(int i = 0; i < fareInfoList.size(); i++)
				{	        			
					if(mrtLine.equals("kmr"))
					{
						String[] fields = fareInfoList.get(i).split("_");
						if(fields.length != 4)
						{
							continue;
						}
						if(fields[1].equals("成人"))
						{
							adultFare = fields[2];
						}
						else if(fields[1].equals("學生"))
						{
							secondFare = fields[2];
						}
						else if(fields[1].equals("孩童"))
						{
							thirdFare = fields[2];
						}
						// The last matching entry sets the travel time.
						travelTime = fields[3];
					}

					if(mrtLine.equals("tam"))
					{
						String[] fields = fareInfoList.get(i).split("_");
						if(fields.length != 4)
						{
							continue;
						}
						if(fields[1].equals("成人"))
						{
							adultFare = fields[2];
						}
						else if(fields[1].equals("孩童"))
						{
							secondFare = fields[2];
						}
						else if(fields[1].equals("愛心"))
						{
							thirdFare = fields[2];
						}
						travelTime = fields[3];
					}

					if(mrtLine.equals("alr") || mrtLine.equals("tcr")  || mrtLine.equals("dlr"))
					{
						String[] fields = fareInfoList.get(i).split("_");
						if(fields.length != 4)
						{
							continue;
						}

						// Only entries whose ticket type is 單程票 count for these lines.
						if(!fields[0].equals("單程票"))
						{
							continue;
						}
						if(fields[1].equals("成人"))
						{
							adultFare = fields[2];
						}
						else if(fields[1].equals("敬老"))
						{
							secondFare = fields[2];
						}
						else if(fields[1].equals("愛心"))
						{
							thirdFare = fields[2];
						}
						travelTime = fields[3];
					}

					if(mrtLine.equals("klr"))
					{
						String[] fields = fareInfoList.get(i).split("_");
						if(fields.length != 4)
						{
							continue;
						}
						// Both orders matter here: the 單程票 adult entry writes "-" into the second
						// and third fields, so an e-ticket adult fare only survives if it comes
						// after that entry.
						if(fields[0].equals("單程票"))
						{
							if(fields[1].equals("成人"))
							{
								adultFare = fields[2];
								travelTime = fields[3];
								secondFare = "-";   
								thirdFare = "-";
							}
						}
						else
						{
							if(fields[0].contains("電子票"))
							{
								if(fields[1].equals("成人"))
								{
									secondFare = fields[2];
								}

							}
						}
					}
				}       		
			}

			// A line that matches no branch leaves the fields empty and falls through to "".
			if(!adultFare.isEmpty() && !secondFare.isEmpty() && !thirdFare.isEmpty() && !travelTime.isEmpty())
			{
				return adultFare + "_" + secondFare + "_" + thirdFare + "_" + travelTime;
			}		
		}
		catch(Exception e)
		{

		}        

		return "";
	}
	/**
	 * Clears the map and adds one marker per stop. Each marker is labelled with the field chosen
	 * by the fare group, for example the Travel button takes field 3 of the string from
	 * getFareInfoFareAndTravelTime. The source station gets the "here" icon and changes the action
	 * bar title. For "tch" a line is drawn through the stops, then the tap listener and the camera
	 * are set.
	 */
	public void showStationMarker(ArrayList<StopInfo> stopInfoList, boolean bMoveCamera, HashMap<String,ArrayList<String>> mrtFare)
	{
		try
		{
			if(mMap == null)
			{
				return;
			}
			int pos = 0;
			mMap.clear();

			int fareTypeId = rgGroup.getCheckedRadioButtonId();
			if(fareTypeId == R.id.radioMRTMapFareNormal)
			{
				pos = 0;
			}
			else if(fareTypeId == R.id.radioMRTMapFareEasy)
			{
				pos = 1;
			}
			else if(fareTypeId == R.id.radioMRTMapFareDiscount)
			{    			
				pos = 2;
			}
			else if(fareTypeId == R.id.radioMRTMapTravel)
			{   
				pos = 3;
			}

			TextView tvMRTMapHint = (TextView) findViewById(R.id.tvMRTMapHint);
			if(mrtLine.equals("tch"))
			{   
				tvMRTMapHint.setText(Translation.translation(mLanguage, "點車站名稱可設定票價起始站", "Click station to show bus fare"));
			}
			else if(pos == 3)
			{    			
				tvMRTMapHint.setText(Translation.translation(mLanguage, "點車站名稱可設定行車時間起始站", "Click station to set departure for travel time"));
			}
			else
			{    			
				tvMRTMapHint.setText(Translation.translation(mLanguage, "點車站名稱可設定票價起始站", "Click station to set departure for fare"));
			}

    				        	
			LatLng stopLocation = null;
			int seqnumber = 1;
			Drawable circleDrawable = getResources().getDrawable(R.drawable.circlebackgroundmrtstation);

			for(StopInfo stopInfo : stopInfoList)
			{  
				String fareInfo = "";
				try
				{
					// A null fare map throws here, and the inner catch leaves this stop's label
					// empty instead of aborting the loop.
					ArrayList<String> fareInfoList = mrtFare.get(stopInfo.stopId);
					if((fareInfoList != null) && (fareInfoList.size() > 0))
					{
						String farestr = getFareInfoFareAndTravelTime(fareInfoList);
						String[] fields = farestr.split("_");
						// An empty fare string splits into one field, so the label stays blank.
						if(fields.length == 4)  
						{
							fareInfo = fields[pos];
						}
					}

				}
				catch(Exception e)
				{				

				}

				double lat, lng;
				String stopName = stopInfo.name();
				String nameSrc = stopInfo.nameSrc();
				lat = stopInfo.lat();
				lng = stopInfo.log();


				MarkerOptions options = new MarkerOptions();
				stopLocation = new LatLng(lat, lng);
				options.position(stopLocation);

				if(mrtLine.equals("tmr"))
				{				
					int spacePos = stopName.indexOf(" ");
					if(spacePos > 0)
					{
						stopName = stopName.substring(spacePos+1);
					}							

					spacePos = nameSrc.indexOf(" ");
					if(spacePos > 0)
					{
						nameSrc = nameSrc.substring(spacePos+1);
					}
				}
				if(mrtLine.equals("tch"))
				{
					// "tch" stops are numbered from 1 in list order, for example "1. Name".
					stopName = seqnumber + ". " + stopName;
					seqnumber++;
				}

				IconGenerator iconFactory = new IconGenerator(context);
				iconFactory.setContentPadding(2, 0, 2, 0);
				iconFactory.setTextSize(16);
				if(mSrcStation.equals(nameSrc))
				{
					iconFactory.setTextColor(Color.parseColor("#a276eb"));
					iconFactory.setImageType(R.drawable.markerhere48);
					try
					{
						String subTitle = Translation.translation(mLanguage, "上車車站", "Get On")+ ":" + stopName;
						String newTitle = mMainTitle + " - " + subTitle;
						getActionBar().setTitle(newTitle);
					}
					catch(Exception e)
					{			
						
					}

				}
				else
				{
					iconFactory.setCircleTextBackground(circleDrawable);
					iconFactory.setCircleTextSize(20);
					iconFactory.setTextColor(Color.parseColor("#32001f"));
					iconFactory.setCircleText(fareInfo);
				}
				iconFactory.setBackground(null);
				options.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(stopName)));

				options.title("");
				// The snippet holds the trimmed name so that a tap can copy it straight into
				// mSrcStation.
				options.snippet(nameSrc); 
				Marker marker = mMap.addMarker(options);
				if(!mSrcStation.equals(nameSrc))
				{
					// Only ordinary markers get the 0.7 vertical anchor; the source marker keeps
					// the default anchor.
					marker.setAnchor(0.5f, 0.7f);
				}

			}

			if(mrtLine.equals("tch"))
			{
				ArrayList<LatLng> routePolyLine = new ArrayList<LatLng>();

				// The line follows list order, so allStopInfo must be in route order for "tch".
				for(int i = 0; i < stopInfoList.size(); i++)
				{
					LatLng pt = new LatLng(stopInfoList.get(i).lat(), stopInfoList.get(i).log());
					routePolyLine.add(pt);
				}

				PolylineOptions lineOptions = new PolylineOptions();
				lineOptions.addAll(routePolyLine);
				lineOptions.width(8);
				lineOptions.color(Color.parseColor("#55aabb"));
				
				mMap.addPolyline(lineOptions);
			}

			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
			{
				@Override
				public boolean onMarkerClick(Marker marker) 
				{
					try
					{
						if(marker != null)
						{
							mSrcStation = marker.getSnippet();
							changeStation();
						}
					}
					catch(Exception e)
					{
						
					}
					// Returning true consumes the tap, so the map does not add its default camera
					// move or info window.
					return true;
				}

			});
			// Camera moves happen only on full reloads; station and fare-type changes keep the
			// current view.
			if(bMoveCamera)
			{
				if(mrtLine.equals("tch"))
				{
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stopCenter,16f));  
				}
				else
				{
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stopCenter,13f));
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Refreshes the route button for the new source, then reloads fares without moving the camera.
	 */
	public void changeStation()
	{
		try
		{
			showRouteButton();
			GetMRTFareTask mrtFareTask = new GetMRTFareTask(
					mrtLine, mSrcStation, false);
			mrtFareTask.execute();
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Shows a list dialog with a colored custom title; tapping the title closes it. The dialog is
	 * kept in dialogRouteList so that the item listener can dismiss it.
	 */
	public void showListView(String title, ArrayList<String> dataList, AdapterView.OnItemClickListener listener)
	{
		try
		{
			// 建立對話盒物件
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			AdaptorStopScheduleChoiceOne dialogAdaptor = new AdaptorStopScheduleChoiceOne(
					activity, context, dataList, mLanguage);     
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			View eventListView = layoutInflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
			builder.setView(eventListView);
			ListView busNameList = (ListView) eventListView.findViewById(R.id.lvStopScheduleArrivalTimeList);
			busNameList.setAdapter(dialogAdaptor);
			busNameList.setOnItemClickListener(listener);

			LayoutInflater titleInflater = activity.getLayoutInflater();
			View customTitleView = titleInflater.inflate(R.layout.custom_title_busschedule, null);
			LinearLayout layoutCustomDialogTitle = (LinearLayout) customTitleView.findViewById(R.id.layoutCustomDialogTitle);
			layoutCustomDialogTitle.setBackgroundColor(Config.getTitleColor(context));

			TextView tvCustomTitle = (TextView) customTitleView.findViewById(R.id.tvCustomTitle);
			tvCustomTitle.setText(title);
			builder.setCustomTitle(customTitleView);    

			dialogRouteList =  builder.show();

			tvCustomTitle.setOnClickListener(new View.OnClickListener()
			{						
				@Override
				public void onClick(View v) 
				{
					dialogRouteList.dismiss();										
				}				
			});	
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Opens RouteStopActivity for the route. When a stop on that route matches mSrcStation, its
	 * coordinates are passed as "Lagitude"/"Logitude"; otherwise they are left out.
	 */
	public void showRoute(String routeId)
	{
		try
		{
			Intent intent = new Intent(context, RouteStopActivity.class); 
			intent.putExtra("RouteID", routeId);
			intent.putExtra("Language", mLanguage);  
			ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(routeId);
			StopInfo selectedStopInfo = null;
			for(StopInfo stopInfo : stopList)
			{
				String nameSrc = stopInfo.nameSrc();
				if(mrtLine.equals("tmr"))
				{  				
					int pos = nameSrc.indexOf(" ");
					if(pos > 0)
					{
						nameSrc = nameSrc.substring(pos+1);
					}
				}
				if(nameSrc.equals(mSrcStation))
				{
					selectedStopInfo = stopInfo;
					break;
				}
			}

			if(selectedStopInfo != null)
			{
				intent.putExtra("Lagitude", selectedStopInfo.lat());
				intent.putExtra("Logitude", selectedStopInfo.log());    
			}
			context.startActivity(intent);
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Gathers the distinct route ids of every stop in allStopInfo whose name equals stationName,
	 * then resolves them. Unknown ids are skipped. The HashSet leaves the order of the result
	 * unspecified, and the result is empty on no match or on error.
	 */
	public ArrayList<RouteInfo> getPossibleRoutes(String stationName)
	{
		ArrayList<RouteInfo> possibleRoutes = new ArrayList<RouteInfo>();
		try
		{
			HashSet<String> allRouteId = new HashSet<String>();		
			for(StopInfo stopInfo : allStopInfo)
			{
				String nameSrc = stopInfo.nameSrc();
				if(mrtLine.equals("tmr"))
				{				
					int pos = nameSrc.indexOf(" ");
					if(pos > 0)
					{
						nameSrc = nameSrc.substring(pos+1);
					}
				}
				
				if(nameSrc.equals(stationName))
				{
					allRouteId.add(stopInfo.routeId);
				}
			}			

			for(String routeId : allRouteId)
			{
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				if(routeInfo != null)
				{
					possibleRoutes.add(routeInfo);
				}
			}
		}
		catch(Exception e)
		{

		}  

		return possibleRoutes;
	}

	/**
	 * Returns the first stop in allStopInfo whose trimmed name matches, or null.
	 */
	public StopInfo getPossibleStopInfo(String stationName)
	{
		try
		{
			for(StopInfo stopInfo : allStopInfo)
			{
				String nameSrc = stopInfo.nameSrc();
				if(mrtLine.equals("tmr"))
				{				
					int pos = nameSrc.indexOf(" ");
					if(pos > 0)
					{
						nameSrc = nameSrc.substring(pos+1);
					}
				}
				
				if(nameSrc.equals(stationName))
				{
					return stopInfo;
				}
			}		
		}
		catch(Exception e)
		{

		}

		return null;
	}

	/**
	 * Builds the button text as HTML: each route name in its own color, separated by <br>, then
	 * the schedule label. For example, two routes give "R1<br>R2<br>View Schedule". The nearby-bus
	 * button shows only when the station resolves to a stop that isSupportNearbyBus accepts.
	 */
	public void showRouteButton()
	{
		try
		{    			
			ArrayList<RouteInfo> possibleRoutes = getPossibleRoutes(mSrcStation);    		    		
			StringBuilder builder = new StringBuilder();
			for(RouteInfo routeInfo : possibleRoutes)
			{
				if(!builder.toString().isEmpty())
				{
					builder.append("<br>");
				}
				String colorStr = "<font color=\"" + routeInfo.color + "\">";
				builder.append(colorStr + routeInfo.name + "</font>");
			}
			if(!builder.toString().isEmpty())
			{
				builder.append("<br>");
			}  

			builder.append(Translation.translation(mLanguage, "查詢發車時刻表", "View Schedule"));
			btnShowRoute.setText(Html.fromHtml(builder.toString()));  
			StopInfo stopInfo = getPossibleStopInfo(mSrcStation);
			if((stopInfo != null) && isSupportNearbyBus(stopInfo))
			{
				btnNearbyBus.setVisibility(View.VISIBLE);
			}
			else
			{
				btnNearbyBus.setVisibility(View.GONE);
			}
		}    	
		catch(Exception e)
		{

		}       
	}

	/**
	 * Filled on each Show Route tap; its positions must match the dialog rows read by
	 * clickSelectRouteName.
	 */
	ArrayList<RouteInfo> mClickedRouteList = new ArrayList<RouteInfo>();
	/**
	 * Uses the first configured city id: "any" and "twn" allow every stop, and other cities allow
	 * only their own line prefixes. An unlisted pairing or any exception gives false.
	 */
	public boolean isSupportNearbyBus(StopInfo stopInfo)
	{
		try
		{
			String cityCode = Config.cityId.get(0);
			String routePrefix;
			if(cityCode.equals("any") || cityCode.equals("twn"))
			{
				return true;
			}
			
			routePrefix = stopInfo.routeId.substring(0,3);		
			if(cityCode.equals("tpe") && 
					(routePrefix.equals("alr") || routePrefix.equals("tmr")  
					|| routePrefix.equals("dlr")))
			{
				return true;
			}
			if(cityCode.equals("tao") && routePrefix.equals("tam"))
			{
				return true;
			}
			if(cityCode.equals("tch") && routePrefix.equals("tcr"))
			{
				return true;
			}
			
			if(cityCode.equals("ksn"))
			{
				if(routePrefix.equals("kmr") || routePrefix.equals("klr"))
				{
					return true;
				}
			}
		}
		catch(Exception e)
		{
			
		}
		
		return false;
	}
	
	View.OnClickListener clickShowRoute = new View.OnClickListener() {

		public void onClick(View v) 
		{
			try
			{
				mClickedRouteList = getPossibleRoutes(mSrcStation);
				// A single route opens directly, several open a choice dialog, and none does
				// nothing.
				if(mClickedRouteList.size() == 1)
				{
					showRoute(mClickedRouteList.get(0).routeId);
				}
				else
				{
					ArrayList<String> routeNameList = new ArrayList<String>();
					for(RouteInfo routeInfo : mClickedRouteList)
					{
						routeNameList.add(routeInfo.name);
					}

					if(routeNameList.size() > 0)
					{
						showListView(Translation.translation(mLanguage, "請選擇路線",  "Select a Route"),
								routeNameList, clickSelectRouteName);
					}
				}
			}
			catch(Exception e)
			{
				
			}
		}
	};

	View.OnClickListener clickNearbyBus = new View.OnClickListener() {

		public void onClick(View v) 
		{
			try
			{    			
				StopInfo stopInfo = getPossibleStopInfo(mSrcStation);
				if(stopInfo == null)
				{
					return;
				}
				showOneStopActivity(stopInfo);
			}
			catch(Exception e)
			{
				
			}
		}
	};
	
	/**
	 * For stopId "TRAIN", the name is read from goBack and the coordinates from stopLocationId as
	 * "lat,lng". Stops within 250.0 of that point are found, and those on the stop's own route are
	 * dropped. If none remain, nothing opens. Slot 0 of the arrays is the current-location entry
	 * with 0,0 coordinates; slot 1 is the station.
	 */
	public void showOneStopActivity(StopInfo stopInfo)
	{
		try
		{
			String stopName;
			double lat, log;
			if(stopInfo.stopId.equals("TRAIN"))
			{
				stopName = stopInfo.goBack;
				lat = Double.parseDouble(stopInfo.stopLocationId.split(",")[0]);
				log = Double.parseDouble(stopInfo.stopLocationId.split(",")[1]);
			}
			else
			{
				stopName = stopInfo.name();
				lat = stopInfo.lat();
				log = stopInfo.log();
			}

			ArrayList<StopInfo> stopInfoList = Util.getTransferStopInfo(lat, log,
					250.0);

			ArrayList<StopInfo> stopShowInfoList = new ArrayList<StopInfo>();

			for(StopInfo sInfo : stopInfoList)
			{
				if(!sInfo.routeId.equals(stopInfo.routeId))
				{
					stopShowInfoList.add(sInfo);
				}
			}

			if(stopShowInfoList.isEmpty())
			{
				return;
			}

			Intent intent = new Intent(context, ShowOneStopActivity.class);

			String[] stopNameList = {Translation.translation("目前位置"), stopName};
			double[] latList = {0d,lat};
			double[] logList = {0d,log};
			intent.putExtra("StopInfoList", stopShowInfoList); 
			intent.putExtra("ShowTransferRoute", "1");
			intent.putExtra("Radius", 250.0);
			intent.putExtra("StopName", stopNameList);
			intent.putExtra("Lagitude", latList);
			intent.putExtra("Logitude", logList);
			intent.putExtra("Language", mLanguage);		
			context.startActivity(intent);
		}
		catch(Exception e)
		{
			
		}
	}

	AdapterView.OnItemClickListener clickSelectRouteName = new AdapterView.OnItemClickListener()  {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) 
		{
			try
			{
				dialogRouteList.dismiss();
				showRoute(mClickedRouteList.get(position).routeId);
			}
			catch(Exception e)
			{
				
			}
		}        	       
	};

	RadioGroup.OnCheckedChangeListener clickRgGroup = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// A new fare type needs a fresh string field per stop, so fares are reloaded and
			// redrawn without a camera move.
			changeStation();

		}
	};

	RadioGroup.OnCheckedChangeListener clickRgDirection = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// A new direction changes the stop list, so the full reload runs, camera move
			// included.
			showStation();

		}
	};

	/**
	 * Loads fares for one source station off the UI thread, then redraws every marker with them. The
	 * task's own progress dialog is shown for the whole load and dismissed before redrawing.
	 */
	private class GetMRTFareTask extends AsyncTask<String, Void,  HashMap<String,ArrayList<String>>> 
	{
		/**
		 * mCityCode receives mrtLine. mSrc is captured at creation, so a later change to
		 * mSrcStation does not affect this load.
		 */
		public String mCityCode, mSrc; 
		boolean mMoveCamera;
		ProgressDialog barProgressDialog;
		public GetMRTFareTask(String cityCode, String src, boolean bMoveCamera)
		{
			mCityCode = cityCode;
			mSrc = src;
			this.mMoveCamera = bMoveCamera;
		}
		@Override
        protected void onPreExecute() 
		{
			// Indeterminate dialog with a transparent window, using the custom progress_bar layout
			// as its content.
			barProgressDialog = ProgressDialog.show(MRTMapActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new 
					ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
        }		
		@Override
		protected HashMap<String,ArrayList<String>> doInBackground(String... params) {

			// Reads the activity's current mRouteId when it runs, not a copy taken at creation.
			return Cc.getMRTFare(mCityCode, mSrc, mRouteId);
		}

		@Override
		protected void onPostExecute(HashMap<String,ArrayList<String>> mrtFare) 
		{
			try
			{
				if(barProgressDialog != null)
				{
					if (barProgressDialog.isShowing()) 
					{
						barProgressDialog.dismiss();
					}	            
				}
			}
			catch(Exception e)
			{
				
			}
			// Draws whatever allStopInfo holds when the load finishes.
			showStationMarker(allStopInfo, mMoveCamera, mrtFare);
		}
	}
}

/*
 * Fetches GTFS-realtime trip-update and vehicle-position feeds for a table of agencies and turns
 * them into per-trip stop estimates, vehicle position lists and stop-to-vehicle maps. Each agency
 * is a triple in tripUpdateConfigs or vehicleConfigs that says how to open its feed. The load*Feed
 * methods parse the feed as protobuf or JSON and store it per agency under lock, and the get*Feed
 * and get*Json getters either load it inline or poll caches filled by the thread that
 * startDownload starts. getRealtimeEstimates picks one of three parsers by feed kind and flags,
 * and each one joins feed data with trip directions and scheduled stop times fetched through
 * DbClient. Nearly all state is static, so stopVehicles, the trip-direction cache and the enable
 * flags are shared by every caller and instance.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.google.protobuf.Descriptors;
import com.google.protobuf.TextFormat;
import com.google.transit.realtime.GtfsRealtime;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All feed logic is static and works on the shared fields below; an instance only carries
 * download-control flags and is handed to the download thread by startDownload.
 */
public class RealtimeFeedClient {

	public final static String byteOrderMark = "\ufeff";
	/**
	 * Besides printing traces, verbose raises every feed wait to 10000 ms and makes the loaders
	 * write each downloaded feed to the cache files below.
	 */
	public static boolean verbose = false;
	/**
	 * When set, the protobuf loaders and the JSON trip-update loader read the cache file written
	 * in verbose mode instead of the network; JSON vehicle feeds are still downloaded.
	 */
	public static boolean offlineMode = false;
	/**
	 * Cache file names are built by appending the three-letter agency code, e.g. tripUpdate.txt
	 * plus "den" gives tripUpdate.txtden.
	 */
	public static String tripUpdateCachePath = "tripUpdate.txt";
	public static String vehicleUpdateCachePath = "vehicleUpdate.txt";
	/**
	 * Both flags are cleared by startDownload when none of its requested feeds matches a
	 * configured agency of that kind, after which the matching getters and open*Stream methods
	 * return null.
	 */
	public static boolean tripUpdateEnabled = true;
	public static boolean vehicleUpdateEnabled = true;
	/**
	 * Longest time in milliseconds that the feed getters poll the caches before giving up; callers
	 * pass it as timeoutMs unless verbose is on.
	 */
	public static int defaultTimeoutMs = 10000;
	private final static String userAgent = "Mozilla/5.0";

	/**
	 * Stop key to set of vehicle numbers, keyed as agency + stop id + "_" + direction;
	 * getVehiclePositions and getBusLocations clear it, getVehicleList refills it for route
	 * queries, and main and runSampleQuery pass it on to getRealtimeEstimates.
	 */
	private static HashMap stopVehicles = new HashMap();
	private static HashMap tripDirectionCache = new HashMap();
	/**
	 * Guards the four per-agency feed caches below, which the loaders write and the getters read,
	 * possibly from different threads.
	 */
	private static Object lock = new Object();
	/**
	 * Agency code to the last parsed feed; entries are overwritten by each load and never removed,
	 * so a getter may return a feed from an earlier download.
	 */
	private static HashMap tripUpdateFeeds  = new HashMap();
	private static HashMap vehicleFeeds = new HashMap();
	private static HashMap tripUpdateJsons  = new HashMap();
	private static HashMap vehicleJsons = new HashMap();
	/**
	 * Set by startDownload and cleared by stop; while false, each getter loads its feed inline on
	 * the calling thread before polling the cache.
	 */
	private static boolean downloadStarted = false;

	/**
	 * stop polls until this is true or 2000 ms pass, so its initial true value lets stop return
	 * without waiting.
	 */
	static boolean downloadThreadTerminated = true;


	/**
	 * Agency code to an '@'-joined key list, filled from apiKeyList by loadApiKeys; pickApiKey
	 * reloads it on every call, so entries are added or replaced but never removed.
	 */
	public static HashMap apiKeys = new HashMap();
	/**
	 * Per-route maps from trip id to direction cached by getTripDirections, with
	 * tripDirectionTimes holding when each map was fetched.
	 */
	public static HashMap tripDirectionMaps = new HashMap();

	static HashMap tripDirectionTimes = new HashMap();

	/**
	 * Comma-separated entries of the form agency:key1@key2; loadApiKeys drops any entry that does
	 * not contain exactly one colon.
	 */
	public static String apiKeyList = "dbn:YOUR_NTA_KEY_1@YOUR_NTA_KEY_2@YOUR_NTA_KEY_3@YOUR_NTA_KEY_4@YOUR_NTA_KEY_5,mmi:YOUR_SWIFTLY_MIAMI_KEY@YOUR_SWIFTLY_KEY_2@YOUR_SWIFTLY_LAMETRO_KEY,ny2:YOUR_OBANYC_KEY_ALT@YOUR_OBANYC_KEY";
	/**
	 * "*" enables stop filling for every agency, and any other non-empty value enables it for each
	 * agency code it contains as a substring, on top of the fillstopupdate flag.
	 */
	public static String fillStopUpdateFilter = "";


	public static String[] tripUpdateConfigs =
	{
			// agency, "access type@url[@method[@header:value...][@-@connect-read-enabled]]", timezone offset or option flags

			"aus","1@"+UrlPrefixProvider.urlPrefix(1)+"data.texas.gov/download/rmk2-acnw/application%2Foctet-stream","-5",
			"atl","1@"+UrlPrefixProvider.urlPrefix(1)+"gtfs-rt.itsmarta.com/TMGTFSRealTimeWebService/tripupdate/tripupdates.pb","skippeddirection",
			"pt2","1@"+UrlPrefixProvider.urlPrefix(1)+"developer.trimet.org/ws/V1/TripUpdate?appID=YOUR_TRIMET_APP_ID" , "usedelay",
			"hou","2@"+UrlPrefixProvider.urlPrefix(1)+"api.ridemetro.org/GtfsRealtime/TripUpdates@GET@Ocp-Apim-Subscription-Key:YOUR_RIDEMETRO_KEY","-5",
			"nyc","1@"+UrlPrefixProvider.urlPrefix(1)+"gtfsrt.prod.obanyc.com/tripUpdates?key=YOUR_OBANYC_KEY","-4",
			"wel","2@"+UrlPrefixProvider.urlPrefix(1)+"api.opendata.metlink.org.nz/v1/gtfs-rt/tripupdates@GET@x-api-key:YOUR_METLINK_KEY","13",
			"vcv","2@"+UrlPrefixProvider.urlPrefix(1)+"gtfs.translink.ca/v2/gtfsrealtime?apikey=YOUR_TRANSLINK_KEY@GET","-7",
			"bos","2@"+UrlPrefixProvider.urlPrefix(1)+"cdn.mbta.com/realtime/TripUpdates.pb@GET","-4",
			"den","2@"+UrlPrefixProvider.urlPrefix(1)+"cdn.rtd-denver.com/raw/upload/open_spatial_data/gtfs-rt/TripUpdate.pb@GET","-6",
			"twc","2@"+UrlPrefixProvider.urlPrefix(1)+"svc.metrotransit.org/mtgtfs/tripupdates.pb@GET","-5",
			"wd2","2@"+UrlPrefixProvider.urlPrefix(1)+"api.wmata.com/gtfs/bus-gtfsrt-tripupdates.pb@GET@api_key:YOUR_WMATA_KEY","-4",
			"wt2","2@"+UrlPrefixProvider.urlPrefix(1)+"api.wmata.com/gtfs/rail-gtfsrt-tripupdates.pb@GET@api_key:YOUR_WMATA_KEY","-4",
			"yrt","2@"+UrlPrefixProvider.urlPrefix(1)+"rtu.york.ca/gtfsrealtime/TripUpdates@GET","-4",
			"sde","2@"+UrlPrefixProvider.urlPrefix(1)+"realtime.sdmts.com/api/api/gtfs_realtime/trip-updates-for-agency/MTS.pb?key=YOUR_SDMTS_KEY@GET@-@1000-8000-1","-4",
			"mmi","2@"+UrlPrefixProvider.urlPrefix(1)+"api.goswift.ly/real-time/miami/gtfs-rt-trip-updates@GET@Authorization:YOUR_SWIFTLY_MIAMI_KEY","-4",
			"rom","1@"+UrlPrefixProvider.urlPrefix(1)+"romamobilita.it/sites/default/files/rome_rtgtfs_trip_updates_feed.pb","-4",
			"dbn","2@"+UrlPrefixProvider.urlPrefix(1)+"api.nationaltransport.ie/gtfsr/v2/TripUpdates@GET@x-api-key:YOUR_NTA_KEY_2","usedelay@id",
			"pho","1@"+UrlPrefixProvider.urlPrefix(1)+"app.mecatran.com/utw/ws/gtfsfeed/realtime/valleymetro?apiKey=YOUR_MECATRAN_KEY","-4",
			"kic","1@"+UrlPrefixProvider.urlPrefix(1)+"s3.amazonaws.com/kcm-alerts-realtime-prod/tripupdates.pb","1",
			"com","1@"+UrlPrefixProvider.urlPrefix(1)+"s3.amazonaws.com/commtrans-realtime-prod/tripupdates.pb","29",
			"hel","1@"+UrlPrefixProvider.urlPrefix(1)+"realtime.hsl.fi/realtime/trip-updates/v2/hsl","-4",
			"mar","2@"+UrlPrefixProvider.urlPrefix(1)+"api.goswift.ly/real-time/mta-maryland/gtfs-rt-trip-updates@GET@Authorization:YOUR_SWIFTLY_MARYLAND_KEY","-4",
			"las","1@"+UrlPrefixProvider.urlPrefix(1)+"rtcws.rtcsnv.com/gtfrt/tripUpdates.pb","id@usedelay",
			"dal","1@"+UrlPrefixProvider.urlPrefix(1)+"www.ridedart.com/gtfs/real-time/feed","-4",
			"pra","1@"+UrlPrefixProvider.urlPrefix(1)+"api.golemio.cz/v2/vehiclepositions/gtfsrt/trip_updates.pb","usedelay",
			"bud","1@"+UrlPrefixProvider.urlPrefix(1)+"go.bkk.hu/api/query/v1/ws/gtfs-rt/full/TripUpdates.pb?key=YOUR_BKK_KEY","trustall@licensep",
			"sfr","1@"+UrlPrefixProvider.urlPrefix(1)+"api.511.org/transit/tripupdates?api_key=YOUR_511_KEY&agency=RG","-4",
			"lab","2@"+UrlPrefixProvider.urlPrefix(1)+"api.goswift.ly/real-time/lametro/gtfs-rt-trip-updates@GET@Authorization:YOUR_SWIFTLY_LAMETRO_KEY","-4",
			"ny2","1@"+UrlPrefixProvider.urlPrefix(1)+"gtfsrt.prod.obanyc.com/tripUpdates?key=YOUR_OBANYC_KEY","-4",
	};

	/**
	 * Same triple layout as tripUpdateConfigs; the third field is null or "id", which
	 * usesVehicleId and usesLicensePlate read, and getFeedTimezoneHour never looks here.
	 */
	public static String[] vehicleConfigs =
			{
					"aus","1@"+UrlPrefixProvider.urlPrefix(1)+"data.texas.gov/download/eiei-9rpf/application%2Foctet-stream",null,
					"atl","1@"+UrlPrefixProvider.urlPrefix(1)+"gtfs-rt.itsmarta.com/TMGTFSRealTimeWebService/vehicle/vehiclepositions.pb",null,
					"pt2","1@"+UrlPrefixProvider.urlPrefix(1)+"developer.trimet.org/ws/V1/VehiclePositions?appID=YOUR_TRIMET_APP_ID","id",
					"nyc","1@"+UrlPrefixProvider.urlPrefix(1)+"gtfsrt.prod.obanyc.com/vehiclePositions?key=YOUR_OBANYC_KEY",null,
					"wel","2@"+UrlPrefixProvider.urlPrefix(1)+"api.opendata.metlink.org.nz/v1/gtfs-rt/vehiclepositions@GET@x-api-key:YOUR_METLINK_KEY",null,
					"vcv","2@"+UrlPrefixProvider.urlPrefix(1)+"gtfs.translink.ca/v2/gtfsposition?apikey=YOUR_TRANSLINK_KEY@GET",null,
					"bos","2@"+UrlPrefixProvider.urlPrefix(1)+"cdn.mbta.com/realtime/VehiclePositions.pb@GET",null,
					"den","2@"+UrlPrefixProvider.urlPrefix(1)+"cdn.rtd-denver.com/raw/upload/open_spatial_data/gtfs-rt/VehiclePosition.pb@GET",null,
					"twc","2@"+UrlPrefixProvider.urlPrefix(1)+"svc.metrotransit.org/mtgtfs/vehiclepositions.pb@GET",null,
					"wd2","2@"+UrlPrefixProvider.urlPrefix(1)+"api.wmata.com/gtfs/bus-gtfsrt-vehiclepositions.pb@GET@api_key:YOUR_WMATA_KEY",null,
					"wt2","2@"+UrlPrefixProvider.urlPrefix(1)+"api.wmata.com/gtfs/rail-gtfsrt-vehiclepositions.pb@GET@api_key:YOUR_WMATA_KEY",null,
					"yrt","2@"+UrlPrefixProvider.urlPrefix(1)+"rtu.york.ca/gtfsrealtime/VehiclePositions@GET","id",
					"sde","2@"+UrlPrefixProvider.urlPrefix(1)+"realtime.sdmts.com/api/api/gtfs_realtime/vehicle-positions-for-agency/MTS.pb?key=YOUR_SDMTS_KEY@GET@-@1000-8000-1","id",
					"mmi","2@"+UrlPrefixProvider.urlPrefix(1)+"api.goswift.ly/real-time/miami/gtfs-rt-vehicle-positions@GET@Authorization:YOUR_SWIFTLY_MIAMI_KEY",null,
					"rom","1@"+UrlPrefixProvider.urlPrefix(1)+"romamobilita.it/sites/default/files/rome_rtgtfs_vehicle_positions_feed.pb",null,
					"pho","1@"+UrlPrefixProvider.urlPrefix(1)+"app.mecatran.com/utw/ws/gtfsfeed/vehicles/valleymetro?apiKey=YOUR_MECATRAN_KEY","id",
					"kic","1@"+UrlPrefixProvider.urlPrefix(1)+"s3.amazonaws.com/kcm-alerts-realtime-prod/vehiclepositions.pb",null,
					"com","1@"+UrlPrefixProvider.urlPrefix(1)+"s3.amazonaws.com/commtrans-realtime-prod/vehiclepositions.pb",null,
					"hel","1@"+UrlPrefixProvider.urlPrefix(1)+"realtime.hsl.fi/realtime/vehicle-positions/v2/hsl",null,
					"mar","2@"+UrlPrefixProvider.urlPrefix(1)+"api.goswift.ly/real-time/mta-maryland/gtfs-rt-vehicle-positions@GET@Authorization:YOUR_SWIFTLY_MARYLAND_KEY","id",
					"dal","1@"+UrlPrefixProvider.urlPrefix(1)+"www.ridedart.com/gtfs/real-time/vehicle-positions",null,
					"pra","1@"+UrlPrefixProvider.urlPrefix(1)+"api.golemio.cz/v2/vehiclepositions/gtfsrt/vehicle_positions.pb",null,
					"bud","1@"+UrlPrefixProvider.urlPrefix(1)+"go.bkk.hu/api/query/v1/ws/gtfs-rt/full/VehiclePositions.pb?key=YOUR_BKK_KEY",null,
					"dbn","2@"+UrlPrefixProvider.urlPrefix(1)+"api.nationaltransport.ie/gtfsr/v2/Vehicles@GET@x-api-key:YOUR_NTA_KEY_2",null,
					"sfr","1@"+UrlPrefixProvider.urlPrefix(1)+"api.511.org/transit/vehiclepositions?api_key=YOUR_511_KEY&agency=RG",null,
					"lab","2@"+UrlPrefixProvider.urlPrefix(1)+"api.goswift.ly/real-time/lametro/gtfs-rt-vehicle-positions@GET@Authorization:YOUR_SWIFTLY_LAMETRO_KEY",null,
					"ny2","1@"+UrlPrefixProvider.urlPrefix(1)+"gtfsrt.prod.obanyc.com/vehiclePositions?key=YOUR_OBANYC_KEY",null,
			};

	public boolean initialized = false;

	boolean stopRequested = false;

	boolean dataReady = false;

	/**
	 * Returns the three '-'-separated parts of the fifth '@' item, e.g. "1000-8000-1" gives
	 * {"1000","8000","1"}; an unknown agency, fewer than five items or a fifth item without
	 * exactly three parts gives null. type 1 selects vehicleConfigs, any other value
	 * tripUpdateConfigs.
	 */
	public static String[] getFeedTimeouts(String id,int type)
	{
		String in = getFeedConfig(id,type);
		if(in == null)
			return null;
		String[] items = in.split("@");
		if(items.length >= 5)
		{
			String str = items[4];
			items =  str.split("-");
			if(items.length != 3)
				return null;
			return items;
		}
		else
			return null;

	}

	/**
	 * Builds positions from the JSON vehicle feed of the agency in the first three characters and
	 * keeps only vehicles whose trip appears in the route's trip-direction map, so the route
	 * filter comes entirely from getTripDirections. Speed is reported as 0.0 and the direction
	 * comes from that map, defaulting to 0; stopVehicles is cleared but not refilled here.
	 */
	public static ArrayList getBusLocations(String feedId,HashMap tripToVehicleMap)
	{
		String agency = feedId.substring(0, 3);
		String routeid = feedId.substring(3);
		routeid = routeid.replace("MTA NYCT_", "");
		routeid = routeid.replace("MTABC_", "");
		stopVehicles.clear();
		ArrayList list = new ArrayList();

		try {
			int timeout = defaultTimeoutMs;
			if(verbose)
			{
				timeout = 10000;
			}	
			// The fetch is keyed by agency only, so the whole agency feed is scanned and filtered
			// trip by trip.
			JSONObject json = getVehicleJson(feedId.substring(0, 3),timeout);
			if(json == null)
				return list;
			HashMap tripDirections = getTripDirections(feedId);

			JSONArray entityArray = json.getJSONArray("entity");
			int i=0;
			for(i=0;i < entityArray.length();i++)
			{
				try
				{
					JSONObject entry = entityArray.getJSONObject(i);
					JSONObject vehicle = entry.getJSONObject("vehicle");
					String tripId = vehicle.getJSONObject("trip").getString("trip_id");
					// Trips missing from the route's direction map belong to other routes and are
					// skipped; an entity lacking trip, position, bearing or vehicle id throws and
					// is dropped by the catch below.
					if(!tripDirections.containsKey(tripId))
						continue;
					double lat = vehicle.getJSONObject("position").getDouble("latitude");
					double lon = vehicle.getJSONObject("position").getDouble("longitude");
					double bearing = vehicle.getJSONObject("position").getDouble("bearing");
					String vehicleid = vehicle.getJSONObject("vehicle").getString("id");

					// The bearing is truncated toward zero, e.g. 271.8 becomes 271.
					int degree = (int)bearing;
					String dstr =  (String)tripDirections.get(tripId);
					if(dstr == null)
						dstr = "0";
					int direction = Integer.parseInt(dstr);
					try
					{
						BusLocationInfo info = new BusLocationInfo(vehicleid,lat,lon,direction,""+0.0,""+degree,tripId);
						info.routeId = feedId;
						list.add(info);
						// Only vehicles with a non-empty id are recorded against their trip.
						if(tripToVehicleMap != null)
						{
							if(!vehicleid.isEmpty())
								tripToVehicleMap.put(tripId,vehicleid);
						}
					}
					catch(Exception e2)
					{}
				}
				catch(Exception e)
				{
				}

			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return list;

	}


	/**
	 * Handles usedelay protobuf feeds in two passes. The first records each stop update of the
	 * route's trips as "stop_delaySeconds" or "stop_offsetMinutes", with the vehicle appended on
	 * the first update. The second fetches scheduled stop lists for those trips, stores offsets
	 * directly and spreads each delay onto the matched stop and every later one. The result maps
	 * trip id to a map from "stopId_direction" to minutes below 120 or a clock time.
	 */
	public static HashMap getTripStopOffsets(String routeId,HashMap stopVehicleMap,int timezoneHour,HashMap tripVehicleMap) {


		HashMap estimates = new HashMap();

		String routeid = routeId.substring(3);
		String agency = routeId.substring(0, 3);

		try
		{
			HashMap tripDirections = getTripDirections(routeId);
			int timeout = defaultTimeoutMs;

			if(verbose)
			{
				timeout = 10000;
			}
			// Keyed by agency: the whole agency feed is fetched, and route filtering relies on the
			// trip-direction map.
			GtfsRealtime.FeedMessage feed = getTripUpdateFeed(routeId.substring(0, 3),timeout);

			if(feed == null)
				return estimates;

			Iterator entityiter = feed.getEntityList().iterator(); 
			ArrayList tripList = new ArrayList();
			HashMap tripStopOffsets = new HashMap();

			while(entityiter.hasNext())
			{
				com.google.transit.realtime.GtfsRealtime.FeedEntity entity = (com.google.transit.realtime.GtfsRealtime.FeedEntity)entityiter.next();
				try
				{
					com.google.transit.realtime.GtfsRealtime.TripUpdate update = entity.getTripUpdate();
					// An update without its own timestamp uses the feed header time as its
					// reference for offset minutes.
					long thisTimeStamp = update.getTimestamp();
					if(thisTimeStamp == 0)
						thisTimeStamp = feed.getHeader().getTimestamp();
					com.google.transit.realtime.GtfsRealtime.TripDescriptor trip = update.getTrip();
					String tripId = trip.getTripId();
					if(!tripDirections.containsKey(tripId))
						continue;

					// Vehicle number priority: licence plate for licensep agencies, id for id
					// agencies, then label, then plate; it stays empty when the update carries no
					// vehicle.
					boolean hasVeh =  update.hasVehicle();
					String vehicleno = "";
					if(hasVeh == true)
					{
						com.google.transit.realtime.GtfsRealtime.VehicleDescriptor vdescriptor = update.getVehicle();
						if(usesLicensePlate(agency) && vdescriptor.hasLicensePlate())
						{
							vehicleno = vdescriptor.getLicensePlate();
						}
						else if(usesVehicleId(agency) && vdescriptor.hasId())
						{
							vehicleno = vdescriptor.getId();

						}
						else if(vdescriptor.hasLabel())
						{
							vehicleno = vdescriptor.getLabel();
						}
						else if(vdescriptor.hasLicensePlate())
						{
							vehicleno = vdescriptor.getLicensePlate();
						}
					}

					try
					{

						if(verbose)
							System.out.println("TripId: " + tripId + ", Vehicle: " + vehicleno);
						int cnt = update.getStopTimeUpdateCount();
						for(int i=0;i<cnt;i++)
						{
							com.google.transit.realtime.GtfsRealtime.TripUpdate.StopTimeUpdate stopupdateinfo = update.getStopTimeUpdate(i);

							String stopid = stopupdateinfo.getStopId();
							// Updates identified only by stop sequence get an id of the form
							// "SEQ<n>", which the second pass matches against schedule sequence
							// numbers instead of stop ids.
							if(stopid.isEmpty() && stopupdateinfo.hasStopSequence())
							{
								stopid = "SEQ" + stopupdateinfo.getStopSequence();
							}
							try
							{
								com.google.transit.realtime.GtfsRealtime.TripUpdate.StopTimeEvent stopTimeEvent = null;
								// Arrival is preferred over departure; an update with neither
								// leaves stopTimeEvent null and is dropped by the surrounding
								// catch.
								if(stopupdateinfo.hasArrival())
									stopTimeEvent = stopupdateinfo.getArrival();
								else if(stopupdateinfo.hasDeparture())
									stopTimeEvent = stopupdateinfo.getDeparture();

								// A delay takes precedence over an absolute time in the same
								// event.
								if(stopTimeEvent.hasDelay())
								{
									int offsetFromNow = stopTimeEvent.getDelay();
									// tripList gets one entry per stored update, so a trip appears
									// as often as it has usable updates, and fetchTripStopTimes
									// receives the list as is.
									tripList.add(tripId);
									if(tripVehicleMap != null && !vehicleno.isEmpty())
									{
										tripVehicleMap.put(tripId, vehicleno);
									}
									ArrayList list = (ArrayList)tripStopOffsets.get(tripId);
									if(list == null)
									{
										list = new ArrayList();
										// Only the first stop update of a trip carries the
										// vehicle, so the second pass registers the vehicle at one
										// stop per trip.
										if(i==0 && !vehicleno.isEmpty())
											list.add(stopid + "_" + offsetFromNow + "_" + vehicleno); //stopid_delay_vehicle
										else
											list.add(stopid + "_" + offsetFromNow); //stopid_delay
										tripStopOffsets.put(tripId,list);
									}
									else
									{
										if(i==0 && !vehicleno.isEmpty())
											list.add(stopid + "_" + offsetFromNow + "_" + vehicleno); //stopid_delay_vehicle
										else
											list.add(stopid + "_" + offsetFromNow); //stopid_delay
									}

								}
								else
								{
									// Events with neither delay nor time add nothing.
									if(!stopTimeEvent.hasTime())
										continue;

									try
									{

										SimpleDateFormat sdFrom = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
										sdFrom.setTimeZone(TimeZone.getTimeZone("UTC"));
										Date baseDate = sdFrom.parse("1970 01 01 00:00:00");
										GtfsRealtime.FeedHeader header = feed.getHeader();
										long ts = header.getTimestamp() + timezoneHour*3600;
										Date updateTime = new Date(ts*1000 + baseDate.getTime());

										long curTs = header.getTimestamp();

										long arrivetime = stopTimeEvent.getTime();
										if(arrivetime == 0)
											continue;

										// The cast applies before the division, and the result is
										// minutes. Example: 1,000,600 - 1,000,000
										// gives 10.
										int minutesFromNow = (int)(arrivetime-thisTimeStamp)/60;

										long totalTs = (thisTimeStamp + timezoneHour*3600);
										long totalSeconds = totalTs*1000;
										long dd = totalSeconds + baseDate.getTime();
										Date thisTime = new Date(dd);

										arrivetime += timezoneHour*3600;

										long arriveTotalsec = arrivetime*1000;
										long arrivedd = baseDate.getTime() + arriveTotalsec;
										Date arrivetimedt = new Date(arrivedd);
										String arriveTime = sdFrom.format(arrivetimedt).substring(11,16);
										// Arrivals before the entity timestamp are skipped, so
										// only zero or positive minute offsets are stored.
										if(minutesFromNow < 0)
											continue;
										String strs = "" + minutesFromNow;

										tripList.add(tripId);
										ArrayList list = (ArrayList)tripStopOffsets.get(tripId);
										if(list == null)
										{
											list = new ArrayList();
											if(i==0 && !vehicleno.isEmpty())
												list.add(stopid + "_offset" + strs + "_" + vehicleno); //stopid_offsetMinutes_vehicle
											else
												list.add(stopid + "_offset" + strs); //stopid_offsetMinutes
											tripStopOffsets.put(tripId,list);
										}
										else
										{
											if(i==0 && !vehicleno.isEmpty())
												list.add(stopid + "_offset" + strs + "_" + vehicleno); //stopid_offsetMinutes_vehicle
											else
												list.add(stopid + "_offset" + strs); //stopid_offsetMinutes
										}			

									}
									catch(Exception e6)
									{}
								}
							}
							catch(Exception e5)
							{}
						}
					}
					catch(Exception e2)
					{}
				}
				catch(Exception e)
				{
				}
			}


			// Only trips that produced at least one entry are requested; a trip the reply has no
			// row for gets no estimates.
			HashMap stopTimeMap = fetchTripStopTimes(routeId,tripList);
			RouteInfo info = null;
			ArrayList stopInfos = null;
			if(verbose)
			{
				info		= ReadBusInfoDB.getRouteInfo(routeId);
				if(info != null)
				{
					System.out.println(info.name + " " + info.routeId);
					stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);

				}

			}

			Iterator tripIter = stopTimeMap.keySet().iterator(); 
			while(tripIter.hasNext())
			{
				String tripId = (String)tripIter.next();
				// stopTimeMap keys come from tripList, so each should have an entry list; the
				// check guards the lookup.
				ArrayList stopOffsetList = (ArrayList)tripStopOffsets.get(tripId);
				if(stopOffsetList == null)
					continue;
				HashMap tripEstimates = new HashMap();
				HashMap estimatesMap = new HashMap();

				// each stop entry is "sequence*scheduledTime*stopId"
				String[] stopTimes = ((String)stopTimeMap.get(tripId)).split(",");
				// A row reads "direction,stops", e.g. "1,3*07:15*A1@4*07:20*B2" gives direction 1
				// and two stop entries.
				String direction = stopTimes[0];
				String stopList = stopTimes[1];
				String[] seqStopList = stopList.split("@");
				String[] scheduleTimes = new String[seqStopList.length];
				String[] stopNames = new String[seqStopList.length];
				int[] stopSeq = new int[seqStopList.length];
				// stopSeq falls back to the entry position counted from 1 when the first field is
				// not an integer.
				int sequenceStart = 1;
				int i=0;
				for(i=0;i<seqStopList.length;i++)
				{
					String[] sitems = seqStopList[i].split("\\*");
					scheduleTimes[i] = sitems[1];
					stopNames[i] = sitems[2] + "_" + direction;
					stopSeq[i] = sequenceStart++;

					try
					{	
						stopSeq[i] = Integer.parseInt(sitems[0]);
					}
					catch(Exception e2)
					{}

				}

				int j=0;
				for(j=0;j<stopOffsetList.size();j++)
				{
					String stopOffset = (String)stopOffsetList.get(j);
					// String.split drops trailing empty strings and splits on every '_', so stop
					// ids are expected to have no underscores; an entry without a vehicle yields
					// two items.
					String[] items = stopOffset.split("_");
					String currentStopId= items[0];

					Integer delay = 0;
					String offsetDelay = "";
					// Offset entries carry minutes computed in the first pass, while delay entries
					// carry seconds.
					if(items[1].startsWith("offset"))
					{
						offsetDelay = items[1].substring(6);	
					}
					else
						delay = Integer.parseInt(items[1]);

					String vehicleno = "";
					if(items.length > 2)
						vehicleno = items[2];

					currentStopId = currentStopId + "_" +  direction;
					// SEQ entries are not registered because their key is not a real stop id.
					if(!vehicleno.isEmpty() && !currentStopId.startsWith("SEQ"))
					{
						HashSet vehicles = (HashSet) stopVehicleMap.get(agency + currentStopId);
						if(vehicles == null)
						{
							vehicles = new HashSet();
							vehicles.add(vehicleno);
							stopVehicleMap.put(agency + currentStopId, vehicles);
						}
						else
						{
							vehicles.add(vehicleno);
						}
					}

					// Offset entries are stored as final minute values and skip the schedule
					// matching.
					if(!offsetDelay.isEmpty())
					{
						tripEstimates.put(currentStopId,offsetDelay);
						continue;
					}

					// Once bFind turns true it stays true for the rest of the schedule, so the
					// matched stop and every stop after it get scheduled time plus the delay,
					// while earlier stops get nothing from this update.
					boolean bFind = false;
					for(i=0;i<seqStopList.length;i++)
					{
						// The delay is passed in whole minutes by integer division, e.g. 150 s
						// gives 2 and -90 s gives -1.
						String realEstimate = ArrivalQueryParams.addMinutes(scheduleTimes[i],delay/60);
						String stopName = stopNames[i];
						int seq = stopSeq[i];

						if(currentStopId.equals(stopName))
						{
							bFind = true;
						}
						else if(currentStopId.startsWith("SEQ"))
						{
							// For "SEQ7_0" this parses 7 and compares it with the schedule's
							// sequence number.
							int seqindex = Integer.parseInt(currentStopId.split("_")[0].substring(3));
							if(seqindex == seq)
								bFind = true;

						}
						if(bFind)
						{
							estimatesMap.put(stopName,realEstimate);
						}

					}
				}

				// Builds "GMT+5", or for a negative offset "GMT-5", so the id never reads
				// "GMT+-5".
				TimeZone timeZone = TimeZone.getTimeZone("GMT+" + timezoneHour);
				if(timezoneHour < 0)
					timeZone = TimeZone.getTimeZone("GMT-" + -timezoneHour);

				Set keys = estimatesMap.keySet();

				for(String stopName : (Set<String>)keys)
				{
					String resultEst = (String)estimatesMap.get(stopName);
					// The current wall-clock time in the feed's zone is the reference for every
					// estimate of the trip.
					Calendar calendar = Calendar.getInstance(timeZone);

					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					if (hour <= 3) {    // early-morning hours continue the previous service day
						hour += 24;
					}

					// SimpleDateFormat is lenient by default, so an hour such as 25 parses as 01
					// of the following day.
					String textHour = String.format("%02d", hour);
					String textDepartureTime =  textHour + ":" + String.format("%02d", calendar.get(Calendar.MINUTE));

					// The date part comes from the JVM default time zone, unlike the hour and
					// minute above, which use the feed's zone.
					Date nowDate = new Date();
					String today = "" + String.format("%04d", nowDate.getYear()+1900) + "/" + String.format("%02d", nowDate.getMonth()+1) + "/" + String.format("%02d", nowDate.getDate());

					SimpleDateFormat sdt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

					Date aDate = sdt.parse(today + " " + resultEst + ":00");

					Date bDate = sdt.parse(today + " " + textDepartureTime + ":00");

					int minutesFromNow = TimeDifference.minutesBetween(aDate,bDate);


					// Zero to 119 minutes becomes a plain minute count, 120 or more keeps the
					// HH:mm estimate, and a negative result leaves the stop out.
					if(minutesFromNow >= 0 && minutesFromNow < 120)
					{
						resultEst = "" + minutesFromNow;
						tripEstimates.put(stopName,resultEst);
					}
					else if(minutesFromNow >= 120)
					{
						tripEstimates.put(stopName,resultEst);
					}
				}
				if(verbose)
					System.out.println("Put tripid: " + tripId);
				estimates.put(tripId,tripEstimates);


			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(verbose)
			System.out.println("Final tripset: " + estimates.keySet());

		return estimates;
	}
	/**
	 * Handles JSON trip-update feeds, the agencies isJsonFeed reports. It collects
	 * "stop_delaySeconds_vehicle" entries per trip of the route, fetches the scheduled stop lists,
	 * applies each delay to the matched stop and all later ones, and converts the results as
	 * getTripStopOffsets does. Stop sequences are not handled here.
	 */
	public static HashMap getTripStopDelays(String feedId,HashMap stopVehicleMap,int timezoneHour,HashMap tripVehicleMap) {


		HashMap estimates = new HashMap();

		String routeid = feedId.substring(3);
		String agency = feedId.substring(0, 3);

		try {
			HashMap tripDirections = getTripDirections(feedId);
			int timeout = RealtimeFeedClient.defaultTimeoutMs;
			if(verbose)
			{
				timeout = 10000;
			}
			JSONObject json = getTripUpdateJson(feedId.substring(0, 3),timeout);
			if(json == null)
				return estimates;

			JSONArray entityArray = json.getJSONArray("entity");
			ArrayList tripList = new ArrayList();
			HashMap tripStopDelays = new HashMap();

			//get stop time offset
			int i=0;
			for(i=0;i < entityArray.length();i++)
			{
				try
				{
					JSONObject entry = entityArray.getJSONObject(i);
					JSONObject tripUpdate = entry.getJSONObject("trip_update");
					String tripId = tripUpdate.getJSONObject("trip").getString("trip_id");
					if(!tripDirections.containsKey(tripId))
						continue;

					String vehicleno = "";

					try
					{
						if(tripUpdate.has("vehicle"))
						{
							// get("id").toString() accepts a numeric or a string id; any failure
							// leaves the vehicle empty.
							vehicleno = tripUpdate.getJSONObject("vehicle").get("id").toString();
						}
					}
					catch(Exception e)
					{
					}
					int j=0;
					JSONArray timeUpdates = null;

					try
					{
						// stop_time_update may be a single object or an array; both are normalized
						// into timeUpdates, and any other type gives an empty array.
						Object getobj = tripUpdate.get("stop_time_update");
						timeUpdates = new JSONArray();
						if(getobj instanceof JSONObject)
						{
							JSONObject obj = (JSONObject)getobj;
							timeUpdates.put(obj);
						}
						else if(getobj instanceof JSONArray)
						{
							timeUpdates = (JSONArray)getobj;
						}
					}
					catch(Exception e2)
					{
						continue;
					}

					for(j=0;j<timeUpdates.length();j++)
					{
						JSONObject stopUpdate = timeUpdates.getJSONObject(j);
						String stopId = stopUpdate.getString("stop_id");

						JSONObject arrival = null;
						if(stopUpdate.has("arrival"))
							arrival = stopUpdate.getJSONObject("arrival");
						else if(stopUpdate.has("departure"))
							arrival = stopUpdate.getJSONObject("departure");
						else
							continue;
						// A stop update without stop_id or delay throws, which ends this entity at
						// the outer catch and drops its later stops and its trip-vehicle entry.
						int delayInfo = arrival.getInt("delay");

						tripList.add(tripId);
						ArrayList list = (ArrayList)tripStopDelays.get(tripId);
						if(list == null)
						{
							list = new ArrayList();
							// With an empty vehicle the record ends in "_", and the later split
							// discards the empty part.
							list.add(stopId + "_" + delayInfo + "_" + vehicleno); //stopid_delay_vehicle
							tripStopDelays.put(tripId,list);
						}
						else
							list.add(stopId + "_" + delayInfo + "_" + vehicleno); //stopid_delay_vehicle
					}

					if(tripVehicleMap != null && !vehicleno.isEmpty())
					{
						tripVehicleMap.put(tripId, vehicleno);
					}
				}
				catch(Exception e)
				{
				}
			}

			// Same index-aligned schedule fetch as in getTripStopOffsets.
			HashMap stopTimeMap = fetchTripStopTimes(feedId,tripList);

			RouteInfo info = null;
			ArrayList stopInfos = null;

			if(verbose)
			{
				info		= ReadBusInfoDB.getRouteInfo(feedId);

				if(info != null)
				{
					System.out.println(info.name + " " + info.routeId);
					stopInfos = ReadStopInfo.getStopInfoByRouteId(feedId);

				}
			}

			Iterator tripIter = stopTimeMap.keySet().iterator(); 
			while(tripIter.hasNext())
			{
				String tripId = (String)tripIter.next();
				ArrayList stopOffsetList = (ArrayList)tripStopDelays.get(tripId);
				if(stopOffsetList == null)
					continue;
				HashMap tripEstimates = new HashMap();
				HashMap estimatesMap = new HashMap();
				int j=0;
				for(j=0;j<stopOffsetList.size();j++)
				{
					String stopOffset = (String)stopOffsetList.get(j);

					String[] items = stopOffset.split("_");
					String currentStopId= items[0];
					Integer delay = Integer.parseInt(items[1]);
					String vehicleno = "";
					if(items.length > 2)
						vehicleno = items[2];

					// each stop entry is "sequence*scheduledTime*stopId"
					String[] stopTimes = ((String)stopTimeMap.get(tripId)).split(",");
					String direction = stopTimes[0];
					String[] seqStopList = stopTimes[1].split("@");
					// The trip's scheduled direction is appended so feed stop ids match the
					// "stopId_direction" names built from the schedule.
					currentStopId = currentStopId + "_" +  direction;
					// Every delayed stop registers the vehicle here, not only the first one as in
					// getTripStopOffsets.
					if(!vehicleno.isEmpty())
					{
						HashSet vehicles = (HashSet) stopVehicleMap.get(agency + currentStopId);
						if(vehicles == null)
						{
							vehicles = new HashSet();
							vehicles.add(vehicleno);
							stopVehicleMap.put(agency + currentStopId, vehicles);
						}
						else
						{
							vehicles.add(vehicleno);
						}

					}

					if(verbose)
						System.out.println("Fill delay: trip: " + tripId + " , fromStop: " + currentStopId + " delay=" + delay + " " + stopTimes[1]);

					boolean bFind = false;
					for(i=0;i<seqStopList.length;i++)
					{
						String[] sitems = seqStopList[i].split("\\*");
						String scheduleTime = sitems[1];
						String realEstimate = ArrivalQueryParams.addMinutes(scheduleTime,delay/60);
						String stopName = sitems[2] + "_" + direction;

						// A stop id absent from the schedule never sets bFind, so its delay
						// contributes nothing.
						if(currentStopId.equals(stopName))
						{
							bFind = true;
						}

						if(bFind)
						{
							estimatesMap.put(stopName,realEstimate);
							if(verbose)
							{
								StopInfo sinfo = EstimateTimeInfo.findStopInfoByStopId(stopInfos,agency + stopName);
								if(sinfo == null)
									System.err.println("Cant find stopid " + stopName);
								else
									System.out.println(sinfo.sequenceNo + " " + sinfo.stopId + " " + sinfo.name() + ", " + scheduleTime + " -> " + realEstimate);
							}
						}

					}
				}

				TimeZone timeZone = TimeZone.getTimeZone("GMT+" + timezoneHour);
				if(timezoneHour < 0)
					timeZone = TimeZone.getTimeZone("GMT-" + -timezoneHour);

				Set keys = estimatesMap.keySet();
				if(verbose)
					System.out.println(keys);

				for(String stopName : (Set<String>)keys)
				{
					String resultEst = (String)estimatesMap.get(stopName);
					Calendar calendar = Calendar.getInstance(timeZone);

					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					if (hour <= 3) {    // early-morning hours continue the previous service day
						hour += 24;
					}

					String textHour = String.format("%02d", hour);
					String textDepartureTime =  textHour + ":" + String.format("%02d", calendar.get(Calendar.MINUTE));

					Date nowDate = new Date();
					String today = "" + String.format("%04d", nowDate.getYear()+1900) + "/" + String.format("%02d", nowDate.getMonth()+1) + "/" + String.format("%02d", nowDate.getDate());

					SimpleDateFormat sdt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

					Date aDate = sdt.parse(today + " " + resultEst + ":00");

					Date bDate = sdt.parse(today + " " + textDepartureTime + ":00");

					int minutesFromNow = TimeDifference.minutesBetween(aDate,bDate);

					if(minutesFromNow >= 0 && minutesFromNow < 120)
					{
						resultEst = "" + minutesFromNow;
						tripEstimates.put(stopName,resultEst);
					}
					else if(minutesFromNow >= 120)
					{
						tripEstimates.put(stopName,resultEst);
					}
					if(verbose)
					{
						StopInfo sinfo = EstimateTimeInfo.findStopInfoByStopId(stopInfos,agency + stopName);
						if(sinfo != null)
						{
							System.out.println(sinfo.sequenceNo + " " + stopName + " " + sinfo.name() + " -> " + minutesFromNow);
						}
					}
				}
				if(verbose)
					System.out.println("Put tripid: " + tripId);
				estimates.put(tripId,tripEstimates);


			}
		}
		catch (Exception e) {    
			e.printStackTrace();
		}

		if(verbose)
			System.out.println("Final tripset: " + estimates.keySet());

		return estimates;
	}

	/**
	 * Refreshes stopVehicles through getVehiclePositions and returns that shared static map
	 * itself; the position list is discarded.
	 */
	public static HashMap getVehicleStopMap(String feedId,HashMap tripVehicleMap)
	{

		ArrayList vehicles = getVehiclePositions(feedId,tripVehicleMap);
		return stopVehicles;
	}
	/**
	 * Entry point for trip estimates: JSON feeds go to getTripStopDelays, usedelay agencies to
	 * getTripStopOffsets, and every other agency is parsed here from absolute arrival times. The
	 * result maps trip id to a map from stop key to minutes from now (0 to 119) or an HH:mm time,
	 * and an empty map marks a trip whose schedule_relationship contains CANCEL. stopVehicleMap
	 * and tripVehicleMap are filled as side outputs.
	 */
	public static HashMap getRealtimeEstimates(String feedId,HashMap stopVehicleMap,int timezoneHour,HashMap tripToDirectionMap,HashMap tripVehicleMap) {
		HashMap estimates = new HashMap();
		boolean bEmptyResult = false;
		String routeid = feedId.substring(3);
		routeid = routeid.replace("MTA NYCT_", "");
		routeid = routeid.replace("MTABC_", "");

		String agency = feedId.substring(0, 3);
		if(isJsonFeed(feedId))
		{
			return getTripStopDelays(feedId,stopVehicleMap,timezoneHour,tripVehicleMap);
		}
		else if(usesDelay(agency))
		{
			return getTripStopOffsets(feedId,stopVehicleMap,timezoneHour,tripVehicleMap);
		}


		try {
			int timeout = defaultTimeoutMs;
			if(verbose)
			{
				timeout = 10000;
			}	


			GtfsRealtime.FeedMessage feed = getTripUpdateFeed(feedId.substring(0, 3),timeout);
			if(feed == null)
				return estimates;

			SimpleDateFormat sdFrom = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
			sdFrom.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date baseDate = sdFrom.parse("1970 01 01 00:00:00");
			GtfsRealtime.FeedHeader header = feed.getHeader();
			long ts = header.getTimestamp() + timezoneHour*3600;
			Date baseTime = new Date(ts*1000 + baseDate.getTime());

			long curTs = header.getTimestamp();


			Iterator entityiter = feed.getEntityList().iterator(); 
			ArrayList stopInfos = null;
			// last stop sequence of each direction
			int kU = -1;
			int kD = -1;
			// Preloads the highest stop sequence per direction ("0" and "1" in goBack) so the
			// final update of a trip can be filled up to the end of the route.
			if(fillsStopUpdates(agency))
			{
				try
				{
					stopInfos = ReadStopInfo.getStopInfoByRouteId(feedId);
					for(int k=0;k<stopInfos.size();k++)
					{
						StopInfo info = (StopInfo)stopInfos.get(k);
						if(info.goBack.equals("0"))
						{
							if(info.sequenceNo > kU)
								kU = info.sequenceNo; 
						}

						if(info.goBack.equals("1"))
						{
							if(info.sequenceNo > kD)
								kD = info.sequenceNo; 
						}

					}
				}
				catch(Exception e1)
				{}

			}

			while(entityiter.hasNext())
			{
				GtfsRealtime.FeedEntity entity = (GtfsRealtime.FeedEntity)entityiter.next();
				try
				{
					GtfsRealtime.TripUpdate update = null; 

					long thisTimeStamp = 0;

					GtfsRealtime.TripDescriptor trip = null;

					String route_id = null;
					String tripId = null;
					String direction = null;


					try
					{

						if(entity.hasTripUpdate())
						{
							update = entity.getTripUpdate();
							thisTimeStamp = update.getTimestamp();
							if(thisTimeStamp == 0)
								thisTimeStamp = curTs;
							trip = update.getTrip();
							route_id = trip.getRouteId();
							tripId = trip.getTripId();
							if(agency.equals("sfr"))
							{
								if(route_id != null)
								{
									route_id = route_id.replace(":", "");
								}
								if(tripId != null)
								{
									tripId = tripId.replace(":", "");
								}
							}
							// A trip without route_id is accepted only when tripToDirectionMap
							// knows it; otherwise the feed's route_id must equal the requested
							// route.
							if(tripToDirectionMap != null && route_id.isEmpty())
							{
								if(!tripToDirectionMap.containsKey(tripId))
									continue;
							}
							else
							{

								// For "den" only the part of the requested route before the first
								// '_' is compared.
								if(agency.equals("den"))
								{
									String[] items = routeid.split("_");
									routeid = items[0];
								}


								if(!route_id.equals(routeid))
								{
									continue;
								}
							}

							direction = null;
							// Agencies flagged skippeddirection ignore the feed's direction_id and
							// use tripToDirectionMap, which must then be non-null or the entity is
							// dropped by the catch; a missing entry falls back to "0".
							if(trip.hasDirectionId() && !skipsDirection(agency))
							{
								direction = String.valueOf(trip.getDirectionId());
							}
							else
							{
								direction = (String)tripToDirectionMap.get(tripId);
							}

							if(direction == null)
								direction = "0";
						}
						else
							continue;
					}
					catch(Exception e1)
					{
						continue;
					}

					try
					{

						com.google.transit.realtime.GtfsRealtime.VehicleDescriptor vdescriptor = update.getVehicle();
						String label = "";

						// Unlike getVehicleList and getTripStopOffsets, the label is preferred
						// over the vehicle id here.
						if(usesLicensePlate(agency) && vdescriptor.hasLicensePlate())
						{
							label = vdescriptor.getLicensePlate();
						}
						else if(vdescriptor.hasLabel())
						{
							label = vdescriptor.getLabel();
						}
						else if(usesVehicleId(agency) && vdescriptor.hasId())
						{
							label = vdescriptor.getId();
						}
						else if(vdescriptor.hasLicensePlate())
						{
							label = vdescriptor.getLicensePlate();
						}
						label = label.replace("MTA NYCT_", "");
						label = label.replace("MTABC_", "");

						if(verbose)
							System.out.println("TripId: " + tripId + ", Vehicle: " + label);

						// a trip without vehicle label invalidates the stop-to-vehicle map
						if(label.isEmpty())
						{
							bEmptyResult = true;
						}
						int cnt = update.getStopTimeUpdateCount();
						// With no stop updates only cancellation is kept: a schedule_relationship
						// containing CANCEL stores an empty estimate map for the trip, and the
						// update loop below runs zero times.
						if(cnt == 0)
						{
							try
							{
								if(verbose)
									System.out.println("NoStopTimeUpdate: routeId:" + feedId + " TripId:" + tripId);
								Map tripMap = trip.getAllFields();
								if(tripMap != null)
								{
									Set<Descriptors.FieldDescriptor> tripKeys = tripMap.keySet();
									Iterator tripIter = tripKeys.iterator();
									while(tripIter.hasNext())
									{
										Descriptors.FieldDescriptor key = (Descriptors.FieldDescriptor)tripIter.next();
										String val = key.getName();
										if(val != null)
										{
											if(val.equals("schedule_relationship"))
											{
												if(tripMap.get(key).toString().contains("CANCEL"))
												{
													estimates.put(tripId, new HashMap());
												}
												break;
											}
										}

									}
								}
							}
							catch(Exception e3)
							{}

						}
						// updateCnt advances after every update except those left by continue, so
						// arrivals already past do not take the first-stop slot, while an update
						// with no time does.
						int updateCnt = 0;
						for(int i=0;i<cnt;i++)
						{
							GtfsRealtime.TripUpdate.StopTimeUpdate stopupdateinfo = update.getStopTimeUpdate(i);
							String stopid = stopupdateinfo.getStopId();
							if(stopid != null && agency.equals("sfr"))
							{
								stopid = stopid.replace(":", "");
							}
							long arriveTs = 0;
							try
							{
								// Arrival time wins; a zero or missing arrival falls back to the
								// departure time.
								if(stopupdateinfo.hasArrival())
								{
									arriveTs =  stopupdateinfo.getArrival().getTime();
								}
								if(arriveTs == 0)
								{
									if(stopupdateinfo.hasDeparture())
									{
										arriveTs =  stopupdateinfo.getDeparture().getTime();
									}
								}
								if(arriveTs != 0)
								{
									int secondsFromNow = 0;
									try
									{
										// Minutes are measured against the local clock, not the
										// feed timestamp, e.g. an arrival 330 s from now gives 5
										// after integer division.
										secondsFromNow = (int)(arriveTs - new Date().getTime()/1000);

									}
									catch(Exception eae)
									{
										continue;
									}

									int offsetFromNow = secondsFromNow / 60;

									// sdFrom reads and writes UTC, so baseDate is 0 and the
									// output is the epoch time shifted by timezoneHour. Example: arriveTs 3600 with
									// timezoneHour -5 is -14400 s, which formats as "20:00".
									long arriveTotalsec = (thisTimeStamp + timezoneHour*3600)*1000;
									long thisTimeStampLong = baseDate.getTime() + arriveTotalsec;
									Date thisTimeStampDate = new Date(thisTimeStampLong);

									arriveTotalsec = (arriveTs + timezoneHour*3600)*1000;
									long arriveTimeLong = baseDate.getTime() + arriveTotalsec;

									Date arriveTimeDate = new Date(arriveTimeLong);
									String arriveTime = sdFrom.format(arriveTimeDate).substring(11,16);

									if(offsetFromNow < 0 )
										continue;

									// Near arrivals become minute strings and later ones keep the
									// HH:mm text, so a value containing ':' marks a distant
									// estimate.
									if(offsetFromNow >= 0 && offsetFromNow < 120)
									{
										arriveTime = "" + offsetFromNow;
									}

									// Keys read "stopId_direction", with "MTA_" in front for
									// "nyc", e.g. "MTA_123_0".
									String stopKey = stopid + "_" + direction;
									if(agency.equals("nyc"))
									{
										stopKey = "MTA" + "_" + stopid + "_" + direction;
									}

									// the vehicle is registered only at the first stop update of the trip
									if(updateCnt == 0 && !label.isEmpty() && stopVehicleMap != null)
									{
										HashSet vehicles = (HashSet) stopVehicleMap.get(agency + stopKey);

										if(vehicles == null)
										{
											vehicles = new HashSet();
											vehicles.add(label);
											stopVehicleMap.put(agency + stopKey, vehicles);
										}
										else
										{
											vehicles.add(label);
										}

										if(verbose)
										{
											System.out.println("Add veh: " + label);
										}

										if(tripVehicleMap != null && !label.isEmpty())
										{

											tripVehicleMap.put(tripId, label);
										}

									}

									// A later update for the same stop of the same trip overwrites
									// the earlier value.
									HashMap stopEstimates = (HashMap)estimates.get(tripId);
									if(stopEstimates == null)
									{
										stopEstimates = new HashMap();
										stopEstimates.put(stopKey,arriveTime);
										estimates.put(tripId,stopEstimates);
									}
									else
									{
										stopEstimates.put(stopKey,arriveTime);
									}

									// Only minute estimates are copied to intermediate stops;
									// clock-time estimates are not spread.
									if(fillsStopUpdates(agency) && !arriveTime.contains(":")  && stopInfos != null)
									{
										if(stopupdateinfo.hasStopSequence())
										{
											int stopSequence = stopupdateinfo.getStopSequence();
											int nextSeq = -1;
											// nextSeq is one before the next update's sequence, or
											// the direction's last sequence for the final update;
											// -1, from a next update without a sequence or no
											// loaded stops in that direction, turns filling off.
											if(i < cnt-1)
											{
												GtfsRealtime.TripUpdate.StopTimeUpdate nextUpdate = update.getStopTimeUpdate(i+1);
												if(nextUpdate.hasStopSequence())
													nextSeq = nextUpdate.getStopSequence()-1;
											}
											else
											{
												if(direction.equals("0"))
												{
													nextSeq = kU;
												}
												else
												{
													nextSeq = kD;
												}
											}
											if(nextSeq != -1)
											{
												// Example: an update at sequence 5 followed by one
												// at 9 gives nextSeq 8, so stops 6, 7 and 8 of this
												// direction get the same minutes.
												if(nextSeq > stopSequence)
												{
													for(int k=0;k<stopInfos.size();k++)
													{
														StopInfo info = (StopInfo)stopInfos.get(k);
														if(info.goBack.equals(direction))
														{
															if(info.sequenceNo > stopSequence)
															{
																// The break expects stopInfos to list each direction
																// in ascending sequence order.
																if(info.sequenceNo > nextSeq)
																	break;
																// The first three characters of the stored stop id
																// are dropped before it is used as the estimate key.
																String id = info.stopId.substring(3);

																stopEstimates = (HashMap)estimates.get(tripId);
																if(stopEstimates == null)
																{
																	stopEstimates = new HashMap();
																	stopEstimates.put(id,arriveTime);
																	estimates.put(tripId,stopEstimates);
																}
																else
																{										
																	// Filled values never replace an estimate already
																	// present for that stop.
																	if(stopEstimates.get(id) == null)
																		stopEstimates.put(id,arriveTime);
																}
															}
														}
													}
												}
											}

										}
									}
								}
							}
							catch(Exception e5)
							{}
							updateCnt++;
						}
					}
					catch(Exception e2)
					{}
				}
				catch(Exception e)
				{
				}
			}

			if(bEmptyResult)
			{
				stopVehicleMap.clear();
			}

		}
		catch (Exception e) { 
			e.printStackTrace();
		}

		if(verbose)
			System.out.println(estimates.keySet());

		return estimates;
	}

	public static void setDefaultTimeoutMs(int timeoutMs)
	{
		defaultTimeoutMs = timeoutMs;
	}

	public static void setApiKeyList(String key)
	{
		apiKeyList = key;
	}

	/**
	 * Asks the database service for the directions of a comma-separated trip list and expects one
	 * character per trip in list order, e.g. trips "a,b" with reply "01" store a as 0 and b as 1.
	 * A reply of any other length stores nothing, and failures are printed and ignored.
	 */
	public static void fillTripDirections(HashMap tripid_directionMap,String routeid,String tripidList)
	{


		try
		{
			long startTime = System.currentTimeMillis();	

			String endpoint = DbClient.extraQueryParams();
			// Request the direction of each listed trip
			String url = UrlPrefixProvider.serverPrefix() + DbClient.servicePath() +  "yy*getGTFSTripDirection" + DbClient.serviceSuffix();
			url = DbClient.expandUrl(url);
			String urlAndService = url + "?routeid=" + routeid + "&tripid=" + URLEncoder.encode(tripidList) + endpoint;

			String directions = DbClient.httpGet(urlAndService,500,2500);


			long tripTime = System.currentTimeMillis();
			if(directions != null)
			{
				String[] tripids = tripidList.split(",");
				if(tripids.length == directions.length())
				{
					for(int l=0;l<tripids.length;l++)
					{
						tripid_directionMap.put(tripids[l],directions.substring(l,l+1));
					}
				}
			}

			long doneTime = System.currentTimeMillis();
			if(verbose)
				System.out.println("Getting TRipDirection: " + (tripTime-startTime) + " " + (doneTime-startTime));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Manual run: overrides the "sfr" entries, runs a direction lookup and the sample query, then
	 * prints estimates and stopVehicles for "praL960".
	 */
	public static void main(String args[])
	{	
		//reset url of rt_api for agency
		overrideFeedConfig("sfr@@@1@"+UrlPrefixProvider.urlPrefix(1)+"api.511.org/transit/tripupdates?api_key=YOUR_511_KEY&agency=RG@@-4@@@1@"+UrlPrefixProvider.urlPrefix(1)+"api.511.org/transit/vehiclepositions?api_key=YOUR_511_KEY&agency=RG@@null");

		TripDirectionLookup.getTripDirection("bos230", "48709789x,48709789");

		runSampleQuery();

		RealtimeFeedClient client = new RealtimeFeedClient();

		client.verbose = true;
		int timezoneHour = getFeedTimezoneHour("praL960");

		HashMap vehicle = new HashMap();

		HashMap estimates = getRealtimeEstimates("praL960",stopVehicles,timezoneHour,null,vehicle);

		System.out.println(stopVehicles);

	}

	/**
	 * Returns the cached JSON vehicle feed for a bare agency code. Without a running download
	 * thread it first loads the feed inline, and the appended suffix has no effect because the
	 * loaders use only the first three characters. It then polls the cache every 250 ms, e.g. up
	 * to 40 times for 10000 ms, and returns null if nothing arrives; a feed cached by an earlier
	 * load is returned as is.
	 */
	public static JSONObject getVehicleJson(String feedId,int timeoutMs)
	{
		if(!vehicleUpdateEnabled)
			return null;
		int i=0;
		boolean bMatchingFeedUrl = false;
		while(i < vehicleConfigs.length)
		{
			if(feedId.equals(vehicleConfigs[i]))
			{
				bMatchingFeedUrl = true;
				break;
			}
			i += 3;
		}
		if(!bMatchingFeedUrl)
			return null;

		if(!downloadStarted)
		{
			RealtimeFeedClient c = new RealtimeFeedClient();
			c.loadVehicleFeed(feedId + "123");
		}
		int sleeps = 0;
		JSONObject ret = null;
		try
		{
			while(sleeps < timeoutMs)
			{
				JSONObject feeds = null;
				synchronized(lock)
				{
					feeds = ((JSONObject)vehicleJsons.get(feedId));
				}
				if(feeds != null)
				{
					ret = feeds;
					break;
				}
				Thread.sleep(250);
				sleeps += 250;

			}
		}
		catch(Exception e)
		{}

		return ret;
	}

	/***
	 * collect vehicle positions of a feed; the "sea" feed merges the "kic" and "com" feeds
	 * @param feedId
	 *    three-letter agency code followed by the route id
	 * @param tripVehicleMap
	 *    filled with trip id to vehicle number
	 * @return
	 *    list of vehicle positions
	 */
	public static ArrayList getVehiclePositions(String feedId,HashMap tripVehicleMap) {
		// stopVehicles is cleared before either branch, so after the call it holds only stops
		// found for this request.
		ArrayList vehiclePosition = new ArrayList();
		stopVehicles.clear();
		try
		{
			String agency = feedId.substring(0, 3);
			String realId = feedId.substring(3);
			if(realId.isEmpty() && agency.equals("sea"))
			{

				ArrayList kic = getVehicleList("kic",tripVehicleMap);
				vehiclePosition.addAll(kic);
				kic = getVehicleList("com",tripVehicleMap);
				vehiclePosition.addAll(kic);
				return vehiclePosition;
			}
		}
		catch(Exception e)
		{}

		return getVehicleList(feedId,tripVehicleMap);
	}


	/**
	 * Manual run against "den" with no route: loads keys and the database, then repeatedly prints
	 * estimates, trip vehicles and the stop-to-vehicle map.
	 */
	public static void runSampleQuery()
	{
		{
			RealtimeFeedClient client = new RealtimeFeedClient();

			client.verbose = true;

			setApiKeyList("dbn:YOUR_NTA_KEY_1@YOUR_NTA_KEY_2@YOUR_NTA_KEY_3@YOUR_NTA_KEY_4@YOUR_NTA_KEY_5,bud:YOUR_BKK_KEY,mmi:YOUR_SWIFTLY_MIAMI_KEY@YOUR_SWIFTLY_KEY_2,ny2:YOUR_OBANYC_KEY_ALT@YOUR_OBANYC_KEY");			

			ReadBusInfoDB.initialize("citydb/buslabus", "Zh_tw");
			getVehicleList("den");

			System.out.println(stopVehicles);

			int timezoneHour = getFeedTimezoneHour("den");

			HashMap vehicle = new HashMap();
			for(int i=0;i<100;i++)
			{
				RealtimeFeedClient loopClient = new RealtimeFeedClient();
				loopClient.verbose = true;
				HashMap tripMap = new HashMap();


				HashMap estimates = getRealtimeEstimates("den",stopVehicles,timezoneHour,null,vehicle);

				System.out.println(estimates);
				System.out.println("TripIdVicle: " + vehicle);
				if(tripMap.size() > 0)
				{
					System.out.println(tripMap);
				}

				tripMap = getVehicleStopMap("den",vehicle);
				System.out.println(tripMap);
			}
			client.stop();

		}
	}

	/**
	 * Only "tnk" and "wel" are JSON feeds; an id shorter than three characters returns false.
	 */
	public static boolean isJsonFeed(String feedId)
	{
		try
		{
			String agency = feedId.substring(0, 3);
			if(agency.equals("tnk") || agency.equals("wel"))
				return true;
		}
		catch(Exception e)
		{}

		return false;
	}

	/**
	 * Returns null when trip updates are disabled or the feed cannot be opened.
	 */
	public static InputStream openTripUpdateStream(String feed)
	{
		if(!tripUpdateEnabled)
			return null;

		return openFeedStream(tripUpdateConfigs,feed,0);
	}

	/***
	 * get bus position list of a feed
	 * @param feedId
	 *    three-letter agency code followed by the route id (may be empty)
	 * @param tripVehicleMap
	 *       filled with trip id to vehicle number
	 * @return
	 *     return vehicle position list
	 */
	public static ArrayList getVehicleList(String feedId,HashMap tripVehicleMap) {
		// Parses the agency's protobuf vehicle feed, keeps the requested route or every vehicle
		// when the route part is empty, and for a route query registers each vehicle in
		// stopVehicles at its reported or guessed stop.
		ArrayList vehiclePosition = new ArrayList();
		String agency = feedId.substring(0, 3);
		String routeid = feedId.substring(3);
		routeid = routeid.replace("MTA NYCT_", "");
		routeid = routeid.replace("MTABC_", "");

		// JSON agencies go to getBusLocations, which does not fill stopVehicles.
		if(isJsonFeed(feedId))
		{
			return getBusLocations(feedId,tripVehicleMap);
		}

		try {

			int timeout = RealtimeFeedClient.defaultTimeoutMs;
			if(verbose)
			{
				timeout = 10000;
			}

			GtfsRealtime.FeedMessage feed = getVehicleFeed(feedId.substring(0, 3),timeout);
			if(feed == null)
				return vehiclePosition;

			Iterator entityiter = feed.getEntityList().iterator(); 
			HashMap tripDirections = null;

			while(entityiter.hasNext())
			{
				GtfsRealtime.FeedEntity entity = (GtfsRealtime.FeedEntity)entityiter.next();
				try
				{
					if(!entity.hasVehicle())
						continue;

					GtfsRealtime.VehiclePosition vpos =  entity.getVehicle();
					GtfsRealtime.TripDescriptor trip = vpos.getTrip();
					String route_id = trip.getRouteId();
					if(agency.equals("sfr"))
					{
						route_id = route_id.replace(":", "");
					}

					if(!routeid.isEmpty() && agency.equals("den"))
					{
						String[] items = routeid.split("_");
						routeid = items[0];
					}

					String prefix = "";

					// For "syd" the part after the first '_' is looked up in the database, and the
					// first matching route id without its agency prefix replaces the feed's route;
					// vehicles without a match are skipped.
					if(!route_id.isEmpty() && agency.equals("syd"))
					{
						String[] rid = route_id.split("_");
						if(rid.length < 2)
							continue;
						ArrayList list = ReadBusInfoDB.getRouteId(rid[1]);
						if(list == null)
							continue;
						route_id = (String) list.get(0);
						route_id = route_id.substring(3);
					}

					// An empty route on either side turns off the direct comparison; a vehicle
					// without route_id is then kept only when its trip is in the route's direction
					// map.
					if(!routeid.isEmpty() && !route_id.isEmpty())
					{
						if(!route_id.equals(routeid))
							continue;
					}

					String tripId = trip.getTripId();
					if(agency.equals("hel"))
					{
						tripId = "X";
					}

					if(tripId == null || tripId.isEmpty())
						continue;

					if(agency.equals("sfr"))
					{
						tripId = tripId.replace(":", "");
					}

					if(!routeid.isEmpty() && route_id.isEmpty())
					{
						if(tripDirections == null)
						{
							tripDirections = RealtimeFeedClient.getTripDirections(feedId);
						}
						if(tripDirections.containsKey(tripId))
						{
							route_id = routeid;
						}
						else
							continue;
					}


					GtfsRealtime.Position pos = vpos.getPosition();			
					double lat = pos.getLatitude();
					double lon = pos.getLongitude();
					double bearing = pos.getBearing();
					double spd = pos.getSpeed();
					String stop_id = vpos.getStopId();
					if(stop_id != null)
					{
						if(agency.equals("sfr"))
						{
							stop_id = stop_id.replace(":", "");
						}

					}

					GtfsRealtime.VehicleDescriptor desc = vpos.getVehicle();
					String vehicleno = "";
					// Priority: plate for licensep agencies, id for id agencies, then label, then
					// plate, with the raw vehicle id as the last fallback when all give nothing.
					if(usesLicensePlate(agency) && desc.hasLicensePlate())
					{
						vehicleno = desc.getLicensePlate();
					}
					else if(usesVehicleId(agency) && desc.hasId())
					{
						vehicleno = desc.getId();
					}
					else if(desc.hasLabel())
					{
						vehicleno = desc.getLabel();
					}
					else if(desc.hasLicensePlate())
					{
						vehicleno = desc.getLicensePlate();
					}
					else
						vehicleno = "";

					if(vehicleno.isEmpty())
					{
						vehicleno = desc.getId();
					}

					// For "nyc" the text before the first '_' of the vehicle number plus '_', e.g.
					// "MTA NYCT_" from "MTA NYCT_1234", is put between agency and route in
					// info.routeId.
					if(agency.equals("nyc"))
					{
						String[] items = vehicleno.split("_");
						prefix = new StringBuilder(items[0]).append("_").toString();
					}
					vehicleno = vehicleno.replace("MTA NYCT_", "");
					vehicleno = vehicleno.replace("MTABC_", "");

					// For "syd" the trip id is used as the vehicle number.
					if(agency.equals("syd"))
						vehicleno = tripId;
					if(tripVehicleMap != null)
					{
						if(!vehicleno.isEmpty())
							tripVehicleMap.put(tripId, vehicleno);
					}
					int degree = (int)bearing;

					Boolean hasD = null;
					int directionId = 0;
					String direction = "";
					// bHasDirection is false only for an all-route query whose trip lacks
					// direction_id and stays null otherwise; direction comes from direction_id,
					// then the route's direction map, defaulting to "0".
					if(!trip.hasDirectionId() && routeid.isEmpty())
					{
						hasD = false;
						direction = "0";
					}
					else
					{
						if(trip.hasDirectionId())
						{
							direction = String.valueOf(trip.getDirectionId());
						}
						else
						{
							if(tripDirections == null)
							{
								tripDirections = RealtimeFeedClient.getTripDirections(feedId);
							}
							direction = (String)tripDirections.get(tripId);
							if(direction == null)
								direction = "0";
						}
					}
					directionId = Integer.parseInt(direction);

					BusLocationInfo info = new BusLocationInfo(vehicleno,lat,lon,directionId,spd + "",degree + "",tripId);
					info.routeId = agency + prefix + route_id;
					info.bHasDirection = hasD;
					vehiclePosition.add(info);

					if(!routeid.isEmpty())
					{
						String stopid = stop_id;
						try
						{
							//guess the stop from the current stop sequence, or else from the nearest stop
							if(stopid.isEmpty() && direction != null)
							{
								int stopsequence = -1;
								boolean bSequence = false;
								if(vpos.hasCurrentStopSequence())
								{
									stopsequence = vpos.getCurrentStopSequence();
									bSequence = true;
								}

								// A sequence match counts as distance 0; without a sequence the
								// nearest stop in the same direction wins, but only if
								// GPSDistance.GetDistance gives less than 50. A sequence that
								// matches no stop leaves no guess.
								double mindistance = 1E30;
								String minId = null;
								ArrayList tripStopInfos = ReadStopInfo.getStopInfoByRouteId(info.routeId);

								if(tripStopInfos != null)
								{
									Iterator iter = tripStopInfos.iterator();
									while(iter.hasNext()) {

										StopInfo siinfo = (StopInfo) iter.next();
										if(siinfo.goBack.equals(direction))
										{	
											if(bSequence)
											{
												if(siinfo.sequenceNo == stopsequence)
												{
													mindistance = 0;
													minId = siinfo.stopId;
													break;
												}
											}
											else
											{
												double distance = GPSDistance.GetDistance(siinfo.lat(),siinfo.log(),lat,lon);
												if(distance < mindistance)
												{
													mindistance = distance;
													minId = siinfo.stopId;
												}
											}

										}
									}

									if(minId != null && mindistance < 50)
									{
										stopid = minId;
										// Example: a stored id "den12345_0" becomes "12345".
										stopid = stopid.substring(3);

										stopid = stopid.split("_")[0];
									}
								}

							}
						}
						catch(Exception e3)
						{}
						try
						{
							// Keys follow the stopVehicles form, e.g. "den" + "12345" + "_" + 0
							// gives "den12345_0", and "nyc" gets "MTA_" after the agency code.
							if(!stopid.isEmpty() && vehicleno != null)
							{
								if(agency.equals("nyc"))
								{
									stopid = new StringBuilder(agency).append("MTA_").append(stopid).append("_").append(directionId).toString();
								}
								else
								{
									stopid = new StringBuilder(agency).append(stopid).append("_").append(directionId).toString();
								}

								HashSet vehicles = (HashSet) stopVehicles.get(stopid);

								if(vehicles == null)
								{
									vehicles = new HashSet();
									vehicles.add(vehicleno);
									stopVehicles.put(stopid, vehicles);
								}
								else
								{
									vehicles.add(vehicleno);
								}
								info.stopId = stopid;

							}
							if(RealtimeFeedClient.verbose)
							{
								System.out.println("find vehicle stopId: " + vehicleno + " -> " + stopid);
							}
						}
						catch(Exception e3)
						{}

					}
				}
				catch(Exception e2)
				{}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return vehiclePosition;
	}

	/**
	 * Manual check that runs every configured agency with route "1" and offset 1 through the
	 * estimate and vehicle paths and prints the results; it returns true in every case.
	 */
	public static boolean testAllFeeds()
	{
		int i=0;
		for(i=0;i<tripUpdateConfigs.length;i+=3)
		{
			RealtimeFeedClient client  = new RealtimeFeedClient();
			client.verbose = true;
			HashMap vehicle = new HashMap();
			String feed = tripUpdateConfigs[i];

			HashMap estimates = getRealtimeEstimates(feed + "1",stopVehicles,1,null,vehicle);

			System.out.println(estimates);

		}

		for(i=0;i<vehicleConfigs.length;i+=3)
		{
			RealtimeFeedClient client  = new RealtimeFeedClient();
			client.verbose = true;
			String feed = vehicleConfigs[i];

			HashMap estimates = getVehicleStopMap(feed + "1",new HashMap());

			System.out.println(estimates);

		}

		return true;
	}
	/**
	 * Protobuf counterpart of getVehicleJson, with the same inline load and 250 ms polling.
	 */
	public static GtfsRealtime.FeedMessage getVehicleFeed(String feedId,int timeoutMs)
	{
		if(!vehicleUpdateEnabled)
			return null;
		int i=0;
		boolean bMatchingFeedUrl = false;
		while(i < vehicleConfigs.length)
		{
			if(feedId.equals(vehicleConfigs[i]))
			{
				bMatchingFeedUrl = true;
				break;
			}
			i += 3;
		}
		if(!bMatchingFeedUrl)
			return null;

		if(!downloadStarted)
		{
			RealtimeFeedClient c = new RealtimeFeedClient();
			c.loadVehicleFeed(feedId + "123");
		}
		int sleeps = 0;
		GtfsRealtime.FeedMessage ret = null;
		try
		{
			while(sleeps < timeoutMs)
			{
				GtfsRealtime.FeedMessage feeds = null;
				synchronized(lock)
				{
					feeds = ((GtfsRealtime.FeedMessage)vehicleFeeds.get(feedId));
				}
				if(feeds != null)
				{
					ret = feeds;
					break;
				}
				Thread.sleep(250);
				sleeps += 250;

			}
		}
		catch(Exception e)
		{}

		return ret;
	}

	/**
	 * Returns null when vehicle feeds are disabled or the feed cannot be opened.
	 */
	public static InputStream openVehicleStream(String feed)
	{
		if(!vehicleUpdateEnabled)
			return null;

		return openFeedStream(vehicleConfigs,feed,1);
	}

	/**
	 * Returns the hour offset in the third field of the agency's trip-update triple, e.g. "-5"
	 * gives -5; flag text such as "usedelay" fails to parse and, like an unknown agency, yields 0.
	 */
	public static int getFeedTimezoneHour(String id)
	{
		int ret = 0;
		try{
			String agency = id.substring(0, 3);
			int i=0;
			while(i < tripUpdateConfigs.length)
			{
				if(agency.equals(tripUpdateConfigs[i]))
				{
					ret = Integer.parseInt(tripUpdateConfigs[i+2]);
					break;
				}
				i += 3;
			}

		}
		catch(Exception e)
		{}

		return ret;
	}
	/**
	 * Trip-update JSON counterpart of getVehicleJson: same inline load, 250 ms polling and null on
	 * timeout.
	 */
	public static JSONObject getTripUpdateJson(String feedId,int timeoutMs)
	{
		if(!tripUpdateEnabled)
			return null;

		int i=0;
		boolean bMatchingFeedUrl = false;
		while(i < tripUpdateConfigs.length)
		{
			if(feedId.equals(tripUpdateConfigs[i]))
			{
				bMatchingFeedUrl = true;
				break;
			}
			i += 3;
		}
		if(!bMatchingFeedUrl)
			return null;

		if(!downloadStarted)
		{
			RealtimeFeedClient c = new RealtimeFeedClient();
			c.loadTripUpdateFeed(feedId + "123");
		}
		int sleeps = 0;
		JSONObject ret = null;
		try
		{
			while(sleeps < timeoutMs)
			{
				JSONObject feeds = null;
				synchronized(lock)
				{
					feeds = ((JSONObject)tripUpdateJsons.get(feedId));
				}
				if(feeds != null)
				{
					ret = feeds;
					break;
				}
				Thread.sleep(250);
				sleeps += 250;

			}
		}
		catch(Exception e)
		{}

		return ret;
	}

	/**
	 * Trip-update protobuf counterpart of getVehicleFeed.
	 */
	public static GtfsRealtime.FeedMessage getTripUpdateFeed(String feedId,int timeoutMs)
	{
		if(!tripUpdateEnabled)
			return null;

		int i=0;
		boolean bMatchingFeedUrl = false;
		while(i < tripUpdateConfigs.length)
		{
			if(feedId.equals(tripUpdateConfigs[i]))
			{
				bMatchingFeedUrl = true;
				break;
			}
			i += 3;
		}
		if(!bMatchingFeedUrl)
			return null;

		if(!downloadStarted)
		{
			RealtimeFeedClient c = new RealtimeFeedClient();
			c.loadTripUpdateFeed(feedId + "123");
		}
		int sleeps = 0;
		GtfsRealtime.FeedMessage ret = null;
		try
		{
			while(sleeps < timeoutMs)
			{
				GtfsRealtime.FeedMessage feeds = null;
				synchronized(lock)
				{
					feeds = ((GtfsRealtime.FeedMessage)tripUpdateFeeds.get(feedId));
				}
				if(feeds != null)
				{
					ret = feeds;
					break;
				}
				Thread.sleep(250);
				sleeps += 250;

			}
		}
		catch(Exception e)
		{}

		return ret;
	}

	/**
	 * Returns trip id to direction for a route, served from a per-route cache for two hours
	 * (2*3600*1000 ms) and otherwise fetched from the database service. The returned map is the
	 * cached instance, so callers should not change it.
	 */
	public static HashMap getTripDirections(String routeid)
	{
		HashMap ret = new HashMap();

		try
		{
			Date lastTime = (Date)tripDirectionTimes.get(routeid);
			if(lastTime != null)
			{
				Date nowDate = new Date();
				if(nowDate.getTime()-lastTime.getTime() < 2*3600*1000)
				{
					HashMap map = (HashMap)tripDirectionMaps.get(routeid);
					if(map != null)
						return map;
					else
						ret = map;
				}

			}
			ret = new HashMap();

			long startTime = System.currentTimeMillis();

			String endpoint = DbClient.extraQueryParams();
			// Request the trip directions of this route
			String url = UrlPrefixProvider.serverPrefix() + DbClient.servicePath() +  "yy*getGTFSTripDirection" + DbClient.serviceSuffix();
			url = DbClient.expandUrl(url);
			String urlAndService = url + "?routeid=" + routeid + "&gettripid=1" + endpoint;

			String results = DbClient.httpGet(urlAndService,500,2500);


			long tripTime = System.currentTimeMillis();

			/* One line response contain one row of the following format:
			* {trip_id,direction}\n
			*/

			if(results != null)
			{
				// Each row is "trip,direction"; a row without a comma, including an empty reply,
				// throws here, so the cache is not updated and the next call fetches again.
				String[] rows = results.split("\n");
				int i=0;
				for(i=0;i<rows.length;i++)
				{
					String[] cols = rows[i].split(",");
					ret.put(cols[0], cols[1]);
				}
			}

			long doneTime = System.currentTimeMillis();

			// A null reply still caches an empty map for two hours.
			tripDirectionMaps.put(routeid,ret);
			tripDirectionTimes.put(routeid,new Date());
			if(verbose)
				System.out.println("Getting TRipDirection: " + (tripTime-startTime) + " " + (doneTime-startTime));


		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		

		return ret;
	}


	/**
	 * Returns the access spec of the agency's first triple; type 1 reads vehicleConfigs, any other
	 * value tripUpdateConfigs, and an unknown agency gives null.
	 */
	private static String getFeedConfig(String feedId,int type)
	{
		String[] configs = tripUpdateConfigs;
		if(type == 1)
			configs = vehicleConfigs;

		int i=0;

		while(i < configs.length)
		{
			if(configs[i].equals(feedId))
			{
				return configs[i+1];
			}

			i += 3;
		}

		return null;
	}

	/***
	 * get bus positions of a feed without collecting trip vehicles
	 * @param routeId
	 *    three-letter agency code followed by the route id
	 * @return
	 *     return vehicle position list
	 */
	public static ArrayList getVehicleList(String routeId) {
		return getVehiclePositions(routeId,null);
	}

	/**
	 * Prefix match: "den230" counts as known because it starts with "den".
	 */
	public static boolean isKnownFeed(String agency)
	{
		boolean ret = false;
		int i=0;
		try
		{
			while(i<tripUpdateConfigs.length)
			{
				if(agency.startsWith(tripUpdateConfigs[i]))
					return true;

				i += 3;
			}

		}
		catch(Exception e)
		{
			return false;
		}


		return ret;
	}
	/**
	 * Accepts "nyc" and "cta" prefixes even without a configured feed.
	 */
	public static boolean isSupportedAgency(String agency)
	{
		try
		{
			if(agency.startsWith("nyc") || agency.startsWith("cta") || isKnownFeed(agency))
				return true;
			else
				return false;
		}
		catch(Exception e)
		{}

		return false;
	}

	/**
	 * True for any agency with a protobuf vehicle feed, and for "sea" when a "kic" or "com"
	 * vehicle feed exists, matching the merge in getVehiclePositions.
	 */
	public static boolean isMergedRoute(String agency)
	{
		boolean bSea = false;
		int i=0;
		try
		{
			while(i < vehicleConfigs.length)
			{
				if(vehicleConfigs[i].equals("com") || vehicleConfigs[i].equals("kic"))
				{
					bSea = true;
				}
				if(agency.equals(vehicleConfigs[i]) && !isJsonFeed(agency))
				{
					return true;
				}
				i += 3;
			}

			if(agency.equals("sea") && bSea)
			{
				return true;
			}
		}
		catch(Exception e)
		{}

		return false;
	}
	public static void overrideFeedConfig(String config)
	{
		try
		{
			String[] feedconfig = config.split("@@@");
			if(feedconfig.length != 3)
				return;

			String feedid = feedconfig[0];
			if(!feedconfig[1].equals("null"))
			{
				int i=0;
				while(i < tripUpdateConfigs.length)
				{					
					if(tripUpdateConfigs[i].equals(feedid))
					{
						// A section without "@@" has no apikeys[1]; the exception is swallowed
						// after the access spec has already been written.
						String[] apikeys = feedconfig[1].split("@@");
						tripUpdateConfigs[i+1] = apikeys[0];
						if(apikeys[1].equals("null"))
							apikeys[1] = null;
						tripUpdateConfigs[i+2] = apikeys[1];
						break;
					}
					i += 3;
				}
			}

			if(!feedconfig[2].equals("null"))
			{
				int i=0;
				while(i < vehicleConfigs.length)
				{
					if(vehicleConfigs[i].equals(feedid))
					{
						String[] apikeys = feedconfig[2].split("@@");
						vehicleConfigs[i+1] = apikeys[0];
						if(apikeys[1].equals("null"))
							apikeys[1] = null;
						vehicleConfigs[i+2] = apikeys[1];
						break;
					}
					i += 3;
				}
			}


		}
		catch(Exception e)
		{}

	}

	/**
	 * Checks the vehicle triple first, then the trip triple; matching is by substring, so any flag
	 * text containing "id" counts.
	 */
	private static boolean usesVehicleId(String agency) {
		for(int i=0;i<vehicleConfigs.length;i += 3)
		{
			if(vehicleConfigs[i].equals(agency))
			{
				String infotype = vehicleConfigs[i+2];
				if(infotype != null && infotype.contains("id"))
					return true;
			}
		}
		for(int i=0;i<tripUpdateConfigs.length;i += 3)
		{
			if(tripUpdateConfigs[i].equals(agency))
			{
				String infotype = tripUpdateConfigs[i+2];
				if(infotype != null && infotype.contains("id"))
					return true;
			}
		}

		return false;
	}

	/**
	 * Same two-table lookup as usesVehicleId, for the licensep flag.
	 */
	private static boolean usesLicensePlate(String agency) {
		for(int i=0;i<vehicleConfigs.length;i += 3)
		{
			if(vehicleConfigs[i].equals(agency))
			{
				String infotype = vehicleConfigs[i+2];
				if(infotype != null && infotype.contains("licensep"))
					return true;
			}
		}
		for(int i=0;i<tripUpdateConfigs.length;i += 3)
		{
			if(tripUpdateConfigs[i].equals(agency))
			{
				String infotype = tripUpdateConfigs[i+2];
				if(infotype != null && infotype.contains("licensep"))
					return true;
			}
		}
		return false;
	}
	/**
	 * Only the trip-update triple can carry usedelay, which routes getRealtimeEstimates to
	 * getTripStopOffsets.
	 */
	private static boolean usesDelay(String agency) {
		for(int i=0;i<tripUpdateConfigs.length;i += 3)
		{
			if(tripUpdateConfigs[i].equals(agency))
			{
				String infotype = tripUpdateConfigs[i+2];
				if(infotype != null && infotype.contains("usedelay"))
					return true;
			}
		}
		return false;
	}

	/**
	 * Read from trip-update triples only, by getRealtimeEstimates when choosing between
	 * direction_id and the direction map.
	 */
	private static boolean skipsDirection(String agency) {
		for(int i=0;i<tripUpdateConfigs.length;i += 3)
		{
			if(tripUpdateConfigs[i].equals(agency))
			{
				String infotype = tripUpdateConfigs[i+2];
				if(infotype != null && infotype.contains("skippeddirection"))
					return true;
			}
		}
		return false;
	}

	/**
	 * When true, openFeedStream installs a new TLS context as the process-wide default before
	 * connecting.
	 */
	private static boolean trustsAllCerts(String agency) {
		for(int i=0;i<tripUpdateConfigs.length;i += 3)
		{
			if(tripUpdateConfigs[i].equals(agency))
			{
				String infotype = tripUpdateConfigs[i+2];
				if(infotype != null && infotype.contains("trustall"))
					return true;
			}
		}
		return false;
	}

	/**
	 * The filter string is checked first, so it can turn filling on but never off.
	 */
	private static boolean fillsStopUpdates(String agency) {
		if(fillStopUpdateFilter != null && !fillStopUpdateFilter.isEmpty())
		{
			if(fillStopUpdateFilter.equals("*"))
				return true;
			if(fillStopUpdateFilter.contains(agency))
				return true;
		}
		for(int i=0;i<tripUpdateConfigs.length;i += 3)
		{
			if(tripUpdateConfigs[i].equals(agency))
			{
				String infotype = tripUpdateConfigs[i+2];
				if(infotype != null && infotype.contains("fillstopupdate"))
					return true;
			}
		}
		return false;
	}

	/**
	 * Reparses apiKeyList on each call and picks one of the agency's '@'-separated keys uniformly
	 * at random, e.g. three keys give index 0, 1 or 2; it returns null when the agency has no keys
	 * or on any error.
	 */
	private static String pickApiKey(String agency)
	{

		try
		{
			loadApiKeys(apiKeyList);
			String value = (String)apiKeys.get(agency);

			if(value == null)
			{
				return null;
			}

			String[] strs = value.split("@");

			double randomIndex = Math.random()*strs.length;
			int index = (int)randomIndex;
			if(index >= strs.length)
				index = 0;

			String v = strs[index];

			if(verbose)
				System.out.println("KEY: #" + index);
			return v;
		}
		catch(Exception e)
		{}

		return null;
	}

	/**
	 * Entries need exactly one ':', so a key containing a colon is ignored; existing entries are
	 * overwritten, never cleared.
	 */
	public static void loadApiKeys(String keyList)
	{
		try
		{
			String[] entries = keyList.split(",");
			for(int i=0;i<entries.length;i++)
			{
				String[] items = entries[i].split(":");
				if(items.length == 2)
					apiKeys.put(items[0], items[1]);
			}
		}
		catch(Exception e)
		{}
	}

	private static String expandUrl(String shortenedUrl) {
		String prefix =  "http" + "://";
		String ret = prefix + shortenedUrl;
		ret = ret.replace("xx*", ".");
		ret = ret.replace("yy*", "/");
		ret = ret.replace("aa+", ".");
		ret = ret.replace("bb-", ".");
		ret = ret.replace("zz*", "/");


		return ret;
	}

	/**
	 * Null key and trust managers select the platform defaults; the new factory becomes the
	 * default for every later HttpsURLConnection in the JVM, not just this feed, and a failure is
	 * printed and leaves the previous default.
	 */
	private static void installDefaultSslContext()
	{
		// Use the platform's default trust managers to validate certificate chains
		SSLContext sc;
		try {
			sc = SSLContext.getInstance("TLS");

			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		} 

	}



	/**
	 * Opens the agency's feed from the given config table. Access type "1" reads the URL directly;
	 * type "2" opens a connection with the spec's method, a fixed User-Agent, optional timeouts
	 * and "name:value" headers. Any other type, an unknown agency or any exception returns null,
	 * which the protobuf loaders answer by trying loadFeedMessage.
	 */
	public static InputStream openFeedStream(String[] configs,String feedId,int type)
	{
		InputStream stream = null;
		try
		{
			String agency = feedId.substring(0, 3);

			String[] timeouts = getFeedTimeouts(agency,type);
			if(trustsAllCerts(agency))
			{
				installDefaultSslContext();
			}

			int i=0;
			HttpsURLConnection con = null;
			HttpURLConnection conHttp = null;
			while(i < configs.length)
			{
				if(configs[i].equals(agency))
				{
					String[] urlInfos = configs[i+1].split("@");
					// The key in the query string is swapped for one picked from apiKeyList before
					// connecting.
					if(urlInfos[0].equals("1"))
					{
						urlInfos[1] = appendApiKey(agency, urlInfos[1]);
						java.net.URL obj = new java.net.URL(urlInfos[1]);
						stream = obj.openStream();
						break;
					}
					else if(urlInfos[0].equals("2"))
					{
						urlInfos[1] = appendApiKey(agency, urlInfos[1]);
						java.net.URL obj = new URL(urlInfos[1]);
						boolean bUseHttpS = false;
						if(urlInfos[1].startsWith("https:"))
						{
							bUseHttpS = true;
						}

						if(bUseHttpS)
						{
							con = (HttpsURLConnection) obj.openConnection();
							con.setRequestMethod(urlInfos[2]);

							con.setRequestProperty("User-Agent", userAgent);

							// "0" leaves a timeout at the connection default, e.g. "0-8000-1" sets
							// only the read timeout.
							if(timeouts != null)
							{	
								if(!timeouts[0].equals("0"))
									con.setConnectTimeout(Integer.parseInt(timeouts[0]));
								if(!timeouts[1].equals("0"))
									con.setReadTimeout(Integer.parseInt(timeouts[1]));

							}
						}
						else
						{
							conHttp = (HttpURLConnection) obj.openConnection();
							conHttp.setRequestMethod(urlInfos[2]);

							conHttp.setRequestProperty("User-Agent", userAgent);

							if(timeouts != null)
							{	
								if(!timeouts[0].equals("0"))
									conHttp.setConnectTimeout(Integer.parseInt(timeouts[0]));
								if(!timeouts[1].equals("0"))
									conHttp.setReadTimeout(Integer.parseInt(timeouts[1]));

							}	
						}


						// Items from the fourth on are treated as headers, and only items with
						// exactly one ':' are sent, so the "-" slot and the timeout item are
						// skipped.
						int j=3;
						while(j<urlInfos.length)
						{
							String[] header = urlInfos[j].split(":");

							if(header.length == 2)
							{
								String th = header[1];
								// Header names containing "key" or "authorization" get a randomly
								// picked configured key instead of the value in the table, when
								// the agency has one.
								if(header[0].toLowerCase().contains("key") || header[0].toLowerCase().contains("authorization"))
								{
									String api = pickApiKey(agency);
									if(api != null)
										th = api;
								}

								if(bUseHttpS)
									con.setRequestProperty(header[0], th);
								else
									conHttp.setRequestProperty(header[0], th);
							}
							j++;
						}

						if(bUseHttpS)
						{
							stream = con.getInputStream();
						}
						else
						{
							stream = conHttp.getInputStream();
						}

						break;
					}
					else
					{
						break;
					}
				}
				else
					i += 3;
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return stream;
	}

	/**
	 * Reads until read returns zero or less and decodes the bytes as UTF-8; the caller closes the
	 * stream, and any error returns null.
	 */
	public static String readStreamToString(InputStream stream)
	{
		try
		{
			if(verbose)
				System.out.println("Downloading feed");
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			byte byteArray[] = new byte[8192];
			for(;;)
			{
				int byteCount = stream.read(byteArray);
				if(byteCount > 0)
					bao.write(byteArray,0,byteCount);
				else
					break;
			}

			byte retBytes[] = bao.toByteArray();
			String ret = new String(retBytes, "UTF-8");

			bao.close();
			if(verbose)
				System.out.println("Downloading complete");

			return ret;

		}
		catch(Exception e)
		{}

		return null;
	}

	/**
	 * For each marker, "key=" then "appID=", the URL is cut just after its first occurrence and a
	 * picked key appended, so the key must be the last query parameter for later ones to be kept;
	 * e.g. "...?a=1&api_key=X" becomes "...?a=1&api_key=K". With no configured key the URL is
	 * unchanged.
	 */
	public static String appendApiKey(String agency, String url) {
		try
		{
			String[] parts = new String[]{"key=","appID="};
			int j=0;
			while(j<parts.length)
			{	
				String part = parts[j];

				if(url.contains(part))
				{
					int found = url.indexOf(part);
					if(found >= 0)
					{

						String pres = url.substring(0,found);
						String thekey = pickApiKey(agency);
						if(thekey != null)
							url = new StringBuilder(pres).append(part).append(thekey).toString();
					}
				}

				j++;
			}


		}
		catch(Exception e)
		{}

		return url;
	}

	/**
	 * Returns the first '@' field of the agency's spec, which is the access type "1" or "2" rather
	 * than the address; null for an unknown agency.
	 */
	public static String getFeedUrl(String[] configs,String feedId)
	{
		try
		{			
			String agency = feedId.substring(0, 3);

			int i = 0;
			while(i< configs.length)
			{
				if(configs[i].equals(agency))
				{
					String[] urlInfos = configs[i+1].split("@");
					return urlInfos[0];
				}
				else
				{
					i += 3;
				}
			}


		}
		catch(Exception e)
		{
		}

		return null;
	}

	/**
	 * Fetches scheduled stop lists for the given trips in one request and keys reply row i by the
	 * i-th id of tripIdList, so repeated ids are sent as they are and the last row for an id wins.
	 * A reply with more rows than ids throws at get; the exception is printed and the rows already
	 * read are kept.
	 */
	public static HashMap fetchTripStopTimes(String routeid,ArrayList tripIdList)
	{
		HashMap stopTimeMap = new HashMap();

		try
		{
			long startTime = System.currentTimeMillis();			

			StringBuilder sb = new StringBuilder();
			for(String tripid : (ArrayList<String>)tripIdList)
			{
				if(!sb.toString().isEmpty())
				{
					sb.append(",");
				}
				sb.append(tripid);
			}
			String endpoint = DbClient.extraQueryParams();
			// Request the scheduled stop times of the listed trips
			String url = UrlPrefixProvider.serverPrefix() + DbClient.servicePath() +  "yy*getGTFSTripDirection" + DbClient.serviceSuffix();
			url = DbClient.expandUrl(url);
			// URLEncoder writes spaces as '+', which the replace turns into %20 for the trip list
			// only.
			String urlAndService = url + "?routeid=" + URLEncoder.encode(routeid) + "&gettripid=stoptimes&tripid=" + URLEncoder.encode(sb.toString()).replace("+", "%20") + endpoint;

			String results = DbClient.httpGet(urlAndService,500,2500);


			long tripTime = System.currentTimeMillis();

			/* Each response line belongs to the trip at the same index of the list:
			* {direction,stop list}\n
			*/

			if(results != null)
			{
				String[] rows = results.split("\n");
				int i=0;
				for(i=0;i<rows.length;i++)
				{
					String[] cols = rows[i].split(",");
					stopTimeMap.put((String)tripIdList.get(i), rows[i]);
				}
			}

			long doneTime = System.currentTimeMillis();
			if(verbose)
				System.out.println("Getting TRipStopTimes: " + (tripTime-startTime) + " " + (doneTime-startTime));


		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		

		return stopTimeMap;
	}

	/**
	 * Marks the instance as stopped, sends the getters back to inline loading, then waits at most
	 * 2000 ms in 100 ms steps for downloadThreadTerminated before logging.
	 */
	public void stop()
	{
		try
		{
			stopRequested = true;
			int waited = 0;
			downloadStarted = false;
			while(!downloadThreadTerminated)
			{
				Thread.sleep(100);
				waited += 100;
				if(waited >= 2000)
					break;
			}
			ReadBusInfoDB.log("GetGTFSRealTimeFeed:bDownloadThreadTerminated is set");
		}
		catch(Exception e)
		{}
	}

	public void setDataReady()
	{
		dataReady = true;
	}
	/**
	 * Takes ';'-separated feed ids and turns off trip-update or vehicle fetching globally when no
	 * id starts with a configured agency of that kind; nothing here turns them back on. It then
	 * starts a FeedDownloadThread for this instance, and setting downloadStarted makes the getters
	 * poll instead of loading inline.
	 */
	public void startDownload(String feeds, int type)
	{
		String[] items = feeds.split(";");

		int i = 0;
		boolean bFound = false;
		for(String item : items)
		{
			i=0;
			while(i<tripUpdateConfigs.length)
			{
				if(item.startsWith(tripUpdateConfigs[i]))
				{
					bFound = true;
					break;
				}

				i += 3;
			}

			if(bFound)
				break;

		}

		if(bFound == false)
		{
			tripUpdateEnabled = false;
		}

		bFound = false;
		for(String item : items)
		{
			i=0;
			while(i<vehicleConfigs.length)
			{
				if(item.startsWith(vehicleConfigs[i]))
				{
					bFound = true;
					break;
				}

				i += 3;
			}

			if(bFound)
				break;

		}
		if(bFound == false)
		{
			vehicleUpdateEnabled = false;
		}


		FeedDownloadThread thread = new FeedDownloadThread(this,feeds,type); 
		thread.start();
		downloadStarted = true;		
	}

	/**
	 * Loads the trip-update feed of the agency in the first three characters and stores it under
	 * lock, JSON in tripUpdateJsons and protobuf in tripUpdateFeeds. Offline mode reads the cache
	 * file instead, protobuf as text format, and a protobuf stream that cannot be opened falls
	 * back to loadFeedMessage. Exceptions are printed and leave the cache unchanged.
	 */
	public void loadTripUpdateFeed(String feeds)
	{
		InputStream stream = null;
		try
		{
			long startTime = System.currentTimeMillis();			
			String agency = feeds.substring(0, 3);

			if(isJsonFeed(feeds))
			{
				JSONObject json = null;
				if(offlineMode)
				{
					String jsonString = FileUtil.read(tripUpdateCachePath + agency,"UTF-8");
					json = new JSONObject(jsonString);
				}
				else
				{
					stream = openTripUpdateStream(feeds);
					if(stream == null)
						return;
					String jsonString = readStreamToString(stream);
					if(verbose && !offlineMode && jsonString != null)
						FileUtil.writeFile(tripUpdateCachePath + agency,jsonString);
					if(jsonString != null)
					{
						json = new JSONObject(jsonString);
					}
				}

				// A download that read nothing stores null, which the getters treat as not yet
				// loaded.
				synchronized(lock)
				{
					tripUpdateJsons.put(agency, json);
				}

			}
			else
			{
				GtfsRealtime.FeedMessage feed = null;
				if(offlineMode)
				{
					String data = FileUtil.read(tripUpdateCachePath + agency,"UTF-8");
					GtfsRealtime.FeedMessage.Builder  builder = GtfsRealtime.FeedMessage.newBuilder();
					TextFormat.getParser().merge(data, builder);
					feed = builder.build();
				}
				else
				{
					stream = openTripUpdateStream(feeds);
					if(stream == null)
					{	
						feed = this.loadFeedMessage(feeds,0);
						if(feed == null)
							return;
					}
					else
						feed = GtfsRealtime.FeedMessage.parseFrom(stream);
				}
				// Verbose online runs save the feed in text format so a later offlineMode run can
				// read it back.
				if(verbose && !offlineMode && feed != null)
					FileUtil.writeFile(tripUpdateCachePath + agency,feed.toString());

				long doneTime = System.currentTimeMillis();
				if(verbose)
					System.out.println("Getting feed: " + (doneTime-startTime));

				synchronized(lock)
				{
					tripUpdateFeeds.put(agency, feed);
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(stream != null)
		{
			try
			{
				stream.close();
			}
			catch(Exception e)
			{}
		}

	}

	/**
	 * Vehicle counterpart of loadTripUpdateFeed; its JSON branch downloads even in offlineMode.
	 */
	public void loadVehicleFeed(String feeds)
	{
		InputStream stream = null;
		try
		{
			long startTime = System.currentTimeMillis();			

			String agency = feeds.substring(0, 3);

			if(isJsonFeed(feeds))
			{

				JSONObject json = null;
				stream = openVehicleStream(feeds);	
				if(stream == null)
					return;

				String jsonString = readStreamToString(stream);
				if(verbose && !offlineMode && jsonString != null)
					FileUtil.writeFile(vehicleUpdateCachePath + agency,jsonString);

				json = new JSONObject(jsonString);

				synchronized(lock)
				{
					vehicleJsons.put(agency, json);
				}

			}
			else
			{

				GtfsRealtime.FeedMessage feed = null;

				if(offlineMode)
				{
					String feedString = FileUtil.read(vehicleUpdateCachePath + agency,"UTF-8");
					GtfsRealtime.FeedMessage.Builder  builder = GtfsRealtime.FeedMessage.newBuilder();
					TextFormat.getParser().merge(feedString, builder);
					feed = builder.build();
				}
				else
				{
					stream = openVehicleStream(feeds);	
					if(stream == null)
					{
						feed = this.loadFeedMessage(feeds,1);
						if(feed == null)
							return;
					}
					else
						feed = GtfsRealtime.FeedMessage.parseFrom(stream);
				}


				if(verbose && !offlineMode && feed != null)
					FileUtil.writeFile(vehicleUpdateCachePath + agency,feed.toString());
				long doneTime = System.currentTimeMillis();
				if(verbose)
					System.out.println("Getting feed: " + (doneTime-startTime));

				synchronized(lock)
				{
					vehicleFeeds.put(agency, feed);
				}				

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(stream != null)
		{
			try
			{
				stream.close();
			}
			catch(Exception e)
			{}
		}

	}

	/**
	 * Second download route for when openFeedStream gives nothing: it runs only when the spec's
	 * timeout item has three parts ending in "1", and passes the connect and read values, e.g.
	 * 1000 and 8000, with the whole spec to DbClient.downloadFeedBytes. Any other case or failure
	 * returns null.
	 */
	public GtfsRealtime.FeedMessage loadFeedMessage(String feed,int type)
	{
		GtfsRealtime.FeedMessage output = null;
		try
		{
			String agency = feed.substring(0, 3);

			String config = getFeedConfig(agency,type);
			String[] items = config.split("@");
			String[] timeouts = null;
			if(items.length >= 5)
			{
				String str = items[4];
				timeouts =  str.split("-");
			}


			if(timeouts != null && timeouts.length == 3)
			{
				if(!timeouts[2].equals("1"))
					return null;
				byte[] byteArray = DbClient.downloadFeedBytes(agency,config,Integer.parseInt(timeouts[0]),Integer.parseInt(timeouts[1]),type + "");
				output = GtfsRealtime.FeedMessage.parseFrom(byteArray);
			}


		}
		catch(Exception e)
		{}

		return output;
	}

}

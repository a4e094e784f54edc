package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Without busquery.urlprefix, outside URLs keep their real host, and the maker's server, whose
 * address is not known, gets no invented one.
 */
public class RealHostPrefixTest {

	@Test
	public void urlsKeepRealHost() {
		// as BusEstimateDownloader.fetchRawDepartures and BusDataFetcher.baseUrl
		assertEquals("https://api.transport.nsw.gov.au/v1/tp/departure_mon", UrlPrefixProvider.getPrefix(1) + "api.transport.nsw.gov.au/v1/tp/departure_mon");
		assertEquals("http://datamall2.mytransport.sg", UrlPrefixProvider.getPrefix(0) + "datamall2.mytransport.sg");
		// as BusScheduleEstimator.downloadAndProcessRoutes
		assertEquals("zz*getBusScheduleGFTS", HttpHelper.buildUrl(UrlPrefixProvider.getPrefix() + DbClient.getHostSegment() + "zz*getBusScheduleGFTS" + DbClient.getPathSegment()));
	}
}

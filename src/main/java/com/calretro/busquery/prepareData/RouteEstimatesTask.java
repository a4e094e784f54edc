/*
 * Packs a route id and a plate number into a Callable so that an executor thread can run the
 * owner's estimateTravelTimes and return its map through a Future.
 */
package com.calretro.busquery.prepareData;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Runs BusScheduleEstimator.estimateTravelTimes on an executor's thread.
 */
class RouteEstimatesTask implements Callable<HashMap> {
	final BusScheduleEstimator owner;
	/**
	 * The task is set once in the constructor and only read afterwards.
	 */
	private String routeId;
	private String plateNum;

	RouteEstimatesTask(BusScheduleEstimator owner, String routeId, String plateNum) {
		this.owner = owner;
		this.routeId = routeId;
		this.plateNum = plateNum;
	}

	@Override
	public HashMap call() {
		return owner.estimateTravelTimes(routeId, plateNum);
	}
}

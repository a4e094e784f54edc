/*
 * Wraps one stop and its index in a Callable so that an executor can run the owner's
 * getPlatformEstimates off the caller's thread and return its map through a Future.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Runs BusScheduleEstimator.getPlatformEstimates on an executor's thread.
 */
class PlatformEstimatesTask implements Callable<HashMap> {
	final BusScheduleEstimator owner;
	private StopInfo si;
	private int index;

	PlatformEstimatesTask(BusScheduleEstimator owner, StopInfo si, int index) {
		this.owner = owner;
		this.si = si;
		this.index = index;
	}

	@Override
	public HashMap call() {
		// The owner does all the work; the task only carries its arguments.
		return owner.getPlatformEstimates(si, index);
	}
}

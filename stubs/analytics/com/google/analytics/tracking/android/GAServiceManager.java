// Stand-in for the analytics SDK's dispatcher: dispatch() writes the queued hits to the log
// instead of sending them.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class GAServiceManager {

	private static final GAServiceManager instance = new GAServiceManager();
	private final List<String> hits = new ArrayList<String>();

	public static GAServiceManager getInstance() {
		return instance;
	}

	/** Nothing dispatches by itself here: hits wait for dispatch(). */
	public void setDispatchPeriod(int seconds) {
	}

	synchronized void queue(String hit) {
		hits.add(hit);
	}

	public synchronized void dispatch() {
		for (String hit : hits) {
			System.out.println("analytics: " + hit);
		}
		hits.clear();
	}
}

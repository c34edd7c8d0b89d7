// Stand-in for the analytics SDK's tracker: each hit is queued with GAServiceManager until the
// next dispatch.
package com.google.analytics.tracking.android;

public class Tracker {

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendView(String screen) {
		GAServiceManager.getInstance().queue(trackingId + " view " + screen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		GAServiceManager.getInstance().queue(trackingId + " event " + category + "/" + action + "/" + label + "/" + value);
	}
}

// Stand-in for the Baidu search SDK's DrivingRouteLine: a route's length (metres) and time (seconds).
package com.baidu.mapapi.search.route;

public class DrivingRouteLine {
	private final int distance;
	private final int duration;

	DrivingRouteLine(int distance, int duration) {
		this.distance = distance;
		this.duration = duration;
	}

	public int getDistance() {
		return distance;
	}

	public int getDuration() {
		return duration;
	}
}

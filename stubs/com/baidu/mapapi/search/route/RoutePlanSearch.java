// Stand-in for the Baidu search SDK's RoutePlanSearch: with no map server, a driving route is the
// great-circle distance between its ends at 30 km/h, delivered later on the main looper.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class RoutePlanSearch {
	private OnGetRoutePlanResultListener listener;

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	/** Frees the search: a result not yet delivered is dropped. */
	public void destroy() {
		listener = null;
	}

	public void drivingSearch(DrivingRoutePlanOption option) {
		final DrivingRouteResult result = new DrivingRouteResult();
		LatLng a = option.from == null ? null : option.from.location;
		LatLng b = option.to == null ? null : option.to.location;
		if (a == null || b == null) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			double dLat = Math.toRadians(b.latitude - a.latitude);
			double dLng = Math.toRadians(b.longitude - a.longitude);
			double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.latitude))
					* Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
			int metres = (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
			result.routeLines.add(new DrivingRouteLine(metres, (int) Math.round(metres / (30000 / 3600.0))));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetDrivingRouteResult(result);
				}
			}
		});
	}
}

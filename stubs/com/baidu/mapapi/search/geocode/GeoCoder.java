// Stand-in for the Baidu search SDK's GeoCoder: there is no map server here, and the app only makes one
// and sets its listener (it never asks it anything), so nothing is ever delivered.
package com.baidu.mapapi.search.geocode;

public class GeoCoder {
	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
	}
}

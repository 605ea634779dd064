// Stand-in for the Baidu map SDK's Marker: an icon at a point; getTitle returns the very string given.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
	final LatLng position;
	final BitmapDescriptor icon;
	private final String title;

	Marker(BaiduMap map, MarkerOptions options) {
		super(map);
		position = options.position;
		icon = options.icon;
		title = options.title;
	}

	public String getTitle() {
		return title;
	}
}

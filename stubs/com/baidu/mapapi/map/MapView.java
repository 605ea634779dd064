// Stand-in for the Baidu map SDK's MapView: a plain FrameLayout made from XML. It starts with three plain
// children (map surface, logo, zoom controls of a real map) and shows each marker as a child at its spot.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {
	private final BaiduMap map = new BaiduMap(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View surface = new View(context);
		surface.setBackgroundColor(0xffe8e4d8);
		addView(surface);
		addView(new View(context));
		addView(new View(context));
	}

	public BaiduMap getMap() {
		return map;
	}

	// Places each marker's bottom centre at its point, seen from the map status's target (Web Mercator).
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		MapStatus status = map.getMapStatus();
		double world = 256 * Math.pow(2, status.zoom);
		for (Overlay overlay : map.overlays) {
			Marker marker = (Marker) overlay;
			double[] centre = pixels(status.target != null ? status.target : marker.position, world);
			double[] point = pixels(marker.position, world);
			int x = (int) ((right - left) / 2 + point[0] - centre[0]);
			int y = (int) ((bottom - top) / 2 + point[1] - centre[1]);
			View v = marker.view;
			int w = v.getMeasuredWidth();
			v.layout(x - w / 2, y - v.getMeasuredHeight(), x - w / 2 + w, y);
		}
	}

	private static double[] pixels(LatLng p, double world) {
		double sin = Math.sin(Math.toRadians(p.latitude));
		return new double[] { (p.longitude + 180) / 360 * world,
				(0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world };
	}
}

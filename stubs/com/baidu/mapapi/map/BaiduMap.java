// Stand-in for the Baidu map SDK's BaiduMap: keeps the map status and the markers added, each shown as a
// clickable child view of the MapView that hands its Marker to the OnMarkerClickListener.
package com.baidu.mapapi.map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows markers as clickable ImageView children of the MapView, not a drawn map; addOverlay casts
 * to MarkerOptions, so other overlay options the Baidu SDK takes throw here.
 */
public class BaiduMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapView mapView;
	private MapStatus status = new MapStatus(null, 12);
	private OnMarkerClickListener markerClickListener;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public Overlay addOverlay(OverlayOptions options) {
		final Marker marker = new Marker(this, (MarkerOptions) options);
		ImageView view = new ImageView(mapView.getContext());
		if (marker.icon != null) {
			view.setImageResource(marker.icon.resourceId);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (markerClickListener != null) {
					markerClickListener.onMarkerClick(marker);
				}
			}
		});
		marker.view = view;
		overlays.add(marker);
		mapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return marker;
	}

	void remove(Overlay overlay) {
		overlays.remove(overlay);
		mapView.removeView(overlay.view);
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update.status;
		mapView.requestLayout();
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}
}

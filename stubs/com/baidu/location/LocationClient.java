// Stand-in for the Baidu location SDK's LocationClient: start() delivers once, later on the main looper,
// the position of the JVM system property stub.location ("lat,lng,address") as a network fix; unset, no fix.
// stop() ends delivery.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/** Stops locating: a fix not yet delivered is dropped. */
	public void stop() {
		listeners.clear();
	}

	public void start() {
		String setting = System.getProperty("stub.location");
		if (setting == null) {
			return;
		}
		String[] parts = setting.split(",", 3);
		final BDLocation location = new BDLocation(Double.parseDouble(parts[0].trim()),
				Double.parseDouble(parts[1].trim()), parts.length > 2 ? parts[2] : null);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}
}

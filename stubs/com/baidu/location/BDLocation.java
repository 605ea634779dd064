// Stand-in for the Baidu location SDK's BDLocation: one fix, here always a network fix with its address.
package com.baidu.location;

public class BDLocation {
	public static final int TypeNetWorkLocation = 161;

	private final double latitude;
	private final double longitude;
	private final String addrStr;

	BDLocation(double latitude, double longitude, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLocType() {
		return TypeNetWorkLocation;
	}

	public String getAddrStr() {
		return addrStr;
	}
}

// Stand-in for the Baidu location SDK's LocationClientOption: the settings are accepted and ignored
// (the stand-in's fix comes from the JVM system property stub.location).
package com.baidu.location;

public class LocationClientOption {
	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setProdName(String prodName) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}
}

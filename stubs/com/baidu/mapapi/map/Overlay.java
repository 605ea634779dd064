// Stand-in for the Baidu map SDK's Overlay: something added to a BaiduMap, with its extra-info Bundle.
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.view.View;

public class Overlay {
	final BaiduMap map;
	View view;
	private Bundle extraInfo;

	Overlay(BaiduMap map) {
		this.map = map;
	}

	public void remove() {
		map.remove(this);
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
	}
}

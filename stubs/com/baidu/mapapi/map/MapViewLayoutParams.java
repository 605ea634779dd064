// Stand-in for the Baidu map SDK's MapViewLayoutParams: only its ELayoutMode, which the app keeps in a field.
package com.baidu.mapapi.map;

public class MapViewLayoutParams {
	public enum ELayoutMode {
		mapMode
	}
}

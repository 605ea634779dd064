// Stand-in for the Baidu search SDK's GeoCodeOption: an address query (the app only makes an empty one).
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {
}

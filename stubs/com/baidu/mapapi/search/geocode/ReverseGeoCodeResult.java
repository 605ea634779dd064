// Stand-in for the Baidu search SDK's ReverseGeoCodeResult: the address of a point (never made here).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
}

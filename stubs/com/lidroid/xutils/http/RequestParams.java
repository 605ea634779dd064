// Stand-in for xUtils 2's RequestParams: query parameters and body parameters (a String or a File), in order.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
	/** Read by HttpUtils: {name, value} pairs; a body value is a String or a File. */
	public final List<String[]> query = new ArrayList<String[]>();
	public final List<Object[]> body = new ArrayList<Object[]>();

	public void addQueryStringParameter(String name, String value) {
		query.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		body.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		body.add(new Object[] { name, file });
	}
}

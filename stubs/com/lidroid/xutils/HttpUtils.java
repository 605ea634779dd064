// Stand-in for xUtils 2's HttpUtils: real HTTP over HttpURLConnection, UTF-8. The JVM property stub.server (a base
// such as http://127.0.0.1:18080), when set, replaces every request's scheme, host and port; path and query stay.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class HttpUtils {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public void send(HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, null, callBack);
	}

	/** onStart here, the request on a background thread, the outcome on the main looper. */
	public void send(final HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		callBack.onStart();
		Thread t = new Thread(new Runnable() {
			public void run() {
				Runnable done;
				try {
					final byte[] body = fetch(method, url, params);
					done = new Runnable() {
						public void run() {
							callBack.onLoading(body.length, body.length, false);
							callBack.onSuccess(new ResponseInfo<String>(new String(body, UTF8)));
						}
					};
				} catch (final HttpException e) {
					done = new Runnable() {
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					};
				}
				new Handler(Looper.getMainLooper()).post(done);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** The same request made on the calling thread; returns the body. */
	public String sendSync(HttpMethod method, String url) throws HttpException {
		return new String(fetch(method, url, null), UTF8);
	}

	/** Makes the request and returns the body of a 2xx answer; anything else is an HttpException. */
	static byte[] fetch(HttpMethod method, String url, RequestParams params) throws HttpException {
		HttpURLConnection conn = null;
		try {
			StringBuilder u = new StringBuilder(target(url));
			if (params != null && !params.query.isEmpty())
				form(u.append(u.indexOf("?") < 0 ? '?' : '&'), params.query);
			conn = (HttpURLConnection) new URL(u.toString()).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Under stub.server a redirect could lead off this machine, so none is followed there.
			conn.setInstanceFollowRedirects(server() == null);
			conn.setRequestMethod(method.name());
			if (method == HttpMethod.POST)
				writeBody(conn, params == null ? new ArrayList<Object[]>() : params.body);
			int code = conn.getResponseCode();
			if (code < 200 || code > 299)
				throw new HttpException(code, code + " " + conn.getResponseMessage());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(conn.getInputStream(), out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new HttpException(0, e.toString());
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String server() {
		String s = System.getProperty("stub.server");
		return s == null || s.length() == 0 ? null : s.replaceAll("/+$", "");
	}

	/** The url as sent: moved to stub.server when set; spaces and non-ASCII percent-encoded as UTF-8. */
	private static String target(String url) throws IOException {
		String base = server();
		if (base != null)
			url = base + new URL(url).getFile();
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(UTF8)) {
			if (b <= 0x20 || b == 0x7f)
				sb.append(String.format("%%%02X", b & 0xff));
			else
				sb.append((char) b);
		}
		return sb.toString();
	}

	private static StringBuilder form(StringBuilder sb, List<? extends Object[]> pairs) throws IOException {
		for (Object[] p : pairs) {
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '?' && sb.charAt(sb.length() - 1) != '&')
				sb.append('&');
			sb.append(URLEncoder.encode(String.valueOf(p[0]), "UTF-8")).append('=')
					.append(URLEncoder.encode(p[1] == null ? "" : String.valueOf(p[1]), "UTF-8"));
		}
		return sb;
	}

	/** A url-encoded body, or multipart/form-data when a File is among the parameters. */
	private static void writeBody(HttpURLConnection conn, List<Object[]> body) throws IOException {
		boolean multipart = false;
		for (Object[] p : body)
			multipart |= p[1] instanceof File;
		String boundary = "----StubBoundary" + System.nanoTime();
		conn.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + boundary
				: "application/x-www-form-urlencoded; charset=UTF-8");
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		if (!multipart) {
			out.write(form(new StringBuilder(), body).toString().getBytes(UTF8));
		} else {
			for (Object[] p : body) {
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"";
				if (p[1] instanceof File)
					head += "; filename=\"" + ((File) p[1]).getName() + "\"\r\nContent-Type: application/octet-stream";
				out.write((head + "\r\n\r\n").getBytes(UTF8));
				if (p[1] instanceof File)
					copy(new FileInputStream((File) p[1]), out);
				else
					out.write((p[1] == null ? "" : String.valueOf(p[1])).getBytes(UTF8));
				out.write("\r\n".getBytes(UTF8));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(UTF8));
		}
		out.close();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
	}
}

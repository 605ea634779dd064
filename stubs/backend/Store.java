// The backend stand-in's state, in memory: users, app accounts, sessions, codes, orders and uploaded
// pictures, seeded from /backend/seed.json. Callers hold its lock.
package backend;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Store {
	static final Charset UTF8 = Charset.forName("UTF-8");
	final JSONObject seed;
	final List<JSONObject> users = new ArrayList<JSONObject>();
	/** Newest last; each {id, order_no, owner, product_name, content, phone, address, addtime, rostatus, imgs, and once taken tech_name, tech_phone, lat, lng, total_fee, member_img; once done second_payment, level_pingfen}. */
	final List<JSONObject> orders = new ArrayList<JSONObject>();
	/** Captchas under "s:{sid}" or "r:{random}", SMS codes under "sms:{sid}/{phone}". */
	final Map<String, String> codes = new HashMap<String, String>();
	final Map<String, Long> codeTimes = new HashMap<String, Long>();
	/** Session id -> {user name, phone}. */
	final Map<String, String[]> sessions = new HashMap<String, String[]>();
	/** Pictures served back, by path without the leading slash. */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Random rnd = new Random();

	Store(String json) throws Exception {
		seed = new JSONObject(json);
		JSONArray a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++)
			users.add(a.getJSONObject(i));
		a = seed.getJSONArray("orders");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			if (o.has("tech_name"))
				takenBy(o, o.getString("tech_name"));
			orders.add(o);
		}
	}

	/** A user by name, phone or e-mail. */
	JSONObject user(String account) {
		for (JSONObject u : users)
			if (account.length() > 0 && (account.equals(u.optString("name")) || account.equals(u.optString("phone"))
					|| account.equalsIgnoreCase(u.optString("email"))))
				return u;
		return null;
	}

	JSONObject byPhone(String phone) {
		for (JSONObject u : users)
			if (phone.length() > 0 && phone.equals(u.optString("phone")))
				return u;
		return null;
	}

	/** Whether q = md5(u + md5(password) + t) for a password of user or app account u. */
	boolean signed(String u, String q, String t) {
		List<String> pws = new ArrayList<String>();
		if (user(u) != null)
			pws.add(user(u).optString("password"));
		JSONArray apps = seed.optJSONArray("apps");
		for (int i = 0; apps != null && i < apps.length(); i++)
			if (u.equals(apps.optJSONObject(i).optString("u")))
				pws.add(apps.optJSONObject(i).optString("p"));
		for (String p : pws)
			if (md5(u + md5(p) + t).equals(q))
				return true;
		return false;
	}

	/** The user that signed the request, or null. */
	JSONObject signedUser(String u, String q, String t) {
		return user(u) != null && signed(u, q, t) ? user(u) : null;
	}

	String[] session(String sid) {
		String[] s = sessions.get(sid);
		if (s == null)
			sessions.put(sid, s = new String[2]);
		return s;
	}

	/** A new numeric code of the given length, kept under key. */
	String newCode(String key, int digits) {
		String c = "";
		for (int i = 0; i < digits; i++)
			c += i == 0 ? 1 + rnd.nextInt(9) : rnd.nextInt(10);
		codes.put(key, c);
		codeTimes.put(key, System.currentTimeMillis());
		return c;
	}

	/** Whether given is the code kept under key; a right code is used up. */
	boolean useCode(String key, String given) {
		boolean ok = given.length() > 0 && given.equals(codes.get(key));
		if (ok)
			codes.remove(key);
		return ok;
	}

	JSONObject order(String id) {
		for (JSONObject o : orders)
			if (String.valueOf(o.optInt("id")).equals(id))
				return o;
		return null;
	}

	/** Records the technician and draws his picture. */
	void takenBy(JSONObject o, String name) throws JSONException {
		o.put("tech_name", name).put("member_img", "avatar/" + o.getInt("id") + ".png");
		files.put(o.getString("member_img"), RepairBackend.avatar(name));
	}

	/** get_repair_detail's info. */
	JSONObject detail(JSONObject o) throws JSONException {
		JSONArray imgs = new JSONArray();
		JSONArray paths = o.optJSONArray("imgs");
		for (int i = 0; paths != null && i < paths.length(); i++)
			imgs.put(new JSONObject().put("img_original", paths.getString(i)));
		return new JSONObject().put("id", o.getInt("id")).put("order_id", o.getInt("id"))
				.put("order_no", o.getString("order_no")).put("product_name", o.getString("product_name"))
				.put("content", o.optString("content")).put("clianxiren", o.optString("tech_name"))
				.put("creal_name", o.optString("tech_name")).put("cphone", o.optString("tech_phone"))
				.put("uphone", o.optString("tech_phone")).put("member_img", o.optString("member_img"))
				.put("total_fee", o.optString("total_fee")).put("second_payment", o.optString("second_payment"))
				.put("level_pingfen", o.optString("level_pingfen")).put("lat", o.opt("lat") == null ? JSONObject.NULL : o.opt("lat"))
				.put("lng", o.opt("lng") == null ? JSONObject.NULL : o.opt("lng")).put("Imgs", imgs);
	}

	/** The 19000 message about an order's new state. */
	JSONObject notice(JSONObject o, String status, String price) throws JSONException {
		return new JSONObject().put("status", status).put("product_name", o.getString("product_name"))
				.put("repair_id", String.valueOf(o.getInt("id"))).put("order_id", String.valueOf(o.getInt("id")))
				.put("lianxiren", o.optString("tech_name")).put("real_name", o.optString("tech_name"))
				.put("msg", o.optString("content")).put("phone", o.optString("tech_phone")).put("price", price)
				.put("member_img", o.optString("member_img")).put("lat", o.optDouble("lat"))
				.put("lng", o.optDouble("lng"));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

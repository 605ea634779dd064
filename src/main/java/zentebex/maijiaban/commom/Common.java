/*
 * Static helpers check strings, read the login state kept in the SHARE_LOGIN_TAG preferences,
 * format dates and start the two background services. Instance methods hash request signatures and
 * frame socket packets, so md5, toSign and socket_code need a Common object.
 */
package zentebex.maijiaban.commom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 共用函数：字符串判断、签名、socket数据包、登录信息、服务启动
 */
public class Common {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	// 只含数字
	public static boolean isNumeric(String str) {
		// The pattern must match the whole string and needs at least one digit, so "" is refused
		// and leading zeros are allowed.
		return str != null && str.matches("[0-9]+");
	}

	// 不是JSON时抛出JSONException，由调用者处理
	public static JSONObject toJSONObject(String str) throws JSONException {
		return new JSONObject(str);
	}

	// 已登录时返回用户名和密码，未登录时返回null
	public static Bundle check_is_login(Context context) {
		SharedPreferences MAP_LOGIN = context.getSharedPreferences("SHARE_LOGIN_TAG", Context.MODE_PRIVATE);
		String u = MAP_LOGIN.getString("MAP_LOGIN_USERNAME", "");
		String p = MAP_LOGIN.getString("MAP_LOGIN_PASSWORD", "");
		// Both values must be non-empty; a stored username without a password counts as logged
		// out.
		if (isEmpty(u) || isEmpty(p)) {
			return null;
		}
		Bundle player = new Bundle();
		player.putString("user_name", u);
		player.putString("password", p);
		return player;
	}

	// 今天之后第days天的日期，按pattern格式化（0今天，1明天，2后天）
	public static String getToDayTomorrowAfter(int days, String pattern) {
		Calendar calendar = Calendar.getInstance();
		// Calendar.add rolls over month and year ends, and a negative days value goes back in
		// time.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat(pattern).format(calendar.getTime());
	}

	// 启动消息推送服务
	public static void start_cmd_service(Context context) {
		context.startService(new Intent(context, NoticeThreadService.class));
	}

	// 启动守护服务
	public static void start_live_service(Context context) {
		context.startService(new Intent(context, LiveService.class));
	}

	// 小写十六进制的md5
	public String md5(String str) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(Charset.forName("UTF-8")));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking to 0-255 and padding to two digits gives exactly 32 hex characters for the
			// 16-byte digest.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	// 接口签名 q = md5(u + md5(p) + t)
	public String toSign(String u, String p, String t) {
		try {
			return md5(u + md5(p) + t);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);// 每个Java都有MD5
		}
	}

	// socket数据包：4字节内容长度，2字节命令，10001命令另有4字节报修id（此处无id，写0），然后是UTF-8内容
	public byte[] socket_code(int cmd, String content) {
		byte[] body = content.getBytes(Charset.forName("UTF-8"));
		// Sizing is 4 + 2 header bytes, 4 more for command 10001, then the UTF-8 body. Content
		// "ab" with 10001 gives a 12-byte packet whose big-endian length field holds 2; the length
		// counts body bytes, not characters.
		ByteBuffer buffer = ByteBuffer.allocate(6 + (cmd == 10001 ? 4 : 0) + body.length);
		buffer.putInt(body.length);
		buffer.putShort((short) cmd);
		if (cmd == 10001) {
			buffer.putInt(0);
		}
		buffer.put(body);
		return buffer.array();
	}
}

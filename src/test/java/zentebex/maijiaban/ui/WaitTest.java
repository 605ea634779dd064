/*
 * Tests WaitbackActivity, the screen that waits for a technician, together with the push service
 * NoticeThreadService that it starts, against the stub backend. newOrder() creates a real order
 * over HTTP using the captcha the backend prints, and stores that order's addtime in a static
 * field that anAcceptedOrderShowsItsTechnician reads after calling it. The /stub/accept endpoint
 * marks an order as accepted; the screen then shows the technician, taken either from a push or
 * from the order detail. MYBROADCAST broadcasts carry push events to the screen, and socketFrames
 * checks the byte frames that Common builds for the socket.
 */
package zentebex.maijiaban.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import zentebex.maijiaban.R;
import zentebex.maijiaban.TestSupport;
import zentebex.maijiaban.commom.Common;
import zentebex.maijiaban.commom.NoticeThreadService;

/** Waiting for a technician (countdown, push socket, his box, call, repair done) and an accepted order. */
@RunWith(RobolectricTestRunner.class)
public class WaitTest {
	/**
	 * The Robolectric application of the current test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void backend() {
		TestSupport.backend();
	}

	@Before
	public void clearStatics() {
		// These statics would otherwise carry over from one test to the next, so each test starts
		// with them cleared.
		WaitbackActivity.msg = "";
		WaitbackActivity.lat = null;
		WaitbackActivity.lng = null;
	}

	@Test
	public void waitsForATechnicianAndPays() throws Exception {
		// a long description: its push is larger than the reader's first buffer
		String phone = "13311110011", fault = "不制冷" + new String(new char[400]).replace("\0", "，冷藏室结霜"),
				id = newOrder(phone, "冰箱", fault);
		// fault is 3 + 400 × 6 = 2403 characters, 7209 bytes in UTF-8; the login stores a wrong
		// password on purpose, so the first push login fails.
		TestSupport.login(app, phone, "wrong");
		new WaitbackActivity().set_message("重新计时");// as ChoiceTimeActivity does before opening it
		final Activity a = Robolectric.buildActivity(WaitbackActivity.class,
				new Intent(app, WaitbackActivity.class)).setup().get();
		// Advancing the looper clock by 54 seconds brings the restarted countdown to 59:05.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(54));
		assertEquals("59", text(a, R.id.btn_time_min));
		assertEquals("05", text(a, R.id.btn_time_sec));

		// Collects the what code of each MYBROADCAST broadcast.
		final List<Integer> pushed = new ArrayList<Integer>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				pushed.add(i.getIntExtra("what", 0));
			}
		}, new IntentFilter("zentebex.maijiaban.MainActivity.MYBROADCAST"));
		// the mistake: a wrong password is refused by the push socket with its reason
		Intent start = shadowOf(app).getNextStartedService();
		// The screen started the push service; building it from that intent and running
		// startCommand makes it connect.
		assertEquals(NoticeThreadService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(NoticeThreadService.class, start).create().startCommand(0, 1);
		TestSupport.until(() -> "用户名或密码错误，请重新登录".equals(ShadowToast.getTextOfLatestToast()));

		// With the correct password, the phone itself as auto-registration set it, a second
		// service logs in.
		TestSupport.login(app, phone, phone);
		NoticeThreadService service = Robolectric.buildService(NoticeThreadService.class, start).create()
				.startCommand(0, 1).get();
		try {
			TestSupport.until(() -> "登录成功!".equals(ShadowToast.getTextOfLatestToast()));
			// Accepts the order with the technician's position and a price of 120.
			http("/stub/accept?id=" + id + "&name=" + enc("刘师傅") + "&phone=13600000011&lat=39.93&lng=116.42&price=120");
			// btn_shijian and btn_juli show values the screen derives; for this position they are
			// 66 and 3.0.
			TestSupport.until(() -> "66".equals(text(a, R.id.btn_shijian)));
			assertEquals("3.0", text(a, R.id.btn_juli));
			assertEquals(View.VISIBLE, a.findViewById(R.id.wait_repair_box).getVisibility());
			assertEquals(View.GONE, a.findViewById(R.id.wait_back_box).getVisibility());
			assertEquals("刘师傅", text(a, R.id.tv_shifu_name));
			assertEquals("冰箱," + fault, text(a, R.id.tv_chanpin));
			ViewGroup map = (ViewGroup) a.findViewById(R.id.bmapView);
			// The map's last child is taken as the technician's marker, drawn from
			// marker_red_sprite.
			ImageView marker = (ImageView) map.getChildAt(map.getChildCount() - 1);
			assertEquals(R.drawable.marker_red_sprite, shadowOf(marker.getDrawable()).getCreatedFromResId());
			marker.performClick();// his marker holds no notice: nothing more shows
			boolean noticed = false;
			// Passes if any posted notification carries this ticker text.
			for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getAllNotifications()) {
				noticed |= "新进度消息！冰箱维修师傅已确定".equals(String.valueOf(n.tickerText));
			}
			assertTrue(noticed);

			// The phone icon opens the dialler on the technician's number without placing the
			// call.
			a.findViewById(R.id.iv_click_phone).performClick();
			Intent dial = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:13600000011", dial.getDataString());

			// Marking the repair done opens PayActivity, which shows the technician, the product
			// and the price.
			a.findViewById(R.id.btn_repair_ok).performClick();
			Intent pay = shadowOf(a).getNextStartedActivity();
			assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
			Activity p = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
			assertTrue(text(p, R.id.tv_pay_shifu).contains("刘师傅"));
			assertTrue(text(p, R.id.tv_pay_product).contains("冰箱"));
			assertTrue(text(p, R.id.tv_pay_price).contains("120"));

			// the heartbeat, once due, is answered
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			// After three more seconds of looper time, a broadcast with what 10008 must arrive.
			TestSupport.until(() -> pushed.contains(10008));
		} finally {
			// Stops the logged-in service even when an assertion fails, so its connection does not
			// outlive the test.
			service.stop_login();
		}
	}

	@Test
	public void anAcceptedOrderShowsItsTechnician() throws Exception {
		// newOrder also sets addtime, which the intent below uses.
		String phone = "13311110012", id = newOrder(phone, "空调", "不制热");
		http("/stub/accept?id=" + id + "&name=" + enc("孙师傅") + "&phone=13600000012&lat=39.92&lng=116.41&price=95");
		TestSupport.login(app, phone, phone);
		// The screen is opened by extras: state 已接单 and the order's addtime, with the id added for
		// each case.
		Intent open = new Intent(app, WaitbackActivity.class).putExtra("state", "已接单").putExtra("addtime", addtime);

		// the mistake: an order that is not there
		Robolectric.buildActivity(WaitbackActivity.class, new Intent(open).putExtra("id", "99999")).setup();
		// A copy of the intent with an id the backend does not have ends in the 获取失败 toast.
		TestSupport.until(() -> "获取失败".equals(ShadowToast.getTextOfLatestToast()));

		// With the real id, the screen loads the order detail and shows 63 and 1.6 for this
		// technician.
		final Activity a = Robolectric.buildActivity(WaitbackActivity.class, open.putExtra("id", id)).setup().get();
		TestSupport.until(() -> "63".equals(text(a, R.id.btn_shijian)));
		assertEquals("1.6", text(a, R.id.btn_juli));
		assertEquals(View.VISIBLE, a.findViewById(R.id.wait_repair_box).getVisibility());
		assertEquals("孙师傅", text(a, R.id.tv_shifu_name));
		assertEquals("空调,不制热", text(a, R.id.tv_chanpin));
	}

	@Test
	public void countdownEndsWithTheNotice() throws Exception {
		Intent open = new Intent(app, WaitbackActivity.class).putExtra("id", "1").putExtra("state", "已生成");
		// An addtime long past leaves nothing to count down, so the notice shows at once and the
		// minutes read 00.
		Activity a = Robolectric.buildActivity(WaitbackActivity.class,
				new Intent(open).putExtra("addtime", "2024-01-01 08:00:00")).setup().get();
		assertEquals("很遗憾, 还未有师傅接单,请联系客服 ", text(a, R.id.show_status_msg));
		assertEquals("00", text(a, R.id.btn_time_min));

		// an order still waiting counts down what its hour has left, not a time saved before
		open.putExtra("addtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 3597000)));
		app.getSharedPreferences("SAVE_TIME_TAG", 0).edit().putLong("SAVE_TIME_MIN", 600).commit();
		a = Robolectric.buildActivity(WaitbackActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("很遗憾您当前的报修单还未有师傅接单,请联系客服", ShadowToast.getTextOfLatestToast());
		assertEquals("00", text(a, R.id.btn_time_min));
		assertEquals("00", text(a, R.id.btn_time_sec));
		assertEquals("您当前的报修单还未有师傅接单,请联系客服", text(a, R.id.show_status_msg));
		// once ended, it stays at zero
		app.getSharedPreferences("SAVE_TIME_TAG", 0).edit().putLong("SAVE_TIME_MIN", 600).commit();
		// Reopened with the stored value set again, the clock still reads 00:00 after 5 more
		// seconds.
		a = Robolectric.buildActivity(WaitbackActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("00", text(a, R.id.btn_time_min));
		assertEquals("00", text(a, R.id.btn_time_sec));
	}

	@Test
	public void otherProgressGoesToTheStatusLine() throws Exception {
		// As in waitsForATechnicianAndPays, the message is set before the screen opens.
		new WaitbackActivity().set_message("重新计时");
		ActivityController<WaitbackActivity> c = Robolectric.buildActivity(WaitbackActivity.class,
				new Intent(app, WaitbackActivity.class)).setup();
		Activity a = c.get();
		// A 19000 event carrying a status and a product writes "product,status" into the status
		// line and leaves the technician box hidden.
		app.sendBroadcast(new Intent("zentebex.maijiaban.MainActivity.MYBROADCAST").putExtra("what", 19000).putExtra("obj",
				new JSONObject().put("status", "维修已完成").put("product_name", "热水器").toString()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("热水器,维修已完成", text(a, R.id.show_status_msg));
		assertEquals(View.GONE, a.findViewById(R.id.wait_repair_box).getVisibility());

		// a push login refused (10003) starts the push service again a second later, without holding up the screen
		while (shadowOf(app).getNextStartedService() != null);
		// The loop above drained every service started so far, so the next one seen here comes
		// from the 10003 broadcast.
		long start = System.currentTimeMillis();
		app.sendBroadcast(new Intent("zentebex.maijiaban.MainActivity.MYBROADCAST").putExtra("what", 10003).putExtra("obj", ""));
		shadowOf(Looper.getMainLooper()).idle();
		// Handling the broadcast took under a second of wall time, so the restart is posted for
		// later rather than waited for on the main thread.
		assertTrue(System.currentTimeMillis() - start < 1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After one second of looper time, the push service has been started again.
		assertEquals(NoticeThreadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// closed, the screen stops listening for pushes
		c.destroy();
		// After destroy, no receiver left for the action is the screen's MyReceiver.
		for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(new Intent("zentebex.maijiaban.MainActivity.MYBROADCAST")))
			assertFalse(r instanceof WaitbackActivity.MyReceiver);
	}

	@Test
	public void socketFrames() throws Exception {
		Common c = new Common();
		// A frame reads as a 4-byte big-endian length, then a 2-byte code, then the body.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(c.socket_code(20001, "{\"u\":\"张三\"}")));
		// {"u":"张三"} has 10 characters but 14 UTF-8 bytes: 8 ASCII bytes plus 3 for each of the
		// two Han characters.
		assertEquals(14, in.readInt());// bytes, not characters
		assertEquals(20001, in.readShort());
		byte[] body = new byte[14];
		in.readFully(body);
		assertEquals("{\"u\":\"张三\"}", new String(body, StandardCharsets.UTF_8));
		// Nothing follows the body.
		assertEquals(0, in.available());
		// The exact bytes are fixed for two more codes, one with a one-byte body and one with an
		// empty body.
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x27, 0x11, 0, 0, 0, 0, 'x' }, c.socket_code(10001, "x"));
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0x4e, 0x28 }, c.socket_code(20008, ""));
	}

	/**
	 * Set by newOrder to the addtime of the order it made, and read by
	 * anAcceptedOrderShowsItsTechnician.
	 */
	private static String addtime;

	/** A repair created as ChoiceTimeActivity does for a new phone (auto-registered, password = phone); its id. */
	private static String newOrder(String phone, String product, String fault) throws Exception {
		// A separate session id per phone keeps the captchas of different orders apart in the
		// printed output.
		String sid = "wait" + phone;
		http("/BuyerAppApi/get_code_verify?NEWPHPSESSID=" + sid);
		// Waits for the captcha printed for this session.
		String code = TestSupport.printed("Captcha for s:" + sid + ": ");
		// Posts auto-registration on, check type 2, the product, the fault, a fixed address and
		// the captcha, all form-encoded.
		post("/BuyerAppApi/create_repair?NEWPHPSESSID=" + sid, "is_auto_reg=1&checktype=2&phone=" + phone + "&product_name="
				+ enc(product) + "&fault_detail=" + enc(fault) + "&address=" + enc("北京市东城区东长安街1号") + "&verify=" + code);
		// The first ten digits of the millisecond clock give the seconds, the same t that
		// RepairFormTest.get() gets by dividing by 1000.
		String t = String.valueOf(System.currentTimeMillis()).substring(0, 10);
		// Signs as the phone, with the phone as password, and takes the first row of the list as
		// the new order.
		JSONObject row = new JSONObject(http("/BuyerAppApi/get_my_repair/client_type/android/t/" + t + "/u/" + phone
				+ "/q/" + new Common().toSign(phone, phone, t))).getJSONArray("info").getJSONObject(0);
		addtime = row.getString("addtime");
		return row.getString("id");
	}

	private static String http(String path) throws Exception {
		return post(path, null);
	}

	private static String post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("stub.server") + path).openConnection();
		// A null form sends a GET; with a form, setDoOutput turns the request into a POST whose
		// body is the form in UTF-8.
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			// \A makes next() return the whole body; an empty body makes it throw
			// NoSuchElementException.
			return s.useDelimiter("\\A").next();
		}
	}

	private static String enc(String s) throws Exception {
		// Form encoding in UTF-8, so a space becomes +.
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

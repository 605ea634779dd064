/*
 * Robolectric tests of the order list, order detail and funds screens, run against the backend
 * whose address is in the stub.server property. Test data is made over plain HTTP: call posts
 * multipart forms, json parses the reply, and report creates an order, then optionally has it
 * accepted and finished through /stub/accept and /stub/finish. Order tests each use their own
 * phone number, which report registers on its first order. Screens are then opened after
 * TestSupport.login, and their asynchronous loads are waited for with TestSupport.until.
 */
package zentebex.maijiaban;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import zentebex.maijiaban.adapter.MoneySlideAdapter;
import zentebex.maijiaban.commom.Common;
import zentebex.maijiaban.ui.DingdanXiangqingActivity;
import zentebex.maijiaban.ui.LoginActivity;
import zentebex.maijiaban.ui.WaitbackActivity;

/** My orders, a finished order and funds, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
	/**
	 * The application context, used for logins and for intents built outside any activity.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void backend() {
		TestSupport.backend();
	}

	/** Posts fields (a byte[] as a file, null left out) to the backend as multipart; returns the answer. */
	private static byte[] call(String path, Object... kv) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("stub.server") + path).openConnection();
		c.setDoOutput(true);
		// The boundary in the header must match the one written in the body below, or the parts
		// would not be found.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=Bound4ry");
		OutputStream o = c.getOutputStream();
		// kv alternates names (even indexes) and values (odd indexes). A value of null drops the
		// whole pair.
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] == null)
				continue;
			// A byte[] value gets a filename, p.png, so it is sent as a file part. Any other value
			// is sent as its toString in UTF-8.
			boolean f = kv[i + 1] instanceof byte[];
			o.write(("--Bound4ry\r\nContent-Disposition: form-data; name=\"" + kv[i] + (f ? "\"; filename=\"p.png" : "")
					+ "\"\r\n\r\n").getBytes(UTF_8));
			o.write(f ? (byte[]) kv[i + 1] : kv[i + 1].toString().getBytes(UTF_8));
			o.write("\r\n".getBytes(UTF_8));
		}
		// The closing boundary carries the trailing "--" that ends the form.
		o.write("--Bound4ry--\r\n".getBytes(UTF_8));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Opening the input stream sends the request. HttpURLConnection throws an IOException here
		// for an error status, which fails the test. The body is then copied byte by byte until
		// read returns -1.
		InputStream in = c.getInputStream();
		for (int n; (n = in.read()) >= 0;)
			b.write(n);
		return b.toByteArray();
	}

	private static JSONObject json(String path, Object... kv) throws Exception {
		return new JSONObject(new String(call(path, kv), UTF_8));
	}

	/**
	 * Reports a repair for the phone's user as ChoiceTimeActivity does (the first report registers him, with the
	 * phone as name and password); a technician takes it when taken, and finishes it with level unless null.
	 */
	private static String report(String phone, byte[] photo, boolean taken, String level) throws Exception {
		String sid = json("/BuyerAppApi/get_session_id/client_type/android/").getString("info");
		// A status of 1 means the phone is already registered.
		boolean known = json("/BuyerAppApi/get_phone/client_type/android/phone/" + phone).getInt("status") == 1;
		// A registered phone gets an SMS code. A new phone gets a captcha tied to the session
		// instead. The code is then read back from the backend's printed output under the matching
		// prefix.
		call(known ? "/BuyerAppApi/get_code/client_type/android/phone/" + phone + "/NEWPHPSESSID/" + sid
				: "/BuyerAppApi/get_code_verify/client_type/android/NEWPHPSESSID/" + sid);
		String code = TestSupport.printed(known ? "SMS to " + phone + ": " : "Captcha for s:" + sid + ": ");
		// is_auto_reg 1 registers a new phone on this first report. A null photo drops the file[]
		// part.
		call("/BuyerAppApi/create_repair/client_type/android/NEWPHPSESSID/" + sid, "product_name", "冰箱", "phone", phone,
				"address", "北京市东城区", "fault_detail", "不制冷", "verify", code, "is_auto_reg", "1", "file[]", photo);
		// t is the current time in seconds. toSign is given the phone as both user and password,
		// matching the auto-registration.
		String t = "" + System.currentTimeMillis() / 1000;
		// Row 0 of the first page is taken as the order just made. myOrders relies on the list
		// putting the newest first.
		String id = json("/BuyerAppApi/get_my_repair/p/1/u/" + phone + "/t/" + t + "/q/" + new Common().toSign(phone, phone, t))
				.getJSONArray("info").getJSONObject(0).getString("id");
		if (taken)
			call("/stub/accept", "id", id, "name", "刘师傅", "phone", "13600000001", "lat", "39.92", "lng", "116.41", "price", "120");
		if (level != null)
			call("/stub/finish", "id", id, "pay", "118.50", "level", level);
		return id;
	}

	/** A screen opened logged out asks to log in; its OK opens the login screen. */
	private void askedToLogIn(Class<? extends Activity> screen, Intent intent) {
		// Empty credentials leave the screen treating the user as logged out.
		TestSupport.login(app, "", "");
		Activity a = Robolectric.buildActivity(screen, intent).setup().get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您没有登录，请先登录！", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the OK button's handler before the started intent is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Flings the list to a row and lets it settle; the list then reports that it stopped. */
	private static void scrollTo(ListView list, int row) {
		list.smoothScrollToPosition(row);
		// Three seconds of looper time lets the smooth scroll end and the list's scroll-state
		// callback run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/**
	 * A horizontal swipe at y 100 from x from to x to, with one midpoint. from < to drags right.
	 */
	private static void swipe(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 100, 0));
	}

	private static boolean checked(Activity a, int id) {
		return ((RadioButton) a.findViewById(id)).isChecked();
	}

	/** The fund page (0 this month, 1 all) of the funds screen. */
	private static View page(Activity a, int i) {
		// The page's fragment view, available only after the activity's setup has attached the
		// pager's fragments.
		return ((MoneySlideAdapter) ((ViewPager) a.findViewById(R.id.money_viewpager)).getAdapter()).getItem(i).getView();
	}

	/** My orders page on scroll, rows show their order, each state opens its screen. */
	@Test
	public void myOrders() throws Exception {
		askedToLogIn(MyDingdanActivity.class, null);
		// This creates 11 orders: one finished at level 4, one accepted, then nine new ones.
		// Newest first, the list holds made at row 0, taken at row 9 and done at row 10.
		String phone = "15510130001", done = report(phone, null, true, "4"), taken = report(phone, null, true, null), made = null;
		for (int i = 0; i < 9; i++)
			made = report(phone, null, false, null);
		TestSupport.login(app, phone, phone);
		Activity a = Robolectric.buildActivity(MyDingdanActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.ordermanage);
		// The first page brings 10 rows. Stopping on row 9 loads the 11th, and stopping on row 10
		// finds nothing more and toasts.
		TestSupport.until(() -> list.getCount() == 10);
		scrollTo(list, 9);
		TestSupport.until(() -> list.getCount() == 11);
		scrollTo(list, 10);
		TestSupport.until(() -> " 没有更多订单了".equals(ShadowToast.getTextOfLatestToast()));

		String[] states = { "已生成", "已接单", "已完成" }, ids = { made, taken, done };
		Class<?>[] opens = { WaitbackActivity.class, WaitbackActivity.class, DingdanXiangqingActivity.class };
		View row = null;
		for (int i = 0; i < 3; i++) {
			// at is 0, 9 and 10 for i = 0, 1 and 2, the rows of made, taken and done.
			int at = i == 0 ? 0 : 8 + i;
			// The previous row is passed back as convertView, so the adapter must overwrite every
			// field it sets.
			row = list.getAdapter().getView(at, row, list);
			assertEquals(states[i], text(row, R.id.tv_repair_state));
			assertEquals("冰箱", text(row, R.id.tv_repair_chanpin));
			assertEquals("北京市东城区", text(row, R.id.tv_repair_address));
			list.performItemClick(row, at, at);
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(opens[i].getName(), next.getComponent().getClassName());
			assertEquals(ids[i], next.getStringExtra("id"));
			assertEquals(states[i], next.getStringExtra("state"));
			// The opened screen receives the same time text the row shows.
			assertEquals(text(row, R.id.tv_repair_time), next.getStringExtra("addtime"));
		}
	}

	/** A finished order shows its detail, rating and photo; its tabs and swipes move together. */
	@Test
	public void finishedOrder() throws Exception {
		// A PNG fetched from /avatar/1.png is uploaded as the order's single photo.
		String phone = "15510130002", id = report(phone, call("/avatar/1.png"), true, "4");
		Intent open = new Intent(app, DingdanXiangqingActivity.class).putExtra("id", id).putExtra("state", "已完成");
		askedToLogIn(DingdanXiangqingActivity.class, open);
		TestSupport.login(app, phone, phone);
		final Activity a = Robolectric.buildActivity(DingdanXiangqingActivity.class, open).setup().get();
		final ImageView photo = (ImageView) a.findViewById(R.id.iv_one_tousu);
		// The test waits for both images: the complaint photo and the technician avatar set as a
		// background bitmap.
		TestSupport.until(() -> photo.getDrawable() != null && a.findViewById(R.id.iv_shifu).getBackground() instanceof BitmapDrawable);
		View v = a.getWindow().getDecorView();
		assertEquals("刘师傅", text(v, R.id.tv_name));
		assertEquals("13600000001", text(v, R.id.tv_phone_num));
		assertEquals("冰箱", text(v, R.id.repair_what));
		assertEquals("您维修的产品信息：冰箱", text(v, R.id.tv_repair_infor));
		assertEquals("最终共支付  ￥118.50 元", text(v, R.id.tv_all_pay_money));
		assertEquals("不制冷", text(v, R.id.tv_mingxi_tousu));
		assertEquals(4, ((RatingBar) a.findViewById(R.id.rab_pingjia_yours)).getRating(), 0);
		assertTrue(text(v, R.id.tv_xiangqing_pingjia).startsWith("满意，"));
		// With one photo, only the first image view is visible.
		assertEquals(View.VISIBLE, photo.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.iv_two_tousu).getVisibility());

		View pages = a.findViewById(R.id.ScrollLayout);
		// Tabs and swipes move the same pages. From the third tab, a 280 px rightward swipe goes
		// back to the second; the same swipe leftward returns to the third.
		a.findViewById(R.id.rb_tousu).performClick();
		swipe(pages, 20, 300);
		assertTrue(checked(a, R.id.rb_pingjia));
		swipe(pages, 300, 20);
		assertTrue(checked(a, R.id.rb_tousu));
		a.findViewById(R.id.rb_mingxi).performClick();
		swipe(pages, 300, 20);
		assertTrue(checked(a, R.id.rb_pingjia));
		swipe(pages, 200, 160); // too short: stays
		assertTrue(checked(a, R.id.rb_pingjia));
	}

	/** Rule: a level 1-5 shows its stars and text; none shows neither. */
	@Test
	public void ratingTexts() throws Exception {
		String phone = "15510130003";
		String[] texts = { "", "很不满意，", "不满意，", "一般，", "满意，", "很满意，" };
		for (int level = 0; level <= 5; level++) {
			// Level 0 sends an empty string, not null, so the order is still finished, only
			// without a level.
			String id = report(phone, null, true, level == 0 ? "" : "" + level);
			TestSupport.login(app, phone, phone);
			final Activity a = Robolectric.buildActivity(DingdanXiangqingActivity.class,
					new Intent().putExtra("id", id).putExtra("state", "已完成")).setup().get();
			// The detail has loaded once the pay amount is filled.
			TestSupport.until(() -> text(a.getWindow().getDecorView(), R.id.tv_all_pay_money).length() > 0);
			String shown = text(a.getWindow().getDecorView(), R.id.tv_xiangqing_pingjia);
			// Level 0 must show empty text and no stars. Levels 1 to 5 must begin with
			// texts[level], for example 4 → 满意，.
			assertTrue(shown, level == 0 ? shown.isEmpty() : shown.startsWith(texts[level]));
			assertEquals(level, ((RatingBar) a.findViewById(R.id.rab_pingjia_yours)).getRating(), 0);
		}
	}

	/** Funds' two tabs with their records and sum, paging on scroll, the empty panel. */
	@Test
	public void funds() throws Exception {
		askedToLogIn(MoneyActivity.class, null);
		TestSupport.login(app, "zhangsan", "123456");
		Activity a = Robolectric.buildActivity(MoneyActivity.class).setup().get();
		final View month = page(a, 0), all = page(a, 1);
		final ListView list = (ListView) all.findViewById(R.id.lv_funds);
		// this month has none of the records, all of 2024: its tab shows the empty panel
		TestSupport.until(() -> list.getCount() == 10 && month.findViewById(R.id.ll_notransaction).getVisibility() == View.VISIBLE);
		assertEquals(0, ((ListView) month.findViewById(R.id.lv_funds)).getCount());
		// Both tabs show the same sum, ￥545.00, even though this month has no rows.
		assertEquals("￥545.00", text(month, R.id.tv_amount));
		assertEquals("￥545.00", text(all, R.id.tv_amount));
		// The all-funds button switches the pager to page 1. The button for this month switches it
		// back to 0.
		a.findViewById(R.id.btn_all_money).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewPager) a.findViewById(R.id.money_viewpager)).getCurrentItem());
		View row = list.getAdapter().getView(0, null, list);
		// Row 0 is the newest record and row 11 the oldest, after the second page of 2 records is
		// appended.
		assertEquals("2024-06-01 10:00:00 奖励 5.00 评价奖励", text(row, R.id.txt_date) + " " + text(row, R.id.txt_type) + " "
				+ text(row, R.id.txt_amount) + " " + text(row, R.id.txt_remarks));
		scrollTo(list, 9);
		TestSupport.until(() -> list.getCount() == 12);
		row = list.getAdapter().getView(11, row, list);
		assertEquals("2024-01-05 09:12:00 充值 500.00 在线充值", text(row, R.id.txt_date) + " " + text(row, R.id.txt_type) + " "
				+ text(row, R.id.txt_amount) + " " + text(row, R.id.txt_remarks));
		assertEquals(View.GONE, all.findViewById(R.id.ll_notransaction).getVisibility());
		a.findViewById(R.id.btn_thism_money).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ViewPager) a.findViewById(R.id.money_viewpager)).getCurrentItem());

		// a new user has no records: both tabs show the empty panel
		String phone = "15510130004";
		// report registers the phone, giving a user with no fund records and a sum of ￥0.00.
		report(phone, null, false, null);
		TestSupport.login(app, phone, phone);
		Activity b = Robolectric.buildActivity(MoneyActivity.class).setup().get();
		final View none = page(b, 0), none2 = page(b, 1);
		TestSupport.until(() -> none.findViewById(R.id.ll_notransaction).getVisibility() == View.VISIBLE
				&& none2.findViewById(R.id.ll_notransaction).getVisibility() == View.VISIBLE);
		assertEquals("￥0.00", text(none, R.id.tv_amount));
		assertEquals(0, ((ListView) none2.findViewById(R.id.lv_funds)).getCount());
	}

	/** Rule: a fund list asks for its next page only when a scroll stops on its last row; pages append. */
	@Test
	public void fundsPageOnlyAtTheLastRow() throws Exception {
		TestSupport.login(app, "zhangsan", "123456");
		Activity a = Robolectric.buildActivity(MoneyActivity.class).setup().get();
		final ListView list = (ListView) page(a, 1).findViewById(R.id.lv_funds);
		TestSupport.until(() -> list.getCount() == 10);
		// The latest dialog serves as a marker for page requests: a new one appears each time a
		// page is requested.
		Dialog asked = ShadowDialog.getLatestDialog();
		scrollTo(list, 6);
		// Stopping on row 6 must request nothing, so the latest dialog is still the same one.
		assertSame(asked, ShadowDialog.getLatestDialog());
		scrollTo(list, 9);
		TestSupport.until(() -> list.getCount() == 12);
		// The second page is appended, so row 0 is unchanged.
		assertEquals("2024-06-01 10:00:00", text(list.getAdapter().getView(0, null, list), R.id.txt_date));
		asked = ShadowDialog.getLatestDialog();
		scrollTo(list, 11);
		// past the last page the rows stay, with no empty panel
		final Dialog past = ShadowDialog.getLatestDialog();
		// Stopping on row 11 requests again. The new dialog closes when the empty reply arrives,
		// and the count stays at 12.
		assertNotSame(asked, past);
		TestSupport.until(() -> !past.isShowing());
		assertEquals(View.GONE, page(a, 1).findViewById(R.id.ll_notransaction).getVisibility());
		assertEquals(12, list.getCount());
	}
}

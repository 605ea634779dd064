/*
 * Drives the repair form under Robolectric against the stub backend, covering an immediate report,
 * a booked time, photo capture and the form's refusals. Each test opens the form through open(),
 * which waits until the form holds a fresh session and that session's first captcha has been
 * printed. The test then types into the fields and submits. Captcha and SMS codes are read back
 * from the backend's printed output through TestSupport.printed and count, keyed by the session id
 * kept in SharedPreferences. After a submit, newestOrder() queries the backend as the stored user
 * to check what it saved.
 */
package zentebex.maijiaban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Scanner;

import zentebex.maijiaban.commom.Common;
import zentebex.maijiaban.commom.FileUtils;
import zentebex.maijiaban.ui.PhotoActivity;
import zentebex.maijiaban.ui.WaitbackActivity;

/** The repair form (ChoiceTimeActivity): report now, book a time, photos; and the form's checks. */
@RunWith(RobolectricTestRunner.class)
public class RepairFormTest {

	/**
	 * Points the tests at the stub backend and captures its printed output, which is where the
	 * codes are read from.
	 */
	@BeforeClass
	public static void backend() {
		TestSupport.backend();
	}

	private static SharedPreferences prefs() {
		// The preferences file where the app keeps its session id and the stored login; mode 0 is
		// private.
		return RuntimeEnvironment.getApplication().getSharedPreferences("SHARE_LOGIN_TAG", 0);
	}

	private static String captcha() {
		// The prefix the backend prints before a captcha for the current session; the session id
		// is reread on each call, so the prefix follows whichever session the form holds now.
		return "Captcha for s:" + prefs().getString("SESSION_ID", "") + ": ";
	}

	/** The form as MainActivity starts it with these extras. Waits for its phone check of the empty field (which
	 * shows the captcha line) before its new session comes, so that session always brings one captcha picture. */
	private static ChoiceTimeActivity open(String key, String value) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChoiceTimeActivity.class);
		// Only create() runs here, so the wait below happens before start and resume.
		ActivityController<ChoiceTimeActivity> c = Robolectric.buildActivity(ChoiceTimeActivity.class,
				key == null ? i : i.putExtra(key, value)).create();
		final ChoiceTimeActivity a = c.get();
		// Remembers the session in effect before the form gets its own, so the wait below can tell
		// the new one apart.
		final String old = prefs().getString("SESSION_ID", "");
		TestSupport.until(() -> a.findViewById(R.id.ll_yanzhengma).getVisibility() == View.VISIBLE);
		c.start().resume().visible();
		// Three things must hold: a new session id, the address field filled in, and either no
		// captcha picture or exactly one captcha printed under the new session; without that
		// count, submitNewPhone's wait for a second captcha could end one captcha early.
		TestSupport.until(() -> !prefs().getString("SESSION_ID", "").equals(old) && text(a, R.id.et_my_address).length() > 0
				&& (a.findViewById(R.id.img_yanzhengma).getVisibility() == View.GONE || TestSupport.count(captcha()) == 1));
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void refused(Activity a, String toast) {
		// Clearing first stops an older toast from matching; the toast is read straight after the
		// click without waiting, so this fits only refusals the form makes before any request.
		ShadowToast.reset();
		a.findViewById(R.id.btn_surebaoxiu).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** Types a phone not yet registered, then the code of the new captcha picture it brings; submits. */
	private static void submitNewPhone(final ChoiceTimeActivity a, String phone) throws Exception {
		type(a, R.id.et_phone_num, phone);
		// Typing a phone the backend does not know brings a second captcha under the same session,
		// counting the one open() waited for.
		TestSupport.until(() -> TestSupport.count(captcha()) == 2);
		// An unregistered phone gets no SMS button, so the captcha is its only check.
		assertEquals(View.GONE, a.findViewById(R.id.btn_yanzhengma).getVisibility());
		type(a, R.id.et_yanzhengma, TestSupport.printed(captcha()));
		submitted(a);
	}

	/** Submits, then waits for the waiting screen to be started. */
	private static void submitted(final ChoiceTimeActivity a) throws Exception {
		final Intent waiting = new Intent(a, WaitbackActivity.class);
		a.findViewById(R.id.btn_surebaoxiu).performClick();
		// filterEquals ignores extras, so any start of WaitbackActivity matches.
		TestSupport.until(() -> waiting.filterEquals(shadowOf(a).peekNextStartedActivity()));
	}

	/** get_repair_detail of the newest order of the user logged in. */
	private static JSONObject newestOrder() throws Exception {
		// The first entry of page 1 is taken as the newest order, and its id is then fetched in
		// detail.
		JSONObject list = get("get_my_repair/p/1");
		return get("get_repair_detail/client_type/android/id/" + list.getJSONArray("info").getJSONObject(0).getInt("id"))
				.getJSONObject("info");
	}

	private static JSONObject get(String path) throws Exception {
		// t is the clock in whole seconds, the millisecond reading divided by 1000 and truncated,
		// and it is signed together with the stored username and password.
		String u = prefs().getString("MAP_LOGIN_USERNAME", ""), t = String.valueOf(System.currentTimeMillis() / 1000);
		String q = new Common().toSign(u, prefs().getString("MAP_LOGIN_PASSWORD", ""), t);
		try (InputStream in = new URL(System.getProperty("stub.server") + "/BuyerAppApi/" + path + "/t/" + t + "/u/" + u
				+ "/q/" + q).openStream()) {
			// The \A delimiter makes next() return the whole body as one token.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	@Test
	public void reportsARepairNowThenAgainWithTheKnownPhone() throws Exception {
		Field waiting = ChoiceTimeActivity.class.getDeclaredField("is_wait_time"); // static: another countdown may hold it
		waiting.setAccessible(true);
		waiting.setBoolean(null, true);
		// The product_name extra prefills the product field.
		ChoiceTimeActivity a = open("product_name", "洗衣机");
		assertEquals("洗衣机", text(a, R.id.et_input_repair_leixing));
		// stub.location is comma-separated; the limit of three keeps any commas inside the third
		// part, the address the form fills in.
		assertEquals(System.getProperty("stub.location").split(",", 3)[2], text(a, R.id.et_my_address));
		a.findViewById(R.id.et_input_repair_leixing).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing 空调 in the picker replaces the product passed in and dismisses the picker.
		picker.findViewById(R.id.btn_kongtiao).performClick();
		assertEquals("空调", text(a, R.id.et_input_repair_leixing));
		assertFalse(picker.isShowing());
		// With only the product set, the description check is the first to refuse.
		refused(a, "产品描述不能为空");
		type(a, R.id.et_chanpin_discraption, "不制冷");
		submitNewPhone(a, "15800000008");
		// The auto-registered phone is saved as both username and password, which get() later
		// signs with.
		assertEquals("15800000008", prefs().getString("MAP_LOGIN_USERNAME", ""));
		assertEquals("15800000008", prefs().getString("MAP_LOGIN_PASSWORD", ""));

		// within two hours the stored session brings the phone back; now known, it needs an SMS code
		final ChoiceTimeActivity b = open("product_name", "冰箱");
		// The SMS-code button; its label also shows the countdown.
		final TextView sms = (TextView) b.findViewById(R.id.btn_yanzhengma);
		TestSupport.until(() -> text(b, R.id.et_phone_num).equals("15800000008") && sms.getVisibility() == View.VISIBLE
				&& b.findViewById(R.id.img_yanzhengma).getVisibility() == View.GONE);
		type(b, R.id.et_chanpin_discraption, "结冰");
		ShadowToast.reset();
		sms.performClick();
		// While the button is disabled, its label is a seconds count such as 59秒.
		TestSupport.until(() -> "正在发送短信验证".equals(ShadowToast.getTextOfLatestToast())
				&& sms.getText().toString().matches("\\d+秒"));
		assertFalse(sms.isEnabled());
		Field left = ChoiceTimeActivity.class.getDeclaredField("wait_time");
		left.setAccessible(true);
		left.setInt(b, 1); // the countdown runs in real seconds: skip to its end
		// With one second left, the next tick resets the label to 重新发送 and enables the button
		// again.
		TestSupport.until(() -> sms.getText().toString().equals("重新发送") && sms.isEnabled());
		// The backend prints the SMS code after this prefix; the last one printed for this phone
		// is used.
		type(b, R.id.et_yanzhengma, TestSupport.printed("SMS to 15800000008: "));
		submitted(b);
		// The second order, made under the stored login, is now the newest.
		assertEquals("冰箱", newestOrder().getString("product_name"));
	}

	private static void drag(View wheel, int items) {
		// The finger moves items × 2 × TEXT_SIZE pixels, one row per item as assumed here: 9 items
		// moves it up 18 × TEXT_SIZE from y = 400, and a negative count moves it down instead.
		float y = 400, to = y - items * WheelView.TEXT_SIZE * 2;
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, to, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, to, 0));
	}

	@Test
	public void booksAnAppointment() throws Exception {
		ChoiceTimeActivity a = open("flog", "from_y");
		assertEquals("确认预约", text(a, R.id.btn_surebaoxiu));
		// 今 leaves only the hours after the present one (none in the day's last hour)
		a.findViewById(R.id.ed_choicetime).performClick();
		AlertDialog wheels = ShadowAlertDialog.getLatestAlertDialog();
		// The hour is read on both sides of the looper idle, so a run that crosses an hour
		// boundary still matches one of the two counts.
		int before = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		drag(wheels.findViewById(R.id.day), -1);
		shadowOf(Looper.getMainLooper()).idle();
		int after = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		WheelView hours = wheels.findViewById(R.id.hour);
		int count = hours.getAdapter().getItemsCount();
		// On the current day the hour wheel lists only the later hours: at hour 14 it holds 9
		// entries, 15 to 23, so count is 23 − 14 and the first item is 24 − 9 = 15.
		assertTrue(count == 23 - before || count == 23 - after);
		assertTrue(count == 0 || hours.getAdapter().getItem(0).equals(String.valueOf(24 - count)));
		String shown = hours.getAdapter().getItem(hours.getCurrentItem());
		wheels.findViewById(R.id.tv_sure).performClick();
		// The date line is 今天, then the month and day, then the chosen hour with zero minutes, the
		// parts separated by two spaces.
		assertEquals("今天  " + new SimpleDateFormat("MM月dd日").format(Calendar.getInstance().getTime()) + "  " + shown + "点0分",
				text(a, R.id.tv_date));

		a.findViewById(R.id.ed_choicetime).performClick();
		wheels = ShadowAlertDialog.getLatestAlertDialog();
		// These three drags must yield the day after tomorrow at 9点30分, as asserted below.
		drag(wheels.findViewById(R.id.day), 1);
		drag(wheels.findViewById(R.id.hour), 9);
		drag(wheels.findViewById(R.id.mimute), 30);
		wheels.findViewById(R.id.tv_sure).performClick();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 2);
		String date = "后天  " + new SimpleDateFormat("MM月dd日").format(day.getTime()) + "  9点30分";
		assertEquals(date, text(a, R.id.tv_date));
		// Once a time is picked, the time row is shown.
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_showtime).getVisibility());
		type(a, R.id.et_input_repair_leixing, "热水器");
		type(a, R.id.et_chanpin_discraption, "不出热水");
		type(a, R.id.et_phone_num, "15800000009");
		TestSupport.until(() -> TestSupport.count(captcha()) == 2);
		// A wrong captcha passes the form's own checks and is refused by the backend, so its toast
		// arrives asynchronously.
		type(a, R.id.et_yanzhengma, "0000");
		ShadowToast.reset();
		a.findViewById(R.id.btn_surebaoxiu).performClick();
		TestSupport.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(a, R.id.et_yanzhengma, TestSupport.printed(captcha()));
		submitted(a);
		// The stored content is the description followed by 预约时间 and the date line.
		assertEquals("不出热水；预约时间" + date, newestOrder().getString("content"));
	}

	private static void jpeg(String path) throws Exception {
		// Creates any missing folders, then writes a blank 60×60 bitmap as a JPEG at quality 90.
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Answers the camera and the crop as those apps would. */
	private static void shoot(ChoiceTimeActivity a) throws Exception {
		a.findViewById(R.id.ibtn_title_right).performClick();
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is answered with a file written at its EXTRA_OUTPUT path, followed by
		// RESULT_OK.
		jpeg(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(out.toString().startsWith("file:///sdcard/formats/"));
		jpeg(Environment.getExternalStorageDirectory() + out.getPath().substring("/sdcard".length()));
		// The crop's result carries the output URI as its data.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(out));
	}

	@Test
	public void takesPhotosAndSendsThemWithTheReport() throws Exception {
		FileUtils.SDPATH = Environment.getExternalStorageDirectory() + "/formats/"; // this test's storage
		// bitmap is a static list that outlives a single test, so it is emptied before photos are
		// counted.
		PhotoActivity.bitmap.clear();
		ChoiceTimeActivity a = open("product_name", "空调");
		GridView grid = (GridView) a.findViewById(R.id.noScrollgridview);
		shadowOf(a).setCurrentFocus(a.findViewById(R.id.et_chanpin_discraption)); // the user typed here first
		type(a, R.id.et_chanpin_discraption, "漏水");
		ShadowToast.reset();
		// Tapping cell 0 while storage is not mounted gives only this toast.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertEquals("sdcard已拔出，不能选择照片", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the camera cancelled starts no crop; a crop cancelled adds nothing to upload (the count below)
		a.findViewById(R.id.ibtn_title_right).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// Nothing was started after the cancelled camera.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		a.findViewById(R.id.ibtn_title_right).performClick();
		// An accepted camera result starts the crop, which is then cancelled.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// Six accepted photos, each one going through the camera and the crop.
		for (int i = 0; i < 6; i++)
			shoot(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ly_picture).getVisibility());
		// With six photos the grid holds six cells, and cell 5 shows its delete button.
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, grid.getAdapter().getView(5, null, grid).findViewById(R.id.item_grida_bt).getVisibility());
		// Tapping cell 2 starts the viewer with ID 2; the viewer shows the very same Bitmap object
		// as bitmap.get(2).
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(2, view.getIntExtra("ID", -1));
		Activity photo = Robolectric.buildActivity(PhotoActivity.class, view).setup().get();
		assertSame(PhotoActivity.bitmap.get(2),
				((BitmapDrawable) ((ImageView) photo.findViewById(R.id.iv_photo)).getDrawable()).getBitmap());
		// After the photo in cell 0 is deleted the grid still holds six cells, but cell 5 no
		// longer has a delete button.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_grida_bt).performClick();
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals(View.GONE, grid.getAdapter().getView(5, null, grid).findViewById(R.id.item_grida_bt).getVisibility());
		submitNewPhone(a, "15800000010");
		// Five photos are stored with the report.
		assertEquals(5, newestOrder().getJSONArray("Imgs").length());
	}

	@Test
	public void refusesEmptyFieldsAndBadCodes() throws Exception {
		ChoiceTimeActivity a = open(null, null);
		// Clears the address that open() filled in, so that the address check refuses later, in
		// its turn.
		type(a, R.id.et_my_address, "");
		// Checks run in this order: product, description, phone, address, then code; each field is
		// filled only after its own refusal.
		refused(a, "产品名称不能为空");
		type(a, R.id.et_input_repair_leixing, "冰箱");
		refused(a, "产品描述不能为空");
		type(a, R.id.et_chanpin_discraption, "不制冷");
		refused(a, "联系方式不能为空");
		// Six digits are enough to pass the phone check here, because that check only refuses an
		// empty field.
		type(a, R.id.et_phone_num, "158000");
		refused(a, "报修地址不能为空");
		type(a, R.id.et_my_address, "北京市东城区东长安街1号");
		// An empty code, a code containing a letter and a three-digit code are each refused before
		// any request.
		for (String bad : new String[] { "", "12a4", "123" }) {
			type(a, R.id.et_yanzhengma, bad);
			refused(a, "验证码有误，请重新输入验证码");
		}
		ShadowToast.reset();
		// The SMS button refuses the same short phone that the submit checks let through.
		a.findViewById(R.id.btn_yanzhengma).performClick();
		assertEquals("请输入正确的手机号！", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_yanzhengma, "0000");
		// 0000 gets past the form but is refused by the backend, and no waiting screen is started.
		a.findViewById(R.id.btn_surebaoxiu).performClick();
		TestSupport.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}

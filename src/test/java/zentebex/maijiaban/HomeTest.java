/*
 * Robolectric tests that drive the home screen (MainActivity) and the screens it opens. Results
 * are read from widgets, started intents, toasts, alert dialogs and the SHARE_LOGIN_TAG
 * preferences. The static helpers open, next, text and prefs are package-visible, and LoginTest
 * reuses them as HomeTest.open and so on. Each test builds fresh activities with open, and next
 * takes one started intent off an activity's record, so each assertion checks an intent a single
 * click produced. Asynchronous results are waited on with TestSupport.until before they are
 * asserted.
 */
package zentebex.maijiaban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import zentebex.maijiaban.ui.LoginActivity;
import zentebex.maijiaban.ui.ParkingActivity;
import zentebex.maijiaban.ui.SlideMenu;
import zentebex.maijiaban.ui.WaitbackActivity;

/** The home screen, its menus, the about and parking screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Runs once before the first test of the class. The one test that changes the stub.server
	 * property puts it back in a finally block, so later tests see the same address.
	 */
	@BeforeClass
	public static void backend() {
		TestSupport.backend();
	}

	/**
	 * The preferences file holding the session id, the login and the WeChat token that these tests
	 * assert on. Mode 0 is Context.MODE_PRIVATE.
	 */
	static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences("SHARE_LOGIN_TAG", 0);
	}

	/**
	 * setup() drives the activity through create, start, resume and visible, so views are inflated
	 * and listeners are set before the test clicks anything.
	 */
	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The next screen the activity started, checked to be of the class. */
	static Intent next(Activity a, Class<?> cls) {
		// If the activity started nothing, i is null and the next line fails with a
		// NullPointerException instead of an assertion message.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void homeShowsOwnMarkerSessionAndSlideMenu() throws Exception {
		final MainActivity a = open(MainActivity.class, null);
		final MapView map = (MapView) a.findViewById(R.id.bmapView);
		// Two asynchronous results are awaited here: the map's third child (index 2, tapped in
		// tappingOwnMarkerStoresTheWechatToken) and a saved session id.
		TestSupport.until(() -> map.getChildCount() == 3 && prefs(a).getString("SESSION_ID", null) != null);
		// The map ends up centred on latitude 39.9087, checked to a tolerance of 1e-9.
		assertEquals(39.9087, map.getMap().getMapStatus().target.latitude, 1e-9);
		assertEquals(26, prefs(a).getString("SESSION_ID", "").length());

		SlideMenu menu = (SlideMenu) a.findViewById(R.id.slide_menu);
		View centre = a.findViewById(R.id.iv_main_center);
		// The click only starts the menu's scroll. One second of main-looper time lets it run out,
		// and drawing the decor view into a bitmap makes the views call computeScroll, so
		// getScrollX reads the final offset.
		centre.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View screen = a.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		// Open means scrolled left by the full width of the first child, the side panel. A 300 px
		// panel gives scrollX -300.
		assertEquals(-menu.getChildAt(0).getWidth(), menu.getScrollX());
		assertEquals("帐号登录", text(a, R.id.tv_login_tab));
		assertEquals(View.GONE, a.findViewById(R.id.btn_exit_login).getVisibility());
		// The second click closes the menu, and isMainScreenShowing is checked at once, without
		// idling.
		centre.performClick();
		assertTrue(menu.isMainScreenShowing());

		a.findViewById(R.id.iv_main_void).performClick();
		assertEquals("该功能暂未开放，请等待后续版本！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The same ACTION_DOWN event is sent twice with no clock advance between the presses. The
		// first press only toasts and starts nothing; the second starts an intent in
		// CATEGORY_HOME.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void eachApplianceOpensTheRepairForm() {
		MainActivity a = open(MainActivity.class, null);
		// ids and names are parallel: the i-th button must send names[i] as product_name. btn_more
		// sends no name, so getStringExtra returns null.
		int[] ids = { R.id.btn_xiyiji, R.id.btn_bingxiang, R.id.btn_reshuiqi, R.id.btn_kongtiao, R.id.btn_sound,
				R.id.btn_paobuji, R.id.btn_meiqizao, R.id.btn_phone, R.id.btn_more };
		String[] names = { "洗衣机", "冰箱", "热水器", "空调", "音响", "跑步机", "燃气灶", "手机", null };
		Intent form = null;
		for (int i = 0; i < ids.length; i++) {
			// The chooser dialog is reopened on every round because each button click dismisses
			// it, as checked below.
			a.findViewById(R.id.et_main_input).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			d.findViewById(ids[i]).performClick();
			assertFalse(d.isShowing());
			// form ends up holding the last round's intent, the one from btn_more, which opens the
			// form below.
			form = next(a, ChoiceTimeActivity.class);
			assertEquals(names[i], form.getStringExtra("product_name"));
		}
		ChoiceTimeActivity more = open(ChoiceTimeActivity.class, form);
		// With no product name, the field stays empty and shows its hint instead.
		assertEquals("", text(more, R.id.et_input_repair_leixing));
		assertEquals("报修产品名称", ((TextView) more.findViewById(R.id.et_input_repair_leixing)).getHint());

		// Picking an appliance opens the form in immediate mode, so its button reads 马上报修.
		a.findViewById(R.id.et_main_input).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_kongtiao).performClick();
		ChoiceTimeActivity now = open(ChoiceTimeActivity.class, next(a, ChoiceTimeActivity.class));
		assertEquals("空调", text(now, R.id.et_input_repair_leixing));
		assertEquals("马上报修", text(now, R.id.btn_surebaoxiu));

		// The order icon opens the same form in booking mode: the button reads 确认预约 and the time
		// field ed_choicetime is visible.
		a.findViewById(R.id.iv_main_order).performClick();
		ChoiceTimeActivity booking = open(ChoiceTimeActivity.class, next(a, ChoiceTimeActivity.class));
		assertEquals("确认预约", text(booking, R.id.btn_surebaoxiu));
		assertEquals(View.VISIBLE, booking.findViewById(R.id.ed_choicetime).getVisibility());
	}

	@Test
	public void exitClearsTheLogin() {
		// The login is stored before the activity is built, so the home screen starts in the
		// logged-in state.
		TestSupport.login(org.robolectric.RuntimeEnvironment.getApplication(), "zhangsan", "123456");
		MainActivity a = open(MainActivity.class, null);
		assertEquals("zhangsan", text(a, R.id.tv_self_account));
		assertEquals("帐号切换", text(a, R.id.tv_login_tab));
		a.findViewById(R.id.btn_exit_login).performClick();
		// Exit removes both keys outright: the reads return null, not an empty string.
		assertNull(prefs(a).getString("MAP_LOGIN_USERNAME", null));
		assertNull(prefs(a).getString("MAP_LOGIN_PASSWORD", null));
		assertEquals("请登录", text(a, R.id.tv_self_account));
		// Exit also starts MainActivity again; that fresh instance must come up logged out.
		MainActivity again = open(MainActivity.class, next(a, MainActivity.class));
		assertEquals("帐号登录", text(again, R.id.tv_login_tab));
		assertEquals(View.GONE, again.findViewById(R.id.btn_exit_login).getVisibility());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		MainActivity a = open(MainActivity.class, null);
		a.findViewById(R.id.tv_about_repair).performClick();
		AboutActivity about = open(AboutActivity.class, next(a, AboutActivity.class));
		assertEquals("报修一站通", text(about, R.id.tv_about_name));
		assertEquals("版本 1.0", text(about, R.id.tv_about_version));
	}

	@Test
	public void optionsMenuOpensItsScreens() {
		MainActivity a = open(MainActivity.class, null);
		// A RoboMenu inflated from R.menu.main stands outside any activity's menu, so the same
		// MenuItem objects can be fed to every screen's onOptionsItemSelected.
		Menu menu = new RoboMenu(a);
		a.getMenuInflater().inflate(R.menu.main, menu);
		a.onOptionsItemSelected(menu.findItem(R.id.my_order));
		// Logged out, my_order only toasts and starts nothing. The expected text keeps its leading
		// and trailing spaces exactly.
		assertEquals(" 您还没有登录，请先登录  ", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		TestSupport.login(a, "zhangsan", "123456");
		// WaitbackActivity is given an id, a state and an addtime formatted as yyyy-MM-dd HH:mm:ss
		// from the current time.
		Intent wait = new Intent(a, WaitbackActivity.class).putExtra("id", "1").putExtra("state", "已生成")
				.putExtra("addtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		Activity[] screens = { a, open(LoginActivity.class, null), open(ChoiceTimeActivity.class, null),
				open(WaitbackActivity.class, wait), open(MyDingdanActivity.class, null) };
		int[] items = { R.id.account_switchin, R.id.my_order, R.id.money_manager, R.id.account_manager,
				R.id.password_modify };
		Class<?>[] to = { LoginActivity.class, MyDingdanActivity.class, MoneyActivity.class,
				AccountManagerActivity.class, ChangepassActivity.class };
		for (Activity s : screens) {
			// Intents started while a screen was opening are dropped first, so next sees only what
			// the menu item started.
			shadowOf(s).clearNextStartedActivities();
			// 5 screens × 5 items = 25 checks. Each item must open the screen at the same index of
			// to on every screen.
			for (int i = 0; i < items.length; i++) {
				s.onOptionsItemSelected(menu.findItem(items[i]));
				next(s, to[i]);
			}
		}
	}

	@Test
	public void tappingOwnMarkerStoresTheWechatToken() throws Exception {
		final MainActivity a = open(MainActivity.class, null);
		final MapView map = (MapView) a.findViewById(R.id.bmapView);
		TestSupport.until(() -> map.getChildCount() == 3);
		assertNull(prefs(a).getString("WX_ACCESS_TOKEN", null));
		// the mistake: the token service out of reach; the screen goes on, and a second later it asks again
		String server = System.getProperty("stub.server");
		// Binding to port 0 picks a free loopback port. Closing it leaves a port with no listener,
		// so connecting there fails at once instead of waiting for a timeout.
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		gone.close();
		System.setProperty("stub.server", "http://127.0.0.1:" + gone.getLocalPort());
		// The private counter int_get_token_sum is read through reflection. The test waits for it
		// to reach 1 after the first failed fetch.
		final Field tries = MainActivity.class.getDeclaredField("int_get_token_sum");
		tries.setAccessible(true);
		long start = System.currentTimeMillis();
		try {
			map.getChildAt(2).performClick();
			TestSupport.until(() -> tries.getInt(a) == 1);
		} finally {
			// The saved address is put back even if the wait fails, so the retry and later tests
			// reach the backend again.
			System.setProperty("stub.server", server);
		}
		// The failure must be handled within a second of the tap. This shows the token has not yet
		// been fetched again before the clock is advanced.
		assertTrue(System.currentTimeMillis() - start < 1000);
		assertNull(prefs(a).getString("WX_ACCESS_TOKEN", null));
		// Advancing the main looper by one second releases the retry, which now goes to the
		// restored address.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestSupport.until(() -> prefs(a).getString("WX_ACCESS_TOKEN", null) != null);
		// The stored token must be exactly 64 lowercase hexadecimal characters.
		assertTrue(prefs(a).getString("WX_ACCESS_TOKEN", "").matches("[0-9a-f]{64}"));
	}

	@Test
	public void parkingOpensAnEmptyWindow() {
		Activity p = open(ParkingActivity.class, null);
		// ParkingActivity puts nothing into its content frame.
		assertEquals(0, ((ViewGroup) p.findViewById(android.R.id.content)).getChildCount());
	}
}

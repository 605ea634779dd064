/*
 * Robolectric tests of LoginActivity. They cover empty-field checks, a wrong password, saving and
 * prefilling the remembered login, and which screen a successful login starts for each startflag
 * value. They reuse HomeTest's helpers and read dialogs and toasts through Robolectric shadows.
 * Login requests go to the backend prepared by TestSupport.backend, so their outcome is waited on
 * with TestSupport.until, not asserted at once.
 */
package zentebex.maijiaban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import zentebex.maijiaban.ui.LoginActivity;

/** Logging in from the home screen's locked entries, and where a login goes on to. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@BeforeClass
	public static void backend() {
		TestSupport.backend();
	}

	/**
	 * Returns null when no alert dialog has been shown. String.valueOf turns a dialog with no
	 * message into the text "null" instead of throwing.
	 */
	static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/**
	 * Types into both fields and taps login without waiting. Callers wait for whatever the tap
	 * leads to.
	 */
	static void type(LoginActivity a, String user, String password) {
		((EditText) a.findViewById(R.id.user_name)).setText(user);
		((EditText) a.findViewById(R.id.password)).setText(password);
		a.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void lockedEntriesAskToLogInThenGoOn() throws Exception {
		MainActivity home = HomeTest.open(MainActivity.class, null);
		int[] entries = { R.id.tv_my_dingdan, R.id.tv_money_guanli, R.id.tv_account_guanli, R.id.tv_repair_pasw };
		Intent ask = null;
		for (int i = 0; i < entries.length; i++) {
			home.findViewById(entries[i]).performClick();
			assertEquals("您还没有登录，请先登录", ShadowToast.getTextOfLatestToast());
			ask = HomeTest.next(home, LoginActivity.class);
			// The home entries ask for login with startflag 1, 2, 3 and 4 in turn. ask keeps the
			// last one, flag 4, for the login screen below.
			assertEquals(i + 1, ask.getIntExtra("startflag", 0));
		}
		final LoginActivity a = HomeTest.open(LoginActivity.class, ask);
		// An empty password is rejected before any request is sent, so the dialog is there
		// immediately.
		type(a, "zhangsan", "");
		assertEquals("用户名或者密码不能为空！", dialogText());
		type(a, "zhangsan", "654321");
		// A wrong password comes back from the backend as a dialog, and the screen stays open for
		// another try.
		TestSupport.until(() -> "密码错误".equals(dialogText()));
		assertFalse(a.isFinishing());

		((CheckBox) a.findViewById(R.id.loginRemember)).setChecked(true);
		type(a, "zhangsan", "123456");
		TestSupport.until(a::isFinishing);
		// With startflag 4, a successful login finishes the screen and starts ChangepassActivity.
		HomeTest.next(a, ChangepassActivity.class);
		SharedPreferences login = HomeTest.prefs(a);
		assertEquals("zhangsan", login.getString("MAP_LOGIN_USERNAME", null));
		assertEquals("123456", login.getString("MAP_LOGIN_PASSWORD", null));
		// A fresh login screen reads the saved values back into both fields and ticks the box.
		LoginActivity again = HomeTest.open(LoginActivity.class, null);
		assertEquals("zhangsan", HomeTest.text(again, R.id.user_name));
		assertEquals("123456", HomeTest.text(again, R.id.password));
		assertTrue(((CheckBox) again.findViewById(R.id.loginRemember)).isChecked());
	}

	@Test
	public void loginGoesOnByStartflagAndForgetsWhenUnticked() throws Exception {
		// Flag 0 maps to null, meaning the login screen just finishes and starts nothing. Flags 1
		// to 3 open the screen at that index.
		Class<?>[] to = { null, MyDingdanActivity.class, MoneyActivity.class, AccountManagerActivity.class };
		for (int flag = 0; flag < to.length; flag++) {
			Intent ask = new Intent().putExtra("startflag", flag);
			final LoginActivity a = HomeTest.open(LoginActivity.class, ask);
			type(a, "lisi", "lisi2024");
			TestSupport.until(a::isFinishing);
			if (to[flag] == null) {
				assertNull(shadowOf(a).getNextStartedActivity());
			} else {
				HomeTest.next(a, to[flag]);
			}
		}

		// the remembered login is dropped when the box is unticked
		SharedPreferences saved = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("SAVE_LOGIN_TAG", 0);
		// The remembered login is stored under SAVE_LOGIN_TAG, so the next login screen opens
		// prefilled and ticked.
		saved.edit().putString("SAVE_LOGIN_USERNAME", "lisi").putString("SAVE_LOGIN_PASSWORD", "lisi2024")
				.putBoolean("SAVE_LOGIN_CHECKBOK", true).commit();
		final LoginActivity a = HomeTest.open(LoginActivity.class, null);
		((CheckBox) a.findViewById(R.id.loginRemember)).setChecked(false);
		// The login is tapped without typing, using the prefilled values. All three keys must then
		// be gone.
		a.findViewById(R.id.btn_login).performClick();
		TestSupport.until(a::isFinishing);
		assertFalse(saved.contains("SAVE_LOGIN_USERNAME") || saved.contains("SAVE_LOGIN_PASSWORD")
				|| saved.contains("SAVE_LOGIN_CHECKBOK"));
	}
}

/*
 * Drives the account and password screens under Robolectric against the backend that TestSupport
 * sets up once for the class. Assertions cover views, toasts, preferences and started intents.
 * Each test first logs a user in through TestSupport.login. Steps that wait on a request use
 * TestSupport.until with a condition instead of asserting at once.
 */
package zentebex.maijiaban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import zentebex.maijiaban.ui.LoginActivity;

/** The account profile and changing the password, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@BeforeClass
	public static void backend() {
		TestSupport.backend();
	}

	/**
	 * Reads the app's preferences by name, the same stores the screens write to.
	 */
	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean checked(Activity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	/**
	 * Sets the field's text directly, as typing would, without key events.
	 */
	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	@Test
	public void profileIsSubmittedAndFilledInNextTime() throws Exception {
		TestSupport.login(RuntimeEnvironment.getApplication(), "lisi", "lisi2024");
		AccountManagerActivity a = Robolectric.setupActivity(AccountManagerActivity.class);
		type(a, R.id.ed_name, "李小四");
		// Opening the popup and tapping a view in it must close the popup and copy that view's
		// text into the hint field.
		a.findViewById(R.id.ly_passtishi).performClick();
		assertTrue(a.pop.isShowing());
		TextView question = (TextView) a.pop.getContentView().findViewById(R.id.c);
		question.performClick();
		assertFalse(a.pop.isShowing());
		assertEquals(question.getText().toString(), text(a, R.id.ed_passtishi));
		type(a, R.id.ed_daan, "苏州");
		// the mistake: a second sex tapped; only the last one stays ticked
		a.findViewById(R.id.rb_nan).performClick();
		a.findViewById(R.id.rb_nv).performClick();
		assertFalse(checked(a, R.id.rb_nan));
		assertTrue(checked(a, R.id.rb_nv));
		// The success toast appears only after the request completes, hence the wait.
		a.findViewById(R.id.surexiugai).performClick();
		TestSupport.until(() -> "资料修改成功".equals(ShadowToast.getTextOfLatestToast()));

		// A fresh screen must refill every field from what was saved, with only rb_nv ticked.
		AccountManagerActivity b = Robolectric.setupActivity(AccountManagerActivity.class);
		assertEquals("李小四", text(b, R.id.ed_name));
		assertEquals(question.getText().toString(), text(b, R.id.ed_passtishi));
		assertEquals("苏州", text(b, R.id.ed_daan));
		assertTrue(checked(b, R.id.rb_nv));
		assertFalse(checked(b, R.id.rb_nan) || checked(b, R.id.rb_bm));
	}

	@Test
	public void sexIsSentAsOneTwoOrZeroAndReadBack() throws Exception {
		TestSupport.login(RuntimeEnvironment.getApplication(), "lisi", "lisi2024");
		// Each button is paired with its code: rb_nan sends 1, rb_nv 2 and rb_bm 0.
		final int[] ids = { R.id.rb_nan, R.id.rb_nv, R.id.rb_bm };
		final String[] codes = { "1", "2", "0" };
		for (int i = 0; i < ids.length; i++) {
			final String code = codes[i];
			Activity a = Robolectric.setupActivity(AccountManagerActivity.class);
			a.findViewById(ids[i]).performClick();
			a.findViewById(R.id.surexiugai).performClick();
			// The saved code lands in SAVE_ACCOUNT_TAG under SAVE_ACCOUNT_CHECKBOK, and the test
			// waits for it before reopening.
			TestSupport.until(() -> code.equals(prefs("SAVE_ACCOUNT_TAG").getString("SAVE_ACCOUNT_CHECKBOK", null)));
			Activity b = Robolectric.setupActivity(AccountManagerActivity.class);
			// Only button i may be checked in the reopened screen; the code serves as the failure
			// message.
			for (int j = 0; j < ids.length; j++)
				assertEquals(code, i == j, checked(b, ids[j]));
		}
	}

	@Test
	public void passwordChangeLogsOutAndTheNewPasswordLogsIn() throws Exception {
		TestSupport.login(RuntimeEnvironment.getApplication(), "wangwu", "wangwu88");
		ChangepassActivity a = Robolectric.setupActivity(ChangepassActivity.class);
		int[] fields = { R.id.ed_yuanmima, R.id.ed_newpass, R.id.ed_sure };
		// One tap on showpassword reveals all three fields, and a second tap hides them again.
		a.findViewById(R.id.showpassword).performClick();
		for (int id : fields)
			assertFalse(((EditText) a.findViewById(id)).getTransformationMethod() instanceof PasswordTransformationMethod);
		a.findViewById(R.id.showpassword).performClick();
		for (int id : fields)
			assertTrue(((EditText) a.findViewById(id)).getTransformationMethod() instanceof PasswordTransformationMethod);

		// the mistake: the new password typed differently twice empties both
		type(a, R.id.ed_yuanmima, "wangwu88");
		type(a, R.id.ed_newpass, "wangwu99");
		type(a, R.id.ed_sure, "wangwu98");
		a.findViewById(R.id.surexiugai).performClick();
		assertEquals("两次输入新密码不一样,请重新输入", ShadowToast.getTextOfLatestToast());
		// Both new-password fields are cleared and no screen is started, so the user stays here.
		assertEquals("", text(a, R.id.ed_newpass) + text(a, R.id.ed_sure));
		assertNull(shadowOf(a).getNextStartedActivity());

		// The old password is not typed again; the later success shows the mismatch left it in
		// place.
		type(a, R.id.ed_newpass, "wangwu99");
		type(a, R.id.ed_sure, "wangwu99");
		a.findViewById(R.id.surexiugai).performClick();
		TestSupport.until(() -> "密码修改成功，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(a.isFinishing());
		// Success logs the user out: the username key is gone from SHARE_LOGIN_TAG and
		// LoginActivity is the next screen.
		assertFalse(prefs("SHARE_LOGIN_TAG").contains("MAP_LOGIN_USERNAME"));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		// The login screen is built from that same intent, and logging in with the new password
		// must save it as the stored password.
		Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		type(login, R.id.user_name, "wangwu");
		type(login, R.id.password, "wangwu99");
		login.findViewById(R.id.btn_login).performClick();
		TestSupport.until(() -> "wangwu99".equals(prefs("SHARE_LOGIN_TAG").getString("MAP_LOGIN_PASSWORD", null)));
	}

	/** validate's four rules, each refused (six letters pass the length rule), then the server's refusal; an unknown
	 * user, so no account changes. */
	@Test
	public void passwordRulesRefuse() throws Exception {
		// Logging in with secret1 sets the old password the screen checks against, so secret9 and
		// an empty field are refused.
		TestSupport.login(RuntimeEnvironment.getApplication(), "nobody", "secret1");
		ChangepassActivity a = Robolectric.setupActivity(ChangepassActivity.class);
		String wrong = "原密码错误，请重新输入", form = "手机密码格式错误,新密码应大于6个字符";
		String[][] cases = { { "", "secret2", "secret2", wrong }, { "secret9", "secret2", "secret2", wrong },
				{ "secret1", "secret1", "secret1", "新密码与原密码不能相同，请重新输入" }, { "secret1", "abc12", "abc12", form },
				{ "secret1", "abcdefghijklmnopq", "abcdefghijklmnopq", form },
				{ "secret1", "abc123", "abc124", "两次输入新密码不一样,请重新输入" } };
		for (String[] c : cases) {
			// Clearing toasts first keeps a toast from an earlier case from passing this one; the
			// message names the failing case.
			ShadowToast.reset();
			type(a, R.id.ed_yuanmima, c[0]);
			type(a, R.id.ed_newpass, c[1]);
			type(a, R.id.ed_sure, c[2]);
			a.findViewById(R.id.surexiugai).performClick();
			// These refusals are asserted at once, with no wait.
			assertEquals(c[0] + "/" + c[1], c[3], ShadowToast.getTextOfLatestToast());
		}
		// past the rules the server refuses the unknown user: its reason shows and the login stays
		type(a, R.id.ed_yuanmima, "secret1");
		type(a, R.id.ed_newpass, "secret2");
		type(a, R.id.ed_sure, "secret2");
		a.findViewById(R.id.surexiugai).performClick();
		// Unlike the rule refusals, this one arrives asynchronously, hence until.
		TestSupport.until(() -> "签名错误，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("nobody", prefs("SHARE_LOGIN_TAG").getString("MAP_LOGIN_USERNAME", null));
	}
}

/*
 * Runs the password recovery screen under Robolectric against the class-wide backend, reaching it
 * from the login screen's link. Each step taps a view and waits for the expected toast. The SMS
 * code and the captcha code are obtained from TestSupport.printed, using a prefix that names the
 * phone or the picture.
 */
package zentebex.maijiaban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zentebex.maijiaban.ui.LoginActivity;

/** Finding a password by phone and by e-mail (FindpasswordActivity), and the screen's own checks. */
@RunWith(RobolectricTestRunner.class)
public class FindpasswordTest {

	@BeforeClass
	public static void backend() {
		TestSupport.backend();
	}

	/** Opens the screen from the login screen's "forgot password", with a session id as MainActivity stores one. */
	private static FindpasswordActivity open() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// nanoTime makes the session id differ on every call, so each opened screen starts its own
		// session.
		login.getSharedPreferences("SHARE_LOGIN_TAG", 0).edit().putString("SESSION_ID", "find" + System.nanoTime()).commit();
		login.findViewById(R.id.tv_forget_pas).performClick();
		// The recovery screen is built from the intent the login screen started, so it receives
		// the same extras.
		return (FindpasswordActivity) Robolectric
				.buildActivity(FindpasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Taps the view, then waits for the toast. */
	private static void tapSays(Activity a, int id, final String toast) throws Exception {
		// Resetting first means an identical toast from an earlier step cannot satisfy the wait.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		TestSupport.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void findsAPasswordByPhoneAndByMail() throws Exception {
		final FindpasswordActivity a = open();
		// The screen opens on the phone method: its tab has the asserted text colour and the phone
		// layout is visible.
		assertEquals(0xff59b042, ((TextView) a.findViewById(R.id.btn_through_phone)).getCurrentTextColor());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_Throughphone).getVisibility());
		type(a, R.id.ed_username, "lisi");
		type(a, R.id.ed_phoneno, "13900139002");
		tapSays(a, R.id.tv_showyzmcode, "正在发送短信验证");
		type(a, R.id.ed_verificationcode, TestSupport.printed("SMS to 13900139002: "));
		type(a, R.id.ed_newpassword, "lisi2024");
		type(a, R.id.ed_surenewpassw, "lisi2025");
		tapSays(a, R.id.suretijiao, "两次输入新密码不一样,请重新输入");
		// A mismatch clears the new-password field.
		assertEquals("", ((TextView) a.findViewById(R.id.ed_newpassword)).getText().toString());
		// lisi's own password again, so that other tests still log in with it
		type(a, R.id.ed_newpassword, "lisi2024");
		type(a, R.id.ed_surenewpassw, "lisi2024");
		tapSays(a, R.id.suretijiao, "找回密码成功，请用新密码登录");
		// Success finishes the screen.
		assertTrue(a.isFinishing());

		final FindpasswordActivity m = open();
		m.findViewById(R.id.btn_through_mailbox).performClick();
		assertEquals(View.VISIBLE, m.findViewById(R.id.layout_Throughemail).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.layout_Throughphone).getVisibility());
		final ImageView picture = (ImageView) m.findViewById(R.id.ig_emshowyzmcode);
		// The captcha picture loads asynchronously, so the code is typed only once it is shown.
		TestSupport.until(() -> picture.getDrawable() != null);
		// the code of the picture shown on opening, with no tap for a new one
		type(m, R.id.ed_emverificationcode, TestSupport.printed("Captcha for r:" + m.randompicture + ": "));
		type(m, R.id.ed_emusername, "lisi");
		type(m, R.id.ed_email, "lisi@mail.example");
		tapSays(m, R.id.suretijiao, "重置密码的链接已发送到您的邮箱");
		// The mail step must also have printed something for that address.
		assertNotNull(TestSupport.printed("Mail to lisi@mail.example: "));
	}

	@Test
	public void refusesAWrongPhoneCodeOrMail() throws Exception {
		FindpasswordActivity a = open();
		// Ten digits are refused as a phone number.
		type(a, R.id.ed_phoneno, "1390013900");
		tapSays(a, R.id.tv_showyzmcode, "请输入正确的手机号！");
		type(a, R.id.ed_username, "zhangsan");
		type(a, R.id.ed_phoneno, "13900139002");
		// A valid phone number that belongs to a different user is refused as well.
		tapSays(a, R.id.tv_showyzmcode, "用户名与手机号码不符");
		type(a, R.id.ed_username, "lisi");
		// A wrong code is refused even though the two new passwords match.
		type(a, R.id.ed_verificationcode, "000000");
		type(a, R.id.ed_newpassword, "x1234");
		type(a, R.id.ed_surenewpassw, "x1234");
		tapSays(a, R.id.suretijiao, "短信验证码错误");

		// The same screen switches to mail, which checks the user against the address and then the
		// captcha code.
		a.findViewById(R.id.btn_through_mailbox).performClick();
		type(a, R.id.ed_emusername, "lisi");
		type(a, R.id.ed_email, "zhangsan@mail.example");
		tapSays(a, R.id.suretijiao, "用户名与邮箱不符");
		type(a, R.id.ed_email, "lisi@mail.example");
		type(a, R.id.ed_emverificationcode, "0000");
		tapSays(a, R.id.suretijiao, "验证码错误");
	}
}

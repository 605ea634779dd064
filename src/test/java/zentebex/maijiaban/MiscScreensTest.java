/*
 * Robolectric tests for the test screen, the order tabs, the comment title and the date picker,
 * plus the custom widgets beneath them: WheelView wheels inside WheelMain and the MyScrollLayout
 * pager. Gestures are made by drag, which sends a down, two moves and an up straight to a view, so
 * each widget's own touch handling decides the result. assertShownAlone lets a page scroll finish
 * before it measures which panel is on screen.
 */
package zentebex.maijiaban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zentebex.maijiaban.time.WheelMain;
import zentebex.maijiaban.ui.DingdanActivity;
import zentebex.maijiaban.ui.DingdanXiangqingActivity;
import zentebex.maijiaban.ui.MyScrollLayout;

/** The test screen, order tabs, comment title and date picker, and the wheel and page rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MiscScreensTest {

	@BeforeClass
	public static void backend() {
		TestSupport.backend();
	}

	@Test
	public void testScreenShowsEachReplyAndTheTitleBarToasts() throws Exception {
		Activity a = Robolectric.buildActivity(TestActivity.class).setup().get();
		final TextView line1 = a.findViewById(R.id.tv_textview1), line2 = a.findViewById(R.id.tv_textview2),
				code = a.findViewById(R.id.tv_getCode);
		assertEquals("报修一站通", text(a, R.id.frg_title));
		// Both title-bar buttons answer with a toast naming the button.
		a.findViewById(R.id.ibtn_title_left).performClick();
		assertEquals("i am an ibtn_title_left in TitleFragment ! ", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.ibtn_title_right).performClick();
		assertEquals("i am an ibtn_title_right in TitleFragment ! ", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.btn_getPhone).performClick();
		// The phone button's reply from the backend fills the first line with 新号码.
		TestSupport.until(() -> "新号码".equals(line1.getText().toString()));
		a.findViewById(R.id.tv_getCode).performClick();
		// The code request's reply replaces the label's text, and TestSupport.printed must find
		// the SMS the backend printed for 13000000000.
		TestSupport.until(() -> code.getText().toString().startsWith("成功："));
		assertEquals("成功：短信验证码已发送", code.getText().toString());
		assertNotNull(TestSupport.printed("SMS to 13000000000: "));

		// the test report carries no captcha: the server's refusal shows and the progress closes
		a.findViewById(R.id.btn_submit).performClick();
		TestSupport.until(() -> line2.getText().toString().startsWith("失败："));
		assertEquals("失败：请输入图片验证码", line2.getText().toString());
		// The latest dialog must be dismissed once the refusal is shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void eachOrderTabShowsItsPanelAlone() {
		Activity a = Robolectric.buildActivity(DingdanActivity.class).setup().get();
		int[] tabs = { R.id.rb_mingxi, R.id.rb_pingjia, R.id.rb_tousu };
		MyScrollLayout pages = a.findViewById(R.id.ScrollLayout);
		// The width is read after setup's layout pass. Dragging left by a third of it moves to the
		// next page.
		int w = pages.getWidth();
		drag(pages, -w / 3, 0);
		drag(pages, -w / 3, 0); // on the third page before any tab is tapped
		// Each tab, starting with the first, must bring its panel on screen with the other two
		// panels off screen, even when the pager sits on the third page.
		for (int t = 0; t < 3; t++) {
			a.findViewById(tabs[t]).performClick();
			assertShownAlone(a, pages, t);
		}
		drag(pages, -w / 3, 0); // there is no page after the shown one
		assertShownAlone(a, pages, 2);
	}

	@Test
	public void commentScreenTitleReadsTheCommentTitle() {
		Activity a = Robolectric.buildActivity(CommentActivity.class).setup().get();
		assertEquals("我要评价", text(a, R.id.frg_title));
	}

	@Test
	public void datePickerReadsBackDayHourAndMinute() {
		WheelMain picker = picker();
		// The day argument counts from zero: 14 reads back as 15日, while hour 9 and minute 30 read
		// back as given.
		picker.initDateTimePicker(14, 9, 30);
		assertEquals("15日  9时 30分 ", picker.getTime());
		// With screenheight 1920 set by picker(), the wheels' static TEXT_SIZE reads 76.
		assertEquals(76, WheelView.TEXT_SIZE);
	}

	@Test
	public void wheelsWrapWhenCyclicAndStopAtTheirEndsOtherwise() {
		WheelMain picker = picker();
		picker.initDateTimePicker(0, 0, 0);
		// A drag of twice the text size, 152 px, moves a wheel by one row.
		int row = 2 * WheelView.TEXT_SIZE;
		View day = picker.getView().findViewById(R.id.day);
		// Dragging the day wheel down one row from day 1 wraps to 31. Dragging up two rows then
		// goes 31 → 1 → 2.
		drag(day, 0, row);
		assertEquals("31日  0时 0分 ", picker.getTime());
		drag(day, 0, -2 * row);
		assertEquals("2日  0时 0分 ", picker.getTime());

		// ChoiceTimeActivity's day wheel (today, tomorrow, the day after) does not wrap
		WheelView days = picker().getView().findViewById(R.id.day);
		// A three-entry wheel without wrapping. From 1, three rows down would give -2 but stops at
		// 0. Five rows up from 0 would give 5 but stops at 2. setCurrentItem(7) is also held to 2.
		days.setAdapter(new ArrayWheelAdapter<String>(new String[] { "今", "明", "后" }));
		days.setCurrentItem(1);
		drag(days, 0, 3 * row);
		assertEquals(0, days.getCurrentItem());
		drag(days, 0, -5 * row);
		assertEquals(2, days.getCurrentItem());
		days.setCurrentItem(7);
		assertEquals(2, days.getCurrentItem());
	}

	@Test
	public void swipedPagesStopAtTheEnds() {
		Activity a = Robolectric.buildActivity(DingdanXiangqingActivity.class).setup().get();
		MyScrollLayout pages = a.findViewById(R.id.ScrollLayout);
		RadioButton first = a.findViewById(R.id.rb_mingxi), second = a.findViewById(R.id.rb_pingjia),
				third = a.findViewById(R.id.rb_tousu);
		int w = pages.getWidth();
		// Each leftward third-width drag moves one page right. A third drag on the last page
		// leaves the third tab checked.
		drag(pages, -w / 3, 0);
		assertTrue(second.isChecked());
		drag(pages, -w / 3, 0);
		drag(pages, -w / 3, 0);
		assertTrue(third.isChecked());
		drag(pages, w / 3, 0);
		assertTrue(second.isChecked());
		// A negative page index is held to the first page, which checks the first tab.
		pages.snapToScreen(-4);
		assertTrue(first.isChecked());
		drag(pages, -w / 3, 0);
		assertTrue(second.isChecked());
	}

	private static WheelMain picker() {
		// The popup layout is inflated with no parent and wrapped directly. screenheight is a
		// plain field, set before any test calls initDateTimePicker.
		WheelMain picker = new WheelMain(
				LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.popup_bottompopup, null));
		picker.screenheight = 1920;
		return picker;
	}

	/** Lets the page scroll finish, as the frames after a tap or swipe would, and sees which panel is on screen. */
	private static void assertShownAlone(Activity a, MyScrollLayout pages, int shown) {
		// One second of looper time plus a direct computeScroll brings the pager to its final
		// offset, standing in for the frames a device would draw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pages.computeScroll();
		int[] panels = { R.id.linearlayout_mingxi, R.id.linearlayout_pingjia, R.id.linearlayout_tousu };
		for (int p = 0; p < 3; p++) {
			View panel = a.findViewById(panels[p]);
			// A panel counts as shown only if it and its parents are visible and part of it falls
			// inside the window. getGlobalVisibleRect is false for a page scrolled out of view.
			assertEquals("panel " + p, p == shown, panel.isShown() && panel.getGlobalVisibleRect(new Rect()));
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A finger put down on the view, moved by dx, dy in two steps, and lifted. */
	private static void drag(View v, float dx, float dy) {
		// All four events share the down time t and are 10 ms apart. They start at the view's
		// horizontal middle and y 100.
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = 100;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}
}

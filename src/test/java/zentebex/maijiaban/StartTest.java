package zentebex.maijiaban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import zentebex.maijiaban.ui.MyScrollLayout;
import zentebex.maijiaban.ui.SplashScreenActivity;
import zentebex.maijiaban.ui.WelcomeActivity;

/** The launcher's first start through the guide, and a later start through the splash. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void backend() {
		TestSupport.backend();
	}

	/** Starts an activity the way the app did with the given intent, and prints the screen it is. */
	static Activity open(Intent intent) {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(classOf(intent), intent);
		Activity a = c.setup().get();
		System.out.println("Screen: " + a.getClass().getSimpleName());
		return a;
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void firstStartShowsTheGuideThenHome() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

		Activity welcome = open(next);
		MyScrollLayout pages = (MyScrollLayout) welcome.findViewById(R.id.ScrollLayout);
		pages.snapToScreen(pages.getChildCount() - 1);
		welcome.findViewById(R.id.start_btn).performClick();
		assertEquals(View.GONE, pages.getVisibility());
		Intent home = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		open(home);
		// the guide opened again after the first start goes straight on to the home screen
		Activity guideAgain = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(guideAgain).getNextStartedActivity().getComponent().getClassName());

		// a later start: the splash plays, checks for an update, then opens the home screen
		final Activity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		TestSupport.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return again.isFinishing();
			}
		});
		Intent main = shadowOf(again).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("false", main.getStringExtra("checkUpdate"));
		assertTrue(open(main) instanceof MainActivity);

		// started again while the process lives, the splash still goes on to the home screen
		final Activity relaunched = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		TestSupport.until(relaunched::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(relaunched).getNextStartedActivity().getComponent().getClassName());
	}
}

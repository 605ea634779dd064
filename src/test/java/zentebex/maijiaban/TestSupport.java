package zentebex.maijiaban;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.RepairBackend;

/** Shared by the tests: the backend replacement, waiting on the main looper, the SMS and mail outbox. */
public final class TestSupport {

	private static final ByteArrayOutputStream OUTBOX = new ByteArrayOutputStream();

	private TestSupport() {
	}

	/** Starts the backend replacement once, and keeps a copy of what it prints. */
	public static synchronized void backend() {
		if (!(System.out instanceof Tee)) {
			System.setOut(new Tee(System.out));
		}
		RepairBackend.start();
	}

	/** Runs the main looper until the condition holds, for at most thirty seconds, room for a slow machine. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** The last value the backend printed after the prefix, e.g. the code of "SMS to 138...: ". */
	public static String printed(String prefix) throws Exception {
		final Pattern p = Pattern.compile(Pattern.quote(prefix) + "(\\S+)");
		final String[] found = new String[1];
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Matcher m = p.matcher(new String(OUTBOX.toByteArray(), StandardCharsets.UTF_8));
				while (m.find()) {
					found[0] = m.group(1);
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Stores a login as LoginActivity does. */
	public static void login(Context context, String user, String password) {
		context.getSharedPreferences("SHARE_LOGIN_TAG", 0).edit().putString("MAP_LOGIN_USERNAME", user)
				.putString("MAP_LOGIN_PASSWORD", password).commit();
	}

	private static final class Tee extends PrintStream {
		Tee(final OutputStream out) {
			super(new OutputStream() {
				@Override
				public void write(int b) throws java.io.IOException {
					out.write(b);
					synchronized (OUTBOX) {
						OUTBOX.write(b);
					}
				}

				// whole writes, so that the test runner decodes multi-byte characters whole
				@Override
				public void write(byte[] b, int off, int len) throws java.io.IOException {
					out.write(b, off, len);
					synchronized (OUTBOX) {
						OUTBOX.write(b, off, len);
					}
				}
			}, true);
		}
	}

	/** How many times the backend has printed the prefix so far. */
	public static int count(String prefix) {
		String all;
		synchronized (OUTBOX) {
			all = new String(OUTBOX.toByteArray(), StandardCharsets.UTF_8);
		}
		return all.split(Pattern.quote(prefix), -1).length - 1;
	}
}

/*
 * Plain JUnit tests, with no Robolectric runner, of Common's static checks, its date text and its
 * MD5 signing.
 */
package zentebex.maijiaban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import zentebex.maijiaban.commom.Common;

/** The rules under the screens: Common's checks, its date text and the request signature. */
public class CommonTest {

	@Test
	public void checksRefuseWhatTheyShould() throws Exception {
		assertTrue(Common.isEmpty(null));
		assertTrue(Common.isEmpty(""));
		// A single space counts as non-empty, because isEmpty does not trim.
		assertFalse(Common.isEmpty(" "));
		assertTrue(Common.isNumeric("0123"));
		assertFalse(Common.isNumeric("12a4"));
		assertFalse(Common.isNumeric(""));
		assertFalse(Common.isNumeric(null));
		assertEquals("1", Common.toJSONObject("{\"status\":1}").getString("status"));
		// A body that is not JSON must throw JSONException rather than yield an object.
		try {
			Common.toJSONObject("<html>");
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void dateTextCountsDaysFromToday() {
		// Today, tomorrow and the day after are checked against java.time using the same pattern.
		for (int days = 0; days < 3; days++) {
			assertEquals(LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("yyyy-MM-dd")),
					Common.getToDayTomorrowAfter(days, "yyyy-MM-dd"));
		}
		// Forty days ahead always lands in a later month, and this pattern mixes literal CJK
		// characters with the date fields.
		assertEquals(LocalDate.now().plusDays(40).format(DateTimeFormatter.ofPattern("MM月dd日")),
				Common.getToDayTomorrowAfter(40, "MM月dd日"));
	}

	@Test
	public void signIsMd5OfUserMd5PasswordAndTime() throws Exception {
		// The first line pins md5's lowercase hex output, which the signature below depends on for
		// its inner hash.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", new Common().md5("123456"));
		assertEquals("2f6c871bdb560c23bd99b1434c79178b", new Common().toSign("zhangsan", "123456", "1700000000"));
	}
}

/*
 * Drives the first-run gate shown before the main menu: a country list, a birth date typed by keys
 * or tapped on a grid, and the record that lets a later start skip the gate. The static screen is
 * the one the running MIDlet draws, so the second test's field writes land on that same screen.
 * Dates are entered as month, day and then a four-digit year.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class FirstRunTest {
	static ScreenController screen;

	@BeforeClass
	public static void start() throws Exception {
		MidletHost.start();
		screen = MidletHost.host.screen;
	}

	/** Country row `index` of the first-run list, reached with the up and down keys. */
	static void country(int index) throws Exception {
		MidletHost.state(61);
		// The flat row is page times rows per page plus cursor, and each key steps toward the
		// target. Example: page 1, cursor 3 and 8 rows per page give row 11.
		while (screen.pageNumber * screen.rowsPerPage + screen.cursorIndex != index) {
			MidletHost.key(screen.pageNumber * screen.rowsPerPage + screen.cursorIndex < index ? MidletHost.DOWN
					: MidletHost.UP);
		}
		MidletHost.key(MidletHost.FIRE);
	}

	@Test
	public void gateBlocksCountriesRejectsBadDatesAndMinorsThenSavesAndIsSkippedNextStart() throws Exception {
		// Bangladesh (12) is not offered.
		country(12);
		MidletHost.state(62);
		// country() waits for state 61, so this call must bring the list back before the next
		// pick.
		screen.setStateFrom(61, false);

		// Bahrain (11): legal age 21.
		country(11);
		MidletHost.state(54);
		// Month 13 fails the format check: state 56 follows and the typed digits are cleared.
		MidletHost.keys("13011990");
		MidletHost.key('5');
		MidletHost.state(56);
		assertEquals(0, screen.digitCount);
		MidletHost.key(MidletHost.LEFT_SOFT);
		MidletHost.state(54);
		// 1 January 2008 is a valid date but too young for an age of 21, which gives state 55.
		MidletHost.keys("01012008");
		MidletHost.key('5');
		MidletHost.state(55);
		screen.setStateFrom(54, false);

		// Typed on the touch grid: 0 1 0 1 1 9 9 9, delete, 0, enter.
		MidletHost.state(54);
		// Clearing the count makes the taps below start from an empty date.
		screen.digitCount = 0;
		int[][] cells = { { 154, 212 }, { 142, 200 }, { 154, 212 }, { 142, 200 }, { 142, 200 }, { 167, 176 },
				{ 167, 176 }, { 167, 176 }, { 117, 188 }, { 154, 212 }, { 117, 212 } };
		for (int i = 0; i < cells.length; i++) {
			MidletHost.tap(cells[i][0], cells[i][1]);
		}
		// The taps leave 01011990: the delete drops the last 9 and the 0 replaces it.
		MidletHost.state(53);
		assertEquals(1990, screen.digits[4] * 1000 + screen.digits[5] * 100 + screen.digits[6] * 10 + screen.digits[7]);
		// The right soft key at state 53 leaves music off, whereas passGate's left soft key turns
		// it on.
		MidletHost.key(MidletHost.RIGHT_SOFT);
		MidletHost.state(0);
		assertFalse(MidletHost.menu.musicOn);

		RecordStore store = RecordStore.openRecordStore("malibu", false);
		assertEquals(0, store.getRecord(1)[0]);
		store.closeRecordStore();
		// A new controller on the same host reads the saved record and no longer starts in
		// first-run mode.
		ScreenController next = new ScreenController(MidletHost.host);
		assertFalse(next.firstRun);
		assertEquals(53, MidletHost.menu.returnScreen);
	}

	@Test
	public void dateRulesCheckDayMonthYearAndTheCountrysAge() {
		ScreenController rules = MidletHost.host.screen;
		// With month, day, year order these fail on day 00, day 32, month 13, year 1899 and year
		// 2009.
		int[][] invalid = { { 0, 1, 0, 0, 1, 9, 9, 0 }, { 0, 1, 3, 2, 1, 9, 9, 0 }, { 1, 3, 0, 1, 1, 9, 9, 0 },
				{ 0, 1, 0, 1, 1, 8, 9, 9 }, { 0, 1, 0, 1, 2, 0, 0, 9 } };
		for (int i = 0; i < invalid.length; i++) {
			rules.digits = invalid[i];
			assertFalse(rules.isDateFormatValid());
		}
		rules.digits = new int[] { 1, 2, 3, 1, 2, 0, 0, 8 };
		assertTrue(rules.isDateFormatValid());
		// isOldEnough takes the country from page and cursor. Row 0 accepts a 1990 birth, and row
		// 11 rejects a 2008 one.
		rules.pageNumber = 0;
		rules.cursorIndex = 0;
		rules.digits = new int[] { 0, 1, 0, 1, 1, 9, 9, 0 };
		assertTrue(rules.isOldEnough());
		rules.cursorIndex = 11;
		rules.digits = new int[] { 0, 1, 0, 1, 2, 0, 0, 8 };
		assertFalse(rules.isOldEnough());
		// Puts the cursor back on row 0 of the shared screen.
		rules.cursorIndex = 0;
	}
}

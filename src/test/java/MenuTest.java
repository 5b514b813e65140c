/*
 * Walks the main-menu rows other than Play and Exit. Each test starts back at state 0 with the
 * recorded links and exit counts cleared. keepLinks makes link requests and exits only counted, so
 * one MIDlet keeps running through every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		MidletHost.start();
		MidletHost.keepLinks();
		MidletHost.passGate();
	}

	@Before
	public void atMainMenu() throws Exception {
		MidletHost.state(0);
		// Cleared because each test reads its link from index 0.
		MidletHost.links.clear();
		MidletHost.exits = 0;
	}

	@Test
	public void helpTurnsItsPagesAndBackReturns() throws Exception {
		MidletHost.menuItem(2);
		MidletHost.state(2);
		MidletHost.key(MidletHost.FIRE);
		// Fire on the Help screen turns to its second page, pageCount 1.
		assertEquals(1, MidletHost.menu.pageCount);
		MidletHost.key(MidletHost.RIGHT_SOFT);
		MidletHost.state(0);
	}

	@Test
	public void aboutsSecondPageOpensTheTermsAndCloses() throws Exception {
		MidletHost.menuItem(6);
		MidletHost.state(3);
		MidletHost.key(MidletHost.FIRE);
		// The first fire on About opens its second page and requests nothing. The second fire
		// requests the terms link and counts one exit.
		assertTrue(MidletHost.links.isEmpty());
		MidletHost.key(MidletHost.FIRE);
		assertEquals("http://deployer.example/terms.do", MidletHost.links.get(0));
		assertEquals(1, MidletHost.exits);
	}

	@Test
	public void moreGamesOffersTwoDownloads() throws Exception {
		MidletHost.menuItem(4);
		MidletHost.state(50);
		MidletHost.key(MidletHost.RIGHT);
		// RIGHT moves the carousel to its second entry, which is the download the left soft key
		// requests.
		assertEquals(1, MidletHost.host.screen.carouselIndex);
		MidletHost.key(MidletHost.LEFT_SOFT);
		assertEquals(MidletHost.host.screen.downloadUrls[1], MidletHost.links.get(0));
		assertEquals(1, MidletHost.exits);
		// Goes back; the next test's setup waits for state 0.
		MidletHost.key(MidletHost.RIGHT_SOFT);
	}

	@Test
	public void websiteOpensTheSiteOrGoesBack() throws Exception {
		MidletHost.menuItem(3);
		MidletHost.state(60);
		assertEquals(34, MidletHost.host.screen.leftSoftKeyText);
		MidletHost.key(MidletHost.LEFT_SOFT);
		assertEquals("http://brand-site.example", MidletHost.links.get(0));
		assertEquals(1, MidletHost.exits);
		MidletHost.key(MidletHost.RIGHT_SOFT);
	}

	@Test
	public void highScoresListTheDefaultTable() throws Exception {
		MidletHost.menuItem(1);
		MidletHost.state(5);
		// The default table runs from 300 in row 0 down to 90 in row 7.
		assertEquals(300, MidletHost.menu.highScores[0]);
		assertEquals(90, MidletHost.menu.highScores[7]);
		assertEquals('G', MidletHost.menu.highScoreNames[7][0]);
		MidletHost.key(MidletHost.FIRE);
	}

	@Test
	public void soundItemTurnsSoundOffAndOn() throws Exception {
		MidletHost.menuItem(5);
		// Waits a few frames before reading musicOn, because the toggle is not read at once.
		MidletHost.frames(3);
		assertFalse(MidletHost.menu.musicOn);
		assertEquals(5, MidletHost.menu.menuItems[5]);
		// Turns sound back on, so the tests that follow start with music.
		MidletHost.key(MidletHost.FIRE);
		MidletHost.frames(3);
		assertTrue(MidletHost.menu.musicOn);
	}
}

/*
 * Starting the host once should leave the loading step at 9, the screen active in state 61, and
 * the midlet reporting version 1.0.0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughLoadingToTheCountryListOnFirstRun() throws Exception {
		MidletHost.start();
		assertEquals(9, GameHost.loadStep);
		assertTrue(MidletHost.host.screen.active);
		assertEquals(61, MidletHost.host.screen.state);
		assertEquals("1.0.0", MidletHost.midlet.getAppProperty("MIDlet-Version"));
	}
}

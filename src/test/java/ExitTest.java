/*
 * Checks that picking the main menu's Exit row, after passing the gate, makes the MIDlet exit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitItemClosesTheMidlet() throws Exception {
		MidletHost.start();
		MidletHost.keepLinks();
		MidletHost.passGate();
		MidletHost.menuItem(7);
		MidletHost.state(8);
		assertEquals(2, MidletHost.exits);
	}
}

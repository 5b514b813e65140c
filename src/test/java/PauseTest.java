/*
 * Opens the in-game pause menu in four ways: the '#' key, the right soft key, a tap at a corner
 * and hiding the canvas behind another screen. From that menu it resumes play, turns sound off and
 * leaves for the main menu. paused() waits until screen.active and focusMode both match the wanted
 * value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
	static void paused(final boolean open) throws Exception {
		MidletHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MidletHost.host.screen.active == open && MidletHost.host.screen.focusMode == open;
			}
		});
		MidletHost.frames(5);
	}

	@Test
	public void hashSoftKeyCornerAndHidingOpenThePauseMenu() throws Exception {
		MidletHost.start();
		MidletHost.passGate();
		MidletHost.play(1);

		// A sound flagged on whose file is missing leaves no player for the pause menu to stop.
		synchronized (MidletHost.midlet.gameView) {
			MidletHost.menu.soundFlags[3] = 1;
			MidletHost.menu.playSound(3, 0, true);
		}
		MidletHost.key('#');
		paused(true);
		// The pause menu has three rows. Below, one DOWN reaches the sound row and two reach the
		// way back to the main menu.
		assertArrayEquals(new byte[] { 9, 4, 10 }, new byte[] { MidletHost.menu.menuItems[0],
				MidletHost.menu.menuItems[1], MidletHost.menu.menuItems[2] });
		// Fire on the first row closes the pause menu.
		MidletHost.key(MidletHost.FIRE);
		paused(false);

		MidletHost.key(MidletHost.RIGHT_SOFT);
		paused(true);
		MidletHost.key(MidletHost.RIGHT_SOFT);
		paused(false);

		MidletHost.tap(170, 215);
		paused(true);
		MidletHost.key(MidletHost.DOWN);
		MidletHost.key(MidletHost.FIRE);
		MidletHost.frames(3);
		assertFalse(MidletHost.menu.musicOn);
		MidletHost.key(MidletHost.RIGHT_SOFT);
		paused(false);
		// Play resumes at state 1 after the menu closes.
		assertEquals(1, MidletHost.host.state);

		Display display = Display.getDisplay(MidletHost.midlet);
		// Showing another screen hides the canvas, and the wait below needs menu.paused to become
		// set.
		display.setCurrent(new Form("away"));
		MidletHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MidletHost.menu.paused;
			}
		});
		// Coming back shows the pause menu already open.
		display.setCurrent(MidletHost.midlet.gameView);
		paused(true);
		MidletHost.key(MidletHost.DOWN);
		MidletHost.key(MidletHost.DOWN);
		MidletHost.key(MidletHost.FIRE);
		MidletHost.state(0);
		assertTrue(MidletHost.host.screen.active);
	}
}

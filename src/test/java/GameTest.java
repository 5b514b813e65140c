/*
 * Plays a one-player game on the running canvas: menu choices, then aim, spin and power set by the
 * fire key, then the score card after each ball. The game moves on by itself between key presses,
 * so each step polls for a state instead of assuming timing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
	static GameHost game;

	@BeforeClass
	public static void start() throws Exception {
		MidletHost.start();
		MidletHost.passGate();
		game = MidletHost.host;
	}

	static void mode(final int mode) throws Exception {
		MidletHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A mode counts as reached only when no menu screen is active over the game.
				return !game.screen.active && game.state == mode;
			}
		});
	}

	/** Aim, spin and power, then waits for the score card that follows the replay. */
	static void bowl() throws Exception {
		mode(1);
		MidletHost.key(MidletHost.FIRE);
		// Each fire press moves the ball through states 1, 20 and 2, and the ball then rolls on to
		// state 5.
		assertEquals(20, game.state);
		MidletHost.key(MidletHost.FIRE);
		assertEquals(2, game.state);
		MidletHost.key(MidletHost.FIRE);
		mode(5);
	}

	@Test
	public void onePlayerChoosesStyleAndLaneThenBowlsAFrame() throws Exception {
		MidletHost.menuItem(0);
		MidletHost.state(57);
		MidletHost.key(MidletHost.FIRE);
		MidletHost.state(58);
		MidletHost.key(MidletHost.RIGHT);
		MidletHost.key(MidletHost.FIRE);
		MidletHost.state(52);
		assertFalse(game.useAltSprites);
		MidletHost.key(MidletHost.RIGHT);
		MidletHost.key(MidletHost.FIRE);
		bowl();
		assertNotNull(game.topBanner);
		assertEquals(1, game.playerCount);
		assertTrue(game.thrown[0][0][0]);
		int first = game.pins[0][0][0];
		assertTrue(first >= 0 && first <= 10);
		MidletHost.key(MidletHost.FIRE);
		// A strike ends the frame, so a second ball is bowled only when fewer than ten pins fell.
		if (first < 10) {
			assertEquals(1, game.throwIndex);
			bowl();
			MidletHost.key(MidletHost.FIRE);
		}
		mode(1);
		assertEquals(1, game.frameIndexes[0]);
		assertEquals(0, game.throwIndex);

		// Power fixed while the swing is at 0: the ball still rolls into the pins.
		MidletHost.key(MidletHost.FIRE);
		MidletHost.key(MidletHost.FIRE);
		assertEquals(2, game.state);
		// The write and handleSelect run under the canvas lock, so code holding the same lock
		// cannot run between them.
		synchronized (MidletHost.midlet.gameView) {
			game.swingOffset = 0;
			game.handleSelect();
		}
		mode(5);
	}
}

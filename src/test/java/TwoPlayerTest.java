/*
 * Drives a two-player game by simulated key presses and checks that the pause holds until FIRE,
 * then that play moves past player 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class TwoPlayerTest {
	@Test
	public void theBannerWaitsThenPlayersTakeTurns() throws Exception {
		MidletHost.start();
		MidletHost.passGate();
		MidletHost.play(2);
		final GameHost game = MidletHost.host;
		assertEquals(2, game.playerCount);
		assertTrue(game.pauseFrames > 0);
		MidletHost.key(MidletHost.FIRE);
		MidletHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return game.pauseFrames == 0;
			}
		});
		// Before each FIRE, waits for state 1, 20, 2 or 5; stops once currentPlayer leaves 1.
		while (game.currentPlayer == 1) {
			MidletHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return game.state == 1 || game.state == 20 || game.state == 2 || game.state == 5;
				}
			});
			MidletHost.key(MidletHost.FIRE);
		}
		// Only the first frame index has advanced, and a fresh pause has begun.
		assertEquals(1, game.frameIndexes[0]);
		assertEquals(0, game.frameIndexes[1]);
		assertTrue(game.pauseFrames > 0);
	}
}

/*
 * Plays a game with the first nine frames set as strikes, bowls the tenth frame, and follows the
 * game-over screens to name entry. The name is typed on the keypad and on the touch keyboard. The
 * test then checks it in the menu's high-score table and in the record store's bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoreTest {
	@Test
	public void aGameOverWithANewHighScoreAsksTheNameAndSavesIt() throws Exception {
		MidletHost.start();
		MidletHost.passGate();
		MidletHost.play(1);
		final GameHost game = MidletHost.host;
		// Nine strikes already bowled; the tenth frame is played.
		for (int frame = 0; frame < 9; frame++) {
			game.pins[0][frame][0] = 10;
			game.thrown[0][frame][0] = true;
		}
		game.frameIndexes[0] = 9;
		// Presses fire at every state where the game waits, until a menu screen becomes active.
		while (!game.screen.active) {
			MidletHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return game.screen.active || game.state == 1 || game.state == 20 || game.state == 2 || game.state == 5;
				}
			});
			MidletHost.key(MidletHost.FIRE);
		}
		MidletHost.state(6);
		int score = MidletHost.menu.currentScore;
		// Seven frames of 30 give 210. Frame 8 adds at least 20 and frame 9 at least 10, so the
		// total is at least 240.
		assertTrue(score >= 240);
		MidletHost.key(MidletHost.FIRE);
		MidletHost.state(7);
		MidletHost.key(MidletHost.FIRE);
		MidletHost.state(4);
		// 2 types A, the right soft key erases it, 2 again at once types a new A.
		MidletHost.keys("2");
		MidletHost.key(MidletHost.RIGHT_SOFT);
		MidletHost.keys("2");
		assertEquals(1, MidletHost.menu.nameLength);
		// Clears the retyped A, so the three taps type the whole name.
		MidletHost.key(MidletHost.RIGHT_SOFT);
		// B, O, B and enter on the touch keyboard.
		int[][] cells = { { 57, 200 }, { 105, 176 }, { 57, 200 }, { 117, 212 } };
		for (int i = 0; i < cells.length; i++) {
			MidletHost.tap(cells[i][0], cells[i][1]);
		}
		MidletHost.state(5);
		int place = MidletHost.menu.selectedScore;
		assertEquals(score, MidletHost.menu.highScores[place]);
		assertEquals("BOB", new String(MidletHost.menu.highScoreNames[place], 0, 3));
		assertEquals(0, MidletHost.menu.highScoreNames[place][3]);

		RecordStore store = RecordStore.openRecordStore("malibu", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// Scores are two little-endian bytes from 1+4*place, and names start at 33+8*place.
		// Example: place 2 gives bytes 9 and 10 and name byte 49.
		assertEquals(score, (record[1 + 4 * place] & 255) | (record[2 + 4 * place] & 255) << 8);
		assertEquals('B', record[33 + 8 * place]);
	}
}

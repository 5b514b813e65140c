/*
 * Checks scores, turn order and the game end without the canvas. Each ball knocks down pins by
 * writing pinStates directly and then calls setMode(5) and endThrow, as a finished ball does.
 * JUnit builds a new test object, and so a new GameHost, for each test method, and each test calls
 * resetGame before bowling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Scoring, turns and the end of a game, through GameHost's own throw recording. */
public class GameRulesTest {
	final GameHost game = new GameHost();

	/** One ball that knocks down `count` of the standing pins, recorded and closed as the game does. */
	void roll(int count) {
		// Marks the first standing pins in index order. A count above the standing pins knocks all
		// of them down.
		for (int idx = 0; idx < 10 && count > 0; idx++) {
			if (game.pinStates[idx][0] == 0) {
				game.pinStates[idx][0] = 1;
				count--;
			}
		}
		game.setMode(5);
		game.endThrow();
	}

	void rolls(int... counts) {
		for (int i = 0; i < counts.length; i++) {
			roll(counts[i]);
		}
	}

	int total(int player, int frames) {
		// scoreFrame adds into turnSum and returns false for a frame still waiting for bonus
		// balls, which makes the total -1.
		game.turnSum = 0;
		boolean ok = true;
		for (int frame = 0; frame < frames; frame++) {
			ok &= game.scoreFrame(player, frame);
		}
		return ok ? game.turnSum : -1;
	}

	@Test
	public void strikesAndSparesEarnBonusBallsAndWaitForThem() {
		game.resetGame();
		rolls(10, 3, 4, 7, 3);
		// The 7-3 spare in the third frame has no bonus ball yet.
		assertEquals(-1, total(0, 3));
		rolls(4, 2);
		// Strike 10+3+4 = 17, open 7, spare 7+3+4 = 14, open 4+2 = 6, for 44.
		assertEquals(17 + 7 + 14 + 6, total(0, 4));
		// Nothing, then all ten: a spare with one bonus ball, not a strike.
		rolls(0, 10, 3, 4);
		assertEquals(44 + 13 + 7, total(0, 6));
	}

	@Test
	public void tenthFrameGivesAThirdBallOnlyAfterAStrikeOrSpare() {
		game.resetGame();
		for (int frame = 0; frame < 9; frame++) {
			rolls(0, 0);
		}
		rolls(3, 4);
		// An open tenth frame goes straight to state 6 with no third ball.
		assertEquals(6, game.state);
		assertEquals(7, total(0, 10));

		game.resetGame();
		for (int frame = 0; frame < 9; frame++) {
			rolls(0, 0);
		}
		rolls(5, 5);
		assertFalse(game.state == 6);
		rolls(10);
		assertEquals(6, game.state);
		assertEquals(20, total(0, 10));
	}

	@Test
	public void aPerfectGameIsThreeHundred() {
		game.resetGame();
		// Nine frames of one strike each, then three strikes in the tenth frame.
		for (int ball = 0; ball < 12; ball++) {
			roll(10);
		}
		assertEquals(6, game.state);
		assertEquals(300, total(0, 10));
	}

	@Test
	public void twoPlayersTakeTurnsFrameByFrameAndBothFinish() {
		game.playerCount = 2;
		game.resetGame();
		rolls(3, 4);
		// currentPlayer counts from 1, but frameIndexes counts from 0, so it reads 2 after the
		// first player's open frame.
		assertEquals(2, game.currentPlayer);
		assertEquals(1, game.frameIndexes[0]);
		roll(10);
		assertEquals(1, game.currentPlayer);
		assertEquals(1, game.frameIndexes[1]);
		for (int frame = 1; frame < 10; frame++) {
			rolls(1, 1, 2, 2);
		}
		assertEquals(6, game.state);
		// Player 0 scores 7, then nine frames of 1+1. Player 1's strike earns the 2+2 bonus, then
		// nine frames of 4 follow.
		assertEquals(7 + 18, total(0, 10));
		assertEquals(10 + 4 + 36, total(1, 10));
		assertTrue(game.frameIndexes[0] == 10 && game.frameIndexes[1] == 10);
	}
}

import static harness.Device.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The four keys walk the four diagonals until a wall or a unit stops the player; FIRE provokes the
 * unit in front, which hits back, and both health bars show.
 */
public class BWalkFightTest {
	static short[] xy() {
		short[][] p = (short[][]) field(BStory.GAME, "playerPos");
		return new short[] { p[0][0], p[1][0] };
	}

	static void walk(int key, int to, int dx, int dy) {
		short[] from = xy();
		BStory.walk(key, to);
		short[] now = xy();
		assertEquals("x direction", dx, Integer.signum(now[0] - from[0]));
		assertEquals("y direction", dy, Integer.signum(now[1] - from[1]));
	}

	@Test
	public void walkBumpFight() {
		BStory.startToMenu();
		BStory.newGame();
		BStory.talk(UP, 0);                      // kind 4 at B stops the player
		assertEquals(BStory.B, BStory.tile());
		walk(RIGHT, BStory.C, 1, 1);             // down-right, kind 3 stops him
		assertEquals(1, BStory.walkToDialog(LEFT)); // up-left: kind 4 has a word in stage 1
		BStory.close();
		walk(LEFT, BStory.B, -1, -1);            // the wall stops him
		walk(DOWN, BStory.A, -1, 1);             // down-left, kind 2 stops him
		short[] stopped = xy();
		hold(DOWN, 500);                         // bumping: kind 2 does not let him pass
		assertArrayEquals(stopped, xy());
		assertEquals(BStory.A, BStory.tile());

		tap(FIRE);                               // provokes kind 2, which fights back
		await("kind 2 fights", 3000, () -> BStory.status(BStory.K2) == 1);
		assertEquals(BStory.PLAYER, ((byte[][]) field(BStory.GAME, "pieceState"))[9][BStory.K2]);
		await("the player is hit", 5000, () -> BStory.health(BStory.PLAYER) < 80);
		assertTrue((Boolean) field(BStory.GAME, "showPieceBar"));
		byte[] bars = (byte[]) field(BStory.GAME, "barPieces");
		assertEquals(BStory.PLAYER, bars[0]);
		assertEquals(BStory.K2, bars[1]);

		press(FIRE);                             // a fighting unit takes the player's 10 a hit
		await("kind 2 is hit", 5000, () -> BStory.health(BStory.K2) < 50);
		release(FIRE);
		assertEquals(0, (50 - BStory.health(BStory.K2)) % 10);

		walk(UP, BStory.B, 1, -1);               // up-right, away: kind 2 stops fighting
		await("kind 2 idle", 3000, () -> BStory.status(BStory.K2) == 0);
		assertEquals(2, BStory.state());
	}
}

package unnamed;

import static harness.Device.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * One key walks a diagonal, two keys held at once walk straight; a unit stops the player; FIRE
 * provokes it, it hits back, and both health bars show.
 */
public class AWalkFightTest {
	static void walk(int dx, int dy, int... keys) {
		int[] from = AStory.xy();
		for (int k : keys) {
			press(k);
		}
		sleep(400);
		for (int k : keys) {
			release(k);
		}
		int[] now = AStory.xy();
		assertEquals("x direction", dx, Integer.signum(now[0] - from[0]));
		assertEquals("y direction", dy, Integer.signum(now[1] - from[1]));
	}

	@Test
	public void walkBumpFight() {
		AStory.startToMenu();
		AStory.newGame();
		walk(1, -1, UP);
		walk(-1, 1, DOWN);
		walk(-1, -1, LEFT);
		walk(1, 1, RIGHT);
		walk(0, -1, UP, LEFT);
		walk(0, 1, DOWN, RIGHT);
		walk(-1, 0, DOWN, LEFT);
		walk(1, 0, UP, RIGHT);

		AStory.talk(AStory.K4, 0);               // in stage 0 any unit speaks
		for (int i = 0; i < 40; i++) {
			AStory.walk(3570, 1);                // straight at kind 4, which stops him beside it
		}
		assertTrue(AStory.beside(AStory.K4));
		int beside = AStory.tile();
		int[] stopped = AStory.xy();
		walk(0, 0, AStory.blocked);              // bumping: the key toward kind 4 does nothing
		assertArrayEquals(stopped, AStory.xy());
		assertEquals(beside, AStory.tile());
		assertEquals(2, AStory.state());

		tap(FIRE);                               // provokes kind 4, which fights back
		await("kind 4 fights", 3000, () -> AStory.status(AStory.K4) == 1);
		assertEquals(AStory.PLAYER, ((byte[][]) field(AStory.GAME, "unitState"))[9][AStory.K4]);
		await("the player is hit", 5000, () -> AStory.health(AStory.PLAYER) < 80);
		assertEquals(0, (80 - AStory.health(AStory.PLAYER)) % 12);
		assertTrue((Boolean) field(AStory.GAME, "showStats"));
		byte[] bars = (byte[]) field(AStory.GAME, "healthBarUnits");
		assertEquals(AStory.PLAYER, bars[0]);
		assertEquals(AStory.K4, bars[1]);

		press(FIRE);                             // the player's 10 a hit
		await("kind 4 is hit", 5000, () -> AStory.health(AStory.K4) < 80);
		release(FIRE);
		assertEquals(0, (80 - AStory.health(AStory.K4)) % 10);
		assertEquals(2, AStory.state());
	}
}

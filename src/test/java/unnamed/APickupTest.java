package unnamed;

import static harness.Device.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Stepping on the health pickup gives back up to 21 health with the bars shown; stepping on a
 * score pickup adds 51 to the score. Each pickup leaves the map.
 */
public class APickupTest {
	static boolean onMap(int t) {
		return (((byte[]) field(AStory.GAME, "tileFlags"))[t] & 2) == 2;
	}

	@Test
	public void healthAndScore() {
		AStory.startToMenu();
		AStory.newGame();
		AStory.talk(AStory.K4, 0);
		AStory.walk(3618);
		tap(FIRE);                               // kind 4 hits back, 12 a time
		await("the player is hit", 5000, () -> AStory.health(AStory.PLAYER) < 80);

		assertTrue(onMap(AStory.HEALTH));
		AStory.walk(AStory.HEALTH + 1);
		int before = AStory.health(AStory.PLAYER);
		assertTrue(before < 80);
		AStory.walk(AStory.HEALTH);
		await("healed", 3000, () -> AStory.health(AStory.PLAYER) == Math.min(80, before + 21));
		assertTrue((Boolean) field(AStory.GAME, "showStats"));
		assertFalse(onMap(AStory.HEALTH));

		assertEquals(0, number(AStory.GAME, "scoreValue"));
		AStory.walk(AStory.SCORE1);
		await("score", 3000, () -> number(AStory.GAME, "scoreValue") == 51);
		assertFalse(onMap(AStory.SCORE1));
		assertTrue(onMap(AStory.SCORE1 + 2));
	}
}

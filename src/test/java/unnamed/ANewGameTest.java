package unnamed;

import static harness.Device.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * 'game' with no save: the loading panel and its 7-cell bar, then the map with the player at his
 * start and the others at theirs, unit 0 walking its loop from l0.pt.
 */
public class ANewGameTest {
	@Test
	public void gameLoadsTheLevel() {
		AStory.startToMenu();
		press(FIRE);
		await("loading", 5000, () -> AStory.state() == 29);
		assertTrue((Boolean) field(AStory.GAME, "showProgress"));
		release(FIRE);
		await("the bar full", 15000, () -> number(AStory.GAME, "loadingPercent") == 99);
		await("play", 5000, () -> AStory.state() == 2);
		assertFalse((Boolean) field(AStory.GAME, "showProgress"));
		assertTrue((Boolean) field(AStory.GAME, "levelInMemory"));
		assertEquals(0, AStory.stage());
		assertEquals(AStory.START, AStory.tile());
		assertEquals(AStory.START, AStory.unitTile(AStory.PLAYER));
		assertEquals(3386, AStory.unitTile(AStory.K7));
		assertEquals(3570, AStory.unitTile(AStory.K4));
		assertEquals(3674, AStory.unitTile(AStory.K3));

		// unit 0 walks the loop 2804 - 2852 - 2901 - 2948 - 2996 - 2947 - 2899 - 2851
		HashSet<Integer> loop = new HashSet<Integer>(Arrays.asList(2804, 2852, 2901, 2948, 2996, 2947, 2899, 2851));
		HashSet<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 40; i++) {
			seen.add(AStory.unitTile(AStory.K6));
			sleep(100);
		}
		assertTrue("on its loop: " + seen, loop.containsAll(seen));
		assertTrue("walking: " + seen, seen.size() > 2);
		assertEquals(2, AStory.state());
	}
}

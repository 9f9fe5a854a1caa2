import static harness.Device.*;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** 'game' without a save starts a new game: the level with the player on his tile, the others on theirs, kind 1 walking its loop. */
public class BNewGameTest {
	@Test
	public void gameStartsNewGame() {
		BStory.startToMenu();
		assertEquals("'game' preselected without a save", 0, number(BStory.GAME, "menuIndex"));
		BStory.newGame();

		assertEquals(22, number(BStory.GAME, "mapWidth"));
		assertEquals(27, number(BStory.GAME, "mapHeight"));
		assertEquals(0, BStory.stage());
		assertEquals(BStory.PLAYER, number(BStory.GAME, "playerPiece"));
		assertEquals(BStory.START, BStory.tile());
		assertEquals(80, BStory.health(BStory.PLAYER));
		assertEquals(184, BStory.unitTile(BStory.K4));
		assertEquals(188, BStory.unitTile(BStory.K5));
		assertEquals(313, BStory.unitTile(BStory.K2));
		assertEquals(318, BStory.unitTile(BStory.K3));

		// kind 1 walks round the four tiles of its cell (l0.pt)
		Set<Integer> seen = new HashSet<Integer>();
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			seen.add(BStory.unitTile(BStory.K1));
			sleep(50);
		}
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(337, 359, 360, 381)), seen);
	}
}

import static harness.Device.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Walking onto the health pickup gives back up to 18 health; a score pickup adds 51 and is gone. */
public class BPickupTest {
	@Test
	public void healthAndScore() {
		BStory.startToMenu();
		BStory.newGame();
		BStory.talk(DOWN, 0);                    // kind 2 at A
		tap(FIRE);                               // provoked, it hits the player
		await("the player is hit", 8000, () -> BStory.health(BStory.PLAYER) <= 70);

		press(LEFT);                             // away from kind 2, onto the health pickup
		await("out of reach", 3000, () -> BStory.tile() != BStory.A);
		int before = BStory.health(BStory.PLAYER);
		await("the pickup", 3000, () -> BStory.tile() == BStory.HEALTH);
		release(LEFT);
		await("refilled", 3000, () -> BStory.health(BStory.PLAYER) == Math.min(80, before + 18));
		assertEquals(0, ((byte[]) field(BStory.GAME, "tileFlags"))[BStory.HEALTH] & 2);

		BStory.walk(RIGHT, BStory.A);
		assertEquals(1, BStory.walkToDialog(UP)); // kind 4 at B
		BStory.close();
		BStory.walk(UP, BStory.B);
		BStory.walk(RIGHT, BStory.C);
		BStory.talk(UP, 3);                      // kind 5 at D
		assertEquals(0, number(BStory.GAME, "score"));
		press(RIGHT);
		await("score", 5000, () -> number(BStory.GAME, "score") == 51);
		release(RIGHT);
		assertEquals(0, ((byte[]) field(BStory.GAME, "tileFlags"))[BStory.SCORE1] & 2);
		assertFalse(((java.util.Vector<?>) field(BStory.GAME, "pickupTiles")).contains(Short.valueOf((short) BStory.SCORE1)));
	}
}

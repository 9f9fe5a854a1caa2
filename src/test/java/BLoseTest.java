import static harness.Device.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Kind 3 beats the player: the result screen offers 'restart level', which goes back to the last
 * save, and 'back to menu', which deletes it.
 */
public class BLoseTest {
	static void die() {
		tap(FIRE);                               // provokes kind 3, which hits 12 a time
		await("result screen", 20000, () -> BStory.state() == 17);
		assertEquals(-1, number(BStory.GAME, "levelResult"));
	}

	@Test
	public void loseRestartThenBackToMenu() throws Exception {
		BStory.startToMenu();
		BStory.newGame();
		BStory.talk(UP, 0);
		BStory.walk(RIGHT, BStory.C);
		BSaveTest.toMenu();                      // saves stage 1 at C
		tap(FIRE);                               // continue
		await("play", 5000, () -> BStory.state() == 2);

		die();
		assertEquals("'restart level' marked", 1, number(BStory.GAME, "menuIndex"));
		tap(FIRE);
		await("play", 5000, () -> BStory.state() == 2);
		assertEquals(1, BStory.stage());
		assertEquals(BStory.C, BStory.tile());
		assertEquals(80, BStory.health(BStory.PLAYER));

		die();
		tap(DOWN);
		assertEquals("'back to menu' marked", 0, number(BStory.GAME, "menuIndex"));
		tap(FIRE);
		await("menu", 5000, () -> BStory.state() == 1);
		assertEquals("'game' preselected", 0, number(BStory.GAME, "menuIndex"));
		assertNull(RecordStore.listRecordStores());
	}
}

package unnamed;

import static harness.Device.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The fight with kind 4 is lost: the result screen offers 'restart level', which goes back to the
 * last save, and 'back to menu', which deletes it.
 */
public class ALoseTest {
	static void lose() {
		AStory.walk(AStory.around(AStory.unitTile(AStory.K4))[0]); // kind 4 turns to him
		AStory.fight(AStory.K4);
		await("result screen", 20000, () -> AStory.state() == 17);
		assertEquals(-1, number(AStory.GAME, "roundResult"));
	}

	@Test
	public void loseRestartThenBackToMenu() throws Exception {
		AStory.startToMenu();
		AStory.newGame();
		AStory.talk(AStory.K4, 0);
		AStory.walk(3618);
		ASaveTest.toMenu();                      // saves stage 1 at 3618
		tap(FIRE);                               // continue
		ASaveTest.resumed();

		lose();
		assertEquals("'restart level' marked", 1, number(AStory.GAME, "menuCursor"));
		tap(FIRE);
		ASaveTest.resumed();
		assertEquals(80, AStory.health(AStory.PLAYER));
		assertEquals(80, AStory.health(AStory.K4));

		lose();
		tap(DOWN);
		assertEquals("'back to menu' marked", 0, number(AStory.GAME, "menuCursor"));
		tap(FIRE);
		await("menu", 5000, () -> AStory.state() == 1);
		assertEquals("'game' preselected", 0, number(AStory.GAME, "menuCursor"));
		assertNull(RecordStore.listRecordStores());
	}
}

package unnamed;

import static harness.Device.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The left soft key saves and returns to the main menu; 'continue' and 'game' - 'continue' resume
 * where the player was; 'game' - 'begin new game' starts over and deletes the save.
 */
public class ASaveTest {
	static void toMenu() throws Exception {
		tap(SOFT_LEFT);
		await("menu", 5000, () -> AStory.state() == 1);
		assertEquals("'continue' preselected", 1, number(AStory.GAME, "menuCursor"));
		assertEquals(1, RecordStore.openRecordStore("prisonDataStore", false).getNumRecords());
	}

	static void resumed() {
		await("play", 10000, () -> AStory.state() == 2);
		assertEquals(1, AStory.stage());
		assertEquals(3618, AStory.tile());
	}

	@Test
	public void softKeySavesContinueResumesNewGameDeletes() throws Exception {
		AStory.startToMenu();
		AStory.newGame();
		AStory.talk(AStory.K4, 0);
		AStory.walk(3618);

		toMenu();
		tap(FIRE);                               // continue
		resumed();

		toMenu();
		tap(UP);                                 // game
		tap(FIRE);
		await("the list", 5000, () -> AStory.state() == 49);
		assertEquals("'continue' marked", 1, number(AStory.GAME, "menuCursor"));
		tap(FIRE);
		resumed();

		toMenu();
		tap(UP);
		tap(FIRE);
		await("the list", 5000, () -> AStory.state() == 49);
		tap(DOWN);                               // begin new game
		assertEquals(0, number(AStory.GAME, "menuCursor"));
		tap(FIRE);
		await("play", 10000, () -> AStory.state() == 2);
		assertEquals(0, AStory.stage());
		assertEquals(AStory.START, AStory.tile());
		assertNull(RecordStore.listRecordStores());
	}
}

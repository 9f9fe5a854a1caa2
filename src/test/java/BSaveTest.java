import static harness.Device.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The 'menu' command saves and returns to the main menu; 'continue' and 'game' - 'continue' resume
 * where the player was; 'game' - 'new game' starts over and deletes the save.
 */
public class BSaveTest {
	static void toMenu() throws Exception {
		command("menu");
		await("menu", 5000, () -> BStory.state() == 1);
		assertEquals("'continue' preselected", 1, number(BStory.GAME, "menuIndex"));
		assertEquals(1, RecordStore.openRecordStore("prisonDataStore", false).getNumRecords());
	}

	static void resumed() {
		await("play", 5000, () -> BStory.state() == 2);
		assertEquals(1, BStory.stage());
		assertEquals(BStory.B, BStory.tile());
	}

	@Test
	public void menuSavesContinueResumesNewGameDeletes() throws Exception {
		BStory.startToMenu();
		BStory.newGame();
		BStory.talk(UP, 0);

		toMenu();
		tap(FIRE);                               // continue
		resumed();

		toMenu();
		tap(UP);                                 // game
		tap(FIRE);
		await("the list", 5000, () -> BStory.state() == 49);
		assertEquals("'continue' marked", 1, number(BStory.GAME, "menuIndex"));
		tap(FIRE);
		resumed();

		toMenu();
		tap(UP);
		tap(FIRE);
		await("the list", 5000, () -> BStory.state() == 49);
		tap(DOWN);                               // new game
		assertEquals(0, number(BStory.GAME, "menuIndex"));
		tap(FIRE);
		await("play", 5000, () -> BStory.state() == 2);
		assertEquals(0, BStory.stage());
		assertEquals(BStory.START, BStory.tile());
		assertNull(RecordStore.listRecordStores());
	}
}

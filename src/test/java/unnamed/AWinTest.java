package unnamed;

import static harness.Device.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The whole story by keys: stages 0-4 are dialogs, stage 5 the fight with kind 3, stage 8 the
 * four score pickups, stage 10 the door that l10.pd arms, stage 11 dialog 23, stage 12 the win
 * tile; then the result screen and the menu.
 */
public class AWinTest {
	@Test
	public void theWholeStoryWins() throws Exception {
		AStory.startToMenu();
		AStory.newGame();
		AStory.talk(AStory.K6, 0);
		AStory.talk(AStory.K7, 3);
		AStory.talk(AStory.K4, 4);
		AStory.talk(AStory.K6, 6);
		AStory.talk(AStory.K3, 8);               // kind 3 follows and fights
		AStory.fight(AStory.K3);
		await("stage 6", 5000, () -> AStory.stage() == 6);
		assertEquals(256, AStory.status(AStory.K3));
		assertEquals(2, AStory.state());
		AStory.talk(AStory.K6, 9);
		AStory.talk(AStory.K4, 10);              // the score shows
		assertTrue((Boolean) field(AStory.GAME, "showHud"));
		for (int t : new int[] { 4044, 4046, 4140, 4142 }) {
			assertTrue("on " + t, AStory.walk(t));
			await("51 added", 3000, () -> number(AStory.GAME, "activeEffectType") == 0);
		}
		assertEquals(204, number(AStory.GAME, "scoreValue"));
		AStory.walk(AStory.around(AStory.unitTile(AStory.K6))[3]); // another unit, so kind 4 speaks again
		await("kind 6 touched", 3000, () -> number(AStory.GAME, "selectedIndex") == AStory.K6);
		AStory.talk(AStory.K4, 18);
		AStory.talk(AStory.K7, 19);              // kind 7 then dies
		await("kind 7 dead", 10000, () -> AStory.status(AStory.K7) == 256);
		assertEquals(2, AStory.state());
		byte[] timers = (byte[]) field(AStory.GAME, "enemyTimers");
		short door = ((short[]) field(AStory.GAME, "cellLinks"))[3858];
		assertEquals("l10.pd arms the door", 0, timers[door]);

		AStory.walk(AStory.WAKE);                // the door slides out
		await("dialog 21", 10000, () -> AStory.state() == 14 || AStory.state() == 26);
		assertEquals(21, number(AStory.GAME, "currentDialogId"));
		AStory.close();
		assertEquals(11, AStory.stage());
		tap(SOFT_LEFT);                          // a save, which the win deletes
		await("menu", 5000, () -> AStory.state() == 1);
		tap(FIRE);
		await("play", 10000, () -> AStory.state() == 2);

		AStory.talk(AStory.K4, 23);
		assertEquals(12, AStory.stage());
		AStory.walk(AStory.WIN);
		await("result", 10000, () -> AStory.state() == 17);
		assertEquals(1, number(AStory.GAME, "roundResult"));
		tap(FIRE);
		await("menu", 10000, () -> AStory.state() == 1);
		assertEquals("'game' preselected", 0, number(AStory.GAME, "menuCursor"));
		assertNull(RecordStore.listRecordStores());
	}
}

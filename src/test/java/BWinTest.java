import static harness.Device.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The whole story of stages 0-11 by keys, to dialog 23, the result screen and the menu. Stage 5 is
 * the fight with kind 2, stage 8 the three score pickups, stage 10 the door that l10.pd arms, stage
 * 11 the walk that l11.pt gives kind 3.
 */
public class BWinTest {
	@Test
	public void theWholeStoryWins() throws Exception {
		BStory.startToMenu();
		BStory.newGame();
		BStory.talk(UP, 0);                      // B: kind 4
		BStory.walk(RIGHT, BStory.C);            // kind 3 has nothing to say in stage 1
		BStory.talk(UP, 3);                      // D: kind 5
		BStory.talk(DOWN, 4);                    // C: kind 3
		BStory.talk(LEFT, 6);                    // B: kind 4
		BStory.talk(DOWN, 8);                    // A: kind 2 follows and fights
		press(FIRE);
		await("kind 2 dead", 30000, () -> BStory.stage() == 6);
		release(FIRE);
		assertEquals(256, BStory.status(BStory.K2));
		BStory.walk(LEFT, BStory.F);             // the health pickup
		BStory.walk(RIGHT, BStory.A);
		BStory.talk(UP, 9);                      // B: kind 4
		BStory.talk(RIGHT, 10);                  // C: kind 3, the score shows
		assertTrue((Boolean) field(BStory.GAME, "showScore"));
		BStory.walk(UP, BStory.D);               // kind 5 turns and has nothing to say
		BStory.walk(RIGHT, BStory.E);            // the three score pickups
		await("score", 3000, () -> number(BStory.GAME, "score") == 153);
		BStory.walk(LEFT, BStory.D);
		BStory.talk(DOWN, 18);                   // C: kind 3, enough
		BStory.talk(UP, 19);                     // D: kind 5, who then dies
		assertEquals("l10.pd arms the door", 0, ((byte[]) field(BStory.GAME, "spotFlags"))[0]);
		await("kind 5 dead", 10000, () -> BStory.status(BStory.K5) == 256);
		assertEquals(2, BStory.state());

		press(RIGHT);                            // at E the door slides open
		await("dialog 21", 10000, () -> BStory.state() == 14);
		release(RIGHT);
		assertEquals(21, number(BStory.GAME, "currentDialog"));
		assertEquals(0, ((byte[]) field(BStory.GAME, "tileFlags"))[BStory.DOOR] & 0x10);
		BStory.close();
		assertEquals(11, BStory.stage());
		assertEquals("l11.pt: one walk to finish", 1, number(BStory.GAME, "remainingCount"));
		command("menu");                         // a save, which the win deletes
		await("menu", 5000, () -> BStory.state() == 1);
		tap(FIRE);
		await("play", 5000, () -> BStory.state() == 2);

		BStory.walk(LEFT, BStory.D);
		assertEquals(22, BStory.walkToDialog(DOWN));
		BStory.close();
		await("dialog 23", 10000, () -> BStory.state() == 14);
		assertEquals(363, BStory.unitTile(BStory.K3));
		assertEquals(0, number(BStory.GAME, "remainingCount"));
		assertEquals(23, number(BStory.GAME, "currentDialog"));
		tap(FIRE);
		await("result", 10000, () -> BStory.state() == 17);
		assertEquals(1, number(BStory.GAME, "levelResult"));
		tap(FIRE);
		await("menu", 10000, () -> BStory.state() == 1);
		assertEquals("'game' preselected", 0, number(BStory.GAME, "menuIndex"));
		assertNull(RecordStore.listRecordStores());
	}
}

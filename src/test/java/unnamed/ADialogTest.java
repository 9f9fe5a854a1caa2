package unnamed;

import static harness.Device.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Stage 0: walking up to unit 0 opens dialog 0 (six rows, five show): the box grows, the text
 * types out, FIRE shows it all, UP and DOWN scroll the rows, FIRE closes the box and stage 1
 * begins with its files: l1.pt gives unit 0 no route, so it stops walking.
 */
public class ADialogTest {
	static int shown() {
		int n = 0;
		for (byte[] row : (byte[][]) field(AStory.GAME, "wrappedLines")) {
			for (int i = 1; i < row.length && row[i] != -1; i++) {
				n++;
			}
		}
		return n;
	}

	static int width() {
		return ((byte[][]) field(AStory.GAME, "meters"))[0][1];
	}

	@Test
	public void dialogTypesScrollsClosesAndAdvances() {
		AStory.startToMenu();
		AStory.newGame();
		assertNotNull("l0.pt: unit 0 walks", ((byte[][]) field(AStory.GAME, "entityPaths"))[AStory.K6]);
		assertEquals(0, AStory.meet(AStory.K6));
		assertEquals(26, AStory.state());
		assertTrue("the box is open", width() > 0);
		int typed = shown();
		sleep(100);
		assertTrue("the text types out", shown() > typed);

		tap(FIRE);                               // shows the whole text, its last five rows
		assertEquals(14, AStory.state());
		byte[][] rows = (byte[][]) field(AStory.GAME, "wrappedLines");
		assertEquals(6, rows.length);
		assertEquals(-1, java.util.Arrays.asList(rows).indexOf(null));
		assertEquals(1, number(AStory.GAME, "dialogScroll"));
		tap(UP);
		assertEquals(0, number(AStory.GAME, "dialogScroll"));
		tap(DOWN);
		tap(DOWN);
		assertEquals(1, number(AStory.GAME, "dialogScroll"));

		press(FIRE);
		await("the box closing", 2000, () -> AStory.state() == 10);
		release(FIRE);
		await("play", 5000, () -> AStory.state() == 2);
		assertEquals(0, width());
		assertEquals(1, AStory.stage());
		assertNull("l1.pt: no route", ((byte[][]) field(AStory.GAME, "entityPaths"))[AStory.K6]);
		int at = AStory.unitTile(AStory.K6);
		sleep(1500);
		assertEquals(at, AStory.unitTile(AStory.K6));
	}
}

import static harness.Device.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Meeting the unit the stage names opens its dialog; UP and DOWN scroll it while rows are hidden,
 * FIRE closes it, and the next stage loads its files (l1.pt sends kind 1 round its cell the other way).
 */
public class BDialogTest {
	@Test
	public void dialogAdvancesStage() {
		BStory.startToMenu();
		BStory.newGame();
		assertEquals(-22, ((byte[][]) field(BStory.GAME, "pieceRoute"))[BStory.K1][1]);   // l0.pt: up-right first

		assertEquals(0, BStory.walkToDialog(UP));
		assertEquals(BStory.K4, number(BStory.GAME, "targetPiece"));
		assertEquals(8, number(BStory.GAME, "screenState"));
		tap(DOWN);
		assertEquals(1, number(BStory.GAME, "dialogScroll"));   // dialog 0 has 6 rows, 5 show
		tap(UP);
		assertEquals(0, number(BStory.GAME, "dialogScroll"));

		tap(FIRE);
		await("dialog closed", 3000, () -> BStory.state() == 2);
		assertEquals(1, BStory.stage());
		assertEquals(22, ((byte[][]) field(BStory.GAME, "pieceRoute"))[BStory.K1][1]);    // l1.pt: down-right first

		// kind 4 has dialog 1 in stage 1, but the unit that just spoke is skipped while the player stays
		sleep(1000);
		assertEquals(2, BStory.state());
	}
}

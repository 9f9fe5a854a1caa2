import static org.junit.Assert.assertEquals;

import harness.Device;

import org.junit.Test;

/** "instruction" opens the help, which scrolls until its last line shows; FIRE goes back. */
public class BHelpTest {
	static final String C = "PrisonGameCanvas";

	@Test
	public void helpScrollsAndReturns() {
		Device.start("PrisonMIDlet");
		Device.await("main menu", 10000, () -> Device.number(C, "gameState") == 1);

		Device.tap(Device.DOWN);
		Device.tap(Device.DOWN);
		Device.tap(Device.FIRE);
		Device.await("help", 5000, () -> Device.number(C, "gameState") == 13);
		assertEquals(4, Device.number(C, "drawFlags") & 4);

		// seven lines show, so the scroll stops at the line count minus 7
		int lines = ((byte[][][]) Device.field(C, "helpText"))[0].length;
		for (int i = 0; i < lines - 6; i++) {
			Device.tap(Device.DOWN);
		}
		assertEquals(lines - 7, Device.number(C, "helpScroll"));
		Device.tap(Device.UP);
		assertEquals(lines - 8, Device.number(C, "helpScroll"));

		Device.tap(Device.FIRE);
		Device.await("main menu", 5000, () -> Device.number(C, "gameState") == 1);
		assertEquals(18, Device.number(C, "drawFlags"));
		assertEquals(2, Device.number(C, "menuIndex"));
	}
}

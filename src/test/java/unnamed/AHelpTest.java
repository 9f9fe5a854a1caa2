package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import harness.Device;

import org.junit.Test;

/**
 * "instruction" opens the help picture with eight rows of /in.b, which scrolls until its last row
 * shows; FIRE goes back to the menu.
 */
public class AHelpTest {
	static final String C = "unnamed.GameScreen";

	@Test
	public void helpScrollsToEndAndReturns() {
		Device.start("unnamed.iMidlet");
		Device.await("main menu", 10000, () -> Device.number(C, "gameState") == 1);

		Device.tap(Device.DOWN);
		Device.tap(Device.DOWN);
		Device.tap(Device.FIRE);
		Device.await("help", 5000, () -> Device.number(C, "gameState") == 13);
		assertEquals(4, Device.number(C, "layerFlags") & 6);
		assertNotNull("/in.s", ((Object[]) Device.field(C, "iconImages"))[9]);
		assertEquals(0, Device.number(C, "helpTopLine"));

		// eight rows show, so the scroll stops when the last line is the bottom row
		int lines = ((byte[][][]) Device.field(C, "helpLines"))[0].length;
		for (int i = 0; i < lines - 7; i++) {
			Device.tap(Device.DOWN);
		}
		assertEquals(lines - 8, Device.number(C, "helpTopLine"));
		Device.tap(Device.UP);
		assertEquals(lines - 9, Device.number(C, "helpTopLine"));

		Device.tap(Device.FIRE);
		Device.await("main menu", 5000, () -> Device.number(C, "gameState") == 1);
		assertEquals(18, Device.number(C, "layerFlags"));
		assertEquals(2, Device.number(C, "menuCursor"));
		assertNull(((Object[]) Device.field(C, "iconImages"))[9]);
	}
}

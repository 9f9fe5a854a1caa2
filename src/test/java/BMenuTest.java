import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import harness.Device;

import org.junit.Test;

/** B starts on the splash, which gives way to the main menu with its five entries. */
public class BMenuTest {
	static final String C = "PrisonGameCanvas";

	@Test
	public void splashGivesWayToMenu() {
		Device.start("PrisonMIDlet");
		assertEquals(5, Device.number(C, "gameState"));
		assertEquals(1, Device.number(C, "drawFlags"));
		assertNotNull("/s.png", Device.field(C, "splashImage"));
		assertNotNull("/m.n", ((Object[]) Device.field(C, "uiImages"))[5]);

		Device.await("main menu", 10000, () -> Device.number(C, "gameState") == 1);
		assertEquals(18, Device.number(C, "drawFlags"));
		assertEquals(0, Device.number(C, "menuIndex"));
		assertArrayEquals(new String[] { "game", "continue", "instruction", "credits", "exit" },
				(String[]) Device.field(C, "menuLabels"));

		// DOWN moves to the next entry, UP from the first wraps to "exit"
		Device.tap(Device.DOWN);
		assertEquals(1, Device.number(C, "menuIndex"));
		Device.tap(Device.UP);
		Device.tap(Device.UP);
		assertEquals(4, Device.number(C, "menuIndex"));
	}
}

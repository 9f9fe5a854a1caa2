package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Device;

import org.junit.Test;

/**
 * A starts through the ad stand-in (fxStart), shows /logo.png, then the /l.s intro picture, and
 * reaches the framed image menu with its five entries.
 */
public class AMenuTest {
	static final String C = "unnamed.GameScreen";

	@Test
	public void logoAndIntroGiveWayToMenu() {
		Device.start("unnamed.iMidlet");
		assertTrue("fxStart ran", iMidlet.instance.fxIsStarted());
		assertNotNull(PrisonMIDlet.screen);
		assertEquals(5, Device.number(C, "gameState"));
		assertEquals(1, Device.number(C, "layerFlags"));
		assertNotNull("/logo.png", Device.field(C, "flashImage"));
		assertNotNull("/l.s", Device.field(C, "background"));

		// after 1.7 s the logo is dropped and the intro picture shows under the fade
		Device.await("intro", 5000, () -> Device.field(C, "flashImage") == null);
		assertEquals(5, Device.number(C, "gameState"));
		assertNotNull(Device.field(C, "background"));

		Device.await("main menu", 10000, () -> Device.number(C, "gameState") == 1);
		assertEquals(18, Device.number(C, "layerFlags"));
		assertEquals(0, Device.number(C, "menuCursor"));
		assertNull("intro picture released", Device.field(C, "background"));
		Object[] icons = (Object[]) Device.field(C, "iconImages");
		for (int slot : new int[] { 0, 1, 2, 3, 6, 7, 8 }) {
			assertNotNull("menu image " + slot, icons[slot]);
		}

		// DOWN moves to the next entry, UP from the first wraps to "exit"
		Device.tap(Device.DOWN);
		assertEquals(1, Device.number(C, "menuCursor"));
		Device.tap(Device.UP);
		Device.tap(Device.UP);
		assertEquals(4, Device.number(C, "menuCursor"));
	}
}

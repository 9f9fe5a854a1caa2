/*
 * Opens the credits screen of the unnamed game from its menu and returns to the menu. It checks
 * that the credits picture is held in iconImages slot 4 only while that screen is open, and that
 * the cursor is back on the credits entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import harness.Device;

import org.junit.Test;

/** "credits" opens the /cr.s picture; the left soft key goes back to the menu. */
public class ACreditsTest {
	static final String C = "unnamed.GameScreen";

	@Test
	public void creditsOpenAndReturn() {
		Device.start("unnamed.iMidlet");
		Device.await("main menu", 10000, () -> Device.number(C, "gameState") == 1);

		// Two UP taps are expected to leave menuCursor on the credits entry, index 3, as the check
		// on return confirms.
		Device.tap(Device.UP);
		Device.tap(Device.UP);
		Device.tap(Device.FIRE);
		Device.await("credits", 5000, () -> Device.number(C, "gameState") == 13);
		// Mask 14 tests bits 2, 4 and 8 together, so only bit 8 may be set among them.
		assertEquals(8, Device.number(C, "layerFlags") & 14);
		assertNotNull("/cr.s", ((Object[]) Device.field(C, "iconImages"))[4]);

		Device.tap(Device.SOFT_LEFT);
		Device.await("main menu", 5000, () -> Device.number(C, "gameState") == 1);
		assertEquals(18, Device.number(C, "layerFlags"));
		assertEquals(3, Device.number(C, "menuCursor"));
		assertNull(((Object[]) Device.field(C, "iconImages"))[4]);
	}
}

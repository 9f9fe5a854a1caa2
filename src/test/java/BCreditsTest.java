/*
 * Drives the credits entry by keys through the Device harness: it waits for the main menu, moves
 * to 'credits', opens it and goes back, checking canvas fields read by reflection at each step.
 */
import static org.junit.Assert.assertEquals;

import harness.Device;

import org.junit.Test;

/** "credits" opens the credits screen; the left soft key goes back to the menu. */
public class BCreditsTest {
	static final String C = "PrisonGameCanvas";

	@Test
	public void creditsOpenAndReturn() {
		Device.start("PrisonMIDlet");
		Device.await("main menu", 10000, () -> Device.number(C, "gameState") == 1);

		// Three DOWN taps move menuIndex from 0 to 3, which is the 'credits' entry.
		for (int i = 0; i < 3; i++) {
			Device.tap(Device.DOWN);
		}
		Device.tap(Device.FIRE);
		Device.await("credits", 5000, () -> Device.number(C, "gameState") == 13);
		assertEquals(8, Device.number(C, "drawFlags") & 8);

		Device.tap(Device.SOFT_LEFT);
		Device.await("main menu", 5000, () -> Device.number(C, "gameState") == 1);
		assertEquals(18, Device.number(C, "drawFlags"));
		assertEquals(3, Device.number(C, "menuIndex"));
	}
}

package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Device;

import org.junit.Test;

/**
 * "exit" runs shutdown, whose fxEnd asks for the exit ad; the stand-in hands over to fxDestroy,
 * which ends the MIDlet.
 */
public class AExitTest {
	static final String C = "unnamed.GameScreen";

	@Test
	public void exitEndsMidlet() {
		Device.start("unnamed.iMidlet");
		Device.await("main menu", 10000, () -> Device.number(C, "gameState") == 1);

		Device.tap(Device.UP);
		Device.press(Device.FIRE);               // the MIDlet ends on the press
		Device.await("MIDlet destroyed", 5000, () -> Device.destroyed);
		assertFalse((Boolean) Device.field(C, "running"));
		assertNull(PrisonMIDlet.screen);
		assertTrue(iMidlet.instance.bDestroyAdvShowed);
	}
}

/*
 * Checks that choosing 'exit' ends the MIDlet: UP from the first entry wraps to 'exit', FIRE
 * chooses it, and afterwards the canvas 'running' flag is false.
 */
import static org.junit.Assert.assertFalse;

import harness.Device;

import org.junit.Test;

/** "exit" in the main menu ends the MIDlet. */
public class BExitTest {
	static final String C = "PrisonGameCanvas";

	@Test
	public void exitEndsMidlet() {
		Device.start("PrisonMIDlet");
		Device.await("main menu", 10000, () -> Device.number(C, "gameState") == 1);

		Device.tap(Device.UP);
		Device.tap(Device.FIRE);
		Device.await("MIDlet destroyed", 5000, () -> Device.destroyed);
		assertFalse((Boolean) Device.field(C, "running"));
	}
}

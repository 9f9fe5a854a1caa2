import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import harness.Device;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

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

	/** An image block is read whole from a stream that hands over one byte a read. */
	@Test
	public void imageBlockReadWholeFromShortReads() throws Exception {
		ByteArrayInputStream trickle = new ByteArrayInputStream(new byte[] { 3, 0, 0, 0, 7, 8, 9 }) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		byte[][] block = new byte[1][];
		Method read = PrisonGameCanvas.class.getDeclaredMethod("readImageBytes", DataInputStream.class,
				byte[][].class);
		read.setAccessible(true);
		read.invoke(null, new DataInputStream(trickle), block);
		assertArrayEquals(new byte[] { 7, 8, 9 }, block[0]);
	}
}

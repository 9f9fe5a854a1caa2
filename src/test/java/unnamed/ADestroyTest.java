package unnamed;

import static harness.Device.*;
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

/**
 * The AMS destroying the MIDlet unconditionally during play is not refused: it saves and ends at
 * once; the next start continues from it.
 */
public class ADestroyTest {
	@Test
	public void destroySavesNextStartContinues() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("prison").toString());
		AStory.startToMenu("--rms", "file");
		AStory.newGame();
		AStory.talk(AStory.K4, 0);
		AStory.walk(3618);
		Thread loop = (Thread) field(AStory.GAME, "loopThread");

		destroy();                               // unconditional: it cannot be refused
		assertTrue(destroyed);
		loop.join(5000);

		AStory.startToMenu("--rms", "file");
		assertEquals("'continue' preselected", 1, number(AStory.GAME, "menuCursor"));
		tap(FIRE);
		await("play", 10000, () -> AStory.state() == 2);
		assertEquals(1, AStory.stage());
		assertEquals(3618, AStory.tile());
	}
}

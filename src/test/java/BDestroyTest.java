/*
 * Checks that a destroy from the platform during play saves the game to a file-backed record
 * store. A fresh start then preselects 'continue' and resumes at stage 1 on tile C.
 */
import static harness.Device.*;
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

/** The AMS destroying the MIDlet during play saves the game; the next start continues from it. */
public class BDestroyTest {
	static void startWithFileStore() {
		start("--rms", "file", "--appclassloader", "system", "PrisonMIDlet");
		await("main menu", 15000, () -> BStory.state() == 1);
	}

	@Test
	public void destroySavesNextStartContinues() throws Exception {
		// Sets user.home to a new temporary directory before either start, so both starts use the
		// same directory.
		System.setProperty("user.home", Files.createTempDirectory("prison").toString());
		startWithFileStore();
		BStory.newGame();
		BStory.talk(UP, 0);
		BStory.walk(RIGHT, BStory.C);
		Thread loop = (Thread) field(BStory.GAME, "mainThread");

		destroy();
		assertTrue(destroyed);
		// Waits up to five seconds for the old game loop thread to end before starting again.
		loop.join(5000);

		startWithFileStore();
		assertEquals("'continue' preselected", 1, number(BStory.GAME, "menuIndex"));
		tap(FIRE);
		await("play", 10000, () -> BStory.state() == 2);
		assertEquals(1, BStory.stage());
		assertEquals(BStory.C, BStory.tile());
	}
}

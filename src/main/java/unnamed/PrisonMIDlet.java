/*
 * Base MIDlet that keeps one static instance and one static GameScreen. startGame builds and shows
 * a screen only when none exists, and destroyApp saves the game before shutdown stops and clears
 * it. getInstance returns null until setMidletInstance runs.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class PrisonMIDlet extends MIDlet
{

	private static PrisonMIDlet midlet;

	public static final PrisonMIDlet getInstance() {
		return midlet;
	}

	final public void shutdown() {
		if (screen != null) screen.stopGame();
		screen = null;
		System.gc();
        // fxEnd calls destroyApp(false) only while bDestroyAdvShowed is unset.
        iMidlet.fxEnd();
	}

	public void startGame() {
		if (screen == null) {
			screen = new GameScreen();
			Display.getDisplay( this ).setCurrent( screen );
			screen.startGame();
		}
	}
	
	public static GameScreen screen;

	public void pauseApp() {
	}
	
	public void destroyApp( boolean unconditional
	)
			throws MIDletStateChangeException {
		GameScreen.saveGame();
		shutdown();
	}

	public void setMidletInstance() {
		midlet = this;
	}
}

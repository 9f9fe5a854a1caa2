package unnamed;

import a.a.a.h;
import a.a.a.i;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

public class iMidlet extends PrisonMIDlet {
	public static int APP_ID = 0;
	public static  String APP_NAME = "Prison";
	public static  String APP_IDS = "85";
	static iMidlet instance;

	public boolean qStarted = false;
	public boolean gameMidletStarted = false;
	public static i adHelper = null;
	private static Displayable lastView;
	private static Display myDisplay;


	public iMidlet() {
		super();
		// "85" parses to 85; a non-numeric APP_IDS throws NumberFormatException here.
		APP_ID = Integer.parseInt(APP_IDS);
		instance = this;
	}

	public void fxContinueGame() {
		myDisplay.setCurrent(lastView);
		lastView = null;
	}

	public boolean fxIsStarted() {
		return gameMidletStarted;
	}

	public String fxGetAppName() {
		return APP_NAME;
	}

	public long fxGetAppID() {
		return APP_ID;
	}

	public int fxGetScore() {
		return 0;
	}

	public void pauseApp() {
	}

	public void fxStart() {
		try {
			gameMidletStarted = true;
			super.setMidletInstance();
			super.startGame();

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

    boolean bDestroyAdvShowed=false;
	public void fxDestroy() {

		try {
            // Setting the flag first makes destroyApp skip the refusing branch.
            bDestroyAdvShowed=true;
			destroyApp(true);
		} catch (Throwable e) {

		}
		super.notifyDestroyed();
	}

	/**
	 * The first conditional call throws, so the platform keeps the MIDlet running; an
	 * unconditional call, any later call, or one after fxDestroy set the flag, terminates it.
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
// the first conditional destroy request shows the exit ad and refuses to terminate
if (!bDestroyAdvShowed && !unconditional){
    bDestroyAdvShowed=true;
    adHelper.a(new int[] {5});

    adHelper.a( (byte)16 );
    throw new MIDletStateChangeException("");
    
}
            // The destroy is under way: shutdown's fxEnd asks for no exit ad.
            bDestroyAdvShowed=true;
            i.b();
			super.destroyApp(true);
			super.notifyDestroyed();


	}

	public void startApp() {
		// startApp also runs on resume; the flag keeps this setup to one time.
		if (!qStarted) {
			qStarted = true;
			myDisplay = Display.getDisplay(this);
			// Saved so fxContinueGame can return to this view.
			lastView = myDisplay.getCurrent();
			adHelper = new i(this);
			adHelper.a();
		}
	}

	public static void fxShowScores(Canvas parentDisplay) {
		h.a("" + i.b_7 + "/wap/ac_showscore.jsp?app=" + APP_NAME + "_" + i.a_7, instance, parentDisplay, adHelper.a_5, null);
	}

	/**
	 * Only acts while the flag is unset, so it runs the refusing branch once; the thrown exception
	 * is swallowed.
	 */
	public static void fxEnd() {
		if (!instance.bDestroyAdvShowed){
			try {
			instance.destroyApp(false);
		} catch (Exception e) {
		}
		}
	}

}

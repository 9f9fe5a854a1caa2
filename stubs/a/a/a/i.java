/*
 * Stand-in for the ad SDK's helper class (a.a.a.i), not the SDK itself: it shows no ads and
 * opens no connection. It keeps the MIDlet and hands control back to it at once, the way the
 * SDK does once its ad screen is closed.
 */
package a.a.a;

import javax.microedition.midlet.MIDlet;

import unnamed.iMidlet;

public class i {
	// Base address of the ad server; a page on this machine.
	public static String b_7 = "http://localhost";
	// Ad account of the application; the stand-in has none.
	public static String a_7 = "";

	public Object a_5;

	private final MIDlet midlet;

	public i(MIDlet midlet) {
		this.midlet = midlet;
	}

	// Start ad: none is shown, the game starts.
	public void a() {
		((iMidlet) midlet).fxStart();
	}

	// Ad slots to prepare: nothing to prepare without ads.
	public void a(int[] slots) {
	}

	// Exit ad: none is shown, the MIDlet is destroyed.
	public void a(byte kind) {
		((iMidlet) midlet).fxDestroy();
	}

	// SDK teardown: nothing to release.
	public static void b() {
	}
}

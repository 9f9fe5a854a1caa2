/*
 * Stand-in for the ad SDK's browser helper (a.a.a.h), not the SDK itself: it hands the page
 * address to the platform's browser and shows nothing of its own.
 */
package a.a.a;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class h {
	public static void a(String url, MIDlet midlet, Canvas parent, Object account, Object extra) {
		try {
			midlet.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}
}

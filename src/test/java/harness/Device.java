package harness;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Runs one MIDlet in the headless MicroEmulator, in this JVM, and plays it by key presses as the
 * device would deliver them. It records what the MIDlet asks of the platform (destroy, browser).
 */
public final class Device {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7;

	/** Set once the MIDlet has called notifyDestroyed. */
	public static volatile boolean destroyed;
	/** Every address the MIDlet handed to platformRequest. */
	public static final List<String> platformRequests = new ArrayList<String>();

	private Device() {
	}

	/** Starts the MIDlet class with a record store in memory. */
	public static void start(String midletClass) {
		start("--rms", "memory", "--appclassloader", "system", midletClass);
	}

	public static void start(String... arguments) {
		destroyed = false;
		Headless.main(arguments);
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("notifyDestroyed")) {
							destroyed = true;
						} else if (method.getName().equals("platformRequest")) {
							platformRequests.add((String) args[0]);
						}
						return method.invoke(emulator, args);
					}
				}));
	}

	public static void press(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	public static void release(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/** Chooses the command with this label on the current screen, as its soft button does. */
	public static void command(String label) {
		org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (Object ui : display.getCurrentUI().getCommandsUI()) {
			javax.microedition.lcdui.Command c = ((org.microemu.device.ui.CommandUI) ui).getCommand();
			if (c.getLabel().equals(label)) {
				display.commandAction(c, display.getCurrent());
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** Presses and releases a key, then gives the game loop time to take it. */
	public static void tap(int key) {
		press(key);
		sleep(150);
		release(key);
		sleep(150);
	}

	/** Holds a key down for the given time. */
	public static void hold(int key, long millis) {
		press(key);
		sleep(millis);
		release(key);
	}

	/** The AMS destroys the MIDlet, as when the emulator window is closed. */
	public static void destroy() throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
	}

	/** Waits until the condition holds; fails the test when it does not within the time. */
	public static void await(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** Reads a static field of a game class, whatever its access. */
	public static Object field(String className, String name) {
		try {
			java.lang.reflect.Field f = Class.forName(className).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A static numeric field of a game class, as an int. */
	public static int number(String className, String name) {
		return ((Number) field(className, name)).intValue();
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

import static harness.Device.*;

/**
 * Program B played by keys on its level (/l0.pr, 22 x 27 tiles): one-tile corridors in a snake,
 * F - A - B - C - D - E, with a unit in an alcove at each of A (kind 2), B (kind 4), C (kind 3) and
 * D (kind 5), kind 1 walking a loop in its cell, the health pickup between F and A, the three score
 * pickups between D and E and the door (a spot) past E. UP walks from A to B and from C to D, RIGHT
 * from F to A, from B to C and from D to E; every walk ends at a wall or a unit.
 */
final class BStory {
	static final String GAME = "PrisonGameCanvas";
	// tiles of /l0.pr
	static final int F = 224, HEALTH = 246, A = 291, START = 248, B = 205, C = 295, D = 209,
			SCORE1 = 254, E = 412, DOOR = 434;
	// unit numbers (order of the units in the file)
	static final int K4 = 0, K5 = 1, PLAYER = 2, K2 = 3, K3 = 4, K1 = 5;

	private BStory() {
	}

	static int state() {
		return number(GAME, "gameState");
	}

	static int stage() {
		return number(GAME, "stage");
	}

	static int tile() {
		return number(GAME, "playerTile");
	}

	static int health(int unit) {
		return ((byte[]) field(GAME, "pieceHealth"))[unit];
	}

	static int status(int unit) {
		return ((short[]) field(GAME, "pieceStatus"))[unit];
	}

	static int unitTile(int unit) {
		return ((short[]) field(GAME, "pieceTileIndex"))[unit];
	}

	/** Starts the MIDlet and waits for the main menu. */
	static void startToMenu() {
		start("PrisonMIDlet");
		await("main menu", 15000, () -> state() == 1);
	}

	/** From the main menu without a save: 'game' starts a new game. */
	static void newGame() {
		tap(FIRE);
		await("play", 10000, () -> state() == 2);
	}

	static String position() {
		short[][] xy = (short[][]) field(GAME, "playerPos");
		return xy[0][0] + "," + xy[1][0];
	}

	/** Holds a key until the player stands on the tile and is stopped by a wall or a unit there. */
	static void walk(int key, int to) {
		press(key);
		await("tile " + to, 10000, () -> tile() == to);
		bump();
		release(key);
	}

	/** Waits while the held key still moves the player. */
	private static void bump() {
		String[] last = { "" };
		await("a stop", 10000, () -> {
			String now = position();
			boolean same = now.equals(last[0]);
			last[0] = now;
			sleep(250);
			return same;
		});
	}

	/** Holds a key until a dialog is open, and returns its number. */
	static int walkToDialog(int key) {
		press(key);
		await("a dialog", 10000, () -> state() == 14);
		release(key);
		return number(GAME, "currentDialog");
	}

	/** Closes the open dialog with FIRE. */
	static void close() {
		await("a dialog", 10000, () -> state() == 14);
		tap(FIRE);
		await("dialog closed", 5000, () -> state() != 14 && state() != 10);
	}

	/**
	 * Walks into the dialog the stage names, closes it and waits for the next stage. Then walks on
	 * until the unit stops the player, as the dialog may have stopped him short of it.
	 */
	static void talk(int key, int dialog) {
		int next = stage() + 1;
		int shown = walkToDialog(key);
		if (shown != dialog) {
			throw new AssertionError("dialog " + shown + " instead of " + dialog);
		}
		close();
		await("stage " + next, 5000, () -> stage() == next);
		press(key);
		bump();
		release(key);
	}
}

package unnamed;

import static harness.Device.*;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * Program A played by keys on its level (/l0.pr, 48 x 96 tiles of open floor, odd rows shifted
 * half a tile): the player at 3188, unit 0 (kind 6) walking a loop from 2804, unit 2 (kind 7) at
 * 3386, unit 3 (kind 4) at 3570, unit 4 (kind 3) at 3674, the health pickup at 2990, the score
 * pickups at 4044, 4046, 4140, 4142, the door (a spot) at 3858 woken from 3906, the win tile 4107.
 * The walker takes a shortest path over free tiles and steps to each next tile with the key or the
 * two keys whose direction points nearest to it.
 */
final class AStory {
	static final String GAME = "unnamed.GameScreen";
	static final int W = 48, START = 3188, HEALTH = 2990, SCORE1 = 4044, WAKE = 3906, WIN = 4107;
	// unit numbers (order of the units in the file)
	static final int K6 = 0, PLAYER = 1, K7 = 2, K4 = 3, K3 = 4;
	// a step of each key set, in pixels: up-right, down-left, up-left, down-right, up, left, right, down
	static final int[][] STEP = { { 6, -3 }, { -6, 3 }, { -6, -3 }, { 6, 3 }, { 0, -3 }, { -6, 0 }, { 6, 0 }, { 0, 3 } };
	static final int[][] KEYS = { { UP }, { DOWN }, { LEFT }, { RIGHT }, { UP, LEFT }, { DOWN, LEFT },
			{ UP, RIGHT }, { DOWN, RIGHT } };

	private AStory() {
	}

	static int state() {
		return number(GAME, "gameState");
	}

	static int stage() {
		return number(GAME, "storyStage");
	}

	static int tile() {
		return number(GAME, "anchorIndex");
	}

	static int health(int unit) {
		return ((byte[]) field(GAME, "unitHealth"))[unit];
	}

	static int status(int unit) {
		return ((short[]) field(GAME, "entityModes"))[unit];
	}

	static int unitTile(int unit) {
		return ((short[]) field(GAME, "entityCells"))[unit];
	}

	static int[] xy() {
		short[][] p = (short[][]) field(GAME, "anchorPos");
		return new int[] { p[0][0], p[1][0] };
	}

	/** Starts the MIDlet through the ad stand-in and waits for the main menu. */
	static void startToMenu(String... rms) {
		start(rms.length > 0 ? rms[0] : "--rms", rms.length > 0 ? rms[1] : "memory", "--appclassloader", "system",
				"unnamed.iMidlet");
		await("main menu", 15000, () -> state() == 1);
	}

	/** From the main menu without a save: 'game' loads a new game. */
	static void newGame() {
		tap(FIRE);
		await("play", 15000, () -> state() == 2);
	}

	/** The four neighbours of a tile: down-left, up-left, up-right, down-right. */
	static int[] around(int t) {
		return t / W % 2 == 0 ? new int[] { t + W - 1, t - W - 1, t - W, t + W }
				: new int[] { t + W, t - W, t - W + 1, t + W + 1 };
	}

	static boolean free(int t) {
		byte[] flags = (byte[]) field(GAME, "tileFlags");
		short[] links = (short[]) field(GAME, "cellLinks");
		int f = flags[t] & 0x3e;
		return f == 0 || f == 4 && ((links[t] & 0xff) == 0xff || (links[t] & 0xff) == PLAYER);
	}

	/** The first tile on a shortest free path to the target, or the target when there is none. */
	static int next(int to) {
		HashMap<Integer, Integer> from = new HashMap<Integer, Integer>();
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		int me = tile();
		queue.add(me);
		from.put(me, -1);
		while (!queue.isEmpty() && !from.containsKey(to)) {
			int t = queue.poll();
			for (int n : around(t)) {
				if (n >= 0 && n < W * 96 && !from.containsKey(n) && (n == to || free(n))) {
					from.put(n, t);
					queue.add(n);
				}
			}
		}
		int t = to;
		while (from.containsKey(t) && from.get(t) != me) {
			t = from.get(t);
		}
		return t;
	}

	/** The keys of the last step that did not move the player. */
	static int[] blocked;

	/** Walks by keys onto the tile; false when a dialog or the end stops the walk first. */
	static boolean walk(int to) {
		return walk(to, 600);
	}

	static boolean walk(int to, int steps) {
		int skip = 0;
		for (int i = 0; i < steps && tile() != to; i++) {
			if (state() != 2) {
				return false;
			}
			short[][] cells = (short[][]) field(GAME, "cellCoords");
			int n = next(to);
			int[] at = xy();
			double dx = cells[0][n] + 13 - at[0], dy = (cells[1][n] + 7 - at[1]) * 2;
			Integer[] order = { 0, 1, 2, 3, 4, 5, 6, 7 };
			java.util.Arrays.sort(order, (u, v) -> Double.compare(score(v, dx, dy), score(u, dx, dy)));
			int[] keys = KEYS[order[skip % 3]];
			for (int k : keys) {
				press(k);
			}
			sleep(95);
			for (int k : keys) {
				release(k);
			}
			skip = java.util.Arrays.equals(at, xy()) ? skip + 1 : 0;
			blocked = skip > 0 ? keys : blocked;
		}
		return tile() == to;
	}

	private static double score(int d, double dx, double dy) {
		return (STEP[d][0] * dx + STEP[d][1] * 2 * dy) / Math.hypot(STEP[d][0], STEP[d][1] * 2);
	}

	/** Walks beside the unit, trying its four sides in turn, until a dialog opens; its number. */
	static int meet(int unit) {
		for (int i = 0; i < 8 && state() == 2; i++) {
			int t = unitTile(unit);
			walk(new int[] { t + 1, t - 1, t + 2 * W, t - 2 * W }[i % 4]);
			for (int j = 0; j < 30 && state() == 2; j++) {
				sleep(50);
			}
		}
		await("a dialog", 5000, () -> state() == 26 || state() == 14);
		return number(GAME, "currentDialogId");
	}

	/** Skips the typing and closes the dialog with FIRE; waits for the play to go on. */
	static void close() {
		await("the text", 5000, () -> state() == 26 || state() == 14);
		while (state() == 26) {
			tap(FIRE);
		}
		tap(FIRE);
		await("dialog closed", 5000, () -> state() != 14 && state() != 10);
	}

	/** Meets the unit for the stage's dialog, closes it and waits for the next stage. */
	static void talk(int unit, int dialog) {
		int next = stage() + 1;
		int shown = meet(unit);
		if (shown != dialog) {
			throw new AssertionError("dialog " + shown + " instead of " + dialog);
		}
		close();
		await("stage " + next, 5000, () -> stage() == next);
	}

	/** True when the player stands on one of the four tiles around the unit. */
	static boolean beside(int unit) {
		for (int n : around(unitTile(unit))) {
			if (n == tile()) {
				return true;
			}
		}
		return false;
	}

	/** Stands beside the unit and holds FIRE until the stage moves on or the play ends. */
	static void fight(int unit) {
		int from = stage();
		for (int i = 0; i < 80 && stage() == from && state() == 2; i++) {
			if (beside(unit)) {
				hold(FIRE, 400);
			} else {
				walk(around(unitTile(unit))[3], 20);
			}
		}
	}
}

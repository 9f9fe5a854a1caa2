/*
 * Game logic for a tile map whose odd rows are shifted half a tile, kept entirely in static fields
 * that every routine reads and writes. Units walk toward the anchor tile through steerToward or
 * turn to face it through considerMove; on arrival beginMove picks a route with chooseDirection
 * and copies its skeleton into potential_dir. advancePath then reveals that route element by
 * element, and updateMeters animates two meters before handing the result to updateProgress. Map
 * objects animate through the packed entityTimer states in updateSprites, which markAdjacent and
 * tryMarkTile start. spawnItem, removeItem and addTile manage pickups whose effects updateTimer
 * applies over later ticks.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	
	/**
	 * The state beginMove enters once a route has been chosen; advancePath later moves it to 14.
	 */
	private static final int gameState_animating = 10;

	/**
	 * Per-tile bit flags: 0x10 marks an animated object, 4 a unit, 2 an item, and 0x40 gates
	 * markAdjacent; spawnItem accepts only a tile whose whole value is exactly 1.
	 */
	private static byte[] map;
	private static byte[] byteTable;
	private static short[][] mapX;
	private static short mapWidth;				 			//地图宽度(格子为单位)
	private static short limitValue;
	private static short offsetValue;
	private static byte gameState2;							//游戏状态
	private static byte[][] byteGrid;
	private static short[][] itemPos;
	/**
	 * Per-tile occupant id, or -1 when empty; for unit tiles the high byte 0xFF marks sole
	 * ownership and the low byte holds the unit index.
	 */
	private static short[] entity;
	private static Vector messageQueue;
	/**
	 * Kind of each item by item index; addTile replaces this array with one that is one slot
	 * longer on every call.
	 */
	private static byte[] entityKind;
	private static byte HPE;
	private static short[] cellKindIndex;
	private static short[] itemY;
	/**
	 * Per-unit rows: [0] current heading 0-3, [1] step counter, [3] target heading, [5] saved
	 * animFrames value while turning, [7] a flag that decides whether reaching the anchor stops
	 * the unit or starts a route.
	 */
	private static byte[][] state;
	/**
	 * Per-unit animation value; 0 and 64 are the idle values the move routines accept, 4 marks
	 * turning and 1 marks stopped at the anchor.
	 */
	private static short[] animFrames;
	private static byte[][] neighborOffsets;				//六边形相邻格子偏移
	private static byte[] attackRange;
	private static byte[] unitHealth;
	private static byte[][] entityCollisionOffset;
	private static byte[] maxHealth;
	private static byte[] lastAlert;
	private static Vector objectList;
	private static short[] enemyHp;
	private static short[] enemyState;
	private static short[] enemyFrame;
	private static byte[] entityTimer;
	private static byte[][] bossAnimFrames;
	private static short bossTimer;
	private static short anchorIndex;
	private static short playerIndex;
	private static short selectedIndex;
	private static short effectTimer;						//特效显示的时长
	private static byte fadeLevel;
	private static int frameCounter2;
	private static short[][][] shortCube;
	private static byte attackPhase;
	private static boolean effectActive;
	private static byte[][] meters;
	/**
	 * Route table indexed by dir; each row holds one line of elements, and every row needs at
	 * least two entries because beginMove writes index 1.
	 */
	private static byte[][][] dir_dp;
	/**
	 * Copy of dir_dp[dir] that advancePath fills in gradually; a -1 marks the first element not
	 * yet revealed.
	 */
	private static byte[][] potential_dir;
	private static byte[] DCM;
	private static byte dir;
	private static byte routeCursor;
	private static byte layoutCol;
	private static byte menuScroll;
	private static byte menuVisibleRows;
	private static short cooldown;
	private static int frameCounter;
	private static byte[][] byteRows;
	private static int gameState;							//游戏状态
	private static byte animPhase;
	private static byte phaseDone;
	private static byte language;
	private static int[] timers;

	/**
	 * Sets the field dir from the unit kind and gameState2 and returns addToSet's verdict on it,
	 * so false means nothing new was chosen. A unit at or below attackRange[0] health tries route
	 * 20 first; if that is accepted, state[7] is cleared and the normal table is skipped.
	 */
	private static final boolean chooseDirection(int moveType) {
		boolean hasMoves = false;
		int middle = 0;
		dir = -1;
		if (moveType == 1) {
			dir = 2;
			hasMoves = true;
		} else {
			if (unitHealth[selectedIndex] <=  attackRange[0]) {
				switch (moveType) {
				case 2:
				case 5:
					if (gameState2 != 8) {
						dir = 20;
						hasMoves = true;
					}
					break;
				case 4:
				case 6:
				case 7:
					dir = 20;
					hasMoves = true;
					break;
				}
				if (hasMoves)
					if (addToSet(dir)) {
						state[7][selectedIndex] = 0;
						return true;
					} else
						hasMoves = false;
			}
			switch (gameState2) {
			case 0:
				dir = 0;
				break;
			case 1:
				switch (moveType) {
				case 5:
					dir = 1;
					break;
				case 7:
					dir = 3;
					break;
				}
				break;
			case 2:
				switch (moveType) {
				case 4:
					dir = 4;
					break;
				case 7:
					dir = 3;
					break;
				}
				break;
			case 3:
				switch (moveType) {
				case 4:
					dir = 5;
					break;
				case 6:
					dir = 6;
					break;
				}
				break;
			case 4:
				switch (moveType) {
				case 6:
					dir = 7;
					break;
				case 3:
					dir = 8;
					break;
				}
				break;
			case 6:
				switch (moveType) {
				case 6:
					dir = 9;
					break;
				}
				break;
			case 7:
				switch (moveType) {
				case 4:
					dir = 10;
					break;
				}
				break;
			case 8:
				switch (moveType) {
				case 4:
					// cooldown picks the variant: 0 gives 11, 1-149 give 12, and 150 or more give
					// 18.
					if (cooldown == 0)
						dir = 11;
					else if (cooldown < 150) {
						dir = 12;
					} else {
						dir = 18;
					}
					break;
				case 2:
				case 5:
					if (indexOf(17) == -1) {
						if (indexOf(15) != -1 || indexOf(16) != -1) {
							dir = 17;
						} else if (indexOf(13) == -1
								&& indexOf(14) == -1) {
							// The parity of the current second picks between two alternatives, so
							// the same input can give 13 or 14 on successive calls.
							dir = (byte) (13 + (System
									.currentTimeMillis() / 1000L & 1));
						} else if (unitHealth[selectedIndex] <= attackRange[0]) {
							dir = (byte) (15 + (System
									.currentTimeMillis() / 1000L & 1));
							addToSet((byte) 20);
						} else {
							if (indexOf(13) != -1) {
								removeFromSet(13);
							} else {
								removeFromSet(14);
							}
							dir = (byte) (13 + (System
									.currentTimeMillis() / 1000L & 1));
						}
					}
					break;
				}
				break;
			case 9:
				switch (moveType) {
				case 7:
					dir = 19;
					break;
				}
				break;
			case 10:
				if (moveType == 0)
					dir = 21;
				break;
			case 11:
				if (frameCounter == 0) {
					dir = 23;
				} else
					switch (moveType) {
					case 6:
					case 4:
					case 5:
					case 2:
						dir = 22;
					}
				break;
			case 12:
				// gameState2 12 never chooses a route.
				return false;
			}
			if (addToSet(dir))
				hasMoves = true;
			else
				hasMoves = false;
		}
		return hasMoves;
	}

	/**
	 * Starts a route for a unit only when it is idle (0 or 64) and is either a different unit from
	 * the one already selected or verify is set. On success it resets every cursor and the
	 * player's animFrames, so advancePath and updateMeters always start from row 0, element 1.
	 */
	private static final void beginMove(int itemRef, int path, boolean verify) {
		int startItem = 0;
		int i = 0;
		if (((animFrames[itemRef] == 0) || ((animFrames[itemRef] == 64)))
				&& ((selectedIndex != itemRef) || (verify))) {
			selectedIndex = (short) itemRef;
			if (chooseDirection(entityKind[cellKindIndex[itemRef]])) {
				// Only the first element of each row is copied; the -1 at index 1 stops drawing
				// there until advancePath reveals more.
				potential_dir = new byte[dir_dp[dir].length][];
				for (int y = 0; y < potential_dir.length; y++) {
					potential_dir[y] = new byte[dir_dp[dir][y].length];
					potential_dir[y][0] = dir_dp[dir][y][0];
					potential_dir[y][1] = -1;
				}
				attackPhase = 1;
				animFrames[playerIndex] = 0;
				routeCursor = 1;
				layoutCol = 0;
				menuScroll = 0;
				language = 1;
				animPhase = 1;
				gameState = gameState_animating;
				frameCounter2 = 0;
			}
		}
	}

	/**
	 * Without verify, each call reveals one element. For a row of length 4 the cursor goes
	 * 1→2→3→4, writing a -1 after each new element while there is room; the next call moves to the
	 * next row. After the last row it sets gameState 14 instead.
	 */
	private static final void advancePath(boolean verify) {
		if (verify == false) {
			if (routeCursor == potential_dir[layoutCol].length) {
				if (layoutCol + 1 == potential_dir.length) {
					gameState = 14;
					return;
				}
				routeCursor = 1;
				if (layoutCol + 1 < potential_dir.length) {
					layoutCol++;
					// Scrolls one row once the current row falls just below the visible window.
					if (layoutCol == menuScroll + menuVisibleRows)
						menuScroll++;
				}
			}
			potential_dir[layoutCol][routeCursor] = dir_dp[dir][layoutCol][routeCursor];
			routeCursor++;
			if (routeCursor < potential_dir[layoutCol].length)
				potential_dir[layoutCol][routeCursor] = -1;
		} else {
			// verify reveals everything from the current row onward in one step. With 7 rows and 4
			// visible, menuScroll becomes 3, so the last four rows show.
			for (int y = layoutCol; y < potential_dir.length; y++)
				for (int x = 0; x < potential_dir[y].length; x++) {
					potential_dir[y][x] = dir_dp[dir][y][x];
				}
			if (potential_dir.length > menuVisibleRows) {
				menuScroll = (byte) (potential_dir.length - menuVisibleRows);
			}
			gameState = 14;
		}
	}

	/**
	 * Two meters, where column 1 is the value, column 3 the step and [1][0] the cap of meter 1;
	 * meter 0 is capped by DCM[dir]. Phase 1 fills both until both are capped, then sets gameState
	 * 26. Phase 2 drains them and finishes with updateProgress(dir) and gameState 2.
	 */
	private static final void updateMeters() {
		int impatience = 0;
		byte done = 0;
		if (phaseDone > 0)
			phaseDone = 0;
		if (animPhase == 1) {
			meters[0][1] += meters[0][3];
			meters[1][1] += meters[1][3];
			// Once a meter is capped it is re-clamped on every call, so done reaches 2 as soon as
			// the slower meter arrives.
			if (meters[1][1] >= meters[1][0]) {
				meters[1][1] = meters[1][0];
				done = (byte) (done + 1);
			}
			if (meters[0][1] >= DCM[dir]) {
				meters[0][1] = DCM[dir];
				done = (byte) (done + 1);
			}
			if (done == 2)
				phaseDone = 1;
			if (phaseDone > 0) {
				animPhase = 0;
				gameState = 26;
			}
		} else if (animPhase == 2) {
			// The higher meter first drops to the lower one, clamped so it never goes under it.
			// With 10 and 4 and a step of 4 it goes 10→6→4, and only then do both drain to 0
			// together.
			if (meters[0][1] != meters[1][1]) {
				if (meters[0][1] > meters[1][1]) {
					meters[0][1] -= meters[0][3];
					if (meters[0][1] < meters[1][1])
						meters[0][1] = meters[1][1];
				} else if (meters[0][1] < meters[1][1]) {
					meters[1][1] -= meters[1][3];
					if (meters[1][1] < meters[0][1])
						meters[1][1] = meters[0][1];
				}
			} else {
				meters[0][1] -= meters[0][3];
				meters[1][1] -= meters[1][3];
				if (meters[1][1] <= 0) {
					meters[1][1] = 0;
					done = (byte) (done + 1);
				}
				if (meters[0][1] <= 0) {
					meters[0][1] = 0;
					done = (byte) (done + 1);
				}
				if (done == 2)
					phaseDone = 1;
			}
			if (phaseDone > 0) {
				updateProgress(dir);
				language = 0;
				animPhase = 0;
				gameState = 2;
			}
		}
	}

	// Tries the surrounding tiles in a fixed order and stops at the first one that gets marked;
	// on odd rows the diagonal neighbours are shifted by one.
	private static final void markAdjacent(int index) {
		int midFar = 0;
		// Nothing is marked unless the tile has flag 0x40. The offsets reach three rows up, so
		// index must lie far enough inside the map for every tried index to stay within the
		// arrays.
		if ((map[index] & 0x40) == 64)
			if (tryMarkTile(index - (mapWidth << 1)))
				return;
			else if (tryMarkTile(index - 97))
				return;
			else {
				midFar = index - mapWidth * 3;
				if ((index / mapWidth & 0x1) == 1)
					midFar++;
				if (tryMarkTile(midFar))
					return;
				else if (tryMarkTile(index + (mapWidth << 1)))
					return;
				else if (tryMarkTile(index - 1))
					return;
				else {
					midFar = index + mapWidth - 1;
					if ((index / mapWidth & 0x1) == 1)
						midFar++;
					if (tryMarkTile(midFar))
						return;
					else if (tryMarkTile(index + 1))
						return;
					else if (tryMarkTile(index - (mapWidth << 1)))
						return;
					else if (tryMarkTile(index - 1))
						return;
					else if (tryMarkTile(index + (mapWidth << 1)))
						return;
					else {
						midFar = index - mapWidth;
						if ((index / mapWidth & 0x1) == 1)
							midFar++;
						if (tryMarkTile(midFar))
							return;
						else if (tryMarkTile(index - (mapWidth << 1)))
							return;
						else {
							midFar = index - (mapWidth + 1);
							if ((index / mapWidth & 0x1) == 1)
								midFar++;
							if (tryMarkTile(midFar))
								return;
							else if (tryMarkTile(index + 1))
								return;
							else {
								midFar = index + mapWidth;
								if ((index / mapWidth & 0x1) == 1)
									midFar++;
								if (tryMarkTile(midFar))
									return;
								else {
									midFar = index - mapWidth;
									if ((index / mapWidth & 0x1) == 1)
										midFar++;
									tryMarkTile(midFar);
								}
							}
						}
					}
				}
			}
	}

	/**
	 * Starts an object's animation only if the tile holds an animated object (0x10) and that
	 * object's entityTimer is 0. The value 8 packs state 1 with frame 0 and delay 0.
	 */
	private static final boolean tryMarkTile(int index) {
		// Computed before the flag test; for an empty tile (-1) it gives 255, but it is used only
		// when 0x10 is set.
		int index2 = entity[index] & 0xFF;
		if ((map[index] & 0x10) == 16)
			if (entityTimer[index2] == 0) {
				entityTimer[index2] = 8;
				return true;
			} else
				return false;
		else
			return false;
	}

	/**
	 * Steps every packed object timer. An object with a nonzero delay only counts the delay down
	 * by the elapsed ticks. Otherwise state 1 extends it frame by frame, state 2 retracts it, and
	 * each frame moves its tile flags and id to the base tile plus that frame's offset.
	 */
	private static final void updateSprites() {
		int sprNum = 0;
		int curState = 0;
		int curFrame = 0;
		int finish = 0;
		int curLoc = 0;
		int meterReq = 0;
		int showScore = 0;
		int quickEnemy = 0;
		// Ticks elapsed since the last update; a delay of 5 with 2 elapsed becomes 3, floored at
		// 0.
		int timer = timers[2] - timers[1];
		for (int i = 0; i < bossTimer; i++) {
			// entityTimer packs frame (bits 0-2), state (bits 3-4) and delay (bits 5-7)
			if (((curState = (entityTimer[i] >> 3) & 3) > 0) && (curState < 3)) {
				curLoc = (entityTimer[i] >> 5) & 7;
				curFrame = entityTimer[i] & 7;
				if (curLoc == 0) {
					// Kinds 0-5 use shape 0, 6 uses shape 1, 7-8 use shape 2, and 9-10 use shapes
					// 3-4.
					switch (entityKind[enemyHp[entity[enemyFrame[i]]]]) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						sprNum = 0;
						break;
					case 6:
						sprNum = 1;
						break;
					case 7:
					case 8:
						sprNum = 2;
						break;
					case 9:
					case 10:
						sprNum = entityKind[enemyHp[entity[enemyFrame[i]]]] - 6;
						break;
					}
					if (curState == 1) {
						curFrame++;
						// At the last frame the object holds there, switches to retracting and
						// waits 5 ticks of delay before moving back.
						if (curFrame == bossAnimFrames[sprNum].length) {
							curFrame--;
							curState = 2;
							curLoc = 5;
							if ((gameState2 == 10)
									&& (entityKind[enemyHp[entity[enemyFrame[i]]]] == 7)) {
								beginMove(playerIndex, itemY[playerIndex], false);
							}
						}
					} else if (curState == 2) {
						curFrame--;
						if (curFrame < 0) {
							curFrame = 0;
							curState = 0;
							curLoc = 0;
							if (gameState2 == 5)
								curState = 3;
						}
					}
					int npLocation = (short) (enemyState[i] + bossAnimFrames[sprNum][curFrame]);
					if (((enemyState[i] / mapWidth) & 0x1) == 1)
						switch (sprNum) {
						case 0:
							if ((curFrame == 1) || (curFrame == 2))
								npLocation++;
							break;
						case 1:
						case 4:
						case 3:
							if (curFrame == 3)
								npLocation++;
							break;
						case 2:
							if (curFrame == 2)
								npLocation++;
							break;
						}
					// A unit on the target tile blocks the move. When retracting, the frame is
					// stepped forward again and the state is set back to 1, so the object extends
					// again instead. When extending, nothing is stored, so the same step is
					// retried on the next call.
					if ((map[npLocation] & 4) != 4) {
						int lastFrame = enemyFrame[i];
						enemyFrame[i] = (short) npLocation;
						if (enemyFrame[i] != lastFrame) {
							map[enemyFrame[i]] |= 16;
							entity[enemyFrame[i]] = entity[lastFrame];
							map[lastFrame] &= -17;
							entity[lastFrame] = -1;
							// Shape 2 in its first two retract frames leaves a copy on the old
							// tile, with 0x100 added to the id, instead of clearing it.
							if ((sprNum == 2) && (curState == 2)
									&& (curFrame < 2)) {
								map[lastFrame] |= 16;
								entity[lastFrame] = (short) (entity[enemyFrame[i]] | 0x100);
							} else if ((sprNum & 1) == 1) {
								map[lastFrame] &= -129;
								map[enemyFrame[i]] |= 128;
							}
						}
						// The masks used when unpacking undo the sign extension of this byte; a
						// delay of 5 packs to a negative byte but still reads back as 5.
						entityTimer[i] = (byte) (curFrame | curState << 3 | curLoc << 5);
					} else if (curState == 2) {
						int curTimer = 1;
						curFrame++;
						entityTimer[i] = (byte) (curFrame | curTimer << 3 | curLoc << 5);
					}
				} else {
					if (timer == 0)
						continue;
					int curTimerx = curLoc - timer;
					if (curTimerx < 0)
						curTimerx = 0;
					entityTimer[i] = (byte) (curFrame | curState << 3 | curTimerx << 5);
				}
			}
		}
	}

	/**
	 * Turns state[0] one step toward state[3], wrapping modulo 4. A difference of 3 means the two
	 * headings are adjacent across the wrap: from 0 toward 3 it goes to -1, which becomes 3. When
	 * the headings already match, the final branch still turns by one.
	 */
	private static final void advanceDirection(int itemRef) {
		if (Math.abs(state[3][itemRef] - state[0][itemRef]) == 3) {
			if (state[3][itemRef] < state[0][itemRef])
				state[0][itemRef] = (byte) (++state[0][itemRef] & 0x3);
			else {
				state[0][itemRef]--;
				if (state[0][itemRef] < 0)
					state[0][itemRef] += 4;
			}
		} else if (state[3][itemRef] < state[0][itemRef]) {
			state[0][itemRef]--;
			if (state[0][itemRef] < 0)
				state[0][itemRef] += 4;
		} else
			state[0][itemRef] = (byte) (++state[0][itemRef] & 0x3);
	}

	/**
	 * Runs the effect that removeItem started. Level 1 adds 3 health per tick while effectTimer is
	 * positive, which is six ticks from 21, or at most 18 health capped at maxHealth[0]. It then
	 * stays active until the timer drops below -21.
	 */
	private static final void updateTimer() {
		int tmp = 0;
		if (fadeLevel == 0)
			return;
		switch (fadeLevel) {
		case 1:
			effectTimer = (short) (effectTimer - 3);
			if (effectTimer > 0) {
				unitHealth[playerIndex] += 3;
				if (unitHealth[playerIndex] > maxHealth[0])
					unitHealth[playerIndex] = maxHealth[0];
			}
			if (effectTimer < -21) {
				effectActive = false;
				fadeLevel = 0;
			} else {
				effectActive = true;
				lastAlert[0] = (byte) playerIndex;
			}
			break;
		case 2:
			// The final partial step adds only what is left. From 51: five ticks add 9, then 6-9
			// gives -3 and adds 6, so cooldown gains exactly 51 in total.
			tmp = effectTimer - 9;
			if (effectTimer > 0) {
				cooldown += 9;
				if (tmp < 0)
					cooldown += tmp;
			}
			effectTimer = (short) (effectTimer - 9);
			if (effectTimer < -51)
				fadeLevel = 0;
			break;
		}
	}

	/**
	 * Acts only on an idle unit, where 0 is idle below gameState2 11 and 64 is idle above 10. It
	 * computes the heading from the anchor tile to tile x in pixel coordinates. If the unit
	 * already faces that way it starts a route; otherwise it saves animFrames in state[5] and
	 * marks the unit as turning toward state[3].
	 */
	private static final void considerMove(int itemRef, int x, int y) {
		int sprNum = 0;
		int oldState = 0;
		int currentHeading = 0;
		if (((animFrames[itemRef] == 0) && (gameState2 < 11))
				|| ((animFrames[itemRef] == 64) && (gameState2 > 10))) {
			if (y != 7)
				state[1][itemRef] = 1;
			int xd = mapX[0][x] - mapX[0][anchorIndex];
			int yd = mapX[1][x] - mapX[1][anchorIndex];
			if (xd > 0)
				if (yd > 0)
					currentHeading = 1;
				else
					currentHeading = 0;
			else if (yd > 0)
				currentHeading = 2;
			else
				currentHeading = 3;
			if (state[0][itemRef] == currentHeading) {
				beginMove(itemRef, x, false);
			} else {
				state[5][itemRef] = (byte) animFrames[itemRef];
				animFrames[itemRef] = 4;
				state[3][itemRef] = (byte) currentHeading;
			}
		}
	}

	/**
	 * Appends one item at the pixel position of tile index, shifted 4 pixels in x for kind 39. The
	 * new item's index is the old entityKind length.
	 */
	private static final void addTile(int kind, int index) {
		byte[] tmpItemKinds = new byte[entityKind.length + 1];
		short[][] tmpItemPos = new short[2][tmpItemKinds.length];
		int xMod = 0;
		int yMod = 0;
		if (kind == 39) {
			xMod = 4;
			yMod = 0;
		}
		System.arraycopy(entityKind, 0, tmpItemKinds, 0, entityKind.length);
		System.arraycopy(itemPos[0], 0, tmpItemPos[0], 0, itemPos[0].length);
		System.arraycopy(itemPos[1], 0, tmpItemPos[1], 0, itemPos[1].length);
		tmpItemPos[0][entityKind.length] = (short) (mapX[0][index] + xMod);
		tmpItemPos[1][entityKind.length] = (short) (mapX[1][index] + yMod);
		tmpItemKinds[entityKind.length] = (byte) kind;
		entityKind = tmpItemKinds;
		itemPos = tmpItemPos;
	}

	/**
	 * Tries four neighbours starting at a time-chosen corner and takes the first one whose value
	 * is exactly 1. If none qualifies, nothing spawns.
	 */
	private static final void spawnItem(int fromPos) {
		int startPos = 0;
		startPos = fromPos;
		int j = fromPos / mapWidth & 1;
		int corner = (int) (System.currentTimeMillis() / 1000L & 3);
		for (int i = 0; i < 4; i++) {
			fromPos = startPos + neighborOffsets[j][corner & 0x3];
			if (map[fromPos] == 1) {
				// Set before addTile so that it equals the index addTile is about to append.
				entity[fromPos] = (short) entityKind.length;
				map[fromPos] |= 2;
				addTile(39, fromPos);
				HPE++;
				messageQueue.addElement(new Short((short) fromPos));
				return;
			}
			corner++;
		}
	}

	/**
	 * Kind 38 starts the healing effect (level 1, timer 21); any other kind starts the cooldown
	 * effect (level 2, timer 51). Only the first queue entry for the tile is removed.
	 */
	private static final void removeItem(int fromSpawn, int index) {
		int tmpEff = 0;
		int location = 0;
		int counter = 0;
		if (index == 38) {
			effectTimer = 21;
			fadeLevel = 1;
		} else {
			effectTimer = 51;
			fadeLevel = 2;
		}
		if (messageQueue != null) {
			int max = messageQueue.size();
			for (location = 0; location < max; location++)
				if (fromSpawn == ((Short) messageQueue.elementAt(location))
						.shortValue()) {
					messageQueue.removeElementAt(location);
					break;
				}
		}
		map[fromSpawn] &= -3;
		entity[fromSpawn] = -1;
	}

	/**
	 * Moves a unit one step toward anchorIndex along its dominant axis. If its heading is wrong,
	 * the call only turns it. A blocked step is undone with negated offsets. A successful step
	 * hands the tile ownership over. Reaching the tile before the anchor, or bumping into the
	 * anchor, either stops the unit or starts its route, depending on state[7].
	 */
	private static final void steerToward(int itemRef) {
		int spawn = 0;
		spawn = itemY[itemRef];
		int x2 = anchorIndex;
		int xDif = mapX[0][x2] - mapX[0][spawn];
		int yDif = mapX[1][x2] - mapX[1][spawn];
		int shouldStop = 0;
		int newHeading = 0;
		if (Math.abs(xDif) > Math.abs(yDif))
			if (xDif > 0)
				if (yDif > 0)
					newHeading = 3;
				else
					newHeading = 2;
			else if (yDif > 0)
				newHeading = 0;
			else
				newHeading = 1;
		else if (yDif > 0)
			if (xDif > 0)
				newHeading = 3;
			else
				newHeading = 0;
		else if (xDif > 0)
			newHeading = 2;
		else
			newHeading = 1;
		if (state[0][itemRef] != newHeading) {
			state[0][itemRef] = (byte) newHeading;
			state[1][itemRef] = 1;
		} else {
			// The odd direction index is twice the heading plus 1. This local shadows the field
			// dir, so the route index is left untouched.
			byte dir = (byte) ((state[0][itemRef] << 1) + 1);
			shiftPosition(itemPos,
					entityCollisionOffset[0][entityKind[cellKindIndex[itemRef]]],
					entityCollisionOffset[1][entityKind[cellKindIndex[itemRef]]],
					dir, cellKindIndex[itemRef]);
			int newPos = findTileAt(itemPos[0][cellKindIndex[itemRef]],
					itemPos[1][cellKindIndex[itemRef]], dir);
			if (newPos == -1)
				shouldStop = 1;
			else if ((itemY[itemRef] != newPos)
					&& ((map[newPos] & 63) > 1)) {
				if ((map[newPos] & 4) != 4) {
					animFrames[itemRef] = 0;
					state[1][itemRef] = 1;
				} else if (newPos == x2) {
					if (state[7][itemRef] > 0)
						animFrames[itemRef] = 1;
					else {
						animFrames[itemRef] = 0;
						beginMove(itemRef, itemY[itemRef], false);
					}
				}
				shouldStop = 1;
			}
			if (shouldStop != 0) {
				// undo the step
				shiftPosition(
						itemPos,
						-entityCollisionOffset[0][entityKind[cellKindIndex[itemRef]]],
						-entityCollisionOffset[1][entityKind[cellKindIndex[itemRef]]],
						dir, cellKindIndex[itemRef]);
				state[1][itemRef] = 1;
			} else {
				state[1][itemRef] = (byte) (++state[1][itemRef] & 0x3);
				// high byte 0xFF marks a tile held only by this unit; low byte is the unit index
				if ((entity[itemY[itemRef]] & 0xFF00) == 65280) {
					map[itemY[itemRef]] &= -5;
					entity[itemY[itemRef]] = -1;
				} else
					entity[itemY[itemRef]] |= 255;
				itemY[itemRef] = (short) newPos;
				if ((map[itemY[itemRef]] & 4) == 4) {
					entity[itemY[itemRef]] &= -256;
					entity[itemY[itemRef]] |= itemRef;
				} else {
					map[itemY[itemRef]] |= 4;
					entity[itemY[itemRef]] = (short) (itemRef | 0xFF00);
				}
				// dir>>1 recovers the heading, which indexes the same four neighbour offsets
				// spawnItem uses.
				int npLocation = newPos + neighborOffsets[newPos / mapWidth & 1][dir >> 1];
				if (npLocation == x2)
					if (state[7][itemRef] > 0)
						animFrames[itemRef] = 1;
					else
						beginMove(itemRef, itemY[itemRef], false);
			}
		}
	}

}

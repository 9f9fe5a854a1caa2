/*
 * Builds per-frame draw lists for a tile map and paints ground tiles, text, menus, a loading bar
 * and HUD on a Nokia full-screen canvas, while two threads run the game. run() serves two threads.
 * The loading thread loads tables, the level and its cells or a save, then enters the pause state.
 * The tick thread dispatches on gameState, then repaints and sleeps. In play state each tick
 * updates units, then buildPieceList fills the parallel sprite arrays counted by spriteCount, and
 * queueCells fills visibleCells counted by drawCount, which drawGroundTiles consumes. All state is
 * static and shared by both threads and the paint path; elapsed play time is kept in slots of
 * randomSeeds.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PrisonCanvas extends FullCanvas implements Runnable {
	/**
	 * Per-cell bit flags: 0x01 marks a ground tile for collectCells, 0x02, 0x04, 0x08 and 0x10
	 * select the sprite kinds buildPieceList emits, and 0x80 swaps the order of the 0x08 and 0x10
	 * kinds.
	 */
	private static byte[] tileFlags;
	private static byte[] groundTiles;
	private static short[][] tileCoords;
	private static short columns;
	private static short screenWidth;
	private static short screenHeight;
	private static short mapRows;
	private static byte storyStage;
	private static short[] cellTile;
	private static byte[][] animFrames;
	private static short[][] spriteCoords;
	/**
	 * Per-cell packed occupant: for object cells the low byte is an object index and bit 0x100
	 * hides it; for actor cells the high and low bytes each hold an actor slot, 255 meaning empty.
	 */
	private static short[] tileOccupant;
	private static Vector objectList;
	private static byte[] objectKind;
	private static short objectCount;
	private static byte stageIndex;
	private static short[] actorPathIdx;
	private static byte[][] actorState;
	private static short[] actorMode;
	private static byte[][] pathTable;
	private static byte[] unitHealth;
	private static byte[] maxEnergy;
	private static byte[] healthBarUnits;
	private static short[] cellType;
	private static byte[] actorFlags;
	private static byte[][] frameOffsets;
	private static short[] cullRect;
	private static short[][] cursorPosition;
	/**
	 * Indexed [axis][slot]: slot 0 is the current camera position in world pixels, slot 1 the
	 * position last recorded by queueCells, and slot 2 is zeroed by drawGroundTiles.
	 */
	private static short[][] cameraCoords;
	private static short focusCell;
	private static byte focusRow;
	private static short[] visibleCells;
	/**
	 * cellPos, cellData and cellFlags are parallel sprite lists indexed up to spriteCount: cellPos
	 * rows 0 and 1 hold x and y, cellData row 0 a layer, row 1 a frame or kind index, row 2 a copy
	 * of the layer.
	 */
	private static short[][] cellPos;
	private static byte[][] cellData;
	private static short[] cellFlags;
	private static byte[][] messageTable;
	private static short[][][] animTable;
	private static byte[][] glyphOffset;
	private static byte[][] actorFrames;
	private static byte[][] playerFrames;
	private static byte[][] digitSize;
	private static byte[][] digitOffset;
	private static byte facing;
	private static byte animPhase;
	private static boolean showOverlay;
	private static byte loadPercent;
	private static byte fadeFrame;
	private static int[] shadePolygon;
	private static byte[][][] entryTable;
	private static byte[][][] doorData;
	private static byte gridRows;
	private static byte gridCols;
	private static short drawCount;
	private static short spriteCount;
	private static byte[][] dialogBox;
	private static byte[][][] dialogTexts;
	private static byte[][] revealedDialog;
	private static byte[][] charWidths;
	private static byte[][][] charData;
	private static byte dialogId;
	private static byte menuIndex;
	private static byte dialogScroll;
	private static byte dialogRows;
	private static short scoreValue;
	private static byte[][] clockText;
	private static boolean gameOver;
	private static int gameState;
	private static byte inputMode;
	private static byte mapNumber;
	private static byte transitionState;
	private static byte busy;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static DirectGraphics bufferDirectGraphics;
	private static short[] spriteWidths;
	private static Image[] iconImages;
	private static short[][] hudPixels;
	private static short[][] fontSheet;
	private static Image[] sceneImages;
	private static Thread tickThread;
	private static Thread gameThread;
	private static boolean running;
	/**
	 * Holds timer values in seconds: slot 0 the play start time, slot 3 the pause time, and slots
	 * 1 and 2 elapsed seconds sampled around each tick.
	 */
	private static int[] randomSeeds;
	/**
	 * Slot 0 receives the wall-clock time at the end of each tick.
	 */
	private static long[] frameTimes = new long[2];
	private static Image overlayImage;
	/**
	 * Milliseconds an overlay image stays up in game state 5 before it is cleared.
	 */
	private static int overlayFrames = 1700;
	private static long overlayStart;

	/**
	 * Rebuilds the sprite lists for the cells near the camera, row by row, starting one cell up
	 * and left of it. Example: camera at (84, 35) gives start cell (2, 4), so the first index is 4
	 * * columns + 2. Negative indices are skipped, and an index at or past the map end ends only
	 * the current row.
	 */
	private static final void buildPieceList() {
		int fromCellX = cameraCoords[0][0] / 28 - 1;
		int fromCellY = cameraCoords[1][0] / 7        - 1;

		short baseOffset = (short)(fromCellY * columns + fromCellX);

		int scratchKind = 0;
		int scratchX    = 0;
		int scratchY    = 0;
		int scratchOff  = 0;
		int savedOff    = 0;
		int layer       = 0;

		// The list is rebuilt from empty on each call; readers use only entries below spriteCount.
		spriteCount = 0;

		for (int cy = 0, row = fromCellY; cy < gridCols; cy++, row++) {
			short idx = baseOffset;
			for (int cx = 0; cx < gridRows; cx++) {
				if (idx < 0)                { idx += 1;    continue; }
				if (idx >= tileFlags.length){ break;                  }

				// Cells whose 28x14 box misses cullRect produce no sprites.
				if (!isInsideRect(cullRect,
						tileCoords[0][idx], tileCoords[1][idx], 28, 14))
					{ idx += 1; continue; }

				// Cleared per cell, so an object kind matched by no range below stores index 0.
				scratchKind = 0;

				if ((tileFlags[idx] & (byte)0xFE) != 0) {
					// one byte per sprite kind, drawn in this order
					int bits;
					// Each mask moves one flag bit into its own byte, so the switch sees 2, 16, 8
					// or 4 in turn. With 0x80 set the order is object, kind 16, kind 8, actors;
					// otherwise object, kind 8, kind 16, actors. Example: flags 0x0A without 0x80
					// give 0x0802, which emits the object sprite, then the kind 8 sprites.
					if ((tileFlags[idx] & (byte)0x80) == (byte)0x80) {
						bits = (tileFlags[idx] & (byte)0x00000002)
						     | (tileFlags[idx] & (byte)0x00000010) << 8
						     | (tileFlags[idx] & (byte)0x00000008) << 16
						     | (tileFlags[idx] & (byte)0x00000004) << 24;
					} else {
						bits = (tileFlags[idx] & (byte)0x00000002)
						     | (tileFlags[idx] & (byte)0x00000008) << 8
						     | (tileFlags[idx] & (byte)0x00000010) << 16
						     | (tileFlags[idx] & (byte)0x00000004) << 24;
					}

					// Zero bytes match no case and are shifted out; the loop ends once no nonzero
					// byte remains.
					while (bits != 0) {
						switch (bits & 0xFF) {

						case 2:
							// Bit 0x100 in tileOccupant suppresses the object sprite for this cell.
							if ((tileOccupant[idx] & 0x100) == 0) {
								scratchOff = tileOccupant[idx] & 0xFF;

								cellPos[0][spriteCount] = spriteCoords[0][scratchOff];
								cellPos[1][spriteCount] = spriteCoords[1][scratchOff];
								// Every object sprite stores its object kind plus 2 here.
								cellFlags[spriteCount]  = (short)(objectKind[scratchOff] + 2);

								// Maps kind ranges to a layer and a zero-based index within that
								// range, e.g. kind 16 gives layer 3, index 2, and kind 35 gives
								// layer 5, index 2.
								switch (objectKind[scratchOff]) {
								case 14: case 15: case 16: case 17: case 18:
								case 19: case 20: case 21: case 22: case 23:
									layer       = 3;
									scratchKind = (int)objectKind[scratchOff] - 14;
									break;
								case 0: case 1: case 2: case 3: case 4: case 5:
								case 7: case 8: case 9: case 10: case 11: case 12:
									layer       = 2;
									scratchKind = (int)objectKind[scratchOff];
									break;
								case 33: case 34: case 35: case 36: case 37:
								case 38: case 39: case 40: case 41:
									layer       = 5;
									scratchKind = (int)objectKind[scratchOff] - 33;
									break;
								case 24: case 25: case 26: case 27:
								case 28: case 29: case 32:
									layer       = 4;
									scratchKind = (int)objectKind[scratchOff] - 24;
									break;
								case 42: case 43:
									layer       = 6;
									scratchKind = (int)objectKind[scratchOff] - 42;
									break;
								}

								cellData[0][spriteCount] = (byte)layer;
								cellData[1][spriteCount] = (byte)scratchKind;
								cellData[2][spriteCount] = (byte)cellData[0][spriteCount];
								spriteCount += 1;
							}
							break;

						case 4:
							// high byte first, then low byte; 255 marks an empty slot
							for (int half = 0; half < 2; half++) {
								// The shift is (1 - half) * 8, so half 0 reads bits 8..15 and half
								// 1 reads bits 0..7.
								scratchOff = tileOccupant[idx] >> (1 - half << 3) & 0xFF;
								if (scratchOff == 255) continue;

								// The slot is mapped through actorPathIdx to its object kind; kind
								// 0 draws nothing.
								scratchKind = objectKind[actorPathIdx[scratchOff]];
								scratchX = 32;
								// Sprites are lifted 32 px above their base point, or 36 for kind
								// 1, unless the frame is in the range that takes its lift from
								// doorData.
								scratchY = (scratchKind == 1) ? 36 : scratchX;

								if (scratchKind != 0) {
									// Kind 7 reads its frame from actorState row 0 when actorMode
									// is below 16, otherwise from row 1; frames above 7 take their
									// lift from doorData via entryTable.
									if (scratchKind == 7) {
										cellData[1][spriteCount] = (byte)actorState[
											(actorMode[scratchOff] < 16) ? 0 : 1][
											scratchOff];
										if (cellData[1][spriteCount] > 7) {
											scratchY = doorData[scratchKind][1][
												entryTable[scratchKind][0][
													cellData[1][spriteCount]]];
										}
									} else {
										// Other kinds look their frame up in actorFrames using
										// actorState rows 0 and 1, use doorData for frames above
										// 19, and set actorState row 8 of the slot to 1.
										cellData[1][spriteCount] = (byte)actorFrames[
											actorState[0][scratchOff]][
											actorState[1][scratchOff]];
										if (cellData[1][spriteCount] > 19) {
											scratchY = doorData[scratchKind][1][
												entryTable[scratchKind][0][
													cellData[1][spriteCount]]];
										}
										actorState[8][scratchOff] = 1;
									}

									// x is shifted by the frame's glyphOffset entry relative to
									// the kind's base entry at index 0.
									cellPos[0][spriteCount] = (short)(
										spriteCoords[0][actorPathIdx[scratchOff]]
										- glyphOffset[scratchKind][0]
										+ glyphOffset[scratchKind][cellData[1][spriteCount] + 1]);
									cellPos[1][spriteCount] = (short)(
										spriteCoords[1][actorPathIdx[scratchOff]] - scratchY);

									// Actor layers start at 11, one per kind.
									cellData[0][spriteCount] = (byte)(scratchKind + 11);
									cellData[2][spriteCount] = (byte) cellData[0][spriteCount];
									spriteCount += 1;
								}
							}
							break;

						case 8: {
							// Row 1 is emitted before row 0; ci is 2 for row 1 and 0 for row 0,
							// and it selects the placement below.
							for (int frameRow = 1, ci = 2;  frameRow >= 0;  frameRow--, ci -= 2) {
								// 0xFF in animFrames means the cell's tile has no frame in that
								// row.
								if (animFrames[frameRow][cellTile[idx]] == (byte)0xFF) continue;

								switch (ci) {
								case 0:
									cellPos[0][spriteCount] =
										(short)(tileCoords[0][idx] + 14 + 0);
									cellPos[1][spriteCount] =
										(short)(tileCoords[1][idx] - 16);
									break;
								case 2:
									// Frame 28 in row 1 sits 14 px right and 22 px up; other row-1
									// frames sit at the cell's x and 15 px up.
									if (animFrames[frameRow][cellTile[idx]] == (byte)28) {
										cellPos[0][spriteCount] =
											(short)(tileCoords[0][idx] + 14 + 0);
										cellPos[1][spriteCount] =
											(short)(tileCoords[1][idx] - 16 - 6);
									} else {
										cellPos[0][spriteCount] = (short)(tileCoords[0][idx]);
										cellPos[1][spriteCount] = (short)(tileCoords[1][idx] - 16 + 1);
									}
									break;
								}
								// These sprites use layer 1 and cellFlags 0.
								cellData[0][spriteCount] = 1;
								cellData[1][spriteCount] = (byte)
									animFrames[frameRow][cellTile[idx]];
								cellData[2][spriteCount] = (byte)
									cellData[0][spriteCount];
								cellFlags[spriteCount] = 0;

								spriteCount += 1;
							}
							break;
						}

						case 16:
							if ((tileOccupant[idx] & 0x100) == 0) {
								// The low three bits of actorFlags pick the frameOffsets column;
								// the occupant also indexes cellType to find the owning object.
								scratchKind = actorFlags[tileOccupant[idx]] & 7;
								switch (objectKind[cellType[tileOccupant[idx]]]) {

								case 0:   case 1:   case 2:
								case 3:   case 4:   case 5:
									scratchX = frameOffsets[0][scratchKind];
									scratchY = frameOffsets[1][scratchKind];
									layer    = 7  + scratchKind;
									scratchOff = objectKind[cellType[tileOccupant[idx]]];
									savedOff   = 46 + scratchKind;
									break;

								case 6:
									scratchX = frameOffsets[2][scratchKind];
									scratchY = frameOffsets[3][scratchKind];
									layer    = 7  + scratchKind;
									scratchOff = objectKind[cellType[tileOccupant[idx]]];
									savedOff   = 50 + scratchKind;
									break;

								case 7:
									scratchX = frameOffsets[4][scratchKind];
									scratchY = frameOffsets[5][scratchKind];
									layer      = 2;
									scratchOff = 6;
									savedOff   = 8;
									break;

								case 8:
									// For kind 8 the row pair starts at 4 + ((8 & 3) << 1) = 4,
									// the same rows as kind 7.
									scratchX = frameOffsets[4 + ((objectKind[cellType[tileOccupant[idx]]] & 3) << 1)][scratchKind];
									scratchY = frameOffsets[5 + ((objectKind[cellType[tileOccupant[idx]]] & 3) << 1)][scratchKind];
									layer      = 2;
									scratchOff = 13;
									savedOff   = 15;
									break;

								case 9: case 10:
									// Kind 9 uses frameOffsets rows 6 and 7, kind 10 rows 8 and 9;
									// scratchOff becomes 6 or 7 and savedOff 32 or 33.
									scratchX = frameOffsets[4 + ((objectKind[cellType[tileOccupant[idx]]] & 3) << 1)][scratchKind];
									scratchY = frameOffsets[5 + ((objectKind[cellType[tileOccupant[idx]]] & 3) << 1)][scratchKind];
									layer      = 4;
									scratchOff = objectKind[cellType[tileOccupant[idx]]] - 3;
									savedOff   = objectKind[cellType[tileOccupant[idx]]] + 23;
									break;

								}

								// The position is the owning object's point plus the chosen frame
								// offset.
								cellPos[0][spriteCount] =
									(short)(spriteCoords[0][cellType[tileOccupant[idx]]] + scratchX);
								cellPos[1][spriteCount] =
									(short)(spriteCoords[1][cellType[tileOccupant[idx]]] + scratchY);

								cellData[0][spriteCount] = (byte)layer;
								cellData[1][spriteCount] = (byte)scratchOff;
								cellData[2][spriteCount] = (byte)cellData[0][spriteCount];
								cellFlags[spriteCount]   = (short)savedOff;

								spriteCount += 1;
							}
							break;
						}

						bits >>= 8;
					}  // while (bits != 0) { }
				} // if ((tileFlags[idx] & (byte)0xFE) != 0) { }

				idx += 1;
			} 
			// Advances a whole map row even when the inner loop broke early.
			baseOffset = (short)(baseOffset + columns);

			// the cursor sprite is inserted after its own row
			if (row == focusRow) {
				// The slot found here is mapped through actorPathIdx to an object kind, which
				// selects the glyphOffset and doorData rows used below.
				scratchOff = (int)tileOccupant[focusCell] & 0xFF;
				scratchX = 32;
				// If the low byte of tileOccupant is the empty marker 255, the high byte names the
				// object instead.
				if (scratchOff == 255) {
					scratchOff = tileOccupant[focusCell] >> 8 & 0xFF;
				}
				scratchOff = objectKind[actorPathIdx[scratchOff]];

				// The frame comes from playerFrames by facing and animPhase, and the sprite always
				// uses layer 11.
				cellData[1][spriteCount] = playerFrames[facing][animPhase];

				cellData[0][spriteCount] = 11;
				cellData[2][spriteCount] = (byte) cellData[0][spriteCount];

				cellPos[0][spriteCount] = (short)(cursorPosition[0][0] - glyphOffset[scratchOff][0]
				                                  + glyphOffset[scratchOff][cellData[1][spriteCount] + 1]);
				// Frames above 31 take their vertical lift from doorData instead of 32.
				if (cellData[1][spriteCount] > 31) {
					scratchX = doorData[scratchOff][1][entryTable[scratchOff][0][cellData[1][spriteCount]]];
				}
				cellPos[1][spriteCount] = (short)
					(cursorPosition[1][0] - scratchX);

				// Row 8 of playerFrames adjusts the position: column 0 anchors to the focus tile,
				// and column 1 shifts the sprite 5 px left and 2 px up.
				if (facing == 8) {
					switch (animPhase) {

					case 0:
						cellPos[0][spriteCount] = (short)(tileCoords[0][focusCell] - 5);
						cellPos[1][spriteCount] = (short)(tileCoords[1][focusCell] - 24);
						break;

					case 1:
						cellPos[0][spriteCount] -= 5;
						cellPos[1][spriteCount] -= 2;
						break;

					}
				}

				spriteCount += 1;
			}
		}
	}

	/**
	 * Appends to visibleCells each cell in the w-by-h block from (fx, fy) that lies inside
	 * cullRect and has tileFlags bit 0x01. drawCount is not reset here, so the caller must reset
	 * it. Negative indices are skipped, and an index past the map ends only that row.
	 */
	private static final void collectCells(int fx, int fy, int w, int h) {
		short idx;
		idx = (short)(fy * columns + fx);
		for (int dy = 0; dy < h; dy++) {
			short startIdx = idx;
			for (int dx = 0; dx < w; dx++) {
				if (idx < 0)                  { idx = (short)(startIdx + dx + 1); continue; }
				if (idx >= tileFlags.length)  { break; }

				if (isInsideRect(cullRect, tileCoords[0][idx], tileCoords[1][idx],
						28, 14) && (tileFlags[idx] & 1) == 1) {
					visibleCells[drawCount] = idx;
					drawCount += 1;
				}

				// The next index is recomputed from the row start plus the column, not carried
				// from the previous step.
				idx = (short)(startIdx + dx + 1);
			}

			idx = (short) (startIdx + columns);
		}
	}

	/**
	 * Restarts the ground list from the same start cell as buildPieceList and records the camera
	 * position it used in slot 1; it scans six fewer rows than buildPieceList.
	 */
	private static final void queueCells () {
		int fx = cameraCoords[0][0] / 28 - 1;
		int fy = cameraCoords[1][0] /  7 - 1;

		drawCount   = 0;

		cameraCoords[0][1] = cameraCoords[0][0];
		cameraCoords[1][1] = cameraCoords[1][0];

		collectCells(fx, fy, gridRows, gridCols - 6);
	}

	/**
	 * Writes elapsed time as glyph codes (26 plus the digit) into the last clockText entry: one
	 * hour digit at index 1, minutes at 3 and 4, seconds at 6 and 7. Example: 3725 s gives hour 1
	 * (27), minutes 0 and 2 (26, 28), and seconds 0 and 5 (26, 31). Hours above 9 show only their
	 * last digit.
	 */
	private static final void writeClockText() {
		int total = elapsedSeconds();
		int last = clockText.length - 1;
		for (int j = 3600, i = 0, sec = 0; i < 3; i += 1) {
			if (i == 0) {
				clockText[last][sec + 1] = (byte)(26 + total / j % 10);
				sec  = sec + 2;
			} else {
				clockText[last][sec + 1] = (byte)(26 + total / j / 10);
				clockText[last][sec + 2] = (byte)(26 + total / j % 10);
				sec  = sec + 3;
			}
			total = total % j;
			j /=  60;
		}
	}

	/**
	 * Seconds since the start time held in slot 0 of randomSeeds.
	 */
	private static final int elapsedSeconds() {
		return (int)(System.currentTimeMillis() / 1000L - randomSeeds[0]);
	}

	private static final void markStartTime () {randomSeeds[0] = (int)(System.currentTimeMillis() / 1000L);}

	/**
	 * Moves the start time forward by the time spent paused, so elapsed time leaves the pause out;
	 * e.g. a pause at 100 s and a resume at 130 s shift the start by 30.
	 */
	private static final void resumeTimer() {randomSeeds[0] += (int)(System.currentTimeMillis() / 1000L - randomSeeds[3]);}

	private static final void markPauseTime() {randomSeeds[3] = (int)(System.currentTimeMillis() / 1000L);}

	/**
	 * Sets both sampled slots to the start time.
	 */
	private static final void resetTimers() {
		randomSeeds[1] = randomSeeds[2] = randomSeeds[0];
	}

	/**
	 * gameThread runs this once to load and then pause; any other thread runs the tick loop while
	 * running is true.
	 */
	public final void run() {

		if (Thread.currentThread() == PrisonCanvas.gameThread) {

			// Frees level buffers, then keeps repainting until busy reaches 2, and only then frees
			// the menu images.
			releaseLevelBuffers();
			while (busy != 2) {
				repaint();
				serviceRepaints();
				try {
					Thread.yield();
				} catch (Exception ex) { ex.printStackTrace(); }
			}
			releaseMenuImages();
			System.gc();

			// inputMode 0 starts fresh: the level and cells load from "/l<mapNumber>.pr" and
			// "l<storyStage>.pt", any existing save store is deleted, and the clock starts now.
			if (inputMode == 0) {
				resetState();
				releaseLevel ();
				loadTables   ();

				loadLevel(new StringBuffer()
						.append("/l").append(mapNumber).append(".pr")
						.toString());
				loadLevelCells(new StringBuffer()
						.append("l").append(storyStage).append(".pt")
						.toString());

				if (openSaveStore(false) == true) {
					closeSaveStore();
					deleteSaveStore();
				}
				gameOver = true;
				markStartTime();
			} else {
				loadTables();

				// When gameOver is false the level is loaded and a save, if one exists, is
				// restored before the cells are loaded; otherwise the clock is only resumed past
				// the pause.
				if (gameOver == false) {
					resetState();

					loadLevel(new StringBuffer()
							.append("/l").append(mapNumber).append(".pr")
							.toString());
					if (openSaveStore(false) == true) {
						closeSaveStore();
						loadGame();
					} else {
						markStartTime();
					}
					loadLevelCells(new StringBuffer()
							.append("l").append(storyStage).append(".pt")
							.toString());
					gameOver = true;
				} else {
					resumeTimer();
				}
			}

			// Fills both draw lists before the first frame, then waits 200 ms before entering the
			// pause state.
			resetTimers();
			loadPercent = (byte)99;
			buildPieceList();
			queueCells ();
			try {
				Thread.sleep(200L);
			} catch (Exception ex) { ex.printStackTrace(); }
			enterPause();
		} else {

			while (running != false) {
				// An exception in a tick is printed and the loop goes on to the next tick.
				try {
					long now =  System.currentTimeMillis();

					// Default sleep in ms; some states set a longer one below.
					byte period = 10;
					randomSeeds[2] = elapsedSeconds();

					// Bit 0x08 of inputMode requests a single updateGameState call and is cleared
					// afterwards.
					if ((inputMode & 8) == 8) {
						updateGameState ();
						inputMode &= 0xFFFFFFF7;
					}

					switch (gameState) {
					case 3:
					case 9:
					case 19:
						// Transition states advance only while no overlay is shown.
						if (!showOverlay) {
							updateTransition();
							period = 40;
						}
						break;

					case 33:
					case 57:
						updateRoundEnd();
						break;

					case 2:
						updateUnits();
						buildPieceList();
						queueCells();
						break;

					case 5:
						// The overlay stays up for overlayFrames ms after overlayStart, then it is
						// dropped and the countdown runs again.
						if (overlayImage != null) {
							long timper = System.currentTimeMillis() - overlayStart;
							if (timper > (long)overlayFrames) {
								overlayImage = null;
							}
						} else {
							updateCountdown();
						}
						break;

					case 10:
						updatePhase();
						period = 40;
						break;

					case 18:
						updateDelay();
						period = 30;
						break;

					case 26:
						advanceRoute(false);
						period = 20;
						break;

					}

					randomSeeds[1] = elapsedSeconds();

					if (gameState == 2) {
						// In play state the sleep pads each tick to about 94 ms, with at least 1
						// ms; e.g. a 30 ms tick then sleeps 64 ms.
						period = (byte)Math.max(1L, 93L + 1L - (System.currentTimeMillis() - now));

						if (period <= 0) period = 1;
					}

					if (running == true) {
						System.gc();

						repaint();
						serviceRepaints();
					}

					frameTimes[0] = System.currentTimeMillis();

					try {
						Thread.sleep(period);
					} catch (Exception ex) { ex.printStackTrace(); }
				} catch (Exception ex) { ex.printStackTrace(); }
			}
		}
	}

	/**
	 * Draws each cell in visibleCells as a 26x14 ARGB 4444 block from hudPixels[0] at its world
	 * position, shifted by the camera.
	 */
	private static final void drawGroundTiles(Graphics g, DirectGraphics dg) {
		short oldOrgX = cameraCoords[0][2];
		short oldOrgY = cameraCoords[1][2];

		if (oldOrgX != 0 || oldOrgY != 0) {
			cameraCoords[0][2] = 0;
			cameraCoords[1][2] = 0;
		}

		// The translation maps world pixels to screen pixels; it is undone at the end so later
		// drawing uses screen coordinates.
		g.translate(-cameraCoords[0][0], -cameraCoords[1][0]);

		for (short ci = 0; ci < drawCount; ci++) {
			short cellIdx = visibleCells[ci];

			// The pixel offset comes from animTable for the cell's ground tile, with
			// spriteWidths[0] as the scanline length.
			dg.drawPixels(hudPixels[0], true, animTable[0][0][groundTiles[cellIdx]],
					spriteWidths[0], tileCoords[0][cellIdx], tileCoords[1][cellIdx],
					26, 14, 0, 4444);
		}

		g.translate(cameraCoords[0][0], cameraCoords[1][0]);
	}

	/**
	 * Draws glyph codes from font image i, clipping each glyph to its width and a 10 px height and
	 * advancing by the width plus 1 px. The clip is left set, so callers must restore it.
	 */
	private static final void drawText(Graphics g, byte[] s, int x, int y, int i) {

		// s[0] is skipped; a negative glyph index ends the text
		for (int tmpx = x, k = 1; k < s.length; k++) {
			if (s[k] >= 0) {
				g.setClip(tmpx, y, charWidths[i][s[k]], 10);
				g.drawImage(sceneImages[i],
						tmpx - charData[i][0][s[k]],
						y    - charData[i][1][s[k]], 20);

				tmpx += charWidths[i][s[k]] + 1;
			} else break;
		}
	}

	private static final void drawMenuPanel(Graphics g) {
		int panelW = dialogBox[0][1];
		// Centres the panel, e.g. a screen width of 128 and a panel width of 100 give a left edge
		// of 14. The offsets from dialogBox are then added.
		int leftPos = screenWidth - panelW >> 1;

		int panelH = dialogBox[1][1];
		int topPos = screenHeight - panelH >> 1;

		leftPos += dialogBox[0][2];
		topPos += dialogBox[1][2];

		int clr = g.getColor();
		int rows = 0, startRow = 0;

		if (dialogId < 0) return;
		rows = dialogTexts[dialogId].length;

		g.setColor(0);                        
		g.fillRect(leftPos, topPos, panelW, panelH);

		g.setColor(16777215);          
		g.drawRect(leftPos, topPos, panelW, panelH);

		if (gameState == 14 || gameState == 26) {
			topPos += 6;
			leftPos += 3;

			int lineHeight = 12;
			// Shows at most dialogRows lines, starting at dialogScroll, which makes the list scroll.
			if (rows > dialogRows) {
				rows = dialogRows;
				startRow = dialogScroll;
			}

			for (int i = startRow; rows > 0; rows--) {
				drawText(g, revealedDialog[i], leftPos, topPos, 0);
				i += 1;
				topPos += lineHeight;
			}
		}

		g.setColor(clr);

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static final void fillShade(Graphics g) {
		// Repeats the 4-bit fadeFrame in both alpha nibbles of a black fill, e.g. 8 gives alpha
		// 0x88. This only holds for values 0..15.
		int shade = (fadeFrame << 4 | fadeFrame) << 24;

		// The four corners come from shadePolygon: x values at indices 0..3 and y values at
		// indices 4..7.
		DirectUtils.getDirectGraphics(g).fillPolygon(
				shadePolygon, 0, shadePolygon, 4, 4, shade);
	}

	private static final void drawLoadingBar(Graphics g) {
		// eight cells, filled in proportion to the percentage
		int ex = 9;
		// ew is the last cell index shown filled: e.g. 50 % gives 4, so cells 0..4 use the image's
		// second 12 px frame, and 99 % gives 7, which fills all eight. Cell 0 counts as filled
		// even at 0 %.
		int ew = loadPercent * 8 / 100;

		// Cells are 12x8 at y 111, starting at x 9 and placed 14 px apart.
		for (int y = 111, i = 0; i < 8; i += 1) {
			int x = -(i <= ew ? 12 : 0);

			g.setClip(ex, y, 12, 8);
			g.drawImage(iconImages[5], ex + x, y, 20);
			ex += 14;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws a 12x14 icon and three score digits from fontSheet, hundreds first; a score of 47
	 * shows 0, 4, 7, and a score of 1000 or more shows only its last three digits.
	 */
	private static final void drawScoreHud(Graphics g, DirectGraphics dg){
		// 得分文字
		final int statusRow      =  6;
		final int digitCount = 3;
		int xpos;
		int ypos;

		int digit;
		if (transitionState <= 0) {
			xpos = 8;
			ypos = statusRow;

			dg.drawPixels(fontSheet[0], true, 96, 108,
					xpos, ypos, 12, 14, 0, 4444);
			xpos += digitSize[0][8] + 4;

			ypos += 2;
			digit  = 0;

			for (int div = 100;
					 digit < digitCount;
					 digit += 1, div = div / 10) {
				dg.drawPixels(fontSheet[1], true,
						digitOffset[2][ (scoreValue / div % 10)], 75,
						xpos, ypos,
						digitSize[2][ (scoreValue / div % 10)],
						digitSize[3][ (scoreValue / div % 10)], 0, 4444);

				xpos  = xpos  +
						digitSize[2][ (scoreValue / div % 10)];
			}
		} else {
			// At state 1 the HUD is drawn once into backBuffer, with the state briefly set to 0,
			// and the buffer is then blitted; higher states blit the cached buffer without
			// redrawing it.
			if (transitionState == 1) {
				transitionState = 0;
				drawScoreHud(backGraphics, bufferDirectGraphics);
				transitionState = 1;
			}
			g.drawImage(backBuffer, 0, 0, 20);
		}
	}

	/**
	 * Draws one row per listed unit: an icon at x 114, rows spaced by the icon height plus 3 px,
	 * and a 30x3 health bar to its left. It caches through backBuffer in the same way as
	 * drawScoreHud.
	 */
	private static final void drawStatBars(Graphics g, DirectGraphics dg) {
		final int barW = 30;
		int savedColor = g.getColor();

		if (transitionState > 0) {
			if (transitionState == 1) {
				transitionState = 0;
				drawStatBars(backGraphics, bufferDirectGraphics);
				transitionState = 1;
			}
			g.drawImage(backBuffer, 0, 0, 20);
		} else {
			// healthBarUnits lists units and ends at the first negative entry.
			for (int x = 0; x < healthBarUnits.length && healthBarUnits[x] >= 0; x += 1) {
				byte kind = objectKind[actorPathIdx[healthBarUnits[x]]];
				// Scales health to the 30 px bar, e.g. health 5 of max 10 gives 15 px.
				// maxEnergy[kind] must be nonzero.
				int filled = unitHealth[healthBarUnits[x]] * barW / maxEnergy[kind];
				int xpos = 114;
				int ypos = x * (digitSize[1][kind] + 3) + 3;

				dg.drawPixels(fontSheet[0], true, digitOffset[0][kind],
						108, xpos, ypos,
						digitSize[0][kind],
						digitSize[1][kind], 0, 4444);

				// bar left of the icon: blue part filled, red part missing
				xpos -= 35;
				ypos += 5;

				g.setColor(255);
				g.fillRect(xpos, ypos, filled, 3);

				g.setColor(16711680);
				g.fillRect(xpos + filled, ypos, barW - filled, 3);

				g.setColor(0);
				g.drawRect(xpos, ypos, barW, 3);
			}
			g.setColor(savedColor);
		}
	}
}

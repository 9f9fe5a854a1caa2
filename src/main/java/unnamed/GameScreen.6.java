/*
 * Builds and draws a tile map game on a MIDP GameCanvas and runs its timing loop. Each game tick,
 * buildRenderList walks the map rows under the camera and fills the shared cellPos, cellTypes and
 * cellCount arrays with one entry per drawable object, counted by frameHeight. updateViewport and
 * collectVisibleCells separately gather the visible ground cells into cellIndex, counted by
 * frameWidth, which drawSprites then paints. run serves two threads: the loading thread prepares
 * the level and timers and then enters the menu state, while the other thread updates by
 * gameState, repaints and sleeps. All state is static and shared, so the lists must be rebuilt
 * before each paint that uses them.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas. Builds the per-frame render list of visible map cells, runs the loading
 * thread and the game loop, and draws the map, menus and HUD.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Cells are 28 by 14 pixels; dividing the camera x by TILE_WIDTH gives the first map column
     * under the camera.
     */
    private static final int TILE_WIDTH = 28;
    private static final int TILE_HEIGHT = 14;
    /**
     * Rows are HALF_TILE (7) pixels apart vertically, so dividing the camera y by 7 gives the
     * first map row.
     */
    private static final int HALF_TILE = 7;


    /**
     * Per-cell bit flags, indexed by row * mapWidth + column. Bit 0 marks a ground cell for
     * collectVisibleCells, bits 1 to 4 select the object layers buildRenderList emits, and bit 7
     * swaps the drawing order of layers 8 and 16.
     */
    private static byte[] tileFlags;
    private static byte[] tileData;
    /**
     * Row [0] holds each cell's x and row [1] its y in map pixels; the visibility tests and the
     * draw positions both use them.
     */
    private static short[][] cellCoords;
    private static short mapWidth;
    private static short screenWidth;
    private static short screenHeight;
    private static short clipTicks;
    private static byte gameState2;
    private static short[] cellSprite;
    private static byte[][] cellData;
    private static short[][] hitBoxes;
    /**
     * Per-cell packed index. For layers 2 and 16, the low bits index entities and a set bit 8
     * means no entry. For layer 4, each of the two bytes names a unit slot, and 0xFF means an
     * empty slot.
     */
    private static short[] cellIndex2;
    private static Vector messageQueue;
    private static byte[] entityKind;
    private static short cursorIndex2;
    private static byte itemCount;
    private static short[] cellKindIndex;
    /**
     * Per-unit state rows: rows 0 and 1 feed the frame lookups in buildRenderList, and row 8 is
     * set to 1 when the unit is put in the render list.
     */
    private static byte[][] unitState;
    private static short[] animFrames;
    private static byte[] unitHealth;
    /**
     * Indexed by unit kind, not by slot; it is the divisor for the health bar width in
     * drawStatsBars.
     */
    private static byte[] maxHealth;
    /**
     * Unit slots whose health bars drawStatsBars shows; the first negative entry ends the list.
     */
    private static byte[] lastAlert;
    private static short[] enemyHp;
    /**
     * Only the low three bits are read; they pick the animation column in enemyAnim.
     */
    private static byte[] entityTimer;
    private static byte[][] enemyAnim;
    /**
     * Rectangle given to isRectInside; only cells whose 28 by 14 box passes this test are listed
     * for drawing.
     */
    private static short[] cursorPos;
    private static short[][] anchorPos;
    /**
     * [axis][0] is the current camera position in map pixels, [axis][1] the position stored at the
     * last viewport update, and [axis][2] an offset that drawSprites clears.
     */
    private static short[][] cameraPos;
    private static short anchorIndex;
    private static byte frontRow;
    /**
     * Indices of visible ground cells, filled by collectVisibleCells; only the first frameWidth
     * entries are valid.
     */
    private static short[] cellIndex;
    /**
     * Render list positions, [0] for x and [1] for y, written by buildRenderList in row order;
     * frameHeight counts the valid entries.
     */
    private static short[][] cellPos;
    /**
     * Render list kinds: [0] is a category code, [1] a frame or sub-kind, and [2] a copy of [0].
     */
    private static byte[][] cellTypes;
    /**
     * Extra value per render entry. It is entityKind + 2 for layer 2, 0 for layer 8, and a table
     * value for layer 16.
     */
    private static short[] cellCount;
    private static short[][][] animFrames2;
    private static byte[][] doorData;
    private static byte[][] animData;
    private static byte[][] animFrames4;
    private static byte[][] animDelays;
    private static byte[][] animOffsets;
    private static byte facing;
    private static byte attackPhase;
    private static boolean isFalling;
    private static byte jumpHeight;
    /**
     * ARGB pixels for the whole screen, with rows of screenWidth pixels; drawFrameBuffer draws
     * them with alpha processing.
     */
    private static int[] fadePixels;
    private static byte[][][] codeTables;
    private static byte[][][] codeLengths;
    private static byte tileCols;
    private static byte mapRows;
    private static short frameWidth;
    private static short frameHeight;
    private static byte[][] labelText;
    private static byte[][][] menuEntries;
    private static byte[][] langData;
    private static byte[][] labelWidths;
    private static byte[][][] labelOffsets;
    private static byte chosenDirection;
    private static byte actionCode;
    private static byte menuScroll;
    private static byte menuVisibleRows;
    private static short cooldown;
    private static byte[][] menuItems;
    private static boolean busy;
    /**
     * Selects what the game loop in run updates each tick and how long it sleeps afterwards.
     */
    private static int gameState;
    /**
     * Bit 3 (value 8) asks the game loop to run updateState once. The loading thread treats a
     * value of 0 as a fresh start.
     */
    private static byte menuCursor;
    private static byte stageNumber;
    /**
     * When positive, drawHud and drawStatsBars draw bufferImage. Value 1 makes them redraw into
     * the buffer on every call first; other positive values reuse the buffer as it stands.
     */
    private static byte language;
    /**
     * The loading thread keeps repainting until this reaches 2.
     */
    private static byte cheats;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static Image[] iconImages;
    private static Image[] spriteImages;
    private static Image[] creditsImages;
    private static Image[] fontImages;
    private static Thread gameThread2;
    private static Thread gameThread;
    private static boolean running;
    /**
     * Second counters: [0] is the start reference, [1] and [2] hold elapsed seconds sampled around
     * each loop tick, and [3] is when play was paused.
     */
    private static int[] timers;
    private static long[] frameTimes = new long[2];
    private static Image flashImage;
    /**
     * Milliseconds that flashImage stays up in state 5 before updateFade runs again.
     */
    private static int flashDuration = 1700;
    private static long flashStartTime;

    /**
     * Rebuilds the render list from the map window under the camera, emitting entries row by row
     * and layer by layer. The anchor unit's entry goes in after the row whose number equals
     * frontRow. Cells must pass isRectInside, and only cells with any of flag bits 1 to 7 add
     * entries.
     */
    private static final void buildRenderList() {

        // Start one column left of and one row above the first cell under the camera, so cells
        // that are partly visible are included. For example, camera (100, 50) gives column 2, row
        // 6 and start index 6 * mapWidth + 2.
        int int_0 = (cameraPos[0][0] / TILE_WIDTH) - 1;

        int int_1 = (cameraPos[1][0] / HALF_TILE) - 1;
        short val_0 = (short) (int_1 * mapWidth + int_0);

        int int_2 = 0;
        int int_3 = 0;
        int int_4 = 0;
        int int_5 = 0;
        int int_6 = 0;
        int int_7 = 0;
        int int_8 = 0;
        int int_9 = 0;
        // frameHeight is the render list length and restarts at zero on every rebuild.
        frameHeight = 0;
        int int_10 = 0;
        // int_11 holds the absolute map row number, which is compared with frontRow after each
        // row.
        int int_11 = int_1;

        while (int_10 < mapRows) {

            short val_1 = val_0;

            for (int i = 0; i < tileCols; i++) {

                // Cells left of or above the map have negative indices; they are skipped, but the
                // index still advances.
                if (val_1 < 0) {
                    val_1++;
                    continue;
                }

                // Past the end of the map the index stops advancing, so the remaining columns of
                // this row add nothing.
                if (val_1 >= tileFlags.length) {
                    continue;
                }

                if (isRectInside(cursorPos, cellCoords[0][val_1],
                        cellCoords[1][val_1], TILE_WIDTH, TILE_HEIGHT)) {

                    int int_12 = 0;

                    // Bit 0 alone (ground only) adds nothing here; any of bits 1 to 7 means the
                    // cell carries objects.
                    if ((tileFlags[val_1] & 0xFE) != 0) {
                        int int_13;

                        // Pack the cell's layer flags into one byte each, in drawing order
                        if ((tileFlags[val_1] & 0x80) == 0x80) {
                            // Each flag keeps its own value but lands in its own byte, and the low
                            // byte is handled first. With bit 7 set the order is 2, 16, 8, 4;
                            // otherwise it is 2, 8, 16, 4. For example, flags 0x1A without bit 7
                            // give 0x00100802.
                            int_13 = (tileFlags[val_1] & 2)
                                    | ((tileFlags[val_1] & 0x10) << 8)
                                    | ((tileFlags[val_1] & 8) << 16)
                                    | ((tileFlags[val_1] & 4) << 24);
                        } else {
                            int_13 = (tileFlags[val_1] & 2)
                                    | ((tileFlags[val_1] & 8) << 8)
                                    | ((tileFlags[val_1] & 0x10) << 16)
                                    | ((tileFlags[val_1] & 4) << 24);
                        }

                        // Handles one byte per pass. A zero byte, meaning an absent layer, matches
                        // no case and is shifted away; the loop ends once no bytes remain.
                        while (int_13 != 0) {

                            switch (int_13 & 0xFF) {

                                case 2:

                                    {
                                        // A set bit 8 means the cell has no entity for this layer;
                                        // otherwise the low byte indexes hitBoxes and entityKind.
                                        if ((cellIndex2[val_1] & 0x100) == 0) {
                                            int_2 = cellIndex2[val_1] & 0xFF;
                                            cellPos[0][frameHeight] = hitBoxes[0][int_2];
                                            cellPos[1][frameHeight] = hitBoxes[1][int_2];

                                            cellCount[frameHeight] = (short) (entityKind[int_2] + 2);

                                            // Maps entity kinds to categories 2 to 6 with a
                                            // zero-based sub-index; for example, kind 17 gives
                                            // category 3 with sub-index 3. Kinds not listed keep
                                            // whatever int_3 and int_12 held before.
                                            switch (entityKind[int_2]) {
                                                case 0:

                                                case 1:

                                                case 2:

                                                case 3:

                                                case 4:

                                                case 5:

                                                case 7:

                                                case 8:

                                                case 9:

                                                case 10:

                                                case 11:

                                                case 12:

                                                    int_3 = 2;
                                                    int_12 = entityKind[int_2];
                                                    break;

                                                case 14:

                                                case 15:

                                                case 16:

                                                case 17:

                                                case 18:

                                                case 19:

                                                case 20:

                                                case 21:

                                                case 22:

                                                case 23:

                                                    int_3 = 3;
                                                    int_12 = entityKind[int_2] - 14;
                                                    break;

                                                case 24:

                                                case 25:

                                                case 26:

                                                case 27:

                                                case 28:

                                                case 29:

                                                case 32:

                                                    int_3 = 4;
                                                    int_12 = entityKind[int_2] - 24;
                                                    break;

                                                case 33:

                                                case 34:

                                                case 35:

                                                case 36:

                                                case 37:

                                                case 38:

                                                case 39:

                                                case 40:

                                                case 41:

                                                    int_3 = 5;
                                                    int_12 = entityKind[int_2] - 33;
                                                    break;

                                                case 42:

                                                case 43:

                                                    int_3 = 6;
                                                    int_12 = entityKind[int_2] - 42;
                                                    break;
                                            }

                                            cellTypes[0][frameHeight] = (byte) int_3;
                                            cellTypes[1][frameHeight] = (byte) int_12;
                                            cellTypes[2][frameHeight] = cellTypes[0][frameHeight];
                                            frameHeight++;
                                        }
                                    }
                                    break;

                                case 4:

                                    {
                                        // Each cell has two unit slots: the high byte is read
                                        // first, then the low byte, and 0xFF marks an empty slot.
                                        for (int i_17 = 0; i_17 < 2; i_17++) {
                                            int_2 = (cellIndex2[val_1] >> ((1 - i_17) << 3)) & 0xFF;
                                            if (int_2 != 0xFF) {
                                                int_12 = entityKind[cellKindIndex[int_2]];

                                                // Default lift of the sprite above its unit: 36
                                                // pixels for kind 1 and 32 otherwise. High frame
                                                // numbers take the lift from codeLengths instead.
                                                int_7 = int_12 == 1 ? 36 : 32;

                                                // Kind 0 units add no entry in this layer.
                                                if (int_12 != 0) {
                                                    switch (int_12) {
                                                        case 7:

                                                            // Kind 7 takes its frame from unitState row 0 when
                                                            // animFrames for the slot is below 16, and from row
                                                            // 1 otherwise. Frames above 7 use the table lift.
                                                            cellTypes[1][frameHeight] = unitState[animFrames[int_2] < 16
                                                                    ? 0 : 1][int_2];
                                                            if (cellTypes[1][frameHeight] > 7) {

                                                                int_7 = codeLengths[int_12][1][codeTables[int_12][0][cellTypes[1][frameHeight]]];
                                                            }
                                                            break;

                                                        default:
                                                            // Other kinds look up the frame in animData by the
                                                            // unit's row 0 and row 1 state; frames above 19 use
                                                            // the table lift.
                                                            cellTypes[1][frameHeight] = animData[unitState[0][int_2]][unitState[1][int_2]];
                                                            if (cellTypes[1][frameHeight] > 19) {

                                                                int_7 = codeLengths[int_12][1][codeTables[int_12][0][cellTypes[1][frameHeight]]];
                                                            }

                                                            unitState[8][int_2] = 1;
                                                    }

                                                    // x is the unit x minus the kind's base offset
                                                    // doorData[kind][0], plus the per-frame offset
                                                    // stored at index frame + 1. y is the unit y raised
                                                    // by the lift.
                                                    cellPos[0][frameHeight] = (short) ((hitBoxes[0][cellKindIndex[int_2]] - doorData[int_12][0])
                                                            + doorData[int_12][cellTypes[1][frameHeight] + 1]);
                                                    cellPos[1][frameHeight] = (short) (hitBoxes[1][cellKindIndex[int_2]] - int_7);
                                                    // Unit categories start at 12 (11 + kind), since 11
                                                    // is reserved for the anchor unit's entry added
                                                    // after its row.
                                                    cellTypes[0][frameHeight] = (byte) (11 + int_12);
                                                    cellTypes[2][frameHeight] = cellTypes[0][frameHeight];
                                                    frameHeight++;
                                                }
                                            }
                                        }
                                    }
                                    break;

                                case 8:

                                    {
                                        // Walks cellData rows 1 and then 0 for this cell's sprite,
                                        // where -1 means nothing to draw. int_19 is 2 for row 1
                                        // and 0 for row 0 and selects the position offset.
                                        byte val_4 = 1;
                                        int int_19 = 2;

                                        for (; val_4 >= 0; val_4--) {
                                            if (cellData[val_4][cellSprite[val_1]] != -1) {
                                                switch (int_19) {
                                                    case 0:

                                                        cellPos[0][frameHeight] = (short) (cellCoords[0][val_1] + 14);
                                                        cellPos[1][frameHeight] = (short) (cellCoords[1][val_1] - 16);
                                                        break;

                                                    case 2:
                                                        // In row 1, sprite 0x1C is placed at (x + 14, y -
                                                        // 22); other sprites go at (x, y - 15).
                                                        if (cellData[val_4][cellSprite[val_1]] == 0x1C) {
                                                            cellPos[0][frameHeight] = (short) (cellCoords[0][val_1] + 14);
                                                            cellPos[1][frameHeight] = (short) (cellCoords[1][val_1] - 22);
                                                        } else {
                                                            cellPos[0][frameHeight] = cellCoords[0][val_1];

                                                            cellPos[1][frameHeight] = (short) (cellCoords[1][val_1] - 15);
                                                        }
                                                        break;
                                                }

                                                cellTypes[0][frameHeight] = 1;

                                                cellTypes[1][frameHeight] = cellData[val_4][cellSprite[val_1]];
                                                cellTypes[2][frameHeight] = cellTypes[0][frameHeight];
                                                cellCount[frameHeight] = 0;

                                                frameHeight++;
                                            }

                                            int_19 -= 2;
                                        }
                                    }
                                    break;

                                case 16:

                                    {
                                        // Here cellIndex2 indexes entityTimer and enemyHp, and
                                        // enemyHp maps it to the entity index used for hitBoxes
                                        // and entityKind.
                                        if ((cellIndex2[val_1] & 0x100) == 0) {
                                            int_12 = entityTimer[cellIndex2[val_1]] & 7;

                                            // Each kind picks an enemyAnim row pair (rows int_2
                                            // and int_2 + 1 hold the x and y offsets), the
                                            // category int_3, the sub-kind int_6 and the cellCount
                                            // value int_7. For example, kind 6 with timer 3 uses
                                            // rows 2 and 3, category 10 and cellCount 53.
                                            switch (entityKind[enemyHp[cellIndex2[val_1]]]) {
                                                case 0:

                                                case 1:

                                                case 2:

                                                case 3:

                                                case 4:

                                                case 5:

                                                    int_2 = 0;
                                                    int_3 = 7 + int_12;
                                                    int_6 = entityKind[enemyHp[cellIndex2[val_1]]];
                                                    int_7 = 46 + int_12;
                                                    break;

                                                case 6:

                                                    int_2 = 2;
                                                    int_3 = 7 + int_12;
                                                    int_6 = entityKind[enemyHp[cellIndex2[val_1]]];
                                                    int_7 = 50 + int_12;
                                                    break;

                                                case 7:

                                                    int_2 = 4;
                                                    int_3 = 2;
                                                    int_6 = 6;
                                                    int_7 = 8;
                                                    break;

                                                case 8:

                                                    // kind & 3 is 0 for kind 8, so rows 4 and 5 are
                                                    // used.
                                                    int_2 = 4 + ((entityKind[enemyHp[cellIndex2[val_1]]] & 3) << 1);
                                                    int_3 = 2;
                                                    int_6 = 13;
                                                    int_7 = 15;
                                                    break;

                                                case 9:

                                                case 10:

                                                    // Kind 9 uses rows 6 and 7, sub-kind 6 and cellCount
                                                    // 32; kind 10 uses rows 8 and 9, sub-kind 7 and
                                                    // cellCount 33.
                                                    int_2 = 4 + ((entityKind[enemyHp[cellIndex2[val_1]]] & 3) << 1);
                                                    int_3 = 4;
                                                    int_6 = entityKind[enemyHp[cellIndex2[val_1]]] - 3;
                                                    int_7 = entityKind[enemyHp[cellIndex2[val_1]]] + 23;
                                                    break;
                                            }

                                            cellPos[0][frameHeight] = hitBoxes[0][enemyHp[cellIndex2[val_1]]];
                                            cellPos[1][frameHeight] = hitBoxes[1][enemyHp[cellIndex2[val_1]]];

                                            // Because of the post-increment, x reads row int_2 and
                                            // y reads the following row.
                                            cellPos[0][frameHeight] += enemyAnim[int_2++][int_12];

                                            cellPos[1][frameHeight] += enemyAnim[int_2][int_12];
                                            cellTypes[0][frameHeight] = (byte) int_3;

                                            cellTypes[1][frameHeight] = (byte) int_6;
                                            cellTypes[2][frameHeight] = cellTypes[0][frameHeight];
                                            cellCount[frameHeight] = (short) int_7;

                                            frameHeight++;
                                        }
                                    }
                                    break;
                            }

                            int_13 >>= 8;
                        }
                    }
                }

                val_1++;
            }

            // Moves the row start down one map row, to the same column.
            val_0 += mapWidth;

            // The player's own entry goes after the row it stands on
            if (int_11 == frontRow) {
                // Uses the low byte of the anchor cell's slot pair, falling back to the high byte
                // when the low byte is 0xFF.
                int_2 = cellIndex2[anchorIndex] & 0xFF;

                int_7 = 32;

                if (int_2 == 0xFF) {
                    int_2 = (cellIndex2[anchorIndex] >> 8) & 0xFF;
                }

                byte val_2 = entityKind[cellKindIndex[int_2]];
                // The anchor unit's frame comes from animFrames4 by facing and attackPhase; frames
                // above 31 take their lift from the tables.
                cellTypes[1][frameHeight] = animFrames4[facing][attackPhase];
                cellTypes[0][frameHeight] = 11;
                cellTypes[2][frameHeight] = cellTypes[0][frameHeight];

                cellPos[0][frameHeight] = (short) ((anchorPos[0][0] - doorData[val_2][0])
                        + doorData[val_2][cellTypes[1][frameHeight] + 1]);

                if (cellTypes[1][frameHeight] > 31) {

                    int_7 = codeLengths[val_2][1][codeTables[val_2][0][cellTypes[1][frameHeight]]];
                }

                cellPos[1][frameHeight] = (short) (anchorPos[1][0] - int_7);

                // Facing 8 changes the position: phase 0 places the entry at the anchor cell's
                // corner offset by (-5, -24), and phase 1 moves the computed position by (-5, -2).
                if (facing == 8) {
                    switch (attackPhase) {
                        case 0:
                            cellPos[0][frameHeight] = (short) (cellCoords[0][anchorIndex] - 5);

                            cellPos[1][frameHeight] = (short) (cellCoords[1][anchorIndex] - 24);
                            break;

                        case 1:
                            cellPos[0][frameHeight] -= 5;

                            cellPos[1][frameHeight] -= 2;
                            break;
                    }
                }

                frameHeight++;
            }

            int_10++;
            int_11++;
        }
    }

    /**
     * Appends to cellIndex the indices of cells in a cols by rows window starting at (startCol,
     * startRow) that pass isRectInside and have ground bit 0 set. It appends from the current
     * frameWidth, so the caller must reset it. Negative indices are skipped while still advancing,
     * and reaching the end of the map ends the row.
     */
    private static final void collectVisibleCells(int startCol, int startRow, int cols, int rows) {

        short linearIdx = (short) (startRow * mapWidth + startCol);

        int i = 0;
        int j = 0;

        while (i < rows) {

            short val_0 = linearIdx;

            for (int i_22 = 0; i_22 < cols; i_22++) {

                if (val_0 < 0) {
                    val_0++;
                    continue;
                }

                if (val_0 >= tileFlags.length) {
                    break;
                }

                if (isRectInside(cursorPos, cellCoords[0][val_0], cellCoords[1][val_0], 28, 14) && (tileFlags[val_0] & 1) == 1) {
                    cellIndex[frameWidth] = val_0;

                    frameWidth++;
                }

                val_0++;
            }

            linearIdx = (short) (linearIdx + mapWidth);
            i++;
        }
    }

    /**
     * Resets the ground list and records the current camera position as the last one used. It then
     * scans tileCols columns and mapRows - 6 rows from the same start cell as buildRenderList; for
     * example, mapRows 20 scans 14 rows.
     */
    private static final void updateViewport() {

        int int_0 = (cameraPos[0][0] / 28) - 1;
        int int_1 = (cameraPos[1][0] / 7) - 1;
        short val_0 = (short) (mapRows - 6);
        int int_2 = 0;
        int int_3 = 0;
        short val_3 = (short) tileCols;
        int int_5 = 0;
        int int_6 = 0;
        frameWidth = 0;

        cameraPos[0][1] = cameraPos[0][0];
        cameraPos[1][1] = cameraPos[1][0];
        collectVisibleCells(int_0, int_1, val_3, val_0);
    }

    // Writes the elapsed time as h:mm:ss digit glyphs into the last menu line
    private static final void updateElapsedTime() {

        // Writes 26 plus each digit at positions 11 (hours, one digit mod 10), 13-14 (minutes) and
        // 16-17 (seconds). For example, 3725 seconds gives hour 1, a remainder of 125, then
        // minutes 0 and 2 and seconds 0 and 5.
        int int_0 = getElapsedSeconds();
        int int_1 = menuItems.length - 1;
        int int_2 = 0;
        int int_3 = 3600;
        int int_4 = 0;

        while (int_2 < 3) {
            if (int_2 == 0) {
                menuItems[int_1][int_4 + 11] = (byte) (26 + ((int_0 / int_3) % 10));
                int_4 += 2;
            } else {

                menuItems[int_1][int_4 + 11] = (byte) (26 + ((int_0 / int_3) / 10));
                menuItems[int_1][int_4 + 12] = (byte) (26 + ((int_0 / int_3) % 10));
                int_4 += 3;
            }

            int_0 = int_0 % int_3;

            int_2++;
            int_3 /= 60;
        }
    }

    /**
     * Stores the start reference in whole seconds; getElapsedSeconds subtracts it from the current
     * time.
     */
    private static final void markStartTime() {
        timers[0] = (int) (System.currentTimeMillis() / 1000);
    }

    private static final void markPauseTime() {
        timers[3] = (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Moves the start reference forward by the paused span so paused time is not counted; pausing
     * at 1000 s and resuming at 1030 s adds 30.
     */
    private static final void accumulatePauseTime() {
        timers[0] += (int) (System.currentTimeMillis() / 1000 - timers[3]);
    }

    private static final int getElapsedSeconds() {
        return (int) ((System.currentTimeMillis() / 1000) - timers[0]);
    }

    /**
     * Copies the start reference into counters 1 and 2.
     */
    private static final void resetTimers() {
        timers[1] = timers[0];
        timers[2] = timers[0];
    }

    /**
     * Runs on two threads. gameThread does the one-time loading and then enters the menu state;
     * any other thread runs the update and paint loop while running is true.
     */
    public final void run() {

        long long_0 = 0;

        if (Thread.currentThread() == gameThread) {

            // Loading thread: prepares the level, then switches to the menu state
            clearBuffers();

            // Keeps painting until cheats reaches 2, yielding on each pass so other threads can
            // make progress.
            while (cheats != 2) {
                repaint();
                serviceRepaints();

                try {
                    gameThread.yield();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            clearHudImages();

            System.gc();

            // A menuCursor of 0 starts a new game: state and arrays are cleared, the level and
            // object data are loaded, and any saved store is deleted.
            if (menuCursor == 0) {
                resetState();
                releaseGameArrays();
                loadResources2();

                // Resource names are built from stageNumber and gameState2; for example, stage 3
                // gives "/l3.pr".
                loadLevel(new StringBuffer().append("/l").append(stageNumber).append(".pr").toString());

                loadObjectData(new StringBuffer().append("l").append(gameState2).append(".pt").toString());

                if (openStore(false)) {
                    closeStore();
                    deleteStore();
                }

                busy = true;
                markStartTime();

            } else {

                loadResources2();

                // When no level is loaded yet (busy is false), it loads one and resumes the saved
                // game if the store opens. Otherwise, the time spent away is added to the start
                // reference.
                if (!busy) {
                    resetState();
                    loadLevel(new StringBuffer().append("/l").append(stageNumber).append(".pr").toString());

                    if (openStore(false)) {

                        closeStore();

                        loadGame();
                    } else {
                        markStartTime();
                    }

                    loadObjectData(new StringBuffer().append("l").append(gameState2).append(".pt").toString());
                    busy = true;
                } else {
                    accumulatePauseTime();
                }
            }

            resetTimers();
            // With 99, drawProgressBar computes 99 * 7 / 100 = 6, so all seven cells use the
            // second image frame.
            jumpHeight = 99;

            // Both lists are built before the first game frame is painted.
            buildRenderList();
            updateViewport();

            try {
                gameThread.sleep(200L);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            enterMenuState();
        } else {
            while (running) {
                try {
                    // Default sleep of 10 ms; some states change it below.
                    byte byte_1 = 10;

                    timers[2] = getElapsedSeconds();

                    long_0 = System.currentTimeMillis();

                    // Bit 3 of menuCursor is a one-shot request: updateState runs once and the bit
                    // is then cleared.
                    if ((menuCursor & 8) == 8) {
                        updateState();

                        menuCursor = (byte) (menuCursor & 0xFFFFFFF7);
                    }

                    switch (gameState) {
                        case 2:

                            updateUnits();
                            buildRenderList();
                            updateViewport();
                            break;

                        case 3:

                        case 9:

                        case 19:

                            {
                                // States 3, 9 and 19 animate only while isFalling is false, and
                                // then sleep 40 ms.
                                if (!isFalling) {
                                    updateAnimation();
                                    byte_1 = 40;
                                } else {
                                    byte_1 = 10;
                                }
                            }
                            break;

                        case 5:
                            // In state 5, any flash image is held for flashDuration ms and then
                            // dropped; the fade only updates when no flash is shown.
                            if (flashImage != null) {
                                if ((System.currentTimeMillis() - flashStartTime) > flashDuration) {
                                    flashImage = null;
                                }
                            } else {

                                updateFade();
                            }
                            break;

                        case 10:

                            updateMeters();
                            byte_1 = 40;
                            break;

                        case 18:

                            tickDelay();
                            byte_1 = 30;
                            break;

                        case 26:

                            advancePath(false);
                            byte_1 = 20;
                            break;

                        case 57:

                        case 33:

                            updateTransition();
                            break;
                    }

                    timers[1] = getElapsedSeconds();

                    // Keep the in-game frame at about 94 ms
                    if (gameState == 2) {
                        // A tick that took 30 ms sleeps 64 ms; one that took 94 ms or more sleeps
                        // 1 ms.
                        byte_1 = (byte) (94 - (System.currentTimeMillis() - long_0));

                        if (byte_1 <= 0) {
                            byte_1 = 1;
                        }
                    }

                    // Painting is skipped if running was cleared during this tick.
                    if (running) {
                        repaint();
                        serviceRepaints();
                    }

                    frameTimes[0] = System.currentTimeMillis();

                    try {
                        gameThread2.sleep(byte_1);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws each ground cell listed in cellIndex. It translates by the negative camera position so
     * map coordinates land on screen, then clips to the cell's 26 by 14 area. The tile strip is
     * shifted left by the tile's offset from animFrames2[0][0], so only that tile shows through
     * the clip. It also clears the camera offset held in cameraPos[..][2].
     */
    private static final void drawSprites(Graphics g) {

        int i = 0;
        short val_0 = cameraPos[0][2];
        short val_1 = cameraPos[1][2];

        if (val_0 != 0 || val_1 != 0) {
            cameraPos[0][2] = 0;
            cameraPos[1][2] = 0;
        }

        g.translate(-cameraPos[0][0], -cameraPos[1][0]);

        for (int c = 0; c < frameWidth; c++) {

            int int_0 = cellIndex[c];

            g.setClip(cellCoords[0][int_0], cellCoords[1][int_0], 26, 14);

            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the coordinates are the image's
            // top-left corner.
            g.drawImage(spriteImages[0], (cellCoords[0][int_0] - animFrames2[0][0][tileData[int_0]]),
                    cellCoords[1][int_0], 20);
        }

        // Undoing the translation and then the clip leaves the Graphics as callers expect it.
        g.translate(cameraPos[0][0], cameraPos[1][0]);

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the glyph indices in array_2 from element 1 until the end or a negative value; element
     * 0 is not drawn. Each glyph of font set index is clipped to its width and 10 px height,
     * shifted by its offset in the strip, and followed by a 1 px gap.
     */
    private static final void drawText(Graphics g, byte[] array_2, int x, int y, int index) {
        int c = 1;

        while (c < array_2.length && array_2[c] >= 0) {
            g.setClip(x, y, labelWidths[index][array_2[c]], 10);
            g.drawImage(fontImages[index], (x - labelOffsets[index][0][array_2[c]]),
                    (y - labelOffsets[index][1][array_2[c]]), 20);

            x = x + labelWidths[index][array_2[c]] + 1;
            c++;
        }
    }

    private static final void drawMenu(Graphics g) {

        // Subtraction binds tighter than the shift, so the box is centred and then adjusted. For
        // example, screenWidth 176, width 120 and adjustment 0 give x = (176 - 120) >> 1 = 28.
        int x = (screenWidth - labelText[0][1] >> 1) + labelText[0][2];
        int y = (screenHeight - labelText[1][1] >> 1) + labelText[1][2];
        int height = 0;

        int color_0 = g.getColor();
        int int_4 = 0;
        byte menuStartEntryIndex = 0;

        // A negative chosenDirection means no menu is drawn.
        if (chosenDirection < 0) {
            return;
        }

        int n = menuEntries[chosenDirection].length;

        g.setColor(0);

        g.fillRect(x, y, labelText[0][1], labelText[1][1]);
        g.setColor(16777215);

        g.drawRect(x, y, labelText[0][1], labelText[1][1]);

        // Rows are drawn only in states 14 and 26, 12 px apart and inset 3 px across and 6 px
        // down. The row count comes from menuEntries and the text from langData, starting at the
        // scroll index.
        if (gameState == 14 || gameState == 26) {

            y = y + 6;
            x = x + 3;

            int rowHeight = 12;

            // Show at most the visible rows, starting from the scroll position
            if (n > menuVisibleRows) {
                n = menuVisibleRows;
                menuStartEntryIndex = menuScroll;
            }

            int l = menuStartEntryIndex;

            for (int row = 0; row < n; row++) {
                drawText(g, langData[l], x, y + (row * rowHeight), 0);

                l++;
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color_0);
    }

    /**
     * Draws fadePixels over the whole screen with alpha processing on, using screenWidth as the
     * scan length.
     */
    private static final void drawFrameBuffer(Graphics graphics) {
        graphics.drawRGB(fadePixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
    }

    /**
     * Draws seven 15 by 10 cells at y 181, starting at x 28 and 18 px apart. Cells up to index
     * jumpHeight * 7 / 100 show the image shifted 15 px left (its second frame), and the rest show
     * the first frame. For example, jumpHeight 50 gives 3, so cells 0 to 3 use the second frame.
     */
    private static final void drawProgressBar(Graphics g) {
        int int_0 = 28;
        int int_1 = 0;
        int_1 = ((jumpHeight * 7) / 100);

        for (int i = 0; i < 7; i++) {
            int int_2 = 0;
            if (i <= int_1) {
                int_2 = 15;
            }

            g.setClip(int_0, 181, 15, 10);
            g.drawImage(iconImages[5], int_0 - int_2, 181, 20);
            int_0 = int_0 + 18;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws icon 8 from creditsImages[0] at (8, 6), then cooldown as three digits from
     * creditsImages[1], placed after the icon and 2 px lower, hundreds first. Each digit advances
     * x by its own width. For example, cooldown 1234 shows 2, 3 and 4, since the hundreds digit is
     * taken mod 10.
     */
    private static final void drawHud(Graphics g) {
        int int_0 = 3;
        int int_1 = 0;
        int int_2 = 8;
        int int_3 = 6;

        if (language > 0) {
            // Redraw into the off-screen buffer once, then reuse it
            if (language == 1) {
                language = 0;

                // Setting language to 0 for the nested call makes it draw directly into the buffer
                // instead of recursing again.
                drawHud(bufferGraphics);

                language = 1;
            }

            g.drawImage(bufferImage, 0, 0, 20);
        } else {
            g.setClip(int_2, int_3, animDelays[0][8], animDelays[1][8]);
            g.drawImage(creditsImages[0], int_2 - animOffsets[0][8], int_3, 20);

            int_2 = int_2 + (4 + animDelays[0][8]);

            int_3 = int_3 + 2;

            for (int i = 0, i_12 = 100; i < int_0; i++) {
                int int_13 = (cooldown / i_12) % 10;

                g.setClip(int_2, int_3, animDelays[2][int_13], animDelays[3][int_13]);

                g.drawImage(creditsImages[1], int_2 - animOffsets[2][int_13], int_3, 20);

                int_2 = int_2 + animDelays[2][int_13];
                i_12 /= 10;
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * For each unit slot in lastAlert, draws the unit kind's icon at x 160 and a 40 px bar 45 px
     * to its left and 5 px lower. The bar is blue for the health share, red for the rest, with a
     * black outline. Rows are 3 px plus the icon height apart. For example, health 15 with a
     * maxHealth of 20 gives 30 px of blue and 10 px of red.
     */
    private static final void drawStatsBars(Graphics g) {
        int int_0 = 0;
        int int_1 = 0;
        int int_2 = 0;
        int int_3 = 0;

        int int_5 = 40;

        int color_0 = g.getColor();

        if (language > 0) {
            // Redraw into the off-screen buffer once, then reuse it
            if (language == 1) {
                language = 0;

                drawStatsBars(bufferGraphics);

                language = 1;
            }

            g.drawImage(bufferImage, 0, 0, 20);
        } else {
            for (int int_8 = 0; int_8 < lastAlert.length && lastAlert[int_8] >= 0; int_8++) {
                int int_9 = entityKind[cellKindIndex[lastAlert[int_8]]];
                int int_10 = (unitHealth[lastAlert[int_8]] * int_5 / maxHealth[int_9]);

                int_2 = 160;
                int_3 = ((int_8 * (3 + animDelays[1][int_9])) + 2);

                g.setClip(int_2, int_3, animDelays[0][int_9], animDelays[1][int_9]);
                g.drawImage(creditsImages[0], int_2 - animOffsets[0][int_9], int_3, 20);

                int_2 -= 45;
                int_3 += 5;

                // The clip is reset before the bars are filled so they are not cut to the icon's
                // area.
                g.setClip(0, 0, screenWidth, screenHeight);

                g.setColor(255);
                g.fillRect(int_2, int_3, int_10, 3);

                g.setColor(16711680);
                g.fillRect(int_2 + int_10, int_3, int_5 - int_10, 3);

                g.setColor(0);
                g.drawRect(int_2, int_3, int_5, 3);
            }

            g.setColor(color_0);
        }
    }
}

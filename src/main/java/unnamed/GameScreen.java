/*
 * Sets up a fixed 176 by 220 full-screen canvas and the static tables, fonts, texts and images
 * that the rest of the game reads. Images come from resource streams. Each stream holds a palette
 * of packed 4-bit ARGB entries, then width and height, then one palette index per pixel.
 * readPixelRows and readIndexedImage expand this data into int arrays, which are drawn into
 * mutable Images with drawRGB. Each load method fills fixed iconImages slots and has a matching
 * clear method that nulls them so the memory can be reclaimed. Text arrays keep their pixel width
 * in byte 0, so loadResources must load fontWidths before any other init method calls
 * setTextLength.
 */
package unnamed;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Runnable target for the thread started by startGame. Every field is static and the constructor
 * stores itself in instance, so a second instance would share all tables and replace the first as
 * the thread target.
 */
public final class GameScreen extends GameCanvas implements Runnable {
  /**
   * One flag byte per map cell. The low five bits come from the level file; loadLevel adds bit 64
   * around enemies and bit 32 under solid entities, and sets or clears bit 2 for cells an entity
   * spans.
   *
   * Per-tile bit flags: 4 is set on the tile an entity stands on, 2 on tiles listed in
   * pickupCells and by setTileSprite, and 0x10 on tiles named in enemyCells.
   *
   * Per-tile bit flags: 0x10 marks an animated object, 4 a unit, 2 an item, and 0x40 gates
   * markAdjacent; spawnItem accepts only a tile whose whole value is exactly 1.
   *
   * Per-tile bits: value 4 marks a tile as occupied and value 2 marks an item. The low six bits
   * shifted right by one give the move cost that movePlayer tests.
   *
   * Per-cell bit flags, indexed by row * mapWidth + column. Bit 0 marks a ground cell for
   * collectVisibleCells, bits 1 to 4 select the object layers buildRenderList emits, and bit 7
   * swaps the drawing order of layers 8 and 16.
   */
  private static byte[] tileFlags;
  /**
   * Extra per-cell byte, read only for cells whose flag bit 0 is set; it stays 0 otherwise.
   */
  private static byte[] cellGroundTiles;
  /**
   * Pixel position of each cell: row 0 holds x, row 1 holds y, indexed by cell number.
   *
   * Row [0] holds each cell's x and row [1] its y in map pixels; the visibility tests and the
   * draw positions both use them.
   */
  private static short[][] cellCoords;
  /**
   * Cells per row. It also sets the row stride used in every neighbour offset.
   */
  private static short mapWidth;  //地图宽度(格子为单位)
  private static short mapHeight;
  private static short screenWidth;
  private static short screenHeight;
  private static short clipTicks;
  private static byte storyStage;  //游戏状态
  private static short[] cellDataSlots;
  /**
   * Two optional bytes per data cell, indexed by the running count of flag-8 cells; -1 marks a
   * byte the file did not supply.
   */
  private static byte[][] cellData;
  /**
   * Pixel anchor of every entity and unit slot (row 0 x, row 1 y), indexed by entityIndex across
   * both groups.
   */
  private static short[][] spritePositions;
  /**
   * Per-cell link. -1 means nothing is there; otherwise it holds an entity index, an enemy index,
   * a value ORed with 256 for extra cells an entity spans, or a unit number ORed with 0xff00.
   *
   * Per-tile link, -1 when empty; loadObjectData stores an entity index with 0xff00 in the high
   * byte, and setTileSprite stores a value with 0x0100 set.
   *
   * Per-tile occupant id, or -1 when empty; for unit tiles the high byte 0xFF marks sole
   * ownership and the low byte holds the unit index.
   *
   * Per-tile occupant word: the low byte holds the current entity index and the high byte holds
   * an entity underneath it. 0xff in either byte means none, so -1 is a free tile.
   *
   * Per-cell packed index. For layers 2 and 16, the low bits index entities and a set bit 8
   * means no entry. For layer 4, each of the two bytes names a unit slot, and 0xFF means an
   * empty slot.
   */
  private static short[] cellLinks;
  /**
   * Collects, as Short objects, the cell numbers of entities of kind 38 or 39.
   *
   * Holds Short tile indices; readState keeps bit 2 of tileFlags set on exactly the tiles listed
   * here.
   */
  private static Vector pickupCells;
  /**
   * Kind byte for each entity or unit slot; enemy kinds are rewritten to a compact 0..10 range
   * during loading.
   *
   * Kind of each item by item index; appendItem replaces this array with one that is one slot
   * longer on every call.
   */
  private static byte[] entityKind;
  /**
   * Read from the level header; it sets how many cells may carry cellData, so the file must not
   * have more flag-8 cells than this.
   */
  private static short cellDataCapacity;
  private static short baseEntityCount;
  private static byte itemCount;
  /**
   * Maps an entity index to the slot it uses in entityKind and spritePositions.
   */
  private static short[] entitySlots;
  /**
   * Current tile index of each entity; loadObjectData and readState move it and move the
   * matching bit 4 and cellLinks entry with it.
   */
  private static short[] entityCells;
  /**
   * Ten rows of per-unit bytes. loadLevel fills rows 0 to 2, and rows 0 and 1 of the player are
   * overwritten with facing and attackPhase.
   *
   * Per-unit rows: [0] current heading 0-3, [1] step counter, [3] target heading, [5] saved
   * entityModes value while turning, [7] a flag that decides whether reaching the anchor stops
   * the unit or starts a dialog.
   *
   * Per-entity rows: 0 is the direction, 1 the animation frame, 3 to 5 the direction, frame and
   * state restored after the countdown state (row 3 is also the turn target), 6 that countdown,
   * and 9 the engaged entity or -1.
   *
   * Per-unit state rows: rows 0 and 1 feed the frame lookups in buildRenderList, and row 8 is
   * set to 1 when the unit is put in the render list.
   */
  private static byte[][] unitState;
  private static byte[][] shownDialogs;
  /**
   * An entity whose value is 0x100 is skipped by loadObjectData and has its tile link
   * byte-swapped by readState.
   *
   * Per-unit animation value; 0 and 64 are the idle values the move routines accept, 4 marks
   * turning and 1 marks stopped at the anchor.
   *
   * Per-entity state: 0 moving, 1 engaging a neighbour, 4 turning, 8 steering, 16 counting down,
   * 128 dying, 256 dead. Values of 128 or more count as not alive everywhere below.
   */
  private static short[] entityModes;
  /**
   * Per-entity path given as tile-index offsets; entityPathSteps holds the position reached in it.
   */
  private static byte[][] entityPaths;
  private static byte[] entityPathSteps;
  /**
   * Signed cell offsets to neighbours, built from mapWidth: row 0 is used for even rows, row 1 for
   * the half-tile-shifted odd rows.
   */
  private static byte[][] neighborOffsets;  //六边形相邻格子偏移
  private static byte[] damageByKind;
  private static byte[] unitHealth;
  private static byte[][] stepByKind;
  /**
   * Indexed by unit kind, not by slot; it is the divisor for the health bar width in
   * drawStatsBars.
   */
  private static byte[] maxHealth;
  private static short entityCount;
  /**
   * Slots from 1 on list the entities that engaged during this pass. Slot 0 gets the player
   * index only when at least one such slot is filled.
   *
   * Unit slots whose health bars drawStatsBars shows; the first negative entry ends the list.
   */
  private static byte[] healthBarUnits;
  private static Vector eventQueue;
  private static short[] enemyEntities;
  private static short[] enemyBaseCells;
  /**
   * Tile index of each of the first enemyTotal records; enemyEntities, indexed by that tile's cellLinks
   * value, gives the index into entityKind.
   */
  private static short[] enemyCells;
  /**
   * Only the low three bits are read; they pick the animation column in enemyAnim.
   */
  private static byte[] enemyTimers;
  private static byte[][] enemyAnim;
  /**
   * Table whose mapWidth-dependent entries loadLevel patches; its other entries are never written
   * here.
   */
  private static byte[][] frameShifts;
  /**
   * Count of enemyCells and enemyTimers records saved and restored.
   */
  private static short enemyTotal;
  /**
   * Set to the camera origin minus 52 and 14 pixels.
   *
   * Rectangle given to isRectInside; only cells whose 28 by 14 box passes this test are listed
   * for drawing.
   */
  private static short[] cullRect;
  private static short[] playerScreenBox;
  /**
   * Map bounds in pixels: left 14, top 7, right mapWidth*28-14, bottom mapHeight*7.
   */
  private static short[] mapBounds;
  /**
   * Pixel anchor of the player unit (kind 0), taken from its spritePositions entry.
   */
  private static short[][] anchorPos;
  /**
   * Row 0 holds x values and row 1 holds y values; entry 0 is the camera origin, entry 1 starts at
   * -1 and entry 2 starts at 0.
   *
   * [axis][0] is the current camera position in map pixels, [axis][1] the position stored at the
   * last viewport update, and [axis][2] an offset that drawSprites clears.
   *
   * cameraPos[0][0] and cameraPos[1][0] are the world x and y of the view's top-left corner; subtracting
   * them turns object positions into screen positions.
   */
  private static short[][] cameraPos;
  private static short anchorIndex;
  /**
   * Row number of anchorIndex, found by integer division by mapWidth.
   */
  private static byte playerCellRow;
  /**
   * Unit number (not entity slot) of the last kind-0 unit in the file.
   */
  private static short playerIndex;
  private static short selectedIndex;
  private static boolean hasSavedState;
  private static short effectTimer;  //特效显示的时长
  private static byte activeEffectType;
  private static int keyMask;
  /**
   * The nine tiles around the player, three per column, rebuilt by movePlayer.
   */
  private static short[] cellsAroundPlayer;
  /**
   * Indices of visible ground cells, filled by collectVisibleCells; only the first visibleCellCount
   * entries are valid.
   */
  private static short[] cellIndex;
  /**
   * Render list positions, [0] for x and [1] for y, written by buildRenderList in row order;
   * objectCount counts the valid entries.
   */
  private static short[][] renderPos;
  /**
   * Render list kinds: [0] is a category code, [1] a frame or sub-kind, and [2] a copy of [0].
   *
   * Row 0 is the object type (above 10 means a composed sprite whose set is type minus 11), row 1
   * the frame and row 2 the stripOffsets table index.
   */
  private static byte[][] renderKinds;
  /**
   * Extra value per render entry. It is entityKind + 2 for layer 2, 0 for layer 8, and a table
   * value for layer 16.
   */
  private static short[] renderExtras;
  private static byte[][] spriteSizes;
  private static short[][][] stripOffsets;
  private static byte[][] spriteXOffsets;
  private static byte[][] enemyAnimations;
  private static byte[][] playerAnimations;
  private static byte[][] hudGlyphSizes;
  private static byte[][] hudGlyphOffsets;
  private static byte facing;
  private static byte moveMode;
  private static byte attackPhase;
  private static boolean showStats;
  private static boolean showHud;
  private static boolean showProgress;
  private static byte loadingPercent;
  private static byte fadeFrame;
  /**
   * ARGB pixels for the whole screen, with rows of screenWidth pixels; drawFrameBuffer draws
   * them with alpha processing.
   */
  private static int[] fadePixels;
  private static byte[][] promptTexts;
  /**
   * Per sprite set and frame: [0] front part, [1] back part or -1, [2] mirror bits (0x01 back, 0x02
   * front), [3] column offsets packed as front in the high nibble and back in the low nibble.
   */
  private static byte[][][] spriteParts;
  private static byte[][][] spritePartSizes;
  private static byte[] backPartRow;
  private static int[][] palettes;
  private static byte[][] spritePixels;
  private static short[] pixelStride;
  private static byte tileCols;
  private static byte mapRows;
  private static short visibleCellCount;
  private static short objectCount;
  /**
   * panelLayout[0] holds x values and panelLayout[1] y values; index 1 is the panel clip origin, 2 the panel
   * size, 3 the alternate panel origin, 5 the border inset and 6 the strip height.
   */
  private static short[][] panelLayout;
  private static byte[][] meters;
  /**
   * Dialog table indexed by currentDialogId; each row holds one line of elements, and every row needs at
   * least two entries because startDialog writes index 1.
   */
  private static byte[][][] textLines;
  /**
   * Copy of textLines[currentDialogId] that revealDialog fills in gradually; a -1 marks the first element not
   * yet revealed.
   */
  private static byte[][] wrappedLines;
  /**
   * Glyph widths indexed as [font][glyph code]. setTextLength reads font 0 for loaded text lines
   * and input data, and font 1 for the dialog and menu strings.
   */
  private static byte[][] fontWidths;
  private static byte[] dialogWidths;
  private static byte[][][] fontOffsets;
  private static byte currentDialogId;
  private static byte dialogRevealColumn;
  private static byte dialogRevealRow;
  private static byte dialogScroll;
  private static byte dialogVisibleRows;
  private static byte[][][] helpLines;
  private static byte helpTopLine;
  private static short scoreValue;
  private static int pendingArrivals;
  private static byte[][] menuItems;
  /**
   * nesting depth of readArrayData; only the outermost call closes the stream
   */
  private static byte arrayDepth;
  private static RecordStore recordStore;
  private static String recordStoreName;
  private static boolean levelInMemory;
  /**
   * Selects what the game loop in run updates each tick and how long it sleeps afterwards.
   *
   * Bits 0x01, 0x02 and 0x08 are tested in paint, while drawInfoPanel, drawSlider and paint also
   * compare the whole value with 33, 57 and 5.
   */
  private static int gameState;  //游戏状态
  /**
   * Bits select the layers drawn by drawLayers: 0x01 background, 0x04 side list, 0x08 title, 0x02
   * framed section, plus 0x40, 0x10 and 0x20 for the panels inside it.
   */
  private static int layerFlags;
  private static byte animPhase;
  private static byte phaseDone;
  /**
   * Bit 3 (value 8) asks the game loop to run updateState once. The loading thread treats a
   * value of 0 as a fresh start.
   */
  private static byte menuCursor;
  private static byte stageNumber;
  /**
   * When positive, drawHud and drawStatsBars draw bufferImage. Value 1 makes them redraw into
   * the buffer on every call first; other positive values reuse the buffer as it stands.
   *
   * Cache state for the full-screen bufferImage used by drawSideBar and drawWorld.
   */
  private static byte bufferState;
  /**
   * The loading thread keeps repainting until this reaches 2.
   *
   * Cache state for panelImage, shared by drawInfoPanel, drawMenuList and drawSlider, so only one
   * of them can own the cached picture at a time.
   */
  private static byte panelState;
  private static byte roundResult;
  private static byte delayTicks;
  private static Image bufferImage;
  private static Graphics bufferGraphics;
  private static Image panelImage;
  private static Graphics panelGraphics;
  private static byte hudMode;
  private static Image[] iconImages;
  private static Image[] spriteImages;
  private static Image[] hudStripImages;
  private static Image background;
  private static Image[] fontImages;
  private static Thread loopThread;
  private static Thread loaderThread;
  private static GameScreen instance;
  private static boolean running;
  /**
   * Four clock readings in whole seconds, all set to the same value at construction.
   *
   * readState moves timers[0] back by the saved elapsed value after markStartTime.
   *
   * Second counters: [0] is the start reference, [1] and [2] hold elapsed seconds sampled around
   * each loop tick, and [3] is when play was paused.
   */
  private static int[] timers;
  /**
   * Per-edge divisor in isPointInQuad; it must be non-zero for every edge whose y range the test
   * row reaches.
   */
  private static int[] offsets;
  /**
   * Reused four-vertex outline buffer; each findTileAt call overwrites it.
   */
  private static int[][] edgeScratch;
  /**
   * Candidate tiles of findTileAt, a 3x3 block stored column by column.
   */
  private static int[] neighborIndices = new int[9];
  private static long[] frameTimes = new long[2];
  private static Image flashImage;
  /**
   * Milliseconds that flashImage stays up in state 5 before updateFade runs again.
   */
  private static int flashDuration = 1700;
  private static long flashStartTime;

  /**
   * Fixes the screen at 176 by 220 whatever the real display is, so every buffer and layout value
   * derived from screenWidth and screenHeight assumes that size.
   */
  public GameScreen() {
    super(false);
    setFullScreenMode(true);
    instance = this;
    screenWidth = 176;
    screenHeight = 220;
    timers = new int[4];
    timers[0] = (int)(System.currentTimeMillis() / 1000L);
    timers[1] = timers[0];
    timers[2] = timers[0];
    timers[3] = timers[0];
    iconImages = new Image[10];
    // The logo is decoded here, before the remaining fields are set; loadLogo needs only
    // screenWidth and screenHeight, which are already assigned above.
    loadLogo();
    loadMenuImages();
    loadHudImages();
    createSmallBuffer();
    delayTicks = 1;
    layerFlags = 1;
    gameState = 5;
    levelInMemory = false;
    recordStoreName = "prisonDataStore";
    // One int per screen pixel: 176 * 220 = 38720 entries.
    fadePixels = new int[screenWidth * screenHeight];
    // If /logo.png cannot be read, the exception is swallowed: flashImage stays null and
    // flashStartTime is not set.
    try {
      flashImage = Image.createImage("/logo.png");
      flashStartTime = System.currentTimeMillis();
    } catch (Exception e) {}
    System.gc();
  }

  /**
   * Each call starts a new thread running the shared instance, and every such thread observes the
   * same running flag.
   */
  public final void startGame() {
    running = true;
    loopThread = new Thread(instance);
    loopThread.start();
  }

  /**
   * Only clears the flag; the thread is neither interrupted nor joined here, so stopping depends
   * on the thread's own code checking running.
   */
  public final void stopGame() {
    running = false;
  }

  /**
   * Builds layout boxes, cell buffers, animation frame tables and combat tables from the fixed
   * screen size, and reads /sz.b into spriteSizes. It must run before anything uses cellIndex, the
   * animation tables or eventQueue.
   */
  private static final void initTables() {
    mapBounds = new short[4];
    cameraPos = new short[2][3];
    cullRect = new short[4];
    playerScreenBox = new short[4];
    playerScreenBox[0] = 30;
    playerScreenBox[1] = 62;
    // With the 176 by 220 screen the box is 30, 62, 116, 160.
    playerScreenBox[2] = (short)(screenWidth - 60);
    playerScreenBox[3] = (short)(screenHeight - 60);
    // Evaluates to 260 and 283 for the fixed screen size.
    cullRect[2] = (short)(screenWidth + 84);
    cullRect[3] = (short)(screenHeight + 63);
    // tileCols = 176/28 + 3 = 9 and mapRows = 220/7 + 9 = 40, so each per-cell array below holds
    // 360 entries.
    tileCols = (byte)(screenWidth / 28 + 3);
    mapRows = (byte)(screenHeight / 7 + 9);
    cellIndex = new short[tileCols * mapRows];
    renderPos = new short[2][cellIndex.length];
    renderKinds = new byte[3][cellIndex.length];
    renderExtras = new short[cellIndex.length];
    anchorPos = new short[2][1];
    spriteSizes = new byte[2][];
    readArrayData("/sz.b", null, 0, 0, spriteSizes, 0);
    playerAnimations = new byte[9][];
    int frameNo = 0;
    for (int row = 0; row < 8; row++) {
      // odd rows get four extra frames appended to the basic walk cycle
      playerAnimations[row] = new byte[(row & 1) == 1 ? 8 : 4];
      for (int col = 0; col < 3; col++) {
        // Frame number is row + 8 * col, so row 2 gets 2, 10, 18. Index 3 repeats the middle
        // frame, giving the cycle 2, 10, 18, 10.
        playerAnimations[row][col] = (byte)(row + (col << 3));
      }
      playerAnimations[row][3] = playerAnimations[row][1];
      if ((row & 1) == 1) {
        // frameNo advances by two per odd row, so rows 1, 3, 5 and 7 get the extra pairs 24/25,
        // 26/27, 28/29 and 30/31, each followed by the pair's first frame and the middle walk
        // frame.
        playerAnimations[row][4] = (byte)(frameNo + 24);
        playerAnimations[row][5] = (byte)(playerAnimations[row][4] + 1);
        playerAnimations[row][6] = playerAnimations[row][4];
        playerAnimations[row][7] = playerAnimations[row][1];
        frameNo += 2;
      }
    }
    // Row 8 is a straight run of frames 32 to 39, just past the last odd-row pair.
    playerAnimations[8] = new byte[8];
    byte value = 32;
    byte slot = 0;
    while (value < 40) {
      playerAnimations[8][slot] = value;
      value++;
      slot++;
    }
    enemyAnimations = new byte[5][];
    int tileNo = 12;
    for (int row = 0; row < 4; row++) {
      enemyAnimations[row] = new byte[8];
      for (int col = 0; col < 3; col++) {
        // Enemy frames use row + 4 * col, so row 1 cycles 1, 5, 9, 5. tileNo then supplies two
        // extra frames per row: 12/13 for row 0 through 18/19 for row 3.
        enemyAnimations[row][col] = (byte)(row + (col << 2));
      }
      enemyAnimations[row][3] = enemyAnimations[row][1];
      enemyAnimations[row][4] = (byte)tileNo++;
      enemyAnimations[row][5] = (byte)tileNo++;
      enemyAnimations[row][6] = enemyAnimations[row][4];
      enemyAnimations[row][7] = enemyAnimations[row][1];
    }
    // Row 4 holds frames 20 to 25, directly after the last per-row pair.
    enemyAnimations[4] = new byte[6];
    for (int col = 0; col < 6; col++) {
      enemyAnimations[4][col] = (byte)(20 + col);
    }
    enemyAnim = new byte[][] {{0, 0, -7, -13}, {0, 0, 0, 0}, {0, 4, 14, 14},
        {0, -1, -2, 2}, {0, 4, 8, 12, 16, 20, 24, 28}, {0, -1, -3, -5, -7, -9, -11, -13}, {0, 4, 9, 14},
        {0, 2, 4, 6}, {0, -4, -9, -14}, {0, -2, -4, -6}};
    frameShifts = new byte[][] {{0, 0, 0, -1}, {0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    neighborOffsets = new byte[2][4];
    // maxHealth, damageByKind and both rows of stepByKind are parallel eight-entry tables
    // indexed the same way.
    maxHealth = new byte[] {80, 65, 50, 50, 80, 50, 80, 80};
    damageByKind = new byte[] {10, 5, 5, 5, 12, 5, 12, 5};
    stepByKind = new byte[][] {{6, 4, 4, 4, 4, 4, 4, 0}, {3, 2, 2, 2, 2, 2, 2, 0}};
    edgeScratch = new int[2][4];
    offsets = new int[] {-2048, 2048, -2048, 2048};
    cellsAroundPlayer = new short[9];
    panelLayout = new short[2][7];
    panelLayout[0][0] = 27;
    panelLayout[1][0] = 54;
    panelLayout[0][1] = 30;
    panelLayout[1][1] = 57;
    // Entry 2 is 116 by 105, the same size as panelImage and the three HUD images.
    panelLayout[0][2] = 116;
    panelLayout[1][2] = 105;
    panelLayout[0][3] = panelLayout[0][1];
    panelLayout[1][3] = panelLayout[1][1];
    // Evaluates to 57 - 105 = -48.
    panelLayout[0][4] = (short)(panelLayout[1][1] - panelLayout[1][2]);
    panelLayout[1][4] = panelLayout[1][1];
    panelLayout[0][5] = panelLayout[0][0];
    panelLayout[1][5] = panelLayout[1][0];
    panelLayout[0][6] = 11;
    panelLayout[1][6] = 11;
    meters = new byte[2][5];
    meters[0][0] = 123;
    meters[1][0] = 68;
    meters[0][1] = 0;
    meters[1][1] = 0;
    meters[0][2] = 0;
    meters[1][2] = -5;
    meters[0][3] = 6;
    meters[1][3] = 6;
    currentDialogId = 0;
    dialogScroll = 0;
    dialogVisibleRows = 5;
    // The queue starts empty on every call, discarding anything left from before.
    eventQueue = new Vector();
  }

  private static final void clearPromptTexts() {
    promptTexts = null;
  }

  /**
   * Byte 0 of each string is a placeholder that setTextLength overwrites with the width in font 1,
   * so fontWidths must already be loaded.
   */
  private static final void initPromptTexts() {
    promptTexts = new byte[][] {{0, 2, 16, 15, 21, 8, 15, 22, 4}, {0, 1, 4, 6,
        8, 15, 37, 15, 4, 36, 37, 6, 0, 14, 4}};
    for (int i = 0; i < promptTexts.length; i++) {
      setTextLength(promptTexts[i], 1);
    }
  }

  /**
   * Reads font images, font metrics and text lines in that order. Any exception stops the sequence
   * and leaves the later tables null.
   */
  private static final void loadResources() {
    byte[][] buffer = new byte[1][];
    try {
      // /f.n starts with a count byte, followed by that many length-prefixed encoded images, each
      // decoded by Image.createImage.
      DataInputStream stream = openResource("/f.n");
      byte count = stream.readByte();
      fontImages = new Image[count];
      for (int index = 0; index < count; index++) {
        readSizedBytes(stream, buffer);
        fontImages[index] = Image.createImage(buffer[0], 0, buffer[0].length);
        // Dropping the buffer before the next read lets each encoded image be collected once it is
        // decoded.
        buffer[0] = null;
      }
      stream.close();
      fontWidths = new byte[2][];
      fontOffsets = new byte[2][][];
      readArrayData("/fsz.b", null, 0, 0, fontWidths, 0);
      readArrayData("/fo.b", null, 0, 0, fontOffsets, 0);
      dialogWidths = new byte[] {105, 105, 108, 116, 114, 108, 110, 107, 107, 97, 116, 109, 106, 105, 111, 111, 107, 107, 109,
          108, 97, 110, 110, 98};
      textLines = new byte[24][][];
      readArrayData("/tx.b", null, 0, 0, textLines, 0);
      // Widths are stored only after fontWidths is read above, because setTextLength indexes it;
      // text lines use font 0.
      for (int index = 0; index < textLines.length; index++) {
        for (int line = 0; line < textLines[index].length; line++) {
          setTextLength(textLines[index][line], 0);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static final void initMessageTable() {
    // As with the dialog strings, byte 0 is a placeholder replaced by the width in font 1.
    menuItems = new byte[][] {{0, 6, 0, 14, 4, 37, 16, 23, 4, 19}, {0, 19, 4,
        20, 21, 0, 19, 21, 37, 13, 4, 23, 4, 13}, {0, 1, 0, 2, 10, 37, 21, 16,
        37, 14, 4, 15, 22}, {0, 2, 16, 15, 6, 19, 0, 21, 22, 13, 0, 21, 8, 16,
        15}, {0, 6, 0, 14, 4, 37, 2, 16, 17, 14, 13, 4, 21, 4}, {0, 1, 0, 2, 10,
        37, 21, 16, 37, 14, 4, 15, 22}, {0, 6, 0, 14, 4, 37, 21, 8, 14, 4, 37,
        26, 25, 26, 26, 25, 26, 26}};
    for (int i = 0; i < menuItems.length; i++) {
      setTextLength(menuItems[i], 1);
    }
  }

  // Stores the pixel width of the text (glyph widths plus one-pixel gaps) in its first byte.
  private static final void setTextLength(byte[] text, int font) {
    int total = 0;
    // The loop stops before index 0, which receives the result. For glyph widths 3 and 4 the total
    // is 4 + 5 = 9 and the stored width is 8, which drops the gap after the last glyph. A one-byte
    // array stores -1.
    for (int pos = text.length - 1; pos > 0; pos--) {
      total += fontWidths[font][text[pos]] + 1;
    }
    text[0] = (byte)(total - 1);
  }

  /**
   * getResourceAsStream returns null for a missing path, so the first read on the returned stream
   * throws.
   */
  private static final DataInputStream openResource(String path) {
    return new DataInputStream(PrisonMIDlet.getInstance().getClass()
        .getResourceAsStream(path));
  }

  // Reads a palette of 4-bit ARGB entries and expands each channel to 8 bits; any non-zero alpha becomes opaque.
  private static final void readPixelRows(DataInputStream stream, int[][] palette) {
    try {
      // The entry count is an unsigned byte, so a palette holds 0 to 255 entries.
      palette[0] = new int[stream.readUnsignedByte()];
      for (int i = 0; i < palette[0].length; i++) {
        short packed = stream.readShort();
        int alpha = packed >> 12 & 0xf;
        int red = packed >> 8 & 0xf;
        int green = packed >> 4 & 0xf;
        int blue = packed & 0xf;
        if (alpha != 0)
          alpha = 15;
        // Each nibble is doubled into a byte. For example, 0x8F30 gives alpha 8 raised to 15, then
        // FF, FF, 33, 00, for 0xFFFF3300.
        palette[0][i] = (alpha << 4 | alpha) << 24 | (red << 4 | red) << 16 | (green << 4 | green)
            << 8 | (blue << 4 | blue);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads width and height as shorts, records the width in pixelStride[index] and stores width *
   * height raw bytes. pixelStride must be allocated with that slot before the call.
   */
  private static final void readByteBlock(DataInputStream stream, byte[][] blocks,
      int index) {
    try {
      short width = stream.readShort();
      int size = width * stream.readShort();
      pixelStride[index] = width;
      blocks[index] = new byte[size];
      for (int pos = 0; pos < size; pos++)
        blocks[index][pos] = stream.readByte();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Reads width*height palette indices; the palette is read first when readPalette is set.
  private static final void readIndexedImage(DataInputStream stream,
      int[][] pixels, int index, int[] sharedPalette, boolean readPalette) {
    try {
      int[] palette;
      if (readPalette) {
        // Same palette format and nibble expansion as readPixelRows, but kept local to this one
        // image.
        palette = new int[stream.readUnsignedByte()];
        for (int entry = 0; entry < palette.length; entry++) {
          short packed = stream.readShort();
          int alpha = packed >> 12 & 0xf;
          int red = packed >> 8 & 0xf;
          int green = packed >> 4 & 0xf;
          int blue = packed & 0xf;
          if (alpha != 0)
            alpha = 15;
          palette[entry] = (alpha << 4 | alpha) << 24 | (red << 4 | red) << 16
              | (green << 4 | green) << 8 | (blue << 4 | blue);
        }
      } else
        palette = sharedPalette;
      // Only the product of width and height is kept, so the caller must know the width to draw
      // the result. Each byte selects a palette entry; an index past the palette end throws and is
      // only printed, leaving the remaining pixels 0.
      int size = stream.readShort() * stream.readShort();
      pixels[index] = new int[size];
      for (int pos = 0; pos < size; pos++)
        pixels[index][pos] = palette[stream.readUnsignedByte()];
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Reads a little-endian 32-bit length followed by that many bytes.
  private static final void readSizedBytes(DataInputStream stream,
      byte[][] out) {
    int size = 0;
    try {
      for (int shift = 0; shift < 4; shift++)
        size |= stream.read() << (shift << 3);
      out[0] = new byte[size];
      stream.readFully(out[0], 0, out[0].length);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static final void clearLogoImage() {
    background = null;
  }

  /**
   * Draws the full-screen palette image from /l.s into background. drawRGB with processAlpha false
   * makes every pixel opaque.
   */
  private static final void loadLogo() {
    DataInputStream stream = null;
    int[][] pixels = new int[1][];
    try {
      stream = openResource("/l.s");
      readIndexedImage(stream, pixels, 0, null, true);
      background = Image.createImage(screenWidth, screenHeight);
      background.getGraphics().drawRGB(pixels[0], 0, screenWidth, 0, 0,
          screenWidth, screenHeight, false);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Same 116 by 105 size as the HUD images and panelLayout entry 2.
   */
  private static final void createSmallBuffer() {
    try {
      panelImage = Image.createImage(116, 105);
      panelGraphics = panelImage.getGraphics();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static final void clearBuffers() {
    bufferImage = null;
    bufferGraphics = null;
  }

  /**
   * Full-screen off-screen buffer; clearBuffers drops both references.
   */
  private static final void createMainBuffer() {
    try {
      bufferImage = Image.createImage(screenWidth, screenHeight);
      bufferGraphics = bufferImage.getGraphics();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Strings from /in.b get their widths in font 0 after reading, like the loaded text lines.
   */
  private static final void loadHelpLines() {
    helpLines = new byte[1][][];
    readArrayData("/in.b", null, 0, 0, helpLines, 0);
    for (int i = 0; i < helpLines.length; i++) {
      for (int line = 0; line < helpLines[i].length; line++) {
        setTextLength(helpLines[i][line], 0);
      }
    }
  }

  private static final void clearHelpLines() {
    helpLines = null;
  }

  /**
   * Releases the three slots filled by loadHudImages.
   */
  private static final void clearHudImages() {
    iconImages[1] = null;
    iconImages[2] = null;
    iconImages[3] = null;
  }

  /**
   * One palette at the start of /mh.s serves all three HUD images, which follow as three 116 by
   * 105 index blocks. The read order must therefore match the file order.
   */
  private static final void loadHudImages() {
    DataInputStream stream = null;
    int[][] pixels = new int[1][];
    int[][] palette = new int[1][];
    try {
      stream = openResource("/mh.s");
      readPixelRows(stream, palette);
      readIndexedImage(stream, pixels, 0, palette[0], false);
      iconImages[1] = Image.createImage(116, 105);
      iconImages[1].getGraphics().drawRGB(pixels[0], 0, 116, 0, 0, 116, 105, false);
      // Clearing the array before the next read lets the previous 116 * 105 = 12180-int array be
      // collected.
      pixels[0] = null;
      readIndexedImage(stream, pixels, 0, palette[0], false);
      iconImages[2] = Image.createImage(116, 105);
      iconImages[2].getGraphics().drawRGB(pixels[0], 0, 116, 0, 0, 116, 105, false);
      pixels[0] = null;
      readIndexedImage(stream, pixels, 0, palette[0], false);
      iconImages[3] = Image.createImage(116, 105);
      iconImages[3].getGraphics().drawRGB(pixels[0], 0, 116, 0, 0, 116, 105, false);
      pixels[0] = null;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The intro image carries its own palette and goes into slot 9 at 141 by 110.
   */
  private static final void loadIntroImage() {
    DataInputStream stream = null;
    int[][] pixels = new int[1][];
    try {
      stream = openResource("/in.s");
      readIndexedImage(stream, pixels, 0, null, true);
      iconImages[9] = Image.createImage(141, 110);
      iconImages[9].getGraphics().drawRGB(pixels[0], 0, 141, 0, 0, 141, 110, false);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private static final void clearIntroImage() {
    iconImages[9] = null;
  }

  private static final void clearCreditsImage() {
    iconImages[4] = null;
  }

  /**
   * The credits image carries its own palette and goes into slot 4 at 133 by 104.
   */
  private static final void loadCreditsImage() {
    DataInputStream stream = null;
    int[][] pixels = new int[1][];
    try {
      stream = openResource("/cr.s");
      readIndexedImage(stream, pixels, 0, null, true);
      iconImages[4] = Image.createImage(133, 104);
      iconImages[4].getGraphics().drawRGB(pixels[0], 0, 133, 0, 0, 133, 104, false);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Releases the five slots filled by loadMenuImages.
   */
  private static final void clearMenuImages() {
    iconImages[0] = null;
    iconImages[5] = null;
    iconImages[6] = null;
    iconImages[7] = null;
    iconImages[8] = null;
  }

  /**
   * Reads one shared palette from /m.s, then a full-screen sheet cut into four bars, then a 36 by
   * 10 image drawn with transparency.
   */
  private static final void loadMenuImages() {
    DataInputStream stream = null;
    int[][] pixels = new int[1][];
    int[][] palette = new int[1][];
    try {
      stream = openResource("/m.s");
      readPixelRows(stream, palette);
      readIndexedImage(stream, pixels, 0, palette[0], false);
      // one full-screen sheet is cut into the top bar, the two side bars and the bottom bar
      iconImages[0] = Image.createImage(screenWidth, 57);
      iconImages[0].getGraphics().drawRGB(pixels[0], 0, screenWidth, 0, 0,
          screenWidth, 57, false);
      iconImages[6] = Image.createImage(30, 106);
      // Offset 10032 is 57 * 176, the first row under the top bar. Scan length screenWidth steps
      // through rows of the full sheet.
      iconImages[6].getGraphics().drawRGB(pixels[0], 10032, screenWidth, 0, 0, 30,
          106, false);
      iconImages[7] = Image.createImage(30, 106);
      // 10178 = 10032 + 146, the same row at x = 176 - 30, so this bar is the sheet's right edge.
      iconImages[7].getGraphics().drawRGB(pixels[0], 10178, screenWidth, 0, 0, 30,
          106, false);
      iconImages[8] = Image.createImage(screenWidth, 58);
      // 28512 = 162 * 176, so the bottom bar takes rows 162 to 219 of the 220-row sheet.
      iconImages[8].getGraphics().drawRGB(pixels[0], 28512, screenWidth, 0, 0,
          screenWidth, 58, false);
      pixels[0] = null;
      readIndexedImage(stream, pixels, 0, palette[0], false);
      iconImages[5] = Image.createImage(36, 10);
      // Only this image passes processAlpha true, so palette entries with zero alpha stay
      // transparent; the bars above are drawn opaque.
      iconImages[5].getGraphics().drawRGB(pixels[0], 0, 36, 0, 0, 36, 10, true);
      pixels[0] = null;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /*
   * Loads a level's binary map into parallel static arrays and sets up the starting camera,
   * alongside the asset loading and reset routines it depends on. loadSpriteAssets() decodes images and animation
   * tables from resources, and releaseTables() releases them again. loadLevel(path) turns the level stream into
   * per-cell flag bytes, pixel coordinates and links from cells to entities, enemies and units, then
   * centres the camera on the unit of kind 0. releaseGameArrays() drops every array loadLevel allocates, and resetState()
   * resets per-game counters. All of these share the static fields, so they must run in that order:
   * load, play, release.
   */
  /*
   * Nearly all state is static and shared, so a second GameScreen instance would see and overwrite
   * the same level and asset arrays.
   */
  /**
   * Drops every asset reference loadSpriteAssets() creates except spriteXOffsets, so the images and tables can be
   * collected; loadSpriteAssets() must run again before they are used.
   */
  private static final void releaseTables() {
    hudStripImages = null;
    spriteImages = null;
    pixelStride = null;
    hudGlyphSizes = null;
    hudGlyphOffsets = null;
    stripOffsets = null;
    spriteParts = null;
    spritePartSizes = null;
    backPartRow = null;
    palettes = null;
    spritePixels = null;
  }

  /**
   * Reads the asset resources in a fixed order and fills the image and table fields; readers
   * return arrays through a one-element holder or a target array and slot. If anything throws, the
   * trace is printed and the fields not yet reached stay as they were, possibly null.
   */
  private static final void loadSpriteAssets() {
    // One-slot holder that readSizedBytes fills; buffer[0] is read after each call and nulled so
    // the previous byte array can be freed.
    byte[][] buffer = new byte[1][];

    try {
      DataInputStream imageStream = openResource("/g.n");
      // The first byte of /g.n is skipped before the 11 sized image blobs; /h.n starts the same
      // way.
      imageStream.skipBytes(1);
      spriteImages = new Image[11];

      for (int index = 0; index < spriteImages.length; ++index) {
        readSizedBytes(imageStream, buffer);
        spriteImages[index] = Image.createImage(buffer[0], 0, buffer[0].length);
        buffer[0] = null;
        // loadingPercent rises by four per image and by smaller steps after later blocks, so its value
        // grows with each loading step finished.
        ++loadingPercent;
        ++loadingPercent;
        ++loadingPercent;
        ++loadingPercent;
      }

      buffer[0] = null;
      imageStream.close();
      pixelStride = new short[8];
      spritePixels = new byte[8][];
      palettes = new int[1][];
      DataInputStream enemyStream = openResource("/en.s");
      // palette is a one-slot array that readPixelRows is given to fill; the eight spritePixels
      // blocks come next from the same stream, so this order must match the file.
      readPixelRows(enemyStream, palettes);

      for (int index = 0; index < 8; ++index) {
        readByteBlock(enemyStream, spritePixels, index);
        ++loadingPercent;
        ++loadingPercent;
        ++loadingPercent;
        ++loadingPercent;
      }

      enemyStream.close();
      hudStripImages = new Image[2];
      DataInputStream creditsStream = openResource("/h.n");
      creditsStream.skipBytes(1);
      readSizedBytes(creditsStream, buffer);
      hudStripImages[0] = Image.createImage(buffer[0], 0, buffer[0].length);
      buffer[0] = null;
      readSizedBytes(creditsStream, buffer);
      hudStripImages[1] = Image.createImage(buffer[0], 0, buffer[0].length);
      creditsStream.close();
      ++loadingPercent;
      ++loadingPercent;
      ++loadingPercent;
      // Four rows of glyph widths and heights; rows 2 and 3 have ten glyphs and the others nine.
      hudGlyphSizes = new byte[][]{{12, 12, 12, 12, 12, 12, 12, 12, 12}, {14, 14, 14, 14, 14, 14, 14, 14, 14}, {8, 6, 8, 7, 8, 8, 7, 8, 8, 7}, {10, 10, 10, 10, 10, 10, 10, 10, 10, 10}};
      // In rows 0 and 2 each entry is the sum of the matching widths before it, for example row 2:
      // 0, 8, 8+6=14, 14+8=22, up to 68.
      hudGlyphOffsets = new byte[][]{{0, 12, 24, 36, 48, 60, 72, 84, 96}, {0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 8, 14, 22, 29, 37, 45, 52, 60, 68}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {19, 37, 55, 73, 91, 109, 127, -111}, {-87}};
      ++loadingPercent;
      ++loadingPercent;
      ++loadingPercent;
      ++loadingPercent;
      spriteParts = new byte[8][][];
      // Each readArrayData call here fills the given array from slot 0 out of its own resource;
      // the two null/0 arguments are not used by these calls.
      readArrayData("/ei.b", null, 0, 0, spriteParts, 0);
      spritePartSizes = new byte[8][][];
      readArrayData("/esz.b", null, 0, 0, spritePartSizes, 0);
      backPartRow = new byte[]{18, 23, 20, 20, 20, 18, 19, 19};
      stripOffsets = new short[19][][];
      readArrayData("/et.s", null, 0, 0, stripOffsets, 0);
      ++loadingPercent;
      spriteXOffsets = new byte[8][];
      readArrayData("/so.b", null, 0, 0, spriteXOffsets, 0);
      ++loadingPercent;
    } catch (Exception e) {
      // Any I/O or image failure ends loading at that point; no field is reset, so a partial load
      // is possible.
      e.printStackTrace();
    }

  }

  /**
   * Puts the per-game counters and flags back to their starting values; it does not touch level
   * data, so it can run before or after loadLevel. cellsAroundPlayer must already be allocated.
   */
  private void resetState() {
    facing = 1;
    attackPhase = 1;
    keyMask = 0;
    hasSavedState = false;
    storyStage = 0;
    showStats = false;
    showHud = false;
    currentDialogId = 0;
    scoreValue = 0;
    delayTicks = 0;
    selectedIndex = -1;

    // -1 is the empty marker here, the same value loadLevel uses for cellLinks and healthBarUnits.
    for (int index = 0; index < cellsAroundPlayer.length; ++index) {
      cellsAroundPlayer[index] = -1;
    }

  }

  /**
   * Releases every array loadLevel allocates and clears showStats. Tables patched in place,
   * such as frameShifts and neighborOffsets, and the camera arrays are kept for the next load.
   */
  private static final void releaseGameArrays() {
    showStats = false;
    tileFlags = null;
    cellGroundTiles = null;
    cellCoords = null;
    cellDataSlots = null;
    cellLinks = null;
    healthBarUnits = null;
    entityCells = null;
    unitState = null;
    shownDialogs = null;
    entityModes = null;
    entitySlots = null;
    entityPaths = null;
    entityPathSteps = null;
    unitHealth = null;
    entityKind = null;
    cellData = null;
    spritePositions = null;
    pickupCells = null;
    enemyBaseCells = null;
    enemyCells = null;
    enemyEntities = null;
    enemyTimers = null;
  }

  /**
   * Parses one level resource: a seven-short header and one skipped byte, then one flag byte per
   * cell followed by that cell's optional bytes. It allocates all per-level arrays and links cells
   * to entities, enemies and units as it goes. mapBounds, anchorPos, cameraPos, cullRect,
   * frameShifts, neighborOffsets and maxHealth must already exist, because only their
   * entries are written.
   */
  private static final void loadLevel(String path) {
    // Unseeded, so the random unit facings differ from one load to the next.
    Random random = new Random();
    DataInputStream stream = null;
    int cell = 0;
    int totalEntities = 0;
    int index = 0;
    int row = 0;
    short cellX = 0;
    short cellY = 0;

    try {
      try {
        stream = new DataInputStream(PrisonMIDlet.getInstance().getClass().getResourceAsStream(path));
        mapWidth = stream.readShort();
        mapHeight = stream.readShort();
        clipTicks = stream.readShort();
        cellDataCapacity = stream.readShort();
        baseEntityCount = stream.readShort();
        entityCount = stream.readShort();
        enemyTotal = stream.readShort();
        // One header byte is read and discarded to keep the stream aligned with the cell data.
        stream.readByte();
        // Entities and units share one slot numbering, so entityKind and spritePositions need room for
        // both counts together.
        totalEntities = baseEntityCount + entityCount;
        mapBounds[0] = 14;
        mapBounds[1] = 7;
        mapBounds[2] = (short) (mapWidth * 28 - mapBounds[0]);
        mapBounds[3] = (short) (mapHeight * 7);
        tileFlags = new byte[mapWidth * mapHeight];
        cellCoords = new short[2][tileFlags.length];
        cellGroundTiles = new byte[tileFlags.length];
        cellDataSlots = new short[tileFlags.length];
        cellLinks = new short[tileFlags.length];
        // Capacity comes from cellDataCapacity, not from the cell count.
        cellData = new byte[2][cellDataCapacity];
        pickupCells = new Vector();
        entityCells = new short[entityCount];
        entitySlots = new short[entityCount];
        entityModes = new short[entityCount];
        entityPaths = new byte[entityCount][];
        entityPathSteps = new byte[entityCount];
        unitHealth = new byte[entityCount];
        unitState = new byte[10][entityCount];
        shownDialogs = new byte[entityCount][1];

        // Every entity starts with an animation byte of -1.
        for (index = 0; index < entityCount; ++index) {
          shownDialogs[index][0] = -1;
        }

        // Enemy arrays are sized by the header's enemyTotal, which must be at least the number of
        // flag-16 cells.
        enemyBaseCells = new short[enemyTotal];
        enemyCells = new short[enemyTotal];
        enemyEntities = new short[enemyTotal];
        enemyTimers = new byte[enemyTotal];
        entityKind = new byte[totalEntities];
        spritePositions = new short[2][totalEntities];
        healthBarUnits = new byte[10];

        for (index = 0; index < healthBarUnits.length; ++index) {
          healthBarUnits[index] = -1;
        }

        // These offsets are stored as bytes, so they keep their exact values only while mapWidth
        // is 64 or less; for example 2*mapWidth-1 = 127 still fits when mapWidth is 64.
        frameShifts[0][1] = (byte) (mapWidth - 1);
        frameShifts[0][2] = frameShifts[0][1];
        frameShifts[1][3] = (byte) mapWidth;
        frameShifts[2][2] = (byte) (-mapWidth);
        frameShifts[2][3] = frameShifts[2][2];
        frameShifts[2][4] = frameShifts[2][2];
        frameShifts[2][5] = frameShifts[2][2];
        frameShifts[2][6] = (byte) (-((mapWidth << 1) - 1));
        frameShifts[2][7] = frameShifts[2][6];
        frameShifts[3][3] = (byte) mapWidth;
        frameShifts[4][3] = (byte) (-(mapWidth + 1));
        // Offsets depend on row parity: with mapWidth 10, an even row uses 9, -11, -10 and 10, and
        // an odd row uses 10, -10, -9 and 11.
        neighborOffsets[0][0] = (byte) (mapWidth - 1);
        neighborOffsets[0][1] = (byte) (-(mapWidth + 1));
        neighborOffsets[0][2] = (byte) (-mapWidth);
        neighborOffsets[0][3] = (byte) mapWidth;
        neighborOffsets[1][0] = (byte) mapWidth;
        neighborOffsets[1][1] = (byte) (-mapWidth);
        neighborOffsets[1][2] = (byte) (-(mapWidth - 1));
        neighborOffsets[1][3] = (byte) (mapWidth + 1);
        index = 0;

        // Lays cells out in a staggered grid, 28 px apart in x and 7 px apart in y. With mapWidth
        // 4, cells 0 to 3 sit at x 0, 28, 56, 84 with y 0, and cell 4 starts row 1 at x 14 with y
        // 7.
        while (index < tileFlags.length) {
          cellLinks[index] = -1;
          cellCoords[0][index] = cellX;
          cellCoords[1][index] = cellY;
          cellX = (short) (cellX + 28);
          ++index;
          if (index % mapWidth == 0) {
            ++row;
            // odd rows are shifted by half a tile
            cellX = (short) ((row & 1) == 1 ? 14 : 0);
            cellY = (short) (cellY + 7);
          }
        }

        short dataCount = 0;
        short enemyCount = 0;
        short entityIndex = 0;
        short unitCount = 0;

        // Each cell's optional bytes follow its flag byte in a fixed order: tile byte, the two
        // cell-data bytes, entity kind, then unit kind. Reading them in any other order misaligns
        // the rest of the stream.
        for (short tile = 0; tile < tileFlags.length; ++tile) {
          // flag bits: 0 tile data, 1 entity, 2 unit, 3 cell data, 4 enemy, 5-6 cell data mask
          byte flags = stream.readByte();
          byte dataMask = (byte) (flags >> 5 & 3);
          // OR rather than assignment keeps bits that earlier enemies or multi-cell entities
          // already set on this later cell.
          tileFlags[tile] = (byte) (tileFlags[tile] | flags & 31);
          if ((flags & 1) == 1) {
            cellGroundTiles[tile] = stream.readByte();
          }

          // The cell records its slot in cellData through cellDataSlots; dataMask bit 1 supplies the
          // first byte and bit 2 the second.
          if ((flags & 8) == 8) {
            cellDataSlots[tile] = dataCount;
            if ((dataMask & 1) == 1) {
              cellData[0][dataCount] = stream.readByte();
            } else {
              cellData[0][dataCount] = -1;
            }

            if ((dataMask & 2) == 2) {
              cellData[1][dataCount] = stream.readByte();
              if (cellData[1][dataCount] == 28) {
              }
            } else {
              cellData[1][dataCount] = -1;
            }

            ++dataCount;
          }

          // The offset, span and solid values below are chosen from the kind as read, before any
          // enemy remapping.
          if ((flags & 2) == 2) {
            entityKind[entityIndex] = stream.readByte();
            byte spriteSpan = 0;
            byte solid = 0;
            byte offsetX = 0;
            byte offsetY = 0;
            // Sets the pixel offset of the entity from its cell origin, how many neighbouring
            // cells it claims (spriteSpan), and whether its cell is marked solid. Kinds with no
            // case keep zero for all three.
            switch (entityKind[entityIndex]) {
              case 0:
                offsetX = 5;
                offsetY = -22;
                spriteSpan = 3;
                break;
              case 1:
                offsetX = 0;
                offsetY = -23;
                break;
              case 2:
                offsetX = 5;
                offsetY = -29;
                spriteSpan = 1;
                break;
              case 3:
                offsetX = 6;
                offsetY = -17;
                spriteSpan = 2;
                break;
              case 4:
                offsetX = 4;
                offsetY = -23;
                spriteSpan = 3;
                break;
              case 5:
                offsetX = 10;
                offsetY = -22;
                spriteSpan = 1;
                break;
              case 6:
                offsetX = 14;
                offsetY = -23;
                break;
              case 7:
                offsetX = 4;
                offsetY = -16;
                spriteSpan = 1;
                break;
              case 8:
                offsetX = 14;
                offsetY = -30;
                solid = 1;
                break;
              case 9:
                offsetX = 14;
                offsetY = -36;
                solid = 1;
                break;
              case 10:
                offsetX = 14;
                offsetY = -30;
                solid = 1;
                break;
              case 11:
                offsetX = 8;
                offsetY = -9;
                spriteSpan = 2;
                break;
              case 12:
                offsetX = 4;
                offsetY = -11;
                spriteSpan = 1;
                break;
              case 13:
                offsetX = 14;
                offsetY = -24;
                break;
              case 14:
                offsetX = 2;
                offsetY = -19;
                break;
              case 15:
                offsetX = 0;
                offsetY = -19;
                break;
              case 16:
                offsetX = 2;
                offsetY = -19;
                break;
              case 17:
                offsetX = 1;
                offsetY = -16;
                break;
              case 18:
                offsetX = 0;
                offsetY = -42;
                break;
              case 19:
                offsetX = 14;
                offsetY = -36;
                solid = 1;
                break;
              case 20:
                offsetX = 14;
                offsetY = -30;
                solid = 1;
                break;
              case 21:
                offsetX = 0;
                offsetY = -29;
                solid = 1;
                break;
              case 22:
                offsetX = 0;
                offsetY = -29;
                break;
              case 23:
                offsetX = 4;
                offsetY = -13;
                spriteSpan = 1;
                break;
              case 24:
                offsetX = 8;
                offsetY = -8;
                break;
              case 25:
                offsetX = 3;
                offsetY = -8;
                break;
              case 26:
                offsetX = 3;
                offsetY = -6;
                break;
              case 27:
                offsetX = 4;
                offsetY = -8;
                break;
              case 28:
                offsetX = 12;
                offsetY = -15;
                break;
              case 29:
                offsetX = 8;
                offsetY = -12;
                spriteSpan = 3;
                break;
              case 30:
                offsetX = 14;
                offsetY = -22;
                break;
              case 31:
                offsetX = 0;
                offsetY = -15;
                break;
              case 32:
                offsetX = 5;
                offsetY = -12;
                break;
              case 33:
                offsetX = 2;
                offsetY = -22;
                spriteSpan = 1;
                break;
              case 34:
                offsetX = 6;
                offsetY = -8;
                spriteSpan = 2;
                break;
              case 35:
                offsetX = 4;
                offsetY = -12;
                spriteSpan = 1;
                break;
              case 36:
                offsetX = 14;
                offsetY = -9;
                break;
              case 37:
                offsetX = 7;
                offsetY = -2;
                break;
              case 38:
                offsetX = 8;
                offsetY = 0;
                // The cell number is boxed in a Short because Vector holds only objects.
                pickupCells.addElement(new Short(tile));
                break;
              case 39:
                offsetX = 4;
                offsetY = 0;
                pickupCells.addElement(new Short(tile));
                break;
              case 40:
                offsetX = 8;
                offsetY = -15;
                spriteSpan = 1;
                break;
              case 41:
                offsetX = 6;
                offsetY = -10;
                spriteSpan = 2;
                break;
              case 42:
              case 43:
                offsetX = 6;
                offsetY = -19;
                spriteSpan = 4;
                break;
              case 44:
              case 45:
              case 46:
              case 47:
              case 48:
              case 49:
              case 50:
                offsetX = 0;
                offsetY = -15;
            }

            // This link is later replaced if the cell is also an enemy or a unit.
            cellLinks[tile] = entityIndex;
            spritePositions[0][entityIndex] = (short) (cellCoords[0][tile] + offsetX);
            spritePositions[1][entityIndex] = (short) (cellCoords[1][tile] + offsetY);
            // For an enemy, bit 2 is cleared on its own cell and the cell link becomes the enemy
            // number. enemyEntities stores the entity slot, and enemyBaseCells and enemyCells both start at
            // the cell number.
            if ((flags & 16) == 16) {
              tileFlags[tile] = (byte) (tileFlags[tile] & -3);
              cellLinks[tile] = enemyCount;
              enemyEntities[enemyCount] = entityIndex;
              enemyBaseCells[enemyCount] = tile;
              enemyCells[enemyCount] = tile;
              enemyTimers[enemyCount] = 0;
              // The 0 written first is overwritten right away, so every enemy starts its timer at
              // 24.
              enemyTimers[enemyCount] = 24;
              // Maps enemy kinds into 0..10: 44..50 become 0..6 (for example 47-44=3), 6 becomes
              // 7, 13 becomes 8, and 30 and 31 become 9 and 10.
              switch (entityKind[entityIndex]) {
                case 6:
                  entityKind[entityIndex] = 7;
                  break;
                case 13:
                  entityKind[entityIndex] = 8;
                  break;
                case 30:
                case 31:
                  entityKind[entityIndex] = (byte) (entityKind[entityIndex] - 21);
                  break;
                default:
                  entityKind[entityIndex] = (byte) (entityKind[entityIndex] - 44);
              }

              // Marks surrounding cells with bit 64 in a pattern chosen by the remapped kind. The
              // row-parity checks pick the correct diagonal neighbour, because odd rows are
              // shifted half a tile.
              switch (entityKind[entityIndex]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                  cell = tile - mapWidth;
                  if ((cell / mapWidth & 1) == 0) {
                    ++cell;
                  }

                  tileFlags[cell] = (byte) (tileFlags[cell] | 64);
                  tileFlags[tile + (mapWidth << 1)] = (byte) (tileFlags[tile + (mapWidth << 1)] | 64);
                  tileFlags[tile + (mapWidth << 1) + 1] = (byte) (tileFlags[tile + (mapWidth << 1) + 1] | 64);
                  cell = tile + mapWidth * 3;
                  if ((tile / mapWidth & 1) == 0) {
                    --cell;
                  }

                  tileFlags[cell] = (byte) (tileFlags[cell] | 64);
                  tileFlags[tile - (mapWidth << 1)] = (byte) (tileFlags[tile - (mapWidth << 1)] | 64);
                  tileFlags[tile + 1] = (byte) (tileFlags[tile + 1] | 64);
                  break;
                case 6:
                  cell = tile + (mapWidth - 1);
                  if ((tile / mapWidth & 1) == 1) {
                    ++cell;
                  }

                  tileFlags[cell] = (byte) (tileFlags[cell] | 64);
                  cell = tile - mapWidth;
                  if ((cell / mapWidth & 1) == 0) {
                    ++cell;
                  }

                  tileFlags[cell] = (byte) (tileFlags[cell] | 64);
                  tileFlags[tile + 1] = (byte) (tileFlags[tile + 1] | 64);
                  tileFlags[tile - (mapWidth << 1)] = (byte) (tileFlags[tile - (mapWidth << 1)] | 64);
                  tileFlags[tile - 1] = (byte) (tileFlags[tile - 1] | 64);
                  tileFlags[tile + (mapWidth << 1)] = (byte) (tileFlags[tile + (mapWidth << 1)] | 64);
                  break;
                case 7:
                case 8:
                  cell = tile - mapWidth;
                  if ((tile / mapWidth & 1) == 1) {
                    ++cell;
                  }

                  // The cell above becomes part of this enemy: bit 2 is cleared, bit 16 is set,
                  // and its link holds the enemy number ORed with 256.
                  tileFlags[cell] = (byte) (tileFlags[cell] & -3);
                  tileFlags[cell] = (byte) (tileFlags[cell] | 16);
                  cellLinks[cell] = (short) (enemyCount | 256);
                  cell = tile + mapWidth;
                  if ((tile / mapWidth & 1) == 1) {
                    ++cell;
                  }

                  tileFlags[cell] = (byte) (tileFlags[cell] | 64);
                  tileFlags[tile + 1] = (byte) (tileFlags[tile + 1] | 64);
                  cell = tile - (mapWidth + 1);
                  if ((tile / mapWidth & 1) == 1) {
                    ++cell;
                  }

                  tileFlags[cell] = (byte) (tileFlags[cell] | 64);
                  cell = tile - (mapWidth << 1);
                  tileFlags[cell] = (byte) (tileFlags[cell] | 64);
                  break;
                case 9:
                  cell = tile - mapWidth;
                  if ((tile / mapWidth & 1) == 1) {
                    ++cell;
                  }

                  tileFlags[cell] = (byte) (tileFlags[cell] | 64);
                  cell = tile + (mapWidth - 1);
                  if ((tile / mapWidth & 1) == 1) {
                    ++cell;
                  }

                  tileFlags[cell] = (byte) (tileFlags[cell] | 64);
                  break;
                case 10:
                  cell = tile - mapWidth;
                  if ((cell / mapWidth & 1) == 0) {
                    ++cell;
                  }

                  tileFlags[cell] = (byte) (tileFlags[cell] | 64);
                  cell = tile + mapWidth;
                  if ((tile / mapWidth & 1) == 0) {
                    --cell;
                  }

                  tileFlags[cell] = (byte) (tileFlags[cell] | 64);
              }

              ++enemyCount;
            }

            // Bit 32 is set only for kinds whose case set solid, for example 8, 9, 10, 19, 20 and
            // 21.
            if (solid != 0) {
              tileFlags[tile] = (byte) (tileFlags[tile] | 32);
            }

            // Claims cells above and/or below the entity through setTileSprite. Spans 3 and 4 also
            // take the cell to the right, and span 4 takes the cell two rows above that one,
            // tagging each with the entity slot ORed with 256 and setting flag bit 2.
            switch (spriteSpan) {
              case 1:
                setTileSprite(tile - mapWidth, entityIndex, tile);
                break;
              case 2:
                setTileSprite(tile + mapWidth, entityIndex, tile);
                break;
              case 3:
                setTileSprite(tile - mapWidth, entityIndex, tile);
                setTileSprite(tile + mapWidth, entityIndex, tile);
                cell = tile + 1;
                cellLinks[cell] = (short) (entityIndex | 256);
                tileFlags[cell] = (byte) (tileFlags[cell] | 2);
                break;
              case 4:
                setTileSprite(tile - mapWidth, entityIndex, tile);
                setTileSprite(tile + mapWidth, entityIndex, tile);
                cell = tile + 1;
                cellLinks[cell] = (short) (entityIndex | 256);
                tileFlags[cell] = (byte) (tileFlags[cell] | 2);
                setTileSprite(cell - mapWidth, entityIndex, tile);
                cell -= mapWidth << 1;
                cellLinks[cell] = (short) (entityIndex | 256);
                tileFlags[cell] = (byte) (tileFlags[cell] | 2);
            }

            ++entityIndex;
          }

          // Units take the next shared entity slot, but their per-unit arrays are indexed by
          // unitCount. Those arrays are sized entityCount, so the number of units must not exceed
          // it.
          if ((flags & 4) == 4) {
            byte unitKind = stream.readByte();
            spritePositions[0][entityIndex] = (short) (cellCoords[0][tile] + 13);
            spritePositions[1][entityIndex] = (short) (cellCoords[1][tile] + 7);
            if (unitKind == 0) {
              anchorPos[0][0] = spritePositions[0][entityIndex];
              anchorPos[1][0] = spritePositions[1][entityIndex];
              playerIndex = unitCount;
            }

            // Sets the high byte to all ones, so unit 3 is stored as 0xff03, which reads as -253
            // in a short.
            cellLinks[tile] = (short) (unitCount | 0xff00);
            entityKind[entityIndex] = unitKind;
            entityCells[unitCount] = tile;
            entitySlots[unitCount] = entityIndex;
            unitHealth[unitCount] = maxHealth[unitKind];
            // Math.abs of a remainder keeps the values in 0..3 here and 0..1 on the next line,
            // even when nextInt is negative.
            unitState[0][unitCount] = (byte) Math.abs(random.nextInt() % 4);
            unitState[2][unitCount] = (byte) Math.abs(random.nextInt() % 2);
            // Kind 7 units start with 0 in row 1 and all others with 1.
            if (unitKind == 7) {
              unitState[1][unitCount] = 0;
            } else {
              unitState[1][unitCount] = 1;
            }

            ++entityIndex;
            ++unitCount;
          }
        }

        // Centres the camera on the player anchor; for example an anchor x of 200 on a 176 px wide
        // screen gives an origin of 200-88 = 112.
        cameraPos[0][0] = (short) (anchorPos[0][0] - (screenWidth >> 1));
        cameraPos[1][0] = (short) (anchorPos[1][0] - (screenHeight >> 1));
        cameraPos[0][1] = -1;
        cameraPos[1][1] = -1;
        cameraPos[0][2] = 0;
        cameraPos[1][2] = 0;
        cullRect[0] = (short) (cameraPos[0][0] - 52);
        cullRect[1] = (short) (cameraPos[1][0] - 14);
        // The player's random facing values from the loop are replaced with the fixed starting
        // facing and attackPhase of 1.
        entityModes[playerIndex] = 0;
        hudMode = 0;
        facing = 1;
        attackPhase = 1;
        unitState[0][playerIndex] = facing;
        unitState[1][playerIndex] = attackPhase;
        // anchorIndex is the cell under the player anchor for the current facing, as returned by
        // findTileAt.
        anchorIndex = (short) findTileAt(anchorPos[0][0], anchorPos[1][0], facing);
        playerCellRow = (byte) (anchorIndex / mapWidth);
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

    }

  }

  /*
   * Keeps a game's world in static arrays indexed by entity or by tile, and fills them from resource
   * streams: object placements and paths (loadObjectData), generic nested arrays (readArrayData) and
   * per-tile timer resets (loadTileStates). Tiles and entities are tied together by tileFlags bits
   * (2, 4, 0x10, 0x80) and by cellLinks, and every loader and restore step updates both sides so
   * they stay paired. saveGame serialises a snapshot with writeState into record 1 of a record
   * store, and loadGame reads it back through readState, so those two methods must read and write
   * fields in exactly the same order. findTileAt turns a screen point into a tile index by testing
   * the point against diamond outlines with isPointInQuad.
   */
	/**
	 * saveGame writes nothing unless gameState equals this value.
	 */
	private static final int PLAY_ST = 2;

	/**
	 * Number of edges isPointInQuad walks, so its vertices rows and offsets need at least four
	 * entries.
	 */
	private static final int edgeCount = 4;

	/**
	 * Resets every entity not marked 0x100, then reads object records and moves entities onto
	 * their listed tiles, storing any path as signed tile offsets in entityPaths.
	 */
	private static final void loadObjectData(String objectFile)
	{
		Random rand = new Random();
		
		int objCount = 0;
		int entityIndex = 0;
		int dataLen = 0;
		int tileNum = 0;
		
		DataInputStream input = null;
		try
		{
			for(int i=0;i<entityCount;i++)
			{
				entityPaths[i] = null;
				
				if(entityModes[i] == 0x100)continue;
				
				unitState[1][i] = 1;

				if(i == playerIndex || storyStage >= 12)continue;
				
				if(entityKind[entitySlots[i]] == 7)continue;

				if(i != selectedIndex)
				{
					// Masking with 3 gives 0..3 even for negative ints from nextInt.
					unitState[0][i] = (byte)(rand.nextInt() & 0x0003);
				}

				if(storyStage == 11)
				{
					entityModes[i] = 0x40;
				}
				else
				{
					if(storyStage != 5)
					{
						entityModes[i] = 0;
					}
				}
			}

			
			Object obj = PrisonMIDlet.getInstance();
			Class cl = obj.getClass();
			InputStream is = cl.getResourceAsStream(objectFile);

			input = new DataInputStream(is);

			// The count is a signed byte, so a value above 127 reads negative and no records are
			// read.
			objCount = input.readByte();
			if(storyStage == 11)
			{
				pendingArrivals = objCount;
			}
			
			for(int i=0;i<objCount;i++)
			{
				// record: id, entity index, unused byte, data length, tile index, path offsets
				input.readShort();
				
				entityIndex = input.readByte();
				
				input.readByte();
				
				dataLen = input.readByte();
				
				tileNum = input.readShort();

				// For a skipped entity the path bytes number dataLen - 1, the same count the
				// branch below reads into slots 1 onward.
				if(entityModes[entityIndex] == 0x100)
				{
					dataLen--;
					
					if(dataLen > 0)
					{
						input.skipBytes(dataLen);
					}
					continue;
				}
				
				// Moving to a new tile sets bit 4 and the link there, and puts the hit box at tile
				// origin +13, +7, the centre of the outline findTileAt builds.
				if(entityCells[entityIndex] != tileNum)
				{
					tileFlags[tileNum] |= 4;
					cellLinks[tileNum] = (short)(entityIndex | 0xff00);

					spritePositions[0][entitySlots[entityIndex]] = (short)(cellCoords[0][tileNum] + 13);
					spritePositions[1][entitySlots[entityIndex]] = (short)(cellCoords[1][tileNum] + 7);

					// Masking with 0xFB clears only bit 4 on the old tile; its link is emptied so
					// no tile points back to this entity.
					tileFlags[entityCells[entityIndex]] &= 0x00FB;
					cellLinks[entityCells[entityIndex]] = -1;

					entityCells[entityIndex] = (short)tileNum;
				}
				
				if(dataLen > 1)
				{
					entityPathSteps[entityIndex] = 0;
					entityPaths[entityIndex] = new byte[dataLen];
					entityPaths[entityIndex][0] = -1;
					
					// pathEnd ends at the path's final tile; for example tile 40 with offsets +1 and +1
					// gives 42.
					int pathEnd = tileNum;
					for(int k=1;k<entityPaths[entityIndex].length;k++)
					{
						entityPaths[entityIndex][k] = input.readByte();
						pathEnd += (entityPaths[entityIndex][k]);
					}
					
					// Row parity selects which neighborOffsets row applies; with mapWidth 10, tile
					// 42 is row 4, parity 0.
					tileNum /= mapWidth;
					tileNum &= 1;
					for(int k=0;k<neighborOffsets[tileNum].length;k++)
					{
						// entityCells still holds the original tile here; when the path end is a
						// neighbour, slot 0 stores the negated step, e.g. entityCells 42 and pathEnd 41 give
						// 1, otherwise it stays -1.
						if((entityCells[entityIndex] + neighborOffsets[tileNum][k]) == pathEnd)
						{
							entityPaths[entityIndex][0] = (byte)(entityCells[entityIndex] - pathEnd);
							break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				input.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	
	// Reads nested byte or short arrays: type 0 is a flat array, types 1 and 2 add a level each
	public static final void readArrayData(String fileId, DataInputStream inputStream, int dataType, int dataSize, Object obj, int objCount)
	{
		int arrayLen = -1;
		
		DataInputStream is = null;
		try
		{
			// A null stream marks the top-level call: it opens the resource, resets the nesting
			// depth and reads the type byte, element size byte and big-endian count.
			if(inputStream == null)
			{
				arrayDepth = 0;
				
				Object objRef = PrisonMIDlet.getInstance();
				Class cl = objRef.getClass();

				InputStream inStream = cl.getResourceAsStream(fileId);
				is = new DataInputStream(inStream);
				
				dataType = is.readByte();
				dataSize = is.readByte();
				arrayLen = is.readShort();
			}
			else
			{
				is = inputStream;
				// Recursive calls pass values already read, and the casts keep them in signed byte
				// and short range.
				dataType = (byte)dataType;
				dataSize = (byte)dataSize;
				arrayLen = (short)objCount;
			}
			
			for(int i=0;i<arrayLen;i++)
			{
				switch(dataType)
				{
					case 0:
					{
						int value = 0;
						
						// little-endian value of dataSize bytes
						for(int k=0;k<dataSize;k++)
						{
							// read() returns 0..255, so bytes 0x34 then 0x12 with dataSize 2 give
							// 0x1234; sizes above 2 are cut to 16 bits when stored.
							value = value | (is.read() << (k << 3));
						}
						if(dataSize == 1)
						{
							((byte[])obj)[i] = (byte)value;
						}
						else
						{
							((short[])obj)[i] = (short)value;
						}
					}
					break;
					
					case 1:
					case 2:
					{
						// Each row has a big-endian length before its contents.
						int nextLen = is.readShort();
						// Type 1 allocates leaf rows; type 2 allocates rows of null sub-rows that
						// the recursive call fills as type 1.
						if(dataType == 1)
						{
							if(dataSize == 1)
							{
								((byte[][])obj)[i] = new byte[nextLen];
							}
							else
							{
								((short[][])obj)[i] = new short[nextLen];
							}
						}
						else
						{
							if(dataSize == 1)
							{
								((byte[][][])obj)[i] = new byte[nextLen][];
							}
							else
							{
								((short[][][])obj)[i] = new short[nextLen][];
							}
						}
						// Raising the depth keeps the recursive call's finally block from closing
						// the shared stream.
						arrayDepth++;
						
						readArrayData(
								null,
								is,
								dataType - 1,
								dataSize,
								((Object[])obj)[i],
								nextLen);
						arrayDepth--;
					}
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// Only the outermost call closes the stream.
				if(arrayDepth == 0)
				{
					is.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Normalises every enemyTimers entry, then zeroes the timer of each enemy whose tile, listed
	 * in the resource, carries flag 0x10.
	 */
	private static final void loadTileStates(String fileId)
	{
		DataInputStream is = null;
		try
		{
			for(int i=0;i<enemyTimers.length;i++)
			{
				// Entries whose bits 3-4 are not 2 become 24, and the mask keeps only the low five
				// bits, so state 2 survives and every other entry reads as bits 3-4 equal to 3.
				if(((enemyTimers[i] >> 3) & 0x3) != 2)
				{
					enemyTimers[i] = 24;
				}
				enemyTimers[i] = (byte)(enemyTimers[i] & 0x1F);
			}

			Object obj = PrisonMIDlet.getInstance();
			Class cl = obj.getClass();
			InputStream inStream = cl.getResourceAsStream(fileId);
			is = new DataInputStream(inStream);

			// Two header bytes precede the big-endian count.
			is.skipBytes(2);
			
			int objCount = is.readShort();
			for(int i=0;i<objCount;i++)
			{
				int lowByte = is.read();
				// Tile indices are little-endian pairs: 0x2C then 0x01 give tile 300.
				int highByte = is.read();

				// read() gives -1 at end of stream, so a resource shorter than its count ends the
				// loop early.
				if((lowByte < 0) || (highByte < 0))
				{
					break;
				}

				if(((tileFlags[lowByte | (highByte << 8)] & 0x10) == 0x10))
				{
					// The tile's cellLinks value is used as the index into enemyTimers, and
					// entries in state 2 keep their timer.
					if(((enemyTimers[cellLinks[lowByte | (highByte << 8)]] >> 3) & 0x3) != 2)
					{
						enemyTimers[cellLinks[lowByte | (highByte << 8)]] = 0;
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				is.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns true only when the open succeeded; any exception is swallowed.
	 */
	private static final boolean openStore(boolean creatable)
	{
		boolean opened = false;
		try
		{
			recordStore = RecordStore.openRecordStore(recordStoreName, creatable);
			opened = true;
		}
		catch(Exception e){}
		return opened;
	}
	
	private static final void closeStore()
	{
		try
		{
			recordStore.closeRecordStore();
		}
		catch(Exception e){}
	}
	
	private static final void deleteStore()
	{
		try
		{
			RecordStore.deleteRecordStore(recordStoreName);
		}
		catch(Exception e){}
	}

	/**
	 * Restores a snapshot if the store holds any record; an empty or newly created store leaves
	 * the game state untouched.
	 */
	private static final void loadGame()
	{
		DataInputStream input = null;
		ByteArrayInputStream dataIn = null;
		if(!openStore(true))
		{
			return;
		}

		try
		{
			if(recordStore.getNumRecords() > 0)
			{
				// The first record added to a record store gets ID 1, which is the ID saveGame
				// writes.
				dataIn = new ByteArrayInputStream(recordStore.getRecord(1));
				input = new DataInputStream(dataIn);
				
				readState( input);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// Both streams are created together, so a non-null dataIn means input exists too.
				if(dataIn != null)
				{
					dataIn.close();
					input.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		closeStore();
		System.gc();
	}

	/**
	 * Builds the whole snapshot in memory first, then adds it as the first record or overwrites
	 * record 1.
	 */
	public static final void saveGame()
	{
		DataOutputStream output = null;
		ByteArrayOutputStream dataOut = null;
		
		if(gameState != PLAY_ST)
		{
			return;
		}

		if(!openStore(true))
		{
			return;
		}

		try
		{
			dataOut = new ByteArrayOutputStream();
			output = new DataOutputStream(dataOut);
			
			writeState(output);

			if(recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(dataOut.toByteArray(), 0, dataOut.size());
			}
			else
			{
				recordStore.setRecord(1, dataOut.toByteArray(), 0, dataOut.size());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				dataOut.close();
				output.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		closeStore();
	}
	
	/**
	 * Every read here must follow writeState's write order; saved tile positions are applied in a
	 * second pass so that links on both the old and new tiles can be rewritten.
	 */
	private static final void readState(DataInputStream input)
	{
		int group = 0;
		int timerState = 0;
		
		short count = 0;
		
		short[] savedQueue;
		// Saved tile per entity; entityCells keeps the current tiles until the second pass.
		short[] oldItemY = new short[entityCount];
		int queueSize = 0;
		
		try
		{
			for(int i=0;i<entityCount;i++)
			{
				oldItemY[i] = input.readShort();
				
				// Read before the hit box, because it selects which hit box slot the next two
				// shorts go into.
				entitySlots[i] = input.readShort();
				
				spritePositions[0][entitySlots[i]] = input.readShort();
				spritePositions[1][entitySlots[i]] = input.readShort();
				
				entityModes[i] = input.readShort();
				entityPathSteps[i] = input.readByte();
				unitHealth[i] = input.readByte();
				
				for(int j=0;j<unitState.length;j++)
				{
					unitState[j][i] = input.readByte();
				}
				
				count = input.readByte();
				shownDialogs[i] = new byte[count];
				for(int j=0;j<shownDialogs[i].length;j++)
				{
					shownDialogs[i][j] = input.readByte();
				}

				// swap the two bytes of the link
				if(entityModes[i] == 0x100)
				{
					// For example 0x1203 becomes 0x0312.
					cellLinks[entityCells[i]] = (short)((cellLinks[entityCells[i]] << 8) | ((cellLinks[entityCells[i]] >> 8) & 0xff));
				}
			}
			// For each entity whose saved tile differs, the saved tile takes one byte of the
			// current tile's link, and the current tile is emptied if its high byte is 0xff;
			// otherwise its low byte is set to 0xff.
			for(int i=0;i<entityCount;i++)
			{
				if(entityCells[i] != oldItemY[i])
				{
					tileFlags[oldItemY[i]] |= 4;

					if(entityModes[i] == 0x100)
					{
						cellLinks[oldItemY[i]] = (short)(cellLinks[oldItemY[i]] & 0x00ff);
						cellLinks[oldItemY[i]] = (short)(cellLinks[oldItemY[i]] | (cellLinks[entityCells[i]] & 0xff00));
					}
					else
					{
						cellLinks[oldItemY[i]] = (short)(cellLinks[oldItemY[i]] & 0xff00);
						cellLinks[oldItemY[i]] = (short)(cellLinks[oldItemY[i]] | (cellLinks[entityCells[i]] & 0x00ff));
					}

					if((cellLinks[entityCells[i]] & 0xff00) == 0xff00)
					{
						tileFlags[entityCells[i]] &= 0x00fb;
						cellLinks[entityCells[i]] = -1;
					}
					else
					{
						cellLinks[entityCells[i]] = (short)(cellLinks[entityCells[i]] | 0x00ff);
					}
					entityCells[i] = oldItemY[i];
				}
			}
			
			// Runs after the second pass, so anchorIndex takes the player's restored tile.
			anchorPos[0][0] = spritePositions[0][entitySlots[playerIndex]];
			anchorPos[1][0] = spritePositions[1][entitySlots[playerIndex]];
			anchorIndex = entityCells[playerIndex];
			
			// The old tile is read before enemyCells is overwritten, and the kind of the entity
			// linked there picks a group: kinds 0-5 give 0, 6 gives 1, 7-8 give 2, 9-10 give 3-4
			// (for example kind 10 gives 4); any other kind keeps the previous group.
			for(int i=0;i<enemyTotal;i++)
			{
				int oldTile = enemyCells[i];
				
				enemyCells[i] = input.readShort();
				enemyTimers[i] = input.readByte();
				if((enemyCells[i] != oldTile))
				{
					switch(
							entityKind[
										enemyEntities[
												cellLinks[oldTile]
												]
										]
							)
					{
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						{
							group = 0;
						}
						break;
						
						case 6:
						{
							group = 1;
						}
						break;

						case 7:
						case 8:
						{
							group = 2;
						}
						break;

						case 9:
						case 10:
						{
							group = entityKind[enemyEntities[cellLinks[oldTile]]] - 6;
						}
						break;
					}

					// Bits 3-4 give a state and bits 0-2 a counter, both taken from the restored
					// timer byte.
					timerState = (enemyTimers[i] >> 3) & 3;
					count = (short)(enemyTimers[i] & 7);

					tileFlags[enemyCells[i]] |= 0x10;
					cellLinks[enemyCells[i]] = cellLinks[oldTile];
					tileFlags[oldTile] &= ~0x10;
					cellLinks[oldTile] = -1;

					// Group 2 in state 2 with a counter below 2 leaves a copy of the link on the
					// old tile with 0x0100 set; otherwise odd groups move flag 0x80 to the new
					// tile.
					if((group == 2)
							&& (timerState == 2)
							&& (count < 2))
					{
						tileFlags[oldTile] |= 0x10;
						cellLinks[oldTile] = (short)(cellLinks[enemyCells[i]] | 0x0100);
					}
					else
					{
						if((group & 1) == 1)
						{
							tileFlags[oldTile] &= 0x007f;
							tileFlags[enemyCells[i]] |= 0x80;
						}
					}
				}
			}

			cullRect[0] = input.readShort();
			cullRect[1] = input.readShort();

			cameraPos[0][0] = input.readShort();
			cameraPos[1][0] = input.readShort();
			
			markStartTime();
			// Moves the start time back by the saved elapsed value so the clock resumes from it.
			timers[0] -= input.readInt();

			selectedIndex = input.readShort();

			effectTimer = input.readShort();
			
			scoreValue = input.readShort();

			playerCellRow = input.readByte();

			facing = input.readByte();
			moveMode = input.readByte();
			attackPhase = input.readByte();
			
			stageNumber = input.readByte();

			storyStage = input.readByte();

			hasSavedState = input.readBoolean();
			
			showStats = input.readBoolean();
			
			showHud = input.readBoolean();

			queueSize = input.readShort();
			savedQueue = new short[queueSize];
			for(int i=0;i<savedQueue.length;i++)
			{
				savedQueue[i] = input.readShort();
			}
			
			short[] oldQueue = new short[pickupCells.size()];
			for(int i=0;i<oldQueue.length;i++)
			{
				oldQueue[i] = ((Short)pickupCells.elementAt(i)).shortValue();
			}

			// Bit 2 is cleared on every old tile before the saved set is applied, so only saved
			// tiles end with it.
			for(int i=0;i<oldQueue.length;i++)
			{
				tileFlags[oldQueue[i]] &= 0x00FD;
			}
			
			for(int i=0;i<savedQueue.length;i++)
			{
				tileFlags[savedQueue[i]] |= 2;

				boolean queued = false;
				for(int j=0;j<oldQueue.length;j++)
				{
					if(savedQueue[i] == oldQueue[j])
					{
						queued = true;
						break;
					}
				}
				
				// Only tiles not already queued get a fresh link and an appendItem call.
				if(!queued)
				{
					cellLinks[savedQueue[i]] = (short)entityKind.length;
					appendItem(16 + 3 + 20, savedQueue[i]);
				}
			}
			
			for(int i=0;i<oldQueue.length;i++)
			{
				// Old tiles that left the queue and hold no entity lose their link.
				if(((tileFlags[oldQueue[i]] & 2) != 2) && ((tileFlags[oldQueue[i]] & 4) != 4))
				{
					cellLinks[oldQueue[i]] = -1;
				}
			}
			
			pickupCells.removeAllElements();
			for(int i=0;i<savedQueue.length;i++)
			{
				pickupCells.addElement(new Short(savedQueue[i]));
			}
		}
		catch(Exception e)
		{
			// An exception part way leaves the state partly restored.
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes per-entity records, then enemy records, then scalars, then the queue; readState reads
	 * them back in this order.
	 */
	private static final void writeState(DataOutputStream output)
	{
		try
		{
			for(int i=0;i<entityCount;i++)
			{
				output.writeShort(entityCells[i]);

				output.writeShort(entitySlots[i]);

				output.writeShort(spritePositions[0][entitySlots[i]]);
				output.writeShort(spritePositions[1][entitySlots[i]]);
				
				output.writeShort(entityModes[i]);
				output.writeByte(entityPathSteps[i]);
				output.writeByte(unitHealth[i]);
				
				for(int j=0;j<unitState.length;j++)
				{
					output.writeByte(unitState[j][i]);
				}
				
				// Written as one byte and read back signed, so lengths must stay below 128.
				output.writeByte(shownDialogs[i].length);
				for(int j=0;j<shownDialogs[i].length;j++)
				{
					output.writeByte(shownDialogs[i][j]);
				}
			}

			for(int i=0;i<enemyTotal;i++)
			{
				output.writeShort(enemyCells[i]);
				output.writeByte(enemyTimers[i]);
			}

			output.writeShort(cullRect[0]);
			output.writeShort(cullRect[1]);

			output.writeShort(cameraPos[0][0]);
			output.writeShort(cameraPos[1][0]);

			output.writeInt(getElapsedSeconds());

			output.writeShort(selectedIndex);

			output.writeShort(effectTimer);

			output.writeShort(scoreValue);
			
			output.writeByte(playerCellRow);
			
			output.writeByte(facing);

			output.writeByte(moveMode);
			output.writeByte(attackPhase);

			output.writeByte(stageNumber);
			output.writeByte(storyStage);

			output.writeBoolean(hasSavedState);
			
			output.writeBoolean(showStats);
			
			output.writeBoolean(showHud);
			
			output.writeShort(pickupCells.size());
			for(int i=0;i<pickupCells.size();i++)
			{
				output.writeShort(((Short)pickupCells.elementAt(i)).shortValue());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * bitFlag's row parity decides the tile: with mapWidth 10, bitFlag 15 is row 1, so the tile
	 * after nextCellIndex is marked instead.
	 */
	private static final void setTileSprite(int nextCellIndex, int power, int bitFlag)
	{
		if(((bitFlag / mapWidth) & 1) == 1)
		{
			nextCellIndex++;
		}
		tileFlags[nextCellIndex] |= 2;
		cellLinks[nextCellIndex] = (short)(power | 0x0100);
	}

	/**
	 * rect holds x, y, width, height; touching edges count as inside, so {0,0,100,50} holds a 10x10
	 * rectangle at (90,10).
	 */
	private static final boolean isRectInside(short[] rect, int testX, int testY, int width, int height)
	{
		int rectX = rect[0];
		int rectY = rect[1];
		int rectWidth = rect[2];
		int rectHeight = rect[3];
		
		if((testX < rectX) || (testY < rectY))
		{
			return false;
		}
		else
		{
			if((width + testX) > (rectWidth + rectX))
			{
				return false;
			}
			else
			{
				if((height + testY) > (rectHeight + rectY))
				{
					return false;
				}
			}
		}

		return true;
	}

	// Counts crossings of the quad's edges to the right of the point; an odd count means inside
	private static final boolean isPointInQuad(int testX, int testY, int[][] vertices)
	{
		boolean inside = false;
		// The fixed-point products and shifts run in long so the values shifted left by 24 bits
		// fit.
		long x = 0;
		
		int startX = 0;
		int startY = 0;
		int endY = 0;
		
		long crossX = 0;
		long startYFixed = 0;
		long partial = 0;
		
		int vertexIndex = -1;
		for(int i=0;i<edgeCount;i++)
		{
			startX = vertices[0][i];
			startY = vertices[1][i];
			if(i == 3)
			{
				endY = vertices[1][0];
			}
			else
			{
				endY = vertices[1][i + 1];
			}

			// Only edges whose y range contains the test row can be crossed; edge 3 wraps back to
			// vertex 0.
			if(((testY >= startY) && (testY <= endY))
					|| ((testY >= endY) && (testY <= startY)))
			{
				// Works out to startX + (testY - startY) * 4096 / offsets[i]; with startX 0, startY 7, testY 3 and
				// offsets[i] -2048 the crossing is at x 8.
				x = offsets[i];
				crossX = testY << 12;
				startYFixed = startY << 12;
				partial = crossX - (startYFixed - (x * startX));
				crossX = partial << 12;
				partial = crossX / x;
				crossX = partial >> 12;
				if(crossX >= testX)
				{
					inside = !inside;
					
					// Edges 1 and 2 share vertex 2, so a row through it passes both range tests;
					// undoing the second toggle counts that vertex once. Edges 3 and 0 share
					// vertex 0 the same way, and endY holds its y on edge 3.
					switch(i)
					{
						case 1:
							vertexIndex = 1;
						break;

						case 2:
							if(vertexIndex != -1)
							{
								inside = !inside;
							}
						break;

						case 3:
							if(testY == endY)
							{
								inside = !inside;
							}
						break;
					}
				}
			}
		}

		return inside;
	}

	/**
	 * Returns the tile whose diamond contains the point, the rough grid estimate if none does, or
	 * -1 when the estimate or any candidate is out of range.
	 */
	private static final int findTileAt(int screenX, int screenY, int mode)
	{
		int idx;
		int x;
		int y;

		short[][] point = new short[][]{{(short)screenX}, {(short)screenY}};

		int stepX = stepByKind[0][0];
		int stepY = stepByKind[1][0];
		// An even mode adds 10, 5 to the origin before shiftPosition converts the point.
		if((mode & 1) == 0)
		{
			stepX += 10;
			stepY += 5;
		}
		shiftPosition(point, stepX, stepY, mode, 0);

		y = point[1][0] / 7;
		x = point[0][0] / 28;
		
		// Cells are 28 wide and 7 high.
		if((x >= mapWidth) || (y >= mapHeight))
		{
			return -1;
		}

		idx = y * mapWidth + x;
		
		// the 3x3 block of tiles around the estimated one
		neighborIndices[1] = idx - 1;
		// With mapWidth 10 and idx 55 the candidates are 44, 54, 64, 45, 55, 65, 46, 56, 66.
		neighborIndices[0] = neighborIndices[1] - mapWidth;
		neighborIndices[2] = neighborIndices[1] + mapWidth;
		neighborIndices[3] = neighborIndices[0] + 1;
		neighborIndices[4] = neighborIndices[1] + 1;
		neighborIndices[5] = neighborIndices[2] + 1;
		neighborIndices[6] = neighborIndices[0] + 2;
		neighborIndices[7] = neighborIndices[1] + 2;
		neighborIndices[8] = neighborIndices[2] + 2;

		boolean found = false;
		for(int i=0;i<neighborIndices.length;i++)
		{
			// One out-of-range candidate ends the search even if a later one would match.
			if((neighborIndices[i] < 0) || (neighborIndices[i] >= tileFlags.length))
			{
				return -1;
			}
			
			// diamond outline of the tile: left, top, right, bottom
			edgeScratch[0][0] = cellCoords[0][neighborIndices[i]];
			edgeScratch[1][0] = cellCoords[1][neighborIndices[i]] + 7;
			
			edgeScratch[0][1] = cellCoords[0][neighborIndices[i]] + 13;
			edgeScratch[1][1] = cellCoords[1][neighborIndices[i]];
			
			edgeScratch[0][2] = cellCoords[0][neighborIndices[i]] + 26;
			edgeScratch[1][2] = edgeScratch[1][0];
			
			edgeScratch[0][3] = edgeScratch[0][1];
			edgeScratch[1][3] = cellCoords[1][neighborIndices[i]] + 14;

			found = isPointInQuad(point[0][0], point[1][0], edgeScratch);
			if(found)
			{
				idx = neighborIndices[i];
				break;
			}
		}
		
		return idx;
	}

	// Maps the bitmask of held directions (1, 2, 4, 8 and their combinations) to a facing
	private static final void setDirection(int dir)
	{
		// Combined bits give the diagonals, e.g. 5 (1 and 4) sets facing 4; values not listed
		// leave facing unchanged.
		switch(dir)
		{
			case 1:
				facing = 5;
			break;

			case 2:
				facing = 1;
			break;

			case 4:
				facing = 3;
			break;

			case 5:
				facing = 4;
			break;

			case 6:
				facing = 2;
			break;

			case 8:
				facing = 7;
			break;

			case 9:
				facing = 6;
			break;

			case 10:
				facing = 0;
			break;
		}
	}

  /*
   * Game logic for a tile map whose odd rows are shifted half a tile, kept entirely in static fields
   * that every routine reads and writes. Units walk toward the anchor tile through steerToward or
   * turn to face it through considerMove; on arrival startDialog picks a dialog with chooseDialog
   * and copies its skeleton into wrappedLines. revealDialog then reveals that dialog element by
   * element, and updateDialogBox animates two meters before handing the result to advanceStory. Map
   * objects animate through the packed enemyTimers states in updateEnemies, which markAdjacent and
   * tryMarkTile start. spawnItem, removeItem and appendItem manage pickups whose effects updateEffect
   * applies over later ticks.
   */
	/**
	 * The state startDialog enters once a dialog has been chosen; revealDialog later moves it to 14.
	 */
	private static final int gameState_animating = 10;

	/**
	 * Sets the field currentDialogId from the unit kind and storyStage and returns addToSet's verdict on it,
	 * so false means nothing new was chosen. A unit at or below damageByKind[0] health tries dialog
	 * 20 first; if that is accepted, unitState[7] is cleared and the normal table is skipped.
	 */
	private static final boolean chooseDialog(int moveType) {
		boolean hasMoves = false;
		currentDialogId = -1;
		if (moveType == 1) {
			currentDialogId = 2;
			hasMoves = true;
		} else {
			if (unitHealth[selectedIndex] <=  damageByKind[0]) {
				switch (moveType) {
				case 2:
				case 5:
					if (storyStage != 8) {
						currentDialogId = 20;
						hasMoves = true;
					}
					break;
				case 4:
				case 6:
				case 7:
					currentDialogId = 20;
					hasMoves = true;
					break;
				}
				if (hasMoves)
					if (addToSet(currentDialogId)) {
						unitState[7][selectedIndex] = 0;
						return true;
					} else
						hasMoves = false;
			}
			switch (storyStage) {
			case 0:
				currentDialogId = 0;
				break;
			case 1:
				switch (moveType) {
				case 5:
					currentDialogId = 1;
					break;
				case 7:
					currentDialogId = 3;
					break;
				}
				break;
			case 2:
				switch (moveType) {
				case 4:
					currentDialogId = 4;
					break;
				case 7:
					currentDialogId = 3;
					break;
				}
				break;
			case 3:
				switch (moveType) {
				case 4:
					currentDialogId = 5;
					break;
				case 6:
					currentDialogId = 6;
					break;
				}
				break;
			case 4:
				switch (moveType) {
				case 6:
					currentDialogId = 7;
					break;
				case 3:
					currentDialogId = 8;
					break;
				}
				break;
			case 6:
				switch (moveType) {
				case 6:
					currentDialogId = 9;
					break;
				}
				break;
			case 7:
				switch (moveType) {
				case 4:
					currentDialogId = 10;
					break;
				}
				break;
			case 8:
				switch (moveType) {
				case 4:
					// scoreValue picks the variant: 0 gives 11, 1-149 give 12, and 150 or more give
					// 18.
					if (scoreValue == 0)
						currentDialogId = 11;
					else if (scoreValue < 150) {
						currentDialogId = 12;
					} else {
						currentDialogId = 18;
					}
					break;
				case 2:
				case 5:
					if (indexOf(17) == -1) {
						if (indexOf(15) != -1 || indexOf(16) != -1) {
							currentDialogId = 17;
						} else if (indexOf(13) == -1
								&& indexOf(14) == -1) {
							// The parity of the current second picks between two alternatives, so
							// the same input can give 13 or 14 on successive calls.
							currentDialogId = (byte) (13 + (System
									.currentTimeMillis() / 1000L & 1));
						} else if (unitHealth[selectedIndex] <= damageByKind[0]) {
							currentDialogId = (byte) (15 + (System
									.currentTimeMillis() / 1000L & 1));
							addToSet((byte) 20);
						} else {
							if (indexOf(13) != -1) {
								removeFromSet(13);
							} else {
								removeFromSet(14);
							}
							currentDialogId = (byte) (13 + (System
									.currentTimeMillis() / 1000L & 1));
						}
					}
					break;
				}
				break;
			case 9:
				switch (moveType) {
				case 7:
					currentDialogId = 19;
					break;
				}
				break;
			case 10:
				if (moveType == 0)
					currentDialogId = 21;
				break;
			case 11:
				if (pendingArrivals == 0) {
					currentDialogId = 23;
				} else
					switch (moveType) {
					case 6:
					case 4:
					case 5:
					case 2:
						currentDialogId = 22;
					}
				break;
			case 12:
				// storyStage 12 never chooses a dialog.
				return false;
			}
			if (addToSet(currentDialogId))
				hasMoves = true;
			else
				hasMoves = false;
		}
		return hasMoves;
	}

	/**
	 * Starts a dialog for a unit only when it is idle (0 or 64) and is either a different unit from
	 * the one already selected or verify is set. On success it resets every cursor and the
	 * player's entityModes, so revealDialog and updateDialogBox always start from row 0, element 1.
	 */
	private static final void startDialog(int itemRef, int path, boolean verify) {
		if (((entityModes[itemRef] == 0) || ((entityModes[itemRef] == 64)))
				&& ((selectedIndex != itemRef) || (verify))) {
			selectedIndex = (short) itemRef;
			if (chooseDialog(entityKind[entitySlots[itemRef]])) {
				// Only the first element of each row is copied; the -1 at index 1 stops drawing
				// there until revealDialog reveals more.
				wrappedLines = new byte[textLines[currentDialogId].length][];
				for (int y = 0; y < wrappedLines.length; y++) {
					wrappedLines[y] = new byte[textLines[currentDialogId][y].length];
					wrappedLines[y][0] = textLines[currentDialogId][y][0];
					wrappedLines[y][1] = -1;
				}
				attackPhase = 1;
				entityModes[playerIndex] = 0;
				dialogRevealColumn = 1;
				dialogRevealRow = 0;
				dialogScroll = 0;
				bufferState = 1;
				animPhase = 1;
				gameState = gameState_animating;
				keyMask = 0;
			}
		}
	}

	/**
	 * Without verify, each call reveals one element. For a row of length 4 the cursor goes
	 * 1→2→3→4, writing a -1 after each new element while there is room; the next call moves to the
	 * next row. After the last row it sets gameState 14 instead.
	 */
	private static final void revealDialog(boolean verify) {
		if (verify == false) {
			if (dialogRevealColumn == wrappedLines[dialogRevealRow].length) {
				if (dialogRevealRow + 1 == wrappedLines.length) {
					gameState = 14;
					return;
				}
				dialogRevealColumn = 1;
				if (dialogRevealRow + 1 < wrappedLines.length) {
					dialogRevealRow++;
					// Scrolls one row once the current row falls just below the visible window.
					if (dialogRevealRow == dialogScroll + dialogVisibleRows)
						dialogScroll++;
				}
			}
			wrappedLines[dialogRevealRow][dialogRevealColumn] = textLines[currentDialogId][dialogRevealRow][dialogRevealColumn];
			dialogRevealColumn++;
			if (dialogRevealColumn < wrappedLines[dialogRevealRow].length)
				wrappedLines[dialogRevealRow][dialogRevealColumn] = -1;
		} else {
			// verify reveals everything from the current row onward in one step. With 7 rows and 4
			// visible, dialogScroll becomes 3, so the last four rows show.
			for (int y = dialogRevealRow; y < wrappedLines.length; y++)
				for (int x = 0; x < wrappedLines[y].length; x++) {
					wrappedLines[y][x] = textLines[currentDialogId][y][x];
				}
			if (wrappedLines.length > dialogVisibleRows) {
				dialogScroll = (byte) (wrappedLines.length - dialogVisibleRows);
			}
			gameState = 14;
		}
	}

	/**
	 * Two meters, where column 1 is the value, column 3 the step and [1][0] the cap of meter 1;
	 * meter 0 is capped by dialogWidths[currentDialogId]. Phase 1 fills both until both are capped, then sets gameState
	 * 26. Phase 2 drains them and finishes with advanceStory(currentDialogId) and gameState 2.
	 */
	private static final void updateDialogBox() {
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
			if (meters[0][1] >= dialogWidths[currentDialogId]) {
				meters[0][1] = dialogWidths[currentDialogId];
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
				advanceStory(currentDialogId);
				bufferState = 0;
				animPhase = 0;
				gameState = 2;
			}
		}
	}

	// Tries the surrounding tiles in a fixed order and stops at the first one that gets marked;
	// on odd rows the diagonal neighbours are shifted by one.
	private static final void markAdjacent(int index) {
		int diagonal = 0;
		// Nothing is marked unless the tile has flag 0x40. The offsets reach three rows up, so
		// index must lie far enough inside the map for every tried index to stay within the
		// arrays.
		if ((tileFlags[index] & 0x40) == 64)
			if (tryMarkTile(index - (mapWidth << 1)))
				return;
			else if (tryMarkTile(index - (mapWidth << 1) - 1))
				return;
			else {
				diagonal = index - mapWidth * 3;
				if ((index / mapWidth & 0x1) == 1)
					diagonal++;
				if (tryMarkTile(diagonal))
					return;
				else if (tryMarkTile(index + (mapWidth << 1)))
					return;
				else if (tryMarkTile(index - 1))
					return;
				else {
					diagonal = index + mapWidth - 1;
					if ((index / mapWidth & 0x1) == 1)
						diagonal++;
					if (tryMarkTile(diagonal))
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
						diagonal = index - mapWidth;
						if ((index / mapWidth & 0x1) == 1)
							diagonal++;
						if (tryMarkTile(diagonal))
							return;
						else if (tryMarkTile(index - (mapWidth << 1)))
							return;
						else {
							diagonal = index - (mapWidth + 1);
							if ((index / mapWidth & 0x1) == 1)
								diagonal++;
							if (tryMarkTile(diagonal))
								return;
							else if (tryMarkTile(index + 1))
								return;
							else {
								diagonal = index + mapWidth;
								if ((index / mapWidth & 0x1) == 1)
									diagonal++;
								if (tryMarkTile(diagonal))
									return;
								else {
									diagonal = index - mapWidth;
									if ((index / mapWidth & 0x1) == 1)
										diagonal++;
									tryMarkTile(diagonal);
								}
							}
						}
					}
				}
			}
	}

	/**
	 * Starts an object's animation only if the tile holds an animated object (0x10) and that
	 * object's enemyTimers is 0. The value 8 packs state 1 with frame 0 and delay 0.
	 */
	private static final boolean tryMarkTile(int index) {
		// Computed before the flag test; for an empty tile (-1) it gives 255, but it is used only
		// when 0x10 is set.
		int objectIndex = cellLinks[index] & 0xFF;
		if ((tileFlags[index] & 0x10) == 16)
			if (enemyTimers[objectIndex] == 0) {
				enemyTimers[objectIndex] = 8;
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
	private static final void updateEnemies() {
		int sprNum = 0;
		int curState = 0;
		int curFrame = 0;
		int delay = 0;
		// Ticks elapsed since the last update; a delay of 5 with 2 elapsed becomes 3, floored at
		// 0.
		int elapsed = timers[2] - timers[1];
		for (int i = 0; i < enemyTotal; i++) {
			// enemyTimers packs frame (bits 0-2), state (bits 3-4) and delay (bits 5-7)
			if (((curState = (enemyTimers[i] >> 3) & 3) > 0) && (curState < 3)) {
				delay = (enemyTimers[i] >> 5) & 7;
				curFrame = enemyTimers[i] & 7;
				if (delay == 0) {
					// Kinds 0-5 use shape 0, 6 uses shape 1, 7-8 use shape 2, and 9-10 use shapes
					// 3-4.
					switch (entityKind[enemyEntities[cellLinks[enemyCells[i]]]]) {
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
						sprNum = entityKind[enemyEntities[cellLinks[enemyCells[i]]]] - 6;
						break;
					}
					if (curState == 1) {
						curFrame++;
						// At the last frame the object holds there, switches to retracting and
						// waits 5 ticks of delay before moving back.
						if (curFrame == frameShifts[sprNum].length) {
							curFrame--;
							curState = 2;
							delay = 5;
							if ((storyStage == 10)
									&& (entityKind[enemyEntities[cellLinks[enemyCells[i]]]] == 7)) {
								startDialog(playerIndex, entityCells[playerIndex], false);
							}
						}
					} else if (curState == 2) {
						curFrame--;
						if (curFrame < 0) {
							curFrame = 0;
							curState = 0;
							delay = 0;
							if (storyStage == 5)
								curState = 3;
						}
					}
					int npLocation = (short) (enemyBaseCells[i] + frameShifts[sprNum][curFrame]);
					if (((enemyBaseCells[i] / mapWidth) & 0x1) == 1)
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
					if ((tileFlags[npLocation] & 4) != 4) {
						int lastFrame = enemyCells[i];
						enemyCells[i] = (short) npLocation;
						if (enemyCells[i] != lastFrame) {
							tileFlags[enemyCells[i]] |= 16;
							cellLinks[enemyCells[i]] = cellLinks[lastFrame];
							tileFlags[lastFrame] &= -17;
							cellLinks[lastFrame] = -1;
							// Shape 2 in its first two retract frames leaves a copy on the old
							// tile, with 0x100 added to the id, instead of clearing it.
							if ((sprNum == 2) && (curState == 2)
									&& (curFrame < 2)) {
								tileFlags[lastFrame] |= 16;
								cellLinks[lastFrame] = (short) (cellLinks[enemyCells[i]] | 0x100);
							} else if ((sprNum & 1) == 1) {
								tileFlags[lastFrame] &= -129;
								tileFlags[enemyCells[i]] |= 128;
							}
						}
						// The masks used when unpacking undo the sign extension of this byte; a
						// delay of 5 packs to a negative byte but still reads back as 5.
						enemyTimers[i] = (byte) (curFrame | curState << 3 | delay << 5);
					} else if (curState == 2) {
						int extendState = 1;
						curFrame++;
						enemyTimers[i] = (byte) (curFrame | extendState << 3 | delay << 5);
					}
				} else {
					if (elapsed == 0)
						continue;
					int delayLeft = delay - elapsed;
					if (delayLeft < 0)
						delayLeft = 0;
					enemyTimers[i] = (byte) (curFrame | curState << 3 | delayLeft << 5);
				}
			}
		}
	}

	/**
	 * Turns unitState[0] one step toward unitState[3], wrapping modulo 4. A difference of 3 means the two
	 * headings are adjacent across the wrap: from 0 toward 3 it goes to -1, which becomes 3. When
	 * the headings already match, the final branch still turns by one.
	 */
	private static final void advanceDirection(int itemRef) {
		if (Math.abs(unitState[3][itemRef] - unitState[0][itemRef]) == 3) {
			if (unitState[3][itemRef] < unitState[0][itemRef])
				unitState[0][itemRef] = (byte) (++unitState[0][itemRef] & 0x3);
			else {
				unitState[0][itemRef]--;
				if (unitState[0][itemRef] < 0)
					unitState[0][itemRef] += 4;
			}
		} else if (unitState[3][itemRef] < unitState[0][itemRef]) {
			unitState[0][itemRef]--;
			if (unitState[0][itemRef] < 0)
				unitState[0][itemRef] += 4;
		} else
			unitState[0][itemRef] = (byte) (++unitState[0][itemRef] & 0x3);
	}

	/**
	 * Runs the effect that removeItem started. Level 1 adds 3 health per tick while effectTimer is
	 * positive, which is six ticks from 21, or at most 18 health capped at maxHealth[0]. It then
	 * stays active until the timer drops below -21.
	 */
	private static final void updateEffect() {
		int remainder = 0;
		if (activeEffectType == 0)
			return;
		switch (activeEffectType) {
		case 1:
			effectTimer = (short) (effectTimer - 3);
			if (effectTimer > 0) {
				unitHealth[playerIndex] += 3;
				if (unitHealth[playerIndex] > maxHealth[0])
					unitHealth[playerIndex] = maxHealth[0];
			}
			if (effectTimer < -21) {
				showStats = false;
				activeEffectType = 0;
			} else {
				showStats = true;
				healthBarUnits[0] = (byte) playerIndex;
			}
			break;
		case 2:
			// The final partial step adds only what is left. From 51: five ticks add 9, then 6-9
			// gives -3 and adds 6, so scoreValue gains exactly 51 in total.
			remainder = effectTimer - 9;
			if (effectTimer > 0) {
				scoreValue += 9;
				if (remainder < 0)
					scoreValue += remainder;
			}
			effectTimer = (short) (effectTimer - 9);
			if (effectTimer < -51)
				activeEffectType = 0;
			break;
		}
	}

	/**
	 * Acts only on an idle unit, where 0 is idle below storyStage 11 and 64 is idle above 10. It
	 * computes the heading from the anchor tile to the given tile in pixel coordinates. If the unit
	 * already faces that way it starts a dialog; otherwise it saves entityModes in unitState[5] and
	 * marks the unit as turning toward unitState[3].
	 */
	private static final void considerMove(int itemRef, int tile, int kind) {
		int currentHeading = 0;
		if (((entityModes[itemRef] == 0) && (storyStage < 11))
				|| ((entityModes[itemRef] == 64) && (storyStage > 10))) {
			if (kind != 7)
				unitState[1][itemRef] = 1;
			int xd = cellCoords[0][tile] - cellCoords[0][anchorIndex];
			int yd = cellCoords[1][tile] - cellCoords[1][anchorIndex];
			if (xd > 0)
				if (yd > 0)
					currentHeading = 1;
				else
					currentHeading = 0;
			else if (yd > 0)
				currentHeading = 2;
			else
				currentHeading = 3;
			if (unitState[0][itemRef] == currentHeading) {
				startDialog(itemRef, tile, false);
			} else {
				unitState[5][itemRef] = (byte) entityModes[itemRef];
				entityModes[itemRef] = 4;
				unitState[3][itemRef] = (byte) currentHeading;
			}
		}
	}

	/**
	 * Appends one item at the pixel position of tile index, shifted 4 pixels in x for kind 39. The
	 * new item's index is the old entityKind length.
	 */
	private static final void appendItem(int kind, int index) {
		byte[] tmpItemKinds = new byte[entityKind.length + 1];
		short[][] tmpItemPos = new short[2][tmpItemKinds.length];
		int xMod = 0;
		int yMod = 0;
		if (kind == 39) {
			xMod = 4;
			yMod = 0;
		}
		System.arraycopy(entityKind, 0, tmpItemKinds, 0, entityKind.length);
		System.arraycopy(spritePositions[0], 0, tmpItemPos[0], 0, spritePositions[0].length);
		System.arraycopy(spritePositions[1], 0, tmpItemPos[1], 0, spritePositions[1].length);
		tmpItemPos[0][entityKind.length] = (short) (cellCoords[0][index] + xMod);
		tmpItemPos[1][entityKind.length] = (short) (cellCoords[1][index] + yMod);
		tmpItemKinds[entityKind.length] = (byte) kind;
		entityKind = tmpItemKinds;
		spritePositions = tmpItemPos;
	}

	/**
	 * Tries four neighbours starting at a time-chosen corner and takes the first one whose value
	 * is exactly 1. If none qualifies, nothing spawns.
	 */
	private static final void spawnItem(int fromPos) {
		int startPos = 0;
		startPos = fromPos;
		int rowParity = fromPos / mapWidth & 1;
		int corner = (int) (System.currentTimeMillis() / 1000L & 3);
		for (int i = 0; i < 4; i++) {
			fromPos = startPos + neighborOffsets[rowParity][corner & 0x3];
			if (tileFlags[fromPos] == 1) {
				// Set before appendItem so that it equals the index appendItem is about to append.
				cellLinks[fromPos] = (short) entityKind.length;
				tileFlags[fromPos] |= 2;
				appendItem(39, fromPos);
				itemCount++;
				pickupCells.addElement(new Short((short) fromPos));
				return;
			}
			corner++;
		}
	}

	/**
	 * Kind 38 starts the healing effect (level 1, timer 21); any other kind starts the scoreValue
	 * effect (level 2, timer 51). Only the first queue entry for the tile is removed.
	 */
	private static final void removeItem(int tile, int kind) {
		int location = 0;
		if (kind == 38) {
			effectTimer = 21;
			activeEffectType = 1;
		} else {
			effectTimer = 51;
			activeEffectType = 2;
		}
		if (pickupCells != null) {
			int max = pickupCells.size();
			for (location = 0; location < max; location++)
				if (tile == ((Short) pickupCells.elementAt(location))
						.shortValue()) {
					pickupCells.removeElementAt(location);
					break;
				}
		}
		tileFlags[tile] &= -3;
		cellLinks[tile] = -1;
	}

	/**
	 * Moves a unit one step toward anchorIndex along its dominant axis. If its heading is wrong,
	 * the call only turns it. A blocked step is undone with negated offsets. A successful step
	 * hands the tile ownership over. Reaching the tile before the anchor, or bumping into the
	 * anchor, either stops the unit or starts its dialog, depending on unitState[7].
	 */
	private static final void steerToward(int itemRef) {
		int fromTile = 0;
		fromTile = entityCells[itemRef];
		int anchorTile = anchorIndex;
		int xDif = cellCoords[0][anchorTile] - cellCoords[0][fromTile];
		int yDif = cellCoords[1][anchorTile] - cellCoords[1][fromTile];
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
		if (unitState[0][itemRef] != newHeading) {
			unitState[0][itemRef] = (byte) newHeading;
			unitState[1][itemRef] = 1;
		} else {
			// The odd direction index is twice the heading plus 1.
			byte dir = (byte) ((unitState[0][itemRef] << 1) + 1);
			shiftPosition(spritePositions,
					stepByKind[0][entityKind[entitySlots[itemRef]]],
					stepByKind[1][entityKind[entitySlots[itemRef]]],
					dir, entitySlots[itemRef]);
			int newPos = findTileAt(spritePositions[0][entitySlots[itemRef]],
					spritePositions[1][entitySlots[itemRef]], dir);
			if (newPos == -1)
				shouldStop = 1;
			else if ((entityCells[itemRef] != newPos)
					&& ((tileFlags[newPos] & 63) > 1)) {
				if ((tileFlags[newPos] & 4) != 4) {
					entityModes[itemRef] = 0;
					unitState[1][itemRef] = 1;
				} else if (newPos == anchorTile) {
					if (unitState[7][itemRef] > 0)
						entityModes[itemRef] = 1;
					else {
						entityModes[itemRef] = 0;
						startDialog(itemRef, entityCells[itemRef], false);
					}
				}
				shouldStop = 1;
			}
			if (shouldStop != 0) {
				// undo the step
				shiftPosition(
						spritePositions,
						-stepByKind[0][entityKind[entitySlots[itemRef]]],
						-stepByKind[1][entityKind[entitySlots[itemRef]]],
						dir, entitySlots[itemRef]);
				unitState[1][itemRef] = 1;
			} else {
				unitState[1][itemRef] = (byte) (++unitState[1][itemRef] & 0x3);
				// high byte 0xFF marks a tile held only by this unit; low byte is the unit index
				if ((cellLinks[entityCells[itemRef]] & 0xFF00) == 65280) {
					tileFlags[entityCells[itemRef]] &= -5;
					cellLinks[entityCells[itemRef]] = -1;
				} else
					cellLinks[entityCells[itemRef]] |= 255;
				entityCells[itemRef] = (short) newPos;
				if ((tileFlags[entityCells[itemRef]] & 4) == 4) {
					cellLinks[entityCells[itemRef]] &= -256;
					cellLinks[entityCells[itemRef]] |= itemRef;
				} else {
					tileFlags[entityCells[itemRef]] |= 4;
					cellLinks[entityCells[itemRef]] = (short) (itemRef | 0xFF00);
				}
				// dir>>1 recovers the heading, which indexes the same four neighbour offsets
				// spawnItem uses.
				int npLocation = newPos + neighborOffsets[newPos / mapWidth & 1][dir >> 1];
				if (npLocation == anchorTile)
					if (unitState[7][itemRef] > 0)
						entityModes[itemRef] = 1;
					else
						startDialog(itemRef, entityCells[itemRef], false);
			}
		}
	}

  /*
   * Runs the per-tick logic of a tile-based game on a staggered grid. updateUnitStates advances each
   * entity's state machine, wakeNearbyUnits wakes the entities on the nine tiles around the player, and
   * movePlayer steps the player, scrolls the camera and rebuilds that nine-tile ring. All three
   * share static arrays indexed by entity number (entityModes, unitState, entityCells) and by tile number
   * (tileFlags, occupants). wakeNearbyUnits reads cellsAroundPlayer as movePlayer last left it. Both
   * movers use the same vacate/occupy pattern on occupants, so any change to that encoding must be
   * made in every copy.
   */
    /**
     * Any exception aborts the rest of the pass, so entities after the failing one are not updated
     * this tick.
     */
    private static final void updateUnitStates() {
      int alertSlot = 1;

      try {
        // Clears the alerts from the previous pass before any slot is refilled from index 1 by
        // alertSlot.
        for (int i = 0; i < healthBarUnits.length; i++)
          healthBarUnits[i] = -1;

        for (int i = 0; i < entityCount; i++) {

          switch (entityKind[entitySlots[i]])  {
            // Kind 0 drives the shared facing and attackPhase fields, which movePlayer also
            // writes for the player.
            case 0 :
              switch (entityModes[i]) {

                case 16:
                  // The countdown must reach zero before health is checked, so a unit at zero
                  // health still waits out the countdown before dying.
                  if (unitState[6][i] > 0) {
                    unitState[6][i]--;
                    break;
                  }
                  if (unitHealth[i] <= 0) {
                    entityModes[i] = 128;
                    facing = 8;
                    // Chooses the first death frame from the saved direction: 4 for directions 1
                    // and 7, and 5 for the rest.
                    attackPhase = (unitState[3][i] == 1 || unitState[3][i] == 7 ? (byte) 4 : (byte) 5);
                    keyMask = 0;
                    break;
                  }
                  facing = unitState[3][i];
                  attackPhase = unitState[4][i];
                  entityModes[i] = unitState[5][i];
                  break;
                case 128: //death
                  // Advances two frames per tick; once the next step would pass 7, it stays on the
                  // last frame and the unit becomes dead.
                  attackPhase += 2;
                  if (attackPhase > 7) {
                    attackPhase -= 2;
                    entityModes[i] = 256;
                    // Shifts the dying entity into the high byte and frees the low byte, so the
                    // tile stays flagged and keeps the body underneath.
                    cellLinks[entityCells[i]] = (short) ((cellLinks[entityCells[i]] << 8) | 0xff);
                    delayTicks = 5;
                    roundResult = -1;
                    gameState = 18;
                  }
                  break;
              }
              break;

            case 5:

            case 1:

            case 2:

            case 3:

            case 4:

            case 6:
              switch (entityModes[i]) {
                case 0: //regular movement
                  if (entityPaths[i] != null) {
                    // Turns the four-way direction into the eight-way step used by shiftPosition,
                    // so 0..3 becomes 1, 3, 5, 7.
                    int stepDir = (unitState[0][i] << 1) + 1;
                    shiftPosition(spritePositions, stepByKind[0][entityKind[entitySlots[i]]], stepByKind[1][entityKind[entitySlots[i]]], stepDir, entitySlots[i]);
                    int newTile = findTileAt(spritePositions[0][entitySlots[i]], spritePositions[1][entitySlots[i]], stepDir);
                    // Cycles the walk frame through 0..3.
                    unitState[1][i] = (byte)(++unitState[1][i] & 3);
                    if (newTile != -1 && entityCells[i] != newTile) {
                      // Wraps the path index at the path's end. A path whose first entry is -1 is
                      // cleared instead, which stops the unit.
                      int pathIndex = entityPathSteps[i] + 1;
                      if (pathIndex == entityPaths[i].length) {
                        pathIndex = 0;
                        if (entityPaths[i][pathIndex] == -1) {
                          unitState[1][i] = 1;
                          entityPaths[i] = null;
                          // On level 11 a unit that finishes its path turns to face the opposite
                          // direction, (d+2)&3, and pendingArrivals counts these arrivals down.
                          if (storyStage == 11) {
                            entityModes[i] = 4;
                            unitState[3][i] = (byte)(unitState[0][i] + 2 & 3);
                            pendingArrivals--;
                          }
                          // The continue skips the end-of-loop checks, so unitState[8] is not
                          // reset for this entity on this pass.
                          continue;
                        }
                      }
                      // The tile the path expects next; arriving anywhere else is treated as
                      // straying from the path.
                      int expectedTile = entityCells[i] + entityPaths[i][pathIndex];
                      if (newTile == expectedTile) {
                        int blocked = 0;
                        // A tile costs more than 1 only when its low six bits exceed 1. Such a
                        // tile blocks unless it is flagged as occupied with an empty low byte. Two
                        // alive units where the occupant is kind 1 lock onto each other in state
                        // 1.
                        if ((tileFlags[newTile] & 0x3f) > 1)
                          if ((tileFlags[newTile] & 4) == 4) {
                            if ((cellLinks[newTile] & 0xff) != 255) {
                              int occupant = cellLinks[newTile] & 0xff;
                              if (entityModes[occupant] < 128 && entityKind[entitySlots[occupant]] == 1) {
                                entityModes[i] = 1;
                                unitState[9][i] = (byte)occupant;
                                entityModes[occupant] = 1;
                                unitState[9][occupant] = (byte)i;
                              }
                              blocked = 1;
                            } else
                              blocked = 0;
                          } else
                            blocked = 1;
                        markAdjacent(newTile);
                        if (blocked != 0) {
                          // A blocked step is undone by shifting back by the same amount and
                          // resetting the frame.
                          shiftPosition(spritePositions, -stepByKind[0][entityKind[entitySlots[i]]], -stepByKind[1][entityKind[entitySlots[i]]], stepDir, entitySlots[i]);
                          unitState[1][i] = 1;
                        } else {
                          // Vacates the old tile: with nothing underneath the tile is freed,
                          // otherwise only the low byte is cleared so the entity below stays.
                          if ((cellLinks[entityCells[i]] & 0xff00) == 65280) {
                            tileFlags[entityCells[i]] &= 0xfffffffb;
                            cellLinks[entityCells[i]] = -1;
                          } else
                            cellLinks[entityCells[i]] |= 0xff;

                          entityCells[i] = (short)newTile;
                          // Occupies the new tile, keeping any high byte already there, or marks a
                          // fresh tile with 0xff underneath.
                          if ((tileFlags[entityCells[i]] & 4) == 4) {
                            cellLinks[entityCells[i]] &= -256;
                            cellLinks[entityCells[i]] |= (short)i;
                          } else {
                            tileFlags[entityCells[i]] |= 4;
                            cellLinks[entityCells[i]] = (short)((short)i | 0xff00);
                          }
                          entityPathSteps[i]++;
                          if (entityPathSteps[i] == entityPaths[i].length)
                            entityPathSteps[i] = 0;

                        }
                      } else {
                        // Off-path arrival: undoes the step and re-aims at the expected tile.
                        shiftPosition(spritePositions, -stepByKind[0][entityKind[entitySlots[i]]], -stepByKind[1][entityKind[entitySlots[i]]], stepDir, entitySlots[i]);
                        int heading = cellCoords[0][expectedTile] - cellCoords[0][entityCells[i]];
                        // Direction from the screen deltas: dy>=0 gives 3 for dx>=0 and 0
                        // otherwise, while dy<0 gives 2 or 1. For example, dx=5 and dy=-3 give
                        // direction 2.
                        heading = (cellCoords[1][expectedTile] - cellCoords[1][entityCells[i]] >= 0 ? heading >= 0 ? 3 : 0 : heading >= 0 ? 2 : 1);
                        unitState[0][i] = (byte)heading;
                        unitState[1][i] = 1;
                      }
                    }
                  }
                break;
                case 1: //preparing to attack
                  // Neighbour offsets depend on row parity because rows are staggered.
                  int frontTile = entityCells[i] + neighborOffsets[entityCells[i] / mapWidth & 1][unitState[0][i]];
                  if ((tileFlags[frontTile] & 4) == 4) {
                    if ((cellLinks[frontTile] & 0xff) != 255) {
                      showStats = true;
                      // Combat is resolved only against the entity this unit locked onto, but any
                      // occupant still counts as an alert.
                      if (unitState[9][i] == (cellLinks[frontTile] & 0xff))
                        updateCombat(i);
                      healthBarUnits[alertSlot] = (byte)i;
                      alertSlot++;
                    }
                    break;
                  }
                  // With nothing left in front, the unit either steers (state 8) or goes back to
                  // moving and drops its target.
                  if (unitState[7][i] > 0) entityModes[i] = 8;
                  else {
                    entityModes[i] = 0;
                    unitState[9][i] = -1;
                  }
                  unitState[1][i] = 1;
                break;
                case 4: //turning
                  // Turns one step per tick through advanceDirection until the direction matches
                  // the target in row 3.
                  if (unitState[0][i] != unitState[3][i]) {
                    advanceDirection(i);
                    break;
                  }
                  // On level 11, once pendingArrivals has reached zero, an extra startDialog with true
                  // is issued before the usual one.
                  if (storyStage == 11 && pendingArrivals == 0) {
                    entityModes[i] = 0;
                    startDialog(i, entityCells[i], true);
                  }
                  entityModes[i] = unitState[5][i];
                  startDialog(i, entityCells[i], false);
                  break;
                case 8:
                  steerToward(i);
                  break;
                case 16:
                  if (unitState[6][i] > 0) {
                    unitState[6][i]--;
                  } else if (unitHealth[i] <= 0) {
                    entityModes[i] = 128;
                    // Death frames start at 2 for saved directions 0 and 3 and at 3 otherwise.
                    unitState[1][i] = unitState[3][i] == 0 || unitState[3][i] == 3 ? (byte) 2 : (byte) 3;
                  } else {
                    unitState[0][i] = unitState[3][i];
                    unitState[1][i] = unitState[4][i];
                    entityModes[i] = unitState[5][i];

                    // Kinds 2, 4, 5 and 6 start a startDialog with true when health has fallen to
                    // damageByKind[0] or below and their target is the player.
                    if (unitHealth[i] <= damageByKind[0] && unitState[9][i] == playerIndex) {
                      switch (entityKind[entitySlots[i]]) {
                        case 2: case 4: case 5: case 6:
                          unitState[1][i] = 1;
                          entityModes[i] = 0;
                          startDialog(i, entityCells[i], true);
                          break;
                        default:
                      }
                    }
                  }

                  healthBarUnits[alertSlot] = (byte)i;
                  alertSlot++;
                break;
                case 128: //death
                  // Same two-frame death step as kind 0, but the unit dies once the frame passes
                  // 5.
                  unitState[1][i] += 2;
                  if (unitState[1][i] > 5) {
                    unitState[1][i] -= 2;
                    entityModes[i] = 256;
                    cellLinks[entityCells[i]] = (short) ((cellLinks[entityCells[i]] << 8) | 0xff);
                    switch (entityKind[entitySlots[i]]) {
                      case 2: case 4: case 5: case 6:
                        delayTicks = 5;
                        roundResult = -1;
                        gameState = 18;
                    }
                    // A death on level 5 loads the next level file: storyStage becomes 6 and
                    // "l6.pd" is read.
                    if (storyStage == 5) loadTileStates("l" + (++storyStage) + ".pd");
                    break;
                  }
                  break;
              }
              break;

            case 7:
              switch (entityModes[i]) {
                case 1: //preparing to attack
                  int neighbour = -1;
                  int side = 0;
                  // Checks the four neighbours and stops at the first occupied one; a tile that
                  // holds only a dead body is not occupied. If none is occupied, the state goes
                  // back to 0.
                  for (; side < 4; side++) {
                    neighbour = entityCells[i] + neighborOffsets[entityCells[i] / mapWidth & 1][side];
                    if ((tileFlags[neighbour] & 4) == 4 && (cellLinks[neighbour] & 0xff) != 255) {
                      if (entityModes[cellLinks[neighbour] & 0xff] == 1)  {
                        healthBarUnits[alertSlot] = (byte)i;
                        alertSlot++;
                      }
                      else entityModes[i] = 0;
                      break;
                    }
                  }
                  if (side == 4) entityModes[i] = 0;
                break;
                case 16:
                  if (unitState[6][i] > 0) {
                    unitState[6][i]--;
                  } else if (unitHealth[i] <= 0) {
                    entityModes[i] = 128;
                    // Kind 7 uses death frames 10 and 11 instead of 2 and 3.
                    unitState[1][i] = unitState[3][i] == 0 || unitState[3][i] == 3 ? (byte) 10 : (byte) 11;
                  } else {
                    entityModes[i] = unitState[5][i];
                    if (unitHealth[i] <= damageByKind[0]) {
                      entityModes[i] = 0;
                      startDialog(i, entityCells[i], true);
                    }
                  }

                  healthBarUnits[alertSlot] = (byte)i;
                  alertSlot++;
                break;
                case 4: //turning
                  if (unitState[0][i] != unitState[3][i]) {
                    advanceDirection(i);
                    break;
                  }
                  // On level 10 a kind-7 unit that finishes turning enters state 32 instead of
                  // moving.
                  if (storyStage == 10) {
                    entityModes[i] = 32;
                    break;
                  }
                  entityModes[i] = 0;
                  startDialog(i, entityCells[i], false);
                break;
                case 32:
                  // Jumps to frame 4, then advances one frame per tick. After frame 7 it records
                  // 32 in row 5 and starts dying at frame 10.
                  if (unitState[1][i] < 4)  {
                    unitState[1][i] = 4;
                    break;
                  }
                  unitState[1][i]++;
                  if (unitState[1][i] > 7) {
                    unitState[5][i] = (byte)entityModes[i];
                    entityModes[i] = 128;
                    unitState[1][i] = 10;
                  }
                break;
                case 128: //death
                  unitState[1][i] += 2;
                  if (unitState[1][i] > 13) {
                    unitState[1][i] -= 2;
                    entityModes[i] = 256;
                    cellLinks[entityCells[i]] = (short) ((cellLinks[entityCells[i]] << 8) | 0xff);
                    // Row 5 tells a death that came through state 32 apart from other deaths; only
                    // the others set gameState 18.
                    if (unitState[5][i] != 32) {
                      delayTicks = 5;
                      roundResult = -1;
                      gameState = 18;
                    }
                    break;
                  }
                break;
              }
          }

          // Row 8 is cleared at the end of every pass, so this reset is skipped only when
          // something sets it again before the next pass. State 64 keeps its state and only has
          // its frame reset.
          if (entityModes[i] < 128 && unitState[7][i] > 0 && unitState[8][i] == 0) {
            unitState[1][i] = 1;
            if (entityModes[i] != 64) entityModes[i] = 0;
          }
          unitState[8][i] = 0;
        }

        // showStats may have been set by a unit that recorded an alert; it stays set only if at
        // least one slot from 1 on was filled.
        if (showStats) {
          if (alertSlot > 1) healthBarUnits[0] = (byte)playerIndex;
          else showStats = false;
        }

      } catch (Exception e) { e.printStackTrace(); }
    }


  /**
   * Relies on cellsAroundPlayer from movePlayer. Free tiles, tiles flagged with no occupant and dead
   * entities are skipped.
   */
  private static final void wakeNearbyUnits() {
    for (int i = 0; i < cellsAroundPlayer.length; i++) {

      if (cellsAroundPlayer[i] < 0) continue;
      // Skips the player's own tile, which is the centre entry of the ring.
      if (anchorIndex == cellsAroundPlayer[i]) continue;
      if ((tileFlags[cellsAroundPlayer[i]] & 4) == 4) {
        int occupant = cellLinks[cellsAroundPlayer[i]] & 0xff;
        if (occupant == 255 ||  entityModes[occupant] >= 128) continue;
        switch (entityKind[entitySlots[occupant]]) {
          default: considerMove(occupant, cellsAroundPlayer[i], entityKind[entitySlots[occupant]]);
          break;
          // An idle kind-1 entity switches to steering. Every other kind is handed to considerMove
          // with its tile and kind.
          case 1: if (entityModes[occupant] == 0) entityModes[occupant] = 8;
          break;
        }
        continue;
      }
    }
  }

  /**
   * A nonzero walk tries one step in the facing direction; zero only sets the standing phase.
   */
  private static final void movePlayer(int walk) {
    int targetTile = -1; //target tile index
    int cost = 0; //cost of the target tile

    int blocked = 0; //move blocked

    byte targetKind = -1; //kind found on the target tile

    if (walk != 0) {

      // Moves first and tests afterwards; every blocked case below shifts back by the same step.
      shiftPosition(anchorPos, stepByKind[0][0], stepByKind[1][0], facing, 0);
      targetTile = findTileAt(anchorPos[0][0], anchorPos[1][0], facing);
      // No tile at the new position gives cost 1, which blocks the step. Staying on the same tile
      // keeps cost 0 and lets the step through.
      if (targetTile == -1) cost = 1;
      else if (anchorIndex != targetTile) {
        cost = (tileFlags[targetTile] & 0x3f) >> 1;
        if ((tileFlags[targetTile] & 4) == 4) {
          // An occupied tile keeps its cost and reports the occupant's kind. A flag with no
          // occupant counts as free.
          if ((cellLinks[targetTile] & 0xff) != 255) targetKind = entityKind[entitySlots[cellLinks[targetTile] & 0xff]];
          else {
            cost = 0;
            targetKind = -1;
          }
        }
        else  if ((tileFlags[targetTile] & 2) == 2) {
          // On item tiles, kinds 38 and 39 are removed and the tile becomes walkable.
          targetKind = entityKind[cellLinks[targetTile] & 0xff];
          if (targetKind == 38 || targetKind == 39) {
            removeItem(targetTile, targetKind);
            cost = 0;
          }
        }
      }

      // Cost 17 is walkable: flag values 34 or 35 give (x&0x3f)>>1 = 17.
      if (cost > 0 && cost != 17) {
        shiftPosition(anchorPos, -stepByKind[0][0], -stepByKind[1][0], facing, 0);
        blocked = 1;

        // Reads as (facing 2..4 and kind 12) or kind 17, so kind 17 takes this branch for any
        // facing.
        if (facing > 1 && facing < 5 && targetKind == 12 || targetKind == 17) {

            // Applies only when the target is the direct neighbour in direction facing>>1 and bit
            // 256 of the occupant word is clear. The player then enters state 2 with facing 8, and
            // the facing is kept in moveMode.
            if (anchorIndex + neighborOffsets[anchorIndex / mapWidth & 1][facing >> 1] == targetTile) {
              if ((cellLinks[targetTile] & 256) == 0)
              {
                moveMode = facing;
                facing = 8;
                attackPhase = (byte)(targetKind == 12 ? 1 : 0);
                entityModes[playerIndex] = 2;
              }
            else attackPhase = 1;
          }
          } else {
          attackPhase = 1;
          if (targetKind != -1 && (tileFlags[targetTile] & 4) == 4) {
            if (entityModes[cellLinks[targetTile] & 0xff] < 128)
              considerMove(cellLinks[targetTile] & 0xff, targetTile, targetKind);
          }
        }
      }

      if (blocked == 0) {
      // Centres the camera on the player, then clamps it to mapBounds as left, top, right, bottom.
      // With screenWidth 240, x 100 and left 0, the camera x of -20 becomes 0.
      cameraPos[0][0] = (short)(anchorPos[0][0] - (screenWidth >> 1));
      cameraPos[1][0] = (short)(anchorPos[1][0] - (screenHeight >> 1));

      if (cameraPos[0][0] < mapBounds[0])
        cameraPos[0][0] = mapBounds[0];
      else if (cameraPos[0][0] + screenWidth > mapBounds[2])
        cameraPos[0][0] = (short)(mapBounds[2] - screenWidth);

      if (cameraPos[1][0] < mapBounds[1])
        cameraPos[1][0] = mapBounds[1];
      else if (cameraPos[1][0] + screenHeight > mapBounds[3])
        cameraPos[1][0] = (short)(mapBounds[3] - screenHeight);

      int screenX = anchorPos[0][0] - cameraPos[0][0];
      int screenY = anchorPos[1][0] - cameraPos[1][0];
      // Undoes the step on anchorPos when a 16x32 box at the player's screen offset is not inside
      // playerScreenBox. The tile bookkeeping below still proceeds.
      if (!isRectInside(playerScreenBox, screenX, screenY, 16, 32))
        shiftPosition(anchorPos, -stepByKind[0][0], -stepByKind[1][0], facing, 0);

      cullRect[0] = (short)(cameraPos[0][0] - 52);
      cullRect[1] = (short)(cameraPos[1][0] - 14);

      // Same vacate/occupy pattern as the units use; -1 marks that the player has no tile yet.
      if (anchorIndex != -1) {
        if ((cellLinks[anchorIndex] & 0xff00) == 65280) {
          tileFlags[anchorIndex] &= 0xfffffffb;
          cellLinks[anchorIndex] = -1;
        }
        else cellLinks[anchorIndex] |= 0xff;
      }

      anchorIndex = (short)targetTile;
      playerCellRow = (byte)(anchorIndex / mapWidth);
      if ((tileFlags[anchorIndex] & 4) == 4) {
        cellLinks[anchorIndex] &= -256;
        cellLinks[anchorIndex] |= (short)playerIndex;
      } else {
        tileFlags[anchorIndex] |= 4;
        cellLinks[anchorIndex] = (short)((short)playerIndex | 0xff00);
      }

      spritePositions[0][entitySlots[playerIndex]] = anchorPos[0][0];
      spritePositions[1][entitySlots[playerIndex]] = anchorPos[1][0];
      entityCells[playerIndex] = anchorIndex;
      // The walk phase cycles through 0..3.
      attackPhase = (byte)(++attackPhase & 3);

    // Builds the ring column by column from the tile to the left. For example, with mapWidth 64
    // and tile 130 the ring is 65, 129, 193, 66, 130, 194, 67, 131, 195.
    cellsAroundPlayer[1] = (short) (anchorIndex - 1);
    cellsAroundPlayer[0] = (short) (cellsAroundPlayer[1] - mapWidth);
    cellsAroundPlayer[2] = (short) (cellsAroundPlayer[1] + mapWidth);
    cellsAroundPlayer[3] = (short) (cellsAroundPlayer[0] + 1);
    cellsAroundPlayer[4] = (short) (cellsAroundPlayer[1] + 1);
    cellsAroundPlayer[5] = (short) (cellsAroundPlayer[2] + 1);
    cellsAroundPlayer[6] = (short) (cellsAroundPlayer[0] + 2);
    cellsAroundPlayer[7] = (short) (cellsAroundPlayer[1] + 2);
    cellsAroundPlayer[8] = (short) (cellsAroundPlayer[2] + 2);

      }
    } else attackPhase = 1;

    // Copies the player's facing and phase into its entity rows so updateUnitStates sees them.
    unitState[0][playerIndex] = facing;
    unitState[1][playerIndex] = attackPhase;
    unitState[3][playerIndex] = facing;

    // Reaching tile 4107 on level 12 sets gameState 18 with roundResult 1.
    if (storyStage == 12 && anchorIndex == 4107) {
      delayTicks = 5;
      roundResult = 1;
      gameState = 18;
    }
  }

  /*
   * Builds and draws a tile map game on a MIDP GameCanvas and runs its timing loop. Each game tick,
   * buildRenderList walks the map rows under the camera and fills the shared renderPos, renderKinds and
   * renderExtras arrays with one entry per drawable object, counted by objectCount. updateViewport and
   * collectVisibleCells separately gather the visible ground cells into cellIndex, counted by
   * visibleCellCount, which drawSprites then paints. run serves two threads: the loading thread prepares
   * the level and timers and then enters the menu state, while the other thread updates by
   * gameState, repaints and sleeps. All state is static and shared, so the lists must be rebuilt
   * before each paint that uses them.
   */
  /*
   * Game canvas. Builds the per-frame render list of visible map cells, runs the loading
   * thread and the game loop, and draws the map, menus and HUD.
   */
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
     * Rebuilds the render list from the map window under the camera, emitting entries row by row
     * and layer by layer. The anchor unit's entry goes in after the row whose number equals
     * playerCellRow. Cells must pass isRectInside, and only cells with any of flag bits 1 to 7 add
     * entries.
     */
    private static final void buildRenderList() {

        // Start one column left of and one row above the first cell under the camera, so cells
        // that are partly visible are included. For example, camera (100, 50) gives column 2, row
        // 6 and start index 6 * mapWidth + 2.
        int startCol = (cameraPos[0][0] / TILE_WIDTH) - 1;

        int startRow = (cameraPos[1][0] / HALF_TILE) - 1;
        short rowStart = (short) (startRow * mapWidth + startCol);

        int index = 0;
        int category = 0;
        int subKind = 0;
        int liftOrSize = 0;
        // objectCount is the render list length and restarts at zero on every rebuild.
        objectCount = 0;
        int windowRow = 0;
        // mapRow holds the absolute map row number, which is compared with playerCellRow after each
        // row.
        int mapRow = startRow;

        while (windowRow < mapRows) {

            short cell = rowStart;

            for (int i = 0; i < tileCols; i++) {

                // Cells left of or above the map have negative indices; they are skipped, but the
                // index still advances.
                if (cell < 0) {
                    cell++;
                    continue;
                }

                // Past the end of the map the index stops advancing, so the remaining columns of
                // this row add nothing.
                if (cell >= tileFlags.length) {
                    continue;
                }

                if (isRectInside(cullRect, cellCoords[0][cell],
                        cellCoords[1][cell], TILE_WIDTH, TILE_HEIGHT)) {

                    int kindOrPhase = 0;

                    // Bit 0 alone (ground only) adds nothing here; any of bits 1 to 7 means the
                    // cell carries objects.
                    if ((tileFlags[cell] & 0xFE) != 0) {
                        int layers;

                        // Pack the cell's layer flags into one byte each, in drawing order
                        if ((tileFlags[cell] & 0x80) == 0x80) {
                            // Each flag keeps its own value but lands in its own byte, and the low
                            // byte is handled first. With bit 7 set the order is 2, 16, 8, 4;
                            // otherwise it is 2, 8, 16, 4. For example, flags 0x1A without bit 7
                            // give 0x00100802.
                            layers = (tileFlags[cell] & 2)
                                    | ((tileFlags[cell] & 0x10) << 8)
                                    | ((tileFlags[cell] & 8) << 16)
                                    | ((tileFlags[cell] & 4) << 24);
                        } else {
                            layers = (tileFlags[cell] & 2)
                                    | ((tileFlags[cell] & 8) << 8)
                                    | ((tileFlags[cell] & 0x10) << 16)
                                    | ((tileFlags[cell] & 4) << 24);
                        }

                        // Handles one byte per pass. A zero byte, meaning an absent layer, matches
                        // no case and is shifted away; the loop ends once no bytes remain.
                        while (layers != 0) {

                            switch (layers & 0xFF) {

                                case 2:

                                    {
                                        // A set bit 8 means the cell has no entity for this layer;
                                        // otherwise the low byte indexes spritePositions and entityKind.
                                        if ((cellLinks[cell] & 0x100) == 0) {
                                            index = cellLinks[cell] & 0xFF;
                                            renderPos[0][objectCount] = spritePositions[0][index];
                                            renderPos[1][objectCount] = spritePositions[1][index];

                                            renderExtras[objectCount] = (short) (entityKind[index] + 2);

                                            // Maps entity kinds to categories 2 to 6 with a
                                            // zero-based sub-index; for example, kind 17 gives
                                            // category 3 with sub-index 3. Kinds not listed keep
                                            // whatever category and kindOrPhase held before.
                                            switch (entityKind[index]) {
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

                                                    category = 2;
                                                    kindOrPhase = entityKind[index];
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

                                                    category = 3;
                                                    kindOrPhase = entityKind[index] - 14;
                                                    break;

                                                case 24:

                                                case 25:

                                                case 26:

                                                case 27:

                                                case 28:

                                                case 29:

                                                case 32:

                                                    category = 4;
                                                    kindOrPhase = entityKind[index] - 24;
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

                                                    category = 5;
                                                    kindOrPhase = entityKind[index] - 33;
                                                    break;

                                                case 42:

                                                case 43:

                                                    category = 6;
                                                    kindOrPhase = entityKind[index] - 42;
                                                    break;
                                            }

                                            renderKinds[0][objectCount] = (byte) category;
                                            renderKinds[1][objectCount] = (byte) kindOrPhase;
                                            renderKinds[2][objectCount] = renderKinds[0][objectCount];
                                            objectCount++;
                                        }
                                    }
                                    break;

                                case 4:

                                    {
                                        // Each cell has two unit slots: the high byte is read
                                        // first, then the low byte, and 0xFF marks an empty slot.
                                        for (int j = 0; j < 2; j++) {
                                            index = (cellLinks[cell] >> ((1 - j) << 3)) & 0xFF;
                                            if (index != 0xFF) {
                                                kindOrPhase = entityKind[entitySlots[index]];

                                                // Default lift of the sprite above its unit: 36
                                                // pixels for kind 1 and 32 otherwise. High frame
                                                // numbers take the lift from spritePartSizes instead.
                                                liftOrSize = kindOrPhase == 1 ? 36 : 32;

                                                // Kind 0 units add no entry in this layer.
                                                if (kindOrPhase != 0) {
                                                    switch (kindOrPhase) {
                                                        case 7:

                                                            // Kind 7 takes its frame from unitState row 0 when
                                                            // entityModes for the slot is below 16, and from row
                                                            // 1 otherwise. Frames above 7 use the table lift.
                                                            renderKinds[1][objectCount] = unitState[entityModes[index] < 16
                                                                    ? 0 : 1][index];
                                                            if (renderKinds[1][objectCount] > 7) {

                                                                liftOrSize = spritePartSizes[kindOrPhase][1][spriteParts[kindOrPhase][0][renderKinds[1][objectCount]]];
                                                            }
                                                            break;

                                                        default:
                                                            // Other kinds look up the frame in enemyAnimations by the
                                                            // unit's row 0 and row 1 state; frames above 19 use
                                                            // the table lift.
                                                            renderKinds[1][objectCount] = enemyAnimations[unitState[0][index]][unitState[1][index]];
                                                            if (renderKinds[1][objectCount] > 19) {

                                                                liftOrSize = spritePartSizes[kindOrPhase][1][spriteParts[kindOrPhase][0][renderKinds[1][objectCount]]];
                                                            }

                                                            unitState[8][index] = 1;
                                                    }

                                                    // x is the unit x minus the kind's base offset
                                                    // spriteXOffsets[kind][0], plus the per-frame offset
                                                    // stored at index frame + 1. y is the unit y raised
                                                    // by the lift.
                                                    renderPos[0][objectCount] = (short) ((spritePositions[0][entitySlots[index]] - spriteXOffsets[kindOrPhase][0])
                                                            + spriteXOffsets[kindOrPhase][renderKinds[1][objectCount] + 1]);
                                                    renderPos[1][objectCount] = (short) (spritePositions[1][entitySlots[index]] - liftOrSize);
                                                    // Unit categories start at 12 (11 + kind), since 11
                                                    // is reserved for the anchor unit's entry added
                                                    // after its row.
                                                    renderKinds[0][objectCount] = (byte) (11 + kindOrPhase);
                                                    renderKinds[2][objectCount] = renderKinds[0][objectCount];
                                                    objectCount++;
                                                }
                                            }
                                        }
                                    }
                                    break;

                                case 8:

                                    {
                                        // Walks cellData rows 1 and then 0 for this cell's sprite,
                                        // where -1 means nothing to draw. placement is 2 for row 1
                                        // and 0 for row 0 and selects the position offset.
                                        byte dataRow = 1;
                                        int placement = 2;

                                        for (; dataRow >= 0; dataRow--) {
                                            if (cellData[dataRow][cellDataSlots[cell]] != -1) {
                                                switch (placement) {
                                                    case 0:

                                                        renderPos[0][objectCount] = (short) (cellCoords[0][cell] + 14);
                                                        renderPos[1][objectCount] = (short) (cellCoords[1][cell] - 16);
                                                        break;

                                                    case 2:
                                                        // In row 1, sprite 0x1C is placed at (x + 14, y -
                                                        // 22); other sprites go at (x, y - 15).
                                                        if (cellData[dataRow][cellDataSlots[cell]] == 0x1C) {
                                                            renderPos[0][objectCount] = (short) (cellCoords[0][cell] + 14);
                                                            renderPos[1][objectCount] = (short) (cellCoords[1][cell] - 22);
                                                        } else {
                                                            renderPos[0][objectCount] = cellCoords[0][cell];

                                                            renderPos[1][objectCount] = (short) (cellCoords[1][cell] - 15);
                                                        }
                                                        break;
                                                }

                                                renderKinds[0][objectCount] = 1;

                                                renderKinds[1][objectCount] = cellData[dataRow][cellDataSlots[cell]];
                                                renderKinds[2][objectCount] = renderKinds[0][objectCount];
                                                renderExtras[objectCount] = 0;

                                                objectCount++;
                                            }

                                            placement -= 2;
                                        }
                                    }
                                    break;

                                case 16:

                                    {
                                        // Here cellLinks indexes enemyTimers and enemyEntities, and
                                        // enemyEntities maps it to the entity index used for spritePositions
                                        // and entityKind.
                                        if ((cellLinks[cell] & 0x100) == 0) {
                                            kindOrPhase = enemyTimers[cellLinks[cell]] & 7;

                                            // Each kind picks an enemyAnim row pair (rows index
                                            // and index + 1 hold the x and y offsets), the
                                            // category, the sub-kind subKind and the renderExtras
                                            // value in liftOrSize. For example, kind 6 with timer
                                            // 3 uses rows 2 and 3, category 10 and renderExtras 53.
                                            switch (entityKind[enemyEntities[cellLinks[cell]]]) {
                                                case 0:

                                                case 1:

                                                case 2:

                                                case 3:

                                                case 4:

                                                case 5:

                                                    index = 0;
                                                    category = 7 + kindOrPhase;
                                                    subKind = entityKind[enemyEntities[cellLinks[cell]]];
                                                    liftOrSize = 46 + kindOrPhase;
                                                    break;

                                                case 6:

                                                    index = 2;
                                                    category = 7 + kindOrPhase;
                                                    subKind = entityKind[enemyEntities[cellLinks[cell]]];
                                                    liftOrSize = 50 + kindOrPhase;
                                                    break;

                                                case 7:

                                                    index = 4;
                                                    category = 2;
                                                    subKind = 6;
                                                    liftOrSize = 8;
                                                    break;

                                                case 8:

                                                    // kind & 3 is 0 for kind 8, so rows 4 and 5 are
                                                    // used.
                                                    index = 4 + ((entityKind[enemyEntities[cellLinks[cell]]] & 3) << 1);
                                                    category = 2;
                                                    subKind = 13;
                                                    liftOrSize = 15;
                                                    break;

                                                case 9:

                                                case 10:

                                                    // Kind 9 uses rows 6 and 7, sub-kind 6 and renderExtras
                                                    // 32; kind 10 uses rows 8 and 9, sub-kind 7 and
                                                    // renderExtras 33.
                                                    index = 4 + ((entityKind[enemyEntities[cellLinks[cell]]] & 3) << 1);
                                                    category = 4;
                                                    subKind = entityKind[enemyEntities[cellLinks[cell]]] - 3;
                                                    liftOrSize = entityKind[enemyEntities[cellLinks[cell]]] + 23;
                                                    break;
                                            }

                                            renderPos[0][objectCount] = spritePositions[0][enemyEntities[cellLinks[cell]]];
                                            renderPos[1][objectCount] = spritePositions[1][enemyEntities[cellLinks[cell]]];

                                            // Because of the post-increment, x reads row index and
                                            // y reads the following row.
                                            renderPos[0][objectCount] += enemyAnim[index++][kindOrPhase];

                                            renderPos[1][objectCount] += enemyAnim[index][kindOrPhase];
                                            renderKinds[0][objectCount] = (byte) category;

                                            renderKinds[1][objectCount] = (byte) subKind;
                                            renderKinds[2][objectCount] = renderKinds[0][objectCount];
                                            renderExtras[objectCount] = (short) liftOrSize;

                                            objectCount++;
                                        }
                                    }
                                    break;
                            }

                            layers >>= 8;
                        }
                    }
                }

                cell++;
            }

            // Moves the row start down one map row, to the same column.
            rowStart += mapWidth;

            // The player's own entry goes after the row it stands on
            if (mapRow == playerCellRow) {
                // Uses the low byte of the anchor cell's slot pair, falling back to the high byte
                // when the low byte is 0xFF.
                index = cellLinks[anchorIndex] & 0xFF;

                liftOrSize = 32;

                if (index == 0xFF) {
                    index = (cellLinks[anchorIndex] >> 8) & 0xFF;
                }

                byte anchorKind = entityKind[entitySlots[index]];
                // The anchor unit's frame comes from playerAnimations by facing and attackPhase; frames
                // above 31 take their lift from the tables.
                renderKinds[1][objectCount] = playerAnimations[facing][attackPhase];
                renderKinds[0][objectCount] = 11;
                renderKinds[2][objectCount] = renderKinds[0][objectCount];

                renderPos[0][objectCount] = (short) ((anchorPos[0][0] - spriteXOffsets[anchorKind][0])
                        + spriteXOffsets[anchorKind][renderKinds[1][objectCount] + 1]);

                if (renderKinds[1][objectCount] > 31) {

                    liftOrSize = spritePartSizes[anchorKind][1][spriteParts[anchorKind][0][renderKinds[1][objectCount]]];
                }

                renderPos[1][objectCount] = (short) (anchorPos[1][0] - liftOrSize);

                // Facing 8 changes the position: phase 0 places the entry at the anchor cell's
                // corner offset by (-5, -24), and phase 1 moves the computed position by (-5, -2).
                if (facing == 8) {
                    switch (attackPhase) {
                        case 0:
                            renderPos[0][objectCount] = (short) (cellCoords[0][anchorIndex] - 5);

                            renderPos[1][objectCount] = (short) (cellCoords[1][anchorIndex] - 24);
                            break;

                        case 1:
                            renderPos[0][objectCount] -= 5;

                            renderPos[1][objectCount] -= 2;
                            break;
                    }
                }

                objectCount++;
            }

            windowRow++;
            mapRow++;
        }
    }

    /**
     * Appends to cellIndex the indices of cells in a cols by rows window starting at (startCol,
     * startRow) that pass isRectInside and have ground bit 0 set. It appends from the current
     * visibleCellCount, so the caller must reset it. Negative indices are skipped while still advancing,
     * and reaching the end of the map ends the row.
     */
    private static final void collectVisibleCells(int startCol, int startRow, int cols, int rows) {

        short rowStart = (short) (startRow * mapWidth + startCol);

        int i = 0;

        while (i < rows) {

            short cell = rowStart;

            for (int col = 0; col < cols; col++) {

                if (cell < 0) {
                    cell++;
                    continue;
                }

                if (cell >= tileFlags.length) {
                    break;
                }

                if (isRectInside(cullRect, cellCoords[0][cell], cellCoords[1][cell], TILE_WIDTH, TILE_HEIGHT) && (tileFlags[cell] & 1) == 1) {
                    cellIndex[visibleCellCount] = cell;

                    visibleCellCount++;
                }

                cell++;
            }

            rowStart = (short) (rowStart + mapWidth);
            i++;
        }
    }

    /**
     * Resets the ground list and records the current camera position as the last one used. It then
     * scans tileCols columns and mapRows - 6 rows from the same start cell as buildRenderList; for
     * example, mapRows 20 scans 14 rows.
     */
    private static final void updateViewport() {

        int startCol = (cameraPos[0][0] / TILE_WIDTH) - 1;
        int startRow = (cameraPos[1][0] / HALF_TILE) - 1;
        short rows = (short) (mapRows - 6);
        short cols = tileCols;
        visibleCellCount = 0;

        cameraPos[0][1] = cameraPos[0][0];
        cameraPos[1][1] = cameraPos[1][0];
        collectVisibleCells(startCol, startRow, cols, rows);
    }

    // Writes the elapsed time as h:mm:ss digit glyphs into the last menu line
    private static final void updateElapsedTime() {

        // Writes 26 plus each digit at positions 11 (hours, one digit mod 10), 13-14 (minutes) and
        // 16-17 (seconds). For example, 3725 seconds gives hour 1, a remainder of 125, then
        // minutes 0 and 2 and seconds 0 and 5.
        int seconds = getElapsedSeconds();
        int line = menuItems.length - 1;
        int part = 0;
        int unitSeconds = 3600;
        int column = 0;

        while (part < 3) {
            if (part == 0) {
                menuItems[line][column + 11] = (byte) (26 + ((seconds / unitSeconds) % 10));
                column += 2;
            } else {

                menuItems[line][column + 11] = (byte) (26 + ((seconds / unitSeconds) / 10));
                menuItems[line][column + 12] = (byte) (26 + ((seconds / unitSeconds) % 10));
                column += 3;
            }

            seconds = seconds % unitSeconds;

            part++;
            unitSeconds /= 60;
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
     * Runs on two threads. loaderThread does the one-time loading and then enters the menu state;
     * any other thread runs the update and paint loop while running is true.
     */
    public final void run() {

        long tickStart = 0;

        if (Thread.currentThread() == loaderThread) {

            // Loading thread: prepares the level, then switches to the menu state
            clearBuffers();

            // Keeps painting until panelState reaches 2, yielding on each pass so other threads can
            // make progress.
            while (panelState != 2) {
                repaint();
                serviceRepaints();

                try {
                    loaderThread.yield();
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
                loadSpriteAssets();

                // Resource names are built from stageNumber and storyStage; for example, stage 3
                // gives "/l3.pr".
                loadLevel(new StringBuffer().append("/l").append(stageNumber).append(".pr").toString());

                loadObjectData(new StringBuffer().append("l").append(storyStage).append(".pt").toString());

                if (openStore(false)) {
                    closeStore();
                    deleteStore();
                }

                levelInMemory = true;
                markStartTime();

            } else {

                loadSpriteAssets();

                // When no level is loaded yet (levelInMemory is false), it loads one and resumes the saved
                // game if the store opens. Otherwise, the time spent away is added to the start
                // reference.
                if (!levelInMemory) {
                    resetState();
                    loadLevel(new StringBuffer().append("/l").append(stageNumber).append(".pr").toString());

                    if (openStore(false)) {

                        closeStore();

                        loadGame();
                    } else {
                        markStartTime();
                    }

                    loadObjectData(new StringBuffer().append("l").append(storyStage).append(".pt").toString());
                    levelInMemory = true;
                } else {
                    accumulatePauseTime();
                }
            }

            resetTimers();
            // With 99, drawProgressBar computes 99 * 7 / 100 = 6, so all seven cells use the
            // second image frame.
            loadingPercent = 99;

            // Both lists are built before the first game frame is painted.
            buildRenderList();
            updateViewport();

            try {
                loaderThread.sleep(200L);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            enterMenuState();
        } else {
            while (running) {
                try {
                    // Default sleep of 10 ms; some states change it below.
                    byte sleepMs = 10;

                    timers[2] = getElapsedSeconds();

                    tickStart = System.currentTimeMillis();

                    // Bit 3 of menuCursor is a one-shot request: updateState runs once and the bit
                    // is then cleared.
                    if ((menuCursor & 8) == 8) {
                        updateState();

                        menuCursor = (byte) (menuCursor & 0xFFFFFFF7);
                    }

                    switch (gameState) {
                        case 2:

                            updatePlayTick();
                            buildRenderList();
                            updateViewport();
                            break;

                        case 3:

                        case 9:

                        case 19:

                            {
                                // States 3, 9 and 19 animate only while showProgress is false, and
                                // then sleep 40 ms.
                                if (!showProgress) {
                                    updateAnimation();
                                    sleepMs = 40;
                                } else {
                                    sleepMs = 10;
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

                            updateDialogBox();
                            sleepMs = 40;
                            break;

                        case 18:

                            tickDelay();
                            sleepMs = 30;
                            break;

                        case 26:

                            revealDialog(false);
                            sleepMs = 20;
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
                        sleepMs = (byte) Math.max(1L, 94 - (System.currentTimeMillis() - tickStart));

                        if (sleepMs <= 0) {
                            sleepMs = 1;
                        }
                    }

                    // Painting is skipped if running was cleared during this tick.
                    if (running) {
                        repaint();
                        serviceRepaints();
                    }

                    frameTimes[0] = System.currentTimeMillis();

                    try {
                        loopThread.sleep(sleepMs);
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
     * shifted left by the tile's offset from stripOffsets[0][0], so only that tile shows through
     * the clip. It also clears the camera offset held in cameraPos[..][2].
     */
    private static final void drawSprites(Graphics g) {

        short offsetX = cameraPos[0][2];
        short offsetY = cameraPos[1][2];

        if (offsetX != 0 || offsetY != 0) {
            cameraPos[0][2] = 0;
            cameraPos[1][2] = 0;
        }

        g.translate(-cameraPos[0][0], -cameraPos[1][0]);

        for (int c = 0; c < visibleCellCount; c++) {

            int cell = cellIndex[c];

            g.setClip(cellCoords[0][cell], cellCoords[1][cell], 26, 14);

            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the coordinates are the image's
            // top-left corner.
            g.drawImage(spriteImages[0], (cellCoords[0][cell] - stripOffsets[0][0][cellGroundTiles[cell]]),
                    cellCoords[1][cell], 20);
        }

        // Undoing the translation and then the clip leaves the Graphics as callers expect it.
        g.translate(cameraPos[0][0], cameraPos[1][0]);

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the glyph indices in glyphs from element 1 until the end or a negative value; element
     * 0 is not drawn. Each glyph of font set fontSet is clipped to its width and 10 px height,
     * shifted by its offset in the strip, and followed by a 1 px gap.
     */
    private static final void drawText(Graphics g, byte[] glyphs, int x, int y, int fontSet) {
        int c = 1;

        while (c < glyphs.length && glyphs[c] >= 0) {
            g.setClip(x, y, fontWidths[fontSet][glyphs[c]], 10);
            g.drawImage(fontImages[fontSet], (x - fontOffsets[fontSet][0][glyphs[c]]),
                    (y - fontOffsets[fontSet][1][glyphs[c]]), 20);

            x = x + fontWidths[fontSet][glyphs[c]] + 1;
            c++;
        }
    }

    private static final void drawDialogBox(Graphics g) {

        // Subtraction binds tighter than the shift, so the box is centred and then adjusted. For
        // example, screenWidth 176, width 120 and adjustment 0 give x = (176 - 120) >> 1 = 28.
        int x = (screenWidth - meters[0][1] >> 1) + meters[0][2];
        int y = (screenHeight - meters[1][1] >> 1) + meters[1][2];
        int height = 0;

        int savedColor = g.getColor();
        byte menuStartEntryIndex = 0;

        // A negative currentDialogId means no menu is drawn.
        if (currentDialogId < 0) {
            return;
        }

        int n = textLines[currentDialogId].length;

        g.setColor(0);

        g.fillRect(x, y, meters[0][1], meters[1][1]);
        g.setColor(16777215);

        g.drawRect(x, y, meters[0][1], meters[1][1]);

        // Rows are drawn only in states 14 and 26, 12 px apart and inset 3 px across and 6 px
        // down. The row count comes from textLines and the text from wrappedLines, starting at the
        // scroll index.
        if (gameState == 14 || gameState == 26) {

            y = y + 6;
            x = x + 3;

            int rowHeight = 12;

            // Show at most the visible rows, starting from the scroll position
            if (n > dialogVisibleRows) {
                n = dialogVisibleRows;
                menuStartEntryIndex = dialogScroll;
            }

            int line = menuStartEntryIndex;

            for (int row = 0; row < n; row++) {
                drawText(g, wrappedLines[line], x, y + (row * rowHeight), 0);

                line++;
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(savedColor);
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
     * loadingPercent * 7 / 100 show the image shifted 15 px left (its second frame), and the rest show
     * the first frame. For example, loadingPercent 50 gives 3, so cells 0 to 3 use the second frame.
     */
    private static final void drawProgressBar(Graphics g) {
        int x = 28;
        int lastFilled = ((loadingPercent * 7) / 100);

        for (int i = 0; i < 7; i++) {
            int shift = 0;
            if (i <= lastFilled) {
                shift = 15;
            }

            g.setClip(x, 181, 15, 10);
            g.drawImage(iconImages[5], x - shift, 181, 20);
            x = x + 18;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws icon 8 from hudStripImages[0] at (8, 6), then scoreValue as three digits from
     * hudStripImages[1], placed after the icon and 2 px lower, hundreds first. Each digit advances
     * x by its own width. For example, scoreValue 1234 shows 2, 3 and 4, since the hundreds digit is
     * taken mod 10.
     */
    private static final void drawHud(Graphics g) {
        int digitCount = 3;
        int x = 8;
        int y = 6;

        if (bufferState > 0) {
            // Redraw into the off-screen buffer once, then reuse it
            if (bufferState == 1) {
                bufferState = 0;

                // Setting bufferState to 0 for the nested call makes it draw directly into the buffer
                // instead of recursing again.
                drawHud(bufferGraphics);

                bufferState = 1;
            }

            g.drawImage(bufferImage, 0, 0, 20);
        } else {
            g.setClip(x, y, hudGlyphSizes[0][8], hudGlyphSizes[1][8]);
            g.drawImage(hudStripImages[0], x - hudGlyphOffsets[0][8], y, 20);

            x = x + (4 + hudGlyphSizes[0][8]);

            y = y + 2;

            for (int i = 0, divisor = 100; i < digitCount; i++) {
                int digit = (scoreValue / divisor) % 10;

                g.setClip(x, y, hudGlyphSizes[2][digit], hudGlyphSizes[3][digit]);

                g.drawImage(hudStripImages[1], x - hudGlyphOffsets[2][digit], y, 20);

                x = x + hudGlyphSizes[2][digit];
                divisor /= 10;
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * For each unit slot in healthBarUnits, draws the unit kind's icon at x 160 and a 40 px bar 45 px
     * to its left and 5 px lower. The bar is blue for the health share, red for the rest, with a
     * black outline. Rows are 3 px plus the icon height apart. For example, health 15 with a
     * maxHealth of 20 gives 30 px of blue and 10 px of red.
     */
    private static final void drawStatsBars(Graphics g) {
        int x = 0;
        int y = 0;

        int barWidth = 40;

        int savedColor = g.getColor();

        if (bufferState > 0) {
            // Redraw into the off-screen buffer once, then reuse it
            if (bufferState == 1) {
                bufferState = 0;

                drawStatsBars(bufferGraphics);

                bufferState = 1;
            }

            g.drawImage(bufferImage, 0, 0, 20);
        } else {
            for (int row = 0; row < healthBarUnits.length && healthBarUnits[row] >= 0; row++) {
                int kind = entityKind[entitySlots[healthBarUnits[row]]];
                int healthWidth = (unitHealth[healthBarUnits[row]] * barWidth / maxHealth[kind]);

                x = 160;
                y = ((row * (3 + hudGlyphSizes[1][kind])) + 2);

                g.setClip(x, y, hudGlyphSizes[0][kind], hudGlyphSizes[1][kind]);
                g.drawImage(hudStripImages[0], x - hudGlyphOffsets[0][kind], y, 20);

                x -= 45;
                y += 5;

                // The clip is reset before the bars are filled so they are not cut to the icon's
                // area.
                g.setClip(0, 0, screenWidth, screenHeight);

                g.setColor(255);
                g.fillRect(x, y, healthWidth, 3);

                g.setColor(16711680);
                g.fillRect(x + healthWidth, y, barWidth - healthWidth, 3);

                g.setColor(0);
                g.drawRect(x, y, barWidth, 3);
            }

            g.setColor(savedColor);
        }
    }

  /*
   * Builds each frame of the game's canvas from static state that is filled in elsewhere. paint
   * tests bits of gameState to choose what to draw: the world of objects under a camera, a menu, and
   * a stack of framed layers (background, scrolling list, title, animated border and panels).
   * Several painters cache their output in an off-screen image, driven by a three-valued flag: 1
   * requests a render into the cache, 0 is set during that render so the recursive call draws
   * directly, and 2 means the cached image is simply blitted. Composed sprites are built pixel by
   * pixel into an ARGB array from palette-indexed parts, then drawn with drawRGB after clipping
   * against the camera. Every painter restores the full-screen clip before returning.
   */
  /*
   * All fields are static, so every instance paints the same shared data; paint is the entry point
   * into the drawing routines shown here.
   */
 /**
  * The panel sits at region 1 when gameState is 33 and at region 3 otherwise, and the cursor row
  * comes from menuCursor, e.g. state 33 with menuCursor 1 gives 1*18+3 = 21 pixels below the first
  * text line.
  */
 private static final void drawInfoPanel(Graphics graphics) {
  int _cursorOffset = (gameState == 33 ? menuCursor : (1-menuCursor)) * 18 + 3;
  int _x = gameState == 33 ? panelLayout[0][1] : panelLayout[0][3];
  int _y = gameState == 33 ? panelLayout[1][1] : panelLayout[1][3];
  // 1: render once into the cached panel image, 2: the cached image is current
  if (panelState > 0) {
   if (panelState == 1) {
    panelState = 0;
    panelGraphics.setClip(0, 0, 116, 105);
    panelGraphics.drawImage(iconImages[0x03], 0, 0, 20);
    // Shifting by the panel origin makes the recursive direct draw land at 0,0 in the 116x105
    // panel image.
    panelGraphics.translate(-_x, -_y);
    drawInfoPanel(panelGraphics);
    panelGraphics.translate(_x, _y);
    panelState = 2;
   }
   graphics.drawImage(panelImage, _x, _y, 20);
  } else {
   graphics.setClip(_x, _y, panelLayout[0][2], panelLayout[1][2]);
   graphics.drawImage(iconImages[0x03], _x, _y, 20);
   _x += 5;
   _y += 0x23;
   int _cursorY = _cursorOffset + _y;
   // The 6x6 clip shows only the icon's slice of iconImages[5]; drawing the sheet 30 pixels to the left
   // brings that slice under the window.
   graphics.setClip(_x, _cursorY, 6, 6);
   graphics.drawImage(iconImages[0x05], _x-0x1e, _cursorY, 20);
   _x += 0x0d;
   drawText(graphics, promptTexts[0], _x, _y, 1);
   _y += 0x12;
   drawText(graphics, promptTexts[1], _x, _y, 1);
   graphics.setClip(0, 0, screenWidth, screenHeight);
  }
 }

 /**
  * Always uses region 3 as the cache origin; in direct mode it lists three entries, then the last
  * menuItems entry centred below them.
  */
 private static final void drawMenuList(Graphics graphics) {
  int _entry = 0;
  int _cursorRow = 0;
  int _y = 0;
  int _cnt = 0;
  int _savedColor = graphics.getColor();
  int _vertSpacing = 15;
   int _choiceRow = 1 - menuCursor;
  if (panelState > 0) {
   if (panelState == 1) {
    panelState = 0;
    panelGraphics.setClip(0, 0, 116, 105);
    panelGraphics.drawImage(iconImages[0x03], 0, 0, 20);
    panelGraphics.translate(-panelLayout[0][3], -panelLayout[1][3]);
    drawMenuList(panelGraphics);
    panelGraphics.translate(panelLayout[0][3], panelLayout[1][3]);
    panelState = 2;
   }
   graphics.drawImage(panelImage, panelLayout[0][3], panelLayout[1][3], 20);
  } else {
   graphics.setClip(panelLayout[0][1], panelLayout[1][1], panelLayout[0][2], panelLayout[1][2]);
   graphics.drawImage(iconImages[0x03], panelLayout[0][3], panelLayout[1][3], 20);
   _vertSpacing = 15;
   // roundResult selects which group of entries is listed and where the cursor sits
   if (roundResult == 1) {
    // roundResult 1 lists entries 3 to 5 with the cursor fixed on row 2; roundResult -1 lists entries 0 to 2
    // with the cursor on row 1 + (1 - menuCursor); any other value lists nothing and draws only
    // the last entry at y 0.
    _y = panelLayout[1][3] + 15;
    _entry = 3;
    _cnt = 3;
    _cursorRow = 2;
   } else if (roundResult == -1) {
    _y = panelLayout[1][3] + 20;
    _entry = 0;
    _cnt = 3;
    _cursorRow = _choiceRow + 1;
   }
   for (int _i = 0; _i < _cnt; _i++, _entry++) {
    int _textX = 0;
    if (_i > 0) {
     if (roundResult == 1) {
      _textX = panelLayout[0][1] + ((panelLayout[0][2] - (menuItems[_entry][0] & 0xff)) >> 1);
     } else {
      _textX = panelLayout[0][1] + 18;
     }
    } else {
     _textX = panelLayout[0][1] + (panelLayout[0][2] - (menuItems[_entry][0] & 0xff) >> 1);
    }
    drawText(graphics, menuItems[_entry], _textX, _y, 1);
    if (_cursorRow == _i) {
     _textX -= 15;
     graphics.setClip(_textX, _y + 2, 6, 6);
     graphics.drawImage(iconImages[0x05], _textX - 30, _y + 2, 20);
    }
    // Per-row extra spacing added to the base 15, giving each roundResult mode its own uneven row gaps.
    switch (_i) {
     case 0:
      if (roundResult == 1) {
       _y += 6;
      } else if (roundResult == -1) {
       _y += 8;
      }
      break;
     case 1:
      if (roundResult == 1) {
       _y += 11;
      } else if (roundResult == -1) {
       _y -= 2;
      }
      break;
     case 2:
      if (roundResult == 1) {
	   _y += 3;
	  } else if (roundResult == -1) {
       _y += 5;
      }
      break;
     default:
      break;
    }
    _y += _vertSpacing;
   }
   int _textX = panelLayout[0][1] + (panelLayout[0][2] - (menuItems[menuItems.length-1][0] & 0xff) >> 1);
   drawText(graphics, menuItems[menuItems.length-1], _textX, _y, 1);
   graphics.setClip(0, 0, screenWidth, screenHeight);
   graphics.setColor(_savedColor);
  }
 }

 /**
  * Draws eight entries of helpLines[0] starting at helpTopLine, beside a 112-pixel track whose 7-pixel
  * notch moves down by helpTopLine steps. _listTop is the list's top y, e.g.
  * (208 - 112 >> 1) - 3 = 45 on a 208-pixel-high screen.
  */
 private static final void drawSideBar(Graphics graphics) {
  int _trackColor = 0x323231;
  int _notchColor = 0x786350;
   int _vertSpacing = 14;
  int _numItems = 8;
  int _listTop = (screenHeight - (_vertSpacing * _numItems) >> 1) - 3;
  int _x = (screenWidth - 112 >> 1) - 2;
  int _trackH = 112;
  int _trackX = _x + _trackH + 5;
   int _notchStep = 7;
  int _savedColor;
   int _y;
  if (bufferState > 0) {
   if (bufferState == 1) {
    bufferState = 0;
    drawSideBar(bufferGraphics);
    // Leaves the flag at 2, so later calls only blit bufferImage until another part sets it back
    // to 1.
    bufferState = 2;
   }
   graphics.drawImage(bufferImage, 0, 0, 20);
  } else {
   _savedColor = graphics.getColor();
   graphics.setColor(0x00);
   graphics.fillRect(0, 0, screenWidth, screenHeight);
   graphics.drawImage(iconImages[0x09], 18, 50, 20);
   graphics.setColor(_trackColor);
   graphics.fillRect(_trackX, _listTop - 2, 4, _trackH);
   graphics.setColor(_notchColor);
   // The notch stays inside the track only while helpTopLine * 7 + 7 <= 112, i.e. helpTopLine up to 15.
   graphics.fillRect(_trackX, _listTop + helpTopLine * _notchStep - 2, 4, _notchStep);
   graphics.setColor(_savedColor);
   int _entry = helpTopLine;
   int _row = 0;
   _y = _listTop;
   for (_row = 0; _row < _numItems; ++_row, ++_entry) {
    // entry 17 is drawn centred
    if (_entry == 17) {
     _x += (_trackH - (helpLines[0][_entry][0] & 0xff) >> 1) - 4;
    }
    drawText(graphics, helpLines[0][_entry], _x, _y + _row * _vertSpacing, 0);
    if (_entry == 17) {
     _x = ((screenWidth - _trackH) >> 1) - 2;
    }
   }
   // Top and bottom strips are drawn last through clips so they overlap the list's ends.
   graphics.setClip(0, 0, screenWidth, panelLayout[0][6]);
   graphics.drawImage(iconImages[0x00], 0, 0, 20);
   graphics.setClip(0, screenHeight - panelLayout[0][6], screenWidth, panelLayout[0][6]);
   graphics.drawImage(iconImages[0x08], 0, 162, 20);
   graphics.setClip(0, 0, screenWidth, screenHeight);
  }
 }

 /**
  * Clears to black, centres iconImages[4] horizontally at y 50 and adds the top and bottom strips.
  */
 private static final void drawTitle(Graphics graphics) {
  int _savedColor = 0;
  int _y = 50;
  _savedColor = graphics.getColor();
  graphics.setColor(0x00);
  graphics.fillRect(0, 0, screenWidth, screenHeight);
  graphics.setColor(_savedColor);
  graphics.drawImage(iconImages[0x04], screenWidth - iconImages[0x04].getWidth() >> 1, _y, 20);
  graphics.setClip(0, 0, screenWidth, panelLayout[0][0x06]);
  graphics.drawImage(iconImages[0x00], 0, 0, 20);
  graphics.setClip(0, screenHeight - panelLayout[0][0x06], screenWidth, panelLayout[0][0x06]);
  graphics.drawImage(iconImages[0x08], 0, 162, 20);
  graphics.setClip(0, 0, screenWidth, screenHeight);
 }

 /**
  * Rows are 21 pixels high; state 57 highlights row 0 in region 1, and other states highlight row
  * menuCursor in region 3.
  */
 private static final void drawSlider(Graphics graphics) {
  int _size = 0;
  int _rowTop = -1;
  int _diff = -1;
  int _region = 0;
  int _row = 0;
  if (gameState == 57) {
   _region = 1;
   _row = 0;
  } else {
   _region = 3;
   _row = menuCursor;
  }
  if (panelState > 0) {
   if (panelState == 1) {
    // Unlike the other cached panels, no recursion is used, so panelState is not cleared first; the
    // pieces are drawn straight into the panel image.
    panelGraphics.setClip(0, 0, 116, 105);
    panelGraphics.drawImage(iconImages[0x03], 0, 0, 20);
    panelGraphics.drawImage(iconImages[0x01], 0, 0, 20);
    panelGraphics.setClip(0, 21 * _row, panelLayout[0][2], 21);
    panelGraphics.drawImage(iconImages[0x02], 0, 0, 20);
    panelState = 2;
   }
   graphics.drawImage(panelImage, panelLayout[0][_region], panelLayout[1][_region], 20);
  } else {
   graphics.setClip(panelLayout[0][1], panelLayout[1][1], panelLayout[0][2], panelLayout[1][2]);
   graphics.drawImage(iconImages[0x03], panelLayout[0][_region], panelLayout[1][_region], 20);
   graphics.drawImage(iconImages[0x01], panelLayout[0][_region], panelLayout[1][_region], 20);
   // highlighted row, cut off at the top of the panel
   _rowTop = panelLayout[1][_region] + 21 * _row;
   // If the row starts above the panel clip top, it is trimmed by the overshoot, e.g. a row 5
   // pixels above gives _diff -5 and a 16-pixel slice; nothing is drawn once the whole row is
   // above.
   _diff = _rowTop - panelLayout[1][1];
   if (_diff <= 0) {
    _rowTop = panelLayout[1][1];
    _size = 21 + _diff;
   } else {
    _size = 21;
   }
   if (_rowTop + _size > panelLayout[1][1]) {
    graphics.setClip(panelLayout[0][3], _rowTop, panelLayout[0][2], _size);
    graphics.drawImage(iconImages[0x02], panelLayout[0][_region], panelLayout[1][_region], 20);
   }
   graphics.setClip(0, 0, screenWidth, screenHeight);
  }
 }

 /**
  * Paints back to front: background (flashImage takes the place of background when set), side
  * list, title, then the framed section, so later layers cover earlier ones.
  */
 private static final void drawLayers(Graphics graphics) {
  int _height = 0;
  int _width = 0;
  if ((layerFlags & 0x01) == 0x01) {
   if (flashImage != null) {
    graphics.drawImage(flashImage, 0, 0, 20);
   } else {
    graphics.drawImage(background, 0, 0, 20);
   }
  }
  if ((layerFlags & 0x04) == 0x04) {
   drawSideBar(graphics);
  }
  if ((layerFlags & 0x08) == 0x08) {
   drawTitle(graphics);
  }
  if ((layerFlags & 0x02) == 0x02) {
   if ((animPhase & 0x10) == 0x10) {
    _width = 0;
    _height = 0;
    int _currentColor = 0;
    int _thickness = 0;
    int _x = 0;
    int _y = 0;
    _currentColor = graphics.getColor();
    graphics.setColor(0x00);
    _x = panelLayout[0][0x05] - 3;
    _y = panelLayout[1][0x05] - 3;
    _width = screenWidth - (panelLayout[0][0x05] << 1) + 6;
    _height = 3;
    // When the top line would sit above y 12, the adjustment makes it start at 12 with height _y -
    // 9, so it still ends at panelLayout[1][5]; a height of 0 or less skips it.
    if (_y < 0x0c) {
     _height = _y - 0x09;
     _y = 0x03 - _height + _y;
    }
    graphics.setClip(0, 0, screenWidth, panelLayout[1][0x05]);
    graphics.drawImage(iconImages[0x00], 0, 0, 20);
    if (_height > 0) {
     graphics.fillRect(_x, _y, _width, _height);
    }
    _y = screenHeight - panelLayout[1][0x05];
    _thickness = 0x03;
    graphics.setClip(0, _y, screenWidth, panelLayout[1][0x05]);
    graphics.drawImage(iconImages[0x08], 0, 162, 20);
    // The bottom inner line is drawn only when the bottom strip does not reach the screen's lower
    // edge.
    if (_y + panelLayout[0][0x06] < screenHeight) {
     graphics.fillRect(_x, _y, _width, _thickness);
    }
    // Each side column has a 3-pixel black line on its inner edge: at panelLayout[0][5] - 3 on the left
    // and at screenWidth - panelLayout[0][5] on the right.
    _width = panelLayout[0][0x05] - 3;
    _x = panelLayout[1][0x05];
    _y = 0x03;
    int _sdHeight = screenHeight - (panelLayout[1][0x05] << 1) + 3;
    graphics.setClip(0, _x, panelLayout[0][0x05], screenHeight);
    graphics.drawImage(iconImages[0x00], 0, 0, 20);
    graphics.drawImage(iconImages[0x06], 0, 57, 20);
    graphics.drawImage(iconImages[0x08], 0, 162, 20);
    graphics.fillRect(_width, _x, _y, _sdHeight);
    _x = screenWidth - panelLayout[0][0x05];
    graphics.setClip(_x, panelLayout[1][0x05], panelLayout[0][0x05], screenHeight);
    graphics.drawImage(iconImages[0x00], 0, 0, 20);
    graphics.drawImage(iconImages[0x07], 0x92, 57, 20);
    graphics.drawImage(iconImages[0x08], 0, 162, 20);
    graphics.fillRect(_x, panelLayout[1][0x05], _y, _sdHeight);
    graphics.setColor(_currentColor);
   } else if ((animPhase & 0x20) == 0x20) {
    // The strips are drawn shifted by panelLayout[1][6] - panelLayout[0][6] pixels toward the screen centre.
    graphics.setClip(0, 0, screenWidth, panelLayout[1][6]);
    graphics.drawImage(iconImages[0x00], 0, panelLayout[1][6] - panelLayout[0][0x06], 20);
    graphics.setClip(0, screenHeight - panelLayout[1][6], screenWidth, panelLayout[1][6]);
    graphics.drawImage(iconImages[0x08], 0, panelLayout[0][0x06] - panelLayout[1][6] + 162, 20);
   } else {
    // The panels come before the frame images, so the frame covers their edges.
    if ((layerFlags & 0x40) == 0x40) {
     drawInfoPanel(graphics);
    }
    if ((layerFlags & 0x10) == 0x10) {
     drawSlider(graphics);
    }
    if ((layerFlags & 0x20) == 0x20) {
     drawMenuList(graphics);
    }
    graphics.drawImage(iconImages[0x00], 0, 0, 20);
    graphics.drawImage(iconImages[0x06], 0, 57, 20);
    graphics.drawImage(iconImages[0x07], 0x92, 57, 20);
    graphics.drawImage(iconImages[0x08], 0, 162, 20);
   }
   graphics.setClip(0, 0, screenWidth, screenHeight);
  }
 }

 // Composes a 30x37 sprite from a back part and a front part into an ARGB buffer and draws it.
 private static final void drawSprite(Graphics graphics, int _entry) {
  // Only 36 of the 37 buffer rows are drawn, since _height is decremented before the draw.
  int _kind = renderKinds[0][_entry] - 11;
  int _width = 30;
  int _height = 37;
  int[] _rgb = new int[_width * _height];
  int _part = 0;
  int _index = 0;
  int _offset = 0;
  int _len = 0;
  byte _partW = 0;
  int _x = 0;
  int _y = 0;
  int _drawX = 0;
  int _drawY = 0;
  _height--;
  // back part, copied without transparency
  if (spriteParts[_kind][1][renderKinds[1][_entry]] != -1) {
   _part = spriteParts[_kind][1][renderKinds[1][_entry]];
   _index = stripOffsets[renderKinds[2][_entry]][1][_part] * pixelStride[_kind]
     + stripOffsets[renderKinds[2][_entry]][0][_part];
   _offset = backPartRow[_kind] * _width + (spriteParts[_kind][3][renderKinds[1][_entry]] & 0x0f);
   _partW = spritePartSizes[_kind][0][_part];
   _len = spritePartSizes[_kind][0][_part] * spritePartSizes[_kind][1][_part];
   if ((spriteParts[_kind][2][renderKinds[1][_entry]] & 0x01) == 0x01) {
    // mirrored: each source row is read right to left
    _x = _partW - 1;
    _y = 0;
    for (int _i = 0; _i < _len; _i++) {
     _rgb[_offset + _y] = palettes[0][spritePixels[_kind][_index + _x] & 0xff];
     _x--;
     _y++;
     if (_x < 0) {
      _x = _partW - 1;
      _y = 0;
      _index += pixelStride[_kind];
      _offset += _width;
     }
    }
   } else {
    _x = 0;
    for (int _i = 0; _i < _len; _i++) {
     _rgb[_offset + _x] = palettes[0][spritePixels[_kind][_index + _x] & 0xff];
     if (++_x == _partW) {
      _x = 0;
      _index += pixelStride[_kind];
      _offset += _width;
     }
    }
   }
  }
  // front part, only fully opaque pixels are copied
  _part = spriteParts[_kind][0][renderKinds[1][_entry]];
  _index = stripOffsets[renderKinds[2][_entry]][1][_part] * pixelStride[_kind]
    + stripOffsets[renderKinds[2][_entry]][0][_part];
  // The front part always starts at buffer row 0, shifted right by the high nibble of the packed
  // offsets.
  _offset = spriteParts[_kind][3][renderKinds[1][_entry]] >> 4 & 0x0f;
  _partW = spritePartSizes[_kind][0][_part];
  _len = spritePartSizes[_kind][0][_part] * spritePartSizes[_kind][1][_part];
  if ((spriteParts[_kind][2][renderKinds[1][_entry]] & 0x02) == 0x02) {
   _x = _partW - 1;
   _y = 0;
   for (int _i = 0; _i < _len; _i++) {
    int _color = palettes[0][spritePixels[_kind][_index + _x] & 0xff];
    // Pixels whose alpha is not 0xff are skipped, so the back part shows through them.
    if ((_color & 0xff000000) == 0xff000000) {
     _rgb[_offset + _y] = _color;
    }
    _x--;
    _y++;
    if (_x < 0) {
     _x = _partW - 1;
     _y = 0;
     _index += pixelStride[_kind];
     _offset += _width;
    }
   }
  } else {
   _x = 0;
   for (int _i = 0; _i < _len; _i++) {
    int _color = palettes[0][spritePixels[_kind][_index + _x] & 0xff];
    if ((_color & 0xff000000) == 0xff000000) {
     _rgb[_offset + _x] = _color;
    }
    if (++_x == _partW) {
     _x = 0;
     _index += pixelStride[_kind];
     _offset += _width;
    }
   }
  }
  // clip the buffer against the camera's left and top edges
  _offset = 0;
   // _index keeps the full width 30 as the drawRGB scan length while _width shrinks to the visible
   // width.
   _index = _width;
  _x = renderPos[0][_entry] - cameraPos[0][0];
  _y = renderPos[0x01][_entry] - cameraPos[0x01][0];
  // Only left and top edges are trimmed here, e.g. x -10 skips 10 columns and leaves width 20, and
  // y -5 skips 150 array entries and 31 rows; the right and bottom edges are left to the Graphics
  // clip.
  if (_x < 0) {
   _offset = -_x;
   _width += _x;
   if (_width < 0) {
    _offset += _width;
    _width = 0;
   }
   _x = 0;
  }
  if (_y < 0) {
   _offset += -(_y * _index);
   _height += _y;
   if (_height < 0) {
    _offset += _height * _index;
    _height = 0;
   }
   _y = 0;
  }
  // Converts back to world coordinates because the caller has already translated by the camera.
  _drawX = _x + cameraPos[0][0];
  _drawY = _y + cameraPos[0x01][0];
  graphics.setClip(_drawX, _drawY, _width, _height);
   graphics.drawRGB(_rgb, _offset, _index, _drawX, _drawY, _width, _height, true);
  _rgb = null;
 }

 private static final void drawWorld(Graphics graphics) {
  int _entry = 0;
  // The cached render leaves the flag at 1; paint then moves it to 2 at the end of the frame, so
  // later frames only blit bufferImage.
  if (bufferState > 0) {
   if (bufferState == 1) {
    bufferState = 0;
    drawWorld(bufferGraphics);
    bufferState = 1;
   }
   graphics.drawImage(bufferImage, 0, 0, 20);
  } else {
   drawSprites(graphics);
   // Objects are drawn in world coordinates after drawSprites, each inside its own try so one
   // failing object does not stop the rest.
   graphics.translate(-cameraPos[0][0], -cameraPos[0x01][0]);
   for (_entry = 0; _entry < objectCount; ++_entry) {
    try {
     // types above 10 are composed sprites, the rest are plain images
     if (renderKinds[0][_entry] > 10) {
      drawSprite(graphics, _entry);
     } else {
      // The clip is set before translating, so it stays on the object's position while the spriteImages
      // image is shifted to bring the frame's area under it.
      graphics.setClip(renderPos[0][_entry], renderPos[0x01][_entry], spriteSizes[0][renderExtras[_entry]], spriteSizes[0x01][renderExtras[_entry]]);
      graphics.translate(-stripOffsets[renderKinds[2][_entry]][0][renderKinds[1][_entry]],
        -stripOffsets[renderKinds[2][_entry]][0x01][renderKinds[1][_entry]]);
      graphics.drawImage(spriteImages[renderKinds[0][_entry]], renderPos[0][_entry], renderPos[0x01][_entry], 20);
      graphics.translate(stripOffsets[renderKinds[2][_entry]][0][renderKinds[1][_entry]],
        stripOffsets[renderKinds[2][_entry]][0x01][renderKinds[1][_entry]]);
     }
    } catch (Exception _e) {
     _e.printStackTrace();
    }
   }
   graphics.translate(cameraPos[0][0], cameraPos[0x01][0]);
   graphics.setClip(0, 0, screenWidth, screenHeight);
  }
 }

 /**
  * Draws world, stats and HUD, then the menu, then layers and progress, in that order so later
  * parts are painted on top; state 5 also has bit 0x01 and adds drawFrameBuffer.
  */
 public final void paint(Graphics g) {
  if ((gameState & 0x02) == 0x02) {
   drawWorld(g);
   if (showStats)
    drawStatsBars(g);
   if (showHud)
    drawHud(g);
  }
  if ((gameState & 0x08) == 0x08) {
   drawDialogBox(g);
  }
  if ((gameState & 0x01) == 0x01) {
   drawLayers(g);

   if (showProgress)
    drawProgressBar(g);

   if (gameState == 0x05) {
    drawFrameBuffer(g);
   }
  }
  // Completes drawWorld's cache cycle: a render requested this frame becomes the cached image for
  // the next frames.
  if (bufferState == 1)
   bufferState = 2;
 }

  /*
   * Game canvas that keeps all state in static fields and runs one loop thread. Key handlers change
   * only the input fields, and each state's update method acts on them.
   */
 	/**
 	 * Moves entry index by one step in one of eight directions, counting from 0 (down) round
 	 * through left (2), up (4) and right (6). Any other value leaves the position unchanged. For
 	 * example, direction 3 with steps 2 and 1 subtracts 2 from x and 1 from y.
 	 */
 	private static final void shiftPosition(short[][] positions, int stepX, int stepY, int direction, int index)
 	{
 		int dx = 0;
 		int dy = 0;

		switch(direction)
		{
		case 0:
			dy = stepY;
			break;
		case 1:
			dx = -stepX;
			dy = stepY;
			break;
		case 2:
			dx = -stepX;
			break;
		case 3:
			dx = -stepX;
			dy = -stepY;
			break;
		case 4:
			dy = -stepY;
			break;
		case 5:
			dx = stepX;
			dy = -stepY;
			break;
		case 6:
			dx = stepX;
			break;
		case 7:
			dx = stepX;
			dy = stepY;
			break;
		}

		positions[0][index] += dx;
		positions[1][index] += dy;
	}

	/**
	 * Clears every held key, so a key released while the canvas was hidden does not stay held.
	 */
	public final void hideNotify()
	{
		keyMask = 0;
	}

	/**
	 * helpTopLine is the top row of an eight-row window over helpLines[0]. For a list of 10 entries
	 * it stops at 2 (10 - 8).
	 */
	private final void scrollHelp(int keyCode)
	{
		switch(keyCode)
		{
		case -2:
		case 56:
			if(helpTopLine + 8 < helpLines[0].length)
				helpTopLine++;
			break;
		case -1:
		case 50:
			if(helpTopLine > 0)
				helpTopLine--;
			break;
		// Bit 8 of menuCursor marks the current choice as confirmed. The other bits keep the
		// selected option.
		case -5:
		case -6:
		case 53:
			menuCursor |= 8;
			break;
		}
	}

	private final void handleSelectKey(int keyCode)
	{
		switch(keyCode)
		{
		case -7:
		case -5:
		case -6:
		case 53:
			menuCursor |= 8;
			break;
		}
	}

	/**
	 * Scrolls a window of dialogVisibleRows rows. dialogScroll stops at textLines[currentDialogId].length -
	 * dialogVisibleRows.
	 */
	private final void scrollDialog(int keyCode)
	{
		switch(keyCode)
		{
		case -2:
		case 56:
			if(dialogScroll + dialogVisibleRows < textLines[currentDialogId].length)
				dialogScroll++;
			break;
		case -1:
		case 50:
			if(dialogScroll > 0)
				dialogScroll--;
			break;
		case -7:
		case -5:
		case -6:
		case 53:
			menuCursor |= 8;
			break;
		}
	}

	/**
	 * Flips between options 0 and 1 only while roundResult is -1. Otherwise only confirming
	 * has any effect.
	 */
	private final void toggleOption(int keyCode)
	{
		switch(keyCode)
		{
		case -2:
		case 56:
			if(roundResult == -1)
				menuCursor = (byte) (1 - menuCursor);
			break;
		case -1:
		case 50:
			if(roundResult == -1)
				menuCursor = (byte) (1 - menuCursor);
			break;
		case -5:
		case -6:
		case 53:
			menuCursor |= 8;
			break;
		}
	}

	/**
	 * Once bit 8 is set, keys are ignored until the caller clears menuCursor.
	 */
	private final void cycleOption(int keyCode, int optionCount)
	{
		if((menuCursor & 8) == 0)
		{
			switch(keyCode)
			{
			case -2:
			case 56:
				menuCursor = (byte) ((menuCursor + 1) % optionCount);
				break;
			case -1:
			case 50:
				// Wraps downward, so with 5 options, pressing up from 0 gives 4.
				if(--menuCursor < 0)
					menuCursor += optionCount;
				break;
			case -5:
			case -6:
			case 53:
				menuCursor |= 8;
				break;
			}
		}
	}

	/**
	 * keyMask bits 0-4 are up, down, left, right and fire, and bit 6 is key -7. Bits 10-11 hold
	 * the number of set bits in 0-9, recounted after every change.
	 */
	private final void setKeyBit(int keyCode, boolean pressed)
	{
		int keyBit = 0;
		int heldCount = 0;

		switch(keyCode)
		{
		case -7:
			keyBit = 64;
			break;
		// Confirms only and sets no bit in keyMask.
		case -6:
			menuCursor |= 8;
			break;
		case -5:
		case 53:
			keyBit = 16;
			break;
		case -4:
		case 54:
			keyBit = 8;
			break;
		case -3:
		case 52:
			keyBit = 4;
			break;
		case -2:
		case 56:
			keyBit = 2;
			break;
		case -1:
		case 50:
			keyBit = 1;
			break;
		}
		// Keys are ignored while the active actor's mode is 128 or more.
		if(entityModes[playerIndex] < 128)
		{
			if(pressed)
			{
				// bits 10-11 hold the number of keys currently held
				if(((keyMask >> 10) & 3) < 2)
				{
					// A third simultaneous key is dropped, so the count never exceeds 2 and always
					// fits in two bits. For example, up and left give 0x005, then count 2 makes it
					// 0x805.
					keyMask |= keyBit;
				}
			}
			else
			{
				keyMask &= ~keyBit;
			}
			for(int bit = 0; bit < 10; bit++)
			{
				heldCount += keyMask >> bit & 1;
			}
			keyMask &= ~0xC00;
			keyMask |= heldCount << 10;
		}
	}

	public final void keyPressed(int keyCode)
	{
		switch(gameState)
		{
		case 1:
		case 49:
			// State 1 offers five options and state 49 offers two.
			cycleOption(keyCode, gameState == 1 ? 5 : 2);
			break;
		case 2:
			setKeyBit(keyCode, true);
			break;
		case 13:
			scrollHelp(keyCode);
			break;
		case 14:
			scrollDialog(keyCode);
			break;
		case 17:
			toggleOption(keyCode);
			break;
		case 26:
			handleSelectKey(keyCode);
			break;
		}
	}

	public final void keyReleased(int keyCode)
	{
		if(gameState == 2)
		{
			setKeyBit(keyCode, false);
		}
	}

	/**
	 * Repeats act as fresh presses, so a held key keeps stepping menus. In state 2 it only sets
	 * the same bit again.
	 */
	public final void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
	}

	private static final void startLoading()
	{
 		panelState = 1;
		gameState = 29;
		showProgress = true;
		loadingPercent = 0;
		loaderThread = new Thread(instance);
		loaderThread.start();
	}

	private static final void enterMenuState()
	{
 		animPhase = 1;
		gameState = 3;
		showProgress = false;
	}

	private final void updateState()
	{
		switch(gameState)
		{
		case 1:
			// The low three bits select the option, leaving out the confirm bit.
			switch(menuCursor & 7)
			{
			case 0:
				// If a save exists, this option continues from it. Otherwise it starts a new load.
				if(openStore(false))
				{
					closeStore();
					initPromptTexts();
					gameState = 33;
					layerFlags |= 0x40;

					break;
				}
				startLoading();
				break;
			case 1:
				startLoading();
				break;
			case 2:
			case 3:
				gameState = 9;
				animPhase = 1;

				if((menuCursor & 7) == 2)
				{
					layerFlags |= 4;
					helpTopLine = 0;
					loadIntroImage();
				}
				else
				{
					layerFlags |= 8;
					loadCreditsImage();
				}
				bufferState = 1;
				break;
			case 4:
				PrisonMIDlet.getInstance().shutdown();
				break;
			}
			break;
		case 2:
			bufferState = 1;
			repaint();
			serviceRepaints();
			releaseTables();
			System.gc();
			saveGame();
			loadMenuImages();
			loadHudImages();
			loadHelpLines();
			markPauseTime();
			panelState = 1;
			keyMask = 0;
			animPhase = 34;
			// Turns state 2 into 3.
			gameState |= 1;
			layerFlags = 18;
			break;
		case 13:
			bufferState = 1;
			animPhase = 18;
			gameState = 9;
			layerFlags |= 2;
			break;
		case 14:
			animPhase = 2;
			gameState = 10;
			break;
		case 17:
			switch(menuCursor & 7)
			{
			case 0:
 				if(openStore(false))
 				{
 					closeStore();
 					deleteStore();
 				}
				layerFlags = 50;
				gameState = 57;
 				break;
			case 1:
 				if(roundResult == 1)
 				{
 					layerFlags = 50;
					gameState = 57;
 					break;
 				}
				startLoading();
				break;
			}
			break;
		case 26:
			revealDialog(true);
			break;
		case 49:
			startLoading();
			break;
		}
		System.gc();
	}

	private static final void updateTransition()
	{
		// Lowers panelLayout[1][3] by 5 per call until it reaches panelLayout[0][4]. Then both bar
		// pairs are restored from column 1.
		if(panelLayout[1][3] > panelLayout[0][4])
		{
			panelLayout[1][3] -= 5;
		}
		else
		{
			panelLayout[0][3] = panelLayout[0][1];
			panelLayout[1][3] = panelLayout[1][1];
			// Only state 57 deletes the save and returns to the title state 1. Any other state
			// goes to state 49.
			if(gameState == 57)
			{
				deleteStore();
				levelInMemory = false;
				menuCursor = 0;
				gameState = 1;
				layerFlags = 18;
			}
			else
			{
				gameState = 49;
				layerFlags = 66;
				menuCursor = 1;
			}
		}
	}

	private static final void updateFade()
	{
		// The time elapsed between the two stored readings is subtracted from the delay, and the
		// delay is clamped at zero.
		int elapsed = timers[2] - timers[1];

		if(delayTicks > 0)
		{
			if(elapsed > 0)
			{
				delayTicks -= elapsed;
				if(delayTicks <= 0)
				{
					delayTicks = 0;
				}
			}
		}
		else if(layerFlags == 1)
		{
			// Fades in over frames 0-15, then loads the scene once.
			fadeFrame++;
			if(fadeFrame > 15)
			{
				fadeFrame = 15;
				clearLogoImage();
				createMainBuffer();
				initTables();
				loadResources();
				loadHelpLines();
				layerFlags = 18;
				if(openStore(false))
				{
					closeStore();
					// Preselects option 1 when a save exists, and option 0 otherwise.
					menuCursor = 1;
				}
				else
				{
					menuCursor = 0;
				}
			}
			for(int i = 0; i < fadePixels.length; i++) fadePixels[i] = ((fadeFrame << 4) | fadeFrame) << 24;
		}
		else
		{
			// Any other layerFlags value fades out to 0 and then enters state 1.
			fadeFrame--;
			if(fadeFrame < 0)
			{
				fadeFrame = 0;
				fadePixels = null;
				gameState = 1;
			}
			else
				for(int i = 0; i < fadePixels.length; i++) fadePixels[i] = ((fadeFrame << 4) | fadeFrame) << 24;
		}
	}

  	private final void tickDelay()
	{
 		// Counts down one per call, and reloads only when the count drops below zero.
 		delayTicks--;
 		if(delayTicks < 0)
 		{
 			bufferState = 1;
 			repaint();
 			serviceRepaints();
 			releaseTables();
 			loadMenuImages();
 			loadHudImages();
 			loadHelpLines();
 			initMessageTable();
			updateElapsedTime();

 			menuCursor = 1;
 			panelState = 1;
			gameState = 19;
 			layerFlags = 34;
 			levelInMemory = false;
 			delayTicks = 0;
 			animPhase = 34;
 		}
	}

	private static final void updateAnimation()
	{
		// phaseDone is cleared at the start of each call, so a finished sequence is acted on once.
		if(phaseDone > 0)
		{
			phaseDone = 0;
		}
		// Bit 1 closes the panel in stages. First panelLayout[1][3] shrinks, then bit 0x10 shrinks
		// column 5. In state 3 only, bit 0x20 then shrinks panelLayout[1][6] to 0.
		if((animPhase & 1) == 1)
		{
			if((animPhase & 0x20) == 0x20)
			{
				panelLayout[1][6] -= 5;
				if(panelLayout[1][6] < 0)
				{
					panelLayout[1][6] = 0;
					phaseDone = 1;
				}
			}
			else if((animPhase & 0x10) == 0x10)
			{
				panelLayout[0][5] -= 3;
				panelLayout[1][5] -= 4;
				// panelLayout[1][5] never falls below panelLayout[1][6].
				if(panelLayout[1][5] < panelLayout[1][6])
				{
					panelLayout[1][5] = panelLayout[1][6];
				}
				if(panelLayout[0][5] < 0)
				{
					panelLayout[0][5] = 0;
					if(gameState == 3)
					{
						animPhase &= ~0x10;
						animPhase |= 0x20;
					}
					else
					{
						phaseDone = 1;
					}
				}
			}
			else if(panelLayout[1][3] > panelLayout[0][4])
			{
				panelLayout[1][3] -= 5;
			}
			else
			{
				panelLayout[1][3] = panelLayout[0][4];
				animPhase |= 0x10;
			}
			if(phaseDone > 0)
			{
				animPhase = 0;
				if(gameState != 3 && gameState != 19)
				{
					gameState = 13;
					layerFlags &= ~2;
					bufferState = 0;
				}
				else
				{
					clearPromptTexts();
					clearMenuImages();
					clearHelpLines();
					System.gc();
					createMainBuffer();
					menuCursor = 1;
					panelState = 0;
					// Clears bit 0, so state 3 becomes 2 and state 19 becomes 18.
					gameState &= ~1;
					roundResult = 0;
				}
			}
		}
		else if((animPhase & 2) == 2)
		{
			if((animPhase & 0x20) == 0x20)
			{
				panelLayout[1][6] += 5;
				if(panelLayout[1][6] > panelLayout[0][6])
				{
					panelLayout[1][6] = panelLayout[0][6];
					// Starting at -3 means the first 0x10 step (+3) begins from 0.
					panelLayout[0][5] = -3;
					animPhase &= ~0x20;
					animPhase |= 0x10;
				}
			}
			else if((animPhase & 0x10) == 0x10)
			{
				panelLayout[0][5] += 3;
				panelLayout[1][5] += 4;
				if(panelLayout[1][5] > panelLayout[1][0])
				{
					panelLayout[1][5] = panelLayout[1][0];
				}
				if(panelLayout[0][5] > panelLayout[0][0])
				{
					panelLayout[0][5] = panelLayout[0][0];
					animPhase &= ~0x10;
				}
			}
			else
			{
				if(panelLayout[1][1] > panelLayout[1][3])
				{
					panelLayout[1][3] += 5;
				}
				else
				{
					panelLayout[1][3] = panelLayout[1][1];
					phaseDone = 1;
				}
			}
			if(phaseDone > 0)
			{
				animPhase = 0;
				if(gameState == 3)
				{
 					bufferState = 0;
					panelState = 0;
					gameState &= ~2;
					System.gc();
				}
				else if(gameState == 19)
				{
					releaseGameArrays();
					panelState = 0;
					bufferState = 0;
					gameState = 17;
				}
				else
				{
 					bufferState = 0;
					gameState = 1;
					layerFlags = 18;
 					clearIntroImage();
 					clearCreditsImage();
				}
			}
		}
	}

	private static final void updatePlayTick()
	{
		if(entityModes[playerIndex] < 128)
		{
			if((keyMask & 0x10) == 0x10 && entityModes[playerIndex] == 0)
			{
				entityModes[playerIndex] = 1;
			}
			setDirection(keyMask & 15);
			switch(entityModes[playerIndex])
			{
			case 0:
				markAdjacent(anchorIndex);
				movePlayer(keyMask & 15);
				break;
			case 1:
				// face the first neighbouring tile that holds an object
				for(int side = 0; side < 4; side++)
				{
					// Neighbour offsets differ between even and odd rows, so the row parity of the
					// cell picks the table. cellLinks with a high byte of 0xFF marks a tile that
					// holds an actor.
					int cell = anchorIndex + neighborOffsets[(anchorIndex / mapWidth & 1)][side];

					if((tileFlags[cell] & 4) == 4 && (cellLinks[cell] & 0xFF00) == 0xFF00)
					{
						// Sides 0-3 map to odd directions 1, 3, 5 and 7, and facing >> 1 gives
						// the side back. For example, side 2 gives 5.
						unitState[0][playerIndex] = facing = (byte) ((side << 1) + 1);
						unitState[3][playerIndex] = facing;
						break;
					}
				}
				// If no neighbour was found, an even direction is bumped to the next odd one, so
				// the >> 1 lookup still names a side.
				if((facing & 1) == 0)
				{
					facing++;
				}
				updateCombat(playerIndex);
				break;
			case 2:
				// facing 8 means no action direction.
				if(facing < 8 && facing != moveMode)
				{
					entityModes[playerIndex] = 0;
					attackPhase = 1;
				}
				else
				{
					facing = 8;
				}
				break;
			}
		}
		updateEnemies();
		updateUnitStates();
		updateEffect();
		wakeNearbyUnits();
	}

	private static final void updateCombat(int actor)
	{
		int cell = 0;
		int target = 0;

		// Kind 0 is the player's attack. attackPhase runs through frames 4-7, and the blow lands on
		// frame 5.
		switch(entityKind[entitySlots[actor]])
		{
		case 0:
			if(attackPhase < 4)
			{
				attackPhase = 4;
				break;
			}
			if(attackPhase == 5)
			{
				cell = anchorIndex + (neighborOffsets[(anchorIndex / mapWidth & 1)][facing >> 1]);
				if((tileFlags[cell] & 4) == 4)
				{
				    target = cellLinks[cell] & 0xFF;
					// A low byte of 255 means the tile has no actor.
					if(target != 255)
					{
						showStats = true;
						if(entityModes[target] == 0 || entityModes[target] == 0x40)
						{
							entityModes[target] = 1;
							unitState[9][target] = (byte) playerIndex;
						}
						else if(entityModes[target] == 1)
						{
							// Slots 3-5 save the target's direction, frame and mode before
							// switching it to the hit mode 0x10.
							unitState[3][target] = unitState[0][target];
							unitState[4][target] = unitState[1][target];
							unitState[5][target] = (byte) entityModes[target];
							if(entityKind[entitySlots[target]] == 7)
							{
								unitState[1][target] = (byte) (unitState[0][target] != 0 && unitState[0][target] != 3 ? 9 : 8);
								unitState[6][target] = 1;
							}
							else
							{
								unitState[1][target] = (byte) (unitState[0][target] != 0 && unitState[0][target] != 3 ? 1 : 0);
								unitState[0][target] = 4;
								unitState[6][target] = 1;
							}
							entityModes[target] = 0x10;
							// Energy drops by the attacker's cost and is clamped at 0.
							unitHealth[target] -= damageByKind[entityKind[entitySlots[playerIndex]]];
							if(unitHealth[target] < 0)
							{
								unitHealth[target] = 0;
							}
						}
					}
				}
			}
			attackPhase++;
			if(attackPhase > 7)
			{
				attackPhase = 1;
				// The attack restarts only while fire (0x10) is still held.
				if((keyMask & 0x10) != 0x10)
				{
					entityModes[playerIndex] = 0;
				}
			}
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			// Kinds 1-6 attack the actor stored in slot 9, where -1 means none. Frames run 4-7,
			// and the blow lands on frame 6.
			target = unitState[9][actor];
			if(target != -1)
			{
				if(entityModes[target] < 128)
				{
					if(entityModes[target] != 2)
					{
						if(unitState[1][actor] < 4)
						{
							unitState[1][actor] = 4;
							break;
						}
						if(unitState[1][actor] == 6)
						{
							unitState[3][target] = unitState[0][target];
							unitState[4][target] = unitState[1][target];
							unitState[5][target] = (byte) entityModes[target];
							if(target == playerIndex)
							{
								// The active actor takes the hit through attackPhase and facing
								// rather than through its own state slots.
								attackPhase = (byte) (facing == 1 || facing == 7 ? 2 : 3);
								facing = 8;
							}
							else
							{
								unitState[1][target] = (byte) (unitState[0][target] != 0 && unitState[0][target] != 3 ? 1 : 0);
								unitState[0][target] = 4;
							}
							unitState[6][target] = 1;
							entityModes[target] = 0x10;
							unitHealth[target] -= damageByKind[entityKind[entitySlots[actor]]];
							if(unitHealth[target] < 0)
							{
								unitHealth[target] = 0;
							}
						}
						unitState[1][actor]++;
						if(unitState[1][actor] > 7)
						{
							unitState[1][actor] = 1;
						}
					}
				}
				else
				{
					// A target in a mode of 128 or more ends the attack.
					unitState[1][actor] = 1;
					entityModes[actor] = 0;
				}
			}
			else
			{
				unitState[1][actor] = 1;
				entityModes[actor] = 0;
			}
			break;
		}
	}

	private static final void advanceStory(int value)
	{
		byte previousStage = GameScreen.storyStage;
		if(currentDialogId == 2)
		{
			entityModes[selectedIndex] = 8;
			unitState[9][selectedIndex] = (byte) playerIndex;
			unitState[7][selectedIndex] = 1;
			entityPaths[selectedIndex] = null;
		}
		else if(currentDialogId == 20)
		{
			entityModes[selectedIndex] = 0;
		}
		else
		{
			// The stage advances only when currentDialogId matches the value expected for the current
			// stage.
			switch(GameScreen.storyStage)
			{
			case 0:
				GameScreen.storyStage++;
				break;
			case 1:
				if(currentDialogId == 3)
				{
					GameScreen.storyStage++;
				}
				break;
			case 2:
				if(currentDialogId == 4)
				{
					GameScreen.storyStage++;
				}
				break;
			case 3:
				if(currentDialogId == 6)
				{
					GameScreen.storyStage++;
				}
				break;
			case 4:
				if(currentDialogId == 8)
				{
					GameScreen.storyStage++;
					entityModes[selectedIndex] = 8;
					unitState[9][selectedIndex] = (byte) playerIndex;
					unitState[7][selectedIndex] = 1;
				}
				break;
			case 6:
				if(currentDialogId == 9)
				{
					GameScreen.storyStage++;
				}
				break;
			case 7:
				if(currentDialogId == 10)
				{
					GameScreen.storyStage++;
					scoreValue = 0;
					showHud = true;
				}
				break;
			case 8:
				if(currentDialogId == 18)
				{
					GameScreen.storyStage++;
					showHud = false;
				}
				else if(currentDialogId == 13 || currentDialogId == 14)
				{
					entityModes[selectedIndex] = 8;
					unitState[9][selectedIndex] = (byte) playerIndex;
					unitState[7][selectedIndex] = 1;
				}
				else if(currentDialogId == 15 || currentDialogId == 16)
				{
					spawnItem(entityCells[selectedIndex]);
					entityPaths[selectedIndex] = null;
				}
				break;
			case 9:
				if(currentDialogId == 19)
				{
					GameScreen.storyStage++;
					entityModes[selectedIndex] = 4;
					unitState[3][selectedIndex] = 0;
				}
				break;
			case 10:
				if(currentDialogId == 21)
				{
					GameScreen.storyStage++;
				}
				break;
			case 11:
				if(currentDialogId == 22)
				{
					entityModes[selectedIndex] = 0;
				}
				else if(currentDialogId == 23)
				{
					GameScreen.storyStage++;
				}
				break;
			}
			// a new stage was reached: load its data files
			if(previousStage != GameScreen.storyStage)
			{
				loadTileStates(new StringBuffer().append("l").append(GameScreen.storyStage).append(".pd").toString());
				loadObjectData(new StringBuffer().append("l").append(GameScreen.storyStage).append(".pt").toString());
			}
		}
	}

	/**
	 * Appends value to the anchor cell's list. Negative values and duplicates are rejected, and
	 * the result is true only when value was added. The list must hold at least one slot.
	 */
	private static boolean addToSet(byte value)
	{
		boolean added = true;
		byte[] grown = null;
		
		if(value >= 0)
		{
			for(int index = 0; index < shownDialogs[selectedIndex].length; index++)
			{
				if(value == shownDialogs[selectedIndex][index])
				{
					added = false;
					break;
				}
			}
		}
		else
		{
			added = false;
		}
		if(added)
		{
			// -1 in the first slot marks an empty list
			if(shownDialogs[selectedIndex][0] == -1)
			{
				shownDialogs[selectedIndex][0] = value;
			}
			else
			{
				// The array is grown by copying into a new one a single slot longer.
				grown = new byte[shownDialogs[selectedIndex].length + 1];
				for(int index = 0; index < shownDialogs[selectedIndex].length; index++)
				{
					grown[index] = shownDialogs[selectedIndex][index];
				}
				grown[shownDialogs[selectedIndex].length] = value;
				shownDialogs[selectedIndex] = grown;
			}
		}
		return added;
	}

	/**
	 * Returns the first index of value, or -1. On an empty list, searching for -1 finds the marker
	 * at 0.
	 */
	private static final int indexOf(int value)
	{
		for(int index = 0; index < shownDialogs[selectedIndex].length; index++)
		{
			if(shownDialogs[selectedIndex][index] == value)
			{
				return index;
			}
		}
		return -1;
	}

	/**
	 * Expects value to be present exactly once, since the new array is one slot shorter. Removing
	 * the only entry leaves the -1 empty marker instead of a zero-length array.
	 */
	private static final void removeFromSet(int value)
	{
		int newLength = shownDialogs[selectedIndex].length - 1;

		if(newLength == 0)
		{
			shownDialogs[selectedIndex][0] = -1;
		}
		else
		{
			byte[] shrunk = new byte[newLength];
			int source = 0;
			int dest = 0;

			while(source < shownDialogs[selectedIndex].length)
			{
				if(shownDialogs[selectedIndex][source] == value)
				{
					source++;
					continue;
				}
   		    	shrunk[dest] = shownDialogs[selectedIndex][source];
				source++;
				dest++;
			}
			shownDialogs[selectedIndex] = shrunk;
		}
	}
}

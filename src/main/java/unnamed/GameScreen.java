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
import java.io.DataInputStream;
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
  private static byte[] levelFlags;
  private static byte[] tileAttributes;
  private static short[][] objectTable;
  private static short levelIndex;
  private static short scrollX;
  private static short screenWidth;
  private static short screenHeight;
  private static short scrollY;
  private static byte playerDirection;
  private static short[] actorX;
  private static byte[][] actorFrames;
  private static short[][] actorPaths;
  private static short[] actorY;
  private static Vector pendingActors;
  private static byte[] actorStates;
  private static short cameraX;
  private static short cameraY;
  private static byte actorCount;
  private static short[] doorX;
  private static short[] doorY;
  private static byte[][] doorStates;
  private static byte[][] itemStates;
  private static short[] itemPositions;
  private static byte[][] guardRoutes;
  private static byte[] guardStates;
  private static byte[][] hitBoxes;
  private static byte[] attackRange;
  private static byte[] guardTimers;
  private static byte[][] basePositions;
  private static byte[] maxHealth;
  private static short tileCount;
  private static byte[] tileTypes;
  private static Vector eventQueue;
  private static short[] spriteX;
  private static short[] spriteY;
  private static short[] spriteIds;
  private static byte[] spriteFlags;
  private static byte[][] frameOffsets;
  private static byte[][] frameShifts;
  private static short mapWidth;
  private static short[] cursorPos;
  private static short[] buttonBox;
  private static short[] User;
  private static short[][] anchorPos;
  private static short[][] User2;
  private static short mapHeight;
  private static byte animationFrame;
  private static short viewOriginX;
  private static short viewOriginY;
  private static boolean mapLoaded;
  private static short visibleTileCount;
  private static byte levelCount;
  private static int score;
  private static short[] lastTouched;
  private static short[] cellIndex;
  private static short[][] cellPos;
  private static byte[][] cellTypes;
  private static short[] cellCount;
  private static byte[][] soundData;
  private static short[][][] layerCells;
  private static byte[][] layerFlags;
  private static byte[][] enemyAnimations;
  private static byte[][] playerAnimations;
  private static byte[][] effectFrames;
  private static byte[][] effectStates;
  private static byte inputDelay;
  private static byte pressedKey;
  private static byte heldKey;
  private static boolean paused;
  private static boolean levelComplete;
  private static boolean gameOver;
  private static byte selectedOption;
  private static byte optionCount;
  private static int[] fadePixels;
  private static byte[][] dialogTree;
  private static byte[][][] levelTexts;
  private static byte[][][] hintTexts;
  private static byte[] textFlags;
  private static int[][] palettes;
  private static byte[][] tileBlocks;
  private static short[] blockWidths;
  private static byte tileCols;
  private static byte mapRows;
  private static short textScroll;
  private static short textLength;
  private static short[][] panelLayout;
  private static byte[][] panelOffsets;
  private static byte[][][] textLines;
  private static byte[][] wrappedLines;
  /**
   * Glyph widths indexed as [font][glyph code]. setTextLength reads font 0 for loaded text lines
   * and input data, and font 1 for the dialog and menu strings.
   */
  private static byte[][] fontWidths;
  private static byte[] fontCharMap;
  private static byte[][][] fontOffsets;
  private static byte chosenDirection;
  private static byte menuIndex;
  private static byte menuCount;
  private static byte menuScroll;
  private static byte menuVisibleRows;
  private static byte[][][] inputData;
  private static byte textPage;
  private static short textTimer;
  private static int frameCounter;
  private static byte[][] menuItems;
  private static byte soundMode;
  private static RecordStore recordStore;
  private static String recordStoreName;
  private static boolean busy;
  private static int gameState;
  private static int cellIndex2;
  private static byte nextState;
  private static byte previousState;
  private static byte loadStep;
  private static byte loadTotal;
  private static byte soundVolume;
  private static byte vibrationMode;
  private static byte helpPage;
  private static byte delayTicks;
  private static Image bufferImage;
  private static Graphics bufferGraphics;
  private static Image panelImage;
  private static Graphics panelGraphics;
  private static byte transitionStep;
  private static Image[] iconImages;
  private static Image[] spriteImages;
  private static Image[] creditsImages;
  private static Image background;
  private static Image[] fontImages;
  private static Thread gameThread2;
  private static Thread gameThread;
  private static GameScreen instance;
  private static boolean running;
  /**
   * Four clock readings in whole seconds, all set to the same value at construction.
   */
  private static int[] timers;
  private static int[] offsets;
  private static int[][] edgeScratch;
  private static int[] keyStates = new int[9];
  private static long[] keyTimes = new long[2];
  private static Image flashImage;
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
    delayTicks = 1;
    cellIndex2 = 1;
    gameState = 5;
    busy = false;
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
    gameThread2 = new Thread(instance);
    gameThread2.start();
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
   * screen size, and reads /sz.b into soundData. It must run before anything uses cellIndex, the
   * animation tables or eventQueue.
   */
  private static final void initTables() {
    int index = 0;
    int index2 = 0;
    User = new short[4];
    User2 = new short[2][3];
    cursorPos = new short[4];
    buttonBox = new short[4];
    buttonBox[0] = 30;
    buttonBox[1] = 62;
    // With the 176 by 220 screen the box is 30, 62, 116, 160.
    buttonBox[2] = (short)(screenWidth - 60);
    buttonBox[3] = (short)(screenHeight - 60);
    // Evaluates to 260 and 283 for the fixed screen size.
    cursorPos[2] = (short)(screenWidth + 84);
    cursorPos[3] = (short)(screenHeight + 63);
    // tileCols = 176/28 + 3 = 9 and mapRows = 220/7 + 9 = 40, so each per-cell array below holds
    // 360 entries.
    tileCols = (byte)(screenWidth / 28 + 3);
    mapRows = (byte)(screenHeight / 7 + 9);
    cellIndex = new short[tileCols * mapRows];
    cellPos = new short[2][cellIndex.length];
    cellTypes = new byte[3][cellIndex.length];
    cellCount = new short[cellIndex.length];
    anchorPos = new short[2][1];
    soundData = new byte[2][];
    readArrayData("/sz.b", null, 0, 0, (Object)soundData, 0);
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
    frameOffsets = new byte[][] {{0, 0, -7, -13}, {0, 0, 0, 0}, {0, 4, 14, 14},
        {0, -1, -2, 2}, {0, 4, 8, 12, 16, 20, 24, 28}, {0, -1, -3, -5, -7, -9, -11, -13}, {0, 4, 9, 14},
        {0, 2, 4, 6}, {0, -4, -9, -14}, {0, -2, -4, -6}};
    frameShifts = new byte[][] {{0, 0, 0, -1}, {0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    hitBoxes = new byte[2][4];
    // maxHealth, attackRange and both rows of basePositions are parallel eight-entry tables
    // indexed the same way.
    maxHealth = new byte[] {80, 65, 50, 50, 80, 50, 80, 80};
    attackRange = new byte[] {10, 5, 5, 5, 12, 5, 12, 5};
    basePositions = new byte[][] {{6, 4, 4, 4, 4, 4, 4, 0}, {3, 2, 2, 2, 2, 2, 2, 0}};
    edgeScratch = new int[2][4];
    offsets = new int[] {-2048, 2048, -2048, 2048};
    lastTouched = new short[9];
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
    panelOffsets = new byte[2][5];
    panelOffsets[0][0] = 123;
    panelOffsets[1][0] = 68;
    panelOffsets[0][1] = 0;
    panelOffsets[1][1] = 0;
    panelOffsets[0][2] = 0;
    panelOffsets[1][2] = -5;
    panelOffsets[0][3] = 6;
    panelOffsets[1][3] = 6;
    chosenDirection = 0;
    menuScroll = 0;
    menuVisibleRows = 5;
    // The queue starts empty on every call, discarding anything left from before.
    eventQueue = new Vector();
  }

  private static final void clearDialogTree() {
    dialogTree = (byte[][])null;
  }

  /**
   * Byte 0 of each string is a placeholder that setTextLength overwrites with the width in font 1,
   * so fontWidths must already be loaded.
   */
  private static final void initDialogTree() {
    dialogTree = new byte[][] {{0, 2, 16, 15, 21, 8, 15, 22, 4}, {0, 1, 4, 6,
        8, 15, 37, 15, 4, 36, 37, 6, 0, 14, 4}};
    for (int i = 0; i < dialogTree.length; i++) {
      setTextLength(dialogTree[i], 1);
    }
  }

  /**
   * Reads font images, font metrics and text lines in that order. Any exception stops the sequence
   * and leaves the later tables null.
   */
  private static final void loadResources() {
    int i = 0;
    int j = 0;
    Object entry = null;
    byte[][] buffer = new byte[1][];
    int k = 0;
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
      byte[][] released = (byte[][])null;
      stream.close();
      fontWidths = new byte[2][];
      fontOffsets = new byte[2][][];
      readArrayData("/fsz.b", null, 0, 0, (Object)fontWidths, 0);
      readArrayData("/fo.b", null, 0, 0, (Object)fontOffsets, 0);
      fontCharMap = new byte[] {105, 105, 108, 116, 114, 108, 110, 107, 107, 97, 116, 109, 106, 105, 111, 111, 107, 107, 109,
          108, 97, 110, 110, 98};
      textLines = new byte[24][][];
      readArrayData("/tx.b", null, 0, 0, (Object)textLines, 0);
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
    return new DataInputStream(((Object)PrisonMIDlet.getInstance()).getClass()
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
   * Reads width and height as shorts, records the width in blockWidths[index] and stores width *
   * height raw bytes. blockWidths must be allocated with that slot before the call.
   */
  private static final void readByteBlock(DataInputStream stream, byte[][] blocks,
      int index) {
    try {
      short width = stream.readShort();
      int size = width * stream.readShort();
      blockWidths[index] = width;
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
    Object ref = null;
    int count = 0;
    int offset = 0;
    int width = 0;
    int height = 0;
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
    Object tail = null;
  }

  // Reads a little-endian 32-bit length followed by that many bytes.
  private static final void readSizedBytes(DataInputStream stream,
      byte[][] out) {
    int size = 0;
    try {
      for (int shift = 0; shift < 4; shift++)
        size |= stream.read() << (shift << 3);
      out[0] = new byte[size];
      stream.read(out[0], 0, out[0].length);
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
    int[][] released;
    try {
      stream = openResource("/l.s");
      readIndexedImage(stream, pixels, 0, (int[])null, true);
      background = Image.createImage(screenWidth, screenHeight);
      background.getGraphics().drawRGB(pixels[0], 0, screenWidth, 0, 0,
          screenWidth, screenHeight, false);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        released = (int[][])null;
        stream.close();
      } catch (Exception e1) {
        e1.printStackTrace();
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
  private static final void loadInputData() {
    inputData = new byte[1][][];
    readArrayData("/in.b", null, 0, 0, (Object)inputData, 0);
    for (int i = 0; i < inputData.length; i++) {
      for (int line = 0; line < inputData[i].length; line++) {
        setTextLength(inputData[i][line], 0);
      }
    }
  }

  private static final void clearInputData() {
    inputData = (byte[][][])null;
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
    int[][] released;
    int[][] releasedPalette;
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
        released = (int[][])null;
        releasedPalette = (int[][])null;
        stream.close();
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }
  }

  /**
   * The intro image carries its own palette and goes into slot 9 at 141 by 110.
   */
  private static final void loadIntroImage() {
    DataInputStream stream = null;
    int[][] pixels = new int[1][];
    int[][] released;
    try {
      stream = openResource("/in.s");
      readIndexedImage(stream, pixels, 0, (int[])null, true);
      iconImages[9] = Image.createImage(141, 110);
      iconImages[9].getGraphics().drawRGB(pixels[0], 0, 141, 0, 0, 141, 110, false);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        released = (int[][])null;
        stream.close();
      } catch (Exception e1) {
        e1.printStackTrace();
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
    int[][] released;
    try {
      stream = openResource("/cr.s");
      readIndexedImage(stream, pixels, 0, (int[])null, true);
      iconImages[4] = Image.createImage(133, 104);
      iconImages[4].getGraphics().drawRGB(pixels[0], 0, 133, 0, 0, 133, 104, false);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        released = (int[][])null;
        stream.close();
      } catch (Exception e1) {
        e1.printStackTrace();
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
    int[][] released;
    int[][] releasedPalette;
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
        released = (int[][])null;
        releasedPalette = (int[][])null;
        stream.close();
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }
  }
}

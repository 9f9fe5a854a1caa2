/*
 * Runs a complete tile game on a MIDP Canvas. A thread started by startThread loops in run: each
 * pass advances whatever gameState selects (splash, menus, fades, dialogs or play) and then
 * repaints, while paint draws the layers chosen by screenState and drawFlags. Levels are read from
 * resource files into static arrays that share indices. Tiles carry flag bits and a tileOwner word
 * naming the object, spot or pieces on them, objects and pieces share pieceType and pieceXY, and
 * every move keeps these in step. Key and command callbacks mostly store input in keyAction or bit
 * 8 of menuIndex, which the loop consumes. Progress is kept in one record of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, and the constructor stores the newest canvas in instance, which
 * startThread runs. A second canvas would therefore share and reset the same game state.
 */
public final class PrisonGameCanvas extends Canvas implements Runnable, CommandListener {

  //============= map variables ============================================
  private static byte [] tileFlags;   //   1 - ground tile
                                      //   2 - object on tile
                                      //   4 - piece on tile
                                      //   8 - props on tile
                                      //  16 - spot on tile
                                      //  64 - near a spot
                                      // 128 - spot drawn before props
  private static byte [] tileItems;
  /**
   * Pixel x of each tile's left corner: 28 pixels per column, plus 14 on odd rows. loadLevel fills
   * it, and it does not change during a level.
   */
  private static short   tileX[];
  /**
   * Row number of each tile, not pixels. Callers multiply by 7, so a tile's diamond spans y from
   * row * 7 to row * 7 + 14 and overlaps the next row by half.
   */
  private static byte    tileY[];
  /**
   * Tiles per row. An index plus or minus mapWidth is a diagonal neighbour one row away, and plus
   * or minus 2 * mapWidth is the tile straight above or below, as the neighbour and spot offsets
   * use.
   */
  private static short   mapWidth;
  private static short   mapHeight;
  /**
   * Set to 128 by the constructor rather than read from getWidth, while screenHeight comes from
   * the canvas.
   */
  private static short   screenWidth;
  private static short   screenHeight;
  /**
   * Meaningful only where tileFlags has bit 8; the same index selects the entry in both rows of
   * propLayers.
   */
  private static short   tilePropIndex[]; // index of props of a tile
  /**
   * Per prop slot, the prop id for layer 0 and for layer 1, or -1 where that layer is empty.
   * buildDrawList draws layer 1 first.
   */
  private static byte    propLayers[][];  // props of a tile (two layers)
  /**
   * Indexed by object index and shared by map objects and pieces. For a piece it is the foot point
   * its sprite stands on; for an object it is the sprite's top left.
   */
  private static short   pieceXY[][];     // object positions (0 - x, 1 - y)
  /**
   * In a piece word, the low byte is the live piece standing there and the high byte a dead piece
   * left lying on it. 0xff marks an empty byte and -1 an unowned tile. Bit 0x100 in an object or
   * spot word marks a tile that only borrows an object or spot from a neighbour: it blocks
   * movement but is not drawn.
   */
  private static short   tileOwner[];     // low byte  - piece / object / spot number
                                          // high byte - second piece or 0xff
  private static Vector  pickupTiles;
  /**
   * For a map object, the type from the level file, with spot objects renumbered by loadLevel. For
   * a piece, its kind, where 0 is the player. addObject replaces this array with a longer copy to
   * append objects during play.
   */
  private static byte    pieceType[];     // type of each object
  private static short   propCount;
  private static short   objectCount;
  private static byte    spawnCount;

  //============= piece variables ==========================================
  private static short   pieceObject[];   // object index of piece
  /**
   * Tile each piece stands on. Every move updates it together with tileFlags bit 4 and tileOwner.
   */
  private static short   pieceTileIndex[];// tile of piece
  /**
   * Indexed [slot][piece]. Slot 2 is set at random to 0 or 1 by loadLevel and, like all ten slots,
   * is saved and restored.
   */
  private static byte    pieceState[][];  // 0  direction
                                          // 1  animation frame
                                          // 3  previous direction
                                          // 4  previous frame
                                          // 5  previous status
                                          // 6  hit delay
                                          // 7  follows the player
                                          // 8  was drawn
                                          // 9  leader piece number
  private static byte    pieceDialogs[][]; // dialogs already shown for a piece
  /**
   * Single-bit states: 0 idle or walking its route, 1 fighting, 2 pushing (player only), 4 turning
   * toward pieceState[3], 8 following the player, 16 recovering from a hit, 32 the final animation
   * of kind 5, 64 set in stage 11, 128 dying, 256 dead. Tests such as < 128 mean still alive.
   */
  private static short   pieceStatus[];
  /**
   * Null when a piece has no route. Element 0 is -1 for a one-way route, or for a loop the tile
   * delta from the route's end back to its start. Later elements are the tile delta of each step.
   */
  private static byte    pieceRoute[][];
  /**
   * Index of the route element last completed. The next target is pieceTileIndex plus element step
   * + 1, wrapping to element 0 after the last.
   */
  private static byte    pieceRouteStep[];
  /**
   * Starts at pieceMaxHealth of the piece's kind and is clamped at 0 when damage would take it
   * below.
   */
  private static byte    pieceHealth[];
  private static byte    pieceMoveDelta[][];
  private static byte    pieceMaxHealth[];
  private static byte    pieceDamage[];
  private static short   pieceTotal;
  private static byte    barPieces[];     // pieces with shown health bar

  //============= spot variables ===========================================
  private static short   spotObject[];
  private static short   spotOrigin[];
  private static short   spotCurrentTile[];
  private static byte    spotFlags[];     // step (bits 0..2) / state (bits 3..4) / delay (bits 5..7)
  private static byte    spotSpriteOffsets[][];
  private static byte    spotTileOffsets[][];
  private static short   spotCount;

  //============= player and camera ========================================
  private static short   cameraBounds[];  // visible area (x/y/width/height)
  private static short   cameraLimits[];
  private static short   screenLimits[];
  private static short   playerPos[][];   // player x/y pixel position
  private static short   cameraPos[][];   // camera x/y pixel position
  private static short   playerTile;
  private static byte    playerRow;
  private static short   playerPiece;
  private static short   targetPiece;
  private static boolean hasSave;
  private static short   effectTimer;
  private static byte    effectType;
  private static int     keyAction;
  private static short   nearTiles[];

  //============= draw list ================================================
  private static short   groundTiles[];
  private static short   drawPos[][];
  private static byte    drawInfo[][];    // group (0) / frame (1) / group copy (2)
  private static short   drawSize[];
  private static byte    spriteSize[][];
  private static byte    spriteOffset[][];
  private static byte    frameIndex[][];
  private static byte    playerFrameIndex[][];
  private static byte    digitSize[][];
  private static byte    digitOffset[][];
  private static byte    playerDirection; // player direction
  private static byte    pushDirection;
  private static byte    playerFrame;     // player animation frame
  private static boolean showPieceBar;
  private static boolean showScore;
  private static boolean showLoading;
  private static byte    loadProgress;
  private static byte    fadeStep;        //  0..15
  private static byte    fadeDir;         // -1, 0, 1
  private static byte [][] menuTexts;
  private static byte    gridCols;
  private static byte    gridRows;
  private static short   groundCount;     // count of groundTiles
  private static short   drawCount;
  private static short [][] layoutRects;
  private static short [][] stripOffsets;

  //============= dialogs ==================================================
  private static byte [][]   dialogBox;   // dialog box geometry
  private static byte [][][] dialogText;
  private static byte [][]   dialogView;
  private static byte [][]   glyphWidths;
  private static byte []     dialogWidths; // dialog width of each dialog
  private static byte [][][] glyphOffsets;
  private static byte    currentDialog;   // current dialog
  private static byte    dialogGlyph;
  private static byte    dialogRow;
  private static byte    dialogScroll;
  private static byte    dialogRowsVisible;
  private static byte [][][] helpText;
  private static byte    helpScroll;
  private static short   score;
  private static int     remainingCount;
  private static byte [][] resultTexts;
  private static byte    readDepth;

  //============= record store =============================================
  private static RecordStore recordStore;
  private static String      recordStoreName;
  private static boolean     levelInMemory;

  //============= state variables ==========================================
  private static int     gameState;
  private static int     screenState;
  private static int     drawFlags;
  private static byte    transition;
  private static byte    transitionStep;
  private static byte    menuIndex;
  private static byte    level;
  private static byte    levelResult;     // 1 - level done, -1 - level lost
  private static byte    delayTimer;
  private static Command selectCommand;
  private static Command menuCommand;
  private static Command backCommand;

  //============= images ===================================================
  private static Image   uiImages[];
  private static Image   pieceImages[][];
  private static Image   hudImages[];
  private static Image   splashImage;
  private static Image   fontImages[];

  //============= internal variables =======================================
  private static Thread  mainThread;
  private static Thread  stopThread;
  private static PrisonGameCanvas instance;
  private static boolean running;
  private static String [] menuLabels;
  private static int []  timers;          //  0 - level start time (in sec)
                                          //  1 - last time counter
                                          //  2 - current time counter
                                          //  3 - pause start time
  private static int []  edgeSlopes;      // slopes of tile edges
  private static int [][] tileCorners;    // tile corners
  private static int []  candidateTiles = new int[9];
  private static long [] frameTimes = new long[2];

  public PrisonGameCanvas() {
    instance = this;
    screenWidth  = 128;
    screenHeight = (short) getHeight();

    timers = new int[4];
    timers[0] = (int) ( System.currentTimeMillis() / 1000L );
    timers[1] = timers[0];
    timers[2] = timers[0];
    timers[3] = timers[0];

    uiImages = new Image[9];
    loadSplash();
    loadUiImage();

    menuLabels = new String[5];
    menuLabels[0] = "game";
    menuLabels[1] = "continue";
    menuLabels[2] = "instruction";
    menuLabels[3] = "credits";
    menuLabels[4] = "exit";

    selectCommand  = new Command("select", Command.SCREEN, 0);
    menuCommand    = new Command("menu",   Command.SCREEN, 0);
    backCommand    = new Command("back",   Command.SCREEN, 0);

    delayTimer     = 3;
    drawFlags      = 1;
    gameState      = 5;
    screenState    = gameState;

    levelInMemory = false;
    recordStoreName = "prisonDataStore";
    this.setCommandListener( this );
  }
  public static void startThread() {
    running = true;
    mainThread = new Thread( instance );
    mainThread.start();
  }
  public static void stopThreadRun() {
    running = false;
  }
  //========================================================================================
  // ---- init arrays that don't depend on the level ----
  //========================================================================================
  private static final void initFixedArrays() {
    screenLimits     = new short[4];
    cameraPos        = new short[2][3];
    cameraBounds     = new short[4];
    cameraLimits     = new short[4];

    cameraLimits[0]  = 20;
    cameraLimits[1]  = 52;
    cameraLimits[2]  = (short) (screenWidth - 40);
    cameraLimits[3]  = (short) (screenHeight - 40);

    cameraBounds[2]  = (short) (screenWidth + 84);
    cameraBounds[3]  = (short) (screenHeight + 63);

    gridCols     = (byte)(screenWidth  / 28 + 3);
    gridRows     = (byte)(screenHeight / 7 + 6);

    groundTiles      = new short[ gridCols * gridRows ];
    drawPos          = new short[2][ groundTiles.length ];
    drawInfo         = new byte[3][ groundTiles.length ];
    drawSize         = new short[ groundTiles.length ];
    playerPos        = new short[2][ 1 ];
    spriteSize       = new byte[2][];

    readArrayData( "/sz.b", null, 0, 0, spriteSize, 0 );

    playerFrameIndex = new byte[5][];

    int offset = 0;
    for ( int i = 0; i < 4; i++ ) {
      playerFrameIndex[i] = new byte[8];
      for ( int j = 0; j < 3; j++ ) playerFrameIndex[ i ][ j ] = (byte)(i+(j<<2));
      playerFrameIndex[ i ][ 3 ] = playerFrameIndex[i][1];
      playerFrameIndex[ i ][ 4 ] = (byte)(offset + 12);
      playerFrameIndex[ i ][ 5 ] = (byte)(playerFrameIndex[i][4]+1);
      playerFrameIndex[ i ][ 6 ] = playerFrameIndex[i][4];
      playerFrameIndex[ i ][ 7 ] = playerFrameIndex[i][1];
      offset += 2;
    }
    playerFrameIndex[4] = new byte[8];

    for ( byte i = 20, j = 0; i < 28; i++, j++ ) {
      playerFrameIndex[ 4 ][ j ] = i;
    }

    frameIndex          = new byte[5][];
    offset = 12;
    for ( int i = 0; i < 4; i++ ) {
      frameIndex[i] = new byte[8];
      for ( int j = 0; j < 3; j++ ) frameIndex[ i ][ j ] = (byte)(i+(j<<2));
      frameIndex[ i ][ 3 ] = frameIndex[i][1];
      frameIndex[ i ][ 4 ] = (byte)(offset++);
      frameIndex[ i ][ 5 ] = (byte)(offset++);
      frameIndex[ i ][ 6 ] = frameIndex[i][4];
      frameIndex[ i ][ 7 ] = frameIndex[i][1];
    }
    frameIndex[4] = new byte[6];
    for ( int i = 0; i < 6; i++ ) frameIndex[4][i] = (byte)(20 + i);

    spotSpriteOffsets = new byte[][]   { { 0,  0, -7,-13 }
                                        , { 0,  0,  0,  0 }
                                        , { 0,  4, 14, 14 }
                                        , { 0, -1, -2,  2 }
                                        , { 0,  4, 8,12,16,20,24,28 }
                                        , { 0, -1,-3,-5,-7,-9,-11,-13 }
                                        , { 0, 4,9,14}
                                        , { 0, 2,4,6}
                                        , { 0,-4,-9,-14}
                                        , { 0,-2,-4,-6}};
    spotTileOffsets     = new byte[][]  { { 0,  0,  0, -1 }
                                        , { 0,  0,  0,  0 }
                                        , { 0,  0,  0,  0,  0,  0,  0,  0 }
                                        , { 0,  0,  0,  0 }
                                        , { 0,  0,  0,  0 } };
    neighbourOffsets    = new byte[2][4];
    pieceMaxHealth      = new byte[]    { 80, 65, 50, 80, 50, 80 };
    pieceDamage         = new byte[]    { 10,  5,  5, 12,  5,  5 };

    pieceMoveDelta      = new byte[][]  { { 6, 4, 4, 4, 4, 4, 4, 0 }
                                        , { 3, 2, 2, 2, 2, 2, 2, 0 } };
    tileCorners         = new int[2][4];
    edgeSlopes          = new int[] { -2048, 2048, -2048, 2048 };
    nearTiles           = new short[9];

    layoutRects = new short[2][7];
    layoutRects[0][0] = 18;
    layoutRects[1][0] = 26;
    layoutRects[0][1] = 20;
    layoutRects[1][1] = 28;
    layoutRects[0][2] = 88;
    layoutRects[1][2] = 85;
    layoutRects[0][3] = layoutRects[0][1];
    layoutRects[1][3] = layoutRects[1][1];
    layoutRects[0][4] = (short)(layoutRects[1][1] - layoutRects[1][2]);
    layoutRects[1][4] = layoutRects[1][1];
    layoutRects[0][5] = layoutRects[0][0];
    layoutRects[1][5] = layoutRects[1][0];
    layoutRects[0][6] = 6;
    layoutRects[1][6] = 6;

    dialogBox = new byte[2][5];
    dialogBox[0][0] = 123;
    dialogBox[1][0] = 68;
    dialogBox[0][1] = 0;
    dialogBox[1][1] = 0;
    dialogBox[0][2] = 0;
    dialogBox[1][2] = -5;
    dialogBox[0][3] = 6;
    dialogBox[1][3] = 6;

    currentDialog = 0;
    dialogScroll = 0;
    dialogRowsVisible = 5;

    new Vector();
  }
  private static byte [][] neighbourOffsets;
  //========================================================================================
  // ---- clear menu text array ----
  //========================================================================================
  private static final void clearMenuData() {
    menuTexts = null;
  }
  //========================================================================================
  // ---- load menu text array ----
  //========================================================================================
  private static final void loadMenuData() {
    menuTexts    = new byte[][] { { 0,  2, 16, 15, 21,  8, 15, 22,  4 }
                                , { 0, 15,  4, 36, 37,  6,  0, 14,  4 } };

    for ( int i = 0; i < menuTexts.length; i++ ) { storeTextWidth( menuTexts[i], 1 ); }
  }
  //========================================================================================
  // ---- load font images and dialog texts ----
  //========================================================================================
  private static final void loadFontsAndDialogs() {
    byte [][] resourceData = new byte[1][];

    try {
      DataInputStream stream = new DataInputStream( PrisonMIDlet.getInstance().getClass()
                                                  .getResourceAsStream( "/f.n" ) );
      byte count = stream.readByte();
      fontImages = new Image[ count ];

      for ( int index = 0; index < count; index++ ) {
        readImageBytes( stream, resourceData );
        fontImages[ index ] = Image.createImage( resourceData[0], 0, resourceData[0].length );
        resourceData[0] = null;
      }
      stream.close();

      glyphWidths = new byte[ 2 ][];
      glyphOffsets = new byte[ 2 ][][];

      readArrayData( "/fsz.b", null, 0, 0, glyphWidths, 0 );
      readArrayData( "/fo.b", null, 0, 0, glyphOffsets, 0 );

      // Must have one entry per dialog in dialogText (24), indexed by currentDialog.
      dialogWidths = new byte[] { 105,105,108,116,114,108,110,107,107,97,116,109,106,105,111,111,107,107,109,108,97,110,110,98 };
      dialogText = new byte[24][][];

      readArrayData( "/tx.b", null, 0, 0, dialogText, 0 );

      for ( int index = 0; index < dialogText.length; index++ ) {
        for ( int j = 0; j < dialogText[ index ].length; j++ ) { storeTextWidth( dialogText[ index ][j], 0 ); }
      }
    } catch( Exception e ) { e.printStackTrace(); }
  }
  //========================================================================================
  // ---- load texts of the level result screen, the last line holds the time ----
  //========================================================================================
  private static final void loadResultTexts() {
    // storeTextWidth fills element 0 of each line with its width; the glyphs of the last line are
    // later overwritten with the playing time.
    resultTexts   = new byte[][]           { {  0,  6,  0, 14,  4, 37, 16, 23,  4, 19 },
                                             {  0, 19,  4, 20, 21,  0, 19, 21, 37, 13,  4, 23,  4, 13 },
                                             {  0,  1,  0,  2, 10, 37, 21, 16, 37, 14,  4, 15, 22 },
                                             {  0,  2, 16, 15,  6, 19,  0, 21, 22, 13,  0, 21,  8, 16, 15 },
                                             {  0,  6,  0, 14,  4, 37,  2, 16, 17, 14, 13,  4, 21,  4 },
                                             {  0,  1,  0,  2, 10, 37, 21, 16, 37, 14,  4, 15, 22 },
                                             {  0,  6,  0, 14,  4, 37, 21,  8, 14,  4, 25 },
                                             {  0, 26, 25, 26, 26, 25, 26, 26 } };
    for ( int i = 0; i < resultTexts.length; i++ ) storeTextWidth( resultTexts[i], 1 );
  }
  //========================================================================================
  // ---- store width of a text line in its first element ----
  //========================================================================================
  private static final void storeTextWidth( byte [] data, int font ) {
    int width = 0;

    for ( int i = data.length - 1; i > 0; i-- ) { width += glyphWidths[ font ][ data[i] ] + 1; }

    data[0] = (byte)(width - 1);
  }
  //========================================================================================
  // ---- read one image data block (length is 4 bytes, little endian) ----
  //========================================================================================
  private static final void readImageBytes( DataInputStream stream, byte [][] data ) {
    int len = 0;

    try {
      for ( int k = 0; k < 4; k++ ) {
        len |= stream.read() << (k << 3);
      }
      data[0] = new byte [ len ];
      stream.readFully( data[0], 0, data[0].length );
    } catch ( Exception e ) { e.printStackTrace(); }
  }
  //========================================================================================
  // ---- clear splash image ----
  //========================================================================================
  private static final void clearSplash() {
    splashImage = null;
  }
  //========================================================================================
  // ---- load splash image ----
  //========================================================================================
  private static final void loadSplash() {
    try { splashImage = Image.createImage("/s.png");
    } catch ( Exception e ) { e.printStackTrace(); }
  }
  //========================================================================================
  // ---- load help text from "/in.b" ----
  //========================================================================================
  private static final void loadHelpText() {
    helpText = new byte[1][][];

    readArrayData( "/in.b", null, 0, 0, helpText, 0 );

    for ( int i = 0; i < helpText.length; i++ ) {
      for ( int j = 0; j < helpText[i].length; j++ ) {
        storeTextWidth( helpText[i][j], 0 );
      }
    }
  }
  //========================================================================================
  // ---- clear help text array ----
  //========================================================================================
  private static final void clearHelpText() {
    helpText = null;
  }
  //========================================================================================
  // ---- clear interface images ----
  //========================================================================================
  private static final void clearUiImages() {
    uiImages[ 0 ] = null;
    uiImages[ 5 ] = null;
    uiImages[ 6 ] = null;
    uiImages[ 7 ] = null;
    uiImages[ 8 ] = null;
  }
  //========================================================================================
  // ---- load interface image from "/m.n" ----
  //========================================================================================
  private static final void loadUiImage() {
    DataInputStream stream = null;
    byte [][]       resourceData = new byte[1][];

    try {
      stream = new DataInputStream( PrisonMIDlet.getInstance().getClass()
                                                  .getResourceAsStream( "/m.n" ) );
      stream.skipBytes( 1 );
      readImageBytes( stream, resourceData );
      uiImages[ 5 ] = Image.createImage( resourceData[0], 0, resourceData[0].length );
      resourceData[0] = null;
    } catch ( Exception e ) { e.printStackTrace(); }
    finally { try { stream.close(); } catch ( Exception e ) { e.printStackTrace(); } }
  }
  //========================================================================================
  // ---- clear game element images ----
  //========================================================================================
  private static final void clearImages() {
    hudImages   = null;
    pieceImages = null;
    digitSize   = null;
    digitOffset = null;
  }
  //========================================================================================
  // ---- load game element images from "/g.n" and "/h.n" ----
  //========================================================================================
  private static final void loadPieceImages() {
    byte [][]       resourceData = new byte[1][];

    try {
      DataInputStream stream = new DataInputStream( PrisonMIDlet.getInstance().getClass()
                                                  .getResourceAsStream( "/g.n" ) );
      stream.skipBytes( 1 );

      pieceImages       = new Image[15][];
      pieceImages[ 0 ]  = new Image[1];
      pieceImages[ 1 ]  = new Image[1];
      pieceImages[ 2 ]  = new Image[21];
      pieceImages[ 3 ]  = new Image[2];
      pieceImages[ 4 ]  = null;
      pieceImages[ 5 ]  = new Image[1];
      pieceImages[ 6 ]  = new Image[1];
      pieceImages[ 7 ]  = new Image[1];
      pieceImages[ 8 ]  = new Image[1];
      pieceImages[ 9 ]  = new Image[1];
      pieceImages[ 10 ] = new Image[1];
      pieceImages[ 11 ] = new Image[1];
      pieceImages[ 12 ] = new Image[1];
      pieceImages[ 13 ] = new Image[1];
      pieceImages[ 14 ] = new Image[1];

      for ( int i = 0; i < pieceImages.length; i++ ) { if ( i == 4 ) continue;
        for ( int j = 0; j < pieceImages[i].length; j++ ) {
          readImageBytes( stream, resourceData );
          pieceImages[ i ][ j ] = Image.createImage( resourceData[0], 0, resourceData[0].length );
          resourceData[0] = null;
        }
      }
      stream.close();
      stream = new DataInputStream( PrisonMIDlet.getInstance().getClass()
                                                    .getResourceAsStream( "/h.n" ) );
      stream.skipBytes( 1 );

      hudImages = new Image[2];

      readImageBytes( stream, resourceData );
      hudImages[ 0 ] = Image.createImage( resourceData[0], 0, resourceData[0].length );
      resourceData[0] = null;

      readImageBytes( stream, resourceData );
      hudImages[ 1 ] = Image.createImage( resourceData[0], 0, resourceData[0].length );

      stream.close();
      loadProgress += 3;

      digitSize    = new byte[][]   { { 12, 12, 12, 12, 12, 12, 12 }
                                     , { 14, 14, 14, 14, 14, 14, 14 }
                                     , {  8,  6,  8,  7,  8,  8,  7,  8,  8,  7 }
                                     , { 10, 10, 10, 10, 10, 10, 10, 10, 10, 10 } };

      digitOffset  = new byte[][]   { {  0, 12, 24, 36, 48, 60, 72 }
                                     , {  0,  0,  0,  0,  0,  0,  0 }
                                     , {  0,  8, 14, 22, 29, 37, 45, 52, 60, 68 }
                                     , {  0,  0,  0,  0,  0,  0,  0,  0,  0,  0 }
                                     , { 19, 37, 55, 73, 91, 109, 127, -111 }
                                     , { -87 } };

      loadProgress += 4;

      stripOffsets = new short[15][];
      readArrayData( "/et.s", null, 0, 0, stripOffsets, 0 );

      spriteOffset = new byte[8][];
      readArrayData( "/so.b", null, 0, 0, spriteOffset, 0 );

      loadProgress++;
    } catch ( Exception e ) { e.printStackTrace(); }
  }
  //========================================================================================
  // ---- load arrays from resources ----
  // ---- header: type (0 - values, 1 - array of arrays, 2 - array of arrays of arrays),
  // ----         element size (1 - byte, 2 - short), element count
  // ---- nested arrays are read recursively from the same stream
  //========================================================================================
  private static void readArrayData( String name, DataInputStream stream, int arrayType, int elementSize, Object data, int count ) {
    try {
      byte  type;
      byte  bytes;
      short size;
      if ( stream == null ) {
        readDepth = 0;
        stream   = new DataInputStream( PrisonMIDlet.getInstance().getClass().getResourceAsStream( name ) );
        type     = stream.readByte();
        bytes    = stream.readByte();
        size     = stream.readShort();
      } else {
        type     = (byte)arrayType;
        bytes    = (byte)elementSize;
        size     = (short)count;
      }
      for ( int index = 0; index < size; index++ ) {
        switch ( type ) {
          case 0: {
            int value = 0;
            for ( int i = 0; i < bytes; i++ ) { value |= stream.read() << (i << 3); }

            if ( bytes == 1 ) {
              ((byte[])data)[index] = (byte)value;
              break;
            }
            ((short[])data)[index] = (short)value;
            break;
          }
          case 1:
          case 2: {
            short len = stream.readShort();

            if ( type == 1 ) {
              if ( bytes == 1 ) {
                ((byte[][])data)[index] = new byte[ len ];
              } else {
                ((short[][])data)[index] = new short[ len ];
              }
            } else if ( bytes == 1 ) {
              ((byte[][][])data)[index] = new byte[ len ][];
            } else {
              ((short[][][])data)[index] = new short[ len ][];
            }
            // readDepth keeps nested calls from closing the shared stream; only the outermost
            // call closes it in finally.
            readDepth++;
            readArrayData( null, stream, type - 1, bytes, ((Object[])data)[index], len );
            readDepth--;
            break;
          }
        }
      }
    } catch ( Exception e ) { e.printStackTrace(); }
    finally {
      try {
        if ( readDepth == 0 ) {
          stream.close();
        }
      } catch ( Exception e ) { e.printStackTrace(); }
    }
  }
  //========================================================================================
  // ---- init variables for a new level ----
  //========================================================================================
  private static void resetLevelState() {
    playerDirection = 1;
    playerFrame   = 1;
    keyAction     = 0;
    hasSave       = false;
    stage         = 0;
    showPieceBar  = false;
    showScore     = false;
    currentDialog = 0;
    score         = 0;
    delayTimer    = 0;
    targetPiece   = -1;
    for ( int i = 0; i < nearTiles.length; i++ ) { nearTiles[ i ] = -1; }
  }
  private static byte stage;
  //========================================================================================
  // ---- delete level arrays ----
  //========================================================================================
  private static final void clearLevelData() {
    showPieceBar   = false;
    tileFlags      = null;
    tileItems      = null;
    tileX          = null;
    tileY          = null;
    tilePropIndex  = null;
    tileOwner      = null;
    barPieces      = null;
    pieceTileIndex = null;
    pieceState     = null;
    pieceDialogs   = null;
    pieceStatus    = null;
    pieceObject    = null;
    pieceRoute     = null;
    pieceRouteStep = null;
    pieceHealth    = null;
    pieceType      = null;
    propLayers     = null;
    pieceXY        = null;
    pickupTiles    = null;
    spotOrigin     = null;
    spotCurrentTile = null;
    spotObject     = null;
    spotFlags      = null;
  }
  //========================================================================================
  // ---- level initialization from "/l#.pr" ----
  //========================================================================================
  private static final void loadLevel( String name ) {
    Random          random = new Random();
    DataInputStream stream = null;
    short           x = 0;
    short           row = 0;

    try {
      stream = new DataInputStream( PrisonMIDlet.getInstance().getClass().getResourceAsStream( name ) );

      mapWidth   = stream.readShort();
      mapHeight  = stream.readShort();
      stream.readShort();
      propCount = stream.readShort();
      objectCount = stream.readShort();
      pieceTotal = stream.readShort();
      spotCount  = stream.readShort();
      stream.readByte();

      // Objects and pieces share pieceType and pieceXY in tile order, so their sum sizes those
      // arrays; pieceObject maps a piece to its entry.
      int objectTotal = objectCount + pieceTotal;
      screenLimits[0] = 14;
      screenLimits[1] = 7;
      screenLimits[2] = (short)(mapWidth * 28 - screenLimits[0]);
      screenLimits[3] = (short)(mapHeight * 7);

      tileFlags      = new byte[  mapWidth * mapHeight ];
      tileX          = new short[ tileFlags.length ];
      tileY          = new byte[  tileFlags.length ];
      tileItems      = new byte[  tileFlags.length ];
      tilePropIndex  = new short[ tileFlags.length ];
      tileOwner      = new short[ tileFlags.length ];
      propLayers     = new byte[2][ propCount ];
      pickupTiles    = new Vector();
      pieceTileIndex = new short[ pieceTotal ];
      pieceObject    = new short[ pieceTotal ];
      pieceStatus    = new short[ pieceTotal ];
      pieceRoute     = new byte[ pieceTotal ][];
      pieceRouteStep = new byte[ pieceTotal ];
      pieceHealth    = new byte[ pieceTotal ];
      pieceState     = new byte[ 10 ][ pieceTotal ];
      pieceDialogs   = new byte[ pieceTotal ][ 1 ];

      for ( int i = 0; i < pieceTotal; i++ ) {
        pieceDialogs[ i ][ 0 ] = -1;
      }
      spotOrigin     = new short[ spotCount ];
      spotCurrentTile = new short[ spotCount ];
      spotObject     = new short[ spotCount ];
      spotFlags      = new byte[ spotCount ];
      pieceType      = new byte[ objectTotal ];
      pieceXY        = new short[2][ objectTotal ];
      barPieces      = new byte[ 10 ];

      for ( int i = 0; i < barPieces.length; i++ ) { barPieces[i] = -1; }

      spotTileOffsets[0][1] = (byte)( mapWidth - 1 );
      spotTileOffsets[0][2] = spotTileOffsets[0][1];
      spotTileOffsets[1][3] = (byte) mapWidth;
      spotTileOffsets[2][2] = (byte) -mapWidth;
      spotTileOffsets[2][3] = spotTileOffsets[2][2];
      spotTileOffsets[2][4] = spotTileOffsets[2][2];
      spotTileOffsets[2][5] = spotTileOffsets[2][2];
      spotTileOffsets[2][6] = (byte) -( (mapWidth << 1) - 1 );
      spotTileOffsets[2][7] = spotTileOffsets[2][6];
      spotTileOffsets[3][3] = (byte) mapWidth;
      spotTileOffsets[4][3] = (byte) -( mapWidth + 1 );

      // neighbour tiles for even (0) and odd (1) rows
      neighbourOffsets[ 0 ][ 0 ] = (byte)( mapWidth - 1 );
      neighbourOffsets[ 0 ][ 1 ] = (byte)-( mapWidth + 1 );
      neighbourOffsets[ 0 ][ 2 ] = (byte)-mapWidth;
      neighbourOffsets[ 0 ][ 3 ] = (byte) mapWidth;
      neighbourOffsets[ 1 ][ 0 ] = (byte) mapWidth;
      neighbourOffsets[ 1 ][ 1 ] = (byte)-mapWidth;
      neighbourOffsets[ 1 ][ 2 ] = (byte)-( mapWidth - 1 );
      neighbourOffsets[ 1 ][ 3 ] = (byte)( mapWidth + 1 );

      // tile positions, odd rows are shifted by half a tile
      int i = 0;
      int rowCount = 0;
      while ( i < tileFlags.length ) {
        tileOwner[i] = -1;
        tileX[i]     = x;
        tileY[i]     = (byte) row;
        x += 28;
        i++;
        if ( i % mapWidth == 0 ) {
          rowCount++;
          x = (short)( ( rowCount & 1 ) == 1 ? 14 : 0 );
          row++;
        }
      }

      short propIndex   = 0;
      short objectIndex = 0;
      short pieceIndex  = 0;
      short spotIndex   = 0;
      for ( short tile = 0; tile < tileFlags.length; tile++ ) {
        byte flags = stream.readByte();
        byte propMask = (byte)( flags >> 5 & 3 );

        tileFlags[ tile ] |= (byte)( flags & 0x1f );

        if ( ( flags & 1 ) == 1 ) {
          tileItems[ tile ] = stream.readByte();
        }
        if ( ( flags & 8 ) == 8 ) {
          tilePropIndex[ tile ] = propIndex;
          if ( ( propMask & 1 ) == 1 ) {
            propLayers[0][ propIndex ] = stream.readByte();
          } else {
            propLayers[0][ propIndex ] = -1;
          }
          if ( ( propMask & 2 ) == 2 ) {
            propLayers[1][ propIndex ] = stream.readByte();
          } else {
            propLayers[1][ propIndex ] = -1;
          }
          propIndex++;
        }
        if ( ( flags & 2 ) == 2 ) {
          pieceType[ objectIndex ] = stream.readByte();
          int lockType = 0;
          int dx = 0;
          int dy = 0;
          switch ( pieceType[ objectIndex ] ) {
            case 0:
              dx = 14;
              dy = -24;
              break;
            case 1:
              dx = 14;
              dy = -23;
              break;
            case 2:
              dx = 2;
              dy = -22;
              lockType = 1;
              break;
            case 3:
              dx = 10;
              dy = -22;
              lockType = 1;
              break;
            case 4:
              dx = 4;
              dy = -16;
              lockType = 1;
              break;
            case 5:
              dx = 4;
              dy = -13;
              lockType = 1;
              break;
            case 6:
              dx = 12;
              dy = -15;
              break;
            case 7:
              dx = 5;
              dy = -12;
              break;
            case 8:
              dx = 8;
              dy = -8;
              break;
            case 9:
              dx = 4;
              dy = -11;
              lockType = 1;
              break;
            case 10:
              dx = 4;
              dy = -8;
              break;
            case 11:
              dx = 3;
              dy = -8;
              break;
            case 12:
              dx = 5;
              dy = -22;
              lockType = 3;
              break;
            case 13:
              dx = 5;
              dy = -29;
              lockType = 1;
              break;
            case 14:
              dx = 4;
              dy = -23;
              lockType = 3;
              break;
            case 15:
              dx = 0;
              dy = -36;
              break;
            case 16:
              dx = 14;
              dy = -22;
              break;
            case 17:
              dx = 0;
              dy = -15;
              break;
            case 18:
              dx = 0;
              dy = -19;
              break;
            case 19:
              dx = 1;
              dy = -16;
              break;
            case 20:
              dx = 8;
              dy = 0;
              pickupTiles.addElement( new Short( tile ) );
              break;
            case 21:
              dx = 14;
              dy = -9;
              break;
            case 22:
              dx = 4;
              dy = 0;
              pickupTiles.addElement( new Short( tile ) );
              break;
            case 23:
              dx = 8;
              dy = 2;
              lockType = 4;
              break;
            case 24:
            case 25:
            case 26:
            case 27:
              dx = 0;
              dy = -15;
              break;
          }

          tileOwner[ tile ] = objectIndex;
          pieceXY[0][ objectIndex ] = (short)( tileX[ tile ] + dx );
          pieceXY[1][ objectIndex ] = (short)( tileY[ tile ] * 7 + dy );

          if ( ( flags & 0x10 ) == 16 ) {
            tileFlags[ tile ] &= ~2;
            tileOwner[ tile ] = spotIndex;
            spotObject[ spotIndex ]   = objectIndex;
            spotOrigin[ spotIndex ]   = tile;
            spotCurrentTile[ spotIndex ] = tile;
            spotFlags[ spotIndex ] = 0;
            spotFlags[ spotIndex ] = 24;
            switch ( pieceType[ objectIndex ] ) {
              case 0:
                pieceType[ objectIndex ] = 8;
                break;
              case 1:
                pieceType[ objectIndex ] = 7;
                break;
              case 16:
              case 17:
                pieceType[ objectIndex ] -= 7;
                break;
              default:
                pieceType[ objectIndex ] -= 24;
                break;
            }

            // mark tiles around the spot
            switch ( pieceType[ objectIndex ] ) {
              case 0:
              case 1:
              case 2: {
                int near = tile - mapWidth;
                if ( ( near / mapWidth & 1 ) == 0 ) near++;
                tileFlags[ near ] |= 0x40;
                tileFlags[ tile + ( mapWidth << 1 ) ] |= 0x40;
                tileFlags[ tile + ( mapWidth << 1 ) + 1 ] |= 0x40;
                near = tile + mapWidth * 3;
                if ( ( tile / mapWidth & 1 ) == 0 ) near--;
                tileFlags[ near ] |= 0x40;
                tileFlags[ tile - ( mapWidth << 1 ) ] |= 0x40;
                tileFlags[ tile + 1 ] |= 0x40;
                break;
              }
              case 3: {
                int near = tile + ( mapWidth - 1 );
                if ( ( tile / mapWidth & 1 ) == 1 ) near++;
                tileFlags[ near ] |= 0x40;
                near = tile - mapWidth;
                if ( ( near / mapWidth & 1 ) == 0 ) near++;
                tileFlags[ near ] |= 0x40;
                tileFlags[ tile + 1 ] |= 0x40;
                tileFlags[ tile - ( mapWidth << 1 ) ] |= 0x40;
                tileFlags[ tile - 1 ] |= 0x40;
                tileFlags[ tile + ( mapWidth << 1 ) ] |= 0x40;
                break;
              }
              case 7:
              case 8: {
                int near = tile - mapWidth;
                if ( ( tile / mapWidth & 1 ) == 1 ) near++;
                tileFlags[ near ] &= ~2;
                tileFlags[ near ] |= 0x10;
                tileOwner[ near ] = (short)( spotIndex | 0x100 );
                near = tile + mapWidth;
                if ( ( tile / mapWidth & 1 ) == 1 ) near++;
                tileFlags[ near ] |= 0x40;
                tileFlags[ tile + 1 ] |= 0x40;
                near = tile - ( mapWidth + 1 );
                if ( ( tile / mapWidth & 1 ) == 1 ) near++;
                tileFlags[ near ] |= 0x40;
                near = tile - ( mapWidth << 1 );
                tileFlags[ near ] |= 0x40;
                break;
              }
              case 9: {
                int near = tile - mapWidth;
                if ( ( tile / mapWidth & 1 ) == 1 ) near++;
                tileFlags[ near ] |= 0x40;
                near = tile + ( mapWidth - 1 );
                if ( ( tile / mapWidth & 1 ) == 1 ) near++;
                tileFlags[ near ] |= 0x40;
                break;
              }
              case 10: {
                int near = tile - mapWidth;
                if ( ( near / mapWidth & 1 ) == 0 ) near++;
                tileFlags[ near ] |= 0x40;
                near = tile + mapWidth;
                if ( ( tile / mapWidth & 1 ) == 0 ) near--;
                tileFlags[ near ] |= 0x40;
                break;
              }
            }
            spotIndex++;
          }

          // tiles blocked by a big object
          switch ( lockType ) {
            case 1:
              markTile( tile - mapWidth, objectIndex, tile );
              break;
            case 2:
              markTile( tile + mapWidth, objectIndex, tile );
              break;
            case 3: {
              markTile( tile - mapWidth, objectIndex, tile );
              markTile( tile + mapWidth, objectIndex, tile );
              int next = tile + 1;
              tileOwner[ next ] = (short)( objectIndex | 0x100 );
              tileFlags[ next ] |= 2;
              break;
            }
            case 4: {
              markTile( tile - mapWidth, objectIndex, tile );
              markTile( tile + mapWidth, objectIndex, tile );
              int next = tile + 1;
              tileOwner[ next ] = (short)( objectIndex | 0x100 );
              tileFlags[ next ] |= 2;
              markTile( next - mapWidth, objectIndex, tile );
              int upper = next - ( mapWidth << 1 );
              tileOwner[ upper ] = (short)( objectIndex | 0x100 );
              tileFlags[ upper ] |= 2;
              break;
            }
          }
          objectIndex++;
        }
        if ( ( flags & 4 ) == 4 ) {
          byte kind = stream.readByte();
          pieceXY[0][ objectIndex ] = (short)( tileX[ tile ] + 13 );
          pieceXY[1][ objectIndex ] = (short)( tileY[ tile ] * 7 + 7 );
          if ( kind == 0 ) {
            // Kind 0 is the player, and playerPos starts on it.
            playerPos[0][0] = pieceXY[0][ objectIndex ];
            playerPos[1][0] = pieceXY[1][ objectIndex ];
            playerPiece = pieceIndex;
          }
          tileOwner[ tile ] = (short)( pieceIndex | 0xff00 );

          pieceType[ objectIndex ] = kind;
          pieceTileIndex[ pieceIndex ] = tile;
          pieceObject[ pieceIndex ] = objectIndex;
          pieceHealth[ pieceIndex ] = pieceMaxHealth[ kind ];
          pieceState[0][ pieceIndex ] = (byte)Math.abs( random.nextInt() % 4 );
          pieceState[2][ pieceIndex ] = (byte)Math.abs( random.nextInt() % 2 );
          if ( kind == 5 ) {
            pieceState[1][ pieceIndex ] = 0;
          } else {
            pieceState[1][ pieceIndex ] = 1;
          }
          objectIndex++;
          pieceIndex++;
        }
      }

      cameraPos[0][0]  = (short)( playerPos[0][0] - ( screenWidth >> 1 ) );
      cameraPos[1][0]  = (short)( playerPos[1][0] - ( screenHeight >> 1 ) );
      cameraPos[0][1]  = -1;
      cameraPos[1][1]  = -1;
      cameraPos[0][2]  = 0;
      cameraPos[1][2]  = 0;

      cameraBounds[0]  = (short)( cameraPos[0][0] - 52 );
      cameraBounds[1]  = (short)( cameraPos[1][0] - 14 );
      pieceStatus[ playerPiece ] = 0;

      playerDirection = 1;
      playerFrame = 1;
      pieceState[0][ playerPiece ] = playerDirection;
      pieceState[1][ playerPiece ] = playerFrame;
      playerTile = (short) findTile( playerPos[0][0], playerPos[1][0], playerDirection );
      playerRow  = (byte)( playerTile / mapWidth );
    } catch ( Exception e ) { e.printStackTrace(); }
    finally {
      try {
        stream.close();
      } catch ( Exception e ) { e.printStackTrace(); }
    }
  }
  //========================================================================================
  // ---- read piece positions and routes from "l#.pt" ----
  //========================================================================================
  private static final void loadPieceRoutes( String name ) {
    DataInputStream stream = null;
    Random random = new Random();

    try {
      for ( int j = 0; j < pieceTotal; j++ ) {
        pieceRoute[j] = null;
        if ( pieceStatus[ j ] == 256 ) continue;
        pieceState[1][ j ] = 1;
        if ( j != playerPiece && stage < 12 && pieceType[ pieceObject[j] ] != 5 ) {
          if ( j != targetPiece ) pieceState[0][j] = (byte)( random.nextInt() & 3 );
          if ( stage == 11 ) {
            pieceStatus[j] = 64;
          } else if ( stage != 5 ) {
            pieceStatus[j] = 0;
          }
        }
      }
      stream = new DataInputStream( PrisonMIDlet.getInstance().getClass().getResourceAsStream( name ) );

      byte count = stream.readByte();
      if ( stage == 11 ) remainingCount = count;

      for ( int j = 0; j < count; j++ ) {
        stream.readShort();
        byte piece = stream.readByte();
        stream.readByte();
        int routeLength = stream.readByte();
        short tile = stream.readShort();
        if ( pieceStatus[ piece ] != 256 ) {
          if ( pieceTileIndex[ piece ] != tile ) {
            tileFlags[ tile ] |= 4;
            tileOwner[ tile ] = (short)( piece | 0xff00 );
            pieceXY[0][ pieceObject[piece] ] = (short)( tileX[ tile ] + 13 );
            pieceXY[1][ pieceObject[piece] ] = (short)( tileY[ tile ] * 7 + 7 );
            tileFlags[ pieceTileIndex[piece] ] &= ~4;
            tileOwner[ pieceTileIndex[piece] ] = -1;
            pieceTileIndex[ piece ] = tile;
          }
          if ( routeLength > 1 ) {
            pieceRouteStep[ piece ] = 0;
            pieceRoute[ piece ] = new byte[ routeLength ];
            pieceRoute[ piece ][ 0 ] = -1;

            int end = tile;
            for ( int step = 1; step < pieceRoute[ piece ].length; step++ ) {
              pieceRoute[ piece ][ step ] = stream.readByte();
              end += pieceRoute[ piece ][ step ];
            }
            // a route ending next to its start is a loop
            int side = tile / mapWidth & 1;
            for ( int dir = 0; dir < neighbourOffsets[ side ].length; dir++ ) {
              if ( tile + neighbourOffsets[ side ][ dir ] == end ) {
                pieceRoute[ piece ][ 0 ] = (byte)( tile - end );
                break;
              }
            }
          }
        } else if ( --routeLength > 0 ) {
          stream.skipBytes( routeLength );
        }
      }
    } catch ( Exception e ) { e.printStackTrace(); }
    finally {
      try {
        stream.close();
      } catch ( Exception e ) { e.printStackTrace(); }
    }
  }
  //========================================================================================
  // ---- read active spots from "l#.pd" ----
  //========================================================================================
  private static final void loadSpots( String name ) {
    DataInputStream stream = null;

    try {
      for ( int i = 0; i < spotFlags.length; i++ ) {
        if ( ( spotFlags[ i ] >> 3 & 3 ) != 2 ) { spotFlags[ i ] = 24; }
        spotFlags[ i ] &= ~0xe0;
      }
      stream = new DataInputStream( PrisonMIDlet.getInstance().getClass().getResourceAsStream( name ) );

      stream.skipBytes( 2 );
      short count = stream.readShort();
      for ( int i = 0; i < count; i++ ) {
        int low  = stream.read();
        int high = stream.read();

        if ( low < 0 || high < 0 ) break;
        int tile = low | high << 8;

        if ( ( tileFlags[ tile ] & 0x10 ) == 16 && ( spotFlags[ tileOwner[ tile ] ] >> 3 & 3 ) != 2 ) {
          spotFlags[ tileOwner[ tile ] ] = 0;
        }
      }
    } catch ( Exception e ) { e.printStackTrace(); }
    finally {
      try {
        stream.close();
      } catch ( Exception e ) { e.printStackTrace(); }
    }
  }
  //========================================================================================
  // ---- open record store, create it if asked ----
  //========================================================================================
  private static final boolean openRecordStore( boolean create ) {
    boolean opened = false;

    try { recordStore = RecordStore.openRecordStore( recordStoreName, create );
      opened = true;
    } catch ( Exception e ) { }

    return opened;
  }
  //========================================================================================
  // ---- close record store after reading/writing ----
  //========================================================================================
  private static final void closeRecordStore() {
    try { recordStore.closeRecordStore(); } catch ( Exception e ) { }
  }
  //========================================================================================
  // ---- delete record store ----
  //========================================================================================
  private static final void deleteRecordStore() {
    try { RecordStore.deleteRecordStore( recordStoreName );
    } catch ( Exception e ) { }
  }
  //========================================================================================
  // ---- load game progress from record store ----
  //========================================================================================
  private static final void loadGame() {
    DataInputStream      stream = null;
    ByteArrayInputStream buffer = null;

    if ( openRecordStore( true ) ) {
      try {
        if ( recordStore.getNumRecords() > 0 ) {
          buffer = new ByteArrayInputStream( recordStore.getRecord( 1 ) );
          stream = new DataInputStream( buffer );
          readGameState( stream );
        }
      } catch ( Exception e ) { e.printStackTrace(); }
      finally {
        try { if ( buffer != null ) { buffer.close(); stream.close(); } }
        catch ( Exception e ) { e.printStackTrace(); }
      }
      closeRecordStore();
    }
  }
  //========================================================================================
  // ---- save game progress to record store ----
  //========================================================================================
  public static final void saveGame() {
    DataOutputStream stream = null;
    ByteArrayOutputStream buffer = null;

    if ( gameState != 2 && gameState != 3 ) return;

    if ( openRecordStore( true ) ) {
      try {
        buffer = new ByteArrayOutputStream();
        stream = new DataOutputStream( buffer );

        writeGameState( stream );

        if ( recordStore.getNumRecords() == 0 ) {
          recordStore.addRecord( buffer.toByteArray(), 0, buffer.size() );
        } else {
          recordStore.setRecord( 1, buffer.toByteArray(), 0, buffer.size() );
        }
      } catch ( Exception e ) { e.printStackTrace(); }
      finally {
        try { buffer.close(); stream.close(); }
        catch ( Exception e ) { e.printStackTrace(); }
      }
      closeRecordStore();
    }
  }
  //========================================================================================
  //   ---- restore level state ----
  //========================================================================================
  private static final void readGameState( DataInputStream stream ) {
    short [] savedTiles = new short[ pieceTotal ];
    int      spotKind = 0;

    try {
      for ( int i = 0; i < pieceTotal; i++ ) {
        savedTiles[i] = stream.readShort();
        pieceObject[i] = stream.readShort();
        pieceXY[0][ pieceObject[i] ] = stream.readShort();
        pieceXY[1][ pieceObject[i] ] = stream.readShort();
        pieceStatus[i] = stream.readShort();
        pieceRouteStep[i] = stream.readByte();
        pieceHealth[i] = stream.readByte();

        for ( int slot = 0; slot < pieceState.length; slot++ ) {
          pieceState[slot][i] = stream.readByte();
        }

        short dialogCount = stream.readByte();
        pieceDialogs[i] = new byte[ dialogCount ];
        for ( int entry = 0; entry < pieceDialogs[ i ].length; entry++ ) {
          pieceDialogs[i][entry] = stream.readByte();
        }

        if ( pieceStatus[ i ] == 256 ) {
          tileOwner[ pieceTileIndex[i] ] = (short)( tileOwner[ pieceTileIndex[i] ] << 8 | tileOwner[ pieceTileIndex[i] ] >> 8 & 0xff );
        }
      }

      for ( int i = 0; i < pieceTotal; i++ ) {
        if ( pieceTileIndex[i] == savedTiles[i] ) continue;
        tileFlags[ savedTiles[i] ] |= 4;

        if ( pieceStatus[i] == 256 ) {
          tileOwner[ savedTiles[i] ] &= ~0xff00;
          tileOwner[ savedTiles[i] ] |= tileOwner[ pieceTileIndex[i] ] & 0xff00;
        } else {
          tileOwner[ savedTiles[i] ] &= ~0xff;
          tileOwner[ savedTiles[i] ] |= tileOwner[ pieceTileIndex[i] ] & 0xff;
        }
        if ( ( tileOwner[ pieceTileIndex[i] ] & 0xff00 ) == 65280 ) {
          tileFlags[ pieceTileIndex[i] ] &= ~4;
          tileOwner[ pieceTileIndex[i] ] = -1;
        } else {
          tileOwner[ pieceTileIndex[i] ] |= 0xff;
        }

        pieceTileIndex[i] = savedTiles[i];
      }

      playerPos[0][0] = pieceXY[0][ pieceObject[playerPiece] ];
      playerPos[1][0] = pieceXY[1][ pieceObject[playerPiece] ];
      playerTile = pieceTileIndex[ playerPiece ];

      for ( int spot = 0; spot < spotCount; spot++ ) {
        short oldTile = spotCurrentTile[spot];
        spotCurrentTile[spot] = stream.readShort();
        spotFlags[spot] = stream.readByte();

        if ( spotCurrentTile[spot] == oldTile ) continue;

        int state = spotFlags[spot] >> 3 & 3;
        int step = spotFlags[spot] & 7;

        switch ( pieceType[ spotObject[ tileOwner[ oldTile ] ] ] ) {
          case 0:
          case 1:
          case 2:
            spotKind = 0;
            break;
          case 3:
            spotKind = 1;
            break;
          case 7:
          case 8:
            spotKind = 2;
            break;
          case 9:
          case 10:
            spotKind = pieceType[ spotObject[ tileOwner[ oldTile ] ] ] - 6;
            break;
        }
        tileFlags[ spotCurrentTile[spot] ] |= 0x10;
        tileOwner[ spotCurrentTile[spot] ] = tileOwner[ oldTile ];
        tileFlags[ oldTile ] &= ~0x10;
        tileOwner[ oldTile ] = -1;

        if ( spotKind == 2 && state == 2 && step < 2 ) {
          tileFlags[ oldTile ] |= 0x10;
          tileOwner[ oldTile ] = (short)( tileOwner[ spotCurrentTile[spot] ] | 0x100 );
        } else if ( ( spotKind & 1 ) == 1 ) {
          tileFlags[ oldTile ] &= ~0x80;
          tileFlags[ spotCurrentTile[spot] ] |= 0x80;
        }
      }

      cameraBounds[0] = stream.readShort();
      cameraBounds[1] = stream.readShort();

      cameraPos[0][0] = stream.readShort();
      cameraPos[1][0] = stream.readShort();

      resetTimer();

      timers[0]      -= stream.readInt();

      targetPiece     = stream.readShort();
      effectTimer     = stream.readShort();
      score           = stream.readShort();
      playerRow       = stream.readByte();
      playerDirection = stream.readByte();
      pushDirection   = stream.readByte();
      playerFrame     = stream.readByte();
      level           = stream.readByte();
      stage           = stream.readByte();
      hasSave         = stream.readBoolean();
      showPieceBar    = stream.readBoolean();
      showScore       = stream.readBoolean();

      short savedCount = stream.readShort();
      short [] savedPickups = new short[ savedCount ];

      for ( int i = 0; i < savedCount; i++ ) {
        savedPickups[ i ] = stream.readShort();
      }

      short [] currentPickups = new short[ pickupTiles.size() ];

      for ( int i = 0; i < currentPickups.length; i++ ) {
        currentPickups[ i ] = ((Short)pickupTiles.elementAt(i)).shortValue();
      }
      for ( int i = 0; i < currentPickups.length; i++ ) {
        tileFlags[ currentPickups[i] ] &= ~2;
      }
      for ( int i = 0; i < savedPickups.length; i++ ) {
        tileFlags[ savedPickups[i] ] |= 2;

        int found = 0;
        for ( int j = 0; j < currentPickups.length; j++ ) {
          if ( savedPickups[i] == currentPickups[j] ) {
            found = 1;
            break;
          }
        }
        if ( found == 0 ) {
          tileOwner[ savedPickups[i] ] = (short) pieceType.length;
          addObject( 22, savedPickups[i] );
        }
      }
      for ( int i = 0; i < currentPickups.length; i++ ) {
        if ( ( tileFlags[ currentPickups[i] ] & 2 ) != 2 && ( tileFlags[ currentPickups[i] ] & 4 ) != 4 ) {
          tileOwner[ currentPickups[i] ] = -1;
        }
      }
      pickupTiles.removeAllElements();
      for ( int i = 0; i < savedPickups.length; i++ ) {
        pickupTiles.addElement( new Short( savedPickups[ i ] ) );
      }
    } catch ( Exception e ) { e.printStackTrace(); }
  }
  //========================================================================================
  //   ---- save level state ----
  //========================================================================================
  private static final void writeGameState( DataOutputStream stream ) {
    try {
      for ( int i = 0; i < pieceTotal; i++ ) {
        stream.writeShort( pieceTileIndex[i] );
        stream.writeShort( pieceObject[i] );
        stream.writeShort( pieceXY[0][ pieceObject[i] ] );
        stream.writeShort( pieceXY[1][ pieceObject[i] ] );
        stream.writeShort( pieceStatus[i] );
        stream.writeByte( pieceRouteStep[i] );
        stream.writeByte( pieceHealth[i] );

        for ( int slot = 0; slot < pieceState.length; slot++ ) {
          stream.writeByte( pieceState[ slot ][ i ] );
        }
        stream.writeByte( pieceDialogs[i].length );
        for ( int entry = 0; entry < pieceDialogs[ i ].length; entry++ ) {
          stream.writeByte( pieceDialogs[i][entry] );
        }
      }

      for ( int spot = 0; spot < spotCount; spot++ ) {
        stream.writeShort( spotCurrentTile[spot] );
        stream.writeByte( spotFlags[spot] );
      }

      stream.writeShort( cameraBounds[0] );
      stream.writeShort( cameraBounds[1] );

      stream.writeShort( cameraPos[0][0] );
      stream.writeShort( cameraPos[1][0] );

      stream.writeInt( elapsedSeconds() );

      stream.writeShort( targetPiece );
      stream.writeShort( effectTimer );
      stream.writeShort( score );
      stream.writeByte( playerRow );
      stream.writeByte( playerDirection );
      stream.writeByte( pushDirection );
      stream.writeByte( playerFrame );
      stream.writeByte( level );
      stream.writeByte( stage );
      stream.writeBoolean( hasSave );
      stream.writeBoolean( showPieceBar );
      stream.writeBoolean( showScore );

      stream.writeShort( pickupTiles.size() );
      for ( int i = 0; i < pickupTiles.size(); i++ ) {
        stream.writeShort( ((Short)pickupTiles.elementAt( i )).shortValue() );
      }
    } catch ( Exception e ) { e.printStackTrace(); }
  }
  //========================================================================================
  //   ---- mark a tile as blocked by an object ----
  //========================================================================================
  private static final void markTile( int tile, int object, int origin ) {
    if ( ( origin / mapWidth & 1 ) == 1 ) { tile++; }
    tileFlags[ tile ] |= 2;
    tileOwner[ tile ] = (short)( object | 0x100 );
  }
  //========================================================================================
  //   ---- check that a rectangle lies inside 'rect' (x/y/width/height) ----
  //========================================================================================
  private static final boolean inRect( short [] rect, int x, int y, int width, int height ) {
    int left = rect[0], top = rect[1], right = rect[2], bottom = rect[3];
    if ( x >= left && y >= top ) {
      if ( x + width > right + left ) { return false; }
      if ( y + height > bottom + top ) { return false; }
      return true;
    }
    return false;
  }
  //========================================================================================
  //   ---- check if a point lies in the tile diamond given by its four corners ----
  //========================================================================================
  private static final boolean isInsideTile( int x, int y, int[][] points ) {
    int count = 0;
    int found = -1;

    for ( int i = 0; i < 4; i++ ) {
      int cornerX = points[0][i];
      int cornerY = points[1][i];
      int nextCornerY;
      if ( i == 3 ) {
        nextCornerY = points[1][0];
      } else {
        nextCornerY = points[1][i + 1];
      }
      if ( y >= cornerY && y <= nextCornerY || y >= nextCornerY && y <= cornerY ) {
        long slope = edgeSlopes[i];
        // Fixed point with 12 fraction bits. The x where the edge through (cornerX, cornerY) with
        // slope s meets row y is cornerX + (y - cornerY) / s. The 24-bit shift needs long. Example:
        // top corner (13, 0), slope 2048 (0.5), y = 3 gives x = 19.
        long crossX = ( ( ( y << 12 ) - ( ( cornerY << 12 ) - slope * cornerX ) ) << 12 ) / slope >> 12;
        if ( crossX >= x ) {
          count++;
          switch ( i ) {
            case 1:
              found = 1;
              break;
            case 2:
              if ( found != -1 ) { count--; }
              break;
            // Edges 3 and 0 meet at the left corner, whose y is nextCornerY on edge 3: counted once
            // too.
            case 3:
              if ( y == nextCornerY ) { count--; }
              break;
          }
        }
      }
    }
    if ( ( count & 1 ) == 1 ) { return true; }

    return false;
  }
  //========================================================================================
  //   ---- find tile under a point moved one step in the given direction ----
  //   @return tile index or -1 if outside the map
  //========================================================================================
  private static final int findTile( int x, int y, int direction ) {
    int dx = pieceMoveDelta[0][0];
    int dy = pieceMoveDelta[1][0];
    short [][] points = { { (short) x }, { (short) y } };

    if ( ( direction & 1 ) == 0 ) {
      dx += 10;
      dy += 5;
    }
    movePoint( points, dx, dy, direction, 0 );

    int row = points[1][0] / 7;
    int col = points[0][0] / 28;
    if ( col < mapWidth && row < mapHeight ) {
      int index = row * mapWidth + col;

      candidateTiles[1] = index - 1;
      candidateTiles[0] = candidateTiles[1] - mapWidth;
      candidateTiles[2] = candidateTiles[1] + mapWidth;
      candidateTiles[3] = candidateTiles[0] + 1;
      candidateTiles[4] = candidateTiles[1] + 1;
      candidateTiles[5] = candidateTiles[2] + 1;
      candidateTiles[6] = candidateTiles[0] + 2;
      candidateTiles[7] = candidateTiles[1] + 2;
      candidateTiles[8] = candidateTiles[2] + 2;

      for ( int i = 0; i < 9; i++ ) {
        if ( candidateTiles[i] < 0 || candidateTiles[i] >= tileFlags.length ) { return -1; }

        tileCorners[0][0] = tileX[ candidateTiles[i] ];
        tileCorners[1][0] = tileY[ candidateTiles[i] ] * 7 + 7;
        tileCorners[0][1] = tileX[ candidateTiles[i] ] + 13;
        tileCorners[1][1] = tileY[ candidateTiles[i] ] * 7;
        tileCorners[0][2] = tileX[ candidateTiles[i] ] + 26;
        tileCorners[1][2] = tileCorners[1][0];
        tileCorners[0][3] = tileCorners[0][1];
        tileCorners[1][3] = tileY[ candidateTiles[i] ] * 7 + 14;

        if ( isInsideTile( points[0][0], points[1][0], tileCorners ) ) {
          index = candidateTiles[i];
          break;
        }
      }
      return index;
    }
    return -1;
  }
  //========================================================================================
  // ---- set player direction from pressed keys ----
  //========================================================================================
  private static final void setKeyDirection( int key ) {
    switch ( key ) {
      case 1:
        playerDirection = 5;
        break;
      case 2:
        playerDirection = 1;
        break;
      case 4:
        playerDirection = 3;
        break;
      case 8:
        playerDirection = 7;
        break;
    }
  }
  //========================================================================================
  // ---- move a point by (dx, dy) in one of 8 directions ----
  //========================================================================================
  private static final void movePoint( short [][] point, int dx, int dy, int direction, int index ) {
    int x = 0;
    int y = 0;

    switch ( direction ) {
      case 0:
        y = dy;
        break;
      case 1:
        x = -dx;
        y = dy;
        break;
      case 2:
        x = -dx;
        break;
      case 3:
        x = -dx;
        y = -dy;
        break;
      case 4:
        y = -dy;
        break;
      case 5:
        x = dx;
        y = -dy;
        break;
      case 6:
        x = dx;
        break;
      case 7:
        x = dx;
        y = dy;
        break;
    }
    point[0][index] += x;
    point[1][index] += y;
  }
  public final void hideNotify() {
    keyAction = 0;
  }
  private static void handleHelpKey( int key ) {
    switch ( key ) {
      case -6:
      case -5:
      case 53:
        menuIndex |= 8;
        break;
      case -2:
      case 56:
        if ( helpScroll + 7 < helpText[0].length ) { helpScroll++; }
        break;
      case -1:
      case 50:
        if ( helpScroll > 0 ) { helpScroll--; }
        break;
    }
  }
  private static void handleSkipKey( int key ) {
    switch ( key ) {
      case -7:
      case -6:
      case -5:
      case 53:
        menuIndex |= 8;
        break;
    }
  }
  private static void handleDialogKey( int key ) {
    switch ( key ) {
      case -7:
      case -6:
      case -5:
      case 53:
        menuIndex |= 8;
        break;
      case -2:
      case 56:
        if ( dialogScroll + dialogRowsVisible < dialogText[ currentDialog ].length ) { dialogScroll++; }
        break;
      case -1:
      case 50:
        if ( dialogScroll > 0 ) { dialogScroll--; }
        break;
    }
  }
  private static void handleResultKey( int key ) {
    switch ( key ) {
      case -6:
      case -5:
      case 53:
        menuIndex |= 8;
        break;
      case -2:
      case 56:
        if ( levelResult == -1 ) {
          menuIndex = (byte)( 1 - menuIndex );
        }
        break;
      case -1:
      case 50:
        if ( levelResult == -1 ) {
          menuIndex = (byte)( 1 - menuIndex );
        }
        break;
    }
  }
  private static void moveMenuCursor( int key, int count ) {
    if ( ( menuIndex & 8 ) != 0 ) return;

    switch ( key ) {
      case -6:
      case -5:
      case 53:
        menuIndex |= 8;
        break;
      case -2:
      case 56:
        menuIndex = (byte)( ( menuIndex + 1 ) % count );
        break;
      case -1:
      case 50:
        menuIndex--;
        if ( menuIndex < 0 ) { menuIndex += count; }
        break;
    }
  }
  private static void handleGameKey( int key, boolean down ) {
    int action = 0;

    switch ( key ) {
      case -7:
        action = 64;
        break;
      case -6:
        menuIndex |= 8;
        break;
      case -5:
      case 53:
        action = 16;
        break;
      case -4:
      case 54:
        action = 8;
        break;
      case -3:
      case 52:
        action = 4;
        break;
      case -2:
      case 56:
        action = 2;
        break;
      case -1:
      case 50:
        action = 1;
        break;
    }

    if ( pieceStatus[ playerPiece ] < 128 ) {
      if ( down ) {
        keyAction = action;
      } else {
        keyAction = 0;
      }
    }
  }
  //========================================================================================
  // ---- handle keyboard interaction according current game state ----
  //========================================================================================
  public final void commandAction( Command c, Displayable s ) {
    if ( c == selectCommand ) {
      menuIndex |= 8;
    } else if ( c == menuCommand ) {
      menuIndex |= 8;
    } else if ( c == backCommand ) {
      menuIndex |= 8;
    }
  }
  public final void keyPressed( int key ) {
    switch ( gameState ) {
      case 1:
      case 49:
        moveMenuCursor( key, gameState == 1 ? 5 : 2 );
        break;
      case 2:
        handleGameKey( key, true );
        break;
      case 13:
        handleHelpKey( key );
        break;
      case 14:
        handleDialogKey( key );
        break;
      case 17:
        handleResultKey( key );
        break;
      case 26:
        handleSkipKey( key );
        break;
    }
  }
  public final void keyReleased( int key ) {
    if ( gameState == 2 ) {
      handleGameKey( key, false );
    }
  }
  public final void keyRepeated( int key ) {
    keyPressed( key );
  }
  //========================================================================================
  // ---- set new game state according selected menu item ----
  //========================================================================================
  private static void handleMenuAction() {
    switch ( gameState ) {
      case 1:
        switch ( menuIndex & 7 ) {
          case 0:
            if ( openRecordStore( false ) ) {
              closeRecordStore();
              loadMenuData();
              gameState   = 33;
              screenState = gameState;
              drawFlags |= 64;
              break;
            }
            transition = 1;
            gameState  = 3;
            fadeDir    = 1;
            break;
          case 1:
            transition = 1;
            gameState  = 3;
            fadeDir    = 1;
            break;
          case 2:
          case 3:
            gameState    = 9;
            screenState  = gameState;
            transition   = 1;
            if ( ( menuIndex & 7 ) == 2 ) {
              drawFlags |= 4;
            } else {
              drawFlags |= 8;
            }
            fadeDir    = 1;
            break;
          case 4:
            PrisonMIDlet.getInstance().exit();
            break;
        }
        break;
      case 2:
        transition = 2;
        gameState  = 3;
        fadeDir    = 1;
        break;
      case 13:
        transition = 2;
        gameState  = 9;
        fadeDir    = 1;
        break;
      case 14:
        transition  = 2;
        gameState   = 10;
        screenState = gameState;
        break;
      case 17:
        switch ( menuIndex & 7 ) {
          case 0:
            if ( openRecordStore( false ) ) {
              closeRecordStore();
              deleteRecordStore();
            }
            drawFlags   = 50;
            transition  = 2;
            gameState   = 57;
            screenState = gameState;
            break;
          case 1:
            if ( levelResult == 1 ) {
              drawFlags   = 50;
              gameState   = 57;
              screenState = gameState;
              break;
            }
            transition = 1;
            gameState  = 3;
            fadeDir    = 1;
            break;
        }
        break;
      case 26:
        advanceDialog( true );
        break;
      case 49:
        transition = 1;
        gameState  = 3;
        fadeDir    = 1;
        break;
    }
  }
  private static final void resetToTitle() {
    if ( gameState == 57 ) {
      deleteRecordStore();
      levelInMemory = false;
      menuIndex = 0;
      gameState = 1;
      screenState = gameState;
      drawFlags = 18;
      return;
    }
    gameState    = 49;
    screenState  = gameState;
    drawFlags    = 66;
    menuIndex    = 1;
  }
  //========================================================================================
  // ---- show splash for a few seconds, then load menu resources ----
  //========================================================================================
  private void updateIntro() {
    int elapsed = timers[2] - timers[1];

    if ( delayTimer > 0 ) {
      if ( elapsed > 0 ) {
        delayTimer -= elapsed;
        if ( delayTimer <= 0 ) {
          delayTimer = 0;
        }
      }
    } else if ( drawFlags == 1 ) {
      fadeStep++;
      if ( fadeStep > 15 ) {
        fadeStep = 15;
        clearSplash();
        initFixedArrays();
        loadFontsAndDialogs();
        loadHelpText();
        drawFlags = 18;
        if ( openRecordStore( false ) ) {
          closeRecordStore();
          menuIndex = 1;
        } else {
          menuIndex = 0;
        }
        this.addCommand( selectCommand );
      }
    } else {
      fadeStep = -1;
      if ( fadeStep < 0 ) {
        fadeStep = 0;
        gameState = 1;
        screenState = gameState;
      }
    }
  }

  private static void updateDelay() {
    delayTimer--;
    if ( delayTimer < 0 ) {
      menuIndex = 1;
      gameState = 19;
      levelInMemory = false;
      fadeDir = 1;
      delayTimer = 0;
      transition = 2;
      drawFlags = 34;
    }
  }
  //========================================================================================
  // ---- fade between screens and load resources in between ----
  //========================================================================================
  private final void updateTransition() {
    if ( transitionStep > 0 ) {
      transitionStep = 0;
    }

    if ( ( transition & 1 ) == 1 ) {
      if ( fadeDir == 1 ) {
        fadeStep++;
        if ( fadeStep > 15 ) { fadeStep = 15; transitionStep = 3; fadeDir = -1; }
      } else if ( fadeDir == -1 ) {
        fadeStep = -1;
        if ( fadeStep < 0 ) { fadeStep = 0; transitionStep = 1; fadeDir = 0; }
      }

      if ( transitionStep == 3 ) {
        if ( gameState != 3 && gameState != 19 ) {
          screenState = 13;
          drawFlags &= ~2;
          return;
        }
        clearMenuData();
        clearUiImages();
        clearHelpText();

        if ( menuIndex == 0 ) {
          resetLevelState();
          clearLevelData();
          clearUiImages();

          loadLevel( "/l" + level + ".pr" );
          loadPieceRoutes( "l" + stage + ".pt" );

          loadPieceImages();

          if ( openRecordStore( false ) ) {
            closeRecordStore();
            deleteRecordStore();
          }

          levelInMemory = true;
          resetTimer();
        } else {
          clearUiImages();
          loadPieceImages();
          if ( !levelInMemory ) {
            resetLevelState();

            loadLevel( "/l" + level + ".pr" );

            if ( openRecordStore( false ) ) {
              closeRecordStore();
              loadGame();
            } else {
              resetTimer();
            }

            loadPieceRoutes( "l" + stage + ".pt" );

            levelInMemory = true;
          } else {
            addPauseTime();
          }
        }
        syncTimers();
        loadProgress = 99;
        buildDrawList();
        buildGroundList();

        menuIndex = 1;
        screenState = 2;
        levelResult = 0;
        return;
      }
      if ( transitionStep == 1 ) {
        transition = 0;
        if ( gameState != 3 && gameState != 19 ) {
          gameState   = 13;
          screenState = gameState;
          drawFlags &= ~2;
          this.removeCommand( selectCommand );
          this.addCommand( backCommand );
          return;
        }
        gameState &= ~1;
        screenState = gameState;
        this.removeCommand( selectCommand );
        this.addCommand( menuCommand );
        return;
      }
    } else if ( ( transition & 2 ) == 2 ) {
      if ( fadeDir == 1 ) {
        fadeStep++;
        if ( fadeStep > 15 ) { fadeStep = 15; transitionStep = 3; fadeDir = -1; }
      } else if ( fadeDir == -1 ) {
        fadeStep = -1;
        if ( fadeStep < 0 ) { fadeStep = 0; transitionStep = 1; fadeDir = 0; }
      }

      if ( transitionStep == 3 ) {
        if ( gameState == 3 ) {
          clearImages();
          saveGame();
          loadUiImage();
          loadHelpText();
          setPauseTime();
          keyAction = 0;

          gameState |= 1;
          screenState = 1;
          drawFlags = 18;
          return;
        }
        if ( gameState == 19 ) {
          clearLevelData();
          clearImages();
          loadUiImage();
          loadHelpText();
          loadResultTexts();
          updateTimeText();
          screenState = 17;
          return;
        }
        drawFlags = 18;
        screenState = 1;
        return;
      }
      if ( transitionStep == 1 ) {
        transition = 0;
        if ( gameState == 3 ) {
          gameState &= ~2;
          screenState = gameState;
          this.removeCommand( menuCommand );
          this.addCommand( selectCommand );
          return;
        }
        if ( gameState == 19 ) {
          gameState = 17;
          this.removeCommand( menuCommand );
          this.addCommand( selectCommand );
          return;
        }
        gameState = 1;
        this.removeCommand( backCommand );
        this.addCommand( selectCommand );
      }
    }
  }
  //========================================================================================
  // ---- update player according to keys, then all other objects ----
  //========================================================================================
  private static final void updatePieces() {
    if ( pieceStatus[ playerPiece ] < 128 ) {
      if ( ( keyAction & 0x10 ) == 16 && pieceStatus[ playerPiece ] == 0 ) {
        pieceStatus[ playerPiece ] = 1;
      }
      setKeyDirection( keyAction & 0xf );

      switch ( pieceStatus[ playerPiece ] ) {
        case 0: // idle
          wakeSpotNear( playerTile );
          movePlayer( keyAction & 0xf );
          break;
        case 1: // attack, turn to a neighbour piece
          for ( int i = 0; i < 4; i++ ) {
            int tile = playerTile + neighbourOffsets[ playerTile / mapWidth & 1 ][ i ];
            if ( ( tileFlags[ tile ] & 4 ) == 4 && ( tileOwner[ tile ] & 0xff00 ) == 65280 ) {
              playerDirection = (byte)( ( i << 1 ) + 1 );
              pieceState[3][ playerPiece ] = playerDirection;
              pieceState[0][ playerPiece ] = playerDirection;
              break;
            }
          }
          if ( ( playerDirection & 1 ) == 0 ) playerDirection++;

          updateAttack( playerPiece );
          break;
        case 2: // pushing
          if ( playerDirection < 8 && playerDirection != pushDirection ) {
            pieceStatus[ playerPiece ] = 0;
            playerFrame = 1;
            break;
          }
          playerDirection = 8;
          break;
      }
    }

    updateSpots();
    updateAllPieces();
    updateEffect();
    updateNearPieces();
  }
  //========================================================================================
  // ---- attack animation of a piece ----
  //========================================================================================
  private static final void updateAttack( int index ) {
    switch ( pieceType[ pieceObject[index] ] ) {
      case 0:
        if ( playerFrame < 4 ) {
          playerFrame = 4;
          return;
        }
        if ( playerFrame == 5 ) {
          int front = playerTile + neighbourOffsets[ playerTile / mapWidth & 1 ][ playerDirection >> 1 ];
          int opponent;

          if ( ( tileFlags[ front ] & 4 ) == 4 && ( opponent = tileOwner[ front ] & 0xff ) != 255 ) {
            showPieceBar = true;
            if ( pieceStatus[ opponent ] != 0 && pieceStatus[ opponent ] != 64 ) {
              if ( pieceStatus[ opponent ] == 1 ) {
                pieceState[3][ opponent ] = pieceState[0][ opponent ];
                pieceState[4][ opponent ] = pieceState[1][ opponent ];
                pieceState[5][ opponent ] = (byte)pieceStatus[ opponent ];
                if ( pieceType[ pieceObject[opponent] ] == 5 ) {
                  pieceState[1][ opponent ] = (byte)( pieceState[0][ opponent ] != 0 && pieceState[0][ opponent ] != 3 ? 9 : 8 );
                  pieceState[6][ opponent ] = 1;
                } else {
                  pieceState[1][ opponent ] = (byte)( pieceState[0][ opponent ] != 0 && pieceState[0][ opponent ] != 3 ? 1 : 0 );
                  pieceState[0][ opponent ] = 4;
                  pieceState[6][ opponent ] = 1;
                }
                pieceStatus[ opponent ] = 16;
                pieceHealth[ opponent ] -= pieceDamage[ pieceType[ pieceObject[playerPiece] ] ];
                if ( pieceHealth[ opponent ] < 0 ) { pieceHealth[ opponent ] = 0; }
              }
            } else {
              pieceStatus[ opponent ] = 1;
              pieceState[9][ opponent ] = (byte)playerPiece;
            }
          }
        }
        playerFrame++;
        if ( playerFrame > 7 ) {
          playerFrame = 1;
          if ( ( keyAction & 0x10 ) != 16 ) { pieceStatus[ playerPiece ] = 0; }
        }
        break;
      case 1:
      case 2:
      case 3:
      case 4: {
        byte leader = pieceState[9][ index ];
        if ( leader == -1 ) {
          pieceState[1][ index ] = 1;
          pieceStatus[ index ] = 0;
          return;
        }
        if ( pieceStatus[ leader ] >= 128 ) {
          pieceState[1][ index ] = 1;
          pieceStatus[ index ] = 0;
          return;
        }
        if ( pieceStatus[ leader ] == 2 ) break;

        if ( pieceState[1][ index ] < 4 ) {
          pieceState[1][ index ] = 4;
          return;
        }
        if ( pieceState[1][ index ] == 6 ) {
          pieceState[3][ leader ] = pieceState[0][ leader ];
          pieceState[4][ leader ] = pieceState[1][ leader ];
          pieceState[5][ leader ] = (byte)pieceStatus[ leader ];

          if ( leader == playerPiece ) {
            playerFrame = (byte)( playerDirection != 1 && playerDirection != 7 ? 3 : 2 );
            playerDirection = 8;
          } else {
            pieceState[1][ leader ] = (byte)( pieceState[0][ leader ] != 0 && pieceState[0][ leader ] != 3 ? 1 : 0 );
            pieceState[0][ leader ] = 4;
          }
          pieceState[6][ leader ] = 1;
          pieceStatus[ leader ] = 16;
          pieceHealth[ leader ] -= pieceDamage[ pieceType[ pieceObject[index] ] ];
          if ( pieceHealth[ leader ] < 0 ) { pieceHealth[ leader ] = 0; }
        }

        pieceState[1][ index ]++;
        if ( pieceState[1][ index ] > 7 ) {
          pieceState[1][ index ] = 1;
          return;
        }
        break;
      }
    }
  }
  //========================================================================================
  // ---- apply the result of the finished dialog ----
  //========================================================================================
  private static final void applyDialogResult() {
    byte oldStage = stage;

    if ( currentDialog == 2 ) {
      pieceStatus[ targetPiece ] = 8;
      pieceState[9][ targetPiece ] = (byte)playerPiece;
      pieceState[7][ targetPiece ] = 1;
      pieceRoute[ targetPiece ] = null;
      return;
    }
    if ( currentDialog == 20 ) {
      pieceStatus[ targetPiece ] = 0;
      return;
    }

    switch ( stage ) {
      case 0:
        stage++;
        break;
      case 1:
        if ( currentDialog == 3 ) stage++;
        break;
      case 2:
        if ( currentDialog == 4 ) stage++;
        break;
      case 3:
        if ( currentDialog == 6 ) stage++;
        break;
      case 4:
        if ( currentDialog == 8 ) {
          stage++;
          pieceStatus[ targetPiece ] = 8;
          pieceState[9][ targetPiece ] = (byte)playerPiece;
          pieceState[7][ targetPiece ] = 1;
        }
        break;
      case 6:
        if ( currentDialog == 9 ) stage++;
        break;
      case 7:
        if ( currentDialog == 10 ) {
          stage++;
          score = 0;
          showScore = true;
        }
        break;
      case 8:
        if ( currentDialog == 18 ) {
          stage++;
          showScore = false;
        } else if ( currentDialog == 13 || currentDialog == 14 ) {
          pieceStatus[ targetPiece ] = 8;
          pieceState[9][ targetPiece ] = (byte)playerPiece;
          pieceState[7][ targetPiece ] = 1;
        } else if ( currentDialog == 15 || currentDialog == 16 ) {
          spawnPickup( pieceTileIndex[ targetPiece ] );
          pieceRoute[ targetPiece ] = null;
        }
        break;
      case 9:
        if ( currentDialog == 19 ) {
          stage++;
          pieceStatus[ targetPiece ] = 4;
          pieceState[3][ targetPiece ] = 0;
        }
        break;
      case 10:
        if ( currentDialog == 21 ) { stage++; }
        break;
      case 11:
        if ( currentDialog == 22 ) {
          pieceStatus[ targetPiece ] = 0;
        } else if ( currentDialog == 23 ) {
          delayTimer = 5;
          levelResult = 1;
          gameState = 18;
          screenState = gameState;
        }
        break;
    }

    if ( oldStage != stage ) {
      loadSpots( "l" + stage + ".pd" );
      loadPieceRoutes( "l" + stage + ".pt" );
    }
  }
  private static boolean addPieceDialog( byte dialog ) {
    byte    buffer[];
    boolean added = true;

    if ( dialog >= 0 ) {
      for ( int i = 0; i < pieceDialogs[ targetPiece ].length; i++ ) {
        if ( dialog == pieceDialogs[ targetPiece ][ i ] ) {
          added = false;
          break;
        }
      }
    } else {
      added = false;
    }

    if ( added ) {
      if ( pieceDialogs[ targetPiece ][ 0 ] == -1 ) {
        pieceDialogs[ targetPiece ][ 0 ] = dialog;
      } else {
        buffer = new byte[ pieceDialogs[ targetPiece ].length + 1 ];
        for ( int i = 0; i < pieceDialogs[ targetPiece ].length; i++ ) {
          buffer[ i ] = pieceDialogs[ targetPiece ][ i ];
        }
        buffer[ pieceDialogs[ targetPiece ].length ] = dialog;
        pieceDialogs[ targetPiece ] = buffer;
      }
    }
    return added;
  }
  private static final int indexOfPieceDialog( int dialog ) {
    for ( int i = 0; i < pieceDialogs[ targetPiece ].length; i++ ) {
      if ( pieceDialogs[ targetPiece ][ i ] == dialog ) {
        return i;
      }
    }
    return -1;
  }
  private static final void removePieceDialog( int dialog ) {
    int length = pieceDialogs[ targetPiece ].length - 1;

    if ( length == 0 ) {
      pieceDialogs[ targetPiece ][ 0 ] = -1;
      return;
    }
    byte [] buffer = new byte[ length ];
    int i = 0;
    int j = 0;
    while ( i < pieceDialogs[ targetPiece ].length ) {
      if ( pieceDialogs[ targetPiece ][ i ] == dialog ) {
        i++;
        continue;
      }
      buffer[ j ] = pieceDialogs[ targetPiece ][ i ];
      i++;
      j++;
    }
    pieceDialogs[ targetPiece ] = buffer;
  }
  //========================================================================================
  // ---- choose dialog for a piece of 'kind' at the current stage ----
  //========================================================================================
  private static final boolean chooseDialog( int kind ) {
    boolean chosen = false;

    currentDialog = -1;

    if ( kind == 1 ) {
      currentDialog = 2;
      chosen = true;
    } else {
      if ( pieceHealth[ targetPiece ] <= pieceDamage[0] ) {
        switch ( kind ) {
          case 2:
          case 4:
            if ( stage != 8 && stage != 5 ) {
              currentDialog = 20;
              chosen = true;
            }
            break;
          case 3:
          case 5:
            currentDialog = 20;
            chosen = true;
            break;
        }
        if ( chosen ) {
          if ( addPieceDialog( currentDialog ) ) {
            pieceState[7][ targetPiece ] = 0;
            return true;
          }
          chosen = false;
        }
      }

      switch ( stage ) {
        case 0:
          currentDialog = 0;
          break;
        case 1:
          switch ( kind ) {
            case 4:
              currentDialog = 1;
              break;
            case 5:
              currentDialog = 3;
              break;
          }
          break;
        case 2:
          switch ( kind ) {
            case 3:
              currentDialog = 4;
              break;
            case 5:
              currentDialog = 3;
              break;
          }
          break;
        case 3:
          switch ( kind ) {
            case 3:
              currentDialog = 5;
              break;
            case 4:
              currentDialog = 6;
              break;
          }
          break;
        case 4:
          switch ( kind ) {
            case 2:
              currentDialog = 8;
              break;
            case 4:
              currentDialog = 7;
              break;
          }
          break;
        case 6:
          switch ( kind ) {
            case 4:
              currentDialog = 9;
              break;
          }
          break;
        case 7:
          switch ( kind ) {
            case 3:
              currentDialog = 10;
              break;
          }
          break;
        case 8:
          switch ( kind ) {
            case 2:
            case 4:
              if ( indexOfPieceDialog( 17 ) == -1 ) {
                if ( indexOfPieceDialog( 15 ) == -1 && indexOfPieceDialog( 16 ) == -1 ) {
                  if ( indexOfPieceDialog( 13 ) == -1 && indexOfPieceDialog( 14 ) == -1 ) {
                    currentDialog = (byte)( 13L + ( System.currentTimeMillis() / 1000L & 1L ) );
                  } else if ( pieceHealth[ targetPiece ] <= pieceDamage[0] ) {
                    currentDialog = (byte)( 15L + ( System.currentTimeMillis() / 1000L & 1L ) );
                    addPieceDialog( (byte) 20 );
                  } else {
                    if ( indexOfPieceDialog( 13 ) != -1 ) {
                      removePieceDialog( 13 );
                    } else {
                      removePieceDialog( 14 );
                    }
                    currentDialog = (byte)( 13L + ( System.currentTimeMillis() / 1000L & 1L ) );
                  }
                } else {
                  currentDialog = 17;
                }
              }
              break;
            case 3:
              if ( score == 0 ) {
                currentDialog = 11;
                break;
              }
              if ( score < 150 ) {
                currentDialog = 12;
                break;
              }
              currentDialog = 18;
              break;
          }
          break;
        case 9:
          switch ( kind ) {
            case 5:
              currentDialog = 19;
              break;
          }
          break;
        case 10:
          if ( kind == 0 ) {
            currentDialog = 21;
          }
          break;
        case 11:
          if ( remainingCount == 0 ) {
            currentDialog = 23;
            break;
          }
          switch ( kind ) {
            case 2:
            case 3:
            case 4:
              currentDialog = 22;
              break;
          }
          break;
        case 12:
          return false;
      }
      if ( addPieceDialog( currentDialog ) ) {
        chosen = true;
      }
    }

    return chosen;
  }
  //========================================================================================
  // ---- start a dialog with a piece ----
  //========================================================================================
  private static final void startDialog( int index, boolean force ) {
    if ( ( pieceStatus[ index ] == 0 || pieceStatus[ index ] == 64 ) && ( targetPiece != index || force ) ) {
      targetPiece = (short)index;

      if ( chooseDialog( pieceType[ pieceObject[index] ] ) ) {
        dialogView = new byte[ dialogText[ currentDialog ].length ][];
        for ( int i = 0; i < dialogView.length; i++ ) {
          dialogView[i] = new byte[ dialogText[ currentDialog ][ i ].length ];
          dialogView[i][0] = dialogText[ currentDialog ][ i ][ 0 ];
          dialogView[i][1] = -1;
        }

        playerFrame = 1;
        pieceStatus[ playerPiece ] = 0;
        dialogGlyph  = 1;
        dialogRow    = 0;
        dialogScroll = 0;
        transition   = 1;
        gameState    = 10;
        screenState  = gameState;

        keyAction = 0;
      }
    }
  }
  //========================================================================================
  // ---- show next letter of the dialog, or the whole dialog when 'skip' ----
  //========================================================================================
  private static final void advanceDialog( boolean skip ) {
    if ( !skip ) {
      if ( dialogGlyph == dialogView[ dialogRow ].length ) {
        if ( dialogRow + 1 == dialogView.length ) {
          gameState = 14;
          screenState = gameState;
          return;
        }
        dialogGlyph = 1;
        if ( dialogRow + 1 < dialogView.length ) {
          dialogRow++;
          if ( dialogRow == dialogScroll + dialogRowsVisible ) {
            dialogScroll++;
          }
        }
      }
      dialogView[ dialogRow ][ dialogGlyph ] = dialogText[ currentDialog ][ dialogRow ][ dialogGlyph ];

      dialogGlyph++;
      if ( dialogGlyph < dialogView[ dialogRow ].length ) {
        dialogView[ dialogRow ][ dialogGlyph ] = -1;
        return;
      }
    } else {
      for ( int row = dialogRow; row < dialogView.length; row++ ) {
        for ( int i = 0; i < dialogView[ row ].length; i++ ) {
          dialogView[ row ][ i ] = dialogText[ currentDialog ][ row ][ i ];
        }
      }
      if ( dialogView.length > dialogRowsVisible ) {
        dialogScroll = (byte)( dialogView.length - dialogRowsVisible );
      }

      gameState = 14;
      screenState = gameState;
    }
  }
  //========================================================================================
  // ---- open or close the dialog box ----
  //========================================================================================
  private static final void updateDialogTransition() {
    if ( transitionStep > 0 ) { transitionStep = 0; }

    if ( transition == 1 ) {
      // Opening sets the box height to dialogBox[1][0] and the width listed for this dialog in
      // dialogWidths, shows the whole text, then scrolls back to the top.
      dialogBox[1][1] = dialogBox[1][0];
      dialogBox[0][1] = dialogWidths[ currentDialog ];

      transitionStep = 1;

      if ( transitionStep > 0 ) {
        transition = 0;
        advanceDialog( true );
        gameState = 14;
        screenState = 8;
        dialogScroll = 0;
        return;
      }
    } else if ( transition == 2 ) {
      dialogBox[1][1] = 0;
      dialogBox[0][1] = 0;

      transitionStep = 1;

      if ( transitionStep > 0 ) {
        applyDialogResult();
        transition = 0;

        if ( gameState != 18 ) {
          gameState = 2;
        }
        screenState = 2;
      }
    }
  }
  //========================================================================================
  // ---- wake up a spot close to the player ----
  //========================================================================================
  private static final void wakeSpotNear( int index ) {
    int near;

    if ( ( tileFlags[ index ] & 0x40 ) == 64 ) {
      if ( wakeSpot( index - ( mapWidth << 1 ) ) ) return;
      if ( wakeSpot( index - ( mapWidth << 1 ) - 1 ) ) return;

      near = index - mapWidth * 3;
      if ( ( index / mapWidth & 1 ) == 1 ) near++;
      if ( wakeSpot( near ) ) return;

      if ( wakeSpot( index + ( mapWidth << 1 ) ) ) return;
      if ( wakeSpot( index - 1 ) ) return;

      near = index + mapWidth - 1;
      if ( ( index / mapWidth & 1 ) == 1 ) near++;
      if ( wakeSpot( near ) ) return;

      if ( wakeSpot( index + 1 ) ) return;
      if ( wakeSpot( index - ( mapWidth << 1 ) ) ) return;
      if ( wakeSpot( index - 1 ) ) return;
      if ( wakeSpot( index + ( mapWidth << 1 ) ) ) return;

      near = index - mapWidth;
      if ( ( index / mapWidth & 1 ) == 1 ) near++;
      if ( wakeSpot( near ) ) return;

      if ( wakeSpot( index - ( mapWidth << 1 ) ) ) return;

      near = index - ( mapWidth + 1 );
      if ( ( index / mapWidth & 1 ) == 1 ) near++;
      if ( wakeSpot( near ) ) return;

      if ( wakeSpot( index + 1 ) ) return;

      near = index + mapWidth;
      if ( ( index / mapWidth & 1 ) == 1 ) near++;
      if ( wakeSpot( near ) ) return;

      near = index - mapWidth;
      if ( ( index / mapWidth & 1 ) == 1 ) near++;
      if ( wakeSpot( near ) ) return;
    }
  }
  private static final boolean wakeSpot( int tile ) {
    int spot = tileOwner[ tile ] & 0xff;

    if ( ( tileFlags[ tile ] & 0x10 ) == 16 && spotFlags[ spot ] == 0 ) {
      spotFlags[ spot ] = 8;
      return true;
    }
    return false;
  }
  //========================================================================================
  // ---- move active spots along their tiles ----
  //========================================================================================
  private static final void updateSpots() {
    int elapsed = timers[2] - timers[1];
    int kind = 0;

    for ( int i = 0; i < spotCount; i++ ) {
      int state = spotFlags[i] >> 3 & 3;

      if ( state <= 0 || state >= 3 ) continue;

      int delay = spotFlags[ i ] >> 5 & 7;
      int step = spotFlags[ i ] & 7;

      if ( delay == 0 ) {
        // Spot type to kind: types 0..2 give 0, 3 gives 1, 7 and 8 give 2, 9 and 10 give 3 and 4.
        // The kind selects the row of spotTileOffsets.
        switch ( pieceType[ spotObject[ tileOwner[ spotCurrentTile[i] ] ] ] ) {
          case 0:
          case 1:
          case 2:
            kind = 0;
            break;
          case 3:
            kind = 1;
            break;
          case 7:
          case 8:
            kind = 2;
            break;
          case 9:
          case 10:
            kind = pieceType[ spotObject[ tileOwner[ spotCurrentTile[i] ] ] ] - 6;
            break;
        }
        if ( state == 1 ) {
          step++;
          if ( step == spotTileOffsets[ kind ].length ) {
            step--;
            state = 2;
            delay = 5;
            if ( pieceType[ spotObject[ tileOwner[ spotCurrentTile[i] ] ] ] == 7 && stage == 10 ) {
              startDialog( playerPiece, false );
            }
          }
        } else if ( state == 2 && --step < 0 ) {
          step = 0;
          state = 0;
          delay = 0;
          if ( stage == 5 ) { state = 3; }
        }

        // spotTileOffsets[kind][step] is the tile for each step relative to the spot's origin.
        // Origins on odd rows need +1 on the steps that cross a row, because of the half-tile
        // shift.
        int tile = (short)( spotOrigin[ i ] + spotTileOffsets[ kind ][ step ] );

        if ( ( spotOrigin[ i ] / mapWidth & 1 ) == 1 ) {
          switch ( kind ) {
            case 0:
              if ( step == 1 || step == 2 ) tile++;
              break;
            case 1:
            case 3:
            case 4:
              if ( step == 3 ) tile++;
              break;
            case 2:
              if ( step == 2 ) tile++;
              break;
          }
        }

        if ( ( tileFlags[ tile ] & 4 ) != 4 ) {
          short oldTile = spotCurrentTile[ i ];
          spotCurrentTile[ i ] = (short)tile;

          if ( spotCurrentTile[ i ] != oldTile ) {
            tileFlags[ spotCurrentTile[ i ] ] |= 0x10;
            tileOwner[ spotCurrentTile[ i ] ] = tileOwner[ oldTile ];
            tileFlags[ oldTile ] &= ~0x10;
            tileOwner[ oldTile ] = -1;

            if ( kind == 2 && state == 2 && step < 2 ) {
              tileFlags[ oldTile ] |= 0x10;
              tileOwner[ oldTile ] = (short)( tileOwner[ spotCurrentTile[ i ] ] | 0x100 );
            } else if ( ( kind & 1 ) == 1 ) {
              tileFlags[ oldTile ] &= ~0x80;
              tileFlags[ spotCurrentTile[ i ] ] |= 0x80;
            }
          }
          spotFlags[i] = (byte)( step | state << 3 | delay << 5 );
        } else if ( state == 2 ) {
          step++;
          spotFlags[i] = (byte)( step | 8 | delay << 5 );
        }
      } else if ( elapsed != 0 ) {
        int left = delay - elapsed;
        if ( left < 0 ) { left = 0; }
        spotFlags[ i ] = (byte)( step | state << 3 | left << 5 );
      }
    }
  }
  //========================================================================================
  // ---- turn a piece one step towards its wanted direction ----
  //========================================================================================
  private static final void turnPiece( int index ) {
    if ( Math.abs( pieceState[3][ index ] - pieceState[0][ index ] ) == 3 ) {
      if ( pieceState[3][ index ] < pieceState[0][ index ] ) {
        pieceState[0][ index ] = (byte)( ++pieceState[0][ index ] & 3 );
      } else {
        pieceState[0][ index ]--;
        if ( pieceState[0][ index ] < 0 ) {
          pieceState[0][ index ] += 4;
        }
      }
    } else if ( pieceState[3][ index ] < pieceState[0][ index ] ) {
      pieceState[0][ index ]--;
      if ( pieceState[0][ index ] < 0 ) {
        pieceState[0][ index ] += 4;
      }
    } else {
      pieceState[0][ index ] = (byte)( ++pieceState[0][ index ] & 3 );
    }
  }
  //========================================================================================
  // ---- health refill (1) and score count (2) effects ----
  //========================================================================================
  private static final void updateEffect() {
    if ( effectType == 0 ) return;

    switch ( effectType ) {
      case 1:
        effectTimer -= 3;

        if ( effectTimer > 0 ) {
          pieceHealth[ playerPiece ] += 3;

          if ( pieceHealth[ playerPiece ] > pieceMaxHealth[0] ) {
            pieceHealth[ playerPiece ] = pieceMaxHealth[0];
          }
        }
        if ( effectTimer < -21 ) {
          showPieceBar = false;
          effectType = 0;
          return;
        }
        showPieceBar = true;
        barPieces[0] = (byte)playerPiece;
        return;
      case 2: {
        int left = effectTimer - 9;
        if ( effectTimer > 0 ) {
          score += 9;
          if ( left < 0 ) { score += left; }
        }
        effectTimer -= 9;
        if ( effectTimer < -51 ) { effectType = 0; }
        break;
      }
    }
  }
  //========================================================================================
  // ---- make a piece near the player turn to him ----
  //========================================================================================
  private static final void facePlayer( int piece, int tile, int kind ) {
    if ( pieceStatus[piece] == 0 && stage < 11 || pieceStatus[piece] == 64 && stage > 10 ) {
      if ( kind != 5 ) {
        pieceState[1][ piece ] = 1;
      }

      int dx = tileX[tile] - tileX[playerTile];
      int dy = ( tileY[tile] - tileY[playerTile] ) * 7;

      int direction;
      if ( dx > 0 ) {
        direction = dy > 0 ? 1 : 0;
      } else {
        direction = dy > 0 ? 2 : 3;
      }
      if ( pieceState[0][ piece ] == direction ) {
        startDialog( piece, false );
        return;
      }
      pieceState[5][ piece ] = (byte)pieceStatus[ piece ];
      pieceStatus[ piece ] = 4;
      pieceState[3][ piece ] = (byte)direction;
    }
  }
  //========================================================================================
  // ---- append an object of 'type' on 'tile' ----
  //========================================================================================
  private static final void addObject( int type, int tile ) {
    byte [] types = new byte[ pieceType.length + 1 ];
    short [][] positions = new short[2][ types.length ];
    int offset = 0;

    System.arraycopy( pieceType, 0, types, 0, pieceType.length );
    System.arraycopy( pieceXY[0], 0, positions[0], 0, pieceXY[0].length );
    System.arraycopy( pieceXY[1], 0, positions[1], 0, pieceXY[1].length );
    if ( type == 22 ) {
      offset = 4;
    }
    positions[0][ pieceType.length ] = (short)( tileX[tile] + offset );
    positions[1][ pieceType.length ] = (short)( tileY[tile] * 7 );
    types[ pieceType.length ] = (byte)type;
    pieceType = types;
    pieceXY = positions;
  }
  //========================================================================================
  // ---- put a locked box on a free ground tile next to 'index' ----
  //========================================================================================
  private static final void spawnPickup( int index ) {
    int side = index / mapWidth & 1;
    int dir = (int)( System.currentTimeMillis() / 1000L & 3L );

    for ( int l = 0; l < 4; l++ ) {
      int tile = index + neighbourOffsets[ side ][ dir & 3 ];

      if ( tileFlags[ tile ] == 1 ) {
        tileOwner[ tile ] = (short)pieceType.length;
        tileFlags[ tile ] |= 2;
        addObject( 22, tile );
        spawnCount++;
        pickupTiles.addElement( new Short( (short)tile ) );
        return;
      }
      dir++;
    }
  }
  //========================================================================================
  // ---- pick up a locked object, start its effect ----
  //========================================================================================
  private static final void takePickup( int tile, int type ) {
    // Type 20 refills health and any other pickup adds score. The object entry stays in pieceType;
    // only the tile is cleared, and it leaves pickupTiles so a save no longer restores it.
    if ( type == 20 ) {
      effectTimer = 21;
      effectType = 1;
    } else {
      effectTimer = 51;
      effectType = 2;
    }

    if ( pickupTiles != null ) {
      int max = pickupTiles.size();
      for ( int i = 0; i < max; i++ ) {
        if ( tile == ((Short) pickupTiles.elementAt(i)).shortValue() ) {
          pickupTiles.removeElementAt(i);
          break;
        }
      }
    }
    tileFlags[ tile ] &= ~2;
    tileOwner[ tile ] = -1;
  }
  //========================================================================================
  // ---- move a following piece towards the player ----
  //========================================================================================
  private static final void followPlayer( int index ) {
    short tile = pieceTileIndex[ index ];
    short goal = playerTile;
    int   dx = tileX[ goal ] - tileX[ tile ];
    int   dy = ( tileY[ goal ] - tileY[ tile ] ) * 7;
    int   blocked = 0;
    int   direction;

    if ( Math.abs( dx ) > Math.abs( dy ) ) {
      if ( dx > 0 ) {
        direction = dy > 0 ? 3 : 2;
      } else {
        direction = dy > 0 ? 0 : 1;
      }
    } else if ( dy > 0 ) {
      direction = dx > 0 ? 3 : 0;
    } else {
      direction = dx > 0 ? 2 : 1;
    }

    if ( pieceState[0][ index ] != direction ) {
      pieceState[0][ index ] = (byte)direction;
      pieceState[1][ index ] = 1;
      return;
    }
    byte frame = (byte)( ( pieceState[0][ index ] << 1 ) + 1 );

    movePoint( pieceXY, pieceMoveDelta[0][ pieceType[ pieceObject[index] ] ],
          pieceMoveDelta[1][ pieceType[ pieceObject[index] ] ], frame, pieceObject[index] );

    int next;
    if ( ( next = findTile( pieceXY[0][ pieceObject[index] ], pieceXY[1][ pieceObject[index] ], frame ) ) == -1 ) {
      blocked = 1;
    } else if ( pieceTileIndex[index] != next && ( tileFlags[ next ] & 0x3f ) > 1 ) {
      if ( ( tileFlags[ next ] & 4 ) != 4 ) {
        pieceStatus[ index ] = 0;
        pieceState[1][ index ] = 1;
      } else if ( next == goal ) {
        if ( pieceState[7][ index ] > 0 ) {
          pieceStatus[ index ] = 1;
        } else {
          pieceStatus[ index ] = 0;
          startDialog( index, false );
        }
      }
      blocked = 1;
    }

    if ( blocked != 0 ) {
      movePoint( pieceXY, -pieceMoveDelta[0][ pieceType[ pieceObject[index] ] ],
              -pieceMoveDelta[1][ pieceType[ pieceObject[index] ] ], frame, pieceObject[index] );
      pieceState[1][ index ] = 1;
      return;
    }

    pieceState[1][ index ] = (byte)( ++pieceState[1][ index ] & 3 );

    if ( ( tileOwner[ pieceTileIndex[index] ] & 0xff00 ) == 65280 ) {
      tileFlags[ pieceTileIndex[index] ] &= ~4;
      tileOwner[ pieceTileIndex[index] ] = -1;
    } else {
      tileOwner[ pieceTileIndex[index] ] |= 0xff;
    }

    pieceTileIndex[ index ] = (short)next;

    if ( ( tileFlags[ pieceTileIndex[index] ] & 4 ) == 4 ) {
      tileOwner[ pieceTileIndex[index] ] &= ~0xff;
      tileOwner[ pieceTileIndex[index] ] |= index;
    } else {
      tileFlags[ pieceTileIndex[index] ] |= 4;
      tileOwner[ pieceTileIndex[index] ] = (short)( index | 0xff00 );
    }

    if ( next + neighbourOffsets[ next / mapWidth & 1 ][ frame >> 1 ] == goal ) {
      if ( pieceState[7][ index ] > 0 ) {
        pieceStatus[ index ] = 1;
        return;
      }
      startDialog( index, false );
    }
  }
  //========================================================================================
  // ---- update state of all pieces ----
  //========================================================================================
  private static final void updateAllPieces() {
    int barCount = 1;

    try {
      for ( int i = 0; i < barPieces.length; i++ ) {
        barPieces[i] = -1;
      }
      for ( int i = 0; i < pieceTotal; i++ ) {
        switch ( pieceType[ pieceObject[i] ] ) {
          case 0:
            if ( pieceStatus[i] == 16 ) {
              if ( pieceState[6][ i ] > 0 ) {
                pieceState[6][ i ]--;
                break;
              }
              if ( pieceHealth[i] <= 0 ) {
                pieceStatus[i] = 128;
                playerDirection = 8;
                playerFrame = (byte)( pieceState[3][i] != 1 && pieceState[3][i] != 7 ? 5 : 4 );
                keyAction = 0;
                break;
              }
              playerDirection = pieceState[3][i];
              playerFrame = pieceState[4][i];
              pieceStatus[i] = pieceState[5][i];
              break;
            }
            if ( pieceStatus[i] == 128 ) {
              playerFrame += 2;
              if ( playerFrame > 7 ) {
                playerFrame -= 2;
                pieceStatus[ i ] = 256;
                tileOwner[ pieceTileIndex[ i ] ] = (short)( tileOwner[ pieceTileIndex[ i ] ] << 8 | 0xff );
                delayTimer = 5;
                levelResult = -1;
                gameState = 18;
                screenState = gameState;
              }
            }
            break;
          case 1:
          case 2:
          case 3:
          case 4:
            switch ( pieceStatus[i] ) {
              case 0:
                if ( pieceRoute[i] != null ) {
                  int frame = ( pieceState[0][i] << 1 ) + 1;
                  movePoint( pieceXY, pieceMoveDelta[0][ pieceType[ pieceObject[i] ] ],
                        pieceMoveDelta[1][ pieceType[ pieceObject[i] ] ], frame, pieceObject[i] );
                  int next = findTile( pieceXY[0][ pieceObject[i] ], pieceXY[1][ pieceObject[i] ], frame );
                  pieceState[1][i] = (byte)( ++pieceState[1][i] & 3 );
                  if ( next != -1 && pieceTileIndex[i] != next ) {
                    int step = pieceRouteStep[i] + 1;
                    if ( step == pieceRoute[i].length ) {
                      step = 0;
                      if ( pieceRoute[i][0] == -1 ) {
                        pieceState[1][i] = 1;
                        pieceRoute[i] = null;
                        if ( stage == 11 ) {
                          pieceStatus[i] = 4;
                          pieceState[3][i] = (byte)( pieceState[0][i] + 2 & 3 );
                          remainingCount--;
                        }
                        continue;
                      }
                    }
                    int target = pieceTileIndex[i] + pieceRoute[i][step];
                    if ( next != target ) {
                      movePoint( pieceXY, -pieceMoveDelta[0][ pieceType[ pieceObject[i] ] ],
                            -pieceMoveDelta[1][ pieceType[ pieceObject[i] ] ], frame, pieceObject[i] );
                      int dx = tileX[ target ] - tileX[ pieceTileIndex[i] ];
                      int dy = ( tileY[ target ] - tileY[ pieceTileIndex[i] ] ) * 7;
                      int direction;
                      if ( dy < 0 ) {
                        direction = dx < 0 ? 1 : 2;
                      } else {
                        direction = dx < 0 ? 0 : 3;
                      }
                      pieceState[0][i] = (byte)direction;
                      pieceState[1][i] = 1;
                    } else {
                      int blocked = 0;
                      if ( ( tileFlags[ next ] & 0x3f ) > 1 ) {
                        if ( ( tileFlags[ next ] & 4 ) == 4 ) {
                          if ( ( tileOwner[ next ] & 0xff ) != 255 ) {
                            int other = tileOwner[ next ] & 0xff;
                            if ( pieceStatus[ other ] < 128 && pieceType[ pieceObject[other] ] == 1 ) {
                              pieceStatus[i] = 1;
                              pieceState[9][i] = (byte)other;
                              pieceStatus[ other ] = 1;
                              pieceState[9][ other ] = (byte)i;
                            }
                            blocked = 1;
                          } else {
                            blocked = 0;
                          }
                        } else {
                          blocked = 1;
                        }
                      }
                      wakeSpotNear( next );
                      if ( blocked != 0 ) {
                        movePoint( pieceXY, -pieceMoveDelta[0][ pieceType[ pieceObject[i] ] ],
                              -pieceMoveDelta[1][ pieceType[ pieceObject[i] ] ], frame, pieceObject[i] );
                        pieceState[1][i] = 1;
                      } else {
                        if ( ( tileOwner[ pieceTileIndex[i] ] & 0xff00 ) == 65280 ) {
                          tileFlags[ pieceTileIndex[i] ] &= ~4;
                          tileOwner[ pieceTileIndex[i] ] = -1;
                        } else {
                          tileOwner[ pieceTileIndex[i] ] |= 0xff;
                        }
                        pieceTileIndex[i] = (short)next;
                        if ( ( tileFlags[ pieceTileIndex[i] ] & 4 ) == 4 ) {
                          tileOwner[ pieceTileIndex[i] ] &= ~0xff;
                          tileOwner[ pieceTileIndex[i] ] |= i;
                        } else {
                          tileFlags[ pieceTileIndex[i] ] |= 4;
                          tileOwner[ pieceTileIndex[i] ] = (short)( i | 0xff00 );
                        }
                        pieceRouteStep[i]++;
                        if ( pieceRouteStep[i] == pieceRoute[i].length ) {
                          pieceRouteStep[i] = 0;
                        }
                      }
                    }
                  }
                }
                break;
              case 1: {
                int tile = pieceTileIndex[i] + neighbourOffsets[ pieceTileIndex[i] / mapWidth & 1 ][ pieceState[0][i] ];
                if ( ( tileFlags[ tile ] & 4 ) == 4 ) {
                  if ( ( tileOwner[ tile ] & 0xff ) != 255 ) {
                    showPieceBar = true;
                    if ( pieceState[9][i] == ( tileOwner[ tile ] & 0xff ) ) {
                      updateAttack( i );
                    }
                    barPieces[ barCount ] = (byte)i;
                    barCount++;
                  }
                  break;
                }
                if ( pieceState[7][ i ] > 0 ) {
                  pieceStatus[i] = 8;
                } else {
                  pieceStatus[i] = 0;
                  pieceState[9][ i ] = -1;
                }
                pieceState[1][i] = 1;
                break;
              }
              case 4:
                if ( pieceState[0][i] != pieceState[3][i] ) {
                  turnPiece( i );
                  break;
                }
                if ( stage == 11 && remainingCount == 0 ) {
                  pieceStatus[i] = 0;
                  startDialog( i, true );
                }
                pieceStatus[i] = pieceState[5][i];
                startDialog( i, false );
                break;
              case 8:
                followPlayer( i );
                break;
              case 16:
                if ( pieceState[6][ i ] > 0 ) {
                  pieceState[6][i]--;
                } else if ( pieceHealth[i] <= 0 ) {
                  pieceStatus[i] = 128;
                  pieceState[1][i] = (byte)( pieceState[3][i] != 0 && pieceState[3][i] != 3 ? 3 : 2 );
                } else {
                  pieceState[0][i] = pieceState[3][i];
                  pieceState[1][i] = pieceState[4][i];
                  pieceStatus[i] = pieceState[5][i];

                  if ( pieceHealth[ i ] <= pieceDamage[0] && pieceState[9][i] == playerPiece ) {
                    switch ( pieceType[ pieceObject[i] ] ) {
                      case 2:
                      case 3:
                      case 4:
                        if ( stage != 5 ) {
                          pieceState[1][i] = 1;
                          pieceStatus[i] = 0;
                          startDialog( i, true );
                        }
                        break;
                    }
                  }
                }
                barPieces[ barCount ] = (byte)i;
                barCount++;
                break;
              case 128:
                pieceState[1][i] += 2;

                if ( pieceState[1][i] > 5 ) {
                  pieceState[1][i] -= 2;
                  pieceStatus[ i ] = 256;
                  tileOwner[ pieceTileIndex[ i ] ] = (short)( tileOwner[ pieceTileIndex[ i ] ] << 8 | 0xff );

                  if ( stage == 5 ) {
                    loadSpots( "l" + ++stage + ".pd" );
                  } else {
                    switch ( pieceType[ pieceObject[i] ] ) {
                      case 2:
                      case 3:
                      case 4:
                        delayTimer = 5;
                        levelResult = -1;
                        gameState = 18;
                        screenState = gameState;
                        break;
                    }
                  }
                }
                break;
            }
            break;
          case 5:
            switch ( pieceStatus[i] ) {
              // Kind 5 stays in status 1 while the first neighbouring piece found is fighting;
              // otherwise, or with no live piece beside it, it goes idle.
              case 1: {
                int tile = -1;
                int j = 0;
                while ( j < 4 ) {
                  tile = pieceTileIndex[i] + neighbourOffsets[ pieceTileIndex[i] / mapWidth & 1 ][ j ];
                  if ( ( tileFlags[ tile ] & 4 ) != 4 || ( tileOwner[ tile ] & 0xff ) == 255 ) {
                    j++;
                    continue;
                  }
                  if ( pieceStatus[ tileOwner[ tile ] & 0xff ] == 1 ) {
                    barPieces[ barCount ] = (byte)i;
                    barCount++;
                  } else {
                    pieceStatus[i] = 0;
                  }
                  break;
                }
                if ( j == 4 ) {
                  pieceStatus[i] = 0;
                }
                break;
              }
              case 4:
                if ( pieceState[0][i] != pieceState[3][i] ) {
                  turnPiece( i );
                  break;
                }
                if ( stage == 10 ) {
                  pieceStatus[i] = 32;
                  break;
                }
                pieceStatus[i] = 0;
                startDialog( i, false );
                break;
              case 16:
                if ( pieceState[6][ i ] > 0 ) {
                  pieceState[6][i]--;
                } else if ( pieceHealth[i] <= 0 ) {
                  pieceStatus[i] = 128;
                  pieceState[1][i] = (byte)( pieceState[3][i] != 0 && pieceState[3][i] != 3 ? 11 : 10 );
                } else {
                  pieceStatus[i] = pieceState[5][i];
                  if ( pieceHealth[ i ] <= pieceDamage[0] ) {
                    pieceStatus[i] = 0;
                    startDialog( i, true );
                  }
                }
                barPieces[ barCount ] = (byte)i;
                barCount++;
                break;
              case 32:
                if ( pieceState[1][i] < 4 ) {
                  pieceState[1][i] = 4;
                  break;
                }
                pieceState[1][i]++;
                if ( pieceState[1][i] > 7 ) {
                  pieceState[5][i] = (byte)pieceStatus[i];
                  pieceStatus[i] = 128;
                  pieceState[1][i] = 10;
                }
                break;
              case 128:
                pieceState[1][i] += 2;

                if ( pieceState[1][i] > 13 ) {
                  pieceState[1][i] -= 2;
                  pieceStatus[ i ] = 256;
                  tileOwner[ pieceTileIndex[ i ] ] = (short)( tileOwner[ pieceTileIndex[ i ] ] << 8 | 0xff );

                  if ( pieceState[5][i] != 32 ) {
                    delayTimer = 5;
                    levelResult = -1;
                    gameState = 18;
                    screenState = gameState;
                  }
                }
                break;
            }
            break;
        }

        if ( pieceStatus[i] < 128 && pieceState[7][i] > 0 && pieceState[8][i] == 0 ) {
          pieceState[1][i] = 1;
          if ( pieceStatus[i] != 64 ) {
            pieceStatus[i] = 0;
          }
        }
        pieceState[8][i] = 0;
      }
      if ( showPieceBar ) {
        if ( barCount > 1 ) {
          barPieces[0] = (byte)playerPiece;
        } else {
          showPieceBar = false;
        }
      }
    } catch ( Exception e ) { e.printStackTrace(); }
  }
  //========================================================================================
  // ---- pieces around the player react to him ----
  //========================================================================================
  private static final void updateNearPieces() {
    for ( int i = 0; i < nearTiles.length; i++ ) {
      int piece;
      if ( nearTiles[i] >= 0 && playerTile != nearTiles[i] && ( tileFlags[ nearTiles[i] ] & 4 ) == 4
            && ( piece = tileOwner[ nearTiles[i] ] & 0xff ) != 255 && pieceStatus[ piece ] < 128 ) {
        if ( pieceType[ pieceObject[piece] ] == 1 ) {
          if ( pieceStatus[ piece ] == 0 ) { pieceStatus[ piece ] = 8; }
        } else {
          facePlayer( piece, nearTiles[i], pieceType[ pieceObject[piece] ] );
        }
      }
    }
  }
  //========================================================================================
  // ---- move the player and the camera ----
  //========================================================================================
  private static final void movePlayer( int direction ) {
    int  blocked = 0;
    byte type = -1;
    int  stopped = 0;

    if ( direction != 0 ) {
      movePoint( playerPos, pieceMoveDelta[0][0], pieceMoveDelta[1][0], playerDirection, 0 );

      int next;
      if ( ( next = findTile( playerPos[0][0], playerPos[1][0], playerDirection ) ) == -1 ) {
        blocked = 1;
      } else if ( playerTile != next ) {
        blocked = ( tileFlags[ next ] & 0x3f ) >> 1;
        if ( ( tileFlags[ next ] & 4 ) == 4 ) {
          if ( ( tileOwner[ next ] & 0xff ) != 255 ) {
            type = pieceType[ pieceObject[ tileOwner[ next ] & 0xff ] ];
          } else {
            blocked = 0;
            type = -1;
          }
        } else if ( ( tileFlags[ next ] & 2 ) == 2 && ( ( type = pieceType[ tileOwner[ next ] & 0xff ] ) == 20 || type == 22 ) ) {
          takePickup( next, type );
          blocked = 0;
        }
      }

      if ( blocked > 0 && blocked != 17 ) {
        movePoint( playerPos, -pieceMoveDelta[0][0], -pieceMoveDelta[1][0], playerDirection, 0 );
        stopped = 1;

        if ( playerDirection > 1 && playerDirection < 5 && type == 9 || type == 19 ) {
          if ( playerTile + neighbourOffsets[ playerTile / mapWidth & 1 ][ playerDirection >> 1 ] == next ) {
            if ( ( tileOwner[ next ] & 0x100 ) == 0 ) {
              pushDirection = playerDirection;
              playerDirection = 8;
              playerFrame = (byte)( type == 9 ? 1 : 0 );
              pieceStatus[ playerPiece ] = 2;
            } else {
              playerFrame = 1;
            }
          }
        } else {
          playerFrame = 1;
          if ( type != -1 && ( tileFlags[ next ] & 4 ) == 4 && pieceStatus[ tileOwner[ next ] & 0xff ] < 128 ) {
            facePlayer( tileOwner[ next ] & 0xff, next, type );
          }
        }
      }

      if ( stopped == 0 ) {
        cameraPos[0][0] = (short)( playerPos[0][0] - ( screenWidth >> 1 ) );
        cameraPos[1][0] = (short)( playerPos[1][0] - ( screenHeight >> 1 ) );

        if ( cameraPos[0][0] < screenLimits[0] ) {
          cameraPos[0][0] = screenLimits[0];
        } else if ( cameraPos[0][0] + screenWidth > screenLimits[2] ) {
          cameraPos[0][0] = (short)( screenLimits[2] - screenWidth );
        }

        if ( cameraPos[1][0] < screenLimits[1] ) {
          cameraPos[1][0] = screenLimits[1];
        } else if ( cameraPos[1][0] + screenHeight > screenLimits[3] ) {
          cameraPos[1][0] = (short)( screenLimits[3] - screenHeight );
        }

        int x = playerPos[0][0] - cameraPos[0][0];
        int y = playerPos[1][0] - cameraPos[1][0];

        if ( !inRect( cameraLimits, x, y, 16, 32 ) ) {
          movePoint( playerPos, -pieceMoveDelta[0][0], -pieceMoveDelta[1][0], playerDirection, 0 );
        }

        cameraBounds[0] = (short)( cameraPos[0][0] - 52 );
        cameraBounds[1] = (short)( cameraPos[1][0] - 14 );

        if ( playerTile != -1 ) {
          if ( ( tileOwner[ playerTile ] & 0xff00 ) == 65280 ) {
            tileFlags[ playerTile ] &= ~4;
            tileOwner[ playerTile ] = -1;
          } else {
            tileOwner[ playerTile ] |= 0xff;
          }
        }

        playerTile = (short)next;
        playerRow  = (byte)( playerTile / mapWidth );

        if ( ( tileFlags[ playerTile ] & 4 ) == 4 ) {
          tileOwner[ playerTile ] &= ~0xff;
          tileOwner[ playerTile ] |= playerPiece;
        } else {
          tileFlags[ playerTile ] |= 4;
          tileOwner[ playerTile ] = (short)( playerPiece | 0xff00 );
        }

        pieceXY[0][ pieceObject[ playerPiece ] ] = playerPos[0][0];
        pieceXY[1][ pieceObject[ playerPiece ] ] = playerPos[1][0];
        pieceTileIndex[ playerPiece ] = playerTile;

        playerFrame = (byte)( ++playerFrame & 3 );

        // tiles around the player
        nearTiles[1] = (short)( playerTile - 1 );
        // Same 3 by 3 layout as the findTile candidates; updateNearPieces checks pieces here.
        nearTiles[0] = (short)( nearTiles[1] - mapWidth );
        nearTiles[2] = (short)( nearTiles[1] + mapWidth );
        nearTiles[3] = (short)( nearTiles[0] + 1 );
        nearTiles[4] = (short)( nearTiles[1] + 1 );
        nearTiles[5] = (short)( nearTiles[2] + 1 );
        nearTiles[6] = (short)( nearTiles[0] + 2 );
        nearTiles[7] = (short)( nearTiles[1] + 2 );
        nearTiles[8] = (short)( nearTiles[2] + 2 );
      }
    } else {
      playerFrame = 1;
    }

    pieceState[0][ playerPiece ] = playerDirection;
    pieceState[1][ playerPiece ] = playerFrame;
    pieceState[3][ playerPiece ] = playerDirection;

    if ( stage == 12 && playerTile == 4107 ) {
      delayTimer = 5;
      levelResult = 1;
      gameState = 18;
      screenState = gameState;
    }
  }
  //========================================================================================
  // ---- collect visible objects row by row ----
  //========================================================================================
  private static final void buildDrawList() {
    int   col = cameraPos[0][0] / 28 - 1;
    int   row = cameraPos[1][0] / 7 - 1;
    short rowStart = (short)( row * mapWidth + col );
    int   owner = 0;
    int   kind = 0;
    int   sub = 0;
    int   size = 0;

    drawCount = 0;

    int line = row;
    for ( int r = 0; r < gridRows; r++ ) {
      short tile = rowStart;

      for ( int c = 0; c < gridCols; c++ ) {
        if ( tile < 0 ) {
          tile++;
        } else if ( tile < tileFlags.length ) {
          if ( inRect( cameraBounds, tileX[tile], tileY[tile] * 7, 28, 14 ) ) {
            int frame = 0;
            // 0xfe leaves out the ground bit; ground tiles are drawn separately from groundTiles.
            if ( ( tileFlags[ tile ] & 0xfe ) != 0 ) {
              int layers;
              if ( ( tileFlags[ tile ] & 0x80 ) == 128 ) {
                layers = tileFlags[ tile ] & 2 | ( tileFlags[ tile ] & 0x10 ) << 8 | ( tileFlags[ tile ] & 8 ) << 16 | ( tileFlags[ tile ] & 4 ) << 24;
              } else {
                layers = tileFlags[ tile ] & 2 | ( tileFlags[ tile ] & 8 ) << 8 | ( tileFlags[ tile ] & 0x10 ) << 16 | ( tileFlags[ tile ] & 4 ) << 24;
              }

              for ( ; layers != 0; layers >>= 8 ) {
                switch ( layers & 0xff ) {
                  case 2: // object
                    if ( ( tileOwner[ tile ] & 0x100 ) == 0 ) {
                      owner = tileOwner[ tile ] & 0xff;

                      drawPos[0][ drawCount ] = pieceXY[0][ owner ];
                      drawPos[1][ drawCount ] = pieceXY[1][ owner ];
                      drawSize[ drawCount ] = (short)( pieceType[ owner ] + 2 );

                      switch ( pieceType[ owner ] ) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 18:
                        case 19:
                        case 20:
                          kind  = 2;
                          frame = pieceType[ owner ];
                          break;
                        case 21:
                        case 22:
                          kind  = 3;
                          frame = pieceType[ owner ] - 21;
                          break;
                        case 23:
                          kind  = 4;
                          frame = pieceType[ owner ] - 23;
                          break;
                      }

                      drawInfo[0][ drawCount ] = (byte)kind;
                      drawInfo[1][ drawCount ] = (byte)frame;
                      drawInfo[2][ drawCount ] = drawInfo[0][ drawCount ];
                      drawCount++;
                    }
                    break;
                  case 4: // pieces
                    for ( int side = 0; side < 2; side++ ) {
                      if ( ( owner = tileOwner[ tile ] >> ( 1 - side << 3 ) & 0xff ) != 255 ) {
                        size = ( frame = pieceType[ pieceObject[owner] ] ) == 1 ? 36 : 32;
                        if ( frame != 0 ) {
                          kind = 26 * ( frame - 1 ) + 62;
                          if ( frame == 5 ) {
                            drawInfo[1][ drawCount ] = pieceState[ pieceStatus[owner] < 16 ? 0 : 1 ][ owner ];
                            drawSize[ drawCount ] = (short)( kind + drawInfo[1][ drawCount ] );
                            if ( pieceState[1][ owner ] > 7 ) {
                              size = spriteSize[1][ drawSize[ drawCount ] ];
                            }
                          } else {
                            drawInfo[1][ drawCount ] = frameIndex[ pieceState[0][owner] ][ pieceState[1][owner] ];
                            drawSize[ drawCount ] = (short)( kind + drawInfo[1][ drawCount ] );
                            if ( pieceState[0][ owner ] == 4 && pieceState[1][ owner ] > 3 ) {
                              size = spriteSize[1][ drawSize[ drawCount ] ];
                            }
                            pieceState[8][ owner ] = 1;
                          }
                          drawPos[0][ drawCount ] = (short)( pieceXY[0][ pieceObject[owner] ] - spriteOffset[ frame ][0]
                                                          + spriteOffset[ frame ][ drawInfo[1][ drawCount ] + 1 ] );
                          drawPos[1][ drawCount ] = (short)( pieceXY[1][ pieceObject[owner] ] - spriteSize[1][ drawSize[ drawCount ] ] );
                          drawInfo[0][ drawCount ] = (byte)( frame + 9 );
                          drawInfo[2][ drawCount ] = drawInfo[0][ drawCount ];
                          drawCount++;
                        }
                      }
                    }
                    break;
                  case 8: { // props
                    int layer = 1;
                    int slot = 2;
                    while ( layer >= 0 ) {
                      if ( propLayers[ layer ][ tilePropIndex[tile] ] != -1 ) {
                        switch ( slot ) {
                          case 0:
                            drawPos[0][ drawCount ] = (short)( tileX[ tile ] + 14 );
                            drawPos[1][ drawCount ] = (short)( tileY[ tile ] * 7 - 16 );
                            break;
                          case 2:
                            if ( propLayers[ layer ][ tilePropIndex[tile] ] == 13 ) {
                              drawPos[0][ drawCount ] = (short)( tileX[ tile ] + 14 );
                              drawPos[1][ drawCount ] = (short)( tileY[ tile ] * 7 - 22 );
                              break;
                            }
                            drawPos[0][ drawCount ] = tileX[ tile ];
                            drawPos[1][ drawCount ] = (short)( tileY[ tile ] * 7 - 15 );
                            break;
                        }
                        drawInfo[0][ drawCount ] = 1;
                        drawInfo[1][ drawCount ] = propLayers[ layer ][ tilePropIndex[tile] ];
                        drawInfo[2][ drawCount ] = drawInfo[0][ drawCount ];
                        drawSize[ drawCount ] = 0;
                        drawCount++;
                      }
                      layer--;
                      slot -= 2;
                    }
                    break;
                  }
                  case 16: // spot
                    if ( ( tileOwner[ tile ] & 0x100 ) == 0 ) {
                      frame = spotFlags[ tileOwner[ tile ] ] & 7;
                      switch ( pieceType[ spotObject[ tileOwner[ tile ] ] ] ) {
                        case 0:
                        case 1:
                        case 2:
                          owner = 0;
                          kind  = 5 + frame;
                          sub   = pieceType[ spotObject[ tileOwner[ tile ] ] ];
                          size  = 26 + frame;
                          break;
                        case 3:
                          owner = 2;
                          kind  = 5 + frame;
                          sub   = pieceType[ spotObject[ tileOwner[ tile ] ] ];
                          size  = 30 + frame;
                          break;
                        case 7:
                          owner = 4;
                          kind  = 2;
                          sub   = 1;
                          size  = 3;
                          break;
                        case 8:
                          // Selects the row pair of spotSpriteOffsets: types 7 and 8 use rows
                          // 4/5, 9 uses 6/7, 10 uses 8/9. owner++ moves from the x row to the y
                          // row.
                          owner = 4 + ( ( pieceType[ spotObject[ tileOwner[ tile ] ] ] & 3 ) << 1 );
                          kind  = 2;
                          sub   = 0;
                          size  = 2;
                          break;
                        case 9:
                        case 10:
                          owner = 4 + ( ( pieceType[ spotObject[ tileOwner[ tile ] ] ] & 3 ) << 1 );
                          kind  = 2;
                          sub   = pieceType[ spotObject[ tileOwner[ tile ] ] ] + 7;
                          size  = pieceType[ spotObject[ tileOwner[ tile ] ] ] + 10;
                          break;
                      }
                      drawPos[0][ drawCount ] = pieceXY[0][ spotObject[ tileOwner[ tile ] ] ];
                      drawPos[1][ drawCount ] = pieceXY[1][ spotObject[ tileOwner[ tile ] ] ];
                      drawPos[0][ drawCount ] += spotSpriteOffsets[ owner++ ][ frame ];
                      drawPos[1][ drawCount ] += spotSpriteOffsets[ owner ][ frame ];
                      drawInfo[0][ drawCount ] = (byte)kind;
                      drawInfo[1][ drawCount ] = (byte)sub;
                      drawInfo[2][ drawCount ] = drawInfo[0][ drawCount ];
                      drawSize[ drawCount ] = (short)size;
                      drawCount++;
                    }
                    break;
                }
              }
            }
          }
          tile++;
        }
      }
      rowStart += mapWidth;

      // the player is drawn at the end of his row
      if ( line == playerRow ) {
        if ( ( owner = tileOwner[ playerTile ] & 0xff ) == 255 ) {
          owner = tileOwner[ playerTile ] >> 8 & 0xff;
        }
        byte type = pieceType[ pieceObject[owner] ];

        drawInfo[1][ drawCount ] = playerFrameIndex[ playerDirection >> 1 ][ playerFrame ];
        drawInfo[0][ drawCount ] = 9;
        drawInfo[2][ drawCount ] = drawInfo[0][ drawCount ];
        drawSize[ drawCount ] = (short)( 34 + drawInfo[1][ drawCount ] );
        drawPos[0][ drawCount ] = (short)( playerPos[0][0] - spriteOffset[ type ][0] + spriteOffset[ type ][ drawInfo[1][ drawCount ] + 1 ] );
        drawPos[1][ drawCount ] = (short)( playerPos[1][0] - spriteSize[1][ drawSize[ drawCount ] ] );

        if ( playerDirection == 8 ) {
          switch ( playerFrame ) {
            case 0:
              drawPos[0][ drawCount ] = (short)( tileX[ playerTile ] - 5 );
              drawPos[1][ drawCount ] = (short)( tileY[ playerTile ] * 7 - 24 );
              break;
            case 1:
              drawPos[0][ drawCount ] -= 5;
              drawPos[1][ drawCount ] -= 2;
              break;
          }
        }
        drawCount++;
      }
      line++;
    }
  }
  //========================================================================================
  // ---- collect visible ground tiles ----
  //========================================================================================
  private static final void collectGroundTiles( int col, int row, int cols, int rows ) {
    short rowStart = (short)( row * mapWidth + col );

    for ( int r = 0; r < rows; r++ ) {
      short tile = rowStart;
      for ( int c = 0; c < cols; c++ ) {
        if ( tile < 0 ) {
          tile++;
        } else {
          if ( tile >= tileFlags.length ) break;

          if ( inRect( cameraBounds, tileX[tile], tileY[tile] * 7, 28, 14 ) && ( tileFlags[ tile ] & 1 ) == 1 ) {
            groundTiles[ groundCount ] = tile;
            groundCount++;
          }
          tile++;
        }
      }
      rowStart += mapWidth;
    }
  }
  private static final void buildGroundList() {
    int   col = cameraPos[0][0] / 28 - 1;
    int   row = cameraPos[1][0] / 7 - 1;
    short rows = (short)( gridRows - 3 );

    groundCount = 0;
    cameraPos[0][1] = cameraPos[0][0];
    cameraPos[1][1] = cameraPos[1][0];

    collectGroundTiles( col, row, gridCols, rows );
  }
  //========================================================================================
  // ---- write the level time (h:mm:ss) into the last result text line ----
  //========================================================================================
  private static final void updateTimeText() {
    int seconds = elapsedSeconds();
    int line = resultTexts.length - 1;
    int divider = 3600;
    int pos = 0;

    for ( int part = 0; part < 3; part++ ) {
      if ( part == 0 ) {
        resultTexts[ line ][ pos + 1 ] = (byte)( 26 + seconds / divider % 10 );
        pos += 2;
      } else {
        resultTexts[ line ][ pos + 1 ] = (byte)( 26 + seconds / divider / 10 );
        resultTexts[ line ][ pos + 2 ] = (byte)( 26 + seconds / divider % 10 );
        pos += 3;
      }
      seconds %= divider;
      divider /= 60;
    }
  }
  private static final void resetTimer() {
    timers[0]  = (int)( System.currentTimeMillis() / 1000L );
  }
  private static final void setPauseTime() {
    timers[3] = (int) ( System.currentTimeMillis() / 1000L );
  }
  private static final void addPauseTime() {
    timers[0]  += (int)( System.currentTimeMillis() / 1000L - timers[3] );
  }
  private static final int elapsedSeconds() {
    return (int)( System.currentTimeMillis() / 1000L - timers[0] );
  }
  private static final void syncTimers() {
    timers[1]  = timers[0];
    timers[2]  = timers[0];
  }
  public final void run() {
    if ( Thread.currentThread() == stopThread ) return;

    while ( running ) {
      try {
        byte delay = 5;
        timers[2] = elapsedSeconds();
        long startTime = System.currentTimeMillis();

        if ( ( menuIndex & 8 ) == 8 ) {
          handleMenuAction();
          menuIndex &= ~8;
        }

        switch ( gameState ) {
          case 2:
            updatePieces();
            buildDrawList();
            buildGroundList();
            break;
          case 3:
          case 9:
          case 19:
            if ( !showLoading ) {
              updateTransition();
            }
            delay = 5;
            break;
          case 5:
            updateIntro();
            break;
          case 10:
            updateDialogTransition();
            delay = 5;
            break;
          case 18:
            updateDelay();
            delay = 5;
            break;
          case 26:
            advanceDialog( false );
            delay = 10;
            break;
          case 33:
          case 57:
            resetToTitle();
            break;
        }

        timers[1] = elapsedSeconds();

        if ( gameState == 2 && ( delay = (byte)Math.max( 10L, 120L - ( System.currentTimeMillis() - startTime ) ) ) <= 10 ) {
          delay = 10;
        }

        if ( running ) {
          repaint();
          serviceRepaints();
        }
        frameTimes[0] = System.currentTimeMillis();
        try {
          Thread.sleep( delay );
        } catch ( Exception e ) {
          e.printStackTrace();
        }
      } catch ( Exception e ) {
        e.printStackTrace();
      }
    }
  }
  //========================================================================================
  // ---- draw a text line with the bitmap font ----
  //========================================================================================
  private static final void drawText( Graphics g, byte [] data, int x, int y, int font ) {
    for ( int i = 1; i < data.length; i++ ) {
      if ( data[i] < 0 ) return;

      g.setClip( x, y, glyphWidths[ font ][ data[i] ], 10 );
      g.drawImage( fontImages[ font ],
        x - glyphOffsets[ font ][0][ data[i] ],
        y - glyphOffsets[ font ][1][ data[i] ],
        Graphics.TOP | Graphics.LEFT );
      x += glyphWidths[ font ][ data[i] ] + 1;
    }
  }
  private static final void drawDialog( Graphics g ) {
    // The box is centred on its current size, plus the offset in dialogBox[*][2].
    int  x = ( ( screenWidth - dialogBox[0][1] ) >> 1 ) + dialogBox[0][2];
    int  y = ( ( screenHeight - dialogBox[1][1] ) >> 1 ) + dialogBox[1][2];
    int  oldColor = g.getColor();
    byte first = 0;

    if ( currentDialog < 0 ) return;

    int rows = dialogText[ currentDialog ].length;

    g.setColor( 0 );
    g.fillRect( x, y, dialogBox[0][1], dialogBox[1][1] );
    g.setColor( 16777215 );
    g.drawRect( x, y, dialogBox[0][1], dialogBox[1][1] );

    if ( gameState == 14 || gameState == 26 ) {
      y += 6;
      x += 3;

      if ( rows > dialogRowsVisible ) { rows = dialogRowsVisible; first = dialogScroll; }

      int line = first;
      for ( int i = 0; i < rows; i++ ) {
        drawText( g, dialogView[ line ], x, y + i * 12, 0 );
        line++;
      }
    }

    g.setColor( oldColor );
    g.setClip( 0, 0, screenWidth, screenHeight );
  }
  private static final void drawLoading( Graphics g ) {
    switch ( gameState ) {
      case 3:
      case 19:
        if ( 15 - fadeStep <= 1 ) {
          int color = g.getColor();

          g.setColor( 0 );
          g.fillRect( 0, 0, screenWidth, screenHeight );

          g.setColor( 10385477 );
          g.drawString( "loading", ( ( screenWidth - g.getFont().stringWidth( "loading" ) ) >> 1 ) + 2, 55, Graphics.TOP | Graphics.LEFT );
          g.setColor( color );
        }
        break;
    }
  }
  private static final void drawProgress( Graphics g ) {
    int x = 9;
    int filled = loadProgress * 8 / 100;

    for ( int i = 0; i < 8; i++ ) {
      int offset = i <= filled ? 12 : 0;

      g.setClip( x, 111, 12, 8 );
      g.drawImage( uiImages[ 5 ], x - offset, 111, Graphics.TOP | Graphics.LEFT );

      x += 14;
    }
    g.setClip( 0, 0, screenWidth, screenHeight );
  }
  private static final void drawScore( Graphics g ) {
    g.setClip( 8, 6, digitSize[0][6], digitSize[1][6] );
    g.drawImage( hudImages[ 0 ], 8 - digitOffset[0][6], 6, Graphics.TOP | Graphics.LEFT );

    int x = 8 + ( digitSize[0][6] + 4 );
    int divider = 100;
    for ( int i = 0; i < 3; i++ ) {
      int digit = score / divider % 10;

      g.setClip( x, 8, digitSize[2][digit], digitSize[3][digit] );
      g.drawImage( hudImages[ 1 ], x - digitOffset[2][digit], 8, Graphics.TOP | Graphics.LEFT );

      x += digitSize[2][digit];
      divider /= 10;
    }
  }
  private static final void drawPieceBars( Graphics g ) {
    int oldColor = g.getColor();

    for ( int i = 0; i < barPieces.length && barPieces[i] >= 0; i++ ) {
      byte type = pieceType[ pieceObject[ barPieces[i] ] ];
      int width = pieceHealth[ barPieces[i] ] * 30 / pieceMaxHealth[ type ];
      int y = i * ( digitSize[1][type] + 3 ) + 3;

      g.setClip( 114, y, digitSize[0][type], digitSize[1][type] );
      g.drawImage( hudImages[ 0 ], 114 - digitOffset[0][type], y, Graphics.TOP | Graphics.LEFT );
      g.setClip( 0, 0, screenWidth, screenHeight );
      y += 5;

      g.setColor( 255 );
      g.fillRect( 79, y, width, 3 );

      g.setColor( 16711680 );
      g.fillRect( 79 + width, y, 30 - width, 3 );

      g.setColor( 0 );
      g.drawRect( 79, y, 30, 3 );
    }

    g.setColor( oldColor );
  }
  private static final void drawGameChoice( Graphics g ) {
    int markY = ( gameState == 33 ? menuIndex : 1 - menuIndex ) * 18 + 3;
    int x;
    int y;

    if ( gameState == 33 ) {
      x = layoutRects[0][1];
      y = layoutRects[1][1];
    } else {
      x = layoutRects[0][3];
      y = layoutRects[1][3];
    }

    g.setClip( x, y, layoutRects[0][2], layoutRects[1][2] );
    g.setColor( 0 );
    g.fillRect( x, y, layoutRects[0][2], layoutRects[1][2] );

    x += 3;
    y += 30;

    int markTop = markY + y;
    g.setClip( x, markTop, 5, 5 );
    g.drawImage( uiImages[ 5 ], x - 24, markTop, Graphics.TOP | Graphics.LEFT );

    x += 10;

    drawText( g, menuTexts[ 0 ], x, y, 1 );
    y += 18;
    drawText( g, menuTexts[ 1 ], x, y, 1 );

    g.setClip( 0, 0, screenWidth, screenHeight );
  }
  //========================================================================================
  // ---- level result screen ----
  //========================================================================================
  private static final void drawResult( Graphics g ) {
    int oldColor = g.getColor();
    int y = 0;
    int marked = 0;
    int count = 0;
    int first = 0;
    int selection = 1 - menuIndex;

    g.setColor( 0 );
    g.fillRect( layoutRects[0][1], layoutRects[1][3], layoutRects[0][2], layoutRects[1][2] );

    if ( levelResult == 1 ) {
      y = layoutRects[1][3] + 5;
      first = 3;
      count = 3;
      marked = 2;
    } else if ( levelResult == -1 ) {
      y = layoutRects[1][3] + 6;
      first = 0;
      count = 3;
      marked = selection + 1;
    }

    int line = first;
    for ( int i = 0; i < count; i++ ) {
      int x;
      if ( i > 0 ) {
        if ( levelResult == 1 ) {
          if ( i != 2 ) {
            x = layoutRects[0][1] + ( ( layoutRects[0][2] - ( resultTexts[ line ][0] & 0xff ) ) >> 1 );
          } else {
            x = layoutRects[0][1] + 10;
          }
        } else {
          x = layoutRects[0][1] + 10;
        }
      } else {
        x = layoutRects[0][1] + ( ( layoutRects[0][2] - ( resultTexts[ line ][0] & 0xff ) ) >> 1 );
      }

      drawText( g, resultTexts[ line ], x, y, 1 );
      if ( marked == i ) {
        x -= 9;
        g.setClip( x, y + 3, 5, 5 );
        g.drawImage( uiImages[ 5 ], x - 24, y + 3, Graphics.TOP | Graphics.LEFT );
      }

      switch ( i ) {
        case 0:
          if ( levelResult == -1 ) { y += 4; }
          break;
        case 1:
          if ( levelResult == 1 ) {
            y += 4;
            break;
          }
          if ( levelResult == -1 ) { y--; }
          break;
        case 2:
          if ( levelResult == -1 ) { y += 4; }
          break;
      }

      y += 15;
      line++;
    }

    int x = layoutRects[0][1] + ( ( layoutRects[0][2] - ( resultTexts[ resultTexts.length - 2 ][0] & 0xff ) ) >> 1 );
    drawText( g, resultTexts[ resultTexts.length - 2 ], x, y, 1 );
    int timeY = y + 13;
    x = layoutRects[0][1] + ( ( layoutRects[0][2] - ( resultTexts[ resultTexts.length - 1 ][0] & 0xff ) ) >> 1 );
    drawText( g, resultTexts[ resultTexts.length - 1 ], x, timeY, 1 );

    g.setClip( 0, 0, screenWidth, screenHeight );
    g.setColor( oldColor );
  }
  private static final void drawHelp( Graphics g ) {
    int top = ( screenHeight - 91 ) >> 1;
    int x = ( ( screenWidth - 112 ) >> 1 ) - 3;
    int barX = x + 112 + 4;
    int oldColor = g.getColor();

    g.setColor( 0 );
    g.fillRect( 0, 0, screenWidth, screenHeight );

    // scroll bar
    g.setColor( 3289649 );
    g.fillRect( barX, top - 1, 4, 91 );

    g.setColor( 7889744 );
    g.fillRect( barX, top + helpScroll * 5 - 1, 4, 11 );

    g.setColor( oldColor );

    int line = helpScroll;
    for ( int i = 0; i < 7; i++ ) {
      if ( line == 17 ) { x += ( ( 112 - ( helpText[0][ line ][0] & 0xff ) ) >> 1 ) - 4; }
      drawText( g, helpText[0][ line ], x, top + i * 13, 0 );
      if ( line == 17 ) { x = ( ( screenWidth - 112 ) >> 1 ) - 3; }
      line++;
    }
  }
  private static final void drawSplash( Graphics g ) {
    int  color = g.getColor();
    Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
    Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
    Font oldFont = g.getFont();

    g.setColor( 0 );
    g.fillRect( 0, 0, screenWidth, screenHeight + 20 );

    if ( splashImage != null ) {
      g.drawImage( splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER );
    }
    g.setFont( oldFont );
    g.setColor( color );
  }
  private static final void drawCredits( Graphics g ) {
    Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
    Font oldFont = g.getFont();
    int  oldColor = g.getColor();

    g.setColor( 0 );
    g.fillRect( 0, 0, screenWidth, screenHeight );

    g.setColor( 16777215 );
    g.setFont( font );
    g.drawString( "developer:", ( screenWidth - font.stringWidth( "developer:" ) ) >> 1, 15, Graphics.TOP | Graphics.LEFT );

    g.setColor( 10385477 );
    g.drawString( "EXAMPLE STUDIO", ( screenWidth - font.stringWidth( "EXAMPLE STUDIO" ) ) >> 1, 30, Graphics.TOP | Graphics.LEFT );
    g.drawString( "www.studio.example", ( screenWidth - font.stringWidth( "www.studio.example" ) ) >> 1, 45, Graphics.TOP | Graphics.LEFT );

    g.setColor( 16777215 );
    g.drawString( "publisher:", ( screenWidth - font.stringWidth( "publisher:" ) ) >> 1, 70, Graphics.TOP | Graphics.LEFT );

    g.setColor( 10385477 );
    g.drawString( "SAMPLEPUB", ( screenWidth - font.stringWidth( "SAMPLEPUB" ) ) >> 1, 85, Graphics.TOP | Graphics.LEFT );
    g.drawString( "www.publisher.example", ( screenWidth - font.stringWidth( "www.publisher.example" ) ) >> 1, 98, Graphics.TOP | Graphics.LEFT );

    g.setFont( oldFont );
    g.setColor( oldColor );
  }
  private static final void drawMainMenu( Graphics g ) {
    Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
    int  slot;
    byte selected;

    if ( gameState == 57 ) {
      slot = 1;
      selected = 0;
    } else {
      slot = 3;
      selected = menuIndex;
    }

    Font oldFont = g.getFont();
    int  oldColor = g.getColor();

    g.setColor( 0 );
    g.fillRect( layoutRects[0][1], layoutRects[1][slot], layoutRects[0][2], layoutRects[1][2] );

    g.setFont( font );
    for ( int i = 0; i < menuLabels.length; i++ ) {
      if ( i == selected ) {
        g.setColor( 16240797 );
      } else {
        g.setColor( 10385477 );
      }

      int offset = ( layoutRects[0][2] - font.stringWidth( menuLabels[i] ) ) >> 1;
      g.drawString( menuLabels[i], layoutRects[0][slot] + offset, layoutRects[1][slot] + ( i * 17 - 1 ), Graphics.TOP | Graphics.LEFT );
    }

    g.setClip( 0, 0, screenWidth, screenHeight );
    g.setFont( oldFont );
    g.setColor( oldColor );
  }
  //========================================================================================
  // ---- draw menu screens according to 'drawFlags' ----
  //========================================================================================
  private static final void drawScreen( Graphics g ) {
    if ( ( drawFlags & 1 ) == 1 ) {
      drawSplash( g );
    }
    if ( ( drawFlags & 4 ) == 4 ) {
      drawHelp( g );
    }
    if ( ( drawFlags & 8 ) == 8 ) {
      drawCredits( g );
    }
    if ( ( drawFlags & 2 ) == 2 ) {
      g.setClip( 0, 0, screenWidth, screenHeight );
      g.setColor( 0 );
      g.fillRect( 0, 0, screenWidth, screenHeight );

      if ( ( drawFlags & 64 ) == 64 ) {
        drawGameChoice( g );
      }
      if ( ( drawFlags & 16 ) == 16 ) {
        drawMainMenu( g );
      }
      if ( ( drawFlags & 32 ) == 32 ) {
        drawResult( g );
      }
    }
    g.setClip( 0, 0, screenWidth, screenHeight );
  }
  //========================================================================================
  // ---- draw ground tiles ----
  //========================================================================================
  private static final void drawGround( Graphics g ) {
    short shiftX = cameraPos[0][2];
    short shiftY = cameraPos[1][2];

    if ( shiftX != 0 || shiftY != 0 ) {
      cameraPos[0][2] = 0;
      cameraPos[1][2] = 0;
    }

    g.translate( -cameraPos[0][0], -cameraPos[1][0] );

    for ( int k = 0; k < groundCount; k++ ) {
      short tile = groundTiles[k];

      g.setClip( tileX[tile], tileY[tile] * 7, 26, 14 );
      // The ground strip is shifted by the item's offset in stripOffsets[0], so the 26 x 14
      // clip shows that item.
      g.translate( -stripOffsets[ 0 ][ tileItems[tile] ], 0 );
      g.drawImage( pieceImages[0][0], tileX[tile], tileY[tile] * 7, Graphics.TOP | Graphics.LEFT );
      g.translate( stripOffsets[ 0 ][ tileItems[tile] ], 0 );
    }
    g.translate( cameraPos[0][0], cameraPos[1][0] );
  }
  //========================================================================================
  // ---- draw ground, objects and pieces ----
  //========================================================================================
  private static final void drawPieces( Graphics g ) {
    drawGround( g );

    g.translate( -cameraPos[0][0], -cameraPos[1][0] );

    for ( int i = 0; i < drawCount; i++ ) {
      g.setClip( drawPos[0][i], drawPos[1][i], spriteSize[0][ drawSize[i] ], spriteSize[1][ drawSize[i] ] );

      switch ( drawInfo[0][i] ) {
        case 2:
        case 3:
          g.drawImage( pieceImages[ drawInfo[0][i] ][ drawInfo[1][i] ], drawPos[0][i], drawPos[1][i], Graphics.TOP | Graphics.LEFT );
          break;
        case 4:
          break;
        default:
          try {
            g.translate( -stripOffsets[ drawInfo[0][i] ][ drawInfo[1][i] ], 0 );
            g.drawImage( pieceImages[ drawInfo[0][i] ][ 0 ], drawPos[0][i], drawPos[1][i], Graphics.TOP | Graphics.LEFT );
            g.translate( stripOffsets[ drawInfo[0][i] ][ drawInfo[1][i] ], 0 );
          } catch ( Exception e ) { }
          break;
      }
    }

    g.translate( cameraPos[0][0], cameraPos[1][0] );
  }
  public final void paint( Graphics g ) {
    try {
      if ( ( screenState & 2 ) == 2 ) {
        drawPieces( g );

        if ( showPieceBar ) { drawPieceBars( g ); }
        if ( showScore ) { drawScore( g ); }
      }
      if ( ( screenState & 8 ) == 8 ) {
        drawDialog( g );
      }
      if ( ( screenState & 1 ) == 1 ) {
        drawScreen( g );

        if ( showLoading ) {
          drawProgress( g );
        }

        if ( gameState == 5 ) {
          drawLoading( g );
        }
      }
      if ( fadeDir != 0 ) {
        drawLoading( g );
      }
    } catch ( Exception e ) {
      e.printStackTrace();
    }
  }
}

/*
 * Loads a level's binary map into parallel static arrays and sets up the starting camera,
 * alongside the asset loading and reset routines it depends on. t() decodes images and animation
 * tables from resources, and c() releases them again. loadLevel(path) turns the level stream into
 * per-cell flag bytes, pixel coordinates and links from cells to entities, enemies and units, then
 * centres the camera on the unit of kind 0. e() drops every array loadLevel allocates, and X()
 * resets per-game counters. All of these share the static fields, so they must run in that order:
 * load, play, release.
 */
package unnamed;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Nearly all state is static and shared, so a second GameScreen instance would see and overwrite
 * the same level and asset arrays.
 */
public final class GameScreen extends GameCanvas implements Runnable {
  /**
   * One flag byte per map cell. The low five bits come from the level file; loadLevel adds bit 64
   * around enemies and bit 32 under solid entities, and sets or clears bit 2 for cells an entity
   * spans.
   */
  private static byte[] level;
  /**
   * Extra per-cell byte, read only for cells whose flag bit 0 is set; it stays 0 otherwise.
   */
  private static byte[] tileData;
  /**
   * Pixel position of each cell: row 0 holds x, row 1 holds y, indexed by cell number.
   */
  private static short[][] cellCoords;
  /**
   * Cells per row. It also sets the row stride used in every neighbour offset.
   */
  private static short mapWidth;
  private static short mapHeight;
  private static short screenWidth;
  private static short screenHeight;
  private static short doorAnim;
  private static byte gameState2;
  private static short[] cellSprite;
  /**
   * Two optional bytes per data cell, indexed by the running count of flag-8 cells; -1 marks a
   * byte the file did not supply.
   */
  private static byte[][] cellData;
  /**
   * Pixel anchor of every entity and unit slot (row 0 x, row 1 y), indexed by entityIndex across
   * both groups.
   */
  private static short[][] hitBoxes;
  /**
   * Per-cell link. -1 means nothing is there; otherwise it holds an entity index, an enemy index,
   * a value ORed with 256 for extra cells an entity spans, or a unit number ORed with 0xff00.
   */
  private static short[] cellIndex2;
  /**
   * Collects, as Short objects, the cell numbers of entities of kind 38 or 39.
   */
  private static Vector messageQueue;
  /**
   * Kind byte for each entity or unit slot; enemy kinds are rewritten to a compact 0..10 range
   * during loading.
   */
  private static byte[] entityKind;
  /**
   * Read from the level header; it sets how many cells may carry cellData, so the file must not
   * have more flag-8 cells than this.
   */
  private static short cursorIndex2;
  private static short baseEntityCount;
  private static short[] cellKindIndex;
  private static short[] itemY;
  /**
   * Ten rows of per-unit bytes. loadLevel fills rows 0 to 2, and rows 0 and 1 of the player are
   * overwritten with facing and attackPhase.
   */
  private static byte[][] unitState;
  private static byte[][] entityAnim;
  private static short[] animFrames;
  private static byte[][] entityBytes;
  private static byte[] cellFlags;
  /**
   * Signed cell offsets to neighbours, built from mapWidth: row 0 is used for even rows, row 1 for
   * the half-tile-shifted odd rows.
   */
  private static byte[][] neighborOffsets;
  private static byte[] unitHealth;
  private static byte[] unitHealthTable;
  private static short entityCount;
  private static byte[] lastAlert;
  private static short[] enemyHp;
  private static short[] enemyState;
  private static short[] enemyFrame;
  private static byte[] entityTimer;
  /**
   * Table whose mapWidth-dependent entries loadLevel patches; its other entries are never written
   * here.
   */
  private static byte[][] animFrames3;
  private static short bossTimer;
  /**
   * Set to the camera origin minus 52 and 14 pixels.
   */
  private static short[] cursorPos;
  /**
   * Map bounds in pixels: left 14, top 7, right mapWidth*28-14, bottom mapHeight*7.
   */
  private static short[] doorBox;
  /**
   * Pixel anchor of the player unit (kind 0), taken from its hitBoxes entry.
   */
  private static short[][] anchorPos;
  /**
   * Row 0 holds x values and row 1 holds y values; entry 0 is the camera origin, entry 1 starts at
   * -1 and entry 2 starts at 0.
   */
  private static short[][] cameraPos;
  private static short anchorIndex;
  /**
   * Row number of anchorIndex, found by integer division by mapWidth.
   */
  private static byte frontRow;
  /**
   * Unit number (not entity slot) of the last kind-0 unit in the file.
   */
  private static short playerIndex;
  private static short selectedIndex;
  private static boolean hasSavedState;
  private static int frameCounter2;
  private static short[] lastTouched;
  private static short[][][] animFrames2;
  private static byte[][] doorData;
  private static byte[][] animDelays;
  private static byte[][] animOffsets;
  private static byte facing;
  private static byte attackPhase;
  private static boolean effectActive;
  private static boolean gameOver;
  private static byte jumpHeight;
  private static byte[][][] codeTables;
  private static byte[][][] codeLengths;
  private static byte[] colorIndex;
  private static int[][] palette;
  private static byte[][] pixelData;
  private static short[] frameLengths;
  private static byte chosenDirection;
  private static short cooldown;
  private static byte delayTicks;
  private static byte hudMode;
  private static Image[] spriteImages;
  private static Image[] creditsImages;

  /**
   * Drops every asset reference t() creates except doorData, so the images and tables can be
   * collected; t() must run again before they are used.
   */
  private static final void c() {
    creditsImages = null;
    spriteImages = null;
    frameLengths = null;
    animDelays = (byte[][]) null;
    animOffsets = (byte[][]) null;
    animFrames2 = (short[][][]) null;
    codeTables = (byte[][][]) null;
    codeLengths = (byte[][][]) null;
    colorIndex = (byte[]) null;
    palette = (int[][]) null;
    pixelData = (byte[][]) null;
  }

  /**
   * Reads the asset resources in a fixed order and fills the image and table fields; readers
   * return arrays through a one-element holder or a target array and slot. If anything throws, the
   * trace is printed and the fields not yet reached stay as they were, possibly null.
   */
  private static final void t() {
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
        buffer[0] = (byte[]) null;
        // jumpHeight rises by four per image and by smaller steps after later blocks, so its value
        // grows with each loading step finished.
        ++jumpHeight;
        ++jumpHeight;
        ++jumpHeight;
        ++jumpHeight;
      }

      buffer[0] = (byte[]) null;
      imageStream.close();
      frameLengths = new short[8];
      pixelData = new byte[8][];
      palette = new int[1][];
      DataInputStream enemyStream = openResource("/en.s");
      // palette is a one-slot array that readPixelRows is given to fill; the eight pixelData
      // blocks come next from the same stream, so this order must match the file.
      readPixelRows(enemyStream, palette);

      for (int index = 0; index < 8; ++index) {
        readByteBlock(enemyStream, pixelData, index);
        ++jumpHeight;
        ++jumpHeight;
        ++jumpHeight;
        ++jumpHeight;
      }

      enemyStream.close();
      creditsImages = new Image[2];
      DataInputStream creditsStream = openResource("/h.n");
      creditsStream.skipBytes(1);
      readSizedBytes(creditsStream, buffer);
      creditsImages[0] = Image.createImage(buffer[0], 0, buffer[0].length);
      buffer[0] = (byte[]) null;
      readSizedBytes(creditsStream, buffer);
      creditsImages[1] = Image.createImage(buffer[0], 0, buffer[0].length);
      creditsStream.close();
      ++jumpHeight;
      ++jumpHeight;
      ++jumpHeight;
      // Four rows of per-frame delays; rows 2 and 3 have ten frames and the others nine.
      animDelays = new byte[][]{{12, 12, 12, 12, 12, 12, 12, 12, 12}, {14, 14, 14, 14, 14, 14, 14, 14, 14}, {8, 6, 8, 7, 8, 8, 7, 8, 8, 7}, {10, 10, 10, 10, 10, 10, 10, 10, 10, 10}};
      // In rows 0 and 2 each entry is the sum of the matching delays before it, for example row 2:
      // 0, 8, 8+6=14, 14+8=22, up to 68.
      animOffsets = new byte[][]{{0, 12, 24, 36, 48, 60, 72, 84, 96}, {0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 8, 14, 22, 29, 37, 45, 52, 60, 68}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {19, 37, 55, 73, 91, 109, 127, -111}, {-87}};
      ++jumpHeight;
      ++jumpHeight;
      ++jumpHeight;
      ++jumpHeight;
      codeTables = new byte[8][][];
      // Each readArrayData call here fills the given array from slot 0 out of its own resource;
      // the two null/0 arguments are not used by these calls.
      readArrayData("/ei.b", null, 0, 0, codeTables, 0);
      codeLengths = new byte[8][][];
      readArrayData("/esz.b", null, 0, 0, codeLengths, 0);
      colorIndex = new byte[]{18, 23, 20, 20, 20, 18, 19, 19};
      animFrames2 = new short[19][][];
      readArrayData("/et.s", null, 0, 0, animFrames2, 0);
      ++jumpHeight;
      doorData = new byte[8][];
      readArrayData("/so.b", null, 0, 0, doorData, 0);
      ++jumpHeight;
    } catch (Exception e) {
      // Any I/O or image failure ends loading at that point; no field is reset, so a partial load
      // is possible.
      e.printStackTrace();
    }

  }

  /**
   * Puts the per-game counters and flags back to their starting values; it does not touch level
   * data, so it can run before or after loadLevel. lastTouched must already be allocated.
   */
  private void X() {
    facing = 1;
    attackPhase = 1;
    frameCounter2 = 0;
    hasSavedState = false;
    gameState2 = 0;
    effectActive = false;
    gameOver = false;
    chosenDirection = 0;
    cooldown = 0;
    delayTicks = 0;
    selectedIndex = -1;

    // -1 is the empty marker here, the same value loadLevel uses for cellIndex2 and lastAlert.
    for (int index = 0; index < lastTouched.length; ++index) {
      lastTouched[index] = -1;
    }

  }

  /**
   * Releases every array loadLevel allocates and clears effectActive. Tables patched in place,
   * such as animFrames3 and neighborOffsets, and the camera arrays are kept for the next load.
   */
  private static final void e() {
    effectActive = false;
    level = null;
    tileData = null;
    cellCoords = (short[][]) null;
    cellSprite = null;
    cellIndex2 = null;
    lastAlert = null;
    itemY = null;
    unitState = (byte[][]) null;
    entityAnim = (byte[][]) null;
    animFrames = null;
    cellKindIndex = null;
    entityBytes = (byte[][]) null;
    cellFlags = null;
    unitHealth = null;
    entityKind = null;
    cellData = (byte[][]) null;
    hitBoxes = (short[][]) null;
    messageQueue = null;
    enemyState = null;
    enemyFrame = null;
    enemyHp = null;
    entityTimer = null;
  }

  /**
   * Parses one level resource: a seven-short header and one skipped byte, then one flag byte per
   * cell followed by that cell's optional bytes. It allocates all per-level arrays and links cells
   * to entities, enemies and units as it goes. doorBox, anchorPos, cameraPos, cursorPos,
   * animFrames3, neighborOffsets and unitHealthTable must already exist, because only their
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
        stream = new DataInputStream(((Object) PrisonMIDlet.getInstance()).getClass().getResourceAsStream(path));
        mapWidth = stream.readShort();
        mapHeight = stream.readShort();
        doorAnim = stream.readShort();
        cursorIndex2 = stream.readShort();
        baseEntityCount = stream.readShort();
        entityCount = stream.readShort();
        bossTimer = stream.readShort();
        // One header byte is read and discarded to keep the stream aligned with the cell data.
        stream.readByte();
        // Entities and units share one slot numbering, so entityKind and hitBoxes need room for
        // both counts together.
        totalEntities = baseEntityCount + entityCount;
        doorBox[0] = 14;
        doorBox[1] = 7;
        doorBox[2] = (short) (mapWidth * 28 - doorBox[0]);
        doorBox[3] = (short) (mapHeight * 7);
        level = new byte[mapWidth * mapHeight];
        cellCoords = new short[2][level.length];
        tileData = new byte[level.length];
        cellSprite = new short[level.length];
        cellIndex2 = new short[level.length];
        // Capacity comes from cursorIndex2, not from the cell count.
        cellData = new byte[2][cursorIndex2];
        messageQueue = new Vector();
        itemY = new short[entityCount];
        cellKindIndex = new short[entityCount];
        animFrames = new short[entityCount];
        entityBytes = new byte[entityCount][];
        cellFlags = new byte[entityCount];
        unitHealth = new byte[entityCount];
        unitState = new byte[10][entityCount];
        entityAnim = new byte[entityCount][1];

        // Every entity starts with an animation byte of -1.
        for (index = 0; index < entityCount; ++index) {
          entityAnim[index][0] = -1;
        }

        // Enemy arrays are sized by the header's bossTimer, which must be at least the number of
        // flag-16 cells.
        enemyState = new short[bossTimer];
        enemyFrame = new short[bossTimer];
        enemyHp = new short[bossTimer];
        entityTimer = new byte[bossTimer];
        entityKind = new byte[totalEntities];
        hitBoxes = new short[2][totalEntities];
        lastAlert = new byte[10];

        for (index = 0; index < lastAlert.length; ++index) {
          lastAlert[index] = -1;
        }

        // These offsets are stored as bytes, so they keep their exact values only while mapWidth
        // is 64 or less; for example 2*mapWidth-1 = 127 still fits when mapWidth is 64.
        animFrames3[0][1] = (byte) (mapWidth - 1);
        animFrames3[0][2] = animFrames3[0][1];
        animFrames3[1][3] = (byte) mapWidth;
        animFrames3[2][2] = (byte) (-mapWidth);
        animFrames3[2][3] = animFrames3[2][2];
        animFrames3[2][4] = animFrames3[2][2];
        animFrames3[2][5] = animFrames3[2][2];
        animFrames3[2][6] = (byte) (-((mapWidth << 1) - 1));
        animFrames3[2][7] = animFrames3[2][6];
        animFrames3[3][3] = (byte) mapWidth;
        animFrames3[4][3] = (byte) (-(mapWidth + 1));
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
        while (index < level.length) {
          cellIndex2[index] = -1;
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
        for (short tile = 0; tile < level.length; ++tile) {
          // flag bits: 0 tile data, 1 entity, 2 unit, 3 cell data, 4 enemy, 5-6 cell data mask
          byte flags = stream.readByte();
          byte dataMask = (byte) (flags >> 5 & 3);
          // OR rather than assignment keeps bits that earlier enemies or multi-cell entities
          // already set on this later cell.
          level[tile] = (byte) (level[tile] | flags & 31);
          if ((flags & 1) == 1) {
            tileData[tile] = stream.readByte();
          }

          // The cell records its slot in cellData through cellSprite; dataMask bit 1 supplies the
          // first byte and bit 2 the second.
          if ((flags & 8) == 8) {
            cellSprite[tile] = dataCount;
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
                messageQueue.addElement(new Short(tile));
                break;
              case 39:
                offsetX = 4;
                offsetY = 0;
                messageQueue.addElement(new Short(tile));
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
            cellIndex2[tile] = entityIndex;
            hitBoxes[0][entityIndex] = (short) (cellCoords[0][tile] + offsetX);
            hitBoxes[1][entityIndex] = (short) (cellCoords[1][tile] + offsetY);
            // For an enemy, bit 2 is cleared on its own cell and the cell link becomes the enemy
            // number. enemyHp stores the entity slot, and enemyState and enemyFrame both start at
            // the cell number.
            if ((flags & 16) == 16) {
              level[tile] = (byte) (level[tile] & -3);
              cellIndex2[tile] = enemyCount;
              enemyHp[enemyCount] = entityIndex;
              enemyState[enemyCount] = tile;
              enemyFrame[enemyCount] = tile;
              entityTimer[enemyCount] = 0;
              // The 0 written first is overwritten right away, so every enemy starts its timer at
              // 24.
              entityTimer[enemyCount] = 24;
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

                  level[cell] = (byte) (level[cell] | 64);
                  level[tile + (mapWidth << 1)] = (byte) (level[tile + (mapWidth << 1)] | 64);
                  level[tile + 97] = (byte) (level[tile + 97] | 64);
                  cell = tile + mapWidth * 3;
                  if ((tile / mapWidth & 1) == 0) {
                    --cell;
                  }

                  level[cell] = (byte) (level[cell] | 64);
                  level[tile - (mapWidth << 1)] = (byte) (level[tile - (mapWidth << 1)] | 64);
                  level[tile + 1] = (byte) (level[tile + 1] | 64);
                  break;
                case 6:
                  cell = tile + (mapWidth - 1);
                  if ((tile / mapWidth & 1) == 1) {
                    ++cell;
                  }

                  level[cell] = (byte) (level[cell] | 64);
                  cell = tile - mapWidth;
                  if ((cell / mapWidth & 1) == 0) {
                    ++cell;
                  }

                  level[cell] = (byte) (level[cell] | 64);
                  level[tile + 1] = (byte) (level[tile + 1] | 64);
                  level[tile - (mapWidth << 1)] = (byte) (level[tile - (mapWidth << 1)] | 64);
                  level[tile - 1] = (byte) (level[tile - 1] | 64);
                  level[tile + (mapWidth << 1)] = (byte) (level[tile + (mapWidth << 1)] | 64);
                  break;
                case 7:
                case 8:
                  cell = tile - mapWidth;
                  if ((tile / mapWidth & 1) == 1) {
                    ++cell;
                  }

                  // The cell above becomes part of this enemy: bit 2 is cleared, bit 16 is set,
                  // and its link holds the enemy number ORed with 256.
                  level[cell] = (byte) (level[cell] & -3);
                  level[cell] = (byte) (level[cell] | 16);
                  cellIndex2[cell] = (short) (enemyCount | 256);
                  cell = tile + mapWidth;
                  if ((tile / mapWidth & 1) == 1) {
                    ++cell;
                  }

                  level[cell] = (byte) (level[cell] | 64);
                  level[tile + 1] = (byte) (level[tile + 1] | 64);
                  cell = tile - (mapWidth + 1);
                  if ((tile / mapWidth & 1) == 1) {
                    ++cell;
                  }

                  level[cell] = (byte) (level[cell] | 64);
                  cell = tile - (mapWidth << 1);
                  level[cell] = (byte) (level[cell] | 64);
                  break;
                case 9:
                  cell = tile - mapWidth;
                  if ((tile / mapWidth & 1) == 1) {
                    ++cell;
                  }

                  level[cell] = (byte) (level[cell] | 64);
                  cell = tile + (mapWidth - 1);
                  if ((tile / mapWidth & 1) == 1) {
                    ++cell;
                  }

                  level[cell] = (byte) (level[cell] | 64);
                  break;
                case 10:
                  cell = tile - mapWidth;
                  if ((cell / mapWidth & 1) == 0) {
                    ++cell;
                  }

                  level[cell] = (byte) (level[cell] | 64);
                  cell = tile + mapWidth;
                  if ((tile / mapWidth & 1) == 0) {
                    --cell;
                  }

                  level[cell] = (byte) (level[cell] | 64);
              }

              ++enemyCount;
            }

            // Bit 32 is set only for kinds whose case set solid, for example 8, 9, 10, 19, 20 and
            // 21.
            if (solid != 0) {
              level[tile] = (byte) (level[tile] | 32);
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
                cellIndex2[cell] = (short) (entityIndex | 256);
                level[cell] = (byte) (level[cell] | 2);
                break;
              case 4:
                setTileSprite(tile - mapWidth, entityIndex, tile);
                setTileSprite(tile + mapWidth, entityIndex, tile);
                cell = tile + 1;
                cellIndex2[cell] = (short) (entityIndex | 256);
                level[cell] = (byte) (level[cell] | 2);
                setTileSprite(cell - mapWidth, entityIndex, tile);
                cell -= mapWidth << 1;
                cellIndex2[cell] = (short) (entityIndex | 256);
                level[cell] = (byte) (level[cell] | 2);
            }

            ++entityIndex;
          }

          // Units take the next shared entity slot, but their per-unit arrays are indexed by
          // unitCount. Those arrays are sized entityCount, so the number of units must not exceed
          // it.
          if ((flags & 4) == 4) {
            byte unitKind = stream.readByte();
            hitBoxes[0][entityIndex] = (short) (cellCoords[0][tile] + 13);
            hitBoxes[1][entityIndex] = (short) (cellCoords[1][tile] + 7);
            if (unitKind == 0) {
              anchorPos[0][0] = hitBoxes[0][entityIndex];
              anchorPos[1][0] = hitBoxes[1][entityIndex];
              playerIndex = unitCount;
            }

            // Sets the high byte to all ones, so unit 3 is stored as 0xff03, which reads as -253
            // in a short.
            cellIndex2[tile] = (short) (unitCount | 0xff00);
            entityKind[entityIndex] = unitKind;
            itemY[unitCount] = tile;
            cellKindIndex[unitCount] = entityIndex;
            unitHealth[unitCount] = unitHealthTable[unitKind];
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
        cursorPos[0] = (short) (cameraPos[0][0] - 52);
        cursorPos[1] = (short) (cameraPos[1][0] - 14);
        // The player's random facing values from the loop are replaced with the fixed starting
        // facing and attackPhase of 1.
        animFrames[playerIndex] = 0;
        hudMode = 0;
        facing = 1;
        attackPhase = 1;
        unitState[0][playerIndex] = facing;
        unitState[1][playerIndex] = attackPhase;
        // anchorIndex is the cell under the player anchor for the current facing, as returned by
        // findTileAt.
        anchorIndex = (short) findTileAt(anchorPos[0][0], anchorPos[1][0], facing);
        frontRow = (byte) (anchorIndex / mapWidth);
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

}

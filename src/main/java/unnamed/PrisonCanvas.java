/*
 * Loads and holds the graphics, fonts and text for a 128 by 128 Nokia full-screen canvas. Packed
 * resource files hold palette-indexed sprites. readSprite turns them into 16-bit colour arrays,
 * which DirectGraphics.drawPixels then copies into Images kept in static fields, mostly
 * iconImages. Glyph-index byte arrays are measured by measureText, which reads charWidths, so
 * loadSceneImages must run before loadMapData, loadMessages or loadCharacters. Each load method
 * has a release method that nulls the same references.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and the constructor stores itself in instance, so startLoop always runs the
 * most recently constructed canvas.
 */
public final class PrisonCanvas extends FullCanvas implements Runnable
{
	/**
	 * These fields are shared by every static method below. Each one is filled only by the load or
	 * init method that allocates it and is null or zero until then.
	 */
	private static byte[] tileFlags;
	private static byte[] groundTiles;
	private static short[][] tileCoords;
	private static short columns;
	private static short rows;
	private static short screenWidth;
	private static short screenHeight;
	private static short cellSize;
	private static byte storyStage;
	private static short[] cellTile;
	private static byte[][] animFrames;
	private static short[][] spriteCoords;
	private static short[] tileOccupant;
	private static Vector bonusTiles;
	private static byte[] objectKind;
	private static short propCellCount;
	private static short baseEntityCount;
	private static byte dotCount;
	private static short[] actorPathIdx;
	private static short[] actorTarget;
	private static byte[][] actorState;
	private static byte[][] entityData;
	private static short[] actorMode;
	private static byte[][] routeSteps;
	private static byte[] routeCursor;
	private static byte[][] neighborOffsets;
	private static byte[] attackCost;
	private static byte[] actorEnergy;
	private static byte[][] jumpTable;
	private static byte[] maxEnergy;
	private static short unitCount;
	private static byte[] healthBarUnits;
	private static Vector eventQueue;
	private static short[] cellType;
	private static short[] actorOffsetX;
	private static short[] actorTile;
	private static byte[] actorFlags;
	private static byte[][] frameOffsets;
	private static byte[][] animPhases;
	private static short actorCount;
	private static short[] cullRect;
	private static short[] collisionRect;
	private static short[] mapBounds;
	private static short[][] cursorPosition;
	private static short[][] cameraCoords;
	private static short focusCell;
	private static byte focusRow;
	private static short activeActor;
	private static short anchorCell;
	private static boolean paused;
	private static short effectTimer;
	private static byte effectMode;
	private static int keyMask;
	private static short[] nearbyCells;
	private static short[] visibleCells;
	private static short[][] cellPos;
	private static byte[][] cellData;
	private static short[] cellFlags;
	private static byte[][] frameTables;
	private static short[][][] animTable;
	private static byte[][] glyphOffset;
	private static byte[][] actorFrames;
	private static byte[][] playerFrames;
	private static byte[][] digitSize;
	private static byte[][] digitOffset;
	private static byte facing;
	private static byte savedFacing;
	private static byte animPhase;
	private static boolean showHealthBars;
	private static boolean dirty;
	private static boolean showOverlay;
	private static byte loadPercent;
	private static byte fadeFrame;
	private static int[] shadePolygon;
	private static byte[][] promptTexts;
	private static byte[][][] entryTable;
	private static byte[][][] doorData;
	private static byte[] entryTypes;
	private static byte gridRows;
	private static byte gridCols;
	private static short drawCount;
	private static short spriteCount;
	private static short[][] barValues;
	private static byte[][] dialogBox;
	private static byte[][][] dialogTexts;
	private static byte[][] revealedDialog;
	private static byte[][] charWidths;
	private static byte[] dialogWidths;
	private static byte[][][] charData;
	private static byte dialogId;
	private static byte revealColumn;
	private static byte revealRow;
	private static byte dialogScroll;
	private static byte dialogRows;
	private static byte[][][] helpText;
	private static byte cursorIndex;
	private static short scoreValue;
	private static int activeUnits;
	private static byte[][] clockText;
	private static byte nestDepth;
	private static RecordStore saveStore;
	private static String saveName;
	private static boolean gameOver;
	private static int gameState;
	private static int layerFlags;
	private static byte menuSel;
	private static byte moveDone;
	private static byte inputMode;
	private static byte mapNumber;
	private static byte transitionState;
	private static byte busy;
	private static byte cursorDirection;
	private static byte delayTicks;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static Image hudImage;
	private static Graphics hudGraphics;
	private static DirectGraphics bufferDirectGraphics;
	private static byte hudFlag;
	private static DirectGraphics directGraphics;
	private static short[] spriteWidths;
	private static Image[] iconImages;
	private static short[][] hudPixels;
	private static short[][] fontSheet;
	private static Image backgroundImage;
	private static Image[] sceneImages;
	private static Thread animThread;
	private static Thread gameThread;
	private static PrisonCanvas instance;
	private static boolean running;
	private static int[] randomSeeds;
	private static int[] doorOffsets;
	private static int[][] probeEdges;

	private static int[] probeCells = new int[9];
	private static Image overlayImage;

	/**
	 * Two timestamps, allocated here but not read by the methods shown.
	 */
	private static long[] frameTimes = new long[2];
	private static int frameDelayMs = 1700;
	private static long overlayStart;


	/**
	 * Fixes the screen at 128 by 128 before anything else, because loadLogo, loadMenuImages and
	 * shadePolygon all size themselves from screenWidth and screenHeight.
	 */
	public PrisonCanvas()
	{
		instance = this;
		screenWidth = 128;
		screenHeight = 128;
		randomSeeds = new int[4];
		// Each of the four seeds starts from the same value, the current time in whole seconds.
		randomSeeds[0] = (int)(System.currentTimeMillis() / 1000L);
		randomSeeds[1] = randomSeeds[0];
		randomSeeds[2] = randomSeeds[0];
		randomSeeds[3] = randomSeeds[0];
		// Ten slots are used as follows: 0, 5, 6, 7 and 8 come from loadMenuImages; 1 to 3 from
		// loadHud; 4 from loadCrateImage; 9 from loadInventory.
		iconImages = new Image[10];
		loadLogo();
		loadMenuImages();
		loadHud();
		createHudBuffer();
		delayTicks = 3;
		layerFlags = 1;
		gameState = 5;
		gameOver = false;
		saveName = "prisonDataStore";
		// Read as four x values and then four y values, the corners are (0,0), (128,0), (128,128)
		// and (0,128), which covers the whole screen.
		shadePolygon = new int[] {0, screenWidth, screenWidth, 0, 0, 0, screenHeight, screenHeight};
		try
		{
			// If the logo cannot be read, the exception is swallowed and overlayImage stays null,
			// so any code that draws it has to allow for null.
			overlayImage = Image.createImage("/logo.png");
			overlayStart = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	/**
	 * Sets the flag before the thread starts so that the thread sees running as true from its
	 * first check; stopLoop only clears the flag and does not join the thread.
	 */
	public final void startLoop()
	{
		running = true;
		animThread = new Thread(instance);
		animThread.start();
	}

	public final void stopLoop()
	{
		running = false;
	}

	/**
	 * Depends on screenWidth and screenHeight already being set by the constructor. With 128 by
	 * 128, collisionRect becomes 20, 52, 88, 88 and cullRect becomes 0, 0, 212, 191.
	 */
	private static final void initTables()
	{
		mapBounds = new short[4];
		cameraCoords = new short[2][3];
		cullRect = new short[4];
		collisionRect = new short[4];
		collisionRect[0] = 20;
		collisionRect[1] = 52;
		collisionRect[2] = (short)(screenWidth - 40);
		collisionRect[3] = (short)(screenHeight - 40);
		cullRect[2] = (short)(screenWidth + 84);
		cullRect[3] = (short)(screenHeight + 63);
		// With 128 by 128, gridRows is 128/28+3 = 7 and gridCols is 128/7+9 = 27, so each per-cell
		// array below holds 189 entries.
		gridRows = (byte)(screenWidth / 28 + 3);
		gridCols = (byte)(screenHeight / 7 + 9);
		visibleCells = new short[gridRows * gridCols];
		cellPos = new short[2][visibleCells.length];
		cellData = new byte[3][visibleCells.length];
		cellFlags = new short[visibleCells.length];
		cursorPosition = new short[2][1];
		frameTables = new byte[2][];
		readArrayData("/sz.b", null, 0, 0, frameTables, 0);
		// Entries 0 to 7 lay frames out with a stride of 8. For example, i = 2 gives {2, 10, 18,
		// 10}, and the odd i = 3 gets four more, giving {3, 11, 19, 11, 26, 27, 26, 11}. The odd
		// rows take 24 to 31 in pairs, and row 8 takes 32 to 39.
		playerFrames = new byte[9][];
		int extraOffset = 0;
		for (int i = 0; i < 8; i++)
		{
			playerFrames[i] = new byte[(i & 1) == 1 ? 8 : 4];
			for (int frame = 0; frame < 3; frame++)
			{
				playerFrames[i][frame] = (byte)(i + (frame << 3));
			}
			// Copying frame 1 into slot 3 makes the walk cycle go 0, 1, 2, 1 instead of jumping
			// back from 2 to 0.
			playerFrames[i][3] = playerFrames[i][1];
			if ((i & 1) == 1)
			{
				playerFrames[i][4] = (byte)(extraOffset + 24);
				playerFrames[i][5] = (byte)(playerFrames[i][4] + 1);
				playerFrames[i][6] = playerFrames[i][4];
				playerFrames[i][7] = playerFrames[i][1];
				// extraOffset grows by 2 for each odd row only, so rows 1, 3, 5 and 7 get 24/25,
				// 26/27, 28/29 and 30/31.
				extraOffset += 2;
			}
		}
		playerFrames[8] = new byte[8];
		byte frameIndex = 32;
		byte slot = 0;
		while (frameIndex < 40)
		{
			playerFrames[8][slot] = frameIndex;
			frameIndex++;
			slot++;
		}
		actorFrames = new byte[5][];
		int nextExtraFrame = 12;
		for (int pattern = 0; pattern < 4; pattern++)
		{
			actorFrames[pattern] = new byte[8];
			for (int frame = 0; frame < 3; frame++)
			{
				// This follows the playerFrames layout with a stride of 4. Pattern 0 uses 0, 4, 8, 4
				// and then 12, 13; pattern 3 ends with 18, 19; pattern 4 takes 20 to 25.
				actorFrames[pattern][frame] = (byte)(pattern + (frame << 2));
			}
			actorFrames[pattern][3] = actorFrames[pattern][1];
			actorFrames[pattern][4] = (byte)nextExtraFrame++;
			actorFrames[pattern][5] = (byte)nextExtraFrame++;
			actorFrames[pattern][6] = actorFrames[pattern][4];
			actorFrames[pattern][7] = actorFrames[pattern][1];
		}
		actorFrames[4] = new byte[6];
		for (int frame = 0; frame < 6; frame++)
		{
			actorFrames[4][frame] = (byte)(20 + frame);
		}
		frameOffsets = new byte[][] {{0, 0, -7, -13}, {0, 0, 0, 0}, {0, 4, 14, 14}, {0, -1, -2, 2}, {0, 4, 8, 12, 16, 20, 24, 28}, {0, -1, -3, -5, -7, -9, -11, -13}, {0, 4, 9, 14}, {0, 2, 4, 6}, {0, -4, -9, -14}, {0, -2, -4, -6}};
		animPhases = new byte[][] {{0, 0, 0, -1}, {0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
		neighborOffsets = new byte[2][4];
		maxEnergy = new byte[] {80, 65, 50, 50, 80, 50, 80, 80};
		attackCost = new byte[] {10, 5, 5, 5, 12, 5, 12, 5};
		jumpTable = new byte[][] {{6, 4, 4, 4, 4, 4, 4, 0}, {3, 2, 2, 2, 2, 2, 2, 0}};
		probeEdges = new int[2][4];
		doorOffsets = new int[] {-2048, 2048, -2048, 2048};
		nearbyCells = new short[9];
		// Values are set in pairs, one per column. Column 0 is 18, 20, 88, 20, -63, 18, 6 and
		// column 1 is 20, 22, 85, 22, 22, 20, 6. The 88 and 85 equal the size of the HUD images,
		// and -63 comes from 22 - 85.
		barValues = new short[2][7];
		barValues[0][0] = 18;
		barValues[1][0] = 20;
		barValues[0][1] = 20;
		barValues[1][1] = 22;
		barValues[0][2] = 88;
		barValues[1][2] = 85;
		barValues[0][3] = barValues[0][1];
		barValues[1][3] = barValues[1][1];
		// Derived from the two values above it, so changing barValues[1][1] or barValues[1][2]
		// also moves this entry.
		barValues[0][4] = (short)(barValues[1][1] - barValues[1][2]);
		barValues[1][4] = barValues[1][1];
		barValues[0][5] = barValues[0][0];
		barValues[1][5] = barValues[1][0];
		barValues[0][6] = 6;
		barValues[1][6] = 6;
		dialogBox = new byte[2][5];
		dialogBox[0][0] = 123;
		dialogBox[1][0] = 68;
		dialogBox[0][1] = 0;
		dialogBox[1][1] = 0;
		dialogBox[0][2] = 0;
		dialogBox[1][2] = -5;
		dialogBox[0][3] = 6;
		dialogBox[1][3] = 6;
		dialogId = 0;
		dialogScroll = 0;
		dialogRows = 5;
		eventQueue = new Vector();
	}

	private static final void releaseMapData()
	{
		promptTexts = null;
	}

	/**
	 * Measures with font 1 through measureText, so charWidths must already be loaded by
	 * loadSceneImages, or this fails on a null array.
	 */
	private static final void loadMapData()
	{
		// Each row is glyph indices after a leading 0, and that 0 is overwritten with the measured
		// width just below.
		promptTexts = new byte[][] {
			{0, 2, (byte)16, (byte)15, (byte)21, (byte)8, (byte)15, (byte)22, (byte)4},
			{0, (byte)15, (byte)4, (byte)36, (byte)37, (byte)6, 0, (byte)14, (byte)4}
		};
		for (int i = 0; i < promptTexts.length; i++)
		{
			measureText(promptTexts[i], 1);
		}
	}

	/**
	 * The resource starts with a count byte, followed by that many length-prefixed encoded images.
	 * After the images come the font widths, font glyph data and 24 dialogs, each dialog line
	 * measured in font 0. Everything is in one try block, so a failure in any image skips all the
	 * later loads and leaves charWidths null.
	 */
	private static final void loadSceneImages()
	{
		byte[][] imageBytes = new byte[1][];
		try
		{
			DataInputStream stream = openResource("/f.n");
			byte imageCount = stream.readByte();
			sceneImages = new Image[imageCount];
			for (int i = 0; i < imageCount; i++)
			{
				readByteArray(stream, imageBytes);
				sceneImages[i] = Image.createImage(imageBytes[0], 0, imageBytes[0].length);
				// Dropping each encoded buffer once its Image exists means only one image's bytes
				// are held at a time.
				imageBytes[0] = null;
			}
			imageBytes = null;
			stream.close();
			charWidths = new byte[2][];
			charData = new byte[2][][];
			readArrayData("/fsz.b", null, 0, 0, charWidths, 0);
			readArrayData("/fo.b", null, 0, 0, charData, 0);
			// There are 24 entries, one for each dialog in dialogTexts.
			dialogWidths = new byte[] {105, 105, 108, 116, 114, 108, 110, 107, 107, 97, 116, 109, 106, 105, 111, 111, 107, 107, 109, 108, 97, 110, 110, 98};
			dialogTexts = new byte[24][][];
			readArrayData("/tx.b", null, 0, 0, dialogTexts, 0);
			for (int dialog = 0; dialog < dialogTexts.length; dialog++)
			{
				for (int line = 0; line < dialogTexts[dialog].length; line++)
				{
					measureText(dialogTexts[dialog][line], 0);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static final void loadMessages()
	{
		// Each row uses the same layout as promptTexts: a width slot at element 0, then glyph
		// indices measured with font 1.
		clockText = new byte[][] {
			{0, (byte)6, (byte)0, (byte)14, (byte)4, (byte)37, (byte)16, (byte)23, (byte)4, (byte)19},
			{0, (byte)19, (byte)4, (byte)20, (byte)21, (byte)0, (byte)19, (byte)21, (byte)37, (byte)13, (byte)4, (byte)23, (byte)4, (byte)13},
			{0, (byte)1, (byte)0, (byte)2, (byte)10, (byte)37, (byte)21, (byte)16, (byte)37, (byte)14, (byte)4, (byte)15, (byte)22},
			{0, (byte)2, (byte)16, (byte)15, (byte)6, (byte)19, (byte)0, (byte)21, (byte)22, (byte)13, (byte)0, (byte)21, (byte)8, (byte)16, (byte)15},
			{0, (byte)6, (byte)0, (byte)14, (byte)4, (byte)37, (byte)2, (byte)16, (byte)17, (byte)14, (byte)13, (byte)4, (byte)21, (byte)4},
			{0, (byte)1, (byte)0, (byte)2, (byte)10, (byte)37, (byte)21, (byte)16, (byte)37, (byte)14, (byte)4, (byte)15, (byte)22},
			{0, (byte)6, (byte)0, (byte)14, (byte)4, (byte)37, (byte)21, (byte)8, (byte)14, (byte)4, (byte)25},
			{0, (byte)26, (byte)25, (byte)26, (byte)26, (byte)25, (byte)26, (byte)26}
		};
		for (int i = 0; i < clockText.length; i++)
		{
			measureText(clockText[i], 1);
		}
	}

	// Sums the widths of the glyphs after element 0 in the given font and stores the total in element 0
	private static final void measureText(byte[] text, int font)
	{
		int width = 0;
		for (int j = text.length - 1; j > 0; j--)
		{
			width += charWidths[font][text[j]] + 1;
		}
		text[0] = (byte)(width - 1);
	}

	private static final DataInputStream openResource(String resProg)
	{
		// The leading slash in each path makes the resource name absolute from the root of the
		// archive.
		return new DataInputStream(PrisonMIDlet.getInstance().getClass().getResourceAsStream(resProg));
	}

	/**
	 * Reads an unsigned count byte (0 to 255) and then that many big-endian shorts. loadHud and
	 * loadMenuImages use it for a palette shared by every sprite in their file.
	 */
	private static final void readShortArray(DataInputStream stream, short[][] shArray)
	{
		try
		{
			shArray[0] = new short[stream.readUnsignedByte()];
			for (int i = 0; i < shArray[0].length; i++)
			{
				shArray[0][i] = stream.readShort();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Reads a palette-indexed sprite; the palette is read from the stream or taken from sData
	private static final void readSprite(DataInputStream stream, short[][] shData, int index, short[] sData, boolean readPalette)
	{
		try
		{
			short[] palette;
			if (readPalette)
			{
				palette = new short[stream.readUnsignedByte()];
				for (int i = 0; i < palette.length; i++)
				{
					palette[i] = stream.readShort();
				}
			}
			else
			{
				palette = sData;
			}
			// After the optional palette, the layout is a width short, a height short, then width
			// times height index bytes. An 88 by 85 sprite therefore reads 7480 bytes, each mapped
			// through the palette to a 16-bit colour.
			short width = stream.readShort();
			int k = width * stream.readShort();
			// Arrays compare by reference here, so widths are recorded only when the caller passes
			// the hudPixels or fontSheet array itself. fontSheet widths are stored from slot 19
			// onward.
			if (shData.equals(hudPixels))
			{
				spriteWidths[index] = width;
			}
			else if (shData.equals(fontSheet))
			{
				spriteWidths[(index + 19)] = width;
			}
			shData[index] = new short[k];
			for (int j = 0; j < k; j++)
			{
				shData[index][j] = palette[stream.readUnsignedByte()];
			}
		}
		catch (Exception e)
		{
			// On a stream error the exception is only logged, and shData[index] may be left
			// null or partly filled.
			e.printStackTrace();
		}
	}

	// Reads a little-endian 32-bit length followed by that many bytes
	private static final void readByteArray(DataInputStream stream, byte[][] buffer)
	{
		int length = 0;
		try
		{
			for (int j = 0; j < 4; j++)
			{
				// The bytes are joined low byte first, so 0x10, 0x02, 0x00, 0x00 gives a length of
				// 0x0210, which is 528.
				length |= stream.read() << (j << 3);
			}
			buffer[0] = new byte[length];
			stream.readFully(buffer[0], 0, buffer[0].length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static final void releaseLogo()
	{
		backgroundImage = null;
	}

	/**
	 * Decodes a sprite that carries its own palette and draws it opaque in 12-bit RGB (format 444)
	 * into a screen-sized image. The finally block closes the stream whether drawing succeeded or
	 * not.
	 */
	private static final void loadLogo()
	{
		DataInputStream stream = null;
		short[][] pixels = new short[1][];
		try
		{
			stream = openResource("/l.s");
			readSprite(stream, pixels, 0, null, true);
			backgroundImage = Image.createImage(screenWidth, screenHeight);
			DirectUtils.getDirectGraphics(backgroundImage.getGraphics()).drawPixels(pixels[0], false, 0, screenWidth, 0, 0, screenWidth, screenHeight, 0, 444);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				pixels = null;
				stream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private static final void createHudBuffer()
	{
		try
		{
			// Same 88 by 85 size as the three images built by loadHud.
			hudImage = Image.createImage(88, 85);
			hudGraphics = hudImage.getGraphics();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * bufferDirectGraphics wraps backGraphics, so all three are cleared together to avoid keeping
	 * a wrapper around the old image.
	 */
	private static final void releaseLevelBuffers()
	{
		backBuffer = null;
		backGraphics = null;
		bufferDirectGraphics = null;
	}

	private static final void createLevelBuffers()
	{
		try
		{
			backBuffer = Image.createImage(screenWidth, screenHeight);
			backGraphics = backBuffer.getGraphics();
			bufferDirectGraphics = DirectUtils.getDirectGraphics(backGraphics);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads one group of text lines and measures each in font 0. Like the other measuring loaders,
	 * it needs charWidths from loadSceneImages.
	 */
	private static final void loadCharacters()
	{
		helpText = new byte[1][][];
		readArrayData("/in.b", null, 0, 0, helpText, 0);
		for (int i = 0; i < helpText.length; i++)
		{
			for (int j = 0; j < helpText[i].length; j++)
			{
				measureText(helpText[i][j], 0);
			}
		}
	}

	private static final void releaseCharacters()
	{
		helpText = null;
	}

	/**
	 * Despite its name, this clears slots 1 to 3, which are the three images loadHud fills.
	 */
	private static final void releaseMenuImages()
	{
		iconImages[1] = null;
		iconImages[2] = null;
		iconImages[3] = null;
	}

	/**
	 * One palette is shared by three 88 by 85 sprites in sequence, each drawn opaque in format 444
	 * into slots 1, 2 and 3. Each decoded pixel array is dropped before the next sprite is read.
	 */
	private static final void loadHud()
	{
		DataInputStream stream = null;
		short[][] pixels = new short[1][];
		short[][] palette = new short[1][];
		try
		{
			stream = openResource("/mh.s");
			readShortArray(stream, palette);
			readSprite(stream, pixels, 0, palette[0], false);
			iconImages[1] = Image.createImage(88, 85);
			DirectUtils.getDirectGraphics(iconImages[1].getGraphics()).drawPixels(pixels[0], false, 0, 88, 0, 0, 88, 85, 0, 444);
			pixels[0] = null;
			readSprite(stream, pixels, 0, palette[0], false);
			iconImages[2] = Image.createImage(88, 85);
			DirectUtils.getDirectGraphics(iconImages[2].getGraphics()).drawPixels(pixels[0], false, 0, 88, 0, 0, 88, 85, 0, 444);
			pixels[0] = null;
			readSprite(stream, pixels, 0, palette[0], false);
			iconImages[3] = Image.createImage(88, 85);
			DirectUtils.getDirectGraphics(iconImages[3].getGraphics()).drawPixels(pixels[0], false, 0, 88, 0, 0, 88, 85, 0, 444);
			pixels[0] = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				pixels = null;
				palette = null;
				stream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private static final void loadInventory()
	{
		DataInputStream stream = null;
		short[][] pixels = new short[1][];
		try
		{
			stream = openResource("/in.s");
			readSprite(stream, pixels, 0, null, true);
			// createImage with colour 0 starts the image fully transparent. Drawing in 4444 ARGB
			// with transparency on then keeps the sprite's transparent pixels see-through.
			iconImages[9] = DirectUtils.createImage(112, 104, 0);
			DirectUtils.getDirectGraphics(iconImages[9].getGraphics()).drawPixels(pixels[0], true, 0, 112, 0, 0, 112, 104, 0, 4444);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				pixels = null;
				stream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private static final void releaseInventory()
	{
		iconImages[9] = null;
	}

	private static final void releaseCrateImage()
	{
		iconImages[4] = null;
	}

	/**
	 * Same pattern as loadInventory: a self-paletted sprite drawn with alpha into a transparent
	 * 121 by 101 image in slot 4.
	 */
	private static final void loadCrateImage()
	{
		DataInputStream stream = null;
		short[][] pixels = new short[1][];
		try
		{
			stream = openResource("/cr.s");
			readSprite(stream, pixels, 0, null, true);
			iconImages[4] = DirectUtils.createImage(121, 101, 0);
			DirectUtils.getDirectGraphics(iconImages[4].getGraphics()).drawPixels(pixels[0], true, 0, 121, 0, 0, 121, 101, 0, 4444);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				pixels = null;
				stream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the five slots that loadMenuImages fills.
	 */
	private static final void releaseButtons()
	{
		iconImages[0] = null;
		iconImages[5] = null;
		iconImages[6] = null;
		iconImages[7] = null;
		iconImages[8] = null;
	}

	/**
	 * The first sprite is one 128-wide sheet cut into four images by pixel offset. The top strip
	 * is rows 0 to 21. The two 20-wide side columns start at offset 2816 (row 22, column 0) and
	 * 2924 (row 22, column 108). The bottom strip starts at 13696 (row 107). The offsets assume a
	 * scan length of 128.
	 */
	private static final void loadMenuImages()
	{
		DataInputStream stream = null;
		short[][] pixels = new short[1][];
		short[][] palette = new short[1][];
		try
		{
			stream = openResource("/m.s");
			readShortArray(stream, palette);
			readSprite(stream, pixels, 0, palette[0], false);
			iconImages[0] = DirectUtils.createImage(screenWidth, 22, 0);
			DirectUtils.getDirectGraphics(iconImages[0].getGraphics()).drawPixels(pixels[0], false, 0, screenWidth, 0, 0, screenWidth, 22, 0, 444);
			iconImages[6] = DirectUtils.createImage(20, 85, 0);
			DirectUtils.getDirectGraphics(iconImages[6].getGraphics()).drawPixels(pixels[0], false, 2816, screenWidth, 0, 0, 20, 85, 0, 444);
			iconImages[7] = DirectUtils.createImage(20, 85, 0);
			DirectUtils.getDirectGraphics(iconImages[7].getGraphics()).drawPixels(pixels[0], false, 2924, screenWidth, 0, 0, 20, 85, 0, 444);
			iconImages[8] = DirectUtils.createImage(screenWidth, 21, 0);
			DirectUtils.getDirectGraphics(iconImages[8].getGraphics()).drawPixels(pixels[0], false, 13696, screenWidth, 0, 0, screenWidth, 21, 0, 444);
			pixels[0] = null;
			readSprite(stream, pixels, 0, palette[0], false);
			// The second sprite in the file is a small 29 by 8 image drawn with alpha, using the
			// same shared palette.
			iconImages[5] = DirectUtils.createImage(29, 8, 0);
			DirectUtils.getDirectGraphics(iconImages[5].getGraphics()).drawPixels(pixels[0], true, 0, 29, 0, 0, 29, 8, 0, 4444);
			pixels[0] = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				pixels = null;
				palette = null;
				stream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}

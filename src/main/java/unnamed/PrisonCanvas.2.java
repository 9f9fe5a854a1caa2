/*
 * Keeps a tile map and its sprite tables in static arrays, filled from packed resource streams.
 * loadTables reads sprite sheets and lookup tables, adding to loadProgress as it goes, and
 * releaseTables drops most of them again. loadLevel reads the level header, sizes every per-level
 * array from it, then reads one flag byte per tile whose bits decide which extra bytes follow:
 * ground, layer frames, a placed entry, or an actor. releaseLevel nulls those per-level arrays,
 * and resetState clears counters and nearbyCells. mapBounds, animPhases, neighborOffsets,
 * cursorPosition, cameraCoords, cullRect and maxEnergy are never allocated here, so they must
 * exist before loadLevel runs.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

public final class PrisonCanvas extends FullCanvas implements Runnable
{
	/**
	 * Low five bits come from each tile's flag byte; loadLevel later ORs in 0x40 around pickups,
	 * 0x20 for entry kinds with actorFlag set, and 0x02 or 0x10 on tiles an entry or pickup
	 * extends onto.
	 */
	private static byte[]								tileFlags;
	/**
	 * Read only when flag bit 0 is set; other tiles keep 0.
	 */
	private static byte[]								groundTiles;
	private static short[][]							tileCoords;													// [0] x, [1] y of each tile
	private static short								columns;
	private static short								rows;
	private static short								screenWidth;
	private static short								screenHeight;
	private static short								cellSize;
	private static byte									storyStage;
	/**
	 * Meaningful only on tiles with flag bit 3; other tiles keep the default 0.
	 */
	private static short[]								cellTile;													// frame slot of each tile
	/**
	 * A layer holds -1 when its bit in flag bits 5-6 was clear and no byte was read.
	 */
	private static byte[][]								animFrames;													// [0] first layer, [1] second layer
	private static short[][]							spriteCoords;												// [0] x, [1] y of each entry
	/**
	 * Codes: -1 empty, entryId for a placed entry, pickupId for a pickup, id | 0x100 for a tile an
	 * entry or pickup extends onto, actorId | 0xFF00 for an actor (actor 3 stores 0xFF03, which is
	 * -253 as a short).
	 */
	private static short[]								tileOccupant;													// entry at tile index

	/**
	 * Short tile indices of entries of kind 38 or 39, in ascending tile order.
	 */
	private static Vector								bonusTiles;
	/**
	 * Indexed by entryId, which placed entries and actors share, so the array has baseEntityCount
	 * + unitCount slots.
	 */
	private static byte[]								objectKind;
	private static short								propCellCount;
	private static short								baseEntityCount;

	private static short[]								actorPathIdx;
	private static short[]								actorTarget;
	/**
	 * loadLevel fills only rows 0, 1 and 2 of the ten rows.
	 */
	private static byte[][]								actorState;
	private static byte[][]								entityData;
	private static short[]								actorMode;													// 0 is the player
	private static byte[][]								routeSteps;
	private static byte[]								routeCursor;
	private static byte[][]								neighborOffsets;
	private static byte[]								actorEnergy;
	private static byte[]								maxEnergy;
	private static short								unitCount;
	private static byte[]								healthBarUnits;

	/**
	 * These five are indexed by pickupId and sized by actorCount from the header.
	 */
	private static short[]								entryIndex;
	private static short[]								actorOffsetX;
	private static short[]								actorTile;
	private static byte[]								actorFlags;
	private static byte[][]								animPhases;
	private static short								actorCount;

	private static short[]								cullRect;
	/**
	 * Set by loadLevel to min x 14, min y 7, max x columns*28-14 and max y rows*7.
	 */
	private static short[]								mapBounds;
	private static short[][]							cursorPosition;
	/**
	 * Column 0 holds the top-left view corner that centres cursorPosition on screen.
	 */
	private static short[][]							cameraCoords;

	private static short								focusCell;													// tile of the player
	private static byte									focusRow;
	private static short								activeActor;
	private static short								anchorCell;

	private static boolean								paused;

	private static int									stepCount;

	private static short[]								nearbyCells;

	private static byte[][]								frameTables;
	private static short[][][]							animTable;
	private static byte[][]								glyphOffset;
	private static byte[][]								digitSize;
	private static byte[][]								digitOffset;

	private static byte									facing;
	private static byte									animPhase;

	private static boolean								showHealthBars;
	private static boolean								dirty;

	/**
	 * A complete loadTables run adds 85: nineteen hudPixels sprites at 4 each, then 3, 4, 1 and 1.
	 */
	private static byte									loadProgress;

	private static byte[][][]							entryTable;
	private static byte[][][]							doorData;
	private static byte[]								entryTypes;

	private static byte									dialogId;
	private static short								scoreValue;
	private static byte									delayTicks;

	private static byte									hudFlag;
	private static short[]								spriteWidths;
	private static short[][]							hudPixels;
	private static short[][]							fontSheet;
	
	/**
	 * glyphOffset is not nulled here, so it outlives the other tables.
	 */
	private static final void releaseTables() {
		fontSheet = null;
		hudPixels = null;
		spriteWidths = null;
		digitSize = null;
		digitOffset = null;	
		animTable = null;
		entryTable = null;
		doorData = null;
		entryTypes = null;
	}
		
	private static final void loadTables() {
		// One-element holder so readShortArray can hand back the header array of each sprite file;
		// it is cleared once that file is read.
		short[][] data = new short[1][];
		
		try
		{
			// hudPixels slots are filled in order: 0-1 from t.s, 2-6 from el.s, 7-10 from d.s,
			// 11-18 from en.s, which uses all 19.
			spriteWidths = new short[0x15];
			hudPixels = new short[0x13][];
						
			DataInputStream	stream = openResource("/t.s");
		
			// Every readSprite call for this file gets the same header array.
			readShortArray( stream, data );
			readSprite( stream, hudPixels, 0, data[0], false );	loadProgress += 4;
			readSprite( stream, hudPixels, 1, data[0], false );	loadProgress += 4;
			data[0] = null;			
			
			stream.close();
			
			stream = openResource("/el.s");
			readShortArray( stream, data );
			
			// mapId only counts; slot carries the target index in hudPixels.
			for( int mapId = 0, slot = 2; mapId < 5; mapId++, slot++ )
			{
				readSprite( stream, hudPixels, slot, data[0], false );	loadProgress += 4;
			}
			
			data[0] = null;			
			
			stream.close();			
			stream = openResource("/d.s");
			
			readShortArray( stream, data );
			
			for( int mapId = 0, slot = 7; mapId < 4; mapId++, slot++ )
			{
				readSprite( stream, hudPixels, slot, data[0], false );	loadProgress += 4;
			}
			
			data[0] = null;	
			
			stream.close();
			
			stream = openResource("/en.s");
			readShortArray( stream, data );
			
			for( int mapId = 0, slot = 11; mapId < 8; mapId++, slot++ )
			{
				readSprite( stream, hudPixels, slot, data[0], false );	loadProgress += 4;
			}
			
			data[0] = null;	
			
			stream.close();
			fontSheet = new short[ 0x2 ][];
			stream = openResource("/h.s");
			readShortArray( stream, data );	
			readSprite( stream, fontSheet, 0, data[0], false );
			readSprite( stream, fontSheet, 1, data[0], false );
			
			data[0] = null;	
			
			stream.close();
			
			loadProgress += 3;
			
			// Row 2 holds varied widths; the matching row of digitOffset is their running sum, for
			// example 0, 8, 8+6=14, 14+8=22.
			digitSize = new byte[][]{ { 12, 12, 12, 12, 12, 12, 12, 12, 12 }, { 14, 14, 14, 14, 14, 14, 14, 14, 14 },
					{ 8, 6, 8, 7, 8, 8, 7, 8, 8, 7 }, { 10, 10, 10, 10, 10, 10, 10, 10, 10, 10 } };			
			// Row 0 offsets step by 12 to match the constant widths of row 0 in digitSize.
			digitOffset = new byte[][]{ { 0, 12, 24, 36, 48, 60, 72, 84, 96 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					{ 0, 8, 14, 22, 29, 37, 45, 52, 60, 68 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
			loadProgress += 4;
			
			// entryTable, doorData and entryTypes each have eight slots.
			entryTable = new byte[8][][];
			readArrayData("/ei.b", null, 0, 0, entryTable, 0);			
			
			doorData = new byte[8][][];
			readArrayData("/esz.b", null, 0, 0, doorData, 0);
			
			entryTypes = new byte[] { 18, 23, 20, 20, 20, 18, 19, 19 };
		
			animTable = new short[19][][];
			readArrayData("/et.s", null, 0, 0, animTable, 0);
			loadProgress ++;
		
			glyphOffset = new byte[8][];
			readArrayData("/so.b", null, 0, 0, glyphOffset, 0);
			loadProgress ++;
		}
		
		catch( Exception e ) { e.printStackTrace(); }
	}
	
	/**
	 * nearbyCells must be allocated before this runs; every slot is reset to -1.
	 */
	private void resetState()
	{
		// Same starting values loadLevel gives facing and animPhase.
		facing = 1;
		animPhase = 1;

		stepCount = 0;
	
		paused = false;

		storyStage = 0;
		showHealthBars = false;
		dirty = false;

		dialogId = 0;

		scoreValue = 0;
		delayTicks = 0;
		anchorCell = -1;
		
		// Throws a NullPointerException if nearbyCells is still null.
		for( int i = 0; i < nearbyCells.length; i++ ) { nearbyCells[ i ] = -1; }
	}

	/**
	 * Header counts such as columns, rows and actorCount, and the shared arrays loadLevel only
	 * writes into, are left as they are.
	 */
	private static final void releaseLevel()
	{
		showHealthBars = false;
		tileFlags = null;
		groundTiles = null;
		tileCoords = null;
		cellTile = null;
		tileOccupant = null;
		healthBarUnits = null;
		
		actorTarget = null;
		actorState = null;
		entityData = null;
		actorMode = null;
		actorPathIdx = null;
		routeSteps = null;
		routeCursor = null;
		actorEnergy = null;
		objectKind = null;
		animFrames = null;
		spriteCoords = null;
		
		bonusTiles = null;
		actorOffsetX = null;
		actorTile = null;
		entryIndex = null;
		actorFlags = null;
	}

	/**
	 * Reads the level header, builds the tile grid, then decodes one record per tile. mapBounds,
	 * animPhases, neighborOffsets, cursorPosition, cameraCoords, cullRect, maxEnergy and
	 * the screen size must be set before the call, because they are written into or read here.
	 */
	private static final void loadLevel( String level )
	{
		// Unseeded, so the random actor states differ from one load to the next.
		Random random = new Random();	
		DataInputStream	stream = null;
		short offsetX = 0, offsetY = 0;
	
		try 
		{
			// If the resource is missing the stream wraps null, the first read throws and the
			// catch ends the load; the close in finally then fails too and is also caught.
			stream = new DataInputStream( PrisonMIDlet.getInstance().getClass().getResourceAsStream( level ) );

			// Header is seven shorts in this order, then one byte that is read and ignored.
			columns = stream.readShort();
			rows = stream.readShort();
			cellSize = stream.readShort();
			propCellCount = stream.readShort();
			baseEntityCount = stream.readShort();
			unitCount = stream.readShort();
			actorCount = stream.readShort();
			stream.readByte();
			
			// Placed entries and actors both take entryId values, so per-entry arrays need room
			// for both.
			int entryCount = baseEntityCount + unitCount;
			
			mapBounds[0] = 14;
			mapBounds[1] = 7;
			// With 10 columns the right bound is 10*28-14 = 266.
			mapBounds[2] = (short) (columns * 28 - mapBounds[0]);
			mapBounds[3] = (short) (rows * 7);
			
			tileFlags = new byte[columns * rows];
			tileCoords = new short[2][tileFlags.length];
			groundTiles = new byte[tileFlags.length];
			
			cellTile = new short[tileFlags.length];
			tileOccupant = new short[tileFlags.length];
			// One slot per tile with bit 3 set; propCellCount must be at least that count.
			animFrames = new byte[2][propCellCount];
			
			bonusTiles = new Vector();
			
			// Indexed by actorId, so unitCount must be at least the number of actor tiles.
			actorTarget = new short[unitCount];
			actorPathIdx = new short[unitCount];
			actorMode = new short[unitCount];
			routeSteps = new byte[unitCount][];
			routeCursor = new byte[unitCount];
			actorEnergy = new byte[unitCount];
			actorState = new byte[10][unitCount];
			
			entityData	= new byte[unitCount][1];
			
			// entityData starts at -1 for every actor.
			for( int row = 0; row < unitCount; row++ )
			{
				entityData[ row ][ 0 ] = -1;
			}
			
			actorOffsetX = new short[actorCount];
			actorTile = new short[actorCount];
			entryIndex = new short[actorCount];
			actorFlags = new byte[actorCount];
			
			objectKind = new byte[entryCount];
			spriteCoords = new short[2][entryCount];
			healthBarUnits = new byte[10];
			
			for( int row = 0; row < healthBarUnits.length; row++ )
			{
				healthBarUnits[ row ] = -1;
			}		
			
			// Offsets are stored as bytes, so they wrap once columns is large; -(columns*2-1) fits
			// only while columns is at most 64.
			animPhases[0][1] = (byte) (columns - 1);
			animPhases[0][2] = animPhases[0][1];
			
			animPhases[1][3] = (byte) columns;
			
			animPhases[2][2] = (byte) -columns;
			animPhases[2][3] = animPhases[2][2];
			animPhases[2][4] = animPhases[2][2];
			animPhases[2][5] = animPhases[2][2];
			animPhases[2][6] = (byte) -((columns * 2) - 1);
			animPhases[2][7] = animPhases[2][6];
			
			animPhases[3][3] = (byte) columns;
			
			animPhases[4][3] = (byte) -(columns + 1);
			
			// Row 0 suits tiles on even rows (x offset 0) and row 1 odd rows (shifted 14); with 10
			// columns, tile 23 on row 2 gets neighbours 32, 12, 13 and 33.
			neighborOffsets[0][0] = (byte) (columns - 1);
			neighborOffsets[0][1] = (byte) -(columns + 1);
			neighborOffsets[0][2] = (byte) -columns;
			neighborOffsets[0][3] = (byte) columns;
			
			neighborOffsets[1][0] = (byte) columns;
			neighborOffsets[1][1] = (byte) -columns;
			neighborOffsets[1][2] = (byte) -(columns - 1);
			neighborOffsets[1][3] = (byte) (columns + 1);
			
			int rowIndex = 0;
			
			// With 3 columns, tiles 0-2 sit at x 0, 28, 56 and y 0, tiles 3-5 at x 14, 42, 70 and
			// y 7, and tile 6 at x 0 and y 14.
			for( int index = 0; index < tileFlags.length; ) // map coordinates, odd rows are shifted by half a tile
			{
				tileOccupant[ index ] = -1;

				tileCoords[ 0 ][ index ] = offsetX;
				tileCoords[ 1 ][ index ] = offsetY;

				offsetX += 28;
				index++;

				if( index % columns == 0 )
				{
					rowIndex++;
					offsetX = (short) ( ( rowIndex & 1 ) == 1 ? 14 : 0 );
					offsetY += 7;
				}
			}
			
			// slot counts layer-frame tiles, entryId counts entries and actors together, actorId
			// counts actors, pickupId counts pickups.
			short slot = 0, entryId = 0, actorId = 0, pickupId = 0;
			
			for( short index = 0; index < tileFlags.length; index++ )
			{
				// Bits of the flag byte: 0 a ground byte follows, 3 layer bytes follow, 1 an entry
				// kind follows, 4 that entry is a pickup, 2 an actor kind follows; the extra bytes
				// are read in that order, so the file must match it.
				byte tileId = stream.readByte();
				
				// The shift sign-extends the byte, but masking with 3 keeps only bits 5 and 6.
				byte layers = (byte) (tileId >> 5 & 3);
				
				// OR rather than assignment, because entries on earlier tiles may already have
				// marked this tile with 0x40, 0x02 or 0x10.
				tileFlags[ index ] |= (byte) (tileId & 0x1F);
				
				if( ( tileId & 0x01 ) == 1 )
				{
					groundTiles[ index ] = stream.readByte();
				}

				if( ( tileId & 0x08 ) == 0x08 )
				{
					cellTile[ index ] = slot;
					
					if( ( layers & 0x01 ) == 0x01 )
					{
						animFrames[ 0 ][ slot ] = stream.readByte();
					}
					else
					{
						animFrames[ 0 ][ slot ] = -1;
					}
					
					if( ( layers & 0x02 ) == 0x02 )
					{
						animFrames[ 1 ][ slot ] = stream.readByte();
						if( animFrames[ 1 ][ slot ] == 28 ) {}
					}
					else
					{
						animFrames[ 1 ][ slot ] = -1;
					}

					slot ++;
				}

				if( ( tileId & 0x02 ) == 2 )
				{
					// mapDir picks the linking pattern below; kinds outside the switch keep zero
					// offsets and link nothing.
					objectKind[ entryId ] = stream.readByte();
					
					int mapDir = 0;			// kind of neighbouring tiles to link
					int actorFlag = 0;
					int spriteX = 0;
					int spriteY = 0;
						
					switch( objectKind[ entryId ] )
					{
						// spriteX and spriteY shift the entry's draw point from the tile corner.
						case (byte)0:	spriteX = 5;
										spriteY = -22;
										mapDir = 3;
										break;
										
						case (byte)1:	spriteX = 0;
										spriteY = -23;
										break;
										
						case (byte)2:	spriteX = 5;
										spriteY = -29;
										mapDir = 1;
										break;
										
						case (byte)3:	spriteX = 6;
										spriteY = -17;
										mapDir = 2;
										break;
										
						case (byte)4:	spriteX = 4;
										spriteY = -23;
										mapDir = 3;
										break;
										
						case (byte)5:	spriteX = 10;
										spriteY = -22;
										mapDir = 1;
										break;
										
						case (byte)6:	spriteX = 14;
										spriteY = -23;
										break;

						case (byte)7:	spriteX = 4;
										spriteY = -16;
										mapDir = 1;
										break;
										
						case (byte)8:	spriteX = 14;
										spriteY = -30;
										actorFlag = 1;
										break;
										
						case (byte)9:	spriteX = 14;
										spriteY = -36;
										actorFlag = 1;
										break;
										
						case (byte)10:	spriteX = 14;
										spriteY = -30;
										actorFlag = 1;
										break;
										
						case (byte)11:	spriteX = 8;
										spriteY = -9;
										mapDir = 2;
										break;
										
						case (byte)12:	spriteX = 4;
										spriteY = -11;
										mapDir = 1;
										break;
										
						case (byte)13:	spriteX = 14;
										spriteY = -24;
										break;
										
						case (byte)14:	spriteX = 2;
										spriteY = -19;
										break;
										
						case (byte)15:	spriteX = 0;
										spriteY = -19;
										break;
							
						case (byte)16:	spriteX = 2;
										spriteY = -19;
										break;
										
						case (byte)17:	spriteX = 1;
										spriteY = -16;
										break;
										
						case (byte)18:	spriteX = 0;
										spriteY = -42;
										break;
										
						case (byte)19:	spriteX = 14;
										spriteY = -36;
										actorFlag = 1;
										break;
										
						case (byte)20:	spriteX = 14;
										spriteY = -30;
										actorFlag = 1;
										break;
										
						case (byte)21:	spriteX = 0;
										spriteY = -29;
										actorFlag = 1;
										break;
										
						case (byte)22:	spriteX = 0;
										spriteY = -29;
										break;
											
						case (byte)23:	spriteX = 4;
										spriteY = -13;
										mapDir = 1;
										break;
										
						case (byte)24:	spriteX = 8;
										spriteY = -8;
										break;
										
						case (byte)25:	spriteX = 3;
										spriteY = -8;
										break;
										
						case (byte)26:	spriteX = 3;
										spriteY = -6;
										break;
										
						case (byte)27:	spriteX = 4;
										spriteY = -8;
										break;
										
						case (byte)28:	spriteX = 12;
										spriteY = -15;
										break;
										
						case (byte)29:	spriteX = 8;
										spriteY = -12;
										mapDir = 3;
										break;
										
						case (byte)30:	spriteX = 14;
										spriteY = -22;
										break;
										
						case (byte)31:	spriteX = 0;
										spriteY = -15;
										break;
										
						case (byte)32:	spriteX = 5;
										spriteY = -12;
										break;
										
						case (byte)33:	spriteX = 2;
										spriteY = -22;
										mapDir = 1;
										break;
										
						case (byte)34:	spriteX = 6;
										spriteY = -8;
										mapDir = 2;
										break;

						case (byte)35:	spriteX = 4;
										spriteY = -12;
										mapDir = 1;
										break;

						case (byte)36:	spriteX = 14;
										spriteY = -9;
										break;

						case (byte)37:	spriteX = 7;
										spriteY = -2;
										break;

						case (byte)38:	spriteX = 8;
										spriteY = 0;
										bonusTiles.addElement( new Short( index ) );
										break;
										
						case (byte)39:	spriteX = 4;
										spriteY = 0;
										bonusTiles.addElement( new Short( index ) );
										break;

						case (byte)40:	spriteX = 8;
										spriteY = -15;
										mapDir = 1;
										break;
										
						case (byte)41:	spriteX = 6;
										spriteY = -10;
										mapDir = 2;
										break;
										
						case (byte)42:	
						case (byte)43:	spriteX = 6;
										spriteY = -19;
										mapDir = 4;
										break;
										
						case (byte)44:	
						case (byte)45:
						case (byte)46:
						case (byte)47:
						case (byte)48:
						case (byte)49:
						case (byte)50:	spriteX = 0;
										spriteY = -15;
										break;
										
						default:		break;
					}

					tileOccupant[ index ] = entryId;
					
					spriteCoords[ 0 ][ entryId ] = (short) (tileCoords[ 0 ][ index ] + spriteX);
					spriteCoords[ 1 ][ entryId ] = (short) (tileCoords[ 1 ][ index ] + spriteY);

					// A pickup loses bit 1 on its tile, and its occupant code becomes the pickupId
					// that indexes entryIndex, actorOffsetX, actorTile and actorFlags.
					if( ( tileId & 0x10 ) == 0x10 ) // the entry is a pickup
					{
						tileFlags[ index ] &= ~0x02;
						tileOccupant[ index ] = pickupId;
						
						entryIndex[ pickupId ] = entryId;
						
						actorOffsetX[ pickupId ] = index;
						actorTile[ pickupId ] = index;
						actorFlags[ pickupId ] = 0;
						
						// This overwrites the 0 stored one line above, so every pickup ends with
						// flag 24.
						actorFlags[ pickupId ] = 24;
						
						// Remaps the kind: 6 to 7, 13 to 8, 30 to 9, 31 to 10, and any other kind
						// minus 44, so 44-50 become 0-6; the switch below uses the new kind while
						// mapDir keeps the old one.
						switch( objectKind[ entryId ] )
						{
							case (byte)6:	objectKind[ entryId ] = 7;		break;					
							case (byte)13:	objectKind[ entryId ] = 8;		break;
							case (byte)30:
							case (byte)31:	objectKind[ entryId ] -= 21;	break;				
							default:		objectKind[ entryId ] -= 44;	break;
						}
						
						// mark the neighbouring tiles
						switch( objectKind[ entryId ] )
						{
							case (byte)0:
							case (byte)1:
							case (byte)2:
							case (byte)3:
							case (byte)4:
							case (byte)5:
							{
								// Marks six tiles around the pickup with 0x40; the index needs two
								// rows above and three below, or the write leaves the array, the
								// catch ends the load and later tiles stay unread.
								int x = index - columns;
								if( ( (x / columns) & 1 ) == 0 ) x ++;
								tileFlags[ x ] |= 0x40;
								
								tileFlags[ index + (columns << 1) ] |= 0x40;
								tileFlags[ index + (columns << 1) + 1 ] |= 0x40;
								
								int y = index + (columns * 3);
								if( ( (index / columns) & 1 ) == 0 ) y --;
								tileFlags[ y ] |= 0x40;
								
								tileFlags[ index - (columns << 1) ] |= 0x40;
								tileFlags[ index + 1 ] |= 0x40;
								break;
							}
							
							case (byte)6:
							{
								// The row parity test moves the mark one tile right on odd rows,
								// matching the half-tile shift.
								int x = index + ( columns - 1 );
								if( ( (index / columns) & 1 ) == 1 ) x ++;
								tileFlags[ x ] |= 0x40;
								
								int y = index - columns;
								if( ( (y / columns) & 1 ) == 0 ) y ++;
								tileFlags[ y ] |= 0x40;	
								
								tileFlags[ index + 1 ] |= 0x40;		
								tileFlags[ index - (columns << 1) ] |= 0x40;	
								tileFlags[ index - 1 ] |= 0x40;	
								tileFlags[ index + (columns << 1) ] |= 0x40;
								break;
							}
							
							case (byte)7:
							case (byte)8:
							{
								// The tile above becomes an extension of this pickup, with bit
								// 0x10 in place of 0x02 and occupant pickupId | 0x100.
								int x = index - columns;			
								if( ( (index / columns) & 1 ) == 1 ) x ++;
								
								tileFlags[ x ] &= ~0x02;
								tileFlags[ x ] |= 0x10;
								tileOccupant[ x ] = (short) (pickupId | 0x100);
								
								int y = index + columns;
								if( ( (index / columns) & 1 ) == 1 ) y ++;
								tileFlags[ y ] |= 0x40;
								
								tileFlags[ index + 1 ] |= 0x40;
								
								int z = index - (columns + 1);
								if( ( (index / columns) & 1 ) == 1 ) z ++;
								tileFlags[ z ] |= 0x40;	
								
								int w = index - (columns << 1);
								tileFlags[ w ] |= 0x40;
								break;
							}
							
							case (byte)9:
							{
								int x = index - columns;
								if( ( (index / columns) & 1 ) == 1 ) x ++;
								tileFlags[ x ] |= 0x40;
								
								int y = index + (columns - 1);
								if( ( (index / columns) & 1 ) == 1 ) y ++;
								tileFlags[ y ] |= 0x40;
								break;
							}
							
							case (byte)10:
							{
								// Parity is tested on the row above here, but on the pickup's own
								// row for the second mark.
								int x = index - columns;
								if( ( (x / columns) & 1 ) == 0 ) x ++;
								tileFlags[ x ] |= 0x40;
								
								int y = index + columns;
								if( ( (index / columns) & 1 ) == 0 ) y --;
								tileFlags[ y ] |= 0x40;	
								break;
							}
							
							default:	break;
						}
						
						pickupId ++;
					}
					
					// Bit 0x20 is set for kinds 8, 9, 10, 19, 20 and 21.
					if( actorFlag != 0 ) tileFlags[ index ] |= 0x20;
					
					// link the entry to the tiles it covers
					switch( mapDir )
					{
						case 1:	setCellSprite( index - columns, entryId, index );
								break;
													
						case 2:	setCellSprite( index + columns, entryId, index );
								break;

						case 3:
						{
							setCellSprite( index - columns, entryId, index );
							setCellSprite( index + columns, entryId, index );
							int x = index + 1;
							// Entry 5 stores 5 | 0x100 = 261, and bit 1 marks the tile as holding
							// part of an entry.
							tileOccupant[ x ] = (short) (entryId | 0x100);
							tileFlags[ x ] |= 0x02;
							break;
						}
										
						case 4:
						{
							setCellSprite( index - columns, entryId, index );
							setCellSprite( index + columns, entryId, index );
							int x = index + 1;
							tileOccupant[ x ] = (short) (entryId | 0x100);
							tileFlags[ x ] |= 0x02;
							
							setCellSprite( x - columns, entryId, index );
							
							int y = x - (columns << 1);
							tileOccupant[ y ] = (short) (entryId | 0x100);
							tileFlags[ y ] |= 0x02;
							break;
						}
						
						default:	break;
					}
					
					entryId ++;
				}				

				if( ( tileId & 0x04 ) == 4 ) // the tile holds an actor
				{
					byte actorKind = stream.readByte();
					// Actors draw 13 right and 7 below their tile's corner.
					spriteCoords[ 0 ][ entryId ] = (short) (tileCoords[ 0 ][ index ] + 13);
					spriteCoords[ 1 ][ entryId ] = (short) (tileCoords[ 1 ][ index ] + 7);
					
					// If several kind-0 actors exist the last one read wins; if none exist,
					// activeActor and cursorPosition keep earlier values.
					if( actorKind == 0 )
					{
						cursorPosition[ 0 ][ 0 ] = spriteCoords[ 0 ][ entryId ];
						cursorPosition[ 1 ][ 0 ] = spriteCoords[ 1 ][ entryId ];
						
						activeActor = actorId;
					}
					
					// The code differs from the empty -1 only while actorId stays below 255.
					tileOccupant[ index ] = (short) (actorId | 0xFF00);
					
					objectKind[ entryId ] = actorKind;
				
					actorTarget[ actorId ] = index;
					actorPathIdx[ actorId ] = entryId;
					// maxEnergy needs an entry for every actor kind found in the file.
					actorEnergy[ actorId ] = maxEnergy[ actorKind ];
					// The remainder keeps the sign of nextInt, and abs folds it into 0..3 (0..1 on
					// the next line).
					actorState[ 0 ][ actorId ] = (byte) Math.abs( random.nextInt() % 4 );
					actorState[ 2 ][ actorId ] = (byte) Math.abs( random.nextInt() % 2 );
							
					if( actorKind == 7 ) actorState[ 1 ][ actorId ] = 0;
					else actorState[ 1 ][ actorId ] = 1;
						
					entryId ++;
					actorId ++;
				}
			}

			// With the cursor at x 200 on a 176-wide screen, the view starts at x 112.
			cameraCoords[0][0] = (short) (cursorPosition[0][0] - (screenWidth >> 1));
			cameraCoords[1][0] = (short) (cursorPosition[1][0] - (screenHeight >> 1));
			
			cameraCoords[0][1] = -1; cameraCoords[1][1] = -1;
			cameraCoords[0][2] = 0; cameraCoords[1][2] = 0;
			
			// The cull origin sits 52 left of and 14 above the view corner.
			cullRect[0] = (short) (cameraCoords[0][0] - 52);
			cullRect[1] = (short) (cameraCoords[1][0] - 14);
			
			actorMode[ activeActor ] = 0;		
			hudFlag = 0;
			
			facing = 1;
			animPhase = 1;	
			
			// The kind-0 actor's random rows 0 and 1 are overwritten with the starting facing and
			// phase.
			actorState[ 0 ][ activeActor ] = facing;
			actorState[ 1 ][ activeActor ] = animPhase;
			
			focusCell = (short) tileAt( cursorPosition[0][0], cursorPosition[1][0], facing );
		
			// With 10 columns, focus tile 47 gives row 4.
			focusRow = (byte) (focusCell / columns);
			
		} catch( Exception exception ) { exception.printStackTrace(); }
		finally { try { stream.close(); } catch( Exception e ) { e.printStackTrace(); } }
	}
}

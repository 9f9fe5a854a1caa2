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
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable
{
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
	 * Per-tile bit flags: 4 is set on the tile an entity stands on, 2 on tiles listed in
	 * messageQueue and by setTileSprite, and 0x10 on tiles named in enemyFrame.
	 */
	private static byte[] tileFlags;
	private static byte[] tileData;
	private static short[][] cellCoords;
	private static short mapWidth;
	private static short mapHeight;
	private static short clipTicks;
	private static byte gameState2;
	private static byte[][] cellData;
	private static short[][] hitBoxes;
	/**
	 * Per-tile link, -1 when empty; loadObjectData stores an entity index with 0xff00 in the high
	 * byte, and setTileSprite stores a value with 0x0100 set.
	 */
	private static short[] cellLinks;
	/**
	 * Holds Short tile indices; readState keeps bit 2 of tileFlags set on exactly the tiles listed
	 * here.
	 */
	private static Vector messageQueue;
	private static byte[] entityKind;
	private static short[] cellKindIndex;
	/**
	 * Current tile index of each entity; loadObjectData and readState move it and move the
	 * matching bit 4 and cellLinks entry with it.
	 */
	private static short[] itemY;
	private static byte[][] unitState;
	private static byte[][] entityAnim;
	/**
	 * An entity whose value is 0x100 is skipped by loadObjectData and has its tile link
	 * byte-swapped by readState.
	 */
	private static short[] animFrames;
	private static byte[][] entityData;
	private static byte[] cellFlags;
	private static byte[][] neighborOffsets;
	private static byte[] unitHealth;
	private static byte[][] basePositions;
	private static short entityCount;
	private static short[] enemyHp;
	/**
	 * Tile index of each of the first bossTimer records; enemyHp, indexed by that tile's cellLinks
	 * value, gives the index into entityKind.
	 */
	private static short[] enemyFrame;
	private static byte[] entityTimer;
	/**
	 * Count of enemyFrame and entityTimer records saved and restored.
	 */
	private static short bossTimer;
	private static short[] cursorPos;
	private static short[][] anchorPos;
	private static short[][] cameraPos;
	private static short anchorIndex;
	private static byte frontRow;
	private static short playerIndex;
	private static short selectedIndex;
	private static boolean hasSavedState;
	private static short effectTimer;
	private static byte facing;
	private static byte moveMode;
	private static byte attackPhase;
	private static boolean effectActive;
	private static boolean gameOver;
	private static byte[][] frameData;
	private static short cooldown;
	private static int stageObjectCount;
	private static byte[][] labelText;
	// nesting depth of readArrayData; only the outermost call closes the stream
	private static byte fontIndex;
	private static RecordStore recordStore;
	private static String recordStoreName;
	private static int gameState;
	private static byte stageNumber;
	/**
	 * readState moves timers[0] back by the saved elapsed value after markStartTime.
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

	/**
	 * Resets every entity not marked 0x100, then reads object records and moves entities onto
	 * their listed tiles, storing any path as signed tile offsets in entityData.
	 */
	private static final void loadObjectData(String objectFile)
	{
		Random rand = new Random();
		
		int objCount = 0;
		int cellIndex = 0;
		int dataLen = 0;
		int tileNum = 0;
		
		DataInputStream input = null;
		try
		{
			for(int i=0;i<entityCount;i++)
			{
				entityData[i] = null;
				
				if(animFrames[i] == 0x100)continue;
				
				unitState[1][i] = 1;

				if(i == playerIndex || gameState2 >= 12)continue;
				
				if(entityKind[cellKindIndex[i]] == 7)continue;

				if(i != selectedIndex)
				{
					// Masking with 3 gives 0..3 even for negative ints from nextInt.
					unitState[0][i] = (byte)(rand.nextInt() & 0x0003);
				}

				if(gameState2 == 11)
				{
					animFrames[i] = 0x40;
				}
				else
				{
					if(gameState2 != 5)
					{
						animFrames[i] = 0;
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
			if(gameState2 == 11)
			{
				stageObjectCount = objCount;
			}
			
			for(int i=0;i<objCount;i++)
			{
				// record: id, entity index, unused byte, data length, tile index, path offsets
				input.readShort();
				
				cellIndex = input.readByte();
				
				input.readByte();
				
				dataLen = input.readByte();
				
				tileNum = input.readShort();

				// For a skipped entity the path bytes number dataLen - 1, the same count the
				// branch below reads into slots 1 onward.
				if(animFrames[cellIndex] == 0x100)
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
				if(itemY[cellIndex] != tileNum)
				{
					tileFlags[tileNum] |= 4;
					cellLinks[tileNum] = (short)(cellIndex | 0xff00);

					hitBoxes[0][cellKindIndex[cellIndex]] = (short)(cellCoords[0][tileNum] + 13);
					hitBoxes[1][cellKindIndex[cellIndex]] = (short)(cellCoords[1][tileNum] + 7);

					// Masking with 0xFB clears only bit 4 on the old tile; its link is emptied so
					// no tile points back to this entity.
					tileFlags[itemY[cellIndex]] &= 0x00FB;
					cellLinks[itemY[cellIndex]] = -1;

					itemY[cellIndex] = (short)tileNum;
				}
				
				if(dataLen > 1)
				{
					cellFlags[cellIndex] = 0;
					entityData[cellIndex] = new byte[dataLen];
					entityData[cellIndex][0] = -1;
					
					// v1 ends at the path's final tile; for example tile 40 with offsets +1 and +1
					// gives 42.
					int v1 = tileNum;
					for(int k=1;k<entityData[cellIndex].length;k++)
					{
						entityData[cellIndex][k] = input.readByte();
						v1 += (entityData[cellIndex][k]);
					}
					
					// Row parity selects which neighborOffsets row applies; with mapWidth 10, tile
					// 42 is row 4, parity 0.
					tileNum /= (int)mapWidth;
					tileNum &= 1;
					for(int k=0;k<neighborOffsets[tileNum].length;k++)
					{
						// itemY still holds the original tile here; when the path end is a
						// neighbour, slot 0 stores the negated step, e.g. itemY 42 and v1 41 give
						// 1, otherwise it stays -1.
						if((itemY[cellIndex] + neighborOffsets[tileNum][k]) == v1)
						{
							entityData[cellIndex][0] = (byte)(itemY[cellIndex] - v1);
							break;
						}
					}
				}
			}
		}
		catch(Exception ie)
		{
			ie.printStackTrace();
		}
		finally
		{
			try
			{
				input.close();
			}
			catch(Exception ioe)
			{
				ioe.printStackTrace();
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
				fontIndex = 0;
				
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
						int firstByte = 0;
						
						// little-endian value of dataSize bytes
						for(int k=0;k<dataSize;k++)
						{
							// read() returns 0..255, so bytes 0x34 then 0x12 with dataSize 2 give
							// 0x1234; sizes above 2 are cut to 16 bits when stored.
							firstByte = firstByte | (is.read() << (k << 3));
						}
						if(dataSize == 1)
						{
							((byte[])obj)[i] = (byte)firstByte;
						}
						else
						{
							((short[])obj)[i] = (short)firstByte;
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
						fontIndex++;
						
						readArrayData(
								null,
								is,
								dataType - 1,
								dataSize,
								((Object[])obj)[i],
								nextLen);
						fontIndex--;
					}
					break;
				}
			}
		}
		catch(Exception ie)
		{
			ie.printStackTrace();
		}
		finally
		{
			try
			{
				// Only the outermost call closes the stream.
				if(fontIndex == 0)
				{
					is.close();
				}
			}
			catch(Exception ioe)
			{
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * Normalises every entityTimer entry, then zeroes the timer of each enemy whose tile, listed
	 * in the resource, carries flag 0x10.
	 */
	private static final void loadTileStates(String fileId)
	{
		DataInputStream is = null;
		try
		{
			for(int i=0;i<entityTimer.length;i++)
			{
				// Entries whose bits 3-4 are not 2 become 24, and the mask keeps only the low five
				// bits, so state 2 survives and every other entry reads as bits 3-4 equal to 3.
				if(((entityTimer[i] >> 3) & 0x3) != 2)
				{
					entityTimer[i] = 24;
				}
				entityTimer[i] = (byte)(entityTimer[i] & 0x1F);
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
				int v1 = is.read();
				// Tile indices are little-endian pairs: 0x2C then 0x01 give tile 300.
				int v2 = is.read();

				// read() gives -1 at end of stream, so a resource shorter than its count ends the
				// loop early.
				if((v1 < 0) || (v2 < 0))
				{
					break;
				}

				if(((tileFlags[v1 | (v2 << 8)] & 0x10) == 0x10))
				{
					// The tile's cellLinks value is used as the index into entityTimer, and
					// entries in state 2 keep their timer.
					if(((entityTimer[cellLinks[v1 | (v2 << 8)]] >> 3) & 0x3) != 2)
					{
						entityTimer[cellLinks[v1 | (v2 << 8)]] = 0;
					}
				}
			}
		}
		catch(Exception ie)
		{
			ie.printStackTrace();
		}
		finally
		{
			try
			{
				is.close();
			}
			catch(Exception ioe)
			{
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns true only when the open succeeded; any exception is swallowed.
	 */
	private static final boolean openStore(boolean creatable)
	{
		boolean flag = false;
		try
		{
			recordStore = RecordStore.openRecordStore(recordStoreName, creatable);
			flag = true;
		}
		catch(Exception e){}
		return flag;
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
			catch(Exception e1)
			{
				e1.printStackTrace();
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
			catch(Exception e1)
			{
				e1.printStackTrace();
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
		int cellIndex = 0;
		int itemY1 = 0;
		
		short numlink = 0;
		
		short[] buff;
		// Saved tile per entity; itemY keeps the current tiles until the second pass.
		short[] oldItemY = new short[entityCount];
		int v1 = 0;
		
		try
		{
			for(int i=0;i<entityCount;i++)
			{
				oldItemY[i] = input.readShort();
				
				// Read before the hit box, because it selects which hit box slot the next two
				// shorts go into.
				cellKindIndex[i] = input.readShort();
				
				hitBoxes[0][cellKindIndex[i]] = input.readShort();
				hitBoxes[1][cellKindIndex[i]] = input.readShort();
				
				animFrames[i] = input.readShort();
				cellFlags[i] = input.readByte();
				unitHealth[i] = input.readByte();
				
				for(int j=0;j<unitState.length;j++)
				{
					unitState[j][i] = input.readByte();
				}
				
				numlink = input.readByte();
				entityAnim[i] = new byte[numlink];
				for(int j=0;j<entityAnim[i].length;j++)
				{
					entityAnim[i][j] = input.readByte();
				}

				// swap the two bytes of the link
				if(animFrames[i] == 0x100)
				{
					// For example 0x1203 becomes 0x0312.
					cellLinks[itemY[i]] = (short)((cellLinks[itemY[i]] << 8) | ((cellLinks[itemY[i]] >> 8) & 0xff));
				}
			}
			// For each entity whose saved tile differs, the saved tile takes one byte of the
			// current tile's link, and the current tile is emptied if its high byte is 0xff;
			// otherwise its low byte is set to 0xff.
			for(int i=0;i<entityCount;i++)
			{
				if(itemY[i] != oldItemY[i])
				{
					tileFlags[oldItemY[i]] |= 4;

					if(animFrames[i] == 0x100)
					{
						cellLinks[oldItemY[i]] = (short)(cellLinks[oldItemY[i]] & 0x00ff);
						cellLinks[oldItemY[i]] = (short)(cellLinks[oldItemY[i]] | (cellLinks[itemY[i]] & 0xff00));
					}
					else
					{
						cellLinks[oldItemY[i]] = (short)(cellLinks[oldItemY[i]] & 0xff00);
						cellLinks[oldItemY[i]] = (short)(cellLinks[oldItemY[i]] | (cellLinks[itemY[i]] & 0x00ff));
					}

					if((cellLinks[itemY[i]] & 0xff00) == 0xff00)
					{
						tileFlags[itemY[i]] &= 0x00fb;
						cellLinks[itemY[i]] = -1;
					}
					else
					{
						cellLinks[itemY[i]] = (short)(cellLinks[itemY[i]] | 0x00ff);
					}
					itemY[i] = oldItemY[i];
				}
			}
			
			// Runs after the second pass, so anchorIndex takes the player's restored tile.
			anchorPos[0][0] = hitBoxes[0][cellKindIndex[playerIndex]];
			anchorPos[1][0] = hitBoxes[1][cellKindIndex[playerIndex]];
			anchorIndex = itemY[playerIndex];
			
			// The old tile is read before enemyFrame is overwritten, and the kind of the entity
			// linked there picks a group: kinds 0-5 give 0, 6 gives 1, 7-8 give 2, 9-10 give 3-4
			// (for example kind 10 gives 4); any other kind keeps the previous group.
			for(int i=0;i<bossTimer;i++)
			{
				int oldCellIndex = enemyFrame[i];
				
				enemyFrame[i] = input.readShort();
				entityTimer[i] = input.readByte();
				if((enemyFrame[i] != oldCellIndex))
				{
					switch(
							entityKind[
										enemyHp[
												cellLinks[oldCellIndex]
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
							cellIndex = 0;
						}
						break;
						
						case 6:
						{
							cellIndex = 1;
						}
						break;

						case 7:
						case 8:
						{
							cellIndex = 2;
						}
						break;

						case 9:
						case 10:
						{
							cellIndex = entityKind[enemyHp[cellLinks[oldCellIndex]]] - 6;
						}
						break;
					}

					// Bits 3-4 give a state and bits 0-2 a counter, both taken from the restored
					// timer byte.
					itemY1 = (entityTimer[i] >> 3) & 3;
					numlink = (short)(entityTimer[i] & 7);

					tileFlags[enemyFrame[i]] |= 0x10;
					cellLinks[enemyFrame[i]] = cellLinks[oldCellIndex];
					tileFlags[oldCellIndex] &= ~0x10;
					cellLinks[oldCellIndex] = -1;

					// Group 2 in state 2 with a counter below 2 leaves a copy of the link on the
					// old tile with 0x0100 set; otherwise odd groups move flag 0x80 to the new
					// tile.
					if((cellIndex == 2)
							&& (itemY1 == 2)
							&& (numlink < 2))
					{
						tileFlags[oldCellIndex] |= 0x10;
						cellLinks[oldCellIndex] = (short)(cellLinks[enemyFrame[i]] | 0x0100);
					}
					else
					{
						if((cellIndex & 1) == 1)
						{
							tileFlags[oldCellIndex] &= 0x007f;
							tileFlags[enemyFrame[i]] |= 0x80;
						}
					}
				}
			}

			cursorPos[0] = input.readShort();
			cursorPos[1] = input.readShort();

			cameraPos[0][0] = input.readShort();
			cameraPos[1][0] = input.readShort();
			
			markStartTime();
			// Moves the start time back by the saved elapsed value so the clock resumes from it.
			timers[0] -= input.readInt();

			selectedIndex = input.readShort();

			effectTimer = input.readShort();
			
			cooldown = input.readShort();

			frontRow = input.readByte();

			facing = input.readByte();
			moveMode = input.readByte();
			attackPhase = input.readByte();
			
			stageNumber = input.readByte();

			gameState2 = input.readByte();

			hasSavedState = input.readBoolean();
			
			effectActive = input.readBoolean();
			
			gameOver = input.readBoolean();

			v1 = input.readShort();
			buff = new short[v1];
			for(int i=0;i<buff.length;i++)
			{
				buff[i] = input.readShort();
			}
			
			short[] oldBuff = new short[messageQueue.size()];
			for(int i=0;i<oldBuff.length;i++)
			{
				oldBuff[i] = ((Short)messageQueue.elementAt(i)).shortValue();
			}

			// Bit 2 is cleared on every old tile before the saved set is applied, so only saved
			// tiles end with it.
			for(int i=0;i<oldBuff.length;i++)
			{
				tileFlags[oldBuff[i]] &= 0x00FD;
			}
			
			for(int i=0;i<buff.length;i++)
			{
				tileFlags[buff[i]] |= 2;

				boolean fl = false;
				for(int j=0;j<oldBuff.length;j++)
				{
					if(buff[i] == oldBuff[j])
					{
						fl = true;
						break;
					}
				}
				
				// Only tiles not already queued get a fresh link and an addTile call.
				if(!fl)
				{
					cellLinks[buff[i]] = (short)entityKind.length;
					addTile(16 + 3 + 20, buff[i]);
				}
			}
			
			for(int i=0;i<oldBuff.length;i++)
			{
				// Old tiles that left the queue and hold no entity lose their link.
				if(((tileFlags[oldBuff[i]] & 2) != 2) && ((tileFlags[oldBuff[i]] & 4) != 4))
				{
					cellLinks[oldBuff[i]] = -1;
				}
			}
			
			messageQueue.removeAllElements();
			for(int i=0;i<buff.length;i++)
			{
				messageQueue.addElement(new Short(buff[i]));
			}
		}
		catch(Exception ie)
		{
			// An exception part way leaves the state partly restored.
			ie.printStackTrace();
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
				output.writeShort(itemY[i]);

				output.writeShort(cellKindIndex[i]);

				output.writeShort(hitBoxes[0][cellKindIndex[i]]);
				output.writeShort(hitBoxes[1][cellKindIndex[i]]);
				
				output.writeShort(animFrames[i]);
				output.writeByte(cellFlags[i]);
				output.writeByte(unitHealth[i]);
				
				for(int j=0;j<unitState.length;j++)
				{
					output.writeByte(unitState[j][i]);
				}
				
				// Written as one byte and read back signed, so lengths must stay below 128.
				output.writeByte(entityAnim[i].length);
				for(int j=0;j<entityAnim[i].length;j++)
				{
					output.writeByte(entityAnim[i][j]);
				}
			}

			for(int i=0;i<bossTimer;i++)
			{
				output.writeShort(enemyFrame[i]);
				output.writeByte(entityTimer[i]);
			}

			output.writeShort(cursorPos[0]);
			output.writeShort(cursorPos[1]);

			output.writeShort(cameraPos[0][0]);
			output.writeShort(cameraPos[1][0]);

			output.writeInt(getElapsedSeconds());

			output.writeShort(selectedIndex);

			output.writeShort(effectTimer);

			output.writeShort(cooldown);
			
			output.writeByte(frontRow);
			
			output.writeByte(facing);

			output.writeByte(moveMode);
			output.writeByte(attackPhase);

			output.writeByte(stageNumber);
			output.writeByte(gameState2);

			output.writeBoolean(hasSavedState);
			
			output.writeBoolean(effectActive);
			
			output.writeBoolean(gameOver);
			
			output.writeShort(messageQueue.size());
			for(int i=0;i<messageQueue.size();i++)
			{
				output.writeShort(((Short)messageQueue.elementAt(i)).shortValue());
			}
		}
		catch(Exception ie)
		{
			ie.printStackTrace();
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
	 * ar1 holds x, y, width, height; touching edges count as inside, so {0,0,100,50} holds a 10x10
	 * rectangle at (90,10).
	 */
	private static final boolean isRectInside(short[] ar1, int testX, int testY, int width, int height)
	{
		int v1 = ar1[0];
		int v2 = ar1[1];
		int v3 = ar1[2];
		int v4 = ar1[3];
		
		if((testX < v1) || (testY < v2))
		{
			return false;
		}
		else
		{
			if((width + testX) > (v3 + v1))
			{
				return false;
			}
			else
			{
				if((height + testY) > (v4 + v2))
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
		
		int v1 = 0;
		int v2 = 0;
		int v3 = 0;
		
		long v4 = 0;
		long v5 = 0;
		long v6 = 0;
		
		int vertexIndex = -1;
		for(int i=0;i<edgeCount;i++)
		{
			v1 = vertices[0][i];
			v2 = vertices[1][i];
			if(i == 3)
			{
				v3 = vertices[1][0];
			}
			else
			{
				v3 = vertices[1][i + 1];
			}

			// Only edges whose y range contains the test row can be crossed; edge 3 wraps back to
			// vertex 0.
			if(((testY >= v2) && (testY <= v3))
					|| ((testY >= v3) && (testY <= v2)))
			{
				// Works out to v1 + (testY - v2) * 4096 / offsets[i]; with v1 0, v2 7, testY 3 and
				// offsets[i] -2048 the crossing is at x 8.
				x = offsets[i];
				v4 = testY << 12;
				v5 = v2 << 12;
				v6 = v4 - (v5 - (x * v1));
				v4 = v6 << 12;
				v6 = v4 / x;
				v4 = v6 >> 12;
				if(v4 >= testX)
				{
					inside = !inside;
					
					// Edges 1 and 2 share vertex 2, so a row through it passes both range tests;
					// undoing the second toggle counts that vertex once.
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

		short[][] inQuad = new short[][]{{(short)screenX}, {(short)screenY}};

		int v1 = basePositions[0][0];
		int v2 = basePositions[1][0];
		// An even mode adds 10, 5 to the origin before shiftPosition converts the point.
		if((mode & 1) == 0)
		{
			v1 += 10;
			v2 += 5;
		}
		shiftPosition(inQuad, v1, v2, mode, 0);

		y = inQuad[1][0] / 7;
		x = inQuad[0][0] / 28;
		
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

			found = isPointInQuad(inQuad[0][0], inQuad[1][0], edgeScratch);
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
}

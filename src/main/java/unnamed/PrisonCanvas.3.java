package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

// Game canvas. Loads level cells and flags from resources, reads and writes the saved game
// state through a record store, and looks up the map cell under a point.
public final class PrisonCanvas extends FullCanvas implements Runnable {
    private static byte tileFlags[];
    private static byte groundTiles[];
    private static short tileCoords[][];
    private static short columns;
    private static short rows;
    private static short cellSize;
    private static byte storyStage;
    private static byte animFrames[][];
    private static short spriteCoords[][];
    private static short tileOccupant[];
    private static Vector bonusTiles;
    private static byte objectKind[];
    private static short actorPathIdx[];
    private static short actorTarget[];
    private static byte actorState[][];
    private static byte entityData[][];
    private static short actorMode[];
    private static byte bodyFrames[][];
    private static byte cellKind[];
    private static byte neighborOffsets[][];
    private static byte actorEnergy[];
    private static byte jumpTable[][];
    private static short cellCount;
    private static short cellType[];
    private static short actorTile[];
    private static byte actorFlags[];
    private static short actorCount;
    private static short cursorPixel[];
    private static short cursorPosition[][];
    private static short clampedPosition[][];
    private static short focusCell;
    private static byte lastKey;
    private static short activeActor;
    private static short anchorCell;
    private static boolean paused;
    private static short cameraX;
    private static byte cursorRow;
    private static byte bulletCount;
    private static byte cursorCol;
    private static boolean attackMade;
    private static boolean dirty;
    private static byte levelData[][];
    private static short scoreValue;
    private static int activeUnits;
    private static byte nestDepth;
    private static RecordStore saveStore;
    private static String saveName;
    private static int gameState;
    private static byte charState;
    private static int randomSeeds[];
    private static int doorOffsets[];
    private static int probeEdges[][];
    private static int probeCells[] = new int[9];

    private static final void loadLevelCells(String s)
    {
        int j = 0;
        int k = 0;
        int l = 0;
        Random random = new Random();
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        byte byte0 = 0;
        DataInputStream datainputstream = null;
        try
        {
            // Resets every cell before placement. Cells other than the active one and anchorCell
            // get a random actorState[0] in 0..3, but only while storyStage is below 12 and the
            // object kind is not 7.
            for(int l1 = 0; l1 < cellCount; l1++)
            {
                bodyFrames[l1] = null;
                if(actorMode[l1] != 256)
                {
                    actorState[1][l1] = 1;
                    if(l1 != activeActor && storyStage < 12 && objectKind[actorPathIdx[l1]] != 7)
                    {
                        if(l1 != anchorCell)
                            actorState[0][l1] = (byte)(random.nextInt() & 3);
                        if(storyStage == 11)
                            actorMode[l1] = 64;
                        else
                        if(storyStage != 5)
                            actorMode[l1] = 0;
                    }
                }
            }

            // Record layout: short (skipped), cell index byte, byte (skipped), frame count byte,
            // short target tile, then count - 1 signed step bytes.
            datainputstream = new DataInputStream(PrisonMIDlet.getInstance().getClass().getResourceAsStream(s));
            byte0 = datainputstream.readByte();
            if(storyStage == 11)
                activeUnits = byte0;
            for(int i = 0; i < byte0; i++)
            {
                datainputstream.readShort();
                int i2 = datainputstream.readByte();
                datainputstream.readByte();
                int j2 = datainputstream.readByte();
                int l2 = datainputstream.readShort();
                if(actorMode[i2] != 256)
                {
                    if(actorTarget[i2] != l2)
                    {
                        tileFlags[l2] |= 4;
                        // The high byte 0xFF with the cell index in the low byte marks a tile held
                        // by that cell. Sprite coordinates are the tile origin plus (13, 7), the
                        // diamond centre.
                        tileOccupant[l2] = (short)(i2 | 65280);
                        spriteCoords[0][actorPathIdx[i2]] = (short)(tileCoords[0][l2] + 13);
                        spriteCoords[1][actorPathIdx[i2]] = (short)(tileCoords[1][l2] + 7);
                        tileFlags[actorTarget[i2]] &= -5;
                        tileOccupant[actorTarget[i2]] = -1;
                        actorTarget[i2] = (short)l2;
                    }
                    if(j2 > 1)
                    {
                        cellKind[i2] = 0;
                        bodyFrames[i2] = new byte[j2];
                        bodyFrames[i2][0] = -1;
                        int k2 = l2;
                        for(int j3 = 1; j3 < bodyFrames[i2].length; j3++)
                        {
                            bodyFrames[i2][j3] = datainputstream.readByte();
                            k2 += bodyFrames[i2][j3];
                        }

                        // Rows are staggered, so the neighbour offsets depend on row parity.
                        // bodyFrames[0] keeps -1 unless the tile reached by summing the steps is a
                        // direct neighbour of l2.
                        int k3 = l2 / columns & 1;
                        for(int i3 = 0; i3 < neighborOffsets[k3].length; i3++)
                        {
                            if(l2 + neighborOffsets[k3][i3] != k2)
                                continue;
                            bodyFrames[i2][0] = (byte)(l2 - k2);
                            break;
                        }

                    }
                } else
                if(--j2 > 0)
                    datainputstream.skipBytes(j2);
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                datainputstream.close();
            }
            catch(Exception exception1)
            {
                exception1.printStackTrace();
            }
        }
    }






    /**
     * Reads a typed array from a resource. Header: kind byte (0 = flat, 1 = array of arrays, 2 =
     * three levels), element width byte (1 gives byte, anything else gives short), then a short
     * count. A nested level stores a short length for each row and recurses with kind - 1 on the
     * same stream.
     */
    public static final void readArrayData(String s, DataInputStream datainputstream, int l1, int i2, Object obj, 
            int j2)
    {
        int i = 0;
        int l = 0;
        int j1 = -1;
        int k1 = -1;
        byte byte0 = 0;
        short word0 = 0;
        try
        {
            if(datainputstream == null)
            {
                nestDepth = 0;
                datainputstream = new DataInputStream(PrisonMIDlet.getInstance().getClass().getResourceAsStream(s));
                byte0 = (byte)datainputstream.readByte();
                i2 = (byte)datainputstream.readByte();
                word0 = (short)datainputstream.readShort();
            } else
            {
                byte0 = (byte)l1;
                i2 = (byte)i2;
                word0 = (short)j2;
            }
            for(int k2 = 0; k2 < word0; k2++)
                switch(byte0)
                {
                case 0: // '\0'
                    int j = 0;
                    for(int i1 = 0; i1 < i2; i1++)
                        j |= datainputstream.read() << (i1 << 3);

                    if(i2 == 1)
                        ((byte[])obj)[k2] = (byte)j;
                    else
                        ((short[])obj)[k2] = (short)j;
                    break;

                case 1: // '\001'
                case 2: // '\002'
                    short word1 = (short)datainputstream.readShort();
                    if(byte0 == 1)
                    {
                        if(i2 == 1)
                            ((byte[][])obj)[k2] = new byte[word1];
                        else
                            ((short[][])obj)[k2] = new short[word1];
                    } else
                    if(i2 == 1)
                        ((byte[][][])obj)[k2] = new byte[word1][];
                    else
                        ((short[][][])obj)[k2] = new short[word1][];
                    // nestDepth counts recursion so that only the outermost call closes the shared
                    // stream.
                    nestDepth++;
                    readArrayData(null, datainputstream, byte0 - 1, i2, ((Object[])obj)[k2], word1);
                    nestDepth--;
                    break;
                }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                if(nestDepth == 0)
                    datainputstream.close();
            }
            catch(Exception exception1)
            {
                exception1.printStackTrace();
            }
        }
    }

    private static final void loadCellFlags(String s)
    {
        DataInputStream datainputstream = null;
        int l1 = 0;
        int j2 = 0;
        int l2 = 0;
        try
        {

            // Keeps cells whose bits 3-4 equal 2. Every other cell becomes 24 (bits 3-4 set, low
            // bits clear), then all are masked to five bits.
            for(int j = 0; j < actorFlags.length; j++)
            {
                if((actorFlags[j] >> 3 & 3) != 2)
                    actorFlags[j] = 24;
                actorFlags[j] &= 31;
            }

            datainputstream = new DataInputStream(PrisonMIDlet.getInstance().getClass().getResourceAsStream(s));
            datainputstream.skipBytes(2);
            // Body: a short count, then two-byte little-endian tile indexes. End of stream stops
            // the loop early. A listed tile holding an object (0x10) clears its cell's flags
            // unless bits 3-4 equal 2.
            short word0 = (short)datainputstream.readShort();
            for(int k2 = 0; k2 < word0; k2++)
            {
                int k = datainputstream.read();
                int l = datainputstream.read();
                if(k < 0 || l < 0)
                    break;
                int i1 = k | l << 8;
                if((tileFlags[i1] & 0x10) == 16 && (actorFlags[tileOccupant[i1]] >> 3 & 3) != 2)
                    actorFlags[tileOccupant[i1]] = 0;
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                datainputstream.close();
            }
            catch(Exception exception1)
            {
                exception1.printStackTrace();
            }
        }
    }




    /**
     * Returns false instead of throwing when the store cannot be opened; the flag is passed as
     * createIfNecessary.
     */
    private static final boolean openSaveStore(boolean flag)
    {
        boolean flag1 = false;
        try
        {
            saveStore = RecordStore.openRecordStore(saveName, flag);
            flag1 = true;
        }
        catch(Exception exception)
        {
        }
        return flag1;
    }

    private static final void closeSaveStore()
    {
        try
        {
            saveStore.closeRecordStore();
        }
        catch(Exception exception)
        {
        }
    }

    private static final void deleteSaveStore()
    {
        try
        {
            RecordStore.deleteRecordStore(saveName);
        }
        catch(Exception exception)
        {
        }
    }

    private static final void loadGame()
    {
        DataInputStream datainputstream = null;
        ByteArrayInputStream bytearrayinputstream = null;
        if(openSaveStore(true))
        {
            try
            {
                if(saveStore.getNumRecords() > 0)
                {
                    bytearrayinputstream = new ByteArrayInputStream(saveStore.getRecord(1));
                    datainputstream = new DataInputStream(bytearrayinputstream);
                    readState(datainputstream);
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            finally
            {
                try
                {
                    if(bytearrayinputstream != null)
                    {
                        bytearrayinputstream.close();
                        datainputstream.close();
                    }
                }
                catch(Exception exception1)
                {
                    exception1.printStackTrace();
                }
            }
            closeSaveStore();
            System.gc();
        }
    }

    public static final void saveGame()
    {
        // Saving happens only while gameState is 2; in any other state this returns without
        // touching the store.
        if(gameState != 2)
            return;
        ByteArrayOutputStream bytearrayoutputstream = null;
        DataOutputStream dataoutputstream = null;
        if(openSaveStore(true))
        {
            try
            {
                bytearrayoutputstream = new ByteArrayOutputStream();
                dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                writeState(dataoutputstream);
                // Only one record is kept. In a new store the first record added gets ID 1, which
                // is the ID loadGame reads and setRecord overwrites.
                if(saveStore.getNumRecords() == 0)
                    saveStore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
                else
                    saveStore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            finally
            {
                try
                {
                    bytearrayoutputstream.close();
                    dataoutputstream.close();
                }
                catch(Exception exception1)
                {
                    exception1.printStackTrace();
                }
            }
            closeSaveStore();
        }
    }

    private static final void readState(DataInputStream datainputstream)
    {
        int i = 0;
        int j = 0;
        int l = 0;
        int i1 = 0;
        short aword0[] = new short[cellCount];
        byte byte0 = 0;
        boolean flag = false;
        try
        {
            // Field order must match writeState exactly. Saved target tiles go into aword0 first
            // and are only applied in the next loop, once every actorMode is known.
            for(int i2 = 0; i2 < cellCount; i2++)
            {
                aword0[i2] = (short)datainputstream.readShort();
                actorPathIdx[i2] = (short)datainputstream.readShort();
                spriteCoords[0][actorPathIdx[i2]] = (short)datainputstream.readShort();
                spriteCoords[1][actorPathIdx[i2]] = (short)datainputstream.readShort();
                actorMode[i2] = (short)datainputstream.readShort();
                cellKind[i2] = datainputstream.readByte();
                actorEnergy[i2] = datainputstream.readByte();
                for(int k1 = 0; k1 < actorState.length; k1++)
                    actorState[k1][i2] = datainputstream.readByte();

                short word1 = (short)datainputstream.readByte();
                entityData[i2] = new byte[word1];
                for(int i3 = 0; i3 < entityData[i2].length; i3++)
                    entityData[i2][i3] = datainputstream.readByte();

                // Swaps the two bytes of the packed tile value, e.g. 0x05FF becomes 0xFF05. This
                // must run here, before the second loop moves any actor off the tile held in
                // actorTarget.
                if(actorMode[i2] == 256)
                    tileOccupant[actorTarget[i2]] = (short)(tileOccupant[actorTarget[i2]] << 8 | tileOccupant[actorTarget[i2]] >> 8 & 0xff);
            }

            // Moves each cell to its saved tile. Mode-256 cells carry the high byte of the packed
            // value and all others the low byte. The old tile is cleared fully only when its high
            // byte is 0xFF; otherwise only its low byte is set to 0xFF.
            for(int j2 = 0; j2 < cellCount; j2++)
                if(actorTarget[j2] != aword0[j2])
                {
                    tileFlags[aword0[j2]] |= 4;
                    if(actorMode[j2] == 256)
                    {
                        tileOccupant[aword0[j2]] &= 255;
                        tileOccupant[aword0[j2]] |= tileOccupant[actorTarget[j2]] & 0xff00;
                    } else
                    {
                        tileOccupant[aword0[j2]] &= 65280;
                        tileOccupant[aword0[j2]] |= tileOccupant[actorTarget[j2]] & 0xff;
                    }
                    if((tileOccupant[actorTarget[j2]] & 0xff00) == 65280)
                    {
                        tileFlags[actorTarget[j2]] &= -5;
                        tileOccupant[actorTarget[j2]] = -1;
                    } else
                    {
                        tileOccupant[actorTarget[j2]] |= 0xff;
                    }
                    actorTarget[j2] = (short)aword0[j2];
                }

            cursorPosition[0][0] = spriteCoords[0][actorPathIdx[activeActor]];
            cursorPosition[1][0] = spriteCoords[1][actorPathIdx[activeActor]];
            focusCell = actorTarget[activeActor];
            for(int k2 = 0; k2 < actorCount; k2++)
            {
                short word2 = actorTile[k2];
                actorTile[k2] = (short)datainputstream.readShort();
                actorFlags[k2] = datainputstream.readByte();
                if(actorTile[k2] != word2)
                {
                    int k = actorFlags[k2] >> 3 & 3;
                    int l1 = actorFlags[k2] & 7;
                    // The category must be read from tileOccupant[word2] before the lines below
                    // overwrite that entry. Kinds 0-5 give 0, 6 gives 1, 7-8 give 2, 9 gives 3 and
                    // 10 gives 4.
                    switch(objectKind[cellType[tileOccupant[word2]]])
                    {
                    case 0: // '\0'
                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 5: // '\005'
                        i1 = 0;
                        break;

                    case 6: // '\006'
                        i1 = 1;
                        break;

                    case 7: // '\007'
                    case 8: // '\b'
                        i1 = 2;
                        break;

                    case 9: // '\t'
                    case 10: // '\n'
                        i1 = objectKind[cellType[tileOccupant[word2]]] - 6;
                        break;

                    default:
                        break;
                    }
                    tileFlags[actorTile[k2]] |= 0x10;
                    tileOccupant[actorTile[k2]] = tileOccupant[word2];
                    tileFlags[word2] &= -17;
                    tileOccupant[word2] = -1;
                    // A category-2 object whose bits 3-4 equal 2 and whose low three bits are 0 or
                    // 1 also leaves a copy on its old tile, marked with 0x100. Categories 1 and 3
                    // move flag 0x80 along with them.
                    if(i1 == 2 && k == 2 && l1 < 2)
                    {
                        tileFlags[word2] |= 0x10;
                        tileOccupant[word2] = (short)(tileOccupant[actorTile[k2]] | 0x100);
                    } else
                    if((i1 & 1) == 1)
                    {
                        tileFlags[word2] &= -129;
                        tileFlags[actorTile[k2]] |= 0x80;
                    }
                }
            }

            cursorPixel[0] = (short)datainputstream.readShort();
            cursorPixel[1] = (short)datainputstream.readShort();
            clampedPosition[0][0] = (short)datainputstream.readShort();
            clampedPosition[1][0] = (short)datainputstream.readShort();
            // The int read next is what writeState wrote from elapsedSeconds(). It is subtracted
            // from randomSeeds[0] only after markStartTime(), so these two steps must stay in this
            // order.
            markStartTime();
            randomSeeds[0] -= datainputstream.readInt();
            anchorCell = (short)datainputstream.readShort();
            cameraX = (short)datainputstream.readShort();
            scoreValue = (short)datainputstream.readShort();
            lastKey = datainputstream.readByte();
            cursorRow = datainputstream.readByte();
            bulletCount = datainputstream.readByte();
            cursorCol = datainputstream.readByte();
            charState = datainputstream.readByte();
            storyStage = datainputstream.readByte();
            paused = datainputstream.readBoolean();
            attackMade = datainputstream.readBoolean();
            dirty = datainputstream.readBoolean();
            int j1 = (short)datainputstream.readShort();
            short aword1[] = new short[j1];
            for(int l2 = 0; l2 < j1; l2++)
                aword1[l2] = (short)datainputstream.readShort();

            short aword2[] = new short[bonusTiles.size()];
            for(int i3 = 0; i3 < aword2.length; i3++)
                aword2[i3] = ((Short)bonusTiles.elementAt(i3)).shortValue();

            // Bonus tiles are rebuilt from the save. Every current tile loses flag 2 and every
            // saved tile gets it. Saved tiles missing from the current list get a new entry
            // through appendTile. Current tiles missing from the save, unless flag 4 marks an
            // occupant, lose their sprite.
            for(int j3 = 0; j3 < aword2.length; j3++)
                tileFlags[aword2[j3]] &= -3;

            for(int k3 = 0; k3 < aword1.length; k3++)
            {
                tileFlags[aword1[k3]] |= 2;
                boolean flag1 = false;
                for(int l3 = 0; l3 < aword2.length; l3++)
                {
                    if(aword1[k3] != aword2[l3])
                        continue;
                    flag1 = true;
                    break;
                }

                if(!flag1)
                {
                    tileOccupant[aword1[k3]] = (short)objectKind.length;
                    appendTile(39, aword1[k3]);
                }
            }

            for(int i4 = 0; i4 < aword2.length; i4++)
            {
                if((tileFlags[aword2[i4]] & 2) == 2)
                    continue;
                if((tileFlags[aword2[i4]] & 4) == 4)
                    continue;
                tileOccupant[aword2[i4]] = -1;
            }

            bonusTiles.removeAllElements();
            for(int j4 = 0; j4 < aword1.length; j4++)
                bonusTiles.addElement(new Short(aword1[j4]));

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static final void writeState(DataOutputStream dataoutputstream)
    {
        try
        {
            for(int i = 0; i < cellCount; i++)
            {
                dataoutputstream.writeShort(actorTarget[i]);
                dataoutputstream.writeShort(actorPathIdx[i]);
                dataoutputstream.writeShort(spriteCoords[0][actorPathIdx[i]]);
                dataoutputstream.writeShort(spriteCoords[1][actorPathIdx[i]]);
                dataoutputstream.writeShort(actorMode[i]);
                dataoutputstream.writeByte(cellKind[i]);
                dataoutputstream.writeByte(actorEnergy[i]);
                for(int j = 0; j < actorState.length; j++)
                    dataoutputstream.writeByte(actorState[j][i]);

                // The entity array length is written as a single byte.
                dataoutputstream.writeByte(entityData[i].length);
                for(int k = 0; k < entityData[i].length; k++)
                    dataoutputstream.writeByte(entityData[i][k]);

            }

            for(int l = 0; l < actorCount; l++)
            {
                dataoutputstream.writeShort(actorTile[l]);
                dataoutputstream.writeByte(actorFlags[l]);
            }

            dataoutputstream.writeShort(cursorPixel[0]);
            dataoutputstream.writeShort(cursorPixel[1]);
            dataoutputstream.writeShort(clampedPosition[0][0]);
            dataoutputstream.writeShort(clampedPosition[1][0]);
            // This int is what readState subtracts from randomSeeds[0].
            dataoutputstream.writeInt(elapsedSeconds());
            dataoutputstream.writeShort(anchorCell);
            dataoutputstream.writeShort(cameraX);
            dataoutputstream.writeShort(scoreValue);
            dataoutputstream.writeByte(lastKey);
            dataoutputstream.writeByte(cursorRow);
            dataoutputstream.writeByte(bulletCount);
            dataoutputstream.writeByte(cursorCol);
            dataoutputstream.writeByte(charState);
            dataoutputstream.writeByte(storyStage);
            dataoutputstream.writeBoolean(paused);
            dataoutputstream.writeBoolean(attackMade);
            dataoutputstream.writeBoolean(dirty);
            dataoutputstream.writeShort(bonusTiles.size());
            for(int i1 = 0; i1 < bonusTiles.size(); i1++)
                dataoutputstream.writeShort(((Short)bonusTiles.elementAt(i1)).shortValue());

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * On odd rows, as given by k, the target index moves one to the right. The sprite value is
     * tagged with 0x100 and the tile gets flag 2.
     */
    private static final void setCellSprite(int i, int j, int k)
    {
        if((k / columns & 1) == 1)
            i++;
        tileFlags[i] |= 2;
        tileOccupant[i] = (short)(j | 0x100);
    }

    /**
     * Rectangle is {x, y, width, height}. The box (i, j, k, l) must lie fully inside it; touching
     * edges count as inside. Example: {0, 0, 10, 10} with (2, 3, 8, 7) gives true.
     */
    private static final boolean isInsideRect(short aword0[], int i, int j, int k, int l)
    {
        short word0 = aword0[0];
        short word1 = aword0[1];
        short word2 = aword0[2];
        short word3 = aword0[3];
        if(i < word0 || j < word1)
            return false;
        if(k + i > word2 + word0)
            return false;
        if(l + j > word3 + word1)
            return false;
        return true;
    }

    /**
     * Ray-casting point-in-quad test. It counts the edges of the four-point polygon in ai that a
     * ray from (i, j) toward larger x crosses; an odd count means inside. Edge l runs from vertex
     * l to vertex l + 1, and edge 3 wraps back to vertex 0.
     */
    private static final boolean crossesEdge(int i, int j, int ai[][])
    {
        int k = 0;
        int j1 = 0;
        int i2 = 0;
        int j2 = 0;
        long l1 = 0L;
        long k1 = 0L;
        long l2 = 0L;
        int k2 = -1;
        for(int l = 0; l < 4; l++)
        {
            int i1 = ai[0][l];
            j1 = ai[1][l];
            int k3;
            if(l == 3)
                k3 = ai[1][0];
            else
                k3 = ai[1][l + 1];
            if(!(j >= j1 && j <= k3) && !(j >= k3 && j <= j1))
                continue;
            l2 = doorOffsets[l];
            // Fixed-point line intersection: doorOffsets[l] is the edge slope scaled by 4096, so
            // this is x = (j - b) / slope with b = j1 - slope * i1, all shifted by 12 bits and
            // shifted back after the divide. doorOffsets[l] must be nonzero or the long division
            // throws.
            l1 = (j << 12) - ((j1 << 12) - l2 * (long)i1) << 12;
            l1 /= l2;
            l1 >>= 12;
            if(l1 >= i)
            {
                k++;
                // Edges 1 and 2 share vertex 2. When both count the same crossing, the one from
                // edge 2 is taken back so a ray through that corner is counted once. Edges 3 and
                // 0 share vertex 0, whose y is k3 on edge 3, and are taken back the same way.
                switch(l)
                {
                case 1: // '\001'
                    k2 = 1;
                    break;

                case 2: // '\002'
                    if(k2 != -1)
                        k--;
                    break;

                case 3: // '\003'
                    if(j == k3)
                        k--;
                    break;
                }
            }
        }

        return (k & 1) == 1;
    }

    /**
     * Returns the tile index under point (i, j), or -1 when the point falls outside the map. The
     * coarse cell is 28 wide and 7 high. The nine tiles around it are then probed against their
     * diamond outline, and the first hit wins. If no diamond contains the point, the coarse index
     * is returned.
     */
    private static final int findCellAt(int i, int j, int k)
    {
        int l = -1;
        int i2 = jumpTable[0][0];
        int j2 = jumpTable[1][0];
        short aword0[][] = {
            {
                (short)i
            }, {
                (short)j
            }
        };
        if((k & 1) == 0)
        {
            i2 += 10;
            j2 += 5;
        }
        toMapCoords(aword0, i2, j2, k, 0);
        int j1 = aword0[1][0] / 7;
        int l1 = aword0[0][0] / 28;
        if(l1 >= columns || j1 >= rows)
            return -1;
        // Example with columns = 20, row 3, column 5: l = 65. The probes, in order, are 44, 64,
        // 84, 45, 65, 85, 46, 66, 86. Any probe outside tileFlags, such as one above row 0, makes
        // the whole lookup return -1.
        l = j1 * columns + l1;
        probeCells[1] = l - 1;
        probeCells[0] = probeCells[1] - columns;
        probeCells[2] = probeCells[1] + columns;
        probeCells[3] = probeCells[0] + 1;
        probeCells[4] = probeCells[1] + 1;
        probeCells[5] = probeCells[2] + 1;
        probeCells[6] = probeCells[0] + 2;
        probeCells[7] = probeCells[1] + 2;
        probeCells[8] = probeCells[2] + 2;
        for(int k1 = 0; k1 < 9; k1++)
        {
            if(probeCells[k1] < 0 || probeCells[k1] >= tileFlags.length)
                return -1;
            // Diamond of a 26 by 14 tile: left (x, y+7), top (x+13, y), right (x+26, y+7), bottom
            // (x+13, y+14). probeEdges and probeCells are shared static scratch, so this method is
            // not reentrant.
            probeEdges[0][0] = tileCoords[0][probeCells[k1]];
            probeEdges[1][0] = tileCoords[1][probeCells[k1]] + 7;
            probeEdges[0][1] = tileCoords[0][probeCells[k1]] + 13;
            probeEdges[1][1] = tileCoords[1][probeCells[k1]];
            probeEdges[0][2] = tileCoords[0][probeCells[k1]] + 26;
            probeEdges[1][2] = probeEdges[1][0];
            probeEdges[0][3] = probeEdges[0][1];
            probeEdges[1][3] = tileCoords[1][probeCells[k1]] + 14;
            if(crossesEdge(aword0[0][0], aword0[1][0], probeEdges))
            {
                l = probeCells[k1];
                break;
            }
        }

        return l;
    }

    /**
     * Maps direction codes to cursorRow 0..7. Code 0, and any code not listed, leaves cursorRow
     * unchanged.
     */
    private static final void setFacing(int i)
    {
        if(i == 0)
            return;
        switch(i)
        {
        case 10: // '\n'
            cursorRow = 0;
            break;

        case 2: // '\002'
            cursorRow = 1;
            break;

        case 6: // '\006'
            cursorRow = 2;
            break;

        case 4: // '\004'
            cursorRow = 3;
            break;

        case 5: // '\005'
            cursorRow = 4;
            break;

        case 9: // '\t'
            cursorRow = 6;
            break;

        case 8: // '\b'
            cursorRow = 7;
            break;

        case 1: // '\001'
            cursorRow = 5;
            break;
        }
    }
}

/*
 * Loads level data from resources into shared static tables, saves and restores the game through a
 * record store, and maps a point to the map tile under it. All state is held in static fields, so
 * every method reads and writes the same tables: tileFlags and tileOccupant per tile, and parallel
 * arrays indexed by unit or actor number. readArrayData fills arrays from a typed binary resource.
 * loadLevelCells and loadCellFlags apply per-level records on top of the current tables. loadGame
 * and saveGame wrap readState and writeState, which must keep one field order, and findCellAt uses
 * crossesEdge to choose among nine candidate tiles.
 */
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
    /**
     * Per-tile bit flags. The shown code sets 4 on a tile a unit stands on, 0x10 on an actor's
     * tile, 2 on bonus and sprite cells, and 0x80 on tiles of odd-category objects. Bits are
     * cleared with complement masks, such as -5 for 4, -17 for 0x10 and -129 for 0x80.
     */
    private static byte tileFlags[];
    private static byte groundTiles[];
    /**
     * Row 0 holds x and row 1 holds y of each tile's bounding-box corner. The diamond in
     * findCellAt and the sprite offsets of 13 and 7 are measured from this corner.
     */
    private static short tileCoords[][];
    private static short columns;
    private static short rows;
    private static short cellSize;
    private static byte storyStage;
    private static byte animFrames[][];
    private static short spriteCoords[][];
    /**
     * Per-tile occupant, or -1 when empty. A placed unit is stored as unit | 0xFF00, with the unit
     * in the low byte. readState swaps the bytes for units in mode 256 and copies single halves
     * between tiles, so one tile can hold two separate byte entries.
     */
    private static short tileOccupant[];
    private static Vector bonusTiles;
    private static byte objectKind[];
    /**
     * Maps a unit to its column in spriteCoords and to its index into objectKind.
     */
    private static short actorPathIdx[];
    /**
     * Tile the unit currently occupies. tileFlags bit 4 and tileOccupant are kept in step with it
     * whenever it changes.
     */
    private static short actorTarget[];
    private static byte actorState[][];
    private static byte entityData[][];
    private static short actorMode[];
    /**
     * Per-unit route as signed tile-index steps, or null when the unit has no route. Slot 0 is not
     * read from the stream; loadLevelCells fills it.
     */
    private static byte routeSteps[][];
    private static byte routeCursor[];
    private static byte neighborOffsets[][];
    private static byte actorEnergy[];
    /**
     * Elements [0][0] and [1][0] are the x and y base offsets that findCellAt passes on with the
     * point.
     */
    private static byte jumpTable[][];
    private static short unitCount;
    private static short cellType[];
    private static short actorTile[];
    /**
     * Bits 3-4 hold a state and bits 0-2 hold low bits. State 2 survives the reset in
     * loadCellFlags, and readState tests both fields.
     */
    private static byte actorFlags[];
    private static short actorCount;
    private static short cullRect[];
    private static short cursorPosition[][];
    private static short cameraCoords[][];
    private static short focusCell;
    private static byte focusRow;
    private static short activeActor;
    private static short anchorCell;
    private static boolean paused;
    private static short effectTimer;
    private static byte facing;
    private static byte savedFacing;
    private static byte animPhase;
    private static boolean showHealthBars;
    private static boolean dirty;
    private static byte dialogBox[][];
    private static short scoreValue;
    private static int activeUnits;
    /**
     * Recursion depth of readArrayData. The shared stream is closed only when the outermost call
     * finishes.
     */
    private static byte nestDepth;
    /**
     * Opened and closed around each load or save, never held open between them.
     */
    private static RecordStore saveStore;
    private static String saveName;
    private static int gameState;
    private static byte mapNumber;
    private static int randomSeeds[];
    private static int doorOffsets[];
    private static int probeEdges[][];
    private static int probeCells[] = new int[9];

    /**
     * Applies a level's placement records to the units. The resource holds a record count byte,
     * then for each record a skipped short, a unit byte, a skipped byte, a route length byte and a
     * target tile short. These are followed by routeLength - 1 step bytes. Units in mode 256 are
     * not moved, and their step bytes are skipped.
     */
    private static final void loadLevelCells(String s)
    {
        Random random = new Random();
        byte recordCount = 0;
        DataInputStream datainputstream = null;
        try
        {
            // Resets every cell before placement. Cells other than the active one and anchorCell
            // get a random actorState[0] in 0..3, but only while storyStage is below 12 and the
            // object kind is not 7.
            for(int unit = 0; unit < unitCount; unit++)
            {
                // Clearing every route first means a unit with no record in this resource ends
                // with no route.
                routeSteps[unit] = null;
                if(actorMode[unit] != 256)
                {
                    actorState[1][unit] = 1;
                    if(unit != activeActor && storyStage < 12 && objectKind[actorPathIdx[unit]] != 7)
                    {
                        if(unit != anchorCell)
                            actorState[0][unit] = (byte)(random.nextInt() & 3);
                        // Stage 11 puts each reset unit into mode 64 and stage 5 keeps its mode.
                        // Any other stage below 12 sets mode 0.
                        if(storyStage == 11)
                            actorMode[unit] = 64;
                        else
                        if(storyStage != 5)
                            actorMode[unit] = 0;
                    }
                }
            }

            datainputstream = new DataInputStream(PrisonMIDlet.getInstance().getClass().getResourceAsStream(s));
            recordCount = datainputstream.readByte();
            // At stage 11 the record count also becomes the active unit count.
            if(storyStage == 11)
                activeUnits = recordCount;
            for(int i = 0; i < recordCount; i++)
            {
                datainputstream.readShort();
                int unit = datainputstream.readByte();
                datainputstream.readByte();
                int routeLength = datainputstream.readByte();
                int targetTile = datainputstream.readShort();
                if(actorMode[unit] != 256)
                {
                    // Moving a unit marks and tags the new tile before releasing the old one. The
                    // sprite is placed at the tile corner plus (13, 7); a tile at (100, 50) gives
                    // a sprite at (113, 57).
                    if(actorTarget[unit] != targetTile)
                    {
                        tileFlags[targetTile] |= 4;
                        // Unit 5 becomes 0xFF05, which is -251 as a short.
                        tileOccupant[targetTile] = (short)(unit | 65280);
                        spriteCoords[0][actorPathIdx[unit]] = (short)(tileCoords[0][targetTile] + 13);
                        spriteCoords[1][actorPathIdx[unit]] = (short)(tileCoords[1][targetTile] + 7);
                        tileFlags[actorTarget[unit]] &= -5;
                        tileOccupant[actorTarget[unit]] = -1;
                        actorTarget[unit] = (short)targetTile;
                    }
                    if(routeLength > 1)
                    {
                        routeCursor[unit] = 0;
                        routeSteps[unit] = new byte[routeLength];
                        routeSteps[unit][0] = -1;
                        int endTile = targetTile;
                        for(int step = 1; step < routeSteps[unit].length; step++)
                        {
                            routeSteps[unit][step] = datainputstream.readByte();
                            // endTile is the tile reached after all steps. Target 40 with steps
                            // +10 and +10 gives 60.
                            endTile += routeSteps[unit][step];
                        }

                        // Rows are staggered, so the neighbour offsets depend on row parity.
                        // routeSteps[0] keeps -1 unless the tile reached by summing the steps is a
                        // direct neighbour of targetTile.
                        int parity = targetTile / columns & 1;
                        for(int dir = 0; dir < neighborOffsets[parity].length; dir++)
                        {
                            if(targetTile + neighborOffsets[parity][dir] != endTile)
                                continue;
                            // Slot 0 stores the step back from the route's end to its start.
                            // Target 40 ending at 60 stores -20, but only when 20 is in
                            // neighborOffsets for that row parity.
                            routeSteps[unit][0] = (byte)(targetTile - endTile);
                            break;
                        }

                    }
                } else
                if(--routeLength > 0)
                    datainputstream.skipBytes(routeLength);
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
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }






    /**
     * Reads a typed array resource into target, recursing for nested levels. A call with a null
     * stream opens resource s and reads a header: a kind byte, a width byte and a count short.
     * Kind 0 reads count little-endian values of width bytes, into a byte[] when width is 1 and a
     * short[] otherwise. Kind 1 fills count rows, each a length short followed by a kind-0 row.
     * Kind 2 holds arrays of such rows. Nested calls pass the open stream, kind - 1, and the row
     * length as the count.
     */
    public static final void readArrayData(String s, DataInputStream datainputstream, int nestedKind, int width, Object target, 
            int nestedCount)
    {
        byte kind = 0;
        short count = 0;
        try
        {
            if(datainputstream == null)
            {
                // A top-level call resets the depth so that its own finally block closes the
                // stream.
                nestDepth = 0;
                datainputstream = new DataInputStream(PrisonMIDlet.getInstance().getClass().getResourceAsStream(s));
                kind = datainputstream.readByte();
                width = datainputstream.readByte();
                count = datainputstream.readShort();
            } else
            {
                kind = (byte)nestedKind;
                width = (byte)width;
                count = (short)nestedCount;
            }
            for(int index = 0; index < count; index++)
                switch(kind)
                {
                case 0: // '\0'
                    int j = 0;
                    for(int byteNo = 0; byteNo < width; byteNo++)
                        j |= datainputstream.read() << (byteNo << 3);

                    if(width == 1)
                        ((byte[])target)[index] = (byte)j;
                    else
                        ((short[])target)[index] = (short)j;
                    break;

                case 1: // '\001'
                case 2: // '\002'
                    short rowLength = datainputstream.readShort();
                    // Kind 1 allocates a plain row for the level-0 recursion to fill. Kind 2
                    // allocates an array of rows that the kind-1 recursion allocates and fills.
                    if(kind == 1)
                    {
                        if(width == 1)
                            ((byte[][])target)[index] = new byte[rowLength];
                        else
                            ((short[][])target)[index] = new short[rowLength];
                    } else
                    if(width == 1)
                        ((byte[][][])target)[index] = new byte[rowLength][];
                    else
                        ((short[][][])target)[index] = new short[rowLength][];
                    // Raising the depth stops the nested call's finally from closing the stream
                    // the outer loop still reads.
                    nestDepth++;
                    readArrayData(null, datainputstream, kind - 1, width, ((Object[])target)[index], rowLength);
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
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Resets actor flags, then clears the flags of actors standing on tiles listed in resource s.
     * The list is a 2-byte header, a big-endian count short, and then little-endian tile indices.
     */
    private static final void loadCellFlags(String s)
    {
        DataInputStream datainputstream = null;
        try
        {

            for(int j = 0; j < actorFlags.length; j++)
            {
                // Flags whose bits 3-4 are not 2 are reset to 24, which is state 3 with low bits
                // 0. The mask then keeps only the low five bits. Example: 0x52 has state 2 and is
                // kept, becoming 18.
                if((actorFlags[j] >> 3 & 3) != 2)
                    actorFlags[j] = 24;
                actorFlags[j] &= 31;
            }

            datainputstream = new DataInputStream(PrisonMIDlet.getInstance().getClass().getResourceAsStream(s));
            datainputstream.skipBytes(2);
            short count = datainputstream.readShort();
            for(int entry = 0; entry < count; entry++)
            {
                int low = datainputstream.read();
                int high = datainputstream.read();
                // A short resource ends the loop at end of stream instead of reading a bad index.
                if(low < 0 || high < 0)
                    break;
                int tile = low | high << 8;
                // Only tiles carrying flag 0x10 are considered, and tileOccupant is used as the
                // actor index. Actors in state 2 keep their flags.
                if((tileFlags[tile] & 0x10) == 16 && (actorFlags[tileOccupant[tile]] >> 3 & 3) != 2)
                    actorFlags[tileOccupant[tile]] = 0;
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
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }




    /**
     * Returns false instead of throwing when the store cannot be opened; the createIfNecessary is passed as
     * createIfNecessary.
     */
    private static final boolean openSaveStore(boolean createIfNecessary)
    {
        boolean opened = false;
        try
        {
            saveStore = RecordStore.openRecordStore(saveName, createIfNecessary);
            opened = true;
        }
        catch(Exception exception)
        {
        }
        return opened;
    }

    /**
     * Errors on close are ignored, so callers can always call this after a successful open.
     */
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

    /**
     * Any error is swallowed, including the store not existing.
     */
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

    /**
     * Restores the game from record 1 of the save store, creating an empty store if there is none.
     * With no records the current state is left as it is; otherwise readState overwrites it in
     * place.
     */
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
                    // The streams exist only if a record was read, so the null check skips closing
                    // when the store was empty.
                    if(bytearrayinputstream != null)
                    {
                        bytearrayinputstream.close();
                        datainputstream.close();
                    }
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
            closeSaveStore();
            System.gc();
        }
    }

    /**
     * Does nothing unless gameState is 2. The whole state is serialized by writeState into one
     * record.
     */
    public static final void saveGame()
    {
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
                // The first record added to a new store gets ID 1. After that, setRecord
                // overwrites that same record, so the store always holds a single save.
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
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
            closeSaveStore();
        }
    }

    /**
     * Reads the layout written by writeState and reconciles it with the current tile tables rather
     * than just assigning values. Occupant bytes are moved off the old tiles and onto the saved
     * ones, the same way live moves do. Exceptions are printed and the read stops, which leaves
     * state partly restored.
     */
    private static final void readState(DataInputStream datainputstream)
    {
        int category = 0;
        short savedTargets[] = new short[unitCount];
        try
        {
            // Field order must match writeState exactly. Saved target tiles go into savedTargets first
            // and are only applied in the next loop, once every actorMode is known.
            for(int unit = 0; unit < unitCount; unit++)
            {
                savedTargets[unit] = datainputstream.readShort();
                actorPathIdx[unit] = datainputstream.readShort();
                spriteCoords[0][actorPathIdx[unit]] = datainputstream.readShort();
                spriteCoords[1][actorPathIdx[unit]] = datainputstream.readShort();
                actorMode[unit] = datainputstream.readShort();
                routeCursor[unit] = datainputstream.readByte();
                actorEnergy[unit] = datainputstream.readByte();
                for(int row = 0; row < actorState.length; row++)
                    actorState[row][unit] = datainputstream.readByte();

                short shownCount = (short)datainputstream.readByte();
                entityData[unit] = new byte[shownCount];
                for(int index = 0; index < entityData[unit].length; index++)
                    entityData[unit][index] = datainputstream.readByte();

                // Swaps the occupant's bytes for units in mode 256, so 0xFF05 becomes 0x05FF. That
                // moves the unit's entry into the high half, which the next loop copies.
                if(actorMode[unit] == 256)
                    tileOccupant[actorTarget[unit]] = (short)(tileOccupant[actorTarget[unit]] << 8 | tileOccupant[actorTarget[unit]] >> 8 & 0xff);
            }

            for(int unit = 0; unit < unitCount; unit++)
                if(actorTarget[unit] != savedTargets[unit])
                {
                    tileFlags[savedTargets[unit]] |= 4;
                    // Units in mode 256 own the high byte of a tile's occupant and others own the
                    // low byte. Only the owned half is copied to the new tile, and the other half
                    // of the new tile is kept.
                    if(actorMode[unit] == 256)
                    {
                        tileOccupant[savedTargets[unit]] &= 255;
                        tileOccupant[savedTargets[unit]] |= tileOccupant[actorTarget[unit]] & 0xff00;
                    } else
                    {
                        tileOccupant[savedTargets[unit]] &= 65280;
                        tileOccupant[savedTargets[unit]] |= tileOccupant[actorTarget[unit]] & 0xff;
                    }
                    // When the old tile's high byte is 0xFF, nothing else is left on it, so it is
                    // emptied. Otherwise only its low half is marked free with 0xFF.
                    if((tileOccupant[actorTarget[unit]] & 0xff00) == 65280)
                    {
                        tileFlags[actorTarget[unit]] &= -5;
                        tileOccupant[actorTarget[unit]] = -1;
                    } else
                    {
                        tileOccupant[actorTarget[unit]] |= 0xff;
                    }
                    actorTarget[unit] = (short)savedTargets[unit];
                }

            // The cursor and focus follow the active actor, and must run after the targets are
            // restored.
            cursorPosition[0][0] = spriteCoords[0][actorPathIdx[activeActor]];
            cursorPosition[1][0] = spriteCoords[1][actorPathIdx[activeActor]];
            focusCell = actorTarget[activeActor];
            for(int spot = 0; spot < actorCount; spot++)
            {
                short oldTile = actorTile[spot];
                actorTile[spot] = datainputstream.readShort();
                actorFlags[spot] = datainputstream.readByte();
                if(actorTile[spot] != oldTile)
                {
                    // Both fields come from the newly read flags.
                    int stateBits = actorFlags[spot] >> 3 & 3;
                    int lowBits = actorFlags[spot] & 7;
                    // The category must be read from tileOccupant[oldTile] before the lines below
                    // overwrite that entry. Kinds 0-5 give 0, 6 gives 1, 7-8 give 2, 9 gives 3 and
                    // 10 gives 4.
                    switch(objectKind[cellType[tileOccupant[oldTile]]])
                    {
                    case 0: // '\0'
                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 5: // '\005'
                        category = 0;
                        break;

                    case 6: // '\006'
                        category = 1;
                        break;

                    case 7: // '\007'
                    case 8: // '\b'
                        category = 2;
                        break;

                    case 9: // '\t'
                    case 10: // '\n'
                        category = objectKind[cellType[tileOccupant[oldTile]]] - 6;
                        break;

                    default:
                        break;
                    }
                    // The occupant moves from the old tile to the new one along with flag 0x10.
                    tileFlags[actorTile[spot]] |= 0x10;
                    tileOccupant[actorTile[spot]] = tileOccupant[oldTile];
                    tileFlags[oldTile] &= -17;
                    tileOccupant[oldTile] = -1;
                    // A category-2 object in state 2 with low bits below 2 leaves a copy on the
                    // old tile, tagged with 0x100. Odd categories 1 and 3 move flag 0x80 to the
                    // new tile instead.
                    if(category == 2 && stateBits == 2 && lowBits < 2)
                    {
                        tileFlags[oldTile] |= 0x10;
                        tileOccupant[oldTile] = (short)(tileOccupant[actorTile[spot]] | 0x100);
                    } else
                    if((category & 1) == 1)
                    {
                        tileFlags[oldTile] &= -129;
                        tileFlags[actorTile[spot]] |= 0x80;
                    }
                }
            }

            cullRect[0] = datainputstream.readShort();
            cullRect[1] = datainputstream.readShort();
            cameraCoords[0][0] = datainputstream.readShort();
            cameraCoords[1][0] = datainputstream.readShort();
            markStartTime();
            // This slot holds the value writeState wrote from elapsedSeconds. It is subtracted
            // right after markStartTime runs.
            randomSeeds[0] -= datainputstream.readInt();
            anchorCell = datainputstream.readShort();
            effectTimer = datainputstream.readShort();
            scoreValue = datainputstream.readShort();
            focusRow = datainputstream.readByte();
            facing = datainputstream.readByte();
            savedFacing = datainputstream.readByte();
            animPhase = datainputstream.readByte();
            mapNumber = datainputstream.readByte();
            storyStage = datainputstream.readByte();
            paused = datainputstream.readBoolean();
            showHealthBars = datainputstream.readBoolean();
            dirty = datainputstream.readBoolean();
            int savedCount = datainputstream.readShort();
            short savedTiles[] = new short[savedCount];
            for(int index = 0; index < savedCount; index++)
                savedTiles[index] = datainputstream.readShort();

            // The current bonus list is copied before flags are changed, because the list is
            // rebuilt at the end.
            short currentTiles[] = new short[bonusTiles.size()];
            for(int index = 0; index < currentTiles.length; index++)
                currentTiles[index] = ((Short)bonusTiles.elementAt(index)).shortValue();

            for(int index = 0; index < currentTiles.length; index++)
                tileFlags[currentTiles[index]] &= -3;

            // Every saved bonus tile gets flag 2. Tiles not already in the list also get occupant
            // objectKind.length and are passed to appendTile with 39.
            for(int savedIndex = 0; savedIndex < savedTiles.length; savedIndex++)
            {
                tileFlags[savedTiles[savedIndex]] |= 2;
                boolean found = false;
                for(int currentIndex = 0; currentIndex < currentTiles.length; currentIndex++)
                {
                    if(savedTiles[savedIndex] != currentTiles[currentIndex])
                        continue;
                    found = true;
                    break;
                }

                if(!found)
                {
                    tileOccupant[savedTiles[savedIndex]] = (short)objectKind.length;
                    appendTile(39, savedTiles[savedIndex]);
                }
            }

            // Current bonus tiles that are neither saved nor marked with flag 4 lose their
            // occupant.
            for(int index = 0; index < currentTiles.length; index++)
            {
                if((tileFlags[currentTiles[index]] & 2) == 2)
                    continue;
                if((tileFlags[currentTiles[index]] & 4) == 4)
                    continue;
                tileOccupant[currentTiles[index]] = -1;
            }

            bonusTiles.removeAllElements();
            for(int index = 0; index < savedTiles.length; index++)
                bonusTiles.addElement(new Short(savedTiles[index]));

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Writes, in order: for each unit, the target, path index, sprite x and y, and mode as shorts;
     * then the route cursor and energy, every actorState row, and entityData with a length byte.
     * Next come each actor's tile short and flags byte, then the scalar fields, then the bonus
     * tile list. routeSteps are not written.
     */
    private static final void writeState(DataOutputStream dataoutputstream)
    {
        try
        {
            for(int i = 0; i < unitCount; i++)
            {
                dataoutputstream.writeShort(actorTarget[i]);
                dataoutputstream.writeShort(actorPathIdx[i]);
                dataoutputstream.writeShort(spriteCoords[0][actorPathIdx[i]]);
                dataoutputstream.writeShort(spriteCoords[1][actorPathIdx[i]]);
                dataoutputstream.writeShort(actorMode[i]);
                dataoutputstream.writeByte(routeCursor[i]);
                dataoutputstream.writeByte(actorEnergy[i]);
                for(int j = 0; j < actorState.length; j++)
                    dataoutputstream.writeByte(actorState[j][i]);

                // The length goes out as one byte, and readState reads it back as a signed byte.
                dataoutputstream.writeByte(entityData[i].length);
                for(int k = 0; k < entityData[i].length; k++)
                    dataoutputstream.writeByte(entityData[i][k]);

            }

            for(int l = 0; l < actorCount; l++)
            {
                dataoutputstream.writeShort(actorTile[l]);
                dataoutputstream.writeByte(actorFlags[l]);
            }

            dataoutputstream.writeShort(cullRect[0]);
            dataoutputstream.writeShort(cullRect[1]);
            dataoutputstream.writeShort(cameraCoords[0][0]);
            dataoutputstream.writeShort(cameraCoords[1][0]);
            dataoutputstream.writeInt(elapsedSeconds());
            dataoutputstream.writeShort(anchorCell);
            dataoutputstream.writeShort(effectTimer);
            dataoutputstream.writeShort(scoreValue);
            dataoutputstream.writeByte(focusRow);
            dataoutputstream.writeByte(facing);
            dataoutputstream.writeByte(savedFacing);
            dataoutputstream.writeByte(animPhase);
            dataoutputstream.writeByte(mapNumber);
            dataoutputstream.writeByte(storyStage);
            dataoutputstream.writeBoolean(paused);
            dataoutputstream.writeBoolean(showHealthBars);
            dataoutputstream.writeBoolean(dirty);
            // The count is written before the tiles so that readState can size its array.
            dataoutputstream.writeShort(bonusTiles.size());
            for(int index = 0; index < bonusTiles.size(); index++)
                dataoutputstream.writeShort(((Short)bonusTiles.elementAt(index)).shortValue());

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * On odd rows, as given by rowTile, the target index moves one to the right. The sprite value is
     * tagged with 0x100 and the tile gets flag 2.
     */
    private static final void setCellSprite(int tile, int value, int rowTile)
    {
        // With 20 columns, rowTile 25 is in row 1, which is odd, so tile 30 becomes 31.
        if((rowTile / columns & 1) == 1)
            tile++;
        tileFlags[tile] |= 2;
        tileOccupant[tile] = (short)(value | 0x100);
    }

    /**
     * Rectangle is {x, y, width, height}. The box (x, y, width, height) must lie fully inside it; touching
     * edges count as inside. Example: {0, 0, 10, 10} with (2, 3, 8, 7) gives true.
     */
    private static final boolean isInsideRect(short rect[], int x, int y, int width, int height)
    {
        short rectX = rect[0];
        short rectY = rect[1];
        short rectWidth = rect[2];
        short rectHeight = rect[3];
        if(x < rectX || y < rectY)
            return false;
        if(width + x > rectWidth + rectX)
            return false;
        if(height + y > rectHeight + rectY)
            return false;
        return true;
    }

    /**
     * Ray-casting point-in-quad test. It counts the edges of the four-point polygon in quad that a
     * ray from (px, py) toward larger x crosses; an odd count means inside. Edge l runs from vertex
     * l to vertex l + 1, and edge 3 wraps back to vertex 0.
     */
    private static final boolean crossesEdge(int px, int py, int quad[][])
    {
        int crossings = 0;
        int startY = 0;
        long crossX = 0L;
        long slope = 0L;
        int cornerEdge = -1;
        for(int l = 0; l < 4; l++)
        {
            int startX = quad[0][l];
            startY = quad[1][l];
            int endY;
            if(l == 3)
                endY = quad[1][0];
            else
                endY = quad[1][l + 1];
            // Only edges whose y span includes py can cross the ray, and both ends count as
            // included.
            if(!(py >= startY && py <= endY) && !(py >= endY && py <= startY))
                continue;
            slope = doorOffsets[l];
            // Fixed-point line intersection: doorOffsets[l] is the edge slope scaled by 4096, so
            // this is x = (py - b) / slope with b = startY - slope * startX, all shifted by 12 bits and
            // shifted back after the divide. doorOffsets[l] must be nonzero or the long division
            // throws.
            crossX = (py << 12) - ((startY << 12) - slope * (long)startX) << 12;
            crossX /= slope;
            crossX >>= 12;
            // Only crossings at or to the right of px count, because the ray runs toward larger x.
            if(crossX >= px)
            {
                crossings++;
                // Edges 1 and 2 share vertex 2. When both count the same crossing, the one from
                // edge 2 is taken back so a ray through that corner is counted once. Edges 3 and
                // 0 share vertex 0, whose y is endY on edge 3, and are taken back the same way.
                switch(l)
                {
                case 1: // '\001'
                    cornerEdge = 1;
                    break;

                case 2: // '\002'
                    if(cornerEdge != -1)
                        crossings--;
                    break;

                case 3: // '\003'
                    if(py == endY)
                        crossings--;
                    break;
                }
            }
        }

        return (crossings & 1) == 1;
    }

    /**
     * Returns the tile index under point (x, y), or -1 when the point falls outside the map. The
     * coarse cell is 28 wide and 7 high. The nine tiles around it are then probed against their
     * diamond outline, and the first hit wins. If no diamond contains the point, the coarse index
     * is returned.
     */
    private static final int findCellAt(int x, int y, int k)
    {
        int cell = -1;
        int offsetX = jumpTable[0][0];
        int offsetY = jumpTable[1][0];
        short point[][] = {
            {
                (short)x
            }, {
                (short)y
            }
        };
        // For even k the base offsets grow by 10 in x and 5 in y before toMapCoords sees the
        // point.
        if((k & 1) == 0)
        {
            offsetX += 10;
            offsetY += 5;
        }
        toMapCoords(point, offsetX, offsetY, k, 0);
        // A mapped point of (150, 23) gives row 3 and column 5.
        int row = point[1][0] / 7;
        int column = point[0][0] / 28;
        // Only the upper bounds are checked here. Small negative values truncate to row or column
        // 0, and probes below 0 are caught in the loop.
        if(column >= columns || row >= rows)
            return -1;
        // Example with columns = 20, row 3, column 5: cell = 65. The probes, in order, are 44, 64,
        // 84, 45, 65, 85, 46, 66, 86. Any probe outside tileFlags, such as one above row 0, makes
        // the whole lookup return -1.
        cell = row * columns + column;
        probeCells[1] = cell - 1;
        probeCells[0] = probeCells[1] - columns;
        probeCells[2] = probeCells[1] + columns;
        probeCells[3] = probeCells[0] + 1;
        probeCells[4] = probeCells[1] + 1;
        probeCells[5] = probeCells[2] + 1;
        probeCells[6] = probeCells[0] + 2;
        probeCells[7] = probeCells[1] + 2;
        probeCells[8] = probeCells[2] + 2;
        for(int probe = 0; probe < 9; probe++)
        {
            if(probeCells[probe] < 0 || probeCells[probe] >= tileFlags.length)
                return -1;
            // Diamond of a 26 by 14 tile: left (x, y+7), top (x+13, y), right (x+26, y+7), bottom
            // (x+13, y+14). probeEdges and probeCells are shared static scratch, so this method is
            // not reentrant.
            probeEdges[0][0] = tileCoords[0][probeCells[probe]];
            probeEdges[1][0] = tileCoords[1][probeCells[probe]] + 7;
            probeEdges[0][1] = tileCoords[0][probeCells[probe]] + 13;
            probeEdges[1][1] = tileCoords[1][probeCells[probe]];
            probeEdges[0][2] = tileCoords[0][probeCells[probe]] + 26;
            probeEdges[1][2] = probeEdges[1][0];
            probeEdges[0][3] = probeEdges[0][1];
            probeEdges[1][3] = tileCoords[1][probeCells[probe]] + 14;
            if(crossesEdge(point[0][0], point[1][0], probeEdges))
            {
                cell = probeCells[probe];
                break;
            }
        }

        // When no diamond matched, this is still the coarse row-by-column index.
        return cell;
    }

    /**
     * Maps direction codes to facing 0..7. Code 0, and any code not listed, leaves facing
     * unchanged.
     */
    private static final void setFacing(int code)
    {
        if(code == 0)
            return;
        // Code 5 gives facing 4 and code 1 gives facing 5. The facing values do not follow the
        // code order.
        switch(code)
        {
        case 10: // '\n'
            facing = 0;
            break;

        case 2: // '\002'
            facing = 1;
            break;

        case 6: // '\006'
            facing = 2;
            break;

        case 4: // '\004'
            facing = 3;
            break;

        case 5: // '\005'
            facing = 4;
            break;

        case 9: // '\t'
            facing = 6;
            break;

        case 8: // '\b'
            facing = 7;
            break;

        case 1: // '\001'
            facing = 5;
            break;
        }
    }
}

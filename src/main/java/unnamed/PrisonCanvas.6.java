/*
 * Runs one tick of a tile-grid unit simulation and moves a player cursor across the grid.
 * updateUnits advances every unit by its object kind and behaviour mode. moveCursor steps the
 * cursor and carries the active unit's sprite and tile occupancy with it. alertNeighbours reacts
 * to living units in the 3x3 block of cells that moveCursor last stored in nearbyCells. All three
 * share static arrays: tileFlags and tileOccupant describe what stands on each cell, and
 * actorState holds per-unit rows of motion data indexed by unit number. Deaths and some story
 * events hand control onward by setting delayTicks to 5 and gameState to 18.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

public final class PrisonCanvas extends FullCanvas implements Runnable
{
    // Unit behaviour modes stored in actorMode[].
    private static final byte MODE_FREE = 0;
    private static final byte MODE_BLOCKED = 1;
    private static final byte MODE_TURNING = 4;
    private static final byte MODE_WALKING = 8;
    private static final byte MODE_SLEEPING = 16;
    /**
     * Every liveness check in this code is actorMode < MODE_DYING, so the literal modes 2, 32 and
     * 64 used elsewhere count as living.
     */
    private static final short MODE_DYING = 128;
    private static final short MODE_DEAD = 256;

    // Per-tile flags; bit 2 marks an occupied tile.
    private static byte[] tileFlags;
    /**
     * tileCoords[0] and tileCoords[1] hold each cell's x and y position; updateUnits only compares
     * two cells' values to choose a facing.
     */
    private static short[][] tileCoords;
    /**
     * Grid width in cells: cell / columns gives the row, and the row's parity (& 1) selects which
     * row of neighborOffsets applies.
     */
    private static short columns;
    /**
     * Half the screen width and height place the cursor at the centre of the camera view.
     */
    private static short screenWidth;
    private static short screenHeight;
    private static short rows;
    /**
     * Values 5, 10, 11 and 12 change behaviour in the code below.
     */
    private static byte storyStage;
    private static byte[][] animFrames;

    // Unit pixel coordinates.
    private static short[][] spriteCoords;

    // Per-tile occupant: low byte is the unit on the tile (0xff for none).
    private static short[] tileOccupant;
    private static Vector objectList;
    /**
     * Indexed through actorPathIdx; updateUnits advances kind 0, kinds 1 to 6 and kind 7, and
     * leaves other kinds untouched.
     */
    private static byte[] objectKind;
    /**
     * Maps a unit number to its object index, which selects its objectKind entry and its
     * spriteCoords column.
     */
    private static short[] actorPathIdx;

    // Cell each unit currently stands on.
    private static short[] actorTarget;
    /**
     * Rows used here: 0 facing direction, 1 animation frame, 3 facing to turn to or restore, 4 and
     * 5 frame and mode to restore after sleeping, 6 sleep ticks left, 9 the unit this one is
     * locked against; rows 7 and 8 drive the reset at the end of each unit's update.
     */
    private static byte[][] actorState; // per-unit motion state bytes
    private static short[] actorMode;   // per-unit behaviour mode

    // Per-unit route queues.
    private static byte[][] routeSteps;
    /**
     * Each routeSteps entry is a cell offset added to actorTarget to get the next cell; a null row
     * means the unit has no route, and routeCursor wraps to 0 at the end of the row.
     */
    private static byte[] routeCursor;     // queue head index
    /**
     * Indexed [row parity][direction 0 to 3]; each value is the cell-index offset to that
     * neighbour.
     */
    private static byte[][] neighborOffsets;
    /**
     * Only element 0 is read here, as the energy threshold at or below which a waking unit is sent
     * onto a new route.
     */
    private static byte[] attackCost;
    /**
     * An energy of zero or less when a sleep ends starts the unit's death.
     */
    private static byte[] actorEnergy;
    /**
     * Rows 0 and 1 give the x and y step per object kind; column 0 is the cursor's step.
     */
    private static byte[][] jumpTable;
    private static short unitCount;
    /**
     * Rebuilt each tick by updateUnits; -1 marks an unused slot.
     */
    private static byte[] healthBarUnits;
    private static short[] cullRect;
    /**
     * moveCursor undoes a cursor step whose 16 by 32 box, measured from the camera, falls outside
     * this rectangle.
     */
    private static short[] collisionRect;

    // Bounds the camera is clamped to.
    private static short[] mapBounds;

    // Cursor pixel coordinates.
    private static short[][] cursorPosition;

    // Camera position.
    private static short[][] cameraCoords;

    // Current cursor cell and its grid row.
    private static short focusCell;
    private static byte focusRow;
    /**
     * Unit number whose sprite, cell and motion rows moveCursor keeps in step with the cursor.
     */
    private static short activeActor;
    private static int keyMask;

    // The nine cells around the cursor cell.
    private static short[] nearbyCells;
    /**
     * Direction code passed straight to moveSprite and findCellAt for the cursor; 8 is set when
     * the active unit starts dying or enters mode 2.
     */
    private static byte facing;
    private static byte savedFacing;
    private static byte animPhase;
    private static boolean showHealthBars;
    /**
     * Decremented each time a unit ends a one-shot route while storyStage is 11.
     */
    private static int activeUnits;
    private static int gameState;
    /**
     * Set to -1 when a unit dies and to 1 at the storyStage 12 goal cell, in both cases together
     * with gameState 18.
     */
    private static byte cursorDirection;
    private static byte delayTicks;

    /**
     * Advances every unit by one tick according to its object kind and mode, and rebuilds
     * healthBarUnits: slot 0 holds the active unit after an attack, later slots the blocked or sleeping
     * units.
     */
    private static final void updateUnits()
    {
        // Slot 0 is reserved for the active unit; blocked units are listed from 1.
        int blockedCount = 1;

        // An exception anywhere ends the tick for the remaining units and is only printed, so
        // healthBarUnits and showHealthBars keep whatever this tick had already written.
        try
        {
            // Clears every slot first so units listed last tick do not linger.
            for (int i = 0; i < healthBarUnits.length; i++)
            {
                healthBarUnits[i] = -1;
            }

            // Units are handled in index order, so a partner whose mode was changed earlier in the
            // loop is seen in its new mode when its own turn comes.
            for (int unit = 0; unit < unitCount; unit++)
            {
                switch (objectKind[actorPathIdx[unit]])
                {
                    case 0:
                        // A sleeping kind-0 unit counts row 6 down once per tick before it wakes
                        // or dies.
                        if (actorMode[unit] == MODE_SLEEPING)
                        {
                            if (actorState[6][unit] > 0)
                            {
                                actorState[6][unit]--;
                                break;
                            }
                            if (actorEnergy[unit] <= 0)
                            {
                                actorMode[unit] = MODE_DYING;
                                facing = 8;
                                // Kind 0 animates through facing and animPhase instead of
                                // actorState; moveCursor copies them into actorState on every
                                // call. The death frame starts at 4 or 5 and, stepping by 2 below,
                                // ends on 6 or 7.
                                animPhase = (byte) (actorState[3][unit] != 1 && actorState[3][unit] != 7 ? 5 : 4);
                                // Input bits are cleared once the unit starts dying.
                                keyMask = 0;
                                break;
                            }
                            // Waking restores the facing, frame and mode that were saved in rows 3
                            // to 5.
                            facing = actorState[3][unit];
                            animPhase = actorState[4][unit];
                            actorMode[unit] = (short) actorState[5][unit];
                            break;
                        }
                        if (actorMode[unit] == MODE_DYING)
                        {
                            animPhase += 2;

                            // Starting from 5, the first tick gives 7 and the second gives 9,
                            // which is pulled back to 7 as the unit turns dead, so death takes two
                            // ticks.
                            if (animPhase > 7)
                            {
                                animPhase -= 2;
                                actorMode[unit] = MODE_DEAD;
                                // The dead unit's number moves to the high byte and the low byte
                                // becomes 255, so the tile stays flagged occupied while readers of
                                // the low byte find no living unit.
                                tileOccupant[actorTarget[unit]] = (short) (tileOccupant[actorTarget[unit]] << 8 | 255);
                                delayTicks = 5;
                                cursorDirection = -1;
                                gameState = 18;
                            }
                        }
                        break;

                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Kinds 1 to 6 share one state machine keyed on the unit's mode.
                        switch (actorMode[unit])
                        {
                            case MODE_FREE:     // following the route queue
                                if (routeSteps[unit] != null)
                                {
                                    // Turns direction 0 to 3 into the odd codes 1, 3, 5, 7 that
                                    // moveSprite and findCellAt take; direction 2 gives step 5.
                                    int step = (actorState[0][unit] << 1) + 1;
                                    moveSprite(spriteCoords, jumpTable[0][objectKind[actorPathIdx[unit]]], jumpTable[1][objectKind[actorPathIdx[unit]]], step, actorPathIdx[unit]);
                                    // findCellAt returns -1 when the new position maps to no cell;
                                    // in that case the route is not checked this tick.
                                    int cell = findCellAt(spriteCoords[0][actorPathIdx[unit]], spriteCoords[1][actorPathIdx[unit]], step);
                                    // The walking frame cycles 0, 1, 2, 3.
                                    actorState[1][unit] = (byte) (++actorState[1][unit] & 3);

                                    // The route is only checked once the sprite has crossed into a
                                    // cell other than the one it stands on.
                                    if (cell != -1 && actorTarget[unit] != cell)
                                    {
                                        int next = routeCursor[unit] + 1;

                                        if (next == routeSteps[unit].length)
                                        {
                                            next = 0;

                                            // A route ending in -1 is walked only once.
                                            if (routeSteps[unit][next] == -1)
                                            {
                                                actorState[1][unit] = 1;
                                                routeSteps[unit] = null;

                                                if (storyStage == 11)
                                                {
                                                    actorMode[unit] = MODE_TURNING;
                                                    // Adding 2 and masking with 3 gives the opposite
                                                    // direction: 1 becomes 3, and 3 becomes 1.
                                                    actorState[3][unit] = (byte) (actorState[0][unit] + 2 & 3);
                                                    activeUnits--;
                                                }
                                                // continue skips the shared end-of-loop step, so row
                                                // 8 is not cleared and the row-7 reset is not
                                                // applied to this unit this tick.
                                                continue;
                                            }
                                        }

                                        // The cell the route expects next is the current cell plus
                                        // the queued offset.
                                        int expected = actorTarget[unit] + routeSteps[unit][next];

                                        if (cell != expected)
                                        {
                                            // Off the route: step back and face the next route cell.
                                            moveSprite(spriteCoords, -jumpTable[0][objectKind[actorPathIdx[unit]]], -jumpTable[1][objectKind[actorPathIdx[unit]]], step, actorPathIdx[unit]);
                                            // The facing comes from the signs of dx and dy: dy < 0
                                            // gives 1 when dx < 0 and 2 otherwise; dy >= 0 gives 0
                                            // when dx < 0 and 3 otherwise, so a next cell up and
                                            // to the left gives 1.
                                            int dx = tileCoords[0][expected] - tileCoords[0][actorTarget[unit]];
                                            int direction;

                                            if (tileCoords[1][expected] - tileCoords[1][actorTarget[unit]] < 0)
                                            {
                                                if (dx < 0)
                                                {
                                                    direction = 1;
                                                }
                                                else
                                                {
                                                    direction = 2;
                                                }
                                            }
                                            else if (dx < 0)
                                            {
                                                direction = 0;
                                            }
                                            else
                                            {
                                                direction = 3;
                                            }

                                            actorState[0][unit] = (byte) direction;
                                            actorState[1][unit] = 1;
                                        }
                                        else
                                        {
                                            int blocked = 0;

                                            // Tiles whose low six flag bits are 0 or 1 never
                                            // block. With the occupancy bit set, the tile blocks
                                            // only when a living unit is in the low byte; any
                                            // other value above 1 blocks.
                                            if ((tileFlags[cell] & 63) > 1)
                                            {
                                                if ((tileFlags[cell] & 4) == 4)
                                                {
                                                    if ((tileOccupant[cell] & 255) != 255)
                                                    {
                                                        int other = tileOccupant[cell] & 255;

                                                        // Only a living kind-1 occupant locks the pair: each
                                                        // unit switches to MODE_BLOCKED and records the
                                                        // other in row 9.
                                                        if (actorMode[other] < MODE_DYING && objectKind[actorPathIdx[other]] == 1)
                                                        {
                                                            actorMode[unit] = MODE_BLOCKED;
                                                            actorState[9][unit] = (byte) other;

                                                            actorMode[other] = MODE_BLOCKED;
                                                            actorState[9][other] = (byte) unit;
                                                        }

                                                        blocked = 1;
                                                    }
                                                    else
                                                    {
                                                        blocked = 0;
                                                    }
                                                }
                                                else
                                                {
                                                    blocked = 1;
                                                }
                                            }

                                            // Runs for the reached cell whether or not the move
                                            // then goes ahead.
                                            setRangeFlag(cell);

                                            if (blocked != 0)
                                            {
                                                // A blocked move undoes this tick's sprite step, so
                                                // the unit stays on its old cell.
                                                moveSprite(spriteCoords, -jumpTable[0][objectKind[actorPathIdx[unit]]], -jumpTable[1][objectKind[actorPathIdx[unit]]], step, actorPathIdx[unit]);
                                                actorState[1][unit] = 1;
                                            }
                                            else
                                            {
                                                // Leave the old cell and occupy the new one.
                                                if ((tileOccupant[actorTarget[unit]] & 65280) == 65280)
                                                {
                                                    // A high byte of 0xff means nothing else remains on
                                                    // the tile, so the occupancy bit is cleared and the
                                                    // entry reset to -1. Otherwise a dead unit's number
                                                    // sits in the high byte, and only the low byte is
                                                    // freed, so the tile stays flagged.
                                                    tileFlags[actorTarget[unit]] &= -5;
                                                    tileOccupant[actorTarget[unit]] = -1;
                                                }
                                                else
                                                {
                                                    tileOccupant[actorTarget[unit]] |= 255;
                                                }

                                                actorTarget[unit] = (short) cell;

                                                // If a dead unit already lies on the new tile, its
                                                // high byte is kept and this unit goes in the low
                                                // byte; a free tile gets the occupancy bit and a
                                                // high byte of 0xff.
                                                if ((tileFlags[actorTarget[unit]] & 4) == 4)
                                                {
                                                    tileOccupant[actorTarget[unit]] &= -256;
                                                    tileOccupant[actorTarget[unit]] |= unit;
                                                }
                                                else
                                                {
                                                    tileFlags[actorTarget[unit]] |= 4;
                                                    tileOccupant[actorTarget[unit]] = (short) (unit | 65280);
                                                }

                                                // The route index advances only after a successful
                                                // move, wrapping to 0 at the end of the route.
                                                routeCursor[unit]++;

                                                if (routeCursor[unit] == routeSteps[unit].length)
                                                {
                                                    routeCursor[unit] = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                                break;

                            case MODE_BLOCKED:
                                {
                                    // Looks at the single neighbour in the direction the unit
                                    // faces.
                                    int neighbour = actorTarget[unit] + neighborOffsets[actorTarget[unit] / columns & 1][actorState[0][unit]];

                                    if ((tileFlags[neighbour] & 4) == 4)
                                    {
                                        if ((tileOccupant[neighbour] & 255) != 255)
                                        {
                                            showHealthBars = true;

                                            // Only the unit recorded in row 9 triggers
                                            // updateUnitAction; any other occupant just keeps this
                                            // unit blocked and listed.
                                            if (actorState[9][unit] == (tileOccupant[neighbour] & 255))
                                            {
                                                updateUnitAction(unit);
                                            }

                                            healthBarUnits[blockedCount] = (byte) unit;
                                            blockedCount++;
                                        }
                                        break;
                                    }

                                    // Once the neighbour tile is free, the unit walks on if row 7
                                    // is positive; otherwise it returns to its route and forgets
                                    // its partner.
                                    if (actorState[7][unit] > 0)
                                    {
                                        actorMode[unit] = MODE_WALKING;
                                    }
                                    else
                                    {
                                        actorMode[unit] = MODE_FREE;
                                        actorState[9][unit] = -1;
                                    }

                                    actorState[1][unit] = 1;
                                    break;
                                }

                            case MODE_TURNING:
                                // turnActor runs once per tick until row 0 matches the facing
                                // stored in row 3.
                                if (actorState[0][unit] != actorState[3][unit])
                                {
                                    turnActor(unit);
                                    break;
                                }
                                if (storyStage == 11 && activeUnits == 0)
                                {
                                    actorMode[unit] = MODE_FREE;
                                    beginRoute(unit, actorTarget[unit], true);
                                }
                                // Once facing matches, the mode saved in row 5 is restored and a
                                // route is started from the current cell.
                                actorMode[unit] = (short) actorState[5][unit];
                                beginRoute(unit, actorTarget[unit], false);
                                break;

                            case MODE_WALKING:
                                stepWalkingUnit(unit);
                                break;

                            case MODE_SLEEPING:
                                if (actorState[6][unit] > 0)
                                {
                                    actorState[6][unit]--;
                                }
                                else if (actorEnergy[unit] <= 0)
                                {
                                    actorMode[unit] = MODE_DYING;
                                    // The death frame starts at 2 or 3. Stepping by 2, it ends on
                                    // 4 or 5: 3 goes to 5, then 7 exceeds 5 and is pulled back to
                                    // 5.
                                    actorState[1][unit] = (byte) (actorState[3][unit] != 0 && actorState[3][unit] != 3 ? 3 : 2);
                                }
                                else
                                {
                                    actorState[0][unit] = actorState[3][unit];
                                    actorState[1][unit] = actorState[4][unit];
                                    actorMode[unit] = (short) actorState[5][unit];

                                    // A low-energy unit whose row-9 partner is the active unit is
                                    // sent on a new route if its kind is 2, 4, 5 or 6; kinds 1 and
                                    // 3 simply resume their saved mode.
                                    if (actorEnergy[unit] <= attackCost[0] && actorState[9][unit] == activeActor)
                                    {
                                        switch (objectKind[actorPathIdx[unit]])
                                        {
                                            case 2:
                                            case 4:
                                            case 5:
                                            case 6:
                                                actorState[1][unit] = 1;
                                                actorMode[unit] = MODE_FREE;
                                                beginRoute(unit, actorTarget[unit], true);
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                }

                                // Every sleeping unit is listed, including one that wakes on this
                                // tick.
                                healthBarUnits[blockedCount] = (byte) unit;
                                blockedCount++;
                                break;

                            case MODE_DYING:
                                actorState[1][unit] += 2;

                                if (actorState[1][unit] > 5)
                                {
                                    actorState[1][unit] -= 2;
                                    actorMode[unit] = MODE_DEAD;
                                    tileOccupant[actorTarget[unit]] = (short) (tileOccupant[actorTarget[unit]] << 8 | 255);

                                    // Only kinds 2, 4, 5 and 6 start the delayed state 18 when
                                    // they die.
                                    switch (objectKind[actorPathIdx[unit]])
                                    {
                                        case 2:
                                        case 4:
                                        case 5:
                                        case 6:
                                            delayTicks = 5;
                                            cursorDirection = -1;
                                            gameState = 18;
                                            break;

                                        default:
                                            break;
                                    }

                                    // A kind-1-to-6 death while storyStage is 5 also advances the
                                    // stage and calls loadLevel.
                                    if (storyStage == 5)
                                    {
                                        // The pre-increment changes storyStage before the name is
                                        // built, so state 5 loads "l6.pd".
                                        loadLevel("l" + ++storyStage + ".pd");
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    case 7:
                        // Kind 7 has its own state machine, with death frames in the 10 to 13
                        // range.
                        switch (actorMode[unit])
                        {
                            case MODE_BLOCKED:
                                {
                                    int neighbour = -1;
                                    int direction = 0;

                                    // Looks for the first occupied neighbour; a tile that holds
                                    // only a dead unit is not occupied.
                                    while (direction < 4)
                                    {
                                        neighbour = actorTarget[unit] + neighborOffsets[actorTarget[unit] / columns & 1][direction];

                                        if ((tileFlags[neighbour] & 4) != 4 || (tileOccupant[neighbour] & 255) == 255)
                                        {
                                            direction++;
                                            continue;
                                        }

                                        // The unit stays blocked, and is listed, only while its
                                        // first occupied neighbour is itself blocked; otherwise it
                                        // is released at once.
                                        if (actorMode[tileOccupant[neighbour] & 255] == MODE_BLOCKED)
                                        {
                                            healthBarUnits[blockedCount] = (byte) unit;
                                            blockedCount++;
                                        }
                                        else
                                        {
                                            actorMode[unit] = MODE_FREE;
                                        }
                                        break;
                                    }

                                    // direction reaches 4 only when no neighbour holds a living
                                    // unit.
                                    if (direction == 4)
                                    {
                                        actorMode[unit] = MODE_FREE;
                                    }
                                    break;
                                }

                            case MODE_TURNING:
                                if (actorState[0][unit] != actorState[3][unit])
                                {
                                    turnActor(unit);
                                    break;
                                }
                                if (storyStage == 10)
                                {
                                    // While storyStage is 10, a kind-7 unit that has finished
                                    // turning enters mode 32 instead of a route.
                                    actorMode[unit] = 32;
                                    break;
                                }
                                actorMode[unit] = MODE_FREE;
                                beginRoute(unit, actorTarget[unit], false);
                                break;

                            case MODE_SLEEPING:
                                if (actorState[6][unit] > 0)
                                {
                                    actorState[6][unit]--;
                                }
                                else if (actorEnergy[unit] <= 0)
                                {
                                    actorMode[unit] = MODE_DYING;
                                    // The death frame starts at 10 or 11 and ends on 12 or 13: 11
                                    // goes to 13, then 15 exceeds 13 and is pulled back.
                                    actorState[1][unit] = (byte) (actorState[3][unit] != 0 && actorState[3][unit] != 3 ? 11 : 10);
                                }
                                else
                                {
                                    actorMode[unit] = (short) actorState[5][unit];

                                    // Unlike kinds 1 to 6, kind 7 is sent on a new route whenever
                                    // its energy is at or below the threshold, whoever its partner
                                    // is.
                                    if (actorEnergy[unit] <= attackCost[0])
                                    {
                                        actorMode[unit] = MODE_FREE;
                                        beginRoute(unit, actorTarget[unit], true);
                                    }
                                }

                                healthBarUnits[blockedCount] = (byte) unit;
                                blockedCount++;
                                break;

                            case 32:
                                // Mode 32 first snaps the frame to 4, then counts 5, 6, 7;
                                // reaching 8 starts dying at frame 10, with 32 saved in row 5.
                                if (actorState[1][unit] < 4)
                                {
                                    actorState[1][unit] = 4;
                                    break;
                                }

                                actorState[1][unit]++;

                                if (actorState[1][unit] > 7)
                                {
                                    actorState[5][unit] = (byte) actorMode[unit];
                                    actorMode[unit] = MODE_DYING;
                                    actorState[1][unit] = 10;
                                }
                                break;

                            case MODE_DYING:
                                actorState[1][unit] += 2;

                                if (actorState[1][unit] > 13)
                                {
                                    actorState[1][unit] -= 2;
                                    actorMode[unit] = MODE_DEAD;
                                    tileOccupant[actorTarget[unit]] = (short) (tileOccupant[actorTarget[unit]] << 8 | 255);

                                    // A death that came from mode 32 is marked by row 5 and does
                                    // not start state 18.
                                    if (actorState[5][unit] != 32)
                                    {
                                        delayTicks = 5;
                                        cursorDirection = -1;
                                        gameState = 18;
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }

                // Row 8 is zeroed below after every unit's update, so a positive row 7 forces
                // frame 1 and mode free, or keeps mode 64, unless row 8 was set again before this
                // tick.
                if (actorMode[unit] < MODE_DYING && actorState[7][unit] > 0 && actorState[8][unit] == 0)
                {
                    actorState[1][unit] = 1;

                    if (actorMode[unit] != 64)
                    {
                        actorMode[unit] = MODE_FREE;
                    }
                }

                actorState[8][unit] = 0;
            }

            // showHealthBars is set only by a blocked unit of kinds 1 to 6 and is never reset at
            // the start of a tick; it is cleared only by a tick that lists no unit from slot 1 on.
            if (showHealthBars)
            {
                if (blockedCount > 1)
                {
                    healthBarUnits[0] = (byte) activeActor;
                }
                else
                {
                    showHealthBars = false;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads nearbyCells as left by the last successful moveCursor step; index 4 is the cursor cell
     * itself, which the focusCell test skips.
     */
    private static final void alertNeighbours()
    {
        // Wakes or pushes the units standing on the cells around the cursor.
        for (int n = 0; n < nearbyCells.length; n++)
        {
            // Negative cells and tiles without the occupancy bit are skipped, and so are tiles
            // whose low byte holds no unit or a dying or dead one.
            if (nearbyCells[n] >= 0 && focusCell != nearbyCells[n] && (tileFlags[nearbyCells[n]] & 4) == 4)
            {
                int occupant = tileOccupant[nearbyCells[n]] & 255;

                if (occupant != 255 && actorMode[occupant] < MODE_DYING)
                {
                    // A kind-1 unit only changes from mode free to walking and is otherwise left
                    // alone; all other kinds are passed to planActor with their cell and kind.
                    if (objectKind[actorPathIdx[occupant]] == 1)
                    {
                        if (actorMode[occupant] == MODE_FREE)
                        {
                            actorMode[occupant] = MODE_WALKING;
                        }
                    }
                    else
                    {
                        planActor(occupant, nearbyCells[n], objectKind[actorPathIdx[occupant]]);
                    }
                }
            }
        }
    }

    /**
     * When moving is nonzero, steps the cursor in direction facing and undoes the step if the
     * cell is off-grid or blocked; otherwise recentres the camera and moves the active unit's
     * occupancy to the new cell.
     */
    private static final void moveCursor(int moving)
    {
        // 0 lets the step stand; any positive value except 17 blocks it.
        int blockValue = 0;
        byte kind = -1;
        boolean stopped = false;

        if (moving != 0)
        {
            // Moves the cursor one kind-0 step in the facing direction before testing the cell it
            // lands in.
            moveSprite(cursorPosition, jumpTable[0][0], jumpTable[1][0], facing, 0);
            int cell = findCellAt(cursorPosition[0][0], cursorPosition[1][0], facing);

            if (cell == -1)
            {
                blockValue = 1;
            }
            else if (focusCell != cell)
            {
                // Half of the low six flag bits: an occupancy-only value of 4 gives 2, and 34
                // gives 17, which is exempt from blocking.
                blockValue = (tileFlags[cell] & 63) >> 1;

                if ((tileFlags[cell] & 4) == 4)
                {
                    if ((tileOccupant[cell] & 255) != 255)
                    {
                        kind = objectKind[actorPathIdx[tileOccupant[cell] & 255]];
                    }
                    else
                    {
                        // A tile holding only a dead unit does not block.
                        blockValue = 0;
                        kind = -1;
                    }
                }
                else if ((tileFlags[cell] & 2) == 2)
                {
                    // Bit 1 marks a tile that holds an object; for kinds 38 and 39 the object is
                    // removed and the step goes ahead.
                    kind = objectKind[tileOccupant[cell] & 255];

                    if (kind == 38 || kind == 39)
                    {
                        removePellet(cell, kind);
                        blockValue = 0;
                    }
                }
            }

            if (blockValue > 0 && blockValue != 17)
            {
                moveSprite(cursorPosition, -jumpTable[0][0], -jumpTable[1][0], facing, 0);
                stopped = true;

                if (facing > 1 && facing < 5 && kind == 12 || kind == 17)
                {
                    // Only the cell directly ahead counts; facing >> 1 turns the direction code
                    // into an offset index.
                    if (focusCell + neighborOffsets[focusCell / columns & 1][facing >> 1] == cell)
                    {
                        // Bit 8 of the occupant entry decides the result. When it is clear, the
                        // active unit enters mode 2 with facing 8, and its previous facing is
                        // saved. When it is set, only the frame is reset.
                        if ((tileOccupant[cell] & 256) == 0)
                        {
                            savedFacing = facing;
                            facing = 8;
                            animPhase = (byte) (kind == 12 ? 1 : 0);
                            actorMode[activeActor] = 2;
                        }
                        else
                        {
                            animPhase = 1;
                        }
                    }
                }
                else
                {
                    // Any other block resets the frame to 1 and passes a living occupant to
                    // planActor.
                    animPhase = 1;

                    if (cell != -1 && (tileFlags[cell] & 4) == 4 && kind != -1 && actorMode[tileOccupant[cell] & 255] < MODE_DYING)
                    {
                        planActor(tileOccupant[cell] & 255, cell, kind);
                    }
                }
            }

            if (!stopped)
            {
                // Centre the camera on the cursor, kept inside its bounds.
                cameraCoords[0][0] = (short) (cursorPosition[0][0] - (screenWidth >> 1));
                cameraCoords[1][0] = (short) (cursorPosition[1][0] - (screenHeight >> 1));

                // mapBounds holds left, top, right, bottom; with right 400 and width 176 the
                // camera x is capped at 224.
                if (cameraCoords[0][0] < mapBounds[0])
                {
                    cameraCoords[0][0] = mapBounds[0];
                }
                else if (cameraCoords[0][0] + screenWidth > mapBounds[2])
                {
                    cameraCoords[0][0] = (short) (mapBounds[2] - screenWidth);
                }

                if (cameraCoords[1][0] < mapBounds[1])
                {
                    cameraCoords[1][0] = mapBounds[1];
                }
                else if (cameraCoords[1][0] + screenHeight > mapBounds[3])
                {
                    cameraCoords[1][0] = (short) (mapBounds[3] - screenHeight);
                }

                // This is the cursor's position within the camera view; a box outside
                // collisionRect undoes the cursor step.
                int offsetX = cursorPosition[0][0] - cameraCoords[0][0];
                int offsetY = cursorPosition[1][0] - cameraCoords[1][0];

                if (!isInsideRect(collisionRect, offsetX, offsetY, 16, 32))
                {
                    moveSprite(cursorPosition, -jumpTable[0][0], -jumpTable[1][0], facing, 0);
                }

                // cullRect's origin is the camera position shifted 52 left and 14 up.
                cullRect[0] = (short) (cameraCoords[0][0] - 52);
                cullRect[1] = (short) (cameraCoords[1][0] - 14);

                // The previous cursor cell is released by the same high-byte rule that updateUnits
                // uses.
                if (focusCell != -1)
                {
                    if ((tileOccupant[focusCell] & 65280) == 65280)
                    {
                        tileFlags[focusCell] &= -5;
                        tileOccupant[focusCell] = -1;
                    }
                    else
                    {
                        tileOccupant[focusCell] |= 255;
                    }
                }

                focusCell = (short) cell;
                focusRow = (byte) (focusCell / columns);

                // The new cell is claimed for the active unit, keeping any dead unit already in
                // the high byte.
                if ((tileFlags[focusCell] & 4) == 4)
                {
                    tileOccupant[focusCell] &= -256;
                    tileOccupant[focusCell] |= activeActor;
                }
                else
                {
                    tileFlags[focusCell] |= 4;
                    tileOccupant[focusCell] = (short) (activeActor | 65280);
                }

                // The active unit's sprite and cell follow the cursor exactly.
                spriteCoords[0][actorPathIdx[activeActor]] = cursorPosition[0][0];
                spriteCoords[1][actorPathIdx[activeActor]] = cursorPosition[1][0];
                actorTarget[activeActor] = focusCell;
                animPhase = (byte) (++animPhase & 3);

                // The 3x3 block of cells around the new cursor cell.
                nearbyCells[1] = (short) (focusCell - 1);
                nearbyCells[0] = (short) (nearbyCells[1] - columns);
                nearbyCells[2] = (short) (nearbyCells[1] + columns);
                nearbyCells[3] = (short) (nearbyCells[0] + 1);
                nearbyCells[4] = (short) (nearbyCells[1] + 1);
                nearbyCells[5] = (short) (nearbyCells[2] + 1);
                nearbyCells[6] = (short) (nearbyCells[0] + 2);
                nearbyCells[7] = (short) (nearbyCells[1] + 2);
                nearbyCells[8] = (short) (nearbyCells[2] + 2);
            }
        }
        else
        {
            // With no movement the frame rests at 1.
            animPhase = 1;
        }

        // These rows are written on every call, including a blocked step, so the active unit's
        // actorState always mirrors facing and animPhase.
        actorState[0][activeActor] = facing;
        actorState[1][activeActor] = animPhase;
        actorState[3][activeActor] = facing;

        // Reaching cell 4107 while storyStage is 12 starts the same delayed state 18 as a death,
        // but with cursorDirection 1 instead of -1.
        if (storyStage == 12 && focusCell == 4107)
        {
            delayTicks = 5;
            cursorDirection = 1;
            gameState = 18;
        }
    }
}

/*
 * Runs the per-tick logic of a tile-based game on a staggered grid. updateUnits2 advances each
 * entity's state machine, attackNearby wakes the entities on the nine tiles around the player, and
 * moveSelection steps the player, scrolls the camera and rebuilds that nine-tile ring. All three
 * share static arrays indexed by entity number (animFrames, unitParams, itemY) and by tile number
 * (tileFlags, occupants). attackNearby reads lastTouched as moveSelection last left it. Both
 * movers use the same vacate/occupy pattern on occupants, so any change to that encoding must be
 * made in every copy.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Per-tile bits: value 4 marks a tile as occupied and value 2 marks an item. The low six bits
     * shifted right by one give the move cost that moveSelection tests.
     */
    private static byte[] tileFlags;
    private static short[][] cellCoords;
    private static short mapWidth;
    private static short screenWidth;
    private static short screenHeight;
    private static short extent;
    private static byte levelIndex;
    private static byte[][] dataTables;
    private static short[][] hitBoxes;
    /**
     * Per-tile occupant word: the low byte holds the current entity index and the high byte holds
     * an entity underneath it. 0xff in either byte means none, so -1 is a free tile.
     */
    private static short[] occupants;
    private static Vector messageQueue;
    private static byte[] entityKind;
    /**
     * Maps an entity index to the slot it uses in entityKind and hitBoxes.
     */
    private static short[] cellKindIndex;
    private static short[] itemY;
    /**
     * Per-entity rows: 0 is the direction, 1 the animation frame, 3 to 5 the direction, frame and
     * state restored after the countdown state (row 3 is also the turn target), 6 that countdown,
     * and 9 the engaged entity or -1.
     */
    private static byte[][] unitParams;
    /**
     * Per-entity state: 0 moving, 1 engaging a neighbour, 4 turning, 8 steering, 16 counting down,
     * 128 dying, 256 dead. Values of 128 or more count as not alive everywhere below.
     */
    private static short[] animFrames;
    /**
     * Per-entity path given as tile-index offsets; cellFlags holds the position reached in it.
     */
    private static byte[][] entityData;
    private static byte[] cellFlags;
    private static byte[][] neighborOffsets;
    private static byte[] attackRange;
    private static byte[] unitHealth;
    private static byte[][] basePositions;
    private static short entityCount;
    /**
     * Slots from 1 on list the entities that engaged during this pass. Slot 0 gets the player
     * index only when at least one such slot is filled.
     */
    private static byte[] lastAlert;
    private static short[] cursorPos;
    private static short[] buttonBox;
    private static short[] doorBox;
    private static short[][] anchorPos;
    private static short[][] cameraPos;
    private static short anchorIndex;
    private static byte frontRow;
    private static short playerIndex;
    private static int frameCounter2;
    /**
     * The nine tiles around the player, three per column, rebuilt by moveSelection.
     */
    private static short[] lastTouched;
    private static byte facing;
    private static byte moveMode;
    private static byte attackPhase;
    private static boolean effectActive;
    private static int frameCounter;
    private static int gameState;
    private static byte flash;
    private static byte delayTicks;
  
    /**
     * Any exception aborts the rest of the pass, so entities after the failing one are not updated
     * this tick.
     */
    private static final void updateUnits2() {
      int anchor = 0;
      int anchor2 = 0;
      int anchor3 = 1;
      int anchor4 = 0;

      int anchor5 = 0;
      int anchor6 = 0;
      int anchor7 = 0;

      try {
        // Clears the alerts from the previous pass before any slot is refilled from index 1 by
        // anchor3.
        for (int anchor8 = 0; anchor8 < lastAlert.length; anchor8++)
          lastAlert[anchor8] = -1;

        for (int anchor8 = 0; anchor8 < entityCount; anchor8++) {

          switch (entityKind[cellKindIndex[anchor8]])  {
            // Kind 0 drives the shared facing and attackPhase fields, which moveSelection also
            // writes for the player.
            case 0 :
              switch (animFrames[anchor8]) {

                case 16:
                  // The countdown must reach zero before health is checked, so a unit at zero
                  // health still waits out the countdown before dying.
                  if (unitParams[6][anchor8] > 0) {
                    unitParams[6][anchor8]--;
                    break;
                  }
                  if (unitHealth[anchor8] <= 0) {
                    animFrames[anchor8] = 128;
                    facing = 8;
                    // Chooses the first death frame from the saved direction: 4 for directions 1
                    // and 7, and 5 for the rest.
                    attackPhase = (unitParams[3][anchor8] == 1 || unitParams[3][anchor8] == 7 ? (byte) 4 : (byte) 5);
                    frameCounter2 = 0;
                    break;
                  }
                  facing = unitParams[3][anchor8];
                  attackPhase = unitParams[4][anchor8];
                  animFrames[anchor8] = (short) unitParams[5][anchor8];
                  break;
                case 128: //death
                  // Advances two frames per tick; once the next step would pass 7, it stays on the
                  // last frame and the unit becomes dead.
                  attackPhase += 2;
                  if (attackPhase > 7) {
                    attackPhase -= 2;
                    animFrames[anchor8] = 256;
                    // Shifts the dying entity into the high byte and frees the low byte, so the
                    // tile stays flagged and keeps the body underneath.
                    occupants[itemY[anchor8]] = (short) ((occupants[itemY[anchor8]] << 8) | 0xff);
                    delayTicks = 5;
                    flash = -1;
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
              switch (animFrames[anchor8]) {
                case 0: //regular movement
                  if (entityData[anchor8] != null) {
                    // Turns the four-way direction into the eight-way step used by shiftPosition,
                    // so 0..3 becomes 1, 3, 5, 7.
                    int anchor10 = (unitParams[0][anchor8] << 1) + 1;
                    shiftPosition(hitBoxes, basePositions[0][entityKind[cellKindIndex[anchor8]]], basePositions[1][entityKind[cellKindIndex[anchor8]]], anchor10, cellKindIndex[anchor8]);
                    int anchor11 = findTileAt(hitBoxes[0][cellKindIndex[anchor8]], hitBoxes[1][cellKindIndex[anchor8]], anchor10);
                    // Cycles the walk frame through 0..3.
                    unitParams[1][anchor8] = (byte)(++unitParams[1][anchor8] & 3);
                    if (anchor11 != -1 && itemY[anchor8] != anchor11) {
                      // Wraps the path index at the path's end. A path whose first entry is -1 is
                      // cleared instead, which stops the unit.
                      int anchor14 = cellFlags[anchor8] + 1;
                      if (anchor14 == entityData[anchor8].length) {
                        anchor14 = 0;
                        if (entityData[anchor8][anchor14] == -1) {
                          unitParams[1][anchor8] = 1;
                          entityData[anchor8] = null;
                          // On level 11 a unit that finishes its path turns to face the opposite
                          // direction, (d+2)&3, and frameCounter counts these arrivals down.
                          if (levelIndex == 11) {
                            animFrames[anchor8] = 4;
                            unitParams[3][anchor8] = (byte)(unitParams[0][anchor8] + 2 & 3);
                            frameCounter--;
                          }
                          // The continue skips the end-of-loop checks, so unitParams[8] is not
                          // reset for this entity on this pass.
                          continue;
                        }
                      }
                      // The tile the path expects next; arriving anywhere else is treated as
                      // straying from the path.
                      int anchor13 = itemY[anchor8] + entityData[anchor8][anchor14];
                      if (anchor11 == anchor13) {
                        int anchor12 = 0;
                        // A tile costs more than 1 only when its low six bits exceed 1. Such a
                        // tile blocks unless it is flagged as occupied with an empty low byte. Two
                        // alive units where the occupant is kind 1 lock onto each other in state
                        // 1.
                        if ((tileFlags[anchor11] & 0x3f) > 1)
                          if ((tileFlags[anchor11] & 4) == 4) {
                            if ((occupants[anchor11] & 0xff) != 255) {
                              int anchor15 = occupants[anchor11] & 0xff;
                              if (animFrames[anchor15] < 128 && entityKind[cellKindIndex[anchor15]] == 1) {
                                animFrames[anchor8] = 1;
                                unitParams[9][anchor8] = (byte)anchor15;
                                animFrames[anchor15] = 1;
                                unitParams[9][anchor15] = (byte)anchor8;
                              }
                              anchor12 = 1;
                            } else
                              anchor12 = 0;
                          } else
                            anchor12 = 1;
                        markAdjacent(anchor11);
                        if (anchor12 != 0) {
                          // A blocked step is undone by shifting back by the same amount and
                          // resetting the frame.
                          shiftPosition(hitBoxes, -basePositions[0][entityKind[cellKindIndex[anchor8]]], -basePositions[1][entityKind[cellKindIndex[anchor8]]], anchor10, cellKindIndex[anchor8]);
                          unitParams[1][anchor8] = 1;
                        } else {
                          // Vacates the old tile: with nothing underneath the tile is freed,
                          // otherwise only the low byte is cleared so the entity below stays.
                          if ((occupants[itemY[anchor8]] & 0xff00) == 65280) {
                            tileFlags[itemY[anchor8]] &= 0xfffffffb;
                            occupants[itemY[anchor8]] = -1;
                          } else
                            occupants[itemY[anchor8]] |= 0xff;

                          itemY[anchor8] = (short)anchor11;
                          // Occupies the new tile, keeping any high byte already there, or marks a
                          // fresh tile with 0xff underneath.
                          if ((tileFlags[itemY[anchor8]] & 4) == 4) {
                            occupants[itemY[anchor8]] &= -256;
                            occupants[itemY[anchor8]] |= (short)anchor8;
                          } else {
                            tileFlags[itemY[anchor8]] |= 4;
                            occupants[itemY[anchor8]] = (short)((short)anchor8 | 0xff00);
                          }
                          cellFlags[anchor8]++;
                          if (cellFlags[anchor8] == entityData[anchor8].length)
                            cellFlags[anchor8] = 0;

                        }
                      } else {
                        // Off-path arrival: undoes the step and re-aims at the expected tile.
                        shiftPosition(hitBoxes, -basePositions[0][entityKind[cellKindIndex[anchor8]]], -basePositions[1][entityKind[cellKindIndex[anchor8]]], anchor10, cellKindIndex[anchor8]);
                        int anchor12 = cellCoords[0][anchor13] - cellCoords[0][itemY[anchor8]];
                        // Direction from the screen deltas: dy>=0 gives 3 for dx>=0 and 0
                        // otherwise, while dy<0 gives 2 or 1. For example, dx=5 and dy=-3 give
                        // direction 2.
                        anchor12 = (cellCoords[1][anchor13] - cellCoords[1][itemY[anchor8]] >= 0 ? anchor12 >= 0 ? 3 : 0 : anchor12 >= 0 ? 2 : 1);
                        unitParams[0][anchor8] = (byte)anchor12;
                        unitParams[1][anchor8] = 1;
                      }
                    }
                  }
                break;
                case 1: //preparing to attack
                  // Neighbour offsets depend on row parity because rows are staggered.
                  int anchor11 = itemY[anchor8] + neighborOffsets[itemY[anchor8] / mapWidth & 1][unitParams[0][anchor8]];
                  if ((tileFlags[anchor11] & 4) == 4) {
                    if ((occupants[anchor11] & 0xff) != 255) {
                      effectActive = true;
                      // Combat is resolved only against the entity this unit locked onto, but any
                      // occupant still counts as an alert.
                      if (unitParams[9][anchor8] == (occupants[anchor11] & 0xff))
                        updateCombat(anchor8);
                      lastAlert[anchor3] = (byte)anchor8;
                      anchor3++;
                    }
                    break;
                  }
                  // With nothing left in front, the unit either steers (state 8) or goes back to
                  // moving and drops its target.
                  if (unitParams[7][anchor8] > 0) animFrames[anchor8] = 8;
                  else {
                    animFrames[anchor8] = 0;
                    unitParams[9][anchor8] = -1;
                  }
                  unitParams[1][anchor8] = 1;
                break;
                case 4: //turning
                  // Turns one step per tick through advanceDirection until the direction matches
                  // the target in row 3.
                  if (unitParams[0][anchor8] != unitParams[3][anchor8]) {
                    advanceDirection(anchor8);
                    break;
                  }
                  // On level 11, once frameCounter has reached zero, an extra beginMove with true
                  // is issued before the usual one.
                  if (levelIndex == 11 && frameCounter == 0) {
                    animFrames[anchor8] = 0;
                    beginMove(anchor8, itemY[anchor8], true);
                  }
                  animFrames[anchor8] = (short) unitParams[5][anchor8];
                  beginMove(anchor8, itemY[anchor8], false);
                  break;
                case 8:
                  steerToward(anchor8);
                  break;
                case 16:
                  if (unitParams[6][anchor8] > 0) {
                    unitParams[6][anchor8]--;
                  } else if (unitHealth[anchor8] <= 0) {
                    animFrames[anchor8] = 128;
                    // Death frames start at 2 for saved directions 0 and 3 and at 3 otherwise.
                    unitParams[1][anchor8] = unitParams[3][anchor8] == 0 || unitParams[3][anchor8] == 3 ? (byte) 2 : (byte) 3;
                  } else {
                    unitParams[0][anchor8] = unitParams[3][anchor8];
                    unitParams[1][anchor8] = unitParams[4][anchor8];
                    animFrames[anchor8] = (short) unitParams[5][anchor8];

                    // Kinds 2, 4, 5 and 6 start a beginMove with true when health has fallen to
                    // attackRange[0] or below and their target is the player.
                    if (unitHealth[anchor8] <= attackRange[0] && unitParams[9][anchor8] == playerIndex) {
                      switch (entityKind[cellKindIndex[anchor8]]) {
                        case 2: case 4: case 5: case 6:
                          unitParams[1][anchor8] = 1;
                          animFrames[anchor8] = 0;
                          beginMove(anchor8, itemY[anchor8], true);
                          break;
                        default:
                      }
                    }
                  }

                  lastAlert[anchor3] = (byte)anchor8;
                  anchor3++;
                break;
                case 128: //death
                  // Same two-frame death step as kind 0, but the unit dies once the frame passes
                  // 5.
                  unitParams[1][anchor8] += 2;
                  if (unitParams[1][anchor8] > 5) {
                    unitParams[1][anchor8] -= 2;
                    animFrames[anchor8] = 256;
                    occupants[itemY[anchor8]] = (short) ((occupants[itemY[anchor8]] << 8) | 0xff);
                    switch (entityKind[cellKindIndex[anchor8]]) {
                      case 2: case 4: case 5: case 6:
                        delayTicks = 5;
                        flash = -1;
                        gameState = 18;
                    }
                    // A death on level 5 loads the next level file: levelIndex becomes 6 and
                    // "l6.pd" is read.
                    if (levelIndex == 5) loadTileStates("l" + (++levelIndex) + ".pd");
                    break;
                  }
                  break;
              }
              break;

            case 7:
              switch (animFrames[anchor8]) {
                case 1: //preparing to attack
                  int anchor11 = -1;
                  // Checks the four neighbours and stops at the first occupied one. If none is
                  // occupied, the state stays 1.
                  for (int anchor12 = 0; anchor12 < 4; anchor12++) {
                    anchor11 = itemY[anchor8] + neighborOffsets[itemY[anchor8] / mapWidth & 1][anchor12];
                    if ((tileFlags[anchor11] & 4) == 4) {
                      if (animFrames[occupants[anchor11] & 0xff] == 1)  {
                        lastAlert[anchor3] = (byte)anchor8;
                        anchor3++;
                      }
                      else animFrames[anchor8] = 0;
                      break;
                    }
                  }
                  if (anchor11 == -1) animFrames[anchor8] = 0;
                break;
                case 16:
                  if (unitParams[6][anchor8] > 0) {
                    unitParams[6][anchor8]--;
                  } else if (unitHealth[anchor8] <= 0) {
                    animFrames[anchor8] = 128;
                    // Kind 7 uses death frames 10 and 11 instead of 2 and 3.
                    unitParams[1][anchor8] = unitParams[3][anchor8] == 0 || unitParams[3][anchor8] == 3 ? (byte) 10 : (byte) 11;
                  } else {
                    animFrames[anchor8] = (short) unitParams[5][anchor8];
                    if (unitHealth[anchor8] <= attackRange[0]) {
                      animFrames[anchor8] = 0;
                      beginMove(anchor8, itemY[anchor8], true);
                    }
                  }

                  lastAlert[anchor3] = (byte)anchor8;
                  anchor3++;
                break;
                case 4: //turning
                  if (unitParams[0][anchor8] != unitParams[3][anchor8]) {
                    advanceDirection(anchor8);
                    break;
                  }
                  // On level 10 a kind-7 unit that finishes turning enters state 32 instead of
                  // moving.
                  if (levelIndex == 10) {
                    animFrames[anchor8] = 32;
                    break;
                  }
                  animFrames[anchor8] = 0;
                  beginMove(anchor8, itemY[anchor8], false);
                break;
                case 32:
                  // Jumps to frame 4, then advances one frame per tick. After frame 7 it records
                  // 32 in row 5 and starts dying at frame 10.
                  if (unitParams[1][anchor8] < 4)  {
                    unitParams[1][anchor8] = 4;
                    break;
                  }
                  unitParams[1][anchor8]++;
                  if (unitParams[1][anchor8] > 7) {
                    unitParams[5][anchor8] = (byte)animFrames[anchor8];
                    animFrames[anchor8] = 128;
                    unitParams[1][anchor8] = 10;
                  }
                break;
                case 128: //death
                  unitParams[1][anchor8] += 2;
                  if (unitParams[1][anchor8] > 13) {
                    unitParams[1][anchor8] -= 2;
                    animFrames[anchor8] = 256;
                    occupants[itemY[anchor8]] = (short) ((occupants[itemY[anchor8]] << 8) | 0xff);
                    // Row 5 tells a death that came through state 32 apart from other deaths; only
                    // the others set gameState 18.
                    if (unitParams[5][anchor8] != 32) {
                      delayTicks = 5;
                      flash = -1;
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
          if (animFrames[anchor8] < 128 && unitParams[7][anchor8] > 0 && unitParams[8][anchor8] == 0) {
            unitParams[1][anchor8] = 1;
            if (animFrames[anchor8] != 64) animFrames[anchor8] = 0;
          }
          unitParams[8][anchor8] = 0;
        }

        // effectActive may have been set by a unit that recorded an alert; it stays set only if at
        // least one slot from 1 on was filled.
        if (effectActive) {
          if (anchor3 > 1) lastAlert[0] = (byte)playerIndex;
          else effectActive = false;
        }

      } catch (Exception anchor9) { anchor9.printStackTrace(); }
    }


  /**
   * Relies on lastTouched from moveSelection. Free tiles, tiles flagged with no occupant and dead
   * entities are skipped.
   */
  private static final void attackNearby() {
    int anchor2 = 0;
    int anchor3 = 0;

    for (int anchor4 = 0; anchor4 < lastTouched.length; anchor4++) {

      if (lastTouched[anchor4] < 0) continue;
      // Skips the player's own tile, which is the centre entry of the ring.
      if (anchorIndex == lastTouched[anchor4]) continue;
      if ((tileFlags[lastTouched[anchor4]] & 4) == 4) {
        int anchor5 = occupants[lastTouched[anchor4]] & 0xff;
        if (anchor5 == 255 ||  animFrames[anchor5] >= 128) continue;
        switch (entityKind[cellKindIndex[anchor5]]) {
          default: considerMove(anchor5, lastTouched[anchor4], entityKind[cellKindIndex[anchor5]]);
          break;
          // An idle kind-1 entity switches to steering. Every other kind is handed to considerMove
          // with its tile and kind.
          case 1: if (animFrames[anchor5] == 0) animFrames[anchor5] = 8;
          break;
        }
        continue;
      }
    }
  }

  /**
   * A nonzero arg tries one step in the facing direction; zero only sets the standing phase.
   */
  private static final void moveSelection(int arg) {
    int anchor3 = 0;
    int anchor5 = 0;
    int anchor6 = -1; //target tile index
    short anchor7 = anchorPos[0][0];
    short anchor8 = anchorPos[1][0];
    int anchor9 = 0;
    int anchor10 = 0; //cost of the target tile

    int anchor11 = 0; //move blocked

    int anchor12 = 0;
    byte anchor13 = -1; //kind found on the target tile

    if (arg != 0) {

      // Moves first and tests afterwards; every blocked case below shifts back by the same step.
      shiftPosition(anchorPos, basePositions[0][0], basePositions[1][0], facing, 0);
      anchor6 = findTileAt(anchorPos[0][0], anchorPos[1][0], facing);
      // No tile at the new position gives cost 1, which blocks the step. Staying on the same tile
      // keeps cost 0 and lets the step through.
      if (anchor6 == -1) anchor10 = 1;
      else if (anchorIndex != anchor6) {
        anchor10 = (tileFlags[anchor6] & 0x3f) >> 1;
        if ((tileFlags[anchor6] & 4) == 4) {
          // An occupied tile keeps its cost and reports the occupant's kind. A flag with no
          // occupant counts as free.
          if ((occupants[anchor6] & 0xff) != 255) anchor13 = entityKind[cellKindIndex[occupants[anchor6] & 0xff]];
          else {
            anchor10 = 0;
            anchor13 = -1;
          }
        }
        else  if ((tileFlags[anchor6] & 2) == 2) {
          // On item tiles, kinds 38 and 39 are removed and the tile becomes walkable.
          anchor13 = entityKind[occupants[anchor6] & 0xff];
          if (anchor13 == 38 || anchor13 == 39) {
            removeItem(anchor6, anchor13);
            anchor10 = 0;
          }
        }
      }

      // Cost 17 is walkable: flag values 34 or 35 give (x&0x3f)>>1 = 17.
      if (anchor10 > 0 && anchor10 != 17) {
        shiftPosition(anchorPos, -basePositions[0][0], -basePositions[1][0], facing, 0);
        anchor11 = 1;

        // Reads as (facing 2..4 and kind 12) or kind 17, so kind 17 takes this branch for any
        // facing.
        if (facing > 1 && facing < 5 && anchor13 == 12 || anchor13 == 17) {

            // Applies only when the target is the direct neighbour in direction facing>>1 and bit
            // 256 of the occupant word is clear. The player then enters state 2 with facing 8, and
            // the facing is kept in moveMode.
            if (anchorIndex + neighborOffsets[anchorIndex / mapWidth & 1][facing >> 1] == anchor6) {
              if ((occupants[anchor6] & 256) == 0)
              {
                moveMode = facing;
                facing = 8;
                attackPhase = (byte)(anchor13 == 12 ? 1 : 0);
                animFrames[playerIndex] = 2;
              }
            else attackPhase = 1;
          }
          } else {
          attackPhase = 1;
          if ((tileFlags[anchor6] & 4) == 4 && anchor13 != -1) {
            if (animFrames[occupants[anchor6] & 0xff] < 128)
              considerMove(occupants[anchor6] & 0xff, anchor6, anchor13);
          }
        }
      }

      if (anchor11 == 0) {
      // Centres the camera on the player, then clamps it to doorBox as left, top, right, bottom.
      // With screenWidth 240, x 100 and left 0, the camera x of -20 becomes 0.
      cameraPos[0][0] = (short)(anchorPos[0][0] - (screenWidth >> 1));
      cameraPos[1][0] = (short)(anchorPos[1][0] - (screenHeight >> 1));

      if (cameraPos[0][0] < doorBox[0])
        cameraPos[0][0] = doorBox[0];
      else if (cameraPos[0][0] + screenWidth > doorBox[2])
        cameraPos[0][0] = (short)(doorBox[2] - screenWidth);

      if (cameraPos[1][0] < doorBox[1])
        cameraPos[1][0] = doorBox[1];
      else if (cameraPos[1][0] + screenHeight > doorBox[3])
        cameraPos[1][0] = (short)(doorBox[3] - screenHeight);

      int anchor3a = anchorPos[0][0] - cameraPos[0][0];
      int anchor4 = anchorPos[1][0] - cameraPos[1][0];
      // Undoes the step on anchorPos when a 16x32 box at the player's screen offset is not inside
      // buttonBox. The tile bookkeeping below still proceeds.
      if (!isRectInside(buttonBox, anchor3a, anchor4, 16, 32))
        shiftPosition(anchorPos, -basePositions[0][0], -basePositions[1][0], facing, 0);

      cursorPos[0] = (short)(cameraPos[0][0] - 52);
      cursorPos[1] = (short)(cameraPos[1][0] - 14);

      // Same vacate/occupy pattern as the units use; -1 marks that the player has no tile yet.
      if (anchorIndex != -1) {
        if ((occupants[anchorIndex] & 0xff00) == 65280) {
          tileFlags[anchorIndex] &= 0xfffffffb;
          occupants[anchorIndex] = -1;
        }
        else occupants[anchorIndex] |= 0xff;
      }

      anchorIndex = (short)anchor6;
      frontRow = (byte)(anchorIndex / mapWidth);
      if ((tileFlags[anchorIndex] & 4) == 4) {
        occupants[anchorIndex] &= -256;
        occupants[anchorIndex] |= (short)playerIndex;
      } else {
        tileFlags[anchorIndex] |= 4;
        occupants[anchorIndex] = (short)((short)playerIndex | 0xff00);
      }

      hitBoxes[0][cellKindIndex[playerIndex]] = anchorPos[0][0];
      hitBoxes[1][cellKindIndex[playerIndex]] = anchorPos[1][0];
      itemY[playerIndex] = anchorIndex;
      // The walk phase cycles through 0..3.
      attackPhase = (byte)(++attackPhase & 3);

    // Builds the ring column by column from the tile to the left. For example, with mapWidth 64
    // and tile 130 the ring is 65, 129, 193, 66, 130, 194, 67, 131, 195.
    lastTouched[1] = (short) (anchorIndex - 1);
    lastTouched[0] = (short) (lastTouched[1] - mapWidth);
    lastTouched[2] = (short) (lastTouched[1] + mapWidth);
    lastTouched[3] = (short) (lastTouched[0] + 1);
    lastTouched[4] = (short) (lastTouched[1] + 1);
    lastTouched[5] = (short) (lastTouched[2] + 1);
    lastTouched[6] = (short) (lastTouched[0] + 2);
    lastTouched[7] = (short) (lastTouched[1] + 2);
    lastTouched[8] = (short) (lastTouched[2] + 2);

      }
    } else attackPhase = 1;

    // Copies the player's facing and phase into its entity rows so updateUnits2 sees them.
    unitParams[0][playerIndex] = facing;
    unitParams[1][playerIndex] = attackPhase;
    unitParams[3][playerIndex] = facing;

    // Reaching tile 4107 on level 12 sets gameState 18 with flash 1.
    if (levelIndex == 12 && anchorIndex == 4107) {
      delayTicks = 5;
      flash = (byte)1;
      gameState = 18;
    }
  }
}

/*
 * A full-screen canvas whose static state models a grid of tiles where odd rows are shifted, the
 * actors standing on it, and a dialog box. chooseMove maps a command and storyStage to a dialogId
 * and queues it through addTarget. beginRoute then builds a hidden copy of that text and sets
 * menuSel 1 so that updatePhase grows dialogBox. advanceRoute reveals the text one byte per call
 * and sets gameMode 14 at the end; with menuSel 2, updatePhase shrinks the box, calls
 * advanceScript and sets gameMode 2. advanceActors and steerActor move actors from cell to cell,
 * keeping tileFlags bits 16 and 4 in step with tileOccupant, while turnActor and planActor handle
 * facing.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

public final class PrisonCanvas extends FullCanvas implements Runnable
{
	private static final int		MODEFX_HIT			= 1;
	private static final int		MODEFX_SLOWMELT		= 2;
	private static final int		MOVEMODE_BACK		= 0;
	private static final int		MOVEMODE_SEEK		= 64;
	private static final int		MOVEMODE_TURN		= 4;
	/**
	 * Per-cell flag bits as used here: 2 marks a pellet, 4 a cell claimed by a steering actor, 16
	 * a cell holding an animated actor, 64 a cell that makes flagNearbyTiles act, and 128 a mark
	 * carried by actors moving in odd directions. spawnPellet only uses a cell whose byte is
	 * exactly 1.
	 */
	private static byte[]			tileFlags;
	private static byte[]			cellData;
	private static short[][]		tileCoords;
	private static short			columns;
	private static short			rows;
	private static short			tileCount;
	private static byte				storyStage;
	private static byte[][]			tileGroups;
	/**
	 * Parallel to objectKind: entry k of both describes one sprite, and appendTile grows them
	 * together.
	 */
	private static short[][]		spriteCoords;
	/**
	 * -1 means empty. steerActor writes actor | 0xff00 when it claims a free cell, so a high byte
	 * of 0xff marks its own claim. spawnPellet stores the index of the objectKind entry it adds.
	 */
	private static short[]			tileOccupant;
	private static Vector			bonusTiles;
	private static byte[]			objectKind;
	private static byte				dotCount;
	private static short[]			actorPathIdx;
	private static short[]			actorTarget;
	/**
	 * Rows per actor: 0 is the heading 0..3, 1 a step counter that steerActor wraps to 0..3, 3 the
	 * heading turnActor turns toward, 5 the mode saved before a turn, and 7 the value steerActor
	 * checks to choose between mode 1 and beginRoute.
	 */
	private static byte[][]			actorState;
	/**
	 * Holds MOVEMODE_BACK, MOVEMODE_SEEK, MOVEMODE_TURN or 1; beginRoute and planActor act only on
	 * the first two.
	 */
	private static short[]			actorMode;
	/**
	 * Indexed by row parity, then direction 0..3, giving the offset from a cell to its neighbour.
	 */
	private static byte[][]			neighborOffsets;
	private static byte[]			combatRound;
	private static byte[]			actorEnergy;
	private static byte[][]			jumpTable;
	private static byte[]			maxEnergy;
	private static byte[]			healthBarUnits;
	private static Vector			targets;
	private static short[]			cellType;
	private static short[]			actorOffsetX;
	private static short[]			actorTile;
	private static byte[]			actorFlags;
	private static byte[][]			animPhases;
	private static short			actorCount;
	private static short			focusCell;
	private static short			activeActor;
	private static short			anchorCell;
	private static short			effectTimer;
	private static byte				effectMode;
	private static int				stepCounter;
	private static short[][][]		frameTables;
	private static byte				animPhase;
	private static boolean			showHealthBars;
	/**
	 * Row 0 is width and row 1 height; column 1 is the current size, column 3 the step per call,
	 * and column 0 of row 1 the full height.
	 */
	private static byte[][]			dialogBox;
	private static byte[][][]		dialogTexts;
	/**
	 * Same shape as dialogTexts[dialogId]; a -1 byte marks where the revealed text stops.
	 */
	private static byte[][]			revealedDialog;
	private static byte[]			dialogWidths;
	private static byte				dialogId;
	private static byte				revealColumn;
	private static byte				revealRow;
	private static byte				dialogScroll;
	private static byte				dialogRows;
	private static short			scoreValue;
	private static int				stageCounter;
	private static int				gameMode;
	private static byte				menuSel;
	private static byte				transitionState;
	private static byte				transitionFlag;
	/**
	 * advanceActors uses randomSeeds[2] - randomSeeds[1] as the amount each animation delay drops
	 * per call.
	 */
	private static int[]			randomSeeds;
	
	/**
	 * Queues the dialogId for cmd through addTarget and returns true only if that succeeds. The
	 * exception is cmd 1, which sets dialogId 2 and returns true without queueing.
	 */
	private static final boolean chooseMove( int cmd )
	{
		boolean found = false;
		dialogId = -1;
		if ( cmd == 1 )
		{
			dialogId = 2;
			found = true;
		}
		else
		{
			// At or below combatRound[0] energy, these commands try dialogId 20 first; the level
			// table runs only if that cannot be queued.
			if ( actorEnergy[anchorCell] <= combatRound[0] )
			{
				switch ( cmd )
				{
				case 2:
				case 5:
					if ( storyStage != 8 )
					{
						dialogId = 20;
						found = true;
					}
					break;
				
				case 4:
				case 6:
				case 7:
					dialogId = 20;
					found = true;
					break;
				}
				if ( found )
				{
					// On success the speaking actor's actorState[7] is zeroed; steerActor reads
					// that row to choose between mode 1 and a dialog.
					if ( addTarget( dialogId ) )
					{
						actorState[7][anchorCell] = 0;
						return true;
					}
					found = false;
				}
			}
			switch ( storyStage )
			{
			// Stage 0 gives dialogId 0 for every command.
			case 0:
				dialogId = 0;
				break;
			
			case 1:
				switch ( cmd )
				{
				case 5:
					dialogId = 1;
					break;
				
				case 7:
					dialogId = 3;
					break;
				}
				
				break;
			
			case 2:
				switch ( cmd )
				{
				case 4:
					dialogId = 4;
					break;
				
				case 7:
					dialogId = 3;
					break;
				}
				
				break;
			
			case 3:
				switch ( cmd )
				{
				case 4:
					dialogId = 5;
					break;
				
				case 6:
					dialogId = 6;
					break;
				}
				
				break;
			
			case 4:
				switch ( cmd )
				{
				case 3:
					dialogId = 8;
					break;
				
				case 6:
					dialogId = 7;
					break;
				}
				
				break;
			
			case 6:
				if ( cmd == 6 )
					dialogId = 9;
				break;
			
			case 7:
				if ( cmd == 4 )
					dialogId = 10;
				break;
			
			case 8:
				switch ( cmd )
				{
				case 2:
				case 5:
					// A queued 17 leaves dialogId at -1. Otherwise a queued 15 or 16 gives 17.
					// With neither 13 nor 14 queued, one of them is picked by the parity of the
					// current second. A queued 13 or 14 at low energy gives 15 or 16 and also
					// queues 20.
					if ( indexOfTarget( 17 ) == -1 )
					{
						if ( indexOfTarget( 15 ) == -1 && indexOfTarget( 16 ) == -1 )
						{
							if ( indexOfTarget( 13 ) == -1 && indexOfTarget( 14 ) == -1 )
							{
								dialogId = (byte) ( 13 + ( ( System.currentTimeMillis() / 1000 ) & 1 ) );
							}
							else if ( actorEnergy[anchorCell] <= combatRound[0] )
							{
								dialogId = (byte) ( 15 + ( ( System.currentTimeMillis() / 1000 ) & 1 ) );
								addTarget( (byte) 20 );
							}
							else
							{
								// Above the energy threshold the queued 13 or 14 is removed before
								// a new one is picked, so the pair entry is replaced rather than
								// added to.
								if ( indexOfTarget( 13 ) != -1 )
									removeTarget( 13 );
								else
									removeTarget( 14 );
								dialogId = (byte) ( 13 + ( ( System.currentTimeMillis() / 1000 ) & 1 ) );
							}
						}
						else
						{
							dialogId = 17;
						}
					}
					break;
				
				case 4:
					// scoreValue 0 gives 11, 1 to 149 gives 12, and 150 or more gives 18.
					if ( scoreValue == 0 )
						dialogId = 11;
					else if ( scoreValue < 150 )
						dialogId = 12;
					else
						dialogId = 18;
					break;
				}
				
				break;
			
			case 9:
				if ( cmd == 7 )
					dialogId = 19;
				break;
			
			case 10:
				if ( cmd == 0 )
					dialogId = 21;
				break;
			
			case 11:
				// stageCounter 0 gives 23 whatever the command.
				if ( stageCounter == 0 )
				{
					dialogId = 23;
				}
				else
				{
					switch ( cmd )
					{
					case 2:
					case 4:
					case 5:
					case 6:
						dialogId = 22;
						break;
					}
				}
				break;
			
			case 12:
				// Stage 12 queues nothing and returns false, so beginRoute stops there.
				return false;
			}
			// Levels or commands with no entry arrive here with dialogId still -1.
			if ( addTarget( dialogId ) )
				found = true;
		}
		return found;
	}
	
	/**
	 * Starts the dialog of an actor in mode BACK or SEEK, skipping the current anchor unless rush
	 * is set. anchorCell is set before chooseMove because chooseMove reads
	 * actorEnergy[anchorCell].
	 */
	private static final void beginRoute( int actor, int dest, boolean rush )
	{
		int i = 0;
		if ( actorMode[actor] != MOVEMODE_BACK && actorMode[actor] != MOVEMODE_SEEK )
		{
			return;
		}
		if ( anchorCell == actor && !rush )
		{
			return;
		}
		anchorCell = (short) actor;
		if ( !chooseMove( objectKind[actorPathIdx[actor]] ) )
			return;
		// Each row keeps its first byte and gets -1 at index 1, so the text starts hidden and
		// advanceRoute reveals it from column 1.
		revealedDialog = new byte[dialogTexts[dialogId].length][];
		for ( i = 0; i < revealedDialog.length; i++ )
		{
			revealedDialog[i] = new byte[dialogTexts[dialogId][i].length];
			revealedDialog[i][0] = dialogTexts[dialogId][i][0];
			revealedDialog[i][1] = -1;
		}
		animPhase = 1;
		// This resets the active actor, which need not be the actor passed in.
		actorMode[activeActor] = (byte) MOVEMODE_BACK;
		revealColumn = (byte) 1;
		revealRow = (byte) 0;
		dialogScroll = (byte) 0;
		transitionFlag = (byte) 1;
		// menuSel 1 makes updatePhase grow dialogBox until it reaches full size.
		menuSel = (byte) 1;
		gameMode = 10;
		stepCounter = 0;
	}
	
	/**
	 * Without skip, each call copies one byte of dialogTexts into revealedDialog and moves the -1
	 * end marker one place right. At the end of the last row it sets gameMode 14 instead. With
	 * skip, it copies everything from the current row on at once.
	 */
	private static final void advanceRoute( boolean skip )
	{
		if ( !skip )
		{
			// Example: a row of length 4 reveals columns 1, 2 and 3 over three calls; the fourth
			// call finds revealColumn 4 equal to the length and moves to the next row.
			if ( revealColumn == revealedDialog[revealRow].length )
			{
				if ( revealRow + 1 == revealedDialog.length )
				{
					gameMode = 14;
					return;
				}
				revealColumn = (byte) 1;
				if ( revealRow + 1 < revealedDialog.length )
				{
					revealRow++;
					// Scrolls the window of dialogRows rows so the current row stays in view.
					if ( revealRow == dialogScroll + dialogRows )
						dialogScroll++;
				}
			}
			revealedDialog[revealRow][revealColumn] = dialogTexts[dialogId][revealRow][revealColumn];
			revealColumn++;
			if ( revealColumn < revealedDialog[revealRow].length )
				revealedDialog[revealRow][revealColumn] = -1;
		}
		else
		{
			for ( int i = revealRow; i < revealedDialog.length; i++ )
			{
				for ( int j = 0; j < revealedDialog[i].length; j++ )
					revealedDialog[i][j] = dialogTexts[dialogId][i][j];
			}
			
			// Shows the last rows: 7 rows with dialogRows 4 gives dialogScroll 3.
			if ( revealedDialog.length > dialogRows )
				dialogScroll = (byte) ( revealedDialog.length - dialogRows );
			gameMode = 14;
		}
	}
	
	/**
	 * Animates dialogBox one step per call: menuSel 1 opens it and menuSel 2 closes it.
	 * transitionState is cleared first, so it is 1 only on the call that finishes.
	 */
	private static final void updatePhase()
	{
		byte age = 0;
		if ( transitionState > 0 )
		{
			transitionState = (byte) 0;
		}
		if ( menuSel == 1 )
		{
			// Both sizes grow by their step and are clamped, with age counting the clamped sides.
			// Example: width 0 with step 8 and target 20 goes to 8, then 16, then 24, which is
			// clamped to 20.
			dialogBox[0][1] += dialogBox[0][3];
			dialogBox[1][1] += dialogBox[1][3];
			
			if ( dialogBox[1][1] >= dialogBox[1][0] )
			{
				dialogBox[1][1] = dialogBox[1][0];
				age++;
			}
			if ( dialogBox[0][1] >= dialogWidths[dialogId] )
			{
				dialogBox[0][1] = dialogWidths[dialogId];
				age++;
			}
			if ( age == 2 )
				transitionState = (byte) 1;
			if ( transitionState > 0 )
			{
				menuSel = (byte) 0;
				gameMode = 26;
			}
		}
		else if ( menuSel == 2 )
		{
			// Closing first shrinks the larger side down to the smaller one, then shrinks both
			// together to 0.
			if ( dialogBox[0][1] != dialogBox[1][1] )
			{
				if ( dialogBox[0][1] > dialogBox[1][1] )
				{
					dialogBox[0][1] -= dialogBox[0][3];
					if ( dialogBox[0][1] < dialogBox[1][1] )
						dialogBox[0][1] = dialogBox[1][1];
				}
				else if ( dialogBox[0][1] < dialogBox[1][1] )
				{
					dialogBox[1][1] -= dialogBox[1][3];
					if ( dialogBox[1][1] < dialogBox[0][1] )
						dialogBox[1][1] = dialogBox[0][1];
				}
			}
			else
			{
				dialogBox[0][1] -= dialogBox[0][3];
				dialogBox[1][1] -= dialogBox[1][3];
				if ( dialogBox[1][1] <= 0 )
				{
					dialogBox[1][1] = 0;
					age++;
				}
				if ( dialogBox[0][1] <= 0 )
				{
					dialogBox[0][1] = 0;
					age++;
				}
				if ( age == 2 )
				{
					transitionState = (byte) 1;
				}
			}
			if ( transitionState > 0 )
			{
				// Only after the box has fully closed does advanceScript run for the dialog, and
				// control returns to gameMode 2.
				advanceScript( dialogId );
				transitionFlag = (byte) 0;
				menuSel = (byte) 0;
				gameMode = 2;
			}
		}
	}
	
	/**
	 * For a cell with flag 64, claims the actor on the first neighbouring cell, in this fixed
	 * order, that claimTile accepts, then stops; at most one actor is started per call.
	 */
	private static final void flagNearbyTiles( int cell )
	{
		if ( ( tileFlags[cell] & 64 ) != 64 )
			return;
		if ( claimTile( cell - ( columns << 1 ) ) )
			return;
		if ( claimTile( cell - ( columns << 1 ) - 1 ) )
			return;
		// odd rows are shifted by one cell
		int n = cell - ( columns * 3 );
		// Example: with columns 10 and cell 35, row 3 is odd, so n is 35 - 30 + 1 = 6.
		if ( ( ( cell / columns ) & 1 ) == 1 )
			n++;
		if ( claimTile( n ) )
			return;
		if ( claimTile( cell + ( columns << 1 ) ) )
			return;
		if ( claimTile( cell - 1 ) )
			return;
		n = ( cell + columns ) - 1;
		if ( ( ( cell / columns ) & 1 ) == 1 )
			n++;
		if ( claimTile( n ) )
			return;
		if ( claimTile( cell + 1 ) )
			return;
		if ( claimTile( cell - ( columns << 1 ) ) )
			return;
		if ( claimTile( cell - 1 ) )
			return;
		if ( claimTile( cell + ( columns << 1 ) ) )
			return;
		n = cell - columns;
		if ( ( ( cell / columns ) & 1 ) == 1 )
			n++;
		if ( claimTile( n ) )
			return;
		if ( claimTile( cell - ( columns << 1 ) ) )
			return;
		n = cell - ( columns + 1 );
		if ( ( ( cell / columns ) & 1 ) == 1 )
			n++;
		if ( claimTile( n ) )
			return;
		if ( claimTile( cell + 1 ) )
			return;
		n = cell + columns;
		if ( ( ( cell / columns ) & 1 ) == 1 )
			n++;
		if ( claimTile( n ) )
			return;
		n = cell - columns;
		if ( ( ( cell / columns ) & 1 ) == 1 )
			n++;
		if ( claimTile( n ) )
			return;
	}
	
	/**
	 * The low byte of tileOccupant is the actor index. It claims only an occupied tile (flag 16)
	 * whose actor flags are all zero, and sets them to 8, which is mode 1, step 0, delay 0.
	 */
	private static final boolean claimTile( int cell )
	{
		int j = tileOccupant[cell] & 255;
		if ( ( tileFlags[cell] & 16 ) == 16 && actorFlags[j] == 0 )
		{
			actorFlags[j] = (byte) 8;
			return true;
		}
		return false;
	}
	
	/**
	 * Steps each actor in mode 1 or 2 along animPhases[dir], the cell offsets from
	 * actorOffsetX[i]. Mode 1 extends one step per call and mode 2 retracts to step 0. While a
	 * delay is nonzero, the actor only counts it down, by rate per call.
	 */
	private static final void advanceActors()
	{
		int j = 0;
		int dir = 0;
		int rate = randomSeeds[2] - randomSeeds[1];
		for ( int i = 0; i < actorCount; i++ )
		{
			// bits 0-2: step, bits 3-4: mode, bits 5-7: delay
			int animMode = ( actorFlags[i] >> 3 ) & 3;
			if ( animMode > 0 && animMode < 3 )
			{
				int animFrame = ( actorFlags[i] >> 5 ) & 7;
				int moveStep = actorFlags[i] & 7;
				// Object kinds 0 to 5 use phase table 0, kind 6 uses 1, kinds 7 and 8 use 2, and
				// kinds 9 and 10 use 3 and 4.
				if ( animFrame == 0 )
				{
					switch ( objectKind[cellType[tileOccupant[actorTile[i]]]] )
					{
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						dir = 0;
						break;
					
					case 6:
						dir = 1;
						break;
					
					case 7:
					case 8:
						dir = 2;
						break;
					
					case 9:
					case 10:
						dir = objectKind[cellType[tileOccupant[actorTile[i]]]] - 6;
						break;
					}
					switch ( animMode )
					{
					case 1:
						moveStep++;
						// Example: with a 4-entry table the steps go 1, 2, 3, then 4 equals the
						// length, so the step returns to 3, the mode turns to 2 and a delay of 5
						// starts.
						if ( moveStep == animPhases[dir].length )
						{
							moveStep--;
							animMode = 2;
							animFrame = 5;
							if ( objectKind[cellType[tileOccupant[actorTile[i]]]] == 7 && storyStage == 10 )
							{
								beginRoute( activeActor, actorTarget[activeActor], false );
							}
						}
						
						break;
					
					case 2:
						moveStep--;
						if ( moveStep < 0 )
						{
							moveStep = 0;
							animMode = 0;
							animFrame = 0;
							// At storyStage 5 a retracted actor enters mode 3, which this loop no
							// longer steps.
							if ( storyStage == 5 )
								animMode = 3;
						}
						
						break;
					}
					j = (short) ( actorOffsetX[i] + animPhases[dir][moveStep] );
					// When the base cell is on an odd row, some steps shift one cell, depending on
					// direction and step.
					if ( ( ( actorOffsetX[i] / columns ) & 1 ) == 1 )
						switch ( dir )
						{
						case 0:
							if ( moveStep == 1 || moveStep == 2 )
								j++;
							break;
						
						case 1:
						case 3:
						case 4:
							if ( moveStep == 3 )
								j++;
							break;
						
						case 2:
							if ( moveStep == 2 )
								j++;
							break;
						}
					// Flag 4 blocks the move. The occupied mark 16 and the tileOccupant entry move
					// with the actor.
					if ( ( tileFlags[j] & 4 ) != 4 )
					{
						short oldActor = actorTile[i];
						actorTile[i] = (short) j;
						if ( actorTile[i] != oldActor )
						{
							tileFlags[actorTile[i]] |= 16;
							tileOccupant[actorTile[i]] = tileOccupant[oldActor];
							tileFlags[oldActor] &= ~16;
							tileOccupant[oldActor] = (short) -1;
							// A dir 2 actor retracting below step 2 leaves its old cell still
							// marked occupied, with bit 8 set on the occupant.
							if ( dir == 2 && animMode == 2 && moveStep < 2 )
							{
								tileFlags[oldActor] |= 16;
								tileOccupant[oldActor] = (short) ( tileOccupant[actorTile[i]] | 256 );
							}
							else if ( ( dir & 1 ) == 1 )
							{
								// Odd directions carry flag 128 from the old cell to the new one.
								tileFlags[oldActor] &= ~128;
								tileFlags[actorTile[i]] |= 128;
							}
						}
						actorFlags[i] = (byte) ( moveStep | ( animMode << 3 ) | ( animFrame << 5 ) );
					}
					else if ( animMode == 2 )
					{
						// A blocked retract undoes the step and switches back to mode 1. A blocked
						// extend stores nothing, so the same step is tried on the next call.
						int nextMode = 1;
						moveStep++;
						actorFlags[i] = (byte) ( moveStep | ( nextMode << 3 ) | ( animFrame << 5 ) );
					}
				}
				else
				{
					// The delay floors at 0: with rate 2 it goes 5, 3, 1, 0.
					if ( rate != 0 )
					{
						j = animFrame - rate;
						if ( j < 0 )
							j = 0;
						actorFlags[i] = (byte) ( moveStep | ( animMode << 3 ) | ( j << 5 ) );
					}
				}
			}
		}
	}
	
	/**
	 * Turns the heading in actorState[0] one quarter toward actorState[3], wrapping within 0..3. A
	 * gap of 3 means the two are neighbours across the wrap, so it turns that way: 0 toward 3 goes
	 * to 3, and 3 toward 0 goes to 0.
	 */
	private static final void turnActor( int actor )
	{
		if ( Math.abs( actorState[3][actor] - actorState[0][actor] ) == 3 )
		{
			if ( actorState[3][actor] < actorState[0][actor] )
			{
				actorState[0][actor] = (byte) ( ++actorState[0][actor] & 3 );
			}
			else
			{
				actorState[0][actor]--;
				if ( actorState[0][actor] < 0 )
					actorState[0][actor] += 4;
			}
		}
		else if ( actorState[3][actor] < actorState[0][actor] )
		{
			actorState[0][actor]--;
			if ( actorState[0][actor] < 0 )
				actorState[0][actor] += 4;
		}
		else
		{
			actorState[0][actor] = (byte) ( ++actorState[0][actor] & 3 );
		}
	}
	
	/**
	 * Applies one step of the effect removePellet started, once per call; effectMode 0 does
	 * nothing.
	 */
	private static final void updateEffect()
	{
		int remaining = 0;
		if ( effectMode == 0 )
			return;
		switch ( effectMode )
		{
		// From 21, energy gets +3 on the six calls where effectTimer stays positive, 18 in all, capped
		// at maxEnergy[0]. showHealthBars stays true until the 15th call, when effectTimer reaches -24.
		case MODEFX_HIT:
			effectTimer -= 3;
			if ( effectTimer > 0 )
			{
				actorEnergy[activeActor] += 3;
				if ( actorEnergy[activeActor] > maxEnergy[0] )
					actorEnergy[activeActor] = maxEnergy[0];
			}
			if ( effectTimer < -21 )
			{
				showHealthBars = false;
				effectMode = 0;
			}
			else
			{
				showHealthBars = true;
				healthBarUnits[0] = (byte) activeActor;
			}
			break;
		
		// From 51 the score gains 9 per call while effectTimer is positive, with the last gain cut
		// to 6, for 51 in all. The 12th call takes effectTimer to -57 and ends the effect.
		case MODEFX_SLOWMELT:
			remaining = effectTimer - 9;
			if ( effectTimer > 0 )
			{
				scoreValue += 9;
				if ( remaining < 0 )
					scoreValue += remaining;
			}
			effectTimer -= 9;
			if ( effectTimer < -51 )
				effectMode = 0;
			break;
		}
	}
	
	/**
	 * Proceeds only for an actor in mode BACK before storyStage 11, or in mode SEEK after
	 * storyStage 10. The heading from focusCell to plan is 0 for dx > 0 and dy <= 0, 1 when both
	 * are positive, 2 for dx <= 0 and dy > 0, and 3 otherwise.
	 */
	private static final void planActor( int victim, int plan, int kind )
	{
		if ( ( actorMode[victim] != MOVEMODE_BACK || storyStage >= 11 )
				&& ( actorMode[victim] != MOVEMODE_SEEK || storyStage <= 10 ) )
			return;
		if ( kind != 7 )
			actorState[1][victim] = (byte) 1;
		int dx = tileCoords[0][plan] - tileCoords[0][focusCell];
		int dy = tileCoords[1][plan] - tileCoords[1][focusCell];
		int heading = 0;
		if ( dx > 0 )
		{
			if ( dy > 0 )
				heading = 1;
			else
				heading = 0;
		}
		else if ( dy > 0 )
			heading = 2;
		else
			heading = 3;
		// If the actor already faces that way, the dialog starts at once. Otherwise its mode is
		// saved in actorState[5] and it switches to MOVEMODE_TURN with the wanted heading.
		if ( actorState[0][victim] == heading )
		{
			beginRoute( victim, plan, false );
		}
		else
		{
			actorState[5][victim] = (byte) actorMode[victim];
			actorMode[victim] = (short) MOVEMODE_TURN;
			actorState[3][victim] = (byte) heading;
		}
	}
	
	/**
	 * Grows objectKind and spriteCoords by one by copying into new arrays, so the new entry's
	 * index is the old length. Kind 39 is placed 4 to the right of the cell's coordinates.
	 */
	private static final void appendTile( int kind, int cell )
	{
		byte[] newKinds = new byte[objectKind.length + 1];
		short[][] newCoords = new short[2][newKinds.length];
		int xOffset = 0;
		int yOffset = 0;
		System.arraycopy( objectKind, 0, newKinds, 0, objectKind.length );
		System.arraycopy( spriteCoords[0], 0, newCoords[0], 0, spriteCoords[0].length );
		System.arraycopy( spriteCoords[1], 0, newCoords[1], 0, spriteCoords[1].length );
		if ( kind == 39 )
		{
			xOffset = 4;
			yOffset = 0;
		}
		newCoords[0][objectKind.length] = (short) ( tileCoords[0][cell] + xOffset );
		newCoords[1][objectKind.length] = (short) ( tileCoords[1][cell] + yOffset );
		newKinds[objectKind.length] = (byte) kind;
		objectKind = newKinds;
		spriteCoords = newCoords;
	}
	
	/**
	 * Tries up to four neighbours, starting from a direction chosen by the current second and
	 * turning one step after each failure. It drops a pellet on the first neighbour whose flag
	 * byte is exactly 1; if none fits, nothing is added.
	 */
	private static final void spawnPellet( int cell )
	{
		int parity = ( cell / columns ) & 1;
		int dir = (int) ( ( System.currentTimeMillis() / 1000 ) & 3 );
		int attempts = 0;
		while ( attempts < 4 )
		{
			int n = cell + ( neighborOffsets[parity][dir & 3] );
			if ( tileFlags[n] != 1 )
				dir++;
			else
			{
				// The occupant is the objectKind length read before appendTile grows it, which is
				// the index of the entry appendTile adds.
				tileOccupant[n] = (short) objectKind.length;
				tileFlags[n] |= 2;
				appendTile( 39, n );
				dotCount += (short) 1;
				bonusTiles.addElement( new Short( (short) n ) );
				break;
			}
			attempts++;
		}
	}
	
	/**
	 * Kind 38 starts the hit effect with timer 21; other kinds start the slow effect with timer
	 * 51. Only the first matching bonusTiles entry is removed.
	 */
	private static final void removePellet( int cell, int kind )
	{
		if ( kind == 38 )
		{
			effectTimer = 21;
			effectMode = MODEFX_HIT;
		}
		else
		{
			effectTimer = 51;
			effectMode = MODEFX_SLOWMELT;
		}
		if ( bonusTiles != null )
			for ( int idx = 0, size = bonusTiles.size(); idx < size; idx++ )
				if ( cell == ( (Short) bonusTiles.elementAt( idx ) ).shortValue() )
				{
					bonusTiles.removeElementAt( idx );
					break;
				}
		tileFlags[cell] &= ~2;
		tileOccupant[cell] = (short) -1;
	}
	
	/**
	 * Moves the actor's sprite one jump toward focusCell from the cell it holds in actorTarget. A
	 * call that changes heading only turns and returns. Otherwise the sprite moves and is mapped
	 * back to a cell; then it either steps back when blocked or takes the new cell over.
	 */
	private static final void steerActor( int actor )
	{
		int targetCell = actorTarget[actor];
		int player = focusCell;
		int dx = tileCoords[0][player] - tileCoords[0][targetCell];
		int dy = tileCoords[1][player] - tileCoords[1][targetCell];
		boolean stopped = false;
		int heading = 0;
		// Only the signs matter: dx > 0 with dy > 0 gives 3, dx > 0 otherwise gives 2, dy > 0
		// otherwise gives 0, and the rest gives 1.
		if ( Math.abs( dx ) > Math.abs( dy ) )
		{
			if ( dx > 0 )
			{
				if ( dy > 0 )
					heading = 3;
				else
					heading = 2;
			}
			else if ( dy > 0 )
				heading = 0;
			else
				heading = 1;
		}
		else
		{
			if ( dy > 0 )
			{
				if ( dx > 0 )
					heading = 3;
				else
					heading = 0;
			}
			else if ( dx > 0 )
				heading = 2;
			else
				heading = 1;
		}
		if ( actorState[0][actor] != heading )
		{
			actorState[0][actor] = (byte) heading;
			actorState[1][actor] = (byte) 1;
			return;
		}
		// nbr is 1, 3, 5 or 7 for headings 0 to 3; nbr >> 1 gives the heading back for
		// neighborOffsets.
		byte nbr = (byte) ( 1 + ( actorState[0][actor] << 1 ) );
		moveSprite( spriteCoords, jumpTable[0][objectKind[actorPathIdx[actor]]],
				jumpTable[1][objectKind[actorPathIdx[actor]]], nbr, actorPathIdx[actor] );
		int j = findCellAt( spriteCoords[0][actorPathIdx[actor]], spriteCoords[1][actorPathIdx[actor]], nbr );
		if ( j == -1 )
		{
			stopped = true;
		}
		else
		{
			// While the sprite is still inside its claimed cell, nothing blocks it. A new cell
			// whose low six flag bits exceed 1 stops the move. A cell without flag 4 also sets
			// mode BACK, and the player's cell, which has flag 4, gives mode 1 or a dialog
			// depending on actorState[7].
			if ( actorTarget[actor] != j )
			{
				if ( ( tileFlags[j] & 63 ) > 1 )
				{
					if ( ( tileFlags[j] & 4 ) != 4 )
					{
						actorMode[actor] = (short) MOVEMODE_BACK;
						actorState[1][actor] = (byte) 1;
					}
					else if ( j == player )
					{
						if ( actorState[7][actor] > 0 )
							actorMode[actor] = (short) 1;
						else
						{
							actorMode[actor] = (short) MOVEMODE_BACK;
							beginRoute( actor, actorTarget[actor], false );
						}
					}
					
					stopped = true;
				}
			}
		}
		if ( stopped )
		{
			// The negated jump puts the sprite back where it was.
			moveSprite( spriteCoords, -jumpTable[0][objectKind[actorPathIdx[actor]]],
					-jumpTable[1][objectKind[actorPathIdx[actor]]], nbr, actorPathIdx[actor] );
			actorState[1][actor] = (byte) 1;
			return;
		}
		actorState[1][actor] = (byte) ( ++actorState[1][actor] & 3 );
		// Releases the old cell. A high byte of 0xff means this actor claimed it alone, so flag 4
		// and the occupant are cleared; otherwise only the low byte is set to 255. Example: actor
		// 3 stores 0xff03, which as a short is -253 and still masks to 65280.
		if ( ( tileOccupant[actorTarget[actor]] & 65280 ) == 65280 )
		{
			tileFlags[actorTarget[actor]] &= ~4;
			tileOccupant[actorTarget[actor]] = (short) -1;
		}
		else
			tileOccupant[actorTarget[actor]] |= 255;
		actorTarget[actor] = (short) j;
		// Claiming a cell that already has flag 4 keeps its high byte and puts this actor in the
		// low byte.
		if ( ( tileFlags[actorTarget[actor]] & 4 ) == 4 )
		{
			tileOccupant[actorTarget[actor]] &= ~255;
			tileOccupant[actorTarget[actor]] |= actor;
		}
		else
		{
			tileFlags[actorTarget[actor]] |= 4;
			tileOccupant[actorTarget[actor]] = (short) ( actor | 0xff00 );
		}
		// Looks one cell further along the heading; if the player is there, the actor makes the
		// same choice as when blocked by the player.
		j = j + neighborOffsets[( j / columns ) & 1][nbr >> 1];
		if ( j == player )
			if ( actorState[7][actor] > 0 )
				actorMode[actor] = (short) 1;
			else
				beginRoute( actor, actorTarget[actor], false );
	}
}

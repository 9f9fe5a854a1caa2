package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

/**
 * Game canvas that keeps all state in static fields and runs one loop thread. Key handlers change
 * only the input fields, and each state's update method acts on them.
 */
public final class PrisonCanvas extends FullCanvas implements Runnable
{
	private static byte[] tileFlags;
	private static byte[] levelBytes;
	private static short[][] layerData;
	private static short columns;
	private static short mapRows;
	private static short viewX;
	private static short viewY;
	private static byte gameState2;
	private static byte[][] spriteData;
	private static short[][] spritePositions;
	private static short[] cellIndex2;
	private static Vector objectList;
	private static byte[] objectKind;
	private static short[] actorPathIdx;
	private static short[] actorTarget;
	private static byte[][] actorState;
	private static byte[][] entityData;
	private static short[] actorMode;
	private static byte[][] bodyFrames;
	private static byte[][] neighborOffsets;
	private static byte[] attackCost;
	private static byte[] actorEnergy;
	private static byte[] actorFlags;
	private static short focusCell;
	private static short activeActor;
	private static short anchorCell;
	private static byte levelState;
	private static int keyMask;
	private static short[][][] pathTables;
	private static byte[][] imageData;
	private static byte actionDir;
	private static byte bulletCount;
	private static byte cursorCol;
	private static boolean attackMade;
	private static boolean scoreActive;
	private static boolean showOverlay;
	private static byte faceDir;
	private static byte fadeFrame;
	private static int[] keyMap;
	private static short[][] barValues;
	private static byte[][][] animFrames2;
	private static byte[][] textData;
	private static byte animSet;
	private static byte pendingAction;
	private static byte cursorRow;
	private static byte frameCount;
	private static byte[][][] listPages;
	private static byte cursorIndex;
	private static short scoreValue;
	private static boolean gameOver;
	private static int gameState;
	private static int difficulty;
	private static byte menuSel;
	private static byte moveDone;
	private static byte inputMode;
	private static byte transitionState;
	private static byte busy;
	private static byte cursorDirection;
	private static byte delayTicks;
	private static Thread gameThread;
	private static PrisonCanvas instance;
	private static int[] randomSeeds;

 	/**
 	 * Moves entry index by one step in one of eight directions, counting from 0 (down) round
 	 * through left (2), up (4) and right (6). Any other value leaves the position unchanged. For
 	 * example, direction 3 with steps 2 and 1 subtracts 2 from x and 1 from y.
 	 */
 	private static final void moveSprite(short[][] positions, int stepX, int stepY, int direction, int index)
 	{
 		int dx = 0;
 		int dy = 0;

		switch(direction)
		{
		case 0:
			dy = stepY;
			break;
		case 1:
			dx = -stepX;
			dy = stepY;
			break;
		case 2:
			dx = -stepX;
			break;
		case 3:
			dx = -stepX;
			dy = -stepY;
			break;
		case 4:
			dy = -stepY;
			break;
		case 5:
			dx = stepX;
			dy = -stepY;
			break;
		case 6:
			dx = stepX;
			break;
		case 7:
			dx = stepX;
			dy = stepY;
			break;
		}

		positions[0][index] += dx;
		positions[1][index] += dy;
	}

	/**
	 * Clears every held key, so a key released while the canvas was hidden does not stay held.
	 */
	public final void hideNotify()
	{
		keyMask = 0;
	}

	/**
	 * cursorIndex is the top row of a seven-row window over listPages[0]. For a list of 10 entries
	 * it stops at 3 (10 - 7).
	 */
	private final void moveMenuCursor(int keyCode)
	{
		switch(keyCode)
		{
		case -2:
		case 56:
			if(cursorIndex + 7 < listPages[0].length)
				cursorIndex++;
			break;
		case -1:
		case 50:
			if(cursorIndex > 0)
				cursorIndex--;
			break;
		// Bit 8 of inputMode marks the current choice as confirmed. The other bits keep the
		// selected option.
		case -5:
		case -6:
		case 53:
			inputMode |= 8;
			break;
		}
	}

	private final void handleSelectKey(int keyCode)
	{
		switch(keyCode)
		{
		case -7:
		case -5:
		case -6:
		case 53:
			inputMode |= 8;
			break;
		}
	}

	/**
	 * Scrolls a window of frameCount rows. cursorRow stops at animFrames2[animSet].length -
	 * frameCount.
	 */
	private final void handleRowKey(int keyCode)
	{
		switch(keyCode)
		{
		case -2:
		case 56:
			if(cursorRow + frameCount < animFrames2[animSet].length)
				cursorRow++;
			break;
		case -1:
		case 50:
			if(cursorRow > 0)
				cursorRow--;
			break;
		case -7:
		case -5:
		case -6:
		case 53:
			inputMode |= 8;
			break;
		}
	}

	/**
	 * Flips between options 0 and 1 only while cursorDirection is -1. Otherwise only confirming
	 * has any effect.
	 */
	private final void toggleOption(int keyCode)
	{
		switch(keyCode)
		{
		case -2:
		case 56:
			if(cursorDirection == -1)
				inputMode = (byte) (1 - inputMode);
			break;
		case -1:
		case 50:
			if(cursorDirection == -1)
				inputMode = (byte) (1 - inputMode);
			break;
		case -5:
		case -6:
		case 53:
			inputMode |= 8;
			break;
		}
	}

	/**
	 * Once bit 8 is set, keys are ignored until the caller clears inputMode.
	 */
	private final void cycleOption(int keyCode, int optionCount)
	{
		if((inputMode & 8) == 0)
		{
			switch(keyCode)
			{
			case -2:
			case 56:
				inputMode = (byte) ((inputMode + 1) % optionCount);
				break;
			case -1:
			case 50:
				// Wraps downward, so with 5 options, pressing up from 0 gives 4.
				if(--inputMode < 0)
					inputMode += optionCount;
				break;
			case -5:
			case -6:
			case 53:
				inputMode |= 8;
				break;
			}
		}
	}

	/**
	 * keyMask bits 0-4 are up, down, left, right and fire, and bit 6 is key -7. Bits 10-11 hold
	 * the number of set bits in 0-9, recounted after every change.
	 */
	private final void setKeyBit(int keyCode, boolean pressed)
	{
		int keyBit = 0;
		int heldCount = 0;

		switch(keyCode)
		{
		case -7:
			keyBit = 64;
			break;
		// Confirms only and sets no bit in keyMask.
		case -6:
			inputMode |= 8;
			break;
		case -5:
		case 53:
			keyBit = 16;
			break;
		case -4:
		case 54:
			keyBit = 8;
			break;
		case -3:
		case 52:
			keyBit = 4;
			break;
		case -2:
		case 56:
			keyBit = 2;
			break;
		case -1:
		case 50:
			keyBit = 1;
			break;
		}
		// Keys are ignored while the active actor's mode is 128 or more.
		if(actorMode[activeActor] < 128)
		{
			if(pressed)
			{
				// bits 10-11 hold the number of keys currently held
				if(((keyMask >> 10) & 3) < 2)
				{
					// A third simultaneous key is dropped, so the count never exceeds 2 and always
					// fits in two bits. For example, up and left give 0x005, then count 2 makes it
					// 0x805.
					keyMask |= keyBit;
				}
			}
			else
			{
				keyMask &= ~keyBit;
			}
			for(int bit = 0; bit < 10; bit++)
			{
				heldCount += keyMask >> bit & 1;
			}
			keyMask &= ~0xC00;
			keyMask |= heldCount << 10;
		}
	}

	public final void keyPressed(int keyCode)
	{
		switch(gameState)
		{
		case 1:
		case 49:
			// State 1 offers five options and state 49 offers two.
			cycleOption(keyCode, gameState == 1 ? 5 : 2);
			break;
		case 2:
			setKeyBit(keyCode, true);
			break;
		case 13:
			moveMenuCursor(keyCode);
			break;
		case 14:
			handleRowKey(keyCode);
			break;
		case 17:
			toggleOption(keyCode);
			break;
		case 26:
			handleSelectKey(keyCode);
			break;
		}
	}

	public final void keyReleased(int keyCode)
	{
		if(gameState == 2)
		{
			setKeyBit(keyCode, false);
		}
	}

	/**
	 * Repeats act as fresh presses, so a held key keeps stepping menus. In state 2 it only sets
	 * the same bit again.
	 */
	public final void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
	}

	private static final void startLoading()
	{
 		busy = 1;
		gameState = 29;
		showOverlay = true;
		faceDir = 0;
		gameThread = new Thread(instance);
		gameThread.start();
	}

	private static final void enterPause()
	{
 		menuSel = 1;
		gameState = 3;
		showOverlay = false;
	}

	private final void updateGameState()
	{
		switch(gameState)
		{
		case 1:
			// The low three bits select the option, leaving out the confirm bit.
			switch(inputMode & 7)
			{
			case 0:
				// If a save exists, this option continues from it. Otherwise it starts a new load.
				if(openSaveStore(false))
				{
					closeSaveStore();
					loadMapData();
					gameState = 33;
					difficulty |= 0x40;

					break;
				}
				startLoading();
				break;
			case 1:
				startLoading();
				break;
			case 2:
			case 3:
				gameState = 9;
				menuSel = 1;

				if((inputMode & 7) == 2)
				{
					difficulty |= 4;
					cursorIndex = 0;
					loadInventory();
				}
				else
				{
					difficulty |= 8;
					loadCrateImage();
				}
				transitionState = 1;
				break;
			case 4:
				PrisonMIDlet.getInstance().quit();
				break;
			}
			break;
		case 2:
			transitionState = 1;
			repaint();
			serviceRepaints();
			releaseTables();
			System.gc();
			saveGame();
			releaseSprites();
			loadHud();
			loadCharacters();
			markPauseTime();
			busy = 1;
			keyMask = 0;
			menuSel = 34;
			// Turns state 2 into 3.
			gameState |= 1;
			difficulty = 18;
			break;
		case 13:
			transitionState = 1;
			menuSel = 18;
			gameState = 9;
			difficulty |= 2;
			break;
		case 14:
			menuSel = 2;
			gameState = 10;
			break;
		case 17:
			switch(inputMode & 7)
			{
			case 0:
 				if(openSaveStore(false))
 				{
 					closeSaveStore();
 					deleteSaveStore();
 				}
				difficulty = 50;
				gameState = 57;
 				break;
			case 1:
 				if(cursorDirection == 1)
 				{
 					difficulty = 50;
					gameState = 57;
 					break;
 				}
				startLoading();
				break;
			}
			break;
		case 26:
			advanceRoute(true);
			break;
		case 49:
			startLoading();
			break;
		}
		System.gc();
	}

	private static final void updateRoundEnd()
	{
		// Lowers barValues[1][3] by 5 per call until it reaches barValues[0][4]. Then both bar
		// pairs are restored from column 1.
		if(barValues[1][3] > barValues[0][4])
		{
			barValues[1][3] -= 5;
		}
		else
		{
			barValues[0][3] = barValues[0][1];
			barValues[1][3] = barValues[1][1];
			// Only state 57 deletes the save and returns to the title state 1. Any other state
			// goes to state 49.
			if(gameState == 57)
			{
				deleteSaveStore();
				gameOver = false;
				inputMode = 0;
				gameState = 1;
				difficulty = 18;
			}
			else
			{
				gameState = 49;
				difficulty = 66;
				inputMode = 1;
			}
		}
	}

	private static final void updateCountdown()
	{
		// The time elapsed between the two stored readings is subtracted from the delay, and the
		// delay is clamped at zero.
		int elapsed = randomSeeds[2] - randomSeeds[1];

		if(delayTicks > 0)
		{
			if(elapsed > 0)
			{
				delayTicks -= elapsed;
				if(delayTicks <= 0)
				{
					delayTicks = 0;
				}
			}
		}
		else if(difficulty == 1)
		{
			// Fades in over frames 0-15, then loads the scene once.
			fadeFrame++;
			if(fadeFrame > 15)
			{
				fadeFrame = 15;
				releaseLogo();
				createLevelBuffers();
				initTables();
				loadSceneImages();
				loadCharacters();
				difficulty = 18;
				if(openSaveStore(false))
				{
					closeSaveStore();
					// Preselects option 1 when a save exists, and option 0 otherwise.
					inputMode = 1;
				}
				else
				{
					inputMode = 0;
				}
			}
		}
		else
		{
			// Any other difficulty value fades out to 0 and then enters state 1.
			fadeFrame--;
			if(fadeFrame < 0)
			{
				fadeFrame = 0;
				keyMap = null;
				gameState = 1;
			}
		}
	}

  	private final void updateDelay()
	{
 		// Counts down one per call, and reloads only when the count drops below zero.
 		delayTicks--;
 		if(delayTicks < 0)
 		{
 			transitionState = 1;
 			repaint();
 			serviceRepaints();
 			releaseTables();
 			releaseSprites();
 			loadHud();
 			loadCharacters();
 			loadMessages();
			writeClockText();

 			inputMode = 1;
 			busy = 1;
			gameState = 19;
 			difficulty = 34;
 			gameOver = false;
 			delayTicks = 0;
 			menuSel = 34;
 		}
	}

	private static final void updateTransition()
	{
		// moveDone is cleared at the start of each call, so a finished sequence is acted on once.
		if(moveDone > 0)
		{
			moveDone = 0;
		}
		// Bit 1 closes the panel in stages. First barValues[1][3] shrinks, then bit 0x10 shrinks
		// column 5. In state 3 only, bit 0x20 then shrinks barValues[1][6] to 0.
		if((menuSel & 1) == 1)
		{
			if((menuSel & 0x20) == 0x20)
			{
				barValues[1][6] -= 5;
				if(barValues[1][6] < 0)
				{
					barValues[1][6] = 0;
					moveDone = 1;
				}
			}
			else if((menuSel & 0x10) == 0x10)
			{
				barValues[0][5] -= 3;
				barValues[1][5] -= 4;
				// barValues[1][5] never falls below barValues[1][6].
				if(barValues[1][5] < barValues[1][6])
				{
					barValues[1][5] = barValues[1][6];
				}
				if(barValues[0][5] < 0)
				{
					barValues[0][5] = 0;
					if(gameState == 3)
					{
						menuSel &= ~0x10;
						menuSel |= 0x20;
					}
					else
					{
						moveDone = 1;
					}
				}
			}
			else if(barValues[1][3] > barValues[0][4])
			{
				barValues[1][3] -= 5;
			}
			else
			{
				barValues[1][3] = barValues[0][4];
				menuSel |= 0x10;
			}
			if(moveDone > 0)
			{
				menuSel = 0;
				if(gameState != 3 && gameState != 19)
				{
					gameState = 13;
					difficulty &= ~2;
					transitionState = 0;
				}
				else
				{
					releaseMapData();
					releaseButtons();
					releaseCharacters();
					System.gc();
					createLevelBuffers();
					inputMode = 1;
					busy = 0;
					// Clears bit 0, so state 3 becomes 2 and state 19 becomes 18.
					gameState &= ~1;
					cursorDirection = 0;
				}
			}
		}
		else if((menuSel & 2) == 2)
		{
			if((menuSel & 0x20) == 0x20)
			{
				barValues[1][6] += 5;
				if(barValues[1][6] > barValues[0][6])
				{
					barValues[1][6] = barValues[0][6];
					// Starting at -3 means the first 0x10 step (+3) begins from 0.
					barValues[0][5] = -3;
					menuSel &= ~0x20;
					menuSel |= 0x10;
				}
			}
			else if((menuSel & 0x10) == 0x10)
			{
				barValues[0][5] += 3;
				barValues[1][5] += 4;
				if(barValues[1][5] > barValues[1][0])
				{
					barValues[1][5] = barValues[1][0];
				}
				if(barValues[0][5] > barValues[0][0])
				{
					barValues[0][5] = barValues[0][0];
					menuSel &= ~0x10;
				}
			}
			else
			{
				if(barValues[1][1] > barValues[1][3])
				{
					barValues[1][3] += 5;
				}
				else
				{
					barValues[1][3] = barValues[1][1];
					moveDone = 1;
				}
			}
			if(moveDone > 0)
			{
				menuSel = 0;
				if(gameState == 3)
				{
 					transitionState = 0;
					busy = 0;
					gameState &= ~2;
					System.gc();
				}
				else if(gameState == 19)
				{
					releaseLevel();
					busy = 0;
					transitionState = 0;
					gameState = 17;
				}
				else
				{
 					transitionState = 0;
					gameState = 1;
					difficulty = 18;
 					releaseInventory();
 					releaseCrateImage();
				}
			}
		}
	}

	private static final void updateUnits()
	{
		if(actorMode[activeActor] < 128)
		{
			if((keyMask & 0x10) == 0x10 && actorMode[activeActor] == 0)
			{
				actorMode[activeActor] = 1;
			}
			setFacing(keyMask & 15);
			switch(actorMode[activeActor])
			{
			case 0:
				flagNearbyTiles(focusCell);
				moveCursor(keyMask & 15);
				break;
			case 1:
				// face the first neighbouring tile that holds an object
				for(int side = 0; side < 4; side++)
				{
					// Neighbour offsets differ between even and odd rows, so the row parity of the
					// cell picks the table. cellIndex2 with a high byte of 0xFF marks a tile that
					// holds an actor.
					int cell = focusCell + neighborOffsets[(focusCell / columns & 1)][side];

					if((tileFlags[cell] & 4) == 4 && (cellIndex2[cell] & 0xFF00) == 0xFF00)
					{
						// Sides 0-3 map to odd directions 1, 3, 5 and 7, and actionDir >> 1 gives
						// the side back. For example, side 2 gives 5.
						actorState[0][activeActor] = actionDir = (byte) ((side << 1) + 1);
						actorState[3][activeActor] = actionDir;
						break;
					}
				}
				// If no neighbour was found, an even direction is bumped to the next odd one, so
				// the >> 1 lookup still names a side.
				if((actionDir & 1) == 0)
				{
					actionDir++;
				}
				updateUnitAction(activeActor);
				break;
			case 2:
				// actionDir 8 means no action direction.
				if(actionDir < 8 && actionDir != bulletCount)
				{
					actorMode[activeActor] = 0;
					cursorCol = 1;
				}
				else
				{
					actionDir = 8;
				}
				break;
			}
		}
		advanceActors();
		updateUnits2();
		updateEffect();
		updateNeighborTargets();
	}

	private static final void updateUnitAction(int actor)
	{
		int cell = 0;
		int target = 0;

		// Kind 0 is the player's attack. cursorCol runs through frames 4-7, and the blow lands on
		// frame 5.
		switch(objectKind[actorPathIdx[actor]])
		{
		case 0:
			if(cursorCol < 4)
			{
				cursorCol = 4;
				break;
			}
			if(cursorCol == 5)
			{
				cell = focusCell + (neighborOffsets[(focusCell / columns & 1)][actionDir >> 1]);
				if((tileFlags[cell] & 4) == 4)
				{
				    target = cellIndex2[cell] & 0xFF;
					// A low byte of 255 means the tile has no actor.
					if(target != 255)
					{
						attackMade = true;
						if(actorMode[target] == 0 || actorMode[target] == 0x40)
						{
							actorMode[target] = 1;
							actorState[9][target] = (byte) activeActor;
						}
						else if(actorMode[target] == 1)
						{
							// Slots 3-5 save the target's direction, frame and mode before
							// switching it to the hit mode 0x10.
							actorState[3][target] = actorState[0][target];
							actorState[4][target] = actorState[1][target];
							actorState[5][target] = (byte) actorMode[target];
							if(objectKind[actorPathIdx[target]] == 7)
							{
								actorState[1][target] = (byte) (actorState[0][target] != 0 && actorState[0][target] != 3 ? 9 : 8);
								actorState[6][target] = 1;
							}
							else
							{
								actorState[1][target] = (byte) (actorState[0][target] != 0 && actorState[0][target] != 3 ? 1 : 0);
								actorState[0][target] = 4;
								actorState[6][target] = 1;
							}
							actorMode[target] = 0x10;
							// Energy drops by the attacker's cost and is clamped at 0.
							actorEnergy[target] -= attackCost[objectKind[actorPathIdx[activeActor]]];
							if(actorEnergy[target] < 0)
							{
								actorEnergy[target] = 0;
							}
						}
					}
				}
			}
			cursorCol++;
			if(cursorCol > 7)
			{
				cursorCol = 1;
				// The attack restarts only while fire (0x10) is still held.
				if((keyMask & 0x10) != 0x10)
				{
					actorMode[activeActor] = 0;
				}
			}
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			// Kinds 1-6 attack the actor stored in slot 9, where -1 means none. Frames run 4-7,
			// and the blow lands on frame 6.
			target = actorState[9][actor];
			if(target != -1)
			{
				if(actorMode[target] < 128)
				{
					if(actorMode[target] != 2)
					{
						if(actorState[1][actor] < 4)
						{
							actorState[1][actor] = 4;
							break;
						}
						if(actorState[1][actor] == 6)
						{
							actorState[3][target] = actorState[0][target];
							actorState[4][target] = actorState[1][target];
							actorState[5][target] = (byte) actorMode[target];
							if(target == activeActor)
							{
								// The active actor takes the hit through cursorCol and actionDir
								// rather than through its own state slots.
								cursorCol = (byte) (actionDir == 1 || actionDir == 7 ? 2 : 3);
								actionDir = 8;
							}
							else
							{
								actorState[1][target] = (byte) (actorState[0][target] != 0 && actorState[0][target] != 3 ? 1 : 0);
								actorState[0][target] = 4;
							}
							actorState[6][target] = 1;
							actorMode[target] = 0x10;
							actorEnergy[target] -= attackCost[objectKind[actorPathIdx[actor]]];
							if(actorEnergy[target] < 0)
							{
								actorEnergy[target] = 0;
							}
						}
						actorState[1][actor]++;
						if(actorState[1][actor] > 7)
						{
							actorState[1][actor] = 1;
						}
					}
				}
				else
				{
					// A target in a mode of 128 or more ends the attack.
					actorState[1][actor] = 1;
					actorMode[actor] = 0;
				}
			}
			else
			{
				actorState[1][actor] = 1;
				actorMode[actor] = 0;
			}
			break;
		}
	}

	private static final void advanceScript(int value)
	{
		byte previousLevel = PrisonCanvas.gameState2;
		if(animSet == 2)
		{
			actorMode[anchorCell] = 8;
			actorState[9][anchorCell] = (byte) activeActor;
			actorState[7][anchorCell] = 1;
			bodyFrames[anchorCell] = null;
		}
		else if(animSet == 20)
		{
			actorMode[anchorCell] = 0;
		}
		else
		{
			// The stage advances only when animSet matches the value expected for the current
			// stage.
			switch(PrisonCanvas.gameState2)
			{
			case 0:
				PrisonCanvas.gameState2++;
				break;
			case 1:
				if(animSet == 3)
				{
					PrisonCanvas.gameState2++;
				}
				break;
			case 2:
				if(animSet == 4)
				{
					PrisonCanvas.gameState2++;
				}
				break;
			case 3:
				if(animSet == 6)
				{
					PrisonCanvas.gameState2++;
				}
				break;
			case 4:
				if(animSet == 8)
				{
					PrisonCanvas.gameState2++;
					actorMode[anchorCell] = 8;
					actorState[9][anchorCell] = (byte) activeActor;
					actorState[7][anchorCell] = 1;
				}
				break;
			case 6:
				if(animSet == 9)
				{
					PrisonCanvas.gameState2++;
				}
				break;
			case 7:
				if(animSet == 10)
				{
					PrisonCanvas.gameState2++;
					scoreValue = 0;
					scoreActive = true;
				}
				break;
			case 8:
				if(animSet == 18)
				{
					PrisonCanvas.gameState2++;
					scoreActive = false;
				}
				else if(animSet == 13 || animSet == 14)
				{
					actorMode[anchorCell] = 8;
					actorState[9][anchorCell] = (byte) activeActor;
					actorState[7][anchorCell] = 1;
				}
				else if(animSet == 15 || animSet == 16)
				{
					spawnPellet(actorTarget[anchorCell]);
					bodyFrames[anchorCell] = null;
				}
				break;
			case 9:
				if(animSet == 19)
				{
					PrisonCanvas.gameState2++;
					actorMode[anchorCell] = 4;
					actorState[3][anchorCell] = 0;
				}
				break;
			case 10:
				if(animSet == 21)
				{
					PrisonCanvas.gameState2++;
				}
				break;
			case 11:
				if(animSet == 22)
				{
					actorMode[anchorCell] = 0;
				}
				else if(animSet == 23)
				{
					PrisonCanvas.gameState2++;
				}
				break;
			}
			// a new stage was reached: load its data files
			if(previousLevel != PrisonCanvas.gameState2)
			{
				loadCellFlags(new StringBuffer().append("l").append(PrisonCanvas.gameState2).append(".pd").toString());
				loadLevelCells(new StringBuffer().append("l").append(PrisonCanvas.gameState2).append(".pt").toString());
			}
		}
	}

	/**
	 * Appends value to the anchor cell's list. Negative values and duplicates are rejected, and
	 * the result is true only when value was added. The list must hold at least one slot.
	 */
	private static boolean addTarget(byte value)
	{
		boolean added = true;
		byte[] grown = null;
		
		if(value >= 0)
		{
			for(int index = 0; index < entityData[anchorCell].length; index++)
			{
				if(value == entityData[anchorCell][index])
				{
					added = false;
					break;
				}
			}
		}
		else
		{
			added = false;
		}
		if(added)
		{
			// -1 in the first slot marks an empty list
			if(entityData[anchorCell][0] == -1)
			{
				entityData[anchorCell][0] = value;
			}
			else
			{
				// The array is grown by copying into a new one a single slot longer.
				grown = new byte[entityData[anchorCell].length + 1];
				for(int index = 0; index < entityData[anchorCell].length; index++)
				{
					grown[index] = entityData[anchorCell][index];
				}
				grown[entityData[anchorCell].length] = value;
				entityData[anchorCell] = grown;
			}
		}
		return added;
	}

	/**
	 * Returns the first index of value, or -1. On an empty list, searching for -1 finds the marker
	 * at 0.
	 */
	private static final int indexOfTarget(int value)
	{
		for(int index = 0; index < entityData[anchorCell].length; index++)
		{
			if(entityData[anchorCell][index] == value)
			{
				return index;
			}
		}
		return -1;
	}

	/**
	 * Expects value to be present exactly once, since the new array is one slot shorter. Removing
	 * the only entry leaves the -1 empty marker instead of a zero-length array.
	 */
	private static final void removeTarget(int value)
	{
		int newLength = entityData[anchorCell].length - 1;

		if(newLength == 0)
		{
			entityData[anchorCell][0] = -1;
		}
		else
		{
			byte[] shrunk = new byte[newLength];
			int source = 0;
			int dest = 0;

			while(source < entityData[anchorCell].length)
			{
				if(entityData[anchorCell][source] == value)
				{
					source++;
					continue;
				}
   		    	shrunk[dest] = entityData[anchorCell][source];
				source++;
				dest++;
			}
			entityData[anchorCell] = shrunk;
		}
	}
}

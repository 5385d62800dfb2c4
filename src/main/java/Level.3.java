/**
 * Holds all level state in static fields, so only one level runs at a time. At most one
 * interaction is active at once: activeIndex4 is the cell and activeType its kind, and -1 in
 * either means none.
 */
public final class Level extends BaseCanvas
{
	private static boolean paused;

	public static int currentSlot = -1;
	public static int frameCounter;
	public static final short[] cellTypes = new short[] { 1, 2, 3, 4, 6, 5, 7, -2, 9, 10, 18, 16, 17, 14, 15, -3, 22, -4, 21, 13, 8, 12 };
	public static int[] cameraOffset = new int[] { 0, 0, 0, 0 };
	
	private static final byte[] tileWeights = new byte[] { 7, 2, 3, 10, 2, 6, 1, 1, 2, 2, 4, 1, 1, 5, 3, 3, 1, 3, 5, 5, 4, 1, 1, 1, 3, 4, 3, 1, 1, 1, 1 };
	
	private static int FLAG_1 = 1;
	private static int FLAG_2 = 2;
	@SuppressWarnings("unused")
	private static int FLAG_4 = 4;
	
	private static byte SUIT_BIT = 32;
	private static byte HIDDEN_BIT = 64;
	@SuppressWarnings("unused")
	private static byte FACE_UP_BIT = 32;

	private static byte SELECTED_BIT = 1;
	private static byte DOUBLED_BIT = 2;
	
	private static short[][] colorSets = new short[][] { new short[] { 685, 684, 686, 687 }, new short[] { 709, 708, 710, 711 },
			new short[] { 396, 395, 397, 398 }, new short[] { 119, 113, 125, 131 }, new short[] { 558, 557, 559, 560 },
			new short[] { 586, 585, 587, 588 }, new short[] { 635, 634, 636, 637 } };

	@SuppressWarnings("unused")
	private static int bestX = 0;
	
	@SuppressWarnings("unused")
	private static short[] cellGrid;
	@SuppressWarnings("unused")
	private static short gridWidth;
	@SuppressWarnings("unused")
	private static short leftEdge;
	public static short currentGroup;
	private static short[][] groupRanges;
	private static short[] reelPositions;
	private static boolean blinking;
	private static short[] stepCosts;
	private static boolean busy;

	private static boolean choiceLocked;
	public static byte phase;
	private static short betAmount;

	private static byte[] handA;
	private static byte[] dealerHand;
	private static byte playerCount;
	private static byte dealerCount;
	private static short[] levelThresholds;
	private static byte cardGroup;
	private static byte[] cellFlags;
	private static byte[] cellState;
	private static byte cursorColumn;
	private static byte doubleFlag;
	private static byte levelNo;
	private static byte stepCount;
	private static byte chipsLeft;
	private static byte bestHand;
	private static byte columnCount;
	private static boolean dirty;
	private static byte[] cellAttributes;
	private static short[][] levelData;
	private static short cursorCol;
	
	private static int activeIndex4;
	private static int activeTimer;
	@SuppressWarnings("unused")
	private static int activeLevel;
	private static byte activeType;
	private static int actionTimer;

	private static short bestScore;
	private static byte difficulty;
	private static boolean fadeOut;
	private static boolean gameOver;

	public static MenuDialog dialog;

	private static short coinsHeld;
	private static boolean cheatLock;
	private static byte lastDir;
	private static byte cursorX;
	private static int[][] intTables;
	private static int inputFlags;
	private static short[] posX;
	private static short[] posY;
	private static byte activeIndex2;
	
	private static short[] grid;
	private static short[] gridStatus;
	private static byte[] kinds;
	private static byte[] boardA;
	private static byte[] states;
	private static int[] pointsTable;

	private static byte[] hitPoints;
	private static int[] counters;
	private static byte[] countdowns;
	private static byte[] segmentOffsets;
	private static short cellSize;

	public static boolean isFastMode;
	public static boolean downKey;
	public static boolean fireKey;
	
	public static boolean debugMode;
	
	/**
	 * Advances the active interaction by one frame, with elapsed in milliseconds. The key flags
	 * are one-shot and are cleared at the end, so each press acts on exactly one frame.
	 */
	private static void updateState(int elapsed) {

		if (activeIndex4 != -1 && activeType != -1) {

		switch (activeType) {

		case 1:
		case 16:
		case 27:
		case 28:
			actionTimer -= elapsed;
			if (actionTimer <= 1) {
				finishAction();
			}
			break;

		case 3:

			if (difficulty > 2) {
				if (isFastMode) {
					dialog.selectPrevious();
				} else if (downKey) {
					dialog.selectNext();
				}
			}

			// Values 0, 1 and 2 each show one intro text and move to 3, 4 or 5. Fire then steps 3
			// to 1, 4 to 2 and 5 to -1, so the three texts appear in order before play.
			cardStep: {
				if (currentSlot == 0 && difficulty == 0) {
					showMenu(new String[] { lookupText(115) }, null, false, cursorX);
					difficulty = 3;
				} else if (difficulty == 1) {
					showMenu(new String[] { lookupText(116) }, null, false, cursorX);
					difficulty = 4;
				} else if (difficulty == 2) {
					showMenu(new String[] { lookupText(117) }, null, false, cursorX);
					difficulty = 5;
				} else {

					// A nonzero cardGroup means the round has an outcome and is waiting out
					// actionTimer before paying or moving on.
					if (cardGroup > 0) {

						actionTimer -= elapsed;

						if (actionTimer > 0)
							break cardStep;

						// Pays only on the first or second attempt, counted by bestScore. Shift
						// binds after multiply, so stepCount 3 pays 150 or 75.
						if (cardGroup == SELECTED_BIT) {
							if (bestScore == 0)
								addDamage((short) (50 * stepCount), posX[1], posY[1]);
							else if (bestScore == 1)
								addDamage((short) (50 * stepCount >> 1), posX[1], posY[1]);
							bestScore = 0;
							finishAction();
							break cardStep;
						}
						// Any other outcome counts as a retry and falls through to startNext.
						bestScore = (short) (bestScore + 1);
					} else {

						// dirty is set when the cursor moves, so the following frame ignores
						// input.
						if (dirty) {
							dirty = false;
							break cardStep;
						}
						// levelNo 0 means the cursor moves across columns with wraparound. 1 and 2
						// are the two guesses, which wrap within 1..2.
						if (isFastMode) {
							if (difficulty <= 2) {
								if (levelNo == 0) {
									cursorColumn = (byte) (cursorColumn - 1);
									if (cursorColumn < 0)
										cursorColumn = (byte) (columnCount - 1);
									dirty = true;
									dialog.select((cursorColumn + 1));
								} else {
									levelNo = (byte) (levelNo - 1);
									if (levelNo < 1)
										levelNo = 2;
									dialog.select(levelNo);
								}
							}
							break cardStep;
						}
						if (downKey) {
							if (difficulty <= 2) {
								if (levelNo == 0) {
									cursorColumn = (byte) (cursorColumn + 1);
									if (cursorColumn > columnCount - 1)
										cursorColumn = 0;
									dirty = true;
									dialog.select((cursorColumn + 1));
								} else {
									levelNo = (byte) (levelNo + 1);
									if (levelNo > 2)
										levelNo = 1;
									dialog.select(levelNo);
								}
							}
							break cardStep;
						}
						// Columns with HIDDEN_BIT set ignore fire.
						if (fireKey && (cellFlags[cursorColumn] & HIDDEN_BIT) == 0) {
							if (difficulty == 3) {
								difficulty = 1;
								break cardStep;
							}
							if (difficulty == 4) {
								difficulty = 2;
								break cardStep;
							}
							if (difficulty == 5) {
								buildHandLabels();
								difficulty = -1;
								break cardStep;
							}
							if (levelNo == 0) {
								if (cellState[cursorColumn] < 0) {
									levelNo = 1;
									showMenu(
											new String[] { lookupText(93), lookupText(94), lookupText(95) },
											null, true, cursorX);
								}
							} else {
								boolean cardOk = false;
								// A guess hits when SUIT_BIT is set and the choice is 1, or clear
								// and the choice is 2. doubleFlag counts net hits and never drops
								// below 0.
								if ((((cellFlags[cursorColumn] & SUIT_BIT) != 0) && (levelNo == 1))|| (((cellFlags[cursorColumn] & SUIT_BIT) == 0) && (levelNo == 2))) {
									doubleFlag = (byte) (doubleFlag + 1);
									if (doubleFlag == stepCount) {
										cardGroup = SELECTED_BIT;
										actionTimer = 1000;
									}
									cellState[cursorColumn] = 0;
								} else {
									doubleFlag = (byte) (doubleFlag - 1);
									if (doubleFlag < 0)
										doubleFlag = 0;
									// When chipsLeft is nonzero, one miss ends the round.
									if (chipsLeft != 0)
										cardOk = true;
									cellState[cursorColumn] = 1;
								}
								// bestHand counts the guesses left. Running out before doubleFlag
								// reaches stepCount ends the round with DOUBLED_BIT.
								bestHand = (byte) (bestHand - 1);
								if (((bestHand <= 0)&& (doubleFlag < stepCount)) || cardOk) {
									cardGroup = DOUBLED_BIT;
									actionTimer = 1000;
								}
								levelNo = 0;
								buildHandLabels();
							}
							break cardStep;
						}
						if (!debugMode || difficulty > 2)
							break cardStep;
						// Counts a retry if any column has been guessed.
						for (int idx = 0; idx < cellState.length; idx++) {
							if (cellState[idx] != -1) {
								bestScore = (short) (bestScore + 1);
								break;
							}
						}
					}
					startNext();
				}
			}

			inputFlags = 0;
			break;

		case 18:
		case 24:

			if (fireKey) {

				if (gameOver) {
					activeType = -1;
					activeIndex4 = -1;
					if (currentSlot == 6) {
						finishLevel();
					} else {
						restartLevel(false);
					}
				} else if (fadeOut) {
					finishLevel();
				} else if (activeIndex4 == 666) {
					activeType = -1;
					activeIndex4 = -1;
				} else {
					finishAction();
				}

			} else if (isFastMode) {
				dialog.selectPrevious();
			} else if (downKey) {
				dialog.selectNext();
			}

			inputFlags = 0;
			break;

		case 22:

			if (busy) {
				actionTimer -= elapsed;
				if (actionTimer <= 0) {
					actionTimer = 0;
					busy = false;
				}
			} else {
				switch(phase) {

				case 0:
					if (currentSlot == 7) {
						// In slot 7, falling below the smallest bet ends the level rather than
						// offering the menu.
						if (coinsHeld < levelThresholds[0]) {
							finishLevel();
							break;
						}
					}

					dealerCount = 0;
					playerCount = 0;
					inputFlags = 0;

					// Item 0 is a title, items 1..3 are the bets and the last item leaves. Item j
					// needs levelThresholds[j - 1] coins.
					showMenu(new String[] { lookupText(37), "" + levelThresholds[0], "" + levelThresholds[1], "" + levelThresholds[2], lookupText(38) }, null, true, cursorX);
					phase = 1;

					int k = dialog.itemCount();
					for (int j = 1; j < k - 1; j++) {
						if (coinsHeld < levelThresholds[j - 1]) {
							dialog.item(j).enabled = false;
						}

					}
					break;

				case 1:

					if (fireKey) {
						// Navigation wraps between item 1 and the last item, so the title at 0 is
						// never selected. Item 1 bets levelThresholds[0].
						if (dialog.selectedIndex == dialog.itemCount() - 1) {
							if (currentSlot == 7) {
								finishLevel();
							} else {
								finishAction();
							}
						} else if (coinsHeld >= levelThresholds[dialog.selectedIndex - 1]) {
							betAmount = levelThresholds[dialog.selectedIndex - 1];
							phase = 2;
							actionTimer = 600;
							musicOn = true;
							choiceLocked = true;
						}
					} else if (isFastMode) {
						int i1 = dialog.selectedIndex;
						if (i1 > 1) {
							dialog.select((i1 - 1));
						} else {
							dialog.select((dialog.itemCount() - 1));
						}
					} else if (downKey) {
						int i1 = dialog.selectedIndex;
						if (i1 < dialog.itemCount() - 1) {
							dialog.select((i1 + 1));
						} else {
							dialog.select(1);
						}
					}

					inputFlags = 0;
					break;

				case 2:
					// Deals one card every 600 ms. musicOn decides whether the round pauses in
					// phase 3 for input, after both counts are nonzero.
					actionTimer -= elapsed;
					if (actionTimer <= 0) {
						actionTimer = 600;
						if (playerCount == 0) {
							dealCard(5);
						} else if ((dealerCount != 0) && (musicOn)) {
							dealCard(5);
							phase = 3;
							busy = true;
							actionTimer = 600;
						} else {
							dealCard(8);
						}

						int i1;
						if ((i1 = handTotal(playerCount, handA)) == 21) {
							// 21 pays one and a half times the bet, so a bet of 10 pays 15.
							addDamage((short) (3 * betAmount / 2), posX[activeIndex2], posY[activeIndex2]);
						} else
							if (i1 > 21) {
								phase = 0;
								busy = true;
								actionTimer = 1800;
								addDamage((short) -betAmount, posX[activeIndex2], posY[activeIndex2]);
								break;
							}
							else {
								int i11;
								if ((i11 = handTotal(dealerCount, dealerHand)) >= 17)
								{
									// Once the dealer reaches 17 the round settles. A tie, or any
									// dealer total from the player's up to 21, loses the bet;
									// otherwise the bet is won.
									if ((i1 <= i11) && (i11 <= 21))
										addDamage((short) -betAmount, posX[activeIndex2], posY[activeIndex2]);
									else
										addDamage(betAmount, posX[activeIndex2], posY[activeIndex2]);
								}
								else {
									// Dealer below 17 keeps dealing on the next 600 ms tick.
									break;
								}
							}
						phase = 0;
						busy = true;
						actionTimer = 1800;
					}

					break;

				case 3:
					inputFlags = 0;
					phase = 4;
					break;

				case 4:

					// Fire resumes dealing. Unless choiceLocked is set, musicOn is cleared, so the
					// round does not pause again. Input bits 4 or 8 toggle choiceLocked.
					if (fireKey) {
						phase = 2;
						actionTimer = 600;
						if (!choiceLocked)
							musicOn = false;
					} else {
						if (((inputFlags & 4) != 0) || ((inputFlags & 8) != 0))
							choiceLocked = !choiceLocked;
					}
					inputFlags = 0;
					break;
				}
			}

			break;

		case 23:

			if (busy) {
				actionTimer -= elapsed;
				if (actionTimer <= 0) {
					actionTimer = 0;
					busy = false;
				}
			} else {

				int j;
				switch(phase) {

				case 0:
					blinking = false;

					playerCount = 0;
					dealerCount = 0;
					inputFlags = 0;

					showMenu(new String[] { lookupText(61), lookupText(8), lookupText(9) }, null, true, cursorX);
					phase = 1;

					// Playing costs one coin, so item 1 is disabled below that.
					if (coinsHeld < 1) {
						dialog.item(1).enabled = false;
					}
					break;

				case 1:

					if (fireKey) {
						if (dialog.selectedIndex == dialog.itemCount() - 1) {
							finishAction();
						} else if (coinsHeld >= 1) {
							phase = 3;

							addDamage((short) -1, posX[activeIndex2], posY[activeIndex2]);
							busy = true;
							actionTimer = 600;
						}
					} else if (isFastMode) {
						int i1 = dialog.selectedIndex;
						if (i1 > 1) {
							dialog.select((i1 - 1));
						} else {
							dialog.select((dialog.itemCount() - 1));
						}
					} else if (downKey) {
						int i1 = dialog.selectedIndex;
						if (i1 < dialog.itemCount() - 1) {
							dialog.select((i1 + 1));
						} else {
							dialog.select(1);
						}
					}

					inputFlags = 0;
					break;

				case 2:

					// Reel positions are in thousandths of a symbol and wrap at stepCosts.length *
					// 1000. Positions stay below that before a step of up to 1000, so the sum must
					// fit in a short; that allows at most 31 symbols. Capping the step at 1000
					// means one frame crosses at most one symbol boundary, and the reel snaps to
					// it.
					for (j = playerCount; j < 3; j++) {
						int fn = (actionTimer + 3) * (playerCount + 1);
						int i1 = reelPositions[j] / 1000;

						reelPositions[j] += (short) Math.min(5 * elapsed, 1000);
						if (reelPositions[j] >= 1000 * stepCosts.length)
							reelPositions[j] = (short) (reelPositions[j] - 1000 * stepCosts.length);
						int i2 = reelPositions[j] / 1000;
						if (i1 != i2) {
							reelPositions[j] = (short) (i2 * 1000);
							// Only the leftmost reel still spinning counts symbols passed in
							// dealerCount.
							if (j == playerCount) {
								dealerCount = (byte) (dealerCount + 1);
							}
						}

						// That reel stops after (actionTimer + 3) * (playerCount + 1) symbols.
						// With actionTimer 1 the reels stop after 4, 8 and 12.
						if (dealerCount >= fn) {

							dealerCount = 0;
							actionTimer = (short) GameData.randomInt(0, 2, GameData.random);

							playerCount = (byte) (playerCount + 1);
							if (playerCount >= 3) {

								// Reels showing a value of 1 pay 1, 5 or 20 for one, two or three
								// such reels. Otherwise three equal values pay that value.
								byte payWorth = 0;
								if (stepCosts[reelPositions[0] / 1000] == 1)
									payWorth = 1;
								if (stepCosts[reelPositions[1] / 1000] == 1) {
									payWorth = (byte) (payWorth + 1);
								}
								if (stepCosts[reelPositions[2] / 1000] == 1) {
									payWorth = (byte) (payWorth + 1);
								}

								if (payWorth > 0) {
									int i3 = 1;
									if (payWorth == 2)
										i3 = 5;
									if (payWorth == 3)
										i3 = 20;
									blinking = true;

									addDamage((short) i3, posX[activeIndex2], posY[activeIndex2]);
								} else {
									if ((stepCosts[reelPositions[0] / 1000] == stepCosts[reelPositions[1] / 1000])
											&& (stepCosts[reelPositions[0] / 1000] == stepCosts[reelPositions[2] / 1000])) {

										blinking = true;

										addDamage(stepCosts[reelPositions[0] / 1000], posX[activeIndex2], posY[activeIndex2]);
									}
								}
								busy = true;
								actionTimer = 1800;
								phase = 0;
							}
						}
					}

					break;

				case 3:

					betAmount = 1;
					phase = 2;
					// actionTimer is reused here as the random extra spin length, not as a delay.
					actionTimer = (short) GameData.randomInt(0, 2, GameData.random);
					break;
				}
			}

			break;

		case 26:

			if (fireKey) {
				finishAction();
			} else if (isFastMode) {
				dialog.selectPrevious();
			} else if (downKey) {
				dialog.selectNext();
			}
			inputFlags = 0;
			break;

		case 19:

			if (fireKey) {
				if (dialog.selectedIndex == 1) {
					finishAction();
				} else {
					startNext();
				}
			} else if ((isFastMode) || (downKey)) {
				if (dialog.selectedIndex == 1) {
					dialog.select(2);
				} else {
					dialog.select(1);
				}
			}

			inputFlags = 0;
			break;

		
		case 31:
		case 32:

			if (fireKey) {

				// Item 1 adds 100, item 2 toggles cheatLock, and item 3 raises the first seven
				// records to their goals, keeps record 7 at least 0, sets both level fields to 5
				// and saves.
				if (activeType == 31) {
					if (dialog.selectedIndex == 1) {
						addDamage((short) 100, posX[activeIndex2], posY[activeIndex2]);
					} else if (dialog.selectedIndex == 2) {
						cheatLock = !cheatLock;
					} else if (dialog.selectedIndex == 3) {
						for (int i = 0; i < 7; i++) {
							if (GameData.records[i] < GameData.levelGoals[i])
								GameData.records[i] = GameData.levelGoals[i];
						}

						if (GameData.records[7] < 0) {
							GameData.records[7] = 0;
						}
						GameData.unlockedLevels = 5;
						GameData.selectedLevel = 5;

						GameData.saveRecords();
					}

					activeIndex4 = -1;
					activeType = -1;

				} else if (activeType == 32) {

					if (dialog.selectedIndex == 1) {
						restartLevel(true);
					} else {
						activeIndex4 = -1;
						activeType = -1;
					}

				}

			} else if (isFastMode) {

				int i = dialog.selectedIndex;
				if (i > 1) {
					dialog.select((i - 1));
				} else {
					dialog.select((dialog.itemCount() - 1));
				}

			} else if (downKey) {

				int i = dialog.selectedIndex;
				if (i < dialog.itemCount() - 1) {
					dialog.select((i + 1));
				} else {
					dialog.select(1);
				}

			}
			inputFlags = 0;
			break;
		}
		}

		if (fireKey)
			fireKey = false;
		if (debugMode)
			debugMode = false;
		if (isFastMode)
			isFastMode = false;
		if (downKey)
			downKey = false;

	}

	/**
	 * Uses up one activation of the active cell. When none are left, a cell with FLAG_2 loses
	 * FLAG_1 and is released. runCommand always runs afterwards.
	 */
	private static void finishAction()
	{
		activeType = -1;
		activeTimer--;
		if (activeTimer <= 0) {

			{
				if((cellAttributes[activeIndex4] & FLAG_2) != 0)
				{
					cellAttributes[activeIndex4] &= (~FLAG_1);
				}
			}

			activeIndex4 = -1;
		}

		runCommand();
	}

	/**
	 * Activates the cell at cursorCol, if there is one, with levelData[cursorCol][0] activations.
	 */
	private static void startNext() {
		activeType = -1;
		activeIndex4 = -1;
		if (cursorCol > -1) {
			activeIndex4 = cursorCol;
			activeTimer = levelData[cursorCol][0];
			activeLevel = 1;
		}
	}

	private static int moveIndex;
	private static short[] objects;
	/**
	 * Every 2000 ms of accumulated time, each spawner may release one unit. Time past 2000 is
	 * dropped by resetting to 0. Spawner records are five shorts: x, y, kind, board value and
	 * units left. An x of -1 marks the record unused.
	 */
	private static void spawnObjects(int elapsed) {
		
		{
			
			moveIndex += elapsed;

			if (moveIndex >= 2000)
			{			
				moveIndex = 0;
				
				for (int i = 0; i < objects.length / 5; i++) {
					if (objects[i * 5] != -1) {
						if (objects[i * 5 + 4] > 0) {
							short scrX = (short) (objects[i * 5] + 512);
							short scrY = (short) (objects[i * 5 + 1] + 512);
							// Spawns only when the square of side cellSize centred on the point is
							// clear.
							if (!traceHit(scrX - (cellSize >> 1), 
									scrY - (cellSize >> 1),
									scrX + (cellSize >> 1), 
									scrY + (cellSize >> 1),
									boardA[i], (byte) 1, (short) -1, true)) {
								// Takes the first slot with state 5 in the current group's range.
								// groupRanges needs a row after currentGroup. If no slot is free,
								// nothing is spent.
								for (short slot = groupRanges[currentGroup][1]; slot < groupRanges[currentGroup + 1][1]; slot = (short) (slot + 1)) {
									if (states[slot] == 5) {
										grid[slot] = scrX;
										gridStatus[slot] = scrY;
										kinds[slot] = (byte) objects[((i * 5 + 2))];
										boardA[slot] = (byte) objects[(i * 5 + 3)];
										states[slot] = 4;
										setUnitState(slot, (byte) 0);
										pointsTable[slot] = 0;
										countdowns[slot] = 0;
										hitPoints[slot] = segmentOffsets[kinds[slot]];
										counters[slot] = 0;
										objects[(i * 5 + 4)] = (short) (objects[(i * 5 + 4)] - 1);
										if (objects[(i * 5 + 4)] <= 0)
											objects[(i * 5)] = -1;
										break;
									}
								}
							}
						}
					}
				}

			}
		}

	}

	private static String lookupText(int id)
	{
		return Resources.getText(id);
	}

	private static boolean musicOn;

	/**
	 * icons, when given, needs an entry per label. Height is capped at 130 however many items
	 * there are.
	 */
	private static void showMenu(String[] labels, short[] icons, boolean offsetItems, byte style) {
		dialog.clear();
		if (style == lastDir) {
			short[] metrics = Resources.loadShorts(-6, 0);
			dialog.setDimension(12, (metrics[22] - metrics[20] - 8));
			dialog.setColor(12, 0);
			dialog.setColor(5, 0);
		}
		else {
			dialog.setDimension(12, GameData.splashTimer);
			dialog.setColor(12, 16769284);
			dialog.setColor(13, 0);
			dialog.setColor(15, 16777215);
			dialog.setColor(16, 6579300);
			dialog.setColor(17, 9868950);
			dialog.setColor(5, GameData.score);
		}

		for (int i = 0; i < labels.length; i++) {
			short icon = -1;
			if (icons != null)
				icon = icons[i];
			MenuItem item = new MenuItem(labels[i], icon, dialog);
			if ((i != 0) && (offsetItems)) {
				item.indent = 16;
			}
			dialog.add(item);
		}

		int height;
		if ((height = dialog.contentHeight()) > 130)
			height = 130;
		dialog.setDimension(13, height);

		dialog.open();
	}

	private static int readOffset;

	@SuppressWarnings("unused")
	private static int readInt(byte[] data)
	{
		return (toUnsigned(data[(readOffset++)]) << 24) | (toUnsigned(data[(readOffset++)]) << 16) | (toUnsigned(data[(readOffset++)]) << 8)
		| toUnsigned(data[(readOffset++)]);
	}

	private static short readShort(byte[] data) {
		return (short) ((toUnsigned(data[(readOffset++)]) << 8) | toUnsigned(data[(readOffset++)]));
	}

	@SuppressWarnings("unused")
	private static byte readByte(byte[] data) {
		return data[(readOffset++)];
	}

	/**
	 * Undoes sign extension, so byte -1 gives 255.
	 */
	private static int toUnsigned(byte value) {
		return value & 0xFF;
	}

	@SuppressWarnings("unused")
	private static int integerSqrt(int value) {
		int root = 0;
		int bit = 32768; int trial; 
		for (int shift = 15;; 
				
				shift--)
		{
			if (value >= (trial = (root << 1) + bit << shift)) {
				value -= trial;
				root += bit;
			}
			if ((bit >>= 1) == 0) break;
		}
		return root;
	}

	/**
	 * A zero denominator means parallel or collinear segments, which count as no intersection. ua
	 * and ub are positions along each segment in 1/256 units, and the endpoints are included. The
	 * coordinate products are shifted left by 8, so they must fit in an int.
	 */
	private static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		int denom;
		if ((denom = x1 * (y4 - y3) + x2 * (y3 - y4) + x4 * (y2 - y1) + x3 * (y1 - y2)) == 0)
			return false;
		int ua = (x1 * (y4 - y3) + x3 * (y1 - y4) + x4 * (y3 - y1) << 8) / denom;
		int ub = -(x1 * (y3 - y2) + x2 * (y1 - y3) + x3 * (y2 - y1) << 8) / denom;

		if ((0 <= ua) && (ua <= 256) && (0 <= ub) && (ub <= 256))
			return true;
		return false;
	}
}

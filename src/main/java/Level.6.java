import javax.microedition.lcdui.Graphics;

public final class Level extends GameBase {
    public static int frameCounter;

    public static final short[] cellTypes = new short[]{
        (short) 1, (short) 2, (short) 3, (short) 4, (short) 6, (short) 5, (short) 7, (short) -2, (short) 9, (short) 10,
        (short) 18, (short) 16, (short) 17, (short) 14, (short) 15,
        (short) -3, (short) 22, (short) -4, (short) 21, (short) 13, (short) 8, (short) 12};
    public static int[] cameraOffset = new int[]{0, 0, 0, 0};
    public static int[] bounds = new int[]{0, 0, 0, 0};
    private static final byte[] tileWeights = new byte[]{7, 2, 3, 10, 2, 6, 1, 1, 2, 2, 4, 1, 1, 5, 3, 3, 1, 3, 5, 5, 4, 1, 1, 1, 3, 4, 3,
                                                       1, 1, 1, 1};
    private static int FLAG_1 = 1;
    private static int FLAG_4 = 4;
    private static int tileSize = 16;
    private static byte FACE_UP_BIT = 32;
    private static short cellCount;
    public static short currentGroup;
    private static short lastGroup;
    private static short[][] groupRanges;
    public static byte phase;
    private static int activeIndex4;
    private static byte activeType;
    private static byte menuIndex;
    private static short focusIndex;
    private static short focusHealth;
    private static boolean gameOver;
    public static Menu menu;
    private static short[] groupStates;
    private static short bossIndex;
    private static boolean cheatLock;
    private static boolean[] buttonStates;
    private static byte endSound;
    private static int animX;
    private static int animY;
    private static int animZ;
    private static int activeIndex;
    private static int animB;
    private static int inputFlags;
    private static short ballSize;
    private static short[] posX;
    private static short[] posY;
    private static short[] dragDist;
    private static byte[] facingDir;
    private static short[] energy;
    private static byte[] cooldowns;
    private static int[] countdownTimers;
    private static int[] durations;
    private static int[] cooldownTimers;
    private static byte activeIndex3;
    private static boolean firstFrame;
    private static int bestTime;
    private static short excludedIndex;
    private static boolean actionTaken;
    private static short[] grid;
    private static short[] gridStatus;
    private static byte[] kinds;
    private static byte[] unitFacing;
    private static byte[] states;
    private static byte[] boardC;
    private static int[] pointsTable;
    private static byte[] hitPoints;
    private static int[] counters;
    private static byte[] countdowns;
    private static byte[] unitAttack;
    private static byte[] speeds;
    private static byte[] unitReward;
    private static short cellSize;
    private static short screenHeight2;
    private static int frameScale;

	private static void drawPlayerMarker(Graphics g) {
		// While bestTime is above -1, the marker is hidden for the first 150 of every 300 frames,
		// so it blinks.
		if (bestTime > -1 && frameCounter % 300 < 150) {
			return;
		} else {
			int trailAnim = 0;

			projectToScreen(posX[0], posY[0]);

			int xScreen = (animX - cameraOffset[0]) + 64;
			int yScreen = (animY - cameraOffset[1]) + 70;

			// base sprite under the marker
			Resources.drawSprite(xScreen, yScreen, 534, g);

			if (countdownTimers[0] > 0) {
				// Four frames of 120 ms each while countdownTimers[0] is positive.
				int walkAnimation = (durations[0] / 120) % 4;

				int directionAnim;
				switch (facingDir[0]) {

				case 0:
					directionAnim = 26;
					break;

				case 1:
					directionAnim = 25;
					break;

				case 2:
					directionAnim = 27;
					break;

				default:
					directionAnim = 28;
					break;
				}

				Resources.drawSpriteFrame(xScreen, yScreen,
						directionAnim, walkAnimation, g);
				return;
			}

			// 28800 / dragDist[0] is spread over 8 frames, so a dragDist[0] of 120 gives 30 ms per
			// frame. dragDist[0] must be non-zero here.
			int dashAnimation = (28800 / dragDist[0]) / 8;
			int aFrame = (durations[0] / dashAnimation) % 8;
			int standingAnim;

			if (facingDir[0] == 0) {
				trailAnim = 29;
				standingAnim = 41;
			} else if (facingDir[0] == 1) {
				trailAnim = 24;
				standingAnim = 40;
			} else if (facingDir[0] == 2) {
				trailAnim = 30;
				standingAnim = 42;
			} else {
				trailAnim = 31;
				standingAnim = 43;
			}

			if (durations[0] == 0) {
				switch (facingDir[0]) {
				case 0:
					standingAnim = 743;
					break;
				case 1:
					standingAnim = 742;
					break;
				case 2:
					standingAnim = 744;
					break;
				default:
					standingAnim = 745;
				}

				Resources.drawSprite(xScreen, yScreen, standingAnim, g);
			} else {
				Resources.drawSpriteFrame(xScreen, yScreen, standingAnim,
						aFrame, g);
			}

			if (excludedIndex != -1) {
				int dashingAnim;
				switch (facingDir[0]) {
				case 0:
					dashingAnim = 177;
					break;

				case 1:
					dashingAnim = 176;
					break;

				case 2:
					dashingAnim = 178;
					break;

				default:
					dashingAnim = 179;
					break;
				}

				Resources.drawSprite(xScreen, yScreen, dashingAnim, g);
			} else if (actionTaken) {
				int triggerAnim;

				switch (facingDir[0]) {

				case 0:
					triggerAnim = 187;
					break;

				case 1:
					triggerAnim = 186;
					break;

				case 2:
					triggerAnim = 188;
					break;

				default:
					triggerAnim = 189;
					break;
				}

				Resources.drawSprite(xScreen, yScreen, triggerAnim, g);
			} else {
				if (durations[0] == 0) {
					switch (facingDir[0]) {

					case 0:
						standingAnim = 183;
						break;

					case 1:
						standingAnim = 162;
						break;

					case 2:
						standingAnim = 192;
						break;

					default:
						standingAnim = 201;
						break;
					}

					Resources.drawSprite(xScreen, yScreen, standingAnim, g);
				} else {
					Resources.drawSpriteFrame(xScreen, yScreen,
							trailAnim, aFrame, g);
				}
			}
		}
	}

	private static void drawSecondaryMarker(Graphics g) {
		if (bestTime > -1 && frameCounter % 300 < 150) {
			return;
		} else {
			projectToScreen(posX[1], posY[1]);

			int xScreen = (animX - cameraOffset[0]) + 64;
			int yScreen = (animY - cameraOffset[1]) + 70;

			Resources.drawSprite(xScreen, yScreen, 534, g);

			// walkAnimation is the frame count, aFrame the time per frame
			int walkAnimation, aFrame, standingAnim;
			if (countdownTimers[1] != -1) {
				walkAnimation = 4;
				aFrame = 120;
				if (facingDir[1] == 0)
					standingAnim = 34;
				else if (facingDir[1] == 1)
					standingAnim = 33;
				else if (facingDir[1] == 2)
					standingAnim = 35;
				else
					standingAnim = 36;
			}

			else {
				// Same timing with half the base: a dragDist[1] of 90 gives 14400 / 90 / 8 = 20 ms
				// per frame. dragDist[1] must be non-zero.
				int walkAnimation1 = 14400 / dragDist[1];
				walkAnimation = 8;
				aFrame = walkAnimation1 / 8;
				if (facingDir[1] == 0)
					standingAnim = 37;
				else if (facingDir[1] == 1)
					standingAnim = 32;
				else if (facingDir[1] == 2)
					standingAnim = 38;
				else
					standingAnim = 39;
			}
			if (durations[1] == 0) {
				if (facingDir[1] == 0)
					standingAnim = 362;
				else if (facingDir[1] == 1)
					standingAnim = 361;
				else if (facingDir[1] == 2)
					standingAnim = 363;
				else
					standingAnim = 364;
				Resources.drawSprite(xScreen, yScreen, standingAnim, g);
			}

			else
				Resources.drawSpriteFrame(xScreen, yScreen, standingAnim,
						(durations[1] / aFrame) % walkAnimation, g);
		}
	}

	private static void setUnitState(int i, byte b) {
		// State 3 seeds pointsTable with the current facing for the detour, state 4 keeps the
		// detour value, and every other state clears it.
		if (b == 3)
			pointsTable[i] = (int) unitFacing[i];
		else if (b != 4)
			pointsTable[i] = 0;
		boardC[i] = b;
	}

	private static void updateUnits(int elapsedTime) {
		boolean unitEnteredHitbox = false, playerUnitInteractionCheck = false, finalIteration = false;
		int scanLimit;
		if (activeIndex3 != -1 && firstFrame
				&& cooldowns[activeIndex3] == 4)
			scanLimit = 1;
		else
			scanLimit = 0;
		// scanLimit adds one pass beyond the group's range. It does so only while firstFrame is
		// set and activeIndex3 names a player whose cooldowns entry is 4. That pass handles slot
		// cellCount - 1 and copies its position back to that player.
		for (short i = groupRanges[currentGroup][1]; i < groupRanges[currentGroup
				+ 1][1]
				+ scanLimit; i++) {
			// the extra pass handles the unit in the last slot
			if (i == groupRanges[currentGroup + 1][1]) {
				i = (short) (cellCount - 1);
				finalIteration = true;
			}
			playerUnitInteractionCheck = false;

			// only units of the current group are updated, plus the focused
			// unit in phases 13 and 15
			if (currentGroup != lastGroup
					&& ((activeType != 13 && activeType != 15) || (menuIndex != 1 || focusIndex != i)))
				continue;

			// updating unit movement
			if (states[i] == 4) {
				int unitMovedX = grid[i];
				int unitMovedY = gridStatus[i];
				int finalPositionX = unitMovedX;
				int finalPositionY = unitMovedY;

				// Step length is elapsedTime * speed / 32, e.g. 40 ms at speed 16 gives 20, and
				// the marked unit gets 25 for the same frame. It is raised to 1 so a short frame
				// never stalls the unit.
				short unitSpeed = (short) (elapsedTime * speeds[kinds[i]] >> 5);
				if (bossIndex == i) {
					// the marked unit moves 25% faster
					unitSpeed += unitSpeed / 4;
				}

				if (unitSpeed <= 0) {
					unitSpeed = 1;
				}

				if (activeType == 13 && menuIndex == 1 && focusIndex == i) {
					focusHealth -= unitSpeed;
					if (focusHealth <= 0) {
						// Caps the final step at what focusHealth had left: with 3 left and a step
						// of 5, focusHealth ends at -2 and the step becomes 3.
						unitSpeed += focusHealth;
						finishAction();
					}
				}

				// finds the closest player to the unit
				int temp;
				boolean closestPlayerIsPlayer2 = false;

				if (finalIteration) {
					// the unit in the last slot targets the other player
					if (activeIndex3 == 0)
						closestPlayerIsPlayer2 = true;
					else
						closestPlayerIsPlayer2 = false;
				} else {
					// Manhattan distance; a tie goes to player 0.
					temp = Math.abs(posX[0] - unitMovedX)
							+ Math.abs(posY[0] - unitMovedY);
					if (temp > Math.abs(posX[1] - unitMovedX)
							+ Math.abs(posY[1] - unitMovedY))
						closestPlayerIsPlayer2 = true;
					else
						closestPlayerIsPlayer2 = false;
				}

				short playerTargetPositionX, playerTargetPositionY;
				int targetedPlayer;
				// Player 0 is the target whenever player 1's cooldowns entry is not 4. Player 1 is
				// chosen only when its entry is 4 and it is closer, or when player 0's entry is
				// not 4.
				if ((closestPlayerIsPlayer2 == false && cooldowns[0] == 4)
						|| cooldowns[1] != 4) {
					playerTargetPositionX = posX[0];
					playerTargetPositionY = posY[0];
					targetedPlayer = 0;
				} else {
					playerTargetPositionX = posX[1];
					playerTargetPositionY = posY[1];
					targetedPlayer = 1;
				}

				// directions: 0 up, 1 right, 2 down, 3 left
				switch (boardC[i]) {

				// case 0: randomly selects a direction toward the target
				case 0:
					int direction = GameUtil.randomInt(0, 1,
							GameUtil.random);
					if (grid[i] < playerTargetPositionX && direction == 0)
						unitFacing[i] = 1;
					else if (grid[i] >= playerTargetPositionX && direction == 0)
						unitFacing[i] = 3;
					else if (gridStatus[i] < playerTargetPositionY)
						unitFacing[i] = 2;
					else
						unitFacing[i] = 0;

					setUnitState(i, (byte) 1);
					break;

				// case 1: moving
				case 1:
					unitEnteredHitbox = moveUnit(unitFacing[i], i, unitSpeed,
							unitMovedX, unitMovedY);
					unitMovedX = animX;
					unitMovedY = animY;

					// The focused unit in phase 13 keeps its direction even when blocked.
					if (activeType == 13 && menuIndex == 1
							&& focusIndex == i)
						break;

					if (unitEnteredHitbox) {
						// blocked: look for a way around
						setUnitState(i, (byte) 3);
					} else {
						// checkCollision returns true when the target shares a row or column, and
						// leaves the direction toward it in animX.
						if (checkCollision(i,
								playerTargetPositionX, playerTargetPositionY)) {
							unitFacing[i] = (byte) animX;
							pointsTable[i] = 0;
							break;
						} else
							pointsTable[i] += elapsedTime;

						// After 1500 ms of walking without lining up with the target, the unit
						// picks a new direction.
						if (pointsTable[i] >= 1500) {
							// no line to the target for a while: pick a new direction
							pointsTable[i] = 0;
							setUnitState(i, (byte) 0);
						}
					}
					break;

				// case 2: attacking
				case 2:
					if (!finalIteration) {
						pointsTable[i] -= elapsedTime;
						if (firstFrame)
							buttonStates[targetedPlayer] = true;
						if (pointsTable[i] <= 0) {
							// In state 2, pointsTable counts down to the next attack, which
							// repeats every 1000 ms.
							pointsTable[i] = 1000;
							counters[i] = 1;
							countdowns[i] = (byte) GameUtil.randomInt(0, 1,
									GameUtil.random);

							if (firstFrame) {
								// Kinds 4, 5 and 6 deal damage as the attack starts; other kinds
								// defer it until the attack animation ends.
								if (kinds[i] == 4 || kinds[i] == 5
										|| kinds[i] == 6) {
									// Damage applies only while cheatLock is off and bestTime is
									// -1, and every hit sets cooldownTimers to 600.
									if (!cheatLock && bestTime == -1) {
										energy[targetedPlayer] -= unitAttack[kinds[i]];
										cooldownTimers[targetedPlayer] = 600;

										// The marked unit deals half again as much, halved in
										// integers: an attack of 5 takes 7.
										if (bossIndex == i)
											energy[targetedPlayer] -= unitAttack[kinds[i]] / 2;
									}
								} else {
									// the hit lands later; remember the target in the upper bits
									countdowns[i] += (((byte) targetedPlayer) + 1) << 4;
								}

								if (targetedPlayer == 1
										&& activeType == 1) {
									startNext();
								}

								if (energy[targetedPlayer] <= 0) {
									// player has died
									inputFlags = 0;
									showMenu(new String[] { lookupText(69) }, null, false, endSound);
									activeType = 24;
									activeIndex4 = 666;
									gameOver = true;
								}
							}
						}
					}
					break;

				// case 3: chooses a detour direction
				case 3:
					// pointsTable is 0 or 2 here when the blocked direction was up or down, so the
					// detour turns sideways; otherwise it turns vertically.
					if (unitMovedX < playerTargetPositionX
							&& (pointsTable[i] == 0
									|| pointsTable[i] == 2))
						unitFacing[i] = 1;
					else if (unitMovedX >= playerTargetPositionX
							&& (pointsTable[i] == 0
									|| pointsTable[i] == 2))
						unitFacing[i] = 3;
					else if (unitMovedY < playerTargetPositionY)
						unitFacing[i] = 2;
					else
						unitFacing[i] = 0;

					// setUnitState(i, 3) left the pre-detour direction d in pointsTable.
					// Multiplying by nine stores d in both the low 3 bits and the bits above them,
					// e.g. d = 2 gives 18 = (2 << 3) | 2. State 4 keeps this value because
					// setUnitState does not clear it for state 4.
					pointsTable[i] += (pointsTable[i] << 3);
					setUnitState(i, (byte) 4);
					break;

				// case 4: moving along a detour around an obstacle
				case 4:
					// pointsTable holds the direction to return to in the
					// upper bits and the original direction in the lower 3 bits
					int tempFinalPositionX = unitMovedX;
					int tempFinalPositionY = unitMovedY;

					if ((pointsTable[i] >> 3) == 3)
						tempFinalPositionX -= unitSpeed;
					else if ((pointsTable[i] >> 3) == 1)
						tempFinalPositionX += unitSpeed;
					else if ((pointsTable[i] >> 3) == 0)
						tempFinalPositionY -= unitSpeed;
					else if ((pointsTable[i] >> 3) == 2)
						tempFinalPositionY += unitSpeed;

					boolean traceTemporaryMovement = traceHit(
							tempFinalPositionX - (cellSize >> 1),
							tempFinalPositionY - (cellSize >> 1),
							tempFinalPositionX + (cellSize >> 1),
							tempFinalPositionY + (cellSize >> 1), unitFacing[i],
							(byte) 1, i, true);

					// the way back is free
					if (traceTemporaryMovement == false) {
						if ((pointsTable[i] >> 3) == (pointsTable[i] & 7)) {
							// back on the original direction
							unitFacing[i] = (byte) (pointsTable[i] & 7);
							setUnitState(i, (byte) 1);
							break;
						} else {
							if (unitFacing[i] == 3) {
								unitFacing[i] = (byte) (pointsTable[i] >> 3);
								// Before turning back, the return direction becomes the opposite
								// of the way the detour was heading: left gives right (1 << 3 =
								// 8), right gives left (24), up gives down (16) and down gives up
								// (0). The low 3 bits keep the original direction.
								pointsTable[i] = (pointsTable[i] & 7) + 8;
							} else if (unitFacing[i] == 1) {
								unitFacing[i] = (byte) (pointsTable[i] >> 3);
								pointsTable[i] = (pointsTable[i] & 7) + 24;
							} else if (unitFacing[i] == 0) {
								unitFacing[i] = (byte) (pointsTable[i] >> 3);
								pointsTable[i] = (pointsTable[i] & 7) + 16;
							} else {
								unitFacing[i] = (byte) (pointsTable[i] >> 3);
								pointsTable[i] = (pointsTable[i] & 7) + 0;
							}

							// Two steps are taken, each checked by moveUnit: first in the
							// turned-back direction, then from that result in the new return
							// direction.
							moveUnit(unitFacing[i], i, unitSpeed, unitMovedX,
									unitMovedY);
							int preliminaryX = animX;
							int preliminaryY = animY;

							moveUnit((byte) (pointsTable[i] >> 3), i,
									unitSpeed, preliminaryX, preliminaryY);
							unitMovedX = animX;
							unitMovedY = animY;
						}
					} else {
						unitEnteredHitbox = moveUnit(unitFacing[i], i, unitSpeed,
								unitMovedX, unitMovedY);

						unitMovedX = animX;
						unitMovedY = animY;

						if (unitEnteredHitbox) {
							// animB comes from the traceHit call inside moveUnit; zero sends the
							// unit back to state 0 to pick a fresh direction.
							if (animB == 0) {
								setUnitState(i, (byte) 0);
								break;
							}

							int theDirection = (byte) (pointsTable[i] >> 3);

							// When blocked while detouring, the facing that hit the obstacle
							// becomes the return direction in the upper bits. The unit then turns
							// across it, choosing down only when the previous return direction was
							// up, and left only when it was right.
							pointsTable[i] = (pointsTable[i] & 7)
									+ (unitFacing[i] << 3);

							if (unitFacing[i] == 3
									|| unitFacing[i] == 1) {
								if (theDirection == 0)
									unitFacing[i] = 2;
								else
									unitFacing[i] = 0;
							} else {
								// the next direction is left or right
								if (theDirection == 1)
									unitFacing[i] = 3;
								else
									unitFacing[i] = 1;
							}
						}
					}
					break;
				default:
					break;
				}

				if (activeType != 15 || menuIndex != 1
						|| focusIndex != i) {
					if (kinds[i] == 4 || kinds[i] == 5 || kinds[i] == 6) {
						unitEnteredHitbox = false;

						// Kinds 4 to 6 attack at range when hitsAnything finds nothing between
						// unit and target. Other kinds need their attack box to overlap the
						// target's square of side ballSize.
						if (Math.abs(grid[i] - playerTargetPositionX)
								+ Math.abs(gridStatus[i]
										- playerTargetPositionY) <= 1536) {
							int xOffset = grid[i] - playerTargetPositionX;
							int yOffset = gridStatus[i] - playerTargetPositionY;

							if (integerSqrt(xOffset * xOffset + yOffset
									* yOffset) <= 1536) {
								if (!(hitsAnything(grid[i], gridStatus[i],
										playerTargetPositionX,
										playerTargetPositionY, i))) {
									if (boardC[i] != 2) {
										setUnitState(i, (byte) 2);
										counters[i] = 0;
										pointsTable[i] = 1000;
										playerUnitInteractionCheck = true;
									}

									unitEnteredHitbox = true;
								}
							}
						}

						if (boardC[i] == 2
								&& !unitEnteredHitbox) {
							// target out of range: resume walking
							setUnitState(i, (byte) 0);
						}
					} else {
						// sets the unit's attack box
						int frameOverride = 0;
						// The pass for slot cellCount - 1 gets an attack box reaching twice
						// screenHeight2.
						if (finalIteration)
							frameOverride = screenHeight2;

						setLandingRect(unitMovedX, unitMovedY, unitFacing[i],
								cellSize, screenHeight2 + frameOverride);

						if (overlapsBox(animX, animY, animZ, activeIndex,
								playerTargetPositionX - (ballSize >> 1),
								playerTargetPositionY - (ballSize >> 1),
								playerTargetPositionX + (ballSize >> 1),
								playerTargetPositionY + (ballSize >> 1))) {
							if (boardC[i] != 2) {
								setUnitState(i, (byte) 2);
								counters[i] = 0;
								playerUnitInteractionCheck = true;
							}
						} else if (boardC[i] == 2)
							setUnitState(i, (byte) 0);
					}
				}

				grid[i] = (short) unitMovedX;
				gridStatus[i] = (short) unitMovedY;

				if (finalIteration) {
					posX[activeIndex3] = grid[i];
					posY[activeIndex3] = gridStatus[i];
					facingDir[activeIndex3] = unitFacing[i];

					// durations grows while the controlled unit moves or its walk timers run, and
					// drops to 0 when it stands still; that zero makes the draw methods pick the
					// standing sprites.
					if ((unitMovedX != finalPositionX || unitMovedY != finalPositionY)
							|| ((activeIndex3 == 0 && countdownTimers[activeIndex3] > 0 && durations[activeIndex3] != 0) || (activeIndex3 == 1 && countdownTimers[activeIndex3] != -1))) {
						durations[activeIndex3] += elapsedTime;

						if (activeIndex3 == 1 && activeType == 1) {
							startNext();
						}
					} else {
						durations[activeIndex3] = 0;
					}
				} else {
					// restarts the animation timer when the unit stands still
					// or has just started attacking
					if ((unitMovedX == finalPositionX
							&& unitMovedY == finalPositionY || playerUnitInteractionCheck)
							&& (boardC[i] != 2 || counters[i] == 0)) {
						counters[i] = 0;
					} else
						counters[i] += elapsedTime;
				}

				// attack animation finished
				if (!finalIteration && boardC[i] == 2
						&& counters[i] >= Resources.getDuration(cellFrames[kinds[i]][0]) * frameScale) {
					counters[i] = 0;

					if (activeType == 15 && menuIndex == 1
							&& focusIndex == i) {
						finishAction();
					} else if ((countdowns[i] & 48) != 0) {
						// Bits 4-5 hold the target player plus one, set when the attack started.
						// For example, player 1 is stored as 2 << 4 = 32, and ((32 & 48) >> 4) - 1
						// = 1. Zero there means no deferred hit.
						targetedPlayer = ((countdowns[i] & 48) >> 4) - 1;

						if (!cheatLock && bestTime == -1) {
							energy[targetedPlayer] -= unitAttack[kinds[i]];
							cooldownTimers[targetedPlayer] = 600;
							if (bossIndex == i)
								energy[targetedPlayer] -= unitAttack[kinds[i]] / 2;

							if (targetedPlayer == 1
									&& activeType == 1) {
								startNext();
							}

							if (energy[targetedPlayer] <= 0) {
								// player has died
								inputFlags = 0;
								showMenu(new String[] { lookupText(69) }, null, false, endSound);
								activeType = 24;
								activeIndex4 = 666;
								gameOver = true;
							}
						}
					}
				}
			} else if (states[i] <= 3) {
				// states 0-3: the unit slides in that direction
				int tempX = grid[i];
				int tempY = gridStatus[i];
				short unitSpeed = (short) (elapsedTime * 120 >> 5);
				if (unitSpeed <= 0) {
					unitSpeed = 1;
				}

				if (states[i] == 3)
					tempX -= unitSpeed;
				else if (states[i] == 1)
					tempX += unitSpeed;
				else if (states[i] == 0)
					tempY -= unitSpeed;
				else if (states[i] == 2)
					tempY += unitSpeed;

				// set when the slide ends
				boolean unitAttacksPlayer = false;
				boolean traceResult = traceHit(tempX - (cellSize >> 1), tempY
						- (cellSize >> 1), tempX + (cellSize >> 1), tempY
						+ (cellSize >> 1), states[i], (byte) 1, i, true);
				if (traceResult) {
					// A value other than -666 in animX or animY marks the axis traceHit corrected,
					// and animX + animZ (or animY + animZ) is the offset applied along it.
					if (animX != -666)
						tempX += animX + animZ;
					else if (animY != -666)
						tempY += animY + animZ;
					unitAttacksPlayer = true;
				} else {
					// pointsTable is the remaining slide distance; the slide ends when it runs out
					// or the unit hits something.
					pointsTable[i] -= unitSpeed;
					if (pointsTable[i] <= 0) {
						unitAttacksPlayer = true;
					}
				}

				if (unitAttacksPlayer) {
					// Reused as the 1000 ms wait of state 6, after which the unit returns to state
					// 4 with boardC state 0.
					pointsTable[i] = 1000;
					if (hitPoints[i] <= 0) {
						// no hit points left: the unit is removed and its reward given
						states[i] = 5;
						short reward = (short) unitReward[kinds[i]];

						if (bossIndex == i) {
							// the marked unit gives ten times the reward
							reward *= 10;
							bossIndex = -1;
						}

						addPopup(reward, grid[i], gridStatus[i]);

						// Counts units removed from the current group.
						groupStates[currentGroup]++;

						selectNextPiece(true, i);
					} else {
						states[i] = 6; // waits before moving again
					}
				}

				grid[i] = (short) tempX;
				gridStatus[i] = (short) tempY;
				counters[i] = 0;
			} else if (states[i] == 6) {
				pointsTable[i] -= elapsedTime;
				if (pointsTable[i] <= 0) {
					setUnitState(i, (byte) 0);
					states[i] = 4;
				}
				counters[i] = 0;
			} else if (states[i] == 7)
				counters[i] = 0;
		}
	}

	// Moves one step in the given direction (0 up, 1 right, 2 down, 3 left);
	// the new position is left in animX/animY, returns true when blocked.
	private static boolean moveUnit(byte type, short i, short unitSpeed,
			int unitMovedX, int unitMovedY) {
		if (type == 3) {
			unitMovedX -= unitSpeed;
		} else if (type == 1) {
			unitMovedX += unitSpeed;
		} else if (type == 0) {
			unitMovedY -= unitSpeed;
		} else if (type == 2) {
			unitMovedY += unitSpeed;
		}

		boolean traceBlockingResult = traceHit(unitMovedX
				- (cellSize >> 1), unitMovedY - (cellSize >> 1),
				unitMovedX + (cellSize >> 1), unitMovedY
						+ (cellSize >> 1), type, (byte) 1, i, true);
		if (traceBlockingResult) {
			if (animX != -666) {
				unitMovedX += animX + animZ;
			} else if (animY != -666)
				unitMovedY += animY + animZ;
			// The resulting position is always left in animX/animY, overwriting what traceHit
			// stored there, so callers must read it before any other traceHit call.
			animX = unitMovedX;
			animY = unitMovedY;

			return true;
		} else {
			animX = unitMovedX;
			animY = unitMovedY;

			return false;
		}
	}

    // When the target shares a row or column with the cell, stores the
    // direction toward it in animX (0 up, 1 right, 2 down, 3 left).
    private static boolean checkCollision(short i, short targetX, short targetY) {
        boolean isVerticalCollision = false, isHorizontalCollision = false;
        // Row overlap is tested first, so a target overlapping both ways is reported as left or
        // right.
        if (targetY + (ballSize >> 1) >= gridStatus[i] - (cellSize >> 1) && targetY - (ballSize >> 1) <= gridStatus[i] + (cellSize >> 1)) {
            isVerticalCollision = true;
        } else if (targetX + (ballSize >> 1) >= grid[i] - (cellSize >> 1) && targetX - (ballSize >> 1) <= grid[i] + (cellSize >> 1)) {
            isHorizontalCollision = true;
        }

        if (isVerticalCollision) {
            // target is to the left of the cell
            if (targetX < grid[i]) {
                animX = 3;
            } else if (targetX >= grid[i]) {
                // target is to the right of the cell
                animX = 1;
            }
            return true;
        } else if (isHorizontalCollision) {
            if (targetY < gridStatus[i]) { // target is above
                animX = 0;
            } else if (targetY >= gridStatus[i]) { // target is below
                animX = 2;
            }
            return true;
        }
        return false;
    }
}

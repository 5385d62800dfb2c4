import javax.microedition.lcdui.Graphics;

public final class Level extends BaseCanvas {

	public static int frameCounter;

	public static int[] cameraOffset = { 0, 0, 0, 0 };

	public static int[] bounds = { 0, 0, 0, 0 };

	private static final byte[] ANIM_BASE_DELAY = { 7, 2, 3, 10, 2, 6, 1,
			1, 2, 2, 4, 1, 1, 5, 3, 3, 1, 3, 5, 5, 4, 1, 1, 1, 3,
			4, 3, 1, 1, 1, 1 };

	private static int CMD_SHOW_2 = 1;

	private static byte CMD_SHOW_3 = 32;

	private static int pushX = 0;

	private static int pushY = 0;

	private static int pushPad = 0;

	private static short[] currentLevelData;

	private static short currentLevelWidth;

	private static short currentLevelHeight;

	private static short levelEntityCount;

	public static short currentGroup;

	private static short[] edgePts = new short[100];

	private static short edgePtr;

	private static short edgeCurrent;

	private static byte activeType;

	private static byte menuIndex;

	private static short focusIndex;

	private static byte scriptDirection;

	private static short scriptDistance;

	private static short bg_top;

	private static short bg_right;

	private static boolean radarMode;

	private static short[] cardPower;

	public static Menu overlayMenu;

	private static boolean alertFlag;

	private static boolean highlightGauges;

	private static boolean cameraMoving;

	private static int hitIndex;

	private static int vx;

	private static int vy;

	private static int vz;

	private static int activeIndex;

	private static final short[] noiseSprites;

	private static int sweepX;

	private static int sweepDir;

	private static int sweepSpeed;

	private static int sweepTick;

	private static int inputFlags;

	private static short ballSize;

	private static short ballReach;

	private static short[] ballX;

	private static short[] ballY;

	private static short[] prevBallX;

	private static short[] prevBallY;

	private static short[] ballSpeed;

	private static byte[] facing;

	private static short[] health;

	private static byte[] maxHealth;

	private static byte[] playerState;

	private static int[] actionState;

	private static int[] moveTime;

	private static int[] hurtTimer;

	private static byte activePlayer;

	private static byte linkedPlayer;

	private static boolean inputEnabled;

	private static int highlightTimer;

	private static short nearBlock;

	private static short heldBlock;

	private static boolean pushing;

	private static short[] entityX;

	private static short[] entityY;

	private static byte[] entityKind;

	private static byte[] entityDir;

	private static byte[] entityState;

	private static byte[] entityFrame;

	private static int[] entityTimer;

	private static byte[] entityHits;

	private static int[] entityTick;

	private static byte[] entityPhase;

	private static short[] blockX;

	private static short[] blockY;

	private static short[] blockKind;

	private static byte[] blockSlide;

	// Stores the (item, group) pair once and writes its 1-based id into the grid cell.
	private static void indexEdge(int idx, short item, short group) {
		// A negative group leaves the grid cell unchanged.
		if (group < 0) {
			return;
		}

		for (short e = 0; e < edgePtr; e++) {
			if (edgePts[e * 2] == item && edgePts[e * 2 + 1] == group) {
				// Ids are 1-based past edgeCurrent. With edgeCurrent 10, the first distinct pair
				// gets 11, and a repeated pair reuses its existing id.
				currentLevelData[idx] = (short) (edgeCurrent + e + 1);
				return;
			}
		}

		edgePts[edgePtr * 2] = item;
		edgePts[edgePtr * 2 + 1] = group;
		edgePtr++;
		currentLevelData[idx] = (short) (edgeCurrent + edgePtr);
	}

	// Fills empty cells below the lower of the two rows with the given code.
	private static void lockTopCells(short startX, short startY, short endX,
			short endY, short code) {
		// Filling starts at the smaller of startY and endY. It covers only consecutive -1 cells
		// per column, stopping at the first filled cell or at the bottom edge.
		short y = (short) (startY - 1);
		short maxY = (short) (endY - 1);
		if (y > maxY) {
			y = maxY;
		}

		for (short x = startX; x < endX; x++) {
			for (int z = y + 1; z < currentLevelHeight && currentLevelData[z * currentLevelWidth + x] == -1; z++) {
				currentLevelData[z * currentLevelWidth + x] = code;
			}
		}
	}

	private static void drawTimeline(Graphics g) {
		if (!radarMode) {
			g.setColor(7605760);
			g.fillRect(0, 140, 128, 1);

			for (int x = 31; x > 0; x -= 38) {
				Sprites.drawSprite(31, 160, 290, g);
			}

			Sprites.drawSprite(128, 160, 295, g);
			g.setClip(0, 144, 128, 14);

			// The last two entries of cardPower are never drawn.
			for (int idx = 0; idx < cardPower.length && idx <= cardPower.length - 3; idx++) {
				// The value is rounded to the nearest thousand, and 10 wraps to 0. Under the clip
				// at y 144 to 158 the digit rolls like an odometer. For example, 2750 shows digit
				// 3 at y 127 + 15 = 142, entering from above.
				int integerCard = cardPower[idx] / 1000;
				int fractionalCard;
				if ((fractionalCard = cardPower[idx] % 1000) >= 500) {
					integerCard++;
				}

				if (integerCard > 9) {
					integerCard = 0;
				}

				int spriteID = 296 + integerCard;
				if (fractionalCard < 500) {
					Sprites.drawSprite(109 - idx * 10, 147 + fractionalCard / 50, spriteID, g);
				} else {
					Sprites.drawSprite(109 - idx * 10, 127 + fractionalCard / 50, spriteID, g);
				}
			}

			g.setClip(0, 0, 128, 160);
			Sprites.drawSprite(0, 160, 294, g);
			if (activePlayer == 0) {
				Sprites.drawSprite(0, 160, 307, g);
			} else {
				Sprites.drawSprite(0, 160, 308, g);
			}

			// An active hurt timer blinks the marker, shown in the upper half of each 200-unit
			// period.
			if (hurtTimer[0] > 0 && hurtTimer[0] % 200 > 100) {
				Sprites.drawSprite(0, 160, 291, g);
			}

			if (hurtTimer[1] > 0 && hurtTimer[1] % 200 > 100) {
				Sprites.drawSprite(0, 160, 292, g);
			}

			drawGauges(true, g);
		}
	}

	// Draws the health bars either in the status bar (fixed) or above each active player.
	private static void drawGauges(boolean fixed, Graphics g) {
		for (int idx = 0; idx < 2; idx++) {
			short cur = health[idx];
			byte max = maxHealth[idx];
			int color;
			// The thresholds use integer division: with max 10, 3 or less flashes red and 6 or
			// less is yellow. Highlighting overrides both with blue.
			if (cur <= max / 3) {
				if (frameCounter / 200 % 2 == 0) {
					color = 16711680;
				} else {
					color = 10027008;
				}
			} else if (cur <= 2 * max / 3) {
				color = 16776960;
			} else {
				color = 65280;
			}

			if (highlightGauges || highlightTimer > -1) {
				color = 255;
			}

			// The 8-bit fixed point keeps the fraction before scaling to 20 pixels. For example, 5
			// of 10 gives 1280 / 10 * 20 >> 8 = 10. maxHealth must not be 0.
			int h = (cur << 8) / max * 20 >> 8;
			if (fixed) {
				g.setColor(color);
				g.fillRect(24 + idx * 30, 137 + (20 - h), 4, h);
			} else if (playerState[idx] == 4) {
				projectToScreen((int) ballX[idx], (int) ballY[idx]);
				int zx = vx - cameraOffset[0] + 64 + 0;
				int zy = vy - cameraOffset[1] + 70 + 0;
				g.setColor(0);
				g.fillRect(zx - 10 - 1, zy + 4, 22, 6);
				g.setColor(color);
				g.fillRect(zx - 10, zy + 5, h, 4);
			}
		}
	}

	private static void drawRadar(Graphics g) {
		if (radarMode) {
			if (MainCanvas.randomInt(0, 1000, MainCanvas.random) < 250) {
				int x = MainCanvas.randomInt(0, 128, MainCanvas.random);
				int y = MainCanvas.randomInt(0, 140, MainCanvas.random);
				int idx = MainCanvas.randomInt(0, noiseSprites.length - 1, MainCanvas.random);
				Sprites.drawSprite(x, y, noiseSprites[idx], g);
			}

			g.setColor(0);
			for (int i = 0; i < 8; i++) {
				g.fillRect(MainCanvas.randomInt(0, 128, MainCanvas.random),
						MainCanvas.randomInt(0, 140, MainCanvas.random), 1, 1);
			}

			// A vertical sweep line that randomly appears, changes direction and disappears.
			if (sweepTick > frameCounter % 300) {
				if (sweepX == -1 && MainCanvas.randomInt(0, 100, MainCanvas.random) < 30) {
					// sweepX holds pixels << 9, and -1 marks the sweep as hidden.
					sweepX = MainCanvas.randomInt(0, 128, MainCanvas.random) << 9;
					if (MainCanvas.randomInt(0, 100, MainCanvas.random) < 50) {
						sweepDir = -1;
					} else {
						sweepDir = 1;
					}

					sweepSpeed = MainCanvas.randomInt(0, 50, MainCanvas.random);
				} else if (sweepX != -1 && MainCanvas.randomInt(0, 100, MainCanvas.random) < 10) {
					sweepX = -1;
				} else if (sweepX != -1 && MainCanvas.randomInt(0, 100, MainCanvas.random) < 50) {
					if (MainCanvas.randomInt(0, 100, MainCanvas.random) < 50) {
						sweepDir = -1;
					} else {
						sweepDir = 1;
					}

					sweepSpeed = MainCanvas.randomInt(0, 50, MainCanvas.random);
				}
			} else if (sweepX != -1) {
				int elapsed = frameCounter % 300 - sweepTick;
				sweepX += elapsed * sweepSpeed * sweepDir;
			}

			sweepTick = frameCounter % 300;
			if (sweepX != -1) {
				// Rows repeat every 51 pixels, starting above the top, so the scroll offset never
				// leaves a gap.
				for (int cy = -31; cy < 140; cy += 51) {
					Sprites.drawSprite(sweepX >> 9, cy + (frameCounter >> 2) % 51, 93, g);
				}
			}

			for (int cy = -31; cy < 140; cy += 51) {
				Sprites.drawSprite(0, cy + (frameCounter >> 2) % 51, 91, g);
				Sprites.drawSprite(106, cy + (frameCounter >> 2) % 51, 91, g);
			}

			MainCanvas.fillTiled(24, 20, 84, 8, 90, g);
			MainCanvas.fillTiled(20, 132, 84, 8, 87, g);
			MainCanvas.fillTiled(22, 20, 8, 120, 88, g);
			MainCanvas.fillTiled(98, 20, 8, 120, 89, g);
			g.setColor(0);
			g.fillRect(0, 0, 128, 22);
			g.fillRect(0, 138, 128, 22);
		}
	}

	// Draws a number right-aligned at x, one digit sprite per decimal place.
	private static void drawNumber(int x, int y, int value, int spacing, Graphics g) {
		// Negative values show as 0, and 0 is drawn as a single digit. Digits run leftward from x;
		// for example, 305 with spacing 6 puts 5 at x and 3 at x - 12.
		if (value < 0) {
			value = 0;
		}

		int off = 0;
		if (value == 0) {
			Sprites.drawSprite(x, y, 296, g);
			return;
		}

		while (value != 0) {
			Sprites.drawSprite(x - off, y, 296 + value % 10, g);
			value /= 10;
			off += spacing;
		}
	}

	// Turns the given player into an entity in the last entity slot and links it.
	private static void claimSlot(byte idx) {
		// This does nothing unless the player is in state 4. It always overwrites the last entity
		// slot.
		if (playerState[idx] == 4) {
			entityKind[levelEntityCount - 1] = 2;
			entityX[levelEntityCount - 1] = ballX[idx];
			entityY[levelEntityCount - 1] = ballY[idx];
			entityDir[levelEntityCount - 1] = facing[idx];
			entityState[levelEntityCount - 1] = 4;
			setUnitState(levelEntityCount - 1, (byte) 0);
			entityTimer[levelEntityCount - 1] = 0;
			entityPhase[levelEntityCount - 1] = 0;
			entityTick[levelEntityCount - 1] = 0;
			linkedPlayer = idx;
		}
	}

	private static void updateFrame(int dt) {
		int px = 0;
		int py = 0;
		int xx = 0;
		int yy = 0;
		if (!inputEnabled) {
			inputFlags = 0;
		}

		// Scripted movement overrides the input direction.
		if (activeType == 13 && menuIndex == 5) {
			// scriptDirection 0 maps to up, 1 to right and 3 to left. Any other value maps to
			// down.
			switch (scriptDirection) {
				case 0:
					inputFlags = 1;
					break;
				case 1:
					inputFlags = 8;
					break;
				case 3:
					inputFlags = 4;
					break;
				default:
					inputFlags = 2;
					break;
			}
		}

		highlightTimer -= dt;
		// The value -1 means off; drawGauges tests highlightTimer > -1, so the clamp must not stop
		// at 0.
		if (highlightTimer <= 0) {
			highlightTimer = -1;
		}

		actionState[0] -= dt;
		if (actionState[0] <= 0) {
			actionState[0] = 0;
		}

		pushing = false;
		// This is reset every frame and set to an entity index only on the frame player 1 strikes
		// it.
		actionState[1] = -1;
		// The control switches on the swap key when the other player is active, and is forced when
		// the current one is not in state 4. Clearing inputFlags keeps the swap press from also
		// moving the new player.
		if (activePlayer == 0 && ((inputFlags & 0x40) != 0 && playerState[1] == 4 || playerState[0] != 4)) {
			activePlayer = 1;
			cameraMoving = true;
			inputFlags = 0;
			// The player who loses control takes the last entity slot if the player gaining
			// control was the linked one.
			if (linkedPlayer == 1) {
				claimSlot((byte) 0);
			}
		} else if (activePlayer == 1 && ((inputFlags & 0x40) != 0 && playerState[0] == 4 || playerState[1] != 4)) {
			activePlayer = 0;
			cameraMoving = true;
			inputFlags = 0;
			if (linkedPlayer == 0) {
				claimSlot((byte) 1);
			}
		}

		for (short player = 0; player < 2; player++) {
			prevBallX[player] = ballX[player];
			prevBallY[player] = ballY[player];
			hurtTimer[player] -= dt;
			if (hurtTimer[player] <= 0) {
				hurtTimer[player] = 0;
			}

			short oldY = 0;
			short oldX = 0;
			short newY = 0;
			short newX = 0;
			int dropped = 0;
			// While actionState[0] counts down after an attack, player 0 is frozen. Player 1 is
			// never held.
			if (actionState[0] == 0 || player == 1) {
				if (activePlayer == player) {
					oldX = ballX[player];
					oldY = ballY[player];
					newX = ballX[player];
					newY = ballY[player];
					short step;
					// The step scales with the frame time and is at least 1, so even a slow ball
					// moves. For example, dt 40 and speed 16 give 640 >> 5 = 20.
					if ((step = (short) (dt * ballSpeed[player] >> 5)) <= 0) {
						step = 1;
					}

					if (activeType == 13 && menuIndex == 5 && focusIndex == player) {
						// On overshoot, the step is shortened so that the total travelled equals
						// the scripted distance. For example, with 5 remaining and a step of 8,
						// scriptDistance becomes -3 and the step becomes 5.
						scriptDistance -= step;
						if (scriptDistance <= 0) {
							step += scriptDistance;
							finishAction();
						}
					}

					// Only one direction is applied per frame, in the priority left, right, up,
					// down.
					if ((inputFlags & 4) != 0) {
						newX -= step;
					} else if ((inputFlags & 8) != 0) {
						newX += step;
					} else if ((inputFlags & 1) != 0) {
						newY -= step;
					} else if ((inputFlags & 2) != 0) {
						newY += step;
					}

					if (oldX < newX) {
						facing[player] = 1;
					} else if (oldX > newX) {
						facing[player] = 3;
					} else if (oldY < newY) {
						facing[player] = 2;
					} else if (oldY > newY) {
						facing[player] = 0;
					}

					if (newX != oldX || newY != oldY) {
						prevBallX[player] = newX;
						prevBallY[player] = newY;
						if (player == 0) {
							nearBlock = -1;
						}

						if (player == 1 && activeType == 1) {
							startNext();
						}

						// 0: free, 1: blocked (push back), 2: pushing a block
						int collision = 0;
						short pushedBlock = -1;
						if (probeWalls(newX - (ballSize >> 1), newY - (ballSize >> 1),
								newX + (ballSize >> 1), newY + (ballSize >> 1), facing[player])) {
							pushX = vx;
							pushY = vy;
							pushPad = vz;
							collision = 1;
						}

						if (probeItems(newX - (ballSize >> 1), newY - (ballSize >> 1),
								newX + (ballSize >> 1), newY + (ballSize >> 1), facing[player], (byte) player)
								|| probePieces(newX - (ballSize >> 1), newY - (ballSize >> 1),
								newX + (ballSize >> 1), newY + (ballSize >> 1), facing[player],
								(short) -1)) {
							keepMaxExtent();
							collision = 1;
						}

						if (probeStones(newX - (ballSize >> 1), newY - (ballSize >> 1),
								newX + (ballSize >> 1), newY + (ballSize >> 1), facing[player], (short) -1,
								true)) {
							triggerEvent(activeIndex);
						}

						if (probeStones(newX - (ballSize >> 1), newY - (ballSize >> 1),
								newX + (ballSize >> 1), newY + (ballSize >> 1), facing[player], (short) -1,
								false)) {
							if (collision == 0 && player == 0 && isLargeSprite(blockKind[activeIndex])) {
								if (heldBlock == -1) {
									nearBlock = pushedBlock = (short) activeIndex;
								}

								pushX = vx;
								pushY = vy;
								pushPad = vz;
								if (probeStones(newX - (ballSize >> 1), newY - (ballSize >> 1),
										newX + (ballSize >> 1), newY + (ballSize >> 1), facing[player], pushedBlock,
										false)) {
									collision = 1;
									pushedBlock = -1;
									nearBlock = -1;
								} else if (heldBlock == -1) {
									collision = 2;
								} else {
									collision = 1;
								}
							} else {
								keepMaxExtent();
								collision = 1;
							}
						}

						// The value -666 in pushX or pushY means no push on that axis. X is
						// checked first, so only one axis is corrected per frame.
						if (collision == 1) {
							if (pushX != -666) {
								newX += pushX + pushPad;
							} else if (pushY != -666) {
								newY += pushY + pushPad;
							}
						} else if (collision == 2) {
							pushing = true;
							if (pushX != -666) {
								blockX[pushedBlock] -= pushX + (pushPad << 1);
							} else if (pushY != -666) {
								blockY[pushedBlock] -= pushY + (pushPad << 1);
							}

							setLevelSize(blockKind[pushedBlock]);
							if (probeBlockMove(blockX[pushedBlock] - (vx >> 1), blockY[pushedBlock] - (vy >> 1),
									blockX[pushedBlock] + (vx >> 1), blockY[pushedBlock] + (vy >> 1),
									facing[player], (byte) 0, pushedBlock, true)) {
								if (vx != -666) {
									newX += vx + vz;
									blockX[pushedBlock] += vx + vz;
								} else if (vy != -666) {
									newY += vy + vz;
									blockY[pushedBlock] += vy + vz;
								}
							}
						}

						ballX[player] = newX;
						ballY[player] = newY;
					}

					// A press used to pick up or put down a block must not also link or unlink the
					// other player.
					int allowSwap = 1;
					// Action key: put down the held block, or pick up the one in front.
					if ((inputFlags & 0x10) != 0 && player == 0) {
						if (heldBlock != -1) {
							allowSwap = 0;
							int offsetX = 0;
							int offsetY = 0;
							setLevelSize(blockKind[heldBlock]);
							switch (facing[player]) {
								case 0:
									// The block is put down one unit beyond touching distance:
									// half the ball plus half the block plus 1. For example, ball
									// size 16 and block width 12 give 15.
									offsetY = -((ballSize >> 1) + (vy >> 1) + 1);
									break;
								case 1:
									offsetX = (ballSize >> 1) + (vx >> 1) + 1;
									break;
								case 2:
									offsetY = (ballSize >> 1) + (vy >> 1) + 1;
									break;
								case 3:
									offsetX = -((ballSize >> 1) + (vx >> 1) + 1);
									break;
								default:
									break;
							}

							int targetX = ballX[player] + offsetX;
							int targetY = ballY[player] + offsetY;
							dropped = 1;
							setLevelSize(blockKind[heldBlock]);
							if (!probeBlockMove(targetX - (vx >> 1), targetY - (vy >> 1), targetX + (vx >> 1),
									targetY + (vy >> 1), facing[player], (byte) 0, heldBlock, false)) {
								// If the drop spot is free, the block slides in the facing
								// direction; otherwise blockSlide is set to 5.
								blockSlide[heldBlock] = facing[player];
							} else {
								blockSlide[heldBlock] = 5;
							}

							blockX[heldBlock] = (short) targetX;
							blockY[heldBlock] = (short) targetY;
							nearBlock = -1;
							heldBlock = -1;
						} else if (nearBlock != -1 && heldBlock == -1) {
							heldBlock = nearBlock;
							nearBlock = -1;
							allowSwap = 0;
						}
					}

					// Action key near the other player links or unlinks it.
					if ((inputFlags & 0x10) != 0 && allowSwap != 0) {
						if (linkedPlayer == -1) {
							int diffX = Math.abs(ballX[0] - ballX[1]);
							int diffY = Math.abs(ballY[0] - ballY[1]);
							// Players can link only within a distance of 2560. For example,
							// offsets of 1536 and 2048 give exactly 2560, which is still in reach.
							if (integerSqrt(diffX * diffX + diffY * diffY) <= 2560) {
								if (player == 0) {
									claimSlot((byte) 1);
								}

								if (player == 1) {
									claimSlot((byte) 0);
								}
							}
						} else {
							linkedPlayer = -1;
						}
					}

					// Clearing the swap and action bits keeps one press from being handled again
					// later in the same frame.
					inputFlags &= ~0x40;
					inputFlags &= ~0x10;
				}

				// probeAhead leaves the reach box in vx, vy and vz for the probePieces call below.
				if (playerState[player] == 4 && (heldBlock == -1 && dropped == 0 || player == 1 && activeType != 1)) {
					probeAhead((int) ballX[player], (int) ballY[player], facing[player], (int) ballSize,
							(int) ballReach);
					if (probePieces(vx, vy, vz, activeIndex, facing[player], (short) -1)
							&& (entityState[activeIndex] == 4 || entityState[activeIndex] == 6)) {
						if (player == 0) {
							hitIndex = activeIndex;
							actionState[0] = 500;
							moveTime[0] = 1;
							MainCanvas.randomInt(0, 1, MainCanvas.random);
						} else {
							entityFrame[activeIndex] = 0;
							entityTimer[activeIndex] = 1000;
							entityState[activeIndex] = 6;
							// The hit entity is turned to face the opposite way: up becomes down,
							// left becomes right, and so on.
							switch (facing[player]) {
								case 0:
									entityDir[activeIndex] = 2;
									break;
								case 2:
									entityDir[activeIndex] = 0;
									break;
								case 3:
									entityDir[activeIndex] = 1;
									break;
								default:
									entityDir[activeIndex] = 3;
									break;
							}

							actionState[1] = activeIndex;
						}
					}
				}

				// The held block follows the player.
				if (heldBlock != -1 && player == 0) {
					blockX[heldBlock] = ballX[player];
					blockY[heldBlock] = ballY[player];
				}
			}

			// moveTime accumulates while the player moves or an attack is in progress, and resets
			// to 0 when idle. The linked player is left untouched.
			if (player != linkedPlayer) {
				if (newX == oldX && newY == oldY && (player != 0 || actionState[player] <= 0 || moveTime[player] == 0)
						&& (player != 1 || actionState[player] == -1)) {
					moveTime[player] = 0;
				} else {
					moveTime[player] += dt;
				}
			}
		}

		// Scroll the camera towards the active player or the scripted target.
		if (cameraMoving || activeType == 14) {
			short targetX;
			short targetY;
			if (activeType == 14) {
				projectToScreen((int) bg_top, (int) bg_right);
				targetX = bg_top;
				targetY = bg_right;
			} else {
				projectToScreen((int) ballX[activePlayer], (int) ballY[activePlayer]);
				targetX = ballX[activePlayer];
				targetY = ballY[activePlayer];
			}

			int screenDx = vx - cameraOffset[0];
			int screenDy = vy - cameraOffset[1];
			int dx = targetX - bounds[0];
			int dy = targetY - bounds[1];
			// The camera stops only when the projected target lands exactly on cameraOffset. For
			// activeType 14, that is also when the scripted action completes.
			if (screenDx == 0 && screenDy == 0) {
				cameraMoving = false;
				if (activeType == 14) {
					finishAction();
				}
			} else {
				int oldCamX = cameraOffset[0];
				int oldCamY = cameraOffset[1];
				// The step is proportional to the remaining distance, so the camera eases in. For
				// example, dx 256 at dt 64 gives 128.
				int stepX = dx * dt >> 7;
				int stepY = dy * dt >> 7;
				// Limit the larger step to 500 and scale the other one accordingly.
				if (Math.abs(stepX) > Math.abs(stepY)) {
					if (stepX > 500) {
						// Caps the larger step at 500 and keeps the ratio in 8.8 fixed point. For
						// example, stepX 1000 and stepY 400 give scale 512 and stepY (400 << 16) /
						// 512 >> 8 = 200.
						int scale = (stepX << 8) / 500;
						stepX = 500;
						stepY = (stepY << 16) / scale >> 8;
					}

					if (stepX < -500) {
						int scale = (stepX << 8) / -500;
						stepX = -500;
						stepY = (stepY << 16) / scale >> 8;
					}
				} else {
					if (stepY > 500) {
						int scale = (stepY << 8) / 500;
						stepY = 500;
						stepX = (stepX << 16) / scale >> 8;
					}

					if (stepY < -500) {
						int scale = (stepY << 8) / -500;
						stepY = -500;
						stepX = (stepX << 16) / scale >> 8;
					}
				}

				// When the step rounds to zero but the target is still off centre, the camera
				// moves at least 1. Without this it would stall short of the target and
				// cameraMoving would never clear.
				if (stepX == 0) {
					if (screenDx > 0) {
						stepX = 1;
					} else if (screenDx < 0) {
						stepX = -1;
					}
				}

				if (stepY == 0) {
					if (screenDy > 0) {
						stepY = 1;
					} else if (screenDy < 0) {
						stepY = -1;
					}
				}

				recordCursor(bounds[0] + stepX, bounds[1] + stepY);
				// If the step crossed the target on either axis, the camera is set exactly onto
				// it, so it never oscillates around the target.
				if (dx > 0 && bounds[0] > targetX || dx < 0 && bounds[0] < targetX || dy > 0 && bounds[1] > targetY
						|| dy < 0 && bounds[1] < targetY) {
					recordCursor(targetX, targetY);
				}

				scrollBuffer(oldCamX, oldCamY, cameraOffset[0], cameraOffset[1]);
			}
		}

		if (!cameraMoving && inputEnabled && recordCursor(ballX[activePlayer], ballY[activePlayer])) {
			scrollBuffer(cameraOffset[2], cameraOffset[3], cameraOffset[0], cameraOffset[1]);
		}

		// Damage lands once player 0 has spent 480 of the 500 attack time. alertFlag doubles it.
		if (actionState[0] > 0 && moveTime[0] >= 480) {
			moveTime[0] = 0;
			entityFrame[hitIndex] = 0;
			entityState[hitIndex] = facing[0];
			entityTimer[hitIndex] = 1280;
			entityHits[hitIndex]--;
			if (alertFlag) {
				entityHits[hitIndex]--;
			}
		}
	}
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level extends Canvas {
    private static boolean paused;
    public static int currentSlot = -1;
    public static int frameCounter;
    public static final short[] cellTypes = new short[]{1, 2, 3, 4, 6, 5, 7, -2, 9, 10, 18, 16, 17, 14, 15, -3, 22, -4, 21, 13, 8, 12};
    public static int[] cameraOffset = new int[]{0, 0, 0, 0};
    public static int[] bounds = new int[]{0, 0, 0, 0};
    private static final byte[] tileWeights = new byte[]{7, 2, 3, 10, 2, 6, 1, 1, 2, 2, 4, 1, 1, 5, 3, 3, 1, 3, 5, 5, 4, 1, 1, 1, 3, 4, 3, 1, 1, 1, 1};
    private static int FLAG_1 = 1;
    private static int FLAG_2 = 2;
    private static int FLAG_4 = 4;
    private static int FLAG_8 = 8;
    /**
     * This value 16 is also the cell-attribute bit mask used in selectNextPiece, so changing it
     * changes which cells trigger once.
     */
    private static int tileSize = 16;
    public static int[] keyCodes = new int[]{39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 58, 57};
    private static byte RANK_MASK = 31;
    private static byte SUIT_BIT = 32;
    private static byte HIDDEN_BIT = 64;
    private static byte FACE_UP_BIT = 32;
    private static byte SELECTED_BIT = 1;
    private static byte DOUBLED_BIT = 2;
    private static short[][] cellFrames = new short[][]{new short[]{62, 62, 61, 61, 63, 63, 64, 64, 65, 60, 66, 75}, new short[]{62, 62, 61, 61, 63, 63, 64, 64, 65, 60, 66, 75}, new short[]{46, 46, 45, 45, 47, 47, 48, 48, 49, 44, 50, 51}, new short[]{2, 2, 1, 1, 3, 3, 4, 4, 5, 0, 6, 7}, new short[]{10, 10, 9, 9, 11, 11, 12, 12, 13, 8, 14, 15}, new short[]{18, 18, 17, 17, 19, 19, 20, 20, 21, 16, 22, 23}, new short[]{54, 54, 53, 53, 55, 55, 56, 56, 57, 52, 58, 59}};
    private static short[][] damageFrames = new short[][]{new short[]{644, 643, 645, 650}, new short[]{644, 643, 645, 650}, new short[]{372, 371, 373, 378}, new short[]{109, 108, 110, 111}, new short[]{536, 535, 537, 542}, new short[]{536, 535, 537, 542}, new short[]{621, 620, 622, 627}};
    private static short[][] colorSets = new short[][]{new short[]{685, 684, 686, 687}, new short[]{709, 708, 710, 711}, new short[]{396, 395, 397, 398}, new short[]{119, 113, 125, 131}, new short[]{558, 557, 559, 560}, new short[]{586, 585, 587, 588}, new short[]{635, 634, 636, 637}};
    private static int bestX = 0;
    private static int bestY = 0;
    private static int bestZ = 0;
    private static byte[] cardBuffer;
    private static byte[] musicIds;
    private static short[] cellGrid;
    private static short[] cellY;
    private static short gridWidth;
    private static short gridHeight;
    private static short leftEdge;
    private static short groupCount;
    private static short pointCount;
    private static short bottomEdge;
    private static short[] marks;
    private static short entityCount;
    public static short currentGroup;
    private static short lastGroup;
    private static short[][] groupRanges;
    private static short[] cellLinks;
    private static short[] nodeFlags;
    private static short[] edgeList = new short[100];
    private static short edgeCount;
    private static short[] queueTypes;
    private static short edgeBase;
    private static final short[] bonusIds = new short[]{27, 28, 29, 30, 31, 32, 33};
    private static byte[] cheatSequence;
    private static byte cheatIndex = 0;
    private static short[] reelPositions;
    private static boolean blinking;
    private static short[] stepCosts;
    private static boolean busy;
    private static boolean musicOn;
    private static boolean choiceLocked;
    public static byte phase;
    private static short betAmount;
    private static byte[] handA;
    private static byte[] dealerHand;
    private static byte playerCount;
    private static byte dealerCount;
    private static short[] levelThresholds;
    private static short[] cardFrames;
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
    private static short[] pieceTypes;
    private static short[] pieceOwners;
    private static short[] pieceColors;
    private static short[] pieceLevels;
    private static byte[] cellAttributes;
    private static short[][] levelData;
    private static short cursorRow;
    private static short cursorCol;
    private static int activeIndex4;
    private static short[] lastSlots;
    private static int activeTimer;
    private static int activeLevel;
    private static byte activeType;
    private static int actionTimer;
    private static int savedDelay;
    private static short[] objects;
    private static int moveIndex;
    private static byte menuIndex;
    private static short focusIndex;
    private static byte animIndex;
    private static short focusHealth;
    private static short boardTop;
    private static short boardRight;
    private static boolean hudMode;
    private static int lastMoveIndex;
    private static short bestScore;
    private static byte difficulty;
    private static boolean fadeOut;
    private static boolean gameOver;
    public static byte musicTrack;
    private static short[] cardPower;
    private static byte cursorState;
    private static short scrollOffset;
    public static Menu dialog;
    private static short spawnCount;
    private static short[] groupSlots;
    private static short slotCount;
    public static int score;
    public static int[] scores;
    private static byte selectedOption;
    private static boolean soundEnabled;
    private static boolean vibrateEnabled;
    private static boolean stageCleared;
    private static boolean stageFailed;
    private static boolean[] buttonStates;
    private static boolean redrawAll;
    private static int scrollX;
    private static int scrollY;
    private static byte menuTypeNone;
    private static byte menuTypeInfo;
    private static byte menuTypeChoice;
    private static int viewX;
    private static int viewY;
    private static int targetX;
    private static int targetY;
    private static int shakeTimer;
    private static byte[] entityKinds;
    private static short[] entityX2;
    private static short[] entityY2;
    private static short[] entityVx;
    private static short[] entityVy;
    private static short[] entityAnim;
    private static short[] entityTimer;
    private static short entitySlotCount;
    private static short[] popups;
    private static int[][] dataTable;
    private static final short[] digitIds;
    private static int lastDigit;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static short ballSize;
    private static short gridSize;
    private static short[] prevPosX;
    private static short[] prevPosY;
    private static short[] posX;
    private static short[] posY;
    private static short[] releaseTime;
    private static short[] dragDist;
    private static short[] pressTime;
    private static byte[] facingDir;
    private static short[] energy;
    private static byte[] gaugeMax;
    private static byte[] cooldowns;
    private static int[] countdownTimers;
    private static int[] durations;
    private static int[] cooldownTimers;
    private static byte roundWinner;
    private static byte roundLoser;
    private static boolean roundOver;
    private static int roundTimer;
    private static short ballX;
    private static short ballY;
    private static boolean ballActive;
    private static short[] trailX;
    private static short[] trailY;
    private static byte[] itemTypes;
    private static byte[] itemStates;
    private static byte[] itemCounts;
    private static byte[] itemLevels;
    private static int[] itemTimers;
    private static byte[] effectTypes;
    private static int[] effectTimers;
    private static byte[] effectOwners;
    private static byte[] powerTier;
    private static byte[] powerAmount;
    private static byte[] powerIcon;
    private static byte[] powerCost;
    private static short cellSize;
    private static short screenHeight2;
    private static int footerY;
    private static short[] pathX;
    private static short[] pathY;
    private static short[] pathCost;
    private static byte[] pathDirs;
    private static int baseY;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    public static Image backBuffer;
    public static Graphics backGraphics;
    private static boolean initDone;
    public static boolean fullRedraw;
    public static boolean hudDirty;
    public static boolean menuDirty;
    public static boolean boardDirty;

    public Level() {
        // pressTime and gaugeMax are allocated in the static block, which runs before this
        // constructor.
        pressTime[0] = 33;
        pressTime[1] = 33;
        gaugeMax[0] = 100;
        gaugeMax[1] = 50;
        footerY = 137;
        // The seven power entries are parallel arrays of tier, amount, icon and cost. The same
        // index must be used across all four.
        powerTier = new byte[7];
        powerAmount = new byte[7];
        powerIcon = new byte[7];
        powerCost = new byte[7];
        powerTier[0] = 1;
        powerAmount[0] = 10;
        powerIcon[0] = 27;
        powerCost[0] = 10;
        powerTier[1] = 1;
        powerAmount[1] = 20;
        powerIcon[1] = 27;
        powerCost[1] = 25;
        powerTier[2] = 2;
        powerAmount[2] = 30;
        powerIcon[2] = 33;
        powerCost[2] = 50;
        powerTier[3] = 1;
        powerAmount[3] = 5;
        powerIcon[3] = 33;
        powerCost[3] = 5;
        powerTier[4] = 1;
        powerAmount[4] = 10;
        powerIcon[4] = 27;
        powerCost[4] = 15;
        powerTier[5] = 1;
        powerAmount[5] = 15;
        powerIcon[5] = 21;
        powerCost[5] = 30;
        powerTier[6] = 2;
        powerAmount[6] = 20;
        powerIcon[6] = 27;
        powerCost[6] = 50;
    }

    private static void drawTimerScreen(Graphics graphics) {
        if (activeType == 23) {
            short[] layout;
            int windowHeight = (layout = Resources.loadLayout(77, 0))[7] - layout[5];
            int leftMargin = layout[4] - layout[0];
            int topMargin = layout[5] - layout[1];
            int reelWidth = layout[8] - layout[6];
            int reelGap = layout[6] - layout[4];
            int width = layout[2] - layout[0];
            int height = layout[3] - layout[1];
            // The machine is centred on (64, 70). Every layout value is an offset from layout[0],
            // layout[1].
            int x = 64 - (width >> 1);
            int y = 70 - (height >> 1);
            int leverX = layout[16] - layout[0] + x;
            int leverY = layout[17] - layout[1] + y + 11;
            int leverHeight = layout[17] - layout[15];
            graphics.setColor(6629376);
            graphics.fillRect(x, y, width, height);
            Resources.drawLayout(x, y, 77, 0, graphics);
            paintDialogFrame(x, y, width, height, graphics);
            // The stars blink on for 75 frames and off for 75 out of every 150.
            if (blinking && frameCounter % 150 < 75) {
                Resources.drawSprite(x + layout[18], y + layout[19], 609, graphics);
                Resources.drawSprite(x + layout[20], y + layout[21], 609, graphics);
                Resources.drawSprite(x + layout[22], y + layout[23], 609, graphics);
            }

            if (phase == 3) {
                graphics.setClip(x, y + topMargin + windowHeight, width, leverHeight);
                // lever moves 16 pixels over 600 timer ticks (16.16 fixed point)
                Resources.drawSprite(leverX, leverY - ((actionTimer << 16) / 600 * 16 >> 16), 601, graphics);
            }

            // Reel drawing is clipped to the window so symbols sliding in from above or below stay
            // hidden.
            graphics.setClip(x, y + topMargin, width, windowHeight);

            for(int reel = 0; reel < reelPositions.length; ++reel) {
                // position is in thousandths of a symbol; past the half the next symbol is shown
                int symbol = reelPositions[reel] / 1000;
                int offset;
                // Below 500 the current symbol slides down offset / 40 pixels, 0 to 12. From 500
                // the next symbol enters from 25 pixels above, so 500 draws at -13 and 999 at -1,
                // which keeps the reel moving the same way.
                if ((offset = reelPositions[reel] % 1000) >= 500) {
                    ++symbol;
                }

                // Rounding up past the last entry wraps to the first symbol, so the reel reads as
                // a closed loop.
                if (symbol > stepCosts.length - 1) {
                    symbol = 0;
                }

                short value = stepCosts[symbol];
                // Reels are reelWidth apart plus one reelGap each, starting one gap in from the
                // left margin. The -7 pulls the drawn value left of that spot.
                int reelX = x + leftMargin + reelGap + reel * reelGap + reel * reelWidth - 4 - 3;
                int reelY = y + topMargin + (windowHeight >> 1) - 3;
                if (offset < 500) {
                    // A value of 1 is drawn as sprite 306 rather than as a number.
                    if (value == 1) {
                        Resources.drawSprite(reelX, reelY + offset / 40, 306, graphics);
                    } else {
                        drawNumber(reelX, reelY + offset / 40, value, 8, graphics);
                    }
                } else if (value == 1) {
                    Resources.drawSprite(reelX, reelY - 25 + offset / 40, 306, graphics);
                } else {
                    drawNumber(reelX, reelY - 25 + offset / 40, value, 8, graphics);
                }
            }

            // Restores the full back-buffer clip so later drawing is not cut to the reel window.
            graphics.setClip(0, 0, bufferWidth, bufferHeight);
        }
    }

    // Blackjack value of the first cards: aces count 11, dropping to 1 while the total is over 21.
    private static int handTotal(int count, byte[] cards) {
        int aces = 0;
        int total = 0;

        int index;
        int value;
        for(index = 0; index < count; ++index) {
            // Cards are 1..52. Rank is card % 13, so 1 is an ace, 11 and 12 count 10, and 0 (cards
            // 13, 26, 39, 52) counts 10 too.
            if ((value = cards[index] % 13) == 1) {
                ++aces;
                value = 11;
            } else if (value > 10 || value == 0) {
                value = 10;
            }

            total += value;
        }

        // Each ace can drop by 10 once. Ace, ace, 9 starts at 31, drops to 21, and then stays at
        // 21.
        for(index = 0; index < aces; ++index) {
            if (total > 21) {
                total -= 10;
            }
        }

        return total;
    }

    // Draws a card not held by either hand; target 5 deals to handA, anything else to the dealer.
    private static void dealCard(int target) {
        // Keeps drawing until a card is in neither hand. Both hands share one deck, so no card is
        // ever dealt twice.
        while(true) {
            boolean unused = true;
            byte card = (byte)GameCanvas.randomInt(1, 52, GameCanvas.random);

            for(int i = 0; i < playerCount; ++i) {
                if (handA[i] == card) {
                    unused = false;
                }
            }

            for(int i = 0; i < dealerCount; ++i) {
                if (dealerHand[i] == card) {
                    unused = false;
                }
            }

            if (unused) {
                // handA and dealerHand hold 11 cards. Dealing a twelfth to either one goes past
                // the array end.
                if (target == 5) {
                    handA[playerCount] = card;
                    ++playerCount;
                } else {
                    dealerHand[dealerCount] = card;
                    ++dealerCount;
                }

                return;
            }
        }
    }

    private static void drawScorePanel(Graphics graphics) {
        if (activeType == 22) {
            int fontHeight = graphics.getFont().getHeight();
            int rowHeight = fontHeight + 2;
            // The two title rows are framed by a 28-pixel card row each, plus 1 pixel of spacing.
            // With a 12-pixel font, rowHeight 14 gives a panel of 86 and a top of 27.
            int panelHeight = rowHeight * 2 + 58;
            int top;
            // A tall font can push the centred panel above the screen, so the top is pinned at 0.
            if ((top = 70 - (panelHeight >> 1) - 0) < 0) {
                top = 0;
            }

            GameCanvas.fillTiled(10, top, 108, panelHeight, 42, graphics);
            graphics.setColor(6750208);
            graphics.fillRect(10, top, 108, rowHeight);
            graphics.fillRect(10, top + rowHeight + 29, 108, rowHeight);
            graphics.setColor(10485760);
            graphics.drawRect(10, top, 107, rowHeight - 1);
            graphics.drawRect(10, top + rowHeight + 29, 107, rowHeight - 1);
            graphics.setColor(91648);
            graphics.drawRect(10, top + rowHeight, 107, 28);
            graphics.drawRect(10, top + (rowHeight << 1) + 29, 107, 28);
            graphics.setColor(16776960);
            int dealerTotal = handTotal(dealerCount, dealerHand);
            // Anchor 24 is TOP|RIGHT, so totals line up on their right edge at x 112. Anchor 20
            // below is TOP|LEFT for the labels.
            graphics.drawString(new StringBuffer().append("").append(dealerTotal).toString(), 112, top + 1, 24);
            int playerTotal = handTotal(playerCount, handA);
            graphics.drawString(new StringBuffer().append("").append(playerTotal).toString(), 112, top + 1 + rowHeight + 29, 24);
            graphics.drawString(Resources.getString(59), 16, top + 1, 20);
            graphics.drawString(Resources.getString(60), 16, top + 1 + rowHeight + 29, 20);

            for(int i = 0; i < dealerCount; ++i) {
                // cardFrames is indexed by card - 1, so every held card must be 1..52. Cards sit 9
                // pixels apart, so 11 cards span 24..114 inside the 108-wide panel.
                Resources.drawSprite(24 + 9 * i, top + rowHeight + 14, cardFrames[dealerHand[i] - 1], graphics);
            }

            for(int i = 0; i < playerCount; ++i) {
                Resources.drawSprite(24 + 9 * i, top + rowHeight + 14 + 29 + rowHeight, cardFrames[handA[i] - 1], graphics);
            }

            paintDialogFrame(10, top, 108, panelHeight, graphics);
            // In phase 4 the frame marks the current choice: left box when choiceLocked, right box
            // otherwise.
            if (phase == 4) {
                if (choiceLocked) {
                    paintDialogFrame(36, top + panelHeight + 2 - 50, 24, 24, graphics);
                } else {
                    paintDialogFrame(68, top + panelHeight + 2 - 50, 24, 24, graphics);
                }

                Resources.drawSprite(48, top + panelHeight + 2 + 12 - 50, 57, graphics);
                Resources.drawSprite(80, top + panelHeight + 2 + 12 - 50, 85, graphics);
            }
        }

    }

    private static void buildHandLabels() {
        String[] labels;
        (labels = new String[columnCount + 1])[0] = new StringBuffer().append(lookupText(92)).append(" ").append(doubleFlag).append("/").append(stepCount).toString();

        for(int i = 0; i < columnCount; ++i) {
            if ((cellFlags[i] & HIDDEN_BIT) == 0) {
                // The rank bits index keyCodes, which has 20 entries, so a face-up rank must be
                // below 20 even though RANK_MASK allows up to 31.
                labels[i + 1] = lookupText(keyCodes[cellFlags[i] & RANK_MASK]);
            } else {
                labels[i + 1] = lookupText(67);
            }
        }

        showMenu(labels, null, true, menuTypeChoice);

        for(int i = 0; i < columnCount; ++i) {
            // A column whose cellState is 0 or more is already used, and it stays visible but
            // cannot be chosen.
            if (cellState[i] > -1) {
                dialog.getItem(i + 1).enabled = false;
            }
        }

        cursorColumn = 0;
    }

    private static void drawPopup(Graphics graphics) {
        if (activeType == 3) {
            // The popup may draw over the whole 128x160 screen. After that the clip returns to the
            // 128x140 area above the footer.
            graphics.setClip(0, 0, 128, 160);
            int x = 64 - (dialog.getWidth() >> 1);
            int y = 70 - (dialog.getHeight() >> 1);
            GameCanvas.fillTiled(x, y, dialog.getWidth(), dialog.getHeight(), 281, graphics);
            paintDialogFrame(x, y, dialog.getWidth(), dialog.getHeight(), graphics);
            // The frame always draws, but the dialog contents draw only when difficulty is 2 or
            // less.
            if (difficulty <= 2) {
                dialog.paint(graphics, x, y);
            }

            graphics.setClip(0, 0, 128, 140);
        }
    }

    private static void selectCell(short index) {
        activeIndex4 = index;
        // Column 0 of the cell's levelData row is the starting count for activeTimer.
        activeTimer = levelData[index][0];
        activeLevel = 1;
    }

    private static void selectNextPiece(boolean byGroup, int level) {
        // Nothing is picked while a cell is already active, so one activation runs to its end
        // before the next starts.
        if (activeIndex4 == -1) {
            // The cells of group g lie in [groupRanges[g][4], groupRanges[g + 1][4]), so
            // groupRanges needs a row past currentGroup. The first matching cell wins.
            for(short cell = groupRanges[currentGroup][4]; cell < groupRanges[currentGroup + 1][4]; ++cell) {
                int secondHit = 0;
                int firstHit = 0;
                // Only cells with bit 1 set can be picked.
                if ((cellAttributes[cell] & FLAG_1) != 0) {
                    if (byGroup) {
                        if (pieceTypes[cell] == 0) {
                            // Colour 1 cells match this group's groupSlots entry and colour 0
                            // cells match the level argument.
                            if (pieceColors[cell] == 1 && pieceLevels[cell] == groupSlots[currentGroup]) {
                                selectCell(cell);
                                break;
                            }

                            if (pieceColors[cell] == 0 && pieceLevels[cell] == level) {
                                selectCell(cell);
                                break;
                            }
                        }
                    } else if (pieceTypes[cell] != 0) {
                        // Each player is tested as a square of side ballSize centred on posX,
                        // posY.
                        if (overlapsBox(posX[0] - (ballSize >> 1), posY[0] - (ballSize >> 1), posX[0] + (ballSize >> 1), posY[0] + (ballSize >> 1), pieceTypes[cell], pieceOwners[cell], pieceColors[cell], pieceLevels[cell])) {
                            firstHit = 1;
                        }

                        if (overlapsBox(posX[1] - (ballSize >> 1), posY[1] - (ballSize >> 1), posX[1] + (ballSize >> 1), posY[1] + (ballSize >> 1), pieceTypes[cell], pieceOwners[cell], pieceColors[cell], pieceLevels[cell])) {
                            secondHit = 1;
                        }

                        // Bit 4 lets the first player alone trigger the cell and bit 8 the second.
                        // When both overlap, it triggers with neither bit.
                        if ((cellAttributes[cell] & FLAG_4) != 0 && firstHit != 0 || (cellAttributes[cell] & FLAG_8) != 0 && secondHit != 0 || firstHit != 0 && secondHit != 0) {
                            // cells with flag 16 trigger only once until the player leaves them
                            if (secondHit != 0 && lastSlots[1] != cell || firstHit != 0 && lastSlots[0] != cell || (cellAttributes[cell] & tileSize) == 0) {
                                // Only bit-16 cells are remembered per player in lastSlots. Other
                                // cells trigger again on every call while overlapped.
                                if ((cellAttributes[cell] & tileSize) != 0) {
                                    if (secondHit != 0) {
                                        lastSlots[1] = cell;
                                    }

                                    if (firstHit != 0) {
                                        lastSlots[0] = cell;
                                    }
                                }

                                selectCell(cell);
                                break;
                            }
                        } else {
                            // A player who no longer overlaps a remembered cell clears the slot,
                            // so that cell can fire for them again.
                            if (lastSlots[1] == cell && secondHit == 0) {
                                lastSlots[1] = -1;
                            }

                            if (lastSlots[0] == cell && firstHit == 0) {
                                lastSlots[0] = -1;
                            }
                        }
                    }
                }
            }

        }
    }

    static {
        cheatSequence = new byte[]{13, 17, 12, 14, 16, 16};
        // Reel symbol values. Each reel's position is a symbol index times 1000, over these 11
        // entries.
        stepCosts = new short[]{3, 3, 20, 3, 3, 20, 3, 3, 20, 100, 1};
        reelPositions = new short[3];
        // Each hand holds at most 11 cards, tracked by playerCount and dealerCount.
        handA = new byte[11];
        dealerHand = new byte[11];
        levelThresholds = new short[]{10, 20, 30};
        // Sprite for each card, indexed by card - 1, so it must keep exactly 52 entries.
        cardFrames = new short[]{53, 45, 46, 47, 48, 49, 50, 51, 52, 44, 54, 56, 55, 81, 73, 74, 75, 76, 77, 78, 79, 80, 72, 82, 84, 83, 38, 30, 31, 32, 33, 34, 35, 36, 37, 29, 39, 41, 40, 24, 16, 17, 18, 19, 20, 21, 22, 23, 15, 25, 27, 26};
        cellFlags = new byte[6];
        cellState = new byte[6];
        // Last cell each player triggered, or -1 when none is held.
        lastSlots = new short[2];
        objects = new short[40];
        cardPower = new short[7];
        dialog = new Menu();
        buttonStates = new boolean[2];
        menuTypeNone = 0;
        menuTypeInfo = 0;
        menuTypeChoice = 1;
        entityKinds = new byte[50];
        entityX2 = new short[50];
        entityY2 = new short[50];
        entityVx = new short[50];
        entityVy = new short[50];
        entityAnim = new short[50];
        entityTimer = new short[50];
        popups = new short[30];
        dataTable = new int[][]{{210, 218, 226, 234, 242, 250}, {209, 217, 225, 233, 241, 249}, {207, 215, 223, 231, 239, 247}, {204, 212, 220, 228, 236, 244}, {208, 216, 224, 232, 240, 248}, {205, 213, 221, 229, 237, 245}, {206, 214, 222, 230, 238, 246}, {211, 219, 227, 235, 243, 251}};
        digitIds = new short[]{94, 95, 96, 97, 98, 99};
        lastDigit = -1;
        ballSize = 256;
        gridSize = 512;
        prevPosX = new short[2];
        prevPosY = new short[2];
        posX = new short[2];
        posY = new short[2];
        releaseTime = new short[2];
        dragDist = new short[2];
        pressTime = new short[2];
        facingDir = new byte[2];
        energy = new short[2];
        gaugeMax = new byte[2];
        cooldowns = new byte[2];
        countdownTimers = new int[2];
        durations = new int[2];
        cooldownTimers = new int[2];
        cellSize = 256;
        screenHeight2 = 340;
        baseY = 120;
        initDone = false;
    }
}

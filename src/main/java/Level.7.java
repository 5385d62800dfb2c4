import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level extends BaseCanvas {

    private static boolean paused = false;

    public static int currentSlot = -1;
    public static int frameCounter = 0;
    public static int[] cameraOffset = {0, 0, 0, 0};
    public static int[] bounds = {0, 0, 0, 0};

    private static int FLAG_1 = 1, FLAG_4 = 4,
            tileSize = 16;

    public static int[] keyCodes = {39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 58, 57};

    private static byte RANK_MASK = 31, FACE_UP_BIT = 32;

    private static int bestZ = 0;
    private static byte[] cardBuffer;

    private static short cellGrid[], gridWidth, gridHeight;
    public static short currentGroup;
    private static short lastGroup, groupRanges[][],
            edgeList[] = new short[100];

    private static short edgeBase;

    private static byte[] cheatSequence;
    private static byte cheatIndex = 0;

    public static byte phase;

    private static int activeIndex4;
    private static byte activeType;
    private static int actionTimer;

    private static byte animIndex;
    private static boolean hudMode;
    private static byte difficulty;
    private static boolean fadeOut;

    public static Menu dialog;

    private static boolean[] buttonStates;

    private static byte cursorX;

    private static int animX, animY;

    private static short[] popups;

    private static int[][] dataTable;

    private static int inputFlags;
    private static byte activeIndex2;
    private static boolean firstFrame;
    private static short excludedIndex;
    private static byte[] states;

    private static short[] entityX, entityY, entityType;
    private static byte[] actions;

    private static int bufferWidth, bufferHeight, cursorTimer;

    private static int halfBufferHeight, blinkTimer, fadeTimer;

    public static Image buffer;

    public static Graphics buffer2;

    private static boolean initDone = false;

    public static boolean isFastMode, downKey, fireKey, debugMode;

    // Draws the wrapping background buffer so that the view starts at (x, y) of the buffer.
    private static void paintTiledImage(Graphics graphics, int x, int y, int dstX, int dstY) {
        int clipX = graphics.getClipX(),
                clipY = graphics.getClipY(),
                clipWidth = graphics.getClipWidth(),
                clipHeight = graphics.getClipHeight(),
                shiftedX = x + (bufferWidth << 2),
                shiftedY = y + (bufferHeight << 2),
                modX = shiftedX % bufferWidth,
                modY = shiftedY % bufferHeight,
                leftEdge = modX - cursorTimer,
                topEdge = modY - halfBufferHeight,
                rightEdge = modX + cursorTimer,
                bottomEdge = modY + halfBufferHeight;

        if (leftEdge <= 0 && topEdge <= 0) {
            graphics.setClip(-leftEdge + dstX, -topEdge + dstY, bufferWidth + leftEdge, bufferHeight + topEdge);
            graphics.drawImage(buffer, -leftEdge + dstX, -topEdge + dstY, 0);
            graphics.setClip(dstX, -topEdge + dstY, -leftEdge, bufferHeight + topEdge);
            graphics.drawImage(buffer, -bufferWidth - leftEdge + dstX, -topEdge + dstY, 0);
            graphics.setClip(dstX, dstY, -leftEdge, -topEdge);
            graphics.drawImage(buffer, -bufferWidth - leftEdge + dstX, -bufferHeight - topEdge + dstY, 0);
            graphics.setClip(-leftEdge + dstX, dstY, bufferWidth + leftEdge, -topEdge);
            graphics.drawImage(buffer, -leftEdge + dstX, -bufferHeight - topEdge + dstY, 0);
        } else if (leftEdge <= 0 && bottomEdge >= bufferHeight) {
            int overflowY = bottomEdge - bufferHeight;
            graphics.setClip(-leftEdge + dstX, dstY, bufferWidth + leftEdge, bufferHeight - overflowY);
            graphics.drawImage(buffer, -leftEdge + dstX, -overflowY + dstY, 0);
            graphics.setClip(dstX, dstY, -leftEdge, bufferHeight - overflowY);
            graphics.drawImage(buffer, -bufferWidth - leftEdge + dstX, -overflowY + dstY, 0);
            graphics.setClip(dstX, bufferHeight - overflowY + dstY, -leftEdge, overflowY);
            graphics.drawImage(buffer, -bufferWidth - leftEdge + dstX, bufferHeight - overflowY + dstY, 0);
            graphics.setClip(-leftEdge + dstX, bufferHeight - overflowY + dstY, bufferWidth + leftEdge, overflowY);
            graphics.drawImage(buffer, -leftEdge + dstX, bufferHeight - overflowY + dstY, 0);
        } else if (rightEdge >= bufferWidth && topEdge <= 0) {
            int overflowX = rightEdge - bufferWidth;
            graphics.setClip(dstX, -topEdge + dstY, bufferWidth - overflowX, bufferHeight + topEdge);
            graphics.drawImage(buffer, -overflowX + dstX, -topEdge + dstY, 0);
            graphics.setClip(bufferWidth - overflowX + dstX, -topEdge + dstY, overflowX, bufferHeight + topEdge);
            graphics.drawImage(buffer, bufferWidth - overflowX + dstX, -topEdge + dstY, 0);
            graphics.setClip(bufferWidth - overflowX + dstX, dstY, overflowX, -topEdge);
            graphics.drawImage(buffer, bufferWidth - overflowX + dstX, -bufferHeight - topEdge + dstY, 0);
            graphics.setClip(dstX, dstY, bufferWidth - overflowX, -topEdge);
            graphics.drawImage(buffer, -overflowX + dstX, -bufferHeight - topEdge + dstY, 0);
        } else {
            int overflowX = rightEdge - bufferWidth,
                    overflowY = bottomEdge - bufferHeight;
            graphics.setClip(dstX, dstY, bufferWidth - overflowX, bufferHeight - overflowY);
            graphics.drawImage(buffer, -overflowX + dstX, -overflowY + dstY, 0);
            graphics.setClip(bufferWidth - overflowX + dstX, dstY, overflowX, bufferHeight - overflowY);
            graphics.drawImage(buffer, bufferWidth - overflowX + dstX, -overflowY + dstY, 0);
            graphics.setClip(bufferWidth - overflowX + dstX, bufferHeight - overflowY + dstY, overflowX, overflowY);
            graphics.drawImage(buffer, bufferWidth - overflowX + dstX, bufferHeight - overflowY + dstY, 0);
            graphics.setClip(dstX, bufferHeight - overflowY + dstY, bufferWidth - overflowX, overflowY);
            graphics.drawImage(buffer, -overflowX + dstX, bufferHeight - overflowY + dstY, 0);
        }

        // The caller's clip is restored, because every branch leaves the clip set to its last
        // quadrant.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Clamps the rectangle to the buffer before clipping. With bufferWidth 128, x 120 and width 20
     * become width 8.
     */
    private static void clipRect(Graphics graphics, int x, int y, int width, int height) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (width < 0) {
            width = 0;
        }
        if (height < 0) {
            height = 0;
        }
        if (x > bufferWidth) {
            x = bufferWidth;
        }
        if (y > bufferHeight) {
            y = bufferHeight;
        }
        if (x + width > bufferWidth) {
            width = bufferWidth - x;
        }
        if (y + height > bufferHeight) {
            height = bufferHeight - y;
        }
        graphics.setClip(x, y, width, height);
    }

    // Redraws the map tiles covering the given region into the wrapping background buffer.
    private static void paintRegion(int x1, int y1, int x2, int y2) {
        // While this flag is set, paintScreen returns at once, so no frame is drawn from a
        // half-updated buffer. It is cleared again at the end of the method.
        initDone = true;
        int spare1 = 0, spare2 = 0, spare3 = 0, spare4 = 0;
        Graphics target;
        target = buffer2;

        // grid cells under the corners of the region
        int colA = ((y1 << 8) / fadeTimer
                - (x1 << 8) / -8)
                / (1024 / fadeTimer
                - (blinkTimer << 8) / -8);
        int rowA = ((x1 << 8) / blinkTimer
                - (y1 << 8) / 4)
                / (-2048 / blinkTimer
                - (fadeTimer << 8) / 4);
        int colB = ((y2 << 8) / fadeTimer
                - (x2 << 8) / -8)
                / (1024 / fadeTimer
                - (blinkTimer << 8) / -8);
        int rowB = ((x2 << 8) / blinkTimer
                - (y2 << 8) / 4)
                / (-2048 / blinkTimer
                - (fadeTimer << 8) / 4);
        int minCol, maxCol, minRow, maxRow;
        if (colA < colB) {
            minCol = colA;
            maxCol = colB;
        } else {
            minCol = colB;
            maxCol = colA;
        }
        if (rowA < rowB) {
            minRow = rowA;
            maxRow = rowB;
        } else {
            minRow = rowB;
            maxRow = rowA;
        }

        // The projection is skewed, so the other two corners can reach further columns or rows
        // than the first two. All four are merged into one bounding range.
        int colC = ((y2 << 8) / fadeTimer - (x1 << 8) / -8) / (1024 / fadeTimer - (blinkTimer << 8) / -8);
        int rowC = ((x1 << 8) / blinkTimer - (y2 << 8) / 4) / (-2048 / blinkTimer - (fadeTimer << 8) / 4);
        int colD = ((y1 << 8) / fadeTimer - (x2 << 8) / -8) / (1024 / fadeTimer - (blinkTimer << 8) / -8);
        int rowD = ((x2 << 8) / blinkTimer - (y1 << 8) / 4) / (-2048 / blinkTimer - (fadeTimer << 8) / 4);
        int llx, lrx, lly, lry;

        if (colC < colD) {
            llx = colC;
            lrx = colD;
        } else {
            llx = colD;
            lrx = colC;
        }

        if (rowC < rowD) {
            lly = rowC;
            lry = rowD;
        } else {
            lly = rowD;
            lry = rowC;
        }

        if (llx < minCol) {
            minCol = llx;
        }

        if (lly < minRow) {
            minRow = lly;
        }

        if (lrx > maxCol) {
            maxCol = lrx;
        }

        if (lry > maxRow) {
            maxRow = lry;
        }

        // One extra cell before and five after leave room for sprites drawn from neighbouring
        // cells whose offsets reach into the region. The range is then clamped to the grid.
        minCol--;
        minRow--;
        maxCol++;
        maxRow++;
        maxCol += 4;
        maxRow += 4;
        if (minCol < 0) {
            minCol = 0;
        }
        if (minRow < 0) {
            minRow = 0;
        }
        if (maxCol < 0) {
            maxCol = 0;
        }
        if (maxRow < 0) {
            maxRow = 0;
        }
        if (minCol > gridWidth - 1) {
            minCol = gridWidth - 1;
        }
        if (minRow > gridHeight - 1) {
            minRow = gridHeight - 1;
        }
        if (maxCol > gridWidth - 1) {
            maxCol = gridWidth - 1;
        }
        if (maxRow > gridHeight - 1) {
            maxRow = gridHeight - 1;
        }

        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {

                boolean needDrawCenter = true;
                short tile;

                if ((tile = cellGrid[row * gridWidth + col]) != -1) {

                    short secondTile = -1;
                    // tiles above edgeBase stand for a pair of stacked tiles
                    if (tile > edgeBase) {
                        // The shift binds looser than the subtraction, so pair k = tile - edgeBase
                        // - 1 reads edgeList[2k] and edgeList[2k + 1]. The 100-entry table holds
                        // at most 50 pairs.
                        secondTile = edgeList[(tile - edgeBase - 1 << 1) + 1];
                        tile = edgeList[tile - edgeBase - 1 << 1];
                        needDrawCenter = false;
                    }

                    for (int layer = 0; layer < (needDrawCenter ? 1 : 2); layer++) {

                        if (layer == 1) {
                            tile = secondTile;
                        }

                        int offX = Resources.getSpriteInfo(tile, 2);
                        int offY = Resources.getSpriteInfo(tile, 3);
                        int spW = Resources.getSpriteInfo(tile, 0);
                        int spH = Resources.getSpriteInfo(tile, 1);

                        int spriteX = col * blinkTimer + row * -8 - offX;
                        int spriteY = row * fadeTimer + col * 4 - offY;

                        int left;
                        if ((left = x1 - spriteX) < 0) {
                            left = 0;
                        }
                        int right;
                        if ((right = x2 - spriteX + 1) > spW) {
                            right = spW;
                        }
                        int clipW = right - left;

                        // Skip sprites whose visible column span misses x1..x2. The same test on
                        // rows follows.
                        if (spriteX + left + clipW < x1 || spriteX + left > x2) {
                            continue;
                        }

                        int top;
                        if ((top = y1 - spriteY) < 0) {
                            top = 0;
                        }
                        int bottom;
                        if ((bottom = y2 - spriteY + 1) > spH) {
                            bottom = spH;
                        }
                        int clipH = bottom - top;

                        if (spriteY + top + clipH < y1 || spriteY + top > y2) {
                            continue;
                        }

                        // Adding whole buffer widths makes the modulo below non-negative for any
                        // spriteX. bufY has no such loop and is only non-negative while spriteY >=
                        // -bufferHeight.
                        for (; spriteX < 0;) {
                            spriteX += bufferWidth;
                        }

                        int bufX = (spriteX + bufferWidth) % bufferWidth;
                        int bufY = (spriteY + bufferHeight) % bufferHeight;

                        clipRect(target, bufX + left, bufY + top, clipW, clipH);

                        Resources.drawSprite(bufX + offX, bufY + offY, tile, target);

                        // repeat the parts that wrap past the buffer edges
                        byte wraps = 0;
                        // wraps counts the buffer edges the clipped sprite crosses. When it
                        // crosses both, the copy in the opposite corner is drawn as well.
                        if (bufX + left + clipW >= bufferWidth) {

                            if (bufX + left < bufferWidth) {
                                clipRect(target, 0, bufY + top, bufX + left + clipW - bufferWidth, clipH);
                            } else {
                                clipRect(target, bufX + left - bufferWidth, bufY + top, clipW, clipH);
                            }

                            Resources.drawSprite(bufX - bufferWidth + offX, bufY + offY, tile, target);
                            wraps = 1;
                        }

                        if (bufY + top + clipH >= bufferHeight) {

                            if (bufY + top < bufferHeight) {
                                clipRect(target, bufX + left, 0, clipW, bufY + top + clipH - bufferHeight);
                            } else {
                                clipRect(target, bufX + left, bufY + top - bufferHeight, clipW, clipH);
                            }

                            Resources.drawSprite(bufX + offX, bufY - bufferHeight + offY, tile, target);
                            wraps++;

                        }

                        if (wraps == 2) {
                            int cornerX, cornerW, cornerY, cornerH;

                            if (bufX + left < bufferWidth) {
                                cornerX = 0;
                                cornerW = bufX + left + clipW - bufferWidth;
                            } else {
                                cornerX = bufX + left - bufferWidth;
                                cornerW = clipW;
                            }

                            if (bufY + top < bufferHeight) {
                                cornerY = 0;
                                cornerH = bufY + top + clipH - bufferHeight;
                            } else {
                                cornerY = bufY + top - bufferHeight;
                                cornerH = clipH;
                            }

                            clipRect(target, cornerX, cornerY, cornerW, cornerH);
                            Resources.drawSprite(bufX - bufferWidth + offX, bufY - bufferHeight + offY, tile, target);

                        }

                    }

                }

            }

        }

        initDone = false;
    }

    public final void onKeyPressed(int keyCode) {
        // Cheat keys only count while no menu is open (activeIndex4 and activeType both -1).
        // Setting activeIndex4 to 666 marks the menu as open.
        if (keyCode == cheatSequence[cheatIndex] && activeIndex4 == -1 && activeType == -1) {

            cheatIndex++;
            if (cheatIndex == cheatSequence.length) {
                cheatIndex = 0;
                showMenu(new String[]{lookupText(62), lookupText(63), lookupText(64), lookupText(65), lookupText(66)}, null, true, cursorX);
                activeType = 31;
                activeIndex4 = 666;
            }

        } else if (keyCode != cheatSequence[0]) {
            cheatIndex = 0;
        } else {
            cheatIndex = 1;
        }

        switch (keyCode) {
            case 2:
            case 18:
                downKey = true;
                inputFlags |= 2;
                break;

            case 1:
            case 12:
                isFastMode = true;
                inputFlags |= 1;
                break;

            case 4:
            case 16:
                inputFlags |= 0x08;
                break;

            case 3:
            case 14:
                inputFlags |= 0x04;
                break;

            case 7:
            case 15:
                fireKey = true;
                inputFlags |= 0x10;
                break;

            case 5:
                pause();
                ScreenManager.setScreen(8, this);
                break;

            case 13:
                debugMode = true;
                inputFlags |= 0x40;
                break;

            case 6:
                if (activeIndex4 == -1 && activeType == -1) {
                    showMenu(new String[]{lookupText(73), lookupText(8), lookupText(9)}, null, true, cursorX);
                    activeType = 32;
                    activeIndex4 = 666;
                }
                break;

            default:
                break;
        }
        // This list of activeType values must match the one in onAction. Outside those states, and
        // unless firstFrame is set, pressed keys leave no lasting bits.
        if (!firstFrame && activeType != 3 && activeType != 31 && activeType != 32 && activeType != 26 && activeType != 18 && activeType != 24 && activeType != 19 && activeType != 22 && activeType != 23) {
            inputFlags = 0;
        }
    }

    public final void onKeyReleased(int e) {
        switch (e) {
            case 18:
            case 2:
                // The masks -3, -2, -9 and -5 clear bits 2, 1, 8 and 4. Bits 0x10 and 0x40 are not
                // cleared on release here.
                inputFlags &= -3;
                break;
            case 1:
            case 12:
                inputFlags &= -2;
                break;
            case 4:
            case 16:
                inputFlags &= -9;
                break;
            case 3:
            case 14:
                inputFlags &= -5;
                break;
            default:
                break;
        }
    }

    public final void onAction(int timeoutEvent) {

        if (paused) {
            return;
        }

        int i;
        // The step is clamped to 1..200, so a long stall cannot advance timers by more than 200 at
        // once and a zero step still advances them.
        if (timeoutEvent > 200) {
            timeoutEvent = 200;
        }
        if (timeoutEvent < 1) {
            timeoutEvent = 1;
        }
        frameCounter += timeoutEvent;

        if (currentSlot == 7) {
            updateState(timeoutEvent);
            advanceDigits(timeoutEvent);

            // Each popup takes five shorts, the first being its timer. It only counts down while
            // positive, so it can end a little below zero.
            for (i = 0; i < popups.length / 5; i++) {
                if (popups[i * 5] > 0) {
                    popups[i * 5] -= timeoutEvent;
                }
            }

        } else {
            // Both names refer to the same array, so both button flags are reset on every tick.
            boolean[] buttons = buttonStates;
            buttonStates[1] = false;
            buttons[0] = false;

            // World updates are skipped while one of these menu or dialog states is active.
            // Commands, state and digits still advance.
            if (activeType != 3 && activeType != 31 && activeType != 32 && activeType != 26 && activeType != 18 && activeType != 24 && activeType != 19 && activeType != 22 && activeType != 23) {

                if (currentGroup == lastGroup) {
                    updateFrame(timeoutEvent);
                }
                updateUnits(timeoutEvent);
                updateEntities(timeoutEvent);
            }

            if (currentGroup == lastGroup) {
                selectNextPiece(false, -1);
            }
            runCommand();

            updateState(timeoutEvent);

            if (currentGroup == lastGroup) {
                spawnObjects(timeoutEvent);
            }

            if (currentGroup == lastGroup) {
                for (i = 0; i < popups.length / 5; i++) {
                    if (popups[i * 5] > 0) {
                        popups[i * 5] -= timeoutEvent;
                    }
                }
            }

            advanceDigits(timeoutEvent);
        }
    }

    public final void paintScreen(Graphics graphics) {
        int j, temp;

        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        if (currentSlot == 7) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);

            drawScorePanel(graphics);
            paintPopups(graphics, true);
            drawTimeline(graphics);

            paintDialog(graphics);

            return;
        }

        // paintRegion is redrawing the background buffer, so this frame is not drawn.
        if (initDone) {
            return;
        }

        // The buffer is created on first paint. If creation fails the frame is skipped, and it is
        // tried again on the next paint.
        if (buffer2 == null) {
            initBuffer(128, 140, 16, 8);
            if (buffer2 == null) {
                return;
            }

            fillBufferRegion(cameraOffset[0], cameraOffset[1]);
        }

        graphics.setClip(0, 0, bufferWidth, bufferHeight);

        paintTiledImage(graphics, cameraOffset[0], cameraOffset[1], 0, 0);

        collectEntries();

        sortEntries();

        j = temp = 0;

        // The entities of a group lie between its start and the next group's start, so groupRanges
        // needs a row for currentGroup + 1.
        for (int index = groupRanges[currentGroup][0]; index < groupRanges[currentGroup + 1][0]; index++) {
            if (actions[index] != 5) {
                if (isSpecialId(entityType[index])) {
                    projectToScreen((int) entityX[index], (int) entityY[index]);
                    // 64 and 70 are the centre of the 128 x 140 buffer, which places the camera at
                    // the middle of the view.
                    Resources.drawSprite(animX - cameraOffset[0] + 64 + temp, animY - cameraOffset[1] + 70 + j, entityType[index], graphics);
                }
            }
        }

        paintEntries(graphics);

        if (firstFrame) {
            for (int index = groupRanges[currentGroup][1]; index < groupRanges[currentGroup + 1][1]; index++) {
                if (states[index] != 5 && states[index] != 7) {
                    drawGauges(false, graphics);
                    break;
                }
            }

        }

        temp = 0;

        for (int index = groupRanges[currentGroup][0]; index < groupRanges[currentGroup + 1][0]; index++) {

            if (actions[index] != 5) {

                if (isPickupId(entityType[index])) {
                    int drawId = entityType[index];
                    boolean drawArmorAnim = false;
                    if (entityType[index] == 404 || entityType[index] == 407) {
                        // Some pickup types bob sideways and others vertically. Index frameCounter
                        // / 2 % 360 needs frameCounter to stay non-negative.
                        int dx = GameCanvas.sineTable[frameCounter / 2 % 360] / 3;
                        projectToScreen((int) (entityX[index] + dx), (int) entityY[index]);
                    } else if (entityType[index] == 405 || entityType[index] == 406) {
                        int y = GameCanvas.sineTable[frameCounter / 2 % 360] / 3;
                        projectToScreen((int) entityX[index], (int) (entityY[index] + y));
                    } else if (entityType[index] == 409) {
                        projectToScreen((int) entityX[index], (int) entityY[index]);
                        // The animated pickup shows frames 0..6 of sprite set 76, advancing one
                        // frame every 200 counts.
                        drawId = frameCounter / 200 % 7;
                        drawArmorAnim = true;
                    } else {
                        projectToScreen((int) entityX[index], (int) entityY[index]);
                    }
                    int screenX = animX - cameraOffset[0] + 64 + temp;
                    int dy = animY - cameraOffset[1] + 70 + j;
                    if (drawArmorAnim) {
                        Resources.drawSpriteFrame(screenX, dy, 76, drawId, graphics);
                    } else if (entityType[index] == 507) {
                        if (activeIndex2 == 0) {
                            Resources.drawSprite(screenX, dy + GameCanvas.sineTable[frameCounter / 2 % 360] / 200, 508, graphics);
                        } else {
                            Resources.drawSprite(screenX, dy + GameCanvas.sineTable[frameCounter / 2 % 360] / 200, drawId, graphics);
                        }
                    } else {
                        Resources.drawSprite(screenX, dy, drawId, graphics);
                    }

                }
            }
        }

        if (excludedIndex != -1) {
            drawSlot(666, graphics);
        }

        if (activeType == 1) {
            paintCursor(graphics);
        }

        drawPopup(graphics);

        drawScorePanel(graphics);

        drawStatusPanel(graphics);

        if (currentGroup == lastGroup) {
            paintPopups(graphics, false);
        }

        graphics.setClip(0, 0, 128, 160);

        drawTimeline(graphics);

        graphics.setColor(0xFFFFFF);

        if (hudMode) {
            drawRadar(graphics);
        }

        if (fadeOut) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
        }

        paintDialog(graphics);

        if (activeType == 27 || activeType == 28) {
            // The transition runs through dataTable[animIndex] as actionTimer goes from 1 to 800,
            // and type 28 runs it backwards. With 8 entries and actionTimer 401, j is 4, or 3 when
            // reversed. An actionTimer above 800 would index past the end.
            j = dataTable[animIndex].length * (actionTimer - 1) / 800;
            if (activeType != 27) {
                j = dataTable[animIndex].length - 1 - j;
            }
            GameCanvas.fillTiled(0, 0, 128, 160, dataTable[animIndex][j], graphics);
        }

        // Sprite 368 is bottom-aligned 2 pixels above the screen's bottom edge.
        Resources.drawSprite(2, BaseCanvas.screenHeight - 2 - Resources.getSpriteInfo(368, 1), 368, graphics);
    }

    private static void paintDialog(Graphics g) {
        int temp1, temp2;

        // && binds tighter than ||, so types 22 and 23 show the dialog only in phase 1. A
        // difficulty above 2 also shows it, without the framed background unless the type matches
        // below.
        if (activeType == 18 || activeType == 31 || activeType == 32 || activeType == 26 || activeType == 24 || difficulty > 2 || activeType == 19 || activeType == 22 && phase == 1 || activeType == 23 && phase == 1) {

            // The dialog is centred on (64, 70), the same point the camera view is centred on.
            temp1 = 64 - (dialog.getWidth() >> 1);
            temp2 = 70 - (dialog.getHeight() >> 1);

            if (activeType == 26) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
            }

            if (activeType == 18 || activeType == 24 || activeType == 19 || activeType == 31 || activeType == 32 || activeType == 22 && phase == 1 || activeType == 23 && phase == 1) {

                GameCanvas.fillTiled(temp1, temp2, dialog.getWidth(), dialog.getHeight(), 281, g);
                paintDialogFrame(temp1, temp2, dialog.getWidth(), dialog.getHeight(), g);
            }

            dialog.paint(g, temp1, temp2);

            // The full-screen clip is restored after the dialog has painted.
            g.setClip(0, 0, 128, 160);
        }
    }

    /**
     * Tiles a 6-pixel border outside each side of the box, then draws the four corner sprites over
     * the joints one pixel inward.
     */
    private static void paintDialogFrame(int x, int y, int width, int height, Graphics graphics) {
        GameCanvas.fillTiled(x, y - 6, width, 6, 283, graphics);
        GameCanvas.fillTiled(x, y + height, width, 6, 286, graphics);
        GameCanvas.fillTiled(x - 6, y, 6, height, 289, graphics);
        GameCanvas.fillTiled(x + width, y, 6, height, 282, graphics);

        Resources.drawSprite(x - 1, y - 1, 285, graphics);
        Resources.drawSprite(x + width, y - 1, 284, graphics);
        Resources.drawSprite(x - 1, y + height, 288, graphics);
        Resources.drawSprite(x + width, y + height, 287, graphics);

    }

}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenBase {
    public static int[] cameraOffset = new int[]{0, 0, 0, 0};
    public static int[] bounds = new int[]{0, 0, 0, 0};
    public static int[] keyCodes = new int[]{39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 58, 57};
    /**
     * The rank occupies the low five bits and the face-up flag is bit 5, so the two never overlap.
     */
    private static byte RANK_MASK = 31;
    private static byte FACE_UP_BIT = 32;
    private static short[][] damageFrames = new short[][]{{644, 643, 645, 650}, {644, 643, 645, 650}, {372, 371, 373, 378}, {109, 108, 110, 111}, {536, 535, 537, 542}, {536, 535, 537, 542}, {621, 620, 622, 627}};

    private static short[][] colorSets = new short[][]{{685, 684, 686, 687}, {709, 708, 710, 711}, {396, 395, 397, 398}, {119, 113, 125, 131}, {558, 557, 559, 560}, {586, 585, 587, 588}, {635, 634, 636, 637}};

    private static int bestX = 0;
    private static int bestY = 0;
    private static int bestZ = 0;
    private static byte[] cardBuffer;
    private static short[] cellGrid;
    public static short currentGroup;
    private static short lastGroup;
    private static short[][] groupRanges;
    private static byte activeType;
    private static byte menuIndex;
    private static short focusIndex;
    private static short focusHealth;
    private static short boardTop;
    public static Menu dialog;
    private static byte bonusLevel;
    private static boolean animating;
    private static boolean alertFlag;
    private static boolean isHidden;
    private static boolean[] buttonStates;
    private static int animX;
    private static int animY;
    private static short[] posX;
    private static short[] posY;
    private static short[] energy;
    private static byte[] gaugeMax;
    private static byte activeIndex2;
    private static short excludedIndex;
    private static short[] grid;
    private static short[] gridStatus;
    private static byte[] kinds;
    private static byte[] boardA;
    private static byte[] states;
    private static byte[] boardC;
    private static int[] pointsTable;
    private static byte[] hitPoints;
    private static int[] counters;
    private static byte[] countdowns;
    private static byte[] speeds;
    private static short cellSize;
    private static int frameScale;
    private static short[] entityX;
    private static short[] entityY;
    private static short[] entityType;
    private static byte[] actions;
    private static int baseY;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int cursorTimer;
    private static int halfBufferHeight;
    private static int blinkTimer;
    private static int fadeTimer;
    public static Image buffer;
    public static Graphics buffer2;

    private static void drawItem(short item, Graphics g) {
        if(states[item] != 5) {
            int overlayId = -1;
            byte kind = kinds[item];
            int frameCount;
            int frameTime;
            short spriteId;
            int baseId;
            if(boardC[item] == 2) {
                frameCount = Sprites.frameCount(cellFrames[kind][0]);
                frameTime = frameScale;
                switch(boardA[item]) {
                case 0:
                    // The first frame of each pair shows when the countdown is a multiple of 4,
                    // and the second frame shows otherwise.
                    if((countdowns[item] & 3) == 0) {
                        spriteId = cellFrames[kind][0];
                    } else {
                        spriteId = cellFrames[kind][1];
                    }

                    baseId = 41;
                    if(kind == 0) {
                        overlayId = 68;
                    }

                    if(kind == 1) {
                        if((countdowns[item] & 3) == 0) {
                            overlayId = 72;
                        } else {
                            overlayId = 72;
                        }
                    }
                    break;
                case 1:
                    if((countdowns[item] & 3) == 0) {
                        spriteId = cellFrames[kind][2];
                    } else {
                        spriteId = cellFrames[kind][3];
                    }

                    baseId = 40;
                    if(kind == 0) {
                        overlayId = 67;
                    }

                    if(kind == 1) {
                        if((countdowns[item] & 3) == 0) {
                            overlayId = 71;
                        } else {
                            overlayId = 71;
                        }
                    }
                    break;
                case 2:
                    if((countdowns[item] & 3) == 0) {
                        spriteId = cellFrames[kind][4];
                    } else {
                        spriteId = cellFrames[kind][5];
                    }

                    baseId = 42;
                    if(kind == 0) {
                        overlayId = 69;
                    }

                    if(kind == 1) {
                        if((countdowns[item] & 3) == 0) {
                            overlayId = 73;
                        } else {
                            overlayId = 73;
                        }
                    }
                    break;
                default:
                    if((countdowns[item] & 3) == 0) {
                        spriteId = cellFrames[kind][6];
                    } else {
                        spriteId = cellFrames[kind][7];
                    }

                    baseId = 43;
                    if(kind == 0) {
                        overlayId = 70;
                    }

                    if(kind == 1) {
                        if((countdowns[item] & 3) == 0) {
                            overlayId = 74;
                        } else {
                            overlayId = 74;
                        }
                    }
                }
            } else {
                frameCount = Sprites.frameCount(cellFrames[kind][8]);
                // Each frame lasts 28800 / speed / frameCount counter units. For example, speed 24
                // and 6 frames give 200. speeds[kind] must be non-zero, and 28800 / speed must be
                // at least frameCount, or frameTime becomes 0 and the division below fails.
                frameTime = 28800 / speeds[kind] / frameCount;
                switch(boardA[item]) {
                case 0:
                    spriteId = cellFrames[kind][8];
                    baseId = 41;
                    if(kind == 0) {
                        overlayId = 68;
                    }

                    if(kind == 1) {
                        overlayId = 72;
                    }
                    break;
                case 1:
                    spriteId = cellFrames[kind][9];
                    baseId = 40;
                    if(kind == 0) {
                        overlayId = 67;
                    }

                    if(kind == 1) {
                        overlayId = 71;
                    }
                    break;
                case 2:
                    spriteId = cellFrames[kind][10];
                    baseId = 42;
                    if(kind == 0) {
                        overlayId = 69;
                    }

                    if(kind == 1) {
                        overlayId = 73;
                    }
                    break;
                default:
                    spriteId = cellFrames[kind][11];
                    baseId = 43;
                    if(kind == 0) {
                        overlayId = 70;
                    }

                    if(kind == 1) {
                        overlayId = 74;
                    }
                }
            }

            projectToScreen((int) grid[item], (int) gridStatus[item]);
            // The offsets 64 and 70 are half of the 128 by 140 clip set in initBuffer, placing the
            // camera point at the view center.
            int screenX = animX - cameraOffset[0] + 64 + 0;
            int screenY = animY - cameraOffset[1] + 70 + 0;
            int frame = counters[item] / frameTime % frameCount;
            // Sprite 534 is always drawn first, under every other layer of the item.
            Sprites.draw(screenX, screenY, 534, g);
            if(states[item] <= 3) {
                // damageFrames and colorSets have one row per kind (0 to 6) and one column per
                // state or direction (0 to 3), so kind must stay below 7.
                Sprites.draw(screenX, screenY, damageFrames[kind][states[item]], g);
            } else if(states[item] == 6) {
                Sprites.draw(screenX, screenY, colorSets[kind][boardA[item]], g);
            } else if(kind == 3) {
                if(counters[item] == 0) {
                    switch(boardA[item]) {
                    case 0:
                        Sprites.draw(screenX, screenY, 118, g);
                        break;
                    case 1:
                        Sprites.draw(screenX, screenY, 112, g);
                        break;
                    case 2:
                        Sprites.draw(screenX, screenY, 124, g);
                        break;
                    default:
                        Sprites.draw(screenX, screenY, 130, g);
                    }
                } else {
                    Sprites.drawFrame(screenX, screenY, spriteId, frame, g);
                }
            } else {
                // An idle item (counter 0) shows frame 2, or frame 0 for kinds 0 and 1.
                if(counters[item] == 0) {
                    frame = 2;
                    if(kind == 0 || kind == 1) {
                        frame = 0;
                    }
                }

                if(boardC[item] == 2) {
                    if(kind != 6 && kind != 5) {
                        Sprites.drawFrame(screenX, screenY, baseId, 0, g);
                    } else {
                        Sprites.drawFrame(screenX, screenY, baseId, 4, g);
                    }
                } else if(counters[item] == 0) {
                    switch(boardA[item]) {
                    case 0:
                        Sprites.draw(screenX, screenY, 743, g);
                        break;
                    case 1:
                        Sprites.draw(screenX, screenY, 742, g);
                        break;
                    case 2:
                        Sprites.draw(screenX, screenY, 744, g);
                        break;
                    default:
                        Sprites.draw(screenX, screenY, 745, g);
                    }
                } else {
                    Sprites.drawFrame(screenX, screenY, baseId, frame, g);
                }

                Sprites.drawFrame(screenX, screenY, spriteId, frame, g);
                // Only kinds 0 and 1 get an overlay, so the -1 default of overlayId is never
                // drawn. The overlay is anchored at the offset of the current sprite frame.
                if(kind == 0 || kind == 1) {
                    short[] offset = Sprites.frameOffset(spriteId, frame);
                    if(boardC[item] == 2) {
                        Sprites.drawFrame(screenX + offset[0], screenY + offset[1], overlayId, frame, g);
                    } else {
                        Sprites.drawFrame(screenX + offset[0], screenY + offset[1], overlayId, 0, g);
                    }
                }
            }
        }

    }

    private static void setLevelSize(int type) {
        // The results are returned through animX and animY as width and height, and any unlisted
        // type gets 512 by 0.
        switch(type) {
        case -274:
        case 425:
        case 426:
        case 437:
        case 438:
        case 439:
        case 441:
        case 442:
        case 443:
        case 444:
        case 524:
        case 525:
            animX = 0;
            animY = 512;
            break;
        case 408:
            animX = 500;
            animY = 500;
            break;
        case 413:
        case 499:
            animX = 64;
            animY = 64;
            break;
        case 414:
        case 424:
        case 446:
        case 449:
        case 450:
        case 452:
        case 453:
        case 494:
        case 495:
        case 496:
        case 497:
        case 504:
        case 506:
        case 511:
        case 519:
        case 526:
            animX = 128;
            animY = 128;
            break;
        case 415:
            animX = 512;
            animY = 512;
            break;
        case 416:
            animX = 1280;
            animY = 934;
            break;
        case 417:
        case 418:
        case 419:
        case 420:
            animX = 192;
            animY = 242;
            break;
        case 421:
        case 451:
            animX = 32;
            animY = 32;
            break;
        case 422:
            animX = 406;
            animY = 32;
            break;
        case 423:
        case 509:
        case 510:
            animX = 1024;
            animY = 512;
            break;
        case 430:
            animX = 1024;
            animY = 0;
            break;
        case 440:
            animX = 0;
            animY = 1024;
            break;
        case 445:
            animX = 512;
            animY = 64;
            break;
        case 447:
            animX = 682;
            animY = 302;
            break;
        case 454:
            animX = 342;
            animY = 242;
            break;
        case 455:
            animX = 256;
            animY = 512;
            break;
        case 456:
        case 464:
        case 465:
        case 466:
        case 467:
        case 469:
        case 470:
        case 471:
        case 472:
        case 473:
        case 474:
        case 475:
        case 476:
        case 477:
        case 484:
        case 485:
        case 486:
        case 521:
            animX = 256;
            animY = 256;
            break;
        case 487:
            animX = 512;
            animY = 180;
            break;
        case 498:
            animX = 556;
            animY = 542;
            break;
        case 500:
            animX = 256;
            animY = 128;
            break;
        case 501:
            animX = 982;
            animY = 512;
            break;
        case 502:
        case 503:
            animX = 492;
            animY = 482;
            break;
        case 505:
            animX = 1024;
            animY = 542;
            break;
        case 512:
        case 518:
            animX = 1050;
            animY = 1050;
            break;
        case 513:
        case 514:
        case 515:
        case 516:
            animX = 1110;
            animY = 604;
            break;
        case 517:
            animX = 556;
            animY = 1146;
            break;
        case 522:
            animX = 236;
            animY = 512;
            break;
        default:
            animX = 512;
            animY = 0;
        }

    }

    private static boolean isLargeSprite(int type) {
        switch(type) {
        case 408:
        case 413:
        case 415:
        case 417:
        case 418:
        case 419:
        case 420:
        case 494:
        case 498:
        case 499:
        case 501:
        case 505:
        case 512:
        case 513:
        case 517:
        case 521:
            return true;
        default:
            return false;
        }
    }

    /**
     * Ids 453, 504 and 506 are also in isEnemyId, and triggerEvent treats them as energy gains.
     */
    private static boolean isSpecialId(int type) {
        switch(type) {
        case 423:
        case 453:
        case 495:
        case 496:
        case 504:
        case 506:
            return true;
        default:
            return false;
        }
    }

    private static boolean isPickupId(int type) {
        switch(type) {
        case 404:
        case 405:
        case 406:
        case 407:
        case 409:
        case 507:
            return true;
        default:
            return false;
        }
    }

    private static boolean isEnemyId(int type) {
        switch(type) {
        case 424:
        case 446:
        case 449:
        case 452:
        case 453:
        case 497:
        case 504:
        case 506:
        case 526:
            return true;
        default:
            return false;
        }
    }

    private static void triggerEvent(int index) {
        switch(entityType[index]) {
        case 424:
            addDamage((short) 10, entityX[index], entityY[index]);
            break;
        case 446:
            addDamage((short) 50, entityX[index], entityY[index]);
            break;
        case 449:
            addDamage((short) 100, entityX[index], entityY[index]);
            break;
        case 452:
            addPopup(78, entityX[index], entityY[index]);
            animating = true;
            break;
        case 453:
        case 504:
        case 506:
            // With a full gauge this returns before actions is set to 5, so the entity is kept and
            // can trigger again later.
            if(energy[activeIndex2] == gaugeMax[activeIndex2]) {
                return;
            }

            addPopup(75, entityX[index], entityY[index]);
            if(entityType[index] == 453) {
                addEnergy(activeIndex2, (short) 30);
            }

            if(entityType[index] == 504) {
                addEnergy(activeIndex2, (short) 20);
            }

            if(entityType[index] == 506) {
                addEnergy(activeIndex2, (short) 10);
            }
            break;
        case 497:
            addPopup(76, entityX[index], entityY[index]);
            isHidden = true;
            break;
        case 526:
            addPopup(77, entityX[index], entityY[index]);
            alertFlag = true;
        }

        // Action 5 marks the entity as done. updateEntities and drawSlot both skip it.
        actions[index] = 5;
    }

    private static void updateEntities(int step) {
        for(short index = groupRanges[currentGroup][0]; index < groupRanges[currentGroup + 1][0]; ++index) {
            if((currentGroup == lastGroup || activeType == 13 && menuIndex == 0 && focusIndex == index) && actions[index] <= 3) {
                short startX = entityX[index];
                short startY = entityY[index];
                short newX = startX;
                short newY = startY;
                // For example, step 4 and baseY 64 give 256 >> 5 = 8. The minimum of 1 keeps a
                // moving entity from stalling.
                short speed = (short) (step * baseY >> 5);
                if(speed <= 0) {
                    speed = 1;
                }

                if(activeType == 13 && menuIndex == 0 && focusIndex == index) {
                    // type 416 slows down near the start and the end of its travel
                    if(entityType[index] == 416 && focusHealth < 2048) {
                        // Multiplying by 1000 before dividing keeps the fraction from truncating
                        // to 0. For example, focusHealth 1024 gives (1104 * 1000 / 2048) = 539, so
                        // a speed of 8 becomes 4. The +80 keeps the factor above zero at the very
                        // end.
                        speed = (short) (speed * ((focusHealth + 80) * 1000 / 2048) / 1000);
                        if(speed <= 0) {
                            speed = 1;
                        }
                    } else {
                        // boardTop - focusHealth is the distance already travelled, so this branch
                        // slows the first 2048 units.
                        if(entityType[index] == 416 && boardTop - focusHealth < 2048) {
                            speed = (short) (speed * ((boardTop - focusHealth + 80) * 1000 / 2048) / 1000);
                            if(speed <= 0) {
                                speed = 1;
                            }
                        }
                    }

                    // focusHealth counts down the distance left to travel. When it drops to zero
                    // or below, adding it back trims the last step so the entity stops exactly on
                    // target. For example, with speed 8 and 3 left, speed becomes 3.
                    focusHealth = (short) (focusHealth - speed);
                    if(focusHealth <= 0) {
                        speed = (short) (speed + focusHealth);
                        actions[index] = 4;
                        finishAction();
                    }
                }

                // Action codes 0 to 3 move up, right, down and left. Codes 4 and 5 end the
                // movement, and the loop above skips them.
                if(actions[index] == 3) {
                    newX = (short) (startX - speed);
                } else if(actions[index] == 1) {
                    newX = (short) (startX + speed);
                } else if(actions[index] == 0) {
                    newY = (short) (startY - speed);
                } else if(actions[index] == 2) {
                    newY = (short) (startY + speed);
                }

                // setLevelSize returns the box extents through animX and animY. It has to run
                // right before the box is built, because projectToScreen overwrites the same
                // fields.
                setLevelSize(entityType[index]);
                entityX[index] = newX;
                entityY[index] = newY;
                int left = newX - (animX >> 1);
                int top = newY - (animY >> 1);
                int right = newX + (animX >> 1);
                int bottom = newY + (animY >> 1);
                int blocked = 0;

                // groupRanges is read at currentGroup + 1, so it needs one more row than there are
                // groups to close the last range.
                for(short cell = groupRanges[currentGroup][1]; cell < groupRanges[currentGroup + 1][1]; ++cell) {
                    if(states[cell] != 5 && hitPoints[cell] > 0) {
                        int cellLeft = grid[cell] - (cellSize >> 1);
                        int cellTop = gridStatus[cell] - (cellSize >> 1);
                        int cellRight = grid[cell] + (cellSize >> 1);
                        int cellBottom = gridStatus[cell] + (cellSize >> 1);
                        if(overlapsBox(left, top, right, bottom, cellLeft, cellTop, cellRight, cellBottom)) {
                            // State 7 cells take no damage but still block. Other cells record the
                            // hitting direction (0 to 3) as their state, which drawItem uses to
                            // pick a damage frame.
                            if(states[cell] != 7) {
                                states[cell] = actions[index];
                                pointsTable[cell] = 1280;
                                --hitPoints[cell];
                            }

                            // A cell whose hit points are used up stops nothing and only raises
                            // bonusLevel. A surviving cell halts the entity.
                            if(hitPoints[cell] <= 0) {
                                ++bonusLevel;
                            } else {
                                blocked = 1;
                                setRayEnd(left, top, right, bottom, grid[cell] - (cellSize >> 1), gridStatus[cell] - (cellSize >> 1), grid[cell] + (cellSize >> 1), gridStatus[cell] + (cellSize >> 1), actions[index]);
                                keepMaxExtent();
                            }
                        }
                    }
                }

                if(traceHit(left, top, right, bottom, actions[index], (byte) 0, index, false)) {
                    blocked = 1;
                    keepMaxExtent();
                }

                if(blocked != 0) {
                    // -666 marks an unset value. The x correction is preferred, and y is used only
                    // when x is unset.
                    if(bestX != -666) {
                        entityX[index] = (short) (entityX[index] + bestX + bestZ);
                    } else if(bestY != -666) {
                        entityY[index] = (short) (entityY[index] + bestY + bestZ);
                    }

                    actions[index] = 5;
                    if(activeType == 13 && menuIndex == 0 && focusIndex == index) {
                        finishAction();
                    }

                    if(bonusLevel > 0) {
                        speed = 0;

                        // The bonus grows by 10 for each extra cell. For example, bonusLevel 3
                        // gives 10 + 20 + 30 = 60. The speed variable is reused to hold this
                        // total.
                        for(int i = 0; i < bonusLevel; ++i) {
                            speed = (short) (speed + (i + 1) * 10);
                        }

                        addDamage(speed, posX[0], posY[0]);
                    }

                    // bonusLevel is set to -1 after every stop.
                    bonusLevel = -1;
                }
            }
        }

    }

    private static void drawSlot(int slot, Graphics g) {
        // Slot 666 stands for the entity at excludedIndex. That entity is skipped in its own slot
        // and drawn only through this value.
        if(excludedIndex != slot && (slot == 666 || actions[slot] != 5)) {
            if(slot == 666) {
                projectToScreen((int) entityX[excludedIndex], (int) entityY[excludedIndex]);
            } else {
                projectToScreen((int) entityX[slot], (int) entityY[slot]);
            }

            // animX and animY must be read here, before setLevelSize below overwrites them with
            // box extents.
            int screenX = animX - cameraOffset[0] + 64 + 0;
            int screenY = animY - cameraOffset[1] + 70 + 0;
            if(slot != 666) {
                setLevelSize(entityType[slot]);
                // Only entities whose box is 256 by 256 get the base sprite 534 drawn under them.
                if(animX == 256 && animY == 256) {
                    Sprites.draw(screenX, screenY, 534, g);
                }
            }

            if(slot == 666) {
                // Types 512, 513 and 517 are drawn 20 pixels up instead of 28.
                if(entityType[excludedIndex] != 513 && entityType[excludedIndex] != 517 && entityType[excludedIndex] != 512) {
                    Sprites.draw(screenX, screenY - 28, entityType[excludedIndex], g);
                } else {
                    Sprites.draw(screenX, screenY - 20, entityType[excludedIndex], g);
                }
            } else if(actions[slot] <= 3 && (activeType != 13 || menuIndex != 0 || focusIndex != slot)) {
                Sprites.draw(screenX, screenY, 534, g);
                Sprites.draw(screenX, screenY - 16, entityType[slot], g);
            } else {
                Sprites.draw(screenX, screenY, entityType[slot], g);
            }
        }

    }

    private static void initBuffer(int width, int height, int blink, int fade) {
        // Masking with -2 rounds down to an even size, for example 131 to 130, so the two halves
        // add back up to the full buffer.
        bufferWidth = width & -2;
        bufferHeight = height & -2;
        halfBufferHeight = bufferWidth >> 1;
        cursorTimer = bufferHeight >> 1;
        blinkTimer = blink;
        fadeTimer = fade;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        // A second attempt is made after a garbage collection when the first one returns null. If
        // both return null, buffer2 stays unset.
        if(buffer == null) {
            System.gc();
            buffer = Image.createImage(bufferWidth, bufferHeight);
        }

        if(buffer != null) {
            buffer2 = buffer.getGraphics();
            buffer2.setClip(0, 0, 128, 140);
            buffer2.setColor(0);
            buffer2.fillRect(0, 0, bufferWidth, bufferHeight);
        }
    }

    // Clears and repaints the column and row strips uncovered when the view moves from (oldX, oldY) to (newX, newY).
    private static void scrollBuffer(int oldX, int oldY, int newX, int newY) {
        // cursorTimer holds half of bufferHeight and halfBufferHeight holds half of bufferWidth,
        // as set in initBuffer, so each span here covers exactly one buffer size.
        int top = newY - cursorTimer;
        int bottom = newY + cursorTimer - 1;
        int left = newX - halfBufferHeight;
        int right = oldX - halfBufferHeight - 1;
        // When moving left, the new strip lies left of the old view; when moving right, it starts
        // just past the old right edge. In both cases its width equals the distance moved.
        if(newX > oldX) {
            left = oldX + halfBufferHeight;
            right = newX + halfBufferHeight - 1;
        }

        if(newX != oldX) {
            int stripWidth = right - left + 1;
            // Adding four buffer widths before the modulo keeps the result non-negative for any
            // left down to -4 * bufferWidth. For example, with width 160 and left -10, (-10 + 640)
            // % 160 = 150.
            int wrappedX = (left + (bufferWidth << 2)) % bufferWidth;
            buffer2.setClip(0, 0, bufferWidth, bufferHeight);
            buffer2.fillRect(wrappedX, 0, stripWidth, bufferHeight);
            // A strip that runs past the right edge of the wrapping buffer is split, and the rest
            // is cleared from x = 0. For example, wrappedX 150 and stripWidth 20 clear 10 more
            // columns at the left.
            if(wrappedX + stripWidth > bufferWidth) {
                buffer2.fillRect(0, 0, wrappedX + stripWidth - bufferWidth, bufferHeight);
            }

            paintRegion(left, top, right, bottom);
        }

        int rowLeft = newX - halfBufferHeight;
        int rowRight = newX + halfBufferHeight - 1;
        int rowTop = newY - cursorTimer;
        int rowBottom = oldY - cursorTimer - 1;
        if(newY > oldY) {
            rowTop = oldY + cursorTimer;
            rowBottom = newY + cursorTimer - 1;
        }

        if(newY != oldY) {
            int stripHeight = rowBottom - rowTop + 1;
            int wrappedY = (rowTop + (bufferHeight << 2)) % bufferHeight;
            buffer2.setClip(0, 0, bufferWidth, bufferHeight);
            buffer2.fillRect(0, wrappedY, bufferWidth, stripHeight);
            if(wrappedY + stripHeight > bufferHeight) {
                buffer2.fillRect(0, 0, bufferWidth, wrappedY + stripHeight - bufferHeight);
            }

            paintRegion(rowLeft, rowTop, rowRight, rowBottom);
        }

    }

    /**
     * This clears the whole buffer with the current color of buffer2 and repaints the view
     * rectangle centered on the given point.
     */
    private static void fillBufferRegion(int centerX, int centerY) {
        int left = centerX - halfBufferHeight;
        int right = centerX + halfBufferHeight - 1;
        int top = centerY - cursorTimer;
        int bottom = centerY + cursorTimer - 1;
        buffer2.setClip(0, 0, bufferWidth, bufferHeight);
        buffer2.fillRect(0, 0, bufferWidth, bufferHeight);
        paintRegion(left, top, right, bottom);
    }
}

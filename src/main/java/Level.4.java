import javax.microedition.lcdui.Graphics;

public final class Level extends GameScreen {
   private static boolean paused;
   public static int[] cameraOffset = {0, 0, 0, 0};
   public static int[] bounds = {0, 0, 0, 0};
   private static int FLAG_4 = 4;
   public static int[] keyCodes = {39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 58, 57};
   /**
    * The rank mask covers the low five bits, and the face-up flag is the next bit, so the two
    * never overlap.
    */
   private static byte RANK_MASK = 31;
   private static byte FACE_UP_BIT = 32;
   private static short[][] damageFrames = {{644, 643, 645, 650}, {644, 643, 645, 650}, {372, 371, 373, 378}, {109, 108, 110, 111}, {536, 535, 537, 542}, {536, 535, 537, 542}, {621, 620, 622, 627}};
   private static int bestX = 0;
   private static int bestY = 0;
   private static int bestZ = 0;
   private static byte[] cardBuffer;
   private static short[] cellGrid;
   private static short gridWidth;
   private static short entityCount;
   public static short currentGroup;
   private static short lastGroup;
   private static short[][] groupRanges;
   private static short[] cellLinks;
   private static int actionTimer;
   private static int savedDelay;
   private static short[] cardPower;
   private static byte cursorState;
   private static short livesLeft;
   private static short coinsHeld;
   private static byte dirIndex;
   private static int animX;
   private static int animY;
   private static int animZ;
   private static int activeIndex;
   private static int animB;
   private static byte[] entityKinds;
   private static short[] entityX2;
   private static short[] entityY2;
   private static short[] entityVx;
   private static short[] entityVy;
   private static short[] entityAnim;
   private static short[] entityTimer;
   private static short cursorSpeed;
   // Five shorts per slot: timer, x, y, value, kind (1 = number, otherwise text id).
   private static short[] popups;
   private static short ballSize;
   private static short[] posX;
   private static short[] posY;
   private static short[] energy;
   private static byte[] gaugeMax;
   private static byte[] cooldowns;
   private static byte activeIndex3;
   private static short excludedIndex;
   private static short[] grid;
   private static short[] gridStatus;
   private static byte[] states;
   private static short cellSize;
   private static short[] entityX;
   private static short[] entityY;
   private static short[] entityType;
   private static byte[] actions;

   // Rolls the displayed digits (thousandths per digit) towards the current coin count.
   private static void advanceDigits(int step) {
      int shown = 0;
      int scale = 1;
      for(int i = 0; i < cardPower.length; ++i) {
         shown += cardPower[i] / 1000 * scale;
         scale *= 10;
      }

      // Once the shown value matches coinsHeld, rolling stops and both the cursor and the speed
      // are reset.
      if(coinsHeld - shown == 0) {
         cursorState = 0;
         livesLeft = 0;
         return;
      }

      int oldDigit = cardPower[cursorState] / 1000;
      int delta;
      // Rolling speed is (livesLeft + 5) * step / 2 thousandths. It is capped at 1000 so a digit
      // moves at most one place per call. For example, livesLeft 20 and step 40 give 500, which is
      // half a digit.
      if((delta = (livesLeft + 5) * step >> 1) > 1000) {
         delta = 1000;
      }

      cardPower[cursorState] += delta;
      if(cardPower[cursorState] >= 10000) {
         cardPower[cursorState] -= 10000;
      }

      int newDigit = cardPower[cursorState] / 1000;
      // A roll from 9 to 0 carries to the next digit, so the cursor moves up one place. Any other
      // digit change sends the cursor back to the units digit.
      if(oldDigit == 9 && newDigit == 0) {
         cardPower[cursorState] = (short)(newDigit * 1000);
         ++cursorState;
         return;
      }

      if(oldDigit != newDigit) {
         cardPower[cursorState] = (short)(newDigit * 1000);
         cursorState = 0;
      }
   }

   private static void addPopup(int text, short x, short y) {
      // The first slot whose timer has run out is reused. When all slots are busy, the popup is
      // dropped.
      for(int var3 = 0; var3 < popups.length / 5; ++var3) {
         if(popups[var3 * 5] <= 0) {
            popups[var3 * 5] = 1000;
            popups[var3 * 5 + 1] = x;
            popups[var3 * 5 + 2] = y;
            popups[var3 * 5 + 3] = (short)text;
            popups[var3 * 5 + 4] = 0;
            break;
         }
      }

   }

   private static void addDamage(short amount, short x, short y) {
      for(int slot = 0; slot < popups.length / 5; ++slot) {
         if(popups[slot * 5] <= 0) {
            popups[slot * 5] = 1000;
            popups[slot * 5 + 1] = x;
            popups[slot * 5 + 2] = y;
            popups[slot * 5 + 3] = amount;
            popups[slot * 5 + 4] = 1;
            break;
         }
      }

      // The balance is clamped at zero, but the popup has already been given the unclamped amount.
      if(coinsHeld + amount < 0) {
         amount = (short)(-coinsHeld);
      }

      coinsHeld = (short)(coinsHeld + amount);
      if(amount > 0) {
         // A gain only ever raises livesLeft, which advanceDigits uses as the rolling speed.
         // Larger gains therefore roll faster.
         if(livesLeft < amount) {
            livesLeft = amount;
         }
         return;
      }

      if(amount < 0) {
         // A loss is shown at once by rewriting every digit with no rolling. For example, 57 gives
         // cardPower[0] = 7000 and cardPower[1] = 5000, and the rest become 0. A balance of 0
         // clears all digits.
         short remaining = coinsHeld;
         int digitIndex;
         for(digitIndex = 0; remaining != 0; remaining = (short)(remaining / 10)) {
            int digit = remaining % 10;
            cardPower[digitIndex] = (short)(digit * 1000);
            ++digitIndex;
         }

         for(int i = digitIndex; i < cardPower.length; ++i) {
            cardPower[i] = 0;
         }
      }

   }

   private static void addEnergy(int index, short amount) {
      energy[index] = (short)(energy[index] + amount);
      // Only the upper bound is enforced. A negative amount can take energy below zero.
      if(energy[index] > gaugeMax[index]) {
         energy[index] = (short)gaugeMax[index];
      }

   }

   // Isometric projection of world coordinates into animX/animY.
   private static void projectToScreen(int x, int y) {
      // Inputs are in 1/512 units. For example, x = 512, y = 0 gives animX 16 and animY 4. The
      // result overwrites the shared animX/animY, so callers must read it before the next
      // projection.
      animX = x * 16 + y * -8 >> 9;
      animY = y * 8 + x * 4 >> 9;
   }

   private static boolean recordCursor(int x, int y) {
      // Slots 2 and 3 keep the previous position, so the return value reports whether the
      // projected camera moved.
      bounds[2] = bounds[0];
      bounds[3] = bounds[1];
      bounds[0] = x;
      bounds[1] = y;
      projectToScreen(x, y);
      int newX = animX;
      int newY = animY;
      cameraOffset[2] = cameraOffset[0];
      cameraOffset[3] = cameraOffset[1];
      cameraOffset[0] = newX;
      cameraOffset[1] = newY;
      return cameraOffset[0] != cameraOffset[2] || cameraOffset[1] != cameraOffset[3];
   }

   private static void swapOrder(int i, int j) {
      short s = entityTimer[i];
      entityTimer[i] = entityTimer[j];
      entityTimer[j] = s;
   }

   private static void sortEntries() {
      for(short i = 0; i < cursorSpeed; ++i) {
         // The swap condition asks whether entry j's second corner lies past entry i's first
         // corner on both axes, and entry i ends before j begins on at least one axis. After a
         // swap, --i followed by the loop's ++i re-examines the same position against the rest.
         for(int j = i + 1; j < cursorSpeed; ++j) {
            if(entityY2[entityTimer[j]] > entityX2[entityTimer[i]] && entityVy[entityTimer[j]] > entityVx[entityTimer[i]] && (entityY2[entityTimer[i]] < entityX2[entityTimer[j]] || entityVy[entityTimer[i]] < entityVx[entityTimer[j]])) {
               swapOrder(i, j);
               --i;
               break;
            }
         }
      }

   }

   private static boolean inScreenBounds(int x, int y) {
      return x >= -40 && y >= -40 && x <= 168 && y <= 180;
   }

   private static void addEntry(byte kind, int x1, int y1, int x2, int y2, short extra) {
      projectToScreen(x1 + x2 >> 1, y1 + y2 >> 1);
      // Only entries whose projected centre is within 40 pixels of the visible area are kept. Once
      // the arrays are full, further entries are silently dropped.
      if(inScreenBounds(animX - cameraOffset[0] + 64, animY - cameraOffset[1] + 70)) {
         short index;
         if((index = cursorSpeed) != entityKinds.length) {
            entityKinds[index] = kind;
            entityX2[index] = (short)x1;
            entityVx[index] = (short)y1;
            entityY2[index] = (short)x2;
            entityVy[index] = (short)y2;
            entityAnim[index] = extra;
            // entityTimer starts as the identity order, and sortEntries permutes it.
            entityTimer[index] = index;
            ++cursorSpeed;
         }
      }
   }

   private static void paintEntries(Graphics graphics) {
      // Entries are painted from last to first, so the entry sorted to index 0 is drawn last and
      // ends up on top.
      for(int i = cursorSpeed - 1; i >= 0; --i) {
         switch(entityKinds[entityTimer[i]]) {
         case 0:
            drawPlayerMarker(graphics);
            break;
         case 1:
            drawSlot(entityAnim[entityTimer[i]], graphics);
            break;
         case 2:
            drawItem(entityAnim[entityTimer[i]], graphics);
            break;
         case 3:
            drawSecondaryMarker(graphics);
         }
      }

   }

   private static void paintCursor(Graphics graphics) {
      projectToScreen(posX[1], posY[1]);
      int left = animX - cameraOffset[0] + 64 - 5;
      int top = animY - cameraOffset[1] + 70 + 3;
      graphics.setColor(8947848);
      graphics.fillArc(left + 1, top + 1, 8, 8, 0, 360);
      graphics.setColor(0);
      // Arc angle in 16.16 fixed point: fraction of the timer times 360 degrees.
      graphics.fillArc(left, top, 10, 10, 90, (actionTimer << 16) / savedDelay * 360 >> 16);
      graphics.fillArc(left + 2, top + 2, 5, 5, 0, 360);
   }

   private static void paintPopups(Graphics graphics, boolean absolute) {
      for(int i = 0; i < popups.length / 5; ++i) {
         if(popups[i * 5] > 0) {
            projectToScreen(popups[i * 5 + 1], popups[i * 5 + 2]);
            int x;
            int y;
            if(absolute) {
               x = 64;
               y = 70;
            } else {
               x = animX - cameraOffset[0] + 64;
               y = animY - cameraOffset[1] + 70;
            }

            graphics.setColor(16777215);
            if(popups[i * 5 + 4] == 1) {
               // The text rises as the timer runs down, from 7 pixels above the anchor at 1000 to
               // 40 above at 0. Anchor 17 is HCENTER | TOP.
               graphics.drawString("" + popups[i * 5 + 3], x, y + popups[i * 5] / 30 - 40, 17);
            } else {
               graphics.drawString(TextBank.getString(popups[i * 5 + 3]), x, y + popups[i * 5] / 30 - 40, 17);
            }
         }
      }

   }

   private static void collectEntries() {
      cursorSpeed = 0;
      if(currentGroup == lastGroup) {
         // The two ball markers are listed only while the group on show is lastGroup. Slots whose
         // state is 5 are skipped here and in every list below.
         if(cooldowns[0] != 5) {
            addEntry((byte)0, posX[0] - (ballSize >> 1), posY[0] - (ballSize >> 1), posX[0] + (ballSize >> 1), posY[0] + (ballSize >> 1), (short)-1);
         }

         if(cooldowns[1] != 5) {
            addEntry((byte)3, posX[1] - (ballSize >> 1), posY[1] - (ballSize >> 1), posX[1] + (ballSize >> 1), posY[1] + (ballSize >> 1), (short)-1);
         }
      }

      // groupRanges row currentGroup + 1 is the exclusive end of this group's range. Column 0
      // indexes stones, column 1 pieces and column 2 walls, so the table needs one row more than
      // there are groups.
      for(short i = groupRanges[currentGroup][0]; i < groupRanges[currentGroup + 1][0]; ++i) {
         if(actions[i] != 5 && !isPickupId(entityType[i]) && !isSpecialId(entityType[i])) {
            setLevelSize(entityType[i]);
            // Here animX and animY are read as the box size left by setLevelSize. Java evaluates
            // the arguments before addEntry reprojects and overwrites them.
            addEntry((byte)1, entityX[i] - (animX >> 1), entityY[i] - (animY >> 1), entityX[i] + (animX >> 1), entityY[i] + (animY >> 1), i);
         }
      }

      for(short i = groupRanges[currentGroup][1]; i < groupRanges[currentGroup + 1][1]; ++i) {
         if(states[i] != 5) {
            addEntry((byte)2, grid[i] - (cellSize >> 1), gridStatus[i] - (cellSize >> 1), grid[i] + (cellSize >> 1), gridStatus[i] + (cellSize >> 1), i);
         }
      }

   }

   private static boolean traceHit(int x1, int y1, int x2, int y2, byte restoreSlot, byte swapSlot, short spellClass, boolean allowSlotPick) {
      boolean hit = false;
      animB = -1;
      short excludeA = -1;
      short excludeB = -1;
      byte excludeC = -1;
      if(swapSlot == 0) {
         excludeA = spellClass;
      } else if(swapSlot == 1) {
         excludeB = spellClass;
         if(spellClass == entityCount - 1) {
            excludeC = activeIndex3;
         }
      }

      if(probeWalls(x1, y1, x2, y2, restoreSlot)) {
         bestX = animX;
         bestY = animY;
         bestZ = animZ;
         hit = true;
      }

      // Short-circuit evaluation means only the first list that reports a hit is probed. Its push
      // is then merged with any wall push, and the larger magnitude wins on each axis.
      if(probeItems(x1, y1, x2, y2, restoreSlot, excludeC) || probeStones(x1, y1, x2, y2, restoreSlot, excludeA, false) || allowSlotPick && probePieces(x1, y1, x2, y2, restoreSlot, excludeB)) {
         keepMaxExtent();
         hit = true;
         if(allowSlotPick && animB == -1) {
            animB = 0;
         }
      }

      if(hit) {
         animX = bestX;
         animY = bestY;
         animZ = bestZ;
         return true;
      } else {
         return false;
      }
   }

   private static void keepMaxExtent() {
      // Each axis keeps the value with the larger magnitude, independently of the other axes.
      if(Math.abs(animX) > Math.abs(bestX)) {
         bestX = animX;
      }

      if(Math.abs(animY) > Math.abs(bestY)) {
         bestY = animY;
      }

      if(Math.abs(animZ) > Math.abs(bestZ)) {
         bestZ = animZ;
      }

   }

   private static boolean hitsAnything(int x1, int y1, int x2, int y2, int spellClass) {
      return hitsWalls(x1, y1, x2, y2) || hitsStones(x1, y1, x2, y2) || hitsPieces(x1, y1, x2, y2, spellClass);
   }

   private static boolean hitsWalls(int x1, int y1, int x2, int y2) {
      for(short i = groupRanges[currentGroup][2]; i < groupRanges[currentGroup + 1][2]; ++i) {
         short left = cellLinks[i << 2];
         short top = cellLinks[(i << 2) + 1];
         short right = cellLinks[(i << 2) + 2];
         short bottom = cellLinks[(i << 2) + 3];
         // Walls take four shorts each in cellLinks. Corners stored in reverse order are swapped
         // before testing.
         if(left <= right && top <= bottom) {
            if(segmentHitsBox(x1, y1, x2, y2, left, top, right, bottom)) {
               return true;
            }
         } else if(segmentHitsBox(x1, y1, x2, y2, right, bottom, left, top)) {
            return true;
         }
      }

      return false;
   }

   private static boolean hitsStones(int x1, int y1, int x2, int y2) {
      for(short i = groupRanges[currentGroup][0]; i < groupRanges[currentGroup + 1][0]; ++i) {
         if(i != excludedIndex && actions[i] != 5 && actions[i] > 3 && !isPickupId(entityType[i]) && !isSpecialId(entityType[i]) && !isEnemyId(entityType[i])) {
            setLevelSize(entityType[i]);
            if(segmentHitsBox(x1, y1, x2, y2, entityX[i] - (animX >> 1), entityY[i] - (animY >> 1), entityX[i] + (animX >> 1), entityY[i] + (animY >> 1))) {
               return true;
            }
         }
      }

      return false;
   }

   private static boolean hitsPieces(int x1, int y1, int x2, int y2, int spellClass) {
      for(short i = groupRanges[currentGroup][1]; i < groupRanges[currentGroup + 1][1]; ++i) {
         if(i != spellClass && states[i] != 5 && segmentHitsBox(x1, y1, x2, y2, grid[i] - (cellSize >> 1), gridStatus[i] - (cellSize >> 1), grid[i] + (cellSize >> 1), gridStatus[i] + (cellSize >> 1))) {
            return true;
         }
      }

      return false;
   }

   private static boolean probeWalls(int x1, int y1, int x2, int y2, byte restoreSlot) {
      for(short i = groupRanges[currentGroup][2]; i < groupRanges[currentGroup + 1][2]; ++i) {
         short left = cellLinks[i << 2];
         short top = cellLinks[(i << 2) + 1];
         short right = cellLinks[(i << 2) + 2];
         short bottom = cellLinks[(i << 2) + 3];
         if(left <= right && top <= bottom) {
            if(overlapsBox(x1, y1, x2, y2, left, top, right, bottom)) {
               setRayEnd(x1, y1, x2, y2, left, top, right, bottom, restoreSlot);
               return true;
            }
         } else if(overlapsBox(x1, y1, x2, y2, right, bottom, left, top)) {
            setRayEnd(x1, y1, x2, y2, right, bottom, left, top, restoreSlot);
            return true;
         }
      }

      return false;
   }

   private static boolean probeItems(int x1, int y1, int x2, int y2, byte restoreSlot, byte excludeC) {
      dirIndex = 0;
      for(short i = 0; i < 2; ++i) {
         if(i != excludeC && cooldowns[i] != 5) {
            probeBox(x1, y1, x2, y2, restoreSlot, i, posX, posY, ballSize, ballSize);
         }
      }

      if(dirIndex > 0) {
         animX = bestX;
         animY = bestY;
         animZ = bestZ;
         return true;
      } else {
         return false;
      }
   }

   private static boolean probeStones(int x1, int y1, int x2, int y2, byte restoreSlot, short spellClass, boolean slotTier) {
      dirIndex = 0;
      for(short i = groupRanges[currentGroup][0]; i < groupRanges[currentGroup + 1][0]; ++i) {
         if(i != spellClass && i != excludedIndex && actions[i] != 5 && actions[i] > 3 && !isPickupId(entityType[i]) && (slotTier || !isSpecialId(entityType[i])) && (!slotTier || isEnemyId(entityType[i]))) {
            setLevelSize(entityType[i]);
            if(!slotTier) {
               probeBox(x1, y1, x2, y2, restoreSlot, i, entityX, entityY, animX, animY);
            } else if(overlapsBox(x1, y1, x2, y2, entityX[i] - (animX >> 1), entityY[i] - (animY >> 1), entityX[i] + (animX >> 1), entityY[i] + (animY >> 1))) {
               activeIndex = i;
               return true;
            }
         }
      }

      if(dirIndex > 0) {
         animX = bestX;
         animY = bestY;
         animZ = bestZ;
         return true;
      } else {
         return false;
      }
   }

   private static boolean probePieces(int x1, int y1, int x2, int y2, byte restoreSlot, short spellClass) {
      dirIndex = 0;
      for(short i = groupRanges[currentGroup][1]; i < groupRanges[currentGroup + 1][1]; ++i) {
         if(i != spellClass && states[i] != 5) {
            probeBox(x1, y1, x2, y2, restoreSlot, i, grid, gridStatus, cellSize, cellSize);
         }
      }

      if(dirIndex > 0) {
         animX = bestX;
         animY = bestY;
         animZ = bestZ;
         return true;
      } else {
         return false;
      }
   }

   private static boolean probeBox(int x1, int y1, int x2, int y2, byte restoreSlot, short i, short[] boxesX, short[] boxesY, int width, int height) {
      int bottom = boxesY[i] + (height >> 1);
      int right = boxesX[i] + (width >> 1);
      int top = boxesY[i] - (height >> 1);
      int left = boxesX[i] - (width >> 1);
      if(overlapsBox(x1, y1, x2, y2, left, top, right, bottom)) {
         setRayEnd(x1, y1, x2, y2, left, top, right, bottom, restoreSlot);
         activeIndex = i;
         // The first overlapping box sets the best push. Later boxes only widen it through
         // keepMaxExtent. activeIndex ends up as the last overlapping box.
         if(dirIndex != 0) {
            keepMaxExtent();
            return false;
         }

         bestX = animX;
         bestY = animY;
         bestZ = animZ;
         ++dirIndex;
      }

      return true;
   }

   /**
    * This builds a strip that is height units thick against the side of the box named by
    * restoreSlot. activeIndex serves as the fourth output coordinate.
    */
   private static void setLandingRect(int x, int y, byte restoreSlot, int width, int height) {
      switch(restoreSlot) {
      case 0:
         animX = x - (height >> 1);
         animY = y - (width >> 1) - height;
         animZ = x + (height >> 1);
         activeIndex = y - (width >> 1);
         return;
      case 2:
         animX = x - (height >> 1);
         animY = y + (width >> 1);
         animZ = x + (height >> 1);
         activeIndex = y + (width >> 1) + height;
         return;
      case 3:
         animX = x - height - (width >> 1);
         animY = y - (height >> 1);
         animZ = x - (width >> 1);
         activeIndex = y + (height >> 1);
         return;
      default:
         animX = x + (width >> 1);
         animY = y - (height >> 1);
         animZ = x + (width >> 1) + height;
         activeIndex = y + (height >> 1);
         return;
      }
   }

   // -666 marks the axis that is not pushed back.
   private static void setRayEnd(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom, byte restoreSlot) {
      // restoreSlot is the movement direction. animZ carries the push sign, and the other axis
      // gets -666. For example, with case 0, y1 = 10 and bottom = 14, the push is 4.
      switch(restoreSlot) {
      case 0:
         animX = -666;
         animY = bottom - y1;
         animZ = 1;
         return;
      case 1:
         animX = left - x2;
         animY = -666;
         animZ = -1;
         return;
      case 2:
         animX = -666;
         animY = top - y2;
         animZ = -1;
         return;
      case 3:
         animX = right - x1;
         animY = -666;
         animZ = 1;
      default:
      }
   }

   private static boolean overlapsBox(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom) {
      // Edges are inclusive, so boxes that only touch still count as overlapping.
      return y2 >= top && x1 <= right && y1 <= bottom && x2 >= left;
   }

   private static boolean segmentHitsBox(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom) {
      // This is a cheap bounding test. Only segments that pass it are checked against the four box
      // edges.
      if((y1 >= top || y2 >= top) && (y1 <= bottom || y2 <= bottom) && (x1 >= left || x2 >= left) && (x1 <= right || x2 <= right)) {
         return segmentsIntersect(x1, y1, x2, y2, left, top, right, top) || segmentsIntersect(x1, y1, x2, y2, right, top, right, bottom) || segmentsIntersect(x1, y1, x2, y2, left, bottom, right, bottom) || segmentsIntersect(x1, y1, x2, y2, left, top, left, bottom);
      } else {
         return false;
      }
   }

   private static void fillGrid(short x1, short y1, short x2, short y2, short tileId, byte restoreSlot) {
      switch(restoreSlot) {
      // Directions 0 and 3 shift the line one cell up or left, so it lands on the cell before the
      // boundary.
      case 0:
         --y1;
         --y2;
         break;
      case 3:
         --x1;
         --x2;
      default:
      }

      if(x1 > x2) {
         short temp = x1;
         x1 = x2;
         x2 = temp;
      }

      if(y1 > y2) {
         short temp = y1;
         y1 = y2;
         y2 = temp;
      }

      // The end is exclusive. For example, (2,5) to (6,5) fills columns 2 to 5 of row 5. A line
      // that is not horizontal is drawn down column x1 only.
      if(y1 == y2) {
         for(short i = x1; i < x2; ++i) {
            cellGrid[y1 * gridWidth + i] = tileId;
         }
      } else {
         for(short i = y1; i < y2; ++i) {
            cellGrid[i * gridWidth + x1] = tileId;
         }
      }

   }

   private static void applyTileRule(short col, short row, short tile, byte edge, byte neighbour) {
      int mapped = -1;
      switch(tile) {
      case -370:
         mapped = -335;
         break;
      case -369:
         mapped = -334;
         break;
      case -362:
         mapped = -327;
         break;
      case -361:
         mapped = -326;
         break;
      case -360:
         mapped = -325;
         break;
      case -353:
         mapped = -318;
         break;
      case -352:
         mapped = -317;
         break;
      case -351:
         mapped = -316;
         break;
      case -350:
         mapped = -315;
         break;
      case -349:
         mapped = -314;
         break;
      case -348:
         mapped = -313;
         break;
      case -347:
         mapped = -312;
         break;
      case -346:
         mapped = -311;
         break;
      case -343:
         mapped = -308;
         break;
      case -342:
         mapped = -307;
         break;
      case -340:
         mapped = -305;
         break;
      case -339:
         mapped = -304;
         break;
      case 754:
         mapped = 759;
         break;
      case 757:
         mapped = 754;
         break;
      case 759:
         mapped = 762;
         break;
      case 760:
         mapped = 755;
         break;
      case 761:
         mapped = 756;
         break;
      case 763:
         mapped = 758;
      }

      if(mapped != -1) {
         // The rule applies only when neighbour equals (edge + 1) % 4. Each pair targets a
         // different cell around (col, row).
         if(neighbour == 0 && edge == 3) {
            indexEdge((row - 1) * gridWidth + (col - 1), tile, (short)mapped);
         } else if(neighbour == 1 && edge == 0) {
            indexEdge((row - 1) * gridWidth + col, tile, (short)mapped);
         } else if(neighbour == 2 && edge == 1) {
            indexEdge(row * gridWidth + col, tile, (short)mapped);
         } else if(neighbour == 3 && edge == 2) {
            indexEdge(row * gridWidth + (col - 1), tile, (short)mapped);
         }
      }

   }
}

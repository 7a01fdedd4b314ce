import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements GameConstants {
   public static int msgIndex = 0;
   public static int selectedIndex = 0;
   public static int cursorPos = 0;
   public static boolean active;
   public static int score;
   private static int spinCount = 0;
   private static int barTarget;
   private static boolean statsRequested;
   private static boolean repaintNeeded = false;
   static int selectedSlot = -1;
   static int pickedIndex;
   private static int barShown;
   private static boolean snapBar;
   private static boolean rollPending;
   private static boolean spinVisible;
   private static boolean ready;
   private static int phase;
   private static Sprite panelSprite;
   private static Sprite frameSprite;
   private static int stage;
   private static int rollAmount;
   private static int[] rareItemsA;
   private static int[] midItemsA;
   private static int[] commonItemsA;
   private static int[] rareItemsB;
   private static int[] midItemsB;
   private static int[] commonItemsB;
   private static boolean awaitingInput;
   private static int hasPick;
   private static boolean resultShown;
   private static int lastPicked;
   private static boolean showingPanel;
   static int totalCost2;
   static int cursorRow;
   static int animPhase;
   static int bonusId;
   static int bonusCount;
   static int offsetC;
   static int[] barCaps;
   private static int panelX;
   private static int panelY;
   private static int panelWidth;
   private static int panelHeight;

   public static void drawRoll(Graphics graphics) {
      // The sprites are spawned lazily on the first frame and released when the screen closes or
      // the stage passes 6, so a null field means "not yet spawned".
      if (panelSprite == null) {
         panelSprite = Sprite.spawn(3, 8, 59, 149, 0, false, 2052 | Sprite.flagMask, 3);
      }

      if (frameSprite == null) {
         frameSprite = Sprite.spawn(0, 0, 59, 149, 0, true, 2052 | Sprite.flagMaskAlt | Sprite.flagMask, 0);
      }

      advanceProgress();
      // With snapBar set, the bar jumps to barTarget once and then counts down each frame. It
      // drops by 20 when the target is above 100 and by 10 otherwise, never going below 0.
      if (snapBar) {
         barShown = barTarget;
      }

      if (barTarget > 100) {
         barShown = barShown - 20 < 0 ? 0 : barShown - 20;
      } else {
         barShown = barShown - 10 < 0 ? 0 : barShown - 10;
      }

      graphics.setClip(0, 0, 240, 320);
      fillRoundBox(panelX, panelY, panelWidth, panelHeight - 91, -1442840576, graphics);
      fillRoundBox(panelX + 2, panelY + 2, panelWidth - 4, panelHeight - 95, -1426063361, graphics);
      Engine.sprites[25].draw(0, 0, 120, panelY + 6, false, false);
      Engine.sprites[25].draw(0, 8, 120, panelY + 5, false, false);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(161, 95, 251);
      graphics.fillRoundRect(panelX + 3, panelY + 29, panelWidth - 6, 10, 10, 10);
      graphics.setColor(98, 26, 178);
      graphics.fillRoundRect(panelX + 3, panelY + 123, panelWidth - 6, 10, 10, 10);

      for(int row = 0; row <= 94; ++row) {
         // This is a vertical gradient over 95 rows. Red, for example, runs from 161 at row 0 to
         // 161 - 47 - 15 = 99 at row 94.
         graphics.setColor(161 - row / 2 - row / 6, 95 - row / 2 - row / 4, 251 - row / 2 - row / 6 - row / 8);
         graphics.fillRect(panelX + 3, panelY + 34 + row, panelWidth - 6, 1);
      }

      graphics.setColor(16777215);
      graphics.fillRoundRect(panelX + 6, panelY + 32, panelWidth - 134, panelHeight - 172, 7, 7);
      graphics.setColor(46, 38, 48);
      graphics.fillRoundRect(panelX + 8, panelY + 34, panelWidth - 138, panelHeight - 176, 7, 7);
      graphics.setClip(0, 0, 240, 320);
      frameSprite.x = panelX + 35;
      frameSprite.y = panelY + 78;
      frameSprite.draw(graphics, 0);
      // Past stage 6, the panel sprite is released here rather than drawn, and it is not spawned
      // again until the screen reopens.
      if (stage <= 6) {
         panelSprite.x = 56;
         panelSprite.y = 145;
         panelSprite.draw(graphics, 0);
      } else if (panelSprite != null) {
         Sprite.release(panelSprite.poolIndex);
         panelSprite = null;
      }

      drawTextLines(Engine.stringTableA[390], 107, panelY + 10, 0, 0, 0, graphics);
      drawTextLines(Engine.stringTableA[389], panelX + 75, 83 + panelY - 51, 0, 0, 0, graphics);
      drawTextLines(Engine.stringTableA[388], 33 + panelX - 25, 145 + panelY - 51, 0, 0, 0, graphics);
      drawNumber(Actor.stepSize, 67, panelX + 60, 149 + panelY - 51, 72, graphics);
      drawTextLines(Engine.stringTableA[393], 33 + panelX - 25, 165 + panelY - 51, 0, 0, 0, graphics);
      // Once tick reaches gold, the meter is full, so the countdown is forced to 0 and shown as 0.
      if (Actor.tick >= Actor.gold) {
         barShown = 0;
         drawNumber(0, 54, panelX + 173, 168 + panelY - 51, 65, graphics);
      } else if (!ready) {
         drawNumber(barShown, 54, panelX + 173, 168 + panelY - 51, 65, graphics);
      } else {
         drawNumber(barShown, 54, panelX + 173, 168 + panelY - 51, 65, graphics);
      }

      Engine.sprites[25].draw(0, 11, 170 + panelX - 25, 163 + panelY - 51, false, false);
      Engine.sprites[25].draw(0, 2, 125 + panelX - 25, 165 + panelY - 51, false, false);
      // The meter is drawn under a narrow clip so the bar cannot spill outside its frame. The clip
      // is not reset before the numbers that follow.
      graphics.setClip(88, 100, 74, 100);
      drawMeter(graphics, 16771092, 0, 89 + panelX - 25, 168 + panelY - 51, 73, 7, Actor.gold, Actor.tick, false);
      drawNumber(Actor.tick, 40, panelX + 96, 163 + panelY - 51, 72, graphics);
      drawNumber(-1, 40, 120 + panelX - 25, 163 + panelY - 51, 72, graphics);
      drawNumber(Actor.gold, 40, panelX + 102, 163 + panelY - 51, 68, graphics);
      // The snap applies to only the one frame after it is set.
      snapBar = false;
      if (rollPending) {
         // The integer division happens before the multiply. A bonus of 57 gives 5, times a random
         // 4 to 6, so 20 to 30, and any bonus under 10 yields 0.
         rollAmount = Actor.bonus / 10 * Engine.randomRange(4, 6);
         rollPending = false;
         if (msgIndex != 0) {
            int i;
            // each pool gets a fixed-order roll, then a few random picks from its second list
            switch(Engine.specialCounts[1]) {
            case 0:
               for(i = 0; i < rareItemsA.length - 1; ++i) {
                  // Entries are tried in order, each with a small fixed chance. The first hit
                  // grants that entry and ends the pass, so earlier entries are slightly favoured.
                  if (Engine.randomRange(0, 3000) <= 30) {
                     pickItem(rareItemsA[i]);
                     lastPicked = rareItemsA[i];
                     hasPick = 1;
                     break;
                  }
               }

               for(i = 0; i < rareItemsB.length - 1; ++i) {
                  // Each attempt draws a fresh random index, so the same entry can be tried twice.
                  // The loop stops at the first success, so this pool grants at most one item.
                  int chance = Engine.randomRange(0, 1000);
                  int pick = Engine.randomRange(0, rareItemsB.length - 1);
                  if (chance <= 60) {
                     pickItem(rareItemsB[pick]);
                     lastPicked = rareItemsB[pick];
                     hasPick = 1;
                     break;
                  }
               }
               break;
            case 1:
               for(i = 0; i < midItemsA.length - 1; ++i) {
                  if (Engine.randomRange(0, 3000) <= 30) {
                     pickItem(midItemsA[i]);
                     lastPicked = midItemsA[i];
                     hasPick = 1;
                     break;
                  }
               }

               for(i = 0; i < midItemsB.length - 1; ++i) {
                  int chance = Engine.randomRange(0, 1000);
                  int pick = Engine.randomRange(0, midItemsB.length - 1);
                  if (chance <= 60) {
                     pickItem(midItemsB[pick]);
                     lastPicked = midItemsB[pick];
                     hasPick = 1;
                     break;
                  }
               }
               break;
            case 2:
               for(i = 0; i < commonItemsA.length - 1; ++i) {
                  if (Engine.randomRange(0, 3000) <= 30) {
                     pickItem(commonItemsA[i]);
                     lastPicked = commonItemsA[i];
                     hasPick = 1;
                     break;
                  }
               }

               for(i = 0; i < commonItemsB.length - 1; ++i) {
                  int chance = Engine.randomRange(0, 1000);
                  int pick = Engine.randomRange(0, commonItemsB.length - 1);
                  if (chance <= 60) {
                     pickItem(commonItemsB[pick]);
                     lastPicked = commonItemsB[pick];
                     hasPick = 1;
                     break;
                  }
               }
               break;
            default:
               break;
            }
         }
      }

      // Phase 1 shows the roll, and a key press adds rollAmount to totalCost2 and moves to phase
      // 2. In phase 2 a key press either goes to phase 3 (the stats view) or closes the screen. In
      // phase 3 a key press closes the screen.
      switch(phase) {
      case 1:
         if (spinVisible) {
            Engine.sprites[23].draw(0, 85, panelX + 95, panelY + 68, false, false);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777200);
            Engine.sprites[21].draw(0, 66, panelX + 117, panelY + 59, false, false);
            drawNumber(rollAmount, 54, panelX + 145, panelY + 58, 65, graphics);
         }

         if (Engine.isAnyKeyDown()) {
            repaintNeeded = true;
            ready = true;
            phase = 2;
            barShown = 0;
            totalCost2 += rollAmount;
         }
         break;
      case 2:
         if (spinVisible) {
            Engine.sprites[23].draw(0, 85, panelX + 95, panelY + 68, false, false);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777200);
            Engine.sprites[21].draw(0, 66, panelX + 117, panelY + 59, false, false);
            drawNumber(rollAmount, 54, panelX + 145, panelY + 58, 65, graphics);
            if (Engine.isAnyKeyDown()) {
               rollPending = true;
               spinVisible = false;
               if (statsRequested) {
                  // Returning here skips the rest of this frame, so phase 3 starts drawing on the
                  // next call.
                  phase = 3;
                  return;
               }

               // On close, every flag is reset to its opening state so the next roll starts fresh:
               // a new roll is pending, the bar snaps, and spinCount is 0. Both pooled sprites are
               // released so they are not leaked while state 9 runs.
               phase = 1;
               repaintNeeded = true;
               ready = false;
               spinVisible = true;
               statsRequested = false;
               spinCount = 0;
               snapBar = true;
               Engine.enterMode(1);
               Engine.setState(9);
               if (showingPanel) {
                  offsetC = 0;
               }

               if (panelSprite != null) {
                  Sprite.release(panelSprite.poolIndex);
                  panelSprite = null;
               }

               if (frameSprite != null) {
                  Sprite.release(frameSprite.poolIndex);
                  frameSprite = null;
               }

               awaitingInput = false;
               resultShown = false;
            }
         }
         break;
      case 3:
         if (Engine.isAnyKeyDown()) {
            rollPending = true;
            repaintNeeded = false;
            phase = 1;
            ready = false;
            spinVisible = true;
            statsRequested = false;
            spinCount = 0;
            snapBar = true;
            Engine.enterMode(1);
            Engine.setState(9);
            if (showingPanel) {
               offsetC = 0;
            }

            if (frameSprite != null) {
               Sprite.release(frameSprite.poolIndex);
               frameSprite = null;
            }

            if (panelSprite != null) {
               Sprite.release(panelSprite.poolIndex);
               panelSprite = null;
            }

            awaitingInput = false;
            resultShown = false;
         }

         if (statsRequested) {
            drawTextLines("力量", 100 + panelX - 25, 100 + panelY - 51, 0, 0, 0, graphics);
            drawNumber(Actor.counters[6], 67, panelX + 135, 104 + panelY - 51, 72, graphics);
            drawTextLines("智力", 100 + panelX - 25, 115 + panelY - 51, 0, 0, 0, graphics);
            drawNumber(Actor.counters[9], 67, panelX + 135, 119 + panelY - 51, 72, graphics);
            drawTextLines("耐力", 100 + panelX - 25, 130 + panelY - 51, 0, 0, 0, graphics);
            drawNumber(Actor.counters[8], 67, panelX + 135, 134 + panelY - 51, 72, graphics);
            drawTextLines("敏捷", 100 + panelX - 25, 145 + panelY - 51, 0, 0, 0, graphics);
            drawNumber(Actor.counters[7], 67, panelX + 135, 149 + panelY - 51, 72, graphics);
            // The baseline row is max(stepSize - 3, 0) * 13 in valueTable, with columns 8 to 11
            // for the four stats. For example, stepSize 5 gives row start 26, so columns 34 to 37
            // are used. The difference is drawn only when it is non-zero.
            if (Actor.counters[6] - Engine.valueTable[((Actor.stepSize - 3 <= 0 ? 0 : Actor.stepSize - 3) * 13) + 8] + barCaps[6] != 0) {
               drawNumber(Actor.counters[6] - Engine.valueTable[((Actor.stepSize - 3 <= 0 ? 0 : Actor.stepSize - 3) * 13) + 8] + barCaps[6], 54, panelX + 173, 104 + panelY - 51, 65, graphics);
               Engine.sprites[25].draw(0, 11, 170 + panelX - 25, 98 + panelY - 51, false, false);
            }

            if (Actor.counters[9] - Engine.valueTable[((Actor.stepSize - 3 <= 0 ? 0 : Actor.stepSize - 3) * 13) + 11] + barCaps[7] != 0) {
               drawNumber(Actor.counters[9] - Engine.valueTable[((Actor.stepSize - 3 <= 0 ? 0 : Actor.stepSize - 3) * 13) + 11] + barCaps[7], 54, panelX + 173, 119 + panelY - 51, 65, graphics);
               Engine.sprites[25].draw(0, 11, 170 + panelX - 25, 113 + panelY - 51, false, false);
            }

            if (Actor.counters[8] - Engine.valueTable[((Actor.stepSize - 3 <= 0 ? 0 : Actor.stepSize - 3) * 13) + 10] + barCaps[8] != 0) {
               drawNumber(Actor.counters[8] - Engine.valueTable[((Actor.stepSize - 3 <= 0 ? 0 : Actor.stepSize - 3) * 13) + 10] + barCaps[8], 54, panelX + 173, 134 + panelY - 51, 65, graphics);
               Engine.sprites[25].draw(0, 11, 170 + panelX - 25, 128 + panelY - 51, false, false);
            }

            if (Actor.counters[7] - Engine.valueTable[((Actor.stepSize - 3 <= 0 ? 0 : Actor.stepSize - 3) * 13) + 9] + barCaps[9] != 0) {
               drawNumber(Actor.counters[7] - Engine.valueTable[((Actor.stepSize - 3 <= 0 ? 0 : Actor.stepSize - 3) * 13) + 9] + barCaps[9], 54, panelX + 173, 149 + panelY - 51, 65, graphics);
               Engine.sprites[25].draw(0, 11, 170 + panelX - 25, 143 + panelY - 51, false, false);
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * This grants one item: it marks the result panel, stores the id for display, adds it to the
    * inventory, then runs setOrigin, updateSlots and compactItems.
    */
   private static void pickItem(int itemId) {
      showingPanel = true;
      // The first pick goes to cursorRow/animPhase while they are idle (both 0). Any pick that
      // arrives while they are busy is recorded as bonusId instead.
      if (cursorRow == 0 && animPhase == 0) {
         cursorRow = itemId;
         animPhase = 1;
      } else {
         bonusId = itemId;
         bonusCount = 1;
      }

      int slot;
      // a slot keeps the item id in its low 8 bits and the stack count above them
      if ((slot = Engine.findItemIndex(itemId)) == -1) {
         // Every empty slot overwrites freeItemSlot, so the highest-numbered empty slot among the
         // 81 wins. When no slot is empty, the value left from earlier is reused.
         for(int i = 0; i < 81; ++i) {
            if (Engine.itemSlots[i] == 0) {
               Engine.freeItemSlot = i;
            }
         }

         // The slot keeps the item id in its low 8 bits and the count from bit 8 up. Since + binds
         // tighter than <<, this adds one to the count and shifts it back. For example, 0x0203 (id
         // 3, count 2) becomes 0x0303, and an empty slot of 0 becomes id + 0x100 (count 1).
         Engine.itemSlots[Engine.freeItemSlot] = itemId + ((Engine.itemSlots[Engine.freeItemSlot] >> 8) + 1 << 8);
      } else {
         // The item is already held, so only its count goes up by one and the id bits stay the
         // same.
         Engine.itemSlots[slot] = itemId + ((Engine.itemSlots[slot] >> 8) + 1 << 8);
      }

      setOrigin(1, itemId, 50);
      Engine.updateSlots(32, itemId);
      compactItems();
   }
}

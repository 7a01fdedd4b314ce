import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements GameConstants {
   public static int selectedIndex = 0;
   public static int cursorPos = 0;
   public static boolean active;
   static int currentScreen;
   static int selectedSlot = -1;
   public static Image backdrop;
   static Image backgroundImage;
   static Image barImage;
   private static int menuCursor;
   static int pickedIndex;
   private static int messageTimer;
   static int totalCost2;
   static int animPhase;
   static int bonusId;
   static int bonusCount;
   static int[] colorCodes;
   static int[] barCaps;
   static boolean inTransition;
   private static int[] barLimits;
   static int[] barValues;
   private static int panelX;
   private static int panelY;
   private static int panelWidth;
   private static int panelHeight;
   private static int category;
   static int[] barLengths;
   private static int bonusMode;
   private static int currentOption;
   private static int subOption;
   private static int menuState;
   private static int[] slot1Data;
   private static int[] slot2Data;
   private static int[] slot3Data;
   private static boolean slot1Used;
   private static boolean slot2Used;
   private static boolean slot3Used;
   private static boolean needsRefresh;
   public static int bannerFrame;
   public static boolean confirmDialog;

   private static void drawStatBars(Graphics graphics) {
      // Levels are recalculated before the bar lengths, so both the bar lengths and the limits
      // read further down match the current levels within this frame.
      recalculateLevels();
      computeBarLengths();
      fillRoundBox(panelX - 2, panelY - 2, panelWidth + 4, panelHeight + 4, -1442840576, graphics);
      fillRoundBox(panelX, panelY, panelWidth, panelHeight, 1157627903, graphics);
      graphics.setColor(0);
      graphics.fillRoundRect(panelX + 1, panelY + 48, 14, 124, 10, 10);
      graphics.fillRoundRect(panelX + 175, panelY + 48, 14, 124, 10, 10);
      graphics.fillRect(panelX + 8, panelY + 48, 172, 124);
      Game.sprites[25].draw(0, 1, panelX + 95, panelY + 5, false, false);
      Game.sprites[25].draw(0, 0, panelX + 95, panelY + 30, false, false);
      Game.sprites[25].draw(0, 38, panelX + 95, panelY + 8, false, false);
      Game.sprites[25].draw(0, 25, panelX + 13, panelY + 27, false, false);
      Game.sprites[25].draw(0, 26, panelX + 48, panelY + 28, false, false);
      // When messageTimer is 7, a different header sprite is drawn in this position with a
      // different y offset.
      if (messageTimer == 7) {
         Game.sprites[25].draw(0, 34, panelX + 83, panelY + 30, false, false);
      } else {
         Game.sprites[25].draw(0, 27, panelX + 83, panelY + 27, false, false);
      }

      Game.sprites[25].draw(0, 28, panelX + 118, panelY + 28, false, false);
      Game.sprites[25].draw(0, 24, panelX + 153, panelY + 27, false, false);
      Game.sprites[25].draw(0, 7, 135 + panelX, panelY + 35, false, false);
      Game.sprites[25].draw(0, 7, panelX + 55, panelY + 35, true, false);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(39, 75, 120);
      graphics.fillRoundRect(panelX + 3, panelY + 50, 10, 120, 10, 10);
      graphics.fillRoundRect(panelX + 177, panelY + 50, 10, 120, 10, 10);

      int i;
      for(i = 0; i <= 41; ++i) {
         // This loop draws two 42-column gradients that mirror each other. The left strip fades
         // from the dark edge color (39, 75, 120) toward the center fill (43, 141, 169), and the
         // right strip fades back. At i = 41 the left color is (43, 75 + 20 + 20 + 13 + 13 - 2,
         // ...) = (43, 139, ...), close to the center fill drawn next.
         graphics.setColor(39 + i / 10, 75 + i / 2 + i / 2 + i / 3 + i / 3 - 2, 110 + i / 2 + i / 2 + i / 2 - 2);
         graphics.fillRect(panelX + 8 + i, panelY + 50, 1, 120);
         graphics.setColor(43 - i / 10, 141 - i / 2 - i / 2 - i / 3 - i / 3 + 2, 169 - i / 2 - i / 2 - i / 2 + 2);
         graphics.fillRect(panelX + 139 + i, panelY + 50, 1, 120);
      }

      graphics.setColor(43, 141, 169);
      graphics.fillRect(panelX + 50, panelY + 50, 89, 120);
      Game.sprites[25].draw(0, 8, panelX + 95, panelY + 25, false, false);
      Game.sprites[23].draw(0, 82, panelX + 35, panelY + 85, false, false);
      Game.sprites[23].draw(0, 83, panelX + 35, panelY + 120, false, false);
      Game.sprites[23].draw(0, 84, panelX + 35, panelY + 155, false, false);
      Game.sprites[25].draw(0, 2, panelX + 100, panelY + 72, false, false);
      Game.sprites[25].draw(0, 2, panelX + 100, panelY + 107, false, false);
      Game.sprites[25].draw(0, 2, panelX + 100, panelY + 142, false, false);

      drawTextLines(Game.stringTableA[377], 82 + panelX, 86 + panelY - 51, 0, 0, 0, graphics);
      drawTextLines(Game.stringTableA[378], 63 + panelX, 3 + panelY + 51, 0, 0, 0, graphics);
      drawTextLines(Game.stringTableA[379], 63 + panelX, 38 + panelY + 51, 0, 0, 0, graphics);
      drawTextLines(Game.stringTableA[380], 63 + panelX, 73 + panelY + 51, 0, 0, 0, graphics);
      drawTextLines(Game.stringTableA[388], 140 + panelX, 8 + panelY + 51, 0, 0, 0, graphics);
      drawTextLines(Game.stringTableA[388], 140 + panelX, 43 + panelY + 51, 0, 0, 0, graphics);
      drawTextLines(Game.stringTableA[388], 140 + panelX, 78 + panelY + 51, 0, 0, 0, graphics);
      // The category description and its cursor are drawn only while messageTimer is 10 or 3. The
      // cursor moves 35 pixels per category, matching the spacing between the three bar rows.
      if (messageTimer == 10 || messageTimer == 3) {
         drawWrappedText(Game.stringTableA[381 + category], graphics, panelX + 95, 122 + panelY + 51, panelWidth, 16777215, 4533803, 17, 0, 0, 240, 320);
      }

      graphics.setClip(0, 0, 240, 320);

      // Fill length is 73 * current / limit, so a full bar is 74 one-pixel lines (0..73); the i <=
      // 73 guard stops an over-limit value from drawing past the bar. For example, a value of 50
      // against a limit of 100 draws i = 0..36. A limit of zero throws ArithmeticException.
      for(i = 0; i <= 73 * barValues[0] / barLimits[(Actor.levels[0] << 1) - 2] && i <= 73; ++i) {
         graphics.setColor(7 + (i / 3 + i * 3), 245, 80 - i / 3);
         graphics.drawLine(63 + panelX + i, 25 + (panelY + 50), 63 + panelX + i, 30 + (panelY + 50));
      }

      // Bar 1 reads its limit from barLimits at offset 20, indexed by (level * 2) - 2. Level 1
      // therefore reads barLimits[20], and a level of 0 reads index 18, which belongs to the range
      // below this bar's own.
      for(i = 0; i <= 73 * barValues[1] / barLimits[(Actor.levels[1] << 1) - 2 + 20] && i <= 73; ++i) {
         graphics.setColor(7 + (i / 3 + i * 3), 245, 80 - i / 3);
         graphics.drawLine(63 + panelX + i, 60 + (panelY + 50), 63 + panelX + i, 65 + (panelY + 50));
      }

      // Bar 2 reads its limit from barLimits at offset 60 with the same (level * 2) - 2 indexing.
      // Level 3 reads barLimits[64].
      for(i = 0; i <= 73 * barValues[2] / barLimits[(Actor.levels[2] << 1) - 2 + 60] && i <= 73; ++i) {
         graphics.setColor(7 + (i / 3 + i * 3), 245, 80 - i / 3);
         graphics.drawLine(63 + panelX + i, 95 + (panelY + 50), 63 + panelX + i, 100 + (panelY + 50));
      }

      drawNumber(Actor.levels[0], 67, 185 + panelX, 12 + panelY + 50, 72, graphics);
      drawNumber(Actor.levels[1], 67, 185 + panelX, 47 + panelY + 50, 72, graphics);
      drawNumber(Actor.levels[2], 67, 185 + panelX, 82 + panelY + 50, 72, graphics);
      drawNumber(barValues[0], 40, 96 + panelX, 19 + panelY + 50, 72, graphics);
      drawNumber(-1, 40, 95 + panelX, 19 + panelY + 50, 72, graphics);
      // The value, a -1 entry and the limit are drawn side by side at x offsets 96, 95 and 102,
      // forming a "current / limit" readout. The same pattern repeats for the other two bars
      // below.
      drawNumber(barLimits[(Actor.levels[0] << 1) - 2], 40, 102 + panelX, 19 + panelY + 50, 68, graphics);
      drawNumber(barValues[1], 40, 96 + panelX, 54 + panelY + 50, 72, graphics);
      drawNumber(-1, 40, 95 + panelX, 54 + panelY + 50, 72, graphics);
      drawNumber(barLimits[(Actor.levels[1] << 1) - 2 + 20], 40, 102 + panelX, 54 + panelY + 50, 68, graphics);
      drawNumber(barValues[2], 40, 96 + panelX, 89 + panelY + 50, 72, graphics);
      drawNumber(-1, 40, 95 + panelX, 89 + panelY + 50, 72, graphics);
      drawNumber(barLimits[(Actor.levels[2] << 1) - 2 + 60], 40, 102 + panelX, 89 + panelY + 50, 68, graphics);
      if (messageTimer == 10 || messageTimer == 3) {
         Game.sprites[25].draw(0, 9, 20 + panelX, 51 + panelY + 5 + category * 35, false, false);
      }

   }

   static void computeBarLengths() {
      // All three lengths scale with Actor.counters[2] and grow linearly with level, using integer
      // division. With counters[2] = 100 and level 5, bar 0 is 50 + 500/50 = 60, bar 1 is 100 +
      // 500/20 = 125 and bar 2 is 50 + 500/33 = 65.
      barLengths[0] = Actor.counters[2] / 2 + Actor.levels[0] * Actor.counters[2] / 50;
      barLengths[1] = Actor.counters[2] + Actor.levels[1] * Actor.counters[2] / 20;
      barLengths[2] = Actor.counters[2] / 2 + Actor.levels[2] * Actor.counters[2] / 33;
   }

   public static void drawScrollList(Graphics graphics) {
      if (Game.previousState == 18) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.drawImage(backgroundImage, 120, 160, 3);
      }
      Game.sprites[25].draw(0, 15, 5, 300, false, false);
      Game.sprites[25].draw(0, 14, 215, 300, false, false);
      graphics.setClip(0, 0, 240, 320);
      fillRoundBox(3 + panelX, 30, panelWidth - 6, 260, -1431129422, graphics);
      Game.sprites[25].draw(0, 1, 120, 30, false, false);
      // The text is drawn starting at y = bonusMode, so bonusMode acts as the scroll offset. The
      // returned height sets the point where the text wraps around.
      int textHeight = drawWrappedText(Game.stringTableA[343], graphics, 120, bonusMode, 180, 16777215, 4533803, 17, 0, 57, 240, 233);
      // wrap the scrolling text around when it leaves the visible area
      if (bonusMode < -textHeight + 80) {
         bonusMode = 280;
      } else if (bonusMode > 290) {
         bonusMode = -textHeight + 80;
      }

      if (Game.isKeyDown(2)) {
         bonusMode -= 5;
      } else if (Game.isKeyDown(1)) {
         bonusMode += 5;
      }

      // On leaving, the scroll offset is reset to 100 so the next visit starts at the same spot.
      // The screen returns to state 18 if it came from there, and otherwise to state 8.
      if (Game.isKeyPressed(196608)) {
         if (Game.previousState == 18) {
            Game.setState(18);
            bonusMode = 100;
         } else {
            Game.setState(8);
            bonusMode = 100;
         }
      }

   }

   static void drawOptionsMenu(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      if (Game.previousState == 18) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.drawImage(backgroundImage, 120, 160, 3);
      }

      drawFooter();
      graphics.setClip(0, 0, 240, 320);
      fillRoundBox(3 + panelX, 130, panelWidth - 6, 60, -1431129422, graphics);
      Game.sprites[25].draw(0, 7, 152, 152, false, false);
      Game.sprites[25].draw(0, 7, 128, 152, true, false);
      drawWrappedText(Game.stringTableA[417] + ":", graphics, 90, 150, 180, 4533803, 16777215, 17, 0, 57, 240, 233);
      if (confirmDialog) {
         drawWrappedText(Game.stringTableA[418], graphics, 140, 150, 180, 4533803, 16777215, 17, 0, 57, 240, 233);
      } else {
         drawWrappedText(Game.stringTableA[419], graphics, 140, 150, 180, 4533803, 16777215, 17, 0, 57, 240, 233);
      }

      // Toggling confirmDialog also toggles the music, so the flag and playback stay in step.
      // Setting the flag to false stops the music; setting it to true starts a track.
      if (Game.isKeyPressed(15)) {
         if (confirmDialog) {
            confirmDialog = false;
            stopMusic();
         } else {
            confirmDialog = true;
            playTrack(-1);
         }
      } else if (Game.isKeyPressed(131072)) {
         Game.setState(Game.previousState);
      } else if (Game.isKeyPressed(1114112)) {
         Game.setState(Game.previousState);
      }

   }

   static void drawStatsScreen(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(backgroundImage, 120, 160, 3);
      graphics.setClip(0, 0, 240, 320);
      fillRoundBox(panelX - 2, panelY - 2, panelWidth + 4, panelHeight + 4, -1442840576, graphics);
      fillRoundBox(panelX, panelY, panelWidth, panelHeight, 1157627903, graphics);
      Game.sprites[25].draw(0, 0, 120, panelY + 3, false, false);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRoundRect(panelX + 5, panelY + 25, 14, 200, 10, 10);
      graphics.fillRoundRect(panelX + 173, panelY + 25, 12, 200, 10, 10);
      graphics.fillRect(panelX + 7, panelY + 26, 173, 199);
      graphics.setColor(39, 75, 120);
      graphics.fillRoundRect(panelX + 7, panelY + 27, 10, 113, 10, 10);
      graphics.fillRoundRect(panelX + 173, panelY + 27, 10, 113, 10, 10);

      int i;
      for(i = 0; i <= 41; ++i) {
         graphics.setColor(39 + i / 10, 75 + i / 2 + i / 2 + i / 3 + i / 3 - 2, 110 + i / 2 + i / 2 + i / 2 - 2);
         graphics.fillRect(panelX + 10 + i, panelY + 28, 1, 112);
         graphics.setColor(43 - i / 10, 141 - i / 2 - i / 2 - i / 3 - i / 3 + 2, 169 - i / 2 - i / 2 - i / 2 + 2);
         graphics.fillRect(panelX + 137 + i, panelY + 28, 1, 112);
      }

      graphics.setColor(43, 141, 169);
      graphics.fillRect(panelX + 50, panelY + 28, 89, 112);
      graphics.setColor(39, 75, 120);
      graphics.fillRoundRect(panelX + 7, panelY + 142, 10, 80, 10, 10);
      graphics.fillRoundRect(panelX + 173, panelY + 142, 10, 80, 10, 10);

      for(i = 0; i <= 41; ++i) {
         graphics.setColor(39 + i / 10, 75 + i / 2 + i / 2 + i / 3 + i / 3 - 2, 110 + i / 2 + i / 2 + i / 2 - 2);
         graphics.fillRect(panelX + 10 + i, panelY + 143, 1, 79);
         graphics.setColor(43 - i / 10, 141 - i / 2 - i / 2 - i / 3 - i / 3 + 2, 169 - i / 2 - i / 2 - i / 2 + 2);
         graphics.fillRect(panelX + 137 + i, panelY + 143, 1, 79);
      }

      graphics.setColor(43, 141, 169);
      graphics.fillRect(panelX + 50, panelY + 143, 89, 79);
      Game.sprites[25].draw(0, 8, 120, panelY + 2, false, false);
      graphics.setClip(0, 0, 240, 320);
      drawWrappedText(Game.stringTableA[420], graphics, 120, panelY + 3, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
      Game.sprites[25].draw(0, 4, 120, 90 + (currentOption - 1) * 35, false, false);

      for(i = 0; i < 3; ++i) {
         drawWrappedText(Game.stringTableA[425 + i], graphics, 55, 90 + i * 35, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
      }

      Game.sprites[25].draw(0, 15, 5, 300, false, false);
      Game.sprites[25].draw(0, 14, 215, 300, false, false);
      // Save presence is queried only once after needsRefresh is set, rather than every frame. Any
      // path that writes or loads a save sets needsRefresh again so that these flags are re-read.
      if (needsRefresh) {
         slot1Used = Game.hasSave(1);
         slot2Used = Game.hasSave(2);
         slot3Used = Game.hasSave(3);
         needsRefresh = false;
      }

      if (slot1Used) {
         // The slotNData arrays are read at indices 1 through 8, so each must hold at least 9
         // entries. Index 8 is used as an index into stringTableC below.
         drawWrappedText(slot1Data[1] + Game.stringTableA[410] + slot1Data[2] + Game.stringTableA[411] + slot1Data[3] + Game.stringTableA[412] + slot1Data[4] + Game.stringTableA[413], graphics, 133, 90, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
      } else {
         drawWrappedText("< " + Game.stringTableA[437] + " >", graphics, 120, 90, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
      }

      if (slot2Used) {
         drawWrappedText(slot2Data[1] + Game.stringTableA[410] + slot2Data[2] + Game.stringTableA[411] + slot2Data[3] + Game.stringTableA[412] + slot2Data[4] + Game.stringTableA[413], graphics, 133, 125, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
      } else {
         drawWrappedText("< " + Game.stringTableA[437] + " >", graphics, 120, 125, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
      }

      if (slot3Used) {
         drawWrappedText(slot3Data[1] + Game.stringTableA[410] + slot3Data[2] + Game.stringTableA[411] + slot3Data[3] + Game.stringTableA[412] + slot3Data[4] + Game.stringTableA[413], graphics, 133, 160, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
      } else {
         drawWrappedText("< " + Game.stringTableA[437] + " >", graphics, 120, 160, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
      }

      // Details are shown only for the highlighted slot, and only if that slot holds a save.
      switch(currentOption) {
      case 1:
         if (slot1Used) {
            drawWrappedText(Game.stringTableC[slot1Data[8]], graphics, 20 + panelX, 125 + panelY + 25, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(Game.stringTableA[388] + ":" + slot1Data[5], graphics, 20 + panelX, 125 + panelY + 50, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(Game.stringTableA[314] + ":" + slot1Data[7], graphics, 80 + panelX, 125 + panelY + 50, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(Game.stringTableA[391] + ":" + slot1Data[6], graphics, 20 + panelX, 125 + panelY + 75, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
         }
         break;
      case 2:
         if (slot2Used) {
            drawWrappedText(Game.stringTableC[slot2Data[8]], graphics, 20 + panelX, 125 + panelY + 25, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(Game.stringTableA[388] + ":" + slot2Data[5], graphics, 20 + panelX, 125 + panelY + 50, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(Game.stringTableA[314] + ":" + slot2Data[7], graphics, 80 + panelX, 125 + panelY + 50, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(Game.stringTableA[391] + ":" + slot2Data[6], graphics, 20 + panelX, 125 + panelY + 75, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
         }
         break;
      case 3:
         if (slot3Used) {
            drawWrappedText(Game.stringTableC[slot3Data[8]], graphics, 20 + panelX, 125 + panelY + 25, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(Game.stringTableA[388] + ":" + slot3Data[5], graphics, 20 + panelX, 125 + panelY + 50, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(Game.stringTableA[314] + ":" + slot3Data[7], graphics, 80 + panelX, 125 + panelY + 50, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(Game.stringTableA[391] + ":" + slot3Data[6], graphics, 20 + panelX, 125 + panelY + 75, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
         }
      }

      // menuState values: 0 is slot selection, 1 is the load/save choice, 2 is the load
      // confirmation and 3 is the save confirmation. Each handled key returns at once, so only one
      // input is processed per frame.
      switch(menuState) {
      case 0:
         // slot selection wraps between 1 and 3
         if (Game.isKeyPressed(5)) {
            if (currentOption <= 1) {
               currentOption = 3;
            } else {
               --currentOption;
            }

            return;
         }

         if (Game.isKeyPressed(10)) {
            if (currentOption >= 3) {
               currentOption = 1;
            } else {
               ++currentOption;
            }

            return;
         }

         // Confirming moves on to the choice dialog only when the selected slot already holds a
         // save. Confirming on an empty slot does nothing.
         if (Game.isKeyPressed(1114112)) {
            if (Game.hasSave(currentOption)) {
               menuState = 1;
               return;
            }
         } else if (Game.isKeyPressed(131072)) {
            currentOption = 1;
            Game.setState(8);
            return;
         }
         break;
      case 1:
         fillRoundBox(53, 108, 134, 84, -1442840576, graphics);
         fillRoundBox(55, 110, 130, 80, 1157627903, graphics);
         Game.sprites[25].draw(0, 4, 120, 127 + subOption * 35, false, false);
         drawWrappedText(Game.stringTableA[420], graphics, 120, 125, 240, 4533803, 16777215, 17, 0, 0, 240, 320);
         drawWrappedText(Game.stringTableA[421], graphics, 120, 160, 240, 4533803, 16777215, 17, 0, 0, 240, 320);
         // choice toggles between 0 and 1
         if (Game.isKeyPressed(5)) {
            if (subOption <= 0) {
               subOption = 1;
            } else {
               --subOption;
            }

            return;
         }

         if (Game.isKeyPressed(10)) {
            if (subOption > 0) {
               subOption = 0;
            } else {
               ++subOption;
            }

            return;
         }

         // subOption 0 leads to the load confirmation (state 2) and subOption 1 leads to the save
         // confirmation (state 3).
         if (Game.isKeyPressed(1114112)) {
            switch(subOption) {
            case 0:
               menuState = 2;
               break;
            case 1:
               menuState = 3;
            }

            return;
         }

         if (Game.isKeyPressed(131072)) {
            menuState = 0;
            subOption = 0;
            return;
         }
         break;
      case 2:
         fillRoundBox(43, 108, 154, 84, -1442840576, graphics);
         fillRoundBox(45, 110, 150, 80, 1157627903, graphics);
         drawWrappedText(Game.stringTableA[429], graphics, 120, 115, 150, 4533803, 16777215, 17, 0, 0, 240, 320);
         if (Game.isKeyPressed(1114112)) {
            // Game state is reset before the record is loaded, so loaded values are not
            // overwritten by the reset. needsRefresh is set so the slot flags are re-read on the
            // next visit to this screen.
            Game.resetState();
            Game.levelReady = true;
            Game.initPending = true;
            menuCursor = 0;
            menuState = 0;
            Game.loadRecord(currentOption);
            Game.loadState();
            needsRefresh = true;
            Game.setState(10);
            currentOption = 1;
            // pickedIndex gets a new random value in the range given to randomRange(0, 9) each
            // time a save is loaded.
            pickedIndex = Game.randomRange(0, 9);
            return;
         }

         if (Game.isKeyPressed(131072)) {
            currentOption = 1;
            menuState = 0;
            return;
         }
         break;
      case 3:
         fillRoundBox(43, 108, 154, 84, -1442840576, graphics);
         fillRoundBox(45, 110, 150, 80, 1157627903, graphics);
         drawWrappedText(Game.stringTableA[431], graphics, 120, 115, 150, 4533803, 16777215, 17, 0, 0, 240, 320);
         if (Game.isKeyPressed(1114112)) {
            // After saving, the record is reloaded and copied into the matching slot array, so the
            // summary shown for that slot reflects what was just written.
            Game.saveToSlot(currentOption);
            Game.loadRecord(currentOption);
            switch(currentOption) {
            case 1:
               loadSlot1();
               break;
            case 2:
               loadSlot2();
               break;
            case 3:
               loadSlot3();
            }

            needsRefresh = true;
            menuState = 0;
            return;
         }

         if (Game.isKeyPressed(131072)) {
            menuState = 0;
            currentOption = 1;
            return;
         }
      }

   }
}

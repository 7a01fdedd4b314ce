import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements GameConstants {
    public static int selectedIndex = 0;
    public static int cursorPos = 0;
    public static boolean active;
    public static int score;
    static int scoreValue;
    static int lastKey;
    static int[] equippedIds;
    static int totalCost2;

    static int index;
    static int[] barValues;
    private static int[] tableValues;
    private static int[] barLimits;
    static int bonusA;
    static int bonusB;
    static int animFrame;
    private static boolean boughtA;
    private static boolean boughtB;
    private static boolean boughtC;
    private static int messageTimer;
    private static int equipSlotA;
    private static int equipSlotB;
    private static int equipSlotC;
    private static int equipSlotD;
    private static int equipSlotE;
    private static int cellWidth;
    private static int cellHeight;
    private static int listOffset;
    private static int detailY;
    /**
     * Each entry packs two values: the low 8 bits are the item id (0 means an empty cell) and the
     * bits above are the count, so 0x0305 is three of item 5.
     */
    private static int[] cellData; //low byte: item id, higher bits: count
    private static int cursor2;
    private static int cursorOffset;
    private static int mode;
    private static int quantity;
    private static int totalCost;
    private static int state;
    private static int drawState;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int category;
    static int hoverSlot = -1;
    static int selectedSlot = -1;
    static int bonusCount;
    static int offsetC;
    static int cursorRow;

    static void paintBoard(Graphics g) {
        int y = panelY - 20;
        drawPanel(g, y);
        drawItemList(g, y);
        // The grid is 6 cells wide, so cursor2 maps to column cursor2 % 6 and row cursor2 / 6.
        // Cursor 8, for example, is column 2, row 1.
        Game.sprites[25].drawFrame(0, 9, panelX + 5 + (cursor2 % 6) * cellWidth, y + 52 + (cursor2 / 6) * cellHeight, false, false);

        switch (drawState) {
            case 1:
                switch (mode) {
                    case 0:
                        // The price is looked up with id - 1 because id 0 means an empty cell. The
                        // unit value is a third of the price, rounded down, then multiplied by
                        // quantity: a price of 100 and quantity 4 gives 33 * 4 = 132.
                        totalCost = (Game.itemPrices[(cellData[listOffset + cursor2] & 255) - 1] / 3) * quantity;
                        break;
                    case 1:
                        totalCost = (Game.itemPrices[(cellData[listOffset + cursor2] & 255) - 1] / 3) * quantity;
                        break;
                }
                g.setClip(0, 0, 240, 320);
                fillRoundBox(panelX + 33, y + 68, panelWidth - 66, panelHeight - 76 - 60, -855638017, g);
                fillRoundBox(panelX + 35, y + 70, panelWidth - 70, panelHeight - 76 - 64, 2000050242, g);
                fillRoundBox(panelX + 80, y + 100, panelWidth - 80 * 2, panelHeight - 76 - 56 - 84, -872415232, g);
                fillRoundBox(panelX + 55, y + 117, panelWidth - 55 * 2, panelHeight - 76 - 56 - 80, -872415232, g);

                switch (mode) {
                    case 0:
                        // Every item has two text entries, and the index (75 + id) * 2 picks the
                        // first one for the item under the cursor.
                        drawWrappedText(Game.texts[(75 + (cellData[listOffset + cursor2] & 255)) << 1], g, 240 >> 1, y + 90, 240, 65280, 4533803, 65, 0, 0, 240, 320);
                        break;
                    case 1:
                        drawWrappedText(Game.texts[(75 + (cellData[listOffset + cursor2] & 255)) << 1], g, 240 >> 1, y + 90, 240, 65280, 4533803, 65, 0, 0, 240, 320);
                        break;
                }

                Game.sprites[25].drawFrame(0, 7, panelX + 55 + 60, y + 100, false, false);
                Game.sprites[25].drawFrame(0, 7, panelX + 55 + 20, y + 100, true, false);

                g.setClip(0, 0, 240, 240);
                // A leading zero is drawn for one-digit quantities, so the field always shows two
                // digits, like 07.
                if (quantity < 10) {
                    drawNumber(0, 67, panelX + 55 + 40, y + 100 + 3, 72, g);
                }
                drawNumber(quantity, 67, panelX + 55 + 48, y + 100 + 3, 72, g);

                Game.sprites[23].drawFrame(0, 85, panelX + 55 + 10, y + 100 + 35, false, false);
                drawNumber(totalCost, 83, panelX + 55 + 65, y + 100 + 23, 72, g);
                Game.sprites[25].drawFrame(0, 15, panelX + 55 - 18, y + 140, false, false);
                Game.sprites[25].drawFrame(0, 14, panelX + 55 + 77, y + 142, false, false);

                break;
            case 2:
                g.setClip(0, 0, 240, 320);
                fillRoundBox(panelX + 33, y + 68, panelWidth - 66, panelHeight - 176, -855638017, g);
                fillRoundBox(panelX + 35, y + 70, panelWidth - 70, panelHeight - 180, 2000050242, g);
                Game.sprites[23].drawFrame(0, 85, panelX + 55 + 10, y + 65 + 40, false, false);
                Game.sprites[21].drawFrame(0, 66, panelX + 55 + 25, y + 65 + 28, false, false);
                drawNumber(totalCost, 54, panelX + 55 + 78, y + 65 + 28, 72, g);

                break;
            case 3:
                g.setClip(0, 0, 240, 320);
                fillRoundBox(panelX + 33, y + 68, panelWidth - 66, panelHeight - 176, -855638017, g);
                fillRoundBox(panelX + 35, y + 70, panelWidth - 70, panelHeight - 180, 2000050242, g);
                drawWrappedText(Game.texts[416], g, 240 >> 1, y + 90, 115, 65280, 4533803, 65, 0, 0, 240, 320);
                break;
        }

        switch (state) {
            case 0:
                // The cursor covers three visible rows, indices 0 to 17. listOffset scrolls the
                // list one row of 6 at a time and is clamped to 0..66.
                if (Game.isKeyPressed(1)) //up
                {
                    if ((cursor2 >= 6)
                            && (listOffset > 0)) {
                        cursor2 -= 6;
                        cursor2 = (cursor2 <= 0) ? 0 : cursor2;
                        cursorOffset = ((cursorOffset - 1) <= 0) ? 0 : (cursorOffset - 1);

                        // Each cursor move sets detailY back to the same starting value.
                        detailY = 320 - 45;
                    } else if ((cursor2 < 6)
                            && (listOffset > 0)) {
                        cursorOffset = ((cursorOffset - 1) <= 0) ? 0 : (cursorOffset - 1);
                        listOffset -= 6;
                        listOffset = (listOffset <= 0) ? 0 : listOffset;

                        detailY = 320 - 45;
                    } else if ((cursor2 >= 6)
                            && (listOffset == 0)) {
                        cursorOffset = ((cursorOffset - 1) <= 0) ? 0 : (cursorOffset - 1);
                        cursor2 -= 6;
                        cursor2 = (cursor2 <= 0) ? 0 : cursor2;

                        detailY = 320 - 45;
                    }
                } else if (Game.isKeyPressed(2)) //down
                {
                    // On the bottom row, moving down scrolls the list instead of moving the
                    // cursor.
                    if (cursor2 >= 12) {
                        if (Game.isKeyPressed(2)) {
                            listOffset += 6;
                            listOffset = (listOffset >= 66) ? 66 : listOffset;
                            cursorOffset = ((cursorOffset + 1) >= 13) ? 13 : (cursorOffset + 1);

                            detailY = 320 - 45;
                        }
                    } else {
                        cursorOffset = ((cursorOffset + 1) >= 13) ? 13 : (cursorOffset + 1);
                        cursor2 += 6;
                        cursor2 = (cursor2 >= 17) ? 17 : cursor2;

                        detailY = 320 - 45;
                    }
                } else if (Game.isKeyPressed(4)) //left
                {
                    // Moving left from the first cell wraps to the end of the row above by
                    // scrolling up one row. At listOffset 0 this only moves the cursor to 5.
                    if (cursor2 == 0) {
                        cursor2 = 5;
                        listOffset -= 6;
                        listOffset = (listOffset <= 0) ? 0 : listOffset;
                        cursorOffset = ((cursorOffset - 1) <= 0) ? 0 : (cursorOffset - 1);

                        detailY = 320 - 45;
                    } else {
                        --cursor2;
                        cursor2 = (cursor2 <= 0) ? 0 : cursor2;

                        detailY = 320 - 45;
                    }
                } else if (Game.isKeyPressed(8)) {
                    // Moving right from the last visible cell wraps to the start of that row and
                    // scrolls down one row.
                    if (cursor2 == 17) {
                        cursor2 = 12;
                        listOffset += 6;
                        listOffset = (listOffset >= 66) ? 66 : listOffset;
                        cursorOffset = ((cursorOffset + 1) >= 13) ? 13 : (cursorOffset + 1);

                        detailY = 320 - 45;
                    } else {
                        ++cursor2;
                        cursor2 = (cursor2 >= 17) ? 17 : cursor2;

                        detailY = 320 - 45;
                    }
                } else if (Game.isKeyPressed(0x20000)) {
                    Game.setState(9);
                    listOffset = cursor2 = cursorOffset = 0;
                } else if (Game.isKeyPressed(0x100000)) {
                    // Cells past index 80 are not read. An id of 0 is an empty cell, so confirming
                    // on it does nothing.
                    if (((listOffset + cursor2) <= 80) && (cellData[listOffset + cursor2] & 255) != 0) {
                        // The item is treated as equipped if its id matches any equipped id picked
                        // by the five slot indices or by entry 0. Equipped items open the notice
                        // in state 3 and cannot be sold.
                        if (((cellData[listOffset + cursor2] & 255) == equippedIds[equipSlotA]) || ((cellData[listOffset + cursor2] & 255) == equippedIds[equipSlotB]) || ((cellData[listOffset + cursor2] & 255) == equippedIds[equipSlotC]) || ((cellData[listOffset + cursor2] & 255) == equippedIds[equipSlotD]) || ((cellData[listOffset + cursor2] & 255) == equippedIds[equipSlotE]) || ((cellData[listOffset + cursor2] & 255) == equippedIds[0])) {
                            state = 3;
                            drawState = 3;
                        } else {
                            // Quantity selection only opens when at least one of the item is held.
                            // The count comes from the bits above the id byte.
                            if (((listOffset + cursor2) <= 80) && (cellData[listOffset + cursor2] >> 8) > 0) {
                                state = 1;
                                drawState = 1;
                            }
                        }
                    }
                }

                break;
            case 1: //quantity selection
                if (Game.isKeyPressed(0x20000)) {
                    state = 0;
                    drawState = 0;
                } else if (Game.isKeyPressed(4)) {
                    // The post-decrements cancel out: the test reads the old value, and the
                    // assigned value is that value lowered by one. Anything at 1 or below wraps to
                    // 99, then gets clamped to the held count.
                    quantity = (quantity-- <= 1) ? 99 : (quantity--);
                    if (quantity > (cellData[listOffset + cursor2] >> 8)) {
                        quantity = (cellData[listOffset + cursor2] >> 8);
                    }
                } else if (Game.isKeyPressed(8)) {
                    // Same post-increment pattern as the left key. Going past 99 wraps to 1, and
                    // going past the held count also drops back to 1 instead of clamping.
                    quantity = (quantity++ >= 99) ? 1 : (quantity++);

                    if (quantity > (cellData[listOffset + cursor2] >> 8)) {
                        quantity = 1;
                    }
                } else if (Game.isKeyPressed(1)) {
                    // Adding ten wraps to the ones digit once the sum reaches 99, so 95 becomes 5.
                    // A result above the held count falls back to 1.
                    quantity = ((quantity + 10) >= 99) ? (quantity % 10) : (quantity + 10);

                    if (quantity > (cellData[listOffset + cursor2] >> 8)) {
                        quantity = 1;
                    }
                } else if (Game.isKeyPressed(2)) {
                    // Subtracting ten from a value below ten wraps to the nineties, so 3 becomes
                    // 93. The later clamp then caps it at the held count.
                    quantity = ((quantity - 10) < 0) ? (quantity + 90) : (quantity - 10);

                    if (quantity > (cellData[listOffset + cursor2] >> 8)) {
                        quantity = (cellData[listOffset + cursor2] >> 8);
                    }
                } else if (Game.isKeyPressed(0x110000)) {
                    // The sale completes only if the chosen quantity is still within the held
                    // count. totalCost from the last paint is added to the running total here, so
                    // paint must run before input.
                    if ((cellData[listOffset + cursor2] >> 8) >= quantity) {
                        state = 2;
                        drawState = 2;
                        totalCost2 += totalCost;
                    }
                }

                break;
            case 2:
                if (Game.isAnyKeyPressed()) {
                    state = 0;
                    drawState = 0;

                    //inventory counts are stored above the low byte
                    Game.inventory[indexOfItem(cellData[listOffset + cursor2] & 255)] -= quantity << 8;
                    quantity = 1;
                    // The held cells are compacted after the sale, so a cell that has dropped to
                    // zero count does not leave a gap in the grid.
                    compactItems();
                }
                break;
            case 3: //已装备
                if (Game.isAnyKeyPressed()) {
                    state = 0;
                    drawState = 0;
                }
                // This runs on every frame while the equipped notice is shown, so quantity is
                // always 1 when selling resumes.
                quantity = 1;

                break;
        }
    }


    private static void drawSlotPanel(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);

        g.setColor(6183793);
        g.fillRoundRect(x + 8 - 5, y + 71 - 19, 101, 25, 10, 10);

        g.setColor(39, 75, 110);
        g.fillRoundRect(x + 9 - 6, y + 92 - 20, 10, 155, 10, 10);
        g.fillRoundRect(x + 9 + 168, y + 72 - 20, 10, 175, 10, 10);
        // These are 42 one-pixel columns drawn as horizontal colour gradients. The left one ramps
        // up from the dark blue and the right one ramps down from the light blue.
        for (int i = 0; i <= 41; i++) {
            g.setColor(39 + i / 10, 75 + i / 3 + i / 3 + i / 2 + i / 2 - 2, 110 + i / 2 + i / 2 + i / 2 - 2);
            g.fillRect(x + 9 - 1 + i, y + 92 - 20, 1, 155);
            g.setColor(43 - (i / 10), 141 - i / 3 - i / 3 - i / 2 - i / 2 + 2, 169 - i / 2 - i / 2 - i / 2 + 2);
            g.fillRect(x + 139 + i, y + 52, 1, 175);
        }
        g.setColor(43, 141, 169);
        g.fillRect(x + 59 - 9, y + 92 - 20, 43, 155);
        g.fillRect(x + 104 - 9, y + 72 - 20, 48, 175);
        g.fillRoundRect(x + 99 - 9, y + 72 - 20, 10, 175, 10, 10);

        if (messageTimer == 4) {
            Game.sprites[25].drawFrame(0, 8, x + (200 - 60), y + 40, false, false);
        }

        // Only the first three slots are listed, 40 pixels apart. Kind 1 shows a counter when it
        // has one, and kind 4 has an extra text appended.
        for (int i = 0; i < 3; i++) {
            if (Game.slots[i] != null) {

                if (Game.slots[i].kind == 1) {
                    drawNumber((i + 1), 67, x + 13, y + 85 + i * 40, 72, g);
                    if (Game.slots[i].counterType(0) != 0) {
                        drawWrappedText((Game.texts[Game.slots[i].nameId] + "(" + Game.slots[i].counterValue(0) + "/" + Game.slots[i].counterLimit(0) + ")"), g, x + 100, y + 80 + i * 40, 170, 16777215,
                                4533803, 17, 0, 0, 240, 320);
                    } else {
                        drawWrappedText(Game.texts[Game.slots[i].nameId], g, x + 100, y + 80 + i * 40, 170, 16777215, 4533803, 17, 0, 0, 240, 320);
                    }
                } else if (Game.slots[i].kind == 4) {
                    drawNumber((i + 1), 67, x + 13, y + 85 + i * 40, 72, g);
                    drawWrappedText(Game.texts[Game.slots[i].nameId] + Game.texts[337], g, x + 100, y + 80 + i * 40, 170, 16777215,
                            4533803, 17, 0, 0, 240, 320);

                }
            }
        }
    }

    static void paintResult(Graphics g) {
        g.setClip(0, 0, 240, 320);
        fillRoundBox(56 - 3, 113 - 5, 134, 84, -1442840576, g);
        fillRoundBox(56 - 1, 115 - 5, 130, 80, 1157627903, g);
        Game.sprites[25].drawFrame(0, 15, panelX + 30, panelY + 122, false, false);
        Game.sprites[25].drawFrame(0, 14, panelX + 140, panelY + 124, false, false);

        drawWrappedText(Game.texts[446], g, 240 >> 1, 120, 130, 16777215, 4533803, 17, 0, 0, 240, 320);

        if (Game.isAnyKeyPressed()) {
            Game.setState(9);
        }
    }

    /**
     * The three grant methods differ only in which stat gets +2; the other two each get +1 if
     * their bar is full.
     */
    static void grantBonusesPrimary() {
        // barLimits stores pairs per level, the threshold at 2*(level-1) and a cost at the next
        // index. The three stats begin at offsets 0, 20 and 60, so level 1 of stat 1 reads
        // barLimits[20].
        if (barValues[0] >= barLimits[(Player.levels[0] << 1) - 2]) {
            bonusA += 2;
        }

        if (barValues[1] >= barLimits[(Player.levels[1] << 1) - 2 + 20]) {
            bonusB += 1;
        }

        if (barValues[2] >= barLimits[(Player.levels[2] << 1) - 2 + 60]) {
            animFrame += 1;
        }

    }

    static void grantBonusesSecondary() {
        if (barValues[1] >= barLimits[(Player.levels[1] << 1) - 2 + 20]) {
            bonusB += 2;
        }

        if (barValues[0] >= barLimits[(Player.levels[0] << 1) - 2]) {
            bonusA += 1;
        }

        if (barValues[2] >= barLimits[(Player.levels[2] << 1) - 2 + 60]) {
            animFrame += 1;
        }

    }

    static void grantBonusesTertiary() {
        if (barValues[2] >= barLimits[(Player.levels[2] << 1) - 2 + 60]) {
            animFrame += 2;
        }

        if (barValues[1] >= barLimits[(Player.levels[1] << 1) - 2 + 20]) {
            bonusB += 1;
        }

        if (barValues[0] >= barLimits[(Player.levels[0] << 1) - 2]) {
            bonusA += 1;
        }

    }

    private static void recalculateLevels() {
        // A bar at or above its threshold is held at the threshold, so progress never shows more
        // than full.
        if (barValues[0] >= barLimits[(Player.levels[0] << 1) - 2]) {
            barValues[0] = barLimits[(Player.levels[0] << 1) - 2];
        } else {
            // A stat's bar is its own points plus half the sum of the other two, minus the bonus
            // already granted, minus the thresholds of every level below the current one. This
            // gives the progress within the current level.
            barValues[0] = Player.points[0] + ((Player.points[1] + Player.points[2]) / 2) - bonusA;
            for (int i = 1; i < Player.levels[0]; i++) {
                barValues[0] -= barLimits[(i << 1) - 2];
            }
        }
        if (barValues[1] >= barLimits[(Player.levels[1] << 1) - 2 + 20]) {
            barValues[1] = barLimits[(Player.levels[1] << 1) - 2 + 20];
        } else {
            barValues[1] = Player.points[1] + ((Player.points[0] + Player.points[2]) / 2) - bonusB;
            for (int i2 = 1; i2 < Player.levels[1]; i2++) {
                barValues[1] -= barLimits[(i2 << 1) - 2 + 20];
            }
        }
        if (barValues[2] >= barLimits[(Player.levels[2] << 1) - 2 + 60]) {
            barValues[2] = barLimits[(Player.levels[2] << 1) - 2 + 60];
        } else {
            barValues[2] = Player.points[2] + ((Player.points[0] + Player.points[1]) / 2) - animFrame;
            for (int i3 = 1; i3 < Player.levels[2]; i3++) {
                barValues[2] -= barLimits[(i3 << 1) - 2 + 60];
            }
        }
        if (boughtA) {
            // An upgrade only applies if the bar is full. When it is, the level rises by one and
            // the progress is recomputed with the new level's thresholds. Each flag is cleared
            // after one use.
            if (Player.levels[0] == 10 && barValues[0] >= barLimits[(Player.levels[0] << 1) - 2]) {
                barValues[0] = barLimits[(Player.levels[0] << 1) - 2];
            } else if (barValues[0] >= barLimits[(Player.levels[0] << 1) - 2] && Player.levels[0] < 30) {
                Player.levels[0] = Player.levels[0] + 1;
                barValues[0] = Player.points[0] + ((Player.points[1] + Player.points[2]) / 2) - bonusA;
                for (int i4 = 1; i4 < Player.levels[0]; i4++) {
                    barValues[0] -= barLimits[(i4 << 1) - 2];
                }
            }
            boughtA = false;
        }
        if (boughtB) {
            if (Player.levels[1] == 20 && barValues[1] >= barLimits[(Player.levels[1] << 1) - 2 + 20]) {
                barValues[1] = barLimits[(Player.levels[1] << 1) - 2 + 20];
            } else if (barValues[1] >= barLimits[(Player.levels[1] << 1) - 2 + 20] && Player.levels[1] < 20) {
                Player.levels[1] = Player.levels[1] + 1;
                barValues[1] = Player.points[1] + ((Player.points[0] + Player.points[2]) / 2) - bonusB;
                for (int i5 = 1; i5 < Player.levels[1]; i5++) {
                    barValues[1] -= barLimits[(i5 << 1) - 2 + 20];
                }
            }
            boughtB = false;
        }
        if (boughtC) {
            if (Player.levels[2] == 15 && barValues[2] >= barLimits[(Player.levels[2] << 1) - 2 + 60]) {
                barValues[2] = barLimits[(Player.levels[2] << 1) - 2 + 60];
            } else if (barValues[2] >= barLimits[(Player.levels[2] << 1) - 2 + 60] && Player.levels[2] < 25) {
                Player.levels[2] = Player.levels[2] + 1;
                barValues[2] = Player.points[2] + ((Player.points[0] + Player.points[1]) / 2) - animFrame;
                for (int i6 = 1; i6 < Player.levels[2]; i6++) {
                    barValues[2] -= barLimits[(i6 << 1) - 2 + 60];
                }
            }
            boughtC = false;
        }
    }

    /**
     * This zeroes points and bars for every stat and clears the granted bonuses, so
     * recalculateLevels starts again from nothing.
     */
    static void resetCounters() {
        for (int i = 0; i < Player.points.length; i++) {
            Player.points[i] = 0;
            barValues[i] = 0;
        }
        animFrame = 0;
        bonusB = 0;
        bonusA = 0;
    }

    static void updateHeaders() {
        // tableValues holds the stats one after another, with offsets 0, 10 and 30 for stats 0, 1
        // and 2. Levels start at 1.
        Player.stats[0] = tableValues[Player.levels[0] - 1];
        Player.stats[1] = tableValues[Player.levels[1] + 9];
        Player.stats[2] = tableValues[Player.levels[2] + 29];
    }

    /**
     * This is true when the selected category's bar is full and its level is below the cap for
     * that category: 10, 20 or 15.
     */
    private static boolean canUpgrade() {
        switch (category) {
            case 0:
                if (barValues[0] >= barLimits[(Player.levels[0] << 1) - 2] && Player.levels[0] < 10) {
                    return true;
                }
                return false;
            case 1:
                if (barValues[1] >= barLimits[(Player.levels[1] << 1) - 2 + 20] && Player.levels[1] < 20) {
                    return true;
                }
                return false;
            case 2:
                if (barValues[2] >= barLimits[(Player.levels[2] << 1) - 2 + 60] && Player.levels[2] < 15) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * The running sale total is compared with the cost value stored just after the threshold for
     * the current level.
     */
    private static boolean canAfford() {
        switch (category) {
            case 0:
                if (totalCost2 >= barLimits[(Player.levels[0] << 1) - 2 + 1]) {
                    return true;
                }
                return false;
            case 1:
                if (totalCost2 >= barLimits[(Player.levels[1] << 1) - 2 + 20 + 1]) {
                    return true;
                }
                return false;
            case 2:
                if (totalCost2 >= barLimits[(Player.levels[2] << 1) - 2 + 60 + 1]) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}

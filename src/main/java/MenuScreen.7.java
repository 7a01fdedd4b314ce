import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements GameConstants {

    public static int selectedIndex = 0;
    public static int cursorPos = 0;
    public static boolean active;
    public static int score;

    static int selectedSlot = -1;

    private static int messageTimer;
    private static int slotA;
    private static int slotB;
    private static int slotC;
    private static int slotD;
    private static int slotE;
    static int[] equippedIds;
    static int totalCost2;

    private static int cellWidth;
    private static int cellHeight;
    private static int listOffset;
    private static int cellValue;
    private static int cellFlag;
    private static int cellKind;
    private static boolean detailShown;
    private static int detailY1;
    private static int detailY;

    private static int[] cellData;
    private static int compactIndex;
    private static int cursor2;
    private static int cursorOffset;
    private static int listMode;
    private static int listCursor;
    private static int meterTickA;
    private static int meterTickB;
    private static int meterMode;
    private static int meterRateA;
    private static int meterRateB;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    static int[] barLengths;
    static int animState;
    static int[] layoutRows;

    private static void drawMainPanel(Graphics g) {
        fillRoundBox(MenuScreen.panelX - 2, MenuScreen.panelY - 2, MenuScreen.panelWidth + 4,
                MenuScreen.panelHeight + 4, 0xAA000000, g);
        fillRoundBox(MenuScreen.panelX, MenuScreen.panelY, MenuScreen.panelWidth,
                MenuScreen.panelHeight, 0x44FFFFFF, g);
        MainGameCanvas.sprites[25].draw(0, 1, MenuScreen.panelX + 95, MenuScreen.panelY + 5, false, false);
        MainGameCanvas.sprites[25].draw(0, 0, MenuScreen.panelX + 95, MenuScreen.panelY + 30, false, false);
        MainGameCanvas.sprites[25].draw(0, 38, MenuScreen.panelX + 95, MenuScreen.panelY + 8, false, false);
        MainGameCanvas.sprites[25].draw(0, 28, MenuScreen.panelX + 13, MenuScreen.panelY + 27, false, false);
        MainGameCanvas.sprites[25].draw(0, 24, MenuScreen.panelX + 48, MenuScreen.panelY + 28, false, false);
        // messageTimer 7 swaps the middle header sprite for a different frame and position.
        if (MenuScreen.messageTimer == 7) {
            MainGameCanvas.sprites[25].draw(0, 32, MenuScreen.panelX + 83, MenuScreen.panelY + 30, false, false);
        } else {
            MainGameCanvas.sprites[25].draw(0, 25, MenuScreen.panelX + 83, MenuScreen.panelY + 26, false, false);
        }
        MainGameCanvas.sprites[25].draw(0, 26, MenuScreen.panelX + 118, MenuScreen.panelY + 28, false, false);
        MainGameCanvas.sprites[25].draw(0, 27, MenuScreen.panelX + 153, MenuScreen.panelY + 27, false, false);
        MainGameCanvas.sprites[25].draw(0, 7, 135 + MenuScreen.panelX, MenuScreen.panelY + 35, false, false);
        MainGameCanvas.sprites[25].draw(0, 7, MenuScreen.panelX + 55, MenuScreen.panelY + 35, true, false);
        MainGameCanvas.sprites[25].draw(0, 8, MenuScreen.panelX + 95, MenuScreen.panelY + 25, false, false);
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRoundRect(MenuScreen.panelX + 1, MenuScreen.panelY + 49, 188, 100, 10, 10);
        g.fillRoundRect(MenuScreen.panelX + 1, MenuScreen.panelY + 147, 114, 84, 10, 10);
        g.fillRoundRect(MenuScreen.panelX + 175, MenuScreen.panelY + 147, 14, 84, 10, 10);
        g.fillRect(MenuScreen.panelX + 139, MenuScreen.panelY + 149, 41, 82);
        g.fillRect(MenuScreen.panelX + 50, MenuScreen.panelY + 149, 89, 82);
        g.setColor(0x302C24);
        g.fillRoundRect(MenuScreen.panelX + 3, MenuScreen.panelY + 50, 184, 98, 10, 10);
        g.setClip(0, 0, 240, 320);
        g.setColor(0x274B6E);
        g.fillRoundRect(MenuScreen.panelX + 3, MenuScreen.panelY + 149, 10, 80, 10, 10);
        g.fillRoundRect(MenuScreen.panelX + 177, MenuScreen.panelY + 149, 10, 80, 10, 10);
        // Draws two 42-column gradients, one brightening toward the centre on the left and one
        // darkening on the right, so both meet the flat colour (43, 141, 169) filled in the
        // centre.
        for (int i = 0; i <= 41; ++i) {
            g.setColor(39 + (i / 10), 75 + (i / 2 + i / 2 + i / 3 + i / 3) - 2,
                    110 + (i / 2 + i / 2 + i / 2) - 2);
            g.fillRect(MenuScreen.panelX + 8 + i, MenuScreen.panelY + 149, 1, 80);
            g.setColor(43 - i / 10,
                    141 - (i / 2 + i / 2 + i / 3 + i / 3) + 2,
                    169 - (i / 2 + i / 2 + i / 2) + 2);
            g.fillRect(MenuScreen.panelX + 139 + i, MenuScreen.panelY + 149, 1, 80);
        }
        g.setColor(43, 141, 169);
        g.fillRect(MenuScreen.panelX + 50, MenuScreen.panelY + 149, 89, 80);
        g.setColor(0x6D6455);
        g.fillRect(MenuScreen.panelX + 7, MenuScreen.panelY + 54, 162, 79);
        g.setColor(0x382F3F);

        // 6 by 3 grid of 25-pixel cells; columns step by 27 and rows by 26, which leaves the gaps
        // between cells.
        for (int col = 0; col <= 5; ++col) {
            for (int row = 0; row <= 2; ++row) {
                g.fillRect(MenuScreen.panelX + 8 + col * 25 + (col << 1),
                        MenuScreen.panelY + 55 + row * 25 + row, 25, 25);
            }
        }

        MainGameCanvas.sprites[23].draw(0, 85, MenuScreen.panelX + 80, MenuScreen.panelY + 149, false, false);
        MenuScreen.drawNumber(MenuScreen.totalCost2, 40, MenuScreen.panelX + 140, MenuScreen.panelY + 138, 72, g);
        MainGameCanvas.sprites[25].draw(0, 12, MenuScreen.panelX + 175, MenuScreen.panelY + 52, false, false);
        MainGameCanvas.sprites[25].draw(0, 6, MenuScreen.panelX + 171, MenuScreen.panelY + 50 + MenuScreen.cursorOffset * 6, false, false);
        MenuScreen.drawTextLines(MainGameCanvas.stringTableA[372], MenuScreen.panelX + 82, 86 + MenuScreen.panelY - 51, 0, 0, 0, g);
        MenuScreen.drawItemList(g, MenuScreen.panelY);
        // The highlight and listMode are only updated while messageTimer is 1 or 11.
        if (MenuScreen.messageTimer == 1 || MenuScreen.messageTimer == 11) {
            MainGameCanvas.sprites[25].draw(0, 9, MenuScreen.panelX + 5 + MenuScreen.cursor2 % 6 * MenuScreen.cellWidth, MenuScreen.panelY + 52 + MenuScreen.cursor2 / 6 * MenuScreen.cellHeight, false, false);
            // listMode follows the item id under the cursor: 53 or below gives 2, 54 to 65 gives
            // 1, above 65 gives 3. The first test reads itemSlots but the others read cellData, so
            // after compactItems they can refer to different items.
            if (MenuScreen.listOffset + MenuScreen.cursor2 <= 80) {
                if ((MainGameCanvas.itemSlots[MenuScreen.listOffset + MenuScreen.cursor2] & 255) <= 53) {

                    MenuScreen.listMode = 2;
                    return;
                }

                if ((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) >= 54
                        && (MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) <= 65) {

                    MenuScreen.listMode = 1;
                    return;
                }

                if ((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) > 65) {
                    MenuScreen.listMode = 3;
                }
            }
        }
    }

    private static void drawItemList(Graphics g, int panelYArg) {
        int textHeight = 0;
        switch (MainGameCanvas.state) {
            case 14:
                panelYArg = MenuScreen.panelY;
                break;
        }
        for (int cell = 0; cell < 18; ++cell) {
            // Stops before drawing anything when the scroll offset, clamped to the last index,
            // already points at the last entry of cellData.
            if (cell == 0
                    && (cell + MenuScreen.listOffset > MenuScreen.cellData.length - 1
                    ? MenuScreen.cellData.length - 1
                    : cell + MenuScreen.listOffset) == MenuScreen.cellData.length - 1) {
                return;
            }
            // The index is clamped to the last element so scrolling past the end never reads
            // outside cellData. Low byte is the item id and the rest is the count.
            MenuScreen.cellValue = (MenuScreen.cellData[cell + MenuScreen.listOffset > MenuScreen.cellData.length - 1
                    ? MenuScreen.cellData.length - 1
                    : cell + MenuScreen.listOffset] & 255);
            MenuScreen.cellFlag = (MenuScreen.cellData[cell + MenuScreen.listOffset > MenuScreen.cellData.length - 1
                    ? MenuScreen.cellData.length - 1
                    : cell + MenuScreen.listOffset] >> 8);
            MenuScreen.cellKind = (MenuScreen.cellData[cell + MenuScreen.listOffset > MenuScreen.cellData.length - 1
                    ? MenuScreen.cellData.length - 1
                    : cell + MenuScreen.listOffset] & 255);
            // Cells with a zero count are left empty.
            if (MenuScreen.cellFlag != 0) {

                // Cells sit on a 6-column grid, so cell 7 is column 1, row 1.
                MainGameCanvas.sprites[23].draw(0, MenuScreen.cellValue, MenuScreen.panelX + 19 + cell % 6 * MenuScreen.cellWidth, panelYArg + 80 + cell / 6 * MenuScreen.cellHeight, false, false);

                MenuScreen.drawNumber(MenuScreen.cellFlag, 67, MenuScreen.panelX + 33 + cell % 6 * MenuScreen.cellWidth, panelYArg + 74 + cell / 6 * MenuScreen.cellHeight, 72, g);
                // Mark items that are currently equipped
                if (MenuScreen.equippedIds[MenuScreen.slotA] == MenuScreen.cellKind || MenuScreen.equippedIds[MenuScreen.slotB] == MenuScreen.cellKind || MenuScreen.equippedIds[MenuScreen.slotC] == MenuScreen.cellKind || MenuScreen.equippedIds[0] == MenuScreen.cellKind || MenuScreen.equippedIds[MenuScreen.slotD] == MenuScreen.cellKind || MenuScreen.equippedIds[MenuScreen.slotE] == MenuScreen.cellKind) {

                    MainGameCanvas.sprites[23].draw(0, 0, MenuScreen.panelX + 8 + cell % 6 * MenuScreen.cellWidth, panelYArg + 70 + cell / 6 * MenuScreen.cellHeight, false, false);
                }

                // cursor2 plus listOffset must stay within 81 slots, index 80 at most, before
                // cellData is read for the detail box.
                if (MenuScreen.listOffset + MenuScreen.cursor2 <= 80
                        && MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2]
                        >> 8 != 0) {

                    if (MenuScreen.detailShown) {

                        g.setClip(0, 0, 240, 320);
                        g.setColor(0x6D6455);
                        g.fillRect(MenuScreen.panelX + 6, panelYArg + 152, 29, 29);
                        g.setColor(0x382F3F);
                        g.fillRect(MenuScreen.panelX + 8, panelYArg + 154, 25, 25);
                        MainGameCanvas.sprites[23].draw(0, (MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255),
                                MenuScreen.panelX + 20, panelYArg + 179, false, false);
                        // Item text sits in stringTableA in pairs from index (id + 75) * 2: the
                        // even entry is the name, the next odd one the description. Item 1 uses
                        // 152 and 153.
                        MenuScreen.drawWrappedText(MainGameCanvas.stringTableA[((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) + 75 << 1)],
                                g, MenuScreen.panelX + 35, panelYArg + 174, 240, 0xFF7740, 0x452E2B,
                                68, 0, 0, 240, 320);
                        switch (MainGameCanvas.state) {
                            case 14:
                                // These six descriptions are drawn with wrap width 255 instead of
                                // 200.
                                if (((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) + 75 << 1) + 1 == 169
                                        || ((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) + 75 << 1) + 1 == 195
                                        || ((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) + 75 << 1) + 1 == 193
                                        || ((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) + 75 << 1) + 1 == 217
                                        || ((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) + 75 << 1) + 1 == 215
                                        || ((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) + 75 << 1) + 1 == 257) {
                                    textHeight = MenuScreen.drawWrappedText(MainGameCanvas.stringTableA[(((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) + 75 << 1) + 1)],
                                            g, MenuScreen.panelX + 95, MenuScreen.detailY1, 255, 0xFFFF, 0x452E2B,
                                            17, 0, (panelYArg + 230 - 51), 240, 47);
                                } else {
                                    textHeight = MenuScreen.drawWrappedText(MainGameCanvas.stringTableA[(((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) + 75 << 1) + 1)],
                                            g, MenuScreen.panelX + 95, MenuScreen.detailY1, 200, 0xFFFF, 0x452E2B,
                                            17, 0, (panelYArg + 230 - 51), 240, 47);
                                }
                                break;
                            case 19:
                                if (((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) + 75 << 1) + 1 == 169
                                        || ((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) + 75 << 1) + 1 == 195
                                        || ((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) + 75 << 1) + 1 == 193
                                        || ((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) + 75 << 1) + 1 == 217
                                        || ((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) + 75 << 1) + 1 == 215
                                        || ((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) + 75 << 1) + 1 == 257) {
                                    textHeight = MenuScreen.drawWrappedText(MainGameCanvas.stringTableA[(((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) + 75 << 1) + 1)],
                                            g, MenuScreen.panelX + 95, MenuScreen.detailY, 255, 0xFFFF, 0x452E2B,
                                            17, 0, (panelYArg + 211 - 31), 240, 48);
                                } else {
                                    textHeight = MenuScreen.drawWrappedText(MainGameCanvas.stringTableA[(((MenuScreen.cellData[MenuScreen.listOffset + MenuScreen.cursor2] & 255) + 75 << 1) + 1)],
                                            g, MenuScreen.panelX + 95, MenuScreen.detailY, 200, 0xFFFF, 0x452E2B,
                                            17, 0, (panelYArg + 211 - 31), 240, 48);
                                }
                                break;
                        }
                    }
                }
            }

            // Ends the grid after drawing the last entry of cellData, even when fewer than 18
            // cells were filled.
            if ((cell + MenuScreen.listOffset > MenuScreen.cellData.length - 1
                    ? MenuScreen.cellData.length - 1
                    : cell + MenuScreen.listOffset)
                    == MenuScreen.cellData.length - 1) {
                break;
            }
        }

        // Scroll the item description upward, restarting below once it has passed
        switch (MainGameCanvas.state) {
            case 14:
                // Moves the description up 2 pixels a frame until it has scrolled past its own
                // height, then puts it back below the box. textHeight is 0 when no description was
                // drawn this frame.
                if (MenuScreen.detailY1 > panelYArg + 228 - 51 - textHeight) {
                    MenuScreen.detailY1 -= 2;
                } else {
                    MenuScreen.detailY1 = panelYArg + 280 - 51;
                }
                break;
            case 19:
                if (MenuScreen.detailY > panelYArg + 230 - 51 - textHeight) {
                    MenuScreen.detailY -= 2;

                } else {
                    MenuScreen.detailY = panelYArg + 282 - 51;
                }
                break;
        }
    }

    /**
     * Copies every held item, one with a count above zero, to the front of cellData in slot order
     * and zeroes the rest, so the grid shows no gaps. Both arrays are taken to hold at least 81
     * entries.
     */
    static void compactItems() {
        int i;
        for (i = 0; i < 81; ++i) {
            cellData[i] = 0;
        }
        // Each slot holds the item id in its low byte and the count above it
        for (i = 0; i < 81; ++i) {
            if (MainGameCanvas.itemSlots[i] >> 8 > 0) {
                cellData[MenuScreen.compactIndex] = MainGameCanvas.itemSlots[i];
                ++MenuScreen.compactIndex;
            }
        }
        // compactIndex is reset so the next call starts writing at 0 again.
        MenuScreen.compactIndex = 0;
    }

    private static void drawResultPopup(Graphics g) {

        g.setClip(0, 0, 240, 320);
        fillRoundBox(MenuScreen.panelX + 15, 110, 160, 85, 0x44FFFFFF, g);
        fillRoundBox(MenuScreen.panelX + 17, 112, 156, 81, 0xAA000000, g);
        MainGameCanvas.sprites[25].draw(0, 4, MenuScreen.panelX + 95, 117 + MenuScreen.listCursor * 25, false, false);
        // listMode 1 shows three option lines; listMode 2 shows two lines with stat rows and hides
        // the item detail box. Other modes draw only the frame and cursor.
        if (MenuScreen.listMode == 1) {

            MenuScreen.drawWrappedText(MainGameCanvas.stringTableA[399], g, MenuScreen.panelX + 95, 132, 190, 0xFFFF, 0x452E2B, 65, 0, 0,
                    240, 320);
            MenuScreen.drawWrappedText(MainGameCanvas.stringTableA[400], g, MenuScreen.panelX + 95, 157, 190, 0xFFFF, 0x452E2B, 65, 0, 0,
                    240, 320);
            MenuScreen.drawWrappedText(MainGameCanvas.stringTableA[401], g, MenuScreen.panelX + 95, 182, 190, 0xFFFF, 0x452E2B, 65, 0, 0,
                    240, 320);
        } else {
            if (MenuScreen.listMode == 2) {
                // Hides the item detail box that drawItemList would otherwise draw under this
                // popup.
                MenuScreen.detailShown = false;

                MenuScreen.drawWrappedText(MainGameCanvas.stringTableA[404], g, 120, 136, 190, 0xFFFF, 0x452E2B, 65, 0, 0,
                        240, 320);
                MenuScreen.drawWrappedText(MainGameCanvas.stringTableA[405], g, 120, 161, 190, 0xFFFF, 0x452E2B, 65, 0, 0,
                        240, 320);
                MenuScreen.drawStatRows(g);

            }
        }
    }

    private static void applyItem(int itemId) {
        // Consumes one unit first: item id stays in the low byte and the count in bits 8 and up
        // drops by one, e.g. slot 0x0305 (id 5, count 3) becomes 0x0205. The effect is applied
        // after the decrement.
        if ((MainGameCanvas.itemSlots[MenuScreen.indexOfItem(itemId)] >> 8) > 0) {
            MainGameCanvas.itemSlots[MenuScreen.indexOfItem(itemId)] = itemId
                    + (((MainGameCanvas.itemSlots[MenuScreen.indexOfItem(itemId)] >> 8) - 1)
                    << 8);
            // Each item owns a 12-entry row in indexTable starting at (itemId - 1) * 12, so ids
            // start at 1; entry 0 picks the stat, 1 the effect style, 2 flat or percent, 3 the
            // amount.
            switch (MainGameCanvas.indexTable[(itemId - 1) * 12]) {
                case 1:
                    switch (MainGameCanvas.indexTable[(itemId - 1) * 12 + 1]) {
                        case 1:
                            switch (MainGameCanvas.indexTable[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    // Flat restore of stats[0], clamped so it never goes above
                                    // maxStats[0].
                                    Actor.player.stats[0] = Actor.player.stats[0] + MainGameCanvas.indexTable[(itemId - 1) * 12 + 3] >= Actor.player.maxStats[0] ? Actor.player.maxStats[0]
                                            : Actor.player.stats[0] + MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    break;
                                case 2:
                                    // Percent restore: maxStats / 10 times the amount, so amount 3
                                    // on a max of 250 adds 25 * 3 = 75. Integer division drops the
                                    // remainder before multiplying.
                                    Actor.player.stats[0] = Actor.player.stats[0] + Actor.player.maxStats[0] / 10 * MainGameCanvas.indexTable[(itemId - 1) * 12 + 3] >= Actor.player.maxStats[0] ? Actor.player.maxStats[0]
                                            : Actor.player.stats[0] + Actor.player.maxStats[0] / 10 * MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    break;
                            }
                            break;
                        case 2:
                            switch (MainGameCanvas.indexTable[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    // Effect style 2 does not change the stat here; it sets a rate
                                    // for meter A and restarts its tick count.
                                    MenuScreen.meterMode = 0;
                                    MenuScreen.meterRateA = MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    MenuScreen.meterTickA = 0;
                                    break;
                                case 2:
                                    MenuScreen.meterMode = 0;
                                    MenuScreen.meterRateA = Actor.player.maxStats[0] / 10 * MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    MenuScreen.meterTickA = 0;
                                    break;
                            }
                            break;
                        case 3:
                            switch (MainGameCanvas.indexTable[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    // Effect style 3 with a flat amount does nothing, but the unit
                                    // was already taken above.
                                    return;
                                case 2:
                                    // Meter mode 1 marks the style-3 variant; style 2 uses mode 0.
                                    MenuScreen.meterMode = 1;
                                    MenuScreen.meterRateA = Actor.player.maxStats[0] / 10 * MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    MenuScreen.meterTickA = 0;
                                    return;
                            }
                    }
                    return;
                case 2:
                    switch (MainGameCanvas.indexTable[(itemId - 1) * 12 + 1]) {
                        case 1:
                            switch (MainGameCanvas.indexTable[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    Actor.player.stats[1] = Actor.player.stats[1] + MainGameCanvas.indexTable[(itemId - 1) * 12 + 3] >= Actor.player.maxStats[1] ? Actor.player.maxStats[1]
                                            : Actor.player.stats[1] + MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    break;
                                case 2:
                                    Actor.player.stats[1] = Actor.player.stats[1] + Actor.player.maxStats[1] / 10 * MainGameCanvas.indexTable[(itemId - 1) * 12 + 3] >= Actor.player.maxStats[1] ? Actor.player.maxStats[1]
                                            : Actor.player.stats[1] + Actor.player.maxStats[1] / 10 * MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    break;
                            }
                            break;
                        case 2:
                            switch (MainGameCanvas.indexTable[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    // Meter B has no mode field, unlike meter A.
                                    MenuScreen.meterRateB = MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    MenuScreen.meterTickB = 0;
                                    return;
                                case 2:
                                    MenuScreen.meterRateB = Actor.player.maxStats[1] / 10 * MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    MenuScreen.meterTickB = 0;
                                    return;

                            }
                            break;
                        case 3:
                            switch (MainGameCanvas.indexTable[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    break;
                                case 2:
                                    MenuScreen.meterRateB = Actor.player.maxStats[1] / 10 * MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    MenuScreen.meterTickB = 0;
                                    break;
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Returns the first slot whose low byte matches itemId, or -1 when none does. Callers index
     * itemSlots with the result directly, so an id that is not held raises an out-of-bounds
     * exception.
     */
    private static int indexOfItem(int itemId) {
        for (int i = 0; i < 81; ++i) {
            if ((MainGameCanvas.itemSlots[i] & 255) == itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same effect table as applyItem, but the unit is taken after the effect. Only the percent
     * variants of styles 2 and 3 are handled, so a flat meter item here changes nothing except the
     * count.
     */
    static void consumeItem(int itemId) {
        if (MainGameCanvas.itemSlots[MenuScreen.indexOfItem(itemId)] >> 8 > 0) {
            switch (MainGameCanvas.indexTable[(itemId - 1) * 12]) {
                case 1:
                    switch (MainGameCanvas.indexTable[(itemId - 1) * 12 + 1]) {
                        case 1:
                            switch (MainGameCanvas.indexTable[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    Actor.player.stats[0] = Actor.player.stats[0] + MainGameCanvas.indexTable[(itemId - 1) * 12 + 3] >= Actor.player.maxStats[0] ? Actor.player.maxStats[0]
                                            : Actor.player.stats[0] + MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    break;
                                case 2:
                                    Actor.player.stats[0] = Actor.player.stats[0] + Actor.player.maxStats[0] / 10 * MainGameCanvas.indexTable[(itemId - 1) * 12 + 3] >= Actor.player.maxStats[0] ? Actor.player.maxStats[0]
                                            : Actor.player.stats[0] + Actor.player.maxStats[0] / 10 * MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    break;
                            }
                            break;
                        case 2:
                            switch (MainGameCanvas.indexTable[(itemId - 1) * 12 + 2]) {
                                case 2:
                                    MenuScreen.meterMode = 0;
                                    MenuScreen.meterRateA = Actor.player.maxStats[0] / 10 * MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    MenuScreen.meterTickA = 0;
                                    break;
                            }
                            break;
                        case 3:
                            switch (MainGameCanvas.indexTable[(itemId - 1) * 12 + 2]) {
                                case 2:
                                    MenuScreen.meterMode = 1;
                                    MenuScreen.meterRateA = Actor.player.maxStats[0] / 10 * MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    MenuScreen.meterTickA = 0;

                                    break;
                            }
                            break;
                    }
                    break;
                case 2:
                    switch (MainGameCanvas.indexTable[(itemId - 1) * 12 + 1]) {
                        case 1:
                            switch (MainGameCanvas.indexTable[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    Actor.player.stats[1] = Actor.player.stats[1] + MainGameCanvas.indexTable[(itemId - 1) * 12 + 3] >= Actor.player.maxStats[1] ? Actor.player.maxStats[1]
                                            : Actor.player.stats[1] + MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    break;
                                case 2:
                                    Actor.player.stats[1] = Actor.player.stats[1] + Actor.player.maxStats[1] / 10 * MainGameCanvas.indexTable[(itemId - 1) * 12 + 3] >= Actor.player.maxStats[1] ? Actor.player.maxStats[1]
                                            : Actor.player.stats[1] + Actor.player.maxStats[1] / 10 * MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    break;
                            }
                            break;
                        case 2:
                            switch (MainGameCanvas.indexTable[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    MenuScreen.meterRateB = MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    MenuScreen.meterTickB = 0;
                                    break;
                                case 2:
                                    MenuScreen.meterRateB = Actor.player.maxStats[1] / 10 * MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    MenuScreen.meterTickB = 0;
                                    break;

                            }
                            break;
                        case 3:
                            switch (MainGameCanvas.indexTable[(itemId - 1) * 12 + 2]) {
                                case 2:
                                    MenuScreen.meterRateB = Actor.player.maxStats[1] / 10 * MainGameCanvas.indexTable[(itemId - 1) * 12 + 3];
                                    MenuScreen.meterTickB = 0;
                                    break;
                            }
                            break;
                    }
                    break;
            }
            // Looks the slot up again rather than reusing an index; the effects above do not touch
            // itemSlots, so it finds the same slot.
            MainGameCanvas.itemSlots[MenuScreen.indexOfItem(itemId)] = itemId
                    + (((MainGameCanvas.itemSlots[MenuScreen.indexOfItem(itemId)] >> 8) - 1)
                    << 8);
        }
    }
}

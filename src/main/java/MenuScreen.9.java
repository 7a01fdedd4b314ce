import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements GameConstants {

    // ===================== Static Fields =====================

    public static int selectedIndex = 0;
    public static int cursorPos = 0;
    public static boolean active;

    static int currentScreen;
    static int selectedSlot = -1;

    public static Image backdrop;

    private static int messageTimer;

    private static int equipSlotA;
    private static int equipSlotB;
    private static int equipSlotC;
    private static int equipSlotD;
    private static int equipSlotE;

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
    static int cursorRow;
    static int bonusId;
    private static int cursor2;
    private static int cursorOffset;
    private static int listMode;
    static int[] colorCodes;
    static int layoutMode;
    private static int mode;
    private static int savedScreenB;
    private static int quantity;
    private static int totalCost;
    private static int colIndex;
    private static int[] pageRowsB;
    private static int pageInitB;
    private static int[] pageRowsA;
    private static int pageInitA;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;


    static void render(Graphics gfxA) {

        // The panel's top edge works out to panelY - 20, and every other y coordinate in this
        // screen is measured from it.
        int tempX1 = 31 + panelY;

        int top = tempX1 - 51;

        drawPanel(gfxA, top);

        switch (mode) {
            case 0: {
                // Entries hold the item id in the low byte and a count of 99 above it
                while (pageInitA < 53) {
                    // Page A holds item ids 1 to 53, one per entry, and is built only once because
                    // pageInitA stays at 53 afterwards.
                    pageRowsA[pageInitA] = pageInitA + 1;
                    pageRowsA[pageInitA] += 25344;
                    ++pageInitA;
                }
                int iA;
                int iC = 0;
                boolean bA = false;
                for (iA = 0; iA < 18; ++iA) {
                    // When the list offset already reaches the last item slot, no cell is drawn
                    // and bA stops the description from scrolling on this frame.
                    if (iA == 0 && (iA + listOffset > MainGameCanvas.itemSlots.length - 1 ? MainGameCanvas.itemSlots.length - 1 : iA + listOffset) == MainGameCanvas.itemSlots.length - 1) {
                        bA = true;
                        break;
                    }
                    // The index is clamped to the last entry, so an offset past the end keeps
                    // repeating that entry rather than reading outside the array.
                    cellValue = pageRowsA[iA + listOffset > pageRowsA.length - 1 ? pageRowsA.length - 1 : iA + listOffset] & 255;
                    // The count sits above the low byte, so with 25344 added to the id it reads
                    // back as 99.
                    cellFlag = pageRowsA[iA + listOffset > pageRowsA.length - 1 ? pageRowsA.length - 1 : iA + listOffset] >> 8;
                    cellKind = pageRowsA[iA + listOffset > pageRowsA.length - 1 ? pageRowsA.length - 1 : iA + listOffset] & 255;
                    // Cells whose count is zero are left blank.
                    if (cellFlag != 0) {
                        // The 18 cells form 6 columns by 3 rows, so cell 8 is drawn at column 2 of
                        // row 1.
                        MainGameCanvas.sprites[23].draw(0, cellValue, 44 + panelX - 25 + iA % 6 * cellWidth, top + 80 + iA / 6 * cellHeight, false, false);
                        drawNumber(cellFlag, 67, 58 + panelX - 25 + iA % 6 * cellWidth, top + 74 + iA / 6 * cellHeight, 72, gfxA);
                        // The detail box only appears when the cursor cell lies inside the 53
                        // entries and holds a nonzero count.
                        if (listOffset + colIndex <= 52 && pageRowsA[listOffset + colIndex] >> 8 != 0 && detailShown) {
                            gfxA.setClip(0, 0, 240, 320);
                            gfxA.setColor(109, 100, 85);
                            gfxA.fillRect(31 + panelX - 25, top + 183 - 31, 29, 29);
                            gfxA.setColor(56, 47, 63);
                            gfxA.fillRect(33 + panelX - 25, top + 185 - 31, 25, 25);
                            MainGameCanvas.sprites[23].draw(0, pageRowsA[listOffset + colIndex] & 255, 45 + panelX - 25, top + 179, false, false);
                            // Each item owns two strings: its name at index (id + 75) * 2 and its
                            // description at the next index.
                            drawTextEntry(MainGameCanvas.stringTableA[(pageRowsA[listOffset + colIndex] & 255) + 75 << 1], gfxA, 120, top + 174, 240, 16742208, 4533803, 65, 0, 0, 240, 320);
                            // For these description indices the text is drawn from detailY1 in a
                            // lower, wider box instead of the scrolling one.
                            if (((pageRowsA[listOffset + cursor2] & 255) + 75 << 1) + 1 != 169 && ((pageRowsA[listOffset + cursor2] & 255) + 75 << 1) + 1 != 195 && ((pageRowsA[listOffset + cursor2] & 255) + 75 << 1) + 1 != 193 && ((pageRowsA[listOffset + cursor2] & 255) + 75 << 1) + 1 != 217 && ((pageRowsA[listOffset + cursor2] & 255) + 75 << 1) + 1 != 215 && ((pageRowsA[listOffset + cursor2] & 255) + 75 << 1) + 1 != 257) {
                                iC = drawTextEntry(MainGameCanvas.stringTableA[((pageRowsA[listOffset + colIndex] & 255) + 75 << 1) + 1], gfxA, 120, detailY, 255, 65535, 4533803, 65, 0, top + 211 - 31, 240, 48);
                            } else {
                                iC = drawTextEntry(MainGameCanvas.stringTableA[((pageRowsA[listOffset + cursor2] & 255) + 75 << 1) + 1], gfxA, 120, detailY1, 260, 65535, 4533803, 65, 0, top + 230 - 31, 240, 47);
                            }
                        }
                    }

                    // The loop stops after drawing the page's last entry, even when fewer than 18
                    // cells have been filled.
                    if ((iA + listOffset > pageRowsA.length - 1 ? pageRowsA.length - 1 : iA + listOffset) == pageRowsA.length - 1) {
                        break;
                    }
                }

                // Scroll the description text upward, wrapping back to the bottom
                if (!bA) {
                    // The text rises 2 pixels a frame until its bottom, measured by the height iC
                    // that drawTextEntry returned, passes the window top. It then restarts 272 -
                    // 31 below the panel top.
                    if (detailY > 228 - iC + top - 31) {
                        detailY -= 2;
                    } else {
                        detailY = top + 272 - 31;
                    }
                }
                drawCursor(top);
                if (savedScreenB == 2) {
                    if (listOffset + colIndex <= 52) {
                        // Page A's detail view takes the id plus 12, and drawDetails subtracts 13
                        // to reach the price table.
                        drawDetails(gfxA, (pageRowsA[listOffset + colIndex] & 255) + 12, top);
                    }
                } else if (savedScreenB == 3) {
                    drawCounter(gfxA, top);
                } else if (savedScreenB == 4) {
                    drawPlaceholder(gfxA, top);
                }
                break;
            }
            case 1: {
                while (pageInitB < 12) {
                    // Page B holds item ids 54 to 65 in its 12 entries, with the same count of 99
                    // packed above the id as page A.
                    pageRowsB[pageInitB] = 54 + pageInitB;
                    pageRowsB[pageInitB] += 25344;
                    ++pageInitB;
                }

                int iA;
                int iC = 0;
                boolean bA = false;
                for (iA = 0; iA < 18; ++iA) {
                    if (iA == 0 && (iA + listOffset > MainGameCanvas.itemSlots.length - 1 ? MainGameCanvas.itemSlots.length - 1 : iA + listOffset) == MainGameCanvas.itemSlots.length - 1) {
                        bA = true;
                        break;
                    }

                    cellValue = pageRowsB[iA + listOffset > pageRowsB.length - 1 ? pageRowsB.length - 1 : iA + listOffset] & 255;
                    cellFlag = pageRowsB[iA + listOffset > pageRowsB.length - 1 ? pageRowsB.length - 1 : iA + listOffset] >> 8;
                    cellKind = pageRowsB[iA + listOffset > pageRowsB.length - 1 ? pageRowsB.length - 1 : iA + listOffset] & 255;
                    if (cellFlag != 0) {

                        MainGameCanvas.sprites[23].draw(0, cellValue, panelX + 19 + iA % 6 * cellWidth, top + 80 + iA / 6 * cellHeight, false, false);
                        drawNumber(cellFlag, 67, 58 + panelX - 25 + iA % 6 * cellWidth, top + 74 + iA / 6 * cellHeight, 72, gfxA);

                        // Mark items that are currently equipped
                        if (equippedIds[equipSlotA] == cellKind
                                || equippedIds[equipSlotB] == cellKind
                                || equippedIds[equipSlotC] == cellKind
                                || equippedIds[0] == cellKind
                                || equippedIds[equipSlotD] == cellKind
                                || equippedIds[equipSlotE] == cellKind) {
                            // Unlike the cell icon above it, this marker's y position does not
                            // depend on top.
                            MainGameCanvas.sprites[23].draw(0, 0, 33 + panelX - 25 + iA % 6 * cellWidth, 121 + iA / 6 * cellHeight, false, false);
                        }

                        // The 11 is the last index of page B's 12 entries.
                        if (listOffset + colIndex <= 11 && pageRowsB[listOffset + colIndex] >> 8 != 0 && detailShown) {
                            gfxA.setClip(0, 0, 240, 320);
                            gfxA.setColor(109, 100, 85);
                            gfxA.fillRect(31 + panelX - 25, top + 183 - 31, 29, 29);
                            gfxA.setColor(56, 47, 63);
                            gfxA.fillRect(33 + panelX - 25, top + 185 - 31, 25, 25);
                            MainGameCanvas.sprites[23].draw(0, pageRowsB[listOffset + colIndex] & 255, 45 + panelX - 25, top + 179, false, false);
                            drawTextEntry(MainGameCanvas.stringTableA[(pageRowsB[listOffset + colIndex] & 255) + 75 << 1], gfxA, 120, top + 174, 240, 16742208, 4533803, 65, 0, 0, 240, 320);
                            iC = drawTextEntry(MainGameCanvas.stringTableA[((pageRowsB[listOffset + colIndex] & 255) + 75 << 1) + 1], gfxA, 120, detailY, 190, 65535, 4533803, 65, 0, top + 211 - 31, 240, 48);
                        }
                    }

                    if ((iA + listOffset > pageRowsB.length - 1 ? pageRowsB.length - 1 : iA + listOffset) == pageRowsB.length - 1) {
                        break;
                    }
                }

                if (!bA) {
                    if (detailY > 228 - iC + top - 31) {
                        detailY -= 2;
                    } else {
                        detailY = top + 272 - 31;
                    }
                }
                drawCursor(top);
                if (savedScreenB == 2) {
                    drawDetails(gfxA, pageRowsB[listOffset + colIndex] & 255, top);
                } else if (savedScreenB == 3) {
                    drawCounter(gfxA, top);
                } else if (savedScreenB == 4) {
                    drawPlaceholder(gfxA, top);
                }
                break;
            }
        }

        switch (savedScreenB) {
            case 0:
                if (MainGameCanvas.isKeyHeld(1)) {
                    if (colIndex >= 6 && listOffset > 0) {
                        // The cursor moves up a row within the 3-row grid while the page stays
                        // where it is.
                        colIndex = colIndex - 6 <= 0 ? 0 : colIndex - 6;
                        cursorOffset = cursorOffset - 1 <= 0 ? 0 : cursorOffset - 1;
                        // Any cursor move sets detailY back to 275, so the new description scrolls
                        // in from the bottom.
                        detailY = 275;
                        return;
                    }

                    if (colIndex < 6 && listOffset > 0) {
                        cursorOffset = cursorOffset - 1 <= 0 ? 0 : cursorOffset - 1;
                        // From the top row, the page itself scrolls back by one row of 6 entries.
                        listOffset = listOffset - 6 <= 0 ? 0 : listOffset - 6;
                        detailY = 275;
                        return;
                    }

                    if (colIndex >= 6 && listOffset == 0) {
                        cursorOffset = cursorOffset - 1 <= 0 ? 0 : cursorOffset - 1;
                        colIndex = colIndex - 6 <= 0 ? 0 : colIndex - 6;
                        detailY = 275;
                        return;
                    }

                    if (listOffset == 0 && colIndex < 6) {
                        // This sets the message timer when the cursor is already at the very top
                        // of the list.
                        messageTimer = 7;
                        return;
                    }
                } else {
                    if (MainGameCanvas.isKeyHeld(2)) {
                        if (colIndex < 12) {
                            // The scroll marker's step stays between 0 and 8.
                            cursorOffset = cursorOffset + 1 > 8 ? 8 : cursorOffset + 1;
                            // The cursor index stays between 0 and 17, the 18 visible cells.
                            colIndex = colIndex + 6 >= 17 ? 17 : colIndex + 6;
                            detailY = 275;
                            return;
                        }

                        if (MainGameCanvas.isKeyHeld(2)) {
                            // The list offset tops out at 36, so the last visible cell can reach
                            // index 53. The selection check below keeps that cell out of the
                            // detail view.
                            listOffset = listOffset + 6 >= 36 ? 36 : listOffset + 6;
                            cursorOffset = cursorOffset + 1 > 8 ? 8 : cursorOffset + 1;
                            detailY = 275;
                            return;
                        }
                        return;
                    }

                    if (MainGameCanvas.isKeyHeld(4)) {
                        if (colIndex == 0) {
                            listOffset = listOffset - 6 <= 0 ? 0 : listOffset - 6;
                            cursorOffset = cursorOffset - 1 <= 0 ? 0 : cursorOffset - 1;
                            detailY = 275;
                            return;
                        }

                        colIndex = colIndex - 1 <= 0 ? 0 : colIndex - 1;
                        detailY = 275;
                    } else {
                        if (MainGameCanvas.isKeyHeld(8)) {
                            if (colIndex == 17) {
                                // Stepping right from the last cell scrolls down one row and moves
                                // the cursor to the start of the bottom row.
                                listOffset = listOffset + 6 >= 36 ? 36 : listOffset + 6;
                                cursorOffset = cursorOffset + 1 >= 8 ? 8 : cursorOffset + 1;
                                colIndex = 12;
                                detailY = 275;
                                return;
                            }

                            colIndex = colIndex + 1 >= 17 ? 17 : colIndex + 1;
                            detailY = 275;
                            return;
                        }

                        if (MainGameCanvas.isKeyHeld(1048576)) {
                            // Confirming opens the quantity screen only for indices within page
                            // A's 53 entries.
                            if (listOffset + colIndex <= 52) {
                                savedScreenB = 2;
                            }
                        } else if (MainGameCanvas.isKeyHeld(131072)) {

                            // Leaving the screen resets the cursor and scroll, so the next visit
                            // starts at the top.
                            MainGameCanvas.setState(MainGameCanvas.previousState);
                            colIndex = 0;
                            cursorOffset = 0;
                            listOffset = 0;
                        }
                    }
                }
                return;
            case 1:
                if (MainGameCanvas.isKeyHeld(1)) {
                    // Page B fits on one screen, so a move that would leave the grid keeps the
                    // cursor where it is.
                    colIndex = colIndex - 6 < 0 ? colIndex : colIndex - 6;
                    detailY = 275;
                    return;
                }

                if (MainGameCanvas.isKeyHeld(2)) {
                    colIndex = colIndex + 6 > 17 ? colIndex : colIndex + 6;
                    detailY = 275;
                    return;
                }

                if (MainGameCanvas.isKeyHeld(4)) {
                    colIndex = colIndex - 1 <= 0 ? 0 : colIndex - 1;
                    detailY = 275;
                    return;
                }

                if (MainGameCanvas.isKeyHeld(8)) {
                    colIndex = colIndex + 1 >= 17 ? 17 : colIndex + 1;
                    detailY = 275;
                    return;
                }

                // This mask combines the 1048576 and 65536 key bits.
                if (MainGameCanvas.isKeyHeld(1114112)) {
                    // Only cells 0 to 11 hold page B entries.
                    if (colIndex < 12) {
                        savedScreenB = 2;
                    }
                    return;
                }

                if (MainGameCanvas.isKeyHeld(131072)) {

                    MainGameCanvas.setState(MainGameCanvas.previousState);
                    colIndex = 0;
                    cursorOffset = 0;
                    listOffset = 0;
                }
                return;
            case 2:
                // Quantity selection, wrapping between 1 and 99
                if (MainGameCanvas.isKeyHeld(4)) {
                    quantity = quantity-- <= 1 ? 99 : quantity--;
                } else if (MainGameCanvas.isKeyHeld(8)) {
                    quantity = quantity++ >= 99 ? 1 : quantity++;
                } else if (MainGameCanvas.isKeyHeld(1)) {
                    // Adding ten wraps to the ones digit once it would reach 99, so 95 becomes 5.
                    quantity = quantity + 10 >= 99 ? quantity % 10 : quantity + 10;
                } else {
                    if (MainGameCanvas.isKeyHeld(2)) {
                        // Subtracting ten wraps by adding 90, so 5 becomes 95.
                        quantity = quantity - 10 < 0 ? quantity + 90 : quantity - 10;
                        return;
                    }

                    if (MainGameCanvas.isKeyHeld(1114112)) {
                        // Money is deducted only when the whole cost is covered. Otherwise state 4
                        // shows the string at index 415.
                        if (totalCost2 >= totalCost) {
                            totalCost2 -= totalCost;
                            savedScreenB = 3;
                        } else {
                            savedScreenB = 4;
                        }
                        return;
                    }

                    if (MainGameCanvas.isKeyHeld(131072)) {
                        // Cancelling returns to the list of the current page, since savedScreenB 0
                        // and 1 match mode.
                        savedScreenB = mode;
                    }
                }
                return;
            case 3:
                // The result message stays up until any key is pressed, and the purchase is only
                // credited at that point.
                if (MainGameCanvas.isAnyKeyDown()) {
                    savedScreenB = mode;
                    switch (mode) {
                        case 0:
                            // The bought amount goes into the count bits above the id; buying 3
                            // adds 768. Page A slots start 12 past the grid index.
                            MainGameCanvas.itemSlots[colIndex + listOffset + 12] = MainGameCanvas.itemSlots[colIndex + listOffset + 12] + (quantity << 8);
                            break;
                        case 1:
                            MainGameCanvas.itemSlots[colIndex] = MainGameCanvas.itemSlots[colIndex] + (quantity << 8);
                            break;
                    }
                    // The quantity goes back to 1 for the next purchase.
                    quantity = 1;
                }
                return;
            case 4:
                if (MainGameCanvas.isAnyKeyDown()) {
                    savedScreenB = mode;
                    quantity = 1;
                }
        }

    }

    private static void drawPanel(Graphics gfxA, int iA) {
        gfxA.setClip(0, 0, 240, 320);
        fillRoundBox(panelX - 2, 27 + (iA - 2), panelWidth + 4, panelHeight - 20, -1442840576, gfxA);
        fillRoundBox(panelX, 27 + iA, panelWidth, panelHeight - 24, 1157627903, gfxA);
        MainGameCanvas.sprites[25].draw(0, 0, 124, iA + 29, false, false);
        MainGameCanvas.sprites[25].draw(0, 0, 116, iA + 29, false, false);
        MainGameCanvas.sprites[25].draw(0, 8, 120, iA + 25, false, false);
        gfxA.setClip(0, 0, 240, 320);
        gfxA.setColor(0);
        gfxA.fillRoundRect(panelX + 1, iA + 49, 188, 100, 10, 10);
        gfxA.fillRoundRect(panelX + 1, iA + 147, 114, 84, 10, 10);
        gfxA.fillRoundRect(panelX + 175, iA + 147, 14, 84, 10, 10);
        gfxA.fillRect(panelX + 139, iA + 149, 41, 82);
        gfxA.fillRect(panelX + 50, iA + 149, 89, 82);
        gfxA.setColor(48, 44, 36);
        gfxA.fillRoundRect(panelX + 3, iA + 50, 184, 98, 10, 10);
        gfxA.setClip(0, 0, 240, 320);
        gfxA.setColor(39, 75, 110);
        gfxA.fillRoundRect(panelX + 3, iA + 149, 10, 80, 10, 10);
        gfxA.fillRoundRect(panelX + 177, iA + 149, 10, 80, 10, 10);

        // Gradient strips on both sides of the bottom bar
        for (int i = 0; i <= 41; ++i) {
            // The strip brightens from left to right, and the right-hand one mirrors it. At i = 10
            // the left colour is (40, 89, 123).
            gfxA.setColor(39 + i / 10, 75 + (i / 2 + i / 2) + (i / 3 + i / 3) - 2, 110 + (i / 2 + i / 2 + i / 2) - 2);
            gfxA.fillRect(panelX + 8 + i, iA + 149, 1, 80);
            gfxA.setColor(43 - i / 10, 141 - (i / 2 + i / 2) - (i / 3 + i / 3) + 2, 169 - (i / 2 + i / 2 + i / 2) + 2);
            gfxA.fillRect(panelX + 139 + i, iA + 149, 1, 80);
        }

        gfxA.setColor(43, 141, 169);
        gfxA.fillRect(panelX + 50, iA + 149, 89, 80);
        gfxA.setColor(109, 100, 85);
        gfxA.fillRect(panelX + 7, iA + 54, 162, 79);
        gfxA.setColor(56, 47, 63);

        int iA0;
        int iA1;
        for (iA0 = 0; iA0 <= 5; ++iA0) {
            for (iA1 = 0; iA1 <= 2; ++iA1) {
                // Cells are 25 pixels square, spaced 27 apart across and 26 down, matching the 6
                // by 3 item grid.
                gfxA.fillRect(panelX + 8 + iA0 * 25 + (iA0 << 1), iA + 55 + iA1 * 25 + iA1, 25, 25);
            }
        }

        MainGameCanvas.sprites[23].draw(0, 85, panelX + 80, iA + 149, false, false);
        drawNumber(totalCost2, 40, panelX + 130, iA + 138, 72, gfxA);
        MainGameCanvas.sprites[25].draw(0, 12, panelX + 175, iA + 52, false, false);
        switch (layoutMode) {
            case 0:
                // The scroll marker moves 9 pixels per step in layout 0 and 6 in layout 1.
                MainGameCanvas.sprites[25].draw(0, 6, panelX + 171, iA + 50 + cursorOffset * 9, false, false);
                break;
            case 1:
                MainGameCanvas.sprites[25].draw(0, 6, panelX + 171, iA + 50 + cursorOffset * 6, false, false);
        }
        draw_icon(MainGameCanvas.stringTableA[414], 107, iA + 35, 0, 0, 0, gfxA);
    }

    private static void drawDetails(Graphics gfxA, int iA, int iA2) {
        switch (mode) {
            case 0:
                // The price table is indexed by item id minus 1. Page A passes the id plus 12, so
                // id 5 arrives as 17 and reads index 4.
                totalCost = MainGameCanvas.keyTable[iA - 12 - 1] * quantity;
                break;
            case 1:
                totalCost = MainGameCanvas.keyTable[iA - 1] * quantity;
        }

        gfxA.setClip(0, 0, 240, 320);
        fillRoundBox(33 + panelX, 68 + iA2, panelWidth - 66, panelHeight - 136, -855638017, gfxA);
        fillRoundBox(35 + panelX, 70 + iA2, panelWidth - 70, panelHeight - 140, 2000050242, gfxA);
        fillRoundBox(80 + panelX, 100 + iA2, panelWidth - 160, panelHeight - 216, -872415232, gfxA);

        fillRoundBox(55 + panelX, 117 + iA2, panelWidth - 110, panelHeight - 212, -872415232, gfxA);

        switch (mode) {
            case 0:
                drawTextEntry(MainGameCanvas.stringTableA[(pageRowsA[listOffset + colIndex] & 255) + 75 << 1], gfxA, 120, iA2 + 90, 240, 65280, 4533803, 65, 0, 0, 240, 320);
                break;
            case 1:
                drawTextEntry(MainGameCanvas.stringTableA[(pageRowsB[listOffset + colIndex] & 255) + 75 << 1], gfxA, 120, iA2 + 90, 240, 65280, 4533803, 65, 0, 0, 240, 320);
                break;
        }

        MainGameCanvas.sprites[25].draw(0, 7, panelX + 115, iA2 + 100, false, false);
        MainGameCanvas.sprites[25].draw(0, 7, panelX + 75, iA2 + 100, true, false);
        // The clip is narrowed to the top 240 rows while the numbers are drawn.
        gfxA.setClip(0, 0, 240, 240);
        // Leading zero for single-digit quantities
        if (quantity < 10) {
            drawNumber(0, 67, panelX + 95, iA2 + 103, 72, gfxA);
        }
        drawNumber(quantity, 67, panelX + 103, iA2 + 103, 72, gfxA);
        MainGameCanvas.sprites[23].draw(0, 85, panelX + 65, iA2 + 135, false, false);
        drawNumber(totalCost, 83, panelX + 120, iA2 + 123, 72, gfxA);
        MainGameCanvas.sprites[25].draw(0, 15, panelX + 37, iA2 + 140, false, false);
        MainGameCanvas.sprites[25].draw(0, 14, panelX + 132, iA2 + 142, false, false);
    }

    private static void drawCounter(Graphics gfxA, int iA) {
        gfxA.setClip(0, 0, 240, 320);
        fillRoundBox(33 + panelX, 68 + iA, panelWidth - 66, panelHeight - 176, -855638017, gfxA);
        fillRoundBox(35 + panelX, 70 + iA, panelWidth - 70, panelHeight - 180, 2000050242, gfxA);
        switch (mode) {
            case 0:
                drawTextEntry(MainGameCanvas.stringTableA[(pageRowsA[listOffset + colIndex] & 255) + 75 << 1], gfxA, 120, iA + 90, 240, 65280, 4533803, 65, 0, 0, 240, 320);
                break;
            case 1:
                drawTextEntry(MainGameCanvas.stringTableA[(pageRowsB[listOffset + colIndex] & 255) + 75 << 1], gfxA, 120, iA + 90, 240, 65280, 4533803, 65, 0, 0, 240, 320);
                break;
        }

        MainGameCanvas.sprites[21].draw(0, 66, panelX + 70, iA + 98, false, false);
        drawNumber(quantity, 54, panelX + 103, iA + 98, 72, gfxA);
    }

    private static void drawPlaceholder(Graphics gfxA, int iA) {
        gfxA.setClip(0, 0, 240, 320);
        fillRoundBox(33 + panelX, 68 + iA, panelWidth - 66, panelHeight - 176, -855638017, gfxA);
        fillRoundBox(35 + panelX, 70 + iA, panelWidth - 70, panelHeight - 180, 2000050242, gfxA);
        drawTextEntry(MainGameCanvas.stringTableA[415], gfxA, 120, iA + 90, 115, 65280, 4533803, 65, 0, 0, 240, 320);
    }

    private static void drawCursor(int iA) {
        MainGameCanvas.sprites[25].draw(0, 9, 30 + panelX - 25 + colIndex % 6 * cellWidth, iA + 52 + colIndex / 6 * cellHeight, false, false);
    }

    private static void updateCategory() {
        // Indices above 80 leave listMode unchanged.
        if (listOffset + cursor2 > 80) {
            return;
        }
        // Ids up to 53 map to mode 2, 54 to 65 to mode 1, and anything higher to mode 3.
        if ((cellData[listOffset + cursor2] & 255) <= 53) {
            listMode = 2;
        } else if ((cellData[listOffset + cursor2] & 255) >= 54
                && (cellData[listOffset + cursor2] & 255) <= 65) {
            listMode = 1;
        } else if ((cellData[listOffset + cursor2] & 255) > 65) {
            listMode = 3;
        }
    }

}

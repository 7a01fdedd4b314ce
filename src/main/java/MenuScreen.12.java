import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Save/load slots, credits, text dialog, and letter-advance logic.
public final class MenuScreen implements GameConstants {

    // ── Fields ────────────────────────────────────────────────────────────────
    public static int menuValue = 0;
    public static boolean menuFlag;
    static int pendingIndex = -1;
    public static Image sharedImage;
    static Image backgroundImage;
    static Image overlayImage;
    static int menuTimer;
    static int menuStep;
    static int menuCounter;
    static int menuCursor;
    static int menuOffset;
    static int menuLimit;
    public static int bannerY;
    public static int[] sharedValues;

    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;

    private static int currentOption;

    // ── Save / load screen ────────────────────────────────────────────────────
    private static int screenState;   // 0=prompt, 1=slot select, 2=overwrite confirm

    // Per-slot summaries read from the save buffer
    private static int[] slot1Data;
    private static int[] slot2Data;
    private static int[] slot3Data;

    // Deferred slot summary reads (done after the prompt has been drawn)
    private static boolean loadSlot1Pending;
    private static boolean loadSlot2Pending;
    private static boolean loadSlot3Pending;

    private static boolean slot1Used;
    private static boolean slot2Used;
    private static boolean slot3Used;
    private static boolean needsRefresh;

    // ── Options / credits screen ──────────────────────────────────────────────
    private static int scrollY2;

    // ── Text / dialog rendering ───────────────────────────────────────────────
    private static Font font;
    private static int fadeLevel;
    private static int[][] colorTable;   // {fill, outline} per colour code

    static void openSaveMenu() {
        MainGameCanvas.setState(24);
    }

    static void drawSaveScreen(Graphics graphics) {
        switch (screenState) {
            case 0: // prompt
                graphics.setClip(0, 0, 240, 320);
                fillRoundBox(28, 103, 184, 114,
                        -1442840576, graphics);
                fillRoundBox(30, 105, 180, 110,
                        1157627903, graphics);
                drawWrappedText(MainGameCanvas.stringTableA[428],
                        graphics, 120, 110, 180,
                        16777215, 4533803, 17, 0, 0, 240, 320);

                // Read pending slot summaries after the prompt has been drawn
                if (loadSlot1Pending) {
                    // loadRecord must run first: loadSlotN parses whatever is in saveBuffer at
                    // that moment.
                    MainGameCanvas.loadRecord(1);
                    loadSlot1();
                    loadSlot1Pending = false;
                }
                if (loadSlot2Pending) {
                    MainGameCanvas.loadRecord(2);
                    loadSlot2();
                    loadSlot2Pending = false;
                }
                if (loadSlot3Pending) {
                    MainGameCanvas.loadRecord(3);
                    loadSlot3();
                    loadSlot3Pending = false;
                }

                if (MainGameCanvas.isKeyHeld(131072)) {
                    MainGameCanvas.setState(MainGameCanvas.previousState);
                } else if (MainGameCanvas.isKeyHeld(1114112)) {
                    screenState = 1;
                }
                break;

            case 1: // slot selection
                drawSlotPanel(graphics);
                // Each branch returns after handling one key, so only one action happens per
                // frame.
                if (MainGameCanvas.isKeyHeld(5)) {
                    // Move upward through slots (wraps from slot 1 to slot 3)
                    currentOption = currentOption > 1 ? currentOption - 1 : 3;
                    return;
                }
                if (MainGameCanvas.isKeyHeld(10)) {
                    // Move downward (wraps from slot 3 to slot 1)
                    currentOption = currentOption < 3 ? currentOption + 1 : 1;
                    return;
                }
                if (MainGameCanvas.isKeyHeld(1114112)) {
                    if (MainGameCanvas.hasSave(currentOption)) {
                        // Slot is occupied — ask the player to confirm overwrite
                        screenState = 2;
                    } else {
                        // Slot is free — save into it, then reload its summary
                        syncSSS();
                        MainGameCanvas.saveSceneState();
                        MainGameCanvas.saveState();
                        MainGameCanvas.writeRecord(currentOption);
                        MainGameCanvas.loadRecord(currentOption);
                        switch (currentOption) {
                            case 1: loadSlot1(); break;
                            case 2: loadSlot2(); break;
                            case 3: loadSlot3(); break;
                        }
                        // This makes drawSlotPanel check hasSave again for all three slots on the
                        // next frame, so the new slot shows as used.
                        needsRefresh = true;
                        screenState = 1;
                    }
                    return;
                }
                if (MainGameCanvas.isKeyHeld(131072)) {
                    needsRefresh = true;
                    screenState = 0;
                    MainGameCanvas.setState(MainGameCanvas.previousState);
                }
                break;

            case 2: // overwrite confirmation
                drawSlotPanel(graphics);
                fillRoundBox(43, 108, 154, 84,
                        -1442840576, graphics);
                fillRoundBox(45, 110, 150, 80,
                        1157627903, graphics);
                drawWrappedText(MainGameCanvas.stringTableA[430],
                        graphics, 120, 110, 150,
                        4533803, 16777215, 17, 0, 0, 240, 320);
                // This does the same write-then-reread sequence as saving into an empty slot, but
                // without setting needsRefresh.
                if (MainGameCanvas.isKeyHeld(1114112)) {
                     syncSSS();
                    MainGameCanvas.saveSceneState();
                    MainGameCanvas.saveState();
                    MainGameCanvas.writeRecord(currentOption);
                    MainGameCanvas.loadRecord(currentOption);
                    switch (currentOption) {
                        case 1: loadSlot1(); break;
                        case 2: loadSlot2(); break;
                        case 3: loadSlot3(); break;
                    }
                    screenState = 1;
                    return;
                }
                if (MainGameCanvas.isKeyHeld(131072)) {
                    screenState = 1;  // return to slot list
                }
                break;
        }
    }

    // ── Slot info populators ──────────────────────────────────────────────────
    // Each reads the save buffer and populates the corresponding slot data array.

    private static void loadSlot1() {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(MainGameCanvas.saveBuffer));
            int[] slotData = slot1Data;
            slotData[0] = input.readInt();
            slotData[1] = input.readInt();
            slotData[2] = input.readInt();
            slotData[3] = input.readInt();
            slotData[4] = input.readInt();
            slotData[5] = MainGameCanvas.readUnsignedByte(input);
            slotData[6] = input.readInt();
            slotData[7] = input.readInt();
            slotData[8] = input.readByte();
            input.readLong();
            input.close();
        } catch (Exception ignore) {
            // Read errors are ignored
        }
    }

    private static void loadSlot2() {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(MainGameCanvas.saveBuffer));
            int[] slotData = slot2Data;
            slotData[0] = input.readInt();
            slotData[1] = input.readInt();
            slotData[2] = input.readInt();
            slotData[3] = input.readInt();
            slotData[4] = input.readInt();
            slotData[5] = MainGameCanvas.readUnsignedByte(input);
            slotData[6] = input.readInt();
            slotData[7] = input.readInt();
            slotData[8] = input.readByte();
            input.readLong();
            input.close();
        } catch (Exception ignore) {
        }
    }

    private static void loadSlot3() {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(MainGameCanvas.saveBuffer));
            int[] slotData = slot3Data;
            slotData[0] = input.readInt();
            slotData[1] = input.readInt();
            slotData[2] = input.readInt();
            slotData[3] = input.readInt();
            slotData[4] = input.readInt();
            slotData[5] = MainGameCanvas.readUnsignedByte(input);
            slotData[6] = input.readInt();
            slotData[7] = input.readInt();
            slotData[8] = input.readByte();
            input.readLong();
            input.close();
        } catch (Exception ignore) {
        }
    }

    // ── Save slot panel drawing ───────────────────────────────────────────────
    // Draws the three-slot panel with headers, slot info, and a details section
    // at the bottom for the selected slot.
    private static void drawSlotPanel(Graphics g) {
        // Draws the three slot rows at y = 90, 125 and 160, which is 35 pixels apart. The details
        // section below shows the entries of the highlighted slot.
        g.setClip(0, 0, 240, 320);
        fillRoundBox(panelX - 2, panelY - 2,
                panelWidth + 4, panelHeight + 4, -1442840576, g);
        fillRoundBox(panelX, panelY,
                panelWidth, panelHeight, 1157627903, g);
        MainGameCanvas.sprites[25].draw(0, 0, 120, panelY + 3, false, false);
        // Dark backing behind both sections
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRoundRect(panelX + 5, panelY + 25, 14, 200, 10, 10);
        g.fillRoundRect(panelX + 173, panelY + 25, 12, 200, 10, 10);
        g.fillRect(panelX + 7, panelY + 26, 173, 199);
        g.setColor(39, 75, 120);
        g.fillRoundRect(panelX + 7, panelY + 27, 10, 113, 10, 10);
        g.fillRoundRect(panelX + 173, panelY + 27, 10, 113, 10, 10);
        // Gradient columns at the left and right edges of the upper section
        for (int i = 0; i <= 41; i++) {
            // The gradient blends the edge colour into the middle fill. At i = 41 the left column
            // reaches (43, 139, 168), close to the (43, 141, 169) fill drawn next.
            g.setColor(39 + i / 10, (75 + i / 2 + i / 2 + i / 3 + i / 3) - 2, (110 + i / 2 + i / 2 + i / 2) - 2);
            g.fillRect(panelX + 10 + i, panelY + 28, 1, 112);
            g.setColor(43 - i / 10, (141 - i / 2 - i / 2 - i / 3 - i / 3) + 2, (169 - i / 2 - i / 2 - i / 2) + 2);
            g.fillRect(panelX + 137 + i, panelY + 28, 1, 112);
        }
        g.setColor(43, 141, 169);
        g.fillRect(panelX + 50, panelY + 28, 89, 112);
        g.setColor(39, 75, 120);
        g.fillRoundRect(panelX + 7, panelY + 142, 10, 80, 10, 10);
        g.fillRoundRect(panelX + 173, panelY + 142, 10, 80, 10, 10);
        for (int i = 0; i <= 41; i++) {
            g.setColor(39 + i / 10, (75 + i / 2 + i / 2 + i / 3 + i / 3) - 2, (110 + i / 2 + i / 2 + i / 2) - 2);
            g.fillRect(panelX + 10 + i, panelY + 143, 1, 79);
            g.setColor(43 - i / 10, (141 - i / 2 - i / 2 - i / 3 - i / 3) + 2, (169 - i / 2 - i / 2 - i / 2) + 2);
            g.fillRect(panelX + 137 + i, panelY + 143, 1, 79);
        }
        g.setColor(43, 141, 169);
        g.fillRect(panelX + 50, panelY + 143, 89, 79);
        MainGameCanvas.sprites[25].draw(0, 8, 120, panelY + 2, false, false);
        g.setClip(0, 0, 240, 320);
        drawWrappedText(MainGameCanvas.stringTableA[422], g, 120, (panelY + 3), 240,
                16777215, 4533803, 17, 0, 0, 240, 320);

        // The cursor row uses the same spacing as the slot text. For example, slot 2 gives 90 + 35
        // = 125.
        MainGameCanvas.sprites[25].draw(0, 4, 120, (90 + ((currentOption - 1) * 35)), false, false);

        for (int slot = 0; slot < 3; slot++) {
             drawWrappedText(MainGameCanvas.stringTableA[slot + 425], g, 55, (90 + (slot * 35)), 240,
                    16777215, 4533803, 17, 0, 0, 240, 320);
        }

    	// Slot occupancy is read from storage only after a save or on leaving the screen, not on
    	// every frame.
    	if (needsRefresh) {
            slot1Used = MainGameCanvas.hasSave(1);
            slot2Used = MainGameCanvas.hasSave(2);
            slot3Used = MainGameCanvas.hasSave(3);
            needsRefresh = false;
        }

        if (slot1Used) {
            // Draw progress summary string from the string table + numeric values
        drawWrappedText(new StringBuffer().append(slot1Data[1])
                    .append(MainGameCanvas.stringTableA[410])
                    .append(slot1Data[2])
                    .append(MainGameCanvas.stringTableA[411])
                    .append(slot1Data[3])
                    .append(MainGameCanvas.stringTableA[412])
                    .append(slot1Data[4])
                    .append(MainGameCanvas.stringTableA[413]).toString(),
                    g, 140, 90, 240,
                    16777215, 4533803, 17, 0, 0, 240, 320);
        } else {
            // Empty slot placeholder
            drawWrappedText("< " + MainGameCanvas.stringTableA[437] + " >", g, 120, 90, 240, 16777215,
                    4533803, 17, 0, 0, 240, 320);
        }

        if (slot2Used) {
			 drawWrappedText(new StringBuffer().append(slot2Data[1])
                    .append(MainGameCanvas.stringTableA[410])
                    .append(slot2Data[2])
                    .append(MainGameCanvas.stringTableA[411])
                    .append(slot2Data[3])
                    .append(MainGameCanvas.stringTableA[412])
                    .append(slot2Data[4])
                    .append(MainGameCanvas.stringTableA[413]).toString(), g, 140, 125, 240,
                    16777215, 4533803, 17, 0, 0, 240, 320);
        } else {
			 drawWrappedText("< " + MainGameCanvas.stringTableA[437] + " >", g, 120, 125, 240, 16777215,
                    4533803, 17, 0, 0, 240, 320);
        }

		if (slot3Used) {
			 drawWrappedText(new StringBuffer().append(slot3Data[1])
                    .append(MainGameCanvas.stringTableA[410])
                    .append(slot3Data[2])
                    .append(MainGameCanvas.stringTableA[411])
                    .append(slot3Data[3])
                    .append(MainGameCanvas.stringTableA[412])
                    .append(slot3Data[4])
                    .append(MainGameCanvas.stringTableA[413]).toString(), g, 140, 160, 240,
                    16777215, 4533803, 17, 0, 0, 240, 320);
		} else {
			 drawWrappedText("< " + MainGameCanvas.stringTableA[437] + " >", g, 120, 160, 240, 16777215,
                    4533803, 17, 0, 0, 240, 320);
		}

        // Details panel for the currently highlighted slot
        switch (currentOption) {
            case 1:
                if (slot1Used) {
                    // slot1Data[8] is used directly as an index into stringTableC, so the saved
                    // value must lie inside that table.
                    drawWrappedText(MainGameCanvas.stringTableC[slot1Data[8]], g,
                            panelX + 20, panelY + 150, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);
                    drawWrappedText(MainGameCanvas.stringTableA[388] + ":" + slot1Data[5], g, panelX + 20, panelY + 175, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);
                    drawWrappedText(MainGameCanvas.stringTableA[314] + ":" + slot1Data[7], g, panelX + 80, panelY + 175, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);

                    drawWrappedText(MainGameCanvas.stringTableA[391] + ":" + slot1Data[6], g, panelX + 20, panelY + 200, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);
                   
                }
                break;
            case 2:
                if (slot2Used) {
                    drawWrappedText(MainGameCanvas.stringTableC[slot2Data[8]], g,
                            panelX + 20, panelY + 150, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);
                    drawWrappedText(MainGameCanvas.stringTableA[388] + ":" + slot2Data[5], g, panelX + 20, panelY + 175, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);
                    drawWrappedText(MainGameCanvas.stringTableA[314] +":" + slot2Data[7], g, panelX + 80, panelY + 175, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);

                    drawWrappedText(MainGameCanvas.stringTableA[391] + ":" + slot2Data[6], g, panelX + 20, panelY + 200, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);
                }
                break;
            case 3:
                if (slot3Used) {
                    drawWrappedText(MainGameCanvas.stringTableC[slot3Data[8]], g,
                            panelX + 20, panelY + 150, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);
                    drawWrappedText(MainGameCanvas.stringTableA[388] + ":"  + slot3Data[5], g, panelX + 20, panelY + 175, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);
                    drawWrappedText(MainGameCanvas.stringTableA[314] + ":" + slot3Data[7], g, panelX + 80, panelY + 175, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);

                    drawWrappedText(MainGameCanvas.stringTableA[391]  +":" + slot3Data[6], g, panelX + 20, panelY + 200, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);
                }
                break;
        }
    }

    // ── Status dialog ─────────────────────────────────────────────────────────
    // Shows one of three states: pending, failure, or success.
    static void drawStatusDialog(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        fillRoundBox(53, 108, 134, 84,
                -1442840576, graphics);
        fillRoundBox(55, 110, 130, 80,
                1157627903, graphics);
        // Only the statuses -1, 0 and 1 draw a message. Only the final states -1 and 1 let a key
        // press leave the dialog.
        switch (Requirement.sharedStore.getStatus()) {
            case -1:
                // Failed — any key returns
                drawWrappedText(MainGameCanvas.stringTableA[434], graphics, 120, 120, 130,
                        16777215, 4533803, 17, 0, 0, 240, 320);
                if (MainGameCanvas.isAnyKeyDown()) {
                    MainGameCanvas.setState(MainGameCanvas.previousState);
                }
                break;
            case 0:
                // Still in progress — show waiting message
                drawWrappedText(MainGameCanvas.stringTableA[432], graphics, 120, 120, 130,
                        16777215, 4533803, 17, 0, 0, 240, 320);
                break;
            case 1:
                // Succeeded — any key returns
                drawWrappedText(MainGameCanvas.stringTableA[433],
                        graphics, 120, 120, 130,
                        16777215, 4533803, 17, 0, 0, 240, 320);
                if (MainGameCanvas.isAnyKeyDown()) {
                    MainGameCanvas.setState(MainGameCanvas.previousState);
                }
                break;
        }
        MainGameCanvas.sprites[25].draw(0, 15, panelX + 30, panelY + 122, false, false);
        MainGameCanvas.sprites[25].draw(0, 14, panelX + 140, panelY + 124, false, false);
    }

    static void openOptionsMenu() {
        MainGameCanvas.setState(25);
    }

    // ── Credits screen ────────────────────────────────────────────────────────
    // Scrolls the credits text upward. Exit on either of two keys.
    public static void drawCredits(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 120, 160, 3);
        MainGameCanvas.sprites[25].draw(0, 15, 5, 300, false, false);
        MainGameCanvas.sprites[25].draw(0, 14, 215, 300, false, false);
        // Outer border
        graphics.setClip(0, 0, 240, 320);
        fillRoundBox(panelX - 3, 25,
                panelWidth + 6, 270, -1442840576, graphics);
        graphics.setClip(0, 0, 240, 320);
        fillRoundBox(panelX + 3, 30,
                panelWidth - 6, 260, -1426063361, graphics);
        MainGameCanvas.sprites[25].draw(0, 1, 120, 30, false, false);
        // Only rows 57 to 290 are clipped in, so the scrolling body stays inside the framed box.
        int bodyHeight = drawWrappedText(MainGameCanvas.stringTableA[342], graphics,
                120, scrollY2, panelWidth,
                16777215, 4533803, 17, 0, 0x39, 240, 233);

        // The body scrolls 3 pixels every frame. Holding the key adds 5 more. Once the whole body
        // is above the top, it restarts from y = 320, below the screen.
        if ((scrollY2 -= 3) < -bodyHeight) {
            scrollY2 = 320;
        } else if (MainGameCanvas.isKeyDown(1048579)) {
            scrollY2 -= 5;
        }

        if (MainGameCanvas.isKeyHeld(65536)) {
            MainGameCanvas.setState(8);
            // The scroll position is reset on exit so the next visit starts from the same place.
            scrollY2 = 190;
        } else if (MainGameCanvas.isKeyHeld(131072)) {
            MainGameCanvas.setState(8);
            scrollY2 = 190;
        }
    }

    // ── Text rendering ────────────────────────────────────────────────────────
    // Draws text, starting a new line at '|' or when a line is full.
    // altColour = outline colour, or -1 for plain text.
    // Only clipY and clipH are applied; lines far outside the screen are skipped.
    //
    // Returns the height of the laid-out text.
    private static int drawWrappedText(String msg, Graphics graphics, int baseX, int baseY, int maxWidth,
                                        int fgColour, int altColour, int anchor,
                                        int clipX, int clipY, int clipW, int clipH) {
        int lineHeight  = 20;
        int lineStart   = 0;
        int lineEnd     = 0;
        int yInset      = 0;
        int totalHeight = 0;

        // Only clipY and clipH reach setClip; the X range is always the full 240-pixel width, and
        // clipX and clipW are not read.
        graphics.setClip(0, clipY, 240, clipH);
        graphics.setFont(font);

        // charWidth is a glyph count, not pixels: the number of reference glyphs that fit in
        // maxWidth. For example, maxWidth 180 with a 12-pixel glyph gives 15 glyphs per line.
        int charWidth = maxWidth / font.charWidth('宽');
        int wrapCount = 0;

        while (lineEnd < msg.length()) {
            char ch = msg.charAt(lineEnd);
            // A line ends at '|' or once wrapCount glyphs have been counted. No width is measured,
            // so narrow characters still count as one full glyph each.
            if (ch == '|' || wrapCount >= charWidth) {
                wrapCount = 0;
                int drawY = yInset + baseY;
                // A line is drawn only when its top lies between -20 and 320. Its height is still
                // added, so the returned height does not depend on scrolling.
                if (drawY <= 320 && drawY >= -20) {
                    if (altColour == -1) {
                        // Single-colour mode
                        graphics.setColor(fgColour);
                        graphics.drawString(msg.substring(lineStart, lineEnd), baseX, drawY, anchor);
                    } else {
                        // Outline + fill (draw outline first, then fill)
                        graphics.setColor(altColour);
                        graphics.drawString(msg.substring(lineStart, lineEnd), baseX + 1, drawY, anchor);
                        graphics.drawString(msg.substring(lineStart, lineEnd), baseX - 1, drawY, anchor);
                        graphics.drawString(msg.substring(lineStart, lineEnd), baseX,     drawY + 1, anchor);
                        graphics.drawString(msg.substring(lineStart, lineEnd), baseX,     drawY - 1, anchor);
                        graphics.setColor(fgColour);
                        graphics.drawString(msg.substring(lineStart, lineEnd), baseX, drawY, anchor);
                    }
                }
                // A '|' separator is dropped from the next line. On a forced wrap the current
                // character starts the next line instead, so nothing is lost.
                if (msg.charAt(lineEnd) == '|') {
                    lineStart = lineEnd + 1;
                } else {
                    lineStart = lineEnd;
                }
                yInset      += lineHeight;
                totalHeight += lineHeight;
            }
            lineEnd++;
            // This runs right after a wrap resets wrapCount to 0. It leaves wrapCount at 1, which
            // counts the character that now opens the new line.
            wrapCount++;
        }

        // This check always passes, so the last line is always drawn, with no screen-range test.
        // An empty message draws an empty string.
        if (lineStart <= lineEnd) {
            if (altColour == -1) {
                graphics.setColor(fgColour);
                graphics.drawString(msg.substring(lineStart, lineEnd), baseX, baseY + yInset, anchor);
            } else {
                graphics.setColor(altColour);
                graphics.drawString(msg.substring(lineStart, lineEnd), baseX + 1, baseY + yInset, anchor);
                graphics.drawString(msg.substring(lineStart, lineEnd), baseX - 1, baseY + yInset, anchor);
                graphics.drawString(msg.substring(lineStart, lineEnd), baseX,     baseY + yInset + 1, anchor);
                graphics.drawString(msg.substring(lineStart, lineEnd), baseX,     baseY + yInset - 1, anchor);
                graphics.setColor(fgColour);
                graphics.drawString(msg.substring(lineStart, lineEnd), baseX, baseY + yInset, anchor);
            }
        }
        // The height includes the final line. Two '|' separators with lineHeight 20 give 3 lines,
        // so 60. drawCredits uses this value to tell when the whole body has scrolled off.
        return totalHeight + lineHeight;
    }

    // ── Letterbox overlay ─────────────────────────────────────────────────────
    // Black bars slide in at top and bottom while a cutscene is active, and out otherwise.
    static void drawFadeOverlay(Graphics graphics, int alpha) {
        graphics.setClip(0, 0, 240, 320);
        // The bars slide in only while a cutscene is active and bannerY is -1. Otherwise fadeLevel
        // falls back toward 0.
        if (MainGameCanvas.cutsceneActive && bannerY == -1) {
            // The bars grow 5 per frame up to 80. Each bar is fadeLevel/2 high, so at most 40
            // pixels, reached after 16 frames.
            fadeLevel += 5;
            if (fadeLevel >= 80) {
                fadeLevel = 80;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, fadeLevel / 2);
            graphics.fillRect(0, 320 - fadeLevel / 2, 240, fadeLevel / 2);
        } else {
            fadeLevel -= 5;
            if (fadeLevel < 0) {
                fadeLevel = 0;
            }
        }
    }

	// ── Outlined text draw primitive ──────────────────────────────────────────
    private static void drawOutlinedText(String msg, int xPos, int yPos, int anchor, boolean outline,
                                         Graphics g, int fg, int bg, Font font) {
        g.setFont(font);
        // The background colour is drawn at four one-pixel offsets before the foreground, which
        // produces the outline.
        if (outline) {
            g.setColor(bg);
            g.drawString(msg, xPos + 1, yPos, anchor);
            g.drawString(msg, xPos - 1, yPos, anchor);
            g.drawString(msg, xPos,     yPos + 1, anchor);
            g.drawString(msg, xPos,     yPos - 1, anchor);
        }
        g.setColor(fg);
        g.drawString(msg, xPos, yPos, anchor);
    }

    // ── Letter-by-letter page layout ──────────────────────────────────────────
    // Draws one page of text starting at startIdx, revealing characters up to just past revealIdx.
    // '[' followed by a digit selects a colour from colorTable; ']' resets it to 0.
    //
    // Returns: int[2] = {pageStartIndex, revealedIndex}; {-1, 0} when the confirm key
    // ends the last page.
    private static int[] layoutText(String msg, Graphics g, int startIdx, int revealIdx,
                                    int x, int y, int width, int height, int anchor, boolean bFirst) {
        int[] result = new int[2];

        try {
            Font textFont;
            int charW         = (textFont = font).charWidth('宽');
            int lineH         = textFont.getHeight() + 1;
            // Both layout values are fixed in pixels. A 12-pixel glyph gives 205/12 = 17 glyphs
            // per line. A line height of 17 gives 50/17 = 2 lines per page.
            int glyphsPerLine = 205 / charW;
            int maxLines      = 50 / lineH;
            int lineCount     = 0;
            int glyphInLine   = 0;
            int cursorX       = 20;
            int cursorY       = 253;
            int curEndIdx     = revealIdx;
            int curStartIdx   = startIdx;
            int colorIndex    = 0;

            int i = startIdx;
            while (i < msg.length()) {
                char ch;
                // '[' uses up itself, the digit after it, and then the next character, which is
                // the one actually drawn. If the digit is not a number, colour 0 is used. A '[' or
                // ']' at the end of the string makes charAt throw. That exception is caught below,
                // and the {0,0} result is returned.
                if ((ch = msg.charAt(i)) == '[') {
                    i++;
                    char colorDigit = msg.charAt(i);
                    try {
                        colorIndex = Integer.parseInt(new StringBuffer().append("").append(colorDigit).toString());
                    } catch (NumberFormatException e) {
                        colorIndex = 0;
                    }
                    i++;
                    ch = msg.charAt(i);
                } else if (ch == ']') {
                    colorIndex = 0;
                    i++;
                    ch = msg.charAt(i);
                }

                // Draw single character with colour-indexed outline + fill
                drawOutlinedText(String.valueOf(ch),
                        cursorX, cursorY, 0, true, g,
                        colorTable[colorIndex][0], colorTable[colorIndex][1], font);

                cursorX += charW;
                if (++glyphInLine >= glyphsPerLine) {
                    cursorX = 20;
                    cursorY += lineH;
                    glyphInLine = 0;
                    lineCount++;
                }

                // This test runs after the character is drawn, so the last character is always
                // visible. Only the confirm key in state 9 turns the result into {-1, 0}.
                if (i == msg.length() - 1) {
                    // End of string
                    if (MainGameCanvas.isKeyHeld(1048592) && MainGameCanvas.state == 9) {
                        curEndIdx   = 0;
                        curStartIdx = -1;
                    }
                    break;
                }

                // Reaching maxLines stops the page. Confirm in state 9 moves both indices to the
                // next unread character, so the next page starts there.
                if (lineCount >= maxLines) {
                    // Page is full: confirm advances to the next page
                    if (MainGameCanvas.isKeyHeld(1048592) && MainGameCanvas.state == 9) {
                        curStartIdx = curEndIdx = i + 1;
                    }
                    break;
                }

                // Characters at or before revealIdx are already revealed, so the loop keeps going.
                // The first character past revealIdx is drawn and recorded, then the loop stops.
                // Each call therefore reveals one more character.
                if (i <= revealIdx) {
                    i++;
                    continue;
                }

                curEndIdx = i;
                // Holding confirm in the middle of a reveal jumps the reveal index to the end of
                // the page. The start index stays the same.
                if (MainGameCanvas.isKeyHeld(1048592)) {
                    // Skip the reveal to the end of the page
                    int pageEnd = findPageEnd(msg, startIdx, glyphsPerLine, maxLines);
                    result[0] = startIdx;
                    result[1] = pageEnd;
                    return result;
                }
                break;
            }

            // If the loop ends by running off the string, the indices passed in come back
            // unchanged.
            result[0] = curStartIdx;
            result[1] = curEndIdx;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}

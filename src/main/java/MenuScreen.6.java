import javax.microedition.lcdui.Graphics;

/**
 * Menu and status screen rendering.
 */
public final class MenuScreen implements GameConstants {
    public static int pickedIndex = 0;

    public static boolean active;

    public static int score;

    static int selectedSlot = -1;

    static int selectedIndex;

    private static int messageTimer;

    private static int cursor;

    static int cursorIndex;

    private static int amount;

    private static int equipSlotA;
    private static int equipSlotB;
    private static int equipSlotC;
    private static int equipSlotD;
    private static int equipSlotE;

    // Currently shown equipment ids.
    static int[] equippedIds;

    static int totalCost2;

    static int index;

    // Per-stat delta values.
    private static int[] pendingDelta;

    private static int equipSlot;

    static int animFrame;

    static int[] barValues;

    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;

    static int[] barLengths;

    private static int bonusMode;

    static void drawMainMenu2(Graphics g2d) {
        g2d.setClip(0, 0, 240, 320);
        fillRoundBox(50, 90, 144, 160, -1426063361, g2d);
        fillRoundBox(52, 92, 140, 156, -1442840576, g2d);
        // The highlight sprite is placed 30 pixels apart per entry, matching the 30-pixel spacing
        // of the five text rows drawn below, so the cursor range 0..4 must stay in step with the
        // row count.
        StateMachine.sprites[25].draw(0, 4, 120, 105 + cursor * 30, false, false);
        drawTextLines(StateMachine.stringTableA[329], 82, 100, 0, 1, 0, g2d);
        drawTextLines(StateMachine.stringTableA[333], 82, 130, 0, 1, 0, g2d);
        drawTextLines(StateMachine.stringTableA[332], 82, 160, 0, 1, 0, g2d);
        drawTextLines(StateMachine.stringTableA[335], 82, 190, 0, 1, 0, g2d);
        drawTextLines(StateMachine.stringTableA[442], 74, 220, 0, 1, 0, g2d);
        if (StateMachine.isKeyHeld(10)) {
            // The post-increment compares the old value, so from 4 the cursor briefly becomes 5
            // and is then reset to 0, wrapping through the five entries 0..4.
            if (cursor++ >= 4) {
                cursor = 0;
            }
        } else if (StateMachine.isKeyHeld(5)) {
            // The post-decrement compares the old value, so from 0 the cursor passes through -1
            // and is reset to 4, the last of the five entries.
            if (cursor-- <= 0) {
                cursor = 4;
            }
        } else if (StateMachine.isKeyHeld(1114112)) {
            // Every branch resets cursor to 0 before changing state because cursor is a shared
            // static also read by the cheat menu and other screens; a stale value would start them
            // on the wrong row.
            switch (cursor) {
                case 0:
                    cursor = 0;
                    StateMachine.setState(9);
                    return;
                case 1:
                    cursor = 0;
                    // bonusMode is set only on this path, before entering state 12.
                    bonusMode = 100;
                    StateMachine.setState(12);
                    return;
                case 2:
                    cursor = 0;
                    StateMachine.setState(21);
                    return;
                case 3:
                    cursor = 0;
                    StateMachine.setState(30);
                    return;
                case 4:
                    cursor = 0;
                    StateMachine.setState(31);
                    break;
                default:
                    break;
            }
        } else if (StateMachine.isKeyHeld(131072)) {
            cursor = 0;
            StateMachine.setState(9);
        }
    }

    static void drawTitleScreen(Graphics g2d) {
        g2d.setClip(0, 0, 240, 320);
        g2d.setColor(0);
        g2d.fillRect(0, 0, 240, 320);
        drawWrappedText(StateMachine.stringTableA[448], g2d, 120, 145, 240, 16777215, 0, 17, 0, 0, 240, 320);
        paintFooter(g2d);
        if (StateMachine.isKeyHeld(1114112)) {
            // A fresh random index in 0..9 is stored before the state change so the next state
            // finds it already set.
            selectedIndex = StateMachine.randomRange(0, 9);
            StateMachine.setState(51);
        } else if (StateMachine.isKeyHeld(131072)) {
            // Cancel goes back to whichever state was active before, not to a fixed one.
            StateMachine.setState(StateMachine.previousState);
        }
    }

    static void drawCheatMenu(Graphics g2d) {
        g2d.setColor(0);
        g2d.fillRect(0, 0, 240, 320);
        g2d.setColor(145151);
        g2d.fillRect(0, 0 + cursor * 20, 240, 20);
        drawWrappedText("增加10000金钱|<地图编号>#移动到该地图|调出所有道具到角色背包|完成当前任务| 地图中不遇敌（用于测试跑迷宫|关闭地图中不遇敌（用于测试跑迷宫", g2d, 0, 0, 300, 16777215, 4533803,
                20, 0, 0, 240, 320);
        if (StateMachine.isKeyHeld(1)) {
            // The menu has six rows, 0..5, each 20 pixels high, matching the highlight bar offset
            // cursor * 20 and the six segments of the text separated by '|'.
            if (cursor-- <= 0) {
                cursor = 5;
            }
        } else if (StateMachine.isKeyHeld(2)) {
            if (cursor++ >= 5) {
                cursor = 0;
            }
        } else if (StateMachine.isKeyHeld(1048576)) {
            switch (cursor) {
                case 0:
                    // This adds to totalCost2 repeatedly with no upper bound, so repeated use can
                    // overflow the int.
                    totalCost2 += 100000;
                    break;
                case 1:
                    // Setting cursorIndex to 1 and returning skips the shared reset-and-leave
                    // steps at the end of the switch, so the screen state is not changed here.
                    cursorIndex = 1;
                    cursor = 0;
                    return;
                case 2:
                    // All slots are cleared first so that any slots beyond the ranges filled below
                    // end up empty.
                    for (int i = 0; i < StateMachine.itemSlots.length; i++) {
                        StateMachine.itemSlots[i] = 0;
                    }
                    index = 0;
                    // The loops share one running index: 0..11 get ids 54..65 plus 5120, 12..64
                    // get ids 1..53 plus 2560, and 65..80 get ids 66..81 plus 5120. For example,
                    // slot 12 becomes 1 + 2560 = 2561. The item slot array must hold at least 81
                    // entries.
                    while (index < 12) {
                        StateMachine.itemSlots[index] = 54 + index;
                        StateMachine.itemSlots[index] = StateMachine.itemSlots[index] + 5120;
                        index++;
                    }
                    while (index >= 12 && index <= 64) {
                        StateMachine.itemSlots[index] = index - 11;
                        StateMachine.itemSlots[index] = StateMachine.itemSlots[index] + 2560;
                        index++;
                    }
                    while (index >= 65 && index < 81) {
                        StateMachine.itemSlots[index] = index + 1;
                        StateMachine.itemSlots[index] = StateMachine.itemSlots[index] + 5120;
                        index++;
                    }
                    // Compaction runs after filling so the list is in the order other code expects
                    // before leaving the menu.
                    compactItems();
                    break;
                case 3:
                    StageTrack.enabled = !StageTrack.enabled;
                    break;
                case 4:
                    break;
                case 5:
                    break;
                // The default case returns without resetting cursor or changing state; cases 4 and
                // 5 do nothing but still leave to state 9.
                default:
                    return;
            }
            cursor = 0;
            StateMachine.setState(9);
        } else if (StateMachine.isKeyHeld(131072)) {
            StateMachine.setState(9);
        }
    }

    static void drawAmountPicker(Graphics g2d) {
        g2d.setColor(0);
        g2d.fillRect(0, 0, 240, 320);
        // The empty append turns the int into a String for drawing.
        drawWrappedText(new StringBuffer().append(amount).append("").toString(), g2d, 0, 0, 275,
                        16777215, 4533803, 20, 0, 0, 240, 320);
        if (StateMachine.isKeyHeld(1)) {
            // Up and down wrap amount over the inclusive range 0..sceneCount, using the same
            // post-increment and post-decrement trick as the menus.
            if (amount++ >= StateMachine.sceneCount) {
                amount = 0;
            }
        } else if (StateMachine.isKeyHeld(2)) {
            if (amount-- <= 0) {
                amount = StateMachine.sceneCount;
            }
        } else if (StateMachine.isKeyHeld(4)) {
            // Jumps of 10 wrap early: reaching or passing sceneCount goes to 0, and reaching 0 or
            // below goes to sceneCount, so with sceneCount 25, 20 + 10 gives 0 and 10 - 10 gives
            // 25.
            amount = amount + 10 >= StateMachine.sceneCount ? 0 : amount + 10;
        } else if (StateMachine.isKeyHeld(8)) {
            amount = amount - 10 <= 0 ? StateMachine.sceneCount : amount - 10;
        }
        // Input is checked after the value change in the same call, so one frame can both adjust
        // amount and confirm it.
        if (StateMachine.isKeyHeld(131072)) {
            StateMachine.setState(9);
        } else if (StateMachine.isKeyHeld(1048576)) {
            // cursorIndex is cleared before the action starts, undoing the 1 set by the cheat
            // menu's second entry.
            cursorIndex = 0;
            WorldUtil.startAction(amount, 100, 100, 0);
        }
    }

    /**
     * Draws the equipment panel relative to panelX and panelY; all offsets assume a panel about
     * 190 by 232 pixels.
     */
    private static void drawEquipPanel(Graphics g2d) {
        fillRoundBox(panelX - 2, panelY - 2, panelWidth + 4, panelHeight + 4, -1442840576, g2d);
        fillRoundBox(panelX, panelY, panelWidth, panelHeight, 1157627903, g2d);
        StateMachine.sprites[25].draw(0, 1, panelX + 95, panelY + 5, false, false);
        StateMachine.sprites[25].draw(0, 0, panelX + 95, panelY + 30, false, false);
        g2d.setClip(0, 0, 240, 320);
        g2d.setColor(0);
        g2d.fillRoundRect(panelX + 1, panelY + 49, 188, 100, 10, 10);
        g2d.fillRoundRect(panelX + 1, panelY + 147, 114, 84, 10, 10);
        g2d.fillRoundRect(panelX + 175, panelY + 147, 14, 84, 10, 10);
        g2d.fillRect(panelX + 139, panelY + 149, 41, 82);
        g2d.fillRect(panelX + 50, panelY + 149, 89, 82);
        StateMachine.sprites[25].draw(0, 38, panelX + 95, panelY + 8, false, false);
        StateMachine.sprites[25].draw(0, 24, panelX + 13, panelY + 27, false, false);
        StateMachine.sprites[25].draw(0, 25, panelX + 48, panelY + 28, false, false);
        if (messageTimer == 7) {
            StateMachine.sprites[25].draw(0, 33, panelX + 83, panelY + 30, false, false);
        } else {
            StateMachine.sprites[25].draw(0, 26, panelX + 83, panelY + 30, false, false);
        }
        StateMachine.sprites[25].draw(0, 27, panelX + 118, panelY + 28, false, false);
        StateMachine.sprites[25].draw(0, 28, panelX + 153, panelY + 27, false, false);
        StateMachine.sprites[25].draw(0, 7, 135 + panelX, panelY + 35, false, false);
        StateMachine.sprites[25].draw(0, 7, panelX + 55, panelY + 35, true, false);
        g2d.setClip(0, 0, 240, 320);
        StateMachine.sprites[25].draw(0, 8, panelX + 95, panelY + 25, false, false);
        g2d.setClip(0, 0, 240, 320);
        g2d.setColor(161, 95, 251);
        g2d.fillRoundRect(panelX + 3, panelY + 50, 184, 10, 10, 10);
        g2d.setColor(103, 29, 182);
        g2d.fillRoundRect(panelX + 3, panelY + 138, 184, 10, 10, 10);
        // A vertical gradient over 89 rows fades the three colour channels by different per-row
        // amounts; at i = 88 red is 161 - 44 - 14 = 103, matching the colour used for the bottom
        // cap drawn just above.
        for (int i = 0; i <= 88; i++) {
            g2d.setColor(161 - i / 2 - i / 6, 95 - i / 2 - i / 4, 251 - i / 2 - i / 6 - i / 8);
            g2d.fillRect(panelX + 3, panelY + 55 + i, 184, 1);
        }
        g2d.setClip(0, 0, 240, 320);
        g2d.setColor(39, 75, 110);
        g2d.fillRoundRect(panelX + 3, panelY + 149, 10, 80, 10, 10);
        g2d.fillRoundRect(panelX + 177, panelY + 149, 10, 80, 10, 10);
        // The two gradients mirror each other over 42 columns so the side strips blend into the
        // middle fill colour 43, 141, 169.
        for (int i2 = 0; i2 <= 41; i2++) {
            g2d.setColor(39 + i2 / 10, 75 + i2 / 2 + i2 / 2 + i2 / 3 + i2 / 3 - 2, 110 + i2 / 2 + i2 / 2 + i2 / 2 - 2);
            g2d.fillRect(panelX + 8 + i2, panelY + 149, 1, 80);
            g2d.setColor(43 - i2 / 10, 141 - i2 / 2 - i2 / 2 - i2 / 3 - i2 / 3 + 2, 169 - i2 / 2 - i2 / 2 - i2 / 2 + 2);
            g2d.fillRect(panelX + 139 + i2, panelY + 149, 1, 80);
        }
        g2d.setColor(43, 141, 169);
        g2d.fillRect(panelX + 50, panelY + 149, 89, 80);
        fillRoundBox(panelX + 67, panelY + 73, 55, 55, -1426063361, g2d);
        fillRoundBox(panelX + 70, panelY + 76, 49, 49, -1442840576, g2d);
        StateMachine.sprites[0].draw(0, 10, panelX + 95, panelY + 117, true, false);
        g2d.setClip(0, 0, 240, 320);
        fillRoundBox(panelX + 21, panelY + 53, 29, 29, -1426063361, g2d);
        fillRoundBox(panelX + 21, panelY + 85, 29, 29, -1426063361, g2d);
        fillRoundBox(panelX + 21, panelY + 117, 29, 29, -1426063361, g2d);
        fillRoundBox(panelX + 140, panelY + 53, 29, 29, -1426063361, g2d);
        fillRoundBox(panelX + 140, panelY + 85, 29, 29, -1426063361, g2d);
        fillRoundBox(panelX + 140, panelY + 117, 29, 29, -1426063361, g2d);
        fillRoundBox(panelX + 23, panelY + 55, 25, 25, -2013265920, g2d);
        fillRoundBox(panelX + 23, panelY + 87, 25, 25, -2013265920, g2d);
        fillRoundBox(panelX + 23, panelY + 119, 25, 25, -2013265920, g2d);
        fillRoundBox(panelX + 142, panelY + 55, 25, 25, -2013265920, g2d);
        fillRoundBox(panelX + 142, panelY + 87, 25, 25, -2013265920, g2d);
        fillRoundBox(panelX + 142, panelY + 119, 25, 25, -2013265920, g2d);
        drawTextLines(StateMachine.stringTableA[371], panelX + 82, panelY + 35, 0, 0, 0, g2d);
        drawStatRows(g2d);
        int baseX = panelX;
        int baseY = panelY;
        int left = baseX;
        // Slot 0 is always read directly, while the other five read through the equipSlotA..E
        // indexes, which must lie inside equippedIds.
        if (equippedIds[0] != 0) {
            StateMachine.sprites[23].draw(0, equippedIds[0], left + 34, baseY + 80, false, false);
        }
        if (equippedIds[equipSlotA] != 0) {
            StateMachine.sprites[23].draw(0, equippedIds[equipSlotA], left + 153, baseY + 80, false, false);
        }
        if (equippedIds[equipSlotB] != 0) {
            StateMachine.sprites[23].draw(0, equippedIds[equipSlotB], left + 34, baseY + 112, false, false);
        }
        if (equippedIds[equipSlotC] != 0) {
            StateMachine.sprites[23].draw(0, equippedIds[equipSlotC], left + 153, baseY + 112, false, false);
        }
        if (equippedIds[equipSlotD] != 0) {
            StateMachine.sprites[23].draw(0, equippedIds[equipSlotD], left + 34, baseY + 144, false, false);
        }
        if (equippedIds[equipSlotE] != 0) {
            StateMachine.sprites[23].draw(0, equippedIds[equipSlotE], left + 153, baseY + 144, false, false);
        }
        // The slot cursor is drawn only while messageTimer is 2; the cases place it on the same 2
        // by 3 grid of boxes drawn above.
        if (messageTimer == 2) {
            g2d.setClip(0, 0, 240, 320);
            int cursorX = panelX;
            int cursorY = panelY;
            final int cursorLeft = cursorX;
            switch (equipSlot) {
                case 0:
                    StateMachine.sprites[25].draw(0, 9, cursorLeft + 20, cursorY + 52, false, false);
                    return;
                case 1:
                    StateMachine.sprites[25].draw(0, 9, cursorLeft + 139, cursorY + 52, false, false);
                    return;
                case 2:
                    StateMachine.sprites[25].draw(0, 9, cursorLeft + 20, cursorY + 84, false, false);
                    return;
                case 3:
                    StateMachine.sprites[25].draw(0, 9, cursorLeft + 139, cursorY + 84, false, false);
                    return;
                case 4:
                    StateMachine.sprites[25].draw(0, 9, cursorLeft + 20, cursorY + 116, false, false);
                    return;
                case 5:
                    StateMachine.sprites[25].draw(0, 9, cursorLeft + 139, cursorY + 116, false, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each row shows a counter and, if its pending delta is non-zero, an up or down marker with
     * the absolute delta in a different colour. Counter and delta indexes do not follow row order,
     * so row positions and array indexes must be changed together.
     */
    private static void drawStatRows(Graphics g) {
        drawTextLines(StateMachine.stringTableA[361], panelX + 4, 204 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.counters[0], 67, panelX + 68, 207 + panelY - 51, 72, g);
        if (pendingDelta[2] != 0) {
            if (pendingDelta[2] > 0) {
                StateMachine.sprites[25].draw(0, 48, panelX + 70, panelY + 152, false, false);
                drawNumber(absValue(pendingDelta[2]), 54, panelX + 102, 207 + panelY - 51, 72, g);
            } else {
                StateMachine.sprites[25].draw(0, 47, panelX + 70, panelY + 154, false, false);
                drawNumber(absValue(pendingDelta[2]), 83, panelX + 102, 207 + panelY - 51, 72, g);
            }
        }
        drawTextLines(StateMachine.stringTableA[362], panelX + 4, 219 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.counters[1], 67, panelX + 68, 222 + panelY - 51, 72, g);
        if (pendingDelta[3] != 0) {
            if (pendingDelta[3] > 0) {
                StateMachine.sprites[25].draw(0, 48, panelX + 70, panelY + 152 + 15, false, false);
                drawNumber(absValue(pendingDelta[3]), 54, panelX + 102, 222 + panelY - 51, 72, g);
            } else {
                StateMachine.sprites[25].draw(0, 47, panelX + 70, panelY + 154 + 15, false, false);
                drawNumber(absValue(pendingDelta[3]), 83, panelX + 102, 222 + panelY - 51, 72, g);
            }
        }
        drawTextLines(StateMachine.stringTableA[363], panelX + 4, 234 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.counters[2], 67, panelX + 68, 237 + panelY - 51, 72, g);
        drawTextLines(StateMachine.stringTableA[364], panelX + 4, 249 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.counters[3], 67, panelX + 68, 252 + panelY - 51, 72, g);
        drawTextLines(StateMachine.stringTableA[365], panelX + 4, 264 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.counters[4], 67, panelX + 68, 267 + panelY - 51, 72, g);
        if (pendingDelta[5] != 0) {
            if (pendingDelta[5] > 0) {
                StateMachine.sprites[25].draw(0, 48, panelX + 70, panelY + 152 + 60, false, false);
                drawNumber(absValue(pendingDelta[5]), 54, panelX + 102, 267 + panelY - 51, 72, g);
            } else {
                StateMachine.sprites[25].draw(0, 47, panelX + 70, panelY + 154 + 60, false, false);
                drawNumber(absValue(pendingDelta[5]), 83, panelX + 102, 267 + panelY - 51, 72, g);
            }
        }
        drawTextLines(StateMachine.stringTableA[366], panelX + 102, 204 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.counters[6], 67, panelX + 151, 207 + panelY - 51, 72, g);
        if (pendingDelta[6] != 0) {
            if (pendingDelta[6] > 0) {
                StateMachine.sprites[25].draw(0, 48, panelX + 151, panelY + 152, false, false);
                drawNumber(absValue(pendingDelta[6]), 54, panelX + 186, 207 + panelY - 51, 72, g);
            } else {
                StateMachine.sprites[25].draw(0, 47, panelX + 151, panelY + 154, false, false);
                drawNumber(absValue(pendingDelta[6]), 83, panelX + 186, 207 + panelY - 51, 72, g);
            }
        }
        drawTextLines(StateMachine.stringTableA[367], panelX + 102, 219 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.counters[9], 67, panelX + 151, 222 + panelY - 51, 72, g);
        if (pendingDelta[7] != 0) {
            if (pendingDelta[7] > 0) {
                StateMachine.sprites[25].draw(0, 48, panelX + 151, panelY + 152 + 15, false, false);
                drawNumber(absValue(pendingDelta[7]), 54, panelX + 186, 222 + panelY - 51, 72, g);
            } else {
                StateMachine.sprites[25].draw(0, 47, panelX + 151, panelY + 154 + 15, false, false);
                drawNumber(absValue(pendingDelta[7]), 83, panelX + 186, 222 + panelY - 51, 72, g);
            }
        }
        drawTextLines(StateMachine.stringTableA[368], panelX + 102, 234 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.counters[8], 67, panelX + 151, 237 + panelY - 51, 72, g);
        if (pendingDelta[8] != 0) {
            if (pendingDelta[8] > 0) {
                StateMachine.sprites[25].draw(0, 48, panelX + 151, panelY + 152 + 30, false, false);
                drawNumber(absValue(pendingDelta[8]), 54, panelX + 186, 237 + panelY - 51, 72, g);
            } else {
                StateMachine.sprites[25].draw(0, 47, panelX + 151, panelY + 154 + 30, false, false);
                drawNumber(absValue(pendingDelta[8]), 83, panelX + 186, 237 + panelY - 51, 72, g);
            }
        }
        drawTextLines(StateMachine.stringTableA[369], panelX + 102, 249 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.counters[7], 67, panelX + 151, 252 + panelY - 51, 72, g);
        if (pendingDelta[9] != 0) {
            if (pendingDelta[9] > 0) {
                StateMachine.sprites[25].draw(0, 48, panelX + 151, panelY + 152 + 45, false, false);
                drawNumber(absValue(pendingDelta[9]), 54, panelX + 186, 252 + panelY - 51, 72, g);
            } else {
                StateMachine.sprites[25].draw(0, 47, panelX + 151, panelY + 154 + 45, false, false);
                drawNumber(absValue(pendingDelta[9]), 83, panelX + 186, 252 + panelY - 51, 72, g);
            }
        }
        drawTextLines(StateMachine.stringTableA[370], panelX + 102, 264 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.counters[5], 67, panelX + 151, 267 + panelY - 51, 72, g);
        if (pendingDelta[4] != 0) {
            if (pendingDelta[4] > 0) {
                StateMachine.sprites[25].draw(0, 48, panelX + 151, panelY + 152 + 60, false, false);
                drawNumber(absValue(pendingDelta[4]), 54, panelX + 186, 267 + panelY - 51, 72, g);
                // Returning here ends the method early; any row added after this block would be
                // skipped whenever this delta is positive.
                return;
            }
            StateMachine.sprites[25].draw(0, 47, panelX + 151, panelY + 154 + 60, false, false);
            drawNumber(absValue(pendingDelta[4]), 83, panelX + 186, 267 + panelY - 51, 72, g);
        }
    }

    // Branch-free absolute value: multiplies by -1 when the sign bit is set.
    private static int absValue(int value) {
        // For value >= 0 the shifted sign bit is 0, so the factor is 1; for value < 0 it is 1, so
        // the factor is 1 - 2 = -1. Example: -7 * -1 = 7. Integer.MIN_VALUE stays negative because
        // its negation overflows back to itself.
        return value * (1 - (value >>> 31 << 1));
    }
}

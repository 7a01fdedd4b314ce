import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Equipment handling and the related menu dialogs.
 */
public final class MenuScreen implements GameConstants {
	public static int selectedIndex = 0;
	public static int cursorPos = 0;
    public static boolean active;
    public static int score;
    static int currentScreen;
    static int scoreValue;
    static int lastKey;
    static int hoverSlot = -1;
    static int selectedSlot = -1;
    public static Image backdrop;
    private static byte messageCode;
    private static int messageTimer;
    static int cursorIndex;
    private static int equipSlotA;
    private static int equipSlotB;
    private static int equipSlotC;
    private static int equipSlotD;
    private static int equipSlotE;
    static int[] equippedIds;
    static int totalCost2;
    static int cursorRow;
    static int animPhase;
    private static int costColumn;
    static int[] colorCodes;
    static int[] barCaps;
    private static int[] pendingDelta;
    private static int[] oldDelta;
    private static int[] newDelta;
    private static boolean confirmPending;
    static boolean inTransition;
    static int layoutMode;
    private static int returnScreen;
    private static int mode;
    private static int savedScreenB;
    private static int panelY;
    static int[] barLengths;
    public static int bannerX;
    public static int bannerY;

    // Items occupy 12-int rows in indexTable; the first 10 entries of a row are stat bonuses.
    private static void equipItem(int itemId) {
        if(itemId <= 9 && equippedIds[equipSlotA] == 0) {
            // Items out of stock (shifted count 0 or less) are refused silently, with no message.
            if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                return;
            }

            // The item's requirement sits in column 11 of its row; if Actor.stepSize is below it,
            // message 11 is shown and nothing changes.
            if(Actor.stepSize < MainGameCanvas.indexTable[((itemId - 1) * 12)+11]) {
                messageTimer = 11;
                messageCode = 11;
                return;
            }

            // The ten bonuses are added to barCaps once on equip; unequipSlot subtracts the same
            // row, so both must read the same itemId to keep barCaps balanced.
            for(int i = 0; i < 10; ++i) {
                barCaps[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
            }

            // Column costColumn of the row is kept in colorCodes; index 0 belongs to slot A, 1 to
            // slot 0 and 2 to slot B, while slots C, D and E record none.
            colorCodes[0] = MainGameCanvas.indexTable[((itemId - 1) * 12)+costColumn];
            equippedIds[equipSlotA] = itemId;
            calcPositions();
            messageTimer = 1;
            messageCode = 1;
        } else if(itemId >= 10 && itemId <= 22 && equippedIds[equipSlotB] == 0) {
            if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                return;
            }

            if(Actor.stepSize < MainGameCanvas.indexTable[((itemId - 1) * 12)+11]) {
                messageTimer = 11;
                messageCode = 11;
                return;
            }

            for(int i = 0; i < 10; ++i) {
                barCaps[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
            }

            colorCodes[2] = MainGameCanvas.indexTable[((itemId - 1) * 12)+costColumn];
            equippedIds[equipSlotB] = itemId;
            calcPositions();
            messageTimer = 1;
            messageCode = 1;
        } else if(itemId >= 23 && itemId <= 33 && equippedIds[equipSlotC] == 0) {
            if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                return;
            }

            if(Actor.stepSize < MainGameCanvas.indexTable[((itemId - 1) * 12)+11]) {
                messageTimer = 11;
                messageCode = 11;
                return;
            }

            for(int i = 0; i < 10; ++i) {
                barCaps[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
            }

            equippedIds[equipSlotC] = itemId;
            calcPositions();
            messageTimer = 1;
            messageCode = 1;
        } else if(itemId < 34 || itemId > 38 || equippedIds[equipSlotD] != 0 && equippedIds[equipSlotE] != 0) {
            if(itemId >= 39 && itemId <= 53 && equippedIds[0] == 0) {
                if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                    return;
                }

                if(Actor.stepSize < MainGameCanvas.indexTable[((itemId - 1) * 12)+11]) {
                    messageTimer = 11;
                    messageCode = 11;
                    return;
                }

                for(int i = 0; i < 10; ++i) {
                    barCaps[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                }

                colorCodes[1] = MainGameCanvas.indexTable[((itemId - 1) * 12)+costColumn];
                equippedIds[0] = itemId;
                calcPositions();
                messageTimer = 1;
                messageCode = 1;
            }
        } else {
            if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                return;
            }

            if(Actor.stepSize < MainGameCanvas.indexTable[((itemId - 1) * 12)+11]) {
                messageTimer = 11;
                messageCode = 11;
                return;
            }

            // An item already worn in one of these two slots is only added again with at least 3 in stock.
            if(equippedIds[equipSlotD] == itemId || equippedIds[equipSlotE] == itemId) {
                // The stock count is the high part of an itemSlots entry, so the stock shifted
                // right by 8 must reach 3 before a second copy is added.
                if((MainGameCanvas.itemSlots[itemId + 11]>>8) < 3) {
                    return;
                }
            }

            // Slot D is filled first and slot E only when D is occupied; with both full nothing is
            // added, yet the success message below is still set.
            if(equippedIds[equipSlotD] == 0) {
                for(int i = 0; i < 10; ++i) {
                    barCaps[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                }

                equippedIds[equipSlotD] = itemId;
                calcPositions();
            } else if(equippedIds[equipSlotE] == 0) {
                for(int i = 0; i < 10; ++i) {
                    barCaps[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                }

                equippedIds[equipSlotE] = itemId;
                calcPositions();
            }

            messageTimer = 1;
            messageCode = 1;
        }
    }

    /**
     * Returns false, usually after setting message 11, when the item cannot be worn; ids outside
     * 1..53 reach the final return and pass.
     */
    private static boolean canEquip(int itemId) {
        if(itemId <= 9 && itemId > 0) {
            if(Actor.stepSize < MainGameCanvas.indexTable[((itemId - 1) * 12)+11]) {
                messageTimer = 11;
                messageCode = 11;
                return false;
            }
        } else if(itemId >= 10 && itemId <= 22) {
            if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                return false;
            }

            if(Actor.stepSize < MainGameCanvas.indexTable[((itemId - 1) * 12)+11]) {
                messageTimer = 11;
                messageCode = 11;
                return false;
            }
        } else if(itemId >= 23 && itemId <= 33) {
            if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                return false;
            }

            if(Actor.stepSize < MainGameCanvas.indexTable[((itemId - 1) * 12)+11]) {
                messageTimer = 11;
                messageCode = 11;
                return false;
            }
        } else if(itemId >= 34 && itemId <= 38) {
            if(equippedIds[equipSlotD] != itemId && equippedIds[equipSlotE] != itemId) {
                if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                    return false;
                }

                if(Actor.stepSize < MainGameCanvas.indexTable[((itemId - 1) * 12)+11]) {
                    messageTimer = 11;
                    messageCode = 11;
                    return false;
                }
            } else {
                // If the same item fills both shared slots it is reported as wearable; with only
                // one copy worn, a stock above 2 is refused here.
                if(equippedIds[equipSlotD] == itemId && equippedIds[equipSlotE] == itemId) {
                    return true;
                }
                if((MainGameCanvas.itemSlots[itemId + 11]>>8) > 2) {
                    return false;
                }
            }
        } else if(itemId >= 39 && itemId <= 53) {
            if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                return false;
            }

            if(Actor.stepSize < MainGameCanvas.indexTable[((itemId - 1) * 12)+11]) {
                messageTimer = 11;
                messageCode = 11;
                return false;
            }
        }

        return true;
    }

    private static void paintConfirm(Graphics g) {
        // The confirm box is placed at fixed coordinates, but its text follows panelY, so moving
        // panelY shifts only the text.
        g.setClip(0, 0, 240, 240);
        fillRoundBox(48, 128, 144, 54, -1426063361, g);
        fillRoundBox(50, 130, 140, 50, -1442840576, g);
        drawWrappedText(MainGameCanvas.stringTableA[441], g, 120, panelY + 100, 140, 65535, 4533803, 65, 0, 0, 240, 320);
    }

    /**
     * Accumulates the item's bonuses into pendingDelta without clearing it, so callers reset it
     * with clearDelta first; id 0 and out-of-stock items add nothing.
     */
    private static void addDelta(int itemId) {
        if(itemId != 0) {
            int i;
            if(itemId <= 9 && itemId >= 0) {
                if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                    return;
                }

                for(i = 0; i < 10; ++i) {
                    pendingDelta[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                }
            } else if(itemId >= 10 && itemId <= 22) {
                if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                    return;
                }

                for(i = 0; i < 10; ++i) {
                    pendingDelta[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                }
            } else if(itemId >= 23 && itemId <= 33) {
                if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                    return;
                }

                for(i = 0; i < 10; ++i) {
                    pendingDelta[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                }
            } else if(itemId >= 34 && itemId <= 38) {
                if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                    return;
                }

                if(equippedIds[equipSlotD] == 0) {
                    for(i = 0; i < 10; ++i) {
                        pendingDelta[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                    }
                } else {
                    for(i = 0; i < 10; ++i) {
                        pendingDelta[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                    }
                }
            } else if(itemId >= 39 && itemId <= 53) {
                if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                    return;
                }

                for(i = 0; i < 10; ++i) {
                    pendingDelta[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                }
            }

        }
    }

    private static void refreshDelta(int itemId) {
        int i;
        // When the group's slot already holds a different item, the preview is the difference
        // between the two stat rows; otherwise the new item's row is added on top of whatever
        // pendingDelta holds.
        switch(slotGroupFor(itemId)) {
            case 0:
                if(equippedIds[0] != 0 && equippedIds[0] != itemId) {
                    for(i = 0; i < 10; ++i) {
                        oldDelta[i] = MainGameCanvas.indexTable[((equippedIds[0] - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        newDelta[i] = MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        // Example: if the worn item gives 5 in a stat and the candidate gives 8,
                        // this entry becomes 3; a weaker candidate gives a negative entry.
                        pendingDelta[i] = newDelta[i] - oldDelta[i];
                    }

                    return;
                }

                addDelta(itemId);
                break;
            case 1:
                if(equippedIds[equipSlotA] != 0 && equippedIds[equipSlotA] != itemId) {
                    for(i = 0; i < 10; ++i) {
                        oldDelta[i] = MainGameCanvas.indexTable[((equippedIds[equipSlotA] - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        newDelta[i] = MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        pendingDelta[i] = newDelta[i] - oldDelta[i];
                    }

                    return;
                }

                addDelta(itemId);
                break;
            case 2:
                if(equippedIds[equipSlotB] != 0 && equippedIds[equipSlotB] != itemId) {
                    for(i = 0; i < 10; ++i) {
                        oldDelta[i] = MainGameCanvas.indexTable[((equippedIds[equipSlotB] - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        newDelta[i] = MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        pendingDelta[i] = newDelta[i] - oldDelta[i];
                    }

                    return;
                }

                addDelta(itemId);
                break;
            case 3:
                if(equippedIds[equipSlotC] != 0 && equippedIds[equipSlotC] != itemId) {
                    for(i = 0; i < 10; ++i) {
                        oldDelta[i] = MainGameCanvas.indexTable[((equippedIds[equipSlotC] - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        newDelta[i] = MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        pendingDelta[i] = newDelta[i] - oldDelta[i];
                    }

                    return;
                }

                addDelta(itemId);
                break;
            case 4:
                if(equippedIds[equipSlotD] != 0 && equippedIds[equipSlotD] != itemId) {
                    for(i = 0; i < 10; ++i) {
                        oldDelta[i] = MainGameCanvas.indexTable[((equippedIds[equipSlotD] - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        newDelta[i] = MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        pendingDelta[i] = newDelta[i] - oldDelta[i];
                    }

                    return;
                }

                addDelta(itemId);
                break;
            case 5:
                if(equippedIds[equipSlotE] != 0 && equippedIds[equipSlotE] != itemId) {
                    for(i = 0; i < 10; ++i) {
                        oldDelta[i] = MainGameCanvas.indexTable[((equippedIds[equipSlotE] - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        newDelta[i] = MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        pendingDelta[i] = newDelta[i] - oldDelta[i];
                    }

                    return;
                }

                addDelta(itemId);
        }

    }

    private static void clearDelta() {
        for(int i = 0; i < pendingDelta.length; ++i) {
            pendingDelta[i] = 0;
        }

    }

    /**
     * Equips without any stock or requirement check, unlike equipItem; any id of 39 or more goes
     * to slot 0, and id 0 matches no branch.
     */
    public static void equipSlot(int itemId) {
        int i;
        if(itemId <= 9 && itemId != 0) {
            for(i = 0; i < 10; ++i) {
                barCaps[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
            }

            colorCodes[0] = MainGameCanvas.indexTable[((itemId - 1) * 12)+costColumn];
            equippedIds[equipSlotA] = itemId;
            calcPositions();
        } else if(itemId >= 10 && itemId < 23) {
            for(i = 0; i < 10; ++i) {
                barCaps[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
            }

            colorCodes[2] = MainGameCanvas.indexTable[((itemId - 1) * 12)+costColumn];
            equippedIds[equipSlotB] = itemId;
            calcPositions();
        } else if(itemId >= 23 && itemId < 34) {
            for(i = 0; i < 10; ++i) {
                barCaps[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
            }

            equippedIds[equipSlotC] = itemId;
            calcPositions();
        } else if(itemId >= 34 && itemId < 39) {
            if(equippedIds[equipSlotD] == itemId || equippedIds[equipSlotE] == itemId) {
                // The duplicate threshold here is 2, one less than the 3 used by equipItem.
                if((MainGameCanvas.itemSlots[itemId + 11]>>8) < 2) {
                    return;
                }
            }

            if(equippedIds[equipSlotD] == 0) {
                for(i = 0; i < 10; ++i) {
                    barCaps[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                }

                equippedIds[equipSlotD] = itemId;
                calcPositions();
            } else if(equippedIds[equipSlotE] == 0) {
                for(i = 0; i < 10; ++i) {
                    barCaps[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                }

                equippedIds[equipSlotE] = itemId;
                calcPositions();
            }
        } else if(itemId >= 39) {
            for(i = 0; i < 10; ++i) {
                barCaps[i] += MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
            }

            colorCodes[1] = MainGameCanvas.indexTable[((itemId - 1) * 12)+costColumn];
            equippedIds[0] = itemId;
            calcPositions();
        }

    }

    /**
     * Finds which slot holds itemId and removes its bonuses; the slots are tested in order A, B,
     * C, then 0 unless D or E hold the item, then D and E.
     */
    private static void unequipSlot(int itemId) {
        int i;
        if(equippedIds[equipSlotA] == itemId && equippedIds[equipSlotA] != 0) {
            for(i = 0; i < 10; ++i) {
                barCaps[i] -= MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
            }

            equippedIds[equipSlotA] = 0;
            // Unequipping slot A sets its colour code to 1, while slots B and 0 reset to 0.
            colorCodes[0] = 1;
            calcPositions();
        } else if(equippedIds[equipSlotB] == itemId && equippedIds[equipSlotB] != 0) {
            for(i = 0; i < 10; ++i) {
                barCaps[i] -= MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
            }

            equippedIds[equipSlotB] = 0;
            colorCodes[2] = 0;
            calcPositions();
        } else if(equippedIds[equipSlotC] == itemId && equippedIds[equipSlotC] != 0) {
            for(i = 0; i < 10; ++i) {
                barCaps[i] -= MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
            }

            equippedIds[equipSlotC] = 0;
            calcPositions();
        } else if(equippedIds[equipSlotD] != itemId && equippedIds[equipSlotE] != itemId) {
            if(equippedIds[0] == itemId && equippedIds[0] != 0) {
                for(i = 0; i < 10; ++i) {
                    barCaps[i] -= MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
                }

                equippedIds[0] = 0;
                colorCodes[1] = 0;
                calcPositions();
            }
        } else if(equippedIds[equipSlotD] == itemId && equippedIds[equipSlotD] != 0) {
            for(i = 0; i < 10; ++i) {
                barCaps[i] -= MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
            }

            equippedIds[equipSlotD] = 0;
            calcPositions();
        } else if(equippedIds[equipSlotE] == itemId && equippedIds[equipSlotE] != 0) {
            for(i = 0; i < 10; ++i) {
                barCaps[i] -= MainGameCanvas.indexTable[((itemId - 1) * 12)+i];
            }

            equippedIds[equipSlotE] = 0;
            calcPositions();
        }

    }

    private static int slotGroupFor(int itemId) {
        // Item ids map to groups by range: 1..9, 10..22, 23..33, 34..38 and 39..53; anything else,
        // including 0, yields -1, which matches no case in refreshDelta.
        return itemId <= 9 && itemId > 0 ? equipSlotA : (itemId <= 22 && itemId >= 10 ? equipSlotB : (itemId <= 33 && itemId >= 23 ? equipSlotC : (itemId <= 38 && itemId >= 34 ? (equipSlotD != 0 && equippedIds[equipSlotD] != itemId ? equipSlotE : equipSlotD) : (itemId <= 53 && itemId >= 39 ? 0 : -1))));
    }

    private static void paintSkillInfo(Graphics g) {
        g.setClip(0, 0, 240, 320);
        fillRoundBox(40, 110, 160, 85, 1157627903, g);
        fillRoundBox(42, 112, 156, 81, -1442840576, g);
        MainGameCanvas.sprites[25].draw(0, 4, 120, 142, false, false);
        drawWrappedText(MainGameCanvas.stringTableA[405], g, 120, 157, 190, 65535, 4533803, 65, 0, 0, 240, 320);
        paintFooter(g);
    }

    static void openShop() {
        MainGameCanvas.setState(26);
    }

    static void paintSellPrompt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        fillRoundBox(40, 110, 160, 105, -1442840576, g);
        fillRoundBox(42, 112, 156, 101, 1157627903, g);
        if(confirmPending) {
            drawWrappedText(MainGameCanvas.stringTableA[439], g, 120, 141, 150, 65535, 4533803, 65, 0, 0, 240, 320);
            if(MainGameCanvas.isKeyHeld(1114112)) {
                // Confirming costs 50 from totalCost2 and returns to the previous state; with less
                // than 50 the prompt falls back to the unconfirmed text.
                if(totalCost2 >= 50) {
                    totalCost2 -= 50;
                    syncPositions();
                    MainGameCanvas.setState(MainGameCanvas.previousState);
                } else {
                    confirmPending = false;
                }
            } else if(MainGameCanvas.isKeyHeld(131072)) {
                MainGameCanvas.setState(MainGameCanvas.previousState);
            }
        } else {
            drawWrappedText(MainGameCanvas.stringTableA[440], g, 120, 150, 150, 65535, 4533803, 65, 0, 0, 240, 320);
            if(MainGameCanvas.anyKeyAction()) {
                // The flag is set before leaving, so the next time this prompt opens it shows the
                // confirm text.
                confirmPending = true;
                MainGameCanvas.setState(MainGameCanvas.previousState);
            }
        }

    }

    /**
     * Stores the screen to return to and resets the cursor to the first option before switching to
     * state 19.
     */
    static void openSubScreen(int id) {
        layoutMode = 0;
        returnScreen = id;
        inTransition = true;
        MainGameCanvas.setState(19);
    }

    static void paintMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);
        fillRoundBox(48, 118, 144, 84, -1442840576, g);
        fillRoundBox(50, 120, 140, 80, 1157627903, g);
        drawTextLines(MainGameCanvas.stringTableA[414], 107, 125, 0, 0, 0, g);
        g.setClip(0, 0, 240, 320);
        MainGameCanvas.sprites[25].draw(0, 4, 120, 147 + layoutMode * 25, false, false);
        drawWrappedText(MainGameCanvas.stringTableA[423], g, 120, 149, 240, 0, 16777215, 17, 0, 0, 240, 320);
        drawWrappedText(MainGameCanvas.stringTableA[424], g, 120, 174, 240, 0, 16777215, 17, 0, 0, 240, 320);
        // The cursor toggles between the two options, wrapping at either end.
        if(MainGameCanvas.isKeyHeld(5)) {
            // Java evaluates the right side before assigning, so at 0 the result is 1 and at 1 the
            // post-decrement value 0 is stored; layoutMode stays in the range 0..1.
            layoutMode = layoutMode-- <= 0 ? 1 : layoutMode--;
        } else if(MainGameCanvas.isKeyHeld(10)) {
            // At 0 the first post-increment leaves 1 and the second returns 1 before incrementing,
            // so 1 is stored; at 1 the test is true and 0 is stored, so the two options alternate.
            layoutMode = layoutMode++ > 0 ? 0 : layoutMode++;
        } else if(MainGameCanvas.isKeyHeld(1114112)) {
            inTransition = false;
            int target = returnScreen;
            switch(layoutMode) {
                case 0:
                    // The first option records the target screen in both mode and savedScreenB;
                    // the second calls compactItems instead and leaves both unchanged.
                    mode = target;
                    savedScreenB = target;
                    break;
                case 1:
                    compactItems();
            }
        } else if(MainGameCanvas.isKeyHeld(131072)) {
            MainGameCanvas.setState(MainGameCanvas.previousState);
        }
    }

}

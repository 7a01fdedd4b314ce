import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements GameConstants {

    static int[] equippedIds;

    private static int listMode;

    private static int listCursor;

    public static int selectedIndex = 0;

    public static boolean active;

    static int hoverSlot = -1;

    static int selectedSlot = -1;

    static int scoreValue;

    public static int score;

    private static boolean detailShown;

    public static Image backdrop;

    static int lastKey;

    private static int detailY1;

    static int totalCost2;

    private static int panelY;

    private static int panelHeight;

    private static int pageIndex;

    static int panelX2;

    private static int cursor2;

    static int[] layoutRows;

    static int index;

    public static int bannerX;

    public static int bannerFrame;

    public static int bannerY;

    private static int cursorOffset;

    static int animState;

    static int panelY2;

    private static int listOffset;

    private static int panelX;

    private static int panelWidth;

    private static int detailY;

    private static byte messageCode;

    private static int messageTimer;

    private static int cursorRow;

    private static boolean boughtA;

    private static boolean boughtB;

    private static boolean boughtC;

    private static int[] barLimits;

    private static int equipSlotC;

    private static int equipSlot;

    private static int equipSlotD;

    static int[] barValues;

    private static int equipSlotB;

    private static int equipSlotA;

    private static int[] cellData;

    static int panelX1;

    private static int equipSlotE;

    /**
     * Draws the page picked by messageCode, then reads keys for the input state in messageTimer.
     * The two are separate: state 7 moves messageCode between pages while the page input state
     * stays 7, and popups such as state 10 draw over the page because they are handled after it.
     */
    public static void paint(Graphics g) {
        g.setClip(0,0,240,320);
        // draw the panel of the active menu page
        switch(messageCode) {
            case 0:
                fillRoundBox(panelX-2,panelY-2,panelWidth+4,panelHeight+4,0xAA000000,g);
                fillRoundBox(panelX,panelY,panelWidth,panelHeight,0x44FFFFFF,g);


                g.setColor(0);
                int y = panelY+48+8;
                g.fillRoundRect(panelX+3,y,66,14,10,10);
                y = panelY+112+8;
                g.fillRoundRect(panelX+3,y,66,14,10,10);
                y = panelY+55+8;
                g.fillRect(panelX+3,y,66,64);
                y = panelY+48+8;
                g.fillRoundRect(panelX+68,y,119,14,10,10);
                y = panelY+112+8;
                g.fillRoundRect(panelX+68,y,119,14,10,10);
                y = panelY+55+8;
                g.fillRect(panelX+68,y,119,64);


                y = panelY+123+20;
                g.fillRoundRect(panelX+3,y,14,84,10,10);
                y = panelY+123+20;
                g.fillRoundRect(panelX+168,y,19,84,10,10);

                y = panelY+123+20;
                g.fillRect(panelX+10,y,41,84);
                y = panelY+123+20;
                g.fillRect(panelX+137,y,41,84);
                y = panelY+123+20;
                g.fillRect(panelX+50,y,89,84);


                MainGameCanvas.sprites[25].draw(0,1,panelX+95,panelY+5,false,false);
                MainGameCanvas.sprites[25].draw(0,0,panelX+95,panelY+30,false,false);
                MainGameCanvas.sprites[25].draw(0,38,panelX+95,panelY+8,false,false);
                MainGameCanvas.sprites[25].draw(0,27,panelX+13,panelY+27,false,false);
                MainGameCanvas.sprites[25].draw(0,28,panelX+48,panelY+28,false,false);
                MainGameCanvas.sprites[25].draw(0,31,panelX+83,panelY+30,false,false);
                MainGameCanvas.sprites[25].draw(0,25,panelX+118,panelY+28,false,false);
                MainGameCanvas.sprites[25].draw(0,26,panelX+153,panelY+27,false,false);
                MainGameCanvas.sprites[25].draw(0,7,135+panelX,panelY+35,false,false);
                MainGameCanvas.sprites[25].draw(0,7,panelX+55,panelY+35,true,false);
                g.setClip(0,0,240,320);
                g.setColor(161,95,251);
                y = panelY+50+8;
                g.fillRoundRect(panelX+5,y,62,10,10,10);
                g.setColor(119,47,201);
                y = panelY+114+8;
                g.fillRoundRect(panelX+5,y,62,10,10,10);

                // The gradient runs over 65 rows, from (161,95,251) at i = 0 to (119,47,201) at i
                // = 64. Those end colours match the top cap (line 149) and bottom cap (line 152),
                // so the body blends into both rounded ends.
                for(int i = 0; i <= 64; i++) {
                    g.setColor((161-i/2-i/6),(95-i/2-i/4),((251-i/2-i/6)-i/8));
                    y = panelY+55+i+8;
                    g.fillRect(panelX+5,y,62,1);
                }
                g.setColor(161,95,251);
                y = panelY+50+8;
                g.fillRoundRect(panelX+70,y,115,10,10,10);
                g.setColor(119,47,201);
                y = panelY+114+8;
                g.fillRoundRect(panelX+70,y,115,10,10,10);
                for(int i = 0; i <= 64; i++) {
                    g.setColor((161-i/2-i/6),(95-i/2-i/4),((251-i/2-i/6)-i/8));
                    y = panelY+55+i+8;
                    g.fillRect(panelX+70,y,115,1);
                }
                MainGameCanvas.sprites[25].draw(0,8,panelX+95,panelY+25,false,false);
                g.setClip(0,0,240,320);

                g.setColor(39,75,110);
                y = panelY+125+20;
                g.fillRoundRect(panelX+5,y,10,80,10,10);
                y = panelY+125+20;
                g.fillRoundRect(panelX+170,y,15,80,10,10);



                // The left strip ramps from (39,73,108) up to (43,139,168) at i = 41. The right
                // strip ramps down from (43,143,171) to (39,77,112). Both meet the flat centre
                // colour (43,141,169) used at line 191, so the three fills read as one lit
                // surface.
                for(int i = 0; i <= 41; i++) {
                    g.setColor((39+i/10),((75+i/2+i/2+i/3+i/3)-2),((110+i/2+i/2+i/2)-2));
                    int x = panelX+10+i;
                    g.fillRect(x,panelY+125+20,1,80);
                    g.setColor((43-i/10),((141-i/2-i/2-i/3-i/3)+2),((169-i/2-i/2-i/2)+2));
                    int x2 = panelX+137+i;
                    g.fillRect(x2,panelY+125+20,1,80);
                }
                g.setColor(43,141,169);
                g.fillRect(panelX+50,panelY+125+20,89,80);
                fillRoundBox(panelX+8,panelY+53+8,55,55,0xAAFFFFFF,g);
                fillRoundBox(panelX+11,panelY+56+8,49,49,0xAA000000,g);
                MainGameCanvas.sprites[0].draw(0,10,panelX+36,panelY+97+8,true,false);
                drawTextLines(MainGameCanvas.stringTableA[373],panelX+82,panelY+35,0,0,0,g);
                drawNumber(Actor.stepSize,67,panelX+58,panelY+120,72,g);
                drawTextLines(MainGameCanvas.stringTableA[388],panelX+8,panelY+117,0,0,0,g);
                y = panelY+72;
                drawTextLines(MainGameCanvas.stringTableA[386],panelX+75,y,0,0,0,g);
                y = panelY+92;
                drawTextLines(MainGameCanvas.stringTableA[387],panelX+75,y,0,0,0,g);
                y = panelY+112;
                drawTextLines(MainGameCanvas.stringTableA[391],panelX+75,y,0,0,0,g);
                y = panelY+149;
                drawTextLines(MainGameCanvas.stringTableA[361],panelX+8,y,0,0,0,g);
                y = panelY+152;
                drawNumber(Actor.counters[0],67,panelX+100,y,72,g);
                y = panelY+164;
                drawTextLines(MainGameCanvas.stringTableA[362],panelX+8,y,0,0,0,g);
                y = panelY+167;
                drawNumber(Actor.counters[1],67,panelX+100,y,72,g);
                y = panelY+179;
                drawTextLines(MainGameCanvas.stringTableA[363],panelX+8,y,0,0,0,g);
                y = panelY+182;
                drawNumber(Actor.counters[2],67,panelX+100,y,72,g);
                y = panelY+194;
                drawTextLines(MainGameCanvas.stringTableA[364],panelX+8,y,0,0,0,g);
                y = panelY+197;
                drawNumber(Actor.counters[3],67,panelX+100,y,72,g);
                y = panelY+209;
                drawTextLines(MainGameCanvas.stringTableA[365],panelX+8,y,0,0,0,g);
                y = panelY+212;
                drawNumber(Actor.counters[4],67,panelX+100,y,72,g);
                y = panelY+149;
                drawTextLines(MainGameCanvas.stringTableA[366],panelX+110,y,0,0,0,g);
                y = panelY+152;
                drawNumber(Actor.counters[6],67,panelX+180,y,72,g);
                y = panelY+164;
                drawTextLines(MainGameCanvas.stringTableA[367],panelX+110,y,0,0,0,g);
                y = panelY+167;
                drawNumber(Actor.counters[9],67,panelX+180,y,72,g);
                y = panelY+179;
                drawTextLines(MainGameCanvas.stringTableA[368],panelX+110,y,0,0,0,g);
                y = panelY+182;
                drawNumber(Actor.counters[8],67,panelX+180,y,72,g);
                y = panelY+194;
                drawTextLines(MainGameCanvas.stringTableA[369],panelX+110,y,0,0,0,g);
                y = panelY+197;
                drawNumber(Actor.counters[7],67,panelX+180,y,72,g);
                y = panelY+209;
                drawTextLines(MainGameCanvas.stringTableA[370],panelX+109,y,0,0,0,g);
                y = panelY+212;
                drawNumber(Actor.counters[5],67,panelX+180,y,72,g);
                MainGameCanvas.sprites[25].drawFrame(0,2,panelX+142,panelY+72,false,false,g);
                y = panelY+92;
                MainGameCanvas.sprites[25].drawFrame(0,2,panelX+142,y,false,false,g);
                y = panelY+112;
                MainGameCanvas.sprites[25].drawFrame(0,2,panelX+142,y,false,false,g);
                g.setClip(0,0,240,320);
                g.setClip(0,0,240,320);

                // The bar length is 73 * value / max, so a full value gives 73. For example, value
                // 50 with max 100 gives 36, and the inclusive loop draws 37 one-pixel columns. A
                // max of 0 throws ArithmeticException, so maxValues[0] must be nonzero whenever
                // this page is shown.
                for(int i = 0; i <= 73*Actor.player.values[0]/(Actor.player.maxValues[0]+0); i++) {
                    // 16711683 is 0xFF0003. Adding 0x303 per column raises green and blue by 3
                    // each and leaves red at 255. At the last column (i = 73), green is 219 and
                    // blue is 222, so neither carries into the next byte.
                    g.setColor(16711683+i*0x303);
                    y = panelY+74;
                    int x = panelX+105+i;
                    g.drawLine(x,y,panelX+105+i,panelY+80);
                }

                // Same scaling as the bar above, but using values[1] over maxValues[1].
                // maxValues[1] must also be nonzero.
                for(int i = 0; i <= 73*Actor.player.values[1]/(Actor.player.maxValues[1]+0); i++) {
                    // Red and green grow by about 2.83 per column, so at i = 73 red is 36+24+146 =
                    // 206, which stays below 256. Making the bar longer could push a channel past
                    // 255.
                    g.setColor(i/2+i/3+i*2,36+i/2+i/3+i*2-3,255-i/8);
                    y = panelY+94;
                    int x = panelX+105+i;
                    g.drawLine(x,y,panelX+105+i,panelY+100);
                }

                y = panelY+115;
                drawMeter(g,16771092,0,panelX+106,y,73,7,Actor.gold,Actor.tick,false);
                drawNumber(Actor.player.values[0],83,panelX+139,panelY+69,72,g);
                drawNumber(-1,83,panelX+138,panelY+69,72,g);
                drawNumber(Actor.player.maxValues[0],83,panelX+144,panelY+69,68,g);
                y = panelY+89;
                drawNumber(Actor.player.values[1],54,panelX+139,y,72,g);
                y = panelY+89;
                drawNumber(-1,54,panelX+138,y,72,g);
                y = panelY+89;
                drawNumber(Actor.player.maxValues[1],54,panelX+144,y,68,g);
                y = panelY+107;
                drawNumber(Actor.tick,40,panelX+139,y,72,g);
                y = panelY+107;
                drawNumber(-1,40,panelX+138,y,72,g);
                y = panelY+107;
                drawNumber(Actor.gold,40,panelX+144,y,68,g);
                break;
            case 1:
                drawMainPanel(g);
                break;
            case 2:
                drawEquipPanel(g);
                break;
            case 3:
                drawStatBars(g);
                break;
            case 4:
                fillRoundBox(panelX-2,panelY-2,panelWidth+4,panelHeight+4,0xAA000000,g);
                fillRoundBox(panelX,panelY,panelWidth,panelHeight,0x44FFFFFF,g);

                MainGameCanvas.sprites[25].draw(0,1,panelX+95,panelY+5,false,false);
                MainGameCanvas.sprites[25].draw(0,0,panelX+95,panelY+30,false,false);
                MainGameCanvas.sprites[25].draw(0,38,panelX+95,panelY+8,false,false);

                if(messageTimer == 7) {
                    MainGameCanvas.sprites[25].draw(0,35,panelX+83,panelY+30,false,false);
                } else {
                    MainGameCanvas.sprites[25].draw(0,28,panelX+83,panelY+30,false,false);
                }

                MainGameCanvas.sprites[25].draw(0,27,panelX+48,panelY+28,false,false);
                MainGameCanvas.sprites[25].draw(0,26,panelX+13,panelY+27,false,false);
                MainGameCanvas.sprites[25].draw(0,24,panelX+118,panelY+28,false,false);
                MainGameCanvas.sprites[25].draw(0,25,panelX+153,panelY+27,false,false);
                MainGameCanvas.sprites[25].draw(0,7,135+panelX,panelY+35,false,false);
                MainGameCanvas.sprites[25].draw(0,7,panelX+55,panelY+35,true,false);
                g.setClip(0,0,240,320);
                g.setColor(0);

                g.fillRoundRect(panelX+1,panelY+50,14,179,10,10);
                g.fillRoundRect(panelX+177,panelY+50,12,179,10,10);
                g.fillRect(panelX+7,panelY+50,173,179);
                MainGameCanvas.sprites[25].draw(0,8,panelX+95,panelY+25,false,false);
                g.setClip(0,0,240,320);

                if(pageIndex == 0) {
                    int px = panelX;
                    int py = panelY;
                    g.setColor(6183793);
                    g.fillRoundRect(px+86,py+52,101,25,10,10);
                    g.setColor(39,75,110);
                    g.fillRoundRect(px+3,py+52,10,175,10,10);
                    g.fillRoundRect(px+177,py+72,10,155,10,10);

                    // Same 42-column ramps as the stat page. Here they are taller, and the right
                    // strip starts 20 pixels lower to leave room for the header box at line 327.
                    for(int i = 0; i <= 41; i++) {

                        g.setColor((39+i/10),((75+i/2+i/2+i/3+i/3)-2),((110+i/2+i/2+i/2)-2));
                        g.fillRect(px+8+i,py+52,1,175);

                        g.setColor((43-i/10),((141-i/2-i/2-i/3-i/3)+2),((169-i/2-i/2-i/2)+2));
                        g.fillRect(px+139+i,py+72,1,155);
                    }

                    g.setColor(43,141,169);
                    g.fillRect(px+50,py+52,41,175);
                    g.fillRect(px+91,py+72,48,155);
                    g.fillRoundRect(px+85,py+52,10,175,10,10);

                    if(messageTimer == 4) {
                        MainGameCanvas.sprites[25].draw(0,8,px+50,py+40,false,false);
                    }

                    // Both checks come first so that a negative index or an empty slot skips the
                    // description instead of throwing.
                    if(MainGameCanvas.shortEffectIndex >= 0 && MainGameCanvas.shortEffects[MainGameCanvas.shortEffectIndex] != null)
                    {
                        if(MainGameCanvas.shortEffects[MainGameCanvas.shortEffectIndex].kind == 1)
                        {
                            if(MainGameCanvas.shortEffects[MainGameCanvas.shortEffectIndex].conditionType(0) == 1)
                            {
                                // Condition types 1 and 32 show "name(progress/target)". Type 0
                                // shows the bare name. Any other type draws no text.
                                drawWrappedText((MainGameCanvas.stringTableA[MainGameCanvas.shortEffects[MainGameCanvas.shortEffectIndex].nameId]+"("+MainGameCanvas.shortEffects[MainGameCanvas.shortEffectIndex].progress(0)+"/"+MainGameCanvas.shortEffects[MainGameCanvas.shortEffectIndex].target(0)+")"),
                                        g,120,py+100,150,0xffffff,0x452E2B,17,0,0,240,320);
                            }else if(MainGameCanvas.shortEffects[MainGameCanvas.shortEffectIndex].conditionType(0) == 32)
                            {
                                drawWrappedText((MainGameCanvas.stringTableA[MainGameCanvas.shortEffects[MainGameCanvas.shortEffectIndex].nameId]+"("+MainGameCanvas.shortEffects[MainGameCanvas.shortEffectIndex].progress(0)+"/"+MainGameCanvas.shortEffects[MainGameCanvas.shortEffectIndex].target(0)+")"),
                                        g,120,py+100,150,0xffffff,0x452E2B,17,0,0,240,320);
                            }else if(MainGameCanvas.shortEffects[MainGameCanvas.shortEffectIndex].conditionType(0) == 0)
                            {
                                drawWrappedText(MainGameCanvas.stringTableA[MainGameCanvas.shortEffects[MainGameCanvas.shortEffectIndex].nameId],
                                        g,120,py+100,150,0xffffff,0x452E2B,17,0,0,240,320);
                            }
                        }else if(MainGameCanvas.shortEffects[MainGameCanvas.shortEffectIndex].kind == 4)
                        {
                            // Kind 4 appends string 337 to the name, and uses a narrower wrap
                            // width of 130 instead of 150.
                            drawWrappedText((MainGameCanvas.stringTableA[MainGameCanvas.shortEffects[MainGameCanvas.shortEffectIndex].nameId]+MainGameCanvas.stringTableA[337]),
                                    g,120,py+100,130,0xffffff,0x452E2B,17,0,0,240,320);

                        }
                    }
                } else {

                    paintPanel(g,panelX,panelY);
                }
                drawTextLines(MainGameCanvas.stringTableA[375], (panelX+82), (panelY+35), 0, 0, 0, g);
                drawTextLines(MainGameCanvas.stringTableA[384], (panelX+20), (panelY+55), 0, 0, 0, g);
                drawTextLines(MainGameCanvas.stringTableA[385], (panelX+115), (panelY+55), 0, 0, 0, g);
                break;
            case 8:
                drawMainPanel(g);
                paintSkillInfo(g);
                break;
            case 9:
                drawEquipPanel(g);
                paintConfirm(g);
                break;
            case 11:
                drawMainPanel(g);
                drawResultPopup(g);
                break;
            default:
                break;
        }

        // handle key input for the current menu state
        switch(messageTimer) {
            case 0:
            case 22:
            case 111:
            default:
                return;
            // Grid input. 18 cells are visible, 6 per row, and cursor2 (0..17) is the cell on
            // screen. listOffset, a multiple of 6 clamped to 0..66, scrolls the list a row at a
            // time. cursorOffset follows the scroll row and is clamped to 0..13.
            case 1:
                if(MainGameCanvas.isKeyHeld(1)) {
                    // Moving up from the lower rows only moves the cursor. From the top row it
                    // scrolls back a row. On the top row of the first page it hands control to the
                    // page selector (state 7).
                    if(cursor2 >= 6 && listOffset > 0) {
                        cursor2 = ((cursor2-6) <= 0)?0:(cursor2-6);
                        cursorOffset = (cursorOffset-1<=0)?0:cursorOffset-1;
                        detailY = 275;
                        detailY1 = 285;
                    }else if(cursor2 < 6 && listOffset > 0) {
                        cursorOffset = (cursorOffset-1<=0)?0:cursorOffset-1;
                        listOffset = (listOffset-6<=0)?0:listOffset-6;
                        detailY = 275;
                        detailY1 = 285;
                    }else if(cursor2 >= 6 && listOffset == 0) {
                        cursorOffset = (cursorOffset-1<=0)?0:cursorOffset-1;
                        cursor2 = ((cursor2-6) <= 0)?0:(cursor2-6);
                        detailY = 275;
                        detailY1 = 285;
                    }else if(listOffset == 0 && cursor2 < 6) {
                        messageTimer = 7;
                    }
                }else if(MainGameCanvas.isKeyHeld(2)) {
                    // On the bottom row, pressing down scrolls by a row and keeps the cursor in
                    // place. Otherwise the cursor drops 6 cells, clamped at 17.
                    if(cursor2 >= 12) {
                        if(MainGameCanvas.isKeyHeld(2)) {
                            listOffset = (listOffset+6>=66)?66:listOffset+6;
                            cursorOffset = (cursorOffset+1>=13)?13:cursorOffset+1;
                            detailY = 275;
                            detailY1 = 285;
                        }
                        return;
                    }else {
                        cursorOffset = (cursorOffset+1>=13)?13:cursorOffset+1;
                        cursor2 = (cursor2+6>=17)?17:cursor2+6;
                        detailY = 275;
                        detailY1 = 285;
                    }
                }else if(MainGameCanvas.isKeyHeld(4)) {
                    // Moving left from cell 0 wraps to the end of the previous row (cell 5) and
                    // scrolls back a row. At listOffset 0 the scroll clamps, so the cursor just
                    // jumps to 5.
                    if(cursor2 == 0) {
                        cursor2 = 5;
                        listOffset = (listOffset-6<=0)?0:listOffset-6;
                        cursorOffset = (cursorOffset-1<=0)?0:cursorOffset-1;
                        return;
                    }else {
                        cursor2 = ((cursor2-1) <= 0)?0:(cursor2-1);
                        detailY = 275;
                        detailY1 = 285;
                    }
                }else if(MainGameCanvas.isKeyHeld(8)) {
                    // Moving right from the last cell wraps to the start of that row (cell 12) and
                    // scrolls forward a row, with the scroll clamped at 66.
                    if(cursor2 == 17) {
                        cursor2 = 12;
                        listOffset = (listOffset+6>=66)?66:listOffset+6;
                        cursorOffset = (cursorOffset+1>=13)?13:cursorOffset+1;
                        return;
                    }else {
                        cursor2 = (cursor2+1>=17)?17:cursor2+1;
                        detailY = 275;
                        detailY1 = 285;
                    }
                }else if(MainGameCanvas.isKeyHeld(131072)) {
                    // The cursor and scroll reset on exit, so the list reopens at the first cell.
                    MainGameCanvas.setState(9);
                    listOffset = 0;
                    cursor2 = 0;
                    cursorOffset = 0;
                }

                // The confirm key is checked separately from the movement chain above, so a frame
                // can both move the cursor and confirm.
                if(MainGameCanvas.isKeyHeld(1114112)) {
                    updateCategory();
                    // The largest reachable index is 66+17 = 83. Indexes above 80 are ignored
                    // before cellData is read.
                    if(listOffset+cursor2 > 80) {
                        return;
                    }else {
                        // Each cell packs a count in the bits above 8 and an item id in the low
                        // byte. For example, 0x0305 is 3 of item 5. Empty cells (count 0) do not
                        // open the action menu, and list mode 3 never opens it.
                        if((cellData[listOffset+cursor2]>>8) > 0 && (listMode != 3)) {
                            updateCategory();
                            refreshDelta(cellData[listOffset+(cursor2)]&0xff);
                            messageTimer = 8;
                            messageCode = 8;
                            if(listMode == 2) {
                                detailShown = false;
                            }
                        }
                    }
                }else {
                    break;
                }
                break;
            case 2:
                if(MainGameCanvas.isKeyHeld(8)) {
                    // The six equip slots form a grid: 0, 2, 4 in one column and 1, 3, 5 in the
                    // other. Left and right step through all six with wraparound. Up and down move
                    // by 2 within a column.
                    equipSlot = equipSlot++>=5?0:equipSlot++;
                    clearDelta();
                    refreshDelta(equippedIds[equipSlot]);
                }else if(MainGameCanvas.isKeyHeld(4)) {
                    equipSlot = equipSlot--<=0?5:equipSlot--;
                    clearDelta();
                    refreshDelta(equippedIds[equipSlot]);
                }else if(MainGameCanvas.isKeyHeld(1)) {
                    // Pressing up from the top row (slots 0 and 1) leaves the equip grid for the
                    // page selector, clearing the preview first.
                    if(equipSlot == 0 || equipSlot == 1) {
                        clearDelta();
                        messageTimer = 7;
                    }else if(equipSlot == 2 || equipSlot == 4) {
                        equipSlot = equipSlot-2<0?4:equipSlot-2;
                        clearDelta();
                        refreshDelta(equippedIds[equipSlot]);
                    }else {
                        equipSlot = (equipSlot-2)<=0?5:(equipSlot-2);
                        clearDelta();
                        refreshDelta(equippedIds[equipSlot]);
                    }
                }else if(MainGameCanvas.isKeyHeld(2)) {
                    if(equipSlot == 0 || equipSlot == 2 || equipSlot == 4) {
                        equipSlot = (equipSlot+2)>4?0:(equipSlot+2);
                        clearDelta();
                        refreshDelta(equippedIds[equipSlot]);
                    }else {
                        equipSlot = (equipSlot+2)>5?1:(equipSlot+2);
                        clearDelta();
                        refreshDelta(equippedIds[equipSlot]);
                    }
                }else if(MainGameCanvas.isKeyHeld(1114112)) {
                    // Slot entries of 0 mean nothing is equipped, so confirm only opens the
                    // unequip prompt (state 9) when the slot holds an item.
                    if(equippedIds[equipSlot] != 0) {
                        messageTimer = 9;
                        messageCode = 9;
                    }
                }else if(MainGameCanvas.isKeyHeld(131072)) {
                    clearDelta();
                    MainGameCanvas.setState(9);
                }

                break;
            case 3:
                if(MainGameCanvas.isKeyHeld(5)) {
                    if(cursorRow == 0) {
                        messageTimer = 7;
                    }else {
                        // cursorRow picks one of three upgrade rows (0..2). Pressing up from row 0
                        // returns to the page selector instead of wrapping.
                        cursorRow = ((cursorRow--)<=0)?2:cursorRow--;
                    }
                }else if(MainGameCanvas.isKeyHeld(10)) {
                    cursorRow = ((cursorRow++)>=2)?0:cursorRow++;
                }else if(MainGameCanvas.isKeyHeld(131072)) {
                    MainGameCanvas.setState(9);
                }else if(MainGameCanvas.isKeyHeld(1114112)) {
                    // The purchase popup (state 10) only opens when canUpgrade() allows it.
                    if(canUpgrade()) {
                        messageTimer = 10;
                    }
                }

                break;
            case 4:
                if(MainGameCanvas.isKeyHeld(1)) {
                    messageTimer = 7;
                }else if(MainGameCanvas.isKeyHeld(12)) {
                    // Only two sub-pages exist, so this toggles pageIndex between 0 and 1.
                    pageIndex = (pageIndex++)>0?0:pageIndex++;
                }else if(MainGameCanvas.isKeyHeld(131072)) {
                    MainGameCanvas.setState(9);
                }
                break;
            case 7:
                // Page selector. Pressing down on the highlighted page hands input to that page's
                // state. The equip page also rebuilds the stat preview for the current slot on
                // entry.
                if(messageCode == 1) {
                    if(MainGameCanvas.isKeyHeld(2)) {
                        messageTimer = 1;
                    }
                }else if(messageCode == 2) {
                    if(MainGameCanvas.isKeyHeld(2)) {
                        messageTimer = 2;
                        clearDelta();
                        refreshDelta(equippedIds[equipSlot]);
                    }
                }else if(messageCode == 4) {
                    if(MainGameCanvas.isKeyHeld(2)) {
                        messageTimer = 4;
                    }
                }else if(messageCode == 3) {
                    if(MainGameCanvas.isKeyHeld(2)) {
                        messageTimer = 3;
                    }
                }


                // messageCode cycles through pages 0..4 with wraparound in both directions.
                if(MainGameCanvas.isKeyHeld(4)) {
                    messageCode = ((messageCode--)<=0)?(byte)4:messageCode--;
                }else if(MainGameCanvas.isKeyHeld(8)) {
                    messageCode = ((messageCode++)>=4)?(byte)0:messageCode++;
                }else if(MainGameCanvas.isKeyHeld(131072)) {
                    MainGameCanvas.setState(9);
                }
                break;
            case 8:
                // The action menu has three entries in list mode 1 and two in list mode 2, so the
                // cursor wraps within 0..2 or 0..1 respectively.
                if(MainGameCanvas.isKeyHeld(10)) {
                    if(listMode == 1) {
                        listCursor = ((listCursor++)>=2)?0:listCursor++;
                    }else if(listMode == 2) {
                        listCursor = ((listCursor++)>0)?0:listCursor++;
                    }
                }else if(MainGameCanvas.isKeyHeld(5)) {
                    if(listMode == 1) {
                        listCursor = ((listCursor--)<=0)?2:listCursor--;
                    }else if(listMode == 2) {
                        listCursor = ((listCursor--)<=0)?1:listCursor--;
                    }
                }else if(MainGameCanvas.isKeyHeld(1114112)) {
                    if(listMode == 1) {
                        detailShown = true;
                        switch(listCursor) {
                            case 0:
                                // Entry 0 uses the item, then compactItems() closes the gap it may
                                // leave. This is why the cursor index is read before compacting.
                                applyItem((cellData[listOffset+cursor2])&0xff);
                                messageTimer = 1;
                                messageCode = 1;
                                listCursor = 0;
                                compactItems();
                                break;
                            case 2:
                                selectedSlot = (cellData[listOffset+(cursor2)])&0xff;
                                listCursor = 0;
                                messageTimer = 1;
                                messageCode = 1;
                                break;
                            case 1:
                                hoverSlot = (cellData[listOffset+(cursor2)])&0xff;
                                listCursor = 0;
                                messageTimer = 1;
                                messageCode = 1;
                                break;
                        }
                    }else if(listMode == 2) {
                        detailShown = true;
                        switch(listCursor) {
                            case 0:
                                // Items with no slot group (-1) cannot be equipped. If the group's
                                // slot is already taken, the current occupant is removed first, so
                                // that one group never holds two items.
                                if(slotGroupFor((cellData[listOffset+(cursor2)])&0xff)!=-1) {
                                    if(canEquip((cellData[listOffset+(cursor2)])&0xff)) {
                                        unequipSlot(equippedIds[slotGroupFor((cellData[listOffset+(cursor2)])&0xff)]);
                                    }
                                    equipItem((cellData[listOffset+(cursor2)])&0xff);
                                }
                                clearDelta();
                                listCursor = 0;
                                break;
                            case 1:
                                unequipSlot((cellData[listOffset+(cursor2)])&0xff);
                                clearDelta();
                                messageTimer = 1;
                                messageCode = 1;
                                listCursor = 0;
                                break;
                        }
                    }
                }else if(MainGameCanvas.isKeyHeld(131072)) {
                    clearDelta();
                    listCursor = 0;
                    detailShown = true;
                    messageTimer = 1;
                    messageCode = 1;
                }
                break;
            case 9:
                if(MainGameCanvas.isKeyHeld(1114112)) {
                    // Slot 0 unequips through equippedIds[equipSlot], which is index 0. The other
                    // slots go through their own equipSlotA to equipSlotE indexes.
                    switch(equipSlot) {
                        case 0:
                            unequipSlot(equippedIds[equipSlot]);
                            messageTimer = 2;
                            messageCode = 2;
                            break;
                        case 1:
                            unequipSlot(equippedIds[equipSlotA]);
                            messageTimer = 2;
                            messageCode = 2;
                            break;
                        case 2:
                            unequipSlot(equippedIds[equipSlotB]);
                            messageTimer = 2;
                            messageCode = 2;
                            break;
                        case 3:
                            unequipSlot(equippedIds[equipSlotC]);
                            messageTimer = 2;
                            messageCode = 2;
                            break;
                        case 4:
                            unequipSlot(equippedIds[equipSlotD]);
                            messageTimer = 2;
                            messageCode = 2;
                            break;
                        case 5:
                            unequipSlot(equippedIds[equipSlotE]);
                            messageTimer = 2;
                            messageCode = 2;
                            break;
                    }
                }else if(MainGameCanvas.isKeyHeld(131072)) {
                    messageTimer = 2;
                    messageCode = 2;
                }
                break;
            // The purchase popup is drawn here, in the input pass, so it lands on top of the page
            // already painted above.
            case 10:
                if(canAfford()) {
                    g.setClip(0,0,240,320);
                    fillRoundBox(53,108,134,84,0xAA000000,g);
                    fillRoundBox(55,110,130,80,0x44ffffff,g);


                    switch(cursorRow) {
                        case 0:
                            // The price index is base + 2*level - 1, with base 0, 20 or 60 for
                            // rows 0, 1 or 2. For example, row 1 at level 3 reads barLimits[25].
                            // Row 0 needs a level of at least 1, or the index becomes -1.
                            drawWrappedText((MainGameCanvas.stringTableA[435]+"X"+barLimits[((1)-2)+((Actor.upgradeLevels[0])<<1)]),
                                    g,120,120,130,0x452E2B,0xffffff,17,0,0,240,320);
                            break;
                        case 1:
                            drawWrappedText((MainGameCanvas.stringTableA[435]+"X"+barLimits[(20)+((1)-2)+((Actor.upgradeLevels[1])<<1)]),
                                    g,120,120,130,0x452E2B,0xffffff,17,0,0,240,320);
                            break;
                        case 2:
                            drawWrappedText((MainGameCanvas.stringTableA[435]+"X"+barLimits[(60)+((1)-2)+((Actor.upgradeLevels[2])<<1)]),
                                    g,120,120,130,0x452E2B,0xffffff,17,0,0,240,320);
                            break;
                    }

                    if(MainGameCanvas.isKeyHeld(131072)) {
                        messageTimer = 3;
                    }else if(MainGameCanvas.isKeyHeld(1114112)) {
                        switch(cursorRow) {
                            case 0:
                                // The same index as the displayed price is deducted, so the amount
                                // charged always equals the amount shown.
                                totalCost2 -= barLimits[((1)-2)+((Actor.upgradeLevels[0])<<1)];
                                boughtA = true;
                                // The bought flag is set before updateHeaders() runs, so the
                                // refresh can see it.
                                updateHeaders();
                                messageTimer = 3;
                                break;
                            case 1:
                                totalCost2 -= barLimits[(20)+((1)-2)+((Actor.upgradeLevels[1])<<1)];
                                boughtB = true;
                                updateHeaders();
                                messageTimer = 3;
                                break;
                            case 2:
                                totalCost2 -= barLimits[(60)+((1)-2)+((Actor.upgradeLevels[2])<<1)];
                                boughtC = true;
                                updateHeaders();
                                messageTimer = 3;
                                break;
                        }
                    }
                }else {
                    g.setClip(0,0,240,320);
                    fillRoundBox(53,108,134,84,0xAA000000,g);
                    fillRoundBox(55,110,130,80,0x44ffffff,g);
                    drawWrappedText((MainGameCanvas.stringTableA[436]),
                            g,120,120,130,0x452E2B,0xffffff,17,0,0,240,320);
                    // With too little to afford the upgrade, a notice replaces the price. Any key
                    // closes it back to the upgrade rows.
                    if(MainGameCanvas.isAnyKeyDown()) {
                        messageTimer = 3;
                    }
                }
                break;
            case 11:
                // The result popup closes on any key and returns to the item grid.
                if(MainGameCanvas.isAnyKeyDown()) {
                    messageTimer = 1;
                    messageCode = 1;
                }
                break;
        }
    }
}

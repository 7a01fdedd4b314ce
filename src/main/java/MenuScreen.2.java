import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements GameConstants {

    public static int msgIndex;

    public static int selectedIndex;
    public static int cursorPos;
    public static boolean active;
    private static int scrollY;

    // quick-slot item ids, -1 when the slot is empty
    static int hoverSlot;
    static int selectedSlot;
    public static Image backdrop;
    private static int bannerY2;
    private static int animFrame2;
    static int pickedIndex;
    static int panelX2;
    private static boolean showingPanel;
    private static int cursor;
    static int totalCost2;
    static int cursorRow;
    static int animPhase;
    static int bonusId;
    static int bonusCount;
    static int offsetC;

    private static int meterTickA;
    private static int meterTickB;
    private static int meterMode;
    private static int meterRateA;
    private static int meterRateB;

    static int[] colorCodes;
    static int animFrame;
    private static int panelX;
    private static int panelY;
    private static int barWidth;
    private static String titleText;
    static int animState;
    private static int barHeight;
    private static Font font;
    public static int bannerY;
    public static int bannerFrame;
    private static int lineX;
    private static int lineY;
    public static int[] textState;
    private static int mode2;
    private static int modeArg;
    private static int flashTimer;
    private static String flashText;
    static {
        MenuScreen.msgIndex = 0;

        MenuScreen.selectedIndex = 0;
        MenuScreen.cursorPos = 0;
        MenuScreen.scrollY = 0;
        MenuScreen.hoverSlot = -1;
        MenuScreen.selectedSlot = -1;
        MenuScreen.bannerY2 = 275;
        MenuScreen.animFrame2 = 0;
    }
    /**
     * Draws the in-game overlay every frame: dialogue box, timed flash message, chapter title, top
     * bar, stat meters, footer and the reward panel. Several steps also advance state, so calling
     * this more than once per frame speeds up the animations and refills.
     */
    public static void paintHud(final Graphics g) {
        if (Game.dialogActive && MenuScreen.bannerFrame >= 0) {
            int bannerMode = 9;
            try {
                // The first character of a dialogue line picks the portrait. If it is missing or
                // not a digit, the value stays 9, which matches no case, so no portrait is drawn.
                bannerMode = Integer.parseInt(Game.dialogLines[MenuScreen.bannerFrame].substring(0, 1));
            }
            catch (Exception ex) {}
            switch (bannerMode) {
                case 0: {
                    // The second character picks the portrait frame. Unlike the first character,
                    // it is parsed without a guard.
                    switch (Integer.parseInt(Game.dialogLines[MenuScreen.bannerFrame].substring(1, 2))) {
                        case 0: {
                            Game.sprites[16].draw(0, 0, MenuScreen.lineX, MenuScreen.lineY, false, false);
                            break;
                        }
                        case 1: {
                            Game.sprites[16].draw(0, 1, MenuScreen.lineX, MenuScreen.lineY, false, false);
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    switch (Integer.parseInt(Game.dialogLines[MenuScreen.bannerFrame].substring(1, 2))) {
                        case 0: {
                            Game.sprites[19].draw(0, 0, MenuScreen.lineX + 240 + 1, MenuScreen.lineY, true, false);
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    Game.sprites[18].draw(0, 0, MenuScreen.lineX + 240 - 8, MenuScreen.lineY, true, false);
                    break;
                }
                case 3: {
                    switch (Integer.parseInt(Game.dialogLines[MenuScreen.bannerFrame].substring(1, 2))) {
                        case 0: {
                            Game.sprites[17].draw(0, 0, MenuScreen.lineX + 240 - 25, MenuScreen.lineY, true, false);
                            break;
                        }
                    }
                    break;
                }
            }
            g.setClip(0, 0, 240, 320);
            final int bH = 55;
            final int bW = 229;
            final int bX = 5;
            g.setColor(5846560);
            g.drawRect(bX, 245, 229, 55);
            g.drawRect(bX + 2, 247, bW - 4, bH - 4);
            g.setColor(15526042);
            g.drawRect(bX + 1, 246, bW - 2, bH - 2);
            // Graphics.setColor(int) uses only the low 24 bits as RGB, so the high byte of this
            // constant has no effect on the fill.
            fillRoundBox(bX + 2, 248, bW - 3, bH - 5, -930590680, g);
            g.setClip(0, 0, 240, 320);
            // bannerFrame walks the dialogue lines up to bannerY inclusive. bannerY of -1 marks
            // that there are no pending lines.
            if (MenuScreen.bannerFrame <= MenuScreen.bannerY) {
                try {
                    g.setClip(0, 0, 240, 320);
                    // Text after the two control characters is laid out incrementally. textState
                    // carries the layout position between frames, and layoutText returns the
                    // updated pair.
                    MenuScreen.textState = layoutText(Game.dialogLines[MenuScreen.bannerFrame].substring(2, Game.dialogLines[MenuScreen.bannerFrame].length()), g, MenuScreen.textState[0], MenuScreen.textState[1], 20, 253, 205, 50, 1, true);
                    // A first element of -1 means the current line has been fully shown, so the
                    // next line starts from position 0.
                    if (MenuScreen.textState[0] == -1) {
                        ++MenuScreen.bannerFrame;
                        if (MenuScreen.bannerFrame <= MenuScreen.bannerY) {
                            MenuScreen.textState[0] = 0;
                            MenuScreen.textState[1] = 0;
                        }
                        else {
                            MenuScreen.textState[0] = 0;
                            MenuScreen.textState[1] = 0;
                            // After the last line, both indices are reset so the box is not drawn
                            // again until new lines are queued.
                            MenuScreen.bannerFrame = 0;
                            MenuScreen.bannerY = -1;
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                MenuScreen.textState[0] = 0;
                MenuScreen.textState[1] = 0;
                MenuScreen.bannerFrame = -1;
                MenuScreen.bannerY = -1;
            }
        }
        g.setClip(0, 0, 240, 320);
        // The flash message stays for flashTimer frames and counts down once per paint. mode2 of
        // -2 or -3 picks the prefix text; any other value shows an empty string.
        if (MenuScreen.flashTimer > 0) {
            MenuScreen.flashText = "";
            if (MenuScreen.mode2 == -2) {
                MenuScreen.flashText = Game.texts[338] + Game.texts[MenuScreen.modeArg];
            }
            else if (MenuScreen.mode2 == -3) {
                MenuScreen.flashText = Game.texts[339] + Game.texts[MenuScreen.modeArg];
            }
            drawOutlinedText(MenuScreen.flashText, 120, 50, 17, true, g, 16777215, 4533803, MenuScreen.font);
            --MenuScreen.flashTimer;
        }
        // Chapter titles are shown only for msgIndex values outside 17..54.
        if (MenuScreen.msgIndex < 17 || MenuScreen.msgIndex > 54) {
            if (MenuScreen.msgIndex == 0) {
                final String msg = Game.chapterTitles[MenuScreen.msgIndex];
                // animState 10 means the title animation is finished. Any other value keeps
                // drawing and stepping it.
                if (MenuScreen.animState != 10) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(3342336);
                    g.fillRect(123 - MenuScreen.barWidth / 2, 101, MenuScreen.barWidth, 3);
                    g.setColor(16777215);
                    g.fillRect(120 - MenuScreen.barWidth / 2, 100, MenuScreen.barWidth, 2);
                    MenuScreen.titleText = "\u5e8f\u7ae0";
                    // The text offset follows half of barHeight but is capped at 22 here and at 18
                    // for the heading. The title therefore spreads away from the bar by at most
                    // that much.
                    drawWrappedText(msg, g, 170, 82 + ((MenuScreen.barHeight / 2 > 22) ? 22 : (MenuScreen.barHeight / 2)), 240, 16777215, 4533803, 24, 0, 105, 240, 100);
                    drawWrappedText(MenuScreen.titleText, g, 70, 99 - ((MenuScreen.barHeight / 2 > 18) ? 18 : (MenuScreen.barHeight / 2)), 240, 16777215, 4533803, 20, 0, 0, 240, 100);
                    // Sequence for the first chapter: the bar widens by 10 per frame to 100 (state
                    // 0), the text spreads by 3 per frame to 50 (state 2), closes back (state 3),
                    // then the bar narrows (state 1). When the width clamps at -1, the animation
                    // is done.
                    switch (MenuScreen.animState) {
                        case 0: {
                            MenuScreen.barWidth += 10;
                            if (MenuScreen.barWidth > 100) {
                                MenuScreen.barWidth = 100;
                            }
                            break;
                        }
                        case 1: {
                            MenuScreen.barWidth -= 10;
                            if (MenuScreen.barWidth < -1) {
                                MenuScreen.barWidth = -1;
                            }
                            break;
                        }
                        case 2: {
                            MenuScreen.barHeight += 3;
                            if (MenuScreen.barHeight >= 50) {
                                MenuScreen.barHeight = 50;
                            }
                            break;
                        }
                        case 3: {
                            MenuScreen.barHeight -= 3;
                            if (MenuScreen.barHeight < 0) {
                                MenuScreen.barHeight = -1;
                            }
                            break;
                        }
                    }
                    if (MenuScreen.barWidth == 100) {
                        MenuScreen.animState = 2;
                        // Setting the width to 101 keeps this check from firing again on later
                        // frames. The narrowing then runs 101, 91, … 1, -9, which clamps to -1.
                        MenuScreen.barWidth = 101;
                    }
                    if (MenuScreen.barHeight == 50) {
                        MenuScreen.animState = 3;
                    }
                    if (MenuScreen.barHeight == -1) {
                        MenuScreen.animState = 1;
                        // Setting the height to 0 keeps the -1 check from re-entering state 1 on
                        // every frame.
                        MenuScreen.barHeight = 0;
                    }
                    if (MenuScreen.barWidth == -1) {
                        MenuScreen.barHeight = 0;
                        MenuScreen.animState = 10;
                    }
                }
            }
            else {
                final String msg = Game.chapterTitles[MenuScreen.msgIndex];
                if (MenuScreen.animState != 10) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(3342336);
                    g.fillRect(123 - MenuScreen.barWidth / 2, 129, MenuScreen.barWidth, 3);
                    g.setColor(16777215);
                    g.fillRect(120 - MenuScreen.barWidth / 2, 128, MenuScreen.barWidth, 2);
                    drawWrappedText(msg, g, 120, 125 - ((MenuScreen.barHeight / 2 > 18) ? 18 : (MenuScreen.barHeight / 2)), 240, 16777215, 4533803, 17, 0, 0, 240, 128);
                    // Same sequence as the first chapter, but the bar moves 20 per frame and the
                    // spread reaches 80. The state numbers are shifted by one.
                    switch (MenuScreen.animState) {
                        case 0: {
                            // There is no break here, so state 0 resets both sizes and falls
                            // through into state 1. The bar widens by 20 on this same frame.
                            MenuScreen.barHeight = (MenuScreen.barWidth = 0);
                            MenuScreen.animState = 1;
                        }
                        case 1: {
                            MenuScreen.barWidth += 20;
                            if (MenuScreen.barWidth > 100) {
                                MenuScreen.barWidth = 100;
                            }
                            break;
                        }
                        case 2: {
                            MenuScreen.barWidth -= 20;
                            if (MenuScreen.barWidth < -1) {
                                MenuScreen.barWidth = -1;
                            }
                            break;
                        }
                        case 3: {
                            MenuScreen.barHeight += 3;
                            if (MenuScreen.barHeight >= 80) {
                                MenuScreen.barHeight = 80;
                            }
                            break;
                        }
                        case 4: {
                            MenuScreen.barHeight -= 3;
                            if (MenuScreen.barHeight < 0) {
                                MenuScreen.barHeight = -1;
                            }
                            break;
                        }
                    }
                    if (MenuScreen.barWidth == 100) {
                        MenuScreen.animState = 3;
                        MenuScreen.barWidth = 101;
                    }
                    if (MenuScreen.barHeight == 80) {
                        MenuScreen.animState = 4;
                    }
                    if (MenuScreen.barHeight == -1) {
                        MenuScreen.animState = 2;
                        MenuScreen.barHeight = 0;
                    }
                    if (MenuScreen.barWidth == -1) {
                        MenuScreen.barHeight = 0;
                        MenuScreen.animState = 10;
                    }
                }
            }
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(43, 141, 169);
        g.fillRect(0, 0, 240, 32);
        // The time is taken modulo 86400, the number of seconds in a day, so the clock shows the
        // time of day.
        drawClock(WorldUtil.getTime(3) % 86400, g);
        Game.sprites[25].drawFrame(0, 43, 180, 0, false, false, g);
        Minimap.drawMinimap(g, 185, 5);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(130, 8, 50, 25);
        g.setColor(3486529);
        g.fillRect(131, 9, 23, 23);
        g.fillRect(156, 9, 23, 23);
        // The upper bits of an item count (>> 8) hold the quantity. An icon is drawn only when the
        // slot holds an item and at least one is owned.
        if (MenuScreen.hoverSlot != -1 && Game.itemCounts[Game.itemIndex(MenuScreen.hoverSlot)] >> 8 > 0) {
            Game.sprites[23].drawFrame(0, MenuScreen.hoverSlot, 141, 33, false, false, g);
        }
        if (MenuScreen.selectedSlot != -1 && Game.itemCounts[Game.itemIndex(MenuScreen.selectedSlot)] >> 8 > 0) {
            Game.sprites[23].drawFrame(0, MenuScreen.selectedSlot, 167, 33, false, false, g);
        }
        Game.sprites[25].drawFrame(0, 5, 124, 0, false, false, g);
        Game.sprites[25].drawFrame(0, 5, 151, 0, false, false, g);
        Game.sprites[21].drawFrame(0, 74, 128, 4, false, false, g);
        Game.sprites[21].drawFrame(0, 76, 154, 4, false, false, g);
        g.setClip(0, 0, 240, 320);
        g.setColor(1052688);
        g.fillRect(45, 6, 77, 12);
        g.setColor(16777215);
        g.drawRect(46, 7, 74, 9);
        g.setColor(1052688);
        g.fillRect(45, 20, 77, 12);
        g.setColor(16777215);
        g.drawRect(46, 21, 74, 9);
        g.setClip(0, 0, 240, 320);
        drawMeter(g, 16711683, 16711683, 47, 8, 73, 8, Actor.player.maxStats[0], Actor.player.stats[0], false);
        drawMeter(g, 535039, 535039, 47, 22, 73, 8, Actor.player.maxStats[1], Actor.player.stats[1], false);
        g.setClip(0, 0, 240, 320);
        Game.sprites[16].drawFrame(0, 2, 0, 32, false, false, g);
        // The clip height of 640 lets the footer sprites draw past the 320-pixel screen height
        // without being cut.
        g.setClip(0, 0, 240, 640);
        if (Game.state == 9 || Game.state == 22) {
            drawFooterB();
        }
        else {
            drawFooter();
        }
        // gradual refill of the two stats, clamped to their maximum
        if (MenuScreen.meterTickA < 91 && MenuScreen.meterTickA <= 92) {
            switch (MenuScreen.meterMode) {
                case 0: {
                    // In mode 0, the rate/10 is added at ticks 0, 10, … 90, which is ten times.
                    // Example: rate 50 adds 5 ten times, 50 in total, minus any integer-division
                    // remainder.
                    if (MenuScreen.meterTickA % 10 == 0) {
                        Actor.player.stats[0] = ((Actor.player.stats[0] + MenuScreen.meterRateA / 10 >= Actor.player.maxStats[0]) ? Actor.player.maxStats[0] : (Actor.player.stats[0] + MenuScreen.meterRateA / 10));
                        break;
                    }
                    break;
                }
                case 1: {
                    // In mode 1, the rate/5 is added at ticks 0, 20, 40, 60 and 80, which is five
                    // times. The full rate is added at half the frequency.
                    if (MenuScreen.meterTickA % 20 == 0) {
                        Actor.player.stats[0] = ((Actor.player.stats[0] + MenuScreen.meterRateA / 5 >= Actor.player.maxStats[0]) ? Actor.player.maxStats[0] : (Actor.player.stats[0] + MenuScreen.meterRateA / 5));
                        break;
                    }
                    break;
                }
            }
            ++MenuScreen.meterTickA;
        }
        if (MenuScreen.meterTickB < 91 && MenuScreen.meterTickB <= 92) {
            switch (MenuScreen.meterMode) {
                case 0: {
                    if (MenuScreen.meterTickB % 10 == 0) {
                        Actor.player.stats[1] = ((Actor.player.stats[1] + MenuScreen.meterRateB / 10 >= Actor.player.maxStats[1]) ? Actor.player.maxStats[1] : (Actor.player.stats[1] + MenuScreen.meterRateB / 10));
                        break;
                    }
                    break;
                }
                case 1: {
                    if (MenuScreen.meterTickB % 20 == 0) {
                        Actor.player.stats[1] = ((Actor.player.stats[1] + MenuScreen.meterRateB / 5 >= Actor.player.maxStats[1]) ? Actor.player.maxStats[1] : (Actor.player.stats[1] + MenuScreen.meterRateB / 5));
                        break;
                    }
                    break;
                }
            }
            ++MenuScreen.meterTickB;
        }
        // The reward panel is drawn for 20 frames while offsetC counts up from below 20.
        if (MenuScreen.offsetC < 20) {
            ++MenuScreen.offsetC;
            g.setClip(0, 0, 240, 240);
            fillRoundBox(38, 103, 164, 94, -1442840576, g);
            fillRoundBox(40, 105, 160, 90, 1157627903, g);
            drawWrappedText(Game.texts[438], g, 120, MenuScreen.panelY + 80, 190, 65535, 4533803, 65, 0, 0, 240, 320);
            if (MenuScreen.cursorRow != 0 && MenuScreen.animPhase != 0) {
                if (MenuScreen.cursorRow == 82) {
                    drawWrappedText(Game.texts[314] + " X " + MenuScreen.animPhase, g, 120, MenuScreen.panelY + 100, 240, 16742208, 4533803, 65, 0, 0, 240, 320);
                }
                else {
                    // Addition binds tighter than the shift, so the index is (cursorRow + 75) * 2.
                    // Example: cursorRow 3 gives text 156. The value 82 has its own text instead.
                    drawWrappedText(Game.texts[MenuScreen.cursorRow + 75 << 1] + " X " + MenuScreen.animPhase, g, 120, MenuScreen.panelY + 100, 240, 16742208, 4533803, 65, 0, 0, 240, 320);
                }
            }
            if (MenuScreen.bonusId != 0 && MenuScreen.bonusCount != 0) {
                drawWrappedText(Game.texts[MenuScreen.bonusId + 75 << 1] + " X " + MenuScreen.bonusCount, g, 120, MenuScreen.panelY + 125, 240, 16742208, 4533803, 65, 0, 0, 240, 320);
            }
        }
        else if (MenuScreen.offsetC == 20) {
            MenuScreen.showingPanel = false;
            MenuScreen.cursorRow = 0;
            MenuScreen.animPhase = 0;
            MenuScreen.bonusId = 0;
            MenuScreen.bonusCount = 0;
            ++MenuScreen.offsetC;
        }
    }
    private static void paintFooter(final Graphics g) {
        if (Game.state == 9) {
            drawFooterB();
        }
        else {
            drawFooter();
        }
    }
    /**
     * Black screen with two prompt lines. Confirming syncs positions, picks a random index and
     * moves to state 51.
     */
    static void paintPrompt(final Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawWrappedText(Game.texts[443], g, 120, 155, 240, 16777215, 0, 17, 0, 0, 240, 320);
        drawWrappedText(Game.texts[444], g, 120, 190, 240, 16777215, 0, 17, 0, 0, 240, 320);
        Game.sprites[25].draw(0, 15, 5, 300, false, false);
        Game.sprites[25].draw(0, 14, 215, 300, false, false);
        if (Game.confirmPressed()) {
            syncPositions();
            MenuScreen.pickedIndex = Game.randomInt(0, 9);
            Game.setState(51);
        }
    }
    static void paintWaiting(final Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The text scrolls only when it is taller than 310 pixels. It moves up 1 pixel per frame,
        // and once it has fully left the top it restarts at 310.
        final int h = drawWrappedText(Game.texts[445], g, 120, 110 + MenuScreen.scrollY, 190, 16777215, -1, 17, 0, 0, 240, 320);
        if (h > 310 && --MenuScreen.scrollY <= 0 - h) {
            MenuScreen.scrollY = 310;
        }
        Game.sprites[25].draw(0, 15, 5, 300, false, false);
        Game.sprites[25].draw(0, 14, 215, 300, false, false);
        // Confirming resets the cursor and picks a new random index before switching to state 51.
        if (Game.confirmPressed()) {
            MenuScreen.cursor = 0;
            MenuScreen.pickedIndex = Game.randomInt(0, 9);
            Game.setState(51);
        }
    }

    public static void drawFooter() {
        Game.sprites[25].draw(0, 15, 6, 297, false, false);
        Game.sprites[25].draw(0, 14, 216, 297, false, false);
    }
    private static void drawFooterB() {
        Game.sprites[25].draw(0, 16, 6, 297, false, false);
        Game.sprites[25].draw(0, 17, 216, 297, false, false);
    }
    private static void drawFooterFallback() {
        Game.sprites[25].draw(0, 15, 6, 297, false, false);
        Game.sprites[25].draw(0, 14, 216, 297, false, false);
    }
    /**
     * Draws the alternative status layout: a gradient banner at bannerY2, a position track across
     * the top, the quick slots, the weapon icon and the two stat meters with numbers.
     */
    public static void paintStatusBar(final Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawRegion(MenuScreen.backdrop, 0, 0, 240, 20, 3, 120, 20, 3);
        // Each of the three loops paints one-pixel columns. The left and right 60 columns shade
        // toward the edges, and the middle is a flat colour.
        for (int i = 0; i <= 60; ++i) {
            g.setColor(39 + i / 15, i + 73 + 8, i + 108 + 1);
            g.fillRect(i, MenuScreen.bannerY2, 1, 45);
        }
        for (int i = 60; i <= 180; ++i) {
            g.setColor(43, 141, 169);
            g.fillRect(i, MenuScreen.bannerY2, 1, 45);
        }
        for (int i = 180; i <= 240; ++i) {
            g.setColor(43 - (i / 15 - 12), 141 - (i - 180 + 8), 169 - (i - 180 + 1));
            g.fillRect(i, MenuScreen.bannerY2, 1, 45);
        }
        g.setColor(39, 73, 108);
        g.fillRoundRect(0, -5, 20, 24, 10, 10);
        g.fillRoundRect(220, -5, 20, 24, 10, 10);
        for (int i = 5; i <= 118; ++i) {
            g.setColor(39 + i / 28, 73 + i / 2 - 2, 108 + i / 2 - 2);
            g.fillRect(i, 0, 1, 19);
        }
        for (int i = 118; i >= 5; --i) {
            g.setColor(39 + i / 28, 73 + i / 2 - 2, 108 + i / 2 - 2);
            g.fillRect(232 - i, 0, 1, 19);
        }
        g.drawImage(MenuScreen.backdrop, 120, MenuScreen.bannerY2, 33);
        Game.sprites[25].draw(0, 3, 120, 0, false, false);
        final Graphics g2 = g;
        g.setClip(0, 0, 240, 320);
        g2.setColor(16777215);
        g2.fillRect(50 + MenuScreen.panelX - 25, 9, 140, 3);
        for (int j = 1; j < Game.actors.length - 1; ++j) {
            if (Game.actors[0] != null) {
                // posX >> 8 is scaled onto the 135-pixel track assuming a range of 0..360.
                // Example: 180 lands 67 pixels along the track. Actor 0 uses marker frame 20;
                // other live actors use frame 19.
                Game.sprites[25].draw(0, 20, 53 + MenuScreen.panelX - 25 + 135 * (Game.actors[0].posX >> 8) / 360, 15, false, false);
            }
            // Actors are marked only when present with a non-negative pooled value. The loop skips
            // the first and last array entries.
            if (Game.actors[j] != null && Game.actors[j].pooled >= 0) {
                Game.sprites[25].draw(0, 19, 53 + MenuScreen.panelX - 25 + 135 * (Game.actors[j].posX >> 8) / 360, 15, false, false);
            }
        }
        Game.sprites[25].draw(0, 18, 120, MenuScreen.bannerY2 + 15, false, false);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(183, MenuScreen.bannerY2 + 5, 50, 25);
        g.setColor(3486529);
        g.fillRect(184, MenuScreen.bannerY2 + 6, 23, 23);
        g.fillRect(209, MenuScreen.bannerY2 + 6, 23, 23);
        if (MenuScreen.hoverSlot != -1 && Game.itemCounts[Game.itemIndex(MenuScreen.hoverSlot)] >> 8 > 0) {
            Game.sprites[23].drawFrame(0, MenuScreen.hoverSlot, 196, MenuScreen.bannerY2 + 30, false, false, g);
        }
        if (MenuScreen.selectedSlot != -1 && Game.itemCounts[Game.itemIndex(MenuScreen.selectedSlot)] >> 8 > 0) {
            Game.sprites[23].drawFrame(0, MenuScreen.selectedSlot, 221, MenuScreen.bannerY2 + 30, false, false, g);
        }
        // the weapon icon cycles through frames 0..3
        switch (Actor.weaponIndex) {
            case 0: {
                final int frame = (MenuScreen.animFrame2 >= 3) ? 0 : (MenuScreen.animFrame2 + 1);
                MenuScreen.animFrame2 = frame;
                Game.sprites[23].draw(frame, 82, 157, MenuScreen.bannerY2 + 30, false, false);
                break;
            }
            case 1: {
                final int frame = (MenuScreen.animFrame2 >= 3) ? 0 : (MenuScreen.animFrame2 + 1);
                MenuScreen.animFrame2 = frame;
                Game.sprites[23].draw(frame, 83, 157, MenuScreen.bannerY2 + 30, false, false);
                break;
            }
            case 2: {
                final int frame = (MenuScreen.animFrame2 >= 3) ? 0 : (MenuScreen.animFrame2 + 1);
                MenuScreen.animFrame2 = frame;
                Game.sprites[23].draw(frame, 84, 157, MenuScreen.bannerY2 + 30, false, false);
                break;
            }
        }
        Game.sprites[25].draw(0, 5, 180, MenuScreen.bannerY2, false, false);
        Game.sprites[25].draw(0, 5, 206, MenuScreen.bannerY2, false, false);
        Game.sprites[25].draw(0, 5, 141, MenuScreen.bannerY2, false, false);
        Game.sprites[21].draw(0, 74, 183, MenuScreen.bannerY2 + 4, false, false);
        Game.sprites[21].draw(0, 76, 209, MenuScreen.bannerY2 + 4, false, false);
        Game.sprites[21].draw(0, 67, 144, MenuScreen.bannerY2 + 4, false, false);
        Game.sprites[25].draw(0, 14, 216, 297, false, false);
        // A different frame is shown once the first stat falls below half of its maximum.
        if (Actor.player.stats[0] < Actor.player.maxStats[0] / 2) {
            Game.sprites[16].draw(0, 1, -16, MenuScreen.bannerY2 + 65, false, false);
        }
        else {
            Game.sprites[16].draw(0, 0, -16, MenuScreen.bannerY2 + 65, false, false);
        }
        Game.sprites[21].drawFrame(0, 79, 155, MenuScreen.bannerY2 + 32, false, false, g);
        g.setClip(0, 0, 240, 320);
        g.setColor(1052688);
        g.fillRect(58, 282, 77, 12);
        g.setColor(16777215);
        g.drawRect(59, 283, 74, 9);
        g.setColor(1052688);
        g.fillRect(58, 297, 77, 12);
        g.setColor(16777215);
        g.drawRect(59, 298, 74, 9);
        g.setClip(0, 0, 240, 320);
        drawMeter(g, 16711683, 16711683, 60, 284, 73, 8, Actor.player.maxStats[0], Actor.player.stats[0], false);
        drawMeter(g, 535039, 535039, 60, 299, 73, 8, Actor.player.maxStats[1], Actor.player.stats[1], false);
        drawNumber(Actor.player.stats[0], 83, 95, 278, 72, g);
        // The -1 value is passed between the current and maximum numbers at the same position, and
        // the maximum is drawn at a larger x.
        drawNumber(-1, 83, 95, 278, 72, g);
        drawNumber(Actor.player.maxStats[0], 83, 102, 278, 68, g);
        drawNumber(Actor.player.stats[1], 54, 95, 292, 72, g);
        drawNumber(-1, 54, 95, 292, 72, g);
        drawNumber(Actor.player.maxStats[1], 54, 102, 292, 68, g);
        computeBarLengths();
        recalculateLevels();
        // The second-to-last step: when the first stat reaches zero or less, the game changes to
        // state 27. This runs after the meters are drawn, and recalculation happens first.
        if (Actor.player.stats[0] <= 0) {
            Game.setState(27);
        }
    }
    /**
     * Draws a horizontal bar filled in proportion to value/max. max must be non-zero, or the
     * integer division throws ArithmeticException.
     */
    private static void drawMeter(final Graphics g, final int fillColor, final int lineColor, final int x, final int y, final int width, final int height, final int max, final int value, final boolean flag) {
        // The percentage is truncated to an integer. Values above max give more than 100 percent
        // and draw beyond the 73 pixels.
        final int percent = value * 100 / max;
        final int offset = 0;
        // the bar is always drawn 73 pixels wide
        final int fullWidth = 73;
        g.setClip(0, 0, 240, 320);
        if (offset != 0) {
            g.setColor(47, 47, 47);
            g.fillRect(x, y, fullWidth, height);
            g.setColor(69, 53, 2);
            g.drawLine(x, y + height - 1, x + fullWidth - 1, y + height - 1);
        }
        if (percent != 0) {
            // Example: value 30 with max 40 gives 75 percent, which is 73 * 75 / 100 = 54 filled
            // pixels. A percentage of 0 draws nothing at all.
            final int filled = fullWidth * percent / 100;
            g.setColor(fillColor);
            g.fillRect(x, y, filled, height);
            g.setColor(lineColor);
            g.drawLine(x, y + height - 1, x + filled - 1, y + height - 1);
        }
    }
    /**
     * Fills a rectangle with 10-pixel rounded corners. Only the low 24 bits of the colour are used
     * by setColor.
     */
    private static void fillRoundBox(final int x, final int y, final int w, final int h, final int color, final Graphics g) {
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, 10, 10);
    }
}

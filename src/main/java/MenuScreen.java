import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class MenuScreen implements GameConstants {

    public static int msgIndex = 0;
    public static int selectedIndex = 0;    // Fade duration in frames
    public static int cursorPos = 0;        // Fade flags (0x08 fade out, 0x10 fade in)
    public static int fadeFrame = 0;        // Current fade frame
    public static boolean active;             // Fade active flag
    public static int fadeColor = 0;        // Fade color (alpha|RGB)
    private static int pendingState;           // State to enter after pause
    public static int score;
    private static int shakeFlags;
    private static int shakeAmount;
    private static int shakeStep;
    private static int shakeDuration;
    private static int shakeDirection;
    private static int shakeDelay;
    private static int shakeTick;
    private static int shakePeriod;
    private static int progressAccum = 0;
    private static int delta;
    private static boolean leveledUp;
    private static boolean skipRequested = false;
    private static int remaining;
    static int currentScreen;
    static int streak;
    static int scoreValue;
    static int lastKey;
    static int minutes;
    private static int scrollY = 0;
    static int hoverSlot = -1;
    static int selectedSlot = -1;
    public static Image backdrop;
    private static int bannerY2 = 275;
    private static int animFrame2 = 0;
    static Image backgroundImage;
    static Image barImage;
    private static int[] menuItems;
    private static int[] menuItemIds = {328, 329, 332, 333, 334, 330, 335};
    private static int menuCursor;
    private static boolean exitPending;
    private static int slideX1;
    private static int slideX2;
    private static int prevSlideX;
    private static int slideDirection;
    private static int slideSpeed;
    private static boolean needsRandomInit;
    private static boolean selectionConfirmed;
    private static Image lastLogoImage;
    static Image frameImage;
    static int pickedIndex;
    static int panelX2;
    private static int cloudAX, cloudAY, cloudAPhase;
    private static int cloudBX, cloudBY, cloudBPhase;
    private static int cloudCX, cloudCY, cloudCPhase;
    private static int cloudDX, cloudDY, cloudDPhase;
    private static int cloudEX, cloudEY, cloudEPhase;
    private static int cloudFX, cloudFY, cloudFPhase;
    private static int cloudGX, cloudGY, cloudGPhase;
    private static int cloudHX, cloudHY, cloudHPhase;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeed;
    private static int pendingCount;
    private static boolean flagA;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean chainMode;
    private static int stepCount;
    private static Sprite firstSprite;   // 第一个精灵
    private static Sprite secondSprite;   // 第二个精灵
    private static int pendingHits;
    private static int extraCount;
    private static int[] idsA;
    private static int[] idsB;
    private static int[] idsC;
    private static int[] idsD;
    private static int[] idsE;
    private static int[] idsF;
    private static boolean flagD;
    private static int countA;
    private static boolean flagE;
    private static int countB;
    private static boolean showingPanel;
    private static byte messageCode;
    private static int messageTimer;
    private static int cursor;
    static int cursorIndex;
    private static int amount;
    private static int bonusSlot;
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
    static int index;
    private static int cellKind;
    private static boolean detailShown;
    private static int detailY1;
    private static int detailY;
    private static int[] cellData;
    private static int compactIndex;
    static int cursorRow;
    static int animPhase;
    static int bonusId;
    static int bonusCount;
    static int offsetC;
    private static int cursor2;
    private static int cursorOffset;
    private static int listMode;
    private static int listCursor;
    private static int meterTickA;
    private static int meterTickB;
    private static int meterMode;
    private static int meterRateA;
    private static int meterRateB;
    private static int costColumn;
    static int[] colorCodes;
    static int[] barCaps;
    private static int[] pendingDelta;
    private static int[] oldDelta;
    private static int[] newDelta;
    private static int equipSlot;
    private static boolean confirmPending;
    static boolean inTransition;
    static int layoutMode;
    private static int returnScreen;
    private static int mode;
    private static int savedScreenB;
    private static int quantity;
    private static int totalCost;
    private static int colIndex;
    private static int[] rowValues;
    private static int pageRowsB;
    private static int[] pageTable;
    private static int pageInitB;
    private static int pageRowsA;
    private static int pageInitA;
    private static int state;
    private static int[] tableValues;
    static int bannerX;
    static int bannerY;
    static int bannerFrame;
    static int[] pickRects;
    private static int[] barLimits;
    private static boolean boughtA;
    private static boolean boughtB;
    private static boolean boughtC;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int category;
    static int[] layoutRows;
    private static int barWidth;
    private static String titleText;
    static int animState;
    private static int bonusMode;
    private static int currentOption;
    private static int subOption;
    private static int menuState;
    private static int screenState;
    static int[] optionValues;
    private static int optionIndex;
    private static int[] slot1Data;
    private static boolean loadSlot1Pending;
    private static int[] slot2Data;
    private static boolean loadSlot2Pending;
    private static int[] slot3Data;
    private static boolean loadSlot3Pending;
    private static boolean slot1Used;
    private static boolean slot2Used;
    private static boolean slot3Used;
    private static boolean needsRefresh;
    private static int scrollY2;
    private static int[] barValues;
    private static int[] barLengths;
    private static int frameDelay;
    private static Font font;
    private static int fadeLevel;
    public static int hintState;
    public static int hintMode;
    public static int hintIndex;
    private static int textInset;
    private static int textLimit;
    private static int[][] glyphColors;
    public static int[] colorPair;
    private static int mode2;
    private static int modeArg;
    private static int flashTimer;
    private static String flashText;
    private static int soundLevel;
    private static int soundLimit;
    private static String[] trackPaths;
    public static boolean soundOn;
    private static int currentTrack;
    private static Player player;
    private static int defaultTrack;

    static {
        int[] menuIdsAlt = {328, 332, 333, 334, 330, 335};
        exitPending = true;
        slideX1 = 120;
        slideX2 = 240;
        prevSlideX = -40;
        slideDirection = 0;
        slideSpeed = 40;
        needsRandomInit = true;
        selectionConfirmed = true;
        int[] pointCoords = {25, 70, 195, 65, 215, 155, 100, 145, 35, 165, 35, 225, 100, 195, 165, 270};
        cloudAX = 0;
        cloudAY = 360;
        cloudAPhase = 0;
        cloudBX = 0;
        cloudBY = 320;
        cloudBPhase = 0;
        cloudCX = 0;
        cloudCY = 300;
        cloudCPhase = 0;
        cloudDX = 0;
        cloudDY = 220;
        cloudDPhase = 0;
        cloudEX = 0;
        cloudEY = 270;
        cloudEPhase = 0;
        cloudFX = 0;
        cloudFY = 190;
        cloudFPhase = 0;
        cloudGX = 0;
        cloudGY = 110;
        cloudGPhase = 0;
        cloudHX = 0;
        cloudHY = 260;
        cloudHPhase = 0;
        particleX = new int[40];
        particleY = new int[40];
        particleSpeed = new int[40];
        flagA = true;
        flagB = true;
        flagC = true;
        chainMode = false;
        stepCount = 1;
        pendingHits = 10;
        idsA = new int[]{3, 12, 13, 25, 26, 41, 42, 57, 62};
        idsB = new int[]{5, 16, 17, 19, 30, 47, 48, 58, 63};
        idsC = new int[]{8, 19, 20, 31, 32, 49, 50};
        idsD = new int[]{34, 68, 69, 70, 71, 76, 77, 78, 79, 80, 81};
        idsE = new int[]{36, 57, 62, 68, 69, 70, 71, 76, 77, 78, 79, 80, 81};
        idsF = new int[]{37, 58, 63, 68, 69, 70, 71, 76, 77, 78, 79, 80, 81};
        flagD = false;
        flagE = false;
        showingPanel = false;
        messageCode = 0;
        messageTimer = 7;
        cursorIndex = 0;
        amount = 0;
        bonusSlot = 0;
        equipSlotA = 1;
        equipSlotB = 2;
        equipSlotC = 3;
        equipSlotD = 4;
        equipSlotE = 5;
        equippedIds = new int[6];
        totalCost2 = 0;
        cellWidth = 27;
        cellHeight = 26;
        listOffset = 0;
        detailShown = true;
        detailY1 = 250;
        detailY = 250;
        cellData = new int[81];
        compactIndex = 0;
        cursorRow = 0;
        animPhase = 0;
        bonusId = 0;
        bonusCount = 0;
        offsetC = 50;
        cursor2 = 0;
        cursorOffset = 0;
        meterTickA = 100;
        meterTickB = 100;
        costColumn = 10;
        colorCodes = new int[]{1, 0, 0};
        barCaps = new int[10];
        pendingDelta = new int[10];
        oldDelta = new int[10];
        newDelta = new int[10];
        confirmPending = true;
        inTransition = true;
        layoutMode = 0;
        mode = 1;
        savedScreenB = 1;
        quantity = 1;
        rowValues = new int[12];
        pageTable = new int[53];
        pageInitB = 0;
        pageRowsA = 0;
        pageInitA = 0;
        tableValues = new int[]{20, 60, 38, 440, 57, 830, 75, 1220, 93, 1610, 111, 2000, 129, 2390, 147, 2780, 165, 3170, 183,
                3560, 5, 40, 12, 60, 16, 120, 22, 200, 28, 240, 33, 294, 39, 348, 44, 402, 50, 456, 55, 510, 61, 564,
                66, 618, 72, 672, 77, 726, 83, 780, 88, 834, 94, 888, 99, 942, 105, 996, 110, 1050, 3, 50, 8, 80, 15,
                160, 20, 206, 26, 261, 32, 316, 38, 371, 44, 425, 50, 480, 56, 535, 62, 590, 68, 645, 74, 700, 80, 754,
                86, 809};
        pickRects = new int[3];
        barLimits = new int[]{120, 300, 480, 660, 840, 1020, 1200, 1380, 1560, 1740, 60, 90, 120, 150, 180, 210, 240, 270, 300,
                330, 360, 390, 420, 450, 480, 510, 540, 570, 600, 630, 90, 135, 180, 225, 270, 315, 360, 405, 450, 495,
                540, 585, 630, 675, 720};
        boughtA = false;
        boughtB = false;
        boughtC = false;
        panelX = 25;
        panelY = 51;
        panelWidth = 190;
        panelHeight = 230;
        layoutRows = new int[3];
        barWidth = 0;
        animState = 10;
        bonusMode = 0;
        currentOption = 100;
        subOption = 1;
        screenState = 0;
        optionValues = new int[5];
        slot1Data = new int[9];
        loadSlot1Pending = true;
        slot2Data = new int[9];
        loadSlot2Pending = true;
        slot3Data = new int[9];
        loadSlot3Pending = true;
        needsRefresh = true;
        scrollY2 = 190;
        barValues = new int[]{16, 14, 5, 1, -3, -2, 2};
        int[] offsets = {16, 12, 2, -8, -12};
        barLengths = new int[]{18, 15, -2, 0};
        frameDelay = 80;
        int[][] frameTable = {{2, barValues[6], 0, barValues[6], 1, barValues[6], 500}, {2, barValues[2], 0, barValues[2], 1, barValues[2], frameDelay},
                {2, barValues[1], 0, barValues[1], 1, barValues[1], frameDelay}, {2, barValues[0], 0, barValues[0], 1, barValues[0], frameDelay, 2},
                {-1, barLengths[0], -1, barLengths[0], -1, barLengths[0], frameDelay}, {-1, barLengths[0], 5, barLengths[0], -1, barLengths[0], frameDelay},
                {-1, barLengths[0], 5, barLengths[1], -1, barLengths[0], frameDelay}, {-1, barLengths[0], 5, barLengths[2], -1, barLengths[0], frameDelay},
                {-1, barLengths[0], 5, barLengths[3], -1, barLengths[0], frameDelay}, {-1, barLengths[0], 5, barLengths[0], -1, barLengths[0], frameDelay},
                {-1, barLengths[0], 5, barLengths[1], 5, barLengths[0], frameDelay, 1}, {-1, barLengths[0], 5, barLengths[2], 5, barLengths[1], frameDelay},
                {5, barLengths[0], 5, barLengths[3], 5, barLengths[2], frameDelay}, {5, barLengths[1], 5, barLengths[0], 5, barLengths[3], frameDelay},
                {5, barLengths[2], 5, barLengths[1], 5, barLengths[0], frameDelay}, {5, barLengths[3], 5, barLengths[2], 5, barLengths[1], frameDelay},
                {5, barLengths[0], 5, barLengths[3], 5, barLengths[2], frameDelay}, {5, barLengths[1], 5, barLengths[0], 5, barLengths[3], frameDelay},
                {5, barLengths[2], 2, barValues[0], 5, barLengths[0], frameDelay}, {5, barLengths[3], 2, barValues[1], 5, barLengths[1], frameDelay},
                {5, barLengths[0], 2, barValues[2], 5, barLengths[2], frameDelay}, {5, barLengths[1], 2, barValues[3], 5, barLengths[3], frameDelay},
                {5, barLengths[2], 2, barValues[4], 5, barLengths[0], frameDelay}, {5, barLengths[3], 2, barValues[5], 5, barLengths[1], frameDelay},
                {3, barValues[0], 2, barValues[6], 5, barLengths[2], frameDelay}, {3, barValues[1], 2, barValues[6], 5, barLengths[3], frameDelay},
                {3, barValues[2], 2, barValues[6], 5, barLengths[0], frameDelay}, {3, barValues[3], 2, barValues[6], 5, barLengths[1], frameDelay},
                {3, barValues[4], 2, barValues[6], 5, barLengths[2], frameDelay}, {3, barValues[5], 2, barValues[6], 5, barLengths[3], frameDelay},
                {4, barValues[0], 2, barValues[6], 3, barValues[6], frameDelay}, {4, barValues[1], 2, barValues[6], 3, barValues[6], frameDelay},
                {4, barValues[2], 2, barValues[6], 3, barValues[6], frameDelay}, {4, barValues[6], 2, barValues[6], 3, barValues[6], 1000}};
        int[] columnsA = {107, 160, 212};
        int[] columnsB = {88, 159, 231};
        font = Font.getFont(0, 0, 8);
        hintMode = -1;
        hintIndex = -1;
        textInset = 5;
        textLimit = 247;
        glyphColors = new int[][]{{16777215, 4533803}, {4533803, 65535}, {4533803, 16742208}, {16711680, 4734269},
                {16711680, 4533803}};
        colorPair = new int[2];
        mode2 = 0;
        modeArg = 0;
        flashTimer = 0;
        soundLevel = 1;
        soundLimit = 10;
        trackPaths = new String[]{"/battle2.mid", "/trailer1.mid", "/sound_0.mp3", "/sound1.mid"};
        defaultTrack = 3;
    }

    /**
     * Starts a screen fade unless one is already running; force cancels the running fade first so
     * the new settings win. Despite their names, cursorPos holds the fade flags, selectedIndex the
     * duration in frames and fadeColor an ARGB value whose top byte is the peak alpha.
     */
    public static void startFade(int mask, int duration, int color, boolean force) {
        if (force) {
            active = false;
        }
        if (!active) {
            cursorPos = mask;
            fadeFrame = 0;
            selectedIndex = duration;
            active = true;
            fadeColor = color;
        }
    }

    /**
     * Draws the fade overlay only when the fade flags share a bit with mask, so one fade can be
     * drawn on just the layers that ask for it. Each call that draws also advances fadeFrame, so
     * this must run exactly once per frame for the timing to hold.
     */
    public static void drawFade(Graphics graphics, int mask) {
        graphics.setClip(0, 0, 240, 320);
        if ((cursorPos & mask) != 0) {
            // Bits 0x10 and 0x08 select a ramp; without either the colour is drawn at its full
            // stored alpha every frame.
            if ((cursorPos & 0x18) != 0) {
                int alpha = fadeColor >>> 24;
                int alphaValue;
                if ((cursorPos & 0x10) != 0) {
                    // Fade in: alpha rises linearly from 0 to the peak. With peak 255 and duration
                    // 10, frame 5 gives 255*5/10 = 127. A duration of 0 divides by zero here, so
                    // ramped fades need a duration of at least 1.
                    alphaValue = alpha * fadeFrame / selectedIndex;
                } else {
                    // Fade out: the same ramp reversed, from the peak down to 0 at the last frame.
                    alphaValue = alpha * (selectedIndex - fadeFrame) / selectedIndex;
                }
                // Replaces the top byte of the colour with the computed alpha and keeps the RGB
                // part.
                fillRoundBox(0, 0, 240, 320, fadeColor & 0xffffff | alphaValue << 24, graphics);
            } else {
                fillRoundBox(0, 0, 240, 320, fadeColor, graphics);
            }
            // A negative duration never ends the fade, which suits a held overlay; otherwise the
            // fade clears after duration+1 drawn frames.
            if (selectedIndex >= 0 && ++fadeFrame > selectedIndex) {
                active = false;
            }
        }
        // Bit 4 also shows a hint string over the fade, but only while a hint mode is set and the
        // index is not negative.
        if ((cursorPos & 4) != 0 && hintMode != -1 && hintIndex >= 0) {
            drawWrappedText(MainGameCanvas.stringTableB[hintIndex], graphics, 120, 54, 220, 16777215, 4533803, 17, 0, 0, 240, 320);
        }
    }

    /**
     * Pauses the game by switching the canvas to state 50 and remembering where to return. A state
     * of 0 is ignored entirely, and 50 pauses without overwriting the stored return state, so
     * pausing twice cannot make the pause screen return to itself.
     */
    public static void setPendingState(int state) {
        if (state == 0) {
            return;
        }
        if (state != 50) { //50意为不记录状态
            pendingState = state;
        }
        MainGameCanvas.state = 50;
    }

    /**
     * Pause screen: blacks out the whole display and waits for the confirm key, then returns to
     * the stored state.
     */
    public static void drawPauseText(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawWrappedText("游戏暂停|按确认键或5键继续", graphics, 120, 140, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
        if (MainGameCanvas.isKeyHeld(1048576)) {
            // Music restarts only when there is a real state to go back to.
            if (pendingState != 0) {
                playTrack(-1);
            }
            MainGameCanvas.state = pendingState;
        }
    }

    // Restart the red border flash once it has run out
    public static void resetCounter() {
        if (score == 5) {
            score = 0;
        }
    }

    // Red border outlines with an alpha gradient, fading over five frames
    public static void drawHitFlash(Graphics graphics) {
        // score counts frames of the flash; from 5 on nothing is drawn until resetCounter sets it
        // back to 0.
        if (score >= 5) {
            return;
        }
        int count = 2;
        // Number of nested outlines: 2 for frames 0 and 1, then 2*(5-score)/3, which gives 2, 1, 0
        // for frames 2, 3, 4.
        if (score >= 2) {
            count = 2 * (5 - score) / 3;
        }
        for (int idx = 0; idx < count; idx++) {
            // Outer rings are more opaque: with 2 rings the outer one gets alpha 255 and the inner
            // one 127.
            int alphaColor = 0xff0000 | 255 * (count - idx) / count << 24;
            Graphics canvas = graphics;
            int colorValue = alphaColor;
            // Each ring is inset by one pixel per side, so the width and height shrink by 2 per
            // ring; the extra -1 keeps drawRect inside the 240x320 screen.
            int height = 320 - (idx << 1) - 1;
            int width = 240 - (idx << 1) - 1;
            int y = idx;
            int x = idx;
            canvas.setColor(colorValue);
            canvas.drawRect(x, y, width, height);
        }
        score++;
    }

    // Trigger screen shake; only the duration argument is used, the other settings are fixed
    public static void triggerShake(int flags, int amount, int step, int period, int direction, int duration, int limit) {
        // A new shake starts only when none is running or the current one is past its 10th tick,
        // so rapid triggers do not keep restarting it. Flag 2 moves only cameraY, starting at 3
        // pixels and losing 1 every second tick.
        if (shakeTick > 10 || shakeAmount == 0) {
            shakeFlags = 2;
            shakeAmount = 3;
            shakeStep = 1;
            shakeDuration = duration;
            shakeDirection = 2;
            shakeDelay = 0;
            shakePeriod = 2;
            shakeTick = 0;
        }
    }

    // Update shake motion (called once per frame)
    public static void updateShake() {
        if (shakeAmount <= 0) {
            return;
        }
        int dx = shakeAmount;
        int dy = shakeAmount;

        // 映射二进制位：第0位代表X轴，第1位代表Y轴
        dx *= (shakeDirection & 1) != 0 && shakeTick % 2 == 0 ? -1 : 1;
        dy *= (shakeDirection & 2) != 0 && shakeTick % 2 == 0 ? -1 : 1;

        if ((shakeFlags & 1) != 0) {
            MainGameCanvas.cameraX += dx;
        }
        if ((shakeFlags & 2) != 0) {
            MainGameCanvas.cameraY += dy;
        }
        // While a delay remains, or on ticks that are not multiples of the period, the amplitude
        // holds. Otherwise it decays by shakeStep and is clamped at 0, which ends the shake.
        if (shakeDelay > 0 || shakeTick % shakePeriod != 0) {
            --shakeDelay;
        } else {
            if (((shakeAmount -= shakeStep) < 0)) {
                shakeAmount = 0;
            }
        }
        ++shakeTick;
        // The duration is a hard cap even if the amplitude has not reached zero yet.
        if (shakeTick > shakeDuration) {
            shakeAmount = 0;
        }
    }

    // progress rules
    static void advanceProgress() {
        // Level 50 is the cap: progress is pinned to the full requirement and no further levels
        // are taken. valueTable rows are 13 wide, and entry 12 of the current level's row is the
        // requirement to level up.
        if (Actor.stepSize >= 50) {
            Actor.stepSize = 50;
            Actor.tick = Actor.gold = MainGameCanvas.valueTable[Actor.stepSize * 13 - 1];
            delta = 0;
            pendingHits++;
            return;
        }
        Actor.gold = MainGameCanvas.valueTable[Actor.stepSize * 13 - 1];
        delta = Actor.bonus;
        // In state 17, each call grants 20 when the bonus is over 100 and 10 otherwise; chain mode
        // pours this into progressAccum instead of tick.
        if (MainGameCanvas.state == 17) {
            if (delta > 100) {
                progressAccum += 20;
                pendingHits++;
            } else {
                progressAccum += 10;
                pendingHits++;
            }
        }
        // Once the accumulated amount reaches the bonus, the grant is finished and nothing more is
        // applied.
        if (progressAccum >= delta) {
            return;
        }
        // Chain mode applies the whole remaining grant at once, and may gain several levels.
        if (chainMode) {
            if (Actor.tick >= Actor.gold) {
                // 处理可能连续升多级的极端情况
                remaining = Actor.tick + delta - progressAccum;
                // Each level up restores the first two stats to their maximums and recomputes the
                // stats for the new level. The gold requirement is updated after the subtraction,
                // so the next pass compares against the new level's row.
                while (remaining >= Actor.gold) {
                    leveledUp = true;
                    pendingHits = 0;
                    Actor.stepSize++;
                    calcPositions();
                    remaining = Actor.tick - Actor.gold;
                    Actor.gold = MainGameCanvas.valueTable[Actor.stepSize * 13 - 1];
                    Actor.player.stats[0] = Actor.player.maxStats[0];
                    Actor.player.stats[1] = Actor.player.maxStats[1];
                    Actor.tick = remaining;
                }
            }
            // The skip path also clamps at level 50 but keeps looping while remaining covers the
            // requirement, then marks the grant as fully consumed.
            if (skipRequested) {
                remaining = Actor.tick + delta - progressAccum;
                while (remaining >= Actor.gold) {
                    leveledUp = true;
                    pendingHits = 0;
                    if (Actor.stepSize >= 50) {
                        Actor.stepSize = 50;
                    } else {
                        Actor.stepSize++;
                    }
                    calcPositions();
                    remaining -= Actor.gold;
                    Actor.gold = MainGameCanvas.valueTable[Actor.stepSize * 13 - 1];
                    Actor.player.stats[0] = Actor.player.maxStats[0];
                    Actor.player.stats[1] = Actor.player.maxStats[1];
                    Actor.tick = remaining;
                }
                Actor.tick = remaining;
                progressAccum = delta;
                skipRequested = false;
            }
            return;
        }
        if (MainGameCanvas.state == 17) {
            if (delta > 100) {
                Actor.tick += 20;
                pendingHits++;
            }
            if (delta <= 100) {
                Actor.tick += 10;
                pendingHits++;
            }
        }
        // Normal mode: the loop handles carry-over that spans several levels, leaving tick below
        // the new requirement.
        if (Actor.tick >= Actor.gold) {
            while (Actor.tick >= Actor.gold) {
                leveledUp = true;
                pendingHits = 0;
                Actor.stepSize++;
                calcPositions();
                Actor.tick -= Actor.gold;
                Actor.gold = MainGameCanvas.valueTable[Actor.stepSize * 13 - 1];
                Actor.player.stats[0] = Actor.player.maxStats[0];
                Actor.player.stats[1] = Actor.player.maxStats[1];
            }
        }
    }

    // Recompute the stat values from the table row of the current level plus bonuses
    static void calcPositions() {
        Actor.counters[6] = MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13 + 8] + barCaps[6];
        Actor.counters[7] = MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13 + 9] + barCaps[9];
        Actor.counters[8] = MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13 + 10] + barCaps[8];
        Actor.counters[9] = MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13 + 11] + barCaps[7];
        Actor.player.maxStats[0] = MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13] + MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13 + 10] * 10 + barCaps[0];
        Actor.player.maxStats[1] = MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13 + 1] + MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13 + 11] * 5 + barCaps[1];
        Actor.counters[0] = MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13 + 2] + Actor.counters[6] / 10 * 15 + barCaps[2];
        Actor.counters[1] = MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13 + 3] + (MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13 + 10] / 10 << 1) + barCaps[3];
        Actor.counters[2] = MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13 + 4] + Actor.counters[9] / 10 * 7;
        Actor.counters[3] = MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13 + 5] + (Actor.counters[9] / 10 << 1);
        Actor.counters[4] = MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13 + 6] + MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13 + 9] / 10 + barCaps[5];
        Actor.counters[5] = MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13 + 7] + MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13 + 8] / 10 + MainGameCanvas.valueTable[(Actor.stepSize - 1) * 13 + 9] / 5 + barCaps[4];
        Actor.player.stats[2] = Actor.counters[0];
        Actor.player.stats[3] = Actor.counters[1];
    }

    // Copy the first two maximum stats into the current stats
    static void syncPositions() {
        Actor.player.stats[0] = Actor.player.maxStats[0];
        Actor.player.stats[1] = Actor.player.maxStats[1];
    }

    /**
     * Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; the month is zero-based, hence
     * +1. Hours and minutes are taken from the time of day in seconds, so 3725 gives 1:02.
     */
    private static void readClock() {
        Calendar calendar;
        currentScreen = (calendar = Calendar.getInstance()).get(1);
        streak = calendar.get(2) + 1;
        scoreValue = calendar.get(5);
        lastKey = WorldUtil.getTime(3) % 86400 / 3600;
        minutes = WorldUtil.getTime(3) % 86400 % 3600 / 60;
    }

    // Draw clock digits
    private static void drawClock(int seconds, Graphics graphics) {
        // seconds is split into hours and minutes the same way; the values below 10 get a leading
        // zero frame drawn from sprite 21.
        lastKey = seconds / 3600;
        minutes = seconds % 3600 / 60;
        graphics.setClip(0, 0, 240, 290);
        // The negative colour is an ARGB value with alpha in its high byte, drawn as a translucent
        // backing box.
        fillRoundBox(97, 32, 45, 12, -1440735200, graphics);
        if (lastKey < 10) {
            MainGameCanvas.sprites[21].draw(0, 67, 101, 35, false, false);
        }
        drawNumber(lastKey, 67, 116, 35, 72, graphics);
        MainGameCanvas.sprites[21].drawFrame(0, 78, 116, 36, false, false, graphics);
        if (minutes < 10) {
            MainGameCanvas.sprites[21].drawFrame(0, 67, 121, 35, false, false, graphics);
            drawNumber(minutes, 67, 136, 35, 72, graphics);
            return;
        } else if (minutes == 11) {
            drawNumber(minutes, 67, 132, 35, 72, graphics);
            return;
        } else if (minutes == 0) {
            drawNumber(minutes, 67, 135, 35, 72, graphics);
            graphics.setClip(0, 0, 240, 320);
            drawNumber(minutes, 67, 136, 35, 72, graphics);
        } else {
            drawNumber(minutes, 67, 136, 35, 72, graphics);
        }
    }
}

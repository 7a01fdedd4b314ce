import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MenuScreen implements GameConstants {

    public static int currentScene = 0;
    public static int fadeDuration = 0;    // Fade duration in frames
    public static int fadeFlags = 0;        // Fade flags (0x08 fade out, 0x10 fade in)
    public static int fadeFrame = 0;        // Current fade frame
    public static boolean fadeActive;             // Fade active flag
    public static int fadeColor = 0;        // Fade color (alpha|RGB)
    private static int pendingState;           // State to enter after pause
    public static int hitFlashFrame;
    private static int shakeFlags;
    private static int shakeAmount;
    private static int shakeStep;
    private static int shakeDuration;
    private static int shakeDirection;
    private static int shakeDelay;
    private static int shakeTick;
    private static int shakePeriod;
    private static int progressAccum = 0;
    private static int expReward;
    private static boolean leveledUp;
    private static boolean skipRequested = false;
    private static int remaining;
    static int clockYear;
    static int clockMonth;
    static int clockDay;
    static int clockHour;
    static int minutes;
    private static int scrollY = 0;
    // quick-slot item ids, -1 when the slot is empty
    static int quickItemKey7 = -1;
    static int quickItemKey9 = -1;
    public static Image backdrop;
    private static int bottomBarY = 275;
    private static int weaponIconFrame = 0;
    static Image backgroundImage;
    static Image barImage;
    private static int[] menuItems;
    private static int[] menuItemIds = {328, 329, 332, 333, 334, 330, 335};
    private static int menuCursor;
    private static boolean anyKeyPrompt;
    private static int outgoingLabelX;
    private static int incomingRightX;
    private static int incomingLeftX;
    private static int slideDirection;
    private static int slideSpeed;
    private static boolean needsRandomInit;
    private static boolean probeSaves;
    private static Image lastLogoImage;
    static Image frameImage;
    static int loadingTipIndex;
    static int loadProgress;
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
    private static boolean snapGainShown;
    private static boolean rollPending;
    private static boolean rollShown;
    private static boolean chainMode;
    private static int rollPhase;
    private static Sprite firstSprite;   // 第一个精灵
    private static Sprite secondSprite;   // 第二个精灵
    private static int levelUpTicks;
    private static int extraCount;
    private static int[] rareItemsA;
    private static int[] rareItemsB;
    private static int[] rareItemsC;
    private static int[] commonItemsA;
    private static int[] commonItemsB;
    private static int[] commonItemsC;
    private static boolean flagD;
    private static int countA;
    private static boolean flagE;
    private static int countB;
    private static boolean rewardPanelPending;
    private static byte menuPage;
    private static int menuFocus;
    private static int cursor;
    static int testMenuPage;
    private static int pickedScene;
    private static int bonusSlot;
    private static int equipSlotA;
    private static int equipSlotB;
    private static int equipSlotC;
    private static int equipSlotD;
    private static int equipSlotE;
    // Currently shown equipment ids.
    static int[] equippedIds;
    static int playerMoney;
    private static int cellWidth;
    private static int cellHeight;
    private static int listOffset;
    private static int cellIcon;
    private static int cellCount;
    static int slotFillIndex;
    private static int cellItemId;
    private static boolean detailShown;
    private static int itemMenuDescY;
    private static int shopDescY;
    /**
     * Each entry packs two values: the low 8 bits are the item id (0 means an empty cell) and the
     * bits above are the count, so 0x0305 is three of item 5.
     */
    private static int[] gridItems; //low byte: item id, higher bits: count
    private static int compactIndex;
    static int rewardItemId;
    static int rewardItemCount;
    static int bonusId;
    static int bonusCount;
    static int rewardPanelTimer;
    private static int gridCursor;
    private static int cursorOffset;
    private static int cursorItemKind;
    private static int actionCursor;
    private static int hpRefillTick;
    private static int mpRefillTick;
    private static int meterMode;
    private static int hpRefillRate;
    private static int mpRefillRate;
    private static int partVariantColumn;
    static int[] partVariants;
    static int[] equipBonus;
    // Per-stat values: the pending delta, then the worn and the candidate item's stat rows.
    private static int[] pendingDelta;
    private static int[] wornStatRow;
    private static int[] candidateStatRow;
    private static int equipSlot;
    private static boolean confirmPending;
    static boolean shopChoiceOpen;
    static int shopMode;
    private static int requestedShopPage;
    private static int shopPage;
    private static int buyScreen;
    private static int quantity;
    private static int totalCost;
    private static int buyCursor;
    private static int[] consumableStock;
    private static int consumableStockFilled;
    private static int[] equipmentStock;
    private static int equipmentStockFilled;
    private static int sellInputStep;
    private static int[] weaponPowerTable;
    public static int talkedSpawnIndex;
    public static int lastDialogueLine;
    public static int dialogueLine;
    static int[] pickRects;
    private static int[] barLimits;
    private static boolean firstWeaponUpgradeBought;
    private static boolean secondWeaponUpgradeBought;
    private static boolean thirdWeaponUpgradeBought;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int skillCursor;
    static int[] savedClock;
    private static int barWidth;
    private static String titleText;
    static int titleAnimState;
    private static int helpScrollY;
    private static int selectedSlot;
    private static int subOption;
    private static int slotMenuStep;
    private static int screenState;   // 0=prompt, 1=slot select, 2=overwrite confirm
    static int[] optionValues;
    private static int optionIndex;
    private static int[] slot1Data;
    private static boolean slot1SummaryPending;
    private static int[] slot2Data;
    private static boolean slot2SummaryPending;
    private static int[] slot3Data;
    private static boolean slot3SummaryPending;
    private static boolean slot1Used;
    private static boolean slot2Used;
    private static boolean slot3Used;
    private static boolean needsRefresh;
    private static int creditsScrollY;
    static int[] barValues;
    private static int[] barLengths;
    private static int frameDelay;
    private static Font font;
    private static int letterboxSize;
    public static int hintState;
    private static int portraitX;
    private static int portraitY;
    private static int[][] colorTable;   // {fill, outline} per colour code
    public static int[] textState;
    private static int flashKind;
    private static int flashArg;
    private static int flashTimer;
    private static String flashText;
    private static int soundLevel;
    private static int soundLimit;
    private static String[] trackPaths;
    public static boolean soundOn;
    private static int currentTrack;
    private static Player player;
    private static int defaultTrack;
    static int thirdWeaponBonus;
    private static int titleSpread;
    public static boolean musicEnabled;
   private static int gainShown;
   private static Sprite levelUpSprite;
   private static Sprite heroSprite;
   private static int rollAmount;
   private static boolean awaitingInput;
   private static int hasPick;
   private static boolean resultShown;
   private static int lastPicked;
    private static int questTab;
    static int panelY2;
    static int panelX1;
    static int firstWeaponBonus;
    static int secondWeaponBonus;
    private static int sellDrawStep;
    public static int menuValue = 0;
    // set by the test menu: a map enemy the hero walks into starts no battle.
    public static boolean noEncounters;
    static int pendingIndex = -1;
    public static Image sharedImage;
    static Image overlayImage;
    static int menuTimer;
    static int menuStep;
    static int menuCounter;
    static int menuOffset;
    static int menuLimit;
    public static int[] sharedValues;

    static {
        int[] menuIdsAlt = {328, 332, 333, 334, 330, 335};
        anyKeyPrompt = true;
        outgoingLabelX = 120;
        incomingRightX = 240;
        incomingLeftX = -40;
        slideDirection = 0;
        slideSpeed = 40;
        needsRandomInit = true;
        probeSaves = true;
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
        snapGainShown = true;
        rollPending = true;
        rollShown = true;
        chainMode = false;
        rollPhase = 1;
        levelUpTicks = 10;
        rareItemsA = new int[]{3, 12, 13, 25, 26, 41, 42, 57, 62};
        rareItemsB = new int[]{5, 16, 17, 19, 30, 47, 48, 58, 63};
        rareItemsC = new int[]{8, 19, 20, 31, 32, 49, 50};
        commonItemsA = new int[]{34, 68, 69, 70, 71, 76, 77, 78, 79, 80, 81};
        commonItemsB = new int[]{36, 57, 62, 68, 69, 70, 71, 76, 77, 78, 79, 80, 81};
        commonItemsC = new int[]{37, 58, 63, 68, 69, 70, 71, 76, 77, 78, 79, 80, 81};
        flagD = false;
        flagE = false;
        rewardPanelPending = false;
        menuPage = 0;
        menuFocus = 7;
        testMenuPage = 0;
        pickedScene = 0;
        bonusSlot = 0;
        equipSlotA = 1;
        equipSlotB = 2;
        equipSlotC = 3;
        equipSlotD = 4;
        equipSlotE = 5;
        equippedIds = new int[6];
        playerMoney = 0;
        cellWidth = 27;
        cellHeight = 26;
        listOffset = 0;
        detailShown = true;
        itemMenuDescY = 250;
        shopDescY = 250;
        gridItems = new int[81];
        compactIndex = 0;
        rewardItemId = 0;
        rewardItemCount = 0;
        bonusId = 0;
        bonusCount = 0;
        rewardPanelTimer = 50;
        gridCursor = 0;
        cursorOffset = 0;
        hpRefillTick = 100;
        mpRefillTick = 100;
        partVariantColumn = 10;
        partVariants = new int[]{1, 0, 0};
        equipBonus = new int[10];
        pendingDelta = new int[10];
        wornStatRow = new int[10];
        candidateStatRow = new int[10];
        confirmPending = true;
        shopChoiceOpen = true;
        shopMode = 0;
        shopPage = 1;
        buyScreen = 1;
        quantity = 1;
        consumableStock = new int[12];
        equipmentStock = new int[53];
        consumableStockFilled = 0;
        equipmentStockFilled = 0;
        barLimits = new int[]{20, 60, 38, 440, 57, 830, 75, 1220, 93, 1610, 111, 2000, 129, 2390, 147, 2780, 165, 3170, 183,
                3560, 5, 40, 12, 60, 16, 120, 22, 200, 28, 240, 33, 294, 39, 348, 44, 402, 50, 456, 55, 510, 61, 564,
                66, 618, 72, 672, 77, 726, 83, 780, 88, 834, 94, 888, 99, 942, 105, 996, 110, 1050, 3, 50, 8, 80, 15,
                160, 20, 206, 26, 261, 32, 316, 38, 371, 44, 425, 50, 480, 56, 535, 62, 590, 68, 645, 74, 700, 80, 754,
                86, 809};
        pickRects = new int[3];
        weaponPowerTable = new int[]{120, 300, 480, 660, 840, 1020, 1200, 1380, 1560, 1740, 60, 90, 120, 150, 180, 210, 240, 270, 300,
                330, 360, 390, 420, 450, 480, 510, 540, 570, 600, 630, 90, 135, 180, 225, 270, 315, 360, 405, 450, 495,
                540, 585, 630, 675, 720};
        firstWeaponUpgradeBought = false;
        secondWeaponUpgradeBought = false;
        thirdWeaponUpgradeBought = false;
        panelX = 25;
        panelY = 51;
        panelWidth = 190;
        panelHeight = 230;
        savedClock = new int[5];
        barWidth = 0;
        titleAnimState = 10;
        helpScrollY = 0;
        selectedSlot = 1;
        subOption = 1;
        screenState = 0;
        optionValues = new int[5];
        slot1Data = new int[9];
        slot1SummaryPending = true;
        slot2Data = new int[9];
        slot2SummaryPending = true;
        slot3Data = new int[9];
        slot3SummaryPending = true;
        needsRefresh = true;
        creditsScrollY = 190;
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
        lastDialogueLine = -1;
        dialogueLine = -1;
        portraitX = 5;
        portraitY = 247;
        colorTable = new int[][]{{16777215, 4533803}, {4533803, 65535}, {4533803, 16742208}, {16711680, 4734269},
                {16711680, 4533803}};
        textState = new int[2];
        flashKind = 0;
        flashArg = 0;
        flashTimer = 0;
        soundLevel = 1;
        soundLimit = 10;
        trackPaths = new String[]{"/battle2.mid", "/trailer1.mid", "/sound_0.mp3", "/sound1.mid"};
        defaultTrack = 3;
    }

    /**
     * Starts a screen fade unless one is already running; force cancels the running fade first so
     * the new settings win. fadeFlags holds the fade flags, fadeDuration the
     * duration in frames and fadeColor an ARGB value whose top byte is the peak alpha.
     */
    public static void startFade(int mask, int duration, int color, boolean force) {
        if (force) {
            fadeActive = false;
        }
        if (!fadeActive) {
            fadeFlags = mask;
            fadeFrame = 0;
            fadeDuration = duration;
            fadeActive = true;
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
        if ((fadeFlags & mask) != 0) {
            // Bits 0x10 and 0x08 select a ramp; without either the colour is drawn at its full
            // stored alpha every frame.
            if ((fadeFlags & 0x18) != 0) {
                int peakAlpha = fadeColor >>> 24;
                int alphaValue;
                if ((fadeFlags & 0x10) != 0) {
                    // Fade in: alpha rises linearly from 0 to the peak. With peak 255 and duration
                    // 10, frame 5 gives 255*5/10 = 127. A duration of 0 divides by zero here, so
                    // ramped fades need a duration of at least 1.
                    alphaValue = peakAlpha * fadeFrame / fadeDuration;
                } else {
                    // Fade out: the same ramp reversed, from the peak down to 0 at the last frame.
                    alphaValue = peakAlpha * (fadeDuration - fadeFrame) / fadeDuration;
                }
                // Replaces the top byte of the colour with the computed alpha and keeps the RGB
                // part.
                fillRoundBox(0, 0, 240, 320, fadeColor & 0xffffff | alphaValue << 24, graphics);
            } else {
                fillRoundBox(0, 0, 240, 320, fadeColor, graphics);
            }
            // A negative duration never ends the fade, which suits a held overlay; otherwise the
            // fade clears after duration+1 drawn frames.
            if (fadeDuration >= 0 && ++fadeFrame > fadeDuration) {
                fadeActive = false;
            }
        }
        // Bit 4 also shows a dialogue line over the fade, but only while a line range is set (lastDialogueLine
        // not -1) and the line index dialogueLine is not negative.
        if ((fadeFlags & 4) != 0 && lastDialogueLine != -1 && dialogueLine >= 0) {
            drawWrappedText(MainGameCanvas.sceneTexts[dialogueLine], graphics, 120, 54, 220, 16777215, 4533803, 17, 0, 0, 240, 320);
        }
    }

    /**
     * Pauses the game by switching the canvas to state 50 and remembering where to return. A state
     * of 0 is ignored entirely, and 50 pauses without overwriting the stored return state, so
     * pausing twice cannot make the pause screen return to itself.
     */
    public static void pauseGame(int state) {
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
    public static void paintPauseScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawWrappedText("游戏暂停|按确认键或5键继续", graphics, 120, 140, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
        if (MainGameCanvas.isKeyJustPressed(1048576)) {
            // Music restarts only when there is a real state to go back to.
            if (pendingState != 0) {
                playTrack(-1);
            }
            MainGameCanvas.state = pendingState;
        }
    }

    // Restart the red border flash once it has run out
    public static void resetHitFlash() {
        if (hitFlashFrame == 5) {
            hitFlashFrame = 0;
        }
    }

    // Red border outlines with an alpha gradient, fading over five frames
    public static void drawHitFlash(Graphics graphics) {
        // hitFlashFrame counts frames of the flash; from 5 on nothing is drawn until resetHitFlash sets it
        // back to 0.
        if (hitFlashFrame >= 5) {
            return;
        }
        int ringCount = 2;
        // Number of nested outlines: 2 for frames 0 and 1, then 2*(5-hitFlashFrame)/3, which gives 2, 1, 0
        // for frames 2, 3, 4.
        if (hitFlashFrame >= 2) {
            ringCount = 2 * (5 - hitFlashFrame) / 3;
        }
        for (int idx = 0; idx < ringCount; idx++) {
            // Outer rings are more opaque: with 2 rings the outer one gets alpha 255 and the inner
            // one 127.
            int alphaColor = 0xff0000 | 255 * (ringCount - idx) / ringCount << 24;
            // Each ring is inset by one pixel per side, so the width and height shrink by 2 per
            // ring; the extra -1 keeps drawRect inside the 240x320 screen.
            int height = 320 - (idx << 1) - 1;
            int width = 240 - (idx << 1) - 1;
            graphics.setColor(alphaColor);
            graphics.drawRect(idx, idx, width, height);
        }
        hitFlashFrame++;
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
        // are taken. levelStats rows are 13 wide, and entry 12 of the current level's row is the
        // requirement to level up.
        if (Actor.playerLevel >= 50) {
            Actor.playerLevel = 50;
            Actor.expPoints = Actor.nextLevelExp = MainGameCanvas.levelStats[Actor.playerLevel * 13 - 1];
            expReward = 0;
            levelUpTicks++;
            return;
        }
        Actor.nextLevelExp = MainGameCanvas.levelStats[Actor.playerLevel * 13 - 1];
        expReward = Actor.bonus;
        // In state 17, each call grants 20 when the bonus is over 100 and 10 otherwise, the last one
        // only what is left; progressAccum counts what is granted, and chain mode grants the rest.
        int step = 0;
        if (MainGameCanvas.state == 17) {
            if (expReward > 100) {
                step = 20;
                levelUpTicks++;
            } else {
                step = 10;
                levelUpTicks++;
            }
        }
        // Once the accumulated amount reaches the bonus, the grant is finished and nothing more is
        // applied.
        if (progressAccum >= expReward) {
            return;
        }
        // Chain mode applies the whole remaining grant at once, and may gain several levels.
        if (chainMode) {
            if (Actor.expPoints >= Actor.nextLevelExp) {
                // 处理可能连续升多级的极端情况
                remaining = Actor.expPoints + expReward - progressAccum;
                // Each level up restores the first two stats to their maximums and recomputes the
                // stats for the new level. The requirement nextLevelExp is updated after the subtraction,
                // so the next pass compares against the new level's row.
                while (remaining >= Actor.nextLevelExp) {
                    leveledUp = true;
                    levelUpTicks = 0;
                    Actor.playerLevel++;
                    calcStats();
                    remaining = Actor.expPoints - Actor.nextLevelExp;
                    Actor.nextLevelExp = MainGameCanvas.levelStats[Actor.playerLevel * 13 - 1];
                    Actor.player.stats[0] = Actor.player.maxStats[0];
                    Actor.player.stats[1] = Actor.player.maxStats[1];
                    Actor.expPoints = remaining;
                }
            }
            // The skip path also clamps at level 50 but keeps looping while remaining covers the
            // requirement, then marks the grant as fully consumed.
            if (skipRequested) {
                remaining = Actor.expPoints + expReward - progressAccum;
                while (remaining >= Actor.nextLevelExp) {
                    leveledUp = true;
                    levelUpTicks = 0;
                    if (Actor.playerLevel >= 50) {
                        Actor.playerLevel = 50;
                    } else {
                        Actor.playerLevel++;
                    }
                    calcStats();
                    remaining -= Actor.nextLevelExp;
                    Actor.nextLevelExp = MainGameCanvas.levelStats[Actor.playerLevel * 13 - 1];
                    Actor.player.stats[0] = Actor.player.maxStats[0];
                    Actor.player.stats[1] = Actor.player.maxStats[1];
                    Actor.expPoints = remaining;
                }
                Actor.expPoints = remaining;
                progressAccum = expReward;
                skipRequested = false;
            }
            return;
        }
        if (MainGameCanvas.state == 17) {
            step = Math.min(step, expReward - progressAccum);
            progressAccum += step;
            Actor.expPoints += step;
            levelUpTicks++;
        }
        // Normal mode: the loop handles carry-over that spans several levels, leaving expPoints below
        // the new requirement.
        if (Actor.expPoints >= Actor.nextLevelExp) {
            while (Actor.expPoints >= Actor.nextLevelExp) {
                leveledUp = true;
                levelUpTicks = 0;
                Actor.playerLevel++;
                calcStats();
                Actor.expPoints -= Actor.nextLevelExp;
                Actor.nextLevelExp = MainGameCanvas.levelStats[Actor.playerLevel * 13 - 1];
                Actor.player.stats[0] = Actor.player.maxStats[0];
                Actor.player.stats[1] = Actor.player.maxStats[1];
            }
        }
    }

    // Recompute the stat values from the table row of the current level plus bonuses
    static void calcStats() {
        Actor.derivedStats[6] = MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13 + 8] + equipBonus[6];
        Actor.derivedStats[7] = MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13 + 9] + equipBonus[9];
        Actor.derivedStats[8] = MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13 + 10] + equipBonus[8];
        Actor.derivedStats[9] = MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13 + 11] + equipBonus[7];
        Actor.player.maxStats[0] = MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13] + MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13 + 10] * 10 + equipBonus[0];
        Actor.player.maxStats[1] = MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13 + 1] + MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13 + 11] * 5 + equipBonus[1];
        Actor.derivedStats[0] = MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13 + 2] + Actor.derivedStats[6] / 10 * 15 + equipBonus[2];
        Actor.derivedStats[1] = MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13 + 3] + (MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13 + 10] / 10 << 1) + equipBonus[3];
        Actor.derivedStats[2] = MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13 + 4] + Actor.derivedStats[9] / 10 * 7;
        Actor.derivedStats[3] = MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13 + 5] + (Actor.derivedStats[9] / 10 << 1);
        Actor.derivedStats[4] = MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13 + 6] + MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13 + 9] / 10 + equipBonus[5];
        Actor.derivedStats[5] = MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13 + 7] + MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13 + 8] / 10 + MainGameCanvas.levelStats[(Actor.playerLevel - 1) * 13 + 9] / 5 + equipBonus[4];
        Actor.player.stats[2] = Actor.derivedStats[0];
        Actor.player.stats[3] = Actor.derivedStats[1];
    }

    // Copy the first two maximum stats into the current stats
    static void refillStats() {
        Actor.player.stats[0] = Actor.player.maxStats[0];
        Actor.player.stats[1] = Actor.player.maxStats[1];
    }

    /**
     * Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; the month is zero-based, hence
     * +1. Hours and minutes are taken from the time of day in seconds, so 3725 gives 1:02.
     */
    private static void readClock() {
        Calendar calendar = Calendar.getInstance();
        clockYear = calendar.get(1);
        clockMonth = calendar.get(2) + 1;
        clockDay = calendar.get(5);
        clockHour = WorldUtil.getTime(3) % 86400 / 3600;
        minutes = WorldUtil.getTime(3) % 86400 % 3600 / 60;
    }

    // Draw clock digits
    private static void drawClock(int seconds, Graphics graphics) {
        // seconds is split into hours and minutes the same way; the values below 10 get a leading
        // zero frame drawn from sprite 21.
        clockHour = seconds / 3600;
        minutes = seconds % 3600 / 60;
        graphics.setClip(0, 0, 240, 290);
        // The negative colour is an ARGB value with alpha in its high byte, drawn as a translucent
        // backing box.
        fillRoundBox(97, 32, 45, 12, -1440735200, graphics);
        if (clockHour < 10) {
            MainGameCanvas.sprites[21].draw(0, 67, 101, 35, false, false);
        }
        drawNumber(clockHour, 67, 116, 35, 72, graphics);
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

    /**
     * Draws the in-game overlay every frame: dialogue box, timed flash message, chapter title, top
     * bar, stat meters, footer and the reward panel. Several steps also advance state, so calling
     * this more than once per frame speeds up the animations and refills.
     */
    public static void paintHud(final Graphics g) {
        if (MainGameCanvas.cutsceneActive && MenuScreen.dialogueLine >= 0) {
            int portraitKind = 9;
            try {
                // The first character of a dialogue line picks the portrait. If it is missing or
                // not a digit, the value stays 9, which matches no case, so no portrait is drawn.
                portraitKind = Integer.parseInt(MainGameCanvas.sceneTexts[MenuScreen.dialogueLine].substring(0, 1));
            }
            catch (Exception ex) {}
            switch (portraitKind) {
                case 0: {
                    // The second character picks the portrait frame. Unlike the first character,
                    // it is parsed without a guard.
                    switch (Integer.parseInt(MainGameCanvas.sceneTexts[MenuScreen.dialogueLine].substring(1, 2))) {
                        case 0: {
                            MainGameCanvas.sprites[16].draw(0, 0, MenuScreen.portraitX, MenuScreen.portraitY, false, false);
                            break;
                        }
                        case 1: {
                            MainGameCanvas.sprites[16].draw(0, 1, MenuScreen.portraitX, MenuScreen.portraitY, false, false);
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    switch (Integer.parseInt(MainGameCanvas.sceneTexts[MenuScreen.dialogueLine].substring(1, 2))) {
                        case 0: {
                            MainGameCanvas.sprites[19].draw(0, 0, MenuScreen.portraitX + 240 + 1, MenuScreen.portraitY, true, false);
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    MainGameCanvas.sprites[18].draw(0, 0, MenuScreen.portraitX + 240 - 8, MenuScreen.portraitY, true, false);
                    break;
                }
                case 3: {
                    switch (Integer.parseInt(MainGameCanvas.sceneTexts[MenuScreen.dialogueLine].substring(1, 2))) {
                        case 0: {
                            MainGameCanvas.sprites[17].draw(0, 0, MenuScreen.portraitX + 240 - 25, MenuScreen.portraitY, true, false);
                            break;
                        }
                    }
                    break;
                }
            }
            g.setClip(0, 0, 240, 320);
            final int boxHeight = 55;
            final int boxWidth = 229;
            final int boxX = 5;
            g.setColor(5846560);
            g.drawRect(boxX, 245, 229, 55);
            g.drawRect(boxX + 2, 247, boxWidth - 4, boxHeight - 4);
            g.setColor(15526042);
            g.drawRect(boxX + 1, 246, boxWidth - 2, boxHeight - 2);
            // Graphics.setColor(int) uses only the low 24 bits as RGB, so the high byte of this
            // constant has no effect on the fill.
            fillRoundBox(boxX + 2, 248, boxWidth - 3, boxHeight - 5, -930590680, g);
            g.setClip(0, 0, 240, 320);
            // dialogueLine walks the dialogue lines up to lastDialogueLine inclusive. lastDialogueLine of -1 marks
            // that there are no pending lines.
            if (MenuScreen.dialogueLine <= MenuScreen.lastDialogueLine) {
                try {
                    g.setClip(0, 0, 240, 320);
                    // Text after the two control characters is laid out incrementally. textState
                    // carries the layout position between frames, and layoutText returns the
                    // updated pair.
                    MenuScreen.textState = layoutText(MainGameCanvas.sceneTexts[MenuScreen.dialogueLine].substring(2, MainGameCanvas.sceneTexts[MenuScreen.dialogueLine].length()), g, MenuScreen.textState[0], MenuScreen.textState[1], 20, 253, 205, 50, 1, true);
                    // A first element of -1 means the current line has been fully shown, so the
                    // next line starts from position 0.
                    if (MenuScreen.textState[0] == -1) {
                        ++MenuScreen.dialogueLine;
                        if (MenuScreen.dialogueLine <= MenuScreen.lastDialogueLine) {
                            MenuScreen.textState[0] = 0;
                            MenuScreen.textState[1] = 0;
                        }
                        else {
                            MenuScreen.textState[0] = 0;
                            MenuScreen.textState[1] = 0;
                            // After the last line, both indices are reset so the box is not drawn
                            // again until new lines are queued.
                            MenuScreen.dialogueLine = -1;
                            MenuScreen.lastDialogueLine = -1;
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
                MenuScreen.dialogueLine = -1;
                MenuScreen.lastDialogueLine = -1;
            }
        }
        g.setClip(0, 0, 240, 320);
        // The flash message stays for flashTimer frames and counts down once per paint. flashKind of
        // -2 or -3 picks the prefix text; any other value shows an empty string.
        if (MenuScreen.flashTimer > 0) {
            MenuScreen.flashText = "";
            if (MenuScreen.flashKind == -2) {
                MenuScreen.flashText = MainGameCanvas.texts[338] + MainGameCanvas.texts[MenuScreen.flashArg];
            }
            else if (MenuScreen.flashKind == -3) {
                MenuScreen.flashText = MainGameCanvas.texts[339] + MainGameCanvas.texts[MenuScreen.flashArg];
            }
            drawOutlinedText(MenuScreen.flashText, 120, 50, 17, true, g, 16777215, 4533803, MenuScreen.font);
            --MenuScreen.flashTimer;
        }
        // Chapter titles are shown only for currentScene values outside 17..54.
        if (MenuScreen.currentScene < 17 || MenuScreen.currentScene > 54) {
            if (MenuScreen.currentScene == 0) {
                final String msg = MainGameCanvas.sceneTitles[MenuScreen.currentScene];
                // titleAnimState 10 means the title animation is finished. Any other value keeps
                // drawing and stepping it.
                if (MenuScreen.titleAnimState != 10) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(3342336);
                    g.fillRect(123 - MenuScreen.barWidth / 2, 101, MenuScreen.barWidth, 3);
                    g.setColor(16777215);
                    g.fillRect(120 - MenuScreen.barWidth / 2, 100, MenuScreen.barWidth, 2);
                    MenuScreen.titleText = "\u5e8f\u7ae0";
                    // The text offset follows half of titleSpread but is capped at 22 here and at 18
                    // for the heading. The title therefore spreads away from the bar by at most
                    // that much.
                    drawWrappedText(msg, g, 170, 82 + ((MenuScreen.titleSpread / 2 > 22) ? 22 : (MenuScreen.titleSpread / 2)), 240, 16777215, 4533803, 24, 0, 105, 240, 100);
                    drawWrappedText(MenuScreen.titleText, g, 70, 99 - ((MenuScreen.titleSpread / 2 > 18) ? 18 : (MenuScreen.titleSpread / 2)), 240, 16777215, 4533803, 20, 0, 0, 240, 100);
                    // Sequence for the first chapter: the bar widens by 10 per frame to 100 (state
                    // 0), the text spreads by 3 per frame to 50 (state 2), closes back (state 3),
                    // then the bar narrows (state 1). When the width clamps at -1, the animation
                    // is done.
                    switch (MenuScreen.titleAnimState) {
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
                            MenuScreen.titleSpread += 3;
                            if (MenuScreen.titleSpread >= 50) {
                                MenuScreen.titleSpread = 50;
                            }
                            break;
                        }
                        case 3: {
                            MenuScreen.titleSpread -= 3;
                            if (MenuScreen.titleSpread < 0) {
                                MenuScreen.titleSpread = -1;
                            }
                            break;
                        }
                    }
                    if (MenuScreen.barWidth == 100) {
                        MenuScreen.titleAnimState = 2;
                        // Setting the width to 101 keeps this check from firing again on later
                        // frames. The narrowing then runs 101, 91, … 1, -9, which clamps to -1.
                        MenuScreen.barWidth = 101;
                    }
                    if (MenuScreen.titleSpread == 50) {
                        MenuScreen.titleAnimState = 3;
                    }
                    if (MenuScreen.titleSpread == -1) {
                        MenuScreen.titleAnimState = 1;
                        // Setting the spread to 0 keeps the -1 check from re-entering state 1 on
                        // every frame.
                        MenuScreen.titleSpread = 0;
                    }
                    if (MenuScreen.barWidth == -1) {
                        MenuScreen.titleSpread = 0;
                        MenuScreen.titleAnimState = 10;
                    }
                }
            }
            else {
                final String msg = MainGameCanvas.sceneTitles[MenuScreen.currentScene];
                if (MenuScreen.titleAnimState != 10) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(3342336);
                    g.fillRect(123 - MenuScreen.barWidth / 2, 129, MenuScreen.barWidth, 3);
                    g.setColor(16777215);
                    g.fillRect(120 - MenuScreen.barWidth / 2, 128, MenuScreen.barWidth, 2);
                    drawWrappedText(msg, g, 120, 125 - ((MenuScreen.titleSpread / 2 > 18) ? 18 : (MenuScreen.titleSpread / 2)), 240, 16777215, 4533803, 17, 0, 0, 240, 128);
                    // Same sequence as the first chapter, but the bar moves 20 per frame and the
                    // spread reaches 80. The state numbers are shifted by one.
                    switch (MenuScreen.titleAnimState) {
                        case 0: {
                            // There is no break here, so state 0 resets both sizes and falls
                            // through into state 1. The bar widens by 20 on this same frame.
                            MenuScreen.titleSpread = (MenuScreen.barWidth = 0);
                            MenuScreen.titleAnimState = 1;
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
                            MenuScreen.titleSpread += 3;
                            if (MenuScreen.titleSpread >= 80) {
                                MenuScreen.titleSpread = 80;
                            }
                            break;
                        }
                        case 4: {
                            MenuScreen.titleSpread -= 3;
                            if (MenuScreen.titleSpread < 0) {
                                MenuScreen.titleSpread = -1;
                            }
                            break;
                        }
                    }
                    if (MenuScreen.barWidth == 100) {
                        MenuScreen.titleAnimState = 3;
                        MenuScreen.barWidth = 101;
                    }
                    if (MenuScreen.titleSpread == 80) {
                        MenuScreen.titleAnimState = 4;
                    }
                    if (MenuScreen.titleSpread == -1) {
                        MenuScreen.titleAnimState = 2;
                        MenuScreen.titleSpread = 0;
                    }
                    if (MenuScreen.barWidth == -1) {
                        MenuScreen.titleSpread = 0;
                        MenuScreen.titleAnimState = 10;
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
        MainGameCanvas.sprites[25].drawFrame(0, 43, 180, 0, false, false, g);
        Minimap.drawMinimap(g, 185, 5);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(130, 8, 50, 25);
        g.setColor(3486529);
        g.fillRect(131, 9, 23, 23);
        g.fillRect(156, 9, 23, 23);
        // The upper bits of an item count (>> 8) hold the quantity. An icon is drawn only when the
        // slot holds an item and at least one is owned.
        if (MenuScreen.quickItemKey7 != -1 && MainGameCanvas.itemSlots[MainGameCanvas.findItemIndex(MenuScreen.quickItemKey7)] >> 8 > 0) {
            MainGameCanvas.sprites[23].drawFrame(0, MenuScreen.quickItemKey7, 141, 33, false, false, g);
        }
        if (MenuScreen.quickItemKey9 != -1 && MainGameCanvas.itemSlots[MainGameCanvas.findItemIndex(MenuScreen.quickItemKey9)] >> 8 > 0) {
            MainGameCanvas.sprites[23].drawFrame(0, MenuScreen.quickItemKey9, 167, 33, false, false, g);
        }
        MainGameCanvas.sprites[25].drawFrame(0, 5, 124, 0, false, false, g);
        MainGameCanvas.sprites[25].drawFrame(0, 5, 151, 0, false, false, g);
        MainGameCanvas.sprites[21].drawFrame(0, 74, 128, 4, false, false, g);
        MainGameCanvas.sprites[21].drawFrame(0, 76, 154, 4, false, false, g);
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
        MainGameCanvas.sprites[16].drawFrame(0, 2, 0, 32, false, false, g);
        // The clip height of 640 lets the footer sprites draw past the 320-pixel screen height
        // without being cut.
        g.setClip(0, 0, 240, 640);
        if (MainGameCanvas.state == 9 || MainGameCanvas.state == 22) {
            drawGameFooter();
        }
        else {
            drawFooter();
        }
        // gradual refill of the two stats, clamped to their maximum
        if (MenuScreen.hpRefillTick < 91 && MenuScreen.hpRefillTick <= 92) {
            switch (MenuScreen.meterMode) {
                case 0: {
                    // In mode 0, the rate/10 is added at ticks 0, 10, … 90, which is ten times.
                    // Example: rate 50 adds 5 ten times, 50 in total, minus any integer-division
                    // remainder.
                    if (MenuScreen.hpRefillTick % 10 == 0) {
                        Actor.player.stats[0] = ((Actor.player.stats[0] + MenuScreen.hpRefillRate / 10 >= Actor.player.maxStats[0]) ? Actor.player.maxStats[0] : (Actor.player.stats[0] + MenuScreen.hpRefillRate / 10));
                        break;
                    }
                    break;
                }
                case 1: {
                    // In mode 1, the rate/5 is added at ticks 0, 20, 40, 60 and 80, which is five
                    // times. The full rate is added at half the frequency.
                    if (MenuScreen.hpRefillTick % 20 == 0) {
                        Actor.player.stats[0] = ((Actor.player.stats[0] + MenuScreen.hpRefillRate / 5 >= Actor.player.maxStats[0]) ? Actor.player.maxStats[0] : (Actor.player.stats[0] + MenuScreen.hpRefillRate / 5));
                        break;
                    }
                    break;
                }
            }
            ++MenuScreen.hpRefillTick;
        }
        if (MenuScreen.mpRefillTick < 91 && MenuScreen.mpRefillTick <= 92) {
            switch (MenuScreen.meterMode) {
                case 0: {
                    if (MenuScreen.mpRefillTick % 10 == 0) {
                        Actor.player.stats[1] = ((Actor.player.stats[1] + MenuScreen.mpRefillRate / 10 >= Actor.player.maxStats[1]) ? Actor.player.maxStats[1] : (Actor.player.stats[1] + MenuScreen.mpRefillRate / 10));
                        break;
                    }
                    break;
                }
                case 1: {
                    if (MenuScreen.mpRefillTick % 20 == 0) {
                        Actor.player.stats[1] = ((Actor.player.stats[1] + MenuScreen.mpRefillRate / 5 >= Actor.player.maxStats[1]) ? Actor.player.maxStats[1] : (Actor.player.stats[1] + MenuScreen.mpRefillRate / 5));
                        break;
                    }
                    break;
                }
            }
            ++MenuScreen.mpRefillTick;
        }
        // The reward panel is drawn for 20 frames while rewardPanelTimer counts up from below 20.
        if (MenuScreen.rewardPanelTimer < 20) {
            ++MenuScreen.rewardPanelTimer;
            g.setClip(0, 0, 240, 240);
            fillRoundBox(38, 103, 164, 94, -1442840576, g);
            fillRoundBox(40, 105, 160, 90, 1157627903, g);
            drawWrappedText(MainGameCanvas.texts[438], g, 120, MenuScreen.panelY + 80, 190, 65535, 4533803, 65, 0, 0, 240, 320);
            if (MenuScreen.rewardItemId != 0 && MenuScreen.rewardItemCount != 0) {
                if (MenuScreen.rewardItemId == 82) {
                    drawWrappedText(MainGameCanvas.texts[314] + " X " + MenuScreen.rewardItemCount, g, 120, MenuScreen.panelY + 100, 240, 16742208, 4533803, 65, 0, 0, 240, 320);
                }
                else {
                    // Addition binds tighter than the shift, so the index is (rewardItemId + 75) * 2.
                    // Example: rewardItemId 3 gives text 156. The value 82 has its own text instead.
                    drawWrappedText(MainGameCanvas.texts[MenuScreen.rewardItemId + 75 << 1] + " X " + MenuScreen.rewardItemCount, g, 120, MenuScreen.panelY + 100, 240, 16742208, 4533803, 65, 0, 0, 240, 320);
                }
            }
            if (MenuScreen.bonusId != 0 && MenuScreen.bonusCount != 0) {
                drawWrappedText(MainGameCanvas.texts[MenuScreen.bonusId + 75 << 1] + " X " + MenuScreen.bonusCount, g, 120, MenuScreen.panelY + 125, 240, 16742208, 4533803, 65, 0, 0, 240, 320);
            }
        }
        else if (MenuScreen.rewardPanelTimer == 20) {
            MenuScreen.rewardPanelPending = false;
            MenuScreen.rewardItemId = 0;
            MenuScreen.rewardItemCount = 0;
            MenuScreen.bonusId = 0;
            MenuScreen.bonusCount = 0;
            ++MenuScreen.rewardPanelTimer;
        }
    }
    private static void paintFooter(final Graphics g) {
        if (MainGameCanvas.state == 9) {
            drawGameFooter();
        }
        else {
            drawFooter();
        }
    }
    /**
     * Black screen with two prompt lines. Confirming refills the two stats, picks a random loading tip and
     * moves to state 51.
     */
    static void paintGameOver(final Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawWrappedText(MainGameCanvas.texts[443], g, 120, 155, 240, 16777215, 0, 17, 0, 0, 240, 320);
        drawWrappedText(MainGameCanvas.texts[444], g, 120, 190, 240, 16777215, 0, 17, 0, 0, 240, 320);
        MainGameCanvas.sprites[25].draw(0, 15, 5, 300, false, false);
        MainGameCanvas.sprites[25].draw(0, 14, 215, 300, false, false);
        if (MainGameCanvas.isKeyJustPressed(1114112)) {
            refillStats();
            MenuScreen.loadingTipIndex = MainGameCanvas.randomRange(0, 9);
            MainGameCanvas.setState(51);
        }
    }
    static void paintEnding(final Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The text scrolls only when it is taller than 310 pixels. It moves up 1 pixel per frame,
        // and once it has fully left the top it restarts at 310.
        final int textHeight = drawWrappedText(MainGameCanvas.texts[445], g, 120, 110 + MenuScreen.scrollY, 190, 16777215, -1, 17, 0, 0, 240, 320);
        if (textHeight > 310 && --MenuScreen.scrollY <= 0 - textHeight) {
            MenuScreen.scrollY = 310;
        }
        MainGameCanvas.sprites[25].draw(0, 15, 5, 300, false, false);
        MainGameCanvas.sprites[25].draw(0, 14, 215, 300, false, false);
        // Confirming resets the cursor and picks a new random index before switching to state 51.
        if (MainGameCanvas.isKeyJustPressed(1114112)) {
            MenuScreen.cursor = 0;
            MenuScreen.loadingTipIndex = MainGameCanvas.randomRange(0, 9);
            MainGameCanvas.setState(51);
        }
    }

    public static void drawFooter() {
        MainGameCanvas.sprites[25].draw(0, 15, 6, 297, false, false);
        MainGameCanvas.sprites[25].draw(0, 14, 216, 297, false, false);
    }
    private static void drawGameFooter() {
        MainGameCanvas.sprites[25].draw(0, 16, 6, 297, false, false);
        MainGameCanvas.sprites[25].draw(0, 17, 216, 297, false, false);
    }
    private static void drawFooterFallback() {
        MainGameCanvas.sprites[25].draw(0, 15, 6, 297, false, false);
        MainGameCanvas.sprites[25].draw(0, 14, 216, 297, false, false);
    }
    /**
     * Draws the alternative status layout: a gradient banner at bottomBarY, a position track across
     * the top, the quick slots, the weapon icon and the two stat meters with numbers.
     */
    public static void paintStatusBar(final Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawRegion(MenuScreen.backdrop, 0, 0, 240, 20, 3, 120, 20, 3);
        // Each of the three loops paints one-pixel columns. The left and right 60 columns shade
        // toward the edges, and the middle is a flat colour.
        for (int i = 0; i <= 60; ++i) {
            g.setColor(39 + i / 15, i + 73 + 8, i + 108 + 1);
            g.fillRect(i, MenuScreen.bottomBarY, 1, 45);
        }
        for (int i = 60; i <= 180; ++i) {
            g.setColor(43, 141, 169);
            g.fillRect(i, MenuScreen.bottomBarY, 1, 45);
        }
        for (int i = 180; i <= 240; ++i) {
            g.setColor(43 - (i / 15 - 12), 141 - (i - 180 + 8), 169 - (i - 180 + 1));
            g.fillRect(i, MenuScreen.bottomBarY, 1, 45);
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
        g.drawImage(MenuScreen.backdrop, 120, MenuScreen.bottomBarY, 33);
        MainGameCanvas.sprites[25].draw(0, 3, 120, 0, false, false);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.fillRect(50 + MenuScreen.panelX - 25, 9, 140, 3);
        for (int j = 1; j < MainGameCanvas.battleActors.length - 1; ++j) {
            if (MainGameCanvas.battleActors[0] != null) {
                // posX >> 8 is scaled onto the 135-pixel track assuming a range of 0..360.
                // Example: 180 lands 67 pixels along the track. Actor 0 uses marker frame 20;
                // other live actors use frame 19.
                MainGameCanvas.sprites[25].draw(0, 20, 53 + MenuScreen.panelX - 25 + 135 * (MainGameCanvas.battleActors[0].posX >> 8) / 360, 15, false, false);
            }
            // Actors are marked only when present with a non-negative pooled value. The loop skips
            // the first and last array entries.
            if (MainGameCanvas.battleActors[j] != null && MainGameCanvas.battleActors[j].poolSlot >= 0) {
                MainGameCanvas.sprites[25].draw(0, 19, 53 + MenuScreen.panelX - 25 + 135 * (MainGameCanvas.battleActors[j].posX >> 8) / 360, 15, false, false);
            }
        }
        MainGameCanvas.sprites[25].draw(0, 18, 120, MenuScreen.bottomBarY + 15, false, false);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(183, MenuScreen.bottomBarY + 5, 50, 25);
        g.setColor(3486529);
        g.fillRect(184, MenuScreen.bottomBarY + 6, 23, 23);
        g.fillRect(209, MenuScreen.bottomBarY + 6, 23, 23);
        if (MenuScreen.quickItemKey7 != -1 && MainGameCanvas.itemSlots[MainGameCanvas.findItemIndex(MenuScreen.quickItemKey7)] >> 8 > 0) {
            MainGameCanvas.sprites[23].drawFrame(0, MenuScreen.quickItemKey7, 196, MenuScreen.bottomBarY + 30, false, false, g);
        }
        if (MenuScreen.quickItemKey9 != -1 && MainGameCanvas.itemSlots[MainGameCanvas.findItemIndex(MenuScreen.quickItemKey9)] >> 8 > 0) {
            MainGameCanvas.sprites[23].drawFrame(0, MenuScreen.quickItemKey9, 221, MenuScreen.bottomBarY + 30, false, false, g);
        }
        // the weapon icon cycles through frames 0..3
        switch (Actor.weaponIndex) {
            case 0: {
                final int frame = (MenuScreen.weaponIconFrame >= 3) ? 0 : (MenuScreen.weaponIconFrame + 1);
                MenuScreen.weaponIconFrame = frame;
                MainGameCanvas.sprites[23].draw(frame, 82, 157, MenuScreen.bottomBarY + 30, false, false);
                break;
            }
            case 1: {
                final int frame = (MenuScreen.weaponIconFrame >= 3) ? 0 : (MenuScreen.weaponIconFrame + 1);
                MenuScreen.weaponIconFrame = frame;
                MainGameCanvas.sprites[23].draw(frame, 83, 157, MenuScreen.bottomBarY + 30, false, false);
                break;
            }
            case 2: {
                final int frame = (MenuScreen.weaponIconFrame >= 3) ? 0 : (MenuScreen.weaponIconFrame + 1);
                MenuScreen.weaponIconFrame = frame;
                MainGameCanvas.sprites[23].draw(frame, 84, 157, MenuScreen.bottomBarY + 30, false, false);
                break;
            }
        }
        MainGameCanvas.sprites[25].draw(0, 5, 180, MenuScreen.bottomBarY, false, false);
        MainGameCanvas.sprites[25].draw(0, 5, 206, MenuScreen.bottomBarY, false, false);
        MainGameCanvas.sprites[25].draw(0, 5, 141, MenuScreen.bottomBarY, false, false);
        MainGameCanvas.sprites[21].draw(0, 74, 183, MenuScreen.bottomBarY + 4, false, false);
        MainGameCanvas.sprites[21].draw(0, 76, 209, MenuScreen.bottomBarY + 4, false, false);
        MainGameCanvas.sprites[21].draw(0, 67, 144, MenuScreen.bottomBarY + 4, false, false);
        MainGameCanvas.sprites[25].draw(0, 14, 216, 297, false, false);
        // A different frame is shown once the first stat falls below half of its maximum.
        if (Actor.player.stats[0] < Actor.player.maxStats[0] / 2) {
            MainGameCanvas.sprites[16].draw(0, 1, -16, MenuScreen.bottomBarY + 65, false, false);
        }
        else {
            MainGameCanvas.sprites[16].draw(0, 0, -16, MenuScreen.bottomBarY + 65, false, false);
        }
        MainGameCanvas.sprites[21].drawFrame(0, 79, 155, MenuScreen.bottomBarY + 32, false, false, g);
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
            MainGameCanvas.setState(27);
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

    /**
     * Draws the main menu with its drifting sprites and handles the item carousel.
     */
    public static void paintMainMenu(Graphics graphics) {
        // The carousel always shows the fixed id list; menuItems is rebound each frame, so edits
        // to menuItemIds take effect at once.
        menuItems = menuItemIds;
        // Particle arrays are seeded once per request; the flag must be set and the arrays
        // allocated before this runs or the loops throw.
        if (needsRandomInit) {
            for (int i = 0; i < particleSpeed.length; i++) {
                particleSpeed[i] = MainGameCanvas.randomRange(1, 5);
            }
            for (int i = 0; i < particleX.length; i++) {
                particleX[i] = MainGameCanvas.randomRange(0, 240);
            }
            for (int i = 0; i < particleY.length; i++) {
                particleY[i] = MainGameCanvas.randomRange(0, 320);
            }
            needsRandomInit = false;
        }
        // Full-screen clip is reset first because earlier screens may leave a narrower clip that
        // would hide the background.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 120, 160, 3);
        // Each sprite walks right for a number of frames, then left until its phase counter
        // resets, giving a sway; for A that is 16 frames right and 6 left before phase 22 returns
        // to 0.
        if (cloudAPhase <= 15) {
            // X wraps at the 240-pixel screen edge so the sprite re-enters from the opposite side.
            cloudAX = cloudAX >= 240 ? 0 : cloudAX + 1;
            cloudAPhase++;
        } else if (cloudAPhase > 15) {
            cloudAX = cloudAX <= 0 ? 240 : cloudAX - 1;
            cloudAPhase++;
        }
        if (cloudAPhase == 22) {
            cloudAPhase = 0;
        }
        // Y only ever decreases and wraps from 0 back to 320, so every sprite drifts upward
        // continuously.
        cloudAY = cloudAY <= 0 ? 320 : cloudAY - 1;
        MainGameCanvas.sprites[25].draw(0, 39, cloudAX, cloudAY, false, false);
        if (cloudBPhase <= 20) {
            cloudBX = cloudBX >= 240 ? 0 : cloudBX + 1;
            cloudBPhase++;
        } else if (cloudBPhase > 20) {
            cloudBX = cloudBX <= 0 ? 240 : cloudBX - 1;
            cloudBPhase++;
        }
        if (cloudBPhase == 27) {
            cloudBPhase = 0;
        }
        // B rises two pixels a frame; the wrap test uses the new value so Y never goes below 0.
        cloudBY = cloudBY - 2 <= 0 ? 320 : cloudBY - 2;
        MainGameCanvas.sprites[25].draw(0, 40, cloudBX, cloudBY, false, false);
        if (cloudCPhase <= 17) {
            cloudCX = cloudCX + 2 >= 240 ? 0 : cloudCX + 2;
            cloudCPhase++;
        } else if (cloudCPhase > 17) {
            cloudCX = cloudCX <= 0 ? 240 : cloudCX - 1;
            cloudCPhase++;
        }
        if (cloudCPhase == 22) {
            cloudCPhase = 0;
        }
        cloudCY = cloudCY <= 0 ? 320 : cloudCY - 1;
        MainGameCanvas.sprites[25].draw(0, 41, cloudCX, cloudCY, false, false);
        if (cloudDPhase <= 23) {
            // D moves right 4 pixels for 24 frames and left 1 pixel for 15 frames, a net drift of
            // 81 pixels to the right per cycle.
            cloudDX = cloudDX + 4 >= 240 ? 0 : cloudDX + 4;
            cloudDPhase++;
        } else if (cloudDPhase > 23) {
            cloudDX = cloudDX <= 0 ? 240 : cloudDX - 1;
            cloudDPhase++;
        }
        if (cloudDPhase == 39) {
            cloudDPhase = 0;
        }
        cloudDY = cloudDY <= 0 ? 320 : cloudDY - 1;
        MainGameCanvas.sprites[25].draw(0, 42, cloudDX, cloudDY, false, false);
        if (cloudEPhase <= 29) {
            cloudEX = cloudEX >= 240 ? 0 : cloudEX + 1;
            cloudEPhase++;
        } else if (cloudEPhase > 29) {
            cloudEX = cloudEX <= 0 ? 240 : cloudEX - 1;
            cloudEPhase++;
        }
        if (cloudEPhase == 33) {
            cloudEPhase = 0;
        }
        cloudEY = cloudEY <= 0 ? 320 : cloudEY - 1;
        MainGameCanvas.sprites[25].draw(0, 39, cloudEX, cloudEY, false, false);
        if (cloudFPhase <= 9) {
            cloudFX = cloudFX + 3 >= 240 ? 0 : cloudFX + 3;
            cloudFPhase++;
        } else if (cloudFPhase > 9) {
            // F moves right 3 per frame for 10 frames and left 2 per frame for 4 frames before
            // phase 14 resets.
            cloudFX = cloudFX - 2 <= 0 ? 240 : cloudFX - 2;
            cloudFPhase++;
        }
        if (cloudFPhase == 14) {
            cloudFPhase = 0;
        }
        cloudFY = cloudFY <= 0 ? 320 : cloudFY - 1;
        MainGameCanvas.sprites[25].draw(0, 40, cloudFX, cloudFY, false, false);
        if (cloudGPhase <= 15) {
            cloudGX = cloudGX >= 240 ? 0 : cloudGX + 1;
            cloudGPhase++;
        } else if (cloudGPhase > 15) {
            cloudGX = cloudGX <= 0 ? 240 : cloudGX - 1;
            cloudGPhase++;
        }
        if (cloudGPhase == 22) {
            cloudGPhase = 0;
        }
        cloudGY = cloudGY <= 0 ? 320 : cloudGY - 1;
        MainGameCanvas.sprites[25].draw(0, 39, cloudGX, cloudGY, false, false);
        if (cloudHPhase <= 17) {
            cloudHX = cloudHX + 2 >= 240 ? 0 : cloudHX + 2;
            cloudHPhase++;
        } else if (cloudHPhase > 17) {
            cloudHX = cloudHX <= 0 ? 240 : cloudHX - 1;
            cloudHPhase++;
        }
        if (cloudHPhase == 21) {
            cloudHPhase = 0;
        }
        cloudHY = cloudHY <= 0 ? 320 : cloudHY - 1;
        MainGameCanvas.sprites[25].draw(0, 40, cloudHX, cloudHY, false, false);
        // Particles all move up-right diagonally at their own speed, wrapping to 0 on X past 240
        // and to 320 on Y below 0.
        for (int i = 0; i < particleSpeed.length; i++) {
            particleX[i] = particleX[i] + particleSpeed[i] > 240 ? 0 : particleX[i] + particleSpeed[i];
            particleY[i] = particleY[i] - particleSpeed[i] < 0 ? 320 : particleY[i] - particleSpeed[i];
        }
        for (int i = 0; i < particleSpeed.length; i++) {
            // The frame is picked at random every draw, so particles flicker between frames 39 to
            // 42 if randomRange is inclusive.
            MainGameCanvas.sprites[25].draw(0, 39 + MainGameCanvas.randomRange(0, 3), particleX[i], particleY[i], false, false);
        }
        // Clip is reset again because the sprite drawing above may have changed it.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(barImage, 120, bottomBarY + 17, 33);
        
        // While anyKeyPrompt is set, the menu carousel is replaced by a single message that any key
        // dismisses.
        if (anyKeyPrompt) 
        {
            drawWrappedText(MainGameCanvas.texts[327], graphics, outgoingLabelX, 282, 240, 16777215, 4533803, 65, 0, 0, 240, 320);
            if (MainGameCanvas.isAnyKeyJustPressed()) 
            {
                anyKeyPrompt = false;
            }

        } 
        else 
        {
      
            MainGameCanvas.sprites[25].draw(0, 21, panelX + 165, 284, false, false);
            MainGameCanvas.sprites[25].draw(0, 21, panelX + 25, 284, true, false);
            // This narrow 10-pixel clip is in force while the item labels below are drawn.
            graphics.setClip(0, 0, 10, 320);
            // When the right-hand label has fully slid in to centre, the slide-left animation ends
            // and positions are reset for the next one.
            if (incomingRightX == 120) 
            {
                slideDirection = 0;
                outgoingLabelX = 120;
                incomingRightX = 240;
            }
            // When the outgoing label reaches the right edge, the slide-right animation ends.
            if (outgoingLabelX == 240) 
            {
                slideDirection = 0;
                outgoingLabelX = 120;
                incomingLeftX = -40;
            }
            // A positive direction means a slide is in progress toward the next item; the previous
            // item's label slides out left, clamped at -80, while the current slides in, clamped
            // at 120. The frame returns early so no key is read mid-slide.
            if (slideDirection > 0) 
            {
                // The index wraps: cursor 0 shows the last item as the previous one.
                drawTextLines(MainGameCanvas.texts[menuItems[menuCursor - 1 < 0 ? menuItems.length - 1 : menuCursor - 1]], outgoingLabelX = outgoingLabelX - slideSpeed <= -80 ? -80 : outgoingLabelX - slideSpeed, 265, 0, 1, 0, graphics);
                drawTextLines(MainGameCanvas.texts[menuItems[menuCursor]], incomingRightX = incomingRightX - slideSpeed <= 120 ? 120 : incomingRightX - slideSpeed, 265, 0, 1, 0, graphics);
                return;
            }
            // At rest only the current label is drawn, centred at x=120.
            if (slideDirection == 0) {
                drawTextLines(MainGameCanvas.texts[menuItems[menuCursor]], 120, 265, 1, 1, 0, graphics);
            }
            // A negative direction mirrors the slide: the current label comes in from -40 and the next
            // one leaves toward 240.
            if (slideDirection < 0) {
                drawTextLines(MainGameCanvas.texts[menuItems[menuCursor]], incomingLeftX = incomingLeftX + slideSpeed >= 120 ? 120 : incomingLeftX + slideSpeed, 265, 0, 1, 0, graphics);
                drawTextLines(MainGameCanvas.texts[menuItems[menuCursor + 1 > menuItems.length - 1 ? 0 : menuCursor + 1]], outgoingLabelX = outgoingLabelX + slideSpeed >= 240 ? 240 : outgoingLabelX + slideSpeed, 265, 0, 1, 0, graphics);
                return;
            }
            // Key 5 moves the cursor back and starts a slide; wrapping below 0 goes to the last
            // item and returns before the other keys are read.
            if (MainGameCanvas.isKeyJustPressed(5)) {
                slideDirection--;
                if (--menuCursor < 0) {
                    menuCursor = menuItems.length - 1;
                    return;
                }
            } else if (MainGameCanvas.isKeyJustPressed(10)) {
                slideDirection++;
                if (++menuCursor > menuItems.length - 1) {
                    menuCursor = 0;
                    return;
                }
            } else if (MainGameCanvas.isKeyJustPressed(1048576)) {
                switch (menuItems[menuCursor]) {
                    // Starting fresh clears level readiness, resets state and picks one of the
                    // loading tips shown by the loading screens via texts[346 +
                    // loadingTipIndex].
                    case 328:
                        MainGameCanvas.loadedFromSave = false;
                        probeSaves = true;
                        MainGameCanvas.resetState();
                        loadingTipIndex = MainGameCanvas.randomRange(0, 9);
                        MainGameCanvas.setState(10);
                        return;
                    case 329:
                        boolean noSavesFound;
                        // Slots 1 to 3 are probed only while probeSaves is set; the loop
                        // stops at the first slot that has a save, so i == 4 means none have one.
                        if (probeSaves) {
                            int i;

                            for (i = 1; i < 4 && !MainGameCanvas.hasSave(i); i++);
                            if (i == 4) {
                                noSavesFound = true;
                            } else {
                                noSavesFound = false;
                            }
                            probeSaves = false;
                        } else {
                            // When probeSaves is false, noSavesFound is false here, so the
                            // load path below is taken without probing slots.
                            noSavesFound = probeSaves;
                        }
                        // With no saves found, this item behaves exactly like starting a new game.
                        if (noSavesFound) {
                            MainGameCanvas.loadedFromSave = false;
                            probeSaves = true;
                            MainGameCanvas.resetState();
                            loadingTipIndex = MainGameCanvas.randomRange(0, 9);
                            MainGameCanvas.setState(10);
                            return;
                        }
                        // Each record is loaded before its matching slot reader runs; the pairs
                        // must stay in this order.
                        MainGameCanvas.loadRecord(1);
                        readSlot1Summary();
                        MainGameCanvas.loadRecord(2);
                        readSlot2Summary();
                        MainGameCanvas.loadRecord(3);
                        readSlot3Summary();
                        MainGameCanvas.setState(23);
                        probeSaves = true;
                        return;
                    case 330:
                        MainGameCanvas.setState(35);
                        probeSaves = true;
                        break;
                    case 332:
                        MainGameCanvas.setState(21);
                        probeSaves = true;
                        return;
                    case 333:
                        // helpScrollY is set before the state change so the next screen can read it.
                        helpScrollY = 70;
                        MainGameCanvas.setState(12);
                        probeSaves = true;
                        return;
                    case 334:
                        MainGameCanvas.setState(13);
                        probeSaves = true;
                        return;
                    case 335:
                        MainGameCanvas.setState(30);
                        probeSaves = true;
                        return;
                }
            }
        }
    }

    public static void paintExitToChannel(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        try {
            if (lastLogoImage == null) {
                lastLogoImage = Image.createImage("/logo/last.png");
            }
            graphics.drawImage(lastLogoImage, 120, 160, 3);
        } catch (IOException ex) {

        }
        // Text is drawn after the logo so it appears over the image.
        graphics.drawString("您确定要访问", 120, 115, 17);
        graphics.drawString("游戏频道并退", 120, 139, 17);
        graphics.drawString("出游戏吗？", 120, 160, 17);
        paintFooter(graphics);
        // Key 65536 opens the channel URL and then stops the game; a failed request is ignored and
        // the game still stops.
        if (MainGameCanvas.isKeyJustPressed(65536)) {
            try {
                Midlet.instance.platformRequest("http://gamechannel.example/gamecms/go/jpgd");
            } catch (Exception ex) {

            }
            MainGameCanvas.stopGame();
        } else {
            // Key 131072 drops the cached logo so its memory is freed, then returns to state 8.
            if (MainGameCanvas.isKeyJustPressed(131072)) {
                lastLogoImage = null;
                MainGameCanvas.setState(8);
            }

        }
    }

    static void paintMoreGames(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        try {
            if (lastLogoImage == null) {
                lastLogoImage = Image.createImage("/logo/last.png");
            }
            graphics.drawImage(lastLogoImage, 120, 160, 3);
        } catch (IOException ex) {
        }
        graphics.drawString("更多精彩游戏", 120, 115, 17);
        graphics.drawString("尽在游戏频道", 120, 139, 17);
        graphics.drawString("gamechannel.example", 120, 160, 17);
        paintFooter(graphics);
        if (MainGameCanvas.isKeyJustPressed(65536)) {
            try {
                Midlet.instance.platformRequest("http://gamechannel.example/gamecms/go/jpgd");
            } catch (Exception ex) {
            }
            MainGameCanvas.exitGame();
        } else {
            if (MainGameCanvas.isKeyJustPressed(131072)) {
                // On this screen both keys end the game; only the first one opens the URL first.
                MainGameCanvas.exitGame();
            }
        }
    }

    static void paintQuitPrompt(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawWrappedText(MainGameCanvas.texts[447], graphics, 120, 145, 240, 0xffffff, 0, 17, 0, 0, 240, 320);
        paintFooter(graphics);
        // 1114112 is 65536 plus 1048576, so either key value in that mask confirms here if
        // isKeyJustPressed tests a bitmask.
        if (MainGameCanvas.isKeyJustPressed(1114112)) 
        {
            MainGameCanvas.setState(34);
        }
        else if (MainGameCanvas.isKeyJustPressed(131072)) 
        {
            MainGameCanvas.setState(MainGameCanvas.previousState);
        }
    }

    static void paintNetworkExitPrompt(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Unlike the other prompts, confirm here returns to the previous state and the other key
        // goes on to state 33.
        drawWrappedText("联网并退出游戏是否继续?", graphics, 120, 145, 240, 0xffffff, 0, 17, 0, 0, 240, 320);
        MainGameCanvas.sprites[25].draw(0, 14, 6, 297, false, false);
        MainGameCanvas.sprites[25].draw(0, 15, 216, 297, false, false);
        if (MainGameCanvas.isKeyJustPressed(1114112)) {
            MainGameCanvas.setState(MainGameCanvas.previousState);
        } else {
            if (MainGameCanvas.isKeyJustPressed(131072)) {
                MainGameCanvas.setState(33);
            }

        }
    }

    public static void paintGameLoading(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        // The background is a vertical gradient drawn one row at a time; the colour is set in the
        // body and the row filled in the update clause, so row i gets colour i. At i=320 the
        // colour is (228, 209, 116).
        for (int i=0;
                i <= 320;
                graphics.fillRect(0, i++, 240, 1)) {
            graphics.setColor(57 + (i / 2 + 11), 220 - (i / 29), 222 - (i / 3));
        }
        graphics.setColor(0);
        graphics.fillRect(52, 106, 130, 33);
        // The clip width grows with progress, revealing the bar: at loadingProgress 60 it is 60 + 20 = 80
        // pixels wide.
        graphics.setClip(52, 100, MainGameCanvas.loadingProgress + MainGameCanvas.loadingProgress / 3, 40);
        graphics.drawImage(frameImage, 86, 124, 3);
        graphics.drawImage(frameImage, 154, 124, 3);
        MainGameCanvas.sprites[20].draw(0, 0, 21, 83, false, false);
        drawNumber(MainGameCanvas.loadingProgress, 67, 115, 120, 1, graphics);
        MainGameCanvas.sprites[21].drawFrame(0, 81, 126, 119, false, false, graphics);
        drawWrappedText(MainGameCanvas.texts[346 + loadingTipIndex], graphics, 120, creditsScrollY, 240, 0xffffff, 4533803, 17, 0, 0, 240, 320);
        // Progress advances 10 per frame, so this screen finishes after 11 frames.
        MainGameCanvas.loadingProgress += 10;
        // Progress is capped at 100 for the state change and then cleared, so the next loading
        // screen starts from 0.
        if (MainGameCanvas.loadingProgress > 100) 
        {
            MainGameCanvas.loadingProgress = 100;
            MainGameCanvas.setState(9);
            MainGameCanvas.loadingProgress = 0;
        }
    }

    static void paintMenuLoading(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        // Same gradient as the other loaders, with both setColor and fillRect in the update clause
        // and an empty body.
        for (int i = 0; i <= 320; graphics.setColor(57 + (i / 2 + 11), 220 - (i / 29), 222 - (i / 3)), graphics.fillRect(0, i++, 240, 1));
        graphics.setColor(0);
        graphics.fillRect(52, 106, 130, 33);
        // These loaders share loadProgress as their progress counter, so it must be 0 when any of them
        // starts.
        graphics.setClip(52, 100, loadProgress + loadProgress / 3, 40);
        graphics.drawImage(frameImage, 86, 124, 3);
        graphics.drawImage(frameImage, 154, 124, 3);
        MainGameCanvas.sprites[20].draw(0, 0, 21, 83, false, false);
        drawNumber(loadProgress, 67, 115, 120, 1, graphics);
        MainGameCanvas.sprites[21].drawFrame(0, 81, 126, 119, false, false, graphics);
        drawWrappedText(MainGameCanvas.texts[346 + loadingTipIndex], graphics, 120, creditsScrollY, 240, 0xffffff, 4533803, 17, 0, 0, 240, 320);
        // Steps of 20 finish in 6 frames; paintBootLoading steps by 10 and takes 11.
        loadProgress += 20;
        if (loadProgress > 100) {
            loadProgress = 100;
            MainGameCanvas.setState(8);
            loadProgress = 0;
        }
    }

    static void paintBootLoading(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int i=0;
                i <= 320;
                graphics.fillRect(0, i++, 240, 1)) {
            graphics.setColor(57 + (i / 2 + 11), 220 - (i / 29), 222 - (i / 3));
        }
        graphics.setColor(0);
        graphics.fillRect(52, 106, 130, 33);
        graphics.setClip(52, 100, loadProgress + loadProgress / 3, 40);
        graphics.drawImage(frameImage, 86, 124, 3);
        graphics.drawImage(frameImage, 154, 124, 3);
        MainGameCanvas.sprites[20].draw(0, 0, 21, 83, false, false);
        drawNumber(loadProgress, 67, 115, 120, 1, graphics);
        MainGameCanvas.sprites[21].drawFrame(0, 81, 126, 119, false, false, graphics);
        drawWrappedText(MainGameCanvas.texts[346 + loadingTipIndex], graphics, 120, creditsScrollY, 240, 0xffffff, 4533803, 17, 0, 0, 240, 320);
        loadProgress += 10;
        if (loadProgress > 100) 
        {
            loadProgress = 100;
            MainGameCanvas.setState(11);
            loadProgress = 0;
        }
    }

    static void paintSceneLoading(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int i=0;
                i <= 320;
                graphics.fillRect(0, i++, 240, 1)) {
            graphics.setColor(57 + (i / 2 + 11), 220 - (i / 29), 222 - (i / 3));
        }
        graphics.setColor(0);
        graphics.fillRect(52, 106, 130, 33);
        graphics.setClip(52, 100, loadProgress + loadProgress / 3, 40);
        graphics.drawImage(frameImage, 86, 124, 3);
        graphics.drawImage(frameImage, 154, 124, 3);
        MainGameCanvas.sprites[20].draw(0, 0, 21, 83, false, false);
        drawNumber(loadProgress, 67, 115, 120, 1, graphics);
        MainGameCanvas.sprites[21].drawFrame(0, 81, 126, 119, false, false, graphics);
        drawWrappedText(MainGameCanvas.texts[346 + loadingTipIndex], graphics, 120, creditsScrollY, 240, 0xffffff, 4533803, 17, 0, 0, 240, 320);
        loadProgress += 20;
        if (loadProgress > 100) {
            loadProgress = 100;
            MainGameCanvas.setState(9);
            loadProgress = 0;
        }
    }

    static void paintBattleLoading(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int i=0;
                i <= 320;
                graphics.fillRect(0, i++, 240, 1)) {
            graphics.setColor(57 + (i / 2 + 11), 220 - (i / 29), 222 - (i / 3));
        }
        graphics.setColor(0);
        graphics.fillRect(52, 106, 130, 33);
        graphics.setClip(52, 100, loadProgress + loadProgress / 3, 40);
        graphics.drawImage(frameImage, 86, 124, 3);
        graphics.drawImage(frameImage, 154, 124, 3);
        MainGameCanvas.sprites[20].draw(0, 0, 21, 83, false, false);
        drawNumber(loadProgress, 67, 115, 120, 1, graphics);
        MainGameCanvas.sprites[21].drawFrame(0, 81, 126, 119, false, false, graphics);
        drawWrappedText(MainGameCanvas.texts[346 + loadingTipIndex], graphics, 120, creditsScrollY, 240, 0xffffff, 4533803, 17, 0, 0, 240, 320);
        loadProgress += 20;
        if (loadProgress > 100) 
        {
            loadProgress = 100;
            MainGameCanvas.setState(9);
            loadProgress = 0;
        }
    }

    public static void paintMusicPrompt(Graphics graphics) {
    	graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i <= 320; i++) {
            graphics.setColor(57 + (i / 2 + 11), 220 - (i / 29), 222 - (i / 3));
            graphics.fillRect(0, i, 240, 1);
        }
        // The footer is drawn before the text so the prompt lines are not covered.
        drawFooterFallback();
        drawWrappedText(MainGameCanvas.texts[356], graphics, 120, 100, 240, 0, 0xffffff, 17, 0, 0, 240, 320);
        drawWrappedText(MainGameCanvas.texts[357], graphics, 120, 128, 240, 0, 0xffffff, 17, 0, 0, 240, 320);
        drawWrappedText(MainGameCanvas.texts[358], graphics, 120, 150, 240, 0, 0xffffff, 17, 0, 0, 240,320);
        // Both answers go to state 16; only musicEnabled records which key was pressed.
        if (MainGameCanvas.isKeyJustPressed(1114112)) {
            musicEnabled = true;
            MainGameCanvas.setState(16);
        } else {
            if (MainGameCanvas.isKeyJustPressed(131072)) {
                musicEnabled = false;
                MainGameCanvas.setState(16);
            }
        }
    }

    /** Shows two text lines, the time of day as hours:minutes:seconds and the date. */
    public static void paintClockScreen(Graphics graphics) {
        // readClock runs first so clockMonth and clockDay are current for this frame.
        readClock();
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i <= 320; i++) {
            graphics.setColor(57 + (i / 2 + 11), 220 - (i / 29), 222 - (i / 3));
            graphics.fillRect(0, i, 240, 1);
        }
        drawFooterFallback();
        drawWrappedText(MainGameCanvas.texts[359], graphics, 120, 50, 180, 0, 0xffffff, 17, 0, 0, 240, 320);
        drawWrappedText(MainGameCanvas.texts[360], graphics, 120, 145, 240, 0, 0xffffff, 17, 0, 0, 240, 320);
        // The time is reduced to seconds within a day and split into hours, minutes and seconds;
        // 3725 gives "1:2:5", with no zero padding.
        drawWrappedText(new StringBuffer().append(WorldUtil.getTime(3) % 86400 / 3600).append(":").append(WorldUtil.getTime(3) % 86400 % 3600 / 60).append(":").append(WorldUtil.getTime(3) % 86400 % 60).toString(), graphics, 120, 200, 240, 0, 0xffffff, 17, 0, 0, 240, 320);
        drawWrappedText(new StringBuffer().append(clockMonth).append(MainGameCanvas.texts[410]).append(clockDay).append(MainGameCanvas.texts[411]).toString(), graphics, 120, 180, 240, 0, 0xffffff, 17, 0, 0, 240, 320);
        if (MainGameCanvas.isKeyJustPressed(1114112)) {
            MainGameCanvas.setState(51);
        } else {
            if (MainGameCanvas.isKeyJustPressed(131072)) {
                MainGameCanvas.exitGame();
            }
        }
    }

   public static void paintBattleResult(Graphics graphics) {
      // The sprites are spawned lazily on the first frame and released when the screen closes or
      // levelUpTicks passes 6, so a null field means "not yet spawned".
      if (levelUpSprite == null) {
         levelUpSprite = Sprite.spawn(3, 8, 59, 149, 0, false, 2052 | Sprite.keepFlag, 3);
      }

      if (heroSprite == null) {
         heroSprite = Sprite.spawn(0, 0, 59, 149, 0, true, 2052 | Sprite.manualDrawFlag | Sprite.keepFlag, 0);
      }

      advanceProgress();
      // With snapGainShown set, the shown count jumps to expReward once and then counts down each frame. It
      // drops by 20 when the target is above 100 and by 10 otherwise, never going below 0.
      if (snapGainShown) {
         gainShown = expReward;
      }

      if (expReward > 100) {
         gainShown = gainShown - 20 < 0 ? 0 : gainShown - 20;
      } else {
         gainShown = gainShown - 10 < 0 ? 0 : gainShown - 10;
      }

      graphics.setClip(0, 0, 240, 320);
      fillRoundBox(panelX, panelY, panelWidth, panelHeight - 91, -1442840576, graphics);
      fillRoundBox(panelX + 2, panelY + 2, panelWidth - 4, panelHeight - 95, -1426063361, graphics);
      MainGameCanvas.sprites[25].draw(0, 0, 120, panelY + 6, false, false);
      MainGameCanvas.sprites[25].draw(0, 8, 120, panelY + 5, false, false);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(161, 95, 251);
      graphics.fillRoundRect(panelX + 3, panelY + 29, panelWidth - 6, 10, 10, 10);
      graphics.setColor(98, 26, 178);
      graphics.fillRoundRect(panelX + 3, panelY + 123, panelWidth - 6, 10, 10, 10);

      for(int row = 0; row <= 94; ++row) {
         // This is a vertical gradient over 95 rows. Red, for example, runs from 161 at row 0 to
         // 161 - 47 - 15 = 99 at row 94.
         graphics.setColor(161 - row / 2 - row / 6, 95 - row / 2 - row / 4, 251 - row / 2 - row / 6 - row / 8);
         graphics.fillRect(panelX + 3, panelY + 34 + row, panelWidth - 6, 1);
      }

      graphics.setColor(16777215);
      graphics.fillRoundRect(panelX + 6, panelY + 32, panelWidth - 134, panelHeight - 172, 7, 7);
      graphics.setColor(46, 38, 48);
      graphics.fillRoundRect(panelX + 8, panelY + 34, panelWidth - 138, panelHeight - 176, 7, 7);
      graphics.setClip(0, 0, 240, 320);
      heroSprite.x = panelX + 35;
      heroSprite.y = panelY + 78;
      heroSprite.draw(graphics, 0);
      // Past levelUpTicks 6, the panel sprite is released here rather than drawn, and it is not spawned
      // again until the screen reopens.
      if (levelUpTicks <= 6) {
         levelUpSprite.x = 56;
         levelUpSprite.y = 145;
         levelUpSprite.draw(graphics, 0);
      } else if (levelUpSprite != null) {
         Sprite.release(levelUpSprite.poolIndex);
         levelUpSprite = null;
      }

      drawTextLines(MainGameCanvas.texts[390], 107, panelY + 10, 0, 0, 0, graphics);
      drawTextLines(MainGameCanvas.texts[389], panelX + 75, 83 + panelY - 51, 0, 0, 0, graphics);
      drawTextLines(MainGameCanvas.texts[388], 33 + panelX - 25, 145 + panelY - 51, 0, 0, 0, graphics);
      drawNumber(Actor.playerLevel, 67, panelX + 60, 149 + panelY - 51, 72, graphics);
      drawTextLines(MainGameCanvas.texts[393], 33 + panelX - 25, 165 + panelY - 51, 0, 0, 0, graphics);
      // Once expPoints reaches nextLevelExp, the meter is full, so the countdown is forced to 0 and shown as 0.
      if (Actor.expPoints >= Actor.nextLevelExp) {
         gainShown = 0;
         drawNumber(0, 54, panelX + 173, 168 + panelY - 51, 65, graphics);
      } else if (!chainMode) {
         drawNumber(gainShown, 54, panelX + 173, 168 + panelY - 51, 65, graphics);
      } else {
         drawNumber(gainShown, 54, panelX + 173, 168 + panelY - 51, 65, graphics);
      }

      MainGameCanvas.sprites[25].draw(0, 11, 170 + panelX - 25, 163 + panelY - 51, false, false);
      MainGameCanvas.sprites[25].draw(0, 2, 125 + panelX - 25, 165 + panelY - 51, false, false);
      // The meter is drawn under a narrow clip so the bar cannot spill outside its frame. The clip
      // is not reset before the numbers that follow.
      graphics.setClip(88, 100, 74, 100);
      drawMeter(graphics, 16771092, 0, 89 + panelX - 25, 168 + panelY - 51, 73, 7, Actor.nextLevelExp, Actor.expPoints, false);
      drawNumber(Actor.expPoints, 40, panelX + 96, 163 + panelY - 51, 72, graphics);
      drawNumber(-1, 40, 120 + panelX - 25, 163 + panelY - 51, 72, graphics);
      drawNumber(Actor.nextLevelExp, 40, panelX + 102, 163 + panelY - 51, 68, graphics);
      // The snap applies to only the one frame after it is set.
      snapGainShown = false;
      if (rollPending) {
         // The integer division happens before the multiply. A bonus of 57 gives 5, times a random
         // 4 to 6, so 20 to 30, and any bonus under 10 yields 0.
         rollAmount = Actor.bonus / 10 * MainGameCanvas.randomRange(4, 6);
         rollPending = false;
         if (currentScene != 0) {
            int i;
            // each pool gets a fixed-order roll, then a few random picks from its second list
            switch(MainGameCanvas.battleParams[1]) {
            case 0:
               for(i = 0; i < rareItemsA.length - 1; ++i) {
                  // Entries are tried in order, each with a small fixed chance. The first hit
                  // grants that entry and ends the pass, so earlier entries are slightly favoured.
                  if (MainGameCanvas.randomRange(0, 3000) <= 30) {
                     pickItem(rareItemsA[i]);
                     lastPicked = rareItemsA[i];
                     hasPick = 1;
                     break;
                  }
               }

               for(i = 0; i < commonItemsA.length - 1; ++i) {
                  // Each attempt draws a fresh random index, so the same entry can be tried twice.
                  // The loop stops at the first success, so this pool grants at most one item.
                  int chance = MainGameCanvas.randomRange(0, 1000);
                  int pick = MainGameCanvas.randomRange(0, commonItemsA.length - 1);
                  if (chance <= 60) {
                     pickItem(commonItemsA[pick]);
                     lastPicked = commonItemsA[pick];
                     hasPick = 1;
                     break;
                  }
               }
               break;
            case 1:
               for(i = 0; i < rareItemsB.length - 1; ++i) {
                  if (MainGameCanvas.randomRange(0, 3000) <= 30) {
                     pickItem(rareItemsB[i]);
                     lastPicked = rareItemsB[i];
                     hasPick = 1;
                     break;
                  }
               }

               for(i = 0; i < commonItemsB.length - 1; ++i) {
                  int chance = MainGameCanvas.randomRange(0, 1000);
                  int pick = MainGameCanvas.randomRange(0, commonItemsB.length - 1);
                  if (chance <= 60) {
                     pickItem(commonItemsB[pick]);
                     lastPicked = commonItemsB[pick];
                     hasPick = 1;
                     break;
                  }
               }
               break;
            case 2:
               for(i = 0; i < rareItemsC.length - 1; ++i) {
                  if (MainGameCanvas.randomRange(0, 3000) <= 30) {
                     pickItem(rareItemsC[i]);
                     lastPicked = rareItemsC[i];
                     hasPick = 1;
                     break;
                  }
               }

               for(i = 0; i < commonItemsC.length - 1; ++i) {
                  int chance = MainGameCanvas.randomRange(0, 1000);
                  int pick = MainGameCanvas.randomRange(0, commonItemsC.length - 1);
                  if (chance <= 60) {
                     pickItem(commonItemsC[pick]);
                     lastPicked = commonItemsC[pick];
                     hasPick = 1;
                     break;
                  }
               }
               break;
            default:
               break;
            }
         }
      }

      // Phase 1 shows the roll, and a key press adds rollAmount to playerMoney and moves to phase
      // 2. In phase 2 a key press either goes to phase 3 (the stats view) or closes the screen. In
      // phase 3 a key press closes the screen.
      switch(rollPhase) {
      case 1:
         if (rollShown) {
            MainGameCanvas.sprites[23].draw(0, 85, panelX + 95, panelY + 68, false, false);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777200);
            MainGameCanvas.sprites[21].draw(0, 66, panelX + 117, panelY + 59, false, false);
            drawNumber(rollAmount, 54, panelX + 145, panelY + 58, 65, graphics);
         }

         if (MainGameCanvas.isAnyKeyJustPressed()) {
            skipRequested = true;
            chainMode = true;
            rollPhase = 2;
            gainShown = 0;
            playerMoney += rollAmount;
         }
         break;
      case 2:
         if (rollShown) {
            MainGameCanvas.sprites[23].draw(0, 85, panelX + 95, panelY + 68, false, false);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777200);
            MainGameCanvas.sprites[21].draw(0, 66, panelX + 117, panelY + 59, false, false);
            drawNumber(rollAmount, 54, panelX + 145, panelY + 58, 65, graphics);
            if (MainGameCanvas.isAnyKeyJustPressed()) {
               rollPending = true;
               rollShown = false;
               if (leveledUp) {
                  // Returning here skips the rest of this frame, so phase 3 starts drawing on the
                  // next call.
                  rollPhase = 3;
                  return;
               }

               // On close, every flag is reset to its opening state so the next roll starts fresh:
               // a new roll is pending, the count snaps, and progressAccum is 0. Both pooled sprites are
               // released so they are not leaked while state 9 runs.
               rollPhase = 1;
               skipRequested = true;
               chainMode = false;
               rollShown = true;
               leveledUp = false;
               progressAccum = 0;
               snapGainShown = true;
               MainGameCanvas.enterMode(1);
               MainGameCanvas.setState(9);
               if (rewardPanelPending) {
                  rewardPanelTimer = 0;
               }

               if (levelUpSprite != null) {
                  Sprite.release(levelUpSprite.poolIndex);
                  levelUpSprite = null;
               }

               if (heroSprite != null) {
                  Sprite.release(heroSprite.poolIndex);
                  heroSprite = null;
               }

               awaitingInput = false;
               resultShown = false;
            }
         }
         break;
      case 3:
         if (MainGameCanvas.isAnyKeyJustPressed()) {
            rollPending = true;
            skipRequested = false;
            rollPhase = 1;
            chainMode = false;
            rollShown = true;
            leveledUp = false;
            progressAccum = 0;
            snapGainShown = true;
            MainGameCanvas.enterMode(1);
            MainGameCanvas.setState(9);
            if (rewardPanelPending) {
               rewardPanelTimer = 0;
            }

            if (heroSprite != null) {
               Sprite.release(heroSprite.poolIndex);
               heroSprite = null;
            }

            if (levelUpSprite != null) {
               Sprite.release(levelUpSprite.poolIndex);
               levelUpSprite = null;
            }

            awaitingInput = false;
            resultShown = false;
         }

         if (leveledUp) {
            drawTextLines("力量", 100 + panelX - 25, 100 + panelY - 51, 0, 0, 0, graphics);
            drawNumber(Actor.derivedStats[6], 67, panelX + 135, 104 + panelY - 51, 72, graphics);
            drawTextLines("智力", 100 + panelX - 25, 115 + panelY - 51, 0, 0, 0, graphics);
            drawNumber(Actor.derivedStats[9], 67, panelX + 135, 119 + panelY - 51, 72, graphics);
            drawTextLines("耐力", 100 + panelX - 25, 130 + panelY - 51, 0, 0, 0, graphics);
            drawNumber(Actor.derivedStats[8], 67, panelX + 135, 134 + panelY - 51, 72, graphics);
            drawTextLines("敏捷", 100 + panelX - 25, 145 + panelY - 51, 0, 0, 0, graphics);
            drawNumber(Actor.derivedStats[7], 67, panelX + 135, 149 + panelY - 51, 72, graphics);
            // The baseline row is max(playerLevel - 3, 0) * 13 in levelStats, with columns 8 to 11
            // for the four stats. For example, playerLevel 5 gives row start 26, so columns 34 to 37
            // are used. The difference is drawn only when it is non-zero.
            if (Actor.derivedStats[6] - MainGameCanvas.levelStats[((Actor.playerLevel - 3 <= 0 ? 0 : Actor.playerLevel - 3) * 13) + 8] + equipBonus[6] != 0) {
               drawNumber(Actor.derivedStats[6] - MainGameCanvas.levelStats[((Actor.playerLevel - 3 <= 0 ? 0 : Actor.playerLevel - 3) * 13) + 8] + equipBonus[6], 54, panelX + 173, 104 + panelY - 51, 65, graphics);
               MainGameCanvas.sprites[25].draw(0, 11, 170 + panelX - 25, 98 + panelY - 51, false, false);
            }

            if (Actor.derivedStats[9] - MainGameCanvas.levelStats[((Actor.playerLevel - 3 <= 0 ? 0 : Actor.playerLevel - 3) * 13) + 11] + equipBonus[7] != 0) {
               drawNumber(Actor.derivedStats[9] - MainGameCanvas.levelStats[((Actor.playerLevel - 3 <= 0 ? 0 : Actor.playerLevel - 3) * 13) + 11] + equipBonus[7], 54, panelX + 173, 119 + panelY - 51, 65, graphics);
               MainGameCanvas.sprites[25].draw(0, 11, 170 + panelX - 25, 113 + panelY - 51, false, false);
            }

            if (Actor.derivedStats[8] - MainGameCanvas.levelStats[((Actor.playerLevel - 3 <= 0 ? 0 : Actor.playerLevel - 3) * 13) + 10] + equipBonus[8] != 0) {
               drawNumber(Actor.derivedStats[8] - MainGameCanvas.levelStats[((Actor.playerLevel - 3 <= 0 ? 0 : Actor.playerLevel - 3) * 13) + 10] + equipBonus[8], 54, panelX + 173, 134 + panelY - 51, 65, graphics);
               MainGameCanvas.sprites[25].draw(0, 11, 170 + panelX - 25, 128 + panelY - 51, false, false);
            }

            if (Actor.derivedStats[7] - MainGameCanvas.levelStats[((Actor.playerLevel - 3 <= 0 ? 0 : Actor.playerLevel - 3) * 13) + 9] + equipBonus[9] != 0) {
               drawNumber(Actor.derivedStats[7] - MainGameCanvas.levelStats[((Actor.playerLevel - 3 <= 0 ? 0 : Actor.playerLevel - 3) * 13) + 9] + equipBonus[9], 54, panelX + 173, 149 + panelY - 51, 65, graphics);
               MainGameCanvas.sprites[25].draw(0, 11, 170 + panelX - 25, 143 + panelY - 51, false, false);
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * This grants one item: it marks the result panel, stores the id for display, adds it to the
    * inventory, then runs showFlash, updateQuests and compactItems.
    */
   private static void pickItem(int itemId) {
      rewardPanelPending = true;
      // The first pick goes to rewardItemId/rewardItemCount while they are idle (both 0). Any pick that
      // arrives while they are busy is recorded as bonusId instead.
      if (rewardItemId == 0 && rewardItemCount == 0) {
         rewardItemId = itemId;
         rewardItemCount = 1;
      } else {
         bonusId = itemId;
         bonusCount = 1;
      }

      int slot;
      // a slot keeps the item id in its low 8 bits and the stack count above them
      if ((slot = MainGameCanvas.findItemIndex(itemId)) == -1) {
         // Every empty slot overwrites freeItemSlot, so the highest-numbered empty slot among the
         // 81 wins. When no slot is empty, the value left from earlier is reused.
         for(int i = 0; i < 81; ++i) {
            if (MainGameCanvas.itemSlots[i] == 0) {
               MainGameCanvas.freeItemSlot = i;
            }
         }

         // The slot keeps the item id in its low 8 bits and the count from bit 8 up. Since + binds
         // tighter than <<, this adds one to the count and shifts it back. For example, 0x0203 (id
         // 3, count 2) becomes 0x0303, and an empty slot of 0 becomes id + 0x100 (count 1).
         MainGameCanvas.itemSlots[MainGameCanvas.freeItemSlot] = itemId + ((MainGameCanvas.itemSlots[MainGameCanvas.freeItemSlot] >> 8) + 1 << 8);
      } else {
         // The item is already held, so only its count goes up by one and the id bits stay the
         // same.
         MainGameCanvas.itemSlots[slot] = itemId + ((MainGameCanvas.itemSlots[slot] >> 8) + 1 << 8);
      }

      showFlash(1, itemId, 50);
      MainGameCanvas.updateQuests(32, itemId);
      compactItems();
   }

    /**
     * Draws the page picked by menuPage, then reads keys for the input state in menuFocus.
     * The two are separate: state 7 moves menuPage between pages while the page input state
     * stays 7, and popups such as state 10 draw over the page because they are handled after it.
     */
    public static void paint(Graphics g) {
        g.setClip(0,0,240,320);
        // draw the panel of the active menu page
        switch(menuPage) {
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
                g.fillRoundRect(panelX+168,y,19,84,10,10);

                g.fillRect(panelX+10,y,41,84);
                g.fillRect(panelX+137,y,41,84);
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
                // = 64. Those end colours match the top cap and bottom cap drawn just above,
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
                g.fillRoundRect(panelX+170,y,15,80,10,10);



                // The left strip ramps from (39,73,108) up to (43,139,168) at i = 41. The right
                // strip ramps down from (43,143,171) to (39,77,112). Both meet the flat centre
                // colour (43,141,169) filled just below, so the three fills read as one lit
                // surface.
                for(int i = 0; i <= 41; i++) {
                    g.setColor((39+i/10),((75+i/2+i/2+i/3+i/3)-2),((110+i/2+i/2+i/2)-2));
                    g.fillRect(panelX+10+i,panelY+125+20,1,80);
                    g.setColor((43-i/10),((141-i/2-i/2-i/3-i/3)+2),((169-i/2-i/2-i/2)+2));
                    g.fillRect(panelX+137+i,panelY+125+20,1,80);
                }
                g.setColor(43,141,169);
                g.fillRect(panelX+50,panelY+125+20,89,80);
                fillRoundBox(panelX+8,panelY+53+8,55,55,0xAAFFFFFF,g);
                fillRoundBox(panelX+11,panelY+56+8,49,49,0xAA000000,g);
                MainGameCanvas.sprites[0].draw(0,10,panelX+36,panelY+97+8,true,false);
                drawTextLines(MainGameCanvas.texts[373],panelX+82,panelY+35,0,0,0,g);
                drawNumber(Actor.playerLevel,67,panelX+58,panelY+120,72,g);
                drawTextLines(MainGameCanvas.texts[388],panelX+8,panelY+117,0,0,0,g);
                drawTextLines(MainGameCanvas.texts[386],panelX+75,panelY+72,0,0,0,g);
                drawTextLines(MainGameCanvas.texts[387],panelX+75,panelY+92,0,0,0,g);
                drawTextLines(MainGameCanvas.texts[391],panelX+75,panelY+112,0,0,0,g);
                drawTextLines(MainGameCanvas.texts[361],panelX+8,panelY+149,0,0,0,g);
                drawNumber(Actor.derivedStats[0],67,panelX+100,panelY+152,72,g);
                drawTextLines(MainGameCanvas.texts[362],panelX+8,panelY+164,0,0,0,g);
                drawNumber(Actor.derivedStats[1],67,panelX+100,panelY+167,72,g);
                drawTextLines(MainGameCanvas.texts[363],panelX+8,panelY+179,0,0,0,g);
                drawNumber(Actor.derivedStats[2],67,panelX+100,panelY+182,72,g);
                drawTextLines(MainGameCanvas.texts[364],panelX+8,panelY+194,0,0,0,g);
                drawNumber(Actor.derivedStats[3],67,panelX+100,panelY+197,72,g);
                drawTextLines(MainGameCanvas.texts[365],panelX+8,panelY+209,0,0,0,g);
                drawNumber(Actor.derivedStats[4],67,panelX+100,panelY+212,72,g);
                drawTextLines(MainGameCanvas.texts[366],panelX+110,panelY+149,0,0,0,g);
                drawNumber(Actor.derivedStats[6],67,panelX+180,panelY+152,72,g);
                drawTextLines(MainGameCanvas.texts[367],panelX+110,panelY+164,0,0,0,g);
                drawNumber(Actor.derivedStats[9],67,panelX+180,panelY+167,72,g);
                drawTextLines(MainGameCanvas.texts[368],panelX+110,panelY+179,0,0,0,g);
                drawNumber(Actor.derivedStats[8],67,panelX+180,panelY+182,72,g);
                drawTextLines(MainGameCanvas.texts[369],panelX+110,panelY+194,0,0,0,g);
                drawNumber(Actor.derivedStats[7],67,panelX+180,panelY+197,72,g);
                drawTextLines(MainGameCanvas.texts[370],panelX+109,panelY+209,0,0,0,g);
                drawNumber(Actor.derivedStats[5],67,panelX+180,panelY+212,72,g);
                MainGameCanvas.sprites[25].drawFrame(0,2,panelX+142,panelY+72,false,false,g);
                MainGameCanvas.sprites[25].drawFrame(0,2,panelX+142,panelY+92,false,false,g);
                MainGameCanvas.sprites[25].drawFrame(0,2,panelX+142,panelY+112,false,false,g);
                g.setClip(0,0,240,320);
                g.setClip(0,0,240,320);

                // The bar length is 73 * value / max, so a full value gives 73. For example, value
                // 50 with max 100 gives 36, and the inclusive loop draws 37 one-pixel columns. A
                // max of 0 throws ArithmeticException, so maxStats[0] must be nonzero whenever
                // this page is shown.
                for(int i = 0; i <= 73*Actor.player.stats[0]/Actor.player.maxStats[0]; i++) {
                    // 16711683 is 0xFF0003. Adding 0x303 per column raises green and blue by 3
                    // each and leaves red at 255. At the last column (i = 73), green is 219 and
                    // blue is 222, so neither carries into the next byte.
                    g.setColor(16711683+i*0x303);
                    y = panelY+74;
                    g.drawLine(panelX+105+i,y,panelX+105+i,panelY+80);
                }

                // Same scaling as the bar above, but using stats[1] over maxStats[1].
                // maxStats[1] must also be nonzero.
                for(int i = 0; i <= 73*Actor.player.stats[1]/Actor.player.maxStats[1]; i++) {
                    // Red and green grow by about 2.83 per column, so at i = 73 red is 36+24+146 =
                    // 206, which stays below 256. Making the bar longer could push a channel past
                    // 255.
                    g.setColor(i/2+i/3+i*2,36+i/2+i/3+i*2-3,255-i/8);
                    y = panelY+94;
                    g.drawLine(panelX+105+i,y,panelX+105+i,panelY+100);
                }

                y = panelY+115;
                drawMeter(g,16771092,0,panelX+106,y,73,7,Actor.nextLevelExp,Actor.expPoints,false);
                drawNumber(Actor.player.stats[0],83,panelX+139,panelY+69,72,g);
                drawNumber(-1,83,panelX+138,panelY+69,72,g);
                drawNumber(Actor.player.maxStats[0],83,panelX+144,panelY+69,68,g);
                y = panelY+89;
                drawNumber(Actor.player.stats[1],54,panelX+139,y,72,g);
                drawNumber(-1,54,panelX+138,y,72,g);
                drawNumber(Actor.player.maxStats[1],54,panelX+144,y,68,g);
                y = panelY+107;
                drawNumber(Actor.expPoints,40,panelX+139,y,72,g);
                drawNumber(-1,40,panelX+138,y,72,g);
                drawNumber(Actor.nextLevelExp,40,panelX+144,y,68,g);
                break;
            case 1:
                drawItemsPanel(g);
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

                if(menuFocus == 7) {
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

                if(questTab == 0) {
                    g.setColor(6183793);
                    g.fillRoundRect(panelX+86,panelY+52,101,25,10,10);
                    g.setColor(39,75,110);
                    g.fillRoundRect(panelX+3,panelY+52,10,175,10,10);
                    g.fillRoundRect(panelX+177,panelY+72,10,155,10,10);

                    // Same 42-column ramps as the stat page. Here they are taller, and the right
                    // strip starts 20 pixels lower to leave room for the header box drawn above.
                    for(int i = 0; i <= 41; i++) {

                        g.setColor((39+i/10),((75+i/2+i/2+i/3+i/3)-2),((110+i/2+i/2+i/2)-2));
                        g.fillRect(panelX+8+i,panelY+52,1,175);

                        g.setColor((43-i/10),((141-i/2-i/2-i/3-i/3)+2),((169-i/2-i/2-i/2)+2));
                        g.fillRect(panelX+139+i,panelY+72,1,155);
                    }

                    g.setColor(43,141,169);
                    g.fillRect(panelX+50,panelY+52,41,175);
                    g.fillRect(panelX+91,panelY+72,48,155);
                    g.fillRoundRect(panelX+85,panelY+52,10,175,10,10);

                    if(menuFocus == 4) {
                        MainGameCanvas.sprites[25].draw(0,8,panelX+50,panelY+40,false,false);
                    }

                    // Both checks come first so that a negative index or an empty slot skips the
                    // description instead of throwing.
                    if(MainGameCanvas.mainQuestIndex >= 0 && MainGameCanvas.mainQuests[MainGameCanvas.mainQuestIndex] != null)
                    {
                        if(MainGameCanvas.mainQuests[MainGameCanvas.mainQuestIndex].state == 1)
                        {
                            if(MainGameCanvas.mainQuests[MainGameCanvas.mainQuestIndex].getFirstCategory(0) == 1)
                            {
                                // Condition types 1 and 32 show "name(progress/target)". Type 0
                                // shows the bare name. Any other type draws no text.
                                drawWrappedText((MainGameCanvas.texts[MainGameCanvas.mainQuests[MainGameCanvas.mainQuestIndex].nameTextIndex]+"("+MainGameCanvas.mainQuests[MainGameCanvas.mainQuestIndex].getFirstProgress(0)+"/"+MainGameCanvas.mainQuests[MainGameCanvas.mainQuestIndex].getFirstLimit(0)+")"),
                                        g,120,panelY+100,150,0xffffff,0x452E2B,17,0,0,240,320);
                            }else if(MainGameCanvas.mainQuests[MainGameCanvas.mainQuestIndex].getFirstCategory(0) == 32)
                            {
                                drawWrappedText((MainGameCanvas.texts[MainGameCanvas.mainQuests[MainGameCanvas.mainQuestIndex].nameTextIndex]+"("+MainGameCanvas.mainQuests[MainGameCanvas.mainQuestIndex].getFirstProgress(0)+"/"+MainGameCanvas.mainQuests[MainGameCanvas.mainQuestIndex].getFirstLimit(0)+")"),
                                        g,120,panelY+100,150,0xffffff,0x452E2B,17,0,0,240,320);
                            }else if(MainGameCanvas.mainQuests[MainGameCanvas.mainQuestIndex].getFirstCategory(0) == 0)
                            {
                                drawWrappedText(MainGameCanvas.texts[MainGameCanvas.mainQuests[MainGameCanvas.mainQuestIndex].nameTextIndex],
                                        g,120,panelY+100,150,0xffffff,0x452E2B,17,0,0,240,320);
                            }
                        }else if(MainGameCanvas.mainQuests[MainGameCanvas.mainQuestIndex].state == 4)
                        {
                            // State 4 appends string 337 to the name, and uses a narrower wrap
                            // width of 130 instead of 150.
                            drawWrappedText((MainGameCanvas.texts[MainGameCanvas.mainQuests[MainGameCanvas.mainQuestIndex].nameTextIndex]+MainGameCanvas.texts[337]),
                                    g,120,panelY+100,130,0xffffff,0x452E2B,17,0,0,240,320);

                        }
                    }
                } else {

                    drawSideQuestList(g,panelX,panelY);
                }
                drawTextLines(MainGameCanvas.texts[375], (panelX+82), (panelY+35), 0, 0, 0, g);
                drawTextLines(MainGameCanvas.texts[384], (panelX+20), (panelY+55), 0, 0, 0, g);
                drawTextLines(MainGameCanvas.texts[385], (panelX+115), (panelY+55), 0, 0, 0, g);
                break;
            case 8:
                drawItemsPanel(g);
                drawItemActions(g);
                break;
            case 9:
                drawEquipPanel(g);
                paintUnequipConfirm(g);
                break;
            case 11:
                drawItemsPanel(g);
                paintLevelTooLow(g);
                break;
            default:
                break;
        }

        // handle key input for the current menu state
        switch(menuFocus) {
            case 0:
            case 22:
            case 111:
            default:
                return;
            // Grid input. 18 cells are visible, 6 per row, and gridCursor (0..17) is the cell on
            // screen. listOffset, a multiple of 6 clamped to 0..66, scrolls the list a row at a
            // time. cursorOffset follows the scroll row and is clamped to 0..13.
            case 1:
                if(MainGameCanvas.isKeyJustPressed(1)) {
                    // Moving up from the lower rows only moves the cursor. From the top row it
                    // scrolls back a row. On the top row of the first page it hands control to the
                    // page selector (menuFocus 7).
                    if(gridCursor >= 6 && listOffset > 0) {
                        gridCursor = ((gridCursor-6) <= 0)?0:(gridCursor-6);
                        cursorOffset = (cursorOffset-1<=0)?0:cursorOffset-1;
                        shopDescY = 275;
                        itemMenuDescY = 285;
                    }else if(gridCursor < 6 && listOffset > 0) {
                        cursorOffset = (cursorOffset-1<=0)?0:cursorOffset-1;
                        listOffset = (listOffset-6<=0)?0:listOffset-6;
                        shopDescY = 275;
                        itemMenuDescY = 285;
                    }else if(gridCursor >= 6 && listOffset == 0) {
                        cursorOffset = (cursorOffset-1<=0)?0:cursorOffset-1;
                        gridCursor = ((gridCursor-6) <= 0)?0:(gridCursor-6);
                        shopDescY = 275;
                        itemMenuDescY = 285;
                    }else if(listOffset == 0 && gridCursor < 6) {
                        menuFocus = 7;
                    }
                }else if(MainGameCanvas.isKeyJustPressed(2)) {
                    // On the bottom row, pressing down scrolls by a row and keeps the cursor in
                    // place. Otherwise the cursor drops 6 cells, clamped at 17.
                    if(gridCursor >= 12) {
                        if(MainGameCanvas.isKeyJustPressed(2)) {
                            listOffset = (listOffset+6>=66)?66:listOffset+6;
                            cursorOffset = (cursorOffset+1>=13)?13:cursorOffset+1;
                            shopDescY = 275;
                            itemMenuDescY = 285;
                        }
                        return;
                    }else {
                        cursorOffset = (cursorOffset+1>=13)?13:cursorOffset+1;
                        gridCursor = (gridCursor+6>=17)?17:gridCursor+6;
                        shopDescY = 275;
                        itemMenuDescY = 285;
                    }
                }else if(MainGameCanvas.isKeyJustPressed(4)) {
                    // Moving left from cell 0 wraps to the end of the previous row (cell 5) and
                    // scrolls back a row. At listOffset 0 the scroll clamps, so the cursor just
                    // jumps to 5.
                    if(gridCursor == 0) {
                        gridCursor = 5;
                        listOffset = (listOffset-6<=0)?0:listOffset-6;
                        cursorOffset = (cursorOffset-1<=0)?0:cursorOffset-1;
                        return;
                    }else {
                        gridCursor = ((gridCursor-1) <= 0)?0:(gridCursor-1);
                        shopDescY = 275;
                        itemMenuDescY = 285;
                    }
                }else if(MainGameCanvas.isKeyJustPressed(8)) {
                    // Moving right from the last cell wraps to the start of that row (cell 12) and
                    // scrolls forward a row, with the scroll clamped at 66.
                    if(gridCursor == 17) {
                        gridCursor = 12;
                        listOffset = (listOffset+6>=66)?66:listOffset+6;
                        cursorOffset = (cursorOffset+1>=13)?13:cursorOffset+1;
                        return;
                    }else {
                        gridCursor = (gridCursor+1>=17)?17:gridCursor+1;
                        shopDescY = 275;
                        itemMenuDescY = 285;
                    }
                }else if(MainGameCanvas.isKeyJustPressed(131072)) {
                    // The cursor and scroll reset on exit, so the list reopens at the first cell.
                    MainGameCanvas.setState(9);
                    listOffset = 0;
                    gridCursor = 0;
                    cursorOffset = 0;
                }

                // The confirm key is checked separately from the movement chain above, so a frame
                // can both move the cursor and confirm.
                if(MainGameCanvas.isKeyJustPressed(1114112)) {
                    updateCategory();
                    // The largest reachable index is 66+17 = 83. Indexes above 80 are ignored
                    // before gridItems is read.
                    if(listOffset+gridCursor > 80) {
                        return;
                    }else {
                        // Each cell packs a count in the bits above 8 and an item id in the low
                        // byte. For example, 0x0305 is 3 of item 5. Empty cells (count 0) do not
                        // open the action menu, and cursorItemKind 3 never opens it.
                        if((gridItems[listOffset+gridCursor]>>8) > 0 && (cursorItemKind != 3)) {
                            updateCategory();
                            refreshDelta(gridItems[listOffset+(gridCursor)]&0xff);
                            menuFocus = 8;
                            menuPage = 8;
                            if(cursorItemKind == 2) {
                                detailShown = false;
                            }
                        }
                    }
                }else {
                    break;
                }
                break;
            case 2:
                if(MainGameCanvas.isKeyJustPressed(8)) {
                    // The six equip slots form a grid: 0, 2, 4 in one column and 1, 3, 5 in the
                    // other. Left and right step through all six with wraparound. Up and down move
                    // by 2 within a column.
                    equipSlot = equipSlot++>=5?0:equipSlot++;
                    clearDelta();
                    refreshDelta(equippedIds[equipSlot]);
                }else if(MainGameCanvas.isKeyJustPressed(4)) {
                    equipSlot = equipSlot--<=0?5:equipSlot--;
                    clearDelta();
                    refreshDelta(equippedIds[equipSlot]);
                }else if(MainGameCanvas.isKeyJustPressed(1)) {
                    // Pressing up from the top row (slots 0 and 1) leaves the equip grid for the
                    // page selector, clearing the preview first.
                    if(equipSlot == 0 || equipSlot == 1) {
                        clearDelta();
                        menuFocus = 7;
                    }else if(equipSlot == 2 || equipSlot == 4) {
                        equipSlot = equipSlot-2<0?4:equipSlot-2;
                        clearDelta();
                        refreshDelta(equippedIds[equipSlot]);
                    }else {
                        equipSlot = (equipSlot-2)<=0?5:(equipSlot-2);
                        clearDelta();
                        refreshDelta(equippedIds[equipSlot]);
                    }
                }else if(MainGameCanvas.isKeyJustPressed(2)) {
                    if(equipSlot == 0 || equipSlot == 2 || equipSlot == 4) {
                        equipSlot = (equipSlot+2)>4?0:(equipSlot+2);
                        clearDelta();
                        refreshDelta(equippedIds[equipSlot]);
                    }else {
                        equipSlot = (equipSlot+2)>5?1:(equipSlot+2);
                        clearDelta();
                        refreshDelta(equippedIds[equipSlot]);
                    }
                }else if(MainGameCanvas.isKeyJustPressed(1114112)) {
                    // Slot entries of 0 mean nothing is equipped, so confirm only opens the
                    // unequip prompt (menuFocus 9) when the slot holds an item.
                    if(equippedIds[equipSlot] != 0) {
                        menuFocus = 9;
                        menuPage = 9;
                    }
                }else if(MainGameCanvas.isKeyJustPressed(131072)) {
                    clearDelta();
                    MainGameCanvas.setState(9);
                }

                break;
            case 3:
                if(MainGameCanvas.isKeyJustPressed(5)) {
                    if(skillCursor == 0) {
                        menuFocus = 7;
                    }else {
                        // skillCursor picks one of three upgrade rows (0..2). Pressing up from row 0
                        // returns to the page selector instead of wrapping.
                        skillCursor = ((skillCursor--)<=0)?2:skillCursor--;
                    }
                }else if(MainGameCanvas.isKeyJustPressed(10)) {
                    skillCursor = ((skillCursor++)>=2)?0:skillCursor++;
                }else if(MainGameCanvas.isKeyJustPressed(131072)) {
                    MainGameCanvas.setState(9);
                }else if(MainGameCanvas.isKeyJustPressed(1114112)) {
                    // The purchase popup (menuFocus 10) only opens when canUpgrade() allows it.
                    if(canUpgrade()) {
                        menuFocus = 10;
                    }
                }

                break;
            case 4:
                if(MainGameCanvas.isKeyJustPressed(1)) {
                    menuFocus = 7;
                }else if(MainGameCanvas.isKeyJustPressed(12)) {
                    // Only two sub-pages exist, so this toggles questTab between 0 and 1.
                    questTab = (questTab++)>0?0:questTab++;
                }else if(MainGameCanvas.isKeyJustPressed(131072)) {
                    MainGameCanvas.setState(9);
                }
                break;
            case 7:
                // Page selector. Pressing down on the highlighted page hands input to that page's
                // state. The equip page also rebuilds the stat preview for the current slot on
                // entry.
                if(menuPage == 1) {
                    if(MainGameCanvas.isKeyJustPressed(2)) {
                        menuFocus = 1;
                    }
                }else if(menuPage == 2) {
                    if(MainGameCanvas.isKeyJustPressed(2)) {
                        menuFocus = 2;
                        clearDelta();
                        refreshDelta(equippedIds[equipSlot]);
                    }
                }else if(menuPage == 4) {
                    if(MainGameCanvas.isKeyJustPressed(2)) {
                        menuFocus = 4;
                    }
                }else if(menuPage == 3) {
                    if(MainGameCanvas.isKeyJustPressed(2)) {
                        menuFocus = 3;
                    }
                }


                // menuPage cycles through pages 0..4 with wraparound in both directions.
                if(MainGameCanvas.isKeyJustPressed(4)) {
                    menuPage = ((menuPage--)<=0)?4:menuPage--;
                }else if(MainGameCanvas.isKeyJustPressed(8)) {
                    menuPage = ((menuPage++)>=4)?0:menuPage++;
                }else if(MainGameCanvas.isKeyJustPressed(131072)) {
                    MainGameCanvas.setState(9);
                }
                break;
            case 8:
                // The action menu has three entries for cursorItemKind 1 and two for cursorItemKind 2, so the
                // cursor wraps within 0..2 or 0..1 respectively.
                if(MainGameCanvas.isKeyJustPressed(10)) {
                    if(cursorItemKind == 1) {
                        actionCursor = ((actionCursor++)>=2)?0:actionCursor++;
                    }else if(cursorItemKind == 2) {
                        actionCursor = ((actionCursor++)>0)?0:actionCursor++;
                    }
                }else if(MainGameCanvas.isKeyJustPressed(5)) {
                    if(cursorItemKind == 1) {
                        actionCursor = ((actionCursor--)<=0)?2:actionCursor--;
                    }else if(cursorItemKind == 2) {
                        actionCursor = ((actionCursor--)<=0)?1:actionCursor--;
                    }
                }else if(MainGameCanvas.isKeyJustPressed(1114112)) {
                    if(cursorItemKind == 1) {
                        detailShown = true;
                        switch(actionCursor) {
                            case 0:
                                // Entry 0 uses the item, then compactItems() closes the gap it may
                                // leave. This is why the cursor index is read before compacting.
                                applyItem((gridItems[listOffset+gridCursor])&0xff);
                                menuFocus = 1;
                                menuPage = 1;
                                actionCursor = 0;
                                compactItems();
                                break;
                            case 2:
                                quickItemKey9 = (gridItems[listOffset+(gridCursor)])&0xff;
                                actionCursor = 0;
                                menuFocus = 1;
                                menuPage = 1;
                                break;
                            case 1:
                                quickItemKey7 = (gridItems[listOffset+(gridCursor)])&0xff;
                                actionCursor = 0;
                                menuFocus = 1;
                                menuPage = 1;
                                break;
                        }
                    }else if(cursorItemKind == 2) {
                        detailShown = true;
                        switch(actionCursor) {
                            case 0:
                                // Items with no slot group (-1) cannot be equipped. If the group's
                                // slot is already taken, the current occupant is removed first, so
                                // that one group never holds two items.
                                if(slotGroupFor((gridItems[listOffset+(gridCursor)])&0xff)!=-1) {
                                    if(canEquip((gridItems[listOffset+(gridCursor)])&0xff)) {
                                        unequipItem(equippedIds[slotGroupFor((gridItems[listOffset+(gridCursor)])&0xff)]);
                                    }
                                    equipItem((gridItems[listOffset+(gridCursor)])&0xff);
                                }
                                clearDelta();
                                actionCursor = 0;
                                break;
                            case 1:
                                unequipItem((gridItems[listOffset+(gridCursor)])&0xff);
                                clearDelta();
                                menuFocus = 1;
                                menuPage = 1;
                                actionCursor = 0;
                                break;
                        }
                    }
                }else if(MainGameCanvas.isKeyJustPressed(131072)) {
                    clearDelta();
                    actionCursor = 0;
                    detailShown = true;
                    menuFocus = 1;
                    menuPage = 1;
                }
                break;
            case 9:
                if(MainGameCanvas.isKeyJustPressed(1114112)) {
                    // Slot 0 unequips through equippedIds[equipSlot], which is index 0. The other
                    // slots go through their own equipSlotA to equipSlotE indexes.
                    switch(equipSlot) {
                        case 0:
                            unequipItem(equippedIds[equipSlot]);
                            menuFocus = 2;
                            menuPage = 2;
                            break;
                        case 1:
                            unequipItem(equippedIds[equipSlotA]);
                            menuFocus = 2;
                            menuPage = 2;
                            break;
                        case 2:
                            unequipItem(equippedIds[equipSlotB]);
                            menuFocus = 2;
                            menuPage = 2;
                            break;
                        case 3:
                            unequipItem(equippedIds[equipSlotC]);
                            menuFocus = 2;
                            menuPage = 2;
                            break;
                        case 4:
                            unequipItem(equippedIds[equipSlotD]);
                            menuFocus = 2;
                            menuPage = 2;
                            break;
                        case 5:
                            unequipItem(equippedIds[equipSlotE]);
                            menuFocus = 2;
                            menuPage = 2;
                            break;
                    }
                }else if(MainGameCanvas.isKeyJustPressed(131072)) {
                    menuFocus = 2;
                    menuPage = 2;
                }
                break;
            // The purchase popup is drawn here, in the input pass, so it lands on top of the page
            // already painted above.
            case 10:
                if(canAfford()) {
                    g.setClip(0,0,240,320);
                    fillRoundBox(53,108,134,84,0xAA000000,g);
                    fillRoundBox(55,110,130,80,0x44ffffff,g);


                    switch(skillCursor) {
                        case 0:
                            // The price index is base + 2*level - 1, with base 0, 20 or 60 for
                            // rows 0, 1 or 2. For example, row 1 at level 3 reads barLimits[25].
                            // Row 0 needs a level of at least 1, or the index becomes -1.
                            drawWrappedText((MainGameCanvas.texts[435]+"X"+barLimits[((1)-2)+((Actor.weaponLevels[0])<<1)]),
                                    g,120,120,130,0x452E2B,0xffffff,17,0,0,240,320);
                            break;
                        case 1:
                            drawWrappedText((MainGameCanvas.texts[435]+"X"+barLimits[(20)+((1)-2)+((Actor.weaponLevels[1])<<1)]),
                                    g,120,120,130,0x452E2B,0xffffff,17,0,0,240,320);
                            break;
                        case 2:
                            drawWrappedText((MainGameCanvas.texts[435]+"X"+barLimits[(60)+((1)-2)+((Actor.weaponLevels[2])<<1)]),
                                    g,120,120,130,0x452E2B,0xffffff,17,0,0,240,320);
                            break;
                    }

                    if(MainGameCanvas.isKeyJustPressed(131072)) {
                        menuFocus = 3;
                    }else if(MainGameCanvas.isKeyJustPressed(1114112)) {
                        switch(skillCursor) {
                            case 0:
                                // The same index as the displayed price is deducted, so the amount
                                // charged always equals the amount shown.
                                playerMoney -= barLimits[((1)-2)+((Actor.weaponLevels[0])<<1)];
                                firstWeaponUpgradeBought = true;
                                // The bought flag is read by recalculateLevels on the next
                                // drawStatBars frame.
                                updateWeaponPower();
                                menuFocus = 3;
                                break;
                            case 1:
                                playerMoney -= barLimits[(20)+((1)-2)+((Actor.weaponLevels[1])<<1)];
                                secondWeaponUpgradeBought = true;
                                updateWeaponPower();
                                menuFocus = 3;
                                break;
                            case 2:
                                playerMoney -= barLimits[(60)+((1)-2)+((Actor.weaponLevels[2])<<1)];
                                thirdWeaponUpgradeBought = true;
                                updateWeaponPower();
                                menuFocus = 3;
                                break;
                        }
                    }
                }else {
                    g.setClip(0,0,240,320);
                    fillRoundBox(53,108,134,84,0xAA000000,g);
                    fillRoundBox(55,110,130,80,0x44ffffff,g);
                    drawWrappedText((MainGameCanvas.texts[436]),
                            g,120,120,130,0x452E2B,0xffffff,17,0,0,240,320);
                    // With too little to afford the upgrade, a notice replaces the price. Any key
                    // closes it back to the upgrade rows.
                    if(MainGameCanvas.isAnyKeyJustPressed()) {
                        menuFocus = 3;
                    }
                }
                break;
            case 11:
                // The level notice closes on any key and returns to the item grid.
                if(MainGameCanvas.isAnyKeyJustPressed()) {
                    menuFocus = 1;
                    menuPage = 1;
                }
                break;
        }
    }

    // Menu and status screen rendering.

    static void drawGameMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);
        fillRoundBox(50, 90, 144, 160, -1426063361, g);
        fillRoundBox(52, 92, 140, 156, -1442840576, g);
        // The highlight sprite is placed 30 pixels apart per entry, matching the 30-pixel spacing
        // of the five text rows drawn below, so the cursor range 0..4 must stay in step with the
        // row count.
        MainGameCanvas.sprites[25].draw(0, 4, 120, 105 + cursor * 30, false, false);
        drawTextLines(MainGameCanvas.texts[329], 82, 100, 0, 1, 0, g);
        drawTextLines(MainGameCanvas.texts[333], 82, 130, 0, 1, 0, g);
        drawTextLines(MainGameCanvas.texts[332], 82, 160, 0, 1, 0, g);
        drawTextLines(MainGameCanvas.texts[335], 82, 190, 0, 1, 0, g);
        drawTextLines(MainGameCanvas.texts[442], 74, 220, 0, 1, 0, g);
        if (MainGameCanvas.isKeyJustPressed(10)) {
            // The post-increment compares the old value, so from 4 the cursor briefly becomes 5
            // and is then reset to 0, wrapping through the five entries 0..4.
            if (cursor++ >= 4) {
                cursor = 0;
            }
        } else if (MainGameCanvas.isKeyJustPressed(5)) {
            // The post-decrement compares the old value, so from 0 the cursor passes through -1
            // and is reset to 4, the last of the five entries.
            if (cursor-- <= 0) {
                cursor = 4;
            }
        } else if (MainGameCanvas.isKeyJustPressed(1114112)) {
            // Every branch resets cursor to 0 before changing state because cursor is a shared
            // static also read by the cheat menu and other screens; a stale value would start them
            // on the wrong row.
            switch (cursor) {
                case 0:
                    cursor = 0;
                    MainGameCanvas.setState(9);
                    return;
                case 1:
                    cursor = 0;
                    // helpScrollY is set only on this path, before entering state 12.
                    helpScrollY = 100;
                    MainGameCanvas.setState(12);
                    return;
                case 2:
                    cursor = 0;
                    MainGameCanvas.setState(21);
                    return;
                case 3:
                    cursor = 0;
                    MainGameCanvas.setState(30);
                    return;
                case 4:
                    cursor = 0;
                    MainGameCanvas.setState(31);
                    break;
                default:
                    break;
            }
        } else if (MainGameCanvas.isKeyJustPressed(131072)) {
            cursor = 0;
            MainGameCanvas.setState(9);
        }
    }

    static void drawReturnToMenuPrompt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawWrappedText(MainGameCanvas.texts[448], g, 120, 145, 240, 16777215, 0, 17, 0, 0, 240, 320);
        paintFooter(g);
        if (MainGameCanvas.isKeyJustPressed(1114112)) {
            // A fresh random index in 0..9 is stored before the state change so the next state
            // finds it already set.
            loadingTipIndex = MainGameCanvas.randomRange(0, 9);
            MainGameCanvas.setState(51);
        } else if (MainGameCanvas.isKeyJustPressed(131072)) {
            // Cancel goes back to whichever state was active before, not to a fixed one.
            MainGameCanvas.setState(MainGameCanvas.previousState);
        }
    }

    static void drawCheatMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(145151);
        g.fillRect(0, 0 + cursor * 20, 240, 20);
        drawWrappedText("增加10000金钱|<地图编号>#移动到该地图|调出所有道具到角色背包|完成当前任务| 地图中不遇敌（用于测试跑迷宫|关闭地图中不遇敌（用于测试跑迷宫", g, 0, 0, 300, 16777215, 4533803,
                20, 0, 0, 240, 320);
        if (MainGameCanvas.isKeyJustPressed(1)) {
            // The menu has six rows, 0..5, each 20 pixels high, matching the highlight bar offset
            // cursor * 20 and the six segments of the text separated by '|'.
            if (cursor-- <= 0) {
                cursor = 5;
            }
        } else if (MainGameCanvas.isKeyJustPressed(2)) {
            if (cursor++ >= 5) {
                cursor = 0;
            }
        } else if (MainGameCanvas.isKeyJustPressed(1048576)) {
            switch (cursor) {
                case 0:
                    // This adds to playerMoney repeatedly with no upper bound, so repeated use can
                    // overflow the int.
                    playerMoney += 100000;
                    break;
                case 1:
                    // Setting testMenuPage to 1 and returning skips the shared reset-and-leave
                    // steps at the end of the switch, so the screen state is not changed here.
                    testMenuPage = 1;
                    cursor = 0;
                    return;
                case 2:
                    // All slots are cleared first so that any slots beyond the ranges filled below
                    // end up empty.
                    for (int i = 0; i < MainGameCanvas.itemSlots.length; i++) {
                        MainGameCanvas.itemSlots[i] = 0;
                    }
                    slotFillIndex = 0;
                    // The loops share one running index: 0..11 get ids 54..65 plus 5120, 12..64
                    // get ids 1..53 plus 2560, and 65..80 get ids 66..81 plus 5120. For example,
                    // slot 12 becomes 1 + 2560 = 2561. The item slot array must hold at least 81
                    // entries.
                    while (slotFillIndex < 12) {
                        MainGameCanvas.itemSlots[slotFillIndex] = 54 + slotFillIndex;
                        MainGameCanvas.itemSlots[slotFillIndex] = MainGameCanvas.itemSlots[slotFillIndex] + 5120;
                        slotFillIndex++;
                    }
                    while (slotFillIndex >= 12 && slotFillIndex <= 64) {
                        MainGameCanvas.itemSlots[slotFillIndex] = slotFillIndex - 11;
                        MainGameCanvas.itemSlots[slotFillIndex] = MainGameCanvas.itemSlots[slotFillIndex] + 2560;
                        slotFillIndex++;
                    }
                    while (slotFillIndex >= 65 && slotFillIndex < 81) {
                        MainGameCanvas.itemSlots[slotFillIndex] = slotFillIndex + 1;
                        MainGameCanvas.itemSlots[slotFillIndex] = MainGameCanvas.itemSlots[slotFillIndex] + 5120;
                        slotFillIndex++;
                    }
                    // Compaction runs after filling so the list is in the order other code expects
                    // before leaving the menu.
                    compactItems();
                    break;
                case 3:
                    StageTrack.enabled = !StageTrack.enabled;
                    break;
                case 4:
                    noEncounters = true;
                    break;
                case 5:
                    noEncounters = false;
                    break;
                // The default case returns without resetting cursor or changing state.
                default:
                    return;
            }
            cursor = 0;
            MainGameCanvas.setState(9);
        } else if (MainGameCanvas.isKeyJustPressed(131072)) {
            MainGameCanvas.setState(9);
        }
    }

    static void drawScenePicker(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The empty append turns the int into a String for drawing.
        drawWrappedText(new StringBuffer().append(pickedScene).append("").toString(), g, 0, 0, 275,
                        16777215, 4533803, 20, 0, 0, 240, 320);
        if (MainGameCanvas.isKeyJustPressed(1)) {
            // Up and down wrap pickedScene over the scenes 0..sceneCount - 1, using the same
            // post-increment and post-decrement trick as the menus.
            if (pickedScene++ >= MainGameCanvas.sceneCount - 1) {
                pickedScene = 0;
            }
        } else if (MainGameCanvas.isKeyJustPressed(2)) {
            if (pickedScene-- <= 0) {
                pickedScene = MainGameCanvas.sceneCount - 1;
            }
        } else if (MainGameCanvas.isKeyJustPressed(4)) {
            // Jumps of 10 wrap early: passing the last scene goes to 0, and reaching 0 or below
            // goes to the last scene, so with sceneCount 25, 20 + 10 gives 0 and 10 - 10 gives
            // 24.
            pickedScene = pickedScene + 10 >= MainGameCanvas.sceneCount ? 0 : pickedScene + 10;
        } else if (MainGameCanvas.isKeyJustPressed(8)) {
            pickedScene = pickedScene - 10 <= 0 ? MainGameCanvas.sceneCount - 1 : pickedScene - 10;
        }
        // Input is checked after the value change in the same call, so one frame can both adjust
        // pickedScene and confirm it.
        if (MainGameCanvas.isKeyJustPressed(131072)) {
            testMenuPage = 0;
            MainGameCanvas.setState(9);
        } else if (MainGameCanvas.isKeyJustPressed(1048576)) {
            // testMenuPage is cleared before the action starts, undoing the 1 set by the cheat
            // menu's second entry.
            testMenuPage = 0;
            WorldUtil.changeScene(pickedScene, 100, 100, 0);
        }
    }

    /**
     * Draws the equipment panel relative to panelX and panelY; all offsets assume a panel about
     * 190 by 232 pixels.
     */
    private static void drawEquipPanel(Graphics g) {
        fillRoundBox(panelX - 2, panelY - 2, panelWidth + 4, panelHeight + 4, -1442840576, g);
        fillRoundBox(panelX, panelY, panelWidth, panelHeight, 1157627903, g);
        MainGameCanvas.sprites[25].draw(0, 1, panelX + 95, panelY + 5, false, false);
        MainGameCanvas.sprites[25].draw(0, 0, panelX + 95, panelY + 30, false, false);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRoundRect(panelX + 1, panelY + 49, 188, 100, 10, 10);
        g.fillRoundRect(panelX + 1, panelY + 147, 114, 84, 10, 10);
        g.fillRoundRect(panelX + 175, panelY + 147, 14, 84, 10, 10);
        g.fillRect(panelX + 139, panelY + 149, 41, 82);
        g.fillRect(panelX + 50, panelY + 149, 89, 82);
        MainGameCanvas.sprites[25].draw(0, 38, panelX + 95, panelY + 8, false, false);
        MainGameCanvas.sprites[25].draw(0, 24, panelX + 13, panelY + 27, false, false);
        MainGameCanvas.sprites[25].draw(0, 25, panelX + 48, panelY + 28, false, false);
        if (menuFocus == 7) {
            MainGameCanvas.sprites[25].draw(0, 33, panelX + 83, panelY + 30, false, false);
        } else {
            MainGameCanvas.sprites[25].draw(0, 26, panelX + 83, panelY + 30, false, false);
        }
        MainGameCanvas.sprites[25].draw(0, 27, panelX + 118, panelY + 28, false, false);
        MainGameCanvas.sprites[25].draw(0, 28, panelX + 153, panelY + 27, false, false);
        MainGameCanvas.sprites[25].draw(0, 7, 135 + panelX, panelY + 35, false, false);
        MainGameCanvas.sprites[25].draw(0, 7, panelX + 55, panelY + 35, true, false);
        g.setClip(0, 0, 240, 320);
        MainGameCanvas.sprites[25].draw(0, 8, panelX + 95, panelY + 25, false, false);
        g.setClip(0, 0, 240, 320);
        g.setColor(161, 95, 251);
        g.fillRoundRect(panelX + 3, panelY + 50, 184, 10, 10, 10);
        g.setColor(103, 29, 182);
        g.fillRoundRect(panelX + 3, panelY + 138, 184, 10, 10, 10);
        // A vertical gradient over 89 rows fades the three colour channels by different per-row
        // amounts; at i = 88 red is 161 - 44 - 14 = 103, matching the colour used for the bottom
        // cap drawn just above.
        for (int i = 0; i <= 88; i++) {
            g.setColor(161 - i / 2 - i / 6, 95 - i / 2 - i / 4, 251 - i / 2 - i / 6 - i / 8);
            g.fillRect(panelX + 3, panelY + 55 + i, 184, 1);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(39, 75, 110);
        g.fillRoundRect(panelX + 3, panelY + 149, 10, 80, 10, 10);
        g.fillRoundRect(panelX + 177, panelY + 149, 10, 80, 10, 10);
        // The two gradients mirror each other over 42 columns so the side strips blend into the
        // middle fill colour 43, 141, 169.
        for (int col = 0; col <= 41; col++) {
            g.setColor(39 + col / 10, 75 + col / 2 + col / 2 + col / 3 + col / 3 - 2, 110 + col / 2 + col / 2 + col / 2 - 2);
            g.fillRect(panelX + 8 + col, panelY + 149, 1, 80);
            g.setColor(43 - col / 10, 141 - col / 2 - col / 2 - col / 3 - col / 3 + 2, 169 - col / 2 - col / 2 - col / 2 + 2);
            g.fillRect(panelX + 139 + col, panelY + 149, 1, 80);
        }
        g.setColor(43, 141, 169);
        g.fillRect(panelX + 50, panelY + 149, 89, 80);
        fillRoundBox(panelX + 67, panelY + 73, 55, 55, -1426063361, g);
        fillRoundBox(panelX + 70, panelY + 76, 49, 49, -1442840576, g);
        MainGameCanvas.sprites[0].draw(0, 10, panelX + 95, panelY + 117, true, false);
        g.setClip(0, 0, 240, 320);
        fillRoundBox(panelX + 21, panelY + 53, 29, 29, -1426063361, g);
        fillRoundBox(panelX + 21, panelY + 85, 29, 29, -1426063361, g);
        fillRoundBox(panelX + 21, panelY + 117, 29, 29, -1426063361, g);
        fillRoundBox(panelX + 140, panelY + 53, 29, 29, -1426063361, g);
        fillRoundBox(panelX + 140, panelY + 85, 29, 29, -1426063361, g);
        fillRoundBox(panelX + 140, panelY + 117, 29, 29, -1426063361, g);
        fillRoundBox(panelX + 23, panelY + 55, 25, 25, -2013265920, g);
        fillRoundBox(panelX + 23, panelY + 87, 25, 25, -2013265920, g);
        fillRoundBox(panelX + 23, panelY + 119, 25, 25, -2013265920, g);
        fillRoundBox(panelX + 142, panelY + 55, 25, 25, -2013265920, g);
        fillRoundBox(panelX + 142, panelY + 87, 25, 25, -2013265920, g);
        fillRoundBox(panelX + 142, panelY + 119, 25, 25, -2013265920, g);
        drawTextLines(MainGameCanvas.texts[371], panelX + 82, panelY + 35, 0, 0, 0, g);
        drawStatRows(g);
        // Slot 0 is always read directly, while the other five read through the equipSlotA..E
        // indexes, which must lie inside equippedIds.
        if (equippedIds[0] != 0) {
            MainGameCanvas.sprites[23].draw(0, equippedIds[0], panelX + 34, panelY + 80, false, false);
        }
        if (equippedIds[equipSlotA] != 0) {
            MainGameCanvas.sprites[23].draw(0, equippedIds[equipSlotA], panelX + 153, panelY + 80, false, false);
        }
        if (equippedIds[equipSlotB] != 0) {
            MainGameCanvas.sprites[23].draw(0, equippedIds[equipSlotB], panelX + 34, panelY + 112, false, false);
        }
        if (equippedIds[equipSlotC] != 0) {
            MainGameCanvas.sprites[23].draw(0, equippedIds[equipSlotC], panelX + 153, panelY + 112, false, false);
        }
        if (equippedIds[equipSlotD] != 0) {
            MainGameCanvas.sprites[23].draw(0, equippedIds[equipSlotD], panelX + 34, panelY + 144, false, false);
        }
        if (equippedIds[equipSlotE] != 0) {
            MainGameCanvas.sprites[23].draw(0, equippedIds[equipSlotE], panelX + 153, panelY + 144, false, false);
        }
        // The slot cursor is drawn only while menuFocus is 2; the cases place it on the same 2
        // by 3 grid of boxes drawn above.
        if (menuFocus == 2) {
            g.setClip(0, 0, 240, 320);
            switch (equipSlot) {
                case 0:
                    MainGameCanvas.sprites[25].draw(0, 9, panelX + 20, panelY + 52, false, false);
                    return;
                case 1:
                    MainGameCanvas.sprites[25].draw(0, 9, panelX + 139, panelY + 52, false, false);
                    return;
                case 2:
                    MainGameCanvas.sprites[25].draw(0, 9, panelX + 20, panelY + 84, false, false);
                    return;
                case 3:
                    MainGameCanvas.sprites[25].draw(0, 9, panelX + 139, panelY + 84, false, false);
                    return;
                case 4:
                    MainGameCanvas.sprites[25].draw(0, 9, panelX + 20, panelY + 116, false, false);
                    return;
                case 5:
                    MainGameCanvas.sprites[25].draw(0, 9, panelX + 139, panelY + 116, false, false);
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
        drawTextLines(MainGameCanvas.texts[361], panelX + 4, 204 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.derivedStats[0], 67, panelX + 68, 207 + panelY - 51, 72, g);
        if (pendingDelta[2] != 0) {
            if (pendingDelta[2] > 0) {
                MainGameCanvas.sprites[25].draw(0, 48, panelX + 70, panelY + 152, false, false);
                drawNumber(absValue(pendingDelta[2]), 54, panelX + 102, 207 + panelY - 51, 72, g);
            } else {
                MainGameCanvas.sprites[25].draw(0, 47, panelX + 70, panelY + 154, false, false);
                drawNumber(absValue(pendingDelta[2]), 83, panelX + 102, 207 + panelY - 51, 72, g);
            }
        }
        drawTextLines(MainGameCanvas.texts[362], panelX + 4, 219 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.derivedStats[1], 67, panelX + 68, 222 + panelY - 51, 72, g);
        if (pendingDelta[3] != 0) {
            if (pendingDelta[3] > 0) {
                MainGameCanvas.sprites[25].draw(0, 48, panelX + 70, panelY + 152 + 15, false, false);
                drawNumber(absValue(pendingDelta[3]), 54, panelX + 102, 222 + panelY - 51, 72, g);
            } else {
                MainGameCanvas.sprites[25].draw(0, 47, panelX + 70, panelY + 154 + 15, false, false);
                drawNumber(absValue(pendingDelta[3]), 83, panelX + 102, 222 + panelY - 51, 72, g);
            }
        }
        drawTextLines(MainGameCanvas.texts[363], panelX + 4, 234 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.derivedStats[2], 67, panelX + 68, 237 + panelY - 51, 72, g);
        drawTextLines(MainGameCanvas.texts[364], panelX + 4, 249 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.derivedStats[3], 67, panelX + 68, 252 + panelY - 51, 72, g);
        drawTextLines(MainGameCanvas.texts[365], panelX + 4, 264 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.derivedStats[4], 67, panelX + 68, 267 + panelY - 51, 72, g);
        if (pendingDelta[5] != 0) {
            if (pendingDelta[5] > 0) {
                MainGameCanvas.sprites[25].draw(0, 48, panelX + 70, panelY + 152 + 60, false, false);
                drawNumber(absValue(pendingDelta[5]), 54, panelX + 102, 267 + panelY - 51, 72, g);
            } else {
                MainGameCanvas.sprites[25].draw(0, 47, panelX + 70, panelY + 154 + 60, false, false);
                drawNumber(absValue(pendingDelta[5]), 83, panelX + 102, 267 + panelY - 51, 72, g);
            }
        }
        drawTextLines(MainGameCanvas.texts[366], panelX + 102, 204 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.derivedStats[6], 67, panelX + 151, 207 + panelY - 51, 72, g);
        if (pendingDelta[6] != 0) {
            if (pendingDelta[6] > 0) {
                MainGameCanvas.sprites[25].draw(0, 48, panelX + 151, panelY + 152, false, false);
                drawNumber(absValue(pendingDelta[6]), 54, panelX + 186, 207 + panelY - 51, 72, g);
            } else {
                MainGameCanvas.sprites[25].draw(0, 47, panelX + 151, panelY + 154, false, false);
                drawNumber(absValue(pendingDelta[6]), 83, panelX + 186, 207 + panelY - 51, 72, g);
            }
        }
        drawTextLines(MainGameCanvas.texts[367], panelX + 102, 219 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.derivedStats[9], 67, panelX + 151, 222 + panelY - 51, 72, g);
        if (pendingDelta[7] != 0) {
            if (pendingDelta[7] > 0) {
                MainGameCanvas.sprites[25].draw(0, 48, panelX + 151, panelY + 152 + 15, false, false);
                drawNumber(absValue(pendingDelta[7]), 54, panelX + 186, 222 + panelY - 51, 72, g);
            } else {
                MainGameCanvas.sprites[25].draw(0, 47, panelX + 151, panelY + 154 + 15, false, false);
                drawNumber(absValue(pendingDelta[7]), 83, panelX + 186, 222 + panelY - 51, 72, g);
            }
        }
        drawTextLines(MainGameCanvas.texts[368], panelX + 102, 234 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.derivedStats[8], 67, panelX + 151, 237 + panelY - 51, 72, g);
        if (pendingDelta[8] != 0) {
            if (pendingDelta[8] > 0) {
                MainGameCanvas.sprites[25].draw(0, 48, panelX + 151, panelY + 152 + 30, false, false);
                drawNumber(absValue(pendingDelta[8]), 54, panelX + 186, 237 + panelY - 51, 72, g);
            } else {
                MainGameCanvas.sprites[25].draw(0, 47, panelX + 151, panelY + 154 + 30, false, false);
                drawNumber(absValue(pendingDelta[8]), 83, panelX + 186, 237 + panelY - 51, 72, g);
            }
        }
        drawTextLines(MainGameCanvas.texts[369], panelX + 102, 249 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.derivedStats[7], 67, panelX + 151, 252 + panelY - 51, 72, g);
        if (pendingDelta[9] != 0) {
            if (pendingDelta[9] > 0) {
                MainGameCanvas.sprites[25].draw(0, 48, panelX + 151, panelY + 152 + 45, false, false);
                drawNumber(absValue(pendingDelta[9]), 54, panelX + 186, 252 + panelY - 51, 72, g);
            } else {
                MainGameCanvas.sprites[25].draw(0, 47, panelX + 151, panelY + 154 + 45, false, false);
                drawNumber(absValue(pendingDelta[9]), 83, panelX + 186, 252 + panelY - 51, 72, g);
            }
        }
        drawTextLines(MainGameCanvas.texts[370], panelX + 102, 264 + panelY - 51, 0, 0, 0, g);
        drawNumber(Actor.derivedStats[5], 67, panelX + 151, 267 + panelY - 51, 72, g);
        if (pendingDelta[4] != 0) {
            if (pendingDelta[4] > 0) {
                MainGameCanvas.sprites[25].draw(0, 48, panelX + 151, panelY + 152 + 60, false, false);
                drawNumber(absValue(pendingDelta[4]), 54, panelX + 186, 267 + panelY - 51, 72, g);
                // Returning here ends the method early; any row added after this block would be
                // skipped whenever this delta is positive.
                return;
            }
            MainGameCanvas.sprites[25].draw(0, 47, panelX + 151, panelY + 154 + 60, false, false);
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

    private static void drawItemsPanel(Graphics g) {
        fillRoundBox(MenuScreen.panelX - 2, MenuScreen.panelY - 2, MenuScreen.panelWidth + 4,
                MenuScreen.panelHeight + 4, 0xAA000000, g);
        fillRoundBox(MenuScreen.panelX, MenuScreen.panelY, MenuScreen.panelWidth,
                MenuScreen.panelHeight, 0x44FFFFFF, g);
        MainGameCanvas.sprites[25].draw(0, 1, MenuScreen.panelX + 95, MenuScreen.panelY + 5, false, false);
        MainGameCanvas.sprites[25].draw(0, 0, MenuScreen.panelX + 95, MenuScreen.panelY + 30, false, false);
        MainGameCanvas.sprites[25].draw(0, 38, MenuScreen.panelX + 95, MenuScreen.panelY + 8, false, false);
        MainGameCanvas.sprites[25].draw(0, 28, MenuScreen.panelX + 13, MenuScreen.panelY + 27, false, false);
        MainGameCanvas.sprites[25].draw(0, 24, MenuScreen.panelX + 48, MenuScreen.panelY + 28, false, false);
        // menuFocus 7 swaps the middle header sprite for a different frame and position.
        if (MenuScreen.menuFocus == 7) {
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
        MenuScreen.drawNumber(MenuScreen.playerMoney, 40, MenuScreen.panelX + 140, MenuScreen.panelY + 138, 72, g);
        MainGameCanvas.sprites[25].draw(0, 12, MenuScreen.panelX + 175, MenuScreen.panelY + 52, false, false);
        MainGameCanvas.sprites[25].draw(0, 6, MenuScreen.panelX + 171, MenuScreen.panelY + 50 + MenuScreen.cursorOffset * 6, false, false);
        MenuScreen.drawTextLines(MainGameCanvas.texts[372], MenuScreen.panelX + 82, 86 + MenuScreen.panelY - 51, 0, 0, 0, g);
        MenuScreen.drawItemList(g, MenuScreen.panelY);
        // The highlight and cursorItemKind are only updated while menuFocus is 1 or 11.
        if (MenuScreen.menuFocus == 1 || MenuScreen.menuFocus == 11) {
            MainGameCanvas.sprites[25].draw(0, 9, MenuScreen.panelX + 5 + MenuScreen.gridCursor % 6 * MenuScreen.cellWidth, MenuScreen.panelY + 52 + MenuScreen.gridCursor / 6 * MenuScreen.cellHeight, false, false);
            // cursorItemKind follows the item id under the cursor: 53 or below gives 2, 54 to 65 gives
            // 1, above 65 gives 3. The first test reads itemSlots but the others read gridItems, so
            // after compactItems they can refer to different items.
            if (MenuScreen.listOffset + MenuScreen.gridCursor <= 80) {
                if ((MainGameCanvas.itemSlots[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) <= 53) {

                    MenuScreen.cursorItemKind = 2;
                    return;
                }

                if ((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) >= 54
                        && (MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) <= 65) {

                    MenuScreen.cursorItemKind = 1;
                    return;
                }

                if ((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) > 65) {
                    MenuScreen.cursorItemKind = 3;
                }
            }
        }
    }

    private static void drawItemList(Graphics g, int top) {
        int textHeight = 0;
        switch (MainGameCanvas.state) {
            case 14:
                top = MenuScreen.panelY;
                break;
        }
        for (int cell = 0; cell < 18; ++cell) {
            // Stops before drawing anything when the scroll offset, clamped to the last index,
            // already points at the last entry of gridItems.
            if (cell == 0
                    && (cell + MenuScreen.listOffset > MenuScreen.gridItems.length - 1
                    ? MenuScreen.gridItems.length - 1
                    : cell + MenuScreen.listOffset) == MenuScreen.gridItems.length - 1) {
                return;
            }
            // The index is clamped to the last element so scrolling past the end never reads
            // outside gridItems. Low byte is the item id and the rest is the count.
            MenuScreen.cellIcon = (MenuScreen.gridItems[cell + MenuScreen.listOffset > MenuScreen.gridItems.length - 1
                    ? MenuScreen.gridItems.length - 1
                    : cell + MenuScreen.listOffset] & 255);
            MenuScreen.cellCount = (MenuScreen.gridItems[cell + MenuScreen.listOffset > MenuScreen.gridItems.length - 1
                    ? MenuScreen.gridItems.length - 1
                    : cell + MenuScreen.listOffset] >> 8);
            MenuScreen.cellItemId = (MenuScreen.gridItems[cell + MenuScreen.listOffset > MenuScreen.gridItems.length - 1
                    ? MenuScreen.gridItems.length - 1
                    : cell + MenuScreen.listOffset] & 255);
            // Cells with a zero count are left empty.
            if (MenuScreen.cellCount != 0) {

                // Cells sit on a 6-column grid, so cell 7 is column 1, row 1.
                MainGameCanvas.sprites[23].draw(0, MenuScreen.cellIcon, MenuScreen.panelX + 19 + cell % 6 * MenuScreen.cellWidth, top + 80 + cell / 6 * MenuScreen.cellHeight, false, false);

                MenuScreen.drawNumber(MenuScreen.cellCount, 67, MenuScreen.panelX + 33 + cell % 6 * MenuScreen.cellWidth, top + 74 + cell / 6 * MenuScreen.cellHeight, 72, g);
                // Mark items that are currently equipped
                if (MenuScreen.equippedIds[MenuScreen.equipSlotA] == MenuScreen.cellItemId || MenuScreen.equippedIds[MenuScreen.equipSlotB] == MenuScreen.cellItemId || MenuScreen.equippedIds[MenuScreen.equipSlotC] == MenuScreen.cellItemId || MenuScreen.equippedIds[0] == MenuScreen.cellItemId || MenuScreen.equippedIds[MenuScreen.equipSlotD] == MenuScreen.cellItemId || MenuScreen.equippedIds[MenuScreen.equipSlotE] == MenuScreen.cellItemId) {

                    MainGameCanvas.sprites[23].draw(0, 0, MenuScreen.panelX + 8 + cell % 6 * MenuScreen.cellWidth, top + 70 + cell / 6 * MenuScreen.cellHeight, false, false);
                }

                // gridCursor plus listOffset must stay within 81 slots, index 80 at most, before
                // gridItems is read for the detail box.
                if (MenuScreen.listOffset + MenuScreen.gridCursor <= 80
                        && MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor]
                        >> 8 != 0) {

                    if (MenuScreen.detailShown) {

                        g.setClip(0, 0, 240, 320);
                        g.setColor(0x6D6455);
                        g.fillRect(MenuScreen.panelX + 6, top + 152, 29, 29);
                        g.setColor(0x382F3F);
                        g.fillRect(MenuScreen.panelX + 8, top + 154, 25, 25);
                        MainGameCanvas.sprites[23].draw(0, (MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255),
                                MenuScreen.panelX + 20, top + 179, false, false);
                        // Item text sits in texts in pairs from index (id + 75) * 2: the
                        // even entry is the name, the next odd one the description. Item 1 uses
                        // 152 and 153.
                        MenuScreen.drawWrappedText(MainGameCanvas.texts[((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) + 75 << 1)],
                                g, MenuScreen.panelX + 35, top + 174, 240, 0xFF7740, 0x452E2B,
                                68, 0, 0, 240, 320);
                        switch (MainGameCanvas.state) {
                            case 14:
                                // These six descriptions are drawn with wrap width 255 instead of
                                // 200.
                                if (((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) + 75 << 1) + 1 == 169
                                        || ((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) + 75 << 1) + 1 == 195
                                        || ((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) + 75 << 1) + 1 == 193
                                        || ((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) + 75 << 1) + 1 == 217
                                        || ((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) + 75 << 1) + 1 == 215
                                        || ((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) + 75 << 1) + 1 == 257) {
                                    textHeight = MenuScreen.drawWrappedText(MainGameCanvas.texts[(((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) + 75 << 1) + 1)],
                                            g, MenuScreen.panelX + 95, MenuScreen.itemMenuDescY, 255, 0xFFFF, 0x452E2B,
                                            17, 0, (top + 230 - 51), 240, 47);
                                } else {
                                    textHeight = MenuScreen.drawWrappedText(MainGameCanvas.texts[(((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) + 75 << 1) + 1)],
                                            g, MenuScreen.panelX + 95, MenuScreen.itemMenuDescY, 200, 0xFFFF, 0x452E2B,
                                            17, 0, (top + 230 - 51), 240, 47);
                                }
                                break;
                            case 19:
                                if (((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) + 75 << 1) + 1 == 169
                                        || ((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) + 75 << 1) + 1 == 195
                                        || ((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) + 75 << 1) + 1 == 193
                                        || ((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) + 75 << 1) + 1 == 217
                                        || ((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) + 75 << 1) + 1 == 215
                                        || ((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) + 75 << 1) + 1 == 257) {
                                    textHeight = MenuScreen.drawWrappedText(MainGameCanvas.texts[(((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) + 75 << 1) + 1)],
                                            g, MenuScreen.panelX + 95, MenuScreen.shopDescY, 255, 0xFFFF, 0x452E2B,
                                            17, 0, (top + 211 - 31), 240, 48);
                                } else {
                                    textHeight = MenuScreen.drawWrappedText(MainGameCanvas.texts[(((MenuScreen.gridItems[MenuScreen.listOffset + MenuScreen.gridCursor] & 255) + 75 << 1) + 1)],
                                            g, MenuScreen.panelX + 95, MenuScreen.shopDescY, 200, 0xFFFF, 0x452E2B,
                                            17, 0, (top + 211 - 31), 240, 48);
                                }
                                break;
                        }
                    }
                }
            }

            // Ends the grid after drawing the last entry of gridItems, even when fewer than 18
            // cells were filled.
            if ((cell + MenuScreen.listOffset > MenuScreen.gridItems.length - 1
                    ? MenuScreen.gridItems.length - 1
                    : cell + MenuScreen.listOffset)
                    == MenuScreen.gridItems.length - 1) {
                break;
            }
        }

        // Scroll the item description upward, restarting below once it has passed
        switch (MainGameCanvas.state) {
            case 14:
                // Moves the description up 2 pixels a frame until it has scrolled past its own
                // height, then puts it back below the box. textHeight is 0 when no description was
                // drawn this frame.
                if (MenuScreen.itemMenuDescY > top + 228 - 51 - textHeight) {
                    MenuScreen.itemMenuDescY -= 2;
                } else {
                    MenuScreen.itemMenuDescY = top + 280 - 51;
                }
                break;
            case 19:
                if (MenuScreen.shopDescY > top + 230 - 51 - textHeight) {
                    MenuScreen.shopDescY -= 2;

                } else {
                    MenuScreen.shopDescY = top + 282 - 51;
                }
                break;
        }
    }

    /**
     * Copies every held item, one with a count above zero, to the front of gridItems in slot order
     * and zeroes the rest, so the grid shows no gaps. Both arrays are taken to hold at least 81
     * entries.
     */
    static void compactItems() {
        int i;
        for (i = 0; i < 81; ++i) {
            gridItems[i] = 0;
        }
        // Each slot holds the item id in its low byte and the count above it
        for (i = 0; i < 81; ++i) {
            if (MainGameCanvas.itemSlots[i] >> 8 > 0) {
                gridItems[MenuScreen.compactIndex] = MainGameCanvas.itemSlots[i];
                ++MenuScreen.compactIndex;
            }
        }
        // compactIndex is reset so the next call starts writing at 0 again.
        MenuScreen.compactIndex = 0;
    }

    private static void drawItemActions(Graphics g) {

        g.setClip(0, 0, 240, 320);
        fillRoundBox(MenuScreen.panelX + 15, 110, 160, 85, 0x44FFFFFF, g);
        fillRoundBox(MenuScreen.panelX + 17, 112, 156, 81, 0xAA000000, g);
        MainGameCanvas.sprites[25].draw(0, 4, MenuScreen.panelX + 95, 117 + MenuScreen.actionCursor * 25, false, false);
        // cursorItemKind 1 shows three option lines; cursorItemKind 2 shows two lines with stat rows and hides
        // the item detail box. Other modes draw only the frame and cursor.
        if (MenuScreen.cursorItemKind == 1) {

            MenuScreen.drawWrappedText(MainGameCanvas.texts[399], g, MenuScreen.panelX + 95, 132, 190, 0xFFFF, 0x452E2B, 65, 0, 0,
                    240, 320);
            MenuScreen.drawWrappedText(MainGameCanvas.texts[400], g, MenuScreen.panelX + 95, 157, 190, 0xFFFF, 0x452E2B, 65, 0, 0,
                    240, 320);
            MenuScreen.drawWrappedText(MainGameCanvas.texts[401], g, MenuScreen.panelX + 95, 182, 190, 0xFFFF, 0x452E2B, 65, 0, 0,
                    240, 320);
        } else {
            if (MenuScreen.cursorItemKind == 2) {
                // Hides the item detail box that drawItemList would otherwise draw under this
                // popup.
                MenuScreen.detailShown = false;

                MenuScreen.drawWrappedText(MainGameCanvas.texts[404], g, 120, 136, 190, 0xFFFF, 0x452E2B, 65, 0, 0,
                        240, 320);
                MenuScreen.drawWrappedText(MainGameCanvas.texts[405], g, 120, 161, 190, 0xFFFF, 0x452E2B, 65, 0, 0,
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
            // Each item owns a 12-entry row in itemEffects starting at (itemId - 1) * 12, so ids
            // start at 1; entry 0 picks the stat, 1 the effect style, 2 flat or percent, 3 the
            // amount.
            switch (MainGameCanvas.itemEffects[(itemId - 1) * 12]) {
                case 1:
                    switch (MainGameCanvas.itemEffects[(itemId - 1) * 12 + 1]) {
                        case 1:
                            switch (MainGameCanvas.itemEffects[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    // Flat restore of stats[0], clamped so it never goes above
                                    // maxStats[0].
                                    Actor.player.stats[0] = Actor.player.stats[0] + MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3] >= Actor.player.maxStats[0] ? Actor.player.maxStats[0]
                                            : Actor.player.stats[0] + MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    break;
                                case 2:
                                    // Percent restore: maxStats / 10 times the amount, so amount 3
                                    // on a max of 250 adds 25 * 3 = 75. Integer division drops the
                                    // remainder before multiplying.
                                    Actor.player.stats[0] = Actor.player.stats[0] + Actor.player.maxStats[0] / 10 * MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3] >= Actor.player.maxStats[0] ? Actor.player.maxStats[0]
                                            : Actor.player.stats[0] + Actor.player.maxStats[0] / 10 * MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    break;
                            }
                            break;
                        case 2:
                            switch (MainGameCanvas.itemEffects[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    // Effect style 2 does not change the stat here; it sets a rate
                                    // for the hp refill and restarts its tick count.
                                    MenuScreen.meterMode = 0;
                                    MenuScreen.hpRefillRate = MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    MenuScreen.hpRefillTick = 0;
                                    break;
                                case 2:
                                    MenuScreen.meterMode = 0;
                                    MenuScreen.hpRefillRate = Actor.player.maxStats[0] / 10 * MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    MenuScreen.hpRefillTick = 0;
                                    break;
                            }
                            break;
                        case 3:
                            switch (MainGameCanvas.itemEffects[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    // Effect style 3 with a flat amount does nothing, but the unit
                                    // was already taken above.
                                    return;
                                case 2:
                                    // Meter mode 1 marks the style-3 variant; style 2 uses mode 0.
                                    MenuScreen.meterMode = 1;
                                    MenuScreen.hpRefillRate = Actor.player.maxStats[0] / 10 * MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    MenuScreen.hpRefillTick = 0;
                                    return;
                            }
                    }
                    return;
                case 2:
                    switch (MainGameCanvas.itemEffects[(itemId - 1) * 12 + 1]) {
                        case 1:
                            switch (MainGameCanvas.itemEffects[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    Actor.player.stats[1] = Actor.player.stats[1] + MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3] >= Actor.player.maxStats[1] ? Actor.player.maxStats[1]
                                            : Actor.player.stats[1] + MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    break;
                                case 2:
                                    Actor.player.stats[1] = Actor.player.stats[1] + Actor.player.maxStats[1] / 10 * MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3] >= Actor.player.maxStats[1] ? Actor.player.maxStats[1]
                                            : Actor.player.stats[1] + Actor.player.maxStats[1] / 10 * MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    break;
                            }
                            break;
                        case 2:
                            switch (MainGameCanvas.itemEffects[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    // The mp refill sets no mode, unlike the hp refill.
                                    MenuScreen.mpRefillRate = MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    MenuScreen.mpRefillTick = 0;
                                    return;
                                case 2:
                                    MenuScreen.mpRefillRate = Actor.player.maxStats[1] / 10 * MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    MenuScreen.mpRefillTick = 0;
                                    return;

                            }
                            break;
                        case 3:
                            switch (MainGameCanvas.itemEffects[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    break;
                                case 2:
                                    MenuScreen.mpRefillRate = Actor.player.maxStats[1] / 10 * MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    MenuScreen.mpRefillTick = 0;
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
            switch (MainGameCanvas.itemEffects[(itemId - 1) * 12]) {
                case 1:
                    switch (MainGameCanvas.itemEffects[(itemId - 1) * 12 + 1]) {
                        case 1:
                            switch (MainGameCanvas.itemEffects[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    Actor.player.stats[0] = Actor.player.stats[0] + MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3] >= Actor.player.maxStats[0] ? Actor.player.maxStats[0]
                                            : Actor.player.stats[0] + MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    break;
                                case 2:
                                    Actor.player.stats[0] = Actor.player.stats[0] + Actor.player.maxStats[0] / 10 * MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3] >= Actor.player.maxStats[0] ? Actor.player.maxStats[0]
                                            : Actor.player.stats[0] + Actor.player.maxStats[0] / 10 * MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    break;
                            }
                            break;
                        case 2:
                            switch (MainGameCanvas.itemEffects[(itemId - 1) * 12 + 2]) {
                                case 2:
                                    MenuScreen.meterMode = 0;
                                    MenuScreen.hpRefillRate = Actor.player.maxStats[0] / 10 * MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    MenuScreen.hpRefillTick = 0;
                                    break;
                            }
                            break;
                        case 3:
                            switch (MainGameCanvas.itemEffects[(itemId - 1) * 12 + 2]) {
                                case 2:
                                    MenuScreen.meterMode = 1;
                                    MenuScreen.hpRefillRate = Actor.player.maxStats[0] / 10 * MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    MenuScreen.hpRefillTick = 0;

                                    break;
                            }
                            break;
                    }
                    break;
                case 2:
                    switch (MainGameCanvas.itemEffects[(itemId - 1) * 12 + 1]) {
                        case 1:
                            switch (MainGameCanvas.itemEffects[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    Actor.player.stats[1] = Actor.player.stats[1] + MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3] >= Actor.player.maxStats[1] ? Actor.player.maxStats[1]
                                            : Actor.player.stats[1] + MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    break;
                                case 2:
                                    Actor.player.stats[1] = Actor.player.stats[1] + Actor.player.maxStats[1] / 10 * MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3] >= Actor.player.maxStats[1] ? Actor.player.maxStats[1]
                                            : Actor.player.stats[1] + Actor.player.maxStats[1] / 10 * MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    break;
                            }
                            break;
                        case 2:
                            switch (MainGameCanvas.itemEffects[(itemId - 1) * 12 + 2]) {
                                case 1:
                                    MenuScreen.mpRefillRate = MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    MenuScreen.mpRefillTick = 0;
                                    break;
                                case 2:
                                    MenuScreen.mpRefillRate = Actor.player.maxStats[1] / 10 * MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    MenuScreen.mpRefillTick = 0;
                                    break;

                            }
                            break;
                        case 3:
                            switch (MainGameCanvas.itemEffects[(itemId - 1) * 12 + 2]) {
                                case 2:
                                    MenuScreen.mpRefillRate = Actor.player.maxStats[1] / 10 * MainGameCanvas.itemEffects[(itemId - 1) * 12 + 3];
                                    MenuScreen.mpRefillTick = 0;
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

    // Equipment handling and the related menu dialogs.

    // Items occupy 12-int rows in itemEffects; the first 10 entries of a row are stat bonuses.
    private static void equipItem(int itemId) {
        if(itemId <= 9 && equippedIds[equipSlotA] == 0) {
            // Items out of stock (shifted count 0 or less) are refused silently, with no message.
            if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                return;
            }

            // The item's requirement sits in column 11 of its row; if Actor.playerLevel is below it,
            // the level notice (menuPage 11) is shown and nothing changes.
            if(Actor.playerLevel < MainGameCanvas.itemEffects[((itemId - 1) * 12)+11]) {
                menuFocus = 11;
                menuPage = 11;
                return;
            }

            // The ten bonuses are added to equipBonus once on equip; unequipItem subtracts the same
            // row, so both must read the same itemId to keep equipBonus balanced.
            for(int i = 0; i < 10; ++i) {
                equipBonus[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
            }

            // Column partVariantColumn of the row is kept in partVariants; index 0 belongs to slot A, 1 to
            // slot 0 and 2 to slot B, while slots C, D and E record none.
            partVariants[0] = MainGameCanvas.itemEffects[((itemId - 1) * 12)+partVariantColumn];
            equippedIds[equipSlotA] = itemId;
            calcStats();
            menuFocus = 1;
            menuPage = 1;
        } else if(itemId >= 10 && itemId <= 22 && equippedIds[equipSlotB] == 0) {
            if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                return;
            }

            if(Actor.playerLevel < MainGameCanvas.itemEffects[((itemId - 1) * 12)+11]) {
                menuFocus = 11;
                menuPage = 11;
                return;
            }

            for(int i = 0; i < 10; ++i) {
                equipBonus[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
            }

            partVariants[2] = MainGameCanvas.itemEffects[((itemId - 1) * 12)+partVariantColumn];
            equippedIds[equipSlotB] = itemId;
            calcStats();
            menuFocus = 1;
            menuPage = 1;
        } else if(itemId >= 23 && itemId <= 33 && equippedIds[equipSlotC] == 0) {
            if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                return;
            }

            if(Actor.playerLevel < MainGameCanvas.itemEffects[((itemId - 1) * 12)+11]) {
                menuFocus = 11;
                menuPage = 11;
                return;
            }

            for(int i = 0; i < 10; ++i) {
                equipBonus[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
            }

            equippedIds[equipSlotC] = itemId;
            calcStats();
            menuFocus = 1;
            menuPage = 1;
        } else if(itemId < 34 || itemId > 38 || equippedIds[equipSlotD] != 0 && equippedIds[equipSlotE] != 0) {
            if(itemId >= 39 && itemId <= 53 && equippedIds[0] == 0) {
                if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                    return;
                }

                if(Actor.playerLevel < MainGameCanvas.itemEffects[((itemId - 1) * 12)+11]) {
                    menuFocus = 11;
                    menuPage = 11;
                    return;
                }

                for(int i = 0; i < 10; ++i) {
                    equipBonus[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
                }

                partVariants[1] = MainGameCanvas.itemEffects[((itemId - 1) * 12)+partVariantColumn];
                equippedIds[0] = itemId;
                calcStats();
                menuFocus = 1;
                menuPage = 1;
            }
        } else {
            if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                return;
            }

            if(Actor.playerLevel < MainGameCanvas.itemEffects[((itemId - 1) * 12)+11]) {
                menuFocus = 11;
                menuPage = 11;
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
            // added, yet the menu below still returns to the item grid.
            if(equippedIds[equipSlotD] == 0) {
                for(int i = 0; i < 10; ++i) {
                    equipBonus[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
                }

                equippedIds[equipSlotD] = itemId;
                calcStats();
            } else if(equippedIds[equipSlotE] == 0) {
                for(int i = 0; i < 10; ++i) {
                    equipBonus[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
                }

                equippedIds[equipSlotE] = itemId;
                calcStats();
            }

            menuFocus = 1;
            menuPage = 1;
        }
    }

    /**
     * Returns false, usually after opening the level notice, when the item cannot be worn; ids outside
     * 1..53 reach the final return and pass.
     */
    private static boolean canEquip(int itemId) {
        if(itemId <= 9 && itemId > 0) {
            if(Actor.playerLevel < MainGameCanvas.itemEffects[((itemId - 1) * 12)+11]) {
                menuFocus = 11;
                menuPage = 11;
                return false;
            }
        } else if(itemId >= 10 && itemId <= 22) {
            if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                return false;
            }

            if(Actor.playerLevel < MainGameCanvas.itemEffects[((itemId - 1) * 12)+11]) {
                menuFocus = 11;
                menuPage = 11;
                return false;
            }
        } else if(itemId >= 23 && itemId <= 33) {
            if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                return false;
            }

            if(Actor.playerLevel < MainGameCanvas.itemEffects[((itemId - 1) * 12)+11]) {
                menuFocus = 11;
                menuPage = 11;
                return false;
            }
        } else if(itemId >= 34 && itemId <= 38) {
            if(equippedIds[equipSlotD] != itemId && equippedIds[equipSlotE] != itemId) {
                if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                    return false;
                }

                if(Actor.playerLevel < MainGameCanvas.itemEffects[((itemId - 1) * 12)+11]) {
                    menuFocus = 11;
                    menuPage = 11;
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

            if(Actor.playerLevel < MainGameCanvas.itemEffects[((itemId - 1) * 12)+11]) {
                menuFocus = 11;
                menuPage = 11;
                return false;
            }
        }

        return true;
    }

    private static void paintUnequipConfirm(Graphics g) {
        // The confirm box is placed at fixed coordinates, but its text follows panelY, so moving
        // panelY shifts only the text.
        g.setClip(0, 0, 240, 240);
        fillRoundBox(48, 128, 144, 54, -1426063361, g);
        fillRoundBox(50, 130, 140, 50, -1442840576, g);
        drawWrappedText(MainGameCanvas.texts[441], g, 120, panelY + 100, 140, 65535, 4533803, 65, 0, 0, 240, 320);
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
                    pendingDelta[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
                }
            } else if(itemId >= 10 && itemId <= 22) {
                if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                    return;
                }

                for(i = 0; i < 10; ++i) {
                    pendingDelta[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
                }
            } else if(itemId >= 23 && itemId <= 33) {
                if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                    return;
                }

                for(i = 0; i < 10; ++i) {
                    pendingDelta[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
                }
            } else if(itemId >= 34 && itemId <= 38) {
                if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                    return;
                }

                if(equippedIds[equipSlotD] == 0) {
                    for(i = 0; i < 10; ++i) {
                        pendingDelta[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
                    }
                } else {
                    for(i = 0; i < 10; ++i) {
                        pendingDelta[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
                    }
                }
            } else if(itemId >= 39 && itemId <= 53) {
                if((MainGameCanvas.itemSlots[itemId + 11]>>8) <= 0) {
                    return;
                }

                for(i = 0; i < 10; ++i) {
                    pendingDelta[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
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
                        wornStatRow[i] = MainGameCanvas.itemEffects[((equippedIds[0] - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        candidateStatRow[i] = MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        // Example: if the worn item gives 5 in a stat and the candidate gives 8,
                        // this entry becomes 3; a weaker candidate gives a negative entry.
                        pendingDelta[i] = candidateStatRow[i] - wornStatRow[i];
                    }

                    return;
                }

                addDelta(itemId);
                break;
            case 1:
                if(equippedIds[equipSlotA] != 0 && equippedIds[equipSlotA] != itemId) {
                    for(i = 0; i < 10; ++i) {
                        wornStatRow[i] = MainGameCanvas.itemEffects[((equippedIds[equipSlotA] - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        candidateStatRow[i] = MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        pendingDelta[i] = candidateStatRow[i] - wornStatRow[i];
                    }

                    return;
                }

                addDelta(itemId);
                break;
            case 2:
                if(equippedIds[equipSlotB] != 0 && equippedIds[equipSlotB] != itemId) {
                    for(i = 0; i < 10; ++i) {
                        wornStatRow[i] = MainGameCanvas.itemEffects[((equippedIds[equipSlotB] - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        candidateStatRow[i] = MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        pendingDelta[i] = candidateStatRow[i] - wornStatRow[i];
                    }

                    return;
                }

                addDelta(itemId);
                break;
            case 3:
                if(equippedIds[equipSlotC] != 0 && equippedIds[equipSlotC] != itemId) {
                    for(i = 0; i < 10; ++i) {
                        wornStatRow[i] = MainGameCanvas.itemEffects[((equippedIds[equipSlotC] - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        candidateStatRow[i] = MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        pendingDelta[i] = candidateStatRow[i] - wornStatRow[i];
                    }

                    return;
                }

                addDelta(itemId);
                break;
            case 4:
                if(equippedIds[equipSlotD] != 0 && equippedIds[equipSlotD] != itemId) {
                    for(i = 0; i < 10; ++i) {
                        wornStatRow[i] = MainGameCanvas.itemEffects[((equippedIds[equipSlotD] - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        candidateStatRow[i] = MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        pendingDelta[i] = candidateStatRow[i] - wornStatRow[i];
                    }

                    return;
                }

                addDelta(itemId);
                break;
            case 5:
                if(equippedIds[equipSlotE] != 0 && equippedIds[equipSlotE] != itemId) {
                    for(i = 0; i < 10; ++i) {
                        wornStatRow[i] = MainGameCanvas.itemEffects[((equippedIds[equipSlotE] - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        candidateStatRow[i] = MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
                    }

                    for(i = 0; i < 10; ++i) {
                        pendingDelta[i] = candidateStatRow[i] - wornStatRow[i];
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
    public static void equipUnchecked(int itemId) {
        int i;
        if(itemId <= 9 && itemId != 0) {
            for(i = 0; i < 10; ++i) {
                equipBonus[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
            }

            partVariants[0] = MainGameCanvas.itemEffects[((itemId - 1) * 12)+partVariantColumn];
            equippedIds[equipSlotA] = itemId;
            calcStats();
        } else if(itemId >= 10 && itemId < 23) {
            for(i = 0; i < 10; ++i) {
                equipBonus[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
            }

            partVariants[2] = MainGameCanvas.itemEffects[((itemId - 1) * 12)+partVariantColumn];
            equippedIds[equipSlotB] = itemId;
            calcStats();
        } else if(itemId >= 23 && itemId < 34) {
            for(i = 0; i < 10; ++i) {
                equipBonus[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
            }

            equippedIds[equipSlotC] = itemId;
            calcStats();
        } else if(itemId >= 34 && itemId < 39) {
            if(equippedIds[equipSlotD] == itemId || equippedIds[equipSlotE] == itemId) {
                // The duplicate threshold here is 2, one less than the 3 used by equipItem.
                if((MainGameCanvas.itemSlots[itemId + 11]>>8) < 2) {
                    return;
                }
            }

            if(equippedIds[equipSlotD] == 0) {
                for(i = 0; i < 10; ++i) {
                    equipBonus[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
                }

                equippedIds[equipSlotD] = itemId;
                calcStats();
            } else if(equippedIds[equipSlotE] == 0) {
                for(i = 0; i < 10; ++i) {
                    equipBonus[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
                }

                equippedIds[equipSlotE] = itemId;
                calcStats();
            }
        } else if(itemId >= 39) {
            for(i = 0; i < 10; ++i) {
                equipBonus[i] += MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
            }

            partVariants[1] = MainGameCanvas.itemEffects[((itemId - 1) * 12)+partVariantColumn];
            equippedIds[0] = itemId;
            calcStats();
        }

    }

    /**
     * Finds which slot holds itemId and removes its bonuses; the slots are tested in order A, B,
     * C, then 0 unless D or E hold the item, then D and E.
     */
    private static void unequipItem(int itemId) {
        int i;
        if(equippedIds[equipSlotA] == itemId && equippedIds[equipSlotA] != 0) {
            for(i = 0; i < 10; ++i) {
                equipBonus[i] -= MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
            }

            equippedIds[equipSlotA] = 0;
            // Unequipping slot A sets its colour code to 1, while slots B and 0 reset to 0.
            partVariants[0] = 1;
            calcStats();
        } else if(equippedIds[equipSlotB] == itemId && equippedIds[equipSlotB] != 0) {
            for(i = 0; i < 10; ++i) {
                equipBonus[i] -= MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
            }

            equippedIds[equipSlotB] = 0;
            partVariants[2] = 0;
            calcStats();
        } else if(equippedIds[equipSlotC] == itemId && equippedIds[equipSlotC] != 0) {
            for(i = 0; i < 10; ++i) {
                equipBonus[i] -= MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
            }

            equippedIds[equipSlotC] = 0;
            calcStats();
        } else if(equippedIds[equipSlotD] != itemId && equippedIds[equipSlotE] != itemId) {
            if(equippedIds[0] == itemId && equippedIds[0] != 0) {
                for(i = 0; i < 10; ++i) {
                    equipBonus[i] -= MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
                }

                equippedIds[0] = 0;
                partVariants[1] = 0;
                calcStats();
            }
        } else if(equippedIds[equipSlotD] == itemId && equippedIds[equipSlotD] != 0) {
            for(i = 0; i < 10; ++i) {
                equipBonus[i] -= MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
            }

            equippedIds[equipSlotD] = 0;
            calcStats();
        } else if(equippedIds[equipSlotE] == itemId && equippedIds[equipSlotE] != 0) {
            for(i = 0; i < 10; ++i) {
                equipBonus[i] -= MainGameCanvas.itemEffects[((itemId - 1) * 12)+i];
            }

            equippedIds[equipSlotE] = 0;
            calcStats();
        }

    }

    private static int slotGroupFor(int itemId) {
        // Item ids map to groups by range: 1..9, 10..22, 23..33, 34..38 and 39..53; anything else,
        // including 0, yields -1, which matches no case in refreshDelta.
        return itemId <= 9 && itemId > 0 ? equipSlotA : (itemId <= 22 && itemId >= 10 ? equipSlotB : (itemId <= 33 && itemId >= 23 ? equipSlotC : (itemId <= 38 && itemId >= 34 ? (equippedIds[equipSlotD] != 0 && equippedIds[equipSlotD] != itemId ? equipSlotE : equipSlotD) : (itemId <= 53 && itemId >= 39 ? 0 : -1))));
    }

    private static void paintLevelTooLow(Graphics g) {
        g.setClip(0, 0, 240, 320);
        fillRoundBox(40, 110, 160, 85, 1157627903, g);
        fillRoundBox(42, 112, 156, 81, -1442840576, g);
        MainGameCanvas.sprites[25].draw(0, 4, 120, 142, false, false);
        drawWrappedText(MainGameCanvas.texts[405], g, 120, 157, 190, 65535, 4533803, 65, 0, 0, 240, 320);
        paintFooter(g);
    }

    static void openInn() {
        MainGameCanvas.setState(26);
    }

    static void paintInnPrompt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        fillRoundBox(40, 110, 160, 105, -1442840576, g);
        fillRoundBox(42, 112, 156, 101, 1157627903, g);
        if(confirmPending) {
            drawWrappedText(MainGameCanvas.texts[439], g, 120, 141, 150, 65535, 4533803, 65, 0, 0, 240, 320);
            if(MainGameCanvas.isKeyJustPressed(1114112)) {
                // Confirming costs 50 from playerMoney and returns to the previous state; with less
                // than 50 the prompt falls back to the unconfirmed text.
                if(playerMoney >= 50) {
                    playerMoney -= 50;
                    refillStats();
                    MainGameCanvas.setState(MainGameCanvas.previousState);
                } else {
                    confirmPending = false;
                }
            } else if(MainGameCanvas.isKeyJustPressed(131072)) {
                MainGameCanvas.setState(MainGameCanvas.previousState);
            }
        } else {
            drawWrappedText(MainGameCanvas.texts[440], g, 120, 150, 150, 65535, 4533803, 65, 0, 0, 240, 320);
            if(MainGameCanvas.isAnyKeyJustPressed()) {
                // The flag is set before leaving, so the next time this prompt opens it shows the
                // confirm text.
                confirmPending = true;
                MainGameCanvas.setState(MainGameCanvas.previousState);
            }
        }

    }

    /**
     * Stores the shop page to show on buying and resets the cursor to the first option before switching to
     * state 19.
     */
    static void openShopMenu(int id) {
        shopMode = 0;
        requestedShopPage = id;
        shopChoiceOpen = true;
        MainGameCanvas.setState(19);
    }

    static void paintShopChoice(Graphics g) {
        g.setClip(0, 0, 240, 320);
        fillRoundBox(48, 118, 144, 84, -1442840576, g);
        fillRoundBox(50, 120, 140, 80, 1157627903, g);
        drawTextLines(MainGameCanvas.texts[414], 107, 125, 0, 0, 0, g);
        g.setClip(0, 0, 240, 320);
        MainGameCanvas.sprites[25].draw(0, 4, 120, 147 + shopMode * 25, false, false);
        drawWrappedText(MainGameCanvas.texts[423], g, 120, 149, 240, 0, 16777215, 17, 0, 0, 240, 320);
        drawWrappedText(MainGameCanvas.texts[424], g, 120, 174, 240, 0, 16777215, 17, 0, 0, 240, 320);
        // The cursor toggles between the two options, wrapping at either end.
        if(MainGameCanvas.isKeyJustPressed(5)) {
            // Java evaluates the right side before assigning, so at 0 the result is 1 and at 1 the
            // post-decrement value 0 is stored; shopMode stays in the range 0..1.
            shopMode = shopMode-- <= 0 ? 1 : shopMode--;
        } else if(MainGameCanvas.isKeyJustPressed(10)) {
            // At 0 the first post-increment leaves 1 and the second returns 1 before incrementing,
            // so 1 is stored; at 1 the test is true and 0 is stored, so the two options alternate.
            shopMode = shopMode++ > 0 ? 0 : shopMode++;
        } else if(MainGameCanvas.isKeyJustPressed(1114112)) {
            shopChoiceOpen = false;
            switch(shopMode) {
                case 0:
                    // The first option records the target screen in both shopPage and buyScreen;
                    // the second calls compactItems instead and leaves both unchanged.
                    shopPage = requestedShopPage;
                    buyScreen = requestedShopPage;
                    break;
                case 1:
                    compactItems();
            }
        } else if(MainGameCanvas.isKeyJustPressed(131072)) {
            MainGameCanvas.setState(MainGameCanvas.previousState);
        }
    }

    static void paintBuyScreen(Graphics g) {

        // The panel's top edge works out to panelY - 20, and every other y coordinate in this
        // screen is measured from it.
        int top = 31 + panelY - 51;

        drawPanel(g, top);

        switch (shopPage) {
            case 0: {
                // Entries hold the item id in the low byte and a count of 99 above it
                while (equipmentStockFilled < 53) {
                    // Page A holds item ids 1 to 53, one per entry, and is built only once because
                    // equipmentStockFilled stays at 53 afterwards.
                    equipmentStock[equipmentStockFilled] = equipmentStockFilled + 1;
                    equipmentStock[equipmentStockFilled] += 25344;
                    ++equipmentStockFilled;
                }
                int cell;
                int textHeight = 0;
                boolean atEnd = false;
                for (cell = 0; cell < 18; ++cell) {
                    // When the list offset already reaches the last item slot, no cell is drawn
                    // and atEnd stops the description from scrolling on this frame.
                    if (cell == 0 && (cell + listOffset > MainGameCanvas.itemSlots.length - 1 ? MainGameCanvas.itemSlots.length - 1 : cell + listOffset) == MainGameCanvas.itemSlots.length - 1) {
                        atEnd = true;
                        break;
                    }
                    // The index is clamped to the last entry, so an offset past the end keeps
                    // repeating that entry rather than reading outside the array.
                    cellIcon = equipmentStock[cell + listOffset > equipmentStock.length - 1 ? equipmentStock.length - 1 : cell + listOffset] & 255;
                    // The count sits above the low byte, so with 25344 added to the id it reads
                    // back as 99.
                    cellCount = equipmentStock[cell + listOffset > equipmentStock.length - 1 ? equipmentStock.length - 1 : cell + listOffset] >> 8;
                    cellItemId = equipmentStock[cell + listOffset > equipmentStock.length - 1 ? equipmentStock.length - 1 : cell + listOffset] & 255;
                    // Cells whose count is zero are left blank.
                    if (cellCount != 0) {
                        // The 18 cells form 6 columns by 3 rows, so cell 8 is drawn at column 2 of
                        // row 1.
                        MainGameCanvas.sprites[23].draw(0, cellIcon, 44 + panelX - 25 + cell % 6 * cellWidth, top + 80 + cell / 6 * cellHeight, false, false);
                        drawNumber(cellCount, 67, 58 + panelX - 25 + cell % 6 * cellWidth, top + 74 + cell / 6 * cellHeight, 72, g);
                        // The detail box only appears when the cursor cell lies inside the 53
                        // entries and holds a nonzero count.
                        if (listOffset + buyCursor <= 52 && equipmentStock[listOffset + buyCursor] >> 8 != 0 && detailShown) {
                            g.setClip(0, 0, 240, 320);
                            g.setColor(109, 100, 85);
                            g.fillRect(31 + panelX - 25, top + 183 - 31, 29, 29);
                            g.setColor(56, 47, 63);
                            g.fillRect(33 + panelX - 25, top + 185 - 31, 25, 25);
                            MainGameCanvas.sprites[23].draw(0, equipmentStock[listOffset + buyCursor] & 255, 45 + panelX - 25, top + 179, false, false);
                            // Each item owns two strings: its name at index (id + 75) * 2 and its
                            // description at the next index.
                            drawWrappedText(MainGameCanvas.texts[(equipmentStock[listOffset + buyCursor] & 255) + 75 << 1], g, 120, top + 174, 240, 16742208, 4533803, 65, 0, 0, 240, 320);
                            // For these description indices the text is drawn from itemMenuDescY in a
                            // lower, wider box instead of the scrolling one.
                            if (((equipmentStock[listOffset + gridCursor] & 255) + 75 << 1) + 1 != 169 && ((equipmentStock[listOffset + gridCursor] & 255) + 75 << 1) + 1 != 195 && ((equipmentStock[listOffset + gridCursor] & 255) + 75 << 1) + 1 != 193 && ((equipmentStock[listOffset + gridCursor] & 255) + 75 << 1) + 1 != 217 && ((equipmentStock[listOffset + gridCursor] & 255) + 75 << 1) + 1 != 215 && ((equipmentStock[listOffset + gridCursor] & 255) + 75 << 1) + 1 != 257) {
                                textHeight = drawWrappedText(MainGameCanvas.texts[((equipmentStock[listOffset + buyCursor] & 255) + 75 << 1) + 1], g, 120, shopDescY, 255, 65535, 4533803, 65, 0, top + 211 - 31, 240, 48);
                            } else {
                                textHeight = drawWrappedText(MainGameCanvas.texts[((equipmentStock[listOffset + gridCursor] & 255) + 75 << 1) + 1], g, 120, itemMenuDescY, 260, 65535, 4533803, 65, 0, top + 230 - 31, 240, 47);
                            }
                        }
                    }

                    // The loop stops after drawing the page's last entry, even when fewer than 18
                    // cells have been filled.
                    if ((cell + listOffset > equipmentStock.length - 1 ? equipmentStock.length - 1 : cell + listOffset) == equipmentStock.length - 1) {
                        break;
                    }
                }

                // Scroll the description text upward, wrapping back to the bottom
                if (!atEnd) {
                    // The text rises 2 pixels a frame until its bottom, measured by textHeight
                    // that drawWrappedText returned, passes the window top. It then restarts 272 -
                    // 31 below the panel top.
                    if (shopDescY > 228 - textHeight + top - 31) {
                        shopDescY -= 2;
                    } else {
                        shopDescY = top + 272 - 31;
                    }
                }
                drawCursor(top);
                if (buyScreen == 2) {
                    if (listOffset + buyCursor <= 52) {
                        // Page A's detail view takes the id plus 12, and drawBuyQuantity subtracts 13
                        // to reach the price table.
                        drawBuyQuantity(g, (equipmentStock[listOffset + buyCursor] & 255) + 12, top);
                    }
                } else if (buyScreen == 3) {
                    drawBoughtNotice(g, top);
                } else if (buyScreen == 4) {
                    drawCannotAfford(g, top);
                }
                break;
            }
            case 1: {
                while (consumableStockFilled < 12) {
                    // Page B holds item ids 54 to 65 in its 12 entries, with the same count of 99
                    // packed above the id as page A.
                    consumableStock[consumableStockFilled] = 54 + consumableStockFilled;
                    consumableStock[consumableStockFilled] += 25344;
                    ++consumableStockFilled;
                }

                int cell;
                int textHeight = 0;
                boolean atEnd = false;
                for (cell = 0; cell < 18; ++cell) {
                    if (cell == 0 && (cell + listOffset > MainGameCanvas.itemSlots.length - 1 ? MainGameCanvas.itemSlots.length - 1 : cell + listOffset) == MainGameCanvas.itemSlots.length - 1) {
                        atEnd = true;
                        break;
                    }

                    cellIcon = consumableStock[cell + listOffset > consumableStock.length - 1 ? consumableStock.length - 1 : cell + listOffset] & 255;
                    cellCount = consumableStock[cell + listOffset > consumableStock.length - 1 ? consumableStock.length - 1 : cell + listOffset] >> 8;
                    cellItemId = consumableStock[cell + listOffset > consumableStock.length - 1 ? consumableStock.length - 1 : cell + listOffset] & 255;
                    if (cellCount != 0) {

                        MainGameCanvas.sprites[23].draw(0, cellIcon, panelX + 19 + cell % 6 * cellWidth, top + 80 + cell / 6 * cellHeight, false, false);
                        drawNumber(cellCount, 67, 58 + panelX - 25 + cell % 6 * cellWidth, top + 74 + cell / 6 * cellHeight, 72, g);

                        // Mark items that are currently equipped
                        if (equippedIds[equipSlotA] == cellItemId
                                || equippedIds[equipSlotB] == cellItemId
                                || equippedIds[equipSlotC] == cellItemId
                                || equippedIds[0] == cellItemId
                                || equippedIds[equipSlotD] == cellItemId
                                || equippedIds[equipSlotE] == cellItemId) {
                            // Unlike the cell icon above it, this marker's y position does not
                            // depend on top.
                            MainGameCanvas.sprites[23].draw(0, 0, 33 + panelX - 25 + cell % 6 * cellWidth, 121 + cell / 6 * cellHeight, false, false);
                        }

                        // The 11 is the last index of page B's 12 entries.
                        if (listOffset + buyCursor <= 11 && consumableStock[listOffset + buyCursor] >> 8 != 0 && detailShown) {
                            g.setClip(0, 0, 240, 320);
                            g.setColor(109, 100, 85);
                            g.fillRect(31 + panelX - 25, top + 183 - 31, 29, 29);
                            g.setColor(56, 47, 63);
                            g.fillRect(33 + panelX - 25, top + 185 - 31, 25, 25);
                            MainGameCanvas.sprites[23].draw(0, consumableStock[listOffset + buyCursor] & 255, 45 + panelX - 25, top + 179, false, false);
                            drawWrappedText(MainGameCanvas.texts[(consumableStock[listOffset + buyCursor] & 255) + 75 << 1], g, 120, top + 174, 240, 16742208, 4533803, 65, 0, 0, 240, 320);
                            textHeight = drawWrappedText(MainGameCanvas.texts[((consumableStock[listOffset + buyCursor] & 255) + 75 << 1) + 1], g, 120, shopDescY, 190, 65535, 4533803, 65, 0, top + 211 - 31, 240, 48);
                        }
                    }

                    if ((cell + listOffset > consumableStock.length - 1 ? consumableStock.length - 1 : cell + listOffset) == consumableStock.length - 1) {
                        break;
                    }
                }

                if (!atEnd) {
                    if (shopDescY > 228 - textHeight + top - 31) {
                        shopDescY -= 2;
                    } else {
                        shopDescY = top + 272 - 31;
                    }
                }
                drawCursor(top);
                if (buyScreen == 2) {
                    drawBuyQuantity(g, consumableStock[listOffset + buyCursor] & 255, top);
                } else if (buyScreen == 3) {
                    drawBoughtNotice(g, top);
                } else if (buyScreen == 4) {
                    drawCannotAfford(g, top);
                }
                break;
            }
        }

        switch (buyScreen) {
            case 0:
                if (MainGameCanvas.isKeyJustPressed(1)) {
                    if (buyCursor >= 6 && listOffset > 0) {
                        // The cursor moves up a row within the 3-row grid while the page stays
                        // where it is.
                        buyCursor = buyCursor - 6 <= 0 ? 0 : buyCursor - 6;
                        cursorOffset = cursorOffset - 1 <= 0 ? 0 : cursorOffset - 1;
                        // Any cursor move sets shopDescY back to 275, so the new description scrolls
                        // in from the bottom.
                        shopDescY = 275;
                        return;
                    }

                    if (buyCursor < 6 && listOffset > 0) {
                        cursorOffset = cursorOffset - 1 <= 0 ? 0 : cursorOffset - 1;
                        // From the top row, the page itself scrolls back by one row of 6 entries.
                        listOffset = listOffset - 6 <= 0 ? 0 : listOffset - 6;
                        shopDescY = 275;
                        return;
                    }

                    if (buyCursor >= 6 && listOffset == 0) {
                        cursorOffset = cursorOffset - 1 <= 0 ? 0 : cursorOffset - 1;
                        buyCursor = buyCursor - 6 <= 0 ? 0 : buyCursor - 6;
                        shopDescY = 275;
                        return;
                    }

                    if (listOffset == 0 && buyCursor < 6) {
                        // This sets the message timer when the cursor is already at the very top
                        // of the list.
                        menuFocus = 7;
                        return;
                    }
                } else {
                    if (MainGameCanvas.isKeyJustPressed(2)) {
                        if (buyCursor < 12) {
                            // The scroll marker's step stays between 0 and 8.
                            cursorOffset = cursorOffset + 1 > 8 ? 8 : cursorOffset + 1;
                            // The cursor index stays between 0 and 17, the 18 visible cells.
                            buyCursor = buyCursor + 6 >= 17 ? 17 : buyCursor + 6;
                            shopDescY = 275;
                            return;
                        }

                        if (MainGameCanvas.isKeyJustPressed(2)) {
                            // The list offset tops out at 36, so the last visible cell can reach
                            // index 53. The selection check below keeps that cell out of the
                            // detail view.
                            listOffset = listOffset + 6 >= 36 ? 36 : listOffset + 6;
                            cursorOffset = cursorOffset + 1 > 8 ? 8 : cursorOffset + 1;
                            shopDescY = 275;
                            return;
                        }
                        return;
                    }

                    if (MainGameCanvas.isKeyJustPressed(4)) {
                        if (buyCursor == 0) {
                            listOffset = listOffset - 6 <= 0 ? 0 : listOffset - 6;
                            cursorOffset = cursorOffset - 1 <= 0 ? 0 : cursorOffset - 1;
                            shopDescY = 275;
                            return;
                        }

                        buyCursor = buyCursor - 1 <= 0 ? 0 : buyCursor - 1;
                        shopDescY = 275;
                    } else {
                        if (MainGameCanvas.isKeyJustPressed(8)) {
                            if (buyCursor == 17) {
                                // Stepping right from the last cell scrolls down one row and moves
                                // the cursor to the start of the bottom row.
                                listOffset = listOffset + 6 >= 36 ? 36 : listOffset + 6;
                                cursorOffset = cursorOffset + 1 >= 8 ? 8 : cursorOffset + 1;
                                buyCursor = 12;
                                shopDescY = 275;
                                return;
                            }

                            buyCursor = buyCursor + 1 >= 17 ? 17 : buyCursor + 1;
                            shopDescY = 275;
                            return;
                        }

                        if (MainGameCanvas.isKeyJustPressed(1048576)) {
                            // Confirming opens the quantity screen only for indices within page
                            // A's 53 entries.
                            if (listOffset + buyCursor <= 52) {
                                buyScreen = 2;
                            }
                        } else if (MainGameCanvas.isKeyJustPressed(131072)) {

                            // Leaving the screen resets the cursor and scroll, so the next visit
                            // starts at the top.
                            MainGameCanvas.setState(MainGameCanvas.previousState);
                            buyCursor = 0;
                            cursorOffset = 0;
                            listOffset = 0;
                        }
                    }
                }
                return;
            case 1:
                if (MainGameCanvas.isKeyJustPressed(1)) {
                    // Page B fits on one screen, so a move that would leave the grid keeps the
                    // cursor where it is.
                    buyCursor = buyCursor - 6 < 0 ? buyCursor : buyCursor - 6;
                    shopDescY = 275;
                    return;
                }

                if (MainGameCanvas.isKeyJustPressed(2)) {
                    buyCursor = buyCursor + 6 > 17 ? buyCursor : buyCursor + 6;
                    shopDescY = 275;
                    return;
                }

                if (MainGameCanvas.isKeyJustPressed(4)) {
                    buyCursor = buyCursor - 1 <= 0 ? 0 : buyCursor - 1;
                    shopDescY = 275;
                    return;
                }

                if (MainGameCanvas.isKeyJustPressed(8)) {
                    buyCursor = buyCursor + 1 >= 17 ? 17 : buyCursor + 1;
                    shopDescY = 275;
                    return;
                }

                // This mask combines the 1048576 and 65536 key bits.
                if (MainGameCanvas.isKeyJustPressed(1114112)) {
                    // Only cells 0 to 11 hold page B entries.
                    if (buyCursor < 12) {
                        buyScreen = 2;
                    }
                    return;
                }

                if (MainGameCanvas.isKeyJustPressed(131072)) {

                    MainGameCanvas.setState(MainGameCanvas.previousState);
                    buyCursor = 0;
                    cursorOffset = 0;
                    listOffset = 0;
                }
                return;
            case 2:
                // Quantity selection, wrapping between 1 and 99
                if (MainGameCanvas.isKeyJustPressed(4)) {
                    quantity = quantity-- <= 1 ? 99 : quantity--;
                } else if (MainGameCanvas.isKeyJustPressed(8)) {
                    quantity = quantity++ >= 99 ? 1 : quantity++;
                } else if (MainGameCanvas.isKeyJustPressed(1)) {
                    // Adding ten wraps to the ones digit once it would reach 99, so 95 becomes 5.
                    quantity = quantity + 10 >= 99 ? quantity % 10 : quantity + 10;
                    quantity = quantity < 1 ? 1 : quantity;
                } else {
                    if (MainGameCanvas.isKeyJustPressed(2)) {
                        // Subtracting ten wraps by adding 90, so 5 becomes 95.
                        quantity = quantity - 10 < 0 ? quantity + 90 : quantity - 10;
                        quantity = quantity < 1 ? 1 : quantity;
                        return;
                    }

                    if (MainGameCanvas.isKeyJustPressed(1114112)) {
                        // Money is deducted only when the whole cost is covered. Otherwise state 4
                        // shows the string at index 415.
                        if (playerMoney >= totalCost) {
                            playerMoney -= totalCost;
                            buyScreen = 3;
                        } else {
                            buyScreen = 4;
                        }
                        return;
                    }

                    if (MainGameCanvas.isKeyJustPressed(131072)) {
                        // Cancelling returns to the list of the current page, since buyScreen 0
                        // and 1 match shopPage.
                        buyScreen = shopPage;
                    }
                }
                return;
            case 3:
                // The result message stays up until any key is pressed, and the purchase is only
                // credited at that point.
                if (MainGameCanvas.isAnyKeyJustPressed()) {
                    buyScreen = shopPage;
                    switch (shopPage) {
                        case 0:
                            // The bought amount goes into the count bits above the id; buying 3
                            // adds 768. Page A slots start 12 past the grid index.
                            MainGameCanvas.itemSlots[buyCursor + listOffset + 12] = MainGameCanvas.itemSlots[buyCursor + listOffset + 12] + (quantity << 8);
                            break;
                        case 1:
                            MainGameCanvas.itemSlots[buyCursor] = MainGameCanvas.itemSlots[buyCursor] + (quantity << 8);
                            break;
                    }
                    // The quantity goes back to 1 for the next purchase.
                    quantity = 1;
                }
                return;
            case 4:
                if (MainGameCanvas.isAnyKeyJustPressed()) {
                    buyScreen = shopPage;
                    quantity = 1;
                }
        }

    }

    private static void drawPanel(Graphics g, int top) {
        g.setClip(0, 0, 240, 320);
        fillRoundBox(panelX - 2, 27 + (top - 2), panelWidth + 4, panelHeight - 20, -1442840576, g);
        fillRoundBox(panelX, 27 + top, panelWidth, panelHeight - 24, 1157627903, g);
        MainGameCanvas.sprites[25].draw(0, 0, 124, top + 29, false, false);
        MainGameCanvas.sprites[25].draw(0, 0, 116, top + 29, false, false);
        MainGameCanvas.sprites[25].draw(0, 8, 120, top + 25, false, false);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRoundRect(panelX + 1, top + 49, 188, 100, 10, 10);
        g.fillRoundRect(panelX + 1, top + 147, 114, 84, 10, 10);
        g.fillRoundRect(panelX + 175, top + 147, 14, 84, 10, 10);
        g.fillRect(panelX + 139, top + 149, 41, 82);
        g.fillRect(panelX + 50, top + 149, 89, 82);
        g.setColor(48, 44, 36);
        g.fillRoundRect(panelX + 3, top + 50, 184, 98, 10, 10);
        g.setClip(0, 0, 240, 320);
        g.setColor(39, 75, 110);
        g.fillRoundRect(panelX + 3, top + 149, 10, 80, 10, 10);
        g.fillRoundRect(panelX + 177, top + 149, 10, 80, 10, 10);

        // Gradient strips on both sides of the bottom bar
        for (int i = 0; i <= 41; ++i) {
            // The strip brightens from left to right, and the right-hand one mirrors it. At i = 10
            // the left colour is (40, 89, 123).
            g.setColor(39 + i / 10, 75 + (i / 2 + i / 2) + (i / 3 + i / 3) - 2, 110 + (i / 2 + i / 2 + i / 2) - 2);
            g.fillRect(panelX + 8 + i, top + 149, 1, 80);
            g.setColor(43 - i / 10, 141 - (i / 2 + i / 2) - (i / 3 + i / 3) + 2, 169 - (i / 2 + i / 2 + i / 2) + 2);
            g.fillRect(panelX + 139 + i, top + 149, 1, 80);
        }

        g.setColor(43, 141, 169);
        g.fillRect(panelX + 50, top + 149, 89, 80);
        g.setColor(109, 100, 85);
        g.fillRect(panelX + 7, top + 54, 162, 79);
        g.setColor(56, 47, 63);

        int col;
        int row;
        for (col = 0; col <= 5; ++col) {
            for (row = 0; row <= 2; ++row) {
                // Cells are 25 pixels square, spaced 27 apart across and 26 down, matching the 6
                // by 3 item grid.
                g.fillRect(panelX + 8 + col * 25 + (col << 1), top + 55 + row * 25 + row, 25, 25);
            }
        }

        MainGameCanvas.sprites[23].draw(0, 85, panelX + 80, top + 149, false, false);
        drawNumber(playerMoney, 40, panelX + 130, top + 138, 72, g);
        MainGameCanvas.sprites[25].draw(0, 12, panelX + 175, top + 52, false, false);
        switch (shopMode) {
            case 0:
                // The scroll marker moves 9 pixels per step in shopMode 0 and 6 in shopMode 1.
                MainGameCanvas.sprites[25].draw(0, 6, panelX + 171, top + 50 + cursorOffset * 9, false, false);
                break;
            case 1:
                MainGameCanvas.sprites[25].draw(0, 6, panelX + 171, top + 50 + cursorOffset * 6, false, false);
        }
        drawTextLines(MainGameCanvas.texts[414], 107, top + 35, 0, 0, 0, g);
    }

    private static void drawBuyQuantity(Graphics g, int itemIndex, int top) {
        switch (shopPage) {
            case 0:
                // The price table is indexed by item id minus 1. Page A passes the id plus 12, so
                // id 5 arrives as 17 and reads index 4.
                totalCost = MainGameCanvas.itemPrices[itemIndex - 12 - 1] * quantity;
                break;
            case 1:
                totalCost = MainGameCanvas.itemPrices[itemIndex - 1] * quantity;
        }

        g.setClip(0, 0, 240, 320);
        fillRoundBox(33 + panelX, 68 + top, panelWidth - 66, panelHeight - 136, -855638017, g);
        fillRoundBox(35 + panelX, 70 + top, panelWidth - 70, panelHeight - 140, 2000050242, g);
        fillRoundBox(80 + panelX, 100 + top, panelWidth - 160, panelHeight - 216, -872415232, g);

        fillRoundBox(55 + panelX, 117 + top, panelWidth - 110, panelHeight - 212, -872415232, g);

        switch (shopPage) {
            case 0:
                drawWrappedText(MainGameCanvas.texts[(equipmentStock[listOffset + buyCursor] & 255) + 75 << 1], g, 120, top + 90, 240, 65280, 4533803, 65, 0, 0, 240, 320);
                break;
            case 1:
                drawWrappedText(MainGameCanvas.texts[(consumableStock[listOffset + buyCursor] & 255) + 75 << 1], g, 120, top + 90, 240, 65280, 4533803, 65, 0, 0, 240, 320);
                break;
        }

        MainGameCanvas.sprites[25].draw(0, 7, panelX + 115, top + 100, false, false);
        MainGameCanvas.sprites[25].draw(0, 7, panelX + 75, top + 100, true, false);
        // The clip is narrowed to the top 240 rows while the numbers are drawn.
        g.setClip(0, 0, 240, 240);
        // Leading zero for single-digit quantities
        if (quantity < 10) {
            drawNumber(0, 67, panelX + 95, top + 103, 72, g);
        }
        drawNumber(quantity, 67, panelX + 103, top + 103, 72, g);
        MainGameCanvas.sprites[23].draw(0, 85, panelX + 65, top + 135, false, false);
        drawNumber(totalCost, 83, panelX + 120, top + 123, 72, g);
        MainGameCanvas.sprites[25].draw(0, 15, panelX + 37, top + 140, false, false);
        MainGameCanvas.sprites[25].draw(0, 14, panelX + 132, top + 142, false, false);
    }

    private static void drawBoughtNotice(Graphics g, int top) {
        g.setClip(0, 0, 240, 320);
        fillRoundBox(33 + panelX, 68 + top, panelWidth - 66, panelHeight - 176, -855638017, g);
        fillRoundBox(35 + panelX, 70 + top, panelWidth - 70, panelHeight - 180, 2000050242, g);
        switch (shopPage) {
            case 0:
                drawWrappedText(MainGameCanvas.texts[(equipmentStock[listOffset + buyCursor] & 255) + 75 << 1], g, 120, top + 90, 240, 65280, 4533803, 65, 0, 0, 240, 320);
                break;
            case 1:
                drawWrappedText(MainGameCanvas.texts[(consumableStock[listOffset + buyCursor] & 255) + 75 << 1], g, 120, top + 90, 240, 65280, 4533803, 65, 0, 0, 240, 320);
                break;
        }

        MainGameCanvas.sprites[21].draw(0, 66, panelX + 70, top + 98, false, false);
        drawNumber(quantity, 54, panelX + 103, top + 98, 72, g);
    }

    private static void drawCannotAfford(Graphics g, int top) {
        g.setClip(0, 0, 240, 320);
        fillRoundBox(33 + panelX, 68 + top, panelWidth - 66, panelHeight - 176, -855638017, g);
        fillRoundBox(35 + panelX, 70 + top, panelWidth - 70, panelHeight - 180, 2000050242, g);
        drawWrappedText(MainGameCanvas.texts[415], g, 120, top + 90, 115, 65280, 4533803, 65, 0, 0, 240, 320);
    }

    private static void drawCursor(int top) {
        MainGameCanvas.sprites[25].draw(0, 9, 30 + panelX - 25 + buyCursor % 6 * cellWidth, top + 52 + buyCursor / 6 * cellHeight, false, false);
    }

    private static void updateCategory() {
        // Indices above 80 leave cursorItemKind unchanged.
        if (listOffset + gridCursor > 80) {
            return;
        }
        // Ids up to 53 map to kind 2, 54 to 65 to kind 1, and anything higher to kind 3.
        if ((gridItems[listOffset + gridCursor] & 255) <= 53) {
            cursorItemKind = 2;
        } else if ((gridItems[listOffset + gridCursor] & 255) >= 54
                && (gridItems[listOffset + gridCursor] & 255) <= 65) {
            cursorItemKind = 1;
        } else if ((gridItems[listOffset + gridCursor] & 255) > 65) {
            cursorItemKind = 3;
        }
    }

    static void paintSellScreen(Graphics g) {
        int top = panelY - 20;
        drawPanel(g, top);
        drawItemList(g, top);
        // The grid is 6 cells wide, so gridCursor maps to column gridCursor % 6 and row gridCursor / 6.
        // Cursor 8, for example, is column 2, row 1.
        MainGameCanvas.sprites[25].draw(0, 9, panelX + 5 + (gridCursor % 6) * cellWidth, top + 52 + (gridCursor / 6) * cellHeight, false, false);

        switch (sellDrawStep) {
            case 1:
                switch (shopPage) {
                    case 0:
                        // The price is looked up with id - 1 because id 0 means an empty cell. The
                        // unit value is a third of the price, rounded down, then multiplied by
                        // quantity: a price of 100 and quantity 4 gives 33 * 4 = 132.
                        totalCost = (MainGameCanvas.itemPrices[(gridItems[listOffset + gridCursor] & 255) - 1] / 3) * quantity;
                        break;
                    case 1:
                        totalCost = (MainGameCanvas.itemPrices[(gridItems[listOffset + gridCursor] & 255) - 1] / 3) * quantity;
                        break;
                }
                g.setClip(0, 0, 240, 320);
                fillRoundBox(panelX + 33, top + 68, panelWidth - 66, panelHeight - 76 - 60, -855638017, g);
                fillRoundBox(panelX + 35, top + 70, panelWidth - 70, panelHeight - 76 - 64, 2000050242, g);
                fillRoundBox(panelX + 80, top + 100, panelWidth - 80 * 2, panelHeight - 76 - 56 - 84, -872415232, g);
                fillRoundBox(panelX + 55, top + 117, panelWidth - 55 * 2, panelHeight - 76 - 56 - 80, -872415232, g);

                switch (shopPage) {
                    case 0:
                        // Every item has two text entries, and the index (75 + id) * 2 picks the
                        // first one for the item under the cursor.
                        drawWrappedText(MainGameCanvas.texts[(75 + (gridItems[listOffset + gridCursor] & 255)) << 1], g, 240 >> 1, top + 90, 240, 65280, 4533803, 65, 0, 0, 240, 320);
                        break;
                    case 1:
                        drawWrappedText(MainGameCanvas.texts[(75 + (gridItems[listOffset + gridCursor] & 255)) << 1], g, 240 >> 1, top + 90, 240, 65280, 4533803, 65, 0, 0, 240, 320);
                        break;
                }

                MainGameCanvas.sprites[25].draw(0, 7, panelX + 55 + 60, top + 100, false, false);
                MainGameCanvas.sprites[25].draw(0, 7, panelX + 55 + 20, top + 100, true, false);

                g.setClip(0, 0, 240, 240);
                // A leading zero is drawn for one-digit quantities, so the field always shows two
                // digits, like 07.
                if (quantity < 10) {
                    drawNumber(0, 67, panelX + 55 + 40, top + 100 + 3, 72, g);
                }
                drawNumber(quantity, 67, panelX + 55 + 48, top + 100 + 3, 72, g);

                MainGameCanvas.sprites[23].draw(0, 85, panelX + 55 + 10, top + 100 + 35, false, false);
                drawNumber(totalCost, 83, panelX + 55 + 65, top + 100 + 23, 72, g);
                MainGameCanvas.sprites[25].draw(0, 15, panelX + 55 - 18, top + 140, false, false);
                MainGameCanvas.sprites[25].draw(0, 14, panelX + 55 + 77, top + 142, false, false);

                break;
            case 2:
                g.setClip(0, 0, 240, 320);
                fillRoundBox(panelX + 33, top + 68, panelWidth - 66, panelHeight - 176, -855638017, g);
                fillRoundBox(panelX + 35, top + 70, panelWidth - 70, panelHeight - 180, 2000050242, g);
                MainGameCanvas.sprites[23].draw(0, 85, panelX + 55 + 10, top + 65 + 40, false, false);
                MainGameCanvas.sprites[21].draw(0, 66, panelX + 55 + 25, top + 65 + 28, false, false);
                drawNumber(totalCost, 54, panelX + 55 + 78, top + 65 + 28, 72, g);

                break;
            case 3:
                g.setClip(0, 0, 240, 320);
                fillRoundBox(panelX + 33, top + 68, panelWidth - 66, panelHeight - 176, -855638017, g);
                fillRoundBox(panelX + 35, top + 70, panelWidth - 70, panelHeight - 180, 2000050242, g);
                drawWrappedText(MainGameCanvas.texts[416], g, 240 >> 1, top + 90, 115, 65280, 4533803, 65, 0, 0, 240, 320);
                break;
        }

        switch (sellInputStep) {
            case 0:
                // The cursor covers three visible rows, indices 0 to 17. listOffset scrolls the
                // list one row of 6 at a time and is clamped to 0..66.
                if (MainGameCanvas.isKeyJustPressed(1)) //up
                {
                    if ((gridCursor >= 6)
                            && (listOffset > 0)) {
                        gridCursor -= 6;
                        gridCursor = (gridCursor <= 0) ? 0 : gridCursor;
                        cursorOffset = ((cursorOffset - 1) <= 0) ? 0 : (cursorOffset - 1);

                        // Each cursor move sets shopDescY back to the same starting value.
                        shopDescY = 320 - 45;
                    } else if ((gridCursor < 6)
                            && (listOffset > 0)) {
                        cursorOffset = ((cursorOffset - 1) <= 0) ? 0 : (cursorOffset - 1);
                        listOffset -= 6;
                        listOffset = (listOffset <= 0) ? 0 : listOffset;

                        shopDescY = 320 - 45;
                    } else if ((gridCursor >= 6)
                            && (listOffset == 0)) {
                        cursorOffset = ((cursorOffset - 1) <= 0) ? 0 : (cursorOffset - 1);
                        gridCursor -= 6;
                        gridCursor = (gridCursor <= 0) ? 0 : gridCursor;

                        shopDescY = 320 - 45;
                    }
                } else if (MainGameCanvas.isKeyJustPressed(2)) //down
                {
                    // On the bottom row, moving down scrolls the list instead of moving the
                    // cursor.
                    if (gridCursor >= 12) {
                        if (MainGameCanvas.isKeyJustPressed(2)) {
                            listOffset += 6;
                            listOffset = (listOffset >= 66) ? 66 : listOffset;
                            cursorOffset = ((cursorOffset + 1) >= 13) ? 13 : (cursorOffset + 1);

                            shopDescY = 320 - 45;
                        }
                    } else {
                        cursorOffset = ((cursorOffset + 1) >= 13) ? 13 : (cursorOffset + 1);
                        gridCursor += 6;
                        gridCursor = (gridCursor >= 17) ? 17 : gridCursor;

                        shopDescY = 320 - 45;
                    }
                } else if (MainGameCanvas.isKeyJustPressed(4)) //left
                {
                    // Moving left from the first cell wraps to the end of the row above by
                    // scrolling up one row. At listOffset 0 this only moves the cursor to 5.
                    if (gridCursor == 0) {
                        gridCursor = 5;
                        listOffset -= 6;
                        listOffset = (listOffset <= 0) ? 0 : listOffset;
                        cursorOffset = ((cursorOffset - 1) <= 0) ? 0 : (cursorOffset - 1);

                        shopDescY = 320 - 45;
                    } else {
                        --gridCursor;
                        gridCursor = (gridCursor <= 0) ? 0 : gridCursor;

                        shopDescY = 320 - 45;
                    }
                } else if (MainGameCanvas.isKeyJustPressed(8)) {
                    // Moving right from the last visible cell wraps to the start of that row and
                    // scrolls down one row.
                    if (gridCursor == 17) {
                        gridCursor = 12;
                        listOffset += 6;
                        listOffset = (listOffset >= 66) ? 66 : listOffset;
                        cursorOffset = ((cursorOffset + 1) >= 13) ? 13 : (cursorOffset + 1);

                        shopDescY = 320 - 45;
                    } else {
                        ++gridCursor;
                        gridCursor = (gridCursor >= 17) ? 17 : gridCursor;

                        shopDescY = 320 - 45;
                    }
                } else if (MainGameCanvas.isKeyJustPressed(0x20000)) {
                    MainGameCanvas.setState(9);
                    listOffset = gridCursor = cursorOffset = 0;
                } else if (MainGameCanvas.isKeyJustPressed(0x100000)) {
                    // Cells past index 80 are not read. An id of 0 is an empty cell, so confirming
                    // on it does nothing.
                    if (((listOffset + gridCursor) <= 80) && (gridItems[listOffset + gridCursor] & 255) != 0) {
                        // The item is treated as equipped if its id matches any equipped id picked
                        // by the five slot indices or by entry 0. Equipped items open the notice
                        // in state 3 and cannot be sold.
                        if (((gridItems[listOffset + gridCursor] & 255) == equippedIds[equipSlotA]) || ((gridItems[listOffset + gridCursor] & 255) == equippedIds[equipSlotB]) || ((gridItems[listOffset + gridCursor] & 255) == equippedIds[equipSlotC]) || ((gridItems[listOffset + gridCursor] & 255) == equippedIds[equipSlotD]) || ((gridItems[listOffset + gridCursor] & 255) == equippedIds[equipSlotE]) || ((gridItems[listOffset + gridCursor] & 255) == equippedIds[0])) {
                            sellInputStep = 3;
                            sellDrawStep = 3;
                        } else {
                            // Quantity selection only opens when at least one of the item is held.
                            // The count comes from the bits above the id byte.
                            if (((listOffset + gridCursor) <= 80) && (gridItems[listOffset + gridCursor] >> 8) > 0) {
                                sellInputStep = 1;
                                sellDrawStep = 1;
                            }
                        }
                    }
                }

                break;
            case 1: //quantity selection
                if (MainGameCanvas.isKeyJustPressed(0x20000)) {
                    sellInputStep = 0;
                    sellDrawStep = 0;
                } else if (MainGameCanvas.isKeyJustPressed(4)) {
                    // The post-decrements cancel out: the test reads the old value, and the
                    // assigned value is that value lowered by one. Anything at 1 or below wraps to
                    // 99, then gets clamped to the held count.
                    quantity = (quantity-- <= 1) ? 99 : (quantity--);
                    if (quantity > (gridItems[listOffset + gridCursor] >> 8)) {
                        quantity = (gridItems[listOffset + gridCursor] >> 8);
                    }
                } else if (MainGameCanvas.isKeyJustPressed(8)) {
                    // Same post-increment pattern as the left key. Going past 99 wraps to 1, and
                    // going past the held count also drops back to 1 instead of clamping.
                    quantity = (quantity++ >= 99) ? 1 : (quantity++);

                    if (quantity > (gridItems[listOffset + gridCursor] >> 8)) {
                        quantity = 1;
                    }
                } else if (MainGameCanvas.isKeyJustPressed(1)) {
                    // Adding ten wraps to the ones digit once the sum reaches 99, so 95 becomes 5.
                    // A result above the held count falls back to 1.
                    quantity = ((quantity + 10) >= 99) ? (quantity % 10) : (quantity + 10);
                    quantity = quantity < 1 ? 1 : quantity;

                    if (quantity > (gridItems[listOffset + gridCursor] >> 8)) {
                        quantity = 1;
                    }
                } else if (MainGameCanvas.isKeyJustPressed(2)) {
                    // Subtracting ten from a value below ten wraps to the nineties, so 3 becomes
                    // 93. The later clamp then caps it at the held count.
                    quantity = ((quantity - 10) < 0) ? (quantity + 90) : (quantity - 10);
                    quantity = quantity < 1 ? 1 : quantity;

                    if (quantity > (gridItems[listOffset + gridCursor] >> 8)) {
                        quantity = (gridItems[listOffset + gridCursor] >> 8);
                    }
                } else if (MainGameCanvas.isKeyJustPressed(0x110000)) {
                    // The sale completes only if the chosen quantity is still within the held
                    // count. totalCost from the last paint is added to the running total here, so
                    // paint must run before input.
                    if ((gridItems[listOffset + gridCursor] >> 8) >= quantity) {
                        sellInputStep = 2;
                        sellDrawStep = 2;
                        playerMoney += totalCost;
                    }
                }

                break;
            case 2:
                if (MainGameCanvas.isAnyKeyJustPressed()) {
                    sellInputStep = 0;
                    sellDrawStep = 0;

                    //inventory counts are stored above the low byte
                    MainGameCanvas.itemSlots[indexOfItem(gridItems[listOffset + gridCursor] & 255)] -= quantity << 8;
                    quantity = 1;
                    // The held cells are compacted after the sale, so a cell that has dropped to
                    // zero count does not leave a gap in the grid.
                    compactItems();
                }
                break;
            case 3: //已装备
                if (MainGameCanvas.isAnyKeyJustPressed()) {
                    sellInputStep = 0;
                    sellDrawStep = 0;
                }
                // This runs on every frame while the equipped notice is shown, so quantity is
                // always 1 when selling resumes.
                quantity = 1;

                break;
        }
    }


    private static void drawSideQuestList(Graphics g, int x, int y) {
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

        if (menuFocus == 4) {
            MainGameCanvas.sprites[25].draw(0, 8, x + (200 - 60), y + 40, false, false);
        }

        // Only the first three slots are listed, 40 pixels apart. State 1 shows a counter when it
        // has one, and state 4 has an extra text appended.
        for (int i = 0; i < 3; i++) {
            if (MainGameCanvas.sideQuests[i] != null) {

                if (MainGameCanvas.sideQuests[i].state == 1) {
                    drawNumber((i + 1), 67, x + 13, y + 85 + i * 40, 72, g);
                    if (MainGameCanvas.sideQuests[i].getFirstCategory(0) != 0) {
                        drawWrappedText((MainGameCanvas.texts[MainGameCanvas.sideQuests[i].nameTextIndex] + "(" + MainGameCanvas.sideQuests[i].getFirstProgress(0) + "/" + MainGameCanvas.sideQuests[i].getFirstLimit(0) + ")"), g, x + 100, y + 80 + i * 40, 170, 16777215,
                                4533803, 17, 0, 0, 240, 320);
                    } else {
                        drawWrappedText(MainGameCanvas.texts[MainGameCanvas.sideQuests[i].nameTextIndex], g, x + 100, y + 80 + i * 40, 170, 16777215, 4533803, 17, 0, 0, 240, 320);
                    }
                } else if (MainGameCanvas.sideQuests[i].state == 4) {
                    drawNumber((i + 1), 67, x + 13, y + 85 + i * 40, 72, g);
                    drawWrappedText(MainGameCanvas.texts[MainGameCanvas.sideQuests[i].nameTextIndex] + MainGameCanvas.texts[337], g, x + 100, y + 80 + i * 40, 170, 16777215,
                            4533803, 17, 0, 0, 240, 320);

                }
            }
        }
    }

    static void paintQuestListFull(Graphics g) {
        g.setClip(0, 0, 240, 320);
        fillRoundBox(56 - 3, 113 - 5, 134, 84, -1442840576, g);
        fillRoundBox(56 - 1, 115 - 5, 130, 80, 1157627903, g);
        MainGameCanvas.sprites[25].draw(0, 15, panelX + 30, panelY + 122, false, false);
        MainGameCanvas.sprites[25].draw(0, 14, panelX + 140, panelY + 124, false, false);

        drawWrappedText(MainGameCanvas.texts[446], g, 240 >> 1, 120, 130, 16777215, 4533803, 17, 0, 0, 240, 320);

        if (MainGameCanvas.isAnyKeyJustPressed()) {
            MainGameCanvas.setState(9);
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
        if (barValues[0] >= barLimits[(Actor.weaponLevels[0] << 1) - 2]) {
            firstWeaponBonus += 2;
        }

        if (barValues[1] >= barLimits[(Actor.weaponLevels[1] << 1) - 2 + 20]) {
            secondWeaponBonus += 1;
        }

        if (barValues[2] >= barLimits[(Actor.weaponLevels[2] << 1) - 2 + 60]) {
            thirdWeaponBonus += 1;
        }

    }

    static void grantBonusesSecondary() {
        if (barValues[1] >= barLimits[(Actor.weaponLevels[1] << 1) - 2 + 20]) {
            secondWeaponBonus += 2;
        }

        if (barValues[0] >= barLimits[(Actor.weaponLevels[0] << 1) - 2]) {
            firstWeaponBonus += 1;
        }

        if (barValues[2] >= barLimits[(Actor.weaponLevels[2] << 1) - 2 + 60]) {
            thirdWeaponBonus += 1;
        }

    }

    static void grantBonusesTertiary() {
        if (barValues[2] >= barLimits[(Actor.weaponLevels[2] << 1) - 2 + 60]) {
            thirdWeaponBonus += 2;
        }

        if (barValues[1] >= barLimits[(Actor.weaponLevels[1] << 1) - 2 + 20]) {
            secondWeaponBonus += 1;
        }

        if (barValues[0] >= barLimits[(Actor.weaponLevels[0] << 1) - 2]) {
            firstWeaponBonus += 1;
        }

    }

    private static void recalculateLevels() {
        // A bar at or above its threshold is held at the threshold, so progress never shows more
        // than full.
        if (barValues[0] >= barLimits[(Actor.weaponLevels[0] << 1) - 2]) {
            barValues[0] = barLimits[(Actor.weaponLevels[0] << 1) - 2];
        } else {
            // A stat's bar is its own points plus half the sum of the other two, minus the bonus
            // already granted, minus the thresholds of every level below the current one. This
            // gives the progress within the current level.
            barValues[0] = Actor.weaponUses[0] + ((Actor.weaponUses[1] + Actor.weaponUses[2]) / 2) - firstWeaponBonus;
            for (int level = 1; level < Actor.weaponLevels[0]; level++) {
                barValues[0] -= barLimits[(level << 1) - 2];
            }
        }
        if (barValues[1] >= barLimits[(Actor.weaponLevels[1] << 1) - 2 + 20]) {
            barValues[1] = barLimits[(Actor.weaponLevels[1] << 1) - 2 + 20];
        } else {
            barValues[1] = Actor.weaponUses[1] + ((Actor.weaponUses[0] + Actor.weaponUses[2]) / 2) - secondWeaponBonus;
            for (int level = 1; level < Actor.weaponLevels[1]; level++) {
                barValues[1] -= barLimits[(level << 1) - 2 + 20];
            }
        }
        if (barValues[2] >= barLimits[(Actor.weaponLevels[2] << 1) - 2 + 60]) {
            barValues[2] = barLimits[(Actor.weaponLevels[2] << 1) - 2 + 60];
        } else {
            barValues[2] = Actor.weaponUses[2] + ((Actor.weaponUses[0] + Actor.weaponUses[1]) / 2) - thirdWeaponBonus;
            for (int level = 1; level < Actor.weaponLevels[2]; level++) {
                barValues[2] -= barLimits[(level << 1) - 2 + 60];
            }
        }
        if (firstWeaponUpgradeBought) {
            // An upgrade only applies if the bar is full. When it is, the level rises by one and
            // the progress is recomputed with the new level's thresholds. Each flag is cleared
            // after one use.
            if (Actor.weaponLevels[0] == 10 && barValues[0] >= barLimits[(Actor.weaponLevels[0] << 1) - 2]) {
                barValues[0] = barLimits[(Actor.weaponLevels[0] << 1) - 2];
            } else if (barValues[0] >= barLimits[(Actor.weaponLevels[0] << 1) - 2] && Actor.weaponLevels[0] < 30) {
                Actor.weaponLevels[0] = Actor.weaponLevels[0] + 1;
                barValues[0] = Actor.weaponUses[0] + ((Actor.weaponUses[1] + Actor.weaponUses[2]) / 2) - firstWeaponBonus;
                for (int level = 1; level < Actor.weaponLevels[0]; level++) {
                    barValues[0] -= barLimits[(level << 1) - 2];
                }
            }
            firstWeaponUpgradeBought = false;
        }
        if (secondWeaponUpgradeBought) {
            if (Actor.weaponLevels[1] == 20 && barValues[1] >= barLimits[(Actor.weaponLevels[1] << 1) - 2 + 20]) {
                barValues[1] = barLimits[(Actor.weaponLevels[1] << 1) - 2 + 20];
            } else if (barValues[1] >= barLimits[(Actor.weaponLevels[1] << 1) - 2 + 20] && Actor.weaponLevels[1] < 20) {
                Actor.weaponLevels[1] = Actor.weaponLevels[1] + 1;
                barValues[1] = Actor.weaponUses[1] + ((Actor.weaponUses[0] + Actor.weaponUses[2]) / 2) - secondWeaponBonus;
                for (int level = 1; level < Actor.weaponLevels[1]; level++) {
                    barValues[1] -= barLimits[(level << 1) - 2 + 20];
                }
            }
            secondWeaponUpgradeBought = false;
        }
        if (thirdWeaponUpgradeBought) {
            if (Actor.weaponLevels[2] == 15 && barValues[2] >= barLimits[(Actor.weaponLevels[2] << 1) - 2 + 60]) {
                barValues[2] = barLimits[(Actor.weaponLevels[2] << 1) - 2 + 60];
            } else if (barValues[2] >= barLimits[(Actor.weaponLevels[2] << 1) - 2 + 60] && Actor.weaponLevels[2] < 25) {
                Actor.weaponLevels[2] = Actor.weaponLevels[2] + 1;
                barValues[2] = Actor.weaponUses[2] + ((Actor.weaponUses[0] + Actor.weaponUses[1]) / 2) - thirdWeaponBonus;
                for (int level = 1; level < Actor.weaponLevels[2]; level++) {
                    barValues[2] -= barLimits[(level << 1) - 2 + 60];
                }
            }
            thirdWeaponUpgradeBought = false;
        }
    }

    /**
     * This zeroes points and bars for every stat and clears the granted bonuses, so
     * recalculateLevels starts again from nothing.
     */
    static void resetCounters() {
        for (int i = 0; i < Actor.weaponUses.length; i++) {
            Actor.weaponUses[i] = 0;
            barValues[i] = 0;
        }
        thirdWeaponBonus = 0;
        secondWeaponBonus = 0;
        firstWeaponBonus = 0;
    }

    static void updateWeaponPower() {
        // weaponPowerTable holds the stats one after another, with offsets 0, 10 and 30 for stats 0, 1
        // and 2. Levels start at 1.
        Actor.weaponPower[0] = weaponPowerTable[Actor.weaponLevels[0] - 1];
        Actor.weaponPower[1] = weaponPowerTable[Actor.weaponLevels[1] + 9];
        Actor.weaponPower[2] = weaponPowerTable[Actor.weaponLevels[2] + 29];
    }

    /**
     * This is true when the selected category's bar is full and its level is below the cap for
     * that category: 10, 20 or 15.
     */
    private static boolean canUpgrade() {
        switch (skillCursor) {
            case 0:
                if (barValues[0] >= barLimits[(Actor.weaponLevels[0] << 1) - 2] && Actor.weaponLevels[0] < 10) {
                    return true;
                }
                return false;
            case 1:
                if (barValues[1] >= barLimits[(Actor.weaponLevels[1] << 1) - 2 + 20] && Actor.weaponLevels[1] < 20) {
                    return true;
                }
                return false;
            case 2:
                if (barValues[2] >= barLimits[(Actor.weaponLevels[2] << 1) - 2 + 60] && Actor.weaponLevels[2] < 15) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * The player's money is compared with the cost value stored just after the threshold for
     * the current level.
     */
    private static boolean canAfford() {
        switch (skillCursor) {
            case 0:
                if (playerMoney >= barLimits[(Actor.weaponLevels[0] << 1) - 2 + 1]) {
                    return true;
                }
                return false;
            case 1:
                if (playerMoney >= barLimits[(Actor.weaponLevels[1] << 1) - 2 + 20 + 1]) {
                    return true;
                }
                return false;
            case 2:
                if (playerMoney >= barLimits[(Actor.weaponLevels[2] << 1) - 2 + 60 + 1]) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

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
      MainGameCanvas.sprites[25].draw(0, 1, panelX + 95, panelY + 5, false, false);
      MainGameCanvas.sprites[25].draw(0, 0, panelX + 95, panelY + 30, false, false);
      MainGameCanvas.sprites[25].draw(0, 38, panelX + 95, panelY + 8, false, false);
      MainGameCanvas.sprites[25].draw(0, 25, panelX + 13, panelY + 27, false, false);
      MainGameCanvas.sprites[25].draw(0, 26, panelX + 48, panelY + 28, false, false);
      // When menuFocus is 7, a different header sprite is drawn in this position with a
      // different y offset.
      if (menuFocus == 7) {
         MainGameCanvas.sprites[25].draw(0, 34, panelX + 83, panelY + 30, false, false);
      } else {
         MainGameCanvas.sprites[25].draw(0, 27, panelX + 83, panelY + 27, false, false);
      }

      MainGameCanvas.sprites[25].draw(0, 28, panelX + 118, panelY + 28, false, false);
      MainGameCanvas.sprites[25].draw(0, 24, panelX + 153, panelY + 27, false, false);
      MainGameCanvas.sprites[25].draw(0, 7, 135 + panelX, panelY + 35, false, false);
      MainGameCanvas.sprites[25].draw(0, 7, panelX + 55, panelY + 35, true, false);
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
      MainGameCanvas.sprites[25].draw(0, 8, panelX + 95, panelY + 25, false, false);
      MainGameCanvas.sprites[23].draw(0, 82, panelX + 35, panelY + 85, false, false);
      MainGameCanvas.sprites[23].draw(0, 83, panelX + 35, panelY + 120, false, false);
      MainGameCanvas.sprites[23].draw(0, 84, panelX + 35, panelY + 155, false, false);
      MainGameCanvas.sprites[25].draw(0, 2, panelX + 100, panelY + 72, false, false);
      MainGameCanvas.sprites[25].draw(0, 2, panelX + 100, panelY + 107, false, false);
      MainGameCanvas.sprites[25].draw(0, 2, panelX + 100, panelY + 142, false, false);

      drawTextLines(MainGameCanvas.texts[377], 82 + panelX, 86 + panelY - 51, 0, 0, 0, graphics);
      drawTextLines(MainGameCanvas.texts[378], 63 + panelX, 3 + panelY + 51, 0, 0, 0, graphics);
      drawTextLines(MainGameCanvas.texts[379], 63 + panelX, 38 + panelY + 51, 0, 0, 0, graphics);
      drawTextLines(MainGameCanvas.texts[380], 63 + panelX, 73 + panelY + 51, 0, 0, 0, graphics);
      drawTextLines(MainGameCanvas.texts[388], 140 + panelX, 8 + panelY + 51, 0, 0, 0, graphics);
      drawTextLines(MainGameCanvas.texts[388], 140 + panelX, 43 + panelY + 51, 0, 0, 0, graphics);
      drawTextLines(MainGameCanvas.texts[388], 140 + panelX, 78 + panelY + 51, 0, 0, 0, graphics);
      // The category description and its cursor are drawn only while menuFocus is 10 or 3. The
      // cursor moves 35 pixels per category, matching the spacing between the three bar rows.
      if (menuFocus == 10 || menuFocus == 3) {
         drawWrappedText(MainGameCanvas.texts[381 + skillCursor], graphics, panelX + 95, 122 + panelY + 51, panelWidth, 16777215, 4533803, 17, 0, 0, 240, 320);
      }

      graphics.setClip(0, 0, 240, 320);

      // Fill length is 73 * current / limit, so a full bar is 74 one-pixel lines (0..73); the i <=
      // 73 guard stops an over-limit value from drawing past the bar. For example, a value of 50
      // against a limit of 100 draws i = 0..36. A limit of zero throws ArithmeticException.
      for(i = 0; i <= 73 * barValues[0] / barLimits[(Actor.weaponLevels[0] << 1) - 2] && i <= 73; ++i) {
         graphics.setColor(7 + (i / 3 + i * 3), 245, 80 - i / 3);
         graphics.drawLine(63 + panelX + i, 25 + (panelY + 50), 63 + panelX + i, 30 + (panelY + 50));
      }

      // Bar 1 reads its limit from barLimits at offset 20, indexed by (level * 2) - 2. Level 1
      // therefore reads barLimits[20], and a level of 0 reads index 18, which belongs to the range
      // below this bar's own.
      for(i = 0; i <= 73 * barValues[1] / barLimits[(Actor.weaponLevels[1] << 1) - 2 + 20] && i <= 73; ++i) {
         graphics.setColor(7 + (i / 3 + i * 3), 245, 80 - i / 3);
         graphics.drawLine(63 + panelX + i, 60 + (panelY + 50), 63 + panelX + i, 65 + (panelY + 50));
      }

      // Bar 2 reads its limit from barLimits at offset 60 with the same (level * 2) - 2 indexing.
      // Level 3 reads barLimits[64].
      for(i = 0; i <= 73 * barValues[2] / barLimits[(Actor.weaponLevels[2] << 1) - 2 + 60] && i <= 73; ++i) {
         graphics.setColor(7 + (i / 3 + i * 3), 245, 80 - i / 3);
         graphics.drawLine(63 + panelX + i, 95 + (panelY + 50), 63 + panelX + i, 100 + (panelY + 50));
      }

      drawNumber(Actor.weaponLevels[0], 67, 185 + panelX, 12 + panelY + 50, 72, graphics);
      drawNumber(Actor.weaponLevels[1], 67, 185 + panelX, 47 + panelY + 50, 72, graphics);
      drawNumber(Actor.weaponLevels[2], 67, 185 + panelX, 82 + panelY + 50, 72, graphics);
      drawNumber(barValues[0], 40, 96 + panelX, 19 + panelY + 50, 72, graphics);
      drawNumber(-1, 40, 95 + panelX, 19 + panelY + 50, 72, graphics);
      // The value, a -1 entry and the limit are drawn side by side at x offsets 96, 95 and 102,
      // forming a "current / limit" readout. The same pattern repeats for the other two bars
      // below.
      drawNumber(barLimits[(Actor.weaponLevels[0] << 1) - 2], 40, 102 + panelX, 19 + panelY + 50, 68, graphics);
      drawNumber(barValues[1], 40, 96 + panelX, 54 + panelY + 50, 72, graphics);
      drawNumber(-1, 40, 95 + panelX, 54 + panelY + 50, 72, graphics);
      drawNumber(barLimits[(Actor.weaponLevels[1] << 1) - 2 + 20], 40, 102 + panelX, 54 + panelY + 50, 68, graphics);
      drawNumber(barValues[2], 40, 96 + panelX, 89 + panelY + 50, 72, graphics);
      drawNumber(-1, 40, 95 + panelX, 89 + panelY + 50, 72, graphics);
      drawNumber(barLimits[(Actor.weaponLevels[2] << 1) - 2 + 60], 40, 102 + panelX, 89 + panelY + 50, 68, graphics);
      if (menuFocus == 10 || menuFocus == 3) {
         MainGameCanvas.sprites[25].draw(0, 9, 20 + panelX, 51 + panelY + 5 + skillCursor * 35, false, false);
      }

   }

   static void computeBarLengths() {
      // All three lengths scale with Actor.derivedStats[2] and grow linearly with level, using integer
      // division. With derivedStats[2] = 100 and level 5, bar 0 is 50 + 500/50 = 60, bar 1 is 100 +
      // 500/20 = 125 and bar 2 is 50 + 500/33 = 65.
      barLengths[0] = Actor.derivedStats[2] / 2 + Actor.weaponLevels[0] * Actor.derivedStats[2] / 50;
      barLengths[1] = Actor.derivedStats[2] + Actor.weaponLevels[1] * Actor.derivedStats[2] / 20;
      barLengths[2] = Actor.derivedStats[2] / 2 + Actor.weaponLevels[2] * Actor.derivedStats[2] / 33;
   }

   public static void drawHelpScreen(Graphics graphics) {
      if (MainGameCanvas.previousState == 18) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.drawImage(backgroundImage, 120, 160, 3);
      }
      MainGameCanvas.sprites[25].draw(0, 15, 5, 300, false, false);
      MainGameCanvas.sprites[25].draw(0, 14, 215, 300, false, false);
      graphics.setClip(0, 0, 240, 320);
      fillRoundBox(3 + panelX, 30, panelWidth - 6, 260, -1431129422, graphics);
      MainGameCanvas.sprites[25].draw(0, 1, 120, 30, false, false);
      // The text is drawn starting at y = helpScrollY, so helpScrollY acts as the scroll offset. The
      // returned height sets the point where the text wraps around.
      int textHeight = drawWrappedText(MainGameCanvas.texts[343], graphics, 120, helpScrollY, 180, 16777215, 4533803, 17, 0, 57, 240, 233);
      // wrap the scrolling text around when it leaves the visible area
      if (helpScrollY < -textHeight + 80) {
         helpScrollY = 280;
      } else if (helpScrollY > 290) {
         helpScrollY = -textHeight + 80;
      }

      if (MainGameCanvas.isKeyDown(2)) {
         helpScrollY -= 5;
      } else if (MainGameCanvas.isKeyDown(1)) {
         helpScrollY += 5;
      }

      // On leaving, the scroll offset is reset to 100 so the next visit starts at the same spot.
      // The screen returns to state 18 if it came from there, and otherwise to state 8.
      if (MainGameCanvas.isKeyJustPressed(196608)) {
         if (MainGameCanvas.previousState == 18) {
            MainGameCanvas.setState(18);
            helpScrollY = 100;
         } else {
            MainGameCanvas.setState(8);
            helpScrollY = 100;
         }
      }

   }

   static void drawOptionsMenu(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      if (MainGameCanvas.previousState == 18) {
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
      MainGameCanvas.sprites[25].draw(0, 7, 152, 152, false, false);
      MainGameCanvas.sprites[25].draw(0, 7, 128, 152, true, false);
      drawWrappedText(MainGameCanvas.texts[417] + ":", graphics, 90, 150, 180, 4533803, 16777215, 17, 0, 57, 240, 233);
      if (musicEnabled) {
         drawWrappedText(MainGameCanvas.texts[418], graphics, 140, 150, 180, 4533803, 16777215, 17, 0, 57, 240, 233);
      } else {
         drawWrappedText(MainGameCanvas.texts[419], graphics, 140, 150, 180, 4533803, 16777215, 17, 0, 57, 240, 233);
      }

      // Toggling musicEnabled also toggles the music, so the flag and playback stay in step.
      // Setting the flag to false stops the music; setting it to true starts a track.
      if (MainGameCanvas.isKeyJustPressed(15)) {
         if (musicEnabled) {
            musicEnabled = false;
            stopMusic();
         } else {
            musicEnabled = true;
            playTrack(-1);
         }
      } else if (MainGameCanvas.isKeyJustPressed(131072)) {
         MainGameCanvas.setState(MainGameCanvas.previousState);
      } else if (MainGameCanvas.isKeyJustPressed(1114112)) {
         MainGameCanvas.setState(MainGameCanvas.previousState);
      }

   }

   static void drawLoadSaveMenu(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(backgroundImage, 120, 160, 3);
      graphics.setClip(0, 0, 240, 320);
      fillRoundBox(panelX - 2, panelY - 2, panelWidth + 4, panelHeight + 4, -1442840576, graphics);
      fillRoundBox(panelX, panelY, panelWidth, panelHeight, 1157627903, graphics);
      MainGameCanvas.sprites[25].draw(0, 0, 120, panelY + 3, false, false);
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
      MainGameCanvas.sprites[25].draw(0, 8, 120, panelY + 2, false, false);
      graphics.setClip(0, 0, 240, 320);
      drawWrappedText(MainGameCanvas.texts[420], graphics, 120, panelY + 3, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
      MainGameCanvas.sprites[25].draw(0, 4, 120, 90 + (selectedSlot - 1) * 35, false, false);

      for(i = 0; i < 3; ++i) {
         drawWrappedText(MainGameCanvas.texts[425 + i], graphics, 55, 90 + i * 35, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
      }

      MainGameCanvas.sprites[25].draw(0, 15, 5, 300, false, false);
      MainGameCanvas.sprites[25].draw(0, 14, 215, 300, false, false);
      // Save presence is queried only once after needsRefresh is set, rather than every frame. Any
      // path that writes or loads a save sets needsRefresh again so that these flags are re-read.
      if (needsRefresh) {
         slot1Used = MainGameCanvas.hasSave(1);
         slot2Used = MainGameCanvas.hasSave(2);
         slot3Used = MainGameCanvas.hasSave(3);
         needsRefresh = false;
      }

      if (slot1Used) {
         // The slotNData arrays are read at indices 1 through 8, so each must hold at least 9
         // entries. Index 8 is used as an index into sceneTitles below.
         drawWrappedText(slot1Data[1] + MainGameCanvas.texts[410] + slot1Data[2] + MainGameCanvas.texts[411] + slot1Data[3] + MainGameCanvas.texts[412] + slot1Data[4] + MainGameCanvas.texts[413], graphics, 133, 90, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
      } else {
         drawWrappedText("< " + MainGameCanvas.texts[437] + " >", graphics, 120, 90, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
      }

      if (slot2Used) {
         drawWrappedText(slot2Data[1] + MainGameCanvas.texts[410] + slot2Data[2] + MainGameCanvas.texts[411] + slot2Data[3] + MainGameCanvas.texts[412] + slot2Data[4] + MainGameCanvas.texts[413], graphics, 133, 125, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
      } else {
         drawWrappedText("< " + MainGameCanvas.texts[437] + " >", graphics, 120, 125, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
      }

      if (slot3Used) {
         drawWrappedText(slot3Data[1] + MainGameCanvas.texts[410] + slot3Data[2] + MainGameCanvas.texts[411] + slot3Data[3] + MainGameCanvas.texts[412] + slot3Data[4] + MainGameCanvas.texts[413], graphics, 133, 160, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
      } else {
         drawWrappedText("< " + MainGameCanvas.texts[437] + " >", graphics, 120, 160, 240, 16777215, 4533803, 17, 0, 0, 240, 320);
      }

      // Details are shown only for the highlighted slot, and only if that slot holds a save.
      switch(selectedSlot) {
      case 1:
         if (slot1Used) {
            drawWrappedText(MainGameCanvas.sceneTitles[slot1Data[8]], graphics, 20 + panelX, 125 + panelY + 25, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(MainGameCanvas.texts[388] + ":" + slot1Data[5], graphics, 20 + panelX, 125 + panelY + 50, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(MainGameCanvas.texts[314] + ":" + slot1Data[7], graphics, 80 + panelX, 125 + panelY + 50, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(MainGameCanvas.texts[391] + ":" + slot1Data[6], graphics, 20 + panelX, 125 + panelY + 75, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
         }
         break;
      case 2:
         if (slot2Used) {
            drawWrappedText(MainGameCanvas.sceneTitles[slot2Data[8]], graphics, 20 + panelX, 125 + panelY + 25, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(MainGameCanvas.texts[388] + ":" + slot2Data[5], graphics, 20 + panelX, 125 + panelY + 50, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(MainGameCanvas.texts[314] + ":" + slot2Data[7], graphics, 80 + panelX, 125 + panelY + 50, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(MainGameCanvas.texts[391] + ":" + slot2Data[6], graphics, 20 + panelX, 125 + panelY + 75, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
         }
         break;
      case 3:
         if (slot3Used) {
            drawWrappedText(MainGameCanvas.sceneTitles[slot3Data[8]], graphics, 20 + panelX, 125 + panelY + 25, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(MainGameCanvas.texts[388] + ":" + slot3Data[5], graphics, 20 + panelX, 125 + panelY + 50, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(MainGameCanvas.texts[314] + ":" + slot3Data[7], graphics, 80 + panelX, 125 + panelY + 50, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
            drawWrappedText(MainGameCanvas.texts[391] + ":" + slot3Data[6], graphics, 20 + panelX, 125 + panelY + 75, 240, 16777215, 4533803, 20, 0, 0, 240, 320);
         }
      }

      // slotMenuStep values: 0 is slot selection, 1 is the load/delete choice, 2 is the load
      // confirmation and 3 is the delete confirmation. Each handled key returns at once, so only one
      // input is processed per frame.
      switch(slotMenuStep) {
      case 0:
         // slot selection wraps between 1 and 3
         if (MainGameCanvas.isKeyJustPressed(5)) {
            if (selectedSlot <= 1) {
               selectedSlot = 3;
            } else {
               --selectedSlot;
            }

            return;
         }

         if (MainGameCanvas.isKeyJustPressed(10)) {
            if (selectedSlot >= 3) {
               selectedSlot = 1;
            } else {
               ++selectedSlot;
            }

            return;
         }

         // Confirming moves on to the choice dialog only when the selected slot already holds a
         // save. Confirming on an empty slot does nothing.
         if (MainGameCanvas.isKeyJustPressed(1114112)) {
            if (MainGameCanvas.hasSave(selectedSlot)) {
               slotMenuStep = 1;
               return;
            }
         } else if (MainGameCanvas.isKeyJustPressed(131072)) {
            selectedSlot = 1;
            MainGameCanvas.setState(8);
            return;
         }
         break;
      case 1:
         fillRoundBox(53, 108, 134, 84, -1442840576, graphics);
         fillRoundBox(55, 110, 130, 80, 1157627903, graphics);
         MainGameCanvas.sprites[25].draw(0, 4, 120, 127 + subOption * 35, false, false);
         drawWrappedText(MainGameCanvas.texts[420], graphics, 120, 125, 240, 4533803, 16777215, 17, 0, 0, 240, 320);
         drawWrappedText(MainGameCanvas.texts[421], graphics, 120, 160, 240, 4533803, 16777215, 17, 0, 0, 240, 320);
         // choice toggles between 0 and 1
         if (MainGameCanvas.isKeyJustPressed(5)) {
            if (subOption <= 0) {
               subOption = 1;
            } else {
               --subOption;
            }

            return;
         }

         if (MainGameCanvas.isKeyJustPressed(10)) {
            if (subOption > 0) {
               subOption = 0;
            } else {
               ++subOption;
            }

            return;
         }

         // subOption 0 leads to the load confirmation (state 2) and subOption 1 leads to the delete
         // confirmation (state 3).
         if (MainGameCanvas.isKeyJustPressed(1114112)) {
            switch(subOption) {
            case 0:
               slotMenuStep = 2;
               break;
            case 1:
               slotMenuStep = 3;
            }

            return;
         }

         if (MainGameCanvas.isKeyJustPressed(131072)) {
            slotMenuStep = 0;
            subOption = 0;
            return;
         }
         break;
      case 2:
         fillRoundBox(43, 108, 154, 84, -1442840576, graphics);
         fillRoundBox(45, 110, 150, 80, 1157627903, graphics);
         drawWrappedText(MainGameCanvas.texts[429], graphics, 120, 115, 150, 4533803, 16777215, 17, 0, 0, 240, 320);
         if (MainGameCanvas.isKeyJustPressed(1114112)) {
            // Game state is reset before the record is loaded, so loaded values are not
            // overwritten by the reset. needsRefresh is set so the slot flags are re-read on the
            // next visit to this screen.
            MainGameCanvas.resetState();
            MainGameCanvas.loadedFromSave = true;
            MainGameCanvas.initPending = true;
            menuCursor = 0;
            slotMenuStep = 0;
            MainGameCanvas.loadRecord(selectedSlot);
            MainGameCanvas.loadState();
            needsRefresh = true;
            MainGameCanvas.setState(10);
            selectedSlot = 1;
            // loadingTipIndex gets a new random value in the range given to randomRange(0, 9) each
            // time a save is loaded.
            loadingTipIndex = MainGameCanvas.randomRange(0, 9);
            return;
         }

         if (MainGameCanvas.isKeyJustPressed(131072)) {
            selectedSlot = 1;
            slotMenuStep = 0;
            return;
         }
         break;
      case 3:
         fillRoundBox(43, 108, 154, 84, -1442840576, graphics);
         fillRoundBox(45, 110, 150, 80, 1157627903, graphics);
         drawWrappedText(MainGameCanvas.texts[431], graphics, 120, 115, 150, 4533803, 16777215, 17, 0, 0, 240, 320);
         if (MainGameCanvas.isKeyJustPressed(1114112)) {
            // After clearing, the record is reloaded and copied into the matching slot array, so the
            // summary shown for that slot shows it empty.
            MainGameCanvas.clearSlot(selectedSlot);
            MainGameCanvas.loadRecord(selectedSlot);
            switch(selectedSlot) {
            case 1:
               readSlot1Summary();
               break;
            case 2:
               readSlot2Summary();
               break;
            case 3:
               readSlot3Summary();
            }

            needsRefresh = true;
            slotMenuStep = 0;
            return;
         }

         if (MainGameCanvas.isKeyJustPressed(131072)) {
            slotMenuStep = 0;
            selectedSlot = 1;
            return;
         }
      }

   }

    // Save/load slots, credits, text dialog, and letter-advance logic.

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
                drawWrappedText(MainGameCanvas.texts[428],
                        graphics, 120, 110, 180,
                        16777215, 4533803, 17, 0, 0, 240, 320);

                // Read pending slot summaries after the prompt has been drawn
                if (slot1SummaryPending) {
                    // loadRecord must run first: readSlotNSummary parses whatever is in saveBuffer at
                    // that moment.
                    MainGameCanvas.loadRecord(1);
                    readSlot1Summary();
                    slot1SummaryPending = false;
                }
                if (slot2SummaryPending) {
                    MainGameCanvas.loadRecord(2);
                    readSlot2Summary();
                    slot2SummaryPending = false;
                }
                if (slot3SummaryPending) {
                    MainGameCanvas.loadRecord(3);
                    readSlot3Summary();
                    slot3SummaryPending = false;
                }

                if (MainGameCanvas.isKeyJustPressed(131072)) {
                    MainGameCanvas.setState(MainGameCanvas.previousState);
                } else if (MainGameCanvas.isKeyJustPressed(1114112)) {
                    screenState = 1;
                }
                break;

            case 1: // slot selection
                drawSlotPanel(graphics);
                // Each branch returns after handling one key, so only one action happens per
                // frame.
                if (MainGameCanvas.isKeyJustPressed(5)) {
                    // Move upward through slots (wraps from slot 1 to slot 3)
                    selectedSlot = selectedSlot > 1 ? selectedSlot - 1 : 3;
                    return;
                }
                if (MainGameCanvas.isKeyJustPressed(10)) {
                    // Move downward (wraps from slot 3 to slot 1)
                    selectedSlot = selectedSlot < 3 ? selectedSlot + 1 : 1;
                    return;
                }
                if (MainGameCanvas.isKeyJustPressed(1114112)) {
                    if (MainGameCanvas.hasSave(selectedSlot)) {
                        // Slot is occupied — ask the player to confirm overwrite
                        screenState = 2;
                    } else {
                        // Slot is free — save into it, then reload its summary
                        readClock();
                        MainGameCanvas.saveSceneState();
                        MainGameCanvas.saveState();
                        MainGameCanvas.writeRecord(selectedSlot);
                        MainGameCanvas.loadRecord(selectedSlot);
                        switch (selectedSlot) {
                            case 1: readSlot1Summary(); break;
                            case 2: readSlot2Summary(); break;
                            case 3: readSlot3Summary(); break;
                        }
                        // This makes drawSlotPanel check hasSave again for all three slots on the
                        // next frame, so the new slot shows as used.
                        needsRefresh = true;
                        screenState = 1;
                    }
                    return;
                }
                if (MainGameCanvas.isKeyJustPressed(131072)) {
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
                drawWrappedText(MainGameCanvas.texts[430],
                        graphics, 120, 110, 150,
                        4533803, 16777215, 17, 0, 0, 240, 320);
                // This does the same write-then-reread sequence as saving into an empty slot, but
                // without setting needsRefresh.
                if (MainGameCanvas.isKeyJustPressed(1114112)) {
                     readClock();
                    MainGameCanvas.saveSceneState();
                    MainGameCanvas.saveState();
                    MainGameCanvas.writeRecord(selectedSlot);
                    MainGameCanvas.loadRecord(selectedSlot);
                    switch (selectedSlot) {
                        case 1: readSlot1Summary(); break;
                        case 2: readSlot2Summary(); break;
                        case 3: readSlot3Summary(); break;
                    }
                    screenState = 1;
                    return;
                }
                if (MainGameCanvas.isKeyJustPressed(131072)) {
                    screenState = 1;  // return to slot list
                }
                break;
        }
    }

    // ── Slot info populators ──────────────────────────────────────────────────
    // Each reads the save buffer and populates the corresponding slot data array.

    private static void readSlot1Summary() {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(MainGameCanvas.saveBuffer));
            slot1Data[0] = input.readInt();
            slot1Data[1] = input.readInt();
            slot1Data[2] = input.readInt();
            slot1Data[3] = input.readInt();
            slot1Data[4] = input.readInt();
            slot1Data[5] = MainGameCanvas.readUnsignedByte(input);
            slot1Data[6] = input.readInt();
            slot1Data[7] = input.readInt();
            slot1Data[8] = input.readByte();
            input.readLong();
            input.close();
        } catch (Exception ignore) {
            // Read errors are ignored
        }
    }

    private static void readSlot2Summary() {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(MainGameCanvas.saveBuffer));
            slot2Data[0] = input.readInt();
            slot2Data[1] = input.readInt();
            slot2Data[2] = input.readInt();
            slot2Data[3] = input.readInt();
            slot2Data[4] = input.readInt();
            slot2Data[5] = MainGameCanvas.readUnsignedByte(input);
            slot2Data[6] = input.readInt();
            slot2Data[7] = input.readInt();
            slot2Data[8] = input.readByte();
            input.readLong();
            input.close();
        } catch (Exception ignore) {
        }
    }

    private static void readSlot3Summary() {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(MainGameCanvas.saveBuffer));
            slot3Data[0] = input.readInt();
            slot3Data[1] = input.readInt();
            slot3Data[2] = input.readInt();
            slot3Data[3] = input.readInt();
            slot3Data[4] = input.readInt();
            slot3Data[5] = MainGameCanvas.readUnsignedByte(input);
            slot3Data[6] = input.readInt();
            slot3Data[7] = input.readInt();
            slot3Data[8] = input.readByte();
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
        drawWrappedText(MainGameCanvas.texts[422], g, 120, (panelY + 3), 240,
                16777215, 4533803, 17, 0, 0, 240, 320);

        // The cursor row uses the same spacing as the slot text. For example, slot 2 gives 90 + 35
        // = 125.
        MainGameCanvas.sprites[25].draw(0, 4, 120, (90 + ((selectedSlot - 1) * 35)), false, false);

        for (int slot = 0; slot < 3; slot++) {
             drawWrappedText(MainGameCanvas.texts[slot + 425], g, 55, (90 + (slot * 35)), 240,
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
                    .append(MainGameCanvas.texts[410])
                    .append(slot1Data[2])
                    .append(MainGameCanvas.texts[411])
                    .append(slot1Data[3])
                    .append(MainGameCanvas.texts[412])
                    .append(slot1Data[4])
                    .append(MainGameCanvas.texts[413]).toString(),
                    g, 140, 90, 240,
                    16777215, 4533803, 17, 0, 0, 240, 320);
        } else {
            // Empty slot placeholder
            drawWrappedText("< " + MainGameCanvas.texts[437] + " >", g, 120, 90, 240, 16777215,
                    4533803, 17, 0, 0, 240, 320);
        }

        if (slot2Used) {
			 drawWrappedText(new StringBuffer().append(slot2Data[1])
                    .append(MainGameCanvas.texts[410])
                    .append(slot2Data[2])
                    .append(MainGameCanvas.texts[411])
                    .append(slot2Data[3])
                    .append(MainGameCanvas.texts[412])
                    .append(slot2Data[4])
                    .append(MainGameCanvas.texts[413]).toString(), g, 140, 125, 240,
                    16777215, 4533803, 17, 0, 0, 240, 320);
        } else {
			 drawWrappedText("< " + MainGameCanvas.texts[437] + " >", g, 120, 125, 240, 16777215,
                    4533803, 17, 0, 0, 240, 320);
        }

		if (slot3Used) {
			 drawWrappedText(new StringBuffer().append(slot3Data[1])
                    .append(MainGameCanvas.texts[410])
                    .append(slot3Data[2])
                    .append(MainGameCanvas.texts[411])
                    .append(slot3Data[3])
                    .append(MainGameCanvas.texts[412])
                    .append(slot3Data[4])
                    .append(MainGameCanvas.texts[413]).toString(), g, 140, 160, 240,
                    16777215, 4533803, 17, 0, 0, 240, 320);
		} else {
			 drawWrappedText("< " + MainGameCanvas.texts[437] + " >", g, 120, 160, 240, 16777215,
                    4533803, 17, 0, 0, 240, 320);
		}

        // Details panel for the currently highlighted slot
        switch (selectedSlot) {
            case 1:
                if (slot1Used) {
                    // slot1Data[8] is used directly as an index into sceneTitles, so the saved
                    // value must lie inside that table.
                    drawWrappedText(MainGameCanvas.sceneTitles[slot1Data[8]], g,
                            panelX + 20, panelY + 150, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);
                    drawWrappedText(MainGameCanvas.texts[388] + ":" + slot1Data[5], g, panelX + 20, panelY + 175, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);
                    drawWrappedText(MainGameCanvas.texts[314] + ":" + slot1Data[7], g, panelX + 80, panelY + 175, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);

                    drawWrappedText(MainGameCanvas.texts[391] + ":" + slot1Data[6], g, panelX + 20, panelY + 200, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);
                   
                }
                break;
            case 2:
                if (slot2Used) {
                    drawWrappedText(MainGameCanvas.sceneTitles[slot2Data[8]], g,
                            panelX + 20, panelY + 150, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);
                    drawWrappedText(MainGameCanvas.texts[388] + ":" + slot2Data[5], g, panelX + 20, panelY + 175, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);
                    drawWrappedText(MainGameCanvas.texts[314] +":" + slot2Data[7], g, panelX + 80, panelY + 175, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);

                    drawWrappedText(MainGameCanvas.texts[391] + ":" + slot2Data[6], g, panelX + 20, panelY + 200, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);
                }
                break;
            case 3:
                if (slot3Used) {
                    drawWrappedText(MainGameCanvas.sceneTitles[slot3Data[8]], g,
                            panelX + 20, panelY + 150, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);
                    drawWrappedText(MainGameCanvas.texts[388] + ":"  + slot3Data[5], g, panelX + 20, panelY + 175, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);
                    drawWrappedText(MainGameCanvas.texts[314] + ":" + slot3Data[7], g, panelX + 80, panelY + 175, 240,
                            16777215, 4533803, 20, 0, 0, 240, 320);

                    drawWrappedText(MainGameCanvas.texts[391]  +":" + slot3Data[6], g, panelX + 20, panelY + 200, 240,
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
        switch (Requirement.questDownload.getStatus()) {
            case -1:
                // Failed — any key returns
                drawWrappedText(MainGameCanvas.texts[434], graphics, 120, 120, 130,
                        16777215, 4533803, 17, 0, 0, 240, 320);
                if (MainGameCanvas.isAnyKeyJustPressed()) {
                    MainGameCanvas.setState(MainGameCanvas.previousState);
                }
                break;
            case 0:
                // Still in progress — show waiting message
                drawWrappedText(MainGameCanvas.texts[432], graphics, 120, 120, 130,
                        16777215, 4533803, 17, 0, 0, 240, 320);
                break;
            case 1:
                // Succeeded — any key returns
                drawWrappedText(MainGameCanvas.texts[433],
                        graphics, 120, 120, 130,
                        16777215, 4533803, 17, 0, 0, 240, 320);
                if (MainGameCanvas.isAnyKeyJustPressed()) {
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
        int bodyHeight = drawWrappedText(MainGameCanvas.texts[342], graphics,
                120, creditsScrollY, panelWidth,
                16777215, 4533803, 17, 0, 0x39, 240, 233);

        // The body scrolls 3 pixels every frame. Holding the key adds 5 more. Once the whole body
        // is above the top, it restarts from y = 320, below the screen.
        if ((creditsScrollY -= 3) < -bodyHeight) {
            creditsScrollY = 320;
        } else if (MainGameCanvas.isKeyDown(1048579)) {
            creditsScrollY -= 5;
        }

        if (MainGameCanvas.isKeyJustPressed(65536)) {
            MainGameCanvas.setState(8);
            // The scroll position is reset on exit so the next visit starts from the same place.
            creditsScrollY = 190;
        } else if (MainGameCanvas.isKeyJustPressed(131072)) {
            MainGameCanvas.setState(8);
            creditsScrollY = 190;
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

        // Only clipY and clipH reach setClip; the X range is always the full 240-pixel width, and
        // clipX and clipW are not read.
        graphics.setClip(0, clipY, 240, clipH);
        graphics.setFont(font);

        // glyphsPerLine is a glyph count, not pixels: the number of reference glyphs that fit in
        // maxWidth. For example, maxWidth 180 with a 12-pixel glyph gives 15 glyphs per line.
        int glyphsPerLine = maxWidth / font.charWidth('宽');
        int wrapCount = 0;

        while (lineEnd < msg.length()) {
            char ch = msg.charAt(lineEnd);
            // A line ends at '|' or once wrapCount glyphs have been counted. No width is measured,
            // so narrow characters still count as one full glyph each.
            if (ch == '|' || wrapCount >= glyphsPerLine) {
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
        return yInset + lineHeight;
    }

    // ── Letterbox overlay ─────────────────────────────────────────────────────
    // Black bars slide in at top and bottom while a cutscene is active, and out otherwise.
    static void drawLetterbox(Graphics graphics, int fullSize) {
        graphics.setClip(0, 0, 240, 320);
        // The bars slide in only while a cutscene is active and lastDialogueLine is -1. Otherwise letterboxSize
        // falls back toward 0.
        if (MainGameCanvas.cutsceneActive && lastDialogueLine == -1) {
            // The bars grow 5 per frame up to 80. Each bar is letterboxSize/2 high, so at most 40
            // pixels, reached after 16 frames.
            letterboxSize += 5;
            if (letterboxSize >= 80) {
                letterboxSize = 80;
            }
        } else {
            letterboxSize -= 5;
            if (letterboxSize < 0) {
                letterboxSize = 0;
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, letterboxSize / 2);
        graphics.fillRect(0, 320 - letterboxSize / 2, 240, letterboxSize / 2);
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
            int charW         = font.charWidth('宽');
            int lineH         = font.getHeight() + 1;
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
                    if (MainGameCanvas.isKeyJustPressed(1048592) && MainGameCanvas.state == 9) {
                        curEndIdx   = 0;
                        curStartIdx = -1;
                    }
                    break;
                }

                // Reaching maxLines stops the page. Confirm in state 9 moves both indices to the
                // next unread character, so the next page starts there.
                if (lineCount >= maxLines) {
                    // Page is full: confirm advances to the next page
                    if (MainGameCanvas.isKeyJustPressed(1048592) && MainGameCanvas.state == 9) {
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
                if (MainGameCanvas.isKeyJustPressed(1048592)) {
                    // Skip the reveal to the end of the page
                    int pageEnd = findWrapIndex(msg, startIdx, glyphsPerLine, maxLines);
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

    // Counts characters up to the wrap point; "[xx" and "]x" markup sequences are skipped.
    private static int findWrapIndex(String str, int startIdx, int glyphsPerLine, int maxLines) {
        int glyphInLine = 0;
        int wrapIndex = 0;
        int lineCount = 0;

        for (int i = startIdx; i < str.length(); i++) {
            char ch = str.charAt(i);
            // A '[' consumes itself plus two more characters and a ']' itself plus one. Each whole
            // sequence counts as a single character of width. The charAt calls throw if a sequence
            // is cut off at the end of the string.
            if (ch == '[') {
                i += 2;
                str.charAt(i);
            } else if (ch == ']') {
                i++;
                str.charAt(i);
            }

            glyphInLine++;
            if (glyphInLine >= glyphsPerLine) {
                glyphInLine = 0;
                lineCount++;
            }

            // Stopping on the final character returns the end of the string even when the line
            // limit has not been reached.
            if (i == str.length() - 1) {
                wrapIndex = i;
                break;
            }

            if (lineCount >= maxLines) {
                wrapIndex = i;
                break;
            }
        }

        return wrapIndex;
    }

    /**
     * duration is not used. Every call restarts flashTimer at 50.
     */
    public static void showFlash(int kind, int textIndex, int duration) {
        flashKind = kind;
        flashArg = textIndex;
        flashTimer = 50;
    }

    private static int drawTextLines(String str, int x, int y, int align, int type,
        int argb, Graphics g) {
        int charIndex = 0;
        int totalWidth = 0;
        g.setClip(0, 0, 240, 320);

        int textLength = str.length();

        // Every character advances by the same amount, so totalWidth is the length times the
        // advance. For example, 4 characters of type 1 give 4 * 19 = 76.
        for (int index = 0; index < textLength; index++) {
            totalWidth += getCharAdvance(type);
        }

        // Text below the screen draws nothing and returns 0. Text above y = -20 also draws nothing
        // but still returns 0.
        if (y > 320) {
            charIndex = 0;
        } else if (y > -20) {
            char ch = ' ';
            int offsetX = x;

            // Bit 8 right-aligns the text at x and bit 1 centres it. Otherwise x is the left edge.
            if ((align & 8) != 0) {
                offsetX = x - totalWidth;
            } else if ((align & 1) != 0) {
                offsetX = x - totalWidth / 2;
            }

            for (charIndex = 0; charIndex < textLength; charIndex++) {
                ch = str.charAt(charIndex);
                int glyphIndex = 0;
                switch (type) {
                case 0:
                    // A character missing from the table gives glyph -1. For type 1 it gives 89,
                    // because type 1 glyphs start at offset 90.
                    glyphIndex = "\u7b49\u7ea7\u751f\u547d\u503c\u7269\u7406\u653b\u51fb\u529b\u7269\u7406\u9632\u5fa1\u9b54\u6cd5\u95ea\u907f\u66b4\u7ecf\u9a8c\u91cf\u654f\u6377\u8010\u667a\u6218\u6597\u603b\u7ed3\u72b6\u6001\u88c5\u5907\u5ba0\u7269\u6280\u80fd\u4efb\u52a1\u7269\u54c1\u79f0\u53f7\u77ed\u4fe1\u5546\u5e97\u7ea6\u7ff0\u00b7\u4e9a\u5f53\u65af\u4e3b\u7ebf\u652f\u5bc2\u706d\u9ed1\u6d1e\u7834\u519b\u65a9\u5206\u8eab\u4e70\u5165\u5356\u51fa\u8d2d\u6570\u7387\u6210\u957f\u589e\u76ca\u578b".indexOf(ch);
                    break;
                case 1:
                    glyphIndex = 90 + "\u5f00\u59cb\u6e38\u620f\u7ee7\u7eed\u8fd4\u56de\u4e3b\u83dc\u5355\u5e2e\u52a9\u5173\u4e8e\u9000\u51fa\u7cfb\u7edf\u8bbe\u7f6e\u786e\u5b9a\u7f51\u7edc\u66f4\u65b0\u8054\u7f51\u4efb\u52a1\u66f4\u591aQ\u4e2d\u5fc3\u795e\u79d8\u5546\u5e97\u8ddf\u6735\u6709\u897f".indexOf(ch);
                }

                MainGameCanvas.sprites[22].draw(0, glyphIndex, offsetX, y, false, false);
                offsetX += getCharAdvance(type);
            }
        }

        return charIndex;
    }

    /**
     * Digits are drawn from right to left with frame typeIndex + digit. The return value is always
     * 0. A negative number other than -1 draws nothing. For -1, frame typeIndex + 10 is drawn.
     */
    public static int drawNumber(int num, int typeIndex, int x, int y, int align,
        Graphics g) {
        int totalWidth = 0;
        int rest = num;
        if (num == -1) {
            MainGameCanvas.sprites[21].drawFrame(0, typeIndex + 10, x, y, false, false, g);
        }

        // This pre-pass measures the width so the number can be aligned. For example, 205 in type
        // 0 gives 17 + 17 + 17 = 51, and centred it starts at x + 25.
        while (rest >= 0) {
            totalWidth += getGlyphWidth(typeIndex, rest % 10);
            rest /= 10;
            if (rest == 0) {
                break;
            }
        }

        rest = num;
        int drawX;
        // drawX is the right edge, and each digit is drawn by first stepping left by its
        // width.
        if ((align & 8) != 0) {
            drawX = x;
        } else if ((align & 1) != 0) {
            drawX = x + totalWidth / 2;
        } else {
            drawX = x + totalWidth;
        }

        // Bit 32 raises the number by the glyph height of its font. Types not listed lower it by
        // 1.
        if ((align & 32) != 0) {
            int offsetY = -1;
            switch (typeIndex) {
            case 0:
                offsetY = 16;
                break;
            case 10:
                offsetY = 14;
                break;
            case 20:
                offsetY = 22;
                break;
            case 30:
                offsetY = 18;
                break;
            case 40:
                offsetY = 6;
                break;
            case 53:
                offsetY = 21;
                break;
            case 54:
            case 67:
            case 83:
                offsetY = 6;
                break;
            case 52:
                offsetY = 16;
            }

            y -= offsetY;
        }

        while (rest >= 0) {
            drawX -= getGlyphWidth(typeIndex, rest % 10);
            MainGameCanvas.sprites[21].drawFrame(0, typeIndex + rest % 10, drawX, y, false, false, g);
            rest /= 10;
            if (rest == 0) {
                break;
            }
        }

        return 0;
    }

    /**
     * The digit 1 is narrower in every font. Unknown types return -1, which shifts the digits
     * right instead of left.
     */
    private static int getGlyphWidth(int typeIndex, int digit) {
        switch (typeIndex) {
        case 0:
            if (digit == 1) {
                return 10;
            }

            return 17;
        case 10:
            if (digit == 1) {
                return 8;
            }

            return 13;
        case 20:
            if (digit == 1) {
                return 10;
            }

            return 14;
        case 30:
            if (digit == 1) {
                return 8;
            }

            return 12;
        case 40:
            if (digit == 1) {
                return 4;
            }

            return 8;
        case 54:
        case 67:
        case 83:
            if (digit == 1) {
                return 4;
            }

            return 8;
        case 53:
            if (digit == 1) {
                return 8;
            }

            return 39;
        default:
            return -1;
        }
    }

    private static int getCharAdvance(int fontType) {
        switch (fontType) {
        case 0:
            return 13;
        case 1:
            return 19;
        default:
            return 13;
        }
    }

    /**
     * A trackId of -1 picks track 1 or 0 from bit 1 of playMode. Nothing plays unless
     * musicEnabled is set. All errors are swallowed.
     */
    public static void playTrack(int trackId) {
        if (trackId == -1) {
            trackId = (MainGameCanvas.playMode & 1) != 0 ? 1 : 0;
        }

        if (musicEnabled) {
            try {
                // A track that is already playing is left alone.
                if ((player == null || player.getState() != Player.STARTED) || currentTrack != trackId) {
                    if (player != null) {
                        if (currentTrack != trackId) {
                            player.stop();
                            player.close();
                        } else {
                            try {
                                if (musicEnabled) {
                                    player.start();
                                } else {
                                    player = null;
                                    playTrack(-1);
                                }
                            } catch (Exception ignored) {
                            }

                            return;
                        }
                    }

                    player = null;
                    InputStream stream = null;
                    if (trackId >= 0) {
                        stream = "".getClass().getResourceAsStream(trackPaths[trackId]);
                        player = Manager.createPlayer(stream, "audio/midi");
                    }

                    player.realize();
                    player.prefetch();
                    // Track 3 plays once, all others loop forever
                    if (trackId == 3) {
                        player.setLoopCount(1);
                    } else {
                        player.setLoopCount(-1);
                    }

                    player.start();
                    currentTrack = trackId;
                    // The stream is closed only after the player has prefetched and started.
                    stream.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static void stopMusic() {
        try {
            // The player is stopped only while started. It stays open so playTrack can resume it.
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Exception ignored) {
        }
    }
}

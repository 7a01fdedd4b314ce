import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements GameConstants {

    public static boolean active;
    public static int score;
    static int streak;
    static int scoreValue;

    static int lastKey;
    static int hoverSlot = -1;
    static int selectedSlot = -1;
    public static Image backdrop;
   
    private static int bannerY2 = 275;

    static Image backgroundImage;
    static Image barImage;
    private static int[] menuItems;
    private static int[] menuItemIds = {328, 329, 332, 333, 334, 330, 335};
    private static int menuCursor;
    private static boolean exitPending;
    private static int menuTextX;
    private static int menuTextX2;
    private static int selectedIndex;
    private static int menuTextX3;
    private static int menuTextSpeed;
    private static boolean needsRandomInit;
    private static boolean selectionConfirmed;
    private static Image lastLogoImage;
    static Image frameImage;
    static int pickedIndex;
    static int panelX2;
    private static int cloudAX;
    private static int cloudAY;
    private static int cloudAPhase;
    private static int cloudBX;
    private static int cloudBY;
    private static int cloudBPhase;
    private static int cloudCX;
    private static int cloudCY;
    private static int cloudCPhase;
    private static int cloudDX;
    private static int cloudDY;
    private static int cloudDPhase;
    private static int cloudEX;
    private static int cloudEY;
    private static int cloudEPhase;
    private static int cloudFX;
    private static int cloudFY;
    private static int cloudFPhase;
    private static int cloudGX;
    private static int cloudGY;
    private static int cloudGPhase;
    private static int cloudHX;
    private static int cloudHY;
    private static int cloudHPhase;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeed;
    static int animPhase;
    static int bonusId;
    static int bonusCount;
    static int animFrame;
    private static int panelX;
    private static int bonusMode;
    private static int scrollY2;
    public static boolean confirmDialog;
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
        MainGameCanvas.sprites[25].drawFrame(0, 39, cloudAX, cloudAY, false, false);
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
        MainGameCanvas.sprites[25].drawFrame(0, 40, cloudBX, cloudBY, false, false);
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
        MainGameCanvas.sprites[25].drawFrame(0, 41, cloudCX, cloudCY, false, false);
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
        MainGameCanvas.sprites[25].drawFrame(0, 42, cloudDX, cloudDY, false, false);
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
        MainGameCanvas.sprites[25].drawFrame(0, 39, cloudEX, cloudEY, false, false);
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
        MainGameCanvas.sprites[25].drawFrame(0, 40, cloudFX, cloudFY, false, false);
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
        MainGameCanvas.sprites[25].drawFrame(0, 39, cloudGX, cloudGY, false, false);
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
        MainGameCanvas.sprites[25].drawFrame(0, 40, cloudHX, cloudHY, false, false);
        // Particles all move up-right diagonally at their own speed, wrapping to 0 on X past 240
        // and to 320 on Y below 0.
        for (int i = 0; i < particleSpeed.length; i++) {
            particleX[i] = particleX[i] + particleSpeed[i] > 240 ? 0 : particleX[i] + particleSpeed[i];
            particleY[i] = particleY[i] - particleSpeed[i] < 0 ? 320 : particleY[i] - particleSpeed[i];
        }
        for (int i = 0; i < particleSpeed.length; i++) {
            // The frame is picked at random every draw, so particles flicker between frames 39 to
            // 42 if randomRange is inclusive.
            MainGameCanvas.sprites[25].drawFrame(0, 39 + MainGameCanvas.randomRange(0, 3), particleX[i], particleY[i], false, false);
        }
        // Clip is reset again because the sprite drawing above may have changed it.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(barImage, 120, bannerY2 + 17, 33);
        
        // While exitPending is set, the menu carousel is replaced by a single message that any key
        // dismisses.
        if (exitPending) 
        {
            drawWrappedText(MainGameCanvas.stringTableA[327], graphics, menuTextX, 282, 240, 16777215, 4533803, 65, 0, 0, 240, 320);
            if (MainGameCanvas.isAnyKeyDown()) 
            {
                exitPending = false;
            }

        } 
        else 
        {
      
            MainGameCanvas.sprites[25].drawFrame(0, 21, panelX + 165, 284, false, false);
            MainGameCanvas.sprites[25].drawFrame(0, 21, panelX + 25, 284, true, false);
            // This narrow 10-pixel clip is in force while the item labels below are drawn.
            graphics.setClip(0, 0, 10, 320);
            // When the right-hand label has fully slid in to centre, the slide-left animation ends
            // and positions are reset for the next one.
            if (menuTextX2 == 120) 
            {
                menuTextSpeed = 0;
                menuTextX = 120;
                menuTextX2 = 240;
            }
            // When the outgoing label reaches the right edge, the slide-right animation ends.
            if (menuTextX == 240) 
            {
                menuTextSpeed = 0;
                menuTextX = 120;
                menuTextX3 = -40;
            }
            // A positive speed means a slide is in progress toward the next item; the previous
            // item's label slides out left, clamped at -80, while the current slides in, clamped
            // at 120. The frame returns early so no key is read mid-slide.
            if (menuTextSpeed > 0) 
            {
                // The index wraps: cursor 0 shows the last item as the previous one.
                drawTextLines(MainGameCanvas.stringTableA[menuItems[menuCursor - 1 < 0 ? menuItems.length - 1 : menuCursor - 1]], menuTextX = menuTextX - selectedIndex <= -80 ? -80 : menuTextX - selectedIndex, 265, 0, 1, 0, graphics);
                drawTextLines(MainGameCanvas.stringTableA[menuItems[menuCursor]], menuTextX2 = menuTextX2 - selectedIndex <= 120 ? 120 : menuTextX2 - selectedIndex, 265, 0, 1, 0, graphics);
                return;
            }
            // At rest only the current label is drawn, centred at x=120.
            if (menuTextSpeed == 0) {
                drawTextLines(MainGameCanvas.stringTableA[menuItems[menuCursor]], 120, 265, 1, 1, 0, graphics);
            }
            // A negative speed mirrors the slide: the current label comes in from -40 and the next
            // one leaves toward 240.
            if (menuTextSpeed < 0) {
                drawTextLines(MainGameCanvas.stringTableA[menuItems[menuCursor]], menuTextX3 = menuTextX3 + selectedIndex >= 120 ? 120 : menuTextX3 + selectedIndex, 265, 0, 1, 0, graphics);
                drawTextLines(MainGameCanvas.stringTableA[menuItems[menuCursor + 1 > menuItems.length - 1 ? 0 : menuCursor + 1]], menuTextX = menuTextX + selectedIndex >= 240 ? 240 : menuTextX + selectedIndex, 265, 0, 1, 0, graphics);
                return;
            }
            // Key 5 moves the cursor back and starts a slide; wrapping below 0 goes to the last
            // item and returns before the other keys are read.
            if (MainGameCanvas.isKeyHeld(5)) {
                menuTextSpeed--;
                if (--menuCursor < 0) {
                    menuCursor = menuItems.length - 1;
                    return;
                }
            } else if (MainGameCanvas.isKeyHeld(10)) {
                menuTextSpeed++;
                if (++menuCursor > menuItems.length - 1) {
                    menuCursor = 0;
                    return;
                }
            } else if (MainGameCanvas.isKeyHeld(1048576)) {
                switch (menuItems[menuCursor]) {
                    // Starting fresh clears level readiness, resets state and picks one of the
                    // loading tips shown by the loading screens via stringTableA[346 +
                    // pickedIndex].
                    case 328:
                        MainGameCanvas.levelReady = false;
                        selectionConfirmed = true;
                        MainGameCanvas.resetState();
                        pickedIndex = MainGameCanvas.randomRange(0, 9);
                        MainGameCanvas.setState(10);
                        return;
                    case 329:
                        boolean allCleared;
                        // Slots 1 to 3 are probed only while selectionConfirmed is set; the loop
                        // stops at the first slot that has a save, so i == 4 means none have one.
                        if (selectionConfirmed) {
                            int i;

                            for (i = 1; i < 4 && !MainGameCanvas.hasSave(i); i++);
                            if (i == 4) {
                                allCleared = true;
                            } else {
                                allCleared = false;
                            }
                            selectionConfirmed = false;
                        } else {
                            // When selectionConfirmed is false, allCleared is false here, so the
                            // load path below is taken without probing slots.
                            allCleared = selectionConfirmed;
                        }
                        // With no saves found, this item behaves exactly like starting a new game.
                        if (allCleared) {
                            MainGameCanvas.levelReady = false;
                            selectionConfirmed = true;
                            MainGameCanvas.resetState();
                            pickedIndex = MainGameCanvas.randomRange(0, 9);
                            MainGameCanvas.setState(10);
                            return;
                        }
                        // Each record is loaded before its matching slot reader runs; the pairs
                        // must stay in this order.
                        MainGameCanvas.loadRecord(1);
                        loadSlot1();
                        MainGameCanvas.loadRecord(2);
                        loadSlot2();
                        MainGameCanvas.loadRecord(3);
                        loadSlot3();
                        MainGameCanvas.setState(23);
                        selectionConfirmed = true;
                        return;
                    case 330:
                        MainGameCanvas.setState(35);
                        selectionConfirmed = true;
                        break;
                    case 332:
                        MainGameCanvas.setState(21);
                        selectionConfirmed = true;
                        return;
                    case 333:
                        // bonusMode is set before the state change so the next screen can read it.
                        bonusMode = 70;
                        MainGameCanvas.setState(12);
                        selectionConfirmed = true;
                        return;
                    case 334:
                        MainGameCanvas.setState(13);
                        selectionConfirmed = true;
                        return;
                    case 335:
                        MainGameCanvas.setState(30);
                        selectionConfirmed = true;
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
        graphics.drawString(new String("您确定要访问"), 120, 115, 17);
        graphics.drawString(new String("游戏频道并退"), 120, 139, 17);
        graphics.drawString(new String("出游戏吗？"), 120, 160, 17);
        paintFooter(graphics);
        // Key 65536 opens the channel URL and then stops the game; a failed request is ignored and
        // the game still stops.
        if (MainGameCanvas.isKeyHeld(65536)) {
            try {
                Midlet.instance.platformRequest("http://gamechannel.example/gamecms/go/jpgd");
            } catch (Exception ex) {

            }
            MainGameCanvas.stopGame();
        } else {
            // Key 131072 drops the cached logo so its memory is freed, then returns to state 8.
            if (MainGameCanvas.isKeyHeld(131072)) {
                lastLogoImage = null;
                MainGameCanvas.setState(8);
            }

        }
    }

    static void paintMoreGames(Graphics frame) {
        frame.setClip(0, 0, 240, 320);
        frame.setColor(0);
        frame.fillRect(0, 0, 240, 320);
        frame.setColor(0xffffff);
        try {
            if (lastLogoImage == null) {
                lastLogoImage = Image.createImage("/logo/last.png");
            }
            frame.drawImage(lastLogoImage, 120, 160, 3);
        } catch (IOException ex) {
        }
        frame.drawString(new String("更多精彩游戏"), 120, 115, 17);
        frame.drawString(new String("尽在游戏频道"), 120, 139, 17);
        frame.drawString(new String("gamechannel.example"), 120, 160, 17);
        paintFooter(frame);
        if (MainGameCanvas.isKeyHeld(65536)) {
            try {
                Midlet.instance.platformRequest("http://gamechannel.example/gamecms/go/jpgd");
            } catch (Exception ex) {
            }
            MainGameCanvas.exitGame();
        } else {
            if (MainGameCanvas.isKeyHeld(131072)) {
                // On this screen both keys end the game; only the first one opens the URL first.
                MainGameCanvas.exitGame();
            }
        }
    }

    static void paintConfirmScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawWrappedText(MainGameCanvas.stringTableA[447], graphics, 120, 145, 240, 0xffffff, 0, 17, 0, 0, 240, 320);
        paintFooter(graphics);
        // 1114112 is 65536 plus 1048576, so either key value in that mask confirms here if
        // isKeyHeld tests a bitmask.
        if (MainGameCanvas.isKeyHeld(1114112)) 
        {
            MainGameCanvas.setState(34);
        }
        else if (MainGameCanvas.isKeyHeld(131072)) 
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
        drawWrappedText(new String("联网并退出游戏是否继续?"), graphics, 120, 145, 240, 0xffffff, 0, 17, 0, 0, 240, 320);
        MainGameCanvas.sprites[25].drawFrame(0, 14, 6, 297, false, false);
        MainGameCanvas.sprites[25].drawFrame(0, 15, 216, 297, false, false);
        if (MainGameCanvas.isKeyHeld(1114112)) {
            MainGameCanvas.setState(MainGameCanvas.previousState);
        } else {
            if (MainGameCanvas.isKeyHeld(131072)) {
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
        // The clip width grows with progress, revealing the bar: at subState 60 it is 60 + 20 = 80
        // pixels wide.
        graphics.setClip(52, 100, MainGameCanvas.subState + MainGameCanvas.subState / 3, 40);
        graphics.drawImage(frameImage, 86, 124, 3);
        graphics.drawImage(frameImage, 154, 124, 3);
        MainGameCanvas.sprites[20].drawFrame(0, 0, 21, 83, false, false);
        drawNumber(MainGameCanvas.subState, 67, 115, 120, 1, graphics);
        MainGameCanvas.sprites[21].drawFrame(0, 81, 126, 119, false, false, graphics);
        drawWrappedText(MainGameCanvas.stringTableA[346 + pickedIndex], graphics, 120, scrollY2, 240, 0xffffff, 4533803, 17, 0, 0, 240, 320);
        // Progress advances 10 per frame, so this screen finishes after 11 frames.
        MainGameCanvas.subState += 10;
        // Progress is capped at 100 for the state change and then cleared, so the next loading
        // screen starts from 0.
        if (MainGameCanvas.subState > 100) 
        {
            MainGameCanvas.subState = 100;
            MainGameCanvas.setState(9);
            MainGameCanvas.subState = 0;
        }
    }

    static void paintMenuLoading(Graphics frame) {
        frame.setClip(0, 0, 240, 320);
        // Same gradient as the other loaders, with both setColor and fillRect in the update clause
        // and an empty body.
        for (int i = 0; i <= 320; frame.setColor(57 + (i / 2 + 11), 220 - (i / 29), 222 - (i / 3)), frame.fillRect(0, i++, 240, 1));
        frame.setColor(0);
        frame.fillRect(52, 106, 130, 33);
        // These loaders share panelX2 as their progress counter, so it must be 0 when any of them
        // starts.
        frame.setClip(52, 100, panelX2 + panelX2 / 3, 40);
        frame.drawImage(frameImage, 86, 124, 3);
        frame.drawImage(frameImage, 154, 124, 3);
        MainGameCanvas.sprites[20].drawFrame(0, 0, 21, 83, false, false);
        drawNumber(panelX2, 67, 115, 120, 1, frame);
        MainGameCanvas.sprites[21].drawFrame(0, 81, 126, 119, false, false, frame);
        drawWrappedText(MainGameCanvas.stringTableA[346 + pickedIndex], frame, 120, scrollY2, 240, 0xffffff, 4533803, 17, 0, 0, 240, 320);
        // Steps of 20 finish in 6 frames; paintSlowLoading steps by 10 and takes 11.
        panelX2 += 20;
        if (panelX2 > 100) {
            panelX2 = 100;
            MainGameCanvas.setState(8);
            panelX2 = 0;
        }
    }

    static void paintSlowLoading(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int i=0;
                i <= 320;
                graphics.fillRect(0, i++, 240, 1)) {
            graphics.setColor(57 + (i / 2 + 11), 220 - (i / 29), 222 - (i / 3));
        }
        graphics.setColor(0);
        graphics.fillRect(52, 106, 130, 33);
        graphics.setClip(52, 100, panelX2 + panelX2 / 3, 40);
        graphics.drawImage(frameImage, 86, 124, 3);
        graphics.drawImage(frameImage, 154, 124, 3);
        MainGameCanvas.sprites[20].drawFrame(0, 0, 21, 83, false, false);
        drawNumber(panelX2, 67, 115, 120, 1, graphics);
        MainGameCanvas.sprites[21].drawFrame(0, 81, 126, 119, false, false, graphics);
        drawWrappedText(MainGameCanvas.stringTableA[346 + pickedIndex], graphics, 120, scrollY2, 240, 0xffffff, 4533803, 17, 0, 0, 240, 320);
        panelX2 += 10;
        if (panelX2 > 100) 
        {
            panelX2 = 100;
            MainGameCanvas.setState(11);
            panelX2 = 0;
        }
    }

    static void paintLevelLoading(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int i=0;
                i <= 320;
                graphics.fillRect(0, i++, 240, 1)) {
            graphics.setColor(57 + (i / 2 + 11), 220 - (i / 29), 222 - (i / 3));
        }
        graphics.setColor(0);
        graphics.fillRect(52, 106, 130, 33);
        graphics.setClip(52, 100, panelX2 + panelX2 / 3, 40);
        graphics.drawImage(frameImage, 86, 124, 3);
        graphics.drawImage(frameImage, 154, 124, 3);
        MainGameCanvas.sprites[20].drawFrame(0, 0, 21, 83, false, false);
        drawNumber(panelX2, 67, 115, 120, 1, graphics);
        MainGameCanvas.sprites[21].drawFrame(0, 81, 126, 119, false, false, graphics);
        drawWrappedText(MainGameCanvas.stringTableA[346 + pickedIndex], graphics, 120, scrollY2, 240, 0xffffff, 4533803, 17, 0, 0, 240, 320);
        panelX2 += 20;
        if (panelX2 > 100) {
            panelX2 = 100;
            MainGameCanvas.setState(9);
            panelX2 = 0;
        }
    }

    static void paintStageLoading(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int i=0;
                i <= 320;
                graphics.fillRect(0, i++, 240, 1)) {
            graphics.setColor(57 + (i / 2 + 11), 220 - (i / 29), 222 - (i / 3));
        }
        graphics.setColor(0);
        graphics.fillRect(52, 106, 130, 33);
        graphics.setClip(52, 100, panelX2 + panelX2 / 3, 40);
        graphics.drawImage(frameImage, 86, 124, 3);
        graphics.drawImage(frameImage, 154, 124, 3);
        MainGameCanvas.sprites[20].drawFrame(0, 0, 21, 83, false, false);
        drawNumber(panelX2, 67, 115, 120, 1, graphics);
        MainGameCanvas.sprites[21].drawFrame(0, 81, 126, 119, false, false, graphics);
        drawWrappedText(MainGameCanvas.stringTableA[346 + pickedIndex], graphics, 120, scrollY2, 240, 0xffffff, 4533803, 17, 0, 0, 240, 320);
        panelX2 += 20;
        if (panelX2 > 100) 
        {
            panelX2 = 100;
            MainGameCanvas.setState(9);
            panelX2 = 0;
        }
    }

    public static void paintYesNoPrompt(Graphics frame) {
    	frame.setClip(0, 0, 240, 320);
        for (int i = 0; i <= 320; i++) {
            frame.setColor(57 + (i / 2 + 11), 220 - (i / 29), 222 - (i / 3));
            frame.fillRect(0, i, 240, 1);
        }
        // The footer is drawn before the text so the prompt lines are not covered.
        drawFooterFallback();
        drawWrappedText(MainGameCanvas.stringTableA[356], frame, 120, 100, 240, 0, 0xffffff, 17, 0, 0, 240, 320);
        drawWrappedText(MainGameCanvas.stringTableA[357], frame, 120, 128, 240, 0, 0xffffff, 17, 0, 0, 240, 320);
        drawWrappedText(MainGameCanvas.stringTableA[358], frame, 120, 150, 240, 0, 0xffffff, 17, 0, 0, 240,320);
        // Both answers go to state 16; only confirmDialog records which key was pressed.
        if (MainGameCanvas.isKeyHeld(1114112)) {
            confirmDialog = true;
            MainGameCanvas.setState(16);
        } else {
            if (MainGameCanvas.isKeyHeld(131072)) {
                confirmDialog = false;
                MainGameCanvas.setState(16);
            }
        }
    }

    /** Shows two counters and an hours:minutes:seconds clock. */
    public static void paintClockScreen(Graphics graphics) {
        // readClock runs first so streak and scoreValue are current for this frame.
        readClock();
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i <= 320; i++) {
            graphics.setColor(57 + (i / 2 + 11), 220 - (i / 29), 222 - (i / 3));
            graphics.fillRect(0, i, 240, 1);
        }
        drawFooterFallback();
        drawWrappedText(MainGameCanvas.stringTableA[359], graphics, 120, 50, 180, 0, 0xffffff, 17, 0, 0, 240, 320);
        drawWrappedText(MainGameCanvas.stringTableA[360], graphics, 120, 145, 240, 0, 0xffffff, 17, 0, 0, 240, 320);
        // The time is reduced to seconds within a day and split into hours, minutes and seconds;
        // 3725 gives "1:2:5", with no zero padding.
        drawWrappedText(new StringBuffer().append(WorldUtil.getTime(3) % 86400 / 3600).append(":").append(WorldUtil.getTime(3) % 86400 % 3600 / 60).append(":").append(WorldUtil.getTime(3) % 86400 % 60).toString(), graphics, 120, 200, 240, 0, 0xffffff, 17, 0, 0, 240, 320);
        drawWrappedText(new StringBuffer().append(streak).append(MainGameCanvas.stringTableA[410]).append(scoreValue).append(MainGameCanvas.stringTableA[411]).toString(), graphics, 120, 180, 240, 0, 0xffffff, 17, 0, 0, 240, 320);
        if (MainGameCanvas.isKeyHeld(1114112)) {
            MainGameCanvas.setState(51);
        } else {
            if (MainGameCanvas.isKeyHeld(131072)) {
                MainGameCanvas.exitGame();
            }
        }
    }

}

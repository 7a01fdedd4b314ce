public final class WorldUtil {
    public static int startX;
    public static int startY;
    public static int startDir;
    private static int savedX;
    private static int savedY;
    private static int savedScene;
    public static int pendingScene = -1;

    /**
     * Changes to scene sceneId, or with x and y both -2 returns to the scene and position saved by
     * the previous call. sceneId -1 only switches to state 52, the ending.
     */
    public static void changeScene(int sceneId, int x, int y, int facingBit) {
        // The scene is saved before any branch, including the early returns.
        MainGameCanvas.saveSceneState();
        if (MenuScreen.currentScene == 0 && sceneId != 0) {
            Actor.playerLevel = 1;
            MenuScreen.calcStats();
            MenuScreen.refillStats();
            MenuScreen.resetCounters();
            MenuScreen.advanceProgress();
        }
        if (x == -2 && y == -2) {
            MenuScreen.currentScene = savedScene;
            startX = savedX;
            startY = savedY;
            startDir = 8;
            MainGameCanvas.setState(22);
            return;
        }
        if (sceneId == -1) {
            MainGameCanvas.setState(52);
            return;
        }
        savedScene = MenuScreen.currentScene;
        // Positions are 8.8 fixed point; >> 8 keeps whole units, e.g. posX 2560 saves 10.
        savedX = Actor.player.posX >> 8;
        savedY = Actor.player.posY >> 8;
        // facingBit is an exponent: 3 gives facing 8, the value the restore path sets directly.
        startDir = 1 << facingBit;
        pendingScene = sceneId;
        startX = x;
        startY = y;
        if (sceneId == 14) {
            MainGameCanvas.loadingProgress = 0;
            MenuScreen.loadingTipIndex = MainGameCanvas.randomRange(0, 9);
            MainGameCanvas.setState(51);
            return;
        }
        MainGameCanvas.setState(22);
    }

    /**
     * True when b is within a 2-by-1 or 1-by-2 tile box around a (8.8 units) and a's moveDir has a
     * bit for a matching side: 1 when a is right of b, 4 when left, 2 when below, 8 when above.
     */
    public static boolean inRange(Actor a, Actor b) {
        if (b == null) {
            return false;
        }
        if ((Math.abs(a.posX - b.posX) <= MainGameCanvas.tileWidth << 9 && Math.abs(a.posY - b.posY) <= MainGameCanvas.tileWidth << 8) || (Math.abs(a.posX - b.posX) <= MainGameCanvas.tileWidth << 8 && Math.abs(a.posY - b.posY) <= MainGameCanvas.tileWidth << 9)) {
            if (a.posX >= b.posX && (a.moveDir & 1) != 0) {
                return true;
            }
            if (a.posX <= b.posX && (a.moveDir & 4) != 0) {
                return true;
            }
            if (a.posY >= b.posY && (a.moveDir & 2) != 0) {
                return true;
            }
            if (a.posY <= b.posY && (a.moveDir & 8) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Out-of-range ids give null instead of throwing.
     */
    public static LevelData getStage(int id) {
        if (id < 0 || id >= LevelData.stages.length) {
            return null;
        }
        return LevelData.stages[id];
    }

    public static void startTrigger(int triggerId) {
        MainGameCanvas.activeTrigger = triggerId;
        MainGameCanvas.triggerStep = -1;
        MainGameCanvas.cutsceneActive = true;
    }

    /**
     * Any clockKind other than 3 gives epoch seconds, truncated to int.
     */
    public static int getTime(int clockKind) {
        if (clockKind != 3) {
            return (int) ((System.currentTimeMillis() / 1000));
        }
        // seconds of the day, shifted back by 16 hours and wrapped into one day
        long seconds = ((System.currentTimeMillis() / 1000) % 86400);
        // Example: 3600 seconds into the day gives 3600 - 57600 + 86400 = 32400.
        seconds = (seconds - 57600);
        if (seconds < 0) {
            seconds += 86400;
        }
        return (int) seconds;
    }
}

/*
 * Plots one small square per actor of type 0, 4, 14 or 15 from the active actor list into a 50 by
 * 24 box at the top right, scaling world positions by the ratio of that box to the screen.
 * setScreenSize must run before drawMinimap, because until then screenWidth and screenHeight are
 * zero and the int divisions in drawMinimap throw ArithmeticException.
 */
import javax.microedition.lcdui.Graphics;

public final class Minimap {
    private static int scaledWidth;
    private static int scaledHeight;
    private static int minimapWidth = 50;
    private static int minimapHeight = 24;
    private static int screenWidth;
    private static int screenHeight;
    private static int mapScale;
    private static int offsetX;
    private static int offsetY;

    public static void setScreenSize(int sw, int sh) {
        screenWidth = sw;
        screenHeight = sh;
        // Both scaled sizes are taken from the screen width over a 240-pixel base: sw 240 gives 50
        // and 24, and sw 480 gives 100 and 48.
        scaledWidth = (minimapWidth * sw) / 240;
        scaledHeight = (minimapHeight * sw) / 240;
        mapScale = (MainGameCanvas.tileWidth * scaledWidth) / sw;
    }

    public static void drawMinimap(Graphics g, int mapX, int mapY) {
        int i;
        int screenX = 190 - 5;
        int screenY = 5;
        g.setClip(screenX, screenY, minimapWidth, minimapHeight);
        offsetX = ((scaledWidth * MainGameCanvas.cameraX) / screenWidth);
        offsetY = ((scaledHeight * MainGameCanvas.cameraY) / screenHeight) + 4;
        // Follows the linked active list, where actorNext[i] is the next index and a negative
        // index ends the walk; iterNext is kept equal to that next index.
        int next = MainGameCanvas.activeListHead;
        Actor actor = null;
        while (true) {
            i = next;
            if (i < 0) {
                break;
            }
            MainGameCanvas.iterNext = MainGameCanvas.actorNext[i];
            actor = MainGameCanvas.actorPool[i];
            if (actor.type == 0 || actor.type == 4 || actor.type == 14 || actor.type == 15) {
                // The position is scaled first and shifted right by 8 afterwards, which keeps
                // precision. For example, scaledWidth 50, screenWidth 240 and posX 30720 give 6400
                // >> 8 = 25, and offsetX is then subtracted.
                int dotX = screenX + ((((scaledWidth * actor.posX) / screenWidth) >> 8) - offsetX);
                int dotY = screenY + ((((scaledHeight * actor.posY) / screenHeight) >> 8) - offsetY);
                // Each drawn type gets its own fill colour, with 14 and 15 sharing one; the square
                // is 2 by 2 and centred on the computed point.
                int color = 16777215;
                switch (actor.type) {
                    case 0:
                        color = 65535;
                        break;
                    case 4:
                        color = 16711680;
                        break;
                    case 14:
                        color = 16776960;
                        break;
                    case 15:
                        color = 16776960;
                        break;
                }
                g.setColor(color);
                g.fillRect(dotX - 1, dotY - 1, 2, 2);
            }
            next = MainGameCanvas.actorNext[i];
        }
    }
}

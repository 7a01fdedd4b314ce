import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MenuScreen implements GameConstants {
    // Counts characters up to the wrap point; "[xx" and "]x" markup sequences are skipped.
    private static int findWrapIndex(String str, int index, int wrapWidth, int maxLines) {
        int charLineWidth = 0;
        int wrapIndex = 0;
        int lineCount = 0;

        for (int i = index; i < str.length(); i++) {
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

            charLineWidth++;
            if (charLineWidth >= wrapWidth) {
                charLineWidth = 0;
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

    private static int originX;
    private static int originY;
    private static int flashTimer;
    public static boolean active;
    static int selectedSlot = -1;
    static Image backgroundImage = null;
    static Image barImage = null;

    /**
     * t is not used. Every call restarts flashTimer at 50.
     */
    public static void setOrigin(int x, int y, int t) {
        originX = x;
        originY = y;
        flashTimer = 50;
    }

    private static int drawTextLines(String str, int x, int y, int valign, int type,
        int argb, Graphics g) {
        int lineIndex = 0;
        int totalWidth = 0;
        g.setClip(0, 0, 240, 320);

        int textLength = str.length();

        // Every character advances by the same amount, so totalWidth is the length times the
        // advance. For example, 4 characters of type 1 give 4 * 19 = 76.
        for (int index = 0; index < textLength; index++) {
            totalWidth += getLineHeight(type);
        }

        // Text below the screen draws nothing and returns 0. Text above y = -20 also draws nothing
        // but still returns 0.
        if (y > 320) {
            lineIndex = 0;
        } else if (y > -20) {
            char ch = ' ';
            int offsetX = x;

            // Bit 8 right-aligns the text at x and bit 1 centres it. Otherwise x is the left edge.
            if ((valign & 8) != 0) {
                offsetX = x - totalWidth;
            } else if ((valign & 1) != 0) {
                offsetX = x - totalWidth / 2;
            }

            for (lineIndex = 0; lineIndex < textLength; lineIndex++) {
                ch = str.charAt(lineIndex);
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

                GameData.sprites[22].drawFrame(0, glyphIndex, offsetX, y, false, false);
                offsetX += getLineHeight(type);
            }
        }

        return lineIndex;
    }

    /**
     * Digits are drawn from right to left with frame typeIndex + digit. The return value is always
     * 0. A negative number other than -1 draws nothing. For -1, frame typeIndex + 10 is drawn.
     */
    public static int drawNumber(int num, int typeIndex, int x, int y, int valign,
        Graphics g) {
        int totalWidth = 0;
        int temp = num;
        if (num == -1) {
            GameData.sprites[21].paintFrame(0, typeIndex + 10, x, y, false, false, g);
        }

        // This pre-pass measures the width so the number can be aligned. For example, 205 in type
        // 0 gives 17 + 17 + 17 = 51, and centred it starts at x + 25.
        while (temp >= 0) {
            totalWidth += getGlyphWidth(typeIndex, temp % 10);
            temp /= 10;
            if (temp == 0) {
                break;
            }
        }

        temp = num;
        int lineIndex;
        // lineIndex is the right edge, and each digit is drawn by first stepping left by its
        // width.
        if ((valign & 8) != 0) {
            lineIndex = x;
        } else if ((valign & 1) != 0) {
            lineIndex = x + totalWidth / 2;
        } else {
            lineIndex = x + totalWidth;
        }

        // Bit 32 raises the number by the glyph height of its font. Types not listed lower it by
        // 1.
        if ((valign & 32) != 0) {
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

        while (temp >= 0) {
            lineIndex -= getGlyphWidth(typeIndex, temp % 10);
            GameData.sprites[21].paintFrame(0, typeIndex + temp % 10, lineIndex, y, false, false, g);
            temp /= 10;
            if (temp == 0) {
                break;
            }
        }

        return 0;
    }

    /**
     * The digit 1 is narrower in every font. Unknown kinds return -1, which shifts the digits
     * right instead of left.
     */
    private static int getGlyphWidth(int kind, int ch) {
        switch (kind) {
        case 0:
            if (ch == 1) {
                return 10;
            }

            return 17;
        case 10:
            if (ch == 1) {
                return 8;
            }

            return 13;
        case 20:
            if (ch == 1) {
                return 10;
            }

            return 14;
        case 30:
            if (ch == 1) {
                return 8;
            }

            return 12;
        case 40:
            if (ch == 1) {
                return 4;
            }

            return 8;
        case 54:
        case 67:
        case 83:
            if (ch == 1) {
                return 4;
            }

            return 8;
        case 53:
            if (ch == 1) {
                return 8;
            }

            return 39;
        default:
            return -1;
        }
    }

    private static int getLineHeight(int fontType) {
        switch (fontType) {
        case 0:
            return 13;
        case 1:
            return 19;
        default:
            return 13;
        }
    }

    private static String[] trackPaths;
    public static boolean confirmDialog;
    private static int currentTrack;
    private static Player player;

    /**
     * A trackId of -1 picks track 1 or 0 from bit 1 of renderMode. Nothing plays unless
     * confirmDialog is set. All errors are swallowed.
     */
    public static void playTrack(int trackId) {
        if (trackId == -1) {
            trackId = (GameData.renderMode & 1) != 0 ? 1 : 0;
        }

        if (confirmDialog) {
            try {
                // 400 is Player.STARTED. A track that is already playing is left alone.
                if ((player == null || player.getState() != 400) || currentTrack != trackId) {
                    if (player != null) {
                        if (currentTrack != trackId) {
                            player.stop();
                            player.close();
                        } else {
                            try {
                                if (confirmDialog) {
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
            if (player != null && player.getState() == 400) {
                player.stop();
            }
        } catch (Exception ignored) {
        }
    }
}

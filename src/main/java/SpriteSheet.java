/*
 * Parses a sprite file into part rectangles, frames built from positioned parts, animation groups
 * and motion values, and draws one frame at a time. drawFrame turns each part's 3-bit transform
 * and offset into a screen position, mirrors it when flipHorizontal is set, scales it when scale
 * differs from 256, clips it to a 240 by 320 area and draws it with drawImage, drawRegion or
 * FrameAnimation. remap substitutes part ids from a variants table on sheets 0 and 1, and on sheet
 * 0 can switch the drawing source to the first shared animation or image.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite data is read by load and drawn part by part through drawFrame. Parts come either from one
 * Image through the part rectangles or from a FrameAnimation when frames is set.
 */
public final class SpriteSheet {
    /**
     * Four shorts per part, x, y, width and height inside image, kept only for sheet 28.
     */
    private short[] partRects;
    public FrameAnimation frames;
    public Image image;

    public static int[] sheetVersions;
    public static long[] sharedLongs;

    /** Scale in 1/256 units; 256 draws at natural size. */
    private int scale = 256;

    /**
     * Index passed to load; it decides whether part rectangles are kept and how remap behaves.
     */
    private int sheetId;
    private boolean skipPartRects;

    /*-------------------------------------------------------------------------------*/
    public final void load(DataInputStream in, int sheetIndex) throws IOException {

        this.version = MainGameCanvas.readInt(in);

        // unused value
        MainGameCanvas.readUnsignedShort(in);

        // read part rectangles
        int rectCount = MainGameCanvas.readUnsignedShort(in);
        this.sheetId = sheetIndex;
        // Only sheet 28 keeps the part rectangles. Other sheets still skip their bytes, 2 per value and 4
        // values per entry, so later reads stay aligned.
        if (this.sheetId != 28) {
            // this sheet skips its part rectangles
            this.skipPartRects = true;
        } else {
            this.partRects = new short[rectCount << 2];
            this.skipPartRects = false;
        }
        for (int j = 0; j < rectCount; j++) {
            for (int i = 0; i < 4; i++) {
                if (skipPartRects) {
                    in.skipBytes(2);
                } else {
                    this.partRects[(j << 2) + i] = MainGameCanvas.readSignedShort(in);
                }
            }
        }

        // read frames
        int frameCount = MainGameCanvas.readUnsignedShort(in);
        // Eight shorts per frame holding two x, y, w, h rectangles, each read only when its flag
        // bit is set and otherwise left zero.
        this.frameBounds = new short[frameCount << 3];
        this.partCounts = new byte[frameCount];
        // Index of each frame's first part in the part arrays that all frames share.
        this.partStart = new short[frameCount];
        short partIndex = 0;

        int totalParts = MainGameCanvas.readUnsignedShort(in);
        // Two entries per part: partSource holds the id's low byte then the byte with transform
        // and id high bits, partOffsets the x and y offsets.
        this.partOffsets = new short[totalParts << 1];
        this.partSource = new byte[totalParts << 1];
        for (int i = 0; i < frameCount; i++) {
            byte flag = MainGameCanvas.readUnsignedByte(in);
            int partCount = MainGameCanvas.readUnsignedByte(in) & 0xff;
            this.partCounts[i] = (byte) partCount;
            this.partStart[i] = partIndex;

            // Parts are stored back to back: if frame 0 has 3 parts, frame 1 starts at part 3,
            // array position 6.
            int k = partIndex << 1;
            partIndex += partCount;
            while (--partCount >= 0) {
                partSource[k] = MainGameCanvas.readSignedByte(in);
                partSource[k + 1] = MainGameCanvas.readSignedByte(in);
                partOffsets[k] = MainGameCanvas.readSignedShort(in);
                partOffsets[k + 1] = MainGameCanvas.readSignedShort(in);
                k += 2;
            }

            // The flag is a byte, so testing 0x80 reads its sign bit.
            if ((flag & 0x80) != 0) {
                frameBounds[(i << 3)] = MainGameCanvas.readSignedShort(in); //x
                frameBounds[(i << 3) + 1] = MainGameCanvas.readSignedShort(in); //y
                frameBounds[(i << 3) + 2] = MainGameCanvas.readSignedShort(in); //w
                frameBounds[(i << 3) + 3] = MainGameCanvas.readSignedShort(in); //h
            }

            if ((flag & 0x40) != 0) {
                frameBounds[(i << 3) + 4] = MainGameCanvas.readSignedShort(in); //x
                frameBounds[(i << 3) + 5] = MainGameCanvas.readSignedShort(in); //y
                frameBounds[(i << 3) + 6] = MainGameCanvas.readSignedShort(in); //w
                frameBounds[(i << 3) + 7] = MainGameCanvas.readSignedShort(in); //h
            }
        }

        // read animations
        int groupCount = MainGameCanvas.readUnsignedShort(in);
        this.groupSizes = new byte[groupCount];
        this.groupData = new byte[groupCount][];
        this.groupTags = new byte[groupCount];
        for (int i = 0; i < groupCount; i++) {
            // Each group step is two bytes, followed by one tag byte per group.
            int stepCount = MainGameCanvas.readUnsignedByte(in) & 0xff;
            this.groupSizes[i] = (byte) stepCount;

            this.groupData[i] = new byte[stepCount << 1];
            MainGameCanvas.readBytes(in, this.groupData[i], 0, stepCount << 1);

            this.groupTags[i] = MainGameCanvas.readUnsignedByte(in);
        }

        // read motions
        int motionCount = MainGameCanvas.readUnsignedByte(in);
        // The file stores the motion count minus one: a stored 2 means 3 motions, 12 ints.
        motionCount++;
        this.motions = new int[(motionCount) << 2];
        for (int i = 0; i < (motionCount); i++) {
            this.motions[(i << 2)] = MainGameCanvas.readInt(in);
            this.motions[(i << 2) + 1] = MainGameCanvas.readInt(in);
            this.motions[(i << 2) + 2] = MainGameCanvas.readInt(in);
            this.motions[(i << 2) + 3] = MainGameCanvas.readInt(in);
        }
    }
    
    /*-------------------------------------------------------------------------------*/
    // khai bao bien chung
    public int version;
    public short[] frameBounds;
    private byte[] partCounts;
    private short[] partStart;
    private short[] partOffsets;
    private byte[] partSource;
    public byte[] groupSizes;
    public byte[][] groupData;
    public byte[] groupTags;
    public int[] motions;

    /**
     * Counts parts drawn with a rotated transform while flipped horizontally at natural scale; it
     * is only ever incremented.
     */
    private static int flipCount = 0;

    /**
     * Draws on MainGameCanvas.graphics. flipHorizontal is passed on; flipVertical is ignored,
     * as drawFrame always gets false for it.
     */
    public final void draw(int paletteID, int frameID, int x, int y, boolean flipHorizontal, boolean flipVertical) {
        drawFrame(paletteID, frameID, x, y, flipHorizontal, false, MainGameCanvas.graphics);
    }

    /**
     * Each part gets its own clip rectangle, replacing the Graphics clip, and the last part's clip
     * is still set on return.
     */
    public final void drawFrame(int paletteID, int frameID,
            int x,
            int y,
            boolean flipHorizontal,
            boolean flipVertical,
            Graphics g) {
        byte[] source = partSource;
        short[] offsets = partOffsets;
        // frameID indexes the frame tables filled by load, not the group arrays.
        int i = partStart[frameID] << 1;
        // End of the frame's parts in the two-per-part arrays: start 6 and 3 parts give 12.
        int endIndex = ((partCounts[frameID] & 0xff) << 1) + i;

        // The top three bits of a part's second byte are a MIDP transform: 0 to 3 only mirror or
        // flip, where bit 2 mirrors horizontally and bit 1 flips vertically, and 4 to 7 rotate,
        // swapping width and height.
        while (i < endIndex) {
            int px, py, pw, ph; // part X,Y,W,H

            // transform - top 3 bits
            int trans = ((source[i + 1]) & 0xff) >> 5;

            // part id - low 13 bits
            int id, index;

            // drawing images layer
            if (frames != null) {
                // 13-bit part id, pre-shifted by one
                id = (((source[i + 1] & 0x1f) << 8) + (source[i] & 0xff)) << 1;
                // Bytes 0x10 and 0x21 give transform 1 and id 0x110 = 272; the remapped id is
                // doubled to address its width and height pair in frameSizes.
                index = remap(MenuScreen.partVariants, id >> 1) << 1; //mapped id
                px = py = 0;
                // At scale 128 a 40 pixel wide part draws 20 wide.
                pw = (scale != 256) ? ((frames.frameSizes[ index] * scale) >> 8) : (frames.frameSizes[ index] & 0xff);
                ph = (scale != 256) ? ((frames.frameSizes[ index + 1] * scale) >> 8) : (frames.frameSizes[ index + 1] & 0xff);
                // Doubled again so index >> 2 at the draw call yields the remapped id as a frame
                // number.
                index = index << 1;
            } // drawing original sprite 
            else {
                // 13-bit part id, pre-shifted by two
                id = (((source[i + 1] & 0x1f) << 8) + (source[i] & 0xff)) << 2;
                // Four rectangle values per part, so the remapped id is multiplied by 4.
                index = remap(MenuScreen.partVariants, id >> 2) << 2;
                px = partRects[index];
                py = partRects[index + 1];
                pw = ((scale != 256) ? ((partRects[index + 2] * scale) >> 8) : (partRects[index + 2]));
                ph = ((scale != 256) ? ((partRects[index + 3] * scale) >> 8) : (partRects[index + 3]));
            }

            int bx, by; // render x,y
            // Unrotated parts move by the offset, or by its negative with the mirror bit toggled;
            // a mirrored part then extends left of its anchor. At x 100 with offset 10 and width
            // 20, a flip gives bx 90, transform 2 and then bx 70.
            if (trans < 4) {
                if (!flipHorizontal) {
                    bx = x + ((scale != 256) ? ((offsets[i] * scale) >> 8) : (offsets[i]));
                } else {
                    bx = x - ((scale != 256) ? ((offsets[i] * scale) >> 8) : (offsets[i]));
                    trans ^= 2;
                }
                if (!flipVertical) {
                    by = y + ((scale != 256) ? ((offsets[i + 1] * scale) >> 8) : (offsets[i + 1]));
                } else {
                    by = y - ((scale != 256) ? ((offsets[i + 1] * scale) >> 8) : (offsets[i + 1]));
                    trans ^= 1;
                }
                if ((trans & 2) != 0) {
                    bx -= pw;
                }
                if ((trans & 1) != 0) {
                    by -= ph;
                }
            } else {
                // Rotated parts are ph wide and pw tall on screen, so the shifts below use the
                // swapped sizes.
                if (scale != 256) {
                    by = y + ((offsets[i + 1] * scale) >> 8);
                } else {
                    by = y + (!flipVertical ? offsets[i + 1] : -offsets[i + 1]);
                }

                if (flipHorizontal) {
                    if (scale != 256) {
                        bx = x - ((offsets[i] * scale) >> 8);
                    } else {
                        if (trans == 4) {
                            flipCount++;
                        }
                        if (trans == 6) {
                            flipCount++;
                        }
                        if (trans == 7) {
                            flipCount++;
                        }
                        if (trans == 5) {
                            flipCount++;
                        }
                        bx = x - offsets[i];
                    }
                    // Flipping a rotated part exchanges transforms 4 and 5, and 6 and 7.
                    if (trans == 4) {
                        trans = 5;
                    } else if (trans == 5) {
                        trans = 4;
                    } else if (trans == 6) {
                        trans = 7;
                    } else if (trans == 7) {
                        trans = 6;
                    }
                } else {
                    if (scale != 256) {
                        bx = x + ((offsets[i] * scale) >> 8);
                    } else {
                        bx = x + offsets[i];
                    }
                }

                // Depending on the resulting transform, bx moves left by the on-screen width ph or
                // by moves up by the on-screen height pw, with other choices when flipVertical is
                // set.
                if (trans == 4) {
                    if (flipVertical) {
                        by -= pw;
                        trans = 6;
                    }
                } else if (trans == 5) {
                    bx -= ph;
                    if (flipVertical) {
                        by -= pw;
                        trans = 7;
                    }
                } else if (trans == 6) {
                    by -= pw;
                } else if (trans == 7) {
                    bx -= ph;
                    if (flipVertical) {
                        trans = 5;
                    } else {
                        by -= pw;
                    }
                }
            }

            int clipLeft, clipTop, clipRight, clipBottom; // clip left,top,right,bottom
            // The clip uses the on-screen size, so rotated parts swap width and height.
            if (trans < 4) {
                clipLeft = bx;
                clipTop = by;
                clipRight = bx + pw;
                clipBottom = by + ph;
            } else {
                clipLeft = bx;
                clipTop = by;
                clipRight = bx + ph;
                clipBottom = by + pw;
            }

            /*
             * Clip physical screen area
             */

            if (clipRight > 240) {
                // Hard-coded 240 by 320 screen bounds.
                clipRight = 240;
            }
            if (clipBottom > 320) {
                clipBottom = 320;
            }

            if (clipLeft < 0) {
                clipLeft = 0;
            }
            if (clipTop < 0) {
                clipTop = 0;
            }

            // A part wholly off screen fails this test after clamping: at bx 250 clipLeft stays
            // 250 while clipRight drops to 240.
            if (clipLeft <= 240 && // clip left
                    clipRight >= 0 && // clip right
                    clipTop <= 320 && // clip top
                    clipBottom >= 0) { // clip bottom
                g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);

                // Render sprite part
                if (frames != null) {
                    // -1 keeps the animation's palette; FrameAnimation.setPalette would read -1 as
                    // 70 percent alpha, while other negative ids are passed on and do select
                    // alpha.
                    if (paletteID != -1) {
                        frames.setPalette(paletteID);
                    }
                    frames.drawFrame(g, index >> 2, bx, by, trans, Graphics.LEFT | Graphics.TOP);

                } //sprite with default render image
                else {
                    //1 drawImage
                    if (trans == 0) //and no mirror 
                    {
                        // The whole image is drawn shifted by the part's origin, and the clip
                        // leaves only the part visible.
                        g.drawImage(image, bx - px, by - py,
                                Graphics.LEFT | Graphics.TOP);
                    } // 2 drawRegion + trans Mirror
                    else {
                        // Transformed parts need drawRegion, which takes the source rectangle and
                        // the transform.
                        g.drawRegion(image, px, py, pw, ph, trans, bx, by,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
            }

            i += 2;
        }
    }// EOF draw Frame

    /*--------------------------------------------------------------------------*/
    /**
     * Maps a part id to its replacement chosen by the variants table.
     */
    private int remap(int[] variants, int id) {
        // Only sheets 0 and 1 remap. A null or empty variants table leaves the id as it is.
        if (variants == null || variants.length == 0 || sheetId != 1
                && sheetId != 0) {
            return id;
        }
        // Entries are checked in order and the first matching range returns; sheet 1 reads entries
        // 0 and 1, sheet 0 entries 0 to 2, and later entries change nothing.
        for (int j = 0; j < variants.length; j++) {

            if (sheetId == 1) {
                switch (j) {
                    case 0:
                        if (id >= GameConstants.groupB[0] && id < GameConstants.groupB[0] + 4) {
                            id -= GameConstants.groupB[0];
                            // An id inside the group's base range moves by the same distance from
                            // the group start that variants[j] selects. With base 10, id 12 and a
                            // group start of 30, the result is 32.
                            return id + GameConstants.groupB[variants[j]];
                        }
                        break;
                    case 1:
                        // Five ids starting at groupA[0] are remapped by variants[1].
                        if (id >= GameConstants.groupA[0] && id < GameConstants.groupA[0] + 5) {
                            id -= GameConstants.groupA[0];
                            return id + GameConstants.groupA[variants[j]];
                        }
                        break;
                }
            } else {
                switch (j) {
                    case 0:
                        if (id >= GameConstants.groupD[0] && id < GameConstants.groupD[0] + 4) {
                            id -= GameConstants.groupD[0];
                            return id + GameConstants.groupD[variants[j]];
                        }
                        break;
                    case 1:
                        // Three ids starting at groupC[0] are remapped by variants[1].
                        if (id >= GameConstants.groupC[0] && id < GameConstants.groupC[0] + 3) {
                            id -= GameConstants.groupC[0];
                            return id + GameConstants.groupC[variants[j]];
                        }
                        break;
                    case 2:
                        // When variants has a third entry, sheet 0 switches its source to the
                        // first shared animation or image, which stays in effect for later draws;
                        // the id is left unchanged.
                        if (frames != null) {
                            this.frames = MainGameCanvas.animations[0];
                        } else {
                            this.image = MainGameCanvas.images[0];
                        }
                        break;
                }
            }
        }
        return id;
    }// EOF remap
}

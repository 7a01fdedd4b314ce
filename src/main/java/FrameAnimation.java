/*
 * Decodes palette-indexed frame data read from a stream into RGB Images and draws them, keeping
 * the Images in a static cache split into six slots. The constructor parses flags, palettes, index
 * data and per-frame offsets; setPalette picks the palette and optional alpha that decodeFrame
 * applies; drawFrame decodes on a cache miss and then draws the cached Image. Every animation
 * sharing a slot calls selectCacheSlot to reserve its range before initCache sizes that slot's
 * arrays, or drawFrame indexes past them. Each slot evicts through a ring of stored keys, and
 * clearCache empties it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation {

    /**
     * Start of the current palette's block of cache indices: frameCount times the palette id's low
     * four bits, so with 20 frames palette 2 starts at 40.
     */
    private int paletteOffset;

    /**
     * Scratch pixel buffer shared by every instance; a decoded frame in it stays valid only until
     * the next decodeFrame call.
     */
    private static int[] tempBuffer = new int[10000];

    // 8Bpp
    private byte[] byteIndices;
    // 16Bpp
    private short[] shortIndices;

    /**
     * Two unsigned bytes per frame, width then height, read only when flag 0x00080000 is set;
     * SpriteSheet also reads it for part sizes.
     */
    byte[] frameSizes;

    private int cacheSlot;
    /**
     * First cache index of this animation within its slot, taken from cacheBases by
     * selectCacheSlot.
     */
    private int cacheBase;
    private int[][] palettes;
    private int[] frameOffsets;
    /**
     * Bit 0x0400 means fixed-size frames with one byte index per pixel, 0x00080000 that a frame
     * size table follows, and 0x200000 that frame lengths are shorts rather than bytes.
     */
    private int flags;

    private int frameWidth;
    private int frameHeight;
    private int frameCount;

    private int pixelCount;
    /**
     * Low bits of each run-length entry that hold the palette index; the bits above hold the run
     * length minus one.
     */
    private int indexBits;
    private int indexMask;
    /**
     * Static, so they hold the size of whichever frame drawFrame was last called for, on any
     * instance.
     */
    private static int drawWidth;
    private static int drawHeight;

    private int currentPalette = -1;
    /**
     * A percentage when set; it lasts one drawFrame call, which resets it to -1 at the end.
     */
    private int alpha = -1;
    private int pendingFrame = -1;

    private static int loadCount;

    /** real image cache */
    private static Image[][] imageCache = new Image[6][];
    /**
     * Per slot, a ring recording which cache index each position holds, -1 when the position is
     * empty.
     */
    private static short[][] cacheKeys = new short[6][];
    /**
     * Next free cache index per slot, which is also the total reserved by selectCacheSlot and the
     * length initCache gives the Image array.
     */
    private static int[] cacheBases = new int[6];
    private static int[] cacheSizes = new int[6];
    /**
     * Ring position evicted next in each slot; it counts down and wraps to the top.
     */
    private static int[] cacheHeads = new int[6];

    /*-------------------------------------------------------------------------------*/
    public FrameAnimation(DataInputStream in) {
        // readHeader catches its own exceptions, so a short stream leaves fields partly filled
        // instead of throwing.
        readHeader(in);
    }

    /*-------------------------------------------------------------------------------*/
    /**
     * Draws a frame, decoding it into the image cache first if needed.
     */
    public final void drawFrame(Graphics gr, int frameIndex, int x, int y, int transform, int anchor) {
        if ((flags & 0x0400) != 0) {

            drawWidth = frameWidth;
            drawHeight = frameHeight;
        } else {
            // Frame 3, for example, reads its width from byte 6 and its height from byte 7.
            drawWidth = (frameSizes[frameIndex << 1]) & 0xff;
            drawHeight = (frameSizes[(frameIndex << 1) + 1]) & 0xff;
        }

        int index = frameIndex + paletteOffset;
        // Cache index is frame plus palette block plus the animation's base: base 100, 20 frames,
        // palette 1 and frame 3 give 123.
        index += cacheBase;

        if (imageCache[cacheSlot][index] == null) {
            new StringBuffer().append(" modules :  ").append(frameCount).append(", frame id ").append(frameIndex).toString();

            int[] data = null;
            while (true) {
                // Only a normal draw claims a ring position; with alpha set the decoded Image is
                // stored without one.
                if (alpha == -1 && pendingFrame == -1) {
                    // evict the oldest cached image to reuse its slot
                    loadCount++;
                    int ringPos = cacheHeads[cacheSlot];
                    short oldKey;
                    // A non-negative key means the position was in use, so its Image is released
                    // before the position is reused.
                    if ((oldKey = cacheKeys[cacheSlot][ringPos]) >= 0) {
                        imageCache[cacheSlot][oldKey] = null;
                    }
                    cacheKeys[cacheSlot][ringPos] = (short) index;
                    // next item !!!
                    if (--cacheHeads[cacheSlot] < 0) {
                        // With a ring of 8 the head runs 7, 6, ... 0 and then back to 7.
                        cacheHeads[cacheSlot] = cacheSizes[cacheSlot] - 1;
                    }
                }
                // Image creation can fail, for example on low memory. The loop retries with the
                // data already decoded, and evicts again each time when no alpha is set.
                // A frame that cannot be decoded is not retried.
                try {
                    if (data == null) {
                        // Decoding happens once; later passes of the loop only retry creating the
                        // Image from the same pixels.
                        data = decodeFrame(frameIndex, drawWidth * drawHeight);
                    }

                    // processAlpha is true so the palette's alpha channel reaches the Image.
                    imageCache[cacheSlot][index] = Image.createRGBImage(data, drawWidth, drawHeight, true);
                    break;
                } catch (Throwable t) {
                    new StringBuffer().append("Create module Exception ! animation: .  modules :  ").append(frameCount).append(", frame id: ").append(frameIndex).append(", size: ").append(drawWidth * drawHeight).toString();
                    if (data == null) {
                        break;
                    }
                }
            }
        }

        // A null Graphics only fills the cache, which prerenderFrames uses for pre-rendering.
        if (gr != null // HEADLESS MODE
                && imageCache[cacheSlot][index] != null
                && alpha == -1
                && pendingFrame == -1)
        {
            // The whole decoded frame is drawn as a region so the transform and anchor apply to
            // it.
            gr.drawRegion(imageCache[cacheSlot][index], 0, 0, drawWidth, drawHeight, transform, x, y, anchor);
        }

        // reset alpha to allow new frames
        alpha = -1;
        pendingFrame = -1;
    }// END draw

    /*-------------------------------------------------------------------------------*/
    private void readHeader(DataInputStream in) {

        try {
            this.flags = MainGameCanvas.readInt(in);

            try {
                // Fixed-size files give width, height and frame count here; other files give only
                // the index bit count.
                if ((this.flags & 0x0400) != 0) {
                    this.frameWidth = MainGameCanvas.readSignedByte(in) & 0XFF;
                    this.frameHeight = MainGameCanvas.readSignedByte(in) & 0xff;
                    this.frameCount = MainGameCanvas.readSignedShort(in);
                } else {
                    this.indexBits = MainGameCanvas.readSignedByte(in) & 0xff;
                }
                this.pixelCount = MainGameCanvas.readInt(in);

                // read ALL palettes
                byte paletteCount = MainGameCanvas.readSignedByte(in);
                int paletteSize;
                // More than 255 colours selects 16-bit index entries; the mask keeps the low
                // indexBits bits, e.g. 5 bits with 32 colours gives 0xff >> 3 = 0x1f.
                if ((paletteSize = MainGameCanvas.readSignedShort(in) & 0xffff) > 255)
                {
                    indexMask = 0xffff >> (16 - indexBits);
                } else {
                    indexMask = 0xff >> (8 - indexBits);
                }

                this.palettes = new int[paletteCount][];
                for (int i = 0; i < paletteCount; i++) {
                    palettes[i] = new int[paletteSize];
                    for (int j = 0; j < paletteSize; j++) {
                        // 4-bit ARGB expanded to 8-bit ARGB
                        int argb = MainGameCanvas.readSignedShort(in) & 0xffff;

                        // Each 4-bit channel is multiplied by 0x11 to fill 8 bits: 0x8F40 becomes
                        // 0x88FF4400.
                        palettes[i][j] = (((argb & 0x0f00) >>> 8) * 0x11 << 16) & 0x00ff0000
                                | (((argb & 0x00f0) >>> 4) * 0x11 << 8) & 0x0000ff00
                                | (((argb & 0x000f)) * 0x11)
                                | (((argb & 0xf000) >>> 12) * 0x11 << 24) & 0xff000000;
                    }

                }

                // The same size test chooses the index array here and in decodeFrame, so the two
                // stay consistent.
                if (paletteSize > 255) {
                    this.shortIndices = new short[this.pixelCount];
                    for (int i = 0; i < this.pixelCount; i++) {
                        this.shortIndices[i] = in.readShort();
                    }
                } else {
                    this.byteIndices = new byte[this.pixelCount];
                    MainGameCanvas.readBytes(in, this.byteIndices, 0, byteIndices.length);
                }
            } catch (Exception ex) {
            }

            // Reached even when the inner catch stopped palette or index reading, so the frame
            // table below is still attempted.
            System.gc();

            if ((this.flags & 0x00080000) != 0) {
                // A frame count read here replaces any count from the fixed-size header.
                this.frameCount = MainGameCanvas.readSignedShort(in);
                this.frameSizes = new byte[this.frameCount << 1];
                MainGameCanvas.readBytes(in, frameSizes, 0, this.frameSizes.length);
            }
            // frame offsets into the index data
            this.frameOffsets = new int[this.frameCount];
            int offset = 0;
            for (int i = 0; i < this.frameCount; i++) {
                // Offsets accumulate frame lengths: lengths 5 and 3 give offsets 0, 5 and 8.
                this.frameOffsets[i] = offset;

                if ((flags & 0x0400) != 0) // fixed-size frames
                {
                    offset += this.frameWidth * this.frameHeight;
                } // byte-sized lengths
                else if (0 == (flags & 0x200000)) {
                    offset += (MainGameCanvas.readSignedByte(in) & 0xff);
                } // short-sized lengths
                else {
                    offset += (MainGameCanvas.readSignedShort(in) & 0xffff);
                }
            }

            // Selects palette 0 so currentPalette is valid before the first decode.
            setPalette(0);
        } catch (Exception ex) {
        }
        System.gc();
    }

    /*-------------------------------------------------------------------------------*/
    private int[] decodeFrame(int frameIndex, int length) {

        int[] buf;
        // Larger frames get their own array; smaller ones reuse tempBuffer, whose entries past
        // length are left untouched.
        if (length > tempBuffer.length) {
            buf = new int[length];
            new StringBuffer().append("size > TEMP_BUFFER_SIZE(10000) : ").append(length).toString();
        } else {
            buf = tempBuffer;
        }

        // Determine alphas
        int[] palette;
        // With alpha set, a copy of the palette is scaled so the stored palette stays unchanged:
        // alpha 255 at 70 percent becomes 178.
        if (alpha != -1) {
            palette = new int[palettes[currentPalette].length];
            for (int j = 0; j < palette.length; j++) {
                palette[j] = palettes[currentPalette][j];
            }
            for (int j = 0; j < palette.length; j++) {
                if ((palette[j] & 0xff000000) != 0) {
                    int orgAlpha = palette[j] >>> 24;
                    int finalAlpha = (orgAlpha * alpha) / 100;
                    palette[j] &= 0x00ffffff;
                    palette[j] |= finalAlpha << 24;
                }
            }
        } else {
            palette = palettes[currentPalette];
        }

        int idx = 0;

        int rleIndex = frameOffsets[frameIndex];
        // Fixed-size frames read one full byte per pixel; both counters start one below so the
        // pre-increments begin at the frame offset.
        if ((flags & 0x0400) != 0) {
            // one index per pixel
            idx--;
            rleIndex--;
            while (++idx < length) {
                buf[idx] = palette[byteIndices[++rleIndex] & 0xff];
            }

        } else {
            // run-length encoded: high bits are the run length, low bits the palette index
            while (idx < length) {
                int runLength;
                int pixel;

                if (palette.length > 255) {

                    runLength = ((shortIndices[rleIndex] & 0xffff) >> indexBits) + 1;
                    pixel = palette[shortIndices[rleIndex++] & indexMask];
                } else {
                    // With indexBits 5 the byte 0x65 is a run of (3 + 1) = 4 pixels of palette
                    // entry 5.
                    runLength = ((byteIndices[rleIndex] & 0xff) >> indexBits) + 1;
                    pixel = palette[byteIndices[rleIndex++] & indexMask];
                }

                while (--runLength >= 0) {
                    buf[idx++] = pixel;
                }
            }
        }
        return buf;
    }

    /*-------------------------------------------------------------------------------*/
    public final boolean setPalette(int id) {
        // -1 and -2 draw at 70 and 50 percent alpha using palette 2, or the last palette when
        // fewer exist.
        // Once the palettes are released, the current one is kept.
        if (id < 0) {
            // negative ids select a translucent variant
            if (id == -1) {
                alpha = 70;
            } else if (id == -2) {
                alpha = 50;
            }
            // Without palettes the current one is kept; otherwise palette 2 is used, or the last
            // one when there are two or fewer, so two palettes give 1.
            id = palettes == null ? currentPalette : 2 >= palettes.length ? palettes.length - 1 : 2;
        }
        // Only the low four bits are checked against the palette count, and true is returned only
        // when the palette actually changes; the alpha set above stays set either way.
        if (currentPalette != id && (palettes == null || (id & 0x0f) < palettes.length)) {
            currentPalette = id;
            paletteOffset = frameCount * (currentPalette & 0x0f);
            return true;
        }
        return false;
    }

    /*-------------------------------------------------------------------------------*/
    public static void clearCache(int slot, boolean freeArrays) {
        // Images and keys are cleared so the next evictions find empty positions, and the head
        // returns to the top of the ring.
        if (imageCache[slot] != null) {
            for (int i = 0; i < imageCache[slot].length; i++) {
                imageCache[slot][i] = null;
            }
        }

        if (cacheKeys[slot] != null) {
            for (int i = 0; i < cacheKeys[slot].length; i++) {
                cacheKeys[slot][i] = -1;
            }
        }

        cacheHeads[slot] = cacheSizes[slot] - 1;
        // Zeroing base and size means every animation using the slot has to reserve its range
        // again through selectCacheSlot.
        if (freeArrays) {
            imageCache[slot] = null;
            cacheKeys[slot] = null;
            cacheBases[slot] = 0;
            cacheSizes[slot] = 0;
        }

    }

    /*-------------------------------------------------------------------------------*/
    public static void initCache(int slot, int size) {
        // A positive size replaces the ring length; otherwise the length is the total that
        // selectCacheSlot calls added up.
        if (size > 0) {
            cacheSizes[slot] = size;
        }
        cacheKeys[slot] = new short[cacheSizes[slot]];
        // Sized to all reserved indices: 3 palettes of 10 frames plus 1 of 5 give bases 0 and 30
        // and 35 entries.
        imageCache[slot] = new Image[cacheBases[slot]];
        clearCache(slot, false);
    }

    /*-------------------------------------------------------------------------------*/
    public final void selectCacheSlot(int id) {
        cacheSlot = id;
        cacheBase = cacheBases[cacheSlot];
        // Each call reserves another range of palettes times frames, so it is meant to run once
        // per animation per slot, and needs palettes present.
        cacheBases[cacheSlot] += palettes.length * frameCount;
        cacheSizes[cacheSlot] += palettes.length * frameCount;
    }

    /*-------------------------------------------------------------------------------*/

    /*-------------------------------------------------------------------------------*/
    /** Pre-renders frames into the cache, optionally dropping the source data. */
    public final void prerenderFrames(boolean dropSource, int paletteIndex) {
        int target = 0;
        int palette = 0;
        int i = 0;

        for (palette = 0; palette < palettes.length; palette++) {
            // With target 0 only palette 0 meets the condition, so only its frames are rendered.
            if (target < 0 || palette == target)
            {
                setPalette(palette);
                for (i = 0; i < frameCount; i++) {
                    // A null Graphics makes drawFrame only decode and cache.
                    drawFrame(null, i, 0, 0, 0, 0);
                }
            }
        }
        // After dropping, a cache miss in drawFrame fails while decoding and is abandoned, so only
        // cached frames still draw.
        if (dropSource) {
            byteIndices = null;
            shortIndices = null;
            palettes = null;
            frameOffsets = null;
        }
    }
} // END CLASS

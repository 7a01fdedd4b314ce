import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LevelData {
    int index = -1;
    int kind;
    /** Collision value of the map tiles where EventCheck kinds 0 and 3 find the hero. */
    int regionId;
    int[] values;
    Requirement[] slots;
    short[] tiles;
    boolean dirty;
    static LevelData[] stages;
    static int[] registers;

    /**
     * Reads one byte per slot in slot order, so slots must already match the length written by
     * save. For slots with flagA, a stored 2 becomes 1, and kind 2 becomes 1.
     */
    public final void load(DataInputStream input) throws IOException {
        kind = input.readByte();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].flagA) {
                slots[i].index = MainGameCanvas.readSignedByte(input);
                if (slots[i].index == 2) {
                    slots[i].index = 1;
                }
                if (kind == 2) {
                    kind = 1;
                }
            } else {
                slots[i].index = MainGameCanvas.readSignedByte(input);
            }
        }
    }

    /**
     * Each slot index is stored as 1, 2 or 0; any other index is written as 0, so it does not
     * survive a round trip.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeByte(kind);
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].index == 1) {
                out.writeByte(1);
            } else if (slots[i].index == 2) {
                out.writeByte(2);
            } else {
                out.writeByte(0);
            }
        }
    }

    /**
     * Negative indices give -1; an index past the end throws.
     */
    public final int getValue(int i) {
        if (i >= 0) {
            return values[i];
        }
        return -1;
    }
}

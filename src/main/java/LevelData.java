import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LevelData {
    int activeSlot = -1;
    int stageState;
    /** Collision value of the map tiles where EventCheck kinds 0 and 3 find the hero. */
    int regionId;
    int[] actorIds;
    Requirement[] requirements;
    short[] stageRect;
    boolean alwaysActive;
    static LevelData[] stages;
    static int[] registers;

    /**
     * Reads one byte per requirement in order, so requirements must already match the length written by
     * save. For requirements with rerunAfterLoad, a stored 2 becomes 1, and stageState 2 becomes 1.
     */
    public final void load(DataInputStream input) throws IOException {
        stageState = input.readByte();
        for (int i = 0; i < requirements.length; i++) {
            if (requirements[i].rerunAfterLoad) {
                requirements[i].runState = MainGameCanvas.readSignedByte(input);
                if (requirements[i].runState == 2) {
                    requirements[i].runState = 1;
                }
                if (stageState == 2) {
                    stageState = 1;
                }
            } else {
                requirements[i].runState = MainGameCanvas.readSignedByte(input);
            }
        }
    }

    /**
     * Each slot runState is stored as 1, 2 or 0; any other runState is written as 0, so it does not
     * survive a round trip.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeByte(stageState);
        for (int i = 0; i < requirements.length; i++) {
            if (requirements[i].runState == 1) {
                out.writeByte(1);
            } else if (requirements[i].runState == 2) {
                out.writeByte(2);
            } else {
                out.writeByte(0);
            }
        }
    }

    /**
     * Negative indices give -1; an index past the end throws.
     */
    public final int getActorId(int i) {
        if (i >= 0) {
            return actorIds[i];
        }
        return -1;
    }
}

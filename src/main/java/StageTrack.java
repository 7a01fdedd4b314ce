import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StageTrack implements GameConstants {

	private Condition[] conditions;
	private int id, kind;
	int state, slotIndex, nameTextIndex, tickIndex;
	public static boolean enabled;

	/**
	 * Stores the new state unconditionally; the result only reports whether it is 2, so callers
	 * can tell the state-2 case apart.
	 */
	public final boolean applyState(int state) {
		this.state = state;
		if (this.state == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Layout is id and kind as one byte each, state and slotIndex as shorts, then one int per
	 * condition; load reads the same order and must stay in step with it.
	 */
	public final void save(DataOutputStream dos) throws IOException {
		dos.writeByte(this.id);
		dos.writeByte(this.kind);
		dos.writeShort(this.state);
		dos.writeShort(this.slotIndex);
		for (int i = 0; i < this.conditions.length; i++) {
			dos.writeInt(this.conditions[i].progress);
		}
	}

	/**
	 * Header fields are read first because init rebuilds the condition array from id, and the
	 * progress ints can only be stored once that array exists.
	 */
	public final void load(DataInputStream dis) throws IOException {
		this.id = MainGameCanvas.readSignedByte(dis);
		this.kind = MainGameCanvas.readSignedByte(dis);
		this.state = MainGameCanvas.readSignedShort(dis);
		this.slotIndex = MainGameCanvas.readSignedShort(dis);
		// init resets progress and start values, so the saved progress values must be applied after
		// this call, not before.
		init(this.id, this.kind, this.state, this.slotIndex);
		for (int i = 0; i < this.conditions.length; i++) {
			this.conditions[i].progress = dis.readInt();
		}
	}

	public final void init(int id, int kind, int state, int slot) {
		this.id = id;
		this.kind = kind;
		this.slotIndex = slot;
		this.state = state;
		// Both indices pack two slots per id, for example id 3 gives nameTextIndex 6 and tickIndex 7.
		this.tickIndex = 1 + (id << 1);
		this.nameTextIndex = 0 + (this.id << 1);
		try {
			int pos = 0;
			// Row layout is a count followed by four ints per condition in the order flags, scene
			// filter, target, limit; pos starts at 1 to skip the count.
			int[] row = GameConstants.questRules[id];
			pos++;
			this.conditions = new Condition[row[0]];
			for (int i = 0; i < this.conditions.length; i++) {
				this.conditions[i] = new Condition(this);
				Condition entry = this.conditions[i];
				entry.flags = row[pos++];
				entry.sceneFilter = row[pos++];
				entry.target = row[pos++];
				entry.limit = row[pos++];
				// Only the lowest set flag bit among 1 to 64 is honoured, here and in update and
				// checkComplete.
				if ((entry.flags & 1) != 0) {
					entry.progress = 0;
				} else if ((entry.flags & 2) != 0) {
				} else if ((entry.flags & 4) != 0) {
				} else if ((entry.flags & 8) != 0) {
					entry.startValue = System.currentTimeMillis();
				} else if ((entry.flags & 16) != 0) {
					entry.startValue = System.currentTimeMillis();
				} else if ((entry.flags & 32) != 0) {
				} else if ((entry.flags & 64) != 0) {
					entry.startValue = Actor.playerLevel;
				}
			}
			// A questStates entry still at 0 is moved to 1 the first time a track for it is set up; later
			// calls leave the slot unchanged.
			if (MainGameCanvas.questStates[this.slotIndex] == 0) {
				MainGameCanvas.questStates[this.slotIndex] = 1;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The argument is ignored; only the first condition is read, and 0 is returned when there are
	 * none.
	 */
	public final int getFirstProgress(int i) {
		if (0 < this.conditions.length) {
			return this.conditions[0].progress;
		}
		return 0;
	}

	public final int getFirstLimit(int i) {
		if (0 < this.conditions.length) {
			return this.conditions[0].limit;
		}
		return 0;
	}

	public final int getFirstCategory(int i) {
		if (0 < this.conditions.length) {
			if ((this.conditions[0].flags & 1) != 0) {
				return 1;
			}
			if ((this.conditions[0].flags & 32) != 0) {
				return 32;
			}
		}
		return 0;
	}

	/**
	 * eventMode bit 1 routes counting conditions (flag 1) to the increment branch; all other
	 * conditions take their type-specific update.
	 */
	public final void update(int eventMode, int eventValue) {
		for (int i = 0; i < this.conditions.length; i++) {
			Condition cond = this.conditions[i];
			if ((cond.flags & 1) == 0 || (eventMode & 1) == 0) {
				if ((cond.flags & 6) != 0) {
					if ((cond.sceneFilter == -1 || cond.sceneFilter == MenuScreen.currentScene) && cond.target == eventValue) {
						cond.progress = eventValue;
					}
				} else if ((cond.flags & 8) != 0) {
					// Accumulates elapsed milliseconds since the last update, then restarts the
					// interval.
					cond.progress = (int) (cond.progress + (System.currentTimeMillis() - cond.startValue));
					cond.startValue = System.currentTimeMillis();
				} else if ((cond.flags & 16) != 0) {
					if (eventValue == cond.target) {
						cond.progress = eventValue;
					}
				} else if ((cond.flags & 32) != 0) {
					if (eventValue == cond.target) {
						cond.progress = MainGameCanvas.getItemCount(cond.target);
					}
				} else if ((cond.flags & 64) != 0) {
					cond.progress = Actor.playerLevel;
				}
			} else if ((cond.target == eventValue || cond.target == -1) && (cond.sceneFilter == -1 || cond.sceneFilter == MenuScreen.currentScene)) {
				// Counts one matching event and clamps at limit, so a limit of 5 stops progress at
				// 5.
				cond.progress++;
				if (cond.progress >= cond.limit) {
					cond.progress = cond.limit;
				}
			}
		}
	}

	/**
	 * Only a track in state 1 is checked; when every condition is met, state becomes 4 and is
	 * mirrored into questStates[slotIndex].
	 */
	public final void checkComplete() {
		boolean allMet = true;
		if (this.state == 1) {
			for (int j = 0; j < this.conditions.length; j++) {
				Condition cond = this.conditions[j];
				boolean met = false;
				if ((cond.flags & 1) != 0) {
					if (cond.progress >= cond.limit) {
						met = true;
					}
				} else if ((cond.flags & 2) != 0) {
					if (cond.progress == cond.target) {
						met = true;
					}
				} else if ((cond.flags & 4) != 0) {
					if (cond.progress == cond.target) {
						met = true;
					}
				} else if ((cond.flags & 8) == 0) {
					if ((cond.flags & 16) != 0) {
						if (System.currentTimeMillis() - cond.startValue > cond.limit * 1000) {
							met = true;
						}
					} else if ((cond.flags & 32) != 0) {
						if (MainGameCanvas.getItemCount(cond.target) >= cond.limit) {
							met = true;
						}
					} else if ((cond.flags & 64) != 0 && cond.progress > cond.startValue) {
						met = true;
					}
				} else if (cond.progress / 1000 < cond.limit) {
					met = true;
				}
				if (!met) {
					allMet = false;
				}
			}
			if (allMet) {
				this.state = 4;
				MainGameCanvas.questStates[this.slotIndex] = this.state;
			}
		}
	}
}

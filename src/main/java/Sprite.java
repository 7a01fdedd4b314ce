/*
 * Manages a fixed pool of 500 reusable sprites for short-lived effects. The spawn method takes the
 * first free slot, appends it to a doubly linked active list, and sets it up by its flag bits as a
 * floating number, the single special banner, a sheet animation or a field of particles. Each
 * tick, updateAll walks the active list: it moves number sprites, ages every sprite and releases
 * finished ones. The drawAll method sorts the active list by drawOrder and draws it. initPool must
 * run before any other call, because it creates the sprites that resetPool and spawn only reuse.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite implements GameConstants {
	private static Sprite[] pool = new Sprite[500];
	/**
	 * nextActive and prevActive link the active sprites from head to tail; used
	 * marks a slot 1 when active and -1 when free.
	 */
	private static short[] nextActive;
	private static short[] prevActive;
	private static int head;
	private static short[] used;
	private static int tail;
	private static short count;
	/**
	 * This is the sprite spawned with flag 1024. Later 1024 spawns reuse it while activeCount is
	 * nonzero.
	 */
	private static Sprite pendingSpecial;
	private static int lastCount;
	private static int specialTimer;
	/**
	 * Each particle takes seven ints: its kind from 0 to 3, x and y shifted left by 8, and the
	 * four values from that kind's row of particleTable. The 350 ints hold 50 particles.
	 */
	private static int[] particles;
	private static int[] particleTable;
	/**
	 * Per-slot links of the draw-order list, which drawAll rebuilds on each call.
	 */
	private static int[] sortedNext;
	public static int keepFlag;
	public static int manualDrawFlag;
	int poolIndex, x, y;
	private SpriteSheet animSheet;
	private int velX;
	private int velY;
	private int accelX;
	private int accelY;
	private int motionRow;
	private int flags;
	private int duration;
	private int age;
	private boolean finished, mirrored;
	private int frameTick, frameDuration, frameIndex, frameStep, drawOrder, animId;
	static int activeCount;
	private int typeId, extra;
	static {
		particles = new int[350];
		particleTable = new int[]{2560, 2048, 0, 0, 1536, 1536, 0, 0, 1280, 768, 0, 0, 1024, 512, 0, 0};
		sortedNext = new int[500];
		// Bit 4096 keeps a finished animation alive, and bit 8192 keeps a sprite out of drawAll's
		// pass 1.
		keepFlag = 4096;
		manualDrawFlag = 8192;
	}

	/**
	 * Creates all 500 sprites and marks every slot free, so the active list starts empty with head
	 * at -1.
	 */
	public static void initPool() {
		nextActive = new short[500];
		prevActive = new short[500];
		tail = 0;
		head = -1;
		count = (short) tail;
		used = new short[500];
		for (int i = 0; i < 500; i++) {
			pool[i] = new Sprite();
		}
		for (int slot = 0; slot < 500; slot++) {
			pool[slot].poolIndex = slot;
			used[slot] = -1;
			nextActive[slot] = (short) (slot + 1);
			prevActive[slot] = (short) (slot - 1);
		}
	}

	/**
	 * Works like initPool but keeps the existing sprites, clearing each one with reset and
	 * dropping the special sprite and its count.
	 */
	public static void resetPool() {
		pendingSpecial = null;
		activeCount = 0;
		nextActive = new short[500];
		prevActive = new short[500];
		tail = 0;
		head = -1;
		count = (short) tail;
		used = new short[500];
		for (int i = 0; i < 500; i++) {
			pool[i].reset();
			pool[i].poolIndex = i;
			used[i] = -1;
			nextActive[i] = (short) (i + 1);
			prevActive[i] = (short) (i - 1);
		}
	}

	/**
	 * Unlinks an active slot and repairs head or tail when the slot sits at an end, then marks the
	 * slot free and resets its sprite. For example, releasing 5 from the list 2, 5, 7 links 2
	 * forward to 7 and 7 back to 2.
	 */
	public static void release(int slot) {
		used[slot] = -1;
		if (slot != head) {
			nextActive[prevActive[slot]] = nextActive[slot];
		} else {
			head = nextActive[slot];
			if (nextActive[slot] != -1) {
				prevActive[nextActive[slot]] = -1;
			}
		}
		if (nextActive[slot] != -1) {
			prevActive[nextActive[slot]] = prevActive[slot];
		} else {
			if (prevActive[slot] != -1) {
				nextActive[prevActive[slot]] = -1;
			}
			tail = prevActive[slot];
		}
		count = (short) (count - 1);
		pool[slot].reset();
	}

	public static Sprite spawn(int typeId, int animId, int x, int y, int dummy, boolean mirrored, int flags, int duration) {
		Sprite sprite;
		try {
			int roll;
			int idx;
			// A 1024 spawn made while a special is live only retypes the special and restarts its
			// age, without taking a new slot.
			if ((flags & 1024) != 0 && activeCount != 0 && pendingSpecial != null) {
				pendingSpecial.typeId = typeId;
				pendingSpecial.age = 0;
				pendingSpecial.animId = 20;
				return pendingSpecial;
			}
			int slot = -1;
			// The scan picks the first free slot, so lower slots are reused first. If none is
			// free, the sprite is null and null is returned.
			for (idx = 0; idx < 500; idx++) {
				if (used[idx] == -1) {
					slot = idx;
					break;
				}
			}
			sprite = slot < 0 ? null : pool[slot];
			if (sprite != null) {
				// append the slot to the active list
				nextActive[slot] = -1;
				if (head == -1) {
					head = slot;
				} else {
					prevActive[slot] = (short) tail;
					nextActive[prevActive[slot]] = (short) slot;
				}
				used[slot] = 1;
				tail = slot;
			}
			if (sprite != null) {
				sprite.flags = flags;
				sprite.x = x;
				sprite.y = y;
				sprite.drawOrder = 10;
				// Number sprites take their motion from numberMotion by motionRow; animId 10 selects row
				// 0 and animId 0 selects row 1.
				if ((flags & 512) != 0) {
					sprite.typeId = typeId;
					sprite.duration = duration;
					sprite.animId = animId;
					if (animId == 10) {
						sprite.motionRow = 0;
					} else if (animId == 0) {
						sprite.motionRow = 1;
					}
					// Numbers get order 50, so they draw after sprites left at the default of 10.
					sprite.drawOrder = 50;
					sprite.velX = GameConstants.numberMotion[sprite.motionRow][0];
					sprite.velY = GameConstants.numberMotion[sprite.motionRow][1];
					sprite.accelX = GameConstants.numberMotion[sprite.motionRow][2];
					sprite.accelY = GameConstants.numberMotion[sprite.motionRow][3];
					return sprite;
				} else if ((flags & 1024) != 0) {
					pendingSpecial = sprite;
					sprite.motionRow = 2;
					sprite.typeId = typeId;
					sprite.duration = duration;
					sprite.animId = animId;
					sprite.drawOrder = 20;
					return sprite;
				} else if ((flags & 128) != 0) {
					sprite.drawOrder = 10;
					return sprite;
				} else if ((flags & 64) != 0) {
					sprite.drawOrder = 10;
				}
				// Sheet sprites take velocity and acceleration from four motion ints at
				// groupTags[animId] times 4, with the x terms negated when mirrored. For example,
				// tag 2 reads motions 8 to 11.
				sprite.animSheet = MainGameCanvas.sprites[typeId];
				sprite.mirrored = mirrored;
				if (animId >= 0) {
					sprite.finished = false;
					sprite.animId = animId;
					sprite.frameStep = 0;
					sprite.frameTick = 0;
					sprite.loadFrame();
					byte tag = sprite.animSheet.groupTags[sprite.animId];
					sprite.velY = sprite.animSheet.motions[(tag << 2) + 1];
					sprite.accelY = sprite.animSheet.motions[(tag << 2) + 3];
					sprite.velX = sprite.animSheet.motions[tag << 2];
					if (sprite.mirrored) {
						sprite.velX = -sprite.velX;
					}
					sprite.accelX = sprite.animSheet.motions[(tag << 2) + 2];
					if (sprite.mirrored) {
						sprite.accelX = -sprite.accelX;
					}
				}
				// Particles are seeded only when flags is exactly 1. Each particle gets kind 0 for
				// a roll under 25, kind 1 under 50, kind 2 under 75, and kind 3 otherwise.
				if (flags == 1) {
					for (idx = 0; idx < particles.length / 7; idx++) {
						if ((roll = MainGameCanvas.randomRange(0, 100)) < 25) {
							particles[idx * 7] = 0;
						} else if (roll < 50) {
							particles[idx * 7] = 1;
						} else if (roll < 75) {
							particles[idx * 7] = 2;
						} else {
							particles[idx * 7] = 3;
						}
						int px = MainGameCanvas.randomRange(5, 235);
						int py = MainGameCanvas.randomRange(10, 318);
						// Positions are kept shifted left by 8, so px 100 is stored as 25600, and
						// draw shifts them back.
						particles[idx * 7 + 1] = px << 8;
						particles[idx * 7 + 2] = py << 8;
						particles[idx * 7 + 3] = particleTable[4 * particles[idx * 7]];
						particles[idx * 7 + 4] = particleTable[4 * particles[idx * 7] + 1];
						particles[idx * 7 + 5] = particleTable[4 * particles[idx * 7] + 2];
						particles[idx * 7 + 6] = particleTable[4 * particles[idx * 7] + 3];
					}
				}
			}
			return sprite;
		} catch (Exception e) {
			sprite = null;
		}
		return sprite;
	}

	/**
	 * Builds a list of active sprites sorted by drawOrder, ascending, so lower values draw first;
	 * equal values keep spawn order. Negative values are skipped.
	 */
	public static void drawAll(Graphics g) {
		int firstSorted = -1;
		int sorted;
		int insertAfter;
		for (int idx = head; idx >= 0; idx = nextActive[idx]) {
			int order = pool[idx].drawOrder;
			if (order >= 0) {
				sorted = firstSorted;
				insertAfter = -1;
				// The walk starts at the sorted head. A new sprite of order 10 in the list 5, 10,
				// 20 lands between 10 and 20.
				while (sorted >= 0 && pool[sorted].drawOrder <= order) {
					insertAfter = sorted;
					sorted = sortedNext[sorted];
				}
				if (insertAfter < 0) {
					firstSorted = idx;
				} else {
					sortedNext[insertAfter] = idx;
				}
				sortedNext[idx] = sorted;
			}
		}
		for (int idx = firstSorted; idx >= 0; idx = sortedNext[idx]) {
			pool[idx].draw(g, 1);
		}
	}

	public static void updateAll() {
		for (int idx = head; idx != -1; idx = nextActive[idx]) {
			Sprite sprite = pool[idx];
			if ((sprite.flags & 512) != 0) {
				// Row 0 number sprites move at once; others wait until age passes 10.
				if (sprite.motionRow == 0 || sprite.age > 10) {
					sprite.x += sprite.velX;
					sprite.y += sprite.velY;
					sprite.velX += sprite.accelX;
					sprite.velY += sprite.accelY;
				}
				// A number sprite lives while its age is at most its duration. With a duration of
				// 20, it is released on the tick its age reaches 21.
				if (sprite.duration < sprite.age) {
					// Release does not change this slot's own next link, so the loop step still
					// reaches the following sprite.
					release(sprite.poolIndex);
					continue;
				}
			} else if ((sprite.flags & 1024) != 0) {
				// After two ticks the special's animId becomes 30, which draw passes on to
				// drawNumber.
				if (sprite.age > 2) {
					sprite.animId = 30;
				}
			} else if ((sprite.flags & 4) != 0 && (sprite.flags & keepFlag) == 0 && sprite.finished) {
				release(sprite.poolIndex);
			}
			sprite.age++;
		}
		if (activeCount > 0) {
			specialTimer++;
			if (lastCount != activeCount) {
				lastCount = activeCount;
			}
			// pendingSpecial must be set whenever activeCount is positive. The special is released
			// once its age passes 30.
			if (pendingSpecial.age > 30) {
				specialTimer = 0;
				activeCount = 0;
				lastCount = 0;
				release(pendingSpecial.poolIndex);
				pendingSpecial = null;
			}
		}
	}

	/**
	 * Clears motion, timing and flags, but leaves position, sheet, typeId and mirrored unchanged
	 * until the next spawn sets them.
	 */
	private void reset() {
		this.flags = 0;
		this.extra = 0;
		this.duration = 0;
		this.age = 0;
		this.drawOrder = 10;
		this.frameStep = 0;
		this.frameTick = 0;
		this.animId = 0;
		this.frameDuration = 0;
		this.velX = 0;
		this.velY = 0;
		this.accelX = 0;
		this.accelY = 0;
	}

	public final void draw(Graphics g, int pass) {
		// With manualDrawFlag set, the sprite is skipped in pass 1, which is the pass drawAll
		// uses.
		if ((this.flags & manualDrawFlag) == 0 || pass != 1) {
			if ((this.flags & 512) != 0) {
				MenuScreen.drawNumber(this.typeId, this.animId, (this.x >> 8) - MainGameCanvas.cameraX, ((this.y >> 8) - MainGameCanvas.cameraY) + 30, 17, g);
			} else if ((this.flags & 1024) != 0) {
				// Specials below type 2 draw nothing. The banner slides in by 40 pixels per tick
				// during the first three ticks of specialTimer and slides out after age 27. For
				// example, age 1 gives an offset of 80.
				if (this.typeId >= 2) {
					if (specialTimer < 3) {
						MainGameCanvas.sprites[21].draw(0, 52, this.x + ((3 - this.age) * 40), this.y, false, false);
					} else if (this.age > 27) {
						MainGameCanvas.sprites[21].draw(0, 52, this.x + ((3 - (30 - this.age)) * 40), this.y, false, false);
					} else {
						MainGameCanvas.sprites[21].draw(0, 52, this.x, this.y, false, false);
					}
					MenuScreen.drawNumber(this.typeId, this.animId, this.x + 50, this.y + 15, 40, g);
					MainGameCanvas.sprites[21].draw(0, 53, this.x + 50, this.y - 5, false, false);
				}
			} else if ((this.flags & 4) != 0) {
				// Bit 2048 draws at raw coordinates. Otherwise x and y are 8.8 world values,
				// shifted down, offset by the camera, with y moved down by 30.
				if ((this.flags & 2048) != 0) {
					this.animSheet.drawFrame(-1, this.frameIndex, this.x, this.y, this.mirrored, false, g);
				} else {
					this.animSheet.drawFrame(-1, this.frameIndex, (this.x >> 8) - MainGameCanvas.cameraX, ((this.y >> 8) - MainGameCanvas.cameraY) + 30, this.mirrored, false, g);
				}
				// Frames advance only while the sprite is drawn, so a sprite that is not drawn
				// never finishes its animation. A negative frameTick stops the counting.
				if (this.frameTick >= 0) {
					this.frameTick = this.frameTick + 1;
				}
				if (this.frameTick >= this.frameDuration) {
					this.frameStep = this.frameStep + 1;
					// The group size is masked to the range 0 to 255. Wrapping back to frame 0
					// sets finished, which updateAll checks.
					if (this.frameStep >= (this.animSheet.groupSizes[this.animId] & 0xff)) {
						this.frameStep = 0;
						this.finished = true;
					}
					this.frameTick = 0;
					this.loadFrame();
				}
			} else if ((this.flags & 1) != 0) {
				for (int i = 0; i < particles.length / 7; i++) {
					this.animSheet.draw(0, particles[i * 7], particles[(i * 7) + 1] >> 8, particles[(i * 7) + 2] >> 8, false, false);
				}
			}
		}
	}

	/**
	 * Each animation's groupData row holds pairs of frame index and duration. A negative index is
	 * raised by 256, so a stored -3 means frame 253.
	 */
	private void loadFrame() {
		this.frameIndex = this.animSheet.groupData[this.animId][this.frameStep << 1];
		if (this.frameIndex < 0) {
			this.frameIndex += 256;
		}
		this.frameDuration = this.animSheet.groupData[this.animId][(this.frameStep << 1) + 1];
	}
}

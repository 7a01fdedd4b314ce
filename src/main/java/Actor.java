import javax.microedition.lcdui.Graphics;

/**
 * Actor class.
 * Every character: the hero, NPCs, map enemies and battle fighters. The 500 shells are made by
 * MainGameCanvas.loadResources and linked into its active and free lists; positions are world
 * pixels in 8.8 fixed point, at the actor's feet.
 */
final class Actor {

	/**
	 * the hero under control: the map hero, or the battle hero during a battle.
	 */
	static Actor player;

	/**
	 * the map hero, kept aside during a battle.
	 */
	static Actor savedPlayer;

	/**
	 * camera bounds: [0] left, [1] top, [2] right, [3] bottom; null when the scene has none.
	 */
	static Actor cameraBounds[] = new Actor[4];

	/**
	 * scratch rect for the activation test in MainGameCanvas.updateGame.
	 */
	static short hitBox[] = new short[4];

	/**
	 * the player level.
	 */
	static int playerLevel;

	/**
	 * experience.
	 */
	static int expPoints;

	/**
	 * experience needed for the next level.
	 */
	static int nextLevelExp;

	/**
	 * experience won in the last battle.
	 */
	static int bonus;

	/**
	 * attributes derived from the level, see MenuScreen.calcStats.
	 */
	static int derivedStats[] = new int[10];

	/**
	 * levels of the three weapons.
	 */
	static int weaponLevels[] = new int[3];

	/**
	 * use points of the three weapons.
	 */
	static int weaponUses[] = new int[3];

	/**
	 * power of the three weapons at their levels.
	 */
	static int weaponPower[] = new int[3];

	/**
	 * The skill of the battle strike, 0 to 2. Key 0x10 steps it round.
	 */
	static int weaponIndex;

	static int selected;

	static int mainIndex;

	static int phase;

	/**
	 * set when a script answered the hero's action in this frame.
	 */
	static boolean actionAnswered;

	/**
	 * The enemies still alive in the battle. spawnSquad sets it and think counts it down.
	 */
	static int enemyCount;

	/**
	 * frame counter, one per updateGame.
	 */
	static int frameCounter;

	int posX;

	int posY;

	/**
	 * Per frame, in 8.8: 768 is 3 px and 256 is 1 px.
	 */
	int velX;

	int velY;

	/**
	 * facing: 1 left, 2 up, 4 right, 8 down (the key bits differ, see WorldUtil.inRange).
	 */
	int moveDir;

	/**
	 * 0 stand, 1 hero under control, 10 wander, 11 talk, 32 battle won, 51 hero's action, 52 the
	 * frame after it, 53 walking to a target.
	 */
	int state;

	/**
	 * sprite sheet, an index into MainGameCanvas.sprites.
	 */
	int type;

	/**
	 * Selects a block of 8 animation groups, see lookupAnim.
	 */
	int tier;

	/**
	 * animation group played from the sheet.
	 */
	int animGroup;

	/**
	 * actor record index, or the runtime id for actors made by create.
	 */
	int spawnIndex;

	/**
	 * pool shell while active, -1 after.
	 */
	int poolSlot = -1;

	/**
	 * belongs to the battle scene.
	 */
	boolean inBattle;

	/**
	 * draw order, lower first; a negative depth is not drawn.
	 */
	int depth;

	/**
	 * bit 2 hides the actor.
	 */
	int spawnFlags;

	/**
	 * path index in the running cutscene trigger, -1 when none.
	 */
	int trackIndex = -1;

	/**
	 * the path keyframe last reached.
	 */
	int waypoint;

	int effectKind;

	int effectOffset;

	int collisionFlags;

	Actor linked;

	/**
	 * [0] hp, [1] mp, [2] attack, [3] defence.
	 */
	int stats[] = new int[4];

	/**
	 * [0] max hp, [1] max mp.
	 */
	int maxStats[] = new int[2];

	private int animStep;

	private int animTick;

	private int savedState;

	private int savedAnim;

	/**
	 * a wanderer stays within two tiles of home.
	 */
	private int homeX;

	private int homeY;

	private int targetX;

	private int targetY;

	/**
	 * The largest move per frame on each axis, in 8.8.
	 */
	private int speed;

	/**
	 * An exponent: the arrival facing is 1 << arriveDir.
	 */
	private int arriveDir;

	/**
	 * Counts the wanderer's pause, the battle hero's strike cooldown, the frames after a victory,
	 * and an enemy's frames between strikes.
	 */
	private int timer;

	/**
	 * a runtime actor: activated on a free shell with a negative index, so it has no record.
	 * @param battle the actor belongs to the battle scene.
	 * @return the actor.
	 */
	static Actor create(int type, int anim, int x, int y, boolean battle) {
		// A negative index makes loadFromData skip the record, so every field the actor needs is
		// set here.
		Actor actor = MainGameCanvas.activateActor(-1, false);
		actor.type = type;
		actor.animGroup = anim;
		actor.posX = x;
		actor.posY = y;
		actor.homeX = x;
		actor.homeY = y;
		actor.depth = y >> 8;
		actor.inBattle = battle;
		actor.state = 1;
		return actor;
	}

	/**
	 * Hands hp, mp, attack, defence and the maximums from one hero to the other: to the battle
	 * hero when a battle starts, back to the map hero when it ends.
	 */
	static void copyStats(Actor from, Actor to) {
		System.arraycopy(from.stats, 0, to.stats, 0, 4);
		System.arraycopy(from.maxStats, 0, to.maxStats, 0, 2);
	}

	/**
	 * Starts a battle against a map actor, as its record says: +25 the enemies' battle sheet,
	 * +26 how many (1 to 5), +27 their GameConstants.enemyStats row of 11 (0 hp, 2 attack, 10
	 * experience). The map hero waits in savedPlayer while a battle hero fights. Slot 0 of
	 * battleActors is the hero, 1 to 5 the enemies, as the status bar marks them.
	 * @param kind the reward pool of MenuScreen.paintBattleResult.
	 * @param enemy the map actor, gone from the map once beaten.
	 */
	static void spawnSquad(int kind, Actor enemy) {
		int record = MainGameCanvas.actorOffsets[enemy.spawnIndex];
		int count = MainGameCanvas.sceneData[record + 26];
		// enemyStats rows are 11 wide, so row 2 starts at 22.
		int row = MainGameCanvas.sceneData[record + 27] * 11;
		MainGameCanvas.encounterActor = enemy;
		MainGameCanvas.battleParams[1] = kind;
		MainGameCanvas.inBattle = true;
		enemyCount = count;
		// For example, 3 enemies worth 20 experience each give 60.
		bonus = count * GameConstants.enemyStats[row + 10];
		// The map hero is kept before create replaces player and copied afterwards, so the battle
		// hero starts with his hp and maxima.
		savedPlayer = player;
		player = create(1, 0, 60 << 8, 220 << 8, true);
		copyStats(savedPlayer, player);
		MainGameCanvas.battleActors[0] = player;
		// Every slot past count, including slot 6, is set to null, so no foe from an earlier
		// battle stays in the list.
		for (int i = 1; i < 7; i++) {
			Actor foe = null;
			if (i <= count) {
				// Enemies stand 30 px apart starting at x 230, so with 5 enemies the last is at
				// 350.
				foe = create(MainGameCanvas.sceneData[record + 25], 0, (200 + 30 * i) << 8, 220 << 8, true);
				foe.stats[0] = foe.maxStats[0] = GameConstants.enemyStats[row];
				foe.stats[2] = GameConstants.enemyStats[row + 2];
			}
			MainGameCanvas.battleActors[i] = foe;
		}
		MenuScreen.updateWeaponPower();
		// enterMode runs last, after player, savedPlayer and battleActors are set.
		MainGameCanvas.enterMode(0);
	}

	/**
	 * Keeps state and animation, which the actor gets back when a talk ends.
	 */
	static void saveState(Actor actor) {
		actor.savedState = actor.state;
		actor.savedAnim = actor.animGroup;
	}

	/**
	 * Animation group of an action on a map sheet. Every map sheet holds 8 groups per tier: stand
	 * facing down, up, left, right, then walk facing down, up, left, right; action counts in that
	 * order, so 0 is standing face on.
	 */
	static int lookupAnim(int type, int tier, int action) {
		// type is not read. Tier 1 walking right gives 8 + 4 + 3 = 15, and a sheet of 32 groups
		// holds tiers 0 to 3.
		return (tier << 3) + action;
	}

	/**
	 * Reads the actor record. Runtime actors (index < 0) have none; create sets them up.
	 * @param slot the pool shell.
	 * @param index the actor record.
	 * @return true.
	 */
	final boolean loadFromData(short slot, int index) {
		// reset goes through release, which sets poolSlot to -1, so poolSlot must be set after it.
		reset();
		poolSlot = slot;
		if (index >= 0) {
			// The record at actorOffsets[index], big-endian, takes 6 + 23 bytes:
			// +0 u16 body length (23), +2 unused, +4 u16 spawnFlags, +6 u16 actorFlags,
			// +8 u8 type (sheet), +9 u8 frame (animation group), +10 s16 x, +12 s16 y (pixels),
			// +14 s16 x1, y1, x2, y2 activation box (read by MainGameCanvas),
			// +22 u8 state (0 stand, 10 wander), +23 u8 tier, +24 u8 moveDir,
			// +25 u8 battle enemy type, +26 u8 enemy count, +27 u8 GameConstants.enemyStats row,
			// +28 u8 camera bound, read by init: 0 none, 1 left, 2 top, 3 right, 4 bottom.
			byte data[] = MainGameCanvas.sceneData;
			int record = MainGameCanvas.actorOffsets[index];
			spawnIndex = index;
			spawnFlags = MainGameCanvas.readIntAt(data, record + 4, 2);
			type = data[record + 8] & 0xff;
			animGroup = data[record + 9] & 0xff;
			// Pixels become 8.8 here, so x 160 becomes 40960.
			posX = MainGameCanvas.combineShort(data[record + 10], data[record + 11]) << 8;
			posY = MainGameCanvas.combineShort(data[record + 12], data[record + 13]) << 8;
			state = data[record + 22] & 0xff;
			tier = data[record + 23] & 0xff;
			moveDir = data[record + 24] & 0xff;
		}
		return true;
	}

	/**
	 * Starts a record actor where its record puts it, and makes it a camera bound if the record
	 * says so.
	 */
	final void init() {
		// A hero record (sheet 0) is the hero of this scene, so cutscene paths can name him.
		if (type == 0) {
			player = this;
		}
		// This reads the record, so init only fits record actors (spawnIndex >= 0). Bounds 1 to 4
		// fill cameraBounds[0] to [3], and a later actor with the same bound replaces the earlier
		// one.
		int bound = MainGameCanvas.sceneData[MainGameCanvas.actorOffsets[spawnIndex] + 28];
		if (bound > 0) {
			cameraBounds[bound - 1] = this;
		}
		homeX = posX;
		homeY = posY;
		depth = posY >> 8;
	}

	/**
	 * Gives up the shell, and the camera bound the actor was.
	 * @return true: every actor can be released.
	 */
	final boolean release() {
		// Only bounds that point at this actor are cleared.
		for (int k = 0; k < 4; k++) {
			if (cameraBounds[k] == this) {
				cameraBounds[k] = null;
			}
		}
		poolSlot = -1;
		return true;
	}

	/**
	 * Clears the shell, so a reused shell starts clean.
	 */
	final void reset() {
		// Positions, stats, maxStats, home, target, speed and the saved state are not cleared
		// here. They keep the shell's last values until loadFromData, create, init or spawnSquad
		// sets them.
		release();
		state = 0;
		type = 0;
		tier = 0;
		animGroup = 0;
		moveDir = 0;
		velX = 0;
		velY = 0;
		inBattle = false;
		depth = 0;
		spawnFlags = 0;
		trackIndex = -1;
		waypoint = 0;
		effectKind = 0;
		effectOffset = 0;
		collisionFlags = 0;
		animStep = 0;
		animTick = 0;
		timer = 0;
	}

	/**
	 * Sets the state and the animation group. anim -1 keeps the group; a new group starts at its
	 * first step, and force restarts the same group too. step >= 0 starts the group at that step.
	 * hold is not read on the map.
	 */
	final void changeState(int newState, int anim, int step, int hold, boolean force) {
		state = newState;
		// A group that is already playing keeps its current step unless force is set.
		if (anim >= 0 && (force || anim != animGroup)) {
			animGroup = anim;
			animStep = 0;
			animTick = 0;
		}
		if (step >= 0) {
			animStep = step;
			animTick = 0;
		}
	}

	/**
	 * changeState without force. It takes effect at once; scripts read state on later frames.
	 */
	final void setStateAndAnim(int newState, int anim, int step, int hold) {
		changeState(newState, anim, step, hold, false);
	}

	/**
	 * Walks the actor to (x, y) in pixels in state 53. On arrival it faces 1 << dir and stands: the
	 * hero in state 1, anyone else in state 0.
	 * @param pace pixels per frame.
	 * @param dir the facing on arrival, as an exponent.
	 * @param run not read.
	 */
	final void setTarget(int x, int y, int pace, int dir, boolean run) {
		// dir 1 arrives facing 1 << 1 = 2, which is up.
		targetX = x << 8;
		targetY = y << 8;
		speed = pace << 8;
		arriveDir = dir;
		state = 53;
	}

	/**
	 * True when the actor's feet stand on a map tile whose collision value is tileValue. Values 1 to 9
	 * mark regions for EventCheck (LevelData.regionId), 0 is plain floor.
	 */
	final boolean standsOn(int tileValue) {
		return MainGameCanvas.getTileAtPixel(posX, posY) == tileValue;
	}

	/**
	 * One map frame: the hero walks with the arrow keys and acts with FIRE (state 51); a
	 * wanderer (state 10) strolls; state 53 walks to its target; a talk (state 11) ends once no
	 * stage runs a script and no dialogue or cutscene is up.
	 */
	final void update() {
		if (state == 11) {
			if (!MainGameCanvas.cutsceneActive && !scriptRunning()) {
				if (this == player) {
					changeState(1, -1, -1, -1, false);
				} else {
					changeState(savedState, savedAnim, -1, -1, false);
				}
			}
		} else if (state == 53) {
			// Each axis moves at most speed per frame and never past the target, so the last move
			// lands exactly on it and the equality test below can hold. For example, at speed 4 px
			// (1024) with 600 left, the move is 600. This walk does not check walls.
			velX = Math.max(-speed, Math.min(speed, targetX - posX));
			velY = Math.max(-speed, Math.min(speed, targetY - posY));
			if (velX != 0) {
				// Horizontal movement sets the facing while both axes still move.
				moveDir = velX < 0 ? 1 : 4;
			} else if (velY != 0) {
				moveDir = velY < 0 ? 2 : 8;
			}
			posX += velX;
			posY += velY;
			if (posX == targetX && posY == targetY) {
				velX = 0;
				velY = 0;
				// Home moves to the target.
				moveDir = 1 << arriveDir;
				homeX = posX;
				homeY = posY;
				state = this == player ? 1 : 0;
			}
			// The state may have just become 0 or 1. The velocity is zero on arrival, so the stand
			// group of the new facing shows.
			setStateAndAnim(state, lookupAnim(type, tier, (velX != 0 || velY != 0 ? 4 : 0) + facing()), -1, -1);
		} else if (this == player) {
			// 52 is the frame after an action nothing answered.
			if (state == 52) {
				state = 1;
			}
			if (state == 1 && !MainGameCanvas.cutsceneActive) {
				velX = 0;
				velY = 0;
				// Key bits are 1 up, 2 down, 4 left and 8 right. The horizontal keys set moveDir
				// last, so a diagonal faces left or right.
				if (MainGameCanvas.isKeyDown(1)) {
					velY = -768;
					moveDir = 2;
				} else if (MainGameCanvas.isKeyDown(2)) {
					velY = 768;
					moveDir = 8;
				}
				if (MainGameCanvas.isKeyDown(4)) {
					velX = -768;
					moveDir = 1;
				} else if (MainGameCanvas.isKeyDown(8)) {
					velX = 768;
					moveDir = 4;
				}
				// FIRE stops the hero in state 51, and walk() below then shows the stand group.
				if (MainGameCanvas.isKeyJustPressed(0x100000)) {
					velX = 0;
					velY = 0;
					state = 51;
				}
				walk();
			}
		} else if (state == 10) {
			// Every 10 to 30 frames a wanderer picks a direction, or stands still.
			if (--timer <= 0) {
				timer = MainGameCanvas.randomRange(10, 30);
				int dir = MainGameCanvas.randomRange(0, 4);
				velX = 0;
				velY = 0;
				// dir 4 leaves both speeds at 0, so the wanderer stands until the timer runs out.
				// Otherwise 1 << dir gives 0 left, 1 up, 2 right, 3 down, at 1 px per frame.
				if (dir < 4) {
					moveDir = 1 << dir;
					velX = dir == 0 ? -256 : dir == 2 ? 256 : 0;
					velY = dir == 1 ? -256 : dir == 3 ? 256 : 0;
				}
			}
			// This tests the next position. tileWidth << 9 is two tiles in 8.8, which is 10240 for
			// 20 px tiles.
			if (Math.abs(posX + velX - homeX) > MainGameCanvas.tileWidth << 9) {
				velX = 0;
			}
			if (Math.abs(posY + velY - homeY) > MainGameCanvas.tileWidth << 9) {
				velY = 0;
			}
			walk();
		}
		// Depth follows the feet, so an actor lower on screen draws over one above it.
		depth = posY >> 8;
		// A map enemy (sheet 4) the walking hero runs into starts its battle, unless the test menu
		// turned battles off.
		if (type == 4 && player.state == 1 && !MainGameCanvas.inBattle && !MenuScreen.noEncounters
				&& Math.abs(player.posX - posX) < 20 << 8 && Math.abs(player.posY - posY) < 20 << 8) {
			// Both axes must be within 20 px and the hero must be in state 1, so no battle starts
			// during a talk, a path walk or an action.
			spawnSquad(0, this);
		}
	}

	/**
	 * Moves by velX and velY, each axis only onto floor, then shows the walk or stand group of
	 * the facing.
	 */
	private void walk() {
		// Each axis is tested on its own, so the actor slides along a wall instead of stopping.
		// Only the pixel under the feet is tested.
		if (velX != 0 && isFloor(posX + velX, posY)) {
			posX += velX;
		}
		if (velY != 0 && isFloor(posX, posY + velY)) {
			posY += velY;
		}
		setStateAndAnim(state, lookupAnim(type, tier, (velX != 0 || velY != 0 ? 4 : 0) + facing()), -1, -1);
	}

	/**
	 * Collision values 0 to 9 are floor; 10 and up, negative values and the outside of the map
	 * are walls.
	 */
	private static boolean isFloor(int x, int y) {
		int value = MainGameCanvas.getTileAtPixel(x, y);
		// Region values such as DOOR (1) stay walkable.
		return value >= 0 && value < 10;
	}

	/**
	 * the facing as counted by lookupAnim: 0 down, 1 up, 2 left, 3 right.
	 */
	private int facing() {
		// For example, moveDir 4 (right) gives 3, and 0 or any value not listed counts as down.
		return moveDir == 2 ? 1 : moveDir == 1 ? 2 : moveDir == 4 ? 3 : 0;
	}

	private static boolean scriptRunning() {
		for (int i = 0; i < LevelData.stages.length; i++) {
			// An activeSlot below 0 means the stage runs no script.
			if (LevelData.stages[i].activeSlot >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One battle frame. The hero walks with left and right, strikes with FIRE using the skill
	 * weaponIndex and takes the next skill with 0, the key the status bar shows by the skill
	 * icon. A strike hits every enemy within 40 px for attack plus the skill's power, double on a
	 * critical hit (derivedStats[5] percent). An enemy walks up to the hero and strikes every 30
	 * frames for its attack less his defence, at least 1, unless he dodges (derivedStats[4] percent).
	 * A beaten enemy leaves and counts for the quests. After the victory (state 32) comes the
	 * reward screen. The hero shows group 0 standing, 1 walking, 2 striking.
	 */
	final void think() {
		if (this == player) {
			if (state == 32) {
				// More than 20 frames after the victory, state 17 opens the reward screen.
				if (++timer > 20) {
					MainGameCanvas.setState(17);
				}
				return;
			}
			velX = MainGameCanvas.isKeyDown(4) ? -768 : MainGameCanvas.isKeyDown(8) ? 768 : 0;
			// The hero's x stays within 10 to 350 px.
			posX = Math.max(10 << 8, Math.min(350 << 8, posX + velX));
			if (MainGameCanvas.isKeyJustPressed(0x10)) {
				weaponIndex = (weaponIndex + 1) % 3;
			}
			if (timer > 0) {
				timer--;
			} else if (MainGameCanvas.isKeyJustPressed(0x100000)) {
				// The cooldown lasts 8 frames. Until it runs out, FIRE is ignored and the strike
				// group shows.
				timer = 8;
				weaponUses[weaponIndex]++;
				int damage = stats[2] + weaponPower[weaponIndex];
				if (MainGameCanvas.randomRange(0, 99) < derivedStats[5]) {
					damage <<= 1;
				}
				for (int i = 1; i < 7; i++) {
					Actor foe = MainGameCanvas.battleActors[i];
					// A beaten foe keeps its slot until its own think runs, so the hp > 0 test
					// keeps it from being hit again.
					if (foe != null && foe.stats[0] > 0 && Math.abs(foe.posX - posX) <= 40 << 8) {
						foe.hurt(damage, 10);
					}
				}
			}
			setStateAndAnim(1, timer > 0 ? 2 : velX != 0 ? 1 : 0, -1, -1);
		} else if (stats[0] <= 0) {
			// Quests count the kill by the enemy's battle sheet.
			enemyCount--;
			MainGameCanvas.updateQuests(1, type);
			MainGameCanvas.deactivateActor(poolSlot);
		} else if (Math.abs(player.posX - posX) > 30 << 8) {
			// 384 is 1.5 px per frame, and the enemy stops within 30 px.
			posX += player.posX < posX ? -384 : 384;
		} else if (++timer >= 30) {
			timer = 0;
			if (MainGameCanvas.randomRange(0, 99) >= derivedStats[4]) {
				// For example, attack 12 against defence 8 deals 4, and attack 5 against defence 8
				// still deals 1.
				player.hurt(Math.max(1, stats[2] - player.stats[3]), 0);
				MenuScreen.resetHitFlash();
				MenuScreen.triggerShake(0, 0, 0, 0, 0, 6, 0);
			}
		}
	}

	/**
	 * Loses hp; the number rises over the actor in the number style of MenuScreen.drawNumber.
	 */
	private void hurt(int damage, int style) {
		stats[0] -= damage;
		// The number rises from 40 px above the feet.
		Sprite.spawn(damage, style, posX, posY - (40 << 8), 0, false, 512, 15);
	}

	/**
	 * Moves a cutscene participant along its path, triggerFrames[activeTrigger][trackIndex],
	 * paced by triggerStep. A keyframe is 9 bytes: s16 the step at which the actor is on it, u8
	 * animation group, u8 moveDir, s16 x, s16 y (pixels), one unused byte. Between two keyframes
	 * the position is interpolated; before the first and after the last the actor stands on it.
	 */
	final void followPath() {
		byte path[] = MainGameCanvas.triggerFrames[MainGameCanvas.activeTrigger][trackIndex];
		int step = MainGameCanvas.triggerStep;
		// waypoint only grows here, so it must be 0 when a path starts, as reset leaves it. The
		// loop stops at the last keyframe, which has no keyframe after it.
		while (waypoint * 9 + 9 < path.length
				&& MainGameCanvas.combineShort(path[waypoint * 9 + 9], path[waypoint * 9 + 10]) <= step) {
			waypoint++;
		}
		int keyframe = waypoint * 9;
		setStateAndAnim(state, path[keyframe + 2] & 0xff, -1, -1);
		moveDir = path[keyframe + 3];
		posX = MainGameCanvas.combineShort(path[keyframe + 4], path[keyframe + 5]) << 8;
		posY = MainGameCanvas.combineShort(path[keyframe + 6], path[keyframe + 7]) << 8;
		int from = MainGameCanvas.combineShort(path[keyframe], path[keyframe + 1]);
		// The loop leaves the next keyframe strictly after step, so span > step - from > 0 and the
		// division never divides by 0.
		if (keyframe + 9 < path.length && step > from) {
			int span = MainGameCanvas.combineShort(path[keyframe + 9], path[keyframe + 10]) - from;
			// The 8.8 distance times step - from must fit in an int.
			posX += ((MainGameCanvas.combineShort(path[keyframe + 13], path[keyframe + 14]) << 8) - posX) * (step - from) / span;
			posY += ((MainGameCanvas.combineShort(path[keyframe + 15], path[keyframe + 16]) << 8) - posY) * (step - from) / span;
		}
		homeX = posX;
		homeY = posY;
		depth = posY >> 8;
	}

	/**
	 * Draws the current step of the animation group at the actor's screen position, then steps
	 * the animation: each step shows for its duration in frames, and the group loops.
	 */
	final void render(Graphics g) {
		SpriteSheet sheet = MainGameCanvas.sprites[type];
		byte steps[] = sheet.groupData[animGroup];
		sheet.drawFrame(-1, steps[animStep << 1] & 0xff, (posX >> 8) - MainGameCanvas.cameraX,
				(posY >> 8) - MainGameCanvas.cameraY + 30, false, false, g);
		// The frame is drawn before the tick, so a step with duration 4 shows on 4 frames. A
		// duration of 0 moves on every frame.
		if (++animTick >= steps[(animStep << 1) + 1]) {
			animTick = 0;
			if (++animStep >= (sheet.groupSizes[animGroup] & 0xff)) {
				animStep = 0;
			}
		}
	}
}

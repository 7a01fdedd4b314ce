/*
 * Runs the whole game from one full-screen canvas whose static fields are shared with MenuScreen,
 * Actor and the other game classes. The run thread repaints at a fixed minimum frame time, and
 * paint first turns one queued key state into held, newly pressed and double-tapped masks, then
 * dispatches on the state number to draw a screen or take one step of a loader. Loaders advance on
 * the frame whose progress value matches a case. They read bundled binary files into sprite
 * sheets, text and value tables, tile layers, actor records and scene scripts. Map play (state 9)
 * calls updateGame and then renderGame, which share a 500-slot actor pool with doubly linked free
 * and active lists, a wrap-around tile back buffer and a smoothed camera. Progress is serialized
 * by saveState into saveBuffer, stored in one of three records of the "tm.sav" record store, and
 * read back by loadState in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * MainGameCanvas class.
 * Game state machine, resource loading, actor pool, camera and save data.
 */
public final class MainGameCanvas extends Canvas implements Runnable, GameConstants {
	
	/**
	 * splash screen shown in state 0.
	 */
	private SplashScreen splash;
	
	/**
	 * midlet instance.
	 */
	public static Midlet midlet;
	
	/**
	 * resource: sprite sheets read from a.bin.
	 */
	static SpriteSheet sprites[];

	/**
	 * resource: actor and trigger data of the current scene.
	 */
	static byte sceneData[];
	
	/**
	 * resource: offset of each actor record in sceneData.
	 */
	static int actorOffsets[];	
	
	/**
	 * resource: actor boxes, four shorts per actor.
	 */
	static short actorBoxes[];	
	
	/**
	 * resource: scene offsets read from c.bin.
	 */
	private static byte sceneOffsets[];
	
	/**
	 * resource: number of actors.
	 */
	private static int actorCount;	
	
	/**
	 * resource: actor flags.
	 */
	static int actorFlags[];
	
	/**
	 * the current game state.
	 */
	public static int state = 0;
	
	/**
	 * the previous game state.
	 */
	public static int previousState;
	
	/** 
	 * frames spent in the current state. 
	 */
	public static int stateFrame;
	
	/**
	 * progress (0 to 100) of the game loading screen, state 10.
	 */
	public static int loadingProgress;
	
	/**
	 * Stream on a.bin. It is open only while state 0 reads the sprite sheets, and is closed and
	 * set back to null afterwards.
	 */
	private static DataInputStream resourceStream;
	
	/**
	 * Number of sprite sheets read from the head of a.bin; it sizes images, animations, sprites
	 * and the SpriteSheet tables.
	 */
	private static int spriteCount;
	
	/**
	 * Images indexed like sprites; a non-null entry is copied into sprites[i].image when a scene
	 * finishes loading.
	 */
	static Image images[];
	
	/**
	 * height of the play view.
	 */
	private static short viewHeight = 290;
	
	/**
	 * Frame animations indexed by sprite id. Loaders fill fixed slots (20 loading bar, 21 numbers,
	 * 22 font, 23 to 25 interface, 0 to 19 map and scene art, battle slots from battleSpriteIds),
	 * and each filled slot is wired into sprites[i].frames.
	 */
	static FrameAnimation animations[];
	
	/**
	 * canvas graphics.
	 */
	public static Graphics graphics;
	
	/**
	 * first game frame flag.
	 */
	private static boolean firstFrame = true;
	
	/**
	 * Seconds since the epoch at the first painted frame, or shifted back by loadState so that now
	 * minus startTime equals the saved play time.
	 */
	private static long startTime = 0L;
	
	private static long currentTime = 0L;
	
	/**
	 * play time in seconds.
	 */
	private static long playTime;
	
	/**
	 * Fade length passed to MenuScreen.startFade when a scene finishes loading in state 10 or
	 * state 22.
	 */
	private static int sceneFadeDuration = 10;
	
	/**
	 * Stays true until the first state-10 load that follows a save; at progress 100 that load
	 * re-equips the saved gear and restores hp and mp, then clears this flag.
	 */
	static boolean initPending = true;
	
	/**
	 * Parallel to battleSpriteFiles: entry j is both the actor type and the animations slot filled
	 * from battleSpriteFiles[j]. enterMode clears every one of these slots when a battle ends.
	 */
	private static int battleSpriteIds[] = {
	  6, 9, 5, 8, 7
	};

	private static String battleSpriteFiles[] = {
	  "/dragon_act.i", "/shilaimu.i", "/bull_b.i", "/ramirez.i", "/shibing.i"
	};	
	
	/**
	 * Chooses between the new-game and the restored-save branch at progress 100 of state 10.
	 */
	static boolean loadedFromSave = false;
	
	/**
	 * Player hp carried over a scene change (stored at step 20 of changeSceneStep, restored at
	 * step 80); loadState also fills it from a save.
	 */
	private static int savedHp;
	
	private static int savedMp;
	
	private static int savedExperience;
	
	private static int savedNextLevelExperience;
	
	/**
	 * Bit flags: bit 0 (odd values) is map play, bit 1 runs battle actors, and bit 2 plays the
	 * opening split-screen transition of a battle in renderGame until 15 frames have passed.
	 */
	public static int playMode = 1;
	
	/**
	 * Tile size in pixels. loadMap overwrites it for every layer, so the last layer's size is the
	 * one used, and initBackBuffer sizes the back buffer from it.
	 */
	public static int tileWidth = 20;
	
	public static int tileHeight = 20;
	
	/**
	 * Tile sheet names read from the end of the map file; each is opened as "/" + name + ".i" for
	 * tileSprites[0] and [1].
	 */
	private static String primarySpriteName;
	
	private static String secondarySpriteName;
	
	/**
	 * One state per quest number: setQuestState sets 1 when a quest starts and 2 when it
	 * completes, and treats 1 or 4 as already started. saveState stores each as a single byte.
	 */
	public static int questStates[] = new int[200];
	
	/**
	 * Up to three running side quests; setQuestState keeps them packed toward index 0 after one
	 * finishes.
	 */
	public static StageTrack sideQuests[] = new StageTrack[3];
	
	/**
	 * Index of the first null side quest entry, or -1 when all three are in use, which blocks
	 * starting another side quest.
	 */
	private static int freeSideQuestSlot;
	
	/**
	 * Index of the newest main quest in mainQuests, -1 before any has started. Only this entry
	 * receives updates and completion checks.
	 */
	public static int mainQuestIndex = -1;
	
	/**
	 * Main quests in the order they were started; mainQuestIndex grows by one per start.
	 */
	public static StageTrack mainQuests[] = new StageTrack[50];
	
	/**
	 * Two bytes; loadResources sets element 0 to -1, and only element 0 is saved and loaded.
	 */
	public static byte downloadedQuest[];
	
	/**
	 * saved script state per scene.
	 */
	private static byte sceneStates[][];	
	
	/**
	 * Held open only inside loadRecord and writeRecord, which close it and set it back to null on
	 * every path.
	 */
	private static RecordStore recordStore;
	
	/**
	 * Byte image of a save. saveState writes it and loadState parses it; after loadRecord it holds
	 * the raw record, or zeros when the store was just created.
	 */
	static byte saveBuffer[];
	
	/**
	 * One packed entry per inventory slot: the low 8 bits are the item id and bits 8 to 15 the
	 * count, so 0x235 is item 0x35 with count 2. A value of 0 is an empty slot.
	 */
	public static int itemSlots[] = new int[81];
	
	/**
	 * Slot that applyItem writes a new item into; it keeps its old value when no slot is empty.
	 */
	public static int freeItemSlot;
	
	private static int accumulatedMillis;
	
	/**
	 * Time at the start of the current frame in run; 0 until the first frame has started.
	 */
	private static long lastFrameMillis;
	
	/**
	 * Set by stopGame; run leaves its loop at the next frame and then calls exitGame.
	 */
	private static boolean stopRequested;
	
	public static int frameDelay = 70;
	
	/**
	 * minimum frame time in milliseconds.
	 */
	public static int frameLimit = 70;
	
	/**
	 * Shared generator behind randomRange.
	 */
	private static Random random = new Random();
	
	/**
	 * Scene count from the head of c.bin; it sizes sceneStates when that table is first created.
	 */
	static int sceneCount;
	
	/**
	 * Global strings from the first table of s.bin, read only on the first loadResources call.
	 */
	static String texts[];
	
	/**
	 * Strings from s.bin, replaced by the map's own strings each time loadMap runs.
	 */
	static String sceneTexts[];
	
	static String sceneTitles[];
	
	/**
	 * Level table from pv.bin; the loaders read the next level's experience at index playerLevel *
	 * 13 - 1, so level 49 reads entry 636.
	 */
	public static short levelStats[];
	
	public static short itemEffects[];
	
	static int itemPrices[];
	
	private static int sceneCountRead;
	
	/**
	 * pool shell of each actor, -1 when inactive.
	 */
	private static short actorPoolIndex[];
	
	/**
	 * Up to seven battle participants; enterMode deactivates each one that still holds a pool slot
	 * and clears the array.
	 */
	static Actor battleActors[] = new Actor[7];
	
	/**
	 * Battle parameters, set to zero when enterMode returns to the map.
	 */
	static int battleParams[] = new int[3];
	
	/**
	 * Map actor that started the current battle. Its record gets flag 0x20 when the battle loads
	 * and 0x1800 when the map returns.
	 */
	static Actor encounterActor;
	
	/**
	 * While set, updateCamera limits the camera x to 120 instead of to the map width.
	 */
	public static boolean inBattle;
	
	/**
	 * actor pool.
	 */
	static Actor actorPool[];
	
	/**
	 * Next link of each pool slot. Every slot is on either the free list or the active list, and
	 * -1 ends a list.
	 */
	static short actorNext[];
	
	/**
	 * Previous link of each pool slot; -1 marks the head of its list.
	 */
	private static short actorPrev[];
	
	/**
	 * First pool slot of the active list, or -1 when no actor is active.
	 */
	static int activeListHead;
	
	/**
	 * First pool slot of the free list; -1 means the pool is full and activateActor returns null.
	 */
	private static int freeListHead;
	
	/**
	 * Depth-sorted draw order, rebuilt by renderGame on each frame through the same slot indexes.
	 */
	private static short renderNext[];
	
	/**
	 * Next slot, saved before the current actor runs, because deactivateActor rewrites actorNext
	 * of a released slot and would otherwise derail the loop.
	 */
	static int iterNext;
	
	/**
	 * Negative id given to a runtime actor in each pool slot. It starts at -slot - 64 and drops by
	 * 64 on each release, so stale ids stop resolving.
	 */
	private static int runtimeIds[];
	
	/**
	 * Number of slots on the active list.
	 */
	private static int activeActorCount;
	
	/**
	 * Map layers of the current scene. Layers 0 and 1 are drawn with tileSprites, and layer 2
	 * holds collision values read by getTile.
	 */
	private static int layerCount;
	
	private static int layerWidths[];
	
	private static int layerHeights[];
	
	private static byte layerTiles[][];

	static int layerPixelWidths[];
	
	static int layerPixelHeights[];
	
	/**
	 * When false, renderGame fills the view with black instead of copying the tile back buffer.
	 */
	private static boolean useTiledBackground = true;
	
	/**
	 * Makes the next updateDirtyRegion redraw every visible tile instead of only the newly exposed
	 * rows and columns.
	 */
	private static boolean viewportDirty;
	
	/**
	 * Tile range currently drawn into the back buffer; updateDirtyRegion compares against it to
	 * find what to redraw.
	 */
	private static int lastTileLeft;
	
	private static int lastTileRight;
	
	private static int lastTileTop;
	
	private static int lastTileBottom;
	
	/**
	 * Back buffer size, at least one tile larger than the view on each axis. Tiles sit at their
	 * world position modulo this size, so the buffer wraps around.
	 */
	private static int bufferWidth;
	
	private static int bufferHeight;
	
	/**
	 * off screen image for the tile map.
	 */
	private static Image backBuffer;
	
	/**
	 * Graphics of backBuffer, fetched again in initBackBuffer whenever the buffer is rebuilt.
	 */
	private static Graphics backGraphics;
	
	/**
	 * Tile sheet for each drawn map layer; only entries 0 and 1 are assigned.
	 */
	private static FrameAnimation tileSprites[] = new FrameAnimation[4];
	
	/**
	 * Three backdrop images drawn by drawBackground behind battles.
	 */
	private static Image backgroundLayers[] = new Image[3];
	
	/**
	 * Frames counted while the camera does not follow and no dialogue line is shown; after more
	 * than 3 such frames, following resumes.
	 */
	private static int idleFrames = 0;
	
	private static int lastCursorX;
	
	private static int lastCursorY;
	
	private static int releasedKeys;
	
	private static int pendingKeys;
	
	/**
	 * Camera clamps used in updateCamera. When the bottom or right clamp fires, that clamp is
	 * reset to Integer.MAX_VALUE, so each applies once.
	 */
	private static int cameraTopLimit;
	
	private static int cameraBottomLimit;
	
	private static int cameraLeftLimit;
	
	private static int cameraRightLimit;
	
	/**
	 * Top-left corner of the view in world pixels; the view is drawn on screen from y = 30.
	 */
	static int cameraX;
	
	static int cameraY;
	
	/**
	 * Per-frame camera step used by the smooth follow in updateCamera.
	 */
	private static int cameraVelX;
	
	private static int cameraVelY;
	
	/**
	 * visible rectangle in world coordinates.
	 */
	static short viewRect[] = new short[4];
	
	/**
	 * World point at the middle of the 240 by 290 view.
	 */
	private static int viewCenterX;
	
	private static int viewCenterY;
	
	/**
	 * Horizontal scroll bounds; -1 in either disables them, as resetCamera sets.
	 */
	private static int scrollMinX;
	
	private static int scrollMaxX;
	
	/**
	 * Camera x of the previous updateCamera call, used to hold the camera when the right scroll
	 * bound is reached.
	 */
	private static int lastCameraX;
	
	private static boolean optionalFlag = false;
	
	/**
	 * While true, updateGame moves the camera toward its target each frame.
	 */
	static boolean cameraFollows = true;
	
	private static boolean skipRender = false;
	
	/**
	 * When not zero, the lowest camera x that updateCamera allows.
	 */
	private static int cameraLockX;
	
	/**
	 * Counts down in updateCamera while no cutscene runs; cameraShakeOffset shifts the camera
	 * target x.
	 */
	private static int cameraShakeFrames;
	
	private static int cameraShakeOffset;
	
	/**
	 * True when the last updateCamera call clamped the camera x at a right-hand limit.
	 */
	private static boolean atCameraEdge;
	
	/**
	 * Cutscene triggers parsed from the end of sceneData: per trigger a length in frames, the
	 * participating actor records and a keyframe path for each.
	 */
	private static int sceneTriggerCount;
	
	private static short triggerDurations[];
	
	private static byte triggerActorCounts[];
	
	private static short triggerActors[][];
	
	/**
	 * Keyframe bytes of each participant, 9 bytes per keyframe; bytes 4-5 and 6-7 of a keyframe
	 * are the big-endian x and y that updateGame reads.
	 */
	static byte triggerFrames[][][];
	
	/**
	 * Index of the running trigger or -1. When triggerStep is -1, the next updateGame call starts
	 * the trigger.
	 */
	static int activeTrigger = -1;
	
	static int triggerStep;
	
	static int triggerTimer;
	
	/**
	 * Record index of the type-27 participant of the running trigger; its actor is deactivated
	 * when the trigger ends.
	 */
	private static int triggerHeroId = -1;
	
	/**
	 * Actor that the camera follows while a cutscene runs.
	 */
	static Actor triggerFocusActor;
	
	static boolean cutsceneActive;
	
	static boolean cutsceneDone;
	
	/**
	 * Key mask in use for this frame, taken from the queue in paint.
	 */
	private static int heldKeyMask;
	
	/**
	 * Bits set this frame that were not set the frame before.
	 */
	private static int newKeyMask;
	
	/**
	 * Bits pressed again within fewer than 4 frames; each stays set for one frame only.
	 */
	private static int doubleTapKeyMask;
	
	/**
	 * Mask of the last single press, waiting for a second press to count as a double tap.
	 */
	private static int lastTapKeyMask;
	
	private static int framesSinceTap;
	
	/**
	 * Live key state, changed by keyPressed and keyReleased as events arrive.
	 */
	private static int keyMask;
	
	/**
	 * ring buffer of key states.
	 */
	private static int[] keyQueue = new int[6];
	
	/**
	 * Write and read indexes of keyQueue. They are equal when it is empty, and one cell always
	 * stays unused, so at most 5 states wait.
	 */
	private static int keyQueueTail;
	
	private static int keyQueueHead;
	
	/**
	 * MainGameCanvas.
	 */
	public MainGameCanvas() {
		// Takes the whole display, so the 240 by 320 layout used by paint covers the screen.
		setFullScreenMode(true);
	}
	
	/**
	 * load static resources.
	 */
	public static void loadResources() {
		MenuScreen.currentScene = 0;
		state = 0;
		
		try {
			// 500 actor shells and their link arrays are allocated here once; the parallel arrays
			// are all indexed by pool slot.
			actorPool = new Actor[500];
			actorNext = new short[500];
			actorPrev = new short[500];
			renderNext = new short[500];
			runtimeIds = new int[500];
			
			for (int i = 0; i < 500; i++) {
				actorPool[i] = new Actor();
			}		
			
			Sprite.initPool();
			initBackBuffer();
			
			// load string tables.
			DataInputStream stream;		
			// s.bin starts with a short count and an int byte size for each string table; the size
			// lets a later call skip the global table.
			short textCount = (stream = openResource("/s.bin")).readShort();
			int textBytes = stream.readInt();
			if (texts == null) {
				texts = new String[textCount];
				for (int i = 0; i < textCount; i++) {
					texts[i] = stream.readUTF();
				}
			} else {
				// The text table is read once. Later calls skip over its stored byte size.
				stream.skipBytes(textBytes);
			}
			
			short sceneTextCount = stream.readShort();
			// Byte size of the scene text table; the table is rebuilt on each call, so the size is
			// not needed.
			stream.readInt();
			sceneTexts = new String[sceneTextCount];
			for (int i = 0; i < sceneTextCount; i++) {
				sceneTexts[i] = stream.readUTF();
			}
			
			short titleCount;
			sceneTitles = new String[titleCount = stream.readShort()];
			for (int i = 0; i < titleCount; i++) {
				sceneTitles[i] = stream.readUTF();
			}
			
			stream.close();
			
			// load value tables.
			DataInputStream valueStream;
			short effectCount;
			// pv.bin holds two short tables with short counts, then an int table with an int
			// count, in this order.
			itemEffects = new short[effectCount = (valueStream = openResource("/pv.bin")).readShort()];
			for (int i = 0; i < effectCount; i++) {
				itemEffects[i] = valueStream.readShort();
			}
			short levelStatCount;
			levelStats = new short[levelStatCount = valueStream.readShort()];
			for (int i = 0; i < levelStatCount; i++) {
				levelStats[i] = valueStream.readShort();
			}
			int priceCount;
			itemPrices = new int[priceCount = valueStream.readInt()];
			for (int i = 0; i < priceCount; i++) {
				itemPrices[i] = valueStream.readInt();
			}
			valueStream.close();			
		} catch (Exception exception) {
		}

		// set data.
		(downloadedQuest = new byte[2])[0] = -1;
	}
	
	/**
	 * show notify.
	 */
	public final void showNotify() {
		// Both visibility callbacks stop music and pause with the current state, so the game is
		// paused again when it returns to the foreground.
		MenuScreen.stopMusic();
		MenuScreen.pauseGame(state);
	}
	
	/**
	 * hide notify.
	 */
	public final void hideNotify() {
		MenuScreen.stopMusic();
		MenuScreen.pauseGame(state);
	}
	
	/** 
	 * paint. 
	 * @param gc the specified graphic.
	 */
	protected final  void paint(Graphics gc) {
		// Kept so that drawing code outside paint can reach the current graphics context.
		graphics = gc;
		// take the next queued key state, or the current one.
		int keys;
		// Taking one queued state per frame lets a press and release that arrive between two
		// frames still give one frame with the key down.
		if (keyQueueTail == keyQueueHead) {
			keys = keyMask;
		} else {
			keys = keyQueue[keyQueueHead];
			keyQueueHead = (keyQueueHead + 1) % 6;
		}
		// Bits down now but not last frame: held 0x8 and queued 0x9 give 0x1.
		newKeyMask = ~heldKeyMask & keys;
		heldKeyMask = keys;

		framesSinceTap++;

		if (newKeyMask != 0) {
			// A second identical press within 3 frames of the first becomes a double tap; clearing
			// lastTapKeyMask makes a third press start a new pair.
			if (lastTapKeyMask != 0 && framesSinceTap < 4
					&& lastTapKeyMask == newKeyMask) {
				doubleTapKeyMask = newKeyMask;
				lastTapKeyMask = 0;
			} else {
				framesSinceTap = 0;
				doubleTapKeyMask = 0;
				lastTapKeyMask = newKeyMask;
			}
		} else if (doubleTapKeyMask != 0) {
			doubleTapKeyMask = 0;
		}

		// paint the game screens.
		switch (state) {
			case 0 :			
				// When SplashScreen.finished is false, this branch reads a.bin, loads the boot
				// animations and moves to state 53, so it runs only once per visit.
				if (splash == null) {
					splash = new SplashScreen(240, 320);
				}
				splash.draw(gc);
				if (!SplashScreen.finished) {
					splash.reset();
					MenuScreen.musicEnabled = SplashScreen.musicAtStart;
					try {
						spriteCount = (resourceStream = openResource("/a.bin")).readUnsignedShort();	
						if (images == null) {
							images = new Image[spriteCount];
							animations = new FrameAnimation[spriteCount];
						}
						if (sprites == null) {
							sprites = new SpriteSheet[spriteCount];											
						}
						SpriteSheet.sheetVersions = new int[spriteCount];
						SpriteSheet.sharedLongs = new long[spriteCount];
						for (int i = 0; i < spriteCount; i++) {
							// For each sheet a skipped byte and a long for
							// SpriteSheet.sharedLongs, then size-prefixed sheet blocks; sheets
							// already loaded are skipped by their size.
							readUnsignedByte(resourceStream);
							SpriteSheet.sharedLongs[i] = resourceStream.readLong();
						}
						for (int i = 0; i < spriteCount; i++) {
							int size = resourceStream.readUnsignedShort();
							if (sprites[i] != null) {
								resourceStream.skipBytes(size);
							} else {
								SpriteSheet sheet = new SpriteSheet();
								sprites[i] = sheet;
								sheet.load(resourceStream, i);
								SpriteSheet.sheetVersions[i] = sheet.version;
							}
						}
						resourceStream.close();
						resourceStream = null;
						animations[21] = new FrameAnimation(openResource("/number.i"));
						animations[20] = new FrameAnimation(openResource("/loadingbar.i"));
						MenuScreen.frameImage = Image.createImage("/loadingbarfill.n");
						sprites[21].frames = animations[21];
						// Number and loading-bar frames go to cache slot 5, which initCache then
						// sizes to 800.
						animations[21].selectCacheSlot(5);
						sprites[20].frames = animations[20];
						animations[20].selectCacheSlot(5);					
						FrameAnimation.initCache(5, 800);
					} catch (Exception exception) {
					}
					MenuScreen.loadingTipIndex = randomRange(0, 9);
					setState(53);
				}
				break;	
			case 53 :
				MenuScreen.paintBootLoading(gc);
				try {
					// One step per progress value, each on the frame MenuScreen.loadProgress
					// equals it; other values draw only. An animation is loaded on one step and
					// wired into its sprite on a later one, and slot 5 is sized to 1200 only after
					// every selection.
					switch (MenuScreen.loadProgress) {
						case 20 :
							animations[22] = new FrameAnimation(openResource("/font.i"));
							break;
						case 30 :
							sprites[22].frames = animations[22];
							break;
						case 40 :
							animations[25] = new FrameAnimation(openResource("/ui.i"));
							break;
						case 50 :
							animations[23] = new FrameAnimation(openResource("/skillitem.i"));
							break;
						case 60 :
							animations[24] = new FrameAnimation(openResource("/a_shadow.i"));
							sprites[25].frames = animations[25];
							sprites[23].frames = animations[23];
							break;
						case 70 :
							animations[22].selectCacheSlot(5);
							break;
						case 80 :
							sprites[24].frames = animations[24];
							animations[24].selectCacheSlot(5);
							animations[25].selectCacheSlot(5);
							break;
						case 90 :
							animations[23].selectCacheSlot(5);
							break;
						case 100 :
							FrameAnimation.initCache(5, 1200);
							animations[22].prerenderFrames(false, 0);
							break;
					}
				} catch (Exception exception) {
				}
				break;
			case 31 :
				MenuScreen.drawReturnToMenuPrompt(gc);
				break;
			case 50 :
				MenuScreen.paintPauseScreen(gc);
				break;
			case 51 :
				try {
					switch (MenuScreen.loadProgress) {
						case 20 :
							// resetLevel runs twice around the image load: it drops actors and
							// level animations and calls System.gc.
							resetLevel();
							MenuScreen.backgroundImage = Image.createImage("/splash_bg02.n");
							resetLevel();
							break;
						case 60 :
							Image.createImage("/splash_banquan.n");
							MenuScreen.barImage = Image.createImage("/splash_mainmenubar.n");
							break;
						case 80 :
							MenuScreen.playTrack(-1);
							break;
					}
				} catch (Exception exception) {
				}
				MenuScreen.paintMenuLoading(gc);
				break;
			case 18 :
				gc.setColor(0);
				gc.fillRect(0, 0, 240, 320);
				MenuScreen.drawGameMenu(gc);
				MenuScreen.drawFooter();
				break;
			case 8 :
				MenuScreen.paintMainMenu(gc);
				break;
			case 34 :
				MenuScreen.paintMoreGames(gc);
				break;
			case 33 :
				MenuScreen.paintExitToChannel(gc);
				break;
			case 21 :
				MenuScreen.drawOptionsMenu(gc);
				break;
			case 15 :
				MenuScreen.paintMusicPrompt(gc);
				break;
			case 13 :
				MenuScreen.drawCredits(gc);
				break;
			case 35 :
				MenuScreen.paintNetworkExitPrompt(gc);
				break;
			case 12 :
				MenuScreen.drawHelpScreen(gc);
				break;
			case 52 :
				MenuScreen.paintEnding(gc);
				break;
			case 14 :
				gc.setColor(0);
				gc.fillRect(0, 0, 240, 320);
				MenuScreen.paintHud(gc);
				MenuScreen.paint(gc);
				MenuScreen.compactItems();
				break;
			case 27 :
				MenuScreen.paintGameOver(gc);
				break;
			case 26 :
				renderGame(gc);
				MenuScreen.paintHud(gc);
				MenuScreen.paintInnPrompt(gc);
				break;
			case 29 :
				renderGame(gc);
				MenuScreen.paintHud(gc);
				MenuScreen.paintQuestListFull(gc);
				break;
			case 11 :
				setState(16);
				break;
			case 16 :
				MenuScreen.paintClockScreen(gc);
				break;
			case 23 :
				MenuScreen.drawLoadSaveMenu(gc);
				break;
			case 25 :
				renderGame(gc);
				MenuScreen.paintHud(gc);
				MenuScreen.drawStatusDialog(gc);
				break;
			case 100 :
				switch (MenuScreen.testMenuPage) {
					case 0 :
						MenuScreen.drawCheatMenu(gc);
						break;
					case 1 :
						MenuScreen.drawScenePicker(gc);
						break;
				}
				break;
			case 30 :
				MenuScreen.paintQuitPrompt(gc);
				break;
			case 19 :
				renderGame(gc);
				MenuScreen.paintHud(gc);
				if (MenuScreen.shopChoiceOpen) {
					MenuScreen.paintShopChoice(gc);
				} else {
					switch (MenuScreen.shopMode) {
						case 0 :
							MenuScreen.paintBuyScreen(gc);
							MenuScreen.drawFooter();
							break;
						case 1 :
							MenuScreen.paintSellScreen(gc);
							MenuScreen.drawFooter();
							break;
					}
				}
				break;
			case 54 :
				MenuScreen.paintBattleLoading(gc);
				try {
					loadBattleStep();
				} catch (Exception exception) {
				}
				break;
			case 22 :
				MenuScreen.paintSceneLoading(gc);
				changeSceneStep();
				break;
			case 17 :
				Sprite.updateAll();
				renderGame(gc);
				MenuScreen.paintBattleResult(gc);
				break;
			case 9 :
				updateGame(false);
				renderGame(gc);
				if (playMode == 1) {
					MenuScreen.paintHud(gc);
				}
				MenuScreen.drawLetterbox(gc, 80);
				// Key masks come from mapKeyCode: 0x10000 is code -6, 0x20000 code -7, 0x800
				// KEY_NUM7, 0x2000 KEY_NUM9 and 0x8000 KEY_POUND. Only one of the chained actions
				// runs per frame.
				if (MenuScreen.fadeActive) {
					MenuScreen.drawFade(gc, 2);
				}
				MenuScreen.drawHitFlash(gc);
				updateQuests(8, -1);
				if (playMode == 1 && isKeyJustPressed(65536)) {
					MenuScreen.compactItems();
					setState(14);
				}
				if (isKeyJustPressed(131072)) {
					setState(18);
				} else if (isKeyJustPressed(2048)) {
					if (MenuScreen.quickItemKey7 != -1) {
						MenuScreen.consumeItem(MenuScreen.quickItemKey7);
					}
				} else if (isKeyJustPressed(8192) && MenuScreen.quickItemKey9 != -1) {
					MenuScreen.consumeItem(MenuScreen.quickItemKey9);
				} else if (playMode == 1 && isKeyJustPressed(0x8000)) {
					setState(100);
				}
				break;
			case 24 :
				renderGame(gc);
				MenuScreen.paintHud(gc);
				MenuScreen.drawSaveScreen(gc);
				MenuScreen.drawFooter();
				break;
			case 10 :
				MenuScreen.paintGameLoading(gc);
				try {
					// Steps of the game load, keyed by loadingProgress, which setState resets to 0
					// on entering state 10.
					switch (loadingProgress) {
						case 10 :
							if (backBuffer == null) {
								initBackBuffer();
							}
							resetActors();
							MenuScreen.backgroundImage = null;
							MenuScreen.barImage = null;
							// Order matters: loadSceneData fills sceneData, loadMap then replaces
							// sceneTexts and the tile sheet names that step 20 opens.
							loadSceneData(MenuScreen.currentScene);
							loadMap(MenuScreen.currentScene);
							break;
						case 20 :
							tileSprites[0] = new FrameAnimation(openResource("/" + primarySpriteName + ".i"));
							tileSprites[1] = new FrameAnimation(openResource("/" + secondarySpriteName + ".i"));
							backgroundLayers[0] = Image.createImage("/bgb_sl_01.n");
							backgroundLayers[1] = Image.createImage("/bgb_sl_02.n");
							backgroundLayers[2] = Image.createImage("/bgb_sl_03.n");
							MenuScreen.backdrop = Image.createImage("/shadowbar.n");
							// parseSceneData sets actorCount, and resetCamera sizes actorPoolIndex
							// from it, so the two must run in this order before initPlayer at step
							// 70.
							parseSceneData();
							resetCamera();
							break;
						case 30 :
							animations[4] = new FrameAnimation(openResource("/enemy_map.i"));
							animations[0] = new FrameAnimation(openResource("/hero_map.i"));
							animations[1] = new FrameAnimation(openResource("/hero_b.i"));
							break;
						case 40 :
							animations[2] = new FrameAnimation(openResource("/ef01.i"));
							animations[3] = new FrameAnimation(openResource("/ef02.i"));
							animations[13] = new FrameAnimation(openResource("/i_actor.i"));
							animations[16] = new FrameAnimation(openResource("/head_hero.i"));
							animations[17] = new FrameAnimation(openResource("/head_junguan.i"));
							animations[18] = new FrameAnimation(openResource("/head_mengmian.i"));
							animations[19] = new FrameAnimation(openResource("/head_ramirez.i"));
							break;
						case 50 :
							animations[12] = new FrameAnimation(openResource("/hours.i"));
							animations[10] = new FrameAnimation(openResource("/s1_ev.i"));
							animations[11] = new FrameAnimation(openResource("/s2_ev.i"));
							animations[14] = new FrameAnimation(openResource("/npc_move.i"));
							animations[15] = new FrameAnimation(openResource("/npc_stay.i"));
							break;
						case 60 :
							// Wires every loaded animation and image into its sprite; animations
							// below index 20 share cache slot 0, which is sized only after all
							// selections.
							for (int i = 0; i < animations.length; i++) {
								if (animations[i] != null) {
									if (i < 20) {
										animations[i].selectCacheSlot(0);
									}
									sprites[i].frames = animations[i];
								}
								if (images[i] != null) {
									sprites[i].image = images[i];
								}
							}
							tileSprites[0].selectCacheSlot(1);
							tileSprites[1].selectCacheSlot(1);
							FrameAnimation.initCache(0, 5000);
							FrameAnimation.initCache(1, 600);
							break;
						case 70 :
							initPlayer();
							tileSprites[0].prerenderFrames(true, 0);
							tileSprites[1].prerenderFrames(true, 0);
							MenuScreen.startFade(10, sceneFadeDuration, -14671840, true);
							break;
						case 80 :
							for (int i = 0; i < animations.length; i++) {
								if (animations[i] != null && (i == 0 || i == 10 || i == 11 || i == 4 || i == 12 || i == 14 || i == 15)) {
									animations[i].prerenderFrames(true, 0);
								}
							}
							MenuScreen.playTrack(1);
							break;
						case 90 :
							if (MenuScreen.currentScene != 0) {
								MenuScreen.titleAnimState = 0;
							}
							// The minimap is sized from layer 2, the collision layer.
							Minimap.setScreenSize(layerPixelWidths[2], layerPixelHeights[2]);
							break;
						case 100 :
							if (!loadedFromSave) {
								// New game inventory: slots 0 to 11 hold items 54 to 65 with count
								// 2 (512 is 2 << 8), slots 12 to 64 hold items 1 to 53 and slots
								// 65 to 80 hold items 66 to 81, with count 0.
								for (MenuScreen.slotFillIndex = 0; MenuScreen.slotFillIndex < 12; MenuScreen.slotFillIndex++) {
									itemSlots[MenuScreen.slotFillIndex] = 54 + MenuScreen.slotFillIndex;
									itemSlots[MenuScreen.slotFillIndex] = itemSlots[MenuScreen.slotFillIndex] + 512;
								}
								for (; MenuScreen.slotFillIndex >= 12 && MenuScreen.slotFillIndex <= 64; MenuScreen.slotFillIndex++) {
									itemSlots[MenuScreen.slotFillIndex] = MenuScreen.slotFillIndex - 11;
								}
								for (; MenuScreen.slotFillIndex >= 65 && MenuScreen.slotFillIndex < 81; MenuScreen.slotFillIndex++) {
									itemSlots[MenuScreen.slotFillIndex] = MenuScreen.slotFillIndex + 1;
								}
								MenuScreen.calcStats();
								MenuScreen.refillStats();
								MenuScreen.computeBarLengths();
								Actor.nextLevelExp = levelStats[Actor.playerLevel * 13 - 1];
							} else if (loadedFromSave && initPending) {
								for (int i = 0; i < 6; i++) {
									// each slot is emptied first: equipUnchecked skips a ring that is already on
									int item = MenuScreen.equippedIds[i];
									MenuScreen.equippedIds[i] = 0;
									MenuScreen.equipUnchecked(item);
								}
								// hp and mp are restored after calcStats and computeBarLengths, so
								// the recalculation does not overwrite the saved values.
								MenuScreen.calcStats();
								MenuScreen.computeBarLengths();
								Actor.player.stats[0] = savedHp;
								Actor.player.stats[1] = savedMp;
								Actor.nextLevelExp = levelStats[Actor.playerLevel * 13 - 1];
								initPending = false;
							}
							break;
					}
				} catch (Exception exception) {
				}
				break;
		}

		// Counts frames in the current state; setState resets it to 0.
		stateFrame++;
		if (firstFrame) {
			startTime = System.currentTimeMillis() / 1000L;
			firstFrame = false;
		}
		// Play time in whole seconds since startTime.
		playTime = (currentTime = System.currentTimeMillis() / 1000L)
				- startTime;
	}
	
	
	/**
	 * reset all game progress.
	 */
	static void resetState() {		
		// Values for a fresh game; loaders that follow build scene and register tables again,
		// since both are set to null here.
		MenuScreen.currentScene = 0;
		Actor.playerLevel = 49;
		MenuScreen.playerMoney = 0;
		sceneStates = null;
		LevelData.registers = null;
		inBattle = false;
		Actor.player = null;
		WorldUtil.startX = 0;
		WorldUtil.startY = 0;
		cameraFollows = true;
		for (int i = 0; i < MenuScreen.equippedIds.length; i++) {
			MenuScreen.equippedIds[i] = 0;
		}
		for (int i = 1; i < MenuScreen.partVariants.length; i++) {
			MenuScreen.partVariants[i] = 0;
		}		
		// Part variant 0 starts at 1 while every other variant is 0.
		MenuScreen.partVariants[0] = 1;		
		for (int i = 0; i < MenuScreen.equipBonus.length; i++) {
			MenuScreen.equipBonus[i] = 0;
		}		
		for (int i = 0; i < itemSlots.length; i++) {
			itemSlots[i] = 0;
		}
		for (int i = 0; i < mainQuests.length; i++) {
			mainQuests[i] = null;				
		}
		for (int i = 0; i < sideQuests.length; i++) {
			sideQuests[i] = null;
		}
		mainQuestIndex = -1;
		freeSideQuestSlot = 0;
		MenuScreen.quickItemKey7 = -1;
		MenuScreen.quickItemKey9 = -1;
		for (int i = 0; i < MenuScreen.barValues.length; i++) {
			MenuScreen.barValues[i] = 0;
		}		
		questStates = new int[200];
		MenuScreen.firstWeaponBonus = 0;
		MenuScreen.secondWeaponBonus = 0;
		MenuScreen.thirdWeaponBonus = 0;
		for (int i = 0; i < Actor.weaponLevels.length; i++) {
			Actor.weaponLevels[i] = 1;
		}		
		Actor.expPoints = 0;
	}
	
	/**
	 * load the enemy animations step by step (state 54).
	 */
	private static void loadBattleStep() {
		// Battle load steps, keyed by MenuScreen.loadProgress while state 54 is painted.
		switch (MenuScreen.loadProgress) {
			case 20 :
				// The map back buffer is dropped before enemy art loads; enterMode builds it again
				// when the battle ends.
				backBuffer = null;
				collectGarbage();
				return;
			case 40 :
				// Loads an enemy sheet only for a type that some battle participant has and whose
				// slot is still empty.
				for (int i = 0; i < battleActors.length; i++) {
					for (int j = 0; j < battleSpriteIds.length; j++) {
						if (battleActors[i] != null && battleActors[i].type == battleSpriteIds[j] && animations[battleSpriteIds[j]] == null) {
							animations[battleSpriteIds[j]] = new FrameAnimation(openResource(battleSpriteFiles[j]));
							sprites[battleSpriteIds[j]].frames = animations[battleSpriteIds[j]];
						}
					}
				}
				break;
			case 60 :
				for (int i = 0; i < battleSpriteIds.length; i++) {
					if (animations[battleSpriteIds[i]] != null) {
						animations[battleSpriteIds[i]].selectCacheSlot(4);
					}
				}
				// Battle art shares cache slot 4; enterMode clears it when returning to the map.
				FrameAnimation.initCache(4, 500);
				return;
			case 80 :
				for (int i = 0; i < battleSpriteIds.length; i++) {
					if (animations[battleSpriteIds[i]] != null) {
						animations[battleSpriteIds[i]].prerenderFrames(true, 0);
					}
				}
				playMode = 2;
				// Flag 0x20 keeps the encounter's record active, since updateGame never releases a
				// record with 0x20 set.
				actorFlags[encounterActor.spawnIndex] |= 0x20;
				MenuScreen.playTrack(0);
				break;
		}
	}
	
	/**
	 * switch to another scene step by step (state 22).
	 */
	private static void changeSceneStep() {
		try {
			switch (MenuScreen.loadProgress) {
				case 20 :
					// Player values are copied out first because resetActors sets Actor.player to
					// null and initPlayer makes a new player at step 60.
					savedHp = Actor.player.stats[0];
					savedMp = Actor.player.stats[1];
					savedExperience = Actor.expPoints;
					savedNextLevelExperience = Actor.nextLevelExp;
					resetActors();
					if (WorldUtil.pendingScene >= 0) {
						MenuScreen.currentScene = WorldUtil.pendingScene;
						WorldUtil.pendingScene = -1;
						break;
					}
					return;
				case 40 :
					// Same loading as steps 10 to 60 of state 10, in one step, with only the tile
					// sheets given a cache slot.
					loadSceneData(MenuScreen.currentScene);
					loadMap(MenuScreen.currentScene);
					tileSprites[0] = new FrameAnimation(openResource("/" + primarySpriteName + ".i"));
					tileSprites[1] = new FrameAnimation(openResource("/" + secondarySpriteName + ".i"));
					parseSceneData();
					resetCamera();
					tileSprites[0].selectCacheSlot(1);
					tileSprites[1].selectCacheSlot(1);
					FrameAnimation.initCache(1, 600);
					break;
				case 60 :
					for (int i = 0; i < animations.length; i++) {
						if (animations[i] != null) {
							sprites[i].frames = animations[i];
						}
						if (images[i] != null) {
							sprites[i].image = images[i];
						}
					}
					initPlayer();
					tileSprites[0].prerenderFrames(true, 0);
					tileSprites[1].prerenderFrames(true, 0);
					break;
				case 80 :
					MenuScreen.startFade(10, sceneFadeDuration, -14671840, true);
					MenuScreen.playTrack(1);
					if (MenuScreen.currentScene != 0) {
						MenuScreen.titleAnimState = 0;
					}
					Minimap.setScreenSize(layerPixelWidths[2], layerPixelHeights[2]);
					// The carried values are restored last, after initPlayer has created the new
					// player.
					Actor.player.stats[0] = savedHp;
					Actor.player.stats[1] = savedMp;
					Actor.expPoints = savedExperience;
					Actor.nextLevelExp = savedNextLevelExperience;
					MenuScreen.calcStats();
					MenuScreen.computeBarLengths();
					return;
			}
		} catch (Exception ex) {}
	}	
	
	/**
	 * end a battle and return to the map when mode is odd, otherwise start loading a battle.
	 * @param mode 1 for the map, 0 for a battle.
	 */
	public static void enterMode(int mode) {
		if ((mode & 1) != 0) {
			playMode = mode;
			
			// iterNext is saved before the call because deactivateActor rewrites the link of the
			// slot it releases.
			for (int i = activeListHead; i >= 0; i = iterNext) {
				iterNext = actorNext[i];
				Actor actor;
				if ((actor = actorPool[i]).inBattle) {
					deactivateActor(actor.poolSlot);
				}
			}
			
			inBattle = false;
			Actor.copyStats(Actor.player, Actor.savedPlayer);
			for (int i = 0; i < 7; i++) {
				if (battleActors[i] != null) {
					if (battleActors[i].poolSlot >= 0) {
						deactivateActor(battleActors[i].poolSlot);
					}
					battleActors[i] = null;
				}
			}
			// 0x800 and 0x1000 stop updateGame from activating this record again, so a beaten
			// encounter stays gone.
			actorFlags[encounterActor.spawnIndex] |= 0x1800;
			if (encounterActor.poolSlot != -1) {
				deactivateActor(encounterActor.poolSlot);
			}
			encounterActor = null;
			battleParams[0] = 0;
			battleParams[1] = 0;
			battleParams[2] = 0;
			playMode = 1;
			inBattle = false;
			// The map player comes back from savedPlayer; in states 40 and 41 it is put into state
			// 40 instead of state 1.
			if ((Actor.player = Actor.savedPlayer).state != 41 && Actor.player.state != 40) {
				Actor.player.changeState(1, 2, 0, 0, true);
			} else {
				Actor.selected = Actor.mainIndex;
				Actor.player.changeState(40, 15, 0, 0, true);
			}
			Actor.phase = 0;
			
			for (int i = 0; i < battleSpriteIds.length; i++) {
				animations[battleSpriteIds[i]] = null;
			}
			// Battle animations and their cache slot 4 are dropped, memory is collected, and the
			// back buffer from before the battle is rebuilt and fully redrawn.
			FrameAnimation.clearCache(4, true);
			collectGarbage();
			initBackBuffer();
			updateCamera(true);
			viewportDirty = true;
			updateDirtyRegion(cameraX, cameraY);
			MenuScreen.startFade(2, 6, -14671840, true);
			MenuScreen.playTrack(1);
		} else {
			setState(54);
		}
		// Runs after both branches and snaps the camera straight to its target.
		updateCamera(false);
	}	
	
	
	/**
	 * reset the actor pool.
	 */
	private static void resetActors() {
		cameraFollows = true;
		MenuScreen.titleAnimState = 10;
		Requirement.commandPending = false;
		Actor.player = null;
		cutsceneDone = false;
		playMode = 1;
		MenuScreen.hitFlashFrame = 5;
		activeActorCount = 0;
		// Links every slot into the free list in order 0 to 499; slot 5 gets runtime id -69.
		for (int i = 0; i < 500; i++) {
			actorNext[i] = (short) (i + 1);
			actorPrev[i] = (short) (i - 1);
			actorPool[i].poolSlot = -1;
			actorPool[i].reset();
			runtimeIds[i] = -i - 64;
			actorPool[i].linked = null;
		}

		actorPrev[0] = -1;
		actorNext[499] = -1;
		activeListHead = -1;
		freeListHead = 0;
		Sprite.resetPool();
		MenuScreen.lastDialogueLine = -1;
	}
	
	/**
	 * reset actors and drop the level animations.
	 */
	private static void resetLevel() {
		resetActors();
		// Drops cache slot 0 and the animations in slots 0 to 14, which the state-10 loader fills
		// again.
		FrameAnimation.clearCache(0, true);
		for (int i = 0; i < 15; i++) {
			animations[i] = null;
		}
		System.gc();
	}
	
	/**
	 * getActor.
	 * @param index int.
	 * @return Actor.
	 */
	public static Actor getActor(int index) {
		// Returns only an actor that is already active, unlike findActor, which activates the
		// record; negative and inactive indexes give null.
		if (index < 0) {
			return null;
		}
		short poolIndex;
		if ((poolIndex = actorPoolIndex[index]) < 0) {
			return null;
		}
		return actorPool[poolIndex];
	}		
	

	/**
	 * activate the initial actors and place the player.
	 */
	private static void initPlayer() {
		// Records flagged 0x10 are activated at once, before the player is placed.
		for (int i = 0; i < actorCount; i++) {
			if ((actorFlags[i] & 0x10) != 0) {
				try {
					activateActor(i, false);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}
		if (Actor.player == null) {
			// Positions are fixed point with 8 fraction bits, so a start tile value of 30 becomes
			// 7680.
			Actor.player = Actor.create(0, 2, WorldUtil.startX << 8, WorldUtil.startY << 8, false);
		} else if (WorldUtil.startX > 0 || WorldUtil.startY > 0) {
			Actor.player.posX = WorldUtil.startX << 8;
			Actor.player.posY = WorldUtil.startY << 8;
		}
		Actor.player.moveDir = WorldUtil.startDir;
		Actor.player.standsOn(0);
		updateCamera(false);
	}
	
	/**
	 * set state.
	 */
	public static void setState(int newState) {		
		previousState = state;
		state = newState;
		stateFrame = 0;
		// Loaders for states 10 and 11 start from progress 0.
		if (state == 11 || state == 10) {
			loadingProgress = 0;
		}
	}		
	
	/**
	 * load map.
	 * @param index int.
	 * @throws IOException.
	 */
	private static void loadMap(int index) throws IOException {
		DataInputStream stream;
		// p<index>.bin: an unsigned byte layer count; per layer a short width and height, byte
		// tile width and height, and width * height tile bytes stored row by row. Then the map
		// strings and the two sheet names follow.
		layerTiles = new byte[layerCount = readUnsignedByte(stream = openResource("/p" + index + ".bin"))][];
		layerWidths = new int[layerCount];
		layerHeights = new int[layerCount];
		layerPixelWidths = new int[layerCount];
		layerPixelHeights = new int[layerCount];
		for (int k = 0; k < layerCount; k++) {
			layerWidths[k] = readSignedShort(stream);
			layerHeights[k] = readSignedShort(stream);
			tileWidth = readUnsignedByte(stream);
			tileHeight = readUnsignedByte(stream);
			layerPixelWidths[k] = layerWidths[k] * tileWidth;
			layerPixelHeights[k] = layerHeights[k] * tileHeight;
			layerTiles[k] = new byte[layerWidths[k] * layerHeights[k]];
			stream.readFully(layerTiles[k]);
		}
		short textCount;
		sceneTexts = new String[textCount = readSignedShort(stream)];
		for (int i = 0; i < textCount; i++) {
			sceneTexts[i] = stream.readUTF();
		}
		primarySpriteName = stream.readUTF();
		secondarySpriteName = stream.readUTF();
		stream.close();
		System.gc();
	}
	
	/**
	 * start a quest, or set the state of the running quest.
	 * @param newState the state the track is set to.
	 * @param questId the quest number.
	 */
	public static boolean setQuestState(int newState, int questId) {
		// questNo indexes questStates, while questId becomes the zero-based id; ids up to 38 after
		// the decrement are main quests.
		int questNo = questId;
		questId--;
		if (questStates[questNo] != 1 && questStates[questNo] != 4) {
			// A side quest can start only while one of the three side quest entries is free.
			if (freeSideQuestSlot == -1 && questId > 38) {
				return false;
			}
			questStates[questNo] = 1;
			if (questId <= 38) {
				mainQuestIndex++;
				mainQuests[mainQuestIndex] = new StageTrack();
				mainQuests[mainQuestIndex].init(questId, 1, newState, questNo);
				MenuScreen.showFlash(-2, mainQuests[mainQuestIndex].nameTextIndex, 50);
			} else {				
				// Quest numbers 60 and up map down by 22, so 60 becomes 38.
				if (++questId >= 60) {
					questId = questId - 60 + 38;
				}
				sideQuests[freeSideQuestSlot] = new StageTrack();
				sideQuests[freeSideQuestSlot].init(questId, 2, newState, questNo);
				MenuScreen.showFlash(-2, sideQuests[freeSideQuestSlot].nameTextIndex, 50);
				freeSideQuestSlot = findFreeSideQuestSlot();
			}
		} else if (questId <= 38) {
			// Only the newest main quest can finish, and only when its slot matches this quest
			// number and applyState accepts the new state.
			if (mainQuestIndex >= 0 && mainQuests[mainQuestIndex] != null && mainQuests[mainQuestIndex].slotIndex == questNo && mainQuests[mainQuestIndex].applyState(newState)) {
				questStates[questNo] = 2;
				MenuScreen.showFlash(-3, mainQuests[mainQuestIndex].nameTextIndex, 50);
			}
		} else {
			for (int i = 0; i < sideQuests.length; i++) {
				if (sideQuests[i] != null && sideQuests[i].slotIndex == questNo && sideQuests[i].applyState(newState)) {
					questStates[questNo] = 2;
					MenuScreen.showFlash(-3, sideQuests[i].nameTextIndex, 50);
					sideQuests[i] = null;                                                  
					// close the gap left by the finished entry.
					if (sideQuests[0] == null) {
						sideQuests[0] = sideQuests[1];
						sideQuests[1] = sideQuests[2];
						sideQuests[2] = null;
					}
					if (sideQuests[1] == null) {
						sideQuests[1] = sideQuests[2];
						sideQuests[2] = null;
					}
					freeSideQuestSlot = findFreeSideQuestSlot();
				}
			}
		}
		return true;
	}
	
	/**
	 * pass a game event to the running quests.
	 */
	public static void updateQuests(int eventMode, int eventValue) {
		// Called with mode 8 once per map frame and with mode 32 and the item id when an item is
		// gained.
		if (mainQuestIndex >= 0 && mainQuests[mainQuestIndex] != null) {
			mainQuests[mainQuestIndex].update(eventMode, eventValue);
		}
		for (int i = 0; i < sideQuests.length; i++) {
			if (sideQuests[i] != null) {
				sideQuests[i].update(eventMode, eventValue);
			}
		}
	}
	
	/**
	 * find a free side quest entry.
	 * @return the slot or -1.
	 */
	private static int findFreeSideQuestSlot() {
		// Returns the lowest free index, so new side quests fill the packed entries from the
		// front.
		for (int i = 0; i < 3; i++) {
			if (sideQuests[i] == null) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * get the state of a quest.
	 * @param questNo the quest number.
	 * @return int the quest state.
	 */
	public static int getQuestState(int questNo) {
		return questStates[questNo];
	}

	/**
	 * saveSceneState.
	 */
	public static void saveSceneState() {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			// Stage states go out in stage order, and loadSceneData reads them back in the same
			// order when the scene is loaded again.
			for (int i = 0; i < LevelData.stages.length; i++) {
				LevelData.stages[i].save(out);
			}			
			sceneStates[MenuScreen.currentScene] = stream.toByteArray();
		} catch (Exception ex) {}
	}	
	
	/**
	 * loadState.
	 */
	public static void loadState() {
		try {
			// Fields are read in the order saveState writes them; any read error is swallowed and
			// leaves the fields read so far set.
			ByteArrayInputStream stream = new ByteArrayInputStream(saveBuffer);
			DataInputStream in = new DataInputStream(stream);
			MenuScreen.savedClock[0] = in.readInt();
			MenuScreen.savedClock[1] = in.readInt();
			MenuScreen.savedClock[2] = in.readInt();
			MenuScreen.savedClock[3] = in.readInt();
			MenuScreen.savedClock[4] = in.readInt();
			Actor.playerLevel = readUnsignedByte(in);
			Actor.expPoints = in.readInt();
			MenuScreen.playerMoney = in.readInt();
			MenuScreen.currentScene = readUnsignedByte(in);
			WorldUtil.startX = readInt(in);
			WorldUtil.startY = readInt(in);
			playTime = in.readLong();
			// startTime is moved back so the play time continues from the saved value.
			startTime = System.currentTimeMillis() / 1000L - playTime;
			savedHp = readInt(in);
			savedMp = readInt(in);
			MenuScreen.quickItemKey7 = readInt(in);
			MenuScreen.quickItemKey9 = readInt(in);
			// Counts stored in the save bound the loops; the weapon use list reuses the weapon
			// level count.
			byte equipCount = readUnsignedByte(in);
			for (int i = 0; i < equipCount; i++) {
				MenuScreen.equippedIds[i] = in.readInt();
			}
			byte levelCount = readUnsignedByte(in);
			for (int i = 0; i < levelCount; i++) {
				Actor.weaponLevels[i] = in.readInt();
			}
			for (int i = 0; i < levelCount; i++) {
				Actor.weaponUses[i] = in.readInt();
			}
			MenuScreen.firstWeaponBonus = in.readInt();
			MenuScreen.secondWeaponBonus = in.readInt();
			MenuScreen.thirdWeaponBonus = in.readInt();
			byte itemCount = readUnsignedByte(in);
			for (int i = 0; i < itemCount; i++) {
				itemSlots[i] = in.readInt();
			}
			short registerCount;
			// -1 marks a save made while no register table existed.
			if ((registerCount = readSignedShort(in)) != -1) {
				LevelData.registers = new int[registerCount];
				for (int i = 0; i < registerCount; i++) {
					LevelData.registers[i] = in.readInt();
				}
			}
			short sceneCountSaved;
			if ((sceneCountSaved = readSignedShort(in)) != -1) {
				sceneStates = new byte[sceneCountSaved][];
				for (int i = 0; i < sceneCountSaved; i++) {
					short size;
					// A size of -1 marks a scene with no saved state, which stays null.
					if ((size = in.readShort()) != -1) {
						sceneStates[i] = new byte[size];
						in.readFully(sceneStates[i]);
					}
				}
			}
			for (int i = 0; i < 200; i++) {
				questStates[i] = in.readByte();
			}
			// Each side quest is saved as its index followed by its data, and a -1 ends the list.
			// This loop takes them as long as the indexes come in ascending order, as saveState
			// writes them.
			freeSideQuestSlot = readSignedShort(in);
			short savedSideIndex = readSignedShort(in);
			for (int i = 0; i < sideQuests.length; i++) {
				if (savedSideIndex != i) {
					continue;
				}
				sideQuests[i] = new StageTrack();
				sideQuests[i].load(in);
				if ((savedSideIndex = readSignedShort(in)) == -1) {
					break;
				}
			}
			mainQuestIndex = readSignedShort(in);
			short savedMainIndex = readSignedShort(in);
			for (int i = 0; i < mainQuests.length; i++) {
				if (savedMainIndex != i) {
					continue;
				}
				mainQuests[i] = new StageTrack();
				mainQuests[i].load(in);
				if ((savedMainIndex = readSignedShort(in)) == -1) {
					break;
				}
			}
			
			downloadedQuest[0] = in.readByte();        				
			in.close();
			stream.close();
			MenuScreen.updateWeaponPower();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * saveState.
	 */
	public static void saveState() {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(stream)).writeInt(MenuScreen.clockYear);
			out.writeInt(MenuScreen.clockMonth);
			out.writeInt(MenuScreen.clockDay);
			out.writeInt(MenuScreen.clockHour);
			out.writeInt(MenuScreen.minutes);
			out.writeByte(Actor.playerLevel);
			out.writeInt(Actor.expPoints);
			out.writeInt(MenuScreen.playerMoney);
			out.writeByte(MenuScreen.currentScene);
			if (Actor.player == null) {
				out.writeInt(0);
				out.writeInt(0);
			} else {
				// Positions are saved in whole pixels and come back as WorldUtil.startX and
				// startY, which initPlayer shifts back to fixed point.
				out.writeInt(Actor.player.posX >> 8);
				out.writeInt(Actor.player.posY >> 8);
			}
			out.writeLong(playTime);
			// hp and mp are written only while the save screen, state 24, is shown.
			if (state == 24) {
				out.writeInt(Actor.player.stats[0]);
				out.writeInt(Actor.player.stats[1]);
			}
			out.writeInt(MenuScreen.quickItemKey7);
			out.writeInt(MenuScreen.quickItemKey9);
			// Each list is prefixed with its length in one byte, which loadState uses as the loop
			// bound.
			out.writeByte(MenuScreen.equippedIds.length);
			for (int i = 0; i < MenuScreen.equippedIds.length; i++) {
				out.writeInt(MenuScreen.equippedIds[i]);
			}
			out.writeByte(Actor.weaponLevels.length);
			for (int i = 0; i < Actor.weaponLevels.length; i++) {
				out.writeInt(Actor.weaponLevels[i]);
			}
			for (int i = 0; i < Actor.weaponUses.length; i++) {
				out.writeInt(Actor.weaponUses[i]);
			}
			out.writeInt(MenuScreen.firstWeaponBonus);
			out.writeInt(MenuScreen.secondWeaponBonus);
			out.writeInt(MenuScreen.thirdWeaponBonus);
			out.writeByte(itemSlots.length);
			for (int i = 0; i < itemSlots.length; i++) {
				out.writeInt(itemSlots[i]);
			}
			if (LevelData.registers != null) {
				out.writeShort(LevelData.registers.length);
				for (int i = 0; i < LevelData.registers.length; i++) {
					out.writeInt(LevelData.registers[i]);
				}
			} else {
				out.writeShort(-1);
			}
			if (sceneStates == null) {
				out.writeShort(-1);
			} else {
				out.writeShort(sceneStates.length);
				for (int i = 0; i < sceneStates.length; i++) {
					if (sceneStates[i] != null) {
						out.writeShort(sceneStates[i].length);
						out.write(sceneStates[i]);
					} else {
						out.writeShort(-1);
					}
				}
			}
			for (int i = 0; i < 200; i++) {
				out.writeByte(questStates[i]);
			}
			out.writeShort(freeSideQuestSlot);
			for (int i = 0; i < sideQuests.length; i++) {
				if (sideQuests[i] != null) {
					out.writeShort(i);
					sideQuests[i].save(out);
				}
			}
			out.writeShort(-1);
			out.writeShort(mainQuestIndex);
			for (int i = 0; i < mainQuests.length; i++) {
				if (mainQuests[i] != null) {
					out.writeShort(i);
					mainQuests[i].save(out);
				}
			}
			out.writeShort(-1);
			// Closes the list of main quests written as index and data pairs.
			out.writeByte(downloadedQuest[0]);
			saveBuffer = stream.toByteArray();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * write a zeroed save buffer to the given record.
	 * @param slot the record id.
	 */
	public static void clearSlot(int slot) {
		// saveState gives a buffer of the current save size, which is then zeroed; hasSave reads
		// such a record as empty.
		saveState();
		for (int i = 0; i < saveBuffer.length; i++) {
			saveBuffer[i] = 0;
		}
		writeRecord(slot);
	}	
	
	/**
	 * read a record into the save buffer, creating three empty records first if the store is empty.
	 * @param index the record id.
	 */
	protected static boolean loadRecord(int index) {
		try {
			// Record ids start at 1. When the store is empty, three zeroed records are added and
			// saveBuffer stays zeroed instead of being read.
			if ((recordStore = RecordStore.openRecordStore("tm.sav", true)).getNumRecords() != 0) {
				saveBuffer = recordStore.getRecord(index);
				recordStore.closeRecordStore();
				recordStore = null;
				return true;
			}
			saveState();
			for (int i = 0; i < saveBuffer.length; i++) {
				saveBuffer[i] = 0;
			}
			recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
			recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
			recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
			recordStore.closeRecordStore();
			recordStore = null;
			return true;
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
			recordStore = null;
		}
		return false;
	}
	
	/**
	 * hasSave.
	 * @return boolean.
	 */
	public static boolean hasSave(int index) {
		loadRecord(index);
		// Byte 3 is the low byte of the first int that saveState writes; a zeroed record has 0
		// there.
		if (saveBuffer[3] == 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * write the save buffer to the given record.
	 * @param index the record id.
	 * @return true on success.
	 */
	protected static boolean writeRecord(int index) {
		try {
			// On an empty store the buffer becomes record 1 whatever the index, followed by two
			// zeroed records, and saveBuffer is left zeroed.
			if ((recordStore = RecordStore.openRecordStore("tm.sav", true)).getNumRecords() != 0) {
				recordStore.setRecord(index, saveBuffer, 0, saveBuffer.length);
			} else {
				recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
				for (int i = 0; i < saveBuffer.length; i++) {
					saveBuffer[i] = 0;
				}
				recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
				recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
			}
			recordStore.closeRecordStore();
			recordStore = null;
			return true;
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
			recordStore = null;
		}
		return false;
	}
	
	/**
	 * add an amount of an item; the count is kept above the low 8 bits.
	 * @param item the item id.
	 * @param amount the amount added.
	 */
	public static void applyItem(int item, int amount) {
		// The first reward fills the reward fields; while they are already in use, the bonus
		// fields take the next one.
		MenuScreen.rewardPanelTimer = 0;
		if (MenuScreen.rewardItemId == 0 && MenuScreen.rewardItemCount == 0) {
			MenuScreen.rewardItemId = item;
			MenuScreen.rewardItemCount = amount;
		} else {
			MenuScreen.bonusId = item;
			MenuScreen.bonusCount = amount;
		}
		// Ids 82 and 83 add money and experience directly and take no inventory slot.
		if (item == 82) {
			MenuScreen.playerMoney += amount;
			return;
		}
		if (item == 83) {
			Actor.expPoints += amount;
			MenuScreen.advanceProgress();
			return;
		}
		int slot;
		if ((slot = findItemIndex(item)) == -1) {
			// The loop does not stop at the first match, so the last empty slot is used.
			for (int i = 0; i < 81; i++) {
				if (itemSlots[i] == 0) {
					freeItemSlot = i;
				}
			}
			// The count is rebuilt from the old count: slot 0x235 plus 3 gives 53 + (5 << 8),
			// which is 0x535.
			itemSlots[freeItemSlot] = item + ((itemSlots[freeItemSlot] >> 8) + amount << 8);
		} else {
			itemSlots[slot] = item + ((itemSlots[slot] >> 8) + amount << 8);
		}
		MenuScreen.showFlash(1, item, 50);
		updateQuests(32, item);	
	}	
	
	/**
	 * findItemIndex(int item).
	 * @param item
	 * @return the slot or -1.
	 */
	public static int findItemIndex(int item) {
		for (int i = 0; i < 81; i++) {
			// Matches on the low byte only, so item 0 matches the first empty slot.
			if ((itemSlots[i] & 0xff) == item) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * getItemCount(int item).
	 * @param item
	 * @return
	 */
	public static int getItemCount(int item) {
		int index = findItemIndex(item);
		if (index != -1) {
			// Bits 8 to 15 hold the count; 0 is returned for an item with no slot.
			return itemSlots[index] >> 8 & 0xff;
		}
		return 0;
	}
	
	/**
	 * exitGame.
	 */
	public static void exitGame() {
		Midlet.instance.destroyApp(true);
		Midlet.instance.notifyDestroyed();
	}
	
	/**
	 * stopGame.
	 */
	public static void stopGame() {
		MenuScreen.stopMusic();
		stopRequested = true;
	}
	
	/**
	 * run method.
	 */
	public final void run() {
		// repaint plus serviceRepaints waits for paint to finish, so each pass of the loop is one
		// whole frame.
		repaint();
		while (!stopRequested) {
			if (lastFrameMillis != 0L) {
				accumulatedMillis += System.currentTimeMillis() - lastFrameMillis;
			}
			lastFrameMillis = System.currentTimeMillis();			
			repaint();
			serviceRepaints();
			// A frame that took more than 3 seconds pauses the game as if it had been hidden.
			if (System.currentTimeMillis() - lastFrameMillis > 3000L) {
				hideNotify();
			}
			// After a clock jump of more than 10 seconds the wait is skipped.
			if (Math.abs(lastFrameMillis - System.currentTimeMillis()) > 10000L) {
				continue;
			}			
			// Yields until frameLimit ms after the frame start, or until the clock goes backwards;
			// with 70 ms frames run at most about 14 per second.
			do {
				Thread.yield();
			} while (System.currentTimeMillis() < lastFrameMillis + frameLimit && System.currentTimeMillis() >= lastFrameMillis);
		}
		exitGame();
	}
	
	/**
	 * randomRange(int min, int max).
	 * @param min
	 * @param max
	 * @return
	 */
	static int randomRange(int min, int max) {
		// Both ends are included: randomRange(0, 9) gives the absolute value modulo 10, that is 0
		// to 9.
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}	
	
	// Stream and byte helpers; read errors are rethrown unchecked.
	static byte readSignedByte(DataInputStream in) {
		try {
			return in.readByte();
		} catch (IOException ex) {
			// The generic call lets a checked IOException leave without a throws clause.
			throw MainGameCanvas.<RuntimeException>rethrow(ex);
		}
	}
	static byte readUnsignedByte(DataInputStream stream) {
		try {
			// The byte cast undoes the mask, so a stored 200 comes back as -56.
			return (byte) (stream.readByte() & 0xff);
		} catch (IOException ex) {
			throw MainGameCanvas.<RuntimeException>rethrow(ex);
		}
	}
	static int readUnsignedShort(DataInputStream stream) {
		try {
			// Big-endian: bytes 0x01 and 0x02 give 258.
			return (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
		} catch (IOException ex) {
			throw MainGameCanvas.<RuntimeException>rethrow(ex);
		}
	}
	static short readSignedShort(DataInputStream stream) {
		try {
			// Only the low byte is masked, so the high byte keeps its sign: 0xFF 0xFE gives -2.
			return (short) ((stream.readByte() << 8) | stream.readByte() & 0xff);
		} catch (IOException ex) {
			throw MainGameCanvas.<RuntimeException>rethrow(ex);
		}
	}
	static int readInt(DataInputStream stream) {
		try {
			// Big-endian, the same byte order as DataInputStream.readInt.
			return (((stream.readByte() & 0xff) << 24) | ((stream.readByte() & 0xff) << 16))
					| ((stream.readByte() & 0xff) << 8) | stream.readByte()
					& 0xff;
		} catch (IOException ex) {
			throw MainGameCanvas.<RuntimeException>rethrow(ex);
		}
	}

	static int readBytes(DataInputStream stream, byte dest[], int startOffset,
			int len) {
		// Fills dest from index 0; returns -1 for a null array, a length longer than the array or
		// any read failure.
		if (dest == null) {
			return -1;
		}
		if (len > dest.length) {
			return -1;
		}
		int count;
		for (count = 0; count < len; count++)
			try {
				dest[count] = stream.readByte();
			} catch (Exception exception) {
				return -1;
			}
		return count;
	}
	static boolean readBoolean(DataInputStream stream) {
		try {
			// Only a byte equal to 1 counts as true.
			if (stream.readByte() == 1) {
				return true;
			}
			return false;
		} catch (IOException ex) {
			throw MainGameCanvas.<RuntimeException>rethrow(ex);
		}
	}
	private static short readShortAt(byte bytes[], int offset) {
		// Big-endian short from an array, the same as combineShort on two bytes.
		return (short) ((bytes[offset] << 8) + (bytes[offset + 1] & 0xff));
	}
	static short combineShort(byte high, byte low) {
		return (short) (high << 8 | low & 0xff);
	}
	static int readIntAt(byte bytes[], int offset, int len) {
		int ret = 0;
		// Big-endian value of len bytes: readIntAt with bytes 0x01 0x02 and len 2 gives 258.
		for (int i = 0; i < len; i++) {
			ret = ret << 8 | bytes[offset + i] & 0xff;
		}
		return ret;
	}


	/**
	 * load the actor data and the scripts of the given scene from c.bin.
	 * @param sceneIndex the scene.
	 * @throws IOException.
	 */
	private static void loadSceneData(int sceneIndex) throws IOException {
		DataInputStream stream;
		// c.bin: an unsigned short scene count, then one 4-byte end offset per scene; scene i
		// starts at the end offset of scene i - 1, counted from the end of the table.
		sceneOffsets = new byte[(sceneCountRead = (stream = openResource("/c.bin"))
				.readUnsignedShort()) << 2];
		stream.readFully(sceneOffsets, 0, sceneCountRead << 2);
		int offset = 0;
		// Scene 2 reads its start from bytes 4 to 7 of the table, the end offset of scene 1.
		if (sceneIndex > 0) {
			offset = readIntAt(sceneOffsets, sceneIndex - 1 << 2, 4);
		}
		stream.skipBytes(offset);
		sceneCount = sceneCountRead;
		// Created only once, so saved scene states survive scene changes and a load.
		if (sceneStates == null) {
			sceneStates = new byte[sceneCount][];
		}
		stream.readUnsignedShort();
		int dataLength;
		sceneData = new byte[dataLength = readInt(stream)];
		stream.readFully(sceneData, 0, dataLength);
		short registerCount = readSignedShort(stream);
		// Created only when missing, so register values carry over between scenes.
		if (LevelData.registers == null) {
			LevelData.registers = new int[registerCount];
		}
		short stageCount;
		LevelData.stages = new LevelData[stageCount = readSignedShort(stream)];
		for (int i = 0; i < stageCount; i++) {
			LevelData stage = new LevelData();
			stage.regionId = readSignedShort(stream);
			readSignedShort(stream);
			stage.alwaysActive = readBoolean(stream);
			stage.stageRect = new short[4];
			stage.stageRect[0] = readSignedShort(stream);
			stage.stageRect[1] = readSignedShort(stream);
			stage.stageRect[2] = readSignedShort(stream);
			// Width and height are stored; adding the corner turns them into right and bottom.
			stage.stageRect[2] += stage.stageRect[0];
			stage.stageRect[3] = readSignedShort(stream);
			stage.stageRect[3] += stage.stageRect[1];
			byte entryCount = stream.readByte();
			stage.actorIds = new int[entryCount];
			// Three shorts per entry are skipped; only the fourth, the actor id, is kept.
			for (int k = 0; k < entryCount; k++) {
				readSignedShort(stream);
				readSignedShort(stream);
				readSignedShort(stream);
				stage.actorIds[k] = readSignedShort(stream);
			}
			short slotCount = readSignedShort(stream);
			stage.requirements = new Requirement[slotCount];
			for (int k = 0; k < slotCount; k++) {
				Requirement req = new Requirement();
				req.startsNext = readBoolean(stream);
				req.repeatable = readBoolean(stream);
				req.rerunAfterLoad = readBoolean(stream);
				req.runsAlongside = readBoolean(stream);
				byte conditionCount = stream.readByte();
				req.eventChecks = new EventCheck[conditionCount];
				for (int c = 0; c < conditionCount; c++) {
					req.eventChecks[c] = new EventCheck(req);
					EventCheck condition = req.eventChecks[c];
					condition.kind = stream.readByte();
					condition.arg = stream.readByte();
					condition.operand = stream.readByte();
					condition.comparison = stream.readByte();
					stream.readByte();
					byte valueKind = stream.readByte();
					// Value kind 1 carries one int, kind 2 carries two ints of which only the
					// first is kept.
					if (valueKind == 1) {
						condition.expected = readInt(stream);
					} else if (valueKind == 2) {
						condition.expected = readInt(stream);
						readInt(stream);
					}
					condition.invert = readBoolean(stream);
				}
				byte actionCount = stream.readByte();
				req.commands = new ScriptCommand[actionCount];
				for (int c = 0; c < actionCount; c++) {
					req.commands[c] = new ScriptCommand(req);
					ScriptCommand action = req.commands[c];
					action.kind = stream.readByte();
					action.op = stream.readByte();
					action.arg0 = stream.readByte();
					action.arg1 = stream.readByte();
					byte valueKind = stream.readByte();
					// Value kind 1 carries arg2, kind 2 carries arg2 and arg3.
					if (valueKind == 1) {
						action.arg2 = readSignedShort(stream);
					} else if (valueKind == 2) {
						action.arg2 = readSignedShort(stream);
						action.arg3 = readSignedShort(stream);
					}
					action.chainNext = readBoolean(stream);
				}
				req.ownerStage = stage;
				req.id = k;
				stage.requirements[k] = req;
			}
			LevelData.stages[i] = stage;
		}
		stream.close();
		System.gc();
		try {
			// A scene visited before gets its stage states back in the order saveSceneState wrote
			// them.
			if (sceneStates[MenuScreen.currentScene] != null) {
				ByteArrayInputStream savedBytes = new ByteArrayInputStream(
						sceneStates[MenuScreen.currentScene]);
				DataInputStream savedStream = new DataInputStream(savedBytes);
				for (int i = 0; i < LevelData.stages.length; i++) {
					LevelData.stages[i].load(savedStream);
				}
				savedStream.close();
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * parse the actor records and the cutscene triggers from sceneData.
	 */
	private static void parseSceneData() {
		// sceneData begins with a 2-byte actor count; each record starts with a 2-byte length L,
		// and the next record begins at pos + 6 + L.
		actorOffsets = new int[actorCount = readIntAt(sceneData, 0, 2)];
		int pos = 2;
		actorBoxes = new short[actorCount << 2];
		actorFlags = new int[actorCount];
		for (int i = 0; i < actorCount; i++) {
			actorOffsets[i] = pos;
			// The flags field is four bytes cast to short, so bits above 15 are lost.
			actorFlags[i] = (short) readIntAt(sceneData, pos + 4, 4);
			// The box is four shorts at record offsets 14, 16, 18 and 20.
			actorBoxes[i << 2] = (short) readIntAt(sceneData, pos + 10 + 3 + 1, 2);
			actorBoxes[(i << 2) + 1] = (short) readIntAt(sceneData, pos + 12 + 3 + 1, 2);
			actorBoxes[(i << 2) + 2] = (short) readIntAt(sceneData, pos + 14 + 3 + 1, 2);
			actorBoxes[(i << 2) + 3] = (short) readIntAt(sceneData, pos + 16 + 3 + 1, 2);
			pos += 6 + readIntAt(sceneData, pos, 2);
		}
		// After the records comes one trigger count byte; 0 means no triggers, and the trigger
		// arrays keep their earlier values.
		if ((sceneTriggerCount = sceneData[pos]) != 0) {
			pos++;
			triggerDurations = new short[sceneTriggerCount];
			triggerActorCounts = new byte[sceneTriggerCount];
			triggerActors = new short[sceneTriggerCount][];
			triggerFrames = new byte[sceneTriggerCount][][];
			for (int t = 0; t < sceneTriggerCount; t++) {
				triggerDurations[t] = readShortAt(sceneData, pos);
				pos += 2;
				byte participants = sceneData[pos];
				pos++;
				triggerActorCounts[t] = participants;
				triggerActors[t] = new short[participants];
				triggerFrames[t] = new byte[participants][];
				for (int ai = 0; ai < participants; ai++) {
					triggerActors[t][ai] = readShortAt(sceneData, pos);
					pos += 2;
					byte frameCount = sceneData[pos];
					pos++;
					// Each keyframe is 9 bytes, so 4 keyframes copy 36 bytes.
					triggerFrames[t][ai] = new byte[frameCount * 9];
					byte dest[] = triggerFrames[t][ai];
					System.arraycopy(sceneData, pos, dest, 0, dest.length);
					pos += triggerFrames[t][ai].length;
				}
			}
		}
	}

	/**
	 * Writes into the caller's array; updateGame passes the shared Actor.hitBox, so the result is
	 * overwritten on the next call.
	 */
	private static short[] getActorBox(int index, short out[]) {
		out[0] = actorBoxes[index << 2];
		out[1] = actorBoxes[(index << 2) + 1];
		out[2] = actorBoxes[(index << 2) + 2];
		out[3] = actorBoxes[(index << 2) + 3];
		return out;
	}

	static boolean rectsOverlap(short a[], short b[]) {
		// Rectangles are left, top, right, bottom. A zero-width rectangle never overlaps, and
		// rectangles that only touch at an edge do not overlap.
		if (a[0] != a[2]
				&& b[0] != b[2]
				&& a[0] < b[2]
				&& a[2] > b[0]
				&& a[1] < b[3]
				&& a[3] > b[1]) {
			return true;
		}
		return false;
	}

	// Actor pool.
	static Actor activateActor(int index, boolean force) {
		(new StringBuffer()).append("actor #").append(index).append(
				" has been already activated.").toString();
		short poolIndex;
		if ((poolIndex = (short) freeListHead) < 0) {
			return null;
		}
		// Activation goes ahead when the record is not yet bound to a pool slot, when force is set, or
		// for a runtime actor (index < 0). loadFromData must also succeed; if it fails, the pool slot
		// stays on the free list.
		if (!(index >= 0 && !force && actorPoolIndex[index] >= 0)
				&& actorPool[poolIndex].loadFromData(poolIndex, index)) {
			if (index >= 0) {
				actorPoolIndex[index] = poolIndex;
			} else {
				// Runtime actors take the pool slot's current negative id as their spawnIndex, so
				// findActor can locate them later.
				index = actorPool[poolIndex].spawnIndex = runtimeIds[poolIndex];
			}
			// Pops the pool slot from the head of the free list, then pushes it on the head of the
			// active list. Both lists are doubly linked through actorNext/actorPrev, and -1 ends a
			// list.
			if ((freeListHead = actorNext[poolIndex]) >= 0) {
				actorPrev[freeListHead] = -1;
			}
			actorNext[poolIndex] = (short) activeListHead;
			if (activeListHead >= 0) {
				actorPrev[activeListHead] = poolIndex;
			}
			activeListHead = poolIndex;
			activeActorCount++;

			(new StringBuffer()).append(" ++ _active_actors_count ").append(
					activeActorCount).append(" : actorID = ").append(index)
					.append(" : shellID = ").append(poolIndex).append(", pos = (")
					.append(actorPool[poolIndex].posX >> 8).append(", ").append(
							actorPool[poolIndex].posY >> 8).append(")").append(
							", animationID(actionID) =  ").append(
							index < 0 ? "unknown now"
									: (new StringBuffer()).append(
											actorPool[poolIndex].type).append("(")
											.append(
													actorPool[poolIndex].animGroup)
											.append(")").toString()).toString();
			// Only actors built from a scene record are initialized here.
			if (index >= 0) {
				actorPool[poolIndex].init();
			}
			return actorPool[poolIndex];
		} else {
			return null;
		}
	}

	/**
	 * The argument is a pool index, not an actor record index. Unlinking happens only when
	 * release() returns true. Otherwise the actor stays active and null is returned.
	 */
	static Actor deactivateActor(int poolIndex) {
		if (actorPool[poolIndex].release()) {
			int spawn;
			if ((spawn = actorPool[poolIndex].spawnIndex) >= 0) {
				actorPoolIndex[spawn] = -1;
			} else {
				// Lowers the pool slot's runtime id by 64 on release. The low 6 bits still name the
				// pool slot, but findActor stops matching the previous id. Slot 5 goes from -69 to
				// -133, and 133 & 0x3f is still 5.
				runtimeIds[poolIndex] -= 64;
			}
			// Unlinks the pool slot from the active list, updating the head when it was first, then
			// pushes it on the front of the free list.
			if (actorPrev[poolIndex] >= 0) {
				actorNext[actorPrev[poolIndex]] = actorNext[poolIndex];
			} else {
				activeListHead = actorNext[poolIndex];
			}
			if (actorNext[poolIndex] >= 0) {
				actorPrev[actorNext[poolIndex]] = actorPrev[poolIndex];
			}
			actorPrev[poolIndex] = -1;
			actorNext[poolIndex] = (short) freeListHead;
			if (freeListHead >= 0) {
				actorPrev[freeListHead] = (short) poolIndex;
			}
			freeListHead = poolIndex;
			activeActorCount--;

			(new StringBuffer()).append(" -- _active_actors_count ").append(
					activeActorCount).append(" : actorID = ").append(spawn)
					.append(" : shellID = ").append(poolIndex).append(", pos = (")
					.append(actorPool[poolIndex].posX >> 8).append(", ").append(
							actorPool[poolIndex].posY >> 8).append(")").append(
							", animationID(actionID) = ").append(
							actorPool[poolIndex].type).append("(").append(
							actorPool[poolIndex].animGroup).append(")").toString();
			return actorPool[poolIndex];
		}
		return null;
	}

	static Actor findActor(int id) {
		int poolIndex;
		if (id >= 0) {
			poolIndex = actorPoolIndex[id];
		} else {
			// Negative ids carry their pool index in the low 6 bits. For pool slot 5 the id starts at
			// -69, and 69 & 0x3f = 5. The id only resolves while it still equals runtimeIds of
			// that pool slot, so an id from an earlier activation of the pool slot gives -1.
			int encodedIndex = -id & 0x3f;
			poolIndex = id == runtimeIds[encodedIndex] ? encodedIndex : -1;
		}
		if (poolIndex < 0) {
			return id < 0 ? null : activateActor(id, true);
		} else {
			return actorPool[poolIndex];
		}
	}	
	
	/**
	 * init back buffer.
	 */
	private static void initBackBuffer() {
		// With 20-pixel tiles the width is 240 + 20 = 260; the height of 290 is not a multiple, so
		// it is (14 + 2) * 20 = 320.
		if (240 % tileWidth == 0) {
			bufferWidth = 240 + tileWidth;
		} else {
			bufferWidth = (240 / tileWidth + 1) * tileWidth;
		}
		if (viewHeight % tileHeight == 0) {
			bufferHeight = viewHeight + tileHeight;
		} else {
			bufferHeight = (viewHeight / tileHeight + 2) * tileHeight;
		}
		// An existing buffer is kept, and only its graphics context is fetched again.
		if (backBuffer == null) {
			backBuffer = Image.createImage(bufferWidth, bufferHeight);
		}
		backGraphics = backBuffer.getGraphics();
	}	
	
	/**
	 * update dirty region.
	 * @param x the x coordinate 
	 * @param y the y coordinate
	 */
	private static void updateDirtyRegion(int x, int y) {
		boolean wasDirty = viewportDirty;
		viewportDirty = false;
		int left;
		// Covers the view plus any partly shown tile: x = 130 with 20-pixel tiles gives columns 6
		// to 18.
		int right = (left = x / tileWidth) + (240 + tileWidth - 1) / tileWidth;
		int top;
		int bottom = (top = y / tileHeight) + (viewHeight + tileHeight - 1)
				/ tileHeight;
		if (wasDirty) {
			redrawTiles(left, top, right, bottom);
			lastTileLeft = left;
			lastTileTop = top;
			lastTileRight = right;
			lastTileBottom = bottom;
		}
		// Only newly exposed columns are drawn; a step right draws from lastTileRight + 1 to the
		// new right edge.
		if (lastTileLeft != left || lastTileRight != right) {
			int from;
			int to;
			if (lastTileLeft < left) {
				from = lastTileRight + 1;
				to = right;
			} else {
				from = left;
				to = lastTileLeft - 1;
			}
			redrawTiles(from, top, to, bottom);
			lastTileLeft = left;
			lastTileRight = right;
		}
		// The same for rows, over the full new column range.
		if (lastTileTop != top || lastTileBottom != bottom) {
			int from;
			int to;
			if (lastTileTop < top) {
				from = lastTileBottom + 1;
				to = bottom;
			} else {
				from = top;
				to = lastTileTop - 1;
			}
			redrawTiles(left, from, right, to);
			lastTileTop = top;
			lastTileBottom = bottom;
		}
	}

	/**
	 * draw a region of the back buffer.
	 * @param graphics the graphics context.
	 * @param srcX source x in the back buffer.
	 * @param srcY source y in the back buffer.
	 * @param width the width.
	 * @param height the height.
	 * @param destX the target x.
	 * @param destY the target y.
	 */
	private static void drawRegion(Graphics graphics, int srcX, int srcY,
			int width, int height, int destX, int destY) {
		// The clip limits the copy to the target rectangle, and the whole buffer is drawn offset
		// so the source point lands at the target; 20 is TOP | LEFT.
		graphics.setClip(destX, destY, width, height);
		graphics.drawImage(backBuffer, destX - srcX, destY - srcY, 20);
	}
	/**
	 * draw a 120x160 region of an image.
	 * @param graphics the graphics context.
	 * @param srcX source x.
	 * @param srcY source y.
	 * @param destX the target x.
	 * @param destY the target y.
	 * @param img the image.
	 */
	private static void drawImageRegion(Graphics graphics, int srcX, int srcY,
			int width, int height, int destX, int destY, Image img) {
		// The clip is always 120 by 160, a quarter of the screen, whatever size is passed.
		graphics.setClip(destX, destY, 120, 160);
		graphics.drawImage(img, destX - srcX, destY - srcY, 20);
	}

	/**
	 * redraw tiles.
	 * tiles belonging to specified region.
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	private static void redrawTiles(int left, int top, int right, int bottom) {
		// The range is clamped to layer 0, so every layer is taken to be as large as layer 0.
		if (left < 0) {
			left = 0;
		}
		if (top < 0) {
			top = 0;
		}
		if (right >= layerWidths[0]) {
			right = layerWidths[0] - 1;
		}
		if (bottom >= layerHeights[0]) {
			bottom = layerHeights[0] - 1;
		}
		// Tiles are drawn at their world position modulo the buffer size, which keeps the buffer a
		// wrap-around window over the map.
		int py = top * tileHeight % bufferHeight;
		backGraphics.setColor(2105376);
		for (int ty = top; ty <= bottom; ty++) {
			int px = left * tileWidth % bufferWidth;
			for (int tx = left; tx <= right; tx++) {
				backGraphics.setClip(px, py, tileWidth, tileHeight);
				backGraphics.fillRect(px, py, tileWidth, tileHeight);
				for (int layer = 0; layer < layerCount; layer++) {
					// layer 2 holds collision values, not graphics.
					if (layer == 2) {
						continue;
					}
					int tileIndex = layerWidths[layer] * ty + tx;
					int tileValue = layerTiles[layer][tileIndex] & 0xff;
					int flip = 0;
					// Bit 7 of a tile byte mirrors it (passed as 2 to drawFrame), the low 7 bits
					// pick the frame, and frame 127 is left empty.
					if ((tileValue & 0x80) != 0) {
						flip = 2;
					}
					int frame;
					if ((frame = tileValue & 0x7f) == 127) {
						continue;
					}
					// A layer whose sheet is null throws here and is skipped for that tile.
					try {
						tileSprites[layer].drawFrame(backGraphics, frame, px,
								py, flip, 20);
					} catch (Exception exception) {
					}
				}
				if ((px += tileWidth) >= bufferWidth) {
					px -= bufferWidth;
				}
			}
			if ((py += tileHeight) >= bufferHeight) {
				py -= bufferHeight;
			}
		}
	}

	/**
	 * draw background.
	 * @param offsetX the scroll offset on X coordinate.
	 * @param offsetY the scroll offset on Y coordinate.
	 */
	private static void drawBackground(int offsetX, int offsetY,
			Graphics graphics) {
		// Drawn from back to front, layer 2 first.
		for (int layer = 2; layer >= 0; layer--) {
			int baseY;
			switch (layer) {
				default :
					baseY = 15;
					break;
				case 0 :
					baseY = 215;
					break;
				case 1 :
					baseY = 55;
					break;
				case 2 :
					baseY = 15;
					break;
			}
			int rowY = baseY + offsetY;
			int width = backgroundLayers[layer].getWidth();
			// The vertical offset is added twice, through rowY and again in each call, but callers
			// pass 0.
			int x = 0 - offsetX;
			// Layer 2 moves at half the scroll speed in three copies; the others move at full
			// speed and repeat every image width until x reaches 360.
			if (layer == 2) {
				graphics.drawImage(backgroundLayers[layer], x / 2, rowY
						+ offsetY, 20);
				graphics.drawImage(backgroundLayers[layer], width + x / 2,
						rowY + offsetY, 20);
				graphics.drawImage(backgroundLayers[layer], (width << 1) + x
						/ 2, rowY + offsetY, 20);
			} else {
				graphics.drawImage(backgroundLayers[layer], x - width, rowY
						+ offsetY, 20);
				for (; x < 360; x += backgroundLayers[layer].getWidth()) {
					graphics.drawImage(backgroundLayers[layer], x, rowY
							+ offsetY, 20);
				}
			}
		}
	}

	/**
	 * reset camera.
	 */
	private static void resetCamera() {
		viewportDirty = true;
		// One pool index per actor record, with -1 meaning the record is not active.
		actorPoolIndex = null;
		actorPoolIndex = new short[actorCount];
		for (int i = 0; i < actorCount; i++) {
			actorPoolIndex[i] = -1;
		}

		// Bottom and right limits start at Integer.MAX_VALUE, so no clamp applies until one is
		// set.
		cameraTopLimit = 0;
		cameraBottomLimit = 0x7fffffff;
		cameraLeftLimit = 0;
		cameraRightLimit = 0x7fffffff;
		releasedKeys = 0;
		pendingKeys = 0;
		lastCursorX = -1;
		lastCursorY = -1;
		scrollMinX = -1;
		scrollMaxX = -1;
		stateFrame = 0;
	}


	/** update game.
	 * @param finish boolean.
	 */
	private static void updateGame(boolean finish) {
		if ((playMode & 1) != 0) {
			// While a cutscene runs, all key state and the key queue are cleared each frame,
			// unless key 0x100000 was just pressed.
			if (cutsceneActive
					&& (!cutsceneActive || !isKeyJustPressed(0x100000))) {
				heldKeyMask = 0;
				newKeyMask = 0;
				doubleTapKeyMask = 0;
				lastTapKeyMask = 0;
				framesSinceTap = 0;
				keyMask = 0;
				for (int i = 0; i < 6; i++) {
					keyQueue[i] = 0;
				}
				keyQueueHead = 0;
				keyQueueTail = 0;
			}
			for (int i = activeListHead; i >= 0; i = iterNext) {
				iterNext = actorNext[i];
				Actor actor = actorPool[i];
				// During a cutscene, path participants only follow their path and type-27 actors
				// stand still; every other actor updates as usual.
				if (cutsceneActive && actor.trackIndex >= 0) {
					actor.followPath();
				} else if (actor.type != 27 || !cutsceneActive) {
					actor.update();
				}
			}
			if (activeTrigger >= 0) {
				// A triggerStep of -1 starts the trigger: each participant gets its path index and
				// flag 0x200, which keeps it active below while the cutscene runs.
				if (triggerStep < 0) {
					for (int i = activeListHead; i >= 0; i = actorNext[i]) {
						actorPool[i].trackIndex = -1;
					}
					triggerStep = 0;
					triggerTimer = 0;
					for (int i = 0; i < triggerActorCounts[activeTrigger]; i++) {
						short actorId;
						Actor actor;
						(actor = findActor(actorId = triggerActors[activeTrigger][i]))
								.trackIndex = i;
						actor.waypoint = 0;
						actorFlags[actorId] |= 0x200;
						if (actor.type == 27) {
							triggerHeroId = actorId;
							triggerFocusActor = actor;
						}
						actor.followPath();
					}
					triggerStep = 1;
					triggerTimer = 3;
				} else {
					triggerTimer += 3;
					// The trigger ends after triggerDurations frames; triggerTimer grows by 3 per
					// frame.
					if (++triggerStep >= triggerDurations[activeTrigger]) {
						for (int i = 0; i < triggerActorCounts[activeTrigger]; i++) {
							Actor actor;
							if ((actor = findActor(triggerActors[activeTrigger][i])) == Actor.player) {
								// move the player to the last keyframe of its path.
								byte frames[];
								// With 4 keyframes, last = 27, so x is read from bytes 31 and 32.
								int last = ((frames = triggerFrames[activeTrigger][i]).length / 9 - 1)
										* 9;
								Actor.player.posX = combineShort(
										frames[last + 4], frames[last + 4 + 1]) << 8;
								Actor.player.posY = combineShort(
										frames[last + 6], frames[last + 6 + 1]) << 8;
								Actor.player.collisionFlags |= 0x10;
							}
							actor.trackIndex = -1;
						}
						short heroPoolIndex = triggerHeroId < 0 ? -1 : actorPoolIndex[triggerHeroId];
						activeTrigger = -1;
						triggerStep = -1;
						if (heroPoolIndex >= 0) {
							deactivateActor(actorPool[heroPoolIndex].poolSlot);
							triggerFocusActor = actorPool[0];
						}
						triggerHeroId = -1;
						cutsceneActive = false;
						cameraFollows = false;
					}
				}
			}
			// Records without a pool slot are activated, and active ones are released when they
			// leave the view; the condition below states the rules.
			for (int i = 0; i < actorCount; i++) {
				int flags = actorFlags[i];
				short poolIndex;
				if ((poolIndex = actorPoolIndex[i]) < 0) {
					// A record with no pool slot is activated when it is marked always-on (0x10), or
					// when it overlaps the view and is not hidden by a cutscene (0x40). It also
					// needs 0x8 set, with neither 0x800 nor 0x1000 set.
					if (((flags & 0x10) != 0 || (!cutsceneActive || (flags & 0x40) == 0)
							&& rectsOverlap(viewRect, getActorBox(i,
									Actor.hitBox)))
							&& (flags & 0x800) == 0 && (flags & 0x1000) == 0
							&& (flags & 8) != 0) {
						activateActor(i, false);
					}
					continue;
				}
				// 0x200 actors are not released during a battle, while a script command is pending
				// or during a cutscene.
				if (((playMode & 1) == 0 || Requirement.commandPending || cutsceneActive)
						&& (flags & 0x200) != 0) {
					continue;
				}
				// An active actor stays active while it is always-on, visible or flagged 0x20.
				// Otherwise its pool slot is released.
				if ((flags & 0x10) != 0
						|| rectsOverlap(viewRect, getActorBox(i, Actor.hitBox))
						|| (flags & 0x20) != 0) {
					continue;
				}
				deactivateActor(poolIndex);
			}

			Sprite.updateAll();
			if (Actor.player.state == 51) {
				Actor.actionAnswered = false;
			}
			// Stage states: 0 waits for the view to touch the stage rectangle, unless the stage is
			// always active, 1 runs its requirement slots, 2 is finished.
			for (int i = 0; i < LevelData.stages.length; i++) {
				LevelData stage = LevelData.stages[i];
				if (stage.stageState == 0) {
					// A stage with a zero-width or zero-height rectangle starts at once.
					if (stage.stageRect[0] != stage.stageRect[2]
							&& stage.stageRect[1] != stage.stageRect[3]) {
						if (!rectsOverlap(viewRect, stage.stageRect)
								&& !stage.alwaysActive) {
							stage.stageState = 0;
						} else {
							stage.stageState = 1;
						}
					} else {
						stage.stageState = 1;
					}
					if (stage.stageState == 1) {
						for (int j = 0; j < stage.requirements.length; j++) {
							if (stage.requirements[j].runsAlongside
									&& stage.requirements[j].runState != 2) {
								stage.requirements[j].runState = 1;
							}
							if (stage.requirements[j].repeatable) {
								stage.alwaysActive = true;
							}
						}
						// The first slot becomes runnable when the stage starts.
						if (stage.requirements[0].runState == 0) {
							stage.requirements[0].runState = 1;
						}
					}
				}
				if (stage.stageState == 1) {
					if (!rectsOverlap(viewRect, stage.stageRect)
							&& !stage.alwaysActive && stage.activeSlot == -1) {
						stage.stageState = 0;
					} else {
						for (int j = 0; j < stage.requirements.length; j++) {
							// While a slot owns the stage (activeSlot >= 0), only that slot runs.
							if ((stage.activeSlot != j && stage.activeSlot >= 0)
									|| stage.requirements[j].runState != 1) {
								continue;
							}
							step: {
								Requirement req;
								// A slot first waits until all its event checks pass, then runs
								// its commands, at least one per frame.
								if (!(req = stage.requirements[j]).checksPassed) {
									for (int k = 0; k < req.eventChecks.length; k++) {
										if (!req.eventChecks[k].evaluate()) {
											break step;
										}
									}
									if (Requirement.stopPlayer) {
										Actor.player
												.setStateAndAnim(11, -1, -1, -1);
										Requirement.stopPlayer = false;
									}
									req.checksPassed = true;
									req.ownerStage.activeSlot = req.id;
									if (req.runsAlongside) {
										req.ownerStage.activeSlot = -1;
									}
									if (req.effectShown == 1) {
										req.effectShown = 0;
										findActor(req.effectActor).effectKind = 0;
									}
								} else if (req.commandIndex < req.commands.length) {
									Requirement.commandPending = false;
									if (!req.commands[req.commandIndex].update()) {
										Requirement.commandPending = true;
									}
									Requirement.commandsRun++;
									// Consecutive actions marked chainNext run in the same frame.
									// Requirement.commandsRun counts how many actions were consumed, so
									// req.commandIndex can advance by that many.
									while (req.commands[req.commandIndex
											+ (Requirement.commandsRun - 1)].chainNext
											&& req.commandIndex + Requirement.commandsRun < req.commands.length) {
										Requirement.commandsRun++;
										if (!req.commands[req.commandIndex + Requirement.commandsRun - 1].update()) {
											Requirement.commandPending = true;
										}
									}
									// Example: A marked chainNext followed by B, both done in one
									// frame, gives commandsRun = 2, so commandIndex moves on by 2.
									if (!Requirement.commandPending) {
										req.commandIndex += Requirement.commandsRun;
										if (req.commandIndex >= req.commands.length) {
											req.ownerStage.activeSlot = -1;
											// A repeatable slot rearms its checks and commands;
											// any other slot marks itself done and lets the next
											// slot run.
											if (req.repeatable) {
												req.checksPassed = false;
												req.commandIndex = 0;
												Requirement.commandPending = false;
												for (int k = 0; k < req.commands.length; k++) {
													req.commands[k].started = false;
												}
											} else {
												int next = req.id + 1;
												Requirement nextReq;
												if ((nextReq = req.ownerStage.requirements.length > next
														&& next >= 0 ? req.ownerStage.requirements[next]
														: null) != null) {
													nextReq.runState = 1;
												}
												req.runState = 2;
											}
										} else if (!req.commands[req.commandIndex]
												.update()) {
											Requirement.commandPending = true;
										}
									}
									Requirement.commandsRun = 0;
								}
							}
							// A slot marked startsNext lets the following slot run alongside it.
							if (stage.requirements[j].startsNext
									&& j < stage.requirements.length
									&& j + 1 < stage.requirements.length) {
								stage.requirements[j + 1].runState = 1;
							}
						}
						// The stage is finished (state 2) only when every slot has reached run state 2.
						for (int j = 0; j < stage.requirements.length
								&& stage.requirements[j].runState == 2; j++) {
							if (j == stage.requirements.length - 1
									&& stage.requirements[j].runState == 2) {
								stage.stageState = 2;
							}
						}
					}
				}
			}
			if (Requirement.stopPlayer) {
				Actor.player.setStateAndAnim(11, -1, -1, -1);
				Requirement.stopPlayer = false;
			}
			if (Actor.player.state == 51 && !Actor.actionAnswered) {
				Actor.player.setStateAndAnim(52, 0, 0, 66);
			}
			if (mainQuestIndex >= 0 && mainQuests[mainQuestIndex] != null) {
				mainQuests[mainQuestIndex].checkComplete();
			}
			for (int i = 0; i < 3; i++) {
				if (sideQuests[i] != null) {
					sideQuests[i].checkComplete();
				}
			}
		} else if (playMode == 2) {
			for (int i = activeListHead; i >= 0; i = iterNext) {
				iterNext = actorNext[i];
				Actor actor = actorPool[i];
				if ((playMode & 2) != 0 && actor.inBattle) {
					actor.think();
				}
			}
			Sprite.updateAll();
			if (Actor.enemyCount <= 0 && Actor.player.state != 32) {
				Actor.player.setStateAndAnim(32, 28, 0, 4);
			}
		}
		if (cameraFollows) {
			updateCamera(true);
		}
		if (MenuScreen.lastDialogueLine == -1 && !cameraFollows && ++idleFrames > 3) {
			cameraFollows = true;
			idleFrames = 0;
		}
		// The tile back buffer is kept up to date only in map play.
		if ((playMode & 1) != 0) {
			updateDirtyRegion(cameraX, cameraY);
		}
		Actor.frameCounter++;
	}

	/**
	 * render game.
	 * @param graphics the graphics context.
	 */
	private static void renderGame(Graphics graphics) {
		// sort the visible actors by depth into a render list.
		int sortHead = -1;
		// Insertion sort by depth, ascending; actors with negative depth are not drawn, and a new
		// actor goes before others of equal depth.
		for (int i = activeListHead; i >= 0; i = actorNext[i]) {
			int depth;
			if ((depth = actorPool[i].depth) < 0) {
				continue;
			}
			int prev = sortHead;
			int insertAfter = -1;
			for (; prev >= 0 && actorPool[prev].depth < depth; prev = renderNext[prev]) {
				insertAfter = prev;
			}
			if (insertAfter < 0) {
				sortHead = i;
			} else {
				renderNext[insertAfter] = (short) i;
			}
			renderNext[i] = (short) prev;
		}
		if ((playMode & 1) != 0) {
			if (!useTiledBackground) {
				graphics.setColor(0);
				graphics.setClip(0, 30, 240, viewHeight);
				graphics.fillRect(0, 30, 240, viewHeight);
			} else {
				// The buffer wraps: with cameraX 250 and width 260, right is 230, so 10 columns
				// are copied from x 250 and 230 more from x 0 at screen x 10.
				int left = cameraX % bufferWidth;
				int top = cameraY % bufferHeight;
				int right = (cameraX + 240) % bufferWidth;
				int bottom = (cameraY + viewHeight) % bufferHeight;
				if (right > left) {
					if (bottom > top) {
						drawRegion(graphics, left, top, 240, viewHeight, 0,
								30);
					} else {
						drawRegion(graphics, left, top, 240, viewHeight
								- bottom, 0, 30);
						drawRegion(graphics, left, 0, 240, bottom, 0,
								30 + viewHeight - bottom);
					}
				} else if (bottom > top) {
					drawRegion(graphics, left, top, 240 - right, viewHeight, 0,
							30);
					drawRegion(graphics, 0, top, right, viewHeight, 240 - right,
							30);
				} else {
					drawRegion(graphics, left, top, 240 - right, viewHeight
							- bottom, 0, 30);
					drawRegion(graphics, left, 0, 240 - right, bottom, 0,
							30 + viewHeight - bottom);
					drawRegion(graphics, 0, top, right, viewHeight - bottom,
							240 - right, 30);
					drawRegion(graphics, 0, 0, right, bottom, 240 - right,
							30 + viewHeight - bottom);
				}
			}
			if (MenuScreen.fadeActive) {
				MenuScreen.drawFade(graphics, 1);
			}
			iterNext = sortHead;
			while (iterNext >= 0) {
				if ((actorPool[iterNext].spawnFlags & 2) == 0
						&& !actorPool[iterNext].inBattle) {
					actorPool[iterNext].render(graphics);
				}
				iterNext = renderNext[iterNext];
			}
			Sprite.drawAll(graphics);
			MenuScreen.updateShake();
			return;
		}
		if ((playMode & 4) != 0) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			int spreadX = 0;
			int spreadY = 0;
			// The battle starts with a fade on frame 0; from frame 5 the four screen quarters
			// slide apart by 8 pixels in x and 10 in y per frame.
			if (stateFrame == 0) {
				MenuScreen.startFade(10, 4, -1, true);
			}
			cameraY = 0;
			drawBackground(cameraX, cameraY, graphics);
			for (int i = sortHead; i >= 0; i = renderNext[i]) {
				if ((actorPool[i].spawnFlags & 2) == 0
						&& (playMode & 2) != 0 && actorPool[i].inBattle) {
					actorPool[i].render(graphics);
				}
			}
			Sprite.drawAll(graphics);
			MenuScreen.paintStatusBar(graphics);
			graphics.setClip(0, 0, 240, 320);
			if (stateFrame >= 5) {
				spreadX = 8 * (stateFrame - 5);
				spreadY = 10 * (stateFrame - 5);
			}
			drawImageRegion(graphics, 0, 0, 120, 160, -spreadX, -spreadY,
					null);
			drawImageRegion(graphics, 120, 160, 120, 160, spreadX + 120, spreadY
					+ 160, null);
			drawImageRegion(graphics, 0, 160, 120, 160, -spreadX, spreadY + 160,
					null);
			drawImageRegion(graphics, 120, 0, 120, 160, spreadX + 120, -spreadY,
					null);
			// After 15 frames the transition bit is cleared and camera following resumes.
			if (stateFrame >= 15) {
				playMode &= ~4;
				cameraFollows = true;
			}
			return;
		}
		cameraY = 0;
		MenuScreen.updateShake();
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(2105376);
		graphics.fillRect(0, 0, 240, 320);
		drawBackground(cameraX, cameraY, graphics);
		if (MenuScreen.fadeActive) {
			MenuScreen.drawFade(graphics, 1);
		}
		iterNext = sortHead;
		while (iterNext >= 0) {
			if ((actorPool[iterNext].spawnFlags & 2) == 0
					&& (playMode & 2) != 0 && actorPool[iterNext].inBattle) {
				actorPool[iterNext].render(graphics);
			}
			iterNext = renderNext[iterNext];
		}
		Sprite.drawAll(graphics);
		MenuScreen.paintStatusBar(graphics);
	}

	/**
	 * updateCamera.
	 * @param smooth move towards the target instead of jumping.
	 */
	private static void updateCamera(boolean smooth) {
		int targetX;
		int targetY;
		if (cutsceneActive && triggerFocusActor != null) {
			targetX = triggerFocusActor.posX >> 8;
			targetY = triggerFocusActor.posY >> 8;
		} else {
			if (cameraShakeFrames >= 0) {
				cameraShakeFrames--;
			}
			// The target puts the player at the view centre: 120 pixels from the left and 180 from
			// the top, or 232 during a cutscene.
			targetX = (Actor.player.posX >> 8) + cameraShakeOffset;
			targetY = Actor.player.posY >> 8;
		}
		targetX -= 120;
		if (targetX <= 0) {
			targetX = 0;
		}
		if (inBattle) {
			if (targetX >= 120) {
				targetX = 120;
				atCameraEdge = true;
			} else {
				atCameraEdge = false;
			}
		} else if (targetX >= layerPixelWidths[0] - 240) {
			targetX = layerWidths[0] * tileWidth - 240;
			atCameraEdge = true;
		} else {
			atCameraEdge = false;
		}
		int targetTop;
		if (cutsceneActive && triggerFocusActor != null) {
			targetTop = targetY - 232;
		} else {
			targetTop = targetY - 180;
		}
		if (targetTop <= 0) {
			targetTop = 0;
		}
		if (targetTop >= layerPixelHeights[0] - 290) {
			targetTop = layerHeights[0] * tileHeight - 290;
		}
		// cameraBounds actors mark the limits: 0 left, 1 top, 2 right and 3 bottom.
		if (!cutsceneActive || triggerFocusActor != null) {
			if ((playMode & 2) != 0) {
				if (targetX >= 120) {
					targetX = 120;
					atCameraEdge = true;
				}
			} else if (Actor.cameraBounds[2] != null
					&& targetX >= (Actor.cameraBounds[2].posX >> 8) - 240) {
				targetX = (Actor.cameraBounds[2].posX >> 8) - 240;
				atCameraEdge = true;
			}
			if (Actor.cameraBounds[0] != null
					&& targetX <= Actor.cameraBounds[0].posX >> 8) {
				targetX = Actor.cameraBounds[0].posX >> 8;
			}
			if (Actor.cameraBounds[3] != null
					&& targetTop >= (Actor.cameraBounds[3].posY >> 8) - 290) {
				targetTop = (Actor.cameraBounds[3].posY >> 8) - 290;
			}
			if (Actor.cameraBounds[1] != null
					&& targetTop <= Actor.cameraBounds[1].posY >> 8) {
				targetTop = Actor.cameraBounds[1].posY >> 8;
			}
		}
		if (cutsceneActive) {
			cameraX = targetX;
			cameraY = targetTop;
		} else if (smooth) {
			// The step is the remaining distance plus the old step, divided by 4: 100 pixels away
			// from rest gives 25, then (75 + 25) / 4 = 25 again.
			cameraVelX = targetX - cameraX + cameraVelX;
			cameraVelY = targetTop - cameraY + cameraVelY;
			cameraVelX /= 4;
			cameraVelY /= 4;
			if (!cutsceneActive) {
				if (cameraVelX < -30) {
					cameraVelX = -30;
				}
				if (cameraVelX > 30) {
					cameraVelX = 30;
				}
			} else {
				if (cameraVelX < -20000) {
					cameraVelX = -20000;
				}
				if (cameraVelX > 20000) {
					cameraVelX = 20000;
				}
			}
			cameraX += cameraVelX;
			cameraY += cameraVelY;
		} else {
			cameraX = targetX;
			cameraY = targetTop;
			cameraVelX = 0;
			cameraVelY = 0;
		}
		// Each limit pulls the camera back once; bottom and right reset to Integer.MAX_VALUE after
		// they fire.
		if (cameraY + 145 < 0) {
			cameraY = 0 - viewHeight / 2;
			cameraTopLimit = 0;
		}
		if (cameraY + 145 > cameraBottomLimit) {
			cameraY = cameraBottomLimit - viewHeight / 2;
			cameraBottomLimit = 0x7fffffff;
		}
		if (cameraX + 120 < 0) {
			cameraX = -120;
			cameraLeftLimit = 0;
		}
		if (cameraX + 120 > cameraRightLimit) {
			cameraX = cameraRightLimit - 120;
			cameraRightLimit = 0x7fffffff;
		}
		// With both scroll bounds set, the camera and player x stay inside them and the view is
		// raised 10 pixels.
		if (scrollMinX != -1 && scrollMaxX != -1) {
			if (cameraX <= scrollMinX) {
				cameraX = scrollMinX;
			}
			if (cameraX + 240 >= scrollMaxX) {
				cameraX = lastCameraX;
			}
			if (Actor.player.posX >> 8 <= scrollMinX) {
				Actor.player.posX = scrollMinX << 8;
			}
			if (Actor.player.posX >> 8 >= scrollMaxX) {
				Actor.player.posX = scrollMaxX << 8;
			}
			cameraY -= 10;
		}
		lastCameraX = cameraX;
		// The visible rectangle is 240 by 290 from the camera corner; the actor and stage overlap
		// tests use it.
		viewRect[0] = (short) cameraX;
		viewRect[1] = (short) cameraY;
		viewRect[2] = (short) (cameraX + 240);
		viewRect[3] = (short) (cameraY + 290);
		viewCenterX = cameraX + 120;
		viewCenterY = cameraY + 145;
		releasedKeys = 0;
		pendingKeys = 0;
		lastCursorX = -1;
		lastCursorY = -1;
		if (cameraLockX != 0 && cameraX <= cameraLockX) {
			cameraX = cameraLockX;
		}
	}

	/** push key.
	 * @param key the key state.
	 * @return false when the queue is full.
	 */
	private static boolean pushKey(int key) {
		// The queue is full when tail + 1 meets head; the state is then dropped.
		if ((keyQueueTail + 1) % 6 == keyQueueHead) {
			return false;
		}
		keyQueue[keyQueueTail] = key;
		keyQueueTail = (keyQueueTail + 1) % 6;
		return true;
	}

	/** check the current key state.
	 * @param key the key mask.
	 * @return boolean.
	 */
	static boolean isKeyDown(int key) {
		if ((heldKeyMask & key) != 0) {
			return true;
		}
		return false;
	}

	/** check if any key was newly pressed.
	 * @return boolean.
	 */
	static boolean isAnyKeyJustPressed() {
		if (newKeyMask != 0) {
			return true;
		}
		return false;
	}

	/** check for a key pressed twice in quick succession.
	 * @param key the key mask.
	 * @return boolean.
	 */
	static boolean isKeyDoubleTapped(int key) {
		if ((doubleTapKeyMask & key) != 0) {
			return true;
		}
		return false;
	}

	/** check if a key was newly pressed.
	 * @param key the key mask.
	 * @return boolean.
	 */
	static boolean isKeyJustPressed(int key) {
		if ((newKeyMask & key) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * map physical key code to logical key mask.
	 * @param code the key code.
	 * @return the key mask.
	 */
	private static int mapKeyCode(int code) {
		int mask = 0;
		switch (code) {
			// Unknown codes give 0. Each direction has a negative code and a number key: -1 or 2
			// gives 1, -2 or 8 gives 2, -3 or 4 gives 4, -4 or 6 gives 8.
			case -6 :
				mask |= 0x10000;
				break;

			case -7 :
				mask |= 0x20000;
				break;

			case -4 :
			case KEY_NUM6 :
				mask |= 8;
				break;

			case -3 :
			case KEY_NUM4 :
				mask |= 4;
				break;

			case -1 :
			case KEY_NUM2 :
				mask |= 1;
				break;

			case -2 :
			case KEY_NUM8 :
				mask |= 2;
				break;

			case -5 :
			case KEY_NUM5 :
				mask |= 0x100000;
				break;

			case KEY_NUM0 :
				mask |= 0x10;
				break;

			case KEY_NUM1 :
				mask |= 0x20;
				break;

			case KEY_NUM3 :
				mask |= 0x80;
				break;

			case KEY_NUM7 :
				mask |= 0x800;
				break;

			case KEY_NUM9 :
				mask |= 0x2000;
				break;

			case KEY_POUND :
				mask |= 0x8000;
				break;

			case KEY_STAR :
				mask |= 0x4000;
				break;
		}
		return mask;
	}

	/**
	 * mark key pressed.
	 */
	protected final void keyPressed(int keyCode) {
		// The whole current mask is queued, so each queue entry is a complete key state.
		pushKey(keyMask |= mapKeyCode(keyCode));
	}

	/**
	 * mark key released.
	 */
	protected final void keyReleased(int keyCode) {
		pushKey(keyMask &= ~mapKeyCode(keyCode));
	}

	/**
	 * collision value of a tile; 10 outside the map.
	 */
	public static int getTile(int tx, int ty) {
		int tileIndex;
		// Reads the collision layer 2; any position outside it gives 10.
		if ((tileIndex = tx >= 0 && tx < layerWidths[2] && ty >= 0
				&& ty < layerHeights[2] ? ty * layerWidths[2] + tx : -1) < 0) {
			return 10;
		}
		return layerTiles[2][tileIndex];
	}

	public static int getTileAtPixel(int px, int py) {
		// A negative position is outside the map, although the division below would round it to
		// tile 0.
		if (px < 0 || py < 0) {
			return 10;
		}
		// Fixed point with 8 fraction bits: 12800 is pixel 50, tile 2 with 20-pixel tiles.
		return getTile((px >> 8) / tileWidth, (py >> 8) / tileHeight);
	}

	/**
	 * move a rectangle by the given offset.
	 */
	static void offsetRect(short rect[], int dx, int dy) {
		// Moves both corners of a left, top, right, bottom rectangle.
		rect[0] += dx;
		rect[2] += dx;
		rect[1] += dy;
		rect[3] += dy;
	}

	/**
	 * run the garbage collector and wait briefly for it.
	 */
	private static void collectGarbage() {
		long freeMemory = Runtime.getRuntime().freeMemory();
		System.gc();
		// Waits up to 10 yields, stopping early once free memory reads lower than before the call.
		for (int i = 0; i < 10; i++) {
			Thread.yield();
			if (Runtime.getRuntime().freeMemory() < freeMemory) {
				break;
			}
		}
	}

	/**
	 * open resource.
	 * @param name .
	 * @return DataInputStream.
	 */
	private static DataInputStream openResource(String name) {
		// Resources are looked up through the String class; a missing one gives a stream over null
		// that throws on its first read.
		return new DataInputStream("".getClass().getResourceAsStream(name));
	}

	// rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is erased, so the cast never fails and the checked exception leaves as is; callers
		// throw the returned value only to satisfy the compiler.
		throw (T) thrown;
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Actor on the map, driven through MainGameCanvas's loaders and updateGame on small scenes.
 */
public class ActorTest {
	/**
	 * Key masks as updateGame reads them from heldKeyMask and newKeyMask.
	 */
	static final int UP = 1, LEFT = 4, RIGHT = 8, FIRE = 0x100000;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		// the hero starts at (100, 100) facing right
		WorldUtil.startX = 100;
		WorldUtil.startY = 100;
		WorldUtil.startDir = 4;
	}

	/**
	 * Scene tileData: a short record count, each record's bytes, then one byte for the trigger
	 * count. With records(0, ...) the scene has no triggers.
	 */
	static byte[] records(int triggers, byte[]... records) {
		Phone.Bytes b = new Phone.Bytes().s(records.length);
		for (int i = 0; i < records.length; i++) {
			b.b(records[i]);
		}
		return b.b(triggers).bytes();
	}

	/**
	 * All-zero collision of w x h tiles, 20 px each, so 20 x 20 is a 400 x 400 px floor.
	 */
	static byte[] floor(int w, int h) {
		return new byte[w * h];
	}

	@Test
	public void heroWalksUntilAWallAndNotOffTheMap() throws Exception {
		byte map[] = floor(20, 20);
		for (int y = 0; y < 20; y++) {
			// Column 10 of every row is a wall, so the wall starts at x 10 * 20 = 200.
			map[y * 20 + 10] = 10;
		}
		map[5 * 20 + 9] = 3; // a region tile is floor
		Phone.load(records(0), 0, new byte[0], 20, map);
		Actor hero = Actor.player;
		assertEquals(1, hero.state);
		Phone.frames(40, RIGHT);
		// the wall starts at x 200; 3 px a frame, the feet stop at 199, across the region tile
		assertEquals(199 << 8, hero.posX);
		assertEquals(100 << 8, hero.posY);
		// Walking right leaves moveDir 4, the same value startDir uses for facing right.
		assertEquals(4, hero.moveDir);
		assertEquals(Actor.lookupAnim(0, 0, 7), hero.animGroup);
		Phone.frame(0);
		// One frame with no key held switches the hero to the standing group.
		assertEquals(Actor.lookupAnim(0, 0, 3), hero.animGroup);
		Phone.frames(40, UP);
		// The map's top edge stops the feet at y 1, not 0. 40 frames at 3 px would be 120 px, more
		// than the 99 available.
		assertEquals(1, hero.posY >> 8);
		assertEquals(2, hero.moveDir);
		Phone.frames(80, LEFT);
		// 80 frames left from 199 would be 240 px, so the left edge stops him at x 1.
		assertEquals(1, hero.posX >> 8);
		assertEquals(1, hero.moveDir);
	}

	@Test
	public void talkingToAWandererRunsTheStageAndBothGoOnAfterwards() throws Exception {
		// record 0: a wandering NPC right of the hero; the stage talks to entry 0, then shows line 0
		byte npc[] = Phone.actor(0x18, 14, 120, 100, 10, 8, 0);
		byte stage[] = Phone.stage(0, new int[] {0}, new int[][] {{3, 0}}, new int[][] {{2, 2, 0, 0, 0, 0}});
		Phone.load(records(0, npc), 1, stage, 20, floor(20, 20));
		Actor hero = Actor.player;
		Actor talker = MainGameCanvas.getActor(0);
		// FIRE while facing the NPC 20 px to his right puts both actors in state 11.
		Phone.frame(FIRE);
		assertEquals(11, hero.state);
		assertEquals(11, talker.state);
		assertEquals(Actor.lookupAnim(14, 0, 0), talker.animGroup);
		assertEquals(0, LevelData.stages[0].activeSlot);
		Phone.frame(0);
		assertTrue(MainGameCanvas.cutsceneActive);
		assertEquals(0, MenuScreen.lastDialogueLine);
		// While the dialogue is open, held keys move no one.
		Phone.frames(5, RIGHT);
		assertEquals(11, hero.state);
		assertEquals(100 << 8, hero.posX);
		MenuScreen.lastDialogueLine = -1; // the dialogue is closed
		Phone.frame(0);
		assertFalse(MainGameCanvas.cutsceneActive);
		assertEquals(2, LevelData.stages[0].requirements[0].runState);
		Phone.frame(0);
		assertEquals(1, hero.state);
		assertEquals(10, talker.state);
		Phone.frames(3, RIGHT);
		// Three frames at 3 px from x 100 give 109, so walking is back in full.
		assertEquals(109 << 8, hero.posX);
	}

	@Test
	public void anActionNothingAnswersReturnsTheHeroToWalking() throws Exception {
		byte npc[] = Phone.actor(0x18, 15, 120, 100, 0, 8, 0);
		byte stage[] = Phone.stage(0, new int[] {0}, new int[][] {{3, 0}}, new int[][] {{2, 2, 0, 0, 0, 0}});
		Phone.load(records(0, npc), 1, stage, 20, floor(20, 20));
		Actor hero = Actor.player;
		hero.moveDir = 1; // his back to the NPC
		Phone.frame(FIRE);
		// State 52 is the action nothing answered, so no stage takes it (activeSlot stays -1).
		assertEquals(52, hero.state);
		assertEquals(-1, LevelData.stages[0].activeSlot);
		Phone.frame(LEFT);
		assertEquals(1, hero.state);
		// The same frame that returns him to state 1 already walks him 3 px, from 100 to 97.
		assertEquals(97 << 8, hero.posX);
	}

	@Test
	public void steppingOnTheRegionMovesAnActorToItsTarget() throws Exception {
		byte map[] = floor(20, 20);
		// Row 5, column 6 covers x 120..139, y 100..119. From x 100 at 3 px a frame, 6 frames
		// reach 118 and 9 frames reach 127, on the tile.
		map[5 * 20 + 6] = 3;
		// stage region 3: move entry 0 (record 0) to (200, 150) at 2 px a frame, facing down (1 << 3)
		byte npc[] = Phone.actor(0x18, 15, 160, 100, 0, 1, 0);
		byte stage[] = Phone.stage(3, new int[] {0}, new int[][] {{0, 0}}, new int[][] {{0, 0, 3, 2, 200, 150}});
		Phone.load(records(0, npc), 1, stage, 20, map);
		Actor mover = MainGameCanvas.getActor(0);
		Phone.frames(6, RIGHT);
		assertTrue(Actor.player.posX < 120 << 8);
		assertEquals(0, mover.state);
		Phone.frames(3, RIGHT);
		assertTrue(Actor.player.standsOn(3));
		assertEquals(53, mover.state);
		Phone.frames(10, 0);
		assertEquals(53, mover.state);
		// The requirement stays at runState 1 while its move action is under way.
		assertEquals(1, LevelData.stages[0].requirements[0].runState);
		Phone.frames(20, 0);
		assertEquals(200 << 8, mover.posX);
		assertEquals(150 << 8, mover.posY);
		assertEquals(0, mover.state);
		assertEquals(8, mover.moveDir);
		assertEquals(2, LevelData.stages[0].requirements[0].runState);
	}

	@Test
	public void aCutscenePathMovesItsActorsAndLeavesTheHeroOnHisLastKeyframe() throws Exception {
		// record 0 an NPC, record 1 the hero, record 2 the cutscene stand-in (type 27). Trigger 0
		// lasts 10 steps: the NPC walks (40, 40) to (40, 120) over steps 0..8, the hero's path
		// ends at (60, 160).
		byte npc[] = Phone.actor(0x18, 14, 40, 40, 0, 8, 0);
		byte hero[] = Phone.actor(0x18, 0, 100, 100, 1, 4, 0);
		byte standIn[] = Phone.actor(0, 27, 100, 100, 0, 4, 0);
		Phone.Bytes trigger = new Phone.Bytes().b(2).s(10).b(3)
				.s(0).b(2).s(0).b(4).b(8).s(40).s(40).b(0).s(8).b(4).b(8).s(40).s(120).b(0)
				.s(1).b(2).s(0).b(0).b(8).s(100).s(100).b(0).s(9).b(0).b(1).s(60).s(160).b(0)
				.s(2).b(1).s(0).b(0).b(8).s(100).s(100).b(0)
				// trigger 1: 2 steps, the NPC alone back to (40, 40)
				.s(2).b(1).s(0).b(1).s(0).b(4).b(8).s(40).s(40).b(0);
		// Built by hand instead of with records(), because records() writes only a trigger count
		// and no trigger bodies.
		Phone.Bytes data = new Phone.Bytes().s(3).b(npc).b(hero).b(standIn).b(trigger.bytes());
		Phone.load(data.bytes(), 0, new byte[0], 20, floor(20, 20));
		Actor walker = MainGameCanvas.getActor(0);
		assertSame(MainGameCanvas.getActor(1), Actor.player);
		WorldUtil.startTrigger(0);
		Phone.frame(0);
		assertEquals(40 << 8, walker.posY);
		assertNotNull(MainGameCanvas.getActor(2));
		Phone.frames(4, RIGHT);
		// The NPC's y runs from 40 to 120 over steps 0..8, 10 px a step, so after 5 frames (step
		// 4) it is at 80.
		assertEquals(80 << 8, walker.posY);
		assertEquals(4, walker.animGroup);
		Phone.frames(5, 0);
		assertFalse(MainGameCanvas.cutsceneActive);
		assertEquals(-1, walker.trackIndex);
		assertEquals(120 << 8, walker.posY);
		assertEquals(60 << 8, Actor.player.posX);
		assertEquals(160 << 8, Actor.player.posY);
		assertNull(MainGameCanvas.getActor(2));
		Phone.frame(RIGHT);
		// After the cutscene the hero walks from his last keyframe, 60 + 3.
		assertEquals(63 << 8, Actor.player.posX);
		// a cutscene with no stand-in ends and lets go of no one
		WorldUtil.startTrigger(1);
		Phone.frames(4, 0);
		assertFalse(MainGameCanvas.cutsceneActive);
		assertEquals(40 << 8, walker.posY);
		assertSame(walker, MainGameCanvas.getActor(0));
	}

	@Test
	public void recordsComeAndGoWithTheViewAndABoundStopsTheCamera() throws Exception {
		// a 1200 px wide map: record 0 near the start, record 1 far right, record 2 the right
		// camera bound at x 1150 (always active)
		byte near[] = Phone.actor(0x8, 14, 200, 150, 0, 8, 0);
		byte far[] = Phone.actor(0x8, 14, 1000, 150, 0, 8, 0);
		byte bound[] = Phone.actor(0x18, 15, 1150, 150, 0, 8, 3);
		WorldUtil.startY = 150;
		// 60 x 15 tiles make a 1200 x 300 px map.
		Phone.load(records(0, near, far, bound), 0, new byte[0], 60, floor(60, 15));
		Actor edge = MainGameCanvas.getActor(2);
		assertSame(edge, Actor.cameraBounds[2]);
		// Records spawn on the first frame, not at load. The bound is the exception: it is already
		// present.
		assertNull(MainGameCanvas.getActor(0));
		Phone.frame(0);
		Actor first = MainGameCanvas.getActor(0);
		assertNotNull(first);
		assertEquals(0, first.spawnIndex);
		assertEquals(200 << 8, first.posX);
		assertTrue(first.poolSlot >= 0);
		assertSame(first, MainGameCanvas.actorPool[first.poolSlot]);
		assertNull(MainGameCanvas.getActor(1));
		Actor.player.posX = 1000 << 8;
		Phone.frames(60, 0);
		assertNull(MainGameCanvas.getActor(0));
		// the freed shell is the next one taken
		assertSame(first, MainGameCanvas.getActor(1));
		assertEquals(1, first.spawnIndex);
		Actor.player.posX = 1190 << 8;
		Phone.frames(30, 0);
		// The right edge of the 240 px view stays at or left of the bound at 1150.
		assertTrue(MainGameCanvas.cameraX <= 1150 - 240);
		assertTrue(MainGameCanvas.cameraX > 880);
		Phone.call("resetActors");
		// resetActors also clears the camera bounds.
		assertNull(Actor.cameraBounds[2]);
	}

	@Test
	public void renderDrawsTheGroupsStepAtTheScreenPositionAndStepsOn() throws Exception {
		// sheet 0: one 4 x 4 red image part; frame 0 draws it at (0, 0), frame 1 at (10, 0);
		// group 0 shows frame 0 for 2 frames, then frame 1 for 1
		Phone.Bytes b = new Phone.Bytes().i(0).s(0).s(1).s(0).s(0).s(4).s(4).s(2).s(2)
				.b(0).b(1).b(0).b(0).s(0).s(0).b(0).b(1).b(0).b(0).s(10).s(0)
				.s(1).b(2).b(0).b(2).b(1).b(1).b(0).b(0).i(0).i(0).i(0).i(0);
		SpriteSheet sheet = new SpriteSheet();
		sheet.load(new DataInputStream(new ByteArrayInputStream(b.bytes())), 28);
		// The image is swapped in after load, so the only thing drawn is the 4 x 4 red square.
		sheet.image = Image.createImage(4, 4);
		Graphics paint = sheet.image.getGraphics();
		paint.setColor(0xff0000);
		paint.fillRect(0, 0, 4, 4);
		// Restored in finally so later tests keep the loaded sheets.
		SpriteSheet kept[] = MainGameCanvas.sprites;
		MainGameCanvas.sprites = new SpriteSheet[] {sheet};
		try {
			Phone.load(records(0), 0, new byte[0], 20, floor(20, 20));
			Actor hero = Actor.player;
			hero.posX = 50 << 8;
			hero.posY = 40 << 8;
			hero.changeState(1, 0, -1, -1, true);
			MainGameCanvas.cameraX = 10;
			MainGameCanvas.cameraY = 5;
			// screen x = 50 - 10, y = 40 - 5 + 30
			assertEquals(0xff0000, drawn(hero, 41, 66));
			assertEquals(0xff0000, drawn(hero, 41, 66));
			// The third render is frame 1, drawn 10 px to the right.
			assertEquals(0xff0000, drawn(hero, 51, 66));
			// The group loops back to frame 0 after its last frame.
			assertEquals(0xff0000, drawn(hero, 41, 66));
		} finally {
			MainGameCanvas.sprites = kept;
		}
	}

	/** The colour at (x, y) after one render on a black screen. */
	static int drawn(Actor actor, int x, int y) {
		// The same 240 x 320 size as the harness screen.
		Image screen = Image.createImage(240, 320);
		Graphics g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		actor.render(g);
		int rgb[] = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so the result compares as plain RGB.
		return rgb[0] & 0xffffff;
	}
}

/*
 * Reads the shipped resources with the game's own loaders and checks their shapes: the sheets of
 * a.bin, every .i animation beside s.bin, and every scene of c.bin with its stages, triggers and
 * layers. Two tests build data by hand, one to check counts above 127 and one to draw from an
 * animation after its cache is cleared. The first test plays from state 0 through the main menu to
 * the map and walks the hero. Each test first runs SaveTest.setUp, so it starts booted with no
 * saves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The shipped resources, read by the game's own loaders, and the game started from its splash
 * screen to a new game, driven through MainGameCanvas.paint (the helpers of Phone and SaveTest).
 */
public class ResourcesTest {
	static final int LEFT = 4, FIRE = 0x100000, LSK = 0x10000, RSK = 0x20000;

	@Before
	public void setUp() throws Exception {
		new SaveTest().setUp();
	}

	@Test
	public void theGameStartsFromItsSplashThroughTheMenuToANewGameWithTheHeroOnTheMap() throws Exception {
		// state 0 reads every sheet of a.bin again, 53 the interface art, 11 goes on to 16
		MainGameCanvas.sprites = null;
		MainGameCanvas.setState(0);
		Phone.paintUntil(16);
		assertEquals(29, MainGameCanvas.sprites.length);
		assertNotNull(MainGameCanvas.sprites[22].frames);
		Phone.press(LSK); // the start notice
		Phone.paintUntil(8);
		SaveTest.pick(328); // new game
		assertEquals(10, MainGameCanvas.state);
		Phone.paintUntil(9);
		// the hero is record 6 of scene 0, where his record puts him
		Actor hero = Actor.player;
		assertSame(MainGameCanvas.getActor(6), hero);
		// Positions are fixed point with 8 fraction bits, so 160 << 8 = 40960 is pixel 160.
		assertEquals(160 << 8, hero.posX);
		assertEquals(390 << 8, hero.posY);
		// the opening walks him to (160, 340); then he walks, and the soft keys open the menus
		Phone.opening();
		assertEquals(340 << 8, hero.posY);
		assertEquals(1, hero.state);
		for (int i = 0; i < 10; i++) {
			Phone.paint(LEFT);
		}
		// Ten frames of LEFT move him from 160 to 130, 3 pixels a frame.
		assertEquals(130 << 8, hero.posX);
		Phone.press(LSK);
		assertEquals(14, MainGameCanvas.state);
		Phone.press(RSK);
		assertEquals(9, MainGameCanvas.state);
		Phone.press(RSK);
		assertEquals(18, MainGameCanvas.state);
		Phone.press(RSK);
		assertEquals(9, MainGameCanvas.state);
	}

	@Test
	public void eachSheetOfTheContainerReadsToItsEndAndItsGroupsNameItsFrames() throws Exception {
		DataInputStream in = (DataInputStream) Phone.call("openResource", "/a.bin");
		int count = in.readUnsignedShort();
		// a.bin begins with the sheet count and 9 bytes per sheet, which are skipped here. Each
		// sheet then follows as a block prefixed by its length.
		in.skipBytes(count * 9);
		for (int i = 0; i < count; i++) {
			byte data[] = new byte[in.readUnsignedShort()];
			in.readFully(data);
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			SpriteSheet sheet = new SpriteSheet();
			sheet.load(new DataInputStream(bytes), i);
			// Nothing left in the block means load read the sheet exactly to its end.
			assertEquals("sheet " + i, 0, bytes.available());
			// frameBounds holds 8 values per frame, so a length of 80 means 10 frames.
			int frames = sheet.frameBounds.length >> 3;
			for (int g = 0; g < sheet.groupSizes.length; g++) {
				for (int k = 0; k < sheet.groupSizes[g]; k++) {
					// groupData holds a pair per step, and the first of each pair is a frame index
					// that must lie below the frame count.
					assertTrue("sheet " + i, sheet.groupData[g][k << 1] < frames);
				}
			}
		}
		assertEquals(-1, in.read());
	}

	@Test
	public void aFrameOfMoreThan127PartsAndAGroupOfMoreThan127StepsLoadAndDraw() throws Exception {
		// one 1x1 rectangle; frame 0 is 130 parts of it at x = 0..129; group 0 has 130 steps
		Phone.Bytes b = new Phone.Bytes().i(0).s(0).s(1).s(0).s(0).s(1).s(1).s(1).s(130).b(0).b(130);
		for (int i = 0; i < 130; i++) {
			b.b(0).b(0).s(i).s(0);
		}
		b.s(1).b(130).b(new byte[260]).b(0).b(0).i(0).i(0).i(0).i(0);
		ByteArrayInputStream bytes = new ByteArrayInputStream(b.bytes());
		SpriteSheet sheet = new SpriteSheet();
		sheet.load(new DataInputStream(bytes), 28);
		assertEquals(0, bytes.available());
		// A new mutable image is white, so the 1x1 sheet image paints white parts onto the black
		// target.
		sheet.image = Image.createImage(1, 1);
		Image out = Image.createImage(240, 10);
		out.getGraphics().setColor(0);
		out.getGraphics().fillRect(0, 0, 240, 10);
		sheet.drawFrame(0, 0, 0, 0, false, false, out.getGraphics());
		// Part 129, the last of 130, is drawn, while x = 130 stays black, so nothing is drawn past
		// the count.
		assertEquals(0xffffff, ScriptsTest.pixel(out, 129, 0));
		assertEquals(0, ScriptsTest.pixel(out, 130, 0));
	}

	@Test(timeout = 10000)
	public void aReleasedAnimationDrawsNoFrameItDidNotKeepAndTakesTheTranslucentPalettes() throws Exception {
		FrameAnimation anim = new FrameAnimation((DataInputStream) Phone.call("openResource", "/hero_map.i"));
		anim.selectCacheSlot(3);
		FrameAnimation.initCache(3, 0);
		anim.prerenderFrames(true, 0);
		// Slot 3 is cleared with false after the frames were prerendered into it, and the draws
		// below must then paint nothing.
		FrameAnimation.clearCache(3, false);
		Image out = Image.createImage(60, 60);
		anim.drawFrame(out.getGraphics(), 0, 0, 0, 0, 0);
		anim.setPalette(-1);
		anim.drawFrame(out.getGraphics(), 0, 0, 0, 0, 0);
		// out starts white, so the pixel staying white shows that neither draw, before or after
		// the palette change, painted over it.
		assertEquals(0xffffff, ScriptsTest.pixel(out, 0, 0));
		FrameAnimation.clearCache(3, true);
	}

	@Test
	public void everyAnimationFileDecodesEachFrameToItsFullSize() throws Exception {
		// The directory that holds s.bin on the class path, where every .i file is checked.
		File dir = new File("".getClass().getResource("/s.bin").toURI()).getParentFile();
		File files[] = dir.listFiles();
		int checked = 0;
		Image image = Image.createImage(256, 256);
		Graphics g = image.getGraphics();
		for (int f = 0; f < files.length; f++) {
			if (!files[f].getName().endsWith(".i")) {
				continue;
			}
			FrameAnimation anim = new FrameAnimation((DataInputStream) Phone.call("openResource", "/" + files[f].getName()));
			anim.selectCacheSlot(3);
			FrameAnimation.initCache(3, 0);
			for (int k = 0; k < anim.frameSizes.length >> 1; k++) {
				// Sizes are stored as bytes and masked to 0..255, so a stored -56 gives 200.
				int w = anim.frameSizes[k << 1] & 0xff, h = anim.frameSizes[(k << 1) + 1] & 0xff;
				g.setColor(0);
				// One row and one column past the frame are cleared too, to catch drawing outside
				// it.
				g.fillRect(0, 0, w + 1, h + 1);
				anim.drawFrame(g, k, 0, 0, 0, 0);
				int rgb[] = new int[(w + 1) * (h + 1)];
				image.getRGB(rgb, 0, w + 1, 0, 0, w + 1, h + 1);
				// every pixel of the frame has the file's one colour, the outside stays black
				for (int p = 0; p < rgb.length; p++) {
					// p walks the cleared area row by row, w + 1 wide. With w = 2, p = 5 is column
					// 2, row 1, which is outside.
					boolean inside = p % (w + 1) < w && p / (w + 1) < h;
					// rgb[0] is the frame's top-left pixel, so it gives the colour that every
					// inside pixel must share.
					assertEquals(files[f].getName() + " frame " + k, inside, (rgb[p] & 0xffffff) == (rgb[0] & 0xffffff));
				}
			}
			FrameAnimation.clearCache(3, true);
			checked++;
		}
		assertTrue(checked >= 24);
	}

	@Test
	public void everySceneLoadsWithItsMapAndWhatItsScriptsAndTriggersName() throws Exception {
		// The first unsigned short of c.bin is the scene count, which must match the title table.
		int scenes = ((DataInputStream) Phone.call("openResource", "/c.bin")).readUnsignedShort();
		assertEquals(scenes, MainGameCanvas.sceneTitles.length);
		for (int scene = 0; scene < scenes; scene++) {
			// The same calls, in this order, load each scene from cleared actors.
			Phone.call("resetActors");
			Phone.call("loadSceneData", scene);
			Phone.call("loadMap", scene);
			Phone.call("parseSceneData");
			Phone.call("resetCamera");
			int actors = ((Integer) Phone.get("actorCount")).intValue();
			for (int i = 0; i < LevelData.stages.length; i++) {
				LevelData stage = LevelData.stages[i];
				// a stage with no requirement throws once it runs
				assertTrue(stage.requirements.length > 0);
				for (int k = 0; k < stage.actorIds.length; k++) {
					// -1 is let through as an actor id, and any other id must name a record of the
					// scene.
					assertTrue(stage.actorIds[k] >= -1 && stage.actorIds[k] < actors);
				}
				for (int k = 0; k < stage.requirements.length; k++) {
					EventCheck checks[] = stage.requirements[k].eventChecks;
					for (int c = 0; c < checks.length; c++) {
						// A kind 2 check uses operand as a register index.
						assertTrue(checks[c].kind != 2 || checks[c].operand < LevelData.registers.length);
					}
					ScriptCommand items[] = stage.requirements[k].commands;
					assertTrue(items.length > 0 && !items[items.length - 1].chainNext);
					for (int c = 0; c < items.length; c++) {
						assertTrue(items[c].kind != 1 || items[c].op < LevelData.registers.length);
						// a talk line range lies in the map's table
						assertTrue(items[c].kind != 2 || items[c].op != 2 && items[c].op != 3
								|| items[c].arg1 < MainGameCanvas.sceneTexts.length);
					}
				}
			}
			// a trigger ends by letting go of its one stand-in (sheet 27); its paths name records
			short triggerActors[][] = (short[][]) Phone.get("triggerActors");
			for (int t = 0; t < ((Integer) Phone.get("sceneTriggerCount")).intValue(); t++) {
				int standIns = 0;
				for (int k = 0; k < triggerActors[t].length; k++) {
					assertTrue(triggerActors[t][k] < actors);
					standIns += MainGameCanvas.findActor(triggerActors[t][k]).type == 27 ? 1 : 0;
				}
				assertEquals(1, standIns);
			}
			// three layers of one size (layer 2 is read as collision) and the tile sets load
			int widths[] = (int[]) Phone.get("layerWidths");
			assertEquals(widths[0], widths[2]);
			assertEquals(MainGameCanvas.layerPixelHeights[0], MainGameCanvas.layerPixelHeights[2]);
			// Both tile sets that the scene names must open and decode.
			assertNotNull(new FrameAnimation((DataInputStream) Phone.call("openResource", "/" + Phone.get("primarySpriteName") + ".i")).frameSizes);
			assertNotNull(new FrameAnimation((DataInputStream) Phone.call("openResource", "/" + Phone.get("secondarySpriteName") + ".i")).frameSizes);
		}
	}
}

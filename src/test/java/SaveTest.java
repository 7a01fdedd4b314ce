import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Saving at the save crystal (script op 9, state 24) into the three slots of tm.sav, and the main
 * menu's continue (state 23): loading a slot, deleting one, and continue with no save, on the
 * shipped scenes, driven through MainGameCanvas.paint.
 */
public class SaveTest {
	static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 0x100000, LSK = 0x10000, RSK = 0x20000;
	static MainGameCanvas canvas;
	static Image screen;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		if (canvas == null) {
			canvas = new MainGameCanvas();
			screen = Image.createImage(240, 320);
			SplashScreen.dialog = false; // no sound
			// states 0 and 53 load the sprite sheets and the interface art
			MainGameCanvas.setState(0);
			paintUntil(11);
		}
		try {
			RecordStore.deleteRecordStore("tm.sav");
		} catch (Exception e) {
			// no saves yet
		}
		menu("currentOption", 1);
		menu("screenState", 0);
		menu("menuState", 0);
	}

	/** A new game in the shipped scene, the hero at (x, y) (0, 0: where the scene puts him). */
	static void newGame(int scene, int x, int y) throws Exception {
		MainGameCanvas.levelReady = false;
		MenuScreen.msgIndex = scene;
		WorldUtil.mode = x;
		WorldUtil.param = y;
		WorldUtil.shift = 2;
		MainGameCanvas.setState(10);
		paintUntil(9);
	}

	static int menu(String name) throws Exception {
		Field f = MenuScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(null);
	}

	static void menu(String name, int value) throws Exception {
		Field f = MenuScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(null, value);
	}

	/** One paint of the game canvas with the keys held; paint takes them as the next key state. */
	static void paint(int keys) throws Exception {
		Phone.set("keyMask", keys);
		Method m = MainGameCanvas.class.getDeclaredMethod("paint", Graphics.class);
		m.setAccessible(true);
		m.invoke(canvas, screen.getGraphics());
	}

	/** Each key pressed and let go. */
	static void press(int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			paint(keys[i]);
			paint(0);
		}
	}

	static void paintUntil(int state) throws Exception {
		for (int i = 0; i < 500 && MainGameCanvas.state != state; i++) {
			paint(0);
		}
		assertEquals(state, MainGameCanvas.state);
	}

	/** Presses key until the MenuScreen cursor field holds value. */
	static void move(String cursor, int value, int key) throws Exception {
		for (int i = 0; i < 8 && menu(cursor) != value; i++) {
			press(key);
		}
		assertEquals(value, menu(cursor));
	}

	/** From the main menu (state 8): turns the carousel to the item (a string id) and picks it. */
	static void pick(int item) throws Exception {
		paintUntil(8);
		Field f = MenuScreen.class.getDeclaredField("menuItemIds");
		f.setAccessible(true);
		int items[] = (int[]) f.get(null);
		Field intro = MenuScreen.class.getDeclaredField("exitPending");
		intro.setAccessible(true);
		if (intro.getBoolean(null)) {
			press(FIRE); // "press any key"
		}
		for (int i = 0; i < items.length && items[menu("menuCursor")] != item; i++) {
			press(DOWN);
			while (menu("slideDirection") != 0) {
				paint(0);
			}
		}
		press(FIRE);
	}

	/** The int at offset in the record of the slot, as the store holds it. */
	static int saved(int slot, int offset) throws Exception {
		RecordStore store = RecordStore.openRecordStore("tm.sav", false);
		byte record[] = store.getRecord(slot);
		store.closeRecordStore();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		in.skipBytes(offset);
		return in.readInt();
	}

	// record offsets (MainGameCanvas.saveState): year, money, then x and y of the hero
	static final int YEAR = 0, MONEY = 25, X = 30, Y = 34;

	@Test
	public void theCrystalSavesIntoEachSlotAndOverwritesOnlyWhenConfirmed() throws Exception {
		newGame(0, 0, 0);
		// the opening scene walks the hero to (160, 340); then to the crystal at (60, 100)
		for (int i = 0; i < 130; i++) {
			paint(0);
		}
		for (int i = 0; i < 34; i++) {
			paint(LEFT);
		}
		for (int i = 0; i < 70; i++) {
			paint(UP);
		}
		press(FIRE);
		assertEquals(24, MainGameCanvas.state);
		assertEquals(0, menu("screenState"));
		press(FIRE);
		assertEquals(1, menu("screenState"));
		// an empty slot saves at once
		press(FIRE, DOWN, FIRE, DOWN, FIRE);
		for (int slot = 1; slot <= 3; slot++) {
			assertTrue(MainGameCanvas.hasSave(slot));
			assertEquals(58, saved(slot, X));
			assertEquals(130, saved(slot, Y));
			assertEquals(0, saved(slot, MONEY));
		}
		// a used slot asks first; the right soft key keeps it
		MenuScreen.totalCost2 = 500;
		press(DOWN, FIRE);
		assertEquals(2, menu("screenState"));
		press(RSK);
		assertEquals(1, menu("screenState"));
		assertEquals(0, saved(1, MONEY));
		press(FIRE, FIRE);
		assertEquals(1, menu("screenState"));
		assertEquals(500, saved(1, MONEY));
		assertEquals(0, saved(2, MONEY));
		press(RSK);
		assertEquals(9, MainGameCanvas.state);
		assertEquals(0, menu("screenState"));
	}

	/** From the map: the pause menu's last entry, "return to main menu", confirmed. */
	static void toMainMenu() throws Exception {
		press(RSK);
		move("cursor", 4, UP);
		press(FIRE, FIRE);
		paintUntil(8);
	}

	@Test
	public void continueLoadsTheChosenSlotAsItWasSaved() throws Exception {
		newGame(1, 40, 300);
		Actor.stepSize = 7;
		Actor.tick = 55;
		MenuScreen.totalCost2 = 321;
		Actor.player.stats[0] = 42;
		MainGameCanvas.applyItem(68, 3);
		LevelData.registers[0] = 1;
		MainGameCanvas.triggerSlot(1, 7);
		// a sword and a ring on
		MainGameCanvas.applyItem(1, 1);
		MainGameCanvas.applyItem(34, 1);
		MenuScreen.equipSlot(1);
		MenuScreen.equipSlot(34);
		int caps[] = (int[]) MenuScreen.barCaps.clone();
		MenuScreen.openSaveMenu();
		press(FIRE, DOWN, FIRE, RSK);
		assertTrue(MainGameCanvas.hasSave(2));
		// play goes on after the save
		for (int i = 0; i < 10; i++) {
			paint(RIGHT);
		}
		Actor.stepSize = 8;
		MenuScreen.totalCost2 = 0;
		MainGameCanvas.applyItem(68, 1);
		toMainMenu();
		pick(329);
		assertEquals(23, MainGameCanvas.state);
		// an empty slot cannot be picked
		move("currentOption", 1, UP);
		press(FIRE);
		assertEquals(0, menu("menuState"));
		press(DOWN, FIRE);
		assertEquals(1, menu("menuState"));
		move("subOption", 0, UP);
		press(FIRE, FIRE);
		assertEquals(10, MainGameCanvas.state);
		paintUntil(9);
		assertEquals(1, MenuScreen.msgIndex);
		assertEquals(40, Actor.player.posX >> 8);
		assertEquals(300, Actor.player.posY >> 8);
		assertEquals(7, Actor.stepSize);
		assertEquals(55, Actor.tick);
		assertEquals(321, MenuScreen.totalCost2);
		assertEquals(42, Actor.player.stats[0]);
		assertEquals(3, MainGameCanvas.getItemCount(68));
		assertEquals(1, LevelData.registers[0]);
		assertEquals(1, MainGameCanvas.getSlotState(7));
		assertEquals(7, MainGameCanvas.shortEffects[MainGameCanvas.shortEffectIndex].level);
		assertEquals(java.util.Arrays.toString(caps), java.util.Arrays.toString(MenuScreen.barCaps));
	}

	@Test
	public void deletingEmptiesOnlyThatSlotAndContinueWithNoSaveStartsANewGame() throws Exception {
		newGame(1, 40, 300);
		MenuScreen.openSaveMenu();
		press(FIRE, FIRE, DOWN, FIRE, RSK);
		toMainMenu();
		pick(329);
		move("currentOption", 2, DOWN);
		press(FIRE);
		move("subOption", 1, DOWN);
		press(FIRE);
		assertEquals(3, menu("menuState"));
		// the right soft key keeps it
		press(RSK);
		assertEquals(0, menu("menuState"));
		assertTrue(MainGameCanvas.hasSave(2));
		move("currentOption", 2, DOWN);
		press(FIRE, FIRE, FIRE);
		assertEquals(0, menu("menuState"));
		assertFalse(MainGameCanvas.hasSave(2));
		assertTrue(MainGameCanvas.hasSave(1));
		move("currentOption", 1, UP);
		press(FIRE, FIRE, FIRE);
		assertFalse(MainGameCanvas.hasSave(1));
		press(RSK);
		assertEquals(8, MainGameCanvas.state);
		// no save left: continue starts a new game in the village
		pick(329);
		assertEquals(10, MainGameCanvas.state);
		assertFalse(MainGameCanvas.levelReady);
		paintUntil(9);
		assertEquals(0, MenuScreen.msgIndex);
		assertEquals(0, MenuScreen.totalCost2);
	}
}

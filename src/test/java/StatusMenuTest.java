import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The status menu (left soft key on the map), the quick items on keys 7 and 9 and the test menu
 * ('#'), on the shipped cave scene after a new game, driven through MainGameCanvas.paint.
 */
public class StatusMenuTest {
	static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 0x100000, LSK = 0x10000, RSK = 0x20000,
			KEY7 = 0x800, KEY9 = 0x2000, POUND = 0x8000;
	static MainGameCanvas canvas;
	static Image screen;

	@Before
	public void setUp() throws Exception {
		// the hero far from the slime
		newGame(1, 40, 300);
	}

	/** A new game in the shipped scene, the hero at (x, y) (0, 0: where the scene puts him). */
	static void newGame(int scene, int x, int y) throws Exception {
		Phone.start();
		if (canvas == null) {
			canvas = new MainGameCanvas();
			screen = Image.createImage(240, 320);
			SplashScreen.dialog = false; // no sound
			// states 0 and 53 load the sprite sheets and the interface art
			MainGameCanvas.setState(0);
			while (MainGameCanvas.state != 11) {
				paint(0);
			}
		}
		MainGameCanvas.levelReady = false;
		MenuScreen.msgIndex = scene;
		WorldUtil.mode = x;
		WorldUtil.param = y;
		WorldUtil.shift = 2;
		MainGameCanvas.setState(10);
		while (MainGameCanvas.state != 9) {
			paint(0);
		}
		Field page = MenuScreen.class.getDeclaredField("messageCode");
		page.setAccessible(true);
		page.set(null, (byte) 0);
		menu("messageTimer", 7);
		String cursors[] = {"cursor2", "listOffset", "cursorOffset", "listCursor", "equipSlot", "category", "pageIndex"};
		for (int i = 0; i < cursors.length; i++) {
			menu(cursors[i], 0);
		}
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

	static int count(int item) {
		return MainGameCanvas.itemSlots[MainGameCanvas.findItemIndex(item)] >> 8;
	}

	/** Pixels of the colour in the rows y0..y1 of the screen. */
	static int pixels(int colour, int y0, int y1) {
		int rgb[] = new int[240 * (y1 - y0)];
		screen.getRGB(rgb, 0, 240, 0, y0, 240, y1 - y0);
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xffffff) == colour) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void theItemsPageUsesAPotionAndSetsKeys7And9WhichUseTheirItemsOnTheMap() throws Exception {
		Actor hero = Actor.player;
		hero.stats[0] = 10;
		hero.stats[1] = 10;
		press(LSK);
		assertEquals(14, MainGameCanvas.state);
		// the stats page, then the items page: potions 54..65, two of each
		press(RIGHT, DOWN);
		assertEquals(1, menu("messageCode"));
		assertEquals(1, menu("messageTimer"));
		press(FIRE);
		assertEquals(8, menu("messageCode"));
		assertEquals(1, menu("listMode"));
		// the action list: use, set on key 7, set on key 9, one line below the other
		assertTrue(pixels(0xffff, 180, 192) > 0);
		press(FIRE);
		assertEquals(1, menu("messageTimer"));
		assertEquals(60, hero.stats[0]);
		assertEquals(1, count(54));
		press(FIRE, DOWN, FIRE);
		assertEquals(54, MenuScreen.hoverSlot);
		press(RIGHT, FIRE, UP, FIRE);
		assertEquals(55, MenuScreen.selectedSlot);
		press(RSK);
		assertEquals(9, MainGameCanvas.state);
		press(KEY7, KEY9);
		assertEquals(110, hero.stats[0]);
		assertEquals(0, count(54));
		assertEquals(60, hero.stats[1]);
		assertEquals(1, count(55));
		// none left: key 7 does nothing
		press(KEY7);
		assertEquals(110, hero.stats[0]);
		assertEquals(0, count(54));
	}

	@Test
	public void equippingNeedsTheItemsLevelAndChangesTheStatsUntilItIsTakenOff() throws Exception {
		// weapons 1 (level 1, attack +3) and 2 (level 3), level 1
		MainGameCanvas.itemSlots[MainGameCanvas.findItemIndex(1)] += 1 << 8;
		MainGameCanvas.itemSlots[MainGameCanvas.findItemIndex(2)] += 1 << 8;
		Actor.stepSize = 1;
		MenuScreen.calcPositions();
		int attack = Actor.counters[0];
		press(LSK, RIGHT, DOWN, DOWN, DOWN, RIGHT, FIRE);
		assertEquals(2, menu("listMode"));
		press(FIRE);
		assertEquals(11, menu("messageCode"));
		assertEquals(0, MenuScreen.equippedIds[1]);
		assertEquals(attack, Actor.counters[0]);
		press(FIRE);
		assertEquals(1, menu("messageTimer"));
		press(LEFT, FIRE, FIRE);
		assertEquals(1, menu("messageTimer"));
		assertEquals(1, MenuScreen.equippedIds[1]);
		assertEquals(attack + 3, Actor.counters[0]);
		// the equipment page: slot 1 holds the weapon; take it off
		press(UP, UP, UP, RIGHT, DOWN, RIGHT, FIRE);
		assertEquals(9, menu("messageTimer"));
		press(FIRE);
		assertEquals(2, menu("messageTimer"));
		assertEquals(0, MenuScreen.equippedIds[1]);
		assertEquals(attack, Actor.counters[0]);
		press(RSK);
		assertEquals(9, MainGameCanvas.state);
	}

	@Test
	public void aFullSkillBarUpgradesForMoneyAndNotWithoutAndTheQuestsPageOpens() throws Exception {
		Actor.weaponUses[0] = 20;
		Actor.weaponUses[1] = 0;
		Actor.weaponUses[2] = 0;
		MenuScreen.totalCost2 = 59;
		// left of the stats page: quests, then skills
		press(LSK, LEFT, DOWN);
		assertEquals(4, menu("messageTimer"));
		press(RIGHT);
		assertEquals(1, menu("pageIndex"));
		press(UP, LEFT, DOWN, FIRE);
		assertEquals(10, menu("messageTimer"));
		// 60 is the price of level 2
		press(FIRE);
		assertEquals(3, menu("messageTimer"));
		assertEquals(1, Actor.levels[0]);
		assertEquals(59, MenuScreen.totalCost2);
		MenuScreen.totalCost2 = 60;
		press(FIRE, FIRE);
		assertEquals(3, menu("messageTimer"));
		assertEquals(2, Actor.levels[0]);
		assertEquals(0, MenuScreen.totalCost2);
		// the bar starts again from the new level
		press(FIRE);
		assertEquals(3, menu("messageTimer"));
	}

	@Test
	public void theTestMenuAddsMoneyGivesEveryItemTogglesQuestsAndJumpsToAScene() throws Exception {
		int money = MenuScreen.totalCost2;
		boolean quests = StageTrack.enabled;
		press(POUND);
		assertEquals(100, MainGameCanvas.state);
		press(FIRE);
		assertEquals(9, MainGameCanvas.state);
		assertEquals(money + 100000, MenuScreen.totalCost2);
		press(POUND, DOWN, DOWN, FIRE);
		assertEquals(20, count(54));
		assertEquals(10, count(1));
		assertEquals(20, count(81));
		press(POUND, UP, UP, UP, FIRE);
		assertEquals(!quests, StageTrack.enabled);
		// the scene picker; the right soft key leaves it, and '#' opens the menu again
		press(POUND, DOWN, FIRE);
		assertEquals(1, menu("cursorIndex"));
		press(RSK);
		assertEquals(9, MainGameCanvas.state);
		press(POUND);
		assertEquals(0, menu("cursorIndex"));
		press(DOWN, FIRE);
		menu("amount", 1);
		press(DOWN, FIRE);
		assertEquals(22, MainGameCanvas.state);
		for (int i = 0; i < 20 && MainGameCanvas.state != 9; i++) {
			paint(0);
		}
		assertEquals(9, MainGameCanvas.state);
		assertEquals(0, MenuScreen.msgIndex);
	}
}

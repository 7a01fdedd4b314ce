import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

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

	@Before
	public void setUp() throws Exception {
		Phone.start();
		Phone.boot();
		try {
			// Deleting the store gives every test three empty slots; the exception when it does
			// not exist yet is ignored.
			RecordStore.deleteRecordStore("tm.sav");
		} catch (Exception e) {
			// no saves yet
		}
		// MenuScreen keeps these in static fields, which would otherwise carry one test's menu
		// position into the next.
		Phone.menu("selectedSlot", 1);
		Phone.menu("screenState", 0);
		Phone.menu("slotMenuStep", 0);
	}

	/** Presses key until the MenuScreen cursor field holds value. */
	static void move(String cursor, int value, int key) throws Exception {
		// At most 8 presses, so a cursor that never reaches the value fails at the assert instead
		// of looping.
		for (int i = 0; i < 8 && Phone.menu(cursor) != value; i++) {
			Phone.press(key);
		}
		assertEquals(value, Phone.menu(cursor));
	}

	/** From the main menu (state 8): turns the carousel to the item (a string id) and picks it. */
	static void pick(int item) throws Exception {
		Phone.paintUntil(8);
		int items[] = (int[]) Phone.field(MenuScreen.class, "menuItemIds").get(null);
		if (Phone.field(MenuScreen.class, "anyKeyPrompt").getBoolean(null)) {
			Phone.press(FIRE); // "press any key"
		}
		// At most one full turn of the carousel, so an item that is not offered fails at the final
		// FIRE.
		for (int i = 0; i < items.length && items[Phone.menu("menuCursor")] != item; i++) {
			Phone.press(DOWN);
			// Each turn is allowed to finish before the cursor is read or the next key is pressed.
			while (Phone.menu("slideDirection") != 0) {
				Phone.paint(0);
			}
		}
		Phone.press(FIRE);
	}

	/** The int at offset in the record of the slot, as the store holds it. */
	static int saved(int slot, int offset) throws Exception {
		// With false the store must already exist; the slot number is used directly as the record
		// id.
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
		Phone.newGame(0, 0, 0);
		// the opening scene walks the hero to (160, 340); then to the crystal at (60, 100)
		for (int i = 0; i < 130; i++) {
			Phone.paint(0);
		}
		for (int i = 0; i < 34; i++) {
			Phone.paint(LEFT);
		}
		for (int i = 0; i < 70; i++) {
			Phone.paint(UP);
		}
		Phone.press(FIRE);
		assertEquals(24, MainGameCanvas.state);
		assertEquals(0, Phone.menu("screenState"));
		Phone.press(FIRE);
		assertEquals(1, Phone.menu("screenState"));
		// an empty slot saves at once
		Phone.press(FIRE, DOWN, FIRE, DOWN, FIRE);
		for (int slot = 1; slot <= 3; slot++) {
			assertTrue(MainGameCanvas.hasSave(slot));
			// Whole pixels are stored: 34 frames of LEFT at 3 give 160 - 102 = 58, and 70 of UP
			// give 340 - 210 = 130.
			assertEquals(58, saved(slot, X));
			assertEquals(130, saved(slot, Y));
			assertEquals(0, saved(slot, MONEY));
		}
		// a used slot asks first; the right soft key keeps it
		MenuScreen.playerMoney = 500;
		// DOWN from the third slot wraps to the first, which is used and asks first (screen state
		// 2).
		Phone.press(DOWN, FIRE);
		assertEquals(2, Phone.menu("screenState"));
		Phone.press(RSK);
		assertEquals(1, Phone.menu("screenState"));
		assertEquals(0, saved(1, MONEY));
		// The first FIRE asks again and the second confirms, so only slot 1 takes the new money.
		Phone.press(FIRE, FIRE);
		assertEquals(1, Phone.menu("screenState"));
		assertEquals(500, saved(1, MONEY));
		assertEquals(0, saved(2, MONEY));
		Phone.press(RSK);
		assertEquals(9, MainGameCanvas.state);
		assertEquals(0, Phone.menu("screenState"));
	}

	/** From the map: the pause menu's last entry, "return to main menu", confirmed. */
	static void toMainMenu() throws Exception {
		Phone.press(RSK);
		move("cursor", 4, UP);
		Phone.press(FIRE, FIRE);
		Phone.paintUntil(8);
	}

	@Test
	public void continueLoadsTheChosenSlotAsItWasSaved() throws Exception {
		Phone.newGame(1, 40, 300);
		Actor.playerLevel = 7;
		Actor.expPoints = 55;
		MenuScreen.playerMoney = 321;
		Actor.player.stats[0] = 42;
		MainGameCanvas.applyItem(68, 3);
		LevelData.registers[0] = 1;
		MainGameCanvas.setQuestState(1, 7);
		// a sword and a ring on
		MainGameCanvas.applyItem(1, 1);
		MainGameCanvas.applyItem(34, 1);
		MenuScreen.equipUnchecked(1);
		MenuScreen.equipUnchecked(34);
		// Copied before the save, so the loaded bonuses can be compared with these values.
		int caps[] = (int[]) MenuScreen.equipBonus.clone();
		MenuScreen.openSaveMenu();
		Phone.press(FIRE, DOWN, FIRE, RSK);
		assertTrue(MainGameCanvas.hasSave(2));
		// play goes on after the save
		for (int i = 0; i < 10; i++) {
			Phone.paint(RIGHT);
		}
		// Changes made after the save, which loading must undo.
		Actor.playerLevel = 8;
		MenuScreen.playerMoney = 0;
		MainGameCanvas.applyItem(68, 1);
		toMainMenu();
		pick(329);
		assertEquals(23, MainGameCanvas.state);
		// an empty slot cannot be picked
		move("selectedSlot", 1, UP);
		Phone.press(FIRE);
		assertEquals(0, Phone.menu("slotMenuStep"));
		Phone.press(DOWN, FIRE);
		assertEquals(1, Phone.menu("slotMenuStep"));
		move("subOption", 0, UP);
		Phone.press(FIRE, FIRE);
		assertEquals(10, MainGameCanvas.state);
		Phone.paintUntil(9);
		assertEquals(1, MenuScreen.currentScene);
		assertEquals(40, Actor.player.posX >> 8);
		assertEquals(300, Actor.player.posY >> 8);
		assertEquals(7, Actor.playerLevel);
		assertEquals(55, Actor.expPoints);
		assertEquals(321, MenuScreen.playerMoney);
		assertEquals(42, Actor.player.stats[0]);
		assertEquals(3, MainGameCanvas.getItemCount(68));
		assertEquals(1, LevelData.registers[0]);
		assertEquals(1, MainGameCanvas.getQuestState(7));
		// setQuestState(1, 7) above is expected back as the current main track on slot 7.
		assertEquals(7, MainGameCanvas.mainQuests[MainGameCanvas.mainQuestIndex].slotIndex);
		assertEquals(java.util.Arrays.toString(caps), java.util.Arrays.toString(MenuScreen.equipBonus));
	}

	@Test
	public void deletingEmptiesOnlyThatSlotAndContinueWithNoSaveStartsANewGame() throws Exception {
		Phone.newGame(1, 40, 300);
		MenuScreen.openSaveMenu();
		// Both slots are empty and save at once: FIRE, FIRE saves slot 1, DOWN, FIRE saves slot 2,
		// RSK leaves.
		Phone.press(FIRE, FIRE, DOWN, FIRE, RSK);
		toMainMenu();
		pick(329);
		move("selectedSlot", 2, DOWN);
		Phone.press(FIRE);
		move("subOption", 1, DOWN);
		Phone.press(FIRE);
		assertEquals(3, Phone.menu("slotMenuStep"));
		// the right soft key keeps it
		Phone.press(RSK);
		assertEquals(0, Phone.menu("slotMenuStep"));
		assertTrue(MainGameCanvas.hasSave(2));
		move("selectedSlot", 2, DOWN);
		// subOption still holds delete from before, so FIRE picks the slot, the second FIRE
		// chooses delete and the third confirms.
		Phone.press(FIRE, FIRE, FIRE);
		assertEquals(0, Phone.menu("slotMenuStep"));
		assertFalse(MainGameCanvas.hasSave(2));
		assertTrue(MainGameCanvas.hasSave(1));
		move("selectedSlot", 1, UP);
		Phone.press(FIRE, FIRE, FIRE);
		assertFalse(MainGameCanvas.hasSave(1));
		Phone.press(RSK);
		assertEquals(8, MainGameCanvas.state);
		// no save left: continue starts a new game in the village
		pick(329);
		assertEquals(10, MainGameCanvas.state);
		assertFalse(MainGameCanvas.loadedFromSave);
		Phone.paintUntil(9);
		assertEquals(0, MenuScreen.currentScene);
		assertEquals(0, MenuScreen.playerMoney);
	}
}

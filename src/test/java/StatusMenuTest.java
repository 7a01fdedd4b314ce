import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The status menu (left soft key on the map), the quick items on keys 7 and 9 and the test menu
 * ('#'), on the shipped cave scene after a new game, driven through MainGameCanvas.paint.
 */
public class StatusMenuTest {
	static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 0x100000, LSK = 0x10000, RSK = 0x20000,
			KEY7 = 0x800, KEY9 = 0x2000, POUND = 0x8000;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		// the hero far from the slime
		Phone.newGame(1, 40, 300);
	}

	/** Pixels of the colour in the rows y0..y1 of the screen. */
	static int pixels(int colour, int y0, int y1) {
		// y1 is exclusive, and the screen is 240 pixels wide. getRGB gives ARGB, so the alpha byte
		// is masked off before comparing.
		int rgb[] = new int[240 * (y1 - y0)];
		Phone.screen.getRGB(rgb, 0, 240, 0, y0, 240, y1 - y0);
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
		Phone.press(LSK);
		assertEquals(14, MainGameCanvas.state);
		// the stats page, then the items page: potions 54..65, two of each
		Phone.press(RIGHT, DOWN);
		assertEquals(1, Phone.menu("menuPage"));
		assertEquals(1, Phone.menu("menuFocus"));
		Phone.press(FIRE);
		assertEquals(8, Phone.menu("menuPage"));
		assertEquals(1, Phone.menu("cursorItemKind"));
		// the action list: use, set on key 7, set on key 9, one line below the other
		assertTrue(pixels(0xffff, 180, 192) > 0);
		Phone.press(FIRE);
		assertEquals(1, Phone.menu("menuFocus"));
		// A potion restores 50: 10 + 50 = 60, and 2 - 1 = 1 is left.
		assertEquals(60, hero.stats[0]);
		assertEquals(1, Phone.count(54));
		Phone.press(FIRE, DOWN, FIRE);
		assertEquals(54, MenuScreen.quickItemKey7);
		Phone.press(RIGHT, FIRE, UP, FIRE);
		assertEquals(55, MenuScreen.quickItemKey9);
		Phone.press(RSK);
		assertEquals(9, MainGameCanvas.state);
		// Key 7 drinks potion 54 (60 + 50 = 110, none left). Key 9 drinks 55 (stats[1] 10 + 50 =
		// 60, one left).
		Phone.press(KEY7, KEY9);
		assertEquals(110, hero.stats[0]);
		assertEquals(0, Phone.count(54));
		assertEquals(60, hero.stats[1]);
		assertEquals(1, Phone.count(55));
		// none left: key 7 does nothing
		Phone.press(KEY7);
		assertEquals(110, hero.stats[0]);
		assertEquals(0, Phone.count(54));
		// a new game starts with no item on either key, and its HUD draws
		MainGameCanvas.resetState();
		Phone.newGame(1, 160, 300);
		assertEquals(-1, MenuScreen.quickItemKey7);
		assertEquals(-1, MenuScreen.quickItemKey9);
		Phone.paint(0);
	}

	@Test
	public void equippingNeedsTheItemsLevelAndChangesTheStatsUntilItIsTakenOff() throws Exception {
		// weapons 1 (level 1, attack +3) and 2 (level 3), level 1
		MainGameCanvas.itemSlots[MainGameCanvas.findItemIndex(1)] += 1 << 8;
		MainGameCanvas.itemSlots[MainGameCanvas.findItemIndex(2)] += 1 << 8;
		// Weapon 2 needs level 3, so at level 1 equipping it must fail. calcStats sets the attack
		// the asserts compare against.
		Actor.playerLevel = 1;
		MenuScreen.calcStats();
		int attack = Actor.derivedStats[0];
		Phone.press(LSK, RIGHT, DOWN, DOWN, DOWN, RIGHT, FIRE);
		assertEquals(2, Phone.menu("cursorItemKind"));
		Phone.press(FIRE);
		assertEquals(11, Phone.menu("menuPage"));
		assertEquals(0, MenuScreen.equippedIds[1]);
		assertEquals(attack, Actor.derivedStats[0]);
		Phone.press(FIRE);
		assertEquals(1, Phone.menu("menuFocus"));
		Phone.press(LEFT, FIRE, FIRE);
		assertEquals(1, Phone.menu("menuFocus"));
		assertEquals(1, MenuScreen.equippedIds[1]);
		assertEquals(attack + 3, Actor.derivedStats[0]);
		// the equipment page: slot 1 holds the weapon; take it off
		Phone.press(UP, UP, UP, RIGHT, DOWN, RIGHT, FIRE);
		assertEquals(9, Phone.menu("menuFocus"));
		Phone.press(FIRE);
		assertEquals(2, Phone.menu("menuFocus"));
		assertEquals(0, MenuScreen.equippedIds[1]);
		assertEquals(attack, Actor.derivedStats[0]);
		Phone.press(RSK);
		assertEquals(9, MainGameCanvas.state);
	}

	@Test
	public void aRingGoesOnTheFreeRingSlotAndLeavesTheOtherRingOn() throws Exception {
		// rings 36..38 (ring 38 needs level 5); slot 4 holds 37, slot 5 holds 38
		for (int id = 36; id <= 38; id++) {
			MainGameCanvas.itemSlots[MainGameCanvas.findItemIndex(id)] += 1 << 8;
		}
		Actor.playerLevel = 5;
		MenuScreen.calcStats();
		// Both rings go on by direct call, so slot 4 can be freed while slot 5 stays taken.
		MenuScreen.equipUnchecked(37);
		MenuScreen.equipUnchecked(38);
		// the equipment page: take off slot 4
		Phone.press(LSK, RIGHT, RIGHT, DOWN, DOWN, DOWN, FIRE, FIRE);
		assertEquals(0, MenuScreen.equippedIds[4]);
		// the items page: ring 36 goes on slot 4, ring 38 stays on slot 5
		Phone.press(UP, UP, UP, LEFT, DOWN, DOWN, DOWN, FIRE);
		assertEquals(2, Phone.menu("cursorItemKind"));
		Phone.press(FIRE);
		assertEquals(36, MenuScreen.equippedIds[4]);
		assertEquals(38, MenuScreen.equippedIds[5]);
	}

	@Test
	public void aFullSkillBarUpgradesForMoneyAndNotWithoutAndTheQuestsPageOpens() throws Exception {
		// 20 uses fill the bar of weapon 0, and 59 money is one short of the 60 upgrade.
		Actor.weaponUses[0] = 20;
		Actor.weaponUses[1] = 0;
		Actor.weaponUses[2] = 0;
		MenuScreen.playerMoney = 59;
		// left of the stats page: quests, then skills
		Phone.press(LSK, LEFT, DOWN);
		assertEquals(4, Phone.menu("menuFocus"));
		Phone.press(RIGHT);
		assertEquals(1, Phone.menu("questTab"));
		Phone.press(UP, LEFT, DOWN, FIRE);
		assertEquals(10, Phone.menu("menuFocus"));
		// 60 is the price of level 2
		Phone.press(FIRE);
		assertEquals(3, Phone.menu("menuFocus"));
		assertEquals(1, Actor.weaponLevels[0]);
		assertEquals(59, MenuScreen.playerMoney);
		MenuScreen.playerMoney = 60;
		Phone.press(FIRE, FIRE);
		assertEquals(3, Phone.menu("menuFocus"));
		assertEquals(2, Actor.weaponLevels[0]);
		assertEquals(0, MenuScreen.playerMoney);
		// the bar starts again from the new level
		Phone.press(FIRE);
		assertEquals(3, Phone.menu("menuFocus"));
	}

	@Test
	public void theTestMenuAddsMoneyGivesEveryItemTogglesQuestsAndBattlesAndJumpsToAScene() throws Exception {
		int money = MenuScreen.playerMoney;
		// Saved so the check holds whichever way the toggle starts.
		boolean quests = StageTrack.enabled;
		Phone.press(POUND);
		assertEquals(100, MainGameCanvas.state);
		Phone.press(FIRE);
		assertEquals(9, MainGameCanvas.state);
		assertEquals(money + 100000, MenuScreen.playerMoney);
		Phone.press(POUND, DOWN, DOWN, FIRE);
		// Every item: 20 of each potion and of item 81, 10 of weapon 1.
		assertEquals(20, Phone.count(54));
		assertEquals(10, Phone.count(1));
		assertEquals(20, Phone.count(81));
		Phone.press(POUND, UP, UP, UP, FIRE);
		assertEquals(!quests, StageTrack.enabled);
		// entry 5: the hero on the slime starts no battle
		Phone.press(POUND, UP, UP, FIRE);
		Actor hero = Actor.player;
		hero.posX = MainGameCanvas.findActor(0).posX;
		hero.posY = MainGameCanvas.findActor(0).posY;
		Phone.paint(3, 0);
		assertEquals(9, MainGameCanvas.state);
		assertFalse(MainGameCanvas.inBattle);
		// the scene picker; the right soft key leaves it, and '#' opens the menu again
		Phone.press(POUND, DOWN, FIRE);
		assertEquals(1, Phone.menu("testMenuPage"));
		Phone.press(RSK);
		assertEquals(9, MainGameCanvas.state);
		Phone.press(POUND);
		assertEquals(0, Phone.menu("testMenuPage"));
		Phone.press(DOWN, FIRE);
		// it wraps over the two scenes: Up from the last gives 0, Down from 0 the last
		Phone.menu("pickedScene", 1);
		Phone.press(UP);
		assertEquals(0, Phone.menu("pickedScene"));
		Phone.press(DOWN);
		assertEquals(1, Phone.menu("pickedScene"));
		Phone.press(FIRE);
		assertEquals(22, MainGameCanvas.state);
		// From state 22, up to 20 frames for the jump to land back in state 9.
		for (int i = 0; i < 20 && MainGameCanvas.state != 9; i++) {
			Phone.paint(0);
		}
		assertEquals(9, MainGameCanvas.state);
		assertEquals(1, MenuScreen.currentScene);
		// The new scene places the hero at x = 100 pixels (100 << 8 = 25600).
		assertEquals(100 << 8, Actor.player.posX);
		// entry 6: battles again, the hero on the slime starts one
		Actor slime = MainGameCanvas.findActor(0);
		Actor.player.posX = slime.posX;
		Actor.player.posY = slime.posY;
		Phone.press(POUND, UP, FIRE);
		// The slime is taken before entry 6, so the battle can be checked against that very actor.
		assertSame(slime, MainGameCanvas.encounterActor);
		assertTrue(MainGameCanvas.inBattle);
	}
}

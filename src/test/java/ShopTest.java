import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * The merchant's shop and the inn of the shipped village after a new game, reached as a player
 * does: after the opening scene, walk up to the one and talk, through MainGameCanvas.paint.
 */
public class ShopTest {
	static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 0x100000, RSK = 0x20000;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		Phone.newGame(0, 0, 0);
		// the opening scene (stage 0) leaves the hero at (160, 340); up to the merchant's and the
		// innkeeper's row
		Phone.opening();
		// Positions are in 1/256 pixel, so 240 << 8 is row 240. The 300 steps bound the walk if
		// the hero sticks, so a blocked path fails in talk instead of hanging.
		for (int i = 0; i < 300 && Actor.player.posY > 240 << 8; i++) {
			Phone.paint(UP);
		}
	}

	/** Walks with the key to x, then talks until the state comes. */
	static void talk(int key, int x, int state) throws Exception {
		// Key 0 only talks, for a hero already in place. The walk stops within 2 pixels of x, or
		// after 60 steps.
		for (int i = 0; i < 60 && Math.abs((Actor.player.posX >> 8) - x) > 2; i++) {
			Phone.paint(key);
		}
		for (int i = 0; i < 10 && MainGameCanvas.state != state; i++) {
			Phone.press(FIRE);
		}
		assertEquals(state, MainGameCanvas.state);
	}

	@Test
	public void theMerchantSellsForMoneyOnlyAndBuysAllButWhatIsWorn() throws Exception {
		talk(LEFT, 100, 19);
		// buy: the potions; two of potion 54 at 20 each
		Phone.press(FIRE, FIRE, RIGHT, FIRE);
		assertEquals(4, Phone.menu("buyScreen"));
		assertEquals(0, MenuScreen.playerMoney);
		// With no money nothing is bought, and the count stays at the two a new game gives.
		Phone.press(FIRE);
		assertEquals(2, Phone.count(54));
		MenuScreen.playerMoney = 100;
		Phone.press(FIRE, RIGHT, FIRE);
		// Two at 20 each: 100 - 40 = 60.
		assertEquals(60, MenuScreen.playerMoney);
		Phone.press(FIRE);
		assertEquals(4, Phone.count(54));
		Phone.press(RSK);
		assertEquals(9, MainGameCanvas.state);
		// sell: potion 54 for a third of its price; the worn weapon 1 is refused
		MainGameCanvas.itemSlots[MainGameCanvas.findItemIndex(1)] += 1 << 8;
		MenuScreen.equipUnchecked(1);
		talk(0, 100, 19);
		// One potion sells for 20 / 3 = 6 (integer division), so 60 + 6 = 66.
		Phone.press(DOWN, FIRE, FIRE, FIRE, FIRE);
		assertEquals(66, MenuScreen.playerMoney);
		assertEquals(3, Phone.count(54));
		Phone.press(DOWN, DOWN, FIRE);
		assertEquals(3, Phone.menu("sellInputStep"));
		Phone.press(FIRE);
		assertEquals(0, Phone.menu("sellInputStep"));
		assertEquals(1, Phone.count(1));
		assertEquals(66, MenuScreen.playerMoney);
		Phone.press(RSK);
		assertEquals(9, MainGameCanvas.state);
	}

	@Test
	public void theInnHealsForFiftyAndNotForLess() throws Exception {
		Actor hero = Actor.player;
		hero.stats[0] = 10;
		hero.stats[1] = 10;
		MenuScreen.playerMoney = 49;
		talk(RIGHT, 220, 26);
		Phone.press(FIRE);
		assertEquals(26, MainGameCanvas.state);
		// 49 is one short of 50, so the inn leaves the hero and the money as they were.
		Phone.press(FIRE);
		assertEquals(9, MainGameCanvas.state);
		assertEquals(49, MenuScreen.playerMoney);
		assertEquals(10, hero.stats[0]);
		MenuScreen.playerMoney = 50;
		talk(0, 220, 26);
		Phone.press(FIRE);
		assertEquals(9, MainGameCanvas.state);
		assertEquals(0, MenuScreen.playerMoney);
		assertEquals(hero.maxStats[0], hero.stats[0]);
		assertEquals(hero.maxStats[1], hero.stats[1]);
	}
}

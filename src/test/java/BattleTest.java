import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Battles, from the start on the map through the fight to the reward screen or game over, driven
 * frame by frame through MainGameCanvas.paint.
 */
public class BattleTest {
	/**
	 * ZERO is the mask for the 0 key, which changes the skill.
	 */
	static final int UP = 1, RIGHT = 8, ZERO = 0x10, FIRE = 0x100000;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		// Reset before boot. Boot makes the canvas only once per JVM, so leftovers from earlier
		// tests would otherwise carry over.
		Actor.weaponIndex = 0;
		MenuScreen.resetCounters();
		Phone.boot();
	}

	static void levelOne() {
		Actor.playerLevel = 1;
		MenuScreen.calcStats();
		MenuScreen.refillStats();
		Actor.nextLevelExp = MainGameCanvas.levelStats[12];
		// no critical hits, no dodging
		Actor.derivedStats[4] = 0;
		Actor.derivedStats[5] = 0;
	}

	/** Paints until the state changes from state, at most n times. */
	static void paintWhile(int state, int n, int keys) throws Exception {
		// Stops as soon as the state changes, so n is only an upper bound on the wait.
		for (int i = 0; i < n && MainGameCanvas.state == state; i++) {
			Phone.paint(keys);
		}
	}

	/** Strikes once, then waits out the strike. */
	static void strike() throws Exception {
		Phone.paint(FIRE);
		// Eight frames with no key let the strike animation finish before the next key.
		Phone.paint(8, 0);
	}

	@Test
	public void walkingIntoTheSlimeFightsItToTheRewardAndBackOnTheMap() throws Exception {
		// the shipped cave, the hero at (160, 260) level 1 with full hp
		Phone.newGame(1, 160, 260);
		levelOne();
		Actor hero = Actor.player;
		Actor slime = MainGameCanvas.findActor(0);
		slime.state = 0; // it stands still
		MainGameCanvas.sideQuests[0] = new StageTrack();
		MainGameCanvas.sideQuests[0].init(75, 2, 1, 75); // defeat 20 enemies of any kind
		// Walking up into the slime starts the encounter, which takes the game out of state 9.
		paintWhile(9, 30, UP);
		assertSame(hero, Actor.savedPlayer);
		assertSame(slime, MainGameCanvas.encounterActor);
		// The battle is fought by a separate copy of the hero. The map hero waits in savedPlayer.
		Actor fighter = Actor.player;
		Actor foe = MainGameCanvas.battleActors[1];
		assertNotSame(hero, fighter);
		assertSame(fighter, MainGameCanvas.battleActors[0]);
		assertTrue(fighter.inBattle && foe.inBattle && MainGameCanvas.inBattle);
		// the record: one enemy of sheet 9, enemyStats row 0 (500 hp, attack 40, 40 experience)
		assertEquals(9, foe.type);
		assertEquals(500, foe.stats[0]);
		assertNull(MainGameCanvas.battleActors[2]);
		assertEquals(1, Actor.enemyCount);
		assertEquals(40, Actor.bonus);
		assertEquals(hero.stats[0], fighter.stats[0]);
		int hp = hero.stats[0];
		paintWhile(54, 10, 0);
		assertEquals(9, MainGameCanvas.state);
		assertEquals(2, MainGameCanvas.playMode);
		assertNotNull(MainGameCanvas.animations[9]);
		// the slime walks up and strikes for its attack less the hero's defence, 40 - 8
		Phone.paint(20, RIGHT);
		for (int i = 0; i < 100 && fighter.stats[0] == hp; i++) {
			Phone.paint(0);
		}
		assertEquals(hp - 32, fighter.stats[0]);
		// four strikes of attack 10 plus skill 0 at level 1 (120) beat it
		for (int i = 0; i < 4; i++) {
			strike();
		}
		assertEquals(4, Actor.weaponUses[0]);
		assertEquals(0, Actor.enemyCount);
		// The defeated enemy gives its pool slot back.
		assertEquals(-1, foe.poolSlot);
		assertEquals(1, MainGameCanvas.sideQuests[0].getFirstProgress(0));
		assertEquals(32, fighter.state);
		paintWhile(9, 30, 0);
		assertEquals(17, MainGameCanvas.state);
		// the reward screen counts the experience up, adds the money on a key, closes on the next;
		// the key skips the rest of the roll, which still grants all 40
		int exp = Actor.expPoints;
		Phone.paint(2, 0);
		assertTrue(Actor.expPoints > exp);
		int money = MenuScreen.playerMoney;
		Phone.paint(FIRE);
		Phone.paint(0);
		assertEquals(exp + 40, Actor.expPoints);
		assertTrue(MenuScreen.playerMoney > money);
		Phone.paint(FIRE);
		assertEquals(9, MainGameCanvas.state);
		assertEquals(1, MainGameCanvas.playMode);
		assertSame(hero, Actor.player);
		// On return, the map hero takes over the hp the fighter ended with.
		assertEquals(fighter.stats[0], hero.stats[0]);
		assertFalse(MainGameCanvas.inBattle);
		Phone.paint(3, 0);
		assertNull(MainGameCanvas.getActor(0));
		assertEquals(1, hero.state);
	}

	/**
	 * A scene of 20 x 20 floor tiles with one record, a map enemy (sheet 4) at (x, y) whose
	 * battle is count enemies of sheet type with enemyStats row; the hero at (100, 100), level 1.
	 */
	static void loadEnemy(int x, int y, int type, int count, int row, int stages, byte[] stage) throws Exception {
		byte enemy[] = Phone.actor(0x18, 4, x, y, 0, 8, 0);
		// Bytes 25 to 27 are the three zero bytes Phone.actor writes after moveDir.
		enemy[25] = (byte) type;
		enemy[26] = (byte) count;
		enemy[27] = (byte) row;
		WorldUtil.startX = 100;
		WorldUtil.startY = 100;
		// One record, no triggers, and 400 zero bytes for a 20 x 20 floor.
		Phone.load(new Phone.Bytes().s(1).b(enemy).b(0).bytes(), stages, stage, 20, new byte[400]);
		levelOne();
		// State 9 so that paint runs the map.
		MainGameCanvas.setState(9);
	}

	@Test
	public void aScriptedBattleLostEndsInGameOverAndTheMainMenu() throws Exception {
		// the stage, while the hero stands on floor (region 0), starts the battle of entry 0
		byte stage[] = Phone.stage(0, new int[] {0}, new int[][] {{0, 0}}, new int[][] {{2, 5, 0, 0, 0, 0}});
		loadEnemy(300, 300, 5, 2, 1, 1, stage);
		Actor hero = Actor.player;
		Phone.frames(2, 0);
		assertEquals(54, MainGameCanvas.state);
		assertSame(MainGameCanvas.getActor(0), MainGameCanvas.encounterActor);
		assertSame(hero, Actor.savedPlayer);
		// two enemies of sheet 5, row 1: 10000 hp, attack 200, 500 experience each
		assertEquals(5, MainGameCanvas.battleActors[2].type);
		assertNull(MainGameCanvas.battleActors[3]);
		assertEquals(2, Actor.enemyCount);
		// 500 experience for each of the two enemies.
		assertEquals(1000, Actor.bonus);
		paintWhile(54, 10, 0);
		assertNotNull(MainGameCanvas.animations[5]);
		// the script waits on its action while the battle runs
		assertEquals(1, LevelData.stages[0].requirements[0].runState);
		Phone.paint(20, RIGHT);
		paintWhile(9, 100, 0);
		assertEquals(27, MainGameCanvas.state);
		assertTrue(Actor.player.stats[0] <= 0);
		// FIRE leaves the game-over screen.
		Phone.paint(FIRE);
		assertEquals(51, MainGameCanvas.state);
		paintWhile(51, 20, 0);
		assertEquals(8, MainGameCanvas.state);
	}

	@Test
	public void aStrikeCountsTheSkillItsLevelAndCriticalsAnEnemyDefenceAndDodgesAndTheRewardLevelsUp()
			throws Exception {
		// the enemy right by the hero: one of sheet 8, row 0 (500 hp, attack 40, 40 experience)
		loadEnemy(110, 100, 8, 1, 0, 0, new byte[0]);
		Actor hero = Actor.player;
		Actor.weaponLevels[1] = 2;
		Actor.expPoints = 90;
		Phone.frame(0);
		paintWhile(54, 10, 0);
		Actor fighter = Actor.player;
		Actor foe = MainGameCanvas.battleActors[1];
		// Fifty frames right bring the fighter up to the foe.
		Phone.paint(50, RIGHT);
		// 0 takes skill 1, at level 2 of power 90: 10 + 90
		Phone.paint(ZERO);
		assertEquals(1, Actor.weaponIndex);
		strike();
		assertEquals(400, foe.stats[0]);
		// a critical hit doubles it
		Actor.derivedStats[5] = 100;
		strike();
		// 100 doubled to 200, taken from the remaining 400.
		assertEquals(200, foe.stats[0]);
		assertEquals(2, Actor.weaponUses[1]);
		// a dodging hero takes nothing; with defence 50 the attack of 40 still takes 1
		int hp = fighter.stats[0];
		Actor.derivedStats[4] = 100;
		Phone.paint(31, 0);
		assertEquals(hp, fighter.stats[0]);
		Actor.derivedStats[4] = 0;
		fighter.stats[3] = 50;
		for (int i = 0; i < 31 && fighter.stats[0] == hp; i++) {
			Phone.paint(0);
		}
		// Defence 50 exceeds the attack of 40, yet 1 hp is still lost.
		assertEquals(hp - 1, fighter.stats[0]);
		assertEquals(1, MenuScreen.hitFlashFrame); // the red border flashes
		strike();
		paintWhile(9, 30, 0);
		assertEquals(17, MainGameCanvas.state);
		// 90 + 40 experience of the 100 to level 2: level 2, hp full
		Phone.paint(6, 0);
		assertEquals(2, Actor.playerLevel);
		// 90 + 40 = 130, minus the 100 for level 2, leaves 30.
		assertEquals(30, Actor.expPoints);
		assertEquals(fighter.maxStats[0], fighter.stats[0]);
		Phone.paint(FIRE);
		Phone.paint(0);
		// With a level gained, the reward screen needs one more key than in the slime fight before
		// it closes.
		Phone.paint(FIRE);
		Phone.paint(0);
		assertEquals(17, MainGameCanvas.state);
		Phone.paint(FIRE);
		assertEquals(9, MainGameCanvas.state);
		assertSame(hero, Actor.player);
		assertEquals(fighter.maxStats[0], hero.maxStats[0]);
		assertEquals(hero.maxStats[0], hero.stats[0]);
	}
}

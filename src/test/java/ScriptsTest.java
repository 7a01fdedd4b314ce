import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The map scripts of the shipped scenes as a player runs them: the opening (title, cutscene,
 * fade), the elder's dialogues, quest, register and rewards, the doors and the ending, driven
 * through MainGameCanvas.paint (the helpers of Phone).
 */
public class ScriptsTest {
	static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 0x100000, LSK = 0x10000;

	@Before
	public void setUp() throws Exception {
		new SaveTest().setUp();
	}

	/** A new game in the village: the opening starts. */
	static void village() throws Exception {
		Phone.newGame(0, 0, 0);
	}

	static boolean running() {
		for (int i = 0; i < LevelData.stages.length; i++) {
			// A stage whose activeSlot is 0 or more is still running a requirement.
			if (LevelData.stages[i].activeSlot >= 0) {
				return true;
			}
		}
		return false;
	}

	/** A new game, and up to the elder once the opening has ended. */
	static void toElder() throws Exception {
		village();
		Phone.opening();
		Phone.paint(49, UP);
		Phone.paint(0);
	}

	/** FIRE at whom the hero faces, then FIRE through the lines until no script runs. */
	static void talk() throws Exception {
		Phone.press(FIRE);
		// Bounded at 100 rounds, so a dialogue that never ends fails at the assert below.
		for (int i = 0; i < 100 && running(); i++) {
			Phone.paint(3, 0);
			// A value of -1 means no line is shown, so FIRE is pressed only while one is.
			if (MenuScreen.lastDialogueLine != -1) {
				Phone.press(FIRE);
			}
		}
		assertFalse(running());
	}

	static int pixel(Image image, int x, int y) {
		int rgb[] = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so pixels compare as plain RGB.
		return rgb[0] & 0xffffff;
	}

	static String flash() throws Exception {
		return (String) Phone.field(MenuScreen.class, "flashText").get(null);
	}

	@Test
	public void theChapterTitleOpensTheGameBeforeTheCutscene() throws Exception {
		village();
		// Waits for the title to leave state 10, then, below, to come back to it.
		for (int i = 0; i < 100 && MenuScreen.titleAnimState == 10; i++) {
			Phone.paint(0);
		}
		Phone.paint(12, 0);
		// the title's bar across the middle
		assertEquals(0xffffff, pixel(Phone.screen, 120, 100));
		assertEquals(-1, MainGameCanvas.activeTrigger);
		for (int i = 0; i < 100 && MenuScreen.titleAnimState != 10; i++) {
			Phone.paint(0);
		}
		Phone.paint(2, 0);
		// The cutscene trigger becomes active only after the title has ended.
		assertEquals(0, MainGameCanvas.activeTrigger);
	}

	@Test
	public void theCutsceneMovesTheMessengerAlongItsPathAndTheCameraAlongItsStandIn() throws Exception {
		village();
		for (int i = 0; i < 200 && MainGameCanvas.activeTrigger != 0; i++) {
			Phone.paint(0);
		}
		Actor messenger = MainGameCanvas.getActor(4);
		int cameraY = MainGameCanvas.cameraY;
		Phone.paint(15, LEFT);
		// half way from (250, 110) to (210, 110); the hero does not take the keys
		assertTrue(messenger.posX < 250 << 8 && messenger.posX > 210 << 8);
		assertEquals(110 << 8, messenger.posY);
		assertTrue(MainGameCanvas.cameraY < cameraY);
		assertEquals(160 << 8, Actor.player.posX);
		for (int i = 0; i < 100 && MainGameCanvas.cutsceneActive; i++) {
			Phone.paint(0);
		}
		assertEquals(210 << 8, messenger.posX);
		assertEquals(8, messenger.moveDir);
		assertEquals(-1, messenger.trackIndex);
		// the stand-in is let go, the hero stays where he was
		assertNull(MainGameCanvas.getActor(5));
		assertEquals(340 << 8, Actor.player.posY);
	}

	@Test
	public void theFadeShowsItsLineOverTheDarkScreenUntilItEnds() throws Exception {
		village();
		// Bounded at 300 frames in case the fade's line never appears.
		for (int i = 0; i < 300 && MenuScreen.lastDialogueLine != 0; i++) {
			Phone.paint(0);
		}
		assertTrue(MenuScreen.fadeActive);
		assertEquals(0x202020, pixel(Phone.screen, 10, 200));
		// its line in light letters at the top
		boolean text = false;
		for (int x = 60; x < 180; x++) {
			text |= pixel(Phone.screen, x, 60) > 0xc00000;
		}
		assertTrue(text);
		Phone.opening();
		assertEquals(-1, MenuScreen.lastDialogueLine);
		Phone.paint(LEFT);
		// Once the opening has ended the keys move the hero again: 160 - 3 = 157.
		assertEquals(157 << 8, Actor.player.posX);
	}

	@Test
	public void talkingToTheElderShowsEachLineWithItsPortraitUntilTheDialogueEnds() throws Exception {
		toElder();
		// the portraits' colours: the elder's (sheet 17), the hero's (sheet 16)
		Image art = Image.createImage(60, 60);
		MainGameCanvas.sprites[17].drawFrame(0, 0, 0, 60, false, false, art.getGraphics());
		int elder = pixel(art, 30, 30);
		MainGameCanvas.sprites[16].drawFrame(0, 0, 0, 60, false, false, art.getGraphics());
		int hero = pixel(art, 30, 30);
		Phone.press(FIRE);
		// Three frames let the dialogue box and its portrait be drawn.
		Phone.paint(3, 0);
		assertEquals(1, MenuScreen.dialogueLine);
		assertEquals(11, Actor.player.state);
		// the elder's stands on the box's right, the hero's on its left
		assertEquals(elder, pixel(Phone.screen, 190, 200));
		Phone.press(FIRE);
		Phone.press(FIRE);
		assertEquals(2, MenuScreen.dialogueLine);
		assertEquals(hero, pixel(Phone.screen, 25, 200));
		Phone.press(FIRE);
		Phone.press(FIRE);
		Phone.paint(3, 0);
		assertEquals(-1, MenuScreen.lastDialogueLine);
		assertFalse(MainGameCanvas.cutsceneActive);
		// 2 marks a requirement that has run to its end, as in the register test below.
		assertEquals(2, LevelData.stages[1].requirements[0].runState);
		assertEquals(1, Actor.player.state);
	}

	@Test
	public void theQuestIsAcceptedShowsItsProgressAndIsCompleted() throws Exception {
		toElder();
		talk();
		StageTrack quest = MainGameCanvas.mainQuests[MainGameCanvas.mainQuestIndex];
		// a new game's first quest is on the first track
		assertSame(MainGameCanvas.mainQuests[0], quest);
		assertEquals(1, MainGameCanvas.questStates[7]);
		assertEquals("接受任务：采集草药", flash());
		// the quests page shows the count of herbs: name(progress/limit)
		assertEquals(32, quest.getFirstCategory(0));
		assertEquals(0, quest.getFirstProgress(0));
		talk();
		assertEquals(5, quest.getFirstProgress(0));
		assertEquals(5, quest.getFirstLimit(0));
		assertEquals(4, quest.state);
		assertEquals(4, MainGameCanvas.questStates[7]);
		talk();
		assertEquals(2, MainGameCanvas.questStates[7]);
		assertEquals("完成任务：采集草药", flash());
		// Completing the quest pays 200 from a start of 0.
		assertEquals(200, MenuScreen.playerMoney);
	}

	@Test
	public void theElderHandsOverTheHerbsWithTheRewardPanel() throws Exception {
		toElder();
		talk();
		int ground = pixel(Phone.screen, 60, 110);
		talk();
		assertEquals(5, MainGameCanvas.getItemCount(68));
		assertEquals(68, MenuScreen.rewardItemId);
		assertEquals(5, MenuScreen.rewardItemCount);
		assertTrue(ground != pixel(Phone.screen, 60, 110));
		Phone.paint(20, 0);
		assertEquals(0, MenuScreen.rewardItemId);
		assertEquals(ground, pixel(Phone.screen, 60, 110));
	}

	@Test
	public void theHerbsWaitForTheRegisterTheFirstTalkAddsTo() throws Exception {
		toElder();
		talk();
		assertEquals(1, LevelData.registers[0]);
		LevelData.registers[0] = 0;
		Phone.press(FIRE);
		Phone.paint(3, 0);
		assertEquals(-1, MenuScreen.lastDialogueLine);
		assertEquals(1, Actor.player.state);
		LevelData.registers[0] = 1;
		talk();
		assertEquals(5, MainGameCanvas.getItemCount(68));
	}

	@Test
	public void registerOperationsRunInTurnAndAConditionWaitsForTheirResult() throws Exception {
		// stage 0: r1 = 6, + 4, - 3, * 3, / 2 (10), then r0 = 1; stage 1 waits for r0 > 0: r2 = 5
		byte first[] = Phone.stage(0, new int[0], new int[0][], new int[][] {{1, 1, 4, 0, 6, 0},
			{1, 1, 0, 0, 4, 0}, {1, 1, 1, 0, 3, 0}, {1, 1, 2, 0, 3, 0}, {1, 1, 3, 0, 2, 0}, {1, 0, 4, 0, 1, 0}});
		byte second[] = Phone.stage(0, new int[0], new int[][] {{2, 2}}, new int[][] {{1, 2, 4, 0, 5, 0}});
		Phone.Bytes stages = new Phone.Bytes().b(first).b(second);
		Phone.load(new byte[] {0, 0, 0}, 2, stages.bytes(), 20, new byte[400]);
		// r0 is set by stage 0's last action, so r1 is final once the loop ends.
		for (int i = 0; i < 30 && LevelData.registers[0] == 0; i++) {
			Phone.frame(0);
		}
		// In turn: 6 + 4 = 10, - 3 = 7, * 3 = 21, / 2 = 10 with integer division.
		assertEquals(10, LevelData.registers[1]);
		// Stage 1 has not run in the frame that set r0.
		assertEquals(0, LevelData.registers[2]);
		Phone.frames(3, 0);
		assertEquals(5, LevelData.registers[2]);
	}

	@Test
	public void pausedActionsRunInOneFrameAndAnInvertedConditionPassesWhenItsComparisonFails() throws Exception {
		// stage 0: r1 = 1, r2 = 2, r3 = 3, each marked paused; stage 1 waits for not r0 > 0: r0 = 4
		byte first[] = Phone.stage(0, new int[0], new int[0][], new int[][] {{1, 1, 4, 0, 1, 0, 1},
			{1, 2, 4, 0, 2, 0, 1}, {1, 3, 4, 0, 3, 0, 1}});
		byte second[] = Phone.stage(0, new int[0], new int[][] {{2, 2, 0, 0, 1}}, new int[][] {{1, 0, 4, 0, 4, 0}});
		Phone.load(new byte[] {0, 0, 0}, 2, new Phone.Bytes().b(first).b(second).bytes(), 20, new byte[400]);
		// Paused actions run together in one frame, so once r1 is set, r2 and r3 must be set too.
		for (int i = 0; i < 30 && LevelData.registers[1] == 0; i++) {
			Phone.frame(0);
		}
		assertEquals(2, LevelData.registers[2]);
		assertEquals(3, LevelData.registers[3]);
		Phone.frames(3, 0);
		// The inverted condition holds because r0 is still 0; stage 1 then writes 4.
		assertEquals(2, LevelData.stages[0].requirements[0].runState);
		assertEquals(4, LevelData.registers[0]);
	}

	@Test
	public void aTimedQuestConditionIsMetOnlyOnceItsSecondsHavePassed() throws Exception {
		int row[] = GameConstants.questRules[0];
		// one condition: flag 16, any scene, target 0, one second
		GameConstants.questRules[0] = new int[] {1, 16, -1, 0, 1};
		try {
			StageTrack track = new StageTrack();
			track.init(0, 1, 1, 150);
			track.checkComplete();
			assertEquals(1, track.state);
			// 1100 ms leaves a margin over the one second the rule waits.
			Thread.sleep(1100);
			track.checkComplete();
			assertEquals(4, track.state);
		} finally {
			GameConstants.questRules[0] = row;
		}
	}

	@Test
	public void theDoorLeadsToTheCaveAndItsDoorBackToWhereTheHeroLeft() throws Exception {
		village();
		Phone.opening();
		Phone.paint(120, UP);
		Actor hero = Actor.player;
		int x = hero.posX, y = hero.posY;
		Phone.press(FIRE);
		assertEquals(22, MainGameCanvas.state);
		Phone.paintUntil(9);
		assertEquals(1, MenuScreen.currentScene);
		assertEquals(160 << 8, Actor.player.posX);
		assertEquals(340 << 8, Actor.player.posY);
		assertEquals(2, Actor.player.moveDir);
		// the cave's title, then down onto its door
		assertEquals(0, MenuScreen.titleAnimState);
		Phone.paint(10, DOWN);
		Phone.press(FIRE);
		Phone.paintUntil(9);
		assertEquals(0, MenuScreen.currentScene);
		// Coming back through the cave's door puts the hero exactly where he went in.
		assertEquals(x, Actor.player.posX);
		assertEquals(y, Actor.player.posY);
		assertEquals(8, Actor.player.moveDir);
		// the village kept its scripts' progress: the opening does not run again
		Phone.paint(5, 0);
		assertFalse(running());
		assertEquals(10, MenuScreen.titleAnimState);
	}

	@Test
	public void theEndingShowsItsTextAndConfirmGoesBackToTheMainMenu() throws Exception {
		Phone.newGame(1, 125, 60);
		Phone.paint(RIGHT);
		// the elder's line, then the ending's text (state 52)
		Phone.press(FIRE);
		// Bounded at 50 rounds until the map (state 9) is left.
		for (int i = 0; i < 50 && MainGameCanvas.state == 9; i++) {
			Phone.paint(3, 0);
			Phone.press(FIRE);
		}
		assertEquals(52, MainGameCanvas.state);
		Phone.paint(5, 0);
		// Without a key the ending's text stays up.
		assertEquals(52, MainGameCanvas.state);
		Phone.press(LSK);
		assertEquals(51, MainGameCanvas.state);
		Phone.paintUntil(8);
	}
}

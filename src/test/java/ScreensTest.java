/*
 * Drives the screens around the game by key presses and paints, starting from a new game on scene
 * 1. It covers the sound setting and where it returns to, help and credits scrolling, the pause
 * menu and its confirmations, the system pause from hideNotify or pauseApp, and exit and more
 * games. The music player is read by reflection to check that it starts and stops with the
 * setting. The exit test swaps the emulator for a proxy that records platform requests and quits,
 * and it puts the real emulator back afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The menus around the game: settings, help, about, the pause menu on the map (state 18), the
 * system pause (state 50), and exit and more games with their confirmations, driven through
 * MainGameCanvas.paint (the helpers of Phone and SaveTest).
 */
public class ScreensTest {
	static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 0x100000, LSK = 0x10000, RSK = 0x20000;
	/**
	 * Created once and kept for every test, since pauseApp is called on it.
	 */
	static Midlet midlet;

	@Before
	public void setUp() throws Exception {
		new SaveTest().setUp();
		if (midlet == null) {
			midlet = new Midlet();
		}
		// Each test starts on the map of scene 1 with the hero at (40, 300) and no saves.
		Phone.newGame(1, 40, 300);
	}

	static int state() {
		return MainGameCanvas.state;
	}

	static Player player() throws Exception {
		return (Player) Phone.field(MenuScreen.class, "player").get(null);
	}

	@Test
	public void soundTurnsTheMusicOffAndOnAndReturnsWhereItCameFrom() throws Exception {
		// The music starts off, so LEFT on the sound screen must turn it on.
		MenuScreen.musicEnabled = false;
		// from the pause menu on the map
		Phone.press(RSK);
		SaveTest.move("cursor", 2, DOWN);
		Phone.press(FIRE);
		assertEquals(21, state());
		Phone.press(LEFT);
		assertTrue(MenuScreen.musicEnabled);
		assertEquals(Player.STARTED, player().getState());
		Phone.press(RIGHT);
		assertFalse(MenuScreen.musicEnabled);
		// Turning the music off leaves the player in any state but STARTED.
		assertTrue(player().getState() != Player.STARTED);
		Phone.press(FIRE);
		assertEquals(18, state());
		// from the main menu, back with the right soft key
		Phone.press(RSK);
		SaveTest.toMainMenu();
		// Item 332 reaches the same sound screen, state 21, from the main menu.
		SaveTest.pick(332);
		assertEquals(21, state());
		Phone.press(UP);
		assertEquals(Player.STARTED, player().getState());
		Phone.press(RSK);
		assertEquals(8, state());
		assertTrue(MenuScreen.musicEnabled);
	}

	@Test
	public void helpScrollsWithTheKeysAboutScrollsByItselfAndBothReturn() throws Exception {
		// help from the pause menu goes back to it
		Phone.press(RSK);
		SaveTest.move("cursor", 1, DOWN);
		Phone.press(FIRE);
		assertEquals(12, state());
		assertEquals(100, Phone.menu("helpScrollY"));
		for (int i = 0; i < 4; i++) {
			Phone.paint(DOWN);
		}
		Phone.paint(UP);
		assertEquals(85, Phone.menu("helpScrollY"));
		Phone.press(LSK);
		assertEquals(18, state());
		// help and about from the main menu go back to it
		Phone.press(RSK);
		SaveTest.toMainMenu();
		SaveTest.pick(333);
		assertEquals(12, state());
		// Help from the main menu starts at 70 and from the pause menu at 100, and leaving resets
		// it to 100.
		assertEquals(70, Phone.menu("helpScrollY"));
		Phone.press(RSK);
		assertEquals(8, state());
		assertEquals(100, Phone.menu("helpScrollY"));
		SaveTest.pick(334);
		assertEquals(13, state());
		int y = Phone.menu("creditsScrollY");
		Phone.paint(0);
		assertEquals(y - 3, Phone.menu("creditsScrollY"));
		Phone.paint(DOWN);
		// An idle frame scrolls the credits up 3, and a frame with DOWN held scrolls up 8 (from y
		// - 3 to y - 11).
		assertEquals(y - 11, Phone.menu("creditsScrollY"));
		Phone.press(RSK);
		assertEquals(8, state());
	}

	@Test
	public void thePauseMenuContinuesAsksBeforeQuittingAndReturnsToTheMainMenu() throws Exception {
		Phone.press(RSK);
		assertEquals(18, state());
		Phone.press(FIRE);
		assertEquals(9, state());
		// Exit asks first (state 30), and RSK declines and goes back to the pause menu.
		Phone.press(RSK, DOWN, DOWN, DOWN, FIRE);
		assertEquals(30, state());
		Phone.press(RSK);
		assertEquals(18, state());
		Phone.press(UP, FIRE);
		assertEquals(31, state());
		Phone.press(RSK);
		assertEquals(18, state());
		Phone.press(RSK);
		assertEquals(9, state());
		SaveTest.toMainMenu();
	}

	@Test
	public void hidingTheCanvasOrPausingTheMidletPausesUntilFire() throws Exception {
		Actor hero = Actor.player;
		int x = hero.posX;
		MenuScreen.musicEnabled = true;
		MenuScreen.playTrack(1);
		// Hiding the canvas goes to state 50 and stops the music, and the two LEFT frames while
		// paused must not move the hero.
		Phone.canvas.hideNotify();
		assertEquals(50, state());
		assertTrue(player().getState() != Player.STARTED);
		Phone.paint(LEFT);
		Phone.paint(LEFT);
		Phone.canvas.showNotify();
		Phone.press(FIRE);
		assertEquals(9, state());
		assertEquals(x, hero.posX);
		assertEquals(Player.STARTED, player().getState());
		Phone.paint(LEFT);
		// One frame of walking is 3 pixels, 3 << 8 in fixed point.
		assertEquals(x - (3 << 8), hero.posX);
		// a paused MIDlet, in the pause menu
		Phone.press(0, RSK);
		midlet.pauseApp();
		assertEquals(50, state());
		Phone.press(FIRE);
		// FIRE leaves the pause for the state it came from, here the pause menu.
		assertEquals(18, state());
		MenuScreen.musicEnabled = false;
		MenuScreen.stopMusic();
	}

	@Test
	public void exitAndMoreGamesAskFirstHandTheChannelToThePhoneAndQuit() throws Exception {
		final MicroEmulator phone = MIDletBridge.getMicroEmulator();
		final List<String> calls = new ArrayList<String>();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {MicroEmulator.class}, new InvocationHandler() {
					// platformRequest is recorded and answers false, and notifyDestroyed is
					// recorded as "quit". destroyMIDletContext is dropped, and every other call
					// goes to the real emulator.
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("platformRequest")) {
							calls.add((String) args[0]);
							return false;
						} else if (m.getName().equals("notifyDestroyed")) {
							calls.add("quit");
							return null;
						}
						return m.getName().equals("destroyMIDletContext") ? null : m.invoke(phone, args);
					}
				}));
		try {
			SaveTest.toMainMenu();
			SaveTest.pick(335);
			assertEquals(30, state());
			Phone.press(RSK);
			assertEquals(8, state());
			SaveTest.pick(335);
			// Confirming exit leads to state 34, where LSK asks the phone for the channel and
			// quits, and RSK only quits.
			Phone.press(FIRE);
			assertEquals(34, state());
			Phone.press(LSK);
			assertEquals("http://gamechannel.example/gamecms/go/jpgd", calls.get(0));
			assertEquals("quit", calls.get(1));
			calls.clear();
			Phone.press(RSK);
			assertEquals("quit", calls.get(0));
			assertFalse(calls.contains("http://gamechannel.example/gamecms/go/jpgd"));
			// more games: going online is asked first, then the channel
			calls.clear();
			// Quitting is only recorded, so the state is set back to the main menu by hand.
			MainGameCanvas.setState(8);
			SaveTest.pick(330);
			assertEquals(35, state());
			Phone.press(FIRE);
			// In the online question (35), FIRE goes back to the menu, and RSK leads on to state
			// 33, whose RSK returns with no request.
			assertEquals(8, state());
			SaveTest.pick(330);
			Phone.press(RSK);
			assertEquals(33, state());
			Phone.press(RSK);
			assertEquals(8, state());
			assertTrue(calls.isEmpty());
			SaveTest.pick(330);
			Phone.press(RSK, LSK);
			assertEquals("http://gamechannel.example/gamecms/go/jpgd", calls.get(0));
			// Taking the channel from more games also sets stopRequested.
			assertEquals(true, Phone.get("stopRequested"));
		} finally {
			// The real emulator and stopRequested are restored even if an assertion fails.
			MIDletBridge.setMicroEmulator(phone);
			Phone.set("stopRequested", false);
		}
	}
}

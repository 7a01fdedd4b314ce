import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test harness: MicroEmulator's device in-process (Image, Graphics, RecordStore work headless),
 * the game's resource loading, scene building, and frames driven through MainGameCanvas (its
 * updateGame, or paint on one canvas with the keys held).
 *
 * The game opens resources with "".getClass().getResourceAsStream, which on Java 9+ only sees
 * java.base; surefire patches java.base with target/scene (files written here) and then
 * target/classes (shipped data), so MainGameCanvas's own loaders read them.
 */
final class Phone {
	/**
	 * Must be the directory surefire patches into java.base, or the game cannot find the written
	 * scene.
	 */
	static final File SCENE_DIR = new File(System.getProperty("sceneDir", "target/scene"));
	private static boolean started;
	static MainGameCanvas canvas;
	static Image screen;

	private Phone() {
	}

	/** Starts the device and MainGameCanvas.loadResources once per JVM, and resets the game. */
	static void start() throws Exception {
		if (!started) {
			// Headless keeps its emulator in a private field, which is reached by reflection. The
			// record store lives in memory, so saves never touch disk.
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			Common emulator = (Common) f.get(new Headless());
			emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
			MainGameCanvas.loadResources();
			started = true;
		}
		// Game state is static and outlives each test in the JVM, so it is reset every time.
		MainGameCanvas.resetState();
		MainGameCanvas.cutsceneActive = false;
		MainGameCanvas.activeTrigger = -1;
		MainGameCanvas.triggerStep = -1;
		MenuScreen.lastDialogueLine = -1;
	}

	/**
	 * Writes c.bin (one scene: tileData, no registers, the given stages) and p0.bin (three
	 * layers of w x h 20 px tiles, layer 2 = collision), then loads scene 0 the way state 10 does:
	 * resetActors, loadSceneData, loadMap, parseSceneData, resetCamera, initPlayer. The hero
	 * stands at (WorldUtil.startX, WorldUtil.startY) facing WorldUtil.startDir.
	 */
	static void load(byte[] tileData, int stageCount, byte[] stages, int w, byte[] collision) throws Exception {
		Bytes scene = new Bytes().s(1).i(0).s(0).i(tileData.length).b(tileData).s(4).s(stageCount).b(stages);
		Bytes map = new Bytes().b(3);
		for (int layer = 0; layer < 3; layer++) {
			// Height is collision.length / w, so collision must hold a whole number of rows.
			map.s(w).s(collision.length / w).b(20).b(20);
			for (int i = 0; i < collision.length; i++) {
				map.b(layer == 2 ? collision[i] : 0x7f);
			}
		}
		map.s(1).utf("line").utf("tiles").utf("tiles");
		File c = write("c.bin", scene.bytes());
		File p = write("p0.bin", map.bytes());
		// The files are deleted once read, so no later test sees this scene. The calls after the
		// finally block must work from what was already loaded.
		try {
			call("resetActors");
			call("loadSceneData", 0);
			call("loadMap", 0);
		} finally {
			c.delete();
			p.delete();
		}
		call("parseSceneData");
		call("resetCamera");
		call("initPlayer");
	}

	/** One map frame with the given keys held (key masks of MainGameCanvas.mapKeyCode). */
	static void frame(int keys) throws Exception {
		set("newKeyMask", keys & ~(Integer) get("heldKeyMask"));
		set("heldKeyMask", keys);
		// newKeyMask holds only keys that were not held in the previous frame, so a key kept down
		// counts as new once.
		call("updateGame", false);
	}

	static void frames(int n, int keys) throws Exception {
		for (int i = 0; i < n; i++) {
			frame(keys);
		}
	}

	/**
	 * An actor record as Actor.loadFromData reads it; the activation box is 10 px around (x, y).
	 */
	static byte[] actor(int tileFlags, int type, int x, int y, int state, int moveDir, int bound) {
		return new Bytes().s(23).s(0).s(0).s(tileFlags).b(type).b(0).s(x).s(y)
				.s(x - 10).s(y - 10).s(x + 10).s(y + 10)
				.b(state).b(0).b(moveDir).b(0).b(0).b(0).b(bound).bytes();
	}

	/**
	 * A stage always active (alwaysActive, empty rect) with one requirement: conditions are rows {kind,
	 * arg[, operand, comparison, invert]}, actions rows {kind, op, arg0, arg1, arg2, arg3[, chainNext]}.
	 */
	static byte[] stage(int regionId, int[] entries, int[][] conds, int[][] actions) {
		Bytes b = new Bytes().s(regionId).s(0).b(1).s(0).s(0).s(0).s(0).b(entries.length);
		for (int i = 0; i < entries.length; i++) {
			b.s(0).s(0).s(0).s(entries[i]);
		}
		b.s(1).b(0).b(0).b(0).b(0).b(conds.length);
		for (int i = 0; i < conds.length; i++) {
			// kind, arg, operand, comparison, unused, no value, invert
			int c[] = Arrays.copyOf(conds[i], 5);
			b.b(c[0]).b(c[1]).b(c[2]).b(c[3]).b(0).b(0).b(c[4]);
		}
		b.b(actions.length);
		for (int i = 0; i < actions.length; i++) {
			// kind, op, arg0, arg1, two shorts arg2 arg3, chainNext
			int a[] = Arrays.copyOf(actions[i], 7);
			b.b(a[0]).b(a[1]).b(a[2]).b(a[3]).b(2).s(a[4]).s(a[5]).b(a[6]);
		}
		return b.bytes();
	}

	/** Makes the canvas once per JVM; states 0 and 53 load the sprite sheets and the interface art. */
	static void boot() throws Exception {
		if (canvas == null) {
			canvas = new MainGameCanvas();
			screen = Image.createImage(240, 320);
			// Set before state 0 runs, so the game starts silent.
			SplashScreen.musicAtStart = false; // no sound
			MainGameCanvas.setState(0);
			// Fails the test if state 11 is not reached within 500 paints.
			paintUntil(11);
		}
	}

	/**
	 * A new game in the shipped scene through state 10, the hero at (x, y) (0, 0: where the scene
	 * puts him); the status menu opens on its first page with its cursors at the top.
	 */
	static void newGame(int scene, int x, int y) throws Exception {
		boot();
		MainGameCanvas.loadedFromSave = false;
		MenuScreen.currentScene = scene;
		WorldUtil.startX = x;
		WorldUtil.startY = y;
		WorldUtil.startDir = 2;
		MainGameCanvas.setState(10);
		paintUntil(9);
		// menuPage is a byte field: setInt would be refused, so a Byte is passed.
		field(MenuScreen.class, "menuPage").set(null, (byte) 0);
		menu("menuFocus", 7);
		String cursors[] = {"gridCursor", "listOffset", "cursorOffset", "actionCursor", "equipSlot", "skillCursor", "questTab"};
		for (int i = 0; i < cursors.length; i++) {
			menu(cursors[i], 0);
		}
	}

	/** Lets the opening of the shipped village run to its end; the hero stands at (160, 340). */
	static void opening() throws Exception {
		// Bounded to 400 paints, then asserted, so a stuck opening fails instead of hanging.
		for (int i = 0; i < 400 && LevelData.stages[0].requirements[0].runState != 2; i++) {
			paint(0);
		}
		assertEquals(2, LevelData.stages[0].requirements[0].runState);
	}

	/** One paint of the game canvas with the keys held; paint takes them as the next key state. */
	static void paint(int keys) throws Exception {
		set("keyMask", keys);
		// paint is not public on the canvas, so it is called by reflection.
		Method m = MainGameCanvas.class.getDeclaredMethod("paint", Graphics.class);
		m.setAccessible(true);
		m.invoke(canvas, screen.getGraphics());
	}

	static void paint(int n, int keys) throws Exception {
		for (int i = 0; i < n; i++) {
			paint(keys);
		}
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

	/** How many of the item the hero carries. */
	static int count(int item) {
		// The count sits above the low 8 bits of the slot: 0x0305 gives 3.
		return MainGameCanvas.itemSlots[MainGameCanvas.findItemIndex(item)] >> 8;
	}

	static int menu(String name) throws Exception {
		return field(MenuScreen.class, name).getInt(null);
	}

	static void menu(String name, int value) throws Exception {
		field(MenuScreen.class, name).setInt(null, value);
	}

	/** A static field of the class, made accessible. */
	static Field field(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object call(String name, Object... args) throws Exception {
		for (Method m : MainGameCanvas.class.getDeclaredMethods()) {
			// Matches by name and argument count only, taking the first such declared method.
			// Methods are invoked as statics.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object get(String name) throws Exception {
		return field(MainGameCanvas.class, name).get(null);
	}

	static void set(String name, Object value) throws Exception {
		field(MainGameCanvas.class, name).set(null, value);
	}

	static File write(String name, byte[] data) throws IOException {
		SCENE_DIR.mkdirs();
		File f = new File(SCENE_DIR, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/** Big-endian byte builder. */
	static final class Bytes {
		private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		private final DataOutputStream out = new DataOutputStream(buf);

		Bytes b(int v) {
			// Only the low 8 bits of v are written.
			buf.write(v);
			return this;
		}

		Bytes b(byte[] v) {
			buf.write(v, 0, v.length);
			return this;
		}

		Bytes s(int v) {
			// Big-endian: s(0x1234) writes 0x12, then 0x34.
			return b(v >> 8).b(v);
		}

		Bytes i(int v) {
			return s(v >> 16).s(v);
		}

		Bytes utf(String v) {
			try {
				// out writes straight into buf, so UTF strings land in order with the raw bytes.
				out.writeUTF(v);
			} catch (IOException e) {
				// Unchecked, so the chained builder calls need no throws clause.
				throw new RuntimeException(e);
			}
			return this;
		}

		byte[] bytes() {
			return buf.toByteArray();
		}
	}
}

import javax.microedition.lcdui.Graphics;

/**
 * SplashScreen class.
 * The screen of state 0: a black screen while MainGameCanvas loads the sprite sheets.
 */
final class SplashScreen {

	/**
	 * stays false, so MainGameCanvas starts loading on the first frame.
	 */
	static boolean finished;

	/**
	 * the sound setting the game starts with: on.
	 */
	static boolean musicAtStart = true;

	private int width;

	private int height;

	SplashScreen(int width, int height) {
		this.width = width;
		this.height = height;
	}

	final void draw(Graphics g) {
		// Resetting the clip first lets the black fill cover the whole screen, whatever clip the
		// last frame left.
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
	}

	/**
	 * Nothing to free: the splash holds no image.
	 */
	final void reset() {
	}
}

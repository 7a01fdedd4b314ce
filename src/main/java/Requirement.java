public final class Requirement {
	static boolean negated, check;
	static int value;

	int index;
	EventCheck[] entries;
	ScriptCommand[] items;
	int id;
	boolean enabled;
	public static QuestDownloader sharedStore;
	LevelData target2;
	boolean done, flagA, flagB;
	public int posX, posY;
	boolean hasRun = false;
	int slot;

	/**
	 * Modes are 0 greater, 1 less, 2 equal, 3 greater or equal, 4 less or equal; any other mode is
	 * false.
	 */
	public static boolean compare(int mode, int left, int right) {
		if (mode == 0) {
			if (left > right) {
				return true;
			}
			return false;
		} else if (mode == 1) {
			if (left < right) {
				return true;
			}
			return false;
		} else if (mode == 2) {
			if (left == right) {
				return true;
			}
			return false;
		} else if (mode == 4) {
			if (left <= right) {
				return true;
			}
			return false;
		} else if (mode == 3) {
			if (left >= right) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}
}

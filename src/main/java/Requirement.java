/**
 * Holds one scripted requirement of a stage: its event checks, its script commands and its run
 * flags. Static flags are shared across all requirements, and the comparison helper is used by
 * EventCheck kind 2.
 */
public final class Requirement {
	/**
	 * EventCheck sets stopPlayer after a non-inverted talk check passes.
	 */
	static boolean commandPending, stopPlayer;
	static int commandsRun;

	int runState;
	EventCheck[] eventChecks;
	ScriptCommand[] commands;
	int id;
	boolean startsNext;
	public static QuestDownloader questDownload;
	LevelData ownerStage;
	boolean repeatable, rerunAfterLoad, runsAlongside;
	/**
	 * EventCheck kind 5 writes these, storing the stage's actor id in effectActor.
	 */
	public int effectShown, effectActor;
	boolean checksPassed = false;
	int commandIndex;

	/**
	 * Comparisons are 0 greater, 1 less, 2 equal, 3 greater or equal, 4 less or equal; any other comparison is
	 * false.
	 */
	public static boolean compare(int comparison, int left, int right) {
		if (comparison == 0) {
			if (left > right) {
				return true;
			}
			return false;
		} else if (comparison == 1) {
			if (left < right) {
				return true;
			}
			return false;
		} else if (comparison == 2) {
			if (left == right) {
				return true;
			}
			return false;
		} else if (comparison == 4) {
			if (left <= right) {
				return true;
			}
			return false;
		} else if (comparison == 3) {
			if (left >= right) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}
}

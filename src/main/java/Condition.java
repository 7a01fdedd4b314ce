/**
 * Holds one track condition's rule values along with its running progress and start value.
 */
final class Condition {
	int sceneFilter, flags, target, limit;
	long startValue;
	int progress;

	Condition(StageTrack owner) {
	}
}

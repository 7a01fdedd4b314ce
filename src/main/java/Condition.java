/**
 * Plain holder of one requirement row; the owner argument is not kept.
 */
final class Condition {
	int levelFilter, flags, target, limit;
	long timestamp;
	int progress;

	Condition(StageTrack owner) {
	}
}

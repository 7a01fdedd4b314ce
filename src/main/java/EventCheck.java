/**
 * Evaluates one trigger check of a Requirement and picks the test by kind: the player standing on
 * the owner stage's region outside a cutscene, another stage reaching state 2, a talk action with
 * an actor, a register or time comparison, a quest state match, an effect marker on an actor, or
 * the first downloaded quest entry. The invert flag makes the result start as true, and kinds 0
 * through 3 turn a met test into false when it is set. Some kinds change shared state while they
 * evaluate: a talk check stops the target and the player, and kind 5 marks the owner and an actor
 * for an effect.
 */
final class EventCheck {
	int kind, arg, operand, comparison, expected;
	boolean invert;
	private Actor talkTarget;
	private final Requirement owner;

	EventCheck(Requirement owner) {
		this.owner = owner;
	}

	public final boolean evaluate() {
		boolean result = false;
		if (this.invert) {
			result = true;
		}
		if (this.kind == 0) {
			if (Actor.player.standsOn(owner.ownerStage.regionId)) {
				if (!MainGameCanvas.cutsceneActive) {
					result = true;
					if (this.invert) {
						result = false;
					}
				}
			}
		} else if (this.kind == 1) {
			if (WorldUtil.getStage(this.arg).stageState == 2) {
				result = true;
				if (this.invert) {
					result = false;
				}
			}
		} else if (this.kind == 3) {
			// The arg value is a per-stage actor index that the owner stage turns into an actor
			// id. When no actor is found, the check still counts as a talk if the player stands on
			// the stage region in state 51.
			this.talkTarget = MainGameCanvas.getActor(owner.ownerStage.getActorId(this.arg));
			if (this.talkTarget == null && Actor.player.standsOn(owner.ownerStage.regionId) && Actor.player.state == 51) {
				result = true;
				if (this.invert) {
					result = false;
				}
			} else if (WorldUtil.inRange(Actor.player, this.talkTarget)) {
				if (Actor.player.state == 51) {
					result = true;
					// Records which spawn the player talked to, so MenuScreen can read it.
					MenuScreen.talkedSpawnIndex = this.talkTarget.spawnIndex;
					if (this.invert) {
						result = false;
					}
				}
			}
			if (result) {
				if (this.talkTarget != null) {
					// Only a target in state 10 has its state saved, is switched to state 11 with
					// its first animation, and is stopped. A target in any other state is left as
					// it is.
					if (this.talkTarget.state == 10) {
						Actor.saveState(this.talkTarget);
						this.talkTarget.setStateAndAnim(11, Actor.lookupAnim(this.talkTarget.type, this.talkTarget.tier, 0), -1, 0);
						this.talkTarget.velX = 0;
						this.talkTarget.velY = 0;
					}
				}
			}
			// An inverted talk check never stops the player.
			if (result) {
				if (!this.invert) {
					Requirement.stopPlayer = true;
					Actor.actionAnswered = true;
					Actor.player.velX = 0;
					Actor.player.velY = 0;
				}
			}
		} else if (this.kind == 2) {
			// The arg value picks the source: 2 reads a level register and 1 reads a time, both by
			// operand. Any other arg leaves the result false before the invert flip.
			if (this.arg == 2) {
				result = Requirement.compare(this.comparison, LevelData.registers[this.operand], this.expected);
			} else if (this.arg == 1) {
				result = Requirement.compare(this.comparison, WorldUtil.getTime(this.operand), this.expected);
			}
			if (this.invert) {
				if (result) {
					result = false;
				} else {
					result = true;
				}
			}
		} else if (this.kind == 4) {
			if (MainGameCanvas.getQuestState(this.expected) == this.arg) {
				result = true;
			}
		} else if (this.kind == 5) {
			// The owner is marked for an effect on the actor that arg names. An operand of 1 gives
			// offset 0 and any other operand gives 1. This check always passes.
			owner.effectShown = 1;
			owner.effectActor = owner.ownerStage.getActorId(this.arg);
			Actor actor = MainGameCanvas.findActor(owner.effectActor);
			if (actor != null) {
				actor.effectKind = 1;
				if (this.operand == 1) {
					actor.effectOffset = 0;
				} else {
					actor.effectOffset = 1;
				}
			}
			result = true;
		} else if (this.kind == 6) {
			// When the first downloaded entry is -1, it matches only an expected value of -1.
			// Otherwise it matches expected plus 48, so an expected value of 3 matches a stored
			// 51.
			if (MainGameCanvas.downloadedQuest[0] == -1) {
				if (MainGameCanvas.downloadedQuest[0] == this.expected) {
					result = true;
				}
			} else if (MainGameCanvas.downloadedQuest[0] == this.expected + 48) {
				result = true;
			}
		}
		return result;
	}
}

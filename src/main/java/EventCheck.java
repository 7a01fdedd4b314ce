final class EventCheck {
	int kind, arg, operand, op, expected;
	boolean invert;
	private Actor cached;
	private final Requirement owner;

	EventCheck(Requirement owner) {
		this.owner = owner;
	}

	/**
	 * The result starts true when inverted, so a check that does not match returns the inverted
	 * default.
	 */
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
			this.cached = MainGameCanvas.getActor(owner.ownerStage.getValue(this.arg));
			// Kind 3 also has side effects on success: it freezes a state 10 actor into state 11
			// and pauses play with the player stopped.
			if (this.cached == null && Actor.player.standsOn(owner.ownerStage.regionId) && Actor.player.state == 51) {
				result = true;
				if (this.invert) {
					result = false;
				}
			} else if (WorldUtil.inRange(Actor.player, this.cached)) {
				if (Actor.player.state == 51) {
					result = true;
					MenuScreen.talkedSpawnIndex = this.cached.spawnIndex;
					if (this.invert) {
						result = false;
					}
				}
			}
			if (result) {
				if (this.cached != null) {
					if (this.cached.state == 10) {
						Actor.saveState(this.cached);
						this.cached.queueState(11, Actor.lookupAnim(this.cached.type, this.cached.tier, 0), -1, 0);
						this.cached.velX = 0;
						this.cached.velY = 0;
					}
				}
			}
			if (result) {
				if (!this.invert) {
					Requirement.stopPlayer = true;
					Actor.actionAnswered = true;
					Actor.player.velX = 0;
					Actor.player.velY = 0;
				}
			}
		} else if (this.kind == 2) {
			if (this.arg == 2) {
				result = Requirement.compare(this.op, LevelData.registers[this.operand], this.expected);
			} else if (this.arg == 1) {
				result = Requirement.compare(this.op, WorldUtil.getTime(this.operand), this.expected);
			}
			if (this.invert) {
				if (result) {
					result = false;
				} else {
					result = true;
				}
			}
		} else if (this.kind == 4) {
			// Kinds 4 and 6 ignore invert.
			if (MainGameCanvas.getQuestState(this.expected) == this.arg) {
				result = true;
			}
		} else if (this.kind == 5) {
			owner.effectShown = 1;
			owner.effectActor = owner.ownerStage.getValue(this.arg);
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
			// Setting bytes other than -1 are compared as ASCII digits, so expected 2 matches the
			// byte 50.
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

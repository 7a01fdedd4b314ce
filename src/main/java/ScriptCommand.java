/**
 * One step of a scripted sequence owned by a Requirement; kind selects the family (0 move actor, 1
 * register arithmetic, 2 game/UI op, 3 change scene) and op/arg0..arg3 are its operands.
 */
final class ScriptCommand {
    /** Where op 8 fetches the quest file; the MIDlet property Quest-URL replaces it. */
    static String questUrl = "http://downloads.example/OTA/quest.txt";
    /**
     * Requirement running this command. Its ownerStage maps the actor indexes in op and arg0 to
     * actor ids, and op 6 rewinds its fields and every one of its commands.
     */
    private final Requirement owner;
    int kind;
    int op;
    int arg0;
    int arg1;
    int arg2;
    int arg3;
    boolean chainNext;
    /**
     * Actor moved by a kind 0 command, looked up during the start call and kept for later polls.
     * Nothing in this class sets it for the other kinds.
     */
    private Actor target;
    /**
     * False until the first update runs the start action; after that, each update only polls for
     * completion. Op 6 sets it back to false so the script replays.
     */
    boolean started;

    ScriptCommand(Requirement requirement) {
        this.owner = requirement;
    }

    /**
     * The first call performs the start action and returns false, except kind 3, which returns
     * true at once. Later calls apply the completion rule for the kind and op and return true once
     * it holds.
     */
    public final boolean update() {
        int i = 0;
        boolean finished = false;
        if (!this.started) {
            this.started = true;
            if (this.kind == 3) {
                WorldUtil.changeScene(this.op, this.arg2, this.arg3, this.arg0);
                return true;
            } else if (this.kind == 1) {
                int value = LevelData.registers[this.op];
                // arg0 picks the operation on register op with operand arg2: 0 adds, 1 subtracts,
                // 2 multiplies, 3 divides as integers, 4 assigns, and any other value stores -1.
                // For example, register value 7 with arg0 1 and arg2 2 becomes 5. arg0 3 with arg2
                // 0 throws ArithmeticException.
                LevelData.registers[this.op] = this.arg0 == 0 ? value + this.arg2 : this.arg0 == 1 ? value - this.arg2 : this.arg0 == 2 ? value * this.arg2 : this.arg0 == 3 ? value / this.arg2 : this.arg0 == 4 ? this.arg2 : -1;
                return false;
            } else if (this.kind == 2) {
                if (this.op == 2) {
                    // When a cutscene is already running, the dialogue lines are never set, yet
                    // started is already true. Polling then only waits for lastDialogueLine to
                    // reach -1.
                    if (MainGameCanvas.cutsceneActive) {
                        return false;
                    }
                    if (Actor.player.state != 1 && Actor.player != null) {
                        Actor.player.standsOn(0);
                    }
                    MenuScreen.dialogueLine = this.arg0;
                    MenuScreen.lastDialogueLine = this.arg1;
                    MainGameCanvas.cutsceneActive = true;
                    MainGameCanvas.cameraFollows = false;
                    return false;
                } else if (this.op == 0) {
                    // startTrigger sets cutsceneActive, and the op 0 poll waits for it to be
                    // cleared.
                    WorldUtil.startTrigger(this.arg0);
                    return false;
                } else if (this.op == 3) {
                    MenuScreen.dialogueLine = this.arg0;
                    MenuScreen.lastDialogueLine = this.arg1;
                    // The branch depends only on arg0 < 0, since lastDialogueLine was just set to arg1. In
                    // the last case of each group arg2 itself is passed where arg3 is used in the
                    // others.
                    if (this.arg0 < 0 || MenuScreen.lastDialogueLine < this.arg1) {
                        // The second group adds 4 to each first argument. For example, arg0 -1
                        // with arg2 2 starts fade 10, while arg0 5 with arg2 2 starts fade 14.
                        if (this.arg2 == 1) {
                            MenuScreen.startFade(18, this.arg3, -14671840, true);
                        } else if (this.arg2 == 2) {
                            MenuScreen.startFade(10, this.arg3, -14671840, true);
                        } else if (this.arg2 == 0) {
                            MenuScreen.startFade(2, this.arg3, -14671840, true);
                        } else {
                            MenuScreen.startFade(2, this.arg2, -14671840, true);
                        }
                    } else if (this.arg2 == 1) {
                        MenuScreen.startFade(22, this.arg3, -14671840, true);
                    } else if (this.arg2 == 2) {
                        MenuScreen.startFade(14, this.arg3, -14671840, true);
                    } else if (this.arg2 == 0) {
                        MenuScreen.startFade(6, this.arg3, -14671840, true);
                    } else {
                        MenuScreen.startFade(6, this.arg2, -14671840, true);
                    }
                    // cutsceneDone and the stopped camera stay set until the op 3 poll clears them
                    // after the fade.
                    MainGameCanvas.cutsceneDone = true;
                    MainGameCanvas.cameraFollows = false;
                    return false;
                } else if (this.op == 5) {
                    if (!MainGameCanvas.inBattle) {
                        // Only acts outside a battle; otherwise it falls through and the
                        // poll branch waits for the battle to end.
                        Actor.spawnSquad(0, MainGameCanvas.findActor(this.owner.ownerStage.getActorId(this.arg0)));
                        return false;
                    }
                } else if (this.op == 6) {
                    // A failed trigger rewinds the owner: activeSlot, checksPassed, commandIndex, commandsRun and
                    // every command's started flag are cleared so the whole script replays from
                    // its first step.
                    if (!MainGameCanvas.setQuestState(this.arg0, this.arg2)) {
                        this.owner.ownerStage.activeSlot = -1;
                        this.owner.checksPassed = false;
                        this.owner.commandIndex = 0;
                        Requirement.commandsRun = 0;
                        this.started = false;
                        while (i < this.owner.commands.length) {
                            this.owner.commands[i].started = false;
                            i++;
                        }
                        MainGameCanvas.setState(29);
                    }
                } else if (this.op == 7) {
                    // The op 7 poll finishes at once when arg0 is 1, or when arg0 is 0 and
                    // titleAnimState has reached 10.
                    MenuScreen.titleAnimState = 0;
                } else if (this.op == 4) {
                    // Ops 4, 6 and 7 fall through to the shared return false below. The first poll
                    // finishes ops 4 and 6 at once.
                    MainGameCanvas.applyItem(this.arg2, this.arg3);
                } else if (this.op == 8) {
                    // The op 8 poll drops Requirement.questDownload and finishes on the next
                    // update. It does not wait for getStatus, and the thread runs on by itself.
                    Requirement.questDownload = new QuestDownloader(questUrl);
                    Requirement.questDownload.start();
                    MenuScreen.openOptionsMenu();
                    return false;
                } else if (this.op == 10) {
                    // Ops 9, 10 and 11 only open their menu here and finish on the first poll.
                    MenuScreen.openShopMenu(this.arg2);
                    return false;
                } else if (this.op == 9) {
                    MenuScreen.openSaveMenu();
                    return false;
                } else if (this.op == 11) {
                    MenuScreen.openInn();
                    return false;
                }
            } else if (this.kind == 0) {
                // op indexes the owner stage's actor ids, and a negative op gives id -1. The
                // lookup happens only during the start call, so a target still null here stays
                // null for every later poll.
                if (this.target == null) {
                    this.target = MainGameCanvas.findActor(this.owner.ownerStage.getActorId(this.op));
                }
                if (this.target != null) {
                    if (this.target == Actor.player) {
                        Actor.selected = 0;
                    }
                    this.target.setTarget(this.arg2, this.arg3, this.arg1, this.arg0, false);
                    return false;
                }
            }
            return false;
        } else if (this.kind == 2) {
            if (this.op == 0) {
                if (!MainGameCanvas.cutsceneActive) {
                    if (!(this.target == null || this.target.state != 11 || this.target == null)) {
                        this.target.setStateAndAnim(10, -1, -1, -1);
                    }
                    MainGameCanvas.cutsceneActive = false;
                    finished = true;
                }
            } else if (this.op == 2) {
                // Dialogue started by op 2 counts as over once lastDialogueLine is back to -1.
                if (MenuScreen.lastDialogueLine == -1) {
                    if (!(this.target == null || this.target.state != 11 || this.target == null)) {
                        this.target.setStateAndAnim(10, -1, -1, -1);
                    }
                    MainGameCanvas.cutsceneActive = false;
                    finished = true;
                }
            } else if (this.op == 3) {
                // Waits while a fade is active unless pendingIndex is one below fadeDuration.
                if (!(!MenuScreen.fadeActive || MenuScreen.pendingIndex == MenuScreen.fadeDuration - 1)) {
                    return false;
                }
                // Once the wait above passes, any dialogue still shown is cleared and the camera
                // follows again.
                if (MenuScreen.lastDialogueLine != -1) {
                    MenuScreen.textState[0] = 0;
                    MenuScreen.textState[1] = 0;
                    MenuScreen.dialogueLine = -1;
                    MenuScreen.lastDialogueLine = -1;
                }
                MainGameCanvas.cutsceneDone = false;
                MainGameCanvas.cameraFollows = true;
                finished = true;
            } else if (this.op == 4) {
                finished = true;
            } else {
                if (this.op == 5) {
                    if (!MainGameCanvas.inBattle) {
                        finished = true;
                    }
                } else if (this.op == 7) {
                    if (this.arg0 == 1) {
                        finished = true;
                    }
                    if (this.arg0 == 0 && MenuScreen.titleAnimState == 10) {
                        finished = true;
                    }
                } else if (this.op == 6) {
                    finished = true;
                } else if (this.op == 8) {
                    Requirement.questDownload = null;
                    finished = true;
                } else if (this.op == 9) {
                    finished = true;
                } else if (this.op == 10) {
                    finished = true;
                } else if (this.op == 11) {
                    finished = true;
                }
            }
        } else if (this.kind == 0) {
            // Kind 0 finishes once its target exists and is in none of states 10, 11 and 53; with
            // a null target it keeps returning false.
            if (!(this.target == null || this.target.state == 10 || this.target.state == 11)) {
                if (this.target.state != 53) {
                    finished = true;
                }
            }
        } else if (this.kind != 3) {
            if (this.kind == 1) {
                finished = true;
            }
        }
        if (finished) {
            // Every finished command passes talkedSpawnIndex to quest update and then clears it to -1, so
            // the value is used once.
            MainGameCanvas.updateQuests(6, MenuScreen.talkedSpawnIndex);
            MenuScreen.talkedSpawnIndex = -1;
        }
        return finished;
    }
}

/*
 * Interprets packed script words for the shared AppContext and also runs per-frame monster AI. The
 * instance built from the engine executes runner objects built with the four-argument constructor.
 * Each runner holds only a script row, category and variant filters, a program counter, a target
 * unit and the nextState code that a waiting command sets. execute skips words whose category or
 * variant fields do not match, dispatches on the opcode nibble and stops at the first command that
 * must wait, leaving pc on it. updateMonster moves each monster through the phases in state[29];
 * performAttack queues skill steps that processQueue plays back.
 */
package app.inventory;

import java.util.Vector;

public final class ScriptRunner {
    /**
     * Shared game context. Only the one-argument constructor sets it, so execute, startScript and
     * the AI methods must be called on that instance.
     */
    private AppContext engine;
    /**
     * The engine's canvas, cached at construction. It supplies refresh, the flags array, dialogs,
     * the cursor and the synthetic key events used by opcode 10.
     */
    private TextUtil canvas;
    /**
     * Row of engine.scripts this runner reads. execute removes the runner when that row is null.
     */
    int scriptIndex = 0;
    /**
     * Filter against bits 24-27 of each word: a word runs when that field is 0 or equals this
     * value. A value of 7 makes execute remove the runner before reading anything.
     */
    int variant = 0;
    /**
     * Index of the next word to examine. A suspending command leaves it on itself, and a script
     * that runs past its last word leaves it at the script length.
     */
    int pc = 0;
    /**
     * Must equal bits 28-31 of a word for that word to run. Category 4 also triggers the idle-pose
     * fixup before every matching command.
     */
    private int category = 0;
    /**
     * Code written by the command that suspends the runner. For yes/no prompts 1 means yes and 2
     * means no, and 3 means a requirement check failed before the prompt.
     */
    int nextState = 0;
    /**
     * Unit the script acts on. Opcodes 2 and 5 use it only when present, but opcode 14
     * dereferences it directly, so it must be set for that opcode. Opcode 10's default case passes
     * it to the spawner as is.
     */
    Unit target = null;
    /**
     * Holds a SaveSlotScreen only for one save() call in opcode 4, and is set back to null right
     * after.
     */
    private SaveSlotScreen overlay;
    /**
     * Bit mask of key indices recorded by setKeyFlag. Sub-command 12 of opcode 10 resets it to 0.
     */
    private int pendingKeys = 0;

    /**
     * Builds the interpreter bound to the engine. It keeps no script position of its own and
     * executes the runner objects passed to execute.
     */
    public ScriptRunner(AppContext engine) {
        this.engine = engine;
        this.canvas = engine.canvas;
    }

    /**
     * Builds a runner with pc 0 and nextState 0. engine and canvas stay null, so this object is
     * only ever the argument to an engine-bound instance's execute.
     */
    public ScriptRunner(int scriptIndex, int category, int variant, Unit target) {
        this.scriptIndex = scriptIndex;
        this.category = category;
        this.variant = variant;
        this.target = target;
    }

    /** Runs the script's commands from its program counter until one of them suspends it. */
    final boolean execute(ScriptRunner script) {
        // Drop the runner when its script is missing or its variant is 7
        if (engine.scripts[script.scriptIndex] == null || script.variant == 7) {
            // Vector.removeElement does nothing when the runner was never listed, as with the
            // runners that startScript builds.
            engine.runners.removeElement(script);
            return false;
        }
        // Becomes true only when a matching category-4 command ran; opcode 1 instead returns true
        // directly.
        boolean result = false;
        // Local cursor. pc is synced after every skipped or finished word, so a break out of SCAN
        // leaves pc pointing at the suspending word itself.
        int op = script.pc;
        SCAN: while (op < engine.scripts[script.scriptIndex].length) {
            // Bits 28-31 hold the category, bits 24-27 the variant (0 matches any), bits 20-23 the opcode
            if ((engine.scripts[script.scriptIndex][op] >> 28 & 15) != script.category
                    || (engine.scripts[script.scriptIndex][op] >> 24 & 15) != 0 && (engine.scripts[script.scriptIndex][op] >> 24 & 15) != script.variant) {
                // Example: a word with category field 2 and variant field 3 is skipped by a runner
                // of category 2 and variant 1, while a word with variant field 0 would run for
                // that runner.
                ++op;
                script.pc = op;
                continue;
            }
            // Each matching command of a category-4 script first restores the player's idle pose
            // when the player has no queued moves and state[10] is not 2. It then repaints and
            // marks the call as having done work.
            if (script.category == 4) {
                // Put an idle player back into a standing pose
                if (engine.player.moveQueue.size() == 0
                        && engine.player.state[10] != 2) {
                    // With SpriteSpawner.toggled set, the pose uses action 12. Otherwise state[21]
                    // and state[22] are first reset from state[31] and state[32], and action 0 is
                    // used.
                    if (SpriteSpawner.toggled) {
                        engine.player.setAction(engine.player.state[9], engine.player.state[11], 12);
                    } else {
                        engine.player.state[21] = engine.player.state[31];
                        engine.player.state[22] = engine.player.state[32];
                        engine.player.setAction(engine.player.state[9], engine.player.state[11], 0);
                    }
                }
                // Repaints once per matching command, so a category-4 script with several matching
                // words refreshes several times in one call.
                canvas.refresh();
                result = true;
            }
            int i;
            // The opcode is bits 20-23. Cases that break the switch advance to the next word, and
            // cases that break SCAN suspend the runner. Opcodes 1 and 12, and opcode 9 with action
            // 6 and selector 1, return from execute directly.
            OPCODE: switch (i = engine.scripts[script.scriptIndex][op] >> 20 & 15) {
                default: {
                    break;
                }
                case 0: {
                    // Bits 14-19 give a 6-bit X (0-63) and bits 10-13 a 4-bit Y (0-15). They
                    // become a pending position with direction 0, and the runner waits with
                    // nextState 8.
                    i = engine.scripts[script.scriptIndex][op] >> 14 & 63;
                    int i2 = engine.scripts[script.scriptIndex][op] >> 10 & 15;
                    engine.pendingX = i;
                    engine.pendingY = i2;
                    engine.pendingDir = 0;
                    script.nextState = 8;
                    break SCAN;
                }
                case 1: {
                    // Bits 14-19, 8-13 and 2-7 are 6-bit fields and bits 0-1 a direction. The
                    // second and third fields form the tile passed to moveCamera along with the
                    // first field and the direction.
                    i = engine.scripts[script.scriptIndex][op] >> 14 & 63;
                    int i3 = engine.scripts[script.scriptIndex][op] >> 8 & 63;
                    int i4 = engine.scripts[script.scriptIndex][op] >> 2 & 63;
                    int i5 = engine.scripts[script.scriptIndex][op] & 3;
                    engine.busy = true;
                    engine.moveCamera(i, i3, i4, i5, false);
                    short[] arrs = new short[2];
                    // The camera target is the tile one step beyond that tile in the player's
                    // facing direction state[9], converted to pixels in arrs.
                    engine.tileToPixel(i3 + AppContext.DIRECTIONS[engine.player.state[9]][0], i4 + AppContext.DIRECTIONS[engine.player.state[9]][1], arrs);
                    engine.targetX = arrs[0];
                    engine.targetY = arrs[1];
                    engine.centerOn(engine.targetX, engine.targetY, false, false);
                    engine.player.messages.removeAllElements();
                    engine.placeUnit(engine.player);
                    // Sets the low seven bits of dirtyFlags at once.
                    engine.dirtyFlags = 127;
                    // Clearing every runner, this one included, ends all scripts. The method
                    // returns true without advancing pc.
                    engine.runners.removeAllElements();
                    return true;
                }
                case 2: {
                    // The low 20 bits hold the value. Stored into the target it is cast to short,
                    // so values above 32767 wrap; for example, 40000 becomes -25536.
                    i = engine.scripts[script.scriptIndex][op] & 1048575;
                    if (script.target != null) {
                        script.target.attrs[2] = (short)i;
                        break;
                    }
                    // This is a reference comparison: mode 5 is used only when this runner reads
                    // script row 0's own array, and mode 4 for any other row.
                    if (engine.scripts[script.scriptIndex] == engine.scripts[0]) {
                        engine.setMode(5, i, true);
                        break;
                    }
                    engine.setMode(4, i, true);
                    break;
                }
                case 3: {
                    // Bits 12-19 and 4-11 are 8-bit fields and bits 0-3 a 4-bit field, all
                    // forwarded unchanged to scriptTarget.
                    i = engine.scripts[script.scriptIndex][op] >> 12 & 255;
                    int i6 = engine.scripts[script.scriptIndex][op] >> 4 & 255;
                    int n = engine.scripts[script.scriptIndex][op] & 15;
                    engine.scriptTarget(i, i6, n, true);
                    break;
                }
                case 4: {
                    // The sub-command is in bits 17-19, a 5-bit argument in bits 12-16, and two
                    // 6-bit arguments in bits 6-11 and 0-5. Sub-commands with no case do nothing
                    // and the script continues.
                    i = engine.scripts[script.scriptIndex][op] >> 17 & 7;
                    int i7 = engine.scripts[script.scriptIndex][op] >> 12 & 31;
                    int i8 = engine.scripts[script.scriptIndex][op] >> 6 & 63;
                    int i9 = engine.scripts[script.scriptIndex][op] & 63;
                    switch (i) {
                        default: {
                            break;
                        }
                        case 1: {
                            engine.setMode(0, 16, true);
                            // The fields cross over: the bits 6-11 value becomes selectX and the
                            // bits 12-16 value becomes selectY.
                            engine.selectX = (byte) i8;
                            engine.selectY = (byte) i7;
                            // The menu stack is emptied and trimmed, and previousScreen 4 is
                            // recorded; i7 values 4 to 9 below repeat the same steps.
                            engine.menus.removeAllElements();
                            engine.menus.trimToSize();
                            canvas.previousScreen = 4;
                            break;
                        }
                        case 4: {
                            // Here i7 picks a service. Services 1 and 3 are paid once and
                            // remembered in canvas.flags[6] and flags[4]; service 2 is charged
                            // every time. Values 4 to 9 set one player flag and open a screen, and
                            // 10 resets flightStage.
                            if (i7 == 0) {
                                break;
                            }
                            if (i7 == 1) {
                                // Already paid: the charge is skipped and success is reported at
                                // once. A flags[7] of 0 also clears SpriteSpawner.toggled on this
                                // path.
                                if (canvas.flags[6] > 0) {
                                    if (canvas.flags[7] == 0) {
                                        SpriteSpawner.toggled = false;
                                    }
                                    engine.setMode(0, 17, true);
                                    script.nextState = 1;
                                    break SCAN;
                                }
                                // Costs 2 * payBase + payOffset; for example, payBase 50 and
                                // payOffset 10 charge 110. On failure nothing is set and the
                                // script continues with the next word instead of suspending.
                                if (engine.consumeResource(0, 2 * engine.payBase + engine.payOffset, 0)) {
                                    canvas.flags[6] = 1;
                                    // flags[6] is set before the temporary save screen's save() is
                                    // called, and the screen is discarded immediately afterwards.
                                    overlay = new SaveSlotScreen(engine);
                                    overlay.save();
                                    overlay = null;
                                    engine.setMode(0, 17, true);
                                    script.nextState = 1;
                                    break SCAN;
                                }
                            } else if (i7 == 2) {
                                // The third argument is -1 when payMode is 2 and payOffset is 0,
                                // and otherwise 2, the same number as the resource kind in the
                                // first argument.
                                if (engine.consumeResource(2, engine.payBase + engine.payOffset, engine.payMode == 2 && engine.payOffset == 0 ? -1 : 2)) {
                                    engine.setMode(0, 17, true);
                                    script.nextState = 1;
                                    break SCAN;
                                }
                            } else if (i7 == 3) {
                                // The dialog shows whenever flags[4] is 0, before the charge and
                                // whether or not that charge then succeeds.
                                if (canvas.flags[4] == 0) {
                                    DialogView.getInstance(engine).show("\u5b9d\u7bb1\u5df2\u9501", null, 2);
                                }
                                // Payment is skipped when flags[4] is already 1. Otherwise a
                                // failed charge ends the sub-command with no state change, and the
                                // script runs on.
                                if (canvas.flags[4] != 1
                                        && !engine.consumeResource(7, engine.payBase + engine.payOffset, engine.payMode == 2 && engine.payOffset == 0 ? -1 : 7)) {
                                    break;
                                }
                                canvas.flags[4] = 1;
                                overlay = new SaveSlotScreen(engine);
                                overlay.save();
                                overlay = null;
                                engine.setMode(0, 17, true);
                                script.nextState = 1;
                                break SCAN;
                            } else if (i7 == 4) {
                                // Each of i7 4 to 9 sets one player flag and calls setMode(0, n,
                                // true) with n of 9, 7, 8, 7, 7 and 6 respectively. The menu stack
                                // is cleared in each case, and none of them suspends the runner.
                                engine.player.showHint = true;
                                engine.setMode(0, 9, true);
                                engine.menus.removeAllElements();
                                engine.menus.trimToSize();
                                canvas.previousScreen = 4;
                            } else if (i7 == 5) {
                                engine.player.tutorialDone = true;
                                engine.setMode(0, 7, true);
                                engine.menus.removeAllElements();
                                engine.menus.trimToSize();
                                canvas.previousScreen = 4;
                            } else if (i7 == 6) {
                                engine.player.shopOpen = true;
                                engine.setMode(0, 8, true);
                                engine.menus.removeAllElements();
                                engine.menus.trimToSize();
                                canvas.previousScreen = 4;
                            } else if (i7 == 7) {
                                engine.player.alerted = true;
                                engine.setMode(0, 7, true);
                                engine.menus.removeAllElements();
                                engine.menus.trimToSize();
                                canvas.previousScreen = 4;
                            } else if (i7 == 8) {
                                engine.player.wasTriggered = true;
                                engine.setMode(0, 7, true);
                                engine.menus.removeAllElements();
                                engine.menus.trimToSize();
                                canvas.previousScreen = 4;
                            } else if (i7 == 9) {
                                engine.player.frozen = true;
                                engine.setMode(0, 6, true);
                                engine.menus.removeAllElements();
                                engine.menus.trimToSize();
                                canvas.previousScreen = 4;
                            } else if (i7 == 10) {
                                engine.player.flightStage = 0;
                            }
                            break;
                        }
                        case 5: {
                            // The spawn position is the pixel form of tile (bits 6-11, bits 0-5).
                            // holding is raised and the runner waits with nextState 7.
                            short[] arrs = new short[2];
                            engine.tileToPixel(i8, i9, arrs);
                            engine.spawnX = arrs[0];
                            engine.spawnY = arrs[1];
                            engine.holding = true;
                            script.nextState = 7;
                            break SCAN;
                        }
                        case 6: {
                            if (i7 == 2) {
                                // Timed wait: waitTimer restarts at 0 and waitFrames is ten times
                                // the bits 6-11 value, so 3 gives 30. The runner waits with
                                // nextState 9.
                                engine.waitTimer = 0;
                                engine.waitFrames = i8 * 10;
                                script.nextState = 9;
                                break SCAN;
                            }
                            if (i7 == 1) {
                                // i7 1 hides the player and gives the camera player focus in mode
                                // 0, unlocked. Any other i7 shows the player and drops camera
                                // focus. Both cases wait with nextState 6.
                                engine.player.state[21] = engine.player.state[31];
                                engine.player.hidden = true;
                                engine.camera.focusPlayer = true;
                                engine.camera.mode = 0;
                                engine.camera.locked = false;
                                script.nextState = 6;
                                break SCAN;
                            }
                            engine.player.hidden = false;
                            engine.camera.focusPlayer = false;
                            script.nextState = 6;
                            break SCAN;
                        }
                        case 7: {
                            // Copies hp[1] into hp[0] and attrs[6] into attrs[4] before asking. On
                            // yes, the current screenCode is kept in lastCode and code 103 is made
                            // pending with a new save screen; on no, nothing else changes.
                            engine.player.hp[0] = engine.player.hp[1];
                            engine.player.attrs[4] = engine.player.attrs[6];
                            if (DialogView.getInstance(engine).showYesNo(canvas.lookup(4, 9), 0)) {
                                canvas.saveScreen = new SaveSlotScreen(engine);
                                canvas.lastCode = TextUtil.screenCode;
                                TextUtil.screenCode = 103;
                                canvas.pending = true;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            // awaitInput is true only for i7 1; any other value clears it.
                            if (i7 == 1) {
                                canvas.awaitInput = true;
                                break;
                            }
                            canvas.awaitInput = false;
                            break;
                        }
                        case 3: {
                            // i7 0 marks the tutorial shown and 1 clears SpriteSpawner.toggled;
                            // other values do nothing.
                            if (i7 == 0) {
                                engine.player.tutorialShown = true;
                                break;
                            }
                            if (i7 == 1) {
                                SpriteSpawner.toggled = false;
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 5: {
                    // Without a target the word is ignored and the script continues.
                    if (script.target == null) break;
                    // Bits 14-19 become the target's state[13] id, which opcode 9 later matches
                    // units against. Bit 13 and the 11-bit field in bits 2-12 select the template.
                    // Bits 0-1 give the facing used for both direction arguments.
                    i = engine.scripts[script.scriptIndex][op] >> 14 & 63;
                    int i10 = engine.scripts[script.scriptIndex][op] >> 13 & 1;
                    int i11 = engine.scripts[script.scriptIndex][op] >> 2 & 2047;
                    int i12 = engine.scripts[script.scriptIndex][op] & 3;
                    script.target.state[13] = (byte)i;
                    script.target.applyTemplate(i10, i11, false);
                    script.target.setAction(i12, i12, 0);
                    break;
                }
                case 6: {
                    // Bits 3-11 hold a 9-bit value biased by 200, giving -200 to 311, so raw 250
                    // means 50. With type 4 in bits 0-2, the first value is replaced by ten times
                    // that amount, so 50 becomes 500.
                    i = engine.scripts[script.scriptIndex][op] >> 12 & 255;
                    int i13 = (engine.scripts[script.scriptIndex][op] >> 3 & 511) - 200;
                    int i14 = engine.scripts[script.scriptIndex][op] & 7;
                    if (i14 == 4) {
                        i = i13 * 10;
                    }
                    // When grantReward returns false, the reward is queued as the five shorts
                    // {value, pixelX, pixelY, type, amount}. The position is the player's tile
                    // shifted by spawner.offsets[0].
                    if (!engine.player.grantReward(i, i14, i13, true)) {
                        short[] arrs = new short[5];
                        short[] arrs2 = new short[2];
                        int n = (short)engine.player.state[0];
                        int n2 = (short)engine.player.state[1];
                        n += (int)engine.spawner.offsets[0][0];
                        n2 += (int)engine.spawner.offsets[0][1];
                        arrs[0] = (short)i;
                        arrs[3] = (short)i14;
                        arrs[4] = (short)i13;
                        engine.tileToPixel(n, n2, arrs2);
                        arrs[1] = arrs2[0];
                        arrs[2] = arrs2[1];
                        engine.spawner.spawnPoints.addElement(arrs);
                        break;
                    }
                    break;
                }
                case 7: {
                    // Bits 17-19 choose the counter and the low 17 bits the amount (0-131071).
                    // Selector 0 adds experience, 1 gold and 2 skill points; other selectors are
                    // ignored.
                    i = engine.scripts[script.scriptIndex][op] >> 17 & 7;
                    int n = engine.scripts[script.scriptIndex][op] & 131071;
                    if (i == 0) {
                        engine.player.addExperience(n, true);
                        break;
                    }
                    if (i == 1) {
                        engine.player.gold += n;
                        break;
                    }
                    if (i == 2) {
                        engine.player.skillPoints += n;
                        break;
                    }
                    break;
                }
                case 8: {
                    // The value returned by setMode(2, 0, false) is read first and compared with
                    // the cell row decoded below.
                    int n = engine.setMode(2, 0, false);
                    i = engine.scripts[script.scriptIndex][op] >> 12 & 255;
                    int n3 = engine.scripts[script.scriptIndex][op] & 255;
                    int n4 = engine.scripts[script.scriptIndex][op] >> 8 & 15;
                    // Missing rows skip the word. A zero in bits 8-11 leaves the cell unchanged
                    // but still allows the unit update below.
                    if (engine.cells[i] == null) break;
                    if (n4 > 0) {
                        engine.cells[i][n3] = (byte)n4;
                    }
                    if (i != n) break;
                    // Only when the row equals that returned value, every unit whose state[8]
                    // matches the cell index gets state[7] = -1. updateMonster returns early for
                    // any unit with negative state[7].
                    for (int j = 0; j < engine.units.size(); ++j) {
                        Unit monster = (Unit)engine.units.elementAt(j);
                        if (monster.state[8] != n3) continue;
                        monster.state[7] = -1;
                    }
                    break;
                }
                case 9: {
                    // Bits 15-19 select the actor: 0 means none, 1 the player, and 2 or more the
                    // first unit with frames whose state[13] equals it, as set by opcode 5. Bits
                    // 12-14 select the action, and bits 6-11 and 0-5 are its two arguments.
                    i = engine.scripts[script.scriptIndex][op] >> 15 & 31;
                    int i15 = engine.scripts[script.scriptIndex][op] >> 12 & 7;
                    int i16 = engine.scripts[script.scriptIndex][op] >> 6 & 63;
                    int i17 = engine.scripts[script.scriptIndex][op] & 63;
                    Unit actor = null;
                    if (i > 1) {
                        for (int n = 0; n < engine.units.size(); ++n) {
                            if (((Unit)engine.units.elementAt(n)).frames == null || ((Unit)engine.units.elementAt(n)).state[13] != i) continue;
                            actor = (Unit)engine.units.elementAt(n);
                            break;
                        }
                    } else if (i == 1) {
                        actor = engine.player;
                    }
                    // Actions 0, 2 and 4 need an actor and do nothing without one. Actions 1, 3,
                    // 5, 6 and 7 run either way.
                    switch (i15) {
                        default: {
                            break;
                        }
                        case 0: {
                            if (actor == null) break;
                            // An actor whose state[13] is 1 and state[10] is 12 sets the player's
                            // retreating flag. The walk itself goes through followPath toward tile
                            // (bits 6-11, bits 0-5).
                            if (actor.state[13] == 1 && actor.state[10] == 12) {
                                engine.player.retreating = true;
                            }
                            engine.holding = true;
                            engine.scriptRunner.followPath(actor, (byte)i16, (byte)i17);
                            break;
                        }
                        case 1: {
                            engine.holding = true;
                            // Only selectors above 1 with a found unit mark it moved and set
                            // forceMove, which stops refreshScene from following the player. The
                            // runner waits with nextState 10.
                            if (i > 1 && actor != null) {
                                engine.forceMove = true;
                                actor.moved = true;
                            }
                            script.nextState = 10;
                            break SCAN;
                        }
                        case 3: {
                            short[] arrs = new short[2];
                            // Spawns a projectile at the pixel form of the tile, passing the
                            // selector value and a fixed 80 through to the spawner.
                            engine.tileToPixel(i16, i17, arrs);
                            engine.spawner.spawnProjectile(arrs[0], arrs[1], 0, i, 80, null);
                            break;
                        }
                        case 5: {
                            // Selector 0 sets the camera offsets from the two arguments. Selector
                            // 1 makes the camera active only when the first argument is 1.
                            if (i == 0) {
                                engine.camera.offsetX = (byte)i16;
                                engine.camera.offsetY = (byte)i17;
                            }
                            if (i != 1) break;
                            if (i16 == 1) {
                                engine.camera.active = true;
                                break;
                            }
                            engine.camera.active = false;
                            break;
                        }
                        case 6: {
                            // Selector 0 sets flightActive and hidden according to whether each
                            // argument is 1. Selector 1 pauses the engine, clears every runner and
                            // returns false at once.
                            if (i == 0) {
                                if (i16 == 1) {
                                    engine.player.flightActive = true;
                                } else {
                                    engine.player.flightActive = false;
                                }
                                if (i17 == 1) {
                                    engine.player.hidden = true;
                                } else {
                                    engine.player.hidden = false;
                                }
                            }
                            if (i == 1) {
                                engine.paused = true;
                                engine.runners.removeAllElements();
                                return false;
                            }
                            break;
                        }
                        case 2: {
                            if (actor == null) break;
                            // Starts the action and records the unit, the action and a cleared
                            // focusTrack for waitForMoveEnd, which is polled while nextState is
                            // 11.
                            engine.holding = true;
                            engine.tracking = true;
                            actor.turnDone = false;
                            actor.setAction(i16, i16, i17);
                            engine.focusTrack = false;
                            engine.focusUnit = actor;
                            engine.focusAction = i17;
                            script.nextState = 11;
                            break SCAN;
                        }
                        case 4: {
                            if (actor == null) break;
                            // Action 11 raises SpriteSpawner.toggled. If the unit's state[10] is 5
                            // after setAction, its state[46] becomes 7 and the shared
                            // Unit.inCombat flag is raised.
                            actor.setAction(i16, i16, i17);
                            if (i17 == 11) {
                                SpriteSpawner.toggled = true;
                            }
                            actor.turnDone = false;
                            if (actor.state[10] != 5) break;
                            actor.state[46] = 7;
                            Unit.inCombat = true;
                            break;
                        }
                        case 7: {
                            // The arguments are one-based here, so 1,1 moves the cursor to 0,0.
                            canvas.moveCursor(i16 - 1, i17 - 1);
                            break;
                        }
                    }
                    break;
                }
                case 10: {
                    // Fields: the sub-command in bits 16-19, a 6-bit index in bits 10-15, an 8-bit
                    // value in bits 2-9 and a 2-bit mode in bits 0-1. Every inner case either
                    // suspends or breaks OPCODE, so control never reaches opcode 11's code.
                    i = engine.scripts[script.scriptIndex][op] >> 16 & 15;
                    int i18 = engine.scripts[script.scriptIndex][op] >> 10 & 63;
                    int i19 = engine.scripts[script.scriptIndex][op] >> 2 & 255;
                    int n = engine.scripts[script.scriptIndex][op] & 3;
                    switch (i) {
                        case 1: {
                            // Value 1 makes index i18 the active task and clears acceptedTask. A
                            // TaskMenu is pushed only when no menu is open, and the runner then
                            // waits with nextState 12. Any other value is simply stored into
                            // switchFlags[i18][0].
                            if (i19 == 1) {
                                engine.activeTask = (byte)i18;
                                engine.acceptedTask = -1;
                                canvas.previousScreen = 17;
                                if (engine.menus.size() == 0) {
                                    InventoryView.selectedIndex = 5;
                                    InventoryView.sortMode = 1;
                                    engine.menus.addElement(new TaskMenu(engine));
                                }
                                engine.pendingMenu = i18;
                                script.nextState = 12;
                                break SCAN;
                            }
                            engine.switchFlags[i18][0] = (byte)i19;
                            break OPCODE;
                        }
                        case 2: {
                            // Tests switchFlags[i18][0]. For value 1, a flag of 1 or 2 succeeds;
                            // for other values only an exact match does. Success waits with
                            // nextState 1 and failure with 2: value 1 with flag 2 gives 1, while
                            // value 3 with flag 2 gives 2.
                            if (i19 == 1) {
                                if (engine.switchFlags[i18][0] != i19 && engine.switchFlags[i18][0] != 2) {
                                    engine.setMode(0, 17, true);
                                    script.nextState = 2;
                                    break SCAN;
                                }
                                engine.setMode(0, 17, true);
                                script.nextState = 1;
                                break SCAN;
                            }
                            if (engine.switchFlags[i18][0] == i19) {
                                engine.setMode(0, 17, true);
                                script.nextState = 1;
                                break SCAN;
                            }
                            engine.setMode(0, 17, true);
                            script.nextState = 2;
                            break SCAN;
                        }
                        case 4: {
                            // When switchFlags[i18][1] is neither 1 nor 3, success means entry 4
                            // has reached entry 3, so 5 of 5 succeeds and 4 of 5 fails. For 1 or
                            // 3, meetsRequirement decides, receiving the mode bits, the value and
                            // entry 3.
                            if (engine.switchFlags[i18][1] != 1 && engine.switchFlags[i18][1] != 3) {
                                if (engine.switchFlags[i18][4] >= engine.switchFlags[i18][3]) {
                                    engine.setMode(0, 17, true);
                                    script.nextState = 1;
                                    break SCAN;
                                }
                                engine.setMode(0, 17, true);
                                script.nextState = 2;
                                break SCAN;
                            }
                            if (engine.player.meetsRequirement(n, i19, engine.switchFlags[i18][3])) {
                                engine.setMode(0, 17, true);
                                script.nextState = 1;
                                break SCAN;
                            }
                            engine.setMode(0, 17, true);
                            script.nextState = 2;
                            break SCAN;
                        }
                        case 10: {
                            // Sub-command 10 only records the key. Sub-command 11 records it and
                            // waits with nextState 14. Sub-command 12 records it, clears the whole
                            // mask, sends a press and release of that key, and re-applies the
                            // current screen before waiting with nextState 15.
                            if (i18 != -1) {
                                setKeyFlag(i18, i19, n);
                            }
                            break OPCODE;
                        }
                        case 11: {
                            if (i18 != -1) {
                                setKeyFlag(i18, i19, n);
                            }
                            script.nextState = 14;
                            break SCAN;
                        }
                        case 12: {
                            if (i18 != -1) {
                                setKeyFlag(i18, i19, n);
                            }
                            pendingKeys = 0;
                            canvas.keyPressed(keyCode(i18));
                            canvas.keyReleased(keyCode(i18));
                            // The current mode-0 value is read with the flag false and then set
                            // again with the flag true.
                            int menu = engine.setMode(0, 0, false);
                            engine.setMode(0, menu, true);
                            script.nextState = 15;
                            break SCAN;
                        }
                        default: {
                            // Any other sub-command is handed to the spawner with the target and
                            // all four fields.
                            engine.spawner.updateCommand(script.target, i, i18, i19, n);
                            break OPCODE;
                        }
                    }
                }
                case 11: {
                    // Bits 15-19 index this script's prompt list. Bits 13-14, 5-12 and 0-4 form an
                    // optional requirement, and a zero in bits 0-4 skips the check.
                    i = engine.scripts[script.scriptIndex][op] >> 15 & 31;
                    int n = engine.scripts[script.scriptIndex][op] >> 13 & 3;
                    int i20 = engine.scripts[script.scriptIndex][op] >> 5 & 255;
                    int i21 = engine.scripts[script.scriptIndex][op] & 31;
                    // A failed requirement waits with nextState 3 before any prompt is shown.
                    // Otherwise the yes/no answer sets 1 or 2; every path calls setMode(0, 17,
                    // true) first.
                    if (i21 > 0 && !engine.player.meetsRequirement(n, i20, i21)) {
                        engine.setMode(0, 17, true);
                        script.nextState = 3;
                        break SCAN;
                    }
                    if (DialogView.getInstance(engine).showYesNo(engine.prompts[script.scriptIndex][i], 0)) {
                        engine.setMode(0, 17, true);
                        script.nextState = 1;
                        break SCAN;
                    }
                    engine.setMode(0, 17, true);
                    script.nextState = 2;
                    break SCAN;
                }
                case 13: {
                    // Forwards a 5-bit, a 2-bit, a 6-bit and a 7-bit field to the spawner's
                    // handleEvent, then continues.
                    i = engine.scripts[script.scriptIndex][op] >> 15 & 31;
                    int i22 = engine.scripts[script.scriptIndex][op] >> 13 & 3;
                    int i23 = engine.scripts[script.scriptIndex][op] >> 7 & 63;
                    int i24 = engine.scripts[script.scriptIndex][op] & 127;
                    engine.spawner.handleEvent(i, i22, (byte)i23, (byte)i24);
                    break;
                }
                case 12: {
                    // Suspends with nextState 5 and returns false without advancing pc or removing
                    // the runner from the list.
                    engine.setMode(0, 17, true);
                    script.nextState = 5;
                    return false;
                }
                case 14: {
                    // Bits 17-19 give dayPart, where 0 is replaced by nextRandom(3) + 1, and bits
                    // 5-16 give a 12-bit selectedType. The player turns toward the target's pixel
                    // position and links to it.
                    i = engine.scripts[script.scriptIndex][op] >> 17 & 7;
                    int i25 = engine.scripts[script.scriptIndex][op] >> 5 & 4095;
                    byte[] byArray = new byte[5];
                    engine.player.computeDirection(byArray, script.target.attrs[0], script.target.attrs[1]);
                    engine.player.dayPart = i == 0 ? (byte)(engine.nextRandom(3) + 1) : (byte)i;
                    engine.player.selectedType = (short)i25;
                    engine.player.linkedUnit = script.target;
                    engine.player.setAction(byArray[0], byArray[0], 2);
                    break;
                }
            }
            ++op;
            script.pc = op;
        }
        // Only a run that scanned past the last word removes the runner. A runner suspended on the
        // final word stays listed, with pc on that word.
        if (script.pc == engine.scripts[script.scriptIndex].length) {
            engine.runners.removeElement(script);
            engine.runners.size();
        }
        return result;
    }

    public final void startScript(int category, boolean scriptsLoaded) {
        // The variant filter is whatever setMode(1, 0, false) returns, so only words whose variant
        // field is 0 or that value will run.
        int variant = engine.setMode(1, 0, false);
        // When scripts are already loaded, nothing runs if the table is null. Otherwise the
        // canvas's script data becomes the only row and is run.
        if (scriptsLoaded) {
            if (engine.scripts != null) {
                // A new runner at pc 0 with no target is executed once. It is not added to
                // engine.runners here.
                ScriptRunner runner = new ScriptRunner(0, category, variant, null);
                engine.setMode(0, 17, true);
                execute(runner);
            }
        } else {
            engine.scripts = new int[1][];
            engine.scripts[0] = canvas.scriptData;
            ScriptRunner runner = new ScriptRunner(0, category, variant, null);
            engine.setMode(0, 17, true);
            execute(runner);
        }
    }

    /**
     * Draws one frame of a scripted scene. It resets the player's badge, mode and cooldown,
     * optionally clears layer 0 and resets the engine, and places the camera. It then re-places
     * the player and every unit, increments counters[0] and pauses via TextUtil.sleep(50).
     * moveToward passes keepState true, and both waitFor methods pass false.
     */
    final void refreshScene(boolean centerOnTarget, boolean keepState) {
        engine.player.badgeCount = 0;
        engine.player.modeFlag = 0;
        engine.moving = false;
        engine.player.resetCooldown(0);
        // With keepState false, layer 0 is wiped and engine.reset() runs before anything is
        // re-placed.
        if (!keepState) {
            engine.clearLayer(0);
            engine.reset();
        }
        // The camera centres on engine.targetX/Y when asked. Otherwise it follows the player,
        // unless forceMove (set by opcode 9 action 1) is on, in which case it is left where it is.
        if (centerOnTarget) {
            engine.centerOn(engine.targetX, engine.targetY, false, false);
        } else if (!engine.forceMove) {
            engine.camera.follow(engine.player);
        }
        engine.player.messages.removeAllElements();
        engine.placeUnit(engine.player);
        for (int i = 0; i < engine.units.size(); ++i) {
            engine.placeUnit((Unit)engine.units.elementAt(i));
        }
        engine.counters[0]++;
        TextUtil.sleep(50);
    }

    /**
     * Steps engine.targetX/Y toward (targetX, targetY) by 8 pixels per axis and redraws. It
     * returns true, without moving, once no axis has a full step left.
     */
    final boolean moveToward(short currentX, short currentY, short targetX, short targetY, int delta) {
        int stepX = 0;
        // stepX is the sign of the gap times 8: a gap of -30 gives -8, and a gap of 0 leaves it at
        // 0. stepY is built the same way.
        if (Math.abs(targetX - currentX) > 0) {
            stepX = targetX - currentX;
            stepX /= Math.abs(targetX - currentX);
            stepX <<= 3;
        }
        int stepY = 0;
        if (Math.abs(targetY - currentY) > 0) {
            stepY = targetY - currentY;
            stepY /= Math.abs(targetY - currentY);
            stepY <<= 3;
        }
        // Returns true when every nonzero gap is under 8, for example gaps of 5 and 0.
        if (!(Math.abs(currentX - targetX) >= Math.abs(stepX) && stepX != 0 || Math.abs(currentY - targetY) >= Math.abs(stepY) && stepY != 0)) {
            return true;
        }
        // An axis whose gap is under 8 snaps to the target while the other moves 8. From (100,100)
        // toward (120,103) the next point is (108,103). A later call from (116,103) returns true
        // and leaves the point there.
        short nx = Math.abs(currentX - targetX) < Math.abs(stepX) ? targetX : (short)(currentX + stepX);
        short ny = Math.abs(currentY - targetY) < Math.abs(stepY) ? targetY : (short)(currentY + stepY);
        // The new point goes into engine.targetX/Y, and refreshScene(true, true) centres on it
        // without resetting the engine.
        engine.targetX = nx;
        engine.targetY = ny;
        refreshScene(true, true);
        return false;
    }

    /**
     * Returns true once no unit with frames has queued moves or state[10] equal to 1, and the
     * player has neither. Until then it redraws with a full reset and returns false.
     */
    final boolean waitForMovesEnd() {
        boolean hasAction = false;
        for (int i = 0; i < engine.units.size(); ++i) {
            // Units without frames are ignored. A unit counts as busy with a non-empty moveQueue
            // or a state[10] of 1, the value that chooseFleeStep and chooseMove write.
            if (((Unit)engine.units.elementAt(i)).frames == null || ((Unit)engine.units.elementAt(i)).moveQueue.size() == 0 && ((Unit)engine.units.elementAt(i)).state[10] != 1) continue;
            hasAction = true;
            break;
        }
        if (engine.player.moveQueue.size() == 0) {
            if (engine.player.state[10] == 1) {
                hasAction = true;
            }
        } else {
            hasAction = true;
        }
        if (hasAction) {
            refreshScene(false, false);
            return false;
        }
        return true;
    }

    /**
     * Polled while nextState is 11. Opcode 9 action 2 clears focusTrack, so the first call always
     * redraws and sets it. Later calls keep redrawing while the focus unit is still in focusAction
     * and its turnDone is false.
     */
    final boolean waitForMoveEnd() {
        if (engine.focusUnit.state[10] == engine.focusAction && !engine.focusUnit.turnDone || !engine.focusTrack) {
            engine.focusTrack = true;
            engine.scriptRunner.refreshScene(true, false);
            return false;
        }
        return true;
    }

    /** Per-frame monster AI. */
    public final void updateMonster(Unit ai, int mode, int blocked, int unitType) {
        // Units without frames, unit types 48 to 50, and units whose state[7] is negative (as
        // opcode 8 sets) get no AI at all.
        if (ai.frames == null
                || unitType == 50 || unitType == 49
                || unitType == 48 || ai.state[7] < 0) {
            return;
        }
        // computeDirection fills order; element 4 is used as the facing toward the player by the
        // phase changes below.
        byte[] order = new byte[5];
        switch (unitType) {
            // Type 0 only keeps an idle pose.
            case 0: {
                ai.setAction(ai.state[9], ai.state[11], 0);
                return;
            }
            default: {
                // While a script holds the scene, monsters do nothing. If bit 0 of blocked is set,
                // their walk target and queue are also dropped and they idle.
                if (engine.holding) {
                    if ((blocked & 1) != 0) {
                        ai.state[27] = -1;
                        ai.state[28] = -1;
                        ai.moveQueue.removeAllElements();
                        ai.setAction(ai.state[9], ai.state[11], 0);
                    }
                    return;
                }
                // Active AI needs inRange, and both timers[9] and timers[11] at or below zero.
                if (ai.inRange && ai.timers[9] <= 0 && ai.timers[11] <= 0) {
                    // Tile Manhattan distance to the player; for example, tiles (3,4) and (6,2)
                    // give 5. It is forced to 50 while the player's state[10] is 11 or 12 or the
                    // player is invulnerable, which is past every skill window except kind 26's
                    // 120.
                    int distance = Math.abs(Math.abs(ai.state[0] - engine.player.state[0]) + Math.abs(ai.state[1] - engine.player.state[1]));
                    if (engine.player.state[10] == 11
                            || engine.player.state[10] == 12
                            || engine.player.invulnerableTime > 0) {
                        distance = 50;
                    }
                    // state[38] is the cooldown that processQueue sets. While it is positive, each
                    // active call counts it down and skips phase logic. The unit either idles,
                    // when nextRandom(10) is 6 or more, or may take a chooseFleeStep step when
                    // within state[20] + 1 tiles.
                    if (ai.state[38] > 0) {
                        --ai.state[38];
                        if (engine.nextRandom(10) >= 6) {
                            ai.setAction(ai.state[11], ai.state[11], 0);
                            return;
                        }
                        if (distance < ai.state[20] + 1) {
                            chooseFleeStep(ai, distance, 0);
                        }
                        return;
                    }
                    // state[29] is the phase: 0 and 1 roam, 2 pauses facing the player, and 3 is
                    // combat. resetMonster returns the unit to 0.
                    switch (ai.state[29]) {
                        case 0: {
                            // With state[39] at least 2, a distance below state[20] goes straight
                            // to phase 3. A distance of exactly state[20] goes to phase 2, loading
                            // state[4] from state[30] as a countdown. For example, state[20] 4 and
                            // distance 4 enters phase 2.
                            if (distance < ai.state[20] && ai.state[39] >= 2) {
                                ai.state[29] = 3;
                                ScriptRunner.clearPath(ai);
                                return;
                            }
                            if (distance < ai.state[20] + 1 && ai.state[39] >= 2) {
                                ai.state[29] = 2;
                                ai.state[4] = ai.state[30];
                                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                                ai.setAction(order[4], order[4], 4);
                                ScriptRunner.clearPath(ai);
                                return;
                            }
                            // A positive state[4], or a mode other than 0 and 7, means no new walk
                            // target is chosen on this call.
                            if (ai.state[4] > 0 || mode != 0 && mode != 7) {
                                if (mode == 0) {
                                    // In mode 0 the unit may turn: state[11] goes up by one, or
                                    // down by one on a second roll, with -1 wrapping to 3, so 0
                                    // becomes 1 or 3. The action uses state[11] % 4, so a stored 4
                                    // acts as 0.
                                    if (engine.nextRandom(10) > 2 || ai.state[23] == 3) break;
                                    ai.state[11] = (byte) (ai.state[11] + 1);
                                    if (engine.nextRandom(10) >= 5) {
                                        ai.state[11] = (byte) (ai.state[11] - 2);
                                        if (ai.state[11] == (byte) -1) {
                                            ai.state[11] = (byte) 3;
                                        }
                                    }
                                    ai.setAction(ai.state[11] % 4, ai.state[11] % 4, 7);
                                    return;
                                }
                                // In mode 1, with either of the low two blocked bits set, the
                                // target is dropped and state[4] becomes a pause of nextRandom(10)
                                // + 5.
                                if (mode != 1) break;
                                if ((blocked & 3) == 0) break;
                                ai.state[27] = -1;
                                ai.state[28] = -1;
                                ai.state[4] = (byte) (engine.nextRandom(10) + 5);
                                ai.setAction(ai.state[11], ai.state[11], 0);
                                return;
                            }
                            // Unless state[23] is 3, state[21] and state[22] are set one above and
                            // one below state[31] and state[32]; resetMonster does the same, and
                            // phase 2 restores the exact values.
                            if (ai.state[23] != 3) {
                                ai.state[21] = (byte) (ai.state[31] + 1);
                                ai.state[22] = (byte) (ai.state[32] - 1);
                            }
                            // The new roam target is a random tile within state[20] of the home
                            // tile (state[2], state[3]), computed as nextRandom(2r) + home - r.
                            // For example, r 3, home 10 and a roll of 4 give 11.
                            ai.state[27] = (byte) (engine.nextRandom(ai.state[20] << 1) + (int) ai.state[2] - ai.state[20]);
                            ai.state[28] = (byte) (engine.nextRandom(ai.state[20] << 1) + (int) ai.state[3] - ai.state[20]);
                            // A target that is negative, or on or beyond the last column or row,
                            // is discarded in favour of a pause of nextRandom(5) + 5.
                            if (ai.state[27] < 0 || ai.state[27] >= engine.tiles[0].length - 1 || ai.state[28] < 0 || ai.state[28] >= engine.tiles.length - 1) {
                                ai.state[4] = (byte) (engine.nextRandom(5) + 5);
                                ai.setAction(ai.state[9], ai.state[11], 0);
                                return;
                            }
                            // Only the axis with the larger offset is kept, so the walk is a
                            // straight line; on a tie the Y move is kept.
                            if (Math.abs(ai.state[27] - ai.state[0]) > Math.abs(ai.state[28] - ai.state[1])) {
                                ai.state[28] = ai.state[1];
                            } else {
                                ai.state[27] = ai.state[0];
                            }
                            walkTo(ai, ai.state[27], ai.state[28]);
                            return;
                        }
                        case 1: {
                            if (distance < ai.state[20] && ai.state[39] >= 2) {
                                ai.state[29] = 3;
                                ScriptRunner.clearPath(ai);
                                return;
                            }
                            if (distance < ai.state[20] + 1 && ai.state[39] >= 2) {
                                ai.state[29] = 2;
                                ai.state[4] = ai.state[30];
                                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                                ai.setAction(order[4], order[4], 4);
                                ScriptRunner.clearPath(ai);
                                return;
                            }
                            // Phase 1 differs from phase 0 in two ways. With no pause and mode 0
                            // or 7 it just waits instead of choosing a target. When blocked in
                            // mode 1 it clears moveQueue rather than the target.
                            if (ai.state[4] <= 0 && (mode == 0 || mode == 7)) {
                                return;
                            }
                            if (mode == 0) {
                                if (engine.nextRandom(10) > 2 || ai.state[23] == 3) break;
                                ai.state[11] = (byte) (ai.state[11] + 1);
                                if (engine.nextRandom(10) >= 5) {
                                    ai.state[11] = (byte) (ai.state[11] - 2);
                                    if (ai.state[11] == (byte) -1) {
                                        ai.state[11] = (byte) 3;
                                    }
                                }
                                ai.setAction(ai.state[11] % 4, ai.state[11] % 4, 7);
                                return;
                            }
                            if (mode != 1) break;
                            if ((blocked & 3) == 0) break;
                            ai.moveQueue.removeAllElements();
                            ai.state[4] = (byte) (engine.nextRandom(10) + 5);
                            ai.setAction(ai.state[9], ai.state[11], 0);
                            return;
                        }
                        case 2: {
                            // Each call in phase 2 first restores state[21] and state[22]. Beyond
                            // state[20] + 1 tiles the monster resets. At exactly state[20],
                            // state[4] counts down and phase 3 starts once it goes negative;
                            // closer than state[20], phase 3 starts at once.
                            ai.state[21] = ai.state[31];
                            ai.state[22] = ai.state[32];
                            if (distance >= ai.state[20]) {
                                if (distance >= ai.state[20] + 1) {
                                    ScriptRunner.resetMonster(ai);
                                    return;
                                }
                                ai.state[4] = (byte) (ai.state[4] - 1);
                                if (ai.state[4] < 0) {
                                    ai.state[29] = 3;
                                    ScriptRunner.clearPath(ai);
                                    return;
                                }
                                break;
                            }
                            ai.state[29] = 3;
                            ScriptRunner.clearPath(ai);
                            return;
                        }
                        case 3: {
                            // Combat first plays the next queued skill step, if any. Leaving range
                            // then resets the monster, and any low blocked bit clears state[40] so
                            // a new manoeuvre can be chosen.
                            processQueue(ai);
                            if (distance >= ai.state[20] + 1) {
                                ScriptRunner.resetMonster(ai);
                                break;
                            }
                            if ((blocked & 3) != 0) {
                                ai.state[40] = 0;
                            }
                            // A new skill is chosen only when effects exists and every queued step
                            // has been played.
                            if (ai.effects == null || ai.effects.size() != 0) break;
                            short[] targetBox = new short[] {(short) (engine.player.attrs[0] + engine.player.attackBox[0]), (short) (engine.player.attrs[1] + engine.player.attackBox[1]), (short) (engine.player.attrs[0] + engine.player.attackBox[2]), (short) (engine.player.attrs[1] + engine.player.attackBox[3])};
                            int priorityMax = 0;
                            int bestScore = -1;
                            // One roll is shared by all skills: a skill is eligible only when the
                            // roll is at most its chance byte altSkills[a][0], so a chance of 0
                            // passes only on a roll of 0.
                            int roll = engine.nextRandom(10);
                            // Skills are considered only when state[40] is not 1 and state[38] is
                            // not positive; processQueue above may have just set state[38].
                            if (ai.state[40] != 1) {
                                if (ai.state[38] <= 0) {
                                    // Pick the highest-scoring skill whose range and chance allow it
                                    for (int action = 0; action < ai.altSkills.length; ++action) {
                                        // altSkills[a][1] picks a distance window and a base
                                        // weight. The score is base plus row length, and it must
                                        // strictly beat the best so far, so ties keep the earlier
                                        // slot. A kind-1 row of length 5 scores 6 and a kind-13
                                        // row of length 3 scores 8, so the latter wins when both
                                        // pass.
                                        int score;
                                        switch (ai.altSkills[action][1]) {
                                            case 1: {
                                                if (distance > 3 || roll > ai.altSkills[action][0] || (score = 0 + (1 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 2: {
                                                if (distance > 4 || roll > ai.altSkills[action][0] || (score = 0 + (2 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 3: {
                                                if (distance > 4 || roll > ai.altSkills[action][0] || (score = 0 + (3 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 4: {
                                                if (distance > 3 || roll > ai.altSkills[action][0] || (score = 0 + (3 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 5: {
                                                if (distance > 3 || roll > ai.altSkills[action][0] || (score = 0 + (3 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 6: {
                                                // Kinds 6, 9, 12, 15 and 31 also need the unit
                                                // within 20 pixels of the player on at least one
                                                // axis. Kinds 9, 12 and 15 further need a distance
                                                // of at least 2.
                                                if (Math.abs(ai.attrs[0] - engine.player.attrs[0]) > 20 && Math.abs(ai.attrs[1] - engine.player.attrs[1]) > 20 || distance > 6 || roll > ai.altSkills[action][0] || (score = 0 + (2 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 7: {
                                                if (distance > 6 || roll > ai.altSkills[action][0] || (score = 0 + (3 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 8: {
                                                // Kind 8 is the only kind that needs a distance of
                                                // at least 8 rather than at most.
                                                if (distance < 8 || roll > ai.altSkills[action][0] || (score = 0 + (3 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 9: {
                                                if (Math.abs(ai.attrs[0] - engine.player.attrs[0]) > 20 && Math.abs(ai.attrs[1] - engine.player.attrs[1]) > 20 || distance < 2 || distance > 6 || roll > ai.altSkills[action][0] || (score = 0 + (4 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 10: {
                                                if (distance > 8 || roll > ai.altSkills[action][0] || (score = 0 + (4 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 11: {
                                                if (distance > 3 || roll > ai.altSkills[action][0] || (score = 0 + (3 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 12: {
                                                if (Math.abs(ai.attrs[0] - engine.player.attrs[0]) > 20 && Math.abs(ai.attrs[1] - engine.player.attrs[1]) > 20 || distance < 2 || distance > 6 || roll > ai.altSkills[action][0] || (score = 0 + (4 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 13: {
                                                if (distance > 3 || roll > ai.altSkills[action][0] || (score = 0 + (5 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 14: {
                                                if (distance > 4 || roll > ai.altSkills[action][0] || (score = 0 + (5 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 15: {
                                                if (Math.abs(ai.attrs[0] - engine.player.attrs[0]) > 20 && Math.abs(ai.attrs[1] - engine.player.attrs[1]) > 20 || distance < 2 || distance > 8 || roll > ai.altSkills[action][0] || (score = 0 + (4 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 16: {
                                                if (distance > 6 || roll > ai.altSkills[action][0] || (score = 0 + (5 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 17: {
                                                if (distance > 8 || roll > ai.altSkills[action][0] || (score = 0 + (3 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 18: {
                                                if (distance > 8 || roll > ai.altSkills[action][0] || (score = 0 + (4 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 19: {
                                                if (distance > 3 || roll > ai.altSkills[action][0] || (score = 0 + (4 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 20: {
                                                if (distance > 3 || roll > ai.altSkills[action][0] || (score = 0 + (3 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 21: {
                                                if (distance > 8 || roll > ai.altSkills[action][0] || (score = 0 + (3 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 22: {
                                                if (distance < 0 || roll > ai.altSkills[action][0] || (score = 0 + (5 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 23: {
                                                if (distance > 12 || roll > ai.altSkills[action][0] || (score = 0 + (3 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 24: {
                                                if (distance > 12 || roll > ai.altSkills[action][0] || (score = 0 + (4 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 25: {
                                                // Kinds 25 and 26 also need slowTimer or stunTimer
                                                // at 0; processQueue sets these to 200 and 100 when
                                                // such a step plays.
                                                if (distance > 20 || roll > ai.altSkills[action][0] || ai.slowTimer != 0 || (score = 0 + (5 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 26: {
                                                if (distance > 120 || ai.stunTimer != 0 || roll > ai.altSkills[action][0] || (score = 0 + (5 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 27: {
                                                if (distance > 12 || roll > ai.altSkills[action][0] || (score = 0 + (3 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 28: {
                                                if (distance > 12 || roll > ai.altSkills[action][0] || (score = 0 + (4 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 29: {
                                                if (distance > 12 || roll > ai.altSkills[action][0] || (score = 0 + (5 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 30: {
                                                if (distance > 12 || roll > ai.altSkills[action][0] || (score = 0 + (6 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 31: {
                                                if (Math.abs(ai.attrs[0] - engine.player.attrs[0]) > 20 && Math.abs(ai.attrs[1] - engine.player.attrs[1]) > 20 || distance > 6 || roll > ai.altSkills[action][0] || (score = 0 + (4 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            case 32: {
                                                if (distance > 4 || roll > ai.altSkills[action][0] || (score = 0 + (6 + ai.altSkills[action].length)) <= priorityMax) break;
                                                bestScore = action;
                                                priorityMax = score;
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                    }
                                }
                                // threshold is the highest second roll that still commits to the
                                // chosen skill. A threshold of 3 commits on rolls 0 to 3; any
                                // higher roll calls chooseFleeStep with pick 1 instead.
                                int threshold;
                                switch (mode) {
                                    // Mode 8 also clears state[40]. For units with state[25] 2, a
                                    // state[26] of 1 gives 5, a distance of 0 to 2 uses the
                                    // distance itself, and anything else gives 7.
                                    case 8: {
                                        threshold = 9;
                                        ai.state[40] = 0;
                                        if (ai.state[25] != 2) break;
                                        if (ai.state[26] == 1) {
                                            threshold = 5;
                                            break;
                                        }
                                        if (distance <= 2) {
                                            threshold = distance;
                                            break;
                                        }
                                        threshold = 7;
                                        break;
                                    }
                                    // In other modes, units with state[25] 2 use 9 when state[26]
                                    // is 1, 3 at distance 0 or 1, and 8 otherwise; all other units
                                    // use 9.
                                    default: {
                                        threshold = 9;
                                        if (ai.state[25] != 2) break;
                                        if (ai.state[26] == 1) {
                                            threshold = 9;
                                            break;
                                        }
                                        if (distance <= 1) {
                                            threshold = 3;
                                            break;
                                        }
                                        threshold = 8;
                                    }
                                }
                                // Both branches break out of the phase switch, so chooseFleeStep
                                // with pick 0 below runs only when no skill was eligible or
                                // state[40] was 1.
                                if (bestScore >= 0) {
                                    if (engine.nextRandom(10) <= threshold) {
                                        performAttack(ai, bestScore);
                                        break;
                                    }
                                    chooseFleeStep(ai, distance, 1);
                                    break;
                                }
                            }
                            chooseFleeStep(ai, distance, 0);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * -1 in state[27] and state[28] is the no-target value, also used by resetMonster and the
     * blocked cases.
     */
    private static void clearPath(Unit actor) {
        actor.moveQueue.removeAllElements();
        actor.state[27] = -1;
        actor.state[28] = -1;
    }

    /**
     * Sets a walk target in state[27] and state[28] for one combat move and marks the unit
     * walking. pick 0 allows the flanking moves through chooseMove, and pick 1 does not.
     */
    private void chooseFleeStep(Unit ai, int distance, int pick) {
        byte[] order = new byte[5];
        // Units with state[23] 4 never get a new target here; walkTo returns early for them too.
        if (ai.state[23] == 4) {
            return;
        }
        // Units with state[25] 2 keep their distance. With state[26] 2, a move is chosen only
        // while state[40] is 0. The retreat and flank moves set state[40] to 1, which blocks
        // further choices until blocking or mode 8 clears it.
        if (ai.state[25] == 2) {
            if (ai.state[26] == 2) {
                if (ai.state[40] == 0) {
                    if (distance <= 2 && engine.nextRandom(10) <= 8) {
                        ai.state[40] = 1;
                        // Step away from the player, opposite to the direction facing them
                        byte[] facing = new byte[5];
                        ai.computeDirection(facing, engine.player.attrs[0], engine.player.attrs[1]);
                        // away is the facing rotated by two: 0 becomes 2, 1 becomes 3, 2 becomes
                        // 0, and 3 becomes 1.
                        byte away = facing[0] % 4 + 2 > 3 ? (byte) (facing[0] % 4 - 2) : (byte) (facing[0] % 4 + 2);
                        // The retreat is one or two tiles along that direction, then clamped into
                        // the map, so a column of -2 becomes 0.
                        ai.state[27] = (byte) (ai.state[0] + AppContext.DIRECTIONS[away][0] * (engine.nextRandom(2) + 1));
                        ai.state[28] = (byte) (ai.state[1] + AppContext.DIRECTIONS[away][1] * (engine.nextRandom(2) + 1));
                        if (ai.state[27] < 0) {
                            ai.state[27] = 0;
                        } else if (ai.state[27] > engine.tiles[0].length - 1) {
                            ai.state[27] = (byte) (engine.tiles[0].length - 1);
                        }
                        if (ai.state[28] < 0) {
                            ai.state[28] = 0;
                        } else if (ai.state[28] > engine.tiles.length - 1) {
                            ai.state[28] = (byte) (engine.tiles.length - 1);
                        }
                        if (ai.state[10] != 1) {
                            ai.setAction(away, away, 1);
                        }
                    } else if (pick == 0 && engine.nextRandom(10) < 3) {
                        ai.state[40] = 1;
                        chooseMove(ai, 2, true);
                    } else if (distance >= 2 && engine.nextRandom(10) < 7) {
                        ai.state[27] = engine.player.state[0];
                        ai.state[28] = engine.player.state[1];
                        if (ai.state[10] != 1) {
                            ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                            ai.setAction(order[0], order[4], 1);
                            ai.state[7] = (byte) (order[4] + 4);
                        }
                    }
                }
            } else if (ai.moveQueue.size() == 0 && ai.state[40] == 0) {
                if (pick == 0 && engine.nextRandom(10) < 2) {
                    ai.state[40] = 1;
                    chooseMove(ai, 1, true);
                } else if (engine.nextRandom(10) < 7) {
                    ai.state[27] = engine.player.state[0];
                    ai.state[28] = engine.player.state[1];
                    if (ai.state[10] != 1) {
                        ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                        ai.setAction(order[0], order[4], 1);
                        ai.state[7] = (byte) (order[4] + 4);
                    }
                }
            }
        } else {
            // A unit with state[25] 3 switches to the state[25] 2 behaviour once state[3] falls
            // below a third of attrs[25], for example attrs[25] 90 and state[3] 29. This call
            // still chases.
            if (ai.state[25] == 3 && ai.state[3] < ai.attrs[25] / 3) {
                ai.state[25] = 2;
            }
            ai.state[27] = engine.player.state[0];
            ai.state[28] = engine.player.state[1];
            if (ai.state[10] != 1) {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[0], order[4], 1);
                ai.state[7] = (byte) (order[4] + 4);
            }
        }
        // Whatever target is in state[27] and state[28] is reduced to its larger axis, and
        // state[10] is forced to 1, so waitForMovesEnd sees the unit as busy.
        if (Math.abs(ai.state[27] - ai.state[0]) > Math.abs(ai.state[28] - ai.state[1])) {
            ai.state[28] = ai.state[1];
        } else {
            ai.state[27] = ai.state[0];
        }
        if (ai.state[10] != 1) {
            ai.state[10] = 1;
        }
    }

    /**
     * Picks a tile offset from the player, with one axis's sign forced by order[0], the facing
     * from the unit toward the player. That forced offset has magnitude range or range + 1 when it
     * had to be replaced.
     */
    private void chooseMove(Unit ai, int range, boolean cautious) {
        // dx and dy start as nextRandom(3) - 1, and are then both pushed the same way by
        // nextRandom(2) + 1, up or down together.
        byte dx = (byte) (engine.nextRandom(3) - 1);
        byte dy = (byte) (engine.nextRandom(3) - 1);
        if (engine.nextRandom(2) == 1) {
            dx = (byte) (dx + (engine.nextRandom(2) + 1));
            dy = (byte) (dy + (engine.nextRandom(2) + 1));
        } else {
            dx = (byte) (dx - (engine.nextRandom(2) + 1));
            dy = (byte) (dy - (engine.nextRandom(2) + 1));
        }
        byte[] order = new byte[5];
        ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
        // order[0] 0 forces dy negative, 1 forces dx negative, 2 forces dy positive, and any other
        // value forces dx positive. The value is replaced only when its sign was wrong.
        if (order[0] == 0) {
            if (dy >= 0) {
                dy = (byte) (-(engine.nextRandom(2) + range));
            }
        } else if (order[0] == 1) {
            if (dx >= 0) {
                dx = (byte) (-(engine.nextRandom(2) + range));
            }
        } else if (order[0] == 2) {
            if (dy <= 0) {
                dy = (byte) (engine.nextRandom(2) + range);
            }
        } else if (dx <= 0) {
            dx = (byte) (engine.nextRandom(2) + range);
        }
        // absY holds the column (player x plus dx) and absX the row (player y plus dy); both are
        // clamped to the map before becoming the target.
        byte absY = (byte) (dx + engine.player.state[0]);
        byte absX = (byte) (dy + engine.player.state[1]);
        if (absY < 0) {
            absY = 0;
        } else if (absY > engine.tiles[0].length - 1) {
            absY = (byte) (engine.tiles[0].length - 1);
        }
        if (absX < 0) {
            absX = 0;
        } else if (absX > engine.tiles.length - 1) {
            absX = (byte) (engine.tiles.length - 1);
        }
        ai.state[27] = absY;
        ai.state[28] = absX;
        if (ai.state[10] != 1) {
            ai.state[10] = 1;
        }
    }

    /**
     * Plays the first queued skill step {kind, cooldown}. It faces the player except for kind 0,
     * starts the action mapped from the kind, stores the cooldown in state[38] and removes the
     * entry. Kinds without a case just lose their entry.
     */
    private void processQueue(Unit ai) {
        if (ai.effects == null || ai.effects.size() <= 0) {
            return;
        }
        byte[] order = new byte[5];
        byte[] action = (byte[]) ai.effects.firstElement();
        // Kind-to-action map: 0 is idle; 1 maps to 3 and also clears state[12]. Further: 2→20,
        // 3→21, 9→22, 4→23, 5→24, 11→25, 12→26, 13→27, 19→28, 6→29, 7→30, 8→31, 10→32, 14 to 18→33
        // to 37, 20 to 24→39 to 43, 25→44, 26→0 and 27 to 32→46 to 51.
        switch (action[0]) {
            case 2: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 20);
                ai.state[38] = action[1];
                break;
            }
            case 3: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 21);
                ai.state[38] = action[1];
                break;
            }
            case 6: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 29);
                ai.state[38] = action[1];
                break;
            }
            case 1: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.state[12] = 0;
                ai.setAction(order[4], order[4], 3);
                ai.state[38] = action[1];
                break;
            }
            case 0: {
                ai.setAction(ai.state[9], ai.state[11], 0);
                ai.state[38] = action[1];
                break;
            }
            case 4: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 23);
                ai.state[38] = action[1];
                break;
            }
            case 5: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 24);
                ai.state[38] = action[1];
                break;
            }
            case 7: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 30);
                ai.state[38] = action[1];
                break;
            }
            case 8: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 31);
                ai.state[38] = action[1];
                break;
            }
            case 9: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 22);
                ai.state[38] = action[1];
                break;
            }
            case 10: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 32);
                ai.state[38] = action[1];
                break;
            }
            case 11: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 25);
                ai.state[38] = action[1];
                break;
            }
            case 12: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 26);
                ai.state[38] = action[1];
                break;
            }
            case 13: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 27);
                ai.state[38] = action[1];
                break;
            }
            case 14: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 33);
                ai.state[38] = action[1];
                break;
            }
            case 15: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 34);
                ai.state[38] = action[1];
                break;
            }
            case 16: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 35);
                ai.state[38] = action[1];
                break;
            }
            case 17: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 36);
                ai.state[38] = action[1];
                break;
            }
            case 18: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 37);
                ai.state[38] = action[1];
                break;
            }
            case 19: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 28);
                ai.state[38] = action[1];
                break;
            }
            case 20: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 39);
                ai.state[38] = action[1];
                break;
            }
            case 21: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 40);
                ai.state[38] = action[1];
                break;
            }
            case 22: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 41);
                ai.state[38] = action[1];
                break;
            }
            case 23: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 42);
                ai.state[38] = action[1];
                break;
            }
            case 24: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 43);
                ai.state[38] = action[1];
                break;
            }
            case 25: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                // slowTimer 200 keeps kind-25 skills out of selection until it returns to 0.
                ai.slowTimer = 200;
                ai.setAction(order[4], order[4], 44);
                ai.state[38] = action[1];
                break;
            }
            case 26: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                // stunTimer 100 likewise blocks kind 26, and this step only plays action 0.
                ai.stunTimer = 100;
                ai.setAction(order[4], order[4], 0);
                ai.state[38] = action[1];
                break;
            }
            case 27: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 46);
                ai.state[38] = action[1];
                break;
            }
            case 28: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 47);
                ai.state[38] = action[1];
                break;
            }
            case 29: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 48);
                ai.state[38] = action[1];
                break;
            }
            case 30: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 49);
                ai.state[38] = action[1];
                break;
            }
            case 31: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 50);
                ai.state[38] = action[1];
                break;
            }
            case 32: {
                ai.computeDirection(order, engine.player.attrs[0], engine.player.attrs[1]);
                ai.setAction(order[4], order[4], 51);
                ai.state[38] = action[1];
                break;
            }
        }
        ai.effects.removeElementAt(0);
    }

    /**
     * Returns a monster to roaming phase 0. It clears the cooldown, queued steps, path and target,
     * refills state[39] from state[24], clears state[40], and idles facing state[11].
     */
    private static void resetMonster(Unit actor) {
        actor.state[38] = 0;
        actor.effects.removeAllElements();
        actor.moveQueue.removeAllElements();
        actor.state[27] = -1;
        actor.state[28] = -1;
        // Phases 0 and 1 engage only when state[39] is at least 2, so this refill decides whether
        // the monster can engage again.
        actor.state[39] = actor.state[24];
        actor.state[40] = 0;
        actor.state[29] = 0;
        if (actor.state[23] != 3) {
            actor.state[21] = (byte) (actor.state[31] + 1);
            actor.state[22] = (byte) (actor.state[32] - 1);
        }
        actor.setAction(actor.state[11], actor.state[11], 0);
    }

    /**
     * Same arguments as updateMonster, passed straight through.
     */
    final void onEvent(Unit ai, int mode, int blocked, int type) {
        updateMonster(ai, mode, blocked, type);
    }

    /**
     * Counts in state[33] the consecutive calls where the tile equals the one saved in state[34]
     * and state[35]. On the tenth such call it resets the unit, whether it stood still or was
     * blocked.
     */
    final void trackStuck(Unit actor) {
        if (actor.state[34] == actor.state[0] && actor.state[35] == actor.state[1]) {
            actor.state[33] = (byte) (actor.state[33] + 1);
        } else {
            actor.state[33] = 0;
        }
        if (actor.state[33] >= 10) {
            ScriptRunner.resetMonster(actor);
            actor.state[40] = 0;
            actor.state[33] = 0;
        }
        actor.state[34] = actor.state[0];
        actor.state[35] = actor.state[1];
    }

    /**
     * Faces the pixel position of the target tile and starts action 1. state[7] is set to the
     * facing value plus 4.
     */
    private void walkTo(Unit actor, byte targetX, byte targetY) {
        if (actor.state[23] == 4) {
            return;
        }
        byte[] order = new byte[5];
        short[] coords = new short[2];
        engine.tileToPixel(targetX, targetY, coords);
        actor.computeDirection(order, coords[0], coords[1]);
        actor.setAction(order[0], order[4], 1);
        actor.state[7] = (byte) (order[4] + 4);
    }

    /** Finds a path for the mover to the given tile and starts walking along it. */
    private void followPath(Unit mover, byte toX, byte toY) {
        // Without a pathFinder nothing happens, not even an idle pose.
        if (engine.pathFinder != null) {
            // The player is blocked by the other units, everyone else by the player
            if (mover == engine.player) {
                for (int k = 0; k < engine.units.size(); k++) {
                    Unit other = (Unit) engine.units.elementAt(k);
                    if (other.frames != null) {
                        engine.pathFinder.setBlocked(other.state[0], other.state[1]);
                    }
                }
            } else {
                engine.pathFinder.setBlocked(engine.player.state[0], engine.player.state[1]);
            }
            // The path is copied element by element into a new moveQueue, so the finder's own path
            // vector can be emptied afterwards.
            engine.pathFinder.findPath(mover.state[0], mover.state[1], toX, toY, AppContext.DIRECTIONS);
            mover.moveQueue = new Vector<>();
            for (int k = 0; k < engine.pathFinder.path.size(); k++) {
                mover.moveQueue.addElement(engine.pathFinder.path.elementAt(k));
            }
            Pathfinder finder = engine.pathFinder;
            // open, closed and path are emptied and trimmed, so the shared finder starts its next
            // search with empty lists.
            finder.open.removeAllElements();
            finder.open.trimToSize();
            finder.closed.removeAllElements();
            finder.closed.trimToSize();
            finder.path.removeAllElements();
            finder.path.trimToSize();
            // Unblocks exactly the cells blocked before the search, read from the same unit
            // positions.
            if (mover == engine.player) {
                for (int k = 0; k < engine.units.size(); k++) {
                    Unit other = (Unit) engine.units.elementAt(k);
                    if (other.frames != null) {
                        engine.pathFinder.clearBlocked(other.state[0], other.state[1]);
                    }
                }
            } else {
                engine.pathFinder.clearBlocked(engine.player.state[0], engine.player.state[1]);
            }
            // Starts walking toward the first step, or idles facing state[11] when the path is
            // empty.
            if (mover.moveQueue.size() != 0) {
                walkTo(mover, ((byte[]) mover.moveQueue.firstElement())[0],
                        ((byte[]) mover.moveQueue.firstElement())[1]);
            } else {
                mover.setAction(mover.state[9], mover.state[11], 0);
            }
        }
    }

    /** Queues the steps of the chosen skill and starts the first one. */
    private void performAttack(Unit actor, int slot) {
        // A skill row is [chance, kind1, cooldown1, kind2, cooldown2, ...], and length / 2 pairs
        // are read from index 1. So row [7, 3, 10, 2, 5] queues {3,10} and {2,5}, and the
        // selection kind in row[1] is also the first step's kind.
        for (int step = 0; step < actor.altSkills[slot].length / 2; step++) {
            byte[] entry = new byte[2];
            entry[0] = actor.altSkills[slot][(step << 1) + 1];
            entry[1] = actor.altSkills[slot][(step << 1) + 1 + 1];
            actor.effects.addElement(entry);
        }
        // The first step plays at once. Each later step plays in phase 3 once the state[38]
        // cooldown it set has counted down.
        processQueue(actor);
    }

    /**
     * Only key is used. Java masks an int shift count to 0-31, so key 33 sets the same bit as key
     * 1.
     */
    private void setKeyFlag(int key, int value, int mode) {
        pendingKeys |= 1 << key;
    }

    /** Maps a script key index to the device key code. */
    private static int keyCode(int key) {
        // Indices 0-9 give the character codes of the digits 0 to 9, and 10 and 11 give those of *
        // and #. Indices 21-25 repeat the codes of 5, 2, 8, 4 and 6, and 13 and any unknown index
        // both give -1.
        switch (key) {
            case 0:
                return 48;
            case 1:
                return 49;
            case 2:
                return 50;
            case 3:
                return 51;
            case 4:
                return 52;
            case 5:
                return 53;
            case 6:
                return 54;
            case 7:
                return 55;
            case 8:
                return 56;
            case 9:
                return 57;
            case 10:
                return 42;
            case 11:
                return 35;
            case 12:
                return -5;
            case 13:
                return -1;
            case 14:
                return -2;
            case 15:
                return -3;
            case 16:
                return -4;
            case 17:
                return -8;
            case 18:
                return -9;
            case 19:
                return -6;
            case 20:
                return -7;
            case 21:
                return 53;
            case 22:
                return 50;
            case 23:
                return 56;
            case 24:
                return 52;
            case 25:
                return 54;
            default:
                return -1;
        }
    }

}

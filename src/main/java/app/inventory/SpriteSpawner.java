/*
 * Keeps a pool of skill-effect sprites ordered by values[1], turns a unit's loot table into drop
 * points beside it, and applies scripted commands to units, slots and the player. dropLoot fills
 * spawnPoints with five-short entries, and toggleMode collects them when the player ends a toggled
 * action near them. The sprites vector is not created here and must be assigned before
 * spawnProjectile or insertSorted runs. The static toggled flag is shared by every instance and
 * flips only when toggleMode passes all its checks.
 */
package app.inventory;

import java.util.Vector;

public final class SpriteSpawner {
    private TextUtil canvasRef;
    private AppContext world;
    protected Vector sprites;
    protected Vector spawnPoints = new Vector();
    protected byte[][] offsets;
    /**
     * Static, so the toggle state is shared by every SpriteSpawner instance.
     */
    static boolean toggled = false;

    public SpriteSpawner(final AppContext world) {
        // Tile offsets that dropLoot tries in order: the unit's own tile, then one step in +y, +x,
        // -y and -x.
        this.offsets = new byte[][]{new byte[2], {0, 1}, {1, 0}, {0, -1}, {-1, 0}};
        this.world = world;
        this.canvasRef = world.canvas;
    }

    /**
     * Looks for the first spawnLists[1] entry whose 6-bit type field (bits 4 to 9 of unitFlags)
     * equals effectType and falls back to entry 0 when none matches. For example, flags 0x2A5 give
     * (0x2A5 >> 4) & 0x3F = 42. A finished effect is recycled before any new SkillEffect is made.
     */
    protected final void spawnProjectile(final int x, final int y, final int dir, final int effectType, final int skillIndex,
            final Unit owner) {
        boolean noninstance = true;
        int typeIndex = 0;
        for (int n = 0; n < this.world.spawnLists[1].length; ++n) {
            final short id = this.world.spawnLists[1][n];
            if ((this.canvasRef.unitFlags[id] >> 4 & 0x3F) == effectType) {
                typeIndex = n;
                break;
            }
        }
        // reuse a finished effect if one is available
        for (int n = 0; n < this.sprites.size(); ++n) {
            final SkillEffect sprite;
            // A finished effect has attrs[3] < 0. It is removed before it is restarted, so
            // insertSorted can place it where its new values[1] belongs.
            if ((sprite = (SkillEffect) this.sprites.elementAt(n)).attrs[3] < 0) {
                this.sprites.removeElementAt(n);
                noninstance = false;
                final short id2 = this.world.spawnLists[1][typeIndex];
                sprite.start(x, y, this.canvasRef.unitSprites[id2], this.canvasRef.unitFlags[id2], effectType,
                        dir, skillIndex, owner, n);
                this.insertSorted(sprite, true);
                break;
            }
        }
        // No finished effect was found, so a new one is created and given index size + 1.
        if (noninstance) {
            final SkillEffect sprite2 = new SkillEffect(this.world);
            final short id3 = this.world.spawnLists[1][typeIndex];
            sprite2.start(x, y, this.canvasRef.unitSprites[id3], this.canvasRef.unitFlags[id3], effectType,
                    dir, skillIndex, owner, this.sprites.size() + 1);
            this.insertSorted(sprite2, true);
        }
    }

    /**
     * Proceeds when the mode returned by world.setMode(2, 0, false) is not one of the listed
     * values, or whenever toggled is already set, so an active toggle can always be ended. The
     * unit passed in must be in state 0, 1, 11 or 12, and world.player must not be in state 6 or
     * 9. Every later step acts on world.player, not on the argument.
     */
    public final void toggleMode(final byte id, final Unit player) {
        final int mode;
        if (((mode = this.world.setMode(2, 0, false)) != 8 && mode != 16 && mode != 20 && mode != 24 && mode != 34
                && mode != 39 && mode != 45 && mode != 50 && mode != 54 && mode != 55 && mode != 56 && mode != 57
                && mode != 58 && mode != 59 && mode != 60 && mode != 62 && mode != 63) || SpriteSpawner.toggled) {
            if (player.state[10] != 0 && player.state[10] != 1 && player.state[10] != 11 && player.state[10] != 12) {
                return;
            }
            if (this.world.player.state[10] == 6 || this.world.player.state[10] == 9) {
                return;
            }
            this.world.player.state[6] = 0;
            // Ending the toggle computes the tile one step ahead. If another unit stands there,
            // the method returns and toggled stays set.
            if (SpriteSpawner.toggled) {
                final short tileY;
                final short[] tile = this.world.stepPosition(this.world.player.attrs[0], this.world.player.attrs[1],
                        this.world.player.state[22], this.world.player.state[9]);
                final short tileX = tile[0];
                tileY = tile[1];
                // busy is raised only around the occupancy lookup and is lowered on both exits.
                this.world.busy = true;
                if (this.world.findUnitAt(tileX, tileY, this.world.player, true, null, 3) != null) {
                    this.world.busy = false;
                    return;
                }
                this.world.busy = false;
                this.world.player.state[22] = this.world.player.state[32];
                this.world.player.setAction(id, id, 0);
                // Each drop point is tested with a box that reaches 7 pixels each way from its
                // stored pixel position. When the player overlaps the box and grantReward accepts
                // the entry, the entry is removed and k steps back, so the entry shifted into slot
                // k is not skipped.
                for (int k = 0; k < this.spawnPoints.size(); ++k) {
                    final short[] point = (short[]) this.spawnPoints.elementAt(k);
                    final short[] area = new short[] { (short) (point[1] - 7),
                            (short) (point[2] - 7), (short) (point[1] + 7), (short) (point[2] + 7) };
                    if (this.world.player.overlapsRect(area)
                            && this.world.player.grantReward(point[0], point[3], point[4], true)) {
                        this.spawnPoints.removeElementAt(k--);
                    }
                }
            } else {
                // Starting the toggle only sets action 12. Only the ending path checks occupancy
                // and collects drops.
                this.world.player.setAction(id, id, 12);
            }
            // Reached only after every guard passes, so an ending that is blocked leaves the
            // toggle active.
            SpriteSpawner.toggled = !SpriteSpawner.toggled;
        }
    }

    /**
     * Refreshes the player's map id, then returns false without acting unless the unit is in state
     * 0, 1, 4 or 7. Otherwise it maps the command code in script[3] to a unit action: codes 14 and
     * 19 share action 6, codes 15 to 18 map to 65 to 68, and codes 20 to 26 map to 69 to 75. Codes
     * with no case do nothing but still return true.
     */
    public final boolean applyCommand(final Unit unit, final byte[] script, final byte id) {
        this.world.player.readMapId();
        if (unit.state[10] != 0 && unit.state[10] != 1 && unit.state[10] != 4 && unit.state[10] != 7) {
            return false;
        }
        switch (script[3]) {
            case 14:
            case 19: {
                unit.setAction(id, id, 6);
                break;
            }
            case 9: {
                unit.setAction(id, id, 60);
                break;
            }
            case 10: {
                unit.setAction(id, id, 61);
                break;
            }
            case 11: {
                unit.setAction(id, id, 62);
                break;
            }
            case 15: {
                unit.setAction(id, id, 65);
                break;
            }
            case 16: {
                unit.setAction(id, id, 66);
                break;
            }
            case 17: {
                unit.setAction(id, id, 67);
                break;
            }
            case 18: {
                unit.setAction(id, id, 68);
                break;
            }
            case 20: {
                unit.setAction(id, id, 69);
                break;
            }
            case 21: {
                unit.setAction(id, id, 70);
                break;
            }
            case 22: {
                unit.setAction(id, id, 71);
                break;
            }
            case 23: {
                unit.setAction(id, id, 72);
                break;
            }
            case 24: {
                unit.setAction(id, id, 73);
                break;
            }
            case 25: {
                unit.setAction(id, id, 74);
                break;
            }
            case 26: {
                unit.setAction(id, id, 75);
                break;
            }
            // Code 13 clears state[22] and state[6] and sets state[42] to 5 before action 63. Code
            // 12 does the same with state[42] set to 4, also clears state[21], and uses action 64.
            case 13: {
                unit.state[22] = 0;
                unit.state[42] = 5;
                unit.state[6] = 0;
                unit.setAction(id, id, 63);
                break;
            }
            case 12: {
                unit.state[21] = 0;
                unit.state[22] = 0;
                unit.state[42] = 4;
                unit.state[6] = 0;
                unit.setAction(id, id, 64);
                break;
            }
        }
        return true;
    }

    // keeps the sprite list ordered by values[1]
    private boolean insertSorted(final SkillEffect sprite, final boolean cacheFlag) {
        // Finished sprites (attrs[3] < 0) are rejected with false and never enter the list.
        if (sprite.attrs[3] < 0) {
            return false;
        }
        if (this.sprites.size() == 0) {
            this.sprites.addElement(sprite);
        } else {
            final int first = 0;
            final int last = this.sprites.size() - 1;
            int mid = (first + last) / 2;
            final short key = sprite.values[1];
            final SkillEffect firstSprite = (SkillEffect) this.sprites.elementAt(0);
            final short[] firstValues = firstSprite.values;
            final short keyIndex = 1;
            // A key at or below the head goes to the front, and a key at or above the tail is
            // appended. The search therefore runs only when head < key < tail.
            if (key <= firstValues[keyIndex]) {
                this.sprites.insertElementAt(sprite, 0);
            } else {
                final SkillEffect lastSprite = (SkillEffect) this.sprites.elementAt(last);
                final short[] lastValues = lastSprite.values;
                final short lastKeyIndex = 1;
                if (key < lastValues[lastKeyIndex]) {
                    int low = first;
                    int high = last;
                    // Keeps values[low] < key < values[high] until the two indexes are adjacent,
                    // or stops at an equal key, then inserts after low. Example with keys 2, 5, 9
                    // and key 6: low 0, high 2, mid 1; 6 > 5 sets low to 1; the gap is now 1, so 6
                    // goes in at index 2, giving 2, 5, 6, 9.
                    while (high - low > 1) {
                        final short midKey = ((SkillEffect) this.sprites.elementAt(mid)).values[1];
                        if (key == midKey) {
                            low = mid;
                            break;
                        }
                        if (key > midKey) {
                            low = mid;
                        } else {
                            high = mid;
                        }
                        mid = (low + high) / 2;
                    }
                    this.sprites.insertElementAt(sprite, low + 1);
                } else {
                    this.sprites.insertElementAt(sprite, last + 1);
                }
            }
        }
        return true;
    }

    /**
     * Classifies a skill code: 1 for the nine listed codes and 0 for any other.
     */
    static byte getSkillKind(final byte b) {
        switch (b) {
            case 5:
            case 6:
            case 7:
            case 14:
            case 16:
            case 17:
            case 23:
            case 24:
            case 25: {
                return 1;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Walks the unit's six loot slots n and places at most five drops. Slot n reads its kind from
     * state[n + 49], its chance from state[n + 14], its item or amount from attrs[n + 15] and its
     * count limit from state[n + 55]. Each drop is a short[5] holding the item or amount, pixel x,
     * pixel y, drop kind and count, and it is appended to spawnPoints.
     */
    final void dropLoot(final Unit unit) {
        final short[] value = new short[2];
        byte b = 0;
        // b indexes offsets and advances only when a drop is placed. A tile that fails the checks
        // is therefore tried again by the next slot, and the loop stops after five drops even if
        // slots remain.
        for (int n = 0; n < 6 && b < 5; ++n) {
            // Rolled once per slot, before the tile checks, and compared against that slot's
            // chance.
            final int nextInt = this.world.random(100);
            final int tileX = unit.state[0] + this.offsets[b][0];
            final int tileY = unit.state[1] + this.offsets[b][1];
            // The bounds use tiles[0].length as the width and tiles.length as the height, so tiles
            // is indexed [y][x].
            if (tileX >= 0 && tileX < this.world.tiles[0].length && tileY >= 0 && tileY < this.world.tiles.length) {
                // The terrain field is doubled, so terrain >= 2 means a nonzero field and
                // table[terrain - 1] is its entry. The drop needs the low four bits of that entry
                // to be zero. Object ids are 1-based indexes into spawnLists[0].
                final int terrain = (this.world.tiles[tileY][tileX] >> this.world.shifts[1] & this.world.masks[0]) << 1;
                final int objectId = this.world.tiles[tileY][tileX] >> this.world.shifts[2] & this.world.masks[1];

                // skip tiles holding an object of type 10 and tiles whose terrain is not free
                if ((objectId <= 0
                        || (this.canvasRef.unitFlags[this.world.spawnLists[0][objectId - 1]] >> 4 & 0x3F) != 10)
                        && terrain >= 2 && (this.world.table[terrain - 1] & 0xF) == 0x0) {
                    byte b2 = 1;
                    final short[] array = new short[5];
                    // Here continue moves to the next slot without advancing b or adding a point.
                    // Kind codes with no case, other than 9, fall through and place a drop with
                    // the item fields at zero and a count of 1.
                    switch (unit.state[n + 48 + 1]) {
                        case 0: {
                            if (nextInt < unit.state[n + 13 + 1] && unit.attrs[n + 14 + 1] > 0) {
                                array[3] = 4;
                                // The amount is the base scaled by random(31) - 15 percent. For
                                // example, base 200 with random(31) returning 20 gives 200 + 200 *
                                // 5 / 100 = 210.
                                array[0] = (short) (unit.attrs[n + 14 + 1] + unit.attrs[n + 14 + 1]
                                        * (this.world.random(31) - 15) / 100);
                                break;
                            }
                            continue;
                        }
                        case 1: {
                            if (nextInt < unit.state[n + 13 + 1] && unit.attrs[n + 14 + 1] >= 0) {
                                // Item ids below slotBaseB drop as kind 0 with a count of 1. Ids
                                // from slotBaseB up to slotBaseB + slotBaseD drop as kind 6 with a
                                // random count, and larger ids drop nothing.
                                if (unit.attrs[n + 14 + 1] < this.world.player.slotBaseB) {
                                    array[3] = 0;
                                } else {
                                    if (unit.attrs[n + 14 + 1] >= this.world.player.slotBaseB
                                            + this.world.player.slotBaseD) {
                                        continue;
                                    }
                                    array[3] = 6;
                                    b2 = (byte) (this.world.random(unit.state[n + 54 + 1]) + 1);
                                }
                                array[0] = unit.attrs[n + 14 + 1];
                                break;
                            }
                            continue;
                        }
                        case 2: {
                            if (nextInt < unit.state[n + 13 + 1] && unit.attrs[n + 14 + 1] >= 0) {
                                array[3] = 5;
                                b2 = (byte) (this.world.random(unit.state[n + 54 + 1]) + 1);
                                array[0] = unit.attrs[n + 14 + 1];
                                break;
                            }
                            continue;
                        }
                        case 9: {
                            continue;
                        }
                        default: {
                            break;
                        }
                    }
                    ++b;
                    // value is reused for every drop, so its two entries are copied into the entry
                    // right after tileToPixel fills them.
                    this.world.tileToPixel(tileX, tileY, value);
                    array[1] = value[0];
                    array[2] = value[1];
                    array[4] = b2;
                    this.spawnPoints.addElement(array);
                }
            }
        }
    }

    /**
     * Updates bagCount for an inventory change that the caller applies separately; the inventory
     * is not modified here. Kinds above 7 count a slot only when it goes from empty (count <= 0)
     * to filled, or when delta brings it to zero or below. Kinds 7 and under move bagCount by one
     * per call, and the move is downward for any delta that is not positive.
     */
    final boolean adjustCounter(final int slot, final int kind, final int delta, final boolean force) {
        if (kind > 7) {
            if (delta > 0) {
                if (this.world.player.inventory[slot][2] <= 0) {
                    ++this.world.player.bagCount;
                }
            } else if (delta < 0 && this.world.player.inventory[slot][2] + delta <= 0) {
                --this.world.player.bagCount;
            }
        } else if (delta > 0) {
            ++this.world.player.bagCount;
        } else {
            --this.world.player.bagCount;
        }
        // Unless force is set, going over limit clamps bagCount back to limit and returns false.
        // Example: limit 20, bagCount 20, kind 3, delta 1 gives 21, which is reset to 20 and
        // reported as false.
        if (this.world.player.bagCount > this.world.player.limit && !force) {
            this.world.player.bagCount = this.world.player.limit;
            return false;
        }
        return true;
    }

    /**
     * Resolves subject to a unit. When subject > 1 it is the first actor with frames whose
     * state[13] equals subject; subject 1 gives world.player, and anything else gives null.
     * Commands 2 and 3 use that unit, so one must exist for them. Command 0 always moves
     * world.player, and command 1 uses subject as an index into spawnLists[1].
     */
    final void handleEvent(final int subject, final int command, final byte first, final byte second) {
        Unit player = null;
        if (subject > 1) {
            for (int i = 0; i < this.world.actors.size(); ++i) {
                if (((Unit) this.world.actors.elementAt(i)).frames != null
                        && ((Unit) this.world.actors.elementAt(i)).state[13] == subject) {
                    player = (Unit) this.world.actors.elementAt(i);
                    break;
                }
            }
        } else if (subject == 1) {
            player = this.world.player;
        }
        switch (command) {
            case 3: {
                player.applyTemplate(first, second, false);
                player.setAction(0, 0, 0);
                break;
            }
            case 1: {
                final Unit obj = new Unit(this.world);
                final short id = this.world.spawnLists[1][subject];
                final int flags = this.canvasRef.unitFlags[id];
                final short[][] data;
                // Types with no sprite data, and types whose 6-bit type field is 0x32, get their
                // storage initialized with false.
                if ((data = this.canvasRef.unitSprites[id]) == null || (flags >> 4 & 0x3F) == 0x32) {
                    obj.initStorage(false);
                } else {
                    obj.initStorage(true);
                }
                obj.setup(0, 0, data, flags, 0, id);
                this.world.actors.addElement(obj);
                // Tags the new unit so later handleEvent and updateCommand calls can find it:
                // second goes to state[8] and first to state[13].
                obj.state[8] = second;
                obj.state[13] = first;
                break;
            }
            case 0: {
                this.world.player.state[0] = first;
                this.world.player.state[1] = second;
                this.world.tileToPixel(first, second, this.world.player.attrs);
                break;
            }
            case 2: {
                // Sets both the current tile (state[0], state[1]) and state[2], state[3] to the
                // target tile, then writes the matching pixel position into attrs.
                player.state[0] = player.state[2] = first;
                player.state[1] = player.state[3] = second;
                this.world.tileToPixel(first, second, player.attrs);
                break;
            }
        }
    }

    /**
     * Applies one scripted change chosen by command: effect frames, slot state, a slot counter, or
     * the overlay frame drawn on units. Units are matched by their state[8] tag and must have
     * frames.
     */
    final void updateCommand(final Unit unit, final int command, final int target, final int value, final int extra) {
        switch (command) {
            case 7: {
                // effectFrames stores value + 1. Target 1 means world.player; any other target
                // updates only the first tagged actor.
                if (target == 1) {
                    this.world.player.effectFrames = (byte) (value + 1);
                    break;
                }
                for (int i = 0; i < this.world.actors.size(); ++i) {
                    final Unit unit2;
                    if ((unit2 = (Unit) this.world.actors.elementAt(i)).frames != null && unit2.state[8] == target) {
                        unit2.effectFrames = (byte) (value + 1);
                        break;
                    }
                }
                break;
            }
            case 6: {
                // slots[target][0] holds the slot state that commands 3 and 5 check for 1 or 2.
                if (value == 1) {
                    this.world.slots[target][0] = 1;
                    break;
                }
                this.world.slots[target][0] = (byte) value;
                break;
            }
            case 3: {
                if (this.world.slots[target][0] == 1 || this.world.slots[target][0] == 2) {
                    // Counter changes apply only to slots in state 1 or 2, and markDirty records
                    // the slot after each change.
                    this.world.slots[target][4] += value;
                    this.world.markDirty(target);
                    break;
                }
                break;
            }
            case 5: {
                if (this.world.slots[target][0] == 1 || this.world.slots[target][0] == 2) {
                    // Overlays come from the sprite data of the first spawnLists[1] type whose
                    // type field is 0x35, with entry 0 as the fallback.
                    int typeIndex = 0;
                    for (int j = 0; j < this.world.spawnLists[1].length; ++j) {
                        final short id;
                        if (((this.world.canvas.unitFlags[id = this.world.spawnLists[1][j]] >> 4 & 0x3F) == 0x35)) {
                            typeIndex = j;
                            break;
                        }
                    }
                    // When slots[target][1] is 1 or 3, the overlay is frame 4 if the player meets
                    // the requirement built from extra, value and slots[target][3], and frame 3
                    // otherwise. Other modes use slot state + 2, so state 1 gives frame 3 and
                    // state 2 gives frame 4. Every path breaks, so command 5 never falls into
                    // command 0.
                    if (this.world.slots[target][1] == 1 || this.world.slots[target][1] == 3) {
                        if (this.world.player.meetsRequirement(extra, value, this.world.slots[target][3])) {
                            unit.overlay = this.world.canvas.unitSprites[this.world.spawnLists[1][typeIndex]][4];
                            break;
                        }
                        unit.overlay = this.world.canvas.unitSprites[this.world.spawnLists[1][typeIndex]][3];
                        break;
                    } else {
                        unit.overlay = this.world.canvas.unitSprites[this.world.spawnLists[1][typeIndex]][this.world.slots[target][0]
                                + 2];
                        break;
                    }
                } else {
                    break;
                }
            }
            case 0: {
                // Unlike command 7, this updates every matching actor. A value below 5 selects
                // that overlay frame, and any other value removes the overlay.
                for (int k = 0; k < this.world.actors.size(); ++k) {
                    final Unit unit3;
                    if ((unit3 = (Unit) this.world.actors.elementAt(k)).frames != null
                            && unit3.state[8] == target) {
                        if (value < 5) {
                            int typeIndex = 0;
                            for (int l = 0; l < this.world.spawnLists[1].length; ++l) {
                                final short id;
                                if (((this.world.canvas.unitFlags[id = this.world.spawnLists[1][l]] >> 4 & 0x3F) == 0x35)) {
                                    typeIndex = l;
                                    break;
                                }
                            }
                            unit3.overlay = this.world.canvas.unitSprites[this.world.spawnLists[1][typeIndex]][value];
                        } else {
                            unit3.overlay = null;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds a unit of the first spawnLists[1] type whose type field equals type, falling back to
     * entry 0 when none matches. The unit is placed at posX, posY and tagged with tag in state[8]
     * and subject in state[13]. setAction reads state[11] only after applyTemplate has run, and
     * the low two bits of dirtyFlags are set at the end.
     */
    final void createUnit(final int type, final int tag, final int subject, final int posX, final int posY,
            final int template) {
        final Unit unit = new Unit(this.world);
        int typeIndex = 0;
        for (int i = 0; i < this.world.spawnLists[1].length; ++i) {
            final short candidate;
            if (((this.world.canvas.unitFlags[candidate = this.world.spawnLists[1][i]] >> 4 & 0x3F) == type)) {
                typeIndex = i;
                break;
            }
        }
        final short id = this.world.spawnLists[1][typeIndex];
        final int flags = this.canvasRef.unitFlags[id];
        final short[][] data;
        if ((data = this.canvasRef.unitSprites[id]) == null) {
            unit.initStorage(false);
        } else {
            unit.initStorage(true);
        }
        unit.setup(posX, posY, data, flags, 0, id);
        this.world.actors.addElement(unit);
        unit.state[8] = (byte) tag;
        unit.state[13] = (byte) subject;
        unit.applyTemplate(1, template, false);
        unit.setAction(unit.state[11], unit.state[11], 0);
        this.world.dirtyFlags |= 3;
    }
}

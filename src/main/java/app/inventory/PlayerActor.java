/*
 * Runs the player's own unit: its experience and levels, gold, stacked consumables, other items,
 * the six skill slots, key input each frame, movement, revival after defeat, and the on-screen
 * status display. grantReward is the single path for gold, stack and item gains or losses; it
 * feeds the message queue that drawHud shows and the collect quests. The shared inventory rows are
 * addressed through the slotBase offsets, so grantReward, recoverHealth, meetsRequirement and the
 * pouch totals in drawHud must agree on them. onFrame turns a key code into a turn, a step, an
 * attack or a skill use; using a skill arms a per-slot charge that drawHud renders as a cooldown
 * arc.
 */
package app.inventory;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayerActor extends Unit {
	/**
	 * The context's game object; it supplies the text tables, the sprite sheet, flags, cells and
	 * screen refreshes.
	 */
	private TextUtil world2;
	/**
	 * Created only while a flight purchase runs in onFrame; it runs in place and is cleared
	 * straight after.
	 */
	private SaveSlotScreen flight;
	/**
	 * One countdown per skill slot, set when that slot's skill is used; when a slot's value is
	 * zero, onFrame makes its skill ready again.
	 */
	protected int[] charges;
	/**
	 * Skill id held by each of the six slots, or -1 for an empty slot; the values index rows of
	 * skills.
	 */
	protected byte[] selectedItems;
	/**
	 * Read by the fire key while the attack animation nears its end, to step the combo counter in
	 * state[12].
	 */
	protected boolean pendingTurn;
	/**
	 * Entries of ten shorts {id, kind, 1, table field, then zeros}, added and removed by
	 * grantReward for kinds other than 4, 5 and 6.
	 */
	protected Vector items;
	protected short[][] equipment;
	/**
	 * Rows of {row index, 0, count up to 99, type field}; kind 5 and kind 6 stacks share this
	 * table through different offsets.
	 */
	protected short[][] inventory;
	protected short[][] typeTenItems;
	protected short typeTenCount;
	protected short[][] typeElevenItems;
	protected short typeElevenCount;
	protected short[][] typeTwelveItems;
	protected short typeTwelveCount;
	/**
	 * Kind 5 ids map to row id + 52. Kind 6 ids map to row id - slotBaseB, so id 139 uses row 0
	 * and id 143 uses row 4.
	 */
	protected short slotBaseD;
	protected short slotBaseB;
	protected short slotBaseC;
	protected short slotBaseA;
	protected short limit;
	protected short bagCount;
	protected short[][] catalog;
	/**
	 * {experience so far, experience needed for the next level}.
	 */
	protected int[] expBar;
	/**
	 * Alternates a String and an int[]{y, colour}, so pair k sits at indices 2k and 2k+1.
	 */
	protected Vector messages;
	protected int gold;
	protected short skillPoints;
	/**
	 * While forceTimer is positive, drawHud draws a bar of width 50 * durations[1] / durations[0].
	 */
	protected int[] durations;
	protected String label;
	/**
	 * Counted down once per onFrame call; reaching zero clears the boss-info flag, and drawHud
	 * shows the timed label only while it is positive.
	 */
	protected byte forceTimer;
	protected byte selectedId;
	protected byte subMode;
	protected byte currentChapter;
	protected short nextEvent;
	protected short[] flightParams;
	protected boolean flightActive;
	protected boolean hidden;
	protected short badgeCount;
	protected byte pendingSlot;
	/**
	 * The value 10 makes key 48 show the "flight story not unlocked" dialog instead of starting
	 * flight.
	 */
	protected short flightStage;
	protected boolean showHint;
	protected short holdTicks;
	protected boolean tutorialDone;
	protected short tutorialFrame;
	protected boolean shopOpen;
	protected short shopRow;
	protected boolean alerted;
	protected short alertTicks;
	protected boolean wasTriggered;
	protected short triggerTicks;
	protected boolean frozen;
	protected short slowTicks;
	/**
	 * Passed as the count when grantRandomMaterial grants its pick.
	 */
	protected byte dayPart;
	/**
	 * The tens digit selects the material group; a units digit of 0 accepts the whole group,
	 * otherwise the units digit must match.
	 */
	protected short selectedType;
	protected byte modeFlag;
	protected boolean tutorialShown;
	/**
	 * Rows whose first byte is the id that selectChapter matches and whose last byte it sets to 1.
	 */
	protected byte[][] tiers;
	Unit linkedUnit;
	// the free attribute points (five a level) and the points put into strength, agility, vitality, spirit
	protected int statPoints;
	protected short[] allocated = new short[4];
	protected byte flashTimer;
	// the names the menu screens give the bag and the stacks
	protected Vector bagItems, cachedItems;
	protected short[][] stackItems, equipped;

	public PlayerActor(AppContext ctx) {
		super(ctx);
		this.charges = new int[6];
		// One Vector serves under three names, so an add or remove through any of them shows in
		// all.
		this.items = this.bagItems = this.cachedItems = new Vector();
		// equipment and equipped, and on the next line inventory and stackItems, each name one
		// array object.
		this.equipment = this.equipped = new short[6][10];
		this.inventory = this.stackItems = new short[150][4];
		this.slotBaseD = 52;
		this.slotBaseB = 139;
		this.slotBaseC = 147;
		this.slotBaseA = 174;
		this.bagCount = 0;
		this.catalog = new short[77][4];
		this.expBar = new int[2];
		// The first level-up needs 100 experience.
		this.expBar[1] = 100;
		this.messages = new Vector();
		this.gold = 0;
		this.skillPoints = 0;
		this.durations = new int[5];
		this.forceTimer = 0;
		this.selectedId = -1;
		this.subMode = 0;
		this.currentChapter = 0;
		this.nextEvent = 0;
		this.flightParams = new short[4];
		this.flightActive = false;
		this.hidden = false;
		this.badgeCount = 0;
		this.pendingSlot = 0;
		this.flightStage = 10;
		this.showHint = false;
		this.holdTicks = 0;
		this.tutorialDone = false;
		this.tutorialFrame = 0;
		this.shopOpen = false;
		this.shopRow = 0;
		this.alerted = false;
		this.alertTicks = 0;
		this.wasTriggered = false;
		this.triggerTicks = 0;
		this.frozen = false;
		this.slowTicks = 0;
		this.modeFlag = 0;
		this.tutorialShown = false;
		this.tiers = new byte[2][];
		this.tiers[0] = new byte[]{1, 5, 28, 2};
		// The last byte is left 0 by the allocation, so the second row starts unselected.
		byte[] array = new byte[4];
		array[0] = 12;
		array[1] = 18;
		array[2] = 13;
		this.tiers[1] = array;
		this.world2 = ctx.game;
		this.limit = 32000;
		this.initStorage(true);
	}

	/**
	 * With raw false, exp is multiplied by flags[1] + 1, and perk 6, when active, adds 2 * exp *
	 * perks[6][0] / 100. For exp 50, flags[1] 1 and perk value 10, the gain is 100 + 10 = 110.
	 */
	final void addExperience(int exp, boolean raw) {
		if (!raw) {
			this.expBar[0] += exp * (this.world2.flags[1] + 1) +
					(this.world.perks[6][1] == 1 ? (exp << 1) * this.world.perks[6][0] / 100 : 0);
		} else {
			this.expBar[0] += exp;
		}

		// A single gain may cover several levels
		while (this.expBar[0] >= this.expBar[1]) {
			// Level cap is 255
			if (this.attrs[25] < 255) {
				// The surplus carries over, so a large gain can pass several thresholds.
				this.expBar[0] -= this.expBar[1];
				// The threshold grows by level squared plus 100, using attrs[25] before
				// applyTemplate runs. At level 1 the need goes from 100 to 201.
				this.expBar[1] += this.attrs[25] * this.attrs[25] + 100;

				this.applyTemplate(this.attrs[25] + 1, 1, true);

				this.state[47] = 18;
				// The skill point goes to world.player, not necessarily to this instance.
				PlayerActor player = this.world.player;
				player.skillPoints++; // a skill point a level
				this.addMessage(this.world.texts[99] + this.attrs[25] + this.world.texts[100]);
			} else {
				// At the cap, experience is cleared, which also ends the loop because the
				// threshold stays above zero.
				this.expBar[0] = 0;
			}
		}
	}

	/**
	 * Resets the player to a fresh level-one state with the starting items.
	 */
	final void reset() {
		int i;
		// Sets column 1 of every skill row to zero, and on the next loop every timer, before the
		// level-1 template is applied.
		for (i = 0; i < this.world.player.skills.length; ++i) {
			this.world.player.skills[i][1] = 0;
		}

		for (i = 0; i < this.timers.length; ++i) {
			this.timers[i] = 0;
		}
		this.attrs[12] = 0;
		this.attrs[21] = 0;
		this.selectedItems = new byte[6];
		this.durations = new int[5];
		this.state[13] = 1;
		this.applyTemplate(1, 0, false);
		this.bagCount = 0;
		// Slot 0 starts with skill 0 and slots 1 to 5 start empty.
		this.selectedItems[0] = 0;
		this.selectedItems[1] = -1;
		this.selectedItems[2] = -1;
		this.selectedItems[3] = -1;
		this.selectedItems[4] = -1;
		this.selectedItems[5] = -1;
		this.currentChapter = 0;
		this.expBar[0] = 0;
		this.expBar[1] = 100;
		this.world2.setCell(9, 9);
		this.world2.setCell(63, 63);
		this.world2.setCell(39, 39);

		// Adds ten each of kind 6 ids 139 and 143, rows 0 and 4, without messages; these are the
		// first rows of the two pouches drawHud totals.
		this.grantReward(139, 6, 10, false);
		this.grantReward(143, 6, 10, false);
	}

	/**
	 * Unlike reset, leaves skill rows and timers untouched and applies template 99 instead of
	 * template 1.
	 */
	final void becomeLegendHero() {
		this.selectedItems = new byte[6];
		this.durations = new int[5];
		this.state[13] = 1;
		this.applyTemplate(99, 65, false);
		this.attrs[12] = 0;
		this.bagCount = 0;
		// Fixed skill loadout
		this.selectedItems[0] = 4;
		this.selectedItems[1] = 13;
		this.selectedItems[2] = 22;
		this.selectedItems[3] = 3;
		this.selectedItems[4] = 11;
		this.selectedItems[5] = 21;
		this.currentChapter = 0;
		this.expBar[0] = 0;
		// A threshold this large keeps the loop in addExperience from levelling again for any
		// normal gain.
		this.expBar[1] = 10000000;
		this.world2.setCell(9, 38);
		this.world2.setCell(63, 83);
		this.world2.setCell(39, 59);
	}

	/**
	 * The first row whose id matches wins; an unknown id leaves currentChapter and all rows
	 * unchanged.
	 */
	final void selectChapter(int id) {
		for (int i = 0; i < this.tiers.length; ++i) {
			if (id == this.tiers[i][0]) {
				this.tiers[i][3] = 1;
				this.currentChapter = (byte) i;
				return;
			}
		}
	}

	final void onDefeat() {
		// Input stays locked unless the payment succeeds, so a failed payment leaves the game
		// stopped with gameFailed set.
		this.world.inputLocked = true;
		this.world2.redraw = true;
		// The third argument is -1 only when payMode is 2 and payOffset is 0; otherwise it is 4.
		if (this.world.consumeResource(4, this.world.payBase + this.world.payOffset,
				this.world.payMode == 2 && this.world.payOffset == 0 ? -1 : 4)) {
			this.world2.redraw = false;
			this.setAction(this.state[9], this.state[11], 0);
			this.world.inputLocked = false;
			this.world.player.invulnerableTime = 100;
			this.popups.removeAllElements();

			// Clears timers 8 to 13 only; timers 0 to 7 keep their values through the revival.
			for (int i = 0; i < 6; ++i) {
				this.timers[i + 8] = 0;
			}

			this.state[43] = 0;

			// Restores state[21] and state[22] from state[31] and state[32], then refills health
			// and attrs[4] to their maxima.
			this.state[21] = this.state[31];
			this.state[22] = this.state[32];
			this.hp[0] = this.hp[1];
			this.attrs[4] = this.attrs[6];
			if (this.world2.flags[6] == 0) {
				// The dialog tells the player that, during the trial, revival on the spot is free.
				DialogView.getInstance(this.world).showDialog("不当心挂了？现在试玩大优惠，免费送你原地复活。", null, 2);
			} else {
				PlayerActor player = this.world.player;
				// Added directly rather than through grantReward, so the gold perk does not scale
				// it; the cap is applied by hand.
				player.gold += 10000;
				if (this.world.player.gold > 999999) {
					this.world.player.gold = 999999;
				}

				// Grants kind 6 ids 142 and 146, rows 3 and 7, ten each, with messages.
				for (int i = 0; i < 2; ++i) {
					if (!this.world.player.grantReward(142 + (i << 2), 6, 10, true)) {
						// No room left: drop the item on the map next to the player
						short[] drop = new short[5];
						short[] tile = new short[2];
						int x = this.world.player.state[0] + this.world.spawner.offsets[0][0];
						int y = this.world.player.state[1] + this.world.spawner.offsets[0][1];
						drop[0] = (short) (142 + (i << 2));
						drop[3] = (short) 6;
						drop[4] = (short) 10;
						this.world.tileToPixel(x, y, tile);
						drop[1] = tile[0];
						drop[2] = tile[1];
						this.world.spawner.spawnPoints.addElement(drop);
					}
				}
			}
		} else {
			DialogView.getInstance(this.world).showDialog("游戏失败", null, 2);
			this.world.gameFailed = true;
		}

	}

	/**
	 * Returns false only when the spawner's adjustCounter refuses the change. A stack that would
	 * pass 99 is set to 99 and still returns true, without calling adjustCounter. The label array
	 * is an out parameter that readField fills with the item name.
	 */
	final boolean grantReward(int id, int kind, int count, boolean notify) {
		String[] label = new String[]{""};
		if (kind == 4) {
			if (this.world.perks[3][1] == 1) {
				// Perk 3 adds a tenth of the amount per perk point: 200 with perk value 5 becomes
				// 200 + 100 = 300.
				id += id * this.world.perks[3][0] / 10;
			}
			gold += id;
			// Only the upper bound is clamped; a negative id lowers gold and produces a "lose"
			// message instead of a "gain" one.
			if (gold > 999999) {
				gold = 999999;
			}

			if (id < 0) {
				if (notify) {
					addMessage("失去 " + this.world.texts[41] + (-id));
				}
			} else if (notify) {
				addMessage("获得 " + this.world.texts[41] + id);
			}
		} else if (kind == 5) {
			int slot = id + this.world.player.slotBaseD;
			// Compares the stored count plus the change against 99; for example, 95 + 10 sets the
			// stack to 99 and shows texts[40].
			if (this.inventory[slot][2] + count > 99) {
				this.inventory[slot][2] = 99;
				if (notify) {
					addMessage(this.world.texts[40]);
				}
			} else {
				if (!this.world.spawner.adjustCounter(slot, TextUtil.readField(this.world2.textData, id, 2, 0, null, false), count, false)) {
					if (notify) {
						addMessage(this.world.texts[39]);
					}

					return false;
				}

				this.inventory[slot][0] = (short) slot;
				this.inventory[slot][1] = (short) 0;
				this.inventory[slot][2] += count;
				// Kind 5 reads its type from column 2 of textData, while kind 6 below reads column
				// 1 of textData2.
				this.inventory[slot][3] = (short) TextUtil.readField(this.world2.textData, id, 2, 0, null, false);
				TextUtil.readField(this.world.game.textData, id, 0, 0, label, false);
				if (count < 0) {
					if (notify) {
						addMessage("失去 " + label[0] + " X" + (-count));
					}
				} else {
					// Only kind 5 gains advance collect quests; losses and other kinds do not.
					this.updateCollectQuests(id, count);
					if (notify) {
						this.addMessage("获得 " + label[0] + " X" + count);
					}
				}
			}
		} else if (kind == 6) {
			int slot = id - this.world.player.slotBaseB;
			if (this.inventory[slot][2] + count > 99) {
				this.inventory[slot][2] = 99;
				if (notify) {
					addMessage(this.world.texts[40]);
				}
			} else {
				if (!this.world.spawner.adjustCounter(slot, TextUtil.readField(this.world2.textData2, id, 1, 0, null, false), count, false)) {
					if (notify) {
						addMessage(this.world.texts[39]);
					}

					return false;
				}

				this.inventory[slot][0] = (short) slot;
				this.inventory[slot][1] = (short) 0;
				this.inventory[slot][2] += count;
				this.inventory[slot][3] = (short) TextUtil.readField(this.world2.textData2, id, 1, 0, null, false);
				TextUtil.readField(this.world.game.textData2, id, 0, 0, label, false);
				if (count < 0) {
					if (notify) {
						addMessage("失去 " + label[0] + " X" + (-count));
					}
				} else if (notify) {
					addMessage("获得 " + label[0] + " X" + count);
				}
			}
		} else {
			// Kinds other than 4, 5 and 6 go through adjustCounter with the id itself and a fixed
			// 1, not through an inventory row.
			if (!this.world.spawner.adjustCounter(id, 1, count, false)) {
				if (notify) {
					addMessage(this.world.texts[39]);
				}

				return false;
			}

			TextUtil.readField(this.world.game.textData2, id, 0, 0, label, false);
			if (count < 0) {
				// Removes the first entry matching both id and kind, one entry whatever the size
				// of count.
				for (int i = 0; i < this.items.size(); ++i) {
					short[] entry = (short[]) this.items.elementAt(i);
					if (id == entry[0] && kind == entry[1]) {
						this.items.removeElementAt(i);
						break;
					}
				}

				if (notify) {
					addMessage("失去 " + label[0] + " X" + (-count));
				}

				return true;
			}

			short[] entry;
			(entry = new short[10])[0] = (short) id;
			entry[1] = (short) kind;
			// The entry's count field is set to 1, whatever count was passed.
			entry[2] = (short) 1;
			entry[3] = (short) TextUtil.readField(this.world2.textData2, id, 1, 0, null, false);
			entry[4] = (short) 0;
			entry[5] = (short) 0;
			entry[6] = (short) 0;
			entry[7] = (short) 0;
			entry[8] = (short) 0;
			entry[9] = (short) 0;
			this.items.addElement(entry);
			if (notify) {
				addMessage("获得 " + label[0] + " X" + count);
			}
		}

		return true;
	}

	// Queues a message as a text entry followed by its {y, colour} entry
	private void addMessage(String text) {
		// The size check keeps elementAt from reading below index 0. The text two entries from the
		// end is the newest queued message; while that is texts[39], new messages are dropped.
		if (messages.size() <= 1 || !this.world.texts[39].equals(this.messages.elementAt(this.messages.size() - 2).toString())) {
			// Each pair is placed one line below the previous one, starting at screenH - 30;
			// 16777215 is 0xFFFFFF, white.
			int[] pos = new int[]{TextUtil.screenH - 30 + messages.size() / 2 * this.world2.lineHeight, 16777215};
			this.messages.addElement(text);
			this.messages.addElement(pos);
		}
	}

	final void recoverHealth(int slot) {
		// slot + slotBaseB gives the kind 6 id of that row, and column 3 of its text entry is the
		// heal strength.
		int slotHP = TextUtil.readField(this.world.game.textData2, slot + this.world.player.slotBaseB, 3, 0, null, false);
		// Rows 0 to 3 restore health and higher rows restore attrs[4]; these match the two pouches
		// drawHud totals.
		if (slot < 4) {
			final int rawHeal = slotHP * 10;
			// Field 5 with perk value 2 gives raw 50, then 50 + 50 * 10 * 3 / 100 = 65.
			int bonusHP = this.world.perks[5][1] == 1 ?
					(rawHeal + rawHeal * 10 * ((this.world.perks[5][0] << 1) - 1) / 100) :
					rawHeal;
			hp[0] += bonusHP;
			if (hp[0] > hp[1]) {
				hp[0] = hp[1];
			}
		} else {
			final int rawHeal = slotHP * 10;
			int bonusHP = this.world.perks[5][1] == 1 ?
					(rawHeal + rawHeal * 10 * ((this.world.perks[5][0] << 1) - 1) / 100) : rawHeal;
			attrs[4] += bonusHP;
			if (attrs[4] > attrs[6]) {
				attrs[4] = attrs[6];
			}
		}
		this.world.actionCount++;

	}

	final boolean meetsRequirement(int mode, int id, int requiredCount) {
		// The count is in hundreds: 3 requires at least 300 gold.
		if (mode == 0) { // 金钱
			if (this.world.player.gold >= requiredCount * 100) {
				return true;
			}
		} else if (mode == 1) {
			if (this.world.countStock(id, true, true) >= requiredCount) {
				return true;
			}
		} else if (mode == 2) {
			// Modes 2 and 3 convert ids to rows with the same offsets as kinds 6 and 5 in
			// grantReward.
			if (this.world.countStock(id - this.world.player.slotBaseB, false, false) >= requiredCount) {
				return true;
			}
		} else if (world.countStock(id + this.world.player.slotBaseD, false, false) >= requiredCount) {
			return true;
		}
		return false;
	}

	/**
	 * Takes a skill id, not a slot; skills 0 to 4 get their cooldown shortened by skills[7][1].
	 */
	private static boolean isValidSlot(int slot) {
		return (slot >= 0 && slot <= 4);
	}

	// Handles the key code of one frame; 0 means no key is pressed
	final void onFrame(int param, boolean forceReset) {
		if (this.forceTimer > 0) {
			if (--this.forceTimer <= 0) {
				world.bossInfoShown = false;
			}
		}

		// Skills whose charge has run out become ready again
		for (int i = 0; i < 6; i++) {
			// Column 4 is the skill's readiness and column 2 its cooldown; a skill counts as ready
			// once column 4 reaches column 2.
			if (selectedItems[i] >= 0 && skills[selectedItems[i]][4] < skills[selectedItems[i]][2] && charges[i] == 0) {
				skills[selectedItems[i]][4] = skills[selectedItems[i]][2];
			}
		}

		if (param == 0) {
			world.dirtyFlags |= 0x1;
			// Returns to idle, action 12 in toggled mode and 0 otherwise, unless the unit is
			// already idle in either mode.
			if (forceReset && state[10] != 0 && state[10] != 12) {
				final int newAction = SpriteSpawner.toggled ? 12 : 0;
				setAction(state[9], state[11], newAction);
			}
			if (state[10] == 11) {
				// Makes the next tryAction call snap back to idle with a zero step.
				acted = true;
				return;
			}
		} else {
			final int currentState = state[10];
			// States 8 and 5 ignore all keys.
			if (currentState == 8 || currentState == 5) return;

			int nextState = -1;
			final boolean isBasicCurrentState = isBasicState((byte) currentState);

			// Digit key codes and the negative navigation codes both give a direction, but only
			// from a basic state.
			switch (param) {
				case 50:
				case -1:
					nextState = isBasicCurrentState ? 2 : -1;
					break;
				case 54:
				case -4:
					nextState = isBasicCurrentState ? 1 : -1;
					break;
				case 52:
				case -3:
					nextState = isBasicCurrentState ? 3 : -1;
					break;
				case 56:
				case -2:
					nextState = isBasicCurrentState ? 0 : -1;
					break;

				case 42: //*
					// The checks run in order, so applyCommand runs only for a filled slot whose
					// skill is ready and affordable. The charge is the reduced cooldown times 1000
					// / 50: cooldown 6 minus reduction 1 gives 100.
					if (selectedItems[4] >= 0 && skills[selectedItems[4]][4] >= skills[selectedItems[4]][2] &&
							attrs[4] >= getCost(selectedItems[4]) &&
							world.spawner.applyCommand(this, skills[selectedItems[4]], state[9])) {
						state[44] = selectedItems[4];
						attrs[4] -= getCost(selectedItems[4]);
						charges[4] = (skills[selectedItems[4]][2]
								- (isValidSlot(selectedItems[4]) ? skills[7][1] : 0)) * 1000 / 50;
						skills[selectedItems[4]][4] = 0;
					}
					world.dirtyFlags |= 0x1;
					world2.refreshScreen();
					break;
				case 35:
					if (selectedItems[5] >= 0 && skills[selectedItems[5]][4] >= skills[selectedItems[5]][2] &&
							attrs[4] >= getCost(selectedItems[5]) &&
							world.spawner.applyCommand(this, skills[selectedItems[5]], state[9])) {
						state[44] = selectedItems[5];
						attrs[4] -= getCost(selectedItems[5]);
						charges[5] = (skills[selectedItems[5]][2]
								- (isValidSlot(selectedItems[5]) ? skills[7][1] : 0)) * 1000 / 50;
						skills[selectedItems[5]][4] = 0;
					}
					world.dirtyFlags |= 0x1;
					world2.refreshScreen();
					break;
				case 48:
					if (flightStage == 10) {
						DialogView.getInstance(world).showDialog("未开启飞行剧情", null, 2);
					} else if (world2.flags[7] != 1) {
						if (!SpriteSpawner.toggled) {
							// Buying flight sets flags[7] and plays the flight screen once; after
							// that, or while already toggled, the key switches mode through the
							// spawner.
							if (this.world.consumeResource(3, this.world.payBase + this.world.payOffset,
									this.world.payMode == 2 && this.world.payOffset == 0 ? -1 : 3)) {
								world2.flags[7] = 1;
								this.flight = new SaveSlotScreen(this.world);
								this.flight.run();
								this.flight = null;

								DialogView.getInstance(world).showDialog(this.world.texts[104], null, 2);
							}
						} else {
							this.world.spawner.toggleMode(this.state[9], this);
						}
					} else {
						this.world.spawner.toggleMode(this.state[9], this);
					}
					world.dirtyFlags |= 0x1;
					world2.refreshScreen();
					break;
				case 49:
					if (selectedItems[0] >= 0 && skills[selectedItems[0]][4] >= skills[selectedItems[0]][2] &&
							attrs[4] >= getCost(selectedItems[0]) &&
							world.spawner.applyCommand(this, skills[selectedItems[0]], state[9])) {
						state[44] = selectedItems[0];
						attrs[4] -= getCost(selectedItems[0]);
						charges[0] = (skills[selectedItems[0]][2]
								- (isValidSlot(selectedItems[0]) ? skills[7][1] : 0)) * 1000 / 50;
						skills[selectedItems[0]][4] = 0;
					}
					world.dirtyFlags |= 0x1;
					world2.refreshScreen();
					break;
				case -5:
				case 53:
					readMapId();
					// From idle or walking it starts attack action 3 with combo counters reset.
					// During the attack, once the frame is within the last four, a pending turn
					// advances the combo, which wraps to 0 after 4.
					switch (state[10]) {
						case 0:
						case 1:
							state[12] = 0;
							state[42] = 0;
							setAction(state[9], state[11], 3);
							break;
						case 3:
							final int frameLength = frames[state[7]].length;
							if (state[6] > frameLength - 4) {
								if (pendingTurn) {
									state[12]++;
									pendingTurn = false;
								}
								if (state[12] > 4) state[12] = 0;
							}
							break;
					}
					world.dirtyFlags |= 0x1;
					world2.refreshScreen();
					break;
				case 51:
					if (selectedItems[1] >= 0 && skills[selectedItems[1]][4] >= skills[selectedItems[1]][2] &&
							attrs[4] >= getCost(selectedItems[1]) &&
							world.spawner.applyCommand(this, skills[selectedItems[1]], state[9])) {
						state[44] = selectedItems[1];
						attrs[4] -= getCost(selectedItems[1]);
						charges[1] = (skills[selectedItems[1]][2]
								- (isValidSlot(selectedItems[1]) ? skills[7][1] : 0)) * 1000 / 50;
						skills[selectedItems[1]][4] = 0;
					}
					world.dirtyFlags |= 0x1;
					world2.refreshScreen();
					break;
				case 57:
					if (selectedItems[3] >= 0 && skills[selectedItems[3]][4] >= skills[selectedItems[3]][2] &&
							attrs[4] >= getCost(selectedItems[3]) &&
							world.spawner.applyCommand(this, skills[selectedItems[3]], state[9])) {
						state[44] = selectedItems[3];
						attrs[4] -= getCost(selectedItems[3]);
						charges[3] = (skills[selectedItems[3]][2]
								- (isValidSlot(selectedItems[3]) ? skills[7][1] : 0)) * 1000 / 50;
						skills[selectedItems[3]][4] = 0;
					}
					world.dirtyFlags |= 0x1;
					world2.refreshScreen();
					break;
				case 55:
					if (selectedItems[2] >= 0 && skills[selectedItems[2]][4] >= skills[selectedItems[2]][2] &&
							attrs[4] >= getCost(selectedItems[2]) &&
							world.spawner.applyCommand(this, skills[selectedItems[2]], state[9])) {
						state[44] = selectedItems[2];
						attrs[4] -= getCost(selectedItems[2]);
						charges[2] = (skills[selectedItems[2]][2]
								- (isValidSlot(selectedItems[2]) ? skills[7][1] : 0)) * 1000 / 50;
						skills[selectedItems[2]][4] = 0;
					}
					world.dirtyFlags |= 0x1;
					world2.refreshScreen();
					break;
			}

			if (nextState >= 0) {
				acted = false;

				// In states 64 and 63, a direction key sets state[22] to 2 or 5 and keeps the
				// current action while facing the new way.
				if (currentState == 64 || currentState == 63) {
					if (currentState == 64) {
						state[22] = 2;
					} else {
						state[22] = 5;
					}
					setAction(nextState, nextState, currentState);
					world.dirtyFlags |= 0x1;
					return;
				}

				// A new direction only turns the unit; pressing the direction it already faces
				// starts walking, using action 11 in toggled mode and 1 otherwise, from frame 1.
				if (state[9] != nextState) {
					setAction(nextState, nextState, currentState);
					return;
				} else if (currentState != 1 && currentState != 11) {
					final int newAction = SpriteSpawner.toggled ? 11 : 1;
					setAction(nextState, nextState, newAction);
					state[6] = 1;
					world.dirtyFlags |= 0x1;
				}
			}
		}
	}

	private static boolean isBasicState(byte state) {
		return (state == 0 || state == 1 ||
				state == 11 || state == 12 ||
				state == 64 || state == 63);
	}

	final boolean tryAction(int actionType, byte currentState) {
		// The step is twice state[22]; after an idle reset it is zero, so the unit stays put for
		// that call.
		byte step = (byte) (state[22] << 1);
		if (acted) {
			step = 0;
			setAction(state[9], state[11], 12);
			acted = false;
		}

		short[] target = world.stepPosition(attrs[0], attrs[1], step, state[9]);
		short moveStep = target[0];
		short moveStep2 = target[1];

		Unit actor = world.findUnitAt(moveStep, moveStep2, this, true, null, 3);

		// With actionType 1, facing a unit that has talk script 4 queues that script, records
		// screen 4 to return to, and switches mode; this returns true.
		if (actor != null && actor != this) {
			if (actionType == 1) {
				if (actor.frames == null) return true;
				if (actor.hasTalkScript(4)) {
					world.runners.addElement(new ScriptRunner(actor.state[8], 4,
							world.scriptTarget(-1, actor.state[8], 0, false), actor));
					world.game.previousScreen = 4;
					world.setMode(0, 17, true);
					return true;
				}
			}

			// Units without frames never block movement.
			if (actor.frames == null) actor = null;
		}

		// Bit 1 of the current frame's info enables hits for states 64 and 63. The hit box is
		// moved into world coordinates, and a hit lands only every state[21] * speed ticks, or
		// every tick when that product is below 2.
		if (currentState == 64 && (applyFrameInfo(state[7], state[6], 1) >> 1 & 1) == 1) {
			short[] hitBox = new short[4];
			hitBox[0] = (short) (this.hitBox[0] + attrs[0]);
			hitBox[1] = (short) (this.hitBox[1] + attrs[1]);
			hitBox[2] = (short) (this.hitBox[2] + attrs[0]);
			hitBox[3] = (short) (this.hitBox[3] + attrs[1]);

			final int attackTick = state[21] * speed;
			if (attackTick < 2 || animTick % attackTick == 0) {
				hitTargets(hitBox, 64);
			}
		}

		if (currentState == 63 && (applyFrameInfo(state[7], state[6], 1) >> 1 & 1) == 1) {
			short[] hitBox = new short[4];
			hitBox[0] = (short) (this.hitBox[0] + attrs[0]);
			hitBox[1] = (short) (this.hitBox[1] + attrs[1]);
			hitBox[2] = (short) (this.hitBox[2] + attrs[0]);
			hitBox[3] = (short) (this.hitBox[3] + attrs[1]);

			final int attackTick = state[21] * speed;
			if (attackTick < 2 || animTick % attackTick == 0) {
				hitTargets(hitBox, 63);
			}
		}

		// Move only when nothing blocks the target position
		if (actor == null) {
			// attrs[0..1] hold the world position and state[0..1] the grid cell, updated together.
			attrs[0] = moveStep;
			attrs[1] = moveStep2;
			short[] gridPos = world.convertPosition(attrs[0], attrs[1], null, true);
			state[0] = (byte) gridPos[0];
			state[1] = (byte) gridPos[1];
			world.dirtyFlags |= 0x2;
		}
		return false;
	}

	final void drawHud(Graphics graphics) {
		if (this.frames != null) {
			if (!this.hidden) {
				this.world2.drawSprite(graphics, this.world2.sheet, TextUtil.screenW / 2,
						TextUtil.screenH / 2, 0, -1, null);
				short[] barBounds = this.world2.getSpriteBounds(null, this.world2.sheet, TextUtil.screenW / 2,
						TextUtil.screenH / 2, 0, 0);
				// Each bar is 50 wide at full, so 30 of 60 health draws 25.
				int barWidth = 50 * this.hp[0] / this.hp[1];
				short[] region = new short[]{barBounds[0], barBounds[1],
						(short) (barWidth + barBounds[0]), (short) (barBounds[1] + 7)};
				this.world2.drawSprite(graphics, this.world2.sheet, barBounds[0], barBounds[1],
						1, 0, region);
				barBounds = this.world2.getSpriteBounds(null, this.world2.sheet, TextUtil.screenW / 2,
						TextUtil.screenH / 2, 0, 1);
				barWidth = 50 * this.attrs[4] / this.attrs[6];
				region = new short[]{barBounds[0], barBounds[1],
						(short) (barWidth + barBounds[0]), (short) (barBounds[1] + 7)};
				this.world2.drawSprite(graphics, this.world2.sheet, barBounds[0], barBounds[1],
						1, 1, region);
				barBounds = this.world2.getSpriteBounds(null, this.world2.sheet, TextUtil.screenW / 2,
						TextUtil.screenH / 2, 0, 2);
				barWidth = 50 * this.expBar[0] / this.expBar[1];
				region = new short[]{barBounds[0], barBounds[1],
						(short) (barWidth + barBounds[0]), (short) (barBounds[1] + 3)};
				this.world2.drawSprite(graphics, this.world2.sheet, barBounds[0], barBounds[1],
						1, 2, region);

				barBounds = this.world2.getSpriteBounds(null, this.world2.sheet, TextUtil.screenW / 2,
						TextUtil.screenH / 2, 0, 12);
				String levelText = "" + this.world.player.attrs[25];
				this.world.game.drawText(graphics, barBounds[0], barBounds[1], levelText, false, null, 6, 5);
				graphics.setColor(1827328);
				if (rageTimer > 0) {
					// The three buff bars are 40 wide at full, with full-scale values of 400, 100
					// and 1200.
					barWidth = 40 * rageTimer / 400;
					this.world2.drawSprite(graphics, this.world2.sheet, 12, 15, 8, 8, null);
					graphics.fillRect(22, 13, barWidth, 3);
				}

				if (this.guardTimer > 0) {
					barWidth = 40 * this.guardTimer / 100;
					this.world2.drawSprite(graphics, this.world2.sheet, 12, 31, 8, 15, null);
					graphics.fillRect(22, 29, barWidth, 3);
				}

				if (this.bonusTimer > 0) {
					barWidth = 40 * this.bonusTimer / 1200;
					this.world2.drawSprite(graphics, this.world2.sheet, 12, 47, 8, 26, null);
					graphics.fillRect(22, 45, barWidth, 3);
				}

				int fontHeight = this.world2.font.getHeight();
				int timerX = TextUtil.screenW - 50 - 10;
				if (forceTimer > 0) {
					barWidth = 50 * this.durations[1] / this.durations[0];
					graphics.setFont(this.world2.font);
					TextUtil.drawString(this.label, timerX + 48, 16, graphics, 16777215, 0, 24);
					this.world.game.drawSprite(graphics, this.world.game.sheet, timerX, 5, 1, 4, null);
					region = new short[]{(short) timerX, 5, (short) (timerX + barWidth), 14};
					this.world.game.drawSprite(graphics, this.world.game.sheet, timerX, 5, 1, 3, region);
				}

				if (badgeCount > 0) {
					this.world.game.drawText(graphics, TextUtil.screenW - 40, 35 + fontHeight, "@", false, null, 7, 13);
					// The number moves 13 left per extra digit so that it ends next to the "@"
					// sign.
					if (badgeCount < 10) {
						this.world.game.drawText(graphics, TextUtil.screenW - 40 - 13, 35 + fontHeight, "" + badgeCount,
								false, null, 7, 13);
					} else if (badgeCount < 100) {
						this.world.game.drawText(graphics, TextUtil.screenW - 40 - 26, 35 + fontHeight, "" + badgeCount,
								false, null, 7, 13);
					} else {
						this.world.game.drawText(graphics, TextUtil.screenW - 40 - 39, 35 + fontHeight, "" + badgeCount,
								false, null, 7, 13);
					}
				}

				for (int pouch = 0; pouch < 2; ++pouch) {
					barBounds = this.world2.getSpriteBounds(null, this.world2.sheet, TextUtil.screenW / 2,
							TextUtil.screenH / 2, 0, pouch + 9);
					this.world2.drawSprite(graphics, this.world2.sheet, barBounds[0] - 6,
							barBounds[1] - 6, 9, pouch + 7, null);
					short data = 0;

					// Pouch 0 totals rows 0 to 3 and pouch 1 totals rows 4 to 7, the kind 6 rows
					// for ids 139 to 146.
					for (int i = 0; i < 4; ++i) {
						data = (short) (data + this.inventory[(pouch << 2) + i][2]);
					}

					if (data > 99) {
						this.world.game.drawText(graphics, barBounds[0] - 4, barBounds[1] + 2, "" + data,
								false, null, 6, 4);
					} else if (data > 9) {
						this.world.game.drawText(graphics, barBounds[0], barBounds[1] + 2, data + "",
								false, null, 6, 4);
					} else {
						this.world.game.drawText(graphics, barBounds[0] + 4, barBounds[1] + 2, "" + data,
								false, null, 6, 4);
					}
				}

				for (int slot = 0; slot < 6; ++slot) {
					barBounds = this.world2.getSpriteBounds(null, this.world2.sheet, TextUtil.screenW / 2,
							TextUtil.screenH / 2, 0, slot + 3);
					if (this.selectedItems[slot] >= 0) {
						this.world.game.drawSprite(graphics, this.world.game.sheet, barBounds[0],
								barBounds[1], 8, this.selectedItems[slot], null);
						// Overlay 28 marks a slot whose cost is more than the current attrs[4].
						if (this.attrs[4] < getCost(this.selectedItems[slot])) {
							this.world.game.drawSprite(graphics, this.world.game.sheet, barBounds[0],
									barBounds[1], 8, 28, null);
						}

						if (this.skills[this.selectedItems[slot]][4] <
									this.skills[this.selectedItems[slot]][2]) {
							// Cooldown overlay as a pie segment
							int charge = this.charges[slot];
							int cooldown = this.skills[this.selectedItems[slot]][2]
									- (isValidSlot(this.selectedItems[slot]) ? this.world.player.skills[7][1] : 0);
							// The arc is 360 degrees when the charge is new: charge 100 with
							// cooldown 5 gives 100 * 50 * 360 / 5000 = 360, and it shrinks as the
							// charge falls.
							barWidth = charge * 50 * 360 / (cooldown * 1000);
							graphics.setClip(barBounds[0] - 7, barBounds[1] - 8, 15, 15);
							graphics.setColor(1973790);
							graphics.fillArc(barBounds[0] - 9 - 4, barBounds[1] - 11 - 4, 28, 28, 95, barWidth);
						}
					}

					// The frame index maps slots 0 to 5 to 1, 3, 7, 9, 14 and 15.
					this.world2.drawSprite(graphics, this.world2.sheet, barBounds[0] - 7, barBounds[1] - 11,
							6, slot < 2 ? slot * 2 + 1 : (slot < 4 ? 2 * (slot + 1) + 1 : slot + 10),
							null);
				}

				barBounds = this.world2.getSpriteBounds(null, this.world2.sheet, TextUtil.screenW / 2,
						TextUtil.screenH / 2, 0, 11);
				this.world2.drawSprite(graphics, this.world2.sheet, barBounds[0] - 7, barBounds[1] - 11, 6, 0, null);

				int msg;
				// Only the first queued message is drawn, and only once its y is at or above
				// screenH - 30.
				for (msg = 0; msg < this.messages.size() / 2 && msg <= 0; ++msg) {
					int[] entry;
					if ((entry = (int[]) this.messages.elementAt((msg << 1) + 1))[0] <= TextUtil.screenH - 30) {
						TextUtil.drawString(this.messages.elementAt(msg << 1).toString(), TextUtil.screenW / 2,
								75 + (30 - this.world2.font.getHeight()) / 2,
								graphics, 16777215, 0, 17);
					}
				}

				// Resets the clip that the cooldown arc narrowed.
				graphics.setClip(0, 0, TextUtil.screenW, TextUtil.screenH);
			}
		}
	}

	/**
	 * Switches the world to mode 2 and always returns true.
	 */
	final boolean readMapId() {
		this.world.setMode(2, 0, false);
		return true;
	}

	final void grantRandomMaterial() {
		Vector candidates = new Vector<String>();

		// Scans text entries 0 to size / 2 - 2. For selectedType 30 any type from 30 to 39
		// qualifies; for 32 only type 32 does.
		for (int index = 0; index <= this.world2.textData.size() / 2 - 2; ++index) {
			int type = 0;
			if ((type = TextUtil.readField(this.world2.textData, index, 4, 0, null, false)) / 10
						== this.selectedType / 10) {
				if (this.selectedType % 10 == 0) {
					candidates.addElement(index + "");
				} else if (type % 10 == this.selectedType % 10) {
					candidates.addElement(index + "");
				}
			}
		}

		if (candidates.size() > 0) {
			// Picks one candidate at random and grants dayPart of that kind 5 material with a
			// message; with no candidates nothing is granted.
			int index = Integer.parseInt(candidates.elementAt((byte) this.world.random(candidates.size())).toString());
			this.grantReward((byte) index, 5, this.world.player.dayPart, true);
		}

	}

	private void updateCollectQuests(int itemId, int amount) {
		int index = 0;

		while (true) {
			if (index < 5) {
				// Quest rows 11 to 15 are checked: column 0 is the status, with 1 meaning active,
				// column 2 the item, column 3 the target and column 4 the progress. Only the first
				// matching active quest advances, because the method returns after it.
				if (this.world.quests[index + 11][0] != 1 || itemId != this.world.quests[index + 11][2]) {
					++index;
					continue;
				}

				short[] quest = this.world.quests[index + 11];
				quest[4] += amount;
				if (this.world.quests[index + 11][4] >= this.world.quests[index + 11][3]) {
					this.world.quests[index + 11][0] = 2;
					// Reaching the target marks the quest 2 and requests phase 9, unless a phase
					// is already pending.
					if (this.world.nextPhase == 0) {
						this.world.nextPhase = 9;
					}
				}
			}

			return;
		}
	}

	// a scripted scene ends with every skill ready again
	final void resetCooldown(int charge) {
		for (int i = 0; i < this.charges.length; ++i) {
			this.charges[i] = charge;
		}
	}

	private short getCost(int skillId) {
		// Column 3 of the skill table is the attrs[4] cost of that skill.
		return (short) TextUtil.readField(this.world.game.skillTable, skillId, 3, 0, null, false);
	}

}

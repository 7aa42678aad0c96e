/*
 * Runs one skill effect from launch to end. start() sets position, kind, step size and a rolled
 * damage value from the owner; update() is then called repeatedly to play the frames and either
 * test each frame's hit box (stationary effects, values[2] == 0) or move the effect along a path
 * until its travel limit is spent. strike() screens out units that cannot be hit and passes the
 * rest to applyDamage(), which works out and applies the damage. attrs[3] is the shared end
 * marker: -1 means finished, so update() releases the owner and paint() draws nothing.
 */
package app.inventory;

import javax.microedition.lcdui.Graphics;

/**
 * An animated skill effect or projectile owned by a unit. It plays its frames,
 * moves along its path and deals damage to the units it touches.
 */
public final class SkillEffect
{
	
	/**
	 * Shared context used for resources, the unit list, the player, random numbers and the dirty
	 * bits that update() sets after a change.
	 */
	private AppContext world;

	/**
	 * Packed state read across methods: 0-1 converted position, 2 step size, 3 animation index (-1
	 * when finished), 4 effect kind, 5 frame index, 8 direction, 10 owner's skill level, 12 side
	 * flag, 13 hit id, 14 whether hit boxes are tested.
	 */
	protected byte[] attrs;

	/**
	 * Hit rectangle relative to values[0..1], filled only by decodeFrame mode 1 and zeroed at the
	 * start of every decodeFrame call.
	 */
	private byte[] hitOffsets;

	/**
	 * Second rectangle, filled only by decodeFrame mode 2, which start() runs on the first frame
	 * of animation 0.
	 */
	protected byte[] auxOffsets;

	/**
	 * 0-1 position, 2 travel limit (0 keeps the effect in place), 3 distance travelled so far, 4
	 * rolled base damage, 5 remaining extra animation cycles.
	 */
	protected short[] values;

	private Unit owner;

	/**
	 * Frame ids per animation; attrs[3] picks the row and attrs[5] the column.
	 */
	private short[][] frames;

	/**
	 * Low four bits give the frame rate used by update(); bits 10 to 15 give the initial step
	 * size.
	 */
	private int flags;

	private byte tick;

	/**
	 * Per-frame multiplier on the frame rate, read from bits 26-29 of the frame info by
	 * decodeFrame mode 0.
	 */
	private byte frameDelay;

	/**
	 * Path start and fixed target used by kinds 27 to 30; the target is the player's position at
	 * launch and is set only for kinds 27, 29 and 30.
	 */
	private int startX;

	private int targetX;

	private int startY;

	private int targetY;

	public SkillEffect(AppContext world)
	{
		this.world = world;
		this.attrs = new byte[15];
		// Starting at -1 makes a new effect count as finished, so update() and paint() do nothing
		// until start() runs.
		this.attrs[3] = -1;
		frameDelay = 1;
		this.hitOffsets = new byte[4];
		this.auxOffsets = new byte[4];
		this.values = new short[6];
	}

	final void start(int x, int y, short[][] frames, int flags, int type, int direction, int skillIndex, Unit unit, int hitId)
	{
		this.flags = flags;
		this.frames = frames;
		owner = unit;
		values[3] = 0;
		values[0] = (short) x;
		values[1] = (short) y;

		// With no owner, attrs[10] keeps its earlier value; every kind except 80 and unlisted
		// kinds reads the owner below, so those kinds need a non-null owner.
		if (owner != null)
			attrs[10] = owner.skills[skillIndex][1];

		// Example: flags 0x0C05 gives step (3077 >> 10) & 63 = 3 and frame rate 5 from the low
		// bits.
		attrs[2] = (byte) (this.flags >> 10 & 63);
		attrs[3] = (byte) direction;
		attrs[8] = (byte) direction;

		// Skill 80 always becomes kind 80, whatever type was passed.
		if (skillIndex == 80)
			attrs[4] = 80;
		else
			attrs[4] = (byte) type;

		attrs[5] = 0;
		attrs[6] = 0;
		attrs[9] = 1;
		attrs[7] = 0;
		attrs[11] = 0;
		attrs[12] = 0;
		tick = 0;
		frameDelay = 1;
		auxOffsets[0] = 0;
		auxOffsets[1] = 0;
		auxOffsets[2] = 0;
		auxOffsets[3] = 0;
		attrs[13] = (byte) hitId;
		attrs[14] = 1;
		values[4] = 0;
		// Also resets frameDelay and the hit offsets, so they hold no value from an earlier use of
		// this object.
		decodeFrame(0, 0, 2);

		// Stores the owner's side so that the hit-box test in update() only damages units whose
		// state[13] == 1 flag differs from it.
		if ((owner != null) && (owner.state[13] == 1))
			attrs[12] = 1;

		TextUtil.readField(this.world.resources.skillTable, skillIndex, 2, 0, null, false);

		switch (attrs[4])
		{
		default:
			break;
		case 31:
		case 32:
		case 33:
			values[2] = 0;
			attrs[7] = 0;
			attrs[3] = 0;
			attrs[11] = 0;

			if (attrs[4] == 33)
				values[5] = 30;

			// The roll is owner.attrs[10] plus randomInt of the span plus one; for example 20 and
			// 30 give 20 + randomInt(11).
			values[4] = ((short) (owner.attrs[10] + this.world.randomInt(owner.attrs[11] - owner.attrs[10] + 1)));
			break;
		case 19:
			if (owner == this.world.player)
			{
				// Player-owned kinds 19 and 14 first recompute the damage range; with attrs[21] =
				// 100 and attrs[7] = 5 the minimum is 90 + 10 = 100. attrs[25] is a divisor and
				// must not be zero.
				owner.attrs[10] = ((short) (owner.attrs[21] * 9 / 10 + (owner.attrs[7] << 1)));
				owner.attrs[11] = ((short) (owner.attrs[21] + (owner.attrs[21] * owner.attrs[8] / 14 / owner.attrs[25] + (owner.attrs[7] << 1))));
			}

			values[4] = ((short) (owner.attrs[10] + this.world.randomInt(owner.attrs[11] - owner.attrs[10] + 1)));
			// A non-zero travel limit sends update() down the moving branch instead of the hit-box
			// branch.
			values[2] = 72;
			attrs[7] = 0;

			// Odd directions raise the start point by a third of the owner's height.
			if (attrs[8] % 2 != 0)
				values[1] -= owner.height / 3;

			// Moves the start half the owner's size along the direction vector; direction 0 gets
			// no vertical shift.
			values[0] += AppContext.DIRECTIONS[attrs[8]][0] * owner.width / 2;
			if (attrs[8] != 0)
				values[1] += AppContext.DIRECTIONS[attrs[8]][1] * owner.height / 2;

			attrs[11] = 1;
			break;
		case 14:
			if (owner == this.world.player)
			{
				owner.attrs[10] = ((short) (owner.attrs[21] * 9 / 10 + (owner.attrs[7] << 1)));
				owner.attrs[11] = ((short) (owner.attrs[21] + (owner.attrs[21] * owner.attrs[8] / 14 / owner.attrs[25] + (owner.attrs[7] << 1))));
			}

			values[4] = ((short) (owner.attrs[10] + this.world.randomInt(owner.attrs[11] - owner.attrs[10] + 1)));
			values[2] = 72;
			attrs[7] = 0;
			values[0] += AppContext.DIRECTIONS[attrs[8]][0] * owner.width / 2;
			if (attrs[8] != 0)
				values[1] += AppContext.DIRECTIONS[attrs[8]][1] * owner.height / 2;

			attrs[3] = 0;
			attrs[11] = 1;
			break;
		case 28:
			values[4] = ((short) (owner.attrs[10] + this.world.randomInt(owner.attrs[11] - owner.attrs[10] + 1)));
			values[2] = 100;
			attrs[7] = 0;

			if (attrs[8] % 2 != 0)
				values[1] -= owner.height / 3;

			values[0] += AppContext.DIRECTIONS[attrs[8]][0] * owner.width / 2;
			if (attrs[8] != 0)
			{
				values[1] += AppContext.DIRECTIONS[attrs[8]][1] * owner.height / 2;
			}

			// Kind 28 homes on the player's current position in update(), so only the start point
			// is saved here.
			startX = values[0];
			startY = values[1];
			attrs[3] = 0;
			attrs[2] = 4;
			attrs[11] = 1;
			break;
		case 29:
		case 30:
		case 27:
			values[4] = ((short) (owner.attrs[10] + this.world.randomInt(owner.attrs[11] - owner.attrs[10] + 1)));

			// Example: kind 27 with step 8 and limit 1200 moves for 150 updates, kinds 29 and 30
			// with limit 300 for 38 updates.
			if ((attrs[4] == 29) || (attrs[4] == 30))
				values[2] = 300;
			else
				values[2] = 1200;

			attrs[7] = 0;

			if (attrs[8] % 2 != 0)
				values[1] -= owner.height / 3;

			if (attrs[8] != 0)
				values[1] += AppContext.DIRECTIONS[attrs[8]][1] * owner.height / 2;

			startX = values[0];
			startY = values[1];
			targetX = this.world.player.attrs[0];
			targetY = this.world.player.attrs[1];
			attrs[3] = 0;
			attrs[2] = 8;
			attrs[11] = 1;
			break;
		case 80:
			values[2] = 0;
			attrs[7] = 0;
			// Kind 80 stays in place and never tests hit boxes.
			attrs[14] = 0;
		}

		// Keeps attrs[0..1] in step with the position whenever values[0..1] change.
		short[] coords = this.world.convertPosition(values[0], values[1], null, true);
		attrs[0] = (byte) coords[0];
		attrs[1] = (byte) coords[1];
	}

	final void update()
	{
		// A finished effect drops its owner and asks for a redraw through dirty bit 2.
		if (attrs[3] == -1)
		{
			owner = null;
			this.world.dirtyFlags |= 2;
			return;
		}

		// set when the animation has wrapped around to its first frame
		int wrapped = 0;

		if (((attrs[3] < 0 ? 1 : 0) | (frames == null ? 1 : 0)) == 0)
		{
			tick = ((byte) (tick + 1));
			// Keeping tick below 126 stops the byte from overflowing into negative values.
			tick = ((byte) (tick % 126));

			int rate;

			// A rate below 2 advances every call; otherwise the frame advances when tick reaches
			// rate * frameDelay, for example every 6th call for rate 3 and delay 2.
			if (((rate = flags & 0xF) < 2) || (tick % (rate * frameDelay) == 0))
			{
				tick = 0;

				if (attrs[5] + 1 < frames[attrs[3]].length)
					attrs[5] = ((byte) (attrs[5] + 1));
				else
				{
					attrs[5] = 0;

					wrapped = 1;
				}

				// Mode 0 reloads frameDelay for the new frame.
				decodeFrame(attrs[3], attrs[5], 0);
				this.world.dirtyFlags |= 1;
			}
		}

		// The last animation with attrs[7] == 1 ends once it has wrapped; start() always sets
		// attrs[7] to 0.
		if ((attrs[3] == frames.length - 1) && (attrs[7] == 1))
		{
			if (wrapped != 0)
			{
				this.world.dirtyFlags |= 2;
				attrs[3] = ((byte) -1);
				return;
			}
		}
		else if (values[2] == 0)
		{
			if (wrapped != 0)
			{
				// On each full cycle the owner's pending repeat count launches one more projectile
				// from the owner's current position.
				if ((owner != null) && (owner.state[42] > 0))
				{
					owner.state[42]--;
					this.world.spawner.spawnProjectile(owner.attrs[0], owner.attrs[1], owner.state[9], owner.skills[owner.state[44]][3], 1, owner);
				}

				for (int boop = 0; boop < this.world.units.size(); boop++)
				{
					Unit pc = (Unit) this.world.units.elementAt(boop);

					pc.looping = false;
				}

				this.world.dirtyFlags |= 2;

				// values[5] counts extra cycles: kind 33 starts at 30 and ends on its 30th wrap,
				// while 0 ends on the first wrap.
				if (values[5] > 0)
				{
					values[5] = ((short) (values[5] - 1));

					if (values[5] <= 0)
					{
						values[5] = 0;
					}

				}

				if (values[5] == 0)
				{
					attrs[3] = ((byte) -1);
					return;
				}
			}
			else
			{
				// Kinds 13 and 11 start a screen effect on one fixed frame each.
				if ((attrs[4] == 13) && (attrs[5] == 7))
				{
					this.world.screenEffect.active = 1;
					this.world.screenEffect.kind = 4;
				}
				else if ((attrs[4] == 11) && (attrs[5] == 1))
				{
					this.world.screenEffect.active = 1;
					this.world.screenEffect.kind = 6;
				}

				// A hit-testing effect returns here whether or not the frame has a hit box.
				if ((attrs[4] != 80) && (attrs[14] == 1))
				{
					int x2 = decodeFrame(attrs[3], attrs[5], 1);

					// the frame carries a hit box: damage every unit inside it once per hit id
					if ((x2 >> 1 & 0x1) == 1)
					{
						short[] coords =
						{
						(short) (hitOffsets[0] + values[0]), (short) (hitOffsets[1] + values[1]), (short) (hitOffsets[2] + values[0]),
								(short) (hitOffsets[3] + values[1])
						};

						for (int boop = 0; boop < this.world.units.size(); boop++)
						{
							Unit pc = (Unit) this.world.units.elementAt(boop);

							// A unit is struck only if it is in range, active, on the other side,
							// has frames, overlaps the box and does not already carry this hit id.
							if ((pc.inRange) &&

									(!pc.isInactive(true)) && ((
									pc.state[13] == 1 ? 1 : 0)
									!= attrs[12]) && (pc.state[41] != attrs[13]) &&

									(pc.overlapsRect(coords)) && (pc.frames != null))
							{
								strike(pc, owner);
								// Runs after strike(), so it replaces the side value that
								// applyDamage() wrote into state[41]; the unit then carries this
								// hit id and is skipped by later frames with the same id.
								pc.state[41] = attrs[13];
							}
						}
					}

					return;
				}
			}

		}
		else
		{
			// The path kinds end once values[3] reaches the travel limit.
			if (values[3] >= values[2])
			{
				attrs[3] = ((byte) -1);
				return;
			}

			short[] coords = null;
			int inc = 3;

			// Only the path kinds add attrs[2] to values[3]; the default kind moves one step in
			// direction attrs[8].
			switch (this.attrs[4])
			{
			case 29:
			case 30:
				coords = Unit.interpolatePath(startX, startY, targetX, targetY, values[0], values[1], 6);
				inc = 1;
				values[3] = ((short) (values[3] + this.attrs[2]));
				break;
			case 28:
				// Kind 28 targets the player's position at each update, so it follows the player.
				coords = Unit.interpolatePath(startX, startY, this.world.player.attrs[0], this.world.player.attrs[1], values[0], values[1], 4);
				inc = 1;
				values[3] = ((short) (values[3] + this.attrs[2]));
				break;
			case 27:
				coords = Unit.interpolatePath(startX, startY, targetX, targetY, values[0], values[1], 8);
				inc = 1;
				values[3] = ((short) (values[3] + this.attrs[2]));
				break;
			default:
				coords = this.world.stepPosition(values[0], values[1], this.attrs[2], this.attrs[8]);
			}

			short mover = coords[0];
			short anotherguy = coords[1];

			// Looks for a unit at the next position, passing the owner and this effect; inc is 3
			// for straight movement and 1 for path kinds.
			Unit pc = this.world.findUnitAt(mover, anotherguy, this.owner, true, this, inc);

			if ((pc != null) && (pc.isInactive(true)))
			{
				pc = null;
			}

			// Hitting another unit calls strike(), which may end the effect; finding the owner
			// ends it; the position moves only when no unit was found.
			if ((pc != null) && (pc != this.owner))
			{
				strike(pc, owner);
			}
			else if (pc != null)
			{
				this.attrs[3] = ((byte) -1);
			}

			if (pc == null)
			{
				this.values[0] = mover;
				this.values[1] = anotherguy;
				coords = this.world.convertPosition(this.values[0], this.values[1], null, true);
				this.attrs[0] = ((byte) coords[0]);
				this.attrs[1] = ((byte) coords[1]);
				this.world.dirtyFlags |= 2;
			}
		}
	}

	/**
	 * Hits a unit with this effect, unless the unit is the protected player or
	 * of a kind that cannot be hurt.
	 * 
	 * @param recipient
	 *            the hit unit
	 * @param attacker
	 *            the unit that caused the hit
	 */
	private void strike(Unit recipient, Unit attacker)
	{
		if (recipient == null)
			return;

		// The player takes no hit while invulnerableTime is above zero.
		if ((this.world.player.invulnerableTime > 0) && (recipient == this.world.player))
			return;

		// Units whose state[10] holds any listed value are never hurt.
		if ((recipient.state[10] == 11) || (recipient.state[10] == 12) || (recipient.state[10] == 60) || (recipient.state[10] == 61) || (recipient.state[10] == 62) || (recipient.state[10] == 64) || (recipient.state[10] == 63) || (recipient.state[10] == 65)
				|| (recipient.state[10] == 66) || (recipient.state[10] == 67) || (recipient.state[10] == 68) || (recipient.state[10] == 69) || (recipient.state[10] == 70) || (recipient.state[10] == 71) || (recipient.state[10] == 72) || (recipient.state[10] == 73)
				|| (recipient.state[10] == 74) || (recipient.state[10] == 75) || (recipient.state[10] == 27) || (recipient.state[10] == 32) || (recipient.state[10] == 34) || (recipient.state[10] == 35) || (recipient.state[10] == 33) || (recipient.state[10] == 36)
				|| (recipient.state[10] == 22) || (recipient.state[10] == 38) || (recipient.state[10] == 40) || (recipient.state[10] == 41) || (recipient.state[10] == 42) || (recipient.state[10] == 43) || (recipient.state[10] == 44) || (recipient.state[10] == 45)
				|| (recipient.state[10] == 46) || (recipient.state[10] == 47) || (recipient.state[10] == 48) || (recipient.state[10] == 49) || (recipient.state[10] == 50) || (recipient.state[10] == 51))
			return;

		byte[] direction = new byte[5];
		
		// Index 4 of the filled array is passed on as the hit direction; it is computed from the
		// owner's position, not the attacker's.
		recipient.computeDirection(direction, owner.attrs[0], owner.attrs[1]);

		// Kinds 14, 19, 27, 29 and 30 deal damage and end the effect; 28 and 31 to 33 deal damage
		// and continue; 80 ends without damage; any other kind does neither.
		switch (attrs[4])
		{
		case 29:
		case 30:
		case 27:
		case 19:
		case 14:
			applyDamage(recipient, direction[4], (short) 0, attacker);
			break;
		case 28:
		case 31:
		case 32:
		case 33:
			applyDamage(recipient, direction[4], (short) 0, attacker);
			return;
		case 80:
			break;
		default:
			return;
		}

		attrs[3] = ((byte) -1);
	}

	final void paint(Graphics g, short[] parameters)
	{
		if (attrs[3] < 0)
			return;

		// Adds the viewport offset in viewport[6..7] to the position.
		int x = values[0] + world.viewport[6];
		int y = values[1] + world.viewport[7];
		// Clamps the frame index to the animation's last frame.
		this.world.resources.drawFrame(g, frames[attrs[3]], x, y, Math.min(attrs[5], frames[attrs[3]].length - 1), -1, parameters);
	}

	/**
	 * Each call first zeroes the hit offsets and resets frameDelay to 1; it returns 0 when
	 * frameInfo reports -1.
	 */
	private int decodeFrame(int id, int index, int mode)
	{
		this.hitOffsets[3] = (this.hitOffsets[2] = this.hitOffsets[1] = this.hitOffsets[0] = 0);
		frameDelay = 1;

		int frameX;

		if ((frameX = this.world.resources.frameInfo(frames[id][index])) == -1)
		{
			return 0;
		}

		int result = 0;

		switch (mode)
		{
		case 0:
			frameDelay = ((byte) (frameX >> 26 & 0xF));
			result = 1;
			break;
		case 1:
			int y2;

			// Bits 13-25 of the frame info select the hit rectangle; a packed rectangle of 0
			// leaves the offsets at zero and the result 0.
			if ((y2 = this.world.resources.rectAt(frameX >> 13 & 0x1FFF)) != 0)
			{
				// Each packed byte is unsigned minus 128: 0x90 gives 144 - 128 = 16 and 0x80 gives
				// 0.
				this.hitOffsets[0] = ((byte) ((byte) (y2 >>> 24) - 128));
				this.hitOffsets[1] = ((byte) ((byte) (y2 >> 16) - 128));
				this.hitOffsets[2] = ((byte) ((byte) (y2 >> 8) - 128));
				this.hitOffsets[3] = ((byte) ((byte) y2 - 128));
				result = 2;
			}

			break;
		case 2:
			int y;

			// Bits 0-12 select the second rectangle; mode 2 returns 4 when it exists.
			if ((y = this.world.resources.rectAt(frameX & 0x1FFF)) != 0)
			{
				this.auxOffsets[0] = ((byte) ((byte) (y >>> 24) - 128));
				this.auxOffsets[1] = ((byte) ((byte) (y >> 16) - 128));
				this.auxOffsets[2] = ((byte) ((byte) (y >> 8) - 128));
				this.auxOffsets[3] = ((byte) ((byte) y - 128));
				result = 4;
			}

			break;
		}
		return result;
	}

	/**
	 * Applies damage to a unit hit by this effect.
	 * 
	 * @param unit
	 *            the hit unit
	 * @param dir
	 *            the direction of the hit
	 * @param reserved
	 *            not used
	 * @param unit2
	 *            the unit that caused the hit
	 */
	private void applyDamage(Unit unit, byte dir, short reserved, Unit unit2)
	{
		// Stores the owner's side here; the hit-box caller later replaces it with the hit id.
		unit.state[41] = this.owner.state[13];

		int criticalRate = 10;

		int luck = world.randomInt(100);

		int boost = 0;

		// Example: equipment value 8 gives 8 % 5 == 3 and boost (8 / 5 + 1) * 5 = 10.
		if ((unit != this.world.player) && (this.world.player.equipment[0][4] % 5 == 3) && (this.world.player.equipment[0][4] > 0))
		{
			boost = (this.world.player.equipment[0][4] / 5 + 1) * 5;
		}

		// from here on luck holds the damage multiplier in tenths, raised on a critical hit
		luck = luck < unit2.critBonus + unit2.attrs[8] / 28 + (unit2.attrs[24] + (unit2.bonusTimer > 0 ? unit2.skills[26][1] * 10 : 0)) / 14 + unit2.timers[0] + boost + unit2.skills[6][1] ? criticalRate + 10 + unit2.skills[6][1] : criticalRate;
		// On a critical hit the multiplier is 20 plus skills[6][1] tenths (22 for level 2, so
		// x2.2); otherwise it stays 10.
		criticalRate = luck;

		if (unit2 != this.world.player)
		{
			// Example: roll 100, defence sum 20, skills[16][1] = 2 and attrs[7] = 0 give 20 * 110
			// / 100 = 22 and 100 - 22 = 78.
			unit.hp[2] = values[4] - (unit.attrs[12] + unit.attrs[8] + unit.attrs[9]) * (100 + world.player.skills[16][1] * 5) / 100 * (100 - unit2.attrs[7]) / 100;

			// Kind 32 ignores the formula and always deals 10000 before the multiplier.
			if (attrs[4] == 32 )
				unit.hp[2] = 10000;
			
			if (world.player.rageTimer > 0)
			{
				unit.hp[2] += unit.hp[2] * world.player.skills[8][1] * 5 / 100;
			}

			if (world.player.guardTimer > 0)
			{
				unit.hp[2] -= (unit.hp[2] * world.player.skills[15][1] << 4) / 100;
			}

			// Kinds 27 and 28 start timers[9] and timers[10] on the target.
			if ( attrs[4] == 27 )
				unit.timers[9] = 2;
			
			if ( attrs[4] == 28 )
				unit.timers[10] = 20;
			
			if (attrs[4] == 29)
			{
				unit.hp[2] *= 5;
			}
			if (attrs[4] == 31)
			{
				unit.hp[2] <<= 1;
			}
			// The clamp runs after the kind multipliers, so negative damage never heals.
			if (unit.hp[2] < 0)
			{
				unit.hp[2] = 0;
			}
			
		}
		else
		{
			// Defence attrs[12] is cut by timers[4] percent and 3 percent per skills[24] level.
			unit.hp[2] = values[4] - unit.attrs[12] * (100 - this.world.player.timers[4] - 3 * this.world.player.skills[24][1]) / 100;

			if (this.attrs[4] == 14)
			{
				unit.hp[2] = unit.hp[2] * (90 + this.world.player.skills[9][1] * 10) / 100;
				unit.hp[2] += (this.world.player.attrs[24] + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 10 : 0)) * 3 / 2;

				// An active timers[9] on the target adds skills[17][1] times the player's bonus
				// stat.
				if (unit.timers[9] > 0)
				{
					unit.hp[2] += this.world.player.skills[17][1] * (this.world.player.attrs[24] + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 10 : 0));
				}
			}

			if (this.attrs[4] == 19)
			{
				unit.hp[2] = unit.hp[2] * (90 + this.world.player.skills[18][1] * 20) / 100;
				unit.hp[2] += (this.world.player.attrs[24] + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 10 : 0)) * 3 / 2;

				if ((this.world.player.bonusTimer > 0) && (unit.timers[11] > 0))
				{
					unit.hp[2] += (unit.hp[2] * this.world.player.skills[26][1] << 4) / 100;
				}
			}

			unit.hp[2] += unit.hp[2] * this.world.player.skills[23][1] / 100;

			if (unit.hp[2] < 0)
			{
				unit.hp[2] = 0;
			}

			if (this.world.player.rageTimer > 0)
			{
				unit.hp[2] += unit.hp[2] * this.world.player.skills[8][1] * 10 / 100;
			}

		}

		// Example: 78 with multiplier 22 gives 78 * 22 / 10 = 171.
		unit.hp[2] = unit.hp[2] * luck / 10;

		// The popup's second value is the length of the second entry of the critical or normal hit
		// animation list.
		int bounce = luck > 10 ? (short) ((short[]) this.world.resources.critAnimations.elementAt(1)).length : (short) ((short[]) this.world.resources.hitAnimations.elementAt(1)).length;

		// Popup entry: damage capped at 99999, animation length and multiplier.
		int[] damageCrit =
		{
		Math.min(unit.hp[2], 99999), bounce, luck
		};
		unit.popups.addElement(damageCrit);

		if (unit.state[10] == 11)
		{
			unit.state[21] = unit.state[31];
			unit.state[22] = unit.state[32];
		}

		// Every hit on a unit other than the player adds one to badgeCount and sets modeFlag to
		// 20.
		if (unit != this.world.player)
		{
			this.world.player.badgeCount += 1;
			this.world.player.modeFlag = 20;
		}

		// Units whose state[10] holds any listed value skip the hit reaction, timers[11] reset and
		// repeat clear.
		if ((unit.state[10] != 26) && ((unit.state[10] != 20) && (unit.state[10] != 21) && (unit.state[10] != 23) && (unit.state[10] != 24) && (unit.state[10] != 29) && (unit.state[10] != 30) && (unit.state[10] != 31) && (unit.state[10] != 37) && (unit.state[10] != 39) && (unit.state[10] != 25) && (unit.state[10] != 28)))
		{
			unit.timers[11] = 0;
			unit.setAction(dir, dir, 8);
			unit.state[42] = 0;
		}

		// The cap runs before the subtraction, so one hit removes at most 99999 hp.
		if (unit.hp[2] > 99999)
			unit.hp[2] = 99999;

		if (unit.state[39] == 1)
		{
			unit.state[39] = 2;
		}

		unit.hp[0] -= unit.hp[2];
		// A unit at zero hp or below is held at 0, loses its pending repeats and gets action 8.
		if (unit.hp[0] <= 0)
		{
			unit.hp[0] = 0;
			unit.state[42] = 0;
			unit.setAction(dir, dir, 8);
		}

		if (luck > 10)
		{
			unit.state[43] = 5;
			unit.state[45] = 4;
		}
		else
		{
			unit.state[43] = 4;
			unit.state[45] = 0;
		}

		// For units with state[13] above 1, the first hit fills the player's display fields; later
		// hits refresh hp only for a unit with the same state[13].
		if (unit.state[13] > 1)
		{

			if (!this.world.bossInfoShown)
			{
				this.world.bossInfoShown = true;
				this.world.player.forceTimer = 30;
				this.world.player.durations[0] = unit.hp[1];
				this.world.player.durations[1] = unit.hp[0];
				this.world.player.durations[2] = unit.attrs[25];
				this.world.player.durations[3] = unit.state[13];
				this.world.player.durations[4] = unit.state[24];

				String[] name =
				{
				""
				};

				// Reads the unit's row from the unit table with name as output; its first element
				// becomes the player's label.
				TextUtil.readField(this.world.resources.unitTable, unit.rowIndex, 0, 0, name, false);

				this.world.player.label = name[0];
			}
			else if (unit.state[13] == this.world.player.durations[3])
			{
				this.world.player.forceTimer = 30;
				this.world.player.durations[1] = unit.hp[0];
			}

		}
	}
}

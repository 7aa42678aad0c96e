/*
 * Models one map actor whose stats, animation and combat state live in packed arrays with fixed
 * slot meanings, all tied to one shared AppContext. A unit is constructed, sized by initStorage,
 * placed by setup, then filled from the unit, skill-set, skill and item tables by applyTemplate.
 * After that, stepTurn runs once per tick: it advances the animation, runs the behaviour for the
 * action code in state[10], and calls hitTargets to resolve damage against the other units in
 * world.units. setAction turns an action code and direction into the animation index state[7].
 * render, drawOverlay and drawEffects draw from the same arrays, and writeState and readState save
 * and restore them in one matching field order.
 */
package app.inventory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit {

  /**
   * hp[0] is the current value and hp[1] the maximum that applyTemplate and reset copy back into
   * hp[0]. hp[2] holds the damage computed for the latest hit in hitTargets; it is subtracted from
   * hp[0] and shown as a popup.
   */
  protected int[] hp;
  /**
   * attrs[0] and attrs[1] are the position used for stepping and drawing. attrs[2] is a countdown
   * that calls reset when it reaches zero. attrs[10] and attrs[11] bound the rolled damage, and
   * attrs[12] is subtracted from incoming damage. attrs[14] is passed to addExperience on defeat,
   * attrs[15] to attrs[20] hold slot item ids, and attrs[25] is the level. Small storage has only
   * the first three slots.
   */
  protected short[] attrs;
  /**
   * state[0] and state[1] are the current tile and state[2], state[3] the start tile. state[6] is
   * the frame within the animation and state[7] the animation index, where a negative value hides
   * the unit. state[8] is the script id, state[9] the step direction, state[10] the action code
   * and state[11] the facing. state[21] and state[22] are the frame delay and step size, with
   * their base values kept in state[31] and state[32]. Slots past 13 exist only with full storage.
   */
  protected byte[] state;

  /**
   * Optional second frame sequence drawn by drawOverlay; when it is longer than the current
   * animation it also stretches the frame cycle in stepTurn.
   */
  protected short[] overlay;

  protected byte phase = 0;

  // knockback: 1 and 2 push five steps once, 3 pushes one step per tick
  private byte attackMode = 0;
  /**
   * Push direction for knockback, set in hitTargets to the opposite of the direction the target
   * faces toward its attacker.
   */
  private byte knockbackDir = 0;
  /**
   * Set when this unit lands action 22. While it is true, hitTargets skips targets whose state[41]
   * already carries this unit's state[13]. setAction clears it on full units.
   */
  private boolean pinned = false;

  protected boolean looping = false;

  /**
   * Ticks since the last frame advance: stepTurn increments it, wraps it at 126 and sets it to 0
   * on every advance, so animTick % rate is zero exactly when rate ticks have passed.
   */
  protected byte animTick;
  protected AppContext world;
  private ScriptRunner events;
  private SpriteSpawner spawner;
  /**
   * Last result of updateInRange; each change sets the value 2 in world.dirtyFlags so a redraw is
   * requested.
   */
  protected boolean inRange;

  /**
   * frames[state[7]] is the frame list of one animation, and its entries are passed to
   * world.sprites. A null table marks a unit without graphics: setAction keeps it hidden and
   * overlapsRect gives it a fixed box.
   */
  protected short[][] frames;
  /**
   * Bits 4 to 9 form the type field tested throughout as (typeCode >> 4) & 0x3f, range 0..63. The
   * low four bits are the frame delay used for type 50. For example, 0x1A3 gives type 26 and delay
   * 3.
   */
  protected int typeCode;
  /**
   * One six-byte row per skill id, filled by applyTemplate: [0] kind, [1] level, [2] and [4] the
   * same table value, [3] the value passed to spawnProjectile, [5] another table value. Combat
   * formulas read only the level in [1].
   */
  protected byte[][] skills;
  /**
   * Each row holds a base power followed by pairs of values from the skill-set table, so its
   * length is 1 + 2n.
   */
  protected byte[][] altSkills;
  /**
   * Unit table row, saved with the unit and used to read the name column when the unit is first
   * hit as a boss.
   */
  protected short rowIndex;

  protected Vector effects;
  /**
   * Each entry is int[] {damage, remaining ticks, power}. stepTurn counts the ticks down and
   * removes the entry, and render picks the critical digits when power is above 10.
   */
  protected Vector popups;
  /**
   * byte[] tile steps consumed front first while the action is 1; arrival at a step removes it.
   */
  protected Vector moveQueue;
  /**
   * Per-frame multiplier read from frame info by applyFrameInfo mode 0. Multiplied by state[21],
   * it gives the ticks per frame; setAction resets it to 1.
   */
  protected byte speed;
  /**
   * Offsets of the damaging rectangle of the current frame, relative to the position.
   * applyFrameInfo fills them in mode 1 and zeroes them on every call.
   */
  protected byte[] hitBox;
  /**
   * Offsets of the body rectangle that overlapsRect tests, loaded by setup from the first frame
   * through applyFrameInfo mode 2.
   */
  protected byte[] attackBox;
  /**
   * Measured from the bounds of the first frame in setup. height lifts popups, status markers and
   * the overlay above the position.
   */
  protected short width;
  protected short height;

  /**
   * Slots 0 to 7 hold equipment bonuses summed by applyTemplate and read as chances or percentages
   * in hitTargets and rollHit. Slots 8 to 13 are status countdowns lowered on every second tick by
   * stepTurn; render draws markers for 9, 11 and 13.
   */
  protected short[] timers;

  protected byte critBonus;
  /**
   * Set when an action finishes its animation cycle or holds its last frame; setup clears it along
   * with moved and acted.
   */
  protected boolean turnDone;
  protected boolean moved;
  protected boolean acted;
  /**
   * Stays -1 for units that have no frames.
   */
  protected int groupId;
  /**
   * When positive, selects row effectFrames - 1 of the type-52 effect sprite that drawEffects
   * plays once before clearing this back to zero.
   */
  protected byte effectFrames = 0;
  /**
   * Records whether storage is full. writeState writes it first so that readState can size the
   * arrays before reading anything else.
   */
  private boolean hasExtraData;
  private byte effectFrame = 0;

  /**
   * Action 80 returns to idle at the end of its cycle only while this is zero.
   */
  private byte cooldown = 0;
  /**
   * Only the player's value is read: while it is positive, hitTargets ignores every attacker that
   * is not type 1.
   */
  protected byte invulnerableTime = 0;

  /**
   * Countdowns stored in the save data. A positive rageTimer also drains 2% of max hp at every
   * multiple of 60 ticks.
   */
  protected short rageTimer = 0;
  protected short bonusTimer = 0;
  protected short guardTimer = 0;
  protected short slowTimer = 0;
  /**
   * Lowered every second tick; when it runs out, the unit turns toward the player and starts
   * action 45.
   */
  protected short stunTimer = 0;

  /**
   * For a type-1 unit, zero makes action 80 end on its very first tick.
   */
  protected byte ignoreLevel = 0;

  private static boolean autoPlay;
  /**
   * While set, walking the queue uses the animation set at +44; at the end of the queue it is
   * cleared and the unit enters action 12.
   */
  protected boolean retreating = false;

  /**
   * Shared by all units: set when a unit at zero hp leaves action 8 for the dying action, and
   * cleared when a defeat completes.
   */
  public static boolean inCombat;

  static {
    int[] values = { 273678753, 689963808, -1991245422 };
    inCombat = false;
  }

  /**
   * Tile cells chosen by rollScatter. Only the first three rows are written, and action 44 uses
   * the first two.
   */
  private byte[][] scatterCells = new byte[5][2];

  /**
   * Caches the world's script runner and spawner, so both must exist before a unit is built. The
   * arrays sized by initStorage stay null until that method runs.
   */
  public Unit(AppContext world) {
    this.world = world;
    events = world.scriptRunner;
    spawner = world.spawner;
    moveQueue = new Vector();
    hitBox = new byte[4];
    attackBox = new byte[4];
    speed = 1;
  }

  /**
   * Full storage is needed by any unit that takes part in stepTurn's status logic, hitTargets,
   * reset or the extra save fields, since those read timers, popups and high state slots without
   * null checks. Small storage suits static objects.
   */
  final void initStorage(boolean full) {
    if (full) {
      hp = new int[3];
      skills = new byte[35][6];
      attrs = new short[26];
      state = new byte[61];
      effects = new Vector();
      popups = new Vector();
      timers = new short[14];
    } else {
      attrs = new short[3];
      state = new byte[14];
    }

    // A negative animation index hides the unit until setAction gives it an animation.
    state[7] = -1;
  }

  /**
   * Reports true for hidden units, for units in action 5, and, when checkType is set, for any type
   * value of 45 or above. For example, typeCode 0x2D0 has type 45 and counts as inactive.
   */
  final boolean isInactive(boolean checkType) {
    if (state[7] < 0) {
      return true;
    }
    if (state[10] == 5) {
      return true;
    }

    int typeValue;
    if (checkType && (typeValue = (typeCode >> 4 & 0x3f)) >= 45) {
      return true;
    }

    return false;
  }

  /**
   * Tests whether the unit's body rectangle, placed at its converted position, intersects rect. A
   * frame-less unit always gets a box of half the world.metrics[10] and [11] sizes plus 2, while a
   * hidden or dying unit with frames never overlaps.
   */
  final boolean overlapsRect(short[] rect) {
    int x1 = attackBox[0];
    int y1 = attackBox[1];
    int x2 = attackBox[2];
    int y2 = attackBox[3];

    if (frames == null) {
      // With world.metrics[10] equal to 16, for example, the box spans -10 to 10 horizontally.
      x1 = -((world.metrics[10] >> 1) + 2);
      y1 = -((world.metrics[11] >> 1) + 2);
      x2 = (world.metrics[10] >> 1) + 2;
      y2 = (world.metrics[11] >> 1) + 2;
    } else if (isInactive(false)) {
      return false;
    }

    short[] pos = world.convertPosition(attrs[0], attrs[1], null, false);
    return TextUtil.intersects(rect, new short[] {
        (short) (pos[0] + x1), (short) (pos[1] + y1),
        (short) (pos[0] + x2), (short) (pos[1] + y2) });
  }

  /**
   * Records the step direction, action and facing, then maps the action plus direction to an
   * animation index in state[7]. Most branches also restart the frame counter in state[6], so the
   * new animation starts from its first frame.
   */
  final void setAction(int moveDir, int dir, int action) {
    state[9] = (byte) moveDir;
    state[10] = (byte) action;
    state[11] = (byte) dir;

    // Only full units have slot 41, the last-attacker mark. Clearing it here, together with
    // pinned, lets the unit be hit again by the same side.
    if (state.length > 14) {
      state[41] = -1;
      pinned = false;
    }

    speed = 1;

    // Without frames there is nothing to play, so the unit is hidden whatever action was asked.
    if (frames == null) {
      state[7] = -1;
      return;
    }

    // Directions add an offset of 0 to 3 to a base index per action. For example, action 1 with
    // direction 2 gives 2 + (1 << 2) = 6, and action 20 with direction 1 gives 21.
    switch (state[10]) {
    default:
      // Unknown actions, 0 and 7 also clear state[12], the selector used by action 3.
      state[12] = 0;
      state[6] = 0;
      state[7] = (byte) dir;
      break;

    case 7: // fall through
    case 0:
      state[12] = 0;
      state[6] = 0;
      state[7] = (byte) dir;
      break;

    case 1:
      state[6] = 0;
      state[7] = (byte) (dir + (state[10] << 2));
      break;

    case 2:
      state[6] = 0;
      state[7] = (byte) (dir + 95);
      break;

    case 3:
      state[6] = 0;
      // The player branch also flags world.player.pendingTurn and plays sprite effect 21 +
      // state[12]. Its indices run four higher than the other branch, so state[12] equal to 1 with
      // direction 3 gives 3 + 20 + 4 = 27.
      if (state[13] == 1) {
        this.world.player.pendingTurn = true;
        state[7] = (byte) (dir + 20 + (state[12] << 2));

        this.world.sprites.playEffect(21 + state[12]);
      } else {
        state[7] = (byte) (dir + 16 + (state[12] << 2));
      }
      break;

    case 5:
      state[6] = 0;
      if (state[13] == 1) {
        state[7] = (byte) (dir + 16);
      } else {
        state[7] = (byte) (dir + 12);
      }
      break;

    case 6:
      state[6] = 0;
      if (state[13] == 1) {
        state[7] = (byte) (dir + 59);
      } else {
        state[7] = (byte) (dir + 20);
      }
      break;

    case 8:
      state[6] = 0;
      // Direction plus 12 applies only to the player while attackMode is 3; every other hit
      // reaction uses direction plus 8.
      if (state[13] == 1 && attackMode == 3) {
        state[7] = (byte) (dir + 12);
      } else {
        state[7] = (byte) (dir + 8);
      }
      break;

    case 9:
      state[6] = 0;
      state[7] = (byte) (dir + 12);
      break;

    // Actions 11, 12, 63 and 64 leave state[6] as it is, so the new animation continues from the
    // current frame number.
    case 11:
      state[7] = (byte) (dir + 44);
      break;

    case 12:
      state[7] = (byte) (dir + 40);
      break;

    case 20:
      state[6] = 0;
      state[7] = (byte) (dir + 20);
      break;

    case 21:
      state[6] = 0;
      state[7] = (byte) (dir + 24);
      break;

    case 22:
      state[6] = 0;
      state[7] = (byte) (dir + 28);
      break;

    case 23:
      state[6] = 0;
      state[7] = (byte) (dir + 20);
      break;

    case 24:
      state[6] = 0;
      state[7] = (byte) (dir + 20);
      break;
    case 25:
      state[6] = 0;
      state[7] = (byte) (dir + 20);
      break;
    case 26:
      state[6] = 0;
      state[7] = (byte) (dir + 24);
      break;
    case 27:
      state[6] = 0;
      state[7] = (byte) (dir + 28);
      break;
    case 28:
      state[6] = 0;
      state[7] = (byte) (dir + 20);
      break;
    case 29:
      state[6] = 0;
      state[7] = (byte) (dir + 20);
      break;
    case 30:
      // fall through
    case 31:
      state[6] = 0;
      state[7] = (byte) (dir + 16);
      break;
    case 32:
      state[6] = 0;
      state[7] = (byte) (dir + 20);
      break;
    case 33:
      state[6] = 0;
      state[7] = (byte) (dir + 24);
      break;
    case 34:
      state[6] = 0;
      state[7] = (byte) (dir + 20);
      break;
    case 35:
      state[6] = 0;
      state[7] = (byte) (dir + 24);
      break;
    case 36:
      state[6] = 0;
      state[7] = (byte) (dir + 24);
      break;
    case 37:
      state[6] = 0;
      state[7] = (byte) (dir + 20);
      break;
    case 38:
      state[6] = 0;
      state[7] = (byte) (dir + 20);
      break;
    case 39:
      state[6] = 0;
      state[7] = (byte) (dir + 20);
      break;
    case 40:
      state[6] = 0;
      state[7] = (byte) (dir + 20);
      break;
    case 41:
      state[6] = 0;
      state[7] = (byte) (dir + 24);
      break;
    // Actions 42 to 44 and 60 ignore the direction and use one fixed animation.
    case 42:
      state[6] = 0;
      state[7] = (byte) (20);
      break;
    case 43:
      state[6] = 0;
      state[7] = (byte) (21);
      break;
    case 44:
      state[6] = 0;
      state[7] = (byte) (22);
      break;
    case 45:
      state[6] = 0;
      state[7] = (byte) (dir + 12);
      break;
    case 46: // fall through
    case 47: // fall through
    case 48: // fall through
    case 49:
      state[6] = 0;
      // Maps 46, 47, 48 and 49 to animations 16 to 19; for example, action 48 gives 16 + 48 - 46 =
      // 18.
      state[7] = (byte) (16 + state[10] - 46);
      break;
    case 50:
      state[6] = 0;
      state[7] = (byte) (dir + 20);
      break;
    case 51:
      state[6] = 0;
      state[7] = (byte) (dir + 24);
      break;

    case 60:
      state[6] = 0;
      state[7] = (byte) (48);
      break;
    case 61:
      state[6] = 0;
      state[7] = (byte) (dir + 9 + 40);
      break;
    case 62:
      state[6] = 0;
      state[7] = (byte) (dir + 13 + 40);
      break;
    case 63:
      state[7] = (byte) (58);
      break;
    case 64:
      state[7] = (byte) (57);
      break;
    case 65:
      // Actions 65 to 75 each use a block of four animations starting at 63 + 4k, where action 73
      // skips one block.
      state[6] = 0;
      state[7] = (byte) (dir + 12 + 51);
      break;
    case 66:
      state[6] = 0;
      state[7] = (byte) (dir + 12 + 55);
      break;
    case 67:
      state[6] = 0;
      state[7] = (byte) (dir + 12 + 59);
      break;
    case 68:
      state[6] = 0;
      state[7] = (byte) (dir + 12 + 63);
      break;
    case 69:
      state[6] = 0;
      state[7] = (byte) (dir + 12 + 67);
      break;
    case 70:
      state[6] = 0;
      state[7] = (byte) (dir + 12 + 71);
      break;
    case 71:
      state[6] = 0;
      state[7] = (byte) (dir + 12 + 75);
      break;
    case 72:
      state[6] = 0;
      state[7] = (byte) (dir + 12 + 79);
      break;
    case 73:
      state[6] = 0;
      state[7] = (byte) (dir + 12 + 87);
      break;
    case 74:
      state[6] = 0;
      state[7] = (byte) (dir + 12 + 91);
      break;
    case 75:
      state[6] = 0;
      state[7] = (byte) (dir + 12 + 95);
      break;
    case 80:
      state[6] = 0;
      // With state[13] equal to 1, action 80 uses the block at 36, and in every other case the
      // block at 20.
      if (state[13] == 1) {
        state[7] = (byte) (dir + 12 + 24);
      } else {
        state[7] = (byte) (dir + 20);
      }
      break;

    }
  }

  /**
   * With levelUp set, adds fixed gains and refills the unit. Otherwise it builds the whole unit
   * from table row rowIdx of world.sprites.unitTable: movement values, slots, behaviour digits,
   * alternate skills, skills, base stats, and for state[13] equal to 1 the equipment bonuses. It
   * needs full storage and frames, and it does nothing for type 50.
   */
  final void applyTemplate(int level, int rowIdx, boolean levelUp) {
    if (frames == null) {
      return;
    }
    if (((typeCode >> 4) & 0x3f) == 50) {
      return;
    }

    attrs[25] = (short) level;

    // Each level gained adds 30 max hp and 10 to attrs[6], refills hp[0] and attrs[4], and gives
    // the player 5 stat points. A level above 255 is clamped and gets no gains.
    if (levelUp) {
      if (attrs[25] > 255) {
        attrs[25] = 255;
        return;
      }

      hp[1] += 30;
      attrs[6] += 10;
      hp[0] = hp[1];
      attrs[4] = attrs[6];

      this.world.player.statPoints += 5;
    } else {
      // A non-positive level is derived from the player's level offset by world.random(5) - 1,
      // then kept in 1..255. For example, player level 10 with a random result of 3 gives 12.
      if (attrs[25] <= 0) {
        attrs[25] = this.world.player.attrs[25];
        attrs[25] += this.world.random(5) - 1;
        if (attrs[25] <= 0) {
          attrs[25] = 1;
        } else if (attrs[25] > 255) {
          attrs[25] = 255;
        }
      }

      rowIndex = (short) rowIdx;

      // Columns 11 and 12 become the frame delay and step size. Their copies in state[31] and
      // state[32] are the base values that timers, reset and actions 63 and 64 restore.
      state[20] = (byte) TextUtil.readField(this.world.sprites.unitTable, rowIdx, 10, 0,
          null, false);
      state[21] = (byte) TextUtil.readField(
          this.world.sprites.unitTable, rowIdx, 11, 0, null, false);
      state[31] = state[21];
      state[22] = (byte) TextUtil.readField(
          this.world.sprites.unitTable, rowIdx, 12, 0, null, false);
      state[32] = state[22];
      state[30] = (byte) TextUtil.readField(this.world.sprites.unitTable, rowIdx, 21, 0,
          null, false);

      // Columns 13 to 18 describe six slots. The player's cells hold one number, stored in
      // attrs[15 + i]. Other units use "a|b|c|d": a goes to state[49 + i]; when more than one part
      // exists, b goes to attrs[15 + i] and c to state[14 + i]; an optional d goes to state[55 +
      // i].
      for (int i = 0; i < 6; ++i) {
        String[] str = { "" };
        TextUtil.readField(this.world.sprites.unitTable, rowIdx, i + 13, 0, str,
            false);

        if (state[13] == 1) {
          attrs[i + 15] = (short) Integer
              .parseInt(str[0]);
        } else {
          String[] parts = TextUtil.split(str[0], '|');
          state[49 + i] = (byte) Integer.parseInt(parts[0]);
          String[] parts2 = TextUtil.split(str[0], '|');
          if (parts2.length > 1) {
            attrs[i + 15] = (short) Integer
                .parseInt(parts2[1]);
            state[i + 14] = (byte) Integer
                .parseInt(parts2[2]);
            String[] moreparts = TextUtil.split(str[0], '|');
            if (moreparts.length > 3) {
              state[i + 55] = (byte) Integer
                  .parseInt(moreparts[3]);
            }
          }
        }
      }

      // Column 1 is split into four decimal digits in state[23] to state[26]. For example, 2130
      // gives 2, 1, 3, 0: the loop takes 2130 / 1000, keeps 130, then 130 / 100 and so on.
      // state[39] copies the second digit; hitTargets changes a 1 there to 2.
      short aiCode = (short) TextUtil.readField(this.world.sprites.unitTable, rowIdx, 1,
          0, null, false);
      int digit = 1000;
      for (int i = 0; i < 4; ++i) {
        state[i + 23] = (byte) (aiCode / digit);
        aiCode -= state[i + 23] * digit;
        digit /= 10;
      }
      state[39] = state[24];

      // Column 20 has the form "ids%powers", with '/' between entries. Each id is a row of the
      // skill-set table whose columns 0 and 1 are parallel '/' lists.
      String[] s = { "" };
      TextUtil.readField(this.world.sprites.unitTable, rowIdx, 20, 0, s, false);
      if (!s[0].equals("")) {
        s = TextUtil.split(s[0], '%');
        String[] altSkills = TextUtil.split(s[0], '/');
        String[] basePowers = TextUtil.split(s[1], '/');
        String[] s1 = { "" };
        String[] s2 = { "" };

        this.altSkills = new byte[altSkills.length][];
        for (int i = 0; i < altSkills.length; ++i) {
          TextUtil.readField(this.world.sprites.skillSetTable, Integer
              .parseInt(altSkills[i]), 0, 0, s1, false);
          TextUtil.readField(this.world.sprites.skillSetTable, Integer
              .parseInt(altSkills[i]), 1, 0, s2, false);

          s1 = TextUtil.split(s1[0], '/');
          s2 = TextUtil.split(s2[0], '/');

          // Interleaves the two lists after the base power. For example, power 3 with lists "4/7"
          // and "1/2" gives {3, 4, 1, 7, 2}.
          this.altSkills[i] = new byte[1 + (s1.length << 1)];
          this.altSkills[i][0] = (byte) Integer.parseInt(basePowers[i]);
          for (int k = 0; k < s1.length; ++k) {
            this.altSkills[i][1 + (k << 1)] = (byte) Integer
                .parseInt(s1[k]);
            this.altSkills[i][1 + (k << 1) + 1] = (byte) Integer
                .parseInt(s2[k]);
          }
        }
      }

      s[0] = "";
      // Column 22 has the form "ids%levels". Each id is also the row read from the skill table,
      // and the levels list must have an entry for every id.
      TextUtil.readField(this.world.sprites.unitTable, rowIdx, 22, 0, s, false);
      if (!s[0].equals("")) {
        String[] props = TextUtil.split(s[0], '%');

        String[] idsStr = TextUtil.split(props[0], '/');
        String[] levelsStr = TextUtil.split(props[1], '/');

        for (int i = 0; i < idsStr.length; ++i) {
          byte skillPos = (byte) Integer.parseInt(idsStr[i]);
          skills[skillPos][0] = SpriteSpawner.getSkillKind(skillPos);
          skills[skillPos][1] = (byte) Integer.parseInt(levelsStr[i]);
          skills[skillPos][3] = (byte) TextUtil.readField(
              this.world.sprites.skillTable, skillPos, 1, 0, null, false);
          skills[skillPos][5] = (byte) TextUtil.readField(
              this.world.sprites.skillTable, skillPos, 8, 0, null, false);
          skills[skillPos][2] = skills[skillPos][4] = (byte) TextUtil
              .readField(this.world.sprites.skillTable, skillPos, 4, 0, null, false);
        }
      }

      // Column 2 sets the hp maximum, and columns 3 to 6 set attrs[6] to attrs[9].
      for (int i = 0; i < 5; ++i) {
        if (i == 0) {
          hp[1] = TextUtil.readField(this.world.sprites.unitTable, rowIdx, i + 2,
              0, null, false);
        } else {
          attrs[i + 5] = (short) TextUtil.readField(this.world.sprites.unitTable, rowIdx, i + 2,
              0, null, false);
        }

      }

      attrs[24] = (short) TextUtil.readField(this.world.sprites.unitTable, rowIdx, 24, 0,
          null, false);
      attrs[10] = (short) TextUtil.readField(this.world.sprites.unitTable, rowIdx, 7, 0, null,
          false);
      attrs[12] = (short) TextUtil.readField(this.world.sprites.unitTable, rowIdx, 9, 0, null,
          false);

      if (state[13] == 1) { // player
        // Copies each slot item into world.player.equipment: its row starts with the item id, gets
        // a count of 1 and column 1 of the item table, and every other field is cleared.
        for (int i = 0; i < this.world.player.equipment.length; ++i) {
          this.world.player.equipment[i][0] = this.world.player.attrs[i + 15];
          this.world.player.equipment[i][1] = this.world.player.equipment[i][4] = this.world.player.equipment[i][5] = this.world.player.equipment[i][6] = this.world.player.equipment[i][7] = this.world.player.equipment[i][8] = this.world.player.equipment[i][9] = 0;
          this.world.player.equipment[i][2] = 1;
          this.world.player.equipment[i][3] = (short) TextUtil
              .readField(this.world.sprites.itemTable, this.world.player.attrs[i + 15] - 1, 1, 0, null, false);
        }

        // A bonus applies only when the items in attrs[16] to attrs[19] all share the same
        // positive set id from world.getSetId. It later unlocks the timer bonuses of every slot.
        int bonus = 0;
        if ((attrs[16] != 0)
            && (this.world.getSetId(attrs[16]) > 0)
            && (this.world.getSetId(attrs[16]) == this.world.getSetId(attrs[17]))) {
          if ((this.world.getSetId(attrs[16]) == this.world.getSetId(attrs[18]))
              && (this.world.getSetId(attrs[16]) == this.world.getSetId(attrs[19]))) {
            bonus = 25;
          }
        }

        // Item rows are numbered from id 1, so id n reads row n - 1. Column 7 always adds to
        // attrs[12], and the first slot also adds column 6 to attrs[21].
        for (int i = 0; i < 6; ++i) {
          if (attrs[i + 15] != 0) {
            short statMask = (short) TextUtil
                .readField(this.world.sprites.itemTable, attrs[i + 15] - 1, 2, 0, null, false);
            short value = (short) TextUtil
                .readField(this.world.sprites.itemTable, attrs[i + 15] - 1, 7, 0, null, false);
            attrs[12] += value;

            if (i == 0) {
              value = (short) TextUtil
                  .readField(this.world.sprites.itemTable, attrs[i + 15] - 1, 6, 0,
                      null, false);
              attrs[21] += value;
            }

            // Bits 0 to 4 of the mask pick which of attrs[5] to attrs[9] gain a value. The values
            // are read in order from column 3, and bit 0 also raises the hp maximum. For example,
            // mask 5 reads column 3 into attrs[5] and hp[1], then column 4 into attrs[7].
            byte buffStep = 3;
            if (statMask > 0) {
              for (int j = 0; j < 5; ++j) {
                if (((statMask >> j) & 1) == 1) {
                  value = (short) TextUtil
                      .readField(this.world.sprites.itemTable, attrs[i + 15] - 1,
                          buffStep, 0, null, false);

                  attrs[j + 5] += value;
                  if (j == 0) {
                    hp[1] += value;
                  }
                  buffStep++;
                }
              }
            }

            // Bits 0 to 7 of column 8 add consecutive values from column 9 onward into timers[0]
            // to timers[7]. This counts only for the first and last slots, or for any slot when
            // the set bonus applies.
            value = (short) TextUtil.readField(this.world.sprites.itemTable, attrs[i + 15] - 1, 8, 0, null, false);
            if ((value > 0) && ((i == 0) || (i == 5) || (bonus > 0))) {
              buffStep = 0;
              for (int j = 0; j < 8; ++j) {
                if (((value >> j) & 1) == 1) {
                  short val = (short) TextUtil.readField(this.world.sprites.itemTable,
                      attrs[i + 15] - 1,
                      buffStep + 9, 0, null, false);
                  timers[j] += val;

                  buffStep++;
                }
              }
            }

          }
        }
      } else {
        attrs[11] = (short) TextUtil.readField(this.world.sprites.unitTable, rowIdx, 8, 0,
            null, false);
      }

      attrs[14] = (short) TextUtil.readField(this.world.sprites.unitTable, rowIdx, 19, 0,
          null, false);

      critBonus = (byte) TextUtil.readField(this.world.sprites.unitTable, rowIdx, 23, 0,
          null, false);

      // Starts the unit at full hp and copies attrs[6] into attrs[4] after all bonuses are summed.
      hp[0] = hp[1];
      attrs[4] = attrs[6];
    }
  }

  /**
   * Places the unit on tile (x, y), remembering it as the start tile, and converts it to a
   * position in attrs[0] and attrs[1]. Units given frames also store the type code, frames and
   * group, load attackBox from the first frame, and measure width and height from that frame's
   * bounds. The unit stays hidden until setAction runs.
   */
  final void setup(int x, int y, short[][] frameData, int typeCd,
      int scriptId, int groupVal) {
    state[0] = state[2] = (byte) x;
    state[1] = state[3] = (byte) y;
    // The state length shows which storage initStorage chose. -1 in slots 27 and 28 means no walk
    // target for the path logic in stepTurn.
    if (state.length > 14) {
      state[27] = state[28] = -1;
      hasExtraData = true;
    } else {
      hasExtraData = false;
    }

    inRange = false;
    this.world.tileToPixel(state[2], state[3], attrs);

    state[8] = (byte) scriptId;
    state[7] = -1;
    groupId = -1;
    if (frameData != null) {
      this.typeCode = typeCd;
      this.frames = frameData;
      groupId = groupVal;
      applyFrameInfo(0, 0, 2);
      short[] box = new short[4];
      int start = 0;
      short[] frame = frames[start];
      this.world.sprites.frameBounds(x, y, frame[start], box, -1);
      width = (short) (box[2] - box[0]);
      height = (short) (box[3] - box[1]);
    }
    // Stops any pending reset countdown and clears the per-turn flags.
    attrs[2] = 0;
    turnDone = moved = acted = false;
  }

  /**
   * For modes below 2, returns the position's attrs[1]. Otherwise it combines the tile into one
   * number that grows by 100 per row and falls by 1 per column: tile (5, 3) gives 100 + 300 - 5 =
   * 395.
   */
  final int rangeValue(int mode) {
    if (mode < 2) {
      return attrs[1];
    }
    return 100 + (state[1] * 100) - state[0];
  }

  /**
   * Decides whether the unit is on screen and returns that result. A frame-less unit is tested by
   * tile against viewport[2] to viewport[5] with one tile of margin. A visible unit is tested by
   * the bounds of its current frame, drawn at its position plus the viewport offsets, against
   * rect. A hidden unit with frames is never in range.
   */
  final boolean updateInRange(short[] rect) {
    boolean flag = false;

    if (state[7] >= 0 || frames == null) {
      if (frames == null) {
        flag = (state[0] >= this.world.viewport[2] - 1)
            && (state[0] < this.world.viewport[4] + 1)
            && (state[1] >= this.world.viewport[3] - 1)
            && (state[1] < this.world.viewport[5] + 1);
      } else {
        short[] box = new short[4];

        int px = attrs[0] + this.world.viewport[6];
        int py = attrs[1] + this.world.viewport[7];
        short[] frame = frames[(state[7])];

        // state[6] can pass the end of the animation when a longer overlay stretches the cycle, so
        // the index is clamped to the last frame.
        int start = Math.min(state[6], frame.length - 1);
        this.world.sprites.frameBounds(px, py, frame[start], box, -1);
        flag = TextUtil.intersects(rect, box);
      }
    }

    if (inRange != flag) {
      this.world.dirtyFlags |= 2;
      inRange = flag;
    }

    return flag;
  }

  /**
   * Draws the current frame at the position shifted by viewport[6] and viewport[7], clipped to
   * clip. Full units then add the hit flash, damage popups, a miss marker and markers for status
   * timers 9, 11 and 13.
   */
  final void render(Graphics graphics, short[] clip) {
    if (state[7] < 0) {
      return;
    }
    int px = attrs[0] + this.world.viewport[6];
    int py = attrs[1] + this.world.viewport[7];

    this.world.sprites.drawFrame(graphics, frames[state[7]], px,
        py, Math.min(state[6],
            frames[state[7]].length - 1), -1, clip);

    if (state.length > 14) {
      // state[43] counts down after a hit, from 5 for a critical or 4 for a normal hit, and the
      // frame drawn is the sprite length minus that count, so the flash plays forward. state[45]
      // equal to 4 or 5 picks the second sprite list.
      if (state[43] > 0) {
        int tab = 0;
        int line = 0;
        if (state[45] == 4) {
          tab = 1;
          line = 0;
        } else if (state[45] == 5) {
          tab = 1;
          line = 1;
        }
        this.world.sprites.drawFrame(graphics,
            this.world.sprites.unitSprites[this.world.spawnLists[0][tab]][line],
            px,
            py - 5,
            this.world.sprites.unitSprites[this.world.spawnLists[0][tab]][line].length
                - state[43], -1, clip);

        // When a critical flash starts on a unit other than the player, the player's flashTimer is
        // set to 10.
        if ((tab == 1) && (this != this.world.player)
            && (state[43] == 5)) {
          this.world.player.flashTimer = 10;
        }
      }

      if (popups != null) {
        for (int i = 0; i < popups.size(); ++i) {
          int[] popup = (int[]) popups.elementAt(i);
          // A popup whose power is above 10 was a critical hit. Its frame counts up as popup[1]
          // falls, using base 8 for critical digits and 12 for normal ones.
          if (popup[2] > 10) {
            this.world.sprites
                .drawDigits(
                    graphics,
                    this.world.sprites.critDigits,
                    px,
                    py - height / 2,
                    8 - popup[1],
                    new StringBuffer().append(popup[0])
                        .toString(), clip);
          } else {
            this.world.sprites
                .drawDigits(
                    graphics,
                    this.world.sprites.hitDigits,
                    px,
                    py - height / 2,
                    12 - popup[1],
                    new StringBuffer().append(popup[0])
                        .toString(), clip);
          }
        }
      }

      // state[47] and state[48] are countdowns shown as frames 18 - n and 5 - n of sprite sets.
      // hitTargets sets state[48] to 5 when an attack misses.
      if (state[47] > 0) {
        this.world.sprites.drawFrame(graphics,
            this.world.sprites.unitSprites[this.world.spawnLists[0][1]][1],
            px, py,
            18 - state[47], -1, clip);
      }

      if ((timers != null) && (timers[9] > 0)) {
        // Finds the entry in spawnLists[1] whose effect type field is 54. It falls back to entry 0
        // when none matches, and animates by world.ticks[0].
        int eft = 0;
        for (int i = 0; i < this.world.spawnLists[1].length; ++i) {
          short id = this.world.spawnLists[1][i];
          int typeValue;
          if (((typeValue = this.world.sprites.effectInfo[id] >> 4) & 0x3f) == 54) {
            eft = i;

            break;
          }
        }
        this.world.sprites.drawFrame(graphics,
            this.world.sprites.unitSprites[this.world.spawnLists[1][eft]][0], px,
            py - height, this.world.ticks[0],
            -1, clip);
      }

      if ((timers != null) && (timers[11] > 0)) {
        int eft = 0;
        for (int i = 0; i < this.world.spawnLists[1].length; ++i) {
          short id = this.world.spawnLists[1][i];
          int typeValue;
          if (((typeValue = this.world.sprites.effectInfo[id] >> 4) & 0x3f) == 60) {
            eft = i;

            break;
          }
        }
        this.world.sprites.drawFrame(graphics,
            this.world.sprites.unitSprites[this.world.spawnLists[1][eft]][0], px,
            py, this.world.ticks[0], -1, clip);
      }

      if ((timers != null) && (timers[13] > 0)) {
        int eft = 0;
        for (int i = 0; i < this.world.spawnLists[1].length; ++i) {
          short id = this.world.spawnLists[1][i];
          int typeValue;
          if (((typeValue = this.world.sprites.effectInfo[id] >> 4) & 0x3f) == 61) {
            eft = i;
            break;
          }
        }
        // During actions 11 and 12 the marker for timer 13 is drawn 50 higher.
        if ((state[10] == 11)
            || (state[10] == 12)) {
          this.world.sprites.drawFrame(graphics,
              this.world.sprites.unitSprites[this.world.spawnLists[1][eft]][0], px,
              py - 50, this.world.ticks[0],
              -1, clip);
        } else {
          this.world.sprites.drawFrame(graphics,
              this.world.sprites.unitSprites[this.world.spawnLists[1][eft]][0], px,
              py, this.world.ticks[0], -1, clip);
        }
      }

      if (state[48] > 0) {
        this.world.sprites.drawFrame(graphics,
            this.world.sprites.unitSprites[this.world.spawnLists[0][1]][2],
            px, py,
            5 - state[48], -1, clip);
      }
    }
  }

  /**
   * Draws the overlay using the same frame counter as the body, clamped to the overlay's length,
   * and lifted by height while shifted down by half of world.screenSize[1].
   */
  final void drawOverlay(Graphics graphics, short[] clip) {
    if (overlay != null) {
      this.world.sprites.drawFrame(graphics,
          overlay,
          attrs[0] + this.world.viewport[6],
          attrs[1] + this.world.viewport[7] - height
              + this.world.screenSize[1] / 2, Math.min(state[6],
              overlay.length - 1), -1, clip);
    }
  }

  /**
   * Plays row effectFrames - 1 of the type-52 effect sprite above the unit, advancing one frame
   * per call. After the last frame both counters return to zero, so each trigger plays once.
   */
  final void drawEffects(Graphics graphics) {
    if (effectFrames > 0) {
      int eft = 0;
      for (int i = 0; i < this.world.spawnLists[1].length; ++i) {
        short id = this.world.spawnLists[1][i];
        int typeValue;
        if (((typeValue = this.world.sprites.effectInfo[id] >> 4) & 0x3f) == 52) {
          eft = i;
          break;
        }
      }
      this.world.sprites.drawFrame(graphics,
          this.world.sprites.unitSprites[this.world.spawnLists[1][eft]][effectFrames - 1],
          attrs[0] + this.world.viewport[6], attrs[1]
              + this.world.viewport[7] - height,
          effectFrame, -1, null);

      ++effectFrame;
      if (effectFrame > this.world.sprites.unitSprites[this.world.spawnLists[1][eft]][effectFrames - 1].length - 1) {
        effectFrame = 0;
        effectFrames = 0;
      }
    }
  }

  /**
   * Per-tick hook, empty here. stepTurn calls it with the key and a flag for a frame advance only
   * for state[13] equal to 1, outside world.holding, and while neither timer 9 nor timer 11 runs.
   */
  void onFrame(int key, boolean frameAdvanced) {
  }

  /**
   * Hook for actions 11, 63 and 64, returning false here. For action 11, a true result makes
   * stepTurn return true at once.
   */
  boolean tryAction(int type, byte action) {
    return false;
  }

  /**
   * A unit with a script queues it as a runner in mode 2 and switches the world to mode 17 with
   * screen 4 as the previous screen. Any unit then returns to the idle action and is hidden. The
   * forced -1 must come after setAction, which would otherwise pick a visible idle animation.
   */
  void onDefeat() {
    if (state[8] > 0) {
      ScriptRunner script = new ScriptRunner(state[8], 2,
          this.world.scriptTarget(0xffffffff, state[8], 0, false),
          this);
      this.world.runners.addElement(script);
      this.world.sprites.previousScreen = 4;
      this.world.setMode(0, 17, true);
    }

    setAction(state[9], state[11], 0);
    state[7] = -1;
  }

  /**
   * Reads fields in exactly the order writeState writes them. The leading flag is read first
   * because initStorage must size state before stream.read(state) fills it; a save with the wrong
   * length would misalign every later field.
   */
  final void readState(DataInputStream stream) throws IOException {
    hasExtraData = stream.readBoolean();
    initStorage(hasExtraData);

    // The arrays from TextUtil.readArray replace the ones just allocated by initStorage, while
    // state, hitBox and attackBox keep their allocated sizes and are filled in place.
    this.hp = (int[]) TextUtil.readArray(stream, 0, 1);
    attrs = (short[]) TextUtil.readArray(stream, 0, 2);
    overlay = (short[]) TextUtil.readArray(stream, 0, 2);
    stream.read(state);
    stream.read(hitBox);
    stream.read(attackBox);
    height = stream.readShort();
    width = stream.readShort();
    groupId = stream.readInt();
    typeCode = stream.readInt();

    if (state.length > 14) {
      rowIndex = stream.readShort();
      timers = (short[]) TextUtil.readArray(stream, 0, 2);
      int count = stream.readInt();
      skills = new byte[count][6];
      for (int i = 0; i < count; ++i) {
        stream.read(skills[i]);
      }
      // A count of zero leaves altSkills as it was, which matches writeState writing 0 for a null
      // table.
      if ((count = stream.readByte()) != 0) {
        altSkills = new byte[count][];
        for (int i = 0; i < count; ++i) {
          byte sz = stream.readByte();
          altSkills[i] = new byte[sz];
          stream.read(altSkills[i]);
        }
      }
      critBonus = stream.readByte();
      rageTimer = stream.readShort();
      bonusTimer = stream.readShort();
      guardTimer = stream.readShort();
      slowTimer = stream.readShort();
      stunTimer = stream.readShort();
    }
  }

  /**
   * Writes the fields in the fixed order readState expects. The skill row count is an int, while
   * the alternate skill count and each row length are single bytes, so more than 127 entries would
   * not read back as written.
   */
  final void writeState(DataOutputStream stream) throws IOException {
    stream.writeBoolean(hasExtraData);
    TextUtil.writeArray(stream, hp, 1);
    TextUtil.writeArray(stream, attrs, 2);
    TextUtil.writeArray(stream, overlay, 2);
    stream.write(state);
    stream.write(hitBox);
    stream.write(attackBox);
    stream.writeShort(height);
    stream.writeShort(width);
    stream.writeInt(groupId);
    stream.writeInt(typeCode);

    if (state.length > 14) {
      stream.writeShort(rowIndex);
      TextUtil.writeArray(stream, timers, 2);
      stream.writeInt(skills.length);
      for (int i = 0; i < skills.length; ++i) {
        stream.write(skills[i]);
      }
      if (altSkills != null) {
        stream.writeByte(altSkills.length);
        for (int i = 0; i < altSkills.length; ++i) {
          stream.writeByte(altSkills[i].length);
          stream.write(altSkills[i]);
        }
      } else {
        stream.writeByte(0);
      }

      stream.writeByte(critBonus);
      stream.writeShort(rageTimer);
      stream.writeShort(bonusTimer);
      stream.writeShort(guardTimer);
      stream.writeShort(slowTimer);
      stream.writeShort(stunTimer);
    }

  }

  /**
   * Fills dirs with directions toward the point (tx, ty): [0] the main direction, [1] and [2] the
   * two side directions, [3] the opposite of the main direction, [4] the facing. 0 and 2 mean
   * positive and negative dy, 1 and 3 positive and negative dx, and a tie counts as horizontal.
   */
  final void computeDirection(byte[] dirs, int tx, int ty) {
    // The offset to the target is scaled tenfold before it is converted to a tile. Moving +4 in x
    // and +30 in y becomes +40 and +300, so small gaps still cross tiles. That example yields {0,
    // 1, 3, 2, 0}.
    int px = attrs[0] + ((tx - attrs[0]) * 10);
    int py = attrs[1] + ((ty - attrs[1]) * 10);
    short[] pos = this.world.convertPosition(px, py, null, true);
    int dx = pos[0] - state[0];
    int dy = pos[1] - state[1];

    if (Math.abs(dy) > Math.abs(dx)) {
      if (dy > 0) {
        dirs[0] = 0;
        dirs[4] = 0;
        dirs[3] = 2;
      } else {
        dirs[0] = 2;
        dirs[4] = 2;
        dirs[3] = 0;
      }

      if (dx > 0) {
        dirs[1] = 1;
        dirs[2] = 3;

        // Behaviour digit 3 changes only the facing on vertical moves: it faces 1 when the main
        // direction is 2 and dx is positive, and 3 when the main direction is 0 and dx is not
        // positive.
        if (state[23] != 2) {
          if ((state[23] == 3)
              && (dirs[0] == 2)) {
            dirs[4] = 1;
          }
        }
      } else {
        dirs[1] = 3;
        dirs[2] = 1;

        if (state[23] == 2) {
          if (dirs[0] == 0) {
            return;
          }
        } else if (state[23] == 3) {
          if (dirs[0] == 0) {
            dirs[4] = 3;
          }
        }
      }
    } else {
      if (dx > 0) {
        dirs[0] = 1;
        dirs[4] = 1;
        dirs[3] = 3;
      } else {
        dirs[0] = 3;
        dirs[4] = 3;
        dirs[3] = 1;
      }

      if (dy > 0) {
        dirs[1] = 0;
        dirs[2] = 2;
      } else {
        dirs[1] = 2;
        dirs[2] = 0;
      }
    }
  }

  /**
   * Splits units into two sides for hitTargets, which only damages a target on the other side:
   * type values 2 to 44 give 1, and everything else, such as type 1 or 50, gives 0.
   */
  private int getCategory() {
    int cat;
    if (((cat = ((typeCode >> 4) & 0x3f)) > 1) && (cat < 45)) {
      return 1;
    }
    return 0;
  }

  /**
   * Chooses three different tile offsets with x from world.random(13) - 6 and y from
   * world.random(7) + 1. It redraws any offset of (0, 0) or one equal to an earlier choice, then
   * stores the cells relative to the current tile.
   */
  private void rollScatter(int count) {
    byte[][] cells = new byte[3][2];
    int idx = 0;
    while (idx < 3) {
      cells[idx][0] = (byte) (this.world.random(13) - 6);
      cells[idx][1] = (byte) (this.world.random(7) + 1);

      if (idx == 0) {
        if ((cells[idx][0] == 0) && (cells[idx][1] == 0)) {
        } else {
          ++idx;
        }
      } else if (idx == 1) {
        if (((cells[idx][0] == 0) && (cells[idx][1] == 0))
            || ((cells[idx][0] == cells[0][0]) && (cells[idx][1] == cells[0][1]))) {
        } else {
          ++idx;
        }
      } else if (idx == 2) {
        if (((cells[idx][0] == 0) && (cells[idx][1] == 0))
            || ((cells[idx][0] == cells[0][0]) && (cells[idx][1] == cells[0][1]))
            || ((cells[idx][0] == cells[1][0]) && (cells[idx][1] == cells[1][1]))) {
        } else {
          ++idx;
        }
      }
    }

    for (int k = 0; k < 3; ++k) {
      // The tile is found by dividing the position by AppContext.TILE, then adding the offset.
      scatterCells[k][0] = (byte) ((attrs[0] / AppContext.TILE) + cells[k][0]);
      scatterCells[k][1] = (byte) ((attrs[1] / AppContext.TILE) + cells[k][1]);
    }
  }

  /**
   * Reports whether the unit's script has a trigger of kind 4 aimed at any target or at the caster
   * from world.scriptTarget. Only a unit with frames and type 0 returns false straight away, and
   * so does a unit with no script, no trigger table or a caster of 16 or more.
   */
  final boolean hasTalkScript(int mode) {
    int typeValue;
    if (!((((typeValue = typeCode >> 4) & 0x3f) > 0) || (frames == null))) {
      return false;
    }

    int[] triggers;
    byte caster;
    boolean flag = false;
    if (state[8] > 0) {
      triggers = this.world.scripts[state[8]];
      caster = this.world.scriptTarget(0xffffffff, state[8], 0, false);

      typeValue = 4;
    } else {
      return false;
    }

    if ((triggers == null) || caster >= 16) {
      return false;
    }

    for (int k = 0; k < triggers.length; ++k) {
      int target;
      // The top four bits of a trigger give its kind and bits 24 to 27 its target, where 0 matches
      // any caster. For example, 0x42000000 is kind 4 aimed at caster 2.
      if (((triggers[k] >> 28) & 15) != typeValue) {
        continue;
      }

      target = (triggers[k] >> 24) & 15;
      if ((target != 0) && (target != caster)) {
        continue;
      }

      if ((typeValue == 4) || (typeValue == 1)) {
        flag = true;
        break;
      }
    }

    return flag;
  }

  /**
   * Runs the unit's script at once through world.scriptRunner in mode 1 and returns its result.
   * When the program counter stops short of the script's end, the runner is queued and the world
   * switches to mode 17 so the rest can continue. A script that runs to its end is not queued.
   */
  final boolean runTouchScript(int mode) {
    int typeValue;
    if (!((((typeValue = typeCode >> 4) & 0x3f) > 0) || (frames == null))) {
      return false;
    }

    boolean flag = false;
    int process = 0;
    if (state[8] > 0) {
      ScriptRunner script = new ScriptRunner(state[8],
          1, this.world.scriptTarget(0xffffffff, state[8], 0,
              false), this);

      flag = this.world.scriptRunner.execute(script);

      if (this.world.scripts[state[8]] != null) {
        process = script.pc;
        if (process == this.world.scripts[state[8]].length) {
          return flag;
        }

        this.world.runners.addElement(script);
        this.world.sprites.previousScreen = 4;
        this.world.setMode(0, 17, true);
      }
    }
    return flag;
  }

  /**
   * One tick of behaviour, returning true only when the caller should stop processing this unit.
   * It first advances the animation, setting proc when a cycle wraps. It then runs the case for
   * the action in state[10], which mostly acts on hit frames and calls setAction when proc is set.
   * Last come the onFrame hook and the reset countdown.
   */
  final boolean stepTurn(int key) {
    int typeValue = (typeCode >> 4) & 0x3f;
    byte proc = 0;
    boolean rerender = false;

    if ((state[7] >= 0) && (frames != null)) {
      animTick += 1;
      animTick %= 126;

      // Type 50 takes its frame delay from the low bits of typeCode and skips all status handling.
      // Every other type uses state[21] * speed, computed after the timers below may have halved
      // state[21].
      int counter = typeCode & 0xf;
      if (typeValue != 50) {
        if (state[43] > 0) {
          state[43] -= 1;
          if ((state[45] == 4) && (state[43] == 3)) {
            this.world.camera.shakeFrames = 3;
            this.world.camera.shakeMode = 0;
          }
        }
        if (state[47] > 0) {
          state[47] -= 1;
        }
        if (state[48] > 0) {
          state[48] -= 1;
        }

        // At each multiple of 60 ticks, types 11 to 19 regain 1% of max hp, while timer 13 and
        // rageTimer each drain 2% but never below 1. With hp[1] equal to 500, that is +5 and -10.
        if (this.world.ticks[0] % 60 == 0) {
          if ((typeValue > 10) && (typeValue < 20)) {
            hp[0] += hp[1] / 100;
            if (hp[0] >= hp[1]) {
              hp[0] = hp[1];
            }
          }

          if (timers[13] > 0) {
            hp[0] -= hp[1] * 2 / 100;
            if (hp[0] <= 0) {
              hp[0] = 1;
            }
          }

          if (rageTimer > 0) {
            hp[0] -= hp[1] * 2 / 100;
            if (hp[0] <= 0) {
              hp[0] = 1;
            }
          }
        }

        if (this.world.ticks[0] % 2 == 0) {
          // Every second tick, timers 8 to 13 count down. While timer 8 runs, state[21] is half
          // its base, so frames advance twice as often; while timer 10 runs, the step size in
          // state[22] is halved. Both return to base values when either timer ends.
          for (int k = 0; k < 6; ++k) {
            if (timers[k + 8] > 0) {
              if (k == 0) {
                state[21] = (byte) (state[31] / 2);
                state[22] = state[32];
              } else if (k == 2) {
                state[22] = (byte) (state[32] / 2);
              }

              timers[k + 8] -= 1;

              if (timers[k + 8] <= 0) {
                if ((k == 0) || (k == 2)) {
                  state[21] = state[31];
                  state[22] = state[32];
                }
              }
            }
          }
          if (slowTimer > 0) {
            slowTimer -= 1;
            if (slowTimer <= 0) {
              slowTimer = 0;
            }
          }

          if (stunTimer > 0) {
            stunTimer -= 1;
            if (stunTimer <= 0) {
              stunTimer = 0;

              byte[] dirs = new byte[5];
              computeDirection(dirs, this.world.player.attrs[0],
                  this.world.player.attrs[1]);

              setAction(dirs[4], dirs[4], 45);
            }
          }
        }

        if ((popups != null) && (popups.size() != 0)) {
          // Popup lifetimes tick down in one pass and expired popups are removed in a second. The
          // k-- step revisits the slot that the next element moved into.
          for (int k = 0; k < popups.size(); ++k) {
            int[] popup = (int[]) popups.elementAt(k);
            if (popup[1] > 0) {
              popup[1] -= 1;
            }
          }

          for (int k = 0; k < popups.size(); ++k) {
            int[] popup = (int[]) popups.elementAt(k);
            if (popup[1] <= 0) {
              popups.removeElementAt(k--);
            }
          }
        }
        counter = state[21] * speed;
      }

      // With a delay of 2, animTick goes 1, 2 and then advances on 2 % 2 == 0, so the frame moves
      // every second tick. Delays below 2 advance every tick.
      if ((counter < 2) || (animTick % counter == 0)) {
        animTick = 0;

        int length = frames[state[7]].length;
        if (overlay != null) {
          if (length < overlay.length) {
            length = overlay.length;
          }
        }

        // The cycle length is the longer of the body and the overlay. At the end the frame wraps
        // to 0 and proc marks a completed cycle, unless world.holdLastFrame keeps the last frame
        // and sets turnDone.
        if (state[6] + 1 < length) {
          state[6] += 1;
          if ((overlay != null) && (state[6] == 2 * overlay.length / 3)) {
          }
        } else if (!this.world.holdLastFrame) {
          state[6] = 0;
          proc = 1;
        } else {
          turnDone = true;
        }

        // Frame info exists only for body frames, so speed is reloaded only while state[6] is
        // inside the body animation.
        if (state[6] < frames[state[7]].length) {
          applyFrameInfo(state[7], state[6], 0);
        }

        rerender = true;
        this.world.dirtyFlags |= 1;
      }
    }

    switch (state[10]) {
    default:
      break;

    // Actions 11 and 12 only reset the redraw flag; action 11 also lets tryAction end the tick.
    case 11:
      rerender = false;
      if (tryAction(typeValue, state[10])) {
        return true;
      }
      break;

    case 12:
      rerender = false;
      break;

    case 0: // IDLE
      if (state[4] > 0) {
        state[4] -= 1;
      }
      // At the end of an idle cycle, units of type above 1 report event 0 to the script runner,
      // and any unit marks its turn done.
      if (proc != 0) {
        if (typeValue > 1) {
          events.onEvent(this, 0, 0, typeValue);
        }
        turnDone = true;
      }
      break;

    // Walking picks a target step, steps state[22] toward it in direction state[9], and commits
    // the move only when no blocking unit is there. Types above 1 report progress and blockage to
    // the script runner through event 1 with moveFlags: value 1 for arrival, value 2 for a wall.
    case 1: // MOVING
      if (frames != null) {
        byte moveFlags = 0;
        boolean wall = false;
        byte[] dirs = new byte[5];

        short[] target = new short[2];
        if ((moveQueue != null) && (moveQueue.size() > 0)) {
          byte[] step = (byte[]) moveQueue.firstElement();
          this.world.tileToPixel(step[0], step[1], target);

          // A step counts as reached when both axes are within the step size, which keeps a fast
          // unit from overshooting and oscillating around it.
          if ((Math.abs(attrs[0] - target[0]) <= state[22])
              && (Math.abs(attrs[1] - target[1]) <= state[22])) {
            moveQueue.removeElement(step);
          } else {
            computeDirection(dirs, target[0], target[1]);

            state[9] = dirs[0];

            // The facing is the animation index modulo 4, which works because both walk sets start
            // at multiples of four (4 and 44).
            if (retreating) {
              state[7] = (byte) (dirs[4] + 44);
            } else {
              state[7] = (byte) (dirs[4] + 4);
            }

            state[11] = (byte) (state[7] % 4);

            this.world.scriptRunner.trackStuck(this);
          }

          // An emptied queue makes type 1 stop walking, either by ending a retreat in action 12 or
          // by going idle. It also sets arrival in moveFlags and clears state[40].
          if (moveQueue.size() == 0) {
            if (typeValue == 1) {

              if (retreating) {
                retreating = false;
                setAction(state[9], state[11], 12);
              } else {
                setAction(state[9] % 4, state[11], 0);
              }
            }
            moveFlags = 1;
            state[40] = 0;
          }
        } else if (typeValue > 1) {
          // Without a queue, types above 1 walk toward the tile in state[27] and state[28]. When
          // none is set they go idle, report event 1, request a redraw and end the tick early.
          if ((state[27] == -1) || (state[28] == -1)) {
            setAction(state[9] % 4, state[11], 0);
            events.onEvent(this, 1, 1, typeValue);

            this.world.dirtyFlags |= 2;

            return false;
          }

          this.world.tileToPixel(state[27], state[28], target);

          if ((Math.abs(attrs[0] - target[0]) <= state[22])
              && (Math.abs(attrs[1] - target[1]) <= state[22])) {
            if (typeValue > 1) {
              state[27] = state[28] = -1;
              moveFlags = 1;
              state[40] = 0;
            }
          } else {
            computeDirection(dirs, target[0], target[1]);

            state[9] = dirs[0];
            state[7] = (byte) (dirs[4] + 4);
            state[11] = (byte) (state[7] % 4);

            this.world.scriptRunner.trackStuck(this);
          }
        }

        short nx;
        short ny;
        // world.stepPosition gives the candidate position one step of state[22] along state[9];
        // findUnitAt then checks whether another unit is there.
        short[] newCoord = this.world.stepPosition(attrs[0], attrs[1], state[22], state[9]);
        nx = newCoord[0];
        ny = newCoord[1];

        Unit next;
        if (((next = this.world.findUnitAt(nx, ny, this, true, null,
            3)) != null)
            && (next != this)) {
          if (typeValue == 1) {
            // Type 1 touching a unit without frames ends the tick, and touching one with a talk
            // script queues that script in mode 4 and also ends the tick.
            if (next.frames == null) {
              return true;
            }
            if (next.hasTalkScript(4)) {
              ScriptRunner script = new ScriptRunner(
                  next.state[8], 4, this.world.scriptTarget(
                      0xffffffff,
                      next.state[8], 0,
                      false), next);
              this.world.runners.addElement(script);
              this.world.sprites.previousScreen = 4;
              this.world.setMode(0, 17, true);

              return true;
            }
          } else {
            if (next.frames != null) {
              moveFlags |= 2;
              wall = true;
              events.onEvent(this, 1, moveFlags, typeValue);
            }
          }

          // Units without frames never block, so others of type above 1 walk through them. A unit
          // with frames keeps next non-null, and the move is dropped.
          if (next.frames == null) {
            next = null;
          }
        } else {
          // This branch with next non-null is reached only when findUnitAt returned this unit
          // itself: types above 1 report a wall, while a lower type with a selection pending
          // shifts half a step toward world.player.selectedId and clears it.
          if (next != null) {
            if (typeValue > 1) {
              moveFlags |= 2;
              wall = true;
              events.onEvent(this, 1, moveFlags, typeValue);

            } else {
              if (this.world.player.selectedId >= 0) {
                placeAt(state[22] / 2,
                    this.world.player.selectedId);
                this.world.player.selectedId = -1;
              }
            }
          }
        }

        // Committing the move also recomputes the tile in state[0] and state[1] from the new
        // position and requests a redraw.
        if (next == null) {
          attrs[0] = nx;
          attrs[1] = ny;

          short[] tilePos = this.world.convertPosition(attrs[0],
              attrs[1], null, true);
          state[0] = (byte) tilePos[0];
          state[1] = (byte) tilePos[1];
          this.world.dirtyFlags |= 2;
        }

        if (typeValue > 1) {
          if (moved) {
            if (this.world.forceMove) {
              this.world.camera.follow(this);
            }
          }

          // Progress events go out on even frames only, and not when a wall was already reported
          // this tick.
          if (state[6] % 2 == 0) {
            if (!wall) {
              events.onEvent(this, 1, moveFlags, typeValue);
            }
          }
        }
      }
      break;

    case 2:
      rerender = false;
      // At the end of its cycle, action 2 grants the player a material, hides the player's linked
      // unit and returns to idle.
      if (proc != 0) {
        this.world.player.grantRandomMaterial();
        this.world.player.linkedUnit.state[7] = -1;
        setAction(state[9], state[11], 0);
      }
      break;

    case 3:
      rerender = false;
      // Damage is dealt only on frames whose info has a hit rectangle; applyFrameInfo mode 1 then
      // returns 2. The rectangle is moved to the unit's position, and hits land on the same ticks
      // the frame delay allows.
      if (state[6] != 0 && (applyFrameInfo(state[7], state[6], 1) >> 1 & 1) == 1) {
        short[] attackRange = new short[4];
        attackRange[0] = (short) (hitBox[0] + attrs[0]);
        attackRange[1] = (short) (hitBox[1] + attrs[1]);
        attackRange[2] = (short) (hitBox[2] + attrs[0]);
        attackRange[3] = (short) (hitBox[3] + attrs[1]);

        int rate = state[21] * speed;
        if ((rate < 2) || (animTick % rate == 0)) {
          hitTargets(attackRange, 3);
        }
      }

      if (proc != 0) {
        if (typeValue > 1) {
          events.onEvent(this, 3, 0, typeValue);
        } else {
          // At the end of a cycle, a type-1 unit repeats action 3 while state[12] is non-zero and
          // no turn is pending, and otherwise goes idle.
          if (state[12] != 0 && !this.world.player.pendingTurn) {
            setAction(state[9], state[11], 3);
          } else {
            setAction(state[9], state[11], 0);
          }
        }
        turnDone = true;
      }
      break;

    case 4:
      if (proc != 0) {
        if (typeValue > 1) {
          events.onEvent(this, 4, 0, typeValue);
        }
      }
      break;

    case 5: // DYING
      rerender = false;
      if (proc != 0) {
        // Dying ends by clearing inCombat and timers 9, 11 and 13, then running onDefeat. Units
        // other than state[13] equal to 1 also drop loot and grant attrs[14] experience, except
        // while world.holding.
        if (state[13] == 1) {
          state[6] = 4;
        }
        inCombat = false;
        timers[9] = 0;
        timers[11] = 0;
        timers[13] = 0;
        onDefeat();
        if ((state[13] != 1) && !this.world.holding) {
          spawner.dropLoot(this);
          this.world.player.addExperience(attrs[14], false);
        }
        turnDone = true;
      }
      break;

    case 6:
      rerender = false;
      // Action 6 fires skill state[44] as a projectile on frame 2. Afterwards it moves on to
      // action 9 while state[42] is positive, or to idle.
      if (state[6] == 2) {
        int rate = state[21] * speed;
        if ((rate < 2) || (animTick % rate == 0)) {

          spawner.spawnProjectile(attrs[0], attrs[1], state[9],
              skills[state[44]][3], state[44],
              this);
        }
      }

      if (proc != 0) {
        if (state[42] > 0) {

          setAction(state[9], state[11], 9);
        } else {

          setAction(state[9], state[11], 0);
        }
      }

      break;

    case 7:
      if (state[4] > 0) {
        state[4] -= 1;
      }
      if (proc != 0) {
        if (typeValue > 1) {
          events.onEvent(this, 7, 0, typeValue);
        }
      }
      break;

    // Being hit: on allowed ticks after the first frame, attackMode 1 or 2 pushes the unit five
    // times by 8 toward knockbackDir and then clears itself, while mode 3 pushes once per allowed
    // tick until the cycle ends. Each push is dropped on its own when placeAt finds another unit
    // there.
    case 8: // UNDER_ATTACK
      rerender = false;
      if (state[6] != 0) {
        int rate = state[21] * speed;
        if ((rate < 2) || (animTick % rate == 0)) {

          if (attackMode > 0) {
            switch (attackMode) {
            case 1:

              for (int k = 0; k < 5; ++k) {
                placeAt(8, knockbackDir);
              }
              attackMode = 0;
              break;

            case 2:

              for (int k = 0; k < 5; ++k) {
                placeAt(8, knockbackDir);
              }
              attackMode = 0;
              break;

            case 3:

              placeAt(8,
                  knockbackDir);
              break;
            }
          }
        }

      }

      if (proc != 0) {
        attackMode = 0;
        // At the end, a unit at zero hp dies through action 38 for type 8, and through action 5
        // for any other type, with state[46] set to 7 and inCombat set.
        if (hp[0] <= 0) {
          hp[0] = 0;

          if (((typeCode >> 4) & 0x3f) == 8) {
            setAction(state[9], state[11], 38);
          } else {
            state[46] = 7;
            inCombat = true;
            setAction(state[9], state[11], 5);
          }
        } else if (timers[9] <= 0) {
          // A living unit outside timer 9 resumes walking if it has queued steps, or goes idle,
          // and types above 1 report event 8. While timer 9 runs it just goes idle.
          if ((moveQueue != null) && (moveQueue.size() > 0)) {
            setAction(state[9], state[11], 1);
          } else {

            setAction(state[9], state[11], 0);
          }

          if (typeValue > 1) {
            events.onEvent(this, 8, 0, typeValue);
          }
        } else {
          setAction(state[9], state[11], 0);
        }
        turnDone = true;
      }
      break;

    case 9:
      rerender = false;
      if (proc != 0) {
        // Action 9 waits through whole cycles until state[42] has dropped to zero or below.
        if (state[42] <= 0) {

          setAction(state[9], state[11], 0);
        }
      }
      break;

    // Plain melee skills: hit frames deal damage with state[10] passed to hitTargets, which picks
    // the action's extra effects, and the unit goes idle after one cycle.
    case 20:
    case 21:
    case 23:
    case 24:
    case 25:
    case 27:
    case 28:
    case 32:
    case 35:
    case 36:
    case 39:
    case 40:
    case 42:
    case 47:
    case 48:
    case 51:
    case 60:
    case 61:
    case 62:
    case 65:
    case 66:
    case 69:
    case 70:
    case 71:
      rerender = false;
      if (state[6] != 0 && (applyFrameInfo(state[7], state[6], 1) >> 1 & 1) == 1) {
        short[] attackRange = new short[4];
        attackRange[0] = (short) (hitBox[0] + attrs[0]);
        attackRange[1] = (short) (hitBox[1] + attrs[1]);
        attackRange[2] = (short) (hitBox[2] + attrs[0]);
        attackRange[3] = (short) (hitBox[3] + attrs[1]);

        int rate = state[21] * speed;
        if ((rate < 2) || (animTick % rate == 0)) {
          hitTargets(attackRange, state[10]);
        }
      }

      if (proc != 0) {
        setAction(state[9], state[11], 0);
      }

      break;

    case 22:
    case 26:
      rerender = false;
      if (state[6] != 0 && (applyFrameInfo(state[7], state[6], 1) >> 1 & 1) == 1) {
        short[] attackRange = new short[4];
        // Actions 22 and 26 lunge 15 along the step direction before each hit. At the end they
        // restore world.player's step size from state[32].
        placeAt(15, state[9]);

        attackRange[0] = (short) (hitBox[0] + attrs[0]);
        attackRange[1] = (short) (hitBox[1] + attrs[1]);
        attackRange[2] = (short) (hitBox[2] + attrs[0]);
        attackRange[3] = (short) (hitBox[3] + attrs[1]);

        int rate = state[21] * speed;
        if ((rate < 2) || (animTick % rate == 0)) {
          hitTargets(attackRange, state[10]);
        }
      }

      if (proc != 0) {

        this.world.player.state[22] = this.world.player.state[32];
        setAction(state[9], state[11], 0);
      }

      break;

    case 29:
      rerender = false;
      // Actions 29, 30 and 37 fix the skill slot and fire one projectile at the end of the cycle.
      state[44] = 18;
      if (proc != 0) {
        spawner.spawnProjectile(attrs[0], attrs[1], state[9],
            skills[state[44]][3], state[44], this);
        setAction(state[9], state[11], 0);
      }
      break;

    case 30:
      rerender = false;
      state[44] = 27;
      if (proc != 0) {
        spawner.spawnProjectile(attrs[0], attrs[1], state[9],
            skills[state[44]][3], state[44], this);
        setAction(state[9], state[11], 0);
      }
      break;

    case 31:
      rerender = false;
      state[44] = 27;
      // Action 31 fires on frames 8, 11 and 14 only, and action 46 on frames 2, 4, 6, 8 and 10.
      if ((state[6] == 8) || (state[6] == 11) || (state[6] == 14)) {
        int rate = state[21] * speed;
        if ((rate < 2) || (animTick % rate == 0)) {

          spawner.spawnProjectile(attrs[0], attrs[1], state[9],
              skills[state[44]][3], state[44],
              this);
        }
      }
      if (proc != 0) {
        setAction(state[9], state[11], 0);
      }
      break;

    case 33:
      rerender = false;
      // At the end of the cycle, action 33 moves the unit to one of four fixed positions picked
      // with world.random(4). The tile slots are left as they were.
      if (proc != 0) {
        int spot = this.world.random(4);

        switch (spot) {
        case 0:
          attrs[0] = 192;
          attrs[1] = 304;
          break;

        case 1:
          attrs[0] = 336;
          attrs[1] = 208;
          break;

        case 2:
          attrs[0] = 192;
          attrs[1] = 96;
          break;

        case 3:
          attrs[0] = 48;
          attrs[1] = 208;
          break;
        default:
          break;
        }
        setAction(state[9], state[11], 0);
      }

      break;

    case 34:
      rerender = false;
      if (state[6] != 0 && (applyFrameInfo(state[7], state[6], 1) >> 1 & 1) == 1) {
        // Type 11 lunges 15 before a hit frame and other types lunge 8.
        if (((typeCode >> 4) & 0x3f) == 11) {
          placeAt(15, state[9]);
        } else {
          placeAt(8, state[9]);
        }

        short[] attackRange = new short[4];

        attackRange[0] = (short) (hitBox[0] + attrs[0]);
        attackRange[1] = (short) (hitBox[1] + attrs[1]);
        attackRange[2] = (short) (hitBox[2] + attrs[0]);
        attackRange[3] = (short) (hitBox[3] + attrs[1]);

        int rate = state[21] * speed;
        if ((rate < 2) || (animTick % rate == 0)) {
          hitTargets(attackRange, 34);
        }
      }

      if (proc != 0) {

        setAction(state[9], state[11], 0);
      }

      break;

    case 37:
      rerender = false;
      state[44] = 28;
      if (proc != 0) {
        spawner.spawnProjectile(attrs[0], attrs[1], state[9],
            skills[state[44]][3], state[44], this);
        setAction(state[9], state[11], 0);
      }
      break;

    case 38:
      rerender = false;
      if (state[6] != 0 && (applyFrameInfo(state[7], state[6], 1) >> 1 & 1) == 1) {
        short[] attackRange = new short[4];

        attackRange[0] = (short) (hitBox[0] + attrs[0]);
        attackRange[1] = (short) (hitBox[1] + attrs[1]);
        attackRange[2] = (short) (hitBox[2] + attrs[0]);
        attackRange[3] = (short) (hitBox[3] + attrs[1]);

        int rate = state[21] * speed;
        if ((rate < 2) || (animTick % rate == 0)) {
          hitTargets(attackRange, 38);
        }
      }

      // Action 38 ends a defeat like action 5, with timers cleared, onDefeat, loot and experience,
      // but without marking the turn done.
      if (proc != 0) {
        inCombat = false;
        timers[9] = 0;
        timers[11] = 0;
        timers[13] = 0;

        onDefeat();
        if ((state[13] != 1) && !this.world.holding) {
          spawner.dropLoot(this);
          this.world.player.addExperience(attrs[14], false);
        }
      }

      break;

    case 41:
      rerender = false;
      // Type 12 uses skill slot 29 and gives the player timer 10 for 20 at the end; other types
      // use slot 30. Both hit on hit frames and fire a projectile at the end.
      if (((typeCode >> 4) & 0x3f) == 12) {
        state[44] = 29;
      } else {
        state[44] = 30;
      }

      if (state[6] != 0 && (applyFrameInfo(state[7], state[6], 1) >> 1 & 1) == 1) {
        short[] attackRange = new short[4];

        attackRange[0] = (short) (hitBox[0] + attrs[0]);
        attackRange[1] = (short) (hitBox[1] + attrs[1]);
        attackRange[2] = (short) (hitBox[2] + attrs[0]);
        attackRange[3] = (short) (hitBox[3] + attrs[1]);

        int rate = state[21] * speed;
        if ((rate < 2) || (animTick % rate == 0)) {
          hitTargets(attackRange, 41);
        }
      }

      if (proc != 0) {

        if (((typeCode >> 4) & 0x3f) == 12) {
          this.world.player.timers[10] = 20;
        }

        spawner.spawnProjectile(attrs[0], attrs[1], state[9],
            skills[state[44]][3], state[44], this);
        setAction(state[9], state[11], 0);
      }

      break;

    case 43:
      rerender = false;
      state[44] = 31;
      if (state[6] == 8) {
        int rate = state[21] * speed;
        if ((rate < 2) || (animTick % rate == 0)) {

          // Action 43 aims its frame-8 projectile from the player's position, and action 49 fires
          // its end-of-cycle projectile from there too.
          spawner.spawnProjectile(this.world.player.attrs[0],
              this.world.player.attrs[1], state[9],
              skills[state[44]][3], state[44],
              this);
        }
      }

      if (proc != 0) {

        setAction(state[9], state[11], 0);
      }

      break;

    case 44:
      rerender = false;
      // Action 44 picks scatter cells on frame 1 and creates two units on the first two cells when
      // the cycle ends.
      if (state[6] == 1) {
        int rate = state[21] * speed;
        if ((rate < 2) || (animTick % rate == 0)) {
          rollScatter(1);
        }
      }

      if (proc != 0) {

        this.world.spawner.createUnit(18, 13, 13, scatterCells[0][0],
            scatterCells[0][1], 62);
        this.world.spawner.createUnit(18, 13, 13, scatterCells[1][0],
            scatterCells[1][1], 62);
        setAction(state[9], state[11], 0);
      }

      break;

    case 45:
      rerender = false;
      if (proc != 0) {

        // Action 45 creates a unit on its own tile and then ends as a defeat, with no loot or
        // experience.
        this.world.spawner.createUnit(3, 14, 14, state[0],
            state[1], 2);

        inCombat = false;
        timers[9] = 0;
        timers[11] = 0;
        timers[13] = 0;
        onDefeat();
      }

      break;

    case 46:
      rerender = false;
      state[44] = 27;
      if ((state[6] == 2) || (state[6] == 4) || (state[6] == 6) || (state[6] == 8)
          || (state[6] == 10)) {
        int rate = state[21] * speed;
        if ((rate < 2) || (animTick % rate == 0)) {

          spawner.spawnProjectile(attrs[0], attrs[1], state[9],
              skills[state[44]][3], state[44],
              this);
        }
      }
      if (proc != 0) {
        setAction(state[9], state[11], 0);
      }
      break;

    case 49:
      rerender = false;
      state[44] = 32;
      if (proc != 0) {
        spawner.spawnProjectile(this.world.player.attrs[0],
            this.world.player.attrs[1], state[9],
            skills[state[44]][3], state[44], this);
        setAction(state[9], state[11], 0);
      }
      break;

    case 50:
      rerender = false;
      state[44] = 33;
      // Action 50 lunges 8, fires skill slot 33 and deals melee damage on the same hit frame.
      if (state[6] != 0 && (applyFrameInfo(state[7], state[6], 1) >> 1 & 1) == 1) {
        placeAt(8, state[9]);
        short[] attackRange = new short[4];

        attackRange[0] = (short) (hitBox[0] + attrs[0]);
        attackRange[1] = (short) (hitBox[1] + attrs[1]);
        attackRange[2] = (short) (hitBox[2] + attrs[0]);
        attackRange[3] = (short) (hitBox[3] + attrs[1]);

        int rate = state[21] * speed;
        if ((rate < 2) || (animTick % rate == 0)) {

          spawner.spawnProjectile(attrs[0], attrs[1], state[9],
              skills[state[44]][3], state[44],
              this);
          hitTargets(attackRange, 50);
        }
      }

      if (proc != 0) {

        setAction(state[9], state[11], 0);
      }

      break;

    case 63:
      rerender = false;
      // Actions 63 and 64 repeat their animation once per unit of state[42], counting down at each
      // cycle end. When it runs out they go idle and restore the base frame delay and step size;
      // action 63 also gives the player timer 9 for 20.
      if (proc != 0) {
        if (state[42] <= 0) {

          this.world.camera.shakeFrames = 0;
          this.world.player.timers[9] = 20;

          setAction(state[9], state[11], 0);
          state[21] = state[31];
          state[22] = state[32];
        } else {
          state[42] -= 1;
        }
      }

      this.world.camera.shakeMode = 1;
      this.world.camera.shakeFrames = 20;

      tryAction(typeValue, state[10]);

      break;

    case 64:
      rerender = false;
      if (proc != 0) {
        if (state[42] <= 0) {

          setAction(state[9], state[11], 0);
          state[21] = state[31];
          state[22] = state[32];
        } else {
          state[42] -= 1;
        }
      }

      tryAction(typeValue, state[10]);

      break;

    case 67:
      rerender = false;
      if (proc != 0) {

        // Heals the player by a share of max hp from skill 12 (plus 4 per level of skill 15 while
        // guardTimer runs), plus 1.5 times attrs[24] raised by skill 26 while bonusTimer runs.
        // With 1000 max hp, skill 12 at level 2 and attrs[24] at 20, that is 100 + 30 = 130,
        // capped at the maximum.
        this.world.player.hp[0] += ((this.world.player.hp[1]
            * (5 * this.world.player.skills[12][1] + (this.world.player.guardTimer > 0 ? 4
                * this.world.player.skills[15][1]
                : 0))) / 100)
            + (((this.world.player.attrs[24] + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 10
                : 0)) * 3) / 2);
        if (this.world.player.hp[0] > this.world.player.hp[1]) {
          this.world.player.hp[0] = this.world.player.hp[1];
        }

        setAction(state[9], state[11], 0);
      }

      break;

    case 68:
    case 72:
      rerender = false;
      // Actions 68 and 72 keep the camera shaking after the first frame and stop it at the end of
      // the cycle.
      if (state[6] != 0) {
        this.world.camera.shakeMode = 1;
        this.world.camera.shakeFrames = 20;

        if ((applyFrameInfo(state[7], state[6], 1) >> 1 & 1) == 1) {
          short[] attackRange = new short[4];
          attackRange[0] = (short) (hitBox[0] + attrs[0]);
          attackRange[1] = (short) (hitBox[1] + attrs[1]);
          attackRange[2] = (short) (hitBox[2] + attrs[0]);
          attackRange[3] = (short) (hitBox[3] + attrs[1]);

          int rate = state[21] * speed;
          if ((rate < 2) || (animTick % rate == 0)) {
            hitTargets(attackRange, state[10]);
          }
        }
      }

      if (proc != 0) {
        this.world.camera.shakeFrames = 0;
        setAction(state[9], state[11], 0);
      }
      break;

    case 73:
      rerender = false;
      // Actions 73, 74 and 75 set rageTimer to 400, guardTimer to 100 and bonusTimer to 1200 on
      // frame 1.
      if (state[6] == 1) {
        int rate = state[21] * speed;
        if ((rate < 2) || (animTick % rate == 0)) {
          rageTimer = 400;
        }
      }
      if (proc != 0) {
        setAction(state[9], state[11], 0);
      }
      break;

    case 74:
      rerender = false;
      if (state[6] == 1) {
        int rate = state[21] * speed;
        if ((rate < 2) || (animTick % rate == 0)) {
          guardTimer = 100;
        }

      }
      if (proc != 0) {
        setAction(state[9], state[11], 0);
      }
      break;

    case 75:
      rerender = false;
      if (state[6] == 1) {
        int rate = state[21] * speed;
        if ((rate < 2) || (animTick % rate == 0)) {
          bonusTimer = 1200;
        }
      }
      if (proc != 0) {
        setAction(state[9], state[11], 0);
      }
      break;

    case 80:
      rerender = false;
      // Action 80 ends at once for type 1 when ignoreLevel is zero, and at the end of any cycle
      // while cooldown is zero; both ways clear autoPlay.
      if (typeValue == 1) {
        if (ignoreLevel == 0) {
          autoPlay = false;
          setAction(state[9], state[11], 0);
        }
      }

      if (proc != 0) {
        if (cooldown == 0) {
          autoPlay = false;
          setAction(state[9], state[11], 0);
        }
      }
      break;
    }

    // timers stays unguarded here, so a unit with state[13] equal to 1 needs full storage.
    if ((state[13] == 1) && !this.world.holding
        && ((timers[9] <= 0) && (timers[11] <= 0))) {
      onFrame(key, rerender);
    }

    // A positive attrs[2] counts down once per tick and, on reaching zero, restores the unit
    // through reset.
    if (attrs[2] > 0) {
      attrs[2] -= 1;
      if (attrs[2] <= 0) {
        reset();
      }
    }

    return false;
  }

  /**
   * Deals this unit's attack to every active unit on the other side whose body overlaps box.
   * Targets in skill and special actions are left out. For each target it rolls a critical,
   * computes hp[2] from the attacker type and the action's multiplier, and applies status chances,
   * knockback and the hit reaction. It then subtracts the damage, updates boss info and queues a
   * popup. A block by type 9 or 10 ends the whole pass early.
   */
  final void hitTargets(short[] box, int action) {
    byte[] dirs = new byte[5];

    for (int idx = 0; idx < this.world.units.size(); ++idx) {
      int typeValue = (typeCode >> 4) & 0x3f;
      Unit target;
      if (!(target = (Unit) this.world.units.elementAt(idx)).isInactive(true)) {
        if (getCategory() != target.getCategory()) {
          // Only the player's invulnerableTime is checked, so it shields every unit from attackers
          // of type other than 1.
          if (((typeValue == 1) || (this.world.player.invulnerableTime <= 0))
              && ((!pinned) || (target.state[41] != state[13]))) {
            // Targets in these actions take no damage.
            if ((target.state[10] != 11)
                && (target.state[10] != 12)
                && (target.state[10] != 60)
                && (target.state[10] != 61)
                && (target.state[10] != 62)
                && (target.state[10] != 64)
                && (target.state[10] != 63)
                && (target.state[10] != 65)
                && (target.state[10] != 66)
                && (target.state[10] != 67)
                && (target.state[10] != 68)
                && (target.state[10] != 69)
                && (target.state[10] != 70)
                && (target.state[10] != 71)
                && (target.state[10] != 72)
                && (target.state[10] != 73)
                && (target.state[10] != 74)
                && (target.state[10] != 75)
                && (target.state[10] != 27)
                && (target.state[10] != 32)
                && (target.state[10] != 34)
                && (target.state[10] != 35)
                && (target.state[10] != 33)
                && (target.state[10] != 36)
                && (target.state[10] != 22)
                && (target.state[10] != 38)
                && (target.state[10] != 40)
                && (target.state[10] != 41)
                && (target.state[10] != 42)
                && (target.state[10] != 43)
                && (target.state[10] != 44)
                && (target.state[10] != 45)
                && (target.state[10] != 46)
                && (target.state[10] != 47)
                && (target.state[10] != 48)
                && (target.state[10] != 49)
                && (target.state[10] != 50)
                && (target.state[10] != 51))
              if (target.overlapsRect(box)) {
                final Unit defender = target;
                final Unit self = this;
                // Power is in tenths of the final damage: 10 leaves it unchanged, and a critical
                // sets 20 plus the skill 6 level.
                short power = 10;
                int roll = self.world.random(100);
                int bonus = 0;
                // Against targets other than the player, a first-slot refinement value e with e %
                // 5 == 3 adds (e / 5 + 1) * 5 to the critical chance. For example, e = 8 adds 10.
                if ((defender != self.world.player)
                    && (self.world.player.equipment[0][4] % 5 == 3)
                    && (self.world.player.equipment[0][4] > 0)) {
                  bonus = (self.world.player.equipment[0][4] / 5 + 1) * 5;
                }
                // The critical chance sums critBonus, attrs[8] / 28, the boosted attrs[24] / 14,
                // timers[0], that bonus and the skill 6 level. For example, 5 + 56/28 + 28/14 + 0
                // + 0 + 1 = 10, and a critical then gives power 21.
                if (roll < (self.critBonus
                    + (self.attrs[8] / 28)
                    + ((self.attrs[24] + (self.bonusTimer > 0 ? self.skills[26][1] * 10
                        : 0)) / 14)
                    + self.timers[0] + bonus + self.skills[6][1])) {
                  power = (short) (20 + self.skills[6][1]);
                }
                final short power1 = power;

                // Type 1 rebuilds its damage range from attrs[21], attrs[7], attrs[8] and the
                // level. With 50, 5, 28 and level 2, low is 45 + 10 = 55 and high is 50 +
                // 50*28/14/2 + 10 = 110. The target's attrs[12] is reduced by timers[4] and 3 per
                // level of skill 24, and skill 23 adds a percentage.
                if (typeValue == 1) {
                  attrs[10] = (short) (attrs[21] * 9 / 10 + (attrs[7] << 1));
                  attrs[11] = (short) (attrs[21] + attrs[21] * attrs[8] / 14
                      / attrs[25] + (attrs[7] << 1));

                  short dmg = (short) (attrs[10] + world.random(attrs[11] - attrs[10] + 1));
                  target.hp[2] = dmg - target.attrs[12]
                      * (100 - timers[4] - 3 * this.world.player.skills[24][1])
                      / 100;

                  target.hp[2] += target.hp[2] * this.world.player.skills[23][1] / 100;

                  if (target.hp[2] < 0) {
                    target.hp[2] = 0;
                  }

                  if (this.world.player.rageTimer > 0) {
                    target.hp[2] = target.hp[2]
                        + target.hp[2] * this.world.player.skills[8][1] * 10 / 100;
                  }

                  target.hp[2] = target.hp[2]
                      * power1 / 10;
                } else {
                  // Other attackers subtract the target's attrs[12], attrs[8] and attrs[9], raised
                  // 5% per level of the player's skill 16 and lowered by the attacker's attrs[7]
                  // percent. The player's rage and guard timers then raise or lower the result
                  // through skills 8 and 15.
                  short dmg = (short) (attrs[10] + this.world.random(attrs[11] - attrs[10] + 1));
                  target.hp[2] = dmg
                      - (target.attrs[12] + target.attrs[8] + target.attrs[9])
                          * (100 + this.world.player.skills[16][1] * 5) / 100
                          * (100 - attrs[7]) / 100;

                  if (target.hp[2] < 0) {
                    target.hp[2] = 0;
                  }
                  if (this.world.player.rageTimer > 0) {
                    target.hp[2] = target.hp[2]
                        + target.hp[2] * this.world.player.skills[8][1] * 5 / 100;
                  }

                  if (this.world.player.guardTimer > 0) {
                    target.hp[2] = target.hp[2]
                        - (target.hp[2] * this.world.player.skills[15][1] << 4) / 100;
                  }

                  target.hp[2] = (target.hp[2] * power1)
                      / 10;
                }

                // Basic attack (action 3): a failed rollHit marks the target's miss counter and
                // skips it with no damage. Type 1 adds bonuses against targets under timers 9 and
                // 11, and its animations 36 to 39 knock back most types. Type-13 attackers may
                // start timer 13 on the target.
                if (action == 3) {

                  if (typeValue == 1) {

                    if (!rollHit(target)) {
                      target.state[48] = 5;
                      continue;
                    }

                    if (target.timers[9] > 0) {
                      target.hp[2] += this.world.player.skills[17][1]
                          * (this.world.player.attrs[24] + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 10
                              : 0));
                    }

                    if ((this.world.player.bonusTimer > 0) && (target.timers[11] > 0)) {
                      target.hp[2] += ((target.hp[2]
                          * this.world.player.skills[26][1]) << 4) / 100;
                    }

                    if ((state[7] >= 36) && (state[7] <= 39)) {
                      if ((((target.typeCode >> 4) & 0x3f) != 13)
                          && (((target.typeCode >> 4) & 0x3f) != 18)) {
                        target.attackMode = 1;
                      }
                    }

                  } else {
                    if (!rollHit(target)) {
                      target.state[48] = 5;
                      continue;
                    }
                    if (typeValue == 13) {
                      if (this.world.random(100) < 50) {
                        target.timers[13] = 150;
                      }
                    }
                  }
                } else if (action == 60) {
                  // Player skill actions scale damage by a base percentage plus a step per skill
                  // level. For example, action 60 at level 2 keeps (60 + 20)% of the computed
                  // damage.
                  target.hp[2] = target.hp[2]
                      * (60 + this.world.player.skills[0][1] * 10) / 100;
                } else if (action == 61) {
                  target.hp[2] = target.hp[2]
                      * (100 + this.world.player.skills[1][1] * 10) / 100;
                } else if (action == 62) {
                  target.hp[2] = target.hp[2]
                      * (200 + this.world.player.skills[2][1] * 40) / 100;
                } else if (action == 64) {
                  target.hp[2] = target.hp[2]
                      * (200 + this.world.player.skills[3][1] * 40) / 100;
                } else if (action == 63) {
                  target.hp[2] = target.hp[2]
                      * (300 + this.world.player.skills[4][1] * 60) / 100;
                } else if (action == 65) {
                  // Action 65 also adds twice the boosted attrs[24], adds the skill 17 bonus when
                  // timer 9 already runs, and then always sets timer 9 to 20.
                  target.hp[2] = target.hp[2]
                      * (80 + this.world.player.skills[10][1] * 20) / 100
                      + ((this.world.player.attrs[24] + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 10
                          : 0)) << 1);

                  if (target.timers[9] > 0) {
                    target.hp[2] += this.world.player.skills[17][1]
                        * (this.world.player.attrs[24] + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 10
                            : 0));
                  }

                  target.timers[9] = 20;
                } else if (action == 66) {
                  target.hp[2] = target.hp[2]
                      * (150 + this.world.player.skills[11][1] * 20) / 100
                      + (((this.world.player.attrs[24] + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 10
                          : 0)) << 5) / 10);

                  if (target.timers[9] > 0) {
                    target.hp[2] += this.world.player.skills[17][1]
                        * (this.world.player.attrs[24] + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 10
                            : 0));
                  }

                  if (this.world.random(100) < 5) {
                    target.timers[9] = 20;
                  }
                } else if (action == 68) {
                  target.hp[2] = target.hp[2]
                      * (340 + this.world.player.skills[13][1] * 40) / 100
                      + (((this.world.player.attrs[24] + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 10
                          : 0)) << 1) * this.world.player.skills[13][1]);

                  if (target.timers[9] > 0) {
                    target.hp[2] += this.world.player.skills[17][1]
                        * (this.world.player.attrs[24] + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 10
                            : 0));
                  }

                  if (this.world.random(100) < 10) {
                    target.timers[9] = 20;
                  }
                } else if (action == 69) {
                  target.hp[2] = target.hp[2]
                      * (100 + this.world.player.skills[19][1] * 20) / 100
                      + ((this.world.player.attrs[24] + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 10
                          : 0)) * 23 / 10);

                  if ((this.world.player.bonusTimer > 0) && (target.timers[11] > 0)) {
                    target.hp[2] += ((target.hp[2]
                        * this.world.player.skills[26][1]) << 4) / 100;
                  }

                  if (this.world.random(100) < 15) {
                    target.timers[11] = 40;
                  }
                } else if (action == 70) {
                  target.hp[2] = target.hp[2]
                      * (100 + this.world.player.skills[20][1] * 20) / 100
                      + ((this.world.player.attrs[24] + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 10
                          : 0)) * 25 / 10);

                  if ((this.world.player.bonusTimer > 0) && (target.timers[11] > 0)) {
                    target.hp[2] += ((target.hp[2]
                        * this.world.player.skills[26][1]) << 4) / 100;
                  }

                  // Here the status chance falls with the target's attrs[9] and rises by 5 per
                  // level of skill 26 while bonusTimer runs.
                  if (this.world.random(100) < 20 - target.attrs[9]
                      + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 5
                          : 0)) {
                    target.timers[13] = 150;
                  }
                } else if (action == 71) {
                  target.hp[2] = target.hp[2]
                      * (250 + this.world.player.skills[21][1] * 20) / 100
                      + ((this.world.player.attrs[24] + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 10
                          : 0)) * 53 / 10);

                  if ((this.world.player.bonusTimer > 0) && (target.timers[11] > 0)) {
                    target.hp[2] += ((target.hp[2]
                        * this.world.player.skills[26][1]) << 4) / 100;
                  }

                  if (this.world.random(100) < 40) {
                    target.timers[11] = 40;
                  }
                } else if (action == 72) {
                  target.hp[2] = target.hp[2]
                      * (400 + this.world.player.skills[22][1] * 40) / 100
                      + (((this.world.player.attrs[24] + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 10
                          : 0)) << 1) * this.world.player.skills[22][1]);

                  if ((this.world.player.bonusTimer > 0) && (target.timers[11] > 0)) {
                    target.hp[2] += ((target.hp[2]
                        * this.world.player.skills[26][1]) << 4) / 100;
                  }

                  if (this.world.random(100) < 25 - target.attrs[9]
                      + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 5
                          : 0)) {
                    target.timers[13] = 150;
                  }
                } else if (action != 20) {
                  // The remaining monster actions add side effects: timers 9, 10, 11 or 13,
                  // knockback mode 2 or 3, or doubled damage. Action 22 also sets pinned on the
                  // attacker.
                  if (action != 21) {
                    if (action != 23) {
                      if (action == 24) {
                        target.timers[13] = 150;
                      } else if (action == 32) {
                        target.hp[2] <<= 1;

                        target.timers[10] = 30;
                      } else if (action == 34) {
                        target.attackMode = 3;
                        if (this.world.random(100) < 20) {
                          target.timers[9] = 15;
                        }
                      } else if (action == 35) {
                        target.hp[2] <<= 1;
                        if (this.world.random(100) < 50) {
                          target.timers[9] = 20;
                        }
                      } else if (action != 36) {
                        if (action == 39) {
                          target.timers[9] = 20;
                        } else if (action != 40) {
                          if (action == 42) {
                            target.timers[13] = 150;
                          } else if (action == 47) {
                            target.timers[10] = 100;
                          } else if (action == 48) {
                            target.timers[13] = 150;
                          } else if (action == 50) {

                            target.attackMode = 3;
                          } else if (action == 38) {
                            target.attackMode = 3;
                          } else if (action == 41) {
                            target.attackMode = 3;
                          } else if (action != 51) {
                            if (action == 28) {

                              target.attackMode = 2;
                            } else if (action != 25) {
                              if (action == 26) {

                                target.attackMode = 3;
                              } else if (action == 27) {

                                target.timers[11] = 40;
                              } else if (action == 22) {
                                pinned = true;

                                target.attackMode = 3;
                                target.timers[9] = 20;
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }

                // Types 9 and 10 may block a basic attack from behind: the attacker's step
                // direction must equal the side opposite the target's facing, where facing 3 gives
                // 3 + 2 = 5 > 3 and so 1. The chance is 30 for type 9 and 50 for type 10. A block
                // pushes the target back 10, starts action 80 and ends the pass.
                if (((target.typeCode >> 4) & 0x3f) == 9
                    || ((target.typeCode >> 4) & 0x3f) == 10) {
                  if (((target.typeCode >> 4) & 0x3f) != 9
                      && ((target.typeCode >> 4) & 0x3f) != 10) {
                    target.cooldown--;
                    target.computeDirection(dirs, attrs[0], attrs[1]);
                    target.placeAt(
                        10,
                        ((target.state[11] % 4) + 2) > 3 ? (byte) ((target.state[11] % 4) - 2)
                            : (byte) ((target.state[11] % 4) + 2));
                    target.setAction(dirs[4], dirs[4], 80);
                    return;
                  }

                  byte back = ((target.state[11] % 4) + 2) > 3 ? (byte) ((target.state[11] % 4) - 2)
                      : (byte) ((target.state[11] % 4) + 2);
                  int blockChance = 0;
                  if (((target.typeCode >> 4) & 0x3f) == 9) {
                    blockChance = 30;
                  } else if (((target.typeCode >> 4) & 0x3f) == 10) {
                    blockChance = 50;
                  }
                  if (this.world.random(100) < blockChance && action == 3 && state[9] == back) {
                    target.computeDirection(dirs, attrs[0], attrs[1]);
                    target.placeAt(10, back);
                    target.setAction(dirs[4], dirs[4], 80);
                    return;
                  }
                }

                // Each type-1 hit raises the player's badgeCount and sets modeFlag to 20.
                if (typeValue == 1) {
                  this.world.player.badgeCount += 1;
                  this.world.player.modeFlag = 20;
                }

                // Life drain heals the player by timers[6] percent of a basic hit, at least 1 even
                // for zero damage, capped at max hp.
                if ((typeValue == 1) && (this.world.player.timers[6] > 0)
                    && (action == 3)) {
                  int drain = target.hp[2]
                      * this.world.player.timers[6] / 100;
                  if (drain <= 0) {
                    drain = 1;
                  }
                  this.world.player.hp[0] += drain;

                  if (this.world.player.hp[0] > this.world.player.hp[1]) {
                    this.world.player.hp[0] = this.world.player.hp[1];
                  }
                }

                // Damage is kept within 0..99999 before it is applied.
                if (target.hp[2] < 0) {
                  target.hp[2] = 0;
                }
                if (target.hp[2] > 99999) {
                  target.hp[2] = 99999;
                }
                if (target.state[39] == 1) {
                  target.state[39] = 2;
                }

                // Targets in these attack actions keep their action. Every other target loses
                // timer 11, turns toward the attacker, records the opposite direction for
                // knockback and enters action 8.
                if ((target.state[10] != 26)
                    && (target.state[10] != 20)
                    && (target.state[10] != 21)
                    && (target.state[10] != 23)
                    && (target.state[10] != 24)
                    && (target.state[10] != 29)
                    && (target.state[10] != 30)
                    && (target.state[10] != 31)
                    && (target.state[10] != 37)
                    && (target.state[10] != 39)
                    && (target.state[10] != 25)
                    && (target.state[10] != 28)) {
                  target.timers[11] = 0;

                  target.computeDirection(dirs, attrs[0],
                      attrs[1]);
                  target.knockbackDir =
                      (dirs[4] % 4) + 2 > 3 ? (byte) ((dirs[4] % 4) - 2) : (byte) ((dirs[4] % 4) + 2);
                  target.setAction(dirs[4], dirs[4],
                      8);

                  // Status chances apply only to basic attacks. Timer 2 and skill 17 start timer 9
                  // with world.statusDurations[2], and timer 3, skill 25 and the first-slot
                  // refinement start timer 11 with world.statusDurations[0].
                  if (((timers[2]) > 0) || (skills[17][1] > 0)) {
                    if (action == 3) {
                      if (this.world.random(100) < timers[2]
                          + skills[17][1]) {
                        target.timers[9] = this.world.statusDurations[2];
                      }
                    }
                  }

                  if (((timers[3]) > 0) || (skills[25][1] > 0)
                      || (this.world.player.equipment[0][4] % 5 == 2)
                      && (typeValue == 1)) {
                    if (action == 3) {
                      if (this.world.random(100) < (timers[3])
                          + skills[25][1]
                          + ((this.world.player.equipment[0][4] % 5 == 2)
                              && (typeValue == 1) ? (this.world.player.equipment[0][4] / 5 + 1) * 5
                              : 0)) {
                        target.timers[11] = this.world.statusDurations[0];
                      }
                    }
                  }

                  // Timer 5, minus the target's attrs[9], plus a refinement bonus of (e / 5) * 5
                  // for a positive e divisible by 5, plus 5 per level of skill 26 while bonusTimer
                  // runs, gives the chance to start timer 13 at 150.
                  if (((timers[5]) > 0)
                      || (this.world.player.equipment[0][4] % 5 == 0)
                      && (this.world.player.equipment[0][4] > 0)
                      && (typeValue == 1)
                      || ((this.world.player.bonusTimer > 0) && (typeValue == 1))) {
                    if (action == 3) {
                      if (this.world.random(100) < ((timers[5])
                          - target.attrs[9]
                          + ((this.world.player.equipment[0][4] % 5 == 0)
                              && (this.world.player.equipment[0][4] > 0) && (typeValue == 1) ? (this.world.player.equipment[0][4] / 5) * 5
                              : 0) + (this.world.player.bonusTimer > 0 ? this.world.player.skills[26][1] * 5
                              : 0))) {
                        target.timers[13] = 150;
                      }
                    }
                  }

                  target.state[42] = 0;

                }

                // A target brought to zero re-enters action 8 so that its cycle end in stepTurn
                // handles the death.
                target.hp[0] -= target.hp[2];
                if (target.hp[0] <= 0) {
                  target.hp[0] = 0;
                  target.state[42] = 0;

                  target.setAction(dirs[4], dirs[4], 8);
                }

                // A target with state[13] above 1 shows boss info: the first hit on any boss fills
                // world.player.durations with max hp, hp, level, state[13] and state[24] and reads
                // its name. Later hits refresh the hp only for the boss being shown.
                if (target.state[13] > 1) {
                  if (!this.world.bossInfoShown) {
                    this.world.bossInfoShown = true;
                    this.world.player.forceTimer = 30;
                    this.world.player.durations[0] = target.hp[1];
                    this.world.player.durations[1] = target.hp[0];
                    this.world.player.durations[2] = target.attrs[25];
                    this.world.player.durations[3] = target.state[13];
                    this.world.player.durations[4] = target.state[24];

                    String[] s = { "" };
                    TextUtil.readField(this.world.sprites.unitTable, target.rowIndex, 0, 0, s, false);
                    this.world.player.label = s[0];
                  } else {
                    if (target.state[13] == this.world.player.durations[3]) {
                      this.world.player.forceTimer = 30;
                      this.world.player.durations[1] = target.hp[0];
                    }
                  }
                }

                // Marks the target with the attacker's side value, which pinned attackers check
                // and the target's next setAction clears.
                target.state[41] = state[13];

                // The popup lifetime is the length of element 1 of the chosen digit vector, so
                // render's frame offset runs through that sprite as stepTurn counts it down.
                final int[] popup = { target.hp[2],
                    power1 > 10 ? (int) (short) ((short[]) this.world.sprites.critDigits
                        .elementAt(1)).length
                        : (int) (short) ((short[]) this.world.sprites.hitDigits
                            .elementAt(1)).length,
                    power1 };
                target.popups.addElement(popup);

                // Critical hits flash from 5 with sprite set 4, and normal hits from 4 with set 0.
                if (power1 > 10) {
                  target.state[43] = 5;
                  target.state[45] = 4;
                } else {
                  target.state[43] = 4;
                  target.state[45] = 0;
                }
              }
          }
        }
      }
    }
  }

  /**
   * Returns false for a miss when world.random(100) falls below the dodge chance. When the target
   * is the player, the chance is timers[1] + attrs[8] / 28 + skill 7. For other targets it is
   * their attrs[8] minus the player's skill 24, so attrs[8] of 30 against skill 24 at level 5
   * gives 25.
   */
  private boolean rollHit(Unit target) {
    int roll = world.random(100);
    int chance;
    if (target == world.player) {
      chance = world.player.timers[1] + (world.player.attrs[8] / 28)
          + world.player.skills[7][1];
    } else {
      chance = target.attrs[8] - world.player.skills[24][1];
    }

    if (roll < chance) {
      return false;
    }

    return true;
  }

  /**
   * Reads the packed frame info of frames[anim][frame] and returns a flag of what it loaded: mode
   * 0 sets speed and returns 1, mode 1 loads hitBox and returns 2, and mode 2 loads attackBox and
   * returns 4. A frame without info, or a rectangle index of 0, returns 0.
   */
  final int applyFrameInfo(int anim, int frame, int mode) {
    int result = 0;

    int info = 0;

    // hitBox is always cleared first, so a frame without a rectangle can never reuse the last
    // frame's hit area.
    hitBox[3] = hitBox[2] = hitBox[1] = hitBox[0] = 0;

    if ((info = this.world.sprites.frameInfo(frames[anim][frame])) == -1) {
      return 0;
    }

    switch (mode) {
    case 0:
      // Bits 26 to 29 hold the frame's speed multiplier, bits 13 to 25 the hit rectangle index and
      // the low 13 bits the body rectangle index.
      speed = (byte) ((info >> 26) & 0xf);

      result = 1;
      break;

    case 1:
      if ((info = this.world.sprites.rectAt((info >> 13) & 8191)) != 0) {
        // Each rectangle byte holds an offset biased by 128. The byte arithmetic wraps, so 0x90
        // (144) becomes 16 and 0x70 (112) becomes -16.
        hitBox[0] = (byte) (((byte) (info >>> 24)) - 128);
        hitBox[1] = (byte) (((byte) (info >> 16)) - 128);
        hitBox[2] = (byte) (((byte) (info >> 8)) - 128);
        hitBox[3] = (byte) (((byte) info) - 128);
        result = 2;
      }
      break;

    case 2:
      if ((info = this.world.sprites.rectAt(info & 8191)) != 0) {
        attackBox[0] = (byte) (((byte) (info >>> 24)) - 128);
        attackBox[1] = (byte) (((byte) (info >> 16)) - 128);
        attackBox[2] = (byte) (((byte) (info >> 8)) - 128);
        attackBox[3] = (byte) (((byte) info) - 128);
        result = 4;
      }
      break;
    }

    return result;
  }

  /**
   * Moves distance along dir and updates the tile only when world.findUnitAt finds no unit at the
   * new point; otherwise the unit stays put.
   */
  private void placeAt(int distance, int dir) {
    short[] newCoord = this.world.stepPosition(attrs[0], attrs[1], distance, dir);
    short nx = newCoord[0];
    short ny = newCoord[1];
    Unit next;
    if ((next = this.world.findUnitAt(nx, ny, this, true, null,
        3)) == null) {
      attrs[0] = nx;
      attrs[1] = ny;

      short[] tilePos = this.world.convertPosition(attrs[0], attrs[1],
          null, true);
      state[0] = (byte) tilePos[0];
      state[1] = (byte) tilePos[1];

    }
  }

  /**
   * Restores full hp and attrs[4], clears queues, popups, effects and status timers 8 to 13, the
   * hit flash and the halved speed values, then returns to idle. It needs full storage.
   */
  void reset() {
    hp[0] = hp[1];
    attrs[4] = attrs[6];
    moved = false;
    moveQueue.removeAllElements();
    effects.removeAllElements();
    popups.removeAllElements();

    for (int i = 0; i < 6; ++i) {
      timers[i + 8] = 0;
    }

    state[43] = 0;
    state[21] = state[31];
    state[22] = state[32];

    setAction(state[9], state[11], 0);

    world.dirtyFlags |= 2;
  }

  /**
   * Returns the next point along the line from (x1, y1) to (x2, y2) after moving a3 along the
   * longer axis from (a1, a2); the other coordinate is interpolated from the line with integer
   * arithmetic. The step sign follows the direction of travel.
   */
  public static short[] interpolatePath(int x1, int y1, int x2,
      int y2, int a1, int a2, int a3) {
    int x;
    int y;
    if (Math.abs(y2 - y1) < Math.abs(x2 - x1)) {
      if (x2 < x1) {
        a3 = -a3;
      }

      x = a1 + a3;
      if (y1 != y2) {
        // For example, from (0, 0) to (10, 5) with a1 = 4 and a3 = 2, x becomes 6 and y =
        // (100*(6-10)*(0-5)/(0-10) + 500) / 100 = 3.
        y = ((100 * (x - x2) * (y1 - y2) / (x1 - x2)) + (y2 * 100)) / 100;
      } else {
        y = y1;
      }
    } else {
      if (y2 < y1) {
        a3 = -a3;
      }

      y = a2 + a3;
      if (x1 != x2) {
        // A vertical line keeps x fixed, which also avoids dividing by a zero y difference.
        x = ((100 * (y - y2) * (x1 - x2) / (y1 - y2))) / 100 + x2;
      } else {
        x = x1;
      }
    }

    return new short[] { (short) x, (short) y };
  }
}

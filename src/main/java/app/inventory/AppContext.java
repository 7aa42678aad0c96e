package app.inventory;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game engine and its world: the state machine, the map, the units, the camera, the script queue,
 * the menu stack, the quests, the hero and the payments. One instance a game.
 */
class AppContext {
	/**
	 * Index is a facing 0..3: 0 down (y grows), 1 right, 2 up, 3 left. stepPosition, the
	 * pathfinder and the facing marks all index it, so the order must not change.
	 */
	static final byte[][] DIRECTIONS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
	static final int TILE = 16;

	TextUtil textUtil, data, game, canvas, resources, sprites, text;
	PlayerActor player, hero, profile, stats;
	SpriteSpawner spawner;
	ScriptRunner scriptRunner;
	Pathfinder pathFinder;
	Camera camera;
	ScreenEffect screenEffect = new ScreenEffect();

	Vector units, actors;
	Vector runners;
	Vector menus, eventQueue;

	String[] texts, messages;
	int[] ticks, counters, animCounters, frames;
	short[] viewport, metrics, screenSize;
	short[] screenClip;
	short[] statusDurations = {40, 0, 20};
	int[][] perks = new int[7][2];

	// the map
	int[][] tiles;
	byte[] table;
	int[] shifts = {0, 0, 8};
	int[] masks = {0xFF, 0xFF};
	short[][] spawnLists;
	int[][] scripts;
	String[][] prompts;
	byte[][] cells = new byte[64][];
	private short[][] entries;
	private int[] tileColors;
	private boolean mapChanged;

	// quests: [0] state (1 taken, 2 done), [1] type, [2] target, [3] amount needed, [4] progress
	short[][] quests, slots, switchFlags, tasks;

	// the state machine: 4 play, 6..12 the pause-menu tabs, 16 a screen a script opens, 17 events
	int state = 4;
	byte mapId;
	private int[] registers = new int[8];
	int dirtyFlags;
	boolean repaintNeeded;
	boolean menuOpen;
	int jobIndex;
	byte activeTask = -1;
	int acceptedTask = -1;
	int pendingMenu;
	byte targetNode = -1;
	byte selectX, selectY;
	// the first menu of the shop a script opens: 0 buy, sell, leave; 1 view, leave
	static byte startFilter;
	private int lastTab;

	// scripts
	boolean busy, holding, forceMove, paused, tracking, focusTrack, moving;
	boolean holdLastFrame, bossInfoShown, skipAllowed, skipped, inputLocked, gameFailed;
	int pendingX, pendingY, pendingDir;
	short targetX, targetY, spawnX, spawnY;
	int waitTimer, waitFrames;
	Unit focusUnit;
	int focusAction;
	long timerStart;
	int actionCount;
	int nextPhase;
	private Unit touched;

	// the SMS channel of the payments
	int payBase = 0;
	int payOffset = 1;
	int payMode = 1;

	AppContext(TextUtil t) {
		// Every alias is the same canvas object, so a field written through one name is seen
		// through all of them.
		textUtil = data = game = canvas = resources = sprites = text = t;
		texts = messages = t.messages;
		// One int[1] under four names: ++ticks[0] in tick advances all of them.
		ticks = counters = animCounters = frames = new int[1];
		// One array of 12 shorts under three names. [2..5] are the first and last visible tile
		// columns and rows and [6], [7] the pixel offset, both set by centerOn.
		viewport = metrics = screenSize = new short[12];
		viewport[0] = viewport[1] = viewport[10] = viewport[11] = TILE;
		screenClip = new short[]{0, 0, (short) TextUtil.screenWidth, (short) TextUtil.screenHeight};
		units = actors = new Vector();
		runners = new Vector();
		menus = eventQueue = new Vector();
		// quests, slots, switchFlags and tasks are the same 64 x 5 rows. tasks.txt fills [1..3]
		// here, and markDirty and the save read and write those same rows.
		quests = slots = switchFlags = tasks = new short[64][5];
		camera = new Camera(this);
		try {
			String[] lines = TextUtil.readLines("/tasks.txt");
			for (int i = 0; i < lines.length && i < tasks.length; ++i) {
				String[] w = TextUtil.split(lines[i], ' ');
				// A line with other than three words leaves its row all zero.
				for (int k = 0; k < 3 && w.length == 3; ++k) {
					tasks[i][k + 1] = (short) Integer.parseInt(w[k]);
				}
			}
			lines = TextUtil.readLines("/tiles.txt");
			// Two bytes per tile kind: table[2i] is read for a flying hero and table[2i + 1] for
			// the ground. A non-zero low nibble blocks.
			table = new byte[2 * lines.length];
			// Index 0 stays 0 (black). It is the colour of a map character missing from the
			// legend.
			tileColors = new int[lines.length + 1];
			for (int i = 0; i < lines.length; ++i) {
				String[] w = TextUtil.split(lines[i], ' ');
				table[2 * i] = (byte) Integer.parseInt(w[1]);
				table[2 * i + 1] = (byte) Integer.parseInt(w[2]);
				tileColors[i + 1] = Integer.parseInt(w[3], 16);
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		scriptRunner = new ScriptRunner(this);
		spawner = new SpriteSpawner(this);
		spawner.sprites = new Vector();
		// One PlayerActor under four names.
		player = hero = profile = stats = new PlayerActor(this);
	}

	/**
	 * A new game: its story opens with the legend of the level-99 hero (PlayerActor.becomeLegendHero) at the first
	 * entry of the first map, then the hero starts over at level one (reset).
	 */
	final void newGame() {
		SpriteSpawner.toggled = false;
		// The hero gets the legend before the map is entered, so the map's own script starts with
		// him in place.
		player.setup(0, 0, textUtil.unitSprites[0], textUtil.unitFlags[0], 0, 0);
		player.becomeLegendHero();
		enterMap(1, 0);
		for (int i = 0; i < 3; ++i) {
			say(16, i);
		}
		// Cleared after the opening talk, so a skip there does not silence later talk.
		skipped = false;
		player.reset();
	}

	// ---------------------------------------------------------------- state registers

	// slot 0 the game state, 1 the variant of the map's own script, 2 the map id; the others are script registers
	int setMode(int slot, int value, boolean write) {
		if (write) {
			if (slot == 0) {
				state = value;
			} else if (slot == 1) {
				scriptTarget(-1, 0, value, true);
			} else if (slot == 2) {
				mapId = (byte) value;
			} else {
				// Slots 3..7 only; the register array has 8 entries.
				registers[slot] = value;
			}
			return value;
		}
		return slot == 0 ? state : slot == 1 ? scriptTarget(-1, 0, 0, false) : slot == 2 ? mapId : registers[slot];
	}

	/**
	 * A line of talk while a script waits for a key (opcode 10, sub-command 11): line `line` of text block
	 * `block`, "speaker|text", in a conversation box; the right soft key skips the rest of the scene's talk.
	 */
	private void say(int block, int line) {
		// Once the player has skipped, every further line returns at once until skipped is
		// cleared.
		if (skipped) {
			return;
		}
		String text = textUtil.lookup(block, line);
		int bar = text.indexOf('|');
		// Without a bar the title is empty and substring(0) shows the whole line.
		DialogView.title = bar < 0 ? "" : text.substring(0, bar);
		// The skip key is honoured only while this dialog is open.
		skipAllowed = true;
		DialogView.getInstance(this).showDialog(text.substring(bar + 1), null, 1);
		skipAllowed = false;
	}

	// the state of script group s on a map (-1 the current one): the variant its words run, 7 gone
	final byte scriptTarget(int map, int s, int value, boolean write) {
		if (map < 0) {
			map = mapId;
		}
		// A map's row is made on first use, even by a read, so the save writes it from then on.
		// The map id must be below 64 and the group below 256.
		if (cells[map] == null) {
			cells[map] = new byte[256];
		}
		if (write) {
			// The value is cut to a byte.
			cells[map][s] = (byte) value;
		}
		return cells[map][s];
	}

	// ---------------------------------------------------------------- positions

	final void tileToPixel(int tx, int ty, short[] out) {
		// The middle of the tile: tile (2, 3) is pixel (40, 56).
		out[0] = (short) (tx * TILE + TILE / 2);
		out[1] = (short) (ty * TILE + TILE / 2);
	}

	// to the tile that holds the pixel, or the pixel itself
	final short[] convertPosition(int x, int y, short[] out, boolean toTile) {
		if (out == null) {
			out = new short[2];
		}
		// Integer division rounds toward zero, so pixels -15..15 all give tile 0.
		out[0] = (short) (toTile ? x / TILE : x);
		out[1] = (short) (toTile ? y / TILE : y);
		return out;
	}

	final short[] stepPosition(int x, int y, int distance, int dir) {
		return new short[]{(short) (x + DIRECTIONS[dir][0] * distance), (short) (y + DIRECTIONS[dir][1] * distance)};
	}

	final boolean blocked(int tx, int ty, boolean flying) {
		if (tiles == null || ty < 0 || ty >= tiles.length || tx < 0 || tx >= tiles[0].length) {
			return true;
		}
		int t = (tiles[ty][tx] >> shifts[1] & masks[0]) << 1;
		// Kind 0 (a character not in the legend) and any tile off the map always block.
		return t < 2 || (table[t - (flying ? 2 : 1)] & 0xF) != 0;
	}

	/**
	 * What stands at a pixel: `self` where the terrain blocks it (mask 2), another unit whose body meets
	 * self's body (or the effect's) there (mask 1), else null. A flying hero passes what blocks only the
	 * ground, unless `busy` asks for the ground.
	 */
	final Unit findUnitAt(int x, int y, Unit self, boolean alive, SkillEffect effect, int mask) {
		// States 11 and 12 of state[10] count as flying, and only for the hero.
		boolean flying = self == player && self.state != null && (self.state[10] == 11 || self.state[10] == 12) && !busy;
		// Terrain is tested before units, so a wall wins over a unit standing in it.
		if ((mask & 2) != 0 && blocked(x / TILE, y / TILE, flying)) {
			return self;
		}
		if ((mask & 1) != 0) {
			byte[] box = effect != null ? effect.auxOffsets : self.attackBox;
			short[] area = {(short) (x + box[0]), (short) (y + box[1]), (short) (x + box[2]), (short) (y + box[3])};
			short[] here = {(short) (self.attrs[0] + box[0]), (short) (self.attrs[1] + box[1]),
					(short) (self.attrs[0] + box[2]), (short) (self.attrs[1] + box[3])};
			for (int i = 0; i < units.size(); ++i) {
				Unit u = (Unit) units.elementAt(i);
				// Without an effect, a unit that already overlaps self's current body is passed
				// over, so two overlapping units can still move apart. The first match in list
				// order wins, and the hero is first.
				if (u != self && u.frames != null && !u.isInactive(false) && u.overlapsRect(area)
						&& (effect != null || !u.overlapsRect(here))) {
					return u;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- numbers

	private java.util.Random rng = new java.util.Random();

	// 0..n-1, and 0 when n is not positive
	int nextRandom(int n) {
		// The sign bit is masked off so the remainder is never negative. n = 6 gives 0..5.
		return n <= 0 ? 0 : (rng.nextInt() & 0x7fffffff) % n;
	}

	final int random(int n) {
		return nextRandom(n);
	}

	final int randomInt(int n) {
		return nextRandom(n);
	}

	// the set an equipment item belongs to (item id + 1; 0 none)
	final int getSetId(int itemPlusOne) {
		// A row past the end of the table gives 0, the same as no set.
		return itemPlusOne <= 0 ? 0 : TextUtil.readField(textUtil.itemTable, itemPlusOne - 1, 17, 0, null, false);
	}

	// the bonus factor of a refine level: 1 + 2 + ... + level
	static int refineFactor(int level) {
		// Level 4 gives 1 + 2 + 3 + 4 = 10.
		return level * (level + 1) / 2;
	}

	// how many the hero holds: of equipment item `id` (bag and worn), or in inventory slot `id`
	final int countStock(int id, boolean equipment, boolean worn) {
		if (!equipment) {
			// Not equipment: the count in column 2 of inventory slot `id`.
			return player.inventory[id][2];
		}
		int n = 0;
		for (int i = 0; i < player.items.size(); ++i) {
			if (((short[]) player.items.elementAt(i))[0] == id) {
				++n;
			}
		}
		for (int i = 0; worn && i < player.equipment.length; ++i) {
			// Worn slots store item id + 1, with 0 for an empty slot.
			if (player.equipment[i][0] == id + 1) {
				++n;
			}
		}
		return n;
	}

	// quest q is done once its progress reaches the amount
	final void markDirty(int q) {
		// Only a taken quest (state 1) moves to done. The dirty bit is set either way.
		if (slots[q][0] == 1 && slots[q][4] >= slots[q][3]) {
			slots[q][0] = 2;
		}
		dirtyFlags |= 1;
	}

	// ---------------------------------------------------------------- payment

	/**
	 * Asks the player, sends the payment's SMS on its own thread and waits for its end; true only when the
	 * message was sent.
	 */
	boolean consumeResource(int fee, int index, int alternative) {
		DialogView dialog = DialogView.getInstance(this);
		if (!dialog.showYesNo(texts[110 + fee], 0)) {
			return false;
		}
		// The message body is "fee/index/alternative".
		NetworkState payment = new NetworkState(texts[106], fee + "/" + index + "/" + alternative);
		// Set before the thread starts, so the wait loop cannot see a stale 0 and end before the
		// sender has begun.
		NetworkState.status = 1;
		new Thread(new MessageSender(payment)).start();
		// The calling thread blocks here. It repaints every 50 ms so the status shows. Only status
		// 4 counts as paid; 0 or anything above 4 ends the wait as a failure.
		while (NetworkState.status > 0 && NetworkState.status < 4) {
			textUtil.refresh();
			TextUtil.sleep(50);
		}
		boolean paid = NetworkState.status == 4;
		NetworkState.showStatus(null);
		dialog.showDialog(texts[paid ? 107 : 108], null, 2);
		return paid;
	}

	// ---------------------------------------------------------------- the map

	/** Loads map `map`, puts the hero on tile (tx, ty) facing dir, and runs the map's own script. */
	final void moveCamera(int map, int tx, int ty, int dir, boolean unused) {
		loadMap(map);
		enter(map, tx, ty, dir);
	}

	// the same at entrance `entry` of the map
	final void enterMap(int map, int entry) {
		loadMap(map);
		// entry must be an index of an entry line in the map file.
		enter(map, entries[entry][0], entries[entry][1], entries[entry][2]);
	}

	private void enter(int map, int tx, int ty, int dir) {
		mapId = (byte) map;
		// The list is rebuilt with the hero first. paint's sort keeps that order among units with
		// equal range values.
		units.removeAllElements();
		units.addElement(player);
		for (int i = 0; i < mapUnits.size(); ++i) {
			units.addElement(mapUnits.elementAt(i));
		}
		// Tile coordinates are cut to bytes, so they must stay below 128.
		player.state[0] = player.state[2] = (byte) tx;
		player.state[1] = player.state[3] = (byte) ty;
		tileToPixel(tx, ty, player.attrs);
		player.moveQueue.removeAllElements();
		player.setAction(dir, dir, SpriteSpawner.toggled ? 12 : 0);
		spawner.sprites.removeAllElements();
		spawner.spawnPoints.removeAllElements();
		// The trigger under the arrival tile is recorded without running. touch fires only when
		// this changes, so arriving on a trigger does not fire it.
		touched = trigger();
		camera.follow(player);
		// Makes tick drop the runners of the old map after this tick.
		mapChanged = true;
		busy = false;
		scriptRunner.startScript(0, true);
	}

	private Vector mapUnits = new Vector();

	/*
	 * map<n>.txt: size <width> <height> <terrain characters>, a row line a tile row, list 0|1 <sprite sets>,
	 * entry <x> <y> <dir>, unit ..., script <group> <words in hex>, prompt <group> <text>
	 */
	private void loadMap(int map) {
		String[] lines;
		try {
			lines = TextUtil.readLines("/map" + map + ".txt");
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		String legend = null;
		int row = 0;
		Vector entryList = new Vector();
		mapUnits = new Vector();
		scripts = new int[32][];
		prompts = new String[32][];
		spawnLists = new short[2][];
		for (int i = 0; i < lines.length; ++i) {
			String[] w = TextUtil.split(lines[i].trim(), ' ');
			if (w[0].equals("size")) {
				// "size" must come before any "row" line. Rows fill from the top in file order.
				tiles = new int[Integer.parseInt(w[2])][Integer.parseInt(w[1])];
				legend = w[3];
			} else if (w[0].equals("row")) {
				for (int x = 0; x < tiles[row].length; ++x) {
					// A character missing from the legend becomes kind 0, which blocks and is
					// drawn black.
					tiles[row][x] = legend.indexOf(w[1].charAt(x)) + 1;
				}
				++row;
			} else if (w[0].equals("list")) {
				short[] ids = new short[w.length - 2];
				for (int k = 0; k < ids.length; ++k) {
					ids[k] = (short) Integer.parseInt(w[k + 2]);
				}
				// Only lists 0 and 1 fit.
				spawnLists[Integer.parseInt(w[1])] = ids;
			} else if (w[0].equals("entry")) {
				entryList.addElement(new short[]{(short) Integer.parseInt(w[1]), (short) Integer.parseInt(w[2]),
						(short) Integer.parseInt(w[3])});
			} else if (w[0].equals("unit")) {
				mapUnits.addElement(makeUnit(map, w));
			} else if (w[0].equals("script")) {
				int[] words = new int[w.length - 2];
				for (int k = 0; k < words.length; ++k) {
					// Parsed as a long, then cut to int, so hex words with the top bit set
					// (8xxxxxxx and up) load. Integer.parseInt would reject them.
					words[k] = (int) Long.parseLong(w[k + 2], 16);
				}
				// Script and prompt groups must be below 32.
				scripts[Integer.parseInt(w[1])] = words;
			} else if (w[0].equals("prompt")) {
				int group = Integer.parseInt(w[1]);
				String[] list = prompts[group] == null ? new String[0] : prompts[group];
				String[] grown = new String[list.length + 1];
				System.arraycopy(list, 0, grown, 0, list.length);
				// "prompt " is seven characters, so the text starts after the space that follows
				// the group number: "prompt 3 Hello" gives "Hello".
				grown[list.length] = lines[i].substring(lines[i].indexOf(' ', 7) + 1);
				prompts[group] = grown;
			}
		}
		entries = new short[entryList.size()][];
		entryList.copyInto(entries);
		// Needs at least one row in the map.
		pathFinder = new Pathfinder(this, (byte) 0, (byte) 0, (byte) 0, (byte) 0, DIRECTIONS, tiles[0].length, tiles.length);
		pathFinder.scanObstacles(tiles);
	}

	// unit <sprite set, -1 none> <x> <y> <script group> <unit id> <unitTable row> <level> <dir>
	private Unit makeUnit(int map, String[] w) {
		int set = Integer.parseInt(w[1]);
		Unit u = new Unit(this);
		short[][] anims = set < 0 ? null : textUtil.unitSprites[set];
		int flags = set < 0 ? 0 : textUtil.unitFlags[set];
		u.initStorage(anims != null && (flags >> 4 & 0x3F) != 50);
		u.setup(Integer.parseInt(w[2]), Integer.parseInt(w[3]), anims, flags, Integer.parseInt(w[4]), set);
		u.state[13] = (byte) Integer.parseInt(w[5]);
		u.applyTemplate(Integer.parseInt(w[7]), Integer.parseInt(w[6]), false);
		int dir = Integer.parseInt(w[8]);
		u.setAction(dir, dir, 0);
		// A unit whose script group is marked 7 (gone) on this map is switched off as soon as it
		// is made.
		if (u.state[8] > 0 && scriptTarget(map, u.state[8], 0, false) == 7) {
			u.state[7] = -1;
		}
		return u;
	}

	// ---------------------------------------------------------------- the camera

	/** Centres the view on pixel (x, y), kept inside the map. */
	final void centerOn(int x, int y, boolean a, boolean b) {
		targetX = (short) x;
		targetY = (short) y;
		int w = tiles[0].length * TILE;
		int h = tiles.length * TILE;
		int ox = TextUtil.screenWidth / 2 - x + (camera.active ? camera.offsetX : 0);
		int oy = TextUtil.screenHeight / 2 - y + (camera.active ? camera.offsetY : 0);
		// Example: screen 240 and map 320 wide with the hero at x 20. ox = 120 - 20 = 100, limited
		// to 0 and to no less than -80, so the view stays at the map's left edge. A map narrower
		// than the screen is centred.
		ox = w <= TextUtil.screenWidth ? (TextUtil.screenWidth - w) / 2 : Math.max(TextUtil.screenWidth - w, Math.min(0, ox));
		oy = h <= TextUtil.screenHeight ? (TextUtil.screenHeight - h) / 2 : Math.max(TextUtil.screenHeight - h, Math.min(0, oy));
		viewport[6] = (short) ox;
		viewport[7] = (short) oy;
		viewport[2] = (short) (-ox / TILE);
		viewport[3] = (short) (-oy / TILE);
		// One tile more than fits, for a partly shown column. paint clips both ranges to the map.
		viewport[4] = (short) (viewport[2] + TextUtil.screenWidth / TILE + 1);
		viewport[5] = (short) (viewport[3] + TextUtil.screenHeight / TILE + 1);
	}

	// a unit's visibility and place in the drawing order
	final void placeUnit(Unit u) {
		u.updateInRange(screenClip);
	}

	// a script frame gets no key
	final void clearLayer(int layer) {
		textUtil.clearKey();
	}

	// one step of the world without input: every unit and effect, then a repaint
	final void reset() {
		stepWorld(0);
		textUtil.refresh();
	}

	// ---------------------------------------------------------------- the game tick

	final void tick() {
		++ticks[0];
		int key = textUtil.takeKey();
		if (state == 17) {
			events(key);
		} else if (state >= 6 && state <= 12 || state == 16) {
			screens(key);
		} else {
			play(key);
		}
		// a script that changed the map leaves its runner behind: it belonged to the old map
		if (mapChanged) {
			mapChanged = false;
			runners.removeAllElements();
		}
	}

	private void play(int key) {
		// The left soft key opens the pause menu on the tab used last.
		if (key == -6) {
			textUtil.previousScreen = 4;
			menuOpen = true;
			InventoryView.sortMode = 0;
			state = 6 + lastTab;
			return;
		}
		if ((key == -5 || key == 53) && talk()) {
			return;
		}
		int held = textUtil.heldKey();
		// A held key repeats only the direction keys (arrows and keypad 2, 4, 6, 8), and only on a
		// tick with no new press.
		if (key == 0 && (held >= -4 && held <= -1 || held == 50 || held == 52 || held == 54 || held == 56)) {
			key = held;
		}
		stepWorld(inputLocked ? 0 : key);
		// Skipped when this tick's scripts changed the state or the map. The new map was already
		// centred by camera.follow.
		if (state == 4 && !mapChanged) {
			touch();
			centerOn(player.attrs[0], player.attrs[1], false, false);
		}
		if (nextPhase != 0) {
			nextPhase = 0;
			player.messages.addElement(texts[109]);
			// Toasts are pairs in player.messages: the text, then {y, colour}.
			player.messages.addElement(new int[]{TextUtil.screenH - 30, 0xFFFFFF});
		}
	}

	// fire in front of a person with talk words starts the talk, as walking into him does
	private boolean talk() {
		// Half a tile ahead of the hero, in his facing.
		short[] front = stepPosition(player.attrs[0], player.attrs[1], TILE / 2, player.state[9]);
		Unit u = findUnitAt(front[0], front[1], player, true, null, 1);
		// The hero can start a talk only in states 0 and 1 of state[10].
		if (u == null || u == player || !u.hasTalkScript(4) || player.state[10] != 0 && player.state[10] != 1) {
			return false;
		}
		runners.addElement(new ScriptRunner(u.state[8], 4, scriptTarget(-1, u.state[8], 0, false), u));
		// Makes events return to play when the runners run out.
		textUtil.previousScreen = 4;
		state = 17;
		return true;
	}

	// the hero with his key, the other units, the effects, the drops and the timers
	final void stepWorld(int key) {
		player.stepTurn(key);
		// Copies, so units and effects added or removed during this step do not disturb the loop.
		// New ones first move on the next step.
		Object[] all = new Object[units.size()];
		units.copyInto(all);
		for (int i = 0; i < all.length; ++i) {
			Unit u = (Unit) all[i];
			if (u != player) {
				u.updateInRange(screenClip);
				u.stepTurn(0);
			}
		}
		Object[] effects = new Object[spawner.sprites.size()];
		spawner.sprites.copyInto(effects);
		for (int i = 0; i < effects.length; ++i) {
			((SkillEffect) effects[i]).update();
		}
		if (!SpriteSpawner.toggled) {
			// Walks backwards so removing by index skips nothing. The pickup box is 14 pixels
			// square about the drop, and a drop stays until grantReward accepts it.
			for (int k = spawner.spawnPoints.size() - 1; k >= 0; --k) {
				short[] p = (short[]) spawner.spawnPoints.elementAt(k);
				short[] area = {(short) (p[1] - 7), (short) (p[2] - 7), (short) (p[1] + 7), (short) (p[2] + 7)};
				if (player.overlapsRect(area) && player.grantReward(p[0], p[3], p[4], true)) {
					spawner.spawnPoints.removeElementAt(k);
				}
			}
		}
		countDown();
	}

	// a touch trigger is a unit without frames; its script runs when the hero steps onto it
	private Unit trigger() {
		// An 8 x 8 pixel box about the hero's centre.
		short[] body = {(short) (player.attrs[0] - 4), (short) (player.attrs[1] - 4), (short) (player.attrs[0] + 4),
				(short) (player.attrs[1] + 4)};
		for (int i = 0; i < units.size(); ++i) {
			Unit u = (Unit) units.elementAt(i);
			// Only a frameless unit with a script group above 0 counts. The first in list order
			// wins.
			if (u.frames == null && u.state[8] > 0 && u.overlapsRect(body)) {
				return u;
			}
		}
		return null;
	}

	private void touch() {
		Unit before = touched;
		touched = trigger();
		if (touched != null && touched != before) {
			touched.runTouchScript(1);
		}
	}

	private void countDown() {
		for (int i = 0; i < 6; ++i) {
			if (player.charges[i] > 0) {
				--player.charges[i];
			}
		}
		if (player.rageTimer > 0) {
			--player.rageTimer;
		}
		if (player.guardTimer > 0) {
			--player.guardTimer;
		}
		if (player.bonusTimer > 0) {
			--player.bonusTimer;
		}
		if (player.invulnerableTime > 0) {
			--player.invulnerableTime;
		}
		// badgeCount is cleared only on the tick that modeFlag reaches 0.
		if (player.modeFlag > 0 && --player.modeFlag == 0) {
			player.badgeCount = 0;
		}
		if (player.flashTimer > 0) {
			--player.flashTimer;
		}
		if (camera.shakeFrames > 0) {
			--camera.shakeFrames;
		}
		if (screenEffect.active > 0) {
			--screenEffect.active;
		}
		Vector toasts = player.messages;
		// Every odd element is a toast's {y, colour}; each moves up one pixel a tick.
		for (int i = 1; i < toasts.size(); i += 2) {
			--((int[]) toasts.elementAt(i))[0];
		}
		// Only the oldest pair is dropped, once it is 40 pixels above its start (screenH - 30 down
		// to screenH - 70).
		if (toasts.size() >= 2 && ((int[]) toasts.elementAt(1))[0] < TextUtil.screenH - 70) {
			toasts.removeElementAt(0);
			toasts.removeElementAt(0);
		}
	}

	// the pause-menu tabs and the screens scripts open: build the screen, then hand it the keys
	private void screens(int key) {
		// The tick that builds a screen does not pass it the key.
		if (menus.isEmpty()) {
			InventoryView.sortMode = 0;
			InventoryView screen;
			if (state == 16) {
				InventoryView.selectedIndex = selectX;
				startFilter = selectY;
				screen = selectX == 7 ? new ShopMenu(this) : new ShopScreen(this);
			} else {
				// Remembered so the left soft key in play reopens the same tab. State 12 (tab 6)
				// falls to the default case.
				lastTab = state - 6;
				InventoryView.selectedIndex = (byte) lastTab;
				switch (lastTab) {
					case 0:
						screen = new StatsPanel(this);
						break;
					case 1:
						screen = new CraftScreen(this);
						break;
					case 2:
						screen = new SkillScreen(this);
						break;
					case 3:
						screen = new RecipeScreen(this);
						break;
					case 4:
						screen = new MapScreen(this);
						break;
					case 5:
						screen = new TaskMenu(this);
						break;
					default:
						screen = new MenuScreen(this);
				}
			}
			menus.addElement(screen);
			return;
		}
		if (key != 0) {
			((InventoryView) menus.lastElement()).onIndexChanged(key);
		}
	}

	/** Event processing: runs the queued scripts, resuming a suspended one by what it waits for. */
	private void events(int key) {
		if (!menus.isEmpty()) {
			if (key != 0) {
				((InventoryView) menus.lastElement()).onIndexChanged(key);
			}
			return;
		}
		// No runners left: the pending flags are cleared and the state goes back. A previous
		// screen of 17 maps to play, so events cannot loop on itself.
		if (runners.isEmpty()) {
			holding = forceMove = tracking = skipped = false;
			state = textUtil.previousScreen == 17 ? 4 : textUtil.previousScreen;
			return;
		}
		ScriptRunner r = (ScriptRunner) runners.elementAt(0);
		switch (r.nextState) {
			case 1:
				r.pc = skipBranch(r);
				break;
			case 5:
				runners.removeElement(r);
				return;
			case 7:
				if (!scriptRunner.moveToward(targetX, targetY, spawnX, spawnY, 0)) {
					return;
				}
				break;
			// Only the finished runner is dropped. mapChanged is cleared so tick keeps the runner
			// list as the map change left it.
			case 8:
				enterMap(pendingX, pendingY);
				mapChanged = false;
				runners.removeElement(r);
				return;
			case 9:
				if (++waitTimer < waitFrames) {
					scriptRunner.refreshScene(true, false);
					return;
				}
				break;
			case 10:
				if (!scriptRunner.waitForMovesEnd()) {
					return;
				}
				break;
			case 11:
				if (!scriptRunner.waitForMoveEnd()) {
					return;
				}
				break;
			case 14:
				int word = scripts[r.scriptIndex][r.pc];
				say(word >> 10 & 63, word >> 2 & 255);
				break;
		}
		if (r.nextState != 0) {
			// The waiting word is passed over, except after a branch, where skipBranch already set
			// pc.
			if (r.nextState != 1) {
				++r.pc;
			}
			r.nextState = 0;
		}
		scriptRunner.execute(r);
	}

	// a "yes" (a test that holds, a payment made) goes on past the next end word (opcode 12) of the runner's
	// category; a "no" goes on with the next word
	private int skipBranch(ScriptRunner r) {
		int[] words = scripts[r.scriptIndex];
		// The & 15 removes the sign that >> copies down from words with the top bit set.
		int category = words[r.pc] >> 28 & 15;
		for (int i = r.pc + 1; i < words.length; ++i) {
			if ((words[i] >> 28 & 15) == category && (words[i] >> 20 & 15) == 12) {
				return i + 1;
			}
		}
		// With no end word, pc moves past the last word.
		return words.length;
	}

	// ---------------------------------------------------------------- painting

	final void paint(Graphics g) {
		int w = TextUtil.screenWidth;
		int h = TextUtil.screenHeight;
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		// While shaking, the offset cycles -1, 0, 1 with the tick. Vertical shake happens only in
		// shake mode 1.
		int ox = viewport[6] + (camera.shakeFrames > 0 ? ticks[0] % 3 - 1 : 0);
		int oy = viewport[7] + (camera.shakeFrames > 0 && camera.shakeMode == 1 ? ticks[0] % 3 - 1 : 0);
		for (int ty = Math.max(0, viewport[3]); ty <= viewport[5] && ty < tiles.length; ++ty) {
			for (int tx = Math.max(0, viewport[2]); tx <= viewport[4] && tx < tiles[0].length; ++tx) {
				int t = tiles[ty][tx] >> shifts[1] & masks[0];
				g.setColor(tileColors[t]);
				g.fillRect(tx * TILE + ox, ty * TILE + oy, TILE, TILE);
			}
		}
		for (int k = 0; k < spawner.spawnPoints.size(); ++k) {
			short[] p = (short[]) spawner.spawnPoints.elementAt(k);
			g.setColor(p[3] == 4 ? 0xFFD800 : p[3] == 6 ? 0xFF4040 : p[3] == 5 ? 0x40C0FF : 0xE0E0E0);
			g.fillRect(p[1] + ox - 4, p[2] + oy - 4, 8, 8);
			g.setColor(0);
			g.drawRect(p[1] + ox - 4, p[2] + oy - 4, 7, 7);
		}
		Object[] order = new Object[units.size()];
		units.copyInto(order);
		// An insertion sort by range value. It is stable, so equal values keep their list order.
		for (int i = 1; i < order.length; ++i) {
			for (int k = i; k > 0 && ((Unit) order[k - 1]).rangeValue(0) > ((Unit) order[k]).rangeValue(0); --k) {
				Object o = order[k];
				order[k] = order[k - 1];
				order[k - 1] = o;
			}
		}
		for (int i = 0; i < order.length; ++i) {
			Unit u = (Unit) order[i];
			if (u != player || !player.hidden) {
				u.render(g, screenClip);
				u.drawOverlay(g, screenClip);
				u.drawEffects(g);
			}
		}
		for (int i = 0; i < spawner.sprites.size(); ++i) {
			((SkillEffect) spawner.sprites.elementAt(i)).paint(g, screenClip);
		}
		if (textUtil.pointerX >= 0) {
			// The pointer bobs 0..2 pixels, one step every two ticks.
			textUtil.drawSprite(g, textUtil.icons, textUtil.pointerX * TILE + ox, textUtil.pointerY * TILE + oy - ticks[0] / 2 % 3, 5, 2, null);
		}
		if (screenEffect.active > 0 || player.flashTimer > 0) {
			g.setColor(screenEffect.kind == 6 ? 0xFF4040 : 0xFFFFFF);
			g.drawRect(0, 0, w - 1, h - 1);
			g.drawRect(1, 1, w - 3, h - 3);
		}
		// An open menu replaces the HUD; only the top menu is painted.
		if (menus.isEmpty()) {
			player.drawHud(g);
		} else {
			((InventoryView) menus.lastElement()).paint(g);
		}
		dirtyFlags = 0;
	}
}

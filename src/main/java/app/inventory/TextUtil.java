/*
 * Runs as the game's canvas and main loop. The constructor loads the texts, the tab-separated
 * tables and a sprite description into shared tables, then starts a thread. That thread waits for
 * ready and then ticks about every 50 ms, sending keys by screenCode to the title menu, the save
 * screen or the engine. Painting follows the same screenCode. The title, the save screen or the
 * world is drawn, then any dialog, payment status and pause band on top. Key presses are kept
 * twice, as a held key and as a latched key, which is consumed or cleared. Sprites here are plain
 * coloured boxes registered by id, which the drawing helpers look up.
 */
package app.inventory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas: game thread, key input, painting, resources, tables and texts, and the static helpers
 * that the screens call.
 */
public class TextUtil extends Canvas implements Runnable {
	static int screenWidth;
	static int screenHeight;
	/**
	 * These are copies of screenWidth and screenHeight, set together in the constructor.
	 */
	static int screenW;
	static int screenH;
	// 0 title, 1 game, 102 paused, 103 save screen
	static int screenCode = 0;

	/**
	 * The game thread idles until this is set. Clearing running ends its loop.
	 */
	volatile boolean ready;
	volatile boolean running;
	/**
	 * heldKey lasts until the key is released. latchedKey holds the last press until it is taken
	 * or cleared.
	 */
	private int heldKey;
	private volatile int latchedKey;
	/**
	 * refresh clears the latched key only once it has been read through getKey and also released.
	 */
	private boolean keySeen;
	private boolean keyReleased;

	AppContext engine;
	/**
	 * This is the screen to return to when leaving the pause state (102) or the save screen (103).
	 */
	int lastCode;
	/**
	 * While set, the first frame on the save screen drops its key, so the press that opened the
	 * screen does not also confirm it.
	 */
	boolean pending;
	SaveSlotScreen saveScreen;
	int previousScreen = 4;
	boolean redraw;
	boolean awaitInput;
	int frameCount;
	int scrollPos;
	int scrollMax;
	int listX, listY, listEndY, listWidth, listRowHeight;
	int touchX, touchY, touchWidth, touchHeight;
	ScreenEffect ticker = new ScreenEffect();
	private byte titleCursor;
	int pointerX = -1, pointerY = -1;

	Font font;
	int lineHeight;
	String[] texts;
	String[] messages;
	// purchase flags: [0] discount card, [1] level pack, [4] chest, [6] full version, [7] flight
	byte[] flags, discounts;
	int[] scriptData;

	Vector itemTable, textTable, itemNames, textData2;
	Vector materialTable, textData;
	Vector skillTable;
	Vector unitTable, skillSetTable, recipeTable;

	// frame registry: box (x1, y1, x2, y2) relative to the anchor, colour (-1 invisible) and frame info
	private short[] frameBoxes;
	private int[] frameColors;
	private int[] frameInfos;
	// the placeholder art marks a unit's facing side, a step further out on odd frames
	private byte[] frameMarks;
	private int[] rects;

	int[] unitFlags, effectInfo;
	short[][][] unitSprites, spriteSets;
	Vector panelSprite, layoutTable, layoutData;
	Vector arrowSprite, cursorIcon, iconImages, uiSprites, cursorSheet, arrowSheet;
	Vector icons, cursorSprite, frameImages, spriteSheet, iconSheet;
	Vector sheet, critDigits, critAnimations, hitDigits, hitAnimations;
	short[] nameTag;

	public TextUtil() {
		setFullScreenMode(true);
		screenWidth = screenW = getWidth();
		screenHeight = screenH = getHeight();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = font.getHeight() + 2;
		// flags and discounts are one array, so a write through either name shows in both. The
		// same holds for each group of aliased tables below.
		flags = discounts = new byte[8];
		try {
			texts = readLines("/texts.txt");
			messages = readLines("/messages.txt");
			itemTable = textTable = itemNames = textData2 = loadTable("/items.txt");
			materialTable = textData = loadTable("/materials.txt");
			skillTable = loadTable("/skills.txt");
			unitTable = loadTable("/units.txt");
			skillSetTable = loadTable("/skillsets.txt");
			recipeTable = loadTable("/recipes.txt");
			loadSprites("/sprites.txt");
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		// The thread starts only after every resource has loaded. A missing or unreadable file
		// ends the constructor with a RuntimeException.
		running = true;
		new Thread(this).start();
	}

	// ---------------------------------------------------------------- resources

	static String readText(String name) throws IOException {
		// A missing resource is turned into an IOException, so the callers have one failure path.
		// The file is read in 1 KB chunks and decoded as UTF-8.
		InputStream in = TextUtil.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("missing resource " + name);
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), "UTF-8");
	}

	// one entry a line; a written \n stands for a line break inside the entry
	static String[] readLines(String name) throws IOException {
		String text = readText(name);
		// One trailing newline is dropped so that a file ending in a newline gives no empty last
		// entry. Carriage returns are removed below, so files with CRLF line ends read the same.
		// For example, the line a\nb followed by CR becomes "a", a line break and "b".
		String[] lines = split(text.endsWith("\n") ? text.substring(0, text.length() - 1) : text, '\n');
		for (int i = 0; i < lines.length; ++i) {
			StringBuffer b = new StringBuffer();
			String s = lines[i];
			for (int k = 0; k < s.length(); ++k) {
				if (s.charAt(k) == '\\' && k + 1 < s.length() && s.charAt(k + 1) == 'n') {
					b.append('\n');
					++k;
				} else if (s.charAt(k) != '\r') {
					b.append(s.charAt(k));
				}
			}
			lines[i] = b.toString();
		}
		return lines;
	}

	// a table: a header line, then one tab-separated row a line (row n on line n + 2); the Vector holds the
	// header and a spare element, then for each row its cells and their numbers
	static Vector loadTable(String name) throws IOException {
		// Row n's cells end up at index 2n+2 and its numbers at 2n+3.
		String[] lines = readLines(name);
		Vector table = new Vector();
		table.addElement(split(lines[0], '\t'));
		table.addElement(null);
		for (int i = 1; i < lines.length; ++i) {
			String[] cells = split(lines[i], '\t');
			int[] numbers = new int[cells.length];
			for (int k = 0; k < cells.length; ++k) {
				try {
					numbers[k] = Integer.parseInt(cells[k].trim());
				} catch (NumberFormatException e) {
					// A cell that is not a number reads as 0, so text columns still have a numeric
					// slot.
					numbers[k] = 0;
				}
			}
			table.addElement(cells);
			table.addElement(numbers);
		}
		return table;
	}

	static int readField(Vector table, int row, int col, int unused, String[] out, boolean raw) {
		if (out != null) {
			out[0] = "";
		}
		// There are size/2 - 1 rows. With a header and 3 rows the size is 8, so rows 0..2 pass and
		// row 3 returns 0. A missing row or column gives 0, and out gets "".
		if (table == null || row < 0 || row > table.size() / 2 - 2) {
			return 0;
		}
		String[] cells = (String[]) table.elementAt(2 * row + 2);
		if (col >= cells.length) {
			return 0;
		}
		if (out != null) {
			out[0] = cells[col];
		}
		return ((int[]) table.elementAt(2 * row + 3))[col];
	}

	static int lookupText(Vector table, int row, int col, int unused, String[] out, boolean raw) {
		return readField(table, row, col, unused, out, raw);
	}

	static int lookup(Vector table, int row, int col, int unused, String[] out, boolean raw) {
		return readField(table, row, col, unused, out, raw);
	}

	static int readEntry(Vector table, int row, int col, int unused, String[] out, boolean raw) {
		return readField(table, row, col, unused, out, raw);
	}

	// line `line` of text block `block`
	final String lookup(int block, int line) {
		return getLine(texts[block], line);
	}

	/**
	 * A line past the end reads as "".
	 */
	static String getLine(String text, int line) {
		String[] lines = split(text, '\n');
		return line < lines.length ? lines[line] : "";
	}

	/**
	 * Empty fields are kept. With comma as separator, "a,,b" gives "a", "" and "b", a trailing
	 * separator adds a final "", and "" gives one empty part.
	 */
	static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		for (int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) == separator) {
				parts.addElement(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Boxes are (x1, y1, x2, y2) with exclusive right and bottom edges, so boxes that only touch
	 * do not meet. For example, {0,0,4,4} and {4,0,8,4} do not intersect.
	 */
	static boolean intersects(short[] a, short[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	// type 1 an int[], type 2 a short[]; a length of -1 stands for null
	static Object readArray(DataInputStream in, int unused, int type) throws IOException {
		// Any negative length gives null, which matches the -1 that writeArray writes for null.
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		if (type == 1) {
			int[] a = new int[n];
			for (int i = 0; i < n; ++i) {
				a[i] = in.readInt();
			}
			return a;
		}
		short[] a = new short[n];
		for (int i = 0; i < n; ++i) {
			a[i] = in.readShort();
		}
		return a;
	}

	static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
		if (array == null) {
			out.writeInt(-1);
		} else if (type == 1) {
			int[] a = (int[]) array;
			out.writeInt(a.length);
			for (int i = 0; i < a.length; ++i) {
				out.writeInt(a[i]);
			}
		} else {
			short[] a = (short[]) array;
			out.writeInt(a.length);
			for (int i = 0; i < a.length; ++i) {
				out.writeShort(a[i]);
			}
		}
	}

	/*
	 * sprites.txt:
	 *   set <id> <flags> <colour> <w> <h> <anims> <frames> <delay>    a unit or effect template with its
	 *                                                                 animations, each of the same frames
	 *   hit <id> <firstAnim> <count> <reach>                          a hit box on the middle frame of those
	 *                                                                 animations, toward (anim - first) % 4
	 *   sheet <name>  /  f <frame> {dx dy x y w h colour}  /  anim v...   a sheet of layout frames: each part
	 *                                                                 a point (dx, dy) and a box at (x, y)
	 */
	private void loadSprites(String name) throws IOException {
		// This first pass only finds the highest set id, so both arrays can be sized before sets
		// are filled in any order. Each entry in boxes is {x1, y1, x2, y2, colour, info, mark}.
		// Slot 0 of rectList is a filler, so rect id 0 means no rect.
		String[] lines = readLines(name);
		Vector boxes = new Vector();
		Vector rectList = new Vector();
		rectList.addElement(new int[]{0});
		int maxSet = 0;
		for (int i = 0; i < lines.length; ++i) {
			String[] w = split(lines[i].trim(), ' ');
			if (w[0].equals("set")) {
				maxSet = Math.max(maxSet, Integer.parseInt(w[1]));
			}
		}
		unitFlags = effectInfo = new int[maxSet + 1];
		unitSprites = spriteSets = new short[maxSet + 1][][];
		Vector sheetVector = null;
		Vector sheetFrames = null;
		for (int i = 0; i < lines.length; ++i) {
			String[] w = split(lines[i].trim(), ' ');
			if (w[0].equals("set")) {
				int id = num(w[1]);
				unitFlags[id] = num(w[2]);
				int color = colour(w[3]);
				int wd = num(w[4]);
				int ht = num(w[5]);
				// The body rect is centred on the anchor. A 12 by 16 set gives (-6, -8, 6, 8).
				int body = addRect(rectList, -wd / 2, -ht / 2, wd / 2, ht / 2);
				short[][] anims = new short[num(w[6])][num(w[7])];
				for (int a = 0; a < anims.length; ++a) {
					for (int f = 0; f < anims[a].length; ++f) {
						anims[a][f] = (short) boxes.size();
						// Info holds the frame delay from bit 26 up and the body rect id in the
						// low bits. Mark is the facing a % 4 plus 4 on odd frames. Frame 1 of anim
						// 5 gives 1 + 4 = 5, which drawBox reads as direction 1, one pixel further
						// out.
						boxes.addElement(new int[]{-wd / 2, -ht / 2, wd / 2, ht / 2, color, num(w[8]) << 26 | body, a % 4 + 4 * (f % 2)});
					}
				}
				unitSprites[id] = anims;
			} else if (w[0].equals("hit")) {
				// A hit line needs an earlier set line with the same id, or the lookup below finds
				// no animations.
				short[][] anims = unitSprites[num(w[1])];
				int first = num(w[2]);
				int count = num(w[3]);
				int reach = num(w[4]);
				for (int a = first; a < first + count; ++a) {
					// A single animation has no facing, so d is -1 and the reach becomes a square
					// around the anchor.
					int d = count == 1 ? -1 : (a - first) % 4;
					// The box reaches out along DIRECTIONS[d] and is centred across it. With reach
					// 20 and d = 1 (the +x side) it spans x 0..20 and y -10..10.
					int hit = addRect(rectList, d == 3 ? -reach : (d == 1 ? 0 : -reach / 2),
							d == 2 ? -reach : (d == 0 ? 0 : -reach / 2),
							d == 1 ? reach : (d == 3 ? 0 : reach / 2), d == 0 ? reach : (d == 2 ? 0 : reach / 2));
					if (d == -1) {
						hit = addRect(rectList, -reach, -reach, reach, reach);
					}
					// the placeholder art shows the swing: the hit frame spans its hit box, in a lighter colour
					int[] box = (int[]) boxes.elementAt(anims[a][anims[a].length / 2]);
					// The hit rect id goes into bits 13..25 of info, between the body id and the
					// delay. Each id must therefore fit in 13 bits.
					box[5] |= hit << 13;
					int packed = ((int[]) rectList.elementAt(hit))[0];
					// Each packed byte is a coordinate plus 128, so subtracting 128 restores it.
					// The frame's box grows to cover the hit box.
					box[0] = Math.min(box[0], (packed >>> 24) - 128);
					box[1] = Math.min(box[1], (packed >> 16 & 0xFF) - 128);
					box[2] = Math.max(box[2], (packed >> 8 & 0xFF) - 128);
					box[3] = Math.max(box[3], (packed & 0xFF) - 128);
					// Setting the top bit of each channel lightens the hit frame.
					box[4] |= 0x808080;
				}
			} else if (w[0].equals("sheet")) {
				// A sheet is a Vector of its frames and its anim values. setSheet binds it to
				// fields by name, and the following f and anim lines fill it.
				sheetVector = new Vector();
				sheetFrames = new Vector();
				sheetVector.addElement(sheetFrames);
				sheetVector.addElement(null);
				setSheet(w[1], sheetVector);
			} else if (w[0].equals("f")) {
				int f = num(w[1]);
				// Frames may be listed out of order. Missing lower frames are padded with empty
				// part lists.
				while (sheetFrames.size() <= f) {
					sheetFrames.addElement(new short[0]);
				}
				// Each part takes 7 words and is stored as 3 shorts (dx, dy, box id). Words left
				// over after the last full group of 7 are ignored.
				short[] parts = new short[(w.length - 2) / 7 * 3];
				for (int p = 0; p < parts.length / 3; ++p) {
					int k = 2 + 7 * p;
					parts[3 * p] = (short) num(w[k]);
					parts[3 * p + 1] = (short) num(w[k + 1]);
					parts[3 * p + 2] = (short) boxes.size();
					// Width and height become a right and bottom edge. Info and mark are -1, so
					// sheet boxes get no facing mark.
					boxes.addElement(new int[]{num(w[k + 2]), num(w[k + 3]), num(w[k + 2]) + num(w[k + 4]),
							num(w[k + 3]) + num(w[k + 5]), colour(w[k + 6]), -1, -1});
				}
				sheetFrames.setElementAt(parts, f);
			} else if (w[0].equals("anim")) {
				short[] values = new short[w.length - 1];
				for (int k = 0; k < values.length; ++k) {
					values[k] = (short) num(w[k + 1]);
				}
				sheetVector.setElementAt(values, 1);
			}
		}
		// The boxes are copied into flat arrays, so a box id indexes frameBoxes at 4 * id.
		frameBoxes = new short[boxes.size() * 4];
		frameColors = new int[boxes.size()];
		frameInfos = new int[boxes.size()];
		frameMarks = new byte[boxes.size()];
		for (int i = 0; i < boxes.size(); ++i) {
			int[] b = (int[]) boxes.elementAt(i);
			for (int k = 0; k < 4; ++k) {
				frameBoxes[4 * i + k] = (short) b[k];
			}
			frameColors[i] = b[4];
			frameInfos[i] = b[5];
			frameMarks[i] = (byte) b[6];
		}
		rects = new int[rectList.size()];
		for (int i = 0; i < rects.length; ++i) {
			rects[i] = ((int[]) rectList.elementAt(i))[0];
		}
		// Each of these six sheets must appear in the file. A sheet without an anim line gets the
		// box ids of its frame 0 parts as slot 1.
		Vector[] all = {panelSprite, arrowSprite, icons, sheet, critDigits, hitDigits};
		for (int i = 0; i < all.length; ++i) {
			if (all[i].elementAt(1) == null) {
				short[] first = (short[]) ((Vector) all[i].elementAt(0)).elementAt(0);
				short[] ids = new short[first.length / 3];
				for (int k = 0; k < ids.length; ++k) {
					ids[k] = first[3 * k + 2];
				}
				all[i].setElementAt(ids, 1);
			}
		}
		nameTag = (short[]) arrowSprite.elementAt(1);
	}

	// a colour in hex; a leading o draws only the outline, - draws nothing
	private static int colour(String s) {
		// "-" gives -1, which drawBox skips. A leading o sets bit 24, which drawBox reads as
		// outline only, so "o00ff00" gives 0x100FF00.
		if (s.equals("-")) {
			return -1;
		}
		return s.charAt(0) == 'o' ? 0x1000000 | Integer.parseInt(s.substring(1), 16) : Integer.parseInt(s, 16);
	}

	private static int num(String s) {
		return Integer.parseInt(s);
	}

	private static int addRect(Vector list, int x1, int y1, int x2, int y2) {
		// Each coordinate is stored as a byte plus 128, so it must lie in -128..127. For example,
		// (-6, -6, 6, 6) packs to 0x7A7A8686.
		list.addElement(new int[]{(x1 + 128) << 24 | (y1 + 128) << 16 | (x2 + 128) << 8 | (y2 + 128)});
		return list.size() - 1;
	}

	private void setSheet(String name, Vector v) {
		if (name.equals("panel")) {
			panelSprite = layoutTable = layoutData = v;
		} else if (name.equals("ui")) {
			arrowSprite = cursorIcon = iconImages = uiSprites = cursorSheet = arrowSheet = v;
		} else if (name.equals("icons")) {
			icons = cursorSprite = frameImages = spriteSheet = iconSheet = v;
		} else if (name.equals("hud")) {
			sheet = v;
		} else if (name.equals("crit")) {
			critDigits = critAnimations = v;
		} else if (name.equals("hit")) {
			hitDigits = hitAnimations = v;
		}
	}

	final int frameInfo(short id) {
		// An id outside the registry gives -1.
		return id < 0 || id >= frameInfos.length ? -1 : frameInfos[id];
	}

	final int rectAt(int id) {
		// Id 0 and out-of-range ids give 0, the empty packed rect.
		return id <= 0 || id >= rects.length ? 0 : rects[id];
	}

	final void frameBounds(int x, int y, int id, short[] box, int unused) {
		for (int k = 0; k < 4; ++k) {
			// The box is the registered one shifted by the anchor, x on even slots and y on odd
			// ones.
			box[k] = (short) (frameBoxes[4 * id + k] + (k % 2 == 0 ? x : y));
		}
	}

	// ---------------------------------------------------------------- drawing

	private void drawBox(Graphics g, int id, int x, int y) {
		int color = frameColors[id];
		if (color < 0) {
			return;
		}
		int x1 = x + frameBoxes[4 * id];
		int y1 = y + frameBoxes[4 * id + 1];
		int w = frameBoxes[4 * id + 2] - frameBoxes[4 * id];
		int h = frameBoxes[4 * id + 3] - frameBoxes[4 * id + 1];
		g.setColor(color & 0xFFFFFF);
		// Only outline colours have bit 24 set, which makes them larger than 0xFFFFFF.
		if (color > 0xFFFFFF) {
			g.drawRect(x1, y1, w - 1, h - 1);
			return;
		}
		g.fillRect(x1, y1, w, h);
		// The border is the fill at half brightness in each channel. For example, 0xFF8040 gives
		// 0x7F4020.
		g.setColor((color >> 1) & 0x7f7f7f);
		g.drawRect(x1, y1, w - 1, h - 1);
		int mark = frameMarks[id];
		// A 4 by 4 dot is drawn at the edge the unit faces. With w = 12, d = 1 and out 0 it starts
		// at x1 + 10.
		if (mark >= 0) {
			int d = mark & 3;
			int out = mark >> 2;
			g.fillRect(x1 + w / 2 - 2 + AppContext.DIRECTIONS[d][0] * (w / 2 + out), y1 + h / 2 - 2 + AppContext.DIRECTIONS[d][1] * (h / 2 + out), 4, 4);
		}
	}

	/**
	 * Draws frame `index` of an animation (a short[] of frame ids), or part `part` of frame `index` of a
	 * sheet (part -1: every part at its place).
	 */
	final void drawSprite(Graphics g, Object sprite, int x, int y, int index, int part, short[] clip) {
		if (sprite == null) {
			return;
		}
		if (clip != null) {
			g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		}
		if (sprite instanceof short[]) {
			short[] anim = (short[]) sprite;
			if (anim.length > 0) {
				// The index wraps in both directions, so -1 on a 4-frame animation draws frame 3.
				drawBox(g, anim[(index % anim.length + anim.length) % anim.length], x, y);
			}
		} else {
			Vector frames = (Vector) ((Vector) sprite).elementAt(0);
			if (index >= 0 && index < frames.size()) {
				short[] parts = (short[]) frames.elementAt(index);
				for (int p = 0; p < parts.length / 3; ++p) {
					// With part -1 each part is drawn at its own offset. A single part is drawn at
					// (x, y) with no offset.
					if (part == -1) {
						drawBox(g, parts[3 * p + 2], x + parts[3 * p], y + parts[3 * p + 1]);
					} else if (p == part) {
						drawBox(g, parts[3 * p + 2], x, y);
					}
				}
			}
		}
		// The clip is always reset to the full screen, so any clip the caller had set is lost.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	final void drawFrame(Graphics g, Object sprite, int x, int y, int index, int part, short[] clip) {
		drawSprite(g, sprite, x, y, index, part, clip);
	}

	// the point of part `part` of layout frame `index`, placed about (cx, cy); {-1, -1} when missing
	final short[] layoutFrame(short[] out, Vector sheet, int cx, int cy, int index, int part) {
		if (out == null) {
			out = new short[2];
		}
		// The point starts as (-1, -1) and is only replaced when both the frame and the part
		// exist.
		out[0] = out[1] = -1;
		Vector frames = (Vector) sheet.elementAt(0);
		if (index >= 0 && index < frames.size()) {
			short[] parts = (short[]) frames.elementAt(index);
			if (part >= 0 && 3 * part < parts.length) {
				out[0] = (short) (cx + parts[3 * part]);
				out[1] = (short) (cy + parts[3 * part + 1]);
			}
		}
		return out;
	}

	final short[] measure(short[] out, Vector sheet, int cx, int cy, int index, int part) {
		return layoutFrame(out, sheet, cx, cy, index, part);
	}

	final short[] layout(short[] out, Vector sheet, int cx, int cy, int index, int part) {
		return layoutFrame(out, sheet, cx, cy, index, part);
	}

	final short[] layoutSprite(short[] out, Vector sheet, int cx, int cy, int index, int part) {
		return layoutFrame(out, sheet, cx, cy, index, part);
	}

	final short[] getLayoutPoint(short[] out, Vector sheet, int cx, int cy, int index, int part) {
		return layoutFrame(out, sheet, cx, cy, index, part);
	}

	final short[] getSpriteBounds(short[] out, Vector sheet, int cx, int cy, int index, int part) {
		return layoutFrame(out, sheet, cx, cy, index, part);
	}

	// a framed box: the fill colour inside a border of the corner size
	final void drawPanel(Graphics g, int x, int y, int w, int h, int rgb, int cornerW, int cornerH, int a, int b, int c) {
		// A 2-pixel dark rim is drawn under the fill, with the corner arcs at half the given size.
		g.setColor(0x5A362C);
		g.fillRoundRect(x, y, w, h, cornerW / 2, cornerH / 2);
		g.setColor(rgb);
		g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, cornerW / 2, cornerH / 2);
	}

	// the digit font: style 17 an increase, 18 a decrease, 7 the combo counter; '@' marks a change
	final void drawText(Graphics g, int x, int y, String text, boolean raw, short[] clip, int style, int spacing) {
		if (clip != null) {
			g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		}
		g.setFont(font);
		// Style 6 is white and any other unlisted style is the dark brown. Every style shows '$'
		// as a space.
		g.setColor(style == 17 ? 0x06C919 : style == 18 ? 0xFF0000 : style == 7 ? 0xFFD800 : style == 6 ? 0xFFFFFF : 0x5A362C);
		g.drawString(style == 17 || style == 18 ? text.replace('$', ' ').replace('@', style == 18 ? 'v' : '^') : text.replace('$', ' '), x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	final void drawString(Graphics g, int x, int y, String text, boolean raw, short[] clip, int style, int spacing) {
		drawText(g, x, y, text, raw, clip, style, spacing);
	}

	// a damage number, raised by the digit sheet's bounce for this step
	final void drawDigits(Graphics g, Vector digits, int x, int y, int step, String text, short[] clip) {
		// The step is clamped into the bounce table, so steps past the end keep the last offset.
		// The text is centred on x.
		short[] bounce = (short[]) digits.elementAt(1);
		short[] parts = (short[]) ((Vector) digits.elementAt(0)).elementAt(0);
		// A white first part on the digit sheet's frame 0 selects the white style 6, and any other
		// colour selects style 7.
		drawText(g, x - font.stringWidth(text) / 2, y + bounce[Math.max(0, Math.min(step, bounce.length - 1))],
				text, false, clip, frameColors[parts[2]] == 0xFFFFFF ? 6 : 7, 0);
	}

	static void drawOutlinedString(String text, int x, int y, Graphics g, int rgb, int outline, int anchor) {
		// The text is drawn one pixel off in the four directions in the outline colour, then once
		// on top in the main colour.
		g.setColor(outline);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.setColor(rgb);
		g.drawString(text, x, y, anchor);
	}

	static void drawText(String text, int x, int y, Graphics g, int rgb, int outline, int anchor) {
		drawOutlinedString(text, x, y, g, rgb, outline, anchor);
	}

	static void drawBorderedString(String text, int x, int y, Graphics g, int rgb, int outline, int anchor) {
		drawOutlinedString(text, x, y, g, rgb, outline, anchor);
	}

	static void drawString(String text, int x, int y, Graphics g, int rgb, int outline, int anchor) {
		drawOutlinedString(text, x, y, g, rgb, outline, anchor);
	}

	static void drawHighlightedString(String text, int x, int y, Graphics g, int rgb, int back) {
		g.setColor(back);
		// The background is one pixel larger than the text on each side.
		g.fillRect(x - 1, y - 1, g.getFont().stringWidth(text) + 2, g.getFont().getHeight() + 2);
		g.setColor(rgb);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// sets the colour of what is drawn next: 0..255 from c toward white, below 0 from c toward black
	static void drawFade(Graphics g, int c, int level) {
		int rgb = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int v = c >> shift & 255;
			// Each channel is moved separately. With a channel of 100, level 128 gives 100 +
			// 155*128/255 = 177, and level -128 gives 100*127/255 = 49.
			rgb |= (level >= 0 ? v + (255 - v) * level / 255 : v * (255 + level) / 255) << shift;
		}
		g.setColor(rgb);
	}

	// the width of a dialog line without its colour marks
	final int textWidth(String text) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			// '&' hides itself and the character after it, and '*' is dropped. For example,
			// "&3ab*c" is measured as "abc".
			if (text.charAt(i) == '&') {
				++i;
			} else if (text.charAt(i) != '*') {
				b.append(text.charAt(i));
			}
		}
		return font.stringWidth(b.toString());
	}

	final String[] wrapText(String text, int width, boolean marks, int unused, boolean breaks) {
		Vector lines = new Vector();
		String[] paragraphs = split(text, '\n');
		for (int p = 0; p < paragraphs.length; ++p) {
			String s = paragraphs[p];
			int start = 0;
			for (int i = 1; i <= s.length(); ++i) {
				// The width is checked with character i included, and the break falls before i
				// when it does not fit. Lines break inside words, and each line keeps at least one
				// character.
				if (i == s.length() || textWidth(s.substring(start, i + 1)) > width) {
					lines.addElement(s.substring(start, i));
					start = i;
				}
			}
			// An empty paragraph, such as the gap between two line breaks, still gives an empty
			// line.
			if (s.length() == 0) {
				lines.addElement("");
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// ---------------------------------------------------------------- cursors

	// keys: mode bit 1 left/right, bit 2 up/down, bit 4 wrap around (else stop at the ends)
	static int stepIndex(int value, int count, int key, int mode) {
		// A count of 0 or less always gives 0.
		if (count <= 0) {
			return 0;
		}
		int delta = 0;
		if ((mode & 1) != 0 && (key == -3 || key == 52)) {
			delta = -1;
		} else if ((mode & 1) != 0 && (key == -4 || key == 54)) {
			delta = 1;
		} else if ((mode & 2) != 0 && (key == -1 || key == 50)) {
			delta = -1;
		} else if ((mode & 2) != 0 && (key == -2 || key == 56)) {
			delta = 1;
		}
		value += delta;
		if ((mode & 4) != 0) {
			// With wrapping, moving up from 0 with count 3 gives -1 and then 2. Without it the
			// value stays at 0.
			return (value % count + count) % count;
		}
		return Math.max(0, Math.min(count - 1, value));
	}

	static int wrapIndex(int value, int count, int key, int mode) {
		return stepIndex(value, count, key, mode);
	}

	// pages a line offset by `page` lines at a time
	static int scrollPage(int value, int count, int key, int mode, int page) {
		if (key == -3 || key == 52) {
			value -= page;
		} else if (key == -4 || key == 54) {
			value += page;
		}
		// The result is clamped to 0..count-1.
		return Math.max(0, Math.min(count - 1, value));
	}

	// a script points the hand cursor at map tile (x, y), or takes it away with (-1, -1)
	final void moveCursor(int x, int y) {
		pointerX = x;
		pointerY = y;
	}

	// ---------------------------------------------------------------- keys and the game thread

	public final void keyPressed(int key) {
		// A new press clears both marks, so the previous press's read and release no longer count.
		heldKey = key;
		latchedKey = key;
		keySeen = false;
		keyReleased = false;
	}

	public final void keyReleased(int key) {
		// A negative code releases the held key even if it differs from the one pressed.
		if (heldKey == key || key < 0) {
			heldKey = 0;
		}
		keyReleased = true;
	}

	// the pressed key, until a dialog has seen it and it was let go, or it is cleared
	final int getKey() {
		keySeen = true;
		return latchedKey;
	}

	final void clearKey() {
		latchedKey = 0;
	}

	final int takeKey() {
		int key = latchedKey;
		latchedKey = 0;
		return key;
	}

	final int heldKey() {
		return heldKey;
	}

	final void refresh() {
		// A key that was read and let go is dropped here, so the next read does not see it again.
		// A key that is still held stays latched.
		if (keySeen && keyReleased) {
			latchedKey = 0;
		}
		repaint();
		serviceRepaints();
	}

	final void endFrame() {
		refresh();
	}

	final void refreshScreen() {
		refresh();
	}

	static void sleep(int ms) {
		try {
			// An interrupt just ends the sleep early.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	protected void showNotify() {
		// Only the pause state is undone here.
		if (screenCode == 102) {
			screenCode = lastCode;
		}
	}

	protected void hideNotify() {
		// The check keeps a second hide from overwriting lastCode with 102.
		if (screenCode != 102) {
			lastCode = screenCode;
			screenCode = 102;
		}
	}

	public void run() {
		while (!ready) {
			sleep(20);
		}
		while (running) {
			// Each frame aims at 50 ms. A frame that runs longer skips the sleep.
			long start = System.currentTimeMillis();
			if (screenCode == 0) {
				titleKey(takeKey());
			} else if (screenCode == 103) {
				int key = takeKey();
				if (pending) {
					pending = false;
				} else if (key != 0) {
					saveScreen.onIndexChanged(key);
				}
			} else if (screenCode == 1 && engine != null) {
				engine.tick();
				// A failed or quit game drops the engine and returns to the title. The continue
				// entry is shown only while Storage.saveData is not empty.
				if (engine.gameFailed) {
					engine = null;
					screenCode = 0;
					MainMIDlet.hasSaveData = unnamed.Storage.saveData.length() != 0;
				}
			}
			repaint();
			serviceRepaints();
			long spent = System.currentTimeMillis() - start;
			if (spent < 50) {
				sleep((int) (50 - spent));
			}
		}
	}

	private void titleKey(int key) {
		// Without a save there are two rows, and cursor row 1 stands for item 2 (quit). For
		// example, with no save, fire on row 1 quits.
		int count = MainMIDlet.hasSaveData ? 3 : 2;
		if (key == -1 || key == 50 || key == -2 || key == 56) {
			// Mode 6 moves up and down with wrap-around.
			titleCursor = (byte) stepIndex(titleCursor, count, key, 6);
		} else if (key == -5 || key == 53 || key == -6) {
			int item = count == 2 && titleCursor == 1 ? 2 : titleCursor;
			if (item == 0) {
				startGame(false);
			} else if (item == 1) {
				startGame(true);
			} else {
				running = false;
				MainMIDlet.quit();
			}
		}
	}

	// a new game, or the saved one
	final void startGame(boolean saved) {
		// Purchase flags are cleared before each start, so a new game begins with none. Loading a
		// save restores them.
		for (int i = 0; i < flags.length; ++i) {
			flags[i] = 0;
		}
		DialogView.reset();
		engine = new AppContext(this);
		// The screen code is already 1 while load or newGame runs.
		screenCode = 1;
		if (saved) {
			SaveSlotScreen.load(engine);
		} else {
			engine.newGame();
		}
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		// The title is also drawn while no map has been loaded yet.
		if (screenCode == 0 || engine == null || engine.tiles == null) {
			g.setColor(0x130D0D);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawOutlinedString(texts[0], screenWidth / 2, screenHeight / 4, g, 0xFFE9BD, 0x5A362C, Graphics.TOP | Graphics.HCENTER);
			String[] items = split(texts[3], '\n');
			int row = 0;
			for (int i = 0; i < items.length; ++i) {
				// Skipping entry 1 without a save keeps the drawn rows numbered the same way as
				// titleCursor.
				if (i == 1 && !MainMIDlet.hasSaveData) {
					continue;
				}
				int y = screenHeight / 2 + row * (lineHeight + 6);
				drawOutlinedString(items[i], screenWidth / 2, y, g, row == titleCursor ? 0xFFFFFF : 0xD09568, 0, Graphics.TOP | Graphics.HCENTER);
				if (row == titleCursor) {
					g.setColor(0xFFFFFF);
					g.fillTriangle(screenWidth / 2 - 40, y + 2, screenWidth / 2 - 40, y + 10, screenWidth / 2 - 34, y + 6);
				}
				++row;
			}
			return;
		}
		// The layers are drawn in order: the screen, the open dialog, the payment status line,
		// then the pause band.
		if (screenCode == 103) {
			saveScreen.paint(g);
		} else {
			engine.paint(g);
		}
		if (DialogView.lines != null) {
			DialogView.getInstance(engine).paint(g);
		}
		if (NetworkState.shown != null) {
			drawOutlinedString(NetworkState.shown, screenWidth / 2, 2, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
		}
		if (screenCode == 102) {
			g.setColor(0);
			g.fillRect(0, screenHeight / 2 - 12, screenWidth, 24);
			drawOutlinedString(texts[4], screenWidth / 2, screenHeight / 2 - 8, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// ---------------------------------------------------------------- the engine's services

	// entry `item` of the system menu (texts[1]); true closes the menu
	final boolean runMenuEntry(int item, int context) {
		// Entry 0 opens the save screen. Entry 1 turns the engine to state 16 with selectX 7 and
		// clears its menu stack, so the next tick builds the shop menu. Entries 2 and 3 show texts
		// 5 and 6. Any other entry asks to confirm and then sets gameFailed, which the game loop
		// treats as a return to the title.
		switch (item) {
			case 0:
				saveScreen = new SaveSlotScreen(engine);
				lastCode = screenCode;
				screenCode = 103;
				pending = true;
				return true;
			case 1:
				engine.selectX = 7;
				engine.selectY = 0;
				engine.setMode(0, 16, true);
				engine.menus.removeAllElements();
				return false;
			case 2:
			case 3:
				DialogView.getInstance(engine).showDialog(texts[item + 3], null, 2);
				return false;
			default:
				if (DialogView.getInstance(engine).showYesNo(engine.texts[105], 0)) {
					engine.gameFailed = true;
					return true;
				}
				return false;
		}
	}

	// the hero's paper-doll image of a body part; the placeholder art has a single image
	final void setCell(int part, int image) {
	}

	// a sound; the placeholder resources have none
	final void playEffect(int id) {
	}
}

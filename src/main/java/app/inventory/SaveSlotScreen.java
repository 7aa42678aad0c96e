/*
 * Writes the running game into one byte array and reads it back. save walks the world in a fixed
 * order: the map id, the toggle, the hero's own state, his counters, bags, worn items, quests, the
 * loose items, the script states of each map and the purchase flags. load reads the same fields in
 * the same order into a freshly built engine, then re-enters the saved map. Any field added to one
 * of the two methods must be added at the same place in the other. The screen half paints a
 * confirm panel over the world and turns a key into a save.
 */
package app.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import unnamed.Storage;

/** The save screen (screen code 103), and the writing and reading of the saved game. */
final class SaveSlotScreen extends InventoryView {

	SaveSlotScreen(AppContext context) {
		super(context);
	}

	/**
	 * The world is painted first so the panel sits over the current map.
	 */
	final void paint(Graphics g) {
		int w = TextUtil.screenWidth;
		int h = TextUtil.screenHeight;
		this.player.paint(g);
		this.data.drawPanel(g, 10, h / 2 - 40, w - 20, 80, 0xFFE9BD, 12, 12, 1, 5, 1);
		TextUtil.drawOutlinedString(this.player.texts[101], w / 2, h / 2 - 30, g, 0x5A362C, 0xD09568, 17);
		// The map name is the line of text block 7 whose index is the current map id.
		String summary = this.player.texts[98] + this.player.player.attrs[25] + "  " + TextUtil.getLine(this.data.texts[7], this.player.mapId);
		TextUtil.drawOutlinedString(summary, w / 2, h / 2 - 8, g, 0x5A362C, 0xD09568, 17);
		drawLabels(g, this.player.texts[95], this.player.texts[92], 4, h, 0xFFFFFF);
	}

	/**
	 * Either soft key, fire or the 5 key (code 53) saves; -7 leaves without saving. Both paths go
	 * back to the screen that was active before the save screen opened.
	 */
	final void onIndexChanged(int key) {
		if (key == -6 || key == -5 || key == 53) {
			if (save()) {
				DialogView.getInstance(this.player).showDialog(this.player.texts[103], null, 2);
			}
			TextUtil.screenCode = this.data.lastCode;
		} else if (key == -7) {
			TextUtil.screenCode = this.data.lastCode;
		}
	}

	final void run() {
		save();
	}

	/** Writes the map, the hero and what he owns, the quests, the script states and the purchases; false when it failed. */
	final boolean save() {
		PlayerActor hero = this.player.player;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// From here on the field order is the file format that load reads back.
			out.writeByte(this.player.mapId);
			out.writeBoolean(SpriteSpawner.toggled);
			hero.writeState(out);
			out.writeInt(hero.statPoints);
			out.writeShort(hero.skillPoints);
			out.writeShort(hero.flightStage);
			out.writeInt(hero.gold);
			out.writeInt(hero.expBar[0]);
			out.writeInt(hero.expBar[1]);
			// selectedItems is written raw, and load reads exactly six bytes back into it.
			out.write(hero.selectedItems);
			writeRows(out, new short[][]{hero.allocated});
			out.writeShort(hero.bagCount);
			writeRows(out, hero.inventory);
			writeRows(out, hero.equipment);
			writeRows(out, this.player.quests);
			// The count goes first so that load knows how many items follow.
			out.writeShort(hero.items.size());
			for (int i = 0; i < hero.items.size(); ++i) {
				// Each item is written as a one-row table, and load reads each back as ten shorts.
				writeRows(out, new short[][]{(short[]) hero.items.elementAt(i)});
			}
			// Each of the 64 map slots gets a presence flag, then its 256 script-state bytes only
			// when present. This keeps unvisited maps out of the file.
			for (int m = 0; m < this.player.cells.length; ++m) {
				out.writeBoolean(this.player.cells[m] != null);
				if (this.player.cells[m] != null) {
					out.write(this.player.cells[m]);
				}
			}
			out.write(this.data.flags);
			// The save is marked as present only after Storage.save returns. An exception anywhere
			// above skips this and shows its text in a dialog instead.
			Storage.save(bytes.toByteArray());
			MainMIDlet.hasSaveData = true;
			return true;
		} catch (Exception e) {
			DialogView.getInstance(this.player).showDialog(e.toString(), null, 2);
			return false;
		}
	}

	/**
	 * Rows go out row by row with no lengths, so the reader must already hold arrays of the same
	 * shape.
	 */
	private static void writeRows(DataOutputStream out, short[][] rows) throws IOException {
		for (int i = 0; i < rows.length; ++i) {
			for (int k = 0; k < rows[i].length; ++k) {
				out.writeShort(rows[i][k]);
			}
		}
	}

	/**
	 * Fills the arrays in place. Their sizes, set when the engine was built, decide how many
	 * shorts are read.
	 */
	private static void readRows(DataInputStream in, short[][] rows) throws IOException {
		for (int i = 0; i < rows.length; ++i) {
			for (int k = 0; k < rows[i].length; ++k) {
				rows[i][k] = in.readShort();
			}
		}
	}

	/** Reads the saved game into a new engine and puts the hero back where he was. */
	static void load(AppContext context) {
		PlayerActor hero = context.player;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Storage.bytes()));
		try {
			int map = in.readByte();
			SpriteSpawner.toggled = in.readBoolean();
			hero.readState(in);
			// The frames are rebuilt from the sprite set that readState restored, because they are
			// not part of the file.
			hero.frames = context.textUtil.unitSprites[hero.groupId];
			hero.statPoints = in.readInt();
			hero.skillPoints = in.readShort();
			hero.flightStage = in.readShort();
			hero.gold = in.readInt();
			hero.expBar[0] = in.readInt();
			hero.expBar[1] = in.readInt();
			hero.selectedItems = new byte[6];
			in.readFully(hero.selectedItems);
			readRows(in, new short[][]{hero.allocated});
			hero.bagCount = in.readShort();
			readRows(in, hero.inventory);
			readRows(in, hero.equipment);
			readRows(in, context.quests);
			// Any items already in the new engine are dropped before the saved ones are added.
			hero.items.removeAllElements();
			for (int n = in.readShort(); n > 0; --n) {
				short[] item = new short[10];
				readRows(in, new short[][]{item});
				hero.items.addElement(item);
			}
			for (int m = 0; m < context.cells.length; ++m) {
				if (in.readBoolean()) {
					// Only slots flagged as present are allocated. The rest stay null, as they
					// were in the saved game.
					context.cells[m] = new byte[256];
					in.readFully(context.cells[m]);
				}
			}
			in.readFully(context.textUtil.flags);
			// moveCamera loads the map and places the hero on his saved tile, facing state[11]. It
			// also runs the map's own script, with the restored script states already in place.
			context.moveCamera(map, hero.state[0], hero.state[1], hero.state[11], false);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}
}

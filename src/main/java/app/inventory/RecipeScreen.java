/*
 * Lists the recipes, shows the ingredients of the recipe under the cursor with the amount held
 * against the amount needed, and composes that recipe on confirm. onIndexChanged switches between
 * tab mode (sortMode 0) and list mode (sortMode 1). In tab mode, side keys go to useItem and down
 * or confirm enters the list. In list mode, keys move the cursor or compose. paint and compose
 * read the same getRecipe rows for the cursor, each as {kind, id, amount, type}.
 */
package app.inventory;

import javax.microedition.lcdui.Graphics;

/** Tab 3 (合成): the recipes, what each needs and how much of it the hero holds, and composing. */
final class RecipeScreen extends InventoryView {

	RecipeScreen(AppContext context) {
		super(context);
		this.itemCount = (short) (this.data.recipeTable.size() / 2 - 1);
	}

	// how many of an ingredient {kind, id, amount, type} the hero holds
	private int held(short[] part) {
		// Kind 2 reads the count field [2] of the inventory slot at id plus slotBaseD. Other ids
		// at or above slotBaseB map back by subtracting it. The rest are summed by countStock.
		if (part[0] == 2) {
			return this.player.player.inventory[part[1] + this.player.player.slotBaseD][2];
		}
		if (part[1] >= this.player.player.slotBaseB) {
			return this.player.player.inventory[part[1] - this.player.player.slotBaseB][2];
		}
		return this.player.countStock(part[1], true, false);
	}

	private String name(short[] part) {
		String[] out = {""};
		TextUtil.readField(part[0] == 2 ? this.data.materialTable : this.data.itemTable, part[1], 0, 0, out, false);
		return out[0];
	}

	final void paint(Graphics g) {
		paintPreview(g, selectedIndex, 0);
		short[] top = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 3, 2);
		short[] bottom = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 3, 3);
		this.data.drawPanel(g, top[0], top[1], TextUtil.screenWidth - (top[0] << 1), bottom[1] - top[1], 0xFFE9BD, 16, 16, 1, 5, 3);
		int rows = (bottom[1] - top[1] - 8) / this.data.lineHeight;
		// Scrolls so the cursor sits on the last visible row. With 5 rows and cursor 7, first is 3
		// and the cursor shows on row 4.
		int first = Math.max(0, this.cursor - rows + 1);
		for (int i = 0; i < rows && first + i < this.itemCount; ++i) {
			String[] out = {""};
			// A recipe's field 0 is a row of the item table, whose field 0 is the name.
			TextUtil.readField(this.data.itemTable, TextUtil.readField(this.data.recipeTable, first + i, 0, 0, null, false), 0, 0, out, false);
			int y = top[1] + 4 + i * this.data.lineHeight;
			TextUtil.drawOutlinedString(out[0], top[0] + 16, y, g, 0x5A362C, 0xD09568, 20);
			if (first + i == this.cursor && sortMode == 1) {
				// The marker steps through three x offsets as ticks[0] / 2 % 3 cycles.
				this.data.drawSprite(g, this.data.icons, top[0] + 4 + this.player.ticks[0] / 2 % 3, y + 4, 5, 2, null);
			}
		}
		top = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 3, 4);
		bottom = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 3, 5);
		this.data.drawPanel(g, top[0], top[1], TextUtil.screenWidth - (top[0] << 1), bottom[1] - top[1], 0xFFE9BD, 16, 16, 1, 5, 3);
		if (this.itemCount > 0) {
			short[][] parts = getRecipe(this.cursor);
			int y = top[1] + 4;
			for (int i = 0; i < parts.length; ++i) {
				// Kind 0 marks an empty ingredient slot. It is skipped, so y advances only for
				// real ingredients. The amount is green when enough is held and red otherwise.
				if (parts[i][0] != 0) {
					int have = held(parts[i]);
					TextUtil.drawOutlinedString(name(parts[i]) + " " + have + "/" + parts[i][2], top[0] + 8, y, g,
							have >= parts[i][2] ? 0x06C919 : 0xFF0000, 0xD09568, 20);
					y += this.data.lineHeight;
				}
			}
		}
		short[] keys = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 3, 1);
		paintArrows(g, TextUtil.screenWidth - keys[0] - 5, keys[1] + 5, 3);
	}

	// composes the chosen recipe when every ingredient is held
	private void compose() {
		short[][] parts = getRecipe(this.cursor);
		// Every ingredient is checked before anything is removed, so a shortfall leaves the
		// inventory untouched.
		for (int i = 0; i < parts.length; ++i) {
			if (parts[i][0] != 0 && held(parts[i]) < parts[i][2]) {
				DialogView.getInstance(this.player).showDialog(this.player.texts[44], null, 2);
				return;
			}
		}
		for (int i = 0; i < parts.length; ++i) {
			if (parts[i][0] == 2) {
				removeItem(parts[i][1] + this.player.player.slotBaseD, parts[i][3], -parts[i][2], 0, 0, 0, 0, 0, 0);
			} else if (parts[i][0] == 1 && parts[i][1] >= this.player.player.slotBaseB) {
				removeItem(parts[i][1] - this.player.player.slotBaseB, parts[i][3], -parts[i][2], 0, 0, 0, 0, 0, 0);
			} else {
				// Ordinary items below slotBaseB are removed one unit per call, amount times. The
				// kind check means kinds other than 1 and 2 remove nothing here.
				for (int k = 0; k < parts[i][2] && parts[i][0] == 1; ++k) {
					removeItem(parts[i][1], parts[i][3], -1, 0, 0, 0, 0, 0, 0);
				}
			}
		}
		int row = TextUtil.readField(this.data.recipeTable, this.cursor, 0, 0, null, false);
		short[] item = new short[10];
		// The product uses the same mapping below slotBaseB as ingredients, with count 1 and field
		// 3 taken from item-table column 1.
		item[0] = item[1] = (short) (row >= this.player.player.slotBaseB ? row - this.player.player.slotBaseB : row);
		item[2] = 1;
		item[3] = (short) TextUtil.readField(this.data.itemTable, row, 1, 0, null, false);
		// The success message shows only when addItem returns true.
		if (addItem(item, 1)) {
			DialogView.getInstance(this.player).showDialog(this.player.texts[43] + name(new short[]{1, (short) row}), null, 2);
		}
	}

	final void onIndexChanged(int key) {
		if (sortMode == 0) {
			if (key == -3 || key == -4 || key == 52 || key == 54) {
				useItem(key, 3);
			} else if (key == -2 || key == 56 || key == -5 || key == 53 || key == -6) {
				sortMode = 1;
			} else if (key == -7) {
				this.player.menuOpen = false;
				resetSelection();
				return;
			}
		} else if (key == -7) {
			sortMode = 0;
		} else if (key == -5 || key == 53 || key == -6) {
			if (this.itemCount > 0) {
				compose();
			}
		} else {
			this.cursor = (short) TextUtil.stepIndex(this.cursor, this.itemCount, key, 2);
		}
		// The tab index is pinned to 3 and bit 1 of dirtyFlags is set after every handled key.
		selectedIndex = 3;
		this.player.dirtyFlags |= 1;
	}
}

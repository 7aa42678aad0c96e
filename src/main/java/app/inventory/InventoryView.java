/*
 * Runs an inventory screen for the hero held by the context: it lists items, draws panel frames,
 * arrows and labels, turns key codes into grid and tab moves, and moves items between bag, stacks
 * and equipment while keeping the hero's stat arrays in step. buildList fills itemRows, and in
 * mode 2 also indexMap and stackCounts, with 10-short rows in the layout that addItem, removeItem,
 * swapEquipment and computeStats take: id, second id, amount and type, then extra values where
 * position 5 onward holds gem ids, 8 is passed to refineFactor and 9 turns on a flat bonus.
 * Equipped ids are stored one above their table row in equipped and in attrs[15] to attrs[19], so
 * 0 means an empty slot. swapEquipment adds stats on equip and subtracts the same table reads on
 * unequip. computeStats performs those reads for a candidate and for the piece in its slot without
 * changing the hero, and leaves the differences in its delta fields.
 */
package app.inventory;

import javax.microedition.lcdui.Graphics;

public class InventoryView {
   /**
    * The context through which every method reaches the hero, the spawner counters, the event
    * queue, the texts and the screen mode; data is that same context's textUtil, cached by the
    * constructor.
    */
   protected AppContext player;
   protected TextUtil data;
   /**
    * Static, so every instance shares it; -1 marks no selection, and resetSelection restores that
    * value.
    */
   protected static byte selectedIndex = -1;
   protected short scrollOffset = 0;
   protected short anchorX = 0;
   protected short anchorY = 0;
   protected short markX = 0;
   protected short markY = 0;
   /**
    * sortMode and filterMode are static, so a value set through one instance is seen by all the
    * others; constructing an instance resets filterMode to 0.
    */
   public static byte sortMode = 0;
   public static byte filterMode = 0;
   protected byte viewMode = 0;
   /**
    * Filled only by buildList mode 2: entry r gives the position in hero.bagItems that row r of
    * itemRows was copied from. Stack rows appended after the bag rows leave their entries at 0.
    */
   public short[] indexMap;
   /**
    * Rebuilt by buildList mode 2 with every stack whose amount is positive, in stack order and
    * regardless of the filter; when no stack is positive, the array is not reassigned.
    */
   public short[][] stackCounts;
   /**
    * Current listing, one 10-short row per entry. It is null when the chosen listing has no
    * entries, so readers must check it before indexing.
    */
   public short[][] itemRows;
   /**
    * gridSize[0] times gridSize[1] is the number of cells on one page; paddedCount rounds the
    * listing up to a multiple of it.
    */
   protected byte[] gridSize;
   protected String[] labelsPrimary;
   protected String[] labelsSecondary;
   protected byte taskCount;
   protected short lastPage;
   protected short cursorPage;
   /**
    * Ten flags, all zeroed by clearUsedFlags and by clearFlags.
    */
   protected byte[] usedFlags;
   protected byte[] options;
   protected short cursor;
   protected short itemCount;
   /**
    * Ten menu labels, indexed by position.
    */
   String[] optionNames = new String[]{"装备", "加点", "使用", "快捷", "精炼", "镶嵌", "附魔", "合成", "说明", "丢弃"};
   /**
    * These deltas are written only by computeStats, each as the candidate's value minus the value
    * of what is equipped in the same slot, so a positive number means the candidate would raise
    * that total.
    */
   int hpDelta;
   int mpDelta;
   int attackDelta;
   int defenseDelta;
   int timer0Delta;
   int timer1Delta;
   int timer4Delta;
   int timer2Delta;
   int timer3Delta;
   int timer5Delta;

   /**
    * Caches the context's textUtil as data and allocates gridSize with three zero entries, so the
    * grid must be set before paddedCount runs on a non-empty list. Because filterMode is static,
    * resetting it here also changes it for any other instance.
    */
   public InventoryView(AppContext player) {
      this.player = player;
      this.data = player.textUtil;
      this.anchorX = 0;
      this.anchorY = 0;
      this.markX = 0;
      this.scrollOffset = 0;
      filterMode = 0;
      this.markY = 0;
      this.gridSize = new byte[3];
      this.labelsPrimary = null;
      this.labelsSecondary = null;
      this.taskCount = 0;
      this.lastPage = 0;
      this.viewMode = 0;
      this.cursorPage = 0;
      this.usedFlags = new byte[10];
   }

   /**
    * Empty in this class, so calling it has no effect unless it is overridden.
    */
   void onIndexChanged(int index) {
   }

   /**
    * Empty in this class, like onIndexChanged.
    */
   void paint(Graphics g) {
   }

   /**
    * Draws the backing panel for frame index and then a frame chosen from it. layoutFrame is
    * queried with the sprite centred on screen: part 0 gives the panel's left and top, and part 1
    * gives its bottom y. The height is therefore bottom minus top, and the width is the screen
    * width minus twice the left margin, which keeps the panel centred.
    */
   final void paintPreview(Graphics g, int index, int offset) {
      short[] topRect;
      short left = (topRect = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, index, 0))[0];
      short top = topRect[1];
      short[] bottomRect = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, index, 1);
      this.data.drawPanel(g, left, top, TextUtil.screenWidth - (left << 1), bottomRect[1] - top, 0, 12, 12, 1, 7, 1);
      // Indexes below 7 pick their own frame, index + 12 (0 gives 12, 6 gives 18); every index of
      // 7 or more shares frame 19, the next frame after that run.
      if(index < 7) {
         this.data.drawFrame(g, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 + 5, index + 12, -1, null);
      } else {
         this.data.drawFrame(g, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 + 5, 19, -1, null);
      }
   }

   /**
    * sides is a bit set: bit 1 draws the arrow at x, and bit 2 draws the other arrow mirrored
    * toward the right edge, so 3 draws both. Both arrows sit 13 pixels above y.
    */
   final void paintArrows(Graphics g, int x, int y, int sides) {
      if((sides & 1) != 0) {
         this.data.drawFrame(g, this.data.arrowSprite, x, y - 13, 5, 0, null);
      }

      if((sides & 2) != 0) {
         // Mirrors x from the right edge and shifts a further 13 pixels left, the same 13 used for
         // the vertical offset.
         this.data.drawFrame(g, this.data.arrowSprite, TextUtil.screenWidth - x - 13, y - 13, 5, 1, null);
      }
   }

   /**
    * Draws an optional left label at x and an optional right label mirrored at screenWidth - x,
    * both with their bottom at y - 2 and in the given colour; either string may be null to skip
    * it.
    */
   static void drawLabels(Graphics g, String left, String right, int x, int y, int color) {
      g.setColor(color);
      // Resets the clip to the full screen, so a clip left by earlier drawing cannot cut the
      // labels off.
      g.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
      if(left != null) {
         // 36 is Graphics.BOTTOM | Graphics.LEFT, which puts the text's bottom-left corner at the
         // point; the 40 used below is BOTTOM | RIGHT, which right-aligns the second label.
         g.drawString(left, x, y - 2, 36);
      }

      if(right != null) {
         g.drawString(right, TextUtil.screenWidth - x, y - 2, 40);
      }

   }

   /**
    * Returns the vertical distance between the y coordinate ([1]) of one layout part and that of
    * another, both laid out with the sprite centred on screen. A negative result means the second
    * part lies above the first.
    */
   final short measureSpan(int fromFrame, int fromPart, int toFrame, int toPart, boolean vertical) {
      short start = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, fromFrame, fromPart)[1];
      return (short)(this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, toFrame, toPart)[1] - start);
   }

   /**
    * Moves between seven tabs for a key press and opens screen mode tab + 6. In states 62 and 63,
    * tabs 2 and 6 are linked directly: from tab 2, keys -4 or 54 (the character '6') go to tab 6,
    * and from tab 6, keys -3 or 52 ('4') go to tab 2. In every other case TextUtil.stepIndex moves
    * the tab within a range of 7.
    */
   final void useItem(int keyCode, int tab) {
      if(this.player.state != 62 && this.player.state != 63 || (tab != 2 || keyCode != -4 && keyCode != 54) && (tab != 6 || keyCode != -3 && keyCode != 52)) {
         tab = (byte) TextUtil.stepIndex(tab, 7, keyCode, 5);
      } else if(tab == 2) {
         tab = 6;
      } else if(tab == 6) {
         tab = 2;
      }

      // Example: in state 62 on tab 2, key 54 gives tab 6 and mode 12. The queue is then emptied
      // and trimmed, so no event queued before the switch is handled after it.
      this.player.setMode(0, tab + 6, true);
      this.player.eventQueue.removeAllElements();
      this.player.eventQueue.trimToSize();
      this.player.repaintNeeded = true;
   }

   /**
    * Turns a key press into a new cell index on a grid read row by row, with columns cells per
    * row, rows rows and lastIndex as the last filled cell. Side keys step the column, up and down
    * keys step the row, and the result is clamped to lastIndex.
    */
   static int wrapIndex(int index, int rows, int columns, int lastIndex, int keyCode) {
      int column = index % columns;
      int row = index / columns;
      switch(keyCode) {
      case -4:
      case -3:
      case 52:
      case 54:
         // On the last row only lastIndex % columns + 1 cells are filled, so the column steps
         // within that many. Example: with columns 4 and lastIndex 9, row 2 holds 2 cells, so
         // index 8 stepped sideways stays within columns 0 and 1.
         if(row + 1 < rows) {
            column = TextUtil.stepIndex(column, columns, keyCode, 5);
         } else {
            column = TextUtil.stepIndex(column, lastIndex % columns + 1, keyCode, 5);
         }
         break;
      case -2:
      case -1:
      case 50:
      case 56:
         // The row steps within rows in both branches; a move onto an empty cell of the last row
         // is caught by the clamp below.
         if(column < lastIndex % columns + 1) {
            row = TextUtil.stepIndex(row, rows, keyCode, 2);
         } else {
            row = TextUtil.stepIndex(row, rows, keyCode, 2);
         }
         break;
      case 49:
      case 51:
         // Key 49 ('1') is handled as -3 and key 51 ('3') as -4, then stepped the same way as the
         // side keys above.
         int direction = keyCode == 49?-3:-4;
         if(row + 1 < rows) {
            column = TextUtil.stepIndex(column, columns, direction, 5);
         } else {
            column = TextUtil.stepIndex(column, lastIndex % columns + 1, direction, 5);
         }
      }

      // Example: with columns 4, rows 3 and lastIndex 9, starting at index 7 (row 1, column 3), a
      // row step to row 2 gives 2 * 4 + 3 = 11, which is past 9, so 9 is returned.
      if(row * columns + column > lastIndex) {
         return lastIndex;
      } else {
         return row * columns + column;
      }
   }

   /**
    * Leaves for data.previousScreen, clears the static selection, drops queued events and calls
    * data.clearKey, so nothing pending from this screen is handled by the one being returned to.
    */
   final void resetSelection() {
      this.player.setMode(0, this.data.previousScreen, true);
      selectedIndex = -1;
      this.player.eventQueue.removeAllElements();
      this.data.clearKey();
   }

   /**
    * Rounds the row count of itemRows up to a whole number of pages of gridSize[0] * gridSize[1]
    * cells, never fewer than one page. With a 3 by 4 grid, 0 rows gives 12, 24 gives 24 and 25
    * gives 36. A null itemRows counts as 0 rows, and the page product must be non-zero whenever
    * rows exist, since the later branches divide by it.
    */
   final short paddedCount(int page) {
      int rowCount = 0;
      if(this.itemRows != null) {
         rowCount = rowCount + this.itemRows.length;
      }

      short padded;
      if(rowCount <= this.gridSize[0] * this.gridSize[1]) {
         padded = (short)(this.gridSize[0] * this.gridSize[1]);
      } else if(rowCount % (this.gridSize[0] * this.gridSize[1]) == 0) {
         padded = (short)rowCount;
      } else {
         padded = (short)((rowCount / (this.gridSize[0] * this.gridSize[1]) + 1) * (this.gridSize[0] * this.gridSize[1]));
      }

      return padded;
   }

   /**
    * Rebuilds itemRows for one listing. Each mode counts matching entries in a first pass,
    * allocates exact-size arrays, then fills them in a second pass with the same test, so the two
    * tests must stay identical. Mode 1 lists item-table rows allowed for the hero's job, mode 2
    * the bag (plus stacks for filters above 5), and mode 3 the catalog; any other mode leaves
    * itemRows null.
    */
   final void buildList(int mode, int filter) {
      int count = 0;
      int stackCount = 0;
      // Cleared first, so an empty result leaves null rather than the previous listing.
      this.itemRows = null;
      int row;
      int index;
      if(mode == 1) {
         // The loop runs from 0 through itemTable.size() / 2 - 2 inclusive; with a size of 20,
         // that covers rows 0 to 8.
         for(int i = 0; i <= this.player.textUtil.itemTable.size() / 2 - 2; ++i) {
            // Field 12 is a bit set per job, and the row is listed when bit jobIndex is 1.
            // Example: a field value of 5 (binary 101) lists the row for job 0 and job 2.
            if((TextUtil.readField(this.data.itemTable, i, 12, 0, null, false) >> this.player.jobIndex & 1) == 1) {
               ++count;
            }
         }

         if(count > 0) {
            this.itemRows = new short[count][10];
            row = 0;

            for(index = 0; index <= this.player.textUtil.itemTable.size() / 2 - 2; ++index) {
               if((TextUtil.readField(this.data.itemTable, index, 12, 0, null, false) >> this.player.jobIndex & 1) == 1) {
                  int type = TextUtil.readField(this.data.itemTable, index, 1, 0, null, false);
                  // Rows at or past slotBaseB are stored relative to it in both [0] and [1]; lower
                  // rows keep their table index in [0] and 0 in [1]. getItemValue adds slotBaseB
                  // back when the type is 8 to 12.
                  if(index >= this.player.hero.slotBaseB) {
                     this.itemRows[row][0] = (short)(index - this.player.hero.slotBaseB);
                     this.itemRows[row][1] = this.itemRows[row][0];
                  } else {
                     this.itemRows[row][0] = (short)index;
                     this.itemRows[row][1] = 0;
                  }

                  // These rows stand for one unit with no extra values, so [2] is 1 and [4] to [9]
                  // are 0.
                  this.itemRows[row][2] = 1;
                  this.itemRows[row][3] = (short)type;
                  this.itemRows[row][4] = 0;
                  this.itemRows[row][5] = 0;
                  this.itemRows[row][6] = 0;
                  this.itemRows[row][7] = 0;
                  this.itemRows[row][8] = 0;
                  this.itemRows[row][9] = 0;
                  ++row;
               }
            }
         }
      } else {
         if(mode == 2) {
            // First pass over stacks: stackCount counts every stack with a positive amount. Those
            // stacks also count toward itemRows when filter is above 5, since only then are stacks
            // appended to the listing.
            for(row = 0; row < this.player.hero.stackItems.length; ++row) {
               if(this.player.hero.stackItems[row][2] > 0) {
                  ++stackCount;
                  if(filter > 5) {
                     ++count;
                  }
               }
            }

            for(row = 0; row < this.player.hero.bagItems.size(); ++row) {
               short[] bagItem = (short[])this.player.hero.bagItems.elementAt(row);
               // A bag entry's category is its type minus 2 for types above 2, and 0 otherwise;
               // the entry matches when that category equals filter and its amount is positive.
               // Filter 10 matches every bag entry, even one with amount 0. Example: type 5 is
               // category 3, and types 0 to 2 are all category 0.
               if((bagItem[3] > 2?bagItem[3] - 2:0) == filter && bagItem[2] > 0 || filter == 10) {
                  ++count;
               }
            }

            if(count > 0) {
               this.itemRows = new short[count][10];
               // indexMap is sized to the whole listing, but only the bag rows at the front are
               // given bag positions.
               this.indexMap = new short[count];
               row = 0;

               for(index = 0; index < this.player.hero.bagItems.size(); ++index) {
                  short[] bagItem = (short[])this.player.hero.bagItems.elementAt(index);
                  if((bagItem[3] > 2?bagItem[3] - 2:0) == filter && bagItem[2] > 0 || filter == 10) {
                     this.indexMap[row] = (short)index;
                     this.itemRows[row][0] = bagItem[0];
                     this.itemRows[row][1] = bagItem[1];
                     this.itemRows[row][2] = bagItem[2];
                     this.itemRows[row][3] = bagItem[3];
                     this.itemRows[row][4] = bagItem[4];
                     this.itemRows[row][5] = bagItem[5];
                     this.itemRows[row][6] = bagItem[6];
                     this.itemRows[row][7] = bagItem[7];
                     this.itemRows[row][8] = bagItem[8];
                     this.itemRows[row][9] = bagItem[9];
                     ++row;
                  }
               }

               // Stacks follow the bag rows, so they appear in stack order at the end of the
               // listing.
               if(filter > 5) {
                  for(index = 0; index < this.player.hero.stackItems.length; ++index) {
                     if(this.player.hero.stackItems[index][2] > 0) {
                        this.itemRows[row][0] = (short)index;
                        // Stacks of type 13 or more take [1] from materialTable field 1 of their
                        // material row (index - slotBaseD), shifted back up by slotBaseD; lower
                        // types use the stack index itself.
                        if(this.player.hero.stackItems[index][3] < 13) {
                           this.itemRows[row][1] = (short)index;
                        } else {
                           this.itemRows[row][1] = (short)(TextUtil.readField(this.data.materialTable, index - this.player.hero.slotBaseD, 1, 0, null, false) + this.player.hero.slotBaseD);
                        }

                        this.itemRows[row][2] = this.player.hero.stackItems[index][2];
                        this.itemRows[row][3] = this.player.hero.stackItems[index][3];
                        this.itemRows[row][4] = 0;
                        this.itemRows[row][5] = 0;
                        this.itemRows[row][6] = 0;
                        this.itemRows[row][7] = 0;
                        this.itemRows[row][8] = 0;
                        this.itemRows[row][9] = 0;
                        ++row;
                     }
                  }
               }
            }

            // stackCounts uses the same row layout as the stack rows above, but it covers every
            // positive stack whatever the filter.
            if(stackCount > 0) {
               this.stackCounts = new short[stackCount][10];
               row = 0;

               for(index = 0; index < this.player.hero.stackItems.length; ++index) {
                  if(this.player.hero.stackItems[index][2] > 0) {
                     this.stackCounts[row][0] = (short)index;
                     if(this.player.hero.stackItems[index][3] < 13) {
                        this.stackCounts[row][1] = (short)index;
                     } else {
                        this.stackCounts[row][1] = (short)(TextUtil.readField(this.data.materialTable, index - this.player.hero.slotBaseD, 1, 0, null, false) + this.player.hero.slotBaseD);
                     }

                     this.stackCounts[row][2] = this.player.hero.stackItems[index][2];
                     this.stackCounts[row][3] = this.player.hero.stackItems[index][3];
                     this.stackCounts[row][4] = 0;
                     this.stackCounts[row][5] = 0;
                     this.stackCounts[row][6] = 0;
                     this.stackCounts[row][7] = 0;
                     this.stackCounts[row][8] = 0;
                     this.stackCounts[row][9] = 0;
                     ++row;
                  }
               }
            }
         } else if(mode == 3) {
            for(row = 0; row < this.player.hero.catalog.length; ++row) {
               // Catalog entries whose [0] is 0 are skipped. The category is type - 2 for types 3
               // to 7, 6 for any type above 7, and 0 otherwise. Example: type 4 gives 2 and type
               // 11 gives 6, so filter 6 shows every type from 8 upward.
               if(this.player.hero.catalog[row][0] != 0 && (this.player.hero.catalog[row][3] > 2?(this.player.hero.catalog[row][3] > 7?6:this.player.hero.catalog[row][3] - 2):0) == filter) {
                  ++count;
               }
            }

            if(count > 0) {
               this.itemRows = new short[count][10];
               row = 0;

               for(index = 0; index < this.player.hero.catalog.length; ++index) {
                  if(this.player.hero.catalog[index][0] != 0 && (this.player.hero.catalog[index][3] > 2?(this.player.hero.catalog[index][3] > 7?6:this.player.hero.catalog[index][3] - 2):0) == filter) {
                     // Types below 8 keep the catalog id in [0], types 8 to 12 subtract slotBaseB
                     // from it, and higher types map it through materialTable field 1 plus
                     // slotBaseD.
                     if(this.player.hero.catalog[index][3] < 8) {
                        this.itemRows[row][0] = this.player.hero.catalog[index][1];
                     } else if(this.player.hero.catalog[index][3] < 13) {
                        this.itemRows[row][0] = (short)(this.player.hero.catalog[index][1] - this.player.hero.slotBaseB);
                     } else {
                        this.itemRows[row][0] = (short)(TextUtil.readField(this.data.materialTable, this.player.hero.catalog[index][1], 1, 0, null, false) + this.player.hero.slotBaseD);
                     }

                     // [1] keeps the catalog position rather than an id, so the row can be traced
                     // back to its catalog entry.
                     this.itemRows[row][1] = (short)index;
                     this.itemRows[row][2] = 1;
                     this.itemRows[row][3] = this.player.hero.catalog[index][3];
                     this.itemRows[row][4] = 0;
                     this.itemRows[row][5] = 0;
                     this.itemRows[row][6] = 0;
                     this.itemRows[row][7] = 0;
                     this.itemRows[row][8] = 0;
                     this.itemRows[row][9] = 0;
                     ++row;
                  }
               }
            }
         }

      }
   }

   /**
    * Reads the value column for an item row. Types above 12 read materialTable field 3 at item[0]
    * - slotBaseD. Types 8 to 12 read itemTable field 11 at item[0] + slotBaseB, undoing the
    * relative ids that buildList stores. Lower types read field 11 at item[0] directly.
    */
   final int getItemValue(short[] item, int amount) {
      int value;
      if(item[3] > 12) {
         value = TextUtil.readField(this.player.textUtil.materialTable, item[0] - this.player.hero.slotBaseD, 3, 0, null, false);
      } else if(item[3] > 7) {
         value = TextUtil.readField(this.player.textUtil.itemTable, item[0] + this.player.hero.slotBaseB, 11, 0, null, false);
      } else {
         value = TextUtil.readField(this.player.textUtil.itemTable, item[0], 11, 0, null, false);
      }

      return value;
   }

   /**
    * Takes an item out of the hero's holdings. Types up to 7 live in bagItems: the first entry
    * whose id and values 4 to 9 all equal the arguments is removed, and its counter is lowered by
    * one, whatever amount is. Higher types are stacks indexed by id, and their amount is changed
    * by amount.
    */
   final void removeItem(int itemId, int type, int amount, int attr4, int attr5, int attr6, int attr7, int attr8, int attr9) {
      if(type <= 7) {
         for(int i = 0; i < this.player.hero.bagItems.size(); ++i) {
            short[] bagItem;
            // Values 4 to 9 must also match, so two copies of one id with different extra values
            // are told apart; if no entry matches, nothing changes.
            if((bagItem = (short[])this.player.hero.bagItems.elementAt(i))[0] == itemId && bagItem[4] == attr4 && bagItem[5] == attr5 && bagItem[6] == attr6 && bagItem[7] == attr7 && bagItem[8] == attr8 && bagItem[9] == attr9) {
               this.player.spawner.adjustCounter(itemId, type, -1, false);
               this.player.hero.bagItems.removeElementAt(i);
               break;
            }
         }
      } else {
         // A removal from a stack that is already empty returns before the counter is touched.
         if(amount < 0 && this.player.hero.stackItems[itemId][2] <= 0) {
            return;
         }

         // The counter is adjusted by the full amount before the clamp below. Example: a stack of
         // 3 with amount -5 gives -2, which is stored as 0, while the counter still received -5.
         this.player.spawner.adjustCounter(itemId, type, amount, false);
         this.player.hero.stackItems[itemId][2] += amount;
         if(this.player.hero.stackItems[itemId][2] <= 0) {
            this.player.hero.stackItems[itemId][2] = 0;
            return;
         }
      }

   }

   /**
    * Adds or removes an item's table stats on the hero; sign multiplies every value, so 1 adds and
    * -1 removes, and a negative itemId does nothing. Types 3 to 6 take the path with the four-slot
    * set check. All other types also add field 6 to attrs[21] and apply their own element values.
    */
   final void applyItemEffects(int itemId, int type, int sign) {
      if(itemId < 0) {
         return;
      }

      int setBonus = 0;
      // setBonus only acts as a flag: it becomes 25 when attrs[16] to attrs[19], which hold the
      // equipped id plus one for slots 1 to 4, all share one positive set id. It is judged from
      // attrs at the moment of the call, so the result depends on whether the slot being changed
      // has already been written.
      if(type > 2 && type < 7) {
         // all four set slots carry pieces of the same set
         if(this.player.hero.attrs[16] != 0 && 
				 this.player.getSetId(this.player.hero.attrs[16]) > 0 && 
				 this.player.getSetId(this.player.hero.attrs[16]) == this.player.getSetId(this.player.hero.attrs[17]) && 
				 this.player.getSetId(this.player.hero.attrs[16]) == this.player.getSetId(this.player.hero.attrs[18]) && 
				 this.player.getSetId(this.player.hero.attrs[16]) == this.player.getSetId(this.player.hero.attrs[19])) {
            setBonus = 25;
         }

         // Field 2 is a bit mask of up to six stats whose values are packed: the column starts at
         // 3 and advances only for set bits. Example: mask 37 (bits 0, 2 and 5) reads bit 0 from
         // column 3, bit 2 from column 4 and bit 5 from column 5.
         byte attrMask = (byte)TextUtil.readField(this.player.textUtil.itemTable, itemId, 2, 0, null, false);
         short defense = (short)TextUtil.readField(this.player.textUtil.itemTable, itemId, 7, 0, null, false);
         // Field 7 always feeds attrs[12], scaled by sign.
         this.player.hero.attrs[12] += defense * sign;
         byte column = 0;
         int bit;
         if(attrMask > 0) {
            for(bit = 0; bit < 6; ++bit) {
               if((attrMask >> bit & 1) == 1) {
                  short value = (short)TextUtil.readField(this.player.textUtil.itemTable, itemId, column + 3, 0, null, false);
                  // Bit 5 goes to attrs[24] and, five times over, into attrs[6]. Bits 0 to 4 go to
                  // attrs[5] to attrs[9]; bit 0 also adds its value to hp[1], and bit 4 adds five
                  // times its value. computeStats mirrors these sums in hpDelta and mpDelta.
                  if(bit == 5) {
                     this.player.hero.attrs[24] += value * sign;
                     this.player.hero.attrs[6] += value * sign * 5;
                  } else {
                     this.player.hero.attrs[bit + 5] += value * sign;
                     if(bit == 0) {
                        this.player.hero.hp[1] += value * sign;
                     }

                     if(bit == 4) {
                        this.player.hero.hp[1] += value * sign * 5;
                     }
                  }

                  ++column;
               }
            }
         }

         byte elementMask;
         // With a full set, every equipped piece in slots 1 to 4 adds its field-8 element values
         // (packed from column 9) to timers, not only the piece passed in. The id stored in attrs
         // is one above the table row, hence the - 1.
         for(bit = 1; bit < 5; ++bit) {
            if(setBonus > 0 && (elementMask = (byte)TextUtil.readField(this.player.textUtil.itemTable, this.player.hero.attrs[bit + 15] - 1, 8, 0, null, false)) > 0 && setBonus > 0) {
               byte elementColumn = 0;

               for(int element = 0; element < 8; ++element) {
                  if((elementMask >> element & 1) == 1) {
                     short value = (short)TextUtil.readField(this.player.textUtil.itemTable, this.player.hero.attrs[bit + 15] - 1, elementColumn + 9, 0, null, false);
                     this.player.hero.timers[element] += value * sign;
                     ++elementColumn;
                  }
               }
            }
         }
      } else {
         // Field 6 feeds attrs[21] on this path; the stat mask below is read and applied the same
         // way as on the set path.
         short attack = (short)TextUtil.readField(this.player.textUtil.itemTable, itemId, 6, 0, null, false);
         this.player.hero.attrs[21] += attack * sign;
         short defense = (short)TextUtil.readField(this.player.textUtil.itemTable, itemId, 7, 0, null, false);
         this.player.hero.attrs[12] += defense * sign;
         byte mask = (byte)TextUtil.readField(this.player.textUtil.itemTable, itemId, 2, 0, null, false);
         byte column = 0;
         int bit;
         if(mask > 0) {
            for(bit = 0; bit < 6; ++bit) {
               if((mask >> bit & 1) == 1) {
                  short value = (short)TextUtil.readField(this.player.textUtil.itemTable, itemId, column + 3, 0, null, false);
                  if(bit == 5) {
                     this.player.hero.attrs[24] += value * sign;
                     this.player.hero.attrs[6] += value * sign * 5;
                  } else {
                     this.player.hero.attrs[bit + 5] += value * sign;
                     if(bit == 0) {
                        this.player.hero.hp[1] += value * sign;
                     }

                     if(bit == 4) {
                        this.player.hero.hp[1] += value * sign * 5;
                     }
                  }

                  ++column;
               }
            }
         }

         // This is the item's own element mask: bit n adds the next packed value, from column 9
         // onward, to timers[n].
         if((mask = (byte)TextUtil.readField(this.player.textUtil.itemTable, itemId, 8, 0, null, false)) > 0) {
            column = 0;

            for(bit = 0; bit < 8; ++bit) {
               if((mask >> bit & 1) == 1) {
                  short value = (short)TextUtil.readField(this.player.textUtil.itemTable, itemId, column + 9, 0, null, false);
                  this.player.hero.timers[bit] += value * sign;
                  ++column;
               }
            }
         }
      }

   }

   /**
    * Reads field 14 of the item's row, the number of gem positions from position 5 onward that
    * swapEquipment and computeStats walk.
    */
   final byte getSlotCount(int itemId) {
      return (byte)TextUtil.readField(this.data.itemTable, itemId, 14, 0, null, false);
   }

   /**
    * Builds three ingredient rows of four shorts each: kind, id, amount and the ingredient's type,
    * taken from recipe fields 1 to 3. A part that is not a number makes Integer.parseInt throw
    * NumberFormatException, which is not caught here.
    */
   final short[][] getRecipe(int recipeId) {
      short[][] ingredients = new short[3][4];
      for(int i = 0; i < ingredients.length; ++i) {
         // A one-element array lets readField hand the field's text back through entry[0].
         String[] entry = new String[]{""};
         TextUtil.readField(this.data.recipeTable, recipeId, i + 1, 0, entry, false);
         // entry is "kind|id|amount"; kind 1 is an item, kind 2 a material
         ingredients[i][0] = (short)Integer.parseInt(TextUtil.split(entry[0], '|')[0]);
         // Kind 0 marks an empty ingredient, whose id, amount and type stay 0.
         if(ingredients[i][0] != 0) {
            ingredients[i][1] = (short)Integer.parseInt(TextUtil.split(entry[0], '|')[1]);
            ingredients[i][2] = (short)Integer.parseInt(TextUtil.split(entry[0], '|')[2]);
            // Kind 1 takes its type from itemTable field 1 and kind 2 from materialTable field 2;
            // any other non-zero kind leaves the type at 0.
            if(ingredients[i][0] == 1) {
               ingredients[i][3] = (short)TextUtil.readField(this.data.itemTable, ingredients[i][1], 1, 0, null, false);
            } else if(ingredients[i][0] == 2) {
               ingredients[i][3] = (short)TextUtil.readField(this.data.materialTable, ingredients[i][1], 2, 0, null, false);
            }
         }
      }

      return ingredients;
   }

   /**
    * Has the same effect as clearUsedFlags; drawButtons below likewise only forwards to
    * paintArrows.
    */
   final void clearFlags() {
      this.clearUsedFlags();
   }

   final void drawButtons(Graphics g, int x, int y, int sides) {
      this.paintArrows(g, x, y, sides);
   }

   final void clearUsedFlags() {
      for(int i = 0; i < this.usedFlags.length; ++i) {
         this.usedFlags[i] = 0;
      }
   }

   /**
    * Action 0 equips item into slot, and action 1 undoes the equip for the row stored in a slot;
    * any other action does nothing. Each bonus the equip case adds, the unequip case subtracts
    * using the same table reads, so the two cases must be kept in step.
    */
   final void swapEquipment(short[] item, int action, int slot, boolean keepInBag) {
      switch(action) {
      case 0: {
         // equip: the slot stores the item id plus one
         this.player.hero.equipped[slot][0] = (short)(item[0] + 1);
         this.player.hero.equipped[slot][1] = item[1];
         this.player.hero.equipped[slot][2] = item[2];
         this.player.hero.equipped[slot][3] = item[3];
         this.player.hero.equipped[slot][4] = item[4];
         this.player.hero.equipped[slot][5] = item[5];
         this.player.hero.equipped[slot][6] = item[6];
         this.player.hero.equipped[slot][7] = item[7];
         this.player.hero.equipped[slot][8] = item[8];
         this.player.hero.equipped[slot][9] = item[9];
         // attrs[slot + 15] holds the same id plus one; the set checks and computeStats read it,
         // and 0 therefore means an empty slot.
         this.player.hero.attrs[slot + 15] = (short)(item[0] + 1);
         // A positive item[8] scales field 15. Types up to 2 add field 15 times
         // AppContext.refineFactor(item[8]) times 3 to attrs[21]; other types add field 15 times
         // item[8] to attrs[12]. Example: a field 15 of 4 and an item[8] of 3 add 12 to attrs[12].
         if(item[8] > 0) {
            if(item[3] <= 2) {
               this.player.hero.attrs[21] += TextUtil.readField(this.data.itemTable, item[0], 15, 0, null, false) * AppContext.refineFactor(item[8]) * 3;
            } else {
               this.player.hero.attrs[12] += TextUtil.readField(this.data.itemTable, item[0], 15, 0, null, false) * item[8];
            }
         }

         // A positive item[9] adds a tenth of field 6 to attrs[21], rounded down (25 gives 2), and
         // adds 5 to timers[n] for each bit n set in field 8.
         if(item[9] > 0) {
            this.player.hero.attrs[21] += TextUtil.readField(this.data.itemTable, item[0], 6, 0, null, false) / 10;
            short elementMask;
            if((elementMask = (short)TextUtil.readField(this.data.itemTable, item[0], 8, 0, null, false)) > 0) {
               for(int element = 0; element < 8; ++element) {
                  if((elementMask >> element & 1) == 1) {
                     this.player.hero.timers[element] += 5;
                  }
               }
            }
         }

         byte slots;
         // Gem ids are read from equipped[slot] after the copy above, so they are the gems of the
         // item just placed, and an id of 0 is an empty socket. Each gem's table row is gemId +
         // slotBaseC - 1.
         if((slots = this.getSlotCount(item[0])) > 0) {
            for(int gem = 0; gem < slots; ++gem) {
               short gemId;
               if((gemId = this.player.hero.equipped[slot][gem + 5]) > 0) {
                  for(int stat = 0; stat < 6; ++stat) {
                     short value;
                     // Each gem's fields 3 to 8 are all read, not packed. Stats 0 to 2 go to
                     // attrs[7] to attrs[9], with stat 2 also adding five times its value to
                     // hp[1]; stat 3 goes to timers[0], stat 4 to attrs[24] and five times into
                     // attrs[6], and stat 5 to timers[4].
                     if((value = (short)TextUtil.readField(this.player.textUtil.itemTable, gemId + this.player.hero.slotBaseC - 1, stat + 3, 0, null, false)) != 0) {
                        if(stat < 3) {
                           this.player.hero.attrs[stat + 7] += value;
                           if(stat == 2) {
                              this.player.hero.hp[1] += value * 5;
                           }
                        } else if(stat == 3) {
                           this.player.hero.timers[0] += value;
                        } else if(stat == 5) {
                           this.player.hero.timers[4] += value;
                        } else {
                           this.player.hero.attrs[24] += value;
                           this.player.hero.attrs[6] += value * 5;
                        }
                     }
                  }
               }
            }
         }

         // The equipped item leaves the bag or stack with its amount negated, and the bag listing
         // is then rebuilt for the item's category so it no longer shows there.
         this.removeItem(item[0], item[3], -item[2], item[4], item[5], item[6], item[7], item[8], item[9]);
         this.buildList(2, item[3] > 2 ? item[3] - 2 : 0);
         return;
      }
      case 1: {
         // unequip: the stored id is one higher than the item id
         short[] removed;
         (removed = new short[10])[0] = (short)(item[0] - 1);
         removed[1] = item[1];
         // The returned row always has an amount of 1, whatever item[2] holds.
         removed[2] = 1;
         removed[3] = item[3];
         removed[4] = item[4];
         removed[5] = item[5];
         removed[6] = item[6];
         removed[7] = item[7];
         removed[8] = item[8];
         removed[9] = item[9];
         // A stored id of 0 means the slot is empty, which gives -1 here, and then nothing is
         // returned or subtracted.
         if(removed[0] >= 0) {
            // keepInBag skips returning the item to the bag and adjusting its counter; the stat
            // subtractions below run either way.
            if(!keepInBag) {
               this.player.hero.bagItems.addElement(removed);
               this.player.spawner.adjustCounter(removed[0], removed[3], removed[2], true);
            }

            // Subtracts what the equip case added, reading the table at item[0] - 1 because the
            // slot row stores the id plus one. equipped[slot] and attrs[slot + 15] are not cleared
            // here, so the gem loop below still sees the gems in that slot.
            if(item[8] > 0) {
               if(item[3] <= 2) {
                  this.player.hero.attrs[21] -= TextUtil.readField(this.data.itemTable, item[0] - 1, 15, 0, null, false) * AppContext.refineFactor(item[8]) * 3;
               } else {
                  this.player.hero.attrs[12] -= TextUtil.readField(this.data.itemTable, item[0] - 1, 15, 0, null, false) * item[8];
               }
            }

            if(item[9] > 0) {
               this.player.hero.attrs[21] -= TextUtil.readField(this.data.itemTable, item[0] - 1, 6, 0, null, false) / 10;
               short elementMask;
               if((elementMask = (short)TextUtil.readField(this.data.itemTable, item[0] - 1, 8, 0, null, false)) > 0) {
                  for(int element = 0; element < 8; ++element) {
                     if((elementMask >> element & 1) == 1) {
                        this.player.hero.timers[element] -= 5;
                     }
                  }
               }
            }

            byte slots;
            if((slots = this.getSlotCount(item[0] - 1)) > 0) {
               for(int gem = 0; gem < slots; ++gem) {
                  short gemId;
                  if((gemId = this.player.hero.equipped[slot][gem + 5]) > 0) {
                     for(int stat = 0; stat < 6; ++stat) {
                        short value;
                        if((value = (short)TextUtil.readField(this.player.textUtil.itemTable, gemId + this.player.hero.slotBaseC - 1, stat + 3, 0, null, false)) != 0) {
                           if(stat < 3) {
                              this.player.hero.attrs[stat + 7] -= value;
                              if(stat == 2) {
                                 this.player.hero.hp[1] -= value * 5;
                              }
                           } else if(stat == 3) {
                              this.player.hero.timers[0] -= value;
                           } else if(stat == 5) {
                              this.player.hero.timers[4] -= value;
                           } else {
                              this.player.hero.attrs[24] -= value;
                              this.player.hero.attrs[6] -= value * 5;
                           }
                        }
                     }
                  }
               }
            }
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Adds count copies of item to the hero and returns whether all of them were stored.
    * spawner.adjustCounter decides whether there is room; when it refuses, message texts[39] is
    * shown and false is returned.
    */
   final boolean addItem(short[] item, int count) {
      // Types above 7 stack in stackItems at index item[0]: the id, second id and type are
      // overwritten, and item[2] times count is added to the amount.
      if(item[3] > 7) {
         if(this.player.spawner.adjustCounter(item[0], item[3], 1, false)) {
            this.player.hero.stackItems[item[0]][0] = item[0];
            this.player.hero.stackItems[item[0]][1] = item[1];
            this.player.hero.stackItems[item[0]][2] += item[2] * count;
            this.player.hero.stackItems[item[0]][3] = item[3];
            // stacks are capped at 99
            if(this.player.hero.stackItems[item[0]][2] > 99) {
               // Example: 95 held plus an item[2] of 3 times a count of 2 makes 101, which is cut
               // to 99 with message texts[40] and a false result, so the extra is dropped.
               this.player.hero.stackItems[item[0]][2] = 99;
               DialogView.getInstance(this.player).show(this.player.texts[40], null, 2);
               return false;
            }

            return true;
         }

         DialogView.getInstance(this.player).show(this.player.texts[39], null, 2);
         // After a refused stack, the view is set back to viewMode 0 and anchorY 0.
         this.viewMode = 0;
         this.anchorY = 0;
      } else {
         // Other types become one new bag row with amount 1. count is not applied, and the counter
         // is asked with type 1 rather than item[3].
         if(this.player.spawner.adjustCounter(item[0], 1, 1, false)) {
            short[] added;
            (added = new short[10])[0] = item[0];
            added[1] = item[1];
            added[2] = 1;
            added[3] = item[3];
            added[4] = item[4];
            added[5] = item[5];
            added[6] = item[6];
            added[7] = item[7];
            added[8] = item[8];
            added[9] = item[9];
            this.player.hero.bagItems.addElement(added);
            return true;
         }

         DialogView.getInstance(this.player).show(this.player.texts[39], null, 2);
      }

      return false;
   }

   // compares the item with what is equipped in its slot and stores the differences
   final void computeStats(short[] item) {
      // All ten deltas restart at 0, so nothing is kept from the previously compared item.
      this.timer5Delta = 0;
      this.timer3Delta = 0;
      this.timer2Delta = 0;
      this.timer4Delta = 0;
      this.timer1Delta = 0;
      this.timer0Delta = 0;
      this.defenseDelta = 0;
      this.attackDelta = 0;
      this.mpDelta = 0;
      this.hpDelta = 0;
      short curAttack = 0;
      short curDefense = 0;
      short curHp = 0;
      short curSpeed = 0;
      short curVitality = 0;
      short curAgility = 0;
      short curSpirit = 0;
      short curLuck = 0;
      short curMagicBonus = 0;
      short curLuckBonus = 0;
      short curResistBonus = 0;
      short curEvadeBonus = 0;
      short curCritBonus = 0;
      short curHitBonus = 0;
      short newAttack = 0;
      short newDefense = 0;
      short newHp = 0;
      short newVitality = 0;
      short newAgility = 0;
      short newSpirit = 0;
      short newLuck = 0;
      short newMagicBonus = 0;
      short newLuckBonus = 0;
      short newResistBonus = 0;
      short newEvadeBonus = 0;
      short newCritBonus = 0;
      short newHitBonus = 0;
      int setBonus = 0;
      // slotType - 2 is the equipped slot index, and attrs[13 + slotType] holds the id plus one
      // stored for it, so types 0 to 2 all read slot 0 through attrs[15].
      short newSpeed;
      // types below 2 share slot type 2
      int slotType = item[3] > 1 ? item[3] : 2;
      // Types 3 to 6 use the set path. The candidate gets the set flag when its own set id is
      // positive and equals the set ids of the three other slots; case 3, for example, compares
      // attrs[17] to attrs[19] and skips its own slot, attrs[16].
      if(item[3] > 2 && item[3] < 7) {
         switch(item[3]) {
         case 3:
            if(this.player.getSetId((short)(item[0] + 1)) > 0 && this.player.getSetId((short)(item[0] + 1)) == this.player.getSetId(this.player.hero.attrs[17])
                  && this.player.getSetId((short)(item[0] + 1)) == this.player.getSetId(this.player.hero.attrs[18])
                  && this.player.getSetId((short)(item[0] + 1)) == this.player.getSetId(this.player.hero.attrs[19])) {
               setBonus = 25;
            }
            break;
         case 4:
            if(this.player.getSetId((short)(item[0] + 1)) > 0 && this.player.getSetId((short)(item[0] + 1)) == this.player.getSetId(this.player.hero.attrs[16])
                  && this.player.getSetId((short)(item[0] + 1)) == this.player.getSetId(this.player.hero.attrs[18])
                  && this.player.getSetId((short)(item[0] + 1)) == this.player.getSetId(this.player.hero.attrs[19])) {
               setBonus = 25;
            }
            break;
         case 5:
            if(this.player.getSetId((short)(item[0] + 1)) > 0 && this.player.getSetId((short)(item[0] + 1)) == this.player.getSetId(this.player.hero.attrs[16])
                  && this.player.getSetId((short)(item[0] + 1)) == this.player.getSetId(this.player.hero.attrs[17])
                  && this.player.getSetId((short)(item[0] + 1)) == this.player.getSetId(this.player.hero.attrs[19])) {
               setBonus = 25;
            }
            break;
         case 6:
            if(this.player.getSetId((short)(item[0] + 1)) > 0 && this.player.getSetId((short)(item[0] + 1)) == this.player.getSetId(this.player.hero.attrs[16])
                  && this.player.getSetId((short)(item[0] + 1)) == this.player.getSetId(this.player.hero.attrs[17])
                  && this.player.getSetId((short)(item[0] + 1)) == this.player.getSetId(this.player.hero.attrs[18])) {
               setBonus = 25;
            }
            break;
         default:
            break;
         }

         // The stat mask is unpacked as in applyItemEffects. newAttack collects what would go to
         // hp[1] (bit 0 plus five times bit 4), newDefense what would go to attrs[6] (bit 1 plus
         // five times bit 5), and newSpeed holds field 7, the attrs[12] value.
         short attrMask = (short)TextUtil.readField(this.player.textUtil.itemTable, item[0], 2, 0, null, false);
         newSpeed = (short)TextUtil.readField(this.player.textUtil.itemTable, item[0], 7, 0, null, false);
         byte column = 0;
         if(attrMask > 0) {
            for(int bit = 0; bit < 6; ++bit) {
               if((attrMask >> bit & 1) == 1) {
                  short value = (short)TextUtil.readField(this.player.textUtil.itemTable, item[0], column + 3, 0, null, false);
                  switch(bit) {
                  case 0:
                     newAttack += value;
                     break;
                  case 1:
                     newDefense += value;
                     break;
                  case 2:
                     newVitality += value;
                     break;
                  case 3:
                     newAgility += value;
                     break;
                  case 4:
                     newSpirit += value;
                     newAttack += value * 5;
                     break;
                  case 5:
                     newLuck += value;
                     newDefense += value * 5;
                     break;
                  default:
                     break;
                  }

                  ++column;
               }
            }
         }

         // For the candidate's set, each of slots 1 to 4 supplies element values; the candidate
         // stands in for its own slot (where item[3] - 2 == slot), and the equipped pieces stand
         // in for the others.
         for(int slot = 1; slot < 5; ++slot) {
            if(setBonus > 0) {
               short elementMask;
               if(item[3] - 2 == slot) {
                  elementMask = (short)TextUtil.readField(this.player.textUtil.itemTable, item[0], 8, 0, null, false);
               } else {
                  elementMask = (short)TextUtil.readField(this.player.textUtil.itemTable, this.player.hero.attrs[slot + 15] - 1, 8, 0, null, false);
               }

               if(elementMask > 0 && setBonus > 0) {
                  byte elementColumn = 0;
                  for(int element = 0; element < 8; ++element) {
                     if((elementMask >> element & 1) == 1) {
                        short value;
                        if(item[3] - 2 == slot) {
                           value = (short)TextUtil.readField(this.player.textUtil.itemTable, item[0], elementColumn + 9, 0, null, false);
                        } else {
                           value = (short)TextUtil.readField(this.player.textUtil.itemTable, this.player.hero.attrs[slot + 15] - 1, elementColumn + 9, 0, null, false);
                        }

                        // Elements 0 to 5 feed, in order, the bonus locals behind timer0Delta to
                        // timer5Delta, matching timers[0] to timers[5]; elements 6 and 7 still
                        // advance the column but add to nothing.
                        if(element == 0) {
                           newLuckBonus += value;
                        }

                        if(element == 1) {
                           newMagicBonus += value;
                        }

                        if(element == 2) {
                           newEvadeBonus += value;
                        }

                        if(element == 3) {
                           newCritBonus += value;
                        }

                        if(element == 4) {
                           newResistBonus += value;
                        }

                        if(element == 5) {
                           newHitBonus += value;
                        }

                        ++elementColumn;
                     }
                  }
               }
            }
         }

         // The current side is judged by the set the hero wears now, using the same test as
         // applyItemEffects.
         int currentSetBonus = 0;
         if(this.player.hero.attrs[16] != 0 && this.player.getSetId(this.player.hero.attrs[16]) > 0
               && this.player.getSetId(this.player.hero.attrs[16]) == this.player.getSetId(this.player.hero.attrs[17])
               && this.player.getSetId(this.player.hero.attrs[16]) == this.player.getSetId(this.player.hero.attrs[18])
               && this.player.getSetId(this.player.hero.attrs[16]) == this.player.getSetId(this.player.hero.attrs[19])) {
            currentSetBonus = 25;
         }

         // attrs[13 + item[3]] - 1 is the table row of what is equipped in the candidate's slot.
         short curAttrMask = (short)TextUtil.readField(this.player.textUtil.itemTable, this.player.hero.attrs[13 + item[3]] - 1, 2, 0, null, false);
         curSpeed = (short)TextUtil.readField(this.player.textUtil.itemTable, this.player.hero.attrs[13 + item[3]] - 1, 7, 0, null, false);
         byte curColumn = 0;
         if(curAttrMask > 0) {
            for(int bit = 0; bit < 6; ++bit) {
               if((curAttrMask >> bit & 1) == 1) {
                  short value = (short)TextUtil.readField(this.player.textUtil.itemTable, this.player.hero.attrs[13 + item[3]] - 1, curColumn + 3, 0, null, false);
                  switch(bit) {
                  case 0:
                     curAttack += value;
                     break;
                  case 1:
                     curDefense += value;
                     break;
                  case 2:
                     curVitality += value;
                     break;
                  case 3:
                     curAgility += value;
                     break;
                  case 4:
                     curSpirit += value;
                     curAttack += value * 5;
                     break;
                  case 5:
                     curLuck += value;
                     curDefense += value * 5;
                     break;
                  default:
                     break;
                  }

                  ++curColumn;
               }
            }
         }

         for(int slot = 1; slot < 5; ++slot) {
            short elementMask;
            if(currentSetBonus > 0 && (elementMask = (short)TextUtil.readField(this.player.textUtil.itemTable, this.player.hero.attrs[slot + 15] - 1, 8, 0, null, false)) > 0 && currentSetBonus > 0) {
               byte elementColumn = 0;
               for(int element = 0; element < 8; ++element) {
                  if((elementMask >> element & 1) == 1) {
                     short value = (short)TextUtil.readField(this.player.textUtil.itemTable, this.player.hero.attrs[slot + 15] - 1, elementColumn + 9, 0, null, false);
                     if(element == 0) {
                        curLuckBonus += value;
                     }

                     if(element == 1) {
                        curMagicBonus += value;
                     }

                     if(element == 2) {
                        curEvadeBonus += value;
                     }

                     if(element == 3) {
                        curCritBonus += value;
                     }

                     if(element == 4) {
                        curResistBonus += value;
                     }

                     if(element == 5) {
                        curHitBonus += value;
                     }

                     ++elementColumn;
                  }
               }
            }
         }
      } else {
         // Types outside 3 to 6: newHp holds field 6, the attrs[21] value, and newSpeed holds
         // field 7, the attrs[12] value; the item's own element mask supplies its bonuses, with no
         // set check.
         newHp = (short)TextUtil.readField(this.player.textUtil.itemTable, item[0], 6, 0, null, false);
         newSpeed = (short)TextUtil.readField(this.player.textUtil.itemTable, item[0], 7, 0, null, false);
         short attrMask = (short)TextUtil.readField(this.player.textUtil.itemTable, item[0], 2, 0, null, false);
         byte column = 0;
         if(attrMask > 0) {
            for(int bit = 0; bit < 6; ++bit) {
               if((attrMask >> bit & 1) == 1) {
                  short value = (short)TextUtil.readField(this.player.textUtil.itemTable, item[0], column + 3, 0, null, false);
                  switch(bit) {
                  case 0:
                     newAttack += value;
                     break;
                  case 1:
                     newDefense += value;
                     break;
                  case 2:
                     newVitality += value;
                     break;
                  case 3:
                     newAgility += value;
                     break;
                  case 4:
                     newSpirit += value;
                     newAttack += value * 5;
                     break;
                  case 5:
                     newLuck += value;
                     newDefense += value * 5;
                     break;
                  default:
                     break;
                  }

                  ++column;
               }
            }
         }

         short elementMask;
         if((elementMask = (short)TextUtil.readField(this.player.textUtil.itemTable, item[0], 8, 0, null, false)) > 0) {
            byte elementColumn = 0;
            for(int element = 0; element < 8; ++element) {
               if((elementMask >> element & 1) == 1) {
                  short value = (short)TextUtil.readField(this.player.textUtil.itemTable, item[0], elementColumn + 9, 0, null, false);
                  if(element == 0) {
                     newLuckBonus += value;
                  }

                  if(element == 1) {
                     newMagicBonus += value;
                  }

                  if(element == 2) {
                     newEvadeBonus += value;
                  }

                  if(element == 3) {
                     newCritBonus += value;
                  }

                  if(element == 4) {
                     newResistBonus += value;
                  }

                  if(element == 5) {
                     newHitBonus += value;
                  }

                  ++elementColumn;
               }
            }
         }

         // the refine level picks one bonus by its remainder modulo 5
         int resistRefine = 0;
         // Example: an item[4] of 7 gives 7 % 5 = 2, so only the crit bonus gains (7 / 5 + 1) * 5
         // = 10. An item[4] of 10 gives remainder 0, so the hit bonus gains 10 / 5 * 5 = 10. Type
         // 7 gets none of these.
         if(item[4] % 5 == 1 && item[4] > 0 && item[3] != 7) {
            resistRefine = (item[4] / 5 + 1) * 5;
         }

         newResistBonus += resistRefine;
         int critRefine = 0;
         if(item[4] % 5 == 2 && item[4] > 0 && item[3] != 7) {
            critRefine = (item[4] / 5 + 1) * 5;
         }

         newCritBonus += critRefine;
         int luckRefine = 0;
         if(item[4] % 5 == 3 && item[4] > 0 && item[3] != 7) {
            luckRefine = (item[4] / 5 + 1) * 5;
         }

         newLuckBonus += luckRefine;
         int magicRefine = 0;
         if(item[4] % 5 == 4 && item[4] > 0 && item[3] != 7) {
            magicRefine = (item[4] / 5 + 1) * 5;
         }

         newMagicBonus += magicRefine;
         int hitRefine = 0;
         if(item[4] % 5 == 0 && item[4] > 0 && item[3] != 7) {
            hitRefine = item[4] / 5 * 5;
         }

         newHitBonus += hitRefine;
         // The current side is read only when the slot holds something, meaning the stored id plus
         // one is at least 1; otherwise every current value stays 0.
         if(this.player.hero.attrs[13 + slotType] - 1 >= 0) {
            curHp = (short)TextUtil.readField(this.player.textUtil.itemTable, this.player.hero.attrs[13 + slotType] - 1, 6, 0, null, false);
            curSpeed = (short)TextUtil.readField(this.player.textUtil.itemTable, this.player.hero.attrs[13 + slotType] - 1, 7, 0, null, false);
            short curAttrMask = (short)TextUtil.readField(this.player.textUtil.itemTable, this.player.hero.attrs[13 + slotType] - 1, 2, 0, null, false);
            byte curColumn = 0;
            if(curAttrMask > 0) {
               for(int bit = 0; bit < 6; ++bit) {
                  if((curAttrMask >> bit & 1) == 1) {
                     short value = (short)TextUtil.readField(this.player.textUtil.itemTable, this.player.hero.attrs[13 + slotType] - 1, curColumn + 3, 0, null, false);
                     switch(bit) {
                     case 0:
                        curAttack += value;
                        break;
                     case 1:
                        curDefense += value;
                        break;
                     case 2:
                        curVitality += value;
                        break;
                     case 3:
                        curAgility += value;
                        break;
                     case 4:
                        curSpirit += value;
                        curAttack += value * 5;
                        break;
                     case 5:
                        curLuck += value;
                        curDefense += value * 5;
                        break;
                     default:
                        break;
                     }

                     ++curColumn;
                  }
               }
            }

            short curElementMask;
            if((curElementMask = (short)TextUtil.readField(this.player.textUtil.itemTable, this.player.hero.attrs[13 + slotType] - 1, 8, 0, null, false)) > 0) {
               byte elementColumn = 0;
               for(int element = 0; element < 8; ++element) {
                  if((curElementMask >> element & 1) == 1) {
                     short value = (short)TextUtil.readField(this.player.textUtil.itemTable, this.player.hero.attrs[13 + slotType] - 1, elementColumn + 9, 0, null, false);
                     if(element == 0) {
                        curLuckBonus += value;
                     }

                     if(element == 1) {
                        curMagicBonus += value;
                     }

                     if(element == 2) {
                        curEvadeBonus += value;
                     }

                     if(element == 3) {
                        curCritBonus += value;
                     }

                     if(element == 4) {
                        curResistBonus += value;
                     }

                     if(element == 5) {
                        curHitBonus += value;
                     }

                     ++elementColumn;
                  }
               }
            }
         }

         int curResistRefine = 0;
         // The current item's position-4 bonus is read from equipped[0], the slot that types 0 to
         // 2 use.
         if(this.player.hero.equipped[0][4] % 5 == 1 && this.player.hero.equipped[0][4] > 0 && item[3] != 7) {
            curResistRefine = (this.player.hero.equipped[0][4] / 5 + 1) * 5;
         }

         curResistBonus += curResistRefine;
         int curCritRefine = 0;
         if(this.player.hero.equipped[0][4] % 5 == 2 && this.player.hero.equipped[0][4] > 0 && item[3] != 7) {
            curCritRefine = (this.player.hero.equipped[0][4] / 5 + 1) * 5;
         }

         curCritBonus += curCritRefine;
         int curLuckRefine = 0;
         if(this.player.hero.equipped[0][4] % 5 == 3 && this.player.hero.equipped[0][4] > 0 && item[3] != 7) {
            curLuckRefine = (this.player.hero.equipped[0][4] / 5 + 1) * 5;
         }

         curLuckBonus += curLuckRefine;
         int curMagicRefine = 0;
         if(this.player.hero.equipped[0][4] % 5 == 4 && this.player.hero.equipped[0][4] > 0 && item[3] != 7) {
            curMagicRefine = (this.player.hero.equipped[0][4] / 5 + 1) * 5;
         }

         curMagicBonus += curMagicRefine;
         int curHitRefine = 0;
         if(this.player.hero.equipped[0][4] % 5 == 0 && this.player.hero.equipped[0][4] > 0 && item[3] != 7) {
            curHitRefine = this.player.hero.equipped[0][4] / 5 * 5;
         }

         curHitBonus += curHitRefine;
      }

      byte gemSlots;
      // For the equipped piece's gems, the socket count comes from its table row and the ids from
      // equipped[slotType - 2]. Stats 0 to 4 map as they do in swapEquipment, so stat 2 also adds
      // five times its value to the hp[1] sum, and stat 4 adds five times its value to the
      // attrs[6] sum.
      if(this.player.hero.attrs[13 + slotType] - 1 >= 0 && 
			  (gemSlots = this.getSlotCount(this.player.hero.attrs[13 + slotType] - 1)) > 0) {
         for(int gem = 0; gem < gemSlots; ++gem) {
            short gemId;
            if((gemId = this.player.hero.equipped[slotType - 2][gem + 5]) > 0) {
               for(int stat = 0; stat < 5; ++stat) {
                  short value;
                  if((value = (short)TextUtil.readField(this.player.textUtil.itemTable, gemId + this.player.hero.slotBaseC - 1, stat + 3, 0, null, false)) != 0) {
                     switch(stat) {
                     case 0:
                        curVitality += value;
                        break;
                     case 1:
                        curAgility += value;
                        break;
                     case 2:
                        curSpirit += value;
                        curAttack += value * 5;
                        break;
                     case 3:
                        curLuckBonus += value;
                        break;
                     case 4:
                        curLuck += value;
                        curDefense += value * 5;
                        break;
                     default:
                        break;
                     }
                  }
               }
            }
         }
      }

      byte newGemSlots;
      // The candidate's own gems come from item[5] onward, counted by the candidate's table row.
      if((newGemSlots = this.getSlotCount(item[0])) > 0) {
         for(int gem = 0; gem < newGemSlots; ++gem) {
            short gemId;
            if((gemId = item[gem + 5]) > 0) {
               for(int stat = 0; stat < 5; ++stat) {
                  short value;
                  if((value = (short)TextUtil.readField(this.player.textUtil.itemTable, gemId + this.player.hero.slotBaseC - 1, stat + 3, 0, null, false)) != 0) {
                     switch(stat) {
                     case 0:
                        newVitality += value;
                        break;
                     case 1:
                        newAgility += value;
                        break;
                     case 2:
                        newSpirit += value;
                        newAttack += value * 5;
                        break;
                     case 3:
                        newLuckBonus += value;
                        break;
                     case 4:
                        newLuck += value;
                        newDefense += value * 5;
                        break;
                     default:
                        break;
                     }
                  }
               }
            }
         }
      }

      // Position 8 scales field 15 exactly as swapEquipment does: into the attrs[21] total for
      // types below 3, and into the attrs[12] total otherwise.
      if(item[8] > 0) {
         if(item[3] < 3) {
            newHp += TextUtil.readField(this.data.itemTable, item[0], 15, 0, null, false) * AppContext.refineFactor(item[8]) * 3;
         } else {
            newSpeed += TextUtil.readField(this.data.itemTable, item[0], 15, 0, null, false) * item[8];
         }
      }

      // The equipped piece's position 8 is read from the slot for the candidate's type; types
      // below 3 use slot 0 through attrs[15].
      if(this.player.hero.equipped[item[3] > 1?item[3] - 2:0][8] > 0) {
         if(item[3] < 3) {
            curHp += TextUtil.readField(this.data.itemTable, this.player.hero.attrs[15] - 1, 15, 0, null, false) * AppContext.refineFactor(this.player.hero.equipped[0][8]) * 3;
         } else {
            curSpeed += TextUtil.readField(this.data.itemTable, this.player.hero.attrs[13 + item[3]] - 1, 15, 0, null, false) * this.player.hero.equipped[item[3] - 2][8];
         }
      }

      // Position 9 counts only for types below 3. It adds a tenth of field 6 and adds 5 to each
      // element bonus whose bit is set in field 8, matching what swapEquipment adds on equip.
      if(item[9] > 0 && item[3] < 3) {
         newHp += TextUtil.readField(this.data.itemTable, item[0], 6, 0, null, false) / 10;
         short enchantMask;
         if((enchantMask = (short)TextUtil.readField(this.data.itemTable, item[0], 8, 0, null, false)) > 0) {
            for(int element = 0; element < 8; ++element) {
               if((enchantMask >> element & 1) == 1) {
                  if(element == 0) {
                     newLuckBonus += 5;
                  }

                  if(element == 1) {
                     newMagicBonus += 5;
                  }

                  if(element == 2) {
                     newEvadeBonus += 5;
                  }

                  if(element == 3) {
                     newCritBonus += 5;
                  }

                  if(element == 4) {
                     newResistBonus += 5;
                  }

                  if(element == 5) {
                     newHitBonus += 5;
                  }
               }
            }
         }
      }

      if(this.player.hero.equipped[item[3] > 1?item[3] - 2:0][9] > 0 && item[3] < 3) {
         curHp += TextUtil.readField(this.data.itemTable, this.player.hero.attrs[15] - 1, 6, 0, null, false) / 10;
         short enchantMask;
         if((enchantMask = (short)TextUtil.readField(this.player.textUtil.itemTable, this.player.hero.attrs[15] - 1, 8, 0, null, false)) > 0) {
            for(int element = 0; element < 8; ++element) {
               if((enchantMask >> element & 1) == 1) {
                  if(element == 0) {
                     curLuckBonus += 5;
                  }

                  if(element == 1) {
                     curMagicBonus += 5;
                  }

                  if(element == 2) {
                     curEvadeBonus += 5;
                  }

                  if(element == 3) {
                     curCritBonus += 5;
                  }

                  if(element == 4) {
                     curResistBonus += 5;
                  }

                  if(element == 5) {
                     curHitBonus += 5;
                  }
               }
            }
         }
      }

      // hpDelta and mpDelta are the plain differences of the hp[1] sums and the attrs[6] sums.
      this.hpDelta = newAttack - curAttack;
      this.mpDelta = newDefense - curDefense;
      // attackDelta adds twice the change in attrs[7] to the field-6 difference, since (a + n - c
      // << 1) - (a << 1) equals 2 * (n - c). Example: attrs[7] of 10 with a gain of 3 and a loss
      // of 1 gives 24 - 20 = 4.
      this.attackDelta = newHp - curHp + (this.player.hero.attrs[7] + newVitality - curVitality << 1) - (this.player.hero.attrs[7] << 1);
      // defenseDelta adds the changes in attrs[8] and attrs[9], one to one, to the field-7
      // difference.
      this.defenseDelta = newSpeed - curSpeed + (this.player.hero.attrs[8] + newAgility - curAgility) - this.player.hero.attrs[8] + (this.player.hero.attrs[9] + newSpirit - curSpirit) - this.player.hero.attrs[9];
      // timer0Delta also counts how many multiples of 28 attrs[8] crosses, and how many multiples
      // of 14 a luck base crosses; that base is attrs[24] plus skills[26][1] * 10 while bonusTimer
      // is positive. Example: attrs[8] rising from 50 by 10 gives 60 / 28 - 50 / 28 = 2 - 1 = 1.
      this.timer0Delta = newLuckBonus - curLuckBonus + (this.player.hero.attrs[8] + newAgility - curAgility) / 28 - this.player.hero.attrs[8] / 28 + (this.player.hero.attrs[24] + (this.player.hero.bonusTimer > 0?this.player.hero.skills[26][1] * 10:0) + newLuck - curLuck) / 14 - (this.player.hero.attrs[24] + (this.player.hero.bonusTimer > 0?this.player.hero.skills[26][1] * 10:0)) / 14;
      // timer1Delta uses the same attrs[8] / 28 step as timer0Delta, while the four deltas after
      // it are plain differences of the element bonuses.
      this.timer1Delta = newMagicBonus - curMagicBonus + (this.player.hero.attrs[8] + newAgility - curAgility) / 28 - this.player.hero.attrs[8] / 28;
      this.timer4Delta = newResistBonus - curResistBonus;
      this.timer2Delta = newEvadeBonus - curEvadeBonus;
      this.timer3Delta = newCritBonus - curCritBonus;
      this.timer5Delta = newHitBonus - curHitBonus;
   }
}

/*
 * Four-entry purchase menu drawn on an InventoryView. The constructor works out how many 36-pixel
 * rows fit between layout points 2 and 3. paint draws those rows, a bobbing cursor and scroll
 * arrows. onIndexChanged moves the cursor with direction keys, and on confirm pays through
 * player.consumeResource and applies the chosen entry's effect. Some purchases set a flag in
 * data.flags and write a save through SaveSlotScreen.
 */
package app.inventory;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu extends InventoryView {
   private SaveSlotScreen dialog;

   public ShopMenu(final AppContext context) {
      super(context);
      this.data = context.data;
      // The span is measured between layout points 2 and 3, less 8 pixels of padding.
      int span = this.measureSpan(selectedIndex, 2, selectedIndex, 3, true) - 8;
      this.itemCount = 4;
      this.gridSize[2] = 36;
      // The row count is the span divided by the 36-pixel row spacing, capped at 4. For example, a
      // span of 100 gives 2 rows and a span of 200 gives 5, capped to 4.
      this.gridSize[1] = (byte)(span / this.gridSize[2]);
      if (this.gridSize[1] > this.itemCount) {
         this.gridSize[1] = (byte)this.itemCount;
      }

   }

   final void paint(final Graphics g) {
      this.paintPreview(g, selectedIndex, 0);
      int cursorX = -1;
      int cursorY = -1;
      short[] point = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 2);
      short left = point[0];
      short top = point[1];
      short[] bottomPoint = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 3);
      this.data.drawPanel(g, left, top, TextUtil.screenWidth - (left << 1), bottomPoint[1] - top, 16771517, 16, 16, 1, 5, 3);
      byte rows = this.gridSize[1];
      int first;
      // Starting at cursor - rows + 1 keeps the cursor on the last visible row once it passes the
      // window. For example, cursor 3 with 2 rows shows entries 2 and 3.
      if ((first = this.cursor - rows + 1) < 0) {
         first = 0;
      }

      int y = top + 8;
      byte rowSpacing = this.gridSize[2];

      for(int row = 0; row < rows; ++row) {
         // The modulo keeps the entry index below itemCount.
         int item = (row + first) % this.itemCount;
         this.data.drawSprite(g, this.data.panelSprite, TextUtil.screenWidth / 2, y, 20, -1, null);
         String label;
         // The labels come from data.texts[2], one newline-separated line per entry.
         label = TextUtil.split(this.data.texts[2], '\n')[item];
         TextUtil.drawOutlinedString(label, TextUtil.screenWidth / 2 - this.data.font.stringWidth(label) / 2, y + 3 + 3, g, 0, 13669736, 20);
         // The cursor position is recorded only if the selected entry lies in the drawn window,
         // and it is drawn after the loop, over the rows.
         if (item == this.cursor) {
            cursorX = TextUtil.screenWidth / 2 + 25;
            cursorY = y + 10 + 2;
         }

         y += rowSpacing;
      }

      if (cursorX != -1 && cursorY != -1) {
         // The offset cycles 1, 2, 3, changing every two ticks: ticks 0-1 give 1, 2-3 give 2, 4-5
         // give 3.
         int shift = this.player.ticks[0] / 2 % 3 + 1;
         this.data.drawSprite(g, this.data.cursorSprite, cursorX + shift, cursorY + shift, 5, 2, null);
      }

      // An up arrow at the top edge shows that earlier entries are scrolled off.
      if (first > 0) {
         this.data.drawSprite(g, this.data.arrowSprite, TextUtil.screenWidth / 2 - 4, top, 1, 6, null);
      }

      // A down arrow at the bottom edge shows that entries past the window remain.
      if (first + rows < this.itemCount) {
         this.data.drawSprite(g, this.data.arrowSprite, TextUtil.screenWidth / 2 - 4, bottomPoint[1], 1, 5, null);
      }

      point = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 1);
      this.paintArrows(g, TextUtil.screenWidth - point[0] - 5, point[1] + 5, 3);
      // Clearing dirtyFlags marks the screen as painted. onIndexChanged sets bit 1 again to
      // request the next paint.
      this.player.dirtyFlags = 0;
   }

   final void onIndexChanged(final int keyState) {
      switch(keyState) {
      // Returns at once, so selectedIndex and the dirty bit below are not touched.
      case -7:
         this.resetSelection();
         return;
      case -6:
      case -5:
      case 53:
         if (this.cursor == 0) {
            // level up five times, up to level 255
            short level = this.player.hero.attrs[25];
            // The third argument of consumeResource is -1 when payMode is 2 and payOffset is 0.
            // Otherwise it is the entry's own number, which is 1, 5, 3 or 6 for entries 0 to 3.
            if (level < 255 && this.player.consumeResource(1, this.player.payBase + this.player.payOffset, this.player.payMode == 2 && this.player.payOffset == 0 ? -1 : 1)) {
               // flags[1] is set and saved only on the first successful level purchase.
               if (this.data.flags[1] <= 0) {
                  this.data.flags[1] = 1;
                  this.dialog = new SaveSlotScreen(this.player);
                  this.dialog.save();
                  this.dialog = null;
               }

               // Each step adds the gap between expBar[1] and expBar[0] as experience.
               for(int step = 0; step < 5; ++step) {
                  this.player.hero.addExperience(this.player.hero.expBar[1] - this.player.hero.expBar[0], true);
               }
            } else if (this.player.hero.attrs[25] == 255) {
               DialogView.getInstance(this.player).show("等级已经最高", null, 2);
            }
         } else if (this.cursor == 1) {
            if (this.player.consumeResource(5, this.player.payBase + this.player.payOffset, this.player.payMode == 2 && this.player.payOffset == 0 ? -1 : 5)) {
               this.player.hero.gold += 30000;
               // Gold is capped at 999999. For example, 980000 + 30000 = 1010000 is cut to 999999.
               if (this.player.hero.gold > 999999) {
                  this.player.hero.gold = 999999;
               }
            }
         } else if (this.cursor == 2) {
            if (this.data.flags[7] == 1) {
               DialogView.getInstance(this.player).show("已经购买飞行", null, 2);
            } else if (this.player.hero.flightStage == 10) {
               DialogView.getInstance(this.player).show("未开启飞行剧情", null, 2);
            } else if (this.player.consumeResource(3, this.player.payBase + this.player.payOffset, this.player.payMode == 2 && this.player.payOffset == 0 ? -1 : 3)) {
               // The flag is set and saved before the confirmation text is shown, so the save
               // already records the purchase.
               this.data.flags[7] = 1;
               this.dialog = new SaveSlotScreen(this.player);
               this.dialog.save();
               this.dialog = null;
               DialogView.getInstance(this.player).show(this.player.messages[104], null, 2);
            }
         } else if (this.cursor == 3) {
            // Entry 3 can be bought once, and flags[0] records that it has been bought.
            if (this.data.flags[0] == 1) {
               DialogView.getInstance(this.player).show("已经购买打折卡", null, 2);
            } else if (this.player.consumeResource(6, this.player.payBase + this.player.payOffset, this.player.payMode == 2 && this.player.payOffset == 0 ? -1 : 6)) {
               this.data.flags[0] = 1;
               this.dialog = new SaveSlotScreen(this.player);
               this.dialog.save();
               this.dialog = null;
            }
         }

         // The refresh runs after every confirm, whether the purchase succeeded or not.
         this.data.refresh();
         break;
      case -4:
      case -3:
      case -2:
      case -1:
      case 50:
      case 52:
      case 54:
      case 56:
         // The cursor steps within the 4 entries according to the key.
         this.cursor = (byte)TextUtil.stepIndex(this.cursor, 4, keyState, 6);
         this.data.refresh();
         break;
      default:
         break;
      }

      // Every handled key except -7 ends here, setting selectedIndex to 7 and requesting a
      // repaint.
      selectedIndex = 7;
      this.player.dirtyFlags |= 1;
   }
}

/*
 * Task screen with two uses. When filterMode is -1 it lists every task whose state (tasks[i][0])
 * is 1 or 2, at most two titles at a time, with the selected task's wrapped description in a body
 * panel. Otherwise it shows the single task in player.activeTask and lets the player accept it.
 * sortMode chooses the focus: in mode 0 the keys act on the title area or call useItem. In mode 1,
 * up/down change the selected task and left/right page through description lines. loadDetails
 * fills labelsPrimary, which paint reads with pageOffset as the first line shown.
 */
package app.inventory;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TaskMenu extends InventoryView {
   private String[] titles;
   /**
    * Holds the index into player.tasks for each entry of titles, in the same order.
    */
   private byte[] rowIndices;
   /**
    * Index of the title drawn in the first of the two title rows.
    */
   private int firstVisible;
   private short visibleLines;
   private short textWidth;
   /**
    * Index of the first description line drawn in the body panel.
    */
   private short pageOffset;

   public TaskMenu(final AppContext context) {
      super(context);
      this.data = context.data;
      // The line count is the height between layout points 4 and 5, less 8, divided by the line
      // height. For example, a height of 100 with 16-pixel lines gives 92 / 16 = 5 lines.
      this.visibleLines = (short)((this.measureSpan(selectedIndex, 4, selectedIndex, 5, true) - 8) / this.data.lineHeight);
      short[] origin = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 2);
      // The text width is the screen width less both side margins from point 2, less 10. For
      // example, a 240-pixel screen with a 12-pixel margin gives 240 - 24 - 10 = 206.
      this.textWidth = (short)(TextUtil.screenWidth - (origin[0] << 1) - 10);

      // tasks in state 1 or 2 are the ones listed
      for(int index = 0; index < this.player.tasks.length; ++index) {
         if (this.player.tasks[index][0] == 1 || this.player.tasks[index][0] == 2) {
            // taskCount is added to, not reset, so it must start at zero for the count to match
            // the listed tasks.
            ++this.taskCount;
         }
      }

      // filterMode takes player.activeTask, and -1 means no single offered task, so the full list
      // is built.
      if ((filterMode = this.player.activeTask) == -1) {
         int count = 0;

         for(int index = 0; index < this.player.tasks.length; ++index) {
            if (this.player.tasks[index][0] == 1 || this.player.tasks[index][0] == 2) {
               // After this loop itemCount holds the index of the last listed task, not a count.
               this.itemCount = (short)index;
               ++count;
            }
         }

         if (count == 0) {
            this.titles = null;
            this.rowIndices = null;
         } else {
            this.titles = new String[count];
            this.rowIndices = new byte[count];
            int slot = 0;

            for(int index = 0; index < this.player.tasks.length; ++index) {
               if (this.player.tasks[index][0] == 1 || this.player.tasks[index][0] == 2) {
                  // The title is the first line of the task's text entry. Task i uses data.texts[i
                  // + 18].
                  this.titles[slot] = TextUtil.split(this.data.texts[index + 18], '\n')[0];
                  this.rowIndices[slot] = (byte)index;
                  ++slot;
               }
            }

            // The description shown first is the one for the entry at scrollOffset, which must be
            // below count.
            this.loadDetails(this.rowIndices[this.scrollOffset], this.textWidth);
         }
      } else {
         this.visibleLines = (short)((this.measureSpan(selectedIndex, 4, selectedIndex, 5, true) - 8) / this.data.lineHeight);
         origin = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 2);
         this.textWidth = (short)(TextUtil.screenWidth - (origin[0] << 1) - 10);
         // In offered-task mode there is no title list, and the description comes straight from
         // the task index in filterMode.
         this.loadDetails(filterMode, this.textWidth);
      }

   }

   final void paint(final Graphics g) {
      this.paintPreview(g, selectedIndex, 0);
      int cursorX = -1;
      int cursorY = -1;
      short[] point = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 2);
      short titleLeft = point[0];
      short titleTop = point[1];
      point = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 3);
      short titleRight = point[0];
      short titleBottom = point[1];
      // The title panel spans layout points 2 and 3, and the body panel below spans points 4 and
      // 5.
      this.data.drawPanel(g, titleLeft, titleTop, TextUtil.screenWidth - (titleLeft << 1), titleBottom - titleTop, 16771517, 16, 16, 1, 5, 3);
      point = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 4);
      short bodyLeft = point[0];
      short bodyTop = point[1];
      point = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 5);
      short bodyRight = point[0];
      short bodyBottom = point[1];
      this.data.drawPanel(g, bodyLeft, bodyTop, TextUtil.screenWidth - (bodyLeft << 1), bodyBottom - bodyTop, 16771517, 16, 16, 1, 5, 3);
      if (filterMode == -1) {
         if (this.titles != null) {
            // only two title rows fit
            for(int row = 0; row < this.titles.length; ++row) {
               // Row r shows title r + firstVisible. Because firstVisible is kept at scrollOffset
               // - 1, the selection sits in the second row. For example, scrollOffset 3 gives
               // firstVisible 2, so titles 2 and 3 are shown with the cursor on row 1.
               if (row <= 1) {
                  this.data.drawSprite(g, this.data.panelSprite, titleLeft + 5 + 6, titleTop + 4 + row * this.data.lineHeight + 9, 10, 0, null);
                  TextUtil.drawOutlinedString(this.titles[row + this.firstVisible], titleLeft + 20, titleTop + 4 + row * this.data.lineHeight, g, 5912108, 13669736, 20);
                  if (row + this.firstVisible == this.scrollOffset) {
                     cursorX = TextUtil.screenWidth / 2 - 20;
                     cursorY = titleTop + row * this.data.lineHeight + 10 + 2;
                  }
               }
            }

            // The scroll arrows appear only when there are more than the two titles that fit.
            if (this.titles.length > 2) {
               if (this.scrollOffset > 0) {
                  this.data.drawSprite(g, this.data.arrowSprite, titleRight - 18, titleBottom - 8, 4, 2, null);
               }

               if (1 + this.scrollOffset < this.titles.length) {
                  this.data.drawSprite(g, this.data.arrowSprite, titleRight - 10, titleBottom - 8, 4, 3, null);
               }
            }
         } else {
            // With no listed tasks, a fixed message is centred in the title panel.
            TextUtil.drawOutlinedString("无任务", TextUtil.screenWidth / 2 - this.data.font.stringWidth("无任务") / 2, titleTop + 4 + (titleBottom - titleTop) / 2 - this.data.font.getHeight() / 2, g, 5912108, 13669736, 20);
         }

         int lineHeight = this.data.lineHeight;
         int rows = this.visibleLines;
         int y = bodyTop + 4;
         if (this.labelsPrimary != null) {
            for(int line = 0; line < rows; ++line) {
               // Description lines are drawn from pageOffset for up to visibleLines lines,
               // stopping early at the end of labelsPrimary.
               int index = line + this.pageOffset;
               if (index >= this.labelsPrimary.length) {
                  break;
               }

               TextUtil.drawOutlinedString(this.labelsPrimary[index], bodyLeft + 5, y, g, 5912108, 13669736, 20);
               y += lineHeight;
            }
         }

         // The cursor and the page arrows are drawn only while focus is on the list (sortMode 1).
         if (sortMode == 1) {
            if (cursorX != -1 && cursorY != -1) {
               // The cursor shifts by 0 or 1 pixel, alternating every four ticks.
               int bob = this.player.ticks[0] / 4 % 2;
               this.data.drawSprite(g, this.data.cursorSprite, cursorX + bob, cursorY + bob, 5, 2, null);
            }

            int shift = this.player.ticks[0] / 2 % 3 + 1;
            if (this.pageOffset > 0) {
               this.data.drawSprite(g, this.data.arrowSprite, bodyRight - 24 - shift, bodyBottom - 7, 4, 0, null);
            }

            if (this.labelsPrimary != null && this.pageOffset + rows < this.labelsPrimary.length) {
               this.data.drawSprite(g, this.data.arrowSprite, bodyRight - 28 + shift, bodyBottom - 7, 4, 1, null);
            }
         }

         point = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 1);
         // The last argument to paintArrows is 2 in list mode and 1 in offered-task mode.
         this.paintArrows(g, TextUtil.screenWidth - point[0] - 5, point[1] + 5, 2);
      } else {
         // In offered-task mode the title panel shows just that task's title.
         TextUtil.drawOutlinedString(TextUtil.split(this.data.texts[18 + filterMode], '\n')[0], titleLeft + 5, titleTop + 4, g, 5912108, 13669736, 20);
         int lineHeight = this.data.lineHeight;
         int rows = this.visibleLines;
         int y = bodyTop + 4;
         if (this.labelsPrimary != null) {
            for(int line = 0; line < rows; ++line) {
               int index = line + this.pageOffset;
               if (index >= this.labelsPrimary.length) {
                  break;
               }

               TextUtil.drawOutlinedString(this.labelsPrimary[index], bodyLeft + 5, y, g, 5912108, 13669736, 20);
               y += lineHeight;
            }
         }

         // The paging arrows here are always drawn when they apply, without the sortMode check
         // used in list mode.
         int shift = this.player.ticks[0] / 2 % 3 + 1;
         if (this.pageOffset > 0) {
            this.data.drawSprite(g, this.data.arrowSprite, bodyRight - 24 - shift, bodyBottom - 7, 4, 0, null);
         }

         if (this.labelsPrimary != null && this.pageOffset + rows < this.labelsPrimary.length) {
            this.data.drawSprite(g, this.data.arrowSprite, bodyRight - 28 + shift, bodyBottom - 7, 4, 1, null);
         }

         point = this.data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 1);
         this.paintArrows(g, TextUtil.screenWidth - point[0] - 5, point[1] + 5, 1);
      }

      this.player.dirtyFlags = 0;
   }

   final void onIndexChanged(final int keyState) {
      switch(keyState) {
      case -7:
         // In list mode, back from sortMode 1 returns to sortMode 0 and resets selection and
         // paging. In offered-task mode this key only refreshes.
         if (sortMode == 1) {
            if (filterMode == -1) {
               sortMode = 0;
               this.pageOffset = 0;
               this.cursor = 0;
               this.scrollOffset = 0;
               this.firstVisible = 0;
            }
         } else if (filterMode == -1) {
            // Back from sortMode 0 in list mode closes the menu and clears activeTask, then
            // returns without the repaint request below.
            this.player.menuOpen = false;
            this.pageOffset = 0;
            this.player.activeTask = -1;
            this.resetSelection();
            return;
         }

         this.data.refresh();
         break;
      case -6:
      case -5:
      case 53:
         // From sortMode 0 a confirm always moves to sortMode 1. In list mode it also reloads the
         // first task's description, so accepting an offered task takes a second confirm.
         if (sortMode == 0) {
            this.scrollOffset = 0;
            if (this.titles != null) {
               this.loadDetails(this.rowIndices[this.scrollOffset], this.textWidth);
            }

            sortMode = 1;
         } else if (filterMode != -1) {
            // accept the offered task and open its event screen
            this.player.tasks[filterMode][0] = 1;
            // The offered task is cleared before the event screen is queued, and the early return
            // skips the selectedIndex update.
            this.player.activeTask = -1;
            this.resetSelection();
            this.player.acceptedTask = filterMode;
            this.player.eventQueue.addElement(new EventScreen(this.player));
            return;
         }

         this.data.refresh();
         break;
      case -4:
      case -3:
      case 52:
      case 54:
         if (sortMode == 0) {
            if (keyState == -4 || keyState == -3 || keyState == 52 || keyState == 54) {
               // In sortMode 0 these sideways keys are handed to useItem with 5.
               this.useItem(keyState, 5);
            }
         } else if (this.labelsPrimary != null) {
            // The bound is the number of start lines that leave a full page. For example, 12 lines
            // with 5 visible gives 12 - 5 + 1 = 8.
            this.pageOffset = (byte)TextUtil.scrollPage(this.pageOffset, this.labelsPrimary.length - this.visibleLines + 1, keyState, 1, this.visibleLines);
         }

         this.data.refresh();
         break;
      case -2:
      case -1:
      case 50:
      case 56:
         if (sortMode == 0) {
            // From sortMode 0 only -2 and 56 move focus into the list. -1 and 50 do nothing there.
            if (keyState == -2 || keyState == 56) {
               this.scrollOffset = 0;
               if (this.titles != null) {
                  this.loadDetails(this.rowIndices[this.scrollOffset], this.textWidth);
               }

               sortMode = 1;
            }
         } else if (filterMode == -1) {
            // Changing the selected task resets description paging to its first line.
            this.pageOffset = 0;
            if (this.titles != null) {
               // The selection steps within taskCount entries, so taskCount must match the length
               // of rowIndices.
               this.scrollOffset = (byte)TextUtil.stepIndex(this.scrollOffset, this.taskCount, keyState, 2);
               if (this.scrollOffset > 0) {
                  // firstVisible trails the selection by one, which keeps the selected title in
                  // the second row.
                  this.firstVisible = (short)(this.scrollOffset - 1);
               }

               this.loadDetails(this.rowIndices[this.scrollOffset], this.textWidth);
            }
         }

         this.data.refresh();
         break;
      default:
         break;
      }

      // Every path that does not return early sets selectedIndex to 5 and requests a repaint.
      selectedIndex = 5;
      this.player.dirtyFlags |= 1;
   }

   // builds the wrapped description lines of a task, with its progress on the third line
   private void loadDetails(final int task, final int width) {
      Vector lines = new Vector();
      this.labelsSecondary = TextUtil.split(this.data.texts[task + 18], '\n');

      for(int index = 1; index < this.labelsSecondary.length; ++index) {
         if (index == 2 && this.player.tasks[task][1] != 0) {
            if (this.player.tasks[task][1] == 1) {
               String[] details = this.labelsSecondary;
               // For type 1 the stock of item tasks[task][2] + slotBaseD is capped at the
               // requirement. For example, holding 7 of a required 5 shows "5/5".
               details[index] = details[index] + "   " + Math.min(this.player.countStock(this.player.tasks[task][2] + this.player.hero.slotBaseD, false, false), this.player.tasks[task][3]) + "/" + this.player.tasks[task][3];
            } else if (this.player.tasks[task][1] == 3) {
               String[] details = this.labelsSecondary;
               // For type 3 the stock count is shown uncapped, so it can exceed the requirement.
               details[index] = details[index] + "   " + this.player.countStock(this.player.tasks[task][2], true, true) + "/" + this.player.tasks[task][3];
            } else {
               String[] details = this.labelsSecondary;
               // For any other non-zero type the progress comes from tasks[task][4].
               details[index] = details[index] + "   " + this.player.tasks[task][4] + "/" + this.player.tasks[task][3];
            }
         }

         // Each description line is wrapped to the given width, and every wrapped piece becomes
         // its own display line.
         String[] wrapped = this.player.data.wrapText(this.labelsSecondary[index], width, false, 0, true);

         for(int part = 0; part < wrapped.length; ++part) {
            lines.addElement(wrapped[part]);
         }
      }

      // The Vector is copied into a fresh array, so labelsPrimary always matches the latest task
      // loaded.
      this.labelsPrimary = new String[lines.size()];

      for(int index = 0; index < lines.size(); ++index) {
         this.labelsPrimary[index] = (String)lines.elementAt(index);
      }

      lines.removeAllElements();
   }
}

/*
 * Runs a shop screen on top of InventoryView, with paint drawing the current state and
 * onIndexChanged turning key codes into state changes. filterMode 0 and 1 are short text menus.
 * Their entries open grid mode 2 (list from buildList(1,0)), grid mode 3 (buildList(2,10)) or grid
 * mode 4 (buildList(3,0)), and the back key returns from a grid to its menu. Inside a grid,
 * viewMode 0 browses, 1 is the buy quantity picker and 2 the sell quantity picker, with anchorY
 * holding the quantity minus one. Each key press that does not return early sets bit 1 of
 * player.dirtyFlags, and paint clears the flags after drawing.
 */
package app.inventory;

import javax.microedition.lcdui.Graphics;

/**
 * Shop pricing reads data.discounts[0]. Buy prices are divided by 1 + discounts[0], and sell
 * prices are a tenth of getItemValue. paint and the key handler use the same formulas, so the
 * figures shown match the gold that is moved.
 */
public final class ShopScreen extends InventoryView {
    /**
     * Pixel offset subtracted from every description line's y. paint raises it by one per scroll
     * step, and it goes back to 0 when the cursor moves, an item is sold or a grid is left.
     */
    private short scrollOffset2 = 0;
    /**
     * Frame counter that paces the description scroll. It counts up each painted frame, and the
     * offset moves only while the counter is above lineHeight and at most twice lineHeight. For
     * example, with lineHeight 12, frames 1 to 12 pause, frames 13 to 24 scroll 12 px (one line),
     * and frame 25 resets the counter to 0.
     */
    private short scrollTimer = 0;
    /**
     * How many description lines fit below the name line, recomputed in paint as height divided by
     * lineHeight. Scrolling runs only when textLines is longer than this.
     */
    private int visibleLines = 0;
    /**
     * Wrapped description from the most recent paint in mode 2 or 3. It starts as a single empty
     * line so that the length test in paint has an array to read before the first wrap.
     */
    private String[] textLines;
    /**
     * Upper bound given to stepIndex for the quantity pickers. When buying it is 99 minus the
     * stack already held, and when selling it is the held stack.
     */
    private byte maxQuantity;
    /**
     * Set only for the duration of run() after the discount is bought, then cleared again.
     */
    private SaveSlotScreen subDialog;

    /**
     * Sets the grid geometry and takes the shared data object and the starting filterMode from
     * AppContext.
     */
    public ShopScreen(AppContext appContext) {
        super(appContext);
        // A one-element empty array keeps textLines.length valid before any description has been
        // wrapped.
        this.textLines = new String[1];
        this.textLines[0] = "";
        data = appContext.data;
        // paint reads gridSize[2] as the cell pitch in pixels, gridSize[1] as the most rows shown
        // at once, and gridSize[0] as the items per row. That makes a page of 2 × 7 = 14 cells.
        gridSize[2] = 20;
        gridSize[1] = 2;
        gridSize[0] = 7;
        filterMode = AppContext.startFilter;
    }

    /**
     * Draws either a menu or a grid screen, chosen by filterMode. cx and cy keep the centre of the
     * highlighted entry, and -1 means none was found. The menu cursor is drawn after the switch,
     * while the grid cursor is drawn inside the description branch.
     */
    final void paint(Graphics graphics) {
        int cx = -1;
        int cy = -1;
        byte cellSize = gridSize[2];
        byte itemsPerRow = gridSize[0];
        switch (filterMode) {
            case 0:
            case 1: {
                // Mode 0 shows three labels from texts[3..5], and mode 1 shows two from
                // texts[6..7], because labelOffset 3 shifts the index i + 3.
                int totalLabels = 3;
                int labelOffset = 0;
                if (filterMode == 1) {
                    totalLabels = 2;
                    labelOffset = 3;
                }
                // Centres a 106 px wide box, with rows 27 px apart plus a 12 px margin. For
                // example, on a 320 px high screen with 3 labels, startY = (320 − 81 − 12) / 2 =
                // 113.
                short startX = (short)((TextUtil.screenWidth - 106) / 2);
                short startY = (short)((TextUtil.screenHeight - totalLabels * 27 - 12) / 2);
                // The panel is mirrored about the screen centre, and its height grows by 20 px to
                // leave room for the arrows drawn at its bottom.
                this.data.drawPanel(graphics, startX, startY, TextUtil.screenWidth - (startX << 1), TextUtil.screenHeight - (startY << 1) + 20, 16771517, 12, 12, 1, 5, 1);
                for (int i = 0; i < totalLabels; ++i) {
                    TextUtil.drawText(this.player.texts[i + 3 + labelOffset], TextUtil.screenWidth / 2 - this.data.font.stringWidth(this.player.texts[i + 3 + labelOffset]) / 2, startY + 8 + i * 27 + 3, graphics, 5912108, 13669736, 20);
                    // The cursor sits right of centre on the selected label row.
                    if (i == this.cursor) {
                        cx = TextUtil.screenWidth / 2 + 8;
                        cy = startY + 8 + i * 27 + 10;
                    }
                }
                // The arrows are placed inside the extra 20 px added to the panel height.
                this.paintArrows(graphics, startX + 5, TextUtil.screenHeight - startY + 20, 3);
                break;
            }
            case 2:
            case 3:
            case 4: {
                short[] gridBottomRight;
                // Layout entries are fetched with selectedIndex. Entries 2 and 3 give the grid
                // panel's top-left and bottom-right, 4 and 5 the description panel's, and 6 and 7
                // the y of the name line and of the body text.
                this.paintPreview(graphics, selectedIndex, 0);
                short[] gridTopLeft = this.data.layout(null, this.data.layoutTable, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 2);
                short startX = gridTopLeft[0];
                short startY = gridTopLeft[1];
                int gridEndX = (gridBottomRight = this.data.layout(null, this.data.layoutTable, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 3))[0];
                this.data.drawPanel(graphics, startX, startY, TextUtil.screenWidth - (startX << 1), gridBottomRight[1] - startY, 16771517, 16, 16, 1, 5, 3);
                // Ceiling division for the number of rows. For example, 15 items at 7 per row give
                // 2 + (1 + 6) / 7 = 3 rows, and 14 items give 2 + 6 / 7 = 2.
                int totalRows = this.itemCount / itemsPerRow + (this.itemCount % itemsPerRow + (itemsPerRow - 1)) / itemsPerRow;
                // Centres the grid, treating it as (itemsPerRow − 1) pitches plus one 16 px cell
                // and halving the spare width. The vertical offset is then raised a further 10 px.
                int gridStartX = (gridEndX - startX - cellSize * (itemsPerRow - 1) - 16) / 2;
                int gridStartY = (gridBottomRight[1] - startY - cellSize * (this.gridSize[1] - 1) - 16) / 2 - 10;
                int visibleRows = totalRows;
                if (totalRows > this.gridSize[1]) {
                    visibleRows = this.gridSize[1];
                }
                // The grid scrolls a whole page at a time, not row by row. With a 14-cell page,
                // cursor 17 gives scrollRow 1 and scrollOffset 14, so items 14 to 27 are drawn.
                int scrollRow = this.cursor / (visibleRows * itemsPerRow);
                int scrollOffset = scrollRow * (visibleRows * itemsPerRow);
                int cellY = startY + gridStartY;
                int itemIndex = 0;
                for (int row = 0; row < visibleRows; ++row) {
                    for (int col = 0; col < itemsPerRow; ++col) {
                        itemIndex = row * itemsPerRow + col + scrollOffset;
                        int cellX = startX + col * cellSize + gridStartX;
                        // Stops the row at the last item. The matching test after the inner loop
                        // then stops the remaining rows.
                        if (itemIndex >= this.itemCount) break;
                        this.data.drawSprite(graphics, this.data.iconImages, cellX + 8, cellY + 8, 4, 4, null);
                        // itemCount can exceed itemRows.length, because the sell list takes its
                        // count from paddedCount. Cells past the rows get only the background
                        // sprite.
                        if (itemRows != null && itemIndex < itemRows.length) {
                            // The frame sprite index comes from column 3 of the row minus one.
                            this.data.drawSprite(graphics, this.data.frameImages, cellX + 1, cellY + 1, 9, itemRows[itemIndex][3] - 1, null);
                            // Only the sell grid prints column 2 as a count. A two-digit number
                            // starts 5 px further left so that its right edge stays put.
                            if (filterMode == 3) {
                                if (itemRows[itemIndex][2] > 9) {
                                    this.player.text.drawString(graphics, cellX + 6, cellY + 7, "" + itemRows[itemIndex][2], false, null, 6, 5);
                                } else {
                                    this.player.text.drawString(graphics, cellX + 11, cellY + 7, "" + itemRows[itemIndex][2], false, null, 6, 5);
                                }
                            }
                        }
                        // Records the centre (cell + 8) of the cursor's cell for the cursor
                        // sprite.
                        if (itemIndex != this.cursor) continue;
                        cx = cellX + 8;
                        cy = cellY + 8;
                    }
                    if (itemIndex >= this.itemCount) break;
                    cellY += cellSize;
                }
                // The upper indicator shows when the cursor is past the first page. The lower one
                // shows while the cursor is before the start of the last page, for example below
                // 14 when there are 20 items and 14 per page.
                if (this.cursor >= visibleRows * itemsPerRow) {
                    this.data.drawSprite(graphics, this.data.iconImages, gridBottomRight[0] - 11, startY + 13, 4, 2, null);
                }
                if (this.cursor < (this.itemCount - 1) / (visibleRows * itemsPerRow) * (visibleRows * itemsPerRow)) {
                    this.data.drawSprite(graphics, this.data.iconImages, gridBottomRight[0] - 11, startY + 34, 4, 3, null);
                }
                // Shows current gold in every grid mode. The buy grid adds a sprite that cycles
                // through frames 22 to 36, one step every two ticks of player.frames[0], plus two
                // fixed sprites.
                if (filterMode == 2 || filterMode == 3 || filterMode == 4) {
                    this.data.drawSprite(graphics, this.data.frameImages, startX + 11, gridBottomRight[1] - 24, 21, 0, null);
                    this.player.text.drawString(graphics, startX + 30, gridBottomRight[1] - 19, new StringBuffer().append(this.player.stats.gold).toString(), false, null, 14, 6);
                    if (filterMode == 2) {
                        int discountFrame = this.player.frames[0] / 2 % 15;
                        this.data.drawSprite(graphics, this.data.frameImages, startX + 101, gridBottomRight[1] - 24, discountFrame + 22, -1, null);
                        this.data.drawSprite(graphics, this.data.frameImages, startX + 118, gridBottomRight[1] - 20, 16, 22, null);
                        this.data.drawSprite(graphics, this.data.frameImages, startX + 118, gridBottomRight[1] - 20, 16, 26, null);
                    }
                }
                // Reads the name-line y from entry 6 and the body-text y from entry 7, then the
                // description panel corners from entries 4 and 5, reusing descLayout in between.
                short[] descLayout = this.data.layout(null, this.data.layoutTable, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 6);
                int legendTopY = descLayout[1];
                int legendBottomY = (descLayout = this.data.layout(null, this.data.layoutTable, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 7))[1];
                int descX = (descLayout = this.data.layout(null, this.data.layoutTable, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 4))[0];
                int descY = descLayout[1];
                short[] descBottomRight = this.data.layout(null, this.data.layoutTable, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 5);
                this.data.drawPanel(graphics, descX, descY, TextUtil.screenWidth - (descX << 1), descBottomRight[1] - descY, 16771517, 16, 16, 1, 5, 3);
                // The name colour comes from lookup column 15. Rows with column 3 below 8 look it
                // up by column 0, and those from 8 to 12 by column 0 plus slotBaseB. Rows at 13
                // and above use index 0. Index values other than 0 to 6 leave the current colour
                // unchanged.
                if (itemRows != null && this.cursor < itemRows.length) {
                    String itemName = this.describeItem(this.cursor, 0);
                    int colorIndex = 0;
                    if (itemRows[this.cursor][3] < 13) {
                        colorIndex = TextUtil.lookup(this.data.itemNames, itemRows[this.cursor][3] < 8 ? itemRows[this.cursor][0] : itemRows[this.cursor][0] + this.player.stats.slotBaseB, 15, 0, null, false);
                    }
                    switch (colorIndex) {
                        case 0:
                        case 1: {
                            graphics.setColor(0);
                            break;
                        }
                        case 2: {
                            graphics.setColor(444697);
                            break;
                        }
                        case 3: {
                            graphics.setColor(5679871);
                            break;
                        }
                        case 4: {
                            graphics.setColor(12648664);
                            break;
                        }
                        case 5: {
                            graphics.setColor(16339479);
                            break;
                        }
                        case 6: {
                            graphics.setColor(0xFF0000);
                            break;
                        }
                    }
                    // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the name is centred on the
                    // screen's midline.
                    graphics.drawString(itemName, TextUtil.screenWidth / 2, legendTopY + 2, 17);
                }
                // The description body appears only in the buy and sell grids. Mode 4 shows just
                // the name, and the grid cursor sprite below is also inside this branch.
                if (filterMode == 2 || filterMode == 3) {
                    if (itemRows != null && this.cursor < itemRows.length) {
                        graphics.setColor(0);
                        // In the buy grid, price = value / (1 + discounts[0]): 300 stays 300
                        // without the discount and becomes 150 with discounts[0] = 1. In the sell
                        // grid it is value / 10, so 300 becomes 30, which matches what a sale
                        // credits.
                        int price = this.getItemValue(itemRows[this.cursor], 0);
                        if (filterMode == 2) {
                            price /= 1 + this.data.discounts[0];
                        }
                        if (filterMode == 3) {
                            price /= 10;
                        }
                        String priceText = "\u4ef7\u683c\uff1a" + price + "\n";
                        String details = "";
                        // Rows whose column 3 is 1 or 2 get one extra line. Its text is looked up
                        // from column 4 (offset by slotBaseA − 1) in lookup column 13, or is a
                        // fixed string when column 4 is 0.
                        if (itemRows[this.cursor][3] == 1 || itemRows[this.cursor][3] == 2) {
                            String[] enchantText = new String[1];
                            enchantText[0] = "";
                            if (itemRows[this.cursor][4] > 0) {
                                TextUtil.lookup(this.data.itemNames, itemRows[this.cursor][4] + this.player.stats.slotBaseA - 1, 13, 0, enchantText, false);
                            } else {
                                enchantText[0] = "\u65e0";
                            }
                            details = details + "\n\u9644\u9b54\uff1a" + enchantText[0];
                        }
                        byte slotCount;
                        // Rows with column 3 below 8 list one line per slot reported by
                        // getSlotCount for column 0. Slot i reads column 5 + i and is looked up at
                        // that value plus slotBaseC − 1.
                        if (itemRows[this.cursor][3] < 8 && (slotCount = this.getSlotCount(itemRows[this.cursor][0])) > 0) {
                            for (int i = 0; i < slotCount; ++i) {
                                String[] attrText = new String[1];
                                attrText[0] = "";
                                if (itemRows[this.cursor][i + 5] > 0) {
                                    TextUtil.lookup(this.data.itemNames, itemRows[this.cursor][i + 5] + this.player.stats.slotBaseC - 1, 13, 0, attrText, false);
                                } else {
                                    attrText[0] = "\u65e0";
                                }
                                details = details + "\n\u5b54" + (i + 1) + "\uff1a" + attrText[0];
                            }
                        }
                        // A positive column 8 adds a line: the column 15 value times
                        // refineFactor(column 8), tripled when column 3 is below 3. For example,
                        // base 4 and factor 2 give 24 in that case and 8 otherwise, and the label
                        // string is chosen by the same test.
                        if (itemRows[this.cursor][8] > 0) {
                            details = details + "\n\u7cbe\u70bc:+";
                            int enhanceStat = TextUtil.lookup(this.data.itemNames, itemRows[this.cursor][0], 15, 0, null, false);
                            int enhanceLevel = AppContext.refineFactor(itemRows[this.cursor][8]);
                            details = details + (itemRows[this.cursor][3] < 3 ? (enhanceStat *= enhanceLevel) * 3 : enhanceStat * enhanceLevel);
                            details = details + (itemRows[this.cursor][3] < 3 ? "\u653b\u51fb" : "\u9632\u5fa1");
                        }
                        String[] itemText = new String[1];
                        itemText[0] = "";
                        // The body text source depends on column 3. From 13 up it comes from
                        // materialTable column 5 at column 1 − slotBaseD. From 8 to 12 it is
                        // itemNames column 13 at column 1 + slotBaseB. Lower values read column 16
                        // if column 9 is positive, and column 13 otherwise.
                        if ((filterMode == 2 || filterMode == 3 || filterMode == 4) && itemRows != null && this.cursor < itemRows.length) {
                            if (itemRows[this.cursor][3] >= 13) {
                                TextUtil.lookup(this.data.materialTable, itemRows[this.cursor][1] - this.player.stats.slotBaseD, 5, 0, itemText, false);
                            } else if (itemRows[this.cursor][3] >= 8) {
                                TextUtil.lookup(this.data.itemNames, itemRows[this.cursor][1] + this.player.stats.slotBaseB, 13, 0, itemText, false);
                            } else if (itemRows[this.cursor][9] > 0) {
                                TextUtil.lookup(this.data.itemNames, itemRows[this.cursor][0], 16, 0, itemText, false);
                            } else {
                                TextUtil.lookup(this.data.itemNames, itemRows[this.cursor][0], 13, 0, itemText, false);
                            }
                        }
                        // The text is wrapped again every frame to the panel's inner width minus
                        // 20 px, so textLines always follows the current cursor.
                        this.textLines = this.data.wrapText(priceText + itemText[0] + details, descBottomRight[0] - descX - 20, false, 0, true);
                        // Clips drawing to the area below the name line, so lines shifted upward
                        // by scrollOffset2 are cut off at that edge.
                        graphics.setClip(TextUtil.screenWidth / 2 - (descBottomRight[0] - descX) / 2 + 5, legendBottomY + 2, descBottomRight[0] - descX - 10, descBottomRight[1] - legendBottomY - 5);
                        this.visibleLines = (descBottomRight[1] - legendBottomY) / this.data.lineHeight;
                        int lineLimit = descBottomRight[1] - descY;
                        // The first line starts half of the leftover height below the name line,
                        // so whole lines are centred vertically.
                        int lineY = (descBottomRight[1] - legendBottomY - this.data.lineHeight * this.visibleLines) / 2;
                        for (int i = 0; i < lineLimit && i < this.textLines.length; ++i) {
                            TextUtil.drawText(this.textLines[i], TextUtil.screenWidth / 2 - (descBottomRight[0] - descX) / 2 + 10, legendBottomY + lineY - this.scrollOffset2, graphics, 5912108, 13669736, 20);
                            lineY += this.data.lineHeight;
                        }
                    }
                    // Scroll long descriptions one pixel at a time, pausing between steps, then restart from the top.
                    if (this.textLines.length > this.visibleLines && this.viewMode == 0) {
                        // The timer runs only while browsing (viewMode 0), so an open quantity
                        // picker freezes the text where it is.
                        ++this.scrollTimer;
                        if (this.scrollTimer > this.data.lineHeight) {
                            if (this.scrollTimer <= this.data.lineHeight << 1) {
                                ++this.scrollOffset2;
                            } else {
                                this.scrollTimer = 0;
                            }
                        }
                        // Once the offset passes the hidden height, the text returns to the top.
                        // For example, with 8 lines, 5 visible and lineHeight 12, it wraps after
                        // 36 px.
                        if (this.scrollOffset2 > (this.textLines.length - this.visibleLines) * this.data.lineHeight) {
                            this.scrollOffset2 = 0;
                            this.scrollTimer = 0;
                        }
                    }
                    if (cx != -1 && cy != -1) {
                        // The grid cursor alternates between two frames, switching every four
                        // ticks of player.frames[0].
                        int cursorFrame = this.player.frames[0] / 4 % 2;
                        this.data.drawSprite(graphics, this.data.iconImages, cx, cy, cursorFrame + 11, -1, null);
                    }
                }
                // Buy quantity overlay. The quantity is anchorY + 1, shown beside a pair of arrows
                // that pulse 1 to 3 px apart over time. The total is the discounted unit price
                // times the quantity, followed by current gold.
                if (this.viewMode == 1) {
                    this.data.drawPanel(graphics, TextUtil.screenWidth / 2 - 56 - 5, TextUtil.screenHeight / 2 - 60, 122, 120, 16771517, 12, 12, 1, 5, 1);
                    int boxX = TextUtil.screenWidth / 2 - 56 + 25;
                    int boxY = TextUtil.screenHeight / 2 - 60 + 28;
                    this.data.drawSprite(graphics, this.data.iconImages, boxX, boxY, 4, 4, null);
                    this.data.drawSprite(graphics, this.data.frameImages, boxX - 7, boxY - 7, 9, itemRows[this.cursor][3] - 1, null);
                    this.data.drawSprite(graphics, this.data.frameImages, boxX + 15, boxY - 5, 6, 13, null);
                    int arrowShift = this.player.frames[0] / 2 % 3 + 1;
                    this.data.drawSprite(graphics, this.data.iconImages, boxX + 41 - arrowShift, boxY, 4, 0, null);
                    this.data.drawSprite(graphics, this.data.iconImages, boxX + 51 + arrowShift, boxY, 4, 1, null);
                    // Two-digit quantities start 2 px further left so that the number stays
                    // centred between the arrows.
                    if (this.anchorY + 1 > 9) {
                        this.player.text.drawString(graphics, boxX + 42, boxY - 3, "" + (this.anchorY + 1), false, null, 14, 5);
                    } else {
                        this.player.text.drawString(graphics, boxX + 44, boxY - 3, "" + (this.anchorY + 1), false, null, 14, 5);
                    }
                    TextUtil.drawText("\u4ef7\u683c\uff1a", boxX - 7, boxY + 15, graphics, 5912108, 13669736, 20);
                    // Uses the same discount formula as the buy handler, so the total shown is the
                    // amount charged.
                    int unitPrice = this.getItemValue(itemRows[this.cursor], 0) / (1 + this.data.discounts[0]);
                    this.player.text.drawString(graphics, boxX + this.data.font.stringWidth("\u4ef7\u683c\uff1a") - 7, boxY + 20, new StringBuffer().append(unitPrice * (this.anchorY + 1)).toString(), false, null, 14, 6);
                    TextUtil.drawText("\u73b0\u91d1\uff1a", boxX - 7, boxY + 40, graphics, 5912108, 13669736, 20);
                    this.player.text.drawString(graphics, boxX + this.data.font.stringWidth("\u73b0\u91d1\uff1a") - 7, boxY + 45, new StringBuffer().append(this.player.stats.gold).toString(), false, null, 14, 6);
                    this.paintArrows(graphics, TextUtil.screenWidth / 2 - 56, TextUtil.screenHeight / 2 + 60, 3);
                }
                // Sell quantity overlay. It has the same layout as the buy overlay but prices each
                // unit at value / 10, rounded down before multiplying. For example, value 95 and
                // quantity 3 give 9 × 3 = 27.
                if (this.viewMode != 2) break;
                this.data.drawPanel(graphics, TextUtil.screenWidth / 2 - 56 - 5, TextUtil.screenHeight / 2 - 60, 122, 120, 16771517, 12, 12, 1, 5, 1);
                int boxX = TextUtil.screenWidth / 2 - 56 + 25;
                int boxY = TextUtil.screenHeight / 2 - 60 + 28;
                this.data.drawSprite(graphics, this.data.iconImages, boxX, boxY, 4, 4, null);
                this.data.drawSprite(graphics, this.data.frameImages, boxX - 7, boxY - 7, 9, itemRows[this.cursor][3] - 1, null);
                this.data.drawSprite(graphics, this.data.frameImages, boxX + 15, boxY - 5, 6, 13, null);
                int arrowShift = this.player.frames[0] / 2 % 3 + 1;
                this.data.drawSprite(graphics, this.data.iconImages, boxX + 41 - arrowShift, boxY, 4, 0, null);
                this.data.drawSprite(graphics, this.data.iconImages, boxX + 51 + arrowShift, boxY, 4, 1, null);
                if (this.anchorY + 1 > 9) {
                    this.player.text.drawString(graphics, boxX + 42, boxY - 3, "" + (this.anchorY + 1), false, null, 14, 5);
                } else {
                    this.player.text.drawString(graphics, boxX + 44, boxY - 3, "" + (this.anchorY + 1), false, null, 14, 5);
                }
                TextUtil.drawText("\u4ef7\u683c\uff1a", boxX - 7, boxY + 15, graphics, 5912108, 13669736, 20);
                int itemValue = this.getItemValue(itemRows[this.cursor], 0);
                this.player.text.drawString(graphics, boxX + this.data.font.stringWidth("\u4ef7\u683c\uff1a") - 7, boxY + 20, new StringBuffer().append(itemValue / 10 * (this.anchorY + 1)).toString(), false, null, 14, 6);
                TextUtil.drawText("\u73b0\u91d1\uff1a", boxX - 7, boxY + 40, graphics, 5912108, 13669736, 20);
                this.player.text.drawString(graphics, boxX + this.data.font.stringWidth("\u73b0\u91d1\uff1a") - 7, boxY + 45, new StringBuffer().append(this.player.stats.gold).toString(), false, null, 14, 6);
                this.paintArrows(graphics, TextUtil.screenWidth / 2 - 56, TextUtil.screenHeight / 2 + 60, 3);
            }
        }
        // Menu cursor drawn beside the selected label, bobbing diagonally by 1 to 3 px.
        if (cx != -1 && cy != -1 && filterMode < 2) {
            int cursorFrame = this.player.frames[0] / 2 % 3 + 1;
            this.data.drawSprite(graphics, this.data.frameImages, cx + cursorFrame, cy + cursorFrame, 5, 2, null);
        }
        if (filterMode >= 2) {
            // Grid modes place their arrows from layout entry 1, measured in from the right edge.
            short[] cornerLayout = this.data.layout(null, this.data.layoutTable, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 1);
            this.paintArrows(graphics, TextUtil.screenWidth - cornerLayout[0] - 5, cornerLayout[1] + 5, 3);
        }
        // Clearing the flags after drawing means a later key press has to set bit 1 again to
        // request a repaint.
        this.player.dirtyFlags = 0;
    }

    /**
     * Handles one key press for the current filterMode and viewMode. Branches that change mode or
     * cursor reset the scroll state so the new description starts at its top. Every branch that
     * does not return ends by setting selectedIndex to 8, which paint passes to layout, and by
     * requesting a repaint.
     */
    final void onIndexChanged(int keyCode) {
        switch (keyCode) {
            // Key code 48 is MIDP KEY_NUM0. In the buy grid it buys the discount once:
            // consumeResource(6, 1, -1) must succeed, then discounts[0] becomes 1, halving later
            // buy prices, and SaveSlotScreen runs synchronously. A second attempt only shows a
            // dialog.
            case 48: {
                if (filterMode == 2) {
                    if (this.data.discounts[0] == 1) {
                        DialogView.getInstance(this.player).showDialog("\u5df2\u7ecf\u8d2d\u4e70\u6253\u6298\u5361", null, 2);
                    } else {
                        if (this.player.consumeResource(6, 1, -1)) {
                            this.data.discounts[0] = 1;
                            this.subDialog = new SaveSlotScreen(this.player);
                            this.subDialog.run();
                            this.subDialog = null;
                        }
                    }
                }
                this.data.refresh();
                break;
            }
            // Backs out one level. It first closes an open quantity picker and resets the
            // quantity. Otherwise it leaves grid 4 for menu 1, or grid 2 or 3 for menu 0, and
            // menus call resetSelection. These paths return, so selectedIndex stays -1 instead of
            // being set to 8.
            case -7: {
                if (this.viewMode == 1) {
                    this.viewMode = 0;
                    this.anchorY = 0;
                    this.data.refresh();
                    break;
                }
                if (this.viewMode == 2) {
                    this.viewMode = 0;
                    this.anchorY = 0;
                    this.data.refresh();
                    break;
                }
                switch (filterMode) {
                    case 4: {
                        this.scrollOffset2 = 0;
                        this.scrollTimer = 0;
                        filterMode = 1;
                        this.cursor = 0;
                        selectedIndex = -1;
                        this.player.dirtyFlags |= 1;
                        this.data.refresh();
                        return;
                    }
                    case 2:
                    case 3: {
                        this.scrollOffset2 = 0;
                        this.scrollTimer = 0;
                        filterMode = 0;
                        this.cursor = 0;
                        selectedIndex = -1;
                        this.player.dirtyFlags |= 1;
                        this.data.refresh();
                        return;
                    }
                    case 0:
                    case 1: {
                        this.resetSelection();
                        return;
                    }
                }
                this.data.refresh();
                break;
            }
            // Key code 53 is MIDP KEY_NUM5. It is grouped here with the two negative codes as the
            // confirm action.
            case -6:
            case -5:
            case 53: {
                switch (filterMode) {
                    case 0: {
                        switch (this.cursor) {
                            case 0: {
                                // Opening the buy grid takes itemCount from the built rows.
                                filterMode = 2;
                                this.cursor = 0;
                                this.buildList(1, 0);
                                this.itemCount = (short)itemRows.length;
                                break;
                            }
                            case 1: {
                                filterMode = 3;
                                this.cursor = 0;
                                // The sell grid takes itemCount from paddedCount(0), which can
                                // differ from itemRows.length. That is why the sell and paint
                                // paths check the cursor against itemRows.length.
                                this.buildList(2, 10);
                                this.itemCount = this.paddedCount(0);
                                break;
                            }
                            case 2: {
                                // The last entry of each menu leaves the shop through
                                // resetSelection.
                                this.resetSelection();
                                return;
                            }
                        }
                        break;
                    }
                    case 1: {
                        switch (this.cursor) {
                            case 0: {
                                filterMode = 4;
                                this.cursor = 0;
                                this.buildList(3, 0);
                                this.itemCount = (short)itemRows.length;
                                break;
                            }
                            case 1: {
                                this.resetSelection();
                                return;
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (this.viewMode == 0) {
                            // Rows with column 3 up to 7 are bought one at a time. Gold is taken
                            // only after addItem reports success, so a failed add costs nothing.
                            int price = this.getItemValue(itemRows[this.cursor], 0) / (1 + this.data.discounts[0]);
                            if (itemRows[this.cursor][3] <= 7) {
                                if (this.player.stats.gold >= price) {
                                    if (this.addItem(itemRows[this.cursor], 1)) {
                                        this.player.stats.gold -= price;
                                        DialogView.getInstance(this.player).showDialog("\u6210\u529f\u8d2d\u4e70" + this.describeItem(this.cursor, 0), null, 2);
                                    }
                                } else {
                                    DialogView.getInstance(this.player).showDialog(this.player.texts[85], null, 2);
                                }
                            } else {
                                // Other rows open the quantity picker, capped at 99 minus the
                                // amount already held. A full stack (0 left) shows a dialog
                                // instead.
                                this.maxQuantity = (byte)(99 - this.stackCount(itemRows[this.cursor][0]));
                                if (this.maxQuantity == 0) {
                                    DialogView.getInstance(this.player).showDialog(this.player.texts[40] + ",\u4e0d\u80fd\u8d2d\u4e70", null, 2);
                                } else {
                                    this.viewMode = 1;
                                }
                            }
                        } else if (this.viewMode == 1) {
                            // Charges price × (anchorY + 1) only if the whole amount is affordable
                            // and addItem accepts the full quantity. Lacking gold closes the
                            // picker with a message.
                            int price = this.getItemValue(itemRows[this.cursor], 0) / (1 + this.data.discounts[0]);
                            if (this.player.stats.gold >= price * (this.anchorY + 1)) {
                                if (this.addItem(itemRows[this.cursor], this.anchorY + 1)) {
                                    this.player.stats.gold -= price * (this.anchorY + 1);
                                    DialogView.getInstance(this.player).showDialog("\u6210\u529f\u8d2d\u4e70" + this.describeItem(this.cursor, 0), null, 2);
                                    this.viewMode = 0;
                                    this.anchorY = 0;
                                }
                            } else {
                                DialogView.getInstance(this.player).showDialog(this.player.texts[85], null, 2);
                                this.viewMode = 0;
                                this.anchorY = 0;
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (this.viewMode == 0) {
                            // Guards against cursors on padded cells that have no row behind them.
                            if (itemRows == null || this.cursor >= itemRows.length) break;
                            if (itemRows[this.cursor][3] <= 7) {
                                // Sells a single unit for a tenth of its value and caps gold at
                                // 999999. removeItem receives columns 0, 3 and 4 to 9 with a count
                                // of -1, and the list is rebuilt because the sold row disappears.
                                int value = this.getItemValue(itemRows[this.cursor], 0);
                                this.player.stats.gold += value / 10;
                                if (this.player.stats.gold > 999999) {
                                    this.player.stats.gold = 999999;
                                }
                                this.removeItem(itemRows[this.cursor][0], itemRows[this.cursor][3], -1, itemRows[this.cursor][4], itemRows[this.cursor][5], itemRows[this.cursor][6], itemRows[this.cursor][7], itemRows[this.cursor][8], itemRows[this.cursor][9]);
                                DialogView.getInstance(this.player).showDialog(this.player.texts[86] + value / 10, null, 2);
                                this.buildList(2, 10);
                                this.scrollOffset2 = 0;
                                this.scrollTimer = 0;
                                break;
                            }
                            // Stackable rows open the sell picker, limited to the amount held.
                            this.maxQuantity = this.stackCount(itemRows[this.cursor][0]);
                            this.viewMode = 2;
                            break;
                        }
                        if (this.viewMode != 2) break;
                        // Credits (value / 10) × quantity, with the same 999999 cap, removes that
                        // many units and returns to browsing with the rebuilt list.
                        int value = this.getItemValue(itemRows[this.cursor], 0);
                        this.player.stats.gold += value / 10 * (this.anchorY + 1);
                        if (this.player.stats.gold > 999999) {
                            this.player.stats.gold = 999999;
                        }
                        this.removeItem(itemRows[this.cursor][0], itemRows[this.cursor][3], -(this.anchorY + 1), itemRows[this.cursor][4], itemRows[this.cursor][5], itemRows[this.cursor][6], itemRows[this.cursor][7], itemRows[this.cursor][8], itemRows[this.cursor][9]);
                        DialogView.getInstance(this.player).showDialog(this.player.texts[86] + value / 10 * (this.anchorY + 1), null, 2);
                        this.buildList(2, 10);
                        this.scrollOffset2 = 0;
                        this.scrollTimer = 0;
                        this.viewMode = 0;
                        this.anchorY = 0;
                    }
                }
                this.data.refresh();
                break;
            }
            // Direction keys: the four negative codes plus MIDP KEY_NUM2, 4, 6 and 8. Menus step
            // through 3 or 2 entries. Grids move the cursor with wrapIndex over the rounded-up row
            // count and the last item index. The pickers step anchorY up to maxQuantity.
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56: {
                switch (filterMode) {
                    case 0: {
                        this.cursor = (byte)TextUtil.stepIndex(this.cursor, 3, keyCode, 2);
                        break;
                    }
                    case 1: {
                        this.cursor = (byte)TextUtil.stepIndex(this.cursor, 2, keyCode, 2);
                        break;
                    }
                    case 2:
                    case 3:
                    case 4: {
                        if (this.viewMode == 0) {
                            this.scrollOffset2 = 0;
                            this.scrollTimer = 0;
                            int totalRows = this.itemCount / this.gridSize[0] + (this.itemCount % this.gridSize[0] + (this.gridSize[0] - 1)) / this.gridSize[0];
                            this.cursor = (short)InventoryView.wrapIndex(this.cursor, totalRows, this.gridSize[0], this.itemCount - 1, keyCode);
                            break;
                        }
                        if (this.viewMode == 1) {
                            this.anchorY = (byte)TextUtil.stepIndex(this.anchorY, this.maxQuantity, keyCode, 5);
                            break;
                        }
                        if (this.viewMode != 2) break;
                        this.anchorY = (byte)TextUtil.stepIndex(this.anchorY, this.maxQuantity, keyCode, 5);
                        break;
                    }
                }
                this.data.refresh();
            }
        }
        // Reached by every branch that does not return early.
        selectedIndex = 8;
        this.player.dirtyFlags |= 1;
    }

    /**
     * Returns column 2 of the inventory row whose index equals itemID, truncated to a byte. The
     * loop visits every row but only that one contributes, and an itemID outside the array gives
     * 0.
     */
    private byte stackCount(int itemID) {
        byte count = 0;
        for (int i = 0; i < this.player.player.inventory.length; ++i) {
            if (i != itemID) continue;
            count = (byte)this.player.player.inventory[i][2];
        }
        return count;
    }

    /**
     * Builds the display name of row idx from lookup column 0, using the same column 3 ranges and
     * base offsets as the description body. It returns an empty string outside grid modes or when
     * idx is beyond itemRows.
     */
    private String describeItem(int idx, int variant) {
        String[] nameText = new String[1];
        nameText[0] = "";
        if ((filterMode == 2 || filterMode == 3 || filterMode == 4) && itemRows != null && idx < itemRows.length) {
            if (itemRows[idx][3] >= 13) {
                TextUtil.lookup(this.data.materialTable, itemRows[idx][1] - this.player.stats.slotBaseD, 0, 0, nameText, false);
            } else if (itemRows[idx][3] >= 8) {
                TextUtil.lookup(this.data.itemNames, itemRows[idx][1] + this.player.stats.slotBaseB, 0, 0, nameText, false);
            } else {
                TextUtil.lookup(this.data.itemNames, itemRows[idx][0], 0, 0, nameText, false);
                // For rows with column 3 below 8, the fixed prefix is added first and the "+N"
                // level after it. With column 8 = 3 the result is "+3" followed by the prefix and
                // the name.
                if (itemRows[idx][9] > 0) {
                    nameText[0] = "\u5353\u8d8a\u7684" + nameText[0];
                }
                if (itemRows[idx][8] > 0) {
                    nameText[0] = "+" + itemRows[idx][8] + nameText[0];
                }
            }
        }
        return nameText[0];
    }
}

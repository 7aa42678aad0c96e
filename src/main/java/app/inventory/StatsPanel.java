/*
 * Draws a character statistics screen on top of InventoryView and handles its key input. paint
 * gets every anchor point from data.layoutFrame by frame number, draws icons from the sprite
 * sheet, and shows values read from player.profile, several of them derived from attributes,
 * skills, timers and equipment. It also scrolls a wrapped description for the stat under cursor.
 * onIndexChanged switches sortMode between 0 and 1, spends stat points on one of four attributes,
 * and refunds all allocated points for gold. It then sets bit 1 of player.dirtyFlags, which paint
 * clears back to zero.
 */
package app.inventory;

import javax.microedition.lcdui.Graphics;

public final class StatsPanel extends InventoryView {
    /**
     * Pixels the description text is shifted upward; it grows in steps of 5 and wraps back to 0
     * after passing (wrappedLines.length - 2) * lineHeight.
     */
    private short scrollOffset3 = 0;
    /**
     * Counter advanced by 5 on each paint while scrolling; the offset only moves while the counter
     * lies above lineHeight and at or below twice lineHeight, which gives a pause phase followed
     * by a movement phase.
     */
    private short scrollTimer = 0;
    /**
     * One description per stat, indexed by cursor, so the split text must yield at least four
     * entries.
     */
    private String[] textLines;
    /**
     * Rebuilt on every paint in mode 1; the single empty line keeps the length check in paint
     * valid before the first wrap.
     */
    private String[] wrappedLines;

    public StatsPanel(AppContext canvas) {
        super(canvas);
        wrappedLines = new String[]{""};
        // data must be assigned before textLines, because the description text is read through it.
        this.data = canvas.game;
        this.textLines = TextUtil.split(this.data.texts[17], '\n');
    }

    final void paint(Graphics graphics) {
        this.paintPreview(graphics, selectedIndex, 0);
        // Every layoutFrame call uses the same screen centre and selectedIndex and differs only in
        // frame number; element 0 of the result is x and element 1 is y.
        short[] bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 2);
        short x = bounds[0];
        short y = bounds[1];
        short bottom = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 3)[1];
        // The width is the screen width minus twice the left x, so the panel is horizontally
        // centred; for example, screenWidth 240 and x 12 give a 216-pixel panel reaching down to
        // the y of frame 3.
        this.data.drawPanel(graphics, x, y, TextUtil.screenWidth - (x << 1), bottom - y, 16771517, 16, 16, 1, 5, 3);
        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 4);
        x = bounds[0];
        y = bounds[1];
        bottom = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 5)[1];
        this.data.drawPanel(graphics, x, y, TextUtil.screenWidth - (x << 1), bottom - y, 16771517, 16, 16, 1, 5, 3);
        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 6);
        x = bounds[0];
        y = bounds[1];
        // Kept so the stat-points row further down can put two sprites in this same left column.
        short iconX = x;
        this.data.drawSprite(graphics, this.data.spriteSheet, x + 5, y, 16, 0, null);
        this.drawValue(graphics, x + 37, y + 2, new StringBuffer().append(player.profile.attrs[25]).toString());
        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 9);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x + 5, y, 16, 1, null);
        // Integer percentage, which requires expBar[1] to be non-zero; for example, 45 of 120
        // gives 4500 / 120 = 37%.
        this.drawValue(graphics, x + 37, y + 2, new StringBuffer().append(player.profile.expBar[0] * 100 / player.profile.expBar[1]).append("%").toString());
        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 7);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x + 5, y, 16, 2, null);
        // Math.min caps the bar at the full 35 pixels even when current exceeds max; for example,
        // 30 of 80 gives 35 * 30 / 80 = 13 pixels.
        int barWidth = 35 * Math.min(player.profile.hp[0], player.profile.hp[1]) / player.profile.hp[1];
        graphics.setColor(0);
        graphics.drawRect(x + 17, y + 2, 36, 4);
        graphics.setColor(16711680);
        graphics.fillRect(x + 18, y + 3, barWidth, 3);
        // paint writes the clamp back into the profile, so the text drawn next never shows current
        // above max. This also catches a max lowered by the attribute reset.
        if (player.profile.hp[0] > player.profile.hp[1]) {
            player.profile.hp[0] = player.profile.hp[1];
        }
        this.drawValue(graphics, x + 55, y + 2, new StringBuffer().append(player.profile.hp[0]).append("/").append(player.profile.hp[1]).toString());
        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 8);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x + 5, y, 16, 3, null);
        // Same bar rule as above, applied to attrs[4] against its maximum attrs[6].
        barWidth = 35 * Math.min(player.profile.attrs[4], player.profile.attrs[6]) / player.profile.attrs[6];
        graphics.setColor(0);
        graphics.drawRect(x + 17, y + 2, 36, 4);
        graphics.setColor(255);
        graphics.fillRect(x + 18, y + 3, barWidth, 3);
        if (player.profile.attrs[4] > player.profile.attrs[6]) {
            player.profile.attrs[4] = player.profile.attrs[6];
        }

        this.drawValue(graphics, x + 55, y + 2, new StringBuffer().append(player.profile.attrs[4]).append("/").append(player.profile.attrs[6]).toString());

        // Background cells for frames 19 to 30; the stat rows drawn afterwards at several of these
        // frames land on top of them.
        for(int slot = 0; slot < 12; ++slot) {
            bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, slot + 19);
            x = bounds[0];
            y = bounds[1];
            this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 12, null);
        }

        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 10);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 4, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(player.profile.attrs[7]).toString());
        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 11);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 5, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(player.profile.attrs[8]).toString());
        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 12);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 6, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(player.profile.attrs[9]).toString());
        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 13);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 7, null);
        // Base attrs[24] plus 10 per level of skills[26] while bonusTimer is positive; for
        // example, 12 + 2 * 10 = 32. The same sum is divided by 14 in a later row.
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(player.profile.attrs[24] + (player.profile.bonusTimer > 0 ? player.profile.skills[26][1] * 10 : 0)).toString());
        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 19);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 8, null);
        // attrs[21] plus twice attrs[7]; for example, 10 + (8 << 1) = 26.
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(player.profile.attrs[21] + (player.profile.attrs[7] << 1)).toString());
        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 20);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 9, null);

        // The sum of three attributes scaled up by 5% per level of skills[16], using integer
        // arithmetic; for example, (4 + 6 + 10) * (100 + 3 * 5) / 100 = 23.
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append((player.profile.attrs[12] + player.profile.attrs[8] + player.profile.attrs[9]) * (100 + player.profile.skills[16][1] * 5) / 100).toString());

        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 21);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 2, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(player.profile.hp[1]).toString());
        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 22);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 3, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(player.profile.attrs[6]).toString());
        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 23);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 10, null);
        // equipment[0][4] modulo 5 picks which of five rows receives a bonus, and this row takes
        // residue 3; for example, 8 gives 8 % 5 = 3, steps 8 / 5 + 1 = 2, and a bonus of 10.
        int levelBonus = 0;
        if (player.profile.equipment[0][4] % 5 == 3 && player.profile.equipment[0][4] > 0) {
            int steps;
            steps = player.profile.equipment[0][4] / 5 + 1;
            levelBonus = steps * 5;
        }

        // Adds critBonus, attrs[8] / 28, the boosted attrs[24] from the earlier row divided by 14,
        // timers[0], the residue-3 bonus and skills[6][1]; for example, attrs[8] = 56 contributes
        // 2.
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer(String.valueOf(player.profile.critBonus + player.profile.attrs[8] / 28 + (player.profile.attrs[24] + (player.profile.bonusTimer > 0 ? player.profile.skills[26][1] * 10 : 0)) / 14 + player.profile.timers[0] + levelBonus + player.profile.skills[6][1])).append("%").toString());
        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 24);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 16, null);
        // Fixed base of 85 plus the level of skills[24].
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(85 + player.profile.skills[24][1]).append("%").toString());
        levelBonus = 0;
        // The residue-4 bonus is worked out here, before the frame-25 row that shows it, so this
        // step must stay ahead of that drawValue call.
        if (player.profile.equipment[0][4] % 5 == 4 && player.profile.equipment[0][4] > 0) {
            int steps;
            steps = player.profile.equipment[0][4] / 5 + 1;
            levelBonus = steps * 5;
        }

        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 25);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 11, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(player.profile.timers[1] + levelBonus + player.profile.attrs[8] / 28 + player.profile.skills[7][1]).append("%").toString());
        levelBonus = 0;
        // Residue 0 uses the quotient without +1, so 10 gives 2 steps and 10, and 15 gives 15; the
        // > 0 test keeps a value of 0 from counting as residue 0.
        if (player.profile.equipment[0][4] % 5 == 0 && player.profile.equipment[0][4] > 0) {
            int steps;
            steps = player.profile.equipment[0][4] / 5;
            levelBonus = steps * 5;
        }

        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 26);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 24, null);
        // skills[26] adds 5 per level here while bonusTimer runs, half the rate used for the
        // boosted attrs[24] value.
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(player.profile.timers[5] + levelBonus + (player.profile.bonusTimer > 0 ? player.profile.skills[26][1] * 5 : 0)).append("%").toString());
        levelBonus = 0;
        if (player.profile.equipment[0][4] % 5 == 1 && player.profile.equipment[0][4] > 0) {
            int steps;
            steps = player.profile.equipment[0][4] / 5 + 1;
            levelBonus = steps * 5;
        }

        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 27);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 15, null);

        // Residue-1 bonus plus 3 per level of skills[24].
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(player.profile.timers[4] + levelBonus + 3 * player.profile.skills[24][1]).append("%").toString());
        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 28);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 17, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(player.profile.timers[2] + player.profile.skills[17][1]).append("%").toString());
        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 29);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 18, null);
        levelBonus = 0;
        // Residue-2 bonus, reset to 0 first so a bonus left over from an earlier row cannot carry
        // into this one.
        if (player.profile.equipment[0][4] % 5 == 2 && player.profile.equipment[0][4] > 0) {
            int steps;
            steps = player.profile.equipment[0][4] / 5 + 1;
            levelBonus = steps * 5;
        }

        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(player.profile.timers[3] + player.profile.skills[25][1] + levelBonus).append("%").toString());
        // Stat-points row; the two sprites drawn at iconX use the left column x from frame 6 and
        // this row's y.
        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 14);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 19, null);
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 20, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(player.profile.statPoints).toString());
        this.data.drawSprite(graphics, this.data.spriteSheet, iconX + 5, y, 16, 22, null);
        this.data.drawSprite(graphics, this.data.spriteSheet, iconX + 5, y, 16, 23, null);

        // Frames 15 to 18 are the four allocation buttons; sprite 13 is drawn while points remain,
        // otherwise sprite 14.
        for(int stat = 0; stat < 4; ++stat) {
            bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, stat + 15);
            x = bounds[0];
            y = bounds[1];
            if (player.profile.statPoints > 0) {
                this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 13, null);
            } else {
                this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 14, null);
            }
        }

        // The marker is skipped outside mode 1 or when either coordinate is -1.
        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, cursor + 15);
        x = bounds[0];
        y = bounds[1];
        if (x != -1 && y != -1 && sortMode == 1) {
            // ticks[0] / 2 % 3 + 1 steps through 1, 1, 2, 2, 3, 3, moving the marker diagonally by
            // 1 to 3 pixels.
            int bob = player.ticks[0] / 2 % 3 + 1;
            this.data.drawSprite(graphics, this.data.spriteSheet, x + bob, y + bob, 5, 2, null);
        }

        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 31);
        x = bounds[0];
        y = bounds[1];
        short[] areaEnd = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 32);
        short right = areaEnd[0];
        bottom = areaEnd[1];
        // The clip is inset 2 pixels inside the frame 31 to 32 area, so lines scrolled upward are
        // cut off at the box edge.
        graphics.setClip(x + 2, y + 2, right - x - 4, bottom - y - 2);

        if (sortMode == 1) {
            // Wrapped to the box width less 10 pixels, and recomputed on every paint because
            // cursor can change between frames.
            this.wrappedLines = this.data.wrapText(this.textLines[cursor], right - x - 10, false, 0, true);
            int maxLines = bottom - y;
            // Vertically centres two lines; for example, an area 40 high with lineHeight 14 gives
            // (40 - 28) / 2 + 2 = 8.
            int lineY = (bottom - y - (this.data.lineHeight << 1)) / 2 + 2;

            // line advances inside the body while lineY advances in the update clause, keeping the
            // two in step.
            for(int line = 0; line < maxLines && line < this.wrappedLines.length; lineY += this.data.lineHeight) {
                // Starts 6 pixels right of the box's left edge when the box is centred, and lifts
                // the text by scrollOffset3.
                TextUtil.drawOutlinedString(this.wrappedLines[line], TextUtil.screenWidth / 2 - (right - x) / 2 + 5 + 1, y + lineY - this.scrollOffset3, graphics, 5912108, 13669736, 20);
                ++line;
            }

            // descriptions longer than two lines scroll up slowly, pausing between steps
            if (this.wrappedLines.length > 2 && viewMode == 0) {
                // With lineHeight 12, the counter reaches 5 and 10 without moving, scrolls at 15
                // and 20, and resets at 25, so each five-paint cycle moves the text 10 pixels.
                this.scrollTimer += 5;
                if (this.scrollTimer > this.data.lineHeight) {
                    if (this.scrollTimer <= this.data.lineHeight << 1) {
                        this.scrollOffset3 += 5;
                    } else {
                        this.scrollTimer = 0;
                    }
                }

                // Wraps back to the top once the last two lines have come into view; for example,
                // 4 lines at lineHeight 12 reset when the offset exceeds 24.
                if (this.scrollOffset3 > (this.wrappedLines.length - 2) * this.data.lineHeight) {
                    this.scrollTimer = 0;
                    this.scrollOffset3 = 0;
                }
            }
        }

        bounds = data.layoutFrame(null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, selectedIndex, 1);
        x = bounds[0];
        y = bounds[1];
        // The arrow x mirrors frame 1's x from the right screen edge.
        this.paintArrows(graphics, TextUtil.screenWidth - x - 5, y + 5, 3);
        player.dirtyFlags = 0;
    }

    /**
     * Draws every figure through textUtil with the same trailing style arguments, so all values
     * share one look.
     */
    private void drawValue(Graphics graphics, int x, int y, String text) {
        player.textUtil.drawString(graphics, x, y, text, false, null, 14, 5);
    }

    /**
     * Only the close path of -7 returns early; every other key, including unlisted ones, reaches
     * the selectedIndex reset and dirty flag at the end.
     */
    final void onIndexChanged(int keyCode) {
        switch(keyCode) {
            // In mode 1 this key steps back to mode 0 with cursor 0; in mode 0 it closes the menu
            // and skips the final reset.
            case -7:
                if (sortMode == 1) {
                    this.scrollOffset3 = 0;
                    this.scrollTimer = 0;
                    sortMode = 0;
                    cursor = 0;
                    data.refresh();
                    break;
                }

                this.scrollOffset3 = 0;
                this.scrollTimer = 0;
                player.menuOpen = false;
                resetSelection();
                return;
            // The first press enters mode 1. Later presses spend one point on the stat under
            // cursor, and do nothing when statPoints is 0.
            case -6:
            case -5:
            case 53:
                if (sortMode == 0) {
                    this.scrollOffset3 = 0;
                    this.scrollTimer = 0;
                    sortMode = 1;
                } else if (player.profile.statPoints > 0) {
                    switch(cursor) {
                        case 0:
                            // attrs and allocated always rise together so that the reset can
                            // subtract exactly what was spent.
                            ++player.profile.attrs[7];
                            ++player.profile.allocated[0];
                            --player.profile.statPoints;
                            break;
                        case 1:
                            ++player.profile.attrs[8];
                            ++player.profile.allocated[1];
                            --player.profile.statPoints;
                            break;
                        case 2:
                            ++player.profile.attrs[9];
                            ++player.profile.allocated[2];
                            --player.profile.statPoints;
                            // Stat 2 also raises hp[1] by 5, and stat 3 below raises attrs[6] by
                            // 5; the reset reverses both.
                            player.profile.hp[1] += 5;
                            break;
                        case 3:
                            ++player.profile.attrs[24];
                            ++player.profile.allocated[3];
                            --player.profile.statPoints;
                            player.profile.attrs[6] += 5;
                    }
                }

                data.refresh();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                // In mode 0 the four horizontal keys go to useItem and -2 or 56 enter mode 1. In
                // mode 1 all eight keys move cursor among the four stats, with the scroll
                // restarted so the new description begins at the top.
                if (sortMode == 0) {
                    if (keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54) {
                        this.useItem(keyCode, 0);
                    }

                    if (keyCode == -2 || keyCode == 56) {
                        this.scrollOffset3 = 0;
                        this.scrollTimer = 0;
                        sortMode = 1;
                    }
                } else {
                    this.scrollOffset3 = 0;
                    this.scrollTimer = 0;
                    cursor = (byte)TextUtil.stepIndex(cursor, 4, keyCode, 2);
                }

                data.refresh();
                break;
            case 48:
                if (sortMode != 0) {
                    // Only in mode 1 and only after a yes answer; the price is 10000 gold.
                    if (DialogView.getInstance(player).showYesNo("\u662f\u5426\u82b1\u8d3910000\u91d1\u91cd\u7f6e\u5c5e\u6027\u70b9\u6570\uff1f", 0)) {
                        if (player.profile.gold >= 10000) {
                            player.profile.gold -= 10000;
                            int refunded = 0;

                            // The switch handles indexes 0 to 3. For example, allocated {3, 0, 2,
                            // 1} gives attrs[7] minus 3, attrs[9] minus 2, hp[1] minus 10,
                            // attrs[24] minus 1, attrs[6] minus 5, and a refund of 6.
                            for(int stat = 0; stat < player.profile.allocated.length; ++stat) {
                                switch(stat) {
                                    case 0:
                                        player.profile.attrs[7] -= player.profile.allocated[stat];
                                        break;
                                    case 1:
                                        player.profile.attrs[8] -= player.profile.allocated[stat];
                                        break;
                                    case 2:
                                        player.profile.attrs[9] -= player.profile.allocated[stat];
                                        // hp[0] is not lowered here; paint clamps it to the new
                                        // maximum on the next draw.
                                        player.profile.hp[1] -= 5 * player.profile.allocated[stat];
                                        break;
                                    case 3:
                                        player.profile.attrs[24] -= player.profile.allocated[stat];
                                        player.profile.attrs[6] -= 5 * player.profile.allocated[stat];
                                }

                                refunded += player.profile.allocated[stat];
                            }

                            player.profile.statPoints += refunded;

                            // Cleared after the refund so a second reset returns nothing twice.
                            for(int stat = 0; stat < player.profile.allocated.length; ++stat) {
                                player.profile.allocated[stat] = 0;
                            }

                            DialogView.getInstance(player).showDialog("\u5c5e\u6027\u70b9\u5df2\u5168\u90e8\u5f52\u8fd8\uff0c\u8bf7\u91cd\u65b0\u5206\u914d\u5c5e\u6027", null, 2);
                        } else {
                            // With less than 10000 gold nothing is deducted or refunded; only a
                            // message is shown.
                            DialogView.getInstance(player).showDialog("\u91d1\u94b1\u4e0d\u8db3", null, 2);
                        }
                    }
                }

                data.refresh();
        }

        selectedIndex = 0;
        // paint clears player.dirtyFlags to zero after drawing.
        player.dirtyFlags |= 1;
    }
}

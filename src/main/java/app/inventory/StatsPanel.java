package app.inventory;

import javax.microedition.lcdui.Graphics;

public final class StatsPanel extends InventoryView {
    private short scrollOffset3 = 0;
    private short scrollTimer = 0;
    private String[] textLines;
    private String[] wrappedLines;

    public StatsPanel(GameCanvas canvas) {
        super(canvas);
        wrappedLines = new String[]{""};
        this.data = canvas.game;
        this.textLines = DataReader.split(this.data.texts[17], '\n');
    }

    final void paint(Graphics graphics) {
        this.paintPreview(graphics, layoutFrame, 0);
        short[] bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 2);
        short x = bounds[0];
        short y = bounds[1];
        short bottom = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 3)[1];
        this.data.drawPanel(graphics, x, y, DataReader.width - (x << 1), bottom - y, 16771517, 16, 16, 1, 5, 3);
        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 4);
        x = bounds[0];
        y = bounds[1];
        bottom = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 5)[1];
        this.data.drawPanel(graphics, x, y, DataReader.width - (x << 1), bottom - y, 16771517, 16, 16, 1, 5, 3);
        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 6);
        x = bounds[0];
        y = bounds[1];
        short iconX = x;
        this.data.drawSprite(graphics, this.data.spriteSheet, x + 5, y, 16, 0, null);
        this.drawValue(graphics, x + 37, y + 2, new StringBuffer().append(PlatformRequestLauncher.profile.stats[25]).toString());
        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 9);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x + 5, y, 16, 1, null);
        this.drawValue(graphics, x + 37, y + 2, new StringBuffer().append(PlatformRequestLauncher.profile.exp[0] * 100 / PlatformRequestLauncher.profile.exp[1]).append("%").toString());
        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 7);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x + 5, y, 16, 2, null);
        int barWidth = 35 * PlatformRequestLauncher.profile.hp[0] / PlatformRequestLauncher.profile.hp[1];
        graphics.setColor(0);
        graphics.drawRect(x + 17, y + 2, 36, 4);
        graphics.setColor(16711680);
        graphics.fillRect(x + 18, y + 3, barWidth, 3);
        if (PlatformRequestLauncher.profile.hp[0] > PlatformRequestLauncher.profile.hp[1]) {
            PlatformRequestLauncher.profile.hp[0] = PlatformRequestLauncher.profile.hp[1];
        }
        this.drawValue(graphics, x + 55, y + 2, new StringBuffer().append(PlatformRequestLauncher.profile.hp[0]).append("/").append(PlatformRequestLauncher.profile.hp[1]).toString());
        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 8);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x + 5, y, 16, 3, null);
        barWidth = 35 * PlatformRequestLauncher.profile.stats[4] / PlatformRequestLauncher.profile.stats[6];
        graphics.setColor(0);
        graphics.drawRect(x + 17, y + 2, 36, 4);
        graphics.setColor(255);
        graphics.fillRect(x + 18, y + 3, barWidth, 3);
        if (PlatformRequestLauncher.profile.stats[4] > PlatformRequestLauncher.profile.stats[6]) {
            PlatformRequestLauncher.profile.stats[4] = PlatformRequestLauncher.profile.stats[6];
        }

        this.drawValue(graphics, x + 55, y + 2, new StringBuffer().append(PlatformRequestLauncher.profile.stats[4]).append("/").append(PlatformRequestLauncher.profile.stats[6]).toString());

        for(int slot = 0; slot < 12; ++slot) {
            bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, slot + 19);
            x = bounds[0];
            y = bounds[1];
            this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 12, null);
        }

        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 10);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 4, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(PlatformRequestLauncher.profile.stats[7]).toString());
        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 11);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 5, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(PlatformRequestLauncher.profile.stats[8]).toString());
        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 12);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 6, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(PlatformRequestLauncher.profile.stats[9]).toString());
        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 13);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 7, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(PlatformRequestLauncher.profile.stats[24] + (PlatformRequestLauncher.profile.hasBonus > 0 ? PlatformRequestLauncher.profile.bonuses[26][1] * 10 : 0)).toString());
        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 19);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 8, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(PlatformRequestLauncher.profile.stats[21] + (PlatformRequestLauncher.profile.stats[7] << 1)).toString());
        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 20);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 9, null);

        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append((PlatformRequestLauncher.profile.stats[12] + PlatformRequestLauncher.profile.stats[8] + PlatformRequestLauncher.profile.stats[9]) * (100 + PlatformRequestLauncher.profile.bonuses[16][1] * 5) / 100).toString());

        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 21);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 2, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(PlatformRequestLauncher.profile.hp[1]).toString());
        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 22);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 3, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(PlatformRequestLauncher.profile.stats[6]).toString());
        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 23);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 10, null);
        int levelBonus = 0;
        if (PlatformRequestLauncher.profile.spent[0][4] % 5 == 3 && PlatformRequestLauncher.profile.spent[0][4] > 0) {
            int steps;
            steps = PlatformRequestLauncher.profile.spent[0][4] / 5 + 1;
            levelBonus = steps * 5;
        }

        this.drawValue(graphics, x + 25, y + 2, new StringBuffer(String.valueOf(PlatformRequestLauncher.profile.baseRate + PlatformRequestLauncher.profile.stats[8] / 28 + (PlatformRequestLauncher.profile.stats[24] + (PlatformRequestLauncher.profile.hasBonus > 0 ? PlatformRequestLauncher.profile.bonuses[26][1] * 10 : 0)) / 14 + PlatformRequestLauncher.profile.rates[0] + levelBonus + PlatformRequestLauncher.profile.bonuses[6][1])).append("%").toString());
        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 24);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 16, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(85 + PlatformRequestLauncher.profile.bonuses[24][1]).append("%").toString());
        levelBonus = 0;
        if (PlatformRequestLauncher.profile.spent[0][4] % 5 == 4 && PlatformRequestLauncher.profile.spent[0][4] > 0) {
            int steps;
            steps = PlatformRequestLauncher.profile.spent[0][4] / 5 + 1;
            levelBonus = steps * 5;
        }

        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 25);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 11, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(PlatformRequestLauncher.profile.rates[1] + levelBonus + PlatformRequestLauncher.profile.stats[8] / 28 + PlatformRequestLauncher.profile.bonuses[7][1]).append("%").toString());
        levelBonus = 0;
        if (PlatformRequestLauncher.profile.spent[0][4] % 5 == 0 && PlatformRequestLauncher.profile.spent[0][4] > 0) {
            int steps;
            steps = PlatformRequestLauncher.profile.spent[0][4] / 5;
            levelBonus = steps * 5;
        }

        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 26);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 24, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(PlatformRequestLauncher.profile.rates[5] + levelBonus + (PlatformRequestLauncher.profile.hasBonus > 0 ? PlatformRequestLauncher.profile.bonuses[26][1] * 5 : 0)).append("%").toString());
        levelBonus = 0;
        if (PlatformRequestLauncher.profile.spent[0][4] % 5 == 1 && PlatformRequestLauncher.profile.spent[0][4] > 0) {
            int steps;
            steps = PlatformRequestLauncher.profile.spent[0][4] / 5 + 1;
            levelBonus = steps * 5;
        }

        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 27);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 15, null);

        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(PlatformRequestLauncher.profile.rates[4] + levelBonus + 3 * PlatformRequestLauncher.profile.bonuses[24][1]).append("%").toString());
        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 28);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 17, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(PlatformRequestLauncher.profile.rates[2] + PlatformRequestLauncher.profile.bonuses[17][1]).append("%").toString());
        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 29);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 18, null);
        levelBonus = 0;
        if (PlatformRequestLauncher.profile.spent[0][4] % 5 == 2 && PlatformRequestLauncher.profile.spent[0][4] > 0) {
            int steps;
            steps = PlatformRequestLauncher.profile.spent[0][4] / 5 + 1;
            levelBonus = steps * 5;
        }

        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(PlatformRequestLauncher.profile.rates[3] + PlatformRequestLauncher.profile.bonuses[25][1] + levelBonus).append("%").toString());
        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 14);
        x = bounds[0];
        y = bounds[1];
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 19, null);
        this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 20, null);
        this.drawValue(graphics, x + 25, y + 2, new StringBuffer().append(PlatformRequestLauncher.profile.freePoints).toString());
        this.data.drawSprite(graphics, this.data.spriteSheet, iconX + 5, y, 16, 22, null);
        this.data.drawSprite(graphics, this.data.spriteSheet, iconX + 5, y, 16, 23, null);

        for(int stat = 0; stat < 4; ++stat) {
            bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, stat + 15);
            x = bounds[0];
            y = bounds[1];
            if (PlatformRequestLauncher.profile.freePoints > 0) {
                this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 13, null);
            } else {
                this.data.drawSprite(graphics, this.data.spriteSheet, x, y, 16, 14, null);
            }
        }

        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, selectedIndex + 15);
        x = bounds[0];
        y = bounds[1];
        if (x != -1 && y != -1 && sortMode == 1) {
            int bob = PlatformRequestLauncher.timers[0] / 2 % 3 + 1;
            this.data.drawSprite(graphics, this.data.spriteSheet, x + bob, y + bob, 5, 2, null);
        }

        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 31);
        x = bounds[0];
        y = bounds[1];
        short[] areaEnd = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 32);
        short right = areaEnd[0];
        bottom = areaEnd[1];
        graphics.setClip(x + 2, y + 2, right - x - 4, bottom - y - 2);

        if (sortMode == 1) {
            this.wrappedLines = this.data.wrapText(this.textLines[selectedIndex], right - x - 10, false, 0, true);
            int maxLines = bottom - y;
            int lineY = (bottom - y - (this.data.lineHeight << 1)) / 2 + 2;

            for(int line = 0; line < maxLines && line < this.wrappedLines.length; lineY += this.data.lineHeight) {
                DataReader.drawLine(this.wrappedLines[line], DataReader.width / 2 - (right - x) / 2 + 5 + 1, y + lineY - this.scrollOffset3, graphics, 5912108, 13669736, 20);
                ++line;
            }

            // descriptions longer than two lines scroll up slowly, pausing between steps
            if (this.wrappedLines.length > 2 && viewMode == 0) {
                this.scrollTimer += 5;
                if (this.scrollTimer > this.data.lineHeight) {
                    if (this.scrollTimer <= this.data.lineHeight << 1) {
                        this.scrollOffset3 += 5;
                    } else {
                        this.scrollTimer = 0;
                    }
                }

                if (this.scrollOffset3 > (this.wrappedLines.length - 2) * this.data.lineHeight) {
                    this.scrollTimer = 0;
                    this.scrollOffset3 = 0;
                }
            }
        }

        bounds = data.getSlotBounds(null, this.data.layout, DataReader.width / 2, DataReader.height / 2, layoutFrame, 1);
        x = bounds[0];
        y = bounds[1];
        this.drawText(graphics, DataReader.width - x - 5, y + 5, 3);
        PlatformRequestLauncher.flags = 0;
    }

    private void drawValue(Graphics graphics, int x, int y, String text) {
        PlatformRequestLauncher.renderer.drawString(graphics, x, y, text, false, null, 14, 5);
    }

    final void onIndexChanged(int keyCode) {
        switch(keyCode) {
            case -7:
                if (sortMode == 1) {
                    this.scrollOffset3 = 0;
                    this.scrollTimer = 0;
                    sortMode = 0;
                    selectedIndex = 0;
                    data.refresh();
                    break;
                }

                this.scrollOffset3 = 0;
                this.scrollTimer = 0;
                PlatformRequestLauncher.closing = false;
                resetSelection();
                return;
            case -6:
            case -5:
            case 53:
                if (sortMode == 0) {
                    this.scrollOffset3 = 0;
                    this.scrollTimer = 0;
                    sortMode = 1;
                } else if (PlatformRequestLauncher.profile.freePoints > 0) {
                    switch(selectedIndex) {
                        case 0:
                            ++PlatformRequestLauncher.profile.stats[7];
                            ++PlatformRequestLauncher.profile.allocated[0];
                            --PlatformRequestLauncher.profile.freePoints;
                            break;
                        case 1:
                            ++PlatformRequestLauncher.profile.stats[8];
                            ++PlatformRequestLauncher.profile.allocated[1];
                            --PlatformRequestLauncher.profile.freePoints;
                            break;
                        case 2:
                            ++PlatformRequestLauncher.profile.stats[9];
                            ++PlatformRequestLauncher.profile.allocated[2];
                            --PlatformRequestLauncher.profile.freePoints;
                            PlatformRequestLauncher.profile.hp[1] += 5;
                            break;
                        case 3:
                            ++PlatformRequestLauncher.profile.stats[24];
                            ++PlatformRequestLauncher.profile.allocated[3];
                            --PlatformRequestLauncher.profile.freePoints;
                            PlatformRequestLauncher.profile.stats[6] += 5;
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
                    selectedIndex = (byte)DataReader.cycle(selectedIndex, 4, keyCode, 2);
                }

                data.refresh();
                break;
            case 48:
                if (sortMode != 0) {
                    if (DialogView.getInstance(super.PlatformRequestLauncher).showYesNo("\u662f\u5426\u82b1\u8d3910000\u91d1\u91cd\u7f6e\u5c5e\u6027\u70b9\u6570\uff1f", 0)) {
                        if (PlatformRequestLauncher.profile.gold >= 10000) {
                            PlatformRequestLauncher.profile.gold -= 10000;
                            int refunded = 0;

                            for(int stat = 0; stat < PlatformRequestLauncher.profile.allocated.length; ++stat) {
                                switch(stat) {
                                    case 0:
                                        PlatformRequestLauncher.profile.stats[7] -= PlatformRequestLauncher.profile.allocated[stat];
                                        break;
                                    case 1:
                                        PlatformRequestLauncher.profile.stats[8] -= PlatformRequestLauncher.profile.allocated[stat];
                                        break;
                                    case 2:
                                        PlatformRequestLauncher.profile.stats[9] -= PlatformRequestLauncher.profile.allocated[stat];
                                        PlatformRequestLauncher.profile.hp[1] -= 5 * PlatformRequestLauncher.profile.allocated[stat];
                                        break;
                                    case 3:
                                        PlatformRequestLauncher.profile.stats[24] -= PlatformRequestLauncher.profile.allocated[stat];
                                        PlatformRequestLauncher.profile.stats[6] -= 5 * PlatformRequestLauncher.profile.allocated[stat];
                                }

                                refunded += PlatformRequestLauncher.profile.allocated[stat];
                            }

                            PlatformRequestLauncher.profile.freePoints += refunded;

                            for(int stat = 0; stat < PlatformRequestLauncher.profile.allocated.length; ++stat) {
                                PlatformRequestLauncher.profile.allocated[stat] = 0;
                            }

                            DialogView.getInstance(super.PlatformRequestLauncher).showDialog("\u5c5e\u6027\u70b9\u5df2\u5168\u90e8\u5f52\u8fd8\uff0c\u8bf7\u91cd\u65b0\u5206\u914d\u5c5e\u6027", null, 2);
                        } else {
                            DialogView.getInstance(super.PlatformRequestLauncher).showDialog("\u91d1\u94b1\u4e0d\u8db3", null, 2);
                        }
                    }
                }

                data.refresh();
        }

        layoutFrame = 0;
        PlatformRequestLauncher.flags |= 1;
    }
}

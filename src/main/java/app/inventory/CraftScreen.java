/*
 * Draws and drives an equipment and bag screen: a strip of seven equipment slots, a stats panel
 * with preview deltas, a paged item grid, an auto-scrolling description box and up to seven modal
 * sub-panels. paint reads the shared player state in AppContext and this screen's cursor fields.
 * onIndexChanged changes those fields on each key, moving between browsing (sortMode), focus
 * (listMode) and sub-panel (panelMode) states, and ends by raising a dirty bit that paint clears.
 * Equip, use, discard, gem inlay, enchant and refine write player arrays or bag rows, consume an
 * item through removeItem and reload the bag with buildList. Material lists are rebuilt from
 * stackCounts whenever a material panel opens, and each of their rows keeps the stackCounts index
 * used later to consume the chosen stack.
 */
package app.inventory;

import javax.microedition.lcdui.Graphics;

/**
 * Equipment and inventory screen.
 *
 * <p>Shows the equipment slots, the stats panel, the item grid and the item
 * description box, and offers item actions (equip, use, refine, gem inlay,
 * enchant, details, discard) through a set of sub-panels selected by
 * {@code panelMode}.</p>
 */
public final class CraftScreen extends InventoryView {

    /** Scroll offset in pixels of the description box. */
    private short scrollY = 0;

    /** Tick counter driving the description box scrolling. */
    private short scrollTick = 0;

    /** First visible row of the detail panel and of the material lists. */
    private int listTop;

    /** Wrapped description lines. */
    private String[] descLines = {""};

    /** Percent chance to succeed for each refine level, indexed by the current level (0..8). */
    private byte[] refineChances = {100, 100, 100, 30, 30, 15, 5, 3, 1};

    /**
     * Shared player, text and dialog state; the constructor also hands it to InventoryView, and
     * every stat this screen draws or changes lives in context.player.
     */
    private AppContext context;

    /**
     * Cached reference to context.game, used for layout, sprites, text tables and wrapping; paint
     * also reaches the same object through context.game, so both spellings act on one instance.
     */
    private TextUtil game;

    /** The cursor on the bag grid. */
    private short selectedIndex;

    /** The equipment slot or bag filter (0..6), the focus (0 strip, 1 grid), the sub-panel and the socket. */
    private short tab;
    /**
     * 0 while the equipment strip has focus and tab picks the slot, 1 while the bag grid has focus
     * and selectedIndex picks the row; name, description, socket and refine lookups all switch
     * their data source on this value.
     */
    private byte listMode;
    /**
     * 0 none, 1 action menu, 2 scrolling detail text, 3 socket list, 4 enchant slot, 5 gem
     * materials, 6 enchant materials, 7 refine materials; the back key returns 5 to 3 and 6 to 4,
     * and every other panel to 0.
     */
    private byte panelMode;
    /**
     * Socket under the cursor in panel 3, as an offset from column 5 of the item row; setGem reads
     * it, so the confirm handler resets it to 0 only after setGem returns.
     */
    private byte detailIndex;

    /**
     * Constructs the screen bound to the provided {@link AppContext}.
     *
     * @param context shared controller/state
     */
    public CraftScreen(AppContext context) {
        // The superclass receives the context first; gridSize is read by both paint and the key
        // handler, so it must be filled before itemCount is derived from it.
        super(context);
        this.context = context;
        this.game = context.game;
        // gridSize holds columns, visible rows and cell pitch at indices 0, 1 and 2; paint uses
        // index 2 as the pixel distance between neighbouring cell origins and index 1 as the page
        // height in rows.
        this.gridSize[2] = 16;
        this.gridSize[1] = 3;
        this.gridSize[0] = 6;
        // Starts with one full page of empty cells, 6 × 3 = 18, the same value the back key
        // restores when it leaves browsing mode.
        itemCount = (short) (gridSize[0] * gridSize[1]);
    }

    /**
     * Renders the layout frame, equipment strip, stats panel, inventory grid,
     * item description box, and any active sub-panel.
     *
     * @param g target graphics
     */
    final void paint(Graphics g) {
        // Unqualified selectedIndex in this class is the bag cursor field declared here;
        // InventoryView.selectedIndex is the superclass static that every layout lookup below
        // receives and that the key handler sets to 1.
        paintPreview(g, InventoryView.selectedIndex, 0);
        int cursorX = -1;
        int cursorY = -1;
        short[] panelStart;
        // layoutSprite returns an x,y pair; entries 2 and 3 give the top-left and bottom-right
        // corners, and a width of screenWidth minus twice the left edge keeps the panel centred,
        // e.g. left 10 on a 240-pixel screen gives a 220-pixel panel.
        short panelLeft = (panelStart = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 2))[0];
        short panelTop = panelStart[1];
        short[] panelEnd = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 3);
        game.drawPanel(g, panelLeft, panelTop, TextUtil.screenWidth - (panelLeft << 1), panelEnd[1] - panelTop,
                16771517, 16, 16, 1, 5, 3);
        // Second framed panel, sized from layout entries 4 and 5 in the same centred way.
        panelLeft = (panelStart = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 4))[0];
        panelTop = panelStart[1];
        panelEnd = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 5);
        game.drawPanel(g, panelLeft, panelTop, TextUtil.screenWidth - (panelLeft << 1), panelEnd[1] - panelTop,
                16771517, 16, 16, 1, 5, 3);
        // Twelve icons at layout entries 20 to 31; most of those entries are reused below as the
        // positions of the individual stat icons and their numbers.
        for (int i = 0; i < 12; ++i) {
            short[] iconPos = game.layoutSprite(null, game.layoutTable,
                    TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, i + 20);
            game.drawSprite(g, game.iconSheet, iconPos[0], iconPos[1], 16, 12, null);
        }
        short[] frameStart;
        short frameLeft = (frameStart = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 6))[0];
        short[] frameEnd = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 7);
        // The player frame is centred between entries 6 and 7 and moved 4 pixels right: with left
        // 40 and right 100 it lands at 100 - 30 + 4 = 74, with its y 10 pixels above entry 7; the
        // animation frame advances at half the rate of animCounters[0].
        game.drawFrame(g, context.player.frames[0], frameEnd[0] - (frameEnd[0] - frameLeft) / 2 + 4,
                frameEnd[1] - 10, context.animCounters[0] / 2, -1, context.screenClip);
        // Only equipment rows (type column 3 below 8) produce a preview; computeStats fills the
        // delta fields that the stat lines below add to the shown values, and every handled key
        // zeros them again.
        if (listMode == 1 && itemRows != null && selectedIndex < itemRows.length && itemRows[selectedIndex][3] < 8) {
            computeStats(itemRows[selectedIndex]);
        }
        short[] statPos = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 22);
        game.drawSprite(g, game.iconSheet, statPos[0], statPos[1], 16, 2, null);
        // Current HP is clamped to its maximum as a side effect of drawing, so a lowered maximum,
        // for example after a gem is swapped out, takes effect on the next frame.
        if (context.player.hp[0] > context.player.hp[1]) {
            context.player.hp[0] = context.player.hp[1];
        }

        // Each stat has three forms: a positive delta uses style 17 and a trailing '@', a negative
        // one style 18 and '@', and no delta the plain style 14; the number shown is the maximum
        // plus the delta, e.g. a maximum of 120 with hpDelta -15 shows 105@.
        if (hpDelta > 0) {
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(context.player.hp[1] + hpDelta) + "@",
                    false, null, 17, 5);
        } else if (hpDelta < 0) {
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(context.player.hp[1] + hpDelta) + "@",
                    false, null, 18, 5);
        } else {
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(context.player.hp[1]), false,
                    null, 14, 5);
        }

        // Same clamp-and-draw pattern for MP, with attrs[4] as the current value and attrs[6] as
        // the maximum that the delta is added to.
        statPos = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 23);
        game.drawSprite(g, game.iconSheet, statPos[0], statPos[1], 16, 3, null);
        if (context.player.attrs[4] > context.player.attrs[6]) {
            context.player.attrs[4] = context.player.attrs[6];
        }

        if (mpDelta > 0) {
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(context.player.attrs[6] + mpDelta) + "@",
                    false, null, 17, 5);
        } else if (mpDelta < 0) {
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(context.player.attrs[6] + mpDelta)
                    + "@", false, null, 18, 5);
        } else {
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(context.player.attrs[6]), false,
                    null, 14, 5);
        }

        statPos = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 20);
        game.drawSprite(g, game.iconSheet, statPos[0], statPos[1], 16, 8, null);
        // Attack shown is attrs[21] plus twice attrs[7] plus the delta: 30 + 2 × 5 = 40 when no
        // preview is active.
        if (attackDelta > 0) {
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(context.player.attrs[21] + (context.player.attrs[7] << 1) + attackDelta)
                    + "@", false, null, 17, 5);
        } else if (attackDelta < 0) {
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(context.player.attrs[21]
                    + (context.player.attrs[7] << 1) + attackDelta) + "@", false, null, 18, 5);
        } else {
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(context.player.attrs[21] + (context.player.attrs[7] << 1)), false,
                    null, 14, 5);
        }

        statPos = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 21);
        game.drawSprite(g, game.iconSheet, statPos[0], statPos[1], 16, 9, null);
        // Defence is attrs[12] + attrs[8] + attrs[9] plus the delta, scaled up by 5 per cent per
        // level of skill 16 and truncated: a sum of 40 with skill level 2 shows 40 × 110 / 100 =
        // 44.
        if (defenseDelta > 0) {
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2,
                    String.valueOf((context.player.attrs[12] + context.player.attrs[8] + context.player.attrs[9] + defenseDelta)
                            * (100 + context.player.skills[16][1] * 5) / 100) + "@", false, null, 17, 5);
        } else if (defenseDelta < 0) {
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2,
                    String.valueOf((context.player.attrs[12] + context.player.attrs[8] + context.player.attrs[9] + defenseDelta)
                            * (100 + context.player.skills[16][1] * 5) / 100) + "@", false, null, 18, 5);
        } else {
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2,
                    String.valueOf((context.player.attrs[12] + context.player.attrs[8] + context.player.attrs[9])
                            * (100 + context.player.skills[16][1] * 5) / 100), false, null, 14, 5);
        }

        statPos = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 26);
        game.drawSprite(g, game.iconSheet, statPos[0], statPos[1], 16, 11, null);
        // The weapon enchant id in equipped[0][4] picks the stat by id % 5 and the tier by id / 5;
        // remainder 4 feeds this stat, e.g. id 9 gives (1 + 1) × 5 = 10 and id 4 gives 5, while id
        // 0 adds nothing.
        int enchantBonus = 0;
        if (context.player.equipped[0][4] % 5 == 4 && context.player.equipped[0][4] > 0) {
            enchantBonus = (context.player.equipped[0][4] / 5 + 1) * 5;
        }

        short value;
        // For a previewed percentage the first draw lays down one, two or three '$' plus '%'
        // chosen by the digit count of value (57 gives two), then the value followed by '$@' is
        // drawn at the same origin in the delta style.
        if (timer1Delta > 0) {
            // This stat sums timers[1], attrs[8] / 28, the delta, the enchant bonus and skill 7's
            // level; attrs[8] of 56 adds 2. The sum is narrowed to short before its digit count is
            // tested.
            if ((value = (short) (context.player.timers[1] + context.player.attrs[8] / 28 + timer1Delta + enchantBonus + context.player.skills[7][1])) / 100 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$$%", false, null, 14, 5);
            } else if (value / 10 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$%", false, null, 14, 5);
            } else {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$%", false, null, 14, 5);
            }

            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(value) + "$@", false, null, 17, 5);
        } else if (timer1Delta < 0) {
            if ((value = (short) (context.player.timers[1] + context.player.attrs[8] / 28 + timer1Delta + enchantBonus + context.player.skills[7][1])) / 100 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$$%", false, null, 14, 5);
            } else if (value / 10 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$%", false, null, 14, 5);
            } else {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$%", false, null, 14, 5);
            }

            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(value) + "$@", false, null, 18, 5);
        } else {
            // Without a preview the same sum is printed once with a '%' suffix and no '$' padding.
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(context.player.timers[1] + enchantBonus + context.player.attrs[8] / 28
                    + context.player.skills[7][1]) + "%", false, null, 14, 5);
        }

        statPos = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 25);
        game.drawSprite(g, game.iconSheet, statPos[0], statPos[1], 16, 16, null);
        // This percentage is 85 plus the level of skill 24; it has no preview or enchant term.
        context.game.drawText(g, statPos[0] + 25, statPos[1] + 2,
                String.valueOf(85 + context.player.skills[24][1]) + "%", false, null, 14, 5);
        statPos = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 24);
        game.drawSprite(g, game.iconSheet, statPos[0], statPos[1], 16, 10, null);
        // Remainder 3 of the enchant id feeds the next stat.
        enchantBonus = 0;
        if (context.player.equipped[0][4] % 5 == 3 && context.player.equipped[0][4] > 0) {
            enchantBonus = (context.player.equipped[0][4] / 5 + 1) * 5;
        }

        // Sum of critBonus, attrs[8] / 28, (attrs[24] plus ten per level of skill 26 while
        // bonusTimer is above 0) / 14, timers[0], the enchant bonus, the delta and skill 6's
        // level; attrs[24] of 20 with bonusTimer running and skill 26 at level 1 contributes (20 +
        // 10) / 14 = 2.
        if (timer0Delta > 0) {
            if (
                    (value = (short) (context.player.critBonus + context.player.attrs[8] / 28
                            + (context.player.attrs[24] + (context.player.bonusTimer > 0 ? context.player.skills[26][1] * 10 : 0))
                            / 14 + context.player.timers[0] + enchantBonus + timer0Delta + context.player.skills[6][1])) / 100 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$$%", false, null, 14, 5);
            } else if (value / 10 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$%", false, null, 14, 5);
            } else {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$%", false, null, 14, 5);
            }

            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(value) + "$@", false, null, 17, 5);
        } else if (timer0Delta < 0) {
            if (
                    (value = (short) (context.player.critBonus + context.player.attrs[8] / 28
                            + (context.player.attrs[24] + (context.player.bonusTimer > 0 ? context.player.skills[26][1] * 10 : 0))
                            / 14 + context.player.timers[0] + enchantBonus + timer0Delta + context.player.skills[6][1])) / 100 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$$%", false, null, 14, 5);
            } else if (value / 10 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$%", false, null, 14, 5);
            } else {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$%", false, null, 14, 5);
            }

            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(value) + "$@", false, null, 18, 5);
        } else {
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(context.player.critBonus + context.player.attrs[8] / 28
                    + (context.player.attrs[24] + (context.player.bonusTimer > 0 ? context.player.skills[26][1] * 10 : 0)) / 14
                    + context.player.timers[0] + enchantBonus + context.player.skills[6][1]) + "%", false, null, 14, 5);
        }

        statPos = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 28);
        game.drawSprite(g, game.iconSheet, statPos[0], statPos[1], 16, 15, null);
        enchantBonus = 0;
        // Remainder 1 of the enchant id feeds the timers[4] stat, which also adds three per level
        // of skill 24: level 2 adds 6.
        if (context.player.equipped[0][4] % 5 == 1 && context.player.equipped[0][4] > 0) {
            enchantBonus = (context.player.equipped[0][4] / 5 + 1) * 5;
        }

        if (timer4Delta > 0) {
            if ((value = (short) (context.player.timers[4] + timer4Delta + enchantBonus + 3 * context.player.skills[24][1])) / 100 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$$%", false, null, 14, 5);
            } else if (value / 10 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$%", false, null, 14, 5);
            } else {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$%", false, null, 14, 5);
            }

            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(value) + "$@", false, null, 17, 5);
        } else if (timer4Delta < 0) {
            if ((value = (short) (context.player.timers[4] + timer4Delta + enchantBonus + 3 * context.player.skills[24][1])) / 100 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$$%", false, null, 14, 5);
            } else if (value / 10 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$%", false, null, 14, 5);
            } else {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$%", false, null, 14, 5);
            }

            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(value) + "$@", false, null, 18, 5);
        } else {
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(context.player.timers[4]
                    + enchantBonus + 3 * context.player.skills[24][1]) + "%", false, null, 14, 5);
        }

        statPos = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 29);
        game.drawSprite(g, game.iconSheet, statPos[0], statPos[1], 16, 17, null);
        // The timers[2] stat has no enchant term; only the delta and the level of skill 17 are
        // added.
        if (timer2Delta > 0) {
            if ((value = (short) (context.player.timers[2] + timer2Delta + context.player.skills[17][1])) / 100 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$$%", false, null, 14, 5);
            } else if (value / 10 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$%", false, null, 14, 5);
            } else {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$%", false, null, 14, 5);
            }

            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(value) + "$@", false, null, 17, 5);
        } else if (timer2Delta < 0) {
            if ((value = (short) (context.player.timers[2] + timer2Delta + context.player.skills[17][1])) / 100 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$$%", false, null, 14, 5);
            } else if (value / 10 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$%", false, null, 14, 5);
            } else {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$%", false, null, 14, 5);
            }

            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(value) + "$@", false, null, 18, 5);
        } else {
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2,
                    String.valueOf(context.player.timers[2] + context.player.skills[17][1]) + "%", false, null, 14, 5);
        }

        statPos = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 30);
        game.drawSprite(g, game.iconSheet, statPos[0], statPos[1], 16, 18, null);
        enchantBonus = 0;
        // Remainder 2 of the enchant id feeds the timers[3] stat, which also adds the level of
        // skill 25.
        if (context.player.equipped[0][4] % 5 == 2 && context.player.equipped[0][4] > 0) {
            enchantBonus = (context.player.equipped[0][4] / 5 + 1) * 5;
        }

        if (timer3Delta > 0) {
            if ((value = (short) (context.player.timers[3] + timer3Delta + enchantBonus + context.player.skills[25][1])) / 100 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$$%", false, null, 14, 5);
            } else if (value / 10 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$%", false, null, 14, 5);
            } else {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$%", false, null, 14, 5);
            }

            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(value) + "$@", false, null, 17, 5);
        } else if (timer3Delta < 0) {
            if ((value = (short) (context.player.timers[3] + timer3Delta + enchantBonus + context.player.skills[25][1])) / 100 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$$%", false, null, 14, 5);
            } else if (value / 10 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$%", false, null, 14, 5);
            } else {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$%", false, null, 14, 5);
            }

            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(value) + "$@", false, null, 18, 5);
        } else {
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2,
                    String.valueOf(context.player.timers[3] + enchantBonus + context.player.skills[25][1]) + "%", false, null, 14, 5);
        }

        statPos = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 27);
        game.drawSprite(g, game.iconSheet, statPos[0], statPos[1], 16, 24, null);
        enchantBonus = 0;
        // Remainder 0 uses id / 5 without the +1, so ids 5 and 10 fall into the same tiers as 1 to
        // 4 and 6 to 9: id 5 gives 5 and id 10 gives 10.
        if (context.player.equipped[0][4] % 5 == 0 && context.player.equipped[0][4] > 0) {
            enchantBonus = (context.player.equipped[0][4] / 5) * 5;
        }

        // The timers[5] stat also gains five per level of skill 26, but only while bonusTimer is
        // above 0.
        if (timer5Delta > 0) {
            if ((value = (short) (context.player.timers[5] + timer5Delta + enchantBonus
                    + (context.player.bonusTimer > 0 ? context.player.skills[26][1] * 5 : 0))) / 100 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$$%", false, null, 14, 5);
            } else if (value / 10 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$%", false, null, 14, 5);
            } else {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$%", false, null, 14, 5);
            }

            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(value) + "$@", false, null, 17, 5);
        } else if (timer5Delta < 0) {
            if ((value = (short) (context.player.timers[5] + timer5Delta + enchantBonus
                    + (context.player.bonusTimer > 0 ? context.player.skills[26][1] * 5 : 0))) / 100 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$$%", false, null, 14, 5);
            } else if (value / 10 > 0) {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$$%", false, null, 14, 5);
            } else {
                context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, "$%", false, null, 14, 5);
            }

            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(value) + "$@", false, null, 18, 5);
        } else {
            context.game.drawText(g, statPos[0] + 25, statPos[1] + 2, String.valueOf(context.player.timers[5]
                    + enchantBonus + (context.player.bonusTimer > 0 ? context.player.skills[26][1] * 5 : 0)) + "%", false, null, 14, 5);
        }

        // Seven equipment slots sit at layout entries 8 to 14; the position of slot tab is saved
        // for the strip cursor, and slots 0 and 6 get an extra side icon each.
        for (int i = 0; i < 7; ++i) {
            short[] slot = game.layoutSprite(null, game.layoutTable, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, i + 8);
            game.drawSprite(g, game.cursorSheet, slot[0], slot[1], 4, 4, null);
            if (i == 0) {
                game.drawSprite(g, game.iconSheet, slot[0] - 22, slot[1] - 7, 5, 3, null);
            }

            if (i == 6) {
                game.drawSprite(g, game.iconSheet, slot[0] + 8, slot[1] - 7, 5, 4, null);
            }

            if (i == tab) {
                cursorX = slot[0];
                cursorY = slot[1];
            }

            // A filled slot uses icon frame i + 1, except a weapon whose type column 3 is 1, which
            // uses frame 0; slot 6 ignores its contents and always shows frame 7.
            if (context.player.attrs[i + 15] > 0 && i != 6) {
                if (i == 0 && context.player.equipped[0][3] == 1) {
                    game.drawSprite(g, game.iconSheet, slot[0] - 7, slot[1] - 7, 9, i, null);
                } else {
                    game.drawSprite(g, game.iconSheet, slot[0] - 7, slot[1] - 7, 9, i + 1, null);
                }
            }

            if (i == 6) {
                game.drawSprite(g, game.iconSheet, slot[0] - 7, slot[1] - 7, 9, 7, null);
            }
        }

        // The strip cursor is drawn only in browsing mode with strip focus; animCounters[0] / 4 %
        // 2 switches between frames 11 and 12 every four ticks.
        if (cursorX != -1 && cursorY != -1 && listMode == 0 && sortMode == 1) {
            int frame = context.animCounters[0] / 4 % 2;
            game.drawSprite(g, game.cursorSheet, cursorX, cursorY, frame + 11, -1, null);
        }

        short[] coin = game.layoutSprite(null, game.layoutTable, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 15);
        game.drawSprite(g, game.iconSheet, coin[0], coin[1], 21, 0, null);
        // Gold is printed beside the coin icon placed at layout entry 15.
        context.game.drawText(g, coin[0] + 18, coin[1] + 5, new StringBuffer(String.valueOf(context.player.gold)).toString(), false,
                null, 14, 4);

        short[] gridStart;
        short gridLeft = (gridStart = game.layoutSprite(null, game.layoutTable, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 18))[0];
        short gridTop = gridStart[1];
        short[] gridEnd = game.layoutSprite(null,
                game.layoutTable, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 19);
        // gridSize gives columns, visible rows and pitch; offsetX centres the cells in the area
        // between entries 18 and 19, e.g. width 110 with pitch 16 and 6 columns gives (110 - 80 -
        // 16) / 2 - 2 = 5.
        byte cellSize = gridSize[2];
        byte columns = gridSize[0];
        int offsetX = (gridEnd[0] - gridLeft - cellSize * (columns - 1) - 16) / 2 - 2;
        int offsetY = (gridEnd[1] - gridTop - cellSize * (gridSize[1] - 1) - 16) / 2;
        // Row count is a ceiling division: 20 cells give 3 + (2 + 5) / 6 = 4 rows, while 18 cells
        // give 3 + 5 / 6 = 3.
        int rowCount = itemCount / columns + (itemCount % columns + (columns - 1)) / columns;
        int visibleRows = rowCount;
        if (rowCount > gridSize[1]) {
            visibleRows = gridSize[1];
        }

        // pageStart rounds the cursor down to a whole page: with 18 cells per page, cursor 20
        // starts the page at cell 18 and cells 18 to 35 are drawn.
        int pageStart = selectedIndex / (visibleRows * columns) * (visibleRows * columns);
        int cellY = gridTop + offsetY;
        int index = 0;

        for (int row = 0; row < visibleRows; ++row) {
            for (int col = 0; col < columns; ++col) {
                index = row * columns + col + pageStart;
                int cellX = gridLeft + col * cellSize + offsetX;
                // Cells at or past itemCount are not drawn; the check after the inner loop also
                // stops the rows once a partial row has ended.
                if (index >= itemCount) {
                    break;
                }

                game.drawSprite(g, game.cursorSheet, cellX + 8, cellY + 8, 4, 4, null);
                // Cells past itemRows.length are padding and show only their frame. The icon frame
                // is type - 1, and counts of two or more digits start 5 pixels further left than
                // single digits.
                if (itemRows != null && index < itemRows.length) {
                    game.drawSprite(g, game.iconSheet, cellX + 1, cellY + 1, 9, itemRows[index][3] - 1, null);
                    if (itemRows[index][2] > 9) {
                        context.game.drawText(g, cellX + 6, cellY + 7,
                                new StringBuffer().append(itemRows[index][2]).toString(), false, null, 6, 5);
                    } else {
                        context.game.drawText(g, cellX + 11, cellY + 7,
                                new StringBuffer().append(itemRows[index][2]).toString(), false, null, 6, 5);
                    }
                }

                // The grid cursor is remembered here and drawn after the whole page so it lies on
                // top of the icons.
                if (index == selectedIndex) {
                    cursorX = cellX + 8;
                    cursorY = cellY + 8;
                }
            }

            if (index >= itemCount) {
                break;
            }

            cellY += cellSize;
        }

        // Grid cursor with the same blink as the strip cursor, drawn only while the grid has focus
        // in browsing mode.
        if (cursorX != -1 && cursorY != -1 && listMode == 1 && sortMode == 1) {
            int frame = context.animCounters[0] / 4 % 2;
            game.drawSprite(g, game.cursorSheet, cursorX, cursorY, frame + 11, -1, null);
        }

        short total;
        // A scrollbar appears only past one page; the thumb offset is 0 on the first page, 11 on
        // the last and 11 / (pages - 1) × page in between, in integer arithmetic: with 3 pages,
        // page 1 gives 5.
        if ((total = itemCount) > gridSize[0] * gridSize[1]) {
            int pages = total / (gridSize[0] * gridSize[1]);
            int barOffset;
            if (pageStart / (visibleRows * columns) == 0) {
                barOffset = 0;
            } else if (pageStart / (visibleRows * columns) == pages - 1) {
                barOffset = 11;
            } else {
                barOffset = 11 / (pages - 1) * (pageStart / (visibleRows * columns));
            }

            game.drawSprite(g, game.cursorSheet, gridEnd[0] - 9, gridEnd[1] - 33, 4, 2, null);
            game.drawSprite(g, game.cursorSheet, gridEnd[0] - 9, gridEnd[1] - 4, 4, 3, null);
            game.drawSprite(g, game.layoutTable, gridEnd[0] - 8, gridEnd[1] - 28, 11, 0, null);
            game.drawSprite(g, game.layoutTable, gridEnd[0] - 7, gridEnd[1] - 28 + barOffset, 11, 1, null);
        }

        short[] descStart;
        // Description box between entries 16 and 17; the name comes from the grid row under the
        // cursor in listMode 1 and from strip slot tab otherwise.
        short descLeft = (descStart = game.layoutSprite(null, game.layoutTable,
                TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 16))[0];
        short descTop = descStart[1];
        short[] wrap = game.layoutSprite(null, game.layoutTable, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 17);
        String name = this.getItemName(listMode == 1 ? selectedIndex : tab);
        // rk is column 15 of the item's text row and picks the name colour; strip slot 6, empty
        // slots and bag rows of type 13 or more skip the lookup and keep 0, and bag rows of type 8
        // or more are offset by slotBaseB.
        int rk = 0;
        if (listMode == 0) {
            if (context.player.attrs[15 + tab] > 0 && tab != 6) {
                rk = TextUtil.lookupText(game.textTable, context.player.attrs[15 + tab] - 1, 15, 0, (String[]) null, false);
            }
        } else if (listMode == 1 && itemRows != null && selectedIndex < itemRows.length && itemRows[selectedIndex][3] < 13) {
            rk = TextUtil.lookupText(game.textTable,
                    itemRows[selectedIndex][3] < 8 ? itemRows[selectedIndex][0] : itemRows[selectedIndex][0] + context.player.slotBaseB,
                    15, 0, (String[]) null, false);
        }

        // Values 0 and 1 both give colour 0; any other value outside 2 to 6 leaves whatever colour
        // the Graphics already had.
        switch (rk) {
            case 0:
            case 1:
                g.setColor(0);
                break;
            case 2:
                g.setColor(444697);
                break;
            case 3:
                g.setColor(5679871);
                break;
            case 4:
                g.setColor(12648664);
                break;
            case 5:
                g.setColor(16339479);
                break;
            case 6:
                g.setColor(16711680);
                break;
            default:
                break;
        }

        // The name is drawn only in browsing mode, and the description only when the focused slot
        // or row holds an item.
        if (sortMode == 1) {
            g.drawString(name, TextUtil.screenWidth / 2, descTop, 17);
            if (listMode == 0 && context.player.attrs[15 + tab] > 0 && tab != 6
                    || listMode == 1 && itemRows != null && selectedIndex < itemRows.length) {
                String str = "";
                String[] descBuf;
                // Strip slot 0 and bag types 1 and 2 get an enchant line: the name is column 13 of
                // row enchant + slotBaseA - 1, or the fixed placeholder when the enchant is 0.
                if (listMode == 0 && tab == 0 || listMode == 1 && (itemRows[selectedIndex][3] == 1 || itemRows[selectedIndex][3] == 2)) {
                    descBuf = new String[]{""};
                    if ((listMode == 0 ? context.player.equipped[0][4] : itemRows[selectedIndex][4]) > 0) {
                        TextUtil.lookupText(game.textTable,
                                (listMode == 0 ? context.player.equipped[0][4] : itemRows[selectedIndex][4]) + context.player.slotBaseA - 1, 13, 0,
                                descBuf, false);
                    } else {
                        descBuf[0] = "无";
                    }

                    str = str + "\n附魔：" + descBuf[0];
                }

                // One line per socket counted by getSlotCount; a bag row's sockets are listed only
                // for types below 8, and a filled socket looks up column 13 of row gem + slotBaseC
                // - 1.
                byte slotCount;
                if ((slotCount = getSlotCount(listMode == 1 ? itemRows[selectedIndex][0] : context.player.attrs[15 + tab] - 1)) > 0 && listMode == 0
                        || slotCount > 0 && listMode == 1 && itemRows[selectedIndex][3] < 8) {
                    for (int i = 0; i < slotCount; ++i) {
                        descBuf = new String[]{""};
                        if ((listMode == 0 ? context.player.equipped[tab][i + 5] : itemRows[selectedIndex][i + 5]) > 0) {
                            TextUtil.lookupText(game.textTable,
                                    (listMode == 0 ? context.player.equipped[tab][i + 5] : itemRows[selectedIndex][i + 5]) + context.player.slotBaseC - 1, 13, 0,
                                    descBuf, false);
                        } else {
                            descBuf[0] = "无";
                        }

                        str = str + "\n孔" + (i + 1) + "：" + descBuf[0];
                    }
                }

                // A refine line appears when column 8 is above 0: the bonus is column 15 times
                // refineFactor(level), tripled for weapons (strip slot 0 or bag type below 3), so
                // a product of 8 shows 24 attack on a weapon and 8 defence on armour.
                if (listMode == 0 && context.player.equipped[tab][8] > 0 || listMode == 1 && itemRows[selectedIndex][8] > 0) {
                    str = str + "\n精炼:+";
                    int refineBonus;
                    if (listMode == 0) {
                        refineBonus = TextUtil.lookupText(game.textTable, context.player.attrs[15 + tab] - 1, 15, 0, (String[]) null, false)
                                * AppContext.refineFactor(context.player.equipped[tab][8]);
                        str = str + (tab == 0 ? refineBonus * 3 : refineBonus);
                        str = str + (tab == 0 ? "攻击" : "防御");
                    } else {
                        refineBonus = TextUtil.lookupText(game.textTable, itemRows[selectedIndex][0], 15, 0, null, false)
                                * AppContext.refineFactor(itemRows[selectedIndex][8]);
                        str = str + (itemRows[selectedIndex][3] < 3 ? refineBonus * 3 : refineBonus);
                        str = str + (itemRows[selectedIndex][3] < 3 ? "攻击" : "防御");
                    }
                }

                // The text is rewrapped to the box width on every frame; descLines is shared with
                // panel 2, which overwrites it with its own wrapping.
                descLines = game.wrapText(getItemDesc(listMode == 1 ? selectedIndex : tab) + str, wrap[0] - descLeft, false, 0, true);
                // The clip confines text to the lower half of the box; drawing starts at the box's
                // vertical midpoint minus scrollY, so lines scrolled upward vanish at the clip
                // edge.
                g.setClip(TextUtil.screenWidth / 2 - (wrap[0] - descLeft) / 2, descTop + (wrap[1] - descTop) / 2 - 7, wrap[0] - descLeft,
                        (wrap[1] - descTop) / 2 - 2 + 8);
                // maxLines is a pixel height used only as an upper bound; in practice the loop
                // ends at descLines.length.
                int maxLines = wrap[1] - descTop;
                int lineY = ((wrap[1] - descTop) / 2 - game.lineHeight) / 2 + 2 - 6;

                for (int i = 0; i < maxLines; ++i) {
                    if (i >= descLines.length) {
                        break;
                    }

                    TextUtil.drawText(descLines[i], TextUtil.screenWidth / 2 - (wrap[0] - descLeft) / 2 + 1,
                            (wrap[1] + descTop) / 2 + lineY - this.scrollY, g, 5912108, 13669736, 20);
                    lineY += game.lineHeight;
                }

                // pause on each line, then scroll by one line height, and restart from the top at the end
                if (descLines.length > 1 && panelMode == 0) {
                    // With lineHeight 10, ticks 5 and 10 pause, ticks 15 and 20 each move scrollY
                    // by 5, and tick 25 resets the counter, so each cycle moves 10 pixels; the
                    // test on panelMode freezes scrolling while any sub-panel is open.
                    this.scrollTick += 5;
                    if (this.scrollTick > game.lineHeight) {
                        if (this.scrollTick <= game.lineHeight << 1) {
                            this.scrollY += 5;
                        } else {
                            this.scrollTick = 0;
                        }
                    }

                    // Once scrollY passes (lines - 1) × lineHeight both counters restart, e.g. 4
                    // lines of 10 pixels wrap back to the top after scrollY exceeds 30.
                    if (this.scrollY > (descLines.length - 1) * game.lineHeight) {
                        this.scrollTick = 0;
                        this.scrollY = 0;
                    }
                }
            }
        }

        // The clip is reset before the sub-panels so they are not cut to the description box.
        g.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        if (panelMode == 1) {
            // The menu is 24 pixels per option plus one spare row: 3 options give 96. The list
            // geometry is also written to game's listX, listY, listEndY, listWidth and
            // listRowHeight on each frame.
            short h = (short) (24 * (options.length + 1));
            game.drawPanel(g, TextUtil.screenWidth / 2 - 36 - 5, TextUtil.screenHeight / 2 - h / 2, 82, h, 15196085, 12, 12, 1, 5, 1);
            drawButtons(g, TextUtil.screenWidth / 2 - 36, TextUtil.screenHeight / 2 + h / 2, 3);
            game.listX = TextUtil.screenWidth / 2 - 36;
            game.listY = TextUtil.screenHeight / 2 - h / 2 + 5;
            game.listEndY = TextUtil.screenHeight / 2 - h / 2 + 48 + 5;
            game.listWidth = 72;
            game.listRowHeight = 20;

            for (int i = 0; i < options.length; ++i) {
                // options holds action ids that index optionNames; the marker beside the row under
                // cursor bobs 1 to 3 pixels using animCounters[0] / 2 % 3 + 1.
                TextUtil.drawText(optionNames[options[i]], TextUtil.screenWidth / 2,
                        TextUtil.screenHeight / 2 - h / 2 + 5 + i * 24, g, 5912108, 13669736, 17);
                if (i == cursor) {
                    int bob = context.animCounters[0] / 2 % 3 + 1;
                    game.drawSprite(g, game.iconSheet, TextUtil.screenWidth / 2 + 6 + bob,
                            TextUtil.screenHeight / 2 - h / 2 + 5 + i * 24 + bob + 10, 5, 2, null);
                }
            }
        }

        // The detail panel rebuilds the same enchant, socket and refine text as the description
        // box, puts the name and a colon in front, wraps it to 142 pixels and draws it from row
        // listTop.
        if (panelMode == 2) {
            game.drawPanel(g, TextUtil.screenWidth / 2 - 76 - 5, TextUtil.screenHeight / 2 - 72, 162, 144, 15196085, 12, 12, 1, 5, 1);

            String str = "";
            String[] text;
            if (listMode == 0 && tab == 0 || listMode == 1 && (itemRows[selectedIndex][3] == 1 || itemRows[selectedIndex][3] == 2)) {
                text = new String[]{""};
                if ((listMode == 0 ? context.player.equipped[0][4] : itemRows[selectedIndex][4]) > 0) {
                    TextUtil.lookupText(game.textTable,
                            (listMode == 0 ? context.player.equipped[0][4] : itemRows[selectedIndex][4]) + context.player.slotBaseA - 1, 13, 0, text,
                            false);
                } else {
                    text[0] = "无";
                }

                str = str + "\n附魔：" + text[0];
            }

            byte slotCount;
            if ((slotCount = getSlotCount(listMode == 1 ? itemRows[selectedIndex][0] : context.player.attrs[15 + tab] - 1)) > 0 && listMode == 0
                    || slotCount > 0 && listMode == 1 && itemRows[selectedIndex][3] < 8) {
                for (int i = 0; i < slotCount; ++i) {
                    text = new String[]{""};
                    if ((listMode == 0 ? context.player.equipped[tab][i + 5] : itemRows[selectedIndex][i + 5]) > 0) {
                        TextUtil.lookupText(game.textTable,
                                (listMode == 0 ? context.player.equipped[tab][i + 5] : itemRows[selectedIndex][i + 5]) + context.player.slotBaseC - 1, 13, 0,
                                text, false);
                    } else {
                        text[0] = "无";
                    }

                    str = str + "\n孔" + (i + 1) + "：" + text[0];
                }
            }

            if (listMode == 0 && context.player.equipped[tab][8] > 0 || listMode == 1 && itemRows[selectedIndex][8] > 0) {
                str = str + "\n精炼:+";
                int refineBonus;
                if (listMode == 0) {
                    refineBonus = TextUtil.lookupText(game.textTable, context.player.attrs[15 + tab] - 1, 15, 0, (String[]) null, false)
                            * AppContext.refineFactor(context.player.equipped[tab][8]);
                    str = str + (tab == 0 ? refineBonus * 3 : refineBonus);
                    str = str + (tab == 0 ? "攻击" : "防御");
                } else {
                    refineBonus = TextUtil.lookupText(game.textTable, itemRows[selectedIndex][0], 15, 0, null, false)
                            * AppContext.refineFactor(itemRows[selectedIndex][8]);
                    str = str + (itemRows[selectedIndex][3] < 3 ? refineBonus * 3 : refineBonus);
                    str = str + (itemRows[selectedIndex][3] < 3 ? "攻击" : "防御");
                }
            }

            // Overwrites descLines, so the key handler's panel-2 scroll range is taken from the
            // text wrapped on the latest frame.
            descLines = game.wrapText(getItemName(listMode == 1 ? selectedIndex : tab) + "：\n" + getItemDesc(listMode == 1 ? selectedIndex : tab)
                    + str, 142, false, 0, true);
            DialogView.getInstance(context).drawItems(g, TextUtil.screenWidth / 2 - 76 + 5, TextUtil.screenHeight / 2 - 72 + 5,
                    162, 139, descLines, this.listTop, null, 5912108, 13669736, false);
            // 134 / lineHeight lines fit; the up arrow shows while listTop is above 0 and the down
            // arrow while lines remain below, e.g. 15 lines at height 13 fit 10, so the down arrow
            // shows until listTop reaches 5.
            int visibleLines = 134 / game.lineHeight;
            if (this.listTop > 0) {
                game.drawSprite(g, game.cursorSheet, TextUtil.screenWidth / 2 - 10, TextUtil.screenHeight / 2 + 72 - 15, 4, 2, null);
            }

            if (this.listTop + visibleLines < descLines.length) {
                game.drawSprite(g, game.cursorSheet, TextUtil.screenWidth / 2 + 2, TextUtil.screenHeight / 2 + 72 - 15,
                        4, 3, null);
            }

            drawButtons(g, TextUtil.screenWidth / 2 - 76, TextUtil.screenHeight / 2 + 72, 2);
        }

        // Socket panel: one row per socket, 24 pixels apart, each with the gem name from column 0
        // or the placeholder; when the socket at detailIndex is filled, its column-13 description
        // is drawn near the bottom.
        if (panelMode == 3) {
            byte slotCount = (byte) getSlotCount(listMode == 1 ? itemRows[selectedIndex][0] : context.player.attrs[15 + tab] - 1);
            game.drawPanel(g, TextUtil.screenWidth / 2 - 72 - 5, TextUtil.screenHeight / 2 - 60, 154, 120, 15196085, 12, 12, 1, 5, 1);
            game.drawSprite(g, game.cursorSheet, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 + 20, 16, -1, null);
            short slotX = (short) (TextUtil.screenWidth / 2 - 72 + 20);

            for (int i = 0; i < slotCount; ++i) {
                short slotY = (short) (TextUtil.screenHeight / 2 - 60 + 16 + i * 24);
                game.drawSprite(g, game.iconSheet, slotX, slotY, 8, 29, null);
                if ((listMode == 0 ? context.player.equipped[tab][i + 5] : itemRows[selectedIndex][i + 5]) > 0) {
                    game.drawSprite(g, game.iconSheet, slotX - 7, slotY - 7, 9, 9, null);
                    String[] text = {""};
                    TextUtil.lookupText(game.textTable,
                            (listMode == 0 ? context.player.equipped[tab][i + 5] : itemRows[selectedIndex][i + 5]) + context.player.slotBaseC - 1, 0, 0, text, false);
                    TextUtil.drawText(text[0], slotX + 20, slotY - 9, g, 5912108, 13669736, 20);
                } else {
                    TextUtil.drawText("无", slotX + 20, slotY - 9, g, 5912108, 13669736, 20);
                }

                if ((listMode == 0 ? context.player.equipped[tab][5 + detailIndex] : itemRows[selectedIndex][5 + detailIndex]) > 0) {
                    String[] text = {""};
                    TextUtil.lookupText(game.textTable,
                            (listMode == 0 ? context.player.equipped[tab][5 + detailIndex] : itemRows[selectedIndex][5 + detailIndex]) + context.player.slotBaseC - 1, 13, 0, text, false);
                    TextUtil.drawText(text[0], TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 + 60 - 35, g, 5912108, 13669736, 17);
                }

                if (i == detailIndex) {
                    int bob = context.animCounters[0] / 2 % 3 + 1;
                    game.drawSprite(g, game.iconSheet, slotX + bob, slotY + bob, 5, 2, null);
                }
            }

            drawButtons(g, TextUtil.screenWidth / 2 - 72, TextUtil.screenHeight / 2 + 60, 3);
        }

        // Enchant panel: in strip mode it always shows the weapon's enchant in equipped[0][4],
        // whatever tab is; the name comes from column 0 and the description from column 13 of row
        // enchant + slotBaseA - 1.
        if (panelMode == 4) {
            game.drawPanel(g, TextUtil.screenWidth / 2 - 72 - 5, TextUtil.screenHeight / 2 - 36, 154, 72, 15196085, 12, 12, 1, 5, 1);
            game.drawSprite(g, game.cursorSheet, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 16, -1, null);
            short slotX = (short) (TextUtil.screenWidth / 2 - 72 + 20);
            short slotY = (short) (TextUtil.screenHeight / 2 - 36 + 16);
            game.drawSprite(g, game.iconSheet, slotX, slotY, 8, 29, null);
            if ((listMode == 0 ? context.player.equipped[0][4] : itemRows[selectedIndex][4]) > 0) {
                game.drawSprite(g, game.iconSheet, slotX - 7, slotY - 7, 9, 10, null);
                String[] text = {""};
                TextUtil.lookupText(game.textTable,
                        (listMode == 0 ? context.player.equipped[0][4] : itemRows[selectedIndex][4]) + context.player.slotBaseA - 1, 0, 0, text, false);
                TextUtil.drawText(text[0], slotX + 20, slotY - 9, g, 5912108, 13669736, 20);
                TextUtil.lookupText(game.textTable,
                        (listMode == 0 ? context.player.equipped[0][4] : itemRows[selectedIndex][4]) + context.player.slotBaseA - 1, 13, 0, text, false);
                TextUtil.drawText(text[0], TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 + 36 - 30, g, 5912108, 13669736, 17);
            } else {
                TextUtil.drawText("无", slotX + 20, slotY - 9, g, 5912108, 13669736, 20);
            }

            int bob = context.animCounters[0] / 2 % 3 + 1;
            game.drawSprite(g, game.iconSheet, slotX + bob, slotY + bob, 5, 2, null);
            drawButtons(g, TextUtil.screenWidth / 2 - 72, TextUtil.screenHeight / 2 + 36, 3);
        }

        //宝石镶嵌
        if (panelMode == 5) {
            // Gem materials: at most four rows from listTop, each with the name (row id +
            // slotBaseB) and stack count; the row equal to cursor also gets its column-13
            // description and the marker. The key handler keeps listTop at cursor - 3 once cursor
            // passes 2, so i + listTop stays below typeTenCount.
            game.drawPanel(g, TextUtil.screenWidth / 2 - 72 - 5, TextUtil.screenHeight / 2 - 72, 154, 144, 15196085, 12, 12, 1, 5, 1);
            if (context.player.typeTenCount != 0) {
                game.drawSprite(g, game.cursorSheet, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 + 32, 16, -1, null);

                for (int i = 0; i < context.player.typeTenCount; ++i) {
                    if (i <= 3) {
                        short rowX = (short) (TextUtil.screenWidth / 2);
                        short rowY = (short) (TextUtil.screenHeight / 2 - 72 + 8 + i * 24);
                        String[] text = {""};
                        TextUtil.lookupText(game.textTable, context.player.typeTenItems[i + this.listTop][0] + context.player.slotBaseB, 0, 0, text, false);
                        TextUtil.drawText(text[0] + "   " + context.player.typeTenItems[i + this.listTop][1], rowX, rowY, g, 5912108,
                                13669736, 17);
                        if (i + this.listTop == cursor) {
                            String[] desc = {""};
                            TextUtil.lookupText(game.textTable, context.player.typeTenItems[i + this.listTop][0] + context.player.slotBaseB, 13, 0, desc, false);
                            TextUtil.drawText(desc[0], TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 + 72 - 35, g, 5912108, 13669736, 17);
                            int bob = context.animCounters[0] / 2 % 3 + 1;
                            game.drawSprite(g, game.iconSheet, TextUtil.screenWidth / 2 - 5 + bob, rowY + 10 + bob, 5, 2, null);
                        }
                    }
                }

                // Scroll arrows appear only with more than four materials: up while cursor is
                // above 0, down while another material follows the cursor.
                if (context.player.typeTenCount > 4) {
                    if (cursor > 0) {
                        game.drawSprite(g, game.cursorSheet, TextUtil.screenWidth / 2 - 10, TextUtil.screenHeight / 2 + 72 - 10,
                                4, 2, null);
                    }

                    if (1 + cursor < context.player.typeTenCount) {
                        game.drawSprite(g, game.cursorSheet, TextUtil.screenWidth / 2 + 2, TextUtil.screenHeight / 2 + 72 - 10,
                                4, 3, null);
                    }
                }

                drawButtons(g, TextUtil.screenWidth / 2 - 72, TextUtil.screenHeight / 2 + 72, 3);
            } else {
                // With no materials a fixed message is centred and the button bar is drawn with 2
                // instead of 3.
                TextUtil.drawText("没有材料", TextUtil.screenWidth / 2,
                        TextUtil.screenHeight / 2 - game.font.getHeight() / 2, g, 5912108, 13669736, 17);
                drawButtons(g, TextUtil.screenWidth / 2 - 72, TextUtil.screenHeight / 2 + 72, 2);
            }
        }

        //第四格
        if (panelMode == 6) {
            // Enchant materials use the same layout over typeElevenItems; unlike panel 5 this
            // panel also writes its list geometry to game.
            game.drawPanel(g, TextUtil.screenWidth / 2 - 72 - 5, TextUtil.screenHeight / 2 - 72, 154, 144, 15196085, 12, 12, 1, 5, 1);
            game.listX = TextUtil.screenWidth / 2 - 72;
            game.listY = TextUtil.screenHeight / 2 - 72 + 4;
            game.listWidth = 144;
            game.listRowHeight = game.lineHeight + 4;
            if (context.player.typeElevenCount != 0) {
                game.drawSprite(g, game.cursorSheet, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 + 32, 16, -1, null);

                for (int i = 0; i < context.player.typeElevenCount; ++i) {
                    if (i <= 3) {
                        short rowX = (short) (TextUtil.screenWidth / 2);
                        short rowY = (short) (TextUtil.screenHeight / 2 - 72 + 8 + i * 24);
                        String[] text = {""};
                        TextUtil.lookupText(game.textTable, context.player.typeElevenItems[i + this.listTop][0] + context.player.slotBaseB, 0, 0, text, false);
                        TextUtil.drawText(text[0] + "   " + context.player.typeElevenItems[i + this.listTop][1], rowX, rowY, g, 5912108, 13669736, 17);
                        if (i + this.listTop == cursor) {
                            String[] desc = {""};
                            TextUtil.lookupText(game.textTable, context.player.typeElevenItems[i + this.listTop][0] + context.player.slotBaseB,
                                    13, 0, desc, false);
                            TextUtil.drawText(desc[0], TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 + 72 - 35, g, 5912108, 13669736, 17);
                            int bob = context.animCounters[0] / 2 % 3 + 1;
                            game.drawSprite(g, game.iconSheet, TextUtil.screenWidth / 2 - 5 + bob, rowY + 10 + bob, 5, 2, null);
                        }
                    }
                }

                if (context.player.typeElevenCount > 4) {
                    if (cursor > 0) {
                        game.drawSprite(g, game.cursorSheet, TextUtil.screenWidth / 2 - 10, TextUtil.screenHeight / 2 + 72 - 10,
                                4, 2, null);
                    }

                    if (1 + cursor < context.player.typeElevenCount) {
                        game.drawSprite(g, game.cursorSheet, TextUtil.screenWidth / 2 + 2, TextUtil.screenHeight / 2 + 72 - 10,
                                4, 3, null);
                    }
                }

                drawButtons(g, TextUtil.screenWidth / 2 - 72, TextUtil.screenHeight / 2 + 72, 3);
            } else {
                TextUtil.drawText("没有材料", TextUtil.screenWidth / 2,
                        TextUtil.screenHeight / 2 - game.font.getHeight() / 2, g, 5912108, 13669736, 17);
                drawButtons(g, TextUtil.screenWidth / 2 - 72, TextUtil.screenHeight / 2 + 72, 2);
            }
        }

        //精炼
        if (panelMode == 7) {
            // Refine materials over typeTwelveItems, which countType12 fills when the refine
            // action is chosen; this panel uses a different fill colour and draws no scroll
            // arrows.
            game.drawPanel(g, TextUtil.screenWidth / 2 - 72 - 5, TextUtil.screenHeight / 2 - 72, 154, 144, 16771517, 12, 12, 1, 5, 1);
            game.listX = TextUtil.screenWidth / 2 - 72;
            game.listY = TextUtil.screenHeight / 2 - 72 + 4;
            game.listWidth = 144;
            game.listRowHeight = game.lineHeight + 4;
            if (context.player.typeTwelveCount != 0) {
                game.drawSprite(g, game.cursorSheet, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 + 32, 16, -1, null);

                for (int i = 0; i < context.player.typeTwelveCount; ++i) {
                    if (i <= 3) {
                        short rowX = (short) (TextUtil.screenWidth / 2);
                        short rowY = (short) (TextUtil.screenHeight / 2 - 72 + 8 + i * 24);
                        String[] text = {""};
                        TextUtil.lookupText(game.textTable, context.player.typeTwelveItems[i + this.listTop][0] + context.player.slotBaseB, 0, 0, text, false);
                        TextUtil.drawText(text[0] + "   " + context.player.typeTwelveItems[i + this.listTop][1], rowX, rowY, g, 5912108, 13669736, 17);
                        if (i + this.listTop == cursor) {
                            String[] desc = {""};
                            TextUtil.lookupText(game.textTable, context.player.typeTwelveItems[i + this.listTop][0] + context.player.slotBaseB,
                                    13, 0, desc, false);
                            TextUtil.drawText(desc[0], TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 + 72 - 35, g, 5912108, 13669736, 17);
                            int bob = context.animCounters[0] / 2 % 3 + 1;
                            game.drawSprite(g, game.iconSheet, TextUtil.screenWidth / 2 - 5 + bob, rowY + 10 + bob, 5, 2, null);
                        }
                    }
                }

                drawButtons(g, TextUtil.screenWidth / 2 - 72, TextUtil.screenHeight / 2 + 72, 3);
            } else {
                TextUtil.drawText("没有材料", TextUtil.screenWidth / 2,
                        TextUtil.screenHeight / 2 - game.font.getHeight() / 2, g, 5912108, 13669736, 17);
                drawButtons(g, TextUtil.screenWidth / 2 - 72, TextUtil.screenHeight / 2 + 72, 2);
            }
        }

        // The bottom button bar is drawn last, then dirtyFlags is cleared; onIndexChanged raises
        // its low bit after each handled key.
        short[] buttonPos = game.layoutSprite(null, game.layoutTable, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, InventoryView.selectedIndex, 1);
        drawButtons(g, TextUtil.screenWidth - buttonPos[0] - 5, buttonPos[1] + 5, 3);
        context.dirtyFlags = 0;
    }

    /**
     * Handles a key press: navigation, opening the action menu, confirming
     * actions and backing out of sub-panels. The stat preview deltas are reset
     * on every handled key.
     *
     * @param keyCode the key the user pressed
     */
    final void onIndexChanged(int keyCode) {
        // Cases that leave only the inner switch reach the game.refresh() at the end of the block;
        // cases that break done skip it, although confirm and navigation refresh before leaving.
        // Either way the superclass static selectedIndex becomes 1 and dirty bit 1 is raised,
        // except when back closes the screen and returns early.
        done:
        {
            switch (keyCode) {
                // Back key: all preview deltas are zeroed first so the stats panel falls back to
                // plain values.
                case -7:
                    timer5Delta = 0;
                    timer3Delta = 0;
                    timer2Delta = 0;
                    timer4Delta = 0;
                    timer1Delta = 0;
                    timer0Delta = 0;
                    defenseDelta = 0;
                    attackDelta = 0;
                    mpDelta = 0;
                    hpDelta = 0;
                    // Backing out of browsing with no panel open resets every cursor and the
                    // scroll, drops itemRows and restores one page of 18 empty cells.
                    if (sortMode == 1 && panelMode == 0) {
                        scrollY = 0;
                        scrollTick = 0;
                        sortMode = 0;
                        detailIndex = 0;
                        this.cursor = 0;
                        selectedIndex = 0;
                        tab = 0;
                        listMode = 0;
                        itemRows = null;
                        itemCount = (short) (gridSize[0] * gridSize[1]);
                        break;
                    }
                    // Otherwise the target depends on the panel; panelMode 0 is only reached here
                    // outside browsing, and then the whole menu closes and the method returns
                    // without raising the dirty bit.
                    switch (panelMode) {
                        case 0:
                            this.context.menuOpen = false;
                            selectedIndex = 0;
                            tab = 0;
                            resetSelection();
                            return;
                        case 1:
                            // clearFlags runs when the action menu closes so that buildActions
                            // starts from clean usedFlags next time.
                            this.cursor = 0;
                            clearFlags();
                            panelMode = 0;
                            break;
                        case 2:
                            panelMode = 0;
                            break;
                        case 3:
                            detailIndex = 0;
                            panelMode = 0;
                            break;
                        case 4:
                            panelMode = 0;
                            break;
                        // Material lists step back to the panel that opened them: gems to the
                        // socket list (3), enchant materials to the enchant slot (4).
                        case 5:
                            this.cursor = 0;
                            panelMode = 3;
                            break;
                        case 6:
                            this.cursor = 0;
                            panelMode = 4;
                            break;
                        case 7:
                            this.cursor = 0;
                            panelMode = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                // Confirm: the digit '5' (53) shares this branch with -6 and -5.
                case -6:
                case -5:
                case 53:
                    timer5Delta = 0;
                    timer3Delta = 0;
                    timer2Delta = 0;
                    timer4Delta = 0;
                    timer1Delta = 0;
                    timer0Delta = 0;
                    defenseDelta = 0;
                    attackDelta = 0;
                    mpDelta = 0;
                    hpDelta = 0;
                    // Outside browsing, confirm enters it and loads the bag filter for tab;
                    // paddedCount(0) then sets itemCount for the grid.
                    if (sortMode == 0) {
                        scrollY = 0;
                        scrollTick = 0;
                        sortMode = 1;
                        this.buildList(2, tab);
                        itemCount = paddedCount(0);
                    } else if (panelMode == 0) {
                        // Strip slot 6 never opens the menu (tab must be 5 or less), nor does an
                        // empty slot; a grid cursor on padding past itemRows does nothing.
                        if (listMode == 0 && tab <= 5 && context.player.attrs[15 + tab] > 0) {
                            this.buildActions(tab);
                            panelMode = 1;
                        }

                        if (listMode == 1 && itemRows != null && selectedIndex < itemRows.length) {
                            this.buildActions(selectedIndex);
                            panelMode = 1;
                        }
                    } else if (panelMode == 1) {
                        // options[cursor] is the action id taken from the list buildActions built;
                        // ids 1, 3 and 7 are never produced there.
                        switch (options[cursor]) {
                            case 0: {
                                // Equip reads the name before swapping so the dialog names the new
                                // item. Types below 3 go to weapon slot 0; other types go to slot
                                // type - 2, e.g. type 4 to slot 2.
                                String[] name = new String[]{""};
                                TextUtil.lookupText(this.context.game.textTable, itemRows[selectedIndex][0], 0, 0, name, false);
                                if (this.itemRows[this.selectedIndex][3] < 3) {//装备武器
                                    // The old weapon's effects are removed (-1) before the swap
                                    // and the new weapon's applied (+1) after it, so stats never
                                    // count both at once.
                                    this.applyItemEffects(context.player.equipped[0][0] - 1, this.itemRows[this.selectedIndex][3], -1);
                                    this.game.setCell(9, this.itemRows[this.selectedIndex][0] + 9);
                                    this.swapEquipment(this.context.player.equipped[0], 1, 0, false);
                                    this.swapEquipment(this.itemRows[this.selectedIndex], 0, 0, false);
                                    this.applyItemEffects(this.context.player.equipped[0][0] - 1, this.context.player.equipped[0][3], 1);
                                } else {//装备防具
                                    this.applyItemEffects(context.player.equipped[this.itemRows[this.selectedIndex][3] - 2][0] - 1, this.itemRows[this.selectedIndex][3], -1);
                                    if (this.itemRows[this.selectedIndex][3] == 4) {
                                        this.game.setCell(39, (this.itemRows[this.selectedIndex][0] - 31) / 4 + 39);
                                    }

                                    if (this.itemRows[this.selectedIndex][3] == 6) {
                                        this.game.setCell(63, (this.itemRows[this.selectedIndex][0] - 33) / 4 + 63);
                                    }

                                    this.swapEquipment(this.context.player.equipped[this.itemRows[this.selectedIndex][3] - 2], 1, this.itemRows[this.selectedIndex][3] - 2, false);
                                    // The incoming row's first four columns are copied before the
                                    // second swap, and applyItemEffects uses that copy rather than
                                    // the row after swapEquipment has processed it.
                                    short[] newItem;
                                    (newItem = new short[4])[0] = this.itemRows[this.selectedIndex][0];
                                    newItem[1] = this.itemRows[this.selectedIndex][1];
                                    newItem[2] = this.itemRows[this.selectedIndex][2];
                                    newItem[3] = this.itemRows[this.selectedIndex][3];
                                    this.swapEquipment(this.itemRows[this.selectedIndex], 0, this.itemRows[this.selectedIndex][3] - 2, false);
                                    this.applyItemEffects(newItem[0], newItem[3], 1);
                                }

                                // The dialog is texts[102] followed by the item name; the
                                // description scroll, menu and flags are then reset.
                                DialogView.getInstance(this.context).showDialog(new StringBuffer().append(this.context.texts[102]).append(name[0]).toString(), null, 2);
                                this.scrollY = 0;
                                this.scrollTick = 0;
                                this.panelMode = 0;
                                this.cursor = 0;
                                this.clearFlags();
                                break;
                            }
                            // Use: recoverHealth takes the item id, then removeItem takes one from
                            // the stack and buildList reloads the current filter.
                            case 2:
                                this.context.player.recoverHealth(this.itemRows[this.selectedIndex][0]);
                                this.removeItem(this.itemRows[this.selectedIndex][0], this.itemRows[this.selectedIndex][3], -1, 0, 0, 0, 0, 0, 0);
                                this.buildList(2, this.tab);
                                this.panelMode = 0;
                                this.cursor = 0;
                                this.clearFlags();
                                break;
                            // Refine: an item at level 9 is refused and the menu stays open, which
                            // keeps refineChances indexed 0 to 8; otherwise countType12 gathers
                            // refine materials and panel 7 opens at its top row.
                            case 4: {
                                short level;
                                if (listMode == 0) {
                                    level = this.context.player.equipped[this.tab][8];
                                } else {
                                    level = this.itemRows[this.selectedIndex][8];
                                }

                                if (level == 9) {
                                    DialogView.getInstance(this.context).showDialog("精炼已达最高级", null, 2);
                                    break;
                                }
                                this.listTop = 0;
                                this.context.player.typeTwelveCount = this.countType12();
                                this.panelMode = 7;
                                this.cursor = 0;
                                this.clearFlags();
                                break;
                            }
                            // Sockets open panel 3 and enchant opens panel 4, each with the menu
                            // cursor and flags cleared.
                            case 5:
                                this.panelMode = 3;
                                this.cursor = 0;
                                this.clearFlags();
                                break;
                            case 6:
                                this.panelMode = 4;
                                this.cursor = 0;
                                this.clearFlags();
                                break;
                            // listTop restarts so the detail text opens at its first line.
                            case 8:
                                this.listTop = 0;
                                this.panelMode = 2;
                                this.cursor = 0;
                                this.clearFlags();
                                break;
                            // Discard asks texts[91] as a yes/no question; on yes removeItem gets
                            // the negated stack count and the row's columns 4 to 9, and the list
                            // is reloaded. On no the menu stays open.
                            case 9:
                                if (DialogView.getInstance(this.context).showYesNo(this.context.texts[91], 0)) {
                                    this.removeItem(this.itemRows[this.selectedIndex][0], this.itemRows[this.selectedIndex][3], -this.itemRows[this.selectedIndex][2], this.itemRows[this.selectedIndex][4], this.itemRows[this.selectedIndex][5], this.itemRows[this.selectedIndex][6], this.itemRows[this.selectedIndex][7], this.itemRows[this.selectedIndex][8], this.itemRows[this.selectedIndex][9]);
                                    this.buildList(2, this.tab);
                                    this.panelMode = 0;
                                    this.cursor = 0;
                                    this.clearFlags();
                                }
                                break;
                            default:
                                break;
                        }
                        // Deltas are zeroed again after the chosen action so no preview carries
                        // into the next frame.
                        timer5Delta = 0;
                        timer3Delta = 0;
                        timer2Delta = 0;
                        timer4Delta = 0;
                        timer1Delta = 0;
                        timer0Delta = 0;
                        defenseDelta = 0;
                        attackDelta = 0;
                        mpDelta = 0;
                        hpDelta = 0;
                    } else if (this.panelMode == 3) {
                        this.listTop = 0;
                        this.context.player.typeTenCount = this.countType10();
                        if (this.context.player.typeTenCount > 0) {
                            this.context.player.typeTenItems = new short[this.context.player.typeTenCount][3];
                            short found = 0;

                            for (int i = 0; i < this.stackCounts.length; ++i) {
                                if (this.stackCounts[i][3] == 10) {
                                    this.context.player.typeTenItems[found][0] = this.stackCounts[i][0];
                                    this.context.player.typeTenItems[found][1] = this.stackCounts[i][2];
                                    this.context.player.typeTenItems[found][2] = (short) i;
                                    ++found;
                                }
                            }
                        }

                        this.panelMode = 5;
                    } else if (this.panelMode == 4) {
                        this.listTop = 0;
                        this.context.player.typeElevenCount = this.countType11();
                        if (this.context.player.typeElevenCount > 0) {
                            this.context.player.typeElevenItems = new short[this.context.player.typeElevenCount][3];
                            short found = 0;

                            for (int i = 0; i < this.stackCounts.length; ++i) {
                                if (this.stackCounts[i][3] == 11) {
                                    this.context.player.typeElevenItems[found][0] = this.stackCounts[i][0];
                                    this.context.player.typeElevenItems[found][1] = this.stackCounts[i][2];
                                    this.context.player.typeElevenItems[found][2] = (short) i;
                                    ++found;
                                }
                            }
                        }

                        this.panelMode = 6;
                    } else if (this.panelMode == 5) {//宝石 10型
                        if (this.context.player.typeTenCount > 0) {
                            this.setGem(this.selectedIndex, TextUtil.lookupText(this.game.textTable, this.context.player.typeTenItems[this.cursor][0] + this.context.player.slotBaseB, 2, 0, null, false));
                            this.detailIndex = 0;
                            this.cursor = 0;
                            this.panelMode = 0;
                        }
                    } else if (this.panelMode == 6) {//第四格 11型
                        if (this.context.player.typeElevenCount > 0) {
                            this.setEnchant(this.selectedIndex, TextUtil.lookupText(this.game.textTable, this.context.player.typeElevenItems[this.cursor][0] + this.context.player.slotBaseB, 2, 0, null, false));
                            this.cursor = 0;
                            this.panelMode = 0;
                        }
                    } else if (this.panelMode == 7 && this.context.player.typeTwelveCount > 0) {//精炼
                        // applyEnhance receives column 2 of the material's row; a value of 2 there
                        // makes the refine succeed without a roll.
                        this.applyEnhance(this.selectedIndex, TextUtil.lookupText(this.game.textTable, this.context.player.typeTwelveItems[this.cursor][0] + this.context.player.slotBaseB, 2, 0, null, false));
                        this.cursor = 0;
                        this.panelMode = 0;
                    }

                    this.game.refresh();
                    break done;
                // Movement keys: the digits '2', '4', '6' and '8' (50, 52, 54, 56) share this
                // branch with -1 to -4; the code pairs 50 with -1, 56 with -2, and 52 and 54 with
                // -3 and -4.
                case -4:
                case -3:
                case -2:
                case -1:
                case 50:
                case 52:
                case 54:
                case 56:
                    timer5Delta = 0;
                    timer3Delta = 0;
                    timer2Delta = 0;
                    timer4Delta = 0;
                    timer1Delta = 0;
                    timer0Delta = 0;
                    defenseDelta = 0;
                    attackDelta = 0;
                    mpDelta = 0;
                    hpDelta = 0;
                    // Outside browsing, the -3/52 and -4/54 pairs go to useItem and the -2/56 pair
                    // enters browsing the same way as confirm.
                    if (sortMode == 0) {
                        if (keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54) {
                            this.useItem(keyCode, 1);
                        }

                        if (keyCode == -2 || keyCode == 56) {
                            scrollY = 0;
                            scrollTick = 0;
                            sortMode = 1;
                            this.buildList(2, tab);
                            itemCount = paddedCount(0);
                        }
                    } else if (panelMode == 0) {
                        scrollY = 0;
                        scrollTick = 0;
                        switch (listMode) {
                            case 0:
                                // On the strip, every key except -2/56 moves tab through the 7
                                // slots with TextUtil.wrapIndex and reloads the filter; -2/56
                                // moves focus to the first grid cell.
                                if (keyCode != -2 && keyCode != 56) {
                                    tab = (short) TextUtil.wrapIndex(tab, 7, keyCode, 5);
                                    this.buildList(2, tab);
                                    itemCount = paddedCount(0);
                                    break;
                                }
                                listMode = 1;
                                selectedIndex = 0;
                                break;
                            case 1: {
                                // From the top grid row (index below 6) the -1/50 pair returns
                                // focus to the strip; otherwise the cursor moves over rowCount
                                // rows, capped at itemCount - 1, e.g. 18 cells give 3 rows.
                                if (selectedIndex < gridSize[0] && (keyCode == -1 || keyCode == 50)) {
                                    listMode = 0;
                                    selectedIndex = 0;
                                    this.buildList(2, tab);
                                    itemCount = paddedCount(0);
                                    break;
                                }
                                int rowCount = itemCount / gridSize[0] + (itemCount % gridSize[0] + (gridSize[0] - 1)) / gridSize[0];
                                selectedIndex = (short) InventoryView.wrapIndex(selectedIndex, rowCount, gridSize[0], itemCount - 1, keyCode);
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (panelMode == 1) {
                        // The menu cursor wraps over the options built by buildActions.
                        this.cursor = (byte) TextUtil.wrapIndex(this.cursor, this.options.length, keyCode, 2);
                    } else if (this.panelMode == 2) {
                        // Scrolls only when the text is longer than fits; listTop then ranges over
                        // 0 to lines - visible, e.g. 15 lines with 10 visible give 6 positions.
                        int visibleLines = 134 / this.game.lineHeight;
                        if (this.descLines.length > visibleLines) {
                            this.listTop = TextUtil.wrapIndex(this.listTop, this.descLines.length - visibleLines + 1, keyCode, 2);
                        }
                    } else if (this.panelMode == 3) {
                        // The socket cursor wraps over the item's socket count, recomputed from
                        // its id on every key.
                        byte slotCount = this.getSlotCount(this.listMode == 1 ? this.itemRows[this.selectedIndex][0] : this.context.player.attrs[15 + this.tab] - 1);
                        this.detailIndex = (byte) TextUtil.wrapIndex(this.detailIndex, slotCount, keyCode, 2);
                    } else if (panelMode == 5) {
                        // Material cursors set listTop to cursor - 3 past the third row, so the
                        // cursor sits on the last of four visible rows: cursor 5 of 6 shows rows 2
                        // to 5.
                        if (this.context.player.typeTenCount > 0) {
                            this.cursor = (byte) TextUtil.wrapIndex(this.cursor, this.context.player.typeTenCount, keyCode, 2);
                            if (this.cursor > 2) {
                                this.listTop = (short) (this.cursor - 3);
                            } else {
                                this.listTop = 0;
                            }
                        }
                    } else if (this.panelMode == 6) {
                        if (this.context.player.typeElevenCount > 0) {
                            this.cursor = (byte) TextUtil.wrapIndex(this.cursor, this.context.player.typeElevenCount, keyCode, 2);
                            if (this.cursor > 2) {
                                this.listTop = (short) (this.cursor - 3);
                            } else {
                                this.listTop = 0;
                            }
                        }
                    } else if (this.panelMode == 7 && this.context.player.typeTwelveCount > 0) {
                        this.cursor = (byte) TextUtil.wrapIndex(this.cursor, this.context.player.typeTwelveCount, keyCode, 2);
                        if (this.cursor > 2) {
                            this.listTop = (short) (this.cursor - 3);
                        } else {
                            this.listTop = 0;
                        }
                    }

                    this.game.refresh();
                    break done;
                // The digits '1' (49) and '3' (51) step the bag filter tab back and forward
                // through 0 to 6 with wrap-around, only in browsing mode with no panel; focus mode
                // stays and the grid cursor returns to 0.
                case 49:
                    if (sortMode == 1 && this.panelMode == 0) {
                        this.scrollY = 0;
                        this.scrollTick = 0;
                        if (this.tab == 0) {
                            this.tab = 6;
                        } else {
                            this.tab--;
                        }

                        this.buildList(2, tab);
                        this.itemCount = paddedCount(0);
                        selectedIndex = 0;
                        break;
                    }
                    break done;
                case 51:
                    if (sortMode == 1 && this.panelMode == 0) {
                        scrollY = 0;
                        scrollTick = 0;
                        if (tab == 6) {
                            tab = 0;
                        } else {
                            tab++;
                        }

                        this.buildList(2, tab);
                        itemCount = paddedCount(0);
                        selectedIndex = 0;
                        break;
                    }
                    break done;
                default:
                    break done;
            }
            game.refresh();
        }
        // Superclass static that paint passes to every layoutSprite call and to paintPreview.
        InventoryView.selectedIndex = 1;
        this.context.dirtyFlags |= 1;
    }

    /**
     * Builds the display name for strip slot iId in listMode 0 or bag row iId in listMode 1.
     * Equipped ids are one above their text row, hence the - 1; bag equipment uses column 0
     * directly, types 8 to 12 use column 1 + slotBaseB, and type 13 or more uses materialTable at
     * column 1 - slotBaseD. Slot 6, empty slots and rows out of range return the initial value
     * unchanged.
     */
    private String getItemName(int iId) {
        String[] text = new String[]{""};
        if (this.listMode == 0) {
            if (this.context.player.attrs[iId + 15] > 0 && iId != 6) {
                TextUtil.lookupText(this.game.textTable, this.context.player.attrs[iId + 15] - 1, 0, 0, text, false);
                // The prefix for column 9 above 0 is added first and the +level prefix for column
                // 8 goes in front of it, so level 3 gives '+3', then the prefix, then the name.
                if (this.context.player.equipped[iId][9] > 0) {
                    text[0] = "卓越的" + text[0];
                }

                if (this.context.player.equipped[iId][8] > 0) {
                    text[0] = "+" + this.context.player.equipped[iId][8] + text[0];
                }
            }
        } else if (this.listMode == 1 && this.itemRows != null && iId < this.itemRows.length) {
            if (this.itemRows[iId][3] >= 13) {
                TextUtil.lookupText(this.game.materialTable, this.itemRows[iId][1] - this.context.player.slotBaseD, 0, 0, text, false);
            } else if (this.itemRows[iId][3] >= 8) {
                TextUtil.lookupText(this.game.textTable, this.itemRows[iId][1] + this.context.player.slotBaseB, 0, 0, text, false);
            } else {
                TextUtil.lookupText(this.game.textTable, this.itemRows[iId][0], 0, 0, text, false);
                if (this.itemRows[iId][9] > 0) {
                    text[0] = "卓越的" + text[0];
                }

                if (this.itemRows[iId][8] > 0) {
                    text[0] = "+" + this.itemRows[iId][8] + text[0];
                }
            }
        }

        return text[0];
    }

    /**
     * Uses the same source selection as getItemName; equipment reads text column 16 when column 9
     * is above 0 and column 13 otherwise, types 8 to 12 column 13, and materials column 5 of
     * materialTable.
     */
    private String getItemDesc(int iId) {
        String[] text = new String[]{""};
        if (this.listMode == 0) {
            if (this.context.player.attrs[iId + 15] > 0 && iId != 6) {
                if (this.context.player.equipped[iId][9] > 0) {
                    TextUtil.lookupText(this.game.textTable, this.context.player.attrs[iId + 15] - 1, 16, 0, text, false);
                } else {
                    TextUtil.lookupText(this.game.textTable, this.context.player.attrs[iId + 15] - 1, 13, 0, text, false);
                }
            }
        } else if (this.listMode == 1 && this.itemRows != null && iId < this.itemRows.length) {
            if (this.itemRows[iId][3] >= 13) {
                TextUtil.lookupText(this.game.materialTable, this.itemRows[iId][1] - this.context.player.slotBaseD, 5, 0, text, false);
            } else if (this.itemRows[iId][3] >= 8) {
                TextUtil.lookupText(this.game.textTable, this.itemRows[iId][1] + this.context.player.slotBaseB, 13, 0, text, false);
            } else if (this.itemRows[iId][9] > 0) {
                TextUtil.lookupText(this.game.textTable, this.itemRows[iId][0], 16, 0, text, false);
            } else {
                TextUtil.lookupText(this.game.textTable, this.itemRows[iId][0], 13, 0, text, false);
            }
        }

        return text[0];
    }

    /**
     * Marks usable actions in usedFlags and compacts them into options in ascending id order. It
     * only ever sets flags, so usedFlags must already be clear; clearFlags runs whenever panel 1
     * closes. A type-1 bag weapon with sockets sets 0, 4, 5, 6, 8 and 9, giving six options and a
     * 168-pixel menu.
     */
    private void buildActions(int index) {
        byte count = 0;
        int i;
        if (this.listMode == 0) {
            // Strip: details always; refine except slot 5; sockets when the item has any; enchant
            // only for slot 0. Equip, use and discard are not offered for worn items.
            if (this.context.player.attrs[index + 15] > 0) {
                this.usedFlags[8] = 1;
                if (index != 5) {
                    this.usedFlags[4] = 1;
                }

                if (this.getSlotCount(this.context.player.attrs[index + 15] - 1) > 0) {
                    this.usedFlags[5] = 1;
                }

                if (index == 0) {
                    this.usedFlags[6] = 1;
                }
            }
        } else if (this.listMode == 1 && this.itemRows != null && index < this.itemRows.length) {
            // Bag: details and discard for every row; types 8 and 9 add use (2); types below 8 add
            // equip, refine except type 7, sockets, and enchant for types 1 and 2; types 10 and up
            // get only details and discard.
            this.usedFlags[8] = 1;
            if (this.itemRows[index][3] < 10) {
                if (this.itemRows[index][3] >= 8) {
                    this.usedFlags[2] = 1;
                } else {
                    this.usedFlags[0] = 1;
                    if (this.itemRows[index][3] != 7) {
                        this.usedFlags[4] = 1;
                    }

                    if (this.getSlotCount(this.itemRows[index][0]) > 0) {
                        this.usedFlags[5] = 1;
                    }

                    if (this.itemRows[index][3] == 1 || this.itemRows[index][3] == 2) {
                        this.usedFlags[6] = 1;
                    }
                }
            }

            this.usedFlags[9] = 1;
        }

        // Two passes: the first counts set flags to size options, the second copies their indices
        // in order.
        for (i = 0; i < this.usedFlags.length; ++i) {
            if (this.usedFlags[i] == 1) {
                ++count;
            }
        }

        this.options = new byte[count];
        count = 0;

        for (i = 0; i < this.usedFlags.length; ++i) {
            if (this.usedFlags[i] == 1) {
                this.options[count] = (byte) i;
                ++count;
            }
        }
    }

    /**
     * Counts stackCounts rows whose type column 3 is 11, or returns 0 when stackCounts is null;
     * the confirm handler uses the count to size typeElevenItems.
     */
    private short countType11() {
        if (stackCounts == null)
            return 0;
        short count = 0;
        for (int i = 0; i < stackCounts.length; i++) {
            if (stackCounts[i][3] == 11) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts stackCounts rows of type 10, or 0 when stackCounts is null; the result sizes
     * typeTenItems.
     */
    private short countType10() {
        if (stackCounts == null)
            return 0;
        short count = 0;
        for (int i = 0; i < stackCounts.length; i++) {
            if (stackCounts[i][3] == 10) {
                count++;
            }
        }
        return count;
    }


    /**
     * Counts type-12 rows and, when any exist, fills typeTwelveItems with [id, count, stackCounts
     * index] in stackCounts order. With none the array is left as it was, and the caller's
     * typeTwelveCount of 0 keeps panel 7 from reading it.
     */
    private short countType12() {
        if (stackCounts == null)
            return 0;
        short count = 0;
        for (int i = 0; i < stackCounts.length; i++) {
            if (stackCounts[i][3] == 12) {
                count++;
            }
        }
        if (count > 0) {
            context.player.typeTwelveItems = new short[count][3];
            short j = 0;
            for (int i = 0; i < stackCounts.length; i++) {
                if (stackCounts[i][3] == 12) {
                    context.player.typeTwelveItems[j][0] = stackCounts[i][0]; // id
                    context.player.typeTwelveItems[j][1] = stackCounts[i][2]; // count
                    context.player.typeTwelveItems[j][2] = (short) i; // index into stackCounts
                    j++;
                }
            }
            return count;
        }
        return count;
    }

    /**
     * Stores enchant in column 4 of the weapon (strip mode always writes equipped[0], whatever
     * index is) or of bag row index and the cached entry at position indexMap[index]. No stat
     * changes here; paint derives the enchant bonus from equipped[0][4] each frame. One of the
     * material at typeElevenItems[cursor] is then consumed through its stackCounts row, so cursor
     * and stackCounts must still match the list shown.
     */
    private void setEnchant(int index, int enchant) {
        if (this.listMode == 0) {
            this.context.player.equipped[0][4] = (short) enchant;
        } else if (this.listMode == 1) {
            this.itemRows[index][4] = (short) enchant;

            for (int i = 0; i < this.context.player.cachedItems.size(); ++i) {
                if (this.indexMap[index] == i) {
                    short[] cached;
                    (cached = (short[]) this.context.player.cachedItems.elementAt(i))[4] = (short) enchant;
                }
            }
        }

        // consume the used material
        this.removeItem(this.stackCounts[this.context.player.typeElevenItems[this.cursor][2]][0], this.stackCounts[this.context.player.typeElevenItems[this.cursor][2]][3], -1, 0, 0, 0, 0, 0, 0);
        this.buildList(2, this.tab);
    }

    /**
     * Writes gem into socket 5 + detailIndex of strip slot tab or bag row index. For worn items
     * the old gem's bonuses, read from text columns 3 to 8 of row gem + slotBaseC - 1, are
     * subtracted and the new gem's added; empty sockets skip the subtraction.
     */
    private void setGem(int index, int gem) {
        if (this.listMode == 0) {
            int i;
            short amount;
            if (this.context.player.equipped[this.tab][5 + this.detailIndex] > 0) {
                // For i = 0 to 5: i 0 to 2 go to attrs[7] to attrs[9], with i 2 also moving hp[1]
                // by five per point; i 3 goes to timers[0]; i 4 to attrs[24] and attrs[6] by five
                // per point; i 5 to timers[4]. A gem with 3 in the i = 2 column adds 3 to attrs[9]
                // and 15 to hp[1].
                for (i = 0; i < 6; ++i) {
                    if ((amount = (short) TextUtil.lookupText(this.context.game.textTable, this.context.player.equipped[this.tab][5 + this.detailIndex] + this.context.player.slotBaseC - 1, i + 3, 0, null, false)) != 0) {
                        if (i < 3) {
                            this.context.player.attrs[i + 7] = (short) (this.context.player.attrs[i + 7] - amount);
                            if (i == 2) {
                                this.context.player.hp[1] = (short) (this.context.player.hp[1] - amount * 5);
                            }
                        } else if (i == 3) {
                            this.context.player.timers[0] = (short) (this.context.player.timers[0] - amount);
                        } else if (i == 5) {
                            this.context.player.timers[4] = (short) (this.context.player.timers[4] - amount);
                        } else {
                            this.context.player.attrs[24] = (short) (this.context.player.attrs[24] - amount);
                            this.context.player.attrs[6] = (short) (this.context.player.attrs[6] - amount * 5);
                        }
                    }
                }
            }

            // Written between the subtract and add passes, so the add pass reads the new gem's
            // row.
            this.context.player.equipped[this.tab][5 + this.detailIndex] = (short) gem;

            for (i = 0; i < 6; ++i) {
                if ((amount = (short) TextUtil.lookupText(this.context.game.textTable, this.context.player.equipped[this.tab][5 + this.detailIndex] + this.context.player.slotBaseC - 1, i + 3, 0, null, false)) != 0) {
                    if (i < 3) {
                        this.context.player.attrs[i + 7] = (short) (this.context.player.attrs[i + 7] + amount);
                        if (i == 2) {
                            this.context.player.hp[1] = (short) (this.context.player.hp[1] + amount * 5);
                        }
                    } else if (i == 3) {
                        this.context.player.timers[0] = (short) (this.context.player.timers[0] + amount);
                    } else if (i == 5) {
                        this.context.player.timers[4] = (short) (this.context.player.timers[4] + amount);
                    } else {
                        this.context.player.attrs[24] = (short) (this.context.player.attrs[24] + amount);
                        this.context.player.attrs[6] = (short) (this.context.player.attrs[6] + amount * 5);
                    }
                }
            }
        } else if (this.listMode == 1) {
            // Bag items are not worn, so only the row and its cached entry change; no stats move.
            this.itemRows[index][5 + this.detailIndex] = (short) gem;

            for (int i = 0; i < this.context.player.cachedItems.size(); ++i) {
                if (this.indexMap[index] == i) {
                    short[] cached;
                    (cached = (short[]) this.context.player.cachedItems.elementAt(i))[5 + this.detailIndex] = (short) gem;
                }
            }
        }

        // consume the used gem
        this.removeItem(this.stackCounts[this.context.player.typeTenItems[this.cursor][2]][0], this.stackCounts[this.context.player.typeTenItems[this.cursor][2]][3], -1, 0, 0, 0, 0, 0, 0);
        this.buildList(2, this.tab);
    }

    /**
     * Raises the refine level in column 8 by one on success. A material whose column-2 value is 2
     * always succeeds; otherwise context.random(100) is compared with refineChances at the current
     * level, e.g. level 3 succeeds when the roll is below 30. A failure keeps the level yet still
     * consumes the material.
     */
    private void applyEnhance(int index, int result) {
        int success;
        if (result == 2) {
            success = 1;
        } else {
            int chance = this.context.random(100);
            short level;
            if (this.listMode == 0) {
                level = this.context.player.equipped[this.tab][8];
            } else {
                level = this.itemRows[index][8];
            }

            if (chance < refineChances[level]) {
                success = 1;
            } else {
                success = 0;
            }
        }

        if (this.listMode == 0) {
            // On the strip the level is raised first, so the weapon's attack gain uses the new
            // level: column 15 of 4 going to level 3 adds 4 × 3 × 3 = 36 to attrs[21]; armour adds
            // column 15 once to attrs[12].
            this.context.player.equipped[this.tab][8] = (short) (this.context.player.equipped[this.tab][8] + success);
            if (this.tab == 0 && success == 1) {
                this.context.player.attrs[21] = (short) (this.context.player.attrs[21] + TextUtil.lookupText(this.game.textTable, this.context.player.equipped[this.tab][0] - 1, 15, 0, (String[]) null, false) * 3 * this.context.player.equipped[this.tab][8]);
            } else if (success == 1) {
                this.context.player.attrs[12] = (short) (this.context.player.attrs[12] + TextUtil.lookupText(this.game.textTable, this.context.player.equipped[this.tab][0] - 1, 15, 0, (String[]) null, false));
            }
        } else if (this.listMode == 1) {
            // Bag rows and their cached entries only change their level; stats are untouched
            // because the item is not worn.
            this.itemRows[index][8] = (short) (this.itemRows[index][8] + success);

            for (int i = 0; i < this.context.player.cachedItems.size(); ++i) {
                if (this.indexMap[index] == i) {
                    short[] cached = (short[]) this.context.player.cachedItems.elementAt(i);
                    cached[8] = (short) (cached[8] + success);
                }
            }
        }

        // The result dialog is shown before the material is consumed and the bag list reloaded.
        if (success == 0) {
            DialogView.getInstance(this.context).showDialog("精炼失败", null, 2);
        } else {
            DialogView.getInstance(this.context).showDialog("精炼成功", null, 2);
        }

        // consume the used material
        this.removeItem(this.stackCounts[this.context.player.typeTwelveItems[this.cursor][2]][0], this.stackCounts[this.context.player.typeTwelveItems[this.cursor][2]][3], -1, 0, 0, 0, 0, 0, 0);
        this.buildList(2, this.tab);
    }
}

/*
 * Shows the player's skill tree and lets keys move through it, upgrade skills, assign them to six
 * slots and reset them. paint draws the tree from layout points and skill-table columns, then a
 * description box, then one overlay chosen by viewMode: 1 for slots, 2 for paged details, 3 for
 * the option menu. onIndexChanged turns key codes into changes of sortMode, viewMode,
 * selectedSkill and the player's profile. Both methods share the cursor, scroll and page fields;
 * each handled key (except closing) sets the dirty bit that paint clears.
 */
package app.inventory;

import javax.microedition.lcdui.Graphics;

/**
 * ClassName: SkillScreen
 * Function: 技能
 */
public final class SkillScreen extends InventoryView
{
  /**
   * Pixel offset subtracted from every description line's y; reset to 0 whenever the cursor moves,
   * the tree gains focus, or the text has scrolled past its last line.
   */
  private short         scrollY     = 0;
  /**
   * Grows by 5 on each paint with no overlay; scrollY only advances while this is above one
   * lineHeight and at most two, so the text pauses and then slides.
   */
  private short         scrollTimer = 0;
  /**
   * First wrapped line shown in the detail overlay (viewMode 2); set to 0 each time that overlay
   * is opened from the menu.
   */
  private int           textPage;
  /**
   * Wrapped description from the latest paint; starts as one empty line until the tree gains
   * focus.
   */
  private String[]      textLines   = { "" };
  // the skill the cursor is on, and the entry of the option popup
  private short         selectedSkill;
  /**
   * Row in options, not an option id: options[itemIndex] gives the usedFlags index that decides
   * the action.
   */
  private byte          itemIndex;

  public SkillScreen(AppContext context)
  {
    super(context);
    // data must be set before paint or onIndexChanged run, since both read tables and layout
    // through it.
    data = context.resources;
    selectedSkill = 0;
  }

  final void paint(Graphics g)
  {
    // The preview is drawn first, so the panel and tree below paint over it.
    paintPreview(g, InventoryView.selectedIndex, 0);
    short[] point = data.getLayoutPoint(null, data.layoutData,
        TextUtil.screenWidth / 2, TextUtil.screenHeight / 2,
        InventoryView.selectedIndex, 2);
    // x1,y1 and x2,y2 are layout points 2 and 3, the corners of the tree panel; its width is
    // screenWidth minus twice x1, so it is centred horizontally.
    short x1 = point[0];
    short y1 = point[1];
    point = data.getLayoutPoint(null, data.layoutData, TextUtil.screenWidth / 2,
        TextUtil.screenHeight / 2, InventoryView.selectedIndex, 3);
    short x2 = point[0];
    short y2 = point[1];
    data.drawPanel(g, x1, y1, TextUtil.screenWidth - (x1 << 1), y2 - y1,
        16771517, 16, 16, 1, 5, 3);
    // Clip inset about 4 px inside the panel border, so tree lines and icons outside it are
    // hidden.
    g.setClip(x1 + 4, y1 + 4, x2 - x1 - 7, y2 - y1 - 8);
    String[] fields = { "" };
    point = data.getLayoutPoint(null, data.layoutData, TextUtil.screenWidth / 2,
        TextUtil.screenHeight / 2, InventoryView.selectedIndex, selectedSkill + 4);
    // Cursor position: the selected skill's layout point moved 49 left and 68 up.
    int x3 = point[0] - 49;
    int y3 = point[1] - 68;
    point = data.getLayoutPoint(null, data.layoutData, TextUtil.screenWidth / 2,
        TextUtil.screenHeight / 2, InventoryView.selectedIndex, 4);
    // Offset subtracted from every skill point so skill 0 (layout point 4) lands at
    // screenWidth/2-49, screenHeight/2-68; on a 240x320 screen that is (71, 92), and other skills
    // keep their distance from it.
    short x6 = (short) (point[0] - (TextUtil.screenWidth / 2) + 49);
    short y4 = (short) (point[1] - (TextUtil.screenHeight / 2) + 68);
    int i;
    // lines between each skill and the skills it leads to
    for (i = 0; i < 28; i++)
    {
      point = data.getLayoutPoint(null, data.layoutData, TextUtil.screenWidth / 2,
          TextUtil.screenHeight / 2, InventoryView.selectedIndex, i + 4);
      short x7 = point[0];
      short y5 = point[1];
      // Column 5 holds "a/b" links; an empty entry draws no line. fields is overwritten by the
      // split, so it is reused below.
      TextUtil.readEntry(data.skillTable, i, 5, 0, fields, false);
      if (!fields[0].equals(""))
      {
        g.setColor(0);
        fields = TextUtil.split(fields[0], '/');
        short[] target = data.getLayoutPoint(null, data.layoutData,
            TextUtil.screenWidth / 2, TextUtil.screenHeight / 2,
            InventoryView.selectedIndex, Integer.parseInt(fields[0]) + 4);
        g.drawLine(x7 - x6, y5 - y4, target[0] - x6, target[1] - y4);
        // The first link is always drawn; the second only when it is not 0, so skill 0 can only
        // appear as a first link.
        if (Integer.parseInt(fields[1]) != 0)
        {
          target = data.getLayoutPoint(null, data.layoutData,
              TextUtil.screenWidth / 2, TextUtil.screenHeight / 2,
              InventoryView.selectedIndex, Integer.parseInt(fields[1]) + 4);
          g.drawLine(x7 - x6, y5 - y4, target[0] - x6, target[1] - y4);
        }
      }
    }
    // skill icons with their current levels
    for (i = 0; i < 28; i++)
    {
      point = data.getLayoutPoint(null, data.layoutData, TextUtil.screenWidth / 2,
          TextUtil.screenHeight / 2, InventoryView.selectedIndex, i + 4);
      short x7 = point[0];
      short y5 = point[1];
      // Right and bottom clip edges sit 3 and 4 px inside the panel corner; the array is passed to
      // every icon and level drawn in this loop.
      short[] clip = { (short) (x1 + 4), (short) (y1 + 4), (short) (x2 - 3),
          (short) (y2 - 4) };
      // Frame 29 is the icon background; frame i on top of it shows the skill, so icon frames are
      // numbered like skills.
      data.drawFrame(g, data.iconSheet, x7 - x6, y5 - y4, 8, 29, clip);
      data.drawFrame(g, data.iconSheet, x7 - x6, y5 - y4, 8, i, clip);
      // skills[i][1] is the skill's level, drawn 8 px up and left of the icon.
      String s = (new StringBuffer()).append(player.profile.skills[i][1])
          .toString();
      player.resources.drawText(g, x7 - x6 - 8, y5 - y4 - 8, s, false, clip,
          6, 5);
    }

    data.drawFrame(g, data.iconSheet, (TextUtil.screenWidth / 2) + 15,
        y2 - data.font.getHeight() - 2, 16, 21, null);
    // The point count is placed to the right of where a "天赋:" label of the current font would end,
    // 1 px lower than the frame.
    player.resources.drawText(g, ((TextUtil.screenWidth / 2) + 15)
        + data.font.stringWidth("天赋:"), (y2 - data.font.getHeight() - 2) + 1,
        (new StringBuffer()).append(player.profile.skillPoints).toString(),
        false, null, 14, 5);
    data.drawFrame(g, data.iconSheet, x1 + 15, y2 - data.font.getHeight() - 2,
        16, 22, null);
    // Frames 22 and 23 are drawn at the same place, the second over the first.
    data.drawFrame(g, data.iconSheet, x1 + 15, y2 - data.font.getHeight() - 2,
        16, 23, null);
    // Description box spans layout points 31 and 32; its clip leaves 8 px free at the bottom.
    point = data.getLayoutPoint(null, data.layoutData, TextUtil.screenWidth / 2,
        TextUtil.screenHeight / 2, InventoryView.selectedIndex, 31);
    short boxX = point[0];
    short boxY = point[1];
    short[] boxEnd = data.getLayoutPoint(null, data.layoutData,
        TextUtil.screenWidth / 2, TextUtil.screenHeight / 2,
        InventoryView.selectedIndex, 32);
    data.drawPanel(g, boxX, boxY, boxEnd[0] - boxX, boxEnd[1] - boxY, 15196085,
        16, 16, 1, 5, 3);
    g.setClip(boxX + 2, boxY + 2, boxEnd[0] - boxX - 4, boxEnd[1] - boxY - 8);
    // Text is "name：" followed by column 11 of the selected skill's row.
    String s = (new StringBuffer(String.valueOf(""))).append(getSkillName(
        selectedSkill)).append("：").toString();
    TextUtil.readEntry(data.skillTable, selectedSkill, 11, 0, fields, false);
    s = (new StringBuffer(String.valueOf(s))).append(fields[0]).toString();
    data.font.stringWidth(s);
    // The description and cursor only appear once the tree has focus (sortMode 1).
    if (InventoryView.sortMode == 1)
    {
      textLines = data.wrapText(s, boxEnd[0] - boxX - 10, false, 0, true);
      i = boxEnd[1] - boxY;
      // Starts so that two lines sit centred in the box: height 40 and lineHeight 14 give
      // (40-28)/2+2 = 8.
      int lineY = ((boxEnd[1] - boxY) - (data.lineHeight << 1)) / 2 + 2;
      for (int j = 0; j < i; j++)
      {
        if (j >= textLines.length)
        {
          break;
        }
        TextUtil.drawBorderedString(textLines[j], TextUtil.screenWidth / 2
            - (boxEnd[0] - boxX) / 2 + 5 + 1, boxY + lineY - scrollY, g,
            5912108, 13669736, 20);
        lineY += data.lineHeight;
      }

      // description longer than two lines scrolls up step by step
      if (textLines.length > 2)
      {
        if (viewMode == 0)
        {
          // With lineHeight 14 the timer reads 5, 10, 15, 20, 25, 30: the three middle paints add
          // 5 each and 30 resets it, so each six-paint cycle moves the text 15 px.
          scrollTimer += 5;
          if (scrollTimer > data.lineHeight)
          {
            if (scrollTimer <= (data.lineHeight << 1))
            {
              scrollY += 5;
            } else
            {
              scrollTimer = 0;
            }
          }
          // The limit is two lines short of the full text, e.g. 4 lines of 14 px stop at 28, after
          // which scrolling restarts from the top.
          if (scrollY > (textLines.length - 2) * data.lineHeight)
          {
            scrollTimer = 0;
            scrollY = 0;
          }
        }
      }
    }
    if (x3 != -1)
    {
      if (y3 != -1)
      {
        if (InventoryView.sortMode == 1)
        {
          int b = 1;
          if (viewMode == 0)
          {
            // The cursor offset cycles 1, 2, 3 with ticks[0]/2 so it bobs; while an overlay is
            // open it stays at 1.
            b = 1 + (player.ticks[0] / 2) % 3;
          }
          data.drawFrame(g, data.iconSheet, x3 + b, y3 + b, 5, 2, null);
        }
      }
    }
    // Clip is reset to the whole screen before the overlays, which extend past the tree panel.
    g.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
    // Slot overlay: six slots 24 px apart, each with the background frame, the assigned skill's
    // icon unless the slot holds -1, a label from texts[55+i], and the cursor on scrollOffset.
    if (viewMode == 1)
    {
      data.drawPanel(g, TextUtil.screenWidth / 2 - 72 - 5,
          TextUtil.screenHeight / 2 - 36, 154, 72, 15196085, 12, 12, 1, 5, 1);
      for (i = 0; i < 6; i++)
      {
        short x = (short) (TextUtil.screenWidth / 2 - 72 + 14 + i * 24);
        short y = (short) (TextUtil.screenHeight / 2 - 36 + 8 + 10);
        data.drawFrame(g, data.iconSheet, x, y, 8, 29, null);
        if (player.profile.selectedItems[i] != -1)
        {
          player.resources.drawFrame(g, player.resources.iconSheet, x, y, 8,
              player.profile.selectedItems[i], null);
        }
        TextUtil.drawBorderedString(player.texts[55 + i], x
            - data.font.stringWidth(player.texts[55 + i]) / 2, y + 15, g,
            5912108, 13669736, 20);
        if (i == scrollOffset)
        {
          int k = 1 + (player.ticks[0] / 2) % 3;
          data.drawFrame(g, data.iconSheet, x + k, y + k, 5, 2, null);
        }
      }

      paintArrows(g, TextUtil.screenWidth / 2 - 72,
          TextUtil.screenHeight / 2 + 36, 3);
    }
    if (viewMode == 2)
    {
      data.drawPanel(g, TextUtil.screenWidth / 2 - 76 - 5,
          TextUtil.screenHeight / 2 - 72, 162, 144, 15196085, 12, 12, 1, 5, 1);
      // Detail overlay: name plus column 7 wrapped to 142 px and drawn from textPage.
      TextUtil.readEntry(data.skillTable, selectedSkill, 7, 0, fields, false);
      String[] lines = data.wrapText((new StringBuffer(String
          .valueOf(getSkillName(selectedSkill)))).append("：\n").append(
          fields[0]).toString(), 142, false, 0, true);
      DialogView.getInstance(player).drawItems(g,
          TextUtil.screenWidth / 2 - 76 + 5, TextUtil.screenHeight / 2 - 72 + 5,
          162, 139, lines, textPage, null, 5912108, 13669736, false);
      // Number of lines that fit; lineHeight 14 gives 9. Up arrow shows when textPage is above 0,
      // down arrow while lines remain below the shown ones.
      i = (139 - 5) / data.lineHeight;
      if (textPage > 0)
      {
        data.drawFrame(g, data.arrowSheet, TextUtil.screenWidth / 2 - 10,
            TextUtil.screenHeight / 2 + 72 - 15, 4, 2, null);
      }
      if (textPage + i < lines.length)
      {
        data.drawFrame(g, data.arrowSheet, TextUtil.screenWidth / 2 + 2,
            TextUtil.screenHeight / 2 + 72 - 15, 4, 3, null);
      }
      paintArrows(g, TextUtil.screenWidth / 2 - 76,
          TextUtil.screenHeight / 2 + 72, 2);
    }
    if (viewMode == 3)
    {
      // One 24 px row per option plus one spare, e.g. 3 options give 96 px.
      short menuHeight = (short) (24 * (options.length + 1));
      data.drawPanel(g, TextUtil.screenWidth / 2 - 36 - 5,
          TextUtil.screenHeight / 2 - menuHeight / 2, 82, menuHeight, 15196085,
          12, 12, 1, 5, 1);
      paintArrows(g, TextUtil.screenWidth / 2 - 36,
          TextUtil.screenHeight / 2 + menuHeight / 2, 3);
      // Touch rectangle fields are set to the first option row, 72 by 20 px.
      data.touchX = TextUtil.screenWidth / 2 - 36;
      data.touchY = (TextUtil.screenHeight / 2 - menuHeight / 2) + 24 + 5;
      data.touchWidth = 72;
      data.touchHeight = 20;
      for (i = 0; i < options.length; i++)
      {
        // optionNames is indexed by option id, so labels follow usedFlags order.
        TextUtil.drawBorderedString(optionNames[options[i]],
            TextUtil.screenWidth / 2, TextUtil.screenHeight / 2 - menuHeight / 2
                + 5 + i * 24, g, 5912108, 13669736, 17);
        if (i == itemIndex)
        {
          int l = 1 + (player.ticks[0] / 2) % 3;
          data.drawFrame(g, data.iconSheet, TextUtil.screenWidth / 2 + 6 + l,
              TextUtil.screenHeight / 2 - menuHeight / 2 + 5 + i * 24 + l + 10,
              5, 2, null);
        }
      }

    }
    point = data.getLayoutPoint(null, data.layoutData, TextUtil.screenWidth / 2,
        TextUtil.screenHeight / 2, InventoryView.selectedIndex, 1);
    // Layout point 1 is mirrored from the right edge: x is screenWidth minus point[0] minus 5.
    paintArrows(g, TextUtil.screenWidth - point[0] - 5, point[1] + 5, 3);
    // Cleared after a full repaint; onIndexChanged sets bit 1 to ask for the next one.
    player.dirtyFlags = 0;
  }

  final void onIndexChanged(int keyCode)
  {
    // Every branch that does not return falls through to the shared update at the end, which
    // forces selectedIndex to 2 and sets the dirty bit.
    switch (keyCode)
    {
    default:
      break;

    case -7:
      // This key backs out one level: from tree focus to the unfocused screen, from an overlay to
      // viewMode 0, and from the unfocused screen it closes the menu.
      if ((InventoryView.sortMode == 1) && (viewMode == 0))
      {
        InventoryView.sortMode = 0;
        scrollY = 0;
        scrollTimer = 0;
        selectedSkill = 0;
      } else
      {
        switch (viewMode)
        {
        case 0:
          player.menuOpen = false;
          scrollY = 0;
          scrollTimer = 0;
          selectedSkill = 0;
          resetSelection();
          // Returning skips the final selectedIndex and dirty-bit update because the menu is
          // closed.
          return;

        case 2:
          viewMode = 0;
          break;

        case 1:
          scrollOffset = 0;
          viewMode = 0;
          break;

        case 3:
          itemIndex = 0;
          clearFlags();
          viewMode = 0;
          break;
        }
      }
      data.refresh();
      break;

    case 53: // '5'
    case -5:
    case -6:
      // The first confirm only gives the tree focus; later ones act on the current viewMode.
      if (InventoryView.sortMode == 0)
      {
        scrollY = 0;
        scrollTimer = 0;
        InventoryView.sortMode = 1;
      } else
      {
        if (viewMode == 0)
        {
          // build the option menu for the selected skill
          byte optionCount = 0;
          // Flags 1 and 8 are always set and 3 only when getSkillKind is not 1; options lists set
          // flag indices in ascending order, e.g. flags 1, 3, 8 give {1, 3, 8}. Counting first
          // lets the array be sized exactly.
          usedFlags[1] = 1;
          if (SpriteSpawner.getSkillKind((byte) selectedSkill) != 1)
            usedFlags[3] = 1;
          usedFlags[8] = 1;
          for (int i1 = 0; i1 < usedFlags.length; i1++)
            if (usedFlags[i1] == 1)
              optionCount++;

          options = new byte[optionCount];
          byte index = 0;
          for (int i1 = 0; i1 < usedFlags.length; i1++)
            if (usedFlags[i1] == 1)
            {
              options[index] = (byte) i1;
              index++;
            }

          viewMode = 3;
        } else if (viewMode == 1)
        {
          player.profile.selectedItems[scrollOffset] = (byte) selectedSkill;
          // A skill may occupy only one slot: any other slot holding it is set to -1.
          for (int i1 = 0; i1 < 6; i1++)
            if ((i1 != scrollOffset)
                && (selectedSkill == player.profile.selectedItems[i1]))
              player.profile.selectedItems[i1] = -1;

        } else if (viewMode == 3)
        {
          switch (options[itemIndex])
          {
          case 3: // '\003'
            // Assigning to a slot needs at least level 1; otherwise texts[96] is shown and the
            // menu stays open.
            if (player.profile.skills[selectedSkill][1] > 0)
            {
              itemIndex = 0;
              viewMode = 1;
            } else
            {
              DialogView.getInstance(player).show(player.texts[96], null, 2);
            }
            clearFlags();
            break;

          case 8: // '\b'
            textPage = 0;
            itemIndex = 0;
            viewMode = 2;
            clearFlags();
            break;

          case 1:
            // Column 10 lists two prerequisites as "skill/level%skill/level"; skill -1 means none,
            // and column 9 gives the maximum level.
            boolean requirementsMet = true;
            String[] fields = { "" };
            TextUtil.readEntry(data.skillTable, selectedSkill, 10, 0, fields,
                false);
            byte maxLevel = (byte) TextUtil.readEntry(
                player.resources.skillTable, selectedSkill, 9, 0, null, false);
            // required skills: "skill/level%skill/level"
            String[] requirements = TextUtil.split(fields[0], '%');
            String[] first = TextUtil.split(requirements[0], '/');
            String[] second = TextUtil.split(requirements[1], '/');
            if (Integer.parseInt(first[0]) != -1)
              if (player.profile.skills[Integer.parseInt(first[0])][1] < Integer
                  .parseInt(first[1]))
                requirementsMet = false;
            if (Integer.parseInt(second[0]) != -1)
              if (player.profile.skills[Integer.parseInt(second[0])][1] < Integer
                  .parseInt(second[1]))
                requirementsMet = false;
            // An upgrade needs both prerequisites, level below maximum and one free point; it then
            // reloads entries 3, 5, 2 and 4 from columns 1, 8 and 4.
            if (requirementsMet)
            {
              if (player.profile.skills[selectedSkill][1] < maxLevel)
              {
                if (player.profile.skillPoints > 0)
                {
                  player.profile.skills[selectedSkill][1]++;
                  player.profile.skillPoints--;
                  player.profile.skills[selectedSkill][3] = (byte) TextUtil
                      .readEntry(player.resources.skillTable, selectedSkill, 1,
                          0, null, false);
                  player.profile.skills[selectedSkill][5] = (byte) TextUtil
                      .readEntry(player.resources.skillTable, selectedSkill, 8,
                          0, null, false);
                  byte value = (byte) TextUtil.readEntry(
                      player.resources.skillTable, selectedSkill, 4, 0, null,
                      false);
                  player.profile.skills[selectedSkill][2] = value;
                  player.profile.skills[selectedSkill][4] = value;
                  // Skills 5 and 14 add fixed amounts per level; the reset below subtracts the
                  // same amounts times the level to undo them.
                  if (selectedSkill == 5)
                  {
                    player.profile.attrs[7] += 5;
                    player.profile.attrs[8] += 5;
                  }
                  if (selectedSkill == 14)
                  {
                    player.profile.attrs[9] += 5;
                    player.profile.attrs[24] += 5;
                    player.profile.hp[1] += 25;
                    player.profile.attrs[6] += 25;
                  }
                } else
                {
                  DialogView.getInstance(player).show(
                      (new StringBuffer(String.valueOf(player.texts[93])))
                          .append("1").toString(), null, 2);
                }
              } else
              {
                DialogView.getInstance(player).show(player.texts[94], null, 2);
              }
            } else
            {
              DialogView.getInstance(player).show("需加满上一级技能", null, 2);
            }
            // Whatever the result, the option menu closes to viewMode 0.
            viewMode = 0;
            clearFlags();
            break;
          }
        }
      }
      data.refresh();
      break;

    case 48: // '0'
      // Reset works only with the tree focused and no overlay, after a yes answer, and costs 10000
      // gold.
      if ((InventoryView.sortMode != 0) && (viewMode == 0))
        if (DialogView.getInstance(player).showYesNo("是否花费10000金重置技能点数？", 0))
        {
          if (player.profile.gold >= 10000)
          {
            player.profile.gold -= 10000;
            int i = 0;
            for (int i1 = 0; i1 < player.profile.skills.length; i1++)
              i += player.profile.skills[i1][1];

            // One point back per level, matching the one point each upgrade spends: levels 2 and 3
            // return 5.
            player.profile.skillPoints += i;
            // Bonuses are removed before levels are zeroed, because the amounts depend on the
            // level.
            if (player.profile.skills[5][1] > 0)
            {
              player.profile.attrs[7] -= 5 * player.profile.skills[5][1];
              player.profile.attrs[8] -= 5 * player.profile.skills[5][1];
            }
            if (player.profile.skills[14][1] > 0)
            {
              player.profile.attrs[9] -= 5 * player.profile.skills[14][1];
              player.profile.attrs[24] -= 5 * player.profile.skills[14][1];
              player.profile.hp[1] -= 25 * player.profile.skills[14][1];
              player.profile.attrs[6] -= 25 * player.profile.skills[14][1];
            }
            for (int i1 = 0; i1 < player.profile.skills.length; i1++)
              player.profile.skills[i1][1] = 0;

            // All six slots are emptied, as no skill has a level left.
            for (int i1 = 0; i1 < 6; i1++)
              player.profile.selectedItems[i1] = -1;

            DialogView.getInstance(player).show(player.texts[90], null, 2);
          } else
          {
            DialogView.getInstance(player).show("金钱不足", null, 2);
          }
        }
      data.refresh();
      break;

    case 50: // '2'
    case 52: // '4'
    case 54: // '6'
    case 56: // '8'
    case -1:
    case -2:
    case -3:
    case -4:
      // While unfocused, keys -3, -4, 52 and 54 go to useItem; -2 and 56 give the tree focus.
      if (InventoryView.sortMode == 0)
      {
        if ((keyCode == -4) || (keyCode == -3) || (keyCode == 52)
            || (keyCode == 54))
          useItem(keyCode, 2);
        if ((keyCode == -2) || (keyCode == 56))
        {
          scrollY = 0;
          scrollTimer = 0;
          InventoryView.sortMode = 1;
        }
      } else
      {
        if (viewMode == 0)
        {
          scrollY = 0;
          scrollTimer = 0;
          String[] fields = { "" };
          TextUtil.readEntry(data.skillTable, selectedSkill, 6, 0, fields,
              false);
          // Column 6 holds four neighbours: -2/56 pick the first, -4/54 the second, -1/50 the
          // third, and -3/52 the fourth. An empty column leaves the cursor where it is.
          if (!fields[0].equals(""))
          {
            // neighbouring skills in the tree, one per direction
            fields = TextUtil.split(fields[0], '/');
            if ((keyCode == -2) || (keyCode == 56))
            {
              selectedSkill = (short) Integer.parseInt(fields[0]);
            } else
            {
              if ((keyCode == -4) || (keyCode == 54))
              {
                selectedSkill = (short) Integer.parseInt(fields[1]);
              } else
              {
                if ((keyCode == -1) || (keyCode == 50))
                {
                  selectedSkill = (short) Integer.parseInt(fields[2]);
                } else
                {
                  selectedSkill = (short) Integer.parseInt(fields[3]);
                }
              }
            }
          }
        } else if (viewMode == 1)
        {
          scrollOffset = (byte) TextUtil.stepIndex(scrollOffset, 6, keyCode,
              1);
        } else if (viewMode == 2)
        {
          String[] fields = { "" };
          TextUtil.readEntry(data.skillTable, selectedSkill, 7, 0, fields,
              false);
          String[] lines = data.wrapText((new StringBuffer(String
              .valueOf(getSkillName(selectedSkill)))).append("：\n").append(
              fields[0]).toString(), 142, false, 0, true);
          // Same visible-line count as paint (139-5); the page ranges over lines.length-k+1
          // positions, e.g. 12 lines with k 9 gives 4.
          int k = 134 / data.lineHeight;
          if (lines.length > k)
          {
            textPage = TextUtil.stepIndex(textPage, lines.length - k + 1,
                keyCode, 2);
          }
        } else if (viewMode == 3)
        {
          // Row index moves within options.length, so it stays valid for options[itemIndex].
          itemIndex = (byte) TextUtil.stepIndex(itemIndex, options.length,
              keyCode, 2);
        }
      }
      data.refresh();
      break;
    }

    // Forces the layout index that paint passes to getLayoutPoint, then asks for a repaint.
    InventoryView.selectedIndex = 2;
    player.dirtyFlags |= 1;
  }

  /**
   * Skill name is column 0 of the skill's row in skillTable.
   */
  private String getSkillName(int skill)
  {
    String[] fields = { "" };
    TextUtil.readEntry(data.skillTable, skill, 0, 0, fields, false);
    return fields[0];
  }
}

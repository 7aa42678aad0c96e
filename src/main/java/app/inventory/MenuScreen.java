/*
 * Shows a scrolling list of five menu entries, labelled from the lines of texts[1], in a centred
 * panel, with a cursor the player moves and confirms. The constructor sizes rows from the panel
 * height; paint draws the window of rows that keeps the cursor visible; onIndexChanged toggles
 * between browsing (sortMode 0) and cursor mode (sortMode 1) and runs the chosen entry through
 * data.runMenuEntry.
 */
package app.inventory;

import javax.microedition.lcdui.Graphics;

/** The menu interface. */
public final class MenuScreen extends InventoryView
{
  public MenuScreen(AppContext context)
  {
    super(context);

    data = context.data;

    // Calculate item grid size.
    int h = measureSpan(
      selectedIndex, 2, selectedIndex, 3, true) - 8;
    itemCount = 5;
    gridSize[2] = (byte)(h / itemCount);

    if(gridSize[2] < 26)
    {
      gridSize[2] = 26;
    }

    gridSize[1] = (byte)(h / gridSize[2]);

    if(gridSize[1] > itemCount)
    {
      gridSize[1] = (byte)itemCount;
    }
  }

  final void paint(Graphics graphics)
  {
    paintPreview(graphics, selectedIndex, 0);

    // Draw border and menu options.
    short[] data2;
    short x = (data2 = this.data.layoutFrame(
      null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2,
      selectedIndex, 2))[0];
    short y = data2[1];

    short[] data3 = this.data.layoutFrame(
      null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2,
      selectedIndex, 3);

    this.data.drawPanel(
      graphics, x, y, TextUtil.screenWidth - (x << 1), data3[1] - y, 0xffe9bd,
      16, 16, 1, 5, 3);

    int iconX = -1;
    int iconY = -1;

    int r = gridSize[1];
    int start;
    // start keeps the cursor on the last visible row once it passes the window: with 3 rows and
    // cursor 4, start is 2 and rows 2, 3 and 4 show. While cursor is below itemCount, i + start is
    // too, so the modulo does not wrap.
    start = cursor - r + 1;
    if(start < 0)
    {
      start = 0;
    }

    int currentY = y + 8;
    int h = gridSize[2];

    for(int i = 0; i < r; i++)
    {
      int current = (i + start) % itemCount;

      data.drawSprite(
        graphics, data.panelSprite, TextUtil.screenWidth / 2, currentY, 20, -1, null);

      String label;
      TextUtil.drawOutlinedString(
        label = TextUtil.split(data.texts[1], '\n')[current],
        (TextUtil.screenWidth / 2) - (data.font.stringWidth(label) / 2),
        (currentY + 3) + 3, graphics, 0, 0xd09568, 20);

      // The cursor sprite sits 25 pixels right of centre on the cursor's row and is drawn only in
      // cursor mode, bobbing 1 to 3 pixels with the tick count.
      if(current == cursor)
      {
        iconX = (TextUtil.screenWidth/2) + 25;
        iconY = currentY + 10 + 2;
      }

      currentY += h;
    }

    // Selected cursor.
    if(iconX != -1 &&
       iconY != -1 && sortMode == 1)
    {
      int shift = (player.ticks[0] / 2) % 3 + 1;

    data.drawSprite(
      graphics, data.cursorSprite, iconX + shift, iconY + shift, 5, 2, null);
    }

    // Draw cursor icons if there is more options.
    // Up:
    if(start > 0)
    {
      // An arrow appears above when rows before start are hidden, and below when start + r leaves
      // entries after the window.
      data.drawSprite(
        graphics, data.arrowSprite, (TextUtil.screenWidth / 2) - 4, y, 1, 6, null);
    }

    // Down:
    if(start + r < itemCount)
    {
      data.drawSprite(
        graphics, data.arrowSprite, (TextUtil.screenWidth / 2) - 4, data3[1], 1, 5,
        null);
    }

    // Draw arrows.
    data3 = data.layoutFrame(
      null, data.panelSprite, (TextUtil.screenWidth / 2), (TextUtil.screenHeight / 2),
      selectedIndex, 1);

    paintArrows(
      graphics, (TextUtil.screenWidth - data3[0]) - 5, data3[1] + 5, 3);

    player.dirtyFlags = 0;
  }

  final void onIndexChanged(int index)
  {
    switch(index)
    {
      case 53:
      case -6:
      case -5:

        if(sortMode == 0)
        {
          sortMode = 1;
        }

        else
        {
          // In cursor mode select runs the entry under the cursor; if runMenuEntry returns true
          // the selection is reset and the method returns without setting the repaint flag.
          data.endFrame();

          if(data.runMenuEntry(cursor, 1))
          {
            resetSelection();
            return;
          }
        }

        data.endFrame();
        break;

      case 56:
      case 52:
      case 54:
      case 50:
      case -4:
      case -3:
      case -2:
      case -1:

        if(sortMode == 0)
        {
          if(index == -4 ||
             index == -3 ||
             index == 52 ||
             index == 54)
          {
            useItem(index, 6);
          }

          if(index == -2 ||
             index == 56)
          {
            sortMode = 1;
          }
        }

        else
        {
          cursor = (byte)TextUtil.stepIndex(cursor, 5, index, 6);
        }

        data.endFrame();
        break;

      case -7:

        // This key leaves cursor mode and puts the cursor back on the first entry, or closes the
        // menu from browsing.
        if(sortMode == 1)
        {
          sortMode = 0;
          cursor = 0;
          data.endFrame();
        }

        else
        {
          player.menuOpen = false;
          resetSelection();
          return;
        }

        break;
    }

    // Records this screen as index 6, the value also passed to useItem and stepIndex, and requests
    // a repaint.
    selectedIndex = 6;
    player.dirtyFlags |= 1;
  }
}

/*
 * Shows modal text boxes over the game screen and blocks the calling thread until the player
 * closes them. showDialogCore wraps the text, sizes and places the box for the chosen mode, may
 * animate it, page it or run a timed sequence, and then polls keys in a refresh-and-sleep loop
 * until a button result is set. paint, drawLines and drawItems read the same fields to draw the
 * current mode, while the key loop ticks state.counters[0], which paint uses for animation. lines,
 * markedLines, options, images, title and fadeLevel are static and are cleared when each dialog
 * ends, so the singleton acts as one shared dialog.
 */
package app.inventory;

import javax.microedition.lcdui.Graphics;

public final class DialogView
{

    private TextUtil textUtil;
    private AppContext state;
    /**
     * Wrapped text of the open dialog, drawn by paint in modes 0 and 3 to 6; set to null when the
     * dialog closes.
     */
    public static String[] lines = null;
    /**
     * Layout chosen from alignMode (0 to 6); it selects the sizing branch in showDialogCore and
     * the drawing branch in paint and drawLines.
     */
    private static byte mode = 0;
    /**
     * When non-null, paint lists each entry centred under the text with a marker beside
     * selectedOption, and showDialogCore packs that index into bits 8 and up of its result.
     */
    private static String[] options = null;

    /**
     * Inner box width in pixels: screen width minus a margin that depends on the mode.
     */
    private short width;

    /**
     * Drawn text height, capped at screenHeight-24; any overflow becomes scroll steps in
     * textUtil.scrollMax.
     */
    private short height;

    /**
     * Frame height for modes 0 to 2; layoutText also divides it by lineHeight to get the page
     * size.
     */
    private static short footerHeight;

    private short top;

    /**
     * Button bits: 1 lets the confirm keys return 1, 2 lets the back keys return 2, 4 makes both
     * return 4, and 8 forces a full redraw on close. With none of the low three bits set, every
     * handled key returns 4.
     */
    private byte buttons;
    private byte selectedOption;
    /**
     * Sprite data drawn beside or behind the text; mode 2 replaces it with uiSprites element 1.
     */
    private static short[] images = null;

    /**
     * Mode 6 fade value: it rises from 0 to 255 over the first second, holds, then falls from 0
     * toward -255 over the last second.
     */
    private static int fadeLevel = 0;

    /**
     * Name shown in the mode 1 name tag or as the mode 2 heading; mode 2 falls back to texts[97]
     * when it is empty.
     */
    public static String title = "";

    /**
     * Index of the first markedLines row drawn; layoutText advances it one page at a time.
     */
    private static int firstLine = 0;

    /**
     * Copy of lines with colour markers carried across line breaks; layoutText builds it and
     * drawLines draws it.
     */
    private static String markedLines[] = null;

    /**
     * Opening animation progress in percent, from 20 up to 100; paint scales the panel by it.
     */
    private byte openPercent;
    /**
     * In mode 1, a value of 1 puts the portrait at x 0 and the name tag at the right edge; any
     * other value mirrors them.
     */
    public byte side;
    private static DialogView instance;
    /**
     * Pixel scroll for the credits modes 4 and 5. paint adds 1 each frame and a pressed key adds 2
     * more each wait pass; it is reset to 0 afterwards.
     */
    private static short scrollOffset = 0;

    private DialogView(AppContext state)
    {
        this.state = state;
        textUtil = state.textUtil;
    }

    /**
     * Lazily creates the singleton; later calls ignore their argument and return the first
     * instance.
     */
    public static DialogView getInstance(AppContext state)
    {
        if(instance == null)
        {
            instance = new DialogView(state);
        }
        return instance;
    }

    /**
     * Drops the singleton and the shared arrays, so the next getInstance builds a fresh view;
     * mode, title and fadeLevel keep their values.
     */
    public static void reset()
    {
        instance = null;
        images = null;
        options = null;
        lines = null;
        markedLines = null;
    }

    /**
     * Any mode other than 1 clears skipAllowed, so the -7 key cannot skip. Buttons value 8 has no
     * low bits, so every handled key returns 4 and the whole screen is redrawn on close.
     */
    final void showDialog(String text, short[] icon, int alignMode)
    {
        if(alignMode != 1)
        {
            state.skipAllowed = false;
        }
        showDialogCore(text, 8, 0, null, icon, alignMode);
    }

    final void show(String text, short[] icon, int alignMode)
    {
        showDialog(text, icon, alignMode);
    }

    /**
     * Buttons 11 means yes (1), no (2) and a full redraw (8). Confirm keys return 1, which gives
     * true, and -7 or -8 return 2, which gives false. skipAllowed is cleared first so that -7
     * answers no instead of skipping.
     */
    final boolean showYesNo(String text, int alignMode)
    {
        state.skipAllowed = false;
        int result = showDialogCore(text, 11, 0, null, null, alignMode);
        if(result == 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns the chosen button code (1, 2 or 4), or 1 for skip, mode 5 and mode 6. Mode 4 returns
     * 0 because it never enters the key loop. When options is non-null, the option index is OR-ed
     * in shifted left by 8.
     */
    private int showDialogCore(String text, int buttons, int selectedIndex, String[] optionList, short icon[], int alignMode)
    {
      byte b = (byte)alignMode;
      byte buttonFlags = (byte)buttons;
      mode = b;
      width = (short)(TextUtil.screenWidth - 16);

      images = icon;

      this.buttons = buttonFlags;

      switch(mode)
      {
         // message box at the bottom of the screen
         case 0: 
              width = (short)(TextUtil.screenWidth - 28);
              lines = textUtil.wrapText(text, width, true, 0, true);
              // Here height always ends equal to footerHeight. For example, 2 lines with
              // lineHeight 12 give a footer of 27, and max(24, 27) is 27.
              footerHeight = (short)(lines.length*textUtil.lineHeight+3);
              this.height = (short) Math.max(lines.length*textUtil.lineHeight, footerHeight);
              break;
         case 1:
              // The mode 1 frame is always four lines tall; longer text is shown page by page by
              // layoutText.
              footerHeight = (short)(textUtil.lineHeight<<2);
              width = (short)(TextUtil.screenWidth - 36);
              lines = textUtil.wrapText(text, width, true, 0, true);
              this.height = (short)Math.max(lines.length*textUtil.lineHeight, footerHeight);
              break;

         case 2:
              footerHeight = (short)(textUtil.lineHeight*3);
              width = (short)(TextUtil.screenWidth - 32);
              lines = textUtil.wrapText(text, width, true, 0, true);
              // One extra line leaves room for the title row that drawLines puts above the text.
              this.height = (short)(lines.length*textUtil.lineHeight+textUtil.lineHeight);
              footerHeight = this.height;
              images  = (short[])textUtil.uiSprites.elementAt(1);

              if(title.equals(""))
              {
               title = state.texts[97];
              }
              break;

        case 3:
              width = (short)(TextUtil.screenWidth - 16);
              lines = textUtil.wrapText(text, width, true, 0, true);
              this.height = (short)(lines.length*textUtil.lineHeight);
              break;
        case 4:
        case 5:
              width = (short)(TextUtil.screenWidth - 24);
              lines = textUtil.wrapText(text, width, true, 0, true);
              this.height = (short)(lines.length*textUtil.lineHeight);
              break;
        case 6:
            // Mode 6 splits on '$' without wrapping, so each part stays on one centred row.
            lines = TextUtil.split(text, '$');
            break;
      }

      // Half a line of extra room below the text for the button labels.
      if((buttons&0x7) != 0)
      {
         this.height += textUtil.lineHeight/2;
      }

      // Keeps 24 pixels of the screen free. For example, with screenHeight 208, lineHeight 16 and
      // height 240, the limit is 184 and scrollMax is (240-184)/16 = 3, plus 2 when buttons are
      // shown.
      if(this.height>TextUtil.screenHeight-6-18)
      {
         textUtil.scrollMax = (this.height -(TextUtil.screenHeight-6-18))/this.textUtil.lineHeight;
         this.height = (short)(TextUtil.screenHeight-6-18);
           if((buttons&0x7) != 0)
         {
            textUtil.scrollMax += 2;
         }
      }
      else
      {
           textUtil.scrollMax = 0;
      }

      int selected = 0;

      textUtil.scrollPos  = 0;
      selectedOption = 0;

      // Default placement sits on the bottom edge with a 4 pixel margin; modes 1 to 3 override it
      // below.
      this.top = (short)(TextUtil.screenHeight-this.height-4);

      if(mode == 1)
      {
          this.top = (short)(TextUtil.screenHeight-footerHeight-5);

          // open the box in steps
          for(openPercent=20;openPercent<100;)
          {
              openPercent+=20;
              TextUtil.sleep(10);
          }
          // Blocks here until the player has paged through all but the last page, or has pressed
          // -7.
          layoutText(lines, footerHeight, width, this.top);
      }else if(mode == 2)
      {
          this.top = (short)(TextUtil.screenHeight/2 - height/2);

          for(openPercent=20;openPercent<100;)
          {
              openPercent+=20;
              TextUtil.sleep(10);
          }
          layoutText(lines, this.height, width, this.top);
      }else if(mode == 3)
      {
          this.top = (short)(TextUtil.screenHeight-TextUtil.screenHeight/4);
          textUtil.ticker.offset = 0;
      } else if(mode == 4)
      {
          // The credits run until every line has scrolled past the top. For example, 10 lines at
          // lineHeight 16 on a 208 pixel screen need scrollOffset 368; paint advances it, and a
          // held key adds 2 per pass.
          while(scrollOffset<lines.length*textUtil.lineHeight+TextUtil.screenHeight)
          {
                 if(textUtil.getKey() != 0)
              {
                  scrollOffset+=2;
              }
              textUtil.refresh();
          }

          scrollOffset=0;
          TextUtil.sleep(800);

      } else if(mode == 5)
      {
          // Mode 5 ends half a screen earlier because paint clips its text to the lower half.
          while(scrollOffset<lines.length*textUtil.lineHeight+TextUtil.screenHeight/2)
          {
                if(textUtil.getKey() != 0)
              {
                  scrollOffset+=2;
              }
              textUtil.refresh();
          }

          scrollOffset = 0;
              selected = 1;
          TextUtil.sleep(800);

      }else if(mode == 6)
      {
          // fade in for one second, hold, then fade out over the last second
          fadeLevel = 0;
          state.timerStart = System.currentTimeMillis();

          while((System.currentTimeMillis() - state.timerStart) < 3000L)
          {
              if((System.currentTimeMillis() - state.timerStart) < 1000L)
              {
                 // For example, 500 ms after the start gives 255*500/1000 = 127. Between 1000 and
                 // 2000 ms the last value from the first second is kept.
                 fadeLevel = (int)((255L*(System.currentTimeMillis() - state.timerStart))/1000L);
              } else
              if((System.currentTimeMillis() - state.timerStart) > 2000L)
              {
                 // For example, 2500 ms gives -(255*500/1000) = -127; paint reads the negative
                 // sign as the fade-out phase.
                 fadeLevel = -(int)((255L*((System.currentTimeMillis() - state.timerStart)-2000L))/1000L);
              }

              textUtil.refresh();
              TextUtil.sleep(20);
          }
              // Timed sequences finish with result 1 and skip the key loop.
              selected = 1;
          fadeLevel = 0;
      }

// A pending -7 is kept so that it reaches the key loop and closes the dialog at once; any other
// key left over is discarded.
if(textUtil.getKey() != -7)
{
textUtil.clearKey();
}

while(selected == 0 && mode!=4)
{
  int v;
  if((v = textUtil.getKey()) != 0)
  {
    if(textUtil.scrollMax > 0)
    {
          // Every key first updates the scroll position while there is overflow, so the same key
          // can both scroll and close the dialog.
          textUtil.scrollPos = TextUtil.stepIndex(textUtil.scrollPos, textUtil.scrollMax, v, 2);
    }
    switch(v)
    {

    case -7:
        // Skipping takes priority: it flags state.skipped and returns 1 without looking at the
        // button bits.
        if(state.skipAllowed) { state.skipped = true; selected = 1; break; }
        
        // The checks run in order and later ones override earlier ones: bit 2 gives 2, otherwise
        // bit 4 gives 4.
        if((buttons&0x7) == 0) selected = 4;
        
        if((buttons&2) == 2)
        {
           selected = 2;
        } else if((buttons&4) == 4)
        {
           selected = 4;
        }
        break;
    case -8:
        if((buttons&0x7) == 0) selected = 4;
        if((buttons&2) == 2)  selected = 2; else if((buttons&4) == 4)  selected = 4;
        break;
    case -6:
    case -5:
    case 53:
        // Bit 4 overrides bit 1. For example, buttons 5 returns 4 for a confirm key.
        if((buttons&0x7) == 0) selected = 4;
        if((buttons&1) == 1) selected = 1;
        if((buttons&4) == 4)
        {
           selected = 4;
        }
        break;
    }
  }

  // Marks the dialog area dirty and advances the frame counter that paint uses for sprite frames
  // and the prompt bounce.
  state.dirtyFlags |= 1;
  state.counters[0]++;
  textUtil.refresh();
  TextUtil.sleep(50);
  textUtil.frameCount++;
}
// Consumes the closing key so it does not reach the caller's own input handling.
textUtil.clearKey();

              images = null;
              // For example, option 2 confirmed with result 1 gives 1 | (2 << 8) = 513.
              if(options != null) selected|= this.selectedOption << 8;
              lines = null;
              markedLines = null;
              title = "";
                 options = null;
              fadeLevel = 0;
              // Bit 8 marks every dirty flag and repaints once, so the whole screen is redrawn
              // after the box disappears.
              if((buttons&8) != 0)
              {
                     state.dirtyFlags = 127;
                     textUtil.refresh();
              }

return selected;
}

  /**
   * Stores the box geometry, builds markedLines and then waits for a key between pages. It returns
   * early on -7 and leaves that key pending for showDialogCore.
   */
  private void layoutText(String lines[], int height, int width, int top)
  {
      int k;
      firstLine = 0;
      markedLines = null;
      textUtil.clearKey();
      this.height = (short)height;
      this.width = (short)width;
      this.top = (short)top;
      markedLines = new String[lines.length];

      markedLines[0] = "";
      for(k = 0; k < lines.length; k++)
      {
          markedLines[k] =lines[k];
      }

      // carry a colour marker that is not closed by '*' over to the next line
      for(k = 0; k < lines.length; k++)
      {
          boolean hasColorMark = false;
          int colorIndex = 0;
          for(int i = 0; i < markedLines[k].length(); i++)
          {
              if(markedLines[k].charAt(i) == '&')
              {
                  hasColorMark = true;
                  colorIndex = i + 1;
              }
              if(hasColorMark && markedLines[k].charAt(i) == '*')
              {
                  hasColorMark = false;
              }
          }

          if(hasColorMark && k + 1 < lines.length)
          {
              markedLines[k + 1] = "&" + markedLines[k].charAt(colorIndex) + markedLines[k + 1];
          }
      }

      // show the text a page at a time, waiting for a key between pages
      for(int index=0; index + footerHeight/textUtil.lineHeight -1 < lines.length;)
      {
        // Only the confirm keys (-6, -5, 53) or -7 turn the page; every other key keeps the loop
        // redrawing.
        while (textUtil.getKey() != -6 && textUtil.getKey() != -7 && textUtil.getKey() != -5 && textUtil.getKey() != 53)
          {
              textUtil.frameCount ++;
          state.counters[0]++;
          state.dirtyFlags |= 1;
          textUtil.refresh();
          TextUtil.sleep(50);
          }
          // Returning without clearing leaves -7 pending; showDialogCore keeps it and closes the
          // dialog.
          if(textUtil.getKey() == -7)
          {
              return;
          }
          textUtil.clearKey();
          index+=footerHeight/textUtil.lineHeight-1;
          firstLine = index;
      }

      textUtil.clearKey();
  }

  /**
   * Draws up to maxLines rows of markedLines from firstLine, one character at a time, so that '&'
   * plus a digit changes the colour and '*' resets it to white. Modes 1 and 2 first add a
   * portrait, name tag or title.
   */
  private void drawLines(Graphics g, int x, int y, short images[], int maxLines, int color)
  {
      int lineY = y;
      int first;
      int i;
      int colorCode;
      int count;
      switch(mode)
      {
      case 1:
      {
          if(images != null)
          {
              if(side == 1)
                 textUtil.drawSprite(g, images, 0, TextUtil.screenHeight-footerHeight-5, state.counters[0]/2, -1, null);
              else
                 textUtil.drawSprite(g, images, TextUtil.screenWidth, TextUtil.screenHeight-footerHeight-5, state.counters[0]/2, -1, null);
          }
          if(!title.equals(""))
          {
              if(side == 1)
              {
                     textUtil.drawSprite(g, textUtil.nameTag, TextUtil.screenWidth, y-4, 2, -1, null);
                     g.setColor(0xffffff);
                     TextUtil.drawOutlinedString(title, TextUtil.screenWidth-50, y-6-17, g, 0xffffff, 0, 17);
              }
              else
              {
                     textUtil.drawSprite(g, textUtil.nameTag, 0, y-4, 3, -1, null);
                     g.setColor(0xffffff);
                     TextUtil.drawOutlinedString(title, 50, y-6-17, g, 0xffffff, 0, 17);
              }
          }
      } break;

      case 2:
      {
          if(images != null)
          {
              if(!title.equals(""))
              {
                    textUtil.drawSprite(g, images, TextUtil.screenWidth/2-textUtil.font.stringWidth(title)/2-10, y+3, 9, -1, null);
                     g.setColor(0xffffff);
                     g.drawString(title, TextUtil.screenWidth/2-textUtil.font.stringWidth(title)/2, y, 0);
                     // The title takes the first row, so the text starts one line lower.
                     lineY = y + textUtil.lineHeight;
              }
          }
      } break;
      }
      // Clips to the box height so that rows outside the box are cut off.
      g.setClip(x, y, TextUtil.screenWidth, height);
      if(markedLines.length>maxLines)
      count=maxLines; else count = markedLines.length;

      if(firstLine >= 0)
      first=firstLine; else first=0;

      colorCode = 0;

      for(i=0;i<count;)
      {
          // Stops at the end of markedLines or at a null row instead of wrapping back to the
          // start.
          int row = (i+first)%markedLines.length;
          if(i+first >= markedLines.length || markedLines[row] == null)
          {
              break;
          }

          int offsetX = 0;
          for(int j = 0; j < markedLines[row].length();)
          {
              if(markedLines[row].charAt(j) == '&')
                 colorCode = (byte)Integer.parseInt(markedLines[row].substring(j + 1, j + 2));
              else
              if(markedLines[row].charAt(j) == '*')
                 colorCode = 0;
              else
              if(j <= 0 || markedLines[row].charAt(j - 1) != '&')
              {
                  // A line that starts while a colour is active gets the marker prepended for
                  // later frames. The loop then steps over the new marker and still draws the line
                  // in this frame.
                  if(j == 0 && row != markedLines.length - 1 && colorCode != 0)
                  {
                      markedLines[row] = "&" + colorCode + markedLines[row];
                  }
                  else
                  {
                        switch (colorCode)
                        {
                         case 1:
                           g.setColor(0xff0000);
                           break;
          
                         case 2:
                           g.setColor(0x70f3ff);
                         
                           break;
          
                         case 0:
                         default:
                           g.setColor(0xffffff);
                           break;
                        }
          
                     if(mode == 2)
                        {
                                int width = textUtil.textWidth(markedLines[row]);
                                // Mode 2 centres each row within the box width.
                                g.drawString(String.valueOf(markedLines[row].charAt(j)), x + 1 + offsetX + this.width / 2 - width / 2, lineY , 0);
                        } else
                        {
                                g.drawString(String.valueOf(markedLines[row].charAt(j)), x + 1 + offsetX,lineY + 2, 0);
                        }
          
                        // Advances by the width of the single character just drawn.
                        offsetX += textUtil.font.stringWidth((new StringBuffer()).append(markedLines[row].charAt(j)).toString());
                  }
              }
              j++;
          }
    lineY += textUtil.lineHeight;
          i++;
      }
      g.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
  }

  /**
   * Draws the rows of items that fit in maxHeight, starting at offset, with an optional sprite to
   * the left. Rows starting with '#' are drawn highlighted, and scroll arrows are drawn when
   * paintArrows is true.
   */
  final void drawItems(Graphics g, int startX, int startY, int maxWidth, int maxHeight,
                     String items[], int offset, short vars[], int color1,
                     int color2,boolean paintArrows)
  {
    int shift = 0;
    if(vars != null)
    {
              short bounds[] = new short[4];
      // The sprite is moved by its frame bounds so it lands at startX and startY, and the text is
      // pushed right by bounds[2]-bounds[0].
      textUtil.frameBounds(0, 0, vars[0], bounds, -1);
      textUtil.drawSprite(g, vars, startX - bounds[0], startY - bounds[1], textUtil.frameCount, -1, null);
        shift+= bounds[2]-bounds[0];
    }

    g.setClip(startX,startY,maxWidth,maxHeight);

    int pixelOffset = startY+1;
    int maxVisibleRows = maxHeight / textUtil.lineHeight;

    for(int i = 0; i < maxVisibleRows && i + offset < items.length; i++)
    {
     int index = i + offset;

      // lines starting with '#' are drawn highlighted
      if(items[index].length() > 0 && items[index].charAt(0) == '#')
      {
       // A highlighted row takes one extra pixel above and one below.
       pixelOffset++;
       TextUtil.drawHighlightedString(items[index].substring(1), startX+shift+1, pixelOffset ,g, 0x3D67F2, 0xCFCFCF);
       pixelOffset++;
      } else
      {
            TextUtil.drawOutlinedString(items[index], shift+startX+1, pixelOffset, g, color1, color2,20);
      }
      pixelOffset += textUtil.lineHeight;
    }
    g.setClip(0,0,TextUtil.screenWidth,TextUtil.screenHeight);

    // The up arrow shows once the list is scrolled; the down arrow shows while scrollPos+1 is
    // still below scrollMax.
    if(textUtil.scrollPos > 0 && paintArrows)
    {
       textUtil.drawSprite(g, textUtil.uiSprites,TextUtil.screenWidth/2-5, TextUtil.screenHeight-19, 4, 2, null);
    }

    if(textUtil.scrollPos+1 < textUtil.scrollMax && paintArrows)
    {
        textUtil.drawSprite(g, textUtil.uiSprites,TextUtil.screenWidth/2+4, TextUtil.screenHeight-19, 4, 3, null);
    }
  }

  /**
   * Draws the box for the current mode, then the option list, the continue prompt and the yes or
   * no labels, all positioned from top, width and height.
   */
  final void paint(Graphics g)
  {
    int startX = (TextUtil.screenWidth - width)/2;
    int startY = this.top;
    int endY = height+startY;

    int rightX = TextUtil.screenWidth-2;

    switch(mode)
    {

      case 0:
           textUtil.drawPanel(g, 0, TextUtil.screenHeight-footerHeight-25, TextUtil.screenWidth, footerHeight +25, 0x130D0D, 12, 12, 1, 8, 0);
       // Mode 0 passes images as the sprite that drawItems puts to the left of the text, and
       // scrolls by textUtil.scrollPos.
       drawItems(g, startX, startY-5, width, height, lines, textUtil.scrollPos, images, 0xffffff, 0, true);
       startY += lines.length*textUtil.lineHeight-5;
       break;
      case 1:
      case 2:
         int w = (TextUtil.screenWidth - 10)/2;

         // The panel grows outward around the middle as openPercent rises, and reaches full width
         // and footerHeight+5 at 100.
         textUtil.drawPanel(g, 0 + (w-w*this.openPercent/100), this.top+(footerHeight/2-footerHeight/2*this.openPercent/100), TextUtil.screenWidth*this.openPercent/100, (footerHeight+5)*this.openPercent/100, 0x130D0D, 12, 12, 1, 8, 0);
         // Text appears only once the box is fully open and layoutText has built markedLines.
         if(this.openPercent >= 100 && markedLines != null)
         {
             if(mode == 2)
             {
             int line = lines.length;
                   drawLines(g, startX, startY+5, images, line, 0xffffff);
                 } else
             {
                   // Mode 1 shows 3 rows, which matches the page size that layoutText steps by.
                   drawLines(g, startX, startY+4, images, 3, 0xffffff);
                 }
         }
      rightX-=5;
      endY+=2;
      break;
      case 3:
          textUtil.font.stringWidth(lines[0]);
          textUtil.font.stringWidth(lines[0]);
          g.setColor(0xffffff);
          g.drawString(lines[0], TextUtil.screenWidth/2-textUtil.font.stringWidth(lines[0])/2, TextUtil.screenHeight - TextUtil.screenHeight/4, 0);
          break;
      case 4: {
        g.setColor(0);
        g.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        int j = TextUtil.screenHeight;
        int i;

          // Credits start at the bottom edge and move up by scrollOffset, drawing at most 30
          // lines.
          for(i=0;i<30;i++)
          {
              if(i >= lines.length) break;
            TextUtil.drawOutlinedString(lines[i], 12, j-scrollOffset, g, 0xffffff, 0, 20);
            j+= textUtil.lineHeight;
          }

          // Each paint advances the credits one pixel; showDialogCore stops once the offset passes
          // its threshold.
          scrollOffset++;
          } break;
      case 5: {
        g.setColor(0);
        g.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);

            textUtil.drawSprite(g, textUtil.spriteSets[state.slots[1][1]][0], TextUtil.screenWidth/2, TextUtil.screenHeight/2, state.counters[0]/2, -1, null);

        int j = TextUtil.screenHeight;
        int i;
    // Mode 5 keeps the text to the lower half, below the centred sprite.
    g.setClip(0, TextUtil.screenHeight/2, TextUtil.screenWidth, TextUtil.screenHeight/2);
        for(i=0;i<30;i++)
          {
              if(i >= lines.length) break;
            TextUtil.drawOutlinedString(lines[i], 12, j-scrollOffset, g, 0xffffff, 0, 20);
            j+= textUtil.lineHeight;
          }

          scrollOffset++;

          }
          break;
          case 6: {
        g.setColor(0);
        g.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
        // The sign picks the colour passed to drawFade: white while fading out, black while fading
        // in.
        if(fadeLevel < 0)
        {
              TextUtil.drawFade(g, 0xffffff,fadeLevel);
        } else
        {
          TextUtil.drawFade(g, 0,fadeLevel);
        }

          for(int i=0;i<lines.length;i++)
          {
            // Rows are 20 pixels apart and start n*10 pixels above the middle, so the block sits
            // around the screen centre.
            g.drawString(lines[i], TextUtil.screenWidth/2-textUtil.font.stringWidth(lines[i])/2, TextUtil.screenHeight/2 - lines.length*10+i*20, 0);
          }

          // With endY at -20 the option loop below breaks at once, so mode 6 shows no options.
          endY = -20;
        }
        break;
    }
    
      g.setClip(startX, startY, width, height);
      if(options != null)
      {
              int centerX = startX+width/2;
              for(int i=0;i<options.length;)
              {
                  // Options stop at the bottom of the box.
                  if(startY >= endY) break;
                  int halfWidth = textUtil.font.stringWidth(options[i])/2;
                  TextUtil.drawOutlinedString(options[i],centerX-halfWidth,startY,g, 0x5A362C, 0xD09568, 20);
                  if(i == selectedOption)
                  {
                    textUtil.drawSprite(g, textUtil.uiSprites, centerX-halfWidth-12, startY+textUtil.lineHeight/2, 4, 1, null);
           }
                 i++;
                 startY+=textUtil.lineHeight;
              }
      }

    g.setClip(0,0,TextUtil.screenWidth,TextUtil.screenHeight);

    // Without yes or no buttons, modes 0 to 2 show a continue arrow that bobs 1 to 3 pixels with
    // the frame counter. Mode 1 also adds a skip label.
    if((buttons&0x7)==0 && mode<3)
    {
    int bounce = state.counters[0]/2%3+1;
    if(mode==1)
        {
          textUtil.drawSprite(g, textUtil.uiSprites, 15, endY-1-14+bounce, 10, 0, null);
          textUtil.drawSprite(g, textUtil.uiSprites, 15, endY-1-14+bounce, 10, 1, null);
      InventoryView.drawLabels(g, "","跳过", (TextUtil.screenWidth - width)/2, TextUtil.screenHeight-2,0xffffff);
    }else
    {
          textUtil.drawSprite(g, textUtil.uiSprites, rightX-12, endY-1-10+bounce, 10, 0, null);
          textUtil.drawSprite(g, textUtil.uiSprites, rightX-12, endY-1-10+bounce, 10, 1, null);
    }
    }

    // The no label is drawn on the line after the last option row; mode 3 never shows button
    // labels.
    if((buttons&2) == 2 && mode!=3) {

      InventoryView.drawLabels(g, "","否", (TextUtil.screenWidth - width)/2, startY+textUtil.lineHeight-2,0xffffff);
    }

    if((buttons&1) == 1 && mode!=3) {

      InventoryView.drawLabels(g, "是","", (TextUtil.screenWidth - width)/2, startY+textUtil.lineHeight-2,0xffffff);
    }
  }
}

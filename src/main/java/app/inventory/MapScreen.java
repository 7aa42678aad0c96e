/*
 * Draws a node-and-link map inside a centred panel and lets the player move a cursor from node to
 * node with the keypad. The constructor fills lookup tables indexed by node number (screen
 * positions, links, neighbours per direction) plus one node per inventory slot, and starts the
 * cursor on player.mapId. paint reads those tables and player state; onIndexChanged switches
 * between browsing (sortMode 0) and cursor mode (sortMode 1), moving the cursor through step. Keys
 * that do not close or reset the screen set bit 1 of player.dirtyFlags, which paint clears after
 * drawing.
 */
package app.inventory;

import javax.microedition.lcdui.Graphics;

/** The map interface. */
public final class MapScreen extends InventoryView
{
  /**
   * Node index for each entry of player.slots, or -1 where a slot has no marker; paint reads it
   * only for slots whose first value is 1 or 2.
   */
  private short[] targetNodes;
  /**
   * Indexed by node number; entry 0 and the last three are {-1,-1}, and some nodes share a spot,
   * as 26 and 27 both sit at (73,57).
   */
  private short[][] nodePositions;
  private byte[][] links;
  /**
   * Pixels trimmed from each end of a link so lines stop at the edge of the 4x4 node squares
   * instead of running through them.
   */
  private byte linkOffset;
  /**
   * originX and originY are added to every table position before drawing, so table coordinates are
   * relative to (5,20).
   */
  private int originX;
  private int originY;
  /**
   * Pixel position of the cursor node, kept in step with cursorIndex by the constructor and step.
   */
  private short cursorX;
  private short cursorY;
  /**
   * Node under the cursor; it also picks the line of texts[7] drawn as the map name.
   */
  private byte cursorIndex;

  /**
   * Columns by direction are 0 down, 1 right, 2 up, 3 left: node 1 at (44,90) leads to 10 at
   * (44,106), 18 at (73,90), 31 at (43,42) and 2 at (27,90). An entry equal to its own row, as row
   * 3's up and left, leaves the cursor in place.
   */
  private byte[][] moveTable;

  public MapScreen(AppContext context)
  {
    super(context);

    // Map links: the two node indices, then 1 for horizontal lines and
    // 0 for vertical ones.
    links = new byte[][]
    {
      {2,1,1},
      {3,2,1},
      {3,4,0},
      {4,5,0},
      {5,6,1},
      {6,7,0},
      {7,8,0},
      {6,9,1},
      {10,9,0},
      {11,12,1},
      {12,13,1},

      {14,12,0},
      {14,17,1},
      {13,15,0},
      {15,16,0},
      {11,18,0},
      {18,19,1},
      {19,20,0},
      {18,21,0},
      {21,22,0},
      {22,23,0},

      {23,24,0},
      {23,25,1},
      {26,11,0},
      {28,26,0},
      {30,28,1},
      {31,30,1},
      {32,31,1},
      {32,35,0},
      {34,32,0},
      {28,36,1},

      {37,36,0},
      {38,37,0},
      {39,38,1},
      {37,41,1},
      {41,42,1},
      {43,42,0},
      {43,47,1},
      {47,50,0},
      {42,51,0},
      {51,52,0},

      {52,53,0},
      {53,54,0},
      {54,56,0},
      {56,57,0}
    };

    linkOffset = 2;

    // Map node marked for each slot.
    targetNodes = new short[]
    {
      1,1,
      2,1,
      1,3,
      1,8,
      1,10,

      16,20,
      22,24,

      30,32,
      34,37,
      37,39,

      39,50,
      40,51,
      57,2,

      -1,-1,
      -1,-1,
      -1,-1,
      -1,-1,
      -1,-1,
      -1,-1,
      -1,-1,
      -1,-1,
      -1,-1,
      -1
    };

    originX = 5;
    originY = 20;

    // Next node for each of the four cursor directions, per node.
    moveTable = new byte[][]
    {
      {-1,-1,-1,-1},

      {10,18,31,2},
      {6,1,35,3},
      {4,2,3,3},
      {5,10,3,4},
      {5,6,4,5},
      {7,9,2,5},
      {8,23,6,7},
      {8,24,7,8},
      {9,22,10,6},
      {9,21,1,4},

      {18,12,26,11},
      {19,13,14,11},
      {15,52,17,12},
      {12,17,36,26},
      {16,53,13,19},
      {20,54,15,21},
      {13,17,41,14},
      {21,19,11,1},
      {25,15,12,18},
      {20,56,16,22},

      {22,16,18,10},
      {23,20,21,9},
      {24,25,22,7},
      {24,24,23,8},
      {25,57,19,23},
      {11,14,28,35},
      {11,14,28,35},
      {26,36,39,30},
      {26,36,39,30},
      {30,28,30,31},

      {1,30,31,32},
      {35,31,34,32},
      {35,31,34,32},
      {32,37,34,34},
      {2,26,32,35},
      {14,51,37,28},
      {36,41,38,34},
      {37,40,38,39},
      {28,38,39,39},
      {41,43,40,38},

      {17,42,40,37},
      {51,50,43,41},
      {42,47,43,40},
      {42,47,43,40},
      {42,47,43,40},
      {42,47,43,40},
      {50,47,47,43},
      {50,47,47,43},
      {50,47,47,43},
      {51,50,47,42},

      {52,52,50,36},
      {53,52,51,13},
      {54,53,52,15},
      {56,54,53,16},
      {56,54,53,16},
      {57,56,54,20},
      {57,56,56,25},

      {28,38,39,39},
      {28,38,39,39},
      {28,38,39,39},

      {-1,-1,-1,-1},
      {-1,-1,-1,-1},
      {-1,-1,-1,-1}
    };

    // Map node positions: X, Y.
    nodePositions = new short[][]
    {
      {-1,-1},

      {44,90},
      {27,90},
      {12,90},
      {12,106},
      {12,122},
      {27,122},
      {27,138},
      {27,154},
      {44,122},
      {44,106},

      {73,73},
      {88,73},
      {104,73},
      {88,57},
      {104,90},
      {104,106},
      {104,57},
      {73,90},
      {88,90},
      {104,122},

      {73,106},
      {73,122},
      {73,138},
      {73,154},
      {88,138},
      {73,57},
      {73,57},
      {73,42},
      {73,42},
      {58,42},

      {43,42},
      {27,42},
      {27,42},
      {27,25},
      {27,57},
      {88,42},
      {88,25},
      {88,8},
      {73,8},
      {104,8},

      {104,25},
      {119,25},
      {119,9},
      {119,9},
      {119,9},
      {119,9},
      {134,9},
      {134,9},
      {134,9},
      {134,25},

      {134,42},
      {149,73},
      {149,90},
      {149,106},
      {149,106},
      {149,122},
      {134,138},
      {73,8},
      {73,8},
      {73,8},

      {-1,-1},
      {-1,-1},
      {-1,-1}
    };

    // Store general information.
    data = context.data;

    // Set cursor position.
    cursorX = (short)nodePositions[player.mapId][0];
    cursorY = (short)nodePositions[player.mapId][1];
    // The cursor opens on the player's own node, so the first name shown is that node's.
    cursorIndex = player.mapId;

    // Store the player's target node.
    filterMode = player.targetNode;
  }

  /**
   * Draws in layers: preview, panel frame, clipped map image, node squares, links, player marker,
   * blinking cursor, cursor node name, slot markers, the four bobbing arrows in cursor mode, then
   * the side arrows.
   */
  final void paint(Graphics graphics)
  {
    paintPreview(graphics, selectedIndex, 0);

    // Draw main frame with map.
    short[] data2;
    // The results of measure with 2 and 3 are used as the panel's top-left and lower-right
    // corners; width screenWidth - 2x keeps equal margins, e.g. 176 wide with x 10 gives 156.
    short x = (data2 = this.data.measure(
      null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2,
      selectedIndex, 2))[0];

    short y = data2[1];

    short[] data3;
    short x2 = (data3 = this.data.measure(
      null, this.data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2,
      selectedIndex, 3))[0];

    short y2 = data3[1];

    this.data.drawPanel(
      graphics, x, y, TextUtil.screenWidth - (x << 1), y2 - y, 0xffe9bd, 16, 16, 1,
      5, 3);

    // Draw map nodes.
    // Set map clipping region.
    int[] clip =
    {
      x + 4,
      y + 4,
      x2 - x - 7,
      y2 - y - 4 - 4
    };

    // The clip starts 4 pixels inside the left and top edges and ends 3 inside the right and 4
    // above the bottom, so nodes and links drawn after it cannot cover the frame.
    graphics.setClip(
      clip[0], clip[1], clip[2],
      clip[3]);

    // Map image:
    short[] mapClip = new short[]
    {
      (short)(x + 3), (short)y, (short)(x2 - 2), (short)(y2 - 4)
    };

    data.drawSprite(
      graphics, data.icons, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 20,
      0, mapClip);

    // i is shared by the three loops below.
    int i = 0;

    // Draw nodes:
    for(; i<0x3f; i++)
    {
      graphics.setColor(0);
      // Draws the first 63 entries of nodePositions as 4x4 outlines centred on each offset
      // position.
      graphics.drawRect(
        nodePositions[i][0] - 2 + originX,
        nodePositions[i][1] - 2 + originY, 4, 4);
    }

    // Draw node links:
    for(i=0; i<links.length; i++)
    {
      graphics.setColor(0);
      // Horizontal links (flag 1) move the start x right and the end x left by linkOffset,
      // vertical links do the same to y; every link lists its left or upper node first, so both
      // ends shrink inward, e.g. {3,4,0} runs at x 17 from y 90+20+2=112 to 106+20-2=124.
      graphics.drawLine(
        nodePositions[links[i][0]][0] + originX +
          (links[i][2] == 1 ? linkOffset : 0),
        nodePositions[links[i][0]][1] + originY +
          (links[i][2] == 0 ? linkOffset : 0),
        nodePositions[links[i][1]][0] + originX -
          (links[i][2] == 1 ? linkOffset : 0),
        nodePositions[links[i][1]][1] + originY -
          (links[i][2] == 0 ? linkOffset : 0));
    }

    // Draw player's position:
    data.drawSprite(
      graphics, data.icons, nodePositions[player.mapId][0] + originX,
      nodePositions[player.mapId][1] + originY, 15, 0, mapClip);

    // v flips between 0 and 1 every 4 ticks, so the cursor alternates frames 11 and 12: ticks 0 to
    // 3 give 11, 4 to 7 give 12.
    int v = (player.ticks[0] / 4) % 2;

    if(sortMode == 1)
    {
      data.drawSprite(
        graphics, data.cursorIcon, cursorX + originX, cursorY + originY,
        11 + v, -1, mapClip);
    }

    graphics.setColor(0xffffff);
    // The name comes from the cursor node, not the player's node, and is centred horizontally at
    // the y of the panel's lower corner.
    String textString = TextUtil.getLine(data.texts[7], cursorIndex);

    // Map name:
    short[] namePoint = data.measure(
      null, data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2,
      selectedIndex, 3);

    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the x computed here is the string's left edge.
    graphics.drawString(
      textString + "", TextUtil.screenWidth / 2 - (data.font.stringWidth(
        textString) / 2), namePoint[1], 20);

    // Draw quest icons:
    for(i=0; i<player.slots.length; i++)
    {
      // Marks the target node of each slot whose first value is 1 or 2 and whose targetNodes entry
      // is not -1, with frame 1 of the icon set whose frame 0 marks the player.
      if((player.slots[i][0] == 1 ||
          player.slots[i][0] == 2) &&
         targetNodes[i] != -1)
      {
        int nodeX = nodePositions[targetNodes[i]][0] + originX;
        int nodeY = nodePositions[targetNodes[i]][1] + originY;

        data.drawSprite(graphics, data.icons, nodeX, nodeY, 15, 1, mapClip);
      }
    }

    // Draw directional arrows in paging mode:
    if(sortMode == 1)
    {
      // offset cycles 1, 2, 3 every 2 ticks, pushing the four arrows out from the panel edges and
      // back so they bob.
      int offset = (player.ticks[0] / 2) % 3 + 1;

      // Down:
      data.drawSprite(
        graphics, data.cursorIcon, (TextUtil.screenWidth/2) - 4,
        y2 - 7 + offset, 4, 3, null);

      // Up:
      data.drawSprite(
        graphics, data.cursorIcon, (TextUtil.screenWidth/2) - 4, y - offset, 4, 2,
        null);

      // Right:
      data.drawSprite(
        graphics, data.cursorIcon, x2 - 7 + offset, (y + y2) / 2, 4, 1, null);

      // Left:
      data.drawSprite(
        graphics, data.cursorIcon, x + 7 - offset, (y + y2) / 2, 4, 0, null);
    }

    // Draw arrows.
    if(filterMode != -1)
    {
      // While a target node is held the side arrows use style 1 at the panel corner; otherwise
      // style 2, moved 5 pixels in and 5 down.
      data3 = data.measure(
        null, data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2,
        selectedIndex, 1);

      paintArrows(graphics, (TextUtil.screenWidth - data3[0]), data3[1], 1);
    }

    else
    {
      data3 = data.measure(
        null, data.panelSprite, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2,
        selectedIndex, 1);

      paintArrows(
        graphics, (TextUtil.screenWidth - data3[0]) - 5, data3[1] + 5, 2);
    }

    // With the flags cleared, no further repaint is requested until onIndexChanged sets bit 1
    // again.
    player.dirtyFlags = 0;
  }

  /**
   * Follows one moveTable entry; direction must be 0 to 3, and the result indexes nodePositions
   * directly. Example: on node 3, step(0) reads 4 and moves the cursor to (12,106).
   */
  private void step(int direction)
  {
    // Step into the given direction.
    cursorIndex = moveTable[cursorIndex][direction];

    // Update map position.
    cursorX = (short)nodePositions[cursorIndex][0];
    cursorY = (short)nodePositions[cursorIndex][1];
  }

  /**
   * Codes 50, 52, 53, 54 and 56 are the Canvas keypad constants for 2, 4, 5, 6 and 8; the negative
   * codes are device keys handled alongside them.
   */
  final void onIndexChanged(int index)
  {
    switch(index)
    {
      case 53:
      case -6:
      case -5:

        // The first select enters cursor mode; a later one, while a target node is held, clears
        // player.targetNode, returns to browsing and resets the selection, leaving before the
        // repaint flag is set.
        if(sortMode == 0)
        {
          sortMode = 1;
        }

        else if(filterMode != -1)
        {
          player.targetNode = -1;
          sortMode = 0;
          resetSelection();
          return;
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
          // In browsing mode the left and right keys go to useItem with this screen's index 4 and
          // the down keys enter cursor mode; up keys only end the frame.
          if(index == -4 ||
             index == -3 ||
             index == 52 ||
             index == 54)
          {
            useItem(index, 4);
          }

          if(index == -2 ||
             index == 56)
          {
            sortMode = 1;
          }

          data.endFrame();
          break;
        }

        // Map movement.
        if(index == 56 ||
           index == -2)
        {
          // Down keys step direction 0, up keys 2, right keys 1 and left keys 3, matching the
          // column order of moveTable.
          step(0);
        }

        if(index == 50 ||
           index == -1)
        {
          step(2);
        }

        if(index == 54 ||
           index == -4)
        {
          step(1);
        }

        if(index == 52 ||
           index == -3)
        {
          step(3);
        }

        data.endFrame();
        break;

      case -7:

        // In cursor mode this key returns to browsing only when no target node is held; a held
        // target keeps the cursor mode.
        if(sortMode == 1)
        {
          if(filterMode == -1)
          {
            // Exit paging mode.
            sortMode = 0;
          }

          data.endFrame();
        }

        else
        {
          if(filterMode == -1)
          {
            // From browsing with no target held, the menu closes and the method returns before the
            // repaint flag is set.
            player.menuOpen = false;
            resetSelection();
            return;
          }

          data.endFrame();
        }

        break;
    }

    // Records this screen as index 4, which paint passes to measure, and requests a repaint
    // through bit 1.
    selectedIndex = 4;
    player.dirtyFlags |= 1;
  }
}

package app.inventory;

import java.util.Vector;

/**
 * Grid path search ordered by steps taken plus Manhattan distance. It reuses one node per cell
 * across calls.
 */
public final class Pathfinder
{
  Vector open;
  Vector closed;
  Vector path;

  // The matrix holding the node and terrain collision information.
  // Flags: 1 - blocked, 0 - non-blocked.
  private int[][] flags;

  // The walk directions as x and y offsets.
  private byte[][] directions;

  private byte goalX = 0;
  private byte goalY = 0;

  private TreeNode[][] nodes;
  private TreeNode current;
  private AppContext map;

  /**
   * mx and my must not exceed 127, because cell loops and coordinates are held in bytes. findPath
   * replaces the directions given here.
   */
  public Pathfinder(AppContext map, byte startX, byte startY, byte endX,
    byte endY, byte[][] directions, int mx, int my)
  {
    // Store map information.
    this.map = map;

    // Store directions.
    this.directions = directions;

    // Create flags matrix.
    flags = new int[my][mx];

    // Create open and closed node lists.
    open = new Vector (10);
    closed = new Vector (10);

    // Create path.
    path = new Vector();

    nodes = new TreeNode[flags.length][flags[0].length];

    for(byte row = 0; row < flags.length; row++)
    {
      for(byte col = 0; col < flags[0].length; col++)
      {
        // Each cell's node keeps its column in kind (x) and its row in level (y).
        nodes[row][col] = new TreeNode(this, null, col, row);
      }
    }

    // Set the starting node.
    current = new TreeNode(this, null, (byte)0, (byte)0);
  }

  /**
   * The outer border rows and columns are skipped, so this never marks them. Tile id 0 is blocked.
   * Any other id is blocked when the low nibble of table[2*id - 1] is set. terrain must not be
   * larger than the flags grid.
   */
  final void scanObstacles(int[][] terrain)
  {
    // Mark blocked tiles.
    for(int row = 1; row < terrain.length - 1; row++)
    {
      for(int col = 1; col < terrain[0].length - 1; col++)
      {
        int tileId = (terrain[row][col] >> map.shifts[1]) &
                     map.masks[0];

        tileId <<= 1;

        if(tileId < 2 ||
           (map.table[tileId - 1] & 0x0f) != 0)
        {
          // Mark tile as blocked.
          flags[row][col] |= 1;
        }
      }
    }
  }

  /**
   * Only bit 1 is touched; any other bits in the cell are kept.
   */
  final void setBlocked(int x, int y)
  {
    // Mark as blocked.
    flags[y][x] |= 1;
  }

  final void clearBlocked(int x, int y)
  {
    // Mark as non-blocked.
    flags[y][x] &= ~1;
  }

  // Function for determining the shortest path.
  final void findPath(byte nodeX, byte nodeY, byte nodeFinalX, byte nodeFinalY,
    byte[][] directions)
  {
    // Remove any previously stored path.
    path.removeAllElements();

    // Clear lists.
    open.removeAllElements();
    closed.removeAllElements();

    // Store the goal.
    goalX = nodeFinalX;

    goalY = nodeFinalY;

    // Set the directions.
    this.directions = directions;

    byte row, col;

    // Reset elements.
    for(row = 0; row < flags.length; row++)
    {
      for(col = 0; col < flags[0].length; col++)
      {
        // Every cell is reset on each call, because nodes are reused. State 0 is unseen, 1 is open
        // and 2 is closed.
        nodes[row][col].parent = null;
        nodes[row][col].kind = col;
        nodes[row][col].level = row;
        nodes[row][col].state = 0;
      }
    }

    // Set current node to starting point.
    current = new TreeNode(this, null, nodeX, nodeY);

    // Set starting cost to maximum possible value.
    current.startOffset = Integer.MAX_VALUE;

    // Insert the starting point as open node.
    insertOpen(current);

    // The start is a separate node, not nodes[nodeY][nodeX], so its cell can still be opened as a
    // successor. Rebuilding the path stops at the start's null parent, so the start never enters
    // path. When start equals goal, only this separate node is closed, the goal cell stays
    // unclosed and path stays empty.
    while(true)
    {
      // End of the path found.
      if(current.kind == goalX &&
         current.level == goalY)
      {
        if(current.state != 2)
        {
          current.state = 2;

          // Add to the closed nodes list.
          closed.addElement(current);
        }

        break;
      }

      byte x2, y2;
      TreeNode successor;
      TreeNode currentParent;
      int cost;

      // For each direction:
      for(int cycle = 0; cycle < this.directions.length; cycle++)
      {
        // Get node position.
        x2 = (byte)(this.directions[cycle][0] + current.kind);
        y2 = (byte)(this.directions[cycle][1] + current.level);

        // Check boundaries and skip if necessary.
        if(x2 < 0 || x2 >= flags[0].length || y2 < 0 || y2 >= flags.length ||
          (x2 == current.kind && y2 == current.level) || (flags[y2][x2] & 1) == 1)
        {
          // This skips cells outside the grid, the current cell itself (a {0,0} direction) and
          // blocked cells.
          continue;
        }

        // Get the successor node.
        successor = nodes[y2][x2];

        // If node is present in closed list, skip it.
        if(successor.state == 2)
        {
          continue;
        }

        if(successor.state == 0) // Not seen before.
        {
          // Make a new node.
          successor.state = 1;

          // Set the current node as parent.
          successor.parent = current;

          // Calculate cost & heuristic values.
          computeCost(successor);

          // Store in open list.
          insertOpen(successor);
        }
        else // The node has been seen before.
        {
          // Both parents give the same heuristic, so comparing startOffset compares step counts.
          // On a tie the new parent is kept and the node is re-sorted.
          currentParent = successor.parent;

          // Set the node's parent to current.
          successor.parent = current;
          // startOffset is steps plus Manhattan distance. At (3,4) with goal (6,2) and a parent 2
          // steps out, it is 3 + 5 = 8.
          cost = successor.startOffset;

          // Recompute cost & heuristic.
          computeCost(successor);

          // The new node has a higher value.
          if(successor.startOffset > cost)
          {
            // Reset the cost & the parent.
            successor.parent = currentParent;
            computeCost(successor);
          }
          else // The new node has a lower value so recompute the listing.
          {
            open.removeElement(successor);
            insertOpen(successor);
          }
        }
      }

      // Remove the node from the open list.
      open.removeElement(current);

      // No possible path.
      if(open.size() == 0)
      {
        // The goal cannot be reached; current is left unclosed and the goal cell is never closed.
        break;
      }

      // Add to closed list.
      closed.addElement(current);

      // Mark as closed.
      current.state = 2;

      // Choose first node from the open list as current.
      current = (open.size() != 0) ? (TreeNode)open.elementAt(0) : null;
    }

    // Only if there is a possible path,
    // create a path array.
    TreeNode node = nodes[goalY][goalX];

    // No path was found.
    if(nodes[goalY][goalX].state != 2)
    {
      // path stays empty when there is no route.
      return;
    }

    // path gets {x, y} pairs from the first step after the start through the goal.
    while(node.parent != null)
    {
      path.insertElementAt(new byte[]
      {
        (byte)node.kind, (byte)node.level
      }, 0);

      node = node.parent;
    }
  }

  // Insert a node into the open list, which is kept cheapest first.
  private void insertOpen(TreeNode value)
  {
    // Set the state of the node to open.
    value.state = 1;

    if(open.size() == 0)
    {
      open.addElement(value);
      return;
    }

    TreeNode node = (TreeNode)open.elementAt(0);

    // On equal cost the new node goes ahead of existing entries, both here and in the scan below,
    // which stops at the first entry not cheaper.
    if(value.startOffset <= node.startOffset)
    {
      open.insertElementAt(value, 0);
      return;
    }
    else
    {
      int index = 1;
      while(index < open.size() &&
        ((TreeNode)open.elementAt(index)).startOffset < value.startOffset)
        index++;
      open.insertElementAt(value, index);
    }
  }

  // Calculate the cost & the heuristic.
  private void computeCost(TreeNode node)
  {
    // Calculate h (heuristic) [Manhattan distance].
    int heuristic = Math.abs(
      Math.abs(node.kind - goalX) + Math.abs(node.level - goalY));

    // Calculate g (cost) for the current node from start to end.
    node.endOffset = node.parent.endOffset + 1;

    // Total estimated cost.
    node.startOffset = node.endOffset + heuristic;
  }
}

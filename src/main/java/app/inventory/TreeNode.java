/*
 * Holds one node of a parent-linked tree: its level, its kind, a state byte and start/end offsets,
 * which begin at zero.
 */
package app.inventory;

final class TreeNode {
   byte level;
   byte kind;
   byte state = 0;
   int startOffset = 0;
   int endOffset = 0;
   TreeNode parent = null;

   public TreeNode(final Pathfinder owner, final TreeNode parentNode, final byte kind, final byte level) {
      this.parent = parentNode;
      this.level = level;
      this.kind = kind;
   }
}

package app.inventory;

final class TreeNode {
   byte level;
   byte kind;
   byte state = 0;
   int startOffset = 0;
   int endOffset = 0;
   TreeNode parent = null;

   public TreeNode(final TreeBuilder owner, final TreeNode parentNode, final byte level, final byte kind) {
      this.level = level;
      this.kind = kind;
   }
}

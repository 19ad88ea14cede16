/*
 * Holds a labelled tree node with a parent link, an index range and flags.
 */
package app.util;

public class TreeNode
{
  public String label;
  public TreeNode parent;
  public int startIndex;
  public int endIndex;
  public int flags;

  @Override
  public String toString()
  {
    return label;
  }
}

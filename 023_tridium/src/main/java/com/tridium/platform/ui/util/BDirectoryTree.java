package com.tridium.platform.ui.util;

import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.util.PatternFilter;

/**
 * BDirectoryTree shows a folder and the folders under it, each with a check mark: which of
 * them a copy takes.
 */
public class BDirectoryTree
  extends BTree
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDirectoryTree.class);

  public BDirectoryTree() { this(new DirectoryTreeModel()); }

  public BDirectoryTree(DirectoryTreeModel model) { super(model); }

  /** The model: one root, the folder given. */
  public static class DirectoryTreeModel
    extends TreeModel
  {
    /**
     * Null clears the tree: getRootCount then gives 0 and getRoot gives null.
     */
    public void setRootDirectory(BDirectory dir) { root = dir == null ? null : new DirectoryTreeNode(this, dir); }

    public int getRootCount() { return root == null ? 0 : 1; }

    /**
     * The index is not read: there is at most one root.
     */
    public TreeNode getRoot(int index) { return root; }

    /**
     * Sets the check of the node's folders under it (recursively) that a pattern matches; the
     * others are left checked.
     */
    public void setDirectoryStates(DirectoryTreeNode node, PatternFilter[] patterns, boolean checked, boolean enabled, boolean expanded)
    {
      // Only the node's descendants change, never the node itself. The walk goes on under every
      // child, matched or not, so a match deep in the tree is reached under unmatched parents.
      for (int i=0; i<node.getChildCount(); ++i)
      {
        DirectoryTreeNode kid = (DirectoryTreeNode)node.getChild(i);
        // A null patterns array matches nothing, so the walk then changes no states.
        for (int p=0; patterns != null && p<patterns.length; ++p)
          if (patterns[p].accept(kid.getDirectory().getFileName()))
          {
            // Checking cascades down to every folder under a match, never up to its parents.
            kid.setChecked(checked, BTreeCascadePolicy.always, BTreeCascadePolicy.never, false);
            kid.setCheckEnabled(enabled, true);
          }
        setDirectoryStates(kid, patterns, checked, enabled, expanded);
      }
    }

    /** The checked folders, the root first. */
    public BDirectory[] getCheckedDirectories()
    {
      List acc = new ArrayList();
      // Depth first, each folder before its children, children in listFiles order.
      if (root != null) root.collect(acc);
      return (BDirectory[])acc.toArray(new BDirectory[acc.size()]);
    }

    private DirectoryTreeNode root;
  }

  /** A folder of the tree. */
  public static class DirectoryTreeNode
    extends TreeNode
  {
    DirectoryTreeNode(TreeModel model, BDirectory dir)
    {
      super(model);
      this.dir = dir;
    }

    DirectoryTreeNode(DirectoryTreeNode parent, BDirectory dir)
    {
      super(parent);
      this.dir = dir;
    }

    public BDirectory getDirectory() { return dir; }

    public String getText() { return (checked ? "[x] " : "[ ] ") + dir.getFileName(); }

    public BImage getIcon() { return BImage.make(dir.getIcon()); }

    public int getChildCount() { return kids().size(); }

    public TreeNode getChild(int index) { return (TreeNode)kids().get(index); }

    /** The child of the folder name, or null. */
    public TreeNode getChild(String name)
    {
      for (int i=0; i<getChildCount(); ++i)
        if (((DirectoryTreeNode)getChild(i)).dir.getFileName().equals(name)) return getChild(i);
      return null;
    }

    public boolean isChecked() { return checked; }

    /** Checks (or clears) the folder, and its children when the policy says so (its parents never). */
    public void setChecked(boolean checked, BTreeCascadePolicy down, BTreeCascadePolicy up, boolean notify)
    {
      this.checked = checked;
      // The children are set with an up policy of never, so the cascade only ever runs downward.
      if (down == BTreeCascadePolicy.always)
        for (int i=0; i<getChildCount(); ++i) ((DirectoryTreeNode)getChild(i)).setChecked(checked, down, BTreeCascadePolicy.never, false);
    }

    public boolean isCheckEnabled() { return checkEnabled; }

    public void setCheckEnabled(boolean enabled, boolean cascade)
    {
      checkEnabled = enabled;
      if (cascade) for (int i=0; i<getChildCount(); ++i) ((DirectoryTreeNode)getChild(i)).setCheckEnabled(enabled, true);
    }

    void collect(List acc)
    {
      if (checked) acc.add(dir);
      for (int i=0; i<getChildCount(); ++i) ((DirectoryTreeNode)getChild(i)).collect(acc);
    }

    private List kids()
    {
      // A folder's children are listed once, on first use, and kept. Folders made or removed later
      // show only in nodes built anew by setRootDirectory.
      if (kids == null)
      {
        kids = new ArrayList();
        BIFile[] files = dir.listFiles();
        // Only folders become children; plain files are left out.
        for (int i=0; i<files.length; ++i)
          if (files[i].isDirectory()) kids.add(new DirectoryTreeNode(this, (BDirectory)files[i]));
      }
      return kids;
    }

    private final BDirectory dir;
    private List kids;
    /**
     * Every folder starts checked, so the copy takes the whole tree until some are cleared.
     */
    private boolean checked = true;
    private boolean checkEnabled = true;
  }
}

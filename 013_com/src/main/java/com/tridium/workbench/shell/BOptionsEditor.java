/*
 * Builds a two-pane options editor: a tree on the left holds one leaf per user options type from
 * WbOptionsManager, and the right side shows a title label above a property sheet for the selected
 * type. Selecting a node runs Selection.updateTree. On first visit it loads that type's options
 * into a BPropertySheet, caches the sheet in hash keyed by the node, and swaps the cached sheet
 * into the current pane. saveAll walks that cache when the dialog's OK is pressed, so only types
 * the user selected at least once are saved. The editor must be built with a shell, because the
 * no-arg constructor throws.
 */
package com.tridium.workbench.shell;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.propsheet.BPropertySheet;

import java.util.HashMap;
import java.util.Iterator;

import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.pane.BTreePane;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSelection;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.BWbShell;

/**
 * A widget for editing all user options.
 *
 */
public class BOptionsEditor extends BEdgePane
{

////////////////////////////////////////////////////////////////
// Dialog box for BWbOptions
////////////////////////////////////////////////////////////////

  /**
   * Open options editor in a dialog box.
   */
  public static void openInDialog(BWbShell shell)
  {
    // The editor is fully built, including the initial selection of the first type, before the
    // dialog opens; on any result other than OK the cached sheets and their edits are simply
    // dropped.
    BOptionsEditor e = new BOptionsEditor(shell);
    // 3 = ok/cancel buttons, 1 = ok pressed
    if (1 == BDialog.open(shell, "Options", e, 3))
      e.saveAll();
  }

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  public BOptionsEditor()
  {
    // Throws unconditionally, so the editor can only be built through the shell constructor that
    // the tree model needs to list options types.
    throw new IllegalStateException();
  }

  public BOptionsEditor(BWbShell shell)
  {
    // tree
    tree = new BTree(new Model(this, shell));
    // The custom selection is installed before the initial select at the end of the constructor,
    // so that first selection already fills the right pane.
    tree.setSelection(new Selection(this));

    // top title
    label = new BLabel("", BHalign.left);
    label.setForeground(BColor.white.toBrush());
    label.setFont(Theme.widget().getLargeBoldFont());
    // The title label sits inside a 1-wide black border with 5 of padding on every side over the
    // theme's control-shadow fill; that box is wrapped again in an inset border whose bottom
    // margin of 5 separates it from the body.
    BBorderPane max0 = new BBorderPane(label, BBorder.make(1.0, 1, BColor.black.toBrush()), BInsets.make(5.0, 5.0, 5.0, 5.0));
    max0.setFill(Theme.widget().getControlShadow());
    BBorderPane max = new BBorderPane(max0, BBorder.inset, BInsets.make(0.0, 0.0, 0.0, 0.0));
    max.setMargin(BInsets.make(0, 0, 5, 0));

    // current default body (will be replaced as we cycle
    // through different types of editor for the different
    // type keys)
    current = new BBorderPane(new BNullWidget(), BBorder.inset, BInsets.make(0.0, 0.0, 0.0, 0.0));

    // current
    BEdgePane right = new BEdgePane();
    right.setTop(max);
    right.setCenter(current);

    // left/right
    BSplitPane split = new BSplitPane();
    split.setDividerPosition(22);
    split.setWidget1(new BBorderPane(new BTreePane(tree), BBorder.inset, BInsets.make(0.0, 0.0, 0.0, 0.0)));
    split.setWidget2(right);
    setCenter(split);

    // initialize current selection
    if (tree.getModel().getRootCount() > 0)
      tree.getSelection().select(tree.getModel().getRoot(0));
  }

  public void computePreferredSize()
  {
    // Fixed 700 by 450, so the preferred size does not depend on which property sheet is currently
    // showing.
    setPreferredSize(700, 450);
  }

  private void saveAll()
  {
    // Only editors already in hash are saved, meaning only the types the user selected; each one
    // writes its edited options back through saveValue.
    Iterator it = hash.keySet().iterator();
    while (it.hasNext())
    {
      try
      {
        BWbEditor e = (BWbEditor)hash.get(it.next());
        if (e != null)
          e.saveValue();
      }
      catch(Exception e)
      {
        // On the first failing save an error dialog is shown and the loop stops, so editors not
        // yet reached are not saved; HashMap iteration order is unspecified, so which ones those
        // are is not predictable.
        BDialog.error(this, "Error", "Failed to save options", e);
        return;
      }
    }
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  HashMap hash = new HashMap();
  /**
   * tree, label and current are package-visible because Selection writes the label text and swaps
   * current's content on every selection change.
   */
  BTree tree;
  BLabel label;
  BBorderPane current;

////////////////////////////////////////////////////////////////
// Node
////////////////////////////////////////////////////////////////

  static class Node extends TreeNode
  {
    /**
     * Each node is a leaf for one options type; its display text and icon are resolved once here
     * with a null context, not on every paint.
     */
    public Node(BOptionsEditor editor, TreeModel model, TypeInfo type)
    {
      super(model);
      this.editor = editor;
      this.type = type;
      this.text = type.getDisplayName(null);
      this.icon = BImage.make(type.getIcon(null));
    }

    public Object getSubject()
    {
      return type;
    }

    public String getText()
    {
      return text;
    }

    public BImage getIcon()
    {
      return icon;
    }

    public boolean hasChildren()
    {
      return false;
    }

    public int getChildCount()
    {
      return 0;
    }

    public TreeNode getChild(int i)
    {
      return null;
    }

    BOptions getInstance()
    {
      // Loads the options for this node's type through the options manager on every call;
      // Selection calls it only when no sheet is cached for the node.
      return BOptions.getOptionsManager().load(type);
    }

    final private BOptionsEditor editor;
    TypeInfo type;
    String text;
    BImage icon;
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  static class Model extends TreeModel
  {
    public Model(BOptionsEditor editor, BWbShell shell)
    {
      this.editor = editor;
      // One root per options type, in the order the manager returns them; with no types the tree
      // is empty and the editor's constructor makes no initial selection.
      TypeInfo[] types = WbOptionsManager.getAllUserOptions(shell);
      roots = new Node[types.length];
      for(int i=0; i<types.length; ++i)
        roots[i] = new Node(editor, this, types[i]);
    }

    public int getRootCount()
    {
      return roots.length;
    }

    public TreeNode getRoot(int i)
    {
      return roots[i];
    }

    final private BOptionsEditor editor;
    Node[] roots;
  }

////////////////////////////////////////////////////////////////
// Selection
////////////////////////////////////////////////////////////////

  static class Selection extends TreeSelection
  {
    Selection(BOptionsEditor editor)
    {
      this.editor = editor;
    }

    public void updateTree()
    {
      super.updateTree();
      // getNode is null when nothing is selected, and then the right pane keeps whatever it last
      // showed.
      Node node = (Node)getNode();
      if (node == null) return;
      // Nodes are created once in Model, so reselecting a node finds the same cached sheet, and
      // its unsaved edits survive switching away and back.
      BWbEditor cur = (BWbEditor)editor.hash.get(node);
      if (cur == null)
      {
        cur = new BPropertySheet();
        cur.loadValue(node.getInstance());
        editor.hash.put(node, cur);
      }
      editor.label.setText(node.text);
      editor.current.setContent(cur);
      // Forces the pane to lay out the sheet that was just set as its content.
      editor.current.relayout();
    }

    final private BOptionsEditor editor;
  }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOptionsEditor.class);

}

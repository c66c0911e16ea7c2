/*
 * Applies inserts and deletes on the nav tree's `Node`s as undoable `CommandArtifact`s. `insert`
 * builds template nodes, either deep copies of `editor.dragNodes` for a local drag or new nodes
 * from a `Mark` of nav objects, and gives each a unique name. `doDelete` gathers nodes from
 * `dragNodes` or from the selection. Each artifact stores its parent as a path from
 * `editor.toPath` and re-finds it with `editor.findNode` on every undo and redo. `redo` runs once
 * before the artifact is returned, so the change takes effect immediately; `DeleteArtifact` swaps
 * the insert's undo and redo.
 */
package com.tridium.workbench.nav.editor;

import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.space.Mark;
import javax.baja.sys.BObject;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;

/**
 * TransferSupport
 * 
 */
public class TransferSupport
{
  public TransferSupport(BNavFileEditor editor)
  {
    this.editor = editor;
  }

  /**
   * Inserts the transferred nodes under the given node.
   */
  public CommandArtifact insert(final Node n, final TransferContext context)
         throws Exception
  {
    Node[] kids;
    
    // The marker prefix set by `BNavTable` marks a drag from this editor; anything else is
    // expected to carry a `Mark` of nav objects.
    String fromUI = (String)context.getEnvelope().getData(TransferFormat.string);
    if (fromUI.startsWith("navFileEditorNode"))
    {
      kids = new Node[editor.dragNodes.length];
      for (int i=0; i<editor.dragNodes.length; i++)
      {
        // Each dragged subtree is deep-copied with names checked against the drop target; the copy
        // is only a template that `doInsert` copies again.
        kids[i] = addNodeCopy(n, editor.dragNodes[i]);
      }
    }
    else
    {
      BObject[] objects = ((Mark)context.getEnvelope().getData(TransferFormat.mark)).getValues();

      kids = new Node[objects.length];
      for (int i=0; i<objects.length; i++)
      {
        BINavNode nav = (BINavNode)objects[i];
        String name = editor.toNodeName(nav);
        BOrd ord = nav.getNavOrd().relativizeToSession();
        BImage icon = (BImage)BImage.make(nav.getNavIcon());
        
        // assure uniqueness of name
        String uniqueName = name;
  
        // The first object is checked only against the parent's existing children. Later ones must
        // also differ from the names already chosen in this batch, which are the entries of `kids`
        // before the first null.
        if (i == 0)
        {
          // check against n.kids
          uniqueName = editor.getValidName(n, uniqueName);
        }
        else
        {
          // check against n.kids AND all kids to be inserted (kids)
          int suffix = 1;
          for (int j=0; j<kids.length; j++)
          {
            // stop checking once we hit all kids to be inserted
            if (kids[j] == null) break;
            
            // On a clash the name becomes the base name plus the next suffix, and `j = -1`
            // restarts the scan at 0. Example: base "View", with "View" already taken in the
            // batch, becomes "View1"; if an existing child is "View1", `getValidName` returns
            // something else, so it becomes "View2" and is rescanned. The loop ends after a full
            // pass with no clash.
            if ((kids[j].name).equals(uniqueName))
            {
              // guarantee unique from kids too
              uniqueName = name + (suffix++);
              j = -1;
              continue;
            }

            // guarantee unique from parent existing kids
            if (!uniqueName.equals(editor.getValidName(n, uniqueName)))
            {
              // guarantee unique from kids too
              uniqueName = name + (suffix++);
              j = -1;
              continue;
            }
          }
        }
        // The node is created with `n` as parent but is not added to `n.kids`; only the copies
        // made by `doInsert` are attached.
        Node drop = new Node(n, uniqueName, ord, icon);
        kids[i] = drop;
      }
    }
    InsertArtifact artifact = new InsertArtifact(n, kids);
    artifact.redo();
    return artifact;
  }
  
  private Node addNodeCopy(Node drop, Node c1)
  {
    // The copy's name is made valid against `drop`. The children are then copied recursively and
    // appended, so each child is named against the siblings already copied.
    Node c2 = new Node(drop, editor.getValidName(drop, c1.name), c1.ord, c1.icon);

    for (int i=0; i<c1.getChildCount(); i++)
    {
      Node kid = addNodeCopy(c2, (Node)c1.getChild(i));
      c2.kids.add(kid);
    }
    return c2;
  }

  /**
   * called by BNavTable.removeTransferData and BNavTable.doDelete
   */
  public CommandArtifact doDelete(boolean transfer)
         throws Exception
  {
    Node[] kids;
    Node parent;

    if (transfer)
    {
      // All dragged nodes are treated as children of the first node's parent.
      kids = editor.dragNodes;
      parent = (Node)kids[0].getParent();
    }
    else
    {
      ArrayList list = new ArrayList();
      int[] outerRows = editor.model.getSelection().getRows();
      // Rows are taken from last to first, so `kids[0]` is the last selected row, and it supplies
      // the parent. With an empty selection, `kids[0]` throws `ArrayIndexOutOfBoundsException`.
      for (int i=outerRows.length-1; i>=0; i--)
      {
        Node n = (Node)editor.model.rowToNode(outerRows[i]);
        list.add(n);
      }
      
      kids = (Node[])list.toArray(new Node[list.size()]);
      parent = (Node)kids[0].getParent();
    }
    
    DeleteArtifact artifact = new DeleteArtifact(parent, kids);
    artifact.redo();
    return artifact;
  }
  
  class InsertArtifact
     implements CommandArtifact
  {
    public InsertArtifact(Node parent, Node[] kids)
    {
      this.path = editor.toPath(parent);
      this.kids = kids;
    }
    
    public void undo() throws Exception
    {
      // Removes the children by name, expands the parent, refreshes the tree, clears the selection
      // and marks the editor modified.
      Node n = editor.findNode(path);
      doRemove(n, kids);
      n.setExpanded(true);
      editor.model.updateTreeTable(true);
      editor.model.getSelection().deselectAll();
      editor.setModified();
    }
    
    public void redo() throws Exception
    {      
      Node n = editor.findNode(path);
      doInsert(n, kids);
      n.setExpanded(true);
      editor.model.updateTreeTable(true);
      editor.model.getSelection().deselectAll();
      editor.setModified();
    }
    
    String[] path;
    Node[] kids;    
  }
  
  /**
   * Reverses `InsertArtifact`: `redo` removes the nodes and `undo` re-inserts fresh copies of
   * them.
   */
  class DeleteArtifact
     extends InsertArtifact
  {
    public DeleteArtifact(Node parent, Node[] kids)
    {
      super(parent, kids);
    }
    
    public void undo() throws Exception
    {
      super.redo();
    }
    
    public void redo() throws Exception
    {
      super.undo();
    }
  }

  /**
   * Each given node is copied under `n`, and its descendants are copied recursively, so the
   * caller's node objects are never attached themselves and each redo attaches new copies.
   */
  private void doInsert(Node n, Node[] kids)
          throws Exception
  {
    for (int i=0; i<kids.length; i++)
    {
      Node copy = new Node(n, kids[i].name, kids[i].ord, kids[i].icon);
      n.kids.add(copy);
      if (kids[i].getChildCount() > 0)
      {
        doInsert(copy, (Node[])kids[i].kids.toArray(new Node[kids[i].getChildCount()]));
      }
    }
  }
  
  /**
   * Removes every child of `n` whose name equals that of any given node; matching is by name only,
   * not by node identity.
   */
  private void doRemove(Node n, Node[] kids)
          throws Exception
  {
    for (int i=0; i<kids.length; i++)
    {
      for (int j=0; j<n.kids.size(); j++)
      {
        Node copy = (Node)n.kids.get(j);
        if (copy.name.equals(kids[i].name))
          n.kids.remove(copy);
      }
    }
  }

  BNavFileEditor editor;
}

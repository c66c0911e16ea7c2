/*
 * Edits a nav file, an XML tree of named nodes that each carry an ord and an icon, as a tree table
 * in the Workbench. doLoadValue parses the file into Node objects held in Model.root, builds the
 * source table, the result tree table and the button bar, and expands the whole tree; doSaveValue
 * writes the tree back as nested node elements. New, edit and move commands each build an undoable
 * artifact that stores paths of node names rather than Node references, finds the nodes again
 * through findNode on undo or redo, then refreshes the tree table and marks the view modified.
 * Selection recomputes which commands are enabled, and Controller routes Enter, double-clicks and
 * the popup menu to those same command instances. buildInterface must run before anything that
 * reads model; on the system file space it never runs and a warning panel is shown instead.
 */
package com.tridium.workbench.nav.editor;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.shell.WbCommands;

import java.util.ArrayList;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BFacets;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.transfer.DragRenderer;
import javax.baja.ui.transfer.SimpleDragRenderer;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.treetable.TreeTableController;
import javax.baja.ui.treetable.TreeTableModel;
import javax.baja.ui.treetable.TreeTableNode;
import javax.baja.ui.treetable.TreeTableSelection;
import javax.baja.ui.treetable.TreeTableSubject;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbView;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/**
 *  BNavFileEditor is used to edit nav files
 *
 */
public class BNavFileEditor extends BWbView
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BNavFileEditor.class);
  /**
   * Passed to each Command constructor together with a navFileEditor.* key, which is how the
   * commands get their labels.
   */
  static BModule module = Sys.getModuleForClass(BNavFileEditor.class);

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Interface
////////////////////////////////////////////////////////////////

  /**
   * Build the user interface.
   */
  private void buildInterface()
  {
    // Casts the shell to BNiagaraWbShell to reuse its shared cut, copy, paste, duplicate and
    // delete commands; any other shell type fails here with a ClassCastException.
    this.commands = ((BNiagaraWbShell)getWbShell()).commands;
    this.txSupport = new TransferSupport(this);
    
    // source
    this.source = new BSourceTable(this);
    
    // result
    BNavTable table = new BNavTable(this);
    // model is assigned only here, and every other method reads the field, so this method must run
    // before any selection, command or save code touches the model.
    table.setModel(model = new Model(this));
    table.setSelection(new Selection(this));
    table.setController(new Controller(this));
    
    // commands
    BGridPane buttons = new BGridPane(8);
    // Built with a null parent, so on each invoke the command picks the first selected row as the
    // parent, or the root when nothing is selected.
    buttons.add(null, new BButton(newCommand = new NewCommand(this, this, null)));
    buttons.add(null, new BButton(editCommand = new EditCommand(this, this)));
    buttons.add(null, new BButton(commands.delete));
    buttons.add(null, new BButton(moveUpCommand = new MoveUpCommand(this, this)));
    buttons.add(null, new BButton(moveDownCommand = new MoveDownCommand(this, this)));
    // A padded empty widget acts as a visual gap between the edit buttons and the two toggle
    // buttons.
    buttons.add(null, new BBorderPane(new BNullWidget(), 0, 0, 0, 10));    
    buttons.add(null, new BToggleButton(showComponents = new ShowComponentsCommand(this, this)));
    buttons.add(null, new BToggleButton(showFiles = new ShowFilesCommand(this, this)));
    
    // layout
    this.sourceParent = BTitlePane.makePane(text("source"), source);
    this.resultParent = BTitlePane.makePane(text("result"), table);
    // At first the split holds only the source pane, and the result pane sits alone in the edge
    // center; toggleSource moves the result pane into and out of the split.
    this.split      = new BSplitPane(BOrientation.vertical, 50);
    split.setWidget1(sourceParent);      
    BEdgePane edge = new BEdgePane();
    edge.setCenter(resultParent);
    edge.setBottom(new BBorderPane(buttons, 5, 0, 0, 0));
    // The edge pane set here is what content() casts back to when toggleSource rearranges the
    // layout.
    setContent(edge);
  }

  /**
   * Convenience to return content as an EdgePane.
   */
  BEdgePane content() 
  {
    return (BEdgePane)getContent();
  }
  
  /**
   * Show or hide the source table.
   */
  void toggleSource()
  {
    // The layout state is read from where resultParent is currently attached: a parent of split
    // means the source pane is showing.
    if (resultParent.getParentWidget() == split)
    {
      // Frees resultParent from the split before it becomes the edge center again, with the source
      // pane left in the detached split.
      split.setWidget2(new BNullWidget());
      content().setCenter(resultParent);
      relayout();
    }
    else
    {
      // The center is cleared first so resultParent is detached from the edge before it is placed
      // in the split's second slot, and then the split takes the center.
      content().setCenter(new BNullWidget());
      split.setWidget2(resultParent);
      content().setCenter(split);
      relayout();
    }  
  }
  
  /**
   * Compute required source visibility.
   */
  void computeSourceVisible()
  {
    // The source pane is shown while either toggle is selected, and toggleSource runs only when
    // the layout differs from that, so repeated calls leave the layout as it is.
    if ((showComponents.isSelected()) || (showFiles.isSelected()))
    {
      if (resultParent.getParentWidget() != split) toggleSource();
    }
    else
    {
      if (resultParent.getParentWidget() == split) toggleSource(); 
    }
  }

////////////////////////////////////////////////////////////////
// Load/save
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    // The loaded value must be a BIFile; any other object throws a ClassCastException here.
    BIFile file = (BIFile)value;
    
    // unsupported on sys file space
    if (file.getFileSpace() == BFileSystem.INSTANCE)
    {
      BLabel warn   = new BLabel(warning);
      BLabel bigLbl = new BLabel(lexErrBig, Theme.widget().getLargeBoldFont());
      BLabel lilLbl = new BLabel(lexErrSmall);
      BButton but    = new BButton(new OpenTextEditor(this, this));

      BGridPane box2 = new BGridPane(1);
      box2.setRowGap(0.0);
      box2.add(null, bigLbl);
      box2.add(null, lilLbl);

      BGridPane box1 = new BGridPane(2);
      box1.setColumnGap(5);
      box1.add(null, warn);
      box1.add(null, box2);

      BGridPane parent = new BGridPane(1);
      parent.setRowGap(10);
      parent.setColumnAlign(BHalign.center);
      parent.add(null, box1);
      parent.add(null, but);
      setContent(parent);
    }
    
    // build and init interface
    else
    {
      buildInterface();

      // parse() returns the document element, and elems() gives its child elements. Only the first
      // child becomes the tree root; with no children, root stays null and getRootCount reports
      // zero rows.
      XElem[] roots = XParser.make(file.getInputStream()).parse().elems();
      if (roots.length > 0)  model.root = parseNode(null, roots[0]);
      
      // Expands every node from the root down. This does nothing when the file had no nodes.
      new ExpandAllCommand(this, this, model.root).invoke(); 
  
      // Runs the enable-state logic once for the initial empty selection, which disables edit,
      // move and the clipboard commands.
      model.getSelection().updateTable();
      
      // The tree table becomes the widget used for drag and drop transfer.
      setTransferWidget(model.getTreeTable());
    }
  }  
  
  protected BObject doSaveValue(BObject oldValue, Context cx) throws Exception
  {
    // Writes over the same file and returns the same object, so the view keeps editing that file
    // after the save.
    BIFile file = (BIFile)oldValue;
    XWriter out = new XWriter(file.getOutputStream());
    out.prolog();
    out.w("<nav version='1.0'>\n");
    // With no root, the file is saved as an empty nav element.
    if (model.root != null) writeNode(out, model.root, 0); 
    out.w("</nav>\n");
    out.close();
    return oldValue;
  }
  
  private Node parseNode(Node parent, XElem elem)
  {
    // Missing attributes default to an empty name, the text "null" as the ord, and the folder icon
    // that defaultIcon also uses.
    String n = elem.get("name", "");
    String o = elem.get("ord", "null");
    String i = elem.get("icon", "module://icons/x16/folder.png");
    Node node = null;
    // The root node is constructed against the model and every other node against its parent Node.
    // Children are parsed depth-first and appended in document order.
    if (parent == null) node = new Node(model, n, BOrd.make(o), BImage.make(i));
    else                node = new Node(parent, n, BOrd.make(o), BImage.make(i));
    
    XElem[] kids = elem.elems();
    for (int j=0; j<kids.length; ++j) node.kids.add(parseNode(node, kids[j]));
    return node;
  }

  private void writeNode(XWriter out, Node node, int depth)
  {
  	out.indent(depth).w("<node");
    // Each value goes through safe() so it is escaped for the quoted attribute.
    out.w(" name='").safe(node.name).w("'");
    out.w(" ord='").safe(node.ord.toString()).w("'");
    // The icon is saved as the first ord in its ord list, which is the form BImage.make reads back
    // in parseNode.
    out.w(" icon='").safe(node.icon.getOrdList().get(0).toString()).w("'");
    // Nodes without children are written self-closed; otherwise children are written recursively,
    // indented 2 more characters per level.
    if (node.kids.size() > 0)
    {
      out.w(">\n");
      for (int i=0; i<node.kids.size(); ++i) writeNode(out, (Node)node.kids.get(i), depth+2);
      out.indent(depth).w("</node>\n");
    }
    else
    {
      out.w("/>\n");
    }
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  /**
  * Find a node by its path.
  */
  Node findNode(String[] path)
  {
    // path[0] is the root's name and is skipped; each later element picks the child with that
    // exact name. If no child matches, cur stays put and the search goes on beneath it, so
    // {"root","a","x"} with no x under a returns a. The lookup relies on sibling names being
    // unique.
    Node cur = model.root;
    for(int i=1; i<path.length; ++i)
    {
      for(int j=0; j<cur.kids.size(); ++j)
      {
        Node n = (Node)cur.kids.get(j);
        if (n.name.equals(path[i])) { cur=n; break; }    
      }
    }
    return cur;
  }
  
  /**
   * Convert node to path.
   */
  String[] toPath(Node node)
  {
    ArrayList acc = new ArrayList();
    // Walks upward and prepends each name, so the result is root-first, the form findNode expects:
    // node c under b under the root gives {"root","b","c"}.
    while(node != null) { acc.add(0, node.name); node = (Node)node.getParent(); }
    return (String[])acc.toArray(new String[acc.size()]);
  }
  
  /**
   * Get if all rows in specified selection are siblings.
   */
  boolean sameParent(int[] sel)
  {
    // An empty selection counts as not sharing a parent, which disables cut, copy, delete,
    // duplicate and the move commands.
    if (sel.length == 0) return false;
    // Compares parent identity, so selecting the root together with one of its children gives
    // false, because their parents differ.
    Node parent = (Node)((Node)model.rowToNode(sel[0])).getParent();
    for(int i=1; i<sel.length; ++i)
      if (parent != ((Node)model.rowToNode(sel[i])).getParent()) return false;
    return true;
  }

  /**
   * Get if name is valid sibling name.
   */
  boolean isValidName(Node parent, String name)
  {
    // Case-sensitive match against every child. The node being renamed is itself a child, which is
    // why EditCommand also accepts a name equal to the node's current name.
    for(int i=0; i<parent.kids.size(); ++i)
    {
      Node x = (Node)parent.kids.get(i);
      if (x.name.equals(name)) return false;
    }
    return true;
  }
  
  /**
   * Get valid sibling name.
   */
  String getValidName(Node parent, String name)
  {
    // On each collision a counter is appended to the original name, and the scan restarts from the
    // first sibling (i=-1 becomes 0). With siblings "Folder" and "Folder1", the name "Folder"
    // becomes "Folder1", collides, and ends as "Folder2".
    int count = 1;
    String newName = name;
    for(int i=0; i<parent.kids.size(); ++i)
    {
      Node x = (Node)parent.kids.get(i);
      if (x.name.equals(newName)) { newName = name + (count++); i=-1; }
    }
    return newName;
  }

    /**
   * Get drag renderer for array of nodes.
   */
  DragRenderer makeDragRenderer()
  {
    // Dragging is allowed only for a set of sibling rows; the chosen nodes are also kept in
    // dragNodes alongside the renderer's icons and names.
    int[] sel = model.getSelection().getRows();
    if (sel.length == 0 || !sameParent(sel)) return null;
                 
    dragNodes = new Node[sel.length];
    BImage[] ics = new BImage[sel.length];
    String[] names = new String[sel.length];
    for(int i=0; i<sel.length; ++i)
    {
      // Row 0 is the single root, and it cannot be dragged.
      if (sel[i] == 0) return null;
      Node n = (Node)model.rowToNode(sel[i]);
      ics[i]    = n.icon;
      names[i]  = n.name;
      dragNodes[i] = n;
    }
    
    SimpleDragRenderer r = new SimpleDragRenderer(ics, names);
    r.font = Theme.table().getCellFont();
    // Zero offsets draw the drag preview right at the cursor.
    r.xCursorOffset = 0;
    r.yCursorOffset = 0;
    return r;
  }
                 
  /**
   * Handle insertion of BTransferData.
   */
  CommandArtifact insertTransferData(TransferContext cx, boolean selected)
    throws Exception
  {
    // compute parent we are inserting under
    Node parent = null;
    // When selected is true, the data goes under the first selected row, or under the root if
    // there is no selection. Otherwise the row under the drop point's y is used, falling back to
    // row 0, the root, below the last row, or to null when there is no tree at all.
    if (selected)
    {
      int[] sel = model.getSelection().getRows();
      if (sel.length == 0) parent = model.root;
      else parent = (Node)model.rowToNode(sel[0]);
    }
    else
    {
      int parentRow = model.getTable().getRowAt(cx.getY());
      if (parentRow==-1 && model.root==null) parent = null;
      else parent = (Node)model.rowToNode((parentRow==-1) ? 0 : parentRow);
    }
    
    // let transfer support handle data
    return txSupport.insert(parent, cx);
  }
  
  /**
   * Return the appropriate name for a transfer ord terminal node.
   */
  String toNodeName(BINavNode node)
  {
    // Files lose only their last extension, so "logo.x.png" becomes "logo.x"; names without a dot
    // are kept whole.
    String name = node.getNavDisplayName(getCurrentContext());
    if (node instanceof BIFile)
    {
      String tmp = name;
      int dot = tmp.lastIndexOf(".");
      if (dot != -1) name = tmp.substring(0, dot);
    }
    return name;
  }
  
  /**
   * Reorder the children.
   */
  private void reorder(Node n, String[] newOrder, boolean[] sel)
  {
    // Expands the parent so the moved children have rows, and clears the selection so it can be
    // rebuilt from the sel flags.
    n.setExpanded(true);
    Model m = model;
    m.getSelection().deselectAll();

    // For each position i, the child whose name equals newOrder[i] is moved to index i, which
    // builds the new order from the front. With kids [a,b,c] and newOrder [b,a,c], step 0 moves b
    // to the front, and a and c are already in place.
    for(int i=0; i<newOrder.length; ++i)
    {
      for(int j=0; j<n.kids.size(); ++j)
      {
        Node c = (Node)n.kids.get(j);
        if (c.name.equals(newOrder[i]))
        {
          n.kids.remove(c);
          n.kids.add(i, c);
          // The tree table is refreshed before nodeToRow so the row number reflects the child's
          // new position.
          if (sel[i]) { m.updateTreeTable(false); m.getSelection().select(m.nodeToRow(c)); }
        }
      }
    }
    
    model.updateTreeTable(true);
    setModified();
  }

  /**
   * Every lexicon key used by this editor is looked up under the navFileEditor. prefix.
   */
  static String text(String key) { return lex.getText("navFileEditor." + key); }

////////////////////////////////////////////////////////////////
// Snapshot
////////////////////////////////////////////////////////////////

  class Snapshot 
  { 
    /**
     * Captures a node's name, ord and icon when a command runs, so artifacts can reapply those
     * values to whatever Node findNode returns later.
     */
    public Snapshot(String name, BOrd ord, BImage icon) 
    { 
      this.name=name; this.ord=ord; this.icon=icon;
    } 
    
    public String name; 
    public BOrd ord; 
    public BImage icon; 
  }  

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  static class NewCommand
    extends Command
  {
	  
	private final BNavFileEditor fileEditor;
	  
    /**
     * A null parent means the parent is chosen from the selection at invoke time; the popup passes
     * an explicit node instead.
     */
    public NewCommand(BNavFileEditor fileEditor,BWidget owner, Node parent) 
    { 
      super(owner, module, "navFileEditor.new");  
      this.fileEditor = fileEditor;
      this.parent = parent; 
    }
    
    public CommandArtifact doInvoke() throws Exception
    {
      // field editors
      BTextField fName   = new BTextField(fileEditor.defaultName, 40);
      BWbFieldEditor fOrd  = BWbFieldEditor.makeFor(fileEditor.defaultOrd);
      BWbFieldEditor fIcon = BWbFieldEditor.makeFor(fileEditor.defaultIcon);

      // load field editor values
      fOrd.loadValue(fileEditor.defaultOrd,new BasicContext(fileEditor.getCurrentContext(), BFacets.make("chooseView", true)));
      fIcon.loadValue(fileEditor.defaultIcon, fileEditor.getCurrentContext());

      // layout
      BGridPane form = new BGridPane(2);
      form.add(null, new BLabel(lexName));
      form.add(null, fName);
      form.add(null, new BLabel(lexOrd));
      form.add(null, fOrd);
      form.add(null, new BLabel(lexIcon));
      form.add(null, fIcon);
      BBorderPane p = new BBorderPane(form);

      // open dialog on field editors
      if (1 != BDialog.open(getOwner(), text("new.label"), p, BDialog.OK|BDialog.CANCEL))
        return null;
   
      // compute parent we are inserting under
      Node parent = this.parent;
      if (parent == null)
      {
        int[] sel = fileEditor.model.getSelection().getRows();
        if (sel.length == 0) parent = fileEditor.model.root;
        else parent = (Node)fileEditor.model.rowToNode(sel[0]);
      }

      // insert the new node
      String name = fileEditor.getValidName(parent, fName.getText());
      BOrd ord = (BOrd)fOrd.saveValue();
      BImage icon = (BImage)fIcon.saveValue();
      // The artifact stores the parent as a path of names, so undo and redo still find it after
      // other edits have replaced Node objects.
      Artifact artifact = new Artifact(fileEditor.toPath(parent), fileEditor.new Snapshot(name, ord, icon));
      artifact.redo();
      return artifact;
    }
    
    class Artifact implements CommandArtifact
    {
      public Artifact(String[] parent, Snapshot snap) { this.parent=parent; this.snap=snap; }
      
      public void undo() throws Exception
      {
        // Removes the first child whose name matches the snapshot, which is the added node because
        // getValidName made its name unique.
        Node pNode = fileEditor.findNode(parent);
        for(int i=0; i<pNode.kids.size(); ++i) 
        { 
          Node n = (Node)pNode.kids.get(i);
          if (n.name.equals(snap.name)) 
          {
            pNode.kids.remove(n);
            fileEditor.model.updateTreeTable(true);
            fileEditor.setModified();
            return;
          }
        }    
      }                 
      
      public void redo() throws Exception
      {
        Node pNode = fileEditor.findNode(parent);
        // Each redo creates a fresh Node, appends it as the last child, and expands the parent so
        // the new row is visible.
        Node newNode = new Node(pNode, snap.name, snap.ord, snap.icon);
        pNode.kids.add(newNode);
        pNode.setExpanded(true);
        fileEditor.model.updateTreeTable(true);
        fileEditor.setModified();
      }                       
      
      String[] parent;
      Snapshot snap;
    }
    
    private Node parent;
    private Node child;
  }

  static class EditCommand
    extends Command
  {
	  
	private final BNavFileEditor fileEditor;
	  
    public EditCommand(BNavFileEditor fileEditor,BWidget owner) { super(owner, module, "navFileEditor.edit");  this.fileEditor = fileEditor;}
    
    public CommandArtifact doInvoke()
    {
      int[] sel = fileEditor.model.getSelection().getRows();
      if (sel.length <= 0) return null;

      // Only the first selected node is edited, even when the title says multiple rows are
      // selected.
      Node n = (Node)fileEditor.model.rowToNode(sel[0]);
      String title = (sel.length == 1) ? fileEditor.text("edit.label") : fileEditor.text("editMultiple");
      
      // field editors
      BTextField fName   = new BTextField(n.name, 40);
      BWbFieldEditor fOrd  = BWbFieldEditor.makeFor(n.ord);
      BWbFieldEditor fIcon = BWbFieldEditor.makeFor(n.icon);

      // load field editor values
      fOrd.loadValue(n.ord,  new BasicContext(fileEditor.getCurrentContext(), BFacets.make("chooseView", true)));
      fIcon.loadValue(n.icon,fileEditor.getCurrentContext());

      // layout
      BGridPane form = new BGridPane(2);
      form.setHalign(BHalign.left);
      form.add(null, new BLabel(lexName));
      form.add(null, fName);
      form.add(null, new BLabel(lexOrd));
      form.add(null, fOrd);
      form.add(null, new BLabel(lexIcon));
      form.add(null, fIcon);

      // open dialog on field editors
      BBorderPane p = new BBorderPane(form);
      BConstrainedPane c = new BConstrainedPane(p);
      c.setMinWidth(700);
      if (1 != BDialog.open(getOwner(), title, c, BDialog.OK|BDialog.CANCEL))
        return null;

      // check valid name
      Node parent = (Node)n.getParent();
      // A name is rejected only when a different sibling already uses it; keeping the current name
      // passes, and the root, which has no parent, accepts any name.
      if (parent != null && !fileEditor.isValidName(parent, fName.getText()) && !n.name.equals(fName.getText()))
      {
        BDialog.error(getOwner(), "", text("namingError"));
        // After the error the dialog reopens through a fresh invoke, so its fields start again
        // from the node's stored values, not from the rejected text.
        return fileEditor.editCommand.doInvoke();
      }
      
      // done
      try
      {
        Snapshot oldNode = fileEditor.new Snapshot(n.name, n.ord, n.icon); 
        Snapshot newNode = fileEditor.new Snapshot(fName.getText(), (BOrd)fOrd.saveValue(), (BImage)fIcon.saveValue());
        Artifact a = new Artifact(fileEditor.toPath(n), oldNode, newNode);
        a.redo();
        return a;
      }
      catch(Exception e) { e.printStackTrace(); return null; }
    }
    
    class Artifact implements CommandArtifact
    {
      public Artifact(String[] node, Snapshot oldNode, Snapshot newNode) 
      { 
        // newPath is the node's path under its old name, where redo finds it. oldPath swaps the
        // last element for the new name, where undo finds it after the rename. For example,
        // {"root","a"} renamed to "b" gives newPath root/a and oldPath root/b.
        this.newPath=node; 
        this.oldPath = new String[node.length];
        for(int i=0; i<node.length; ++i) oldPath[i] = node[i];
        oldPath[oldPath.length-1] = newNode.name;                
        this.oldNode=oldNode; 
        this.newNode=newNode; 
      }
      
      public void undo() throws Exception
      {
        Node n = fileEditor.findNode(oldPath);
        n.name = oldNode.name;
        n.ord = oldNode.ord;
        n.icon = oldNode.icon;
        fileEditor.model.updateTreeTable(true);
        fileEditor.setModified();
      }                 
      
      public void redo() throws Exception
      {
        Node n = fileEditor.findNode(newPath);
        n.name = newNode.name;
        n.ord = newNode.ord;
        n.icon = newNode.icon;
        fileEditor.model.updateTreeTable(true);
        fileEditor.setModified();
      }                       
      
      String[] oldPath, newPath;
      Snapshot oldNode, newNode;
    }
    
  }

  static class MoveUpCommand
    extends Command
  {
	private final BNavFileEditor fileEditor;
		  
    public MoveUpCommand(BNavFileEditor fileEditor,BWidget owner) { super(owner, module, "navFileEditor.moveUp"); this.fileEditor = fileEditor; }

    public CommandArtifact doInvoke() throws Exception
    {
      int[] sel = fileEditor.model.getSelection().getRows();
      // The sibling rule is checked again here, even though Selection already disables the button
      // for mixed parents; a selection whose first row is the root has no parent and moves
      // nothing.
      if (!fileEditor.sameParent(sel)) return null;                       
      
      Node parent = (Node)fileEditor.model.rowToNode(sel[0]).getParent();
      if (parent == null) return null;
      String[] newOrder = new String[parent.kids.size()];
      String[] oldOrder = new String[parent.kids.size()];
      boolean[] oldSel = new boolean[oldOrder.length];
      boolean[] newSel = new boolean[newOrder.length];
      for(int i=0; i<oldOrder.length; ++i) 
      { 
        Node n = (Node)parent.kids.get(i);
        oldOrder[i] = n.name;
        newOrder[i] = n.name;
        newSel[i] = false; oldSel[i] = false; 
      }
      
      // Selected rows are walked from the first, and each swaps places with the name above it in
      // newOrder, using indexes from the unchanged kids list. With kids [a,b,c] and b and c
      // selected, the result is [b,c,a], so the block moves up together. If the first selected
      // node is already at the top the command does nothing; a later one at the top stops the
      // walk.
      for(int i=0; i<sel.length; ++i)
      {
        Node n = (Node)fileEditor.model.rowToNode(sel[i]);
        int index = parent.kids.indexOf(n);
        if (index == 0) { if (i==0) return null; else break; }
        
        String tmp = newOrder[index-1];
        newOrder[index-1] = newOrder[index];
        newOrder[index] = tmp;
        
        // oldSel marks the original positions so undo can restore the selection, and newSel marks
        // where the moved nodes end up.
        oldSel[index] = true;
        newSel[index-1] = true;
      }
      
      ReorderArtifact a = fileEditor.new ReorderArtifact(fileEditor.toPath(parent), oldOrder, newOrder, oldSel, newSel);
      a.redo();
      return a;
    }
  }

  static class MoveDownCommand
    extends Command
  {
	  
	private final BNavFileEditor fileEditor;
	  
    public MoveDownCommand(BNavFileEditor fileEditor,BWidget owner) { super(owner, module, "navFileEditor.moveDown");this.fileEditor = fileEditor;  }

    public CommandArtifact doInvoke() throws Exception
    {
      int[] sel = fileEditor.model.getSelection().getRows();
      if (!fileEditor.sameParent(sel)) return null;                       
      
      Node parent = (Node)fileEditor.model.rowToNode(sel[0]).getParent();
      if (parent == null) return null;
      String[] newOrder = new String[parent.kids.size()];
      String[] oldOrder = new String[parent.kids.size()];
      boolean[] oldSel = new boolean[oldOrder.length];
      boolean[] newSel = new boolean[newOrder.length];
      for(int i=0; i<oldOrder.length; ++i) 
      { 
        Node n = (Node)parent.kids.get(i);
        oldOrder[i] = n.name;
        newOrder[i] = n.name;
        newSel[i] = false; oldSel[i] = false; 
      }
      
      // Mirrors MoveUpCommand from the last selected row backwards, swapping each with the name
      // below it: kids [a,b,c] with a and b selected give [c,a,b].
      for(int i=sel.length-1; i>=0; --i)
      {
        Node n = (Node)fileEditor.model.rowToNode(sel[i]);
        int index = parent.kids.indexOf(n);
        if (index == parent.kids.size()-1) { if (i==sel.length-1) return null; else break; }
        
        String tmp = newOrder[index];
        newOrder[index] = newOrder[index+1];
        newOrder[index+1] = tmp;
        
        oldSel[index] = true;
        newSel[index+1] = true;
      }
      
      ReorderArtifact a = fileEditor.new ReorderArtifact(fileEditor.toPath(parent), oldOrder, newOrder, oldSel, newSel);
      a.redo();
      return a;
    }
  }

  static class CollapseAllCommand
    extends Command
  {
	  
	private final BNavFileEditor fileEditor;
	  
    public CollapseAllCommand(BNavFileEditor fileEditor,BWidget owner, Node node) { super(owner, module, "navFileEditor.collapseAll");this.fileEditor = fileEditor; this.node = node; }

    public CommandArtifact doInvoke() 
    { 
      // Collapses the node and all its descendants. Returning null leaves nothing to undo.
      if (node != null) collapse(node);
      return null; 
    }                    

    public void collapse(Node node)
    {
      node.setExpanded(false);
      for(int i=0; i<node.kids.size(); ++i) collapse((Node)node.kids.get(i));
    }
    
    Node node;
  }

  static class ExpandAllCommand
    extends Command
  {
	  
	  
	private final BNavFileEditor fileEditor;
	  
    public ExpandAllCommand(BNavFileEditor fileEditor,BWidget owner, Node node) { super(owner, module, "navFileEditor.expandAll"); this.fileEditor = fileEditor; this.node = node; }

    public CommandArtifact doInvoke() 
    { 
      if (node != null) expand(node);
      return null; 
    }                    

    public void expand(Node node)
    {
      node.setExpanded(true);
      for(int i=0; i<node.kids.size(); ++i) expand((Node)node.kids.get(i));
    }
    
    Node node;
  }

  static class OpenTextEditor
    extends Command
  {

	private final BNavFileEditor fileEditor;
	  
    public OpenTextEditor(BNavFileEditor fileEditor,BWidget owner) { super(owner, lexOpenText);this.fileEditor = fileEditor;  }
    
    public CommandArtifact doInvoke() 
    { 
      // Appends the TextFileEditor view to the shell's active ord, so the hyperlink reopens the
      // same file as plain text.
      BOrd target = BOrd.make(fileEditor.getWbShell().getActiveOrd(), "view:workbench:TextFileEditor");
      fileEditor.getWbShell().hyperlink(target);
      return null; 
    }
  }

  static class ShowComponentsCommand
    extends ToggleCommand
  {

	private final BNavFileEditor fileEditor;
	  
    public ShowComponentsCommand(BNavFileEditor fileEditor,BWidget owner) { super(owner, module, "navFileEditor.showComponents");this.fileEditor = fileEditor;  }
    
    public CommandArtifact doInvoke()
    { 
      // The layout is updated before the source table is told what to show.
      fileEditor.computeSourceVisible();
      fileEditor.source.showComponents(isSelected());
      return null;
    }
  }

  static class ShowFilesCommand
    extends ToggleCommand
  {

	private final BNavFileEditor fileEditor;
	  
      
    public ShowFilesCommand(BNavFileEditor fileEditor,BWidget owner) { super(owner, module, "navFileEditor.showFiles");this.fileEditor = fileEditor;  }
    
    public CommandArtifact doInvoke()
    { 
      fileEditor.computeSourceVisible();
      fileEditor.source.showFiles(isSelected());
      return null;
    }
  }    

  
  
  
  ////////////////////////////////////////////////////////////////
   // Model
   ////////////////////////////////////////////////////////////////

   static class Model extends TreeTableModel
   {
	   
	  private final BNavFileEditor fileEditor;
	   
     Model(BNavFileEditor fileEditor){
	   this.fileEditor = fileEditor;
     }

     public int getColumnCount() { return 2; }
       
     public String getColumnName(int col) { return (col == 0) ? lexName : lexOrd; }

     /**
      * The model has at most one root; a null root gives an empty table.
      */
     public int getRootCount() { return root == null ? 0 : 1; }

     public TreeTableNode getRoot(int i) { return root; }
     
     Node root;
   }

  ////////////////////////////////////////////////////////////////
  // Selection
  ////////////////////////////////////////////////////////////////

  static class Selection 
    extends TreeTableSelection
  {
	 
	  
	 private final BNavFileEditor fileEditor;
    
    Selection(BNavFileEditor fileEditor){this.fileEditor = fileEditor;}

    public void updateTable() 
    { 
      super.updateTable(); 

      // After the base update, the edit command needs any selection, while cut, copy, duplicate,
      // delete and both move commands need every selected row to share one parent.
      int[] sel = getRows();
      boolean hasSel = sel.length > 0;
      boolean hasParent = fileEditor.sameParent(sel);
      fileEditor.editCommand.setEnabled(hasSel);
      fileEditor.model.getTreeTable().setCutEnabled(hasParent);
    	  fileEditor.model.getTreeTable().setCopyEnabled(hasParent);
    	  fileEditor.model.getTreeTable().setDuplicateEnabled(hasParent);
    	  fileEditor.model.getTreeTable().setDeleteEnabled(hasParent);
    	  fileEditor.moveUpCommand.setEnabled(hasParent);
    	  fileEditor.moveDownCommand.setEnabled(hasParent);

      fileEditor.repaint();
    }     

  }

  ////////////////////////////////////////////////////////////////
  // Controller
  ////////////////////////////////////////////////////////////////

  static class Controller extends TreeTableController
  {
	  
     
	 private final BNavFileEditor fileEditor;
	    
    Controller(BNavFileEditor fileEditor){this.fileEditor = fileEditor; }

    public void keyPressed(BKeyEvent event)
    {
      super.keyPressed(event);
      // Enter edits the selection after the default key handling has run, but only while the edit
      // command is enabled.
      if (event.getKeyCode() == BKeyEvent.VK_ENTER)
        if (fileEditor.editCommand.isEnabled())
          fileEditor.editCommand.invoke();
    }

    protected void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      if (fileEditor.editCommand.isEnabled())
        fileEditor.editCommand.invoke();
    }

    protected BMenu makePopup(TreeTableSubject subject)
    {
      BMenu m = new BMenu();
      Node activeNode = (Node)subject.getActiveNode();
      // A click on empty space offers only New under the root and Paste; a click on a node offers
      // the full set of commands, with New creating the node under the clicked node.
      if (activeNode == null)
      {
    	m.add(null, new NewCommand(fileEditor,getTable(), fileEditor.model.root));
    	m.add(null, fileEditor.commands.paste);
      }
      else
      {
        m.add(null, new NewCommand(fileEditor,getTable(), activeNode));
        m.add(null, fileEditor.editCommand);
        m.add(null, fileEditor.moveUpCommand);
        m.add(null, fileEditor.moveDownCommand);
      	m.add(null, new BSeparator());
    	m.add(null, fileEditor.commands.cut);
    	m.add(null, fileEditor.commands.copy);
    	m.add(null, fileEditor.commands.paste);
    	m.add(null, fileEditor.commands.duplicate);
    	m.add(null, fileEditor.commands.delete);
      	m.add(null, new BSeparator());
        m.add(null, new ExpandAllCommand(fileEditor,getTable(), activeNode));
        m.add(null, new CollapseAllCommand(fileEditor,getTable(), activeNode));
      }
      return m;
    }
  }
  
  /**
   * Support class for tracking node state for undo/redo.
   */
  class ReorderArtifact implements CommandArtifact
  {
    /**
     * Holds the parent's name path and two child-name orders; undo and redo look the parent up
     * again and hand the matching order and selection flags to reorder.
     */
    public ReorderArtifact(String[] node, String[] oldOrder, String[] newOrder, boolean[] oldSel, boolean[] newSel) 
    { 
      this.path=node; 
      this.oldOrder=oldOrder; 
      this.newOrder=newOrder; 
      this.oldSel=oldSel; 
      this.newSel=newSel; 
    }
    
    public void undo() throws Exception
    {
      Node n = findNode(path);
      reorder(n, oldOrder, oldSel);
    }                 
    
    public void redo() throws Exception
    {
      Node n = findNode(path);
      reorder(n, newOrder, newSel);
    }                       
    
    String[] path;
    String[] oldOrder, newOrder;
    boolean[] oldSel, newSel;
  }

  /**
   * Source pane.
   */  
  BWidget sourceParent;

  /**
   * Result pane.
   */
  BWidget resultParent;
  
  /**
   * Source / Result split pane.
   */
  BSplitPane split;

  /**
   * Source table.
   */  
  BSourceTable source;

  /**
   * Result table model.
   */
  Model model;
  
  /**
   * Nodes being drag transfered.
   */
  Node[] dragNodes;
  
  /**
   * Transfer support.
   */
  TransferSupport txSupport;
        
  /**
   * Commands.
   */
  WbCommands commands;
  NewCommand newCommand;
  /**
   * These same instances appear in the buttons and the popup, so the enable states that Selection
   * sets apply to both.
   */
  EditCommand editCommand;
  MoveUpCommand moveUpCommand;
  MoveDownCommand moveDownCommand;
  ShowComponentsCommand showComponents;
  ShowFilesCommand showFiles;

  // Lexicon defines the language bindings used for display strings
  
  static Lexicon lex = Lexicon.make("workbench");
  /**
   * These call text(), which reads lex. Static initializers run in textual order, so lex must stay
   * declared above them.
   */
  static String lexErrBig    = text("error.big");
  static String lexErrSmall  = text("error.small");
  static String lexOpenText     = text("openTextEditor");
  static String lexName = text("displayName");
  static String lexOrd = text("targetOrd");
  static String lexIcon = text("icon");
  
  /**
   * The large icon shown beside the error text when the file is on the system file space.
   */
  static BImage warning = BImage.make("module://icons/x32/warning.png");
   

  // defaults
  static String defaultName = text("defaultName");
  /**
   * defaultName, defaultOrd and defaultIcon prefill every New dialog. The folder icon is the same
   * default parseNode applies to nodes with no icon attribute.
   */
  static BOrd defaultOrd = BOrd.make("station:|slot:/");
  static BImage defaultIcon = BImage.make("module://icons/x16/folder.png");
}

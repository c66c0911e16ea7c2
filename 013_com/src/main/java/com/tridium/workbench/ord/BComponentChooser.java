/*
 * Shows a tree of components and their slots in a modal dialog and returns an ord for the node the
 * user picks. openChooser and the static prompt methods build a chooser, put it in a BDialog,
 * block on open, then read the result field set by the OK or Cancel command and call getPathOrd.
 * The inner Model, Node, Selection and Controller classes connect the tree to the chooser. Nodes
 * load their children lazily through the display filter, and each selection change re-checks
 * through the select filter whether OK is allowed. Focus changes switch the slot/handle toggle
 * pair, which decides whether a component comes back as its nav ord or its ord in space.
 */
package com.tridium.workbench.ord;

import com.tridium.util.ArrayUtil;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSelection;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.workbench.ord.BIOrdChooser;

/**
 * BComponentChooser provides a widget for choosing a component.
 */
public class BComponentChooser extends BEdgePane implements BIOrdChooser
{

////////////////////////////////////////////////////////////////////////
//  Topics
////////////////////////////////////////////////////////////////////////

  /**
   * Topic fired when the path changes.
   */
  public static final Topic pathModified = newTopic(0, null);
  
///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }              
  public static final Type TYPE = Sys.loadType(BComponentChooser.class);              

////////////////////////////////////////////////////////////////////////
// BIOrdChooser
////////////////////////////////////////////////////////////////////////
  
  public BOrd openChooser(BWidget widget, BObject object, BOrd oldOrd, Context context)
  {
    // root starts as the widget cast to BComponent. It is replaced by the component space root
    // when object is a component, or by the component resolved at the session's station slot root
    // when object yields a session.
    BComponent root = (BComponent)widget;
    if (object instanceof BComponent)
      root = ((BComponent)object).getComponentSpace().getRootComponent();
    else
    {
      BISession session = BOrd.toSession(object);
      if (session!=null)
        root = (BComponent)BOrd.make(session.getNavOrd(),"station:|slot:/").resolve().get();
    }

    // Stays null when there is no old ord, in which case the constructor just expands the root
    // node instead of selecting a path.
    SlotPath initialDir = null;

    if(!oldOrd.isNull())
    {
      try
      {
        // Any exception while resolving or walking the target is swallowed by the empty catch
        // below so the dialog still opens; initialDir keeps whatever value it had reached,
        // possibly null.
        OrdTarget initial = oldOrd.resolve(object);
        BObject obj = initial.get();
        if (obj instanceof BVirtualComponent)
        {
          BVirtualComponent vc = (BVirtualComponent)obj;
          // A virtual component's own slot path is joined with its gateway's slot path names
          // through ArrayUtil.add, keeping the gateway path's scheme.
          initialDir = vc.getVirtualGateway().getSlotPath();
          initialDir = new SlotPath(
            initialDir.getScheme(),
            (String[])
            ArrayUtil.add(initialDir.getNames(),
                          vc.getSlotPath().getNames())
          );
        }
        else if (obj instanceof BComponent)
        {
          initialDir = ((BComponent)obj).getSlotPath();
        }
        else
        {
          // The target is not itself a component, so the path starts at the component holding it
          // and the slot part is merged on afterwards.
          BComponent component = initial.getComponent();

          if (component instanceof BVirtualComponent)
          {
            initialDir =
              ((BVirtualComponent)component).getVirtualGateway()
                                            .getSlotPath();
            initialDir = new SlotPath(
              initialDir.getScheme(),
              (String[])
              ArrayUtil.add(initialDir.getNames(),
                            component.getSlotPath().getNames())
            );
          }
          else
          {
            initialDir = component.getSlotPath();
          }

          javax.baja.sys.Slot slot = initial.getSlotInComponent();

          // Property paths are joined with slashes, so properties [config, limit] give
          // config/limit merged onto the component path; any other kind of slot adds just its own
          // name.
          if (slot.isProperty())
          {
            Property[] props = initial.getPropertyPathInComponent();
            String path = props[0].getName();

            for (int i = 1; i < props.length; i++)
              path = path + "/" + props[i].getName();

            initialDir = initialDir.merge(new SlotPath(path));
          }
          else
            initialDir = initialDir.merge(new SlotPath(slot.getName()));
        }
      }
      catch (Exception re)
      {
      }
    }
    
    // Both filters are RefFilter.all here, and selectCloses lets a select action in the tree
    // confirm the dialog directly.
    BComponentChooser widgetToLoad = new BComponentChooser(root, initialDir, RefFilter.all, RefFilter.all);
    widgetToLoad.selectCloses = true;
    
    // select the incoming type
    if (oldOrd.toString().indexOf("h:") != -1)
      widgetToLoad.handle.setSelected(true);


    // The dialog is modal, so open blocks until OK or Cancel closes it; the chooser's OK button
    // becomes the default button.
    BDialog dialog = new BDialog(widget, lex.getText("componentChooser.title"), true, new BBorderPane(widgetToLoad, 4, 6, 4, 6));
    dialog.setDefaultButton(widgetToLoad.okButton);
    dialog.setBoundsCenteredOnOwner();
    dialog.open();


    // result starts at 2 and only the OK command sets it to 1, so closing the dialog any other way
    // also returns null.
    if (widgetToLoad.result == 2)
      return null;

    return widgetToLoad.getPathOrd();          
  }

////////////////////////////////////////////////////////////////
// Static prompting
////////////////////////////////////////////////////////////////


  /**
   * Prompt the user for a component.  This method blocks until it returns.
   * @param owner The parent widget.
   * @param title The dialog title.
   * @param rootComponent The root component of the tree.
   * @param defaultComponent Optional slot path of the initially selected node.
   * @param displayFilter The filter used to decide what to display in the tree.
   * @param selectFilter The filter used to decide what refs are allowed to be selected.
   * @return The Ord if ok, return null if cancel.
   */
  public static BOrd prompt(BWidget owner, String title, BComponent rootComponent,
                            SlotPath defaultComponent, RefFilter displayFilter, RefFilter selectFilter)
  {
    // Same flow as openChooser, but the root, initial path and both filters come from the caller.
    BComponentChooser c = new BComponentChooser(rootComponent, defaultComponent, displayFilter, selectFilter);
    c.selectCloses = true;
    BDialog dialog = new BDialog(owner, title, true, new BBorderPane(c, 4, 6, 4, 6));
    dialog.setDefaultButton(c.okButton);
    dialog.setBoundsCenteredOnOwner();
    dialog.open();
    if (c.result == 2) return null;
    return c.getPathOrd();
  }

  public static BOrd prompt(BWidget owner, String title, BComponent rootComponent, SlotPath defaultComponent)
  {
    // Shows every ref and lets any of them be selected.
    return prompt(owner, title, rootComponent, defaultComponent, RefFilter.all, RefFilter.all);
  }
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  /**
   * Public zero arg constructor.
   */
  public BComponentChooser()
  {
  }

  /**
   * Construct with a root component for this tree.
   * @param rootComponent The root component node.
   * @param defaultPath Optional slot path of the initially selected node.
   * @param displayFilter The filter used to decide what to display in the tree.
   * @param selectFilter The filter used to decide what refs are allowed to be selected.
   */
  public BComponentChooser(BComponent rootComponent, SlotPath defaultPath,
                           RefFilter displayFilter, RefFilter selectFilter)
  { 
    // The model, controller and selection each hold a reference back to this chooser; okCommand
    // and cancelCommand already exist here because field initializers run before the constructor
    // body.
    this.tree = new BTree();
    tree.setModel(model = new Model(this, rootComponent));
    tree.setController(new Controller(this));
    tree.setSelection(new Selection(this));    
    ToggleCommandGroup group = new ToggleCommandGroup();    
    // Slot and Handle share one toggle group and Slot starts selected, so by default a component
    // is returned as its nav ord.
    group.add(slot = new Slot(this, this));
    group.add(handle = new Handle(this, this));
    slot.setSelected(true);
       
     BGridPane grid = new BGridPane(1);
    grid.add(null, new BRadioButton(slot));
    grid.add(null, new BRadioButton(handle));
    
    BEdgePane gridPane = new BEdgePane();
    gridPane.setCenter(new BBorderPane(new BScrollPane(tree), BBorder.inset, BInsets.make(0,0,0,0)));
    gridPane.setBottom(new BBorderPane(grid,lex.getText("componentChooser.type")));
    
    this.setCenter(gridPane);  

    BGridPane box = new BGridPane(2);
    box.setUniformColumnWidth(true);
    box.setColumnAlign(BHalign.fill);
    box.add("close", okButton = (BButton)BAbstractButton.make(okCommand, true, false));
    box.add("cancel", BAbstractButton.make(cancelCommand, true, false));      
    this.setBottom(new BBorderPane(box, 10, 0, 10, 0));          

    // Filters must be set before any node loads its children, because Node.load reads
    // displayFilter once and caches the children; the default-path walk below is the first load.
    setDisplayFilter(displayFilter);
    setSelectFilter(selectFilter);
    if (defaultPath != null)
    {
      String[] names = defaultPath.getNames();
      Node found = (Node)model.getRoot(0);
  
      // Walks the slot names down from the root and stops at the first name with no matching
      // child, so for a/b/x where x is absent, node b ends up selected.
      for (int i = 0; i < names.length; ++i)
      {
        Node node = (Node)found.getChild(names[i]);
        if (node == null) break;
        found = node;
      }
      
      // get the path to root and scroll to it
      TreeNode[] path = found.getPathFromRoot();
      // The found path is scrolled into view, then its last node is selected, focused and
      // expanded; focusing through the controller also sets the slot/handle toggles for that node.
      tree.scrollPathToVisible(path);
      
      // select the last segment of the path  
      TreeNode node = path[path.length-1];
      tree.getSelection().select(node);
  
      // set the focus
      tree.getController().setFocus(tree.getSelection().getNode());
      // expand it
      node.setExpanded(true);    
    } else model.getRoot(0).setExpanded(true);            
  }
  
////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  public BTree getTree() { return tree; }
  
  /**
   * Get the BOrd of the path displayed in the panel. If the
   * handle ord radio button is selected, then get the ord in space.
   * @return The BOrd of the selected path.
   */
  public BOrd getPathOrd()
  {
    // Returns null when nothing is selected.
    Node node = (Node)tree.getSelection().getNode();    
    if (node == null) return null;    
    
    BObject lastObj = node.ref.object;
    // A component node returns its nav ord, or its ord in space when the handle toggle is
    // selected.
    if( ((slot.isSelected()) && (lastObj instanceof BComponent)) || (lastObj instanceof BComponent)) 
    {
      BOrd ord = ((BComponent)lastObj).getNavOrd();
      
      // if the handle ord is desired
      if (handle.isSelected() && lastObj instanceof BComponent)
        ord = ((BComponent)lastObj).getOrdInSpace();

      return ord;
    }
    // For a slot node, names are collected upward until the nearest component ancestor: node y
    // under x under component C gives slot path x/y, appended to C's nav ord.
    StringBuffer b = new StringBuffer(node.ref.name);
    Node parent = (Node)node.getParent();
    BObject obj = parent.ref.object;
    while(!(obj instanceof BComponent))
    {
      b.insert(0, parent.ref.name+"/");
      parent = (Node)parent.getParent();
      obj = parent.ref.object;
    }
    BOrd p = ((BComponent)obj).getNavOrd();      
    p = BOrd.make(p, BOrd.make(new SlotPath(b.toString())));
    return p;
  }
  
  /**
   * Get the display filter.
   */
  public RefFilter getDisplayFilter() { return displayFilter; }
  
  /**
   * Set the display filter.
   */
  public void setDisplayFilter(RefFilter f)
  { 
    // A new filter only affects nodes whose children have not been loaded yet.
    this.displayFilter = f; 
  }

  /**
   * Get the select filter.
   */
  public RefFilter getSelectFilter() { return selectFilter; }
  
  /**
   * Set the select filter.
   */
  public void setSelectFilter(RefFilter f) { this.selectFilter = f; }

////////////////////////////////////////////////////////////////
// Layout  
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    // Fixed preferred size of 300 by 400, whatever the content.
    setPreferredSize(300, 400);
  }
  
////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////
    
  static class Handle extends ToggleCommand
  {
    /**
     * doInvoke does nothing; only the selected and enabled state of this toggle is read, by
     * getPathOrd and Controller.setFocus.
     */
    Handle(BComponentChooser chooser, BWidget widget)
    {
      super(widget, lex.getText("componentChooser.handle"));
      this.outer=chooser;
    }
    
    public CommandArtifact doInvoke() { return null; }
    
    private final BComponentChooser outer;
  }

  static class Slot extends ToggleCommand
  {
    /**
     * Partner of Handle in the same toggle group; the chooser selects it whenever the handle
     * choice has to be turned off.
     */
    Slot(BComponentChooser chooser, BWidget widget)
    {
      super(widget, lex.getText("componentChooser.slot"));
      this.outer=chooser;
    }
    
    public CommandArtifact doInvoke() { return null; }
    private final BComponentChooser outer;
  }

  static class OkCommand extends Command
  {
    /**
     * Starts disabled; Selection.updateTree calls checkEnabled after every selection change.
     */
    public OkCommand(BComponentChooser chooser) 
    { 
      super(chooser, UiLexicon.bajaui().getText("dialog.ok"), null, null, null); 
      this.outer=chooser;
      setEnabled(false);
    }
    
    public void checkEnabled()
    {
      Node node = (Node)outer.tree.getSelection().getNode();
      // The root is always selectable, no selection disables OK, and any other node needs a parent
      // ref and a slot that the select filter accepts.
      if (node == outer.tree.getModel().getRoot(0)) setEnabled(true);
      else if (node!=null && node.ref.parent != null && node.ref.slot!=null && outer.selectFilter.accept(node.ref.parent, node.ref.slot))
      	setEnabled(true);
      else setEnabled(false);
    }
    
    /**
     * Requires the chooser to sit inside a BDialog; the walk up parent widgets closes the first
     * dialog it finds.
     */
    public CommandArtifact doInvoke()
    {
      // close my parent dialog
      BWidget w = outer.getParentWidget();
      while(!(w instanceof BDialog)) w = w.getParentWidget();
      ((BDialog)w).close();      
      // Read by openChooser and prompt once the modal open returns.
      outer.result = 1;
      return null;
    }
    private final BComponentChooser outer;
  }
 
  static class CancelCommand extends Command
  {
    public CancelCommand(BComponentChooser chooser) 
    { 
      super(chooser, UiLexicon.bajaui().getText("dialog.cancel"), null, null, null); 
      this.outer=chooser;
    }
    
    /**
     * Same dialog walk as OK, but sets result to 2 so callers return null.
     */
    public CommandArtifact doInvoke()
    {
      // close my parent dialog
      BWidget w = outer.getParentWidget();
      while(!(w instanceof BDialog)) w = w.getParentWidget();
      ((BDialog)w).close(); 
      outer.result = 2;
      return null;
    }    
    
    private final BComponentChooser outer;
  }
  
////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////
  
  public void firePathModified(BWidgetEvent e)
  {
    fire(pathModified, e, null);
  }
  
////////////////////////////////////////////////////////////////
// Tree Model
////////////////////////////////////////////////////////////////
  
  static class Model extends TreeModel
  {
    /**
     * The tree always has exactly one root node wrapping rootComponent, and getRoot ignores its
     * index.
     */
    public Model(BComponentChooser chooser, BComponent rootComponent)
    { 
      root = new Node(chooser, this, new RefNode(rootComponent));
      this.outer = chooser;
    }
    
    public int getRootCount() { return 1; }
    
    public TreeNode getRoot(int index) { return root; }
    
    Node root;
    private final BComponentChooser outer;                                   
  }

////////////////////////////////////////////////////////////////
// Tree Node
////////////////////////////////////////////////////////////////
  
  static class Node extends TreeNode
  {
    public Node(BComponentChooser chooser, TreeModel model, RefNode ref) 
    { 
      super(model); 
      this.outer = chooser;
      this.ref = ref; 
    }
    
    public Node(BComponentChooser chooser, TreeNode parent, RefNode ref)
    {
      super(parent);
      this.outer = chooser;
      this.ref = ref;
    }
    
    public Object getSubject() { return ref; }    
    public String getText() { return ref.text; }    
    public BImage getIcon() { return ref.icon; }
    public boolean hasChildren()
    { 
      // kids is null until first loaded, so an unloaded node reports children and the tree can
      // show an expander without loading; after loading, an empty array means a leaf.
      if (kids == null) return true;
      return kids.length > 0;
    }    
    /**
     * getChild(-1) only forces the load and returns null.
     */
    public int getChildCount() { if (kids == null) getChild(-1); return kids.length; }    
    public TreeNode getChild(int index)
    {
      if (kids == null) load();
      return index == -1 ? null : kids[index];
    }
    // convenience
    public TreeNode getChild(String slotname)
    {
      // Linear search by ref name; the first match wins and null means no child has that name.
      if (kids == null) load();
      for(int i = 0; i < kids.length; i++)
      {
        if (kids[i].ref.name.equals(slotname)) return kids[i];
      }
      return null;
    }    
    private void load()
    {
      if (kids == null)
      {        
        // Children are built once from ref.getChildren with the chooser's display filter at that
        // moment and then cached for the node's lifetime.
        RefNode[] k = ref.getChildren(outer.displayFilter);
        kids = new Node[k.length];
        for(int i = 0; i < k.length; i++)
        {
          kids[i] = new Node(outer, this, k[i]);
        }
      }
    }
    
    RefNode ref;    
    Node[] kids;
    private final BComponentChooser outer;
  }
  
////////////////////////////////////////////////////////////////
// TreeSelection
////////////////////////////////////////////////////////////////
  
  static class Selection extends TreeSelection 
  {
    Selection(BComponentChooser chooser)
    {
      this.outer=chooser;
    }
  
    public void updateTree() 
    { 
      super.updateTree();
      // Re-evaluates whether OK is enabled after each selection change.
      outer.okCommand.checkEnabled();
    }
    private final BComponentChooser outer;
  }

////////////////////////////////////////////////////////////////
// TreeController
////////////////////////////////////////////////////////////////  
  
  static class Controller extends TreeController
  {
    Controller(BComponentChooser chooser) 
    {
      this.outer=chooser;
    }
    
    public void setFocus(TreeNode node)
    { 
      // Component nodes enable the handle toggle and restore the choice saved in handleSelected,
      // while slot nodes save the handle state, force the slot toggle and disable handle. For
      // example, with handle selected on a component, focusing a slot disables it, and focusing a
      // component again reselects it.
      if (node != null)
      {
        // component
        BObject obj = ((Node)node).ref.object;    
        if (obj instanceof BComponent) 
        {
          if (!outer.handle.isEnabled())
          {
            outer.handle.setEnabled(true);
            if (outer.handleSelected) 
              outer.handle.setSelected(true);
            else outer.slot.setSelected(true);
          }    
          else outer.handleSelected = outer.handle.isSelected();	  
        }	
        // slot
        else
        {
          if(outer.handle.isEnabled())
          {
            outer.handleSelected = outer.handle.isSelected();  
            outer.slot.setSelected(true);
            outer.handle.setEnabled(false);
          }
        }
      }
      // The base focus handling runs after the toggles are adjusted, and also for a null node.
      super.setFocus(node);         
    }
    
    protected void doSelectAction(TreeNode node, double x, double y)
    {
      // Every select action fires pathModified with event id 1; when selectCloses is set and OK is
      // enabled, it also confirms and closes the dialog.
      outer.firePathModified(new BWidgetEvent(1, outer));
      if (outer.selectCloses && outer.okCommand.isEnabled())
        outer.okCommand.invoke();
    }
    
    private final BComponentChooser outer;
  }


////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  // 1 when closed via the OK button, 2 when cancelled
  private int result = 2;
  private BTree tree;
  private Model model;
  /**
   * The constructor replaces both defaults with its arguments; the zero-arg constructor keeps them
   * and builds no tree.
   */
  private RefFilter displayFilter = RefFilter.objects;
  private RefFilter selectFilter = RefFilter.objects;
  private BButton okButton;
  private Slot slot;
  private Handle handle;
  /**
   * Remembers the handle toggle state while handle is disabled for slot nodes.
   */
  private boolean handleSelected = false;
  //if ok can be invoked automatically
  private boolean selectCloses = false;
  
  private OkCommand okCommand = new OkCommand(this);
  private CancelCommand cancelCommand = new CancelCommand(this);
  
  /**
   * Lexicon of the workbench module, supplying the dialog title, the toggle labels and the border
   * text.
   */
  static Lexicon lex = Lexicon.make("workbench");



  ////////////////////////////////////////////////////////////////
// Class Loading
////////////////////////////////////////////////////////////////

static Class classForName(String className)
{
  try
  {
    // Turns a missing class into a NoClassDefFoundError with the same message.
    return Class.forName(className);
  }
  catch (ClassNotFoundException e)
  {
    throw new NoClassDefFoundError(e.getMessage());
  }
}
}

/*
 * Workbench view that parses a bajadoc file and shows it as a vertical stack of panes. doLoadValue
 * records the file and the shell's active ord, enables the find commands, then calls loadViewer.
 * loadViewer parses the file into doc and hands a fresh grid to buildModule, buildPackage or
 * buildClass, depending on the kind of doc. Those builders add a header bar per non-empty section
 * and one doc pane per entry, and read BBajadocOptions to hide plain Java members or flatten
 * inherited ones. The shared commands object supplies the menus and toolbar and routes clicks back
 * to invokeCommand, while panes read file, baseOrd and getContentWidth back from this view.
 */
package com.tridium.help.bajadoc.ui;

import com.tridium.help.HelpSystem;
import com.tridium.help.Hierarchy;
import com.tridium.help.bajadoc.ActionDoc;
import com.tridium.help.bajadoc.ClassDoc;
import com.tridium.help.bajadoc.ClassSummary;
import com.tridium.help.bajadoc.ConstructorDoc;
import com.tridium.help.bajadoc.Doc;
import com.tridium.help.bajadoc.FieldDoc;
import com.tridium.help.bajadoc.MemberDoc;
import com.tridium.help.bajadoc.MethodDoc;
import com.tridium.help.bajadoc.ModuleDoc;
import com.tridium.help.bajadoc.PackageDoc;
import com.tridium.help.bajadoc.PropertyDoc;
import com.tridium.help.bajadoc.TopicDoc;
import com.tridium.help.bajadoc.parser.BajadocParser;
import com.tridium.help.ui.HelpTreeController;
import com.tridium.html.canvas.BHtmlCanvas;

import javax.baja.file.BIFile;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeNodeRenderer;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbView;

/**
 * BBajadocViewer displays bajadoc files.
 */
public class BBajadocViewer
  extends BWbView
{

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////


  public Type getType() { return TYPE; }  
  public static final Type TYPE = Sys.loadType(BBajadocViewer.class);


////////////////////////////////////////////////////////////////
// BWbView override
////////////////////////////////////////////////////////////////

  /**
   * Implementation callback to load an object into 
   * the view.
   *
   * @param obj Its the object to load, which should
   * be a BIFile.
   * @param cx Its the context, its never used.
   */
  protected void doLoadValue(BObject obj, Context cx)
    throws Exception
  {
    // Initializes the shared command set before the find commands are enabled on it below.
    commands.init();

    this.file = (BIFile)obj;
    // Captured before loading so every html controller and canvas built during loadViewer resolves
    // relative links against the ord this view was opened on.
    this.baseOrd = getWbShell().getActiveOrd();

    // find, find prev, find next
    setCommandEnabled(6, true);
    setCommandEnabled(7, true);
    setCommandEnabled(8, true);

    loadViewer();
  }

  /**
   * Implementation callback to invoke menu/toolbar commands.
   */
  public CommandArtifact invokeCommand(int cmd)
    throws Exception
  {
    // Only copy (1) and the three find ids (6, 7, 8) are handled; any other id is ignored, and
    // every id returns a null artifact.
    switch(cmd)
    {
      // Walks the widget tree from this view and copies from the first focused html canvas; if
      // none has focus nothing is copied and the boolean result is dropped.
      case 1:  BBajadocViewer.this.copyFromCanvas(this); break;
      case 6:  find(); break;
      case 7:  findPrev(); break;
      case 8:  findNext(); break;
    }
    return null;
  }

  /**
   * Depth-first search that returns true as soon as a focused BHtmlCanvas has copied, so at most
   * one canvas copies; any other widget has its children searched in order.
   */
  private boolean copyFromCanvas(BWidget widget)
  {
    if (widget instanceof BHtmlCanvas && widget.hasFocus())
      try
      {
        ((BHtmlCanvas)widget).doCopy();
        return true;
      }
      catch(Exception ex)
      {
        // Rethrown unchecked because this method declares no exceptions, so the failure propagates
        // out of invokeCommand.
        throw new BajaRuntimeException(ex);
      }

    BWidget[] kids = widget.getChildWidgets();
    for(int i=0; i< kids.length; ++i)
      if (copyFromCanvas(kids[i])) return true;
    return false;
  }

  private void find()
  {
    System.out.println("BBajadocViewer.find");
    BDialog.message(this, "Sorry - find not implemented yet");
  }

  private void findNext()
  {
    System.out.println("BBajadocViewer.findNext");
    BDialog.message(this, "Sorry - find not implemented yet");
  }

  private void findPrev()
  {
    System.out.println("BBajadocViewer.findPrev");
    BDialog.message(this, "Sorry - find not implemented yet");
  }


////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////


  public void paint(Graphics g)
  { 
    // A pending fragment is handled on the next paint: the matching member pane is scrolled into
    // view and its text selected, and that pass paints no children.
    if (fragment != null)
    {
      BMemberPane sel = findMember(scrollPane, fragment);
      if (sel != null)
      {
        RectGeom rect = scrollPane.getViewport();
        // Builds a viewport-sized rectangle starting at the pane's y, so the member's top lines up
        // with the top of the view.
        scrollPane.scrollToVisible(new RectGeom(0, sel.getY(), rect.width, rect.height));
        sel.canvas.selectAll();
      }
      // Cleared whether or not a pane matched, so a name with no matching member is simply
      // dropped.
      fragment = null;
    }
    else
    {
      paintChildren(g); 
    }
  }    
  
  /**
   * Recursive depth-first search returning the first BMemberPane whose doc is a MemberDoc and
   * whose getFragment() equals name, or null; panes for other docs are skipped but their children
   * are still searched.
   */
  private BMemberPane findMember(BWidget widget, String name)
  {
    if (widget instanceof BMemberPane)
    {
      BMemberPane memberPane = (BMemberPane)widget;
      if (memberPane.doc instanceof MemberDoc)
        if (memberPane.getFragment().equals(name)) 
          return memberPane;
    }  
  
    BWidget[] kids = widget.getChildWidgets();
    for(int i=0; i<kids.length; ++i)
    {
      BMemberPane retval = findMember(kids[i], name);
      if (retval != null) return retval;
    }
    
    return null;
  }

  /**
   * Reload the viewer.
   */
  public void reloadViewer()  
  {
    try
    {
      loadViewer();
    }
    catch(Exception e)
    {
      // Errors go to a dialog instead of propagating; the earlier content stays on screen because
      // loadViewer calls setContent only after building succeeds.
      BDialog.error(this, null, "Cannot reload", e);
    }
  }  
  
  /**
   * Load viewer.
   */
  public void loadViewer()
    throws Exception
  { 
    // parse bajadoc file
    BajadocParser parser = new BajadocParser();
    // Each call re-reads the whole file and replaces doc; every pane built below refers to this
    // new model.
    doc = parser.parse(file.getInputStream());

    // build canvas
    BGridPane grid = new BGridPane(1);
    grid.setHalign(BHalign.left);
    grid.setValign(BValign.top);
    // Any other kind of doc yields a grid holding only the spacer.
    if (doc instanceof ClassDoc)        buildClass(grid, (ClassDoc)doc);
    else if (doc instanceof PackageDoc) buildPackage(grid, (PackageDoc)doc);
    else if (doc instanceof ModuleDoc)  buildModule(grid, (ModuleDoc)doc);

    // add some extra padding at the end
    BLabel spacer = new BLabel("");
    grid.add("spacer", spacer);

    // wrap canvases with scroll pane
    scrollPane = new BScrollPane(new BBorderPane(grid, 5, 5, 5, 5));
    // The old content is replaced only once the whole grid is built, so a builder exception leaves
    // it showing.
    setContent(new BBorderPane(scrollPane, BBorder.inset, BInsets.DEFAULT));
    
    // set commands
    commands.depends.setEnabled(doc instanceof ClassDoc);
  }
    
  /**
   * Build viewer print for a module parsed model.
   */
  private void buildModule(BGridPane grid, ModuleDoc module)
  {
    // Only showBajaOnly is read here: when set, the package list is left out and only types are
    // shown.
    BBajadocOptions options = BBajadocOptions.make();
    boolean bajaOnly = options.getShowBajaOnly();

    // name/details
    grid.add("module", new BBorderPane(new BTitlePane(this, module), 0, 0, 5, 0));

    if (!bajaOnly)
    {
      // packages
      grid.add("packages", new BHeaderBar(this, "Packages"));
      PackageDoc[] pkgs = module.packagesSorted();
      for(int i=0; i<pkgs.length; ++i)
        grid.add("p" + i, new BPackageInModulePane(this, pkgs[i]));
    }

    // types
    ClassSummary[] types = module.typesSorted();
    // Sections with no entries get no header bar; buildPackage and buildClass follow the same
    // rule.
    if (types.length > 0)
    {
      // Grid child names only need to be distinct within this grid: packages use p0, p1 and so on,
      // types t0, t1, so the two loops never clash.
      grid.add("types", new BHeaderBar(this, "Types"));
      for(int i=0; i<types.length; ++i)
        grid.add("t" + i, new BClassInPackagePane(this, types[i], false));
    }
  }

  /**
   * Build viewer print for a package parsed model.
   */
  private void buildPackage(BGridPane grid, PackageDoc pkg)
  {
    // header/details
    grid.add("package", new BBorderPane(new BTitlePane(this, pkg), 0, 0, 5, 0));

    // interfaces
    ClassSummary[] ifaces = pkg.interfacesSorted();
    if (ifaces.length > 0)
    {
      grid.add("interfaces", new BHeaderBar(this, "Interfaces"));
      // Passing true selects the short relative link form in BClassInPackagePane; buildModule
      // passes false to get the full /doc/ path.
      for(int i=0; i<ifaces.length; ++i)
        grid.add("i" + i, new BClassInPackagePane(this, ifaces[i], true));
    }

    // classes
    ClassSummary[] classes = pkg.normalSorted();
    if (classes.length > 0)
    {
      grid.add("classes", new BHeaderBar(this, "Classes"));
      for(int i=0; i<classes.length; ++i)
        grid.add("c" + i, new BClassInPackagePane(this, classes[i], true));
    }

    // exceptions
    ClassSummary[] exs = pkg.exceptionsSorted();
    if (exs.length > 0)
    {
      grid.add("exceptions", new BHeaderBar(this, "Exceptions"));
      for(int i=0; i<exs.length; ++i)
        grid.add("e" + i, new BClassInPackagePane(this, exs[i], true));
    }
  }

  /**
   * Build viewer print for a class parsed model.
   */
  private void buildClass(BGridPane grid, ClassDoc cls)
    throws Exception
  {
    // bajaOnly is read up front but applied only after properties, actions and topics, so those
    // Baja sections are kept and only constructors, methods and fields are dropped.
    BBajadocOptions options = BBajadocOptions.make();
    boolean bajaOnly = options.getShowBajaOnly();

    // check if we should flatten inherited members
    if (BBajadocOptions.make().getFlattenInheritance())
      cls = new Flattener().flatten(cls);

    // name/details
    grid.add("cls", new BBorderPane(new BTitlePane(this, cls), 0, 0, 5, 0));

    // hierarchy
    if (!cls.isInterface() && HelpSystem.exists())
    {
      // The subclass tree is built only for non-interface classes when the help system exists, and
      // the entry is keyed by module, package and simple name; nothing is added when the hierarchy
      // has no sub entries.
      Hierarchy.Entry entry = new Hierarchy.Entry(cls.module(), cls.packageName(), cls.name());
      if (Hierarchy.instance().hasSubEntries(entry))
      {
        grid.add("subcls1", new BHeaderBar(this, "Subclasses"));
        HierarchyTreeModel model = new HierarchyTreeModel(entry);
        BTree tree = new BTree(model, new HelpTreeController());
        tree.setNodeRenderer(new TreeNodeRenderer()
          {
            // The font spec comes from the help lexicon key bajadoc.viewer.font and is resolved
            // once per renderer.
            private BFont font = BFont.make(Lexicon.make("help").getText("bajadoc.viewer.font"));
            public BFont getTextFont() { return font; }
          });
        grid.add("subcls2", tree);
      }
    }

    // properties                 
    PropertyDoc[] props = cls.propertiesSorted();
    if (props.length > 0)
    {
      grid.add("properties", new BHeaderBar(this, "Properties"));
      // Prefixes p, a, t, c, m and f keep member pane names distinct across the sections of a
      // class page.
      for(int i=0; i<props.length; ++i)
        grid.add("p" + i, new BMemberPane(this, cls, props[i]));
    }         

    // actions
    ActionDoc[] acts = cls.actionsSorted();
    if (acts.length > 0)
    {
      grid.add("actions", new BHeaderBar(this, "Actions"));
      for(int i=0; i<acts.length; ++i)
        grid.add("a" + i, new BMemberPane(this, cls, acts[i]));
    }
    
    // topic
    TopicDoc[] topics = cls.topicsSorted();
    if (topics.length > 0)
    {
      grid.add("topics", new BHeaderBar(this, "Topics"));
      for(int i=0; i<topics.length; ++i)
        grid.add("t" + i, new BMemberPane(this, cls, topics[i]));
    }

    // if bajaOnly is enabled, then skip the remaining
    // standard java members
    if (bajaOnly) return;

    // constructors
    ConstructorDoc[] ctors = cls.constructors();
    // Constructors keep the order the doc returns them in; unlike the other sections, no sorted
    // accessor is used.
    if (ctors.length > 0)
    {
      grid.add("constructors", new BHeaderBar(this, "Constructors"));
      for(int i=0; i<ctors.length; ++i)
        grid.add("c" + i, new BMemberPane(this, cls, ctors[i]));
    }    

    // methods
    MethodDoc[] methods = cls.methodsSorted();
    if (methods.length > 0)
    {
      grid.add("methods", new BHeaderBar(this, "Methods"));
      for(int i=0; i<methods.length; ++i)
        grid.add("m" + i, new BMemberPane(this, cls, methods[i]));
    }    

    // fields
    FieldDoc[] fields = cls.fieldsSorted();
    if (fields.length > 0)
    {
      grid.add("fields", new BHeaderBar(this, "Fields"));
      for(int i=0; i<fields.length; ++i)
        grid.add("f" + i, new BMemberPane(this, cls, fields[i]));
    }    
  }

  /**
   * Get the default options id.
   */
  public String getDefaultOptionsId()
  {
    return "bajadoc";
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  /**
   * Return array of menu bars.
   */
  public BMenu[] getViewMenus()
  {
    return commands.getViewMenus(); 
  }

  /**
   * Return view toolbar.
   */
  public BToolBar getViewToolBar()
  {
    return commands.getViewToolBar();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Get the content width.
   */
  double getContentWidth()
  {
    // Panes use this as their minimum preferred width, so each stretches to the view width less
    // 30; for example, an 800-wide view gives 770.
    return getWidth() - 30;
  }
  
  /**
   * Expand or collapse all the doc panes.
   */
  void expandAll(boolean expand)
  {
    // Relies on the layout built by loadViewer (scroll pane, then border pane, then grid), so it
    // needs loadViewer to have run; only direct BDocPane children of the grid are toggled.
    BDocPane[] panes = (BDocPane[])((BGridPane)((BBorderPane)scrollPane.getContent()).getContent()).getChildren(BDocPane.class);
    for (int i = 0; i < panes.length; i++)
    {
      // Expanding builds each pane's details on first use, so expandAll(true) on a large class
      // builds many html canvases at once.
      panes[i].setExpanded(expand);
      panes[i].relayout();
    }
    // The panes' sizes change, so the view itself must lay out again to restack them.
    relayout();
  }
  
////////////////////////////////////////////////////////////////
// fields
////////////////////////////////////////////////////////////////

  BajadocCommands commands = new BajadocCommands(this);
  /**
   * Set by doLoadValue; loadViewer reads it again on every reload.
   */
  BIFile file;
  /**
   * Handed to every html controller and canvas the panes build, as the base for resolving links.
   */
  BOrd baseOrd;
  /**
   * Parsed model of file, replaced by each loadViewer call.
   */
  Doc doc;
  /**
   * Member fragment to scroll to and select on the next paint; cleared once used.
   */
  private String fragment;
  /**
   * Set by loadViewer; findMember, paint and expandAll search and scroll through it.
   */
  private BScrollPane scrollPane;
  static BColor HEADER_BACKGROUND = BColor.make(0x666699);
  static BColor HEADER_BORDER     = BColor.make(0x505050);
  static BColor HEADER_TEXT       = BColor.white;
  static BColor CLASS_BACKGROUND  = BColor.make(0xdddddd);
}

/*
 * Shows the installables held in a software container as a two-level tree: one root per
 * installable name, with one leaf per vendor version beneath it. Model keeps the roots in a map
 * sorted by name, and each SummaryNode keeps its versions both in a map and in a sorted array;
 * both add paths reuse an existing node instead of creating a duplicate. Nodes arrive from load,
 * which walks the container's summary properties, or from handleComponentEvent as specs and
 * summaries are reported. Selection feeds the manager's detail pane and enables the check-stations
 * button only when exactly one node is selected. Drag-and-drop, RegisterCommand and SyncCommand
 * register new installables with the container's provisioning registry, bracketing the work in
 * tasks reported to the manager's task listener.
 */
package com.tridium.provisioning.ui.software;

import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.ClosableCursor;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.software.BInstallableSummary;
import com.tridium.provisioning.software.BSoftwareContainer;
import com.tridium.provisioning.software.ProvisioningRegistry;
import com.tridium.ui.theme.Theme;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.baja.file.BIFile;
import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.space.Mark;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSelection;
import javax.baja.nre.util.Array;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

public class BSoftwareContainerTree
  extends BTree
{
  public static final Type TYPE = Sys.loadType(BSoftwareContainerTree.class);
  public Type getType() { return TYPE; }

  /**
   * Owner of the detail pane, the task listener and the current software container; commands and
   * nodes reach the manager through the tree.
   */
  private BSupervisorSoftwareManager manager;
  private BButtonPane buttons;
  /**
   * Kept so that Selection can switch the button on and off as the selection changes; it starts
   * disabled in its own constructor.
   */
  private CheckStationsCommand checkCommand;

  /**
   * Model and Selection both keep a reference back to this tree, so they can reach the manager,
   * the software container and checkCommand.
   */
  public BSoftwareContainerTree(BSupervisorSoftwareManager manager)
  {
    this.manager = manager;
    setModel(new Model(this));
    setSelection(new Selection(this));
    buttons =
      new BButtonPane(
        new Command[] {
          new SyncCommand(this, manager),
          new RegisterCommand(this, manager),
          checkCommand = new CheckStationsCommand(this, manager),
        });
  }

  BButtonPane getButtons()
  {
    return buttons;
  }

  /**
   * Adds nodes from the container to whatever is already in the model, because Model.load does not
   * clear the existing nodes first.
   */
  void load(BSoftwareContainer container)
    throws Exception
  {
    ((Model)getModel()).load(container);
  }

  BSoftwareContainer getSoftwareContainer()
  {
    return manager.getSoftwareContainer();
  }

  /**
   * Accepts a drag only when a container is loaded, the drag is a copy carrying a mark, and at
   * least one marked object is, or can be made into, an installable whose vendor version is not
   * Version.ZERO. In that case it returns 16; in every other case it returns 0.
   */
  @Override
  public int dragOver(TransferContext context)
  {
    if ( getSoftwareContainer() == null )
    {
      return 0;
    }
    if ( context.isCopy() && context.getEnvelope().supports(TransferFormat.mark) )
    {
      Mark mark = (Mark)context.getEnvelope().getData(TransferFormat.mark);
      BObject[] obs = mark.getValues();
      if ( obs.length > 0 )
      {
        for (int i = 0; i < obs.length; i++)
        {
          BInstallable inst = null;
          if ( obs[i] instanceof BInstallable )
          {
            inst = (BInstallable)obs[i];
          }
          else if ( obs[i] instanceof BIFile )
          {
            // A plain file is turned into an installable through BInstallable.make, so files can
            // be dropped as well as installable objects.
            inst = BInstallable.make((BIFile)obs[i]);
          }
          if ( inst != null && !inst.getVersion().getVendorVersion().equals(Version.ZERO) )
          {
            return 16;
          }
        }
      }
    }
    return 0;
  }

  /**
   * Drop handling mirrors dragOver but tests Version.isNull instead. Each marked object is either
   * rejected with a wrong-type warning, registered, or reported as already registered, one dialog
   * per object. The method always returns null, so no undoable artifact is produced.
   */
  @Override
  public CommandArtifact drop(TransferContext context)
    throws Exception
  {
    if ( getSoftwareContainer() == null )
    {
      return null;
    }
    ProvisioningRegistry reg = null;
    if ( context.isCopy() && context.getEnvelope().supports(TransferFormat.mark) )
    {
      Mark mark = (Mark)context.getEnvelope().getData(TransferFormat.mark);
      BObject[] obs = mark.getValues();
      if ( obs.length > 0 )
      {
        for (int i = 0; i < obs.length; i++)
        {
          BInstallable inst = null;
          if ( obs[i] instanceof BInstallable )
          {
            inst = (BInstallable)obs[i];
          }
          else if ( obs[i] instanceof BIFile )
          {
            inst = BInstallable.make((BIFile)obs[i]);
          }

          if ( inst != null )
          {
            if ( inst.getVersion().isNull() )
            {
              BDialog.warning(
                this,
                lex.getText("SoftwareContainerTree.wrongType.dlgTitle"),
                lex.getText("SoftwareContainerTree.wrongType.dlgMessage", new Object[] { inst }));
            }
            else
            {
              // The registry is looked up once, on the first valid installable, and then reused
              // for the rest of the marked objects.
              if ( reg == null )
              {
                reg =
                  getSoftwareContainer()
                    .getProvisioningService()
                    .getInstallableRegistry();
              }
              BInstallableSpec spec = BInstallableSpec.make(inst);
              // A null result from findInstallable for the spec's dependency is the only case that
              // leads to registration; any match triggers the already-registered warning instead.
              if ( reg.findInstallable(spec.asDependency(), manager.getTaskListener()) == null )
              {
                DaemonSessionTask task =
                  new DaemonSessionTask(
                    lex,
                    "SoftwareContainerTree.registering.title",
                    "SoftwareContainerTree.registering.message",
                    new Object[] { spec });
                // taskFinished sits in the finally block, so the listener is told the task ended
                // even when register throws.
                try
                {
                  manager.getTaskListener().taskStarted(task);
                  reg.register(inst, null);
                }
                finally
                {
                  manager.getTaskListener().taskFinished(task);
                }
              }
              else
              {
                BDialog.warning(
                  this,
                  lex.getText("SoftwareContainerTree.alreadyRegistered.dlgTitle"),
                  lex.getText("SoftwareContainerTree.alreadyRegistered.dlgMessage", new Object[] { spec }));
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Only events whose id is 1 are handled. A spec value adds or reuses its version node and
   * expands the parent name node. A summary value merges the summary's versions into its name node
   * and expands that node. Any other value is ignored.
   */
  public void handleComponentEvent(BComponentEvent e)
  {
    if ( e.getId() == 1 )
    {
      if ( e.getValue() instanceof BInstallableSpec )
      {
        BInstallableSpec spec = (BInstallableSpec)e.getValue();
        ((Model)getModel()).addVersionNode(spec).getParent().setExpanded(true);
      }
      else if ( e.getValue() instanceof BInstallableSummary )
      {
        ((Model)getModel()).addSummaryNode((BInstallableSummary)e.getValue()).setExpanded(true);
      }
    }
  }

  /**
   * Tracks the selected nodes and updates the manager's detail pane and the enabled state of the
   * check-stations command to match.
   */
  private static class Selection
    extends TreeSelection
  {
    private TreeNode loadedDetails;
    private final BSoftwareContainerTree tree;

    public Selection(BSoftwareContainerTree tree)
    {
      this.tree = tree;
      loadedDetails = null;
    }

    private void showNodeDetails(TreeNode node)
    {
      if ( node == null || !(node instanceof VersionNode) )
      {
        if ( loadedDetails == null )
        {
          return;
        }
        tree.manager.showSpec(null);
        loadedDetails = null;
        return;
      }
      if ( node != loadedDetails )
      {
        ((VersionNode)node).showDetails();
        loadedDetails = node;
      }
    }

    /**
     * With zero or several nodes selected, the details are cleared and checking stations is
     * disabled. With one node selected, the command is enabled. A version node then shows its
     * spec, while a name node clears the details, because CheckStationsCommand resolves a name
     * node to its latest version.
     */
    @Override
    public void updateTree()
    {
      super.updateTree();
      TreeNode[] sel = getNodes();
      if ( sel.length == 0 )
      {
        tree.manager.showSpec(null);
        tree.checkCommand.setEnabled(false);
      }
      else if ( sel.length > 1 )
      {
        tree.manager.showSpec(null);
        tree.checkCommand.setEnabled(false);
      }
      else
      {
        tree.checkCommand.setEnabled(true);
        if ( sel[0] instanceof VersionNode )
        {
          ((VersionNode)sel[0]).showDetails();
        }
        else
        {
          tree.manager.showSpec(null);
        }
      }
    }
  }

  /**
   * Roots are the SummaryNodes held in summaryByName; because it is a TreeMap, roots appear in
   * ascending order of installable name.
   */
  private static class Model
    extends TreeModel
  {
    private Map summaryByName;
    private final BSoftwareContainerTree tree;

    public Model(BSoftwareContainerTree tree)
    {
      this.tree = tree;
      summaryByName = new TreeMap();
    }

    public int getRootCount()
    {
      return summaryByName.size();
    }

    /**
     * Builds a fresh array of the map's values on every call, so each lookup costs time
     * proportional to the number of roots; the index follows the map's name order.
     */
    public TreeNode getRoot(int index)
    {
      return (TreeNode)(summaryByName.values().toArray()[index]);
    }

    /**
     * Visits only the container properties that are BInstallableSummary instances; the class
     * object is loaded once and cached in summaryClass.
     */
    public void load(BSoftwareContainer reg)
    {
      SlotCursor c = reg.getProperties();
      while ( c.next(summaryClass == null ?
                     (summaryClass = loadClass("com.tridium.provisioning.software.BInstallableSummary")) :
                        summaryClass) )
      {
        addSummaryNode((BInstallableSummary)c.get());
      }
    }

    public void clear()
    {
      summaryByName.clear();
    }

    /**
     * Used for single specs coming from component events. If no node exists yet for the spec's
     * name, an empty name node is created from the spec's name and type, and then the version is
     * added under it.
     */
    public synchronized VersionNode addVersionNode(BInstallableSpec spec)
    {
      SummaryNode node = getSummaryNode(spec.getInstallableName());
      if ( node == null )
      {
        node = new SummaryNode(tree, this, spec.getInstallableName(), spec.getInstallableType());
        summaryByName.put(spec.getInstallableName(), node);
      }
      return node.addVersionNode(spec);
    }

    /**
     * Looks up by installable name, then by vendor version string; it returns null if either level
     * is missing. SyncCommand uses this to decide which local installables are new.
     */
    public VersionNode getVersionNode(BInstallableSpec spec)
    {
      SummaryNode node = getSummaryNode(spec.getInstallableName());
      return node == null ? null : node.getVersionNode(spec.getVersion().getVendorVersionString());
    }

    /**
     * Reuses the node for an installable name that is already present, then merges the summary's
     * versions into it, so loading the same summary twice adds no duplicate leaves.
     */
    public synchronized SummaryNode addSummaryNode(BInstallableSummary summary)
    {
      SummaryNode node = getSummaryNode(summary.getInstallableName());
      if ( node == null )
      {
        node = new SummaryNode(tree, this, summary);
        summaryByName.put(summary.getInstallableName(), node);
      }
      node.load(summary);
      return node;
    }

    public SummaryNode getSummaryNode(String name)
    {
      return (SummaryNode)summaryByName.get(name);
    }
  }

  /**
   * One root per installable name. Children are VersionNodes, kept in kids for ordered display and
   * in leafByVersion for lookup by vendor version string.
   */
  private static class SummaryNode
    extends TreeNode
    implements Comparable
  {
    private String installableName;
    private BTypeSpec installableType;
    private Array kids;
    private Map leafByVersion;
    private final BSoftwareContainerTree tree;

    public SummaryNode(BSoftwareContainerTree tree, Model model, BInstallableSummary summary)
    {
      this(tree,
           model,
           summary.getInstallableName(),
           summary.getInstallableType());
    }

    private SummaryNode(
      BSoftwareContainerTree tree,
      Model model,
      String installableName,
      BTypeSpec installableType)
    {
      super(model);
      this.tree = tree;
      // The Array is typed by the VersionNode class, which is loaded once and cached in
      // versionNodeClass.
      kids = new Array(versionNodeClass == null ? (versionNodeClass = loadClass("com.tridium.provisioning.ui.software.BSoftwareContainerTree$VersionNode")) : versionNodeClass);
      leafByVersion = new HashMap();
      this.installableName = installableName;
      this.installableType = installableType;
    }

    /**
     * Sorts the children with VersionNode.compareTo, which orders by version, and then refreshes
     * the whole model so the new order is drawn.
     */
    public void updateTree()
    {
      kids.sort();
      getModel().updateTree();
    }

    public int getChildCount()
    {
      return kids.size();
    }

    public TreeNode getChild(int index)
    {
      return (TreeNode)kids.get(index);
    }

    public String getText()
    {
      return installableName;
    }

    public BImage getIcon()
    {
      return BImage.make(installableType.getTypeInfo().getIcon(null));
    }

    @Override
    public int compareTo(Object o)
    {
      return getInstallableName().compareTo(((SummaryNode)o).getInstallableName());
    }

    /**
     * Walks only the summary properties that are BInstallableSpec instances, adding one version
     * leaf for each vendor version not already present.
     */
    public void load(BInstallableSummary summary)
    {
      SlotCursor c = summary.getProperties();
      while ( c.next(specClass == null ? (specClass = loadClass("com.tridium.install.installable.BInstallableSpec")) : specClass) )
      {
        addVersionNode((BInstallableSpec)c.get());
      }
    }

    /**
     * A new leaf is put into both the map and the array before the sort, so lookups and display
     * stay in step. An existing vendor version returns the existing node and does not trigger a
     * sort.
     */
    public synchronized VersionNode addVersionNode(BInstallableSpec spec)
    {
      VersionNode node = getVersionNode(spec.getVersion().getVendorVersionString());
      if ( node == null )
      {
        node = new VersionNode(tree, this, spec);
        leafByVersion.put(spec.getVersion().getVendorVersionString(), node);
        kids.add(node);
        updateTree();
      }
      return node;
    }

    public VersionNode getVersionNode(String version)
    {
      return (VersionNode)leafByVersion.get(version);
    }

    /**
     * Picks the highest version by parsing each key into a Version and comparing with
     * Version.compareTo, not by string order. The first key visited becomes the starting
     * candidate, and any later key that compares greater replaces it; for example, with keys "3.8"
     * and "4.0" the node for "4.0" is returned, whichever is visited first. Returns null when the
     * node has no versions.
     */
    public VersionNode getLatestVersionNode()
    {
      VersionNode node = null;
      Version ver = null;
      String vs;
      for (Iterator it = leafByVersion.keySet().iterator(); it.hasNext();)
      {
        vs = (String)it.next();
        Version nv = new Version(vs);
        if ( node == null || nv.compareTo(ver) > 0 )
        {
          ver = nv;
          node = (VersionNode)leafByVersion.get(vs);
        }
      }
      return node;
    }

    public String getInstallableName()
    {
      return installableName;
    }

    public BTypeSpec getInstallableType()
    {
      return installableType;
    }
  }

  /**
   * Leaf for a single installable version; it holds the spec it was created from and, once
   * resolved, the matching installable.
   */
  private static class VersionNode
    extends TreeNode
    implements Comparable
  {
    private BInstallableSpec spec;
    private BInstallable installable;
    private final BSoftwareContainerTree tree;

    public VersionNode(BSoftwareContainerTree tree, SummaryNode parent, BInstallableSpec spec)
    {
      super(parent);
      this.tree = tree;
      installable = null;
      this.spec = spec;
    }

    @Override
    public int compareTo(Object o)
    {
      return getInstallableSpec().getVersion().compareTo(((VersionNode)o).getInstallableSpec().getVersion());
    }

    public String getText()
    {
      return spec.getVersion().toString();
    }

    public BImage getIcon()
    {
      return BImage.make(spec.getInstallableType().getTypeInfo().getIcon(null));
    }

    public int getChildCount()
    {
      return 0;
    }

    /**
     * Leaves report zero children, so asking for any child is an error.
     */
    public TreeNode getChild(int index)
    {
      throw new IllegalStateException();
    }

    public BInstallableSpec getInstallableSpec()
    {
      return spec;
    }

    /**
     * Resolves the installable lazily through the provisioning service found relative to the
     * tree's current software container, and caches it. If findInstallable returns null, nothing
     * is cached and the lookup runs again on the next call.
     */
    public BInstallable getInstallable()
      throws Exception
    {
      if ( installable == null )
      {
        BProvisioningService svc =
          (BProvisioningService)BOrd.make("service:provisioning:ProvisioningService").get(tree.getSoftwareContainer());
        installable =
          svc.getInstallableRegistry().findInstallable(spec.asDependency(), tree.manager.getTaskListener());
      }
      return installable;
    }

    public void showDetails()
    {
      tree.manager.showSpec(spec);
    }

    /**
     * The requestor is not used; the stations check is handed to the manager with this version's
     * installable.
     */
    public void checkStations(BWidget requestor)
      throws Exception
    {
      tree.manager.checkStations(getInstallable());
    }
  }

  /**
   * Lets the user pick a file, turns it into an installable and registers it unless a matching
   * installable is already in the registry. Any exception is reported through CommandUtil.error.
   */
  private static class RegisterCommand
    extends AsyncCommand
  {
    private final BSoftwareContainerTree tree;

    public RegisterCommand(BSoftwareContainerTree tree, BWidget owner)
    {
      super(owner, tree.getLexicon(), "SoftwareContainerTree.registerCommand");
      this.tree = tree;
    }

    @Override
    public void doInvokeAsync()
    {
      try
      {
        BOrd ord = BFileChooser.showOpen(getOwner());
        if ( ord != null )
        {
          BInstallable inst = BInstallable.make((BIFile)ord.get());
          // Rejects both files that cannot be made into an installable and installables with a
          // null version, using the wrong-type warning, which shows the chosen ord.
          if ( inst != null && !inst.getVersion().isNull() )
          {
            ProvisioningRegistry reg =
              tree.getSoftwareContainer()
                .getProvisioningService()
                .getInstallableRegistry();
            BInstallableSpec spec = BInstallableSpec.make(inst);
            // Same registration rule as drop: a null from findInstallable leads to registration,
            // and any match produces the already-registered warning.
            if ( reg.findInstallable(spec.asDependency(), tree.manager.getTaskListener()) == null )
            {
              DaemonSessionTask task =
                new DaemonSessionTask(
                  lex,
                  "SoftwareContainerTree.registering.title",
                  "SoftwareContainerTree.registering.message",
                  new Object[] { spec });
              try
              {
                tree.manager.getTaskListener().taskStarted(task);
                reg.register(inst, null);
              }
              finally
              {
                tree.manager.getTaskListener().taskFinished(task);
              }
            }
            else
            {
              BDialog.warning(
                getOwner(),
                lex.getText("SoftwareContainerTree.alreadyRegistered.dlgTitle"),
                lex.getText("SoftwareContainerTree.alreadyRegistered.dlgMessage", new Object[] { spec }));
            }
          }
          else
          {
            BDialog.warning(
              getOwner(),
              lex.getText("SoftwareContainerTree.wrongType.dlgTitle"),
              lex.getText("SoftwareContainerTree.wrongType.dlgMessage", new Object[] { ord }));
          }
        }
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
    }
  }

  /**
   * Compares every installable in the local installable registry with the tree. It lists those
   * with no matching version node, and on confirmation registers them with the container's
   * provisioning registry. The tree itself is not changed here; nodes are added only through load
   * and handleComponentEvent.
   */
  private static class SyncCommand
    extends AsyncCommand
  {
    private final BSoftwareContainerTree tree;

    public SyncCommand(BSoftwareContainerTree tree, BWidget owner)
    {
      super(owner, tree.getLexicon(), "SoftwareContainerTree.syncCommand");
      this.tree = tree;
    }

    @Override
    public void doInvokeAsync()
    {
      final Model model = (Model)tree.getModel();
      try
      {
        final Map newItems = new HashMap();
        CancelableDaemonSessionTask task =
          new CancelableDaemonSessionTask(lex, "SoftwareContainerTree.checking.title", "");
        // Both tasks report to the manager's task listener, so progress messages and cancellation
        // go through the listener's display.
        task.setImmediate(true);
        tree.manager.getTaskListener().taskStarted(task);
        try
        {
          ClosableCursor c =
            LocalInstallableRegistry.getInstance().getInstallables(false, tree.manager.getTaskListener());
          try
          {
            // The scan stops as soon as the cursor is exhausted or the task is canceled; the
            // cursor is closed in the finally block either way.
            while ( c.next(installableClass == null ?
                           (installableClass = loadClass("com.tridium.install.installable.BInstallable")) :
                              installableClass) &&
                    !task.isCanceled() )
            {
              BInstallable inst = (BInstallable)c.get();
              BInstallableSpec spec = BInstallableSpec.make(inst);
              task.setMessage(lex.getText("SoftwareContainerTree.checking.message", new Object[] { spec }));
              tree.manager.getTaskListener().taskUpdated(task);
              // Only specs with no version node in the model are kept, mapped to their installable
              // so they can be registered later without another lookup.
              if ( model.getVersionNode(spec) == null )
              {
                newItems.put(spec, inst);
              }
            }
          }
          finally
          {
            c.close();
          }
        }
        finally
        {
          tree.manager.getTaskListener().taskFinished(task);
        }
        // A canceled scan ends the command silently, with no dialog and no registration, even if
        // some new items were already collected.
        if ( task.isCanceled() )
        {
          return;
        }
        if ( newItems.size() == 0 )
        {
          BDialog.message(
            getOwner(),
            lex.getText("SoftwareContainerTree.syncCommand.upToDate.dlgTitle"),
            lex.getText("SoftwareContainerTree.syncCommand.upToDate.dlgMessage"));
          // When nothing is new, the command disables itself after telling the user the tree is up
          // to date.
          setEnabled(false);
        }
        else
        {
          // The dialog body is a header, an indented list of the new specs, and a footer, placed
          // in a scroll pane whose width is fixed at 350 and whose height ranges from 250 to 500.
          BIndentPane list = new BIndentPane();
          list.add(lex.getText("SoftwareContainerTree.syncCommand.register.dlgHeader"));
          list.indent();
          for (Iterator it = newItems.keySet().iterator(); it.hasNext();)
          {
            BInstallableSpec spec = (BInstallableSpec)it.next();
            list.add(spec.toString());
          }
          list.unindent();
          list.add(lex.getText("SoftwareContainerTree.syncCommand.register.dlgFooter"));
          BBrush b = Theme.scrollPane().getControlBackground();
          BScrollPane sp =
            new BScrollPane(
              new BBorderPane(list, 4.0, 4.0, 4.0, 4.0));
          sp.setViewportBackground(b);
          sp.setBorderPolicy(BScrollBarPolicy.asNeeded);
          BConstrainedPane pane = new BConstrainedPane(sp);
          pane.setMinSize(350.0, 250.0);
          pane.setMaxSize(350.0, 500.0);
          // Registration proceeds only when confirm returns 4; any other result leaves the
          // registry unchanged.
          if ( BDialog.confirm(
                 getOwner(),
                 lex.getText("SoftwareContainerTree.syncCommand.register.dlgTitle"),
                 pane) == 4 )
          {
            ProvisioningRegistry reg =
              tree.getSoftwareContainer()
                .getProvisioningService()
                .getInstallableRegistry();
            // A second cancelable task covers registration. Canceling it stops before the next
            // item, but installables already registered stay registered.
            task = new CancelableDaemonSessionTask(lex, "SoftwareContainerTree.registering.title", "");
            tree.manager.getTaskListener().taskStarted(task);
            try
            {
              for (Iterator it = newItems.keySet().iterator(); it.hasNext() && !task.isCanceled();)
              {
                BInstallableSpec spec = (BInstallableSpec)it.next();
                BInstallable inst = (BInstallable)newItems.get(spec);
                task.setMessage(lex.getText("SoftwareContainerTree.registering.message", new Object[] { spec }));
                tree.manager.getTaskListener().taskUpdated(task);
                reg.register(inst, null);
              }
            }
            finally
            {
              tree.manager.getTaskListener().taskFinished(task);
            }
          }
        }
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
    }
  }

  /**
   * Checks stations against the selected version or, for a selected name node, against that name's
   * latest version. It relies on Selection enabling it only when exactly one node is selected.
   */
  private static class CheckStationsCommand
    extends AsyncCommand
  {
    private final BSoftwareContainerTree tree;

    public CheckStationsCommand(BSoftwareContainerTree tree, BWidget owner)
    {
      super(owner, tree.getLexicon(), "SoftwareContainerTree.checkStationsCommand");
      this.tree = tree;
      setEnabled(false);
    }

    @Override
    public void doInvokeAsync()
    {
      try
      {
        // Only the first selected node is used; any node that is not a VersionNode is cast to
        // SummaryNode.
        TreeNode sel = tree.getSelection().getNodes()[0];
        if ( sel instanceof VersionNode )
        {
          ((VersionNode)sel).checkStations(getOwner());
        }
        else
        {
          ((SummaryNode)sel).getLatestVersionNode().checkStations(getOwner());
        }
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
    }
  }

  /**
   * Shared by the tree and all its commands for dialog, task and command text from the
   * provisioning lexicon.
   */
  private static Lexicon lex      = Lexicon.make("provisioning");
  

  /**
   * Loads a class by name for the cached Class fields below, rethrowing a missing class as
   * NoClassDefFoundError so that callers need no checked exception handling.
   */
  static Class loadClass( String clName )
  {
    try
    {
      return Class.forName(clName);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Class objects are filled in on first use by the ternary expressions above and are then reused
   * for every later cursor filter or Array.
   */
  static Class summaryClass;    // For com.tridium.provisioning.software.BInstallableSummary
  static Class specClass;       // For com.tridium.install.installable.BInstallableSpec
  static Class versionNodeClass; // For com.tridium.provisioning.ui.software.BSoftwareContainerTree$VersionNode
  static Class installableClass; // For com.tridium.install.installable.BInstallable

}

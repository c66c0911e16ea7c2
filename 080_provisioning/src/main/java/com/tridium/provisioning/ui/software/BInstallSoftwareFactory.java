package com.tridium.provisioning.ui.software;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.BStringPromptDialog;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.job.BProvisioningJobStep;
import com.tridium.provisioning.software.BFileCopyStep;
import com.tridium.provisioning.software.BInstallBySpecStep;
import com.tridium.provisioning.software.BInstallStep;
import com.tridium.provisioning.software.BInstallableNavNode;
import com.tridium.provisioning.software.BInstallableSummary;
import com.tridium.provisioning.software.ProvisioningRegistry;
import com.tridium.provisioning.ui.job.BJobStepFactory;
import com.tridium.ui.util.ValidatingTextController;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSelection;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;

/**
 * BInstallSoftwareFactory is a step factory for installing files.
 */
public class BInstallSoftwareFactory
  extends BJobStepFactory
{
////////////////////////////////////////////////////////////////
// Constructor/Fields
////////////////////////////////////////////////////////////////
  
  /**
   * Single instance of this class.
   */
  public static final BInstallSoftwareFactory INSTANCE = new BInstallSoftwareFactory();
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallSoftwareFactory.class);
  public static final Lexicon lex = Lexicon.make("provisioning");

  /**
   * Protected constructor to prevent instantiation from the
   * outside.
   */
  protected BInstallSoftwareFactory() {}
  
////////////////////////////////////////////////////////////////
// BJobStepFactory
////////////////////////////////////////////////////////////////
  
  /**
   * Get a description of what this factory does.
   * @return the description of this factory.
   */
  public String getDescription(Context cx)
  {
    return lex.getText("InstallSoftwareFactory.description");
  }
  
  /**
   * Given the selection, return the appropriate step.
   * If the selection is a file with an installable extension,
   * the selection is an installable spec, install spec 
   * navigation node, an installable summary, or null, then
   * return an install step.  Otherwise return a job step
   * that will do a file copy.
   * @return a selected step.
   */
  public BProvisioningJobStep makeStep(BWidget modalFrame, BObject base, BObject selection, Context cx) throws Exception
  {
    BInstallableSpec spec = null;

    // Resolved relative to base, so the provisioning service of the station or session being
    // worked on is used.
    BProvisioningService provisioning  = (BProvisioningService) BOrd.make("service:provisioning:ProvisioningService").get(base);

    if (selection instanceof BIFile)
    {
      BIFile file = (BIFile)selection;      
      // A null result means the file is not an installable and falls through to a plain copy.
      BInstallable installable = provisioning.getSoftware().getInstallable(file);

      // check for corrupt installables
      if (installable != null && !installable.getIsValid())
      {
        BDialog.error(modalFrame,
                      lex.getText("InstallSoftwareFactory.badInstallable.dlgTitle"),
                      lex.getText("InstallSoftwareFactory.badInstallable.dlgMessage"));
        return null;
      }
      // check for installable files that could not be read as installables
      if (installable == null && BInstallable.isInstallableFile(file))
      {
        BDialog.error(modalFrame,
                      lex.getText("InstallSoftwareFactory.badInstallable.dlgTitle"),
                      lex.getText("InstallSoftwareFactory.badInstallable.dlgMessage"));
        return null;
      }

      
      // not installable
      if (installable == null)
      {
        // determine the directory to copy the file to
        FilePath destDirPath = getDestDirPath(file.getFilePath(), modalFrame);
        // A cancelled destination prompt aborts the whole step.
        if (destDirPath == null) return null;

        BFileCopyStep fileCopy = new BFileCopyStep(file, destDirPath);
        fileCopy.setFactoryType(getType().getTypeSpec());
        return fileCopy;
      }

      // installable without a part: install it directly
      if (installable.getPart() == null)
      {
        // With no part there is nothing to register or look up by dependency, so the installable
        // is installed straight from the file's own session.
        BInstallStep instTask = new BInstallStep(installable, file.getFileSpace().getSession(), true);
        instTask.setFactoryType(getType().getTypeSpec());
        return instTask;
      }
      
      // register the installable if it is not known yet
      ProvisioningRegistry installableRegistry = provisioning.getInstallableRegistry();    
      // Lookup is by the part's dependency, so an already registered version is reused and not
      // registered twice.
      BInstallable registered = installableRegistry.findInstallable(
                   BDependency.forPart(installable.getPart()), null);
      if (registered == null)
      {
        // A file in the provisioning service's own session is registered locally; a file from any
        // other session uses the general registration.
        if (file.getFileSpace().getSession().equals(BOrd.toSession(provisioning)))
        {
          installableRegistry.registerLocal(installable, null);
        }
        else
          installableRegistry.register(installable, null);
      }

      // create the real spec
      spec = BInstallableSpec.make(installable);
    }
    else if (selection instanceof BInstallableSummary)
    {
      // if the selection is a summary, then
      // choose which version from its summary properties
      BInstallableSummary sum = (BInstallableSummary)selection;
      // An empty version array leaves theVersion null and the method returns null.
      BVersion[] versions    = sum.getVersions();
      BVersion theVersion = null;
      if (versions.length == 1)
      {
        theVersion = versions[0];
      }
      else if (versions.length > 1)
      {
        BList list = new BList();
        for(int i=0; i<versions.length; ++i)
        {
          list.addItem(versions[i]);
        }
        
        // this is the standard code for defining a modal dialog 
        // which returns an ok or cancel
        CommandBindings commands = new CommandBindings();
        DialogCommand ok     = DialogCommand.makeOk(modalFrame);
        DialogCommand cancel = DialogCommand.makeCancel(modalFrame);
        // OK is enabled only while exactly one version is selected, so the selected item read
        // after OK is not null.
        commands.addCommand(ok,     BCommandEnablePolicy.singleSelection);
        commands.addCommand(cancel, BCommandEnablePolicy.always);
        // Double clicking a version acts as OK.
        commands.setDoubleClickCommand(ok);
        list.setController(new CommandBindings.ListController(commands));
        list.setSelection (new CommandBindings.ListSelection(commands));
        
        BLabel label = new BLabel(lex.getText("InstallSoftwareFactory.chooseVersion.dlgMessage",
                                              new Object[]{ sum.getInstallableName() }));
        label.setHalign(BHalign.left);

        int returnVal = BCommandDialog.open(modalFrame,
          lex.getText("InstallSoftwareFactory.chooseVersion.dlgTitle"),
                   new BBorderPane(
                     new BEdgePane(
                       label,
                       new BBox(300, 0),
                       new BBox(0, 200),
                       null,
                       new BBorderPane(
                         new BBorderPane(
                           list,
                           BBorder.inset,
                           BInsets.DEFAULT
                         ),
                         10, 0, 4, 0
                       )
                     ),
                     4, 10, 4, 10
                   ),
          new DialogCommand[] { ok, cancel }
        );
        
        // 1 is taken as the OK result; any other result, including cancel, leaves theVersion null.
        if (1 == returnVal)
          theVersion = (BVersion)list.getSelectedItem();
      }
    
      if (theVersion == null) return null;

      // reconstruct the installable spec from the summary
      spec = sum.getInstallableSpec(theVersion);
    }
    else if (selection instanceof BInstallableSpec)
    {
      spec = (BInstallableSpec)selection;
    }
    else if (selection instanceof BInstallableNavNode)
    {
      spec = ((BInstallableNavNode)selection).getInstallableSpec();
    }
    
    // if we still don't have a spec, put up a dialog
    // and let the user choose one
    if (spec == null)
    {
      // create the tree display
      BTree tree = new BTree(new Model(provisioning));
      
      // this is the standard code for defining a modal dialog 
      // which returns an ok or cancel
      DialogCommand ok     = DialogCommand.makeOk(modalFrame);
      // Starts disabled; Selection enables it only while a version node is selected, so the cast
      // to SpecNode after OK holds.
      ok.setEnabled(false);
      DialogCommand cancel = DialogCommand.makeCancel(modalFrame);
      tree.setSelection(new Selection(ok));
      tree.setController(new Controller(ok));
      BLabel label = new BLabel(lex.getText("InstallSoftwareFactory.chooseSoftware.dlgMessage"));
      label.setHalign(BHalign.left);
      BConstrainedPane pane = new BConstrainedPane(
          new BEdgePane(
              label,
              null,
              null,
              null,
              new BBorderPane(
                new BBorderPane(
                  new BScrollPane(tree),
                  BBorder.inset,
                  BInsets.DEFAULT
                ),
                10, 0, 4, 0
              )
            )
          );
      // Fixed size keeps the dialog from resizing to fit a long software list; the scroll pane
      // handles overflow.
      pane.setFixedSize(300, 200);
      int returnVal = BCommandDialog.open(modalFrame,
        lex.getText("InstallSoftwareFactory.chooseSoftware.dlgTitle"),
                 new BBorderPane(
                   pane,
                   4, 10, 4, 10
                 ),
          new DialogCommand[] { ok, cancel }
      );
    
      // if choose software cancelled, do nothing
      if (1 != returnVal) return null;

      // return the spec from the select tree node
      spec = ((SpecNode)tree.getSelection().getNode()).getInstallableSpec();
    }

    // return the install step for the specified spec
    BInstallBySpecStep step = new BInstallBySpecStep(spec);
    step.setFactoryType(getType().getTypeSpec());
    return step;
  }

  /**
   * Get the destination directory.
   */
  private FilePath getDestDirPath(FilePath filePath, BWidget modalFrame)
  {
    // if the path is fully-qualified
    String initialPath = "^";
    // Only a station-home or sys-home path seeds the prompt with its parent; any other path starts
    // from "^".
    if (filePath.isStationHomeAbsolute() || filePath.isSysHomeAbsolute())
      initialPath = filePath.getParent().getBody();

    // prompt for the target directory
    String destDir = BStringPromptDialog.getString(modalFrame,
                                                   null,
                                                   lex.getText("InstallSoftwareFactory.destDir.dlgTitle"),
                                                   lex.getText("InstallSoftwareFactory.destDir.dlgMessage", new Object[]{filePath.getName()}), 
                                                   initialPath,
                                                   new FilePathController(),
                                                   true);
    // remove any trailing slashes
    if (destDir != null && destDir.length() > 0 && destDir.charAt(destDir.length()-1) == '/')
      destDir = destDir.substring(0, destDir.length()-1);

    return destDir == null ? null : new FilePath(destDir);
  }

  /**
   * Get the icon.
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("backup.png");

////////////////////////////////////////////////////////////////
// Helper Classes
////////////////////////////////////////////////////////////////
  
  /**
   * FilePathController is used to create a dialog to prompt
   * the user for a destination directory (station or sys relative).
   */
  private static class FilePathController extends ValidatingTextController
  {
    protected boolean valid(String text)
    {
      // Blank input passes validation even though it is not a station or sys relative path.
      if (text.trim().length() == 0) return true;
      try
      {
        // remove trailing slash
        if (text.charAt(text.length()-1) == '/')
          text = text.substring(0, text.length()-1);
        FilePath path = new FilePath(text);
        // Only station-home or sys-home absolute paths are accepted; a path that fails to parse
        // counts as invalid.
        return path.isStationHomeAbsolute() || path.isSysHomeAbsolute();
      }
      catch(Exception e) { return false; }
    }
  }

  /**
   * Selection enables ok button when Spec node under tree cursor.
   */  
  private static class Selection extends TreeSelection
  { 
    public Selection(Command cmd)
    {
      this.command = cmd;
    }
    
    public void updateTree()
    {
      super.updateTree();
      // OK follows the selection, so a summary node or an empty selection keeps it disabled.
      command.setEnabled(getNode() != null && getNode() instanceof SpecNode);
    }

    private Command command;
  }

  /**
   * Controller invokes ok button on select action when Spec node under tree cursor.
   */
  private static class Controller extends TreeController
  { 
    public Controller(Command cmd)
    {
      this.command = cmd;
    }
    
    protected void doSelectAction(TreeNode node, double x, double y)
    {
      // Double clicking a summary node only expands it; only a version node confirms the dialog.
      if (node != null && node instanceof SpecNode)
      {
        command.invoke();
      }
    }
    
    private Command command;
  }

  /**
   * Model for tree with Installabale Summary on first level, available versions in second level.
   */
  private static class Model extends TreeModel
  {
    public Model(BProvisioningService service)
    {
      // Leased so the software summaries are loaded before their properties are walked below.
      service.lease(4);
      roots = new Array(SummaryNode.class);
      SlotCursor properties = service.getSoftware().getProperties();
      // Only BInstallableSummary properties become roots; other properties of the software
      // component are skipped.
      while (properties.next(BInstallableSummary.class))
        roots.add(new SummaryNode(this, (BInstallableSummary)properties.get()));
    }

    public int getRootCount()             { return roots.size(); }
    public TreeNode getRoot(int pos) { return (TreeNode)roots.get(pos); }
    private Array roots;
  }

  /**
   * Summary node in model, populates spec children from installable properties.
   */ 
  private static class SummaryNode extends TreeNode
  {
    public SummaryNode(Model root, BInstallableSummary summary)
    {
      super(root);
      this.summary = summary;
    }

    public String   getText()                         { return summary.toString(null); }
    public int      getChildCount()                   { return getChildren().size(); }
    public TreeNode getChild(int pos)                 { return (TreeNode)getChildren().get(pos); }
    public BImage   getIcon()                         { return BImage.make(summary.getIcon()); }

    private Array getChildren()
    {
      // Children are built lazily on first access and cached, so later changes to the summary are
      // not shown.
      if (children == null)
      {
        children = new Array(SpecNode.class);
        SlotCursor properties = summary.getProperties();
        while (properties.next(BInstallableSpec.class))
          children.add(new SpecNode(this, (BInstallableSpec)properties.get()));
      }
      return children;
    }
    
    private BInstallableSummary summary;
    private Array children = null;
  }

  /**
   * Spec node in model, a leaf for one available version.
   */ 
  private static class SpecNode extends TreeNode
  {
    public SpecNode(SummaryNode parent, BInstallableSpec spec)
    {
      super(parent);
      this.spec = spec;
    }

    public String   getText()                         { return spec.getVersion().toString(null); }
    /**
     * Version nodes are leaves, so getChild is never expected to be called.
     */
    public int      getChildCount()                   { return 0; }
    public TreeNode getChild(int pos)                 { return null; }
    public BImage   getIcon()                         { return BImage.make(spec.getIcon()); }

    public BInstallableSpec getInstallableSpec()      { return spec; }

    private BInstallableSpec spec;
  }
}

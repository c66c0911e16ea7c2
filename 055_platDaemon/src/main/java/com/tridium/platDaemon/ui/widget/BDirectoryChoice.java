/*
 * A widget that shows the chosen directory's path in a read-only text field, with an optional
 * toolbar button that runs an asynchronous browse command. The command opens a dialog holding a
 * directory tree built over the widget's file space, whose child nodes load only when first asked
 * for. Picking a tree node copies its path into an editable field, and a non-empty field enables
 * OK; double-clicking a node accepts the dialog when OK is enabled. On OK the typed path is parsed
 * and resolved in the file space. If it names a directory, that directory is stored and shown,
 * dirModified is fired, and the optional follow-up command runs.
 */
package com.tridium.platDaemon.ui.widget;

import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BToolTipTextField;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.ui.BOptionDialog;
import com.tridium.ui.theme.Theme;

import java.io.File;
import java.util.HashMap;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.Command;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.text.TextModel;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSelection;
import javax.baja.util.LexiconText;

/**
 * BDirectoryChoice displays a path and a button allowing
 * a user to browse for a directory.
 */
public class BDirectoryChoice
  extends BEdgePane
{
  ////////////////////////////////////////////////////////////////
  // Topics
  ////////////////////////////////////////////////////////////////

  public static final Topic dirModified = newTopic(0, null);

  ////////////////////////////////////////////////////////////////
// Topic fire methods
////////////////////////////////////////////////////////////////

  /** Fire an event to the dirModified subscribers.
   */
  public void fireDirModified(BWidgetEvent event)
  {
    // Fired by setDirectory and by the browse command after a successful choice, so listeners see
    // both programmatic and user changes.
    fire(dirModified, event, null);
  }

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDirectoryChoice.class);

  ////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BDirectoryChoice(BDirectory dir, Command changeDirectory)
  {
    // Delegates with the defaults (local file system, browse button shown, 30 columns);
    // setDirectory then switches the file space to the directory's own whenever the directory is
    // non-null.
    this(changeDirectory, BFileSystem.INSTANCE, true, 30);

    // This must follow the delegating call, because setDirectory writes to the text field that the
    // main constructor creates.
    setDirectory(dir);
  }

  public BDirectoryChoice(BDirectory dir)
  {
    // Same as above but with no follow-up command, so choosing a directory only fires dirModified.
    this(null, BFileSystem.INSTANCE, true, 30);

    setDirectory(dir);
  }

  /**
   * Construct with default arguments
   */
  public BDirectoryChoice(boolean showValueButton)
  {
    // No directory is set, so the text field stays empty and browsing starts from the local file
    // system.
    this(null, BFileSystem.INSTANCE, showValueButton, 30);
  }

  public BDirectoryChoice(boolean showValueButton, int columns)
  {
    this(null, BFileSystem.INSTANCE, showValueButton, columns);
  }

  /**
   * Construct with default arguments
   */
  public BDirectoryChoice()
  {
    this(null, BFileSystem.INSTANCE, true, 30);
  }

  /**
   * Construct with default arguments
   */
  public BDirectoryChoice(Command changeDirectory, BFileSpace c)
  {
    // The given file space is what the browse dialog lists until setDirectory replaces it with a
    // directory's own space.
    this(changeDirectory, c, true, 30);
  }

  /**
   * Constructor
   */
  public BDirectoryChoice(Command changeDirectory, BFileSpace fileSpace, boolean showValueButton, int columns)
  {
    // init text field
    text = new BToolTipTextField("", columns);
    // Read-only, so the path can change only through the browse dialog or setDirectory.
    text.setEditable(false);
    // Adds a 3-pixel top inset around the text field.
    setCenter(new BBorderPane(text, 3, 0, 0, 0));

    // init directory browse command
    command = new ChangeDirectoryCommand(this, changeDirectory);

    // init show button
    if (showValueButton)
    {
      // The command itself is created whether or not this button is shown, so callers can still
      // reach it through getChangeDirectoryCommand.
      BButton button = new BButton(command, false, true);
      button.setButtonStyle(BButtonStyle.toolBar);
      BToolBar bar = new BToolBar();
      bar.add("edit", button);
      setRight(bar);
    }

    setFileSpace(fileSpace);
  }

  ////////////////////////////////////////////////////////////////
// Attributes/Properties
////////////////////////////////////////////////////////////////

  /**
   * Property behavior 'directory'
   */
  public void setDirectory(BDirectory dir)
  {
    // Null is accepted and clears the choice. A non-directory is rejected before any field
    // changes.
    if (dir != null && !dir.isDirectory()) throw new IllegalArgumentException("Argument must be a directory");
    this.dirValue = dir;
    // Updated after dirValue, because getDisplayPath reads it.
    text.setText(getDisplayPath());

    // Passing null leaves the previous file space in place.
    if (dirValue != null)
      setFileSpace(dirValue.getFileSpace());

    // Fires on every call, including null or an unchanged directory.
    fireDirModified(new BWidgetEvent(1, this));
  }

  public BDirectory getDirectory()
  {
    return this.dirValue;
  }

  public File getDirectoryFile()
  {
    if (dirValue == null) return null;

    // Assumes the directory's store is a BLocalFileStore; any other store type fails the cast with
    // a ClassCastException.
    return ((BLocalFileStore) dirValue.getStore()).getLocalFile();
  }

  public String getDisplayPath()
  {
    if (dirValue == null)
      return null;

    // showNormalized defaults to true, so the normalized path is shown unless a caller turns it
    // off.
    if (showNormalizedPath())
      return getNormalizedFilePath().getBody();
    else
      return getFilePath().getBody();
  }

  public BFileSpace getFileSpace()
  {
    return fileSpace;
  }

  public void setFileSpace(BFileSpace fileSpace)
  {
    this.fileSpace = fileSpace;
  }

  public FilePath getFilePath()
  {
    if (dirValue == null) return null;
    return dirValue.getFilePath();
  }

  public ChangeDirectoryCommand getChangeDirectoryCommand()
  {
    return command;
  }


  /**
   * Return the normalized file path of the current directory.
   */
  public FilePath getNormalizedFilePath()
  {
    if (dirValue == null) return null;
    // The browse dialog uses this same normalized path to find and preselect the current
    // directory's tree node.
    return DaemonFileUtil.getNormalizedFilePath(dirValue.getStore());
  }

  public void setEnabled(boolean b)
  {
    super.setEnabled(b);
    text.setEnabled(b);
    // Also disables the browse command, which greys out its toolbar button.
    command.setEnabled(b);
  }

  /**
   * If true, then display the normalized path version. Default is true
   */
  public boolean showNormalizedPath()
  {
    return showNormalized;
  }

  /**
   * If true, then display the normalized path version. Default is true
   */
  public void setShowNormalizedPath(boolean newShowNormalized)
  {
    // Only stores the flag; the text already shown is not refreshed until the next setDirectory or
    // dialog choice.
    this.showNormalized = newShowNormalized;
  }

  ////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BToolTipTextField text;
  private BDirectory dirValue;
  private boolean showNormalized = true;
  private BFileSpace fileSpace;
  private ChangeDirectoryCommand command;

  ////////////////////////////////////////////////////////////////
// Directory Tree Node
////////////////////////////////////////////////////////////////

  private static class DirectoryTreeNode
    extends TreeNode
  {
    /**
     * A tree node for one directory. Its subdirectory nodes are listed on the first getChildCount
     * call and cached after that.
     */
    public DirectoryTreeNode(BDirectory dir, TreeNode parent)
    {
      super(parent);
      this.dir = dir;
    }

    public String getText()
    {
      return dir.getNavDisplayName(null);
    }

    public BImage getIcon()
    {
      return BImage.make(dir.getNavIcon());
    }

    public boolean hasChildren()
    {
      // Before loading it claims to have children so the tree offers an expander; after loading it
      // reports the real count.
      if (children == null) return true;
      return children.size()>0;
    }

    /**
     * Synchronized so concurrent callers load the children only once. For file spaces other than
     * the local BFileSystem, the tree is marked busy during listing and unmarked in the finally
     * block.
     */
    public synchronized int getChildCount()
    {
      if (children == null)
      {
        try
        {
          if (!(dir.getFileSpace() instanceof BFileSystem))
            getTree().enterBusy();
          // Assigned before the listing, so later calls skip loading.
          children = new Array(DirectoryTreeNode.class);
          childByName = new HashMap();
          if (dir.hasNavChildren())
          {
            // Only BDirectory entries become nodes. childByName indexes them by file name for the
            // path walk in findNode.
            BIFile[] files = dir.listFiles();
            for(int i=0; i<files.length; i++)
              if (files[i] instanceof BDirectory)
              {
                DirectoryTreeNode node = new DirectoryTreeNode((BDirectory)files[i], this);
                children.add(node);
                childByName.put(files[i].getFileName(), node);
              }
          }
        }
        finally
        {
          if (!(dir.getFileSpace() instanceof BFileSystem))
            getTree().exitBusy();
        }
      }
      return children.size();
    }

    public TreeNode getChild(int index)
    {
      // Forces the lazy load so the index is valid.
      getChildCount();
      return (TreeNode)children.get(index);
    }

    public DirectoryTreeNode getChild(String name)
    {
      getChildCount();
      // Returns null when no subdirectory has that file name.
      return (DirectoryTreeNode)childByName.get(name);
    }

    public BDirectory getDirectory()
    {
      return dir;
    }

    public FilePath getFilePath()
    {
      return dir.getFilePath();
    }

    public String toString()
    {
      return dir.getFilePath().getBody();
    }

    private BDirectory dir;
    private Array children = null;
    private HashMap childByName = null;
  }

  ////////////////////////////////////////////////////////////////
// Directory Tree Root
////////////////////////////////////////////////////////////////
  private static class DirectoryTreeRoot
    extends TreeNode
  {
    /**
     * Unlike DirectoryTreeNode, the root lists its top-level directories right away and starts
     * expanded, so they are visible when the dialog opens.
     */
    public DirectoryTreeRoot(BFileSpace fileSpace, TreeModel model)
    {
      super(model);
      this.fileSpace = fileSpace;
      this.children = new Array(DirectoryTreeNode.class);
      BIFile[] files = fileSpace.listFiles();
      for(int i=0; i<files.length; i++)
        if (files[i] instanceof BDirectory)
        {
          BDirectory dir = (BDirectory)files[i];
          DirectoryTreeNode node = new DirectoryTreeNode(dir, this);
          children.add(node);
        }
      setExpanded(true);
    }

    public String getText()
    {
      return fileSpace.getNavDisplayName(null);
    }

    public BImage getIcon()
    {
      return BImage.make(fileSpace.getNavIcon());
    }

    public int getChildCount()
    {
      return children.size();
    }

    public TreeNode getChild(int index)
    {
      return (TreeNode)children.get(index);
    }

    /**
     * Returns the first top-level node for which DaemonFileUtil.isSubPath(path, nodePath) holds,
     * or null when none matches.
     */
    public DirectoryTreeNode getChild(FilePath path)
    {
      for(int i=0; i<getChildCount(); i++)
      {
        DirectoryTreeNode node = (DirectoryTreeNode)getChild(i);
        if (DaemonFileUtil.isSubPath(path, node.getFilePath()))
          return node;
      }
      return null;
    }

    private BFileSpace fileSpace;
    private Array children;
  }

  ////////////////////////////////////////////////////////////////
// Directory Tree Model
////////////////////////////////////////////////////////////////
  private static class DirectoryTreeModel
    extends TreeModel
  {
    public DirectoryTreeModel(BFileSpace fileSpace)
    {
      this.root = new DirectoryTreeRoot(fileSpace, this);
    }

    public int getRootCount()
    {
      // The tree always has exactly one root, the file space node.
      return 1;
    }

    public TreeNode getRoot(int index)
    {
      return root;
    }

    /**
     * Finds the top-level node that contains the path, then descends one name per level. A node at
     * depth d looks up the child named path.nameAt(d). The walk stops at the first node whose
     * depth reaches the path's depth, or returns null once a name is missing. Children load lazily
     * along the way.
     */
    public DirectoryTreeNode findNode(FilePath path)
    {
      if (path == null) return null;

      DirectoryTreeNode node = root.getChild(path);
      while(node != null)
      {
        if (node.getFilePath().depth() >= path.depth())
          return node;
        node = node.getChild(path.nameAt(node.getFilePath().depth()));
      }
      return node;
    }

    private DirectoryTreeRoot root;
  }

  ////////////////////////////////////////////////////////////////
// Directory Tree Selection
////////////////////////////////////////////////////////////////
  private static class DirectoryTreeSelection
    extends TreeSelection
  {
    public DirectoryTreeSelection(BTextField text)
    {
      this.textField = text;
    }

    /**
     * Selections other than DirectoryTreeNode (such as the root) are ignored, so they neither
     * select nor overwrite the text. The raw path body is written here, not the normalized one.
     */
    public void select(TreeNode node)
    {
      if (node instanceof DirectoryTreeNode)
      {
        super.select(node);

        BDirectory dir = ((DirectoryTreeNode) node).getDirectory();
        textField.setText(dir.getFilePath().getBody());
      }
    }

    public void deselectAll()
    {
      super.deselectAll();

      // The text is cleared only when no node is still selected.
      if (getNode() == null)
      {
        textField.setText("");
      }
    }

    public void deselect(TreeNode node)
    {
      super.deselect(node);

      if (getNode() == null)
      {
        textField.setText("");
      }
    }


    private BTextField textField;
  }

  private static class DirectoryTreeController
    extends TreeController
  {
    private DirectoryTreeController(
      BOptionDialog dialog)
    {
      this.dialog = dialog;
    }

    protected void nodeDoubleClicked(
      BMouseEvent event,
      TreeNode    node)
    {
      // Accepts only when OK is enabled, that is, when the path text is non-blank. Close code 1 is
      // the same value the browse command checks as OK.
      if (dialog.getOkButton().isEnabled())
      {
        dialog.close(1);
      }
    }

    private BOptionDialog dialog;
  }

  private static class DirectoryPathTextModel
    extends TextModel
  {
    public DirectoryPathTextModel(BButton okButton)
    {
      this.button = okButton;
    }

    protected void textModified()
    {
      // OK is enabled only when the text has at least one non-whitespace character.
      button.setEnabled(getText().trim().length()>0);
    }

    private BButton button;
  }

  ////////////////////////////////////////////////////////////////
// Change Directory Command
////////////////////////////////////////////////////////////////
  public static class ChangeDirectoryCommand
    extends AsyncCommand
  {
    public ChangeDirectoryCommand(BDirectoryChoice choice, Command selectCommand)
    {
      // The command's label comes from this module's lexicon entry for
      // DirectoryChoice.changeDirectory.
      super(choice, BDirectoryChoice.TYPE.getModule(), "DirectoryChoice.changeDirectory");
      this.choice = choice;
      this.selectCommand = selectCommand;
    }

    public void doInvokeAsync()
    {
      // The model is rebuilt on every invocation from the widget's current file space, so a file
      // space changed by setDirectory is reflected.
      DirectoryTreeModel model = new DirectoryTreeModel(choice.fileSpace);

      // Create Directory Selection Dialog
      BToolTipTextField text = new BToolTipTextField("", 30);
      BTree tree = new BTree(model);
      BScrollPane scroll = new BScrollPane(tree);
      scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
      BEdgePane content = new BEdgePane(null, null,
        new BBorderPane(LabelUtil.makeLabel(LexiconText.make("platDaemon", "DirectoryChoice.changeDirectory.path"), true), 0, 5, 0, 0),
        null, text);

      // Binds tree clicks to the path field, so selecting a node fills in its path.
      tree.setSelection(new DirectoryTreeSelection(text));

      BEdgePane dialogPane = new BEdgePane(
        new BBox(400, 0),
        new BBorderPane(content, 0, 10, 10, 10),
        new BBox(0, 350),
        null,
        new BBorderPane(
          new BBorderPane(scroll, BBorder.inset, BInsets.DEFAULT),
          10, 10, 5, 10));
      // 3 = ok and cancel buttons
      BOptionDialog dialog = new BOptionDialog(choice,
        choice.getLexicon().getText("DirectoryChoice.changeDirectory.dlgTitle"),
        dialogPane, 3, null, null);
      // Installed after the dialog exists because the text model needs the dialog's OK button.
      text.setModel(new DirectoryPathTextModel(dialog.getOkButton()));
      tree.setController(new DirectoryTreeController(dialog));
      dialog.setBoundsCenteredOnScreen();

      // Set Initial Selection
      if (choice.dirValue != null)
      {
        // Searches with the normalized path, the same form getNormalizedFilePath yields. If no
        // node matches, the dialog opens with nothing selected.
        DirectoryTreeNode node = model.findNode(DaemonFileUtil.getNormalizedFilePath(choice.dirValue.getStore()));
        if (node != null)
        {
          tree.getSelection().select(node);
          tree.scrollNodeToVisible(node);
        }
      }

      // The result is read after open returns, so everything below sees the user's final choice.
      dialog.open();

      // determine action (1 = ok)
      if (dialog.getResult() == 1)
      {
        // get new file path
        FilePath path;
        try
        { path = new FilePath(text.getText()); }
        catch(Exception exc)
        {
          // An unparseable path shows an error and leaves the current directory unchanged.
          BDialog.error(choice, choice.getLexicon().getText("DirectoryChoice.changeDirectory.badFilePath"));
          return;
        }

        // resolve file path
        BIFile file = choice.fileSpace.findFile(path);
        // A path that does not resolve in the file space also leaves the directory unchanged.
        if (file == null)
        {
          BDialog.error(choice, choice.getLexicon().getText("DirectoryChoice.changeDirectory.notFound", new Object[] { path.getBody() }));
          return;
        }

        if (file instanceof BDirectory)
        {
          // Assigned directly instead of through setDirectory, so the file space is kept. Display,
          // dirModified and the optional follow-up command then run in that order.
          choice.dirValue = (BDirectory)file;
          choice.text.setText(choice.getDisplayPath());
          choice.fireDirModified(new BWidgetEvent(1, choice));
          if (selectCommand != null)
            selectCommand.invoke();
        }
        else
        {
          // An existing file that is not a directory is reported and ignored.
          BDialog.error(choice, choice.getLexicon().getText("DirectoryChoice.changeDirectory.notDirectory", new Object[] { path.getBody() }));
        }
      }
    }

    /**
     * Set the command label.
     */
    public void setLabel(String newLabel)
    {
      // Overwrites the label that the lexicon set in the constructor.
      label = newLabel;
    }

    /**
     * Set the command description.
     */
    public void setDescription(String newDescription)
    {
      // Overwrites the description from the lexicon in the same way.
      description = newDescription;
    }

    /**
     * Optional; when null, a successful choice only updates the widget and fires dirModified.
     */
    private Command selectCommand;
    private final BDirectoryChoice choice;
  }

}

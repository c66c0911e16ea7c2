/*
 * Lets the user pick file-name patterns and starting folders in a dialog, then builds a file-name
 * index in the background. The static index method opens the dialog and reads its pattern box and
 * folder list once it is closed. The OK handler saves the folder list to the shared options
 * object, and the next dialog is filled from it. It then hands patterns and local directories to a
 * Worker run under a progress dialog. The Worker counts directories, walks the trees collecting
 * matches, writes one line per file name to the index file and asks FileFinder to reload.
 */
package com.tridium.workbench.util;

import com.tridium.workbench.ord.BDirectoryOrdChooser;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BProgressDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.commands.ReflectCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.options.BMruTextDropDown;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.PatternFilter;

/**
 * This dialog allows the user to select folders, and then builds an index
 * of the files in that folder.
 */
public class BFileIndexer extends BDialog
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileIndexer.class);

  /**
   * Open the dialog to collect all the information to perform the 
   * index.  Nothing happens if the dialog is cancelled.
   */
  public static void index(BNiagaraWbShell shell)
  {
    String title = lex.getText("buildFileIndex.title");
    BFileIndexer dialog = new BFileIndexer(shell, title);
    dialog.setBoundsCenteredOnOwner( );
    dialog.open();

    // The flag starts true and only ok() clears it, so the Cancel button and closing the window
    // both end here without indexing.
    if (dialog.cancelled) return;

    //  collect the file patterns and starting directories, then index in the background
    PatternFilter[] patterns = PatternFilter.parseList(dialog.filePattern.getTextAndSave() );
    File[] directories = new File[dialog.folderList.getItemCount()];
    for(int i=0; i<dialog.folderList.getItemCount(); i++)
    {
      BOrd ord = (BOrd)dialog.folderList.getItem(i);
      // Each list item is resolved and cast to a directory; the local file path is what the Worker
      // walks.
      BDirectory dir = (BDirectory)ord.resolve().get();
      directories[i] = BFileSystem.INSTANCE.pathToLocalFile(dir.getFilePath());
    }
    BProgressDialog.open(shell, title, new Worker(patterns, directories), buildIcon);
  }
  
  /**
   * Calling this fails with IllegalStateException; a usable dialog needs the owner and title
   * constructor.
   */
  public BFileIndexer() { throw new IllegalStateException(); }

/////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////

  public BFileIndexer(BWidget owner, String title)
  {
    super(owner, title, true);
    
    // Must run before makePane, because makeStartingFolders reads the saved folder ords from
    // options.
    options = BFileIndexerOptions.make( );
   
    BEdgePane root = new BEdgePane();
    root.setTop(new BWizardHeader(buildIcon, title));
    root.setCenter(new BBorderPane(makePane(), 8, 8, 8, 8));
    root.setBottom(new BBorderPane(makeButtonsPane(), 0, 10, 10, 10));
    setContent(root);
    // Valid only after makeButtonsPane has created the ok button.
    setDefaultButton(ok);
  }

  
  BWidget makePane()
  {
    filePattern = new BMruTextDropDown( "filesToIndex", 50);
    // The drop-down remembers earlier entries under the key "filesToIndex"; the default patterns
    // fill it only when no text comes back.
    if (filePattern.getText().length() == 0) filePattern.setText(FILE_PATTERN_DEFAULT );
    
    BGridPane pane = new BGridPane(1);
    pane.setHalign(BHalign.left);
    pane.setColumnAlign(BHalign.fill);
    pane.setStretchColumn(0);
    pane.add(null, new BLabel(lex.getText("buildFileIndex.filesToIndex"), BHalign.left));
    pane.add(null, filePattern);
    pane.add(null, new BLabel(lex.getText("buildFileIndex.startingFolders"), BHalign.left));
    pane.add(null, makeStartingFolders());
     
    return pane;
  }
  
  
/////////////////////////////////////////////////////////////////
// Buttons
/////////////////////////////////////////////////////////////////

  BWidget makeButtonsPane()
  {
    BGridPane bar = new BGridPane(2);
    bar.setColumnAlign(BHalign.fill);
    bar.setUniformColumnWidth(true);
    ok     = new BButton(new ReflectCommand(this, UiLexicon.bajaui().getText("dialog.ok"),        "ok"));
    cancel = new BButton(new ReflectCommand(this, UiLexicon.bajaui().getText("dialog.cancel"), "cancel"));
    bar.add(null, ok);
    bar.add(null, cancel);
    return bar;
  }
 
  BWidget makeStartingFolders()
  {
    // Refills the list from the ords saved by the last ok(); folderList already exists because
    // field initializers run before the constructor body.
    BOrd[] ords = (BOrd[])options.getChildren(BOrd.class);
    for(int i=0; i<ords.length; i++)
    {
      folderList.addItem(ords[i]);
    }
    
    BGridPane buttons =  new BGridPane(1);
    buttons.setValign(BValign.top);
    buttons.setColumnAlign(BHalign.fill);
    buttons.add(null, newButton(new Add(this, this)));
    buttons.add(null, newButton(new Remove(this, this)));
    
    BConstrainedPane cons = new BConstrainedPane(
      new BBorderPane(
        folderList,
        BBorder.inset,
        BInsets.make(0, 0, 0, 0)));
    
    // Equal minimum and maximum pin the folder list to 300 by 100 whatever the dialog size.
    cons.setMinWidth(300);
    cons.setMaxWidth(300);
    cons.setMinHeight(100);
    cons.setMaxHeight(100);
    
    BEdgePane result = new BEdgePane();
    result.setCenter(cons);
    result.setRight(new BBorderPane(buttons, 0, 0, 0,  10));
    return result;
  }
    
  static BButton newButton(Command cmd)
  {
    BButton result = new BButton(cmd, true, true);
    result.setHalign(BHalign.left);
    return result;
  }

  /**
   * Called when okay button is chosen.
   */
  public void ok()
  {
    cancelled = false;
    // Replaces the saved folders with exactly the current list contents, so removed folders are
    // forgotten and order is kept.
    options.removeAll();
    for(int i=0; i<folderList.getItemCount(); i++)
    {
      options.add(null, (BOrd)folderList.getItem(i));
    }
    options.save();
    close();
  }
  
  public void cancel()
  {
    close();
  }
  
  public void windowClosing(BWindowEvent event) { cancel(); }
  
  
  
/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private static BModule module = Sys.getModuleForClass( BFileIndexer.class );
  static BImage buildIcon = BImage.make("module://icons/x32/magnifyingGlass.png");
  static UiLexicon lex = new UiLexicon(BFileIndexer.class);

  static String FILE_PATTERN_DEFAULT  = "*.java *.xml *.txt *.html *.properties *.lexicon";
  static String IGNORE_FOLDERS_DEFAULT = "libJar";
  BFileIndexerOptions options;
  
  BList folderList = new BList( );
  BMruTextDropDown filePattern;

  BButton ok;
  BButton cancel;
  
  /**
   * Defaults to true so any close path other than ok() counts as cancelled.
   */
  boolean cancelled = true;
 
  /**
   * Walks the selected directories, collects the matching file names
   * and writes them to the file index.
   */
  static class Worker extends BProgressDialog.Worker
  {
    Worker(PatternFilter[] patterns, File[] directories)
    {
      this.patterns = patterns;
      this.directories = directories;
    }

    /**
     * Runs in two passes: a count that sets the progress total, then the walk that collects
     * matches; a cancel between passes skips writing, leaving the old index file untouched. Any
     * exception is printed and the run ends.
     */
    public void doRun()
    {
      try
      {
        isAlive = true;
        currentTask = 0;
        // Starts at 1, so the bar stays below 100% even when every counted directory is visited.
        totalTasks = 1;
        for(int i=0; i<directories.length; i++)
        {
          countDirs(directories[i], 0);
        }
        if (!isAlive) return;
        
        for(int i=0; i<directories.length; i++)
        {
          traverse(directories[i], 0);
        }
        if (!isAlive) return;

        persist();
        FileFinder.reload();
      }
     catch(Exception e)
      {
        e.printStackTrace( );
      }
    }
    
   public void doCancel()
    {
      isAlive = false;
    }

    private void initProgress() throws Exception 
    {
    }

    /**
     * Adds one to totalTasks per directory at depths 0 to 3; for one root with two subfolders the
     * total becomes 4.
     */
    private void countDirs(File parent, int depth) throws Exception
    {
      if (!isAlive) return;
      if (depth > 3) 
      {
        return;
      }
                  
      if (!parent.isDirectory()) 
      {
        return;
      }
      totalTasks++;
      File[] children = parent.listFiles();
      if (children == null) return;
      for(int j=0; j<children.length; j++)
      {
        countDirs(children[j], depth + 1);
      }
    }

    /**
     * Does nothing without a dialog; otherwise the percentage is currentTask over totalTasks, e.g.
     * 3 of 4 gives 75.
     */
    private void updateProgressBar()
    {
      if (getDialog() == null) return;
      currentTask++;
      updateProgress( (int)(((double)currentTask/(double)totalTasks) * 100D));
    }

    private void process(File file) throws Exception
    {
      if (!include(file)) return;
      String path = file.getCanonicalPath();
      int index = path.lastIndexOf(File.separatorChar);
      // The key is the bare file name and the value list collects its parent folders, so a name
      // found in two folders gets both, in visit order.
      String tag = path.substring(index+1);
      String folder = path.substring(0, index);
      
      
      java.util.List list = (java.util.List)tags.get(tag);
      if (list == null)
      {
        list = new ArrayList( );
        tags.put(tag, list);
      }
      list.add(folder);
    }
    
    private boolean include(File file)
    {
      for(int i=0; i<patterns.length; i++)
      {
        if (patterns[i].accept(file.getName()) )
        {
          return true;
        }
      }
      return false;
    }

    
    private final void traverse(File parent, int depth) throws Exception
    {
      if (!isAlive) return;
      if (parent.isDirectory())
      {
        // Folders named libJar are skipped with their whole subtree, though countDirs still
        // counted them.
        if (parent.getName().equals("libJar")) return;

        // Only directories at depths 0 to 3 advance the bar, matching what countDirs counted;
        // deeper ones are still walked.
        if (depth <= 3) updateProgressBar();

        File[] children = parent.listFiles();
        if (children == null) return;
        for(int j=0; j<children.length; j++)
        {
          traverse(children[j], depth + 1);
        }        
      }
      else
      {
        process(parent);
      }
    }


    private void persist() throws Exception
    {
      // Writes lines like "Foo.java=C:/a/b,C:/c" with separators turned to '/'; the TreeMap gives
      // sorted names.
      if (FileFinder.INDEX.exists()) FileFinder.INDEX.delete();
      BufferedWriter out = new BufferedWriter(new FileWriter(FileFinder.INDEX));
      Iterator iter = tags.keySet().iterator( );
      while(iter.hasNext())
      {
        String tag = (String)iter.next();
        java.util.List folders = (java.util.List)tags.get(tag);
        out.write(tag + "=");
        for(int i=0; i<folders.size(); i++)
        {
          if (i > 0) out.write(",");
          out.write(folders.get(i).toString( ).replace(File.separatorChar,'/'));
        }
        out.write("\n");
      }
      out.close( );
    }
    
    
    /**
     * Maps file name to a list of folder path strings; TreeMap keeps the names sorted for persist.
     */
    private Map tags = new TreeMap ( );
    private PatternFilter[] patterns;
    private File[] directories;
    /**
     * Cleared by doCancel; every recursive step checks it, so a cancel stops the walk early.
     */
    private boolean isAlive;
    private int totalTasks;
    private int currentTask;

    
  }
  
  private static class Remove extends Command
  {
    private final BFileIndexer indexer;

    public Remove(BFileIndexer indexer, BWidget widget)
    {
      super( widget, module, "buildFileIndex.remove");
      this.indexer = indexer;
    }
    public CommandArtifact doInvoke()
    {
      indexer.folderList.removeSelectedItems();
      return null;
    }
    
  }
  
  private static class Add extends Command
  {
    private final BFileIndexer indexer;

    public Add(BFileIndexer indexer, BWidget widget)
    {
      super( widget, module, "buildFileIndex.add");
      this.indexer = indexer;
    }
    public CommandArtifact doInvoke()
    {
      BDirectoryOrdChooser dlog = new BDirectoryOrdChooser();
      // The chooser starts at the "file:" root; a null result means nothing was picked and the
      // list stays unchanged.
      BOrd result = dlog.openChooser(indexer, null, BOrd.make("file:"), null);
      if (result != null)
      {
        indexer.folderList.addItem(result);
      }
      return null;
    }
    
  }

  
}

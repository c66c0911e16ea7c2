/*
 * Collects search settings in a modal dialog, then runs a Worker under a progress dialog that
 * walks a folder tree and gathers files whose names match the file patterns. When text search is
 * on, each gathered file is read into the worker's reusable char buffer and scanned line by line.
 * Each hit goes to the shell console and is counted per file path in the worker's map. In replace
 * mode, doReplace reads that map after the progress dialog returns, offers the paths in a
 * checklist and rewrites the chosen files. Static fields carry the last checkbox choices over to
 * later dialogs.
 */
package com.tridium.workbench.util;

import com.tridium.ui.BFindPane;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.file.BTextFileEditor;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.file.FileUtil;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BProgressDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.commands.ReflectCommand;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.list.BList;
import javax.baja.ui.options.BMruOptions;
import javax.baja.ui.options.BMruTextDropDown;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.FindPattern;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.PatternFilter;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;
import javax.baja.xml.XInputStreamReader;

/**
 * BFileSearch implements find and replace in files.
 */
public class BFileSearch extends BDialog
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileSearch.class);

//////////////////////////////////////////////////////////////////////////
// Open
//////////////////////////////////////////////////////////////////////////  
  
  public static void findFiles(BNiagaraWbShell owner, String files)
  {
    // Storing the folder under the same key the folder dropdown uses lets the new dialog show it
    // as the current folder.
    BMruOptions.make("findFilesDir").save(files);
    findFiles(owner);
  }
  
  public static void findFiles(BNiagaraWbShell owner)
  {
    doIt(owner, false);
  }
  
  public static void replaceInFiles(BNiagaraWbShell owner)
  {
    doIt(owner, true);
  }
  
  private static void doIt(BNiagaraWbShell owner, boolean isReplace)
  {
    String title = isReplace ? lex().getText("fileSearch.replace.title") :
                               lex().getText("fileSearch.find.title");
    // open blocks until the dialog closes; criteria is set only by ok() with valid input, so
    // cancel or closing the window leaves it null and nothing runs.
    BFileSearch fs = new BFileSearch(owner, title, isReplace);
    fs.setBoundsCenteredOnOwner();
    fs.open();
    if (fs.criteria == null) return;
    if (owner != null) owner.openConsole();

    Worker worker = new Worker(owner, fs.criteria);    
    // Replace runs only after this returns, so worker.found already holds every file with a hit
    // when doReplace reads it.
    BProgressDialog.open(owner, title, worker, findIcon);
    
    if (isReplace) doReplace(owner, worker);
  }
  
  
//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////  
  
  public BFileSearch() { throw new IllegalStateException(); }

  /**
   * Builds the criteria pane over the folder pane, under a wizard header, with OK and Cancel at
   * the bottom; OK is the default button, so Enter runs ok().
   */
  public BFileSearch(BWidget owner, String title, boolean isReplace)
  {
    super(owner, title, true);
    this.isReplace = isReplace;
  
    new BGridPane(1).setHalign(BHalign.left);
    BWidget textPane = makeTextPane();
    BWidget filePane = makeFilePane();
    BWidget buttonsPane = makeButtonsPane();

    BEdgePane combo = new BEdgePane();
    combo.setTop(new BBorderPane(textPane, 8, 8, 8, 8));
    combo.setBottom(new BBorderPane(filePane, 8, 8, 8, 8));
    
    BEdgePane root = new BEdgePane();
    root.setTop(new BWizardHeader(findIcon, title));
    root.setCenter(new BBorderPane(combo));
    root.setBottom(new BBorderPane(buttonsPane, 0, 10, 10, 10));
    setContent(root);
    setDefaultButton(ok);
  }
  
  BWidget makeTextPane()
  {
    BGridPane p = new BGridPane(1);
    p.setColumnAlign(BHalign.fill);
    p.setStretchColumn(0);
    
    boolean enabled = true;
    // Replace mode always searches text, so it has no toggle and its find pane stays enabled.
    if (!isReplace)
    {
      // The toggle restores lastFindText when it is built; findPane is still null then, so the
      // pane is enabled from the checkbox state just below instead.
      findText = new BCheckBox(new FindTextToggle(this, this));
      enabled = findText.isSelected();

      BEdgePane wrapper = new BEdgePane();
      wrapper.setLeft(findText);
      p.add(null, wrapper);
    }
    
    BWidget owner = getOwner(); 
    // When the active view is a text file editor, the find pane is given that editor's text widget
    // as owner rather than the shell.
    if (owner instanceof BWbShell)
    {
      BWbView active = ((BWbShell)owner).getActiveView();
      if (active instanceof BTextFileEditor)
        owner = ((BTextFileEditor)active).text;
    }    
    
    findPane = new BFindPane(owner, isReplace, true);
    findPane.setEnabled(enabled);
    p.add(null, findPane);

    String id = "fileSearch.text." + (isReplace ? "replace" : "find");
    String title = lex().getText(id);
    return new BBorderPane(p, title);
  }
  
  BWidget makeFilePane()
  {
    String id = "fileSearch.file." + (isReplace ? "replace" : "find");
    String title = lex().getText(id);
    
    filePattern = new BMruTextDropDown("findFiles", 50);
    // The dropdowns start from their saved recent entries; the defaults are used only when nothing
    // was saved.
    if (filePattern.getText().length() == 0)
      filePattern.setText(FILE_PATTERN_DEFAULT);
      
    dir = new BMruTextDropDown("findFilesDir", 50);
    if (dir.getText().length() == 0)
      dir.setText(DIR_DEFAULT);      
    BButton dirBrowse = new BButton(new DirBrowse(this, this), false, true);
    dirBrowse.setButtonStyle(BButtonStyle.toolBar);
    
    // lastSubFolders is static, so the checkbox starts with the choice made in the last dialog
    // opened in this VM.
    subFolders = new BCheckBox(lex().getText("fileSearch.subFolders"), lastSubFolders);

    // Cells fill row by row across two columns: the right column holds the browse button beside
    // the folder field and blank labels everywhere else.
    BGridPane p = new BGridPane(2);
    p.setHalign(BHalign.left);
    p.setColumnAlign(BHalign.fill);
    p.setStretchColumn(0);
    p.add(null, new BLabel(title, BHalign.left));
    p.add(null, new BLabel());
    p.add(null, filePattern);
    p.add(null, new BLabel());
    p.add(null, new BLabel(lex().getText("fileSearch.folder"), BHalign.left));
    p.add(null, new BLabel());
    p.add(null, dir);
    p.add(null, dirBrowse);
    p.add(null, subFolders);
    p.add(null, new BLabel());
    return new BBorderPane(p, title);
  }
  
  BWidget makeButtonsPane()
  {
    BGridPane p = new BGridPane(2);
    p.setColumnAlign(BHalign.fill);
    p.setUniformColumnWidth(true);
    ok = new BButton(new ReflectCommand(this, lex().getText("dialog.ok"), "ok"));
    cancel = new BButton(new ReflectCommand(this, lex().getText("dialog.cancel"), "cancel"));
    p.add(null, ok);
    p.add(null, cancel);
    return p;
  }  
 
//////////////////////////////////////////////////////////////////////////
// Callback
//////////////////////////////////////////////////////////////////////////   
  
  public Criteria save()
  {
    Criteria c = new Criteria();
    c.isReplace = isReplace;
    // Because || short-circuits in replace mode, findText, which is only built in find mode, is
    // never read here.
    c.isFindText = isReplace || findText.isSelected();
    
    if (c.isFindText)
    {
      c.textPattern = findPane.save();
      // Setting the current pattern makes this search the shared last-used find pattern.
      FindPattern.setCurrent(c.textPattern);
      if (isReplace) c.replace = findPane.getReplaceWith();
    } 
    
    // getTextAndSave also records the entered text as a recent entry of the dropdown.
    c.filePatterns = PatternFilter.parseList(filePattern.getTextAndSave());
    lastSubFolders = subFolders.isSelected();
    c.subFolders = lastSubFolders;
    
    c.root = saveDirectory(true);
    // Returning null keeps the dialog open, since ok() closes it only when criteria is non-null.
    if (c.root == null)
    {
      BDialog.error(this, lex().getText("fileSearch.folderNotFound", new Object[]{dir.getText()}));
      return null;
    }
     
    return c;
  }
  
  public File saveDirectory(boolean save)
  {
    // The browse command passes false so that just reading the folder does not record it as a
    // recent entry.
    String buf = save ? dir.getTextAndSave() : dir.getText();

    File rootDir = null;
    // A "file:" value is taken as a Niagara file path and mapped to a local file; if parsing or
    // mapping throws, rootDir stays null and the folder is reported as not found.
    if (buf.startsWith("file:")) 
    {
      try
      {
        FilePath path = new FilePath(buf.substring("file:".length()));
        rootDir = BFileSystem.INSTANCE.pathToLocalFile(path);
      }
      catch(Exception e) {}
    }
    else
    {
      rootDir = new File(buf);
    }
    if (rootDir == null || !rootDir.exists() || !rootDir.isDirectory()) 
    {
      return null;
    }
    return rootDir;
  }
 
//////////////////////////////////////////////////////////////////////////
// Callbacks
//////////////////////////////////////////////////////////////////////////  
  
  public void ok() { criteria = save(); if (criteria != null) close(); }
  
  public void cancel() { close(); }
   
  /**
   * Closing the window counts as cancel, so criteria stays null.
   */
  public void windowClosing(BWindowEvent event) { cancel(); }
 
//////////////////////////////////////////////////////////////////////////
// Scan
////////////////////////////////////////////////////////////////////////// 

  static void scan(Worker worker, File file)
    throws Exception
  {
    // progress feedback
    updateScanProgress(worker);

    // get children files and directories
    Criteria c = worker.criteria;
    // listFiles returns null on an I/O error or for a non-directory; an empty array lets the loop
    // fall through.
    File[] children = file.listFiles();
    if (children == null) children = new File[0];
    
    // process files
    for(int i=0; worker.isAlive && i<children.length; ++i)
    {
      // progress feedback
      updateScanProgress(worker);
      
      // process file or directory
      File child = children[i];
      // Directories are counted too, so the scanned total covers folders as well as files.
      worker.totalFiles++;
      if (child.isDirectory())
      {
        // Folders named libJar are skipped at every depth, even when subfolders are searched.
        if (child.getName().equals("libJar")) continue;
        if (c.subFolders) scan(worker, child);
      }
      else
      {
        if (c.include(child))
        {
          if (!c.isFindText)
            worker.found(child, 1, 1, null);
          worker.files.add(child);
        }
      }
    }
  }
  
  /**
   * Reports at most once per 10 counted entries; lastScanUpdate starts at -1000, so the first call
   * (total 0, 0 - (-1000) >= 10) reports at once and the next report waits until total reaches 10.
   */
  static void updateScanProgress(Worker worker)
  {
    int total = worker.totalFiles;
    int found = worker.files.size();
    if (total - worker.lastScanUpdate >= 10)
    {
      worker.lastScanUpdate = total;
      Object[] a = new Object[] { String.valueOf(found), String.valueOf(total) };
      worker.updateProgress(0, lex().getText("fileSearch.scanningFiles", a));
    }
  }
    
//////////////////////////////////////////////////////////////////////////
// Search
//////////////////////////////////////////////////////////////////////////    

  static void search(Worker worker, File file)
    throws Exception
  {
    // The buffer is shared and reused, so only buf[0..len) belongs to this file.
    readBuffer(worker, file);

    int line = 0;
    int len = worker.len;
    char[] buf = worker.buf;
    int start = 0;
    int len2;
    for(int i=0; i<len; ++i)
    {
      char c = buf[i];
      len2 = 0;
      if (c == '\r' || c == '\n')
      {
        // handle '\r' or '\r\n'
        if (c == '\r' && i+1 < len && buf[i+1] == '\n') { i++; len2 = 1; }
        
        // process the line
        line++;
        process(worker, file, line, start, i);
        
        // next line starts after newline        
        start = i+1;
      }
    }
    // process a final line that has no trailing newline
    if (start < len) process(worker, file, line+1, start, len);
  }

  static void process(Worker worker, File file, 
                      int line, int start, int end)
    throws Exception
  {
    int col = 0;
    int length = end-start;

    Criteria c = worker.criteria;
    FindPattern p = c.textPattern;
    char[] buf = worker.buf;
    
    try
    {
      while(true)
      {
        // The first call searches the whole line; each later call starts one char past where the
        // last match began, with length shrunk to the chars left on the line.
        int off = p.findNext(buf, start+col, length);        
        if (off < 0) break;    
        
        // col is the 1-based column of the match: a line starting at index 100 with a hit at 104
        // gives col 5, and the next search starts at 105.
        col  = off-start+1;
        // The whole trimmed line is reported with each hit, not just the matched text.
        String text = new String(buf, start, end-start).trim();
        worker.found(file, line, col, text);
        
        length = end-start-col;
      }
    }
    catch(Exception e)
    {
      System.out.println("ERROR: " + file + ":" + line);
      e.printStackTrace();
      // The error is logged with file and line, then rethrown so the worker's run stops.
      throw e;
    }
  }
 
  static void readBuffer(Worker worker, File file)
    throws Exception
  {
    BufferedReader in = new BufferedReader(new XInputStreamReader(new FileInputStream(file)));
    try
    {
      // The file's byte length sizes the buffer; the buffer only grows, so a large file keeps a
      // large buffer for every later file.
      worker.len = (int)file.length();
      if (worker.buf.length < worker.len)
        worker.buf = new char[worker.len];
      
      // TODO: this is pretty expensive... re-write to pull
      // all the chars into the buffer in a tighter loop
      
      int i = 0;
      while(true)
      {
        int ch = in.read();
        if (ch < 0) break;
        worker.buf[i++] = (char)ch;
      }
      // len is reset to the count of chars actually decoded, which is what search and replace use.
      worker.len = i;
    }
    catch(IOException e)
    {
      System.out.println("WARNING: Invalid file: " + file);
      System.out.println("  " + e);
      // A negative len marks the buffer as holding no valid data for this file.
      worker.len = -1;
    }
    finally
    {
      in.close();
    }
  }


//////////////////////////////////////////////////////////////////////////
// Replace
//////////////////////////////////////////////////////////////////////////    
  
  static void doReplace(BNiagaraWbShell owner, Worker worker)
  {   
    // get sorted file list
    HashMap found = worker.found;
    // Keys are the file path strings that Worker.found used, so each one can be turned back into a
    // File below.
    String[] files = (String[])found.keySet().toArray(new String[found.size()]);
    SortUtil.sort(files);
    if (files.length == 0)
    {
      BDialog.info(owner, lex().getText("fileSearch.noFilesFound"));
      return;
    }
    
    // build checkbox list using "filename (n)" format
    BCheckList checkList = new BCheckList();   
    // Items are added in sorted order, so checklist index i is the same file as files[i] when the
    // selection is read.
    for(int i=0; i<files.length; ++i)
      checkList.addItem(files[i] + " (" + found.get(files[i]) + ")");
   
    // make backup checkbox
    BCheckBox makeBackup = new BCheckBox(lex().getText("fileSearch.makeBackup"), lastMakeBackup);
    
    // make button 
    BButton scall = new BButton(new SelectAll(checkList));
    BButton sclear = new BButton(new DeselectAll(checkList));
    scall.setButtonStyle(BButtonStyle.toolBar);
    sclear.setButtonStyle(BButtonStyle.toolBar);
    BGridPane gridButtons = new BGridPane(2);
    gridButtons.add(null, scall);
    gridButtons.add(null, sclear);
    
    // combine options and button
    BEdgePane options = new BEdgePane();
    options.setLeft(makeBackup);
    options.setRight(gridButtons);
    
    // combine list and options
    BEdgePane combo = new BEdgePane();
    combo.setCenter(new BBorderPane(checkList, BBorder.inset, BInsets.make(0, 0, 0, 0)));
    combo.setBottom(new BBorderPane(options, 10, 0, 0, 0));
    BConstrainedPane constrained = new BConstrainedPane(combo);
    constrained.setMinWidth(400f);
    constrained.setMaxHeight(400f);
    
    // open dialog
    int response = BDialog.open(owner, lex().getText("fileSearch.file.replace"), new BBorderPane(constrained, 10, 10, 10, 10), 3);
    // lastMakeBackup is updated only on this response, so any other response keeps the old backup
    // choice.
    if (response == 1)
    {
      lastMakeBackup = makeBackup.isSelected();
      for(int i=0; i<files.length; ++i)
      {
        // Files left unchecked are not touched; the first failure shows an error and stops,
        // leaving later checked files unchanged.
        if (!checkList.getSelection().isSelected(i)) continue;
        File file = new File(files[i]);
        try
        {
          replace(worker, file, lastMakeBackup);
        }
        catch(Exception e)
        {
          e.printStackTrace();
          BDialog.error(owner, "Error", "Cannot replace", e);
          return;
        }
      }
    }
  }
  
  static void replace(Worker worker, File file, boolean backup)
    throws Exception
  {
    Criteria c = worker.criteria;
    System.out.println("Replace "+c.textPattern.string+" -> "+c.replace+" "+file+"...");
    readBuffer(worker, file);
    // A negative length means the file could not be read; throwing keeps it from being overwritten
    // with an empty result.
    if (worker.len < 0) throw new IOException("Invalid file: " + file);
    
    // Replacement runs over the whole buffer at once, not line by line, and yields the full new
    // file text.
    String newStr = c.textPattern.replace(worker.buf, 0, worker.len, c.replace);
    
    // The backup is made before the original is opened for writing, which truncates it.
    if (backup) FileUtil.renameToBackup(file);

    // The new text is always written as UTF-8.
    PrintWriter out = 
      new PrintWriter(
        new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
    out.print(newStr);
    out.close();
  }
  
//////////////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////////////
  
  static UiLexicon lex() { return UiLexicon.bajaui(); }
  
//////////////////////////////////////////////////////////////////////////
// Commands
//////////////////////////////////////////////////////////////////////////  
  
  static class SelectAll extends Command
  {
    public SelectAll(BWidget owner) { super(owner, lex().getText("fileSearch.selectAll")); }
    public BImage getIcon() { return BImage.make("module://icons/x16/selectAll.png"); }
    public CommandArtifact doInvoke() 
    { 
      ((BList)getOwner()).getSelection().selectAll(); 
      return null;
    }
  }  
  
  static class DeselectAll extends Command
  {
    public DeselectAll(BWidget owner) { super(owner, lex().getText("fileSearch.deselectAll")); }
    public BImage getIcon() { return BImage.make("module://icons/x16/deselectAll.png"); }
    public CommandArtifact doInvoke() 
    { 
      ((BList)getOwner()).getSelection().deselectAll(); 
      return null;
    }
  }  
  
  static class FindTextToggle extends ToggleCommand
  {
    private final BFileSearch search;
    FindTextToggle(BFileSearch search, BWidget owner)
    { 
      super(owner, lex().getText("fileSearch.findText")); 
      this.search = search;
      // Calling setSelected here also writes lastFindText back, so the stored value is kept
      // unchanged.
      setSelected(lastFindText);
    }
    public void setSelected(boolean v)
    {
      super.setSelected(v);
      // The choice is kept in the static field so the next find dialog starts with it.
      lastFindText = v;
      // The guard covers the constructor call, which runs before findPane exists.
      if (search.findPane != null)
        search.findPane.setEnabled(search.findText.isSelected());
    }
  }  
  
  static class DirBrowse extends Command
  {
    private final BFileSearch search;
    DirBrowse(BFileSearch search, BWidget owner)
    {
      super(owner, lex().module, "fileSearch.dirBrowse");
      this.search = search;
    }
    public CommandArtifact doInvoke()
    {
      BDirectoryChooser dir = BDirectoryChooser.make(getOwner());
      // The current folder is read without saving it as a recent entry, and the chooser starts
      // there only if it exists as a directory.
      File file = search.saveDirectory(false);
      if (file != null)
        dir.setCurrentDirectory(((BIFile)BFileSystem.INSTANCE.localFileToOrd(file).get()).getNavOrd());
      BOrd ord = dir.show();
      if (ord == null) return null;
      BIFile targ = (BIFile)ord.resolve().get();
      // The chosen item is assumed to live in a local file store; its local path is put into the
      // folder field as plain text.
      file = ((BLocalFileStore)targ.getStore()).getLocalFile();
      search.dir.setText(file.toString());
      return null;
    }    
  }
 
//////////////////////////////////////////////////////////////////////////
//Class - Criteria
////////////////////////////////////////////////////////////////////////// 

  public static class Criteria
  {
    boolean isReplace;
    public File root;
    public boolean subFolders;
    public boolean isFindText;
    public FindPattern textPattern;
    public String replace;
    
    public PatternFilter[] filePatterns;
    
    /**
     * A file is included when its name, not its path, passes any one filter; an empty filter array
     * includes nothing.
     */
    public boolean include(File file)
    {
      for(int i=0; i<filePatterns.length; ++i)
      {
        if (filePatterns[i].accept(file.getName())) 
          return true;
      }
      return false;
    }
  }

//////////////////////////////////////////////////////////////////////////
// Class - Worker
////////////////////////////////////////////////////////////////////////// 
  
  static class Count
  {
    /**
     * Starts at 1 because a Count is created on the first hit for a file; toString supplies the
     * "(n)" shown in the replace list.
     */
    int count = 1;    
    public String toString() { return String.valueOf(count); }
  }
  
  static class Worker extends BProgressDialog.Worker
  {
    Worker(BNiagaraWbShell shell, Criteria criteria) { this.shell = shell; this.criteria = criteria; }
    
    public void doRun()
      throws Exception
    {
      // Phase one gathers candidate files; phase two, for text search only, searches them one by
      // one with the bar counting files.
      scan(this, criteria.root);
      if (criteria.isFindText)
      {
        getDialog().getProgressBar().setMax(files.size());
        // Checking isAlive lets cancel stop between files; scan checks it between directory
        // entries.
        for(int i=0; isAlive && i<files.size(); ++i)
        {
          File file = (File)files.get(i);
          updateProgress(i, i + " of " + files.size() + ": " + file.getName());
          search(this, file);
        }
      }
      // count is the total number of hits, or of matching files in file-name mode.
      shell.showStatus("Found " + count);
    }
    
    /**
     * Only clears the flag; the scan and search loops stop at their next check.
     */
    public void doCancel() { isAlive = false; }
    
    public void found(File file, int line, int col, String text)
    {
      count++;
      String key = file.toString();
      Count n = (Count)found.get(key);
      if (n != null)
        n.count++;
      else
        found.put(key, new Count());
        
      StringBuffer s = new StringBuffer();
      // A text hit prints as path:line:col:line:end: text, where end is col plus the pattern
      // length, so col 5 with a 3-char pattern gives end 8; a file-name hit prints path:1:1:1:1:
      // with no text.
      s.append(key).append(":").append(line).append(":").append(col);
      if (criteria.isFindText)
      {
        int end = col + criteria.textPattern.string.length();
        s.append(":").append(line).append(":").append(end).append(": ").append(text);
      }
      else
      {
        s.append(":1:1: ");  
      }
      
      shell.getConsole().appendLine(s.toString());
      shell.repaint();
    }
    
    BNiagaraWbShell shell;
    Criteria criteria;
    int totalFiles;
    /**
     * Files matched by name during the scan, in the order they were visited.
     */
    ArrayList files = new ArrayList();
    /**
     * Maps each file path string to its Count of hits; doReplace builds its list from it.
     */
    HashMap found = new HashMap();
    int lastScanUpdate = -1000;
    int count;
  
    /**
     * Shared read buffer, grown as needed by readBuffer; len holds how many chars are valid, or -1
     * after a read error.
     */
    char[] buf = new char[1024];
    int len;
    boolean isAlive = true;
    
  }  

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////
  
  boolean isReplace;
 
  BCheckBox findText;
  BFindPane findPane;
  
  BMruTextDropDown filePattern;
  BMruTextDropDown dir;
  BCheckBox subFolders;
  
  BButton ok;
  BButton cancel;
  
  /**
   * Set only by ok() with valid input; doIt reads it after the modal dialog closes.
   */
  Criteria criteria;
  
  static BImage findIcon = BImage.make("module://icons/x32/magnifyingGlass.png");
  static BFont bold = Theme.widget().getBoldText();
  /**
   * These three persist for the life of the VM, so each new dialog starts with the previous
   * choices.
   */
  static boolean lastFindText = true;
  static boolean lastSubFolders = true;
  static boolean lastMakeBackup = false;
  
  static String FILE_PATTERN_DEFAULT = "*.java *.xml *.txt *.html *.properties *.lexicon";
  /**
   * The default folder is the Baja home directory.
   */
  static String DIR_DEFAULT = Sys.getBajaHome().toString();
}

/*
 * Shows a file's text in an editable text pane, writes it back in the same character encoding and
 * zip wrapping it was read with, and offers commands that save and then run a build or slot in the
 * console. doLoadValue reads through toReader, which records the encoding and zipped flags;
 * doSaveValue passes them to toWriter, so a load must come before any save. A static map keyed by
 * the active ord keeps each file's caret position and viewport across editor instances.
 * caretMoved, deactivated and doLayout update and use that map. Focus gain and the end of a slot
 * run call checkFileTimestamp, which offers a reload when the file changed on disk.
 */
package com.tridium.workbench.file;

import com.tridium.ui.CaretTracker;
import com.tridium.workbench.console.BConsole;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.gx.RectGeom;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Position;
import javax.baja.ui.text.TextController;
import javax.baja.ui.text.TextParser;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbView;
import javax.baja.xml.XInputStreamReader;

public class BTextFileEditor extends BWbView implements CaretTracker
{

  protected void doLoadValue(BObject object, Context context)
    throws Exception
  {
    getUndoManager().setMaxArtifacts(10000);
    file = (BIFile) object;
    // This is the baseline for checkFileTimestamp; until the first load it stays null and the
    // check does nothing.
    lastModified = file.getLastModified();

    // Reset on every load, so the build and slot commands are enabled only when the file's store
    // is a BLocalFileStore.
    localFile = null;
    if ((Object) file.getStore() instanceof BLocalFileStore)
    {
      BLocalFileStore store = (BLocalFileStore) (Object) file.getStore();
      localFile = store.getLocalFile();
    }
    saveAndCompile.setEnabled(localFile != null);
    saveAndSlot.setEnabled(localFile != null);

    // The parser is picked by file extension; a null result leaves the pane's current parser in
    // place.
    TextParser parser = getParser(file.getExtension());
    if (parser != null) text.setParser(parser);

    boolean writable = !file.isReadonly();
    text.setEditable(writable);
    rwStatus.setText(writable ? "RW" : "RO");
    text.updateEnableStates();
    setTransferWidget(text);
    // command ids: 6 find, 7 find prev, 8 find next, 9 replace, 10 goto
    setCommandEnabled(6, true);
    setCommandEnabled(7, true);
    setCommandEnabled(8, true);
    // Replace is the only one of these commands that depends on write access.
    setCommandEnabled(9, writable);
    setCommandEnabled(10, true);

    // do the actual load
    Reader r = toReader(new BufferedInputStream(file.getInputStream()));
    // toReader has already set encoding and zipped by this point; doSaveValue relies on those
    // values.
    text.getModel().read(r);
    r.close();

    // the active ord is the key for the saved file state
    BOrd ord = getWbShell().getActiveOrd();
    // The first open of an ord creates a state at (0,0), so the caret starts at the top; reopening
    // the same ord restores the caret position it had last.
    state = (FileState)fileStates.get(ord);
    if (state == null)
    {
      state = new FileState(ord);
      fileStates.put(ord, state);
    }
    text.moveCaretPosition(state.lastPosition);
  }

  /**
   * Write the editor text back to the file.
   */
  protected BObject doSaveValue(BObject object, Context context)
    throws Exception
  {
    // The object passed in is used for writing, not the file field; the field is only replaced on
    // load.
    BIFile file = (BIFile) object;
    // Uses encoding and zipped from the last load; a save with no earlier load has no encoding to
    // write with.
    Writer w = toWriter(file.getOutputStream());
    text.getModel().write(w);
    w.flush();
    // Closing the writer also closes the wrapped stream, which ends the zip entry when the output
    // is zipped.
    w.close();
    // Taking the new timestamp stops this editor's own save from triggering the reload prompt on
    // its next focus.
    lastModified = file.getLastModified();
    return object;
  }

  /**
   * Default options id is textEditor
   */
  public String getDefaultOptionsId()
  {
    return "textEditor";
  }

  /**
   * Return menu for the view.
   */
  public BMenu[] getViewMenus()
  {
    // The menu is titled with this type's display name and holds only the save-and-compile and
    // save-and-slot commands.
    BMenu bajaMenu = new BMenu(TYPE.getDisplayName(null));
    bajaMenu.add(null, saveAndCompile);
    bajaMenu.add(null, saveAndSlot);
    return new BMenu[]{bajaMenu};
  }

  /**
   * Get toolbar.
   */
  public BToolBar getViewToolBar()
  {
    BToolBar bar = new BToolBar();
    // The toolbar casts the shell, so it needs a BNiagaraWbShell to supply the shared find,
    // replace and console commands.
    BNiagaraWbShell wbShell = (BNiagaraWbShell)getWbShell();
    bar.add("find", wbShell.commands.find);
    bar.add("replace", wbShell.commands.replace);
    bar.add("sep0", new BSeparator());
    bar.add("findFiles", wbShell.commands.findFiles);
    bar.add("replaceInFiles", wbShell.commands.replaceInFiles);
    bar.add("sep1", new BSeparator());
    bar.add("saveAndCompile", saveAndCompile);
    bar.add("sep2", new BSeparator());
    bar.add("consolePrev", wbShell.commands.consolePrev);
    bar.add("consoleNext", wbShell.commands.consoleNext);
    return bar;
  }

  /**
   * Get the status bar supplement.
   */
  public BWidget getViewStatusBarSupplement()
  {
    return status;
  }

  /**
   * Prime is called when the view is first launched after the content
   * has been loaded.  I use this to focus on the editor.
   */
  public void prime()
  {
    text.requestFocus();
  }

  /**
   * Command handler.
   */
  public CommandArtifact invokeCommand(int id)
    throws Exception
  {
    // Ids 6 to 10 go to the text editor; doLoadValue enables the same ids. All other ids go to the
    // superclass.
    switch (id)
    {
      case 6:  return text.doFind();
      case 7:  return text.doFindPrev();
      case 8:  return text.doFindNext();
      case 9:  return text.doReplace();
      case 10: return text.doGoto();
      default: return super.invokeCommand(id);
    }
  }

  /**
   * Recursively find the named build file by working up the tree.
   */
  public static File findBuildFile(File file, String name)
  {
    // Checks the file itself, then each ancestor in turn; for /m/src/x/A.java and "build.xml" it
    // tests /m/src/x/build.xml, then /m/src/build.xml, then /m/build.xml. It returns null once it
    // passes the root.
    if (file == null) return null;

    if (file.isDirectory())
    {
      File c = new File(file, name);
      if (c.exists()) return c;
    }
    else if (file.getName().equals(name))
    {
      return file;
    }

    if (file.getParent() == null) return null;
    return findBuildFile(new File(file.getParent()), name);
  }

  /**
   * Recursively find a named parent by working up the tree.
   */
  public static File findParentDirectory(File file, String name)
  {
    if (file == null) return null;

    // Only a directory matches, including the starting file; for /m/srcTest/x/T.java and "srcTest"
    // the result is /m/srcTest.
    if (file.isDirectory() && file.getName().equals(name)) return file;

    if (file.getParent() == null) return null;
    return findParentDirectory(new File(file.getParent()), name);
  }

//////////////////////////////////////////////////////////////////////////
// Save and Compile
//////////////////////////////////////////////////////////////////////////

  static class SaveAndCompileCommand extends Command
  {
    public SaveAndCompileCommand(BTextFileEditor editor, BWidget owner)
    {
      super(owner,
            UiLexicon.bajaui().module,
            "programEditor.saveAndCompile");
      this.editor = editor;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      BNiagaraWbShell shell = (BNiagaraWbShell)getOwner().getShell();

      // save current source
      shell.getSaveCommand().invoke();

      // recursively seek out the build.xml
      File build = findBuildFile(editor.localFile, "build.xml");
      // A null localFile also ends here, because findBuildFile returns null for null input.
      if (build == null)
      {
        BDialog.error(getOwner(), "No build file found");
        return null;
      }

      String t = "";
      // For example, with /m/build.xml and the file under /m/srcTest, the console runs: build "/m"
      // -t.
      if (findParentDirectory(editor.localFile, "srcTest") != null) t = " -t";

      // execute the build
      BConsole console = shell.openConsole();
      // The directory is quoted so paths with spaces stay a single argument.
      console.exec("build \"" + build.getParent() + "\"" + t);
      return null;
    }

    private final BTextFileEditor editor;
  }

//////////////////////////////////////////////////////////////////////////
// Save and Slot
//////////////////////////////////////////////////////////////////////////

  static class SaveAndSlotCommand extends Command
    implements BConsole.ExecCallback
  {
    public SaveAndSlotCommand(BTextFileEditor editor, BWidget owner)
    {
      super(owner,
            UiLexicon.bajaui().module,
            "programEditor.saveAndSlot");
      this.editor = editor;
    }

    /**
     * Slotting can rewrite the source on disk, so the timestamp check runs once the console
     * finishes.
     */
    public void consoleExecDone(BConsole console, int id)
    {
      editor.checkFileTimestamp();
    }

    public CommandArtifact doInvoke() throws Exception
    {
      BNiagaraWbShell shell = (BNiagaraWbShell)getOwner().getShell();

      // save current source
      shell.getSaveCommand().invoke();

      // recursively seek out the build.xml
      File build = findBuildFile(editor.localFile, "build.xml");
      if (build == null)
      {
        BDialog.error(getOwner(), "No build.xml file found");
        return null;
      }

      // slot srcTest if the file is under it, else src
      String dir = "src";
      // For example, /m/build.xml and a file under /m/src/x give: slot "/m/src".
      if (findParentDirectory(editor.localFile, "srcTest") != null) dir = "srcTest";

      // execute the slot
      BConsole console = shell.openConsole();
      // Unlike the compile command, this passes itself as the callback so consoleExecDone runs
      // when the command ends.
      console.exec("slot \"" + build.getParent() + File.separator + dir + "\"", this);
      return null;
    }

    private final BTextFileEditor editor;
  }

//////////////////////////////////////////////////////////////////////////
// Encoding
//////////////////////////////////////////////////////////////////////////

  Reader toReader(InputStream in) throws Exception
  {
    // XInputStreamReader detects the encoding and zip wrapping; both fields are overwritten on
    // every load and reused by toWriter.
    XInputStreamReader reader = new XInputStreamReader(in);
    encoding = reader.getEncoding();
    zipped   = reader.isZipped();

    String text = encoding;
    // The status shows for example "Zip/UTF-8" for zipped input, and the field is sized to fit
    // exactly that text.
    if (zipped) text = "Zip/" + text;
    encodingStatus.setText(text);
    encodingStatus.setVisibleColumns(text.length());

    return reader;
  }

  Writer toWriter(OutputStream out) throws Exception
  {
    if (zipped)
    {
      // Zipped output always gets a single entry named file.xml, whatever entry name the input
      // had.
      ZipOutputStream zout = new ZipOutputStream(out);
      zout.putNextEntry(new ZipEntry("file.xml"));
      out = zout;
    }

    // Java's UTF-16LE and UTF-16BE encoders write no byte order mark, so it is written by hand
    // before any text; other encodings get none.
    if (encoding.equals("UTF-16LE")) {out.write(0xff); out.write(0xfe);}
    if (encoding.equals("UTF-16BE")) {out.write(0xfe); out.write(0xff);}

    return new OutputStreamWriter(out, encoding);
  }

//////////////////////////////////////////////////////////////////////////
// CaretTracker
//////////////////////////////////////////////////////////////////////////

  public String getSelectedText()
  {
    return text.getModel().getSelectedText();
  }

  public void highlight(int startLine, int startCol, int endLine, int endCol)
  {
    // Arguments are 1-based; highlight(3,5,3,9) selects line index 2, columns 4 to 8. Positions
    // past the end of the text are clamped to the end.
    Position end = text.getModel().getEndPosition();

    Position startPos = new Position(startLine-1, startCol-1);
    Position endPos   = new Position(endLine-1, endCol-1);
    if (startPos.compareTo(end) > 0) startPos = end;
    if (endPos.compareTo(end) > 0) endPos = end;

    // Clearing the saved viewport stops doLayout from scrolling away from the selection.
    state.viewport = null;
    text.getSelection().select(startPos, endPos);
    text.moveCaretPosition(endPos);
    text.requestFocus();
  }

  public void caretMoved(Position pos)
  {
    // Needs state, so it assumes doLoadValue has run. The status is 1-based and left-padded; line
    // index 41 shows as "42" padded to six characters.
    state.lastPosition = pos;
    String ln = String.valueOf(pos.line+1);
    String cn = String.valueOf(pos.column+1);
    lineStatus.setText(lexLine + TextUtil.padLeft(ln, linePad));
    columnStatus.setText(lexCol + TextUtil.padLeft(cn, colPad));
  }

//////////////////////////////////////////////////////////////////////////
// Settings
//////////////////////////////////////////////////////////////////////////

  /**
   * On do layout, if we have a saved viewport for this file,
   * then scroll to it and clear the viewport.
   */
  public void doLayout(BWidget[] children)
  {
    super.doLayout(children);
    // state is null before the first load, and the viewport is applied once and then cleared.
    if (state != null && state.viewport != null)
    {
      pane.scrollToVisible(state.viewport);
      state.viewport = null;
    }
  }

  /**
   * On deactivation, save the viewport.
   */
  public void deactivated()
  {
    super.deactivated();
    // The viewport is saved here so doLayout can restore the scroll position when the file is
    // shown again.
    if (state != null)
      state.viewport = pane.getViewport();
  }

  /**
   * Each time the editor gets focus, we check
   * to make sure the timestamp is still the
   * same as when we loaded the file.  If it
   * isn't prompt the user to refresh.
   */
  public void checkFileTimestamp()
  {
    // No check is made before a load has set the baseline.
    if (lastModified == null) return;
    if (lastModified.equals(file.getLastModified())) return;
    // The new timestamp is stored before asking, so later focus events do not ask again about the
    // same change.
    lastModified = file.getLastModified();

    // ask for the reload on its own thread
    new Thread()
    {
      public void run()
      {
        confirmReload();
      }
    }.start();
  }

  public void confirmReload()
  {
    // The reload is done only when the answer is Yes; any other answer leaves the edited
    // text in place.
    if (BDialog.confirm(this, lex.getText("fileEditor.fileHasChangedReload")) == BDialog.YES)
    {
      // A refresh reloads the view, which runs doLoadValue again and takes a new timestamp.
      getWbShell().getRefreshCommand().invoke();
    }
  }

//////////////////////////////////////////////////////////////////////////
// Parser
//////////////////////////////////////////////////////////////////////////

  public static TextParser getParser(String ext)
  {
    if (ext == null) return null;

    // The properties path is built once, under the baja home's lib directory.
    if (parserPropsFile == null)
    {
      parserPropsFile = new File(Sys.getBajaHome() + File.separator + "lib" + File.separator + "colorCoding.properties");
    }

    // The table is reloaded only when the file's modification time passes the last one loaded. The
    // starting value is 0, so a missing file, which reports 0, is never loaded and every lookup
    // returns null.
    if (parserPropsFile.lastModified() > parserPropsLastModified)
    {
      log.message("Load \"" + parserPropsFile + "\"");
      // The time is stored before loading, so a failed load is not retried until the file changes
      // again.
      parserPropsLastModified = parserPropsFile.lastModified();
      try
      {
        // Clearing first drops entries removed from the file; a failed load can leave the table
        // empty or partly filled.
        parserProps.clear();
        InputStream is = new FileInputStream(parserPropsFile);
        parserProps.load(is);
        is.close();
      }
      catch(Exception e)
      {
        log.message("Load failed \"" + parserPropsFile + "\"", e);
      }
    }

    String val = parserProps.getProperty(ext);
    if (val == null) return null;

    try
    {
      // The value is split on ':' into module and class name; a value with no ':' throws, is
      // logged, and gives null. Each call creates a new parser instance.
      StringTokenizer st = new StringTokenizer(val, ":");
      String module = st.nextToken();
      String klass  = st.nextToken();
      return (TextParser)Sys.loadModule(module).loadClass(klass).newInstance();
    }
    catch(Exception e)
    {
      log.message("Parser not found \"" + val + "\"", e);
      return null;
    }
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  static final Log log = Log.getLog("textEditor");
  static final Lexicon lex = Lexicon.make("workbench");
  static final String lexLine = lex.getText("fileEditor.line");
  static final String lexCol  = lex.getText("fileEditor.col");
  /**
   * Pad widths for the line and column numbers; the status fields are sized to their label plus
   * these widths.
   */
  static final int linePad = 6;
  static final int colPad = 4;
  private static Properties parserProps = new Properties();
  private static File parserPropsFile;
  private static long parserPropsLastModified;

  /**
   * Shared by all editors, mapping BOrd to FileState; entries are added in doLoadValue and not
   * removed anywhere in this class.
   */
  private static HashMap fileStates = new HashMap();

  public BTextEditorPane pane = new BTextEditorPane("", 80, 40, true);
  public BTextEditor text = pane.getEditor();
  public FileState state;

  public BTextField encodingStatus = new BTextField("", 0, false);
  public BTextField rwStatus = new BTextField("", 2, false);
  public BTextField lineStatus = new BTextField(lexLine, lexLine.length() + 6, false);
  public BTextField columnStatus = new BTextField(lexCol, lexCol.length() + 4, false);
  public Command saveAndCompile;
  public Command saveAndSlot;
  /**
   * Four columns, one for each status field added in the constructor.
   */
  BGridPane status = new BGridPane(4);

  BIFile file;
  File localFile;
  BAbsTime lastModified;
  boolean zipped;
  String encoding;

//////////////////////////////////////////////////////////////////////////
// FileState and Controller
//////////////////////////////////////////////////////////////////////////

  public static class FileState
  {
    public FileState(BOrd ord) { this.ord = ord; }
    /**
     * Shows the ord and the last caret position.
     */
    public String toString() { return ord.toString() + " " + lastPosition; }
    public BOrd ord;
    public Position lastPosition = new Position(0, 0);
    public RectGeom viewport;
  }

  static class Controller extends TextController
  {
    Controller(BTextFileEditor editor) { this.editor  = editor; }
    /**
     * Installed by the constructor, so every time the text gains focus the file's timestamp is
     * checked.
     */
    public void focusGained(BFocusEvent event)
    {
      super.focusGained(event);
      editor.checkFileTimestamp();
    }
    private final BTextFileEditor editor;
  }

//////////////////////////////////////////////////////////////////////////
// Baja Reflection
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextFileEditor.class);

  public BTextFileEditor()
  {
    text.setController(new Controller(this));
    setContent(pane);
    // Edits in the text editor fire textModified, which marks this view as modified.
    linkTo("lk0",  pane.getEditor(), BTextEditor.textModified, setModified);
    status.add("encoding", encodingStatus);
    status.add("rw", rwStatus);
    status.add("line", lineStatus);
    status.add("col", columnStatus);
    // The commands are created last, with this view as the owner whose shell they use.
    this.saveAndCompile = new SaveAndCompileCommand(this, this);
    this.saveAndSlot = new SaveAndSlotCommand(this, this);
  }

}

package javax.baja.ui.file;

import java.io.File;

import javax.baja.file.IFileFilter;
import javax.baja.naming.BOrd;
import javax.baja.space.BSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

/**
 * A modal dialog in which the user picks files to open or a file
 * to save.  The environment makes the implementation:
 * UiEnv.makeOpenFileChooser / makeSaveFileChooser.
 */
public abstract class BFileChooser
  extends BDialog
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileChooser.class);

  /**
   * A chooser of files to open, made by the environment.
   */
  public static BFileChooser makeOpen(BWidget owner)
  {
    return com.tridium.ui.UiEnv.get().makeOpenFileChooser(owner);
  }

  /**
   * A chooser of a file to save to, made by the environment.
   */
  public static BFileChooser makeSave(BWidget owner)
  {
    // UiEnv decides which implementation comes back, as for makeOpen.
    return com.tridium.ui.UiEnv.get().makeSaveFileChooser(owner);
  }

  /**
   * Show a chooser of a file to open; return its ord, or null if none.
   */
  public static BOrd showOpen(BWidget owner)
  {
    return makeOpen(owner).show();
  }

  /**
   * The same as makeOpen: an unqualified chooser is an open chooser.
   */
  public static BFileChooser make(BWidget owner)
  {
    return makeOpen(owner);
  }

  public BFileChooser(BWidget owner, String title)
  {
    super(owner, title, true);
  }

  /**
   * Open the dialog and return the chosen file, or null if none.
   */
  public BOrd show()
  {
    // Single selection only: the first ord is returned, and a null or empty result means no file
    // was chosen.
    BOrd[] ords = show(false);
    if (ords == null || ords.length == 0) return null;
    return ords[0];
  }

  /**
   * Open the dialog and return the chosen files; empty if none.
   */
  public abstract BOrd[] show(boolean allowMultiSelection);

  public abstract BOrd getCurrentDirectory();

  public abstract void setCurrentDirectory(BOrd ord);

  public abstract void setCurrentDirectory(File directory);

  public abstract void setDefaultFileName(String name);

  public abstract void setCreateFileOnSave(boolean create);

  public abstract void setConfirmOverwrite(boolean overwrite);

  public abstract void addFilter(IFileFilter filter);

  public abstract void addFilters(IFileFilter[] filters);

  public abstract IFileFilter getCurrentFilter();

  public abstract void setCurrentFilter(IFileFilter filter);

  public abstract BSpace[] getSpaces();

  public abstract void setSpaces(BSpace[] spaces);

  public abstract BSpace getCurrentSpace();

  public abstract void setCurrentSpace(BSpace space);
}

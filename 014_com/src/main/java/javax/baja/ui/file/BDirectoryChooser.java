package javax.baja.ui.file;

import java.io.File;

import javax.baja.naming.BOrd;
import javax.baja.space.BSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

/**
 * A modal dialog in which the user picks a directory.  The
 * environment makes the implementation: UiEnv.makeDirectoryChooser.
 */
public abstract class BDirectoryChooser
  extends BDialog
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDirectoryChooser.class);

  /**
   * A directory chooser made by the environment.
   */
  public static BDirectoryChooser make(BWidget owner)
  {
    // UiEnv decides which implementation comes back; this class only defines what it must do.
    return com.tridium.ui.UiEnv.get().makeDirectoryChooser(owner);
  }

  public BDirectoryChooser(BWidget owner, String title)
  {
    // true makes the dialog modal, as for every directory chooser.
    super(owner, title, true);
  }

  /**
   * Open the dialog and return the chosen directory, or null.
   */
  public abstract BOrd show();

  /**
   * Open a directory chooser of the environment over owner and return
   * the chosen directory, or null.
   */
  public static BOrd show(BWidget owner)
  {
    // Each call asks the environment for a chooser and shows it.
    return make(owner).show();
  }

  public abstract BOrd getCurrentDirectory();

  public abstract void setCurrentDirectory(BOrd ord);

  public abstract void setCurrentDirectory(File directory);

  public abstract BSpace[] getSpaces();

  public abstract void setSpaces(BSpace[] spaces);

  public abstract BSpace getCurrentSpace();

  public abstract void setCurrentSpace(BSpace space);
}

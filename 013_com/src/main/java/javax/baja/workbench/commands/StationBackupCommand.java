package javax.baja.workbench.commands;

import java.lang.reflect.InvocationTargetException;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

/**
 * Backs up the station reached from the given base object: the backup part's backup manager
 * asks where to save the backup and has the station's backup service make it (the backup part
 * builds on the shell, so it is reached through its module).
 */
public class StationBackupCommand extends Command
{
  public StationBackupCommand(BWidget owner, BObject base)
  {
    super(owner, UiLexicon.bajaui, "commands.stationBackup");
    this.base = base;
  }

  public CommandArtifact doInvoke() throws Exception
  {
    try
    {
      // The backup manager is loaded by name from the backup module at run time. Its static method
      // is then invoked with a null target.
      Sys.loadClass("backup", "com.tridium.backup.ui.BBackupManager")
        .getMethod("stationBackupCommand", BWidget.class, BObject.class).invoke(null, getOwner(), base);
    }
    catch (InvocationTargetException e)
    {
      // The reflective wrapper is removed, so callers see the backup manager's own exception; a
      // cause that is not an Exception stays wrapped.
      if (e.getCause() instanceof Exception) throw (Exception)e.getCause();
      throw e;
    }
    return null;
  }

  BObject base;
}

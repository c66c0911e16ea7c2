package com.tridium.eas.test;

import com.tridium.eas.BDatabaseConfiguration;
import com.tridium.sys.TestShots;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

import javax.baja.naming.BOrd;

/**
 * The database configuration of the service in the desktop shell (behind the shell's licence
 * check): its view shows the service's settings (database type, host, port, user); with an empty
 * host the configuration refuses to open the database, and the service tells why.
 */
public class ShellJobs
{
  public static String databaseConfiguration()
    throws Exception
  {
    EasStation.mount();
    // The configuration is taken from the service directly; the frame only shows it.
    BDatabaseConfiguration config = EasStation.eas.getDatabaseConfiguration();
    WbMain.boot();
    BNiagaraWbFrame frame = WbMain.openFrame(null, BOrd.make("local:|station:|slot:/Services/EasService/databaseConfiguration"),
      WbMain.defaultProfileType);
    StringBuffer s = new StringBuffer();
    try
    {
      // Waits up to 500 × 20 ms = 10 seconds for the view; if none appears, the next line fails.
      for (int i = 0; i < 500 && frame.getActiveView() == null; ++i) Thread.sleep(20);
      s.append("view=").append(frame.getActiveView().getType());
      s.append(" type=").append(config.getDatabaseType()).append(" host=").append(config.getHostAddress());
      s.append(" user=").append(config.getDatabaseUser()).append(" connected=").append(config.getDatabaseConnected());
      TestShots.shot("eas.screens", "shell-database-configuration");

      // the host emptied in its editor (which saves the scheme with an empty body)
      config.setHostAddress(BOrd.make("ip:"));
      // The open is invoked directly on the configuration, not through the view.
      config.invoke(BDatabaseConfiguration.openDatabase, null);
      s.append(" | empty host: connected=").append(config.getDatabaseConnected());
      s.append(" fault=").append(EasStation.eas.getFaultCause());
      frame.hyperlink(BOrd.make("local:|station:|slot:/Services/EasService"));
      // Gives the linked view a second to draw before the screenshot.
      Thread.sleep(1000);
      TestShots.shot("eas.screens", "shell-eas-service");
    }
    finally
    {
      // The frame is closed even when a step above throws.
      frame.close();
    }
    return s.toString();
  }
}

/*
 * Platform service that, once the station is up, sets flag value 6 on its own slot in the parent,
 * logs and audits the removal, and then deletes the dialup binaries and daemon folder listed in
 * DIALUP_FILES under the Baja home. started calls stationStarted itself when the station is
 * already running. A failure in the flagging, logging or auditing step stops the method before any
 * file is touched. After that, each file deletion fails on its own without stopping the others.
 */
package com.tridium.platdialup;

import com.tridium.platform.BPlatformService;

import java.io.File;
import java.io.IOException;

import javax.baja.file.FileUtil;
import javax.baja.log.Log;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BDialupPlatformService
    extends BPlatformService
{

////////////////////////////////////////////////////////////////
// Property "configuration"
////////////////////////////////////////////////////////////////
    public static final Property configuration = newProperty(2,new BDialupConfiguration(),null);
    public BDialupConfiguration getConfiguration() { return (BDialupConfiguration)get(configuration); }
    public void setConfiguration(BDialupConfiguration v) { set(configuration,v,null); }


////////////////////////////////////////////////////////////////
// Property "blockListen"
////////////////////////////////////////////////////////////////
    public static final Property blockListen = newProperty(2,false,null);
    public boolean getBlockListen() { return getBoolean(blockListen); }
    public void setBlockListen(boolean v) { setBoolean(blockListen,v,null); }


////////////////////////////////////////////////////////////////
// Property "blockConnect"
////////////////////////////////////////////////////////////////
    public static final Property blockConnect = newProperty(2,false,null);
    public boolean getBlockConnect() { return getBoolean(blockConnect); }
    public void setBlockConnect(boolean v) { setBoolean(blockConnect,v,null); }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public final static Type TYPE = Sys.loadType(BDialupPlatformService.class);
        @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  /**
   * Runs the station-started handling right away if the station is already up.
   */
    @Override
  public void started()
    throws Exception
    {
      // The superclass start runs before any cleanup is attempted.
      super.started();
      // Calling stationStarted directly here means the cleanup also runs when this service starts
      // after station startup.
      if (Sys.isStationStarted())
        stationStarted();
    }

  /**
   * Flags this service in its parent, audits the removal and deletes
   * the leftover dialup files.
   */
    @Override
  public void stationStarted()
    throws Exception
    {
      // The flag update, the log line and the audit share one try block. If any of them throws,
      // the failure is logged and the method returns without deleting any file.
      try
      {
        ((BComponent)getParent()).setFlags(getPropertyInParent(), 6);
        Log.getLog("sys").message("removed dialup platform service");
        // The event names the parent's path as the target and this service's slot name, with
        // "<system>" as the user.
        AuditEvent e = new AuditEvent("Removed", getParentComponent().toPathString(), getName(), "", "", "<system>");
        Auditor a = Sys.getAuditor();
        // When no auditor is configured, the event is dropped.
        if (a != null) a.audit(e);
      }
      catch (Exception ex)
      {
        Log.getLog("sys").message("Unable to remove dialup platform service", ex);
        return;
      }
      // Each of the 13 entries gets its own try block: 6 under bin, 6 under bin/stage and the
      // daemon/dialup/ folder. An IOException on one path is logged and the loop moves on to the
      // next.
      for(int i=0; i<DIALUP_FILES.length; i++)
        try
        {
          // Paths resolve against the Baja home; for example, "bin/dialupd" becomes
          // <home>/bin/dialupd. Entries that do not exist are skipped without a log line, so a
          // later run only acts on what is still present.
          File f = new File(Sys.getBajaHome(), DIALUP_FILES[i]);
          if (f.exists())
          {
            FileUtil.delete(f);
            Log.getLog("sys.file").message("Removed dialup file " + DIALUP_FILES[i]);
          }
        }
        catch (IOException ex)
        {
          Log.getLog("sys.file").error("Unable to remove dialup file " + DIALUP_FILES[i], ex);
        }
      AuditEvent e = new AuditEvent("Removed", getParentComponent().toPathString(), getName(), "", "", "<system>");
    }

    @Override
  public Type[] getServiceTypes()
    {
      // Registers under this class's own TYPE and nothing else.
      return new Type[] { TYPE };
    }

    @Override
  public boolean isValidPlatform()
    {
      // Returns false unconditionally.
      return false;
    }

////////////////////////////////////////////////////////////////
// DialUp specific
////////////////////////////////////////////////////////////////

    public static String[] DIALUP_FILES =
    {
      "bin/dialup.dll",
      "bin/dialupd.exe",
      "bin/platdialup.dll",
      "bin/dialupd",
      "bin/libdialup.so",
      "bin/libplatdialup.so",
      "bin/stage/dialup.dll",
      "bin/stage/dialupd.exe",
      "bin/stage/platdialup.dll",
      "bin/stage/dialupd",
      "bin/stage/libdialup.so",
      "bin/stage/libplatdialup.so",
      "daemon/dialup/",
    };

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    public BDialupPlatformService()
    {
      // The description is read once, at construction, from the platDialup lexicon key
      // title.platformServiceDescription.
      setPlatformServiceDescription(Lexicon.make("platDialup").getText("title.platformServiceDescription"));
    }
}

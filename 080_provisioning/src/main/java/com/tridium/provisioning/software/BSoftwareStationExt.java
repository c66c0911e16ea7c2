/*
 * Keeps a per-station snapshot of the remote platform's module data as a zipped bog file, and lets
 * callers refresh it or read it back. doTakeSnapshot builds a platform view over the station's
 * daemon session and forces its session and module list to load. It then encodes that view,
 * transients included, to a path derived from the station name, and stamps lastUpdate.
 * doGetPlatformSnapshot decodes the same file, so writer and reader both depend on getBogFilePath
 * giving one path per station. started removes a slot named platformSnapshot when present and
 * clears lastUpdate.
 */
package com.tridium.provisioning.software;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.provisioning.BProvisioningStationExt;

import java.io.OutputStream;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.io.BogDecoder;
import javax.baja.io.BogEncoder;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BSoftwareStationExt
  extends BProvisioningStationExt
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

   public static final Property lastUpdate = newProperty(1, BAbsTime.NULL, null); 

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

   public static final Action getPlatformSnapshot = newAction(4, null);

   /**
    * Action that will take a current snapshot.
    */
   public static final Action takeSnapshot = newAction(20, null);

   /**
    * Does the same work as takeSnapshot through doTakeSnapshotSync; only the flags value passed to
    * newAction differs.
    */
   public static final Action takeSnapshotSync = newAction(4, null);
   
////////////////////////////////////////////////////////////////
// Property accessors
////////////////////////////////////////////////////////////////
   
   public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }
   public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }
   
////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////
   
   /**
    * Return the information about the modules installed at the last
    * snapshot or null if no snapshot has been taken.
    */
   public BDaemonPlatform getPlatformSnapshot() { return (BDaemonPlatform)invoke(getPlatformSnapshot, null, null); }
   
   /**
    * Take a new snapshot now.
    */
   public void takeSnapshot() { invoke(takeSnapshot, null, null); }
   
   /**
    * Take a snapshot synchronously.
    */
   public void takeSnapshotSync() { invoke(takeSnapshotSync, null, null); }
   
////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

   public Type getType() { return TYPE; }
   
   public String getDisplayNameInParent(Context cx)
   {
     // The name is looked up under the key SoftwareStationExt in this type's module lexicon, for
     // the caller's context.
     return Lexicon.make(TYPE.getModule(), cx).getText("SoftwareStationExt");
   }   

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
   
   public void doTakeSnapshotSync(Context cx) throws Exception
   {
     // Delegates straight to doTakeSnapshot, so its early returns and any exception it throws
     // reach the caller of this action unchanged.
     doTakeSnapshot(cx);
   }

   public void doTakeSnapshot(Context cx) throws Exception
   {
     // Returns with nothing written when unoperational or when there is no daemon session, so
     // lastUpdate keeps its previous value.
     if (isUnoperational()) return;
     
     BDaemonSession session = getDaemonSession();
     if (session == null) return;
     
     BRemoteDaemonPlatform p = BRemoteDaemonPlatform.make(session, null, false);
     p.checkSession(); // force a session

     // The module list is initialised before encoding so the encoder writes the loaded module data
     // as part of the platform component.
     p.getModuleList().init(); // force module list to init
    
     // Writes to the same path that doGetPlatformSnapshot later reads from.
     OutputStream out = BFileSystem.INSTANCE.makeFile(getBogFilePath()).getOutputStream();
     BogEncoder encoder = new BogEncoder(out);
     // Transient slots are included and the output is zipped; the reader decodes it with a plain
     // BogDecoder over the file.
     encoder.setEncodeTransients(true);
     encoder.setZipped(true);
     encoder.encodeDocument(p);
     encoder.close();
     out.close();
     // Reached only if every step above succeeds; if encoding throws, lastUpdate is not changed.
     setLastUpdate(BAbsTime.now());
   }
   
   /**
    * Returns null when no file exists at the snapshot path, as before the first snapshot;
    * otherwise decodes the whole document and casts it to BDaemonPlatform.
    */
   public BDaemonPlatform doGetPlatformSnapshot()
     throws Exception
   {
     BIFile file = BFileSystem.INSTANCE.findFile(getBogFilePath());
     return file == null ? null : (BDaemonPlatform)new BogDecoder(file).decodeDocument();
   }
   
   protected FilePath getBogFilePath()
   {
     // Each station gets its own file; for a station named Site1 the path becomes
     // ^provisioning/stationData/Site1/software/snapshot.bog.
     return new FilePath("^provisioning/stationData").merge(getNiagaraStation().getStationName()).merge("software/snapshot.bog");
   }   
   
   public void started()
   {
     // If a slot named platformSnapshot exists it is removed and lastUpdate is reset to NULL; when
     // it is absent, nothing changes.
     Property oldSnapshot = getProperty("platformSnapshot");
     if (oldSnapshot != null)
     {
       remove(oldSnapshot, null);
       setLastUpdate(BAbsTime.NULL);
     }      
   }

   
////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////
   
   public BIcon getIcon() { return icon; } 
   private static final BIcon icon = BIcon.make("module://provisioning/icons/software.png");
   
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
   
   public static final Type TYPE = Sys.loadType(BSoftwareStationExt.class);


}

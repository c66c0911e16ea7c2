package javax.baja.dataRecovery;

import java.util.Iterator;

import javax.baja.naming.BOrd;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDataRecoverySource is the interface used by the
 * DataRecoveryService to restore the recovery data.
 */
public interface BIDataRecoverySource
  extends BInterface
{
  /**
   * Type handle for components that can restore their own recovery records.
   */
  public final Type TYPE = Sys.loadType(BIDataRecoverySource.class);

////////////////////////////////////////////////////////////////
// Defs
////////////////////////////////////////////////////////////////

  /**
   * Get the ord of the object in session.
   */
  BOrd getOrdInSession()
    throws Exception;

  /** 
   * Restores a record of the service. Returns whether
   * or not the component should be re-added to the datarecoveryservice.
   */
  boolean dataRecoveryRestore(IDataRecoveryRecord record)
    throws Exception;
  
  /**
   * Called by DataRecoveryService after all records
   * have been restored.
   */
  void dataRecoveryRestoreComplete();
  
  /**
   * Write out information about your data recovery information via the spy page,
   * given an iterator of recovery data.
   */
  void dataRecoverySpy(SpyWriter out, Iterator a)
    throws Exception;
}

package javax.baja.dataRecovery;

import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDataRecoverySourceService is the interface used by the
 * DataRecoveryService to restore the recovery data.
 */
public interface BIDataRecoverySourceService
  extends BIService
{
  /**
   * Type handle for services that get a chance to prepare before recovery begins.
   */
  public final Type TYPE = Sys.loadType(BIDataRecoverySourceService.class);

////////////////////////////////////////////////////////////////
// Defs
////////////////////////////////////////////////////////////////
  
  /**
   * Initializes the DataRecoverySource service prior to data recovery process.
   */
  void initDataRecoverySource(BIDataRecoveryService drs);
    
}

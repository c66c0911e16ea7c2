package javax.baja.dataRecovery;

import javax.baja.io.BIEncodable;
import javax.baja.sys.BIService;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDataRecoveryService is implemented by services that support data recovery.
 */
public interface BIDataRecoveryService
  extends BIService
{
  /**
   * Type handle for services that hold recovery data.
   */
  public final Type TYPE = Sys.loadType(BIDataRecoveryService.class);

////////////////////////////////////////////////////////////////
// Defs
////////////////////////////////////////////////////////////////

  /**
   * If false, all operations are no-ops.
   */
  boolean isEnabled();

  /**
   * Record new key/value, returning true on success.
   */
  boolean append(BIDataRecoverySource source, BIEncodable key, byte[] data, int offset, int len)
    throws BajaRuntimeException;

  /**
   * Same as append(s, k, data, 0, data.length).
   */
  boolean append(BIDataRecoverySource source, BIEncodable key, byte[] data)
    throws BajaRuntimeException;

  /**
   * Update of existing key/value.
   */
  boolean update(BIDataRecoverySource source, BIEncodable key, byte[] data, int offset, int len)
    throws BajaRuntimeException;

  /**
   * Same as update(s, k, data, 0, data.length).
   */
  boolean update(BIDataRecoverySource source, BIEncodable k, byte[] data)
    throws BajaRuntimeException;

  /**
   * Query if service has recovery data (independent
   * of isEnabled status).
   */
  boolean hasRecoveryData()
    throws BajaRuntimeException;

  /**
   * Save has started.
   */
  void saveStarted()
    throws BajaRuntimeException;

  /**
   * Save has completed.
   */
  void saveFinished()
    throws BajaRuntimeException;

  /**
   * Save has failed.
   */
  void saveFailed(Throwable e);

  /**
   * Shutdown has started.
   */
  void shutdownStarted()
    throws BajaRuntimeException;

  /**
   * Check if the station faulted.
   */
  String checkForStationFault();
}

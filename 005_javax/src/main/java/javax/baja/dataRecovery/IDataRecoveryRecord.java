package javax.baja.dataRecovery;

/**
 * IDataRecoveryRecord is one key/value record kept by a data
 * recovery service, as handed back to its source on restore.
 */
public interface IDataRecoveryRecord
{
  /**
   * Get the identifier of the source (BIDataRecoverySource) that recorded it.
   */
  byte getDataRecoverySourceIdentifier();

  /**
   * Get the encoded key of the record.
   */
  byte[] getKey();

  /**
   * Get the recorded data.
   */
  byte[] getData();
}

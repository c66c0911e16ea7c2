/*
 * Marks a block whose record is written but not yet confirmed: it keeps the used-block layout and
 * checks and differs only in the state byte it reports. The two static helpers convert between
 * pending and used by copying the source id, key and payload.
 */
package com.tridium.platDataRecovery.block;

final class
PendingDataRecoveryBlock
  extends UsedDataRecoveryBlock
{
  /**
   * Create a new Pending block
   */
  public PendingDataRecoveryBlock(byte sourceSpace, int keyInSourceSpaceSize, byte[] keyInSourceSpace, int payloadSize, byte[] payload)
    throws Exception
  {
    super(sourceSpace, keyInSourceSpaceSize, keyInSourceSpace, payloadSize, payload);
  }

  /**
   * Any constructor exception is printed and null is returned, so callers must handle a null
   * result.
   */
  public static final PendingDataRecoveryBlock
  createPending( UsedDataRecoveryBlock usedBlock )
  {
    PendingDataRecoveryBlock pending = null;

    try
    {
      pending = new PendingDataRecoveryBlock( usedBlock.getSpaceIdentifier(), usedBlock.getKeyInSourceSpaceSize(), usedBlock.getKeyInSourceSpaceCopy(), usedBlock.getPayloadSize(), usedBlock.getPayloadCopy() );
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }

    return pending;
  }

  /**
   * Same null-on-failure rule as createPending.
   */
  public static final UsedDataRecoveryBlock
  createUsed( PendingDataRecoveryBlock pendingBlock )
  {
    UsedDataRecoveryBlock used = null;

    try
    {
      used = new UsedDataRecoveryBlock( pendingBlock.getSpaceIdentifier(), pendingBlock.getKeyInSourceSpaceSize(), pendingBlock.getKeyInSourceSpaceCopy(), pendingBlock.getPayloadSize(), pendingBlock.getPayloadCopy() );
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }

    return used;
  }

  public final byte getBlockState()
  {
    return DataRecoveryBlock.BLOCK_STATE_PENDING;
  }

  public final DataRecoveryBlock coalesce(DataRecoveryBlock toMerge)
    throws Exception
  {
    throw new UnsupportedOperationException("Can not merge anything with a Pending block");
  }
}

/*
 * Holds an in-use record block whose key and payload are private copies checked against their
 * declared sizes, and which refuses coalescing.
 */
package com.tridium.platDataRecovery.block;

class
UsedDataRecoveryBlock
  extends DataRecoveryBlock
{
  public UsedDataRecoveryBlock(byte sourceSpace, int keyInSourceSpaceSize, byte[] keyInSourceSpace, int payloadSize, byte[] payload)
    throws Exception
  {
    super();

    if (payloadSize < 0)
    {
      throw new Exception("Invalid used payload size!");
    }
    if (payloadSize != payload.length)
    {
      throw new Exception("Payload size does not match payload.length!");
    }
    // The key size is serialized as a short, so a longer key is rejected; a negative size cannot
    // match an array length and fails the next check.
    if (keyInSourceSpaceSize > Short.MAX_VALUE)
    {
      throw new Exception("Key size is greater than Short.MAX_VALUE, key too large!");
    }
    if (keyInSourceSpaceSize != keyInSourceSpace.length)
    {
      throw new Exception("Key size does not match key.length");
    }

    this.sourceSpace          = sourceSpace;
    this.payloadSize          = payloadSize;
    // Copying the arrays means later changes to the caller's arrays cannot alter the bytes this
    // block serializes.
    this.payload              = new byte[payloadSize];
    System.arraycopy(payload, 0, this.payload, 0, payloadSize);
    this.keyInSourceSpaceSize = keyInSourceSpaceSize;
    this.keyInSourceSpace     = new byte[keyInSourceSpaceSize];
    System.arraycopy(keyInSourceSpace, 0, this.keyInSourceSpace, 0, keyInSourceSpaceSize);
  }

  public byte getBlockState()
  {
    return DataRecoveryBlock.BLOCK_STATE_USED;
  }

  public DataRecoveryBlock coalesce(DataRecoveryBlock toMerge)
    throws Exception
  {
    throw new UnsupportedOperationException("Can not merge anything with a Used block");
  }
}

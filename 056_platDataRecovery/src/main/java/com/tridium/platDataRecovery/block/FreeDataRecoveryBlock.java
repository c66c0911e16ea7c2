package com.tridium.platDataRecovery.block;

final class
FreeDataRecoveryBlock 
  extends DataRecoveryBlock
{
  /**
   * With totalSize true, payloadSize is the whole block span, and the 6-byte header is subtracted.
   * For example, 106 becomes 100. With false, the value is already the free payload size.
   */
  public FreeDataRecoveryBlock(int payloadSize, boolean totalSize)
  {
    super();
    if (totalSize)
    {
      this.sourceSpace          = 0;
      this.keyInSourceSpaceSize = 0;
      this.keyInSourceSpace     = null;
      this.payloadSize          = payloadSize - getHeaderSize();
      this.payload              = null;//free payloads don't have a payload
    }
    else
    {
      this.sourceSpace          = 0;
      this.keyInSourceSpaceSize = 0;
      this.keyInSourceSpace     = null;
      this.payloadSize          = payloadSize;
      this.payload              = null;//free payloads don't have a payload
    }
  }

  public final byte getBlockState()
  {
    return DataRecoveryBlock.BLOCK_STATE_FREE;
  }

  /**
   * Only adjacent free blocks merge. The next block's header becomes free space, so 100 merged
   * with a block of total size 50 gives payloadSize 150.
   */
  public final DataRecoveryBlock coalesce(DataRecoveryBlock toMerge)
    throws Exception
  {
    if (!(toMerge instanceof FreeDataRecoveryBlock))
    {
      throw new Exception("Can not merge data recovery blocks of different type (toMerge != FreeDataRecoveryBlock)");
    }

    FreeDataRecoveryBlock freeToMerge = (FreeDataRecoveryBlock)toMerge;

    //we need to add the total size of the free block to the payload of the current block
    int newSize = this.payloadSize + freeToMerge.getTotalSize();
    //set the new payloadSize
    this.payloadSize = newSize;
      
    return this;
  }
}

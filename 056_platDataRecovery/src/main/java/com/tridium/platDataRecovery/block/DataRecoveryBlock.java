package com.tridium.platDataRecovery.block;

import com.tridium.platDataRecovery.exceptions.DataRecoveryBlockInvalidException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;

import javax.baja.nre.util.ByteBuffer;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;

/******************************************************************************************************************************************************************************
** A data recovery block is the basic unit of a recovery file. A recovery file consists of blocks with a starting magic byte, source space identifier, record (key/value pair) serialized form
** and an ending magic byte when used. A recovery file also consists blocks when not in use with a starting magic byte and an empty body (except for size of unused space).
**
** FREE:
** Block structure (when free): MAGIC_START_BYTE | BLOCK_STATE | TOTAL_SIZE - HEADER_SIZE
**
** USED:
** Block structure (when used): MAGIC_START_BYTE | BLOCK_STATE | SOURCE_ID | KEYSIZE | KEY | PAYLOADSIZE | PAYLOAD | MAGIC_END_BYTE
**
******************************************************************************************************************************************************************************/
public abstract class
DataRecoveryBlock
  implements Comparable
{
  /**
   * Magic start byte denotes a valid block entry within the data recovery file. This is simply a consistency check
   * when performing a recovery read. 
   */
  public static final byte MAGIC_START_BYTE = (byte)0xFE;
  /**
   * Magic end byte denotes a valid block entry end within the data recovery file when record is in use. This is simply
   * a consistency check when performing a recovery read. MAGIC_END_BYTE's are not used when a block is free.
   */
  public static final byte MAGIC_END_BYTE   = (byte)0xEF;

  /**
   * Shared buffer used to build the serialized form of blocks.
   */
  private static final ByteBuffer bufferUtil = new ByteBuffer();

  /**
   * Guards access to bufferUtil.
   */
  private static final Object bufferMonitor = new Object();
  
  /**
   * When set to true, debug information is printed to standard output, otherwise (default) nothing is printed.
   * This is set using the System property -Dniagara.platDataRecovery.blockDebug=(true | false).
   * If not set on the JVM, the default is false. If set incorrectly, the default is false.
   */
  private static boolean debug = false;

  /**
   * Upper bound for key and payload sizes accepted on read; zero or less disables the check.
   */
  public static long maxReadSize = 0L;

  /**
   * Both sizes are computed once in the static initializer. The used-block figure covers start
   * byte, end byte, state, source id, 2-byte key size and 4-byte payload size: 1+1+1+1+2+4 = 10
   * bytes. The free-block figure covers start byte, state and 4-byte size: 1+1+4 = 6 bytes.
   */
  public static int freeBlockHeaderSize        = 0;
  public static int fixedFieldsOfUsedBlockHeaderSize = 0;

  /**
   * Constants describing all possible state each valid block can represent.
   */
  public static final byte BLOCK_STATE_FREE    = (byte)0x0;
  public static final byte BLOCK_STATE_USED    = (byte)0x1;
  public static final byte BLOCK_STATE_PENDING = (byte)0x2;

  //
  // Block fields for reading or writing any blocks
  //
  /**
   * The source space identifier of this block
   */
  protected byte sourceSpace;
  /**
   * The size, in bytes, of the key to the data contained, within the record space, by this block
   */
  protected int  keyInSourceSpaceSize;
  /**
   * A byte[] to represent the key into the record store, represented as simply an array of bytes
   */
  protected byte[] keyInSourceSpace;
  /**
   * The size, in bytes, of the payload for this block. This is not necessarily the size of the payload contained within this block, it could represent
   * free space in the data recovery file.
   */
  protected int  payloadSize;
  /**
   * The payload for the record management store. The payload is simply an array of bytes.
   */
  protected byte[] payload;

  /**
   * Cached bytes from the first write(). Nothing shown clears it after construction, so fields
   * changed later (such as a free block's payloadSize after coalesce) are not reflected in a later
   * write of the same instance.
   */
  private byte[] serializedForm;

  /**
   * Returns the total size of the block
   */
  public final int getTotalSize()
  {
    // For a used block with a 4-byte key and a 20-byte payload this is 20 + 10 + 4 = 34 bytes on
    // disk. For a free block with payloadSize 100 it is 100 + 6 = 106.
    return getPayloadSize() + getHeaderSize();
  }

  /**
   * Returns the total size of the header for the block
   */
  protected final int getHeaderSize()
  {
    if (getBlockState() == BLOCK_STATE_FREE)
    {
      return  freeBlockHeaderSize;
    }
    else
    {
      // The variable-length key counts toward the header here, so getPayloadSize() alone is the
      // value portion.
      return  fixedFieldsOfUsedBlockHeaderSize + getKeyInSourceSpaceSize();
    }
  }

  /**
   * Gets the size of the payload contained in the block. If the block is free, this represents the amount of free space
   * represented in the block.
   */
  protected final int getPayloadSize()
  {
    return payloadSize;
  }

  /**
   * Gets the key size for the given block. Free blocks do not have a key size, an exception will be thrown if one tries.
   */
  protected final int getKeyInSourceSpaceSize()
  {
    if (getBlockState() == BLOCK_STATE_FREE)
    {
      // The stack is dumped before throwing so the caller that asked a free block for a key shows
      // up even if the exception is swallowed.
      Thread.dumpStack();//so we know where we are
      throw new BajaRuntimeException("Free data recovery block does not have key size");
    }

    return keyInSourceSpaceSize;
  }

  /**
   * Return the amount of space used for block management data.
   */
  public final int getOverheadSpace()
  {
    if (getBlockState() == BLOCK_STATE_FREE)
    {
      return  0;
    }
    else
    {
      //for used and pending blocks
      return  fixedFieldsOfUsedBlockHeaderSize;
    }
  }

  /**
   * Return the used space for a given block. Free blocks do not contain any meaningful data.
   */
  public final int getUsedSpace()
  {
    if (getBlockState() == BLOCK_STATE_FREE)
    {
      return  0;
    }
    else
    {
      //for used and pending blocks
      return  ( getKeyInSourceSpaceSize() + getPayloadSize() );
    }
  }

  /**
   * Return the free space for a given block. Free blocks are free.
   */
  public final int getFreeSpace()
  {
    if (getBlockState() == BLOCK_STATE_FREE)
    {
      // Uses the whole block, header included, because coalescing or reusing it reclaims the
      // header bytes too.
      return  getTotalSize();
    }
    else
    {
      //for used blocks
      return  0;
    }
  }

  /**
   * Gets the source space identifier for the current block.  Free blocks do not contain a source space identifier.
   * Attempts to get a source space identifier for a free block will result in an exception being thrown.
   */
  public final byte getSpaceIdentifier()
  {
    if (getBlockState() == BLOCK_STATE_FREE)
    {
      Thread.dumpStack();//so we know where we are
      throw new BajaRuntimeException("Free data recovery block does not have source identifier");
    }

    return  sourceSpace;
  }

  /**
   * Gets a copy of the record (key/value pair) key for the current block.
   */
  public final byte[] getKeyInSourceSpaceCopy()
  {
    if (getBlockState() == BLOCK_STATE_FREE)
    {
      Thread.dumpStack();//so we know where we are
      throw new BajaRuntimeException("Free data recovery block does not have key");
    }

    final byte[] copy = new byte[keyInSourceSpace.length];
    System.arraycopy(keyInSourceSpace, 0, copy, 0, copy.length);

    return  copy;
  }

  /**
   * Gets a copy of the payload value for the current block. For used and pending blocks, this represents the record's value.
   */
  public final byte[] getPayloadCopy()
  {
    if (getBlockState() == BLOCK_STATE_FREE)
    {
      Thread.dumpStack();//so we know where we are
      throw new BajaRuntimeException("Free data recovery block does not have payload");
    }

    final byte[] copy = new byte[payload.length];
    System.arraycopy(payload, 0, copy, 0, copy.length);

    return  copy;
  }

  /**
   * All blocks must have a defined state associated with them.
   * 
   * @see #BLOCK_STATE_FREE
   * @see #BLOCK_STATE_USED
   * @see #BLOCK_STATE_PENDING
   */
  public abstract byte getBlockState();

  /**
   * Coalesces block specified by blockInOrder with the current block and returns that combined block. The assumption for this operation is
   * that each block is already in order by physical location, with the current block being the one physically before the blockInOrder.
   * 
   * @exception Exception if the blocks cannot be merged
   */
  public abstract DataRecoveryBlock coalesce(DataRecoveryBlock blockInOrder) throws Exception;

  /**
   * Write serialized form for the current block to DataOutput.  If the block is a free block, only the header information is written.  If the
   * block is used or pending, both the header and value information for the block is written. Blocks in any other state only write the
   * magic start byte and the block state.
   */
  public final void write(DataOutput dataOutputTarget)
    throws Exception
  {
    long startTicks = 0;

    if (debug)
    {
      startTicks = Clock.ticks();
    }

    // Double-checked under bufferMonitor because bufferUtil is shared by all blocks. Resetting it
    // while another thread is mid-build would corrupt both blocks' serialized forms.
    if (serializedForm == null)
    {
      synchronized (bufferMonitor)
      {
        if (serializedForm == null)
        {
          bufferUtil.reset();
          bufferUtil.writeByte(MAGIC_START_BYTE);
          bufferUtil.writeByte(getBlockState());

          // Pending blocks share the used block layout, so read() finds their source id, key,
          // payload and end byte.
          if (getBlockState() == DataRecoveryBlock.BLOCK_STATE_USED || getBlockState() == DataRecoveryBlock.BLOCK_STATE_PENDING)
          {
            bufferUtil.writeByte(sourceSpace);
            // The key size is written as a short, which is why UsedDataRecoveryBlock rejects keys
            // longer than Short.MAX_VALUE.
            bufferUtil.writeShort(keyInSourceSpaceSize);
            bufferUtil.write(keyInSourceSpace, 0, keyInSourceSpaceSize);

            bufferUtil.writeInt(payloadSize);
            bufferUtil.write(payload, 0, payloadSize);

            bufferUtil.writeByte(MAGIC_END_BYTE);
          }
          else if (getBlockState() == DataRecoveryBlock.BLOCK_STATE_FREE)
          {
            // The free block's size field holds only the bytes after its 6-byte header. read()
            // skips exactly that many bytes to reach the next block.
            bufferUtil.writeInt(payloadSize);
          }

          // A private copy is taken so the shared buffer can be reset for the next block while
          // this array stays valid.
          serializedForm = bufferUtil.toByteArray();
        }
      }
    }

    try
    {
      dataOutputTarget.write(serializedForm);
    }
    catch (IOException e)
    {
      // The exception is rewrapped with only the message, so the original stack trace is not kept.
      throw new IOException("IOException occurred while writing data recovery: " + e.getMessage());
    }

    if (debug)
    {
      if (startTicks != 0)
        System.out.println("DataRecoveryBlock::write() took: " + (Clock.ticks() - startTicks) + " ms");
    }
    
  }

  /**
   * Read the header information for free blocks, otherwise read the source space information, record key,
   * and value for the block.  All blocks require a valid starting magic byte and used and pending blocks also require
   * a valid ending magic byte, otherwise an exception will be thrown.
   *
   * @exception DataRecoveryBlockInvalidException when the read data is invalid or the input ends before the block is complete.
   */
  public static final DataRecoveryBlock read(DataInput dataInputSource)
    throws Exception
  {
    long startTicks = 0;

    if (debug)
    {
        startTicks = Clock.ticks();
    }

    DataRecoveryBlock block;

    // a RandomAccessFile is read with read() and checked byte counts, any other DataInput with readFully()

    if ( dataInputSource instanceof RandomAccessFile )
    {
      // recovery file
      if (debug)
      {
        System.out.println("DataRecoveryBlock::read() reading RandomAccessFile");
      }
      final RandomAccessFile recoveryFile = (RandomAccessFile) dataInputSource;

      // we'll update these as we read the block
      byte sourceSpace = 0;
      int  keyInSourceSpaceSize = 0;
      byte[]  keyInSourceSpace = null;
      int  payloadSize = 0;
      byte[]  payload = null;

      // perform 'safe read': if we're at this position we should be either right after a block termination or at start
      // so we have to be at start of block with MAGIC_START_BYTE
      int magicStartIntByte = recoveryFile.readUnsignedByte();
      // The start byte is read before the try block, so an EOF here escapes as a raw EOFException
      // rather than DataRecoveryBlockInvalidException. That can be used to tell a clean end of
      // file from a truncated block.
      byte magicStartByte = (byte)magicStartIntByte;

      if ( magicStartByte != MAGIC_START_BYTE )
      {
        if (debug)
        {
          System.out.println("DataRecoveryBlock::read() read non-magic starting byte: " + magicStartByte);
        }
        DataRecoveryBlockInvalidException e = new DataRecoveryBlockInvalidException( "MAGIC_START_BYTE not found" );
        e.setMagicStartByteInvalid();
        throw e;
      }

      try
      {
        int readLength;

        // let's try to read BLOCK_STATE the BLOCK_STATE_x published const
        byte blockState = (byte)recoveryFile.readUnsignedByte();

        if (blockState != BLOCK_STATE_FREE && blockState != BLOCK_STATE_USED && blockState != BLOCK_STATE_PENDING)
        {
          // not one of our published const values for BLOCK_STATE_x types => throw exception
          throw new DataRecoveryBlockInvalidException("Invalid BLOCK_STATE: " + blockState);
        }

        if (debug)
        {
          switch( blockState )
          {
          case BLOCK_STATE_FREE:
            System.out.println("DataRecoveryBlock::read() reading free block");
            break;
          case BLOCK_STATE_USED:
            System.out.println("DataRecoveryBlock::read() reading used block");
            break;
          case BLOCK_STATE_PENDING:
            System.out.println("DataRecoveryBlock::read() reading pending block");
            break;
          default:
            break;
          }
        }

        // 
        // free blocks only need to read the size of this block
        //
        if (blockState != BLOCK_STATE_FREE)
        {
          sourceSpace = (byte)recoveryFile.readUnsignedByte();
          // readShort() is signed, so a stored size above 32767 reads as negative and is rejected
          // by the check below.
          keyInSourceSpaceSize = recoveryFile.readShort();

          // maxReadSize bounds allocation from a corrupt size field. With it at 0, any
          // non-negative size up to 32767 for keys, or Integer.MAX_VALUE for payloads, is
          // allocated.
          if ((keyInSourceSpaceSize < 0) ||
              ((maxReadSize > 0) && (keyInSourceSpaceSize > maxReadSize)))
          {
            throw new DataRecoveryBlockInvalidException("Invalid key size: " + keyInSourceSpaceSize);
          }

          if (debug)
          {
            System.out.println("DataRecoveryBlock::read() read key size: " + keyInSourceSpaceSize);
          }

          keyInSourceSpace = new byte[keyInSourceSpaceSize];
          readLength = recoveryFile.read(keyInSourceSpace, 0, keyInSourceSpaceSize);

          if (debug)
          {
            System.out.println("DataRecoveryBlock::read() read " + readLength + " key size bytes");
          }

          if (readLength != keyInSourceSpaceSize)
          {
            throw new DataRecoveryBlockInvalidException("Key bytes expectation failed: "
                                                        + readLength + " != " + keyInSourceSpaceSize);
          }
        }

        payloadSize = recoveryFile.readInt();

        if ((payloadSize < 0) ||
            ((maxReadSize > 0) && (payloadSize > maxReadSize)))
        {
          throw new DataRecoveryBlockInvalidException("Invalid payload size: " + payloadSize);
        }

        if (debug)
        {
          System.out.println("DataRecoveryBlock::read() read payload size: " + payloadSize);
        }

        //
        // For free blocks, skip over any payload data
        //
        if (blockState == BLOCK_STATE_FREE)
        {
          // skipBytes can stop short at end of file without throwing, so a truncated free block is
          // caught by the count check rather than by EOFException.
          readLength = recoveryFile.skipBytes(payloadSize);

          if (debug)
          {
            System.out.println("DataRecoveryBlock::read() skipped " + readLength + " free payload bytes");
          }

          if (readLength != payloadSize)
          {
            throw new DataRecoveryBlockInvalidException("Free payload bytes expectation failed: "
                                                        + readLength + " != " + payloadSize);
          }

          // Passing false means payloadSize is taken as-is, without subtracting the header.
          block = new FreeDataRecoveryBlock(payloadSize, false);
        }
        else
        {
          payload = new byte[payloadSize];
          readLength = recoveryFile.read(payload, 0, payloadSize);

          if (debug)
          {
            System.out.println("DataRecoveryBlock::read() read " + readLength + " payload bytes");
          }

          if (readLength != payloadSize)
          {
            throw new DataRecoveryBlockInvalidException("Used payload bytes expectation failed: "
                                                        + readLength + " != " + payloadSize);
          }

          // finished reading the block as expected, let's insure the MAGIC_END_BYTE is properly met
          // for non-free blocks

          // reading a byte returns the value 0 to 255, so readUnsignedByte() returns an int in the range 0 to 255
          int magicEndIntByte = recoveryFile.readUnsignedByte();
          byte magicEndByte = (byte)magicEndIntByte;

          if ( magicEndByte != MAGIC_END_BYTE )
          {
            if (debug)
            {
              System.out.println("DataRecoveryBlock::read() read non-magic ending byte: " + magicEndByte);
            }
            DataRecoveryBlockInvalidException e = new DataRecoveryBlockInvalidException( "MAGIC_END_BYTE not found" );
            e.setMagicEndByteInvalid();
            throw e;
          }

          if (blockState == BLOCK_STATE_PENDING)
          {
            // Pending and used blocks share one on-disk layout and differ only in the state byte.
            block = new PendingDataRecoveryBlock(sourceSpace, keyInSourceSpaceSize, keyInSourceSpace, payloadSize, payload);
          }
          else
          {
            block = new UsedDataRecoveryBlock(sourceSpace, keyInSourceSpaceSize, keyInSourceSpace, payloadSize, payload);
          }
        }
      }
      catch (EOFException e)
      {
        // reached end of file during reading the block
        throw new DataRecoveryBlockInvalidException("Unexpected EOF while reading block");
      }
    }
    else
    {
      // any other input
      if (debug)
      {
        System.out.println("DataRecoveryBlock::read() reading standard Input");
      }
      int magicStartIntByte = dataInputSource.readUnsignedByte();
      byte magicStartByte = (byte)magicStartIntByte;

      if ( magicStartByte != MAGIC_START_BYTE )
      {
        if (debug)
        {
          System.out.println("DataRecoveryBlock::read() read non-magic starting byte: " + magicStartByte);
        }
        DataRecoveryBlockInvalidException e = new DataRecoveryBlockInvalidException( "MAGIC_START_BYTE not found" );
        e.setMagicStartByteInvalid();
        throw e;
      }

      try
      {
        byte blockState = (byte)dataInputSource.readUnsignedByte();

        if (blockState != BLOCK_STATE_FREE && blockState != BLOCK_STATE_USED && blockState != BLOCK_STATE_PENDING)
        {
          throw new DataRecoveryBlockInvalidException("Invalid BLOCK_STATE: " + blockState);
        }

        if (debug)
        {
          switch( blockState )
          {
          case BLOCK_STATE_FREE:
            System.out.println("DataRecoveryBlock::read() reading free block");
            break;
          case BLOCK_STATE_USED:
            System.out.println("DataRecoveryBlock::read() reading used block");
            break;
          case BLOCK_STATE_PENDING:
            System.out.println("DataRecoveryBlock::read() reading pending block");
            break;
          default:
            break;
          }
        }

        byte sourceSpace = 0;
        int keyInSourceSpaceSize = 0;
        byte[] keyInSourceSpace = null;
        //
        // free blocks only need to read the size of this block
        //
        if (blockState != BLOCK_STATE_FREE)
        {
          sourceSpace = (byte)dataInputSource.readUnsignedByte();
          keyInSourceSpaceSize = dataInputSource.readShort();

          if ((keyInSourceSpaceSize < 0) ||
              ((maxReadSize > 0) && (keyInSourceSpaceSize > maxReadSize)))
          {
            throw new DataRecoveryBlockInvalidException("Invalid key size: " + keyInSourceSpaceSize);
          }

          if (debug)
          {
            System.out.println("DataRecoveryBlock::read() read key size: " + keyInSourceSpaceSize);  
          }

          keyInSourceSpace = new byte[keyInSourceSpaceSize];
          dataInputSource.readFully(keyInSourceSpace, 0, keyInSourceSpaceSize);
        }

        int payloadSize = dataInputSource.readInt();

        if ((payloadSize < 0) ||
            ((maxReadSize > 0) && (payloadSize > maxReadSize)))
        {
          throw new DataRecoveryBlockInvalidException("Invalid payload size: " + payloadSize);
        }

        if (debug)
        {
          System.out.println("DataRecoveryBlock::read() read payload size: " + payloadSize);
        }

        //
        // For free blocks, skip over any payload data
        //
        if (blockState == BLOCK_STATE_FREE)
        {
          // DataInput.skipBytes is also allowed to skip fewer bytes than requested, so the same
          // count check applies here.
          int readLength = dataInputSource.skipBytes(payloadSize);

          if (debug)
          {
            System.out.println("DataRecoveryBlock::read() skipped " + readLength + " free payload bytes");
          }

          if (readLength != payloadSize)
          {
            throw new DataRecoveryBlockInvalidException("Free payload bytes expectation failed: "
                                                        + readLength + " != " + payloadSize);
          }

          block = new FreeDataRecoveryBlock(payloadSize, false);
        }
        else
        {
          final byte[] value = new byte[payloadSize];
          dataInputSource.readFully(value, 0, payloadSize);

          // finished reading the block, let's insure the MAGIC_END_BYTE is properly met
          // for non-free blocks
          int magicEndIntByte = dataInputSource.readUnsignedByte();
          byte magicEndByte = (byte)magicEndIntByte;

          if ( magicEndByte != MAGIC_END_BYTE )
          {
            if (debug)
            {
              System.out.println("DataRecoveryBlock::read() read non-magic ending byte: " + magicEndByte);
            }
            DataRecoveryBlockInvalidException e = new DataRecoveryBlockInvalidException( "MAGIC_END_BYTE not found" );
            e.setMagicEndByteInvalid();
            throw e;
          }

          if (blockState == BLOCK_STATE_PENDING)
          {
            block = new PendingDataRecoveryBlock(sourceSpace, keyInSourceSpaceSize, keyInSourceSpace, payloadSize, value);
          }
          else
          {
            block = new UsedDataRecoveryBlock(sourceSpace, keyInSourceSpaceSize, keyInSourceSpace, payloadSize, value);
          }
        }
      }
      catch (EOFException e)
      {
        // we reached end of input during reading the block
        throw new DataRecoveryBlockInvalidException("Unexpected EOF while reading block");
      }
    }

    // At this point the block has been fully consumed, and the input sits at the next block's
    // start byte.
    if (debug)
    {
      System.out.println("DataRecoveryBlock::read() created data recovery block with total size: " + block.getTotalSize());
    }

    if (debug && startTicks != 0)
    {
      System.out.println("DataRecoveryBlock::read() took: " + (Clock.ticks() - startTicks) + " ms");
    }

    return  block;
  }

  /**
   * Compare this block with the specified block for order.  A free block orders after a used or pending block.
   * Otherwise, i.e. when both are free or both are not free, the blocks are equal.
   */
  public int compareTo(Object toCompare)
  {
    if (toCompare instanceof DataRecoveryBlock)
    {
      int thisFree = 0;
      if (this.getBlockState() == BLOCK_STATE_FREE)
        thisFree = 1;
      int compareFree = 0;
      if (((DataRecoveryBlock) toCompare).getBlockState() == BLOCK_STATE_FREE)
        compareFree = 1;
      
      if (thisFree == compareFree)
        return 0;
      else if (this.getBlockState() == BLOCK_STATE_FREE && ((DataRecoveryBlock)toCompare).getBlockState() != BLOCK_STATE_FREE)
          return 1;
      else
        return -1;
    }
    else
      return 1;
  }

  /**
   * Visualize the current block, used when debugging.
   */
  public final void visual(PrintStream printTarget)
  {
    if (getBlockState() == BLOCK_STATE_FREE)
    {
      printTarget.println("/------------\\");
      printTarget.println("[ Free: " + getTotalSize() + "  ]  ");//print the full size of the block, not just the size of the payload
      printTarget.println("\\------------/");    
    }
    else if (getBlockState() == BLOCK_STATE_USED)
    {
      printTarget.println("/------------\\");
      printTarget.println("[ Used: " + getTotalSize() + "  ] key = " + TextUtil.bytesToHexString(getKeyInSourceSpaceCopy()) + " value: " + TextUtil.bytesToHexString(payload));//print the full size of the block, not just the size of the payload
      printTarget.println("\\------------/");    
    }
    else if (getBlockState() == BLOCK_STATE_PENDING)
    {
      printTarget.println("/---------------\\");
      printTarget.println("[ Pending: " + getTotalSize() + "  ] key = " + TextUtil.bytesToHexString(getKeyInSourceSpaceCopy()) + " value: " + TextUtil.bytesToHexString(payload));//print the full size of the block, not just the size of the payload
      printTarget.println("\\---------------/");    
    }
  }

  //
  // Static initialization
  //
  static
  {
    try
    {
      // Any failure reading the property, such as a security restriction, leaves debug false.
      debug = System.getProperty( "niagara.platDataRecovery.blockDebug", "false" ).equalsIgnoreCase( "true" );
    }
    catch (Exception e)
    {
    }

    ByteBuffer tempBuffer;
    tempBuffer = new ByteBuffer();
    // Init "fixedFieldsOfUsedBlockHeaderSize":

    //start magic byte
    tempBuffer.writeByte(MAGIC_START_BYTE);
    //end magic byte
    tempBuffer.writeByte(MAGIC_END_BYTE);
    //state of the block
    tempBuffer.writeByte(0);
    //source space identifier
    tempBuffer.writeByte(0);
    //size of the key for this block
    tempBuffer.writeShort(0);
    //size of payload in this record
    tempBuffer.writeInt(0);

    fixedFieldsOfUsedBlockHeaderSize = tempBuffer.toByteArray().length;

    // Init "freeBlockHeaderSize":
    tempBuffer = new ByteBuffer();

    //start magic byte
    tempBuffer.writeByte(MAGIC_START_BYTE);
    //state of the block
    tempBuffer.writeByte(BLOCK_STATE_FREE);
    //free block size
    tempBuffer.writeInt(0);

    freeBlockHeaderSize = tempBuffer.toByteArray().length;
  }

  private final void initFields()
  {
    sourceSpace = 0;
    keyInSourceSpaceSize = 0;
    keyInSourceSpace = null;
    payloadSize = 0;
    payload = null;
    serializedForm = null;
  }

  public DataRecoveryBlock()
  {
    initFields();
  }
}

/*
 * Collects block writes with their target offsets and later applies them to one RandomAccessFile
 * in a single commit pass. add enqueues a job pairing a block with an offset, where -1 means write
 * at the current file pointer. commit drains the queue, seeks, writes each block's serialized form
 * and syncs the file descriptor after every job. A failed job stops the pass and its IOException
 * reaches the caller; jobs not yet dequeued stay queued, and clear discards them.
 */
package com.tridium.platDataRecovery.block;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.baja.log.Log;
import javax.baja.util.Queue;

public class
DataRecoveryWriteQueue
{
  private static final Log log = Log.getLog( "platDataRecovery.queue" );

  /**
   * An offset of -1 means no seek, so the block lands wherever the previous write or the caller
   * left the file pointer, and the order of add calls then fixes the file layout.
   */
  public final void add(DataRecoveryBlock block, long blockOffset)
  {
    dataRecoveryBlocksToWrite.enqueue(new DataRecoveryJob(block, blockOffset));
  }

  public final boolean areWritesPending()
  {
    return  !dataRecoveryBlocksToWrite.isEmpty();
  }

  public final void clear()
  {
    dataRecoveryBlocksToWrite.clear();
  }

  public final boolean commit()
    throws Exception
  {
    IOException e = null;
    DataRecoveryJob pendingDataRecoveryJob = null;
    int counter = 0;
    boolean trace = log.isTraceOn();
    String write = null;

    if ( trace )
    {
      log.trace( "Commiting " + dataRecoveryBlocksToWrite.size() + " writes to data recovery file" );
    }

    // Drains until dequeue returns null; each job is removed before its write, so a job that fails
    // is not left in the queue for the next commit.
    while ( (pendingDataRecoveryJob = (DataRecoveryJob)dataRecoveryBlocksToWrite.dequeue()) != null)
    {
      if ( trace )
      {
        switch ( pendingDataRecoveryJob.block.getBlockState() )
        {
          case DataRecoveryBlock.BLOCK_STATE_FREE :
            write = "Free Block";
            break;
          case DataRecoveryBlock.BLOCK_STATE_USED :
            write = "Used Block";
            break;
          case DataRecoveryBlock.BLOCK_STATE_PENDING :
            write = "Pending Block";
            break;
        }
      }

      if ( trace )
      {
        log.trace( "Starting write for job " + counter + ": " + write + ", currently at location " + dataRecoveryFile.getFilePointer() );
      }

      int attemptedWrites = 0;
      e = null;

      // attemptedWrites grows only on a retriable IOException, so each job gets at most two write
      // attempts; any exception other than IOException from write is not caught and leaves at
      // once.
      while ( attemptedWrites < 2 )
      {
        try
        {
          if ( pendingDataRecoveryJob.blockOffset != -1 )
          {
            dataRecoveryFile.seek( pendingDataRecoveryJob.blockOffset );
          }

          pendingDataRecoveryJob.block.write( dataRecoveryFile );
          e = null;
          break;
        }
        catch (IOException ex)
        {
          e = ex;

          // Retry up to two times when the job has an explicit offset and the recovery file is still valid.
          // Jobs without an offset (blockOffset == -1) are not retried.
          if ( ( pendingDataRecoveryJob.blockOffset != -1 ) && dataRecoveryFile.getFD().valid() )
          {
            if ( trace )
            {
              log.trace( "IOException \"" + ex.getMessage() + "\" occured while writing job " + counter + ": " + write + ", retrying" );
            }
            attemptedWrites++;
          }
          else
          {
            break;
          }
        }
      }

      //
      // If there was an issue with the block writes, pass the error on to the caller
      //
      if ( e != null )
      {
        log.error( "Error writing persistent job for: " + pendingDataRecoveryJob.block.getBlockState() );
        throw  e;
      }

      // Syncing after every job, not once at the end, forces each block to storage before the next
      // one is written.
      dataRecoveryFile.getFD().sync();//sync changes to the file
      if ( trace )
      {
        log.trace( "Finished write for job " + counter + ": " + write + ", currently at location " + dataRecoveryFile.getFilePointer() );
      }
      counter++;
    }

    if ( trace )
    {
      log.trace( "Finished commiting data recovery file modification" );
    }

    // Returns true whenever it returns at all; failure is reported only by an exception.
    return  true;
  }

  private final static class
  DataRecoveryJob
  {
    public DataRecoveryJob(DataRecoveryBlock block, long blockOffset)
    {
      this.block = block;
      this.blockOffset = blockOffset;
    }
    long blockOffset;
    DataRecoveryBlock block;
  }


////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * The data recovery file which this class is writing to
   */
  private RandomAccessFile  dataRecoveryFile;
  private Queue               dataRecoveryBlocksToWrite;

  private void
  initFields()
  {
    this.dataRecoveryFile     = null;
    this.dataRecoveryBlocksToWrite  = null;
  }

  public
  DataRecoveryWriteQueue(RandomAccessFile in_dataRecoveryFile)
  {
    initFields();
    dataRecoveryFile = in_dataRecoveryFile;
    dataRecoveryBlocksToWrite = new Queue();
  }
}

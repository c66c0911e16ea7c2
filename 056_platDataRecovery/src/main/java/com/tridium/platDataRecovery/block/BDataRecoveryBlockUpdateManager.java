/*
 * Keeps an active data-recovery file as a contiguous run of free, used and pending blocks,
 * mirrored in the inherited blocks list in file order, and changes it through a write queue over a
 * RandomAccessFile. openActiveFile must succeed first: it parses an existing file with
 * readFromActive or lays out a new one with formatActiveFile, and the read, write, format, update
 * and append methods throw while the file is closed. appendData places a record by walking the
 * list backwards for a fitting free block, splitting or merging free blocks on the way, and
 * updateData rewrites a record in place or moves it through appendData. A map from combined
 * source/key blobs to file offset and list position lets updates find a record without a scan, and
 * it is rebuilt whenever the list shifts. List and map changes happen under blocksMonitor, and
 * counter updates made here also take sizeMonitor.
 */
package com.tridium.platDataRecovery.block;

import com.tridium.platDataRecovery.BDataRecoveryService;
import com.tridium.platDataRecovery.exceptions.DataRecoveryBlockInactiveException;
import com.tridium.platDataRecovery.exceptions.DataRecoveryStoreFullException;
import com.tridium.platDataRecovery.exceptions.DataRecoveryStoreUnavailableException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

import javax.baja.dataRecovery.DataRecoveryException;
import javax.baja.dataRecovery.DataRecoveryTooLargeException;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BBlob;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDataRecoveryBlockUpdateManager 
extends BDataRecoveryBlockManager
{

  /**
   * Called from the constructor so the index map exists and the file handle and queue stay unset
   * until openActiveFile creates them.
   */
  private final void initFields()
  {
    sourceIdDataRecoveryKeyToSeekIndex = new HashMap();
    randomAccessFile = null;
    dataRecoveryQueue = null;
   
  }

  /**
   * Pair holding where a used block starts in the file and where it sits in the blocks list, set
   * only by its constructor; both must agree with the list, so any insert or removal in the list
   * needs a reindex.
   */
  private static final class BlockSeekOffsetEntry 
  {
    
    long seekPosition;
    int arrayOffset;

    public final long getSeekPosition()
    {
      return seekPosition;
    }

    public final int getArrayOffset()
    {
      return arrayOffset;
    }
    
    private final void initFields()
    {
      seekPosition = 0L;
      arrayOffset = 0;
    }
    
    /**
     * Negative values are rejected with a BajaRuntimeException, so a bad computed offset surfaces
     * here rather than as a bad seek later; zero for both is the start of file and list, which
     * reindexKeyToSeekOffset uses for a full rebuild.
     */
    public BlockSeekOffsetEntry(long seekPosition, int arrayOffset)
    {
      //set defaults
      initFields();
      if(seekPosition < 0)
      {
        throw new BajaRuntimeException("Can not create a seek/offset entry with negative seekPosition: " + seekPosition);
      }
      if(arrayOffset < 0)
      {
        throw new BajaRuntimeException("Can not create a seek/offset entry with negative arrayOffset: " + arrayOffset);
      }
      this.seekPosition = seekPosition;
      this.arrayOffset = arrayOffset;
    }

  }

  /**
   * Opens or creates the named file in activeDirectory and then loads or formats it. Calling it
   * again with the name already open returns at once, while a different name first closes the
   * current file, which deletes or empties that file. On any failure after opening, the flag is
   * reset and the handle closed so the manager stays closed, and a DataRecoveryException wraps the
   * cause.
   */
  public final void openActiveFile(String activeFileName)
  throws DataRecoveryException
  {
    boolean traceOn = log.isTraceOn();
    if(!dirsInitialized)
      throw new DataRecoveryStoreUnavailableException("Data recovery directories are not initialized");
    if(activeFileOpen)
    {
      if(traceOn)
      {
        log.trace("Data recovery active file already open");
      }
      // Only the file name is compared, not the directory.
      if(file.getName().equals(activeFileName))
        return;
      else
        this.closeActiveFile();
    }
    if(traceOn)
    {
      log.trace("Opening active data recovery store with filename: " + activeFileName);
    }
    synchronized(activeDirectoryMonitor)
    {
      file = new File(activeDirectory, activeFileName);
      // Decides between parsing existing blocks and formatting fresh ones; a file that already
      // existed but is empty is parsed, leaving an empty block list.
      boolean fileCreated = false;
      if(!file.exists())
      {
        try
        {
          file.createNewFile();
          fileCreated = true;
        }
        catch(IOException e)
        {
          log.error("Error creating active data recovery file with name: " + activeFileName, e);
          throw new DataRecoveryException("Error creating active data recovery file with name: " + activeFileName, e);
        }
      }
      try
      {
        randomAccessFile = new RandomAccessFile(file, "rw");
        // Set before readFromActive or formatActiveFile because both throw while activeFileOpen is
        // false.
        activeFileOpen = true;
        if(!fileCreated)
        {
          if(traceOn)
          {
            log.trace("Active data recovery file already existed at: "
                + file.getCanonicalPath()
                + ", reading contents.");
          }
          this.readFromActive();
        }
        else
        {
          if(traceOn)
          {
            log.trace("Formatting new active data recovery file at: " + file.getCanonicalPath());
          }
          this.formatActiveFile();
        }
        // The queue is built only after loading or formatting, and formatting writes straight
        // through the file rather than the queue; clear is called on the new queue before any
        // block write is added.
        dataRecoveryQueue = new DataRecoveryWriteQueue(randomAccessFile);
        dataRecoveryQueue.clear();
      }
      catch(Exception e)
      {
        log.error("Error creating/reading active data recovery file: " + file.getName(), e);
        activeFileOpen = false;
        // Leaves no half-open handle behind; an error from close is ignored so the original cause
        // is the one rethrown.
        if(randomAccessFile != null)
        {
          try
          {
            randomAccessFile.close();
          }
          catch(IOException closeEx)
          {
            //drop it and get out of the way.
          }
          randomAccessFile = null;
        }
        throw new DataRecoveryException("Error creating/reading active data recovery file: " + file.getName(), e);
      }
    }
  }

  /**
   * Closes the handle and then discards the file's contents: with chunkFSPresent the file is
   * truncated to zero length in place, otherwise it is deleted, with truncation as the fallback
   * when the delete fails. An IOException from close is only logged, and the open flag then stays
   * true.
   */
  public final void closeActiveFile()
  throws DataRecoveryException
  {
    if(!activeFileOpen)
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
    if(log.isTraceOn())
      log.trace("Closing data recovery active file: " + file.getName());
    try
    {
      randomAccessFile.close();
      randomAccessFile = null;
      activeFileOpen = false;
      if(BDataRecoveryService.chunkFSPresent)
      {
        try
        {
          // A FileOutputStream opened without append truncates the file to zero bytes, so closing
          // it right away is all that is needed.
          FileOutputStream fos = new FileOutputStream(file, false);
          fos.close();
          fos = null;
        }
        catch(Exception e)
        {
          //drop it and get out of the way.
        }
      }
      else
      {
        // Deletion is the normal path when chunkFSPresent is false.
        if(!file.delete())
        {
          log.error("Could not delete active data recovery file: " + file.getName() + ", truncating instead");
          try
          {
            FileOutputStream fos = new FileOutputStream(file, false);
            fos.close();
            fos = null;
          }
          catch(Exception e)
          {
            //drop it and get out of the way.
          }
        }
      }
      file = null;
    }
    catch(IOException e)
    {
      log.error("Error closing active data recovery file: " + file.getName(), e);
    }
  }

  /**
   * Resets the list to one free block spanning getMaxCapacity bytes, empties the index, sizes the
   * file to the same length and writes that layout. A write failure is only logged, so the
   * in-memory layout and counters are still reset even when the file was not updated.
   */
  public final void formatActiveFile()
  throws Exception
  {
    if(!activeFileOpen)
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
    synchronized(blocksMonitor)
    {
      if(blocks == null)
      {
        blocks = new ArrayList();
      }
      else
      {
        blocks.clear();
      }
      this.clearHashMap();
      DataRecoveryBlock b = new FreeDataRecoveryBlock(getMaxCapacity(), true);
      blocks.add(b);

      try
      {
        // The file length must equal the sum of the block sizes, since appendData starts its
        // backward walk with getMaxCapacity as the end offset of the last block.
        randomAccessFile.setLength(this.getMaxCapacity());
        this.writeToActive();
      }
      catch(Exception e)
      {
        log.error("Error formatting data recovery database: ", e);
      }
      // Counters are set from the single free block rather than adjusted, because that block is
      // now the whole store.
      synchronized(sizeMonitor)
      {
        setUsedSpace(b.getUsedSpace());
        setOverheadSpace(b.getOverheadSpace());
        setFreeSpace(b.getFreeSpace());
        if(this.isSubscribed())              
        {
          long newMillis = System.currentTimeMillis();
          // Notices are throttled to more than 5000 ms apart: fired at 0 ms, a change at 3000 ms
          // is not announced, while one at 6000 ms is.
          if(newMillis - lastMillisFired > 5000)
          {
            this.fireSizesUpdated(null);
            lastMillisFired = newMillis;
          }
        }
      } //end size sync block
    } //end blocks sync block
  }

  /**
   * Rewrites the whole file from offset 0 by writing each block in list order, which relies on the
   * list holding every block contiguously in file order. Any exception is logged and rethrown.
   */
  protected final void writeToActive()
  throws Exception
  {
    if(!activeFileOpen)
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
    synchronized(blocksMonitor)
    {
      try
      {
        long startTime = 0;
        // Timing uses Clock.ticks and goes to standard output only when debug is set.
        if(debug)
        {       
          startTime = Clock.ticks();
        }
        
        randomAccessFile.seek(0);
        DataRecoveryBlock thisBlock = null;
        Iterator i = blocks.iterator();
        while(i.hasNext())
        {
          thisBlock = (DataRecoveryBlock)i.next();
          thisBlock.write(randomAccessFile);
        }
        
        if(debug && (startTime != 0))
        {
          long endTime = Clock.ticks(); 
          System.out.println("BDataRecoveryBlockManager::writeToActive() took: " + 
                              (endTime - startTime) + " ms");
        }
        
      }
      catch(Exception e)
      {
        log.error("Error writing blocks: ", e);
        throw e;
      }
    }
  }

  /**
   * Rebuilds the list and the index by parsing blocks one after another from offset 0 until the
   * file pointer reaches the file length, then recomputes the size counters. A parse error is
   * logged and rethrown before recalculateSpace runs, leaving the blocks read so far in the list.
   */
  protected final void readFromActive()
  throws Exception
  {  
    if(!activeFileOpen)
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
    synchronized(blocksMonitor)
    {
      DataRecoveryBlock thisBlock = null;
      this.clearHashMap();
      try
      {
        long startTime = 0;
        if(debug)
        {       
          startTime = Clock.ticks();
        }
              
        randomAccessFile.seek(0);
        if(blocks != null)
          blocks.clear();
        else
          blocks = new ArrayList();
        //block reads are bounded by the file length
        DataRecoveryBlock.maxReadSize = randomAccessFile.length();
        while((randomAccessFile.getFilePointer() < randomAccessFile.length()))
        {
          if(debug)
          {
            System.out.println("RandomAccessFile.getFilePointer(): " + randomAccessFile.getFilePointer());
            System.out.println("RandomAccessFile.length(): " + randomAccessFile.length());
          }
          thisBlock = DataRecoveryBlock.read(randomAccessFile);
          blocks.add(thisBlock);
          // Only state 1 is indexed; updateData's log messages call state 0 FREE and state 2
          // PENDING. The start offset is the pointer after the read minus the block size: after a
          // 40-byte block at 0, reading a 60-byte block leaves the pointer at 100, giving 100 - 60
          // = 40, with position blocks.size() - 1.
          if(thisBlock.getBlockState() == 1)
          {
            BBlob combinedKey = createCombinedKey(thisBlock.getSpaceIdentifier(), thisBlock.getKeyInSourceSpaceCopy());
            sourceIdDataRecoveryKeyToSeekIndex.put(combinedKey, 
                new BlockSeekOffsetEntry((int)randomAccessFile.getFilePointer() - thisBlock.getTotalSize(), blocks.size() - 1));
          }
        }
        
        if(debug && (startTime != 0))
        {
          long endTime = Clock.ticks(); 
          System.out.println("BDataRecoveryBlockManager::readFromActive() took: " + 
                              (endTime - startTime) + " ms");
        }
      }
      catch(Exception e)
      {
        log.error("Error reading blocks: ", e);
        throw e;
      }
      // Runs inside the same lock so the counters come from the list just read.
      this.recalculateSpace();
    }
  }

  /**
   * Empties the index in place, creating it first when null, so callers can put entries straight
   * afterwards.
   */
  private final void clearHashMap()
  {
    
    if(sourceIdDataRecoveryKeyToSeekIndex == null)
      sourceIdDataRecoveryKeyToSeekIndex = new HashMap();
    else
      sourceIdDataRecoveryKeyToSeekIndex.clear();
  }

  /**
   * Finds the nearest PendingDataRecoveryBlock at or below index currentPendingIndex, swaps it for
   * a free block of the same total size and returns its position, or -1 when none is found.
   * Callers pass targetIndex + 1, so a pending block pushed up one place by a split free block
   * inserted ahead of it is still found, as is one moved down by a merge.
   */
  private final int setPendingToFree(int currentPendingIndex)
  {
    synchronized(blocksMonitor)
    {
      // Math.min keeps the start inside the list: currentPendingIndex 4 in a five-block list gives
      // start 5, so the first block checked is position 4.
      int startIndex = Math.min(currentPendingIndex + 1, blocks.size());
      ListIterator i = blocks.listIterator(startIndex);
      DataRecoveryBlock temp = null;
      for(int thisIndex = startIndex; i.hasPrevious();)
      {
        --thisIndex;
        temp = (DataRecoveryBlock)i.previous();
        if(temp instanceof PendingDataRecoveryBlock)
        {
          if(log.isTraceOn())
            log.trace("Replacing a pending block with free at index: " + thisIndex);
          blocks.set(thisIndex, new FreeDataRecoveryBlock(temp.getTotalSize(), true));
          return thisIndex;
        }
      }
      //no pending block found, return error code of -1
      return -1;
    }
  }

  /**
   * Same backward search as setPendingToFree, but turns the pending block back into a used block
   * with PendingDataRecoveryBlock.createUsed so a failed move can restore the record; returns that
   * position or -1.
   */
  private final int setPendingToUsed(int currentPendingIndex)
  {
    synchronized(blocksMonitor)
    {
      int startIndex = Math.min(currentPendingIndex + 1, blocks.size());
      ListIterator i = blocks.listIterator(startIndex);
      DataRecoveryBlock temp = null;
      for(int thisIndex = startIndex; i.hasPrevious();)
      {
        --thisIndex;
        temp = (DataRecoveryBlock)i.previous();
        if(temp instanceof PendingDataRecoveryBlock)
        {
          if(log.isTraceOn())
            log.trace("Replacing a pending block with used at index: " + thisIndex);
          blocks.set(thisIndex, PendingDataRecoveryBlock.createUsed((PendingDataRecoveryBlock)temp));
          return thisIndex;
        }
      }
      //no pending block found, return error code of -1
      return -1;
    }
  }

  /**
   * Recomputes index entries by walking the list forward and summing block sizes into seek
   * offsets. When keyToStopAt is given and indexed, the walk starts from that key's entry, whose
   * seek and position must still be right, and entries for earlier blocks are kept. Otherwise the
   * whole index is cleared and rebuilt from offset 0 and position 0. Only state-1 blocks get
   * entries, and existing keys are overwritten with their new place.
   */
  private final void reindexKeyToSeekOffset(BBlob keyToStopAt)
  throws DataRecoveryException
  {
    if(!activeFileOpen)
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
    BlockSeekOffsetEntry thisEntry = null;
    synchronized(blocksMonitor)
    {
      long startTime = 0;
      if(log.isTraceOn())
        startTime = Clock.ticks();
      if(keyToStopAt != null)
      {
        thisEntry = (BlockSeekOffsetEntry)sourceIdDataRecoveryKeyToSeekIndex.get(keyToStopAt);
        // A key with no entry, such as one removed while its block is pending, falls back to a
        // full rebuild.
        if(thisEntry == null)
        {
          thisEntry = new BlockSeekOffsetEntry(0,0);
          this.clearHashMap();
        }
      }
      else
      {
        thisEntry = new BlockSeekOffsetEntry(0,0);
        this.clearHashMap();
      }
      
      if(log.isTraceOn())
      {
        log.trace("Resynchronizing index/seek to combined keys starting from index: " + thisEntry.getArrayOffset());
      }
      
      long thisSeek = thisEntry.getSeekPosition();
      int thisIndex = thisEntry.getArrayOffset();
      ListIterator i = blocks.listIterator(thisIndex);
      DataRecoveryBlock temp = null;
      BBlob tempBlob = null;
      while(i.hasNext())
      {
        temp = (DataRecoveryBlock)i.next();
        switch(temp.getBlockState())
        {
        case 1:
          tempBlob = createCombinedKey(temp.getSpaceIdentifier(), temp.getKeyInSourceSpaceCopy());
          sourceIdDataRecoveryKeyToSeekIndex.put(tempBlob, 
              new BlockSeekOffsetEntry(thisSeek, thisIndex));
          break;           
        default:    //intentionally bypass FREE and PENDING blocks
          break;
        }

        // Every block, indexed or not, advances the running seek: blocks of 40, 60 and 100 bytes
        // from 0 get offsets 0, 40 and 100.
        thisSeek += (long)temp.getTotalSize();
        thisIndex++;
      }
      if(log.isTraceOn())
      {
        log.trace("Resync took: " + (Clock.ticks() - startTime) + " ms");
        log.trace("Finished resynchronization of index/seek to combined keys starting from index: " + thisEntry.getArrayOffset());
      }
    }
  }

  /**
   * Replaces the payload stored for a source space and key, handing unknown keys to appendData. An
   * equal-length payload is copied into the used block and rewritten at its offset; a different
   * length moves the record by marking the old block pending, appending the new copy, then freeing
   * the pending block on success or turning it back into the original used block on failure.
   * Returns false after a full reindex when the index points at a non-used block, and throws
   * DataRecoveryBlockInactiveException unless status is active or reserved.
   */
  public final boolean updateData(byte sourceSpace, byte[] keyInSourceSpace, byte[] newPayload)
  throws DataRecoveryException
  {
    if(!activeFileOpen)
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
    boolean didSucceed = false;
    // Rejects early only what could not fit even in an empty store: a 900-byte payload with an
    // 8-byte key fails when 908 plus the fixed header exceeds getMaxCapacity.
    if(newPayload.length + DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize + keyInSourceSpace.length > this.getMaxCapacity())
    {
      throw new DataRecoveryTooLargeException(newPayload.length, this.getMaxCapacity(), "Cannot store data with length of " + newPayload.length);
    }
    BBlob keyToFind = createCombinedKey(sourceSpace, keyInSourceSpace);
    boolean isFirstOperation;
    boolean writeThroughNow = false;
    synchronized(blocksMonitor)
    {
      //status is checked inside the lock so it cannot change while acting on the block
      if(super.getCurrentManagerStatus() == BDataRecoveryBlockManagerStatus.active ||
          super.getCurrentManagerStatus() == BDataRecoveryBlockManagerStatus.reserved)
      {
        BlockSeekOffsetEntry thisEntry = (BlockSeekOffsetEntry)sourceIdDataRecoveryKeyToSeekIndex.get(keyToFind);
        if(thisEntry == null)
        {
          return this.appendData(sourceSpace, keyInSourceSpace, newPayload);
        }

        long targetSeek;
        int targetIndex;
        DataRecoveryBlock targetBlock;
        // Only a call that finds the queue empty commits; when writes are already pending, this
        // call just adds its own to the queue.
        isFirstOperation = !dataRecoveryQueue.areWritesPending();
        writeThroughNow = isFirstOperation;
        targetSeek = thisEntry.getSeekPosition();
        targetIndex = thisEntry.getArrayOffset();
        targetBlock = (DataRecoveryBlock)blocks.get(targetIndex);
        // An entry pointing at a free or pending block is treated as corruption: the index is
        // rebuilt from scratch and false is returned with nothing written.
        if(!(targetBlock instanceof UsedDataRecoveryBlock))
        {
          switch(targetBlock.getBlockState())
          {
          case 0:
            log.error("DataRecoveryBlock obtained by targetIndex was labeled FREE, BlockSeekOffsetEntry corrupted.");
            break;
          case 2:
            log.error("DataRecoveryBlock obtained by targetIndex was labeled PENDING, BlockSeekOffsetEntry corrupted.");
            break;
          default:
            break;
          }
          this.reindexKeyToSeekOffset(null);
          didSucceed = false;
          return didSucceed;
        }
        else
        {
          UsedDataRecoveryBlock targetInstanceBlock = (UsedDataRecoveryBlock)targetBlock;
          if(newPayload.length == targetInstanceBlock.getPayloadSize())
          {
            // Equal lengths let the payload be overwritten inside the existing block, so position,
            // size and index stay unchanged and only its bytes are queued again.
            ByteArrayUtil.copy(newPayload, targetInstanceBlock.payload);
            dataRecoveryQueue.add(targetInstanceBlock, targetSeek);
            try
            {
              if(writeThroughNow)
              {
                dataRecoveryQueue.commit();
              }            
              didSucceed = true;
            }
            catch(Exception e)
            {
              log.error("Error while updating used block with matching payload length: ", e);
              didSucceed = false;
              return didSucceed;
            }
          }
          else if(newPayload.length < targetInstanceBlock.getPayloadSize())
          {
            // Marking the old block pending keeps it out of appendData's free-block search, so the
            // old copy stays intact on disk until the new one is placed. appendData checks the
            // free counter before the old block's space is given back, so the store needs room for
            // the whole new block.
            PendingDataRecoveryBlock pendingBlock 
            = PendingDataRecoveryBlock.createPending(targetInstanceBlock);
            try
            {
              try
              {
                //remove the stale index entry before appending
                sourceIdDataRecoveryKeyToSeekIndex.remove(keyToFind);
                
                blocks.set(targetIndex, pendingBlock);
                dataRecoveryQueue.add(pendingBlock, targetSeek);
                // now append the updated payload
                didSucceed = this.appendData(sourceSpace, keyInSourceSpace, newPayload);
              }
              catch(DataRecoveryException dre)
              {
                didSucceed = false;
                throw dre;
              }
            }
            catch(Throwable t)
            {
              // If the move threw, the free-or-restore step below runs according to didSucceed,
              // any commit this call owns is tried, and the original Throwable is rethrown; a
              // commit failure here is only logged.
              if(didSucceed)
              {
                FreeDataRecoveryBlock replacementFreeBlock = new FreeDataRecoveryBlock(pendingBlock.getTotalSize(), true);
                if((targetIndex < blocks.size()) 
                    && (blocks.get(targetIndex) instanceof PendingDataRecoveryBlock))
                {
                  if(log.isTraceOn())
                    log.trace("Replacing a pending block with free at index: " + targetIndex);
                  blocks.set(targetIndex, replacementFreeBlock);
                }
                else if(this.setPendingToFree(targetIndex + 1) == -1)
                {
                  log.error("Pending block not found when attempting to replace it, looked at: " + (targetIndex+1));
                  throw new BajaRuntimeException("Pending block not found when attempting to replace it, looked at: " + (targetIndex+1));
                }
                dataRecoveryQueue.add(replacementFreeBlock, targetSeek);
                synchronized(sizeMonitor)
                {
                  try
                  {
                    this.setFreeSpace(getFreeSpace() + replacementFreeBlock.getFreeSpace());
                    this.setUsedSpace(getUsedSpace() - pendingBlock.getUsedSpace());
                    this.setOverheadSpace(getOverheadSpace() - pendingBlock.getOverheadSpace());
                  }
                  catch(Exception sizeRecalcEx)
                  {
                    //drop it and get out of the way
                  }
                  if(this.isSubscribed())              
                  {
                    long newMillis = System.currentTimeMillis();
                    if(newMillis - lastMillisFired > 5000)
                    {
                      this.fireSizesUpdated(null);
                      lastMillisFired = newMillis;
                    }
                  }
                } //end size sync block
              }
              else
              {
                //restore the original
                if((targetIndex < blocks.size()) 
                    && (blocks.get(targetIndex) instanceof PendingDataRecoveryBlock))
                {
                  blocks.set(targetIndex, targetInstanceBlock);
                  sourceIdDataRecoveryKeyToSeekIndex.put(keyToFind, new BlockSeekOffsetEntry(targetSeek, targetIndex));
                }
                else
                {
                  // The append may have shifted the list, so the search returns where the restored
                  // block now sits and the index takes that position with the old seek, which file
                  // offsets never change.
                  int usedIndex = this.setPendingToUsed(targetIndex + 1);
                  if(usedIndex == -1)
                  {
                    log.error("Pending block not found when attempting to replace it, looked at: " + (targetIndex+1));
                    throw new BajaRuntimeException("Pending block not found when attempting to replace it, looked at: " + (targetIndex+1));
                  }
                  sourceIdDataRecoveryKeyToSeekIndex.put(keyToFind, new BlockSeekOffsetEntry(targetSeek, usedIndex));
                }
                //write it to disk
                dataRecoveryQueue.add(targetInstanceBlock, targetSeek);
              }
              try
              {
                if(writeThroughNow)
                {
                  dataRecoveryQueue.commit();                
                }
              }
              catch(Exception e)
              {
                log.error("Error commiting writes to data recovery file", e);
                didSucceed = false;
              }
              throw t;
            }
            //append succeeded: free the pending block, otherwise restore the original
            if(didSucceed)
            {
              // The free block has the old block's total size, so later offsets stay put: a
              // 300-byte used block becomes a 300-byte free block at the same seek.
              FreeDataRecoveryBlock replacementFreeBlock = new FreeDataRecoveryBlock(pendingBlock.getTotalSize(), true);
              // The pending block is usually still at targetIndex; when the append's split or
              // merge shifted the list, setPendingToFree searches for it instead.
              if((targetIndex < blocks.size()) 
                  && (blocks.get(targetIndex) instanceof PendingDataRecoveryBlock))
              {
                if(log.isTraceOn())
                  log.trace("Replacing a pending block with free at index: " + targetIndex);
                blocks.set(targetIndex, replacementFreeBlock);
              }
              else if(this.setPendingToFree(targetIndex + 1) == -1)
              {
                log.error("Pending block not found when attempting to replace it, looked at: " + (targetIndex+1));
                throw new BajaRuntimeException("Pending block not found when attempting to replace it, looked at: " + (targetIndex+1));
              }
              // The old seek is still right because list inserts and merges change positions in
              // the list but never move blocks in the file.
              dataRecoveryQueue.add(replacementFreeBlock, targetSeek);
              synchronized(sizeMonitor)
              {              
                try
                {
                  // Moves the old record's bytes into free space: free grows by the new free
                  // block's free space while used and overhead shrink by the pending block's
                  // shares; exceptions here are dropped so the list change stands.
                  this.setFreeSpace(getFreeSpace() + replacementFreeBlock.getFreeSpace());
                  this.setUsedSpace(getUsedSpace() - pendingBlock.getUsedSpace());
                  this.setOverheadSpace(getOverheadSpace() - pendingBlock.getOverheadSpace());
                }
                catch(Exception sizeRecalcEx)
                {
                  //drop it and get out of the way
                }
                if(this.isSubscribed())              
                {
                  long newMillis = System.currentTimeMillis();
                  if(newMillis - lastMillisFired > 5000)
                  {
                    this.fireSizesUpdated(null);
                    lastMillisFired = newMillis;
                  }
                }
              } //end size sync block
            }
            else
            {
              //restore the original
              if((targetIndex < blocks.size()) 
                  && (blocks.get(targetIndex) instanceof PendingDataRecoveryBlock))
              {
                blocks.set(targetIndex, targetInstanceBlock);
                // When the original is back at targetIndex nothing shifted, so its old seek and
                // position are valid again.
                sourceIdDataRecoveryKeyToSeekIndex.put(keyToFind, new BlockSeekOffsetEntry(targetSeek, targetIndex));
              }
              else
              {
                // Restores the nearest pending block to used and reindexes the key at whatever
                // position it ended up in.
                int usedIndex = this.setPendingToUsed(targetIndex + 1);
                if(usedIndex == -1)
                {
                  log.error("Pending block not found when attempting to replace it, looked at: " + (targetIndex+1));
                  throw new BajaRuntimeException("Pending block not found when attempting to replace it, looked at: " + (targetIndex+1));
                }
                sourceIdDataRecoveryKeyToSeekIndex.put(keyToFind, new BlockSeekOffsetEntry(targetSeek, usedIndex));
              }
              //write it to disk
              dataRecoveryQueue.add(targetInstanceBlock, targetSeek);
            }
            // The commit covers the whole move only when this call found the queue empty; a
            // failure turns the result into false without undoing the list changes.
            try
            {
              if(writeThroughNow)
              {
                dataRecoveryQueue.commit();
              }
            }
            catch(Exception e)
            {
              log.error("Error commiting writes to data recovery file", e);
              didSucceed = false;
            }
          } //end update payload shortened
          else if(newPayload.length > targetInstanceBlock.getPayloadSize())
          {
            // A longer payload cannot fit in place, so it takes the same pending-then-append path;
            // appendData throws DataRecoveryStoreFullException when the free counter is too small,
            // and the catch below then restores the original.
            PendingDataRecoveryBlock pendingBlock 
            = PendingDataRecoveryBlock.createPending(targetInstanceBlock);

            try
            {
              try
              {
                //remove the stale index entry before appending
                sourceIdDataRecoveryKeyToSeekIndex.remove(keyToFind);
                
                blocks.set(targetIndex, pendingBlock);
                dataRecoveryQueue.add(pendingBlock, targetSeek);
                //throws if the store lacks free space
                didSucceed = this.appendData(sourceSpace, keyInSourceSpace, newPayload);
              }
              catch(DataRecoveryException dre)
              {
                didSucceed = false;
                throw dre;
              }
            }
            catch(Throwable t)
            {

              // Same recovery as for a shortened payload: list entry and index are put back or
              // freed, the commit runs if this call owns it, and the original Throwable
              // propagates.
              if(didSucceed)
              {
                FreeDataRecoveryBlock replacementFreeBlock = new FreeDataRecoveryBlock(pendingBlock.getTotalSize(), true);
                if((targetIndex < blocks.size()) 
                    && (blocks.get(targetIndex) instanceof PendingDataRecoveryBlock))
                {
                  if(log.isTraceOn())
                    log.trace("Replacing a pending block with free at index: " + targetIndex);
                  blocks.set(targetIndex, replacementFreeBlock);
                }
                else if(this.setPendingToFree(targetIndex + 1) == -1)
                {
                  log.error("Pending block not found when attempting to replace it, looked at: " + (targetIndex+1));
                  throw new BajaRuntimeException("Pending block not found when attempting to replace it, looked at: " + (targetIndex+1));
                }
                dataRecoveryQueue.add(replacementFreeBlock, targetSeek);
                synchronized(sizeMonitor)
                {              
                  try
                  {
                    this.setFreeSpace(getFreeSpace() + replacementFreeBlock.getFreeSpace());
                    this.setUsedSpace(getUsedSpace() - pendingBlock.getUsedSpace());
                    this.setOverheadSpace(getOverheadSpace() - pendingBlock.getOverheadSpace());
                  }
                  catch(Exception sizeRecalcEx)
                  {
                    //drop it and get out of the way
                  }
                  if(this.isSubscribed())              
                  {
                    long newMillis = System.currentTimeMillis();
                    if(newMillis - lastMillisFired > 5000)
                    {
                      this.fireSizesUpdated(null);
                      lastMillisFired = newMillis;
                    }
                  }
                } //end size sync block
              }
              else
              {
                //restore the original
                if((targetIndex < blocks.size()) 
                    && (blocks.get(targetIndex) instanceof PendingDataRecoveryBlock))
                {
                  blocks.set(targetIndex, targetInstanceBlock);
                  sourceIdDataRecoveryKeyToSeekIndex.put(keyToFind, new BlockSeekOffsetEntry(targetSeek, targetIndex));
                }
                else
                {
                  int usedIndex = this.setPendingToUsed(targetIndex + 1);
                  if(usedIndex == -1)
                  {
                    log.error("Pending block not found when attempting to replace it, looked at: " + (targetIndex+1));
                    throw new BajaRuntimeException("Pending block not found when attempting to replace it, looked at: " + (targetIndex+1));
                  }
                  sourceIdDataRecoveryKeyToSeekIndex.put(keyToFind, new BlockSeekOffsetEntry(targetSeek, usedIndex));
                }
                //write it to disk
                dataRecoveryQueue.add(targetInstanceBlock, targetSeek);
              }
              try
              {
                if(writeThroughNow)
                {
                  dataRecoveryQueue.commit();
                }
              }
              catch(Exception e)
              {
                log.error("Error committing writes to data recovery file: ", e);
                didSucceed = false;
              }
              // Rethrown after the restore so callers see the append failure rather than a false
              // return.
              throw t;
            }
            //append succeeded: free the pending block, otherwise restore the original
            if(didSucceed)
            {
              // On success the old space becomes one free block of the same size at the old seek.
              FreeDataRecoveryBlock replacementFreeBlock = new FreeDataRecoveryBlock(pendingBlock.getTotalSize(), true);
              if((targetIndex < blocks.size()) 
                  && (blocks.get(targetIndex) instanceof PendingDataRecoveryBlock))
              {
                if(log.isTraceOn())
                  log.trace("Replacing a pending block with free at index: " + targetIndex);
                blocks.set(targetIndex, replacementFreeBlock);
              }
              else if(this.setPendingToFree(targetIndex + 1) == -1)
              {
                log.error("Pending block not found when attempting to replace it, looked at: " + (targetIndex+1));
                throw new BajaRuntimeException("Pending block not found when attempting to replace it, looked at: " + (targetIndex+1));
              }
              dataRecoveryQueue.add(replacementFreeBlock, targetSeek);
              synchronized(sizeMonitor)
              {              
                try
                {
                  this.setFreeSpace(getFreeSpace() + replacementFreeBlock.getFreeSpace());
                  this.setUsedSpace(getUsedSpace() - pendingBlock.getUsedSpace());
                  this.setOverheadSpace(getOverheadSpace() - pendingBlock.getOverheadSpace());
                }
                catch(Exception sizeRecalcEx)
                {
                  //drop it and get out of the way
                }
                if(this.isSubscribed())              
                {
                  long newMillis = System.currentTimeMillis();
                  if(newMillis - lastMillisFired > 5000)
                  {
                    this.fireSizesUpdated(null);
                    lastMillisFired = newMillis;
                  }
                }
              } //end size sync block
            }
            else
            {
              //restore the original
              if((targetIndex < blocks.size()) 
                  && (blocks.get(targetIndex) instanceof PendingDataRecoveryBlock))
              {
                blocks.set(targetIndex, targetInstanceBlock);
                sourceIdDataRecoveryKeyToSeekIndex.put(keyToFind, new BlockSeekOffsetEntry(targetSeek, targetIndex));
              }
              else
              {
                // If the pending block moved, it is found by searching down from targetIndex + 1
                // before its key is indexed again.
                int usedIndex = this.setPendingToUsed(targetIndex + 1);
                if(usedIndex == -1)
                {
                  log.error("Pending block not found when attempting to replace it, looked at: " + (targetIndex+1));
                  throw new BajaRuntimeException("Pending block not found when attempting to replace it, looked at: " + (targetIndex+1));
                }
                sourceIdDataRecoveryKeyToSeekIndex.put(keyToFind, new BlockSeekOffsetEntry(targetSeek, usedIndex));
              }
              //write it to disk
              dataRecoveryQueue.add(targetInstanceBlock, targetSeek);
            }
            // Committed only when this call started with an empty queue; a failed commit makes the
            // result false.
            try
            {
              if(writeThroughNow)
              {
                dataRecoveryQueue.commit();
              }
            }
            catch(Exception e)
            {
              log.error("Error committing writes to data recovery file: ", e);
              didSucceed = false;
            }
          } //end update payload lengthened              
        } //end valid update
      }
      else
      {
        // Any status other than active or reserved blocks updates before the index is touched.
        throw new DataRecoveryBlockInactiveException("The current block is not active, update can not be accomplished at this time");
      }
      // Reached by the in-place and move paths; false means the append reported failure or a
      // commit failed.
      return didSucceed;
    }
  }

  /**
   * Stores a new record in free space, returning true once it is placed and queued and false when
   * an error occurs after a block was chosen. It walks the list from the last block backwards,
   * keeping targetSeek as the end offset and targetIndex as the position of the block examined,
   * and takes the first free block that fits exactly or leaves room to split. Runs of adjacent
   * free blocks passed on the way are merged when a used or pending block ends the run, and a
   * merged block big enough is examined again.
   */
  public final boolean appendData(byte sourceSpace, byte[] keyInSourceSpace, byte[] newPayload)
  throws DataRecoveryException
  {
    if(!activeFileOpen)
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
    boolean didSucceed = false;
    BDataRecoveryBlockManagerStatus currentStatus;
    // On-disk size of the new used block: a 100-byte payload and an 8-byte key need 108 bytes plus
    // fixedFieldsOfUsedBlockHeaderSize.
    final int requiredSize = newPayload.length + DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize + keyInSourceSpace.length;
    if(requiredSize > this.getMaxCapacity())
    {
      throw new DataRecoveryTooLargeException(newPayload.length, this.getMaxCapacity(), "Cannot store data with length of " + newPayload.length);
    }
    BBlob keyToFind = createCombinedKey(sourceSpace, keyInSourceSpace);

    DataRecoveryBlock thisBlock = null;

    boolean isFirstOperation = false;
    boolean placed = false;
    boolean writeThroughNow = false;
    int coalescedBlocks = 0;
    int coalescedBlockSize = 0;
    boolean gotSecondCoalesce = false;
    synchronized(blocksMonitor)
    {
      //status is checked inside the lock so it cannot change while acting on the block
      currentStatus = this.getCurrentManagerStatus();
      if(currentStatus == BDataRecoveryBlockManagerStatus.active ||
         currentStatus == BDataRecoveryBlockManagerStatus.reserved)
      {
        // Compared with the total free counter, so free bytes spread over blocks that cannot be
        // merged pass here and then fail with the same exception after the walk.
        if(requiredSize > this.getFreeSpace())
        {
          if(log.isTraceOn())
          {
            log.trace("Size of used block exceeds free space, forcing flush of block");
          }
          throw new DataRecoveryStoreFullException();
        }
        isFirstOperation = !dataRecoveryQueue.areWritesPending();
        writeThroughNow = isFirstOperation;

        // Starting at getMaxCapacity relies on the blocks exactly filling the file, as
        // formatActiveFile lays them out; with an empty list the loop never runs and the call ends
        // in DataRecoveryStoreFullException.
        long targetSeek = ((blocks.size() == 0) ? 0L : getMaxCapacity());
        FreeDataRecoveryBlock coalescedFreeBlock = null;
        int targetIndex = (blocks.size() == 0) ? 0 : (blocks.size() - 1);
        ListIterator i = blocks.listIterator(blocks.size());
        for(;i.hasPrevious() && !placed;)
        {
          thisBlock = (DataRecoveryBlock)i.previous();
          boolean used = false;
          if(thisBlock.getBlockState() == 0)
          {
            //same size as block, replace
            if(thisBlock.getFreeSpace() == requiredSize)
            {
              coalescedFreeBlock = null;
              used = false;
              placed = true;
              UsedDataRecoveryBlock newUsedBlock = null;
              try
              {
                newUsedBlock = new UsedDataRecoveryBlock(sourceSpace, keyInSourceSpace.length, keyInSourceSpace, newPayload.length, newPayload);
                // The used block is written where the free block starts: a 200-byte block ending
                // at 1000 starts at 800. The list entry and index are set only after the queue add
                // and any commit succeed, so a failed write leaves the free block in the list.
                long targetSeekForUsedBlock = targetSeek - newUsedBlock.getTotalSize();
                if(targetSeekForUsedBlock < 0)
                {
                  throw new BajaRuntimeException("Target seek offset for block was negative: " + targetSeekForUsedBlock);
                }
                dataRecoveryQueue.add(newUsedBlock, targetSeekForUsedBlock);
                if(writeThroughNow)
                {
                  dataRecoveryQueue.commit();
                }
                blocks.set(targetIndex, newUsedBlock);
                sourceIdDataRecoveryKeyToSeekIndex.put(
                    keyToFind,
                    new BlockSeekOffsetEntry(targetSeekForUsedBlock, targetIndex));
                synchronized(sizeMonitor)
                {
                  // The free counter drops by the replaced block's free space while used and
                  // overhead rise by the new block's shares.
                  this.setFreeSpace(this.getFreeSpace() - thisBlock.getFreeSpace());
                  this.setUsedSpace(this.getUsedSpace() + newUsedBlock.getUsedSpace());
                  this.setOverheadSpace(this.getOverheadSpace() + newUsedBlock.getOverheadSpace());
                  if(this.isSubscribed())              
                  {
                    long newMillis = System.currentTimeMillis();
                    if(newMillis - lastMillisFired > 5000)
                    {
                      this.fireSizesUpdated(null);
                      lastMillisFired = newMillis;
                    }
                  }
                  didSucceed = true;
                } //end size sync block
              }
              catch(Exception addUsedEx)
              {
                log.error("Append data: error replacing same size free block with used block, aborting: ", addUsedEx);
                didSucceed = false;
                //drop it and get out of the way
              }
              // The walk ends whether or not placement worked; placed is already true, so a logged
              // failure returns false rather than a store-full exception.
              break;
            } //end same size to used block
            //enough space, but will it split?
            if(thisBlock.getFreeSpace() > requiredSize)
            {
              //split only if the remainder can hold a free block header
              if((thisBlock.getFreeSpace() - requiredSize - DataRecoveryBlock.freeBlockHeaderSize) > 0)
              {
                coalescedFreeBlock = null;
                used = false;
                placed = true;
                try
                {
                  // The used block takes the front of the free block and the new free block the
                  // rest: a 600-byte free block ending at 1000 starts at 400, so a 200-byte used
                  // block goes at 400 and a 400-byte free block at 600.
                  long targetSeekForUsedBlock = targetSeek - thisBlock.getTotalSize();
                  long targetSeekForFreeBlock = targetSeekForUsedBlock + requiredSize;
                  if(targetSeekForUsedBlock < 0)
                  {
                    throw new BajaRuntimeException("Target used seek offset for block was negative: " + targetSeekForUsedBlock);
                  }
                  if(targetSeekForFreeBlock < 0)
                  {
                    throw new BajaRuntimeException("Target free seek offset for block was negative: " + targetSeekForFreeBlock);
                  }
                  UsedDataRecoveryBlock newUsedBlock = new UsedDataRecoveryBlock(sourceSpace, keyInSourceSpace.length, keyInSourceSpace, newPayload.length, newPayload);
                  FreeDataRecoveryBlock newFreeBlock = new FreeDataRecoveryBlock(thisBlock.getTotalSize() - newUsedBlock.getTotalSize(), true);
                  // The remainder is queued before the used block, and a same-size placeholder
                  // sits at targetIndex so the insert at targetIndex + 1 lands after it; the used
                  // block replaces the placeholder right after.
                  dataRecoveryQueue.add(newFreeBlock, targetSeekForFreeBlock);
                  blocks.set(targetIndex, new FreeDataRecoveryBlock(newUsedBlock.getTotalSize(), true));
                  blocks.add(targetIndex + 1, newFreeBlock);
                  dataRecoveryQueue.add(newUsedBlock, targetSeekForUsedBlock);
                  blocks.set(targetIndex, newUsedBlock);
                  sourceIdDataRecoveryKeyToSeekIndex.put(
                      keyToFind,
                      new BlockSeekOffsetEntry(targetSeekForUsedBlock, targetIndex));
                  if(writeThroughNow)
                  {
                    dataRecoveryQueue.commit();
                  }
                  // The inserted free block shifts every later block up one position. When the
                  // split block was last, the new free block is last and no indexed block follows,
                  // so the reindex is skipped; otherwise entries are rebuilt from the new key's
                  // correct entry onward.
                  boolean ownFreeIsNext = true;
                  if(targetIndex == blocks.size() - 2)
                  {
                    if(((DataRecoveryBlock)blocks.get(targetIndex + 1)).getBlockState() == 0)
                    {
                      ownFreeIsNext = false;
                    }
                  }
                  if(ownFreeIsNext)
                  {
                    //then we must rebuild the index to avoid a shift
                    this.reindexKeyToSeekOffset(keyToFind);
                  }
                  didSucceed = true;
                  synchronized(sizeMonitor)
                  {
                    // The free counter drops by the used block's total size, since the remainder
                    // stays free.
                    this.setFreeSpace(this.getFreeSpace() - newUsedBlock.getTotalSize());
                    this.setUsedSpace(this.getUsedSpace() + newUsedBlock.getUsedSpace());
                    this.setOverheadSpace(this.getOverheadSpace() + newUsedBlock.getOverheadSpace());
                    if(this.isSubscribed())                      
                    {
                      long newMillis = System.currentTimeMillis();
                      if(newMillis - lastMillisFired > 5000)
                      {
                        this.fireSizesUpdated(null);
                        lastMillisFired = newMillis;
                      }
                    }
                  } //end size sync block
                } //end try
                catch(Exception addUsedEx)
                {
                  log.error("Append data: error adding used block in free block split, aborting: ", addUsedEx);
                  didSucceed = false;
                } //end free split exception
                // Ends the walk after a split, successful or logged.
                break;
              } //end split free block to used and new free
              used = false;
            } //end if bigger

            //is not used, not same size, does not split, coalesce and go on...
            if(used == false)
            {
              // The first free block met going backwards, the last of a run in file order, starts
              // a merge copy; each earlier adjacent free block is folded in with coalesce, and
              // nothing is written until a used or pending block closes the run, so a run reaching
              // the front of the list stays unmerged.
              if(coalescedFreeBlock == null)
              {
                coalescedFreeBlock = new FreeDataRecoveryBlock(thisBlock.getTotalSize(), true);
                ++coalescedBlocks;
              }
              else
              {
                try
                {
                  coalescedFreeBlock.coalesce(thisBlock);
                  //don't write it now, keep coalescing with a backwards traversal
                  ++coalescedBlocks;
                }
                catch(Exception coalesceEx)
                {
                  // A failed coalesce drops the run so far, and the next free block starts a new
                  // one.
                  log.error("Error coalescing free blocks at index: " + targetIndex, coalesceEx);
                  coalescedFreeBlock = null;
                  coalescedBlocks = 0;
                }
              } //end free coalesce
            } //end ! used new coalesce start
          } //end free
          else //used or pending block: write out any coalesced free blocks behind it
          {
            //coalesce ones behind this guy if appropriate
            if((coalescedFreeBlock != null) && (coalescedBlocks > 1))
            {
              try
              {
                // targetSeek is now the end of the used or pending block, which is the start of
                // the run after it, so the merged block is written there and replaces the run's
                // entries just after targetIndex; free blocks of 50 and 70 bytes after a block
                // ending at 300 become one block at 300 covering both.
                dataRecoveryQueue.add(coalescedFreeBlock, targetSeek);
                for(int index = 0; index < coalescedBlocks; ++index)
                {
                  blocks.remove(targetIndex + 1);
                }
                blocks.add(targetIndex + 1, coalescedFreeBlock);
                coalescedBlockSize = coalescedFreeBlock.getTotalSize();
                //reindex from this block onward
                this.reindexKeyToSeekOffset(
                    createCombinedKey(
                        thisBlock.sourceSpace,
                        thisBlock.keyInSourceSpace));
                // A merged block larger than needed is revisited: the iterator is set so the next
                // step returns it, and targetSeek and targetIndex are moved to its end and
                // position below; otherwise the walk carries on with the block before targetIndex.
                if(requiredSize < coalescedBlockSize)
                {
                  gotSecondCoalesce = true;
                  i = blocks.listIterator(targetIndex + 2);
                }
                else
                {
                  i = blocks.listIterator(targetIndex);
                }
              }
              catch(Exception blockRebuildException)
              {
                // Logged and not rethrown; the walk continues with the list as it then stands.
                log.error("Error writing coalesced free blocks at index: " + targetIndex, blockRebuildException);
              }
            } //end if coalesced present
            // Any block that is not free breaks a run, so the merge state is reset even when
            // nothing was written.
            coalescedFreeBlock = null;
            coalescedBlocks = 0;
          } //end used block

          // After a revisit is set up, the counters step forward to the merged block's end and
          // position; on every other step they move back by the block just examined, staying
          // aligned with the next previous call.
          if(gotSecondCoalesce)
          {
            targetSeek += (long)coalescedBlockSize;
            gotSecondCoalesce = false;
            targetIndex++;
          }
          else
          {
            targetSeek -= (long)thisBlock.getTotalSize();
            targetIndex--;
          }
        }
        // Reaching the front of the list with nothing placed means no single or merged free block
        // fits.
        if(!placed)
        {
          throw new DataRecoveryStoreFullException();
        }
      } //end if in correct manager status to allow updates
      else
      {
        throw new DataRecoveryBlockInactiveException("The current block is not active, append can not be accomplished at this time");
      }
      return didSucceed;
    }
  }

  /**
   * Prints the inherited dump and then each index entry, splitting its combined key back into the
   * source id and hex key bytes; prints nothing while the file is closed.
   */
  public final void dump(PrintStream s)
  {
    if(!activeFileOpen)
      return;
    synchronized(blocksMonitor)
    {
      super.dump(s);
      BBlob thisKey = null;
      byte[] keyInSource = null;
      int id;
      BlockSeekOffsetEntry entry = null;
      if(!this.sourceIdDataRecoveryKeyToSeekIndex.isEmpty())
      {
        s.println("Key To Offset/Index Hash Map Contents:");
        s.println("{");
        Iterator i = this.sourceIdDataRecoveryKeyToSeekIndex.keySet().iterator();
        while(i.hasNext())
        {
          thisKey = (BBlob)i.next();
          entry = (BlockSeekOffsetEntry)this.sourceIdDataRecoveryKeyToSeekIndex.get(thisKey);
          keyInSource = BDataRecoveryBlockManager.getRecoveryKeyFromCombinedKey(thisKey);
          id = (int)BDataRecoveryBlockManager.getSourceFromCombinedKey(thisKey);
          s.println("  Source ID: " + id + ", Key In Source: " +  TextUtil.bytesToHexString(keyInSource) + " --> Array Index: " + entry.getArrayOffset() + " Seek Offset: " + entry.getSeekPosition());
        }
        s.println("}");
      }
      else
      {
        s.println("No Offset Keys");
      }
      s.println();
    }
  }

  /**
   * Same index listing as dump after the inherited visual dump, without the trailing blank line.
   */
  public final void visualDump(PrintStream s)
  {
    if(!activeFileOpen)
      return;
    synchronized(blocksMonitor)
    {

      super.visualDump(s);
      BBlob thisKey = null;
      byte[] keyInSource = null;
      int id;
      BlockSeekOffsetEntry entry = null;
      if(!this.sourceIdDataRecoveryKeyToSeekIndex.isEmpty())
      {
        s.println("Key To Offset/Index Hash Map Contents:");
        s.println("{");
        Iterator i = this.sourceIdDataRecoveryKeyToSeekIndex.keySet().iterator();
        while(i.hasNext())
        {
          thisKey = (BBlob)i.next();
          entry = (BlockSeekOffsetEntry)this.sourceIdDataRecoveryKeyToSeekIndex.get(thisKey);
          keyInSource = BDataRecoveryBlockManager.getRecoveryKeyFromCombinedKey(thisKey);
          id = (int)BDataRecoveryBlockManager.getSourceFromCombinedKey(thisKey);
          s.println("  Source ID: " + id + ", Key In Source: " +  TextUtil.bytesToHexString(keyInSource) + " --> Array Index: " + entry.getArrayOffset() + " Seek Offset: " + entry.getSeekPosition());
        }
        s.println("}");
      }
      else
      {
        s.println("No Offset Keys");
      }
    }
  }

  /**
   * Only sets field defaults; no file is open until openActiveFile succeeds.
   */
  public BDataRecoveryBlockUpdateManager(){initFields();}
  public Type getType() { return TYPE; }
  /**
   * Registers the class with the Baja type system, and getType returns this type.
   */
  public static final Type TYPE = Sys.loadType(BDataRecoveryBlockUpdateManager.class);
  /**
   * Maps each used block's combined source/key blob to its file seek and list position; filled by
   * readFromActive, appendData and reindexKeyToSeekOffset, and rebuilt when the list shifts.
   */
  private HashMap sourceIdDataRecoveryKeyToSeekIndex;
  /**
   * Open handle on the active file, null while closed; block writes reach the file through it,
   * directly or via the queue.
   */
  private RandomAccessFile randomAccessFile;
  /**
   * Queue of block writes with their seek offsets, created in openActiveFile over the same handle.
   */
  private DataRecoveryWriteQueue dataRecoveryQueue;

}

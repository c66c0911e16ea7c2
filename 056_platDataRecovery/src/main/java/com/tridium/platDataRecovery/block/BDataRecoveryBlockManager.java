package com.tridium.platDataRecovery.block;

import com.tridium.platDataRecovery.BDataRecoveryService;
import com.tridium.platDataRecovery.collection.DataRecoveryLinkedList;
import com.tridium.platDataRecovery.collection.DataRecoveryRecord;
import com.tridium.platDataRecovery.exceptions.DataRecoveryBlockInvalidException;
import com.tridium.platDataRecovery.exceptions.DataRecoveryStoreUnavailableException;
import com.tridium.platDataRecovery.exceptions.DataRecoveryTooLargeEventEncounteredException;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.SyncFailedException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.data.BIDataValue;
import javax.baja.dataRecovery.BIDataRecoverySource;
import javax.baja.dataRecovery.DataRecoveryException;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBlob;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;

/**
 * This object manages the free space of the data recovery file.
 *
 */
public abstract class BDataRecoveryBlockManager extends BComponent
{
  ////////////////////////////////////////////////////////////////
  // BAJA Slots and associated methods
  ////////////////////////////////////////////////////////////////

////////////////////////////////////////////////////////////////
// Maximum Capacity
////////////////////////////////////////////////////////////////

  /**
   * Slot for the the Maximum Capacity honored by the
   * data recovery file.  This is used for setting the file
   * size and freeze it there.
   * @see com.tridium.platDataRecovery.block.BDataRecoveryBlockManager#getMaxCapacity
   * @see com.tridium.platDataRecovery.block.BDataRecoveryBlockManager#setMaxCapacity
   */
  public static final Property maxCapacity = newProperty(3, 0,
    BFacets.make(new String[] { "units", "min", "max" },
      new BIDataValue[] { BUnit.make("byte", "B", BDimension.NULL, 1.0), BInteger.make(0), BInteger.MAX }));

  //todo make the min value the min allowed size
  //todo maybe make the max value the max allowed

  /**
   * Get the {@link #maxCapacity maxCapacity} property.
   * @see #maxCapacity
   */
  public int getMaxCapacity() { return getInt(maxCapacity); }

  /**
   * Set the {@link #maxCapacity maxCapacity} property.
   * @see #maxCapacity
   */
  public void setMaxCapacity(int v) { setInt(maxCapacity, v, null); }

  ////////////////////////////////////////////////////////////////
  // Current Manager Status
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the the current manager status.
   * @see com.tridium.platDataRecovery.block.BDataRecoveryBlockManagerStatus
   */
  public static final Property currentManagerStatus = newProperty(3, BDataRecoveryBlockManagerStatus.unknown,
    null);

  /**
   * Get the {@link #currentManagerStatus currentManagerStatus} property.
   * @see #currentManagerStatus
   */
  public BDataRecoveryBlockManagerStatus getCurrentManagerStatus() { return (BDataRecoveryBlockManagerStatus)get(currentManagerStatus); }

  /**
   * Set the {@link #currentManagerStatus currentManagerStatus} property.
   * @see #currentManagerStatus
   */
  public void setCurrentManagerStatus(BDataRecoveryBlockManagerStatus v) { set(currentManagerStatus, v, null); }

  ////////////////////////////////////////////////////////////////
  // Action
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the the dump recovery data action.
   * @see com.tridium.platDataRecovery.block.BDataRecoveryBlockManager#doDumpRecoveryData
   */
  public static final Action dumpRecoveryData = newAction(4, null);

  /**
   * Invoke the {@link #dumpRecoveryData dumpRecoveryData} action.
   * @see #dumpRecoveryData
   */
  public BBoolean dumpRecoveryData() { return (BBoolean)invoke(dumpRecoveryData, null, null); }

  ////////////////////////////////////////////////////////////////
  // Topics
  ////////////////////////////////////////////////////////////////
  /**
   * The blockFlushed topic is fired when a block manager flushes to disk.
   * @see com.tridium.platDataRecovery.block.BDataRecoveryBlockManager#doFlushRecoveryData
   */
  public static final Topic blockFlushed = newTopic(0, null);

  /**
   * Fire an event for the {@link #blockFlushed blockFlushed} topic.
   * @see #blockFlushed
   */
  public void fireBlockFlushed(BValue event) { fire(blockFlushed, event, null); } 

  /**
   * The sizesUpdated topic is fired when the sizes are recalculated while the
   * manager is subscribed, at most once every five seconds.
   * @see com.tridium.platDataRecovery.block.BDataRecoveryBlockManager#recalculateSpace
   */
  public static final Topic sizesUpdated = newTopic(0, null);

  /**
   * Fire an event for the {@link #sizesUpdated sizesUpdated} topic.
   * @see #sizesUpdated
   * @param event the event to be fired
   * @see javax.baja.sys.BComponent#fire fire
   * @see javax.baja.sys.BComponent
   */
  public void fireSizesUpdated(BValue event) { fire(sizesUpdated, event, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRecoveryBlockManager.class);

  //?????????????????? DEBUGGING ROUTINES ?????????????????//
  /**
   * Enables debug timing output.  Set from the
   * niagara.platDataRecovery.blockDebug system property.
   */
  protected static boolean debug = false;

  /**
   * Should we terminate at the first sign of corruption discovered
   * during a data recovery restore.
   */
  protected static boolean failFast = false;

  static
  {
    try
    {
      // Both flags are read once, when the class loads. Changing the system properties later has
      // no effect, and any failure leaves both false.
      debug = System.getProperty("niagara.platDataRecovery.blockDebug", "false").equalsIgnoreCase("true");

      failFast = System.getProperty("niagara.platDataRecovery.exitOnRestoreFailure", "false").equalsIgnoreCase("true");
    }
    catch(Exception quite) {} //flag not set
  }

  //?????????????????? LOGGING ROUTINES ?????????????????//
  /**
   * Logging
   */
  protected static final Log log = Log.getLog("platDataRecovery.manager");

  protected static final Comparator DATA_RECOVERY_BLOCK_COMPARATOR =
  new Comparator()
  {
    public final int compare(Object a, Object b)
    {
      // Block ordering is whatever DataRecoveryBlock.compareTo defines.
      return ((DataRecoveryBlock) a).compareTo((DataRecoveryBlock) b);
    }
  };

  public static final Comparator DEFAULT_RECOVERY_MANAGER_COMPARATOR =
  new Comparator()
  {
    public final int compare(Object a, Object b)
    {
      BDataRecoveryBlockManager managerA = (BDataRecoveryBlockManager) a;
      BDataRecoveryBlockManager managerB = (BDataRecoveryBlockManager) b;

      // Managers sort ascending by free space, so the one with the least free space comes first.
      if (managerA.getFreeSpace() > managerB.getFreeSpace())
        return 1;
      else if (managerB.getFreeSpace() > managerA.getFreeSpace())
        return -1;
      return 0;
    }
  };

  /**
   * Sorts active files by their length, largest file first.
   */
  public static final Comparator DEFAULT_ACTIVE_FILE_COMPARATOR =
  new Comparator()
  {
    public final int compare(Object a, Object b)
    {
      File fileA = (File)a;
      File fileB = (File)b;

      // Length is read from disk on each comparison, so larger active files sort first.
      if (fileA.length() < fileB.length())
        return 1;
      else if (fileB.length() < fileA.length())
        return -1;
      return 0;
    }
  };

  public static final Comparator PERSISTENT_FILE_COMPARATOR =
  new Comparator()
  {
    public final int compare(Object a, Object b)
    {
      File fileA = (File)a;
      File fileB = (File)b;

      // The name up to the first '.' must be a decimal number, for example "42.drf" sorts as 42.
      // The comparison is numeric, so 9 comes before 10. A name without '.' or with a non-numeric
      // prefix throws.
      String nameA = fileA.getName().substring(0, fileA.getName().indexOf('.'));
      String nameB = fileB.getName().substring(0, fileB.getName().indexOf('.'));

      long seqNumA = Long.parseLong(nameA);
      long seqNumB = Long.parseLong(nameB);

      if (seqNumA < seqNumB)
        return -1;
      else if (seqNumB < seqNumA)
        return 1;
      return 0;
    }
  };

  /**
   * This is used to quickly determine whether directories have been setup.
   * If this flag is true, then we know the directories have been setup.    
   */
  protected static boolean dirsInitialized = false;

  /**
   * This is the directory to place flushed ".drf" files when they are ready to become
   * persistent on disk.
   */
  protected static File persistentDirectory = null;

  /**
   * This is the directory to store the active ".drf" files.  These files
   * are still in process.
   */
  protected static File activeDirectory = null;

  /**
   * locks need to be placed around all access to the active and persistent directories
   * please use these locks!
   */
  public static final Object persistentDirectoryMonitor = new Object();
  public static final Object activeDirectoryMonitor = new Object();

  /**
   * this is the size of chunks on the RAM disk.  Given this size we need to round
   * all allocations of space to block boundaries.
   */
  protected static int chunkSize = -1;

  /**
   * we keep the total number of chunks around to give us a way to make sure
   * we are calculating some number correctly.
   */
  protected static int totalChunks = -1;

  ///////////// DATA ///////////// DATA ///////////// DATA ///////////// DATA ///////////// DATA /////////////
  private int overheadSpaceAttribute;
  private int usedSpaceAttribute;
  private int freeSpaceAttribute;

  protected Object sizeMonitor; //locking the sizes

  long lastMillisFired;

  /**
   * Used as the data structure for all block management
   */
  protected ArrayList blocks;

  /**
   * blocks has lose synchronization to PERMIT reading
   * this is used to lock all writes
   * this is used to write lock all reads when re-introduction occurs
   */
  protected Object blocksMonitor;

  //is the active file correctly open
  protected boolean activeFileOpen;

  //File to serialize block to/from
  protected File file;

  /**
   * the number of chunks still free, recomputed in recalculateSpace
   */
  protected int remainingChunks;


  ////////////////////////////////////////////////////////////////
  //  Public methods
  ////////////////////////////////////////////////////////////////

  /**
   * Called to open and synchronize the specified file over the active file.
   */
  public abstract void openActiveFile(String filename) throws Exception;
  public abstract void closeActiveFile() throws Exception;

  /**
   * Called to read the fileSpaces from disk, and initialize memory
   */
  protected abstract void readFromActive() throws Exception;

  /**
   * Called to write all fileSpaces to disk
   */
  protected abstract void writeToActive() throws Exception;

  /**
   * This causes a logical formatting of the activeFile
   */
  protected abstract void formatActiveFile() throws Exception;

  /**
   * Append new data recovery data to the end of the descendant's recovery data set.
   */
  public abstract boolean appendData(byte dataRecoverySourceId, byte[] key, byte[] payload) throws DataRecoveryException;

  public abstract boolean updateData(byte dataRecoverySourceId, byte[] key, byte[] payload) throws DataRecoveryException;

  /**
   * Sets up the active and persistent directories, creating them if needed.
   */
  public static final void initializeDirectories(String activePath, String persistentPath) throws Exception
  {
    boolean logTrace = log.isTraceOn();

    if (dirsInitialized && logTrace) log.trace("Data recovery active directory already initialized");

    //if the path is already the same we are good
    if (!dirsInitialized || !activePath.equals(activeDirectory.getAbsolutePath()))
    {
      // The comparison is against the absolute path, so a relative path is re-applied on every
      // call.
      if (logTrace) log.trace("Setting active data recovery directory to: " + activePath);
      synchronized (activeDirectoryMonitor)
      {
        activeDirectory = new File(activePath);
        if (activeDirectory.exists())
        {
          if (activeDirectory.isDirectory() == false)
          {
            log.error("Active data recovery file already exists but is not a directory.");
            throw new BajaRuntimeException("Active data recovery file already exists but is not a directory");
          }
        }
        else if (activeDirectory.mkdirs() == false)
        {
          log.error("Failed to create active data recovery directory: " + activeDirectory.getAbsolutePath());
          throw new BajaRuntimeException("Failed to create active data recovery directory");
        }
      }
    }

    if (dirsInitialized && logTrace) log.trace("Data recovery persistent directory already initialized");

    if (!dirsInitialized || !persistentPath.equals(persistentDirectory.getAbsolutePath()))
    {
      if (logTrace) log.trace("Setting persistent data recovery directory to: " + persistentPath);
      synchronized (persistentDirectoryMonitor)
      {
        persistentDirectory = new File(persistentPath);
        if (persistentDirectory.exists())
        {
          if (persistentDirectory.isDirectory() == false)
          {
            log.error("Persistent data recovery file already exists but is not a directory.");
            throw new BajaRuntimeException("Persistent data recovery file already exists but is not a directory");
          }
        }
        else if (persistentDirectory.mkdirs() == false)
        {
          log.error("Failed to create persistent data recovery directory: " + persistentDirectory.getAbsolutePath());
          throw new BajaRuntimeException("Failed to create persistent data recovery directory");
        }
      }
    }

    // This flag is set only after both directories exist. A throw above leaves it unchanged.
    dirsInitialized = true;
  }

  /**
   * this method scans the data recovery directories to determine if any recovery
   * data exists in either directory.
   */
  public static final boolean recoveryDataExists() throws DataRecoveryException
  {
    File[] filesArray = null;
    int i=0;

    boolean ret = false;

    if (!dirsInitialized)
      throw new DataRecoveryStoreUnavailableException("Data recovery directories are not initialized");

    // Any persistent file counts, even an empty one. Active files count only if non-empty.
    synchronized (persistentDirectoryMonitor)
    {
      filesArray = persistentDirectory.listFiles(BDataRecoveryService.DATA_RECOVERY_FILE_FILTER);

      if ((filesArray != null) && filesArray.length != 0)
      {
        ret = true;
      }
    }

    if (!ret)
    {
      synchronized (activeDirectoryMonitor)
      {
        filesArray = activeDirectory.listFiles(BDataRecoveryService.DATA_RECOVERY_FILE_FILTER);
        if ((filesArray != null) && filesArray.length != 0)
        {
          // any non-empty active file counts as recovery data
          for (i = 0; i < filesArray.length; i++)
            if (BDataRecoveryService.lengthOfFile(filesArray[i]) != 0)
            {
              ret = true;
              break;
            }
        }
      }
    }

    return ret;
  }

  /**
   * this is used to determine sizes
   */
  protected final void recalculateSpace() throws DataRecoveryException
  {
    // Sizes can only be derived from an open active file. Otherwise this throws instead of
    // reporting stale values.
    if (!activeFileOpen)
      throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");

    // Lock order is blocksMonitor, then sizeMonitor. Taking them in the other order elsewhere
    // could deadlock.
    synchronized (blocksMonitor)
    {
      if (log.isTraceOn()) log.trace("Recalculating allocation sizes for file: " + file.getName());

      DataRecoveryBlock dataBlock = null;
      Iterator iter = blocks.iterator();

      int freeSpace = 0;
      int usedSpace = 0;
      int overheadSpace = 0;

      // The chunk budget is refilled only when rounding is enabled. With the default chunk size of
      // -1 the per-block sizes are summed as they are.
      if (chunkSize > 0)
        remainingChunks = totalChunks;

      while (iter.hasNext() == true)
      {
        dataBlock = (DataRecoveryBlock)iter.next();

        if(chunkSize <= 0)
        {
          freeSpace += dataBlock.getFreeSpace() ;
            
          usedSpace += dataBlock.getUsedSpace();
          overheadSpace += dataBlock.getOverheadSpace();
        }
        else
        {
          // state 0 is an empty block
          if(dataBlock.getBlockState() != 0)
          {
            // round the block up to whole chunks; the rounding counts as overhead
            int blockCount = dataBlock.getTotalSize() / chunkSize;
            if ( (dataBlock.getTotalSize() % chunkSize) != 0)
              blockCount++;
            // Rounding up to whole chunks, for example with a chunk size of 512 and a block of
            // 1300 bytes: 1300 / 512 = 2 with a remainder of 276, so 3 chunks are used and 1536 -
            // 1300 = 236 bytes are counted as overhead.
            int difference = (blockCount * chunkSize) - dataBlock.getTotalSize(); 
            usedSpace += dataBlock.getUsedSpace();
            overheadSpace += dataBlock.getOverheadSpace() + difference;

            remainingChunks -= blockCount;
            // Free space is rebuilt from the chunks not yet consumed rather than from the blocks'
            // own free space. Empty blocks are skipped in this mode, so if every block is empty it
            // stays 0 until the capacity check below.
            freeSpace = remainingChunks * chunkSize;
          }
        }
      }

      synchronized(sizeMonitor)
      {
        // A capacity of 0 means not yet fixed. The first recalculation freezes it at the sum of
        // the three sizes, and later calls keep it.
        if(getMaxCapacity() == 0)
        {
          if (log.isTraceOn())
            log.trace("In BDataRecoveryBlockManager::recalculateSpace(), setting maxCapacity to: " + (freeSpace + usedSpace + overheadSpace));
          setMaxCapacity(freeSpace + usedSpace + overheadSpace);
        }
        else
        {
          if (log.isTraceOn())
            log.trace("In BDataRecoveryBlockManager::recalculateSpace(), maxCapacity was already set to: " + getMaxCapacity());

          // keep the free space consistent with the max capacity
          if(usedSpace + freeSpace + overheadSpace != getMaxCapacity())
            freeSpace = getMaxCapacity() - usedSpace - overheadSpace;

          // After the adjustment, free space is capacity minus used minus overhead, for example
          // 10000 - 6000 - 500 = 3500. When nothing is used or spent on overhead, free space
          // equals the capacity and the whole chunk budget is restored.
          if (chunkSize > 0 && freeSpace == getMaxCapacity())
            remainingChunks = totalChunks;
        }

        try
        {
          // The setters reject negative sizes, so a free space pushed below zero by the adjustment
          // surfaces here as a DataRecoveryException.
          setUsedSpace(usedSpace);
          setFreeSpace(freeSpace);
          setOverheadSpace(overheadSpace);
        }
        catch(Exception e)
        {
          throw new DataRecoveryException("Error while recalculating sizes: ", e);
        }

        //throw sizes updated event
        if(isSubscribed())
        {
          long currentTime = System.currentTimeMillis();

          // Events are throttled to at most one per 5000 ms. Because lastMillisFired starts at 0,
          // the first recalculation while subscribed always fires.
          if (currentTime - lastMillisFired > 5000)
          {
            fireSizesUpdated(null);
            lastMillisFired = currentTime;
          }
        }

        //TRACE THE NEW CALCULATIONS
        if(log.isTraceOn()) log.trace("In BDataRecoveryBlockManager::recalculateSpace(), free space is now: " + freeSpace);
        if(log.isTraceOn()) log.trace("In BDataRecoveryBlockManager::recalculateSpace(), used space is now: " + usedSpace);
        if(log.isTraceOn()) log.trace("In BDataRecoveryBlockManager::recalculateSpace(), overhead space is now: " + overheadSpace);
      }
    }
  }

  /*
   * this method reads all events from the active file directory
   */
  public static final DataRecoveryLinkedList replayActiveRecoveryData()
  {
    return replayActiveRecoveryData(DEFAULT_ACTIVE_FILE_COMPARATOR);
  }

  /*
   * this method reads all events from the active file directory
   */
  public static final DataRecoveryLinkedList replayActiveRecoveryData(Comparator comparator)
  {
    // A null comparator falls back to sorting largest file first.
    if (comparator == null)
      return replayActiveRecoveryData();

    File filesArray[];
    int i = 0, filesArrayLength = 0;
    long seqNum = 0;
    DataRecoveryLinkedList dataList = new DataRecoveryLinkedList();

    // Before the directories are set up, this returns an empty list instead of throwing.
    if (!dirsInitialized)
      return dataList;

    synchronized (activeDirectoryMonitor)
    {
      filesArray = activeDirectory.listFiles(BDataRecoveryService.DATA_RECOVERY_FILE_FILTER);

      if (filesArray != null)
      {
        filesArrayLength = filesArray.length;

        //sort the files
        log.trace("Sorting active file database for replay...");
        SortUtil.sort(filesArray, filesArray, comparator);

        for(i = 0; i < filesArrayLength; i++)
        {
          // With trace on, each active file is read an extra time just to log its sequence number.
          if (log.isTraceOn())
          {
            seqNum = BDataRecoveryService.extractActiveSequenceNumberFromRecoveryData(
              replayRecoveryDataHelper(filesArray[i], true));
            log.trace("Replaying active file " + (i + 1) + " of " + filesArrayLength + ", sequence number is " + seqNum);
          }

          //replay the file
          dataList.addAll(replayRecoveryDataHelper(filesArray[i], true));
        }
      }
    }

    return dataList;
  }
  /*
   * this method reads all events from the persistent file directory
   */
  public static final DataRecoveryLinkedList replayPersistentRecoveryData()
  {
    File filesArray[];
    int i = 0;
    int filesArrayLength = 0;
    DataRecoveryLinkedList dataList = new DataRecoveryLinkedList();

    if (!dirsInitialized)
      return dataList;

    synchronized (persistentDirectoryMonitor)
    {
      filesArray = persistentDirectory.listFiles(BDataRecoveryService.DATA_RECOVERY_FILE_FILTER);

      if (filesArray != null)
      {
        filesArrayLength = filesArray.length;

        //sort the files by sequence number
        log.trace("Sorting persistent file database for replay...");
        SortUtil.sort(filesArray, filesArray, PERSISTENT_FILE_COMPARATOR);

         for(i = 0; i < filesArrayLength; i++)
         {
          log.trace("Replaying persistent file " + (i + 1) + " of " + filesArrayLength);

          //replay the file
          dataList.addAll(replayRecoveryDataHelper(filesArray[i], false));
        }
      }
    }
    return dataList;
  }
  /*
   * this method reads the events of the last persistent file
   */
  public static final DataRecoveryLinkedList replayLastPersistentFile()
  {
    File filesArray[];
    DataRecoveryLinkedList dataList = new DataRecoveryLinkedList();

    if (!dirsInitialized)
      return dataList;

    synchronized (persistentDirectoryMonitor)
    {
      filesArray = persistentDirectory.listFiles(BDataRecoveryService.DATA_RECOVERY_FILE_FILTER);

      if (filesArray != null)
      {
        //sort the files by sequence number
        log.trace("Sorting persistent file database for last replay...");
        SortUtil.sort(filesArray, filesArray, PERSISTENT_FILE_COMPARATOR);

        // The list is sorted ascending, so the last entry has the highest sequence number.
        if (filesArray.length != 0)
        {
          log.trace("Replaying last persistent file \"" + filesArray[filesArray.length - 1] + '\"');

          //replay the file
          dataList.addAll(replayRecoveryDataHelper(filesArray[filesArray.length - 1], false));
        }
      }
    }
    return dataList;
  }

  /*
   * this method restores all events from the persistent and active file directories.
   */
  public static final void replayRecoveryData(HashMap dataRecoverySources)
  {
    replayRecoveryData(dataRecoverySources, DEFAULT_ACTIVE_FILE_COMPARATOR);
  }
  /*
   * this method restores all events from the persistent and active file directories.
   */
  public static final void replayRecoveryData(HashMap dataRecoverySources, Comparator comparator)
  {
    if (comparator == null)
    {
      replayRecoveryData(dataRecoverySources);
      return;
    }

    if (!dirsInitialized)
    {
      log.error("Directories are not initialized, can not replay data at this time");
      return;
    }

    if (dataRecoverySources == null)
    {
      log.error("Provided dataRecoverySources null, can not replay data");
      return;
    }

    File filesArray[];

    try
    {
      // Persistent files are restored before active ones. Within each directory, the listing is
      // sorted so persistent files go oldest sequence number first.
      synchronized (persistentDirectoryMonitor)
      {
        filesArray = persistentDirectory.listFiles(BDataRecoveryService.DATA_RECOVERY_FILE_FILTER);

        if (filesArray != null)
        {
          //sort the files by sequence number
          log.trace("Sorting persistent file database for replay...");
          SortUtil.sort(filesArray, filesArray, PERSISTENT_FILE_COMPARATOR);

          for(int i = 0; i < filesArray.length; i++)
          {
            log.trace("Replaying persistent file " + (i + 1) + " of " + filesArray.length);

            //replay the file
            restoreRecoveryDataHelper(replayRecoveryDataHelper(filesArray[i], false), dataRecoverySources);
          }
        }
      }

      synchronized (activeDirectoryMonitor)
      {
        filesArray = activeDirectory.listFiles(BDataRecoveryService.DATA_RECOVERY_FILE_FILTER);

        if (filesArray != null)
        {
          //sort the files
          log.trace("Sorting active file database for replay...");
          SortUtil.sort(filesArray, filesArray, comparator);

          for(int i = 0; i < filesArray.length; i++)
          {
            if (log.isTraceOn())
            {
              long seqNum = BDataRecoveryService.extractActiveSequenceNumberFromRecoveryData(
                replayRecoveryDataHelper(filesArray[i], true));

              log.trace("Replaying active file " + (i + 1) + " of " + filesArray.length + ", sequence number is " + seqNum);
            }

            //replay the file
            restoreRecoveryDataHelper(replayRecoveryDataHelper(filesArray[i], true), dataRecoverySources);
          }
        }
      }
    }
    catch (DataRecoveryTooLargeEventEncounteredException tooLarge)
    {
      IDataRecoveryRecord recordTooLarge = tooLarge.getRecord();
      log.warning("Encountered Data Recovery Too Large Event");

      byte[] bytesOfLargeEvent = recordTooLarge.getData();
      try
      {
        ByteBuffer buf = new ByteBuffer(bytesOfLargeEvent);

        // The too-large record's data starts with an encoded BAbsTime followed by an encoded BOrd,
        // and both are decoded from the same buffer in that order.
        BAbsTime largeEventTimestamp = (BAbsTime) BAbsTime.DEFAULT.decode(buf);
        BOrd sourceOfError = (BOrd) BOrd.DEFAULT.decode(buf);

        log.error("Data Recovery encountered an event from source \""+sourceOfError+"\" that was too large to restore.");
        log.error("The station cannot be completely restored.  Station is current as of "+largeEventTimestamp);
      }
      catch (IOException e)
      {
        log.error("Error decoding Data Recovery Too Large data, can not print");
      }
    }

    // Every source is told the restore is complete, even after a too-large event stops the replay
    // early.
    Iterator iter = dataRecoverySources.entrySet().iterator();
    Map.Entry sourceEntry = null;
    while(iter.hasNext())
    {
      sourceEntry = (Map.Entry) iter.next();
      ((BIDataRecoverySource)sourceEntry.getValue()).dataRecoveryRestoreComplete();
    }
  }

  /**
   * this method actually reads the file as a stream of blocks.
   * Once the EOF is reached, we are finished.
   */
  public static final DataRecoveryLinkedList replayRecoveryDataHelper(File fileToReplay, boolean isActive)
  {
    boolean logTrace = log.isTraceOn();

    if (logTrace) log.trace("Replaying file name: " + fileToReplay.getName());

    DataRecoveryLinkedList dataList = new DataRecoveryLinkedList();

    int recordCount = 0;
    boolean corruptedBlockDetected = false;
    DataRecoveryBlock dataRecoveryBlock = null;

    DataInputStream recoveryFileIS = null; 

    try
    {
      recoveryFileIS = new DataInputStream(new FileInputStream(fileToReplay));
    }
    catch(FileNotFoundException notFound)
    {
      log.error("File not found: " + fileToReplay.getName(), notFound);
      return new DataRecoveryLinkedList();
    }

    // Limit the size of a block to the size of the file
    // so that a bogus block header can't make us
    // allocate too much space.
    final long fileLength = BDataRecoveryService.lengthOfFile(fileToReplay);
    // The cap is a static field shared by every replay, so it always holds the length of the file
    // most recently opened. It is set before the first block is read.
    DataRecoveryBlock.maxReadSize = fileLength;

    try
    {
      while(true)
      {
        // This counts every block read, including free blocks and the read that fails, so the
        // number in the warning is the 1-based position of the failing block in the file.
        recordCount++;
        dataRecoveryBlock = DataRecoveryBlock.read(recoveryFileIS);

        //we expect this loop to end on an EOF

        // state 0 is an empty block
        if(dataRecoveryBlock.getBlockState() == 0)
        {
          if(logTrace) log.trace("Ignoring free block of size " + dataRecoveryBlock.getTotalSize() + " in data recovery file.");
          continue;
        }

        dataList.addLast(new DataRecoveryRecord(dataRecoveryBlock.getSpaceIdentifier(),
        dataRecoveryBlock.getKeyInSourceSpaceCopy(),
        dataRecoveryBlock.getPayloadCopy()));
      }
    }
    catch(EOFException endOfFile)
    {
      // this is the expected exception for normal EOF.
      if(logTrace) log.trace("Reached expected EOF in data recovery file.");
    }
    catch (DataRecoveryBlockInvalidException dataRecoveryBlockException)
    {
      log.warning("Data recovery block "+recordCount+" was determined to be corrupted ("+dataRecoveryBlockException.getMessage()+"), data may be lost");

      // this is likely a corrupted or truncated file
      corruptedBlockDetected = true;

      // A bad start marker means the previous block may have run past its real end, so the record
      // read just before it is dropped as well. A bad end marker keeps every record read so far.
      if (dataRecoveryBlockException.wasMagicStartByteInvalid())
      {
        // we won't be able to trust anything.  Lets remove the last record from the dataList
        if (dataList.size() > 0)
          dataList.removeLast();
      }
      else if (dataRecoveryBlockException.wasMagicEndByteInvalid())
      {
        // don't remove any more records, assume good records up to this point
      }
    }
    catch(Exception generalException)
    {
      //this should NEVER happen but be sure it doesn't wreck the system

      log.error("General exception occured while reading data recovery block, error occured on record " + recordCount + ':', generalException);

      corruptedBlockDetected = true;
    }

    try
    {
      recoveryFileIS.close();
      recoveryFileIS = null;
    }
    catch(IOException whyCloseFailed)
    {
    }

    // corrupted persistent files are not replayed at all
    if ((corruptedBlockDetected == false) || (isActive == true))
    {
      return dataList;
    }
    else
    {
      // A persistent file with any corruption contributes no records at all. An active file keeps
      // the records read before the failure.
      return new DataRecoveryLinkedList();
    }
  }

  private static final void restoreRecoveryDataHelper(DataRecoveryLinkedList dataList, HashMap dataRecoverySources)
  {
    if (dataList == null)
      return;

    if (dataRecoverySources == null)
      return;

    BIDataRecoverySource dataSource = null;
    IDataRecoveryRecord dataRecord = null;

    while(!dataList.isEmpty())
    {
      // Records are removed as they are restored, so the list passed in is empty on a normal
      // return.
      dataRecord = dataList.remove(0);

      // records from source 0 originate from the service itself
      if(dataRecord.getDataRecoverySourceIdentifier() == 0)
      {
        BBlob keyAsBlob = null;
        boolean foundTooLargeEvent = false;

        try
        {
          // Records from source 0 carry a BBlob-encoded key. A key that fails to decode skips only
          // that record, and a source-0 record that is not the too-large marker still goes on to
          // the lookup below.
          keyAsBlob = (BBlob)BBlob.DEFAULT.decode(new ByteBuffer(dataRecord.getKey()));
          if (keyAsBlob.equals(BDataRecoveryService.TOO_LARGE_EVENT_AS_BLOB))
            foundTooLargeEvent = true;
        }
        catch (Exception decodingFailure)
        {
          log.warning("Unable to decode record that originated from service, ignoring record.");
          continue;
        }

        // This exception is caught only in replayRecoveryData. It aborts every remaining
        // persistent and active file, not just the current record.
        if (foundTooLargeEvent)
          throw new DataRecoveryTooLargeEventEncounteredException(
            "Encountered Too Large Event while restoring data.", dataRecord);
      }

      // The map must be keyed by Byte objects. A key of another type, such as Integer, never
      // matches and the record is dropped with a warning.
      dataSource = (BIDataRecoverySource) dataRecoverySources.get(new Byte(dataRecord.getDataRecoverySourceIdentifier()));

      if(dataSource != null)
      {
        try
        {
          dataSource.dataRecoveryRestore(dataRecord);
        }
        catch (Exception e)
        {
          log.error("Exception restoring data recovery record", e);
          try
          {
            // Exiting keeps the unrestored records on disk for a later attempt. Without failFast,
            // a failing source loses only that record and the replay continues.
            if (failFast)
            {
              log.error("Data recovery Source indicated an error on restore, closing VM to preserve corrupted records.");
              System.exit(-1);
            }
          }
          catch (Exception hmmException) {}
        }
      }
      else
      {
        log.warning("Ignoring record with source byte " + dataRecord.getDataRecoverySourceIdentifier() + ", no BIDataRecoverySource available");
      }
    }
  }

  public static final long getLastPersistentFileNumber()
  {
    if (!dirsInitialized)
      return -1;
    long ret = -1;

    synchronized (persistentDirectoryMonitor)
    {
      File[] filesArray = persistentDirectory.listFiles(BDataRecoveryService.DATA_RECOVERY_FILE_FILTER);

      if (filesArray != null)
      {
        //sort the files by sequence number
        log.trace("Sorting persistent file database for last persistent file name...");
        SortUtil.sort(filesArray, filesArray, PERSISTENT_FILE_COMPARATOR);

        if (filesArray.length != 0)
        {
          File lastFile = filesArray[filesArray.length - 1];
          String lastNumStr = lastFile.getName().substring(0, lastFile.getName().indexOf('.'));
          // The same name rule as PERSISTENT_FILE_COMPARATOR applies. The result is -1 when the
          // directories are not set up or the directory holds no recovery files.
          ret = Long.parseLong(lastNumStr);
        }
      }
    }

    return ret;
  }

  /**
   * get the persistent directory or die trying
   */
  public static final File getPersistentDirectory() throws DataRecoveryException
  {
    if (!dirsInitialized)
      throw new DataRecoveryStoreUnavailableException("data recovery directories are not initialized");
    return persistentDirectory;
  }

  /**
   * get the active directory or die trying
   */
  public static final File getActiveDirectory() throws DataRecoveryException
  {
    if (!dirsInitialized)
      throw new DataRecoveryStoreUnavailableException("data recovery directories are not initialized");
    return activeDirectory;
  }

  /**
   * Takes a source byte and data recovery key byte array and creates a
   * combined byte array.  The first byte is the source space identifier
   * and next n bytes are the source space key.
   */
  public static final BBlob createCombinedKey(byte sourceIdentifier, byte[] recoveryKey)
  {
    // The source byte is prepended to the key, for example source 3 with key {10, 11} gives {3,
    // 10, 11}. A null key throws.
    byte[] combined = new byte[1 + recoveryKey.length];

    combined[0] = sourceIdentifier;
    System.arraycopy(recoveryKey, 0, combined, 1, recoveryKey.length);

    return BBlob.make(combined);
  }

  /**
   * extract the source identifier from the first byte of the combined key.
   */
  public static final byte getSourceFromCombinedKey(BBlob combinedKey)
  {
    return combinedKey.byteAt(0);
  }

  public static final byte[] getRecoveryKeyFromCombinedKey(BBlob combinedKey)
  {
    // The combined key must hold at least the source byte. An empty blob gives a negative array
    // length and throws.
    byte[] recoveryKey = new byte[combinedKey.length() - 1];
    combinedKey.copyBytes(1, recoveryKey, 0, recoveryKey.length);
    return recoveryKey;
  }

  /*
   * this causes the manager to purge the data held in the associated file and not flush
   * the data
   */
  public final BBoolean doPurgeRecoveryData()
  {
    // While the lock is held the status reads "purging". The previous status is put back before
    // the lock is released, even when no file is open.
    synchronized(blocksMonitor)
    {
      BDataRecoveryBlockManagerStatus oldStatus = getCurrentManagerStatus();
      //hide the current status and publish "purging"
      setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.purging);

      if (activeFileOpen)
      {
        long startTime = 0;

        if (debug)
          startTime = Clock.ticks();

        try
        {
          // A failed format is swallowed, and the purge still reports TRUE and restores the
          // status.
          formatActiveFile();
        }
        catch(Exception fileCorruptionException)
        {
          // a failed format is ignored
        }

        if (debug)
          if (startTime != 0)
            System.out.println("BDataRecoveryBlockManager::doPurgeRecoveryData() took: " + (Clock.ticks() - startTime) + " ms");
      }

      // A purge requested while awaiting idle completes that wait, so the manager comes back idle
      // instead of awaitingIdle.
      if (oldStatus == BDataRecoveryBlockManagerStatus.awaitingIdle)
        setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.idle);
      else
        setCurrentManagerStatus(oldStatus);
    }

    return BBoolean.TRUE;
  }

  /**
   * write the used blocks of the active file to the specified persistent
   * file and re-format the active file.  The blockFlushed event is fired.
   *
   * @return true if the flush was successful, false otherwise
   */
  public final BBoolean doFlushRecoveryData(String fileName)
  {
    return doFlushRecoveryData(fileName, true);
  }
  
  /**
   * write the used blocks of the active file to the specified persistent
   * file and re-format the active file.
   *
   * @param fileName the name of the file to flush to
   * @param fireEvent whether a blockFlushed event should be fired
   *
   * @return true if the flush was successful, false otherwise
   */
  public final BBoolean doFlushRecoveryData(String fileName, boolean fireEvent)
  {
    // This is checked before any lock is taken or status is changed. A closed file reports FALSE
    // and the status is left as it is.
    if(!activeFileOpen)
    {
      return BBoolean.FALSE;
    }

    // Lock order is blocksMonitor, then persistentDirectoryMonitor.
    synchronized(blocksMonitor)
    {
      BDataRecoveryBlockManagerStatus oldStatus = getCurrentManagerStatus();
      //hide the current status and publish "flushing"
      setCurrentManagerStatus(BDataRecoveryBlockManagerStatus.flushing);

      // A single empty block is a freshly formatted file. The flush returns TRUE without creating
      // a file or firing blockFlushed.
      if (blocks.size() == 1)
      {
        // a single empty (state 0) block means the file is freshly formatted
        if (((DataRecoveryBlock)blocks.get(0)).getBlockState() == 0)
        {
          if(log.isTraceOn() == true) log.trace("Not flushing formatted data recovery block: " + this.getName());
          setCurrentManagerStatus(oldStatus);
          return BBoolean.TRUE;
        }
      }

      log.trace("Flushing data recovery block: " + this.getName() + "...");

      synchronized (persistentDirectoryMonitor)
      {
        //create the new persistent file and throw a warning if it exists

        File newFlushedFile = new File(persistentDirectory, fileName);

        // Refusing an existing name keeps an earlier flush from being overwritten. The active file
        // is left untouched, so its records remain.
        if (newFlushedFile.exists())
        {
          log.error("Persistent file with name: " + newFlushedFile + " already exists!");
          setCurrentManagerStatus(oldStatus);
          return BBoolean.FALSE;
        }

        // write to a working file first and rename it when complete
        String workingFileName = fileName + "_working";
        // The final name appears only after rename, so a reader never sees a partly written
        // persistent file under the final name.
        File newFlushedWorkingFile = new File(persistentDirectory, workingFileName);

        try
        {
          long startTime = 0;

          if (debug)
            startTime = Clock.ticks();

          if (newFlushedWorkingFile.createNewFile() == false)
          {
            log.error("Unable to create persistent file: " + newFlushedWorkingFile.getName() + ", can not flush");
            setCurrentManagerStatus(oldStatus);
            return BBoolean.FALSE;
          }

          Iterator iter = blocks.iterator();
          DataRecoveryBlock dataBlock = null;

          //use a buffered output stream because this method can block
          //so it should block in as few system calls as possible
          DataOutputStream flushedFileWriterStream = new DataOutputStream(
          new BufferedOutputStream(
          new FileOutputStream(newFlushedWorkingFile, false), 128000));

          int i = 0;

          // Only used blocks (state 1) are copied. Free blocks and pending blocks are left out,
          // and a pending block is only logged and dumped.
          while (iter.hasNext() == true)
          {
            dataBlock = (DataRecoveryBlock)iter.next();
            i++;

            // state 1 is a used block, state 2 a pending one
            if(dataBlock.getBlockState() == 1)
            {
              dataBlock.write(flushedFileWriterStream);
            }
            else if (dataBlock.getBlockState() == 2)
            {
              log.error("No blocks should have pending status at time of flush, block: " + i + " was pending.");
              dataBlock.visual(System.out);
            }

            flushedFileWriterStream.flush();
          }

          // The stream must be flushed and closed before the rename so that every buffered byte is
          // in the working file.
          flushedFileWriterStream.flush();
          try
          { flushedFileWriterStream.close(); } catch (Exception oops) {}

          //rename from working to final
          if (newFlushedWorkingFile.renameTo(newFlushedFile) == false)
          {
            log.error("Unable to rename persistent file: " + newFlushedWorkingFile.getName() + ", can not flush");
            setCurrentManagerStatus(oldStatus);
            return BBoolean.FALSE;
          }

          // sync the renamed file to disk
          FileOutputStream outstream = new FileOutputStream(newFlushedFile, true);
          try
          {
            // The renamed file is opened in append mode only to reach its descriptor for the sync.
            // The active file is formatted only after the sync succeeds.
            outstream.getFD().sync();
          }
          catch(SyncFailedException syncFailed)
          {
            log.error("Unable to synchronize persistent file: " + newFlushedFile.getName() + ", can not flush");
            setCurrentManagerStatus(oldStatus);
            return BBoolean.FALSE;
          }
          finally
          {
             try { outstream.close(); } catch (Exception foo) { }
          }

          // set the space manager as empty
          // note, we already hold all locks necessary
          formatActiveFile();

          if (debug)
            if (startTime != 0)
            {
              System.out.println("BDataRecoveryBlockManager::doFlushRecoveryData() took: " + (Clock.ticks() - startTime) + " ms");
            }
        }
        catch (Exception e)
        {
          // Any failure here happens before formatActiveFile completes, so the active file keeps
          // its records and can still be replayed.
          log.error("Error creating persistent file: ", e);
          setCurrentManagerStatus(oldStatus);
          return BBoolean.FALSE;
        }
      }

      setCurrentManagerStatus(oldStatus);
    }

    // The event is fired after both locks are released, so listeners run without holding them.
    if (fireEvent)
       fireBlockFlushed(null);

    return BBoolean.TRUE;
  }

  /*
   * used to hard dump the data recovery file to System.out
   */
  public final BBoolean doDumpRecoveryData()
  {
    synchronized(blocksMonitor)
    {
      visualDump(System.out);
    }
    return BBoolean.TRUE;
  }

  /**
   * used for deep debugging on the data recovery file.
   * prints the sizes and the state of every block, including the
   * keys and payloads of used blocks as HEX.
   */
  public void dump(PrintStream out)
  {
    // Nothing is printed while the active file is closed.
    if(!activeFileOpen)
    {
      return;
    }

    synchronized(blocksMonitor)
    {
      out.println("Active Path    :            " + activeDirectory);
      out.println("Persistant Path:            " + persistentDirectory);
      out.println("Status         :            " + getCurrentManagerStatus().getDisplayTag(BFacets.NULL));
      out.println("File Size      :            " + getMaxCapacity() + " bytes");
      out.println("Overhead Space :            " + getOverheadSpace() + " bytes");
      out.println("Free Space     :            " + getFreeSpace() + " bytes");

      out.println("Used Space     :            " + getUsedSpace() + " bytes");
      out.println("Blocks         :            ");
      out.println("{");

      DataRecoveryBlock currentBlock;
      int virtualOffset = 0;

      for (int i=0; i < blocks.size(); i++)
      {
        currentBlock = (DataRecoveryBlock)blocks.get(i);
        // The offset is the sum of the total sizes of earlier blocks, for example blocks of 100
        // and 200 bytes sit at 0 and 100, and the next block at 300.
        out.println("  Block Number [ " + i + " ] at offset: " + virtualOffset);
        out.println("  {");
        out.println("    Total Size           :  " + currentBlock.getTotalSize() + " bytes");
        out.println("    Header Size          :  " + currentBlock.getHeaderSize() + " bytes");
        out.println("    State                :  " + currentBlock.getBlockState());
        // state 0 is an empty block
        if(currentBlock.getBlockState() != 0)
        {
          out.println("    Source ID            :  " + currentBlock.getSpaceIdentifier());
           out.println("    Client Key Size      :  " + currentBlock.getKeyInSourceSpaceSize() + " bytes");
           out.println("    Client Key as String :  " + TextUtil.bytesToHexString(currentBlock.getKeyInSourceSpaceCopy()));
           out.println("    Payload Size         :  " + currentBlock.getPayloadSize() + " bytes");
           out.println("    Payload as String    :  " + TextUtil.bytesToHexString(currentBlock.payload) );        
        }
        else
          out.println("    Payload Size         :  " + currentBlock.getPayloadSize() + " bytes");
        out.println("  }");

        //increment the virtual offset
        virtualOffset += currentBlock.getTotalSize();
      }
      out.println("}");
      out.println();
   }
  }

  public void visualDump(PrintStream out)
  {
    if(!activeFileOpen)
    {
      return;
    }

    synchronized(blocksMonitor)
    {
      out.println("File Size     :            " + getMaxCapacity() + " bytes");
      out.println("Overhead Space:            " + getOverheadSpace() + " bytes");
      out.println("Free Space    :            " + getFreeSpace() + " bytes");
      out.println("Used Space    :            " + getUsedSpace() + " bytes");

      Iterator iterator = blocks.iterator();
      DataRecoveryBlock dataBlock = null;
      int i = 0;

      while(iterator.hasNext())
      {
        dataBlock = (DataRecoveryBlock)iterator.next();
        out.println("At index: " + i++);
        dataBlock.visual(out);
      }
      out.println();
    }
   }

  /**
   * True if there is no used or overhead space, irrespective of free space
   */
  public boolean isEmpty()
  {
    boolean result = false;

    // This reads the values cached by the last recalculateSpace, not the blocks themselves.
    if((overheadSpaceAttribute + usedSpaceAttribute) == 0)
      result = true;

    return result; 
  }

  public File getFile()
  {
    return file;
  }

  /**
   * Internal accessors
   */
  void setOverheadSpace(int arg) throws Exception
  {
    // Negative sizes are rejected and the previous value is kept.
    if (arg < 0)
      throw new Exception("Invalid overhead space size: " + arg);

    overheadSpaceAttribute = arg;
  }
  void setUsedSpace(int arg) throws Exception
  {
    if (arg < 0)
      throw new Exception("Invalid used space size: " + arg);

    usedSpaceAttribute = arg;
  }
  void setFreeSpace(int arg) throws Exception
  {
    if (arg < 0)
      throw new Exception("Invalid free space size: " + arg);

    freeSpaceAttribute = arg;
  }

  public int getOverheadSpace()
  {
    return overheadSpaceAttribute;
  }
  public int getUsedSpace()
  {
    return usedSpaceAttribute;
  }
  public int getFreeSpace()
  {
    return freeSpaceAttribute;
  }

  public BVector getSpaceRemote(Object wrapperSubject, Context x)
  {
    BVector spaceVector = new BVector();
    // The lock makes the three values come from the same recalculation.
    synchronized(sizeMonitor)
    {
      spaceVector.add("freespace", BInteger.make(freeSpaceAttribute));
      spaceVector.add("usedspace", BInteger.make(usedSpaceAttribute));
      spaceVector.add("overheadspace", BInteger.make(overheadSpaceAttribute));
    }
    return spaceVector;
  }

  /**
   * If the driver passes in the size of a chunk, then we will round all requests
   * to blocks larger than one chunk up to block boundaries.
   * @param size the cluster/block size of the RAM disk we are writing to.
   */
  public static final void setChunkSize(int size)
  {
    // This is shared by all managers. Any value of 0 or below disables rounding, and it must be set
    // before recalculateSpace to take effect.
    chunkSize = size;
  }

  /**
   * If the driver passes in the desired number of chunks, then we will attempt
   * to keep the number of chunks
   * @param chunks the number of chunks we should remain within.
   */
  public static final void setTotalChunks(int chunks)
  {
    // This is the chunk budget that recalculateSpace counts down when rounding is enabled.
    totalChunks = chunks;
  }

  public void spy(SpyWriter out) throws Exception
  {
    spy(out, true);
  }

  /**
   * The line of spy() that prints information about the
   * spaces in this file.
   *
   */
  public void spy(SpyWriter out, boolean withHeader) throws Exception
  {
    if(withHeader) super.spy(out);

    out.startProps("data recovery Block Manager " + getName() + " Sizes");
    synchronized(sizeMonitor)
    {
      out.prop("Current Status", getCurrentManagerStatus().encodeToString());
      out.prop("Maximum Capacity", getMaxCapacity());
      out.prop("Block Free Space", getFreeSpace());
      out.prop("Block Used Space", getUsedSpace());
      out.prop("Block Overhead Space", getOverheadSpace());
    }
    out.endProps();
  }

  /**
   * In order to run through all the IDataRecoveryRecords associated with a given source
   * we have to page through there blocks and find the used ones for the given source.
   * @return a linked list of IDataRecoveryRecords from this manager fitting the source type
   */
  public DataRecoveryLinkedList scanBlocksForSource(byte sourceId)
  {
    DataRecoveryLinkedList records = new DataRecoveryLinkedList();
    DataRecoveryRecord record = null;
    DataRecoveryBlock block = null;

    synchronized(blocksMonitor)
    {
      for (Iterator it = blocks.iterator(); it.hasNext(); )
      {
        block = (DataRecoveryBlock) it.next();
        // Only UsedDataRecoveryBlock instances are returned, and each record holds copies of the
        // key and payload.
        if (block instanceof UsedDataRecoveryBlock)
        {
          if (block.getSpaceIdentifier() == sourceId)
          {
            record = new DataRecoveryRecord(sourceId, block.getKeyInSourceSpaceCopy(), block.getPayloadCopy());
            records.addLast(record);
          }
        }
      }
    }

    return records;
  }

  ////////////////////////////////////////////////////////////////
  // Property Initializer
  ////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    this.overheadSpaceAttribute = 0;
    this.usedSpaceAttribute = 0;
    this.freeSpaceAttribute = 0;
    this.sizeMonitor = new Object();
    this.lastMillisFired = 0;
    // The block list stays null until a subclass reads the active file.
    this.blocks = null;
    this.blocksMonitor = new Object();
    this.activeFileOpen = false;
    this.file = null;
    this.remainingChunks = -1;
  }

  public BDataRecoveryBlockManager()
  {
    initFields();
  }
}

package com.tridium.platDataRecovery.block;

import com.tridium.platDataRecovery.BDataRecoveryService;
import com.tridium.platDataRecovery.exceptions.DataRecoveryBlockInactiveException;
import com.tridium.platDataRecovery.exceptions.DataRecoveryStoreFullException;
import com.tridium.platDataRecovery.exceptions.DataRecoveryStoreUnavailableException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.baja.dataRecovery.DataRecoveryException;
import javax.baja.dataRecovery.DataRecoveryTooLargeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Block manager implementation where only append operations are used.
 *
 */
public class BDataRecoveryBlockAppendManager
        extends BDataRecoveryBlockManager
{

    private DataOutputStream activeFileDataOutputStream;
    private FileOutputStream activeFileFileOutputStream;

    /**
     * @Override
     */
    public Type getType() {
        return TYPE;
    }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////


    public final void openActiveFile(String filename)
      throws Exception
    {
        // Trace state is sampled once so every trace check in this call agrees.
        boolean trace = BDataRecoveryBlockManager.log.isTraceOn();

        // The active directory must exist before any file is created or read in it.
        if (!dirsInitialized)
        {
            throw new DataRecoveryStoreUnavailableException("Data recovery directories are not initialized");
        }

        if (activeFileOpen)
        {
            if (trace==true) {
                BDataRecoveryBlockManager.log.trace("Data recovery active file already open");
            }

            // Reopening the same name is a no-op; a different name closes the current file first,
            // so only one active file is ever open.
            if (file.getName().equals(filename) ) {
                /// already open, nothing to do
                return;
            }

            // opening a different file name, close this file first
            closeActiveFile();
        }

        if (trace==true) {
            BDataRecoveryBlockManager.log.trace("Opening active data recovery store with filename: " + filename);
        }

        synchronized (activeDirectoryMonitor)
        {
            // The file handle is replaced under the directory monitor so creation and the
            // existence check are not interleaved with other directory work.
            file = new File(activeDirectory, filename);
            boolean newFile = false;

            if (!file.exists())
            {
                try {
                    file.createNewFile();
                    newFile = true;
                }
                catch (IOException ioe)
                {
                    BDataRecoveryBlockManager.log.error(
                            "Error creating active data recovery file with name: " + filename, ioe);
                    throw new DataRecoveryException(
                            "Error creating active data recovery file with name: " + filename, ioe);
                }
            }

            try
            {
                // Set before readFromActive(), which refuses to run unless the file is marked
                // open.
                activeFileOpen = true;

                if (!newFile)
                {
                    if (trace==true) {
                        BDataRecoveryBlockManager.log.trace(
                                "Active data recovery file already existed at: " + file.getCanonicalPath() + ", reading contents.");
                    }
                    // An existing file is replayed into the in-memory block list instead of being
                    // overwritten.
                    readFromActive();
                }
                else
                {
                    if (trace==true) {
                        BDataRecoveryBlockManager.log.trace("Formatting new active data recovery file at: " + file.getCanonicalPath());
                    }

                    synchronized (blocksMonitor)
                    {
                        if (blocks == null)
                        {
                            blocks = new ArrayList();
                        }
                        else
                        {
                            // A new file starts with a single free block spanning the full
                            // capacity, so stale blocks from a previous file must be cleared.
                            blocks.clear();
                        }

                        // start with a free block of the entire size of the store
                        DataRecoveryBlock freeBlock = new FreeDataRecoveryBlock(getMaxCapacity(), true);
                        blocks.add(freeBlock);

                        // Opened without append, so the new file is written from offset zero.
                        activeFileFileOutputStream = new FileOutputStream(file, false);
                        activeFileDataOutputStream = new DataOutputStream(activeFileFileOutputStream);

                        // update sizes
                        synchronized (sizeMonitor)
                        {
                            setUsedSpace(freeBlock.getUsedSpace());
                            setFreeSpace(freeBlock.getFreeSpace());
                            setOverheadSpace(freeBlock.getOverheadSpace());

                            // In chunk-aligned mode the whole store is free again, so every chunk
                            // is available.
                            if(chunkSize > 0) {
                                remainingChunks = totalChunks;
                            }

                            // Listeners are notified immediately on format; appends later throttle
                            // this to once per second.
                            if (isSubscribed())
                            {
                                fireSizesUpdated(null);
                                lastMillisFired = System.currentTimeMillis();
                            }
                        }
                    }
                }
            }
            catch (Exception ioe)
            {
                BDataRecoveryBlockManager.log.error(
                        "Error creating/reading active data recovery file: " + file.getName(), ioe);
                // Any failure after activeFileOpen was set is rethrown, and the open flag is
                // cleared.
                activeFileOpen = false;
                throw new DataRecoveryException(
                        "Error creating/reading active data recovery file: " + file.getName(), ioe);
            }
        }
    }

    /**
     * Close the current active file.
     */
    public final void closeActiveFile()
      throws Exception
    {
        // Closing twice is an error, so callers must track whether the file is open.
        if (!activeFileOpen)
        {
            throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
        }

        try {
            // Close failures are ignored so the file is still truncated or deleted below.
            activeFileDataOutputStream.close();
        }
        catch (Exception e) {}
        activeFileDataOutputStream = null;

        activeFileOpen = false;

        // On a chunk file system the file is kept but emptied; otherwise it is deleted, falling
        // back to truncation if delete fails.
        if (BDataRecoveryService.chunkFSPresent)
        {   // TRUNCATE the file
            try
            {
                // Opening with append false truncates the file to zero length; the stream is
                // closed right away.
                activeFileFileOutputStream = new FileOutputStream(file, false);
            }
            catch (Exception e)
            {
                BDataRecoveryBlockManager.log.warning("Error truncating the active file: " + file.getName(), e);
            }
            try
            {
                activeFileFileOutputStream.close();
            }
            catch (Exception e)
            {}
        }
        else if (!file.delete())
        {
            BDataRecoveryBlockManager.log.error(
                    "Could not delete active data recovery file: " + file.getName() + ", truncating instead");

            // if can't delete, try to truncate
            try
            {
                activeFileFileOutputStream = new FileOutputStream(file, false);
            }
            catch (Exception e)
            {
                BDataRecoveryBlockManager.log.warning("Error truncating the active file: " + file.getName(), e);
            }
            try
            {
                activeFileFileOutputStream.close();
            }
            catch (Exception e)
            {}
        }

        activeFileFileOutputStream = null;
        // Clearing file means a later openActiveFile must supply a name before any other
        // operation.
        file = null;
    }


    /**
     * Reads the blocks from the currently open active file.
     */
    protected final void readFromActive()
      throws Exception
    {
        // Requires openActiveFile to have set the open flag and file.
        if (!activeFileOpen)
        {
            throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
        }

        synchronized (blocksMonitor)
        {
            try
            {
                long displayReadTimeInMs = 0;
                if (debug)
                {
                    displayReadTimeInMs = Clock.ticks();
                }

                if (blocks != null)
                {
                    blocks.clear();
                }
                else
                {
                    blocks = new ArrayList();
                }

                long length = BDataRecoveryService.lengthOfFile(file);

                // Records the file length on DataRecoveryBlock before any block is parsed.
                DataRecoveryBlock.maxReadSize = length;

                long currentPosition = 0;
                long currentBlocksTotalSize = 0;

                // Use a data input stream to access data quickly
                DataInputStream activeFileInput = new DataInputStream(new FileInputStream(file));

                // iterate through each block
                while (currentPosition < length)
                {
                    if (debug)
                    {
                        System.out.println("ActiveFileInput.currentPosition: " + currentPosition);
                        System.out.println("ActiveFileInput.length(): " + length);
                    }

                    try
                    {
                        DataRecoveryBlock block = DataRecoveryBlock.read(activeFileInput);
                        // Position advances by each block's full size, header included, so the
                        // loop stops once the whole file has been consumed.
                        currentPosition += block.getTotalSize();

                        // With chunking, each block occupies whole chunks. Example: chunkSize 512
                        // and a 700-byte block gives 1 chunk plus a remainder, so 2 chunks, 1024
                        // bytes.
                        if(chunkSize > 0){
                            int chunks = block.getTotalSize() / chunkSize;

                            if((block.getTotalSize() % chunkSize) != 0) {   // if leftover we need a new chunk
                                chunks++;
                            }

                            currentBlocksTotalSize += (chunks * chunkSize);
                        }

                        blocks.add(block);
                    }
                    catch (DataRecoveryException dree)
                    {
                        // A corrupt block ends the scan, keeping the blocks read so far rather
                        // than discarding them all.
                        BDataRecoveryBlockManager.log.error("Error while reading in data recovery: ", dree);
                        // report error, but don't throw exception, otherwise old blocks will be lost.
                        break;
                    }
                }


                // fill out the rest of a DRF with a free block
                if(chunkSize <= 0) {
                    // When chunkSize is zero or negative, free space is measured from raw bytes
                    // read; positive sizes use the chunk-rounded total.
                    if (currentPosition < getMaxCapacity() ) {
                        int fillSize = (int) (getMaxCapacity() - currentPosition);
                        DataRecoveryBlock freeBlock = new FreeDataRecoveryBlock(fillSize, true);
                        blocks.add(freeBlock);
                    }
                } else {
                    if (currentBlocksTotalSize < getMaxCapacity() ) {
                        // Example: capacity 65536 with 40960 bytes in chunks leaves a 24576-byte
                        // free block at the end of the list.
                        int fillSize = (int) (getMaxCapacity() - currentBlocksTotalSize);
                        DataRecoveryBlock freeBlock = new FreeDataRecoveryBlock(fillSize, true);
                        blocks.add(freeBlock);
                    }
                }

                try
                {
                    activeFileInput.close();
                }
                catch (Exception e)
                {}

                // update output stream to point to the file
                activeFileFileOutputStream = new FileOutputStream(file, true);
                activeFileDataOutputStream = new DataOutputStream(activeFileFileOutputStream);

                if (debug)
                {
                    if (displayReadTimeInMs != 0) {
                        System.out.println("BDataRecoveryBlockManager::readFromActive() took: " +
                                (Clock.ticks() - displayReadTimeInMs) + " ms");
                    }
                }
            }
            catch (Exception e)
            {
                BDataRecoveryBlockManager.log.error("Error reading blocks: ", e);
                throw e;
            }
            // let main function handle exception, don't swallow here

            // update sizes
            recalculateSpace();
        }
    }

    /**
     * Writes the blocks to the currently open active file.  Does not perform a flush.
     */
    protected final void writeToActive()
            throws Exception
    {

    }

    /**
     * Formats the currently active file.
     */
    protected final void formatActiveFile()
      throws Exception
    {
        // Formatting resets memory and the file to one full-size free block, dropping all stored
        // data.
        if (!activeFileOpen)
        {
            throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
        }

        synchronized (blocksMonitor)
        {
            if (blocks == null)
            {
                blocks = new ArrayList();
            }
            else
            {
                blocks.clear();
            }

            // start with a free block of the entire size of the store
            DataRecoveryBlock freeBlock = new FreeDataRecoveryBlock(getMaxCapacity(), true);
            blocks.add(freeBlock);

            try
            {
                try {
                    if (activeFileDataOutputStream != null)
                    {
                        activeFileDataOutputStream.close();
                        activeFileDataOutputStream = null;
                    }
                }
                catch (Exception e) {}

                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        BDataRecoveryBlockManager.log.error("Error creating data recovery file in format.");
                        // Returns without updating the size counters, even though the block list
                        // was already reset.
                        return;
                    }
                }

                // Append false truncates the file so the on-disk contents match the empty block
                // list.
                activeFileFileOutputStream = new FileOutputStream(file, false);
                activeFileDataOutputStream = new DataOutputStream(activeFileFileOutputStream);
            }
            catch (Exception e)
            {
                // Errors are logged and swallowed; sizes are still reset below.
                BDataRecoveryBlockManager.log.error("Error formatting data recovery database: ", e);
            }


            // update sizes
            synchronized (sizeMonitor)
            {
                setUsedSpace(freeBlock.getUsedSpace());

                setFreeSpace(freeBlock.getFreeSpace());

                setOverheadSpace(freeBlock.getOverheadSpace());

                if(chunkSize > 0) {
                    remainingChunks = totalChunks;
                }

                if (isSubscribed())
                {
                    fireSizesUpdated(null);
                    lastMillisFired = System.currentTimeMillis();
                }
            }
        }
    }


////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////


    /**
     * Append a data value to the DSTF.
     *
     * @param valueType the type value
     * @param key an id value
     * @param value the data to be added
     * @return true if the data is successfully stored, false if not.
     * @throws DataRecoveryException if error occurs.
     */
    public final boolean appendData(byte valueType, byte[] key, byte[] value)
            throws DataRecoveryException
    {
        // Key and value must be non-null; their lengths feed the size calculation.
        if (!activeFileOpen)
        {
            throw new DataRecoveryStoreUnavailableException("Active data recovery file is not open.");
        }

        int chunksNeeded = 0;
        int requiredSpace = 0;

        // Not chunk aligned, so data of any size can be stored.
        if(chunkSize <= 0) {
            // A block needs its fixed header plus key and value bytes; anything larger than the
            // whole store can never fit.
            requiredSpace =  DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize + value.length + key.length;

            if (requiredSpace > getMaxCapacity()) {
                throw new DataRecoveryTooLargeException(value.length, getMaxCapacity(),
                        "Cannot store data with length of " + value.length);
            }

       } else { // If Chunk Aligned, the required space is rounded up to whole chunks,
                // including padding bytes. If chunksNeeded > totalChunks the data can
                // never fit in the DR Store.


            requiredSpace =  DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize + value.length + key.length;

            // Rounds up to whole chunks. Example: header 16, key 4, value 1000 is 1020 bytes; with
            // chunkSize 512 that is 1 chunk plus a remainder, so 2 chunks, 1024 bytes.
            chunksNeeded = requiredSpace / chunkSize;

            if ((requiredSpace % this.chunkSize) != 0) {
                chunksNeeded++;             // if leftover we need a new chunk
            }

            requiredSpace = (chunksNeeded * chunkSize);     // new required space is what we need including padding

            // Too large for the empty store is reported as too large; too large for the current
            // free space is reported below as store full.
            if (chunksNeeded > totalChunks)
            {
                throw new DataRecoveryTooLargeException(value.length, getMaxCapacity(),
                        "Cannot store data with length of " + value.length);
            }

        }

        UsedDataRecoveryBlock newUsedBlock;

        boolean retVal = true;

        synchronized (blocksMonitor)
        {
            BDataRecoveryBlockManagerStatus managerStatus = getCurrentManagerStatus();
            // Appends are accepted only while the manager is active or reserved.
            if (managerStatus != BDataRecoveryBlockManagerStatus.active &&
                    managerStatus != BDataRecoveryBlockManagerStatus.reserved)
            {
                throw new DataRecoveryBlockInactiveException(
                        "The current block is not active, append can not be accomplished at this time");
            }

            if(chunkSize <= 0) { // not chunk aligned, check against free space
                if (requiredSpace > getFreeSpace()) {
                    if (BDataRecoveryBlockManager.log.isTraceOn() == true) {
                        BDataRecoveryBlockManager.log.trace("Size of used block exceeds free space, forcing flush of block");
                    }
                    // A full store throws rather than returning false, so the caller can flush and
                    // retry.
                    throw new DataRecoveryStoreFullException();
                }
            }else{ // If chunk aligned check if size will fit in remaining number of chunks
                if(chunksNeeded > remainingChunks) {
                    if (BDataRecoveryBlockManager.log.isTraceOn() == true) {
                        BDataRecoveryBlockManager.log.trace("Size of used block (" + chunksNeeded + " chunks) exceeds remaining chunk space (" + remainingChunks + "), forcing flush of block");
                    }
                    throw new DataRecoveryStoreFullException();
                }
            }

            int usedBlockIndex = blocks.size() - 1;
            if (usedBlockIndex < 0)
            {
                BDataRecoveryBlockManager.log.error("Empty DataRecoveryBlockList when appending data.");
                return false;
            }

            // Append-only layout: the free space is always the last block, and state 0 marks it as
            // free.
            DataRecoveryBlock freeBlock = (DataRecoveryBlock) blocks.get(usedBlockIndex);  // Always get the last free block
            if (freeBlock.getBlockState() != 0)
            {
                /// should never occur, this is the case where the last block is full and there is no free space left
                throw new DataRecoveryStoreFullException();
            }

            // Determine where we need to add the data
            if (freeBlock.getFreeSpace() == requiredSpace)
            {
                // the free space is exactly the required size.  The free block will become the used block and added to the end.
                try
                {
                    newUsedBlock = new UsedDataRecoveryBlock(valueType, key.length, key, value.length, value);
                    // The in-memory list is updated before the write, so a failed write leaves the
                    // list holding a block that is not on disk.
                    blocks.set(usedBlockIndex, newUsedBlock);

                    // add data to in-memory blocks and to active file
                    newUsedBlock.write(activeFileDataOutputStream);
                    // The flush hands data to the OS; the sync below also forces it to the device
                    // when the file system is not chunk based.
                    activeFileDataOutputStream.flush();

                    if( BDataRecoveryService.chunkFSPresent != true) {
                        // if not a chunk F/S we need to guarantee it is written to disk now
                        activeFileFileOutputStream.getFD().sync();
                    }

                    // update sizes
                    synchronized (sizeMonitor)
                    {
                        if(chunkSize <= 0) {
                            // An exact fit consumes the whole free block, so its full free size is
                            // removed from the free total.
                            setFreeSpace(getFreeSpace() - freeBlock.getFreeSpace());    // the old freeblock size
                            setUsedSpace(getUsedSpace() + newUsedBlock.getUsedSpace());
                            setOverheadSpace(getOverheadSpace() + newUsedBlock.getOverheadSpace());
                        } else {
                            remainingChunks -= chunksNeeded;

                            // padding = num chunks needed * chunkSize - total size of the used block
                            int padding = ((chunksNeeded * chunkSize) - (newUsedBlock.getTotalSize()));

                            setFreeSpace(remainingChunks * chunkSize);  // FreeSpace = Remaining Chunks * chunkSize
                            setUsedSpace(getUsedSpace() + newUsedBlock.getUsedSpace());
                            setOverheadSpace(getOverheadSpace() + newUsedBlock.getOverheadSpace() + padding);
                        }

                        if (isSubscribed())
                        {
                            long currentTime = System.currentTimeMillis();
                            // Size events are limited to about one per second to avoid flooding
                            // listeners on rapid appends.
                            if ((currentTime - lastMillisFired) > 1000)
                            {
                                fireSizesUpdated(null);
                                lastMillisFired = currentTime;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // if we get an error writing / flushing the used block to disk, abort completely
                    BDataRecoveryBlockManager.log.error(
                            "Append data: error replacing same size free block with used block, aborting: ", e);
                    // Write errors return false instead of throwing; sizes have not been updated
                    // by then.
                    retVal = false;
                }
            }
            else if (freeBlock.getFreeSpace() > requiredSpace)
            {
                // the free block is larger than needed, so split: replace existing free block with used block, then
                // add new free block to the end of the list
                try
                {
                    newUsedBlock = new UsedDataRecoveryBlock(valueType, key.length, key, value.length, value);

                    int freeSize = 0;
                    FreeDataRecoveryBlock newFreeBlock2 = null;

                    if(chunkSize <= 0) {
                        // old free block size - new used block size
                        freeSize = freeBlock.getTotalSize() - newUsedBlock.getTotalSize();
                        newFreeBlock2 = new FreeDataRecoveryBlock(freeSize, true);
                    }else{
                        // (remaining chunks - chunks needed)
                        freeSize = (remainingChunks - chunksNeeded) * chunkSize;
                        newFreeBlock2 = new FreeDataRecoveryBlock(freeSize, true);
                    }

                    // Insert the new free block after the slot first, so the used block can take
                    // the old index and the free block stays last.
                    blocks.add(usedBlockIndex + 1, newFreeBlock2);
                    blocks.set(usedBlockIndex, newUsedBlock);

                    // add data to in-memory blocks and to active file
                    newUsedBlock.write(activeFileDataOutputStream);
                    activeFileDataOutputStream.flush();

                    if( !BDataRecoveryService.chunkFSPresent ) {
                        // if not a chunk F/S we need to guarantee it is written to disk now
                         activeFileFileOutputStream.getFD().sync();
                    }

                    // update sizes
                    synchronized (sizeMonitor)
                    {
                        if(chunkSize <= 0) {
                            setFreeSpace(getFreeSpace() - newUsedBlock.getTotalSize());
                            setUsedSpace(getUsedSpace() + newUsedBlock.getUsedSpace());
                            setOverheadSpace(getOverheadSpace() + newUsedBlock.getOverheadSpace());
                        } else {
                            remainingChunks -= chunksNeeded;

                            // padding = num chunks needed * chunkSize - total size of the used block
                            int padding = ((chunksNeeded * chunkSize) - (newUsedBlock.getTotalSize()));

                            setFreeSpace(remainingChunks * chunkSize);  // FreeSpace = Remaining Chunks * chunkSize
                            setUsedSpace(getUsedSpace() + newUsedBlock.getUsedSpace());
                            setOverheadSpace(getOverheadSpace() + newUsedBlock.getOverheadSpace() + padding);
                        }

                        if (isSubscribed())
                        {
                            long currentTime = System.currentTimeMillis();
                            if ((currentTime - lastMillisFired) > 1000)
                            {
                                fireSizesUpdated(null);
                                lastMillisFired = currentTime;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // if we get an error writing / flushing the used block to disk, abort
                    BDataRecoveryBlockManager.log.error(
                            "Append data: error adding used block in free block split, aborting: ", e);
                    retVal = false;
                }
            }
            else
            {
                // freeBlock.getFreeSpace() is less than requiredSpace
                throw new DataRecoveryStoreFullException();
            }
        }

        // True only when the block was written and flushed.
        return retVal;
    }


    /**
     * Update a data value dstf.
     * <p>
     * In this implementation of append only, equivalent to appendData
     *
     * @param valueType the type value
     * @param key an id value
     * @param value the data to be added
     * @return true if the data is successfully stored, false if not.
     * @throws DataRecoveryException if error occurs.
     */
    public final boolean updateData(byte valueType, byte[] key, byte[] value)
            throws DataRecoveryException
    {
        // Append-only storage never rewrites in place; an update adds a newer block for the same
        // key.
        return appendData(valueType, key, value);
    }





    static Class loadClass(String className, boolean array)
    {
        try
        {
            Class clazz = Class.forName(className);
            // Unless an array is asked for, the loaded class is replaced by its component type,
            // which is null for non-array classes.
            if (!array) clazz = clazz.getComponentType();
            return clazz;
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static final Type TYPE = Sys.loadType(BDataRecoveryBlockAppendManager.class);

    private final void initFields() {
        activeFileDataOutputStream = null;
        activeFileFileOutputStream = null;
    }

    /**
     * Constructor for BDataRecoveryBlockAppendManager object.
     */
    public BDataRecoveryBlockAppendManager()
    {
        initFields();
    }

}

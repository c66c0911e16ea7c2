package com.tridium.history.file.recstore;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryCursor;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;

/**
 * RecordStoreDescendingCursor is used to read descending records from a RecordStore
 */
public class RecordStoreDescendingCursor extends HistoryCursor
{
  
////////////////////////////////////////////////////////////////  
// Iterator  
////////////////////////////////////////////////////////////////  
  
  /**
   * Return true until there is not another record, or the
   * record is before the end time.  Pages are enumerated
   * from last to first in descending order, starting from
   * the page holding the specified RecordSpec.
   */
  protected boolean doNext(BHistoryRecord rec)
  {
    try
    {
      // When recordIndex is -1, the page is not yet loaded. Records are read forward into the
      // cache and then handed out backward.
      if (recordIndex == -1)
      {
        if (page == null)
        {
          return false;
        }

        recordIndex = page.getRecordCount()-1;

        // cache the page's records up to the start block
        readBlock.init(page, page.getFirst());

        for (int i=0; i<page.getRecordCount(); ++i)
        {
          recordCache[i] = (BHistoryRecord)rec.read(readBlock).newCopy();

          readBlock.nextBlock();
          // Caching stops once the read position passes startBlock, so the last record cached is
          // the one that holds startBlock.
          if (readBlock.getPageBlock() > startBlock)
          {
            recordIndex = i;
            break;
          }
        }
      }

      // Records are handed out newest first, so the first one older than end stops the cursor.
      if ((end != null) && (!end.isNull()) && recordCache[recordIndex].getTimestamp().isBefore(end))
      {
        return false;
      }

      if (recordCache[recordIndex] == null)
      {
        return false;
      }

      rec.copyFrom(recordCache[recordIndex]);
      --recordIndex;

      if (recordIndex == -1)
      {
        page = page.prevPage();
        // Setting startBlock to the cache length lets every record on the earlier page be cached.
        startBlock = recordCache.length;
      }

      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

////////////////////////////////////////////////////////////////
// Ctor
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    recordCache = null;
    recordIndex = -1;
  }

  /**
   * Construct including the page for iterating on,
   * along with the record block within the page to start from.
   * @param store The RecordStore to read from
   * @param config The history config
   * @param spec The page and block to start from
   * @param end The termination timestamp, or null.
   * @param cx The context
   */
  public RecordStoreDescendingCursor(RecordStore store, BHistoryConfig config, RecordSpec spec, BAbsTime end, Context cx)
  {
    super(config, config.makeRecord(), cx);
    initFields();
    this.page       = spec.page;
    this.startBlock = spec.block;
    this.end        = end;
    this.readBlock = new ReadBlock(store.getHeader().getBlockSize());

    // The cache is sized for one record per block, the most a page can hold. Both values are ints,
    // so the division truncates before Math.ceil.
    int numRecs = (int)Math.ceil(store.getPageSize()/store.getBlockSize());
    recordCache = new BHistoryRecord[numRecs];
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Page        page;
  private int         startBlock;
  private BAbsTime      end;
  private ReadBlock   readBlock;

  private BHistoryRecord[] recordCache;
  private int recordIndex;
}

package com.tridium.history.file.recstore;

import java.io.EOFException;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryCursor;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;

/**
 * RecordStoreCursor is used to read records from a RecordStore
 * in ascending order.
 */
public class RecordStoreCursor extends HistoryCursor
{

////////////////////////////////////////////////////////////////
// Iterator
////////////////////////////////////////////////////////////////

  /**
   * Return true until there is not another record, or the
   * record is after the end time.  Pages are enumerated
   * in ascending order starting at the page holding the
   * specified RecordSpec.
   */
  protected boolean doNext(BHistoryRecord rec)
  {
    try
    {
      // On the first call, start at the given block. A record length of 0 blocks means there is
      // nothing there.
      if (readBlock == null)
      {
        readBlock = new ReadBlock(store.getHeader().getBlockSize());
        readBlock.init(page, startBlock);
        if (readBlock.getBlocksInRec() == 0)
        {
          readBlock = null;
          return false;
        }
      }
      else
      {
        // Once the current page has no more records, move to the next page from its block 0. A
        // null next page ends the walk.
        if ((!readBlock.nextBlock()) || (readBlock.getBlocksInRec() == 0))
        {
          page = page.nextPage();
          if (page == null)
          {
            return false;
          }
          readBlock.init(page, 0);
        }
      }

      rec.read(readBlock);

      if ((end == null) || end.isNull())
      {
        return true;
      }
      else
      {
        // Records are in ascending time order, so the first record past end stops the cursor;
        // records exactly at end are still returned.
        return !rec.getTimestamp().isAfter(end);
      }
    }
    catch (EOFException err)
    {
      err.printStackTrace();
      return false;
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

  public RecordStoreCursor(RecordStore store, BHistoryConfig config, RecordSpec spec, BAbsTime end, Context cx)
  {
    super(config, config.makeRecord(), cx);
    this.store     = store;
    this.page      = spec.page;
    this.startBlock = spec.block;
    this.end       = end;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private RecordStore store;
  private Page        page;
  private int         startBlock;
  private BAbsTime      end;
  private ReadBlock   readBlock;
}

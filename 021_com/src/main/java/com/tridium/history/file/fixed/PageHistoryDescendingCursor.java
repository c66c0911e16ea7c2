/*
 * Reads records in descending order, stepping backward with prev() from a start position to an end
 * position, both included, and filling the caller's record on each doNext call. The first call
 * returns the start record without moving; later calls stop once startSpec equals endSpec or
 * prev() reports no earlier record.
 */
package com.tridium.history.file.fixed;

import java.io.IOException;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryCursor;
import javax.baja.sys.Context;

/**
 * The PageHistoryDescendingCursor class implements a cursor for reading
 * history records in a fixed size format file in descending order.
 *
 */
public class PageHistoryDescendingCursor
  extends HistoryCursor
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public PageHistoryDescendingCursor(BHistoryConfig config, BHistoryRecord template,
                                     RecordSpec start, RecordSpec end, Context cx)
  {
    super(config, template, cx);

    this.startSpec = start;
    this.endSpec = end;
    this.first = true;

    try
    {
      config.makeRecord();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

////////////////////////////////////////////////////////////////
// doNext
////////////////////////////////////////////////////////////////

  protected boolean doNext(BHistoryRecord rec)
  {
    try
    {
      // With either position null the cursor yields no records.
      if (startSpec == null || endSpec == null) return false;

      if (first)
      {
        // Starting record
        startSpec.getRecord(rec);
        // Cleared so every later call takes the step-back path below.
        first = false;

        // No further records if start==end
        if (startSpec.equals(endSpec))
          startSpec = null;

        // If start equalled end, startSpec is now null and the next call stops at the null check,
        // so a one-record range yields that record once.
        return true;
      }

      // Return false if start==end
      if (startSpec.equals(endSpec))
        return false;

      // Else advance to previous
      boolean nextAvailable = startSpec.prev();

      // The equality test above runs before stepping back, so the end record is the last one
      // returned.
      if (!nextAvailable)
        return false;
      else
      {
        startSpec.getRecord(rec);
        return true;
      }
    }
    catch (IOException ioe)
    {
      // Any read or move failure ends the cursor instead of propagating.
      return false;
    }
    catch (Exception e)
    {
      return false;
    }
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private boolean first;
  private RecordSpec startSpec;
  private RecordSpec endSpec;

}

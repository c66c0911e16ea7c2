package javax.baja.history;

import java.util.ArrayList;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.data.BIDataValue;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * HistoryCursor walks the records of a history. One record object is filled in place on each
 * step (subclasses implement doNext), so callers that keep a record must copy it.
 */
public abstract class HistoryCursor
  implements Cursor
{
  /** Facet names of the timestamps of the records just outside a query range. */
  public static final String BOUNDARY_BEFORE = "boundaryBefore";
  public static final String BOUNDARY_AFTER = "boundaryAfter";

  /**
   * Facets that name the timestamps of the records just before and just after a query range;
   * either record may be null.
   */
  public static BFacets makeBoundaryRecordFacets(BHistoryRecord before, BHistoryRecord after)
  {
    // Only the boundary records present get a facet, so both null gives empty facets.
    ArrayList names = new ArrayList(2);
    ArrayList values = new ArrayList(2);
    if (before != null) { names.add(BOUNDARY_BEFORE); values.add(before.getTimestamp()); }
    if (after != null) { names.add(BOUNDARY_AFTER); values.add(after.getTimestamp()); }
    // Each timestamp must be a BIDataValue, or the copy into the typed array fails.
    return BFacets.make((String[])names.toArray(new String[names.size()]),
      (BIDataValue[])values.toArray(new BIDataValue[values.size()]));
  }

  protected HistoryCursor(BHistoryConfig config, BHistoryRecord record, Context cx)
  {
    this.config = config;
    this.record = record;
    this.cx = cx;
  }

  /**
   * Fill rec with the next record; false at the end.
   */
  protected abstract boolean doNext(BHistoryRecord rec);

  public BHistoryConfig getConfig() { return config; }

  public Context getContext() { return cx; }

  public boolean next()
  {
    // Once doNext has returned false it is never called again, and next stays false.
    if (done) return false;
    // The same record object is refilled on every step, so a record from get changes on the next
    // call.
    onRecord = doNext(record);
    if (!onRecord) done = true;
    return onRecord;
  }

  public boolean nextComponent()
  {
    return next(BComponent.class);
  }

  public boolean next(Class type)
  {
    // Each skipped record consumes a step; at the end the cursor is done.
    while (next())
      if (type.isInstance(record)) return true;
    return false;
  }

  public BObject get()
  {
    // Valid only after next returned true; before the first next or after the end it throws.
    if (!onRecord) throw new IllegalStateException("Cursor is not on a record.");
    return record;
  }

  protected BHistoryRecord getRecord() { return record; }

  private final BHistoryConfig config;
  private final BHistoryRecord record;
  private final Context cx;
  private boolean onRecord;
  private boolean done;
}

package com.tridium.alarm.db;

import com.tridium.util.EmptyCursor;

import javax.baja.alarm.BAlarmDatabase;
import javax.baja.bql.BqlQuery;
import javax.baja.collection.BICollection;
import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;

/**
 * BAlarmDbQueryResult stores the result of the alarm
 * database BQL query.
 *
 */
public class BAlarmDbQueryResult
  extends BAlarmTable
{
  private BqlQuery query;

  public BAlarmDbQueryResult(BAlarmDatabase db, BqlQuery query)
  {
    this(db, query, null);
  }

  public BAlarmDbQueryResult(BAlarmDatabase db, BqlQuery query, IFilter filters)
  {
    super(db, matching(query, filters));
    this.query = query;
  }

  /**
   * The database narrows a query by its extent or an index only; the records are then held
   * to the query's where predicate (and to the filters, if any).
   */
  private static IFilter matching(final BqlQuery query, final IFilter filters)
  {
    return new IFilter()
    {
      public boolean accept(Object o)
      {
        return query.accept((BObject)o) && (filters == null || filters.accept(o));
      }
    };
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmDbQueryResult.class);

  protected Cursor inner()
  {
    try
    {
      // The stored query runs against the database each time a cursor is built; failures print and
      // give an empty cursor.
      return getAlarmDb().doBqlQuery(query);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return new EmptyCursor(null);
    }
  }

///////////////////////////////////////////////////////////////
// BITable
///////////////////////////////////////////////////////////////  
  public BICollection filter(IFilter filter)
  {
    // Keeps the same query and adds the given filter to this one in a new table instance.
    return new BAlarmDbQueryResult(getAlarmDb(),query,and(filter));
  }    
}

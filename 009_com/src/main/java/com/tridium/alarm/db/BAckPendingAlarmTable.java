/*
 * Presents the alarm database's ack-pending records as a table and answers BQL queries against it.
 * Rows come from the database's ack-pending cursor and pass through the base table's filter, and
 * filter() returns a new table rather than changing this one. For a BQL query, the code adds an
 * ackState = ackPending predicate to the select and then runs it as a general database query
 * result.
 */
package com.tridium.alarm.db;

import com.tridium.bql.BSelect;
import com.tridium.bql.SelectQuery;
import com.tridium.util.EmptyCursor;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.bql.BqlQuery;
import javax.baja.bql.Queryable;
import javax.baja.collection.BICollection;
import javax.baja.naming.OrdTarget;
import javax.baja.query.BExpression;
import javax.baja.query.util.Exprs;
import javax.baja.query.util.Predicates;
import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;

/**
 * BAckPendingAlarmTable is a table of ack pending alarm
 * records.
 *
 */
public class BAckPendingAlarmTable 
  extends BAlarmTable
  implements Queryable
{
  public BAckPendingAlarmTable(BAlarmDatabase db) { super(db); }

  public BAckPendingAlarmTable(BAlarmDatabase db, IFilter filters)
  {
    super(db, filters);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAckPendingAlarmTable.class);

  public Cursor inner()
  {
    try
    {
      // Any failure reading the database is printed and replaced by an empty cursor, so the table
      // shows no rows instead of throwing.
      return getAlarmDb().getAckPendingAlarms();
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
    // The new table holds this table's filter and the given one, and a record must pass both.
    return new BAckPendingAlarmTable(getAlarmDb(),and(filter));
  }  

///////////////////////////////////////////////////////////////
// Queryable
///////////////////////////////////////////////////////////////  
    
  public BObject bqlQuery(OrdTarget ord, BqlQuery query)
  {
    //pre-parsed where for efficient execution
    BExpression viewWhere = Predicates.eq(BAlarmRecord.ackState.getName(),BAckState.ackPending);

    // The query must be a SelectQuery, or this cast throws. If the select already has a where such
    // as priority < 50, it becomes priority < 50 and ackState = ackPending; with no where, the
    // view predicate alone is used.
    BSelect select = ((SelectQuery)query).getSelect();

    //append the view where with a logical and
    if(select.hasPredicate())
      select.where(Exprs.builder(select.getPredicate().getPredicateExpr()).and(viewWhere).getExpression());
    else
      select.where(viewWhere);
  
    //execute the query
    return new BAlarmDbQueryResult(getAlarmDb(), new SelectQuery(select));
  }
}

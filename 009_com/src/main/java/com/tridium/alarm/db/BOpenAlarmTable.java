/*
 * Presents the alarm database's open records as a table and answers BQL queries against it. Rows
 * come from the database's open-alarm cursor and pass through the base table's filter, and
 * filter() builds a new table that keeps both filters. For a BQL query, the code adds a predicate
 * to the select that drops records which are both acked and in normal source state, and then runs
 * it as a general database query result.
 */
package com.tridium.alarm.db;

import com.tridium.bql.BSelect;
import com.tridium.bql.SelectQuery;
import com.tridium.util.EmptyCursor;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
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
 * BOpenAlarmTable is a table of all open alarm
 * records.
 *
 */
public class BOpenAlarmTable 
  extends BAlarmTable
  implements Queryable
{
  public BOpenAlarmTable(BAlarmDatabase db) { super(db); }

  public BOpenAlarmTable(BAlarmDatabase db, IFilter filters)
  {
    super(db, filters);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpenAlarmTable.class);

  public Cursor inner()
  {
    try
    {
      // A database error is printed and replaced by an empty cursor, so the table reads as having
      // no rows.
      return getAlarmDb().getOpenAlarms();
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
    // A record must pass both this table's filter and the given one.
    return new BOpenAlarmTable(getAlarmDb(),and(filter));
  }
  
////////////////////////////////////////////////////////////////
//Queryable
////////////////////////////////////////////////////////////////
  
  public BObject bqlQuery(OrdTarget ord, BqlQuery query)
  {
    //pre-parsed where for efficient execution
    BExpression viewWhere = 
      Predicates.and(
          Predicates.not(
              Predicates.and(
                  Predicates.eq(BAlarmRecord.ackState.getName(),BAckState.acked),
                  Predicates.eq(BAlarmRecord.sourceState.getName(),BSourceState.normal) 
                  )
              ),
          Predicates.not(
              Predicates.and(
                  Predicates.eq(BAlarmRecord.ackState.getName(),BAckState.acked),
                  Predicates.eq(BAlarmRecord.sourceState.getName(),BSourceState.normal)
                  )
              )
          );

    // Only a SelectQuery is handled; another query type fails this cast. For a record with
    // ackState acked and sourceState normal the view predicate is false, so it drops out even if
    // the user's where accepts it. A record that is acked but still offnormal, or unacked and
    // normal, stays in the result.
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

/*
 * Maps BDate values to a SQL date column, or to a timestamp column when the dialect has no date
 * type. Both directions pass through BAbsTime milliseconds, and the read side checks the same
 * dialect flag as the write side.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.sql.Date;
import java.sql.Timestamp;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDate;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  * BDateTranslator stores day/month/year values as a Date
  * or Timestamp.
  *
  */
public class BDateTranslator
  extends BColumnTranslator
{
  public BDateTranslator(RdbmsDialect dialect, BValue value)
  {
    super(dialect, value);
  }

  public BSqlType getSqlType()
  {
    return BSqlType.sqlDate;
  }

  public void setPreparedStatementValue(
    RdbmsPreparedStatement preparedStatement, int index, BValue value, Context cx)
  {
    BDate date = (BDate)value;
    // Builds the instant from the date's year, month and day alone, with no time fields given; its
    // milliseconds then feed either the Date or the Timestamp below.
    BAbsTime at = BAbsTime.make(date.getYear(), date.getMonth(), date.getDay());
    if (getDialect().supportsDateType())
    {
      preparedStatement.setDate(index, new Date(at.getMillis()));
    }
    else // Simulate with a timestamp
    {
      preparedStatement.setTimestamp(index, new Timestamp(at.getMillis()));
    }
  }

  public BValue getResultSetValue(
    RdbmsResultSet resultSet, int index, Context cx)
  {
    if (getDialect().supportsDateType())
    {
      return BDate.make(BAbsTime.make(resultSet.getDate(index).getTime()));
    }
    else // Simulated with timestamp
    {
      // Reads back the timestamp written by the simulated branch of setPreparedStatementValue and
      // turns its milliseconds into a BDate.
      return BDate.make(BAbsTime.make(resultSet.getTimestamp(index).getTime()));
    }
  }

////////////////////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BDateTranslator.class);

}

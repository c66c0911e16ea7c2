/*
 * Maps BAbsTime values to a SQL timestamp column in both directions, with the stored form picked
 * by the dialect. When the dialect supports millisecond timestamps, the value goes through
 * java.sql.Timestamp. It is read and written against a UTC calendar if the dialect asks for UTC,
 * and otherwise in the JVM's default time zone. Without millisecond support, the epoch
 * milliseconds are stored as a plain long. The write and read paths test the same two dialect
 * flags in the same order, so a column is read back in the form it was written.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  * BAbsTimeTranslator supports BAbsTime BValues stored in a column.
  *
  */
public class BAbsTimeTranslator
  extends BColumnTranslator
{
  public BAbsTimeTranslator(RdbmsDialect dialect, BValue value)
  {
    super(dialect, value);
  }

  public BSqlType getSqlType()
  {
    return BSqlType.sqlTimestamp;
  }

  public void setPreparedStatementValue(
    RdbmsPreparedStatement preparedStatement, int index, BValue value, Context cx)
  {
    long ticks = ((BAbsTime)value).getMillis();
    if (getDialect().supportsMillisecondTimestamp())
    {
      if (getDialect().useUtcTimestamps())
      {
        preparedStatement.setTimestamp(index, new Timestamp(ticks), getUtcCalendar());
      }
      else
      {
        preparedStatement.setTimestamp(index, new Timestamp(ticks));
      }
    }
    else
    {
      // Fallback for dialects without millisecond timestamps: the epoch milliseconds go in as a
      // long with full precision, so an instant 1000 ms after the epoch is stored as 1000.
      preparedStatement.setLong(index, ticks);
    }
  }

  public static Calendar getUtcCalendar()
  {
    // Calendar is mutable and not thread-safe, so each caller gets its own instance.
    return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
  }

  public BValue getResultSetValue(
    RdbmsResultSet resultSet, int index, Context cx)
  {
    BAbsTime at;
    if (getDialect().supportsMillisecondTimestamp())
    {
      if (getDialect().useUtcTimestamps())
      {
        at = BAbsTime.make(resultSet.getTimestamp(index, getUtcCalendar()).getTime());
      }
      else    // default to prepare and execute with local time zone
      {
        at = BAbsTime.make(resultSet.getTimestamp(index).getTime());
      }
    }
    else
    {
      // Mirrors the long written by setPreparedStatementValue when the dialect lacks millisecond
      // timestamps.
      at = BAbsTime.make(resultSet.getLong(index));
    }
    return at;
  }

////////////////////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAbsTimeTranslator.class);

}

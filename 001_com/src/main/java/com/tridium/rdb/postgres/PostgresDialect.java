package com.tridium.rdb.postgres;

import com.tridium.rdb.jdbc.RdbmsDialect;

/**
 * The SQL of PostgreSQL: times are kept in TIMESTAMPTZ columns and written and
 * read as UTC.
 */
public class PostgresDialect
  extends RdbmsDialect
{
  public static final PostgresDialect INSTANCE = new PostgresDialect();

  public String getProductName()
  {
    return "PostgreSQL";
  }

  public boolean useUtcTimestamps()
  {
    return true;
  }
}

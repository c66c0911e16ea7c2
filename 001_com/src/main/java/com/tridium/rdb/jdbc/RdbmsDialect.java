package com.tridium.rdb.jdbc;

import javax.baja.rdb.RdbmsContext;

/**
 * RdbmsDialect holds the differences between the SQL of one database product
 * and another that the rdb code has to know of.
 */
public abstract class RdbmsDialect
  implements RdbmsContext
{
  /**
   * True when TIMESTAMP columns hold UTC times (read and written with a UTC
   * calendar), false when they hold the station's local time.
   */
  public abstract boolean useUtcTimestamps();

  /**
   * True when TIMESTAMP columns keep milliseconds.
   */
  public boolean supportsMillisecondTimestamp()
  {
    return true;
  }

  /**
   * True when the database has a boolean column type; else booleans are kept
   * as numbers 0 and 1.
   */
  public boolean supportsBooleanType()
  {
    return true;
  }

  /**
   * True when blobs are written as a binary stream of known length (the JDBC
   * default); else they go through setBlobValue.
   */
  public boolean usesDefaultBlobTranslator()
  {
    return true;
  }

  /**
   * Writes a blob for databases that do not take a binary stream: here as the
   * plain bytes of the parameter.
   */
  public void setBlobValue(RdbmsPreparedStatement ps, int index, byte[] bytes)
  {
    ps.setBytes(index, bytes);
  }

  /**
   * True when clobs are written as a character stream of known length (the
   * JDBC default); else they go through setClobValue.
   */
  public boolean usesDefaultClobTranslator()
  {
    return true;
  }

  /**
   * Writes a clob for databases that do not take a character stream: here as
   * the plain string of the parameter.
   */
  public void setClobValue(RdbmsPreparedStatement ps, int index, String data)
  {
    ps.setString(index, data);
  }
}

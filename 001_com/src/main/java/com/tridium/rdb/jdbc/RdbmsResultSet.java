/*
 * Wraps a JDBC ResultSet so callers can read columns by index without handling checked exceptions:
 * each wrapped call rethrows any SQLException as a BajaRuntimeException. Callers step through rows
 * with next, read fields with the typed getters, and then close. getResultSet exposes the
 * underlying set for calls not wrapped here.
 */
package com.tridium.rdb.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.baja.sys.BajaRuntimeException;

/**
 * A wrapper for java.sql.ResultSet
 */
public class RdbmsResultSet
{

// Private data  
  
  private ResultSet rs;
  private static final byte[] NO_BYTES = new byte[0];

  
// Construction
  
  public RdbmsResultSet(ResultSet rs) { this.rs = rs; }
  
  /**
   * Tests the raw object through getObject rather than wasNull, so it works without first reading
   * the field through a typed getter.
   */
  public boolean isNull(int field) 
  { 
    try { return rs.getObject(field) == null; }
    catch (SQLException e) { throw new BajaRuntimeException(e); } 
  }

  /**
   * JDBC returns 0 for SQL NULL here, so use isNull when zero and NULL must be told apart; getLong
   * and getBoolean behave the same way.
   */
  public int getInt(int field) 
  { 
    try { return rs.getInt(field); }
    catch (SQLException e) { throw new BajaRuntimeException(e); } 
  }

  public long getLong(int field) 
  { 
    try { return rs.getLong(field); }
    catch (SQLException e) { throw new BajaRuntimeException(e); } 
  }

  public float getFloat(int field) 
  { 
    try 
    { 
      float value = rs.getFloat(field);
      // wasNull only describes the most recent read, so it is checked right after getFloat; SQL
      // NULL becomes NaN because getFloat itself returns 0 for NULL.
      return rs.wasNull() ? Float.NaN : value; 
    }
    catch (SQLException e) { throw new BajaRuntimeException(e); } 
  }

  public double getDouble(int field) 
  { 
    try 
    { 
      double value = rs.getDouble(field); 
      // Same NULL-to-NaN mapping as getFloat, so a stored 0.0 stays distinguishable from NULL.
      return rs.wasNull() ? Double.NaN : value; 
    }
    catch (SQLException e) { throw new BajaRuntimeException(e); } 
  }

  public boolean getBoolean(int field) 
  { 
    try { return rs.getBoolean(field); }
    catch (SQLException e) { throw new BajaRuntimeException(e); } 
  }

  public Timestamp getTimestamp(int field) 
  { 
    try { return rs.getTimestamp(field); }
    catch (SQLException e) { throw new BajaRuntimeException(e); } 
  }

  public Timestamp getTimestamp(int field, Calendar calendar) 
  { 
    try 
    { 
      return rs.getTimestamp(field, calendar); 
    }
    catch (SQLException e) { throw new BajaRuntimeException(e); } 
  }

  public Date getDate(int field) 
  { 
    try { return rs.getDate(field); }
    catch (SQLException e) { throw new BajaRuntimeException(e); } 
  }

  public String getString(int field) 
  { 
    try { return rs.getString(field); }
    catch (SQLException e) { throw new BajaRuntimeException(e); } 
  }

  public byte[] getBytes(int field) 
  { 
    try 
    { 
      return rs.getBytes(field); 
    }
    catch (SQLException e) { throw new BajaRuntimeException(e); } 
  }

  /**
   * Get stream for binary data.
   */
  public InputStream getBinaryStream(int field) 
  { 
    try 
    { 
      return rs.getBinaryStream(field); 
    }
    catch (SQLException e) { throw new BajaRuntimeException(e); } 
  }

  /**
   * Get reader for character data.
   */
  public Reader getCharacterStream(int field) 
  { 
    try 
    { 
      return rs.getCharacterStream(field); 
    }
    catch (SQLException e) { throw new BajaRuntimeException(e); } 
  }

  /**
   * Advances the cursor; it must return true before the first row's fields can be read, and false
   * means no rows remain.
   */
  public boolean next() 
  { 
    try { return rs.next(); }
    catch (SQLException e) { throw new BajaRuntimeException(e); } 
  }
  
// Close

  public void close()
  {
    try
    {
      rs.close();
    }
    catch (SQLException e) { throw new BajaRuntimeException(e); }  
  }
  
// Expose wrapped APIs 
 
  public ResultSet getResultSet() { return rs; }


}

/*
 * Stores a BBlob's raw bytes in a blob column and rebuilds a BBlob from them, using the byte
 * helpers of BAbstractBlobTranslator for the database I/O.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import javax.baja.sys.BBlob;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  * BBlobTranslator supports storing raw binary data into
  * a blob column.
  *
  */
public class BBlobTranslator
  extends BAbstractBlobTranslator
{

  public BBlobTranslator(RdbmsDialect dialect, BValue value)
  {
    super(dialect, value);
  }

  public void setPreparedStatementValue(
    RdbmsPreparedStatement preparedStatement, int index, BValue value, Context cx)
  {
    BBlob blob = (BBlob)value;
    // The copied array goes to setBytes, which either streams it with setBinaryStream or hands it
    // to the dialect's own blob writer.
    setBytes(preparedStatement, index, blob.copyBytes());
  }

  public BValue getResultSetValue(
    RdbmsResultSet resultSet, int index, Context cx)
  {
    byte[] bytes = getBytes(resultSet, index);
    // getBytes returns null when the column yields no binary stream; that case maps to
    // BBlob.DEFAULT rather than to null.
    if (bytes == null)
    {
      return BBlob.DEFAULT;
    }
    return BBlob.make(bytes);
  }

////////////////////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BBlobTranslator.class);

}

package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbstractBlobTranslator is a base-class for any binary blob-based translation.
 *
 */
public abstract class BAbstractBlobTranslator
  extends BColumnTranslator
{
  public BAbstractBlobTranslator(RdbmsDialect dialect, BValue value)
  {
    super(dialect, value);
  }

  public BSqlType getSqlType()
  {
    return BSqlType.sqlBlob;
  }

  /**
   * Allow subclasses to store raw byte arrays in the DB.
   */
  protected void setBytes(RdbmsPreparedStatement preparedStatement, int index, byte[] bytes)
  {
    // Default dialects stream the bytes with an explicit length; others receive the whole array
    // and choose their own blob write path.
    if (getDialect().usesDefaultBlobTranslator())
    {
      ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
      preparedStatement.setBinaryStream(index, bin, bytes.length);
    }
    else
    {
      // the dialect may be dealing with a database that does not use
      // PreparedStatement.setBinaryStream for writing blobs
      getDialect().setBlobValue(preparedStatement, index, bytes);
    }
  }

  /**
   * Allow subclasses to retrieve raw byte arrays from DB.
   */
  protected byte[] getBytes(RdbmsResultSet resultSet, int index)
  {
    try
    {
      InputStream in = resultSet.getBinaryStream(index);
      // A null stream means a SQL NULL column; callers decide what null means for their type.
      if (in == null)
      {
        return null;
      }
      ByteArrayOutputStream bas = new ByteArrayOutputStream();
      byte[] data = new byte[1024];
      // Reads in 1024-byte chunks until read returns -1; a chunk of 0 bytes just continues the
      // loop.
      int bytesread = in.read(data, 0, data.length);

      while (bytesread >= 0)
      {
        bas.write(data, 0, bytesread);
        bytesread = in.read(data, 0, data.length);
      }

      return bas.toByteArray();
    }
    catch(Exception ex)
    {
      // Checked I/O and SQL failures are rethrown unchecked, so callers never see a partial array.
      throw new BajaRuntimeException(ex);
    }
  }

////////////////////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAbstractBlobTranslator.class);

}

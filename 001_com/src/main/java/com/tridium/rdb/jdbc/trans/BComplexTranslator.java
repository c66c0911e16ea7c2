/*
 * Saves a complex Baja value in a blob column as a zip archive holding one entry of BOG-encoded
 * XML, and decodes it back. The write path encodes a copy of the value into an in-memory zip and
 * passes the bytes to setBytes. The read path fetches the bytes with getBytes, opens the first zip
 * entry and decodes the document in it.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.baja.io.BogDecoder;
import javax.baja.io.BogEncoder;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.CopyHints;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  * BComplexTranslator supports BComponents saved in a blob column.
  *
  */
public class BComplexTranslator
  extends BAbstractBlobTranslator
{

  public BComplexTranslator(RdbmsDialect dialect, BValue value)
  {
    super(dialect, value);
  }

  public void setPreparedStatementValue(
    RdbmsPreparedStatement preparedStatement, int index, BValue value, Context cx)
  {
    try
    {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ZipOutputStream zos = new ZipOutputStream(bout);

      ZipEntry entry = new ZipEntry("file.xml");
      zos.putNextEntry(entry);

      BogEncoder enc = new BogEncoder(zos);
      CopyHints copyHints = new CopyHints();
      copyHints.swizzleHandles = true;
      copyHints.defaultOnClone = false;
      enc.encodeDocument(value.newCopy(copyHints));
      // The bytes are taken from bout only after the encoder is closed, because a zip stream
      // writes its final records only when it is finished.
      enc.close();
      setBytes(preparedStatement, index, bout.toByteArray());
    }
    catch(IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public BValue getResultSetValue(
    RdbmsResultSet resultSet, int index, Context cx)
  {
    byte[] bytes = getBytes(resultSet, index);
    // Unlike BBlobTranslator, a null or empty column is an error here, since there is no document
    // to rebuild.
    if (bytes == null || bytes.length == 0)
    {
      throw new BajaRuntimeException("Nothing to decode.");
    }

    try
    {
      ZipInputStream zis =
        new ZipInputStream(new ByteArrayInputStream(bytes));
      // Moves the stream to the first entry; only that entry is decoded, whatever its name.
      zis.getNextEntry();

      BogDecoder dec = new BogDecoder(zis);
      BValue value = dec.decodeDocument();
      dec.close();
      return value;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public Type getType()
  {
    return TYPE;
  }


  public static final Type TYPE = Sys.loadType(BComplexTranslator.class);

}

package com.tridium.data;

import java.io.DataOutput;
import java.io.IOException;

import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.data.BIDataValue;
import javax.baja.io.ByteBuffer;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;

/**
 * DataTableEncoder handles the encoding of
 * the low level wire representation of BIDataTable.
 */
public class DataTableEncoder
  extends DataCodec
{


////////////////////////////////////////////////////////////////
// Encode Utility
////////////////////////////////////////////////////////////////

  /**
   * Not implemented; always throws UnsupportedOperationException.
   */
  public static String encodeToString(BIDataTable t) throws IOException
  {
    // Always throws; only the binary encode below writes tables.
    throw new UnsupportedOperationException("not implemented");
  }

////////////////////////////////////////////////////////////////
// Encode Implementation
////////////////////////////////////////////////////////////////

  /**
   * Entry point for binary encodings of a table.
   * The table may have any number of columns and rows.
   * Rows are written in batches, so the row count does
   * not need to be known up front.
   */
  public static void encode(BIDataTable t, DataOutput out, Context cx)
    throws IOException
  {
    // binary encoding start
    out.writeInt(START);

    // table facets
    BFacets tableFacets = t.getTableFacets();
    if ((tableFacets == null) || tableFacets.isNull())
    {
      out.writeBoolean(false);
    }
    else
    {
      out.writeBoolean(true);
      tableFacets.encode(out);
    }

    // columns metadata
    Column[] columns = t.getColumns().list();
    int size = columns.length;
    out.writeInt(size);
    for(int i=0; i<size; ++i)
    {
      out.writeUTF(columns[i].getName());
      out.writeUTF(columns[i].getDisplayName(cx));
      // The type symbol written here picks the read path in the decoder, so writeRow and the
      // decoder's switch must use the same symbols.
      out.writeInt(columns[i].getType().getDataTypeSymbol());
      out.writeInt(columns[i].getFlags());
      BFacets facets = columns[i].getFacets();
      if ((facets == null) || facets.isNull())
      {
        out.writeBoolean(false);
      }
      else
      {
        out.writeBoolean(true);
        facets.encode(out);
      }
    }

    // row data -- use negative for unknown size
    out.writeInt(-1);
    TableCursor cursor = (TableCursor)t.cursor();
    // Rows are buffered and written in groups of 200, each group after its count, so the reader
    // knows how many rows follow.
    ByteBuffer buf = new ByteBuffer(6400);
    int numRow = 0;
    while(cursor.next())
    {
      writeRow(buf, cursor, columns);
      // For example, 450 rows go out as batches of 200, 200 and 50, then a 0.
      if (++numRow >= 200)
      {
        out.writeInt(numRow);
        buf.writeTo(out);
        // The buffer is cleared after each batch so rows are not sent twice.
        buf.reset();
        numRow = 0;
      }
    }

    // Sends the last partial batch; a batch of 0 rows is never written since 0 marks the end.
    if (numRow != 0)
    {
      out.writeInt(numRow);
      buf.writeTo(out);
    }

    // The zero count tells the decoder no more batches follow.
    out.writeInt(0);

    // binary encoding end
    out.writeInt(END);
  }

  /**
   * Field order and encodings must match the decoder's per-row switch exactly.
   */
  private static final void writeRow(DataOutput out, TableCursor cursor, Column[] columns)
    throws IOException
  {
    int size = columns.length;
    for(int i=0; i<size; ++i)
    {
      switch(columns[i].getType().getDataTypeSymbol())
      {
        case 's': out.writeUTF(cursor.getString(columns[i])); break;
        case 'l': out.writeLong(cursor. getLong(columns[i])); break;
        case 'i': out.writeInt(cursor.getInt(columns[i])); break;
        case 'd': out.writeDouble(cursor.getDouble(columns[i])); break;
        case 'f': out.writeFloat(cursor.getFloat(columns[i])); break;
        case 'b': out.writeBoolean(cursor.getBoolean(columns[i])); break;
        // Other column types write through the value's own encode(), so the value must be a
        // BIDataValue.
        default : ((BIDataValue)cursor.get(columns[i])).encode(out); break;
      }
    }
  }

}

/*
 * Rebuilds a BDataTable from the stream layout that DataTableEncoder writes. It checks the START
 * marker, reads optional table facets, then the column count and each column's name, display name,
 * type symbol, flags and optional facets. After that comes a row count that is only range-checked,
 * followed by row batches, each prefixed by its length, with a zero length ending the rows. The
 * END marker is checked last. Columns are added before startRows, and each row is bracketed by
 * startRow/endRow.
 */
package com.tridium.data;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

import javax.baja.data.BIDataTable;
import javax.baja.data.BIDataValue;
import javax.baja.data.DataTypes;
import javax.baja.sys.BFacets;
import javax.baja.sys.Type;

/**
 * DataTableDecoder handles the decoding of
 * the low level wire representation of BIDataTable.
 */
public class DataTableDecoder
  extends DataCodec
{


////////////////////////////////////////////////////////////////
// Decode
////////////////////////////////////////////////////////////////

  public static BIDataTable decode(DataInput in)
    throws IOException
  {
    // The table is filled incrementally and returned only after both markers have matched.
    BDataTable t = new BDataTable();

    // binary encoding start
    if (in.readInt() != START)
      throw new IOException("Invalid start of binary table encoding.");

    // table facets
    boolean hasFacets = in.readBoolean();
    if (hasFacets)
      t.setTableFacets((BFacets)BFacets.DEFAULT.decode(in));

    // columns metadata
    int size = in.readInt();
    if (size < 0)
      throw new IOException("Invalid column count: " + size);
    // The per-column arrays start at no more than 16 entries and double only as columns are
    // actually read, so a large declared count does not allocate up front. For a count of 40 they
    // grow 16 → 32 → 40.
    int[] symbols = new int[Math.min(size, 16)];
    Type[] types  = new Type[symbols.length];
    for(int i=0; i<size; ++i)
    {
      if (i == symbols.length)
      {
        int n = (int)Math.min((long)size, symbols.length * 2L);
        symbols = Arrays.copyOf(symbols, n);
        types = Arrays.copyOf(types, n);
      }
      String name = in.readUTF();
      String displayName = in.readUTF();
      symbols[i] = in.readInt();
      // The symbol written as an int is narrowed to char to look up its data type.
      types[i]   = DataTypes.getBySymbol((char)symbols[i]);
      int flags = in.readInt();

      BFacets facets = null;
      if (in.readBoolean())
        facets = (BFacets)BFacets.DEFAULT.decode(in);

      t.addColumn(name, displayName, types[i], flags, facets);
    }

    // row data
    // The writer sends -1 when it does not know the count; this value is only range-checked and
    // does not size anything.
    int estimatedRowCount = in.readInt();
    // -1 is the encoder's "unknown" value; any smaller number rejects the stream.
    if (estimatedRowCount < -1)
      throw new IOException("Invalid row count: " + estimatedRowCount);
    t.startRows();
    int numRowInBatch = in.readInt();
    // Each batch holds the stated number of rows, and a count of 0 ends the row section.
    while(numRowInBatch != 0)
    {
      for(int j=0; j<numRowInBatch; ++j)
      {
        t.startRow();
        for(int i=0; i<size; ++i)
        {
          // Cells are read in column order. The six primitive symbols use the matching DataInput
          // read, and any other symbol is decoded from a fresh instance of that column's type.
          switch(symbols[i])
          {
            case 's': t.set(in.readUTF(), null); break;
            case 'l': t.set(in.readLong(),  null); break;
            case 'i': t.set(in.readInt(),  null); break;
            case 'd': t.set(in.readDouble(),null); break;
            case 'f': t.set(in.readFloat(), null); break;
            case 'b': t.set(in.readBoolean(),null); break;
            default : t.set((BIDataValue)((BIDataValue)types[i].getInstance()).decode(in),  null); break;
          }
        }
        t.endRow();
      }

      numRowInBatch = in.readInt();
    }
    t.endRows();

    // binary encoding end
    if (in.readInt() != END)
      throw new IOException("Invalid end of binary table encoding.");

    // Returned only after the END marker has been verified.
    return t;
  }

}

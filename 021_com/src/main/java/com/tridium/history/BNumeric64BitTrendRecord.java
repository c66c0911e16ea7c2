/*
 * Numeric trend record whose value is stored as a full 64-bit double when the trend is written and
 * read back.
 */
package com.tridium.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.history.BNumericTrendRecord;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * This implementation of BNumericTrendRecord allows the storage of
 * double-precision floating-point numbers.
 *
 */

public class BNumeric64BitTrendRecord
  extends BNumericTrendRecord
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumeric64BitTrendRecord.class);

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  @Override
  protected void doReadTrend(DataInput in)
    throws IOException
  {
    // Reads exactly the eight bytes doWriteTrend writes, so the two must stay in step or the rest
    // of the stream is misread.
    setValue(in.readDouble());
  }
  
  @Override
  protected void doWriteTrend(DataOutput out)
    throws IOException
  {
    out.writeDouble(getValue());
  }
}

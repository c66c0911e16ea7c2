/*
 * A frozen Baja enum of USB drive file system types with three values, unknown, dos and qnx4,
 * holding ordinals 0, 1 and 2. Both make factories resolve through the range of the unknown
 * constant, so they hand back these shared instances rather than new ones.
 */
package com.tridium.usbmon;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BUsbFsTypeEnum
  extends BFrozenEnum
{
  private BUsbFsTypeEnum(int ordinal) { super(ordinal); }

//////////////////////////////////////////////////////////////////
// BEnum
//////////////////////////////////////////////////////////////////
  
  public final Type getType() { return TYPE; }

//////////////////////////////////////////////////////////////////
// Factory methods
//////////////////////////////////////////////////////////////////

  public static final BUsbFsTypeEnum make(int ordinal)
  {
    // Resolves an ordinal through the enum range; for example, make(2) yields qnx4.
    return (BUsbFsTypeEnum)unknown.getRange().get(ordinal, false);
  }
  
  public static final BUsbFsTypeEnum make(String tag)
  {
    // Looks up a value by its tag name in the same range the ordinal factory uses.
    return (BUsbFsTypeEnum)unknown.getRange().get(tag);
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////
  
  public static final int UNKNOWN = 0;
  public static final int DOS = 1;
  public static final int QNX_4 = 2;

  public static final BUsbFsTypeEnum unknown = new BUsbFsTypeEnum(UNKNOWN);
  public static final BUsbFsTypeEnum dos       = new BUsbFsTypeEnum(DOS);
  public static final BUsbFsTypeEnum qnx4      = new BUsbFsTypeEnum(QNX_4);
  
  public static final Type TYPE = Sys.loadType(BUsbFsTypeEnum.class);
}

package com.tridium.nrio.points;

import com.tridium.nrio.BNrio16Module;

import javax.baja.control.BNumericWritable;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

/**
 * BNrioVoltageOutputProxyExt writes an analog output of a module: 0 to 10
 * volts (clamped) as 0 to 4095.
 */
public class BNrioVoltageOutputProxyExt
  extends BNrio16WriteProxyExt
{
  public static final Property deviceFacets = newProperty(Flags.READONLY, BFacets.makeNumeric(UnitDatabase.getUnit("volt"), 2), null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioVoltageOutputProxyExt.class);

  public BReadWriteMode getMode() { return BReadWriteMode.readWrite; }

  public boolean isParentLegal(BComponent c)
  {
    return super.isParentLegal(c) && c instanceof BNumericWritable;
  }

  public void writeData(BStatusValue value)
  {
    // Under any other device the write is dropped, with neither writeOk nor writeFail.
    if (!(device() instanceof BNrio16Module)) return;
    // Values outside 0 to 10 are clamped: -2 gives 0 and 12.5 gives 10.
    double v = Math.max(0, Math.min(10, ((BStatusNumeric)value).getValue()));
    // The value is scaled to 12 bits and truncated: 5 V gives 2047.5, written as 2047, and 10 V
    // gives 4095.
    int err = ((BNrio16Module)device()).setAoValue(getInstance(), (int)(v / 10 * 4095));
    // writeOk reports the value as asked, before clamping.
    if (err == 0) writeOk(value);
    else writeFail("writeError: " + err);
  }
}

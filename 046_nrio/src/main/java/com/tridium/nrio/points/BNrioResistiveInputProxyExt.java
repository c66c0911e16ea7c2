package com.tridium.nrio.points;

import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.components.BINrioIoStatus;
import com.tridium.nrio.enums.BUniversalInputTypeEnum;

import javax.baja.control.BNumericPoint;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

/**
 * BNrioResistiveInputProxyExt reads a universal input configured for a
 * resistance: the module reports it in ohms.
 */
public class BNrioResistiveInputProxyExt
  extends BUiProxyExt
{
  public static final Property uiType = newProperty(Flags.READONLY, BUniversalInputTypeEnum.ai_Resistive, null);

  /**
   * The value read is in ohms, shown with one decimal place.
   */
  public static final Property deviceFacets = newProperty(Flags.READONLY, BFacets.makeNumeric(UnitDatabase.getUnit("ohm"), 1), null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioResistiveInputProxyExt.class);

  public BReadWriteMode getMode() { return BReadWriteMode.readonly; }

  public boolean isParentLegal(BComponent c)
  {
    // Only a numeric point can hold a resistance.
    return super.isParentLegal(c) && c instanceof BNumericPoint;
  }

  public void ioValueChanged()
  {
    // The device is cast to a 16 point module, so this proxy works only under one.
    BINrioIoStatus status = (BINrioIoStatus)((BNrio16Module)getDevice()).getIoStatus();
    // The read fails unless the type is resistive and the instance is from 1 to the module's
    // highest ui instance.
    if (getUiType().getOrdinal() != BUniversalInputTypeEnum.AI_RESISTIVE || getInstance() < 1 || getInstance() > status.getMaxUiInstance())
      readFail("readFail.invalidInstanceOrData");
    else
      readOk(new BStatusNumeric(status.getAi(getInstance())));
  }
}

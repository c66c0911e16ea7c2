package com.tridium.nrio.points;

import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.components.BINrioIoStatus;
import com.tridium.nrio.enums.BUniversalInputTypeEnum;

import javax.baja.control.BBooleanPoint;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrioBooleanInputProxyExt reads a digital input of an NRIO module
 * into a boolean point.
 */
public class BNrioBooleanInputProxyExt extends BUiProxyExt
{
  /**
   * Universal Input Type
   */
  public static final Property uiType = newProperty(Flags.READONLY, BUniversalInputTypeEnum.di_Normal, null);

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNrioBooleanInputProxyExt.class);

  /**
   * The only legal parent of this proxy ext is a BBooleanPoint.
   */
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // The parent must pass the inherited check and also be a BBooleanPoint. Either one alone is
    // rejected.
    if (super.isParentLegal(parent) && parent instanceof BBooleanPoint) { return true; }
    return false;
  }

  /**
   * BNrioBooleanInputProxyExt only supports BReadWriteMode.readonly.
   */
  @Override
  public BReadWriteMode getMode()
  {
    return BReadWriteMode.readonly;
  }

  /**
   * BNrioBooleanInputProxyExt responds to ioValueChanged() event by reading the
   * digital input value of its instance from the module's io status.
   */
  @Override
  public void ioValueChanged()
  {
    // The device must be a BNrio16Module whose io status is a BINrioIoStatus; if it is not, the
    // cast throws.
    BINrioIoStatus ioStatus = (BINrioIoStatus)((BNrio16Module)getDevice()).getIoStatus();

    int maxDi = ioStatus.getMaxUiInstance();
    // A value is read only for the uiType with ordinal 1 and an instance from 1 up to maxDi
    // inclusive. For example, with maxDi 16, instances 0 and 17 both fail.
    if(getUiType().getOrdinal() == 1 &&
        getInstance() >= 1 && getInstance() <= maxDi)
    {
      // The value is written into a copy so that the current read value is never changed in place
      // before readOk.
      BStatusBoolean diVal = (BStatusBoolean)getReadValue().newCopy();

      diVal.setValue(ioStatus.getDi(getInstance()));

      readOk(diVal);
    }
    else
    {
      // Both a wrong uiType and an out-of-range instance end up here with the same failure key.
      readFail("readFail.invalidInstanceOrData");
    }
  }

}

package com.tridium.nrio.points;

import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.components.BINrioIoStatus;
import com.tridium.nrio.enums.BNrio16CounterSelectEnum;
import com.tridium.nrio.enums.BUniversalInputTypeEnum;
import com.tridium.nrio.types.BAbstractRateType;
import com.tridium.nrio.types.BTriggerRateType;

import javax.baja.control.BNumericPoint;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BNrioCounterInputProxyExt counts the pulses of a high speed universal
 * input: its point shows the total count or (outputSelect) the rate that its
 * rate calculation (of the type rateCalcType) makes of it.
 */
public class BNrioCounterInputProxyExt
  extends BUiProxyExt
{
  /**
   * A counter input is fixed to the high speed type, which the user cannot change.
   */
  public static final Property uiType = newProperty(Flags.READONLY, BUniversalInputTypeEnum.di_HighSpeed, null);

  public static final Property outputSelect = newProperty(0, BNrio16CounterSelectEnum.count, null);
  public BNrio16CounterSelectEnum getOutputSelect() { return (BNrio16CounterSelectEnum)get(outputSelect); }
  public void setOutputSelect(BNrio16CounterSelectEnum v) { set(outputSelect, v, null); }

  public static final Property rate = newProperty(Flags.READONLY, 0.0, null);
  public double getRate() { return getDouble(rate); }
  public void setRate(double v) { setDouble(rate, v, null); }

  public static final Property rateCalcType = newProperty(0, BTriggerRateType.TYPE.getTypeSpec(), null);
  public BTypeSpec getRateCalcType() { return (BTypeSpec)get(rateCalcType); }
  public void setRateCalcType(BTypeSpec v) { set(rateCalcType, v, null); }

  public static final Property rateCalc = newProperty(0, new BTriggerRateType(), null);
  public BAbstractRateType getRateCalc() { return (BAbstractRateType)get(rateCalc); }
  public void setRateCalc(BAbstractRateType v) { set(rateCalc, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioCounterInputProxyExt.class);

  /**
   * Counters are only read, never written.
   */
  public BReadWriteMode getMode() { return BReadWriteMode.readonly; }

  public boolean isParentLegal(BComponent c)
  {
    // The count and the rate are numbers, so only numeric points may hold this proxy.
    return super.isParentLegal(c) && c instanceof BNumericPoint;
  }

  /** A new rate type replaces the rate calculation. */
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // While decoding, the saved calculation is kept. When the spec already matches the current
    // calculation, that calculation and its state are kept too.
    if (isRunning() && p == rateCalcType && cx != Context.decoding && !getRateCalc().getType().getTypeSpec().equals(getRateCalcType()))
      setRateCalc((BAbstractRateType)getRateCalcType().getInstance());
  }

  /** The total count of the input. */
  public long getTotalCount()
  {
    // The device must be a BNrio16Module whose io status is a BINrioIoStatus, or the casts throw.
    return ((BINrioIoStatus)((BNrio16Module)getDevice()).getIoStatus()).getTotalCounts(getInstance());
  }

  /** Calculate the rate now. */
  public void recalculateRate()
  {
    // The calculation is given the current time in milliseconds.
    BStatusNumeric r = getRateCalc().calculateRate(Clock.millis());
    setRate(r.getValue());
    // The rate property is always updated; the point only when it shows the rate.
    if (getOutputSelect() == BNrio16CounterSelectEnum.rate) readOk(r);
  }

  public void ioValueChanged()
  {
    // Instances start at 1, and 0 means no channel. An instance above the module's highest
    // universal input fails the read rather than reading beyond the status.
    if (getInstance() < 1 || getInstance() > ((BINrioIoStatus)((BNrio16Module)getDevice()).getIoStatus()).getMaxUiInstance())
    {
      readFail("readFail.invalidInstanceOrData");
      return;
    }
    // The count becomes a double, exact up to 2^53.
    if (getOutputSelect() == BNrio16CounterSelectEnum.count) readOk(new BStatusNumeric(getTotalCount()));
    else recalculateRate();
  }
}

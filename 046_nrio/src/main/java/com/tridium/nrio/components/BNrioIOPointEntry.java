/*
 * Describes one I/O slot by its ioType and instance number and records which point uses it.
 * matches decides whether a control point is already bound to this slot. isMatchable decides
 * whether a point whose proxy instance is still 0 could be bound to it. Both accept only control
 * points whose proxy extension is a BNrioProxyExt, and both pair the point's class with the slot's
 * ioType.
 */
package com.tridium.nrio.components;

import com.tridium.nrio.enums.BNrioIoTypeEnum;
import com.tridium.nrio.points.BNrioProxyExt;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNrioIOPointEntry
    extends BComponent
{

  public static final Property ioType = newProperty(0,BNrioIoTypeEnum.digitalInput, null);
  
  public BNrioIoTypeEnum getIoType() { return (BNrioIoTypeEnum)get(ioType); }
  
  public void setIoType(BNrioIoTypeEnum v) { set(ioType,v,null); }

  

  public static final Property instance = newProperty(0, 0, null);

  public int getInstance() { return getInt(instance); }

  public void setInstance(int v) { setInt(instance,v,null); }



  /**
   * Name of the point using this slot; empty by default.
   */
  public static final Property usedByPoint = newProperty(0, "", null);

  public String getUsedByPoint() { return getString(usedByPoint); }

  public void setUsedByPoint(String s) { setString(usedByPoint, s, null); }



  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioIOPointEntry.class);



  @SuppressWarnings({"UnusedDeclaration"})
  public BNrioIOPointEntry(BNrioIoTypeEnum _ioType, int _instance) 
  {
    setIoType(_ioType);
    setInstance(_instance);
  }

  public BNrioIOPointEntry()
  {
  }

  /**
   * Example: a BBooleanPoint whose enabled proxy has instance 3 and isSdi false matches an entry
   * of type digitalInput with instance 3, but not one of type supervisedDigitalInput.
   */
  public boolean matches(BComponent component)
  {
    if (!(component instanceof BControlPoint))
    {
      return false;
    }
    BControlPoint controlPoint = (BControlPoint) component;

    BAbstractProxyExt proxyExt = controlPoint.getProxyExt();
    if (! (proxyExt instanceof BNrioProxyExt))
    {
      return false;
    }
    if (((BNrioProxyExt)proxyExt).isDisabled())
    {
      return false;
    }
    int curInstance = ((BNrioProxyExt)proxyExt).getInstance();

    if (getInstance() != curInstance)
    {
      return false;
    }


    // BBooleanWritable extends BBooleanPoint, so it must be tested first, or writable outputs
    // would fall into the input branch below.
    if (controlPoint instanceof BBooleanWritable )
    {
        return (getIoType().equals(BNrioIoTypeEnum.relayOutput)) || (getIoType().equals(BNrioIoTypeEnum.cardReaderOutput));
    }
    else if (controlPoint instanceof BEnumPoint)
    {
      return (getIoType().equals(BNrioIoTypeEnum.supervisedDigitalInput));
    }
    else if (controlPoint instanceof BBooleanPoint)
    {
      if (((BNrioProxyExt)proxyExt).getIsSdi())
      {
        return (getIoType().equals(BNrioIoTypeEnum.supervisedDigitalInput));
      }
      else
      {
          return ((getIoType().equals(BNrioIoTypeEnum.digitalInput)) && (controlPoint instanceof BBooleanPoint));
      }
    }
    return false;
  }

  /**
   * Unlike matches, this skips the disabled check and pairs a writable point only with
   * relayOutput, not with cardReaderOutput.
   */
  public boolean isMatchable(BComponent component)
  {
     if (! (component instanceof BControlPoint))
    {
      return false;
    }
    BControlPoint controlPoint = (BControlPoint) component;

    BAbstractProxyExt proxyExt = controlPoint.getProxyExt();
    if (! (proxyExt instanceof BNrioProxyExt))
    {
      return false;
    }
     if (((BNrioProxyExt)proxyExt).getInstance() != 0)
     {
       return false;
     }
    if (controlPoint instanceof BBooleanWritable )
    {
        return (getIoType().equals(BNrioIoTypeEnum.relayOutput) );
    }
    else if (controlPoint instanceof BEnumPoint)
    {
      return (getIoType().equals(BNrioIoTypeEnum.supervisedDigitalInput));

    }
    else if (controlPoint instanceof BBooleanPoint)
    {
      if (((BNrioProxyExt)proxyExt).getIsSdi())
      {
        return (getIoType().equals(BNrioIoTypeEnum.supervisedDigitalInput));
      }
      else
      {
        return ((getIoType().equals(BNrioIoTypeEnum.digitalInput)) && (controlPoint instanceof BBooleanPoint));
      }
    }
    return false;
  }


}

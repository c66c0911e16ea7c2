package com.tridium.nrio.types;

import com.tridium.nrio.points.BNrioCounterInputProxyExt;

import javax.baja.log.Log;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Abstract base class for rate types. Extends from BComponent.
 */
public abstract class BAbstractRateType extends BComponent
{
//region Property
  public static final Property scale = newProperty(0, 1.0f, BFacets.make("precision",BInteger.make(5) ) );

////////////////////////////////////////////////////////////////
// Property value accessors
////////////////////////////////////////////////////////////////

  public float getScale() { return getFloat(scale); }
  public void setScale(float v) { setFloat(scale, v, null); }

//endregion Property

//region Type
  public Type getType() { return TYPE; }

  /** Only legal under a counter input proxy extension. */
  public boolean isParentLegal(BComponent parent)
  {
    // A parent the framework already rejects stays rejected, even if it is a counter input proxy
    // extension.
    if (!super.isParentLegal(parent)) return false;
    if (parent instanceof BNrioCounterInputProxyExt) return true;
    else return false;
  }

  public BNrioCounterInputProxyExt getCounterProxy()
  {
    // This cast is only safe while the parent rule holds; on an unparented instance it returns
    // null.
    return (BNrioCounterInputProxyExt)getParent();
  }

  public void initType(){}
  public void cleanupType(){}
  /**
   * Subclasses decide what state a reset clears.
   */
  abstract public void resetRate();
  /**
   * Subclasses turn the given timestamp into a rate value with status.
   */
  abstract public BStatusNumeric calculateRate(long timeStamp);
//endregion Type

//////////////////////////////////////////////////////////////////
// Factory Methods
//////////////////////////////////////////////////////////////////

  /** Get the NiagaraType for this Object */
  public static final Type TYPE = Sys.loadType(BAbstractRateType.class);

  protected static final Log log = Log.getLog( "gpIo" );
}

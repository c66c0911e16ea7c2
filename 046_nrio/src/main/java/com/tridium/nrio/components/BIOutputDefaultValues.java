package com.tridium.nrio.components;

import javax.baja.sys.BFacets;
import javax.baja.sys.BInterface;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

/**
 * These methods are used to describe the comm loss and startup default values
 * of the outputs.
 */
public interface BIOutputDefaultValues
  extends BInterface
{
  /** Slot for the enableCommLossDefaults property. */
  public boolean getEnableCommLossDefaults();

  /** Slot for the enableStartupDefaults property. */
  public boolean getEnableStartupDefaults();
 
  /**
   * Slot for the commLossTimeout property.
   */
  public void setCommLossTimeout(int val);
  
  /**
   * Slot for the startupTimeout property.
   */
  public void setStartupTimeout(int val);
  
  /**
   * Convenience to check whether the device is a dual module 
   * device or not.
   */
  public boolean isDualModule();

  /** 
   * Convert the output defaults into bytes so that the end device 
   * may use them.
   */
  public byte[] toMessageBytes(boolean enable);

  /** Convenience method for obtaining the DO properties. */
  public Property[] getDoProperties();
  
  /** Convenience method for obtaining the AO properties. */
  public Property[] getAoProperties();
  
  /**
   * Type handle for this interface, resolved once through the Niagara type registry.
   */
  public final static Type TYPE = Sys.loadType(BIOutputDefaultValues.class);
  
  /** Valid AO Facets */
  public final static BFacets aoFacets = BFacets.makeNumeric(UnitDatabase.getUnit("volt"), 1, 0.0, 10.0);
  
  /** Output point limits. */
  public final static int MAX_DO = 4;
  /**
   * The DO and AO limits are four each, so they match ARRAY_SIZE only when their sum is taken
   * together with other entries.
   */
  public final static int MAX_AO = 4;
  /**
   * Fixed length of the arrays these defaults use, which differs from the output limits above.
   */
  public final static int ARRAY_SIZE = 7;

  /**
   * Obtain the raw integer equivalent of the given value.
   */
  public int getRawValue(float aoIndex);
}

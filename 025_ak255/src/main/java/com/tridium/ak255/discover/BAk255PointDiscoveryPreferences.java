package com.tridium.ak255.discover;

import com.tridium.ak255.identify.BAk255PointDiscoverParams;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Point discovery preferences. The min and max parameters bound the discovery range, and every
 * leaf found is created as BAk255PointDiscoveryLeaf.
 */
public class BAk255PointDiscoveryPreferences
  extends BDdfAutoDiscoveryPreferences {


////////////////////////////////////////////////////////////////////////////
// Property accessors
////////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code min} property.
   * @see #getMin
   * @see #setMin
   */
  public static final Property min = newProperty(0, new BAk255PointDiscoverParams(), null);

  /**
   * Get the {@code min} property.
   * @see #min
   */
  public BDdfIdParams getMin() { return (BDdfIdParams)get(min); }

  /**
   * Set the {@code min} property.
   * @see #min
   */
  public void setMin(BDdfIdParams v) { set(min, v, null); }

////////////////////////////////////////////////////////////////////////////
// Property accessors
////////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code max} property.
   * @see #getMax
   * @see #setMax
   */
  public static final Property max = newProperty(0, new BAk255PointDiscoverParams(), null);

  /**
   * Get the {@code max} property.
   * @see #max
   */
  public BDdfIdParams getMax() { return (BDdfIdParams)get(max); }

  /**
   * Set the {@code max} property.
   * @see #max
   */
  public void setMax(BDdfIdParams v) { set(max, v, null); }

////////////////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////////////////

  /** @return type. */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////////////////
// BDdfAutoDiscoveryPreferences
////////////////////////////////////////////////////////////////////////////

  @Override
  public Type getDiscoveryLeafType() {
    // The framework creates each discovered point as this type, so it has to match the leaf class
    // that decodes the point XML.
    return BAk255PointDiscoveryLeaf.TYPE;
  }

////////////////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////////////////

  /**
   * The type info
   */
  public static final Type TYPE = Sys.loadType(BAk255PointDiscoveryPreferences.class);
}

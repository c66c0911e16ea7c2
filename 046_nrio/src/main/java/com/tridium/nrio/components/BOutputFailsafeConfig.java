package com.tridium.nrio.components;

import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * Baja struct holding two output failsafe timeouts in seconds. Both properties carry int facets
 * limiting them to 8..900 seconds, so commLossTimeout defaults to the minimum and startupTimeout's
 * default of 600 sits inside the range. The facets describe the range only, and the setters here
 * do not clamp.
 */
public class BOutputFailsafeConfig extends BStruct {

   /*+ 
     @class com.tridium.nrio.components.BOutputFailsafeConfig 
     @@com.tridium.nrio.components.BOutputFailsafeConfig.commLossTimeout 
     @@com.tridium.nrio.components.BOutputFailsafeConfig.startupTimeout 
   +*/

/*-
 class BOutputFailsafeConfig
 {
   property int            commLossTimeout = 8 unit { units = second }
   property int            startupTimeout  = 600 unit { units = second }
 }
 -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "commLossTimeout"
////////////////////////////////////////////////////////////////
   
   /**
   * Slot for the {@code commLossTimeout} property.
   * @see com.tridium.nrio.components.BOutputFailsafeConfig#getCommLossTimeout
   * @see com.tridium.nrio.components.BOutputFailsafeConfig#setCommLossTimeout
   */
   public static final Property commLossTimeout = newProperty(64, 8, BFacets.makeInt(BUnit.getUnit("second"), 8, 900));
   
   /**
   * Get the {@code commLossTimeout} property.
   * @see com.tridium.nrio.components.BOutputFailsafeConfig#commLossTimeout
   */
   public int getCommLossTimeout() { return getInt(commLossTimeout); }
   
   /**
   * Set the {@code commLossTimeout} property.
   * @see com.tridium.nrio.components.BOutputFailsafeConfig#commLossTimeout
   */
   public void setCommLossTimeout(int v) { setInt(commLossTimeout, v, null); }

////////////////////////////////////////////////////////////////
// Property "startupTimeout"
////////////////////////////////////////////////////////////////
   
   /**
   * Slot for the {@code startupTimeout} property.
   * @see com.tridium.nrio.components.BOutputFailsafeConfig#getStartupTimeout
   * @see com.tridium.nrio.components.BOutputFailsafeConfig#setStartupTimeout
   */
   public static final Property startupTimeout = newProperty(64, 600, BFacets.makeInt(BUnit.getUnit("second"), 8, 900));
   
   /**
   * Get the {@code startupTimeout} property.
   * @see com.tridium.nrio.components.BOutputFailsafeConfig#startupTimeout
   */
   public int getStartupTimeout() { return getInt(startupTimeout); }
   
   /**
   * Set the {@code startupTimeout} property.
   * @see com.tridium.nrio.components.BOutputFailsafeConfig#startupTimeout
   */
   public void setStartupTimeout(int v) { setInt(startupTimeout, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
   
   /**
   * The default {@link Type} instance for this {@link BValue}.
   */
   public Type getType() { return TYPE; }
   
   /**
   * The default {@link Type} instance for this {@link BValue}.
   */
   public static final Type TYPE = Sys.loadType(BOutputFailsafeConfig.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

public BOutputFailsafeConfig(int commLossTimeout, int startupTimeout)
{
   // The order of the two setters does not matter, since neither reads the other property. Values
   // outside 8..900 are stored as given.
   setCommLossTimeout(commLossTimeout);
   setStartupTimeout(startupTimeout);
}

/**
 * No-arg constructor, leaving the defaults of 8 and 600 seconds.
 */
public BOutputFailsafeConfig()
{
}
}

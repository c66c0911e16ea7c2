package com.tridium.nrio.components;

import com.tridium.nrio.enums.BSdiEnum;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Baja struct holding three thresholds that split a raw SDI reading into cut, open, closed or
 * shorted. getEnumValue expects cutValue > openValue > closedValue, as the defaults 3412 > 2047 >
 * 682 are. The properties have no facets, so nothing enforces that order.
 */
public class BSdiValueConfig extends BStruct {

   /*+ 
     @class com.tridium.nrio.components.BSdiValueConfig 
     @@com.tridium.nrio.components.BSdiValueConfig.cutValue 
     @@com.tridium.nrio.components.BSdiValueConfig.openValue 
     @@com.tridium.nrio.components.BSdiValueConfig.closedValue 
   +*/

/*-
 class BSdiValueConfig
 {
   property int              cutValue = 3412
   property int              openValue = 2047
   property int              closedValue = 682
 }
 -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "cutValue"
////////////////////////////////////////////////////////////////
   
   /**
   * Slot for the {@code cutValue} property.
   * @see com.tridium.nrio.components.BSdiValueConfig#getCutValue
   * @see com.tridium.nrio.components.BSdiValueConfig#setCutValue
   */
   public static final Property cutValue = newProperty(0, 3412, null);
   
   /**
   * Get the {@code cutValue} property.
   * @see com.tridium.nrio.components.BSdiValueConfig#cutValue
   */
   public int getCutValue() { return getInt(cutValue); }
   
   /**
   * Set the {@code cutValue} property.
   * @see com.tridium.nrio.components.BSdiValueConfig#cutValue
   */
   public void setCutValue(int v) { setInt(cutValue, v, null); }

////////////////////////////////////////////////////////////////
// Property "openValue"
////////////////////////////////////////////////////////////////
   
   /**
   * Slot for the {@code openValue} property.
   * @see com.tridium.nrio.components.BSdiValueConfig#getOpenValue
   * @see com.tridium.nrio.components.BSdiValueConfig#setOpenValue
   */
   public static final Property openValue = newProperty(0, 2047, null);
   
   /**
   * Get the {@code openValue} property.
   * @see com.tridium.nrio.components.BSdiValueConfig#openValue
   */
   public int getOpenValue() { return getInt(openValue); }
   
   /**
   * Set the {@code openValue} property.
   * @see com.tridium.nrio.components.BSdiValueConfig#openValue
   */
   public void setOpenValue(int v) { setInt(openValue, v, null); }

////////////////////////////////////////////////////////////////
// Property "closedValue"
////////////////////////////////////////////////////////////////
   
   /**
   * Slot for the {@code closedValue} property.
   * @see com.tridium.nrio.components.BSdiValueConfig#getClosedValue
   * @see com.tridium.nrio.components.BSdiValueConfig#setClosedValue
   */
   public static final Property closedValue = newProperty(0, 682, null);
   
   /**
   * Get the {@code closedValue} property.
   * @see com.tridium.nrio.components.BSdiValueConfig#closedValue
   */
   public int getClosedValue() { return getInt(closedValue); }
   
   /**
   * Set the {@code closedValue} property.
   * @see com.tridium.nrio.components.BSdiValueConfig#closedValue
   */
   public void setClosedValue(int v) { setInt(closedValue, v, null); }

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
   public static final Type TYPE = Sys.loadType(BSdiValueConfig.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

public BSdiValueConfig(int cutValue, int openValue, int closedValue)
{
   // The setters store each value as given and never check the thresholds against one another.
   setCutValue(cutValue);
   setOpenValue(openValue);
   setClosedValue(closedValue);
}

/**
 * No-arg constructor, leaving the defaults of 3412, 2047 and 682.
 */
public BSdiValueConfig()
{
}

/**
 * Maps a raw reading to a BSdiEnum by testing thresholds from highest to lowest. Each comparison
 * is strict, so a reading equal to a threshold falls into the band below it. With the defaults,
 * 3413 and above is cut, 2048..3412 is open, 683..2047 is closed, and 682 or below, including zero
 * and negatives, is shorted.
 */
public BSdiEnum getEnumValue(int val)
{
   // The checks must run from the highest threshold down, because each branch assumes the ones
   // above it failed. If the configured order is broken, some bands can never be returned. For
   // example, with openValue above cutValue, open is unreachable.
   if(val > getCutValue())
      return BSdiEnum.cut;
   else if(val > getOpenValue())
      return BSdiEnum.open;
   else if(val > getClosedValue())
      return BSdiEnum.closed;
   else
      return BSdiEnum.shorted;
}   

}

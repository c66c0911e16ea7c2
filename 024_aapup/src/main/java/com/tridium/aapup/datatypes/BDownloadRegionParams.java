package com.tridium.aapup.datatypes;

import javax.baja.naming.BOrd;
import javax.baja.sys.BBlob;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 *  BDownloadRegionParams
 *    Region specific download parameters
 */

public class BDownloadRegionParams
  extends BComponent
{
  //////////////////////////////////////////////////////////////////
  // Property "splFile"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>splFile</code> property.
   * @see com.tridium.aapup.datatypes.BDownloadRegionParams#getSplFile
   * @see com.tridium.aapup.datatypes.BDownloadRegionParams#setSplFile
   */
  public static final Property splFile = newProperty(1, BOrd.NULL, BFacets.make("allowLocalAccess", BBoolean.TRUE));
  
  /**
   * Get the <code>splFile</code> property.
   * @see com.tridium.aapup.datatypes.BDownloadRegionParams#splFile
   */
  public BOrd getSplFile() { return (BOrd)get(splFile); }
  
  /**
   * Set the <code>splFile</code> property.
   * @see com.tridium.aapup.datatypes.BDownloadRegionParams#splFile
   */
  public void setSplFile(BOrd v) { set(splFile, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "regionName"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>regionName</code> property.
   * @see com.tridium.aapup.datatypes.BDownloadRegionParams#getRegionName
   * @see com.tridium.aapup.datatypes.BDownloadRegionParams#setRegionName
   */
  public static final Property regionName = newProperty(0, "", null);
  
  /**
   * Get the <code>regionName</code> property.
   * @see com.tridium.aapup.datatypes.BDownloadRegionParams#regionName
   */
  public String getRegionName() { return getString(regionName); }
  
  /**
   * Set the <code>regionName</code> property.
   * @see com.tridium.aapup.datatypes.BDownloadRegionParams#regionName
   */
  public void setRegionName(String v) { setString(regionName, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "splBlob"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>splBlob</code> property.
   * @see com.tridium.aapup.datatypes.BDownloadRegionParams#getSplBlob
   * @see com.tridium.aapup.datatypes.BDownloadRegionParams#setSplBlob
   */
  public static final Property splBlob = newProperty(4, BBlob.make(new byte[0]), null);
  
  /**
   * Get the <code>splBlob</code> property.
   * @see com.tridium.aapup.datatypes.BDownloadRegionParams#splBlob
   */
  public BBlob getSplBlob() { return (BBlob)get(splBlob); }
  
  /**
   * Set the <code>splBlob</code> property.
   * @see com.tridium.aapup.datatypes.BDownloadRegionParams#splBlob
   */
  public void setSplBlob(BBlob v) { set(splBlob, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "regionType"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>regionType</code> property.
   * @see com.tridium.aapup.datatypes.BDownloadRegionParams#getRegionType
   * @see com.tridium.aapup.datatypes.BDownloadRegionParams#setRegionType
   */
  public static final Property regionType = newProperty(0, 4, null);
  
  /**
   * Get the <code>regionType</code> property.
   * @see com.tridium.aapup.datatypes.BDownloadRegionParams#regionType
   */
  public int getRegionType() { return getInt(regionType); }
  
  /**
   * Set the <code>regionType</code> property.
   * @see com.tridium.aapup.datatypes.BDownloadRegionParams#regionType
   */
  public void setRegionType(int v) { setInt(regionType, v, null); }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  /** Get the type */
  public Type getType() { return TYPE; }
  
  /**
   * The Type for this object.
   */
  public static final Type TYPE = Sys.loadType(BDownloadRegionParams.class);

}

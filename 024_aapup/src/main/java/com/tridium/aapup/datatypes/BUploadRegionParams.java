package com.tridium.aapup.datatypes;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 *  BUploadRegionParams
 *    Region specific upload parameters
 */

public class BUploadRegionParams
  extends BComponent
{
  //////////////////////////////////////////////////////////////////
  // Property "regionNumber"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>regionNumber</code> property.
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#getRegionNumber
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#setRegionNumber
   */
  public static final Property regionNumber = newProperty(1, 0, null);
  
  /**
   * Get the <code>regionNumber</code> property.
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#regionNumber
   */
  public int getRegionNumber() { return getInt(regionNumber); }
  
  /**
   * Set the <code>regionNumber</code> property.
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#regionNumber
   */
  public void setRegionNumber(int v) { setInt(regionNumber, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "regionName"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>regionName</code> property.
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#getRegionName
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#setRegionName
   */
  public static final Property regionName = newProperty(1, "", null);
  
  /**
   * Get the <code>regionName</code> property.
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#regionName
   */
  public String getRegionName() { return getString(regionName); }
  
  /**
   * Set the <code>regionName</code> property.
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#regionName
   */
  public void setRegionName(String v) { setString(regionName, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "regionSize"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>regionSize</code> property.
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#getRegionSize
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#setRegionSize
   */
  public static final Property regionSize = newProperty(1, 0, null);
  
  /**
   * Get the <code>regionSize</code> property.
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#regionSize
   */
  public int getRegionSize() { return getInt(regionSize); }
  
  /**
   * Set the <code>regionSize</code> property.
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#regionSize
   */
  public void setRegionSize(int v) { setInt(regionSize, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "postSessionId"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>postSessionId</code> property.
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#getPostSessionId
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#setPostSessionId
   */
  public static final Property postSessionId = newProperty(4, -1, null);
  
  /**
   * Get the <code>postSessionId</code> property.
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#postSessionId
   */
  public int getPostSessionId() { return getInt(postSessionId); }
  
  /**
   * Set the <code>postSessionId</code> property.
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#postSessionId
   */
  public void setPostSessionId(int v) { setInt(postSessionId, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "postPath"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>postPath</code> property.
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#getPostPath
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#setPostPath
   */
  public static final Property postPath = newProperty(4, "", null);
  
  /**
   * Get the <code>postPath</code> property.
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#postPath
   */
  public String getPostPath() { return getString(postPath); }
  
  /**
   * Set the <code>postPath</code> property.
   * @see com.tridium.aapup.datatypes.BUploadRegionParams#postPath
   */
  public void setPostPath(String v) { setString(postPath, v, null); }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  /** Get the type */
  public Type getType() { return TYPE; }
  
  /**
   * The Type for this object.
   */
  public static final Type TYPE = Sys.loadType(BUploadRegionParams.class);

}

package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One byte of a binary data block, held as its position and its decimal value. Both are plain
 * ints, and neither setter checks a byte range.
 */
public class BCcnByteEntry extends BComponent {

////////////////////////////////////////////////////////////////
// Property "index"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>index</code> property.
   * the index into the binary data block of the specific byte containing the value
   * @see com.tridium.ccn.components.BCcnByteEntry#getIndex
   * @see com.tridium.ccn.components.BCcnByteEntry#setIndex
   */
  public static final Property index = newProperty(0, 0, null);
  
  /**
   * Get the <code>index</code> property.
   * the index into the binary data block of the specific byte containing the value
   * @see com.tridium.ccn.components.BCcnByteEntry#index
   */
  public int getIndex() { return getInt(index); }
  
  /** 
   * Set the <code>index</code> property.
   * the index into the binary data block of the specific byte containing the value
   * @see com.tridium.ccn.components.BCcnByteEntry#index
   */
  public void setIndex(int v) { setInt(index, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "value"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>value</code> property.
   * the decimal value of the byte in the binary data block
   * @see com.tridium.ccn.components.BCcnByteEntry#getValue
   * @see com.tridium.ccn.components.BCcnByteEntry#setValue
   */
  public static final Property value = newProperty(0, 0, null);
  
  /**
   * Get the <code>value</code> property.
   * the decimal value of the byte in the binary data block
   * @see com.tridium.ccn.components.BCcnByteEntry#value
   */
  public int getValue() { return getInt(value); }
  
  /** 
   * Set the <code>value</code> property.
   * the decimal value of the byte in the binary data block
   * @see com.tridium.ccn.components.BCcnByteEntry#value
   */
  public void setValue(int v) { setInt(value, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnByteEntry.class); 
/*+ ------------ END SLOT-O-MATIC GENERATED CONTENT ------------ +*/
}

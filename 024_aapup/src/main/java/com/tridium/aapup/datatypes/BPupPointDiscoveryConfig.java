package com.tridium.aapup.datatypes;

import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Point discovery settings. cm and ct are combined into a single lookup key by getKey, and
 * minChannel and maxChannel bound the channels searched, each limited to 0 to 0xffff by its
 * facets.
 */
public class BPupPointDiscoveryConfig extends BStruct
{
  //////////////////////////////////////////////////////////////////
  // Property "cm"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>cm</code> property.
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#getCm
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#setCm
   */
  public static final Property cm = newProperty(5, 0xff, null);
  
  /**
   * Get the <code>cm</code> property.
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#cm
   */
  public int getCm() { return getInt(cm); }
  
  /**
   * Set the <code>cm</code> property.
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#cm
   */
  public void setCm(int v) { setInt(cm, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "ct"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>ct</code> property.
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#getCt
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#setCt
   */
  public static final Property ct = newProperty(5, 0, null);
  
  /**
   * Get the <code>ct</code> property.
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#ct
   */
  public int getCt() { return getInt(ct); }
  
  /**
   * Set the <code>ct</code> property.
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#ct
   */
  public void setCt(int v) { setInt(ct, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "channelList"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>channelList</code> property.
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#getChannelList
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#setChannelList
   */
  public static final Property channelList = newProperty(0, BOrd.make("module://aapup/com/tridium/aapup/deviceTypes.xml"), null);
  
  /**
   * Get the <code>channelList</code> property.
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#channelList
   */
  public BOrd getChannelList() { return (BOrd)get(channelList); }
  
  /**
   * Set the <code>channelList</code> property.
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#channelList
   */
  public void setChannelList(BOrd v) { set(channelList, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "maxChannel"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>maxChannel</code> property.
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#getMaxChannel
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#setMaxChannel
   */
  public static final Property maxChannel = newProperty(0, 0xffff, BFacets.makeInt(null, 0, 0xffff, 16));
  
  /**
   * Get the <code>maxChannel</code> property.
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#maxChannel
   */
  public int getMaxChannel() { return getInt(maxChannel); }
  
  /**
   * Set the <code>maxChannel</code> property.
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#maxChannel
   */
  public void setMaxChannel(int v) { setInt(maxChannel, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "minChannel"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>minChannel</code> property.
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#getMinChannel
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#setMinChannel
   */
  public static final Property minChannel = newProperty(0, 0, BFacets.makeInt(null, 0, 0xffff, 16));
  
  /**
   * Get the <code>minChannel</code> property.
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#minChannel
   */
  public int getMinChannel() { return getInt(minChannel); }
  
  /**
   * Set the <code>minChannel</code> property.
   * @see com.tridium.aapup.datatypes.BPupPointDiscoveryConfig#minChannel
   */
  public void setMinChannel(int v) { setInt(minChannel, v, null); }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  /** Get the type */
  public Type getType() { return TYPE; }
  
  /**
   * The Type for this object.
   */
  public static final Type TYPE = Sys.loadType(BPupPointDiscoveryConfig.class);

  /**
   * Packs cm into the upper 16 bits and ct into the lower 16. For example, cm = 0xff and ct = 3
   * gives 0x00FF0003, which is 16711683. Keys stay distinct only while ct is within 0 to 0xffff,
   * because a larger ct spills into the cm bits. A cm of 0x8000 or more sets the sign bit, so the
   * key comes out negative.
   */
  public int getKey()
  {
    // This is a plain OR, not an addition, so any overlapping bits from ct merge with cm instead
    // of carrying.
    return (getCm() << 16) | (getCt());
  }
}

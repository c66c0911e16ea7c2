/*
 * Steps point discovery through group numbers from MIN_GROUP_ID to MAX_GROUP_ID, with one group
 * per params instance. getFirst, getLast and getNext each build a new instance instead of changing
 * this one, and isAfter compares group numbers to tell when the walk has passed the last group.
 * Every instance, from either constructor, carries the same four read request types.
 * getDiscoverRequestTypes also replaces the static pointDiscoveryVector, which all instances
 * share, with a new empty Vector on each call.
 */
package com.tridium.ak255.identify;

import com.tridium.ak255.comm.req.BAk255ReadInputsRequest;
import com.tridium.ak255.comm.req.BAk255ReadRelaysRequest;
import com.tridium.ak255.comm.req.BAk255ReadSensorsRequest;
import com.tridium.ak255.comm.req.BAk255ReadVarOutsRequest;
import com.tridium.ak255.discover.BAk255PointDiscoveryLeaf;
import com.tridium.ddf.DdfFacets;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.identify.BDdfDiscoverParams;
import com.tridium.ddf.identify.BIDdfDiscoverParams;

import java.util.Vector;

import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAk255PointDiscoverParams extends BDdfDiscoverParams {
	/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  // Property "groupNumber"
/**
   * Slot for the {@code groupNumber} property.
   * @see com.tridium.ak255.identify.BAk255PointDiscoverParams#getGroupNumber
   * @see com.tridium.ak255.identify.BAk255PointDiscoverParams#setGroupNumber
   */
  public static final Property groupNumber = newProperty(0, 0, DdfFacets.combine(IDdfFacetConst.MGR_INCLUDE, BFacets.make(BFacets.MIN, BInteger.make(BAk255PointDiscoverParams.MIN_GROUP_ID)), BFacets.make(BFacets.MAX, BInteger.make(BAk255PointDiscoverParams.MAX_GROUP_ID))));

  /**
   * Get the {@code groupNumber} property.
   * @see com.tridium.ak255.identify.BAk255PointDiscoverParams#groupNumber
   */
  public int getGroupNumber() 
  { 
    return getInt(groupNumber); 
  }
      
  /**
   * Set the {@code groupNumber} property.
   * @see com.tridium.ak255.identify.BAk255PointDiscoverParams#groupNumber
   */
  public void setGroupNumber(int v) 
  { 
    setInt(groupNumber, v, null); 
  }
///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

public Type getType() 
{ 
  return TYPE; 
}

public static final Type TYPE = Sys.loadType(BAk255PointDiscoverParams.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

/////////////////////////////////////////////////////////////////
//  Constants
/////////////////////////////////////////////////////////////////

  public final static int MIN_GROUP_ID = 0;  
  /**
   * Also used as the MAX facet on groupNumber and as the group for getLast, so groups 0 through 10
   * give eleven steps.
   */
  public final static int MAX_GROUP_ID = 10;

/////////////////////////////////////////////////////////////////
//  Data memebers
/////////////////////////////////////////////////////////////////

  Type DISCOVER_TYPES[];
  /**
   * Static, so all instances share one Vector. It is null until getDiscoverRequestTypes first
   * runs, and each later call drops the previous contents.
   */
  public static Vector  pointDiscoveryVector;

/////////////////////////////////////////////////////////////////
//  DDF virtual overrides
/////////////////////////////////////////////////////////////////

  public BIDdfDiscoverParams getFirst()  { return new BAk255PointDiscoverParams(MIN_GROUP_ID); }
  public BIDdfDiscoverParams getLast()  { return new BAk255PointDiscoverParams(MAX_GROUP_ID); }

  public BIDdfDiscoverParams getNext()
  {
    int newGroup =  getGroupNumber() + 1;
    // Clamping keeps the next group at most one past MAX_GROUP_ID. For example, group 10 yields 11,
    // which isAfter reports as past the last group.
    if(newGroup > MAX_GROUP_ID + 1)
      newGroup = MAX_GROUP_ID + 1;
    return new BAk255PointDiscoverParams(newGroup);
  }

  public boolean isAfter(BIDdfDiscoverParams lastGroup)
  {
    // Casts without a check, so passing any other params type throws ClassCastException. Example:
    // group 11 against a last group of 10 gives 11 > 10, which is true.
    return getGroupNumber() > ((BAk255PointDiscoverParams)lastGroup).getGroupNumber();
  }

  public Type getDiscoverRequestType() 
  { 
    // Names only the relay read; the full set of four types comes from getDiscoverRequestTypes.
    return BAk255ReadRelaysRequest.TYPE;
  }

  public Type[] getDiscoverRequestTypes() 
  {
    pointDiscoveryVector = new Vector();
    // Returns the instance's own array rather than a copy, so a caller that writes into it changes
    // later results for this instance.
    return (DISCOVER_TYPES);
  }

  public Type getDiscoveryLeafType()
  {
    return BAk255PointDiscoveryLeaf.TYPE;
  }

  /**
   * Both constructors call this first, so DISCOVER_TYPES is never null on a constructed instance.
   */
  private final void initDiscoverTypes()
  {
    DISCOVER_TYPES = new Type[4];

    DISCOVER_TYPES[0] = BAk255ReadInputsRequest.TYPE;
    DISCOVER_TYPES[1] = BAk255ReadRelaysRequest.TYPE;
    DISCOVER_TYPES[2] = BAk255ReadSensorsRequest.TYPE;
    DISCOVER_TYPES[3] = BAk255ReadVarOutsRequest.TYPE;
  }

////////////////////////////////////////////////////////////////
//  Construction/Initialization
////////////////////////////////////////////////////////////////

  public BAk255PointDiscoverParams()  { initDiscoverTypes(); }

  public BAk255PointDiscoverParams(int initialGroup) 
  { 
    initDiscoverTypes();
    // Stores the group as given, with no range check, which lets getNext pass MAX_GROUP_ID + 1.
    setGroupNumber(initialGroup);
  }
}

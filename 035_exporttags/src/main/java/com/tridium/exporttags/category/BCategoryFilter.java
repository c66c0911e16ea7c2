package com.tridium.exporttags.category;

import com.tridium.exporttags.util.BStationInformation;
import com.tridium.nd.util.BSimpleMap;

import javax.baja.category.BCategoryMask;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.PatternFilter;

/**
 * Station filter rule.
 *
 */
public final class BCategoryFilter
  extends BComponent
{


////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

/**
 * Category Filter to use for export tag.
 */
  public static final Property stationInfoPropertyFilters = newProperty(0, BSimpleMap.NULL, BFacets.make("fieldEditor" ,"exportTags:PropertyFiltersFE"));
  public final BSimpleMap getStationInfoPropertyFilters() { return (BSimpleMap)get(stationInfoPropertyFilters); }
  public final void setStationInfoPropertyFilters(BSimpleMap v) { set(stationInfoPropertyFilters,v,null); }


/**
 * User category to really map station
 */
  public static final Property categoryMask = newProperty(0, BCategoryMask.DEFAULT, null);
  public final BCategoryMask getCategoryMask() { return (BCategoryMask)get(categoryMask); }
  public final void setCategoryMask(BCategoryMask v) { set(categoryMask,v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCategoryFilter.class);


////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////


  public BCategoryFilter()
  {

  }

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////
  private static final BIcon icon = BIcon.std("filter.png");
  public BIcon getIcon() { return icon; }


////////////////////////////////////////////////////////////
// Filter Mechanism
////////////////////////////////////////////////////////////



  /**
   * Returns true if the station information matches every property filter
   * (or if no filters are set).
   * @param si station information to test
   * @return whether the station matches this filter
   */
   final boolean isMatch(BStationInformation si)
  {
    // Stays false only if the loop breaks; once every key has passed it is true, so an empty but
    // non-null map gives false.
    boolean foundMatch = false;
    BSimpleMap SimpleMap = getStationInfoPropertyFilters();
    // A null map means no rule was set, and the filter then accepts every station.
    if (SimpleMap.isNull())
    {
      return true;
    }
    BSimple[] names = SimpleMap.list();
    for (int i = 0; i < names.length; i++)
    {
      String key = names[i].toString();
      // A station that lacks any named key fails the whole filter, whatever the expected value.
      BValue descrip = si.get(key);
      if (descrip == null)
      {
        foundMatch = false;
        break;
      }

// if the description is set to anything, it's a match
      foundMatch = true;

      String expectedValue = SimpleMap.get(names[i]).toString();
      // An empty expected value becomes "*", so the rule only demands that the key be present.
      if (expectedValue.length() == 0)
        expectedValue =  "*";

      // Each value is taken as a pattern, not an exact string; one miss ends the loop with false.
      PatternFilter pf = new PatternFilter(expectedValue);
      if (!pf.accept(descrip.toString()))
      {
        foundMatch = false;
        break;
      }
    }
    return foundMatch;
  }



}

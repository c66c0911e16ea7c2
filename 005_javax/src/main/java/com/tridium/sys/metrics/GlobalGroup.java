package com.tridium.sys.metrics;

import java.util.StringTokenizer;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Sys;

/**
 * GlobalGroup models the global metrics group.
 * Notice that unlike other Groups, GlobalGroup may
 * be disabled (if the capacity feature is missing).
 * If not disabled, then all license limits are
 * stored here.
 *
 */
class GlobalGroup extends Group
{
  static final String FEATURE_NAME = "globalCapacity";

  Count links;     // link count
  Count histories; // history count
  Count schedules; // schedule count
  boolean isGlobalEnabled;
  Array excludedNetworks;
  Array excludedDevices;
  Array excludedPoints;

  boolean isGlobal()
  {
    return true;
  }

  protected static void parseModules(Feature feature, String name, Array list)
  {
    String raw = feature.get(name);
    // A missing value or "none" in any letter case leaves the list unchanged.
    if (raw == null || TextUtil.toLowerCase(raw).equals("none"))
      return;

    // Commas and semicolons both split entries, so "a,b;c" adds three names; empty entries between
    // separators are dropped.
    StringTokenizer st = new StringTokenizer(raw, ",;");
    while (st.hasMoreTokens())
      list.add(st.nextToken());
  }

  private final void initFields()
  {
    isGlobalEnabled         = false;
    links                   = new Count();
    histories               = new Count();
    schedules               = new Group.Count();
    excludedNetworks        = new Array();
    excludedDevices         = new Array();
    excludedPoints          = new Array();
  }

  GlobalGroup()
  {
    super("globalCapacity");
    initFields();

    // check if they have a global capacity module
    try
    {
      Feature feature = Sys.getLicenseManager().getFeature("tridium", FEATURE_NAME);
      try
      {
        // Limits and excludes are read only if the feature passes its check; a failed check leaves
        // every limit at zero from Count's defaults and the group disabled.
        feature.check();

        // initialize limits
        networks.limit = parseLimit(feature, "network.limit");
        devices.limit  = parseLimit(feature, "device.limit");
        points.limit   = parseLimit(feature, "point.limit");
        links.limit   = parseLimit(feature, "link.limit");
        histories.limit   = parseLimit(feature, "history.limit");
        schedules.limit   = parseLimit(feature, "schedule.limit");

        // parse excludes
        parseModules(feature, "excludedNetworks", excludedNetworks);
        parseModules(feature, "excludedDevices", excludedDevices);
        parseModules(feature, "excludedPoints", excludedPoints);

        // Set last so the group is enabled only after all limits and excludes parsed without an
        // exception.
        this.isGlobalEnabled = true;
      }
      catch (FeatureNotLicensedException e)
      {
        e.printStackTrace();
      }
    }
    catch (FeatureNotLicensedException e)
    {
      // no such module -- no capacity limits
      networks.limit   = Integer.MAX_VALUE;
      devices.limit    = Integer.MAX_VALUE;
      points.limit     = Integer.MAX_VALUE;
      links.limit      = Integer.MAX_VALUE;
      histories.limit  = Integer.MAX_VALUE;
      schedules.limit  = Integer.MAX_VALUE;
    }
  }
}

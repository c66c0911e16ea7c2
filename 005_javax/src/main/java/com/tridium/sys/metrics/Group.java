package com.tridium.sys.metrics;

import javax.baja.license.Feature;
import javax.baja.nre.util.TextUtil;

/**
 * Group models a metrics group.  For example, the
 * "jace" metrics group would define the networkLimit,
 * deviceLimit, pointLimit for the "jace" group and
 * all the networkCount, deviceCount, pointCount, etc.
 *
 */
abstract class Group
  implements Comparable
{
  static class Count
  {
    int limit; // limit attribute
    int used;  // count attribute

    private final void initFields()
    {
      limit = 0;
      used  = 0;
    }
    Count()
    {
      initFields();
    }
  }

  final String featureName;
  Count networks;
  Count devices;
  Count points;

  protected static int parseLimit(Feature feature, String name)
  {
    String raw = feature.get(name);
    // A missing value or "none" means unlimited; any other value must parse as an int or
    // NumberFormatException is thrown.
    int limit = Integer.MAX_VALUE;
    if (raw != null && !TextUtil.toLowerCase(raw).equals("none"))
        limit = Integer.parseInt(raw);
    return limit;
  }

  public String toString() { return "[Group " + featureName + ']'; }

  public int compareTo(Object other)
  {
    Group that = (Group)other;
    // Groups order, compare equal and hash by feature name only, keeping compareTo consistent with
    // equals.
    return this.featureName.compareTo(that.featureName);
  }

  public boolean equals(Object other)
  {
    // Only the feature name is compared, so two groups with the same name but different counts are
    // equal.
    if (other != null && other instanceof Group)
    {
      Group that = (Group)other;
      return this.featureName.equals(that.featureName);
    }
    return false;
  }

  public int hashCode()
  {
    return this.featureName.hashCode();
  }

  abstract boolean isGlobal();

  private final void initFields()
  {
    networks = new Count();
    devices  = new Count();
    points   = new Count();
  }

  Group(String featureName)
  {
    initFields();
    this.featureName=featureName;
  }
}

package com.tridium.sys.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.sys.BajaRuntimeException;

////////////////////////////////////////////////////////////////

/**
 *    Capacity limits for a group of driver modules, read from a
 *    driverCapacity license feature. The feature's 'modules' key
 *    lists the modules, separated by ',' or ';'.
 */
class SubGroup
  extends Group
{
    // Fields
    static final String PREFIX = "driverCapacity";
    String[] modules;

    /**
     * Empty tokens are dropped, so "a,,b;" yields the two modules a and b.
     */
    private static final String[] extractModules(String s)
    {
        List ret = new ArrayList();
        StringTokenizer st = new StringTokenizer(s, ",;");
        while(st.hasMoreTokens()) ret.add(st.nextToken());
        return (String[])ret.toArray(new String[ret.size()]);
    }

    boolean isGlobal() { return false; }

    /**
     * Unparsed limits keep the value set by Group. When the feature is not licensed, the exception
     * is only printed and modules stays null, so the lookups on modules elsewhere would fail. A
     * missing 'modules' key throws and stops loading.
     */
    SubGroup(Feature feature)
    {
        super(feature.getFeatureName());
        try
        {
            // check the feature
            feature.check();

            // parse limits
            networks.limit = parseLimit(feature, "network.limit");
            devices.limit  = parseLimit(feature, "device.limit");
            points.limit   = parseLimit(feature, "point.limit");

            // bomb if no modules defined
            String s = feature.get("modules");
            if (s == null)
              throw new BajaRuntimeException("Feature '" + feature.getFeatureName() +
                                  "' does not define the key 'modules'.");

            // parse the modules list
            modules = extractModules(s);
        }
        catch(FeatureNotLicensedException e)
        {
            e.printStackTrace();
        }
    }
}

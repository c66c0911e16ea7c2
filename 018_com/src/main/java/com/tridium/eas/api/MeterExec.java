/*
 * Declares the persistence and licensing operations that Meter reaches through its session:
 * loading, creating, updating and erasing meter records, listing a site's meters, and license
 * queries. MeterExecCli implements them over XML requests.
 */
package com.tridium.eas.api;

import java.util.Vector;

public interface MeterExec {

    public Meter load(int id);
    public int erase(int id);
    public int update(int id, String name, String descr,
            int rc_type, boolean is_main,
            int site, String unit, double fvalue);
    public int create(String name, String descr,
            int rc_type, boolean is_main,
            int site, String unit, double fvalue);
    
    public Vector getSiteMeters(Site site);
    public Vector getSiteMeters(int siteid);

    public int getAvailableLicensedMeterCount();

    public boolean isEasE2Licensed();

    public boolean isEasCostLicensed();

    public boolean isReportLicensed(String report);

    public boolean isCustomRateComponentUnlocked(String customClassName);
}

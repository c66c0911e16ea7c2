/*
 * Holds summary statistics for one site together with the consumption and normalization units they
 * are measured in. The constructors either take raw statistics or copy an existing
 * DataSummaryElement, and either keep a Site object or only its id. getConsumptionUnit derives and
 * caches the reported unit, while getSite resolves the site from its id through a session when no
 * Site object was given.
 */
package com.tridium.eas.api;

import com.tridium.eas.util.CompoundUnitUtil;

import javax.baja.units.BUnit;

public class SiteSummary extends DataSummaryElement
{
    private Site site = null;
    private int siteId = -1;
    private BUnit unit = null;
    private BUnit consumptionUnit;
    private BUnit normalizationUnit;
    public SiteSummary(int         siteId,
                       BUnit consumptionUnit,
                       BUnit normalizationUnit,
                       double min,
                       double max,
                       double sum,
                       long count,
                       double stdDev,
                       long validCount,
                       int intervals,
                       int missingIntervals,
                       int invalidIntervals)
    {
        super(min, max, sum, count, stdDev, validCount, intervals, missingIntervals, invalidIntervals);
        this.site = null;
        this.consumptionUnit = consumptionUnit;
        this.normalizationUnit = normalizationUnit;
        this.siteId = siteId;
    }

    public SiteSummary(Site site,
                       BUnit consumptionUnit,
                       BUnit normalizationUnit,
                       DataSummaryElement dataSummary)
    {
        super(dataSummary);
        this.site = site;
        this.consumptionUnit = consumptionUnit;
        this.normalizationUnit = normalizationUnit;
        // site must not be null here, since its id is read at once to fill siteId.
        siteId = site.getId();
    }

    public SiteSummary(int                site,
                       BUnit consumptionUnit,
                       BUnit normalizationUnit,
                       DataSummaryElement dataSummary)
    {
        super(dataSummary);
        this.site = null;
        this.consumptionUnit = consumptionUnit;
        this.normalizationUnit = normalizationUnit;
        siteId = site;
    }

    public BUnit getConsumptionUnit()
    {
        if(unit == null)
        {
            // With no normalization unit the plain consumption unit is returned; otherwise
            // CompoundUnitUtil combines the base and normalization units, and the result is cached
            // in unit for later calls.
            unit = getNormalizationUnit()==null?consumptionUnit:CompoundUnitUtil.make(getBaseUnit(), getNormalizationUnit());
        }
        return unit;
    }

    public BUnit getBaseUnit()
    {
        return consumptionUnit;
    }

    public BUnit getNormalizationUnit()
    {
        return normalizationUnit;
    }

    public Site getSite(EasSession session) throws EasException
    {
        // When only an id was supplied, the Site is looked up through Group.get on every call and
        // is not stored.
        return  site==null?(Site)Group.get(siteId, session):site;
    }

    public int getSiteId()
    {
        return siteId;
    }
}

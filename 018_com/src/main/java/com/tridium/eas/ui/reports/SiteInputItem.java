/*
 * Represents a whole site chosen as a report input and exposes its name, its floor area and the
 * points it owns for electricity, gas and outdoor air temperature. The owned-point lookup runs
 * once and is cached behind a flag. Saving writes only the site id. Loading looks the site up by
 * that id in the session and loads it, failing when the site no longer exists.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.RcType;
import com.tridium.eas.api.Site;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class SiteInputItem extends ReportInputItem
{
    public SiteInputItem() { }

    public SiteInputItem( Lexicon lex )
    {
        this.lex = lex;
    }

    public SiteInputItem( Site site, Lexicon lex )
    {
        this.site = site;
        this.lex = lex;
    }

    public int getType()
    {
        // 0 marks a site; SiteDataPoint returns 1.
        return 0;
    }

    public String getText()
    {
        return getSiteName();
    }

    public Site getSite()
    {
        return site;
    }

    protected void setSite( Site site )
    {
        this.site = site;
    }

    public double getFloorAreaValue()
    {
        // Read from the site's "floorarea" property; SiteDataPoint overrides this to read from its
        // data point instead.
        return getSite().getProperty("floorarea").getDouble();
    }

    public BUnit getFloorAreaUnit()
    {
        return getSite().getProperty("floorarea").getUnitObject();
    }

    public String getSiteName()
    {
        return getSite().getName();
    }

    public DataPoint getMainGasDataPoint()
    {
        setAssociatedDataPoints();
        return mainGasDataPoint;
    }

    public DataPoint getMainElectricDataPoint()
    {
        setAssociatedDataPoints();
        return mainElectricDataPoint;
    }

    public DataPoint getOutdoorAirTempDataPoint()
    {
        setAssociatedDataPoints();
        return oaTempDataPoint;
    }

    // This method bases site-associated datapoints on ownership of the datapoint
    private void setAssociatedDataPoints()
    {
        // Every owned point counts, whether main or not, and the last owned point of each type
        // replaces earlier ones; linked points are not searched. The flag is reset on EasException
        // so a later call retries.
        if (!associatedDpLookup)
        {
            associatedDpLookup = true;

            try
            {
                DataPoint[] ownedDataPoints = getSite().getOwnedDataPoints();
                for (int i = 0; i < ownedDataPoints.length; i++)
                {
                    if (ownedDataPoints[i].getRcType() == RcType.ELECTRIC.getCode())
                        mainElectricDataPoint = ownedDataPoints[i];

                    else if (ownedDataPoints[i].getRcType() == RcType.GAS.getCode())
                        mainGasDataPoint = ownedDataPoints[i];

                    else if (ownedDataPoints[i].getRcType() == RcType.OUTSIDE_AIR_TEMP.getCode())
                        oaTempDataPoint = ownedDataPoints[i];
                }
            }
            catch( EasException e )
            {
                e.printStackTrace();
                associatedDpLookup = false;
            }
        }
    }

    public void save( DataOutput out )
        throws IOException
    {
        // Only the site id is written; load reads exactly this one long back.
        out.writeLong( getSite().getId() );
    }

    public boolean load(EasSession session, DataInput in)
        throws IOException, EasException
    {
        // The id is looked up through Group and cast to Site. setSite runs before the null check,
        // so a deleted site leaves the field null when the exception is thrown.
        Site s = (Site) Group.get(in.readLong(), session);
        setSite(s);
        if (s == null)
            throw new EasException(lex.getText("deletedSite"));
        s.load(false);
        return true;
    }

    private Lexicon             lex;
    private Site                site;

    private DataPoint           mainElectricDataPoint;
    private DataPoint           mainGasDataPoint;
    private DataPoint           oaTempDataPoint;
    private boolean             associatedDpLookup = false;
}

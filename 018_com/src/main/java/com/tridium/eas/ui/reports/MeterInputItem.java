/*
 * Report input item that wraps a Meter. It looks up its site and associated data points lazily and
 * caches them: six points are fetched from the meter by subtype, and the main electric, main gas
 * and outside air temperature points come from the site's own points. setMeter, which load uses,
 * swaps the meter and clears both caches. Serialization stores only the meter id; load resolves it
 * in the session and throws if the meter no longer exists.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.RcSubtype;
import com.tridium.eas.api.RcType;
import com.tridium.eas.api.Site;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class MeterInputItem
    extends ReportInputItem
{
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    private Meter meter;
    /**
     * Set once a lookup has been done; reset after a failure so the next getter tries again.
     */
    private boolean associatedDpLookup = false;
        private DataPoint consumption;
        private DataPoint demand;
        private DataPoint reactiveEnergy;
        private DataPoint apparentEnergy;
        private DataPoint reactivePower;
        private DataPoint apparentPower;

    private Site mySite;
        private DataPoint mainElectricDataPoint;
        private DataPoint mainGasDataPoint;
        private DataPoint oaTempDataPoint;
    private Lexicon lex;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

    public MeterInputItem(Lexicon lex)
    {
        this.lex = lex;
    }

    public MeterInputItem(Meter m, Lexicon lex)
    {
        this.meter = m;
        this.lex = lex;
    }

    public int getType() { return 2; }

    public BUnit getUnit() { return null; }

    public String getText()
    {
        // The site name comes from getSite, and the lexicon's "unknown" text is used when the site
        // cannot be resolved.
        return getSiteName() + ": " + meter.toString();
    }

////////////////////////////////////////////////////////////////
// Access methods
////////////////////////////////////////////////////////////////

    public Meter getMeter() { return meter; }

    /** Clears cached parent site */
    protected void setMeter(Meter meter)
    {
        this.meter = meter;
        // Both caches belong to the old meter, so they are cleared here and rebuilt on demand.
        mySite = null;
        associatedDpLookup = false;
    }

    public Site getSite()
    {
        // A failed lookup is printed and leaves the field null, so the next call tries again.
        if (mySite == null)
            try
            {
                mySite = meter.getSite();
            }
            catch(Exception ee){ ee.printStackTrace();}
        return mySite;
    }

    public String getSiteName()
    {
        Site site = getSite();
        if (site == null) return lex.getText("unknown");
        return site.getName();
    }

    public double getFloorAreaValue()
    {
        // Any exception from the meter is printed, and 0 is returned.
        double FloorAreaValue = 0;
        try
        {
            FloorAreaValue = meter.getFloorAreaValue();
        }
        catch(Exception ee){ ee.printStackTrace();}
        return FloorAreaValue;
    }

    public BUnit getFloorAreaUnit()
    {
        // Any exception from the meter is printed, and null is returned.
        BUnit FloorAreaUnit = null;
        try
        {
            FloorAreaUnit = meter.getFloorAreaUnit();
        }
        catch(Exception ee){ ee.printStackTrace();}
        return FloorAreaUnit;
    }

    public DataPoint getConsumptionDataPoint()
    {
        // Every point getter runs the lazy lookup first; the result may still be null when nothing
        // matches or the lookup failed.
        setAssociatedDataPoints();
        return consumption;
    }

    public DataPoint getDemandDataPoint()
    {
        setAssociatedDataPoints();
        return demand;
    }

    public DataPoint getReactiveEnergyDataPoint()
    {
        setAssociatedDataPoints();
        return reactiveEnergy;
    }

    public DataPoint getApparentEnergyDataPoint()
    {
        setAssociatedDataPoints();
        return apparentEnergy;
    }

    public DataPoint getReactivePowerDataPoint()
    {
        setAssociatedDataPoints();
        return reactivePower;
    }

    public DataPoint getApparentPowerDataPoint()
    {
        setAssociatedDataPoints();
        return apparentPower;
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

    private void setAssociatedDataPoints()
    {
        if (associatedDpLookup == false)
        {
            // The flag is set before the lookups and cleared again on the failure paths below.
            associatedDpLookup = true;
            try
            {
                consumption     = meter.getDataPoint(RcSubtype.CONSUMPTION.getCode());
                demand          = meter.getDataPoint(RcSubtype.DEMAND.getCode());
                reactiveEnergy  = meter.getDataPoint(RcSubtype.REACTIVE_ENERGY.getCode());
                apparentEnergy  = meter.getDataPoint(RcSubtype.APPARENT_ENERGY.getCode());
                reactivePower   = meter.getDataPoint(RcSubtype.REACTIVE_POWER.getCode());
                apparentPower   = meter.getDataPoint(RcSubtype.APPARENT_POWER.getCode());

                // The six meter points stay assigned even when the site is missing; clearing the
                // flag makes the whole lookup repeat on the next call.
                Site site = getSite();
                if (site == null)
                {
                    associatedDpLookup = false;
                    return;
                }
                DataPoint[] pts = site.getOwnedDataPoints();
                // When several owned points share a type, the last one in the array wins.
                for(int i = 0; i < pts.length; i++)
                {
                    if (pts[i].getRcType() == RcType.ELECTRIC.getCode())
                        mainElectricDataPoint = pts[i];
                    else if (pts[i].getRcType() == RcType.GAS.getCode())
                        mainGasDataPoint = pts[i];
                    else if (pts[i].getRcType() == RcType.OUTSIDE_AIR_TEMP.getCode())
                        oaTempDataPoint = pts[i];
                }
            }
            catch(EasException ee)
            {
                ee.printStackTrace();
                associatedDpLookup = false;
            }
        }
    }

    public boolean isCompatible(ReportInputItem item)
    {
        // Only another meter item can be compatible, and only when both meters have the same
        // RcType; any exception yields false.
        if (!(item instanceof MeterInputItem))
            return false;

        try
        {
            return this.getMeter().getRcType() == ((MeterInputItem)item).getMeter().getRcType();
        }
        catch(Exception ee) { ee.printStackTrace(); }
        return false;
    }



//////////////////////////////////////////////////////////////
// Serialization
//////////////////////////////////////////////////////////////

    public void save(DataOutput out)
        throws IOException
    {
        out.writeLong(meter.getId());
    }

    public boolean load(EasSession session, DataInput in)
        throws IOException, EasException
    {
        // An unknown id raises an EasException with the lexicon's deleted-meter text; the meter is
        // loaded before setMeter resets the caches.
        Meter p = Meter.get(in.readLong(), session);
        if(p == null) throw new EasException(lex.getText("deletedMeterLoad"));
        p.load();

        setMeter(p);
        return true;
    }

}

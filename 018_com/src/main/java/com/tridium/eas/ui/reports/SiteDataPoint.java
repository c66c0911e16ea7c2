/*
 * Represents one data point chosen as a report input, together with the site it belongs to. An
 * instance can be built from a data point alone, and getSite then fills in the site on first use.
 * The display text, the friendly point name and the site's main electric, gas and
 * outdoor-air-temperature points are each worked out on first request and cached in fields.
 * Persistence extends the parent's format: save writes the site id through the parent and then the
 * data point id, and load reads them back in the same order before reloading the point.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.RcType;
import com.tridium.eas.api.Site;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class SiteDataPoint extends SiteInputItem
{
    public SiteDataPoint() {}
    
    public SiteDataPoint( Lexicon lex )
    {
        // Both the site and the data point start null here, until load sets them.
        super( (Site) null, lex );
        this.lex = lex;
    }
    
    public SiteDataPoint( DataPoint dataPoint, Lexicon lex )
        throws EasException
    {
        this( dataPoint.getSite(), dataPoint, lex );
    }
    
    public SiteDataPoint( Site site, DataPoint dataPoint, Lexicon lex )                  
    {
        super( site, lex );        
        this.dataPoint = dataPoint;
        this.lex = lex;
    }                  
    
    public Site getSite()
    {
        // Resolves the site from the data point once and stores it in the parent. If that throws,
        // the stack trace is printed and null is returned, and the next call tries again.
        if( super.getSite() == null && dataPoint != null )
        {
            try
            {
                setSite( dataPoint.getSite() );
            }
            catch( EasException ee )
            {
                ee.printStackTrace();
            }
        }
        return super.getSite();
    }
    
    public int getType()
    {
        // SiteInputItem returns 0 here; 1 marks this subclass.
        return 1;
    }
    
    public String getText()
    {                               
        // Site name, a colon, then the point name; for example, site "North" and point "M1: kWh"
        // give "North: M1: kWh".
        return new StringBuffer()
            .append( getSiteName() )
            .append( ": " )
            .append( getDataPointName() )
            .toString();    
    }
    
    public String toString()
    {
        return getText();
    }
    
    public BUnit getUnit()
    {
        try
        {
            // Any exception, including a NullPointerException when no data point is set, is
            // printed and turned into null.
            return dataPoint.getUnit();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            return null;
        }
    }
    
    public DataPoint getDataPoint()
    {
        return dataPoint;
    }

    public String getDataPointName()
    {
        // Cached after the first call, including the localized error text, so a failure is not
        // retried.
        if( dpName == null )
        {
            try
            {
                dpName = dataPoint.getDescr();
                // With a meter, the name becomes the meter name, a colon and the description, so
                // meter "M1" and description "kWh" give "M1: kWh"; without a meter it is just the
                // description.
                if( dataPoint.getMeter() != null )
                {
                    dpName = new StringBuffer()
                        .append( dataPoint.getMeter().getName() )
                        .append( ": " )
                        .append( dpName )
                        .toString();
                }
                        
            }
            catch( Exception e )
            {
                e.printStackTrace();
                dpName = lex.getText("error");
            }       
        }
        return dpName;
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

    public double getFloorAreaValue()
    {
        try
        {
            // Reads the floor area from the data point rather than from the site property the
            // parent uses; on EasException it prints the trace and returns 0.
            return getDataPoint().getFloorAreaValue();
        }
        catch( EasException e )
        {
            e.printStackTrace();
        }
        return 0;
    }

    public BUnit getFloorAreaUnit()
    {
        try
        {
            // Same source as getFloorAreaValue; returns null on EasException.
            return getDataPoint().getFloorAreaUnit();
        }
        catch( EasException e )
        {
            e.printStackTrace();
        }
        return null;
    }

    private void setAssociatedDataPoints()
    {
        // Unlike the parent's lookup, only points flagged as main count, and the site's linked
        // points are searched after its owned ones. Within a type the last match wins, so a main
        // linked point replaces a main owned point of the same type.
        if( !associatedDpLookup )
        {
            // Set before the lookup so that it runs once; it is reset on EasException so a later
            // getter retries, while any fields assigned before the failure keep their values.
            associatedDpLookup = true;
            
            try
            {
                DataPoint[] ownedDataPoints = getSite().getOwnedDataPoints();
                for( int i = 0; i < ownedDataPoints.length; i++ )
                {
                    if( ownedDataPoints[i].isMain() )
                    {
                        if( ownedDataPoints[i].getRcType() == RcType.ELECTRIC.getCode() )
                        {
                            mainElectricDataPoint = ownedDataPoints[i];
                        }
                        else if( ownedDataPoints[i].getRcType() == RcType.GAS.getCode() )
                        {
                            mainGasDataPoint = ownedDataPoints[i];
                        }
                        else if( ownedDataPoints[i].getRcType() == RcType.OUTSIDE_AIR_TEMP.getCode() )
                        {
                            oaTempDataPoint = ownedDataPoints[i];
                        }
                    }
                }
                
                DataPoint[] linkedDataPoints = getSite().getLinkedDataPoints();
                for( int i = 0; i < linkedDataPoints.length; i++ )
                {
                    if( linkedDataPoints[i].isMain() )
                    {
                        if( linkedDataPoints[i].getRcType() == RcType.ELECTRIC.getCode() )
                        {
                            mainElectricDataPoint = linkedDataPoints[i];
                        }
                        else if( linkedDataPoints[i].getRcType() == RcType.GAS.getCode() )
                        {
                            mainGasDataPoint = linkedDataPoints[i];
                        }
                        else if( linkedDataPoints[i].getRcType() == RcType.OUTSIDE_AIR_TEMP.getCode() )
                        {
                            oaTempDataPoint = linkedDataPoints[i];
                        }
                    }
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
        super.save( out );
        // Record layout: the parent's site id, then this point's id as a long; load must read them
        // in the same order.
        out.writeLong( dataPoint.getId() );
    }

    public boolean load(EasSession session, DataInput in)
        throws IOException, EasException
    {
        super.load(session, in);
        dataPoint = DataPoint.get(in.readLong(), session, false);
        // A null result means the point was deleted, and the load fails with EasException instead
        // of leaving dataPoint null.
        if (dataPoint == null)
            throw new EasException("Attempted To Load A Data Point Which Has Been Deleted");
        dataPoint.load();
        return true;
    }

    /**
     * Held separately from the parent's private lexicon, for the error text in getDataPointName.
     */
    private Lexicon         lex;
    private DataPoint       dataPoint;
    private String          dpName;       // friendly name of data point
    
    /**
     * Filled by setAssociatedDataPoints; each stays null when the site has no main point of that
     * type.
     */
    private DataPoint       mainGasDataPoint;    
    private DataPoint       mainElectricDataPoint;
    private DataPoint       oaTempDataPoint;
    private boolean         associatedDpLookup = false;
}

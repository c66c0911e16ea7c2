package com.tridium.eas.cost.rate;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.EasProtected;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.RcSubtype;
import com.tridium.eas.api.RestorationMethod;
import com.tridium.eas.api.TSDataSummary;
import com.tridium.eas.api.TimeInterval;
import com.tridium.eas.cost.RateLoader;
import com.tridium.eas.cost.datatypes.TimePeriods;
import com.tridium.eas.cost.rate.components.ChoiceComponent;
import com.tridium.eas.cost.rate.components.ChoiceComponentChild;
import com.tridium.eas.cost.rate.components.RateComponent;
import com.tridium.eas.cost.util.CopySupport;
import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.cost.util.RawCostData;
import com.tridium.eas.function.Population;
import com.tridium.eas.web.EasCostHandler;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;

/** <code>Rate</code> represents a utility rate made up of rate
  * components.
  */
public class Rate implements CopySupport, XmlSupport, EasProtected
{
    /** <code>rateLoader</code> loads the rate histories of meters.
      */
    private static RateLoader rateLoader = null;



    /** <code>resync</code> is true if this rate has been recently changed
      * and should be resynchronized.
      */
    private boolean resync = true;

    /** <code>name</code> of this rate ("-" if empty).
      */
    private String name = "-";

    /** <code>calculatedCostForInterval</code> specifies the calculated cost
      * for the interval.
      */
    private double calculatedCostForInterval = 0;

    /** <code>currency</code> used in this rate.
      */
    private BUnit currency = null;

    /** <code>energyProvider</code> for which the rate applies.
      */
    private String energyProvider = "";

    /** <code>location</code> for which the rate applies.
      */
    private String location = "";

    /** <code>phoneNumber</code> for which the rate applies.
      */
    private String phoneNumber = "";

    /** <code>website</code> for which the rate applies.
      */
    private String website = "";

    /** <code>startTime</code> in milliseconds
      */
    private long startTime = -1;

    /** <code>endTime</code> in milliseconds (-1 specifies no end date).
      */
    private long endTime = -1;

    /** <code>consumptionUnits</code>
      */
    private BUnit consumptionUnits = BUnit.getUnit("kilowatt hour");

    /** <code>demandUnits</code>
      */
    private BUnit demandUnits = BUnit.getUnit("kilowatt");

    /** <code>reactiveEnergyUnits</code>
      */
    private BUnit reactiveEnergyUnits = BUnit.getUnit("kilovolt ampere reactive hour");

    /** <code>apparentEnergyUnits</code>
      */
    private BUnit apparentEnergyUnits = BUnit.getUnit("kilovolt ampere hour");

    /** <code>reactivePowerUnits</code>
      */
    private BUnit reactivePowerUnits = BUnit.getUnit("kilovolt ampere reactive");

    /** <code>apparentPowerUnits</code>
      */
    private BUnit apparentPowerUnits = BUnit.getUnit("kilovolt ampere");

    /** <code>billingCycleStart</code> in milliseconds (default is now).
      */ 
    private long billingCycleStart = System.currentTimeMillis();

    /** <code>billingCycle</code> specifies the billing cycle interval.
      */ 
    private TimePeriods billingCycle = new TimePeriods( 1, 5 );

    /** <code>rateComponents</code> specifies the rate components.
      */
    private RateComponent[] rateComponents = null;



    /** <code>Rate</code> is the main constructor.
      */
    public Rate()
    {
    }

    /** <code>Rate</code> is the main constructor.
      */
    public Rate( String name )
    {
        // setName maps an empty name to "-".
        setName( name );
    }

    /** <code>Rate</code> is the main constructor.
      */
    public Rate( RateComponent[] rateComponents )
    {
        // Every component is re-parented to this rate on construction.
        setRateComponents( rateComponents );
    }

    /** <code>copyParameters</code> copies the rate to the provided empty
      * 'returnRate.'
      */
    private Rate copyParameters( Rate returnRate )
    {
        // new String gives the copy its own string objects. Units and currency are shared by
        // reference, while the billing cycle and components are deep-copied through newCopy.
        returnRate.setName( new String( getName() ) );
        returnRate.setCurrency( getCurrency() );
        returnRate.setEnergyProvider( new String( getEnergyProvider() ) );
        returnRate.setLocation( new String( getLocation() ) );
        returnRate.setPhoneNumber( new String( getPhoneNumber() ) );
        returnRate.setWebsite( new String( getWebsite() ) );
        // Setters that reset components run before the components are installed at the end. That
        // reset therefore touches the empty new rate, and the copied components keep whatever
        // flags newCopy gave them.
        returnRate.setStartTime( getStartTime() );
        // The raw endTime field is copied, not getEndTime(), so a -1 "no end date" stays -1 in the
        // copy and is not frozen to the current time.
        returnRate.setEndTime( endTime );
        returnRate.setConsumptionUnits( getConsumptionUnits() );
        returnRate.setDemandUnits( getDemandUnits() );
        returnRate.setReactiveEnergyUnits( getReactiveEnergyUnits() );
        returnRate.setApparentEnergyUnits( getApparentEnergyUnits() );
        returnRate.setReactivePowerUnits( getReactivePowerUnits() );
        returnRate.setApparentPowerUnits( getApparentPowerUnits() );
        returnRate.setResync( getResync() );
        returnRate.setBillingCycleStart( getBillingCycleStart() );
        // The billing cycle is copied so that default-unit changes in setBillingCycle cannot reach
        // this rate's instance.
        returnRate.setBillingCycle( (TimePeriods)getBillingCycle().newCopy() );
        returnRate.setCalculatedCostForInterval( getCalculatedCostForInterval() );

        RateComponent[] rateComponentsList = null;
        if ( rateComponents != null )
        {
            rateComponentsList = new RateComponent[rateComponents.length];
            for ( int i = 0; i < rateComponents.length; i++ )
            {
                // A null element in the source array would throw here.
                rateComponentsList[i] = (RateComponent)rateComponents[i].newCopy();
            }
        }
        // Installing the copied array also re-parents each copied component to the new rate.
        returnRate.setRateComponents( rateComponentsList );

        return returnRate;
    }

    /** <code>newCopy</code> creates a duplicate of this object.
      *
      * @return a duplicate of this object.
      */
    public Object newCopy()
    {
        return( copyParameters( new Rate() ) );
    }

    /** <code>getProtectedType</code>
      */
    public int getProtectedType()
    {
        // This fixed protected type goes with the name returned as the identifier below.
        return( 4 );
    }

    /** <code>getProtectedIdentifier</code>
      */
    public String getProtectedIdentifier()
    {
        // The name doubles as the protected identifier, so renaming a rate changes its identifier.
        return( getName() );
    }

    /** <code>equals</code>
      */
    public boolean equals( Object equalsObject )
    {
        // Rates compare equal by name alone. hashCode is not overridden to match, which matters
        // when rates are kept in hash-based collections.
        if ( equalsObject instanceof Rate )
        {
            return ( ((Rate) equalsObject).getName().equals( getName() ) );
        }
        return( false );
    }

    /** <code>getResync</code>
      *
      * @return <code>resync</code>.
      */
    public boolean getResync()
    {
        return( resync );
    }

    /** <code>setResync</code>
      *
      * @param resync is true if this rate has been recently changed
      *               and should be resynchronized.
      */
    public void setResync( boolean resync )
    {
        this.resync = resync;
    }

    /** <code>getName</code>
      *
      * @return <code>name</code>.
      */
    public String getName()
    {
        return( name );
    }

    /** <code>setName</code>
      *
      * @param name name for which the rate applies.
      */
    public void setName( String name )
    {
        // An empty name is stored as "-". A null name throws at equals.
        if ( name.equals( "" ) ) this.name = "-";
        else this.name = name;
    }

    /** <code>getCalculatedCostForInterval</code> specifies the calculated cost
      * for the interval.
      */
    public double getCalculatedCostForInterval()
    {
        return( calculatedCostForInterval );
    }
    
    /** <code>setCalculatedCostForInterval</code> specifies the calculated cost
      * for the interval.
      */
    public void setCalculatedCostForInterval( double calculatedCostForInterval )
    {
        this.calculatedCostForInterval = calculatedCostForInterval;
    }
    
    /** <code>getCurrency</code>
      *
      * @return <code>currency</code>.
      */
    public BUnit getCurrency()
    {
        // The currency is resolved lazily and cached. A lookup failure is swallowed, and a unit is
        // then built by hand so that this never returns null.
        if ( currency == null )
        {
            // Default unit is USD
            try
            {
                currency = BUnit.getUnit( "dollar" );
            }
            catch ( Exception e )
            {
            }
            if ( currency == null )
            {
                // The dimension has a single nonzero exponent, in the last position.
                currency = BUnit.make( "dollar", "$", BDimension.make( 0, 0, 0, 0, 0, 0, 0, 1 ) );
            }    
        }
        return( currency );
    }

    /** <code>setCurrency</code>
      *
      * @param currency <code>currency</code>.
      */
    public void setCurrency( BUnit currency )
    {
        this.currency = currency;
    }

    /** <code>getEnergyProvider</code>
      */
    public String getEnergyProvider()
    {
        return( energyProvider );
    }

    /** <code>setEnergyProvider</code>
      *
      * @param energyProvider for which the rate applies.
      */
    public void setEnergyProvider( String energyProvider )
    {
        this.energyProvider = energyProvider;
    }

    /** <code>getLocation</code>
      */
    public String getLocation()
    {
        return( location );
    }

    /** <code>setLocation</code>
      *
      * @param location for which the rate applies.
      */
    public void setLocation( String location )
    {
        this.location = location;
    }

    /** <code>getPhoneNumber</code>
      */
    public String getPhoneNumber()
    {
        return( phoneNumber );
    }

    /** <code>setPhoneNumber</code>
      *
      * @param phoneNumber for which the rate applies.
      */
    public void setPhoneNumber( String phoneNumber )
    {
        this.phoneNumber = phoneNumber;
    }

    /** <code>getWebsite</code>
      */
    public String getWebsite()
    {
        return( website );
    }

    /** <code>setWebsite</code>
      *
      * @param website for which the rate applies.
      */
    public void setWebsite( String website )
    {
        this.website = website;
    }

    /** <code>getStartTime</code>
      */
    public long getStartTime()
    {
        return( startTime );
    }

    /** <code>setStartTime</code>
      *
      * @param startTime in milliseconds
      */
    public void setStartTime( long startTime )
    {
        // Any change to timing or units flags every current component to recompute from scratch.
        // Components added later are not flagged here.
        resetRateComponents();
        this.startTime = startTime;
    }

    /** <code>getEndTime</code>
      *
      * @return end time in milliseconds, returns the current time if
      *         end time is negative.  Use 'endTime' variable to
      *         check whether end time was set.
      */
    public long getEndTime()
    {
        // A negative endTime means the rate has no end date. In that case the current clock time
        // is returned, so two calls can give different values. Code that must tell "no end" apart
        // from a real end reads the endTime field itself, as copyParameters, includes, isEffective
        // and getChildObjects do.
        if ( endTime < 0 )
        {
            return ( System.currentTimeMillis() );
        }
        return( endTime );
    }

    /** <code>setEndTime</code>
      *
      * @param endTime in milliseconds (set to -1 if no end date).
      */
    public void setEndTime( long endTime )
    {
        resetRateComponents();
        this.endTime = endTime;
    }

    /** <code>getConsumptionUnits</code>
      */
    public BUnit getConsumptionUnits()
    {
        return( consumptionUnits );
    }

    /** <code>setConsumptionUnits</code>
      *
      * @param consumptionUnits for which the rate applies.
      */
    public void setConsumptionUnits( BUnit consumptionUnits )
    {
        resetRateComponents();
        this.consumptionUnits = consumptionUnits;
    }

    /** <code>getDemandUnits</code>
      */
    public BUnit getDemandUnits()
    {
        return( demandUnits );
    }

    /** <code>setDemandUnits</code>
      *
      * @param demandUnits for which the rate applies.
      */
    public void setDemandUnits( BUnit demandUnits )
    {
        resetRateComponents();
        this.demandUnits = demandUnits;
    }

    /** <code>getReactiveEnergyUnits</code>
      */
    public BUnit getReactiveEnergyUnits()
    {
        return( reactiveEnergyUnits );
    }

    /** <code>setReactiveEnergyUnits</code>
      *
      * @param reactiveEnergyUnits for which the rate applies.
      */
    public void setReactiveEnergyUnits( BUnit reactiveEnergyUnits )
    {
        resetRateComponents();
        this.reactiveEnergyUnits = reactiveEnergyUnits;
    }

    /** <code>getApparentEnergyUnits</code>
      */
    public BUnit getApparentEnergyUnits()
    {
        return( apparentEnergyUnits );
    }

    /** <code>setApparentEnergyUnits</code>
      *
      * @param apparentEnergyUnits for which the rate applies.
      */
    public void setApparentEnergyUnits( BUnit apparentEnergyUnits )
    {
        resetRateComponents();
        this.apparentEnergyUnits = apparentEnergyUnits;
    }

    /** <code>getReactivePowerUnits</code>
      */
    public BUnit getReactivePowerUnits()
    {
        return( reactivePowerUnits );
    }

    /** <code>setReactivePowerUnits</code>
      *
      * @param reactivePowerUnits for which the rate applies.
      */
    public void setReactivePowerUnits( BUnit reactivePowerUnits )
    {
        resetRateComponents();
        this.reactivePowerUnits = reactivePowerUnits;
    }

    /** <code>getApparentPowerUnits</code>
      */
    public BUnit getApparentPowerUnits()
    {
        return( apparentPowerUnits );
    }

    /** <code>setApparentPowerUnits</code>
      *
      * @param apparentPowerUnits for which the rate applies.
      */
    public void setApparentPowerUnits( BUnit apparentPowerUnits )
    {
        resetRateComponents();
        this.apparentPowerUnits = apparentPowerUnits;
    }

    /** <code>getBillingCycleStart</code>
      */
    public long getBillingCycleStart()
    {
        return( billingCycleStart );
    }

    /** <code>setBillingCycleStart</code>
      *
      * @param billingCycleStart in milliseconds (default is now)
      */
    public void setBillingCycleStart( long billingCycleStart )
    {
        resetRateComponents();
        this.billingCycleStart = billingCycleStart;
    }

    /** <code>getBillingCycle</code>
      */
    public TimePeriods getBillingCycle()
    {
        return( billingCycle );
    }

    /** <code>setBillingCycle</code>
      *
      * @param billingCycle interval.
      */
    public void setBillingCycle( TimePeriods billingCycle )
    {
        resetRateComponents();
        // The caller's TimePeriods object is kept, not copied. Setting default units below changes
        // the caller's object too.
        this.billingCycle = billingCycle;

        // If no billingCycle timeUnits specified, then use default
        if ( this.billingCycle.getTimeUnits() == 0 )
        {
            this.billingCycle.setTimeUnits( 5 );
        }
    }

    /** <code>getRateComponents</code>
      *
      * @return the rate components in this tariff.
      */
    public RateComponent[] getRateComponents()
    {
        return( rateComponents );
    }

    /** <code>setRateComponents</code> sets the rate components of this tariff.
      *
      * @param rateComponents to add
      */
    public void setRateComponents( RateComponent[] rateComponents )
    {
        // The array is kept as given, not copied, and each element's parent is set to this rate. A
        // null element would throw here.
        this.rateComponents = rateComponents;

        // A null array clears the components, and there are no parents to update.
        if ( this.rateComponents == null ) return;

        for ( int i = 0; i < this.rateComponents.length; i++ )
        {
            this.rateComponents[i].setParentRate( this );
        }
    }

    /** <code>addRateComponent</code> adds a rate component to this tariff.
      *
      * @param rateComponent specifies the rateComponent to add
      */
    public void addRateComponent( RateComponent rateComponent )
    {
        // The parent is set before the array grows. Adding the same component twice gives it two
        // entries.
        rateComponent.setParentRate( this );
        if ( rateComponents == null )
        {
            // The array is rebuilt one slot larger on each add, so n adds copy O(n²) elements in
            // total.
            rateComponents = new RateComponent[1];
            rateComponents[0] = rateComponent;
        }
        else
        {
            RateComponent[] rateComponentsBuff = new RateComponent[
                ( rateComponents.length + 1 ) ];
            for ( int i = 0; i < rateComponents.length; i++ )
            {
                rateComponentsBuff[i] = rateComponents[i];
            }

            rateComponentsBuff[rateComponents.length] = rateComponent;
            rateComponents = rateComponentsBuff;
        }
    }

    /** <code>removeRateComponent</code> removes a rate component.
      *
      * @param rateComponent specifies the rateComponent to remove
      */
    public void removeRateComponent( RateComponent rateComponent )
    {
        // A null or empty array means there is nothing to remove.
        if ( rateComponents == null || rateComponents.length <= 0 ) return;

        int removeIndex = -1;
        for ( int i = 0; i < rateComponents.length; i++ )
        {
            // Only the first component equal to the argument is removed and un-parented. Later
            // duplicates stay in the array.
            if ( rateComponents[i].equals( rateComponent ) )
            {
                removeIndex = i;
                rateComponents[i].setParentRate( null );
                break;
            }
        }

        // If nothing matched, the array is left unchanged.
        if ( removeIndex >= 0 )
        {
            RateComponent[] rateComponentsBuff = new RateComponent[
                ( rateComponents.length - 1 ) ];
            int i = 0;
            for ( int j = 0; j < rateComponents.length; j++ )
            {
                if ( j != removeIndex )
                {
                    rateComponentsBuff[i] = rateComponents[j];
                    i++;
                }
            }

            rateComponents = rateComponentsBuff;
        }
    }

    /** <code>computeForInterval</code> calculates the cost for the interval.
      */
    public void computeForInterval( String rateComponentsSelection,
                                    long startTime, long endTime, Meter meter, boolean trimZeros,
                                    boolean collapseAggregatedData,
                                    BUnit unitOut, double scale,
                                    boolean normalizeData, int maxSamples,
                                    double bandwidth, boolean treatDemandAsKw,
                                    DataPoint forDataPoint )
    {
        doComputeForInterval( rateComponentsSelection, startTime, endTime, meter,
                              trimZeros, collapseAggregatedData, unitOut, scale,
                              normalizeData, maxSamples, bandwidth, treatDemandAsKw,
                              forDataPoint );
    }

    /** <code>computeForInterval</code> calculates the cost for the interval.
      */
    public void computeForInterval( String rateComponentsSelection,
                                    long startTime, long endTime, Meter[] meter, boolean trimZeros,
                                    boolean collapseAggregatedData,
                                    BUnit unitOut, double scale,
                                    boolean normalizeData, int maxSamples,
                                    double bandwidth, boolean treatDemandAsKw,
                                    DataPoint forDataPoint )
    {
        doComputeForInterval( rateComponentsSelection, startTime, endTime, meter,
                              trimZeros, collapseAggregatedData, unitOut, scale,
                              normalizeData, maxSamples, bandwidth, treatDemandAsKw,
                              forDataPoint );
    }

    /** <code>doComputeForInterval</code> calculates the cost for the interval.
      */
    private void doComputeForInterval( String rateComponentsSelection,
                                       long startTime, long endTime, Meter meter, boolean trimZeros,
                                       boolean collapseAggregatedData,
                                       BUnit unitOut, double scale,
                                       boolean normalizeData, int maxSamples,
                                       double bandwidth, boolean treatDemandAsKw,
                                       DataPoint forDataPoint )
    {
        double calculatedCost = computeCostForInterval( rateComponentsSelection, startTime, endTime,
                                                        meter, trimZeros, collapseAggregatedData,
                                                        unitOut, scale, normalizeData, maxSamples,
                                                        bandwidth, treatDemandAsKw, forDataPoint );
        // The total is stored on the rate, so concurrent calls on one rate overwrite each other's
        // result.
        setCalculatedCostForInterval( calculatedCost );
    }

    /** <code>doComputeForInterval</code> calculates the cost for the interval.
      */
    private void doComputeForInterval( String rateComponentsSelection,
                                       long startTime, long endTime, Meter[] meter, boolean trimZeros,
                                       boolean collapseAggregatedData,
                                       BUnit unitOut, double scale,
                                       boolean normalizeData, int maxSamples,
                                       double bandwidth, boolean treatDemandAsKw,
                                       DataPoint forDataPoint )
    {
        double calculatedCost = computeCostForInterval( rateComponentsSelection, startTime, endTime,
                                                        meter, trimZeros, collapseAggregatedData,
                                                        unitOut, scale, normalizeData, maxSamples,
                                                        bandwidth, treatDemandAsKw, forDataPoint );
        setCalculatedCostForInterval( calculatedCost );
    }

    /** <code>computeCostForInterval</code> calculates the cost for the interval.
      */
    public double computeCostForInterval( String rateComponentsSelection,
                                          long startTime, long endTime, Meter meter, boolean trimZeros,
                                          boolean collapseAggregatedData,
                                          BUnit unitOut, double scale,
                                          boolean normalizeData, int maxSamples,
                                          double bandwidth, boolean treatDemandAsKw,
                                          DataPoint forDataPoint )
    {
        // Calculate the consumption population
        RawCostData consumptionPopulationData = getConsumptionNormPopulation(
            startTime, endTime, meter, trimZeros, collapseAggregatedData, unitOut, scale,
            normalizeData, maxSamples, bandwidth, treatDemandAsKw, forDataPoint );

        // Calculate the demand population
        RawCostData demandPopulationData = getDemandNormPopulation(
            startTime, endTime, meter, trimZeros, collapseAggregatedData, unitOut, scale,
            normalizeData, maxSamples, bandwidth, treatDemandAsKw, forDataPoint );

        // Calculate the reactive energy population
        RawCostData reactiveEnergyPopulationData = getReactiveEnergyNormPopulation(
            startTime, endTime, meter, trimZeros, collapseAggregatedData, unitOut, scale,
            normalizeData, maxSamples, bandwidth, treatDemandAsKw, forDataPoint );

        // Calculate the apparent energy population
        RawCostData apparentEnergyPopulationData = getApparentEnergyNormPopulation(
            startTime, endTime, meter, trimZeros, collapseAggregatedData, unitOut, scale,
            normalizeData, maxSamples, bandwidth, treatDemandAsKw, forDataPoint );

        // Calculate the reactive power population
        RawCostData reactivePowerPopulationData = getReactivePowerNormPopulation(
            startTime, endTime, meter, trimZeros, collapseAggregatedData, unitOut, scale,
            normalizeData, maxSamples, bandwidth, treatDemandAsKw, forDataPoint );

        // Calculate the apparent power population
        RawCostData apparentPowerPopulationData = getApparentPowerNormPopulation(
            startTime, endTime, meter, trimZeros, collapseAggregatedData, unitOut, scale,
            normalizeData, maxSamples, bandwidth, treatDemandAsKw, forDataPoint );

        // Demand type data is also gathered from the start of the rate
        // up to the end of the interval
        long rateEffectiveStart = getStartTime();
        // Demand-type data is also gathered from the rate's start up to the interval's end. If the
        // interval ends before the rate starts, the range collapses to zero length at the rate
        // start instead of running backwards. For example, with a start of 1000 and an end of 500,
        // the range becomes 1000 to 1000.
        long rateEffectiveEnd = endTime;
        if ( endTime < rateEffectiveStart )
        {
            rateEffectiveEnd = rateEffectiveStart;
        }
        RawCostData rateDemandPopulationData = getDemandNormPopulation(
            rateEffectiveStart, rateEffectiveEnd,
            meter, trimZeros, collapseAggregatedData, unitOut, scale,
            normalizeData, maxSamples, bandwidth, treatDemandAsKw, forDataPoint );
        RawCostData rateReactivePowerPopulationData = getReactivePowerNormPopulation(
            rateEffectiveStart, rateEffectiveEnd,
            meter, trimZeros, collapseAggregatedData, unitOut, scale,
            normalizeData, maxSamples, bandwidth, treatDemandAsKw, forDataPoint );
        RawCostData rateApparentPowerPopulationData = getApparentPowerNormPopulation(
            rateEffectiveStart, rateEffectiveEnd,
            meter, trimZeros, collapseAggregatedData, unitOut, scale,
            normalizeData, maxSamples, bandwidth, treatDemandAsKw, forDataPoint );

        double totalCost = 0;
	// The floor area defaults to 1 when the meter cannot supply one. The exception is printed and
	// the cost is still computed with that default.
	double meterFloorArea = 1;
	try
	{
	    meterFloorArea = meter.getFloorAreaValue();
	}
	catch ( Exception e )
	{
	    System.out.println( "Could not find floor area for meter." );
	    e.printStackTrace();

	}

        // With no components the total stays 0, even though all the populations above were still
        // fetched.
        if ( rateComponents != null && rateComponents.length > 0 )
        {
            for ( int i = 0; i < rateComponents.length; i++ )
            {
                // Convert time to time zone of rateComponent
                long convertedStartTime = CostTimeUtil.convertTime( startTime,
                    CostTimeUtil.DEFAULT_TZ, rateComponents[i].getTimeZone() );
                long convertedEndTime = CostTimeUtil.convertTime( endTime,
                    CostTimeUtil.DEFAULT_TZ, rateComponents[i].getTimeZone() );

                // Send population data to the correct rateComponent
                totalCost += rateComponents[i].computeCostForInterval( rateComponentsSelection,
                    convertedStartTime, convertedEndTime,
                    consumptionPopulationData, demandPopulationData, rateDemandPopulationData,
                    trimZeros, meterFloorArea, reactiveEnergyPopulationData, apparentEnergyPopulationData,
                    reactivePowerPopulationData, apparentPowerPopulationData,
                    rateReactivePowerPopulationData, rateApparentPowerPopulationData );
            }
        }

        return( totalCost );
    }

    /** <code>computeCostForInterval</code> calculates the cost for the interval.
      */
    public double computeCostForInterval( String rateComponentsSelection,
                                          long startTime, long endTime, Meter[] meters, boolean trimZeros,
                                          boolean collapseAggregatedData,
                                          BUnit unitOut, double scale,
                                          boolean normalizeData, int maxSamples,
                                          double bandwidth, boolean treatDemandAsKw,
                                          DataPoint forDataPoint )
    {
        // An empty or null meter group costs 0 and does not touch calculatedCostForInterval here.
        if ( meters == null || meters.length <= 0 ) return( 0 );

        // A group of one is routed to the single-meter path. That path uses the per-point
        // summaries with trimZeros, scale and unitOut instead of the aggregated summaries used for
        // groups.
        if ( meters.length == 1 )
        {
            return( computeCostForInterval( rateComponentsSelection,
                startTime, endTime, meters[0], trimZeros,
                collapseAggregatedData, unitOut, scale, normalizeData,
                maxSamples, bandwidth, treatDemandAsKw, forDataPoint ) );
        }

        // Calculate the consumption population
        RawCostData consumptionPopulationData = getConsumptionPopulation(
            startTime, endTime, meters, normalizeData, maxSamples,
            bandwidth, treatDemandAsKw, forDataPoint );

        // Calculate the demand population
        RawCostData demandPopulationData = getDemandPopulation(
            startTime, endTime, meters, normalizeData, maxSamples,
            bandwidth, treatDemandAsKw, forDataPoint );

        // Calculate the reactive energy population
        RawCostData reactiveEnergyPopulationData = getReactiveEnergyPopulation(
            startTime, endTime, meters, normalizeData, maxSamples,
            bandwidth, treatDemandAsKw, forDataPoint );

        // Calculate the apparent energy population
        RawCostData apparentEnergyPopulationData = getApparentEnergyPopulation(
            startTime, endTime, meters, normalizeData, maxSamples,
            bandwidth, treatDemandAsKw, forDataPoint );

        // Calculate the reactive power population
        RawCostData reactivePowerPopulationData = getReactivePowerPopulation(
            startTime, endTime, meters, normalizeData, maxSamples,
            bandwidth, treatDemandAsKw, forDataPoint );

        // Calculate the apparent power population
        RawCostData apparentPowerPopulationData = getApparentPowerPopulation(
            startTime, endTime, meters, normalizeData, maxSamples,
            bandwidth, treatDemandAsKw, forDataPoint );

        // Demand type data is also gathered from the start of the rate
        // up to the end of the interval

        long rateEffectiveStart = getStartTime();

        // Get the earliest rate to start with if none is specified
        if ( rateEffectiveStart < 0 )
        {
            // Get the current time in the default time zone
            EasLocalTime currentTime = EasLocalTime.getCurrentTime();
            rateEffectiveStart = currentTime.getTimestamp( CostTimeUtil.DEFAULT_TZ );

            // Go through each meter and find the earliest start time
            // of its rate links
            for ( int i = 0; i < meters.length; i++ )
            {
                RateLink rateLinks[] = null;
                RateHistory rateHistory = null;
                try
                {
                    // The loader is a static field created on first use and shared by every Rate.
                    // Its creation is not synchronized.
                    if ( rateLoader == null )
                    {
                        rateLoader = new EasCostHandler();
                    }
                    // If loading a history throws, the exception is printed and that meter adds
                    // nothing to the earliest start. The loop goes on with the next meter.
                    rateHistory = rateLoader.loadRateHistoryById( meters[i].getId() );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
                if ( rateHistory != null )
                {
                    rateLinks = rateHistory.getRateLinks();
                    if ( rateLinks != null )
                    {
                        for ( int j = 0; j < rateLinks.length; j++ )
                        {
                            if ( rateLinks[j].getStartTime() < rateEffectiveStart )
                            {
                                rateEffectiveStart = rateLinks[j].getStartTime();
                            }
                        }
                    }
                }
            }
        }

        long rateEffectiveEnd = endTime;

        // Verify that the interval is a positive one
        if ( endTime < rateEffectiveStart )
        {
            rateEffectiveEnd = rateEffectiveStart;
        }

        RawCostData rateDemandPopulationData = getDemandPopulation(
            rateEffectiveStart, rateEffectiveEnd,
            meters, normalizeData, maxSamples, bandwidth, treatDemandAsKw,
            forDataPoint );
        RawCostData rateReactivePowerPopulationData = getReactivePowerPopulation(
            rateEffectiveStart, rateEffectiveEnd,
            meters, normalizeData, maxSamples, bandwidth, treatDemandAsKw,
            forDataPoint );
        RawCostData rateApparentPowerPopulationData = getApparentPowerPopulation(
            rateEffectiveStart, rateEffectiveEnd,
            meters, normalizeData, maxSamples, bandwidth, treatDemandAsKw,
            forDataPoint );

        double totalCost = 0;
	// Floor areas are summed across the group, starting from 1. If any meter throws, the sum stops
	// at that meter and the partial total is used.
	double meterFloorArea = 1;
	try
	{
            if ( meters != null )
            {
                for ( int i = 0; i < meters.length; i++ )
                {
                    meterFloorArea += meters[i].getFloorAreaValue();
                }
            }
	}
	catch ( Exception e )
	{
	    System.out.println( "Could not find floor area for meters." );
	    e.printStackTrace();

	}

        if ( rateComponents != null && rateComponents.length > 0 )
        {for ( int i = 0; i < rateComponents.length; i++ )
            {
                // Convert time to time zone of rateComponent
                long convertedStartTime = CostTimeUtil.convertTime( startTime,
                    CostTimeUtil.DEFAULT_TZ, rateComponents[i].getTimeZone() );
                long convertedEndTime = CostTimeUtil.convertTime( endTime,
                    CostTimeUtil.DEFAULT_TZ, rateComponents[i].getTimeZone() );

                totalCost += rateComponents[i].computeCostForInterval( rateComponentsSelection,
                    convertedStartTime, convertedEndTime,
                    consumptionPopulationData, demandPopulationData,
                    rateDemandPopulationData, trimZeros, meterFloorArea, reactiveEnergyPopulationData,
                    apparentEnergyPopulationData, reactivePowerPopulationData,
                    apparentPowerPopulationData, rateReactivePowerPopulationData,
                    rateApparentPowerPopulationData );
            }
        }

        return( totalCost );
    }

    /** <code>resetRateComponents</code> informs rate components to
      * compute from scratch
      */
    private void resetRateComponents()
    {
        // Only the current components are flagged. A null or empty array means there is nothing to
        // do.
        if ( rateComponents != null && rateComponents.length > 0 )
        {
            for ( int i = 0; i < rateComponents.length; i++ )
            {
                rateComponents[i].setComputeFromScratch( true );
            }
        }
    }

    /** <code>toString</code> returns the name of the rate.
      */
    public String toString()
    {
        return( getName() );
    }

    /** <code>toDebugString</code> is used for debugging purposes
      */
    public String toDebugString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "\n  name: " + getName() );
        buffer.append( "\n  energyProvider: " + getEnergyProvider() );
        buffer.append( "\n  location: " + getLocation() );
        buffer.append( "\n  phoneNumber: " + getPhoneNumber() );
        buffer.append( "\n  website: " + getWebsite() );
        buffer.append( "\n  currency: " + getCurrency() );
        buffer.append( "\n  calculatedCostForInterval: " + getCalculatedCostForInterval() );
        buffer.append( "\n  startTime: " + getStartTime() );
        // This goes through getEndTime(), so an open-ended rate prints the current time here.
        buffer.append( "\n  endTime: " + getEndTime() );
        buffer.append( "\n  consumptionUnits: " + getConsumptionUnits() );
        buffer.append( "\n  demandUnits: " + getDemandUnits() );
        buffer.append( "\n  reactiveEnergyUnits: " + getReactiveEnergyUnits() );
        buffer.append( "\n  apparentEnergyUnits: " + getApparentEnergyUnits() );
        buffer.append( "\n  reactivePowerUnits: " + getReactivePowerUnits() );
        buffer.append( "\n  apparentPowerUnits: " + getApparentPowerUnits() );
        buffer.append( "\n  billingCycleStart: " + getBillingCycleStart() );
        buffer.append( "\n  billingCycle: " + getBillingCycle() );

        RateComponent[] rateComponentsList = getRateComponents();
        // Components are listed with their index. A null array lists nothing.
        if ( rateComponentsList != null )
        {
            for ( int i = 0; i < rateComponentsList.length; i++ )
            {
                buffer.append( "\n    rateComponent[" + i + "]: " +
                               rateComponentsList[i].toDebugString() );
            }
        }
 
        return( buffer.toString() );
    }

    /** <code>includes</code> returns true if the rate is effective for the
      * specified time.
      *
      * @param time to check if the rate is effective
      * @param timeZone of the specified time
      */
    public boolean includes( long time, BTimeZone timeZone )
    {
        // Make sure time is in the default time zone
        long convertTime = CostTimeUtil.convertTime( time, timeZone,
            CostTimeUtil.DEFAULT_TZ );

        // The open-ended check reads the endTime field directly, not getEndTime(), because
        // getEndTime() turns -1 into the current time. For example, with endTime -1 any converted
        // time at or after startTime counts as included.
        return( ( getStartTime() <= convertTime &&
                  ( ( endTime == -1 ) || getEndTime() > convertTime ) ) );
    }

    /** <code>isEffective</code> returns true if the rate is effective for the
      * specified time interval.
      *
      * @param startTime of the interval (in the default time zone)
      * @param endTime of the interval (in the default time zone)
      */
    public boolean isEffective( long startTime, long endTime )
    {
        // Note that endDate is optional
        return( ( ( this.endTime == -1 || startTime < getEndTime() ) &&
                  endTime >= getStartTime() ) );
    }

    /** <code>getConsumptionNormPopulation</code> gets the consumption
      * data of the meter.
      *
      * @param startTime is used to specify the start time of the interval
      *               for which the cost should be calculated
      * @param endTime is used to specify the end time of the interval
      *               for which the cost should be calculated
      * @param unitOut specifies how the consumption should be scaled.
      * @param scale specifies how the data should be scaled.
      * @param normalizeData specifies if the results should be normalized
      * @param maxSamples specifies the maximum samples to consider.
      * @param bandwidth specifies the bandwidth to use.
      * @param forceDemandReset specifies if the demand should be reset
      *        at the beginning of the interval
      */
    public RawCostData getConsumptionNormPopulation(
                long startTime, long endTime, Meter meter,
                boolean trimZeros, boolean forceDayBoundaries, BUnit unitOut,
                double scale, boolean normalizeData,
                int maxSamples, double bandwidth, boolean forceDemandReset,
                DataPoint forDataPoint )
    {
        // Initialize the variables
        long populationStartTime = startTime;
        Population population = null;

        try
        {
            // Get the consumption population
            DataPoint consumptionPt = meter.getDataPoint( RcSubtype.CONSUMPTION.getCode() );
            // A meter without a consumption point yields null straight away, before any
            // component's time zone is updated.
            if ( consumptionPt == null ) return( null );

            // Convert time to the Data Point Extents
            BTimeZone consumptionZone = consumptionPt.getTimeZone();
            // The caller's times are in CostTimeUtil.DEFAULT_TZ. The summary query works in the
            // point's zone, so both ends are converted before the EasLocalTime values are built.
            populationStartTime = CostTimeUtil.convertTime( startTime,
               CostTimeUtil.DEFAULT_TZ, consumptionZone );
            long populationEndTime = CostTimeUtil.convertTime( endTime,
               CostTimeUtil.DEFAULT_TZ, consumptionZone );

            EasLocalTime populationStart =
                new EasLocalTime( populationStartTime, consumptionZone );
            EasLocalTime populationEnd =
                new EasLocalTime( populationEndTime + 45*60*1000, consumptionZone );

            TSDataSummary summary = consumptionPt.getDataSummary(
                populationStart,
                populationEnd, consumptionPt.getUnit(), -1,
                0,
                TimeInterval.INTERVAL_15_MINUTES,
                trimZeros, forceDayBoundaries, unitOut, scale,
                normalizeData, maxSamples, bandwidth,
                forceDemandReset, forDataPoint );

            if ( summary != null )
            {
                population = summary.getConsumptionPopulation();
            }

            // Update the local time zone on all applicable rate components
            if ( rateComponents != null && rateComponents.length > 0 )
            {
                for ( int i = 0; i < rateComponents.length; i++ )
                {
                    // Applicable-data code 0 is the one paired with consumption in this class.
                    // Demand uses 1, reactive energy 2, reactive power 3, apparent energy 4 and
                    // apparent power 5. Each fetch gives only the matching components the zone of
                    // the point it read. computeCostForInterval later converts the interval into
                    // that zone, so these fetches must run before the per-component loop.
                    if ( rateComponents[i].getApplicableData() == 0 )
                    {
                        rateComponents[i].setTimeZone( consumptionZone );
                    }
                    // Process choice components
                    if ( rateComponents[i] instanceof ChoiceComponent )
                    {
                        // Choice components are always walked, whatever their own code, because
                        // their children may hold a different applicable-data code.
                        // setChoiceTimeZone filters the children by the code passed here.
                        setChoiceTimeZone( ( (ChoiceComponent)rateComponents[i] ),
                            0, consumptionZone );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            // Any failure is printed and swallowed. The caller sees only a null result, and the
            // component time zones may be partly updated.
            e.printStackTrace();
        }

        if ( population == null ) return( null );

        // Create the RawCostData to send to the rateComponent for further
        // processing
        return( new RawCostData( population, populationStartTime, 15 ) );
    }

    /** <code>getConsumptionPopulation</code> gets the consumption data
      * for a group of meters.  The group of meters can have different
      * timezones so make sure that the timezone is converted.
      *
      * @param startTime is used to specify the start time of the interval
      *               for which the cost should be calculated
      * @param endTime is used to specify the end time of the interval
      *               for which the cost should be calculated
      * @param normalizeData specifies if the results should be normalized
      * @param maxSamples specifies the maximum samples to consider.
      * @param bandwidth specifies the bandwidth to use.
      * @param forceDemandReset specifies if the demand should be reset
      *        at the beginning of the interval
      */
    public RawCostData getConsumptionPopulation(
                long startTime, long endTime, Meter[] meters,
                boolean normalizeData,
                int maxSamples, double bandwidth, boolean forceDemandReset,
                DataPoint forDataPoint )
    {
        // Make sure there are meters in the group
        if ( meters == null ) return( null );

        // Initialize the variables
        long populationStartTime = startTime;
        // When nothing is fetched, population stays null and the method returns null.
        Population population = null;

        try
        {
            // Verify that Meters have consumption data and populate attributes
            int meterCount = meters.length;
            String[] meterName = new String[meterCount];
            BTimeZone[] meterTimeZone = new BTimeZone[meterCount];
            double[] meterScale = new double[meterCount];
            BUnit[] meterUnits = new BUnit[meterCount];

            DataPoint meterPoint = null;
            for ( int i = 0; i < meterCount; i++ )
            {
                // Each meter without a consumption point leaves null and 0 entries in the parallel
                // arrays at its index. The arrays are still passed to the aggregated query with
                // their full length.
                DataPoint point = meters[i].getDataPoint( RcSubtype.CONSUMPTION.getCode() );
                if ( point != null )
                {
                    meterPoint = point;
                    meterName[i] = meterPoint.getName();
                    meterTimeZone[i] = meterPoint.getTimeZone();
                    meterUnits[i] = meterPoint.getUnit();
                    meterScale[i] = 1;
                }
            }
            // meterPoint holds the last consumption point found in the group. The zone, session,
            // unit and sampling interval used below all come from that one point.
            if ( meterPoint == null ) return( null );

            // Get the consumption population
            BTimeZone consumptionZone = meterPoint.getTimeZone();
            populationStartTime = CostTimeUtil.convertTime( startTime,
               CostTimeUtil.DEFAULT_TZ, consumptionZone );
            long populationEndTime = CostTimeUtil.convertTime( endTime,
               CostTimeUtil.DEFAULT_TZ, consumptionZone );

            EasLocalTime populationStart =
                new EasLocalTime( populationStartTime, consumptionZone );
            EasLocalTime populationEnd =
                new EasLocalTime( populationEndTime + 45*60*1000, consumptionZone );

            // Get the consumption summary for the meters selected.
            TSDataSummary summary = meterPoint.getSession().getDataPointExec().getAggregatedSummary( meterName,
                populationStart, populationEnd, meterTimeZone,
                RestorationMethod.SUM, -1, 0,
                TimeInterval.INTERVAL_15_MINUTES,
                0, meterScale, meterUnits,
                meterPoint.getUnit(), 1, meterPoint.getSamplingInterval(),
                normalizeData, maxSamples, bandwidth, forceDemandReset,
                forDataPoint );

            if ( summary != null )
            {
                population = summary.getConsumptionPopulation();
            }

            // Update the local time zone on all applicable rate components
            if ( rateComponents != null && rateComponents.length > 0 )
            {
                for ( int i = 0; i < rateComponents.length; i++ )
                {
                    if ( rateComponents[i].getApplicableData() == 0 )
                    {
                        rateComponents[i].setTimeZone( consumptionZone );
                    }
                    // Process choice components
                    if ( rateComponents[i] instanceof ChoiceComponent )
                    {
                        setChoiceTimeZone( ( (ChoiceComponent)rateComponents[i] ),
                            0, consumptionZone );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        if ( population == null ) return( null );

        // Create the RawCostData to send to the rateComponent for further
        // processing
        return( new RawCostData( population, populationStartTime, 15 ) );
    }

    /** <code>getDemandNormPopulation</code> gets the demand data of
      * the meter.
      *
      * @param startTime is used to specify the start time of the interval
      *               for which the demand cost should be calculated
      * @param endTime is used to specify the end time of the interval
      *               for which the demand cost should be calculated
      * @param unitOut specifies how the demand should be scaled.
      * @param scale specifies how the data should be scaled.
      * @param normalizeData specifies if the results should be normalized.
      * @param maxSamples specifies the maximum samples to consider.
      * @param bandwidth specifies the bandwidth to use.
      * @param forceDemandReset specifies if the demand should be reset
      *        at the beginning of the interval
      */
    public RawCostData getDemandNormPopulation(
                long startTime, long endTime, Meter meter,
                boolean trimZeros, boolean forceDayBoundaries, BUnit unitOut,
                double scale, boolean normalizeData,
                int maxSamples, double bandwidth, boolean forceDemandReset,
                DataPoint forDataPoint )
    {
        // Initialize the variables
        long populationStartTime = startTime;
        Population population = null;

        try
        {
            // Verify that Meters have demand data and populate attributes
            DataPoint demandPt = meter.getDataPoint( RcSubtype.DEMAND.getCode() );
            // A missing demand point returns null before any zone update, so demand components
            // keep their previous zone.
            if ( demandPt == null ) return( null );

            // Get the demand population
            BTimeZone demandZone = demandPt.getTimeZone();
            populationStartTime = CostTimeUtil.convertTime( startTime,
               CostTimeUtil.DEFAULT_TZ, demandZone );
            long populationEndTime = CostTimeUtil.convertTime( endTime,
               CostTimeUtil.DEFAULT_TZ, demandZone );

            EasLocalTime populationStart =
                new EasLocalTime( populationStartTime, demandZone );
            EasLocalTime populationEnd =
                new EasLocalTime( populationEndTime + 45*60*1000, demandZone );

            TSDataSummary summary = demandPt.getDataSummary(
                populationStart,
                populationEnd, demandPt.getUnit(), -1,
                0,
                TimeInterval.INTERVAL_15_MINUTES,
                trimZeros, forceDayBoundaries, unitOut, scale,
                normalizeData, maxSamples, bandwidth,
                forceDemandReset, forDataPoint );

            if ( summary != null )
            {
                // Demand-type points read getDemandPopulation from the summary. Consumption and
                // energy points read getConsumptionPopulation.
                population = summary.getDemandPopulation();
            }

            // Update the local time zone on all applicable rate components
            if ( rateComponents != null && rateComponents.length > 0 )
            {
                for ( int i = 0; i < rateComponents.length; i++ )
                {
                    if ( rateComponents[i].getApplicableData() == 1 )
                    {
                        rateComponents[i].setTimeZone( demandZone );
                    }
                    // Process choice components
                    if ( rateComponents[i] instanceof ChoiceComponent )
                    {
                        setChoiceTimeZone( ( (ChoiceComponent)rateComponents[i] ),
                            1, demandZone );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        if ( population == null ) return( null );

        // Create the RawCostData to send to the rateComponent for further
        // processing
        return( new RawCostData( population, populationStartTime, 15 ) );
    }

    /** <code>getDemandPopulation</code> gets the demand data for a group
      * of meters.  The group of meters can have different timezones so
      * make sure that the timezone is converted.
      *
      * @param startTime is used to specify the start time of the interval
      *               for which the demand cost should be calculated
      * @param endTime is used to specify the end time of the interval
      *               for which the demand cost should be calculated
      * @param normalizeData specifies if the results should be normalized.
      * @param maxSamples specifies the maximum samples to consider.
      * @param bandwidth specifies the bandwidth to use.
      * @param forceDemandReset specifies if the demand should be reset
      *        at the beginning of the interval
      */
    public RawCostData getDemandPopulation(
                long startTime, long endTime, Meter[] meters,
                boolean normalizeData,
                int maxSamples, double bandwidth, boolean forceDemandReset,
                DataPoint forDataPoint )
    {
        // Make sure there are meters in the group
        if ( meters == null ) return( null );

        // Initialize the variables
        long populationStartTime = startTime;
        Population population = null;

        try
        {
            // Verify that Meters have demand data and populate attributes
            int meterCount = meters.length;
            String[] meterName = new String[meterCount];
            BTimeZone[] meterTimeZone = new BTimeZone[meterCount];
            double[] meterScale = new double[meterCount];
            BUnit[] meterUnits = new BUnit[meterCount];

            DataPoint meterPoint = null;
            // Same parallel-array filling as the consumption group: missing demand points leave
            // null entries at that index.
            for ( int i = 0; i < meterCount; i++ )
            {
                DataPoint point = meters[i].getDataPoint( RcSubtype.DEMAND.getCode() );
                if ( point != null )
                {
                    meterPoint = point;
                    meterName[i] = meterPoint.getName();
                    meterTimeZone[i] = meterPoint.getTimeZone();
                    meterUnits[i] = meterPoint.getUnit();
                    meterScale[i] = 1;
                }
            }
            if ( meterPoint == null ) return( null );

            // Get the demand population
            BTimeZone demandZone = meterPoint.getTimeZone();
            populationStartTime = CostTimeUtil.convertTime( startTime,
               CostTimeUtil.DEFAULT_TZ, demandZone );
            long populationEndTime = CostTimeUtil.convertTime( endTime,
               CostTimeUtil.DEFAULT_TZ, demandZone );

            EasLocalTime populationStart =
                new EasLocalTime( populationStartTime, demandZone );
            EasLocalTime populationEnd =
                new EasLocalTime( populationEndTime + 45*60*1000, demandZone );

            // Get the demand summary for the meters selected.
            TSDataSummary summary = meterPoint.getSession().getDataPointExec().getAggregatedSummary( meterName,
                populationStart, populationEnd, meterTimeZone,
                RestorationMethod.MAX, -1, 0,
                TimeInterval.INTERVAL_15_MINUTES,
                0, meterScale, meterUnits,
                meterPoint.getUnit(), 2, meterPoint.getSamplingInterval(),
                normalizeData, maxSamples, bandwidth, forceDemandReset,
                forDataPoint );

            if ( summary != null ) population = summary.getDemandPopulation();

            // Update the local time zone on all applicable rate components
            if ( rateComponents != null && rateComponents.length > 0 )
            {
                for ( int i = 0; i < rateComponents.length; i++ )
                {
                    if ( rateComponents[i].getApplicableData() == 1 )
                    {
                        rateComponents[i].setTimeZone( demandZone );
                    }
                    // Process choice components
                    if ( rateComponents[i] instanceof ChoiceComponent )
                    {
                        setChoiceTimeZone( ( (ChoiceComponent)rateComponents[i] ),
                            1, demandZone );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        if ( population == null ) return( null );

        // Create the RawCostData to send to the rateComponent for further
        // processing
        return( new RawCostData( population, populationStartTime, 15 ) );
    }

    /** <code>getReactiveEnergyNormPopulation</code> gets the reactive
      * energy data of the meter.
      *
      * @param startTime is used to specify the start time of the interval
      *               for which the cost should be calculated
      * @param endTime is used to specify the end time of the interval
      *               for which the cost should be calculated
      * @param unitOut specifies how the consumption should be scaled.
      * @param scale specifies how the data should be scaled.
      * @param normalizeData specifies if the results should be normalized
      * @param maxSamples specifies the maximum samples to consider.
      * @param bandwidth specifies the bandwidth to use.
      * @param forceDemandReset specifies if the demand should be reset
      *        at the beginning of the interval
      */
    public RawCostData getReactiveEnergyNormPopulation(
                long startTime, long endTime, Meter meter,
                boolean trimZeros, boolean forceDayBoundaries, BUnit unitOut,
                double scale, boolean normalizeData,
                int maxSamples, double bandwidth, boolean forceDemandReset,
                DataPoint forDataPoint )
    {
        // Initialize the variables
        long populationStartTime = startTime;
        Population population = null;

        try
        {
            // Get the reactive energy population
            DataPoint reactiveEnergyPt = meter.getDataPoint( RcSubtype.REACTIVE_ENERGY.getCode() );
            if ( reactiveEnergyPt == null ) return( null );

            // Convert time to the Data Point Extents
            BTimeZone reactiveEnergyZone = reactiveEnergyPt.getTimeZone();
            populationStartTime = CostTimeUtil.convertTime( startTime,
               CostTimeUtil.DEFAULT_TZ, reactiveEnergyZone );
            long populationEndTime = CostTimeUtil.convertTime( endTime,
               CostTimeUtil.DEFAULT_TZ, reactiveEnergyZone );

            EasLocalTime populationStart =
                new EasLocalTime( populationStartTime, reactiveEnergyZone );
            EasLocalTime populationEnd =
                new EasLocalTime( populationEndTime + 45*60*1000, reactiveEnergyZone );

            TSDataSummary summary = reactiveEnergyPt.getDataSummary(
                populationStart,
                populationEnd, reactiveEnergyPt.getUnit(), -1,
                0,
                TimeInterval.INTERVAL_15_MINUTES,
                trimZeros, forceDayBoundaries, unitOut, scale,
                normalizeData, maxSamples, bandwidth,
                forceDemandReset, forDataPoint );

            // Reactive energy is treated like consumption and takes the consumption population
            // from its summary.
            if ( summary != null ) population = summary.getConsumptionPopulation();

            // Update the local time zone on all applicable rate components
            if ( rateComponents != null && rateComponents.length > 0 )
            {
                for ( int i = 0; i < rateComponents.length; i++ )
                {
                    if ( rateComponents[i].getApplicableData() == 2 )
                    {
                        rateComponents[i].setTimeZone( reactiveEnergyZone );
                    }
                    // Process choice components
                    if ( rateComponents[i] instanceof ChoiceComponent )
                    {
                        setChoiceTimeZone( ( (ChoiceComponent)rateComponents[i] ),
                            2, reactiveEnergyZone );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        if ( population == null ) return( null );

        // Create the RawCostData to send to the rateComponent for further
        // processing
        return( new RawCostData( population, populationStartTime, 15 ) );
    }

    /** <code>getReactiveEnergyPopulation</code> gets the reactive energy
      * data for a group of meters.  The group of meters can have different
      * timezones so make sure that the timezone is converted.
      *
      * @param startTime is used to specify the start time of the interval
      *               for which the cost should be calculated
      * @param endTime is used to specify the end time of the interval
      *               for which the cost should be calculated
      * @param normalizeData specifies if the results should be normalized
      * @param maxSamples specifies the maximum samples to consider.
      * @param bandwidth specifies the bandwidth to use.
      * @param forceDemandReset specifies if the demand should be reset
      *        at the beginning of the interval
      */
    public RawCostData getReactiveEnergyPopulation(
                long startTime, long endTime, Meter[] meters,
                boolean normalizeData,
                int maxSamples, double bandwidth, boolean forceDemandReset,
                DataPoint forDataPoint )
    {
        // Make sure there are meters in the group
        if ( meters == null ) return( null );

        // Initialize the variables
        long populationStartTime = startTime;
        Population population = null;

        try
        {
            // Verify that Meters have reactive energy data and populate attributes
            int meterCount = meters.length;
            String[] meterName = new String[meterCount];
            BTimeZone[] meterTimeZone = new BTimeZone[meterCount];
            double[] meterScale = new double[meterCount];
            BUnit[] meterUnits = new BUnit[meterCount];

            DataPoint meterPoint = null;
            for ( int i = 0; i < meterCount; i++ )
            {
                DataPoint point = meters[i].getDataPoint( RcSubtype.REACTIVE_ENERGY.getCode() );
                if ( point != null )
                {
                    meterPoint = point;
                    meterName[i] = meterPoint.getName();
                    meterTimeZone[i] = meterPoint.getTimeZone();
                    meterUnits[i] = meterPoint.getUnit();
                    meterScale[i] = 1;
                }
            }
            if ( meterPoint == null ) return( null );

            // Get the reactive energy population
            BTimeZone reactiveEnergyZone = meterPoint.getTimeZone();
            populationStartTime = CostTimeUtil.convertTime( startTime,
               CostTimeUtil.DEFAULT_TZ, reactiveEnergyZone );
            long populationEndTime = CostTimeUtil.convertTime( endTime,
               CostTimeUtil.DEFAULT_TZ, reactiveEnergyZone );

            EasLocalTime populationStart =
                new EasLocalTime( populationStartTime, reactiveEnergyZone );
            EasLocalTime populationEnd =
                new EasLocalTime( populationEndTime + 45*60*1000, reactiveEnergyZone );

            // Get the reactive energy summary for the meters selected.
            TSDataSummary summary = meterPoint.getSession().getDataPointExec().getAggregatedSummary( meterName,
                populationStart, populationEnd, meterTimeZone,
                RestorationMethod.SUM, -1, 0,
                TimeInterval.INTERVAL_15_MINUTES,
                0, meterScale, meterUnits,
                meterPoint.getUnit(), 1, meterPoint.getSamplingInterval(),
                normalizeData, maxSamples, bandwidth, forceDemandReset,
                forDataPoint );

            if ( summary != null )
            {
                population = summary.getConsumptionPopulation();
            }

            // Update the local time zone on all applicable rate components
            if ( rateComponents != null && rateComponents.length > 0 )
            {
                for ( int i = 0; i < rateComponents.length; i++ )
                {
                    if ( rateComponents[i].getApplicableData() == 2 )
                    {
                        rateComponents[i].setTimeZone( reactiveEnergyZone );
                    }
                    // Process choice components
                    if ( rateComponents[i] instanceof ChoiceComponent )
                    {
                        setChoiceTimeZone( ( (ChoiceComponent)rateComponents[i] ),
                            2, reactiveEnergyZone );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        if ( population == null ) return( null );

        // Create the RawCostData to send to the rateComponent for further
        // processing
        return( new RawCostData( population, populationStartTime, 15 ) );
    }

    /** <code>getApparentEnergyNormPopulation</code> gets the apparent
      * energy data of the meter.
      *
      * @param startTime is used to specify the start time of the interval
      *               for which the cost should be calculated
      * @param endTime is used to specify the end time of the interval
      *               for which the cost should be calculated
      * @param unitOut specifies how the consumption should be scaled.
      * @param scale specifies how the data should be scaled.
      * @param normalizeData specifies if the results should be normalized
      * @param maxSamples specifies the maximum samples to consider.
      * @param bandwidth specifies the bandwidth to use.
      * @param forceDemandReset specifies if the demand should be reset
      *        at the beginning of the interval
      */
    public RawCostData getApparentEnergyNormPopulation(
                long startTime, long endTime, Meter meter,
                boolean trimZeros, boolean forceDayBoundaries, BUnit unitOut,
                double scale, boolean normalizeData,
                int maxSamples, double bandwidth, boolean forceDemandReset,
                DataPoint forDataPoint )
    {
        // Initialize the variables
        long populationStartTime = startTime;
        Population population = null;

        try
        {
            // Get the apparent energy population
            DataPoint apparentEnergyPt = meter.getDataPoint( RcSubtype.APPARENT_ENERGY.getCode() );
            if ( apparentEnergyPt == null ) return( null );

            // Convert time to the Data Point Extents
            BTimeZone apparentEnergyZone = apparentEnergyPt.getTimeZone();
            populationStartTime = CostTimeUtil.convertTime( startTime,
               CostTimeUtil.DEFAULT_TZ, apparentEnergyZone );
            long populationEndTime = CostTimeUtil.convertTime( endTime,
               CostTimeUtil.DEFAULT_TZ, apparentEnergyZone );

            EasLocalTime populationStart =
                new EasLocalTime( populationStartTime, apparentEnergyZone );
            EasLocalTime populationEnd =
                new EasLocalTime( populationEndTime + 45*60*1000, apparentEnergyZone );

            TSDataSummary summary = apparentEnergyPt.getDataSummary(
                populationStart,
                populationEnd, apparentEnergyPt.getUnit(), -1,
                0,
                TimeInterval.INTERVAL_15_MINUTES,
                trimZeros, forceDayBoundaries, unitOut, scale,
                normalizeData, maxSamples, bandwidth,
                forceDemandReset, forDataPoint );

            // Apparent energy takes the consumption population.
            if ( summary != null ) population = summary.getConsumptionPopulation();

            // Update the local time zone on all applicable rate components
            if ( rateComponents != null && rateComponents.length > 0 )
            {
                for ( int i = 0; i < rateComponents.length; i++ )
                {
                    if ( rateComponents[i].getApplicableData() == 4 )
                    {
                        rateComponents[i].setTimeZone( apparentEnergyZone );
                    }
                    // Process choice components
                    if ( rateComponents[i] instanceof ChoiceComponent )
                    {
                        setChoiceTimeZone( ( (ChoiceComponent)rateComponents[i] ),
                            4, apparentEnergyZone );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        if ( population == null ) return( null );

        // Create the RawCostData to send to the rateComponent for further
        // processing
        return( new RawCostData( population, populationStartTime, 15 ) );
    }

    /** <code>getApparentEnergyPopulation</code> gets the apparent energy
      * data for a group of meters.  The group of meters can have different
      * timezones so make sure that the timezone is converted.
      *
      * @param startTime is used to specify the start time of the interval
      *               for which the cost should be calculated
      * @param endTime is used to specify the end time of the interval
      *               for which the cost should be calculated
      * @param normalizeData specifies if the results should be normalized
      * @param maxSamples specifies the maximum samples to consider.
      * @param bandwidth specifies the bandwidth to use.
      * @param forceDemandReset specifies if the demand should be reset
      *        at the beginning of the interval
      */
    public RawCostData getApparentEnergyPopulation(
                long startTime, long endTime, Meter[] meters,
                boolean normalizeData,
                int maxSamples, double bandwidth, boolean forceDemandReset,
                DataPoint forDataPoint )
    {
        // Make sure there are meters in the group
        if ( meters == null ) return( null );

        // Initialize the variables
        long populationStartTime = startTime;
        Population population = null;

        try
        {
            // Verify that Meters have apparent energy data and populate attributes
            int meterCount = meters.length;
            String[] meterName = new String[meterCount];
            BTimeZone[] meterTimeZone = new BTimeZone[meterCount];
            double[] meterScale = new double[meterCount];
            BUnit[] meterUnits = new BUnit[meterCount];

            DataPoint meterPoint = null;
            for ( int i = 0; i < meterCount; i++ )
            {
                DataPoint point = meters[i].getDataPoint( RcSubtype.APPARENT_ENERGY.getCode() );
                if ( point != null )
                {
                    meterPoint = point;
                    meterName[i] = meterPoint.getName();
                    meterTimeZone[i] = meterPoint.getTimeZone();
                    meterUnits[i] = meterPoint.getUnit();
                    meterScale[i] = 1;
                }
            }
            if ( meterPoint == null ) return( null );

            // Get the apparent energy population
            BTimeZone apparentEnergyZone = meterPoint.getTimeZone();
            populationStartTime = CostTimeUtil.convertTime( startTime,
               CostTimeUtil.DEFAULT_TZ, apparentEnergyZone );
            long populationEndTime = CostTimeUtil.convertTime( endTime,
               CostTimeUtil.DEFAULT_TZ, apparentEnergyZone );

            EasLocalTime populationStart =
                new EasLocalTime( populationStartTime, apparentEnergyZone );
            EasLocalTime populationEnd =
                new EasLocalTime( populationEndTime + 45*60*1000, apparentEnergyZone );

            // Get the apparent energy summary for the meters selected.
            TSDataSummary summary = meterPoint.getSession().getDataPointExec().getAggregatedSummary( meterName,
                populationStart, populationEnd, meterTimeZone,
                RestorationMethod.SUM, -1, 0,
                TimeInterval.INTERVAL_15_MINUTES,
                0, meterScale, meterUnits,
                meterPoint.getUnit(), 1, meterPoint.getSamplingInterval(),
                normalizeData, maxSamples, bandwidth, forceDemandReset,
                forDataPoint );

            if ( summary != null )
            {
                population = summary.getConsumptionPopulation();
            }

            // Update the local time zone on all applicable rate components
            if ( rateComponents != null && rateComponents.length > 0 )
            {
                for ( int i = 0; i < rateComponents.length; i++ )
                {
                    if ( rateComponents[i].getApplicableData() == 4 )
                    {
                        rateComponents[i].setTimeZone( apparentEnergyZone );
                    }
                    // Process choice components
                    if ( rateComponents[i] instanceof ChoiceComponent )
                    {
                        setChoiceTimeZone( ( (ChoiceComponent)rateComponents[i] ),
                            4, apparentEnergyZone );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        if ( population == null ) return( null );

        // Create the RawCostData to send to the rateComponent for further
        // processing
        return( new RawCostData( population, populationStartTime, 15 ) );
    }

    /** <code>getReactivePowerNormPopulation</code> gets the reactive
      * power data of the meter.
      *
      * @param startTime is used to specify the start time of the interval
      *               for which the demand cost should be calculated
      * @param endTime is used to specify the end time of the interval
      *               for which the demand cost should be calculated
      * @param unitOut specifies how the demand should be scaled.
      * @param scale specifies how the data should be scaled.
      * @param normalizeData specifies if the results should be normalized.
      * @param maxSamples specifies the maximum samples to consider.
      * @param bandwidth specifies the bandwidth to use.
      * @param forceDemandReset specifies if the demand should be reset
      *        at the beginning of the interval
      */
    public RawCostData getReactivePowerNormPopulation(
                long startTime, long endTime, Meter meter,
                boolean trimZeros, boolean forceDayBoundaries, BUnit unitOut,
                double scale, boolean normalizeData,
                int maxSamples, double bandwidth, boolean forceDemandReset,
                DataPoint forDataPoint )
    {
        // Initialize the variables
        long populationStartTime = startTime;
        Population population = null;

        try
        {
            // Verify that Meters have reactive power data and populate attributes
            DataPoint reactivePowerPt = meter.getDataPoint( RcSubtype.REACTIVE_POWER.getCode() );
            if ( reactivePowerPt == null ) return( null );

            // Get the reactive power population
            BTimeZone reactivePowerZone = reactivePowerPt.getTimeZone();
            populationStartTime = CostTimeUtil.convertTime( startTime,
               CostTimeUtil.DEFAULT_TZ, reactivePowerZone );
            long populationEndTime = CostTimeUtil.convertTime( endTime,
               CostTimeUtil.DEFAULT_TZ, reactivePowerZone );

            EasLocalTime populationStart =
                new EasLocalTime( populationStartTime, reactivePowerZone );
            EasLocalTime populationEnd =
                new EasLocalTime( populationEndTime + 45*60*1000, reactivePowerZone );

            TSDataSummary summary = reactivePowerPt.getDataSummary(
                populationStart,
                populationEnd, reactivePowerPt.getUnit(), -1,
                0,
                TimeInterval.INTERVAL_15_MINUTES,
                trimZeros, forceDayBoundaries, unitOut, scale,
                normalizeData, maxSamples, bandwidth,
                forceDemandReset, forDataPoint );

            // Reactive power is treated like demand and takes the demand population.
            if ( summary != null ) population = summary.getDemandPopulation();

            // Update the local time zone on all applicable rate components
            if ( rateComponents != null && rateComponents.length > 0 )
            {
                for ( int i = 0; i < rateComponents.length; i++ )
                {
                    if ( rateComponents[i].getApplicableData() == 3 )
                    {
                        rateComponents[i].setTimeZone( reactivePowerZone );
                    }
                    // Process choice components
                    if ( rateComponents[i] instanceof ChoiceComponent )
                    {
                        setChoiceTimeZone( ( (ChoiceComponent)rateComponents[i] ),
                            3, reactivePowerZone );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        if ( population == null ) return( null );

        // Create the RawCostData to send to the rateComponent for further
        // processing
        return( new RawCostData( population, populationStartTime, 15 ) );
    }

    /** <code>getReactivePowerPopulation</code> gets the reactive power
      * data for a group of meters.  The group of meters can have different
      * timezones so make sure that the timezone is converted.
      *
      * @param startTime is used to specify the start time of the interval
      *               for which the demand cost should be calculated
      * @param endTime is used to specify the end time of the interval
      *               for which the demand cost should be calculated
      * @param normalizeData specifies if the results should be normalized.
      * @param maxSamples specifies the maximum samples to consider.
      * @param bandwidth specifies the bandwidth to use.
      * @param forceDemandReset specifies if the demand should be reset
      *        at the beginning of the interval
      */
    public RawCostData getReactivePowerPopulation(
                long startTime, long endTime, Meter[] meters,
                boolean normalizeData,
                int maxSamples, double bandwidth, boolean forceDemandReset,
                DataPoint forDataPoint )
    {
        // Make sure there are meters in the group
        if ( meters == null ) return( null );

        // Initialize the variables
        long populationStartTime = startTime;
        Population population = null;

        try
        {
            // Verify that Meters have reactive power data and populate attributes
            int meterCount = meters.length;
            String[] meterName = new String[meterCount];
            BTimeZone[] meterTimeZone = new BTimeZone[meterCount];
            double[] meterScale = new double[meterCount];
            BUnit[] meterUnits = new BUnit[meterCount];

            DataPoint meterPoint = null;
            for ( int i = 0; i < meterCount; i++ )
            {
                DataPoint point = meters[i].getDataPoint( RcSubtype.REACTIVE_POWER.getCode() );
                if ( point != null )
                {
                    meterPoint = point;
                    meterName[i] = meterPoint.getName();
                    meterTimeZone[i] = meterPoint.getTimeZone();
                    meterUnits[i] = meterPoint.getUnit();
                    meterScale[i] = 1;
                }
            }
            // As in the other group queries, the last reactive-power point found decides the early
            // null return and the zone.
            if ( meterPoint == null ) return( null );

            // Get the reactive power population
            BTimeZone reactivePowerZone = meterPoint.getTimeZone();
            populationStartTime = CostTimeUtil.convertTime( startTime,
               CostTimeUtil.DEFAULT_TZ, reactivePowerZone );
            long populationEndTime = CostTimeUtil.convertTime( endTime,
               CostTimeUtil.DEFAULT_TZ, reactivePowerZone );

            EasLocalTime populationStart =
                new EasLocalTime( populationStartTime, reactivePowerZone );
            EasLocalTime populationEnd =
                new EasLocalTime( populationEndTime + 45*60*1000, reactivePowerZone );

            // Get the reactive power summary for the meters selected.
            TSDataSummary summary = meterPoint.getSession().getDataPointExec().getAggregatedSummary( meterName,
                populationStart, populationEnd, meterTimeZone,
                RestorationMethod.MAX, -1, 0,
                TimeInterval.INTERVAL_15_MINUTES,
                0, meterScale, meterUnits,
                meterPoint.getUnit(), 2, meterPoint.getSamplingInterval(),
                normalizeData, maxSamples, bandwidth, forceDemandReset,
                forDataPoint );

            if ( summary != null ) population = summary.getDemandPopulation();

            // Update the local time zone on all applicable rate components
            if ( rateComponents != null && rateComponents.length > 0 )
            {
                for ( int i = 0; i < rateComponents.length; i++ )
                {
                    if ( rateComponents[i].getApplicableData() == 3 )
                    {
                        rateComponents[i].setTimeZone( reactivePowerZone );
                    }
                    // Process choice components
                    if ( rateComponents[i] instanceof ChoiceComponent )
                    {
                        setChoiceTimeZone( ( (ChoiceComponent)rateComponents[i] ),
                            3, reactivePowerZone );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        if ( population == null ) return( null );

        // Create the RawCostData to send to the rateComponent for further
        // processing
        return( new RawCostData( population, populationStartTime, 15 ) );
    }

    /** <code>getApparentPowerNormPopulation</code> gets the apparent
      * power data of the meter.
      *
      * @param startTime is used to specify the start time of the interval
      *               for which the demand cost should be calculated
      * @param endTime is used to specify the end time of the interval
      *               for which the demand cost should be calculated
      * @param unitOut specifies how the demand should be scaled.
      * @param scale specifies how the data should be scaled.
      * @param normalizeData specifies if the results should be normalized.
      * @param maxSamples specifies the maximum samples to consider.
      * @param bandwidth specifies the bandwidth to use.
      * @param forceDemandReset specifies if the demand should be reset
      *        at the beginning of the interval
      */
    public RawCostData getApparentPowerNormPopulation(
                long startTime, long endTime, Meter meter,
                boolean trimZeros, boolean forceDayBoundaries, BUnit unitOut,
                double scale, boolean normalizeData,
                int maxSamples, double bandwidth, boolean forceDemandReset,
                DataPoint forDataPoint )
    {
        // Initialize the variables
        long populationStartTime = startTime;
        Population population = null;

        try
        {
            // Verify that Meters have apparent power data and populate attributes
            DataPoint apparentPowerPt = meter.getDataPoint( RcSubtype.APPARENT_POWER.getCode() );
            if ( apparentPowerPt == null ) return( null );

            // Get the apparent power population
            BTimeZone apparentPowerZone = apparentPowerPt.getTimeZone();
            populationStartTime = CostTimeUtil.convertTime( startTime,
               CostTimeUtil.DEFAULT_TZ, apparentPowerZone );
            long populationEndTime = CostTimeUtil.convertTime( endTime,
               CostTimeUtil.DEFAULT_TZ, apparentPowerZone );

            EasLocalTime populationStart =
                new EasLocalTime( populationStartTime, apparentPowerZone );
            EasLocalTime populationEnd =
                new EasLocalTime( populationEndTime + 45*60*1000, apparentPowerZone );

            TSDataSummary summary = apparentPowerPt.getDataSummary(
                populationStart,
                populationEnd, apparentPowerPt.getUnit(), -1,
                0,
                TimeInterval.INTERVAL_15_MINUTES,
                trimZeros, forceDayBoundaries, unitOut, scale,
                normalizeData, maxSamples, bandwidth,
                forceDemandReset, forDataPoint );

            // Apparent power is also treated like demand.
            if ( summary != null ) population = summary.getDemandPopulation();

            // Update the local time zone on all applicable rate components
            if ( rateComponents != null && rateComponents.length > 0 )
            {
                for ( int i = 0; i < rateComponents.length; i++ )
                {
                    if ( rateComponents[i].getApplicableData() == 5 )
                    {
                        rateComponents[i].setTimeZone( apparentPowerZone );
                    }
                    // Process choice components
                    if ( rateComponents[i] instanceof ChoiceComponent )
                    {
                        setChoiceTimeZone( ( (ChoiceComponent)rateComponents[i] ),
                            5, apparentPowerZone );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        if ( population == null ) return( null );

        // Create the RawCostData to send to the rateComponent for further
        // processing
        return( new RawCostData( population, populationStartTime, 15 ) );
    }

    /** <code>getApparentPowerPopulation</code> gets the apparent power
      * data for a group of meters.  The group of meters can have different
      * timezones so make sure that the timezone is converted.
      *
      * @param startTime is used to specify the start time of the interval
      *               for which the demand cost should be calculated
      * @param endTime is used to specify the end time of the interval
      *               for which the demand cost should be calculated
      * @param normalizeData specifies if the results should be normalized.
      * @param maxSamples specifies the maximum samples to consider.
      * @param bandwidth specifies the bandwidth to use.
      * @param forceDemandReset specifies if the demand should be reset
      *        at the beginning of the interval
      */
    public RawCostData getApparentPowerPopulation(
                long startTime, long endTime, Meter[] meters,
                boolean normalizeData,
                int maxSamples, double bandwidth, boolean forceDemandReset,
                DataPoint forDataPoint )
    {
        // Make sure there are meters in the group
        if ( meters == null ) return( null );

        // Initialize the variables
        long populationStartTime = startTime;
        Population population = null;

        try
        {
            // Verify that Meters have apparent power data and populate attributes
            int meterCount = meters.length;
            String[] meterName = new String[meterCount];
            BTimeZone[] meterTimeZone = new BTimeZone[meterCount];
            double[] meterScale = new double[meterCount];
            BUnit[] meterUnits = new BUnit[meterCount];

            DataPoint meterPoint = null;
            for ( int i = 0; i < meterCount; i++ )
            {
                DataPoint point = meters[i].getDataPoint( RcSubtype.APPARENT_POWER.getCode() );
                if ( point != null )
                {
                    meterPoint = point;
                    meterName[i] = meterPoint.getName();
                    meterTimeZone[i] = meterPoint.getTimeZone();
                    meterUnits[i] = meterPoint.getUnit();
                    meterScale[i] = 1;
                }
            }
            // The zone, session and unit come from the last apparent-power point found.
            if ( meterPoint == null ) return( null );

            // Get the apparent power population
            BTimeZone apparentPowerZone = meterPoint.getTimeZone();
            populationStartTime = CostTimeUtil.convertTime( startTime,
               CostTimeUtil.DEFAULT_TZ, apparentPowerZone );
            long populationEndTime = CostTimeUtil.convertTime( endTime,
               CostTimeUtil.DEFAULT_TZ, apparentPowerZone );

            EasLocalTime populationStart =
                new EasLocalTime( populationStartTime, apparentPowerZone );
            EasLocalTime populationEnd =
                new EasLocalTime( populationEndTime + 45*60*1000, apparentPowerZone );

            // Get the apparent power summary for the meters selected.
            TSDataSummary summary = meterPoint.getSession().getDataPointExec().getAggregatedSummary( meterName,
                populationStart, populationEnd, meterTimeZone,
                RestorationMethod.MAX, -1, 0,
                TimeInterval.INTERVAL_15_MINUTES,
                0, meterScale, meterUnits,
                meterPoint.getUnit(), 2, meterPoint.getSamplingInterval(),
                normalizeData, maxSamples, bandwidth, forceDemandReset,
                forDataPoint );

            if ( summary != null ) population = summary.getDemandPopulation();

            // Update the local time zone on all applicable rate components
            if ( rateComponents != null && rateComponents.length > 0 )
            {
                for ( int i = 0; i < rateComponents.length; i++ )
                {
                    if ( rateComponents[i].getApplicableData() == 5 )
                    {
                        rateComponents[i].setTimeZone( apparentPowerZone );
                    }
                    // Process choice components
                    if ( rateComponents[i] instanceof ChoiceComponent )
                    {
                        setChoiceTimeZone( ( (ChoiceComponent)rateComponents[i] ),
                            5, apparentPowerZone );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        if ( population == null ) return( null );

        // Create the RawCostData to send to the rateComponent for further
        // processing
        return( new RawCostData( population, populationStartTime, 15 ) );
    }

    /** <code>setChoiceTimeZone</code> specifies the time zone 
      * for components that are part of the choiceComponent.
      */
    static private void setChoiceTimeZone( ChoiceComponent choiceComponent,
                                           int applicableData, BTimeZone timeZone )
    {
        // A null choice is ignored, which lets the recursion end safely on null input.
        if ( choiceComponent == null ) return;

        ChoiceComponentChild[] childComponents = choiceComponent.getRateComponents();
        if ( childComponents != null )
        {
            for ( int i = 0; i < childComponents.length; i++ )
            {
                // Null entries in the child array are skipped rather than failing the whole
                // time-zone update.
                if ( childComponents[i] == null ) continue;

                if ( childComponents[i].getApplicableData() == applicableData )
                {
                    childComponents[i].setTimeZone( timeZone );
                }
                // The child is cast through Object because ChoiceComponentChild and
                // ChoiceComponent are separate types here. Nested choices are handled by
                // recursion, so the depth is bounded only by how deeply the choices nest.
                if ( (Object)childComponents[i] instanceof ChoiceComponent )
                {
                    setChoiceTimeZone( ( ChoiceComponent )(Object)childComponents[i], applicableData, timeZone );
                }
            }
        }
    }

    /** <code>TYPE</code>
      */
    public static String TYPE = "Rate";

    /** <code>getType</code>
      *
      * @return the XMLType of this object as a string
      */
    public String getType()
    {
        // TYPE is a mutable static, so changing it changes the type reported by every Rate.
        return( TYPE );
    }

    /** <code>encodeToString</code> is not used for rates and returns null.
      */
    public String encodeToString()
    {
        // XML output for a rate is built from getChildObjects, not from a string.
        return( null );
    }

    /** <code>decodeFromString</code> does nothing for rates.
      */
    public void decodeFromString( String xmlString )
    {
    }

    /** <code>addChildObject</code> adds a child interface to this
      * class.
      *
      * @param childObject is the interface to add to this class.
      */
    public void addChildObject( XmlSupport childObject )
    {
        if ( childObject == null ) return;

        // Children are matched by element name. Unknown names are ignored, and decoded values go
        // through the normal setters, so each unit or time setter resets the components.
        if ( childObject instanceof XmlSimple )
        {
            String name = ((XmlSimple) childObject).getName();
            String value = ((XmlSimple) childObject).getValue();

            if ( name.equals( "currency" ) )
            {
                try
                {
                    // If the currency cannot be resolved, the failure is swallowed and the
                    // previous currency is kept. getCurrency falls back to a dollar unit while it
                    // is null.
                    setCurrency( BUnit.getUnit( XmlEncoder.decodeXmlString( value ) ));
                }
                catch ( Exception e )
                {
                }
            }
            else if ( name.equals( "energyProvider" ) )
            {
                setEnergyProvider( XmlEncoder.decodeXmlString( value ) );
            }
            else if ( name.equals( "location" ) )
            {
                setLocation( XmlEncoder.decodeXmlString( value ) );
            }
            else if ( name.equals( "phoneNumber" ) )
            {
                setPhoneNumber( XmlEncoder.decodeXmlString( value ) );
            }
            else if ( name.equals( "website" ) )
            {
                setWebsite( XmlEncoder.decodeXmlString( value ) );
            }
            else if ( name.equals( "startTime" ) )
            {
                // Long.parseLong throws on a malformed value, and nothing here catches it. The
                // unit branches do catch their failures.
                setStartTime( Long.parseLong( value ) );
            }
            else if ( name.equals( "endTime" ) )
            {
                setEndTime( Long.parseLong( value ) );
            }
            else if ( name.equals( "consumptionUnits" ) )
            {
                try
                {
                    setConsumptionUnits( BUnit.getUnit( XmlEncoder.decodeXmlString( value ) ) );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
            else if ( name.equals( "demandUnits" ) )
            {
                try
                {
                    setDemandUnits( BUnit.getUnit( XmlEncoder.decodeXmlString( value ) ) );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
            else if ( name.equals( "reactiveEnergyUnits" ) )
            {
                try
                {
                    setReactiveEnergyUnits( BUnit.getUnit( XmlEncoder.decodeXmlString( value ) ) );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
            else if ( name.equals( "apparentEnergyUnits" ) )
            {
                try
                {
                    setApparentEnergyUnits( BUnit.getUnit( XmlEncoder.decodeXmlString( value ) ) );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
            else if ( name.equals( "reactivePowerUnits" ) )
            {
                try
                {
                    setReactivePowerUnits( BUnit.getUnit( XmlEncoder.decodeXmlString( value ) ) );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
            else if ( name.equals( "apparentPowerUnits" ) )
            {
                try
                {
                    setApparentPowerUnits( BUnit.getUnit( XmlEncoder.decodeXmlString( value ) ) );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
            else if ( name.equals( "billingCycleStart" ) )
            {
                setBillingCycleStart( Long.parseLong( value ) );
            }
            else if ( name.equals( "calculatedCostForInterval" ) )
            {
                // The value is parsed as a Double, so text such as "NaN" or "Infinity" is
                // accepted.
                setCalculatedCostForInterval( ( new Double( value ) ).doubleValue() );
            }
        }
        else if ( childObject instanceof TimePeriods )
        {
            // Setting the billing cycle also fills in default time units when the decoded value
            // has none.
            setBillingCycle( (TimePeriods)childObject );
        }
        else if ( childObject instanceof RateComponent )
        {
            // Components are appended in document order, and each is re-parented to this rate.
            addRateComponent( (RateComponent)childObject );
        }
    }

    /** <code>getChildObjects</code> returns the child XmlSupport objects from
      * this object.
      *
      * @return the child XmlSupport objects from this object.
      */
    public XmlSupport[] getChildObjects()
    {
        // The component array is cast to XmlSupport[], which relies on RateComponent being an
        // XmlSupport type. A null array simply adds no entries.
        XmlSupport[] rateComponentsList =
            (XmlSupport[])getRateComponents();

        // The count is fifteen simple values plus one billing-cycle element, followed by the
        // components. The fixed slots 0 to 15 must stay in step with this count and with the
        // offset 16 below.
        int totalChildElements = 15 + 1;
        if ( rateComponentsList != null )
        {
            totalChildElements += rateComponentsList.length;
        }
        XmlSupport[] childObjects = new XmlSupport[totalChildElements];

        // A missing unit is written as an empty name. On reading, BUnit.getUnit of that empty name
        // is attempted, and any exception it throws is caught.
        childObjects[0] = new XmlSimple( "currency",
            XmlEncoder.encodeXmlString( getCurrency() != null ?
                getCurrency().getUnitName() : "" ) );
        childObjects[1] = new XmlSimple( "energyProvider",
            XmlEncoder.encodeXmlString( getEnergyProvider() ) );
        childObjects[2] = new XmlSimple( "location",
            XmlEncoder.encodeXmlString( getLocation() ) );
        childObjects[3] = new XmlSimple( "phoneNumber",
            XmlEncoder.encodeXmlString( getPhoneNumber() ) );
        childObjects[4] = new XmlSimple( "website",
            XmlEncoder.encodeXmlString( getWebsite() ) );
        childObjects[5] = new XmlSimple( "startTime",
            String.valueOf( getStartTime() ) );
        // The raw field is written so that -1 survives a round trip through addChildObject.
        // Writing getEndTime() would store a fixed time instead.
        childObjects[6] = new XmlSimple( "endTime",
            String.valueOf( endTime ) );
        childObjects[7] = new XmlSimple( "consumptionUnits",
            XmlEncoder.encodeXmlString( getConsumptionUnits() != null ?
                getConsumptionUnits().getUnitName() : "" ) );
        childObjects[8] = new XmlSimple( "demandUnits",
            XmlEncoder.encodeXmlString( getDemandUnits() != null ?
                getDemandUnits().getUnitName() : "" ) );
        childObjects[9] = new XmlSimple( "reactiveEnergyUnits",
            XmlEncoder.encodeXmlString( getReactiveEnergyUnits() != null ?
                getReactiveEnergyUnits().getUnitName() : "" ) );
        childObjects[10] = new XmlSimple( "apparentEnergyUnits",
            XmlEncoder.encodeXmlString( getApparentEnergyUnits() != null ?
                getApparentEnergyUnits().getUnitName() : "" ) );
        childObjects[11] = new XmlSimple( "reactivePowerUnits",
            XmlEncoder.encodeXmlString( getReactivePowerUnits() != null ?
                getReactivePowerUnits().getUnitName() : "" ) );
        childObjects[12] = new XmlSimple( "apparentPowerUnits",
            XmlEncoder.encodeXmlString( getApparentPowerUnits() != null ?
                getApparentPowerUnits().getUnitName() : "" ) );
        childObjects[13] = new XmlSimple( "billingCycleStart",
            String.valueOf( getBillingCycleStart() ) );
        childObjects[14] = new XmlSimple( "calculatedCostForInterval",
            String.valueOf( getCalculatedCostForInterval() ) );
        childObjects[15] = getBillingCycle();

        if ( rateComponentsList != null )
        {
            for ( int i = 0; i < rateComponentsList.length; i++ )
            {
                // Components follow the sixteen fixed entries, so component i goes to index i +
                // 16.
                childObjects[i + 16] = rateComponentsList[i];
            }
        }

        return( childObjects );
    }
}

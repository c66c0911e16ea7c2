/*
 * Holds one meter's readings taken from an XML reply and merges each parsed meter into its parent
 * meters container. parseMeter builds a fresh meter from the child elements of one meter element.
 * It then picks a key from the meter's node number and node type, and either adds the new meter
 * under that key or copies its values into the meter already stored there. getSlotFacets gives the
 * energy totals the consumption facets and gives the rate and peak values the rate facets, so
 * changing either facet property changes how all of the related values are shown. The readings are
 * read-only properties that only the parser fills.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.comm.rsp.ParseUtil;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.xml.XElem;

/**
 * BAk255Meter represents a single meter
 *
 */
public class BAk255Meter extends BStatusComponent {

    /**
     * By default energy totals show in kilowatt hours with two decimal places; getSlotFacets
     * returns this value for consumption, hourlyAccumulation and dailyAccumulation.
     */
    public static final Property consumptionFacets = newProperty( 0, BFacets.makeNumeric( BUnit.getUnit( "kilowatt hour" ), 2 ), null );
    public              BFacets getConsumptionFacets()             { return (BFacets)get( consumptionFacets ); }
    public              void    setConsumptionFacets( BFacets v )  {        set( consumptionFacets, v, null ); }

    /**
     * By default power shows in kilowatts with two decimal places; getSlotFacets returns this
     * value for currentRate and peak.
     */
    public static final Property rateFacets = newProperty(        0, BFacets.makeNumeric( BUnit.getUnit( "kilowatt" ), 2 ), null );
    public              BFacets getRateFacets() { return (BFacets)get( rateFacets ); }
    public              void    setRateFacets( BFacets v ) {        set( rateFacets, v, null ); }

    public static final Property meterName = newProperty( Flags.READONLY, "", null );
    public              String  getMeterName()       { return getString( meterName ); }
    public              void    setMeterName( String v ) {        setString( meterName, v, null ); }

    /**
     * Filled from the nodetype element; parseMeter compares it with an existing meter's node type
     * to tell apart meters that report the same node number.
     */
    public static final Property nodeType = newProperty( Flags.READONLY, 0, null );
    public              int           getNodeType()        { return getInt( nodeType ); }
    public              void          setNodeType( int v )        {        setInt( nodeType, v, null ); }


    /**
     * Filled from the node element and used as the base of the child key meter_<node>; a meter
     * with no readable node element keeps 0.
     */
    public static final Property node = newProperty( Flags.READONLY, 0, null );
    public              int           getNode()        { return getInt( node ); }
    public              void          setNode( int v )        {        setInt( node, v, null ); }


    /**
     * Filled from the kwh element through ParseUtil.parseNumeric, which yields the whole
     * BStatusNumeric that is stored here.
     */
    public static final Property consumption = newProperty( Flags.READONLY, new BStatusNumeric(), null );
    public              BStatusNumeric  getConsumption() { return (BStatusNumeric) get( consumption  ); }
    public              void            setConsumption( BStatusNumeric v ) {        set( consumption, v, null  ); }

    public static final Property currentRate = newProperty( Flags.READONLY, new BStatusNumeric(), null );
    public              BStatusNumeric  getCurrentRate() { return (BStatusNumeric) get( currentRate ); }
    public              void            setCurrentRate( BStatusNumeric v ) {        set( currentRate, v, null ); }


    public static final Property hourlyAccumulation = newProperty( Flags.READONLY, new BStatusNumeric(), null );
    public              BStatusNumeric  getHourlyAccumulation() { return (BStatusNumeric) get( hourlyAccumulation ); }
    public              void            setHourlyAccumulation( BStatusNumeric v ) {        set( hourlyAccumulation, v, null ); }


    public static final Property dailyAccumulation = newProperty( Flags.READONLY, new BStatusNumeric(), null );
    public              BStatusNumeric  getDailyAccumulation() { return (BStatusNumeric) get( dailyAccumulation ); }
    public              void            setDailyAccumulation( BStatusNumeric v ) {        set( dailyAccumulation, v, null ); }


    public static final Property peak = newProperty( Flags.READONLY, new BStatusNumeric(), null );
    public              BStatusNumeric  getPeak() { return (BStatusNumeric) get( peak ); }
    public              void            setPeak( BStatusNumeric v ) {        set( peak, v, null ); }


    /**
     * Set from pk_epoch through ParseUtil.parseEpochSeconds; the default is BAbsTime.NULL, as it
     * is for the two reset times below.
     */
    public static final Property peakTime = newProperty( Flags.READONLY, BAbsTime.NULL, null );
    public              BAbsTime  getPeakTime() { return (BAbsTime) get( peakTime ); }
    public              void      setPeakTime( BAbsTime v ) {        set( peakTime, v, null ); }


    public static final Property lastPeakReset = newProperty( Flags.READONLY, BAbsTime.NULL, null );
    public              BAbsTime  getLastPeakReset() { return (BAbsTime) get( lastPeakReset ); }
    public              void      setLastPeakReset( BAbsTime v ) {        set( lastPeakReset, v, null ); }


    public static final Property lastConsumptionReset = newProperty( Flags.READONLY, BAbsTime.NULL, null );
    public              BAbsTime  getLastConsumptionReset() { return (BAbsTime) get( lastConsumptionReset ); }
    public              void      setLastConsumptionReset( BAbsTime v ) {        set( lastConsumptionReset, v, null ); }

    public static final Type TYPE = Sys.loadType( BAk255Meter.class );
    @Override
    public Type getType() { return TYPE; }

    /**
     * Casts the grandparent, so a meter is expected to sit in a container, such as BAk255Meters,
     * that is itself a direct child of a BAk255Device.
     */
    public BAk255Device getDevice() {
        return (BAk255Device) getParent().getParent();
    }

    @Override
    public BFacets getSlotFacets( Slot slot ) {
        // Facets are chosen per slot here rather than fixed on the properties, so editing
        // consumptionFacets or rateFacets at run time changes the display of the matching values;
        // every other slot falls through to the superclass.
        if( slot.equals( consumption ) || slot.equals( hourlyAccumulation ) || slot.equals( dailyAccumulation ) ) {
            return getConsumptionFacets();
        }
        else if( slot.equals( currentRate ) || slot.equals( peak ) ) {
            return getRateFacets();
        }

        return super.getSlotFacets( slot );
    }

    /**************************************************
     <meter>
     <name>Amp 1</name>
     <nodetype>2</nodetype>
     <acc_kwh_hourly>0</acc_kwh_hourly>
     <acc_kwh_daily>0</acc_kwh_daily>
     <node>0</node>
     <kwh>4094</kwh>
     <kw>0.2</kw>
     <pk>2.3</pk>
     <pk_epoch>1318411940</pk_epoch>
     <pk_reset_epoch>1318075353</pk_reset_epoch>
     <kwh_reset_epoch>1318075353</kwh_reset_epoch>
     </meter>

     <meter>
     <name>(P612) Group 2</name>
     <nodetype>3</nodetype>
     <acc_kwh_hourly>149.44</acc_kwh_hourly>
     <acc_kwh_daily>2770.16</acc_kwh_daily>
     <node>2</node>
     <kwh>425072</kwh>
     <kw>4.61</kw>
     <pk>21.26</pk>
     <pk_epoch>1307435040</pk_epoch>
     <pk_reset_epoch>1252506331</pk_reset_epoch>
     <kwh_reset_epoch>1252506331</kwh_reset_epoch>
     </meter>

     <meter>
     <name>Amp 6</name>
     <nodetype>1</nodetype>
     <acc_kwh_hourly>0</acc_kwh_hourly>
     <acc_kwh_daily>0</acc_kwh_daily>
     <node>0</node>
     <kwh>8</kwh>
     <kw>0</kw>
     <pk>0</pk>
     <pk_epoch>1252321608</pk_epoch>
     <pk_reset_epoch>1252388820</pk_reset_epoch>
     <kwh_reset_epoch>1252388820</kwh_reset_epoch>
     </meter>

     */
    static public void parseMeter( BAk255Meters meters, XElem xelem ) {
        XElem[] xelems = xelem.elems();
        // A fresh meter is built even when one already exists, so the loop never writes into the
        // live component; merging happens only after the loop.
        BAk255Meter newMeter = new BAk255Meter();

        for( int i = 0; i < xelems.length; i++ ) {
            String value = "";
            // An element whose first content can't be read, such as an empty element, is skipped,
            // and the new meter keeps that property's default.
            try { value = xelems[ i ].content( 0 ).toString();
            }
            catch( Exception oops ) {
                continue;
            }

            // Element names are matched exactly; unknown names are ignored, and when a name
            // repeats, the later element's value wins.
            if( xelems[ i ].name().equals( "name" ) ) {
                newMeter.setMeterName( value );
            }
            else if( xelems[ i ].name().equals( "nodetype" ) ) {
                // nodetype and node are parsed as integers; the kwh, kw, pk and accumulation
                // values go through parseNumeric, and the three epoch elements go through
                // parseEpochSeconds.
                int ntype = ParseUtil.parseInteger( value );
                newMeter.setNodeType( ntype );
            }
            else if( xelems[ i ].name().equals( "node" ) ) {
                int node = ParseUtil.parseInteger( value );
                newMeter.setNode( node );
            }
            else if( xelems[ i ].name().equals( "kwh" ) ) {
                BStatusNumeric num = ParseUtil.parseNumeric( value );
                newMeter.setConsumption( num );
            }
            else if( xelems[ i ].name().equals( "kw" ) ) {
                BStatusNumeric num = ParseUtil.parseNumeric( value );
                newMeter.setCurrentRate( num );
            }
            else if( xelems[ i ].name().equals( "pk" ) ) {
                BStatusNumeric num = ParseUtil.parseNumeric( value );
                newMeter.setPeak( num );
            }
            else if( xelems[ i ].name().equals( "acc_kwh_hourly" ) ) {
                BStatusNumeric num = ParseUtil.parseNumeric( value );
                newMeter.setHourlyAccumulation( num );
            }
            else if( xelems[ i ].name().equals( "acc_kwh_daily" ) ) {
                BStatusNumeric num = ParseUtil.parseNumeric( value );
                newMeter.setDailyAccumulation( num );
            }
            else if( xelems[ i ].name().equals( "pk_epoch" ) ) {
                BAbsTime pk = ParseUtil.parseEpochSeconds( value );
                newMeter.setPeakTime( pk );
            }
            else if( xelems[ i ].name().equals( "pk_reset_epoch" ) ) {
                BAbsTime lpr = ParseUtil.parseEpochSeconds( value );
                newMeter.setLastPeakReset( lpr );
            }
            else if( xelems[ i ].name().equals( "kwh_reset_epoch" ) ) {
                BAbsTime lpr = ParseUtil.parseEpochSeconds( value );
                newMeter.setLastConsumptionReset( lpr );
            }
        }

        // The key starts from the node number; in the sample reply "Amp 1" and "Amp 6" both have
        // node 0, so a meter whose node type differs from the one at meter_0 gets its own key.
        String key = "meter_" + newMeter.getNode();
        // Example from the sample reply: Amp 1 (node 0, type 2) arrives first and is stored as
        // meter_0. Amp 6 (node 0, type 1) then finds meter_0 holding type 2, so it is looked up
        // and stored as meter_0_1. On later polls the same meters land on the same keys.
        BAk255Meter tmp = (BAk255Meter)meters.get( key );
        // Only the first lookup is checked by type; the suffixed key is used whatever it holds. So
        // two meters that share both node and type always end up in the same child, and the later
        // one's values win.
        if( tmp != null && tmp.getNodeType() != newMeter.getNodeType() ) {
            key = key + "_" + newMeter.getNodeType();
            tmp = (BAk255Meter)meters.get( key );
        }
        if( tmp == null ) {
            // The parsed meter itself becomes the child, so a new key keeps every value read in
            // this pass; for an existing key, copyFrom overwrites the stored child's values
            // instead of replacing the child.
            meters.add( key, newMeter );
        }
        else {
            // A meter with no node element gets node 0 and therefore also a meter_0 key.
            tmp.copyFrom( newMeter );
        }
    }
}

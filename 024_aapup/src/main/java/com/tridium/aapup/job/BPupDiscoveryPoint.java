/*
 * Describes one discovered point, pairing a channel and an attribute with the value read for it,
 * as a Niagara component with property slots. Typed getters and setters read and write each slot
 * with a null context. The six-argument constructor sets all six slots in declaration order. With
 * the no-argument constructor the defaults stay: channel -1, description "generic channel",
 * attribute type 0xfe, and empty strings for attribute, value and prefix.
 */
package com.tridium.aapup.job;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPupDiscoveryPoint conveys information about a discovered attribute and its value.
 */
public class BPupDiscoveryPoint
        extends BComponent
{
    /**
     * The default of -1 lies outside the 0 to 0xffff range passed to the slot's facets, so it
     * differs from every value in that range.
     */
    public int getChannel() { return getInt(channel); }
    public void setChannel(int v) { setInt(channel, v, null); }

    /*
     Represent the channel number (address) of the point
     */
    public static final Property channel = newProperty(0, -1, BFacets.makeInt(null, 0, (char)0xffff, 16));

    public String getChannelDescription() { return getString(channelDescription); }
    public void setChannelDescription(String v) { setString(channelDescription, v, null); }

    /*
     Represents the channel description
     */
    public static final Property channelDescription = newProperty(0, "generic channel", null);

    public String getAttribute() { return getString(attribute); }
    public void setAttribute(String v) { setString(attribute, v, null); }

    /*
     Represents the attribute
     */
    public static final Property attribute = newProperty(0, "", null);

    /**
     * The default 0xfe (254) falls inside the 0 to 0xff range given to this slot's facets.
     */
    public int getAttributeType() { return getInt(attributeType); }
    public void setAttributeType(int v) { setInt(attributeType, v, null); }

    /*
     Describes the type of attribute
     */
    public static final Property attributeType = newProperty(0, 0xfe, BFacets.makeInt(null, 0, 0xff, 16));

    /**
     * The value is held as a String, so callers must format any numeric reading as text before
     * storing it.
     */
    public String getAttributeValue() { return getString(attributeValue); }
    public void setAttributeValue(String v) { setString(attributeValue, v, null); }

    /*
     Represents the attribute value
     */
    public static final Property attributeValue = newProperty(0, "", null);

    public String getPrefix() { return getString(prefix); }
    public void setPrefix(String v) { setString(prefix, v, null); }

    /*
     Represents the point prefix
     */
    public static final Property prefix = newProperty(0, "", null);

    //region Type
    public Type getType() { return TYPE; }
    /**
     * Loaded once when the class initializes, and getType returns it for every instance.
     */
    public static final Type TYPE = Sys.loadType(BPupDiscoveryPoint.class);
    //endregion Type

    public BPupDiscoveryPoint()
    {
    }

    /**
     * The setters run in parameter order, but no slot depends on another, so the order does not
     * change the result.
     */
    public BPupDiscoveryPoint(int channel, String channelDescription, String attribute, int attributeType, String attributeValue, String prefix)
    {
        this.setChannel( channel );
        this.setChannelDescription( channelDescription );
        this.setAttribute( attribute );
        this.setAttributeType( attributeType );
        this.setAttributeValue( attributeValue );
        this.setPrefix( prefix );
    }

}

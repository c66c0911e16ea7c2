/*
 * Wraps a Slot together with a declaring Type. getDeclaringType answers from that type, and most
 * other queries are forwarded to the inner slot. Equality and hashing combine both parts, so the
 * same inner slot wrapped for two different types gives two unequal wrappers.
 */
package com.tridium.history;

import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public class HistorySlot
    implements Slot
{

////////////////////////////////////////////////////////////////
// Public methods
////////////////////////////////////////////////////////////////


    public Type getDeclaringType()
    {
        return declaringType;
    }

    public String getName()
    {
        return slot.getName();
    }

    public String getDefaultDisplayName(Context cx)
    {
        return slot.getDefaultDisplayName(cx);
    }

    public boolean isFrozen()
    {
        return slot.isFrozen();
    }

    public boolean isDynamic()
    {
        return slot.isDynamic();
    }

    public boolean isProperty()
    {
        return slot.isProperty();
    }

    public boolean isAction()
    {
        return slot.isAction();
    }

    public boolean isTopic()
    {
        return slot.isTopic();
    }

    public Property asProperty()
    {
        // Returns this wrapper instead of the inner slot's property, so the history declaring type
        // is kept. The cast holds for HistoryProperty instances, which makeSlot creates for every
        // property.
        return (Property)(this);
    }

    public Action asAction()
    {
        return slot.asAction();
    }

    public Topic asTopic()
    {
        return slot.asTopic();
    }

    public BFacets getFacets()
    {
        return slot.getFacets();
    }

    public boolean equals(Object other)
    {
        // Only another HistorySlot can be equal, so a wrapper never equals the bare inner slot,
        // even though it forwards that slot's name and flags.
        if (other instanceof HistorySlot)
        {
            HistorySlot hs = (HistorySlot)other;
            return (this.slot.equals(hs.slot) &&
                    this.declaringType.equals(hs.declaringType) );
        }
        else
            return false;
    }

    public int hashCode()
    {
        // The hash is computed once and cached, with -1 marking "not yet computed". If the
        // combination itself comes out as -1, it is recomputed on each call and gives the same
        // result.
        if( hashCode == -1 )
        {
            hashCode = 11 ^ slot.hashCode() ^ declaringType.hashCode();
        }
        return hashCode;
    }

    public int getDefaultFlags()
    {
        return slot.getDefaultFlags();
    }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    HistorySlot(Type t, Slot inner)
    {
        declaringType = t;
        slot = inner;
    }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

    Slot slot; // the original slot / property
    Type declaringType;
    int hashCode = -1; // -1 until computed
}

/*
 * Property wrapper that reports a history Type as its declaring type and forwards every Property
 * query to the wrapped property. makeSlot picks this class for properties and a plain HistorySlot
 * for all other slots. HistorySlotCursor calls these factories to wrap the slots it returns.
 */
package com.tridium.history;

import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;

public class HistoryProperty
    extends HistorySlot
    implements Property
{

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

    static Property makeProperty(Type t, Property inner)
    {
        return new HistoryProperty(t, inner);
    }

    /**
     * Wrap a slot declared on the given history type, as a
     * HistoryProperty if it is a property.
     */
    static Slot makeSlot(Type t, Slot inner)
    {
        // The inner slot is converted with asProperty before wrapping, so the getters below can
        // cast slot back to Property.
        if (inner.isProperty())
            return new HistoryProperty(t, inner.asProperty() );
        else
            return new HistorySlot(t, inner);
    }

////////////////////////////////////////////////////////////////
// Public methods
////////////////////////////////////////////////////////////////

    public Type getType()
    {
        // The cast always holds because the constructor accepts only a Property and passes it up
        // as the inner slot.
        return ( (Property)slot ).getType();
    }

    public int getTypeAccess()
    {
        return ( (Property)slot ).getTypeAccess();
    }

    public boolean isTypeFinal()
    {
        return ( (Property)slot ).isTypeFinal();
    }

    public BValue getDefaultValue()
    {
        return ( (Property)slot ).getDefaultValue();
    }

    public boolean isEquivalentToDefaultValue(BValue value)
    {
        return ( (Property)slot ).isEquivalentToDefaultValue(value);
    }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    HistoryProperty(Type t, Property inner)
    {
        super(t, inner);
    }
}

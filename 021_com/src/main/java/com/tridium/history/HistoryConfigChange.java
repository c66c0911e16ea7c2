/*
 * Records one difference between two history configs: the old and new property with their values,
 * plus a change type taken from the three constants. The private constructor is reached only
 * through makeAdded, makeRemoved and makeChanged. These leave the missing side null, so an added
 * change has only the new fields set, a removed change only the old fields, and a changed one
 * both. Nothing reassigns the fields after construction.
 */
package com.tridium.history;

import javax.baja.sys.BValue;
import javax.baja.sys.Property;

public class HistoryConfigChange
{

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

    public static final int PROPERTY_ADDED = 0;
    public static final int PROPERTY_REMOVED = 1;
    public static final int PROPERTY_CHANGED = 2;

    /**
     * Make a change representing the property added.
     */
    public static HistoryConfigChange makeAdded(Property newProp, BValue newValue)
    {
        // The old side stays null, so readers must check getOldProperty for null before using it.
        return new HistoryConfigChange(null, null, newProp, newValue, PROPERTY_ADDED);
    }

    /**
     * Make a change representing the property removed.
     */
    public static HistoryConfigChange makeRemoved(Property oldProp, BValue oldValue)
    {
        // The new side stays null; addMissingMetadata reads only the old property and value from
        // entries of this type.
        return new HistoryConfigChange(oldProp, oldValue, null, null, PROPERTY_REMOVED);
    }

    /**
     * Make a change representing the property or value changed.
     */
    public static HistoryConfigChange makeChanged(Property oldProp, BValue oldValue,
                                                  Property newProp, BValue newValue)
    {
        // Used both when the value differs and when only the declaration differs, so the old and
        // new values may be equivalent.
        return new HistoryConfigChange(oldProp, oldValue, newProp, newValue, PROPERTY_CHANGED);
    }

////////////////////////////////////////////////////////////////
// Public methods
////////////////////////////////////////////////////////////////

    public int getChangeType()
    {
        return changeType;
    }

    public Property getOldProperty()
    {
        return oldProp;
    }

    public BValue getOldValue()
    {
        return oldValue;
    }

    public Property getNewProperty()
    {
        return newProp;
    }

    public BValue getNewValue()
    {
        return newValue;
    }

    public String toString()
    {
        StringBuffer s = new StringBuffer(32);
        // Only the factories construct instances, so the change type is always one of the three
        // constants and exactly one case matches. For example, a removed property prints as
        // "removed " followed by the old property's toString.
        switch(changeType)
        {
            case PROPERTY_ADDED:
                s.append("added ").append(newProp);
                break;

            case PROPERTY_REMOVED:
                s.append("removed ").append(oldProp);
                break;

            case PROPERTY_CHANGED:
                s.append("changed ");
                // Printed as old=value -> new=value, using each object's toString.
                s.append(oldProp).append('=').append(oldValue);
                s.append(" -> ");
                s.append(newProp).append('=').append(newValue);
                break;
        }
        return s.toString();
    }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    /**
     * This is used by makeAdded(...), makeChanged(...) and
     * makeRemoved(...) to instantiate.
     */
    private HistoryConfigChange(Property oldProp, BValue oldValue,
                                Property newProp, BValue newValue,
                                int changeType)
    {
        this.oldProp = oldProp;
        this.oldValue = oldValue;

        this.newProp = newProp;
        this.newValue = newValue;

        this.changeType = changeType;
    }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

    private Property oldProp;
    private BValue oldValue;

    private Property newProp;
    private BValue newValue;

    private int changeType;
}

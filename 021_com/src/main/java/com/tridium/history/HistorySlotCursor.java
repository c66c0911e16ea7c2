package com.tridium.history;

import javax.baja.history.BIHistory;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

/**
 * SlotCursor that presents the history as the target and wraps slots and properties so they report
 * the history's type.
 */
public class HistorySlotCursor
    implements SlotCursor
{

////////////////////////////////////////////////////////////////
// Public methods
////////////////////////////////////////////////////////////////

    /**
     * Return this cursor's context.
     */
    public Context getContext()
    {
        return cursor.getContext();
    }

    /**
     * Advance to the next property/action.
     */
    public boolean next()
    {
        return cursor.next();
    }

    /**
     * Go to the first property of the next complex value,
     * which is a value of this Object's property.
     */
    public boolean nextComponent()
    {
        return cursor.nextComponent();
    }

    /**
     * With respect to the current cursor, advance to the next
     * value of the specified type.
     * Return if it is found.
     */
    public boolean next(Class type)
    {
        return cursor.next(type);
    }

    /**
     * Get the current property/action.
     */
    public BObject get()
    {
        return cursor.get();
    }

    /**
     * Get the current BObject target.
     */
    public BObject target()
    {
        // The target is the history, not whatever object the inner cursor walks.
        return (BObject)history;
    }

    /**
     * Like next() but skip properties and actions,
     * returning only BObject slots.
     */
    public boolean nextObject()
    {
        return cursor.nextObject();
    }

    /**
     * Get the current slot.
     */
    public Slot slot()
    {
        // A null slot passes through as null rather than being wrapped.
        Slot slot = cursor.slot();
        if (slot == null) return null;
        else return HistoryProperty.makeSlot(history.getType(), slot);
    }

    /**
     * Get the current property.
     */
    public Property property()
    {
        Property prop = cursor.property();
        if (prop == null) return null;
        else return HistoryProperty.makeProperty(history.getType(), prop);
    }

    /**
     * Get the current action.
     */
    public Action action()
    {
        // Actions and topics are returned unwrapped, so their declaring type is the inner one.
        return cursor.action();
    }

    /**
     * Get the current topic.
     */
    public Topic topic()
    {
        return cursor.topic();
    }

    /**
     * Get the type access of the current property/action argument type.
     */
    public int getTypeAccess()
    {
        return cursor.getTypeAccess();
    }

    /**
     * Get a boolean value for the current slot of a Boolean property.
     */
    public boolean getBoolean()
    {
        return cursor.getBoolean();
    }

    /**
     * Get a int value for the current slot of a Int property.
     */
    public int getInt()
    {
        return cursor.getInt();
    }

    /**
     * Get a long value for the current slot of a Long property.
     */
    public long getLong()
    {
        return cursor.getLong();
    }

    /**
     * Get a float value for the current slot of a Float property.
     */
    public float getFloat()
    {
        return cursor.getFloat();
    }

    /**
     * Get a double value for the current slot of a Double property.
     */
    public double getDouble()
    {
        return cursor.getDouble();
    }

    /**
     * Get a String value for the current slot of a String property.
     */
    public String getString()
    {
        return cursor.getString();
    }



////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    HistorySlotCursor(BIHistory history, SlotCursor cursor)
    {
        this.history = history;
        this.cursor = cursor;
    }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

    BIHistory history;
    SlotCursor cursor;
}

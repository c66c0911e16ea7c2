package com.tridium.history;

import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * Cursor over history ids, taken either from ids directly or from histories' getId().
 */
public class IdCursor implements Cursor
{

////////////////////////////////////////////////////////////////
// Public methods
////////////////////////////////////////////////////////////////
    /**
     * Return this cursor's context.
     */
    public Context getContext()
    {
        return context;
    }

    /**
     * Advance to next value.
     *      Return if get() will succeed.
     */
    public boolean next()
    {
        // index starts at -1 and stops at elements.length, so repeated calls past the end stay
        // false.
        if(index < elements.length)
            index++;
        if(index < elements.length)
            return true;
        else
            return false;
    }

    /**
     * Go to the first component of the next complex value.
     */
    public boolean nextComponent()
    {
        // No element is complex, so this just moves the cursor to the end.
        index = elements.length;
        return false;
    }

    /**
     * Advance to the next component which implements the given type.
     */
    public boolean next(Class type)
    {
        if (historyIdClass == null)
            historyIdClass = loadClass("[Ljavax.baja.history.BHistoryId;", false);
        // A type that does not accept BHistoryId ends the cursor instead of skipping elements.
        if(type.isAssignableFrom(historyIdClass))
            return next();
        else
        {
            index = elements.length;
            return false;
        }
    }

    /**
     * Get the current BObject component.
     */
    public BObject get()
    {
        if (index < 0 || index >= elements.length)
            throw new IllegalStateException("Invalid cursor position.");

        // Elements are either ids or histories depending on which constructor was used.
        if (elements[index] instanceof BHistoryId)
            return (BHistoryId)elements[index];
        else
            return ((BIHistory)elements[index]).getId();
    }

    /**
     * Load a class by name; if asArray is false, the name is an array
     * descriptor and its component type is returned.
     */
    static Class loadClass(String name, boolean asArray)
    {
        try
        {
            Class cls = Class.forName(name);
            if(!asArray)
                cls = cls.getComponentType();
            return cls;
        }
        catch(ClassNotFoundException e)
        {
            String message = e.getMessage();
            throw new NoClassDefFoundError(message);
        }
    }


////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    /**
     * Construct a IdCursor with a single BHistoryId as the iterated member.
     */
    public IdCursor(BHistoryId id, Context context)
    {
        elements = new BHistoryId[] { id };
        this.context = context;
        index = -1;
    }

    /**
     * Construct a IdCursor with an array of Ids as the
     * sequence to be iterated over.
     */
    public IdCursor(BHistoryId[] ids, Context context)
    {
        this.elements = ids;
        this.context = context;
        index = -1;
    }

    /**
     * Construct a IdCursor with an array of BIHistory instances'
     * ids.
     */
    public IdCursor(BIHistory[] histories, Context context)
    {
        // The array is kept as given, so later changes to it show through the cursor.
        elements = histories;
        this.context = context;
        index = -1;
    }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

    /**
     * Private array of BHistoryId or BIHistory objects that we're
     * going to step through.
     */
    private Object[] elements;

    /**
     * Private Context that is returned in getContext().
     */
    private Context context;

    /**
     * Current iterator index into the elements
     */
    private int index = -1;
    static Class historyIdClass;
}

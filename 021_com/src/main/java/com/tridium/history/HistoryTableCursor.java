package com.tridium.history;

import com.tridium.history.collection.PropertyColumn;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * A TableCursor over an inner cursor, optionally filtered.
 */
public class HistoryTableCursor
    implements TableCursor
{
////////////////////////////////////////////////////////////////
// Public methods
////////////////////////////////////////////////////////////////

    /**
     * Get the context.
     */
    public Context getContext()
    {
        return inner.getContext();
    }

    /**
     * Advance to next component.  Return true if the next 
     * component exists.
     */
    public boolean next()
    {
        // With a filter, rows are skipped until one is accepted; the inner cursor ends up past
        // every rejected row.
        if(filter == null)
            return inner.next();
        else
        {
            while(inner.next())
                if (filter.accept(inner.get()))
                    return true;
            return false;
        }
    }
    
    /**
     * Go to the first component of the next complex property.
     * Return true if it exists.
     */
    public boolean nextComponent()
    {
        if(filter == null)
            return inner.nextComponent();
        else
        {
            while(inner.nextComponent())
                if (filter.accept(inner.get()))
                    return true;
            return false;
        }
    }
    
    /**
     * Advance to the next component which implements the given type.  
     * Return true if it exists.
     */
    public boolean next(Class type)
    {
        if(filter == null)
            return inner.next(type);
        else
        {
            while(inner.next(type))
                if (filter.accept(inner.get()))
                    return true;
            return false;
        }
    }

    /**
     * Get the current component.
     */
    public BObject get()
    {
        return inner.get();
    }

    
    /**
     * Get the table being cursored on.
     */
    public BITable getTable() { return table; }
    
    /**
     * Get the value in the current row in the specified column.
     */
    public BObject get(Column col)
    {
        try
        {
            // Every column passed in must be a PropertyColumn; any other column class fails the
            // cast.
            return ((PropertyColumn)col).get(inner.get());
        }
        catch(ClassCastException e)
        {
            // The class is loaded from its array descriptor only to print its name next to the
            // failing column's class before rethrowing.
            if (propertyColumnClass == null)
                propertyColumnClass = loadClass("[Lcom.tridium.history.collection.PropertyColumn;", false);
            System.out.println(propertyColumnClass.getName());
            System.out.println(col.getClass().getName());
            throw e;
        }
    }
    
    /**
     * Get the specified cell as a String.
     */
    public  String getString(Column col)
    {
        return ((PropertyColumn)col).getString(inner.get());
    }
    
    /**
     * Get the specified cell as a double.
     */
    public  double getDouble(Column col)
    {
        return ((PropertyColumn)col).getDouble(inner.get());
    }
    
    /**
     * Get the specified cell as a float.
     */
    public  float getFloat(Column col)
    {
        return ((PropertyColumn)col).getFloat(inner.get());
    }
    
    /**
     * Get the specified cell as an int.
     */
    public int getInt(Column col)
    {
        return ((PropertyColumn)col).getInt(inner.get());
    }
    
    /**
     * Get the specified cell as a long.
     */
    public long getLong(Column col)
    {
        return ((PropertyColumn)col).getLong(inner.get());
    }

    /**
     * Get the specified cell as a boolean.
     */
    public boolean  getBoolean(Column col)
    {
        return ((PropertyColumn)col).getBoolean(inner.get());
    }

    
    /**
     * Get the flags for the specified cell.
     */
    public int      getFlags(Column col)
    {
        return ((PropertyColumn)col).getFlags(inner.get());
    }

    /**
     * Get the facets for the specified cell.
     */
    public BFacets  getFacets(Column col)
    {
        return ((PropertyColumn)col).getFacets(inner.get());
    }
    
    /**
     * Load a class by name; if asArray is false, the name is an array
     * descriptor and its component type is returned.
     */
    static Class loadClass(String name, boolean asArray)
    {
        try
        {
            // Loading the array form and taking its component type yields the element class.
            Class cls = Class.forName(name);
            if(!asArray)
                cls = cls.getComponentType();
            return cls;
        }
        catch(ClassNotFoundException e)
        {
            String message = e.getMessage();
            // A missing class is turned into an Error so callers need not handle a checked
            // exception.
            throw new NoClassDefFoundError(message);
        }
    }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    /**
     * Construct a HistoryTableCursor.
     */
    public HistoryTableCursor(BITable table, Cursor inner)
    {
        this(table, inner, null);
    }
    /**
     * Construct a HistoryTableCursor.
     */
    public HistoryTableCursor(BITable table, Cursor inner, IFilter filter)
    {
        this.table = table;
        this.inner = inner;
        this.filter = filter;
    }


////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
    
    private BITable table;
    private Cursor inner;
    private IFilter filter;
    static Class propertyColumnClass;
}

package com.tridium.install.installable;

import java.util.Collection;
import java.util.Iterator;

import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * CursorUtil implements utilities for working with Cursor.
 *
 */
public class CursorUtil
{
    /**
     * Factory method to create a ClosableCursor.  If the cursor parameter
     * already represents a ClosableCursor, it is returned unmodified.
     */
    public static ClosableCursor closable(Cursor cursor)
    {
        // An existing ClosableCursor is returned unwrapped, so calling this twice does not nest
        // wrappers.
        return (cursor instanceof ClosableCursor) ? (ClosableCursor)cursor : new Closable(cursor);
    }

    /**
     * Factory method to create a new cursor over the elements of
     * the specified Collection using null Context.
     */
    public static Cursor cursor(Collection c)
    {
        return cursor(c, null);
    }

    /**
     * Factory method to create a new cursor over the elements of
     * the specified Collection using specified Context.
     */
    public static Cursor cursor(Collection c, Context cx)
    {
        return cursor(c.iterator(), cx);
    }

    /**
     * Factory method to create a new cursor over the elements of
     * the specified Iterator using null Context.
     */
    public static Cursor cursor(Iterator i)
    {
        return cursor(i, null);
    }

    /**
     * Factory method to create a new cursor over the elements of
     * the specified Iterator using the specified Context.
     */
    public static Cursor cursor(Iterator i, Context cx)
    {
        return new IteratorCursor(i, cx);
    }
    
    /**
     * Factory method to create a new cursor over the elements of
     * the specified array using null Context.
     */
    public static Cursor cursor(Object[] a)
    {
        return cursor(a, null);
    }
    
    /**
     * Factory method to create a new cursor over the elements of
     * the specified array using the specified Context.
     */
    public static Cursor cursor(Object[] a, Context cx)
    {
        return cursor(new Array(a), cx);
    }
    
    /**
     * Factory method to create a new cursor over the elements of
     * the specified Array using null Context.
     */
    public static Cursor cursor(Array a)
    {
        return cursor(a, null);
    }
    
    /**
     * Factory method to create a new cursor over the elements of
     * the specified Array using specified Context.
     */
    public static Cursor cursor(Array a, Context cx)
    {
        return new ArrayCursor(a, cx);
    }

    public static class ArrayCursor implements Cursor
    {
        public Context getContext()
        {
            return context;
        }

        public boolean next()
        {
            // The index starts at -1 and advances only while another element remains. After next()
            // returns false, get() still returns the last element, or null for an empty array.
            if (index < (array.size() - 1))
            {
                index++;
                
                return true;
            }
            
            return false;
        }

        public boolean nextComponent()
        {
            return next(BComponent.class);
        }

        /**
         * Skips elements that are not instances of c. It returns false once the array is
         * exhausted, leaving the cursor on the last element.
         */
        public boolean next(Class c)
        {
            while (true)
            {
                if (!next())
                {
                    return false;
                }
                
                // Elements must be BObject, because get() casts them. A null element throws
                // NullPointerException here.
                if (c.isAssignableFrom(get().getClass()))
                {
                    return true;
                }
            }
        }

        public BObject get()
        {
            return (index < 0 || index >= array.size()) ? null : (BObject)array.get(index);
        }

        public ArrayCursor(Array array, Context context)
        {
            // The cursor starts before the first element, so the first next() moves to index 0.
            initialize();
            
            this.array   = array;
            this.context = context;
        }

        private final void initialize()    
        {
            this.index = -1;
        }
        
        private int index;
        private Array array;
        private Context context;
    }

    public static class IteratorCursor implements Cursor
    {
        public Context getContext()
        {
            return context;
        }

        public boolean next()
        {
            if (!iterator.hasNext())
            {
                return false;
            }
            else
            {
                // Elements must be BObject or the cast throws. When the iterator is exhausted,
                // current keeps the last element returned.
                current = (BObject)iterator.next();

                return true;
            }
        }

        public boolean nextComponent()
        {
            return next(BComponent.class);
        }

        public boolean next(Class c)
        {
            while (true)
            {
                if (!next())
                {
                    return false;
                }
                
                // A null element from the iterator throws NullPointerException here.
                if (c.isAssignableFrom(current.getClass()))
                {
                    return true;
                }
            }
        }

        public BObject get()
        {
            return current;
        }

        public IteratorCursor(Iterator iterator, Context context)
        {
            initialize();
            
            this.iterator = iterator;
            this.context  = context;
        }

        private final void initialize()    
        {
            this.current = null;
        }
        
        private Iterator iterator;
        private BObject current;
        private Context context;
    }

    public static class Closable implements ClosableCursor
    {
        public Context getContext()
        {
            return innerCursor.getContext();
        }

        public boolean next()
        {
            return innerCursor.next();
        }

        public boolean nextComponent()
        {
            return innerCursor.nextComponent();
        }

        public boolean next(Class c)
        {
            return innerCursor.next(c);
        }

        public BObject get()
        {
            return innerCursor.get();
        }

        /**
         * Closing releases nothing and leaves the inner cursor usable.
         */
        public void close() {}

        public Closable(Cursor innerCursor)
        {
            this.innerCursor = innerCursor;
        }

        private Cursor innerCursor;
    }
}

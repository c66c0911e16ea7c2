package com.tridium.history;

import com.tridium.history.io.RecordInput;

import java.io.IOException;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * A Cursor over the records read from a RecordInput.
 */
public class RecordInputCursor
    implements Cursor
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
     * @return if get() will succeed.
     */
    public boolean next()
    {
        // short-circuit if we're done
        if (done) return false;

        try
        {
            // A null read means end of input; an IOException also ends the cursor silently.
            rec = (BHistoryRecord)in.read();
            done = (rec == null);
            return (rec != null);
        }
        catch (IOException e)
        {
            done = true;
            return false;
        }
    }

    /**
     * Go to the first component of the next complex value.
     */
    public boolean nextComponent()
    {
        // Records are not complex, so this ends the cursor.
        done = true;
        return false;
    }

    /**
     * With respect to the current cursor, advance
     * to the next component of the specified type.
     * @return if get() will succeed.
     */
    public boolean next(Class type)
    {
        if (!next())
            return false;
        // Scans forward and stops at the first record of the requested type; on failure the cursor
        // is left at the end.
        do
        {
            if (type.isInstance(get()))
                return true;
        }
        while(next());
        return false;
    }

    /**
     * Get the current BObject component.
     */
    public BObject get()
    {
        // get() fails both after the end and before the first next().
        if( done )
            throw new IllegalStateException( "end of input" );
        if( rec == null )
            throw new IllegalStateException( "get() before first next()" );
        return rec;
    }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    public RecordInputCursor(RecordInput in, Context context)
    {
        this.in = in;
        this.context = context;
    }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

    private boolean done;
    private BHistoryRecord rec;
    private RecordInput in;
    private Context context;
}

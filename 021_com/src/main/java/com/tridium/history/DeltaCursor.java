package com.tridium.history;

import javax.baja.history.BHistoryRecord;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BRolloverValue;
import javax.baja.status.BStatus;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 *  A Cursor implementation that convert absolute records into delta records.
 *
 *  A delta record is one where the value represents the difference between
 *  the current value and the previous value.
 *
 *  If the reference BNumericTrendRecord is non-null, then use it as the first
 *  record.
 */
public class DeltaCursor
    implements Cursor
{
    private Cursor cursor;
    private BRolloverValue minValue;
    private BRolloverValue maxValue;

    /**
     * When non-null, this record seeds the first delta instead of the first record being swallowed
     * as the seed.
     */
    private BNumericTrendRecord referenceRecord;

    private BHistoryRecord iteratorRec;

    private boolean firstRecord = true;
    /**
     * NaN until a seed is set; a NaN input value never replaces it.
     */
    private double lastValue = Double.NaN;
    private BStatus lastStatus = BStatus.DEFAULT;

////////////////////////////////////////////////////////////////
// Cursor
////////////////////////////////////////////////////////////////

    public Context getContext()
    {
        return cursor.getContext();
    }

    /**
     * Returns false when the underlying cursor ends or yields a non-record object. With no
     * reference record, the first numeric record only seeds lastValue and is skipped.
     */
    public boolean next()
    {
        //  Ask our underlying cursor for the next record.
        //  If there are none, we're done.
        boolean ok = cursor.next();
        if (ok == true)
        {
            BObject obj = cursor.get();
            if (obj instanceof BNumericTrendRecord)
            {
                BNumericTrendRecord rec = (BNumericTrendRecord)obj;

                double value = rec.getValue();
                BStatus status = rec.getStatus();

                //  Remember, when converting to a delta, that the first value
                //  we see is the seed for the next delta.
                if (firstRecord)
                {
                    firstRecord = false;

                    // Recursing here consumes the first record, so without a reference record n
                    // numeric records yield n-1 deltas.
                    if (referenceRecord == null)
                    {
                        lastValue = value;
                        lastStatus = status;

                        //  Ask for the next record and let's hope we have one.
                        return next();
                    }
                    else
                    {
                        lastValue = referenceRecord.getValue();
                        lastStatus = referenceRecord.getStatus();
                    }
                }

                //  The delta value we're after is simply the difference between
                //  the current value and the last one that we saw.
                double delta = 0;

                // Rollover is assumed only when a max is set and the value went down. Example: max
                // 100, min 0, last 95, value 3 gives a delta of (100-95)+(3-0) = 8.
                if ( ( maxValue != null ) &&
                    ( !maxValue.getUnspecified() ) &&
                    ( value < lastValue ) )
                {
                    //  Min value is assumed to be zero if not set.
                    double min = 0.0;
                    if ( ( minValue != null ) && ( !minValue.getUnspecified() ) )
                    {
                        min = minValue.getValue();
                    }

                    //  We've rolled over.
                    //  How much did it roll by?  Enough to get to the max, but start at the min.
                    delta = ( ( maxValue.getValue() ) - lastValue ) + ( value - min );
                }
                else
                {
                    //  Normal case:  we haven't rolled over.
                    delta = value - lastValue;
                }

                //  Merge the status and facets of the two values.
                int newBits = lastStatus.getBits() | status.getBits();
                // Status bits are OR-ed so a fault or stale flag on either endpoint marks the
                // delta.
                BFacets newFacets = BFacets.make( lastStatus.getFacets(), status.getFacets() );
                BStatus newStatus = BStatus.make( newBits, newFacets );

                //  But if the new value is a NaN, don't change the lastValue.
                if ( !Double.isNaN(value) )
                {
                    lastValue = value;
                    lastStatus = status;
                }

                // The underlying record is changed in place, so callers holding it see the delta
                // rather than the absolute value.
                rec.setValue(delta);
                rec.setStatus(newStatus);

                //  Finally, we have a BHistoryRecord that has the correct delta value.
                iteratorRec = rec;
            }
            else if (obj instanceof BHistoryRecord)
            {
                //  A non-numeric history.
                iteratorRec = (BHistoryRecord)obj;
            }
            else
            {
                // Any non-record object ends iteration, even if the underlying cursor has more.
                ok = false;
            }
        }
        return ok;
    }

    public boolean nextComponent()
    {
        //  None of our data types are complex, so this always returns false.
        return false;
    }

    /**
     * The type check is made against the current record before advancing; calling this before the
     * first next() fails because iteratorRec is still null.
     */
    public boolean next(Class type)
    {
        //  Only advance if the current record is of the requested type.
        if (type.isAssignableFrom(iteratorRec.getClass()))
            return next();
        else
            return false;
    }

    public BObject get()
    {
        return iteratorRec;
    }

////////////////////////////////////////////////////////////////
// Public methods
////////////////////////////////////////////////////////////////

    /**
     *  Construct a DeltaCursor from a 'real' cursor and the roll over min and max values.
     */
    public DeltaCursor( Cursor cursor, BRolloverValue minValue, BRolloverValue maxValue,
                            BNumericTrendRecord referenceRecord )
    {
        this.cursor = cursor;
        this.minValue = minValue;
        this.maxValue = maxValue;

        this.referenceRecord = referenceRecord;
    }
}

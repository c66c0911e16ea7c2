package com.tridium.history;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryCursor;
import javax.baja.sys.Context;

/**
 *  A HistoryCursor that never returns any records.
 */
public class EmptyHistoryCursor
    extends HistoryCursor
{

////////////////////////////////////////////////////////////////
// AbstractRecordCursor
////////////////////////////////////////////////////////////////

    protected boolean doNext(BHistoryRecord rec)
    {
        //  It's gone at the first call to next() that we get called on.
        return false;
    }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    public EmptyHistoryCursor(BHistoryConfig config, BHistoryRecord before, Context cx)
    {
        // The before record and the context go to the base cursor unchanged; this class only
        // supplies the empty doNext.
        super(config, before, cx);
    }
}

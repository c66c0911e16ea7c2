package com.tridium.rdb.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base class for jobs that update the time zone columns of the
 * database tables.
 */
public abstract class BTimezoneUpdateJob extends BRdbmsUpdateJob
{

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTimezoneUpdateJob.class);
    


    public BTimezoneUpdateJob()
    {
    }
    
    public BTimezoneUpdateJob(BRdbmsUpdater updater)
    {
        super(updater);
    }

}

package com.tridium.rdb.util;

import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The updater provides a mechanism to update the RDBMS databases.
 *
 */
public abstract class BRdbmsUpdater extends BComponent
{
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BRdbmsUpdater.class);  
        
    /**
     * List of databases to update.
     */
    public static final Property databaseOrds = newProperty(0, BOrdList.NULL, BFacets.make("multiLine", true));
    public BOrdList getDatabaseOrds() { return (BOrdList)get(databaseOrds); }
    public void setDatabaseOrds(BOrdList newValue) { set(databaseOrds, newValue, null); }
    
    /**
     * Submit the job.
     */
    public static final Action submitUpdateJob = newAction(0, null);
    /**
     * Invoking through the action returns the ord produced by doSubmitUpdateJob.
     */
    public BOrd submitUpdateJob() { return (BOrd)invoke(submitUpdateJob, null, null); }

    /**
     * Submit the update job.
     * @param cx Specified context.
     * @return The ord of the submitted job.
     */
    public BOrd doSubmitUpdateJob(Context cx)
    {
        BJob job = getUpdateJob();
        return job.submit(cx);
    }

    protected abstract BJob getUpdateJob();
}

package com.tridium.rdb.util;

import com.tridium.rdb.BRdbmsDeprecatedDialect;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.baja.driver.BDeviceExt;
import javax.baja.driver.util.BDescriptor;
import javax.baja.driver.util.BDescriptorDeviceExt;
import javax.baja.job.BSimpleJob;
import javax.baja.naming.BOrdList;
import javax.baja.naming.BatchResolve;
import javax.baja.nre.util.Array;
import javax.baja.rdb.BRdbms;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base job that updates the tables of the databases set on the updater.
 *
 */
public abstract class BRdbmsUpdateJob extends BSimpleJob
{

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BRdbmsUpdateJob.class);
    


    public BRdbmsUpdateJob()
    {
    }
        
    /**
     * Supply the updater whose databaseOrds are resolved in run.
     */
    public BRdbmsUpdateJob(BRdbmsUpdater updater)
    {
        this.updater = updater;
    }




    /**
     * Updates each resolved database in turn, skipping any whose status is not valid.
     */
    public void run(Context cx) throws Exception
    {
        BRdbms[] databases = resolveDatabases(cx);
        for (int i = 0; i<databases.length ; i++) 
        {
            BRdbms database = databases[i];
            if(!database.getStatus().isValid())
            {
               log().message("Skipping update for "+database.getDisplayName(cx)+". Status is "+database.getStatus());
               continue;
            }
        
            updateStarting(database, cx);

            log().message("Updating tables for database: "+database.getDisplayName(cx));
            updateTables();
            // Progress is the share of databases processed, e.g. the 2nd of 4 gives (2/4)*100 =
            // 50. Skipped databases do not advance it.
            progress((int)((((double)(i+1))*(1)/(databases.length))*100));
            log().success("Table updates for database: "+database.getDisplayName(cx)+" complete");

            // Called whether or not updateTables succeeded. After a rollback, the commit here
            // commits nothing that was rolled back.
            updateEnding();         
        }
    }
    

    /**
     * Opens a connection and statement for the database, starts a
     * transaction and disables the database descriptors.
     * @param database The database to update.
     * @throws SQLException
     */
    protected void updateStarting(BRdbms database, Context cx) throws SQLException
    {
        this.database = database;
        this.cx       = cx;
        conn          = database.getConnection();
        metadata      = conn.getMetaData();
        dialect       = BRdbmsDeprecatedDialect.make(database);
        statement     = conn.createStatement();
        // Auto-commit is turned off so that all table changes form one transaction, which is
        // committed in updateEnding or rolled back in updateTables.
        conn.setAutoCommit(false);
        transactionCommitted = false;
        disableDatabaseDescriptors(database);
    }
    
    /**
     * Commits the transaction, closes the connection and enables
     * the database descriptors again.
     */
    protected void updateEnding()
    {
        try
        {
            // tell rdbms to see what we did
            log().message("Committing transaction..");
            conn.commit();
            log().message("Transaction comitted..");
        
            statement.close();
            conn.setAutoCommit(true);
            transactionCommitted = true;
        }
        catch (SQLException ex)
        {
            // A failed commit still falls through, so the connection is closed and the descriptors
            // are re-enabled.
            failed(ex);
        }
        if(conn != null)
        {
            try
            {
                conn.close();
            }
            catch (SQLException ex)
            {
                failed(ex);
            }
        }
        // Runs last whatever happened above, so the descriptors are always enabled again.
        enableDatabaseDescriptors(database);
    }
    

    /**
     * Resolves the database ords specified to a list of
     * database components.
     * 
     * @return The database components.
     */
    private BRdbms[] resolveDatabases(Context cx)
    {
        BOrdList dbOrds = updater.getDatabaseOrds();
        BatchResolve resolver = 
            new BatchResolve(dbOrds.toArray()).resolve(this, cx);
        Array dbs = new Array(BRdbms.class);
        dbs.addAll(resolver.getTargetObjects());
        return (BRdbms[] )dbs.trim();
    }

    /** 
     * Updates every table returned by getTableNamesToUpdate on the
     * current database, rolling back on failure.
     */
    private void updateTables()
    {
        // The status is checked again because it may have changed since run checked it.
        if(!database.getStatus().isValid())
        {
           log().message("Skipping update for database: "+database.getDisplayName(cx)+". Status is "+database.getStatus());
           return;
        }
        String[] tables;
        try
        {
	        tables = getTableNamesToUpdate();
	        for ( int i=0; i < tables.length; i++ ) 
	            updateTable(tables[i]);
	            
        }
        catch(Exception ex)
        {
            // The first failing table stops the remaining tables, and the whole transaction for
            // this database is rolled back.
            failed(ex);
            // try and rollback at this point..
            try
            {
                log().message("Rolling back changes");
                conn.rollback();
            }
            catch (SQLException t)
            {
                failed(t);
            }
        }
    }

    /**
     * Gets the list of tables to update.
     * @return List of table names.
     */
    protected abstract String[] getTableNamesToUpdate()
        throws Exception;

    /**
     * Updates the table with this name.
     * @param name of table.
     */
    protected abstract void updateTable(String name) 
        throws Exception;

    /**
     * Enables all the descriptors on the device.
     * @param database The database.
     */
    protected void enableDatabaseDescriptors(BRdbms database)
    {
        setDescriptorsEnabledState(database, true);
    }

    /**
     * Disables all the descriptors on the device.
     * @param database The database.
     */
    protected void disableDatabaseDescriptors(BRdbms database)
    {
        setDescriptorsEnabledState(database, false);
    }
    
    /**
     * Enables or disable the descriptors on the device.
     * @param database The database.
     * @param isEnabled Enabled flag.
     */
    private void setDescriptorsEnabledState(BRdbms database, boolean isEnabled)
    {
        BDeviceExt[] deviceExts = database.getDeviceExts();
        for(int i = 0; i < deviceExts.length; i++)
        {
            if(deviceExts[i] instanceof BDescriptorDeviceExt)
            {
                BDescriptor[] descriptors = 
                    ((BDescriptorDeviceExt)deviceExts[i]).getDescriptors();
                for (int j = 0; j < descriptors.length; j++) 
                {
                    descriptors[j].setEnabled(isEnabled);
                }
            }
        }
        
    }

    /**
     * Set true only after a successful commit; reset to false at the start of each database.
     */
    protected boolean transactionCommitted;

    /////////////////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////////////////
    protected BRdbmsUpdater updater;
    protected Context cx;
    protected BRdbms database;
    protected Connection conn;
    protected DatabaseMetaData metadata;
    protected BRdbmsDeprecatedDialect dialect;
    protected Statement statement;  
}

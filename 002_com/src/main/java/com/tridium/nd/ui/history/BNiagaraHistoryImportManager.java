/*
 * Workbench manager view for history imports. It supplies NiagaraImportModel, NiagaraImportLearn
 * and an ArchiveManagerController, and it holds the Fox session used for discovery.
 * NiagaraImportLearn asks openFoxSession for a connection on each discovery, and the held session
 * is reused while it stays connected. stopped and deactivated disconnect that session and clear
 * the field, so the next discovery opens a fresh connection.
 */
package com.tridium.nd.ui.history;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ui.FoxSessionSupport;

import javax.baja.driver.ui.history.ArchiveManagerController;
import javax.baja.driver.ui.history.BHistoryImportManager;
import javax.baja.driver.ui.history.ImportModel;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * NiagaraImportManager.
 *
 */
public class BNiagaraHistoryImportManager extends BHistoryImportManager
{
    public BNiagaraHistoryImportManager() {}
    
    @Override
	public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNiagaraHistoryImportManager.class);
    
    protected ImportModel makeImportModel(){ return new NiagaraImportModel(this); }
    
    protected MgrLearn makeLearn() { return new NiagaraImportLearn(this); }    
    
    public MgrController makeController(){ return new ArchiveManagerController(this); }

    @Override
	public void doLoadValue(BObject o, Context cx) { super.doLoadValue(o, cx); }

    /**
     * Ensure session is closed.
     */
    @Override
	public void stopped() throws Exception
    {
        try
        {
            // The disconnect is attempted only when getFwConnectionType reports something other
            // than -1. Every Throwable is swallowed so that super.stopped still runs and the field
            // is cleared whenever no exception occurs first.
            if (FoxSessionSupport.getFwConnectionType(session) != -1)
            {
                session.disconnect();
            }
            session = null;
        }
        catch (Throwable ignored) {}
        
        super.stopped();
    }

    /**
     * Ensure session is closed
     */
    @Override
	public void deactivated()
    {
        try
        {
            // Same teardown as stopped, so leaving the view releases the connection even when the
            // manager is not stopped.
            if (FoxSessionSupport.getFwConnectionType(session) != -1)
            {
                session.disconnect();
            }
            session = null;
        }
        catch (Throwable ignored) {}
        
        super.deactivated();
    }
    
    /**
     * A held session that is still connected is returned unchanged; a disconnected one is closed
     * before reconnecting. fwConnect is tried first, and on any Exception plain connect is used
     * instead; an exception from connect propagates to the caller.
     */
    BFoxSession openFoxSession(FoxSessionSupport session, BNiagaraStation station)
    {
        if (this.session != null)
        {
            if (this.session.isConnected())
            {
                return this.session;
            }
            this.session.disconnect();
        }
        
        try
        {
            this.session = session.fwConnect(station);
        }
        catch (Exception e)
        {
            this.session = null;
            this.session = session.connect(station);
        }
        
        return this.session;
    }
    
    /**
     * Shared by openFoxSession, stopped and deactivated; it is null from a teardown until the next
     * discovery.
     */
    BFoxSession session;

}

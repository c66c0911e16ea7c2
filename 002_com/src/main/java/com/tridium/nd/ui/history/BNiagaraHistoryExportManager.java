/*
 * Workbench manager view for history exports. It plugs Niagara-specific pieces into the generic
 * export manager: NiagaraExportModel supplies the table columns and NiagaraExportLearn supplies
 * discovery and matching.
 */
package com.tridium.nd.ui.history;

import javax.baja.driver.ui.history.BHistoryExportManager;
import javax.baja.driver.ui.history.ExportModel;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * BNiagaraHistoryExportManager provides the manager view for
 * Niagara history exports.
 *
 */

public class BNiagaraHistoryExportManager extends BHistoryExportManager
{
    @Override
	public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNiagaraHistoryExportManager.class);
    
    protected ExportModel makeExportModel(){ return new NiagaraExportModel(this); }
    
    protected MgrLearn makeLearn(){ return new NiagaraExportLearn(this); }
}

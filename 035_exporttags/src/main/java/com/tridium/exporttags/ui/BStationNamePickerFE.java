/*
 * Name picker field editor whose choices are the stations of the network that the active ord
 * points into. list builds a station ord from the shell's active ord and queries the handle ord of
 * every station. It then resolves all of those handles in one batch.
 */
package com.tridium.exporttags.ui;

import com.tridium.workbench.fieldeditors.BComponentNamePickerFE;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.workbench.BWbShell;

public class BStationNamePickerFE
    extends BComponentNamePickerFE
{
    public static final Type TYPE = Sys.loadType(BStationNamePickerFE.class);

    public Type getType() { return TYPE; }

    public BComponent[] list()
            throws Exception
    {
        BComponent result[] = new BComponent[0];
        BWbShell shell = getWbShell();
        // Without a Workbench shell there is no active ord to start from, so an empty array is
        // returned.
        if (shell == null)
        {
            return result;
        }

        BOrd stationOrd = BOrd.make(shell.getActiveOrd(), "station:").normalize();
        String stationQuery = "service:niagaraDriver:NiagaraNetwork|bql:select handleOrd from niagaraDriver:NiagaraStation stop";

        BITable table = (BITable) BOrd.make(stationOrd, stationQuery).get();

        Array ords = new Array(BOrd.class);
        Column column = table.getColumns().get(0);
        TableCursor cursor = (TableCursor) table.cursor();
        while (cursor.next())
        {
            // Each handle ord is placed under the station ord so that the batch resolves it on
            // that station.
            ords.add(BOrd.make(stationOrd, cursor.get(column).toString()));
        }

        BatchResolve batchResolve = new BatchResolve((BOrd[]) ords.trim());
        return batchResolve.resolve(null).getTargetComponents();
    }
}

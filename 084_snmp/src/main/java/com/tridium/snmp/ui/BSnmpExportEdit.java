/*
 * Edit for the export manager: prompt opens the standard manager edit dialog and reports back to
 * the export controller whether the user accepted it.
 */
package com.tridium.snmp.ui;

import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrEditDialog;
import javax.baja.workbench.mgr.MgrEdit;

class BSnmpExportEdit extends MgrEdit
{

    BSnmpExportEdit(BSnmpExportManager.ExportController exportController, BAbstractManager manager, String label)
    {
       super(manager, label);
       _controller = exportController;
    }

    public boolean prompt()
        throws Exception
    {
        BMgrEditDialog dialog = new BMgrEditDialog(this, isSelectAll());
        dialog.setScreenSizeToPreferredSize();
        dialog.setBoundsCenteredOnOwner();
        dialog.open();
        // A result of 1 counts as accepted; the flag is stored on the controller as well as
        // returned.
        _controller.added = dialog.getResult() == 1 ? true : false;
        return _controller.added;
    }

    private final BSnmpExportManager.ExportController _controller;
}

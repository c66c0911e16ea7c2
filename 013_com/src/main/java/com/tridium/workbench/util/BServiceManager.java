/*
 * Shows a workbench view listing the services held in a component. A component table with
 * display-name, status and service-type columns is attached and placed in a titled pane at
 * construction. doLoadValue then fills the table with the loaded component's children that
 * implement BIService. The same table is handed out for export.
 */
package com.tridium.workbench.util;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.component.table.BComponentTable;
import javax.baja.workbench.component.table.ComponentTableModel;
import javax.baja.workbench.view.BIExportableTableView;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BServiceManager is a workbench view showing a table
 * of the services contained in a component.
 */
public class BServiceManager extends BWbComponentView
       implements BIExportableTableView

{

////////////////////////////////////////////////////////////////
//// public methods
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BServiceManager.class);

  public Type getType() { return TYPE; }

  public BServiceManager()
  {
    // Component event registration is turned off for this view.
    autoRegisterForComponentEvents = false;
    table =  new BComponentTable(new ComponentTableModel.Column[] {
        new ComponentTableModel.DisplayNameColumn(),
        new StatusColumn(),
        new ServiceTypeColumn() });
    attach(table);

    setContent(BTitlePane.makePane(TYPE.getDisplayName(null), table));
  }

  public BTable getExportTable() { return table; }

////////////////////////////////////////////////////////////////
//// Callbacks
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject v, Context cx) throws Exception
  {
    // The value must be a BComponent. Only children implementing BIService are loaded, which is
    // what lets ServiceTypeColumn cast without a check.
    table.load((BComponent)v, BIService.class, cx);
  }

  static class ServiceTypeColumn implements ComponentTableModel.Column
  {
    public String getName() { return lexServiceType; }

    public Object getValue(BComponent c)
    {
      BIService svc = (BIService)c;
      Type[] svcs = svc.getServiceTypes();
      // A single type is returned as is. Several types are joined with "; ", so two types A and B
      // read "A; B", and an empty array yields an empty string.
      if (svcs.length==1) return svcs[0].toString();
      StringBuffer s = new StringBuffer();
      for (int i=0; i<svcs.length; ++i)
      {
        if (i>0) s.append("; ");
        s.append(svcs[i].toString());
      }
      return s.toString();
    }
  }

  static class StatusColumn implements ComponentTableModel.Column
  {
    public String getName() { return lexStatus; }

    public Object getValue(BComponent c)
    {
      // Components that don't report status are shown as ok rather than blank.
      if (c instanceof BIStatus)
        return ((BIStatus)c).getStatus();
      else
        return BStatus.ok;
    }
  }

////////////////////////////////////////////////////////////////
//// Attributes
////////////////////////////////////////////////////////////////

  BComponentTable table;
  /**
   * The lexicon and both column titles are resolved once when the class loads, using a null
   * context.
   */
  static final Lexicon lex = Lexicon.make(TYPE.getModule(), (Context)null);
  static final String lexStatus = lex.getText("serviceManager.status");
  static final String lexServiceType = lex.getText("serviceManager.serviceType");

}

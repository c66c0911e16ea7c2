/*
 * Supplies the user components offered by a component name picker. It queries the user service,
 * relative to the workbench's active ord, for each user's handle ord, then resolves all of them at
 * once into components.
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

/**
 * BUserNamePickerFE is a name picker for picking Users
 *
 */

public final class BUserNamePickerFE extends BComponentNamePickerFE {

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserNamePickerFE.class);

////////////////////////////////////////////////////////////////
// BComponentNamePickerFE
////////////////////////////////////////////////////////////////

  public final BComponent[] list() throws Exception
  {
    BOrd activeOrd = getWbShell().getActiveOrd();
    BITable userTable =
      (BITable) BOrd.make(activeOrd, "service:baja:UserService|bql:select handleOrd from baja:User stop depth=1").get();

    Array ordArray = new Array(BOrd.class);
    // The query selects only handleOrd, so column 0 holds each user's handle.
    Column ordCol = userTable.getColumns().get(0);
    TableCursor cursor = (TableCursor) userTable.cursor();
    while (cursor.next())
    {
      // Each handle is made relative to the active ord so that it resolves against the same
      // station as the query.
      ordArray.add(BOrd.make(activeOrd, cursor.get(ordCol).toString()));
    }

    // All handles are resolved in one BatchResolve call, and the resulting components are returned
    // in query order.
    return new BatchResolve((BOrd[]) ordArray.trim()).resolve(null).getTargetComponents();
  }
}

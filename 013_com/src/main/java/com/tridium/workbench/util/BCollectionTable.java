/*
 * Workbench view that shows a loaded collection as table rows under a titled pane. Each load
 * builds a new CollectionTableModel from the value and context and puts it into the one shared
 * table.
 */
package com.tridium.workbench.util;

import javax.baja.collection.BICollection;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbView;

public class BCollectionTable extends BWbView
{
    public static final Type TYPE = Sys.loadType(BCollectionTable.class);

    public Type getType() { return TYPE; }

    public BCollectionTable() {
        setContent(BTitlePane.makePane("", table, Lexicon.make("workbench").getText("collectionTable.rows")));
    }

    public void doLoadValue(BObject value, Context cx) {
        // The loaded value must be a BICollection; any other object fails this cast.
        CollectionTableModel model = new CollectionTableModel((BICollection)value, cx);
        table.setModel(model);
        table.relayout();
    }

    public BTable getTable() { return table; }

    protected BTable table = new BTable();
}

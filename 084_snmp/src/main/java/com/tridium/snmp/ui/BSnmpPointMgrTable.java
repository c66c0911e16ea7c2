/*
 * Supplies a manager table whose cell renderer shades rows that hold an SNMP table or SNMP point
 * folder with the theme grid brush. It lets each column's own renderer size and paint that
 * column's cells, and it asks the column for each cell's display text. Only the constructor that
 * takes a model installs this renderer.
 */
package com.tridium.snmp.ui;

import com.tridium.snmp.point.BSnmpPointFolder;
import com.tridium.snmp.table.BSnmpTable;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.workbench.component.table.ComponentTableCellRenderer;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrModel;

/**
 * This BSnmpPointMgrTable class is a manager table with a cell renderer
 * that sets the cell background for SNMP tables and point folders.
 *
 */
public class BSnmpPointMgrTable extends BMgrTable
{
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSnmpPointMgrTable.class);

    public BSnmpPointMgrTable() {}

    public BSnmpPointMgrTable(MgrModel model)
    {
        super(model);
        setCellRenderer(new CellRenderer(this));
    }

    static class CellRenderer extends ComponentTableCellRenderer
    {
        CellRenderer(BSnmpPointMgrTable table)
        {
            this.table = table;
        }

        // change the default cell background for folders and tables
        public BBrush getBackground(Cell cell)
        {
            // Type.is also matches subtypes, so subclasses of either type get the grid brush too.
            BComponent component = table.getComponentAt(cell.row);
            if (component.getType().is(BSnmpTable.TYPE) || component.getType().is(BSnmpPointFolder.TYPE))
                return Theme.table().getGridBrush();
            else
                return super.getBackground(cell);
        }

        public double getPreferredCellWidth(Cell cell)
        {
            // When the column has its own renderer, it handles both width and painting; otherwise
            // the component table default does.
            TableCellRenderer r = (TableCellRenderer)table.columnIndexToMgrColumn(cell.column).getCellRenderer();
            if (r != null)
                return r.getPreferredCellWidth(cell);
            else
                return super.getPreferredCellWidth(cell);
        }

        public void paintCell(Graphics g, Cell cell)
        {
            TableCellRenderer r = (TableCellRenderer)table.columnIndexToMgrColumn(cell.column).getCellRenderer();
            if (r != null)
                r.paintCell(g, cell);
            else
                super.paintCell(g, cell);
        }

        public String getCellText(Cell cell)
        {
            String rc = "";
            try {
                // Display text comes from the column, formatted in the manager's current context;
                // if any step throws, the cell shows an empty string.
                BComponent row = getComponentTable().getComponentModel().getComponentAt(cell.row);
                rc = table.columnIndexToMgrColumn(cell.column).toDisplayString(row, cell.value, table.getManager().getCurrentContext());
            }
            catch (Exception ex)
            {
            }
            return rc;
        }

        private final BSnmpPointMgrTable table;
    }

}

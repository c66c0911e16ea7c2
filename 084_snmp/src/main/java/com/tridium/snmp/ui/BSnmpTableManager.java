/*
 * Shows an SNMP table's rows in a Workbench manager, with one column per element of the table's
 * sequence and a single walk-MIB command. On load, doLoadValue registers for events on the table,
 * rebuilds dcols from the sequence elements and then runs the base load. The model returns dcols
 * as its columns, keeps only BSnmpTableRow children and draws them in a BSnmpMgrTable. Each
 * TableColumn reads the matching row property and formats it with that property's facets. The
 * controller's command calls walkMib on the table the manager currently shows.
 */
package com.tridium.snmp.ui;

import com.tridium.snmp.table.BSnmpSequenceElement;
import com.tridium.snmp.table.BSnmpTable;
import com.tridium.snmp.table.BSnmpTableRow;

import javax.baja.gx.BImage;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;

/**
 * This BSnmpTableManager class is the manager view for an SNMP table.
 * It shows the table's rows with one column per sequence element and
 * offers a command to walk the MIB.
 *
 */
public class  BSnmpTableManager extends BAbstractManager implements SnmpIcons
{

    public static final javax.baja.sys.Type TYPE = Sys.loadType(BSnmpTableManager.class);
    public javax.baja.sys.Type getType() { return TYPE; }
    static Lexicon lex = new UiLexicon(BSnmpTableManager.class);
    
    public BSnmpTableManager() 
    {       
    }

    public static class TableColumn extends MgrColumn
    {
        public TableColumn(BSnmpSequenceElement se)
        {
            // The element name becomes the column name, and the column icon is picked from the
            // element's variable type.
            super(se.getElementName(), 0);
            icon = getIconElem(se);
        }

        public Object get(Object obj)
        {
            BSnmpTableRow ts = (BSnmpTableRow)obj;
            // Rows are expected to hold one property per sequence element, named by the escaped
            // column display name and holding a BStatusValue.
            Property p = ts.getProperty(SlotPath.escape(getDisplayName()));
            BStatusValue sv = (BStatusValue)ts.get(p);
            BFacets fa = p.getFacets();
            // Formatting layers the property's own facets over the manager's current context, so
            // each value is shown with its element's facets.
            return sv.toString(new BasicContext(getManager().getCurrentContext(), fa));
        }

        public BImage getIcon() { return icon; }

        BImage icon = null;
    }

    public void doLoadValue(BObject object, Context context)
    {
        // Registers for events on the loaded component before the columns are built and the base
        // load runs.
        registerForComponentEvents((BComponent)object, 2);
        // makeColumns reads dcols, which stays null until this runs, so the columns are built from
        // the table's sequence before the base class loads the value.
        createColumns((BSnmpTable)object);
        super.doLoadValue(object, context);
    }
    
    protected MgrModel makeModel() { return new SnmpTableModel(this, this); }
    
    protected MgrController makeController()
    {
        return new SnmpTableController(this, this);
    }

    /**
     * The icon is taken from dcols at the index given by the first argument.
     */
    public BImage getIcon(int row, int tableRow) { return dcols[row].getIcon(); }

    private void createColumns(BSnmpTable table)
    {
        BSnmpSequenceElement[] se = table.getSequence().getElements();
        dcols = new TableColumn[se.length];
        for (int i = 0; i < se.length; i++)
        {
            dcols[i] = new TableColumn(se[i]);
        }
    }

    /**
     * WalkMib is the command that walks the MIB for the current SNMP table.
     */
    static class WalkMib extends MgrController.MgrCommand
    {
        WalkMib(BSnmpTableManager tableManager, BSnmpTableManager manager)
        {
            super(manager, lex, "commands.walkMib");
            this.tableManager = tableManager;
            this.manager = manager;
        }

        public CommandArtifact doInvoke() throws Exception
        {
            // Acts on whatever value the manager currently shows, cast to BSnmpTable, and returns
            // null, so no artifact is produced.
            BSnmpTable table = (BSnmpTable)manager.getCurrentValue();
            table.walkMib();
            return null;
        }

        private BSnmpTableManager manager;
        private final BSnmpTableManager tableManager;
    }

    /**
     * SnmpTableController provides the walk MIB command.
     */
    static class SnmpTableController extends MgrController
    {
        public SnmpTableController(BSnmpTableManager tableManager, BSnmpTableManager manager)
        {
            super(manager);
            this.tableManager = tableManager;
            // The command is built once per controller, and makeCommands returns it as the only
            // command.
            walkMib = new WalkMib(tableManager, manager);
            walkMib.setFlags(7);
        }
        private BSnmpTableManager tableManager;
        private final MgrCommand walkMib;
        protected MgrController.IMgrCommand[] makeCommands()
        {
            return new MgrController.IMgrCommand[] { walkMib };
        }
    }

    /**
     * SnmpTableModel shows the table's rows, using the columns built
     * from the table's sequence elements.
     */
    static class SnmpTableModel extends MgrModel
    {
        public SnmpTableModel(BSnmpTableManager tableManager, BSnmpTableManager manager)
        {
            super(manager);
            this.tableManager = tableManager;
        }
        protected MgrColumn[] makeColumns() { return tableManager.dcols; }

        /**
         * Only BSnmpTableRow children of the table appear as rows.
         */
        public javax.baja.sys.Type[] getIncludeTypes() { return new javax.baja.sys.Type[] { BSnmpTableRow.TYPE }; }        
        
        protected BMgrTable makeTable() { return new BSnmpMgrTable(this); } 
        private final BSnmpTableManager tableManager;
    }

    TableColumn[] dcols = null;

    /**
     * Ordinals 0, 2, 3 and 5 fall through to the numeric icon, and every other ordinal gets the
     * string icon.
     */
    static BImage getIconElem(BSnmpSequenceElement node)
    {
        // numeric variable types use the numeric point icon
        switch(node.getVariableType().getOrdinal())
        {
            case 0 :
            case 2 :
            case 3 :
            case 5 :
                return snmpNumericPointIcon;
        }
        return snmpStringPointIcon;
    }
}

/*
 * Workbench device manager for an SNMP network: it lists SNMP devices in a table and runs the
 * add-new dialog. makeModel and makeController both hand this manager to inner classes. SnmpModel
 * reads the manager's cols array, and SnmpController calls getNetwork, so both depend on state
 * held by this instance. Most SNMP property columns use SnmpProp, which shows a blank cell, offers
 * no editor and skips saving when a row's target is a BSnmpAgent. If the chosen new type is a
 * BSnmpAgent, promptForNew refuses when the network already holds one, and otherwise adds exactly
 * one row.
 */
package com.tridium.snmp.ui;

import com.tridium.snmp.BSnmpAgent;
import com.tridium.snmp.BSnmpDevice;
import com.tridium.snmp.BSnmpDeviceFolder;
import com.tridium.snmp.BSnmpNetwork;

import javax.baja.driver.BDevice;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BSnmpDeviceManager provides the device manager implementation for
 * the SNMP network.
 *
 */
public class BSnmpDeviceManager extends BDeviceManager
{

    public javax.baja.sys.Type getType() { return TYPE; }
    public static final javax.baja.sys.Type TYPE = Sys.loadType(BSnmpDeviceManager.class);

    public BSnmpDeviceManager()
    {
    }

    /**
     * Resolves the network whether the manager shows the network itself or a device folder under
     * it; for a folder it asks the folder for its network and casts the result. Any other current
     * value gives null.
     */
    public BSnmpNetwork getNetwork() 
    { 
        if (getCurrentValue() instanceof BSnmpNetwork)
            return (BSnmpNetwork)getCurrentValue(); 
        else if (getCurrentValue() instanceof BSnmpDeviceFolder)
            return (BSnmpNetwork)((BSnmpDeviceFolder)getCurrentValue()).getNetwork(); 
        else
            return null;
    }

////////////////////////////////////////////////////
// Construction 
////////////////////////////////////////////////////
    protected MgrModel makeModel()
    {
        // The same manager is passed as both arguments, so SnmpModel takes its columns from this
        // instance and its base model is bound to this manager.
        return new SnmpModel(this, this);
    }


////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////
    MgrColumn colName = new MgrColumn.Name();
    MgrColumn colType = new MgrColumn.Type(7);
    MgrColumn colDeviceExts   = new DeviceExtsColumn(new BSnmpDevice());
    MgrColumn colStatus   = new MgrColumn.Prop(BDevice.status);
    MgrColumn colEnabled  = new MgrColumn.Prop(BDevice.enabled, 3);
    MgrColumn colHealth   = new MgrColumn.Prop(BDevice.health, 2);
    /**
     * The SNMP-specific columns use SnmpProp, so agent rows show a blank cell and cannot be edited
     * or saved in these columns. The name, type, extension, status, enabled and health columns
     * stay plain.
     */
    MgrColumn colPollFreq = new SnmpProp(BSnmpDevice.pollFrequency, 3);
    MgrColumn colVersion  = new SnmpProp(BSnmpDevice.snmpVersion, 3);
    MgrColumn colAddress  = new SnmpProp(BSnmpDevice.ipAddress, 1);
    MgrColumn colPort     = new SnmpProp(BSnmpDevice.port, 1);
    MgrColumn colCommunity= new SnmpProp(BSnmpDevice.community, 3);
    MgrColumn colMaxVarBinds = new SnmpProp(BSnmpDevice.maxVariableBindingsPerRequest, 3);
    MgrColumn colRetries  = new SnmpProp(BSnmpDevice.retryCount, 3);
    MgrColumn colTimeout  = new SnmpProp(BSnmpDevice.responseTimeout, 3);

    /**
     * Array order is the table's column order. makeColumns returns this same array rather than a
     * copy, so changing it changes the table.
     */
    MgrColumn[] cols = {colName, colType, colDeviceExts, colStatus, colEnabled, colHealth, colPollFreq, colVersion,
                        colAddress, colPort, colCommunity, colMaxVarBinds, colRetries, colTimeout};

    protected MgrController makeController()
    {
        return new SnmpController(this, this);
    }

////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////

    /**
      * SnmpModel is the model used by the device manager to provide the
      * SNMP device type and columns.
      */
    public static class SnmpModel extends DeviceModel
    {

        public SnmpModel(BSnmpDeviceManager deviceManager, BSnmpDeviceManager baciManager)
        {
            super(baciManager);
            this.deviceManager = deviceManager;
        }

        /**
         * getNewTypes() returns an MgrTypeInfo array which specifies which
         * types can be created in this manager.
         */
        public MgrTypeInfo[] getNewTypes()
        {
            // Only BSnmpDevice is offered, so the type drop-down in promptForNew holds this single
            // entry and starts on it.
            return new MgrTypeInfo[] {
                    MgrTypeInfo.make(BSnmpDevice.TYPE) };
        }

        public MgrColumn[] makeColumns()
        {
            return deviceManager.cols;
        }

        private final BSnmpDeviceManager deviceManager;
    }

    public static class SnmpProp extends MgrColumn.Prop
    {
        public SnmpProp(String name, Property prop, int flags)
        {
            super(name, prop, flags);
        }

        public SnmpProp(Property prop, int flags)
        {
            super(prop, flags);
        }

        public SnmpProp(Property prop)
        {
            super(prop);
        }

        /**
         * A BSnmpAgent row shows BString.DEFAULT in place of the property value; every other row
         * uses the normal property lookup.
         */
        public Object get(Object o)
        {
            if (o instanceof BSnmpAgent)
                return BString.DEFAULT;
            return super.get(o);
        }

        public BValue load(MgrEditRow row)
        {
            Object target = row.getTarget();
            if (target instanceof BSnmpAgent) {
                return BString.DEFAULT;
            }
            return super.load(row);
        }

        /**
         * If any one row in the selection targets a BSnmpAgent, the whole selection gets no
         * editor, even when the other rows are ordinary devices.
         */
        public BWbEditor toEditor( MgrEditRow[] rows, int firstRow, BWbEditor previous )
        {
            for (int i = 0; i < rows.length; ++i) {
                MgrEditRow r = rows[i];
                if (r.getTarget() instanceof BSnmpAgent)
                    return null;
            }
            return super.toEditor(rows, firstRow, previous);
        }

        /**
         * Writes to an agent row are dropped without notice, matching the blank value load
         * returns, so batch edits only reach non-agent targets.
         */
        public void save( MgrEditRow row, BValue value, Context cx )
        {
            Object target = row.getTarget();
            if (target instanceof BSnmpAgent) {
                return;
            }
            super.save(row, value, cx);
        }
    }

    /*************************************************************************
     * Device controller which allows only one SNMP agent per network
     *************************************************************************/
    public static class SnmpController extends DeviceController
    {

        public SnmpController(BSnmpDeviceManager deviceManager, BDeviceManager ext)
        {
            super(ext);
            this.deviceManager = deviceManager;
        }

        /**
         * Prompt the user for the type and count of new devices and
         * return a MgrEdit with the new components, or null if cancelled.
         */
        public MgrEdit promptForNew(Context cx)
            throws Exception
        {
            MgrModel model = getManager().getModel();
            MgrTypeInfo[] types = getManager().getModel().getNewTypes();

            // A null type list ends the prompt after an error dialog, and nothing is added.
            if (types == null)
            {
                BDialog.error(getManager(), "Must override BAbstractManager.getNewTypes()");
                return null;
            }

            BListDropDown typeList = new BListDropDown();
            for(int i = 0; i < types.length; ++i)
            {
                typeList.getList().addItem(types[i]);
            }
            typeList.setSelectedIndex(0);
            // The count field starts at 1 and is parsed only after the dialog closes. Non-numeric
            // text makes Integer.parseInt throw out of this method, and zero or a negative count
            // gives an edit with no rows.
            BTextField countText = new BTextField("1", 6);

            BGridPane grid = new BGridPane(2);
            grid.add(null, new BLabel(superLexicon.getText("add.type")));
            grid.add(null, typeList);
            grid.add(null, new BLabel(superLexicon.getText("add.count")));
            grid.add(null, countText);

            String action = newCommand.getLabel();
            // A dialog result of 2 is treated as cancel and returns null without creating
            // anything.
            if (BDialog.open(getManager(), action,
                                   grid, 3) == 2)
                return null;

            MgrTypeInfo ti = (MgrTypeInfo)typeList.getSelectedItem();

            // This instance is made only to test the chosen type; each row added below gets its
            // own newInstance.
            BComponent temp = model.newInstance(ti);

            int numberToAdd = Integer.parseInt(countText.getText());

        /////////////////////////////////////////////////
        // snmp specific code
        /////////////////////////////////////////////////

        if (temp != null && temp instanceof BSnmpAgent)
        {
            // Finds existing agents on the network by class. The Class object is looked up once
            // and cached in the static snmpAgentClass field, and any existing child of that class
            // blocks the add with an error.
            Object[] devices = deviceManager.getNetwork().getChildren(snmpAgentClass == null ? (snmpAgentClass = BSnmpDeviceManager.classForName("com.tridium.snmp.BSnmpAgent")) : snmpAgentClass);
            if (devices != null && devices.length > 0)
               {
                  BDialog.error(getManager(), lexicon.getText("devManager.error.agentAlreadyExists"));
                  return null;
               }
         // When no agent is present yet, the count the user typed is overridden so that exactly
         // one agent row is added, keeping at most one agent per network.
         numberToAdd = 1;
        }
        /////////////////////////////////////////////////

            MgrEdit edit = makeEdit(action);
            for(int i = 0; i < numberToAdd; i++)
            {
                // Each row gets a fresh component of the chosen type together with the model's
                // full type list.
                edit.addRow(new MgrEditRow(model.newInstance(ti), null, types));
            }
            return edit;
        }

        private final BSnmpDeviceManager deviceManager;
    }

////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////

    static Class classForName(String s)
    {
        // A missing class becomes NoClassDefFoundError, an unchecked error, so the static field
        // initializer can call this.
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    ////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////

    static final Lexicon superLexicon = Lexicon.make(BSnmpDeviceManager.mgrControllerClass == null ? (BSnmpDeviceManager.mgrControllerClass = BSnmpDeviceManager.classForName("javax.baja.workbench.mgr.MgrController")) : BSnmpDeviceManager.mgrControllerClass);
    /**
     * The module's own lexicon supplies the agent-exists error; the add.type and add.count labels
     * come from superLexicon, the MgrController lexicon.
     */
    static final Lexicon lexicon = Lexicon.make(BSnmpDeviceManager.class);
    /**
     * Lazily filled cache for the agent Class used by promptForNew.
     */
    static Class snmpAgentClass;
    /**
     * Filled by the superLexicon initializer above. This field has no initializer of its own, so
     * its later declaration does not reset it to null.
     */
    static Class mgrControllerClass;
}

/*
 * Provides a workbench view of an alarm service: a table of alarm-source points, an editable list
 * of the instructions for the selected point or points, and an editable master instruction list
 * held by the service. doLoadValue builds a fresh table model, then fills the master list and the
 * table from a background thread; each table row pairs a component with one property that holds
 * instructions or alarm source info. The list and table controllers react to key and mouse
 * releases by reloading the point list and enabling or disabling commands to match the selection.
 * Master edits mark the view modified, and doSaveValue writes the master list back to the service;
 * separate command classes that receive this view handle point saving, moving and copying from the
 * master list.
 */
package com.tridium.alarm.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.format.BFormatChannel;
import com.tridium.fox.sys.format.FormatInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.baja.alarm.BAlarmInstructions;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListController;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DefaultTableModel;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.util.Version;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbComponentView;

/**
 * The BAlarmInstructionsManager allows the system manager to view and
 * modify the alarm instructions of alarm sources and the 
 * master alarm instructions.
 */
public class BAlarmInstructionsManager extends BWbComponentView {

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    /**
     * Returns the type of the class.
     */
    @Override
	public Type getType() { return TYPE; }
    // --------------------------------------------------------------------------
    // Fields
    // --------------------------------------------------------------------------

    /** The <code>Type</code> for this <code>Object</code>. */
    public static final Type TYPE = Sys.loadType(BAlarmInstructionsManager.class);

    // --------------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------------

    public BAlarmInstructionsManager()
    {

        /////////////////////////////////////////////////////////////////
        // Commands
        /////////////////////////////////////////////////////////////////

        addCmd = new Command(this, lexicon.module, "commands.addMsg")
        {
            // Prompts for new text; a null result from the dialog leaves the list untouched. The
            // new item is stored as a BString and the point save command is enabled. saveCmd is
            // assigned further down this constructor, but it is only read once the command runs,
            // after construction.
            public CommandArtifact doInvoke()
            {
                String s = BDialog.prompt(BAlarmInstructionsManager.this, "Add", "", 40);
                if (s != null)
                {
                    instructionList.addItem(BString.make(s));
                    saveCmd.setEnabled(true);
                }
                return null;
            }
        };

        // The command starts disabled, and InstListController enables it only while an instruction
        // is selected. Every selected item is removed, and the save command is then enabled.
        removeCmd = new Command(this, lexicon.module, "commands.removeMsg")
        {
            public CommandArtifact doInvoke()
            {
                instructionList.removeSelectedItems();
                saveCmd.setEnabled(true);
                return null;
            }
        };
        removeCmd.setEnabled(false);

        editCmd = new Command(this, lexicon.module, "commands.editMsg")
        {
            public CommandArtifact doInvoke()
            {
                // Returns early with no selection, because the prompt is pre-filled with the
                // selected item's text.
                if (instructionList.getSelectedItem() == null)
                    return null;
                
                String s = BDialog.prompt(BAlarmInstructionsManager.this, "Edit", instructionList.getSelectedItem().toString(), 40);
                if (s != null)
                {
                    // Replaces the item at the selected index in place, keeping its position.
                    // Point items are BStrings here, while the master list below stores BFormat
                    // items.
                    instructionList.setItem(instructionList.getSelectedIndex(), BString.make(s));
                    saveCmd.setEnabled(true);
                }
                return null;
            }
        };
        editCmd.setEnabled(false);

        // Both move commands start disabled. InstListController enables them only when an item is
        // selected and the list holds more than one item.
        moveUpCmd = new AlarmInstructionsManagerMoveUpCommand(this, this, lexicon.module, "commands.moveUp");
        moveUpCmd.setEnabled(false);

        moveDownCmd = new AlarmInstructionsManagerMoveDownCommand(this, this, lexicon.module, "commands.moveDown");
        moveDownCmd.setEnabled(false);

        // Uses the bajaui lexicon for its label, not this module's lexicon. It stays disabled
        // until an add, remove or edit changes the point list, and showInstructions disables it
        // again on each reload.
        saveCmd = new AlarmInstructionsManagerSaveCommand(this, this, UiLexicon.bajaui.module, "commands.save");
        saveCmd.setEnabled(false);

        // Enabled only while the master list has a selection; see MasterListController.
        addFromMasterCmd = new AlarmInstructionsManagerAddFromMasterCommand(this, this, lexicon.module, "commands.addFromMaster");
        addFromMasterCmd.setEnabled(false);

        // Unlike the other commands, master add is left enabled from the start, since adding needs
        // no selection.
        mAddCmd = new AlarmInstructionsManagerMasterAddCommand(this, this, lexicon.module, "commands.addMsg");

        mRemoveCmd = new AlarmInstructionsManagerMasterRemoveCommand(this, this, lexicon.module, "commands.removeMsg");
        mRemoveCmd.setEnabled(false);

        mEditCmd = new Command(this, lexicon.module, "commands.editMsg")
        {
            public CommandArtifact doInvoke()
            {
                if (masterList.getSelectedItem() == null)
                    return null;
                
                String s = BDialog.prompt(BAlarmInstructionsManager.this, "Edit", masterList.getSelectedItem().toString(), 40);
                if (s != null)
                {
                    // The edited master item is stored as a BFormat. setModified marks the view as
                    // changed so the framework's save path, which ends in doSaveValue, applies to
                    // it.
                    masterList.setItem(masterList.getSelectedIndex(), BFormat.make(s));
                    setModified();
                    mSaveCmd.setEnabled(true);
                }
                return null;
            }
        };
        mEditCmd.setEnabled(false);

        mSaveCmd = new Command(this, UiLexicon.bajaui.module, "commands.save")
        {
            public CommandArtifact doInvoke() throws Exception
            {
                // saveValue leads to doSaveValue. If it throws, the command is not disabled and
                // the exception leaves doInvoke.
                saveValue();
                mSaveCmd.setEnabled(false);
                return null;
            }
        };
        mSaveCmd.setEnabled(false);

        /////////////////////////////////////////////////////////////////
        // Layout
        /////////////////////////////////////////////////////////////////

        BSplitPane vSplit = new BSplitPane(BOrientation.vertical, 50.0);

        // The point instructions area puts the list in the center, a single column of command
        // buttons on the right, and the add-from-master button along the bottom.
        BEdgePane instEdgePane = new BEdgePane();
        
        instructionList = new BList();
        instructionList.setController(new InstListController(this));

        BGridPane pane = new BGridPane(1);
        pane.setColumnAlign(BHalign.fill);
        pane.setValign(BValign.top);
        pane.add(null, new BButton(addCmd));
        pane.add(null, new BButton(removeCmd));
        pane.add(null, new BButton(editCmd));
        pane.add(null, new BButton(saveCmd));
        // An empty label acts as a spacer that separates the add/remove/edit/save group from the
        // move buttons.
        pane.add(null, new BLabel(""));
        pane.add(null, new BButton(moveUpCmd));
        pane.add(null, new BButton(moveDownCmd));

        instEdgePane.setCenter(instructionList);
        instEdgePane.setRight(pane);

        // The pane variable is reused for the bottom row that holds only the add-from-master
        // button.
        pane = new BGridPane(1);
        pane.add(null, new BButton(addFromMasterCmd));
        instEdgePane.setBottom(pane);

        vSplit.setWidget1(new BTitlePane("Point Instructions", instEdgePane));

        BEdgePane mstrEdgePane = new BEdgePane();

        masterList = new BList();
        masterList.setController(new MasterListController(this));
        pane = new BGridPane(1);
        pane.setColumnAlign(BHalign.fill);
        pane.setValign(BValign.top);
        pane.add(null, new BButton(mAddCmd));
        pane.add(null, new BButton(mRemoveCmd));
        pane.add(null, new BButton(mEditCmd));
        pane.add(null, new BButton(mSaveCmd));

        mstrEdgePane.setCenter(masterList);
        mstrEdgePane.setRight(pane);

        vSplit.setWidget2(new BTitlePane("Master Instructions List", mstrEdgePane));

        // A controller is installed here and installed again on every load in doLoadValue,
        // together with the new model.
        table = new BTable();
        table.setController(new Controller(this));

        // The points table takes the left 35 percent. The right side is the vertical split between
        // point and master instructions, divided 50/50.
        BSplitPane hSplit = new BSplitPane(BOrientation.horizontal, 35.0);
        hSplit.setWidget1(new BTitlePane("Points", table));
        hSplit.setWidget2(vSplit);

        setContent(new BBorderPane(hSplit));
    }

    /////////////////////////////////////////////////////////////////
    // BView Overrides
    /////////////////////////////////////////////////////////////////

	public void doLoadValue(BObject value, Context cx)
    {
        // The loaded value must be a BAlarmService. The context is kept so Model can use it for
        // display names.
        alarmService = (BAlarmService) value;
        this.cx = cx;
        
        // A new model on every load drops the rows from any earlier load before the background
        // thread adds new ones.
        model = new Model(this);
        table.setModel(new DynamicTableModel(model, new int[] { 0, 1 }));
        table.setController(new Controller(this));
        
        // Loading runs off the calling thread, between enterBusy and exitBusy. The finally block
        // ends the busy state and sizes the columns even when the master read or the point query
        // throws.
        new Thread()
        {
            public void run()
            {
                enterBusy();
                try
                {
                    // Leases the service so its master instructions can be read before the master
                    // list is rebuilt.
                    alarmService.lease();

                    BAlarmInstructions mai = alarmService.getMasterAlarmInstructions();
                    // masterList is cleared first, so a reload replaces its items rather than
                    // appending to them.
                    masterList.removeAllItems();
                    for (int i = 0; i < mai.size(); ++i)
                        masterList.addItem(mai.get(i));
                    
                    // Any exception from the query itself is not caught here, so it ends the load.
                    // The finally block still runs.
                    BObject[] ais = queryPoints();
                    for (int i = 0; i < ais.length; ++i)
                    {
                        try
                        {
                            // Each point is leased before its properties are read. A failure on
                            // one point is swallowed, so the remaining points still load.
                            BComponent comp = (BComponent) ais[i];
                            comp.lease();
                            
                            Property[] props = comp.getPropertiesArray();
                            // One row is added per matching property. A component with both an
                            // instructions property and a source-info property therefore appears
                            // twice, once per condition.
                            for (int j = 0; j < props.length; ++j)
                            {
                                Property prop = props[j];
                                if (prop.getType().equals(BAlarmInstructions.TYPE))
                                    model.addRow(comp, prop);
                                else if (prop.getType().equals(BAlarmSourceInfo.TYPE))
                                    model.addRow(comp, prop);
                            }
                        }
                        catch (Exception e) { }
                    }
                }
                finally
                {
                    exitBusy();
                    table.sizeColumnsToFit();
                }
            }
        }.start(); 
    }

    protected BObject[] queryPoints()
    {
        // The BQL query runs against the shell's active ord and selects the slot path of every
        // alarm:IAlarmSource. The paths land in the first column of the result table.
        BOrd query = BOrd.make(((BWbShell) getShell()).getActiveOrd(), "station:|slot:/|bql:select slotPath from alarm:IAlarmSource");
        BITable table = ((BICollection) query.normalize().resolve().get()).toTable();
        Column slotPathCol = table.getColumns().get(0);
        BObject[] resolved = new BObject[table.size()];
        for (int i = 0; i < table.size(); i++) {
            String ordStr = table.getString(i, slotPathCol);
            // Each slot path is resolved with the alarm service as its base, which gives the
            // component that getPropertiesArray is read from.
            resolved[i] = BOrd.make(ordStr).resolve(alarmService).get();
        }
        return resolved;
    }

    public BObject doSaveValue(BObject value, Context cx)
    {
        // Rebuilds the master instructions from the text of each list item. BString and BFormat
        // items both become BFormat, and an empty list stores empty instructions.
        BAlarmService as = (BAlarmService) value;
        BFormat[] instructions = new BFormat[masterList.getItemCount()];
        for (int i = 0; i < masterList.getItemCount(); ++i)
            instructions[i] = BFormat.make(masterList.getItem(i).toString());

        as.setMasterAlarmInstructions(BAlarmInstructions.make(instructions));
        return as;
    }

    /////////////////////////////////////////////////////////////////
    // Implementation Classes
    /////////////////////////////////////////////////////////////////

    static class MasterListController extends ListController
    {
        MasterListController(BAlarmInstructionsManager manager) { this.manager = manager; }

        public void keyReleased(BKeyEvent event)
        {
            super.keyReleased(event);
            enabledCommands();
        }

        public void mouseReleased(BMouseEvent event)
        {
            super.mouseReleased(event);
            enabledCommands();
        }

        protected void enabledCommands()
        {
            // All three master commands follow the master list's selection alone. Add-from-master
            // also needs a master item to copy, so it is enabled and disabled here as well.
            if (getList().getSelection().getItemCount() > 0)
            {
                manager.addFromMasterCmd.setEnabled(true);
                manager.mRemoveCmd.setEnabled(true);
                manager.mEditCmd.setEnabled(true);
            }
            else
            {
                manager.addFromMasterCmd.setEnabled(false);
                manager.mRemoveCmd.setEnabled(false);
                manager.mEditCmd.setEnabled(false);
            }
        }

        private final BAlarmInstructionsManager manager;
    }

    static class InstListController extends ListController
    {
        InstListController(BAlarmInstructionsManager manager) { this.manager = manager; }

        public void keyReleased(BKeyEvent event)
        {
            super.keyReleased(event);
            enabledCommands();
        }

        public void mouseReleased(BMouseEvent event)
        {
            super.mouseReleased(event);
            enabledCommands();
        }

        protected void enabledCommands()
        {
            // The selection is read from instructionList and the count from getList(). In the
            // shown code these are the same list, because this controller is installed only on
            // instructionList.
            if (manager.instructionList.getSelection().getItemCount() > 0)
            {
                manager.removeCmd.setEnabled(true);
                manager.editCmd.setEnabled(true);
                // Moving needs at least two items. For example, a single selected item in a
                // one-item list enables remove and edit, but not move up or move down.
                if (getList().getItemCount() > 1)
                {
                    manager.moveUpCmd.setEnabled(true);
                    manager.moveDownCmd.setEnabled(true);
                }
                else
                {
                    manager.moveUpCmd.setEnabled(false);
                    manager.moveDownCmd.setEnabled(false);
                }
            }
            else
            {
                manager.removeCmd.setEnabled(false);
                manager.moveUpCmd.setEnabled(false);
                manager.moveDownCmd.setEnabled(false);
                manager.editCmd.setEnabled(false);
            }
        }

        private final BAlarmInstructionsManager manager;
    }

    /**
     * On every key or mouse release, rebuilds the point instruction list from the table selection
     * and resets the point commands.
     */
    protected static class Controller extends TableController
    {
        protected Controller(BAlarmInstructionsManager manager)
        {
            this.manager = manager;
            components = new Hashtable();
        }

        public void keyReleased(BKeyEvent event)
        {
            super.keyReleased(event);
            showInstructions();
        }

        public void mouseReleased(BMouseEvent event)
        {
            super.mouseReleased(event);
            showInstructions();
        }

        /**
         * A row's property holds either the instructions themselves, which are replaced with set,
         * or a BAlarmSourceInfo, whose alarmInstructions are replaced inside it. The component is
         * leased first so its slots are loaded.
         */
        protected void setInstructions(int row, BAlarmInstructions instructions)
        {
            BComponent comp = manager.model.getComponent(row);
            comp.lease();
            
            if (manager.model.getProperty(row).getType() == BAlarmInstructions.TYPE)
                comp.set(manager.model.getProperty(row), instructions);
            else
            {
                BAlarmSourceInfo asi = (BAlarmSourceInfo) comp.get(manager.model.getProperty(row));
                asi.setAlarmInstructions(instructions);
            }
        }

        /**
         * Mirrors setInstructions. It reads the instructions directly or through the
         * BAlarmSourceInfo value stored under the row's property.
         */
        protected BAlarmInstructions getInstructions(int row)
        {
            BComponent comp = manager.model.getComponent(row);
            comp.lease();

            Property prop = manager.model.getProperty(row);
            if (prop.getType() == BAlarmInstructions.TYPE)
                return (BAlarmInstructions)comp.get(prop);
            else
            {
                BAlarmSourceInfo asi = (BAlarmSourceInfo) comp.get(manager.model.getProperty(row));

                return asi.getAlarmInstructions();
            }
        }

        protected void showInstructions()
        {
            TableSelection selection = this.getTable().getSelection();

            // Clears any instruction selection first, because the list contents are about to be
            // replaced.
            manager.instructionList.getSelection().deselectAll();

            // With exactly one selected row, the list shows that row's instructions in order.
            if (selection.getRowCount() == 1)
            {
                // Show the instructions for this point
                BAlarmInstructions ai = getInstructions(selection.getRow());

                manager.instructionList.removeAllItems();
                for (int i = 0; i < ai.size(); ++i)
                    manager.instructionList.addItem(ai.get(i));
            }
            else if (selection.getRowCount() > 1)
            {
                // Show the instructions for these points that are shared
                manager.instructionList.removeAllItems();
                int[] rows = selection.getRows();
                // Keeps a copy of the first row's instructions and compares each later row against
                // it, stopping at the first row that differs. Rows with [a, b] and [a, b] show a
                // and b. If the second row holds only [a], the list stays empty.
                BAlarmInstructions ins = null;
                boolean equivalent = true;
                for (int i = 0; i < rows.length; ++i)
                {
                    // Compare instructions for equivalency
                    BAlarmInstructions other = getInstructions(rows[i]);
                    if (ins == null)
                        ins = (BAlarmInstructions)other.newCopy();
                    else if (!ins.equivalent(other))
                    {
                        equivalent = false;
                        break;
                    }
                }

                // ins is non-null here, because this branch needs at least two rows and the first
                // one sets it.
                if (equivalent)
                    for (int i = 0; i < ins.size(); ++i)
                        manager.instructionList.addItem(ins.get(i));
            }
            else
                return;
            
            ((InstListController)manager.instructionList.getController()).enabledCommands();
            // Reached only after the list was reloaded; with no selected rows the method returns
            // early and leaves everything as it was. The cleared selection disables remove, edit
            // and move, and save is disabled because the list now matches what the rows hold.
            manager.saveCmd.setEnabled(false);
        }

        Hashtable components;
        private final BAlarmInstructionsManager manager;
    }

    /**
     * Each stored row is {component, property, null}. getValueAt computes the visible Point,
     * Condition and Path text from the first two cells, and shows "???" for a failed path or an
     * unknown column.
     */
    protected static class Model extends DefaultTableModel
    {
        public Model(BAlarmInstructionsManager aim) { super(new String[] { "Point", "Condition", "Path" }); manager = aim; sourceNames = null; }

        public Object getValueAt(int row, int col)
        {
            if (col == 2)
            {
                try { return getComponent(row).toPathString(); }
                catch (Exception e) { e.printStackTrace(); return "???"; }
            }
            else if (col == 1)
                return ((Property)super.getValueAt(row, col)).getDefaultDisplayName(manager.cx);
            else if (col == 0)
                return getSourceName(row);
            else
                return "???";
        }

        public void addRow(BComponent comp, Property prop)
        {
            // The third cell stays null because the Path column is computed from the component on
            // each read.
            addRow(new Object[] { comp, prop, null });
        }

        public void updateTable()
        {
            // Clears the cached source names after the base update, so they are recomputed for the
            // current rows on the next read.
            super.updateTable();
            sourceNames = null;
        }
        
        public void updateTable(boolean fullUpdate)
        {
            super.updateTable(fullUpdate);
            sourceNames = null;
        }
        
        public BComponent getComponent(int row) { return (BComponent) super.getValueAt(row, 0); }
        public Property getProperty(int row) { return (Property) super.getValueAt(row, 1); }

        private String getSourceName(int row)
        {
            // Source names are resolved for all rows at once on first use and cached by row index
            // until the table updates.
            if (sourceNames == null)
                resolveSourceNames();
            
            return sourceNames[row];
        }

        /**
         * Each name starts as the component's display name. An alarm source extension formats its
         * own source name. Otherwise only the first BAlarmSourceInfo child is used, and its name
         * becomes the "/name" suffix on the ords built below.
         */
        private void resolveSourceNames()
        {
            BISession session = manager.alarmService.getSession();

            List indexes = new ArrayList();
            List infos = new ArrayList();
            sourceNames = new String[getRowCount()];
            for (int i = 0; i < getRowCount(); ++i)
            {
                BComponent comp = getComponent(i);
                comp.lease();

                sourceNames[i] = comp.getDisplayName(manager.cx);
                BComponent target = comp;
                String info = "";

                if (comp instanceof BAlarmSourceExt)
                {
                    sourceNames[i] = ((BAlarmSourceExt)comp).getSourceName().format(comp);                
                }
                else
                {
                    // Only the first alarm source info child is used
                    BAlarmSourceInfo[] asis = (BAlarmSourceInfo[])comp.getChildren(BAlarmSourceInfo.class);
                    if ( asis.length > 0 )
                    {
                        sourceNames[i] = asis[0].getSourceName().format(asis[0]);
                        info = "/" + asis[0].getName();
                    }
                }
                
                // A name that still contains "%err:" is queued for remote formatting. infos and
                // indexes are parallel lists, so the i-th result belongs to row indexes[i].
                if ( null != session && sourceNames[i].contains("%err:") )
                {
                    // target always equals comp. The absolute ord names the formatting target, and
                    // the nav ord plus the source-info suffix and SOURCE_NAME names the property
                    // to format.
                    BOrd targetOrd = BOrd.make( target.getAbsoluteOrd() + info );
                    BOrd sourceNameOrd = BOrd.make( target.getNavOrd() + info + SOURCE_NAME );
                    infos.add(new FormatInfo(sourceNameOrd.toString(), targetOrd.toString()));
                    indexes.add(new Integer(i));
                }
            }

            if( null != session && session instanceof BFoxSession && !infos.isEmpty() )
            {
                BFoxSession fs = (BFoxSession)session;
                Version ver = fs.getConnection().getRemoteVersion();
                // The remote station must run at least MIN_AX_VERSION and have major version 3.
                // For example, 3.8.305 qualifies, while 3.8.304 and 4.0 do not.
                if( ver.compareTo(MIN_AX_VERSION) >= 0 && ver.major() == 3 )
                {
                    try
                    {
                        BFormatChannel fc = (BFormatChannel)fs.getConnection().getChannels().get("format");
                        List results = fc.processFormats(infos);
                        if(!results.isEmpty())
                        {
                            for( int i = 0; i < results.size(); ++i )
                            {
                               // Results are matched to rows by position. If rows 1 and 3 were
                               // queued, results 0 and 1 replace their names, and an ERROR result
                               // keeps the local text. Any exception leaves every local name in
                               // place.
                               if( !BFormatChannel.ERROR.equals(results.get(i)) )
                                   sourceNames[((Integer)indexes.get(i)).intValue()] = (String)results.get(i);
                            }
                        }
                    }
                    catch( Exception e ) {}
                }
            }
        }

        private String[] sourceNames;
        private final BAlarmInstructionsManager manager;
    }

    /**
     * Slot suffix appended to a nav ord to address the source-name property being formatted.
     */
    private static final String SOURCE_NAME = "/sourceName";
    private static final String FORMAT_PROCESS_CALL = "processFormats";
    /**
     * Lowest remote station version for which the format channel is used.
     */
    private static final Version MIN_AX_VERSION = new Version("3.8.305");

    // --------------------------------------------------------------------------
    // Attributes
    // --------------------------------------------------------------------------

    protected BAlarmService alarmService;
    /**
     * Context from the last load, used for property and component display names in the table.
     */
    protected Context cx;
    /**
     * Replaced on every load; the controllers reach row components and properties through it.
     */
    protected Model model;
    protected BTable table;
    protected BList instructionList;
    protected BList masterList;

    /**
     * Package-private, so the list controllers and the separate command classes can enable,
     * disable or invoke these commands.
     */
    Command mAddCmd;
    Command mRemoveCmd;
    Command mEditCmd;
    Command mSaveCmd;
    Command saveCmd;
    Command addFromMasterCmd;
    Command addCmd;
    Command removeCmd;
    Command moveUpCmd;
    Command moveDownCmd;
    Command editCmd;
    Hashtable instructions = new Hashtable();

    // --------------------------------------------------------------------------
    // Lexicon
    // --------------------------------------------------------------------------

    public static final UiLexicon lexicon = new UiLexicon(BAlarmInstructionsManager.class);
}

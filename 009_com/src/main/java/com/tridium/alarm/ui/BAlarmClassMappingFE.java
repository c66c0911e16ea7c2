package com.tridium.alarm.ui;

import com.tridium.ui.UiEnv;
import com.tridium.workbench.fieldeditors.BOrdFE;
import com.tridium.workbench.ord.BFileOrdChooser;

import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DefaultTableModel;
import javax.baja.ui.table.TableController;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

//
// This BWbFieldEditor handles the BAlarmClassMapping object
// editing.  It shows a button that pops up a dialog with a
// table of AlarmClassDefs that can be added, edited or deleted,
// and a table that maps alarm classes to those AlarmClassDefs.
//
////////////////////////////////////////////////////////////

public class BAlarmClassMappingFE extends BWbFieldEditor
{
    public Type getType()
    {
        return TYPE;
    }

    //  Construction
    ////////////////////////////////////////////////////////////

    //
    // Create the definition table model, leaving out the sound column
    // when running in micro edition.  Layout a button
    // to pop up the dialog for making the mappings between AlarmClasses and
    // AlarmClassDefs.
    //
    ////////////////////////////////////////////////////////////
    public BAlarmClassMappingFE()
    {
        if (UiEnv.get().isMicroEdition())
        {
            defTableModel = new DefaultTableModel(new String[] {
                lexicon.getText("alarmClassMapper.name"),
                lexicon.getText("alarmClassMapper.icon"),
                lexicon.getText("alarmClassMapper.hyperlink")});
            isMicroEdition = true;
        }
        else
        {
            defTableModel = new DefaultTableModel(new String[] {
                lexicon.getText("alarmClassMapper.name"),
                lexicon.getText("alarmClassMapper.icon"),
                lexicon.getText("alarmClassMapper.hyperlink"),
                lexicon.getText("alarmClassMapper.sound")});
        }

        Command engCommand = new Command(this,
                lexicon.module, "commands.alarmClassMappingFE")
        {
            public CommandArtifact doInvoke()
            {
                // The popup is built once and reused, so the tables and their edits remain across
                // repeated openings of the dialog.
                if (popup == null)
                {
                    popup = createPopup();
                }
                // 3 = ok and cancel buttons, 1 = ok pressed
                if (BDialog.open(BAlarmClassMappingFE.this,
                        lexicon.getText("alarmClassMapper.title"),
                        popup, 3) == 1)
                {
                    // Only OK marks the editor as modified. Changes made in the tables before a
                    // cancel stay in the models.
                    BAlarmClassMappingFE.this.setModified();
                }
                return null;
            }
        };

        BButton engBtn = new BButton(engCommand, false, true);

        BGridPane layoutPane = new BGridPane(2);
        BLabel lbl = new BLabel(lexicon.getText("alarmClassMapper.mapping"));

        layoutPane.add("name", lbl);

        BToolBar baseToolbar = new BToolBar();
        baseToolbar.add("btn", engBtn);

        layoutPane.add("button", baseToolbar);

        setContent(layoutPane);
    }

    /**
     * Lay out the dialog popup with the Alarm Class Defs table and its add,
     * edit and delete buttons, and the Alarm Class Def mapping table.
     */
    public BWidget createPopup()
    {
        addDefCommand = new Command(this, lexicon.module, "commands.addDef")
        {
            public CommandArtifact doInvoke()
            {
                addAlarmClassDef();
                return null;
            }
        };

        BButton addDefBtn = new BButton(addDefCommand);

        editDefCommand = new Command(this, lexicon.module, "commands.editDef")
        {
            public CommandArtifact doInvoke()
            {
                editAlarmClassDef();
                return null;
            }
        };

        BButton editDefBtn = new BButton(editDefCommand);

        // Edit and delete stay disabled until a definition exists. addAlarmClassDef and
        // delAlarmClassDef keep this state current afterwards.
        editDefCommand.setEnabled(defTableModel.getRowCount() > 0);

        delDefCommand = new Command(this, lexicon.module, "commands.deleteDef")
        {
            public CommandArtifact doInvoke()
            {
                delAlarmClassDef();
                return null;
            }
        };

        BButton delDefBtn = new BButton(delDefCommand);

        delDefCommand.setEnabled(defTableModel.getRowCount() > 0);

        BEdgePane viewPane = new BEdgePane();

        // Alarm Class Defs Table

        BEdgePane defPane = new BEdgePane();
        BGridPane helpPane;
        helpPane = new BGridPane(3);
        helpPane.add("add",  addDefBtn);
        helpPane.add("edit", editDefBtn);
        helpPane.add("del",  delDefBtn);

        BTable table = new BTable(defTableModel, new Controller(this));

        defPane.setCenter(new BBorderPane(table));
        defPane.setBottom(new BBorderPane(helpPane));

        // Single selection matches editAlarmClassDef and delAlarmClassDef, which act on one
        // selected row only.
        defTableModel.getTable().setMultipleSelection(false);

        BTitlePane tp = new BTitlePane(
            lexicon.getText("alarmClassMapper.alarmClassDefs"), defPane);

        viewPane.setCenter(tp);

        // Alarm Class Def Mapping Table

        mapCommand = new Command(this,
                lexicon.module, "commands.mapAlarmClass")
        {
            public CommandArtifact doInvoke()
            {
                mapAlarmClass();
                return null;
            }
        };

        BButton mapBtn = new BButton(mapCommand);

        removeMapCommand = new Command(this,
                lexicon.module, "commands.deleteAlarmClassMap")
        {
            public CommandArtifact doInvoke()
            {
                deleteAlarmClassMap();
                return null;
            }
        };

        // Remove starts disabled until MappingTableController sees a selected row.
        removeMapCommand.setEnabled(false);

        BButton removeMapBtn = new BButton(removeMapCommand);

        BGridPane mappingPane = new BGridPane(3);
        mappingPane.add("b1", mapBtn);
        mappingPane.add("b3", removeMapBtn);

        BEdgePane mapPane = new BEdgePane();

        // Table
        BAlarmClassMappingFE.MappingTableController mtc =
                new BAlarmClassMappingFE.MappingTableController(this);

        BTable t1 = new BTable(mappingTableModel, mtc);

        t1.setPreferredSize(800, 800);
        mapPane.setCenter(new BBorderPane(t1));

        mapPane.setBottom(new BBorderPane(mappingPane));

        // The dialog is split vertically at 50, with definitions above and mappings below.
        BSplitPane sp = new BSplitPane(BOrientation.vertical, 50);

        sp.setWidget1(viewPane);

        BTitlePane tp2 = new BTitlePane(
            lexicon.getText("alarmClassMapper.alarmClassDefMapping"), mapPane);

        sp.setWidget2(tp2);

        return sp;
    }


    // Load and Save
    ////////////////////////////////////////////////////////////

    protected void doSetReadonly(boolean readOnly)
    {
    }

    // Loads a BAlarmClassMapping object and populates the defTableModel with
    // BAlarmClassDefs as configured and then populates the mappingTableModel
    // with the alarm class mappings
    //
    // @param value a BAlarmClassMapping object
    // @param context  the slot-local context
    protected void doLoadValue(BObject value, Context context)
    {
        // The value is assumed to be a BAlarmClassMapping; any other type fails the cast here
        // before any state is changed.
        BAlarmClassMapping acm = (BAlarmClassMapping) value;
        this.context = context;

        // load the alarm class definitions
        BAlarmClassDef[] children = (BAlarmClassDef[])
            acm.getAlarmClassDefinitions().getChildren(alarmClassDefClass ==  null ? (alarmClassDefClass = loadClass("com.tridium.alarm.ui.BAlarmClassDef")) : alarmClassDefClass);

        // Each row must have the same column layout as defTableModel: 3 columns in micro edition,
        // 4 otherwise, with the sound at index 3.
        for (int x = 0; x < children.length; x++)
        {
            if (isMicroEdition)
            {
                defTableModel.addRow(new Object[]
                {
                    SlotPath.unescape(children[x].getDefName()),
                    children[x].getAlarmIcon(),
                    children[x].getAlarmUrl()
                });
            }
            else
           {
                defTableModel.addRow(new Object[]
                {
                    SlotPath.unescape(children[x].getDefName()),
                    children[x].getAlarmIcon(),
                    children[x].getAlarmUrl(),
                    children[x].getAlarmSound()
                });
            }
        }

        defTableModel.updateTable();

        // create a map of the mapped alarm class
        SlotCursor map = acm.getAlarmClassDefMapping().getProperties();
        int row = 0;
        String alarmClass;
        BString definition;

        // Only BString properties of the mapping component are read. The property name is the
        // alarm class and the value is the definition name it maps to.
        while (map.next(stringClass ==  null ? (stringClass = loadClass("javax.baja.sys.BString")) : stringClass))
        {
            alarmClass = SlotPath.unescape(map.property().getName());
            definition = (BString) map.get();

            // Column 0 keeps the raw alarm class name. MappingTableModel only changes how that
            // column is returned from getValueAt.
            mappingTableModel.addRow(new Object[] {
                alarmClass, definition });
        }

        mappingTableModel.updateTable();
    }

    // Creates a new BAlarmClassMapping config object based on the selections from
    // the table and the content in the table.
    //
    // @param toObj should this always BAlarmClassMapping Config object
    // @param cx the context
    //
    // @return BAlarmClassMapping should be a configuration with the populated map
    // based on the mapping of configured objects and mapping information entered
    // into the table of the payload being saved

    protected BObject doSaveValue(BObject toObj, Context cx)
    {
        // Any failure here, such as two definition rows that escape to the same slot name, is
        // printed and rethrown so that no value is saved.
        try
        {
            BAlarmClassDef definition;
            BComponent defTable = new BComponent();
            String name;
            BOrd customIcon = null;
            BOrd customUrl = null;

            // The definition and mapping components are rebuilt from the table rows on every save,
            // so rows deleted in the dialog are dropped from the saved value.
            for (int i = 0; i < defTableModel.getRowCount(); i++)
            {
                definition = new BAlarmClassDef();
                // The name is escaped so that it is a valid slot name. The same escaped text is
                // used for the slot and for defName.
                name = SlotPath.escape((String) defTableModel.getValueAt(i, 0));
                customIcon = (BOrd) defTableModel.getValueAt(i, 1);
                customUrl = (BOrd) defTableModel.getValueAt(i, 2);
                definition.setDefName(name);
                definition.setAlarmIcon(customIcon);
                definition.setAlarmUrl(customUrl);

                if (!isMicroEdition)
                {
                    definition.setAlarmSound((BOrd) defTableModel.getValueAt(i, 3));
                }

                defTable.add(name, definition);
            }

            BComponent defMapTable = new BComponent();

            for (int i = 0; i < mappingTableModel.getRowCount(); i++)
            {
                // getAlarmClassName is used instead of getValueAt so the raw alarm class name
                // becomes the slot, not the display name.
                defMapTable.add(
                    SlotPath.escape(mappingTableModel.getAlarmClassName(i)),
                    (BString) mappingTableModel.getValueAt(i, 1));
            }

            BAlarmClassMapping toObject = (BAlarmClassMapping) toObj;

            toObject.setAlarmClassDefinitions(defTable);
            toObject.setAlarmClassDefMapping(defMapTable);

            return toObject;
        }

        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    // Internal

    ////////////////////////////////////////////////////////////

    /**
     * Helper method to make a popup dialog to edit/create an AlarmClassDef
     * @param name String to initialize the name field
     * @param def AlarmClassDef to initialize all the text fields
     */
    protected BWidget makeAlarmClassDefPane(String name,
                                                   BAlarmClassDef def)
    {
        // A null def gives empty fields from a default BAlarmClassDef, which is used when adding a
        // definition.
        if (def == null)
        {
            def = new BAlarmClassDef();
        }

        BGridPane table = new BGridPane(2);

        BLabel lbl1 = new BLabel(lexicon.getText("alarmClassMapper.name"));

        table.add("nameLbl", lbl1);

        BTextField nameField = new BTextField(name, 20);
        table.add("nameField", nameField);

        BLabel lbl2 = new BLabel(lexicon.getText("alarmClassMapper.icon"));

        table.add("iconLbl", lbl2);
        BOrdFE iconField = new BOrdFE();

        iconField.allowLinkButton(false);
        // The icon and sound fields offer only the file chooser. The hyperlink field gets an empty
        // chooser list.
        iconField.loadMenu(new TypeInfo[] {BFileOrdChooser.TYPE.getTypeInfo()});
        iconField.loadValue(def.getAlarmIcon());
        table.add("iconField", iconField);

        BLabel lbl3 = new BLabel(lexicon.getText("alarmClassMapper.hyperlink"));

        table.add("hyperlinkLbl", lbl3);

        BOrdFE hyperlinkSelect = new BOrdFE();
        hyperlinkSelect.allowLinkButton(false);
        hyperlinkSelect.loadMenu(new TypeInfo[0]);
        hyperlinkSelect.loadValue(def.getAlarmUrl());
        table.add("hyperlinkField", hyperlinkSelect);

        // The sound field exists only outside micro edition. Callers must not look up "soundField"
        // in micro edition.
        if (!isMicroEdition)
        {
            BLabel lbl4 = new BLabel(lexicon.getText("alarmClassMapper.sound"));
            table.add("soundLbl", lbl4);
            BOrdFE soundField = new BOrdFE();
            soundField.allowLinkButton(false);
            soundField.loadMenu(
                new TypeInfo[] {BFileOrdChooser.TYPE.getTypeInfo()});
            soundField.loadValue(def.getAlarmSound());
            table.add("soundField", soundField);
        }

        return table;
    }

    /**
     * Add a record to the Alarm Class Definition table.
     */
    protected void addAlarmClassDef()
    {
        BWidget dialogContent = makeAlarmClassDefPane("", null);

        // 3 = ok and cancel buttons, 2 = cancel pressed
        if (BDialog.open(this,
                         lexicon.getText("commands.addDef.label"),
                         dialogContent,
                         3) == 2)
        {
            return;
        }

        try
        {
           String name = ((BTextField) dialogContent.get("nameField"))
                .getText();

            BOrd icon = (BOrd) ((BOrdFE) dialogContent.get("iconField"))
                .saveValue();
            BOrd hyperlink = (BOrd) ((BOrdFE)
                dialogContent.get("hyperlinkField")).saveValue();
            BOrd sound = null;

            if (!isMicroEdition)
            {
                sound = (BOrd) ((BOrdFE) dialogContent.get("soundField"))
                    .saveValue();
                // The row width must match the model's columns: 4 with sound, 3 in micro edition.
                defTableModel.addRow(new Object[] {name, icon, hyperlink, sound});
            }
            else
            {
                 defTableModel.addRow(new Object[] {name, icon, hyperlink});
            }

            defTableModel.updateTable();

            // A row now exists, so edit and delete can be enabled without checking the count.
            editDefCommand.setEnabled(true);
            delDefCommand.setEnabled(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Edit a record in the Alarm Class Definition table.
     */
    protected void editAlarmClassDef()
    {
        // A negative row means nothing is selected. Both edit and delete then do nothing.
        int selectedRow = defTableModel.getTable().getSelection().getRow();

        if (selectedRow < 0)
        {
            return;
        }

        BAlarmClassDef def = new BAlarmClassDef();
        String name = (String) defTableModel.getValueAt(selectedRow, 0);
        BOrd icon = (BOrd) defTableModel.getValueAt(selectedRow, 1);
        BOrd href = (BOrd) defTableModel.getValueAt(selectedRow, 2);

        def.setDefName(name);
        def.setAlarmIcon(icon);
        def.setAlarmUrl(href);

        if (!isMicroEdition)
        {
            def.setAlarmSound((BOrd) defTableModel.getValueAt(selectedRow, 3));
        }

        // The name field shows the name as held in the table, which is the unescaped form.
        BWidget dialogContent = makeAlarmClassDefPane(def.getDefName(), def);

        // 3 = ok and cancel buttons, 2 = cancel pressed
        if (BDialog.open(this,
                         lexicon.getText("commands.editDef.label"),
                         dialogContent,
                         3) == 2)
        {
            return;
        }

        try
        {
            name = ((BTextField) dialogContent.get("nameField")).getText();

            BOrd newFile = (BOrd) ((BOrdFE) dialogContent.get("iconField"))
                .saveValue();
            BOrd newHref = (BOrd) ((BOrdFE) dialogContent.get(
                "hyperlinkField")).saveValue();

            defTableModel.setValueAt(selectedRow, 0, name);
            defTableModel.setValueAt(selectedRow, 1, newFile);
            defTableModel.setValueAt(selectedRow, 2, newHref);

            if (!isMicroEdition)
            {
                BOrd s = (BOrd) ((BOrdFE) dialogContent.get("soundField")).saveValue();
                defTableModel.setValueAt(selectedRow, 3, s);
            }

            defTableModel.updateTable();
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Remove a record from the Alarm Class Def table.
     */
    protected void delAlarmClassDef()
    {
        int selectedRow = defTableModel.getTable().getSelection().getRow();

        if (selectedRow < 0)
        {
            return;
        }

        // Check if the row being deleted is mapped

        String def = (String) defTableModel.getValueAt(selectedRow, 0);

        // The row's name is read before removal because it is needed afterwards to drop mappings
        // that point at this definition.
        defTableModel.removeRow(selectedRow);
        defTableModel.updateTable();
        delDefCommand.setEnabled(defTableModel.getRowCount() > 0);
        editDefCommand.setEnabled(defTableModel.getRowCount() > 0);

        try
        {
            // Iterating from the end keeps the indexes of rows not yet visited valid when a row is
            // removed.
            for (int i = mappingTableModel.getRowCount() - 1; i >= 0; i--)
            {
                // Mapping values are BStrings, so toString gives the definition name to compare
                // against.
                if (def.equals(mappingTableModel.getValueAt(i, 1).toString()))
                {
                    mappingTableModel.removeRow(i);
                    mappingTableModel.updateTable();
                }
            }
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Map an alarm definition to an alarm class.
     */
    protected void mapAlarmClass()
    {
        BTextDropDown alarmDefs = new BTextDropDown( false );

        for (int i = 0; i < defTableModel.getRowCount(); i++ )
        {
            String val = (String) defTableModel.getValueAt( i, 0 );
            alarmDefs.getList().addItem (val );

            // The first definition is preselected. With no definitions the text stays empty.
            if (i == 0)
            {
                alarmDefs.setText( val );
            }
        }

        BAlarmClassFE alarmClass = new BAlarmClassFE();

        // The field editor is attached only while its value loads, then detached so it can be
        // added to the grid pane below, since a widget has only one parent.
        add ("fe", alarmClass);

        alarmClass.loadValue (BString.make("defaultAlarmClass"));

        remove (alarmClass);


        BGridPane table = new BGridPane(2);

        BLabel lbl1 = new BLabel(lexicon.getText("alarm.alarmClass"));

        table.add("acLbl", lbl1);

        table.add("ac", alarmClass);

        BLabel lbl2 = new BLabel(lexicon.getText("alarmClassMapper.definition"));

        table.add("defLbl", lbl2);

        table.add("def", alarmDefs);

        // 3 = ok and cancel buttons, 2 = cancel pressed
        if (BDialog.open(this,
                         lexicon.getText("commands.mapAlarmClass"),
                         table,
                         3) == 2)
        {
            return;
        }

        try
        {
            // need the string representation
            String acName = alarmClass.saveValue().toString( context );
            String defName = alarmDefs.getText();

            //Look for same alarm class
            for (int i = 0; i < mappingTableModel.getRowCount(); i++ )
            {
                //remove record if it exists
                if (mappingTableModel.getAlarmClassName(i).equals(acName))
                {
                    mappingTableModel.removeRow(i);
                    mappingTableModel.updateTable();
                }
            }

            // The definition is stored as a BString, which is the type doLoadValue reads and
            // doSaveValue casts to.
            mappingTableModel.addRow(
                new Object[] {acName, BString.make(defName)});
            mappingTableModel.updateTable();
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Delete the selected alarm map.
     */
    protected void deleteAlarmClassMap()
    {
        try
        {
            int selectedRow = mappingTableModel.getTable().getSelection()
                .getRow();

            if (selectedRow < 0)
            {
                return;
            }

            mappingTableModel.removeRow(selectedRow);
            mappingTableModel.updateTable();
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    // Member data
    ////////////////////////////////////////////////////////////

    protected BWidget popup;
    protected Context context;
    protected boolean isMicroEdition = false;
    protected Command mapCommand;
    protected Command removeMapCommand;
    protected Command addDefCommand;
    protected Command editDefCommand;
    protected Command delDefCommand;

    /*
     * This is a custom table model class that overrides the getValueAt method
     * so the alarm class column shows the display name of the alarm class.
     */
    protected MappingTableModel mappingTableModel = new MappingTableModel(this);
    protected DefaultTableModel defTableModel;


    // Class::forName() support
    ////////////////////////////////////////////////////////////

     static Class alarmClassDefClass;
     static Class stringClass;
     static Class alarmConsoleClass;

    public static final Type TYPE = Sys.loadType
    (
      (BAlarmClassMappingFE.class)
    );


    /**
     * The lexicon is taken from the BAlarmConsole module, so all keys here are looked up in that
     * module.
     */
    public static final UiLexicon lexicon =
        new UiLexicon(
            (alarmConsoleClass == null
                ? (alarmConsoleClass = loadClass("com.tridium.alarm.ui.BAlarmConsole"))
                : alarmConsoleClass));



    ////////////////////////////////////////////////////////////
    // For Mapping Alarm Classes and Alarm Def table
    ////////////////////////////////////////////////////////////


    /**
     * MappingTableModel shows the display name of the alarm class.
     */
    static class MappingTableModel
        extends DefaultTableModel
    {
        BAlarmService alarmService;

        /**
         * Constructor.
         */
        public MappingTableModel(BAlarmClassMappingFE aFER)
        {
            super(new String[]
                  {lexicon.getText("alarmClassMapper.alarmClass"),
                   lexicon.getText("alarmClassMapper.definition")});
            this.aFER = aFER;
            alarmService = null;
        }

        /**
         * For the alarm class column, return the display name of the alarm
         * class as provided by the alarm service.
         * @param row Row number of the selected row
         * @param col Column number of the selected column
         * @return Returns an object that describes a row-column combination
         * as either a String or BObject.
         */
        public synchronized Object getValueAt(int row, int col)
        {
            //Adjusting the alarm class column will show only its own display name
            if (col == 0)
            {
                String tmpAlarm = super.getValueAt(row, col).toString();

                // The display name comes from the alarm service. A raw name such as
                // "defaultAlarmClass" may therefore show differently from the name that is saved.
                return getAlarmService().getAlarmClassDisplayName(BString.make(tmpAlarm), null).toString();
            }

            return super.getValueAt(row, col);
        }

        /**
         * This returns the stored name, bypassing the display name mapping in getValueAt. Saving
         * depends on it.
         */
        public String getAlarmClassName(int rowNum)
        {
            return super.getValueAt(rowNum, 0).toString();
        }

        /*
        *  Get the AlarmService relative to the active ord of the workbench shell
        */
        private BAlarmService getAlarmService()
        {
            // The service is resolved once relative to the shell's active ord and then cached for
            // the life of this model.
            if (alarmService == null)
            {
            	alarmService = (BAlarmService)
                     BOrd.make(aFER.getWbShell().getActiveOrd(), "service:alarm:AlarmService").get();
            }
            return alarmService;
        }


        //        Member variables
        private final BAlarmClassMappingFE aFER;

    }

    //  Mouse controller
    ////////////////////////////////////////////////////////////

    static class Controller
        extends TableController
    {
        Controller(BAlarmClassMappingFE aFER)
        {
            this.aFER = aFER;
        }

        public void mouseReleased(BMouseEvent event)
        {
            super.mouseReleased(event);

            // Edit and delete follow whether any definition row is selected after each mouse
            // release.
            if (getTable().getSelection().getRowCount() > 0)
            {
                aFER.editDefCommand.setEnabled(true);
                aFER.delDefCommand.setEnabled(true);
            }
            else
            {
                aFER.editDefCommand.setEnabled(false);
                aFER.delDefCommand.setEnabled(false);
            }
        }

        protected void cellReleased(BMouseEvent event, int row, int col)
        {
            super.cellReleased(event, row, col);

            // A double click opens the edit dialog for the selected row, the same as the edit
            // button.
            if (event.getClickCount() == 2)
            {
                aFER.editAlarmClassDef();
            }
        }

        //	Member variables

        private final BAlarmClassMappingFE aFER;
    }

    static class MappingTableController
        extends TableController
    {
        MappingTableController(BAlarmClassMappingFE aFER)
        {
            this.aFER = aFER;
        }

        public void mouseReleased(BMouseEvent event)
        {
            super.mouseReleased(event);

            if (getTable().getSelection().getRowCount() > 0)
            {
                aFER.removeMapCommand.setEnabled(true);
            }
            else
            {
                aFER.removeMapCommand.setEnabled(false);
            }
        }

        private final BAlarmClassMappingFE aFER;
    }

    /**
     * The loaded classes are cached in the static fields above. A missing class is rethrown as an
     * error, since these classes are required for the lexicon to load.
     */
    private static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

/*
 * Non-modal Workbench dialog that searches below a base component by name and type, and lists
 * matching paths with their icons. Pressing Enter in the name field fires the find action, whose
 * doFind runs FindCommand, and the Find button runs that command directly. The command builds a
 * BQL query from the name text and type spec, resolves it against the base's nav ord and refills a
 * one-column table model. Double-click or Enter on a result hyperlinks the shell to that path. The
 * last type searched and the last screen bounds are static, so they carry over to the next finder
 * opened.
 */
package com.tridium.workbench.util;

import com.tridium.workbench.fieldeditors.BTypeSpecFE;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.gx.BImage;
import javax.baja.gx.IRectGeom;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.commands.ReflectCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.options.BMruTextDropDown;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DefaultTableModel;
import javax.baja.ui.table.TableController;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

public class BComponentFinder extends BDialog
{
    public BComponentFinder()
    {
        // Construction without a shell and base is rejected; use open or the three-argument
        // constructor.
        throw new IllegalStateException();
    }

    ///////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////

    public static void open(BWbShell shell, String title, BComponent component)
    {
        BComponentFinder finder = new BComponentFinder(shell, title, component);

        // Bounds saved by close on an earlier finder are reused, so the dialog reappears where it
        // last was; the first open centers it on the shell.
        if (lastBounds == null) {
            finder.setBoundsCenteredOnOwner();
        } else {
            finder.setScreenBounds(lastBounds.x(), lastBounds.y(), lastBounds.width(), lastBounds.height());
        }
        finder.open();
    }

    public BComponentFinder(BWbShell shell, String text, BComponent base)
    {
        // The false flag builds the dialog non-modal.
        super(shell, text, false);
        this.shell = shell;
        this.base = base;
        this.findCommand = new FindCommand(this, this);

        model = new DefaultTableModel(new String[]{""});
        table = new BTable(model);
        table.setController(new Controller(this));
        table.setHeaderVisible(false);
        table.setMultipleSelection(false);

        // These facets make BComponent the type editor's target type and ask the editor to list
        // abstract types too.
        BFacets facets = BFacets.make(
            BFacets.make("targetType", baseType.toString()),
            "showAbstract",
            BBoolean.TRUE);

        // Find By Name
        name = new BMruTextDropDown("componentFinder");
        // Enter in the name editor fires the find action, which ends in the same FindCommand as
        // the Find button.
        linkTo(name.getEditor(), BTextField.actionPerformed, find);

        // Find By Type
        spec = new BTypeSpecFE();
        // Preloaded from the static lastType, so the type from the previous search shows again.
        spec.loadValue(lastType, facets);

        BGridPane grid = new BGridPane(2);
        grid.setStretchColumn(1);
        grid.setHalign(BHalign.left);
        grid.setColumnAlign(BHalign.fill);
        grid.setValign(BValign.top);
        grid.add(null, new BLabel(lex.getText("componentFinder.name"), BHalign.left));
        grid.add(null, name);
        grid.add(null, new BLabel(lex.getText("componentFinder.type"), BHalign.left));
        grid.add(null, spec);

        BGridPane buttons = new BGridPane(1);
        buttons.setValign(BValign.top);
        buttons.add(null, new BButton(findCommand));

        BEdgePane p = new BEdgePane();
        p.setCenter(grid);
        p.setRight(new BBorderPane(buttons, 0, 0, 0, 10));

        BEdgePane fpane = new BEdgePane();
        fpane.setTop(new BBorderPane(p, 15, 10, 15, 10));
        fpane.setCenter(new BBorderPane(BTitlePane.makePane(lex.getText("componentFinder.results"), table), 0, 10, 0, 10));

        BGridPane bb = new BGridPane(1);
        bb.add(null, new BButton(new ReflectCommand(this, lex.getText("componentFinder.close"), "close")));

        BEdgePane all = new BEdgePane();
        all.setTop(new BWizardHeader(wizIcon, lex.getText("componentFinder.wizardTitle")));
        all.setCenter(fpane);
        all.setBottom(new BBorderPane(bb));

        setContent(all);
    }

    public Type getType()
    {
        return TYPE;
    }

    public void computePreferredSize()
    {
        setPreferredSize(500, 400);
    }

///////////////////////////////////////////////////////////////
// Find
///////////////////////////////////////////////////////////////

    public void find()
    {
        // Goes through the find action, so the framework calls doFind, which runs the command.
        invoke(find, null, null);
    }

    public void doFind()
    {
        findCommand.invoke();
    }

///////////////////////////////////////////////////////////////
// Closing
///////////////////////////////////////////////////////////////

    public void windowClosing(BWindowEvent event)
    {
        close();
    }

    /**
     * Both the Close button, through the ReflectCommand on "close", and the window close box end
     * here, so the bounds are saved however the dialog is dismissed.
     */
    public void close()
    {
        // record last bounds
        lastBounds = getScreenBounds();
        super.close();
    }

///////////////////////////////////////////////////////////////
// Hyperlink
///////////////////////////////////////////////////////////////

    public void hyperlink(int row)
    {
        // hyperlink ignores a negative row.
        if (row < 0) {
            return;
        }

        // Column 0 holds the toPathString of the hit, so the ord becomes the base's nav ord
        // followed by a slot path.
        String slotName = (String)model.getValueAt(row, 0);

        //hyperlink, build nav ord for slot cursor
        BOrd ordSlotCursor = BOrd.make(base.getNavOrd(), "slot:" + slotName);

        shell.hyperlink(ordSlotCursor);
    }

    /**
     * Lets the default table handling run first, then turns Enter and double-click into hyperlink
     * calls on the owning finder.
     */
    static class Controller
        extends TableController
    {
        private final BComponentFinder owner;

        Controller(BComponentFinder owner)
        {
            this.owner = owner;
        }

        public void handleEnter(BKeyEvent event)
        {
            super.handleEnter(event);
            // Enter carries no row, so the current selection row is used.
            owner.hyperlink(getSelection().getRow());
        }

        public void cellDoubleClicked(BMouseEvent event, int row, int col)
        {
            super.cellDoubleClicked(event, row, col);
            owner.hyperlink(row);
        }
    }

    /**
     * Command behind the Find button and the find action; it reads the owner's name and type
     * editors and refills the owner's model.
     */
    static class FindCommand
        extends Command
    {
        private final BComponentFinder owner;

        public FindCommand(BComponentFinder owner, BWidget widget)
        {
            super(widget, lex.getText("componentFinder.find"));
            this.owner = owner;
        }

        /**
         * @see Command#doInvoke()
         */
        public CommandArtifact doInvoke() throws Exception
        {
            // Old hits and selection are cleared first, so a search that finds nothing leaves no
            // stale rows.
            owner.model.removeAllRows();
            owner.table.getSelection().deselectAll();
            owner.table.relayout();
            String nameStr = owner.name.getTextAndSave();
            StringBuffer query = new StringBuffer("bql:select toPathString,icon.encodeToString");
            BTypeSpec spec = (BTypeSpec)owner.spec.saveValue();
            // A null type spec falls back to BComponent, so all components are searched.
            if ( spec.isNull() )
            {
                spec = baseType;
            }

            //store the type just selected
            lastType = spec;

            // Example: name ahu and no type give "bql:select toPathString,icon.encodeToString
            // from" plus the BComponent spec plus " where name like 'ahu'"; an empty name drops
            // the where clause.
            query.append(" from ").append(spec);
            if ( nameStr.length() > 0 )
            {
                query.append(" where name like '").append(nameStr).append("'");
            }

            BOrd ord = BOrd.make(query.toString());
            // The query ord is appended to the base's nav ord, so the search is scoped below the
            // base, and the resulting collection is read as a table.
            BITable results = ((BICollection)BOrd.make(owner.base.getNavOrd(), ord).resolve(owner.base).get()).toTable();
            for (int i = 0; i < results.size(); i++)
            {
                // Column 1 is the encoded icon string, parsed back into an ord list to build the
                // row image; column 0 is the path shown as text.
                BImage icon = BImage.make(BOrdList.make(results.get(i, results.getColumns().get(1)).toString()));
                owner.model.addRow(icon, new String[]{results.get(i, results.getColumns().get(0)).toString()});
            }
            owner.table.relayout();
            return null;
        }
    }

    // ------------ FIELDS ---------------------------------------------------

    public static final Action find = newAction(0, null, null);
    public static final Type TYPE = Sys.loadType(BComponentFinder.class);

    private static BImage wizIcon = BImage.make("module://icons/x32/magnifyingGlass.png");
    private static Lexicon lex = Lexicon.make("workbench");
    /**
     * Shared by every finder; null until the first one closes.
     */
    private static IRectGeom lastBounds;
    private static BTypeSpec baseType = BComponent.TYPE.getTypeSpec();
    private static BTypeSpec lastType = baseType;

    private BWbShell shell;
    private BComponent base;
    private FindCommand findCommand;
    private String result = null;

    private BTable table;
    private DefaultTableModel model;

    private BMruTextDropDown name;
    private BTypeSpecFE spec;
}

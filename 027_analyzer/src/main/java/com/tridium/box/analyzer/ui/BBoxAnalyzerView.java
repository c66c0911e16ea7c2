/*
 * Shows a live table of frame records published by the viewed BBoxAnalyzer, with Pause and Clear
 * buttons beneath it. handleComponentEvent picks up events on the analyzer's newFrame slot and
 * hands each frame to the UI thread. There the frame is appended to the shared records array, the
 * array is trimmed to the analyzer's view log limit, and the table is refreshed. The inner Model,
 * Renderer and Controller all read that same array by row index: Model supplies cell text and row
 * icons, Renderer colors rows, and Controller opens a detail dialog. A volatile pause flag, set by
 * PauseCmd and cleared on load, gates intake, and writeExport dumps a snapshot of the records as
 * text.
 */
package com.tridium.box.analyzer.ui;

import com.tridium.box.BBoxRecordType;
import com.tridium.box.analyzer.BBoxAnalyzer;
import com.tridium.box.analyzer.BBoxFrameRecord;
import com.tridium.ui.UiEnv;

import java.io.PrintWriter;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAccelerator;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.BTitlePane;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;
import javax.baja.nre.util.TextUtil;
import javax.baja.workbench.view.BWbComponentView;

public final class BBoxAnalyzerView
    extends BWbComponentView
{
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BBoxAnalyzerView.class);

////////////////////////////////////////////////////////////////
// BComponentView
////////////////////////////////////////////////////////////////

    @Override
    protected final void doLoadValue(BObject value, Context cx) throws Exception
    {
        // Each load of a value starts unpaused, so frames from the newly viewed analyzer begin
        // reaching the table at once.
        pause = false;
    }

    @Override
    public final void handleComponentEvent(BComponentEvent e)
    {
        // Only events from the currently viewed analyzer with id 5 on its newFrame slot are
        // handled; every other event falls through untouched.
        if (e.getSourceComponent() == getAnalyzer()
         && e.getId() == 5
         && e.getSlot() == BBoxAnalyzer.newFrame)
        {
            // While paused, frames are dropped rather than buffered, so frames that arrive during
            // a pause never appear after resuming.
            if (pause)
                return;

            final BBoxFrameRecord event = (BBoxFrameRecord)e.getValue();
            if (event == null)
                return;

            // The records array and the table are only changed inside this runnable, which runs
            // later on the UI thread rather than on the thread delivering the event.
            UiEnv.get().invokeLater(new Runnable() {
                public final void run()
                {
                    records.add(event);
                    // Oldest records are removed from the front until the count fits the limit; if
                    // the limit drops from 100 to 50 while 100 rows are held, the next frame makes
                    // 101 and the loop removes 51.
                    while (records.size() > getAnalyzer().getViewLogLimit())
                        records.remove(0);
                    updateTable();
                }
            });
        }
    }

////////////////////////////////////////////////////////////////
// Record Model
////////////////////////////////////////////////////////////////

    private final class Model
        extends TableModel
    {
        private BBoxFrameRecord dummyEvent;  // used for columns, which is constant for the run-time instance of this
        private Property[] props;

        private final void init()
        {
            dummyEvent = new BBoxFrameRecord();
            // The column set is read once from a fresh record, so every row shares these
            // properties and the columns stay fixed for the life of the model.
            props = dummyEvent.getFrozenPropertiesArray();
        }

        private Model() { init(); }

        public int getColumnCount() { return props.length; }


        public String getColumnName(int col)
        {
            return props[col].getDefaultDisplayName(null);
        }


        public int getRowCount() { return records.size(); }

        public Object getValueAt(int row, int col)
        {
            // Table cells fetch values with the trim flag set, while the dialog and export paths
            // pass false.
            BValue value = getValFromProp((BBoxFrameRecord)records.get(row), props[col], true);
            if (value instanceof BString)
            {
                BString valueAsBString = (BString)value;
                // Strings longer than maxCellStrSize (200) are cut: a 250-character value keeps
                // its first 199 characters plus "...", giving 202, while a value of exactly 200 is
                // left whole.
                if (valueAsBString.getString().length() > maxCellStrSize)
                    value = BString.make(valueAsBString.getString().substring(0,maxCellStrSize-1) + "...");
            }
            return value;
        }


        public BImage getRowIcon(int row)
        {
             BBoxFrameRecord rec = (BBoxFrameRecord)records.get(row);
             BBoxRecordType messageType = rec.getRecordType();
             // Only request and response records get an arrow icon; error and any other type get
             // the blank icon.
             if (messageType == BBoxRecordType.request)
                 return requestIcon;
             else if (messageType == BBoxRecordType.response)
                 return responseIcon;
             else
                 return blankIcon;
        }
    }

////////////////////////////////////////////////////////////////
// Renderer
////////////////////////////////////////////////////////////////

    private final class Renderer
        extends TableCellRenderer
    {
        public BBrush getBackground(Cell cell)
        {
            // Row background follows the record type, with the status brush as the fallback for
            // any type not matched above.
            BBoxRecordType messageType = ((BBoxFrameRecord)records.get(cell.row)).getRecordType();
            if (messageType == BBoxRecordType.request)
                return requestBrush;
            else if (messageType == BBoxRecordType.response)
                return responseBrush;
            else if (messageType == BBoxRecordType.error)
                return errorBrush;
            else
                return statusBrush;
        }
    }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

    private final class Controller
        extends TableController
    {
        protected void cellDoubleClicked(BMouseEvent e, int row, int col)
        {
            // Two-column grid pairs each property name label with its value label, one row per
            // property.
            BGridPane nameValContainer = new BGridPane(2);

            BBoxFrameRecord frameRec = (BBoxFrameRecord)records.get(row);
            // Properties come from the clicked record itself, not from the model's column list,
            // and values are shown untrimmed and without the cell cut-off.
            Property[] props = frameRec.getFrozenPropertiesArray();

            for (int p = 0; p < props.length; p++)
            {
                nameValContainer.add(null, new BLabel(props[p].getDefaultDisplayName(null)+": ", BHalign.left));
                nameValContainer.add(null, new BLabel(getValFromProp(frameRec, props[p], false).toString(), BHalign.left));
            }

            // The scroll pane inside a pane with a 550 by 600 minimum lets long records scroll
            // inside the dialog.
            BConstrainedPane pane = new BConstrainedPane(new BScrollPane(nameValContainer));
            pane.setMinSize(550, 600);
            BDialog.open(BBoxAnalyzerView.this, lex.getText("box.analyzer.view.dlg.title"), pane, 1);
        }
    }



////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

    private final class PauseCmd
        extends ToggleCommand
    {
        private PauseCmd(BWidget owner)
        {
            super(owner, lex.getText("box.analyzer.view.cmd.pause.label"),
                          BImage.make(BIcon.std("mediaPause.png")),
                          BAccelerator.DEFAULT,
                          lex.getText("box.analyzer.view.cmd.pause.description"));
        }

        /**
         * Selecting the toggle updates the button state and also sets the shared pause flag that
         * handleComponentEvent checks before queuing a frame.
         */
        public synchronized void setSelected(boolean s)
        {
            super.setSelected(s);
            pause = s;
        }
    }

    private final class ClearCmd
        extends Command
    {
        private ClearCmd(BWidget owner)
        {
            super(owner, lex.getText("box.analyzer.view.cmd.clear.label"),
                          BImage.make(BIcon.std("delete.png")),
                          BAccelerator.DEFAULT,
                          lex.getText("box.analyzer.view.cmd.clear.description"));
        }

        public CommandArtifact doInvoke()
            throws Exception
        {
            // Removes every record and refreshes, so the table shows no rows until new frames
            // arrive.
            records.clear();
            updateTable();
            return null;
        }
    }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

    private final void updateTable()
    {
        // Notifies the model of the change, scrolls toward the last row and refits the column
        // widths; every change to records is followed by this call.
        model.updateTable();
        table.ensureRowIsVisible(model.getRowCount());
        table.sizeColumnsToFit();
    }

    private final BValue getValFromProp(BBoxFrameRecord rec, Property prop, boolean trimTrailingLineLineFeed)
    {
        // All cell, dialog and export text is produced by the record's own propToString using the
        // view's current context.
        return rec.propToString(prop, getCurrentContext(), trimTrailingLineLineFeed);
    }

    /**
     * The cast fails if the loaded value is not a BBoxAnalyzer.
     */
    private final BBoxAnalyzer getAnalyzer() { return (BBoxAnalyzer)getCurrentValue(); }

    /**
     * Package-level accessors for the cell cut-off size and for a given view's pause flag.
     */
    static final int getMaxCellStrSize()
    {
        return maxCellStrSize;
    }

    static final boolean isPaused(BBoxAnalyzerView view)
    {
        return view.pause;
    }

////////////////////////////////////////////////////////////////
// Interface
////////////////////////////////////////////////////////////////


    public void writeExport(PrintWriter out)
    {
        // Works on a trimmed copy of the records, so later changes to the live array do not affect
        // an export in progress.
        BBoxFrameRecord[] recs = (BBoxFrameRecord[])records.copy().trim();

        // With no records, nothing at all is written.
        if (recs.length == 0)
            return;

        // Use the first record in the array to get the properties to determine
        // which properties will be visible (i.e., which cells will be populated
        // per record). It is assumed none of the exported records have zero
        // properties.
        Property[] props = recs[0].getFrozenPropertiesArray();

        // Each record is printed as one "Name: value" line per property, followed by a blank line.
        for (int r = 0 ; r < recs.length; r++)
        {
            for (int p = 0; p < props.length; p++)
            {
                out.print(props[p].getDefaultDisplayName(null));
                out.print(": ");

                // Indent every continuation line of a multi-line property value
                String[] multiLineVal = TextUtil.splitAndTrim(getValFromProp(recs[r], props[p], false).toString(), '\n');
                // A value of "a\nb" prints as "Name: a", then a line of six spaces followed by
                // "b".
                for (int l = 0; l < multiLineVal.length; l++)
                {
                    if (l > 0)
                        out.print("      ");
                    out.println(multiLineVal[l]);
                }
            }

            out.println();
        }
    }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
    private static final Lexicon lex = Lexicon.make(BBoxAnalyzerView.class);

    /**
     * Row icons: right arrow for requests, left arrow for responses, blank for everything else.
     */
    private final static BImage requestIcon = BImage.make(BIcon.std("arrowRight.png"));
    private final static BImage responseIcon = BImage.make(BIcon.std("arrowLeft.png"));
    private final static BImage blankIcon = BImage.make(BIcon.std("blank.png"));


    /**
     * Light red marks requests, light green responses, tomato errors, and light yellow any other
     * record type.
     */
    private final static BBrush requestBrush = BColor.make(255, 220, 220).toBrush();
    private final static BBrush responseBrush = BColor.make(230, 255, 230).toBrush();
    private final static BBrush statusBrush = BColor.lightYellow.toBrush();
    private final static BBrush errorBrush = BColor.tomato.toBrush();

    /**
     * Longest string shown in a table cell before it is cut and given "...".
     */
    private static final int maxCellStrSize = 200;


    /**
     * Shared log of BBoxFrameRecord rows, oldest first; Model, Renderer, Controller and
     * writeExport index into it directly.
     */
    private Array records;
    private TableModel model;
    private BTable table;
    private Renderer renderer;
    
    /**
     * Volatile so that writes from PauseCmd and doLoadValue are visible to handleComponentEvent,
     * which may run on another thread.
     */
    private volatile boolean pause;

    {
        // Runs before the constructor body, so the table, model and renderer already exist when
        // the constructor wires them together.
        records = new Array(BBoxFrameRecord.class);
        model = new Model();
        table = new BTable(model);
        renderer = new Renderer();
        pause = false;
    }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

    public BBoxAnalyzerView()
    {
        // Single selection only; a double-click goes to the controller, which opens the detail
        // dialog for that one row.
        table.setCellRenderer(renderer);
        table.setMultipleSelection(false);
        table.setController(new Controller());

        BEdgePane edgePane = new BEdgePane();
        BTitlePane tp = BTitlePane.makePane(lex.getText("box.analyzer.view.title"), table);
        edgePane.setCenter(tp);

        // Three-column grid with 10-pixel gaps, holding the Pause toggle and the Clear button.
        BGridPane buttonGrid = new BGridPane(3);
        buttonGrid.setColumnGap(10);

        buttonGrid.add(null, new BToggleButton(new PauseCmd(this)));
        buttonGrid.add(null, new BButton(new ClearCmd(this)));

        BBorderPane buttonBorderPane = new BBorderPane(buttonGrid, 5, 5, 5, 5);
        edgePane.setBottom(buttonBorderPane);

        setContent(edgePane);
    }
}

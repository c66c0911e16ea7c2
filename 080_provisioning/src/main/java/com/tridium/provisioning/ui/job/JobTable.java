/*
 * Builds the table widgets used to list jobs and to show job logs. The list-table factories pair a
 * BCommandBoundTable with a ListTableController and a ListTableRenderer. The controller hit-tests
 * the mouse in one chosen buttons column, records which row's open or dispose icon is hovered and
 * whether the mouse is down, and invokes the matching command on release. The renderer reads that
 * same state to paint the icons and their bevelled borders. On the log side, a JobLog is decoded
 * into LogModel rows and shown through LogController, which opens a detail dialog on double-click;
 * static helpers map job states and log items to status icons.
 */
package com.tridium.provisioning.ui.job;

import com.tridium.platform.ui.util.BCommandBoundTable;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.WidgetTheme;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobLog;
import javax.baja.job.JobLogItem;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;

/**********************************************************************
 * JobTable
 **********************************************************************/

public class JobTable
{
  /**
   * Status icons returned by stateToIcon and itemToIcon; messageIcon is the fallback for log items
   * whose id matches none of itemToIcon's cases.
   */
  public static final BImage unknownIcon  = BImage.make("module://icons/x16/job/unknown.png");
  public static final BImage runningIcon  = BImage.make("module://icons/x16/job/running.png");
  public static final BImage canceledIcon = BImage.make("module://icons/x16/job/failed.png");
  public static final BImage successIcon  = BImage.make("module://icons/x16/job/success.png");
  public static final BImage failedIcon   = BImage.make("module://icons/x16/job/failed.png");
  public static final BImage messageIcon  = BImage.make("module://icons/x16/info.png");

  /**
   * Drawn in a list table's buttons column only when the controller holds an open or dispose
   * command; each sits in an 18-pixel slot near the right edge of the cell.
   */
  public static final BImage openIcon     = BImage.make("module://icons/x16/doubleArrowRight.png"); 
  public static final BImage disposeIcon  = BImage.make("module://icons/x16/close.png");

//////////////////////////////////////////////////////////////////////////
// Factories
//////////////////////////////////////////////////////////////////////////
 
  public static BCommandBoundTable makeListTable(TableModel model, CommandBindings bindings, int col,
    Command openCommand, Command disposeCommand)
  {
    // Uses the caller's bindings, so commands already registered there act on the new table as
    // well.
    return makeListTable(model, new ListTableController(bindings, col, openCommand, disposeCommand));
  }
  
  public static BCommandBoundTable makeListTable(TableModel model, int col,
    Command openCommand, Command disposeCommand)
  {
    // Same as above, but with a new, empty CommandBindings instead of a shared one.
    return makeListTable(model, new ListTableController(new CommandBindings(), col, openCommand, disposeCommand));
  }

  /**
   * The renderer casts the table's controller to ListTableController on every paint, which is why
   * this overload takes that type rather than any TableController.
   */
  public static BCommandBoundTable makeListTable(TableModel model, ListTableController controller)
  {
    BCommandBoundTable table = new BCommandBoundTable(model, controller);
    table.setCellRenderer(new ListTableRenderer());
    return table;
  }

  public static void showLogDialog(BWidget owner, String encoded)
    throws Exception
  {
    // Decoding failures propagate as the declared Exception, and no dialog opens.
    showLogDialog(owner, JobLog.decode(encoded));
  }

  public static void showLogDialog(BWidget owner, BJob job)
    throws Exception
  {
    // Reads the job's log, turns it into its encoded string form and passes it through the String
    // overload, which decodes it again.
    showLogDialog(owner, job.readLog().toString());
  }

  public static void showLogDialog(BWidget owner, JobLog jl)
  {
    BConstrainedPane pane = new BConstrainedPane(makeLogDisplay(jl));
    // Fixes the dialog content at 800 by 400 pixels instead of sizing the dialog to the log.
    pane.setFixedSize(800, 400);
    BDialog.open(owner, lexJobLog, pane, 1);
  }

  public static BTable makeLogDisplay(JobLog jl)
  {
    // Each call builds its own model and controller, so separate displays share no row state.
    return new BTable(new LogModel(jl), new LogController());
  }

  public static BTable makeLogDisplay()
  {
    // Starts with zero rows; fill it later through the LogModel load methods.
    return new BTable(new LogModel(), new LogController());
  }

//////////////////////////////////////////////////////////////////////////
// Log Controller
//////////////////////////////////////////////////////////////////////////
  
  private static class LogController
    extends TableController
  {
    public void cellDoubleClicked(BMouseEvent e, int row, int col)
    {
      LogModel   lm = (LogModel)getModel();
      // The row index goes straight into the model's items array, the same assumption getValueAt
      // makes about row order.
      JobLogItem ji = lm.items[row];
      
      // Shows the item's full toString text in a 40 by 80 editor pane, not the first-line text the
      // table cells show.
      BTextEditor    te = new BTextEditor(ji.toString(), false);
      BTextEditorPane tp = new BTextEditorPane(te, 40, 80);
      BDialog.open(getTable(), lexLogDetails, tp, 1);
    }
  }

  
//////////////////////////////////////////////////////////////////////////
// Log Table Model
//////////////////////////////////////////////////////////////////////////

  public static class LogModel
    extends TableModel
  {
    public LogModel() {}
    
    public LogModel(JobLog jl)
    {
      load(jl);
    }
    
    /**
     * The overloads funnel down: a job is read to its encoded log string, the string is decoded to
     * a JobLog, and that JobLog does the actual loading.
     */
    public void load(BJob job)
      throws Exception
    {
      load(job.readLog().toString());
    }

    public void load(String encoded)
      throws Exception
    {
      load(JobLog.decode(encoded));
    }
    
    public void load(JobLog log)
    {
      // Replaces any previously loaded rows. messages and details are kept parallel to items,
      // index for index, so one row index serves all three arrays.
      items    = log.getItems();
      messages = new String[items.length];
      details  = new String[items.length];
      
      for (int i = 0; i < items.length; ++i)
      {
        // Only the first line goes into the cell text; export and the double-click dialog still
        // use the full strings.
        messages[i] = firstLine(items[i].getMessage());
        details[i]  = firstLine(items[i].getDetails());
      }
      
      // Refreshes the table only after all three arrays are rebuilt together.
      updateTable(true);
    }
    
    private String firstLine(String s)
    {
      // Null becomes an empty cell. For example, "Copy failed\ncause" yields "Copy failed", and
      // text with no newline is returned whole.
      if (s == null) return "";
      int n = s.indexOf('\n');
      if (n < 0) return s;
      return s.substring(0, n);
    }
    
    // an empty model has no rows until a log is loaded
    public int getRowCount() { return (items == null) ? 0 : items.length; }
    /**
     * Four fixed columns: getColumnName, getValueAt and export must keep the same order of status,
     * timestamp, message and details.
     */
    public int getColumnCount() { return 4; }
    public String getColumnName(int col)
    {
      switch(col)
      {
        case 0: return lexStatus;
        case 1: return lexTimestamp;
        case 2: return lexMessage;
        case 3: return lexDetails;
      }
      // Fallback header for any column index outside 0 to 3.
      return "???";
    }
    
    public Object getValueAt(int row, int col)
    {
      switch(col)
      {
        // The status column shows the item's id string, while the row icon comes from the numeric
        // id through itemToIcon.
        case 0: return items[row].getIdString();
        case 1: return items[row].getTimestamp();
        case 2: return messages[row];
        case 3: return details[row];
      }
      return "???";
    }

    public Object getSubject(int row)
    {
      // The subject is the JobLogItem itself, not a cell string.
      return items[row];
    }
    
    /**
     * Exports full, untruncated values. The timestamp is returned as is, and strings are wrapped
     * as BString, with null mapped to BString.DEFAULT.
     */
    public BObject export(int row, int col)
    {
      switch(col)
      {
        case 0: return export(items[row].getIdString());
        case 1: return items[row].getTimestamp();
        case 2: return export(items[row].getMessage());
        case 3: return export(items[row].getDetails());
      }
      return BString.DEFAULT;
    }
    
    private BString export(String s)
    {
      if (s == null) return BString.DEFAULT;
      return BString.make(s);
    }
    
    public BImage getRowIcon(int row)
    {
      return itemToIcon(items[row]);
    }
    
    private int count = 0;
    private JobLogItem[] items;
    private String[] messages;
    private String[] details;
  }

//////////////////////////////////////////////////////////////////////////
// List Table Renderer
//////////////////////////////////////////////////////////////////////////
      
  public static class ListTableRenderer
    extends TableCellRenderer
  {
    /**
     * Casts without checking, so the table must have been built with a ListTableController, as
     * makeListTable does.
     */
    protected ListTableController controller()
    {
      return (ListTableController)getController();
    }
    
    public double getCellHeight()
    {
      // Never less than 20 pixels, which holds the 18-pixel icon border. With a 13-pixel font this
      // gives max(16, 20) = 20; with a 19-pixel font it gives 22.
      return Math.max(Theme.table().getCellFont().getHeight() + 3, 20);
    }
    
    public double getPreferredCellWidth(Cell cell)
    {
      double width = super.getPreferredCellWidth(cell);
      // Adds 37 pixels to the text width in the buttons column, making room for the icon slots
      // painted after the text.
      if (cell.column == controller().getButtonsCol()) width += 37;
      return width;
    }
    
    /**
     * Draws an 18 by 18 bevel at xOffset, centred vertically in the cell. While the mouse is down,
     * both inner edges use the shadow colour, giving a pressed look. Otherwise the top-left edges
     * use the highlight colour and the bottom-right edges use the auxiliary colour.
     */
    private void paintImageBorder(Graphics g, Cell cell, double xOffset)
    {
      // The push, and the pop in finally, keep the translate below from carrying over into the
      // rest of the cell's painting.
      g.push();
      try
      {
        double w = 18;
        double h = 18;
        
        g.translate(xOffset, (cell.height - h) / 2);
        WidgetTheme t = Theme.toggleButton();
            
        g.setBrush(t.getControlForeground());
        g.strokeRect(0, 0, w - 1, h - 1);

        if (controller().isMouseDown())
          g.setBrush(t.getControlShadow());
        else
          g.setBrush(t.getControlHighlight());
        
        g.strokeLine(1, 1, w - 3, 1);
        g.strokeLine(1, 1, 1, h - 3);
        
        if (controller().isMouseDown())
          g.setBrush(t.getControlShadow());
        else
          g.setBrush(t.getControlAuxiliary());
        
        g.strokeLine(w - 2, 1, w - 2, h - 2);
        g.strokeLine(1, h - 2, w - 2, h - 2);
      }
      finally
      {
        g.pop();
      }
    }
    
    public void paintCell(Graphics g, Cell cell)
    {
      // The buttons column is painted by hand; every other column uses the default rendering.
      if (cell.column == controller().getButtonsCol())
      {
        paintCellBackground(g, cell);
        
        double x = 0;
        double y = (cell.height - 16) / 2;
        double w = 18;
        
        String  text  = getCellText(cell);
        BFont   font  = getFont(cell);
        double width  = font.width(text) + 2;
        // Worked example: a 150-pixel cell with 48-pixel text gives width 50 and offset 150 - 50 -
        // 2 = 98, then 58 after reserving 20 for each of two visible icons. The text is drawn at
        // 58, the open border at 108 with its icon at 109, and the dispose border at 128 with its
        // icon at 129.
        double offset = cell.width - width - 2;

        if (controller().openVisible())
          offset -= 20;
        
        if (controller().disposeVisible())
          offset -= 20;
        
        g.setFont(font);
        // The text baseline sits at the font ascent plus 2 from the cell top, while the icons are
        // centred vertically through y.
        g.drawString(text, offset, font.getAscent() + 2);
        
        offset += width;
        
        if (controller().openVisible())
        {
          // A border appears only on the row the controller reports as hovered. The controller
          // never marks open and dispose at once, so at most one border is drawn.
          if (controller().getRowHoveredOpen() == cell.row)
            paintImageBorder(g, cell, offset);
          g.drawImage(openIcon, offset + 1, y);
          offset += w + 2;          
        }
        
        if (controller().disposeVisible())
        {
          if (controller().getRowHoveredDispose() == cell.row)
            paintImageBorder(g, cell, offset);
          g.drawImage(disposeIcon, offset + 1, y);          
        }
      }
      else
        super.paintCell(g, cell);
    }
  }
  
  /**
   * A null open or dispose command hides that icon and turns off its hit-testing.
   */
  public static class ListTableController
    extends CommandBindings.TableController
  {
    public ListTableController(CommandBindings bindings, int col,
      Command openCommand, Command disposeCommand)
    {
      super(bindings);
      this.buttonsCol     = col;
      this.disposeCommand = disposeCommand;
      this.openCommand    = openCommand;
    }
    
    protected void cellEntered(BMouseEvent e, int row, int col)
    {
      // Entering a cell runs the same hit-test as moving within it, so hover state is set before
      // the first move event.
      cellMoved(e, row, col);
    }
    
    /**
     * Hit-tests the rightmost 20 pixels of the buttons cell. The mouse x is made relative to the
     * cell and, when the horizontal scroll bar shows, shifted by its position. For example, a
     * 100-pixel cell hits for offsets above 80, and a cell under 20 pixels never hits.
     */
    private boolean overDispose(int row, double x)
    {
      if (disposeCommand == null) return false;
      RectGeom cellBounds = getTable().getCellBounds(row, buttonsCol);
      double offset = x - cellBounds.x();
      if (getTable().getHscrollBar().isVisible())
        offset += getTable().getHscrollBar().getPosition();
      double w = cellBounds.width();
      
      if (w < 40)
      {
        if (w < 20) return false;
        return (offset > w - 20);
      }
      
      return (offset > w - 20);
    }
    
    /**
     * When dispose is shown, open owns the band from w - 40 to w - 20, so a 100-pixel cell hits
     * for offsets above 60 up to 80, and cells narrower than 40 never hit. Without dispose, open
     * takes the rightmost 20 pixels instead.
     */
    private boolean overOpen(int row, double x)
    {
      if (openCommand == null) return false;
      RectGeom cellBounds = getTable().getCellBounds(row, buttonsCol);
      double offset = x - cellBounds.x();
      if (getTable().getHscrollBar().isVisible())
        offset += getTable().getHscrollBar().getPosition();
      double w = cellBounds.width();
      
      if (disposeVisible())
      {
        if (w < 40) return false;
        if (offset > w - 20) return false;
        return (offset > w - 40);
      }
      else
      {
        if (w < 40)
        {
          if (w < 20) return false;
          return (offset > w - 20);
        }
        
        return (offset > w - 20);
      }
    }
    
    protected void cellPressed(BMouseEvent e, int row, int col)
    {
      // mouseDown is set before the repaint so the renderer paints the hovered icon border as
      // pressed.
      mouseDown = true;
      super.cellPressed(e, row, col);
      
      if (col == buttonsCol) getTable().repaint();
    }
    
    protected void cellReleased(BMouseEvent e, int row, int col)
    {
      mouseDown = false;
      super.cellReleased(e, row, col);
      
      if (col == buttonsCol)
      {
        getTable().repaint();
        
        // Commands fire only on a plain single click; popup triggers and multi-clicks are ignored.
        // The two hit bands never overlap, so at most one command runs per release.
        if (!e.isPopupTrigger() && e.getClickCount() == 1)
        {
          if (overDispose(row, e.getX()))
            disposeCommand.invoke();
          
          if (overOpen(row, e.getX()))
          {
            // The table selection points at the clicked row by the time the open command runs.
            getSelection().select(row, true);
            openCommand.invoke();
          }
        }
      }
    }
    
    protected void cellMoved(BMouseEvent e, int row, int col)
    {
      BWidgetShell shell = getShell();
      
      // Keeps the two hovered rows mutually exclusive and puts the hovered command's description
      // in the status bar. Status updates are skipped when there is no shell.
      if (col == buttonsCol)
      {
        if (overDispose(row, e.getX()))
        {
          if (shell != null) shell.showStatus(disposeCommand.getDescription());
          overDispose = row;
          overOpen    = -1;
        }
        else if (overOpen(row, e.getX()))
        {
          if (shell != null) shell.showStatus(openCommand.getDescription());
          overDispose = -1;
          overOpen    = row;
        }
        else
        {
          if (shell != null) shell.showStatus("");
          overDispose = -1;
          overOpen    = -1;
        }
        
        getTable().repaint();
      }
      else
      {
        // Moving into another column clears any hover left from the buttons column, repainting
        // only if a hover was actually set.
        if (overDispose != -1) 
        {
          if (shell != null) shell.showStatus("");
          overDispose = -1;
          getTable().repaint();
        }
        
        if (overOpen != -1) 
        {
          if (shell != null) shell.showStatus("");
          overOpen = -1;
          getTable().repaint();
        }
      }
    }
    
    protected void cellExited(BMouseEvent e, int row, int col)
    {
      if (col == buttonsCol)
      {
        BWidgetShell shell = getShell();
        // Clears only when the exited row is the one marked, so an exit from a different row
        // leaves a newer hover in place.
        if (overDispose == row)
        {
          if (shell != null) shell.showStatus("");
          overDispose = -1;
          getTable().repaint();          
        }
        
        if (overOpen == row)
        {
          if (shell != null) shell.showStatus("");
          overOpen = -1;
          getTable().repaint();                    
        }
      }
    }
    
    public int getRowHoveredOpen()                 { return overOpen; }
    public int getRowHoveredDispose()              { return overDispose; }
    public boolean isMouseDown()                   { return mouseDown; }
    public int getButtonsCol()                     { return buttonsCol; }
    public boolean openVisible()                   { return openCommand != null; }
    public boolean disposeVisible()                { return disposeCommand != null; }
    
    private int buttonsCol;
    
    /**
     * -1 means no row is hovered; otherwise the value is the table row index set by cellMoved.
     */
    private int overDispose         = -1;
    private int overOpen            = -1;
    private boolean mouseDown       = false;
    private Command disposeCommand  = null;
    private Command openCommand     = null;
  }

//////////////////////////////////////////////////////////////////////////
// Job Status Images
//////////////////////////////////////////////////////////////////////////

  public static BImage stateToIcon(BJobState js)
  {
    // Maps ordinals 1 to runningIcon, 2 and 3 to canceledIcon, 4 to successIcon and 5 to
    // failedIcon; any other ordinal, including 0, gives unknownIcon.
    switch(js.getOrdinal())
    {
      case 1:
        return runningIcon;
      case 2:
        return canceledIcon;
      case 3:
        return canceledIcon;
      case 4:
        return successIcon;
      case 5:
        return failedIcon;
    }
    
    return unknownIcon;
  }

  public static BImage itemToIcon(JobLogItem item)
  {
    // Log item ids follow their own numbering, not the state ordinals above: id 3 gives
    // successIcon and id 4 gives failedIcon. Ids outside 1 to 4 show the plain message icon.
    switch(item.getId())
    {
      case 1:
        return runningIcon;
      case 2:
        return canceledIcon;
      case 3:
        return successIcon;
      case 4:
        return failedIcon;
    }
    
    return messageIcon;
  }
  
  /**
   * Provisioning lexicon; the column and dialog strings below come from the bajaui lexicon
   * instead.
   */
  public static final Lexicon lex = Lexicon.make("provisioning");
  
  /**
   * Read once when the class initialises and reused by every model and dialog here.
   */
  public static final String lexStatus    = UiLexicon.bajaui.getText("status");
  public static final String lexTimestamp = UiLexicon.bajaui.getText("timestamp");
  public static final String lexMessage   = UiLexicon.bajaui.getText("message");
  public static final String lexDetails   = UiLexicon.bajaui.getText("details");
  public static final String lexCancel    = UiLexicon.bajaui.getText("cancel");
  public static final String lexLog       = UiLexicon.bajaui.getText("log");
  public static final String lexJobLog    = UiLexicon.bajaui.getText("job.log");
  public static final String lexLogDetails = UiLexicon.bajaui.getText("log.details");
}

/*
 * Shows one job as a single row: a state icon, the name, then either a state message or a progress
 * bar, a log button, and either a dispose or a cancel button. load stores the job and calls sync,
 * which copies the job's state, name, icon and progress into the widgets and swaps the grid's
 * "center" and "action" slots according to whether the job is running. handleComponentEvent calls
 * sync again for events from that job. paint draws the progress fill over the progress pane and
 * drops the job once it is no longer mounted. The log command decodes the job's log into a table
 * dialog, and double-clicking a row opens that item's full text.
 */
package com.tridium.workbench.job;

import com.tridium.ui.theme.Theme;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobLog;
import javax.baja.job.JobLogItem;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BJobBar displays the state and progress
 * of a BJob.
 */
public class BJobBar
  extends BEdgePane
  implements BWbComponentView.Attachable
{

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  //region Class
  /**
   * Type of the BJobBar class.
   */
  public static final Type TYPE = Sys.loadType(BJobBar.class);

  /**
   * Get the type of this instance.
   */
  public Type getType() { return TYPE; }

  //endregion Class

  /**
   * Obtain a JobBar instance that will display
   * the progress of the specified job.
   * Locates an agent on the job or creates a
   * new instance if none is found.
   */
  public static BJobBar makeFor(BJob job)
  {
    // Asks the job's agent list for a BJobBar agent and instantiates its default; when the job has
    // none, NoSuchAgentException falls back to a plain new bar. Either way the caller still has to
    // call load to attach the job.
    try
    {
      return (BJobBar)job.getAgents().filter(agentFilter).getDefault().getInstance();
    }
    catch (NoSuchAgentException se)
    {
      return new BJobBar();
    }
  }

  //region Constructor
  /**
   * Default constructor.
   */
  public BJobBar()
  {
    state             = new BLabel();
    name              = new BLabel();
    message           = new BLabel("", BHalign.right);
    // Empty pane used only for its bounds: paint fills a rectangle over it, so its size and insets
    // set the size of the drawn bar.
    progress          = new BBorderPane(new BNullWidget(), BInsets.make(10, 0, 0, 10));

    // Each command keeps this bar so its doInvoke can reach the job field at click time.
    cancel          = new Cancel(this, this);
    dispose         = new Dispose(this, this);
    log             = new Log(this, this);

    BButton canceler        = new BButton(cancel);
    BButton disposer        = new BButton(dispose);
    BButton logger         = new BButton(log);

    canceler.setBackground(Theme.widget().getWindowBackground());
    disposer.setBackground(Theme.widget().getWindowBackground());
    logger.setBackground(Theme.widget().getWindowBackground());

    canceler.setButtonStyle(BButtonStyle.toolBar);
    disposer.setButtonStyle(BButtonStyle.toolBar);
    logger.setButtonStyle(BButtonStyle.toolBar);

    // The cancel button is kept here but not added to the grid; sync puts it in the "action" slot
    // while the job runs.
    cancelButton      = canceler;
    disposeButton     = disposer;
    logButton         = logger;

    // Five columns: state, name, a "center" slot shared by the message label and the progress
    // pane, the log button, and an "action" slot shared by dispose and cancel. Column 2 stretches,
    // so the message or progress bar takes the spare width.
    BGridPane grid    = new BGridPane(5);
    grid.setStretchColumn(2);
    grid.setColumnAlign(BHalign.fill);
    grid.add(null, state);
    grid.add(null, name);
    grid.add("center", message);
    grid.add(null, logger);
    grid.add("action", disposeButton);
    setCenter(grid);
    content           = grid;

    // With no job loaded yet, sync disables every button and hides the labels.
    sync();
  }
  //endregion Constructor

  /**
   * Own paint method.
   */
  public void paint(Graphics g)
  {
    // A job that has been removed from its component tree is dropped here, so the bar goes blank
    // and its buttons disable instead of acting on a stale job.
    if (job != null && !job.isMounted())
      load(null);

    // Fills the whole bar with the theme background first, then lets the children paint on top.
    g.setBrush(Theme.progressBar().getWindowBackground(this));
    g.fillRect(0, 0, getWidth(), getHeight());

    super.paint(g);

    // No bar is drawn unless the progress pane is currently in the widget tree, which sync
    // arranges only for a running job.
    if (progress.getParentWidget() == null)
      return;

    double x1 = progress.getX();
    double y1 = progress.getY();
    // One pixel is taken off the width and height so the stroked border stays inside the pane's
    // bounds.
    double w  = progress.getWidth()-1;
    double h  = progress.getHeight()-1;

    // complete is read as a percentage: for a pane 201 pixels wide, w is 200, and complete 40
    // gives a fill 80 pixels wide.
    double pw = ((double)complete / 100.0) * w;
    g.setBrush(Theme.progressBar().getWindowForeground(this));
    // push and pop in try/finally undo the translation even if filling throws, so the border below
    // is drawn at the untranslated x1, y1.
    g.push();
    try
    {
      g.translate(x1, y1);
      g.fillRect(0, 0, pw, h);
    }
    finally
    {
      g.pop();
    }

    BColor border = BColor.black;
    g.setBrush(border);
    g.strokeRect(x1, y1, w, h);
  }

  /**
   * Return "progress-bar".
   */
  public String getStyleSelector()
  {
    return "progress-bar";
  }

  /**
   * Load the specified job to show its result.
   */
  public void load(BJob job)
  {
    // Passing null clears the bar; paint does this when the job unmounts.
    this.job = job;
    sync();
  }

  /**
   * Sync the view.
   */
  void sync()
  {
    // Enabling and visibility are set before the null check so that a cleared bar also disables
    // its buttons and hides its labels.
    cancelButton.setEnabled(job != null);
    disposeButton.setEnabled(job != null);
    logButton.setEnabled(job != null);
    state.setVisible(job != null);
    name.setVisible(job != null);
    message.setVisible(job != null);
    if (job == null) return;

    state.setImage(stateToIcon(job.getJobState()));
    name.setText(job.toString(null));
    name.setImage(BImage.make(job.getIcon()));
    message.setText(job.getJobState().toString(null));
    // Stored for paint, which scales the fill by complete / 100.
    complete = job.getProgress();

    // A running job shows the progress bar and cancel button; any other state shows the state text
    // and dispose button in the same two slots.
    if (job.getJobState().isRunning())
    {
      content.set("center", progress);
      content.set("action", cancelButton);
    }
    else
    {
      content.set("center", message);
      content.set("action", disposeButton);
    }

    // Needed because the progress fill is drawn by paint, not by a child widget, so a new complete
    // value would not otherwise show.
    repaint();
  }

  /** Does nothing */
  public void attached(BWbComponentView view) {}

  /** Does nothing */
  public void detached(BWbComponentView view) {}

  /**
   * Listen for state/progress updates.
   */
  public void handleComponentEvent(BComponentEvent event)
  {
    // Events from other components are ignored; only those from the loaded job refresh the bar.
    if (event.getSourceComponent() == job)
      sync();
  }

  /**
   * Map job state to icon.
   */
  static BImage stateToIcon(BJobState state)
  {
    // Ordinal 1 gets the running icon, 2 and 3 the canceled icon, 4 the success icon and 5 the
    // failed icon; any other ordinal gets the unknown icon.
    switch (state.getOrdinal())
    {
      case 1:
        return runningIcon;
      case 2:
      case 3:
        return canceledIcon;
      case 4:
        return successIcon;
      case 5:
        return failedIcon;
      default:
        break;
    }

    return unknownIcon;
  }

  /**
   * Map log item to icon.
   */
  static BImage itemToIcon(JobLogItem item)
  {
    // Item ids 1 to 4 map to the running, canceled, success and failed icons; any other id gets
    // the info icon.
    switch (item.getId())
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
   * Cancel command.
   */
  static class Cancel
    extends Command
  {
    public Cancel(BJobBar bar, BWidget owner)
    {
      super(owner, BJobBar.lexCancel);
      this.bar = bar;
    }

    public String getLabel()
    {
      // No text label; the button shows only the icon from getIcon.
      return null;
    }

    public BImage getIcon()
    {
      return cancelIcon;
    }

    public CommandArtifact doInvoke()
    {
      // Reached only through the cancel button, which sync enables only while a job is loaded.
      bar.job.cancel();
      return null;
    }

    private final BJobBar bar;
  }

  /**
   * Dispose command.
   */
  static class Dispose
    extends Command
  {
    public Dispose(BJobBar bar, BWidget owner)
    {
      super(owner, BJobBar.lexDispose);
      this.bar = bar;
    }

    public String getLabel()
    {
      return null;
    }

    public BImage getIcon()
    {
      return disposeIcon;
    }

    public CommandArtifact doInvoke()
    {
      // Disabled before disposing so the command cannot be invoked again while dispose is handled.
      setEnabled(false);
      bar.job.dispose();
      return null;
    }

    private final BJobBar bar;
  }

  /**
   * Log command.
   */
  static class Log
    extends Command
  {
    public Log(BJobBar bar, BWidget owner)
    {
      super(owner, BJobBar.lexLog);
      this.bar = bar;
    }

    public String getLabel()
    {
      return null;
    }

    public BImage getIcon()
    {
      return logIcon;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // The log is read as text and decoded into items; any failure propagates out of doInvoke,
      // which declares Exception.
      JobLog log           = JobLog.decode(bar.job.readLog().toString());
      JobLogTable tm       = new JobLogTable(bar, log);
      // Model and controller share the same decoded log, so a row index in the controller names
      // the same item the model shows.
      JobLogController tc  = new JobLogController(bar, log);
      BTable table         = new BTable(tm, tc);
      BConstrainedPane pane = new BConstrainedPane(table);
      // The fixed 800 by 400 size stops the dialog from sizing itself to a long log.
      pane.setFixedSize(800, 400);
      BDialog.open(getOwner(), lexJobLog, pane, 1);
      return null;
    }

    private final BJobBar bar;
  }

  /**
   * Table model for log table.
   */
  static class JobLogTable
    extends TableModel
  {
    JobLogTable(BJobBar bar, JobLog log)
    {
      this.bar = bar;
      // Messages and details are cut to their first line once, here, so each row stays one line
      // high; export still returns the full text.
      items    = log.getItems();
      messages = new String[items.length];
      details  = new String[items.length];

      for (int i=0; i<items.length; ++i)
      {
        messages[i] = firstLine(items[i].getMessage(null));
        details[i]  = firstLine(items[i].getDetails(null));
      }
    }

    /**
     * Returns the text up to the first newline, or all of it when there is none, and "" for null;
     * for "Copied\nextra" it returns "Copied".
     */
    String firstLine(String x)
    {
      if (x == null) return "";
      int nl = x.indexOf('\n');
      if (nl < 0) return x;
      return x.substring(0, nl);
    }


    public int getRowCount()
    {
      return items.length;
    }

    public int getColumnCount()
    {
      return 4;
    }

    public String getColumnName(int c)
    {
      switch (c)
      {
        case 0: return lexStatus;
        case 1: return lexTimestamp;
        case 2: return lexMessage;
        case 3: return lexDetails;
      }
      // Column indexes outside 0 to 3 fall through to a placeholder.
      return "???";
    }

    public Object getValueAt(int r, int c)
    {
      switch (c)
      {
        case 0: return items[r].getIdString(null);
        case 1: return items[r].getTimestamp();
        case 2: return messages[r];
        case 3: return details[r];
      }

      return "???";
    }

    public Object getSubject(int r)
    {
      return items[r];
    }

    /**
     * Unlike getValueAt, export returns the untrimmed message and details, and turns a null string
     * into BString.DEFAULT.
     */
    public BObject export(int row, int col)
    {
      switch (col)
      {
        case 0: return export(items[row].getIdString(null));
        case 1: return items[row].getTimestamp();
        case 2: return export(items[row].getMessage(null));
        case 3: return export(items[row].getDetails(null));
        default:
          return BString.DEFAULT;
      }
    }

    BString export(String x)
    {
      if (x == null) return BString.DEFAULT;
      return BString.make(x);
    }


    public BImage getRowIcon(int r)
    {
      return itemToIcon(items[r]);
    }

    private final BJobBar bar;
    int count;
    JobLogItem[] items;
    String[] messages;
    String[] details;
  }

  /**
   * Controller for log table.
   */
  static class JobLogController
    extends TableController
  {
    JobLogController(BJobBar bar, JobLog log)
    {
      this.bar = bar;
      this.log = log;
    }

    public void cellDoubleClicked(BMouseEvent e, int row, int col)
    {
      // Looks up the item by row in the shared log and opens its full text, not just the first
      // lines the table shows, in a text dialog.
      JobLogItem item = log.getItem(row);
      BTextEditor editor = new BTextEditor(item.toString(null), false);
      BTextEditorPane pane = new BTextEditorPane(editor, 40, 80);
      BDialog.open(getTable(), lexLogDetails, pane, 1);
    }

    JobLog log;
    private final BJobBar bar;
  }

  //region Fields
  /**
   * The job.
   */
  private BJob job;

  /**
   * The state label.
   */
  private BLabel state;

  /**
   * The name label.
   */
  private BLabel name;

  /**
   * The message label.
   */
  private BLabel message;

  /**
   * The progress bar proxy.
   */
  private BBorderPane progress;

  /**
   * The content pane.
   */
  private BWidget content;

  /**
   * The cancel button.
   */
  private BButton cancelButton;

  /**
   * The dispose button.
   */
  private BButton disposeButton;

  /**
   * The log button.
   */
  private BButton logButton;

  /**
   * Last progress read from the job by sync, as a percentage for paint; 0 until a job is loaded.
   */
  private int complete = 0;

  private Cancel cancel;
  private Dispose dispose;
  private Log log;
  //endregion Fields

  /**
   * Icon image used by BJobBar.
   */
  static final BImage
    messageIcon = BImage.make("module://icons/x16/info.png"),
    unknownIcon = BImage.make("module://icons/x16/job/unknown.png"),
    runningIcon = BImage.make("module://icons/x16/job/running.png"),
    canceledIcon = BImage.make("module://icons/x16/job/failed.png"),
    successIcon = BImage.make("module://icons/x16/job/success.png"),
    failedIcon = BImage.make("module://icons/x16/job/failed.png");

  static final String
    lexStatus = UiLexicon.bajaui.getText("status"),
    lexTimestamp = UiLexicon.bajaui.getText("timestamp"),
    lexMessage = UiLexicon.bajaui.getText("message"),
    lexDetails = UiLexicon.bajaui.getText("details"),
    lexCancel = UiLexicon.bajaui.getText("cancel"),
    lexDispose = UiLexicon.bajaui.getText("dispose"),
    lexLog = UiLexicon.bajaui.getText("log"),
    lexJobLog = UiLexicon.bajaui.getText("job.log"),
    lexLogDetails = UiLexicon.bajaui.getText("log.details");

  /**
   * Matches agents whose type is BJobBar; makeFor uses it to find a registered bar for a job.
   */
  static AgentFilter agentFilter = AgentFilter.is(TYPE);

  /**
   * Toolbar icons for the cancel, dispose and log commands.
   */
  static BImage cancelIcon = BImage.make("module://icons/x16/stop.png");
  static BImage disposeIcon = BImage.make("module://icons/x16/close.png");
  static BImage logIcon = BImage.make("module://icons/x16/doubleArrowRight.png");

}

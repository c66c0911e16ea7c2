/*
 * Shows a modal dialog that lists video events and lets the user page through them and pick one to
 * play. The dialog never loads events itself. Each paging command shows a loading label and passes
 * an epicenter time and a signed count to the EventPlayback handler. The results come back only
 * through updateEventList or updateEventListFailed. eventTableArray is the shared store that the
 * table model, the paging commands and the selection all read, and the tools stay disabled between
 * a request and its answer. Selecting a row, by button or by double-click, hands that event to
 * playEvent and closes the dialog.
 */
package com.tridium.videoDriver.ui.camera;

import com.tridium.ui.theme.Theme;
import com.tridium.videoDriver.event.BVideoEvent;
import com.tridium.videoDriver.event.BVideoEventRecall;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Dialog that lets the user choose a video event to play back.
 */
public class BVideoEventChooser
  extends BDialog
{
  /////////////////////////////////////////////////////////////////
  // Public
  /////////////////////////////////////////////////////////////////

  public BVideoEventChooser()
  {
  }

  /**
   * Builds the whole widget tree at once, but the table is not shown until updateEventList
   * delivers events; until then the center shows the loading label. Every request and every
   * selection goes through the handler, so it must be non-null before any command runs.
   */
  public BVideoEventChooser(BWidget parent, BVideoEventRecall deCmpt, EventPlayback evtPlaybackHandler)
  {
    super(parent, LEX.getText("VideoEventChooser.title"), true);

    this.driverEventRecallComponent = deCmpt;
    this.eventPlaybackView = evtPlaybackHandler;

    // Seek More offers this time as its default, so its suggestion is the moment the dialog was
    // created.
    videoEventListEpicenter = BAbsTime.now();

    drawEventChooser();
  }

  /////////////////////////////////////////////////////////////////
  // Interface
  /////////////////////////////////////////////////////////////////

  public interface EventPlayback
  {
    /**
     * Called with the event the user picked, just before the dialog closes.
     */
    public void playEvent(BVideoEvent videoEvent);

    /**
     * The chooser passes 20 for Page Up and Seek More, and -20 for Page Home and Page Down.
     */
    public void retrieveDriverEvents(BAbsTime time, int numToRetrieve);
  }

  /////////////////////////////////////////////////////////////////
  // Access
  /////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoEventChooser.class);

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make("module://videoDriver/eventsExt.png");

  /////////////////////////////////////////////////////////////////
  // Methods
  /////////////////////////////////////////////////////////////////

  protected void drawToolbarPane()
  {
    // Builds the toolbar row with the page label and the four paging buttons and places it at the
    // top of mainEdgePane, so mainEdgePane must already exist.
    BGridPane toolPane = new BGridPane(10);

    BButton pageUpBtn = new BButton(pageUpCmd, false, true);
    pageUpBtn.setButtonStyle(BButtonStyle.toolBar);

    BButton pageDownBtn = new BButton(pageDownCmd, false, true);
    pageDownBtn.setButtonStyle(BButtonStyle.toolBar);

    BButton seekMoreBtn = new BButton(seekMoreCmd, false, true);
    seekMoreBtn.setButtonStyle(BButtonStyle.toolBar);

    BButton pageHomeBtn = new BButton(pageHomeCmd, false, true);
    pageHomeBtn.setButtonStyle(BButtonStyle.toolBar);

    toolPane.add("pageLabel", new BLabel(LEX.getText("VideoEventChooser.Page")));
    toolPane.add("pageUp", pageUpBtn);
    toolPane.add("pageDown", pageDownBtn);
    toolPane.add("pageHome", pageHomeBtn);
    toolPane.add("seekMore", seekMoreBtn);

    BBorderPane borderedToolPane = new BBorderPane(toolPane, BBorder.groove, BInsets.make(1));
    mainEdgePane.setTop(borderedToolPane);
  }

  protected void drawEventChooser()
  {
    mainEdgePane = new BEdgePane();

    // The model, controller and selection are inner classes, so they read eventTableArray and this
    // dialog's commands directly.
    eventTable = new BTable(new EventChooserTableModel(), new EventChooserTableController());
    eventTable.setSelection(new EventChooserTableSelection());

    // infoPane holds the status label. It is swapped into the center whenever a request is pending
    // or has failed, and updateEventList swaps the table back in.
    infoLabel = new BLabel(LOADING_EVENTS);
    BScrollPane scrollLoadingEvents = new BScrollPane(new BBorderPane(infoLabel));
    scrollLoadingEvents.setBorderPolicy(BScrollBarPolicy.asNeeded);
    scrollLoadingEvents.setViewportBackground(Theme.button().getControlBackground());
    infoPane = new BBorderPane(scrollLoadingEvents);
    mainEdgePane.setCenter(infoPane);

    drawToolbarPane();

    // No events are loaded yet, so paging and Select stay disabled until the first update.
    enableTools(false);

    BGridPane buttonPanel = new BGridPane(2);
    buttonPanel.add(null, new BButton(selectCmd));
    buttonPanel.add(null, new BButton(cancelCmd));
    selectCmd.setEnabled(false);

    BEdgePane mainEdge = new BEdgePane();
    mainEdge.setCenter(new BBorderPane(mainEdgePane));
    mainEdge.setBottom(new BBorderPane(new BBorderPane(buttonPanel, BBorder.groove), BInsets.make(0, 10, 10, 10)));

    setContent(mainEdge);
  }

  public void updateEventListFailed(String errorMsg)
  {
    // After a failure only Page Home and Seek More are offered again, because both pick their
    // start time without the loaded list; Page Up, Page Down and Select stay off.
    enableTools(false);
    pageHomeCmd.setEnabled(true);
    seekMoreCmd.setEnabled(true);

    infoLabel.setText(LEX.getText("VideoEventChooser.LoadingEventsError", new Object[] { errorMsg }));
    mainEdgePane.setCenter(infoPane);
  }

  @Override
  public void windowClosing(BWindowEvent event)
  {
    close();
  }

  public void updateEventList(BVideoEvent[] videoEvents)
  {
    boolean openDialog = false;
    // A null array means nothing has been shown yet, so the first update also sizes and centers
    // the dialog. Passing a null videoEvents keeps the array null, so the next update does the
    // sizing again.
    if (eventTableArray == null)
      openDialog = true;

    if (mainEdgePane.getCenter() != eventTable)
      mainEdgePane.setCenter(eventTable);

    eventTableArray = videoEvents;

    if (eventTableArray != null && eventTableArray.length > 0)
    {
      // sort by newest at top of list
      eventTable.getModel().sortByColumn(0, false);

      // Sorting only reorders eventTableArray, so updateTable is needed to redraw the rows.
      eventTable.getModel().updateTable();
    }

    if (openDialog)
    {
      setScreenSizeToPreferredSize();
      setBoundsCenteredOnScreen();
    }

    enableTools(true);
  }

  protected void enableTools(boolean enable)
  {
    pageDownCmd.setEnabled(enable);
    pageUpCmd.setEnabled(enable);
    seekMoreCmd.setEnabled(enable);
    pageHomeCmd.setEnabled(enable);

    // When enabling, Select follows the current table selection, where -1 means no row; when
    // disabling, Select is always turned off.
    if (enable)
    {
      if (eventTable != null && eventTable.getSelection() != null)
        selectCmd.setEnabled(eventTable.getSelection().getRow() != -1);
    }
    else
      selectCmd.setEnabled(false);
  }

  protected void doPageHome()
  {
    // Page Home ignores the loaded list and asks with the current time and -20, the same sign that
    // Page Down uses.
    enableTools(false);
    infoLabel.setText(pageHomeCmd.getLabel() + " - " + LOADING_EVENTS);
    mainEdgePane.setCenter(infoPane);

    retrieveDriverEvents(BAbsTime.now(), -20);
  }

  protected void doPageUp()
  {
    // Starts from the last epicenter requested, then replaces it with the newest timestamp among
    // the loaded events. For example, events at 09:55, 10:00 and 10:05 give 10:05, which is sent
    // with +20.
    BAbsTime targetTimeIndex = mostRecentEpicenter;
    if (eventTableArray != null && eventTableArray.length > 0)
    {
      BVideoEvent BVideoEvent = eventTableArray[0];
      if (eventTableArray.length > 1)
        for(int i=1; i<eventTableArray.length; i++)
          if (eventTableArray[i].getTimestamp().isAfter(BVideoEvent.getTimestamp()))
            BVideoEvent = eventTableArray[i];

      if (BVideoEvent != null)
        targetTimeIndex = BVideoEvent.getTimestamp();
    }

    // Tools are disabled before the request, so no second request can start until the handler
    // answers.
    if (targetTimeIndex != null)
    {
      enableTools(false);
      infoLabel.setText(pageUpCmd.getLabel() + " - " + LOADING_EVENTS);
      mainEdgePane.setCenter(infoPane);

      retrieveDriverEvents(targetTimeIndex, 20);
    }
  }

  protected void doPageDown()
  {
    // Mirrors doPageUp but keeps the oldest loaded timestamp instead. With events at 09:55, 10:00
    // and 10:05 it sends 09:55 with -20.
    BAbsTime targetTimeIndex = mostRecentEpicenter;
    if (eventTableArray != null && eventTableArray.length > 0)
    {
      BVideoEvent BVideoEvent = eventTableArray[0];
      if (eventTableArray.length > 1)
        for(int i=1; i<eventTableArray.length; i++)
          if (eventTableArray[i].getTimestamp().isBefore(BVideoEvent.getTimestamp()))
            BVideoEvent = eventTableArray[i];

      if (BVideoEvent != null)
        targetTimeIndex = BVideoEvent.getTimestamp();
    }

    if (targetTimeIndex != null)
    {
      enableTools(false);
      infoLabel.setText(pageDownCmd.getLabel() + " - " + LOADING_EVENTS);
      mainEdgePane.setCenter(infoPane);

      retrieveDriverEvents(targetTimeIndex, -20);
    }
  }

  protected void retrieveDriverEvents(BAbsTime epicenter, int relativeNumEvents)
  {
    // A null epicenter sends no request and leaves the tools as the caller set them.
    if (epicenter != null)
    {
      // Remembered so that Page Up and Page Down still have a start time when the list is empty.
      mostRecentEpicenter = epicenter;
      eventPlaybackView.retrieveDriverEvents(epicenter, relativeNumEvents);
    }
  }

  protected void doSelect()
  {
    int selRow = eventTable.getSelection().getRow();
    // A row index maps straight into eventTableArray because sorting reorders the array itself;
    // the bounds check skips any row beyond the current array.
    if (selRow != -1 && selRow < eventTableArray.length)
      eventPlaybackView.playEvent(eventTableArray[selRow]);
  }

  protected void doCancel()
  {
    close();
  }

  protected void doSeekMore()
  {
    BAbsTime defaultPlaybackIndex;
    try
    {
      // Seek More defaults to the time the dialog was created, not to the loaded events.
      defaultPlaybackIndex = videoEventListEpicenter;
    } catch (Exception e)
    {
      defaultPlaybackIndex = BAbsTime.now();
    }

    BAbsTime playbackIndex;
    try
    {
      playbackIndex = (BAbsTime) BWbFieldEditor.dialog(this, LEX.getText("VideoPlaybackView.PlayFromTimeIndex.title"), defaultPlaybackIndex, BVideoEvent.EVENT_TIME_STAMP_TO_STRING_FACETS);
      // One second is taken off the chosen time. Choosing 12:00:00 requests from 11:59:59 with
      // +20, so the epicenter lies before any event stamped at exactly the chosen time.
      playbackIndex = playbackIndex.subtract(BRelTime.makeSeconds(1));
    } catch (Exception e)
    {
      // Any exception from the editor, the cast or the subtraction becomes BAbsTime.NULL, which
      // the check below treats as no choice, so nothing is sent.
      playbackIndex = BAbsTime.NULL;
    }

    if (playbackIndex != null && !playbackIndex.isNull())
    {
      enableTools(false);
      infoLabel.setText(seekMoreCmd.getLabel() + " - " + LOADING_EVENTS);
      mainEdgePane.setCenter(infoPane);

      retrieveDriverEvents(playbackIndex, 20);
    }
  }

  public static void main(String[] args)
  {
    // Opens the dialog with no handler, so only the layout can be exercised; any paging or
    // selection needs a handler.
    BVideoEventChooser BVideoEventChooser = new BVideoEventChooser(null, null, null);
    BVideoEventChooser.open();
  }

  /////////////////////////////////////////////////////////////////
  // Members
  /////////////////////////////////////////////////////////////////

  public final static Lexicon LEX = Lexicon.make(BVideoEventChooser.class);

  /**
   * Each command forwards to its do method and returns no artifact, so subclasses change behavior
   * by overriding the do methods.
   */
  public Command pageUpCmd = new Command(this, LEX, "VideoEventChooser.PageUp")
  {
    public final CommandArtifact doInvoke()
      throws Exception
    {
      doPageUp();
      return null;
    }
  };

  public Command pageDownCmd = new Command(this, LEX, "VideoEventChooser.PageDown")
  {
    public final CommandArtifact doInvoke()
      throws Exception
    {
      doPageDown();
      return null;
    }
  };

  protected Command pageHomeCmd = new Command(this, LEX, "VideoEventChooser.PageHome")
  {
    public final CommandArtifact doInvoke()
      throws Exception
    {
      doPageHome();
      return null;
    }
  };

  public Command seekMoreCmd = new Command(this, LEX, "VideoEventChooser.SeekMore")
  {
    public final CommandArtifact doInvoke()
      throws Exception
    {
      doSeekMore();
      return null;
    }
  };

  /**
   * Closes even when no valid row is selected, because in that case doSelect only skips playEvent.
   */
  public Command selectCmd = new Command(this, LEX, "VideoEventChooser.Select")
  {
    public final CommandArtifact doInvoke()
      throws Exception
    {
      doSelect();
      close();

      return null;
    }
  };

  /**
   * Uses the shared bajaui lexicon for a standard Close label rather than this module's lexicon.
   */
  public Command cancelCmd = new Command(this, UiLexicon.bajaui, "commands.close")
  {
    public final CommandArtifact doInvoke()
      throws Exception
    {
      doCancel();
      return null;
    }
  };

  /**
   * Backing store for the table model, sorted in place; it is null until the first
   * updateEventList.
   */
  protected BVideoEvent[]          eventTableArray;
  protected BEdgePane              mainEdgePane;
  protected BTable                 eventTable;
  protected BVideoEventRecall      driverEventRecallComponent;
  protected EventPlayback          eventPlaybackView;
  /**
   * The three-argument constructor replaces this with the current time; only the no-argument
   * constructor keeps this value.
   */
  protected BAbsTime               videoEventListEpicenter = BAbsTime.make();
  protected BPane                  infoPane;
  protected BLabel                 infoLabel;
  /**
   * Last epicenter passed to the handler; it starts as BAbsTime.NULL rather than null.
   */
  protected BAbsTime               mostRecentEpicenter = BAbsTime.NULL;

  protected class EventChooserTableModel
    extends TableModel
  {
    public BImage getRowIcon(int row)
    {
      BImage img = BImage.NULL;
      // The row checks return an empty icon or an empty string instead of throwing when the row
      // lies outside eventTableArray.
      if (eventTableArray != null && row < eventTableArray.length)
        img = BImage.make(eventTableArray[row].getIcon());
      return img;
    }

    public int getRowCount()
    {
      if (eventTableArray != null)
        return eventTableArray.length;

      return 0;
    }

    public int getColumnCount() { return 2; }

    public String getColumnName(int col)
    {
      // Column 0 is the formatted timestamp and column 1 is the description; sortByColumn uses the
      // same indexes.
      if (col == 0)
        return timeIndexHeader;
      else if (col == 1)
        return msgTextHeader;
      else
        return "";
    }

    public Object getValueAt(int row, int col)
    {
      Object retObj = "";

      if (eventTableArray != null && row < eventTableArray.length)
      {
        BVideoEvent videoEvent = eventTableArray[row];
        if (col == 0)
          retObj = videoEvent.getTimestamp().toString(BVideoEvent.EVENT_TIME_STAMP_TO_STRING_FACETS);
        else if (col == 1)
          retObj = videoEvent.getDescription();
      }

      return retObj;
    }

    public boolean isColumnSortable(int colIndex)
    {
      if (colIndex == 0 || colIndex == 1)
        return true;
      else
        return false;
    }

    /**
     * Builds a key array parallel to eventTableArray, with one key per event at the same index,
     * and lets SortUtil reorder the events along with the keys. So sortByColumn(0, false) puts the
     * newest event first. Any other column throws, which matches isColumnSortable.
     */
    public void sortByColumn(int col, boolean ascending)
    {
      if (eventTableArray != null)
      {
        Object[] sortedObjects;
        switch(col)
        {
          case 0:
            // sort by time index
            sortedObjects = new BAbsTime[eventTableArray.length];
            for(int i=0; i<eventTableArray.length; i++)
              sortedObjects[i] = eventTableArray[i].getTimestamp();
            break;
          case 1:
            // sort by description
            sortedObjects = new String[eventTableArray.length];
            for(int i=0; i<eventTableArray.length; i++)
              sortedObjects[i] = eventTableArray[i].getDescription();
            break;
          default:
            throw new UnsupportedOperationException();
        }

        SortUtil.sort(sortedObjects, eventTableArray, ascending);
      }
    }
  }

  protected class EventChooserTableController
    extends TableController
  {
    /**
     * Double-clicking any cell acts like Select: it plays that row's event and closes the dialog.
     */
    protected void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      doSelect();
      close();
    }
  }

  protected class EventChooserTableSelection
    extends TableSelection
  {
    /**
     * Keeps Select in step with the selection each time the table refreshes.
     */
    public void updateTable()
    {
      super.updateTable();
      selectCmd.setEnabled(getRow() != -1);
    }
  }

  /**
   * Instance field initializers run before the constructor body, so these strings and the commands
   * above exist by the time drawEventChooser uses them.
   */
  protected String timeIndexHeader = LEX.getText("EventChooserTable.Header.TimeIndex");
  protected String msgTextHeader = LEX.getText("EventChooserTable.Header.MsgText");
  protected String LOADING_EVENTS = LEX.getText("VideoEventChooser.LoadingEvents");
}

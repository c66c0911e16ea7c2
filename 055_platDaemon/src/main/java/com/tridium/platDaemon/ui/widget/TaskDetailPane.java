/*
 * Shows progress for a fixed list of task items as a dialog body, and records cancellation for the
 * code that runs them. A subclass supplies the items and the heading. init() builds one row per
 * item (an icon, the description and a state label) above an auto-scrolling log, and getPane() and
 * reset() need init() to have run first. While the subclass's run() works, it marks the active
 * item with setCurrentItem and reports new states, which stateTransition filters before the labels
 * change. cancel() records the request, and checkCanceled() lets the running work stop by
 * throwing.
 */
package com.tridium.platDaemon.ui.widget;

import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BTextOutputPane;

import javax.baja.gx.BImage;
import javax.baja.job.BJobState;
import javax.baja.platform.ICancelHint;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

public abstract class TaskDetailPane implements Runnable, ICancelHint
{
  public static class TaskItem
  {
    /**
     * Every item starts as unknown, which stateToLabel shows as the not-started lexicon text.
     */
    public BJobState state = BJobState.unknown;
    public String description;

    public TaskItem(String description)
    {
      this.description = description;
    }
  }


  /**
   * Return array of tasks to be done. Called from init().
   */
  public abstract TaskItem[] makeTaskItems();

  /**
   * Return displayable label to be shown above item list.
   */
  public abstract String getItemListHeading();

  /**
   * The control pane to be embedded in the daemon entry's "body".
   */
  public final BWidget getPane()
  {
    // Only init() builds the pane, so null here means init() has not run.
    if (taskDetailPane == null)
    {
      throw new IllegalStateException("must call init() before getPane()");
    }

    return taskDetailPane;
  }

  /**
   * Clears the log and puts every item back into the not started state.
   * The task should be reset before calling run() again.
   */
  public void reset()
  {
    // Needs init() first, because the items and both label arrays are created there. Cancel is
    // re-enabled and the flag cleared so a later run can be canceled again.
    log.clear();
    for (int i = 0; i < items.length; i++)
    {
      items[i].state = BJobState.unknown;
      stateMessageLabels[i].setText(stateToLabel(BJobState.unknown));
      stateIconLabels[i].setImage(stateToIcon(BJobState.unknown));
    }
    this.canceled = false;
    this.currentItem = null;
    setBottomLabelText("");
    this.setCancelEnabled(true);
    update();
  }

  /**
   * Log pane for reporting task execution messages.
   */
  public final BTextOutputPane getLog()
  {
    return log;
  }

  /**
   * The single line of text below items shown in dialog.
   */
  public final void setBottomLabelText(String textToShow)
  {
    bottomLabel.setText(textToShow);
  }

  public void init()
  {
    // This array's length fixes the number of rows and of both label arrays.
    // updateCurrentItemState later finds these same TaskItem objects by identity.
    items = makeTaskItems();
    stateMessageLabels = new BLabel[items.length];
    stateIconLabels = new BLabel[items.length];

    // Place widgets in the dialog
    BGridPane pane = new BGridPane(1);
    pane.setHalign(BHalign.left);
    pane.setValign(BValign.top);
    pane.add(null, new BLabel(getItemListHeading()));
    BGridPane stateGrid = new BGridPane(4);
    stateGrid.setHalign(BHalign.left);
    stateGrid.setValign(BValign.top);
    // The first row holds only spacers: boxes 16 and 10 wide in the first and third columns set
    // minimum widths for the icon column and the gap column.
    stateGrid.add(null, new BBox(16, 0));
    stateGrid.add(null, new BNullWidget());
    stateGrid.add(null, new BBox(10, 0));
    stateGrid.add(null, new BNullWidget());
    for (int i = 0; i < items.length; i++)
    {
      stateGrid.add(null, stateIconLabels[i] = new BLabel(stateToIcon(BJobState.unknown)));
      stateGrid.add(null, new BLabel(items[i].description));
      // A zero-width box 16 high gives each row its height and separates the description from the
      // state text.
      stateGrid.add(null, new BBox(0, 16));
      stateGrid.add(null, stateMessageLabels[i] = new BLabel(stateToLabel(BJobState.unknown)));
    }
    pane.add(null, stateGrid);
    pane.add(null, bottomLabel = new BLabel());
    // Only the bordered item grid and the log are passed; the other three edge slots stay empty.
    taskDetailPane = new BEdgePane(
      new BBorderPane(pane, 0, 0, 10, 0), null, null, null, log = new BTextOutputPane());
    log.setUseAutoScroll(true);

    update();
  }

////////////////////////////////////////////////////////////////
// Implementors
////////////////////////////////////////////////////////////////

  protected void setCurrentItem(TaskItem item, BJobState newState)
  {
    // These are two separate synchronized calls, so another thread may change the current item
    // between them.
    setCurrentItem(item);
    updateCurrentItemState(newState);
  }

  protected synchronized void setCurrentItem(TaskItem item)
  {
    currentItem = item;
  }

  protected final synchronized TaskItem getCurrentItem()
  {
    return currentItem;
  }

  protected final synchronized void updateCurrentItemState(BJobState newState)
  {
    // With no item set yet, the first item is assumed; this needs init() and at least one item.
    if (currentItem == null) currentItem = items[0];

    // Equal states skip all work. Otherwise stateTransition filters the request, so the stored
    // state may stay as it was, yet the row is still refreshed and update() still runs.
    if (currentItem.state != newState)
    {
      currentItem.state = stateTransition(currentItem.state, newState);
      // Rows are matched by reference, not by description, so two items with the same description
      // cannot be confused.
      for (int i = 0; i < items.length; i++)
        if (items[i] == currentItem)
        {
          stateMessageLabels[i].setText(stateToLabel(currentItem.state));
          stateIconLabels[i].setImage(stateToIcon(currentItem.state));
          break;
        }
      update();
    }
  }

  protected synchronized BJobState update()
  {
    // Folds every item state into one result. A step that yields success leaves the running value
    // untouched unless it is the last item. For example, if the first item's step gives success
    // and the second's does not, the second item's step alone decides the result.
    BJobState overallState = BJobState.unknown;
    for (int i = 0; i < items.length; i++)
    {
      BJobState st1 = stateTransition(overallState, items[i].state);
      // a succeeded item only decides the overall state when it is the last one
      if (st1 == BJobState.success)
      {
        if (i == items.length - 1) return st1;
      }
      else overallState = st1;
    }
    return overallState;
  }

  // switches on BJobState ordinals
  private BJobState stateTransition(BJobState oldState, BJobState newState)
  {
    // Branches on the old state's ordinal. Ordinal 0 takes any new state; 1 takes any except
    // unknown; 3 moves only to failed; 5 never changes; 4 and all others move only to failed or
    // canceled.
    if (oldState == newState) return oldState;

    switch (oldState.getOrdinal())
    {
      case 0:  return newState;
      case 1:  return  newState == BJobState.unknown ? oldState : newState;
      case 3:  return (newState == BJobState.failed ? newState : oldState);
      //stay as long as its not failed or canceled
      case 4:  return (newState == BJobState.failed ||
        newState == BJobState.canceled ? newState : oldState);
      case 5:  return oldState;
      default: return (newState == BJobState.failed ||
        newState == BJobState.canceled ? newState : oldState);
    }
  }


  public boolean isCanceled()
  {
    return canceled;
  }
  
  public void setCancelEnabled(boolean enabled)
  {
    cancelEnabled = enabled;
  }
  
  public boolean isCancelEnabled()
  {
    return cancelEnabled;
  }

  public void cancel()
  {
    cancel(true);
  }

  public void checkCanceled()
    throws ICancelHint.CanceledException
  {
    // Code inside run() can call this between steps to stop by exception once cancel has set the
    // flag.
    if (isCanceled())
      throw new ICancelHint.CanceledException();
  }
  
  public void cancel(boolean wait)
  {
    if (isCancelEnabled())
    {
      // A waiting cancel leaves the item canceling for the runner to finish; a non-waiting cancel
      // marks it canceled at once. Cancel is then disabled, so any later call takes the else
      // branch.
      if (wait)
      {
        updateCurrentItemState(BJobState.canceling);
      }
      else
      {
        updateCurrentItemState(BJobState.canceled);
      }

      setCancelEnabled(false);
      canceled = true;
    }
    else
    {
      // cancel is no longer enabled: a cancel without waiting still marks the item canceled
      if (!wait)
      {
        updateCurrentItemState(BJobState.canceled);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected static BImage stateToIcon(BJobState state)
  {
    // Ordinals 2 and 3 share one icon, and any unlisted ordinal gets no image.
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
      return BImage.NULL;
    }
  }

  protected static String stateToLabel(BJobState state)
  {
    // place holder for any further transformations of labels for job states in the task detail panel
    if (state == BJobState.unknown) return unknownLabel;
    // Every state other than unknown shows its own toString text.
    return state.toString();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private boolean canceled = false;

  private BWidget taskDetailPane;
  private BLabel bottomLabel;
  private BTextOutputPane log;
  private BLabel[] stateMessageLabels;
  private BLabel[] stateIconLabels;
  private TaskItem[] items;
  private TaskItem currentItem = null;
  private boolean cancelEnabled = true;

  /**
   * The lexicon is made once per class and supplies the not-started text, which is read when the
   * class loads.
   */
  private static Lexicon lex = Lexicon.make("platDaemon");

  private static final BImage runningIcon = BImage.make("module://icons/x16/job/running.png");
  private static final BImage canceledIcon = BImage.make("module://icons/x16/job/failed.png");
  private static final BImage successIcon = BImage.make("module://icons/x16/job/success.png");
  private static final BImage failedIcon = BImage.make("module://icons/x16/job/failed.png");

  private static final String unknownLabel = lex.getText("TaskDetailPane.status.notStarted");
}

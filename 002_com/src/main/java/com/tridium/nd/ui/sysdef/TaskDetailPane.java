/*
 * Shows a sequence of task steps, each with a status icon and status text, a summary label beneath
 * them and an auto-scrolling text log under that. init() must run first: it asks the subclass for
 * the heading and the items and builds every widget, and getPane() and reset() rely on what it
 * creates. A subclass moves through the steps with setCurrentItem and updateCurrentItemState. Each
 * change goes through stateTransition, refreshes that step's row and recomputes the overall state
 * in update(). Cancel calls from ICancelHint mark the current step and set a flag that
 * checkCanceled turns into a CanceledException.
 */
package com.tridium.nd.ui.sysdef;

import com.tridium.platform.ui.util.BBox;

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

/**
  * This class implements a pane that can be used to display detailed progress
  * information about a given operation.  The user interface displays a sequence
  * of steps that have to be previously defined (via makeTaskItems) and a summary
  * message at the bottom.  An output log pane is also attached which can be
  * used to log out verbose information about each step.
  * 
  */
public abstract class TaskDetailPane 
  implements Runnable, ICancelHint
{
  /** 
    * Get the heading to use for the list of task items.  
    */
  public abstract String getItemListHeading();

  /** 
    * Subclasses must implement this method to provide 
    * the list of task items.
    */
  public abstract TaskItem[] makeTaskItems();

////////////////////////////////////////////////////////////////
// Config
////////////////////////////////////////////////////////////////

  public final BWidget getPane()
  { 
    // The pane stays null until init() has built it.
    if (taskDetailPane == null)
      throw new IllegalStateException("must call init() before getPane()");
      
    return taskDetailPane; 
  }
  
  public void reset()
  { 
    log.clear();
    for (int i=0; i<items.length; i++)
    {
      // States are written directly rather than through stateTransition, because that would keep a
      // failed or successful step from returning to unknown.
      items[i].state = BJobState.unknown;
      stateMessageLabels[i].setText(stateToLabel(BJobState.unknown));
      stateIconLabels[i].setImage(stateToIcon(BJobState.unknown));
    }
    // Re-arms cancellation, so cancel() works again after an earlier run disabled it.
    canceled = false;
    currentItem = null;                                         
    setBottomLabelText("");
    setCancelEnabled(true);
    update();
  }

  public final BTextOutputPane getLog()                                                                
  { 
    return log;
  }
  
  public final void setBottomLabelText(String txt)
  { 
    bottomLabel.setText(txt);                                                         
  }

  public void init()
  {
    // The length of this array fixes the number of rows, and index i of each label array belongs
    // to items[i].
    this.items = makeTaskItems();
    stateMessageLabels = new BLabel[items.length];
    stateIconLabels    = new BLabel[items.length];

    BGridPane top = new BGridPane(1);
    top.setHalign(BHalign.left);
    top.setValign(BValign.top);
    top.add(null, new BLabel(getItemListHeading()));

    // Four columns: the status icon, the description, a spacer and the status text. The first row
    // holds only spacers and empty widgets, and each item then adds one full row.
    BGridPane w = new BGridPane(4);
    w.setHalign(BHalign.left);
    w.setValign(BValign.top);
    w.add(null, new BBox(16,0));
    w.add(null, new BNullWidget());
    w.add(null, new BBox(10,0));
    w.add(null, new BNullWidget());

    for (int i=0; i<items.length; i++)
    {
      w.add(null, stateIconLabels[i] = new BLabel(stateToIcon(BJobState.unknown)));
      w.add(null, new BLabel(items[i].description));
      w.add(null, new BBox(0,16));
      w.add(null, stateMessageLabels[i] = new BLabel(stateToLabel(BJobState.unknown)));
    } 
    top.add(null, w);
    // setBottomLabelText depends on this label, so it cannot be used before init().
    top.add(null, bottomLabel = new BLabel());

    taskDetailPane = 
      new BEdgePane(
        new BBorderPane(top, 0, 0, 10, 0), 
        null, 
        null, 
        null, 
        log = new BTextOutputPane()
      );

    log.setUseAutoScroll(true); 
    
    update();
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  protected void setCurrentItem(TaskItem item, BJobState state)
  { 
    // The item is set first so that the state applies to the new item and not to the previous one.
    setCurrentItem(item);
    updateCurrentItemState(state);
  }

  /**
   * Changes only the pointer. The row is not refreshed until updateCurrentItemState is called.
   */
  protected synchronized void setCurrentItem(TaskItem item)
  { 
    this.currentItem = item;
  }

  protected final synchronized TaskItem getCurrentItem()
  { 
    return currentItem;
  }

  protected final synchronized void updateCurrentItemState(BJobState newState)
  {
    // With no current item the first step is assumed, so items must not be empty.
    if (currentItem == null) currentItem = items[0];
    if (currentItem.state != newState)
    {
      // The stored state can differ from newState: for a failed step, a request for running leaves
      // it failed.
      currentItem.state = stateTransition(currentItem.state, newState);
      for (int i=0; i<items.length; i++)
      {
        // The row is found by identity, so the item must be one of the instances returned by
        // makeTaskItems.
        if (items[i] == currentItem)
        {
          stateMessageLabels[i].setText(stateToLabel(currentItem.state));
          stateIconLabels[i].setImage(stateToIcon(currentItem.state));
          break;
        }
      }
      update();
    }
  }                    
                                                           
  /**
   * Folds the step states through stateTransition, starting from unknown. A success result is
   * never stored, so success is returned only when it arises at the last step. For [success,
   * unknown] the answer is unknown; for [failed, success] failed is stored first and stays failed.
   * With no items it returns unknown.
   */
  protected synchronized BJobState update()
  {
    BJobState curState = BJobState.unknown;
    for (int i=0; i<items.length; i++)
    {
      BJobState newState = stateTransition(curState, items[i].state);
      if (newState == BJobState.success)
      {
        // only an all-successful sequence reports success
        if (i == items.length-1) return newState;
      }
      else curState = newState;
    }
    return curState;
  }

  /**
   * By ordinal: unknown accepts anything; running accepts anything but unknown; canceled moves
   * only to failed; success only to failed or canceled; failed never changes. Any other state,
   * such as canceling, moves only to failed or canceled, so canceling plus success stays
   * canceling.
   */
  private final BJobState stateTransition(BJobState current, BJobState next)
  { 
    if (current == next) return current;
    switch(current.getOrdinal())
    {
      case 0:   // unknown
        return next;

      case 1:   // running
        return (next == BJobState.unknown ? current : next);

      case 3:   // canceled
        if (next == BJobState.failed)
          return next;
        return current;

      case 4:   // success
      {
        if (next == BJobState.failed || next == BJobState.canceled) 
          return next;
        return current;
      }

      case 5:   // failed
        return current;

      default:
        if (next == BJobState.failed || next == BJobState.canceled)
          return next;
        return current;
    }  
  }

////////////////////////////////////////////////////////////////
// Canceling
////////////////////////////////////////////////////////////////

  public boolean isCanceled() { return canceled; }

  public void setCancelEnabled(boolean enabled) { this.cancelEnabled = enabled; }
  
  public boolean isCancelEnabled() { return cancelEnabled; }

  /**
   * A plain cancel is the graceful kind.
   */
  public void cancel()
  {
    cancel(true);
  }

  /**
   * Work that runs for a long time should call this between steps, since cancel only sets a flag.
   */
  public void checkCanceled() throws ICancelHint.CanceledException
  { 
    if (isCanceled()) 
      throw new ICancelHint.CanceledException(); 
  }

  public void cancel(boolean graceful)
  { 
    // The first accepted cancel disables further requests. A second graceful call then does
    // nothing, but a forced call can still move a canceling step to canceled.
    if (isCancelEnabled())
    {
      if (graceful)
        updateCurrentItemState(BJobState.canceling);
      else
        updateCurrentItemState(BJobState.canceled);
      setCancelEnabled(false);
      canceled = true;  
    }
    else if (!graceful)
    {
      updateCurrentItemState(BJobState.canceled);
    }
  }

////////////////////////////////////////////////////////////////
// Util
////////////////////////////////////////////////////////////////
  
  static protected BImage stateToIcon(BJobState state)
  { 
    // Canceling and canceled share one icon. Unknown and any unmapped ordinal get BImage.NULL, so
    // steps that have not started show no icon.
    switch(state.getOrdinal())
    {
      case 1: return runningIcon;   // running
      case 2: return canceledIcon;  // canceling
      case 3: return canceledIcon;  // canceled
      case 4: return successIcon;   // success
      case 5: return failedIcon;    // failed
    }
    return BImage.NULL;
  }

  static protected String stateToLabel(BJobState state)
  { 
    // Unknown shows the lexicon's not-started text; every other state shows its own string form.
    if (state == BJobState.unknown) return unknownLabel; 
    return state.toString();
  }
  
////////////////////////////////////////////////////////////////
// TaskItem
////////////////////////////////////////////////////////////////
  
  static protected class TaskItem
  {
    public TaskItem(String description) { this.description = description; }
    /**
     * New items start as unknown, and the pane writes this field inside its synchronized methods.
     */
    public BJobState state = BJobState.unknown;
    public String description;
  }                                             

  private BLabel[] stateMessageLabels;
  private BLabel[] stateIconLabels;
  private TaskItem[] items;
  private TaskItem currentItem; 
  private BLabel bottomLabel;
  private BTextOutputPane log;
  private BWidget taskDetailPane;
  private boolean canceled;
  private boolean cancelEnabled;
  
  /**
   * Declared before unknownLabel, since static fields are initialized in textual order and
   * unknownLabel reads it.
   */
  private static Lexicon lex = Lexicon.make("platDaemon");
  private static final BImage runningIcon  = BImage.make("module://icons/x16/job/running.png");
  private static final BImage canceledIcon = BImage.make("module://icons/x16/job/failed.png");
  private static final BImage successIcon  = BImage.make("module://icons/x16/job/success.png");
  private static final BImage failedIcon   = BImage.make("module://icons/x16/job/failed.png");
  private static final String unknownLabel = lex.getText("TaskDetailPane.status.notStarted");

////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////

  {
    // Runs during construction, so cancel is enabled before init() or reset() is called.
    initFields();
  }

  private final void initFields()
  {
    currentItem = null;
    canceled = false;
    cancelEnabled = true;
  }

}

package com.tridium.driverUpgrade.wizard;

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

/**
 * Task detail pane for upgrade tasks consisting of several
 * individual subtasks represented as 'TaskItem's.  Each 
 * subtask may be in one of several states, including 'unknown',
 * 'running', 'canceled', 'success', and 'failed'.
 */
public abstract class UpgradeTaskDetailPane
     implements Runnable,
                ICancelHint
{

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  /** alias to driverUpgrade lexicon */
  private static Lexicon LEX = Lexicon.make("driverUpgrade");
  
  /** icon for 'running' state */
  private static final BImage runningIcon  = BImage.make("module://icons/x16/job/running.png");
  
  /** icon for 'canceled' state */
  private static final BImage canceledIcon = BImage.make("module://icons/x16/job/failed.png");
  
  /** icon for 'success' state */
  private static final BImage successIcon  = BImage.make("module://icons/x16/job/success.png");
  
  /** icon for 'failed' state */
  private static final BImage failedIcon   = BImage.make("module://icons/x16/job/failed.png");
  
  /** label for unknown state */
  private static final String unknownLabel = LEX.getText("UpgradeWizard.status.notStarted");
  
  /** output pane */
  private BTextOutputPane log;
  
  /** bottom widget pane */
  private BEdgePane bottomPane;
  
  /** message labels (one per item) */
  private BLabel[] stateMessageLabels;
  
  /** icon labels (one per item) */
  private BLabel[] stateIconLabels;
  
  /** array of subtasks */
  private TaskItem[] items;
  
  /** current item */
  private TaskItem currentItem;
  
  /** true if cancel requested */
  private boolean canceled;
  
  /** task detail pane */
  private BWidget taskDetailPane;
  
  /** true to enable cancel behavior: this can be inhibited by
    * setCancelEnabled().
    */
  private boolean cancelEnabled;
  
///////////////////////////////////////////////////////////////
// Abstracts
///////////////////////////////////////////////////////////////

  /**
   * Get the text to be displayed at top of list of task items
   */
  public abstract String getItemListHeading();
  
  /**
   * Get array of task items
   */
  public abstract TaskItem[] makeTaskItems();
  
///////////////////////////////////////////////////////////////
// Defaults
///////////////////////////////////////////////////////////////

  /**
   * Reset the pane contents to unknown state.
   */
  public void reset()
  {
    // reset() needs init() to have run first. Otherwise log and items are still null.
    log.clear();
    
    for(int i=0; i<items.length; i++)
    {
      items[i].state = BJobState.unknown;
      stateMessageLabels[i].setText(stateToLabel(BJobState.unknown));
      stateIconLabels[i].setImage(stateToIcon(BJobState.unknown));
    }
      
    canceled = false;
    currentItem = null;
    
    this.setCancelEnabled(true);
    update();
  }
  
  /**
   * Get associated object for writing text output log
   */
  public final BTextOutputPane getLog() { return log; }
  
  /**
   * Set widget to display immediately under task list and 
   * above log output box.
   */
  public void setBottomContent(BWidget newContent)
  {
    if(bottomPane==null) throw new IllegalStateException("must call init() before setBottomContent()");
    // Detaches the widget from any earlier parent before adding it here, because a widget can
    // belong to only one parent.
    if(newContent.getParentWidget()!=null) newContent.getParentWidget().remove(newContent);
    bottomPane.setCenter(newContent);
  }
  
  /**
   * Set text label to display immediately under task list and 
   * above log output box.
   */
  public void setBottomContentLabel(String labelText)
  {
    BLabel label = new BLabel(labelText);
    label.setHalign(BHalign.left);
    // Unlike setBottomContent(), this performs no init() check, so calling it before init() fails
    // on a null bottomPane.
    bottomPane.setCenter(label);
  }
  
  /**
   * Initialize this subtask pane
   */
  public void init()
  {
    // Items are fixed here. The label arrays below are sized to match, and index i ties each item
    // to its two labels.
    items = makeTaskItems();

    stateMessageLabels = new BLabel[items.length];
    stateIconLabels = new BLabel[items.length];
    
    BGridPane mainPane = new BGridPane(1);
    mainPane.setHalign(BHalign.left);
    mainPane.setValign(BValign.top);
    if(getItemListHeading()!=null && getItemListHeading().length()>0)
    {
      mainPane.add(null, new BLabel(getItemListHeading()));
    }
    
    BGridPane itemsPane = new BGridPane(4);
    itemsPane.setHalign(BHalign.left);
    itemsPane.setValign(BValign.top);
    // The first grid row holds spacer boxes, giving the icon column a 16-pixel width and a
    // 10-pixel gap before the message column.
    itemsPane.add(null, new BBox(16,0));
    itemsPane.add(null, new BNullWidget());
    itemsPane.add(null, new BBox(10,0));
    itemsPane.add(null, new BNullWidget());
    
    for(int i=0; i<items.length; i++)
    {
      // Each row has four cells, in the same order as the header row: icon, description, spacer,
      // message.
      itemsPane.add(null, (stateIconLabels[i] = new BLabel(stateToIcon(BJobState.unknown))));
      itemsPane.add(null, new BLabel(items[i].description));
      itemsPane.add(null, new BBox(0,16));
      itemsPane.add(null, (stateMessageLabels[i] = new BLabel(stateToLabel(BJobState.unknown))));
    }
    
    mainPane.add(null, itemsPane);
    
    // Layout is the item list at the top with a 10-pixel bottom border, the bottom content area
    // below it with a 50-pixel spacer, and the log in the centre so it takes the remaining space.
    taskDetailPane =
      new BEdgePane
      (
        new BBorderPane(mainPane, 0, 0, 10, 0),
        (bottomPane = new BEdgePane(null, null, new BBox(0, 50), null, null)),
        null,
        null,
        (log = new BTextOutputPane())
      );
  
    log.setUseAutoScroll(true);
    update();
  }
    
  /**
   * Set current item and change its state
   */
  protected void setCurrentItem(TaskItem p, BJobState s)
  {
    setCurrentItem(p);
    this.updateCurrentItemState(s);
  }

///////////////////////////////////////////////////////////////
// Overrides
///////////////////////////////////////////////////////////////

  /**
   * Set current item.
   */
  protected synchronized void setCurrentItem(TaskItem p)
  {
    currentItem = p;
  }

  /**
   * Get current item.
   */
  protected final synchronized TaskItem getCurrentItem() { return currentItem; }
  
  /**
   * This method is called by subclasses to indicate the
   * job state of the current item.
   */
  protected synchronized void updateCurrentItemState(BJobState s)
  {
    // With no current item set yet, a state change goes to the first item. This throws if
    // makeTaskItems() returned an empty array.
    if(currentItem==null) currentItem = items[0];
    // Skips the label refresh when the requested state is already set. A refused transition still
    // rewrites the labels with the unchanged state.
    if(currentItem.state != s)
    {
      //Transition should proceed in defined order:
      //running -> success, running -> failed, running -> canceling,
      //canceling -> canceled, etc.  In other words, don't update
      //state of current item if the transition doesn't follow
      //this progression.
      currentItem.state = stateTransition(currentItem.state,s);

      for(int i=0; i<items.length; i++)
      {
        // Matches by identity, so the current item must be one of the objects in items. An
        // unrelated item updates no label.
        if(items[i]==currentItem)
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
   * Compute the overall job state from the states of all items.
   */
  protected synchronized BJobState update()
  {
    BJobState state = BJobState.unknown;
    for(int i=0; i<items.length; ++i)
    {
      // Folds the item states through the same transition rules used for a single item. A running
      // or failed item therefore dominates unknown items that come after it.
      BJobState next = stateTransition(state, items[i].state);

      //a successful item only counts if it is the last one
      if(next==BJobState.success)
      {
        // Success is taken only from the last item. Earlier successes leave the running state
        // unchanged, so [success, unknown] reports unknown, not success.
        if(i==(items.length-1)) return next;
      }
      else
      {
        state = next;
      }
    }
    return state;
  }
  
  /**
   * Set a new state based on previous state and proposed new state
   */
  private final BJobState stateTransition(BJobState oldState, BJobState newState)
  {
    //ignore equivalent state setting
    if(oldState==newState) return oldState;

    // Switch arms follow the ordinal of the old state. Ordinal 0 is unknown and accepts any new
    // state. Ordinal 1 accepts anything but a return to unknown. Ordinals 3 and 4 may still move
    // to failed, and 4 may also move to canceled. Ordinal 5 is final. Ordinal 2 falls to the
    // default arm.
    switch(oldState.getOrdinal())
    {
      case 0: return newState;
      case 1: return (newState==BJobState.unknown ? oldState : newState);
      case 3: return (newState==BJobState.failed ? newState : oldState);
      case 4: return ((newState==BJobState.failed || newState==BJobState.canceled) ? newState : oldState);
      case 5: return oldState;
      default: return ((newState==BJobState.failed || newState==BJobState.canceled) ? newState : oldState);
    }
  }
  
  /** 
   * Check if item is canceled.
   */
  public boolean isCanceled() { return canceled; }

  /**
   * Enable cancel option
   */
  public void setCancelEnabled(boolean b)
  {
    cancelEnabled = b;
  }
  
  /**
   * Check to see if cancel option currently enabled
   */
  public boolean isCancelEnabled()
  {
    return cancelEnabled;
  }
  
  /**
   * Cancel rest of updates for this subtask pane.
   */
  public void cancel() { cancel(true); }
  
  /**
   * Utility for cancel
   */
  public void checkCanceled()
    throws CanceledException
  {
    if(isCanceled()) throw new CanceledException();
  }
  
  /**
   * Cancel rest of updates for this subtask pane.
   * If gracefulAttempt is true, the current item is marked
   * canceling; otherwise it is marked canceled immediately.
   */
  public void cancel(boolean gracefulAttempt)
  {
    // Only the first enabled cancel marks the item and sets the canceled flag. Cancel is then
    // disabled, so a later graceful call does nothing, while a forced call can still move
    // canceling to canceled.
    if(this.isCancelEnabled())
    {
      if(gracefulAttempt)
      {
        updateCurrentItemState(BJobState.canceling);
      }  
      else
      {
        updateCurrentItemState(BJobState.canceled);
      }
      this.setCancelEnabled(false);
      canceled = true;
    }
    else
    { //try immediate cancel
      if(!gracefulAttempt) this.updateCurrentItemState(BJobState.canceled);
    }
  }

  /**
   * Get JobState as icon to be displayed in task
   * list.
   */
  protected static BImage stateToIcon(BJobState state)
  {
    // Maps by ordinal. Ordinals 2 and 3 share the canceled icon, and unknown gets no image.
    switch(state.getOrdinal())
    {
      case 1 : return runningIcon;
      case 2 : return canceledIcon;
      case 3 : return canceledIcon;
      case 4 : return successIcon;
      case 5 : return failedIcon;
      default: return BImage.NULL;
    }
  }
  
  /**
   * Get JobState as label to be displayed in task list
   */
  protected static String stateToLabel(BJobState state)
  {
    // Unknown gets the lexicon text for "not started". Other states use their own name.
    if(state == BJobState.unknown) return unknownLabel;
    return state.toString();
  }
  
///////////////////////////////////////////////////////////////
// Contructor
///////////////////////////////////////////////////////////////

  /**
   * Instantiate pane
   */
  public UpgradeTaskDetailPane()
  {
    initState();
  }

  /**
   * Get task detail pane
   */
  public final BWidget getPane()
  {
    if(taskDetailPane==null) throw new IllegalStateException("must call init() before getPane()");
    return taskDetailPane;
  }
  
  /**
   * Initialize state variable.
   */
  private final void initState()
  {
    currentItem = null;
    canceled = false;
    cancelEnabled = true;
  }

////////////////////////////////////////////////////////////////////////
// Inner classes
////////////////////////////////////////////////////////////////////////    

  protected static class TaskItem
  {
    public BJobState state;
    public String description;
    
    /**
     * Initialize state variables
     */
    private final void initState()
    {
      state = BJobState.unknown;
    }
    
    public TaskItem(String description)
    {
      initState();
      this.description = description;
    }
  }
}

package com.tridium.ui.wizard.step.util;

import com.tridium.ui.util.BProgressTextPane;
import com.tridium.ui.wizard.step.BWizardButtonMode;
import com.tridium.ui.wizard.step.ICommitLog;
import com.tridium.ui.wizard.step.IWizardView;
import com.tridium.ui.wizard.step.StepArtifact;
import com.tridium.ui.wizard.step.StepModel;
import com.tridium.ui.wizard.step.WidgetUiHandler;
import com.tridium.ui.wizard.step.WizardStep;

import javax.baja.sys.Context;
import javax.baja.ui.BWidget;

/**
 * ProgressTextPaneUiHandler
 * 
 * The progress text pane ui handler sets a BProgressTextPane as the current widget
 * to display.
 * 
 */
public class ProgressTextPaneUiHandler extends WidgetUiHandler
{

/**
 * WorkerRunnable
 * 
 * The worker runnable runs as a separate thread.  It should NEVER touch the
 * GUI.
 * 
 */
public abstract static class WorkerRunnable extends BProgressTextPane.WorkerRunnable
{
  public final void doRun() throws Exception
  {
    try
    {
      this.workIt();
    }
    finally
    {
      // Runs even when workIt throws, so the override mode is always cleared and the wizard is
      // refreshed after the work ends.
      final class UpdateWizard implements Runnable
      {
        public final void run()
        {
          // Removes the cancel-only or none mode set in create, so the normal button logic applies
          // again.
          step.clearOverrideMode();
          // If no next step, finish the model, i.e. disable the back button.
          if ( !getStepModel().hasNext( getWizardView() ) )
          {
             getStepModel().setFinished();
          }
          try
          {
            model.update(view);
          }
          catch(Exception e)
          {
          }
        }
      }
      
      // The finally work touches the GUI and so is queued onto the GUI thread instead of running
      // on the worker thread.
      BWidget.invokeLater(new UpdateWizard());
    }
  }
  
  public abstract void workIt() throws Exception;
  
  protected final StepModel getStepModel() { return model; }
  
  protected final WizardStep getWizardStep() { return step; }
  
  protected final IWizardView getWizardView() { return view; }
  
  protected final ProgressTextPaneUiHandler getUiHandler() { return uiHandler; }
  
  protected final Context getContext() { return cx; }
  
  protected final ICommitLog getCommitLog() { return log; }

  static ProgressTextPaneUiHandler uiHandlerOf(WorkerRunnable runnable) { return runnable.uiHandler; }

  static Context contextOf(WorkerRunnable runnable) { return runnable.cx; }

  
  private final void init()
  {
    // Messages written by commit steps are appended to the progress pane through this log.
    log = new ICommitLog()
              {
                public final void log(String s)
                {
                  WorkerRunnable.this.add(s);
                }
              };
 
  }
  
  public WorkerRunnable()
  {
    init();
  }
  
  // !!! State... do not touch from worker runnable that is NOT running on the GUI thread
  private StepModel model;
  private WizardStep step;
  private IWizardView view;
  private ProgressTextPaneUiHandler uiHandler;
  private Context cx;
  private ICommitLog log;
}

  /**
   * Set whether a cancel button is shown while the worker is running.
   * Defaults to true.
   * 
   */
  public void setShowCancelWhenRunning(boolean showCancelWhenRunning)
  {
    this.showCancelWhenRunning = showCancelWhenRunning;
  }
  
  /**
   * Announce whether to show a cancel button or not while the worker thread
   * is running.
   * 
   */
  public boolean getShowCancelWhenRunning()
  {
    return showCancelWhenRunning;
  }

  public StepArtifact create(WizardStep step,
                             StepModel model, 
                             IWizardView view,
                             Context cx)
  {
    // While the worker runs, the buttons are limited to cancel, or to none when cancel is turned
    // off.
    step.setOverrideMode(showCancelWhenRunning ? BWizardButtonMode.cancel : BWizardButtonMode.none);
    // The worker's state must be set before the pane is built, and is read later on the GUI
    // thread.
    worker.step = step;
    worker.model = model;
    worker.view = view;
    worker.uiHandler = this;
    worker.cx = cx;
    setWidget(new BProgressTextPane(worker));
    return super.create(step, model, view, cx);
  }

  public boolean restoreFromNext(StepArtifact artifact,
                                 StepModel model, 
                                 IWizardView view,
                                 Context cx)
  {
    // Returning false means this step is never restored when coming back from a later step.
    return false;
  }

  public boolean restoreFromBack(StepArtifact artifact,
                                 StepModel model, 
                                 IWizardView view,
                                 Context cx)
  {
    ((BProgressTextPane)(((WidgetStepArtifact)artifact).getWidget())).setWorkerRunnable(null);
    // Detaching the worker keeps the work from running again when going back.
    return super.restoreFromBack(artifact, model, view, cx);
  }


  /**
   * ProgressTextPaneUiHandler constructor.
   * 
   */
  public ProgressTextPaneUiHandler(WorkerRunnable worker)
  {
    super();
    init();
    this.worker = worker;
  }

  private void init()
  {
    showCancelWhenRunning = true;
  }

  private boolean showCancelWhenRunning;
  private WorkerRunnable worker;
}

package com.tridium.ui.wizard.step;

import java.util.Iterator;

import javax.baja.nre.util.Array;
import javax.baja.sys.Context;
import javax.baja.util.CannotValidateException;

/**
 * The base class for wizard steps.
 * 
 */
public class WizardStep
{
  public static interface IValidator
  {
    public void validate(StepArtifact artifact, StepModel model, IWizardView view, Context context) throws CannotValidateException;
  }

  public static interface ICommit
  {
    public void commit(StepArtifact artifact, StepModel model, IWizardView view, ICommitLog log, Context context) throws CannotCommitException;
  }

  public static interface IRouter
  {
    public WizardStep next(StepArtifact artifact, StepModel model, IWizardView view, Context context);
  }

  public final static class DefaultRouter implements IRouter
  {
    public final static DefaultRouter make(WizardStep s) { return new DefaultRouter(s);}
    public DefaultRouter(WizardStep s) 
    { 
      next = s;
    }  
    public final WizardStep next(StepArtifact artifact, StepModel model, IWizardView view, Context context)
    {
      return next;
    }
    private WizardStep next;
  }
  
  public interface IUiHandler
  {
    /**
     * Creates a step artifact.
     * 
     */
    public StepArtifact create(WizardStep step, StepModel model, IWizardView view, Context context);

    public void detach(StepArtifact artifact, StepModel model, IWizardView view, Context context);

    public StepArtifact updateStepArtifact(StepArtifact artifact, StepModel model, IWizardView view, Context context);

    public boolean restoreFromNext(StepArtifact artifact, StepModel model, IWizardView view, Context context);

    public boolean restoreFromBack(StepArtifact artifact, StepModel model, IWizardView view, Context context);
  }

  /**
   * Add a validator to the step.
   * 
   */
  public final void addValidator(IValidator v)
  {
    validators.add(v);
  }
  
  /**
   * Remove a validator from the step.
   * 
   */
  public final void remoteValidator(IValidator v)
  {
    validators.remove(v);
  }
  
  /**
   * Get the all the validators for the step.
   * 
   */
  public final IValidator[] getValidators()
  {
    // trim yields an array typed by validatorClass, which is what makes this cast valid.
    return (IValidator[])validators.trim();
  }
  
  /**
   * Add a commit to the step.
   * 
   */
  public final void addCommit(ICommit c)
  {
    commits.add(c);
  }
  
  /**
   * Remove a commit from the step.
   * 
   */
  public final void removeCommit(ICommit c)
  {
    commits.remove(c);
  }

  /**
   * Get all of the commits for the step.
   * 
   */
  public final ICommit[] getCommits()
  {
    return (ICommit[])commits.trim();
  }

  /**
   * Set the step ui handler.
   * 
   */
  public final void setUiHandler(IUiHandler uiHandler)
  {
    this.uiHandler = uiHandler;
  }
  
  /**
   * Get the step ui handler.
   * 
   */
  public final IUiHandler getUiHandler()
  {
    return uiHandler;
  }
  
  /**
   * Set the router.  The router is used to choose the next step given
   * the state of the previous step.
   * 
   */
  public final void setRouter(IRouter router)
  {
    this.router = router;
  }
  
  /**
   * Get the router.
   * 
   */
  public final IRouter getRouter()
  {
    return router;
  }
  
  /**
   * Run all validators of the step.
   * 
   */
  public final void validate(StepArtifact artifact, StepModel model, IWizardView view, Context cx) throws CannotValidateException
  {
    // Validators run in the order they were added, and the first exception stops the rest.
    for (Iterator it = validators.iterator() ; it.hasNext() ; )
    {
      IValidator v = (IValidator)it.next();
      
      v.validate(artifact, model, view, cx);
    }
  }


  /**
   * Commit any work performed during the steps processing.
   * 
   */
  public final void commit(StepArtifact artifact, StepModel model, IWizardView view, Context cx) throws CannotCommitException
  {
    // Commits run in order. A failure stops the remaining commits and leaves the earlier ones
    // applied.
    for (Iterator it = commits.iterator() ; it.hasNext() ; )
    {
      ICommit c = (ICommit)it.next();

      // The commit log is never null unless setCommitLog was passed null, because init installs
      // the shared discarding log.
      c.commit(artifact, model, view, commitLog, cx);
    }
  }

 /**
  * The commit log is a log that the each wizard step can write to.
  */
  public void setCommitLog(ICommitLog commitLog)
  {
    this.commitLog = commitLog;
  }

  /**
   * Returns null when there is no router and no inherited end router; callers treat null as "no
   * further step". This call also writes lastEndRouter on the returned step.
   */
  public final WizardStep next(StepArtifact artifact, StepModel model, IWizardView view, Context context)
  {
    WizardStep ret = null;
 
    if ( router != null )
    {
      ret = router.next(artifact, model, view, context);
      // A step that reports skipStep is passed over by asking it for its own next step, so a chain
      // of skipped steps is walked until a shown step or null is reached.
      while ( (ret != null) && ret.skipStep(artifact, model, view, context) )
      {
        ret = ret.next(artifact, model, view, context);
      }
    }
    // When the router yields nothing, the end router most recently inherited or set is used, so a
    // whole sub-chain of steps can fall through to a common end step.
    if ( ret == null && lastEndRouter != null )
    {
      ret = lastEndRouter.next(artifact, model, view, context);
      while ( ret != null && ret.skipStep(artifact, model, view, context) )
      {
        ret = ret.next(artifact, model, view, context);
      }
      // The end step that is reached drops the inherited end router unless it has its own, so the
      // fall-through happens only once.
      if ( ret != null && ret.getEndRouter() == null )
      {
        ret.lastEndRouter = null;
      }
    }
    else if ( ret != null && ret.getEndRouter() == null )
    {
      // A step without its own end router inherits this step's last end router, carrying the end
      // target along the chain until a step returns null.
      ret.lastEndRouter = lastEndRouter;
    }
    return ret;
  }

  /**
   * Create the step artifact.
   * 
   */
  public final StepArtifact create(StepModel model, IWizardView view, Context context)
  {
    StepArtifact artifact = null;
    
    // Without a ui handler the step has no artifact and null is returned.
    if (uiHandler != null)
      artifact = uiHandler.create(this, model, view, context);
    
    return artifact;
  }
  
  /**
   * Detach from the step artifact.
   * 
   */
  public final void detach(StepArtifact artifact, StepModel model, IWizardView view, Context context) 
  {
    if (uiHandler != null) 
      uiHandler.detach(artifact, model, view, context);
  }

  /**
   * Update the step artifact.
   * 
   */
  public final StepArtifact updateStepArtifact(StepArtifact artifact, StepModel model, IWizardView view, Context context) 
  {
    StepArtifact ret = null;
    
    if (uiHandler != null) 
      ret = uiHandler.updateStepArtifact(artifact, model, view, context);
    
    return ret;
  }
  

  /**
   * Process a back-transition from the next step (forward transition)
   * using the previous step artifact as restoration context.
   * 
   */
  public final boolean restoreFromNext(StepArtifact artifact, StepModel model, IWizardView view, Context cx) 
  {
    boolean ret = false;
    
    if (uiHandler != null)
    {
      ret = uiHandler.restoreFromNext(artifact, model, view, cx);
    }
    
    return ret;
  }
  
  /**
   * Process a back-transition from the previous step (backward transition)
   * using the previous step artifact as restoration context.
   * 
   */
  public final boolean restoreFromBack(StepArtifact artifact, StepModel model, IWizardView view, Context cx) 
  {
    boolean ret = false;
    
    if (uiHandler != null)
      ret = uiHandler.restoreFromBack(artifact, model, view, cx);
    
    return ret;
  }
  
  public void setEndRouter(IRouter endRouter)
  {
    this.endRouter = endRouter;
    // Setting an end router also resets the inherited one, so this step's own end target replaces
    // any inherited value.
    lastEndRouter = endRouter;
  }
  
  public IRouter getEndRouter()
  {
    return endRouter;
  }
  
  /**
   * Replaces any custom router with a fixed one. The argument is returned so calls can be chained,
   * for example a.setNext(b).setNext(c).
   */
  public final WizardStep setNext(WizardStep next)
  {
    this.router = DefaultRouter.make(next);
    return next;
  }  

  public final WizardStep setEnd(WizardStep end)
  {
    // Returns the end step for chaining, as setNext does.
    setEndRouter(DefaultRouter.make(end));
    return end;
  }

  /**
   * Override the step's default button configuration with the specified one.
   * 
   */
  public void setOverrideMode(BWizardButtonMode overrideMode)
  {
    this.overrideMode = overrideMode;
  }
  
  /**
   * Clear the override button mode.
   * 
   */
  public void clearOverrideMode()
  {
    overrideMode = null;
  }
  
  /**
   * Return the override mode or null if no mode defined.
   * 
   */
  public BWizardButtonMode getOverrideMode()
  {
    return overrideMode;
  }
  
  /**
   * Determine the mode of the wizard's button bar.
   * 
   */
  public BWizardButtonMode getWizardButtonMode(StepArtifact artifact, StepModel model, IWizardView view, Context context)
  {
    // An override mode wins over everything, including a finished model.
    if (overrideMode != null)
      return overrideMode;
    
    BWizardButtonMode ret = BWizardButtonMode.cancel;

    // A finished model shows cancel only.
    if (model.isFinished())
    {
      return ret;
    }
        
    // apply the back button mode
    if (model.getStepArtifactHistory().isBackward() && !model.getStepArtifactHistory().peekBackward().getStep().isRunOnce() && !this.isRunOnce())
    {
      ret = ret.merge(BWizardButtonMode.back);
    }

    // Calling next here can change lastEndRouter on the returned step as a side effect. The finish
    // button replaces next when there is no next step or the step forces a finish.
    if (next(artifact, model, view, context) != null && !this.isForceFinishStep())
    {
      ret = ret.merge(BWizardButtonMode.next);
    }
    else
    {
      ret = ret.merge(BWizardButtonMode.finish);
    }

    return ret;
  }
  
  /**
   * By default, the step is not run once.  The back button is not enabled
   * on a run once step, nor on a step whose previous step is run once.
   * 
   */
  public void setRunOnce(boolean runOnce)
  {
    this.runOnce = runOnce;
  }
  
  /**
   * Access the wizard run once flag.
   * 
   */
  public boolean isRunOnce()
  {
    return runOnce;
  }

  /**
  * Finish the wizard at this step regardless of wether there are remaining steps
  * available or not.  This flag overrides the default next component of the
  * wizard state machine.  This state is sticky and must be cleared by the 
  * application.  This flag is ignored for wizard step state objects that
  * return a null step from the next transtion.
  */
  public void setForceFinishStep(boolean forceFinishStep)
  {
    this.forceFinishStep = forceFinishStep;
  }
  
  /**
   * Determine whether the step is a terminiation step.
   * 
   */
  public boolean isForceFinishStep()
  {
    return forceFinishStep;
  }

  /**
   * Notify this step that it has been processed via a backward transition.  This
   * step is not required to transition backwards.
   * 
   */
  public void back(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
  {
  }
  
  /**
   * Notify this step that it has been processed via a cancel transition.
   * 
   */
  public void cancel(StepArtifact artifact, StepModel model, IWizardView view, Context cx) throws CannotCancelException
  {
  }



  /**
   * When next method is called the step may optionally skip the building or processing of
   * this step by returning true from this routine.  The default implementation of this method
   * will return false which has the effect of displaying this step in the normal fashion.
   * Subclasses may implement this method which may return a Boolean that is based on application
   * context.  Example, the wizard is an expert mode only wizard and this step is only applicable
   * in expert mode so will return true.
   * 
   * @return a Boolean indicating whether this step should be skipped.
   */
  public boolean skipStep(StepArtifact stepArtifact, StepModel model, IWizardView view, Context cx)
  {
    return false;
  }

  public final static NullCommitLog nullCommitLog = new NullCommitLog();
  
  /**
   * WizardStep constructor.
   * 
   */
  public WizardStep()
  {
    super();
    init();
  }
  
  /**
   * WizardStep constructor.
   * 
   */
  public WizardStep(IUiHandler uiHandler)
  {
    super();
    init();
    setUiHandler(uiHandler);
  }


  private final static class NullCommitLog implements ICommitLog
  {
    // discards all messages
    public final void log(String line) { }
    
  }
  
  /**
   * Initialize the object state.
   * 
   */
  private void init()
  {
    // The component classes must match the casts in getValidators and getCommits.
    validators = new Array(validatorClass, 1);
    commits = new Array(commitClass, 1);
    overrideMode = null;
    runOnce = false;
    forceFinishStep = false;
    commitLog = nullCommitLog;
  }
  
  // Cascading handler for various interesting events.
  private IUiHandler uiHandler;
  // router-state machine.
  private IRouter router;
  private Array validators;
  private Array commits;
  // The step to navigate to when this router doesn't have a farther next
  // and a step has not set its router to null or been configured as a prior 
  // routers endRouter.
  private IRouter endRouter;
  /**
   * The end router passed down from an earlier step. It is changed only by setEndRouter and by
   * next.
   */
  private IRouter lastEndRouter;
  // Optional button override mode.
  private BWizardButtonMode overrideMode;
  // Run once step flag.
  private boolean runOnce;
  // Force a finish.
  private boolean forceFinishStep;
  // commit log for passing commit details back to the ui.
  private ICommitLog commitLog;

  private final static Class validatorClass = WizardStep.IValidator.class;
  private final static Class commitClass = WizardStep.ICommit.class;
}

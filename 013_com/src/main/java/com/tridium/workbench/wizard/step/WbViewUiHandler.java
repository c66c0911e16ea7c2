package com.tridium.workbench.wizard.step;

import com.tridium.ui.Binder;
import com.tridium.ui.wizard.step.CannotCommitException;
import com.tridium.ui.wizard.step.ICommitLog;
import com.tridium.ui.wizard.step.IWidgetWizardView;
import com.tridium.ui.wizard.step.IWizardView;
import com.tridium.ui.wizard.step.StepArtifact;
import com.tridium.ui.wizard.step.StepModel;
import com.tridium.ui.wizard.step.WizardStep;
import com.tridium.workbench.shell.BErrorPanel;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BAbstractPxView;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.ui.BDialog;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.px.BWbPxView;
import javax.baja.workbench.view.BWbView;

/**
 * UI handler that shows a Workbench View as the content of a wizard step.
 */
public final class WbViewUiHandler implements WizardStep.IUiHandler
{
//  CONSTRUCTORS

  public WbViewUiHandler(OrdTarget target) {this.target = target;}

  public WbViewUiHandler(BOrd base, BObject in) {this(base.resolve(in));}

  public WbViewUiHandler(BComponent base) {this(base.getNavOrd().resolve());}

  /**
   * Returns a new WbViewStepArtifact which contains the Workbench View.
   */
  public StepArtifact create(WizardStep step, StepModel model, IWizardView view, Context context)
  {
    IWidgetWizardView theView = (IWidgetWizardView) view;
    BWbView wbView = null;
    try
    {
      BComponent comp = (BComponent) target.getComponent();
      // Leases the component so its agents and slots are available before the views are filtered.
      comp.lease();
      AgentList views = comp.getAgents().filter(viewFilter);
      String viewId = null;
      ViewQuery query = target.getViewQuery();
      if (query != null)
        viewId = query.getViewId();

      AgentInfo info = null;
      // Uses the default view only when the query names none and there is at least one view.
      // Otherwise it looks up the view by id, which may be null or unknown, and then
      // info.getInstance() throws into the catch below.
      if (viewId == null && views.size() > 0)
        info = views.getDefault();
      else
        info = views.get(viewId);

      BObject obj = info.getInstance();
      // Px views are wrapped in a BWbPxView so that every content is a BWbView. Any other agent
      // type is reported as not being a Workbench View.
      if(obj instanceof BWbView) wbView = (BWbView)obj;
      else
      if (obj instanceof BAbstractPxView)
      {
        wbView = new BWbPxView((BAbstractPxView) obj);
      }
      else
        throw new LocalizableRuntimeException(
          "bajaui", "errorPanel.notWbView");

      // Content is set before the lifecycle calls so the view is already in the wizard's widget
      // tree when it activates and loads.
      theView.setWizardContent(wbView);

      // framework-internal calls
      wbView.fw(401);
      wbView.activated();
      wbView.fw(403);
      wbView.loadValue(target.get(), context);
      // A load error recorded by the view is rethrown so the error panel replaces the half-loaded
      // view.
      if (wbView.getLoadError() != null)
        throw wbView.getLoadError();
      wbView.prime();

      Binder binder = (Binder)wbView.fw(302);
      if (binder != null) binder.start(target, context);
    }
    catch (Throwable e)
    {
      // Any failure is shown as an error panel when a shell is available, otherwise it is printed.
      BWbShell shell = BWbShell.getWbShell(theView.getOwner());
      if (shell != null)
      {
        String err = e.getMessage();
        // Exceptions without a message fall back to the generic error title.
        if (err == null)
          err = BDialog.TITLE_ERROR;
        theView.setWizardContent(
          new BErrorPanel(shell, err, target.getOrd(), e));
      }
      else
      {
        System.out.println("Error loading Workbench View in Wizard: " + target.getOrd() + "...");
        e.printStackTrace();
      }
    }
    // An artifact is returned even on failure. Its view is null if the failure came before a view
    // was created, and commit then skips the save.
    return new WbViewStepArtifact(step, target, wbView);
  }


  /**
   * Commits a step by saving the artifact's Workbench View, if there is one.
   *
   * @throws CannotCommitException if saving fails
   */
  private static final class WbViewCommit implements WizardStep.ICommit
  {
    public void commit(StepArtifact artifact, StepModel model, IWizardView view, ICommitLog commitLog, Context context) throws CannotCommitException
    {
      try
      {
       WbViewStepArtifact art = (WbViewStepArtifact) artifact;


       // A null view means the step never loaded, so there is nothing to save.
       if (art.getWbView() != null)
         art.getWbView().saveValue();

      }
      catch (Exception ex)
      {
        System.out.println("Error in saving WbViewCommit...");
        ex.printStackTrace();
        // Any save failure is rethrown as CannotCommitException so the wizard can stop the commit.
        throw new CannotCommitException(ex);
      }
    }
  }

  /**
   * Commit object to finish an edit operation.
   */
  public static final WizardStep.ICommit commit = new WbViewCommit();

  /**
   * Detaches the BWbView from the wizard and replaces the content
   * with an empty widget.
   *
   * @param artifact   The artifact from the specified step.
   * @param model      The step model the UI handler is detaching from.
   * @param view       The view referencing the step.
   * @param context    The context to use.
   */
  public void detach(StepArtifact artifact, StepModel model, IWizardView view, Context context)
  {
    IWidgetWizardView theView = (IWidgetWizardView) view;
    BWidget content = theView.getWizardContent();
    if (content instanceof BWbView)
    {
      BWbView wbView = (BWbView) content;
      // Only views with a binder get the matching stop call before deactivation, mirroring the
      // binder start in create.
      if (wbView.fw(302) != null)
        wbView.fw(402);
      wbView.deactivated();
    }

    // The content is always cleared, even when it was an error panel rather than a view.
    theView.setWizardContent(new BNullWidget());
  }

  /**
   * Returns the input artifact unchanged.
   *
   * @param artifact   The artifact from the specified step.
   * @param model      The step model of the step.
   * @param view       The view referencing the step.
   * @param context    The context to use.
   * @return           The artifact to be used for the step.
   */
  public StepArtifact updateStepArtifact(StepArtifact artifact, StepModel model, IWizardView view, Context context)
  {
    return artifact;
  }

  /**
   * The UI is never restored from the artifact when moving to the next step.
   *
   * @param artifact   The artifact from the specified step.
   * @param model      The step model of the step.
   * @param view       The view referencing the step.
   * @param context    The context to use.
   * @return           always false
   */
  public boolean restoreFromNext(StepArtifact artifact, StepModel model, IWizardView view, Context context)
  {
    return false;
  }

  /**
   * The UI is never restored from the artifact when moving back a step.
   *
   * @param artifact   The artifact from the specified step.
   * @param model      The step model of the step.
   * @param view       The view referencing the step.
   * @param context    The context to use.
   * @return           always false
   */
  public boolean restoreFromBack(StepArtifact artifact, StepModel model, IWizardView view, Context context)
  {
    return false;
  }

  /**
   * Accessor for the OrdTarget.
   */
  public OrdTarget getTarget() {return target;}

  /**
   * Wizard artifact for WbViewUiHandler which stores the Workbench View and
   * its ord target, as needed for committing.
   */
  public static final class WbViewStepArtifact extends StepArtifact
  {
    private WbViewStepArtifact(WizardStep step, OrdTarget target, BWbView wbView)
    {
      super(step);
      this.target = target;
      this.wbView = wbView;
    }
    /**
     * Get the BWbView for this wizard step.
     */
    public BWbView    getWbView() {return wbView;}
    public OrdTarget getTarget() {return target;}

    private OrdTarget target;
    private BWbView wbView;
  }

//  PRIVATE
  private OrdTarget target;

//  STATIC

  private static final AgentFilter viewFilter = AgentFilter.or(
    AgentFilter.is(BWbView.TYPE), AgentFilter.is(BAbstractPxView.TYPE));

}

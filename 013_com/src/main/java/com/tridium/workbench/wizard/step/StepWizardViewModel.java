/*
 * Adapts a BWizardView to the step-wizard framework: content, header, context and error calls are
 * forwarded to the owning view, while lifecycle and navigation calls (init, next, back, finish,
 * cancel, deactivated, saveValue) are passed to the StepModel with this object as the wizard view.
 * The model and view are shared by both paths, so the model can drive the view's content through
 * this adapter.
 */
package com.tridium.workbench.wizard.step;

import com.tridium.ui.wizard.step.BWizardButtonMode;
import com.tridium.ui.wizard.step.IWidgetWizardView;
import com.tridium.ui.wizard.step.StepModel;
import com.tridium.workbench.wizard.BWizardView;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 * Wizard view model for a BWizardView that implements
 * <code>IWidgetWizardView</code> and delegates the wizard flow to a
 * <code>StepModel</code>.
 */
public class StepWizardViewModel extends BWizardView.WizardViewModel implements IWidgetWizardView
{
//  CONSTRUCTORS

  public StepWizardViewModel(StepModel stepModel) {this(stepModel, "");}

  public StepWizardViewModel(StepModel stepModel, String title) {
    this.stepModel = stepModel;
    this.title = title;
  }

//  INTERFACE

  public final StepModel getStepModel() {return stepModel;}

//  IWizardView interface
  public final BWidget getOwner() {return getView();}

  public void setWizardContent(BWidget content) {getView().setWizardContent(content);}

  public BWidget getWizardContent() {return getView().getWizardContent();}

  public void setWizardHeader(BWidget header) {getView().setWizardHeader(header);}

  public BWidget getWizardHeader() {return getView().getWizardHeader();}

  public Context getWizardContext() {return getView().getCurrentContext();}

  public BComponent getBase()
  {
    // If the view holds no current value, the shell's active ord target is used instead; without a
    // shell, null is returned.
    BComponent c = (BComponent) getView().getCurrentValue();
    if (c == null)
    {
      BWbShell shell = BWbShell.getWbShell(getView());
      if (shell != null)
        return (BComponent) shell.getActiveOrdTarget().getComponent();
    }
    return c;
  }

  public void handleError(Throwable err) {getView().handleError(err);}

//  VIEW MODELS

  public String getTitle() {return title;}

  public boolean isFinished() {return stepModel.isFinished();}

  public void init()
  {
    stepModel.init(this);
  }

  /**
   * Finishes the step model and returns the value unchanged.
   */
  public BObject saveValue(BObject old, Context context)
  {
    stepModel.finish(this);
    // The step model applies the work in finish, so the value passed in is returned as it is.
    return old;
  }

  /**
   * Notifies the step model that the view was deactivated.
   */
  public void deactivated()
  {
    stepModel.deactivated(this);
  }

  public void next()
  {
    stepModel.next(this);
  }

  public void back() { stepModel.back(this); }

  public void finish() {this.stepModel.finish(this);}

  public void cancel()
  {
    // A confirmation is asked only while the model is not finished, and a dialog result of 8
    // returns without cancelling.
    if (!stepModel.isFinished())
      if (BDialog.confirm(getView(), lex.getText("wizardView.confirmCancel")) == 8)
        return;
    // The shell is refreshed only when the model reports that the cancel succeeded.
    if (stepModel.cancel(this))
    {
      BWbShell shell = BWbShell.getWbShell(getView());
      if (shell != null)
        shell.getRefreshCommand().invoke();
    }
  }

  public void update(BWizardButtonMode button)
  {
    super.update(button);
    // After the superclass applies the mode, a finished model with a cancel-capable mode turns
    // Cancel into Close.
    if (stepModel.isFinished() && button.canCancel())
      getView().convertCancelToClose();
  }

//  PRIVATE

  private StepModel stepModel;
  private String title = "";


  static Class loadClass(String className)
  {
  try
  {
    return Class.forName(className);
  }
  catch (ClassNotFoundException e)
  {
    // Failing to find the class becomes an Error, so it surfaces during static initialization of
    // the lexicon field.
    throw new NoClassDefFoundError(e.getMessage());
  }
  }


//  STATIC

  private static final Lexicon lex = Lexicon.make(
    StepWizardViewModel.wbWizardViewClass == null ?
      (StepWizardViewModel.wbWizardViewClass=loadClass("com.tridium.workbench.wizard.BWizardView"))
      : StepWizardViewModel.wbWizardViewClass);

  /**
   * Caches the loaded class used to build the lexicon that supplies the cancel prompt text.
   */
  static Class wbWizardViewClass;
}

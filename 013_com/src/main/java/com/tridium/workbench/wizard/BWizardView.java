package com.tridium.workbench.wizard;

import com.tridium.ui.wizard.step.BWizardButtonMode;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.workbench.view.BWbView;

/**
 * BWizardView is a view that walks through the steps of a wizard: a
 * header and the content of the current step, above Back, Next, Finish
 * and Cancel buttons.  Its WizardViewModel runs the steps and tells it
 * which buttons apply.
 */
public class BWizardView
  extends BWbView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWizardView.class);

  public BWizardView()
  {
    // The number picks the model method in Step.doInvoke: 0 back, 1 next, 2 finish, 3 cancel.
    back   = new Step(this, "< Back", 0);
    next   = new Step(this, "Next >", 1);
    finish = new Step(this, "Finish", 2);
    cancel = new Step(this, "Cancel", 3);
    BFlowPane buttons = new BFlowPane(BHalign.right);
    buttons.add(null, new BButton(back));
    buttons.add(null, new BButton(next));
    buttons.add(null, new BButton(finish));
    buttons.add(null, new BButton(cancel));
    pane = new BEdgePane();
    // Empty slots hold a BNullWidget, never null; the content setters keep that rule.
    pane.setTop(new BNullWidget());
    pane.setCenter(new BNullWidget());
    pane.setBottom(buttons);
    setContent(pane);
    // The buttons start in the none mode until the model reports a mode through update.
    updateButtons(BWizardButtonMode.none);
  }

  public BWizardView(WizardViewModel model)
  {
    this();
    setModel(model);
  }

  public WizardViewModel getModel() { return model; }

  public void setModel(WizardViewModel model)
  {
    this.model = model;
    // The back link lets the model's update reach this view; a null model throws here.
    model.view = this;
  }

////////////////////////////////////////////////////////////////
// Content
////////////////////////////////////////////////////////////////

  public void setWizardContent(BWidget content) { pane.setCenter(content == null ? new BNullWidget() : content); relayout(); }

  public BWidget getWizardContent() { return pane.getCenter(); }

  public void setWizardHeader(BWidget header) { pane.setTop(header == null ? new BNullWidget() : header); relayout(); }

  public BWidget getWizardHeader() { return pane.getTop(); }

  /**
   * Show a failure of a step.
   */
  public void handleError(Throwable err)
  {
    // The message may be null; String.valueOf shows it as "null" rather than failing.
    BDialog.error(this, "Error", String.valueOf(err.getMessage()), err);
  }

  /**
   * Once the wizard is done, Cancel only closes it.
   */
  public void convertCancelToClose()
  {
    // Only the label changes; the button still calls the model's cancel.
    cancel.setLabel("Close");
    repaint();
  }

  /**
   * Enable the buttons the mode allows.
   */
  public void updateButtons(BWizardButtonMode mode)
  {
    back.setEnabled(mode.canBack());
    next.setEnabled(mode.canNext());
    finish.setEnabled(mode.canFinish());
    cancel.setEnabled(mode.canCancel());
  }

////////////////////////////////////////////////////////////////
// Load / save
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // Each load restarts the wizard through init; the loaded value is not passed on.
    if (model != null) model.init();
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // Without a model the value is saved unchanged.
    return model == null ? value : model.saveValue(value, cx);
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  /**
   * WizardViewModel runs the steps of the wizard shown in a view.
   */
  public static abstract class WizardViewModel
  {
    public final BWizardView getView() { return view; }

    public abstract void init();
    public abstract void next();
    public abstract void back();
    public abstract void finish();
    public abstract void cancel();

    public void deactivated() {}

    public boolean isFinished() { return false; }

    public String getTitle() { return ""; }

    public BObject saveValue(BObject old, Context cx) { return old; }

    /**
     * The buttons that apply now.
     */
    public void update(BWizardButtonMode mode)
    {
      // Before the model is set on a view, update does nothing.
      if (view != null) view.updateButtons(mode);
    }

    BWizardView view;
  }

  static class Step
    extends Command
  {
    Step(BWizardView view, String label, int which)
    {
      super(view, label);
      this.view = view;
      this.which = which;
    }

    public CommandArtifact doInvoke()
    {
      WizardViewModel m = view.model;
      // Without a model the buttons do nothing.
      if (m == null) return null;
      try
      {
        switch (which)
        {
          case 0: m.back(); break;
          case 1: m.next(); break;
          case 2: m.finish(); break;
          case 3: m.cancel(); break;
        }
      }
      catch (Exception e)
      {
        // A step's exception goes to a dialog and stops there; null means nothing to undo.
        view.handleError(e);
      }
      return null;
    }

    final BWizardView view;
    final int which;
  }

  WizardViewModel model;
  final BEdgePane pane;
  final Step back, next, finish, cancel;
}

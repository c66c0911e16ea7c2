/*
 * Connects a StepModel to the Baja wizard dialog. Wizard button actions go to the step model, and
 * the step model calls back through the view methods to show step widgets, update buttons and
 * report errors. finish and cancel also deactivate the current step when they succeed. Once the
 * model is finished, the cancel button becomes a close button.
 */
package com.tridium.ui.wizard.step;

import javax.baja.gx.BImage;
import javax.baja.gx.Size;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.ui.BDialog;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.WizardModel;

/**
 * StepWizardModel drives a wizard through a StepModel and
 * shows the widgets of its steps.
 */
public class StepWizardModel extends WizardModel implements IWidgetWizardView
{
    public StepWizardModel(StepModel stepModel, String title)
    {
        // Defaults the step area to 600 by 400.
        this(stepModel, title, new Size(600, 400));
    }

    public StepWizardModel(StepModel stepModel, String title, Size preferredSize)
    {
        initFields();
        this.stepModel = stepModel;
        this.size = preferredSize;
        this.title = title;
    }

    public String getTitle() { return title; }

    public void init() { stepModel.init(this); }
    public void back() { stepModel.back(this); }
    public void next() { stepModel.next(this); }

    /**
     * Only a successful finish saves and detaches the current step, so a failed finish leaves it
     * on screen.
     */
    public boolean finish()
    {
        boolean result = stepModel.finish(this);

        if (result)
            stepModel.deactivated(this);

        return result;
    }

    public boolean cancel()
    {
        boolean result = stepModel.cancel(this);

        if (result)
            stepModel.deactivated(this);

        return result; 
    }

    public Size getPreferredSizeOfSteps() { return size; }
    public BWidget getOwner() { return getWizard(); }

    public void setWizardContent(BWidget widget)
    {
        this.widget = widget;
        getWizard().setCurrentStep(widget);
    }

    public BWidget getWizardContent()
    {
        return widget;
    }

    /**
     * Expects the wizard content to be a BEdgePane; any other pane makes the cast fail.
     */
    public void setWizardHeader(BWidget header)
    {
        ((BEdgePane)getWizard().getContent()).setTop(header);
    }

    public BWidget getWizardHeader()
    {
        return ((BEdgePane)getWizard().getContent()).getTop();
    }

    /**
     * Always null, so every step call made through this view receives a null Context.
     */
    public Context getWizardContext()
    {
        return null;
    }

    /**
     * Passes the raw bits to the inherited int update and enables cancel from its own bit; after
     * finishing, cancel is relabelled and given the close icon from the lexicon.
     */
    public void update(BWizardButtonMode mode)
    {
        update(mode.getValue());
        getWizard().setCancelEnabled(mode.canCancel());

        if (stepModel.isFinished() && mode.canCancel())
        {
            getWizard().getCancelButton().setText(UiLexicon.bajaui().get("commands.close.label"));
            getWizard().getCancelButton().setImage(BImage.make(UiLexicon.bajaui().get("commands.close.icon")));

            getWizard().relayout();
        }
        
    }

    public BComponent getBase() { return base; }

    public void handleError(Throwable t) { BDialog.error(getOwner(), t.getMessage()); }

    public final StepModel getStepModel() { return this.stepModel; } 

    public boolean isFinished()
    {
        return stepModel.isFinished();
    }

    public void setBase(BComponent base) { this.base = base; } 

    private final void initFields()
    {
      widget = new BNullWidget(); } 
    private StepModel stepModel;
    private BWidget widget;
    private String title;
    private Size size;
    private BComponent base;
}

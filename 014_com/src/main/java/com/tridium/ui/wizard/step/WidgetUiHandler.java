/*
 * Step UI handler that shows one widget per step through an IWidgetWizardView; a view of any other
 * kind fails the casts. create shows the widget and records it in a WidgetStepArtifact, and detach
 * blanks the view with a BNullWidget. Both restore methods show the recorded widget again and
 * return true, so StepModel keeps the history entry.
 */
package com.tridium.ui.wizard.step;

import javax.baja.sys.Context;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;

public class WidgetUiHandler implements WizardStep.IUiHandler
{
    public WidgetUiHandler() { }
    public WidgetUiHandler(BWidget widget) { this.widget = widget; }

    public StepArtifact create(WizardStep step, StepModel model, IWizardView view, Context cx)
    {
        ((IWidgetWizardView)view).setWizardContent(widget);
  
        return new WidgetStepArtifact(step, widget);
    }

    public void detach(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
    {
        ((IWidgetWizardView)view).setWizardContent(new BNullWidget());
    }

    /**
     * There is nothing to save, so the artifact is returned unchanged.
     */
    public StepArtifact updateStepArtifact(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
    {
        return artifact;
    }

    public boolean restoreFromNext(StepArtifact match, StepModel model, IWizardView view, Context cx)
    {
        WidgetStepArtifact sa = (WidgetStepArtifact)match;
        ((IWidgetWizardView)view).setWizardContent(sa.getWidget());

        return true;
    }

    public boolean restoreFromBack(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
    {
        WidgetStepArtifact sa = (WidgetStepArtifact)artifact;
        ((IWidgetWizardView)view).setWizardContent(sa.getWidget());

        return true;
    }

    public final BWidget getWidget() {
        return widget;
    }

    /**
     * Affects only later create calls; existing artifacts keep the widget they recorded.
     */
    public void setWidget(BWidget newWidget) {
        widget = newWidget;
    }

    public static class WidgetStepArtifact extends StepArtifact
    {
        public WidgetStepArtifact(WizardStep step, BWidget widget)
        {
            super(step);
            this.widget = widget;
        }

        public BWidget getWidget() { return widget; } 

        private BWidget widget;
    }

    private BWidget widget;

}

package com.tridium.ui.wizard.step;

/**
 * StepArtifact is the base class of all StepArtifacts.   It holds a
 * reference to the WizardStep that created the artifact.   WizardSteps
 * use it during navigation to determine if they should restore the
 * same step.
 */
public class StepArtifact
{
    public final WizardStep getStep() { return this.step; } 

    public StepArtifact(WizardStep step)
    {
        this.step = step;
    }

    private WizardStep step;

}

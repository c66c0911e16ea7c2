/*
 * Runs a wizard as a chain of WizardStep objects. It keeps a StepArtifact for each visited step in
 * a StepArtifactHistory, whose current entry tracks currentStep, and each step picks its successor
 * in next. Going forward saves, validates and commits the leaving step, then restores or creates
 * the new one; going back saves and detaches without committing. Nothing moves until init loads
 * the first step, and once the model is finished, init, back and next do nothing.
 */
package com.tridium.ui.wizard.step;

import javax.baja.sys.Context;

/**
 * StepModel handles step transition mechanisms and
 * manages a history of step artifacts.   StepModel
 * is protocol neutral.
 */

public final class StepModel
{
    public static final StepModel make(WizardStep firstStep)
    {
        return new StepModel(firstStep);
    }


    public final void init(IWizardView view)
    {
        if (finished)
            return;

        stepHistory.clear();

        currentStep = null;

        // With currentStep null, loadNextStep skips committing a leaving step, and because the
        // cleared history has nothing ahead, it creates the first artifact.
        loadNextStep(firstStep, view, view.getWizardContext());
    }


    public final void deactivated(IWizardView view)
    {
        if (currentStep != null)
        {
            // Saves the step's latest state into the history and detaches it, without validating
            // or committing.
            stepHistory.updateCurrent(currentStep.updateStepArtifact(stepHistory.getCurrent(), this, view, view.getWizardContext()));
            currentStep.detach(stepHistory.getCurrent(), this, view, view.getWizardContext());
        }
    }



    public final void back(IWizardView view)
    {
        if (finished)
            return;

        if (currentStep == null)
            return;

        loadBackStep(view, view.getWizardContext());
    }


    public final void next(IWizardView view)
    {
        if (finished)
            return;

        if (currentStep == null)
            return;

        WizardStep nextStep = currentStep.next(stepHistory.getCurrent(), this, view, view.getWizardContext());
        loadNextStep(nextStep, view, view.getWizardContext());
    }


    /**
     * When the current step still has a successor, this only advances one step, so the wizard
     * completes only on the last step. There the last step is saved, validated and committed, and
     * any exception goes to the view and leaves finished false.
     */
    public final boolean finish(IWizardView view)
    {
        if (finished)
            return true;

        if (currentStep == null)
            return false;
        
        if (hasNext(view))
        {
            next(view);
        } 
        else
        {
            try
            {
                stepHistory.updateCurrent(currentStep.updateStepArtifact(stepHistory.getCurrent(), this, view, view.getWizardContext()));
                currentStep.validate(stepHistory.getCurrent(), this, view, view.getWizardContext());
                currentStep.commit(stepHistory.getCurrent(), this, view, view.getWizardContext());

                setFinished();
            }
            catch (Exception e)
            {
                view.handleError(e);
            }

            update(view);
        }

        return finished;

    }

    public final boolean cancel(IWizardView view)
    {
        // Unlike the other actions, this does not check finished, so a completed wizard still runs
        // the step's cancel; only CannotCancelException is caught and turned into false, and other
        // exceptions propagate.
        if (currentStep == null)
            return false;

        try
        {
            stepHistory.updateCurrent(currentStep.updateStepArtifact(stepHistory.getCurrent(), this, view, view.getWizardContext()));
            currentStep.cancel(stepHistory.getCurrent(), this, view, view.getWizardContext());
        }
        catch (CannotCancelException e)
        {
            view.handleError(e);
            return false;
        }

        return true;
    }

    

    private final void loadNextStep(WizardStep nextStep, IWizardView view, Context cx)
    {
        if (finished)
            return;

        if (nextStep == null)
            return;
        
        if (currentStep != null) // case we are transitioning to the first step, skip
        {
            // The artifact is refreshed first so that validate and commit see the step's latest
            // state.
            stepHistory.updateCurrent(currentStep.updateStepArtifact(stepHistory.getCurrent(), this, view, cx));

            try
            {
                currentStep.validate(stepHistory.getCurrent(), this, view, cx);
                currentStep.commit(stepHistory.getCurrent(), this, view, cx);
            }
            catch (Exception e)
            {
                // A failed validate or commit returns before detach, so the user stays on the same
                // step and nothing advances.
                view.handleError(e);
                return;
            }

            currentStep.detach(stepHistory.getCurrent(), this, view, cx);
        }

        currentStep = nextStep;

        boolean restored = false;

        // Determine if we should restore the CurrentStep or create a new one
        if (stepHistory.isForward())
        {
            // An entry lies ahead because the user went back earlier; step onto it and reuse it
            // only if it belongs to the same step. With history A, B, C and current at A, a next
            // of B restores B and keeps C. A next of D drops B and C and returns current to A, so
            // the add below gives A, D.
            StepArtifact match = stepHistory.forward();

            if (match.getStep().equals(currentStep))
            {
                restored = currentStep.restoreFromNext(match, this, view, cx);
            }

            if (!restored)
            {
                stepHistory.removeCurrent();
            }
        }
        
        if (!restored)
        {
            stepHistory.add(currentStep.create(this, view, cx));
        }

        update(view);
    }

    private final void loadBackStep(IWizardView view, Context cx)
    {
        if (finished)
            return;

        if (currentStep == null)
            return;

        // There is nothing to return to when the current entry is the first real one.
        if (!stepHistory.isBackward())
            return;

        // Update the CurrentStep
        stepHistory.updateCurrent(currentStep.updateStepArtifact(stepHistory.getCurrent(), this, view, cx));
        // Unlike going forward, leaving backwards saves the artifact and calls back instead of
        // validate and commit.
        currentStep.back(stepHistory.getCurrent(), this, view, cx);
        currentStep.detach(stepHistory.getCurrent(), this, view, cx);

        // Update the StepHistory pointer
        StepArtifact backStepArtifact = stepHistory.backward();

        if (backStepArtifact == null)
            return;

        currentStep = backStepArtifact.getStep();

        if (!currentStep.restoreFromBack(backStepArtifact, this, view, cx))
        {
            // If the earlier step does not restore, its entry and everything after it are replaced
            // by a newly created artifact.
            stepHistory.removeCurrent();
            stepHistory.add(currentStep.create(this, view, cx));
        }

        update(view);
    }

    public final void update(IWizardView view)
    {
        if (currentStep != null)
            update(currentStep.getWizardButtonMode(stepHistory.getCurrent(), this, view, view.getWizardContext()), view);
    }
    
    private final void update(BWizardButtonMode mode, IWizardView view)
    {
        view.update(mode);
    }


    public final StepArtifactHistory getStepArtifactHistory()
    {
        return this.stepHistory;
    }

    public final WizardStep getFirstStep()
    {
        return this.firstStep;
    }

    public final boolean isFinished()
    {
        return this.finished;
    }

    public final void setFinished()
    {
        this.finished = true;
    }

    /**
     * Calls the step's next as a probe; finish then calls it again through next, so a step's next
     * runs twice on that path.
     */
    public final boolean hasNext(IWizardView view)
    {
        if (currentStep == null)
            return false;
        
        return currentStep.next(stepHistory.getCurrent(), this, view, view.getWizardContext()) != null;
    }

    public final WizardStep getCurrentStep() { return this.currentStep; } 

    private final void initFields()
    {
      this.stepHistory = new StepArtifactHistory();
      this.finished = false; } 
    private StepModel(WizardStep firstStep) {
      initFields();

      this.firstStep = firstStep;
    }

    private StepArtifactHistory stepHistory;


    private WizardStep firstStep;
    private WizardStep currentStep;
    private volatile boolean finished;
}

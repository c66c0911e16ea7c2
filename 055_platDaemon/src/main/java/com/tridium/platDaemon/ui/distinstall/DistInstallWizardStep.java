package com.tridium.platDaemon.ui.distinstall;

import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * This is the base class for wizard steps.
 */

public abstract class DistInstallWizardStep {

/////////////////////////////////////////////////////////////////////////
// Implementation
/////////////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     * @param wizardModel the <code>DistInstallWizardModel</code> for this <code>DistInstallWizardStep</code>.
     */
    public DistInstallWizardStep(DistInstallWizardModel wizardModel) {
        this.wizardModel        = wizardModel;
        // The header text is looked up through getStepName(), an abstract method called while this
        // constructor runs, so a subclass must return its name without relying on its own fields,
        // which are not yet assigned at this point.
        this.stepPane = new BEdgePane(
                // header
                new BWizardHeader(
                        DistInstallWizardModel.wizImage,
                        getLexicon().getText("DistInstaller.headerTitle", new Object[0]),
                        getLexicon().getText("DistInstaller." + getStepName() + ".desc")),
                null,
                null,
                null,
                new BBorderPane(contentPane = new BEdgePane(null,null,null,null,null),
                        5.0, 10.0, 4.0, 10.0));
    }

    /**
     * @return the widget for this step.
     */
    public BWidget getWidget() {
        // The same pane is returned on every call; content set later through setContent lands in
        // its center region, inside the 5/10/4/10 border.
        return stepPane;
    }

    /**
     * @return the name of this step.
     */
    public abstract String getStepName();

    /**
     * Sets the contained canvas for this wizard step.
     */
    protected void setContent(BWidget content) { contentPane.setCenter(content); }

    /**
     * @return the mode bits for this <code>DistInstallWizardStep</code>:
     * 1 if a non-skipped step exists before it in the chain,
     * 2 if a non-skipped step exists after it in the chain, otherwise 4.
     * Skipped steps are passed over when looking for the prior and next steps.
     */
    public int getMode() {
        // Bit 1 means a usable prior step exists, bit 2 a usable next step, bit 4 no usable next
        // step, so exactly one of 2 and 4 is always set. A middle step gives 1|2 = 3, a first step
        // with successors gives 2, and the last step after others gives 1|4 = 5.
        int mode = 0;
        DistInstallWizardStep priorStep = getPriorStep();
        // Skipped steps are walked past, so a step whose only neighbours are skipped reports
        // itself as first or last.
        while ((priorStep != null) && priorStep.isSkipped()) {
            priorStep = priorStep.getPriorStep();
        }
        if (priorStep != null) {
            mode = 1;
        }

        DistInstallWizardStep nextStep = getNextStep();
        while ((nextStep != null) && nextStep.isSkipped()) {
            nextStep = nextStep.getNextStep();
        }
        // Bit 4 is set even when bit 1 is also set, so a lone step with nothing before or after
        // returns 4.
        if (nextStep == null) {
            mode = mode | 4;
        }
        else {
            mode = mode | 2;
        }
        return mode;
    }

    /** The previous <code>DistInstallWizardStep</code> in this wizard.  */
    public DistInstallWizardStep getPriorStep() { return priorStep; }

    /** The next <code>DistInstallWizardStep</code> in this wizard. */
    public DistInstallWizardStep getNextStep() { return nextStep; }

    /** Set the next <code>DistInstallWizardStep</code> in this wizard. */
    protected void setNextStep(DistInstallWizardStep nextStep) { this.nextStep = nextStep; }

    /**
     * Called when this step is entered; may be used to initialize the wizard step.
     */
    public void enter() {}

    /**
     * Called before the step is exited.
     * @return true if we can exit this step
     */
    public boolean exit() { return true; }

    /**
     * Sets the prior <code>DistInstallWizardStep</code> in this wizard.
     */
    public void setPriorStep(DistInstallWizardStep priorStep) { this.priorStep = priorStep; }

    /**
     * Called when the wizard is cancelled.
     * @return true if we can exit this step
     */
    public boolean cancel() { return true; }

    /**
     * @return true if this step should be skipped.
     */
    public boolean isSkipped() { return false; }

    /** Return the <code>DistInstallWizardModel</code> for this <code>DistInstallWizardStep</code>. */
    protected DistInstallWizardModel getWizardModel() { return wizardModel; }

    /** Return the <code>Lexicon</code> for this <code>DistInstallWizardStep</code>. */
    protected Lexicon getLexicon() { return lex; }

    /** Return the <code>LexiconText</code> corresponding to a given key. */
    protected LexiconText getLexiconText(String key) { return LexiconText.make("platDaemon", key); }

/////////////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////////////

    private BEdgePane                  contentPane;
    /**
     * Built once in the constructor and never replaced.
     */
    private BEdgePane                  stepPane;
    private DistInstallWizardStep      priorStep            = null;
    private DistInstallWizardStep      nextStep             = null;
    private DistInstallWizardModel     wizardModel;

    /** The <code>Lexicon</code> for this <code>DistInstallWizardStep</code>. */
    protected static Lexicon lex = Lexicon.make("platDaemon");
}

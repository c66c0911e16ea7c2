package com.tridium.driverUpgrade.wizard;

import javax.baja.gx.BImage;
import javax.baja.log.Log;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

/**
 * Wizard step.
 */
public abstract class BUpgradeWizardStep
  extends BEdgePane
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /** Default constructor. */
  public BUpgradeWizardStep()
  {
    init();
  }

  /**
   * Create step.
   *
   * @param m The UpgradeWizardModel instance.
   */
  public BUpgradeWizardStep(UpgradeWizardModel m)
  {
    init();
    this.wizardModel = m;
    // Header keys come from getSectionName and getStepName, which subclasses implement, so those
    // must not read subclass fields still unset at this point. The description falls back to empty
    // text if its key is missing.
    this.setTop(new BWizardHeader(getStepIcon(),
      LEX.getText("UpgradeWizard." + getSectionName() + ".sectionDesc"),
      LEX.get("UpgradeWizard." + getStepName() + ".desc", ""))
    );

    // Subclasses put their widget in contentPane through setContent; without this constructor
    // contentPane is null and setContent fails.
    this.setCenter(new BBorderPane(contentPane = new BEdgePane(), 5, 10.0, 4, 10.0));
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** @return This instance's object type. */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// UpgradeWizardStep Overrides
////////////////////////////////////////////////////////////////

  /** @return the image for the step */
  public final BImage getStepIcon()
  {
    // Sections without a configured icon fall back to DEFAULT_ICON.
    String name = LEX.get("UpgradeWizard." + getSectionName() + ".sectionIcon", null);
    return (name == null) ? BImage.make(DEFAULT_ICON) : BImage.make(name);
  }

  /** @return the step name */
  public abstract String getStepName();

  /** @return the section name */
  public abstract String getSectionName();

  /** @return the mode (back, next, cancel or any combination). */
  public int getMode()
  {
    BUpgradeWizardStep step;

    int mode = 0;

    // back controls
    for(step = priorStep; step != null; step = step.priorStep)
      if (!step.isSkipped()) break;
    // Bit 1 enables back only when an earlier step is not skipped.
    if (step != null) mode |= 1;

    // next controls: finish when no later step remains, otherwise next
    for(step = nextStep; step != null; step = step.nextStep)
      if (!step.isSkipped()) break;
    // Bit 4 is finish and bit 2 is next; exactly one of them is always set.
    if (step == null) mode |= 4;
    else mode |= 2;

    return mode;
  }

////////////////////////////////////////////////////////////////
// Extension Callbacks
////////////////////////////////////////////////////////////////

  /** Called when the step is first entered. */
  public void enter() {}

  /**
   * Check the defined mode of this step. Subclass should override if additional vetos
   * are necessary.
   */
  public boolean checkBack() { return true; }

  /**
   * Check the defined mode of this step. Subclass should override if it has vetos
   * which would inhibit advancing (such as invalid input).
   */
  public boolean checkNext() { return true; }

  /**
   * Called when the step is left. Return false to stay on the step.
   */
  public boolean exit(int direction) { return true; }

  /**
   * Return false to veto the cancel. Defaults to
   * return true (cancelable).
   */
  public boolean cancel() { return true; }

  /**
   * If true, the prior and next steps skip over this step.
   */
  public boolean isSkipped() { return false; }

////////////////////////////////////////////////////////////////
// Internal Callbacks
////////////////////////////////////////////////////////////////

  protected void setContent(BWidget w)
  {
    // The widget is laid out first, then the pane, so the new content takes its size before it is
    // placed.
    contentPane.setCenter(w);
    w.relayout();
    contentPane.relayout();
  }

  /** If true the prompt asking if they really want to cancel the wizard appears. */
  public boolean showCancelPrompt() { return true; }

  public void setStepAfterSection(BUpgradeWizardStep step)
  {
    stepAfterSection = step;

    // Links the last step of this section to the step after it, both ways; a null step ends the
    // chain after lastStep.
    lastStep.nextStep = step;
    if (step != null) step.priorStep = lastStep;
  }

  public void setPriorStep(BUpgradeWizardStep step) { priorStep = step; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private void init()
  {
    priorStep = null;
    nextStep = null;
    // A new step is its own section of one until lastStep is changed.
    lastStep = this;  
    stepAfterSection = null;
  }

  public UpgradeWizardModel getWizardModel() { return wizardModel; }

  public void checkMode() {}

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BUpgradeWizardStep.class);
  
////////////////////////////////////////////////////////////////
// Static Fields
////////////////////////////////////////////////////////////////
  
  public static final Lexicon LEX = Lexicon.make("driverUpgrade");
  public static final Log LOG = Log.getLog("driverUpgrade");
  public static final BIcon DEFAULT_ICON = BIcon.make("module://icons/x32/wizard.png");
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  private BEdgePane contentPane;

////////////////////////////////////////////////////////////////
// Attribute "priorStep"
////////////////////////////////////////////////////////////////
  
/**
 * Prior step in sequence, or null.
 * @see #setPriorStep
 */
  protected BUpgradeWizardStep priorStep;

////////////////////////////////////////////////////////////////
// Attribute "nextStep"
////////////////////////////////////////////////////////////////
  
/**
 * Next step in sequence, or null.
 */
  protected BUpgradeWizardStep nextStep;

////////////////////////////////////////////////////////////////
// Attribute "lastStep"
////////////////////////////////////////////////////////////////
  
/**
 * The last step in this step's section.
 */
  protected BUpgradeWizardStep lastStep;

////////////////////////////////////////////////////////////////
// Attribute "stepAfterSection"
////////////////////////////////////////////////////////////////
  
/**
 * The step which follows the section.
 * @see #setStepAfterSection
 */
  protected BUpgradeWizardStep stepAfterSection;

////////////////////////////////////////////////////////////////
// Attribute "wizardModel"
////////////////////////////////////////////////////////////////

/**
 * The wizard model instance.
 * @see #getWizardModel
 */
  protected UpgradeWizardModel wizardModel;
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}

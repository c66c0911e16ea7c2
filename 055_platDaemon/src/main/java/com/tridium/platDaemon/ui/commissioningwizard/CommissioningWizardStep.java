package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.platDaemon.ui.stationtransfer.BStationCopierOptions;

import javax.baja.gx.BImage;
import javax.baja.log.Log;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.util.PatternFilter;

/**
 * Base for one page of the commissioning wizard; steps form a doubly linked chain through
 * priorStep and nextStep, and each section's last step links onward to stepAfterSection.
 */
public abstract class CommissioningWizardStep
{

  /**
   * Constructor
   **/
  public CommissioningWizardStep(CommissioningWizardModel p_wizardModel)
  {
    // Each step builds its own copier options and parses their space separated exclude lists so
    // subclasses can filter files and directories.
    stationCopierOptions = BStationCopierOptions.make();

    String strFileExcludePatterns = stationCopierOptions.getFilePatternExcludeList();
    String strDirExcludePatterns = stationCopierOptions.getDirectoryPatternExcludeList();

    fileExcludePatterns = PatternFilter.parseList(strFileExcludePatterns, " ");
    directoryExcludePatterns = PatternFilter.parseList(strDirExcludePatterns, " ");

    wizardModel = p_wizardModel;

    // getIcon, getSectionName and getStepName are called here during super construction, so
    // subclass overrides must not depend on subclass fields, which are still unset.
    stepPane = new BEdgePane(
    new BWizardHeader(getIcon(),
    lex.getText("CommissioningWizard." + getSectionName() + ".sectionDesc"),
    lex.get("CommissioningWizard." + getStepName() + ".desc", "")),
    null, null, null,
    new BBorderPane(contentPane = new BEdgePane(null, null, null, null, null), 5, 10, 4, 10));

  }

////////////////////////////////////////////////////////////////
// Widget Interface
////////////////////////////////////////////////////////////////

  /**
   * Get the wizard step pane.
   */
  public BWidget getWidget()
  {
    return stepPane;
  }

  /**
   * Get the wizard step pane icon.
   */
  public final BImage getIcon()
  {
    // A missing sectionIcon key yields no header icon rather than an error.
    String iconName = lex.get("CommissioningWizard." + getSectionName() + ".sectionIcon", null);
    return iconName == null ? null : BImage.make(iconName);
  }

  /**
   * Get the wizard section name.
   */
  public abstract String getSectionName();

////////////////////////////////////////////////////////////////
// Wizard Step
////////////////////////////////////////////////////////////////

  public abstract String getStepName();

  /**
   * Called to send daemon tasks.
   */
  public void sendDaemonMessages()
  {
  }

////////////////////////////////////////////////////////////////
// Wizard Step
////////////////////////////////////////////////////////////////

  protected void setContent(BWidget p_widget)
  {
    // Replacing the center and relaying out both the widget and its container makes the new
    // content show without waiting for another layout pass.
    contentPane.setCenter(p_widget);
    p_widget.relayout();
    contentPane.relayout();
  }

  /**
   * Should we prompt the user
   * to verify cancellation.
   */
  public boolean showCancelPrompt()
  {
    return true;
  }

  /**
   * Returns a bit set: 1 when an earlier unskipped step exists, 2 when a later one exists, 4 when
   * none follows. For example a middle step gives 3 and the last gives 5.
   */
  public int getMode()
  {
    int mode = 0;

    // Skipped steps don't count as neighbours
    CommissioningWizardStep prev = priorStep;
    while (prev != null && prev.isSkipped()) prev = prev.priorStep;
    if (prev != null) mode |= 1;

    CommissioningWizardStep next = nextStep;
    while (next != null && next.isSkipped()) next = next.nextStep;
    if (next != null) mode |= 2;
    else mode |= 4;

    return mode;
  }

  public void enter()
  {
  }

  /**
   * Can the back ui action continue?
   */
  public boolean checkBack()
  {
    return true;
  }

  /**
   * Can the next ui action continue?
   */
  public boolean checkNext()
  {
    return true;
  }

  /**
   * The step is being exited.
   *
   * @param ui - the action used to leave the step.
   * @return true if ok to proceed
   */
  public boolean exit(int ui)
  {
    return true;
  }

  /**
   * Cancel the wizard.
   *
   * @return true if ok to proceed
   */
  public boolean cancel()
  {
    return true;
  }

  /**
   * Skipped steps are passed over by getMode when looking for neighbours.
   */
  public boolean isSkipped()
  {
    return false;
  }

  protected LexiconText getLexiconText(String key)
  {
    return LexiconText.make("platDaemon", key);
  }

  /**
   * Set the step that appears after this section.
   */
  public void setStepAfterSection(CommissioningWizardStep p_next)
  {
    // Links this section's lastStep, not this step, to p_next, so a multi-step section joins the
    // chain at its end. A null p_next ends the chain there.
    stepAfterSection = p_next;
    lastStep.nextStep = p_next;
    if (p_next != null) p_next.priorStep = lastStep;
  }

  CommissioningWizardStep priorStep = null;
  CommissioningWizardStep nextStep = null;
  /**
   * A single-step section is its own last step.
   */
  CommissioningWizardStep lastStep = this;
  CommissioningWizardStep stepAfterSection = null;
  protected CommissioningWizardModel wizardModel;

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  static final Lexicon lex = Lexicon.make("platDaemon");
  static final Log log = Log.getLog("platDaemon");

  private BEdgePane stepPane;
  private BEdgePane contentPane;

  protected BStationCopierOptions stationCopierOptions = null;
  protected PatternFilter[] fileExcludePatterns = null;
  protected PatternFilter[] directoryExcludePatterns = null;

}

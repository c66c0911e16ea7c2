package com.tridium.platDaemon.ui.r2tools.r2commissioningwizard;

import com.tridium.platDaemon.ui.r2tools.BR2PlatformToolOptions;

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
 * Base class for one page of the wizard. Steps link through priorStep and nextStep, and a section
 * is a run of steps whose last one is lastStep.
 */
public abstract class R2CommissioningWizardStep
{

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
  public R2CommissioningWizardStep(R2CommissioningWizardModel wizardModel)
  {
    // This is a static field, but it is reassigned by every step constructor; the exclude patterns
    // are parsed from the options as they are at that moment.
    r2ToolOptions = BR2PlatformToolOptions.make();
    String filePatternExcludes = r2ToolOptions.getFilePatternExcludeList();
    String dirPatternExcludes = r2ToolOptions.getDirectoryPatternExcludeList();
    // The exclude lists are separated by spaces.
    fileExcludePatterns = PatternFilter.parseList(filePatternExcludes, " ");
    directoryExcludePatterns = PatternFilter.parseList(dirPatternExcludes, " ");

    this.wizardModel = wizardModel;
    // The header text comes from lexicon keys built from the section and step names; a missing
    // step description gives an empty string.
    stepPane = new BEdgePane(
      new BWizardHeader(
        getIcon(),
        lex.getText("R2CommissioningWizard." + getSectionName() + ".sectionDesc"),
        lex.get("R2CommissioningWizard." + getStepName() + ".desc", "")),
      null, null, null,
      new BBorderPane(
        contentPane = new BEdgePane(null, null, null, null, null), 5, 10, 4, 10));
  }

  ////////////////////////////////////////////////////////////////
  // Accessors
  ////////////////////////////////////////////////////////////////
  
  public BWidget getWidget() { return stepPane; }

  public final BImage getIcon()
  {
    String s = lex.get("R2CommissioningWizard." + getSectionName() + ".sectionIcon", null);
    return s == null ? null : BImage.make(s);
  }

  /**
   * @return the name of the current step for use in the Lexicon.
   *         There should be a key named [getStepName()].desc for the lexicon entry
   *         that holds the description for this step.
   *
   * @see #getLexiconText(String)
   */
  public abstract String getStepName();

  /**
   * @return the section name for use in the lexicon.
   *         There should be a key named [getSectionName()].sectionDesc for the lexicon entry
   *         that holds the description for this current section. This will usually be shared
   *         among all steps in the section. There should also be a key named
   *         [getSectionName()].sectionIcon for the path of the icon to load for this section.
   *
   * @see #getLexiconText(String)
   */
  public abstract String getSectionName();

  public void sendDaemonMessages()
  {
  }

  protected void setContent(BWidget widget)
  {
    contentPane.setCenter(widget);
    // Both the new widget and its container are laid out again so the change shows at once.
    widget.relayout();
    contentPane.relayout();
  }

  ////////////////////////////////////////////////////////////////
  // Callbacks
  ////////////////////////////////////////////////////////////////
  
  public boolean showCancelPrompt()
  {
    return true;
  }

  /**
   * Returns a bitmask: back (1) is set when a non-skipped earlier step exists. Exactly one of next
   * (2) or finish (4) is set. For example, the first step with one step after it returns 2, and
   * the last step with one step before it returns 5.
   */
  public int getMode()
  {
    int mode = 0;

    R2CommissioningWizardStep prior = priorStep;
    while (prior != null && prior.isSkipped())
      prior = prior.priorStep;

    // 1 = back, 2 = next, 4 = finish
    if (prior != null)
      mode |= 1;

    R2CommissioningWizardStep next = nextStep;
    while (next != null && next.isSkipped())
      next = next.nextStep;

    if (next == null)
      mode |= 4;
    else mode |= 2;

    return mode;
  }

  public void enter()
  {
  }

  public boolean checkBack()
  {
    return true;
  }

  public boolean checkNext()
  {
    return true;
  }

  /**
   * direction uses the same values as getMode: 1 for back and 4 for finish.
   */
  public boolean exit(int direction)
  {
    return true;
  }

  public boolean cancel()
  {
    return true;
  }

  public boolean isSkipped()
  {
    return false;
  }

  protected LexiconText getLexiconText(String key)
  {
    return LexiconText.make("platDaemon", key);
  }

  ////////////////////////////////////////////////////////////////
  // Linking
  ////////////////////////////////////////////////////////////////
  
  public void setStepAfterSection(
    R2CommissioningWizardStep stepAfterSection)
  {
    // Links the last step of this section to stepAfterSection. Passing null ends the chain there.
    this.stepAfterSection = stepAfterSection;
    lastStep.nextStep = stepAfterSection;

    if (stepAfterSection != null)
    {
      stepAfterSection.priorStep = lastStep;
    }
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  
  private BEdgePane contentPane;
  
  private BEdgePane stepPane;
  
  R2CommissioningWizardStep priorStep = null;
  R2CommissioningWizardStep nextStep = null;
  R2CommissioningWizardStep lastStep = this;
  R2CommissioningWizardStep stepAfterSection = null;
  
  protected R2CommissioningWizardModel wizardModel;

  static final Lexicon lex = Lexicon.make("platDaemon");

  static final Log log = Log.getLog("platDaemon");
  
  protected static BR2PlatformToolOptions r2ToolOptions = null;

  protected PatternFilter[] fileExcludePatterns = null;
  
  protected PatternFilter[] directoryExcludePatterns = null;
}

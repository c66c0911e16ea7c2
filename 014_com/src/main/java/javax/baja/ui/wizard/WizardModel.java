package javax.baja.ui.wizard;

import javax.baja.gx.Size;
import javax.baja.ui.BWidget;

/**
 * The logic behind a BWizard: it answers back, next, finish and
 * cancel and tells the wizard which buttons to enable through
 * update(int).
 */
public abstract class WizardModel
{
  /**
   * These are bits of the button mask and combine with |, as in NEXT | CANCEL = 0x0A.
   */
  public static final int BACK   = 0x01;
  public static final int NEXT   = 0x02;
  public static final int FINISH = 0x04;
  public static final int CANCEL = 0x08;

  public abstract String getTitle();

  /**
   * Called once when the wizard opens: show the first step.
   */
  public abstract void init();

  public abstract void back();

  public abstract void next();

  /**
   * Return true to close the wizard.
   */
  public abstract boolean finish();

  /**
   * Return true to close the wizard (a model without a cancel step of
   * its own closes it).
   */
  public boolean cancel() { return true; }

  /**
   * The wizard showing this model, once opened.
   */
  public BWizard getWizard() { return wizard; }

  public void setWizard(BWizard wizard) { this.wizard = wizard; }

  /**
   * Show the widget as the current step and enable the buttons that the mask names of back, next
   * and finish; cancel stays enabled (BWizard.setCancelEnabled turns it off).
   */
  public void update(BWidget step, int mask)
  {
    if (wizard != null) wizard.setCurrentStep(step);
    // CANCEL is always ORed in, so update can never disable Cancel.
    update(mask | CANCEL);
  }

  /**
   * The size the steps are laid out in, or null for their own.
   */
  public Size getPreferredSizeOfSteps() { return null; }

  /**
   * True when the model has no step to show (the wizard then need not open).
   */
  public boolean hasNoSteps() { return false; }

  /**
   * Enable the buttons named in the mask of back, next and finish; cancel stays enabled, as when
   * a step is shown.
   */
  public void update(int mask)
  {
    // Stored even while no wizard is set, so that the BWizard constructor can apply it through
    // getButtons.
    buttons = mask | CANCEL;
    if (wizard != null) wizard.updateButtons(buttons);
  }

  public int getButtons() { return buttons; }

  private BWizard wizard;
  /**
   * Before any update, Next and Cancel are enabled.
   */
  private int buttons = NEXT | CANCEL;
}

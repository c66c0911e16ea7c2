package javax.baja.ui.wizard;

/**
 * The logic behind a BWizard: it answers back, next, finish and
 * cancel and tells the wizard which buttons to enable through
 * update(int).
 */
public abstract class WizardModel
{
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
   * Return true to close the wizard.
   */
  public abstract boolean cancel();

  /**
   * The wizard showing this model, once opened.
   */
  public BWizard getWizard() { return wizard; }

  void setWizard(BWizard wizard) { this.wizard = wizard; }

  /**
   * Enable the buttons named in the mask (BACK | NEXT | FINISH | CANCEL).
   */
  public void update(int mask)
  {
    buttons = mask;
    if (wizard != null) wizard.updateButtons(mask);
  }

  public int getButtons() { return buttons; }

  private BWizard wizard;
  private int buttons = NEXT | CANCEL;
}

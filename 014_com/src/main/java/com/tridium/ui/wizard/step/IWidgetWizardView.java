package com.tridium.ui.wizard.step;

import javax.baja.ui.BWidget;

/**
 * A wizard view which shows steps as widgets: a header and a
 * content widget per step.
 */
public interface IWidgetWizardView
  extends IWizardView
{
  public void setWizardContent(BWidget widget);

  public BWidget getWizardContent();

  public void setWizardHeader(BWidget header);

  public BWidget getWizardHeader();

  /**
   * The widget that owns the wizard.
   */
  public BWidget getOwner();
}

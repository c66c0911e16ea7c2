/*
 * Wraps another step UI handler and shows a header in the wizard view while that handler's step is
 * active. The header holds an image, a title and a description. create, restoreFromNext and
 * restoreFromBack install a fresh header, then delegate. detach replaces the header with a null
 * widget, then delegates. updateStepArtifact only delegates. The view passed in must implement
 * IWidgetWizardView, because the header methods cast to it.
 */
package com.tridium.ui.wizard.step.util;

import com.tridium.ui.wizard.step.IWidgetWizardView;
import com.tridium.ui.wizard.step.IWizardView;
import com.tridium.ui.wizard.step.StepArtifact;
import com.tridium.ui.wizard.step.StepModel;
import com.tridium.ui.wizard.step.WizardStep;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.sys.Context;
import javax.baja.ui.BBorder;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.wizard.BWizardHeader;

/**
 * WizardHeaderUiHandler
 * 
 * A step with a wizard header will wrap a header around the widget
 * or view implementation.
 * 
 */
public final class WizardHeaderUiHandler implements WizardStep.IUiHandler
{
  /**
   * Create the step artifact.
   * 
   */
  public final StepArtifact create(WizardStep step, StepModel model, IWizardView wizardView, Context cx)
  {
    // The header is set before the wrapped handler builds its artifact, so the view already shows
    // this step's header when that artifact appears.
    addWizardHeader(wizardView);
    return handler.create(step, model, wizardView, cx);
  }
  
  /**
   * Detach from the step artifact.
   * 
   */
  public final void detach(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
  {
    // The header is blanked first so it does not remain visible once this step detaches; the
    // wrapped handler then detaches its own artifact.
    removeWizardHeader(view);
    handler.detach(artifact, model, view, cx);
  }

  /**
   * Update the step artifact.
   * 
   */
  public final StepArtifact updateStepArtifact(StepArtifact artifact, StepModel model, IWizardView wizardView, Context cx)
  {
    // The header is left as it is here; the one installed by create or a restore stays in place.
    return handler.updateStepArtifact(artifact, model, wizardView, cx);
  }

  /**
   * Process a back-transition from the next step (forward transition)
   * using the previous step artifact as restoration context.
   * 
   */
  public final boolean restoreFromNext(StepArtifact artifact, StepModel model, IWizardView wizardView, Context cx)
  {
    // The header is reinstalled because detach blanked it when the wizard moved on to the next
    // step.
    addWizardHeader(wizardView);
    return handler.restoreFromNext(artifact, model, wizardView, cx);
  }
  
  /**
   * Process a back-transition from the previous step (backward transition)
   * using the previous step artifact as restoration context.
   * 
   */
  public final boolean restoreFromBack(StepArtifact artifact, StepModel model, IWizardView wizardView, Context cx)
  {
    // This reinstalls the header on a restore, the same way as restoreFromNext, because a detach
    // may have blanked it.
    addWizardHeader(wizardView);
    return handler.restoreFromBack(artifact, model, wizardView, cx);
  }

  private void addWizardHeader(IWizardView view)
  {
    // A new header is built from the current field values on each install, so setter changes show
    // up the next time a header is installed.
    BWizardHeader h = new BWizardHeader(image, title, description);
    
    ((IWidgetWizardView)view).setWizardHeader(new BBorderPane(h, 
                                                              BBorder.inset,
                                                              BInsets.DEFAULT));
  }
  
  /**
   * If the view is not an IWidgetWizardView, the cast throws ClassCastException.
   */
  private void removeWizardHeader(IWizardView view)
  {
    ((IWidgetWizardView)view).setWizardHeader(new BNullWidget());
  }
  
  public final BImage getImage() { return image; }
  public final void setImage(BImage image) { this.image = image; }
  
  public final String getTitle() { return title; }
  public final void setTitle(String title) { this.title = title; }

  public final String getDescription() { return description; }
  public final void setDescription(String description) { this.description = description; }
  
  public final WizardStep.IUiHandler getUiHandler() { return handler; }
  public final void setUiHandler(WizardStep.IUiHandler handler) { this.handler = handler; }
  

  /**
   * The constructors never apply this image; a caller that wants it must pass it in explicitly.
   */
  public final static BImage defaultImg = BImage.make("module://icons/x32/wizard.png"); 

  /**
   * WizardHeaderUiHandler constructor.
   * 
   */
  public WizardHeaderUiHandler(BImage image, String title, WizardStep.IUiHandler handler)
  {
    // The description is passed as an empty string, so callers can omit it.
    this(image, title, "", handler);
  }
  
  /**
   * WizardHeaderUiHandler constructor.
   * 
   */
  public WizardHeaderUiHandler(BImage image, String title, String description, WizardStep.IUiHandler handler)
  {
    // The handler must be non-null before any lifecycle call, because all five interface methods
    // delegate to it without checking.
    super();

    this.image = image;
    this.title = title;
    this.description = description;
    this.handler = handler;
  }
  
  /**
   * This is the wrapped handler that receives every lifecycle call after the header has been
   * updated.
   */
  private WizardStep.IUiHandler handler;
  private BImage image;
  private String title;
  private String description;
}

package javax.baja.ui.wizard;

import javax.baja.gx.Size;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;

/**
 * A modal dialog which walks through the steps of a WizardModel
 * with Back, Next, Finish and Cancel buttons.  Its content is an
 * edge pane: header on top, the current step in the center and
 * the buttons at the bottom.
 */
public class BWizard
  extends BDialog
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWizard.class);

  /**
   * Open a wizard on the model; returns when it closes.
   */
  public static void open(BWidget owner, WizardModel model)
  {
    BWizard w = new BWizard(owner, model);
    w.setBoundsCenteredOnOwner();
    w.open();
  }

  public BWizard(BWidget owner, WizardModel model)
  {
    super(owner, model.getTitle(), true);
    this.model = model;
    // The model must know its wizard before init(), because update calls made from init reach the
    // step and the buttons only through it.
    model.setWizard(this);

    UiLexicon lex = UiLexicon.bajaui();
    backButton   = new BButton(new ModelCommand(lex.getText("wizard.back"), WizardModel.BACK));
    nextButton   = new BButton(new ModelCommand(lex.getText("wizard.next"), WizardModel.NEXT));
    finishButton = new BButton(new ModelCommand(lex.getText("wizard.finish"), WizardModel.FINISH));
    cancelButton = new BButton(new ModelCommand(lex.getText("dialog.cancel"), WizardModel.CANCEL));

    BGridPane buttons = new BGridPane(4);
    buttons.setHalign(BHalign.right);
    buttons.setUniformColumnWidth(true);
    buttons.setColumnAlign(BHalign.fill);
    buttons.add("back", backButton);
    buttons.add("next", nextButton);
    buttons.add("finish", finishButton);
    buttons.add("cancel", cancelButton);

    BEdgePane content = new BEdgePane();
    content.setBottom(buttons);
    setContent(content);

    // init() runs only after the buttons and the edge pane exist, since it shows the first step
    // through setCurrentStep and updateButtons, which use them.
    model.init();
    // Applies the mask the model holds now: NEXT | CANCEL by default, or whatever init set. This
    // covers models whose init never calls update.
    updateButtons(model.getButtons());
  }

  public WizardModel getModel() { return model; }

  /**
   * Show the widget of the current step.
   */
  public void setCurrentStep(BWidget step)
  {
    ((BEdgePane)getContent()).setCenter(step == null ? new BNullWidget() : step);
    // Lays out again so the dialog fits the new step; a null step is shown as an empty widget.
    relayout();
  }

  public BWidget getCurrentStep() { return ((BEdgePane)getContent()).getCenter(); }

  /**
   * The preferred size of its content; where the model gives the size of its
   * steps (some models know it only once their steps are made), at least that
   * size above the buttons.
   */
  public void computePreferredSize()
  {
    super.computePreferredSize();
    Size steps = model.getPreferredSizeOfSteps();
    // A null size leaves the content's own preferred size.
    if (steps == null) return;
    BWidget buttons = ((BEdgePane)getContent()).getBottom();
    // Example: content 300 by 200, steps 400 by 250 and buttons 30 high give 400 by 280.
    setPreferredSize(Math.max(getPreferredWidth(), steps.width),
                     Math.max(getPreferredHeight(), steps.height + buttons.getPreferredHeight()));
  }

  public BButton getBackButton() { return backButton; }
  public BButton getNextButton() { return nextButton; }
  public BButton getFinishButton() { return finishButton; }
  public BButton getCancelButton() { return cancelButton; }

  /** Enter presses Next. */
  public void setNextAsDefault() { setDefaultButton(nextButton); }

  public void setCancelEnabled(boolean enabled)
  {
    cancelButton.getCommand().setEnabled(enabled);
  }

  void updateButtons(int mask)
  {
    // Each button follows its own bit: a mask of NEXT | CANCEL (0x0A) enables Next and Cancel and
    // disables Back and Finish.
    backButton.getCommand().setEnabled((mask & WizardModel.BACK) != 0);
    nextButton.getCommand().setEnabled((mask & WizardModel.NEXT) != 0);
    finishButton.getCommand().setEnabled((mask & WizardModel.FINISH) != 0);
    cancelButton.getCommand().setEnabled((mask & WizardModel.CANCEL) != 0);
  }

  public void windowClosing(BWindowEvent event)
  {
    // Closing the window counts as Cancel, so the model may keep the dialog open by returning
    // false.
    if (model.cancel()) close();
  }

  class ModelCommand extends Command
  {
    ModelCommand(String label, int which)
    {
      super(BWizard.this, label);
      this.which = which;
    }

    public CommandArtifact doInvoke()
    {
      switch(which)
      {
        case WizardModel.BACK:   model.back(); break;
        case WizardModel.NEXT:   model.next(); break;
        // Back and Next leave the dialog open; Finish and Cancel close it only when the model
        // returns true.
        case WizardModel.FINISH: if (model.finish()) close(); break;
        case WizardModel.CANCEL: if (model.cancel()) close(); break;
      }
      return null;
    }

    final int which;
  }

  private final WizardModel model;
  private final BButton backButton, nextButton, finishButton, cancelButton;
}

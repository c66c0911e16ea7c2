package com.tridium.provisioning.ui.job;

import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.job.BProvisioningJobStep;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.list.BList;

/**
 * BStepList is the job builder's list of the steps that the job runs, in order: Add makes a
 * step with the step factory chosen (StepChooser), Remove takes the selected ones out.
 */
public class BStepList
  extends BList
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStepList.class);

  public BStepList() { this(null); }

  BStepList(BProvisioningJobBuilder builder)
  {
    this.builder = builder;
    setMultipleSelection(true);
    // Shares the station list's layout, lexicon and Remove command.
    container = BStationList.container(this, BStationList.lex.getText("ProvisioningJobBuilder.steps"), new Command[] { new Add(this), new BStationList.Remove(this) });
  }

  public BWidget getContainer() { return container; }

  public void setTarget(BProvisioningService service) { this.service = service; }

  public void addStep(BProvisioningJobStep step)
  {
    // The step object itself is the list item, so getJobSteps can read it back.
    addItem(javax.baja.gx.BImage.make(step.getIcon()), step);
    listUpdated();
  }

  public BProvisioningJobStep[] getJobSteps()
  {
    BProvisioningJobStep[] steps = new BProvisioningJobStep[getModel().getItemCount()];
    // Returns newCopy of each listed step, in list order, rather than the items the list holds.
    for (int i=0; i<steps.length; ++i) steps[i] = (BProvisioningJobStep)((BProvisioningJobStep)getModel().getItem(i)).newCopy();
    return steps;
  }

  void listUpdated()
  {
    if (builder != null) builder.listUpdated(this);
  }

  public void focusGained(BFocusEvent e)
  {
    super.focusGained(e);
    if (builder != null) builder.transferWidgetFocusGained(this);
  }

  private static class Add
    extends Command
  {
    Add(BStepList list)
    {
      super(list, BStationList.lex, "ProvisioningJobBuilder.addStep");
      this.list = list;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // When the chooser returns null, nothing is added and the builder is not told.
      BProvisioningJobStep step = StepChooser.choose(list, list.service, null);
      if (step != null) list.addStep(step);
      return null;
    }

    private final BStepList list;
  }

  private BProvisioningJobBuilder builder;
  private BWidget container;
  private BProvisioningService service;
}

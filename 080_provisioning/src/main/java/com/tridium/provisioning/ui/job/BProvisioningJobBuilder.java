package com.tridium.provisioning.ui.job;

import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.job.BProvisioningJob;
import com.tridium.provisioning.job.BProvisioningJobStep;
import com.tridium.workbench.fieldeditors.BDateFE;
import com.tridium.workbench.fieldeditors.BTimeFE;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.ViewQuery;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.nre.util.TextUtil;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BProvisioningJobBuilder is the main view for building a Job.
 * Stations are added to it, along with steps.  It can be either
 * submitted for immediate execution or scheduled for some time in
 * the future.
 *
 */
public class BProvisioningJobBuilder
  extends BWbComponentView
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE =
    Sys.loadType(BProvisioningJobBuilder.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BProvisioningJobBuilder()
  {
    // the content is an edge pane with the alert options on top,
    // the command buttons at the bottom and the lists in the center

    // grid pane
    BGridPane gridPane = new BGridPane(1);
    gridPane.setHalign(BHalign.left);
    gridPane.add(null, alertOnStepFailureCheckBox =
      new BCheckBox(getLexicon().getText("ProvisioningJobBuilder.alertOnStepFailure")));
    // Checkboxes start from the job property defaults so an untouched form builds a job with the
    // same alert settings as a fresh BProvisioningJob.
    alertOnStepFailureCheckBox.setSelected(((BBoolean)BProvisioningJob.alertOnStepFailure.getDefaultValue()).getBoolean());
    gridPane.add(null, alertOnJobSuccessCheckBox =
      new BCheckBox(getLexicon().getText("ProvisioningJobBuilder.alertOnJobSuccess")));
    alertOnJobSuccessCheckBox.setSelected(((BBoolean)BProvisioningJob.alertOnJobSuccess.getDefaultValue()).getBoolean());

    // steps and stations in a vertical split
    stations = new BStationList(this);
    steps = new BStepList(this);
    // Steps sit in the first pane and stations in the second of the vertical split.
    BSplitPane splitPane = new BSplitPane(steps.getContainer(), stations.getContainer());
    splitPane.setOrientation(BOrientation.vertical);

    // edge pane
    buttons =
      new BButtonPane(new Command[] { later = new Later(this), now = new Now(this) }, true, true);
    BEdgePane edgePane = new BEdgePane(gridPane, buttons, null, null,
                                       new BBorderPane(splitPane, 4, 0, 4, 0));
    setContent(edgePane);
  }

////////////////////////////////////////////////////////////////
// BWbComponentView
////////////////////////////////////////////////////////////////

  public void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    BProvisioningService service = (BProvisioningService)value;
    // The service is leased before the lists are given it as their target.
    service.lease();
    stations.setTarget(service);
    steps.setTarget(service);

    // load stations and steps from the view ord parameters, if any
    BWbShell shell = BWbShell.getWbShell(this);
    if (shell != null)
    {
      // the active ord
      OrdQuery[] queries = shell.getActiveOrd().parse();
      // Only the last query of the active ord is checked, so stations and steps parameters are
      // read only when the ord ends in a view query.
      if (queries[queries.length-1] instanceof ViewQuery)
      {
        ViewQuery vq = (ViewQuery)queries[queries.length-1];

        // parameter: stations
        String sparam = vq.getParameter("stations", null);
        // The stations parameter is a comma-separated list of names, e.g. "a,b" adds two stations.
        if (sparam != null)
          stations.addStations(TextUtil.split(sparam, ','));

        // parameter: steps
        sparam = vq.getParameter("steps", null);
        if (sparam != null)
        {
          String[] s = TextUtil.split(sparam, ',');
          // Each comma-separated steps entry is decoded separately, so an encoded step must not
          // itself contain a comma.
          for (int i=0; i<s.length; i++)
            steps.addStep((BProvisioningJobStep)ViewQueryParameter.decode(s[i]));
        }
      }

      // refresh command
      buttons.add(shell.getRefreshCommand(), true, true);
    }
  }

////////////////////////////////////////////////////////////////
// Api
////////////////////////////////////////////////////////////////

    /**
     * Returns the job built from the view state.
     */
  protected BProvisioningJob makeJob()
    throws Exception
  {
    // The job is built from whatever the lists hold when it is called; station names go in first,
    // then alert flags, then steps in list order.
    BProvisioningJob job = new BProvisioningJob(stations.getStationNames());
    job.setAlertOnStepFailure(alertOnStepFailureCheckBox.isSelected());
    job.setAlertOnJobSuccess(alertOnJobSuccessCheckBox.isSelected());
    BProvisioningJobStep[] jobSteps = steps.getJobSteps();
    for (int i=0; i<jobSteps.length; i++)
      job.addStep(jobSteps[i]);
    return job;
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  // event handler: transferWidgetFocusGained / deselect the list
  // that did not gain focus
  void transferWidgetFocusGained(BTransferWidget widget)
  {
    setTransferWidget(widget);
    // Clearing the other list's selection keeps exactly one list with a selection, matching the
    // transfer widget just set.
    if (widget != stations) stations.getSelection().deselectAll();
    if (widget != steps) steps.getSelection().deselectAll();
  }

  // event handler: listUpdated
  void listUpdated(BList list)
  {
    // Both lists must have at least one item, since a job needs stations to run on and steps to
    // run.
    boolean enabled = (stations.getModel().getItemCount() > 0) &&
                      (steps.getModel().getItemCount() > 0);
    later.setEnabled(enabled);
    now.setEnabled(enabled);
  }

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  public BIcon getIcon()
  {
    return icon;
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  // Later
  private static class Later
    extends Command
  {

    public Later(BProvisioningJobBuilder owner)
    {
      super(owner, lex, "ProvisioningJobBuilder.later");
      this.owner = owner;
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // make the controls
        BGridPane gridPane = new BGridPane(2);
        BAbsTime now = BAbsTime.now();
        // The proposed start is 30 seconds ahead (1000 ms * 30), so the default dialog value still
        // passes the future-time check if accepted promptly.
        now = now.add(BRelTime.make(1000*30));
        BDateFE dateFE = new BDateFE(now);
        BTimeFE timeFE = new BTimeFE(BTime.make(now));
        LabelUtil.addLabelWidgetPair(gridPane,
          LexiconText.make("provisioning", "ProvisioningJobBuilder.later.dateLabel"), dateFE);
        LabelUtil.addLabelWidgetPair(gridPane,
          LexiconText.make("provisioning", "ProvisioningJobBuilder.later.timeLabel"), timeFE);

        // make the dialog and open
        String title = lex.getText("ProvisioningJobBuilder.later.dlgTitle");
        BBorderPane borderPane = new BBorderPane(gridPane, 14, 10, 8, 10);
        DialogCommand[] dialogCommands = new DialogCommand[] {
          DialogCommand.makeOk(owner),
          DialogCommand.makeCancel(owner),
        };
        // A return of 1 means the first command, OK, was chosen; Cancel or closing the dialog does
        // nothing.
        if ((1 == BCommandDialog.open(owner, title, borderPane, dialogCommands)))
        {
          // lease the service and get its space
          BProvisioningService service = (BProvisioningService)owner.getCurrentValue();
          service.lease();
          // The space is captured before scheduling so it can be synced afterwards.
          BComponentSpace space = (BComponentSpace)service.getSpace();

          // now get the abs time from the edit values
          BAbsTime time = BAbsTime.make((BAbsTime)dateFE.saveValue(), (BTime)timeFE.saveValue());
          // The time is checked when OK is pressed, not when the dialog opens, so a default that
          // has since passed is rejected with a localized error.
          if (time.isBefore(BAbsTime.now()))
            throw new LocalizableRuntimeException("provisioning", "ProvisioningJobBuilder.later.futureDateRequired");

          // all is well, schedule the job
          BOrd ord = service.scheduleJob(owner.makeJob(), time);

          // navigate to the scheduled job, but only if we are in the
          // context of a wb shell
          space.sync();
          BWbShell shell = BWbShell.getWbShell(owner);
          if (shell != null) shell.hyperlink(ord);
        }
      }
      catch (Exception e)
      {
        // Every failure, including the past-time check, is reported through CommandUtil instead of
        // escaping the command.
        CommandUtil.error(this, e);
      }
      return null;
    }

    private final BProvisioningJobBuilder owner;

  }

  // Now
  private static class Now
    extends Command
  {

    public Now(BProvisioningJobBuilder owner)
    {
      super(owner, lex, "ProvisioningJobBuilder.now");
      this.owner = owner;
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // lease the service and get its space
        BProvisioningService service = (BProvisioningService)owner.getCurrentValue();
        service.lease();
        BComponentSpace space = (BComponentSpace)service.getSpace();

        // now just submit the job now
        BOrd ord = service.submitJob(owner.makeJob(), null);

        // navigate to the job now, but only if we are in the context
        // of a wb shell
        space.sync(); BProvisioningJob job = (BProvisioningJob)ord.get(space);
        BWbShell shell = BWbShell.getWbShell(owner);
        // The hyperlink uses the job's nav ord rather than the ord returned by submitJob.
        if (shell != null) shell.hyperlink(job.getNavOrd());
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }

    private final BProvisioningJobBuilder owner;

  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("gears.png");

  private BStationList stations;
  private BStepList steps;
  private BButtonPane buttons;
  private Later later;
  private Now now;
  private BCheckBox alertOnStepFailureCheckBox;
  private BCheckBox alertOnJobSuccessCheckBox;
  public static final Lexicon lex = Lexicon.make("provisioning");

}

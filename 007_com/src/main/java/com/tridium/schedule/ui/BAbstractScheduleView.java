package com.tridium.schedule.ui;

import com.tridium.schedule.ScheduleUtil;

import javax.baja.log.Log;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.sync.Transaction;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.Command;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BAbstractScheduleView is the base of all schedule editors
 */
public abstract class BAbstractScheduleView extends BWbComponentView
{

  //////////////////////////////////////////////////////////////////
  // Constants
  //////////////////////////////////////////////////////////////////

  /*
  This tag is used to enable save button.
*/
  public final static Action enableSave = newAction(0, null);
  /*
  This tag is used to invoke save action on the current view
*/
  public final static Action save = newAction(0, null);
  /*
  This tag is used to invoke refresh action on the current view
*/
  public final static Action refresh = newAction(0, null);
  public static final Type TYPE = Sys.loadType(BAbstractScheduleView.class);

  //// Fields
  protected static Log LOG = Log.getLog("schedule");
  protected BButton btnSave;
  protected BButton btnRefresh;
  protected Context context;
  private BAbstractSchedule base;
  /*
  Stores the copy of schedule object rather than storing the original ord
*/
  protected BAbstractSchedule schedule;
  private boolean readonly = false;

  public void enableSave()
  { invoke(enableSave, null, null); }

  public void save()
  { invoke(save, null, null); }

  public void refresh()
  { invoke(refresh, null, null); }

  public Type getType()
  { return TYPE; }

  /**
   * This method enable the Save button in Workbench Toolbar
   */
  public void doEnableSave()
  {
    // Save stays disabled while the view is read-only, whatever modification event arrives.
    if (!readonly() && btnSave != null)
      btnSave.setEnabled(true);
  }

  public void doSave()
  {
    getWbShell().getSaveCommand().invoke();
  }

  public void doRefresh()
  {
    getWbShell().getRefreshCommand().invoke();
  }

  public BAbstractSchedule getBase()
  { return base; }

  /**
   * This method returns the lexicon text for the given key.
   */
  public String lex(String key)
  {
    return Utils.lex(key);
  }

  /**
   * This method returns the readonly flag.
   */
  public boolean readonly()
  {
    boolean status = false;
    // Read-only when either the loaded schedule forbids writing or the view itself reports
    // read-only.
    if (readonly || isReadonly())
      status = true;
    return status;
  }

  /**
   * This method loads the schedule value.
   */
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // cache the base object we're editing
    this.base = (BAbstractSchedule)value;

    // see if base is readonly
    if (Flags.isReadonly(base.getParent(), base.getPropertyInParent()))
    {
      // A read-only slot in the parent wins before the write permission is checked.
      readonly = true;
    }
    else
    {
      // Otherwise writability comes from resolving the schedule's own handle ord in the given
      // context.
      readonly = !base.getHandleOrd().resolve(base, cx).canWrite();
    }
    // A schedule that has an "ext" child is always opened read-only.
    if (!readonly && base.get("ext") != null)
    {
      readonly = true;
    }
    /*
     Here instead of storing the original ORD in the editor a new schedule is created from the
     existing one. Also note the String "refBase" is added to the now
     created new object. This is done to store the original ord and get it back on submit action.
   */
    schedule = (BAbstractSchedule)base.newCopy(true);
    // The editor works on a copy, and the copy remembers the source through "refBase"; the flags
    // value 6 is kept exactly as written here.
    schedule.add("refBase", base.getAbsoluteOrd(), 6);

    context = cx;
    if (btnSave != null)
      btnSave.setEnabled(false);
  }

  /**
   * This method saves the schedule value.
   */
  protected BObject doSaveValue(BObject value, Context cx)
  {
    // disable the save button instantly (since the following
    // operation may freeze the ui)
    if (btnSave != null)
      btnSave.setEnabled(false);

    BAbstractSchedule newBase = (BAbstractSchedule)value;
    //------------------------------- START OF AUDIT CODE -----------------------------------------
    BValue temp = this.schedule.get("refBase");
    // refBase is taken out so it is not copied into the station schedule, and it is put back at
    // 400 for the next save.
    this.schedule.remove("refBase"); // temporary, we add it back to a workbench side copy later
    // do auditableCopyFrom
    BBoolean worked = null;
    try
    {
      // The first try runs auditableCopyFrom remotely in the component space; any failure leaves
      // worked null, so the fallbacks below are used.
      worked = (BBoolean)newBase.getComponentSpace().fw(109,
        newBase, "reflect:auditableCopyFrom", this.schedule, cx);
    }
    catch (Exception e)
    {
      LOG.trace("Remote audit is not available.", e);
    }

    if (worked == null || !worked.getBoolean())
    {
      // The local audited copy is only tried when the user has both admin invoke and admin write
      // on the target.
      if (newBase.getPermissions(cx).hasAdminInvoke() && newBase.getPermissions(cx).hasAdminWrite())
      {
        try
        {
          // The copy and, for control schedules, an execute run inside one transaction, so both
          // are audited together.
          Context cx2 = Transaction.start(newBase, cx);
          ScheduleUtil.auditableCopyFrom(newBase, this.schedule, cx2);
          if (newBase instanceof BControlSchedule)
          {
            BControlSchedule ctrlSched = (BControlSchedule)newBase;
            ctrlSched.invoke(BControlSchedule.execute, null, cx2);
          }
          Transaction.end(newBase, cx2);

          worked = BBoolean.TRUE;
          LOG.trace("Remote audit is not available, workbench side audit complete.");
        }
        catch (Exception e)
        {
          LOG.trace("Workbench audit is not available.", e);
        }
      }
    }

    //------------------------------- END OF AUDIT CODE -------------------------------------------
    if (worked == null || !worked.getBoolean())
    {
      // do the non-auditable commit
      newBase.copyFrom(this.schedule, cx);
      // Final fallback: a plain copyFrom that always commits the edits but leaves no detailed
      // audit.
      LOG.warning("Schedule saved, but detailed audit is not available");
    }
    this.schedule.add("refBase", temp);

    return newBase;
  }

  protected BButton makeRefreshBtn()
  {
    // create the refresh button
    btnRefresh = new BButton(new Command(this, Lexicon.make(BButton.class), "commands.refresh"));
    linkTo(btnRefresh, BButton.actionPerformed, refresh);
    // Any plugin modification enables Save through the enableSave action.
    linkTo(this, BWbPlugin.pluginModified, enableSave);
    return btnRefresh;
  }

  protected BButton makeSaveBtn()
  {
    // create the save button
    btnSave = new BButton(new Command(this, Lexicon.make(BButton.class), "commands.save"));
    linkTo(btnSave, BButton.actionPerformed, save);
    btnSave.setEnabled(false);

    return btnSave;
  }

}

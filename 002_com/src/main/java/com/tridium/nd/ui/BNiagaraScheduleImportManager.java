package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.schedule.BNiagaraScheduleDeviceExt;
import com.tridium.nd.schedule.BNiagaraScheduleLearnJob;
import com.tridium.nd.schedule.BNiagaraScheduleLearnResult;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.naming.BISession;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.driver.BScheduleDeviceExt;
import javax.baja.schedule.driver.BScheduleImportExt;
import javax.baja.schedule.driver.ui.BScheduleImportManager;
import javax.baja.schedule.driver.ui.ScheduleImportController;
import javax.baja.schedule.driver.ui.ScheduleImportModel;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Schedule import manager for Niagara stations.
 */
public class BNiagaraScheduleImportManager
  extends BScheduleImportManager
{

  /**
   * Return the type of this manager.
   */
  public javax.baja.sys.Type getType()
  {
    return TYPE;
  }

  /**
   * Return the niagara schedule device extension component associated with this
   * schedule import manager.
   */
  public BNiagaraScheduleDeviceExt getDeviceExt()
  {
    return (BNiagaraScheduleDeviceExt)getCurrentValue();
  }

////////////////////////////////////////////////////////////////
// Player Lifecycle
////////////////////////////////////////////////////////////////

  public void stopped()
    throws Exception
  {
    // close our session
    try
    {
      // A return of -1 means no connection type is known for the session, so there is nothing to
      // disconnect; a null session takes the same path or throws into the empty catch.
      if (FoxSessionSupport.getFwConnectionType(session) != -1)
      {
        // a connection type is known, so disconnect
        session.disconnect();
      }
      // Always dropped so the next openFoxSession builds a fresh connection rather than reusing a
      // stopped one.
      session = null;
    }
    catch(Throwable e) {}

    // do the super
    super.stopped();
  }

  /**
   * Same teardown as stopped(); either lifecycle path must release the session, since failures are
   * swallowed so the superclass call always runs.
   */
  public void deactivated()
  {
    // close our session
    try
    {
      if (FoxSessionSupport.getFwConnectionType(session) != -1)
      {
        // a connection type is known, so disconnect
        session.disconnect();
      }
      session = null;
    }
    catch(Throwable e) {}

    // do the super
    super.deactivated();
  }


////////////////////////////////////////////////////////////////
// Fox Session
////////////////////////////////////////////////////////////////

  BFoxSession openFoxSession()
  {
    // if we already have a working session, return it
    BFoxSession session = this.session;
    if (session != null)
    {
      // A live session is reused; a dead one is disconnected first so its resources are released
      // before it is replaced.
      if (session.isConnected()) return session;
      session.disconnect();                      // cleanup
    }

    // get the device extension
    BNiagaraScheduleDeviceExt deviceExt =
            getDeviceExt();

    // connect the session, falling back to a plain connect
    Controller ctrl = (Controller)getController();
    // The device extension's device is assumed to be a Niagara station; any other device fails
    // this cast.
    BNiagaraStation device = (BNiagaraStation)deviceExt.getDevice();
    try
    {
      // Tries fwConnect first; if that throws, the field is cleared and a plain connect is tried,
      // and any failure there propagates to the caller.
      this.session = ctrl.sessionSupport.fwConnect(device);
    } catch(Exception e)
    {
      this.session = null;

      this.session = ctrl.sessionSupport.connect(device);
    }
    return this.session;
  }
  BFoxSession session;


////////////////////////////////////////////////////////////////
// MgrController
////////////////////////////////////////////////////////////////

  /**
   * Create the controller for this manager.  This controller
   * holds the fox session support.
   */
  protected MgrController makeController()
  {
    return new Controller(this);
  }

  /**
   * Create learn instance for this manager.
   */
  protected MgrLearn makeLearn()
  {
    return new Learn(this);
  }

  /**
   * State keeps learn roots across navigation so earlier discovery results can be shown again.
   */
  protected MgrState makeState()
  {
    return new State(this);
  }

  private BNiagaraScheduleLearnResult lr(Object obj){ return (BNiagaraScheduleLearnResult)obj;}

  private ScheduleImportModel model(){ return (ScheduleImportModel)super.getModel();}

  /**
   * Lexicon is keyed by this class, so supervisor id text comes from this module's lexicon, while
   * the type header comes from the shared bajaui lexicon.
   */
  final UiLexicon lex = new UiLexicon(BNiagaraScheduleImportManager.class);
  final String lexType = UiLexicon.bajaui.getText("type");

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

  /**
   * Controller sets up the fox session support and dispatches
   * the learn job.
   */
  private static class Controller
    extends ScheduleImportController
  {

    public Controller(BNiagaraScheduleImportManager mgr) {
      super(mgr);
      this.mgr = mgr;
      // Clearing the cancel command's flags changes how the learn job's cancel is offered in this
      // manager.
      cancel.setFlags(0);
    }

    public void load(BComponent value)
    {
      super.load(value);
      // A value reached through a Fox session gets session support built on it; otherwise support
      // is created with a null base session.
      BISession baseSession = value.getSession();
      if (baseSession instanceof BFoxSession) {
        sessionSupport = new FoxSessionSupport(getManager(), (BFoxSession)baseSession);
      } else {
        sessionSupport = new FoxSessionSupport(getManager(), null);
      }
    }

    /**
     * Dispatch the learn job.
     */
    public CommandArtifact doDiscover(Context cx)
      throws Exception
    {
      // do the super
      super.doDiscover(cx);

      // dispatch the job
      BNiagaraScheduleLearnJob job = new BNiagaraScheduleLearnJob(mgr.openFoxSession());
      // The job is registered with the learn before submit so jobComplete can find it as soon as
      // the job finishes.
      mgr.getLearn().setJob(job);
      job.submit(cx);
      return null;
    }

    final BNiagaraScheduleImportManager mgr;
    FoxSessionSupport sessionSupport;
  }

////////////////////////////////////////////////////////////////
// Learn
////////////////////////////////////////////////////////////////

  /**
   * Learn encapsulates the behavior used to keep track of
   * outstanding learn job, display of learned results,
   * and mapping of learn objects onto actual schedule import components.
   */
  private static class Learn
          extends MgrLearn
  {

    public Learn(BNiagaraScheduleImportManager mgr)
    {
      super(mgr);
      this.mgr = mgr;
    }

    /**
     * Return icon for learned item.
     */
    public BImage getIcon(Object item)
    {
      return iconImg;
    }

    public boolean isExisting(Object learnObj, BComponent matchObj)
    {
      // A schedule with no import extension cannot be an existing match for any learned item.
      BScheduleImportExt ext = BScheduleDeviceExt.getExt((BAbstractSchedule)matchObj);

      if (ext == null)
        return false;
      else
        return (ext.getSupervisorId().equals(mgr.lr(learnObj).getSupervisorId()));
    }

    protected MgrColumn[] makeColumns()
    {
      return new MgrColumn[]{new MgrColumn.Name(), new IdCol(mgr, mgr.lex.getText("scheduling.supervisorId")), new TypeCol(mgr)};
    }

    public void jobComplete(BJob job)
    {
      // Leasing with the largest int keeps the job's children loaded while the results are read.
      job.lease(Integer.MAX_VALUE);

      // reset the learn page roots
      updateRoots(job.getChildren(learnResultClass == null ?
                                  (learnResultClass = loadClass("com.tridium.nd.schedule.BNiagaraScheduleLearnResult")) :
                                  learnResultClass));
    }

    public void toRow(Object learnObj, MgrEditRow row)
            throws Exception
    {
      BAbstractSchedule abstractSched = (BAbstractSchedule)row.getTarget();
      // Assumes the target schedule has an import extension in the slot named "ext"; otherwise
      // this is null and the next line throws.
      BScheduleImportExt ext = (BScheduleImportExt)abstractSched.get("ext");
      ext.setSupervisorId(mgr.lr(learnObj).getSupervisorId());

      // fill in the name and id cells from the learn result
      row.setCell(mgr.model().nameCol, BString.make(((BComponent)learnObj).getName()));
      row.setCell(mgr.model().idCol, BString.make(mgr.lr(learnObj).getSupervisorId()));
    }

    public MgrTypeInfo[] toTypes(Object learnObj)
    {
      // The learned type string has to resolve in the local registry, or creating the row and
      // matching will fail.
      return new MgrTypeInfo[]{MgrTypeInfo.make(Sys.getRegistry().getType(mgr.lr(learnObj).getTypeStr()))};
    }

    public boolean isMatchable(Object learnObj, BComponent matchObj)
    {
      return matchObj.getType().equals(Sys.getRegistry().getType(mgr.lr(learnObj).getTypeStr()));
    }

    private final BNiagaraScheduleImportManager mgr;
    static Class learnResultClass;
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  /**
   * State saves and restores the learn roots along with
   * the manager state.
   */
  private static class State
          extends MgrState
  {
    State(BNiagaraScheduleImportManager mgr)
    {
      this.mgr = mgr;
    }

    protected void saveForOrd(BAbstractManager mgr)
    {
      super.saveForOrd(mgr);
      // Roots are read from the manager passed in, which shadows the field of the same name.
      this.roots = mgr.getLearn().getRoots();
    }

    protected void restoreForOrd(BAbstractManager mgr)
    {
      super.restoreForOrd(mgr);

      // handle last learn results if we have a session
      if (this.roots != null)
      {
        BNiagaraScheduleImportManager simgr = (BNiagaraScheduleImportManager)mgr;
        // Results are restored only if a session could be opened; stale roots without a connection
        // are not shown.
        simgr.openFoxSession();
        if (simgr.session != null)
          mgr.getLearn().updateRoots(roots);
      }
    }

    private final BNiagaraScheduleImportManager mgr;
    Object[] roots;

  }
  private static class IdCol
          extends MgrColumn
  {

    public IdCol(BNiagaraScheduleImportManager mgr, String x)
    {
      // Arguments are the column header text and the column flags.
      super(x, 1);
      this.mgr = mgr;
    }

    /**
     * Return the supervisor id.
     */
    public Object get(Object obj)
    {
      return mgr.lr(obj).getSupervisorId();
    }

    private final BNiagaraScheduleImportManager mgr;
  }
////////////////////////////////////////////////////////////////
// TypeCol
////////////////////////////////////////////////////////////////

  /**
   * TypeCol displays the type name of a learned schedule.
   */
  private static class TypeCol
          extends MgrColumn
  {
    public TypeCol(BNiagaraScheduleImportManager mgr)
    {
      // The type column uses the bajaui "type" text as its header and a different flags value from
      // the id column.
      super(mgr.lexType, 4);
      this.mgr = mgr;
    }
    
    /**
     * Return the type name.
     */
    public Object get(Object obj)
    {
      return Sys.getRegistry().getType(mgr.lr(obj).getTypeStr()).getTypeName();
    }

    private final BNiagaraScheduleImportManager mgr;
  }

////////////////////////////////////////////////////////////////
// Class Loader
////////////////////////////////////////////////////////////////
  
  static Class loadClass(String pClassName)
  {
    try
    {
      return Class.forName(pClassName);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final javax.baja.sys.Type TYPE =
    Sys.loadType(BNiagaraScheduleImportManager.class);



  /**
   * Every learned item uses this same schedule icon.
   */
  private static BImage iconImg =
          BImage.make(BIcon.std("schedule.png"));

}

package com.tridium.exporttags.tags;

import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.schedule.BNiagaraScheduleExport;
import com.tridium.nd.schedule.BNiagaraScheduleImportExt;

import javax.baja.category.BCategoryMask;
import javax.baja.control.trigger.BDailyTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nd.BINiagaraStation;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameList;
import javax.baja.util.IFilter;

/**
 * BScheduleExportTag exports the schedule owning its parent BNiagaraScheduleImportExt
 * into the supervisor station and sets up a matching BNiagaraScheduleExport.
 * <p>
 * The supervisor id can either be taken from the import extension or be
 * overridden and dynamically linked.
 */
public final class BScheduleExportTag
  extends BNiagaraExportTag
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Property "stationSlotPath"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>stationSlotPath</code> property.
   */
  public static final Property stationSlotPath = newProperty( 0, BOrd.make( "slot:schedules" ), makeStationSlotPathFacets() );
  
  //////////////////////////////////////////////////////////////////
  // Property "overrideSupervisorId"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>overrideSupervisorId</code> property.
   * @see #getOverrideSupervisorId
   * @see #setOverrideSupervisorId
   */
  public static final Property overrideSupervisorId = newProperty( 0, false, null );
  
  /**
   * Get the <code>overrideSupervisorId</code> property.
   * @see #overrideSupervisorId
   */
  public final boolean getOverrideSupervisorId() { return getBoolean( overrideSupervisorId ); }
  
  /**
   * Set the <code>overrideSupervisorId</code> property.
   * @see #overrideSupervisorId
   */
  public final void setOverrideSupervisorId( boolean v ) { setBoolean( overrideSupervisorId, v, null ); }
  
  //////////////////////////////////////////////////////////////////
  // Property "overrideSupervisorIdStationSlotPath"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>overrideSupervisorIdStationSlotPath</code> property.
   * @see #getOverrideSupervisorIdStationSlotPath
   * @see #setOverrideSupervisorIdStationSlotPath
   */
  public static final Property overrideSupervisorIdStationSlotPath = newProperty( 0, BOrd.make( "slot:" ), makeStationSlotPathFacets() );
  
  /**
   * Get the <code>overrideSupervisorIdStationSlotPath</code> property.
   * @see #overrideSupervisorIdStationSlotPath
   */
  public final BOrd getOverrideSupervisorIdStationSlotPath() { return (BOrd)get( overrideSupervisorIdStationSlotPath ); }
  
  /**
   * Set the <code>overrideSupervisorIdStationSlotPath</code> property.
   * @see #overrideSupervisorIdStationSlotPath
   */
  public final void setOverrideSupervisorIdStationSlotPath( BOrd v ) { set( overrideSupervisorIdStationSlotPath, v, null ); }
  
  //////////////////////////////////////////////////////////////////
  // Property "exportExecutionTime"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>exportExecutionTime</code> property.
   * @see #getExportExecutionTime
   * @see #setExportExecutionTime
   */
  public static final Property exportExecutionTime = newProperty( 0, BDailyTriggerMode.make(), null );
  
  /**
   * Get the <code>exportExecutionTime</code> property.
   * @see #exportExecutionTime
   */
  public final BTriggerMode getExportExecutionTime() { return (BTriggerMode)get( exportExecutionTime ); }
  
  /**
   * Set the <code>exportExecutionTime</code> property.
   * @see #exportExecutionTime
   */
  public final void setExportExecutionTime( BTriggerMode v ) { set( exportExecutionTime, v, null ); }
  
  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  /**
   * The Type for this class.
   * @see Type
   */
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleExportTag.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  // BComponent
  /**
   * Must be a child of BNiagaraScheduleImportExt.
   */
  public final boolean isParentLegal(BComponent c) { return (c instanceof BNiagaraScheduleImportExt); }


  ////////////////////////////////////////////////////////////////
  // Started
  ////////////////////////////////////////////////////////////////

  /**
   * Internal method.
   */
  public final void started() throws Exception
  {
    // The tag must sit somewhere below a Niagara station, because started fails when no ancestor
    // is one.
    BNiagaraStation ds = findNiagaraStation(getParent());
    if (ds == null)
      throw new Exception("Could not find parent Niagara Station!");
    // The supervisor station list is always reset to that single ancestor station.
    setSupervisorStation(BNameList.make(ds.getName()));
  }

  /**
   * The handle ord facet is added only for the override path slot, and only while mounted, because
   * the handle is unavailable otherwise.
   */
  public final BFacets getSlotFacets(Slot slot)
  {
    // if mounted and override
    if (isMounted())
    {
      // this is kind of silly, but its only going to be used once on station view, so lets make an if to avoid having unnecessary computations for _every_ slot.
      if (slot == overrideSupervisorIdStationSlotPath)
      {
        BFacets facet = super.getSlotFacets(slot);
        facet = BFacets.make(facet, "handleOrd", BString.make(getHandleOrd().toString()) );
        return facet;
      }
      else // let the superclass continue to do what it will.
        return super.getSlotFacets(slot);
    }
    else // else continue as usual.
      return super.getSlotFacets(slot);
  }

  // Associate
  protected final void doJoin(BINiagaraStation ds, BJob j,
    Subscriber eventSubscriber,
    BCategoryMask category, Context cx)
    throws Exception
  {
    // pre-fetch all important stuff
    BNiagaraScheduleImportExt parext = (BNiagaraScheduleImportExt)getParent();

    // subscribe parent, in case it is deleted
    eventSubscriber.subscribe(parext);

    // station component used as base for resolving ords
    BComponent stationComp = (BComponent)ds;

    // if override supervisor id, then dynamically change it
    BOrd ord;
    if (getOverrideSupervisorId())
    {
      BComponent subordinateStation = null;
      try
      {
        // The override ord is resolved against the remote station component, and any resolution
        // failure is reported with the ord text.
        subordinateStation = (BComponent)getOverrideSupervisorIdStationSlotPath().get(stationComp);
      }
      catch(Exception e)
      {
        throw new ExportTagException("schExportExpTag.noOverrideSup", getOverrideSupervisorIdStationSlotPath().toString(),e);
      }
      // The supervisor id becomes the subordinate station's slot path plus the schedule's name,
      // and it is written back to the import ext.
      ord = BOrd.make(subordinateStation.getSlotPathOrd()+"/"+parext.getParent().getName());
      parext.setString(BNiagaraScheduleImportExt.supervisorId, ord.toString(), cx);
    }

    // else use supervisor id clear (hard) link
    else
    {
      // make sure have a valid supervisor Id
      if(parext.getSupervisorId().length()==0)
        throw new ExportTagException("schExportExpTag.noSupervisorId");

      // create hard ORD
      ord = BOrd.make("station:|"+parext.getSupervisorId());
    }

    // get the supervisor schedule
    BAbstractSchedule target = null;
    // A lookup failure is treated as "not found", so the schedule is created below.
    try
    {
      target = (BAbstractSchedule)ord.get(stationComp);
    }
    catch(Exception e)
    {
      // ignore
    }

    BAbstractSchedule sch = (BAbstractSchedule)parext.getParent();
    eventSubscriber.subscribe(sch);  //subscribe the supervisor schedule. in case it changes.
    
    //check to see that our target schedule is the correct type and if the schedule exists at all...
    if(target!=null && !target.getType().is(parext.getParent().getType()))
    {
      // remove and clear
      target.getParent().asComponent().remove(target.getPropertyInParent(),cx);
      target=null;
      j.log().success(getType().getModule().getModuleName(),
          "schExportDevExt.removedSupSch");
    }
    // if no target, then create
    if (target==null)
    {
      // drop name from ord
      OrdQuery[] ords = ord.parse();
      // The last query must be a slot path. Its final name becomes the new schedule's name, and
      // its parent path locates the container. For example, "station:|slot:/a/b" gives name "b"
      // under "/a".
      SlotPath targetPath = (SlotPath)ords[ords.length-1];
      ords[ords.length-1] = targetPath.getParent();
      String name = targetPath.nameAt(targetPath.depth()-1);

      // get target parent
      BComponent targetParent = null;
      try
      {
        targetParent = (BComponent)BOrd.make(ords).get(stationComp);
      }
      catch(Exception e)
      {
        throw new ExportTagException("schExportDevExt.invalidPathSupSch",BOrd.make(ords).toString(),e);
      }

      // create schedule and add
      target = (BAbstractSchedule)sch.getType().getInstance();
      // Only override-created schedules are tracked as targets. Hard-linked ones are added
      // directly, so they are not managed as this tag's targets.
      if (getOverrideSupervisorId())
        addTarget(targetParent, name, target, cx);
      else
        targetParent.add(name, target, cx);
      j.log().success(getType().getModule().getModuleName(), 
                     "schExportDevExt.addedSch", target.toPathString());
    }
    // else add to target list
    else if (getOverrideSupervisorId())
    {
      // register it since we won't be adding a new child component
      registerTarget(target.getParent().asComponent(), target);
    }
      
    // export according to our supervisor id
    final String id = parext.getSupervisorId();

    // filter for export
    IFilter schimpFilter =
      new IFilter()
      {
        public final boolean accept(Object o)
        {
          if (o instanceof BNiagaraScheduleExport)
          {
            BNiagaraScheduleExport imp = (BNiagaraScheduleExport)o;
            return imp.getSupervisorId().equals(id);
          }
          return false;
        }
      };

    // find export of the matching type
    BNiagaraScheduleExport imp = (BNiagaraScheduleExport)findInstance(getTargetParent(), 
                                   schimpFilter, BNiagaraScheduleExport.TYPE);
    // An existing export is matched by supervisor id and reused. Otherwise a new one is created
    // and its id is set here.
    imp.setString(BNiagaraScheduleExport.supervisorId, id, cx);
    imp.getExecutionTime().set(BTimeTrigger.triggerMode, getExportExecutionTime().newCopy(), cx);

    // set name
    String name = imp.getName();
    if (name == null)
      name = getUniqueName(getTargetParent(), target.getName()+"Export");

    // add target for export
    addTarget(name, imp, cx);
    // The import ext is enabled and run after the export exists, so the first import can find its
    // source.
    parext.setBoolean(BNiagaraScheduleImportExt.enabled, true, cx);
    parext.invoke(BNiagaraScheduleImportExt.execute, null, cx);
    
  }

  /**
   * This walks up the parent chain and returns null at the root when no Niagara station encloses
   * the component.
   */
  private BNiagaraStation findNiagaraStation(BComplex cplx)
  {
    if (cplx==null) return null;
    if (cplx instanceof BNiagaraStation)
      return (BNiagaraStation) cplx;
    return findNiagaraStation(cplx.getParent());
  }  


// --- BEGIN SECTION: AUTOMATED BAJA ---

// --- END SECTION: AUTOMATED BAJA ---
}

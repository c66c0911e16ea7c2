/*
 * Runs the supervisor side of an export-tag join against one subordinate station. run opens a Fox
 * proxy session to the subordinate and checks the station name. It asks the subordinate's
 * export-tag extension for join info, then decodes the subordinate's bog station file and copies
 * or merges its first BNiagaraStation into a folder of the local NiagaraNetwork. Next it resolves
 * the subordinate's export tags aimed at this supervisor and drives each through preJoin, join and
 * postJoin in that order, removing target slots that earlier joins made and this join no longer
 * registers. Failures raise a join-failed event and an alert, and the finally block always
 * releases subscriptions and the session, updates categories and audits. connectInfo may be
 * overwritten from an existing station, and the static class fields are filled lazily by
 * loadClass.
 */
package com.tridium.exporttags;

import com.tridium.exporttags.category.BCategoryFilter;
import com.tridium.exporttags.util.BConnectInfo;
import com.tridium.exporttags.util.BJoinInfo;
import com.tridium.exporttags.util.BJoinReqInfo;
import com.tridium.exporttags.util.BSimplePairList;
import com.tridium.exporttags.util.BStationInformation;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.exporttags.util.ExportTagUtil;
import com.tridium.file.types.bog.BBogFile;
import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.BNiagaraStationFolder;
import com.tridium.sys.engine.EngineUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.baja.alarm.AlarmSupport;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.file.BIFile;
import javax.baja.fox.BFoxProxySession;
import javax.baja.io.BogDecoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.security.BPassword;
import javax.baja.space.BComponentSpace;
import javax.baja.space.Mark;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;

public final class BSupervisorJoinJob
    extends BJoinJob
{
  /**
   * Invokes the queryJoinJobInfo action and casts its result; the action is handled by
   * doQueryJoinJobInfo, which returns a fresh snapshot of progress and job state.
   */
  public final BComponent queryJoinJobInfo()
  {
    return (BComponent)invoke(queryJoinJobInfo,null,null);
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
  
  public static final Action queryJoinJobInfo = newAction(4, null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSupervisorJoinJob.class);

  ///////////////////////////////////////////////////////////////
  // Constuctors
  ///////////////////////////////////////////////////////////////

  public BSupervisorJoinJob()
  {
  }

  /**
   * Same as the three-argument form with fromJoinAction false, so an authentication failure with
   * default credentials can still log the password reminder.
   */
  public BSupervisorJoinJob(BSupervisorExportTagNetworkExt superExt, 
                            BConnectInfo connectInfo)
  {
    this(superExt,connectInfo,false);
  }

  /**
   * fromJoinAction is read only in run's catch block, where true suppresses the reminder. The log
   * limit is copied once here, so later changes on the extension do not reach a job that already
   * exists.
   */
  public BSupervisorJoinJob(BSupervisorExportTagNetworkExt superExt, 
                            BConnectInfo connectInfo,
                            boolean fromJoinAction)
  {
    this.superExt = superExt;
    this.connectInfo = connectInfo;
    this.fromJoinAction = fromJoinAction;
    this.setLogLimit(superExt.getLogLimit());
  }

  ///////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////

  public final Type getType()
  {
    return TYPE;
  }

  ///////////////////////////////////////////////////////////////
  // Job Methods
  ///////////////////////////////////////////////////////////////

  protected final void postAsync()
  {
    // Rather than running inline, the job is handed to the extension's worker. Progress reads as
    // queued until run replaces it.
    setCurrentProgress(BFormat.getLexiconPattern(moduleName,"supervisorJoinJob.queued",null));
    superExt.getWorker().post(this);
  }

  ///////////////////////////////////////////////////////////////
  // Run
  ///////////////////////////////////////////////////////////////

  public final void run(Context cx) 
    throws Exception
  {
    // Read by the finally block to choose "ok" or "fail" for the audit. It turns true only after
    // every step, including the join-completed event, has finished.
    boolean status = false;

    // The job may have been canceled while it waited in the worker queue.
    if( !isAlive() )
      return;    

    setCurrentProgress(BFormat.getLexiconPattern(moduleName,"jobTracker.running",null));
    log().success(moduleName,"supervisorJoinJob.launchedSupJob");
    // Find existing connection
    BNiagaraNetwork supNet = 
      (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
    // A null result means the supervisor has no station of that name yet, which later selects the
    // copy path instead of the merge path.
    BNiagaraStation supStation = 
      (BNiagaraStation)supNet.getStation(connectInfo.getStationName());
    boolean existingConnUsed = false;
    if( supStation != null ) 
    {
      log().success(moduleName,"supervisorJoinJob.foundStation",supStation.toPathString());
      // A non-empty username means the local station already holds working credentials. They
      // replace whatever the caller put into connectInfo, so the join connects the same way the
      // supervisor does, and existingConnUsed later suppresses the default-password reminder.
      if( supStation.getClientConnection().getUsername().length() > 0 )
      {
        // Use existing connection.
        connectInfo.setHostOrd(supStation.getAddress());
        connectInfo.setPort(supStation.getClientConnection().getPort());
        connectInfo.setUsername(supStation.getClientConnection().getUsername());
        connectInfo.setPassword(supStation.getClientConnection().getPassword());
        connectInfo.setUseFoxs(supStation.getClientConnection().getUseFoxs());
        existingConnUsed = true;
        log().success(moduleName,"supervisorJoinJob.useExistingConnDetails");
      }
    }

    // Built after the override above, so the session uses the existing station's address and
    // credentials when they were found.
    BFoxProxySession subSession = 
      BFoxProxySession.make(connectInfo.getHostFromOrd(),
                            connectInfo.getPort(),
                            connectInfo.getUseFoxs(),
                            connectInfo.getUsername(),
                            connectInfo.getPassword().getValue());

    // The id is unique per job path; the same string is passed to disengage in finally.
    String sessionId = "supervisorJoinJob_"+toPathString();
    // Its event handler does nothing. Subscribing only keeps the remote components subscribed
    // while the join reads them, and finally unsubscribes all of them at once.
    Subscriber sub = new Subscriber()
    {
      public void event(BComponentEvent event){}
    };

    try
    {
      log().message(moduleName,"supervisorJoinJob.attemptSubordinateConnect",new String[]{connectInfo.getHostOrd().toString(),String.valueOf(connectInfo.getPort()),String.valueOf(connectInfo.getUseFoxs())});
      // Makes a single connection attempt. Any failure goes to the catch block, which fires the
      // failure event, raises the alert and rethrows.
      subSession.engageNoRetry(sessionId);
      BStation subStation = 
        (BStation)BOrd.make("station:|slot:/").get(subSession);
      sub.subscribe (subStation);
      // Guards against the host answering as a different station than the one requested. A
      // mismatch aborts before anything local is changed.
      if( !connectInfo.getStationName().equals(subStation.getStationName()) )
        throw new ExportTagException("supervisorJoinJob.stationNameMismatch",
                                     new String[]{connectInfo.getStationName(),
                                                  subStation.getStationName()});
      log().success(moduleName,"supervisorJoinJob.madeConnection",subStation.getStationName());

      // A return here still passes through finally, so the session is disengaged and the audit
      // records "fail" because status is still false.
      if( !isAlive() )
        return;

      // Request the join info from subStation's SubordinateExportTagNetworkExt
      BSubordinateExportTagNetworkExt subExt = 
        (BSubordinateExportTagNetworkExt)BOrd.make("service:exportTags:SubordinateExportTagNetworkExt").get(subStation);
      BJoinInfo joinInfo = null;
      BBogFile joinFile = null;
      try
      {
        // The request carries this station's name and the extension's folder path. Later steps use
        // the folder path echoed back in joinInfo, not the extension's own value.
        joinInfo = subExt.getJoinInfo(new BJoinReqInfo(Sys.getStation().getStationName(),
                                                       superExt.getStationFolderPath()));
      }
      catch(BajaRuntimeException be)
      {
        // Throws the wrapped cause's message, so the alert's failureCause shows the subordinate's
        // reason rather than the runtime wrapper.
        throw new Exception(be.getCause().getMessage(), be.getCause());
      }
      
      // Syncs the subordinate's component space so the reads that follow see its current state.
      subStation.getComponentSpace().sync();
      
      // load the station file and turn it into a component space
      Object joinObj = null;
      try
      {
        // The file ord is resolved through the proxy session, so the file is read from the
        // subordinate. Any resolution failure is reported with the ord text.
        joinObj = (BIFile)joinInfo.getStationFile().get(subSession);
      }
      catch(Exception e)
      {
        throw new ExportTagException("stationFileNotExist",joinInfo.getStationFile().toString(),e);
      }
      // Only bog files can be handed to BogDecoder below.
      if( !(joinObj instanceof BBogFile) )
        throw new ExportTagException("stationFileNotABog");
        
      joinFile = (BBogFile)joinObj;
      BogDecoder decoder = new BogDecoder(joinFile);
      // The decoded root is placed in a private component space so that ords and links inside the
      // decoded tree have a space to resolve in. That space is not used after this method.
      BComponent stationDb = (BComponent)decoder.decodeDocument();
      BComponentSpace space = new BComponentSpace("foo",null,BOrd.make("foo:"));
      space.setRootComponent(stationDb);

      // Activate all links in the decoded station
      EngineUtil.activateLinks(stationDb);

      // loadClass with false turns the array descriptor into its component type,
      // BNiagaraStation.class, which getChildren expects. The result is cached in the static field
      // on first use.
      Class stationArrayClass = niagaraStationClass != null ? niagaraStationClass 
                                                            : (niagaraStationClass = loadClass("[Lcom.tridium.nd.BNiagaraStation;",false));
      BNiagaraStation[] stations = (BNiagaraStation[])stationDb.getChildren(stationArrayClass);
      if( stations.length <= 0 )
        throw new ExportTagException("supervisorJoinJob.noStationInSubordinateFile");
      // Only the first station found in the file is joined; any others are ignored.
      BNiagaraStation joinStation = stations[0];
                                                               
      // Make sure supervisor's station folder path exists
      BComponent supFolder = ExportTagUtil.createFolderPath(
                               supNet,superExt,
                               joinInfo.getStationFolderPath(),
                               BNiagaraStationFolder.TYPE,
                               cx);
      // update the displayNames property for station folder
      ExportTagUtil.updateDisplayNames(supFolder,
                                       connectInfo.getStationName(), 
                                       joinInfo.getStationDisplayName());
      // Find existing join station under supFolder and move it if it exists and 
      // refresh reference
      if( supStation == null )
      {
        // New Station - copy it from the join file into supFolder
        // and refresh the reference
        (new Mark(joinStation, connectInfo.getStationName())).copyTo(supFolder, cx);
        // The Mark copy is named after connectInfo's station name, so looking that name up in
        // supFolder returns the copy just made.
        supStation = (BNiagaraStation)supFolder.get(connectInfo.getStationName());
        log().success(moduleName,"supervisorJoinJob.addedStation",supStation.toPathString());
      } 
      else 
      {
        // Compares slot path ords rather than object identity. The station moves only when its
        // current parent is a different folder, and it keeps its name.
        if( !supFolder.getSlotPathOrd().equals(supStation.getParent().asComponent().getSlotPathOrd()) )
        {
          // Station exists in a different folder, move it 
          (new Mark(supStation, supStation.getName())).moveTo(supFolder, cx);
          log().success(moduleName,"supervisorJoinJob.movedStation",supStation.toPathString());
        }
        // Progress shows merging only on the existing-station path; a new station is copied whole
        // instead.
        setCurrentProgress(BFormat.getLexiconPattern(moduleName,"supervisorJoinJob.merging",null));
        // update existing supStation from joinStation
        merge(joinStation,supStation,cx);
        log().success(moduleName,"supervisorJoinJob.mergedStation",supStation.toPathString());
      }

      setCurrentProgress(BFormat.getLexiconPattern(moduleName,"jobTracker.running",null));

      // Fill in missing connection details and make sure our station is enabled
      if( supStation.getClientConnection().getUsername().length() == 0 )
      {
        supStation.setAddress(connectInfo.getHostOrd());
        supStation.getClientConnection().setUsername(connectInfo.getUsername());
        supStation.getClientConnection().setPassword(connectInfo.getPassword());
        supStation.getClientConnection().setPort(connectInfo.getPort());
        supStation.getClientConnection().setUseFoxs(connectInfo.getUseFoxs());
      }
      // The station is enabled and pinged on every successful pass through this point, whether it
      // was new or merged.
      supStation.setEnabled(true);
      supStation.ping();

      // Collect all TargetInfos in supStation to make sure that we remove 
      // those that were generated by exportTags but not in current join.
      Class targetInfoArrayCls = targetInfoClass != null ? targetInfoClass 
                               : (targetInfoClass = loadClass("[Lcom.tridium.exporttags.BNiagaraExportTag$TargetInfo;", false));
      // Snapshot of target slots that earlier joins left in the station. Any entry that this join
      // re-registers is removed from the list below; whatever remains is deleted.
      Array oldTargetList = new Array(targetInfoArrayCls);
      findExportTagTargetInfos(supStation, oldTargetList);

      // The ord in joinInfo resolves on the subordinate, giving the subordinate's own record for
      // this supervisor, which holds the join profile.
      BNiagaraStation supervisorStation = 
        (BNiagaraStation)joinInfo.getSupervisorStation().get(subStation);
      sub.subscribe (supervisorStation);
      
      // The profile is read on the subordinate and supplies the station info to merge. A missing
      // profile aborts the join.
      BJoinProfile profile = (BJoinProfile)supervisorStation.getMixIn(BJoinProfile.TYPE);
      if( profile == null )
        throw new ExportTagException("supervisorJoinJob.couldNotFindProfile");

      // The query is run on the subordinate. It selects handleOrd for every NiagaraExportTag whose
      // supervisor station matches this record's name and whose status is ok; for a record named
      // Sup1 it ends with hasSupervisorStation('Sup1') and status.isOk.
      String bql = new StringBuffer()
                        .append("station:|slot:/")
                        .append("|bql:select handleOrd from exportTags:NiagaraExportTag stop where ")
                        .append("exportTags:NiagaraExportTag.hasSupervisorStation('")
                        .append(supervisorStation.getName())
                        .append("') and status.isOk")
                      .toString();

      BITable expTagTable = (BITable)BOrd.make(bql).get(subStation);
      // handleOrd is the only selected column, so it is column 0.
      Column handleOrdCol = (Column)expTagTable.getColumns().get(0);
      TableCursor cursor = (TableCursor)expTagTable.cursor();
      
      Class ordArrayCls = ordClass != null ? ordClass : (ordClass = loadClass("[Ljavax.baja.naming.BOrd;", false));
      Array ordList = new Array(ordArrayCls);
      while(cursor.next())
      {
        // Only the handle ords are gathered here; the tags themselves are resolved together
        // afterwards.
        ordList.add(BOrd.make(cursor.get(handleOrdCol).toString()));
      }

      // resolve all the ords in one shot
      BatchResolve batchResolve =
        new BatchResolve((BOrd[])ordList.trim());
      // Resolves every collected ord against the subordinate in one call rather than one ord at a
      // time.
      batchResolve.resolve(subStation);

      // Sized from ordList, which holds the same ords given to BatchResolve, so indexes line up
      // with batchResolve.get(i).
      BNiagaraExportTag[] tags = new BNiagaraExportTag[ordList.size()];

      for (int i = 0; i < batchResolve.size(); i++)
      {
        BNiagaraExportTag expTag = 
          (BNiagaraExportTag)batchResolve.get(i);

        tags[i] = expTag;
      }

      // Tags are subscribed at depth 1 and the profile at depth 2 for the rest of the join.
      sub.subscribe(tags,1,null);
      sub.subscribe(profile,2);

      // The subordinate's station info is merged into the supervisor station's BStationInformation
      // mixin, which the category filters below are matched against.
      BStationInformation subStationInfo = profile.getStationInfo();
      BStationInformation supStationInfo = 
        (BStationInformation)supStation.getMixIn(BStationInformation.TYPE);
      if( supStationInfo == null )
        throw new ExportTagException("supervisorJoinJob.couldNotFindSupervisorStationInfo");

      // doMerge overwrites matching properties and adds missing ones. matchOrder then reorders the
      // dynamic properties so they follow the subordinate's order.
      doMerge(subStationInfo,supStationInfo,cx);
      // Match the property order of the subordinate's station info
      matchOrder(subStationInfo,supStationInfo);

      // Apply category filter and use it as the category mask 
      // that will be used when creating new links
      BCategoryFilter catFilter = 
        superExt.getCategoryFilters().findMatch(supStationInfo);
      // Without a matching filter the default mask is used. The same mask is passed to every tag
      // in all three phases.
      BCategoryMask catMask = BCategoryMask.DEFAULT;
      if( catFilter != null )
      {
        log().success(moduleName,"supervisorJoinJob.foundCategoryFilter",catFilter.getName());
        catMask = catFilter.getCategoryMask();
      }
      supStation.setCategoryMask(catMask,cx);

      // Have tags prepare for join
      for(int i=0 ; i<tags.length ; ++i)
      {
        // Cancellation is checked before each tag in every phase. A return can leave only some
        // tags processed, but finally still runs.
        if( !isAlive() )
          return;
        setCurrentProgress(BFormat.getLexiconPattern(moduleName,"supervisorJoinJob.preJoin",new String[]{tags[i].getName()}));
        // Each phase returns elapsed milliseconds. When profiling is on, 1500 is logged as
        // BRelTime.make(1500).
        long msTime = tags[i].preJoin(supStation,this,sub,catMask,cx);
        if( superExt.getProfileExportTags() )
        {
          log().message(moduleName,"supervisorJoinJob.preJoinTime",new String[]{tags[i].toPathString(),BRelTime.make(msTime).toString()});
        }
      }

      // Gathers every target registered by the tags' join calls. Set against oldTargetList, it
      // decides what is reported as modified, what as added and what gets removed.
      Array targetList = new Array(targetInfoArrayCls);

      for(int i=0 ; i<tags.length ; ++i)
      {
        if( !isAlive() )
          return;
  
        log().message(moduleName,"supervisorJoinJob.runningExpTag",tags[i].toPathString());
        setCurrentProgress(BFormat.getLexiconPattern(moduleName,"supervisorJoinJob.join",new String[]{tags[i].getName()}));
        long msTime = tags[i].join(supStation,this,sub,catMask,cx);
        if( superExt.getProfileExportTags() )
        {
          log().message(moduleName,"supervisorJoinJob.joinTime",new String[]{tags[i].toPathString(),BRelTime.make(msTime).toString()});
        }
        // Collected after each tag's join, so every tag's registrations are included before the
        // comparison below.
        targetList.addAll(tags[i].getRegisteredTargetInfos());
      }

      setCurrentProgress(BFormat.getLexiconPattern(moduleName,"jobTracker.running",null));
      // A target that Array.remove finds in the earlier snapshot is reported as modified and drops
      // out of the removal list; any other target is reported as added.
      BNiagaraExportTag.TargetInfo[] newTargets = 
        (BNiagaraExportTag.TargetInfo[]) targetList.trim();
      for(int i=0 ; i<newTargets.length ; ++i)
      {
        if( oldTargetList.remove(newTargets[i]) )
          log().success(moduleName,"supervisorJoinJob.modified",newTargets[i].toPathString());
        else
          log().success(moduleName,"supervisorJoinJob.added",newTargets[i].toPathString());
      }
      // What is left is targets that earlier joins created and no tag registered this time.
      BNiagaraExportTag.TargetInfo[] removeTargets = 
        (BNiagaraExportTag.TargetInfo[]) oldTargetList.trim();
      for(int i=0 ; i<removeTargets.length ; ++i)
      {
        if( !isAlive() )
          return;
        try
        {
          // The slot's name and type spec pair is first removed from the component's
          // targetSlotInfoList, so findExportTagTargetInfos will not pick it up again. The slot
          // itself is removed after that.
          BComponent targetComp = removeTargets[i].getTargetComp();
          BSimplePairList targetSlotInfoList = 
            (BSimplePairList)targetComp.get("targetSlotInfoList");
          if( targetSlotInfoList != null )
          {
            targetComp.set("targetSlotInfoList",
                           BSimplePairList.difference(targetSlotInfoList,
                              BSimplePairList.make(BString.make(removeTargets[i].getName()),
                                                   removeTargets[i].getTypeSpec())));
          }
          // Exceptions are caught per target, so a failure on one target does not stop the removal
          // of the rest.
          targetComp.remove(removeTargets[i].getName(),cx);
          log().success(moduleName,"supervisorJoinJob.removed",removeTargets[i].toPathString());
        }
        catch(Exception e)
        {
        }
      }

      // postJoin runs only after every tag's join and all stale-target removals are complete.
      for(int i=0 ; i<tags.length ; ++i)
      {
        if( !isAlive() )
          return;
        setCurrentProgress(BFormat.getLexiconPattern(moduleName,"supervisorJoinJob.postJoin",new String[]{tags[i].getName()}));
        long msTime = tags[i].postJoin(supStation,this,sub,catMask,cx);
        if( superExt.getProfileExportTags() )
        {
          log().message(moduleName,"supervisorJoinJob.postJoinTime",new String[]{tags[i].toPathString(),BRelTime.make(msTime).toString()});
        }
      }

      setCurrentProgress(BFormat.getLexiconPattern(moduleName,"jobTracker.running",null));

      // Categories are updated here on success and again in finally on every path.
      BCategoryService catService = 
        (BCategoryService)Sys.getService(BCategoryService.TYPE);
      catService.update();

      // Mark successful join
      superExt.setLastJoin(BAbsTime.now());
      // The profile lives on the subordinate and is reached through the proxy session. It and the
      // extension's completed event come last, just before status is set.
      profile.joinCompleted();
      superExt.fireJoinCompleted(BString.make(connectInfo.getStationName()));
      status = true;
    }
    catch(Exception e)
    {
      // The reminder is logged only when authentication failed, the credentials were not taken
      // from an existing station, the password is the BPassword.DEFAULT instance (an identity
      // check), and the job did not start from the join action.
      if( (e instanceof FoxAuthenticationException) &&
           !existingConnUsed && 
           (connectInfo.getPassword() == BPassword.DEFAULT) && 
           !fromJoinAction )
      {
        log().failed("exportTags","supervisorJoinJob.remindSubordinateUserPassword");
      }

      // The failed event fires before the alert. Any error while raising the alert is only logged,
      // so the original exception is still rethrown below.
      superExt.fireJoinFailed(BString.make(connectInfo.getStationName()));
      try
      {
        AlarmSupport as = 
           new AlarmSupport(superExt, superExt.getAlarmSourceInfo());
  
        Map alertMap = new HashMap();
        alertMap.put("stationName", BString.make(connectInfo.getStationName()));
        alertMap.put("host", BString.make(connectInfo.getHostOrd().toString()));
        alertMap.put("port", BInteger.make(connectInfo.getPort()));
        alertMap.put("username", BString.make(connectInfo.getUsername()));
        alertMap.put("useFoxs", BBoolean.make(connectInfo.getUseFoxs()));
        alertMap.put("failureCause", BString.make(e.getMessage()));
        // The alert facets carry the connection details and the failure message. They include the
        // username but not the password.
        BFacets f = BFacets.make(alertMap);
        as.newAlert(f);
      }
      catch(Exception ae)
      {
        ExportTagUtil.log.error("Could not create alarm from failed Supervisor Join",ae);
      }

      // Only Exceptions reach this catch. An Error such as the NoClassDefFoundError from loadClass
      // skips the alert but still runs finally.
      throw e;
    }
    finally
    {
      // Subscriptions are dropped before the session is disengaged. Both run on success, failure,
      // cancellation and early return.
      sub.unsubscribeAll();
      subSession.disengage(sessionId);

      // Just to be safe update the categories
      BCategoryService catService = 
        (BCategoryService)Sys.getService(BCategoryService.TYPE);
      catService.update();

      // The audit is skipped when no auditor is installed. With port 4911 and Fox SSL off, the
      // host text reads "<host ord> (4911) (Fox SSL: false)".
      Auditor auditor = Sys.getAuditor();
      if( auditor != null )
      {
        String host = connectInfo.getHostOrd().toString() + " (" + 
                      String.valueOf(connectInfo.getPort()) + ") (Fox SSL: " +
                      connectInfo.getUseFoxs() + ')';
        auditor.audit(new AuditEvent("exportTagJoin", host, 
                                     connectInfo.getStationName(), "", 
                                     (status ? "ok" : "fail"),
                                     connectInfo.getUsername()));
      }     
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Inner Classes
  ////////////////////////////////////////////////////////////////
  
  private static class LinkInfo  
  {
    /**
     * A null ord or any resolution failure yields null, which makes merge skip that link rather
     * than fail.
     */
    private final BComponent getSourceComp(BComponent space)
    {
      if( sourceOrd == null )
        return null;
        
      try
      {
        return (BComponent)sourceOrd.get(space);
      }
      catch(Exception e)
      {
        return null;
      }
    }

    /**
     * Same contract as getSourceComp, applied to the component that held the link.
     */
    private final BComponent getTargetComp(BComponent space)
    {
      if( targetOrd == null )
        return null;
        
      try
      {
        return (BComponent)targetOrd.get(space);
      }
      catch(Exception e)
      {
        return null;
      }
    }
    
    /**
     * Note: We make relative ords so that we are independent from 
     * where merge is called (eg. folder, container, station, etc...).
     */
    LinkInfo(BComponent container, BLink l)
    {
      // The link's source is resolved from its source ord relative to container, and its target is
      // the component holding the link. Both are stored as slot paths relative to container, so
      // they can be resolved later against the merge target.
      sourceOrd  = BOrd.make(ExportTagUtil.getRelativeSlotPath(container,
                  (BComponent)l.getSourceOrd().get(container)));
      targetOrd  = BOrd.make(ExportTagUtil.getRelativeSlotPath(container,
                  l.getParent().asComponent()));
      sourceSlotName = l.getSourceSlotName();
      targetSlotName = l.getTargetSlotName();
    }
    
    /**
     * Null only when getSourceComp and getTargetComp are meant to return null; both constructor
     * paths set it.
     */
    BOrd sourceOrd;
    BOrd targetOrd;
    String sourceSlotName;
    String targetSlotName;
  }
  
  ////////////////////////////////////////////////////////////////
  // Recursive Merge
  ////////////////////////////////////////////////////////////////

  /**
   * The merge method of BSupervisorJoinJob merges source into target.
   * It also supports indirect links, by deleting them and creating 
   * them after the merge has taken place.
   * <p>
   * Note: BNiagaraStation's <code>address</code>, 
   * BFoxClientConnection's <code>username</code>, <code>password</code>,
   * <code>port</code> and <code>useFoxs</code>
   * properties are hardcoded to be absolutely not merged.
   */
  private static final void merge(BComponent source, 
                                  BComponent target,
                                  Context cx)
  {
    // Collect and remove all indirect links in source
    Class linkInfoArrayCls = linkInfoClass != null ? linkInfoClass :
                           (linkInfoClass = loadClass("[Lcom.tridium.exporttags.BSupervisorJoinJob$LinkInfo;", false));
    // Entries are LinkInfo objects gathered from the whole source tree before any property is
    // merged.
    Array linkInfoList = new Array(linkInfoArrayCls);

    // Indirect links are taken out of the source tree before doMerge. doMerge therefore never
    // copies them as properties, and they are rebuilt against target afterwards.
    createLinkInfoAndRemove(source, source, linkInfoList);
    LinkInfo[] linkInfos = (LinkInfo[]) linkInfoList.trim();

    doMerge(source, target, cx);

    // Recreate indirect links in destination
    for(int i=0 ; i<linkInfos.length ; ++i)
    {
      // The relative ords resolve against target, so a link between two children of source is
      // rebuilt between the children of target with the same relative paths. It is skipped when
      // either end is missing there.
      BComponent sourceComp = linkInfos[i].getSourceComp(target);
      BComponent targetComp = linkInfos[i].getTargetComp(target);
      if( (sourceComp == null) || (targetComp == null) )
      {
        continue;
      }
      // The link is skipped when either named slot does not exist on the resolved components.
      Slot sourceSlot = sourceComp.getSlot(linkInfos[i].sourceSlotName);
      Slot targetSlot = targetComp.getSlot(linkInfos[i].targetSlotName);
      if( (sourceSlot == null) || (targetSlot == null) )
      {
        continue;
      }
      // Check if a link was already created from another link 
      // or added manually by the source user
      boolean linkExists = false;
      // Only active links count. A match needs the same source component, source slot and target
      // slot, compared by identity.
      BLink[] targetLinks = targetComp.getLinks();
      for(int j=0 ; j<targetLinks.length ; ++j)
      {
        if( targetLinks[j].isActive() &&
            (targetLinks[j].getSourceComponent() == sourceComp) &&
            (targetLinks[j].getSourceSlot() == sourceSlot) &&
            (targetLinks[j].getTargetSlot() == targetSlot) )
        {
          linkExists = true;
          break;
        }
      }
      if( !linkExists )
      {
        // Links that fail checkLink are dropped without a log entry.
        if( targetComp.checkLink(sourceComp, sourceSlot, 
                                 targetSlot, null).isValid() )
        {
          targetComp.add("Link?", 
            targetComp.makeLink(sourceComp, sourceSlot, targetSlot, null));
        }
      }
    }
  }

  /**
   * container stays fixed as the root for the relative ords while parent walks the tree
   * depth-first. Links are gathered from parent before recursing into its child components.
   */
  private static final void createLinkInfoAndRemove(BComponent container, 
                                                    BComponent parent, 
                                                    Array linkInfoList)
  {
    // Collect all indirect links in parent and remove them
    // (they will be recreated later)
    BLink[] links = (BLink[])parent.getChildren(linkClass != null ? linkClass 
                                                : (linkClass = loadClass("[Ljavax.baja.sys.BLink;",false)));
    for(int i=0 ; i<links.length ; ++i)
    {
      if( links[i].isIndirect() )
      {
        linkInfoList.add(new LinkInfo(container, links[i]));
        // Removal works on the component while the loop walks the links array fetched before the
        // loop.
        parent.remove(links[i]);
      }
    }

    // And now call ourselves recursively to process all of the component's children
    BComponent[] kids = (BComponent[])parent.getChildren(componentClass != null ? componentClass 
                                                         : (componentClass = loadClass("[Ljavax.baja.sys.BComponent;",false)));
    for(int i=0 ; i<kids.length ; ++i)
    {
      createLinkInfoAndRemove(container, kids[i], linkInfoList);
    }
  }  
    
  /**
   * doMerge merges the passed source complex into target and 
   * overwrites all property values in target with matching source
   * values. The merge is done recursively.
   * <p>
   * Note: BNiagaraStation's <code>address</code>, 
   * BFoxClientConnection's <code>username</code>, <code>password</code>,
   * <code>port</code> and <code>useFoxs</code>
   * properties are hardcoded to be absolutely not merged. Readonly and
   * hidden properties are skipped too, except <code>displayNames</code>.
   */
  private static final void doMerge(BComplex source, 
                                    BComplex target,
                                    Context cx)
  {
    // Properties are matched by name, and a match is used only when the source type is the target
    // type. Complex values recurse; simple values are replaced by a copy when they differ, so
    // source "a" over target "b" writes a copy of "a". A name present only in source is added to
    // target as a dynamic property with the source's flags.
    Property[] targetProps = target.getPropertiesArray();
    Property[] sourceProps = source.getPropertiesArray();
    for(int i=0 ; i<sourceProps.length ; ++i)
    {
      boolean targetPropExists = false;
      // Skips the connection properties and readonly or hidden ones. displayNames is exempt even
      // when it is hidden or readonly.
      if( !sourceProps[i].getName().equals("displayNames") &&  // displayNames is always merged
          ( (sourceProps[i] == BNiagaraStation.address) ||
            (sourceProps[i] == BFoxClientConnection.username) ||
            (sourceProps[i] == BFoxClientConnection.password) ||
            (sourceProps[i] == BFoxClientConnection.port) ||
            (sourceProps[i] == BFoxClientConnection.useFoxs) ||
            Flags.isReadonly(source, sourceProps[i]) ||
            Flags.isHidden(source, sourceProps[i]) ) )
        continue;
          
      for(int j=0 ; j<targetProps.length ; ++j)
      {
        if( sourceProps[i].getName().equals(targetProps[j].getName()) )
        {
          targetPropExists = true;
          // On a type mismatch the property is left unchanged, and it is not added either, because
          // a name match was already found.
          if( sourceProps[i].getType().is(targetProps[j].getType()) )
          {
            if( sourceProps[i].getType().is(BComplex.TYPE) )
            {
              doMerge(((BComplex)source.get(sourceProps[i])),
                 ((BComplex)target.get(targetProps[j])), 
                 cx);
            }
            else
            {
              BValue targetValue = target.get(targetProps[j]);
              BValue sourceValue = source.get(sourceProps[i]);
              // The equality check avoids writing and firing change events for values that already
              // match.
              if( !targetValue.equals(sourceValue) )
                target.set(targetProps[j], sourceValue.newCopy(true), cx);
            }
          }
          break;
        }
      }  // end for j
      if( !targetPropExists )
      {
        ((BComponent)target).add(sourceProps[i].getName(), 
                                 source.get(sourceProps[i]).newCopy(true), 
                                 source.getFlags(sourceProps[i]), 
                                 cx);
      }
    }  // end for i
  }
  
  /**
   * findExportTagTargetInfos is used to find all 
   * BNiagaraExportTag$TargetInfo that were created in a BComponent
   * by BNiagaraExportTag.
   *
   * @param component the BComponent to search in for TargetInfos.
   * @param targetInfos the array to which any found TargetInfos will 
   *                    be added.
   */
  private final void findExportTagTargetInfos(BComponent component,
                                              Array targetInfos)
  {
    // targetSlotInfoList holds pairs of slot name and type spec. A pair becomes a TargetInfo only
    // while a property of that name still exists, and the search recurses into every child
    // component.
    BSimplePairList targetSlotInfoList = 
         (BSimplePairList)component.get("targetSlotInfoList");
    if( targetSlotInfoList != null )
    {
      for(int i=0 ; i<targetSlotInfoList.size() ; ++i)
      {
        String slotName = targetSlotInfoList.getPair(i).getSimple1().toString();
        if( component.getProperty(slotName) != null )
        {
          targetInfos.add(BNiagaraExportTag.TargetInfo.
                                make(component,
                                     slotName,
                                     (BTypeSpec)targetSlotInfoList.getPair(i).getSimple2()));
        }
      }
    }
    BComponent[] comps = component.getChildComponents();
    for(int i=0 ; i<comps.length ; ++i)
    {
      findExportTagTargetInfos(comps[i],targetInfos);
    }
  }
  
  /**
   * matchOrder is used to find the order in which dynamic 
   * properties appear in orderSource and matches that order in target.
   */
  private final void matchOrder(BComponent orderSource, 
                                BComponent target)
  {
    // Sorts target's dynamic properties by where the same names sit in orderSource. With order a,
    // b, c and target c, a, b, the indexes 2, 0, 1 give a, b, c. A name absent from orderSource
    // gets index 0 and ties with the first one.
    Array propArray = new Array(propertyClass != null ? propertyClass 
                                : (propertyClass = loadClass("[Ljavax.baja.sys.Property;", false)));
    propArray.addAll(target.getDynamicPropertiesArray());
    final Property[] orderProps = orderSource.getDynamicPropertiesArray();
    
    Array sortedList = propArray.sort(
      new Comparator()
      {
        public final int compare(Object e1, Object e2)
        {
          Property prop1 = (Property)e1;
          Property prop2 = (Property)e2;
          int prop1Index = 0;
          int prop2Index = 0;
          for(int i=0 ; i<orderProps.length ; ++i)
          {
            if( prop1.getName().equals(orderProps[i].getName()) )
              prop1Index = i;
            if( prop2.getName().equals(orderProps[i].getName()) )
              prop2Index = i;
          }
          if( prop1Index > prop2Index )
            return 1;
          else if( prop1Index == prop2Index )
            return 0;
          else
            return -1;
        }
      });
    
    try
    {
      // If reorder throws, the exception is discarded and the merged station info keeps its
      // previous order.
      target.reorder((Property[])sortedList.trim());
    }
    catch(Exception e){}
  }
  
  /**
   * Builds a new component on every call, holding the current progress text and job state.
   */
  public final BComponent doQueryJoinJobInfo()
  {
    BComponent ret = new BComponent();
    String currProcess = getCurrentProgress();

    ret.add("currentProgress", BString.make(currProcess));
    ret.add("jobState",getJobState());
    
    return ret;
  }  

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BSupervisorExportTagNetworkExt superExt;
  /**
   * run may overwrite its address, port, credentials and Fox setting with those of an existing
   * local station before connecting.
   */
  private BConnectInfo connectInfo;
  private boolean fromJoinAction;
  
  private static final String interest = "supervisorJoinJob";
  /**
   * Used as the lexicon module for every progress pattern and log key in this job.
   */
  private static final String moduleName = TYPE.getModule().getModuleName();

  /**
   * These caches start null and are filled by loadClass on first use. Each holds a component type,
   * not an array class.
   */
  static Class niagaraStationClass;
  static Class targetInfoClass;
  static Class ordClass;
  static Class linkInfoClass;
  static Class linkClass;
  static Class componentClass;
  static Class propertyClass;
  /**
   * Class.forName on an array descriptor such as "[Ljavax.baja.sys.BLink;" returns the array
   * class. With useInstance false its component type, BLink.class, is returned instead, which is
   * what getChildren and Array take. A missing class is rethrown as NoClassDefFoundError.
   */
  static Class loadClass(String className, boolean useInstance)
  {
    try
    {
      Class cls = Class.forName(className);
      return useInstance ? cls : cls.getComponentType();
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}

package com.tridium.exporttags;

import com.tridium.exporttags.util.BConnectInfo;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.data.BDataChannel;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BPointChannel;

import javax.baja.collection.BITable;
import javax.baja.job.BJobService;
import javax.baja.job.BJobState;
import javax.baja.job.JobLog;
import javax.baja.job.JobLogItem;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFormat;

/**
 * A job used by the subordinate station's export tag network ext to join
 * its supervisor.
 */
public final class BSubordinateJoinJob
  extends BJoinJob
{

////////////////////////////////////////////////////////////////
//Public Contructors
////////////////////////////////////////////////////////////////

  public BSubordinateJoinJob()
  {
  }

  public BSubordinateJoinJob(BSubordinateExportTagNetworkExt subordSvc, BJoinProfile profile)
  {
    setLogLimit(subordSvc.getLogLimit());
    this.profile = profile;
  }

////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////

  /**
   * Get the type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSubordinateJoinJob.class);

////////////////////////////////////////////////////////////////
//Jobs
////////////////////////////////////////////////////////////////

  protected final void postAsync()
  {
    ((BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE)).getWorkers().process(this);
  }

  public final void run(Context cx)
    throws Exception
  {
    if (!isAlive()) return;

    // A disabled profile ends the job with an error before anything is logged or connected.
    if (profile.getStatus().isDisabled())
      throw new ExportTagException("subordinateJoinJob.profileDisabled");
                     
    log().success(moduleName, "subordinateJoinJob.starting");

    // cleanup all but the current job,
    // so that there is only the results of the one job
    BJobService jobService = (BJobService)Sys.getService(BJobService.TYPE);

    // Completed earlier join jobs are removed so the job service keeps results for only the latest
    // attempt; running ones are left alone.
    BSubordinateJoinJob[] children =
      (BSubordinateJoinJob[])jobService.getChildren(BSubordinateJoinJob.class);

    for(int i=0; i<children.length; i++)
    {
      if ((children[i] != this) && children[i].getJobState().isComplete())
      {
        jobService.remove(children[i]);
      }
    }

    /* Here we will get explicitely configured default user/password if this is set in the profile
     * (via "defaultUser" and "defaultUserPassword" props). If not found in the UserTable then an
     * empty user name and the default password are used.
     */                 
    String userName = "";
    BPassword pw = BPassword.DEFAULT;
    String defUserName = profile.getDefaultUser();
    // A default user is applied only when it exists in the local user table; otherwise the name
    // stays empty and the password stays the default.
    if (defUserName.length() > 0)
    {
      // Check for this explicit user in the UserTable
      BUserService userServ = (BUserService)Sys.getService(BUserService.TYPE);
      BUser defUser = userServ.getUser(defUserName);
      if (defUser != null) 
      {
        userName = defUser.getName();
        pw = profile.getDefaultUserPassword();        
        log().success(moduleName, "subordinateJoinJob.foundDefaultUser", userName);               
      }
    }

    BConnectInfo info = new BConnectInfo();
    info.setStationName(Sys.getStation().getStationName());
    info.setUsername(userName);
    info.setPassword(pw);
    BNiagaraNetwork niagNetwork = (BNiagaraNetwork) Sys.getService(BNiagaraNetwork.TYPE);

    // Parse the ip address BFormat. If this is not set then we set 
    // the Host Ord to BOrd.NULL when creating the ConnectInfo. This causes the 
    // remote station to use the host of the requesting session to detemine
    // which interface it sees this station on.
    
    String ipAddress = "";
    BFormat ipFormat = profile.getDefaultIpAddress();
    if (ipFormat.getFormat().length() > 0) 
      ipAddress = ipFormat.format(niagNetwork);
    // An empty address yields a null host ord, which the supervisor replaces with the remote host
    // of this session.
    info.setHostOrd((ipAddress.length() > 0)
      ? BOrd.make(new StringBuffer("ip:").append(ipAddress).toString())
      : BOrd.NULL);    
      

    // ensure that we use fox or foxs
    boolean useFoxS = profile.getDefaultUseFoxs();
    info.setUseFoxs(useFoxS);
    
    int port = 1911;    
    if (useFoxS)
    {
      port = 4911;
      try 
      {
        String p = profile.getDefaultFoxsPort().format(niagNetwork);
        // A formatted port that is not a number leaves the default in place: 4911 for foxs, 1911
        // for fox.
        port = Integer.parseInt(p);
      }
      catch(NumberFormatException nfe) {}
    }
    else
    {
      try 
      {
        String p = profile.getDefaultPort().format(niagNetwork);
        port = Integer.parseInt(p);
      }
      catch(NumberFormatException nfe) {}
    }
    info.setPort(port);

    // cannonical place to check for whether we've been killed
    if (!isAlive()) return;
    
    BNiagaraStation supStation = profile.getSupervisorStation();
    log().success(moduleName, "subordinateJoinJob.foundSupervisorStation",
                  supStation.getDisplayName(null));

    BFoxSession subordFoxSession = BFoxSession.make 
    (
      (BHost)supStation.getAddress().get(),
      supStation.getFoxPort(),
      supStation.getClientConnection().getUseFoxs(),
      supStation.getClientConnection().getUsername(),
      supStation.getClientConnection().getPassword().getString()
    );


    // Both channels are looked up before the session is engaged; they are used only inside the try
    // block, after engaging succeeds.
    final BPointChannel pointChannel = (BPointChannel) subordFoxSession.getConnection().getChannels().get("point", BPointChannel.TYPE);
    final BDataChannel dataChannel = (BDataChannel) subordFoxSession.getConnection().getChannels().get("data", BDataChannel.TYPE);
    // The session name includes this job's path, so separate join jobs engage and disengage under
    // distinct names.
    final String sessionName = "subordinateJoinJob_" + toPathString();
    try
    {
      // Engaging without retry makes an unreachable supervisor fail this job at once; the finally
      // block disengages under the same session name.
      subordFoxSession.engageNoRetry(sessionName);

      log().success(moduleName, "subordinateJoinJob.madeConnection",
                    new String[]{supStation.getStationName(),
                                 supStation.getAddress().toString(),
                                 String.valueOf(supStation.getFoxPort())});
      
      // cannonical place to check for whether we've been killed
      if (!isAlive()) return;
  
      setCurrentProgress(BFormat.getLexiconPattern(getType().getModule().getModuleName(),
                                                   "subordinateJoinJob.connectedToSupervisor", null));
  
      // now that we've got a session
      // invoke the joinStation on the supervisor's export tag network ext
      BOrd jobOrd =
        (BOrd)invokeAction(pointChannel,
                           BOrd.make("service:exportTags:SupervisorExportTagNetworkExt"),
                           "joinStation",
                           info);

      log().success(moduleName, "subordinateJoinJob.launchedSupJoin");
      
      // cannonical place to check for whether we've been killed
      if (!isAlive()) return;
  
      log().success(moduleName, "subordinateJoinJob.trackingSup");
      
      // loop until the supJoinJob is complete
      BJobState jobState = BJobState.running;
      // Polls the supervisor's join job once a second until it reports a complete state; the only
      // other exit is this job no longer being alive.
      for(;;)
      {
        // check to see if the BJobState has changed
        if (jobState.isComplete()) break;
        
        Thread.sleep(1000);
        
        BComponent jobInfo = (BComponent) invokeAction(pointChannel, jobOrd, "queryJoinJobInfo", null);
        
        jobState = (BJobState) jobInfo.get("jobState");
        
        setCurrentProgress(jobInfo.get("currentProgress").toString());
        
        // check to see if we've been killed
        if (!isAlive()) return;
      }
      
      // now read the join log and copy it into our join log
      BITable joinTable = (BITable) dataChannel.resolve(BJoinJob.createExportJobToTableOrd(jobOrd));
  
      JobLog jl = BJoinJob.createJobLog(joinTable);
  
      JobLogItem[] items = jl.getItems();
      
      for(int i=0; i<items.length; i++)
      {
        String detailsPattern = items[i].getMessagePattern();
        // Each copied entry is prefixed with a supervisor label so it stands apart from this job's
        // own log lines; the original id and timestamp are kept.
        String messagePattern = new StringBuffer().append(BFormat.getLexiconPattern(moduleName, "subordinateJoinJob.supervisor", null))
                                     .append(": ")
                                     .append(detailsPattern)
                                     .toString();

        log().add(new JobLogItem(items[i].getId(),
                                           items[i].getTimestamp(),
                                           messagePattern,
                                           items[i].getDetailsPattern()));
      }
      
      log().message(moduleName, "subordinateJoinJob.finishedTracking");
  
      // A failed supervisor job fails this one as well; a canceled one cancels this job, so the
      // local state mirrors the remote result.
      if (jobState == BJobState.failed)
        throw new ExportTagException("subordinateJoinJob.supJoinFailed");
      
      if (jobState == BJobState.canceled)
        cancel();
    }
    finally
    {
      subordFoxSession.disengage(sessionName);
    }
  }
  
  /**
   * Targets are sent as encoded ord strings through the point channel, so the action runs on the
   * supervisor, not locally.
   */
  private final static BValue invokeAction(final BPointChannel pc, final BOrd target, final String actionName, final BValue argument)
    throws Exception
  {
    return pc.invoke(target.encodeToString(), actionName, argument);
  }

////////////////////////////////////////////////////////////////
//Attributes
////////////////////////////////////////////////////////////////
   
  private BJoinProfile profile;
   
////////////////////////////////////////////////////////////////
//Fields
////////////////////////////////////////////////////////////////

  private static final String moduleName = TYPE.getModule().getModuleName();
  private static final String interest = "subordinateJoinJob";

}

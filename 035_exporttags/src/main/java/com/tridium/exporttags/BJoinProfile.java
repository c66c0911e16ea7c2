package com.tridium.exporttags;

import com.tridium.exporttags.util.BJoinInfo;
import com.tridium.exporttags.util.BStationInformation;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.exporttags.util.ExportTagUtil;
import com.tridium.exporttags.util.OrdVariableProcessor;
import com.tridium.nd.BNiagaraStation;

import java.io.IOException;

import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.io.BogEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPassword;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BUnrestrictedFolder;
import javax.baja.util.Lexicon;

/**
 * The BJoinProfile describes the set of remotes Stations that are
 * to be joined to the parent BNiagaraStation on the Supervisor.
 */                             
public final class BJoinProfile
  extends BComponent
    implements BIStatus, BIMixIn
{
  /*+ 
    @see BJoinProfile#getStatus
    @see BJoinProfile#setStatus
    <p>
    Status to distinguish if profile is enabled or not
   */ 
  public static final Property status = newProperty(3, BStatus.ok, null);
  
  /*+ 
    @see BJoinProfile#getEnabled
    @see BJoinProfile#setEnabled
    <p>
    Default: disabled<br>
  */
  public static final Property enabled = newProperty(0, false, null);
  
  /*+ 
    @see BJoinProfile#getLastJoin
    @see BJoinProfile#setLastJoin
    <p>
    Indicates last time join completed
  */
  public static final Property lastJoin = newProperty(1, BAbsTime.NULL, null);

  /*+ 
    @see BJoinProfile#getStationDisplayName
    @see BJoinProfile#setStationDisplayName
    <p>
  */
  public static final Property stationDisplayName = newProperty(0, BFormat.DEFAULT, null);
  
  /*+ 
    @see BJoinProfile#getDefaultUser
    @see BJoinProfile#setDefaultUser
    <p>
    Default User for connections.
  */
  public static final Property defaultUser = newProperty(0, "", BFacets.make("fieldEditor", "exportTags:UserNamePickerFE"));
 
  /*+ 
    @see BJoinProfile#getDefaultUserPassword
    @see BJoinProfile#setDefaultUserPassword
    <p>
    Default User password for connections.
  */
  public static final Property defaultUserPassword = newProperty(0, BPassword.DEFAULT, null);

  /*+ 
    @see BJoinProfile#getDefaultIpAddress
    @see BJoinProfile#setDefaultIpAddress
    <p>
    Default IP address or hostname for Station communication.<br>
  */
  public static final Property defaultIpAddress = newProperty(0, BFormat.DEFAULT, null);

  /*+ 
    @see BJoinProfile#getDefaultPort
    @see BJoinProfile#setDefaultPort
    <p>
    Default fox port on remote Station.<br>
    Default: "%foxService.port%"<br>
  */
  public static final Property defaultPort = newProperty(0, BFormat.make("%foxService.port%"), null);

  /*+ 
    @see BJoinProfile#getDefaultUseFoxs
    @see BJoinProfile#setDefaultUseFoxs
    <p>
    Default flag indicating if connection should be made via Foxs.<br>
    Default: false<br>
  */
  public static final Property defaultUseFoxs = newProperty(0, false, null);  
  
  /*+ 
    @see BJoinProfile#getDefaultFoxsPort
    @see BJoinProfile#setDefaultFoxsPort
    <p>
    Default foxs port on remote Station.<br>
    Default: "%foxService.foxsPort%"<br>
  */
  public static final Property defaultFoxsPort = newProperty(0, BFormat.make("%foxService.foxsPort%"), null);  

  /*+ 
    @see BJoinProfile#getStationFile
    @see BJoinProfile#setStationFile
    <p>
    I/O path to where station's info will be processed and saved to Supervisor.<br>
    Default: "file:^joinProfiles$(defaultStationFileName).bog"<br>
  */
  public static final Property stationFile = newProperty(0, BOrd.make("file:^joinProfiles$(defaultStationFileName).bog"), 
                                                            BFacets.make(BFacets.make("fieldEditor", "exportTags:OrdVariableFE"),
                                                            BFacets.make("showLink", BBoolean.TRUE))
                                                        );

  /*+ 
    @see BJoinProfile#getStationInfo
    @see BJoinProfile#setStationInfo
    <p>
  */
  public static final Property stationInfo = newProperty(0, new BStationInformation(), null);
  
  /*+
    @see BJoinProfile#join
  */
  public static final Action join = newAction(8, null);
  
  /*+
    @see BJoinProfile#joinCompleted
  */
  public static final Action joinCompleted = newAction(4, null);

  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  
  public BAbsTime getLastJoin() { return (BAbsTime)get(lastJoin); }
  public void setLastJoin(BAbsTime v) { set(lastJoin, v, null); }
  
  public BFormat getStationDisplayName() { return (BFormat)get(stationDisplayName); }
  public void setStationDisplayName(BFormat v) { set(stationDisplayName, v, null); }

  public String getDefaultUser() { return getString(defaultUser); }
  public void setDefaultUser(String v) { setString(defaultUser, v, null); }
  
  public BPassword getDefaultUserPassword() { return (BPassword)get(defaultUserPassword); }
  public void setDefaultUserPassword(BPassword v) { set(defaultUserPassword, v, null); }  
  
  public BFormat getDefaultIpAddress() { return (BFormat)get(defaultIpAddress); }
  public void setDefaultIpAddress(BFormat v) { set(defaultIpAddress, v, null); }
  
  public BFormat getDefaultPort() { return (BFormat)get(defaultPort); }
  public void setDefaultPort(BFormat v) { set(defaultPort, v, null); }
  
  public boolean getDefaultUseFoxs() { return getBoolean(defaultUseFoxs); }
  public void setDefaultUseFoxs(boolean v) { setBoolean(defaultUseFoxs, v, null); } 
  
  public BFormat getDefaultFoxsPort() { return (BFormat)get(defaultFoxsPort); }
  public void setDefaultFoxsPort(BFormat v) { set(defaultFoxsPort, v, null); }  

  public BOrd getStationFile() { return (BOrd)get(stationFile); }
  public void setStationFile(BOrd v) { set(stationFile, v, null); }
  
  public BStationInformation getStationInfo() { return (BStationInformation)get(stationInfo); }
  public void setStationInfo(BStationInformation v) { set(stationInfo, v, null); }
  
  public BOrd join() { return (BOrd) invoke(join, null, null); }
  
  public void joinCompleted() { invoke(joinCompleted, null, null); }

  @Override
  public Type getType() { return TYPE; }
  
  @Override
  public void started()
    throws Exception
  {
    // Status is set before the file check, because checkStationFileOrd skips disabled profiles.
    updateStatus();
    checkStationFileOrd();
  }
  
  @Override
  public void changed(Property property, Context context)
  {
    // Only a change to enabled while running recomputes status and the file; that case does not
    // call super.changed.
    if (isRunning() && property == enabled)
    {
      updateStatus();
      checkStationFileOrd();
    }
    else
      super.changed(property, context);
  }
  
  @Override
  public boolean isParentLegal(BComponent comp)
  {
    return comp instanceof BNiagaraStation;
  }
  
  @Override
  public BIcon getIcon()
  {
    return icon;
  }
  
  @Override
  public BFacets getSlotFacets(Slot slot)
  {
    if (slot == stationFile)
    {
      try
      {
        // This supplies the value of the $(defaultStationFileName) variable to the ord field
        // editor, for example "/Super_profile" when the parent is named Super.
        BString value = BString.make("defaultStationFileName;/"+getDefaultStationFileName());
        return BFacets.make(super.getSlotFacets(slot), "ordVariables", value);
      }
      catch (Exception e)
      {
        // If the facets cannot be built, the plain facets below are used.
        ExportTagUtil.log.error("Generating Station File facets", e);
      }
    }
    
    return super.getSlotFacets(slot);
  }
  
  final BJoinInfo getJoinInfo(BOrd baseStationOrd, Context cx)
    throws Exception
  {
    BJoinInfo info = new BJoinInfo();
    
    // The variable is replaced in the ord before the null check, so a file ord that is null even
    // after processing is rejected.
    BOrd oFile = getProcessedStationFileOrd();
    
    if (oFile.isNull())
      throw new ExportTagException("noStationFileSelected");
    
    StationInfoHandler stationInfoHandler = new StationInfoHandler(getStationInfo());
    OrdVariableProcessor proc = new OrdVariableProcessor(stationInfoHandler);
    // Variables in the base station ord are filled from stationInfo slots by StationInfoHandler.
    BOrd stationFolderPath = proc.process(baseStationOrd);
    
    info.setStationFolderPath(stationFolderPath);
    info.setStationDisplayName(getStationDisplayName().format(this));
    info.setSupervisorStation(getSupervisorStation().getSlotPathOrd());
    info.setStationFile(oFile);
    return info;
  }
  
  public final BNiagaraStation getSupervisorStation()
  {
    // isParentLegal only allows a BNiagaraStation parent, so this cast holds once the profile is
    // mounted.
    return (BNiagaraStation) getParent();
  }
  
  /**
   * Checks to make sure Station file exists. If not, the file is created.
   * This occurs when Supervisor Station starts and when Enabled property is changed.<br>
   * The default created ORD will look like this: file:^joinProfiles/SupervisorStation_profile.bog
   */
  private final void checkStationFileOrd()
  {
    if (getStatus().isDisabled())
    {
      return;
    }
    
    try 
    {
      BOrd fileOrd = getProcessedStationFileOrd();
      boolean found = false;
      
      try
      {
        // The ord is treated as present if resolving it succeeds; any exception means the file has
        // to be created.
        fileOrd.get(this);
        found = true;
      }
      catch (Exception e) {}
      
      if (!found)
      {
        OrdQuery[] qArray = fileOrd.parse();
        
        // Only the first FilePath query in the ord is used to create the file.
        for (int i=0; i<qArray.length; i++)
        {
          if (qArray[i] instanceof FilePath)
          {        
            BIFile bifile = (BIFile)BOrd.make("file:^").get(this);          
            BFileSpace bfs = bifile.getFileSpace();
            
            try
            {
              BUnrestrictedFolder dummyFolder = new BUnrestrictedFolder();
              // The new file gets a placeholder folder that holds one empty BNiagaraStation,
              // written as a zipped bog.
              dummyFolder.add("niagaraStation", new BNiagaraStation());
              BIFile newFile = bfs.makeFile((FilePath)qArray[i]);
               BogEncoder encoder = new BogEncoder(newFile.getOutputStream());
               encoder.setZipped(true);
               encoder.encodeDocument(dummyFolder);
               encoder.close();
            }
            catch (IOException e) 
            {
              ExportTagUtil.log.error("Creating default Station BOG file", e);
            }
            break;
          }
        }
      }
    } 
    catch (Exception e) 
    {
      ExportTagUtil.log.error("Could not create Station BOG file for Profile: "+toPathString(),e);
    }
  }
  
  /**
   * Updates status for this profile, taking into account the parent Supervisor substation's status.
   */
  final void updateStatus()
  {
    BSubordinateExportTagNetworkExt exportTagNetworkExt = (BSubordinateExportTagNetworkExt) Sys.getService(BSubordinateExportTagNetworkExt.TYPE);
    BStatus parentStatus = exportTagNetworkExt.getStatus();
    // A disabled profile takes its disabled status on top of the status of the subordinate network
    // extension.
    boolean disabled = getEnabled() ? false : true;
    setStatus(BStatus.makeDisabled(parentStatus, disabled));
  }
  
  /**
   * Generate the Remote Station Profile file ORD after processing ORD variables
   */
  public final BOrd getProcessedStationFileOrd()
    throws Exception
  {
    // For example, with a parent named Super, "file:^joinProfiles$(defaultStationFileName).bog"
    // resolves to "file:^joinProfiles/Super_profile.bog".
    return new OrdVariableProcessor(new OrdVariableProcessor.Replace("defaultStationFileName", "/"+getDefaultStationFileName())).process(getStationFile());
  }
  
  /**
   * Generate the default Remote Station Profile file name to be used
   */
  private final String getDefaultStationFileName()
  {
    return getSupervisorStation().getName()+"_profile";
  }
  
  /**
   * Perform a join for this BJoinProfile.
   * This method is usually called from the join action.
   */
  public final BOrd doJoin(Context cx)
    throws Exception
  {
    // A disabled profile returns BOrd.NULL and starts no job.
    if (getStatus().isDisabled())
    {
      return BOrd.NULL;
    }
    
    BSubordinateExportTagNetworkExt exportTagNetworkExt = (BSubordinateExportTagNetworkExt) Sys.getService(BSubordinateExportTagNetworkExt.TYPE);
    BSubordinateJoinJob job = new BSubordinateJoinJob(exportTagNetworkExt, this);
    return job.submit(cx);
  }
  
  /**
   * This method will record a join has completed
   */
  public final void doJoinCompleted(Context cx) throws Exception
  {
    setLastJoin(BAbsTime.now());
  }

  public final String getDisplayNameInParent(Context cx)
  {
    return Lexicon.make(getType().getModule(), cx).get("joinProfile");
  }

  ////////////////////////////////////////////////////////////////
  // Ord Variable Handling
  ////////////////////////////////////////////////////////////////    
  
  private static class StationInfoHandler
    implements OrdVariableProcessor.IVarHandler
  {
    private BStationInformation info;
    private BValue value;
    private String var;
    
    private StationInfoHandler(BStationInformation info)
    {
      reset();
      this.info = info;
    }
    
    public boolean accept(String var)
    {
      // Only names that exist as slots on the station info are accepted; the matched value is
      // stored for get().
      if ((value = info.get(var)) != null)
      {
        this.var = var;
        return true;
      }
      
      return false;
    }

    public BFacets get()
    {
      // The value is slot-escaped. Non-empty results get a leading "/" so they join as a path
      // segment; an empty value adds nothing.
      String v = SlotPath.escape(value.toString());
      if (v.length() > 0)
        v = "/" + v;
      return BFacets.make( var, BString.make(v) );
    }
    
    private final void reset()
    {
      value = null;
      var = "";
    }
  }

  public static final Type TYPE = Sys.loadType(BJoinProfile.class);

  private static final BIcon icon = BIcon.make(BIcon.std("sync.png"), BIcon.std("badges/add.png"));
}

package javax.baja.backup;

import com.tridium.backup.BBackupChannel;
import com.tridium.file.types.bog.BBogFile;
import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BLocalDaemonPlatform;
import com.tridium.install.BModuleList;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.installable.DistributionManifest;
import com.tridium.install.part.BBrandPart;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BPart;
import com.tridium.install.part.BVmPart;
import com.tridium.nre.security.KeyRing;
import com.tridium.nre.security.KeyRingFactory;
import com.tridium.nre.security.SimpleKeyRingTranscoderInputStream;
import com.tridium.nre.util.BogTranscoderInputStream;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.LocalSessionUtil;
import com.tridium.platform.daemon.NiagaraPlatformDaemon;
import com.tridium.platform.daemon.RemotePlatformStation;
import com.tridium.platform.daemon.file.BCachedDaemonFileSpace;
import com.tridium.platform.daemon.file.FilePathComparator;
import com.tridium.platform.daemon.message.UpdateStationMessage;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.sys.Nre;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.file.FileUtil;
import javax.baja.io.ValueDocDecoder;
import javax.baja.job.BJob;
import javax.baja.job.JobCancelException;
import javax.baja.job.JobLog;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.ILambda;
import javax.baja.platform.PlatformDaemon;
import javax.baja.platform.RemoteStation;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.PatternFilter;

/**
 * BBackupService implements various methods that can create, restore
 * and describe the contents of a backup ZIP.
 *
 */
public class BBackupService
  extends BAbstractService
{ 
  /**
   * Semicolon separated list of filename
   * patterns to exclude from backup (minus path).
   */
  public String getExcludeFiles()
  {
    return getString(excludeFiles);
  }
  
  /**
   * @see #getExcludeFiles
   */
  public void setExcludeFiles(String s)
  {
    setString(excludeFiles, s, null);  
  }
    
  /**
   * List of directories or files to exclude
   * from backup.  These are station home relative
   * paths (i.e. ^files is relative to the station
   * root, not /files).
   */
  public BOrdList getExcludeDirectories()
  {
    return (BOrdList)get(excludeDirectories);
  }
  
  /**
   * @see #getExcludeDirectories
   */
  public void setExcludeDirectories(BOrdList ords)
  {
    set(excludeDirectories, ords, null);  
  }

  /**
   * Semicolon separated list of filename
   * patterns to exclude from offline backup (minus path).
   */
  public String getOfflineExcludeFiles()
  {
    return getString(offlineExcludeFiles);
  }
  
  /**
   * @see #getOfflineExcludeFiles
   */
  public void setOfflineExcludeFiles(String s)
  {
    setString(offlineExcludeFiles, s, null);  
  }
    
  /**
   * List of directories or files to exclude
   * from an offline backup.  These are station home
   * relative paths (i.e. ^files is relative to the
   * station root, not /files).
   */
  public BOrdList getOfflineExcludeDirectories()
  {
    return (BOrdList)get(offlineExcludeDirectories);
  }
  
  /**
   * @see #getOfflineExcludeDirectories
   */
  public void setOfflineExcludeDirectories(BOrdList ords)
  {
    set(offlineExcludeDirectories, ords, null);  
  }

//////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////

  /**
   * Get the type of this object.
   */
  public Type getType() { return TYPE; }
  
//////////////////////////////////////////////////////////////////
// Service
//////////////////////////////////////////////////////////////////
  
  /**  
   * Get array of all service types provided by this service.
   */
  public Type[] getServiceTypes() { return serviceTypes; }

  /**
   * Start backup service.  Set up exclude ords/files if a data
   * recovery service is installed.
   */
  public void serviceStarted() 
    throws Exception
  {
    super.serviceStarted();
    
    // register the backup channel
    BFoxChannelRegistry.getPrototype().
      add("backup", new BBackupChannel());

    // check if dataRecovery is available; and configure exclude list
    try
    {
      // if dataRecovery is installed
      Sys.getService(BIDataRecoveryService.TYPE);
      
      // check if present in directory exclude list
      BOrd[] excludes = getExcludeDirectories().toArray();
      // When a data recovery service is present, ^dataRecovery is added to the directory excludes
      // once, and only if it is not already there.
      BOrd dataRecovery = BOrd.make("file:^dataRecovery");
      boolean addit = true;
      for(int i=0; i<excludes.length; ++i)
      {
        if (excludes[i].equals(dataRecovery)) 
        { 
          addit = false; 
          break; 
        }
      }
      
      // if we need to add it, then push
      if (addit)
      {
        BOrdList list = BOrdList.add(getExcludeDirectories(), dataRecovery);
        setExcludeDirectories(list);
      }
    }
    catch(ServiceNotFoundException e) {}      
  }

//////////////////////////////////////////////////////////////////
// List API
//////////////////////////////////////////////////////////////////
  
  /**
   * List the files that are to be considered by backup for the 
   * currently running station.  NOTE: this listing is only to 
   * help verify which files are to be considered by backup.
   */
  public BIFile[] listStationBackupFiles()
    throws Exception
  { 
    Array files = new Array(class_("[Ljavax.baja.backup.BBackupService$FileTuple;", false));
    findStationBackupFiles(BFileSystem.INSTANCE.getStationHome(), 
                           Sys.getStation().getStationName(), 
                           files, null);

    return (BIFile[])files.apply(class_("[Ljavax.baja.file.BIFile;", false),
                                 new ILambda() 
                                 { 
                                   public final Object eval(Object obj)
                                   {
                                     return ((FileTuple)obj).file;
                                   }
                                 }).trim();
  }  

//////////////////////////////////////////////////////////////////
// Backup
//////////////////////////////////////////////////////////////////
  
  private static final BOrdList DEFAULT_PLATFORM_BACKUP =
    BOrdList.make( new BOrd[] {
      BOrd.make("file:!certificates"),
      BOrd.make("file:!daemon"),
      BOrd.make("file:!lexicon"),
      BOrd.make("file:!lib"),
      BOrd.make("file:!licenses"),
      BOrd.make("file:!platform"),
      BOrd.make("file:!users"),
      BOrd.make("file:!workbench"),
      BOrd.make("file:!sedona"),
      BOrd.make("file:!fips"),
    });

  private static final BOrdList DEFAULT_SECURITY_BACKUP =
    BOrdList.make( new BOrd[] {
      BOrd.make("file:!security/ssl.tks"),
      BOrd.make("file:!security/keystore.jceks"),
      BOrd.make("file:!security/cacerts.jceks"),
      BOrd.make("file:!security/exemptions.tes"),
      BOrd.make("file:!security/.km"),
      BOrd.make("file:!security/.kr"),
      BOrd.make("file:!workbench/security/keystore.jceks"),
      BOrd.make("file:!workbench/security/cacerts.jceks"),
      BOrd.make("file:!workbench/security/exemptions.tes"),
      BOrd.make("file:!workbench/security/.km"),
      BOrd.make("file:!workbench/security/.kr"),
   });
  
  /**
   * Backup the local platform and station files to the output stream.
   * The output stream is closed on completion if close is true.
   */
  public void zip(BJob job, OutputStream out, boolean close)
    throws Exception
  {
    try { zip(out, close, new BackupOp(job, BLocalDaemonPlatform.getInstance())); }
    finally { try { if (close) out.close(); } catch(Exception e) {} }
  }
  
  /**
   * Backup the given platform to the output stream.
   * The output stream is closed on completion if close is true.
   */
  public void zip(BJob job, PlatformDaemon pd, OutputStream out, boolean close)
    throws Exception
  {
    try { zip(out, close, new BackupOp(job, ((NiagaraPlatformDaemon)pd).getDaemonPlatform(null))); }
    finally { try { if (close) out.close(); } catch(Exception e) {} }
  }
  
  /**
   * Backup the given platform to the output stream.
   * The output stream is closed on completion if close is true.
   */
  public void zip(JobLog log, PlatformDaemon pd, OutputStream out, boolean close)
    throws Exception
  {
    zip(log, NULL_CANCELER, pd, out, close);
  }

  /**
   * Backup the given platform to the output stream.
   * The output stream is closed on completion if close is true.
   */
  public void zip(JobLog log, ICanceler canceler, PlatformDaemon pd, OutputStream out, boolean close)
    throws Exception
  {
    try { zip(out, close, new BackupOp(log, canceler, ((NiagaraPlatformDaemon)pd).getDaemonPlatform(null))); }
    finally { try { if (close) out.close(); } catch(Exception e) {} }
  }

//////////////////////////////////////////////////////////////////
// Zip
//////////////////////////////////////////////////////////////////

  /**
   * Write the backup ZIP for the operation to the output stream.
   */
  private final void zip(OutputStream out, boolean close, BackupOp op)
    throws Exception
  {
    long time = Clock.millis();
    log.message("Backup starting...");
    if (op.log() != null) op.log().message("Backup starting...");

    // The zip wraps the caller's stream; the public overloads close that stream in finally
    // whenever close is true, even if this method throws.
    op.zip = new ZipOutputStream(out);
    
    // verify session
    op.platform().checkSession();
    
    // verify that we have not been canceled
    op.checkCanceled();
    
    // process the manifest first
    processManifest(op);
        
    // compile list of files to zip
    findPlatformBackupFiles(op);
    // Offline backups read station homes from the remote file space, and online backups read the
    // running station's home.
    if (op.offline())
    {
      findRemoteStationFiles(op);
    }
    else
    {
      findStationBackupFiles(BFileSystem.INSTANCE.getStationHome(), 
                             Sys.getStation().getStationName(), 
                             op.files(), op);
    }
        
    // Data entries are written before META-INF/dist.xml, so the manifest is the last entry in the
    // archive.
    addFilesToDist(op);
    
    // add dist.xml
    if (op.log() != null) op.log().start("Adding distribution manifest");
    op.zip.putNextEntry(new ZipEntry("META-INF/dist.xml"));
    op.manifest().write(op.zip);
    if (op.log() != null) op.log().endSuccess();

    // finish and close
    op.zip.finish();
    // finish() always completes the archive; flushing and closing only happen when the caller
    // asked for the stream to be closed.
    if (close) { op.zip.flush(); op.zip.close(); }
    if (op.log() != null) op.log().success("Backup successful");
    if (op.job() != null) op.job().setProgress(100);
    
    time = Clock.millis() - time;
    log.message("Finished backup, " + op.totalFilesCreated() + " files [" + time + "ms]");
  }
    
  /** 
   * Initialize the manifest with platform specific properties.
   */
  private final void processManifest(BackupOp op)
    throws Exception
  {
    op.manifest().setInstallableName("backupdist");
    op.manifest().setInstallableVersion(new BVersion("Tridium", "0"));
    op.manifest().setBuildDate(BAbsTime.now());
    op.manifest().setBuildHost(Sys.getLocalHost().getHostName());
    
    // If the platform does not allow station restart, the manifest demands a reboot instead, which
    // matches the reboot branch in restartStation().
    if (!op.platform().getAllowStationRestart())
      op.manifest().setRebootRequired(true);
    op.manifest().setNoRunningApp(true);
    op.manifest().setUpdateModuleContent(op.moduleContent());
    op.manifest().setTargetOs(op.platform().getOsPart());
    op.manifest().setHostId(op.platform().getHostId());  
    BTimeZone tz = op.platform().getOsTimeZone();
    if (!tz.isNull())
      op.manifest().setNewOsTimeZone(tz);

    // add stations directory as needing a restart
    op.manifest().addDir(op.manifest().
                      getEntryPath(new FilePath("!stations")), 
                      true);
                      
    // add lexicon directory as needing a restart
    op.manifest().addDir(op.manifest().
                      getEntryPath(new FilePath("!lexicon")), 
                      true);
  
    if (op.offline())
    {
      op.manifest().setDescription("Offline backup of host " +
                                    '\"' + op.platform().getHostName() + '\"');
    }
    else
    {
      op.manifest().setDescription("Online backup of station " +
                                    '\"' + Sys.getStation().getStationName() + '\"' +
                                    " on " + '\"' + Sys.getLocalHost().getHostName() + '\"');
    }
    
    if (!op.platform().getNiagaraR2Enabled())
    {
      BIFile platform = op.fileSpace().findFile(new FilePath("!lib/platform.bog"));
      if (platform != null) op.manifest().setPlatformBog(platform, false);
    }
    else
    {
      op.manifest().setIsStandalone(true);
    }
    
        
    if (op.offline())
      op.manifest().setDaemonTcpIpSettings(op.session());
    else
      op.manifest().setStationTcpIpSettings();
           
    op.manifest().addDependency(getExactDependency(op.platform().getOsPart()));
    op.manifest().addDependency(getExactDependency(op.platform().getArchPart()));
  
    BNrePart nre = op.platform().getNrePart();
    // An NRE part is required; its absence aborts the backup before any entry is written.
    if (nre.isNull())
      throw new LocalizableRuntimeException("backup", "backup.error.badNRE", new Object[] {nre.getPartName()});
    op.manifest().addDependency(getExactDependency(nre));

    BVmPart vm = op.platform().getVmPart();
    // The VM dependency is added only when the part exists and is not marked unspecified.
    if (!vm.isNull() && !vm.getUnspecified())
      op.manifest().addDependency(getExactDependency(op.platform().getVmPart()));
    
    SlotCursor c = op.platform().getOtherParts().getProperties();
    while(c.next(class_("[Lcom.tridium.install.part.BPart;", false)))
    {
      BPart part = (BPart)c.get();
      // Other parts are depended on at version zero, so any installed version should satisfy them.
      op.manifest().addDependency(new BDependency(part.getPartName(), 
        BVersion.makeZero(), part.getType().getTypeSpec()));
    }
    
    if (op.brandId() != null)
      op.manifest().addDependency(getExactDependency(op.platform().getBrandPart()));
    
    if (!op.platform().getNiagaraR2Enabled())
    {
      if (op.log() != null) op.log().start("Analyzing modules");
      BModuleList modules = op.platform().getModuleList();
      // Cancel is checked around init() because module analysis can be slow.
      op.checkCanceled();
      modules.init();
      op.checkCanceled();
      c = modules.getModules().getProperties();
      while(c.next(class_("[Lcom.tridium.install.installable.BModuleInstallable;", false)))
      {
        BModuleInstallable module = (BModuleInstallable)c.get();
        op.manifest().addDependency(getExactDependency(module.getModulePart()));
      }
    }
    
    if (op.log() != null) op.log().endSuccess();
  }
  
  private final BDependency getExactDependency(BPart p)
  {
    return new BDependency(p.getPartName(), p.getVersion(), 
                           BVersionRelation.exact, 
                           p.getType().getTypeSpec());
  }
       
  /**
   * Walk the files in a station home folder and determine
   * which ones to backup and their relative path.
   * @param op is null if called directly from listStationBackupFiles()
   */
  private final void findStationBackupFiles(BIFile stationHome, String stationName, Array result, BackupOp op)
    throws Exception
  {
    // Offline operations use the offline exclude lists; online operations, and direct listing with
    // a null op, use the normal lists.
    String excludes = null;
    BOrdList excludeDirs = null;
    if ((op != null) && op.offline()) 
    {
      excludes = getOfflineExcludeFiles();
      excludeDirs = getOfflineExcludeDirectories();
    }
    else                              
    {
      excludes = getExcludeFiles();
      excludeDirs = getExcludeDirectories();
    }
    
    PatternFilter[] excludeFiles = PatternFilter.parseList(excludes, ";");
    BOrd[] excludeOrds = excludeDirs.toArray();
    Set excludePaths = new TreeSet(FilePathComparator.INSTANCE);
    for(int i=0; i<excludeOrds.length; ++i)
      excludePaths.add(getStationFilePath(excludeOrds[i]));
    listBackupFiles(stationHome, stationName, excludeFiles, excludePaths, result);
  }
  
  private final void findRemoteStationFiles(BackupOp op)
    throws Exception
  {
    BDirectory stations = (BDirectory)op.fileSpace().findFile(new FilePath("!stations"));
    if (stations == null) return;
    BIFile[] homes = stations.listFiles();
    for(int i=0; i<homes.length; ++i)
    {
      // skip files
      if (!(homes[i] instanceof BDirectory)) continue;
      
      // skip directories without config.bog file
      BDirectory stationHome = (BDirectory)homes[i];
      // A station folder is backed up only if it holds config.bog; decode failures are ignored and
      // the default exclude settings are used.
      BBogFile bog = (BBogFile)stationHome.getNavChild("config.bog");
      if (bog == null) continue;
          
      // decode the config.bog and record all files (including
      // files underneath history, etc) that should be backup up
      BBackupService bs = null;
      try
      {
        ValueDocDecoder d = new ValueDocDecoder(bog);
        bs = findUnmountedBackupService((BComponent)d.decodeDocument());
      }
      catch(Exception e)
      {
      }
            
      // if we don't find the service, then use default list
      if (bs == null) bs = new BBackupService();

      bs.findStationBackupFiles(stationHome, stationHome.getFileName(), op.files(), op);
    }
  }
  
  private final void findPlatformBackupFiles(BackupOp op)
    throws Exception
  {
    // set exclude filters
    String patterns = null;
    if (op.offline()) patterns = getOfflineExcludeFiles();
    else              patterns = getExcludeFiles();
    
    PatternFilter[] excludeFiles = 
      PatternFilter.parseList(patterns + ";" + "platform.bog" + ";" + ".data", ";");
    Set excludePaths = new TreeSet(FilePathComparator.INSTANCE);
    
    // exclude certs and keystore
    excludePaths.add(new FilePath("!security"));
    excludePaths.add(new FilePath("!workbench/security"));

    // ignore stations static config.bog files
    excludePaths.add(new FilePath("!stations"));

    // include niagaraR2 if present
    BOrdList platformList = op.platformBackupOrds();
    // !niagaraR2 is appended only when it exists on the target platform.
    if (op.fileSpace().findFile(getPlatformFilePath(BOrd.make("file:!niagaraR2"), op)) != null)
      platformList = BOrdList.add(platformList, BOrd.make("file:!niagaraR2"));
    BOrd[] platform = platformList.toArray();

    // walk through each list item which is a file
    for(int i=0; i<platform.length; ++i)
    {
      BIFile f = op.fileSpace().findFile(getPlatformFilePath(platform[i], op));

      // walk
      listBackupFiles(f, null, excludeFiles, excludePaths, op.files());
      
      // add backup dirs to manifest
      if ( f instanceof BDirectory )
      {
        // !licenses is registered without recursion because its files are listed individually.
        if (f.getFileName().equals("licenses"))
        {
          // !licenses directory is backed up, but with no recursion since our
          // backup list will handle all files and directories individually
          op.manifest().addDir(op.manifest().getEntryPath(f.getFilePath()), 0, false);
        }
        else
        {
          // all other backup directories are backed up using recursion
          op.manifest().addDir(op.manifest().getEntryPath(f.getFilePath()), -1, true);
        }
      }
    }
    
    // add the default security files
    platform = DEFAULT_SECURITY_BACKUP.toArray();
    for(int i=0; i<platform.length; ++i)
    {
      BIFile f = op.fileSpace().findFile(getPlatformFilePath(platform[i], op));
      if (f != null)
      {
        // Security files are added with no exclude patterns or paths, so the configured patterns
        // can never drop them.
        listBackupFiles(f, null, new PatternFilter[0], 
          new TreeSet(FilePathComparator.INSTANCE), op.files());
          
        // ssl.tks gets manifest flag 0 and every other security file gets 1.
        if (f.getFileName().indexOf("ssl.tks")>=0)
          op.manifest().addFile(op.manifest().getEntryPath(f.getFilePath()), 0);
        else
          op.manifest().addFile(op.manifest().getEntryPath(f.getFilePath()), 1);
      }
    }
  }
      
  /**
   * Determine if a file should be excluded and recursively apply
   * the walk to directories.
   */
  private final void listBackupFiles(BIFile f, 
                                     String stationName, 
                                     PatternFilter[] excludeFiles, 
                                     Set excludePaths,
                                     Array files)
    throws Exception
  {
    // the file may not exist
    if (f == null) return;

    // exclude files
    if (!f.isDirectory())
    {
      String fname = f.getFileName();
      // A file is skipped if any pattern matches its bare name; the path plays no part here.
      for(int i=0; i<excludeFiles.length; ++i)
        if (excludeFiles[i].accept(fname)) return;
      files.add(new FileTuple(stationName, f));
      return;
    }
    
    // exclude paths
    if (excludePaths.contains(f.getFilePath())) return;
    
    // recurse directories
    BIFile[] kids = ((BIDirectory)f).listFiles();
    for(int i=0; i<kids.length; ++i)
      listBackupFiles(kids[i], stationName, excludeFiles, excludePaths, files);
  }
  
  /**
   * Traverse a component tree to find a backup service.
   */
  private final BBackupService findUnmountedBackupService(BComponent root)
  {
    // base case
    if (root instanceof BBackupService) 
      return (BBackupService)root;

    // check the direct children for a backup service
    SlotCursor c = root.getProperties();
    // A direct child backup service is preferred over a deeper one found by the depth-first walk
    // below.
    if (c.next(class_("[Ljavax.baja.backup.BBackupService;", false))) return (BBackupService)c.get();
    
    // traverse children components
    c = root.getProperties();
    while(c.next(class_("[Ljavax.baja.sys.BComponent;", false)))
    {
      BBackupService result = findUnmountedBackupService((BComponent)c.get());
      if (result != null) return result;
    }
    
    // we are not getting anywhere here
    return null;
  }

  /**
   * Construct the zip file location from the FilePath and add it.
   */
  private final void addFilesToDist(BackupOp op)
    throws Exception
  {
    // files
    FileTuple[] files = (FileTuple[])op.files().trim();
    for(int i=0; i<files.length; ++i)
    {      
      // make sure job hasn't been canceled
      op.checkCanceled();
    
      BIFile f = files[i].file;
      
      InputStream in = f.getInputStream();
      
      // Online backups of .kr files are re-encoded with the key ring from the matching security
      // directory; if the parent is neither directory, kr stays null.
      if (f.getFileName().equals(".kr") && !op.offline()) // online        
      {
        File localfile = ((BLocalFileStore)f.getStore()).getLocalFile();
        
        KeyRing kr = null;
        
        if (localfile.getParentFile().equals(WORKBENCH_SEC_DIR))
        {
          KeyRingFactory krf = KeyRingFactory.getInstance(WORKBENCH_SEC_DIR, ".kr", ".wbkm");
          kr = krf.getKeyRing();
        }
        else if (localfile.getParentFile().equals(SYSTEM_SEC_DIR))
        {
          KeyRingFactory krf = KeyRingFactory.getInstance(SYSTEM_SEC_DIR, ".kr", ".km");
          kr = krf.getKeyRing();
        }
        
        in = new SimpleKeyRingTranscoderInputStream(kr,in);
      }
      
      // Online .bog files are re-encoded with the key ring from the security info provider;
      // offline files are copied as they are.
      if (f.getFileName().endsWith(".bog") && !op.offline()) // online
      {
        ((BLocalFileStore)f.getStore()).getLocalFile();

        in = new BogTranscoderInputStream(
          Nre.getSecurityInfoProvider().getKeyRing(),
          in);
      }

      // stream daemon.properties through Properties; we need to
      // remove username/password
      if (f.getFileName().equals("daemon.properties"))
      {
        Properties p = new Properties();
        p.load(in);
        
        // The user and password keys are dropped only when "_password" is present; a file with
        // only "user" keeps it.
        if (p.containsKey("_password"))
        {
          // remove old username/passwords
          p.remove("user");
          p.remove("_password");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Properties.store writes a comment and timestamp header and may reorder keys, so the
        // entry does not match the original bytes.
        p.store(baos, "Do not modify the contents of this file");
        baos.flush(); baos.close();
        
        try { in.close(); } 
        catch (IOException ignoredEx) {}
        
        in = new ByteArrayInputStream(baos.toByteArray());
      }
      
      FilePath path = f.getFilePath();      
      String entryName = op.manifest().getEntryPath(path, files[i].stationName);

      if (op.log() != null) op.log().start("Writing : " + entryName);
      ZipEntry e = new ZipEntry(entryName);
      // The entry keeps the source file's modified time rather than the time of the backup.
      e.setTime(f.getLastModified().getMillis());
      op.zip.putNextEntry(e);    
      FileUtil.pipe(in, op.zip);
      op.zip.closeEntry();
      in.close();
      op.notifyFileCreated();
      if (op.log() != null) op.log().endSuccess();
    }
  }
  
  /** 
   * Utility for determining a platform backup ORD.  This method enforces
   * that the platform ORD is not station home relative.  If op is non-null,
   * the path is normalized through the operation's manifest.
   */
  private final FilePath getPlatformFilePath(BOrd root, BackupOp op)
    throws Exception
  {
    OrdQuery[] path = root.parse();
    // The last file query in the ORD wins; null is returned when the ORD has none.
    for(int i=path.length-1; i>=0; --i)
    {
      if (path[i] instanceof FilePath)
      {
        FilePath result = (FilePath)path[i];

        // security assertion if this is for platform backup
        if (result.isStationHomeAbsolute())
          throw new IllegalStateException(result.getBody() + " cannot be station home absolute");

        // normalize environment specific backup to normal file path
        if (op == null) return result;
        else            return op.manifest().getNormalFilePath(result);
      }
    }
    return null;
  }

  /** 
   * Utility for getting a station home backup ORD. This method
   * enforces that the ORD is station home relative.
   */
  private final FilePath getStationFilePath(BOrd root)
    throws Exception
  {
    OrdQuery[] path = root.parse();
    for(int i=path.length-1; i>=0; --i)
    {
      if (path[i] instanceof FilePath)
      {
        FilePath result = (FilePath)path[i];

        // security assertion if this is for station backup
        if (!result.isStationHomeAbsolute())
          throw new IllegalStateException(result.getBody() + " cannot be station home absolute");

        return result;
      }
    }
    return null;
  }
  
//////////////////////////////////////////////////////////////////
// Restore
//////////////////////////////////////////////////////////////////
  
  /**
   * Given a backup file, restore it.  The backup file is deleted
   * afterwards and the station or platform is restarted.
   */
  public void restoreFiles(BIFile backup) throws Exception
  {
    restoreFiles(backup, false, true, DEFAULT_RESTORE_DELAY);
  }
  
  /**
   * Given a backup file, restore it.  If the deleteFile
   * parameter is true the backup is deleted after it is
   * restored.  The station or platform is restarted
   * after the restore.
   */
  public void restoreFiles(BIFile backup, boolean ignoreDeps, boolean deleteFile) 
    throws Exception
  {
    restoreFiles(backup, ignoreDeps, deleteFile, DEFAULT_RESTORE_DELAY);
  }
  
  /**
   * Given a backup file, restore it.  If the deleteFile
   * parameter is true the backup is deleted after it is
   * restored.  The station is stopped after shutdownDelay
   * milliseconds and the station or platform is restarted
   * after the restore.
   */
  public void restoreFiles(BIFile backup, 
                           boolean ignoreDeps, 
                           boolean deleteFile, 
                           long shutdownDelay) 
    throws Exception
  {
    log.message("Restoring from backup file " + backup.getFilePath().getBody());
  
    // initialize the restore operation
    RestoreOp op = new RestoreOp(backup, ignoreDeps, deleteFile, shutdownDelay);
    
    // verify dependencies
    if (!op.ignoreDependencies) verifyDependencies(op);
    
    // shutdown the station/platform
    log.warning("Shutting down the station for file restore.  Please do not kill or reboot while the restore is in progress.");
    log.warning("The station will be restarted automatically once the restore completes.");
    
    // perform the restore in a separate thread
    (new Thread(op)).start();
  }

  /**
   * Register the shutdown hook that restores the files
   * and stop the station.
   */
  private final void doRestore(RestoreOp op)
  {
    // create the cleanup hook
    String stationName = op.stationName;
    // The file copy runs in this hook only after the JVM begins shutdown, i.e. once the station is
    // stopped, so station files are not rewritten while in use.
    Runtime.getRuntime().addShutdownHook(new RestoreThread(op));

    try
    {
      // stop station if running
      BDaemonSession session = LocalSessionUtil.getLocalSession();
      NiagaraPlatformDaemon pd = NiagaraPlatformDaemon.make(session, DaemonSessionTaskListener.NULL_TASK_LISTENER);
      RemoteStation[] stations = pd.getStationManager().getAllStations();
      for(int i=0; i<stations.length; ++i)
      {
        if (stations[i].getName().equals(stationName))
        {
          RemotePlatformStation station = (RemotePlatformStation)stations[i];
          BStationSurrogate surrogate = BStationSurrogate.make(session, stationName);
          // Stopping the station triggers the shutdown hook registered above; if the stop fails,
          // the hook still runs whenever the JVM later exits.
          surrogate.stopStation(null, null);
        }
      }
    } 
    catch(Exception e)
    {
      System.out.println("ERROR: Could not commit platform changes.");
      e.printStackTrace();
    }
  }

  /**
   * Utility to verify the backup zip file dependencies.
   */
  private final void verifyDependencies(RestoreOp op)
    throws Exception
  {
    log.message("Verifying backup file dependencies");
    
    // traverse the dependencies
    BDependency[] deps = op.manifest().getDependencies();
    Array err = new Array(class_("[Lcom.tridium.install.BDependency;",false));
    for(int i=0; i<deps.length; ++i)
      if (!op.daemonPlatform().meets(deps[i])) err.add(deps[i]);

    // throw
    if (err.size() > 0)
    {
      StringBuffer depStr = new StringBuffer();
      for (int i=0; i<err.size(); ++i)
        depStr.append(' ').append(err.get(i).toString());

      throw new LocalizableRuntimeException("backup", "restore.error.unmetDeps",
        new Object[] {depStr});
    }
  }

  /**
   * Utility to restore the files to disk
   */                                        
  private final void restoreFiles(RestoreOp op)
    throws Exception
  {
    boolean error = false;
    String newStationName = null;

    // clean old station
    op.consoleMessage("Cleaning original station folder:" + op.stationName);
    // The whole station folder is removed before copying; a failure here is logged and copying
    // goes on, so the restore can finish as "with errors".
    try
    {
      FilePath path = new FilePath("!stations/" + op.stationName);
      BFileSystem.INSTANCE.delete(path);
    }
    catch(Exception e)
    { 
      op.consoleError("Cleaning original station folder failed", e);
      error = true;
    }

    op.consoleMessage("Restoring files");
    
    // restore each file
    Enumeration entries = op.zipFile.entries();

    while(entries.hasMoreElements())
    {
      ZipEntry entry = (ZipEntry)entries.nextElement();
      
      // skip manifest and anything else that is not a data folders entry
      if ( entry.getName().toLowerCase().startsWith("meta-inf") ) continue;
      
      // copy the file
      try
      { 
        // A failure on one entry is logged and flagged, and the remaining entries are still
        // copied.
        BIFile file = BFileSystem.INSTANCE.makeFile(getPathForEntry(entry.getName(), op));
        
        op.consoleMessage("Copying " + file.getFilePath().getBody());
        InputStream in = op.zipFile.getInputStream(entry);
        OutputStream out = file.getOutputStream();
        FileUtil.pipe(in, out);
        out.close();
        
        // check to see if this is !stations...config.bog, and figure out
        // for the right folder as it might differ from the original station's folder
        // name. Typically !stations/MyStation/config.bog on .dist or 
        // /niagara/stations/MyStation/config.bog on .dsa 
        if (file.getFilePath().getName().equals("config.bog") &&
            ((file.getFilePath().getParent().getParent().getBody().equals("!stations")) ||
             (file.getFilePath().getParent().getParent().getBody().equals("/niagara/stations"))))
        {
          newStationName = file.getFilePath().getParent().getName();
        }
      }
      catch(Exception e)
      { 
        op.consoleError("File copy failed", e);
        error = true;
      }                                                            
    }

    // check if the station name was changed; and update niagarad
    // appropriately
    try
    {
      // Renaming only happens when both the old and new names are known and differ; a null on
      // either side falls through to the "unable to determine" message without touching the
      // daemon.
      if (newStationName != null && 
          op.stationName != null &&
          !newStationName.equals(op.stationName))
      {
        op.consoleMessage("stationName is changing from " + op.stationName + " to " + newStationName);

        // retrieve the old daemon station surrogate information, clean it up,
        // and re-register the surrogate
        BDaemonSession session = LocalSessionUtil.getLocalSession();
        // The auto start and auto restart flags are read from the old surrogate before any update
        // message is sent, so the new registration can copy them.
        BStationSurrogate oldStationSurrogate = BStationSurrogate.make(session, op.stationName);
        boolean isAutoStart = oldStationSurrogate.getIsAutoStart();
        boolean isAutoRestart = oldStationSurrogate.getIsAutoRestart();
        
        // Clean up the daemon.properties file of the old station
        session.sendMessage(new UpdateStationMessage());
        
        // prepare the newly named surrogate and re-register 
        BStationSurrogate newStationSurrogate = BStationSurrogate.make(session, newStationName);
        session.sendMessage( new UpdateStationMessage(newStationName, false, isAutoStart, isAutoRestart, true ));

        // start the new station -- only on a Workstation host.
        if (Nre.getHostModel().equals("Workstation")) newStationSurrogate.startStationAsync();

        // The old station name is updated only after the new one is registered and, on a
        // Workstation host, started.
        session.sendMessage( new UpdateStationMessage(op.stationName, true, false, false, true ));

        // Recording the new name makes stationSurrogate() return the renamed station, which
        // restartStation() then restarts.
        op.newStationName = newStationName;
      }
      else if (op.stationName != null && 
               newStationName != null && 
               newStationName.equals(op.stationName))
      {
        op.consoleMessage("stationName is still " + op.stationName);
      }
      else
      {
        op.consoleMessage("unable to determine station name difference; "
            + "oldName = '" + op.stationName + "', newName = '" + newStationName + '\'');
      }
    }
    catch(Exception e)
    {
      op.consoleError("Station Name Analysis Failed", e);
      error = true;
    }

    if (error)
        op.consoleWarning("Restore completed with errors");
    else
        op.consoleMessage("Restore completed successfully");
  }

  /**
   * Maps a zip entry name to a file path; any ".." segment is rejected first so no entry can
   * resolve outside its root. With absolute element paths "stations/A/config.bog" becomes
   * "/stations/A/config.bog", otherwise "!stations/A/config.bog".
   */
  private final FilePath getPathForEntry(String entryName, RestoreOp op)
      throws Exception
  {
    if (hasParentSegment(entryName))
      throw new IOException("Invalid entry path: " + entryName);

    if (op.manifest().useAbsoluteElementPaths())
    {
        return new FilePath("/" + entryName);
    }

    return new FilePath("!" + entryName);
  }

  private static boolean hasParentSegment(String entryName)
  {
    // Splits on both '/' and '\' so a ".." hidden behind either separator is caught; trim() also
    // catches a segment like " .. ".
    String[] parts = entryName.split("[/\\\\]");
    for (int i=0; i<parts.length; ++i)
      if (parts[i].trim().equals("..")) return true;
    return false;
  }
  
  /**
   * Restart the station or the entire platform depending
   * upon whether station restart is enabled.
   */
  private final void restartStation(RestoreOp op)
    throws Exception
  {
    if (op.isRestartEnabled)
    {                                           
      op.consoleMessage("Requesting station restart from niagarad");                                        

      // send the restart message to the daemon
      BStationSurrogate station = op.stationSurrogate();
      station.restartStationAsync(true);
    }
    else
    {                                               

      op.consoleMessage("Requesting reboot from niagarad");                                    
     
      // send the reboot message
      op.daemonPlatform().getDaemonSession().sendForceRebootRequest();
    }                                         
  }
  
//////////////////////////////////////////////////////////////////
// private classes
//////////////////////////////////////////////////////////////////

  /**
   * Helper class for storing backed up files
   */
  private static class FileTuple
  {
    public FileTuple(String stationName, BIFile file) 
    {
      this.file = file;
      this.stationName = stationName;
    }

    public BIFile file;
    public String stationName;
  }
  
//////////////////////////////////////////////////////////////////
// Backup Op
//////////////////////////////////////////////////////////////////

  /**
   * Context for a backup operation
   */
  private class BackupOp
  {
    public BackupOp(BJob job, BDaemonPlatform platform)
    {
      this(job, makeCanceler(job), platform);
    }
  
    public BackupOp(BJob job, ICanceler canceler, BDaemonPlatform platform)
    {
      init();
      this.job = job;
      // A null canceler is replaced with one that never cancels, so checkCanceled() never needs a
      // null check.
      this.canceler = canceler == null ? NULL_CANCELER : canceler;
      this.platform = platform;

      if (platform == null)
        throw new IllegalStateException("platform is unavailable");

      this.manifest = DistributionManifest.make();
    }     

    public BackupOp(JobLog log, ICanceler canceler, BDaemonPlatform platform)
    {
      init();
      this.canceler = canceler == null ? NULL_CANCELER : canceler;
      this.log = log;
      this.platform = platform;

      if (platform == null)
        throw new IllegalStateException("platform is unavailable");

      this.manifest = DistributionManifest.make();
    }     
    
    public String brandId()
      throws Exception 
    { 
      if (platform == null) return null; 
      else
      {
        BBrandPart p = platform.getBrandPart();
        return p.isNull() ? null : p.getPartName();
      }
    }

    public BModuleContent moduleContent()
      throws Exception 
    { 
      return platform() == null ? null : platform().getModuleContent(); 
    }
        
    public BDaemonSession session() 
    { 
      return platform() == null ? null : platform().getDaemonSession(); 
    }
    
    public BFileSpace fileSpace() 
    { 
      if (fileSpace == null)
      {
        if (platform() == null) return null;
      
        // if remote platform, than we must use CachedDaemonFileSpace to connect
        if (platform() instanceof BRemoteDaemonPlatform)
          fileSpace = new BCachedDaemonFileSpace(session(), true, false, false);
        else
          fileSpace = BFileSystem.INSTANCE;
      }
      return fileSpace; 
    }
    
    public BJob job() { return job; }
    
    /**
     * A log set explicitly wins; otherwise the job's log is taken lazily.
     */
    public JobLog log()
    {
      // check for log being set manually
      if (log == null && job != null)
        log = job.log();

      return log;
    }
    
    public BDaemonPlatform platform() { return platform; }
    
    public void checkCanceled()
    { 
      // A cancel surfaces as JobCancelException; the heartbeat is sent only when the check passes.
      if (canceler.isCanceled()) throw new JobCancelException();
      if (job != null) job.heartbeat();
    }

    public BOrdList platformBackupOrds()
    {
      // The platformBackupFiles property is used only if a slot with that name exists; otherwise
      // the built-in list applies.
      Property p = BBackupService.this.getProperty("platformBackupFiles");
      return (p == null) ?
        DEFAULT_PLATFORM_BACKUP :
        (BOrdList)BBackupService.this.get(p);
    }

    public int totalFilesCreated() { return totalFilesCreated; }
    
    public void notifyFileCreated() 
    { 
      totalFilesCreated++; 
      if (job != null)
        job.setProgress(10 + 90 * totalFilesCreated / files.size());
    }
    
    public DistributionManifest manifest() { return manifest; }
    
    public Array files() { return files; }
    
    public boolean offline() { return platform() instanceof BRemoteDaemonPlatform; }

    private final void init()
    {      
      job = null;
      log = null;
      stationName = null;
      fileSpace = null;
      totalFilesCreated = 0;
      files = new Array(class_("[Ljavax.baja.backup.BBackupService$FileTuple;", false));
      zip = null;
    }

    private JobLog log;
    private ICanceler canceler;
    private BJob job;
    private BDaemonPlatform platform;
    private String stationName;
    private BFileSpace fileSpace;
    private int totalFilesCreated;
    private Array files;
    private DistributionManifest manifest;
    public ZipOutputStream zip;
  }
  
//////////////////////////////////////////////////////////////////
// Restore Op
//////////////////////////////////////////////////////////////////
  
  /**
   * Context for a restore operation; run() stops the
   * station after the shutdown delay.
   */
  private class RestoreOp implements Runnable
  {
    public RestoreOp(BIFile backupFile, 
                     boolean ignoreDependencies, 
                     boolean deleteFile, 
                     long shutdownDelay)
                     
      throws Exception
    {
      init();
      
      this.backupFile = backupFile;
      this.ignoreDependencies = ignoreDependencies;
      this.deleteFile = deleteFile;
      this.shutdownDelay = shutdownDelay;
      
      if (Sys.getStation() != null)
      {  
         this.stationName = Sys.getStation().getStationName();
      }
      
      // Only local backup files can be restored because ZipFile needs a java.io.File.
      if (!(backupFile.getStore() instanceof BLocalFileStore))
        throw new LocalizableRuntimeException("backup", "restore.error.backupNotLocal");
      
      this.zipFile = new ZipFile(((BLocalFileStore)backupFile.getStore()).getLocalFile());
      manifest();
      daemonPlatform();
      
      if (stationSurrogate() == null)
        throw new LocalizableRuntimeException("backup", "restore.error.noSurrogate");
      
      // save this immediately
      isRestartEnabled = stationSurrogate().isRestartEnabled();
    }
    
    /**
     * Runs on its own thread so restoreFiles() can return to its caller before the station is
     * stopped; the delay defaults to 1500 ms.
     */
    public void run()
    {
      try
      {
        // wait before stopping the station
        Thread.sleep(shutdownDelay);
      }
      catch (InterruptedException ignoredEx)
      {
          // if we were interrupted we will just go ahead with the op
      }

      doRestore(this);
    }
    
    public DistributionManifest manifest()
      throws Exception
    {
      if (manifest == null)
      {
        // The upper case manifest name is tried first, then the lower case one; the manifest must
        // carry the name "backupdist" written by processManifest.
        ZipEntry gitDist = zipFile.getEntry("META-INF/dist.xml");
        if (gitDist == null) gitDist = zipFile.getEntry("meta-inf/dist.xml");
        if (gitDist == null)
          throw new LocalizableRuntimeException("backup", "restore.error.noManifest");
          
        manifest = DistributionManifest.make(zipFile.getInputStream(gitDist));
        if (!"backupdist".equals(manifest.getInstallableName()))
          throw new LocalizableRuntimeException("backup", "restore.error.invalidName");
      }
    
      return manifest;
    }
    
    public BDaemonPlatform daemonPlatform()
      throws Exception
    {              
      BLocalDaemonPlatform platform = BLocalDaemonPlatform.getInstance();
      if (platform == null)
        throw new LocalizableRuntimeException("backup", "restore.error.noDaemonSession");
      // Throws when there is no local daemon session, so a restore cannot proceed without one.
      platform.checkSession();
      return platform;
    }
    
    public BStationSurrogate stationSurrogate()
      throws Exception
    {
        if (newStationName == null)
        {
            return BStationSurrogate.make(daemonPlatform().getDaemonSession(), stationName);
        }

        return
            BStationSurrogate.make(daemonPlatform().getDaemonSession(), newStationName);
    }
    
    public void consoleError(String msg) { consoleError(msg, null); }
    public void consoleError(String msg, Exception e) { consoleLog(3, msg, e); }
    public void consoleWarning(String msg) { consoleLog(2, msg, null); }
    public void consoleMessage(String msg) { consoleLog(1, msg, null); }

    /**
     * Print a message to the console; logLevel is 1 for message,
     * 2 for warning and 3 for error.
     */
    public void consoleLog(int logLevel, String msg, Exception e)
    {
      switch(logLevel)
      {
        case 1: System.out.print("MESSAGE [");
                break;
        case 2: System.out.print("WARNING [");
                break;
        case 3: System.out.print("ERROR [");
                break;
      }

      System.out.print(logDateFormat.format(new Date()));
      System.out.print("][backup] ");
      System.out.println(msg);
      if (e != null) e.printStackTrace();
    }

    private final void init()
    {
      manifest = null;
    }
    
    public BIFile backupFile;
    public ZipFile zipFile;
    public boolean ignoreDependencies;
    public boolean deleteFile;
    
    private String stationName;
    private long shutdownDelay;
    private DistributionManifest manifest;
    public boolean isRestartEnabled;
    private String newStationName;
  }
  
//////////////////////////////////////////////////////////////////
// Restore Thread
//////////////////////////////////////////////////////////////////
  
  /**
   * This class represents a thread created by Runtime.addShutdownHook(),
   * after niagarad hard shutdowns the station.
   */
  public class RestoreThread extends Thread
  {
    public RestoreThread(RestoreOp op) { this.op = op; }    
    
    /**
     * Any exception ends in "Restore error", and the finally block still deletes the backup file
     * when deleteFile is set and it was not already deleted.
     */
    public void run()
    {
      try
      {
        // print output
        System.out.println();
        System.out.println();

        // build up state
        restoreFiles(op);

        // close the zip
        op.zipFile.close();

        // delete file
        if (op.deleteFile)
        {                                                
          op.consoleMessage("Deleting backup file");                                      
          op.backupFile.delete();
          // Cleared after a successful delete so the finally block does not delete it a second
          // time.
          op.backupFile = null;
        }

        // restart station if possible
        restartStation(op);
      }
      catch(Exception e)
      {
        op.consoleError("Restore error", e);
      }
      finally
      {
        // if there was an error, cleanup the backup file
        if (op.deleteFile && op.backupFile != null)
          try { op.backupFile.delete(); } catch(IOException e) {}
      }
    }

    private RestoreOp op;
  }
  
  
//////////////////////////////////////////////////////////////////
// ICanceler
//////////////////////////////////////////////////////////////////

  /**
   * ICanceler is used to determine if an operation 
   * should be prematurely terminated. 
   */
  public interface ICanceler
  {
    public boolean isCanceled();
  }

  /**
   * JobCanceler is wrapper class for a BJob to implement an ICanceler.
   */
  public static class JobCanceler
    implements ICanceler
  {
    public JobCanceler(BJob job) { this.job = job; }

    public boolean isCanceled()
    {
      // Any job that is no longer alive, however it ended, counts as canceled.
      if (job.isAlive()) return false;
      return true;
    }

    private BJob job;
  }

  public static ICanceler makeCanceler(BJob job)
  {
    return job == null ? NULL_CANCELER : new JobCanceler(job);
  }

  /**
   * Null implementation of ICanceler which is never canceled.
   */
  public final static ICanceler NULL_CANCELER =
    new ICanceler()
      {
        public final boolean isCanceled()
        {
          return false;
        }
      };
  
//////////////////////////////////////////////////////////////////
// Debugging
//////////////////////////////////////////////////////////////////

  /**
   * Get the icon for this object.
   */
  public BIcon getIcon() { return icon; }
  
  public void spy(SpyWriter out)
    throws Exception
  {

    super.spy(out);
    // Spy output lists the running station's files using the online exclude settings.
    BIFile[] list = listStationBackupFiles();
    
    out.w("<hr><b>List Station Backup Files [" + list.length + "]</b>");
       
    out.w("<pre>");

    for(int i=0; i<list.length; ++i)
      out.w("  ").w(list[i].getOrdInSpace()).nl();

    out.w("</pre>");
  }

  /**
   * With isAnArray false, the array class name is resolved and its component type returned, e.g.
   * "[Ljavax.baja.file.BIFile;" gives BIFile.
   */
  static Class class_(String className, boolean isAnArray)
  {
    try
    {
      Class c = Class.forName(className);

      if (!isAnArray)
      {
        c = c.getComponentType();
      }

      return c;
    }
    catch (ClassNotFoundException e)
    {
      // re-create what happens when javac compiles a reference to a missing class
      String msg = e.getMessage();
      // A missing class surfaces as NoClassDefFoundError, an Error rather than a checked
      // exception.
      throw new java.lang.NoClassDefFoundError(msg);
    }
  }

  private DateFormat logDateFormat;

  private final void initLogDateFormat()
  {
    // SimpleDateFormat is not thread safe; each service instance owns its own formatter.
    logDateFormat = new SimpleDateFormat("HH:mm:ss dd-MMM-yy z");
  }

  public BBackupService()
  {
    initLogDateFormat();
  }

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////
 
  /** 
   * Semicolon separated list of filename patterns
   * to exclude from backup.
   */
  public static final Property excludeFiles = newProperty(0, "*.hdb;*.adb;*.lock;*backup*;console.*;config.bog.b*;config_backup*", null);

  /**
   * Standard list of directories or files that 
   * we exclude from backup.  These are station home
   * relative paths (i.e. ^files is relative to the
   * station root, not /files).
   */
  public static final Property excludeDirectories = newProperty(0, BOrdList.make(
    new BOrd[] { BOrd.make("file:^history"),
                 BOrd.make("file:^alarm") }),
      BFacets.make("multiLine", BBoolean.TRUE, "targetType", BString.make("baja:IDirectory")));

  /**
   * Semicolon separated list of filename patterns
   * to exclude from an offline backup.
   */
  public static final Property offlineExcludeFiles = newProperty(0, "*.lock;*backup*;console.*;config.bog.b*;config_backup*", null);
  
  /**
   * List of directories or files to exclude
   * from an offline backup.  These are station home
   * relative paths (i.e. ^files is relative to the
   * station root, not /files).  Nothing is excluded
   * by default.
   */
  public static final Property offlineExcludeDirectories = newProperty(0, BOrdList.NULL, 
      BFacets.make("multiLine", BBoolean.TRUE, "targetType", BString.make("baja:IDirectory")));

//////////////////////////////////////////////////////////////////
// Definitions
//////////////////////////////////////////////////////////////////

  /**
   * Milliseconds to wait before stopping the station for a restore.
   */
  private static final long DEFAULT_RESTORE_DELAY = 1500L;

  public static final Type TYPE = Sys.loadType(BBackupService.class);
  private static Type[] serviceTypes = new Type[] { TYPE };
  private static final BIcon icon = BIcon.std("backup.png");
  public static Log log = Log.getLog("backup");
  
  /**
   * Workbench security directory.
   */
  private static final File WORKBENCH_SEC_DIR = 
    new File(System.getProperty("baja.home") + "/workbench/security/");
    
  /**
   * System security directory.
   */
  private static final File SYSTEM_SEC_DIR = 
    new File(System.getProperty("baja.home") + "/security/");

  private static final String WORKSTATION_HOST_MODEL = "Workstation";

}

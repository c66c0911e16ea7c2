/*
 * Runs the driver-upgrade wizard's processing step on a background thread, with four tasks in a
 * fixed order: copy the platform's modules into the local installable registry, back up the
 * station, rewrite its config.bog with the registered upgraders, and find a distribution whose
 * dependencies can all be met. Each task marks its task item running, writes progress to the
 * pane's log, and returns false to stop the chain on failure; cancellation arrives as a
 * CanceledException from checkCanceled. Results go into the shared wizard model: the upgrade
 * notes, the new bog file, the install solution and the license fields. The outer step watches the
 * running flag and the success flag to set the wizard's mode and to refuse exit or cancel while
 * work is under way.
 */
package com.tridium.driverUpgrade.wizard;

import com.tridium.backup.ui.BBackupManager;
import com.tridium.driver.upgrade.Upgrade;
import com.tridium.file.types.bog.BBogFile;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BDependency;
import com.tridium.install.DependencyUtil;
import com.tridium.install.InstallScenario;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BDistributionFile;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.platform.ui.util.BTextOutputPane;
import com.tridium.sys.schema.ComplexSlotMap;
import com.tridium.sys.schema.ComponentSlotMap;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.platform.ICancelHint;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Cursor;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.util.Version;

public class BProcessBogStep
  extends BUpgradeWizardStep
{

  /*-
  class BProcessBogStep
  {
    properties
    {
      
    }
  }
  -*/

public static final Type TYPE = Sys.loadType(BProcessBogStep.class);
  
  public Type getType() { return TYPE; }
  
  /**
   * The section name and the step name are the same "process" string.
   */
  public String getSectionName() 
  { 
    return "process"; 
  }
  
  
  public String getStepName() 
  { 
    return "process"; 
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BProcessBogStep() {}

  /**
   * The model passed here is the one the inner task reads and fills in through getWizardModel and
   * wizardModel.
   */
  public BProcessBogStep(UpgradeWizardModel model)
  {
    super(model);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected ProcessTask processTask;
  /**
   * Wizard mode as set by checkMode: 0 while the task runs and 2 after it succeeds; it keeps its
   * last value after a failure or cancel.
   */
  protected int mode;
  /**
   * Set true only by run once all four tasks pass; enter creates a new task but does not clear
   * this flag.
   */
  protected boolean succeeded;

////////////////////////////////////////////////////////////////
// Subclass
////////////////////////////////////////////////////////////////

  protected class ProcessTask
    extends UpgradeTaskDetailPane
    implements DaemonSessionTaskListener
  {
    /**
     * The guard and the flag make a second call do nothing while one is already in progress. The
     * finally block always clears the flag and calls checkMode, so the wizard buttons are updated
     * after success, failure or cancel alike. When a task returns false it has already marked its
     * own item failed, so no failure message is shown here.
     */
    public void run()
    {
      if (isRunning) return;  // already running
      
      isRunning = true;
      try
      {
       	// Sync software w/ daemon
      	if (!syncSoftware()) return;
        
        // Make backup of driver database
        if (!makeBackup()) return;
        
        //Upgrade config
        if (!upgradeConfig()) return;
        
        //Check module dependancies
        if (!checkDependancies()) return;
        
        // Success
        succeeded = true;
        getLog().append(LEX.getText("UpgradeWizard.process.success") + '\n');
        setBottomContent(new BLabel(LEX.getText("UpgradeWizard.process.success.bottomContent")));
      }
      catch(ICancelHint.CanceledException ce)
      {
        // A cancel ends the whole chain; succeeded stays false, so checkMode leaves the mode
        // unchanged.
        getLog().append(LEX.getText("UpgradeWizard.canceled") + '\n');
        setBottomContent(new BLabel(LEX.getText("UpgradeWizard.canceled")));
        updateCurrentItemState(BJobState.canceled);
        return;
      }
      catch(Throwable ex)
      {
        // Any other error marks the current task item failed and sends the stack trace both to
        // standard error and to the log pane.
        updateCurrentItemState(BJobState.failed);
        setBottomContent(new BLabel(LEX.getText("UpgradeWizard.failed")));
        ex.printStackTrace();
        getLog().append(ex);
        getLog().append("\n");
      }
      finally { isRunning = false; checkMode(); }
    }

    /**
     * Builds an exact-version dependency on the module's part. If the local registry has no
     * installable matching it, the module file is read from the daemon's !modules directory and
     * registered under the same name, file name and version. Modules that are already present are
     * left alone.
     */
    private final void syncModule(BModuleInstallable inst)
      throws Exception
    {
      BDependency dep = BDependency.forPart(inst.getModulePart(), BVersionRelation.exact);
      BInstallable curInstall = LocalInstallableRegistry.getInstance().findInstallable(dep, this);
      if (curInstall == null)
      {
        // fetch the module file from the platform daemon
        FilePath mpfn = new FilePath("!modules").merge(inst.getInstallableFileName());
        BIFile file = getWizardModel().platform.getDaemonSession().getFileSpace().findFile(mpfn);

        InputStream in = file.getInputStream();
        LocalInstallableRegistry.getInstance().register(inst.getInstallableName(), inst.getInstallableFileName(), inst.getVersion(), in, this);
      }
    }

    protected boolean syncSoftware()
      throws Exception
    {
      // Each task first marks its own item running so that updateCurrentItemState later applies to
      // that item.
      setCurrentItem(syncSoftwareTask, BJobState.running);
      getLog().append(LEX.getText("UpgradeWizard.process.syncSoftware") + '\n');
      
      // Get inventory of platform modules
      getWizardModel().platform.getModuleList().init(this);
      SlotCursor i = getWizardModel().platform.getModuleList().getModules().getProperties();
      while (i.next())
      {
        // Checking for cancel before each module lets a long sync stop between files.
        checkCanceled();
        syncModule((BModuleInstallable)i.get());
      }

      getLog().append(LEX.getText("UpgradeWizard.process.syncSoftware.done") + '\n');
      updateCurrentItemState(BJobState.success);
      return true;
    }

    protected boolean makeBackup()
      throws Exception
    {
      setCurrentItem(makeBackupTask, BJobState.running);
      getLog().append(LEX.getText("UpgradeWizard.process.backup") + '\n');
      
      // get the fox session
      String user = "UpgradeWizard.process";
      // The session is engaged under a fixed user key and released in the finally block under the
      // same key, so an early return or an exception still disengages it.
      BFoxSession fs = getWizardModel().foxSession();
      fs.engageNoRetry(user);
      try
      {
        // get the station for backup
        BStation station = (BStation)BOrd.make("station:|slot:/").get(fs);
        // Leasing the station root loads it, so that the job ord below can be resolved against it.
        station.lease(0);
          
        // submit a backup job
        BOrd jobOrd = BBackupManager.submitBackupJob(getWizardModel().backupPath.getBody(), fs);
        // The sync brings the new job component into the client's component space before the ord
        // is resolved.
        station.getComponentSpace().sync();
          
        // now get the backup job that was created
        final BJob job = (BJob)jobOrd.get(station);
        job.lease(1);
        
        // now we wait for the job to complete
        while(true)
        {
          checkCanceled();
          BJobState status = job.getJobState();
          if (status==BJobState.failed || status==BJobState.canceled)
          {
            // failure
            updateCurrentItemState(BJobState.failed);
            return false;
          }
          else if (status==BJobState.success)
          {
            // success
            getLog().append(LEX.getText("UpgradeWizard.process.backup.done") + '\n');
            updateCurrentItemState(BJobState.success);
            break;
          }
          else
          {
            // job still in progress
            Thread.sleep(500);
            // A lease expiration of -1 is taken to mean the lease lapsed, so it is renewed to keep
            // the job state current while polling.
            if (job.getLeaseExpiration() == -1) job.lease(1);
          }
        }
      
        // success
        return true;
      }
      finally
      {
        fs.disengage(user);
      }

    }

    private final boolean upgradeConfig()
      throws Exception
    {
      setCurrentItem(dbUpgradeTask, BJobState.running);
      getLog().append(LEX.getText("UpgradeWizard.process.upgradeConfig") + '\n');

      // open the backup file
      BDistributionFile backupDist = 
        (BDistributionFile)BFileSystem.INSTANCE.findFile(getWizardModel().backupPath);
      // The backup file at backupPath is read as a zip archive, because the config.bog is stored
      // inside it.
      ZipInputStream zis = new ZipInputStream(backupDist.getInputStream());


      BValue configBogRoot = null;
      try
      {
        //find the config.bog entry in the backupDist
        ZipEntry next = zis.getNextEntry();
        // Entries are scanned in order; only the first one whose name ends in config.bog is
        // decoded, and the stream is closed whether or not a match was found.
        while (next != null)
        {
          if (next.getName().endsWith("config.bog"))
          {
            getLog().append(LEX.getText("UpgradeWizard.process.decodeConfig") + '\n');
            ValueDocDecoder decoder = new ValueDocDecoder(new BufferedInputStream(zis));
            configBogRoot = decoder.decodeDocument();
            break;
          }
          else { zis.closeEntry();}
          next = zis.getNextEntry();
        }
      }
      finally
      {zis.close();}

      // upgrade the config.bog to the new config.bog
      getWizardModel().upgrades.clear();
      Hashtable upgraders = getRegisteredUpgraders();
      getLog().append(LEX.getText("UpgradeWizard.process.upgradeNetworks") + '\n');
      // The root is upgraded at level 0 with firstLevel true, so upgraders apply from the top of
      // the tree down.
      BComplex newBogRoot = upgrade((BComplex)configBogRoot, upgraders,0,true);
      
      // create a bog file in the backup directory
      BIFile estiBog = BFileSystem.INSTANCE.makeFile(getWizardModel().backupPath.getParent().merge("config.bog"));
      BBogFile newBog = new BBogFile(estiBog.getStore());
      getWizardModel().bogFile = newBog;
      
      // encode the new bog
      getLog().append(LEX.getText("UpgradeWizard.process.encodeConfig") + '\n');
      ValueDocEncoder out = new ValueDocEncoder(newBog.getOutputStream());
      // The output is zipped and keeps comments, matching the bog format.
      out.setZipped(true);
      out.setEncodeComments(true);
      out.encodeDocument(newBogRoot);
      out.close();

      // done
      getLog().append(LEX.getText("UpgradeWizard.process.upgrade.done") + '\n');
      updateCurrentItemState(BJobState.success);
      return true;
    }

    /**
     * Reads every upgradeClass registry definition in the form module:class, split at the first
     * colon, and creates an instance of each. A definition that fails to instantiate is skipped
     * silently. Each class name that an upgrader lists maps to that upgrader; if two upgraders
     * claim the same name, the one read later wins.
     */
    private final Hashtable getRegisteredUpgraders()
    {
      Hashtable upgraders = new Hashtable();
      getLog().append(LEX.getText("UpgradeWizard.process.getUpgraders") + '\n');

      String[] uids = Sys.getRegistry().getDefs("upgradeClass");
      for(int i=0; i<uids.length; ++i)
      {
        String id = uids[i];
        int j = id.indexOf(':');
        Upgrade up = null;
        
        try{up = (Upgrade)Sys.newInstance(id.substring(0,j), id.substring(j+1));}
        catch(Exception e){continue;}
        
        getLog().append("  " + up.getClass().getName() + '\n');
        String[] types = up.upgradableClasses();
        for(int k=0; k<types.length; ++k)
          upgraders.put(types[k], up);
      }
      return upgraders;
    }

    /**
     * Rebuilds one node of the decoded tree. If this node's type has an upgrader and upgrading is
     * enabled, the upgrader's result replaces it; otherwise a fresh copy is used, so the decoded
     * tree is never returned as is. Child properties are then copied or upgraded recursively into
     * the result. Under a device network that has no upgrader, upgrading is switched off for its
     * whole subtree, so those children are only copied.
     */
    private final BComplex upgrade(BComplex org, Hashtable upgraders, int level, boolean firstLevel)
    {
      BComplex rv = org;
      boolean upgradeKids = firstLevel;
      
      // if it's an old object type, upgrade
      Upgrade upgrade = (Upgrade)upgraders.get(modTypeName(org));

      if(upgradeKids && upgrade != null)
        rv = (BComplex)upgrade.upgrade(org, null);
        
      // below a device network without an upgrader, children are only copied
      if(org instanceof BDeviceNetwork)
      {
        // A network with an upgrader keeps upgrading on for its children and records a from-to
        // note for the summary.
        if(upgrade == null) upgradeKids = false;
        else
          addUpdateModule(org, rv);
      }
      
      // work on a copy when no upgrade replaced the object
      if (rv==org) rv = (BComplex)rv.newCopy(true);
      // The new component takes the old one's handle, so ords and links that refer to it by handle
      // still resolve after the swap.
      if (rv.isComponent())
        ((ComponentSlotMap)rv.asComponent().fw(1)).setHandle(org.asComponent().getHandle());

      // now recursively upgrade
      Property[] props = org.getPropertiesArray();
      for(int i=0; i<props.length; ++i)
      {
        Property p = props[i];
        BValue v = org.get(props[i]);
        if (v==null) continue;
          
        // skip frozen props the new object doesn't have
        Property real = rv.getProperty(p.getName());
        // A frozen property is part of the old type's definition; if the new type lacks a slot of
        // that name there is nowhere to put it, so it is dropped.
        if (p.isFrozen() && real == null) continue;

        if (v.isSimple())
        {
          // Simple values are passed through upgradeVal and set only when the new object has a
          // slot of the same name.
          if (real!=null) rv.set(real, upgradeVal(v, upgraders, firstLevel));
        }
        else
        {
          // first recurse
          BComplex flat = upgrade((BComplex)v, upgraders, level+1, upgradeKids);
          
          // if the real slot exists, then set it
          if (real!=null)
            rv.set(real, flat);
          
          // another alternative is we are still propigating a platform object
          // in which case we will just swap the instance to clean up the tree,
          // and remove the links
          else if (p.isDynamic() && rv.isComponent())
          {
            // A dynamic child with no matching slot is moved over by name: it is removed from the
            // old component and added to the new one. Any links to or from the old slot are then
            // looked up, and if there are any a lost-links note is recorded for the summary.
            org.asComponent().remove(p); 
            real = rv.asComponent().add(p.getName(), flat, null);
            
            //Remove the linking
            Knob[] linkToP = org.asComponent().getKnobs(p);
            BLink[] linkFromP = org.asComponent().getLinks(p);
            if((linkToP.length > 0) || (linkFromP.length > 0))
            {
            	String lostLink = "Lost links for " + org.getDisplayName(null);
            	getWizardModel().upgrades.add(lostLink);
            }
          }

          // now also copy facets and flags - note we don't need to worry about
          // copying slots - the clean copy should take care of all that
          if (real!=null)
          {
            // copy facets
            ComplexSlotMap rvSlotMap = (ComplexSlotMap)rv.fw(1, null, null, null, null);
            // Slot facets are copied only when the old slot has facets and the new slot is not
            // frozen.
            BFacets f = org.getSlotFacets(p);
            if (!f.isNull() && !real.isFrozen())
              rvSlotMap.setFacets(real, f, null);
              
            // copy flags for changed flags only
            if (rv.isComponent())
            {
              // Only the flag bits that differ from the property's default flags are copied; all
              // other bits keep the new slot's value. For example, default 0101 and old 0110 give
              // a delta of 0011; a new value of 1000 becomes 1000 | 0010 = 1010.
              int flags = org.getFlags(p);  
              int delta = flags ^ p.getDefaultFlags();
              rv.setFlags(real, (rv.getFlags(real) & ~delta) | (flags & delta));
            }
          }
        }
      }
      
      return rv;
    }
        
    /**
     * Simple values are run through an upgrader only when firstLevel is true and one is registered
     * for their module:type name; otherwise the same value comes back.
     */
    private final BValue upgradeVal(BValue org, Hashtable upgraders, boolean firstLevel)
    {
      if(!firstLevel)
        return org;
      
      Upgrade upgrade = (Upgrade)upgraders.get(modTypeName(org));
      
      if (upgrade != null) return (BValue)upgrade.upgrade(org, null);
      else return org;
    }
    
    /**
     * Formats "name  from:oldModule  to:newModule" from the modules of the two types, then writes
     * it to the log and adds it to the model's upgrade list.
     */
    private final void addUpdateModule(BComplex oldDev, BComplex newDev)
    {
      String distribution = newDev.getType().getModule().getModuleName();
      String oldModule = oldDev.getType().getModule().getModuleName();
      String upgradeStr = oldDev.getDisplayName(null) + "  from:" + oldModule + "  to:" + distribution;

      getLog().append("  " + upgradeStr + '\n');
      
      getWizardModel().upgrades.add(upgradeStr);
    }
    
    
    private final boolean checkDependancies()
      throws Exception
      {
        setCurrentItem(moduleUpgradeTask, BJobState.running);
        getLog().append(LEX.getText("UpgradeWizard.process.moduleUpgrade")  + '\n');

  	    // The backup's directory is created if needed and passed to the dependency analysis as its
  	    // output location.
  	    BDirectory bfaoutDir = BFileSystem.INSTANCE.makeDir(getWizardModel().backupPath.getParent());
  		    
  	    // get the analysis results
      DependencyUtil.AnalysisResults ar = DependencyUtil.analyzeAllDependencies(getWizardModel().platform, bfaoutDir.getFileSpace(), bfaoutDir.getFilePath(), null, null);
      
      InstallScenario solution = ar.getSolution();
  		
  	  // dependencies won't be met
  	  if (ar.anyUnsolvable())
  	  {
        getLog().append(LEX.getText("UpgradeWizard.process.moduleUpgrade.failed")  + '\n');
  	  	
  	  	UnmeetableDependency[] depends = solution.getUnmeetableDependencies();
  	  	for(int i=0; i<depends.length; ++i)
        {
          getLog().append("   " + depends[i].toString() + '\n');
        }
  	  		
  	  	updateCurrentItemState(BJobState.failed);
  	  	return false;
  	  }
  	  
  	      // if we've made it through, then we should have
  	  // a solution that met all dependencies
        getLog().append(LEX.getText("UpgradeWizard.process.distributionUpdates") + '\n');
        
        BDistribution nextBestCandidate = null;
        InstallScenario scenario = null;
        InstallScenario nextBestScenario = null;
        
        // Walks the local distributions that match the platform's config distribution file name.
        // The first one that can commit on top of the baseline solution, once the platform module
        // dependencies are added as well, is taken and the search stops. The license check only
        // affects the fallback ranking: a scenario that can commit is chosen without consulting
        // it.
        Cursor distCursor = LocalInstallableRegistry.getInstance().getInstallables(true, this, getWizardModel().platform.getConfigDistFileName());
        while (distCursor.next(BDistribution.class))
        {
           BDistribution dist = (BDistribution)distCursor.get();
           
           boolean isLicenseAcceptable = acceptInstallable(dist);
           
           // Try the distribution on top of the current solution
           InstallScenario nextScenario = solution.solve(this, null, null, new BInstallable[] {dist}, LocalInstallableRegistry.getInstance());
           if (nextScenario.canCommit())
           {
             // Install all of the dependencies for this installable
  	         nextScenario = nextScenario.solve(this, null, DependencyUtil.getPlatformModuleDependencies(getWizardModel().platform, dist), null, LocalInstallableRegistry.getInstance());
           
             // Found a suitable candidate
             if (nextScenario.canCommit())
             {
               scenario = nextScenario;
               break;
             }
           }
           
           // Only scenarios without excluded modules are considered as next best match
           if (nextScenario.getExcludedInstallables().length != 0)
           {
             continue;
           }
           
           // Don't bother going further if we already have a next best candidate and this one is no better
           if (nextBestScenario != null && nextScenario.getUnmeetableDependencies().length >= nextBestScenario.getUnmeetableDependencies().length)
           {
             continue;
           }
           
           // Candidate for next best match, but don't accept any platforms that we don't have installed
           int i = 0;
           BDependency[] unmetDeps = nextScenario.getUnmetDependencies();
           boolean unmetInstallPlatform = false;
           // An unmet platform dependency is tolerated only when the platform reports the part and
           // marks it installable; any other unmet platform dependency disqualifies this
           // distribution as a fallback.
           for (i = 0; i < unmetDeps.length; i++)
           {
             if (unmetDeps[i].isPlatformDependency())
             {
               BPart part = wizardModel.platform.getPart(unmetDeps[i]);
               if (part != null && part.isInstallable())
               {
                 // ok, this is one of the "installable" installs, which is ok and won't need to be registered
               }
               else
               {
                 // can't tolerate this
                 unmetInstallPlatform = true;
                 break;
               }
             }
           }
           if (unmetInstallPlatform)
           {
             continue;
           }

           // Potential match, but out of license, so remember it as a backup
           if (!isLicenseAcceptable)
           {
             if (nextBestCandidate == null)
             {
               nextBestCandidate = dist;
             }
             continue;
           }
           
           // This is our next best match, continue searching for the close-to-perfect
           nextBestScenario = nextScenario;
        }
        
        // if no candidate was found, then we failed
        if (scenario == null || !scenario.canCommit())
        {
          getLog().append(LEX.getText("UpgradeWizard.process.coreCheck.failed") + '\n');
          if (nextBestScenario!=null)
            for(BDependency dep : nextBestScenario.getUnmetDependencies())
            {
              getLog().append(LEX.getText("UpgradeWizard.process.coreCheck.unmet") + dep.getPartName() + '\n');
            }
          updateCurrentItemState(BJobState.failed);
          return false;
        }
        else
        {
          getLog().append(LEX.getText("UpgradeWizard.process.addOutOfDates") + '\n');
          // The chosen scenario is widened to upgrade out-of-date installables before it is stored
          // as the model's solution.
          scenario = InstallScenario.upgradeOutOfDate(scenario, LocalInstallableRegistry.getInstance());
          getWizardModel().solution = scenario;
          
          // success!
  	      getLog().append(LEX.getText("UpgradeWizard.process.moduleUpgrade.done") + '\n');
  	      updateCurrentItemState(BJobState.success);
  	        
  	      return true;
  	    }
      }

    /**
     * Decides whether a distribution is allowed under the current license; setting the system
     * property checked here to "true" accepts everything. Core parts, whose names start with
     * nre-core or equal baja, are accepted only when their vendor version is below
     * getMaxCoreVersion. A distribution matching the config distribution file name is judged by
     * its first dependency on an NRE part. Everything else is accepted, and any exception rejects
     * the installable.
     */
    public boolean acceptInstallable(BInstallable inst)
    {
      // Abort validation if the system property is set
      if ("true".equals(System.getProperty("niagara.commissioning.ignoreLicenseVersion")))
      {
        return true;
      }
      
      try
      {
        Version maxCoreVersion = getMaxCoreVersion();
        
        // Core parts are validated by their own version
        if (inst.getInstallableName().startsWith("nre-core") || inst.getInstallableName().equals("baja"))
        {
          // For example, a license at 3.5 gives a maximum of 3.6: a core at 3.5.x passes, while
          // 3.6 or later is rejected.
          if (inst.getVersion().getVendorVersion().compareTo(maxCoreVersion) >= 0)
          {
            return false;
          }
          return true;
        }
        
        // The configuration distribution is validated by its core part dependency
        if (inst instanceof BDistribution &&
            BPart.matchesName(inst.getInstallableFileName(), getWizardModel().platform.getConfigDistFileName()))
        {
          // Accept the distribution if it doesn't require a core platform part
          BDependency[] deps = inst.getAllDependencies();
          for (int i = 0; i < deps.length; ++i)
          {
            if (deps[i].getPartType() == BNrePart.TYPE)
            {
              if (deps[i].getVersion().getVendorVersion().compareTo(maxCoreVersion) >= 0)
              {
                return false;
              }
              return true;
            }
          }
          return true;
        }
        
        return true;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return false;
      }
    }
    
    /**
     * Computed once and cached in maxCoreVersion, which initFields resets for each new task.
     * Licenses are loaded only if the model has no license version yet. The result is Version.ZERO
     * when no license version is found, and otherwise the licensed major with the minor plus one,
     * so 3.5 becomes 3.6 and the patch and build parts are dropped.
     */
    public Version getMaxCoreVersion()
    {
      if (maxCoreVersion == null)
      {
        // Max version for core BOGs is derived from the current license version
        if (getWizardModel().currentLicenseVersion == null)
        {
          loadCurrentLicenses();
        }
        Version currentVersion = getWizardModel().currentLicenseVersion;
        if (currentVersion == null)
        {
          // We'll accept any core BOG as a valid upgrade if we have absolutely no licenses
          maxCoreVersion = Version.ZERO;
        }
        else
        {
          // cap the core software at the next minor version above what you
          // already have.
          maxCoreVersion = new Version(currentVersion.major() + "." + (currentVersion.minor() + 1));
        }
      }

      return maxCoreVersion;
    }
    
    
    
  ///////////////////////////////////////////////////////////////////////////////
  // Current Licenses
  ///////////////////////////////////////////////////////////////////////////////
    /**
     * Load the currently installed licenses for this host, recording
     * the brand and the current core license version.
     */
    private final void loadCurrentLicenses()
    {
      // Only the license list is cleared; currentLicenseVersion is not, which is why
      // getMaxCoreVersion calls this only while it is null.
      getWizardModel().currentLicenses.clear();
      
      // get the !licenses dir and the host id the licenses must match
      BDirectory dir = (BDirectory)getWizardModel().daemonSession.getFileSpace().findFile(new FilePath("!licenses"));
      // With no licenses directory or no listing of it, the license scan cannot be skipped, so
      // both skip flags are forced false.
      if (dir == null)
      {
        // can't skip license scan!!!
        getWizardModel().canSkipLicense = false;
        getWizardModel().skipLicense = false;
        return;
      }
      String hostId = getWizardModel().daemonSession.getHostProperties().getHostId();
      
      // check each license against current host
      BINavNode[] kids = dir.getNavChildren();
      // no listing available
      if(kids==null)
      {
        getWizardModel().canSkipLicense = false;
        getWizardModel().skipLicense = false;
        return;
      }
      int n = kids.length;
      String brandId = null;
      for(int i = 0; i < n; ++i)
      {
        // Only files with a .license extension, in any case, are read; files that fail to parse
        // are ignored.
        if (kids[i] instanceof BIFile == false) continue;
        BIFile license = (BIFile)kids[i];
        if (!"license".equalsIgnoreCase(license.getExtension())) continue;
        
        try
        {
          LicenseInfo wrapper = new LicenseInfo(license);
          // Only licenses for this host are kept. The first brand found wins, and the version is
          // taken from a non-expired license of the vendor named in the check; if several match,
          // the last one read sets it.
          if (hostId.equals(wrapper.vendorLicense.getHostId()))
          {
            if (brandId == null)
              brandId = wrapper.getBrand();
            if (wrapper.vendorLicense.getVendor().equalsIgnoreCase("tridium") && !wrapper.isExpired())
            {
              getWizardModel().currentLicenseVersion = wrapper.vendorLicense.getVersion();
            }
            getWizardModel().currentLicenses.add(wrapper);
          }
        }
        catch(Exception ignore) 
        { 
        }
      }
      
      // If we didnt find an old license with a brand, try to pull it out of brand.properties
      if (brandId == null)
      {
        // The brand.id entry of !brand.properties is used only when no host license supplied a
        // brand.
        BIFile brandFile = (BIFile)getWizardModel().daemonSession.getFileSpace().findFile(new FilePath("!brand.properties"));
        if (brandFile != null)
        {
          try
          {
            Properties props = new Properties();
            InputStream in = brandFile.getInputStream();
            try
            {
              props.load(in);
              brandId = props.getProperty("brand.id", null);
            }
            finally
            {
              // Always try to close the input stream
              try { if (in != null) in.close(); } catch (Exception e) { }
            }
          }
          catch (RuntimeException re)
          {
            // Runtime exceptions pass through unchanged; checked ones first turn off license
            // skipping and are then rethrown wrapped in a BajaRuntimeException.
            throw re;
          }
          catch (Exception e)
          {
            // can't skip license scan!!!
            getWizardModel().canSkipLicense = false;
            getWizardModel().skipLicense = false;
            throw new BajaRuntimeException(e);
          }
        }
      }

      // If no valid core licenses were found, then we cannot skip the license scan
      if (getWizardModel().currentLicenseVersion == null)
      {
        getWizardModel().canSkipLicense = false;
        getWizardModel().skipLicense = false;
      }
      else
      {
        getWizardModel().canSkipLicense = true;
      }

      getWizardModel().brandId = brandId;
    }
    
  ////////////////////////////////////////////////////////////////
  // Utility
  ////////////////////////////////////////////////////////////////

    private final String modTypeName(BValue obj)
    { 
      // Builds the module:type key used to look up upgraders, the same form as the
      // upgradableClasses entries.
      Type t = obj.getType(); 
      return t.getModule().getModuleName() + ':' + t.getTypeName(); 
    }
    
  ////////////////////////////////////////////////////////////////
  // UpgradeTaskDetailPane
  ////////////////////////////////////////////////////////////////

    public String getItemListHeading() { return LEX.getText("UpgradeWizard.process.heading"); }
    
    /**
     * The flag is set and cleared only by run; the outer step reads it to block exit and cancel.
     */
    public boolean isRunning() { return isRunning; } private boolean isRunning;

    /**
     * Cancelling the base pane is followed by checkMode so the wizard mode reflects the new state
     * right away.
     */
    public void cancel() { super.cancel(); checkMode(); }

  ////////////////////////////////////////////////////////////////
  // TaskItems
  ////////////////////////////////////////////////////////////////

    public TaskItem[] makeTaskItems()
    {
      // The order here matches the order in which run performs the tasks.
      return new TaskItem[] { syncSoftwareTask, makeBackupTask, dbUpgradeTask, moduleUpgradeTask };
    }

    protected TaskItem syncSoftwareTask;
    protected TaskItem makeBackupTask;
    protected TaskItem dbUpgradeTask;
    protected TaskItem moduleUpgradeTask;

  ////////////////////////////////////////////////////////////////
  // DaemonSessionTaskListener
  ////////////////////////////////////////////////////////////////

    private String lastText; 
    
    /**
     * A message is logged only when it differs from the last one logged, so repeated daemon
     * updates with the same text appear once.
     */
    public void taskStarted(DaemonSessionTask task) 
    {   
      if (lastText==null || !task.getMessage().equals(lastText))
      {
        getLog().append(task.getMessage() + '\n');
        lastText = task.getMessage();
      }
    }
  
    public void taskFinished(DaemonSessionTask task) {}
    
    public void taskUpdated(DaemonSessionTask task) 
    {
      if (lastText==null || !task.getMessage().equals(lastText))
      {
        getLog().append(task.getMessage() + '\n');
        lastText = task.getMessage();
      }
          
      // Once a daemon task reports that it can no longer be canceled, the pane's cancel is
      // disabled; nothing here enables it again.
      if (task instanceof CancelableDaemonSessionTask)
      {
        if (!((CancelableDaemonSessionTask)task).isCancelEnabled()) 
        {
          this.setCancelEnabled(false);
        }
      }
    }
    
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

    private final void initFields()
    {
      // Clearing the cached version makes each new task read the licenses afresh.
      maxCoreVersion = null;
      isRunning = false;
      
      // These four items are what makeTaskItems returns, so they must exist before anything asks
      // for them.
      syncSoftwareTask  = new UpgradeTaskDetailPane.TaskItem(LEX.getText("UpgradeWizard.process.syncSoftwareTask"));
      makeBackupTask    = new UpgradeTaskDetailPane.TaskItem(LEX.getText("UpgradeWizard.process.makeBackupTask"));
      dbUpgradeTask     = new UpgradeTaskDetailPane.TaskItem(LEX.getText("UpgradeWizard.process.dbUpgradeTask"));
      moduleUpgradeTask = new UpgradeTaskDetailPane.TaskItem(LEX.getText("UpgradeWizard.process.moduleUpgradeTask"));  
    }
    
    /**
     * initFields runs before init so the task items and the running flag are set before the base
     * pane is set up.
     */
    public ProcessTask()
    {
      initFields();
      init();
    }
    
    private Version maxCoreVersion;
    
  }

////////////////////////////////////////////////////////////////
// BUpgradeWizardStep
////////////////////////////////////////////////////////////////
  
  public void enter()
  {
    // A new task and pane are created each time the step is entered, and the work runs on its own
    // thread so the wizard UI is not blocked.
    processTask = new ProcessTask();
    setContent(processTask.getPane());
    
    // run in background
    Thread initThread = new Thread(processTask);
    initThread.start();    
  }
  
  public boolean exit(int buttonId)
  {
    // Leaving the step is refused while the task is running.
    if (processTask.isRunning()) return false;
    return true;
  }

  public boolean cancel()
  {  
    // While running, the task is told to cancel and the wizard stays on this step; once the task
    // is idle, the wizard may cancel.
    if (processTask.isRunning())
    {
      processTask.cancel();
      return false;
    }
    return true;
  }
  
  /**
   * Sets mode 0 while running and 2 after success; after a failure or cancel the mode keeps its
   * previous value.
   */
  public void checkMode()
  {
    if (processTask.isRunning())  
      setMode(0);
    else if (succeeded)      
      setMode(2);
  }
  
  private final void setMode(int m)
  {  
    // The model is told about a mode change only when the value actually changes and this step is
    // the current one.
    if (mode != m)    
    {
      mode = m; 
      if (wizardModel.getCurrentStep() == this)
        wizardModel.update(this.mode);
    }
  }
  
  public int getMode() { return mode; }
  
////////////////////////////////////////////////////////////////
// Progress
////////////////////////////////////////////////////////////////
  
  protected class Dots
    extends Thread
  {
    /**
     * Appends one dot per second to the log until cancelled, starting a new line after every 60
     * dots, then ends the line and clears dotRunning.
     */
    public void run()
    {
      while(!dotCanceled)
      {
        try { Thread.sleep(1000); } catch(Throwable e) {}
        if (dotsOnLine >= 60) { log.append("\n"); dotsOnLine = 0; }
        dotsOnLine++;
        log.append(".");
      }
      log.append("\n");
      dotRunning = false;
    }
    
    /**
     * Sets the cancel flag, then waits in 300 ms steps until run clears dotRunning; if the thread
     * was never started, dotRunning stays true and this wait does not end.
     */
    public synchronized void cancel()
    {
      dotCanceled = true;
      while(dotRunning) { try { Thread.sleep(300); } catch(Throwable e) {} }
    }
    
    private final void initFields()
    {
      dotCanceled = false;
      dotRunning = true;
      dotsOnLine = 0;
    }
    
    /**
     * The log pane passed in is the only output; dotRunning starts as true, before the thread is
     * started.
     */
    public Dots(BTextOutputPane log)
    {
      initFields();
      this.log = log;
    }
    
    private BTextOutputPane log;
    /**
     * Number of dots on the current log line, reset to 0 each time a line break is added.
     */
    private int dotsOnLine;
    private boolean dotRunning;
    private boolean dotCanceled;
  }
  
}

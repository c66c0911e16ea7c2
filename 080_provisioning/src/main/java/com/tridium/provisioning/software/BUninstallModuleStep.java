/*
 * Software step that adds one named module to an install scenario's uninstall list.
 * updateInstallScenario copies the scenario's current uninstall list and appends the module name.
 * It then builds a new InstallScenario that keeps the target platform, unmet dependencies and
 * install list, and takes the given task listener and the local installable registry. An empty
 * module name leaves the scenario as it was.
 */
package com.tridium.provisioning.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioning.job.BStationStepRecord;

import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;

public class BUninstallModuleStep
  extends BAbstractSoftwareStep
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

   public static final Property moduleName = newProperty(1, "", null); 

////////////////////////////////////////////////////////////////
// Property accessors
////////////////////////////////////////////////////////////////
   
   public String getModuleName() { return getString(moduleName); }
   public void setModuleName(String v) { setString(moduleName, v, null); }
   
////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

   public Type getType() { return TYPE; }
   
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
   
   public BUninstallModuleStep()
   {
   }
  
   /**
    * Sets the module to uninstall at construction, for building the step in code rather than by
    * editing the property.
    */
   public BUninstallModuleStep(String moduleName)
   {
     setModuleName(moduleName);
   }
   
/////////////////////////////////////////////////////////
// Abstract Method implementation
/////////////////////////////////////////////////////////

   public InstallScenario updateInstallScenario(BStationStepRecord record,
                                                DaemonSessionTaskListener taskListener,
                                                InstallScenario scenario)
     throws Exception
   {
     // Returns the incoming scenario object itself, so the passed task listener is not applied in
     // this case.
     if (getModuleName().length() == 0) return scenario;
     
     // The existing uninstall names are copied into a new Array before appending; no duplicate
     // check is made, so a module already listed is added again.
     Array unloadList = new Array(scenario.getModulesToUninstall());
     unloadList.add(getModuleName());
     
     // The new scenario always uses LocalInstallableRegistry, whatever registry the incoming
     // scenario was built with.
     return new InstallScenario(scenario.getTargetPlatform(),
                                taskListener,
                                (String[])unloadList.trim(),
                                scenario.getUnmetDependencies(),
                                scenario.getToInstall(),
                                LocalInstallableRegistry.getInstance()
                               );
   }
   
   public String toString(Context cx)
   {
     // Display text comes from the key UninstallModule.display, with the module name as the only
     // argument.
     return lex.getText("UninstallModule.display", new Object[] { getModuleName() });
   }   
   
  /**
   * One lexicon of the provisioning module, shared by all instances for toString.
   */
  public static final Lexicon lex = Lexicon.make("provisioning");

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
   
   public static final Type TYPE = Sys.loadType(BUninstallModuleStep.class);


}

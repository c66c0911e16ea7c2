/*
 * Software step that replaces the incoming install scenario with the one returned by
 * InstallScenario.upgradeOutOfDate. That call is resolved against the local installable registry.
 * The step record and task listener arguments are not used.
 */
package com.tridium.provisioning.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioning.job.BStationStepRecord;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUpgradeOutOfDateStep
  extends BAbstractSoftwareStep
{

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

   public Type getType() { return TYPE; }

   public InstallScenario updateInstallScenario(BStationStepRecord record,
                                                DaemonSessionTaskListener taskListener,
                                                InstallScenario scenario)
     throws Exception
   {
     // Whatever upgradeOutOfDate returns for the given scenario becomes this step's result; the
     // scenario is passed through without changes here.
     return InstallScenario.upgradeOutOfDate(scenario, LocalInstallableRegistry.getInstance()); 
   }
   
////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////
   
   public BIcon getIcon() { return icon; } 
   /**
    * Standard backup.png icon, created once and shared by all instances.
    */
   private static final BIcon icon = BIcon.std("backup.png");

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
   
   public static final Type TYPE = Sys.loadType(BUpgradeOutOfDateStep.class);


}

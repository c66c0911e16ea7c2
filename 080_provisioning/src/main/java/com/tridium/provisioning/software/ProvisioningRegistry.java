/*
 * Adapts a BProvisioningChannel to the InstallableRegistry interface, so install code can find,
 * list and register installables through the channel. Most methods forward directly to it.
 * Overloads without category arguments pass null for the missing category and subCategory. Full
 * installables and bare specs go to the same channel getInstallables call and differ only in its
 * boolean second argument: false for installables, true for specs. The name-and-version
 * findInstallable first builds a BDependency and then uses the dependency lookup.
 */
package com.tridium.provisioning.software;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.ClosableCursor;
import com.tridium.install.installable.InstallableRegistry;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioning.BProvisioningChannel;

import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.Type;
import javax.baja.util.Version;

public class ProvisioningRegistry
   implements InstallableRegistry
{
   /**
    * The channel is kept for the registry's lifetime, and every lookup and registration goes
    * through it.
    */
   public ProvisioningRegistry(BProvisioningChannel installHost)
   {
      this.installHost = installHost;
   }

   public BInstallable findInstallable(BDependency dependency, DaemonSessionTaskListener taskListener)
      throws Exception
   {
      return installHost.findInstallable(dependency, taskListener);
   }

   public BInstallable[] findInstallables(BDependency dependency, DaemonSessionTaskListener taskListener)
      throws Exception
   {
      return installHost.findInstallables(dependency, taskListener);
   }
   
   public ClosableCursor getInstallables(boolean getLatest, DaemonSessionTaskListener taskListener)
      throws Exception
   {
      return getInstallables(getLatest, taskListener, null, null);
   }

   public ClosableCursor getInstallableSpecs(boolean getLatest, DaemonSessionTaskListener taskListener)
      throws Exception
   {
      return getInstallableSpecs(getLatest, taskListener, null, null);
   }

   public void register(BInstallable installable, DaemonSessionTaskListener taskListener)
      throws Exception
   {
      installHost.registerInstallable(installable, taskListener);
   }
   
   /**
    * Unlike register, this forwards to the channel's station-level registration method,
    * registerStationInstallable.
    */
   public void registerLocal(BInstallable installable, DaemonSessionTaskListener taskListener)
      throws Exception
   {
      installHost.registerStationInstallable(installable, taskListener);
   }
   
   public BInstallable findInstallable(String lexModuleName, Version version, Type typeSpec,DaemonSessionTaskListener taskListener)
      throws Exception
   {
      BDependency d;
      String moduleName = lexModuleName; 
      // Anything from the first dot on is dropped, so foo.bar becomes foo; a name that starts with
      // a dot has indexOf 0 and is kept whole.
      if (moduleName.indexOf('.') > 0) moduleName = moduleName.substring(0, moduleName.indexOf('.'));
      // A null version matches any version through atLeast ZERO; otherwise the dependency requires
      // exactly the given version, converted through its string form into a BVersion.
      if (version.isNull()) 
         d = new BDependency(moduleName, BVersion.ZERO, BVersionRelation.atLeast, typeSpec.getTypeSpec());
      else 
         d = new BDependency(moduleName, new BVersion(version.toString()), BVersionRelation.exact, typeSpec.getTypeSpec());
      // Resolves through the dependency overload, so the result is whatever the channel's
      // findInstallable returns.
      return findInstallable(d, taskListener);
   }
   
   public ClosableCursor getInstallables(boolean getLatest, DaemonSessionTaskListener taskListener, String navCategory)
      throws Exception
   {
      return getInstallables(getLatest, taskListener, navCategory, null);
   }
   
   public ClosableCursor getInstallables(boolean getLatest, DaemonSessionTaskListener taskListener, String category, String subCategory)
      throws Exception
   {
      // The false flag asks the channel for full installables rather than specs.
      return installHost.getInstallables(getLatest, false, taskListener, category, subCategory);
   }
   
   public ClosableCursor getInstallableSpecs(boolean getLatest, DaemonSessionTaskListener taskListener, String category)
      throws Exception
   {
      return getInstallableSpecs(getLatest, taskListener, category, null);
   }
   
   public ClosableCursor getInstallableSpecs(boolean getLatest, DaemonSessionTaskListener taskListener, String category, String subCategory)
      throws Exception
   {
      // The true flag asks the channel for specs only, which is the single difference from
      // getInstallables.
      return installHost.getInstallables(getLatest, true, taskListener, category, subCategory);
   }

   public ClosableCursor getInstallables(BDependency spec, DaemonSessionTaskListener taskListener)
      throws Exception
   {
      // Lists by dependency through a separate channel overload, with no category filtering.
      return installHost.getInstallables(spec,taskListener);
   }

   private BProvisioningChannel installHost;
}

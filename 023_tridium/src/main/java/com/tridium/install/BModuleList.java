package com.tridium.install;

import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.part.BModulePart;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.platform.install.BVersionRelation;
import javax.baja.registry.ModuleInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BModuleList is the list of modules installed on a platform; init() reads it from the
 * registry of the installed modules, or, for a platform reached through its daemon, from the
 * daemon's list of the home's modules.
 */
public class BModuleList
  extends BComponent
{
  /**
   * Holds one BModuleInstallable child per module; init() replaces the whole component.
   */
  public static final Property modules = newProperty(0, new BComponent(), null);

  public BComponent getModules() { return (BComponent)get(modules); }
  public void setModules(BComponent v) { set(modules, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleList.class);

  public BModuleList() {}

  public BModuleList(BDaemonSession session) { this.session = session; }

  public void init(DaemonSessionTaskListener listener)
  {
    init();
  }

  public void doInit(DaemonSessionTaskListener listener) { init(); }

  /** Reads the list again; throws ConnectException when the daemon does not answer. */
  public void reload(DaemonSessionTaskListener listener)
    throws java.net.ConnectException
  {
    try
    {
      init();
    }
    catch (javax.baja.sys.BajaRuntimeException e)
    {
      // init() wraps a daemon failure in BajaRuntimeException; a connection failure is unwrapped
      // here so callers can catch it as ConnectException.
      if (e.getCause() instanceof java.net.ConnectException) throw (java.net.ConnectException)e.getCause();
      throw e;
    }
  }

  /**
   * Synchronized, and the new list is built apart and set once at the end, so a failed read leaves
   * the previous list in place.
   */
  public synchronized void init()
  {
    BComponent list = new BComponent();
    if (session != null)
    {
      XElem[] mods;
      try
      {
        mods = session.sendMessage("modules").elems("module");
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
      for (int i=0; i<mods.length; ++i)
      {
        // A module with no vendor gets an empty vendor, and one with no version gets version 0.
        BModuleInstallable m = add(list, mods[i].get("name"), mods[i].get("vendor", ""), mods[i].get("vendorVersion", "0"));
        m.setDescription(mods[i].get("description", ""));
        XElem[] ds = mods[i].elems("dependency");
        BDependency[] deps = new BDependency[ds.length];
        // Each dependency needs at least the version named; an absent or empty version becomes 0.
        for (int d=0; d<ds.length; ++d)
          deps[d] = new BDependency(ds[d].get("name"), new BVersion(ds[d].get("vendor", ""), ds[d].get("vendorVersion", "").length() == 0 ? "0" : ds[d].get("vendorVersion")),
            BVersionRelation.atLeast, BModulePart.TYPE.getTypeSpec());
        m.getModulePart().setDependencyArray(deps);
      }
    }
    else
    {
      // With no session the modules come from this process's registry, with no description or
      // dependencies.
      ModuleInfo[] infos = Sys.getRegistry().getModules();
      for (int i=0; i<infos.length; ++i)
        add(list, infos[i].getModuleName(), infos[i].getVendor(), infos[i].getVendorVersion().toString());
    }
    setModules(list);
  }

  private static BModuleInstallable add(BComponent list, String name, String vendor, String version)
  {
    BModuleInstallable m = new BModuleInstallable();
    m.setModulePart(new BModulePart(name, new BVersion(vendor, version)));
    list.add(null, m);
    return m;
  }

  private BDaemonSession session;
}

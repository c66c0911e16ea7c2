// Stands in for a part this project does not ship (the platform daemon and installation model).
package com.tridium.install;

import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.part.BModulePart;

import javax.baja.registry.ModuleInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModuleList is the list of modules installed on a platform; init() reads it from the
 * registry of the installed modules.
 */
public class BModuleList
  extends BComponent
{
  public static final Property modules = newProperty(0, new BComponent(), null);

  public BComponent getModules() { return (BComponent)get(modules); }
  public void setModules(BComponent v) { set(modules, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleList.class);

  public synchronized void init()
  {
    BComponent list = new BComponent();
    ModuleInfo[] infos = Sys.getRegistry().getModules();
    for (int i=0; i<infos.length; ++i)
    {
      BModuleInstallable m = new BModuleInstallable();
      m.setModulePart(new BModulePart(infos[i].getModuleName(),
        new BVersion(infos[i].getVendor(), infos[i].getVendorVersion().toString())));
      list.add(null, m);
    }
    setModules(list);
  }
}

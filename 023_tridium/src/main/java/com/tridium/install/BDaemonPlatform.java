package com.tridium.install;

import com.tridium.install.part.BArchPart;
import com.tridium.install.part.BBrandPart;
import com.tridium.install.part.BGenericPart;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BPart;
import com.tridium.install.part.BVmPart;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BModuleContent;

import javax.baja.sys.BComponent;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BDaemonPlatform describes a host as its platform daemon reports it: the parts installed
 * (operating system, processor, runtime, virtual machine, brand, other parts, modules), its
 * host id, name and time zone, and what it allows.
 */
public abstract class BDaemonPlatform
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonPlatform.class);

  public abstract BDaemonSession getDaemonSession();

  /**
   * Throw when the platform cannot be reached.
   */
  public abstract void checkSession()
    throws Exception;

  public abstract BOsPart getOsPart();
  public abstract BArchPart getArchPart();
  public abstract BNrePart getNrePart();
  public abstract BVmPart getVmPart();
  public abstract BBrandPart getBrandPart();
  public abstract BComponent getOtherParts();
  public abstract BModuleList getModuleList();
  public abstract String getHostId();
  public abstract String getHostName();
  public abstract BTimeZone getOsTimeZone();

  public boolean getAllowStationRestart() { return true; }

  /** The port of the platform's daemon. */
  public int getPort() { return getDaemonSession() == null ? -1 : getDaemonSession().getPort(); }

  /** The hardware model of the host, as a part (null part where none is told). */
  public BPart getModelPart() { return new BGenericPart(); }

  /** The pattern of the names of the configuration distributions that suit the platform. */
  public String getConfigDistFileName() { return "nre-config-*.dist"; }

  /** Should modules installed on the platform have their line numbers stripped? */
  public boolean getStripLineNumbers() { return false; }

  public boolean getNiagaraR2Supported() { return false; }
  public boolean getNiagaraStationsEnabled() { return true; }
  public boolean getSedonaSupported() { return false; }
  public boolean getSedonaEnabled() { return false; }
  public boolean getPlatformSSLSupported() { return false; }
  public com.tridium.platform.BPlatformSSLSettings getPlatformSSLSettings() { return new com.tridium.platform.BPlatformSSLSettings(); }

  /** The installed part of the name and part type, or null. */
  public BPart getPart(String name, javax.baja.util.BTypeSpec typeSpec)
  {
    // Version zero with at least is met by any version, and the lookup matches on name alone.
    return getPart(new BDependency(name, BVersion.ZERO, typeSpec));
  }

  /** The installed part of the same name and kind as the part, or null. */
  public BPart getPart(BPart part)
  {
    // The type spec is carried into the dependency, but the lookup ignores it, so a part of
    // another kind with the same name can be returned.
    return getPart(part.getPartName(), part.getType().getTypeSpec());
  }

  /** The installed part that the dependency is on (by name), or null. */
  public BPart getPart(BDependency dep)
  {
    // Search order is fixed parts, then other parts, then modules. The first name match wins, so a
    // module named like a platform part is never returned. Null parts are skipped.
    BPart[] parts = { getOsPart(), getArchPart(), getNrePart(), getVmPart(), getBrandPart() };
    for (int i=0; i<parts.length; ++i)
      if (parts[i] != null && !parts[i].isNull() && parts[i].getPartName().equals(dep.getPartName())) return parts[i];
    SlotCursor c = getOtherParts().getProperties();
    while (c.next(BPart.class)) if (((BPart)c.get()).getPartName().equals(dep.getPartName())) return (BPart)c.get();
    BModuleList list = getModuleList();
    list.init();
    c = list.getModules().getProperties();
    while (c.next(BModuleInstallable.class))
      if (((BModuleInstallable)c.get()).getModulePart().getPartName().equals(dep.getPartName())) return ((BModuleInstallable)c.get()).getModulePart();
    return null;
  }

  public boolean getNiagaraR2Enabled() { return false; }

  public BModuleContent getModuleContent() { return BModuleContent.doc; }

  /**
   * True when an installed part of the dependency's name meets it.
   */
  public boolean meets(BDependency dep)
  {
    // The first part of the dependency's name decides the answer. A later part of the same name is
    // never checked, even if its version would meet it.
    BPart[] parts = { getOsPart(), getArchPart(), getNrePart(), getVmPart(), getBrandPart() };
    for (int i=0; i<parts.length; ++i)
      if (!parts[i].isNull() && parts[i].getPartName().equals(dep.getPartName()))
        return dep.isMetBy(parts[i].getVersion());
    SlotCursor c = getOtherParts().getProperties();
    while (c.next(BPart.class))
    {
      BPart p = (BPart)c.get();
      if (p.getPartName().equals(dep.getPartName())) return dep.isMetBy(p.getVersion());
    }
    BModuleList list = getModuleList();
    list.init();
    c = list.getModules().getProperties();
    while (c.next(BModuleInstallable.class))
    {
      BModulePart p = ((BModuleInstallable)c.get()).getModulePart();
      if (p.getPartName().equals(dep.getPartName())) return dep.isMetBy(p.getVersion());
    }
    // No installed part of the name gives false.
    return false;
  }
}

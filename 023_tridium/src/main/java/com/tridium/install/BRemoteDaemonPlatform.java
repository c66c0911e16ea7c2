package com.tridium.install;

import com.tridium.install.part.BArchPart;
import com.tridium.install.part.BBrandPart;
import com.tridium.install.part.BGenericPart;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BPart;
import com.tridium.install.part.BVmPart;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BHostProperties;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BRemoteDaemonPlatform is the platform of a host as its daemon reports it: the parts from
 * the daemon's host properties, the modules from the daemon's module list.
 */
public class BRemoteDaemonPlatform
  extends BDaemonPlatform
{
  public BRemoteDaemonPlatform() {}

  public BRemoteDaemonPlatform(BDaemonSession session) { this.session = session; }

  /** The platform of the session's host; the listener hears what reading it takes. */
  public static BRemoteDaemonPlatform make(BDaemonSession session, DaemonSessionTaskListener listener)
  {
    // Nothing is read from the daemon here; host properties are read through the session when a
    // getter asks for them.
    return new BRemoteDaemonPlatform(session);
  }

  /** The platform of the session's host; with readNow, its host properties are read at once. */
  public static BRemoteDaemonPlatform make(BDaemonSession session, DaemonSessionTaskListener listener, boolean readNow)
    throws Exception
  {
    BRemoteDaemonPlatform p = make(session, listener);
    // Reading at once makes an unreachable daemon throw here rather than from a later getter.
    if (readNow) session.getHostProperties();
    return p;
  }

  public String getConfigDistFileName()
  {
    String s = getHostProperties().getConfigDistFileName();
    // An empty name from the daemon falls back to the base platform's default.
    return s.length() == 0 ? super.getConfigDistFileName() : s;
  }

  public boolean getStripLineNumbers() { return getHostProperties().getStripLineNumbers(); }
  public boolean getNiagaraStationsEnabled() { return getHostProperties().getNiagaraStationsEnabled(); }
  public boolean getSedonaSupported() { return getHostProperties().getSedonaSupported(); }
  public boolean getSedonaEnabled() { return getHostProperties().getSedonaEnabled(); }
  public boolean getPlatformSSLSupported() { return getHostProperties().getSslSupported(); }
  public com.tridium.platform.BPlatformSSLSettings getPlatformSSLSettings() { return getHostProperties().getSslSettings(); }

  public BPart getModelPart()
  {
    BGenericPart p = new BGenericPart();
    p.setPartName(getHostProperties().getModelName());
    return p;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRemoteDaemonPlatform.class);

  public BDaemonSession getDaemonSession() { return session; }

  /** Reads the host properties from the daemon: throws when it does not answer. */
  public void checkSession()
    throws Exception
  {
    session.getHostProperties();
  }

  /** The host properties as the daemon last told them. */
  public BHostProperties getHostProperties()
  {
    try
    {
      return session.getHostProperties();
    }
    catch (Exception e)
    {
      // Every getter built on this throws unchecked when the daemon read fails; checkSession()
      // gives the checked exception instead.
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Version texts are cut to their leading dotted numbers, as for the local host.
   */
  public BOsPart getOsPart() { return new BOsPart(getHostProperties().getOsName(), BLocalDaemonPlatform.version(getHostProperties().getOsVersion())); }

  public BArchPart getArchPart() { return new BArchPart(getHostProperties().getHostArch(), BVersion.makeZero()); }

  public BNrePart getNrePart() { return new BNrePart(getHostProperties().getNrePartName(), BLocalDaemonPlatform.version(getHostProperties().getNrePartVersion())); }

  public BVmPart getVmPart()
  {
    BVmPart vm = new BVmPart(getHostProperties().getVmName(), BLocalDaemonPlatform.version(getHostProperties().getVmVersion()));
    vm.setUnspecified(getHostProperties().getIsVmUnspecified());
    return vm;
  }

  public BBrandPart getBrandPart() { return new BBrandPart(getHostProperties().getBrandId(), BVersion.makeZero()); }

  public BComponent getOtherParts()
  {
    BComponent parts = new BComponent();
    // Each part is copied, so adding it here leaves the host properties' own parts in place.
    SlotCursor c = getHostProperties().getParts().getProperties();
    while (c.next(BPart.class)) parts.add(c.property().getName(), ((BPart)c.get()).newCopy());
    return parts;
  }

  /** The platform's module list, one for the platform (read when initialised). */
  public synchronized BModuleList getModuleList()
  {
    // Created once and kept, so every caller shares one list and sees its last init().
    if (moduleList == null) moduleList = new BRemoteModuleList(session);
    return moduleList;
  }

  private BModuleList moduleList;

  public String getHostId() { return getHostProperties().getHostId(); }

  /**
   * The host name comes from the session's host, not from the host properties.
   */
  public String getHostName() { return session.getHost().getHostname(); }

  /**
   * The OS time zone of a remote host is not known here: always BTimeZone.NULL.
   */
  public BTimeZone getOsTimeZone() { return BTimeZone.NULL; }

  public boolean getAllowStationRestart() { return getHostProperties().getAllowStationRestart(); }

  public boolean getNiagaraR2Enabled() { return getHostProperties().getNiagaraR2Enabled(); }

  public BModuleContent getModuleContent() { return getHostProperties().getModuleContent(); }

  private BDaemonSession session;
}

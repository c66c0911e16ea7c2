package com.tridium.install;

import com.tridium.install.part.BArchPart;
import com.tridium.install.part.BBrandPart;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BVmPart;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.LocalSessionUtil;

import javax.baja.naming.BLocalHost;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BLocalDaemonPlatform is this host, described from the running runtime: operating system and
 * processor from the JVM's system properties, the runtime part from the core module, the
 * virtual machine from the JVM, the modules from the registry. It is reached directly, so it
 * needs no daemon to be checked.
 */
public class BLocalDaemonPlatform
  extends BDaemonPlatform
{
  public static BLocalDaemonPlatform getInstance() { return INSTANCE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalDaemonPlatform.class);

  public BDaemonSession getDaemonSession() { return LocalSessionUtil.getLocalSession(); }

  public void checkSession()
    throws Exception
  {
    // Only the home folder is checked; this host is read inside this process, so no daemon is
    // contacted.
    if (!Sys.getBajaHome().isDirectory())
      throw new IllegalStateException("No home folder: " + Sys.getBajaHome());
  }

  public BOsPart getOsPart()
  {
    // os.version is cut to its leading dotted numbers, so "5.15.0-91-generic" gives 5.15.0.
    return new BOsPart(System.getProperty("os.name"), version(System.getProperty("os.version")));
  }

  public BArchPart getArchPart()
  {
    // The processor is named only; its version is always zero.
    return new BArchPart(System.getProperty("os.arch"), BVersion.makeZero());
  }

  public BNrePart getNrePart()
  {
    return new BNrePart("nre", new BVersion(Sys.getBajaModule().getVendorVersion().toString()));
  }

  public BVmPart getVmPart()
  {
    return new BVmPart(System.getProperty("java.vm.name"), version(System.getProperty("java.version")));
  }

  public BBrandPart getBrandPart() { return new BBrandPart(); }

  public BComponent getOtherParts() { return new BComponent(); }

  /**
   * A fresh list on each call; it stays empty until init() reads this process's registry into it.
   */
  public BModuleList getModuleList() { return new BModuleList(); }

  public String getHostId() { return Sys.getHostId(); }

  public String getHostName() { return BLocalHost.INSTANCE.getHostname(); }

  public BTimeZone getOsTimeZone() { return BTimeZone.getLocal(); }

  /**
   * The leading dotted numbers of a version text ("17.0.9+9" gives 17.0.9).
   */
  static BVersion version(String s)
  {
    StringBuffer b = new StringBuffer();
    for (int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      // Stops at the first other character, so "1.8.0_392" gives 1.8.0; s must not be null.
      if (!Character.isDigit(c) && c != '.') break;
      b.append(c);
    }
    String v = b.toString();
    while (v.endsWith(".")) v = v.substring(0, v.length()-1);
    // Trailing dots were dropped just above ("21." gives 21); text with no leading digit, such as
    // "abc", gives zero.
    return v.length() == 0 ? BVersion.makeZero() : new BVersion(v);
  }

  private static final BLocalDaemonPlatform INSTANCE = new BLocalDaemonPlatform();
}

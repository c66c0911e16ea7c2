package com.tridium.platform.tcpip;

import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.SlotCursor;
import javax.baja.xml.XElem;

/**
 * TcpUtil moves TCP/IP host settings to and from their XML form, the form in which a platform
 * daemon answers its "tcpip" request and a distribution carries them:
 * &lt;tcpIpSettings hostName="" readonly=""&gt;&lt;adapter id="" enabled="" ipAddress="" description=""/&gt;...
 */
public final class TcpUtil
{
  /** Takes the settings from their XML form. */
  public static void updateFields(BTcpIpHostSettings settings, XElem x)
  {
    settings.setHostName(x.get("hostName", ""));
    // Missing attributes fall back: no host name gives "", and no readonly attribute gives false.
    settings.setIsReadonly(x.getb("readonly", false));
    // A fresh component replaces the adapters, so adapters the host no longer reports are dropped.
    BComponent adapters = new BComponent();
    XElem[] a = x.elems("adapter");
    for (int i=0; i<a.length; ++i)
    {
      BTcpIpAdapterSettings s = new BTcpIpAdapterSettings();
      s.setAdapterId(a[i].get("id"));
      s.setIsAdapterEnabled(a[i].getb("enabled", true));
      s.setIpAddress(a[i].get("ipAddress", ""));
      // With no description given, the description is the id.
      s.setDescription(a[i].get("description", s.getAdapterId()));
      // The id is escaped so that any id can serve as a slot name.
      adapters.add(SlotPath.escape(s.getAdapterId()), s);
    }
    settings.setAdapters(adapters);
  }

  /** The XML form of the settings. */
  public static XElem getHostSettingsXml(BTcpIpHostSettings settings)
  {
    XElem x = new XElem("tcpIpSettings");
    x.addAttr("hostName", settings.getHostName());
    // Written as "true" or "false", the form updateFields reads back with getb.
    x.addAttr("readonly", String.valueOf(settings.getIsReadonly()));
    SlotCursor c = settings.getAdapters().getProperties();
    // Only adapter settings are written; other children of the adapters are skipped.
    while (c.next(BTcpIpAdapterSettings.class))
    {
      BTcpIpAdapterSettings s = (BTcpIpAdapterSettings)c.get();
      x.addContent(new XElem("adapter").addAttr("id", s.getAdapterId())
        .addAttr("enabled", String.valueOf(s.getIsAdapterEnabled())).addAttr("ipAddress", s.getIpAddress()));
    }
    return x;
  }

  /** Reads the settings of the daemon's host. */
  public static void loadFromSession(BTcpIpHostSettings settings, BDaemonSession session)
    throws Exception
  {
    updateFields(settings, session.sendMessage("tcpip"));
  }

  /** Sends the settings (and the hosts file, if dirty) to the daemon of the session's host. */
  public static void saveToSession(BTcpIpHostSettings settings, BDaemonSession session, boolean hostFileDirty)
    throws Exception
  {
    // The XML is built once, before the message, so the anonymous message carries only a string.
    final String xml = getHostSettingsXml(settings).toString();
    session.sendMessage(new com.tridium.platform.daemon.message.DaemonMessage()
    {
      // The settings travel url-encoded in one parameter; hostsFile is sent as "true" or "false".
      public String getMessageString() { return "tcpip?update=true&hostsFile=" + hostFileDirty + "&settings=" + urlEncode(xml); }
    });
  }

  /**
   * The changed settings with the adapter names the daemon's host has for them now (those of
   * the original settings where the host does not answer).
   */
  public static BTcpIpHostSettings updateAdapterNames(BTcpIpHostSettings original, BDaemonSession session, BTcpIpHostSettings settings)
    throws Exception
  {
    BTcpIpHostSettings current = new BTcpIpHostSettings();
    // Any failure to read falls back to the original settings, so loading never throws out of this
    // method.
    try { loadFromSession(current, session); } catch (Exception e) { current = original; }
    javax.baja.sys.SlotCursor c = current.getAdapters().getProperties();
    while (c.next(BTcpIpAdapterSettings.class))
    {
      BTcpIpAdapterSettings a = (BTcpIpAdapterSettings)c.get();
      // Adapters are matched by slot name, which is the escaped id. A host adapter that the
      // changed settings lack is skipped.
      BTcpIpAdapterSettings mine = (BTcpIpAdapterSettings)settings.getAdapters().get(c.property().getName());
      // Only the description comes from the host. The changed settings are altered in place and
      // returned.
      if (mine != null) mine.setDescription(a.getDescription());
    }
    return settings;
  }

  private TcpUtil() {}
}

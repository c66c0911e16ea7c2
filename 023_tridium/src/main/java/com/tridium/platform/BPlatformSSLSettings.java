package com.tridium.platform;

import javax.baja.sys.BEnumRange;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BPlatformSSLSettings are the SSL settings of a host's platform daemon.
 */
public class BPlatformSSLSettings
  extends BStruct
{
  public static final Property sslEnabled = newProperty(0, false, null);
  public boolean getSslEnabled() { return getBoolean(sslEnabled); }
  public void setSslEnabled(boolean v) { setBoolean(sslEnabled, v, null); }

  public static final Property sslOnly = newProperty(0, false, null);
  public boolean getSslOnly() { return getBoolean(sslOnly); }
  public void setSslOnly(boolean v) { setBoolean(sslOnly, v, null); }

  public static final Property sslPort = newProperty(0, 5011, null);
  public int getSslPort() { return getInt(sslPort); }
  public void setSslPort(int v) { setInt(sslPort, v, null); }

  public static final Property keyAlias = newProperty(0, "", null);
  public String getKeyAlias() { return getString(keyAlias); }
  public void setKeyAlias(String v) { setString(keyAlias, v, null); }

  /** The TLS protocol the daemon uses (its tag as the daemon names it). */
  public static final Property sslAlgType = newProperty(0, BDynamicEnum.make(0, BEnumRange.make(new String[] { "tls" })), null);
  public BDynamicEnum getSslAlgType() { return (BDynamicEnum)get(sslAlgType); }
  public void setSslAlgType(BDynamicEnum v) { set(sslAlgType, v, null); }

  public static final Property requireStrongCipherSuites = newProperty(0, false, null);
  public boolean getRequireStrongCipherSuites() { return getBoolean(requireStrongCipherSuites); }
  public void setRequireStrongCipherSuites(boolean v) { setBoolean(requireStrongCipherSuites, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatformSSLSettings.class);

  /** Takes the settings from the daemon's sslSupported element. */
  public void updateFromXml(XElem elem)
  {
    setSslEnabled(elem.getb("sslEnabled", getSslEnabled()));
    setSslOnly(elem.getb("sslOnly", getSslOnly()));
    setSslPort(elem.geti("sslPort", getSslPort()));
    setKeyAlias(elem.get("keyAlias", getKeyAlias()));
  }
}

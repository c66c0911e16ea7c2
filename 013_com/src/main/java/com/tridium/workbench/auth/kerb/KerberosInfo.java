package com.tridium.workbench.auth.kerb;

import javax.baja.security.kerberos.BKerberosCredentials;

/**
 * KerberosInfo carries what the login dialog knows of a kerberos
 * login: the kerberos realm the host asks for, the station name, and
 * the current credentials of that realm if any.
 */
public class KerberosInfo
{
  /**
   * The realm the host asks for, as given; null until set.
   */
  public String getRealm() { return realm; }
  public void setRealm(String realm) { this.realm = realm; }

  public String getStationName() { return stationName; }
  public void setStationName(String stationName) { this.stationName = stationName; }

  /**
   * Null when there are no credentials for the realm, and until set.
   */
  public BKerberosCredentials getCreds() { return creds; }
  public void setCreds(BKerberosCredentials creds) { this.creds = creds; }

  private String realm;
  private String stationName;
  private BKerberosCredentials creds;
}

// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.cert;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

/**
 * NHostExemption records the answer a user gave for a host whose certificate was not trusted:
 * the host ("name:port"), the certificate, whether it was approved and when; and, once the host
 * shows another certificate, that one as changed.  It travels as a string: host, approved,
 * created (Java time), the certificate and the changed one ("-" for none), separated by spaces.
 */
public class NHostExemption
{
  public static NHostExemption make(String host, NX509Certificate cert, boolean approved)
  {
    return new NHostExemption(host, cert, null, approved, new Date());
  }

  /** The exemption of a string of encodeToString. */
  public static NHostExemption make(String encoded)
    throws Exception
  {
    return decodeFromString(encoded);
  }

  public static NHostExemption decodeFromString(String s)
    throws Exception
  {
    String[] f = s.trim().split(" ");
    NX509Certificate changed = "-".equals(f[4]) ? null : NX509Certificate.make(NX509Certificate.decodeFromString(f[4]));
    return new NHostExemption(URLDecoder.decode(f[0], "UTF-8"), NX509Certificate.make(NX509Certificate.decodeFromString(f[3])),
                              changed, Boolean.valueOf(f[1]).booleanValue(), new Date(Long.parseLong(f[2])));
  }

  public String encodeToString()
    throws Exception
  {
    return URLEncoder.encode(host, "UTF-8") + ' ' + approved + ' ' + created.getTime() + ' '
      + NX509Certificate.encodeToString(cert.getCertificate()) + ' '
      + (changed == null ? "-" : NX509Certificate.encodeToString(changed.getCertificate()));
  }

  public String getHost() { return host; }
  public NX509Certificate getCertificate() { return cert; }
  public NX509Certificate getChanged() { return changed; }
  public void setChanged(NX509Certificate changed) { this.changed = changed; }
  public boolean getApproved() { return approved; }
  public Date getCreated() { return created; }
  public String toString() { return host; }

  private NHostExemption(String host, NX509Certificate cert, NX509Certificate changed, boolean approved, Date created)
  {
    this.host = host;
    this.cert = cert;
    this.changed = changed;
    this.approved = approved;
    this.created = created;
  }

  private final String host;
  private final NX509Certificate cert;
  private NX509Certificate changed;
  private final boolean approved;
  private final Date created;
}

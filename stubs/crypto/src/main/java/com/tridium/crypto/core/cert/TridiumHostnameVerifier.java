// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.cert;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Whether a certificate names a host: by its subject alternative names (DNS names, with a
 * leading "*." for one label, and IP addresses), else by the common names of its subject;
 * letter case aside.
 */
public class TridiumHostnameVerifier
{
  public static boolean verify(String hostName, X509Certificate[] chain)
    throws Exception
  {
    if (hostName == null || chain == null || chain.length == 0) return false;
    X509Certificate cert = chain[0];
    Collection alts = cert.getSubjectAlternativeNames();
    boolean hadNames = false;
    if (alts != null)
      for (Iterator it = alts.iterator(); it.hasNext(); )
      {
        List alt = (List)it.next();
        int type = ((Integer)alt.get(0)).intValue();
        if (type != 2 && type != 7) continue; // dNSName, iPAddress
        hadNames = true;
        if (matches(hostName, (String)alt.get(1))) return true;
      }
    if (hadNames) return false;
    List rdns = new LdapName(cert.getSubjectX500Principal().getName()).getRdns();
    for (int i=0; i<rdns.size(); ++i)
    {
      Rdn rdn = (Rdn)rdns.get(i);
      if (rdn.getType().equalsIgnoreCase("CN") && matches(hostName, String.valueOf(rdn.getValue()))) return true;
    }
    return false;
  }

  static boolean matches(String host, String name)
  {
    if (name.startsWith("*."))
    {
      int dot = host.indexOf('.');
      return dot > 0 && host.substring(dot).equalsIgnoreCase(name.substring(1));
    }
    return host.equalsIgnoreCase(name);
  }
}

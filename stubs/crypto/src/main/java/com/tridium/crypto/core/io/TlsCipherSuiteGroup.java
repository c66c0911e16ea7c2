// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.io;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * A TlsCipherSuiteGroup names a set of TLS cipher suites (by their
 * standard names) that a server socket may use.
 */
public abstract class TlsCipherSuiteGroup
{
  /**
   * The standard names of the cipher suites in this group, most
   * preferred first.
   */
  public abstract String[] getCipherSuites();

  /**
   * The suites of this group that the running JVM supports, in the
   * group's order.
   */
  public String[] getEnabledCipherSuites()
  {
    SSLServerSocketFactory f = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
    HashSet<String> supported = new HashSet<String>(Arrays.asList(f.getSupportedCipherSuites()));
    ArrayList<String> acc = new ArrayList<String>();
    String[] wanted = getCipherSuites();
    for (int i=0; i<wanted.length; ++i)
      if (supported.contains(wanted[i])) acc.add(wanted[i]);
    return acc.toArray(new String[acc.size()]);
  }

  public String toString()
  {
    return getClass().getName() + Arrays.toString(getCipherSuites());
  }
}

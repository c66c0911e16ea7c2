// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.NHostExemption;

import java.util.Enumeration;

/**
 * The host exemptions: certificates that a user accepted for a host although they were not
 * trusted, keyed by the host.
 */
public interface ICoreExemptionStore
{
  /** The exemptions, NHostExemption objects. */
  public Enumeration exemptions() throws Exception;
  /** The exemption of the host, or null. */
  public NHostExemption getExemption(String host) throws Exception;
  public void setExemption(NHostExemption exemption) throws Exception;
  public void deleteExemption(String host) throws Exception;
  public long getLastModified() throws Exception;
  public void load() throws Exception;
  public void save() throws Exception;
}

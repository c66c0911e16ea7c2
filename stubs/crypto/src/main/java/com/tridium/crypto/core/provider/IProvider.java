// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.provider;

import java.util.Enumeration;

/**
 * A cryptographic provider installed in the JVM: its name, version, description and the
 * sections (IProviderSection) of what it offers.
 */
public interface IProvider
{
  public String getName();
  public double getVersion();
  public String getDescription();
  /** The sections of this provider, IProviderSection objects. */
  public Enumeration sections();
}

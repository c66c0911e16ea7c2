// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.provider;

import java.util.Enumeration;

/**
 * One kind of service of a provider (for example "Cipher"): its entries, IProviderEntry objects.
 */
public interface IProviderSection
{
  public String getName();
  public Enumeration entries();
}

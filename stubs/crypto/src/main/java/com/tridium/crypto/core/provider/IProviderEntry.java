// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.provider;

/**
 * One service of a provider: its algorithm (the key) and the class that implements it.
 */
public interface IProviderEntry
{
  public String getKey();
  public String getValue();
}

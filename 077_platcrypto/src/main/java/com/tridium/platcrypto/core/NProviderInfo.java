package com.tridium.platcrypto.core;

import com.tridium.crypto.core.io.ICoreProviderInfo;
import com.tridium.crypto.core.provider.IProvider;

import java.util.Enumeration;

/**
 * NProviderInfo is a proxy to an ICoreProviderInfo; every call is delegated
 * to the wrapped provider info.
 */
public class NProviderInfo
  implements IProviderInfo, ICoreProviderInfo
{
//////////////////////////////////////////////////////////////////////////
// Public
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Returns the aliases of the providers that are installed
   */
  public Enumeration providers()
    throws Exception
  {
    // Delegates directly to the wrapped provider info, so the enumeration and any exception come
    // from it unchanged.
    return providerInfo.providers();
  }
  
  /**
   * Retrieve the installed provider with the specified alias.
   *
   * @param  alias  the alias of the desired provider.
   * @return the provider info
   */
  public IProvider getProvider(String alias)
    throws Exception
  {
    return providerInfo.getProvider( alias );
  }
  
//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////
  
  public NProviderInfo(ICoreProviderInfo providerInfo)
  {
    // The provider info is held as given and not checked; a null argument makes every later call
    // throw NullPointerException.
    this.providerInfo = providerInfo;
  }
  
//////////////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////////////// 
  
  private ICoreProviderInfo providerInfo;
}

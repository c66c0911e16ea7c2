package com.tridium.platcrypto.daemon;

import com.tridium.crypto.core.io.ICoreProviderInfo;
import com.tridium.crypto.core.provider.IProvider;
import com.tridium.crypto.core.provider.NProvider;
import com.tridium.platcrypto.daemon.messages.GetProviderMessage;
import com.tridium.platform.daemon.BDaemonSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Provider information of a remote platform daemon, accessed by sending
 * provider messages over the daemon session.
 */
public class BPlatProviderInfo
  extends BPlatCryptoBase
  implements ICoreProviderInfo
{
//region Type
  /**
   * The <code>Type</code> of BPlatProviderInfo.
   */
  public static final Type TYPE = Sys.loadType(BPlatProviderInfo.class);
  
  /**
   * @return  The <code>Type</code> for instances of BPlatProviderInfo.
   */
  @Override
  public Type getType() { return TYPE; }
//endregion Type 
  
  /**
   * Get the provider with the specified name from the daemon.
   * 
   * @param name -- the desired provider's name
   * @return the provider matching that name, null if the daemon returned
   *         none.
   */
  public IProvider getProvider(String name)
    throws Exception
  {
    XElem[] providerElems =
      XParser.make(
        getDaemonSession().getInputStream(
          new GetProviderMessage(name))).parse().elems("provider");
    
    if (providerElems == null || providerElems.length <= 0)
      return null;
    else
    {
      // Only the first provider element is decoded; any further ones are ignored.
      return NProvider.decodeFromString(providerElems[0].text().string());
    }
  }

  /**
   * @return an enumeration with every provider returned by the daemon
   */
  public Enumeration providers()
    throws Exception
  {
    // Sending the message with no name asks for every provider, and each one returned is kept.
    XElem[] providerElems =
      XParser.make(
        getDaemonSession().getInputStream(
          new GetProviderMessage())).parse().elems("provider");
    
    List providers = new ArrayList();
    // An empty reply gives an empty enumeration, never null.
    if (providerElems != null && providerElems.length > 0)
    {
      for (int i = 0; i < providerElems.length; i++)
      {
        IProvider provider = 
          NProvider.decodeFromString(providerElems[i].text().string());
        providers.add(provider);
      }
    }
    
    return Collections.enumeration(providers);
  }
  
  ////////////////////////////////////////////////////////////////
  // Construction 
  ////////////////////////////////////////////////////////////////

  public BPlatProviderInfo()
    throws UnsupportedOperationException
  {
    // There is no usable no-argument constructor, because lookups need a daemon session.
    throw new UnsupportedOperationException();
  }

  public BPlatProviderInfo(BDaemonSession session)
  {
    super(session);
  }
}

package com.tridium.platcrypto.core;

import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.io.ICoreExemptionStore;

import java.io.IOException;
import java.util.Enumeration;

/**
 * NExemptionStore is a front-end to an ICoreExemptionStore; every call is
 * delegated to the wrapped store.
 */
public class NExemptionStore
  implements ICoreExemptionStore
{
  /**
   * Returns enumeration of exemption entries.
   *
   * @return enumeration of NHostExemption objects
   */
  public Enumeration exemptions()
    throws Exception
  {
    // Results and exceptions pass straight through from the wrapped store; this class adds no
    // checks or caching of its own.
    return exemptionStore.exemptions();
  }
  
  /**
   * Get the NHostExemption entry for the specified alias.
   *
   * @param  alias  the alias for the exemption you want
   * @return NHostExemption for the specified alias
   */
  public NHostExemption getExemption(String alias)
    throws Exception
  {
    return exemptionStore.getExemption( alias );
  }
  
  /**
   * Set the exemption entry.
   *
   * @param  exemption  NHostExemption representing the certificate to add
   */
  public void setExemption(NHostExemption exemption)
    throws Exception
  {
    // Changes made here reach the wrapped store only; nothing is persisted until save is called.
    exemptionStore.setExemption( exemption );
  }
  
  /**
   * Remove the specified exemption entry.
   *
   * @param  alias  the alias of the exemption to remove
   */
  public void deleteExemption(String alias)
    throws Exception
  {
    exemptionStore.deleteExemption( alias );
  }
  
  /**
   * Returns the date and time the exempted certificates were
   * last modified.
   *
   * @return time the exemptions were last modified (Java time)
   */
  public long getLastModified()
    throws Exception
  {
    // Java time means milliseconds since the epoch, as taken from the wrapped store.
    return exemptionStore.getLastModified();
  }
  
  /**
   * Loads the exempted certificates.
   */
  public void load()
    throws Exception
  {
    exemptionStore.load();
  }
  
  /**
   * Saves the exempted certificates.
   *
   * @exception Exception thrown if not successful.
   */
  public void save()
    throws IOException, Exception
  {
    exemptionStore.save();
  }
  
//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////
  
  public NExemptionStore(ICoreExemptionStore es)
  {
    // The store is held as given and not checked; a null argument makes every later call throw
    // NullPointerException.
    this.exemptionStore = es;
  }
  
//////////////////////////////////////////////////////////////////////////
// private
//////////////////////////////////////////////////////////////////////////
  
  private ICoreExemptionStore exemptionStore;
}

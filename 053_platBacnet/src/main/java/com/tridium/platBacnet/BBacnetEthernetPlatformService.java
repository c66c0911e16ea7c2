package com.tridium.platBacnet;

import com.tridium.platform.BPlatformService;

import java.util.Vector;

import javax.baja.log.Log;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Ethernet Base PlatformService.
 *
 */
public abstract class BBacnetEthernetPlatformService extends BPlatformService
{
////////////////////////////////////////////////////////////////
// Constructor & Fields
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public BBacnetEthernetPlatformService()
  {
    // The description text comes from the lexicon under the key bacnetPlatformService.description.
    initFields();
    setPlatformServiceDescription(getLexicon().getText("bacnetPlatformService.description"));
  }
  
  /**
   * Initialize the instance fields.
   */
  private void initFields()
  {
    this.librariesLoaded = false;
    this.debug           = false;
  }
  

////////////////////////////////////////////////////////////////
// BObject Overrides
////////////////////////////////////////////////////////////////

  /**
   * Return this object's Baja Runtime Type.
   *
   * @return this object's Baja Runtime Type.
   */  
  public Type getType() { return TYPE; }
  
  /**
   * Initialize this object.
   */  
  public void init()
  {
    try
    {
      // A load failure here is only logged, so the service still starts, and the failure surfaces
      // again on the next getAdapterChoices call.
      checkLibrariesLoaded();
    }
    catch (Throwable e)
    {
       log.error("Can't load BACnet Ethernet libraries", e);
    }
  }
  
////////////////////////////////////////////////////////////////
// BPlatformService Overrides
////////////////////////////////////////////////////////////////

  /**
   * Open an adapter on this platform service with the given name.
   *
   * @return The adapter matching the name.
   */  
  public abstract BacnetEthernetAdapter openAdapter(String adapterName);
  
  /**
   * Return the license feature required for this platform service.
   */
  public String getLicenseFeature() { return "bacnet"; }
  
  /**
   * Callback when serviceStopped.
   */
  public void serviceStopped()
    throws Exception
  {
    super.serviceStopped();
  }

////////////////////////////////////////////////////////////////
// Libraries
////////////////////////////////////////////////////////////////

  /**
   * Load libraries.
   */
  protected void loadLibraries()
  {
  }
  
  /**
   * Load the BACnet libraries.  This call is made by the
   * init() method as well as on our other calls back to the native
   * code.  This allows the service to fail on getAdapterChoices* if
   * the libraries are missing.
   */
  private final void checkLibrariesLoaded()
  {
    // The flag is set only after loadLibraries returns. A subclass that throws will be retried on
    // every call, and one that swallows its own error is marked loaded anyway.
    if (librariesLoaded) return;
    loadLibraries();
    librariesLoaded = true;
  }

  /**
   * Get the adapter choices.
   */
  public final void getAdapterChoices(Vector names, Vector descriptions, Vector identifiers)
    throws Exception
  {
    // Libraries are checked before any native query, so a missing library fails here rather than
    // inside queryForAdapters.
    checkLibrariesLoaded();
    queryForAdapters(names, descriptions, identifiers);
  }
  
  /**
   * Query for BACnet adapters.
   */
  protected abstract void queryForAdapters(Vector names, Vector descriptions, Vector identifiers)
    throws Exception;
  
////////////////////////////////////////////////////////////////
// BoundedService Overrides
////////////////////////////////////////////////////////////////
  
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
  
////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  static void d(String s) { System.out.println(s); }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BBacnetEthernetPlatformService.class);
  
  /**
   * These private copies match the values in EthernetConst, which subclasses and adapters read
   * instead.
   */
  private static final int LLC_LENGTH_OFFSET = 12;
  private static final int DSAP_OFFSET = 14;
  private static final int SSAP_OFFSET = 15;
  private static final int LLC_CONTROL_OFFSET = 16;
   
  private boolean librariesLoaded;
  private boolean debug;
  
  protected static final Log log = Log.getLog("bacnet.link.ethernet");
}

package com.tridium.platBacnet;

import com.tridium.platform.BOperatingSystemEnum;

import java.util.Vector;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BBacnetEthernetPlatformServiceWin32 extends BBacnetEthernetPlatformService
{
  public static final Type TYPE = Sys.loadType(BBacnetEthernetPlatformServiceWin32.class);
  private static Lexicon lex = Lexicon.make("platBacnet");
  private static final String WINPCAP_IS_MISSING = lex.getText("winpcap.is.missing");
 
  // windows pcap specific
  private static final String PCAP_ADAPTER_PREFIX = "rpcap://";

  /**
   * Static, so the library is loaded at most once per JVM even across several service instances;
   * it stays false after a failed load, so a later call tries again.
   */
  private static boolean nativesLoaded = false;
  
  public Type getType() { return TYPE; }
  
  public boolean isValidPlatform()
  {
    return BOperatingSystemEnum.isOS(BOperatingSystemEnum.windows);
  }
  
  protected void loadLibraries()
  {
    if (!nativesLoaded)
    {
      try
      {
        log.trace("Loading bacEther native library");
        System.loadLibrary("pcapBacEther");
        log.trace("Loaded bacEther native library");
        nativesLoaded = true;
      }
      catch (UnsatisfiedLinkError e)
      {
        // A link error is rethrown as a runtime exception carrying the lexicon's missing-library
        // text, so getAdapterChoices fails with that message.
        throw new BajaRuntimeException(WINPCAP_IS_MISSING);
      }
      catch (Throwable t)
      {
        log.warning("Cannot load bacEther native library", t);
      }
    }
  }
  
  public BacnetEthernetAdapter openAdapter(String adapterName)
  {
    return new BacnetEthernetAdapterWin32(adapterName);
  }
  
  protected void queryForAdapters(Vector names, Vector descriptions, Vector identifiers)
    throws Exception
  {
    BacnetEthernetAdapterWin32.queryForAdapters(names, descriptions, identifiers);
    for (int i = 0; i < identifiers.size(); i++)
    {
      String id = (String)identifiers.get(i);
      if (id != null && id.startsWith(PCAP_ADAPTER_PREFIX))
      {
        identifiers.setElementAt(id.substring(PCAP_ADAPTER_PREFIX.length()), i);
      }
    }
  }

}

/*
 * Device network for relational databases that also runs as a service, holding shared security
 * settings and naming BRdbms as its device type and BRdbmsFolder as its folder type. When the
 * service starts and the network is operational, it adds an "sql" channel to the prototype Fox
 * channel registry if that name is free. When the service stops, it removes whatever is registered
 * under "sql". Registry failures are logged to the "rdb" log rather than thrown.
 */
package javax.baja.rdb;

import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.rdb.aes.BRdbSecuritySettings;
import com.tridium.rdb.fox.BSqlSchemeChannel;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.log.Log;
import javax.baja.status.BStatus;
import javax.baja.sys.BIService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRdbmsNetwork extends BDeviceNetwork implements BIService
{

  /** the key that passwords stored in the databases are encrypted with */
  public static final Property rdbSecuritySettings = newProperty(0, new BRdbSecuritySettings(), null);
  public BRdbSecuritySettings getRdbSecuritySettings() { return (BRdbSecuritySettings)get(rdbSecuritySettings); }
  public void setRdbSecuritySettings(BRdbSecuritySettings v) { set(rdbSecuritySettings, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsNetwork.class);

  
  @Override
  public Type getDeviceType() { return BRdbms.TYPE; }

  @Override
  public Type getDeviceFolderType() { return BRdbmsFolder.TYPE; }

  public Type[] getServiceTypes()
  {
    return serviceTypes;
  }
  
  /**
   * This array is the same instance getServiceTypes returns, so every caller shares it.
   */
  private static Type[] serviceTypes = { BRdbmsNetwork.TYPE };
  public static final Log log = Log.getLog("rdb");

  @Override
  public void serviceStarted()
  {
    // A disabled, faulted or fatally faulted network starts without registering the channel.
    if (isOperational())
    {
      try
      {
        BFoxChannelRegistry channelRegistry = BFoxChannelRegistry.getPrototype();
        
        // Checking first keeps any channel already under this name instead of replacing it.
        if ( channelRegistry.get( "sql" ) == null )
        {
          BSqlSchemeChannel sqlChannel = new BSqlSchemeChannel();
          channelRegistry.add( "sql", sqlChannel );
        }
      }
      catch (Exception e)
      {
        log.error( "Unable to add BSqlSchemeChannel. " + e.getLocalizedMessage(), e );
      }
    }
  }

  @Override
  public void serviceStopped() throws Exception
  {
    try
    {
      BFoxChannelRegistry channelRegistry = BFoxChannelRegistry.getPrototype();
      
      // Removal is not gated on isOperational, so a channel added while operational is still
      // removed if the network has since become disabled or faulted.
      if ( channelRegistry.get( "sql" ) != null )
        channelRegistry.remove( "sql" );

    }
    catch (Exception e)
    {
      log.error( "Unable to remove BSqlSchemeChannel. " + e.getLocalizedMessage(), e );
    }
  }
  
  public final boolean isOperational()
  {
    BStatus status = getStatus();
    
    return !isFatalFault() && !status.isDisabled() && !status.isFault();
  }
  
}

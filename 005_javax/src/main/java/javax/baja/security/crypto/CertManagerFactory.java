package javax.baja.security.crypto;

import com.tridium.sys.Nre;

import java.lang.reflect.Method;

import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Static Factory providing
 * programmatic access to the certificate store.
 *
 */
public class CertManagerFactory
{

  private static Log log = Log.getLog("crypto");


  /**
   * Cached once found and never cleared, so later calls skip the environment checks.
   */
  private static ICryptoManagerEx instance = null;
  /**
   * Guards every read and write of instance.
   */
  private static Object mutex = new Object();

  /** 
   * Allow applications to query whether the Certificate
   * Manager has been installed.
   * <p>
   * The Certificate Manager is used to create SSL socket factories.
   * <p>
   * In a remotely hosted applet, <code>WbAppletCertManager</code> is used.
   *
   */
  public static boolean isCertManagerActive()
  {
    try {
      // Throws if the service is missing, and returns null while the station is not running.
      // Either case reports false.
      getInstanceEx();
      synchronized(mutex) {
        if( instance!=null ) {
          return true;
        }
      }
    }
    catch(Exception e) {
    }
    return false;
  }

  /** 
   * Get an instance of the certificate store.
   * <p>
   * The hosting platform may be a client or server.
   * In a station, the certificate store is an installed service.
   *
   */
  public static ICryptoManager getInstance()
    throws Exception
  {
    // hide rich interface behind interface
    return getInstanceEx();
  }

  /**
   * Get the certificate manager, or null if the station is not yet running.
   */
  public static ICryptoManagerEx getInstanceEx()
    throws Exception
  {
    synchronized(mutex) {
      if( instance==null ) {
        // There are three hosts. A station reads the installed service, a remote boot environment
        // uses the applet manager, and anything else uses the workbench manager.
        if( Nre.stationHome!=null ) {
          BComponent service = null;
          // The station object does not exist until services have loaded.
          if( Sys.getStation()==null )
            throw new NotRunningException( "station hasn't finished loading services, can't retrieve ICryptoManagerEx instance" );
          // Returns null without caching, so a later call looks the service up again.
          if( !Sys.getStation().isRunning() )
            return instance;
          service = Sys.getService(Sys.getType("platCrypto:CertManagerService"));
          if( service !=null ) {
            // Throws ClassCastException if the registered service does not implement
            // ICryptoManagerEx.
            instance = (ICryptoManagerEx)service;
          }
          if( instance==null ) {
              throw new ServiceNotFoundException("unable to find CertManagerService");
          }
        }
        else if( Nre.bootEnv.isRemote() ) {
          Type type = Sys.getType("platCrypto:WbAppletCertManager");
          // make() returns null on any reflective failure, which the check below turns into
          // ServiceNotFoundException.
          instance = CertManagerFactory.make(type.getTypeClass());
          if( instance==null ) {
            throw new ServiceNotFoundException("unable to find WbAppletCertManager instance");
          }
        }
        else { // baja wb case
          Type type = Sys.getType("platCrypto:WbCertManager");
          instance = CertManagerFactory.make(type.getTypeClass());
          if (instance == null) {
            throw new ServiceNotFoundException("unable to find WbCertManager instance");
          }
        }
      }
      return instance;
    }
  }


  private static final ICryptoManagerEx make(Class type)
  {
    try
    {
      // A null parameter list selects a public no-argument make(). For a static method, invoke
      // ignores the receiver.
      Method m = type.getMethod("make", null);
      return (ICryptoManagerEx)m.invoke(type, null);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // The stack trace above is always printed, but this log entry appears only with trace on.
      if( log.isTraceOn() ) {
        log.error(new StringBuffer().append("unable to call make on ").append(type.getName()).toString(), e);
      }
      return null;
    }
  }

}

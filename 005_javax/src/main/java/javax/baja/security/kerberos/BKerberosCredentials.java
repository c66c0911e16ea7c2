/*
 * Wraps a Kerberos GSSCredential as a Baja struct that serves as user credentials. The username
 * and realm come from splitting the credential's principal name at its first '@'. Expiry is read
 * from the remaining lifetime. The credential is turned into bytes and back with Java object
 * serialization. A GSSException from a name or lifetime lookup is rethrown as an
 * AuthenticationException, and a null credential makes these getters return null and isExpired
 * return false.
 */
package javax.baja.security.kerberos;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.security.BIUserCredentials;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

/**
 * Baja encapsulation of Kerberos GSSCredential
 *
 */
public class BKerberosCredentials extends BStruct implements BIUserCredentials
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Type TYPE = Sys.loadType(BKerberosCredentials.class);

  @Override
  public Type getType() { return TYPE; }
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  GSSCredential credentials;
  /**
   * Filled lazily by getUsername; nothing in this class clears it afterwards, so later calls
   * return the first extracted name.
   */
  private String username = null;
  
  //////////////////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////////////////
  
  /**
   * Constructor.
   *
   */
  public BKerberosCredentials()
  {
    credentials = null;
  }
  
  /**
   * Constructor.
   *
   */
  public BKerberosCredentials( GSSCredential cred )
  {
    credentials = cred;
  }
  
  /**
   * Return the GSSCredential object.
   *
   */
  public GSSCredential getCredential()
  {
    return credentials;
  }
  
  /**
   * Get the username.
   *
   */
  public String getUsername(  )
  {
    if( credentials == null )
    {
      return null;
    }
    if( username == null )
    {
      try
      {
        String s = credentials.getName().toString();
        int i = s.indexOf("@");
        if( i > -1 ) // strip off realm if present
        {
          s = s.substring( 0, i );
        }
        username = s;
      }
      catch( GSSException ge )
      {
        throw new AuthenticationException( "Could not extract username from credentials" ); 
      }
    }
    return username;
  }
  
  /**
   * Return the kerberos realm.
   *
   */
  public String getRealm()
  {
    if( credentials == null )
    {
      return null;
    }
    try
    {
      String s = credentials.getName().toString();
      int i = s.indexOf("@");
      if( i > -1 ) 
      {
        return s.substring( i+1 );
      }
      else
      {
        return null;
      }
    }
    catch( GSSException ge )
    {
      throw new AuthenticationException( "Could not extract realm name from credentials" );
    }
  }

  /**
   * Return true if the credentials have expired.
   *
   */
  public boolean isExpired()
  {
    if( credentials == null )
    {
      return false;
    }
    try
    {
      // Only a lifetime of exactly zero counts as expired, so a credential with
      // GSSCredential.INDEFINITE_LIFETIME is never reported expired.
      return (credentials.getRemainingLifetime() == 0);
    }
    catch( GSSException ge )
    {
      throw new AuthenticationException( "Could not extract remaining lifetime from credentials" ); 
    }
  }
  
  /**
   * Invalidate (destroy) the credentials if possible.
   *
   */
  public void destroyTicket()
  {
    try
    {
      // Dispose failures are swallowed, so callers cannot tell whether the credential was actually
      // destroyed.
      credentials.dispose();
    }
    catch( GSSException ge ) {}
  }
  
  //////////////////////////////////////////////////////////////////////////
  // BIUserCredentials
  //////////////////////////////////////////////////////////////////////////
  
  /**
   * Create an instance of the class from the encoded credentials.
   *
   */
  public BICredentials decodeCredentials( byte[] data ) throws IOException
  {
    // The decoded credential is placed in a fresh copy; this instance is left unchanged.
    BKerberosCredentials kc = (BKerberosCredentials)newCopy();
    try
    {
      ByteArrayInputStream bin = new ByteArrayInputStream( data );
      ObjectInputStream ois = new ObjectInputStream( bin );
      // only the GSSCredential that encodeCredentials writes may be read back
      ois.setObjectInputFilter( info -> info.serialClass() == null ? ObjectInputFilter.Status.UNDECIDED
        : GSSCredential.class.isAssignableFrom( info.serialClass() ) ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED );
      // A stream naming any class that is not a GSSCredential is rejected by the filter, which
      // surfaces as an InvalidClassException (an IOException) before this cast.
      kc.credentials = (GSSCredential)ois.readObject();
    }
    catch( ClassNotFoundException cnfe ) 
    { 
      // A missing class is only printed; the copy is still returned without its credentials field
      // having been set from the stream.
      cnfe.printStackTrace(); 
    }
    return kc;
  }
  
  /**
   * Return the encoded credentials for this object.
   *
   */
  public byte[] encodeCredentials() throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream( bout );
    // Uses standard Java serialization, the same format decodeCredentials reads back; a null
    // credential is written as a null reference.
    oos.writeObject( credentials );
    oos.flush();
    byte[] b = bout.toByteArray();
    bout.close();
    return b;
  }
  
}

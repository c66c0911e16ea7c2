package javax.baja.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  Java object to encapsulate username/session id
 *  credentials using baja components.
 */
public class BHttpFoxCredentials
  extends    BStruct
  implements BIUserCredentials
{

  public static final Property username    = newProperty(0, BString.DEFAULT, null);
  public static final Property sessionId   = newProperty(0, BString.DEFAULT, null);

////////////////////////////////////////////////////////////////
//Property Accessors
////////////////////////////////////////////////////////////////

/**
 * Get the Username.  Does not include the password!!!!
 * @return String Value of property.
 */
public String getUsername () { return getString(username); }
/**
 * Set the Username.
 * @param v String to be set as the new value
 */
public void setUsername (String v) { setString(username, v, null); }

/**
 * Get the HTTPfox Session ID.
 * @return String Value of property.
 */
public String getSessionId () { return getString(sessionId); }
/**
 * Set the HTTPfox Session ID.
 * @param v String to be set as the new value
 */
public void setSessionId (String v) { setString(sessionId, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

/**
 * @return Type of this object
 */
public Type getType() { return TYPE; }
/**
 * The static Type instance.
 */
public static final Type TYPE = Sys.loadType(BHttpFoxCredentials.class);

////////////////////////////////////////////////////////////////
// BIUserCredentials
////////////////////////////////////////////////////////////////

/**
 * encodeCredentials
 * @return byte[] The source of the credentials
 */
public byte[] encodeCredentials() throws IOException
{
  // Writes the username first and then the session id; decodeCredentials reads them back in the
  // same order.
  ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
  DataOutputStream dataOutput = new DataOutputStream(byteStream);
  BString.make(getUsername()).encode(dataOutput);
  BString.make(getSessionId()).encode(dataOutput);
  dataOutput.flush();
  return byteStream.toByteArray();
}

/**
 * decodeCredentials
 * @param   bytes The source of the credentials
 * @return  BICredentials   Decoded object.
 */
public BICredentials decodeCredentials(byte[] bytes) throws IOException
{
  ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
  DataInputStream dataInput = new DataInputStream(byteStream);
  // Decodes into a copy, so this instance is not changed.
  BHttpFoxCredentials credentials = (BHttpFoxCredentials)newCopy();
  credentials.set(username, (BValue)BString.DEFAULT.decode(dataInput));
  credentials.set(sessionId, (BValue)BString.DEFAULT.decode(dataInput));
  return credentials;
} // decodeCredentials

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  public BHttpFoxCredentials() {}
  /**
   * Null arguments go straight to setString.
   */
  public BHttpFoxCredentials(String user, String sessionid)
  {
    setUsername(user);
    setSessionId(sessionid);
  }

} // BHttpFoxCredentials

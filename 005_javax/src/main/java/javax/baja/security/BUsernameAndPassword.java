/*
 * Holds a username and a password as struct properties and converts the pair to bytes and back for
 * credential exchange. encodeCredentials writes the username as a BString, then the password
 * encoded with Context.encrypt. decodeCredentials reads both values back in that same order into a
 * new copy, leaving this instance unchanged.
 */
package javax.baja.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUsernameAndPassword is a username and password pair used as
 * credentials for password-based authentication.
 */
public class BUsernameAndPassword
  extends BStruct
  implements BIUserCredentials
{

  public static final Property username = newProperty(0, BString.DEFAULT,
    null);
  public static final Property password = newProperty(0, BPassword.DEFAULT,
    null);

//////////////////////////////////////////////////////////////////////////
// Accessors
//////////////////////////////////////////////////////////////////////////
  
  public String getUsername() { return getString(username); }
  public void setUsername(String val) { setString(username,val,null); }
  
  /**
   * The cast holds as long as the password slot only receives BPassword values, as the setters and
   * decoder here store.
   */
  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword val) { set(password,val,null); }

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BUsernameAndPassword.class);  
  public Type getType() { return TYPE; }

//////////////////////////////////////////////////////////////////////////
// BIUserCredentials
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Encode username and password into a byte array.
   */
  public byte[] encodeCredentials()
    throws IOException
  {
    ByteArrayOutputStream byteout = new ByteArrayOutputStream();
    DataOutputStream dataout = new DataOutputStream(byteout);
    BString.make(getUsername()).encode(dataout);
    // The password is written after the username; decodeCredentials depends on this order.
    getPassword().encode(dataout, Context.encrypt);
    // Pushes every written byte into byteout before its contents are copied out.
    dataout.flush();

    byte[] ba = byteout.toByteArray();
    return ba;  
  }

  /**
   * Construct new instance of username and password from byte array.
   */
  public BICredentials decodeCredentials(byte[] raw)
    throws IOException
  {
    ByteArrayInputStream bytein = new ByteArrayInputStream(raw);
    DataInputStream datain = new DataInputStream(bytein);

    // Decoded values go onto a fresh copy, so the receiver can serve as a template and stay
    // untouched.
    BUsernameAndPassword copy = (BUsernameAndPassword)newCopy();
    // Reads must follow the encode order: username first, then password; swapping them would
    // misread the stream.
    copy.set(username, (BValue)(BString.DEFAULT.decode(datain)));
    copy.set(password, (BValue)(BPassword.DEFAULT.decode(datain)));
    return copy;
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  /** Constructor. */
  public BUsernameAndPassword()
  {
  }
  
  /** Constructor. */
  public BUsernameAndPassword(String username, BPassword password)
  {
    setUsername(username);
    setPassword(password);
  }
  
  /** Constructor. */
  public BUsernameAndPassword(String username, String plainPassword)
  {
    // Plain text is wrapped by BPassword.make before being stored, so the property always holds a
    // BPassword.
    this(username, BPassword.make(plainPassword));
  }

}

/*
 * Carries a username and an email as struct properties and serialises them as credentials.
 * encodeCredentials writes the username's BString encoding and then the email's into a byte array.
 * decodeCredentials reads them back in that order into a fresh instance from newCopy(). Because
 * both sides depend on this field order, a change to either method must be mirrored in the other.
 */
package com.tridium.user;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.baja.security.BICredentials;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRetrievePasswordCredential
  extends BStruct
  implements BICredentials, BIUserCredentials
{
  /**
   * Both properties default to BString.DEFAULT until set.
   */
  public static final Property username = newProperty(0, BString.DEFAULT, null);
  public static final Property email = newProperty(0, BString.DEFAULT, null);
  public static final Type TYPE = Sys.loadType(BRetrievePasswordCredential.class);

  public String getUsername() { return getString(username); }
  public void setUsername(String v) { setString(username, v, null); }

  public String getEmail() { return getString(email); }
  public void setEmail(String v) { setString(email, v, null); }


  @Override
  public Type getType() { return TYPE; }

  ///////////////////////////////////////////////////////////////
  //  javax.baja.security.BICredentials
  ///////////////////////////////////////////////////////////////

  /**
   * Encode this object's username and email into a {@code byte[]}.
   *
   * @return the encoded username followed by the encoded email.
   * @throws IOException if there was a problem encoding this object's username or email.
   */
  public byte[] encodeCredentials()
    throws IOException
  {
    // The byte layout is the BString encoding of the username followed immediately by that of the
    // email, with no length prefix or separator between them.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(baos);

    BString.make(getUsername()).encode(dataOut);
    BString.make(getEmail()).encode(dataOut);

    // Flushing before toByteArray() ensures everything written through dataOut has reached baos.
    dataOut.flush();

    return baos.toByteArray();
  }

  /**
   * Decode a username and email written by {@code encodeCredentials}
   * into a new copy of this object.
   */
  public BICredentials decodeCredentials(byte[] b)
    throws IOException
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(b);
    DataInputStream dataIn = new DataInputStream(bais);

    // The decoded values go into a new instance, and this object is left unchanged.
    BRetrievePasswordCredential copy = (BRetrievePasswordCredential) newCopy();

    // The reads must follow the encode order, username first and then email, or the fields would
    // be swapped.
    copy.set(username, (BValue) BString.DEFAULT.decode(dataIn));
    copy.set(email, (BValue) BString.DEFAULT.decode(dataIn));

    return copy;
  }

  ///////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////

  public BRetrievePasswordCredential(String username, String email)
  {
    // The values are stored through the property setters, the same path that decodeCredentials
    // uses via set().
    setUsername(username);
    setEmail(email);
  }

  /**
   * Both properties keep their BString.DEFAULT values.
   */
  public BRetrievePasswordCredential()
  {
  }

}

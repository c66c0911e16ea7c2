package javax.baja.security;

import java.io.IOException;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BICredentials
 *
 */
public interface BICredentials
  extends BInterface
{

  public static final Type TYPE = Sys.loadType(BICredentials.class);

/**
 * Encode the Credentials to a byte array.
 */
public byte[] encodeCredentials() throws IOException;
/**
 * Return the correct implementation of BICredentials for the
 * specific subtype.
 */
public BICredentials decodeCredentials(byte[] bytes)  throws IOException;

}

package com.tridium.lonIp.datatypes;

import com.tridium.lonworks.util.LonByteArrayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base class to model IP Address.
 *
 * <p>The IP Address is held as an array of four bytes
 * in network byte order. 
 *
 */
public final class BIpAddress
  extends BSimple
{

  /**
   * Zero-filled four-byte array backing DEFAULT.
   */
  private static final byte[] defaultId = new byte[4];

  public static final BIpAddress DEFAULT = new BIpAddress(defaultId);

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * Standard length in bytes for a BIpAddress data type.
   */
  public static final int IP_LENGTH = 4;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
  * Construct object from specified ip address
   */
  private BIpAddress(byte[] b) 
  { 
    // Only four-byte IPv4 values are accepted. An IPv6 InetAddress passed to make(InetAddress)
    // fails here with IllegalArgumentException.
    if (b.length != BIpAddress.IP_LENGTH)
      throw new IllegalArgumentException("Invalid array length in BIpAddress constructor. "
        + LonByteArrayUtil.toString(b));
    // The array is kept as given, not copied, so a caller that changes it afterwards changes this
    // value.
    this.ipAddress = b; 
  }

  /**
   * Factory from a byte array in network byte order.
   *
   */   
  public static final BIpAddress make(byte[] b) { return new BIpAddress(b);}

  public static final BIpAddress make(InetAddress ip)
  {
     return new BIpAddress(ip.getAddress());
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public final int hashCode() { return java.util.Arrays.hashCode(ipAddress); }

  /**
   * Is equal.
   */
  public final boolean equals(Object o)
  {
    if (!(o instanceof BIpAddress)) return false;
    BIpAddress that = (BIpAddress)o;

    // Both arrays are four bytes, as the constructor enforces, so indexing by the other array's
    // length is always in bounds.
    for (int i=0;i<that.ipAddress.length;i++)
      if (ipAddress[i] != that.ipAddress[i])
	return false;
    return true;
  }

  public final String toString(Context cx)
  {
    // Formats as four decimal octets separated by dots, e.g. 192.168.1.10. encodeToString and
    // getInetAddress depend on this form.
    return LonByteArrayUtil.toString(ipAddress, 10, '.', 4, 0, false);
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  public final void encode(DataOutput out) throws IOException
  {
    out.write(ipAddress);
  }

  public final BObject decode(DataInput in) throws IOException
  {
    byte[] bytes = new byte[IP_LENGTH];
    in.readFully(bytes, 0, IP_LENGTH);
    return new BIpAddress(bytes);
  }

  public final String encodeToString() throws IOException
  {
    return this.toString(null);
  }

  public final BObject decodeFromString(String s) throws IOException
  {
   // Parses the dotted decimal text written by encodeToString back into exactly four bytes.
   return new BIpAddress(LonByteArrayUtil.getBytes(s, ".", IP_LENGTH, 10));
  }

  /**
   * Returns an InetAddress object that wraps this BIpAddress.
   */

  public final InetAddress getInetAddress()
  {
    try
    {
      // The text is a numeric dotted address, so getByName parses it without a name lookup. The
      // catch turns the checked exception into an unchecked one.
      return InetAddress.getByName(this.toString(null));
    }
    catch(UnknownHostException uhe)
    {
      throw new BajaRuntimeException("UnknownHostException for ip address " + this.toString(null));
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final  Type TYPE = Sys.loadType(BIpAddress.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  private byte[] ipAddress;  // ip address in network byte order
  
/**
 * Creates instance of IPAddress BSimple from 
 * an existing LonInputStream.
 * <p>Reverses the task performed by method toOutputStream().
 * @param in LonInputStream to convert from
 */   
  public static final BIpAddress fromInputStream(LonInputStream in) throws LonException
  {
    byte[] ipBytes = in.readByteArray(IP_LENGTH);
    return new BIpAddress(ipBytes);
  }

/**
 * Writes byte representation of ipAddress to LonOutputStream
 * instance.
 *
 * @param out LonOutputStream to write to
 */   
  public final void toOutputStream(LonOutputStream out)
  {
    out.writeByteArray(ipAddress);
  }
}

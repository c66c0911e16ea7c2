package com.tridium.provisioning.ui.job;

import com.tridium.util.EscUtil;

import java.io.IOException;

import javax.baja.io.BIEncodable;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;

/**
 * ViewQueryParameter provides a means to encode and decode a View Query Parameter.
 * The parameter is expected to be a baja encodable object. The encoded result will be
 * the baja type and the escaped encoded parameter separated by a colon <:>.
 */
public class ViewQueryParameter
{
  /**
   * Beyond the usual ordinal escaping, ';', '%', '=', ',' and '?' are escaped too, so the value
   * can sit inside a view query without being split there.
   */
  private static final EscUtil escaper = new EscUtil()
  {
    @Override
    public boolean isStart(int ch)
    {
      return ord.isStart(ch) && ch != ';' && ch != '%' && ch != '=' && ch != ',' && ch != '?';
    }

    @Override
    public boolean isPart(int ch)
    {
      return ord.isPart(ch) && ch != ';' && ch != '%' && ch != '=' && ch != ',' && ch != '?';
    }
  };

    /**
     * Decode a String into a BIEncodable object
     * @param encodedString the encoded representation of the BIEncodable object
     * @return the decoded object
     * @throws IOException if the string is not in the proper format, or cannot be unescaped
     */
    public static BObject decode(String encodedString)
    throws IOException
    {
      // The type spec holds one colon, as in module:Type, so the value begins after the second
      // colon. A missing first or second colon, or one at index 0, is a format error.
      String typeSpec, unescaped;
      int i, j;
      if ((i = encodedString.indexOf(':')) < 1)
      {
        throw new IOException("Invalid View Query Parameter Format");
      }
      if ((j = encodedString.indexOf(':', i + 1)) < 1)
      {
        throw new IOException("Invalid View Query Parameter Format");
      }
      // the type spec itself contains a colon (module:Type), so split at the second one
      typeSpec = encodedString.substring(0, j);
      // The type's default instance serves only as a decoder, and decodeFromString returns the
      // decoded object.
      BIEncodable temp = (BIEncodable)Sys.getType(typeSpec).getInstance();
      unescaped = escaper.unescape(encodedString.substring(j + 1));
      return temp.decodeFromString(unescaped);
    }

    /**
     * Encode a BIEncodable object as a string.
     * @param encodableObject a baja object to be encoded
     * @return a String in the format <baja type>:<the encoded params>
     * @throws IOException if the object cannot be encoded or escaped.
     */
    public static String encode(BIEncodable encodableObject)
    throws IOException
    {
      StringBuffer paramString = new StringBuffer();
      // The output is "module:Type:" followed by the escaped value, which is the form decode
      // splits.
      paramString.append(encodableObject.getType().getTypeInfo().toString()).append(":");
      paramString.append(escaper.escape(encodableObject.encodeToString()));
      return paramString.toString();
    }
}

package javax.baja.data;

import java.io.IOException;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Type;

/**
 * DataUtil models the marshalling mechanism for DataValues, and as a
 * consequence, any BSimple that is registered with the system, in
 * type-hinted format (data type symbol, colon, encoded value).
 */
public class DataUtil
{

  /**
   * Marshall BObject into a string
   */
  public static String marshal(BObject data)
      throws IOException
  {
    // Null is written as the literal "null", which unmarshal maps back to null.
    if (data == null)
      return "null";

    StringBuffer sb = new StringBuffer();
    // The output is always symbol, colon, then payload, so unmarshal can read the symbol at index
    // 0 and expect the colon at index 1.
    sb.append(data.getType().getDataTypeSymbol());
    sb.append(':');
    if (data instanceof BString)
    {
      // Strings are slot-path escaped so arbitrary text survives the round trip, and unmarshal
      // unescapes them.
      sb.append(SlotPath.escape(data.toString()));
    }
    else
    {
      // Any other value must be a BSimple; anything else throws ClassCastException.
      sb.append(((BSimple)data).encodeToString());
    }

    return sb.toString();
  }

  /**
   * Unmarshall string into value
   */
  public static BObject unmarshal(String value)
      throws IOException
  {
    // a null value is encoded as the string "null"
    if (value.equals("null")) return null;

    // symbol as first character
    char symbol = value.charAt(0);
    // Strings shorter than two characters throw StringIndexOutOfBoundsException here, not
    // IOException.
    if (value.charAt(1) != ':')
      throw new IOException("Expecting colon " + value);
    String data = value.substring(2);
    // A null result means the symbol is not registered as a data type.
    Type t = DataTypes.getBySymbol(symbol);
    if (t == null)
      throw new IOException("Unknown symbol " + symbol);


    // Only BString is unescaped, which mirrors the escape in marshal.
    if (t == BString.TYPE)
      return BString.make(SlotPath.unescape(data));
    else
      return ((BSimple) t.getInstance()).decodeFromString(data);
  }


}

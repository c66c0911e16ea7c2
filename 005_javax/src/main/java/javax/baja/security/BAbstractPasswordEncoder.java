package javax.baja.security;

import java.lang.reflect.Field;
import java.util.HashMap;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.log.Log;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Concrete encoders register as agents on baja:Password and declare a public static ENCODING_TYPE
 * string, which is the key used by make.
 */
public abstract class BAbstractPasswordEncoder
  extends BObject
  implements BIAgent
{
  /**
   * Encode the specified text.
   */
  public abstract void encode(String clearText)
    throws Exception;

  /**
   * Parse the string that was
   * previously encoded using this encoder.
   */
  public abstract void parse(String encoded)
    throws Exception;

  /**
   * Get the decoded value.
   */
  public abstract String getValue()
    throws Exception;

  /**
   * Get the encoding type.
   */
  public abstract String getEncodingType();

  /**
   * Return true if the password can be regenerated
   * from its encoded state.
   */
  public abstract boolean isReversible();

  /**
   * Return true if this password was encoded
   * using the exact text.
   */
  public abstract boolean validate(String clearText)
    throws Exception;

  /**
   * Get the encoded portion of the value.
   */
  public abstract String getEncodedValue();

  /**
   * Get the portable encoding of the password.
   */
  public String getPortableEncoding() throws Exception
  {
    throw new UnsupportedOperationException("Encoding [" + getEncodingType() + "] does not support portable encoding.");
  }

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  protected static BAbstractPasswordEncoder make(String type)
    throws Exception
  {
    // Accepts the type with or without surrounding brackets, for example "[aes256/text]" or
    // "aes256/text".
    String encTypeClass = (String)encodingTypes.get(stripBrackets(type));
    if (encTypeClass != null)
      return (BAbstractPasswordEncoder)Class.forName(encTypeClass).getConstructor().newInstance();
    else
      throw new IllegalArgumentException("unrecognized encoding type: " + stripBrackets(type));
  }

  /**
   * Drops the first and last characters only when the text starts with "["; the last character is
   * not checked to be "]".
   */
  private final static String stripBrackets(String bracketedData)
  {
    if (bracketedData.startsWith("["))
    {
      return bracketedData.substring(1, bracketedData.length() - 1);
    } // if

    return bracketedData;
  } // stripBrackets

  // Maps each registered encoder's ENCODING_TYPE to its class name
  private static final HashMap createEncodingMap()
  {
    HashMap map = new HashMap();

    Lexicon lexicon = Lexicon.make(BAbstractPasswordEncoder.class);

    TypeInfo encodingTypeInfo = null;
    // Only agents whose type is this encoder type are kept, so other agents on baja:Password are
    // ignored.
    AgentList agents = Sys.getRegistry().getAgents(Sys.getRegistry().getType("baja:Password")).filter(AgentFilter.is(TYPE));

    for (int i = 0; i < agents.size(); i++)
    {
      try
      {
        encodingTypeInfo = agents.get(i).getAgentType();

        // Get the static field value for encoding type
        Field typeField = Class.forName(encodingTypeInfo.getTypeClassName()).getField("ENCODING_TYPE");

        // The field is static, so no instance is needed to read it.
        String encodingType = (String)typeField.get(null);

        // If two encoders declare the same type string, the later one replaces the earlier one.
        map.put(encodingType, encodingTypeInfo.getTypeClassName());
      } // try

      catch (NoSuchFieldException e)
      {
        // An encoder without ENCODING_TYPE is logged and skipped, so the loop goes on with the
        // rest.
        log.error(lexicon.getText("password.encoder.noTypeField", new Object[]{encodingTypeInfo.getTypeName()}));
      } // catch

      catch (Exception e)
      {
        log.error(lexicon.getText("password.encoder.genericFailure", new Object[]{encodingTypeInfo.getTypeName(), e}));
      } // catch
    } // for

    return map;
  } // createEncodingMap

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractPasswordEncoder.class);

  private static Log log = Log.getLog("baja");

  /**
   * Built once at class load, so encoders registered later are not seen.
   */
  private static HashMap encodingTypes = createEncodingMap();

}

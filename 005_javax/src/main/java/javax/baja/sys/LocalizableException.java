/*
 * Holds a lexicon module, key and argument array, and turns them into message text twice: once
 * with a null context when constructed, and again on request for a given context through
 * toString(Context). Every constructor leads to the four-argument one. That constructor passes the
 * formatted text up as the base message, then stores the three fields. Because format is static,
 * callers can build the same text without making an exception.
 */
package javax.baja.sys;

import java.text.MessageFormat;

import javax.baja.util.Lexicon;

/**
 * LocalizableException is a base class for exceptions that
 * support lexicon localization.  In general all exceptions
 * created at the baja level should be localizable.  That is
 * they use lexicon key/value pairs for both toString()
 * and toString(Context).
 *
 */
public class LocalizableException
    extends BajaException
    implements Localizable
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String getLexiconModule() { return lexiconModule; }

  public String getLexiconKey() { return lexiconKey; }

  public Object[] getLexiconArguments() { return lexiconArgs; }

  public String toString(Context cx) { return format(lexiconModule, lexiconKey, lexiconArgs, cx); }

////////////////////////////////////////////////////////////////
// lexicon lookup
////////////////////////////////////////////////////////////////

  //
  // format the exception based on the lexicon key/val
  //
  public static String format(String lexiconModule, String lexiconKey, Object[] lexiconArgs, Context cx)
  {
    try
    {
      Lexicon lexicon = Lexicon.make(lexiconModule, cx);
      // Passing null as the default lets a missing key be seen, so the fallback below runs.
      String str = lexicon.get(lexiconKey, null);
      if (str != null)
      {
        // MessageFormat fills {0}, {1} and so on from the arguments; for example, the pattern
        // "Slot {0} exists" with args ["x"] gives "Slot x exists".
        return MessageFormat.format(str, lexiconArgs);
      }
      else
      {
        // With no lexicon entry, the raw key is shown and then the arguments; key "a.b" with args
        // [1, 2] gives "a.b {1, 2 }".
        StringBuffer buf = new StringBuffer(lexiconKey);
        if (lexiconArgs != null)
        {
          buf.append(" {");
          for(int i=0; i<lexiconArgs.length; ++i)
          {
            if (i > 0) buf.append(", ");
            buf.append(lexiconArgs[i]);
          }
          buf.append(" }");
        }
        return buf.toString();
      }
    }
    catch(Throwable e)
    {
      // Any error, such as a failed lexicon lookup, is printed and reduced to the bare key, so it
      // does not reach the constructor.
      e.printStackTrace();
      return lexiconKey;
    }
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public LocalizableException(String lexiconModule,
                              String lexiconKey, Object[] lexiconArgs,
                              Throwable cause)
  {
    // The context is null because the base message is set before any caller context exists.
    super(format(lexiconModule, lexiconKey, lexiconArgs, null), cause);
    this.lexiconModule = lexiconModule;
    this.lexiconKey = lexiconKey;
    this.lexiconArgs = lexiconArgs;
  }

  public LocalizableException(String lexiconModule,
                              String lexiconKey, Object[] lexiconArgs)
  {
    this(lexiconModule, lexiconKey, lexiconArgs, null);
  }

  public LocalizableException(String lexiconModule,
                              String lexiconKey, Throwable cause)
  {
    this(lexiconModule, lexiconKey, null, cause);
  }

  public LocalizableException(String lexiconModule,
                              String lexiconKey)
  {
    this(lexiconModule, lexiconKey, null, null);
  }

  public LocalizableException(Lexicon lexicon, String lexiconKey)
  {
    this(lexicon.module.getModuleName(), lexiconKey, null, null);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private String lexiconModule;
  private String lexiconKey;
  private Object[] lexiconArgs;

}

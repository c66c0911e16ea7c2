package javax.baja.sys;

/**
 * LocalizableRuntimeException is the unchecked counterpart of
 * LocalizableException: its message comes from a lexicon key
 * and arguments, formatted again for each context.
 */
public class LocalizableRuntimeException
    extends BajaRuntimeException
    implements Localizable
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String getLexiconModule() { return lexiconModule; }

  public String getLexiconKey() { return lexiconKey; }

  /**
   * The caller's array itself is kept and returned, so changing it changes later toString(Context)
   * results.
   */
  public Object[] getLexiconArguments() { return lexiconArgs; }

  public String toString(Context cx) { return LocalizableException.format(lexiconModule, lexiconKey, lexiconArgs, cx); }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public LocalizableRuntimeException(String lexiconModule,
                                     String lexiconKey, Object[] lexiconArgs,
                                     Throwable cause)
  {
    // The plain message is formatted once with a null context; the key and arguments are kept so
    // toString(Context) can format again per context.
    super(LocalizableException.format(lexiconModule, lexiconKey, lexiconArgs, null), cause);
    this.lexiconModule = lexiconModule;
    this.lexiconKey = lexiconKey;
    this.lexiconArgs = lexiconArgs;
  }

  public LocalizableRuntimeException(String lexiconModule,
                                     String lexiconKey, Object[] lexiconArgs)
  {
    this(lexiconModule, lexiconKey, lexiconArgs, null);
  }

  public LocalizableRuntimeException(String lexiconModule,
                                     String lexiconKey, Throwable cause)
  {
    // Null arguments are passed on to LocalizableException.format, for keys that take none.
    this(lexiconModule, lexiconKey, null, cause);
  }

  public LocalizableRuntimeException(String lexiconModule,
                                     String lexiconKey)
  {
    this(lexiconModule, lexiconKey, null, null);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private String lexiconModule;
  private String lexiconKey;
  private Object[] lexiconArgs;

}

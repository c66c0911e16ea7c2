package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLocalScheme is the "local:" scheme: it resolves to
 * BLocalHost.INSTANCE whatever the base.  Its query is both a
 * host and a session query, so it starts an absolute ord and
 * everything before it is dropped on normalize.
 */
public class BLocalScheme
  extends BOrdScheme
{
  private BLocalScheme()
  {
    super("local");
  }

  public OrdQuery parse(String body)
  {
    // Any body other than blanks is rejected, so "local:foo" throws SyntaxException.
    if (body.trim().length() != 0)
      throw new SyntaxException("local: takes no body: " + body);
    return QUERY;
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    // Every "local:" resolves to the one shared local host.
    return new OrdTarget(base, BLocalHost.INSTANCE);
  }

  static class LocalQuery
    implements OrdQuery
  {
    public String getScheme() { return "local"; }
    public String getBody() { return ""; }
    public boolean isHost() { return true; }
    /**
     * Both host and session, so spaces can follow "local:" directly.
     */
    public boolean isSession() { return true; }
    public void normalize(OrdQueryList list, int index) { list.trim(index); }
    public String toString() { return "local:"; }
  }

  public Type getType() { return TYPE; }

  public static final BLocalScheme INSTANCE = new BLocalScheme();

  /** The ord "local:". */
  public static final BOrd ORD = BOrd.make("local:");

  public static final Type TYPE = Sys.loadType(BLocalScheme.class);

  /**
   * The query holds no state, so one instance serves every parse.
   */
  static final LocalQuery QUERY = new LocalQuery();
}

package javax.baja.virtual;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.space.BComponentSpace;
import javax.baja.space.LoadCallbacks;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BVirtualComponentSpace is the space of the virtual components
 * of a BVirtualGateway.  Its components are loaded on demand
 * through the gateway and dropped again by its cache callbacks
 * when unused.  Its nav parent is the gateway, and its ords
 * follow the gateway's: "&lt;gateway ord&gt;|virtual:/a/b".
 */
public class BVirtualComponentSpace
  extends BComponentSpace
{
  public BVirtualComponentSpace(BVirtualGateway gateway)
  {
    // The space's own ord is "virtual:"; the ord methods below prefix it with the gateway's ord.
    super("virtual", LexiconText.make("baja", "nav.virtual"), BOrd.make("virtual:"));
    this.gateway = gateway;
    // Each space has its own cache callbacks; the gateway starts and stops them with its own
    // lifecycle.
    this.cacheCallbacks = new VirtualCacheCallbacks(this);
    // Lazy loading lets slots be filled on demand through the gateway.
    setLoadCallbacks(new LazyLoad());
  }

  /**
   * Get the gateway which owns this space.
   */
  public BVirtualGateway getVirtualGateway() { return gateway; }

  /**
   * Get the callbacks which drop unused virtual components.
   */
  public VirtualCacheCallbacks getVirtualCacheCallbacks() { return cacheCallbacks; }

  /**
   * The nav parent is the gateway.
   */
  public BINavNode getNavParent() { return gateway; }

  /**
   * The gateway's ord in its session followed by "virtual:".
   */
  public BOrd getOrdInSession()
  {
    BOrd g = gateway.getOrdInSession();
    // Without a gateway ord, the ord is just "virtual:".
    if (g == null) return super.getOrdInSession();
    return BOrd.make(g, super.getOrdInSession());
  }

  /**
   * The gateway's nav ord followed by "virtual:".
   */
  public BOrd getNavOrd()
  {
    BOrd g = gateway.getNavOrd();
    if (g == null) return super.getNavOrd();
    return BOrd.make(g, super.getOrdInSession());
  }

  /**
   * Virtual components are loaded slot by slot on demand.
   */
  static class LazyLoad
    extends LoadCallbacks
  {
    public boolean isLazyLoad() { return true; }
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BVirtualComponentSpace.class);

  private BVirtualGateway gateway;
  private VirtualCacheCallbacks cacheCallbacks;
}

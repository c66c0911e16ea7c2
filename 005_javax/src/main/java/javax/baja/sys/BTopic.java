package javax.baja.sys;

/**
 * BTopic is the value of a dynamic topic slot: added to a
 * BComponent as a property, it makes the property act as a Topic
 * which the component may fire.
 */
public class BTopic
  extends BStruct
{

  /**
   * Get the type of the events fired, or null if any value.
   */
  public Type getEventType() { return null; }

  /**
   * Get the facets of the topic slot; BFacets.NULL means the
   * facets of the property are used.
   */
  public BFacets getFacets() { return BFacets.NULL; }

  public Type getType() { return TYPE; }
  /**
   * Loaded once at class initialization, and booting the runtime first if needed.
   */
  public static final Type TYPE = Sys.loadType(BTopic.class);

}

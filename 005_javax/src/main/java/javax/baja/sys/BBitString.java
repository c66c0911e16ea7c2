package javax.baja.sys;

import java.util.HashMap;

import javax.baja.util.IntHashMap;
import javax.baja.util.Lexicon;

public abstract class BBitString
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the bit value for the specified ordinal.
   * @see #isOrdinal
   */
  public abstract boolean getBit(int ordinal);

  /**
   * Get the bit value for the specified tag.
   * @see #isTag
   */
  public abstract boolean getBit(String tag);

  /**
   * Get the valid ordinals for this BBitString.
   */
  public abstract int[] getOrdinals();

  /**
   * Is the specified ordinal valid?
   */
  public abstract boolean isOrdinal(int ordinal);

  /**
   * Get the tag for the specified ordinal.
   * @see #isOrdinal
   */
  public abstract String getTag(int ordinal);

  /**
   * Get the display tag for the specified ordinal and context.
   * @see #isOrdinal
   */
  public abstract String getDisplayTag(int ordinal, Context cx);

  /**
   * Get a new BBitString which turns on the bits specified
   * in the passed ordinal array.
   *
   * @param ordinals the ordinals to turn on.
   */
  public abstract BBitString getInstance(int[] ordinals);

  /**
   * Is the passed tag valid?
   */
  public abstract boolean isTag(String tag);

  /**
   * Convert the specified tag to an ordinal.
   * @see #isTag
   */
  public abstract int tagToOrdinal(String tag);

  /**
   * Return true if this BBitString is empty,
   * that is no bits are active.
   */
  public abstract boolean isEmpty();

  /**
   * Get the tag used to refer to this special instance
   * of BBitString, solely made up of zeros.
   * If no bits are active, then getEmptyTag will
   * return this value.
   */
  public abstract String getEmptyTag();
  
////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Internal use only.
   */
  public Type getType() { return TYPE; } public static final Type TYPE = Sys.loadType(BBitString.class);

  // locals
  static Class bitStringClass;
  /**
   * Without isArray the component type of the loaded class is returned, which is null unless
   * typeName names an array class; a missing class is rethrown as NoClassDefFoundError.
   */
  static Class classForName(String typeName, boolean isArray) { try { Class c = Class.forName(typeName); if (!isArray) c = c.getComponentType(); return c;} catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage());  } }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /**
   * BBitString.Support handles mapping between ordinals and tags
   * for a bit string instance.
   */
  public static class Support
  {

    /**
     * Get the valid ordinals for this's BBitString.
     *
     * @see BBitString#getOrdinals
     */
    public int[] getOrdinals()
    {
      // The ordinal array is built lazily on first call and cached; ordinals added after that are
      // not reflected in later results.
      if (this.ordinals == null)
      {
        int[] a = new int[byOrdinal.size()];
        int i = 0;
        for (IntHashMap.Iterator it = byOrdinal.iterator(); it.hasNext();)
        {
          it.next();
          // Order follows the IntHashMap iteration, so callers should not assume ascending
          // ordinals.
          a[i++] = it.key();
        }
        this.ordinals = a;
      }

      // Returns a fresh copy on each call so callers cannot alter the cached array.
      int[] r = new int[ordinals.length];
      System.arraycopy(ordinals, 0, r, 0, r.length);
      return r;
    }

    /**
     * Is the specified ordinal valid?
     *
     * @see BBitString#isOrdinal
     */
    public boolean isOrdinal(int ordinal)
    {
      return byOrdinal.get(ordinal) != null;
    }

    /**
     * Get the tag for the specified ordinal.
     * @see #isOrdinal
     */
    public String getTag(int ordinal)
    {
      String tag = (String)byOrdinal.get(ordinal);
      // An unknown ordinal is an error here rather than a null return; check with isOrdinal first.
      if (tag == null) throw new IllegalArgumentException(""+ordinal);
      return tag;
    }

    /**
     * Get the display tag for the specified ordinal and context.
     * @see #isOrdinal
     */
    public String getDisplayTag(int ordinal, Context cx)
    {
      Type type = instance.getType();
      // The lexicon key is the type name plus tag, e.g. type "Foo" and tag "bar" give "Foo.bar",
      // looked up in the type's own module.
      String key = type.getTypeName() + '.' + getTag(ordinal);
      return Lexicon.make(type.getModule(), cx).getText(key);
    }

    /**
     * Is the passed tag valid?
     *
     * @see BBitString#isTag
     */
    public boolean isTag(String tag)
    { 
      return byTag.get(tag) != null;
    }

    /**
     * Convert the specified tag to an ordinal.
     * @see #isTag
     */
    public int tagToOrdinal(String tag)
    {
      Integer ord = (Integer)byTag.get(tag);
      // An unknown tag throws instead of returning a sentinel ordinal; check with isTag first.
      if (ord == null) throw new IllegalArgumentException(tag);
      return ord.intValue();
    }

    /**
     * Add a ordinal to the registry.
     */
    public void add(int ordinal, String tag)
    {
      // Both maps must be updated together so tag and ordinal lookups stay inverse; re-adding an
      // ordinal or tag overwrites the old entry but leaves the stale reverse mapping in the other
      // map.
      byOrdinal.put(ordinal, tag);
      byTag.put(tag, new Integer(ordinal));
    }

    private final void init() 
    { 
      byOrdinal = new IntHashMap(); 
      byTag     = new HashMap(); 
    }

    /**
     * The maps are created before the instance is stored; the instance is used only to resolve
     * type and module for display tags.
     */
    public Support(BBitString instance) { init(); this.instance = instance; }

    private BBitString  instance;
    private int[]       ordinals;
    private IntHashMap  byOrdinal;
    private HashMap     byTag;
  }

}

package com.tridium.sys.schema;

import java.util.HashMap;

import javax.baja.util.IntHashMap;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.InvalidEnumException;
import javax.baja.util.Lexicon;

/**
 * EnumType models subclasses of BFrozenEnum.
 *
 */
public class EnumType
  extends SimpleType
{ 

////////////////////////////////////////////////////////////////
// Public
////////////////////////////////////////////////////////////////
  
  /**
   * Return a copy of all the ordinals declared.
   */
  public int[] getOrdinals()
  {
    // Null for BFrozenEnum itself and abstract subclasses, which are built with no ordinals.
    if (ordinals == null) return null;
    int[] copy = new int[ordinals.length];
    // Copied so callers cannot alter the type's own array.
    System.arraycopy(ordinals, 0, copy, 0, ordinals.length);
    return copy;
  }

  /**
   * Return if given ordinal is a valid value of this enumeration.
   */
  public boolean isOrdinal(int ordinal)
  {
    boolean result = false;
    if (byOrdinal.get(ordinal) != null) result = true;
    return result;
  }

  /**
   * Given an ordinal return it's unique tag.
   */
  public String getTag(int ordinal)
  {
    // Throws InvalidEnumException for an unknown ordinal; the same holds for every ordinal and tag
    // lookup here.
    Entry entry = getEntry(ordinal);
    return entry.tag;
  }

  /**
   * Given an ordinal return it's unique tag mapped into the
   * locale defined by the specified context.
   */
  public String getDisplayTag(int ordinal, Context cx)
  {
    Entry entry = getEntry(ordinal);
    try
    {
      // Lexicon lookup uses the raw tag as key; any failure is printed and the friendly form of
      // the tag is used instead.
      String tag = Lexicon.make(module.getModuleName(), cx).get(entry.tag);
      if (tag != null) return tag;
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
    return entry.displayTag;
  }

  /**
   * Given an ordinal return it's BFrozenEnum singleton.
   */
  public BFrozenEnum get(int ordinal)
  {
    Entry entry = getEntry(ordinal);
    return entry.frozen;
  }

  /**
   * Given tag return it's BFrozenEnum singleton.
   */
  public BFrozenEnum get(String tag)
  {
    Entry entry = getEntry(tag);
    return entry.frozen;
  }

  /**
   * Return if given tag is a valid name of this enumeration.
   */
  public boolean isTag(String tag)
  {
    boolean result = false;
    if (byTag.get(tag) != null) result = true;
    return result;
  }

  /**
   * Given tag return it's unique ordinal.
   */
  public int tagToOrdinal(String tag)
  {
    Entry entry = getEntry(tag);
    return entry.ordinal;
  }

  public BEnumRange getRange(boolean forceGenerate)
  {
    // Without forceGenerate this may return null; the range is built once and then reused.
    if (range == null && forceGenerate)
        range = BEnumRange.make(this);
    return range;
  }

////////////////////////////////////////////////////////////////
// NType
////////////////////////////////////////////////////////////////

  /**
   * Lookup entry.
   */
  Entry getEntry(int ordinal)
  {
    Entry entry = (Entry)byOrdinal.get(ordinal);
    if (entry == null) throw new InvalidEnumException(ordinal);
    return entry;
  }

  /**
   * Lookup entry.
   */
  Entry getEntry(String tag)
  {
    Entry entry = (Entry)byTag.get(tag);
    if (entry == null) throw new InvalidEnumException(tag);
    return entry;
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private final void initialize()
  {
    byOrdinal = new IntHashMap();
    byTag     = new HashMap();
  }

  EnumType(EnumIntrospector i,
           BFrozenEnum def,
           int[] ordinals, 
           IntHashMap byOrdinal,
           HashMap byTag)
  {
    // initialize sets empty maps that the next lines replace, so byOrdinal and byTag may end up
    // null for abstract enum types.
    super(i, def, '\0');
    initialize();
    this.ordinals  = ordinals;
    this.byOrdinal = byOrdinal;
    this.byTag     = byTag;
    // Built last so the range sees ordinals and both maps already set.
    this.range = BEnumRange.make(this);
  }
  
  int[] ordinals;
  IntHashMap byOrdinal;
  HashMap byTag;
  BEnumRange range;

////////////////////////////////////////////////////////////////
// Entry
////////////////////////////////////////////////////////////////

  /**
   * Entry models a single BFrozenEnum value.
   */
  static class Entry
  {
    Entry(int ordinal, String tag, BFrozenEnum frozen)
    {
      this.ordinal = ordinal;
      this.tag = tag;
      // The friendly form is computed once here and serves as the fallback when no lexicon entry
      // exists.
      this.displayTag = TextUtil.toFriendly(tag);
      this.frozen = frozen;
    }

    int ordinal;
    String tag;
    String displayTag;
    BFrozenEnum frozen;
  }
  
}

// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble;

/**
 * The tag of a type: its category (universal 0, application 1, context 2, private 3) and number.
 */
public class MibTypeTag
{
  public static final int UNIVERSAL_CATEGORY = 0;
  public static final int APPLICATION_CATEGORY = 1;
  public static final int CONTEXT_SPECIFIC_CATEGORY = 2;
  public static final int PRIVATE_CATEGORY = 3;

  public static final MibTypeTag INTEGER = new MibTypeTag(UNIVERSAL_CATEGORY, 2);
  public static final MibTypeTag BIT_STRING = new MibTypeTag(UNIVERSAL_CATEGORY, 3);
  public static final MibTypeTag OCTET_STRING = new MibTypeTag(UNIVERSAL_CATEGORY, 4);
  public static final MibTypeTag NULL = new MibTypeTag(UNIVERSAL_CATEGORY, 5);
  public static final MibTypeTag OBJECT_IDENTIFIER = new MibTypeTag(UNIVERSAL_CATEGORY, 6);
  public static final MibTypeTag SEQUENCE = new MibTypeTag(UNIVERSAL_CATEGORY, 16);

  public MibTypeTag(int category, int value)
  {
    this.category = category;
    this.value = value;
  }

  public int getCategory() { return category; }

  public int getValue() { return value; }

  public String toString()
  {
    String[] names = { "UNIVERSAL", "APPLICATION", "", "PRIVATE" };
    return "[" + (names[category].length() > 0 ? names[category] + " " : "") + value + "]";
  }

  private final int category;
  private final int value;
}
